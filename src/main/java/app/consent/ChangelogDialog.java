package app.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * The change log: a raw text in PolicyDialog's markup, split by "$ <version>" lines into sections,
 * newest first, and closed by "$ END_OF_CHANGE_LOG". It remembers the last version the user
 * confirmed, so that after an update only the new sections show.
 */
public class ChangelogDialog {
	private static final String VERSION_KEY = "changelog_version";

	private final Activity activity;
	private final SharedPreferences preferences;
	private final int rawId, fullTitleId, titleId, okButtonId, showFullButtonId;
	/**
	 * "" before the first confirmation.
	 */
	private final String lastVersion;
	private String thisVersion = "";

	public ChangelogDialog(Activity activity, int rawId, int fullTitleId, int titleId, int okButtonId, int showFullButtonId) {
		this.activity = activity;
		this.rawId = rawId;
		this.fullTitleId = fullTitleId;
		this.titleId = titleId;
		this.okButtonId = okButtonId;
		this.showFullButtonId = showFullButtonId;
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		lastVersion = preferences.getString(VERSION_KEY, "");
		try {
			thisVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * True from the first start of a version until the user confirms its change log.
	 */
	public boolean shouldShow() {
		return !lastVersion.equals(thisVersion);
	}

	private void rememberVersion() {
		preferences.edit().putString(VERSION_KEY, thisVersion).commit();
	}

	/**
	 * What is new: the sections above the last confirmed version's (all of them on a first
	 * start). OK, or the button that opens the full log, confirms this version.
	 */
	public AlertDialog createDialog() {
		PolicyDialog log = new PolicyDialog(activity, preferences, rawId, titleId, okButtonId);
		log.lastVersion = lastVersion;
		log.setNegativeButton(showFullButtonId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				rememberVersion();
				getDialog().show();
			}
		});
		AlertDialog dialog = log.getDialog();
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(okButtonId), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				rememberVersion();
			}
		});
		return dialog;
	}

	/**
	 * The full log.
	 */
	public AlertDialog getDialog() {
		return new PolicyDialog(activity, preferences, rawId, fullTitleId, okButtonId).getDialog();
	}
}
