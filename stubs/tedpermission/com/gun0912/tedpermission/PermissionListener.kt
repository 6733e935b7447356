// Stand-in for the TedPermission library's API, written for this project; not the library.
package com.gun0912.tedpermission

interface PermissionListener {
    fun onPermissionGranted()
    fun onPermissionDenied(deniedPermissions: ArrayList<String>)
}
