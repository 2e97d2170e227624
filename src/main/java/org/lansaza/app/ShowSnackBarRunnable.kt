/*
 * Runs to show a short Snackbar with a fixed message on a view.
 */
package org.lansaza.app

import android.view.View
import com.google.android.material.snackbar.Snackbar

internal class ShowSnackBarRunnable(private val view: View, private val message: String) : Runnable {

    override fun run() {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show()
    }

}
