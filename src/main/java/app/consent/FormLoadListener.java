/*
 * Receives a loaded form, clears the disabled flag and stores the form in its owner for
 * loadFormIfRequired.
 */
package app.consent;

import android.app.Activity;

class FormLoadListener implements c4.f_2.b_2 {
	final ConsentManager owner_;
	final Activity activity_;
	final ConsentManager.ShowMode showMode_;
	
	FormLoadListener(ConsentManager owner, Activity activity, ConsentManager.ShowMode showMode)	{
		owner_ = owner;
		activity_ = activity;
		showMode_ = showMode;
	}
	
    @Override
    public void a(c4.b_2 form) {
		owner_.setCmpDisabled(activity_, false);
		owner_.consentForm = form;

		// YES_FORCED always shows, IF_REQUIRED shows only on status 2, and NO never shows.
		// consentInfo is non-null here because loadForm returns early without it.
		boolean show = ((showMode_ == ConsentManager.ShowMode.YES_FORCED)
					 		||	((showMode_ == ConsentManager.ShowMode.IF_REQUIRED)
								 && owner_.consentInfo.a() == 2));	// 2: consent required
		if (show)
			form.a(
				activity_,
				new FormDismissListener(this)
			);
	}
}
