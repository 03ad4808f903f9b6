/*
 * Tests GameActivity end to end by starting it from an intent with setup(), then alternating drawn
 * frames and 20 ms main-looper steps through run() until the game reaches the state under test.
 * Whenever humanTurn reports that seat 0 may act, playHuman posts that seat's move, chosen by a
 * CpuPlayer. Results are read from the controller's GameState and board view and from the
 * "gamestats" preferences the activity writes. The left-game test takes the continue data from
 * those preferences and starts a second activity from it. GameRulesTest reuses start and run.
 */
package com.dorreza.escoba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The game screen's jobs from GameActivity's own intents: a new game to the match end,
 * continue a left game and the tutorial's scripted first play. The SurfaceView never
 * gets a surface here, so the test draws the controller's frames onto a bitmap and runs the
 * main looper's clock between them (the game's timers read System.currentTimeMillis, which
 * Robolectric puts on that clock in the instrumented packages).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.dorreza.escoba", "app"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameJobsTest {
	// The application context, used for building intents and for reading and writing preferences.
	Context app = RuntimeEnvironment.getApplication();

	// One 320x480 bitmap canvas shared by every test here and by GameRulesTest; frames are drawn
	// onto it only to move the controller forward, and its pixels are never checked.
	static final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));

	// setup() runs create, start and resume, so the activity's controller is already built when
	// this returns.
	static ActivityController<GameActivity> start(Intent intent) {
		return Robolectric.buildActivity(GameActivity.class, intent).setup();
	}

	// Works in whole 20 ms steps, so a length that isn't a multiple of 20 rounds up: 30 gives
	// frames at t = 0 and 20, which is 40 ms. Zero or less draws nothing. Each step draws first
	// and then runs the timers that fall due in the next 20 ms.
	static void run(GameController c, int ms) {
		for (int t = 0; t < ms; t += 20) {
			c.onDraw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	static boolean humanTurn(GameController c) {
		// All four must hold: the game is waiting, seat 0 is to play, it still has cards, and the
		// board is not animating.
		return c.game.phase == GameState.STATE_WAITING && c.game.currentSeat == 0 && !c.game.seats[0].hand.isEmpty()
				&& !c.boardView.isAnimating();
	}

	/** Plays seat 0's turn as a player would drop it: a capture that sums 15 if there is one. */
	static void playHuman(GameController c) {
		// chooseCapture fills this list with the table cards to take and returns the hand card to
		// play.
		ArrayList<Card> pile = new ArrayList<>();
		Card card = new CpuPlayer(c).chooseCapture(2, c.game.seats[0].hand, pile);
		// An empty pile means a plain discard, which is posted with null instead of the empty
		// list.
		c.postPlay(card, pile.isEmpty() ? null : pile);
		// One more step lets the posted play be handled before the caller checks state again.
		run(c, 20);
	}

	static void tap(GameController c, float x, float y) {
		// Down and up share one timestamp and one point, so the controller sees a tap and no drag.
		long now = SystemClock.uptimeMillis();
		c.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		c.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Test
	public void newGamePlaysToTheMatchEndAndCountsStats() {
		// Settings are stored as strings; "totalrounds" set to 2 ends the match after its second
		// round.
		prefs("gamesets").edit().putString("speed", "60").putString("totalrounds", "2").putString("totalpoints", "0").commit();
		ActivityController<GameActivity> ac = start(new Intent(app, GameActivity.class));
		GameController c = ac.get().controller;
		// The banner is expected as the second child of the layout that holds the game view.
		assertTrue(((ViewGroup) ac.get().gameView.getParent()).getChildAt(1) instanceof AdView);
		int summaries = 0, lastRound = -1;
		// The bound of 3000 iterations makes a stuck game fail the assertions below instead of
		// hanging the test.
		for (int i = 0; i < 3000 && !ac.get().isFinishing(); i++) {
			if (humanTurn(c))
				playHuman(c);
			if (c.game.phase == GameState.STATE_ROUND_END && c.overlay.isVisible()) {
				// The summary overlay stays up across many iterations, so lastRound makes each
				// round count once.
				if (c.game.roundCount != lastRound) {
					summaries++;
					lastRound = c.game.roundCount;
				}
				// the summary's next-round / end-game button
				c.overlay.handler.obtainMessage(1, 1, 0).sendToTarget();
			}
			run(c, 40);
		}
		assertTrue(ac.get().isFinishing());
		assertEquals(2, summaries);
		assertEquals(2, c.game.roundCount);
		SharedPreferences stats = prefs("gamestats");
		assertEquals(2, stats.getInt("G_started", 0));
		assertEquals(2, stats.getInt("G_finished", 0));
		assertEquals(1, stats.getInt("GT_finished", 0));
		assertEquals(2, stats.getInt("G_continue", 0));
	}

	@Test
	public void aLeftGameContinuesWithTheSameHandsAndTable() {
		prefs("gamesets").edit().putString("speed", "60").commit();
		ActivityController<GameActivity> ac = start(new Intent(app, GameActivity.class));
		GameController c = ac.get().controller;
		// Stops on seat 0's turn with two cards left, which means it has already played one card
		// in this round.
		for (int i = 0; i < 2000 && !(humanTurn(c) && c.game.seats[0].hand.size() == 2); i++) {
			if (humanTurn(c))
				playHuman(c);
			run(c, 40);
		}
		// Snapshots are taken before destroy, because the comparison after restart needs the state
		// at the moment the game was left.
		String game = c.game.serialize(), board = c.boardView.saveState();
		// Going through pause, stop and destroy is what makes the activity store the continue data
		// read below.
		ac.pause().stop().destroy();

		SharedPreferences stats = prefs("gamestats");
		assertEquals(1, stats.getInt("G_continue", 0));
		Intent intent = new Intent(app, GameActivity.class)
				.putExtra("savedgame", stats.getString("G_continuedata", null))
				.putExtra("savedcards", stats.getString("G_continuecards", null))
				.putExtra("savedtimers", stats.getString("G_continuetimers", null));
		GameController d = start(intent).get().controller;
		assertEquals(game, d.game.serialize());
		assertEquals(board, d.boardView.saveState());
		playHuman(d);
		// The restored hand had two cards, so a single accepted play leaves one.
		assertEquals(1, d.game.seats[0].hand.size());
	}

	/** Presses the tutorial panel's button: taps down the middle until a tap sends its message. */
	static void pressNext(GameController c) {
		// Scans downward every 3 px from the top; a tap that leaves work queued on the main looper
		// has hit the button, and the scan stops there. If no tap queues anything, the whole
		// screen height is tapped.
		run(c, 40);
		AppGlobal g = (AppGlobal) c.context.getApplicationContext();
		for (float y = 0; y < g.screenHeight; y += 3) {
			tap(c, g.screenWidth / 2, y);
			if (!shadowOf(Looper.getMainLooper()).isIdle())
				break;
		}
		run(c, 40);
	}

	@Test
	public void tutorialAcceptsOnlyTheScriptedCapture() {
		prefs("gamesets").edit().putString("speed", "60").commit();
		Intent intent = new Intent(app, GameActivity.class).putExtra("isTutorial", true)
				.putExtra("savedgame", TutorialOverlay.getSaveString());
		GameController c = start(intent).get().controller;
		pressNext(c); // step 1 deals
		// Waits up to 500 steps of 40 ms for the deal that step 1 started to reach seat 0's turn.
		for (int i = 0; i < 500 && !humanTurn(c); i++)
			run(c, 40);
		// Steps 2 to 7 are plain explanation panels, one press each.
		for (int step = 2; step <= 7; step++)
			pressNext(c);
		GameState g = c.game;
		// Cards read as suit:rank.
		assertEquals("[4:3, 2:11, 3:1]", g.seats[0].hand.toString());
		assertEquals("[3:2, 1:3, 2:12, 4:7]", g.tableCards.toString());

		c.postPlay(g.seats[0].hand.get(1), null); // a discard of 11C: not the script's play
		run(c, 400);
		// The refused discard leaves three cards in hand and four on the table.
		assertEquals(3, g.seats[0].hand.size());
		assertEquals(4, g.tableCards.size());

		pressNext(c);
		ArrayList<Card> pile = new ArrayList<>();
		// Indices 0, 1 and 3 of the table list above are 3:2, 1:3 and 4:7; index 2, the 2:12,
		// stays.
		pile.add(g.tableCards.get(0));
		pile.add(g.tableCards.get(1));
		pile.add(g.tableCards.get(3));
		c.postPlay(g.seats[0].hand.get(0), pile); // 3B takes 2E, 3O and 7B
		run(c, 400);
		// The pile holds the played hand card plus the three table cards it took.
		assertEquals(4, g.seats[0].pile.size());
		assertEquals("[2:12]", g.tableCards.toString());
	}
}
