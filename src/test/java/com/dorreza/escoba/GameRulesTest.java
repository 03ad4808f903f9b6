/*
 * Checks single game rules by hand-building a saved game and board, signing each with
 * AppUtils.checksum, and starting GameActivity with them as the same extras the menu's continue
 * uses. The saved game is a pipe-separated record with the rule flags, deck, table and two
 * "¡"-separated seat records. The board record lists one slot per card with the x and y given by
 * x() and y(). After start, touch drives the controller as a finger would, and GameJobsTest.run
 * advances its clock. The shared field c holds the controller of the game that play last started.
 */
package com.dorreza.escoba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.consent.AppUtils;

/**
 * The rules the game rests on, each from a position continued as the menu's "continue" does (the
 * saved game, board and timers as extras), then played through the controller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.dorreza.escoba", "app"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRulesTest {
	static final int WAITING = GameState.STATE_WAITING;
	// Six suit-3 cards, ranks 1 to 6, used as filler so the deck is not empty when a test needs no
	// particular deck.
	static final String DECK6 = "3:1;3:2;3:3;3:4;3:5;3:6;";
	Context app = RuntimeEnvironment.getApplication();
	DisplayMetrics dm = app.getResources().getDisplayMetrics();
	GameController c;

	// Slot i sits at 5% of the width plus 25% per index: i = 0 gives 5%, i = 2 gives 55%.
	float x(int i) { return dm.widthPixels * (0.05f + 0.25f * i); }

	// Kind 1 (table) sits at 42% of the height, kind 0 (seat 0's hand) at 75%, and any other kind,
	// here 2 for seat 1, at 5%.
	float y(int kind) { return dm.heightPixels * (kind == 1 ? 0.42f : kind == 0 ? 0.75f : 0.05f); }

	static String signed(String body) {
		// The result is the checksum, a pipe, then the body unchanged.
		return AppUtils.checksum(body) + "|" + body;
	}

	static String seat(int level, String pile, String hand, int points) {
		// For example seat(0, "", "4:7;", 0) gives "0¡¡¡4:7;¡0¡0¡0¡": level, an empty field, pile,
		// hand, points and two zeros.
		return level + "¡¡" + pile + "¡" + hand + "¡" + points + "¡0¡0¡";
	}

	void slots(StringBuilder b, int kind, String cards) {
		// split drops trailing empty pieces, so "1:5;2:3;" gives two cards; the isEmpty check
		// skips empty pieces elsewhere, as in ";;".
		String[] c = cards.split(";");
		for (int i = 0; i < c.length; i++)
			if (!c[i].isEmpty())
				b.append(kind).append('¡').append(c[i]).append('¡').append(x(i)).append('¡').append(y(kind))
						.append("¡0¡1¡").append(kind == 2 ? 1 : 0).append("¡|");
	}

	/** Continues a two-player game: rules are escoba de reparto, renuncio, escoba en mano (0/1). */
	void play(int phase, int dealer, String rules, String deck, String table, String h0, String h1,
			String p0, String p1, int pts0, int pts1, String timers) {
		app.getSharedPreferences("gamesets", 0).edit().putString("speed", "60").commit();
		// Seat 0 is saved with level 0 and seat 1 with level 2. The rules argument supplies three
		// pipe-separated flags in the order the method's comment gives.
		String game = "2|2|" + phase + "|" + dealer + "|0|0|6|10|21|0|" + rules + "|" + deck + "|" + table
				+ "|" + seat(0, p0, h0, pts0) + "|" + seat(2, p1, h1, pts1) + "|";
		// Table slots come first, then seat 0's hand and then seat 1's, each numbered from 0 by
		// its position in its list.
		StringBuilder board = new StringBuilder("1|");
		slots(board, 1, table);
		slots(board, 0, h0);
		slots(board, 2, h1);
		Intent intent = new Intent(app, GameActivity.class).putExtra("savedgame", signed(game))
				.putExtra("savedcards", signed(board.toString())).putExtra("savedtimers", timers);
		c = GameJobsTest.start(intent).get().controller;
		// 100 ms lets the restored game settle before the test touches it.
		GameJobsTest.run(c, 100);
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The 5 px offset puts the touch inside the card rather than on the exact corner stored
		// for its slot.
		c.onTouchEvent(MotionEvent.obtain(now, now, action, x + 5, y + 5, 0));
	}

	/** Drags seat 0's i-th hand card over the table's middle and drops it. */
	void dropOnTable(int i) {
		AppGlobal g = (AppGlobal) app;
		// Subtracting half a card from the body's center puts the dropped card's middle over the
		// table's middle.
		float tx = c.layout.bodyRect.centerX() - g.cardWidth / 2, ty = c.layout.bodyRect.centerY() - g.cardHeight / 2;
		touch(MotionEvent.ACTION_DOWN, x(i), y(0));
		touch(MotionEvent.ACTION_MOVE, tx, ty);
		touch(MotionEvent.ACTION_UP, tx, ty);
		// 400 ms covers the card's move and the turn handling that follows the drop.
		GameJobsTest.run(c, 400);
	}

	void pickFromTable(int i) {
		touch(MotionEvent.ACTION_DOWN, x(i), y(1));
		touch(MotionEvent.ACTION_UP, x(i), y(1));
		GameJobsTest.run(c, 400);
	}

	@Test
	public void aCaptureMustSumFifteenAndTakingTheWholeTableIsAnEscoba() {
		play(WAITING, 1, "0|0|0", DECK6, "1:5;2:3;", "4:7;4:1;4:2;", "2:1;2:2;2:4;", "", "", 0, 0, null);
		pickFromTable(0);
		dropOnTable(0); // 5 + 7 = 12: refused
		assertEquals(3, c.game.seats[0].hand.size());
		assertEquals(2, c.game.tableCards.size());
		// The 5 picked earlier is still selected after the refused drop, so this pick makes the
		// selection 5 + 3.
		pickFromTable(1);
		dropOnTable(0); // 5 + 3 + 7 = 15
		assertEquals("[1:5, 2:3, 4:7]", c.game.seats[0].pile.toString());
		assertEquals(1, c.game.seats[0].points); // the table was swept
	}

	@Test
	public void fourDealtTableCardsSummingFifteenGoToTheDealer() {
		// Both hands and the table start empty, so the saved timer starts a deal from this deck.
		// The table gets 1, 2, 3 and 11, which make 15 only with the 11 counted as 9.
		play(0, 0, "1|0|0", "1:4;2:4;3:4;1:5;2:5;3:5;1:1;2:2;3:3;4:11;" + DECK6, "", "", "", "", "", 0, 0, "1:0.05|");
		GameJobsTest.run(c, 3000);
		assertEquals("[1:1, 2:2, 3:3, 4:11]", c.game.seats[0].pile.toString());
		assertEquals(1, c.game.seats[0].points);
	}

	@Test
	public void aHandSummingFifteenIsEscobaEnMano() {
		play(WAITING, 1, "0|0|1", DECK6, "4:1;4:2;", "1:4;2:5;3:6;", "2:1;2:2;2:3;", "", "", 0, 0, null);
		// Taps 36% of a slot height below the hand's first slot top; 4 + 5 + 6 in hand make 15.
		float top = c.handView.getFirstSlotTop() + 0.36f * c.handView.getSlotHeight();
		touch(MotionEvent.ACTION_DOWN, dm.widthPixels / 2f, top);
		touch(MotionEvent.ACTION_UP, dm.widthPixels / 2f, top);
		GameJobsTest.run(c, 200);
		assertEquals(3, c.game.seats[0].points);
		assertEquals(3, c.game.seats[0].pile.size());
		assertTrue(c.game.seats[0].hand.isEmpty());
	}

	@Test
	public void aMissedCaptureIsTakenByTheNextPlayer() {
		// The middle rule flag turns renuncio on.
		play(WAITING, 1, "0|1|0", DECK6, "1:5;2:3;", "3:7;4:1;4:2;", "2:1;2:2;2:4;", "", "", 0, 0, null);
		dropOnTable(0); // 7E thrown while 7 + 5 + 3 was there to take
		GameJobsTest.run(c, 1000);
		assertEquals("[1:5, 2:3, 3:7]", c.game.seats[1].pile.toString());
		assertTrue(c.game.seats[0].pile.isEmpty());
	}

	@Test
	public void theRoundScoresEscobasSevenOfCoinsSevensCoinsAndCards() {
		// Seat 0 gets three of the four sevens and nine suit-2 cards, 12 in all.
		String p0 = "1:7;2:7;3:7;2:1;2:2;2:3;2:4;2:5;2:6;2:10;2:11;2:12;";
		StringBuilder p1 = new StringBuilder();
		// Seat 1 gets every other card of the 40-card deck, ranks 8 and 9 excluded, which is 28
		// cards.
		for (int s = 1; s <= 4; s++)
			for (int r = 1; r <= 12; r++)
				if (r != 8 && r != 9 && !p0.contains(s + ":" + r + ";"))
					p1.append(s).append(':').append(r).append(';');
		// Deck, table and both hands are empty, so the saved timer can only close the round.
		play(WAITING, 1, "0|0|0", "", "", "", "", p0, p1.toString(), 2, 1, "7:0.05|");
		GameJobsTest.run(c, 2000);
		assertEquals(GameState.STATE_ROUND_END, c.game.phase);
		assertTrue(c.overlay.isVisible());
		assertEquals(4, c.game.seats[0].totalScore); // 2 escobas, 7 de oros, sevens
		assertEquals(3, c.game.seats[1].totalScore); // 1 escoba, oros, cards
	}

	@Test
	public void afterAFirstHandWithoutCapturesTheNextDealLaysNoTableCards() {
		// All ten suit-1 cards lie on the table; the deck holds the other 30 cards.
		String table = "1:1;1:2;1:3;1:4;1:5;1:6;1:7;1:10;1:11;1:12;";
		StringBuilder deck = new StringBuilder();
		for (int s = 2; s <= 4; s++)
			for (int r = 1; r <= 12; r++)
				if (r != 8 && r != 9)
					deck.append(s).append(':').append(r).append(';');
		play(WAITING, 0, "0|0|0", deck.toString(), table, "", "", "", "", 0, 0, "7:0.5|");
		GameJobsTest.run(c, 200);
		assertEquals(30, c.game.deck.size()); // the saved timer keeps its remaining half second
		// Waits until the deal has taken cards from the deck and play is waiting again.
		for (int i = 0; i < 200 && !(c.game.phase == WAITING && c.game.deck.size() < 30); i++)
			GameJobsTest.run(c, 20);
		assertEquals(10, c.game.tableCards.size());
		assertEquals(3, c.game.seats[0].hand.size());
		assertEquals(3, c.game.seats[1].hand.size());
		// 30 - 3 - 3 = 24: both hands were dealt, and nothing went to the table, which still holds
		// its 10.
		assertEquals(24, c.game.deck.size());
	}
}
