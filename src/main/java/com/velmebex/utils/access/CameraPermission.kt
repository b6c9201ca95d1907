/*
 * Checks and requests the camera, external-storage write and external-storage read permissions for
 * a fragment. checkPermissions returns true only when all three are granted. requestPermissions
 * asks for at most one missing permission per call. isPermissionsResultGranted reports success
 * only for a result carrying request code 7.
 */
package com.velmebex.utils.access

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

class CameraPermission {
    val REQUEST_CODE_SELECT_PICTURE = 100
    val REQUEST_CODE_TAKE_PICTURE = 200

    fun checkPermissions(context: Context) = checkPermission(context, CAMERA) && checkPermission(context, WRITE_EXTERNAL_STORAGE) && checkPermission(context, READ_EXTERNAL_STORAGE)

    fun requestPermissions(fragment: Fragment) {
        // The shared list holds only this call's request.
        listPermissionsNeeded.clear()
        // The else-if chain adds only the first missing permission, in the order camera, write,
        // read. For example, with camera granted and both storage permissions denied, only
        // WRITE_EXTERNAL_STORAGE is requested, so full access takes repeated calls. context!!
        // throws if the fragment is not attached.
        if (!checkPermission(fragment.context!!, CAMERA))
            setRequirePermission(CAMERA)
        else if (!checkPermission(fragment.context!!, WRITE_EXTERNAL_STORAGE))
            setRequirePermission(WRITE_EXTERNAL_STORAGE)
        else if (!checkPermission(fragment.context!!, READ_EXTERNAL_STORAGE))
            setRequirePermission(READ_EXTERNAL_STORAGE)
        if (listPermissionsNeeded.isNotEmpty())
            fragment.requestPermissions(listPermissionsNeeded.toTypedArray(), REQUEST_ID_MULTIPLE_PERMISSIONS)
    }

    /**
     * Only the first grant result is checked, which matches the single permission requested. An
     * empty result or any other request code gives false.
     */
    fun isPermissionsResultGranted(requestCode: Int, grantResults: IntArray) = if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED else false

    private fun checkPermission(context: Context, permission: String) = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun setRequirePermission(permission: String) {
        listPermissionsNeeded.add(permission)
    }

    companion object {
        private const val REQUEST_ID_MULTIPLE_PERMISSIONS = 7
        /**
         * Held in the companion object, so every instance shares this one list.
         */
        private val listPermissionsNeeded = mutableListOf<String>()
    }
}
