/*
 * Shows a ProgressDialog titled from a string resource before the background work starts, and
 * dismisses it when the task finishes or is cancelled. The dialog field is the only state these
 * callbacks share.
 */
package org.lansaza.lib.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Like an AsyncTask, but with automatic progress-dialog.
 */
public abstract class ProgressAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private int titleResId;
    private Context context;
    private Dialog dialog;

    public ProgressAsyncTask(Context context, int titleResId) {
        this.context = context;
        this.titleResId = titleResId;
    }

    /**
     * Any exception from dismiss is swallowed, so finishing or cancelling the task never throws
     * from here.
     */
    private void dismissDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onCancelled() {
        dismissDialog();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Result result) {
        // A subclass that overrides this must call super, or the dialog stays on screen.
        dismissDialog();
    }

    @Override
    protected void onPreExecute() {
        // Create the progress dialog
        try {
            // If creating or showing the dialog fails, the failure is ignored and the task runs
            // without a visible dialog.
            dialog = new ProgressDialog(context);
            dialog.setTitle(titleResId);
            dialog.show();
        } catch (Exception ignored) {
        }
    }

}
