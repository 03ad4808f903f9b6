/*
 * Keeps achievement counters in the "gamestats" shared preferences under keys prefixed "achi_",
 * and turns them, together with GameStats, into two outputs. checkAchievements reloads GameStats,
 * asks the games service to unlock each online achievement whose win threshold or counter has been
 * reached, and then submits the primary score to a leaderboard. buildAchievements produces one
 * display row per achievement, each with a locked/unlocked flag and a percentage progress string.
 * Before building the rows, it runs a one-time step that copies the basic game counts into their
 * "full" counterparts.
 */
package com.dorreza.escoba;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorreza.escoba.basegameutils.BaseGameActivity;

import java.util.ArrayList;

import games.GamesServices;
import api.ApiClient;

/* 
 * -------------------------------------------------------------------------------------------------
 * AchievementManager:
 * 
 * Manages all achievements
 * Checks the unlocked achievements all at once and submits them with the leaderboard score
 * Keeps extra statistics in the "gamestats" shared preferences, so they persist after the game
 * Builds the list of achievements with their progress for display
 * -------------------------------------------------------------------------------------------------
 */
public class AchievementManager {
	/**
	 * Display row built by createAchievement: resolved title and text, whether the goal is
	 * reached, and a progress string that may be empty.
	 */
	public class Achievement {
		String title;
		String text;
		boolean unlocked;
		String progressText;
		public Achievement(String title, String text, boolean unlocked, String progressText) {
			this.title = title;
			this.text = text;
			this.unlocked = unlocked;
			this.progressText = progressText;
		}
	}
	
	Context context;
	
	AchievementManager(Context context) {
		this.context = context;
	}
	
	//---------------------------------------------------------------------------------------------------------------------
	//					Support for Gathering Statistics
	//---------------------------------------------------------------------------------------------------------------------
	
	// These are the stats gathered for various statistics / achievements that cannot be obtained from GameStats
	public static void addStat(Context context, String type, int amount) {
		// The "achi_" prefix is also rebuilt in isUnlocked and createStatAchievement, so all three
		// must agree for a counter to be found.
		String full_type = "achi_" + type;
		SharedPreferences prefs = context.getSharedPreferences("gamestats", Context.MODE_PRIVATE);
		if (prefs != null) {
			// A missing key reads as 0, so the first addStat(ctx, "help", 3) stores 3; a negative
			// amount lowers the total.
			int total = prefs.getInt(full_type, 0);
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				total += amount;
				editor.putInt(full_type, total);
				// commit writes synchronously, so a later read in the same run sees the new total.
				editor.commit();
			}
		}
	}
 
	public static void incrementStat(Context context, String type) {
		AchievementManager.addStat(context, type, 1);
	}
	
	private static boolean isUnlocked(SharedPreferences prefs, String type) {
		String full_type = "achi_" + type;
		int cur = prefs.getInt(full_type, 0);
		// Any count of 1 or more counts as unlocked; a key never written reads 0 and stays locked.
		return cur >= 1;
	}
	

	//----------------------------------------------------------------------------------------------------------------------------------
	//						Submitting Achievements and Scores
	//----------------------------------------------------------------------------------------------------------------------------------
	public static void checkAchievements(BaseGameActivity ba, ApiClient client) {
		GameStats g = new GameStats();
		g.reload(ba);

		// Each threshold is tested on its own, so totalWon 60 requests the first-win, 10-win and
		// 50-win unlocks on every call, not just when the threshold is first crossed.
		if (g.totalWon >= 1) 
			unlockAchievement(ba, client, R.string.achievement_win_your_first_game);
		if (g.totalWon >= 10) 
			unlockAchievement(ba, client, R.string.achievement_win_10_games);
		if (g.totalWon >= 50) 
			unlockAchievement(ba, client, R.string.achievement_win_50_games);
		if (g.totalWon >= 200)
			unlockAchievement(ba, client, R.string.achievement_win_200_games);
		if (g.totalWon >= 500)
			unlockAchievement(ba, client, R.string.achievement_win_500_games);
		if (g.totalWon >= 2000)
			unlockAchievement(ba, client, R.string.achievement_win_2000_games);

		// Same preferences file that addStat writes, so counters bumped during play are seen here.
		SharedPreferences prefs = ba.getSharedPreferences("gamestats", Context.MODE_PRIVATE);

		if (AchievementManager.isUnlocked(prefs, "bluetooth"))
			unlockAchievement(ba, client, R.string.achievement_win_a_bluetooth_game_against_a_friend);

		if (AchievementManager.isUnlocked(prefs, "cnfcards"))
			unlockAchievement(ba, client, R.string.achievement_customizer_of_cards);

		if (AchievementManager.isUnlocked(prefs, "cnftheme"))
			unlockAchievement(ba, client, R.string.achievement_customizer_of_theme);

		// The score is submitted on every call, whether or not any achievement was unlocked.
		submitLeaderboardScore(ba, client, R.string.leaderboard_points_pe, g.scorePrimary);
	}

	private static void unlockAchievement(BaseGameActivity ba, ApiClient client, int id) {
		// The resource string holds the games-service achievement id, not display text.
		String ach_id = ba.getString(id);
		
		GamesServices.achievements.unlock(client, ach_id);
		}
	
	/**
	 * Integer percentage of cur over max, wrapped as "(NN%)". For example, 3 of 10 gives "(30%)",
	 * 1 of 3 truncates to "(33%)", and 12 of 10 is capped at "(100%)".
	 */
	private String formatProgress(int cur, int max) {
		String text = "";
		int pct = 0;

		// Special case for default initial condition
		if (cur == 0 && max == 1)
			return "";

		// When either value is 0, pct stays 0 and the result is an empty string rather than
		// "(0%)".
		if (cur != 0 && max != 0) {
			pct = 100;
			if (cur < max)
				pct = (cur * 100) / max;
		}
		
		// A nonzero count whose truncated share is 0, such as 5 of 1000, also yields "".
		if (pct != 0)
			text = "(" + pct + "%)";
		return text;
	}
	
	private Achievement createAchievement(int title_id, int text_id, int cur, int max) {
		String title = context.getString(title_id);
		String text = context.getString(text_id);
		boolean unlocked = false;
		// With max 1, any positive count unlocks; with max 10, a count of 9 stays locked and shows
		// "(90%)".
		if (cur >= max) {
			unlocked = true;
		}
		return new Achievement(title, text, unlocked, formatProgress(cur, max));
	}
	
	private Achievement createStatAchievement(int title_id, int text_id, SharedPreferences prefs, String type, int max) {
		String full_type = "achi_" + type;
		// Reads the raw counter written by addStat; most of these rows pass max 1, so they act as
		// on/off flags.
		int cur = prefs.getInt(full_type, 0);
		return createAchievement(title_id, text_id, cur, max);
	}

	private static void submitLeaderboardScore(BaseGameActivity ba, ApiClient client, int id, int score) {
		String leaderboard_id = ba.getString(id);
		GamesServices.leaderboards.submitScore(client, leaderboard_id, score);
	}
//----------------------------------------------------------------------------------------------------------------------------------

	public ArrayList<Achievement> buildAchievements(GameStats s) {
		// Gather extra statistics not provided by GameStats and set up the arrays for displaying
		ArrayList<Achievement> rows = new ArrayList<Achievement>();
		
		SharedPreferences prefs = context.getSharedPreferences("gamestats", Context.MODE_PRIVATE);
		
		// One time -- copy over started/finished/won/tie/lost counts to full counts
		
		int convert_to_full = prefs.getInt("achi_converted", 0);
		// Guarded by "achi_converted". The flag is written even when there was nothing to copy, so
		// the copy never repeats and later games are not copied again.
		if (convert_to_full == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			// The in-memory GameStats fields are updated as well as the stored ones, so the win
			// rows below already see the copied totals in this same call.
			if (s.totalStarted > 0 || s.totalWon > 0) {
				s.totalStartedFull = s.totalStarted;
				s.totalFinishedFull = s.totalFinished;
				s.totalWonFull = s.totalWon;
				s.totalTieFull=  s.totalTie;
				s.totalLostFull = s.totalLost;
				// The "GT_" keys go into the "gamestats" file.
				editor.putInt("GT_started_full", s.totalStartedFull);
				editor.putInt("GT_finished_full", s.totalFinishedFull); 
				editor.putInt("GT_won_full", s.totalWonFull);
				editor.putInt("GT_tie_full", s.totalTieFull);
				editor.putInt("GT_lost_full", s.totalLostFull);
			}
			editor.putInt("achi_converted", 1);
			editor.commit();
			
		}
		// Uses gamesStarted with max 1, so starting one game marks this row unlocked.
		rows.add(createAchievement(R.string.achi_01_title, R.string.achi_01_text, s.gamesStarted, 1));
		rows.add(createStatAchievement(R.string.achi_02_title, R.string.achi_02_text, prefs, "tutorial", 1));
		rows.add(createAchievement(R.string.achi_03_title, R.string.achi_03_text, s.totalFinished, 1));

		// Wins
		rows.add(createAchievement(R.string.achi_09_title, R.string.achi_09_text, s.totalWonFull, 1));
		// These rows compare totalWonFull against 1, 10, 25 and 100; checkAchievements uses
		// totalWon with its own thresholds.
		rows.add(createAchievement(R.string.achi_04_title, R.string.achi_04_text, s.totalWonFull, 10));
		rows.add(createAchievement(R.string.achi_05_title, R.string.achi_05_text, s.totalWonFull, 25));
		rows.add(createAchievement(R.string.achi_06_title, R.string.achi_06_text, s.totalWonFull, 100));

		// Difficulty of opponents...
		
		rows.add(createStatAchievement(R.string.achi_07_title, R.string.achi_07_text, prefs, "win3opp", 1));
		// Each difficulty flag is a separate counter, so unlocking one row does not affect the
		// others.
		rows.add(createStatAchievement(R.string.achi_08_title, R.string.achi_08_text, prefs, "win3opphard", 1));
		rows.add(createStatAchievement(R.string.achi_10_title, R.string.achi_10_text, prefs, "win3oppextr", 1));

		// Escobas -- personal statistic from GameStats
		rows.add(createAchievement(R.string.achi_20_title, R.string.achi_20_text, s.escobas, 10));
		// With 40 escobas, the 10 row is unlocked, this row shows "(40%)", and the 1000 row shows
		// "(4%)".
		rows.add(createAchievement(R.string.achi_21_title, R.string.achi_21_text, s.escobas, 100));
		rows.add(createAchievement(R.string.achi_22_title, R.string.achi_22_text, s.escobas, 1000));

		// Escobas with other opponents...		
		rows.add(createStatAchievement(R.string.achi_23_title, R.string.achi_23_text, prefs, "escobas5", 1));
		// Flag-style counters keyed by the number in the name, each shown as a separate one-time
		// achievement.
		rows.add(createStatAchievement(R.string.achi_24_title, R.string.achi_24_text, prefs, "escobas6", 1));
		rows.add(createStatAchievement(R.string.achi_25_title, R.string.achi_25_text, prefs, "escobas7", 1));
		
		// Bluetooth
		rows.add(createStatAchievement(R.string.achi_30_title, R.string.achi_30_text, prefs, "bluetooth", 1));

		// Sevens -- personal statistic from GameStats
		rows.add(createAchievement(R.string.achi_31_title, R.string.achi_31_text, s.sevenOros, 10));
		// Same progress scheme as the escoba rows: 20 sevens show as unlocked for 10, "(40%)"
		// here, and "(8%)" for 250.
		rows.add(createAchievement(R.string.achi_32_title, R.string.achi_32_text, s.sevenOros, 50));
		rows.add(createAchievement(R.string.achi_33_title, R.string.achi_33_text, s.sevenOros, 250));
		
		// Miscellaneous achievements
		rows.add(createStatAchievement(R.string.achi_40_title, R.string.achi_40_text, prefs, "escobadeal", 1));
		// The "help" counter is only read here; it counts once it reaches 1.
		rows.add(createStatAchievement(R.string.achi_41_title, R.string.achi_41_text, prefs, "help", 1));
		rows.add(createStatAchievement(R.string.achi_42_title, R.string.achi_42_text, prefs, "allcoins", 1));
		rows.add(createStatAchievement(R.string.achi_43_title, R.string.achi_43_text, prefs, "allsevens", 1));
		
		// Customization Options
		rows.add(createStatAchievement(R.string.achi_50_title, R.string.achi_50_text, prefs, "cnftheme", 1));
		// The "cnfreverse" row is shown here, but checkAchievements sends unlocks only for
		// "cnfcards" and "cnftheme".
		rows.add(createStatAchievement(R.string.achi_51_title, R.string.achi_51_text, prefs, "cnfreverse", 1));
		rows.add(createStatAchievement(R.string.achi_52_title, R.string.achi_52_text, prefs, "cnfcards", 1));
		
		// Rows stay in insertion order, grouped as added above.
		return rows;
	}
	
}
