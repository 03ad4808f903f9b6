/*
 * Shows the game's preference screen, stored in the "gamesets" file. The saved theme chooses the
 * preference style before super.onCreate, and four buttons open the avatar picker, the store page,
 * the premium purchase screen and the privacy dialog. The activity also listens to its own file:
 * choosing theme 4 or 5 rewrites the card-back setting, and changing the bar mode shows a message.
 */
package com.dorreza.escoba;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.Window;

import app.consent.AppUtils;
import app.consent.StatusBarHelper;
import app.menu.GameSettings;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener
{

    Context context;

    // Catch result from AvatarList activity
	@Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {

		// Request code 1 is the avatar picker; only a non-empty avatar name is saved through
		// GameSettings.setAvatar, so a cancel or empty result leaves the setting as it was.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				String newAvatar = data.getExtras().getString("avatar");
				if (newAvatar != null && !newAvatar.equals("")) {
					GameSettings sets = new GameSettings();
					sets.setAvatar(context, newAvatar);
				}
	        }
		}
    }

    /** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// Kept for the click listeners, whose own this is the listener.
    	context = this;
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Window w = getWindow();
        StatusBarHelper.applyFromPrefs(this, "gamesets");

		final GameSettings sets = new GameSettings();
    	sets.loadAll(w.getContext());

    	// Themes 1 to 3 pick their matching style, and any other value, including 4 and 5, uses
    	// the theme-2 style; setTheme runs before super.onCreate so the style applies to the
    	// screen.
    	if (sets.theme == 1)
    		setTheme(R.style.My_Theme_Preferences1H);
    	else if (sets.theme == 2)
    		setTheme(R.style.My_Theme_Preferences2H);
    	else if (sets.theme == 3)
    		setTheme(R.style.My_Theme_Preferences3H);
    	else
    		setTheme(R.style.My_Theme_Preferences2H);

        super.onCreate(savedInstanceState);

        // Must come before addPreferencesFromResource so every preference reads and writes
        // "gamesets", the same file MenuActivity listens to.
        getPreferenceManager().setSharedPreferencesName("gamesets");
        addPreferencesFromResource(R.xml.settings);
        Preference button0 = findPreference("avatar");
        button0.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

    	            Intent startIntent = new Intent(context, AvatarsListActivity.class);

					// sets is loaded once in onCreate, so the avatar passed on is the one saved
					// when the screen opened.
					if (sets.avatar != null)
						startIntent.putExtra("avatar", sets.avatar);

					startActivityForResult(startIntent, 1);
					return true;
                }
            });

        // Rate app
		 final Preference rateButton = findPreference("button_rate_app");

		 rateButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		                 @Override
		                 public boolean onPreferenceClick(Preference preference) {
		                	 String packg = getPackageName();
		                	 // Tries the store app's market link first and falls back to the store
		                	 // web page when no app can handle it.
		                	 try {
		        	    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packg)));
		        	    	} catch (ActivityNotFoundException anfe) {
		        	    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packg)));
			        	    }
		                 	 return true;
		                 }
		   });

		 final Preference premButton = findPreference("button_buy_premium");

		 premButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		                 @Override
		                 public boolean onPreferenceClick(Preference preference) {
		                	 Intent inapp = new Intent(context, JDPInApp.JDPInAppBuyActivity.class);
		                	 startActivity(inapp);
		                	 return true;
		                 }
		   });

		 final Preference cogButton = findPreference("button_privacy");

		 cogButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		                 @Override
		                 public boolean onPreferenceClick(Preference preference) {
		                	 // The privacy choice between the consent form and the cookie dialog
		                	 // is made in MenuActivity, with this activity as host.
		                	 MenuActivity.showPrivacyDialog(SettingsActivity.this);
		                	 return true;
		                 }
		   });

        // Register listener
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy()
    {
        // Unregister listener
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    	super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
    	if (key.equals("theme")) {
    		// Themes 4 and 5 come with their own card back
    		int theme = Integer.parseInt(sp.getString("theme", "1"));
    		if (theme == 4) {
        		Editor ed = sp.edit();
        		ed.putString("reverse", "reverso8");
        		ed.commit();
    		} else if (theme == 5) {
        		Editor ed = sp.edit();
        		ed.putString("reverse", "reverso9");
        		ed.commit();
    		}
    	}
    	if (key.equals("barmode")) {
    		// Only a message is shown; the new bar mode is not applied here.
    		AppUtils.showMessage(this, R.string.set_showbar_msg_next);
    	}
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
