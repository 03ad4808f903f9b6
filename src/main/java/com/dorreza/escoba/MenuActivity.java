/*
 * Runs the game's main menu on a SurfaceView whose own thread repeatedly locks the canvas and has
 * a MainMenuView engine draw into it, while touches and size changes go straight to that engine.
 * The activity lifecycle drives the thread: onResume starts a fresh one and onPause joins it, so
 * drawing happens only while the activity is in the foreground. Around the engine it sets up
 * consent dialogs, banner ads, the changelog and rating prompts, and listens to the "gamestats"
 * and "gamesets" preference files so the engine reloads settings, theme bitmaps and paints when
 * they change. A games-service screen requested before sign-in is kept in pendingAction and opened
 * from onSignInSucceeded.
 */
package com.dorreza.escoba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.dorreza.escoba.basegameutils.BaseGameActivity;

import app.consent.AdHelper;
import app.consent.AppUtils;
import app.consent.ChangelogDialog;
import app.consent.ConsentManager;
import app.consent.CookiesConsentDialog;
import app.consent.ShareHelper;
import app.consent.StatusBarHelper;
import app.menu.AdManager;
import app.menu.GameSettings;
import app.menu.MainMenuView;
import games.GamesServices;

public class MenuActivity extends BaseGameActivity implements OnSharedPreferenceChangeListener {

	GameView gameView;

	private final String title = "@@@@ Escoba";

	AdView adView = null;

	/**
	 * Zero means no request is waiting; otherwise it holds ACTION_ACHIEVEMENTS or
	 * ACTION_LEADERBOARDS until sign-in succeeds.
	 */
	private int pendingAction = 0;
	private final static int ACTION_ACHIEVEMENTS = 1;
	private final static int ACTION_LEADERBOARDS = 2;

	/**
	 * Passed to adManager.initAds. Every message refreshes the ads, whatever its content.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			refreshAds();
			return true;
		}
	});

	private AdManager adManager = new AdManager();

	// Opens the achievements (1) or the leaderboards screen
	private void showGamesScreen(int screen) {
		// Cleared first so a later onSignInSucceeded does not reopen the same screen.
		pendingAction = 0;
		AchievementManager.checkAchievements(this, getApiClient());
		// Any value other than ACTION_ACHIEVEMENTS opens the leaderboards; the request codes 998
		// and 999 come back through onActivityResult, which hands them to the engine.
		if (screen == ACTION_ACHIEVEMENTS)
			startActivityForResult(GamesServices.achievements.getIntent(getApiClient()), 998);
		else
			startActivityForResult(GamesServices.leaderboards.getIntent(getApiClient()), 999);
	}

	private void onShareClicked(int id) {
		ShareHelper.shareApp(this, R.string.app_name, R.string.share_text, R.string.menu_share, "com.example.escoba");
	}

	/**
	 * With forceshow true the dialog always opens, as the privacy setting needs; with false
	 * showIfNeeded decides. The partner page suffix is "es" or "en" depending on
	 * AppUtils.isSpanish.
	 */
	public static void showCookieDialog(Activity act, boolean forceshow) {
		boolean spanish = AppUtils.isSpanish();
		CookiesConsentDialog dialog = new CookiesConsentDialog(act, R.layout.dialog_cookiesandads, R.id.text1, R.id.but1, R.id.but2, R.id.but3)
				.setVariant(3)
				.setPartnerUrl("http://www.apps.example/privacy_"
						+ (spanish ? "es" : "en") + ".html");
		if (forceshow)
			dialog.show();
		else
			dialog.showIfNeeded();
	}

	/**
	 * Shows the own cookies dialog when the consent manager asks for it
	 */
	private void showConsentIfNeeded() {
		ConsentManager cm = ((AppGlobal) getApplicationContext()).getConsentManager();
		if (cm != null && cm.isCmpDisabled(this))
			showCookieDialog(this, false);
	}

	/**
	 * Executed from settings activity to show privacy dialog
	 */
	public static void showPrivacyDialog(Activity act) {
		ConsentManager cm = ((AppGlobal) act.getApplicationContext()).getConsentManager();
		// The consent manager's form is used only when consent is required and its CMP is not
		// disabled; in every other case, including a null manager, the own cookie dialog is forced
		// open.
		if (cm != null && cm.isCmpRequired(act) && !cm.isCmpDisabled(act)) {
			cm.loadFormIfRequired(act, true);
		}
		else {
			showCookieDialog(act, true);
		}
	}

	/**
	 * Type 1000 maps to achievements and every other value to leaderboards. If the second
	 * isSignedIn check still fails, the mapped action waits in pendingAction for
	 * onSignInSucceeded.
	 */
	public void onGameRequested(int type) {
		if (!isSignedIn())
			beginUserInitiatedSignIn();
		if (type == 1000)
			type = ACTION_ACHIEVEMENTS;
		else
			type = ACTION_LEADERBOARDS;
		if (isSignedIn())
			showGamesScreen(type);
		else
			pendingAction = type;
	}

	class GameView extends SurfaceView implements Runnable {
		Thread thread = null;
		/**
		 * Volatile so the render thread sees the false that stopThread writes from the UI thread
		 * and leaves its loop.
		 */
		volatile boolean running = false;
		SurfaceHolder holder = getHolder();
		Context context;
		private MainMenuView engine;

		public GameView(MenuActivity ina, Context context) {
			super(context);
			this.context = context;
			engine = new MainMenuView();
			engine.init(ina, context);
		}

		/**
		 * Returns only after run has exited, retrying the join after each interrupt, so no canvas
		 * is still locked when onPause continues.
		 */
		public void stopThread() {
			boolean retry = true;
			running = false;
			while (retry) {
				try {
					thread.join();
					retry = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * The engine is resumed and its continue state reloaded before the loop starts, so the
		 * first frame uses current data; a new Thread is created each time because a finished one
		 * cannot be restarted.
		 */
		public void startThread() {
			engine.onResume();
			engine.loadContinueState();
			running = true;
			thread = new Thread(this);
			thread.start();
		}

		@Override
		public void run() {
			Canvas canvas;
			while (running) {
				try {
					Thread.sleep(1);
				} catch (Exception e) {}
				// Frames are skipped while the surface is not yet created or already destroyed.
				if (!holder.getSurface().isValid()) continue;
				canvas = null;
				try {
					canvas = holder.lockCanvas(null);
					// The continue still runs the finally block, which posts nothing because
					// canvas is null.
					if (canvas == null || engine == null) continue;
					// do the drawing
					synchronized (holder) {
						// Drawing holds the holder lock, which refreshAds also takes when resizing
						// the engine, so a resize never runs in the middle of a frame.
						engine.draw(canvas);
					}

				} finally {
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (canvas != null && holder.getSurface() != null
							&& holder.getSurface().isValid()) {
						holder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			engine.onSizeChanged(w, h);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return engine.onTouchEvent(event);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		gameView = new GameView(this, this);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		StatusBarHelper.applyFromPrefs(this, "gamesets");
		super.onCreate(savedInstanceState);

		enableDebugLog(false);

		((AppGlobal) getApplicationContext()).initConsent(this);
		AdHelper.initAdHelper(this);

		// The banner is built around gameView; adView can stay null, and every later use checks
		// for that.
		adView = AdHelper.createBanner(this, gameView, 40, true);

		// Changes in both files reach onSharedPreferenceChanged; onDestroy unregisters the same
		// two listeners.
		SharedPreferences s = this.getSharedPreferences("gamestats", MODE_PRIVATE);
		s.registerOnSharedPreferenceChangeListener(this);
		s = this.getSharedPreferences("gamesets", MODE_PRIVATE);
		s.registerOnSharedPreferenceChangeListener(this);
		StatusBarHelper.applyTintFromPrefs(this, "gamesets");

		showConsentIfNeeded();

		ChangelogDialog cl = new ChangelogDialog(this, R.raw.changelog, R.string.changelog_full_title, R.string.changelog_title, R.string.changelog_ok_button, R.string.changelog_show_full);
		if (cl.shouldShow())
			cl.createDialog().show();

		adManager.initAds(this, handler, true);

		AppGlobal app = (AppGlobal) getApplicationContext();
		app.trackScreen(AppGlobal.getAppName() + ".Menu");
		// Only report the configuration on about one start out of ten
		if ((System.currentTimeMillis() % 10) == 0) {
			// Each setting is sent as its string form through concatenation with an empty string.
			GameSettings sets = new GameSettings();
			sets.loadAll(this);
			app.trackEvent(AppGlobal.getAppName() + ".Config.deck", sets.deck + "");
			app.trackEvent(AppGlobal.getAppName() + ".Config.reverse", sets.reverse + "");
			app.trackEvent(AppGlobal.getAppName() + ".Config.speed", sets.speed + "");
			app.trackEvent(AppGlobal.getAppName() + ".Config.theme", sets.theme + "");
			app.trackEvent(AppGlobal.getAppName() + ".Config.solidback", sets.solidBack + "");
			app.trackEvent(AppGlobal.getAppName() + ".Config.barmode", sets.barMode + "");
		}
		((AppGlobal) getApplicationContext()).ratePrompt.load(this);
	}

	public boolean useActionBar() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Items become action-bar icons only when the action bar is used and a custom status-bar
		// mode is saved; otherwise they stay in the overflow menu. The ids 10, 4, 1, 2 and 5 are
		// the ones onOptionsItemSelected handles.
		boolean iconOnly = useActionBar() && StatusBarHelper.isCustomModeSaved(this, "gamesets");
		MenuItem m;
		m = menu.add(Menu.NONE, 10, Menu.NONE, R.string.menu_theme).setIcon(R.drawable.menutheme);
		if (iconOnly)
			m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		m = menu.add(Menu.NONE, 4, Menu.NONE, R.string.menu_share).setIcon(R.drawable.menushare);
		if (iconOnly)
			m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		m = menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_set).setIcon(R.drawable.menusettings);
		if (iconOnly)
			m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		m = menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_help).setIcon(R.drawable.menuhelp);
		if (iconOnly)
			m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		m = menu.add(Menu.NONE, 5, Menu.NONE, R.string.menu_exit).setIcon(R.drawable.menuexit);
		if (iconOnly)
			m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent settingsIntent = null;
		// Only the settings case returns true; help, share, exit and theme run their action but
		// the method still returns false.
		switch (item.getItemId()) {
			case 1:
				// Launch Settings activity
				settingsIntent = new Intent(MenuActivity.this, SettingsActivity.class);
				break;
			case 2:
				AppGlobal.showHelpDialog(this);
				break;
			case 4: onShareClicked(1); break;
			case 5: finish(); break;
			case 10:
				GameSettings sets = new GameSettings();
				sets.loadAll(this);
				sets.cycleTheme(this);
				break;
		}
		if (settingsIntent != null) {
			startActivity(settingsIntent);
			return true;
		}
		return false;
	}

	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		// Screens larger than LARGE are briefly reported as LARGE while the platform opens the
		// menu, then the original layout value is put back into the same Configuration object.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	// Hides the banner and lets the menu take the whole screen
	public void refreshAds() {

		// When ads are skipped nothing changes; otherwise ads are hidden and the banner view is
		// removed from the layout.
		if (AdHelper.shouldSkipAds(this))
			return;

		AdHelper.hideAds(this);
		if (adView == null)
			return;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (adView != null) {
						adView.setEnabled(false);
						adView.setVisibility(View.GONE);
					}

					AppGlobal app = (AppGlobal) getApplicationContext();
					// The engine is resized to the full screen size stored in AppGlobal only when
					// both dimensions are positive, under the same holder lock the render loop
					// uses; any exception is swallowed.
					if (app.screenWidth > 0 && app.screenHeight > 0) {
						int x = (int) app.screenWidth;
						int y = (int) app.screenHeight;

						synchronized (gameView.holder) {
							gameView.engine.onSizeChanged(x, y);
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		// Ads are released, both listeners removed and the engine logged off before
		// super.onDestroy.
		if (adView != null)
			adView.destroy();
		adManager.destroyAds();

		SharedPreferences s = this.getSharedPreferences("gamestats", MODE_PRIVATE);
		s.unregisterOnSharedPreferenceChangeListener(this);
		s = this.getSharedPreferences("gamesets", MODE_PRIVATE);
		s.unregisterOnSharedPreferenceChangeListener(this);
		gameView.engine.logOff();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// On engine screen 1 the rating prompt gets the first chance, and if it shows, the back
		// press is consumed. Otherwise goBack returning true lets the activity handle back
		// normally, and false means the engine used it.
		if (gameView.engine.screen == 1 && ((AppGlobal) getApplicationContext()).ratePrompt.
				maybeShow(this, R.string.offerratetitle, R.drawable.icorate,
				R.string.offerratequestion, R.string.offerrateyes, R.string.offerrateno, R.string.offerratemaybe))
			return;
		if (gameView.engine.goBack())
			super.onBackPressed();
	}

	@Override
	protected void onPause() {
		if (adView != null)
			adView.pause();
		// Stopped before super.onPause; stopThread blocks until the render loop has finished.
		gameView.stopThread();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		gameView.startThread();
		if (adView != null)
			adView.resume();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// Every change in either file reloads the engine settings and continue state; a theme
		// change also reloads bitmaps and paints, and changes to theme, deck and reverse each
		// count toward a configuration stat.
		gameView.engine.settings.onPreferenceChanged(gameView.context, sp, key);
		gameView.engine.loadContinueState();

		if (key.equals("theme")) {
			gameView.engine.bitmaps.load(gameView.engine.layout, 0, 0);
			gameView.engine.loadPaints();
		}

		if (key.equals("theme"))
			AchievementManager.incrementStat(gameView.context, "cnftheme");
		if (key.equals("deck"))
			AchievementManager.incrementStat(gameView.context, "cnfcards");
		if (key.equals("reverse"))
			AchievementManager.incrementStat(gameView.context, "cnfreverse");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result reaches the engine after the base class, including the 998 and 999
		// games-screen codes.
		gameView.engine.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSignInSucceeded()
	{
		// Replays the screen that was asked for before sign-in, if any.
		if (pendingAction > 0)
			showGamesScreen(pendingAction);
	}

	@Override
	public void onSignInFailed()
	{
	}
}
