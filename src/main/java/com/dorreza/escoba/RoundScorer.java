/*
 * Computes the seat-0 player's round score and keeps its parts in public fields. The score is the
 * seat score times a weight summed over the other seats' CPU levels, plus a percentage bonus set
 * by player count and top-player count, and it is halved when fourPlayerTeams is set.
 */
package com.dorreza.escoba;

public class RoundScorer {

	public int pointValue = 0;
	public int cardCount = 0;
	public int bonus = 0;
	public int total = 0;

	private int bonus(int score, GameState gameState, GameState.RoundScore roundScore) {
		if (score == 0)
			return 0;
		
        int bonusPc = bonusPercent(gameState, roundScore);
        if (bonusPc==0)
            return 0;

		return Math.round(score * (bonusPc / 100f));
	}

    /**
     * Returns 0 for any combination not listed, including every player count other than 2, 3 or 4.
     */
    private int bonusPercent(GameState gameState, GameState.RoundScore roundScore) {
        int tps = roundScore.countTopPlayers();
        if (gameState.playerCount==2) {
            if (tps==1)
                return 50;
        } else if (gameState.playerCount==3) {
            if (tps==1)
                return 66;
            else if (tps==2)
                return 33;
        } else if (gameState.playerCount==4) {
            if (tps==1)
                return 75;
            else if (tps==2)
                return 50;
            else if (tps==3)
                return 25;
        }
        return 0;
    }


	/**
	 * Sums a weight for each seat from 1 upward and skips seat 0: level 1 adds 3, levels 0 and 2
	 * add 5, level 3 adds 7, level 4 adds 8, and any other level adds nothing.
	 */
	private int sumCardValues(GameState gameState) {
		int total = 0;
		for (int p = 1; p < gameState.playerCount; p++) {
			switch (gameState.seats[p].cpuLevel) {
			case 1:
				total = total + 3;
				break;
			case 0:
			case 2:
				total = total + 5;
				break;
			case 3:
				total = total + 7;
				break;
			case 4:
				total = total + 8;
				break;
			}
		}
		return total;
	}
	
	
	public void score(GameState gameState, GameState.RoundScore roundScore) {
		this.pointValue = roundScore.players[0].getSeatScore();
		this.cardCount = sumCardValues(gameState);
		int score = this.pointValue * this.cardCount;
		this.bonus = bonus(score, gameState, roundScore);
		// Example: seat score 4 with opponents at levels 2 and 3 gives 4*12=48; three players and
		// one top player give round(48*0.66)=32, so the total is 80, or 40 with teams.
		this.total = score + this.bonus;
        if (gameState.fourPlayerTeams)
            this.total = this.total / 2;
    }

}
