/*
 * Shows a dialog-styled form for editing a player name and avatar, filled from the "name" and
 * "avatar" extras of the starting intent. Save returns both values with RESULT_OK, but only when
 * the name passes validation; Cancel finishes without setting a result. Tapping the avatar opens
 * the avatar list with request code 1, and its result replaces the stored avatar and the button
 * image.
 */
package com.dorreza.escoba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import app.menu.FontHelper;

public class UserEditActivity extends Activity {

    /**
     * Removes the validation error as soon as the text changes, so the message stays only until
     * the user edits the name.
     */
    private class ErrorClearingWatcher implements TextWatcher {

        private EditText editText;

        private ErrorClearingWatcher(EditText editText)
        {
            this.editText = editText;
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
          int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
          int count) {
            this.editText.setError(null);
        }
    }

    EditText nameField = null;
    ImageButton avatarButton = null;
    Context context;
    String avatar = ""; // avatar name

    private OnClickListener saveListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	 // An invalid name keeps the dialog open with the error shown on the field.
        	 if (validateName() == false)
                 return;
        	 Intent returnIntent = new Intent();
        	 returnIntent.putExtra("name", nameField.getText().toString());
        	 returnIntent.putExtra("avatar", avatar);
             setResult(RESULT_OK, returnIntent);
             finish();
        }
    };

    private OnClickListener cancelListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            finish();
        }
    };

    private OnClickListener avatarListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	Intent startIntent = new Intent(context, AvatarsListActivity.class);

        	if (avatar != null)
        		startIntent.putExtra("avatar", avatar);

        	startActivityForResult(startIntent, 1);
        }
    };

	private boolean validateName()
	{
		boolean result = false;
		CharSequence name = nameField.getText();
		// Accepts 2 to 30 characters inclusive: "Al" passes, while "A" or an empty field sets the
		// error.
		if (name != null && name.length() >= 2 && name.length() <= 30)
		{
			result = true;
		}
		else
		{
			nameField.setError(getResources().getString(
			  R.string.dialog_err_chkusernameoffline));
		}
		return result;
	}

	// Catch result from AvatarList activity
	   @Override
	    public void onActivityResult(int requestCode, int resultCode,
	            Intent data)
	    {
		   if (requestCode == 1) {
		        if (resultCode == RESULT_OK) {
		            // Only a non-empty name is taken; the avatar field changes even if loadAvatar
		            // returns null, in which case the old image stays on the button.
		            String newAvatar = data.getExtras().getString("avatar");
		            if (newAvatar != null && !newAvatar.equals("")) {
		            	avatar = newAvatar;
		            	// Update avatar view
				        Bitmap b = ((AppGlobal) context.getApplicationContext()).loadAvatar(context, avatar);
						if (b != null)
							avatarButton.setImageBitmap(b);
		            }
		        }
		   }
	    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = this;
        Bundle extras = getIntent().getExtras();
        // Without an extras bundle both values are empty strings; with a bundle lacking a key,
        // Bundle.getString gives null.
        String name = (extras != null ? extras.getString("name") : "");
        String value = (extras != null ? extras.getString("avatar") : "");

        // Window features must be requested before setContentView, and the dialog theme is also
        // set before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context.setTheme(R.style.My_Theme_HoloDialog);
        setContentView(R.layout.useredit);

        FontHelper.applyActivityTypefaces(this);
        // Save button
        Button button = (Button) findViewById(R.id.But1Id);
        button.setOnClickListener(saveListener);

        // Cancel button
        button = (Button) findViewById(R.id.But2Id);
        button.setOnClickListener(cancelListener);

        nameField = (EditText) findViewById(R.id.username);
        avatarButton = (ImageButton) findViewById(R.id.ButAvatarId);

        // The watcher is attached before setText, so filling in the initial name also goes through
        // it.
        nameField.addTextChangedListener(
            	new ErrorClearingWatcher(nameField));
        nameField.setText(name);

        // Load the selected avatar image
        avatar = value;
        Bitmap b = ((AppGlobal) context.getApplicationContext()).loadAvatar(context, avatar);
		if (b != null)
			avatarButton.setImageBitmap(b);

		avatarButton.setOnClickListener(avatarListener);

    }
}
