/*
 * Shows a dialog-styled sign-in form that validates a username and password, runs the login
 * request through a ProgressTask, and on success stores the returned player in the shared online
 * session, then finishes with RESULT_OK and a "LOGINOK" extra. The same form can instead request a
 * password reset for the typed name. The "remember" checkbox and the saved nick and password live
 * in the "gamesets" preferences: onCreate reads them to prefill the fields, and onLoginResult
 * rewrites them after each successful login. The passwordEdited flag, kept by the field watcher,
 * decides whether the password field holds typed text, which is validated and passed through
 * AppUtils.hashPassword, or the stored value, which is sent as it is.
 */
package com.dorreza.escoba.Online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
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

public class LoginActivity extends Activity {

	Context context;
	EditText usernameField = null;
	EditText passwordField = null;
	CheckBox rememberCheckBox = null;
	/**
	 * True once the user changes the password field; false while the field still shows the value
	 * saved by a remembered login.
	 */
	boolean passwordEdited = false;

	// Login task.

	private class LoginTask extends ProgressTask {
		/**
		 * Filled by ServerApi.loginUser during doWork and handed to onLoginResult afterwards.
		 */
		PlayerInfo userData = new PlayerInfo();
		String username;
		String password;

		LoginTask(String user, String pass) {
			username = user;
			password = pass;
		}

		@Override
		public int doWork() {
			// Returns 0 on success; any other code is turned into a message by ErrorMessages in
			// onLoginResult.
			return ServerApi.loginUser(OnlineSession.getServerUrl(),
					username, password, OnlineSession.getProgramId(),
					OnlineSession.getAppVersionCode(context), userData);
		}

		@Override
		public void onWorkDone(int result) {
			onLoginResult(result, userData);
		}
	}

	// Password reset task.

	private class PasswordResetTask extends ProgressTask {
		String username;

		PasswordResetTask(String user) {
			username = user;
		}

		@Override
		public int doWork() {
			return ServerApi.requestPasswordReset(
					OnlineSession.getServerUrl(), username,
					OnlineSession.getProgramId(),
					OnlineSession.getAppVersionCode(context));
		}

		@Override
		public void onWorkDone(int result) {
			onPasswordResetResult(result);
		}
	}

	// Handling of login process result.

	private void onLoginResult(int result, PlayerInfo userData) {
		if (result == 0) {
			AppGlobal appState = (AppGlobal) getApplicationContext();
			// The player object is reached by other code through AppGlobal, so it is replaced
			// while holding its lock.
			synchronized (appState.onlineSession.player) {
				appState.onlineSession.setPlayerInfo(userData);
			}
			Intent intent = new Intent();
			intent.putExtra("LOGINOK", true);
			setResult(Activity.RESULT_OK, intent);

			// Save data if "remember" is checked.
			SharedPreferences prefs = context.getSharedPreferences("gamesets",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Saves the server-returned name and password rather than the field text, so a later
			// prefilled login sends exactly the value the server gave back. Unchecking clears both
			// entries.
			if (rememberCheckBox.isChecked()) {
				editor.putBoolean("login_remember", true);
				editor.putString("login_nick", userData.name);
				editor.putString("login_pass", userData.password);
			} else {
				editor.putBoolean("login_remember", false);
				editor.putString("login_nick", "");
				editor.putString("login_pass", "");
			}
			// commit writes synchronously, so the preferences are stored before finish closes the
			// activity.
			editor.commit();
			finish();
		} else {
			// Use a different error code when no network is available.
			if (result == -2
					&& !ServerApi.isNetworkAvailable(context)) {
				// A -2 result with no network is reported as -1 so that ErrorMessages picks a
				// different message.
				result = -1;
			}
			AppUtils.showError(LoginActivity.this,
					ErrorMessages.getMessage(context, result));
		}
	}

	// Handling of password reset result.

	private void onPasswordResetResult(int result) {
		// On success a message is shown and the activity closes; on failure it stays open so the
		// user can retry.
		if (result == 0) {
			AppUtils.showMessage(LoginActivity.this,
					R.string.dialog_loginpassword_sent);
			finish();
		} else {
			AppUtils.showError(LoginActivity.this,
					ErrorMessages.getMessage(context, result));
		}
	}

	// Login activity creation.

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.My_Theme_HoloDialog);
		setContentView(R.layout.online_login);
		FontHelper.applyActivityTypefaces(this);

		Button button1 = (Button) findViewById(R.id.But1Id);
		button1.setOnClickListener(loginClickListener);
		Button button2 = (Button) findViewById(R.id.But2Id);
		button2.setOnClickListener(cancelClickListener);
		Button button3 = (Button) findViewById(R.id.But3Id);
		button3.setOnClickListener(passwordResetClickListener);

		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		rememberCheckBox = (CheckBox) findViewById(R.id.login_remember);
		// The watchers are attached before the prefill below, so the setText calls there fire
		// them.
		usernameField.addTextChangedListener(new LoginFieldWatcher(
				usernameField));
		passwordField.addTextChangedListener(new LoginFieldWatcher(
				passwordField));

		SharedPreferences prefs = context.getSharedPreferences("gamesets",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			// The default of true means that with no saved choice the box starts checked and both
			// fields are filled with empty strings.
			if (prefs.getBoolean("login_remember", true)) {
				rememberCheckBox.setChecked(true);
				usernameField.setText(prefs.getString("login_nick", ""));
				passwordField.setText(prefs.getString("login_pass", ""));
				// The setText calls above fire the password watcher, which sets passwordEdited; it
				// is cleared here so the prefilled value counts as untouched.
				passwordEdited = false;
			} else {
				rememberCheckBox.setChecked(false);
			}
		}
	}

	// Event listeners.

	private View.OnClickListener loginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (validateLoginForm()) {
				String u = usernameField.getText().toString();
				String p = passwordField.getText().toString();
				// Only typed text goes through hashPassword; the prefilled value is the one saved
				// from the server reply and is sent unchanged.
				if (passwordEdited) {
					p = AppUtils.hashPassword(p);
				}
				new LoginTask(u, p).showProgress(LoginActivity.this,
						getResources().getString(R.string.dialog_login_title),
						getResources()
								.getString(R.string.dialog_login_message),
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

	private View.OnClickListener passwordResetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (validateResetForm()) {
				String u = usernameField.getText().toString();
				new PasswordResetTask(u)
						.showProgress(
								LoginActivity.this,
								getResources().getString(
										R.string.dialog_loginpassword_title),
								getResources()
										.getString(
												R.string.dialog_loginpassword_message),
								R.drawable.iconinetserver);
			}
		}
	};

	// Form validation.

	private boolean validateLoginForm() {
		boolean result = true;

		// Username.
		CharSequence u = usernameField.getText();
		// Accepts 4 to 20 ASCII letters and digits: "abc1" passes, "abc" is too short and "ab_c"
		// fails on the underscore. Each failing field gets its own error, and all checks run
		// before the method returns.
		if (u != null && u.length() >= 4 && u.length() <= 20
				&& Pattern.matches("^[a-zA-Z0-9]{4,20}$", u)) {
			// Ok.
		} else {
			result = false;
			usernameField.setError(getResources().getString(
					R.string.dialog_err_chkusername));
		}

		// Password (must be 4-16 characters).
		CharSequence p = passwordField.getText();
		// The password is checked only when edited, because a prefilled stored value need not fit
		// the 4 to 16 character rule for typed passwords.
		if (passwordEdited
				&& (p == null || p.length() < 4 || p.length() > 16 || !Pattern
						.matches("^[a-zA-Z0-9]{4,16}$", p))) {
			result = false;
			passwordField.setError(getResources().getString(
					R.string.dialog_err_chkpassword));
		}
		return result;
	}

	private boolean validateResetForm() {
		boolean result = true;

		// Username or email.
		CharSequence u = usernameField.getText();
		// A reset accepts a username or an email-like string of 4 to 64 characters drawn from
		// letters, digits, '-', '_', '@' and '.'.
		if (u != null && u.length() >= 4 && u.length() <= 64
				&& Pattern.matches("^[-_@A-Za-z0-9\\.]{4,64}$", u)) {
			// Ok.
		} else {
			result = false;
			usernameField.setError(getResources().getString(
					R.string.dialog_loginpassword_error));
		}
		return result;
	}

	private class LoginFieldWatcher implements TextWatcher {
		private EditText editText;

		private LoginFieldWatcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Compares view ids so that only edits to the password field mark it as edited.
			if (editText.getId() == passwordField.getId()) {
				passwordEdited = true;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Any keystroke clears the error that validation set on this field.
			editText.setError(null);
		}
	}
}
