/*
 * Lets a signed-in player edit their username, email, country and avatar in a dialog-styled form
 * prefilled from the shared session player. Saving validates the fields and sends them with the
 * session id through a ProgressTask. On success the returned data is copied into the session
 * player, the remembered nick is updated, and the activity finishes with RESULT_OK. Two other
 * buttons finish with RESULT_OK and a "CHANGEPASS" or "ADMINBLOCKS" extra, leaving the caller to
 * open those screens. The avatar button starts AvatarsListActivity with request code 1, and
 * onActivityResult takes the chosen name back into avatarPath.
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

public class OnlineUserEditActivity extends Activity {

	Context context;
	/**
	 * Session id read in onCreate and sent as the user whose profile is updated.
	 */
	int userId = 0;
	EditText usernameField = null;
	EditText emailField = null;
	Spinner countrySpinner = null;
	ImageButton avatarButton = null;
	/**
	 * Avatar name sent on save; it is replaced only when the picker returns a non-empty name.
	 */
	String avatarPath = "";
	/**
	 * Kept in the same order as the spinner's adapter entries, so a spinner position indexes this
	 * list directly.
	 */
	List<Country> countries = null;

	// Edit user task.

	private class UserEditTask extends ProgressTask {
		PlayerInfo userData = new PlayerInfo();
		int userId;
		String username;
		String email;
		String country;
		String avatar;

		UserEditTask(int user, String username, String email, String country,
				String avatar) {
			userId = user;
			this.username = username;
			this.email = email;
			this.country = country;
			this.avatar = avatar;
		}

		@Override
		public int doWork() {
			// Returns 0 on success and fills userData with the updated profile.
			return ServerApi.updateUserProfile(OnlineSession.getServerUrl(),
					userId, username, email, country, avatar, userData);
		}

		@Override
		public void onWorkDone(int result) {
			onSaveResult(result, userData);
		}
	}

	// Handling of user edit result.

	private void onSaveResult(int result, PlayerInfo userData) {
		if (result == 0) {
			AppGlobal appState = (AppGlobal) getApplicationContext();
			synchronized (appState.onlineSession.player) {
				// copyFrom updates the existing shared player object in place, under its lock, so
				// code holding a reference to it sees the new values.
				appState.onlineSession.player.copyFrom(userData);
			}
			Intent intent = new Intent();
			setResult(Activity.RESULT_OK, intent);
			SharedPreferences prefs = context
					.getSharedPreferences("gamesets", Context.MODE_PRIVATE);
			// When remember is on, or was never set (the default is true), only the saved nick is
			// updated; the saved password is left alone because this form does not change it.
			if (prefs != null && prefs.getBoolean("login_remember", true)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("login_remember", true);
				editor.putString("login_nick", userData.name);
				editor.commit();
			}
			finish();
		} else {
			AppUtils.showError(OnlineUserEditActivity.this,
					ErrorMessages.getMessage(context, result));
		}
	}

	// User edit activity creation.

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		AppGlobal appState = (AppGlobal) getApplicationContext();
		userId = appState.onlineSession.getSessionId();
		// The whole form setup runs under the player's lock so its name, email, country and avatar
		// are read as one consistent set.
		synchronized (appState.onlineSession.player) {
			PlayerInfo playerInfo = appState.onlineSession.player;

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setTheme(R.style.My_Theme_HoloDialog);
			setContentView(R.layout.online_useredit);
			FontHelper.applyActivityTypefaces(this);

			Button button1 = (Button) findViewById(R.id.But1Id);
			button1.setOnClickListener(saveClickListener);
			Button button2 = (Button) findViewById(R.id.But2Id);
			button2.setOnClickListener(cancelClickListener);
			Button button3 = (Button) findViewById(R.id.But3Id);
			button3.setOnClickListener(changePasswordClickListener);
			Button button4 = (Button) findViewById(R.id.But4Id);
			button4.setOnClickListener(adminBlocksClickListener);

			// Load countries data.
			CountryLoader loader = new CountryLoader();
			countries = loader.load(OnlineUserEditActivity.this,
					R.raw.countries);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			usernameField = (EditText) findViewById(R.id.username);
			emailField = (EditText) findViewById(R.id.email);
			countrySpinner = (Spinner) findViewById(R.id.country);
			avatarButton = (ImageButton) findViewById(R.id.ButAvatarId);
			usernameField.addTextChangedListener(new UserEditWatcher(
					usernameField));
			emailField
					.addTextChangedListener(new UserEditWatcher(emailField));

			countrySpinner.setAdapter(adapter);
			usernameField.setText(playerInfo.name);
			emailField.setText(playerInfo.email);

			// Stays -1 when no country code matches the player's, and the spinner then keeps its
			// default first position.
			int countrySel = -1;
			for (int i = 0; i < countries.size(); i++) {
				// Each label reads "name (code)"; adding entries in list order keeps adapter
				// positions equal to list indexes.
				adapter.add(countries.get(i).name + " ("
						+ countries.get(i).code + ")");
				// The match ignores case, and if several codes match, the last one wins.
				if (countries.get(i).code.equalsIgnoreCase(playerInfo.country)) {
					countrySel = i;
				}
			}
			if (countrySel >= 0) {
				countrySpinner.setSelection(countrySel, true);
			}

			// User avatar.
			avatarPath = playerInfo.avatar;
			// A null bitmap leaves the button's layout image in place.
			Bitmap avatar = appState.loadAvatar(context, avatarPath);
			if (avatar != null) {
				avatarButton.setImageBitmap(avatar);
			}
			avatarButton.setOnClickListener(avatarClickListener);
		}
	}

	// Event listeners.

	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (validateForm()) {
				int countryIdx = countrySpinner.getSelectedItemPosition();
				String user = usernameField.getText().toString();
				String email = emailField.getText().toString();
				String country = "";
				// An out-of-range position, such as when nothing is selected, sends an empty
				// country code.
				if (countryIdx >= 0 && countryIdx < countries.size()) {
					country = countries.get(countryIdx).code;
				}
				new UserEditTask(userId, user, email, country, avatarPath)
						.showProgress(
								OnlineUserEditActivity.this,
								getResources().getString(
										R.string.dialog_useredit_title),
								getResources().getString(
										R.string.dialog_useredit_message),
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

	private View.OnClickListener changePasswordClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Finishes with a flag instead of opening the password screen here, leaving that step
			// to the caller.
			Intent intent = new Intent();
			intent.putExtra("CHANGEPASS", true);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private View.OnClickListener adminBlocksClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("ADMINBLOCKS", true);
			setResult(Activity.RESULT_OK, intent);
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
			// Request code 1 is the one onActivityResult checks for.
			startActivityForResult(intent, 1);
		}
	};

	// Form validation.

	private boolean validateForm() {
		boolean result = true;

		// Username.
		CharSequence u = usernameField.getText();
		// Same username rule as the login form: 4 to 20 ASCII letters and digits.
		if (u != null && u.length() >= 4 && u.length() <= 20
				&& Pattern.matches("^[a-zA-Z0-9]{4,20}$", u)) {
			// Ok.
		} else {
			result = false;
			usernameField.setError(getResources().getString(
					R.string.dialog_err_chkusername));
		}

		// Email.
		CharSequence e = emailField.getText();
		// The email must be 4 to 64 characters: dot-separated runs of letters, digits, '_' or '-',
		// then '@', then dot-separated letter-and-digit labels ending in a label of at least two
		// letters.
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
				// A missing or empty name keeps the current avatar.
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

	private class UserEditWatcher implements TextWatcher {
		private EditText editText;

		private UserEditWatcher(EditText editText) {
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
