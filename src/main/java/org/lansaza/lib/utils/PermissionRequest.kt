/*
 * Pairs a request code and a permission array with name and rationale string resources. Instances
 * come only from the private companion constants.
 */
package org.lansaza.lib.utils

import android.Manifest
import org.lansaza.utils.R

class PermissionRequest private constructor(private val requestCode: Int,
                                            private val permissions: Array<String>,
                                            private val nameRes: Int,
                                            private val rationaleRes: Int) {

    /**
     * One permission prints just its name; several print as "a, b".
     */
    override fun toString(): String {
        return permissions.joinToString(", ")
    }

    companion object {

        private val LOCATION_REQUEST = PermissionRequest(7891,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                R.string.permission_location,
                R.string.permission_location_rationale)

        private val STORAGE_REQUEST = PermissionRequest(7892,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                R.string.permission_external_storage,
                R.string.permission_external_storage_rationale)
    }
}
