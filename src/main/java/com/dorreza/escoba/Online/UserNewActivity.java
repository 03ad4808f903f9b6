/*
 * Registers a new online account from a dialog-styled form with username, password, email, country
 * and avatar. onCreate fills the country spinner from the raw countries resource and preselects
 * the entry whose code matches the device locale's country. The register button validates the
 * three text fields, passes the password through AppUtils.hashPassword and sends everything
 * through a ProgressTask. On success the returned player becomes the session player, the nick and
 * password are remembered unless remembering was turned off, and the activity finishes with
 * RESULT_OK and "LOGINOK", the same result LoginActivity gives. The avatar picker uses request
 * code 1 to return a name into avatarPath.
 */
package com.dorreza.escoba.Online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.dorreza.escoba.AppGlobal;
import com.dorreza.escoba.AvatarsListActivity;
import com.dorreza.escoba.R;
import com.dorreza.escoba.Online.CountryLoader.Country;

import app.consent.AppUtils;
import app.consent.ProgressTask;
import app.game.PlayerList.PlayerInfo;
import app.game.ServerApi;
import app.menu.FontHelper;
import app.online.ErrorMessages;
import app.online.OnlineSession;

import java.util.List;
import java.util.regex.Pattern;

public class UserNewActivity extends Activity {

	Context context;
	EditText usernameField = null;
	EditText passwordField = null;
	EditText emailField = null;
	Spinner countrySpinner = null;
	ImageButton avatarButton = null;
	/**
	 * Starts empty, so registering without picking an avatar sends an empty avatar name.
	 */
	String avatarPath = "";
	/**
	 * Kept in the same order as the spinner entries, so a spinner position indexes this list.
	 */
	List<Country> countries = null;

	// Register new user task.

	private class UserNewTask extends ProgressTask {
		PlayerInfo userData = new PlayerInfo();
		String username;
		String password;
		String email;
		String country;
		String avatar;

		UserNewTask(String user, String pass, String email, String country,
				String avatar) {
			this.username = user;
			this.password = pass;
			this.email = email;
			this.country = country;
			this.avatar = avatar;
		}

		@Override
		public int doWork() {
			// Returns 0 on success; userData receives the account as the server created it.
			return ServerApi.registerUser(OnlineSession.getServerUrl(),
					username, password, email, country, avatar,
					OnlineSession.getProgramId(),
					OnlineSession.getAppVersionCode(context), userData);
		}

		@Override
		public void onWorkDone(int result) {
			onRegisterResult(result, userData);
		}
	}

	// Handling of register new user result.

	private void onRegisterResult(int result, PlayerInfo userData) {
		if (result == 0) {
			AppGlobal appState = (AppGlobal) getApplicationContext();
			// Installs the new account as the session player, as a login would.
			appState.onlineSession.setPlayerInfo(userData);
			Intent intent = new Intent();
			intent.putExtra("LOGINOK", true);
			setResult(Activity.RESULT_OK, intent);
			SharedPreferences prefs = context
					.getSharedPreferences("gamesets", Context.MODE_PRIVATE);
			// With the default of true, a first-time user with no saved choice has the new nick
			// and password saved. The saved values come from the server reply, so LoginActivity
			// can later send the stored password unchanged.
			if (prefs != null && prefs.getBoolean("login_remember", true)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("login_remember", true);
				editor.putString("login_nick", userData.name);
				editor.putString("login_pass", userData.password);
				editor.commit();
			}
			finish();
		} else {
			AppUtils.showError(UserNewActivity.this,
					ErrorMessages.getMessage(context, result));
		}
	}

	// New user activity creation.

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.My_Theme_HoloDialog);
		setContentView(R.layout.online_usernew);
		FontHelper.applyActivityTypefaces(this);

		Button button1 = (Button) findViewById(R.id.But1Id);
		button1.setOnClickListener(registerClickListener);
		Button button2 = (Button) findViewById(R.id.But2Id);
		button2.setOnClickListener(cancelClickListener);

		// Load countries data.
		CountryLoader loader = new CountryLoader();
		countries = loader.load(UserNewActivity.this, R.raw.countries);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Set default country according to the locale.
		String locCountry = getResources().getConfiguration().locale
				.getCountry();
		// Get country names & set default country.
		int countrySel = -1;
		// Labels are added in list order so spinner positions match list indexes. A code matching
		// the locale's country, ignoring case, becomes the preselected entry, and the last match
		// wins.
		for (int i = 0; i < countries.size(); i++) {
			adapter.add(countries.get(i).name + " (" + countries.get(i).code
					+ ")");
			if (locCountry != null
					&& countries.get(i).code.equalsIgnoreCase(locCountry)) {
				countrySel = i;
			}
		}

		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		emailField = (EditText) findViewById(R.id.email);
		countrySpinner = (Spinner) findViewById(R.id.country);
		avatarButton = (ImageButton) findViewById(R.id.ButAvatarId);
		usernameField
				.addTextChangedListener(new UserNewFieldWatcher(usernameField));
		passwordField
				.addTextChangedListener(new UserNewFieldWatcher(passwordField));
		emailField.addTextChangedListener(new UserNewFieldWatcher(emailField));

		countrySpinner.setAdapter(adapter);
		// With no match, the spinner stays on its first entry.
		if (countrySel >= 0) {
			countrySpinner.setSelection(countrySel, true);
		}

		avatarButton.setOnClickListener(avatarClickListener);
	}

	// Event listeners.

	private View.OnClickListener registerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (validateForm()) {
				int countryIdx = countrySpinner.getSelectedItemPosition();
				String user = usernameField.getText().toString();
				String password = passwordField.getText().toString();
				// Every password here is typed by the user, so it always goes through
				// hashPassword, unlike the login form, which skips this for a remembered value.
				password = AppUtils.hashPassword(password);
				String email = emailField.getText().toString();
				String country = "";
				// An invalid position sends an empty country code.
				if (countryIdx >= 0 && countryIdx < countries.size()) {
					country = countries.get(countryIdx).code;
				}
				new UserNewTask(user, password, email, country, avatarPath)
						.showProgress(
								UserNewActivity.this,
								getResources().getString(
										R.string.dialog_usernew_title),
								getResources().getString(
										R.string.dialog_usernew_message),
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

	private View.OnClickListener avatarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, AvatarsListActivity.class);
			if (avatarPath != null) {
				intent.putExtra("avatar", avatarPath);
			}
			startActivityForResult(intent, 1);
		}
	};

	// Form validation.

	private boolean validateForm() {
		// All three checks run, so every invalid field shows its error at once rather than only
		// the first.
		boolean result = true;

		// Username.
		CharSequence u = usernameField.getText();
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
		// Unlike the login form, the password is always checked: 4 to 16 ASCII letters and digits,
		// so "pass12" passes and "pa ss" fails.
		if (p == null || p.length() < 4 || p.length() > 16
				|| !Pattern.matches("^[a-zA-Z0-9]{4,16}$", p)) {
			result = false;
			passwordField.setError(getResources().getString(
					R.string.dialog_err_chkpassword));
		}

		// Email.
		CharSequence e = emailField.getText();
		// Same email rule as the profile editor: 4 to 64 characters, with '@' and a final label of
		// at least two letters.
		if (e == null || e.length() < 4 || e.length() > 64 || !Pattern.matches(
				"^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$",
				e)) {
			result = false;
			emailField.setError(getResources().getString(
					R.string.dialog_err_chkemail));
		}
		return result;
	}

	// Avatar selection result.

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String avatarName = bundle.getString("avatar");
				// A missing or empty name keeps the current avatar. A null bitmap keeps the old
				// image, while the new name is still sent on register.
				if (avatarName != null && !avatarName.equals("")) {
					avatarPath = avatarName;
					AppGlobal appState = (AppGlobal) context
							.getApplicationContext();
					Bitmap avatar = appState.loadAvatar(context, avatarPath);
					if (avatar != null) {
						avatarButton.setImageBitmap(avatar);
					}
				}
			}
		}
	}

	private class UserNewFieldWatcher implements TextWatcher {
		private EditText editText;

		private UserNewFieldWatcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Typing clears any validation error shown on this field.
			editText.setError(null);
		}
	}
}
