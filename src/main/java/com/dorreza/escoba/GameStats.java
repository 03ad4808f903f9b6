/*
 * Keeps lifetime counters for matches (the "total" fields, with a separate "Full" set for long
 * matches) and for single games, plus two accumulated scores, all stored in the "gamestats"
 * preferences. recordGame runs a load, update, save cycle, so each call starts from the stored
 * values rather than from whatever the fields held. recordGameStart and saveContinueState write to
 * the same preferences directly, without touching the fields. The two scores are stored together
 * as one encoded "primary|secondary" string, and load moves an older key into that form the first
 * time it runs. formatPercent and the two format helpers turn the counters into percentage text.
 */
package com.dorreza.escoba;

import android.content.Context;
import android.content.SharedPreferences;

import app.consent.AppUtils;

/**
 * Local gameplay statistics, stored in the "gamestats" preferences.
 */
public class GameStats {
	/**
	 * Match-level counters. Each "Full" counter is increased only in the same branch that
	 * increases its plain counterpart, so it never runs ahead of it.
	 */
	int totalStarted=0;
	int totalFinished=0;
	int totalWon=0;
	int totalTie=0;
	int totalLost=0;
	int totalStartedFull=0;
	int totalFinishedFull=0;
	int totalWonFull=0;
	int totalTieFull=0;
	int totalLostFull=0;

	/**
	 * Per-game counters. The fields from escobas through points are sums of the first player's
	 * score fields over all recorded games.
	 */
	int gamesStarted=0;
	int gamesFinished=0;
	int gamesWon=0;
	int gamesTie=0;
	int gamesLost=0;
	int escobas=0;
	int sevenOros=0;
	int sevens=0;
	int oros=0;
	int cards=0;
	int points=0;
	/**
	 * The two scores are not stored as separate ints; they are read from and written into the
	 * encoded "G_pointspelv2" string.
	 */
	int scorePrimary=0;
	int scoreSecondary=0;

	/**
	 * Returns part/total as a percentage with decPlaces decimals. A zero total or part gives 0,
	 * and a decPlaces outside 0..4 gives an empty string, or just "%". For example, total 8, part
	 * 3 and decPlaces 1 give 37.5, written with the default locale's decimal separator.
	 */
	public static String formatPercent(int total, int part, int decPlaces, boolean appendPercentSign) {
		float percent = (total==0||part==0)?0:(100f*part/total);
		String res="";
		if (decPlaces==0) {
			// With zero decimals the value is rounded to the nearest integer, so 2 of 3 (66.67)
			// becomes "67".
			int d = Math.round(percent);
			res = d+"";
		}
		else if (decPlaces==1) {
			res = String.format("%.01f",percent);
		}
		else if (decPlaces==2) {
			res = String.format("%.02f",percent);
		}
		else if (decPlaces==3) {
			res = String.format("%.03f",percent);
		}
		else if (decPlaces==4) {
			res = String.format("%.04f",percent);
		}
		if (appendPercentSign) res+="%";
		return res;
	}

	private void load(Context context) {
		SharedPreferences stats = context.getSharedPreferences("gamestats", Context.MODE_PRIVATE);
		totalStarted = stats.getInt("GT_started", 0);
		totalFinished = stats.getInt("GT_finished", 0);
		totalWon = stats.getInt("GT_won", 0);
		totalTie = stats.getInt("GT_tie", 0);
		totalLost = stats.getInt("GT_lost", 0);
		totalStartedFull = stats.getInt("GT_started_full", 0);
		totalFinishedFull = stats.getInt("GT_finished_full", 0);
		totalWonFull = stats.getInt("GT_won_full", 0);
		totalTieFull = stats.getInt("GT_tie_full", 0);
		totalLostFull = stats.getInt("GT_lost_full", 0);

		gamesStarted = stats.getInt("G_started", 0);
		gamesFinished = stats.getInt("G_finished", 0);
		gamesWon = stats.getInt("G_won", 0);
		gamesTie = stats.getInt("G_tie", 0);
		gamesLost = stats.getInt("G_lost", 0);
		escobas = stats.getInt("G_n_escobas", 0);
		sevenOros = stats.getInt("G_n_seven_oros", 0);
		sevens = stats.getInt("G_n_sevens", 0);
		oros = stats.getInt("G_n_oros", 0);
		cards = stats.getInt("G_n_cards", 0);
		points = stats.getInt("G_n_points", 0);
		String pointsstr = stats.getString("G_pointspelv2", null);

		// A missing v2 string means the scores have never been written in the current format, so
		// they are taken from the old key or rebuilt from the counters.
		boolean recalc = pointsstr == null;
		if (recalc) {
			String old=stats.getString("G_pointspel", null);
			if (old != null) {
				String smid = AppUtils.decode(old);
				// An old value that exists is accepted unless parsing gives an out-of-range
				// primary score. If it decodes to null or does not split into exactly two
				// integers, the fields keep their current values.
				recalc = false;
				if (smid != null) {
					try {
						String[] scoreSmid = smid.split("\\|");
						if (scoreSmid.length == 2) {
							scorePrimary = Integer.parseInt(scoreSmid[0]);
							scoreSecondary= Integer.parseInt(scoreSmid[1]);
						}
					} catch (Exception ignored) {
					}
					// Only a primary score outside 0..100000000 forces a rebuild; the secondary
					// score is not checked.
					recalc = scorePrimary < 0 || scorePrimary > 100000000;
				}
			}

			if (recalc) {
				// Rebuilds the primary score from the counters; scoreSecondary is left as it is.
				// For example, 3 games won, 1 tied, 2 lost and 1 match won give 1500+200+200+1000
				// = 2900.
				scorePrimary =
						gamesWon * 500 + gamesTie * 200 + gamesLost * 100 +
								totalWon * 1000 + totalTie * 500 + totalLost * 200;
			}

			// The v2 key is written at once, so this branch does not run again while that key
			// exists.
			SharedPreferences.Editor editor = stats.edit();
			editor.putString("G_pointspelv2", AppUtils.encode(scorePrimary+"|"+scoreSecondary));
			editor.commit();
		}
		else {
			// Decoding or parsing failures are ignored, and the scores keep their previous values.
			String smid = AppUtils.decode(pointsstr);
			if (smid != null) {
				try {
					String[] scoreSmid = smid.split("\\|");
					if (scoreSmid.length == 2) {
						scorePrimary = Integer.parseInt(scoreSmid[0]);
						scoreSecondary= Integer.parseInt(scoreSmid[1]);
					}
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Writes every field back, including the re-encoded score pair. commit writes synchronously,
	 * so the values are stored before recordGame returns.
	 */
	private void save(Context context) {
		SharedPreferences stats = context.getSharedPreferences("gamestats", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = stats.edit();
		editor.putInt("GT_started", totalStarted);
		editor.putInt("GT_finished", totalFinished);
		editor.putInt("GT_won", totalWon);
		editor.putInt("GT_tie", totalTie);
		editor.putInt("GT_lost", totalLost);
		editor.putInt("GT_started_full", totalStartedFull);
		editor.putInt("GT_finished_full", totalFinishedFull);
		editor.putInt("GT_won_full", totalWonFull);
		editor.putInt("GT_tie_full", totalTieFull);
		editor.putInt("GT_lost_full", totalLostFull);

		editor.putInt("G_started", gamesStarted);
		editor.putInt("G_finished", gamesFinished);
		editor.putInt("G_won", gamesWon);
		editor.putInt("G_tie", gamesTie);
		editor.putInt("G_lost", gamesLost);
		editor.putInt("G_n_escobas", escobas);
		editor.putInt("G_n_seven_oros", sevenOros);
		editor.putInt("G_n_sevens", sevens);
		editor.putInt("G_n_oros", oros);
		editor.putInt("G_n_cards", cards);
		editor.putInt("G_n_points", points);

		editor.putString("G_pointspelv2", AppUtils.encode(scorePrimary+"|"+scoreSecondary));
		editor.commit();
	}

	/**
	 * i selects won (1), tied (2) or lost (3) as a share of finished matches, with one decimal.
	 * Any other i, or zero finished matches, gives "0".
	 */
	String formatTournamentPercent(int i) {
		if (totalFinished==0) return "0";

		if (i==1) return formatPercent(totalFinished,totalWon,1,false);
		if (i==2) return formatPercent(totalFinished,totalTie,1,false);
		if (i==3) return formatPercent(totalFinished,totalLost,1,false);

		return "0";
	}

	/**
	 * Works like formatTournamentPercent, but over single games instead of matches.
	 */
	String formatGamePercent(int i) {
		if (gamesFinished==0) return "0";

		if (i==1) return formatPercent(gamesFinished,gamesWon,1,false);
		if (i==2) return formatPercent(gamesFinished,gamesTie,1,false);
		if (i==3) return formatPercent(gamesFinished,gamesLost,1,false);

		return "0";
	}

	/**
	 * Folds one finished game into the stored stats.
	 */
	public synchronized void recordGame(Context context, GameState state, GameState.RoundScore finalScore) {
		// Reloading first picks up counters written straight to preferences, such as the started
		// counts from recordGameStart. Without it, save would overwrite them with old field
		// values.
		load(context);

		if (finalScore.isMatchOver()) {
			// Position 1 counts as a win, 2 as a tie and 3 as a loss. Any other value is counted
			// only as finished.
			int pos = finalScore.findWinnerByTotal();//For tournament
			totalFinished++;
			if (pos==1)	totalWon++;
			if (pos==2)	totalTie++;
			if (pos==3)	totalLost++;
			if (finalScore.isLongMatch()) {
				totalFinishedFull++;
				if (pos==1)	totalWonFull++;
				if (pos==2)	totalTieFull++;
				if (pos==3)	totalLostFull++;
			}
		}

		// Each call counts one finished game, whether or not the match is over.
		int pos = finalScore.findWinner();
		gamesFinished++;
		if (pos==1)	gamesWon++;
		if (pos==2)	gamesTie++;
		if (pos==3)	gamesLost++;

		// Only players[0]'s score is added to the totals.
		GameState.RoundScore.PlayerScore score = finalScore.players[0];
		escobas += score.basePoints;
		sevenOros += score.sevenOfCoinsBonus;
		sevens += score.sevenBonus;
		oros += score.coinBonus;
		cards += score.cardCount;
		points += score.total;

		if (finalScore.isMatchOver()){
			// Re-derive the round points the player added/lost in this game.
			RoundScorer roundScorer = new RoundScorer();
			roundScorer.score(state, finalScore);
			int diff = roundScorer.total;
			// A dealMode above 0 goes to the secondary score. Otherwise the primary score gets it
			// only when not online, so an online game with dealMode 0 adds nothing.
			if (state.dealMode>0) {
				scoreSecondary += diff;
			}
			else if (!state.onlineGame) {
				scorePrimary += diff;
			}
		}

		save(context);
	}

	public void recordGameStart(Context context, boolean isMatchStart, boolean isLongMatch) {
		SharedPreferences stats = context.getSharedPreferences("gamestats", Context.MODE_PRIVATE);
		// These locals shadow the fields, so the fields stay unchanged until the next load.
		int totalStarted = stats.getInt("GT_started", 0);
		int gamesStarted = stats.getInt("G_started", 0);
		int totalStartedFull = stats.getInt("GT_started_full", 0);

		SharedPreferences.Editor editor = stats.edit();
		if (isMatchStart) {
			totalStarted++;
			editor.putInt("GT_started", totalStarted);
			if (isLongMatch) {
				totalStartedFull++;
				editor.putInt("GT_started_full", totalStartedFull);
			}
		}
		// The game counter rises on every call. The match counter rises only when isMatchStart is
		// true, and the long-match counter only when isLongMatch is true as well.
		gamesStarted++;
		editor.putInt("G_started", gamesStarted);
		editor.commit();
	}

	public void saveContinueState(Context context, String continueData, String continueCards, String continueTimers, boolean isTwoPlayer, boolean isFullGame) {
		SharedPreferences stats = context.getSharedPreferences("gamestats", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = stats.edit();
		// 1 is stored for a normal game and 2 for a full one. Two-player games use the "2pl" keys, so
		// the two saved games do not overwrite each other.
		int curval = isFullGame ? 2 : 1;
		editor.putInt(isTwoPlayer ? "G_continue2pl" : "G_continue", curval);
		editor.putString(isTwoPlayer ? "G_continuedata2pl" : "G_continuedata", continueData);
		editor.putString(isTwoPlayer ? "G_continuecards2pl" : "G_continuecards", continueCards);
		editor.putString(isTwoPlayer ? "G_continuetimers2pl" : "G_continuetimers", continueTimers);
		editor.commit();
	}

	/**
	 * Public entry to load, used to refresh the fields before the format helpers read them.
	 */
	public void reload(Context context) {
		load(context);
	}
}
