/*
 * Opens the system share chooser with a plain-text message of the body string, a newline and the
 * app's store link built from packageName, reading the subject, body and chooser title from string
 * resources.
 */
package app.consent;

import android.content.Context;
import android.content.Intent;

public class ShareHelper {
    public static void shareApp(final Context context, int subject, int body, int title, final String packageName) {
        final Intent sendIntent = new Intent("android.intent.action.SEND");
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(subject));
        String text = context.getResources().getString(body) + "\n";
        text = text + "https://play.google.com/store/apps/details?id=" + packageName + "\n";
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(title)));
    }
}
