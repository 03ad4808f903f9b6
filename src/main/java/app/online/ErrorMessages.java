/*
 * Turns a server or local result code into a localized string, so several codes can share one
 * text; a code with no case of its own falls back to a generic message that shows the number.
 */
package app.online;

import android.content.Context;

import com.dorreza.escoba.R;

/**
 * Readable texts for the result codes of the server calls: the server's own error codes
 * (ERRn.) and the negative codes of local failures (ServerApi).
 */
public class ErrorMessages {

    public static String getMessage(Context context, int code) {
        int id;
        switch (code) {
            case -1: id = R.string.online_err_nonetwork; break;
            case -2: case -7: id = R.string.online_err_connect; break;
            case -6: id = R.string.online_err_cancelled; break;
            // Codes in one case share one message, so moving a code between cases changes only its
            // own text.
            case -3: case -4: case -5: case -10: case -11: case -12: id = R.string.online_err_reply; break;
            case 0: case 6: case 101: id = R.string.online_err_noroom; break;
            case 1: id = R.string.online_err_login; break;
            case 2: id = R.string.online_err_nicktaken; break;
            case 3: id = R.string.online_err_nouser; break;
            case 4: id = R.string.online_err_session; break;
            case 5: id = R.string.online_err_oldpassword; break;
            case 7: id = R.string.online_err_roomfull; break;
            case 8: id = R.string.online_err_roompin; break;
            case 10: id = R.string.online_err_emailtaken; break;
            case 11: id = R.string.online_err_argument; break;
            // Unlisted codes, e.g. 9 or -8, pass the code as a format argument, so the generic
            // text shows the number itself.
            default: return context.getString(R.string.online_err_other, code);
        }
        return context.getString(id);
    }
}
