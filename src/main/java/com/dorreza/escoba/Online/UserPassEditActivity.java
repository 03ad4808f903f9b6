/*
 * Dialog-style screen for changing the online password. Save checks both fields, hashes them with
 * AppUtils.hashPassword and runs UserPassTask. The task's doWork calls ServerApi.changePassword
 * with the session id, and its onWorkDone passes the result code to onSaveResult. On 0, the
 * returned player data replaces the session's player, a remembered login's stored password is
 * updated, and the screen finishes with RESULT_OK. Any other code shows its error and leaves the
 * form open for another try.
 */
package com.dorreza.escoba.Online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dorreza.escoba.AppGlobal;
import com.dorreza.escoba.R;

import app.consent.AppUtils;
import app.consent.ProgressTask;
import app.game.PlayerList.PlayerInfo;
import app.game.ServerApi;
import app.menu.FontHelper;
import app.online.ErrorMessages;
import app.online.OnlineSession;

import java.util.regex.Pattern;

public class UserPassEditActivity extends Activity {

	Context context;
	/**
	 * Set from the online session's id in onCreate and sent as the user id.
	 */
	int userId = 0;
	EditText oldPasswordField = null;
	EditText newPasswordField = null;

	// Change password task.

	private class UserPassTask extends ProgressTask {
		/**
		 * Filled by changePassword and handed to onSaveResult once the work is done.
		 */
		PlayerInfo userData = new PlayerInfo();
		String oldPassword;
		String newPassword;

		UserPassTask(String oldPassword, String newPassword) {
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
		}

		@Override
		public int doWork() {
			// The result is a code, and onSaveResult treats 0 as success and any other value as an
			// error to look up.
			return ServerApi.changePassword(OnlineSession.getServerUrl(),
					userId, oldPassword, newPassword, userData);
		}

		@Override
		public void onWorkDone(int result) {
			onSaveResult(result, userData);
		}
	}

	// Handling of change password result.

	private void onSaveResult(int result, PlayerInfo userData) {
		if (result == 0) {
			AppGlobal appState = (AppGlobal) getApplicationContext();
			// The copy is made under the shared player object's own lock.
			synchronized (appState.onlineSession.player) {
				appState.onlineSession.player.copyFrom(userData);
			}
			Intent intent = new Intent();
			// The caller receives RESULT_OK together with RESULTOK set to true.
			intent.putExtra("RESULTOK", true);
			setResult(Activity.RESULT_OK, intent);
			// A remembered login keeps working with the new password.
			SharedPreferences prefs = context.getSharedPreferences("gamesets",
					Context.MODE_PRIVATE);
			// The default is true, so a preference that was never set still gets the new value.
			// What is stored is the password the server returned in userData, not the typed text.
			if (prefs.getBoolean("login_remember", true)) {
				prefs.edit().putString("login_pass", userData.password).commit();
			}
			finish();
		} else {
			// The screen stays open, so the user can correct the input and save again.
			AppUtils.showError(UserPassEditActivity.this,
					ErrorMessages.getMessage(context, result));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept for the listeners and onSaveResult, which need the activity as a Context.
		context = this;
		userId = ((AppGlobal) getApplicationContext()).onlineSession.getSessionId();

		// The window feature and the theme have to be set before setContentView adds the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.My_Theme_HoloDialog);
		setContentView(R.layout.online_userpass);
		FontHelper.applyActivityTypefaces(this);

		Button button1 = (Button) findViewById(R.id.But1Id);
		button1.setOnClickListener(saveClickListener);
		Button button2 = (Button) findViewById(R.id.But2Id);
		button2.setOnClickListener(cancelClickListener);
		oldPasswordField = (EditText) findViewById(R.id.password_old);
		newPasswordField = (EditText) findViewById(R.id.password_new);
	}

	/**
	 * This field is initialised when the activity is constructed, so it is ready before onCreate
	 * attaches it.
	 */
	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (validateForm()) {
				// Only the hashes of the typed passwords reach the task.
				new UserPassTask(
						AppUtils.hashPassword(oldPasswordField.getText().toString()),
						AppUtils.hashPassword(newPasswordField.getText().toString()))
						.showProgress(UserPassEditActivity.this,
								getResources().getString(R.string.dialog_userpass_title),
								getResources().getString(R.string.dialog_userpass_message),
								R.drawable.iconinetserver);
			}
		}
	};

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	// Form validation: both passwords 4-16 letters or digits.

	private boolean validateForm() {
		boolean result = true;
		// Both fields are checked without stopping at the first failure, so each bad field shows
		// its own error. For example, "abc" fails (three characters), "pass word" fails (the
		// space), and "abcd1234" passes.
		for (EditText field : new EditText[] { oldPasswordField, newPasswordField }) {
			if (!Pattern.matches("^[a-zA-Z0-9]{4,16}$", field.getText())) {
				result = false;
				field.setError(getResources().getString(
						R.string.dialog_err_chkpassword));
			}
		}
		return result;
	}
}
