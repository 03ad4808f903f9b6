/*
 * Runs after a form shown by FormLoadListener is dismissed: it bumps the ads counter and preloads
 * another form without showing it.
 */
package app.consent;

import c4.e_2;

class FormDismissListener implements c4.b_2.a_2 {
	final FormLoadListener loadListener_;
	
	FormDismissListener(FormLoadListener listener)	{
		loadListener_ = listener;
	}
	
    @Override
    public void a(e_2 formError) {
		loadListener_.owner_.updateAdsCounter(loadListener_.activity_);
		loadListener_.owner_.loadForm(loadListener_.activity_, ConsentManager.ShowMode.NO);
    }
}
