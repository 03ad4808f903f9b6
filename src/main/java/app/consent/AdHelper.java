package app.consent;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

/**
 * The app's glue around the ads SDK (a stand-in here): the banner under the menu, the
 * interstitial, and the stored "noads01" purchase that turns both off.
 */
public class AdHelper {
	/**
	 * Default preferences key of the no-ads purchase, written once the billing reports it.
	 */
	private static final String NO_ADS_KEY = "noads01";
	/**
	 * A standard banner is 50 dp tall.
	 */
	private static final int BANNER_HEIGHT_DP = 50;

	/**
	 * Height in pixels of the banner on screen; 0 before createBanner, when ad-free and after
	 * hideAds.
	 */
	private static int bannerHeight = 0;

	/**
	 * The ads stand-in needs no start-up call.
	 */
	public static void initAdHelper(Activity activity) {
	}

	/**
	 * Makes content the activity's whole screen, with a banner laid over its bottom (or its top)
	 * edge unless the user is ad-free. The layouts take the banner's height off the screen's, see
	 * getBannerHeight. adUnit picks the ad unit, which the stand-in does not need.
	 * @return the banner, or null when ad-free
	 */
	public static AdView createBanner(Activity activity, View content, int adUnit, boolean atBottom) {
		FrameLayout root = new FrameLayout(activity);
		root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		AdView banner = null;
		if (!isAdFree(activity)) {
			bannerHeight = Math.round(AppUtils.dpToPx(activity, BANNER_HEIGHT_DP));
			banner = new AdView(activity);
			root.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight,
					atBottom ? Gravity.BOTTOM : Gravity.TOP));
		}
		activity.setContentView(root);
		return banner;
	}

	public static float getBannerHeight(Activity activity) {
		return isAdFree(activity) ? 0 : bannerHeight;
	}

	public static float getAdHeight(Activity activity) {
		return getBannerHeight(activity);
	}

	/**
	 * True while the ads must stay: only a bought no-ads lets the menu drop its banner.
	 */
	public static boolean shouldSkipAds(Activity activity) {
		return !isAdFree(activity);
	}

	/**
	 * From now on the layouts leave no room for a banner.
	 */
	public static void hideAds(Activity activity) {
		bannerHeight = 0;
	}

	public static boolean isAdFree(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NO_ADS_KEY, false);
	}

	public static boolean isPremium(Context context) {
		return isAdFree(context);
	}

	public static boolean isNoAdsPurchased(Context context) {
		return isAdFree(context);
	}

	public static void setNoAdsPurchased(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(NO_ADS_KEY, true).commit();
	}

	/**
	 * A full-screen ad. The ads stand-in serves no ad content: an ad is ready as soon as it is
	 * asked to load, and showing it uses it up, so the next one needs load again. When to show one
	 * is the callers' choice (AppGlobal paces them).
	 */
	public static class Interstitial {
		private boolean loaded = false;

		public Interstitial(Activity activity, int adUnit) {
		}

		public void load() {
			loaded = true;
		}

		public boolean isLoaded() {
			return loaded;
		}

		public void show() {
			loaded = false;
		}
	}
}
