/*
 * Walks an activity's view tree and sets typefaces from the AppGlobal application object.
 * applyActivityTypefaces takes the first child of the content view and hands it to applyTypefaces.
 * applyTypefaces recurses into nested LinearLayout, ScrollView, RelativeLayout and FrameLayout
 * containers and styles the Button, EditText and TextView leaves it meets.
 */
package app.menu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorreza.escoba.AppGlobal;

public class FontHelper {

	/**
	 * Only the four listed container types are descended into; the subtree of any other ViewGroup
	 * child matches no branch and keeps its fonts.
	 */
	public static void applyTypefaces(Context context, ViewGroup parent) {
		AppGlobal application = (AppGlobal)context.getApplicationContext();
		int childcount = parent.getChildCount();
		for (int i = 0; i < childcount; i++) {
			// Button and EditText are TextView subclasses, so their branches must come before the
			// plain TextView branch, or they would get the TextView styling.
			View v = parent.getChildAt(i);
			if (v instanceof LinearLayout) applyTypefaces(context, (LinearLayout)v);
			else if (v instanceof ScrollView) applyTypefaces(context, (ScrollView)v);
			else if (v instanceof RelativeLayout) applyTypefaces(context, (RelativeLayout)v);
			else if (v instanceof FrameLayout) applyTypefaces(context, (FrameLayout)v);
			// apply typeface overrides
			else if (v instanceof Button) {
				Button b = (Button)v;
				CharSequence s = b.getText();
				// A Button with no text is left alone, while an EditText gets its typeface even
				// when empty.
				if (s != null && s.length() >= 1) {
					b.setTypeface(application.getTypeface(context,1));
				}
			}
			else if (v instanceof EditText) {
				((EditText)v).setTypeface(application.getTypeface(context,3));
			}
			else if (v instanceof TextView) {
				TextView t = (TextView)v;
				CharSequence s = t.getText();
				if (s != null && s.length() >= 1) {
					t.setTypeface(application.getTypeface(context,3));
				}					
			}
		}
	}

	public static void applyActivityTypefaces(Activity activity) {
		ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
		ViewGroup parent = (ViewGroup) container.getChildAt(0);		
		applyTypefaces(activity, parent);
	}

}
