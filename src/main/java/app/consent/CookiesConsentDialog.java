/*
 * Shows a one-time ads-and-cookies consent dialog whose Spanish or English texts are chosen when
 * the object is built. showIfNeeded checks the isFirstRun flag in the EUCookiesConsent preferences
 * and the guess from isEuUser, then shows a dialog whose close button ends the activity. show
 * skips those checks, and its close button only dismisses. Accepting or declining stores the
 * choice and clears isFirstRun, so showIfNeeded stays quiet afterwards.
 */
package app.consent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;
import java.util.TimeZone;

public class CookiesConsentDialog {
	/**
	 * When true, isEuUser logs which check decided the result.
	 */
	public static boolean debug = false;

    private Activity activity = null;
    private int layoutId;
    private int textViewId;
    private int acceptButtonId;
    private int declineButtonId;
    private int closeButtonId;

    private boolean shown = false;
	private int variant = 0;
    private String exitLabel = "";
    private String backLabel = "";
    private String acceptLabel = "";
    private String declineLabel = "";
	private String dialogTitle = "";
	private String partnersLinkText = "";
	private String messageHtml = "";
	private String partnerUrl = null;

	/**
	 * These are the two-letter codes isEuUser accepts; matching against the names ignores case.
	 */
	private enum EuCountry {
		AT, BE, BG, HR, CY, CZ, DK, EE, FI, FR, DE, GR, HU,
		IE, IT, LV, LT, LU, MT, NL, PL, PT, RO, SK, SI, ES,
		SE, GB, GF, PF, TF, EL, UK, ME, IS, AL, RS, TR, MK;
		public static boolean isEuCountry(String s)  {
			for (EuCountry c : values()) 
				if (c.name().equalsIgnoreCase(s)) 
					return true;
			return false;
		}
	}
	
    /**
     * Labels and message are fixed here from the locale at construction, so later locale changes
     * do not affect this instance.
     */
    public CookiesConsentDialog(Activity activity, int layoutId, int textViewId, int acceptButtonId, int declineButtonId, int closeButtonId)
    {
    	super();
        this.activity = activity;
        this.layoutId = layoutId;
        this.textViewId = textViewId;
        this.acceptButtonId = acceptButtonId;
        this.declineButtonId = declineButtonId;
        this.closeButtonId = closeButtonId;

        boolean isSpanish = isSpanishLanguage();

		exitLabel = isSpanish	?	"Cerrar App"
								:	"Exit App";
        
		backLabel = isSpanish	?	"<- Volver"
								:	"<- Back";

		acceptLabel = isSpanish	?	"Si, continuar mostrando anuncios relevantes"
								:	"Yes, continue to see relevant ads";

		declineLabel = isSpanish	?	"No, mostrar anuncios menos relevantes"
									:	"No, see ads that are less relevant";

		dialogTitle = isSpanish	?	"Anuncios y cookies"
								:	"Ads and cookies";

		partnersLinkText = isSpanish	?	"<a href='%1$s'>Más información de como Example Studio y nuestros proveedores de publicidad recogen y usan los datos"
										:	"<a href='%1$s'>Learn how Example Studio and our partners collect and use data";

		messageHtml = isSpanish	?	"Nos tomamos en serio su privacidad y seguridad de datos. Mantenemos esta app <u>gratis</u> mostrando anuncios.<br><br><b>¿Podemos continuar usando sus datos para adaptar anuncios para usted?</b><br><br>Puede cambiar esta opción en cualquier momento desde las opciones de configuración. Continuando se aceptan los términos de uso de la aplicación así como la política de privacidad.  %1$s"
									:	"We take care about your privacy and data security. We keep this app <u>free</u> by showing ads.<br><br><b>Can we continue to use your data to tailor ads for you?</b><br><br>You can change your choice anytime from the Settings option. By continuing, you consent the terms of service and the privacy policy.  %1$s";
    }

    /**
     * Uses String.format to replace the first replaceable in the message
     * @param url URL to replace in the message as a link
     */
	public CookiesConsentDialog setPartnerUrl(String url)
	{
		partnerUrl = url;
		return this;
	}
	
	public CookiesConsentDialog setVariant(int variant)
	{
		this.variant = variant;
		return this;
	}

	/**
	 * Fills two format slots in turn. The partner URL, or a default privacy-partners page when
	 * none was set, goes into the link text, and that link goes into the message. The result is
	 * parsed as HTML, so the link stays clickable once showDialog sets LinkMovementMethod.
	 */
	private Spanned buildMessage()
	{
		String links = String.format(partnersLinkText, partnerUrl == null	?	"http://www.google.com/policies/privacy/partners/"
																			:	partnerUrl);
		return Html.fromHtml(String.format(messageHtml, links));
	}

	private boolean shouldShow()
	{
		final SharedPreferences pref = activity.getSharedPreferences("EUCookiesConsent", Context.MODE_PRIVATE);
		// A stored choice clears isFirstRun, so after one accept or decline this returns false
		// without running the EU checks.
		return pref.getBoolean("isFirstRun", true) && isEuUser(activity);
	}
	    
    /**
     * Tries three signals in order and returns true on the first EU match: the SIM country, then
     * the network country for phone types other than CDMA and none, then a time zone id containing
     * "euro". isEU starts true, and only a SIM check that finishes without error sets it false. A
     * failed network check or a time zone id under ten characters sets it back to true.
     */
    public static boolean isEuUser(Activity activity)
    {
        // assumed EU unless the checks below rule it out
        boolean isEU = true;
		try	{
			TelephonyManager tmSim = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
			String simCountry = tmSim.getSimCountryIso();
			if ((simCountry != null) && (simCountry.length() == 2))
				simCountry = simCountry.toUpperCase();
			if ((simCountry != null) && (EuCountry.isEuCountry(simCountry)))	{
		        if (debug) Log.v("CookiesConsentDialog.isEU", "is EU User (sim)");
				return true;
			}
			// Reached only when the SIM lookup ran without error and found no EU code; an
			// exception before this line keeps the default true.
			isEU = false;
		} catch (Exception e) {}

		try	{
			TelephonyManager tmNetwork = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
			if (tmNetwork.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA && tmNetwork.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)	{
				String networkCountry = tmNetwork.getNetworkCountryIso();
				if ((networkCountry != null) && (networkCountry.length() == 2))
					networkCountry = networkCountry.toUpperCase();
				if ((networkCountry != null) && (EuCountry.isEuCountry(networkCountry)))	{
			        if (debug) Log.v("CookiesConsentDialog.isEU", "is EU User (network)");
					return true;
				}
			}
		} catch (Exception e) {
			// A failure here counts as EU even after the SIM check set isEU false.
			isEU = true;
		}

		try	{
			String timeZone = TimeZone.getDefault().getID().toLowerCase();
			// "Europe/Madrid" lowercases to "europe/madrid", 13 characters containing "euro", so
			// this returns true. "America/New_York" is long enough but lacks "euro", so isEU is
			// left as it was.
			if ((timeZone != null) && (timeZone.length() >= 10))	{
				if (timeZone.contains("euro"))	{
	    	        if (debug) Log.v("CookiesConsentDialog.isEU", "is EU User (time)");
					return true;
				}
			}
			else
				isEU = true;	// short time zone ids are inconclusive
		} catch (Exception e) {
			isEU = true;
		}            
        
        // Also reached when no signal matched but a check failed or the time zone id was short,
        // which is why this case logs as an error.
        if (isEU)	{
	        if (debug) Log.v("CookiesConsentDialog.isEU", "is EU User (err)");
        	return true;
        }

        return false;
    }
    
    /**
     * Language codes es, ca, eu and gl select the Spanish texts; any other language gets English.
     */
    static boolean isSpanishLanguage()
    {
		final String language = Locale.getDefault().getLanguage();
		if (language.equalsIgnoreCase("es"))
			return true;
		if (language.equalsIgnoreCase("ca"))
			return true;
		if (language.equalsIgnoreCase("eu"))
			return true;
		if (language.equalsIgnoreCase("gl"))
			return true;
		return false;
    }
    
    /**
     * Accept stores false and decline stores true for setNoRelevantAds; both write isFirstRun as
     * false.
     */
    private void saveChoice(final boolean value)
    {
    	activity.getSharedPreferences("EUCookiesConsent", Context.MODE_PRIVATE)
    		.edit()
    		.putBoolean("isFirstRun", false)
    		.putBoolean("setNoRelevantAds", value)
    		.apply();
    }
    
    /**
     * forceExit picks both the close label and its action. The exit button finishes the activity
     * without saving, so isFirstRun stays true and showIfNeeded offers the dialog again next time;
     * otherwise the back button just dismisses.
     */
    private void showDialog(final boolean forceExit)
    {
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(layoutId);
        dialog.setTitle(dialogTitle);
        ((TextView)dialog.findViewById(textViewId)).setText(buildMessage());
        ((TextView)dialog.findViewById(textViewId)).setMovementMethod(LinkMovementMethod.getInstance());

        ((Button)dialog.findViewById(acceptButtonId)).setText(acceptLabel);
        ((Button)dialog.findViewById(declineButtonId)).setText(declineLabel);
        ((Button)dialog.findViewById(closeButtonId)).setText(forceExit	? exitLabel : backLabel);
        
        ((Button)dialog.findViewById(acceptButtonId)).setOnClickListener(
            new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                    CookiesConsentDialog.this.saveChoice(false);
                    dialog.dismiss();
                }
            });
        
        ((Button)dialog.findViewById(declineButtonId)).setOnClickListener(
            new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                    CookiesConsentDialog.this.saveChoice(true);
                    dialog.dismiss();
                }
            });

		if (forceExit)
			((Button)dialog.findViewById(closeButtonId)).setOnClickListener(
	            new View.OnClickListener() 
	            {
	                public void onClick(View v) 
	                {
	            		CookiesConsentDialog.this.activity.finish();
	                }
	            });
		else
	        ((Button)dialog.findViewById(closeButtonId)).setOnClickListener(
	            new View.OnClickListener()
	            {
	                public void onClick(View v) 
	                {
	                    dialog.dismiss();
	                }
	            });
		
        dialog.show();
    }

    /**
     * Shows the dialog without checking eu member state
     */
	public void show() 
	{
		showDialog(false);
	}
	
	/**
	 * Only shows it in EU states
	 */
    public boolean showIfNeeded()
    {
    	// Returns the same decision it used, so the result is true only when the dialog was shown.
    	boolean show = shouldShow();
		if (show)
			showDialog(true);
		return show;
    }
}
