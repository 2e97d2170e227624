/*
 * AsyncTask base that shows a ProgressDialog titled from a string resource while a subclass's
 * background work runs. The dialog is created in onPreExecute on the UI thread and dismissed in
 * onPostExecute or onCancelled, so a subclass overriding either must call super to close it.
 * Failures while showing or dismissing are swallowed, and the task carries on without the dialog.
 */
package org.lansaza.lib.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class ProgressTask<Params, Progress, Result> extends AsyncTask<Params, Progress,
        Result> {
    private  int titleResId;
    private  Context context;
    private Dialog progressDialog;

    public ProgressTask(Context context, int titleResId) {
        this.context = context;
        this.titleResId = titleResId;
    }

    private void dismissDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    protected Context getContext() {
        return context;
    }

    @Override
    protected void onPreExecute() {
        try {
            // If construction throws, progressDialog stays null and the later dismiss is skipped.
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(titleResId);
            progressDialog.show();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCancelled() {
        dismissDialog();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Result result) {
        dismissDialog();
    }
}
