/*
 * Runs doWork on a background AsyncTask, optionally behind an indeterminate ProgressDialog, and
 * reports its integer result through onWorkDone. showProgress builds the dialog and ties its
 * cancel to the task, and runWithoutDialog runs the same task with no dialog. onStart runs before
 * the work, and a cancelled task reports -6 in place of its own result.
 */
package app.consent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

public abstract class ProgressTask {

    private class WorkTask extends AsyncTask<String, Void, Integer> {
        ProgressDialog dialog;

        /**
         * Dismiss errors are swallowed so that onWorkDone is still reached.
         */
        protected void onPostExecute(final Integer exitStatus) {
            if (dialog != null) {
                try {
                    dialog.dismiss();
                    dialog = null;
                } catch (Exception e) {
                }
            }
            onWorkDone(isCancelled() ? -6 : exitStatus);
        }

        /**
         * Cancellation takes the same path as completion, so the dialog closes and onWorkDone
         * still runs once.
         */
        protected void onCancelled(final Integer exitStatus) {
            onPostExecute(exitStatus);
        }

        protected void onPreExecute() {
            // The dialog is shown only while the activity exists and is not finishing.
            if (dialog != null && isActivityAlive()) {
                try {
                    dialog.show();
                } catch (Exception e) {
                }
            }
            onStart();
        }

        WorkTask(ProgressDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected Integer doInBackground(String... params) {
            return doWork();
        }

    }

    protected ProgressDialog dialog = null;
    protected boolean running = true;
    protected Activity activity;
    /**
     * When true, the user cannot cancel the dialog; showProgress reads it.
     */
    private boolean blocking = false;
    // 0: tema por defecto.
    private int themeResId = 0;

    public void showProgress(final Activity activity, final String title, final String message, int iconId) {
        running = true;
        this.activity = activity;
        dialog = null;

        // Mostramos el progress en un AsyncTask.
        if (themeResId != 0) dialog = new ProgressDialog(activity, themeResId);
        else dialog = new ProgressDialog(activity);
        // The task is made before the cancel listener so the listener can refer to it.
        final WorkTask task = new WorkTask(dialog);
        if (dialog != null) {
            if (iconId != 0) dialog.setIcon(iconId);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setIndeterminate(true);
            dialog.setCancelable(!blocking);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    onUserCancel();
                    // cancel(false) lets doWork finish; its result is then reported as -6.
                    task.cancel(false);
                }
            });
        }

        task.execute();
    }

    public void runWithoutDialog() {
        running = false;
        new WorkTask(null).execute();
    }

    /**
     * An exception during the check counts as not alive.
     */
    public boolean isActivityAlive() {
        try {
            if (activity == null) return false;
            if (activity.isFinishing()) return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public void onUserCancel() {
    }

    public void onStart() {
    }

    public abstract int doWork();

    public abstract void onWorkDone(final int status);
}
