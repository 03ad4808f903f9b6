/*
 * Holds the full state of a card match for up to four seats: the draw deck, the table, each seat's
 * hand and captured pile, turn order, match limits and rule flags. dealRound and shuffleDeck
 * prepare a round; playCard, sweepTable and addCapturedCards move cards between hands, table and
 * piles; applyScore adds a computed RoundScore into the seat totals. serialize and load turn the
 * state into a "|"-separated string prefixed by a checksum and back, with each seat's own fields
 * separated by "¡". RoundScore is an inner class that reads the enclosing instance's seats, so it
 * must be built from the same GameState it scores. Many of the state-changing methods are
 * synchronized on the GameState.
 */
package com.dorreza.escoba;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import app.consent.AppUtils;
import app.menu.GameSettings;

import java.util.ArrayList;
import java.util.Collections;

public class GameState {
    /**
     * Values held in phase; serialize writes phase as a plain number and load reads it back, so
     * these values are part of the saved format.
     */
    public static int STATE_PLAYING = 0;
    public static int STATE_START = 1;
    public static int STATE_WAITING = 2;
    public static int STATE_ROUND_END = 3;

    /**
     * A match counts as long when its round limit reaches 5 or its point limit reaches 15; both
     * isLongMatch methods compare against these.
     */
    public final int longMatchRounds = 5;
    public final int longMatchPoints = 15;
    public final int minLevel = 1;
    public final int doubleLevel = 2;
    public final boolean debug = false;

    /**
     * One seat at the table. The hand is what the seat can still play, the pile is what it has
     * captured, points are this round's sweep points, and totalScore carries over between rounds
     * of a match.
     */
    public class Seat {
        public int cpuLevel;
        public String label;
        /**
         * Set only by rotateSeats to the seat's index before rotation, and not part of the saved
         * string; currentSeatValue maps back through it.
         */
        public int position;
        public ArrayList<Card> pile;
        public ArrayList<Card> hand;
        public int points;
        public int totalScore;
        /**
         * Set to 3 by sweepTable, lowered by consumePending and cleared by startRound; while it is
         * above zero, advanceTurn can skip this seat.
         */
        public int pendingDraws;

        public Seat() {
            cpuLevel = 0;
            label = "";
            position = 0;
            pile = new ArrayList<>();
            hand = new ArrayList<>();
            points = 0;
            totalScore = 0;
            pendingDraws = 0;
        }

        /**
         * Writes seven fields, each followed by "¡"; card lists use ";" inside a field. With an
         * empty pile and hand the output looks like "0¡¡¡¡0¡0¡0¡", and Java's split drops only the
         * trailing empty string, so load still sees seven fields.
         */
        private synchronized String serializeSeat() {
            String output =
                this.cpuLevel + "¡" +
                    this.label + "¡" +
                    cardsToString(this.pile) + "¡" +
                    cardsToString(this.hand) + "¡" +
                    this.points + "¡" +
                    this.totalScore + "¡" +
                    this.pendingDraws + "¡";
            return output;
        }

        /**
         * Called by shuffleDeck with isFirstDeal, so totals survive between rounds and are cleared
         * only when a new match is dealt. cpuLevel, label and pendingDraws are left as they are.
         */
        public void reset(boolean clearTotalScore) {
            this.pile.clear();
            this.hand.clear();
            this.points = 0;
            if (clearTotalScore) {
                this.totalScore = 0;
            }
        }

        /**
         * Returns 0 on success and -1 when fewer than six fields are present or a number fails to
         * parse. Empty input and unknown versions return 0 and leave the seat unchanged. Fields
         * are assigned as they are read, so a failure partway leaves the earlier ones already
         * overwritten.
         */
        public synchronized int load(String seatSerialized, int version) {
            if (TextUtils.isEmpty(seatSerialized)) {
                return 0;
            }

            if (version == 1 || version == 2) {
                try {
                    // The backslashes escape the separator for the regex, so it is matched
                    // literally.
                    String[] fields = seatSerialized.split("\\¡");
                    if (fields.length >= 6) {
                        this.cpuLevel = Integer.parseInt(fields[0]);
                        this.label = fields[1];
                        parseCards(fields[2], this.pile);
                        parseCards(fields[3], this.hand);
                        this.points = Integer.parseInt(fields[4]);
                        this.totalScore = Integer.parseInt(fields[5]);
                        // The seventh field is optional; a six-field string keeps the seat's
                        // current pendingDraws.
                        if (fields.length >= 7) {
                            this.pendingDraws = Integer.parseInt(fields[6]);
                        }
                        return 0;
                    } else {
                        return -1;
                    }
                } catch (Exception ignored) {
                    return -1;
                }
            }
            return 0;
        }

        /**
         * Returns the first hand index whose card matches target by Card.matches, or -1 when none
         * does.
         */
        public int indexOfCard(Card target) {
            for (int i = 0; i < this.hand.size(); i++) {
                Card cardToTest = this.hand.get(i);
                if (cardToTest.matches(target)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Supplies the random source, Android context and activity used for shuffling, seating, stats
     * and the rate prompt.
     */
    private GameController controller;

    /**
     * When true, dealRound skips recording stats.
     */
    public boolean onlineGame = false;
    public int dealMode = 0; // 0 = local, 1 = networked
    /**
     * Reset to false by both dealRound and load.
     */
    public boolean tutorialMode = false;

    /**
     * Number of seats in use; the seats array always has four entries, and only the first
     * playerCount take part in play, saving and scoring.
     */
    public int playerCount;
    /**
     * In team mode seats 0 and 2 score as team 0 and seats 1 and 3 as team 1.
     */
    public boolean fourPlayerTeams;
    public int phase;
    public int dealer;
    public int currentSeat;
    /**
     * The seat that last captured from the table or swept its hand.
     */
    public int lastSeat;
    /**
     * Counter handed out by nextActionId and reset by startRound.
     */
    public int actionCount;
    /**
     * roundLimit and pointLimit use 0 for no limit; roundCount is raised once per round by
     * applyScore.
     */
    public int roundLimit;
    public int pointLimit;
    public int roundCount;
    /**
     * These three flags are copied from the settings on the first deal only and are saved with the
     * game.
     */
    public boolean allowEscobaRule;
    public boolean allowCoinsRule;
    public boolean autoPlay;

    /**
     * Cards still to be drawn, in draw order; drawCard takes from index 0.
     */
    public ArrayList<Card> deck;
    /**
     * Copy of the shuffled order made at deal time; it is not written by serialize.
     */
    public ArrayList<Card> initialDeck;
    public ArrayList<Card> tableCards;

    /**
     * Always four Seat objects; rotateSeats reorders these references, so a seat's index can
     * change during a match.
     */
    public Seat[] seats;

    /**
     * The defaults set here are the values isInitialState looks for.
     */
    GameState(GameController controller) {
        this.playerCount = 2;
        this.fourPlayerTeams = false;
        this.phase = STATE_PLAYING;
        this.dealer = 0;
        this.currentSeat = 0;
        this.lastSeat = 0;
        this.actionCount = 0;
        this.roundLimit = 0;
        this.pointLimit = 0;
        this.roundCount = 0;
        this.allowEscobaRule = false;
        this.allowCoinsRule = false;
        this.autoPlay = false;
        this.deck = new ArrayList<>();
        this.initialDeck = new ArrayList<>();
        this.tableCards = new ArrayList<>();
        this.seats = new Seat[4];
        this.controller = controller;

        for (int i = 0; i < 4; i++) {
            this.seats[i] = new Seat();
        }
    }

    /**
     * Records the finished game's stats, then raises achievement counters and the rate prompt for
     * entry 0, which is seat 0 or, in team mode, the team of seats 0 and 2. The context argument
     * is the GameState being scored.
     */
    private synchronized void checkWinAchievements(RoundScore roundScore, GameState context) {
        GameStats gameStats = new GameStats();
        gameStats.recordGame(controller.context, context, roundScore);

        if (roundScore.isLongMatch() && roundScore.isMatchOver() && roundScore.isTopSeat(0)) {
            if (context.playerCount == 4) {
                AchievementManager.incrementStat(controller.context, "win3opp");
                // Counts across all four seats; the counter is raised only when exactly three of
                // them have cpuLevel 3.
                int hardOpponents = 0;
                for (int seatIndex = 0; seatIndex < context.seats.length; seatIndex++) {
                    if (context.seats[seatIndex].cpuLevel == 3) {
                        hardOpponents++;
                    }
                }
                if (hardOpponents == 3) {
                    AchievementManager.incrementStat(controller.context, "win3opphard");
                }
                // Same count for cpuLevel 4, again requiring exactly three such seats.
                int extremeOpponents = 0;
                for (int seatIndex = 0; seatIndex < context.seats.length; seatIndex++) {
                    if (context.seats[seatIndex].cpuLevel == 4) {
                        extremeOpponents++;
                    }
                }
                if (extremeOpponents == 3) {
                    AchievementManager.incrementStat(controller.context, "win3oppextr");
                }
            }
        }

        // The thresholds add up, so 7 base points raise all three counters.
        if (roundScore.players[0].basePoints >= 5) {
            AchievementManager.incrementStat(controller.context, "escobas5");
        }
        if (roundScore.players[0].basePoints >= 6) {
            AchievementManager.incrementStat(controller.context, "escobas6");
        }
        if (roundScore.players[0].basePoints >= 7) {
            AchievementManager.incrementStat(controller.context, "escobas7");
        }

        if (roundScore.isLongMatch() && roundScore.isMatchOver()) {
            if (context.dealMode >= 1) {
                AchievementManager.incrementStat(controller.context, "bluetooth");
            }
        }

        // Only the sign of the net score matters, and the rate prompt is called at most once.
        // E.g. all coins (+1) and a lost game (-1) make 0, so nothing is called.
        int rateDelta = 0;
        // Coin cards are those of suit 1; with ranks 8 and 9 removed from each suit, 10 means
        // every one of them was captured, and 4 sevens means every seven.
        if (roundScore.players[0].coinBonus == 10) {
            AchievementManager.incrementStat(controller.context, "allcoins");
            rateDelta++;
        }
        if (roundScore.players[0].sevenBonus == 4) {
            AchievementManager.incrementStat(controller.context, "allsevens");
            rateDelta++;
        }

        if (roundScore.isMatchOver()) {
            if (roundScore.isTopSeat(0)) {
                rateDelta++;
            } else {
                rateDelta--;
            }
        }

        if (roundScore.players[0].basePoints >= 3) {
            rateDelta++;
        }

        if (rateDelta != 0) {
            // The rate prompt lives on the application object, reached through the activity's
            // application context.
            AppGlobal appGlobal = (AppGlobal) controller.activity.getApplicationContext();
            if (rateDelta > 0) {
                appGlobal.ratePrompt.markGood();
            } else {
                appGlobal.ratePrompt.markBad();
            }
        }
    }

    /**
     * Records that a game started; dealRound passes whether this is the first round and whether
     * the match is long.
     */
    private synchronized void reportStats(boolean isMatchStart, boolean isLongMatch) {
        GameStats gameStats = new GameStats();
        gameStats.recordGameStart(controller.context, isMatchStart, isLongMatch);
    }

    /**
     * Writes each card's toString followed by ";", e.g. two cards become "X;Y;"; null or empty
     * lists give an empty string. parseCards reverses it.
     */
    private String cardsToString(ArrayList<Card> cards) {
        String data = "";
        if (cards == null || cards.size() == 0) {
            return data;
        }
        for (int index = 0; index < cards.size(); index++) {
            data = data + cards.get(index).toString() + ";";
        }
        return data;
    }

    /**
     * The token "4p" marks four seats in team mode; any other token is read as a number, and a bad
     * one throws into load's catch, giving -4.
     */
    private void parsePlayerCount(String token) {
        if (token.equals("4p")) {
            this.playerCount = 4;
            this.fourPlayerTeams = true;
        } else {
            this.playerCount = Integer.parseInt(token);
            this.fourPlayerTeams = false;
        }
    }

    /**
     * Clears the deck, table and every seat's cards, then builds a fresh shuffled deck. Totals are
     * cleared only when applyPreferences is true. No cards are dealt to hands or table here.
     */
    private void shuffleDeck(boolean applyPreferences) {
        this.deck.clear();
        this.initialDeck.clear();
        this.tableCards.clear();

        for (int seatIndex = 0; seatIndex < 4; seatIndex++) {
            this.seats[seatIndex].reset(applyPreferences);
        }

        ArrayList<Card> workingDeck = new ArrayList<>();
        // Creates the cards for indices 1 to 48 and drops every one whose rank is 8 or 9.
        for (int cardIndex = 1; cardIndex <= 48; cardIndex++) {
            Card candidate = Card.fromIndex(cardIndex);
            boolean keepCard = !(candidate.rank == 8 || candidate.rank == 9);
            if (keepCard) {
                workingDeck.add(candidate);
            }
        }

        // Each pass moves one randomly chosen remaining card to the deck, so every card appears
        // exactly once and any order is equally likely for a uniform nextInt.
        while (!workingDeck.isEmpty()) {
            int pick = controller.random.nextInt(workingDeck.size());
            this.deck.add(workingDeck.get(pick));
            workingDeck.remove(pick);
        }

        this.initialDeck.addAll(this.deck);
    }

    /**
     * Clears destination first, so loaded lists replace the old contents. Empty tokens, such as
     * the one after a trailing ";", are skipped.
     */
    private void parseCards(String data, ArrayList<Card> destination) {
        destination.clear();
        if (data == null || data.length() == 0) {
            return;
        }
        String[] tokens = data.split(";");
        if (tokens != null) {
            for (int index = 0; index < tokens.length; index++) {
                String token = tokens[index];
                if (token != null && token.length() > 0) {
                    destination.add(new Card(tokens[index]));
                }
            }
        }
    }

    /**
     * Writes
     * checksum|version|players|phase|dealer|currentSeat|lastSeat|actionCount|roundLimit|pointLimit|roundCount|escoba|coins|autoPlay|deck|table|seat0|...,
     * one seat field per seat in use. Version 2 is the one that carries the autoPlay field.
     */
    public synchronized String serialize() {
        String output = "";

        int version = 2;

        output += "" + version + "|";

        // Team mode is written as "4p" instead of a count, since four seats alone would not tell
        // load whether teams are on.
        if (this.fourPlayerTeams) {
            output += "4p" + "|";
        } else {
            output += "" + this.playerCount + "|";
        }

        output += phase + "|" +
            this.dealer + "|" +
            this.currentSeat + "|" +
            this.lastSeat + "|" +
            this.actionCount + "|" +
            this.roundLimit + "|" +
            this.pointLimit + "|" +
            this.roundCount + "|" +
            (this.allowEscobaRule ? "1" : "0") + "|" +
            (this.allowCoinsRule ? "1" : "0") + "|" +
            (this.autoPlay ? "1" : "0") + "|" +
            cardsToString(this.deck) + "|" +
            cardsToString(this.tableCards) + "|";
        for (int seatIndex = 0; seatIndex < this.playerCount; seatIndex++) {
            output += this.seats[seatIndex].serializeSeat() + "|";
        }
        // The checksum covers everything after its own "|" separator, the same span load
        // recomputes it over.
        int checkSum = AppUtils.checksum(output);
        return checkSum + "|" + output;
    }

    /**
     * Starts a round from the dealer: the first seat to act is the one after the dealer, action
     * ids restart at 0, and pending draws are cleared on all four seats.
     */
    public synchronized void startRound() {
        this.phase = STATE_START;
        this.actionCount = 0;
        this.currentSeat = nextSeat(this.dealer);

        for (int seatIndex = 0; seatIndex < this.seats.length; seatIndex++) {
            this.seats[seatIndex].pendingDraws = 0;
        }
    }

    public synchronized void enterRoundEnd() {
        this.phase = STATE_ROUND_END;
    }

    public synchronized void enterTurnWait() {
        this.phase = STATE_WAITING;
    }

    /**
     * On the first deal, seat count, cpu levels, dealer, limits and rule flags come from the
     * settings and roundCount restarts; on later deals only the dealer moves on one seat. In both
     * cases the deck is reshuffled and play starts after the dealer. Seat 0's cpuLevel is not set
     * here.
     */
    public synchronized void dealRound(GameSettings settings, boolean isFirstDeal, int mode) {
        this.tutorialMode = false;
        this.phase = STATE_PLAYING;

        if (isFirstDeal) {
            // A numPlayers of 40 selects four seats in team mode.
            if (settings.numPlayers == 40) {
                this.playerCount = 4;
                this.fourPlayerTeams = true;
            } else {
                this.playerCount = settings.numPlayers;
                this.fourPlayerTeams = false;
            }

            for (int seatIndex = 1; seatIndex < this.playerCount; seatIndex++) {
                this.seats[seatIndex].cpuLevel = settings.getIaLevel(seatIndex);
            }

            // In team mode settings level 2 goes to seat 1 and level 1 to seat 2; seat 3 keeps
            // level 3.
            if (fourPlayerTeams) {
                this.seats[1].cpuLevel = settings.getIaLevel(2);
                this.seats[2].cpuLevel = settings.getIaLevel(1);
                this.seats[3].cpuLevel = settings.getIaLevel(3);
            }

            this.dealMode = mode;
            if (mode == 1) { /* Bluetooth mode */
                // cpuLevel 0 marks the seat rotateSeats turns to; in team mode it goes to the
                // partner at seat 2.
                this.seats[1].cpuLevel = 0;
                // The remaining seats take the settings levels shifted down by one, because seat 1
                // now holds the second human.
                for (int seatIndex = 2; seatIndex < this.playerCount; seatIndex++) {
                    this.seats[seatIndex].cpuLevel = settings.getIaLevel(seatIndex - 1);
                }
                if (fourPlayerTeams) {
                    this.seats[1].cpuLevel = settings.getIaLevel(1);
                    this.seats[2].cpuLevel = 0;
                    this.seats[3].cpuLevel = settings.getIaLevel(2);
                }
                if (this.playerCount >= 3 && !fourPlayerTeams) {
                    // Twenty random swaps among seats 1 to playerCount-1 spread the levels,
                    // including the 0, over those seats. nextInt(playerCount - 1) + 1 never gives
                    // 0, so seat 0 keeps its level; with three seats it picks 1 or 2.
                    for (int swapAttempt = 0; swapAttempt < 20; swapAttempt++) {
                        int first = controller.random.nextInt(this.playerCount - 1) + 1;
                        int second = controller.random.nextInt(this.playerCount - 1) + 1;
                        if (first != second) {
                            int temp = this.seats[first].cpuLevel;
                            this.seats[first].cpuLevel = this.seats[second].cpuLevel;
                            this.seats[second].cpuLevel = temp;
                        }
                    }
                }
            }

            this.dealer = controller.random.nextInt(this.playerCount);
            this.roundCount = 0;
            this.roundLimit = settings.totalRounds;
            this.pointLimit = settings.totalPoints;
            this.allowEscobaRule = settings.escobaByHand;
            this.allowCoinsRule = settings.renounceRule;
            this.autoPlay = settings.escobaInHand;
        } else {
            this.dealer = nextSeat(this.dealer);
        }

        // Passing isFirstDeal clears totals only when a new match starts.
        shuffleDeck(isFirstDeal);
        this.currentSeat = nextSeat(this.dealer);

        if (!onlineGame && this.dealMode == 0) {
            // Stats are recorded only for local games that are not online.
            reportStats(this.roundCount == 0, isLongMatch());
        }
    }

    /**
     * Moves to the next seat. With autoPlay on in the waiting phase, a seat with pending draws
     * uses up one and is skipped by a recursive call; each call lowers a count, so the recursion
     * ends even if every seat has draws left. A seat swept with 3 can be skipped up to three
     * times.
     */
    public void advanceTurn() {
        this.currentSeat = nextSeat(this.currentSeat);
        if (this.autoPlay && this.phase == STATE_WAITING) {
            if (hasPendingDraw(this.currentSeat)) {
                consumePending(this.currentSeat);
                advanceTurn();
            }
        }
    }

    /**
     * Returns the cards that CpuPlayer.chooseCapture, at level 3 and with a one-card hand, puts in
     * the list, or null when no card is given, the table is empty, nothing is found or the list
     * stays empty.
     */
    public ArrayList<Card> findCaptures(Card cardToDrop) {
        ArrayList<Card> bestCombination = null;
        if (cardToDrop != null && this.tableCards.size() != 0) {
            ArrayList<Card> handSnapshot = new ArrayList<>();
            handSnapshot.add(cardToDrop);
            bestCombination = new ArrayList<>();
            CpuPlayer cpuPlayer = new CpuPlayer(controller);
            boolean found = cpuPlayer.chooseCapture(3, handSnapshot, bestCombination) != null;
            if (!found || bestCombination.size() <= 0) {
                bestCombination = null;
            }
        }
        return bestCombination;
    }

    /**
     * Returns the current counter and then raises it, so the first id after startRound is 0.
     */
    synchronized public int nextActionId() {
        return this.actionCount++;
    }

    /**
     * With captured cards, each one moves to the seat's pile and leaves the table if it is found
     * there, then the played card joins the pile and the seat becomes lastSeat; without a capture
     * the played card goes onto the table. The played card is removed from the hand last.
     */
    synchronized public boolean playCard(int seatIndex, Card cardToDrop, ArrayList<Card> capturedCards, int points) {
        boolean capturedRound = false;
        Seat targetSeat = this.seats[seatIndex];

        boolean hasCapture = capturedCards != null && capturedCards.size() > 0;
        if (hasCapture) {
            this.lastSeat = seatIndex;
            for (int i = 0; i < capturedCards.size(); i++) {
                Card capturedCard = capturedCards.get(i);
                targetSeat.pile.add(capturedCard);
                int idx = indexOnTable(capturedCard);
                if (idx >= 0 && idx < this.tableCards.size()) {
                    this.tableCards.remove(idx);
                }
            }
            if (cardToDrop != null) {
                targetSeat.pile.add(cardToDrop);
            }
        } else {
            this.tableCards.add(cardToDrop);
        }

        if (cardToDrop != null) {
            int handIdx = targetSeat.indexOfCard(cardToDrop);
            if (handIdx >= 0 && handIdx < targetSeat.hand.size()) {
                targetSeat.hand.remove(handIdx);
            }
        }

        // Emptying the table scores points when it is at least 1, else 1; e.g. points 2
        // adds 2. The true result reports that the table was cleared.
        if (this.tableCards.size() == 0) {
            if (points >= 1) {
                targetSeat.points += points;
            } else {
                targetSeat.points += 1;
            }
            capturedRound = true;
        }

        return capturedRound;
    }

    /**
     * Moves the seat's whole hand into its pile, adds 3 points, makes it lastSeat and gives it 3
     * pending draws; the table is left as it is.
     */
    synchronized public void sweepTable(int seatIndex) {
        this.lastSeat = seatIndex;
        Seat targetSeat = this.seats[seatIndex];
        targetSeat.pendingDraws = 3;
        for (int cardIndex = 0; cardIndex < targetSeat.hand.size(); cardIndex++) {
            Card card = targetSeat.hand.get(cardIndex);
            targetSeat.pile.add(card);
        }
        targetSeat.hand.clear();
        targetSeat.points += 3;
    }

    /**
     * Moves cards from the table to the seat's pile, without changing lastSeat or points; a card
     * not found on the table still goes to the pile.
     */
    synchronized public void addCapturedCards(int seatIndex, ArrayList<Card> cards) {
        Seat targetSeat = this.seats[seatIndex];
        for (int cardIndex = 0; cardIndex < cards.size(); cardIndex++) {
            Card capturedCard = cards.get(cardIndex);
            targetSeat.pile.add(capturedCard);
            int idx = indexOnTable(capturedCard);
            if (idx >= 0 && idx < this.tableCards.size()) {
                this.tableCards.remove(idx);
            }
        }
    }

    /**
     * Scores the current state without changing it; only applyScore adds to the totals.
     */
    synchronized public RoundScore computeScore(boolean checkAchievements) {
        RoundScore roundScore = this.newRoundScore();
        if (checkAchievements) {
            checkWinAchievements(roundScore, this);
        }
        return roundScore;
    }

    synchronized public void applyScore() {
        // roundCount goes up before computeFrom, so isMatchOver sees the round just finished.
        this.roundCount++;
        RoundScore roundScore;
        if (this.fourPlayerTeams) {
            roundScore = new RoundScore(2);
        } else {
            roundScore = new RoundScore(this.playerCount);
        }
        // seatScore in this RoundScore holds each seat's total from before the additions below.
        roundScore.computeFrom(this);
        // Each team's total is added to both of its seats, e.g. team 0 scoring 4 raises seats 0
        // and 2 by 4 each, so partners always carry the same totalScore. Running this twice for
        // one round would count the round twice.
        if (this.fourPlayerTeams) {
            this.seats[0].totalScore += roundScore.players[0].total;
            this.seats[1].totalScore += roundScore.players[1].total;
            this.seats[2].totalScore += roundScore.players[0].total;
            this.seats[3].totalScore += roundScore.players[1].total;
        } else {
            for (int seatIndex = 0; seatIndex < Math.min(this.playerCount, roundScore.players.length); seatIndex++) {
                this.seats[seatIndex].totalScore += roundScore.players[seatIndex].total;
            }
        }
    }

    /**
     * Takes from the front of the deck and returns null once it is empty.
     */
    synchronized public Card drawCard() {
        if (this.deck.isEmpty()) {
            return null;
        }
        Card drawn = this.deck.get(0);
        this.deck.remove(0);
        return drawn;
    }

    /**
     * Has two entries in team mode and one per seat otherwise, filled from the current state.
     */
    public RoundScore newRoundScore() {
        RoundScore roundScore;
        if (this.fourPlayerTeams) {
            roundScore = new RoundScore(2);
        } else {
            roundScore = new RoundScore(this.playerCount);
        }
        roundScore.computeFrom(this);
        return roundScore;
    }

    /**
     * Scores one round. players is indexed by seat, or in team mode by team (0 for seats 0 and 2,
     * 1 for seats 1 and 3).
     */
    public class RoundScore {

        public class PlayerScore {
            /**
             * basePoints sums the seats' sweep points; the next three count captured sevens of
             * suit 1, sevens and suit-1 cards; cardCount counts every captured card.
             */
            public int basePoints = 0;
            public int sevenOfCoinsBonus = 0;
            public int sevenBonus = 0;
            public int coinBonus = 0;
            public int cardCount = 0;
            /**
             * primeBonus, coinScore and cardScore are 1 when the point is awarded and 2 when an
             * even split is marked but not scored.
             */
            public int primeBonus = 0;
            public int coinScore = 0;
            public int cardScore = 0;
            public int aceBonus = 0;
            public int scopaLikeBonus = 0;
            public int total = 0;
            /**
             * The seat's totalScore at the moment computeFrom ran.
             */
            public int seatScore = 0;

            public int getSeatScore() {
                return this.seatScore;
            }
        }

        RoundScore(int players) {
            this.players = null;
            this.roundCount = 0;
            this.roundLimit = 0;
            this.pointLimit = 0;
            this.players = new PlayerScore[players];
            for (int seatIndex = 0; seatIndex < players; seatIndex++) {
                this.players[seatIndex] = new PlayerScore();
            }
        }

        /**
         * Adds into the players entries rather than setting them, so each RoundScore must be
         * filled once. Total is base points plus sevens of suit 1, plus one point each for having
         * the most sevens, suit-1 cards and captured cards; a player tied for the most also gets
         * the point.
         */
        public void computeFrom(GameState context) {
            // roundLimit, pointLimit and roundCount are copied from the game; isMatchOver
            // compares these.
            this.roundLimit = context.roundLimit;
            this.pointLimit = context.pointLimit;
            this.roundCount = context.roundCount;

            int seatIndex;
            for (seatIndex = 0; seatIndex < context.playerCount; seatIndex++) {
                Seat seat = GameState.this.seats[seatIndex];
                PlayerScore playerScore;
                if (GameState.this.fourPlayerTeams && seatIndex >= 2) {
                    int teamId = (seatIndex == 2) ? 0 : 1;
                    playerScore = this.players[teamId];
                } else {
                    playerScore = this.players[seatIndex];
                }

                // In team mode only seats 0 and 1 set seatScore; partners carry the same total
                // after applyScore.
                if (!GameState.this.fourPlayerTeams || seatIndex == 0 || seatIndex == 1) {
                    playerScore.seatScore = seat.totalScore;
                }

                playerScore.basePoints += seat.points;
                for (int cardIndex = 0; cardIndex < seat.pile.size(); cardIndex++) {
                    Card card = seat.pile.get(cardIndex);
                    if (card.suit == 1) {
                        if (card.rank == 7) {
                            playerScore.sevenOfCoinsBonus++;
                        }
                    }
                    if (card.rank == 7) {
                        playerScore.sevenBonus++;
                    }
                    if (card.suit == 1) {
                        playerScore.coinBonus++;
                    }
                    playerScore.cardCount++;
                }
            }

            int players = context.playerCount;
            // With two players and GameSettings.verbose on, an exact even split earns no point: 2
            // sevens each, 5 suit-1 cards each or 20 cards each. E.g. sevens 2 and 2: with the
            // flag both get primeBonus 2 and no point; without it both get 1 and a point.
            boolean noPointOnEvenSplit = players == 2 && GameSettings.verbose;
            for (int index = 0; index < this.players.length; index++) {
                PlayerScore playerScore = this.players[index];
                playerScore.total += (playerScore.basePoints + playerScore.sevenOfCoinsBonus);

                if (playerScore.sevenBonus == this.maxSevens()) {
                    if (!noPointOnEvenSplit || playerScore.sevenBonus != 2) {
                        playerScore.primeBonus = 1;
                        playerScore.total++;
                    } else {
                        playerScore.primeBonus = 2;
                    }
                }

                if (playerScore.coinBonus == this.maxCoins()) {
                    if (!noPointOnEvenSplit || playerScore.coinBonus != 5) {
                        playerScore.coinScore = 1;
                        playerScore.total++;
                    } else {
                        playerScore.coinScore = 2;
                    }
                }

                if (playerScore.cardCount == maxCards()) {
                    if (!noPointOnEvenSplit || playerScore.cardCount != 20) {
                        playerScore.cardScore = 1;
                        playerScore.total++;
                    } else {
                        playerScore.cardScore = 2;
                    }
                }
            }
        }

        /**
         * Returns 1 plus the number of players whose seatScore is strictly above players[0]'s,
         * i.e. player 0's place; scores 5, 7 and 3 give 2.
         */
        public int countTopPlayers() {
            int seatScores = this.players[0].getSeatScore();
            int seatIndex = 1;
            int topPlayerCount = 1;
            while (seatIndex < this.players.length) {
                if (this.players[seatIndex].getSeatScore() > seatScores) {
                    topPlayerCount++;
                }
                seatIndex++;
            }
            return topPlayerCount;
        }

        /**
         * Compares players[0].total with the best total among the others: 1 when player 0 leads, 2
         * on a tie and 3 when behind; totals 4 and 4 give 2.
         */
        public int findWinner() {
            int maxScore = this.players[0].total;
            int winnerCount = 1;
            int comparisonMax = 0;
            int seatIndex = 1;
            while (seatIndex < this.players.length) {
                comparisonMax = Math.max(comparisonMax, this.players[seatIndex].total);
                seatIndex++;
            }
            if (maxScore <= comparisonMax) {
                winnerCount = maxScore == comparisonMax ? 2 : 3;
            }
            return winnerCount;
        }

        /**
         * Same three-way result as findWinner, but on the seats' accumulated scores.
         */
        public int findWinnerByTotal() {
            int maxScore = this.players[0].getSeatScore();
            int winnerCount = 1;
            int winner = 0;
            int seatIndex = 1;
            while (seatIndex < this.players.length) {
                winner = Math.max(winner, this.players[seatIndex].getSeatScore());
                seatIndex++;
            }
            if (maxScore <= winner) {
                winnerCount = maxScore == winner ? 2 : 3;
            }
            return winnerCount;
        }

        /**
         * True when the seat's score is at least the highest one, so every tied leader counts; the
         * index is not range-checked here.
         */
        public boolean isTopScore(int seatIndex) {
            int maxScore = this.maxPoints();
            return (this.players[seatIndex].getSeatScore() >= maxScore) ? true : false;
        }

        /**
         * Each limit of 0 is ignored. E.g. roundLimit 5 and roundCount 5 end the match, and so
         * does any seatScore reaching a non-zero pointLimit.
         */
        public boolean isMatchOver() {
            if (this.roundLimit > 0 && this.roundCount >= this.roundLimit) {
                return true;
            }
            if (this.pointLimit > 0) {
                for (int seatIndex = 0; seatIndex < this.players.length; seatIndex++) {
                    if (this.players[seatIndex].getSeatScore() >= this.pointLimit) {
                        return true;
                    }
                }
            }
            return false;
        }

        public PlayerScore[] players;
        public int roundCount;
        public int roundLimit;
        public int pointLimit;

        /**
         * The max helpers start from 0 and take the largest value across all players entries.
         */
        int maxCards() {
            int maxValue = 0;
            for (int seatIndex = 0; seatIndex < this.players.length; seatIndex++) {
                maxValue = Math.max(maxValue, this.players[seatIndex].cardCount);
            }
            return maxValue;
        }

        int maxCoins() {
            int maxValue = 0;
            for (int seatIndex = 0; seatIndex < this.players.length; seatIndex++) {
                maxValue = Math.max(maxValue, this.players[seatIndex].coinBonus);
            }
            return maxValue;
        }

        int maxSevens() {
            int maxValue = 0;
            for (int seatIndex = 0; seatIndex < this.players.length; seatIndex++) {
                maxValue = Math.max(maxValue, this.players[seatIndex].sevenBonus);
            }
            return maxValue;
        }

        int maxPoints() {
            int maxValue = 0;
            for (int seatIndex = 0; seatIndex < this.players.length; seatIndex++) {
                maxValue = Math.max(maxValue, this.players[seatIndex].getSeatScore());
            }
            return maxValue;
        }

        /**
         * Same test as isTopScore, but an index outside players gives false.
         */
        public boolean isTopSeat(int seatIndex) {
            boolean isTop = false;
            if (seatIndex >= 0 && seatIndex < this.players.length) {
                int maxScore = this.maxPoints();
                isTop = (this.players[seatIndex].getSeatScore() >= maxScore) ? true : false;
            }
            return isTop;
        }

        /**
         * Uses the limits copied by computeFrom, so before that runs both are 0 and this gives
         * false.
         */
        public boolean isLongMatch() {
            return this.roundLimit >= longMatchRounds || this.pointLimit >= longMatchPoints;
        }
    }

    /**
     * Shows the localized no-limit text for 0, otherwise the number.
     */
    public String pointLimitText(Context context) {
        if (this.pointLimit == 0) {
            return context.getResources().getString(R.string.no_limit);
        } else {
            return this.pointLimit + "";
        }
    }

    public String roundLimitText(Context context) {
        if (this.roundLimit == 0) {
            return context.getResources().getString(R.string.no_limit);
        } else {
            return this.roundLimit + "";
        }
    }

    /**
     * Turns the seats so the chosen seat becomes seat 0, keeping the order around the table, and
     * then moves dealer and currentSeat so they still point at the same Seat objects.
     */
    synchronized public void rotateSeats() {
        for (int seatIndex = 0; seatIndex < this.playerCount; seatIndex++) {
            this.seats[seatIndex].position = seatIndex;
        }

        // Turns the seats left until the first seat after 0 with cpuLevel 0 becomes seat 0; with two
        // players, or when no seat has cpuLevel 0, it turns once.
        int rotations = 1;
        if (this.playerCount >= 3) {
            for (int seatIndex = 1; seatIndex < this.playerCount; seatIndex++) {
                if (this.seats[seatIndex].cpuLevel == 0) {
                    rotations = seatIndex;
                    break;
                }
            }
        }

        // E.g. three seats with cpuLevel 0 at seat 2: two turns, old seat 2 becomes 0, old 0 becomes
        // 1 and old 1 becomes 2; a dealer of 0 becomes 1.
        for (int rotationIndex = 0; rotationIndex < rotations; rotationIndex++) {
            Seat first = this.seats[0];
            for (int seatIndex = 1; seatIndex < this.playerCount; seatIndex++) {
                this.seats[seatIndex - 1] = this.seats[seatIndex];
            }
            this.seats[this.playerCount - 1] = first;
        }

        // A seat whose pre-rotation index equals the old dealer is the dealer's new index; the
        // next loop does the same for currentSeat.
        for (int seatIndex = 0; seatIndex < this.playerCount; seatIndex++) {
            if (this.seats[seatIndex].position == this.dealer) {
                this.dealer = seatIndex;
                break;
            }
        }
        for (int seatIndex = 0; seatIndex < this.playerCount; seatIndex++) {
            if (this.seats[seatIndex].position == this.currentSeat) {
                this.currentSeat = seatIndex;
                break;
            }
        }
    }

    /**
     * True when these fields still hold the constructor's defaults.
     */
    synchronized public boolean isInitialState() {
        return (
            this.phase == STATE_PLAYING &&
                this.dealer == 0 &&
                this.currentSeat == 0 &&
                this.roundLimit == 0 &&
                this.pointLimit == 0 &&
                this.roundCount == 0
        );
    }

    /**
     * True only when the seat holds exactly three cards whose rank indices add up to 15; other
     * hand sizes or an index out of range give false.
     */
    synchronized public boolean hasFifteen(int seatIndex) {
        if (seatIndex >= 0 && seatIndex < this.seats.length && this.seats[seatIndex].hand.size() == 3) {
            int sum = 0;
            for (int cardIndex = 0; cardIndex < this.seats[seatIndex].hand.size(); cardIndex++) {
                sum += this.seats[seatIndex].hand.get(cardIndex).getRankIndex();
            }
            return sum == 15;
        }
        return false;
    }

    /**
     * Looks only at a table of exactly four cards: 1 when their rank indices sum to 15, 2 when
     * they sum to 30 and split into two pairs of 15, otherwise 0.
     */
    public int tableFifteenType() {
        if (this.tableCards.size() == 4) {
            int total = 0;
            for (int cardIndex = 0; cardIndex < this.tableCards.size(); cardIndex++) {
                total += this.tableCards.get(cardIndex).getRankIndex();
            }
            if (total == 15) {
                return 1;
            }
            if (total == 30) {
                // After sorting, pairing the smallest with the largest covers every possible split
                // into two 15s; e.g. 4, 6, 9 and 11 pass as 4+11 and 6+9.
                ArrayList<Integer> sorted = new ArrayList<>();
                for (int cardIndex = 0; cardIndex < this.tableCards.size(); cardIndex++) {
                    sorted.add(this.tableCards.get(cardIndex).getRankIndex());
                }
                Collections.sort(sorted);
                if (
                    sorted.get(0) + sorted.get(3) == 15 &&
                        sorted.get(1) + sorted.get(2) == 15
                ) {
                    return 2;
                }
            }
        }
        return 0;
    }

    /**
     * Answers only in the round-end phase, from a score built on the current totals; in any other
     * phase it is false.
     */
    public boolean isMatchOver() {
        if (this.phase == STATE_ROUND_END) {
            RoundScore roundScore = newRoundScore();
            return roundScore.isMatchOver();
        }
        return false;
    }

    /**
     * Returns 0 on success, -1 for null data, -2 for too few chunks or an unknown version, -3 for
     * a checksum mismatch when verifyChecksum is set, -11 when a seat fails, and -4 for any
     * exception, including a missing seat chunk. Fields are assigned as they are read, so a failed
     * load can leave the state partly changed.
     */
    synchronized public int load(String data, boolean verifyChecksum) {
        this.tutorialMode = false;
        if (data == null) {
            return -1;
        }

        try {
            String[] chunks = data.split("\\|");
            if (chunks.length < 12) {
                return -2;
            }
            // The checksum is parsed even when it is not verified, so a non-numeric first chunk
            // still gives -4.
            int checksum = Integer.parseInt(chunks[0]);
            // Everything after the first "|" is exactly the span serialize checksummed.
            String payload = data.substring(data.indexOf('|') + 1);
            int expected = AppUtils.checksum(payload);
            if (checksum != expected && verifyChecksum) {
                return -3;
            }
            int version = Integer.parseInt(chunks[1]);
            if (version != 1 && version != 2) {
                return -2;
            }

            if (version == 1 || version == 2) {
                int index = 2;
                parsePlayerCount(chunks[index++]);
                this.phase = Integer.parseInt(chunks[index++]);
                this.dealer = Integer.parseInt(chunks[index++]);
                this.currentSeat = Integer.parseInt(chunks[index++]);
                this.lastSeat = Integer.parseInt(chunks[index++]);
                this.actionCount = Integer.parseInt(chunks[index++]);
                this.roundLimit = Integer.parseInt(chunks[index++]);
                this.pointLimit = Integer.parseInt(chunks[index++]);
                this.roundCount = Integer.parseInt(chunks[index++]);
                this.allowEscobaRule = Integer.parseInt(chunks[index++]) == 1;
                this.allowCoinsRule = Integer.parseInt(chunks[index++]) == 1;
                // Version 1 strings have no autoPlay field, so autoPlay keeps its current value.
                if (version >= 2) {
                    this.autoPlay = Integer.parseInt(chunks[index++]) == 1;
                }
                parseCards(chunks[index++], this.deck);
                parseCards(chunks[index++], this.tableCards);
                // Only the first playerCount seats are read; the rest keep whatever they held.
                for (int seatIndex = 0; seatIndex < this.playerCount; seatIndex++) {
                    int seatResult = this.seats[seatIndex].load(chunks[index++], version);
                    if (seatResult != 0) {
                        return -11;
                    }
                }
                return 0;
            }
            return 0;
        } catch (Throwable throwable) {
            Log.d("@@@@ ESCOBA", "Load err :" + throwable.toString() + " | " + throwable.getLocalizedMessage());
            return -4;
        }
    }

    /**
     * Returns the first table index whose card matches target by Card.matches, or -1.
     */
    private int indexOnTable(Card target) {
        for (int i = 0; i < this.tableCards.size(); i++) {
            Card tableCard = this.tableCards.get(i);
            if (tableCard.matches(target)) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasPendingDraw(int seatIndex) {
        if (seatIndex < 0 || seatIndex >= this.seats.length) {
            return false;
        }
        return this.seats[seatIndex].pendingDraws > 0;
    }

    public void consumePending(int seatIndex) {
        if (seatIndex >= 0 && seatIndex < this.seats.length) {
            this.seats[seatIndex].pendingDraws--;
        }
    }

    public void addToHand(int seatIndex, Card card) {
        this.seats[seatIndex].hand.add(card);
    }

    public void addToTable(Card card) {
        this.tableCards.add(card);
    }

    /**
     * Uses the game's own limits, whereas RoundScore.isLongMatch uses the copy taken by
     * computeFrom.
     */
    public boolean isLongMatch() {
        return this.roundLimit >= this.longMatchRounds || this.pointLimit >= this.longMatchPoints;
    }

    /**
     * Wraps past the last seat in use, e.g. with three seats 2 goes to 0.
     */
    public int nextSeat(int currentSeatIndex) {
        int next = currentSeatIndex + 1;
        if (next >= this.playerCount) {
            next = 0;
        }
        return next;
    }

    /**
     * Checks only the seats in use.
     */
    public boolean hasCardsInHand() {
        for (int seatIndex = 0; seatIndex < this.playerCount; seatIndex++) {
            if (this.seats[seatIndex].hand.size() > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCaptures() {
        for (int seatIndex = 0; seatIndex < this.playerCount; seatIndex++) {
            if (this.seats[seatIndex].pile.size() > 0) {
                return true;
            }
        }
        return false;
    }

    public int deckSize() {
        return this.deck.size();
    }

    public String autoPlayText(Context context) {
        Resources resources = context.getResources();
        return resources.getString(this.autoPlay ? R.string.yes : R.string.no);
    }

    public String escobaRuleText(Context context) {
        Resources resources = context.getResources();
        return resources.getString(this.allowEscobaRule ? R.string.yes : R.string.no);
    }

    public String coinsRuleText(Context context) {
        Resources resources = context.getResources();
        return resources.getString(this.allowCoinsRule ? R.string.yes : R.string.no);
    }

    /**
     * In mode 1 returns the seat index after rotation; otherwise returns the current seat's
     * position from before rotateSeats, or 0 when the index is out of range.
     */
    public int currentSeatValue() {
        if (this.dealMode == 1) {
            return this.currentSeat;
        }
        if (this.currentSeat >= 0 && this.currentSeat < this.seats.length) {
            return this.seats[this.currentSeat].position;
        }
        return 0;
    }

    /**
     * Delegates to CpuPlayer.chooseForTable, with a fresh CpuPlayer for each call.
     */
    public Card bestPlay(int seatIndex, ArrayList<Card> captured) {
        CpuPlayer cpuPlayer = new CpuPlayer(controller);
        return cpuPlayer.chooseForTable(seatIndex, captured);
    }
}
