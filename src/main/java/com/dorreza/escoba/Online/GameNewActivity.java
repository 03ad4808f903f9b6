/*
 * Dialog activity that collects the settings for a new online room and asks the server to create
 * it. The settings are player count (2 to 4), public, country-only public or PIN-protected
 * private, chat and turn time. onCreate restores the last choices from the "gamesets" preferences
 * and onDestroy writes them back, so the dialog reopens with the previous settings. The create
 * button checks the PIN, copies the choices into CreateGameParams and runs CreateGameTask. The
 * task's result ends in handleCreateResult, which either returns the new room id to the caller or
 * shows an error. playerCount is the state shared by the player buttons, refreshPlayerButtons and
 * the request.
 */
package com.dorreza.escoba.Online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorreza.escoba.AppGlobal;
import com.dorreza.escoba.R;

import app.consent.AppUtils;
import app.consent.ProgressTask;
import app.game.CreateGameParams;
import app.game.RoomList;
import app.game.ServerApi;
import app.menu.FontHelper;
import app.online.ErrorMessages;
import app.online.OnlineSession;

import java.util.regex.Pattern;

public class GameNewActivity extends Activity
{
/**
 * Session id from the online session, sent as the user id when the room is created.
 */
int userId = 0;
/**
 * Never null after onCreate; a missing country becomes "".
 */
String userCountry = "";
Context context;

/**
 * Always 2, 3 or 4. Only the player buttons set it, or a stored value that is clamped to that
 * range.
 */
int playerCount = 2;

RadioButton publicRadio = null;
RadioButton publicCourRadio = null;
RadioButton privateRadio = null;
EditText passwordField = null;
CheckBox chatCheckBox = null;
Spinner timeSpinner = null;



private final int timeOptionCount = 3;
/**
 * Fallback turn time in seconds, used when the spinner has no valid selection. It equals
 * timeOptions[1], the index selected by default.
 */
private final int defaultTime = 40;
/**
 * The array length comes from timeOptionCount (3), which matches the three turn times filled in
 * onCreate. Adding a time needs a larger array.
 */
private int[] timeOptions = new int[timeOptionCount];


@Override
public void onCreate(Bundle savedInstanceState)
	{
    super.onCreate(savedInstanceState);
    context = this;
	AppGlobal appl = (AppGlobal)getApplicationContext();

	userId = appl.onlineSession.getSessionId();
	userCountry = appl.onlineSession.getCountry();
	if (userCountry==null) userCountry="";

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setTheme(R.style.My_Theme_HoloDialog);
    setContentView(R.layout.online_gamenew);
    FontHelper.applyActivityTypefaces(this);

	ImageButton butPla2 = findViewById(R.id.butPla2);
	butPla2.setImageBitmap(appl.getCardBack(this, 256, 2));
    butPla2.setOnClickListener(playersClickListener);
	ImageButton butPla3 = findViewById(R.id.butPla3);
	butPla3.setImageBitmap(appl.getCardBack(this, 256, 3));
	butPla3.setOnClickListener(playersClickListener);
	ImageButton butPla4 = findViewById(R.id.butPla4);
	butPla4.setImageBitmap(appl.getCardBack(this, 256, 4));
	butPla4.setOnClickListener(playersClickListener);

    Button ok = (Button)findViewById(R.id.But1Id);
    ok.setOnClickListener(createClickListener);
    Button cancel = (Button)findViewById(R.id.But2Id);
    cancel.setOnClickListener(cancelClickListener);

    publicRadio = (RadioButton)findViewById(R.id.radpublic);
    publicCourRadio = (RadioButton)findViewById(R.id.radpubliccou);
    privateRadio = (RadioButton)findViewById(R.id.radprivate);
    passwordField = (EditText)findViewById(R.id.passId);
    chatCheckBox = (CheckBox)findViewById(R.id.usechat);
    timeSpinner = findViewById(R.id.time);

    passwordField.addTextChangedListener(new ClearErrorWatcher(passwordField));
    publicRadio.setOnClickListener(radioClickListener);
    publicCourRadio.setOnClickListener(radioClickListener);
    privateRadio.setOnClickListener(radioClickListener);

	// The country label fills its format placeholder with userCountry, which may be empty.
	publicCourRadio.setText(String.format(context.getString(R.string.layout_gamenew_publiccou),userCountry));

	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	// Spinner items are built from these values in order, so a spinner position maps straight back
	// to a turn time in seconds.
	timeOptions[0] = 25;
	timeOptions[1] = 40;
	timeOptions[2] = 60;

	for (int i = 0; i < timeOptions.length; i++) {
		adapter.add(getResources().getString(R.string.dialog_gamenew_time) + ": " + timeOptions[i] + " " + getResources().getString(R.string.dialog_gamenew_seconds));
	}
	
	timeSpinner.setAdapter(adapter);

	// selTime is a spinner index. It defaults to 1, which is 40 seconds.
	int selTime=1;
	int selPlayers = 2;
	//restore last settings
	SharedPreferences gameSettings = context.getSharedPreferences("gamesets", MODE_PRIVATE);
	if (gameSettings!=null)
	{
		// Each radio state is restored separately, and the PIN field is enabled only when the
		// private option comes back checked.
		publicRadio.setChecked(gameSettings.getBoolean("gamenew_public", true));
		publicCourRadio.setChecked(gameSettings.getBoolean("gamenew_publiccou", false));
		privateRadio.setChecked(gameSettings.getBoolean("gamenew_private", false));
		passwordField.setText(gameSettings.getString("gamenew_password", ""));
		chatCheckBox.setChecked(gameSettings.getBoolean("gamenew_usechat", true));
		passwordField.setEnabled(privateRadio.isChecked());
		int storedTime = gameSettings.getInt("gamenew_time", defaultTime);
		// A stored time that is not one of the options leaves index 1 selected. A stored 60
		// selects index 2.
		for (int i=0; i<timeOptions.length; i++) {
			if (storedTime == timeOptions[i]) {
				selTime = i;
				break;
			}
		}
		selPlayers=gameSettings.getInt("gamenew_numplayers", selPlayers);
		// A stored count outside 2..4 falls back to 2.
		if (selPlayers<2 || selPlayers>4) selPlayers=2;
	}

	timeSpinner.setSelection(selTime,true);

	playerCount = selPlayers;
	// Runs after playerCount is set, so the highlight and title match the restored count.
	refreshPlayerButtons();

	}


@Override
public void onDestroy()
	{
	// Settings are saved on every destroy, whether the dialog was cancelled or a room was created.
	// The typed PIN is saved too.
	super.onDestroy();      
    //Save last settings
	SharedPreferences gameSettings = context.getSharedPreferences("gamesets", MODE_PRIVATE);
	if (gameSettings!=null)
		{
		SharedPreferences.Editor editor = gameSettings.edit();
		editor.putBoolean("gamenew_public", publicRadio.isChecked());
		editor.putBoolean("gamenew_publiccou", publicCourRadio.isChecked());
		editor.putBoolean("gamenew_private", privateRadio.isChecked());
		editor.putString("gamenew_password", passwordField.getText().toString());
		editor.putBoolean("gamenew_usechat", chatCheckBox.isChecked());
		int sel=timeSpinner.getSelectedItemPosition();
		// Only a valid spinner position stores a time; otherwise the previously stored time stays.
		if (sel>=0 && sel<timeOptions.length) {
			editor.putInt("gamenew_time", timeOptions[sel]);
		}
		editor.putInt("gamenew_numplayers", playerCount);
		editor.commit();
		}
	}


/**
 * Keeps the three radios exclusive by hand: clicking one unchecks the other two. Only the private
 * option enables the PIN field, and any view that is neither private nor country-public is handled
 * as the public option.
 */
private View.OnClickListener radioClickListener = new View.OnClickListener() {
	public void onClick(View v) {
		if (v.getId()==privateRadio.getId()) {
			publicRadio.setChecked(false);
			publicCourRadio.setChecked(false);
			passwordField.setEnabled(true);
		}
		else if (v.getId()==publicCourRadio.getId()) {
			publicRadio.setChecked(false);
			privateRadio.setChecked(false);
			passwordField.setEnabled(false);
		}
		else {
			publicCourRadio.setChecked(false);
			privateRadio.setChecked(false);
			passwordField.setEnabled(false);
		}
	}
};

private View.OnClickListener createClickListener = new View.OnClickListener () {
	public void onClick(View v) {
    // Nothing is sent when the private PIN fails validation; the field shows the error instead.
    if (validatePin())
    	{
		String roomPassword = passwordField.getText().toString();
		// Public rooms send an empty password, whatever the field holds.
		if (publicRadio.isChecked() || publicCourRadio.isChecked()) {
			roomPassword ="";
		}//Public
		else if (privateRadio.isChecked()) {
			//Private
			if (roomPassword==null || roomPassword.length()==0) roomPassword = "*";
		}
		String roomCountry ="";
		// Only the "publiccou" option sends the user's country.
		if (publicCourRadio.isChecked()) roomCountry =userCountry;
		boolean usechat = chatCheckBox.isChecked();
		int index = timeSpinner.getSelectedItemPosition();
		int roundTime;
		// A spinner position outside the options falls back to defaultTime.
		if (index>=0 && index<timeOptions.length) {
			roundTime = timeOptions[index];
		}
		else {
			roundTime = defaultTime;
		}

		CreateGameParams params = new CreateGameParams();
		params.playerCount = playerCount;
		params.roundTime = roundTime;
		params.country = roomCountry;
		params.password = roomPassword;
		params.useChat = usechat;

		CreateGameTask task = new CreateGameTask(userId, params);
		task.showProgress(GameNewActivity.this, getResources().getString(R.string.dialog_creatinggame_title), getResources().getString(R.string.dialog_creatinggame_message), R.drawable.iconinetserver);
    	}
	}
};

private View.OnClickListener cancelClickListener = new View.OnClickListener () {
	public void onClick(View v) {
		finish();
	}
};

/**
 * Sets playerCount from the clicked view's id. Any other id leaves the count unchanged but still
 * refreshes the buttons.
 */
private View.OnClickListener playersClickListener = new View.OnClickListener () {
	public void onClick(View v) {
		int vid = v.getId();
		if (vid==R.id.butPla2) {
			playerCount=2;
		}
		else if (vid==R.id.butPla3) {
			playerCount=3;
		}
		else if (vid==R.id.butPla4) {
			playerCount=4;
		}

		refreshPlayerButtons();
	}
};

/**
 * A white background marks the selected count and dark grey the others; a missing background view
 * is skipped. The title then shows the count, for example ": 3" followed by the players label.
 */
private void refreshPlayerButtons() {
	int selPlayers = playerCount;
	View butPla2Back = findViewById(R.id.butPla2b);
	View butPla3Back = findViewById(R.id.butPla3b);
	View butPla4Back = findViewById(R.id.butPla4b);
	if (butPla2Back!=null) butPla2Back.setBackgroundColor(selPlayers==2 ? Color.WHITE : 0xFF404040);
	if (butPla3Back!=null) butPla3Back.setBackgroundColor(selPlayers==3 ? Color.WHITE : 0xFF404040);
	if (butPla4Back!=null) butPla4Back.setBackgroundColor(selPlayers==4 ? Color.WHITE : 0xFF404040);

	TextView txtTitle = findViewById(R.id.txtTitle);
	txtTitle.setText(getString(R.string.layout_gamenew_title)+" : "+selPlayers+" "+getString(R.string.label_players_label));
}



/**
 * Only private rooms need a PIN, and it must be exactly four ASCII digits: "0427" passes, while
 * "12a4" or "123" fails. For the public options it returns true without checking the field.
 */
private boolean validatePin ()
	{
    if (privateRadio.isChecked())
    	{
		CharSequence s = passwordField.getText();
		if (s==null || s.length()!=4 || !Pattern.matches ("^[0-9]{4}$", s))
			{
			passwordField.setError(getResources().getString(R.string.dialog_err_chkpin));
			return false;
			}
    	}
	return true;
	}



/**
 * Clears the error set by validatePin as soon as the text changes, so an old error does not stay
 * after editing.
 */
private class ClearErrorWatcher implements TextWatcher
	{
	private EditText editText;
	private ClearErrorWatcher(EditText pEditText)
		{
		editText = pEditText;
		}

	public void afterTextChanged(Editable s)
		{
		}
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
	public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		editText.setError(null);
		}
	}




/**
 * Carries the user id and parameters into the server call. ServerApi.createGame fills reply, and
 * its roomId is read once the work is done.
 */
private class CreateGameTask extends ProgressTask {
	final int userId;
	final CreateGameParams params;
	RoomList.RoomEntry reply = new RoomList.RoomEntry();
	
	CreateGameTask(int pUserId, CreateGameParams pParams) {
		userId = pUserId;
		params = pParams;
	}
	
	@Override
	public int doWork() {
		// The returned code is what handleCreateResult receives as its result.
		return ServerApi.createGame(OnlineSession.getServerUrl(), userId, OnlineSession.getGameType(), params, reply);
	}
	@Override
	public void onWorkDone(int result) {
		handleCreateResult(result, reply.roomId);
	}
}

/**
 * A result of 0 means success: the room id goes back as the "GameId" extra with RESULT_OK and the
 * dialog closes. Any other code keeps the dialog open and shows the message ErrorMessages gives
 * for that code.
 */
private void handleCreateResult(int result, int gameId) {
	if (result==0)
	{
		Intent intent = new Intent();
		intent.putExtra("GameId", gameId);
		setResult( Activity.RESULT_OK, intent);

		finish();
	}
	else 
	{
		AppUtils.showMessage(this, ErrorMessages.getMessage(context, result));
	}

}

}
