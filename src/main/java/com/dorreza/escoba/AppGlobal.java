/*
 * Process-wide state shared by the game's activities: bitmap caches, card layout sizes,
 * interstitial ad pacing, an analytics tracker, loaded typefaces and the consent manager. onCreate
 * builds the caches, renderer and sessions and records the launch time, so the bitmap getters,
 * which use those fields without null checks, depend on it having run. Card sizes come from
 * updateScreenSize, which must run before scaleCardSize because scaling starts from the base sizes
 * it stores. Static helpers reach this instance by casting an activity's application context, so
 * they assume the manifest declares this class as the application.
 */
package com.dorreza.escoba;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import cache.AvatarLoader;
import cache.BitmapCache;
import app.consent.AdHelper;
import app.consent.ChangelogDialog;
import app.consent.ConsentManager;
import app.consent.PolicyDialog;
import app.consent.RatePrompt;
import app.menu.CardBitmapRenderer;
import app.menu.NetworkGameSession;
import app.menu.SoundPlayer;
import app.online.OnlineSession;
import tracking.AnalyticsService;
import tracking.AnalyticsTracker;
import tracking.EventHitBuilder;
import tracking.ScreenHitBuilder;

public class AppGlobal extends Application {
    private AvatarLoader avatarCache = null;
    private BitmapCache smallBitmapCache = null;
    private BitmapCache mediumBitmapCache = null;
    private BitmapCache cardBitmapCache = null;
    private CardBitmapRenderer cardBitmapFactory = null;

    /**
     * Keep the last positive sizes given to updateScreenSize; a zero or negative argument leaves
     * the earlier value in place.
     */
    public float screenWidth = 0;
    public float screenHeight = 0;
    public float boardHeight = 0;
    /**
     * Current card size, equal to the base size times the last factor given to scaleCardSize.
     */
    public float cardWidth = 0;
    public float cardHeight = 0;

    private AdHelper.Interstitial interstitialAd = null;
    /**
     * Only showInterstitial changes these two fields; startTime is set in onCreate and only
     * governs the delay before the first ad.
     */
    private int interstitialShownCount = 0;
    private long startTime = 0;
    private long lastInterstitialTime = 0;

    /**
     * Returns null when either side is zero; otherwise tries up to 10 times, and after each
     * OutOfMemoryError runs a GC and sleeps attempt*25 ms (0, 25, … 225 ms, 1125 ms in total).
     */
    public static Bitmap createBitmapWithRetry(int width, int height, Bitmap.Config config) {
        if (width == 0 || height == 0) return null;
        int maxRetries = 10;
        for (int attempt = 0; attempt < maxRetries; attempt++) {
            try {
                return Bitmap.createBitmap(width, height, config);
            } catch (OutOfMemoryError error) {
                System.gc();
                long sleepTime = attempt * 25;
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ignored) {
                }
            }
        }
        // After all retries fail, one more GC and a 500 ms pause are followed by a 100x100 bitmap,
        // not the requested size; this last call is outside any catch, so an OutOfMemoryError here
        // reaches the caller.
        System.gc();
        try {
            Thread.sleep(500);
        } catch (InterruptedException ignored) {
        }
        System.gc();
        return Bitmap.createBitmap(100, 100, config);
    }

    /**
     * Unscaled card size from the last updateScreenSize; scaleCardSize always multiplies these, so
     * repeated calls don't compound.
     */
    private float baseCardWidth = 0;
    private float baseCardHeight = 0;

    public NetworkGameSession networkSession = null;
    public OnlineSession onlineSession = null;
    public RatePrompt ratePrompt = null;

    /**
     * Check if an interstitial ad may be shown now and is loaded.
     * The first one is allowed only 60 seconds after launch; later ones
     * only 60 seconds after the previous one was shown.
     */
    public static boolean isInterstitialReady(Activity context) {
        if (AdHelper.isAdFree(context)) return false;
        AppGlobal app = (AppGlobal) context.getApplicationContext();
        // The ad is created and loading starts on the first call, so the loaded check below can
        // only pass on a later call.
        if (app.interstitialAd == null) {
            app.interstitialAd = new AdHelper.Interstitial(context, 44);
            app.interstitialAd.load();
        }
        if (app.interstitialAd == null) return false;
        long now = System.currentTimeMillis();
        // The first ad needs no earlier show and more than 60000 ms since onCreate; later ones
        // need 60000 ms since the last show. Example: launch at 0 s, a call at 45 s gives false,
        // at 61 s with a loaded ad true; if shown then, the next is allowed after 121 s. This
        // method only reads the counters.
        boolean firstAdDue = app.interstitialShownCount == 0 && now - app.startTime > 60000;
        boolean nextAdDue = app.lastInterstitialTime > 0 && now - app.lastInterstitialTime > 60000;
        return (firstAdDue || nextAdDue) && app.interstitialAd.isLoaded();
    }

    /**
     * Show an interstitial ad if one is loaded and the timing rules of
     * isInterstitialReady allow it.
     * Returns true if the ad was shown, false otherwise.
     */
    public static boolean showInterstitial(Activity context) {
        if (AdHelper.isAdFree(context)) return false;
        AppGlobal app = (AppGlobal) context.getApplicationContext();
        if (app.interstitialAd == null) {
            app.interstitialAd = new AdHelper.Interstitial(context, 44);
            app.interstitialAd.load();
        }
        if (app.interstitialAd == null) return false;
        long now = System.currentTimeMillis();
        boolean firstAdDue = app.interstitialShownCount == 0 && now - app.startTime > 60000;
        boolean nextAdDue = app.lastInterstitialTime > 0 && now - app.lastInterstitialTime > 60000;
        if (firstAdDue || nextAdDue) {
            if (app.interstitialAd.isLoaded()) {
                // The counters are updated before show, so the 60 s spacing is measured from this
                // call.
                app.interstitialShownCount++;
                app.lastInterstitialTime = now;
                app.interstitialAd.show();
                return true;
            }
            // Not ready — start loading for next time
            app.interstitialAd.load();
        }
        return false;
    }

    /**
     * The help dialog's negative button opens the changelog on top of it; the "help" stat is
     * incremented as soon as the dialog is shown, whatever the user does next.
     */
    public static void showHelpDialog(Activity activity) {
        PolicyDialog dialog = new PolicyDialog(activity, R.raw.help, R.string.about_title,
                R.string.changelog_ok_button);
        dialog.setNegativeButton(R.string.helpdialog_show_log, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChangelogDialog changelog = new ChangelogDialog(activity, R.raw.changelog,
                    R.string.changelog_full_title, R.string.changelog_title, R.string.changelog_ok_button, R.string.changelog_show_full);
                changelog.getDialog().show();
            }
        });
        dialog.getDialog().show();
        AchievementManager.incrementStat(activity, "help");
    }

    public static final String getAppName() {
        return "Escoba";
    }

    /**
     * Splits the board, the screen height minus the banner, into bands: top 20% for played cards,
     * next 50% for the trick, the remaining 30% for the hand. Example: 1080x1920 with a 120 px
     * banner gives board 1800, played 0–360, trick 360–1260, hand 1260–1800 (height 540).
     */
    public void updateScreenSize(Activity activity, int width, int height) {
        if (width > 0) screenWidth = width;
        if (height > 0) screenHeight = height;

        float adsHeight = AdHelper.getBannerHeight(activity);
        boardHeight = screenHeight - adsHeight;

        float maxPlayedHeight = boardHeight * 0.2f;
        RectF playedRect = new RectF(0, 0, screenWidth, maxPlayedHeight);
        float maxTrickHeight = boardHeight * 0.5f;
        RectF trickRect = new RectF(0, playedRect.bottom, screenWidth, playedRect.bottom + maxTrickHeight);
        RectF handRect = new RectF(0, trickRect.bottom, screenWidth, boardHeight);

        // Continuing the example: the trick card is 1080/4.5 = 240 wide and 360 high; the hand
        // card is 540*0.75 = 405 high and 405*24/36 = 270 wide.
        float trickCardWidth = trickRect.width() / 4.5f;
        float trickCardHeight = trickCardWidth * 1.5f;

        float handHeight = handRect.height();
        float handCardHeight = handHeight * 0.75f;
        float handCardWidth = handCardHeight * (24f / 36f);

        // Both candidates have a 1.5 height-to-width ratio, so the one with the smaller width is
        // also shorter and fits both bands; in the example 240 < 270 picks 240x360.
        if (trickCardWidth < handCardWidth) {
            baseCardWidth = trickCardWidth;
            baseCardHeight = trickCardHeight;
        } else {
            baseCardWidth = handCardWidth;
            baseCardHeight = handCardHeight;
        }

        // Each layout pass resets the scale factor to 1.
        cardWidth = baseCardWidth;
        cardHeight = baseCardHeight;
    }

    /**
     * E.g. factor 0.5 after the example layout gives 120x180, whatever factor was used before.
     */
    public void scaleCardSize(float factor) {
        cardWidth = baseCardWidth * factor;
        cardHeight = baseCardHeight * factor;
    }

    /**
     * Builds the tracker on first use; an empty category or action sends nothing, yet the tracker,
     * possibly null if setup failed, is still returned.
     */
    synchronized public AnalyticsTracker trackEvent(String category, String action) {
        if (tracker == null) {
            initTracker();
        }
        if (tracker != null && !TextUtils.isEmpty(category) && !TextUtils.isEmpty(action)) {
            tracker.enableAdvertisingIdCollection(true);
            tracker.send(
                    new EventHitBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .build());
        }
        return tracker;
    }

    /**
     * Shares this instance's monitor with trackEvent and trackScreen, so the tracker is created at
     * most once.
     */
    public synchronized void initTracker() {
        if (tracker == null) {
            AnalyticsService googleAnalytics = AnalyticsService.getInstance(this);
            if (googleAnalytics != null) {
                googleAnalytics.setDispatchPeriod(1800);
                tracker = googleAnalytics.newTracker("UA-00000000-0");
                if (tracker != null) {
                    tracker.enableExceptionReporting(true);
                    tracker.enableAdvertisingIdCollection(true);
                    tracker.enableAutoActivityTracking(true);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every cache and session is created here, before any activity can call the getters that
        // use them.
        avatarCache = new AvatarLoader("avatars");
        smallBitmapCache = new BitmapCache(10, 200);
        mediumBitmapCache = new BitmapCache(16, 24);
        cardBitmapCache = new BitmapCache(100, 100);
        cardBitmapFactory = new CardBitmapRenderer();
        networkSession = new NetworkGameSession();
        onlineSession = new OnlineSession();
        ratePrompt = new RatePrompt(3);
        // Launch time, used by the interstitial methods to hold back the first ad for 60 s.
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onTerminate() {
        if (SoundPlayer.isActive()) SoundPlayer.release();
        super.onTerminate();
    }

    /**
     * Same lazy tracker setup as trackEvent; an empty screen name sends nothing.
     */
    synchronized public AnalyticsTracker trackScreen(
            String screenName) {
        if (tracker == null) {
            initTracker();
        }
        if (tracker != null && !TextUtils.isEmpty(screenName)) {
            tracker.enableAdvertisingIdCollection(true);
            tracker.setScreenName(screenName);
            tracker.send(new ScreenHitBuilder().build());
        }
        return tracker;
    }

    synchronized public Bitmap loadAvatar(Context context, String avatarName) {
        return loadAvatarSized(context, avatarName, 64);
    }

    /**
     * The key combines name and size (e.g. "king_64"), so each size of an avatar is cached
     * separately; a null load is not cached and is retried on the next call.
     */
    synchronized public Bitmap loadAvatarSized(Context context, String avatarName, int size) {
        Bitmap bitmap = smallBitmapCache.get(avatarName + "_" + size);
        if (bitmap == null) {
            bitmap = avatarCache.load(context, avatarName, size, size);
            if (bitmap != null) {
                smallBitmapCache.put(avatarName + "_" + size, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Public entry to the private decoder, without going through any cache.
     */
    public static Bitmap decodeScaledBitmapStatic(Context context, int resId, int width, int height) {
        return decodeScaledBitmap(context, resId, width, height);
    }

    /**
     * Types 1 to 6 are loaded from assets once and then served from their fields; any other type
     * returns null.
     */
    public Typeface getTypeface(Context context, int type) {
        if (type == 1 && alegreyaTypeface != null) return alegreyaTypeface; //alegreya
        if (type == 2 && pacificoTypeface != null) return pacificoTypeface; //pacifico
        if (type == 3 && ralewayTypeface != null) return ralewayTypeface; //raleway
        if (type == 4 && chunkfiveTypeface != null) return chunkfiveTypeface; //chunkfive
        if (type == 5 && chataTypeface != null) return chataTypeface; //chatanormal
        if (type == 6 && geoTypeface != null) return geoTypeface; //geo
        Typeface typeface = null;
        if (type == 1) {
            typeface = Typeface.createFromAsset(context.getAssets(), "alegrayareg.ttf");
            alegreyaTypeface = typeface;
        } else if (type == 2) {
            typeface = Typeface.createFromAsset(context.getAssets(), "pacifico.ttf");
            pacificoTypeface = typeface;
        } else if (type == 3) {
            typeface = Typeface.createFromAsset(context.getAssets(), "ralewayreg.ttf");
            ralewayTypeface = typeface;
        } else if (type == 4) {
            typeface = Typeface.createFromAsset(context.getAssets(), "chunkfive.otf");
            chunkfiveTypeface = typeface;
        } else if (type == 5) {
            typeface = Typeface.createFromAsset(context.getAssets(), "La_chata_normal.ttf");
            chataTypeface = typeface;
        } else if (type == 6) {
            typeface = Typeface.createFromAsset(context.getAssets(), "geo.ttf");
            geoTypeface = typeface;
        }
        return typeface;
    }

    private Typeface alegreyaTypeface = null;
    private Typeface pacificoTypeface = null;
    private Typeface ralewayTypeface = null;
    private Typeface chunkfiveTypeface = null;
    private Typeface chataTypeface = null;
    private Typeface geoTypeface = null;

    private AnalyticsTracker tracker = null;

    /**
     * Stays null until initConsent runs, so getConsentManager returns null before that.
     */
    ConsentManager consentForm = null;
    public void initConsent(Activity activity) {
        consentForm = new ConsentManager();
        consentForm.requestConsent(activity, ConsentManager.ShowMode.IF_REQUIRED);
    }

    public ConsentManager getConsentManager() {
        return consentForm;
    }

    /**
     * Key is resId_width_height (e.g. "7_240_360"). A cached bitmap that is recycled or whose size
     * differs is decoded again and replaces the entry.
     */
    synchronized public Bitmap getCachedCardBitmap(Context context, int resId, int width, int height) {
        String key = resId + "_" + width + "_" + height;
        Bitmap bitmap = cardBitmapCache.get(key);
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = decodeScaledBitmap(context, resId, width, height);
            if (bitmap != null) {
                cardBitmapCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    synchronized public Bitmap getScaledCardBitmap(Context context, int resId, int width, int height) {
        // Its own key: this RGB_565 copy must not be served for getCachedCardBitmap, nor that one here.
        String key = "s" + resId + "_" + width + "_" + height;
        Bitmap bitmap = cardBitmapCache.get(key);
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            // Passing 0,0 gets the resource at its native size; it is then drawn, whole (null
            // source rect), into a new RGB_565 bitmap of the target size. If the native size
            // already matches, the decoded bitmap is cached as is.
            Bitmap originalBitmap = decodeScaledBitmap(context, resId, 0, 0);
            if (originalBitmap != null && (originalBitmap.getWidth() != width || originalBitmap.getHeight() != height)) {
                Bitmap resized = createBitmapWithRetry(width, height, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas();
                canvas.setBitmap(resized);
                RectF dst = new RectF(0, 0, width, height);
                Rect src = null;
                canvas.drawBitmap(originalBitmap, src, dst, null);
                bitmap = resized;
            } else {
                bitmap = originalBitmap;
            }
            if (bitmap != null) {
                cardBitmapCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Renders on every call with no caching here; synchronized serializes it with the other bitmap
     * methods.
     */
    synchronized public Bitmap getCardBack(Context context, int size, int seats) {
        return cardBitmapFactory.renderCard(context, size, seats);
    }

    synchronized public Bitmap getCardFace(Context context, int size, int seats, int players, boolean locked) {
        return cardBitmapFactory.renderCardWithOptions(context, size, seats, players, locked);
    }

    /**
     * Returns the medium cache, not smallBitmapCache, which loadAvatarSized uses.
     */
    public BitmapCache getAvatarCache() {
        return mediumBitmapCache;
    }

    /**
     * Up to 10 attempts; a successfully decoded original is kept across attempts, so after a
     * failure only the scaling is redone. Failures, whether a null decode, OutOfMemoryError or any
     * other exception, trigger a GC and a sleep of attempt*25 ms, and null is returned once all 10
     * attempts fail.
     */
    private static Bitmap decodeScaledBitmap(Context context, int resId, int width, int height) {
        int maxRetries = 10;
        Bitmap originalBitmap = null;
        for (int attempt = 0; attempt < maxRetries; attempt++) {
            try {
                if (originalBitmap == null) {
                    originalBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                    if (originalBitmap == null) {
                        System.gc();
                        long sleepTime = attempt * 25;
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException ignored) {
                        }
                        continue;
                    }
                }
                // Only both sides zero means native size; a single zero makes createScaledBitmap
                // throw, which is caught like any other failure, so all attempts fail and null is
                // returned.
                if (width == 0 && height == 0) return originalBitmap;
                return Bitmap.createScaledBitmap(originalBitmap, width, height, true);
            } catch (OutOfMemoryError error) {
                System.gc();
                long sleepTime = attempt * 25;
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ignored) {
                }
            } catch (Exception e) {
                System.gc();
                long sleepTime = attempt * 25;
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ignored) {
                }
            }
        }
        return null;
    }
}
