package app.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.text.format.Time;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Static helpers shared by the menu, the game, the online screens and the Bluetooth link.
 */
public class AppUtils {

	/**
	 * The text between key and the next ';' (or the end). Keys carry their own separators, e.g.
	 * ";GAMEID=". Returns "" when the key is absent.
	 */
	public static String readString(String text, String key) {
		int start = text.indexOf(key);
		if (start < 0)
			return "";
		start += key.length();
		int end = text.indexOf(';', start);
		return end < 0 ? text.substring(start) : text.substring(start, end);
	}

	/**
	 * The value after key as a number; 0 when the key is absent or its value is not a number.
	 */
	public static int readInt(String text, String key) {
		try {
			return Integer.parseInt(readString(text, key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static int getIntParam(String text, String key) {
		return readInt(text, key);
	}

	public static String getStringParam(String text, String key) {
		return readString(text, key);
	}

	/**
	 * String.hashCode: its formula is fixed by the language, so the value is the same on every run
	 * and machine.
	 */
	public static int checksum(String text) {
		return text.hashCode();
	}

	/**
	 * SHA-256 of the UTF-8 text, as lowercase hex.
	 */
	public static String hashPassword(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * URL-safe Base64 of the UTF-8 text, without padding: letters, digits, '-' and '_' only, so the
	 * result holds none of the separators ('|', '~', ';') that it travels or is stored between.
	 */
	public static String encode(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	/**
	 * Reverses encode. Nothing received (null) or a text that encode could not have made gives the
	 * literal "", which callers compare by reference to tell that no data came.
	 */
	public static String decode(String code) {
		if (code == null)
			return "";
		try {
			return new String(Base64.decode(code, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	/**
	 * A toast, so the message stays readable when the caller finishes its activity right after.
	 */
	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void showMessage(Context context, int resId) {
		showMessage(context, context.getString(resId));
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * An alert the user closes, for failures the screen stays open after.
	 */
	public static void showError(Activity activity, String message) {
		new AlertDialog.Builder(activity)
			.setTitle(android.R.string.dialog_alert_title)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	/**
	 * The codes arrays are string-arrays of numbers; TypedArray reads each as a number.
	 */
	private static int[] readCodes(Context context, int codesId) {
		TypedArray array = context.getResources().obtainTypedArray(codesId);
		int[] codes = new int[array.length()];
		for (int i = 0; i < codes.length; i++)
			codes[i] = array.getInt(i, 0);
		array.recycle();
		return codes;
	}

	/**
	 * Position of code in the codes array, or -1.
	 */
	public static int indexOfCode(Context context, int code, int codesId) {
		int[] codes = readCodes(context, codesId);
		for (int i = 0; i < codes.length; i++)
			if (codes[i] == code)
				return i;
		return -1;
	}

	public static int codeAt(Context context, int index, int codesId) {
		return readCodes(context, codesId)[index];
	}

	/**
	 * The name at the position of code in the paired names and codes arrays; "" for an unknown
	 * code.
	 */
	public static String getArrayLabel(Context context, int code, int namesId, int codesId) {
		int index = indexOfCode(context, code, codesId);
		return index < 0 ? "" : context.getResources().getTextArray(namesId)[index].toString();
	}

	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static float dpToPx(Context context, int dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static boolean isSpanish() {
		return CookiesConsentDialog.isSpanishLanguage();
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Callers have no Context to reach Settings.Secure, so the id is a hex checksum of the build's
	 * maker, model and fingerprint: stable on one device, and safe inside a URL.
	 */
	public static String getDeviceId() {
		return Integer.toHexString(checksum(Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.FINGERPRINT));
	}

	/**
	 * Breaks each line of text at spaces so that no line is longer than maxChars, unless a single
	 * word is. The text's own line breaks stay. A maxChars below 1 leaves the text as it is.
	 */
	public static String wrapText(String text, int maxChars) {
		if (maxChars < 1)
			return text;
		StringBuilder result = new StringBuilder();
		for (String line : text.split("\n", -1)) {
			if (result.length() > 0)
				result.append('\n');
			int lineLength = 0;
			for (String word : line.split(" ")) {
				if (word.length() == 0)
					continue;
				if (lineLength > 0 && lineLength + 1 + word.length() > maxChars) {
					result.append('\n');
					lineLength = 0;
				} else if (lineLength > 0) {
					result.append(' ');
					lineLength++;
				}
				result.append(word);
				lineLength += word.length();
			}
		}
		return result.toString();
	}

	/**
	 * For the full-screen and no-title bar modes: the status bar is painted black, as there is no
	 * action bar to match it to.
	 */
	public static void setupWindow(Window window) {
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.BLACK);
	}

	/**
	 * With the locale's thousands separators, e.g. 12,345.
	 */
	public static String formatScore(int score) {
		return NumberFormat.getIntegerInstance().format(score);
	}

	private static int toDate(Calendar calendar) {
		return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * The calendar day of a yyyymmdd value, or null when it names no real day.
	 */
	private static Calendar toCalendar(int date) {
		Calendar calendar = new GregorianCalendar();
		calendar.clear();
		calendar.setLenient(false);
		calendar.set(date / 10000, date / 100 % 100 - 1, date % 100);
		try {
			calendar.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			return null;
		}
		calendar.setLenient(true);
		return calendar;
	}

	/**
	 * Today as yyyymmdd.
	 */
	public static int currentDate() {
		return toDate(Calendar.getInstance());
	}

	public static int getDefaultLimit() {
		return currentDate();
	}

	/**
	 * The yyyymmdd date moved by the given days, months and years; 0 when date is not a real day.
	 */
	public static int addToDate(int date, int days, int months, int years) {
		Calendar calendar = toCalendar(date);
		if (calendar == null)
			return 0;
		calendar.add(Calendar.YEAR, years);
		calendar.add(Calendar.MONTH, months);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return toDate(calendar);
	}

	/**
	 * The yyyymmdd date as a Time at midnight; null when it is not a real day.
	 */
	public static Time toTime(int date) {
		Calendar calendar = toCalendar(date);
		if (calendar == null)
			return null;
		Time time = new Time();
		time.set(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
		return time;
	}
}
