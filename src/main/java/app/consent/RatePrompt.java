/*
 * Decides whether to ask the player to rate the app and stores the answer in the "gameofferrate"
 * preferences. load reads the last answer and arms the prompt if the player was never asked or
 * chose "later" more than 120 hours ago. markGood and markBad move a score during play, and
 * maybeShow opens the dialog once when armed and the score reaches the threshold. Each button
 * saves its answer: rating opens the store listing, and the other two finish the activity.
 */
package app.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public class RatePrompt {

    private int threshold = 0;
    private boolean loggingEnabled = false;
    private String logTag = "";
    private boolean showAtEnd = false;
    /**
     * Count of markGood minus markBad calls since the last load; it can go below zero.
     */
    private int score = 0;

    public RatePrompt(final int threshold) {
        this.threshold = threshold;
    }

    /**
     * @param parent
     * @param action 1 rated, 2 no thanks, 3 later.
     */
    private void saveAction(final Activity parent, final int action) {
        // commit writes synchronously, so the answer is stored before the activity finishes.
        SharedPreferences prefs = parent.getSharedPreferences("gameofferrate", Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("last_action", action);
        // Only "later" saves the hour, which load compares against.
        if (action == 3) edit.putInt("last_hours", currentHours());
        edit.commit();
    }

    private void showDialog(final Activity parent, int title, int icon, int msgId, int msgYes, int msgNo, int msgLater) {
        final Activity activity = parent;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        saveAction(activity, 1);
                        final String appPackageName = activity.getPackageName();
                        try {
                            // The market scheme opens the store app; when no activity handles it,
                            // the web listing opens instead.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        saveAction(activity, 2);
                        activity.finish();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        saveAction(activity, 3);
                        activity.finish();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setTitle(title).setIcon(icon).setMessage(msgId).setPositiveButton(msgYes, listener).setNegativeButton(msgNo, listener).setNeutralButton(msgLater, listener).show();
    }

    private int currentHours() {
        // Whole hours since the epoch, truncated to int.
        return (int) (System.currentTimeMillis() / (1000 * 60 * 60));
    }

    public boolean maybeShow(final Activity parent, int title, int icon, int msgId, int msgYes, int msgNo, int msgLater) {
        if (loggingEnabled)
            Log.d(logTag, "OFFER_RATE. show_at_end=" + showAtEnd + " ,status_good_bad=" + score);

        // showAtEnd is cleared first, so the dialog appears at most once per load; with threshold
        // 2, three good and one bad marks give 2 and show it.
        if (showAtEnd && score >= this.threshold) {
            showAtEnd = false;
            showDialog(parent, title, icon, msgId, msgYes, msgNo, msgLater);
            return true;
        }
        return false;
    }

    public void load(final Activity parent) {
        // Clears the flag and score before reading, so each load starts a fresh session.
        showAtEnd = false;
        score = 0;

        SharedPreferences prefs = parent.getSharedPreferences("gameofferrate", Context.MODE_PRIVATE);

        int action = 0;
        int last_hours = 0;

        action = prefs.getInt("last_action", 0);

        // Nunca le ha preguntado.
        if (action == 0) showAtEnd = true;
        else if (action == 3) {
            // Le "preguntó más tarde" hace tiempo.
            last_hours = prefs.getInt("last_hours", 0);
            // For example, "later" saved at hour 1000 re-arms from hour 1121, since 121 > 120;
            // actions 1 and 2 never re-arm.
            if ((currentHours() - last_hours) > 120) showAtEnd = true;
        }
    }

    public void markBad() {
        score--;
    }

    public void markGood() {
        score++;
    }
}
