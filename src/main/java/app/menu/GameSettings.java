/*
 * Holds the player's game options in public fields, reads them from the private "gamesets"
 * preferences and writes changes back through synchronized setters. Numbers are stored as strings
 * and parsed with Integer.parseInt, while flags are stored as booleans. loadAll reads every
 * option, and onPreferenceChanged reloads only the key that changed. Saving a theme, deck or back
 * design also increments an achievement stat.
 */
package app.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorreza.escoba.AchievementManager;
import com.dorreza.escoba.R;

import app.consent.StatusBarHelper;

import java.util.Locale;

public class GameSettings {

    public static boolean verbose = true;

    // Preferencias del usuario
    public String playerName = "Jugador";
    public String avatar = "F01";
    public int  numPlayers = 2;
    public int iaLevel1 = 2;      // 1..4
    public int iaLevel2 = 2;      // 1..4
    public int iaLevel3 = 2;      // 1..4
    public String deck = "spanish";
    public String reverse = "reverso2";
    /**
     * Multiplier chosen by loadSpeed; a lower stored choice gives a larger multiplier.
     */
    public float speed = 1.0f;
    /**
     * Factor from 0.75 to 1.25 chosen by loadCardSize.
     */
    public float cardSize = 1.0f;
    public boolean shadows = true;
    public boolean solidBack = false;
    /**
     * 1..8, advanced by cycleTheme and turned into a table drawable by getTableBackground.
     */
    public int theme = 1;
    public boolean showRemaining = true;
    public boolean sounds =   true;

    // Modo de juego
    public boolean tutorialMode = false;

    // Datos globales
    public String opponentName = "";
    public String opponentAvatar = "";

    public int  totalRounds = 10;   // 0: unlimited
    public int  totalPoints = 21;   // 0: unlimited
    public boolean escobaByHand = false;
    public boolean renounceRule = false;
    public boolean escobaInHand = false;
    public int barMode = 0;

    // ---------------------------------------------------------------------
    // Save and load persistent data ---------------------------------------
    // ---------------------------------------------------------------------

    private synchronized void saveString(Context ctx, String settingName, String settingValue) {
        // commit writes synchronously and its result is ignored. Numeric setters also pass through
        // here, so the string loads can parse them back.
        SharedPreferences settings = ctx.getSharedPreferences("gamesets", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(settingName, settingValue);
        editor.commit();

        // record user interaction
        if (settingName.equals("theme")) AchievementManager.incrementStat(ctx, "cnftheme");
        if (settingName.equals("deck")) AchievementManager.incrementStat(ctx, "cnfcards");
        if (settingName.equals("reverse")) AchievementManager.incrementStat(ctx, "cnfreverse");
    }

    private synchronized void saveBoolean(Context ctx, String settingName, boolean settingValue) {
        // Same file, stored as a native boolean, with no stat counting; the matching loads use
        // getBoolean.
        SharedPreferences settings = ctx.getSharedPreferences("gamesets", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(settingName, settingValue);
        editor.commit();
    }

    public void loadAvatar(SharedPreferences settings) {
        avatar = settings.getString("avatar", "F01");
    }

    public void loadName(Context ctx, SharedPreferences settings) {
        // When no name is saved, the localized default player string is used.
        playerName = settings.getString("name", ctx.getString(R.string.player));
    }

    public void loadDeck(Context ctx, SharedPreferences settings) {
        // With no saved deck, an Italian default locale (language name "italiano") selects
        // "napoletane" and saves it. That makes the check one-off and also counts a cnfcards stat.
        deck = settings.getString("deck", "spanish");
        if (!settings.contains("deck")) {
            if (Locale.getDefault().getDisplayLanguage().equals("italiano")) {
                deck = "napoletane";
                saveString(ctx, "deck", deck);
            }
        }
    }

    public void loadReverse(SharedPreferences settings) {
        reverse = settings.getString("reverse", "reverso2");
    }

    public void loadShadows(SharedPreferences settings) {
        shadows = settings.getBoolean("shadows", true);
    }

    public void loadSolidBack(SharedPreferences settings) {
        solidBack = settings.getBoolean("solidback", false);
    }

    public void loadEscobaInHand(SharedPreferences settings) {
        escobaInHand = settings.getBoolean("rule_escobaenmano", false);
    }

    public void loadEscobaByHand(SharedPreferences settings) {
        escobaByHand = settings.getBoolean("rule_escobamano", false);
    }

    public void loadRenounceRule(SharedPreferences settings) {
        renounceRule = settings.getBoolean("rule_renuncio", false);
    }

    public void loadSounds(SharedPreferences settings) {
        sounds = settings.getBoolean("sounds", true);
    }

    public void loadRemaining(SharedPreferences settings) {
        showRemaining = settings.getBoolean("remaining", true);
    }

    public void loadBarMode(SharedPreferences settings) {
        // Stored as a string; the default is StatusBarHelper's mode turned into text, so both
        // paths parse the same way.
        barMode = Integer.parseInt(settings.getString("barmode", "" + StatusBarHelper.getDefaultMode()));
    }

    public void loadNumPlayers(SharedPreferences settings) {
        // 40 means 2vs2
        numPlayers = Integer.parseInt(settings.getString("numplayers", "2"));
    }

    public void loadCardSize(SharedPreferences settings) {
        // Maps stored choices to factors; 70 gives 1.15, and any unlisted value falls back to 1.0.
        int value = Integer.parseInt(settings.getString("cardsize", "50"));
        cardSize = 1.0f;
        if (value == 10) cardSize = 0.75f;
        if (value == 30) cardSize = 0.85f;
        if (value == 50) cardSize = 1.00f;
        if (value == 70) cardSize = 1.15f;
        if (value == 90) cardSize = 1.25f;
    }

    public void loadSpeed(SharedPreferences settings) {
        // 10 gives 2.0 and 60 gives 0.2; unlisted values keep 1.0.
        int value = Integer.parseInt(settings.getString("speed", "30"));
        speed = 1.0f; // default
        if (value == 10) speed = 2.0f;
        if (value == 20) speed = 1.4f;
        if (value == 30) speed = 1.0f;
        if (value == 40) speed = 0.7f;
        if (value == 50) speed = 0.5f;
        if (value == 60) speed = 0.2f;
    }

    public void loadTheme(SharedPreferences settings) {
        theme = Integer.parseInt(settings.getString("theme", "1"));
    }

    public void loadIaLevels(SharedPreferences settings) {
        // Missing keys default to 2, 3 and 1, which replace the field initializers.
        iaLevel1 = Integer.parseInt(settings.getString("ialevel1", "2"));
        iaLevel2 = Integer.parseInt(settings.getString("ialevel2", "3"));
        iaLevel3 = Integer.parseInt(settings.getString("ialevel3", "1"));
    }

    public void loadTotalRounds(SharedPreferences settings) {
        // 0 means no limit
        totalRounds = Integer.parseInt(settings.getString("totalrounds", "10"));
        // A stored 0 stays 0 on disk but becomes 50 here. The no-limit label therefore shows only
        // after setTotalRounds(0), until the next load.
        if (totalRounds == 0) totalRounds = 50;
    }

    public void loadTotalPoints(SharedPreferences settings) {
        // 0 means no limit
        totalPoints = Integer.parseInt(settings.getString("totalpoints", "21"));
        // Likewise a stored 0 becomes 500 points in memory.
        if (totalPoints == 0) totalPoints = 500;
    }

    public void loadAll(Context ctx) {
        // Every load shares one try, so a malformed number stops the loads after it. Fields read
        // earlier keep their new values and later ones keep their current values; the failure is
        // only logged.
        try {
            // Recuperar Informacion
            SharedPreferences settings = ctx.getSharedPreferences("gamesets", 0);

            loadName(ctx, settings);
            loadAvatar(settings);
            loadNumPlayers(settings);
            loadIaLevels(settings);
            loadDeck(ctx, settings);
            loadReverse(settings);
            loadSpeed(settings);
            loadCardSize(settings);
            loadShadows(settings);
            loadSolidBack(settings);
            loadTheme(settings);
            loadRemaining(settings);
            loadSounds(settings);
            loadTotalRounds(settings);
            loadTotalPoints(settings);
            loadEscobaByHand(settings);
            loadRenounceRule(settings);
            loadEscobaInHand(settings);
            loadBarMode(settings);

        } catch (Throwable e) {
            Log.d("@@@@ GAME @@@@", " ***** EXC120521114." + e.toString());
        }
    }

    // GAME SETTINGS METHODS --------------------------------------------- //

    public synchronized void setAvatar(Context ctx, String newValue) {
        avatar = newValue;
        saveString(ctx, "avatar", avatar);
    }

    public int getIaLevel(int index) {
        // Any index outside 1..3 yields 0.
        if (index == 1) return iaLevel1;
        if (index == 2) return iaLevel2;
        if (index == 3) return iaLevel3;
        return 0;
    }

    public synchronized void setIaLevel(Context ctx, int index, int newValue) {
        // Other indices change and save nothing.
        if (index == 1) {
            iaLevel1 = newValue;
            saveString(ctx, "ialevel1", "" + iaLevel1);
        }

        if (index == 2) {
            iaLevel2 = newValue;
            saveString(ctx, "ialevel2", "" + iaLevel2);
        }

        if (index == 3) {
            iaLevel3 = newValue;
            saveString(ctx, "ialevel3", "" + iaLevel3);
        }
    }

    public synchronized void cycleIaLevel(Context ctx, int index) {
        // Wraps past 4: level 4 + 1 = 5 becomes 1, then setIaLevel saves it.
        if (index < 1 || index > 3) return;
        int newValue = getIaLevel(index) + 1;
        if (newValue >= 5) newValue = 1;
        setIaLevel(ctx, index, newValue);
    }

    public synchronized void setName(Context ctx, String newValue) {
        playerName = newValue;
        saveString(ctx, "name", playerName);
    }

    public synchronized void setNumPlayers(Context ctx, int newValue) {
        // A value of 1 selects tutorial mode and is stored as 2 players. tutorialMode is set only here and
        // is not persisted.
        if (newValue == 1) {
            this.tutorialMode = true;
            newValue = 2;
        } else {
            this.tutorialMode = false;
        }
        numPlayers = newValue;
        saveString(ctx, "numplayers", "" + numPlayers);
    }

    public synchronized void setEscobaInHand(Context ctx, boolean newValue) {
        escobaInHand = newValue;
        saveBoolean(ctx, "rule_escobaenmano", escobaInHand);
    }

    public synchronized void setEscobaByHand(Context ctx, boolean newValue) {
        escobaByHand = newValue;
        saveBoolean(ctx, "rule_escobamano", escobaByHand);
    }

    public synchronized void setRenounceRule(Context ctx, boolean newValue) {
        renounceRule = newValue;
        saveBoolean(ctx, "rule_renuncio", renounceRule);
    }

    public synchronized void setTotalPoints(Context ctx, int newValue) {
        totalPoints = newValue;
        saveString(ctx, "totalpoints", "" + totalPoints);
    }

    public synchronized void setTotalRounds(Context ctx, int newValue) {
        totalRounds = newValue;
        saveString(ctx, "totalrounds", "" + totalRounds);
    }

    // GAME SETTINGS LABELS (GETTERS) ------------------------------------ //

    public String getIaLevelName(Context ctx, int index) {
        int level = getIaLevel(index);
        if (level == 1) return ctx.getResources().getString(R.string.menu_level1);
        if (level == 2) return ctx.getResources().getString(R.string.menu_level2);
        if (level == 3) return ctx.getResources().getString(R.string.menu_level3);
        if (level == 4) return ctx.getResources().getString(R.string.menu_level4);
        return "";
    }

    public String getNumPlayersName(Context ctx) {
        if (numPlayers == 40) return "2vs2";
        return "" + numPlayers;
    }

    public String getTotalPointsName(Context ctx) {
        if (totalPoints == 0)
            return ctx.getResources().getString(R.string.no_limit);
        return "" + totalPoints;
    }

    public String getTotalRoundsName(Context ctx) {
        if (totalRounds == 0)
            return ctx.getResources().getString(R.string.no_limit);
        return "" + totalRounds;
    }

    public String getRenounceLabel(Context ctx) {
        return ctx.getResources().getString(renounceRule ? R.string.yes : R.string.no);
    }

    public String getEscobaByHandLabel(Context ctx) {
        return ctx.getResources().getString(escobaByHand ? R.string.yes : R.string.no);
    }

    public String getEscobaInHandLabel(Context ctx) {
        return ctx.getResources().getString(escobaInHand ? R.string.yes : R.string.no);
    }

    // ---------------------------------------------------------------------
    // Cycle setting values - Handle user interaction ----------------------
    // ---------------------------------------------------------------------

    public void onPreferenceChanged(Context ctx, SharedPreferences sharedPreferences, String key) {
        try {
                // Only these twelve keys are reloaded; player count, AI levels, limits and rules
                // are not. A null key throws inside the try and is just logged.
                if (key.equals("name")) loadName(ctx, sharedPreferences);
                if (key.equals("avatar")) loadAvatar(sharedPreferences);
                if (key.equals("deck")) loadDeck(ctx, sharedPreferences);
                if (key.equals("reverse")) loadReverse(sharedPreferences);
                if (key.equals("speed")) loadSpeed(sharedPreferences);
                if (key.equals("cardsize")) loadCardSize(sharedPreferences);
                if (key.equals("shadows")) loadShadows(sharedPreferences);
                if (key.equals("solidback")) loadSolidBack(sharedPreferences);
                if (key.equals("theme")) loadTheme(sharedPreferences);
                if (key.equals("remaining")) loadRemaining(sharedPreferences);
                if (key.equals("sounds")) loadSounds(sharedPreferences);
                if (key.equals("barmode")) loadBarMode(sharedPreferences);

        } catch (Throwable e) {
            Log.d("@@@@ GAME @@@@", " ***** EXC120521115." + e.toString());
        }

    }

    public synchronized void cycleReverse(Context ctx) {
        // substring(7) skips the seven letters of "reverso". Example: "reverso12" gives 12, then
        // 13 wraps to "reverso1". A non-numeric suffix throws out of this method.
        int value = Integer.parseInt(reverse.substring(7)); // reverso [1-12]
        value++;
        if (value > 12) value = 1;
        reverse = "reverso" + value;
        saveString(ctx, "reverse", reverse);
    }

    public synchronized void cycleTheme(Context ctx) {
        // Wraps 8 back to 1, and the save also counts a cnftheme stat.
        theme++;
        if (theme > 8) theme = 1;
        saveString(ctx, "theme", "" + theme);
    }

    /**
     * default shares case 1, so any theme outside 1..8 gets the first table background.
     */
    public int getTableBackground()
    {
        switch (theme) {
            default:
            case 1: return R.drawable.tapete1;
            case 2: return R.drawable.tapete2;
            case 3: return R.drawable.tapete3;
            case 4: return R.drawable.tapete4;
            case 5: return R.drawable.tapete5;
            case 6: return R.drawable.tapete6;
            case 7: return R.drawable.tapete7;
            case 8: return R.drawable.tapete8;
        }
    }
}
