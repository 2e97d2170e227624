package org.lansaza.lib.extensions

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/**
 * A dialog builder for this activity, themed by the activity.
 */
fun Activity.newDialogBuilder(): AlertDialog.Builder = AlertDialog.Builder(this)
