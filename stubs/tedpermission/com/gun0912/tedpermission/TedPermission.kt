// Stand-in for the TedPermission library's API, written for this project; not the library.
package com.gun0912.tedpermission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class TedPermission private constructor(private val context: Context) {

    private var listener: PermissionListener? = null
    private var deniedMessage: String? = null
    private var permissions: Array<out String> = emptyArray()

    fun setPermissionListener(listener: PermissionListener): TedPermission {
        this.listener = listener
        return this
    }

    fun setDeniedMessage(deniedMessage: String): TedPermission {
        this.deniedMessage = deniedMessage
        return this
    }

    fun setPermissions(vararg permissions: String): TedPermission {
        this.permissions = permissions
        return this
    }

    // Grants at once when everything is held; otherwise TedPermissionActivity asks for the rest.
    fun check() {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        // With no permissions set this stub grants at once, and with no listener it reports
        // nothing, unlike TedPermission, which throws IllegalArgumentException when either is
        // missing.
        if (missing.isEmpty()) {
            listener?.onPermissionGranted()
            return
        }
        TedPermissionActivity.pending = TedPermissionActivity.Request(listener, deniedMessage, missing.toTypedArray())
        val intent = Intent(context, TedPermissionActivity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    companion object {
        @JvmStatic
        fun with(context: Context): TedPermission = TedPermission(context)
    }
}
