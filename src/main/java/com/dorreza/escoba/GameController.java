/*
 * Runs an Escoba card table on Android as a frame loop driven by timed events. Each frame, onDraw
 * calls update and then draw. update polls the network session in remote deal modes and turns
 * expired events in delayedEvents into handler messages with the same id. The handler then runs
 * the matching game step, and that step usually schedules the next event, so play moves forward as
 * a chain of timed steps. Touches and button presses arrive as handler messages too. All
 * collaborators receive this controller and share GameState; startGame must build them before
 * initGame deals, waits for a remote deal, or restores a save.
 */
package com.dorreza.escoba;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;

import app.consent.StateTimer;
import app.consent.StatusBarHelper;
import app.consent.TimedEffectList;
import app.game.RoomList;
import app.menu.ChatOverlay;
import app.menu.GameSettings;
import app.menu.SoundPlayer;
import ui.ButtonGroup;

import java.util.ArrayList;
import java.util.Random;

/**
 * Main rendering and update loop for the Escoba game board.
 */
public class GameController {

	public Context context;
	public GameActivity activity;
	public GameState game;
	public GameSettings settings;
	public ScreenLayout layout;
	public TableRenderer table;
	public TableView boardView;
	public PlayerPanel handView;
	public MessagePopups hud;
	public FinishScreen overlay;
	public TutorialOverlay tutorial;
	public ChatOverlay chat;
	public OnlineDialogs dialogs;
	private Paint labelPaint;
	private Paint borderPaint;
	private Paint fillPaint;
	/**
	 * Pending timed steps keyed by the same ids the handler switches on; update consumes each
	 * expired id and posts it as a message, and the list is serialized into the continue state and
	 * restored from it.
	 */
	private TimedEffectList delayedEvents;
	private final String title = "@@@@ ESCOBA @@@@";
	public Random random = new Random();
	/**
	 * Written by drawBoard every frame and read by onTouchEvent, so the escoba button only takes
	 * touches while the last frame drew it.
	 */
	private volatile boolean escobaButtonVisible = false;
	/**
	 * Both groups stay null until their first draw, and nothing here sets them back to null, so
	 * they keep the geometry computed on that draw.
	 */
	private ButtonGroup escobaButtons = null;
	private ButtonGroup optionButtons = null;
	/**
	 * Guards escobaButtons and optionButtons between the drawing path that builds them and
	 * onTouchEvent that reads them.
	 */
	private Object lock = new Object();
	/**
	 * Restarted after each poll and by initGame for remote deal modes, so the first poll of a new
	 * game also waits a full interval.
	 */
	private StateTimer pollThrottle = new StateTimer();

	/**
	 * A card played plus the table cards it takes, with a string form used to send moves over the
	 * network session. For example, card A with pile [B, C] encodes as "A;B;C", and parse turns
	 * that back into the same card and pile.
	 */
	public class CardPlay {

		Card card;
		ArrayList<Card> pile;

		/**
		 * Keeps the given list itself rather than a copy.
		 */
		CardPlay(Card c, ArrayList<Card> p) {
			card = c;
			pile = p;
		}

		/**
		 * Builds a play from a move string read from the network.
		 */
		CardPlay(String code) {
			parse(code);
		}

		@Override
		public String toString() {
			return encode();
		}

		/**
		 * A null or empty code leaves card null and an empty pile. The first field becomes the
		 * card and every later field a pile card. String.split drops trailing empty fields, so
		 * "A;" gives card A with an empty pile.
		 */
		private synchronized void parse(String code) {
			card = null;
			pile = new ArrayList<>();
			if (!TextUtils.isEmpty(code)) {
				String[] parts = code.split(";");
				if (parts.length >= 1) {
					card = new Card(parts[0]);
				}
				if (parts.length >= 2) {
					for (int i = 1; i < parts.length; i++)
						pile.add(new Card(parts[i]));
				}
			}
		}

		/**
		 * The separator after the card is always written, so a play with an empty pile encodes as
		 * "A;", which parse reads back as card A and no pile.
		 */
		private synchronized String encode() {
			StringBuilder builder = new StringBuilder();
			if (card != null) builder.append(card.toString());
			builder.append(";");
			if (pile != null) {
				for (int i = 0; i < pile.size(); i++) {
					if (i > 0) builder.append(";");
					builder.append(pile.get(i).toString());
				}
			}
			return builder.toString();
		}
	}

	/**
	 * Draws the 'escoba en mano' button over the hand
	 */
	private void drawEscobaButton(Canvas canvas) {
		// Locked because onTouchEvent reads the same group from the touch path.
		synchronized (lock) {
			if (escobaButtons == null) {
				escobaButtons = new ButtonGroup();
				AppGlobal app = ((AppGlobal) activity.getApplicationContext());
				// A screen width of zero falls back to 500 so the button still gets a usable
				// width.
				float sw = app.screenWidth == 0.0f ? 500.0f : app.screenWidth;
				float top = handView.getFirstSlotTop();
				float height = handView.getSlotHeight() * 0.6f;
				float m = height * 0.2f;
				escobaButtons.init(context, 1, settings.theme);
				// With a slot height of 100, height is 60 and the margin m is 12, so the button
				// spans x from 24 to sw minus 24 and y from top plus 12 to top plus 60.
				escobaButtons.addTextButton(1, new RectF(2.0f * m, top + m, sw - 2.0f * m, top + height), R.string.game_btn_escobaenmano);
				escobaButtons.setFont(app.getTypeface(context, 5), layout.fontSize * 1.1f);
			}
			escobaButtons.draw(canvas);
		}
	}

	/**
	 * Draws option button group
	 */
	private void drawOptionButtons(Canvas canvas) {
		synchronized (lock) {
			if (optionButtons == null) {
				optionButtons = new ButtonGroup();
				AppGlobal app = ((AppGlobal) activity.getApplicationContext());
				float sw = app.screenWidth;
				float sh = app.boardHeight;
				// Buttons are one eighth of the screen width. For example, with a width of 800 and
				// a board height of 1200, s is 100, the settings button starts at y 180 and the
				// chat button at y 290.
				float s = sw * 0.125f;
				float top = sh * 0.15f;
				float top2 = top + 1.1f * s;
				optionButtons.init(context, 2, settings.theme);

				// The ids 11 and 10 come back as arg1 of message 300 and pick settings or chat in
				// the handler.
				optionButtons.addImageButton(11, new RectF(0.0f, top, s, top + s),
					app.getCachedCardBitmap(context, R.drawable.icoconfig, (int) s, (int) s));
				optionButtons.addImageButton(10, new RectF(0.0f, top2, s, top2 + s),
					app.getCachedCardBitmap(context, R.drawable.icochat1, (int) s, (int) s));
			}
			optionButtons.draw(canvas);
		}
	}

	/**
	 * Runs every game step on the Looper of the thread that creates the controller. Ids 1 to 9
	 * match the timed events consumed in update, 100 and 101 carry plays, 200 is the escoba button
	 * and 300 is an option button. A handled id returns true; unknown ids and option ids other
	 * than 10 and 11 fall through to false.
	 */
	final Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message message) {
			switch (message.what) {
				case 1: // START_HAND
					game.startRound();
					advanceTurn();
					return true;
				case 2: // NEXT_PLAYER
					advanceTurn();
					return true;
				case 3: // SHOW_SCORE
					showScoreDialog();
					return true;
				case 4: // CLEAR_TABLE
					collectAllCards();
					return true;
				case 5: // COMPUTER_MOVE
					playComputerMove();
					return true;
				case 6: // NEXT_PLAY_PHASE
					finishPlay(null);
					return true;
				case 7: // NEXT_TURN
					nextTurn();
					return true;
				case 8: // GAME_OVER_START
					game.computeScore(true);
					// The final score is computed here, and the summary opens 0.3 later through
					// event 9.
					delayedEvents.add(9, 0.3f); // SHOW_SUMMARY
					return true;
				case 9: // SHOW_SUMMARY
					GameState.RoundScore roundScore = game.computeScore(false);
					overlay.show(roundScore);
					saveContinueState();
					return true;
				case 100: // HANDLE_MOVE
					CardPlay play = (CardPlay) message.obj;
					// Drops any further play messages still queued, so a second play posted before
					// this one is handled is not applied.
					handler.removeMessages(100);
					// In network deal modes the local move is sent with the current seat value
					// before it is applied.
					if (game.dealMode > 0) {
						AppGlobal app = ((AppGlobal) activity.getApplicationContext());
						app.networkSession.sendMove(play.toString(), game.currentSeatValue());
					}
					if (game.tutorialMode && !tutorial.canPlay(play)) {
						// play rejected: send the card back to where it was
						boardView.resetSelections(true);
						boardView.snapCardBack(play.card);
						tutorial.goBack();
					} else {
						handlePlay(play, false);
					}
					return true;
				case 101: // PLAY_DELAYED
					applyDelayedPlay((CardPlay) message.obj);
					return true;
				case 200: // ESCOBA_BUTTON
					// The marker string is what pollRemote checks for to replay an escoba en mano
					// from the remote side.
					if (game.dealMode > 0) {
						AppGlobal app = ((AppGlobal) activity.getApplicationContext());
						app.networkSession.sendMove("@ESCOBAENMANO", game.currentSeatValue());
					}
					handleEscobaInHand();
					return true;
				case 300: // OPTION_BUTTON
					// arg1 holds the button id that ButtonGroup.onTouch was given with base id
					// 300.
					int buttonId = message.arg1;
					if (buttonId == 10) { // chat button
						chat.toggle();
						return true;
					} else if (buttonId == 11) { // settings button
						activity.openOptionsMenu();
						return true;
					}
			}
			return false;
		}
	});

	long frameTime = 0L;

	/**
	 * If dealCard returns false, this method runs again 0.6 later through event 2. Once it returns
	 * true, the escoba rule with no captures yet and a table fifteen type of 1 or more leads to
	 * the score step, event 3. Otherwise the turn waits and the computer move, event 5, follows
	 * 1.0 later.
	 */
	private synchronized void advanceTurn() {
		if (!boardView.dealCard(game.nextActionId())) {
			delayedEvents.add(2, 0.6f);
		} else {
			if (game.allowEscobaRule && boardView.noCardsCaptured()) {
				int tableFifteenType = game.tableFifteenType();
				if (tableFifteenType >= 1) {
					delayedEvents.add(3, 1.0f);
					return;
				}
			}
			game.enterTurnWait();
			delayedEvents.add(5, 1.0F);
		}
	}

	private synchronized void showScoreDialog() {
		// Chain: event 3 hides the table, and event 4 collects it 2.2 later.
		delayedEvents.add(4, 2.2F);
		boardView.concealTable();
	}

	private synchronized void collectAllCards() {
		// The table cards are copied into a new list before they go to applyPlay.
		ArrayList<Card> cards = new ArrayList<>();
		for (int i = 0; i < game.tableCards.size(); i++)
			cards.add(game.tableCards.get(i));

		// The dealer takes the whole table, and event 5 moves play on 2.0 later.
		boardView.applyPlay(game.dealer, null, cards, game.tableFifteenType());
		delayedEvents.add(5, 2.0F);

		// achievement tracking
		if (game.dealer == 0)
			AchievementManager.incrementStat(context, "escobadeal");
	}

	private void handleEscobaInHand() {
		// Plays sound 7, shows popup type 3 and sweeps the seat's cards; event 6 then calls
		// finishPlay with no follow-up play.
		int seat = game.currentSeat;
		playSound(7);
		hud.addPopup(seat, 3);
		boardView.sweepPlayerCards(seat);
		delayedEvents.add(6, 1.6F);
	}

	private void handlePlay(CardPlay play, boolean sound) {
		Card card = play.card;
		if (card == null)
			return;
		// The local seat 0 always counts as auto, and so does a seat with cpuLevel 0 in a network
		// deal mode.
		int seat = game.currentSeat;
		boolean auto = seat == 0;
		if (!auto && game.dealMode > 0 && game.seats[seat].cpuLevel == 0)
			auto = true;

		ArrayList<Card> auxPile = null;
		CardPlay pendingNextPlay = null;
		// With the coins rule and no pile chosen, the capture found for the card, with the card
		// appended, becomes a follow-up play with no card. finishPlay sends it through message 101
		// after the turn has advanced.
		if (auto && game.allowCoinsRule && card != null) {
			if (play.pile == null || play.pile.size() == 0) {
				// no pile chosen: look for a capture
				auxPile = game.findCaptures(play.card);
				if (auxPile != null) {
					auxPile.add(play.card);
					pendingNextPlay = new CardPlay(null, auxPile);
				}
			}
		}

		boardView.applyPlay(seat, play.card, play.pile, 0);
		if (seat == 0) {
			boardView.resetSelections(true);
		}
		// Plays from other seats that did not come from the network wait 0.8 for event 6, which
		// calls finishPlay without a follow-up play. Seat 0 and moves read in pollRemote, where
		// sound is true, finish at once.
		if (seat != 0 && !sound) {
			// artificial scheduled handling of computer move
			delayedEvents.add(6, 0.8f);
		} else {
			finishPlay(pendingNextPlay);
		}
	}

	private void applyDelayedPlay(CardPlay play) {
		// game.currentSeat is read when message 101 arrives, after finishPlay has already called
		// game.advanceTurn. Event 7 then calls nextTurn 1.2 later.
		int seat = game.currentSeat;
		playSound(8);
		hud.addSurrenderPopup(seat);
		boardView.applyPlay(seat, play.card, play.pile, 0);
		delayedEvents.add(7, 1.2F);
	}

	private void finishPlay(CardPlay pendingNextPlay) {
		// The turn advances first, so nextTurn and any delayed play see the next seat.
		game.advanceTurn();
		if (pendingNextPlay != null) {
			scheduleDelayedPlay(pendingNextPlay);
		} else {
			nextTurn();
		}
	}

	/**
	 * No cards in hand with an empty deck ends the round. Cards left on the table lengthen the
	 * wait for event 8 from 0.4 s to 1.5 s. With cards left in the deck, a new round is dealt.
	 */
	private void nextTurn() {
		if (!game.hasCardsInHand()) {
			if (game.deck.size() == 0) {
				float delay = 0.4F;
				game.enterRoundEnd();
				if (game.tableCards.size() > 0) {
					boardView.giveTableToLastSeat();
					delay = 1.5F;
				}
				delayedEvents.add(8, delay);
				// applyScore runs right after event 8 is scheduled, before the scoring step it
				// starts has fired.
				game.applyScore();
			} else {
				game.startRound();
				delayedEvents.add(2, 0.6F);
			}
		} else {
			// wait for the tutorial before scheduling the computer move
			if (!game.tutorialMode || tutorial.isBlocking()) {
				// In tutorial mode, when isBlocking returns false nothing is scheduled here;
				// onUserAction then adds event 5 once the tutorial reports a draw action.
				delayedEvents.add(5, 1.0F);
			}
		}
	}

	private void playComputerMove() {
		boardView.resetSelections(false);
		game.enterTurnWait();
		int seat = game.currentSeat;
		// Only seats 1 and up with a cpuLevel above 0 are computed locally. Deal mode 2 computes
		// none, because those moves arrive through pollRemote.
		boolean auto = seat >= 1 && game.seats[seat].cpuLevel > 0;
		if (game.dealMode == 2) auto = false;
		if (auto) {
			ArrayList<Card> captured = new ArrayList<Card>();
			Card card = game.bestPlay(game.currentSeat, captured);
			CardPlay play = new CardPlay(card, captured);
			// Mode 1 sends each computed move so the other side can replay it.
			if (game.dealMode == 1) {
				AppGlobal app = ((AppGlobal) activity.getApplicationContext());
				app.networkSession.sendMove(play.toString(), game.currentSeatValue());
			}
			handlePlay(play, false);
		}
	}

	// ------------------------------

	private void pollRemote() {
		// Each poll first lets the session receive pending data.
		AppGlobal app = ((AppGlobal) activity.getApplicationContext());
		app.networkSession.receiveMessage();
		// In mode 2 while playing, a non-empty init string is the dealt game. It is loaded, seats
		// are rotated, slots are rebuilt, and event 1 starts the game.
		if (game.phase == GameState.STATE_PLAYING && game.dealMode == 2) {
			String data = app.networkSession.readInit();
			if (data != "") {
				// Locked on the controller because the game steps that share this state are
				// synchronized methods on it.
				synchronized (this) {
					game.load(data, true);
					game.rotateSeats();
					boardView.clearSlots();
					handView.updateSlots();
					// Start game
					delayedEvents.add(1, 0.1F);
				}
			}
		} else if (game.phase == GameState.STATE_WAITING) {
			int seat = game.currentSeat;
			if (seat >= 1) {
				boolean auto = game.seats[seat].cpuLevel > 0;
				// A move is read only for a seat with cpuLevel 0, or for any seat in mode 2.
				if (!auto || (auto && game.dealMode == 2)) {
					String data = app.networkSession.readMove(game.currentSeatValue());
					if (data != "") {
						if (data.equals("@ESCOBAENMANO"))
							handleEscobaInHand();
						else
							handlePlay(new CardPlay(data), true);
					}
				}
			}
		}
	}
	// ------------------------------

	/**
	 * Renders the board and game elements
	 */
	public void draw(Canvas canvas) {
		drawBoard(canvas);
		hud.draw(canvas);
	}

	/**
	 * Updates render objects before a new frame is drawn
	 */
	public void update() {
		// The phase is read once, so events added during this call are judged against the phase at
		// the start of the frame.
		int phase = game.phase;
		// The throttle restarts only after a poll, so polls keep the 50 spacing set by
		// pollThrottle.
		if (game.dealMode > 0 && pollThrottle.isElapsed(50L)) {
			pollRemote();
			pollThrottle.start();
		}
		if (game.tutorialMode) {
			tutorial.checkAdvance();
		}
		// Events 1 to 4 fire in any phase. Events 8 and 9 fire only at round end, and 5 to 7 only
		// outside it, so each group stays pending until the phase fits.
		if (delayedEvents.consumeIfExpired(1)) {
			postMessage(1, 0);//start-game
		}
		if (delayedEvents.consumeIfExpired(2)) {
			postMessage(2, 0);//next-turn
		}
		if (delayedEvents.consumeIfExpired(3)) {
			postMessage(3, 0);//show-score
		}
		if (delayedEvents.consumeIfExpired(4)) {
			postMessage(4, 0);//collect-table
		}
		if (phase == GameState.STATE_ROUND_END) {
			if (delayedEvents.consumeIfExpired(8)) {
				postMessage(8, 0);//end-game
			}
			if (delayedEvents.consumeIfExpired(9)) {
				postMessage(9, 0);//show-summary
			}
		} else {
			if (delayedEvents.consumeIfExpired(5)) {
				postMessage(5, 0);//computer-play
			}
			if (delayedEvents.consumeIfExpired(6)) {
				postMessage(6, 0);//next-stage
			}
			if (delayedEvents.consumeIfExpired(7)) {
				postMessage(7, 0);//start-turn
			}
		}
		hud.expireOld();
	}

	/**
	 * Draws the game board on a canvas
	 */
	public void drawBoard(Canvas canvas) {
		//table background
		if (settings.solidBack) {
			fillPaint.setColor(StatusBarHelper.resolveColor(settings.theme, 30));
			canvas.drawRect(0, 0, table.background.getWidth(), table.background.getHeight(), fillPaint);
		} else {
			canvas.drawBitmap(table.background, 0, 0, null);
		}
		// Outlines the table area while a card is dragged over it.
		if (boardView.draggingOverTable) {
			canvas.drawRoundRect(layout.bodyRect, layout.topPadding, layout.topPadding, borderPaint);
		}
		// At round end with the summary up, the table is drawn after the summary, so the summary
		// does not hide it.
		if (game.phase == GameState.STATE_ROUND_END && overlay.isVisible()) {
			overlay.draw(canvas);
			boardView.drawTable(canvas); // cards the see-cards button scatters show over the summary
		} else {
			boardView.drawTable(canvas);
			handView.draw(canvas);
			//draw escobaenmano button
			escobaButtonVisible = game.autoPlay
				&& game.phase == GameState.STATE_WAITING
				&& game.currentSeat == 0
				&& game.hasFifteen(0);
			// The escoba button shows only for seat 0, in auto play, while waiting, and when
			// hasFifteen(0) returns true.
			if (escobaButtonVisible) drawEscobaButton(canvas);
		}
		if (game.tutorialMode) {
			tutorial.draw(canvas);
		}
		if (game.onlineGame) {
			drawOptionButtons(canvas);
			chat.draw(canvas);
		}
		// corner button
		if (layout.hasCornerButton) {
			canvas.drawBitmap(table.cornerBitmap, layout.cornerRect.left, layout.cornerRect.top, labelPaint);
		}
	}

	/**
	 * Sends a simple message to the handler
	 */
	public void postMessage(int what, int arg1) {
		// Every step goes through the handler queue, so game steps run one at a time on the
		// handler's thread.
		Message message = new Message();
		message.what = what;
		message.arg1 = arg1;
		handler.sendMessage(message);
	}

	/**
	 * Sends a user card play message to the handler
	 */
	public void postPlay(Card card, ArrayList<Card> pile) {
		// Message 100 carries the play; the handler may forward it to the network and checks it
		// against the tutorial.
		Message message = new Message();
		message.what = 100;
		message.obj = new CardPlay(card, pile);
		handler.sendMessage(message);
	}

	/**
	 * Sends a delayed card play message to the handler
	 */
	public void scheduleDelayedPlay(CardPlay play) {
		Message message = new Message();
		message.what = 101;
		message.obj = play;
		// The delay is 1200 ms times the speed setting; for example, a speed of 0.5 gives 600 ms.
		// It uses the handler queue, so the play is not part of delayedEvents and is not saved
		// with the timers.
		handler.sendMessageDelayed(message, (long) (1200f * settings.speed));
	}

	/**
	 * Initializes the paints used for rendering
	 */
	public void initPaints() {
		AppGlobal app = ((AppGlobal) activity.getApplicationContext());
		fillPaint = new Paint(Paint.DITHER_FLAG);
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setDither(true);
		borderPaint.setColor(0xAAA6FF63);
		borderPaint.setStyle(Paint.Style.STROKE);
		// The stroke is one hundred fiftieth of the screen width, with a minimum of 2; for
		// example, a width of 600 gives 4.
		borderPaint.setStrokeWidth(Math.max(2, app.screenWidth / 150.0f));

		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setDither(true);
		labelPaint.setColor(0xFFA0A0A0);
		labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		labelPaint.setTextSize(24);
		labelPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Starts a new game
	 */
	public synchronized void startGame(GameActivity activity,
									   String savedGame, String savedCards, String savedTimers, int mode,
									   boolean online, boolean startTutorial) {
		// Settings are loaded and card size scaled before any collaborator is built. Every
		// collaborator is built before initGame, which uses them.
		this.activity = activity;
		this.context = activity;
		delayedEvents = new TimedEffectList();

		// load saved settings and scale card dimensions
		settings = new GameSettings();
		settings.loadAll(context);
		AppGlobal app = ((AppGlobal) activity.getApplicationContext());
		app.scaleCardSize(settings.cardSize);

		layout = new ScreenLayout(this);
		table = new TableRenderer(this);
		game = new GameState(this);
		boardView = new TableView(this);

		handView = new PlayerPanel(this);
		hud = new MessagePopups(this);
		overlay = new FinishScreen(this);
		tutorial = new TutorialOverlay(this);
		chat = new ChatOverlay(this);
		dialogs = new OnlineDialogs(this);

		// A null saved game marks a demo deal.
		boolean demoMode = savedGame == null;
		// playSound maps sound 0 to no id, so this call only loads the sound player.
		if (settings.sounds) playSound(0);
		initGame(savedGame, savedCards, savedTimers, demoMode, mode, online, startTutorial);
	}

	/**
	 * View on-draw implementation
	 */
	public void onDraw(Canvas canvas) {
		update();
		draw(canvas);
	}

	/**
	 * Automatically select card to play
	 */
	public synchronized void suggestCard() {
		// Picks the first card in seat 0's hand and posts it with no pile. handlePlay may then
		// look for a capture under the coins rule.
		GameState.Seat player = game.seats[0];
		if (player.hand.size() > 0) {
			Card c = player.hand.get(0);
			boardView.selectCard(c);
			postPlay(c, null);
		}
	}

	/**
	 * Reloads a new game or exits the activity
	 */
	public void exitOrRestart(final boolean exit) {
		if (exit) {
			activity.finish();
		} else {
			// Every branch starts a fresh deal with no save: mode 1 deals and sends again, mode 2
			// waits in pollRemote, and the local path keeps the online flag.
			if (game.dealMode > 0) {
				if (game.dealMode == 1) {
					// remote deal
					initGame(null, null, null,
						false, game.dealMode, false, false);
				} else {
					initGame(null, null, null,
						false, game.dealMode, false, false);
				}
			} else {
				initGame(null, null, null,
					false, game.dealMode, game.onlineGame, false);
			}
		}
	}

	/**
	 * Condition to confirm an exit from the activity
	 */
	public boolean confirmExit() {
		// An online game asks before exit unless the round has ended and with it the match.
		if (game.onlineGame) {
			// Returning false after showing the dialog tells the caller not to exit yet.
			boolean midRound = game.phase != GameState.STATE_ROUND_END;
			if (midRound || !game.isMatchOver()) {
				dialogs.confirmQuit();
				return false;
			}
		}
		return true;
	}

	/*
	 * Activity results
	 */
	public void onActivityResult(int requestCode,
								 int resultCode,
								 Intent intent) {
	}

	public void onStart() {
		// The dialogs worker follows the activity lifecycle only for online games.
		if (game.onlineGame) dialogs.worker.start();
	}

	public void onPause() {
		if (game.onlineGame) dialogs.worker.pause();
	}
	public void onResume() {
		if (game.onlineGame) dialogs.worker.resume();
	}

	public void onStop() {
		if (game.onlineGame) dialogs.worker.stop();
	}

	/**
	 * Handles a 'changed settings' event
	 */
	public void onPreferenceChanged(SharedPreferences prefs, String key) {
		// applyTheme runs for every key, so speed and card size are reapplied even when the key
		// changes neither.
		settings.onPreferenceChanged(context, prefs, key);
		applyTheme();

		// These keys change how cards are drawn, so the table bitmaps are rebuilt.
		if (key.equals("reverse") ||
			key.equals("theme") ||
			key.equals("cardsize")) {
			AchievementManager.incrementStat(context, "cnfreverse");
			// change card back options
			table.rebuild();
		}
		// A card size or deck change also rescales the cards on the board.
		if (key.equals("cardsize")) {
			boardView.rescale();
		}

		if (key.equals("theme")) {
			AchievementManager.incrementStat(context, "cnftheme");
		}

		if (key.equals("deck")) {
			AchievementManager.incrementStat(context, "cnfcards");
			boardView.rescale();
		}
	}

	/**
	 * Initialize user interface components with actual screen size
	 */
	public void onSizeChanged(int w, int h) {
		AppGlobal app = ((AppGlobal) activity.getApplicationContext());
		// Only portrait sizes replace the stored screen size; for example, 1080 by 1920 is taken
		// and 1920 by 1080 is ignored. Either way the layout below is rebuilt from the stored
		// size.
		if (w > 0 && h > 0 && h > w) {
			// reset screen sizes if changed
			if ((app.screenWidth != w || app.screenHeight != h)) {
				app.updateScreenSize(activity, w, h);
				app.scaleCardSize(settings.cardSize);
			}
		}
		// The layout comes first, since the rebuilds after it use its sizes.
		layout.layout();
		table.rebuild();
		boardView.rescale();
		boardView.init();
		handView.initPaints();
		overlay.init();
		hud.init();
		initPaints();
		handView.updateSlots();
		// The summary overlay was just re-initialized, so at round end the summary is scheduled
		// again unless event 9 is already pending.
		if (game.phase == GameState.STATE_ROUND_END && !delayedEvents.isActive(9)) {
			delayedEvents.add(9, 0.3F); // SHOW_SUMMARY
		}
	}

	/**
	 * Process motion event
	 */
	public boolean onTouchEvent(MotionEvent me) {
		// Touch order: tutorial, option buttons, chat, escoba button, corner button, hand, table
		// and then the summary. The first handler that returns true stops the rest.
		if (game.tutorialMode) {
			boolean processed = tutorial.onTouch(me);
			if (processed) return processed;
		}

		// tool-bar buttons
		boolean onlineGame = game.onlineGame;
		if (onlineGame && optionButtons != null) {
			synchronized (lock) {
				// A hit posts message 300 with the button id in arg1.
				boolean b = optionButtons.onTouch(me, handler, 300);
				if (b) return b;
			}
		}

		if (onlineGame) {
			boolean b = chat.handleTouch(me);
			if (b) return b;
		}

		if (escobaButtonVisible) {
			synchronized (lock) {
				if (escobaButtons != null) {
					// A hit posts message 200, which sends the escoba marker in network modes and
					// sweeps the hand.
					boolean b = escobaButtons.onTouch(me, handler, 200);
					if (b) {
						return b;
					}
				}
			}
		}

		// The corner button opens the menu, but the touch still goes on to the hand and the table.
		if (layout.hasCornerButton
			&& layout.cornerRect != null &&
			layout.cornerRect.contains(me.getX(), me.getY())) {
			activity.showOptionsMenu();
		}

		// player cards
		boolean b;
		b = handView.onTouchEvent(me);
		if (b) return b;

		// table cards
		b = boardView.handleTouch(me);
		if (b) return b;

		// summary screen
		b = overlay.onTouch(me);
		if (b) return b;
		return false;
	}

	/**
	 * Initializes game state and user interface
	 */
	public synchronized void initGame(String savedGame, String savedCards, String savedTimers,
									  boolean demo, int mode, boolean online, boolean startTutorial) {
		// Pending events from the last game are dropped, and the speed scale is set before new
		// ones are added.
		delayedEvents.clear();
		delayedEvents.setScale(settings.speed);

		if (savedGame == null) {
			if (mode > 0) {
				AppGlobal app = ((AppGlobal) activity.getApplicationContext());
				// Mode 1 deals here and sends the game. Mode 2 only waits for it in
				// pollRemote.
				if (mode == 1) {
					game.dealRound(settings, demo, mode);
					boardView.clearSlots();
					String data = game.serialize();
					app.networkSession.sendInit(data);
					// start game
					delayedEvents.add(1, 0.3F);
				} else {
					game.phase = GameState.STATE_PLAYING;
					game.dealMode = 2;
				}
				// Started in both remote modes so polling waits one interval after the deal.
				pollThrottle.start();

			} else if (online) {
				AppGlobal app = ((AppGlobal) activity.getApplicationContext());
				RoomList.RoomEntry entry = app.onlineSession.getCurrentRoom();
				if (entry != null) {
					// The online seat count comes from the current room when there is one.
					settings.numPlayers = entry.players.players.length;
				}
				dialogs.setGame(app.onlineSession.getSessionId(), entry == null ? 0 : entry.roomId);
				// Online games deal locally with mode 0 and are then flagged online.
				game.dealRound(settings, demo, 0);
				game.onlineGame = true;
				boardView.clearSlots();
				delayedEvents.add(1, 0.1F);
			} else {
				// single new game
				game.dealRound(settings, demo, mode);
				boardView.clearSlots();
				delayedEvents.add(1, 0.1F);
			}
		} else {
			// startTutorial loads the saved game into tutorial mode. Otherwise board slots and pending
			// timed events are restored as saved.
			if (startTutorial) {
				game.load(savedGame, false);
				game.tutorialMode = true;
				boardView.clearSlots();
				tutorial.show();
			} else {
				game.load(savedGame, true);
				boardView.loadState(savedCards);
				// Timers resume from the saved string, and a mode above 0 overrides the saved deal
				// mode.
				delayedEvents.restoreFromString(savedTimers);
				if (mode > 0) game.dealMode = mode;
				// A save taken at round end needs the summary shown again unless it is already
				// pending.
				if (game.phase == GameState.STATE_ROUND_END && !delayedEvents.isActive(9)) {
					delayedEvents.add(9, 0.3F); // SHOW_SUMMARY
				}
			}
		}
		overlay.hide();
	}

	/**
	 * Saves the game state so it can be continued
	 */
	public void saveContinueState() {
		// Nothing is saved in tutorial mode, in the initial state, in online games, or in deal mode
		// before round end.
		if (game.tutorialMode || game.isInitialState()) {
			return;
		}
		if (game.onlineGame || (game.dealMode >= 1 && game.phase != GameState.STATE_ROUND_END)) {
			return;
		}
		GameStats stats = new GameStats();
		// The deal-mode and match-over flags are stored with the serialized game, board and
		// timers.
		stats.saveContinueState(context, game.serialize(),
			boardView.saveState(),
			delayedEvents.serialize(),
			game.dealMode > 0,
			game.isMatchOver());
	}

	// single sound player instance, prevents multiple loads of sound
	public void playSound(int sound) {
		if (settings.sounds) {
			// The shared player is created and loaded on first use, so any sound number, even one
			// with no id, ensures it is ready.
			if (!SoundPlayer.isLoaded()) {
				SoundPlayer.create();
				SoundPlayer.load(context);
				SoundPlayer.prepare();
			}
			int id = 0;
			float vol = 1.0f;
			if (sound == 1) {
				// Sound 1 picks an id from 1 to 4 at random.
				id = random.nextInt(4) + 1;
			} else if (sound == 2) {
				id = 6;
			} else if (sound == 3) {
				id = random.nextInt(1) + 5;
			} else if (sound == 4) {
				id = random.nextInt(1) + 10;
			} else if (sound == 5) {
				id = 11;
			} else if (sound == 6) {
				id = 12;
			} else if (sound == 7) {
				id = 13;
			} else if (sound == 8) {
				id = 14;
			} else if (sound == 9) {
				id = 15;
			}
			// Sound numbers with no mapping leave id at 0 and play nothing.
			if (id > 0) {
				SoundPlayer.play(id, vol);
			}
		}
	}

	public void onUserAction(int action) {
		// Tutorial actions restart play: playing a card schedules event 1, and drawing a card
		// schedules the computer move.
		if (action == TutorialOverlay.ACTION_PLAY_CARD) {
			delayedEvents.add(1, 0.1F);
		} else if (action == TutorialOverlay.ACTION_DRAW_CARD) {
			delayedEvents.add(5, 1.0F);
		}
	}

	public synchronized void applyTheme() {
		// Reapplies the speed setting to delayedEvents and refreshes hand slots and card size
		// after a settings change.
		delayedEvents.setScale(settings.speed);
		handView.updateSlots();
		AppGlobal app = ((AppGlobal) activity.getApplicationContext());
		// set common card size
		app.scaleCardSize(settings.cardSize);
	}
}
