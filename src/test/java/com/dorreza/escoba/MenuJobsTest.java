/*
 * Tests the main menu from the manifest's launcher activity. Buttons are pressed by their code:
 * tap looks up each button's bounds in the menu engine read by reflection and sends a down and up
 * touch there. Activities the menu starts for a result are built by hand from the recorded intent,
 * and their results are passed back with receiveResult, so each flow runs the same order a device
 * would. After each step the main looper is idled so posted work runs before the checks. Effects
 * are checked in shared preferences, in the engine's fields and in the latest dialog Robolectric
 * recorded.
 */
package com.dorreza.escoba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.billingclient.api.BillingResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import app.consent.AdHelper;
import app.menu.MainMenuView;
import app.menu.MenuLayout;

/**
 * The main menu's jobs from the app's own start. The menu's SurfaceView never gets a
 * surface here, so taps go through the view and the test draws its engine itself.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    /**
     * The cast fails at once if the application isn't an AppGlobal.
     */
    final AppGlobal app = (AppGlobal) RuntimeEnvironment.getApplication();

    /** The manifest's launcher activity, started as the launcher does. */
    static MenuActivity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(app, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        // Idling runs the work the menu posted while starting, such as dialogs it shows on launch.
        idle();
        return (MenuActivity) activity;
    }

    static void idle() {
        // Runs only tasks already due; the clock is not moved forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainMenuView engine(MenuActivity menu) {
        // The view keeps its engine in a private field named "engine".
        return ReflectionHelpers.getField(menu.gameView, "engine");
    }

    static void touch(MenuActivity menu, float x, float y) {
        menu.gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        menu.gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static void tap(MenuActivity menu, int code) {
        // The search covers only the buttons of the engine's current screen, so a code from
        // another screen is not found.
        for (MenuLayout.MenuItem2 item : engine(menu).getButtons())
            if (item.code == code) {
                touch(menu, item.bounds.centerX(), item.bounds.centerY());
                return;
            }
        // The message names the screen so a failed lookup shows where the menu was.
        throw new AssertionError("no button " + code + " on screen " + engine(menu).screen);
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static void click(AlertDialog dialog, int button) {
        // Idling after the click lets handlers the click posted run before the caller checks.
        dialog.getButton(button).performClick();
        idle();
    }

    static String html(AlertDialog dialog) {
        // The dialog's view must be a WebView; the data of its last loadDataWithBaseURL call is
        // returned.
        return shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void launcherStartsTheMenuWhichDrawsItsMainButtons() throws Exception {
        MenuActivity menu = launch();
        assertTrue(menu.gameView.isShown());
        assertTrue(menu.gameView.getWidth() > 0 && menu.gameView.getHeight() > 0);
        MainMenuView engine = engine(menu);
        // The SurfaceView has no surface here, so one frame is drawn onto a bitmap of the view's
        // size.
        engine.draw(new Canvas(Bitmap.createBitmap(menu.gameView.getWidth(), menu.gameView.getHeight(), Bitmap.Config.ARGB_8888)));

        StringBuilder labels = new StringBuilder();
        // Buttons are read in the engine's order, so the expected string also checks their order:
        // codes 1 to 5, then 9999.
        for (MenuLayout.MenuItem2 item : engine.getButtons())
            labels.append(item.code).append('=').append(engine.layout.getLabel(item.code)).append(';');
        assertEquals("1=" + app.getString(R.string.menu_menupla1) + ";2=" + app.getString(R.string.menu_menupla2)
                + ";3=" + app.getString(R.string.menu_sta) + ";4=" + app.getString(R.string.menu_help)
                + ";5=" + app.getString(R.string.menu_set) + ";9999=" + app.getString(R.string.menu_menuonline) + ";", labels.toString());
        // every button lies on the screen
        for (MenuLayout.MenuItem2 item : engine.getButtons())
            assertTrue(item.bounds.bottom <= menu.gameView.getHeight());
        // the online button leads to the online menu
        tap(menu, 9999);
        assertEquals(8, engine.screen);
    }

    @Test
    public void profileEditedThroughUserEditAndAvatarListIsSavedAndShown() throws Exception {
        MenuActivity menu = launch();
        tap(menu, 1);
        // Code 51 is the profile button that the play screen shows after code 1 is tapped.
        tap(menu, 51);
        ShadowActivity.IntentForResult editRequest = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(UserEditActivity.class.getName(), editRequest.intent.getComponent().getClassName());
        UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class, editRequest.intent).setup().get();
        ((EditText) edit.findViewById(R.id.username)).setText("Ana");

        edit.findViewById(R.id.ButAvatarId).performClick();
        Intent listRequest = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The avatar list is opened with the current avatar, F01 before any change.
        assertEquals("F01", listRequest.getStringExtra("avatar"));
        AvatarsListActivity list = Robolectric.buildActivity(AvatarsListActivity.class, listRequest).setup().get();
        GridView grid = (GridView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(12, grid.getAdapter().getCount());
        int chosen = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            assertNotNull(((ImageView) grid.getAdapter().getView(i, null, grid)).getDrawable());
            if (grid.getAdapter().getItem(i).equals("M03")) chosen = i;
        }
        // If M03 were not in the grid, chosen would stay -1 and the click would not pick it.
        grid.performItemClick(null, chosen, chosen);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Feeding the list's result to the edit screen by hand stands for the return a device
        // would deliver.
        shadowOf(edit).receiveResult(listRequest, Activity.RESULT_OK, shadowOf(list).getResultIntent());

        edit.findViewById(R.id.But1Id).performClick();
        assertTrue(edit.isFinishing());
        shadowOf(menu).receiveResult(editRequest.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        assertEquals("Ana", prefs("gamesets").getString("name", null));
        assertEquals("M03", prefs("gamesets").getString("avatar", null));
        MainMenuView engine = engine(menu);
        assertEquals("Ana", engine.layout.getLabel(51));
        // assertSame expects loadAvatarSized to hand back the very bitmap the layout shows for
        // button 51, not an equal copy.
        assertSame(app.loadAvatarSized(app, "M03", engine.layout.avatarSize), engine.layout.getBitmap(engine, 51));
    }

    @Test
    public void settingsOpenFromTheMenuAndAChangeReachesTheMenusSettings() throws Exception {
        MenuActivity menu = launch();
        tap(menu, 5);
        Intent request = shadowOf(menu).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
        ListPreference theme = (ListPreference) settings.findPreference("theme");
        theme.setValue("4");
        // Idling lets the preference change reach the running menu before its settings are read.
        idle();
        // theme 4 comes with its own card back, set by the settings screen
        assertEquals(4, engine(menu).settings.theme);
        assertEquals("reverso8", engine(menu).settings.reverse);
        assertEquals("reverso8", prefs("gamesets").getString("reverse", null));
    }

    @Test
    public void statsScreenShowsARecordedGameAndAchievementsSignInAndOpen() throws Exception {
        GameState game = new GameState(null);
        game.seats[0].points = 2;
        game.seats[0].pile.add(new Card(1, 7));
        game.seats[0].pile.add(new Card(2, 3));
        // Recording a game before launch puts stats in place for the stats screen to read when it
        // is built.
        new GameStats().recordGame(app, game, game.newRoundScore());

        MenuActivity menu = launch();
        tap(menu, 3);
        MainMenuView engine = engine(menu);
        assertEquals(7, engine.screen);
        engine.draw(new Canvas(Bitmap.createBitmap(menu.gameView.getWidth(), menu.gameView.getHeight(), Bitmap.Config.ARGB_8888)));
        StringBuilder shown = new StringBuilder();
        // Each stats row is read by reflection as id=value, giving a string such as ";8=1;" to
        // search in.
        for (Object row : (Iterable<?>) ReflectionHelpers.getField(engine.statsView, "rows"))
            shown.append(ReflectionHelpers.<Integer>getField(row, "id")).append('=').append(ReflectionHelpers.<String>getField(row, "value")).append(';');
        assertTrue(shown.toString(), shown.toString().contains(";8=1;"));
        assertTrue(shown.toString(), shown.toString().contains(";20=2;21=1;22=1;23=1;24=2;"));

        RectF store = engine.layout.statsListRect;
        // The touch falls a quarter of the way across and half a button below the stats list,
        // where the sign-in control sits.
        touch(menu, menu.gameView.getWidth() * 0.25f, store.bottom + engine.layout.buttonRect.height() / 2);
        assertTrue(menu.isSignedIn());
        ShadowActivity.IntentForResult games = shadowOf(menu).getNextStartedActivityForResult();
        // Signing in leads straight to a started activity with request code 998.
        assertEquals(998, games.requestCode);
    }

    @Test
    public void helpShowsItsTextAndTheLogAndWhatsNewShowsOncePerVersion() throws Exception {
        MenuActivity menu = launch();
        // The first launch shows the short what's-new dialog.
        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.changelog_title), shadowOf(whatsNew).getTitle().toString());
        click(whatsNew, DialogInterface.BUTTON_POSITIVE);

        tap(menu, 4);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        BufferedReader raw = new BufferedReader(new InputStreamReader(app.getResources().openRawResource(R.raw.help)));
        String line;
        while (!(line = raw.readLine()).trim().equals("<body>")) ;
        // The first character of the first body line is dropped before matching.
        String firstBodyLine = raw.readLine().trim().substring(1).trim();
        assertTrue(html(help).contains(firstBodyLine));
        // The help dialog's negative button opens the full change log.
        click(help, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.changelog_full_title), shadowOf(log).getTitle().toString());
        assertTrue(html(log).contains("Version 0.9"));

        launch();
        // A second launch after the what's-new was seen shows no new dialog, so the latest is
        // still the log.
        assertSame(log, ShadowAlertDialog.getLatestAlertDialog());

        // With a stored version of 0.9, the next launch shows only the entries newer than it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("changelog_version", "0.9").commit();
        launch();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.changelog_title), shadowOf(update).getTitle().toString());
        assertTrue(html(update).contains("Version 1.0"));
        assertFalse(html(update).contains("Version 0.9"));
    }

    @Test
    public void optionsMenuCyclesTheThemeAndExitFinishes() throws Exception {
        MenuActivity menu = launch();
        // Menu item 10 moves the theme on by one, from the default to 2.
        shadowOf(menu).clickMenuItem(10);
        assertEquals("2", prefs("gamesets").getString("theme", null));
        assertEquals(2, engine(menu).settings.theme);
        shadowOf(menu).clickMenuItem(5);
        assertTrue(menu.isFinishing());
    }

    /** Opens the menu, counts good rounds and presses back there. */
    MenuActivity backAfterGoodRounds(int rounds) throws Exception {
        MenuActivity menu = launch();
        // Good rounds are counted before back is pressed, as the rating offer is decided when back
        // is pressed.
        for (int i = 0; i < rounds; i++) app.ratePrompt.markGood();
        menu.onBackPressed();
        return menu;
    }

    @Test
    public void backOnTheMainMenuOffersRatingByItsRulesAndStoresEachAnswer() throws Exception {
        // Two good rounds are below the offer's threshold; three are enough.
        assertTrue(backAfterGoodRounds(2).isFinishing()); // too few good rounds: no offer, the app closes

        MenuActivity menu = backAfterGoodRounds(3);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs("gameofferrate").getInt("last_action", 0));
        // Accepting stores action 1 and opens the store page whose link ends with the package id.
        assertTrue(shadowOf(menu).getNextStartedActivity().getDataString().endsWith("id=" + app.getPackageName()));

        // Clearing the stored answer lets the next offer appear again.
        prefs("gameofferrate").edit().clear().commit();
        menu = backAfterGoodRounds(3);
        // The neutral button is "later": it stores action 3 and still closes the menu.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(3, prefs("gameofferrate").getInt("last_action", 0));
        assertTrue(menu.isFinishing());

        // "later" asks again only after 120 hours
        int hours = prefs("gameofferrate").getInt("last_hours", 0);
        menu = launch();
        for (int i = 0; i < 3; i++) app.ratePrompt.markGood();
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        menu.onBackPressed();
        // No new dialog appeared, so the latest is still the one from before back was pressed.
        assertSame(later, ShadowAlertDialog.getLatestAlertDialog());
        // Moving the stored hour back 121 hours puts the last answer outside the 120-hour wait.
        prefs("gameofferrate").edit().putInt("last_hours", hours - 121).commit();
        menu = backAfterGoodRounds(3);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Declining stores action 2.
        assertEquals(2, prefs("gameofferrate").getInt("last_action", 0));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void ownCookiesDialogStoresAcceptAndDecline() throws Exception {
        MenuActivity menu = launch();
        tap(menu, 5);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(menu).getNextStartedActivityForResult().intent).setup().get();
        Preference privacy = settings.findPreference("button_privacy");
        for (boolean accept : new boolean[] {true, false}) {
            // The listener is called directly because the preference screen is not clicked through
            // here.
            privacy.getOnPreferenceClickListener().onPreferenceClick(privacy);
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(accept ? R.id.but1 : R.id.but2).performClick();
            assertFalse(dialog.isShowing());
            // The default passed is accept, so a missing key would read as accept and fail the
            // check; a stored answer must be !accept.
            assertEquals(!accept, prefs("EUCookiesConsent").getBoolean("setNoRelevantAds", accept));
            // Either answer clears the first-run flag.
            assertFalse(prefs("EUCookiesConsent").getBoolean("isFirstRun", true));
        }
    }

    @Test
    public void interstitialsAreSixtySecondsApartAndThePurchaseScreenLeavesTheAppUnpaid() throws Exception {
        MenuActivity menu = launch();
        // Right after start no interstitial shows.
        assertFalse(AppGlobal.showInterstitial(menu));
        // 61 s since the start
        ReflectionHelpers.setField(app, "startTime", System.currentTimeMillis() - 61000);
        assertTrue(AppGlobal.showInterstitial(menu));
        assertFalse(AppGlobal.showInterstitial(menu));
        // 59 s since the last show is still inside the 60 s gap.
        ReflectionHelpers.setField(app, "lastInterstitialTime", System.currentTimeMillis() - 59000);
        assertFalse(AppGlobal.showInterstitial(menu));
        ReflectionHelpers.setField(app, "lastInterstitialTime", System.currentTimeMillis() - 61000);
        AppGlobal.showInterstitial(menu); // loads again the ad that the last show used up
        assertTrue(AppGlobal.showInterstitial(menu));

        MenuLayout layout = engine(menu).layout;
        // The middle of the sub panel is the purchase button, which starts the buy activity.
        touch(menu, layout.subPanelRect.centerX(), layout.subPanelRect.centerY());
        Intent request = shadowOf(menu).getNextStartedActivity();
        Activity buy = Robolectric.buildActivity(JDPInApp.JDPInAppBuyActivity.class, request).setup().get();
        idle();
        ((ViewGroup) buy.findViewById(android.R.id.content)).getChildAt(0).performClick();
        idle();
        assertFalse(AdHelper.isPremium(app));
        assertFalse(buy.isFinishing());
        // Without a purchase the banner stays visible with a height above zero.
        assertEquals(View.VISIBLE, menu.adView.getVisibility());
        assertTrue(AdHelper.getBannerHeight(menu) > 0);
    }

    @Test
    public void aRestoredPurchaseHidesTheBannerAtOnce() throws Exception {
        MenuActivity menu = launch();
        // Reaches the billing client's purchases listener through the private fields adManager,
        // adController and billingClient.
        Object billing = ReflectionHelpers.getField(ReflectionHelpers.getField(menu, "adManager"), "adController");
        n1.i_2 purchases = ReflectionHelpers.getField(ReflectionHelpers.getField(billing, "billingClient"), "purchasesListener");
        // paid, as only a test may make it
        purchases.a(new BillingResult(0, ""), Arrays.asList(new n1.f_2(1, true, "token")));
        // Idling lets the listener's result reach the menu before its banner is checked.
        idle();
        assertTrue(AdHelper.isPremium(app));
        assertEquals(View.GONE, menu.adView.getVisibility());
        // The banner's height drops to 0 once the app counts as premium.
        assertEquals(0f, AdHelper.getBannerHeight(menu), 0f);
    }
}
