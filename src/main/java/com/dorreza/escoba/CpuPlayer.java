/*
 * Picks the card a computer seat plays and the table cards it takes, with the level number
 * deciding how careful the choice is. chooseCapture first looks for a hand card whose rank index
 * adds to exactly 15 with the whole table. Failing that, it looks for a hand card plus any subset
 * of table cards that adds to 15. Otherwise it falls back to a discard choice that grows more
 * careful as the level rises. Card worth comes from cardValue, which scans every seat's pile on
 * each call, so it changes as play goes on. Nothing here writes to the GameState; the results list
 * passed in and the returned card are the only output.
 */
package com.dorreza.escoba;

import java.util.ArrayList;

public class CpuPlayer{

	/**
	 * Taken from controller.game at construction, so a later replacement of that field is not seen
	 * here.
	 */
	private GameState state;
	private GameController controller;

	public CpuPlayer(GameController controller){
		this.controller = controller;
		this.state = controller.game;
	}

	/**
	 * True unless a single seat's pile holds six or more suit-1 cards; counts are per seat, not
	 * summed. cardValue uses this to drop suit-1 cards from 5 to 1.
	 */
	private boolean suitOneBelowLimit(){
		int count = 0;
		for (int i = 0; i < this.state.playerCount; i++){
			count = 0;
			for (int j = 0; j < this.state.seats[i].pile.size(); j++){
				if (this.state.seats[i].pile.get(j).suit == 1) count++;
			}
			if (count >= 6) return false;
		}
		return true;
	}

	/**
	 * True unless a single seat's pile holds three or more rank-7 cards; counts are per seat, not
	 * summed across seats.
	 */
	private boolean sevenCountBelowLimit(){
		int count = 0;
		for (int i = 0; i < this.state.playerCount; i++){
			count = 0;
			for (int j = 0; j < this.state.seats[i].pile.size(); j++){
				if (this.state.seats[i].pile.get(j).rank == 7) count++;
			}
			if (count >= 3) return false;
		}
		return true;
	}

	/**
	 * Looks for the rank-7 suit-1 card on the table or in the given hand only; piles are not
	 * checked. A null table or hand gives false.
	 */
	private boolean hasSevenOfSuitOne(ArrayList<Card> hand){
		if (this.state.tableCards == null || hand == null)
		return false;
		for (int i = 0; i < this.state.tableCards.size(); i++){
			if (this.state.tableCards.get(i).rank == 7 && this.state.tableCards.get(i).suit == 1)
				return true;
		}
		for (int i = 0; i < hand.size(); i++){
			if (hand.get(i).rank == 7 && hand.get(i).suit == 1)
				return true;
		}
		return false;
	}

	// Every combination of one hand card plus table cards whose values add up to 15
	private ArrayList<ArrayList<Integer>> findFifteenCombinations(
		ArrayList<Card> hand,
		ArrayList<Card> tableCards)
	{
		// Each returned combination holds the hand index first, then table indices. A result of
		// null, never an empty list, means no match, so callers test for null.
		if (tableCards.size() == 0 || hand.size() == 0)
		return null;
		ArrayList<Integer> indices = new ArrayList<Integer>();
		int[] values = new int[tableCards.size()];
		for (int i = 0; i < tableCards.size(); i++){
			indices.add(Integer.valueOf(i));
			values[i] = tableCards.get(i).getRankIndex();
		}
		// Every subset is tested, the empty one included, so a hand card whose rank index alone is
		// 15 yields a combination with no table indices. Example: table rank indices 3 and 5 with
		// a hand card of 7 match subset {0,1}, since 7+3+5 = 15, giving [h, 0, 1].
		ArrayList<ArrayList<Integer>> subsets = powerSet(indices);
		ArrayList<ArrayList<Integer>> combos = new ArrayList<ArrayList<Integer>>();
		for (int h = 0; h < hand.size(); h++){
			int handValue = hand.get(h).getRankIndex();
			for (int s = 0; s < subsets.size(); s++){
				ArrayList<Integer> subset = subsets.get(s);
				int sum = handValue;
				for (int k = 0; k < subset.size(); k++)
					sum += values[subset.get(k).intValue()];
				if (sum == 15){
					ArrayList<Integer> combo = new ArrayList<Integer>();
					combo.add(Integer.valueOf(h));
					combo.addAll(subset);
					combos.add(combo);
				}
			}
		}
		if (combos.size() == 0)
		return null;
		
		return combos;
	}

	/**
	 * Runs the same first two passes as chooseDiscard but weighs cards by getValue instead of
	 * cardValue. Example: a table sum of 12 and a card with rank index 4 make 16, which is above
	 * 15, so that card is a candidate. The lowest-valued candidate under 10 wins, with the first
	 * kept on ties; with no candidate, the lowest-valued card overall is taken.
	 */
	private int pickDiscardByScore(ArrayList<Card> hand) {
		int sum = sumTable();
		int bestScore = 9999;
		int discardByScore = 9999;
		int bestIndex = -1;
		int minIndex = 0;
		for (int i = 0; i < hand.size(); i++) {
			int rank = hand.get(i).getRankIndex();
			int score = hand.get(i).getValue();
			if (score < 10) {
				int total = rank + sum;
				if ((total < 5 || total > 15) && score < bestScore) {
					bestIndex = i;
					bestScore = score;
				}
			}
		}
		if (bestIndex >= 0)
			return bestIndex;
		for (int i = 0; i < hand.size(); i++) {
			int score = hand.get(i).getValue();
			if (score < discardByScore) {
				discardByScore = score;
				minIndex = i;
			}
		}
		return minIndex;
	}

	// Two players, empty deck, opponent holding one card: play the card that leaves the opponent the least
	private int pickTwoPlayerTrick(ArrayList<Card> hand) {
		// Applies only when two players are seated, the deck is empty, seat 0 holds one card and
		// this hand holds two. Otherwise it returns -1 so the caller uses chooseDiscard.
		if (this.state.playerCount != 2 || this.state.deck.size() != 0 || this.state.seats[0].hand.size() != 1 || hand.size() != 2)
			return -1;
		ArrayList<Card> tableCards = this.state.tableCards;
		int sum = 0;
		for (int i = 0; i < tableCards.size(); i++)
			sum += tableCards.get(i).getRankIndex();
		int handRank = this.state.seats[0].hand.get(0).getRankIndex();
		int[] scores = new int[2];
		// Scores each card by what seat 0 could take once that card is on the table. The score is
		// 9999 when the table, that card and seat 0's card add to 15. Otherwise it is seat 0's
		// best capture value (its card's value plus the rank indices taken), or 0 if seat 0 has no
		// capture.
		for (int i = 0; i < 2; i++) {
			scores[i] = 0;
			Card heldCard = hand.get(i);
			int total = sum + handRank + heldCard.getRankIndex();
			if (total == 15) {
				scores[i] = 9999;
			}else {
				ArrayList<Card> trickCombined = new ArrayList<Card>();
				trickCombined.addAll(tableCards);
				trickCombined.add(heldCard);
				ArrayList<Card> response = new ArrayList<Card>();
				Card discard = pickBestCapture(this.state.seats[0].hand, response, trickCombined);
				if (discard != null) {
					int cardScore = discard.getValue();
					for (int j = 0; j < response.size(); j++)
						cardScore += response.get(j).getRankIndex();
					scores[i] = cardScore;
				}
			}
		}
		int score0 = scores[0];
		int score1 = scores[1];
		// Returns the index with the lower score, so scores 9999 and 4 give 1; equal scores give
		// -1.
		if (score0 != score1)
			return (score0 > score1) ? 1 : 0;
		return -1;
	}


	/**
	 * Used at level 4 and above. After the same low-value pass as pickDiscardByScore, it defaults
	 * to the lowest-valued card. When two or more cards are valued under 10, it instead prefers
	 * one leaving the table 1 to 10 short of 15 where all four cards of the missing rank index are
	 * already in view. Example: a table sum of 6 plus rank index 4 makes 10, needing 5, so that
	 * card is returned if four cards of 5 are on the table, in this hand or in piles.
	 */
	private int chooseDiscard(ArrayList<Card> hand){
		int sum = sumTable();
		int scoreMin = 9999;
		int discardByScore = 9999;
		int minIndex = 0;
		int bestIndex = -1;
		for (int i = 0; i < hand.size(); i++){
			int rank = hand.get(i).getRankIndex();
			int score = cardValue(hand.get(i));
			if (score < 10){
				int total = rank + sum;
				if ((total < 5 || total > 15) && score < scoreMin){
					bestIndex = i;
					scoreMin = score;
				}
			}
		}
		if (bestIndex >= 0) return bestIndex;
		for (int i = 0; i < hand.size(); i++){
			int score = cardValue(hand.get(i));
			if (score < discardByScore){
				discardByScore = score;
				minIndex = i;
			}
		}
		int lowCount = 0;
		for (int i = 0; i < hand.size(); i++)
			if (cardValue(hand.get(i)) < 10) lowCount++;
		if (lowCount >= 2){
			for (int i = 0; i < hand.size(); i++){
				if (cardValue(hand.get(i)) < 10){
					int total = hand.get(i).getRankIndex() + sum;
					if (total >= 5 && total <= 14){
						int needed = 15 - total;
						if (isFourthOfValue(hand, needed)) return i;
					}
				}
			}
		}
		return minIndex;
	}

	/**
	 * Returns the hand card that adds to exactly 15 with the whole table and has the highest
	 * cardValue. Because cardValue is at least 1, any match beats the starting 0. Example: table 3
	 * and 4 (sum 7) with hand 8 and 2 gives the index of the 8. Returns -1 when there is no match.
	 */
	private int findFifteenCapture(ArrayList<Card> hand){
		int sum = sumTable();
		if (sum >= 15) return -1;
		int bestIndex = -1;
		int bestValue = 0;
		for (int i = 0; i < hand.size(); i++){
			int rank = hand.get(i).getRankIndex();
			if (rank + sum == 15){
				int value = cardValue(hand.get(i));
				if (value > bestValue){
					bestIndex = i;
					bestValue = value;
				}
			}
		}
		return bestIndex;
	}

	/**
	 * Scores each combination as the hand card's getValue plus the cardValue of each table card
	 * taken, keeping the first highest. It appends that combination's table cards to results and
	 * returns its hand card, or null when nothing adds to 15. tableCards may be a copy, as in
	 * pickTwoPlayerTrick.
	 */
	private Card pickBestCapture(ArrayList<Card> hand, ArrayList<Card> results, ArrayList<Card> tableCards){
		int[] tableScores = new int[tableCards.size()];
		for (int i = 0; i < tableCards.size(); i++)
			tableScores[i] = cardValue(tableCards.get(i));
		ArrayList<ArrayList<Integer>> combos = findFifteenCombinations(hand, tableCards);
		if (combos == null || combos.size() <= 0)
		return null;
		int bestCombo = 0;
		int bestScore = 0;
		for (int i = 0; i < combos.size(); i++){
			ArrayList<Integer> combo = combos.get(i);
			int score = hand.get(combo.get(0).intValue()).getValue();
			for (int j = 1; j < combo.size(); j++)
				score += cardValue(tableCards.get(combo.get(j).intValue()));
			if (score > bestScore){
				bestCombo = i;
				bestScore = score;
			}
		}
		ArrayList<Integer> combo = combos.get(bestCombo);
		Card handCard = hand.get(combo.get(0).intValue());
		for (int j = 1; j < combo.size(); j++)
			results.add(tableCards.get(combo.get(j).intValue()));
		return handCard;
	}

	/**
	 * Level-2 form of findFifteenCapture: returns the first matching hand card whatever its value.
	 */
	private int findSumFifteenIndex(ArrayList<Card> hand){
		int sum = sumTable();
		if (sum >= 15) return -1;
		for (int i = 0; i < hand.size(); i++){
			int rank = hand.get(i).getRankIndex();
			if (rank + sum == 15) return i;
		}
		return -1;
	}

	/**
	 * Takes the first card whose rank field (not its rank index) is below 5, else a random one.
	 */
	private int pickLowValueCard(ArrayList<Card> hand){
		for (int i = 0; i < hand.size(); i++){
			if (hand.get(i).rank < 5) return i;
		}
		return pickRandomIndex(hand);
	}

	/**
	 * Like pickBestCapture, but takes any one fifteen combination at random using the controller's
	 * Random.
	 */
	private Card pickRandomCapture(ArrayList<Card> hand, ArrayList<Card> results, ArrayList<Card> tableCards){
		ArrayList<ArrayList<Integer>> combos = findFifteenCombinations(hand, tableCards);
		if (combos != null && combos.size() > 0){
			int index = 0;
			if (combos.size() > 1){
				index = this.controller.random.nextInt(combos.size());
			}
			ArrayList<Integer> combo = combos.get(index);
			Card handCard = hand.get(combo.get(0).intValue());
			for (int j = 1; j < combo.size(); j++){
				results.add(tableCards.get(combo.get(j).intValue()));
			}
			return handCard;
		}
		return null;
	}

	/**
	 * Returns all 2^n subsets of list, the empty one included; bit j of k selects element j.
	 * Example: k = 5, binary 101, gives elements 0 and 2.
	 */
	public static ArrayList<ArrayList<Integer>> powerSet(ArrayList<Integer> list){
		ArrayList<ArrayList<Integer>> ps = new ArrayList<ArrayList<Integer>>();
		int count = 1 << list.size();
		for (int k = 0; k < count; k++){
			ArrayList<Integer> b = new ArrayList<Integer>();
			for (int j = 0; j < list.size(); j++){
				if ((k >> j & 0x1) == 1){
					b.add(list.get(j));
				}
			}
			ps.add(b);
		}
		return ps;
	}

	/**
	 * Weight used by the capture and discard choices. The rank-7 suit-1 card is 1000, other suit-1
	 * cards are 5 while suitOneBelowLimit holds, and rank-7 cards of other suits are 20 while
	 * sevenCountBelowLimit holds. Every other card is 1, and values under 10 mark cards the
	 * discard helpers will give up.
	 */
	public int cardValue( Card card){
		int suit = card.suit;
		int rank = card.rank;
		int result = 1;
		if (suit == 1){
			if (rank == 7)
				result = 1000;
			else if (suitOneBelowLimit())
				result = 5;
		}else if (rank == 7 && sevenCountBelowLimit()){
			result = 20;
		}
		return result;
	}

	/**
	 * Returns the card to play and fills results, cleared first, with the table cards it takes; an
	 * empty results means a discard. Returns null only for a null or empty hand.
	 */
	public synchronized Card chooseCapture(
		int cpuLevel,
		ArrayList<Card> hand,
		ArrayList<Card> results)
	{
		Card buildCard = null;
		results.clear();
		if (hand == null) return null;
		if (hand.size() == 0) return null;
		// Any other level, higher ones included, becomes 3 while the rank-7 suit-1 card is on the
		// table or in hand.
		if (cpuLevel != 3 && hasSevenOfSuitOne(hand))
			cpuLevel = 3;
		int fifteenIndex = -1;
		if (cpuLevel >= 3){
			fifteenIndex = findFifteenCapture(hand);
		}else if (cpuLevel >= 2){
			fifteenIndex = findSumFifteenIndex(hand);
		}
		// A whole-table match takes every table card.
		if (fifteenIndex >= 0){
			buildCard = hand.get(fifteenIndex);
			for (int i = 0; i < this.state.tableCards.size(); i++)
				results.add(this.state.tableCards.get(i));
		}else if (this.state.tableCards.size() >= 1){
			if (cpuLevel >= 3){
				buildCard = pickBestCapture(hand, results, this.state.tableCards);
			}else if (cpuLevel >= 1){
				buildCard = pickRandomCapture(hand, results, this.state.tableCards);
			}
		}
		// Also reached when the chosen combination used no table cards, so the discard choice
		// replaces it. A one-card hand always plays index 0.
		if (results.size() == 0){
			int discardIndex = 0;
			if (hand.size() != 1){
				if (cpuLevel >= 4){
					discardIndex = pickTwoPlayerTrick(hand);
					if (discardIndex == -1)
						discardIndex = chooseDiscard(hand);
				}else if (cpuLevel >= 3){
					discardIndex = pickDiscardByScore(hand);
				}else if (cpuLevel >= 2){
					discardIndex = pickLowValueCard(hand);
				}else{
					discardIndex = pickRandomIndex(hand);
				}
			}
			buildCard = hand.get(discardIndex);
		}
		return buildCard;
	}

	/**
	 * Plays for the given seat with its own hand and cpuLevel. The seat is indexed directly, so it
	 * must lie within the seats array.
	 */
	public synchronized Card chooseForTable(int seat, ArrayList<Card> results){
		results.clear();
		GameState.Seat seatData = this.state.seats[seat];
		// The seat's cpuLevel is used as the play level.
		int intelligence = seatData.cpuLevel;
		ArrayList<Card> hand = seatData.hand;
		if (hand.size() == 0) return null;
		return chooseCapture(intelligence, hand, results);
	}

	/**
	 * True only when exactly four cards of the given rank index appear across the table, the given
	 * hand and all seats' piles.
	 */
	boolean isFourthOfValue(ArrayList<Card> hand, int value){
		int count = 0;
		for (int i = 0; i < this.state.tableCards.size(); i++){
			if (this.state.tableCards.get(i).getRankIndex() == value)
				count++;
		}
		for (int i = 0; i < hand.size(); i++){
			if (hand.get(i).getRankIndex() == value)
				count++;
		}
		for (int i = 0; i < this.state.playerCount; i++){
			for (int j = 0; j < this.state.seats[i].pile.size(); j++){
				if (this.state.seats[i].pile.get(j).getRankIndex() == value)
					count++;
			}
		}
		return count == 4;
	}

	/**
	 * Requires a nonempty hand, since Random.nextInt throws for 0.
	 */
	private int pickRandomIndex(ArrayList<Card> hand){
		return this.controller.random.nextInt(hand.size());
	}

	/**
	 * Adds the rank indices of every table card, giving 0 for an empty table.
	 */
	private int sumTable( ){
		int sum = 0;
		for (int i = 0; i < this.state.tableCards.size(); i++){
			sum += this.state.tableCards.get(i).getRankIndex();
		}
		return sum;
	}


}
