/*
 * Runs the game screen. A SurfaceView's own thread repeatedly locks the canvas and has
 * GameController draw. The activity forwards touches, size changes, lifecycle calls, activity
 * results and "gamesets" preference changes to the same controller. onCreate makes sure the app
 * has screen metrics, starts the game from the intent extras and only then builds the view.
 * onResume starts the draw thread, and onPause joins it before saving the continue state. Drawing
 * and resizing both lock on the surface holder, so the controller is never resized in the middle
 * of a frame.
 */
package com.dorreza.escoba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.consent.AdHelper;
import app.consent.StatusBarHelper;

/**
 * The game screen. GameController draws the board on a SurfaceView from its own thread; the
 * activity hands it the extras the menu puts, the view's size and touches, the lifecycle and the
 * "gamesets" preference changes.
 */
public class GameActivity extends Activity implements OnSharedPreferenceChangeListener {

	GameView gameView;

	GameController controller = new GameController();

	/**
	 * Draws on a thread of its own; startThread and stopThread bracket that thread, one pair per
	 * resume and pause.
	 */
	class GameView extends SurfaceView implements Runnable {
		Thread thread = null;
		/**
		 * Volatile so that the draw loop sees the flag that stopThread clears on the UI thread.
		 */
		volatile boolean running = false;
		SurfaceHolder holder = getHolder();

		public GameView(Context context) {
			super(context);
		}

		/**
		 * Must follow startThread, since thread is null before it. Joining is retried after every
		 * interrupt, so the method returns only when the draw loop has really ended.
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

		public void startThread() {
			running = true;
			// A new Thread is made on each start because a Java Thread can be started only once.
			thread = new Thread(this);
			thread.start();
		}

		@Override
		public void run() {
			Canvas canvas;
			while (running) {
				try {
					// The short sleep keeps the loop from spinning at full speed between frames.
					Thread.sleep(1);
				} catch (Exception e) {}
				// Before the surface exists, or after it is destroyed, the frame is skipped rather
				// than locked.
				if (!holder.getSurface().isValid()) continue;
				canvas = null;
				try {
					canvas = holder.lockCanvas(null);
					// The finally block still runs on this continue; with a null canvas it posts
					// nothing.
					if (canvas == null) continue;
					// This is the same lock that onSizeChanged takes, so a resize waits for the
					// frame in progress.
					synchronized (holder) {
						controller.onDraw(canvas);
					}
				} finally {
					// Only a canvas that was actually locked is posted, and only while the surface
					// is still valid.
					if (canvas != null && holder.getSurface() != null
							&& holder.getSurface().isValid()) {
						holder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			synchronized (holder) {
				controller.onSizeChanged(w, h);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return controller.onTouchEvent(event);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The screen is fixed to portrait, and the volume keys adjust the media stream while it is
		// shown.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		StatusBarHelper.applyFromPrefs(this, "gamesets");
		super.onCreate(savedInstanceState);

		// The controller's parts copy the screen and card metrics when they are built.
		AppGlobal app = (AppGlobal) getApplicationContext();
		// If no size is known yet (zero or less), the display's pixel size is used, so startGame
		// below sees non-zero values.
		if (app.screenWidth <= 0 || app.screenHeight <= 0) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			app.updateScreenSize(this, dm.widthPixels, dm.heightPixels);
		}

		Intent intent = getIntent();
		// Missing saved strings come back null. In the Bluetooth test, twoplayers is 1 on the side
		// that deals and 2 on the side that waits for the dealt game.
		controller.startGame(this, intent.getStringExtra("savedgame"),
				intent.getStringExtra("savedcards"), intent.getStringExtra("savedtimers"),
				intent.getIntExtra("twoplayers", 0), intent.getBooleanExtra("online", false),
				intent.getBooleanExtra("isTutorial", false));

		// The view is built after startGame, so the controller already exists when sizes and
		// touches start arriving.
		gameView = new GameView(this);
		AdHelper.createBanner(this, gameView, 40, true);
		// Paired with the unregister call in onDestroy.
		getSharedPreferences("gamesets", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
	}

	public void showOptionsMenu() {
		openOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The ids 1, 2 and 5 are the values onOptionsItemSelected switches on.
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_set).setIcon(R.drawable.menusettings);
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_help).setIcon(R.drawable.menuhelp);
		menu.add(Menu.NONE, 5, Menu.NONE, R.string.menu_exit).setIcon(R.drawable.menuexit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			case 2:
				AppGlobal.showHelpDialog(this);
				break;
			case 5:
				finish();
				break;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// The screen stays open whenever the controller's confirmExit returns false.
		if (controller.confirmExit())
			finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		controller.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		controller.onResume();
		gameView.startThread();
	}

	@Override
	protected void onPause() {
		// The draw thread is joined first, so the state is saved and the controller paused with no
		// frame in progress.
		gameView.stopThread();
		// saved for "continue" whenever the game leaves the screen
		controller.saveContinueState();
		controller.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		controller.onStop();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		getSharedPreferences("gamesets", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands results on to the controller, which handles them for the activities it starts.
		controller.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		controller.onPreferenceChanged(sp, key);
	}
}
