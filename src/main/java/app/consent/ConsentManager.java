/*
 * Runs a consent flow. requestConsent fills consentInfo, and its success callback runs loadForm,
 * after which FormLoadListener keeps the loaded form and shows it according to the ShowMode. Each
 * dismissal bumps the counter and loads a new form with ShowMode.NO. Default SharedPreferences
 * hold the call counter, the must-show flag, the disabled flag and the last required flag, and
 * disabledState caches the disabled flag.
 */
package app.consent;

import android.app.Activity;
import android.content.SharedPreferences;

import android.preference.PreferenceManager;

import c4.e_2;

// Requests consent information and shows the consent form when needed

public class ConsentManager {
	c4.c_2 consentInfo = null;
	c4.b_2 consentForm = null;
	int disabledState = -1;	// -1 unknown, 0 enabled, 1 disabled

	public enum ShowMode {
		NO,
		IF_REQUIRED,
		YES_FORCED
	}

	/**
	 * Counts a call only while consent is required, not disabled and not ad-free. A stored 19
	 * becomes 20, so 0 and a true must-show flag are written; a stored 5 becomes 6 with the flag
	 * false. Every counted call rewrites the flag, so a true flag lasts only until the next
	 * counted call.
	 */
	final synchronized void updateAdsCounter(Activity activity)	{
		if (consentInfo == null) return;

		boolean d =	isCmpRequired(activity);		// available?
		d = d && !isCmpDisabled(activity);			// not disabled at forms level?
		d = d && !AdHelper.isAdFree(activity);	// not ad-free?

		if (d)	{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
			int n = pref.getInt("CMP_NOAds_Count", 0);
			n++;
			boolean forceShow = (n >= 20);	// force to show every 20 calls
			pref
				.edit()
				.putInt("CMP_NOAds_Count", forceShow ? 0 : n)
				.putBoolean("CMP_NOAds_MustShowCMP", forceShow)
				.apply();
		}
	}

    /**
     * Writes the preference only when the value differs from disabledState; while that is still
     * -1, any call writes.
     */
    final void setCmpDisabled(Activity activity, final boolean disabled)	{
		if ((disabledState == 0) && !disabled)	{	// already enabled
		}
		else if ((disabledState == 1) && disabled)	{	// already disabled
		}
		else	{
			PreferenceManager
				.getDefaultSharedPreferences(activity.getApplicationContext())
				.edit()
				.putBoolean("CMP_CMPDisabled", disabled)
				.apply();
			disabledState = disabled	?	1 : 0;
		}
	}

	/**
	 * Only error code 3 with the no-forms text marks the CMP disabled; other errors change
	 * nothing.
	 */
	private void handleNoForms(Activity activity, e_2 error)	{
		if (error.a() == 3) {
			if (error.b().contains("no form(s)"))
				setCmpDisabled(activity, true);
		}
	}

    private void requestConsentInfo(Activity activity, ShowMode forceShow)	{
		try	{
			final c4.d_2.a_2 params = new c4.d_2.a_2();
			params.b(false);

			// Assigned before the request starts, so the updateAdsCounter call in requestConsent
			// sees it before either callback runs.
			consentInfo = c4.f_2.a(activity);
			consentInfo.b(activity, params.a(), () -> { loadFormAfterUpdate(activity, forceShow); }, (e) -> { handleNoForms(activity, e); });
		} catch (Exception ignore) {}
	}

	final void loadForm(Activity activity, ShowMode canForceShow)	{
		if (consentInfo == null) return;
		// Loads a consent form.
		try	{
			c4.f_2
				.b(
					activity,
					new FormLoadListener(this, activity, canForceShow),
					new c4.f_2.a_2() {
			            @Override
			            public void b(e_2 loadError) {
							// Code 3 with this text marks the CMP disabled; a later successful
							// load clears it again in FormLoadListener.
							if (loadError.a() == 3)	{
								if (loadError.b().contains("No available form can be built"))
									setCmpDisabled(activity, true);
							}
			            }
	        		}
	        	);
		} catch (Exception ignore) {}
	}

	/**
	 * Reads the preference only while disabledState is -1; later calls use the cached value.
	 */
	public boolean isCmpDisabled(Activity activity) {
		if (disabledState == -1)
			disabledState = (PreferenceManager
								.getDefaultSharedPreferences(activity.getApplicationContext())
								.getBoolean(	"CMP_CMPDisabled",
												false)
							)	?	1	:	0;
		return disabledState == 1;
	}

	/**
	 * Without consentInfo it answers from the last stored value, true if none is stored; otherwise
	 * it derives the answer from the status and stores it.
	 */
	public boolean isCmpRequired(Activity activity) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

		if (consentInfo == null) {
			return pref.getBoolean("CMP_IsCMPRequired", true);
		}
		else {
			boolean required = (consentInfo.a() != 1);	// 1: consent not required
			pref
				.edit()
				.putBoolean("CMP_IsCMPRequired", required)
				.apply();
			return required;
		}
	}

    /**
     * Only IF_REQUIRED can be upgraded: a pending must-show flag is cleared and the request
     * proceeds as YES_FORCED.
     */
    public void requestConsent(Activity activity, ShowMode forceShow) {
		if (forceShow == ShowMode.IF_REQUIRED)	{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
			boolean forceShowCMP = pref.getBoolean("CMP_NOAds_MustShowCMP", false);
			if (forceShowCMP)	{
				pref
					.edit()
					.putBoolean("CMP_NOAds_MustShowCMP", false)	// reset force
					.apply();
					forceShow = ShowMode.YES_FORCED;
			}
		}

    	requestConsentInfo(activity, forceShow);
		updateAdsCounter(activity);
    }

    /**
     * Shows the stored form when forced or when the status is 2. After dismissal the counter is
     * bumped and a form is preloaded with ShowMode.NO.
     */
    public void loadFormIfRequired(Activity activity, boolean forceShow)	{
		if (	(consentInfo == null) ||
				(consentForm == null) ||
				!(forceShow || (consentInfo.a() == 2))	)	{	// 2: consent required
			return;
		}

    	try	{
			consentForm.a(activity, new c4.b_2.a_2() {
			    @Override
			    public void a(e_2 formError) {
					updateAdsCounter(activity);
					loadForm(activity, ShowMode.NO);
			    }
			});
		} catch (Exception ignore) {}
	}

	private void loadFormAfterUpdate(Activity activity, ShowMode canForceShow)	{
		loadForm(activity, canForceShow);
	}
}
