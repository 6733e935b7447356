// Stand-in for the TedPermission library's API, written for this project; not the library.
package com.gun0912.tedpermission

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast

/** Asks for the permissions of the pending request, reports to its listener, then finishes. */
class TedPermissionActivity : Activity() {

    internal class Request(val listener: PermissionListener?, val deniedMessage: String?, val permissions: Array<String>)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val request = pending
        if (request == null) {
            finish()
        } else if (savedInstanceState == null) {
            requestPermissions(request.permissions, REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val request = pending
        pending = null
        if (request != null) {
            // A cancelled request comes back with empty arrays: everything counts as refused.
            val denied = request.permissions.filterTo(ArrayList()) {
                grantResults.getOrNull(permissions.indexOf(it)) != PackageManager.PERMISSION_GRANTED
            }
            if (denied.isEmpty()) {
                request.listener?.onPermissionGranted()
            } else {
                request.deniedMessage?.let { Toast.makeText(applicationContext, it, Toast.LENGTH_LONG).show() }
                request.listener?.onPermissionDenied(denied)
            }
        }
        finish()
    }

    companion object {
        private const val REQUEST_CODE = 10
        internal var pending: Request? = null
    }
}
