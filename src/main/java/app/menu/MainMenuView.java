/*
 * Draws and drives a multi-screen game menu on an Android Canvas, with the current screen number
 * in the screen field deciding what is drawn and what a touch does. onTouchEvent records the
 * pressed item on ACTION_DOWN and calls handleMenuAction only when ACTION_UP lands on that same
 * item. The action changes the screen, opens a choice or confirm dialog, edits GameSettings, or
 * starts another activity with the action code as its request code, and onActivityResult receives
 * that same code back. drawMenu reads the same state every frame and, on the two player link
 * screens, also polls the network session, so drawing has side effects. init must run first, and
 * onSizeChanged must run before the first draw because it lays out the items, loads the bitmaps
 * and builds the paints.
 */
package app.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;

import com.dorreza.escoba.AppGlobal;
import com.dorreza.escoba.GameActivity;
import com.dorreza.escoba.JDPInApp;
import com.dorreza.escoba.MenuActivity;
import com.dorreza.escoba.Online.CountryLoader;
import com.dorreza.escoba.Online.GamesActivity;
import com.dorreza.escoba.Online.LoginActivity;
import com.dorreza.escoba.Online.OnlineUserEditActivity;
import com.dorreza.escoba.Online.UserNewActivity;
import com.dorreza.escoba.Online.UserPassEditActivity;
import com.dorreza.escoba.R;
import com.dorreza.escoba.SettingsActivity;
import com.dorreza.escoba.StatsPanel;
import com.dorreza.escoba.TutorialOverlay;
import com.dorreza.escoba.UserEditActivity;

import app.consent.AdHelper;
import app.consent.AppUtils;
import app.consent.PolicyDialog;
import app.consent.ProgressTask;
import app.consent.StatusBarHelper;

import app.game.ServerApi;

import app.online.OnlineSession;

import java.util.List;

public class MainMenuView {

    /**
     * Task that logs a session out on the server through ProgressTask. doWork sends the request
     * and returns its int result, which onWorkDone ignores. The user id is copied in the
     * constructor, so the caller can clear the player right after creating the task and the
     * request still carries the old session id.
     */
    private class ServerCall extends ProgressTask {
        int userId;

        ServerCall(int userId) {
            this.userId = userId;
        }

        @Override
        public int doWork() {
            return ServerApi.logoutUser(OnlineSession.getServerUrl(), userId);
        }

        @Override
        public void onWorkDone(int result) {

        }

    }

    /**
     * Copied from AppGlobal in onSizeChanged, after AppGlobal has updated its own screen size.
     */
    public float screenWidth, screenHeight, boardHeight;
    public MenuLayout layout;
    public MenuBitmaps bitmaps;
    public StatsPanel statsView;
    public OnlineStatsDialog onlineStats;

    public MenuActivity activity;
    public Context context;

    public GameSettings settings;
    /**
     * Current screen, from 1 to 9: 1 main, 2 continue or new game, 3 single player options, 4 the
     * two player link before it is ready, 5 after it is ready, 6 the two player match options, 7
     * local stats, 8 online menu, 9 online stats. Change it through setScreen, which also resets
     * the link or loads stats as the new screen needs.
     */
    public int screen = 1;
    /**
     * Nonzero when a saved single player game exists, read from the "G_continue" preference by
     * loadContinueState; continueGame2pl does the same for the saved two player match. Case 60
     * asks before overwriting only when the value is exactly 1.
     */
    public int continueGame = 0;
    public int continueGame2pl = 0;
    /**
     * Theme colours filled by loadPaints through StatusBarHelper.resolveColor, using the number in
     * the field name as the index, so paletteColor12 comes from index 12. drawButton uses 2 and 3
     * for a normal frame, 4 and 5 when disabled, 6 and 7 when pressed, 8 and 9 for a label and its
     * offset copy, and 10 for a disabled label; 12 and 13 are the title pair.
     */
    private int paletteColor1 = 0, paletteColor2 = 0, paletteColor3 = 0;
    private int paletteColor4 = 0, paletteColor5 = 0;
    private int paletteColor6 = 0, paletteColor7 = 0;
    private int paletteColor8 = 0, paletteColor9 = 0;
    private int paletteColor10 = 0;
    private int paletteColor11 = 0, paletteColor12 = 0, paletteColor13 = 0;
    public int paletteColor20 = 0;
    public int paletteColor21 = 0;
    public int paletteColor22 = 0;
    public int paletteColor23 = 0;
    public int paletteColor24 = 0;
    public int paletteColor25 = 0;
    public int paletteColor26 = 0;
    private int overlayColor = 0;
    /**
     * Created by loadPaints and reused on every frame. The draw code sets colour, size and
     * alignment on these before it uses them, so a value left by one call stays on the paint until
     * the next call sets it again.
     */
    private Paint bitmapPaint;
    private Paint iconPaint;
    private Paint fillPaint;
    private Paint labelPaint, moreLinkPaint, backPaint, statusPaint;
    private Paint strokePaint, shadowPaint;
    private Paint titlePaint, rightTextPaint, smallLabelPaint, infoPaint, overlayPaint;
    /**
     * Pixel shift of the title's second copy. onSizeChanged sets it to the width divided by 180,
     * with a floor of 2.
     */
    private float textShadowOffset = 0;

    /**
     * Code of the item held down since ACTION_DOWN, or 0 when none. It is read and written only
     * through the synchronized accessors below, so drawing and touch handling share one lock.
     */
    private int pressedButton = 0;
    /**
     * Last finger position while an item is held. drawMenu shows the item as pressed only while
     * this point is still inside its bounds, so sliding the finger off shows it released.
     */
    PointF touchPoint = new PointF();
    private RectF touchArea = new RectF();

    /**
     * Receives the messages that layout.buttonSprites posts on the stats screen. onTouchEvent
     * passes this handler to it with message id 1.
     */
    final Handler handler = new Handler(new Handler.Callback() {
        @Override

        public boolean handleMessage(Message msg) {
            // Message 1 with a positive arg1 is forwarded as a game request. It is the message id
            // passed to buttonSprites.onTouch on the stats screen. Other messages return
            // false.
            if (msg.what == 1) {
                if (msg.arg1 > 0) {
                    activity.onGameRequested(msg.arg1);
                    return true;
                }
            }
            return false;
        }
    });

    /**
     * Opens the player count choice, using the two player name and code arrays when twoPlayer is
     * set. settings.numPlayers is mapped to its index in the code array so it is preselected. The
     * action is 80 or 50, so the listener in showChoiceDialog reads the pick back from the
     * matching code array.
     */
    private void showNumPlayersDialog(boolean twoPlayer) {
        int resid_array, resid_codes;
        int np;
        if (twoPlayer) {
            resid_array = R.array.set_numplayers_names_2pl;
            resid_codes = R.array.set_numplayers_codes_2pl;
        } else {
            resid_array = R.array.set_numplayers_names;
            resid_codes = R.array.set_numplayers_codes;
        }
        CharSequence[] items = context.getResources().getTextArray(resid_array);
        if (twoPlayer) {
            np = AppUtils.indexOfCode(context, settings.numPlayers, resid_codes);
        } else {
            np = AppUtils.indexOfCode(context, settings.numPlayers, resid_codes);
            // In the normal list, an unknown value or tutorial mode preselects the first entry.
            if (np < 0 || settings.tutorialMode) np = 0;
        }
        showChoiceDialog(context.getResources().getString(R.string.menu_numplayers_select), items, np, twoPlayer ? 80 : 50);
    }

    /**
     * Builds the country filter list for the online stats. Two fixed entries come first: index 0
     * for all countries and index 1 for the player's own country. Every loaded country follows at
     * its list index plus 2. The player's country is read while holding the lock on the player
     * object, like the other player reads in this class.
     */
    private void showCountryDialog() {
        AppGlobal appState = (AppGlobal) activity.getApplicationContext();
        String mycountryCode;
        synchronized (appState.onlineSession.player) {
            mycountryCode = appState.onlineSession.player.country;
        }
        int selected;

        List<CountryLoader.Country> countries = getCountries();
        // Two extra slots hold the fixed entries, so 3 loaded countries give an array of 5 items.
        String[] items = new String[countries.size() + 2];

        items[0] = new String(" ★ " + context.getResources().getString(R.string.menu_onlstats_country_all) + " ★");
        items[1] = new String(" ★ " + CountryLoader.findCountryName(countries, mycountryCode) + " (" + mycountryCode + ") ★");
        selected = -1;
        // Looks for the current filter country in the list, ignoring case. If more than one entry
        // matches, the last one is kept.
        for (int i = 0; i < countries.size(); i++) {
            String countryCode = countries.get(i).code;
            if (countryCode.equalsIgnoreCase(onlineStats.statsRequest.country))
                selected = i;
            items[i + 2] = new String(countries.get(i).name + " (" + countryCode + ")");
        }

        // Preselection rules. An empty filter selects "all" (0). The player's own country selects
        // 1, even though it also appears further down the list. Any other country selects its
        // found index plus 2, so list index 1 becomes item 3. A country that is not found falls
        // back to 0.
        if (TextUtils.isEmpty(onlineStats.statsRequest.country)) {
            selected = 0;
        } else if (mycountryCode.equalsIgnoreCase(onlineStats.statsRequest.country)) {
            selected = 1;
        } else {
            selected = selected >= 0 ? selected + 2 : 0;
        }
        // With action 44 the listener maps item 0 to an empty filter, item 1 to the player's
        // country, and item n to list entry n - 2.
        showChoiceDialog(context.getResources().getString(R.string.dialog_statsselect_country), items, selected, 44);
    }

    /**
     * Preselects settings.totalPoints in the points list, or the first entry when the value is not
     * one of the codes. Action 56 stores the code that is picked.
     */
    private void showPointsDialog() {
        int np;
        CharSequence[] items = context.getResources().getTextArray(R.array.set_points_names);
        np = AppUtils.indexOfCode(context, settings.totalPoints, R.array.set_points_codes);
        if (np < 0) np = 0;
        showChoiceDialog(context.getResources().getString(R.string.menu_points_select), items, np, 56);
    }

    /**
     * Same as the points dialog, for settings.totalRounds, with action 55.
     */
    private void showRoundsDialog() {
        int np;
        CharSequence[] items = context.getResources().getTextArray(R.array.set_rounds_names);
        np = AppUtils.indexOfCode(context, settings.totalRounds, R.array.set_rounds_codes);
        if (np < 0) np = 0;
        showChoiceDialog(context.getResources().getString(R.string.menu_rounds_select), items, np, 55);
    }

    /**
     * Shows a single choice dialog and applies the pick as soon as it is tapped, dismissing the
     * dialog after the switch. The action decides what changes: 50 and 80 the player count from
     * the normal or two player list, 55 rounds, 56 points, 40 stats category, 41 stats period, 44
     * stats country. The picked index becomes a stored code through AppUtils.codeAt on the array
     * pair that filled the list, so each names array and its codes array must stay in the same
     * order. A null items array shows nothing.
     */
    private void showChoiceDialog(String message, final CharSequence[] items, int selectedIndex, final int action) {
        if (items == null) return;

        final Context contextThemed = new ContextThemeWrapper(context, R.style.My_Theme_HoloDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemed);
        builder.setTitle(message);
        builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (action) {
                    case 50:
                        settings.setNumPlayers(context, AppUtils.codeAt(context, item, R.array.set_numplayers_codes));
                        break;
                    case 80:
                        settings.setNumPlayers(context, AppUtils.codeAt(context, item, R.array.set_numplayers_codes_2pl));
                        break;
                    case 56:
                        settings.setTotalPoints(context, AppUtils.codeAt(context, item, R.array.set_points_codes));
                        break;
                    case 55:
                        settings.setTotalRounds(context, AppUtils.codeAt(context, item, R.array.set_rounds_codes));
                        break;
                    case 40:
                        // Every stats filter change here reloads with onlineStats.show(true); the
                        // paging actions 45 to 47 in handleMenuAction call show(false) instead.
                        onlineStats.statsRequest.category = AppUtils.codeAt(context, item, R.array.onlstats_what_codes);
                        onlineStats.show(true);
                        break;
                    case 41: // the chosen period's current value, as DateCounter holds it: yyyy (1), yyyymmdd (4), else yyyymm
                        onlineStats.statsRequest.period = AppUtils.codeAt(context, item, R.array.onlstats_period_codes);
                        // The divisor depends on the period code: 1 gives 10000, 4 gives 1, any
                        // other code gives 100. For an eight digit value 12345678 this yields
                        // 1234, 12345678 or 123456.
                        onlineStats.statsRequest.value = AppUtils.currentDate() / (onlineStats.statsRequest.period == 1 ? 10000 : onlineStats.statsRequest.period == 4 ? 1 : 100);
                        onlineStats.show(true);
                        break;
                    case 44:
                        // Item n beyond the two fixed entries maps to getCountries().get(n - 2).
                        // That is the same cached list the dialog was built from, so the indexes
                        // line up.
                        onlineStats.statsRequest.country = item == 0 ? "" : item == 1 ? ((AppGlobal) activity.getApplicationContext()).onlineSession.player.country : getCountries().get(item - 2).code;
                        onlineStats.show(true);
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();

    }

    /**
     * Runs the action for a released item code; 0 means no item and does nothing. Most cases
     * switch screen, open a dialog, toggle a setting or call the network session. Cases that set
     * an intent are started at the end with startActivityForResult, using the code itself as the
     * request code, so onActivityResult receives 10, 30, 31, 32, 51, 60, 77 or 81 back. Case 60
     * can return early while it waits for a confirm dialog.
     */
    private void handleMenuAction(int code) {
        if (code == 0) {
            return;
        }

        Intent intent = null;

        AppGlobal appState;
        // Codes 40–47 act on the online stats panel, 50–59 on single player options, and 70–90 on
        // the two player link and match.
        switch (code) {
            case 1: //play
                // With a saved game, the user first picks continue or new on screen 2. Otherwise
                // the menu goes straight to the options screen 3, and the tutorial offer below
                // opens on top of it.
                setScreen(continueGame > 0 ? 2 : 3); //go to game options
                if (continueGame == 0) {
                    SharedPreferences statsSettings = context.getSharedPreferences("gamestats", Context.MODE_PRIVATE);
                    int playedTutorial = statsSettings.getInt("played_tutorial", 0);
                    int playedTutorialState = statsSettings.getInt("GT_started", 0);
                    // The tutorial offer is made only when it was never asked and never started.
                    // "played_tutorial" is committed as 1 before the dialog shows, so the question
                    // is asked once whichever button is chosen. tutorialOfferListener raises it to 2
                    // on yes.
                    if (playedTutorial == 0 && playedTutorialState == 0) {
                        SharedPreferences.Editor editor = statsSettings.edit();
                        editor.putInt("played_tutorial", 1); //asked
                        editor.commit();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(R.string.tutorial_play)
                                .setPositiveButton(R.string.yes, tutorialOfferListener)
                                .setNegativeButton(R.string.no, tutorialOfferListener)
                                .setTitle(R.string.tutorial_title)
                                .setIcon(R.drawable.icotutorial);
                        builder.show();
                    }
                }
                break;
            case 2: //two players
                appState = (AppGlobal) activity.getApplicationContext();
                // start runs before isReady is checked, so a link that is already ready goes
                // straight to screen 5. Otherwise screen 4 shows the enable, create and device
                // list items.
                appState.networkSession.start(activity);
                if (appState.networkSession.isReady()) {
                    setScreen(5);
                } else {
                    setScreen(4);
                }
                break;
            case 3: //stats
                setScreen(7);
                break;
            case 4: //help
                AppGlobal.showHelpDialog(activity);
                break;
            case 5: //config
                intent = new Intent(context, SettingsActivity.class);
                break;
            case 10:
                // Acts only when a game is saved; otherwise no intent is set and nothing starts.
                // The three saved strings are passed as extras and are null when their keys are
                // missing.
                if (continueGame > 0) {
                    intent = new Intent(context, GameActivity.class);

                    SharedPreferences statsSettings = context.getSharedPreferences("gamestats", Context.MODE_PRIVATE);
                    intent.putExtra("savedgame", statsSettings.getString("G_continuedata", null));
                    intent.putExtra("savedcards", statsSettings.getString("G_continuecards", null));
                    intent.putExtra("savedtimers", statsSettings.getString("G_continuetimers", null));
                }
                break;
            case 11: //go to game options
                setScreen(3);
                break;
            case 30: { //login / logoff
                appState = (AppGlobal) activity.getApplicationContext();
                synchronized (appState.onlineSession.player) {
                    if (appState.onlineSession.player.isActive()) {
                        // The session id is copied into the task before the player is cleared a
                        // few lines below, so the logout request still carries it. The progress
                        // dialog uses the log off title and message.
                        ServerCall logOut = new ServerCall(appState.onlineSession.player.sessionId);
                        logOut.showProgress(activity, context.getResources().getString(R.string.dialog_logoff_title), context.getResources().getString(R.string.dialog_logoff_message), R.drawable.iconinetserver);
                        appState.onlineSession.player.clear();
                    } else {
                        // When no one is logged in, LoginActivity starts with request code 30, and
                        // onActivityResult reads its LOGINOK extra.
                        intent = new Intent(context, LoginActivity.class);
                    }
                }
                break;
            }
            case 932:
                AppUtils.showToast(activity, R.string.msg_developement);
                break;
            case 31: //user profile
                appState = (AppGlobal) activity.getApplicationContext();
                // A logged out user gets account creation and a logged in user gets the profile
                // editor. Both return with request code 31.
                if (!appState.onlineSession.player.isActive()) {
                    intent = new Intent(context, UserNewActivity.class);
                } else {
                    intent = new Intent(context, OnlineUserEditActivity.class);
                }
                break;
            case 32: //games
                appState = (AppGlobal) activity.getApplicationContext();
                // Does nothing while logged out; the online menu also draws this item as disabled
                // then.
                if (appState.onlineSession.player.isActive()) {
                    intent = new Intent(context, GamesActivity.class);
                }
                break;
            case 33: //online stats
                appState = (AppGlobal) activity.getApplicationContext();
                // Like the games item, this opens the online stats screen only for an active
                // player.
                if (appState.onlineSession.player.isActive()) {
                    setScreen(9);
                }
                break;
            case 40: //server stats  choose what
                showChoiceDialog(context.getResources().getString(R.string.menu_onlinestats), context.getResources().getTextArray(R.array.onlstats_what_names),
                        AppUtils.indexOfCode(context, onlineStats.statsRequest.category, R.array.onlstats_what_codes), 40);
                break;
            case 41: //server stats  choose period
                showChoiceDialog(context.getResources().getString(R.string.menu_onlinestats), context.getResources().getTextArray(R.array.onlstats_period_names),
                        AppUtils.indexOfCode(context, onlineStats.statsRequest.period, R.array.onlstats_period_codes), 41);
                break;
            case 42: //server stats
                // Cases 42 and 43 step the request back or forward by one with add(-1) or add(1),
                // then reload.
                onlineStats.statsRequest.add(-1);
                onlineStats.show(true);
                break;
            case 43: //server stats
                onlineStats.statsRequest.add(1);
                onlineStats.show(true);
                break;
            case 44: //server stats  choose country
                showCountryDialog();
                break;
            case 45: //server stats     save
                // Runs only when the player has a position in the loaded stats. The draw code
                // disables button 45 when getOwnPosition is 0.
                if (onlineStats.stats.myPosition > 0) {
                    onlineStats.statsRequest.moveToMyPosition(onlineStats.stats);
                    onlineStats.show(false);
                }
                break;
            case 46: //server stats     remove
                // Paging uses the same page tests that the draw code uses to disable buttons 46
                // and 47, so a tap on a disabled button changes nothing.
                if (onlineStats.statsRequest.hasPreviousPage()) {
                    onlineStats.statsRequest.previousPage(onlineStats.stats);
                    onlineStats.show(false);
                }
                break;
            case 47: //server stats     add
                if (onlineStats.statsRequest.hasNextPage(onlineStats.stats)) {
                    onlineStats.statsRequest.nextPage(onlineStats.stats);
                    onlineStats.show(false);
                }
                break;
            case 50: //numplayers
                showNumPlayersDialog(false);
                break;
            case 51:  //user edit
                intent = new Intent(context, UserEditActivity.class);
                // The current name and avatar are passed in. The edited values come back under the
                // same extra keys and are saved in onActivityResult for request 51 or 81.
                intent.putExtra("name", settings.playerName);
                intent.putExtra("avatar", settings.avatar);
                break;
            case 70: //bluetooth: enable
                appState = (AppGlobal) activity.getApplicationContext();
                appState.networkSession.enableAdapter(activity);
                break;
            case 72:  //bluetooth:  list of devices
                appState = (AppGlobal) activity.getApplicationContext();
                appState.networkSession.openDeviceList(activity);
                break;
            case 71:  //bluetooth: create
                appState = (AppGlobal) activity.getApplicationContext();
                appState.networkSession.hostGame(activity);
                break;
            case 73:
                new PolicyDialog(context, R.raw.helpbt, R.string.about_title, R.string.changelog_ok_button).getDialog().show();
                break;
            case 75: //bluetooth: continue match
                if (continueGame2pl > 0) {
                    appState = (AppGlobal) activity.getApplicationContext();
                    intent = new Intent(context, GameActivity.class);

                    SharedPreferences statsSettings = context.getSharedPreferences("gamestats", Context.MODE_PRIVATE);
                    intent.putExtra("savedgame", statsSettings.getString("G_continuedata2pl", null));
                    intent.putExtra("savedcards", statsSettings.getString("G_continuecards2pl", null));
                    intent.putExtra("savedtimers", statsSettings.getString("G_continuetimers2pl", null));
                    // twoplayers is 1 when the session is not a client and 2 when it is. Case 77
                    // always passes 2, and the join seen on screen 6 starts the game with 1.
                    intent.putExtra("twoplayers", !appState.networkSession.session.isClient() ? 1 : 2);

                }
                break;

            case 76: //go to bluetooth match options
                setScreen(6);
                break;
            case 77: //bluetooth: restart
                appState = (AppGlobal) activity.getApplicationContext();
                // Sends the join first, then opens the game with twoplayers 2 under request code
                // 77. That request code sends the menu back to the main screen in
                // onActivityResult.
                appState.networkSession.sendJoin();
                intent = new Intent(context, GameActivity.class);
                intent.putExtra("twoplayers", 2);
                break;
            case 78: //bluetooth: close
                appState = (AppGlobal) activity.getApplicationContext();
                // Closes the link; setScreen(1) then also resets the session.
                appState.networkSession.close();
                setScreen(1);
                break;
            case 80: //btmatch: players
                showNumPlayersDialog(true);
                break;
            case 81: //bluetooth:  user edit
                intent = new Intent(context, UserEditActivity.class);
                intent.putExtra("name", settings.playerName);
                intent.putExtra("avatar", settings.avatar);
                break;
            case 83:
                // Codes 83 and 84 cycle the level of opponents 1 and 2 on the match screen, as 52
                // to 54 do for opponents 1 to 3 in single player.
                settings.cycleIaLevel(context, 1);
                break;
            case 84:
                settings.cycleIaLevel(context, 2);
                break;
            case 85: //btmatch: rounds
                showRoundsDialog();
                break;
            case 86: //btmatch: points
                showPointsDialog();
                break;
            case 87: //btmatch: esbyhand
                // Each toggle flips the stored boolean and saves it through the settings setter;
                // 57 to 59 do the same from the single player screen.
                settings.setEscobaByHand(context, !settings.escobaByHand);
                break;
            case 88: //btmatch: renouncerule
                settings.setRenounceRule(context, !settings.renounceRule);
                break;
            case 89: //btmatch: esinhand
                settings.setEscobaInHand(context, !settings.escobaInHand);
                break;
            case 90: //btmatch turn
                appState = (AppGlobal) activity.getApplicationContext();
                // Answers with sendNewGame("OK"). Screen 5 shows an offered game through
                // readNewGame and hasNewGame.
                appState.networkSession.sendNewGame("OK");
                break;
            case 52:
                // In tutorial mode the first opponent's level stays fixed.
                if (!settings.tutorialMode)
                    settings.cycleIaLevel(context, 1);
                break;
            case 53:
                settings.cycleIaLevel(context, 2);
                break;
            case 54:
                settings.cycleIaLevel(context, 3);
                break;
            case 55: //global: rounds
                showRoundsDialog();
                break;
            case 56: //global: points
                showPointsDialog();
                break;
            case 57: //global: esbyhand
                settings.setEscobaByHand(context, !settings.escobaByHand);
                break;
            case 58: //global: renouncerule
                settings.setRenounceRule(context, !settings.renounceRule);
                break;
            case 59: //global: esinhand
                settings.setEscobaInHand(context, !settings.escobaInHand);
                break;
            case 9999: //online menu
                setScreen(8);
                break;
            case 60: //new game: begin
                // When a saved single player game exists, the user must confirm overwriting it.
                // The early return skips starting the activity here; overwriteGameListener starts it
                // on yes.
                if (continueGame == 1 && !settings.tutorialMode) {
                    new AlertDialog.Builder(context).setMessage(R.string.msg_existinggame)
                            .setPositiveButton(R.string.yes, overwriteGameListener)
                            .setNegativeButton(R.string.no, overwriteGameListener)
                            .show();
                    return;
                }
                intent = new Intent(context, GameActivity.class);
                // While tutorialMode is set, this launch runs the tutorial from its fixed save string.
                // The flag is then cleared so that only this one launch is affected.
                if (settings.tutorialMode) {
                    intent.putExtra("isTutorial", true);
                    intent.putExtra("savedgame", TutorialOverlay.getSaveString());
                }
                settings.tutorialMode = false;
                break;

        }
        // The request code equals the action code, and onActivityResult tells the results apart by
        // it.
        if (intent != null) activity.startActivityForResult(intent, code);
    }

    /**
     * Confirmation before overwriting a saved game. Yes starts a plain new game with request code
     * 60; no leaves the menu as it is. Tutorial mode never reaches this dialog, because case 60
     * skips it then.
     */
    DialogInterface.OnClickListener overwriteGameListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent(context, GameActivity.class);
                activity.startActivityForResult(intent, 60);
            }
        }
    };

    /**
     * Answer to the first-play tutorial offer. Yes starts the tutorial from its fixed save string
     * under request code 60, so returning from it goes to the main screen. No leaves
     * played_tutorial at 1 and the user on the options screen that case 1 already set.
     */
    DialogInterface.OnClickListener tutorialOfferListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            if (whichButton == DialogInterface.BUTTON_POSITIVE) { //yes
                Intent intent = new Intent(context, GameActivity.class);

                SharedPreferences statsSettings = context.getSharedPreferences("gamestats", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = statsSettings.edit();
                editor.putInt("played_tutorial", 2); //tutorial accepted
                editor.commit();
                intent.putExtra("isTutorial", true);
                intent.putExtra("savedgame", TutorialOverlay.getSaveString());
                activity.startActivityForResult(intent, 60);
            }
        }
    };

    float scrollOffset = 0;
    /**
     * Drag state for the online stats list: the last finger y and whether a drag began inside
     * statsListRect.
     */
    float lastTouchY = 0;
    boolean scrolling = false;


    /**
     * Paints one frame for the current screen. Each case draws its items with state 1 disabled, 3
     * normal or 4 pressed. Most cases then draw the title bitmap, the title text twice, and the
     * underlined back label at the left of layout.buttonRect on every screen except main. Screens
     * 4 to 6 also poll and update the network session here, and screen 4 can switch screen and
     * stop drawing partway.
     */
    private void drawMenu(Canvas canvas) {

        // With solidBack set, the background bitmap's area is filled with theme colour 30 instead
        // of drawing the bitmap.
        if (settings.solidBack) {
            overlayPaint.setColor(StatusBarHelper.resolveColor(settings.theme, 30));
            canvas.drawRect(0, 0, bitmaps.background.getWidth(), bitmaps.background.getHeight(), overlayPaint);
        } else {
            canvas.drawBitmap(bitmaps.background, 0, 0, null);
        }


        Paint paint;
        RectF textRect;
        float margin = layout.margin;
        // Pressed code and touch point are read once per frame through the synchronized accessors.
        int pressedCode = getPressedButton();
        PointF pressedPoint = getTouchPoint();

        MenuLayout.MenuItem2[] buttons = getButtons();
        Bitmap image;
        int buttonState;

        switch (screen) { //big texts
            case 9: { //online stats
                int ownPosition = onlineStats.getOwnPosition();
                boolean canRemove = onlineStats.hasPreviousPage();
                boolean canAdd = onlineStats.hasNextPage();
                if (buttons != null) {
                    for (int i = 0; i < buttons.length; i++) {
                        RectF bdraw = buttons[i].bounds;
                        // An item looks pressed only when its code matches and the finger is still
                        // inside it. Items 45, 46 and 47 are then forced to disabled when there is
                        // no own position or no page in that direction.
                        buttonState = (pressedCode == buttons[i].code && bdraw.contains(pressedPoint.x, pressedPoint.y)) ? 4 : 3;
                        int itemCode = buttons[i].code;
                        if (itemCode == 45 && ownPosition == 0) buttonState = 1;
                        if (itemCode == 46 && !canRemove) buttonState = 1;
                        if (itemCode == 47 && !canAdd) buttonState = 1;
                        drawButton(canvas, bdraw, itemCode, buttons[i].layoutType, buttonState);
                    }
                }
                onlineStats.draw(canvas);

                textRect = layout.buttonRect;
                // Baseline for vertical centring is centerY minus half of (descent + ascent). With
                // ascent -20 and descent 5 the sum is -15, so the baseline sits 7.5 below the
                // centre and the glyphs look centred.
                float backY = textRect.centerY() - ((backPaint.descent() + backPaint.ascent()) / 2);
                canvas.drawText(context.getResources().getString(R.string.menu_back), textRect.left, backY, backPaint);
                break;
            }
            case 8: { //online menu
                String userName = "";
                AppGlobal appState = (AppGlobal) activity.getApplicationContext();
                synchronized (appState.onlineSession.player) {
                    // An empty name means logged out. That picks the status text and colour and
                    // disables items 932, 32 and 33.
                    if (appState.onlineSession.player.isActive()) userName = appState.onlineSession.player.name;
                }
                boolean logged;
                if (userName.length() > 0) {
                    logged = true;
                    statusPaint.setColor(backPaint.getColor());
                    canvas.drawText("✔ " + context.getResources().getString(R.string.online_connected) + " : " + userName, layout.statusBarRect.centerX(), layout.statusBarRect.centerY(), statusPaint);
                } else {
                    logged = false;
                    statusPaint.setColor(titlePaint.getColor());
                    canvas.drawText(context.getResources().getString(R.string.online_notconnected), layout.statusBarRect.centerX(), layout.statusBarRect.centerY(), statusPaint);
                }
                if (buttons != null) {
                    for (int i = 0; i < buttons.length; i++) {
                        RectF bdraw = buttons[i].bounds;
                        buttonState = (pressedCode == buttons[i].code && bdraw.contains(pressedPoint.x, pressedPoint.y)) ? 4 : 3;
                        if (!logged && (buttons[i].code == 932 || buttons[i].code == 32 || buttons[i].code == 33))
                            buttonState = 1;
                        drawButton(canvas, bdraw, buttons[i].code, buttons[i].layoutType, buttonState);

                    }
                }

                paint = titlePaint;
                float centerX = layout.headerRect.centerX();
                float textY = layout.headerRect.centerY() - ((paint.descent() + paint.ascent()) / 2);
                // The title bitmap is centred at the top. The title text is drawn in colour 12 and
                // then again in colour 13, shifted up and left by textShadowOffset; the other
                // screens repeat this pattern.
                canvas.drawBitmap(bitmaps.menuTitle, layout.headerRect.centerX() - bitmaps.menuTitle.getWidth() / 2, 0, bitmapPaint);
                paint.setColor(paletteColor12);
                canvas.drawText(context.getResources().getString(R.string.menu_menuonline), centerX, textY, paint);
                paint.setColor(paletteColor13);
                canvas.drawText(context.getResources().getString(R.string.menu_menuonline), centerX - textShadowOffset, textY - textShadowOffset, paint);


                RectF textRect1 = layout.buttonRect;
                float centerX_text = textRect1.left;
                float rectCenterY = textRect1.centerY();
                float textYOffset = backPaint.descent() + backPaint.ascent();
                float textY_text = rectCenterY - (textYOffset / 2);
                canvas.drawText(context.getResources().getString(R.string.menu_back), centerX_text, textY_text, backPaint);
                break;
            }
            case 7: { //stats

                float centerX2 = layout.headerRect.centerX();
                float textY2 = layout.headerRect.centerY() - ((titlePaint.descent() + titlePaint.ascent()) / 2);
                canvas.drawBitmap(bitmaps.menuTitle, layout.headerRect.centerX() - bitmaps.menuTitle.getWidth() / 2, 0, bitmapPaint);
                statsView.draw(canvas);

                paint = titlePaint;
                paint.setColor(paletteColor12);
                canvas.drawText(context.getResources().getString(R.string.stats_title), centerX2, textY2, paint);
                paint.setColor(paletteColor13);
                canvas.drawText(context.getResources().getString(R.string.stats_title), centerX2 - textShadowOffset, textY2 - textShadowOffset, paint);
                RectF bounds = layout.buttonRect;
                float bleft = bounds.left;
                float bcenterY = bounds.centerY();
                float textYOffset = backPaint.descent() + backPaint.ascent();
                float ttextY = bcenterY - (textYOffset / 2);
                canvas.drawText(context.getResources().getString(R.string.menu_back), bleft, ttextY, backPaint);
                layout.buttonSprites.draw(canvas);
                break;
            }
            case 6: { //bluetooth match config
                AppGlobal appState = (AppGlobal) activity.getApplicationContext();
                appState.networkSession.receiveMessage();
                settings.opponentName = appState.networkSession.opponentName;
                settings.opponentAvatar = appState.networkSession.opponentAvatar;
                boolean awaitingInvite = appState.networkSession.awaitingReply;
                // While an invite reply is awaited, items 80 to 90 are stored as disabled (1),
                // otherwise as normal (3). The loop below draws from these stored states.
                setButtonState(buttons, 80, awaitingInvite ? 1 : 3);
                setButtonState(buttons, 81, awaitingInvite ? 1 : 3);
                setButtonState(buttons, 82, awaitingInvite ? 1 : 3);
                setButtonState(buttons, 83, awaitingInvite ? 1 : 3);
                setButtonState(buttons, 84, awaitingInvite ? 1 : 3);
                setButtonState(buttons, 85, awaitingInvite ? 1 : 3);
                setButtonState(buttons, 86, awaitingInvite ? 1 : 3);
                setButtonState(buttons, 87, awaitingInvite ? 1 : 3);
                setButtonState(buttons, 88, awaitingInvite ? 1 : 3);
                setButtonState(buttons, 89, awaitingInvite ? 1 : 3);
                setButtonState(buttons, 90, awaitingInvite ? 1 : 3);
                // This runs on every draw of this screen: state is refreshed, opponent details are
                // copied into settings, and the peer's join is read. Once it is seen, the game
                // starts once with request code 90 and nothing else is drawn this frame.
                appState.networkSession.readJoin();
                if (appState.networkSession.joinRequested) {
                    appState.networkSession.joinRequested = false;

                    Intent intent = new Intent(context, GameActivity.class);
                    intent.putExtra("twoplayers", 1);
                    activity.startActivityForResult(intent, 90);

                } else {

                    if (buttons != null) {
                        MenuLayout.MenuItem2 menuItem;
                        for (int i = 0; i < buttons.length; i++) {
                            menuItem = buttons[i];
                            // Opponent items 82 and 83 are moved to the layout's first and second
                            // avatar columns. When numPlayers is 40 they are pushed apart by
                            // avatarGap, one left and one right. offsetTo changes the RectF stored
                            // in the item itself, not a copy.
                            if (menuItem.code == 82 || menuItem.code == 83) { //locate 82 in first and 83 in second
                                boolean first = (menuItem.code == 82);
                                float startX = first ? layout.firstAvatarLeft : layout.secondAvatarLeft;
                                RectF itemBounds = menuItem.bounds;
                                float top = itemBounds.top;
                                if (settings.numPlayers == 40) {
                                    float offset = layout.avatarGap * (first ? -1 : 1);
                                    itemBounds.offsetTo(startX + offset, top);
                                } else {
                                    itemBounds.offsetTo(startX, top);
                                }

                            }
                            buttonState = buttons[i].state;
                            buttonState = (buttonState == 3 && pressedCode == buttons[i].code && buttons[i].bounds.contains(pressedPoint.x, pressedPoint.y)) ? 4 : buttonState;

                            boolean drawItem;
                            // The third and fourth opponent items stay hidden below 3 and 4
                            // players, and onTouchEvent drops taps on them under the same limits.
                            drawItem = !(buttons[i].code == 83 && settings.numPlayers < 3);
                            if (buttons[i].code == 84 && settings.numPlayers < 4) drawItem = false;

                            if (drawItem)
                                drawButton(canvas, buttons[i].bounds, buttons[i].code, buttons[i].layoutType, buttonState);
                        }
                        if (settings.numPlayers == 40) {
                            // The versus icon is centred between the third and fourth items of the
                            // array, on the third item's vertical centre, so those indexes must
                            // hold the paired avatars.
                            float centerX2 = (buttons[2].bounds.right + buttons[3].bounds.left) / 2f;
                            float y = buttons[2].bounds.centerY();
                            float x = centerX2 - bitmaps.versusIcon.getWidth() / 2;
                            canvas.drawBitmap(bitmaps.versusIcon, x, y - bitmaps.versusIcon.getHeight() / 2, iconPaint);
                        }

                        if (awaitingInvite) {
                            // The waiting text is centred on the first item's x, half an item
                            // height below the last item.
                            canvas.drawText("... " + context.getString(R.string.menu_btwaiting) + " " + appState.networkSession.getStatus() + " ...",
                                    buttons[0].bounds.centerX(), buttons[buttons.length - 1].bounds.bottom + buttons[buttons.length - 1].bounds.height() * 0.5f, infoPaint);
                        }

                    }

                    paint = titlePaint;
                    float centerX = layout.headerRect.centerX();
                    float textY = layout.headerRect.centerY() - ((paint.descent() + paint.ascent()) / 2);
                    canvas.drawBitmap(bitmaps.menuTitle, layout.headerRect.centerX() - bitmaps.menuTitle.getWidth() / 2, 0, bitmapPaint);
                    paint.setColor(paletteColor12);
                    canvas.drawText(context.getResources().getString(R.string.menu_menupla2), centerX, textY, paint);
                    paint.setColor(paletteColor13);
                    canvas.drawText(context.getResources().getString(R.string.menu_menupla2), centerX - textShadowOffset, textY - textShadowOffset, paint);

                    textRect = layout.buttonRect;
                    centerX = textRect.left;
                    float backY = textRect.centerY() - ((backPaint.descent() + backPaint.ascent()) / 2);
                    canvas.drawText(context.getResources().getString(R.string.menu_back), centerX, backY, backPaint);
                }
                break;
            }
            case 5: { //bluetooth

                if (buttons != null) {

                    AppGlobal appState = (AppGlobal) activity.getApplicationContext();
                    // Polls incoming messages and any new game offer on every frame. An offer
                    // disables 75 and 76 and enables 77. Item 75 is also disabled when there is no
                    // saved match.
                    appState.networkSession.receiveMessage();
                    appState.networkSession.readNewGame();
                    boolean newGameOffered = appState.networkSession.hasNewGame();
                    setButtonState(buttons, 75, newGameOffered ? 1 : 3);
                    setButtonState(buttons, 76, newGameOffered ? 1 : 3);
                    setButtonState(buttons, 77, newGameOffered ? 3 : 1);
                    for (int i = 0; i < buttons.length; i++) {
                        RectF bdraw;
                        bdraw = buttons[i].bounds;
                        buttonState = buttons[i].state; //state set by setButtonState
                        if (buttons[i].code == 75 && continueGame2pl == 0)
                            buttonState = 1; //no saved match
                        buttonState = (buttonState == 3 && pressedCode == buttons[i].code && bdraw.contains(pressedPoint.x, pressedPoint.y)) ? 4 : buttonState;

                        drawButton(canvas, bdraw, buttons[i].code, buttons[i].layoutType, buttonState);

                    }
                    String text = context.getString(R.string.menu_btconnectedto) + " : " + appState.networkSession.getStatus();
                    float centerX = buttons[0].bounds.centerX();
                    // The status line goes half an item height below the third item, and the
                    // offered game code half a height lower again.
                    float textY = buttons[2].bounds.bottom + buttons[2].bounds.height() * 0.5f;
                    canvas.drawText(text, centerX, textY, infoPaint);
                    if (newGameOffered) {
                        canvas.drawText(context.getString(R.string.menu_btconnectedgame) + " : " + appState.networkSession.newGameCode,
                                centerX, textY + buttons[2].bounds.height() * 0.5f, infoPaint);
                    }
                }

                paint = titlePaint;
                float centerX2 = layout.headerRect.centerX();
                float textY2 = layout.headerRect.centerY() - ((paint.descent() + paint.ascent()) / 2);
                canvas.drawBitmap(bitmaps.menuTitle, layout.headerRect.centerX() - bitmaps.menuTitle.getWidth() / 2, 0, bitmapPaint);
                paint.setColor(paletteColor12);
                canvas.drawText(context.getResources().getString(R.string.menu_menupla2), centerX2, textY2, paint);
                paint.setColor(paletteColor13);
                canvas.drawText(context.getResources().getString(R.string.menu_menupla2), centerX2 - textShadowOffset, textY2 - textShadowOffset, paint);

                textRect = layout.buttonRect;
                float centerX = textRect.left;
                float textYOffset = textRect.centerY() - ((backPaint.descent() + backPaint.ascent()) / 2);
                canvas.drawText(context.getResources().getString(R.string.menu_back), centerX, textYOffset, backPaint);

                break;
            }
            case 4: { //bluetooth: ask activity
                if (buttons != null) {
                    AppGlobal appState = (AppGlobal) activity.getApplicationContext();
                    boolean adapterEnabled = appState.networkSession.isAdapterEnabled();
                    // Enable (70) is active only while the adapter is off; 71 and 72 are active
                    // only while it is on.
                    setButtonState(buttons, 70, adapterEnabled ? 1 : 3);
                    setButtonState(buttons, 71, adapterEnabled ? 3 : 1);
                    setButtonState(buttons, 72, adapterEnabled ? 3 : 1);
                    // Once the session is ready, this frame switches to screen 5 and returns, so
                    // nothing more is drawn until the next frame.
                    if (appState.networkSession.isReady()) {
                        setScreen(5);
                        return;
                    }
                    for (int i = 0; i < buttons.length; i++) {
                        RectF bdraw;
                        bdraw = buttons[i].bounds;
                        buttonState = buttons[i].state;
                        buttonState = (buttonState == 3 && pressedCode == buttons[i].code && bdraw.contains(pressedPoint.x, pressedPoint.y)) ? 4 : buttonState;
                        drawButton(canvas, bdraw, buttons[i].code, buttons[i].layoutType, buttonState);
                    }
                }
                paint = titlePaint;
                float centerX = layout.headerRect.centerX();
                float textY = layout.headerRect.centerY() - ((paint.descent() + paint.ascent()) / 2);
                canvas.drawBitmap(bitmaps.menuTitle, layout.headerRect.centerX() - bitmaps.menuTitle.getWidth() / 2, 0, bitmapPaint);
                paint.setColor(paletteColor12);
                canvas.drawText(context.getResources().getString(R.string.menu_menupla2), centerX, textY, paint);
                paint.setColor(paletteColor13);
                canvas.drawText(context.getResources().getString(R.string.menu_menupla2), centerX - textShadowOffset, textY - textShadowOffset, paint);


                textRect = layout.buttonRect;
                centerX = textRect.left;
                float textYOffset = textRect.centerY() - ((backPaint.descent() + backPaint.ascent()) / 2);
                canvas.drawText(context.getResources().getString(R.string.menu_back), centerX, textYOffset, backPaint);

                break;
            }
            case 3: { //multiplayer config
                if (buttons != null) {
                    MenuLayout.MenuItem2 menuItem;
                    RectF bdraw;
                    for (int i = 0; i < buttons.length; i++) {
                        menuItem = buttons[i];

                        // Same avatar placement as on screen 6, here for items 52 and 53.
                        if (buttons[i].code == 52 || buttons[i].code == 53) { //locate 52 in first and 53 in second
                            boolean first = (buttons[i].code == 52);
                            float startX = first ? layout.firstAvatarLeft : layout.secondAvatarLeft;
                            RectF itemBounds = menuItem.bounds;
                            float top = itemBounds.top;
                            if (settings.numPlayers == 40) {
                                float offset = layout.avatarGap * (first ? -1 : 1);
                                itemBounds.offsetTo(startX + offset, top);
                            } else {
                                itemBounds.offsetTo(startX, top);
                            }

                        }

                        bdraw = buttons[i].bounds;

                        buttonState = (pressedCode == buttons[i].code && bdraw.contains(pressedPoint.x, pressedPoint.y)) ? 4 : 3;

                        boolean drawItem;
                        // Items 53 and 54 are hidden below 3 and 4 players, matching the taps that
                        // onTouchEvent drops.
                        drawItem = !(buttons[i].code == 53 && settings.numPlayers < 3);
                        if (buttons[i].code == 54 && settings.numPlayers < 4) drawItem = false;
                        if (drawItem) drawButton(canvas, bdraw, buttons[i].code, buttons[i].layoutType, buttonState);
                    }

                    //draw vs
                    if (buttons != null && settings.numPlayers == 40) {
                        float centerX2 = (buttons[2].bounds.right + buttons[3].bounds.left) / 2f;
                        float y = buttons[2].bounds.centerY();
                        float x = centerX2 - bitmaps.versusIcon.getWidth() / 2;
                        canvas.drawBitmap(bitmaps.versusIcon, x, y - bitmaps.versusIcon.getHeight() / 2, iconPaint);
                    }
                }
                paint = titlePaint;
                float centerX = layout.headerRect.centerX();
                float textY = layout.headerRect.centerY() - ((paint.descent() + paint.ascent()) / 2);
                canvas.drawBitmap(bitmaps.menuTitle, layout.headerRect.centerX() - bitmaps.menuTitle.getWidth() / 2, 0, bitmapPaint);
                paint.setColor(paletteColor12);
                canvas.drawText(context.getResources().getString(R.string.menu_menupla1), centerX, textY, paint);
                paint.setColor(paletteColor13);
                canvas.drawText(context.getResources().getString(R.string.menu_menupla1), centerX - textShadowOffset, textY - textShadowOffset, paint);


                textRect = layout.buttonRect;
                centerX = textRect.left;
                float textYOffset = textRect.centerY() - ((backPaint.descent() + backPaint.ascent()) / 2);
                canvas.drawText(context.getResources().getString(R.string.menu_back), centerX, textYOffset, backPaint);

                break;
            }
            case 2: { //continue or new single player game
                if (buttons != null) {


                    for (int i = 0; i < buttons.length; i++) {
                        RectF bdraw;
                        bdraw = buttons[i].bounds;
                        buttonState = 3;
                        // Continue (10) is drawn disabled without a saved game, and
                        // handleMenuAction ignores it then too.
                        if (buttons[i].code == 10 && continueGame == 0)
                            buttonState = 1; //disable link
                        buttonState = (buttonState == 3 && pressedCode == buttons[i].code && bdraw.contains(pressedPoint.x, pressedPoint.y)) ? 4 : buttonState;
                        drawButton(canvas, bdraw, buttons[i].code, buttons[i].layoutType, buttonState);
                    }
                }
                paint = titlePaint;
                float centerX = layout.headerRect.centerX();
                float textY = layout.headerRect.centerY() - ((paint.descent() + paint.ascent()) / 2);
                canvas.drawBitmap(bitmaps.menuTitle, layout.headerRect.centerX() - bitmaps.menuTitle.getWidth() / 2, 0, bitmapPaint);
                paint.setColor(paletteColor12);
                canvas.drawText(context.getResources().getString(R.string.menu_menupla1), centerX, textY, paint);
                paint.setColor(paletteColor13);
                canvas.drawText(context.getResources().getString(R.string.menu_menupla1), centerX - textShadowOffset, textY - textShadowOffset, paint);


                textRect = layout.buttonRect;
                centerX = textRect.left;
                float textYOffset = textRect.centerY() - ((backPaint.descent() + backPaint.ascent()) / 2);
                canvas.drawText(context.getResources().getString(R.string.menu_back), centerX, textYOffset, backPaint);

                break;
            }

            case 1: { //main
                // Optional extra button, drawn with code 0, so drawButton takes its label from
                // layout.getLabel(0). It looks pressed only when the pressed code is 2222 and the
                // finger is inside it.
                if (layout.optionsRect != null) {

                    RectF bdraw = layout.optionsRect;
                    buttonState = 3;
                    if (pressedCode == 2222 && bdraw.contains(pressedPoint.x, pressedPoint.y))
                        buttonState = 4;
                    drawButton(canvas, bdraw, 0, 2, buttonState);

                    Bitmap image2 = bitmaps.menuNewApp;
                    // The inset is half the spare height and is used on both axes: a 100 pixel
                    // tall box with an 80 pixel tall icon places the icon 10 pixels from the top
                    // and left.
                    float inset = (bdraw.height() - image2.getHeight()) / 2;
                    float imageX = bdraw.left + inset;
                    float imageTop = bdraw.top + inset;
                    canvas.drawBitmap(image2, imageX, imageTop, iconPaint);


                    // The caption starts just past the icon, at 5% beyond its width, with its
                    // baseline at 60% of the icon's height.
                    float tapX = imageX + image2.getWidth() * 1.05f;
                    float tapY = imageTop + image2.getHeight() * 0.6f;
                    rightTextPaint.setTextAlign(Paint.Align.LEFT);
                    String tap = "★ " + layout.getLabel(2222) + " ★";
                    canvas.drawText(tap, tapX, tapY, rightTextPaint);

                }

                if (buttons != null) {
                    for (int i = 0; i < buttons.length; i++) {
                        buttonState = (pressedCode == buttons[i].code && buttons[i].bounds.contains(pressedPoint.x, pressedPoint.y)) ? 4 : 3;
                        drawButton(canvas, buttons[i].bounds, buttons[i].code, buttons[i].layoutType, buttonState);
                        float padding = margin / 2;
                        image = null;
                        // Main items get an icon by code; any other code draws no icon.
                        switch (buttons[i].code) {
                            case 1:
                                image = bitmaps.menuPlayer1;
                                break;
                            case 2:
                                image = bitmaps.menuPlayer2;
                                break;
                            case 3:
                                image = bitmaps.menuStats;
                                break;
                            case 4:
                                image = bitmaps.menuHelp;
                                break;
                            case 5:
                                image = bitmaps.menuConfig;
                                break;
                            case 9999: //online menu
                                image = bitmaps.menuOnline;
                                break;
                        }
                        if (image != null) {
                            // The icon is inset by half the spare height from the top and left,
                            // and moves by margin/2 when pressed so it follows the pushed-in
                            // frame.
                            float offsetXY = (buttons[i].bounds.height() - image.getHeight()) / 2;
                            float imageLeft = (buttons[i].bounds.left + offsetXY);
                            float offsetY = (buttons[i].bounds.top + offsetXY);
                            if (buttonState == 4) {
                                imageLeft += padding;
                                offsetY += padding;
                            }
                            canvas.drawBitmap(image, imageLeft, offsetY, bitmapPaint);
                        }
                    }

                }

                //draw "more" link
                float centerX3 = layout.panelRect.centerX();
                float textY = layout.panelRect.centerY() - ((moreLinkPaint.descent() + moreLinkPaint.ascent()) / 2);
                canvas.drawText(context.getResources().getString(R.string.menu_more), centerX3, textY, moreLinkPaint);


                float centerX2 = layout.headerRect.centerX();
                textY = layout.headerRect.centerY() - ((titlePaint.descent() + titlePaint.ascent()) / 2);
                paint = titlePaint;
                canvas.drawBitmap(bitmaps.menuTitle, layout.headerRect.centerX() - bitmaps.menuTitle.getWidth() / 2, 0, bitmapPaint);
                paint.setColor(paletteColor12);
                canvas.drawText(context.getResources().getString(R.string.app_title), centerX2, textY, paint);
                paint.setColor(paletteColor13);
                canvas.drawText(context.getResources().getString(R.string.app_title), centerX2 - textShadowOffset, textY - textShadowOffset, paint);

                // The about text is right aligned at the panel's right edge, half a panel height
                // below it. Its alignment is set each time because the same paint is drawn left
                // aligned elsewhere.
                float textX = layout.panelRect.right;
                float y = layout.panelRect.bottom + layout.panelRect.height() * 0.5f;
                rightTextPaint.setTextAlign(Paint.Align.RIGHT);
                rightTextPaint.setColor(paletteColor13);
                canvas.drawText(context.getResources().getString(R.string.about_title), textX, y, rightTextPaint);

                // Premium users see no premium label, and onTouchEvent ignores taps on
                // subPanelRect for them.
                if (!AdHelper.isPremium(activity)) {
                    rightTextPaint.setTextAlign(Paint.Align.LEFT);

                    textX = layout.subPanelRect.left;
                    y = layout.subPanelRect.centerY() - ((rightTextPaint.descent() + rightTextPaint.ascent()) / 2);
                    String sponsor = "[ " + context.getResources().getString(R.string.menu_premium) + " ]";
                    canvas.drawText(sponsor, textX, y, rightTextPaint);
                }

                break;
            }
        }
    }


    // state: 0 hidden, 1 disabled, 3 normal, 4 pressed
    private void drawButton(Canvas canvas, RectF bounds, int code, int layoutType, int state) {
        // Draws one item: frame and fill unless layoutType is 4, then the label. Pressed items are
        // drawn at the shadow position, shifted right and down by margin/4, so a margin of 16
        // moves frame and text 4 pixels. layoutType sets label size and placement: 0 centred at
        // 1.2 times, 1 left aligned after a square as wide as the height, 4 underlined link, 5
        // icon with a small caption at the bottom, any other value left aligned at 0.85 times
        // after two margins. State 0 returns at once.
        if (state == 0) return;
        float margin = layout.margin;
        int borderColor = paletteColor2, backColor = paletteColor3;
        if (state == 1) {
            borderColor = paletteColor4;
            backColor = paletteColor5;
        } else if (state == 4) {
            borderColor = paletteColor6;
            backColor = paletteColor7;
        }
        strokePaint.setColor(borderColor);
        fillPaint.setColor(backColor);
        // The frame branch covers states 1, 3 and 4; any other state draws no frame but still
        // draws the label.
        if (layoutType != 4) //links have no frame
            if (state == 1) {
                canvas.drawRoundRect(bounds, margin, margin, fillPaint);
                canvas.drawRoundRect(bounds, margin, margin, strokePaint);
            } else if (state == 3) { //drop shadow
                RectF sb = new RectF(bounds);
                sb.offset(margin / 4, margin / 4);
                canvas.drawRoundRect(sb, margin, margin, shadowPaint);
                canvas.drawRoundRect(bounds, margin, margin, fillPaint);
                canvas.drawRoundRect(bounds, margin, margin, strokePaint);
            } else if (state == 4) { //pressed: drawn at the shadow position
                RectF sb = new RectF(bounds);
                sb.offset(margin / 4, margin / 4);
                canvas.drawRoundRect(sb, margin, margin, fillPaint);
                canvas.drawRoundRect(sb, margin, margin, strokePaint);
            }

        Paint paint;
        paint = labelPaint;
        // Stats codes 40 to 47 use smallLabelPaint, which loadPaints gives no typeface, and end up
        // at 1.0 times the font size after the layout type settings below.
        if (code >= 40 && code <= 47)
            paint = smallLabelPaint;
        if (code == 45)
            paint.setTextSize(layout.fontSize * 0.7f);
        float textX = bounds.centerX();
        float textY = bounds.centerY() - ((paint.descent() + paint.ascent()) / 2);
        if (state == 4) {
            textX += margin / 4;
            textY += margin / 4;
        }


        if (layoutType == 0) {
            paint.setTextSize(layout.fontSize * 1.2f);
            paint.setTextAlign(Paint.Align.CENTER);
        } else if (layoutType == 1) {
            paint.setTextSize(layout.fontSize * 1.2f);
            paint.setTextAlign(Paint.Align.LEFT);
            textX = bounds.left + bounds.height();
            if (state == 4) textX += margin / 4;
        } else if (layoutType == 4) {
            paint.setUnderlineText(true);
            paint.setTextAlign(Paint.Align.CENTER);
        } else if (layoutType == 5) {
            paint.setTextSize(layout.fontSize * 0.75f);
            paint.setTextAlign(Paint.Align.CENTER);
            // For type 5 the baseline sits above the bottom by the text height: descent plus
            // ascent is negative, so adding it to bounds.bottom lands inside the box.
            textY = paint.descent() + paint.ascent() + bounds.bottom;
        } else {
            paint.setTextSize(layout.fontSize * 0.85f);
            paint.setTextAlign(Paint.Align.LEFT);
            textX = bounds.left + margin * 2;
        }

        if (code >= 40 && code <= 47)
            paint.setTextSize(layout.fontSize * 1.0f);
        String text = layout.getLabel(code);
        if (layoutType == 5) {
            Bitmap image;
            image = layout.getBitmap(this, code);
            float offsetX = bounds.left + (bounds.width() - image.getWidth()) / 2;
            // The icon is centred horizontally and placed a quarter of the spare height below the
            // top, which leaves room for the caption.
            float offsetY = bounds.top + (bounds.height() - image.getHeight()) / 4;
            if (state == 4) {
                offsetX += margin / 4;
                offsetY += margin / 4;
            }
            canvas.drawBitmap(image, offsetX, offsetY, iconPaint);

            paint.setColor(paletteColor8);
            canvas.drawText(text, textX, textY, paint);
            paint.setColor(paletteColor9);
            // The second copy of the label is shifted 1 pixel up and left in colour 9.
            float offsetTextXY = 1;
            canvas.drawText(text, textX - offsetTextXY, textY - offsetTextXY, paint);
        } else
            if (state == 1) {
                paint.setColor(paletteColor10);
                canvas.drawText(text, textX, textY, paint); //no shadow
            } else {
                paint.setColor(paletteColor8);
                canvas.drawText(text, textX, textY, paint);
                paint.setColor(paletteColor9);
                float offsetShadowXY = 1;
                canvas.drawText(text, textX - offsetShadowXY, textY - offsetShadowXY, paint);
            }
        // The underline is switched off again because the same paint draws every other label.
        if (layoutType == 4) {
            paint.setUnderlineText(false);
        }
    }


    /**
     * These accessors synchronize on this object, the same lock that setScreen and getButtons use.
     */
    private synchronized int getPressedButton() {
        return pressedButton;
    }

    private synchronized void setPressedButton(int pressedButton) {
        this.pressedButton = pressedButton;
    }

    /**
     * Returns the shared PointF itself, not a copy, so a caller sees later updates to it.
     */
    private synchronized PointF getTouchPoint() {
        return touchPoint;
    }

    private synchronized void setTouchPoint(float x, float y) {
        touchPoint.x = x;
        touchPoint.y = y;
    }

    private List<CountryLoader.Country> countries = null;

    /**
     * Loads the country list from the raw resource on first use and keeps it. showCountryDialog
     * and the dialog listener both index into this same list.
     */
    public List<CountryLoader.Country> getCountries() {
        if (countries == null) {
            CountryLoader loader = new CountryLoader();
            countries = loader.loadCountries(context, R.raw.countries);
        }
        return countries;

    }


    /**
     * Returns the items for the current screen. Screens 7 and 10 and any other value return null,
     * and the draw code checks for that.
     */
    public synchronized MenuLayout.MenuItem2[] getButtons() {
        switch (screen) {
            case 1:
                return layout.mainItems;
            case 2:
                return layout.playItems;
            case 3:
                return layout.gameItems;
            case 4:
                return layout.bluetoothItems;
            case 5:
                return layout.onlineItems;
            case 6:
                return layout.onlineGameItems;
            case 7:
                return null;
            case 8:
                return layout.onlineMenuItems;
            case 9:
                return layout.statsItems;
            case 10:
                return null;
        }
        return null;
    }


    /**
     * Rebuilds the theme colours and every paint from settings.theme and the current layout. It
     * reads layout.padding and layout.fontSize, so layout.layout must run first, as onSizeChanged
     * ensures. Text sizes are multiples of fontSize: title 2.9, labels 1.2, back and status 1.0,
     * small texts 0.7.
     */
    public void loadPaints() {
        AppGlobal appState = (AppGlobal) activity.getApplicationContext();
        paletteColor1 = StatusBarHelper.resolveColor(settings.theme, 1);
        paletteColor2 = StatusBarHelper.resolveColor(settings.theme, 2);
        paletteColor3 = StatusBarHelper.resolveColor(settings.theme, 3);
        paletteColor4 = StatusBarHelper.resolveColor(settings.theme, 4);
        paletteColor5 = StatusBarHelper.resolveColor(settings.theme, 5);
        paletteColor6 = StatusBarHelper.resolveColor(settings.theme, 6);
        paletteColor7 = StatusBarHelper.resolveColor(settings.theme, 7);
        paletteColor8 = StatusBarHelper.resolveColor(settings.theme, 8);
        paletteColor9 = StatusBarHelper.resolveColor(settings.theme, 9);
        paletteColor10 = StatusBarHelper.resolveColor(settings.theme, 10);
        paletteColor11 = StatusBarHelper.resolveColor(settings.theme, 11);
        paletteColor12 = StatusBarHelper.resolveColor(settings.theme, 12);
        paletteColor13 = StatusBarHelper.resolveColor(settings.theme, 13);
        paletteColor20 = StatusBarHelper.resolveColor(settings.theme, 20);
        paletteColor21 = StatusBarHelper.resolveColor(settings.theme, 21);
        paletteColor22 = StatusBarHelper.resolveColor(settings.theme, 22);
        paletteColor23 = StatusBarHelper.resolveColor(settings.theme, 23);
        paletteColor24 = StatusBarHelper.resolveColor(settings.theme, 24);
        paletteColor25 = StatusBarHelper.resolveColor(settings.theme, 25);
        paletteColor26 = StatusBarHelper.resolveColor(settings.theme, 26);
        overlayColor = StatusBarHelper.getOverlayColor(settings.theme);

        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        bitmapPaint.setDither(true);
        // Alpha 160 of 255 draws the title bitmap and the main icons partly see-through.
        bitmapPaint.setAlpha(160);

        overlayPaint = new Paint(Paint.DITHER_FLAG);
        overlayPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setDither(true);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setDither(true);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Frame and shadow strokes are as wide as layout.padding; the shadow uses theme colour 1.
        strokePaint.setStrokeWidth(layout.padding);
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setDither(true);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setColor(paletteColor1);
        shadowPaint.setStrokeWidth(layout.padding);

        Typeface tf = appState.getTypeface(context, 5);
        Typeface tftitle = appState.getTypeface(context, 2);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setDither(true);
        labelPaint.setTextSize(layout.fontSize * 1.2f);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(tf);

        smallLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallLabelPaint.setDither(true);
        smallLabelPaint.setTextSize(layout.fontSize * 1.2f);
        smallLabelPaint.setTextAlign(Paint.Align.CENTER);

        moreLinkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        moreLinkPaint.setDither(true);
        moreLinkPaint.setColor(paletteColor11);
        moreLinkPaint.setTextSize(layout.fontSize * 0.7f);
        moreLinkPaint.setTextAlign(Paint.Align.CENTER);
        moreLinkPaint.setTypeface(tf);
        moreLinkPaint.setUnderlineText(true);

        backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backPaint.setDither(true);
        backPaint.setColor(paletteColor11);
        backPaint.setTextSize(layout.fontSize * 1.0f);
        backPaint.setTextAlign(Paint.Align.LEFT);
        backPaint.setTypeface(tf);
        backPaint.setUnderlineText(true);

        statusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        statusPaint.setDither(true);
        statusPaint.setColor(paletteColor11);
        statusPaint.setTextSize(layout.fontSize * 1.0f);
        statusPaint.setTextAlign(Paint.Align.CENTER);
        statusPaint.setTypeface(tf);

        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setDither(true);
        titlePaint.setTextSize(layout.fontSize * 2.9f);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTypeface(tftitle);
        titlePaint.setStyle(Paint.Style.FILL);

        rightTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightTextPaint.setDither(true);
        rightTextPaint.setTextSize(layout.fontSize * 0.7f);
        rightTextPaint.setTextAlign(Paint.Align.RIGHT);
        rightTextPaint.setTypeface(tf);

        infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        infoPaint.setDither(true);
        infoPaint.setColor(paletteColor24);
        infoPaint.setTextSize(layout.fontSize * 1.0f);
        infoPaint.setTypeface(tf);
        infoPaint.setTextAlign(Paint.Align.CENTER);

    }


    /**
     * Handles the results of activities started from this menu, keyed by the request code that was
     * the action code. An interstitial is shown first on every return. On screen 4 the result goes
     * only to the link session. Returns from games (10, 60, 77, 90) go back to the main screen
     * before the result code is checked, so cancelled games also land there. Everything after that
     * needs RESULT_OK.
     */
    public void onActivityResult(int requestcode, int resultCode, Intent data) {
        AppGlobal.showInterstitial(activity);
        if (screen == 4) { //bt
            AppGlobal appState = (AppGlobal) activity.getApplicationContext();
            appState.networkSession.session.onActivityResult(requestcode, resultCode, data);
            return;
        } else {
            if (requestcode == 10 || requestcode == 60 || requestcode == 90 || requestcode == 77)
                setScreen(1);
        }
        if (resultCode != Activity.RESULT_OK) return;
        // Saves the edited name and avatar. When a link is ready, it also sends them to the peer
        // as NAME: and AVATAR: messages.
        if (requestcode == 51 || requestcode == 81) {
            //user edit

            String name = data.getExtras().getString("name");
            String avatar = data.getExtras().getString("avatar");
            settings.setName(context, name);
            settings.setAvatar(context, avatar);
            AppGlobal appState = (AppGlobal) activity.getApplicationContext();
            if (appState.networkSession.isReady()) {
                appState.networkSession.sendMessage("NAME:" + settings.playerName);
                appState.networkSession.sendMessage("AVATAR:" + settings.avatar);
            }
        } else if (requestcode == 30) {
            //login
            boolean bLoginOK = data.getBooleanExtra("LOGINOK", false);
            if (bLoginOK) {
                onlineStats.showWelcomeDialog();
            }

        } else if (requestcode == 31) {
            // A new account comes back logged in, with its message of the day.
            if (data.getBooleanExtra("LOGINOK", false)) {
                onlineStats.showWelcomeDialog();
            }
            boolean bChangePass = data.getBooleanExtra("CHANGEPASS", false);
            data.getBooleanExtra("RESULTOK", false);
            // A password change request opens the password editor with the same request code 31,
            // so its result comes back to this branch.
            if (bChangePass) {
                Intent intent = new Intent(context, UserPassEditActivity.class);
                activity.startActivityForResult(intent, 31);
            }
        } else if (requestcode == 32) {
            // A game that is picked and ready starts GameActivity in online mode with
            // startActivity, so no result comes back for it.
            boolean bOnlineReady = data.getExtras().getBoolean("onlineready", false);
            if (bOnlineReady) {
                Intent intent = new Intent(context, GameActivity.class);
                intent.putExtra("online", true);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Steps back one level: online stats to the online menu; options to continue/new or to main,
     * depending on a saved game; match options to the link screen after cancelling the session;
     * any other submenu to main. Returns true only on the main screen, which tells the caller to
     * handle back itself.
     */
    public boolean goBack() {
        if (screen == 9) {
            setScreen(8); //from online stats
        } else if (screen == 3) {
            setScreen(continueGame > 0 ? 2 : 1); //from config
        } else if (screen == 6) {
            AppGlobal appState = (AppGlobal) activity.getApplicationContext();
            appState.networkSession.cancel();
            setScreen(5); //from btmulticonfig
        } else if (screen != 1) {
            setScreen(1); //from other submenus (back to main)
        } else {
            return true; //upcall
        }
        return false;
    }

    /**
     * When the player is active, logs out without a progress dialog and then clears the player
     * while holding its lock. When no one is logged in, nothing happens.
     */
    public void logOff() {
        AppGlobal appState = (AppGlobal) activity.getApplicationContext();
        boolean loggedIn;
        synchronized (appState.onlineSession.player) {
            loggedIn = appState.onlineSession.player.isActive();
        }
        if (loggedIn) {
            ServerCall logOut = new ServerCall(appState.onlineSession.player.sessionId);
            logOut.runWithoutDialog();
            synchronized (appState.onlineSession.player) {
                appState.onlineSession.player.clear();
            }
        }
    }


    /**
     * Recomputes everything for a new view size in a fixed order: AppGlobal sizes and card scale,
     * shadow offset, layout, bitmaps, then paints. Each later step reads values set by an earlier
     * one.
     */
    public void onSizeChanged(int nw, int nh) {
        AppGlobal appState = (AppGlobal) activity.getApplicationContext();
        appState.updateScreenSize(activity, nw, nh);
        appState.scaleCardSize(settings.cardSize);
        screenWidth = appState.screenWidth;
        screenHeight = appState.screenHeight;
        boardHeight = appState.boardHeight;
        // A width of 720 gives 4; a width of 300 gives 1.67, which the floor raises to 2.
        textShadowOffset = ((float) nw) / 180;
        if (textShadowOffset <= 2) textShadowOffset = 2;
        layout.layout(nw, nh);
        bitmaps.load(layout, nw, nh);
        loadPaints();
    }

    /**
     * Turns touches into item actions. ACTION_DOWN on an item records it if none is held yet.
     * ACTION_MOVE updates the touch point for the pressed look. ACTION_UP runs handleMenuAction
     * only when the finger is released over the same item, then clears the press. A DOWN outside
     * any item handles the main screen's panel areas and the back area. Screens 7 and 9 first pass
     * the event to their own views.
     */
    public boolean onTouchEvent(MotionEvent event) {

        if (screen == 7) { //stats
            // On the stats screen the sprite buttons get the event first and post message id 1 to
            // handler; the stats panel gets it next.
            if (layout.buttonSprites.onTouch(event, handler, 1)) return true;
            if (statsView.onTouchEvent(event)) return true;
        }
        if (screen == 9) {
            // On the online stats screen, a touch that starts inside statsListRect is taken as a
            // scroll and returns early. Buttons lying inside that area therefore never get
            // pressed.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (layout.statsListRect.contains(event.getX(), event.getY())) {
                    lastTouchY = event.getY();
                    scrolling = true;
                    return true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (scrolling) {
                    float rate = 1;
                    // Dragging up moves the list forward: a finger moving from y 500 to y 480 adds
                    // 20 to the scroll offset.
                    onlineStats.scrollOffset += (lastTouchY - event.getY()) * rate; //add to scroll
                    lastTouchY = event.getY();
                    return true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                scrolling = false;
            }
        }


        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int onItem;
            float x = event.getX();
            float y = event.getY();
            MenuLayout.MenuItem2[] buttons = getButtons();
            onItem = layout.findItemAt(buttons, x, y);
            // Hidden opponent items cannot be pressed, matching the limits the draw code uses.
            if ((onItem == 53 || onItem == 83) && settings.numPlayers < 3) onItem = 0; //ignore
            if ((onItem == 54 || onItem == 84) && settings.numPlayers < 4) onItem = 0; //ignore


            //find link based on screen
            if (getPressedButton() == 0 && onItem > 0) {
                setPressedButton(onItem);
                setTouchPoint(x, y);
                return true;
            } else if (onItem == 0) {
                // Outside any item, on the main screen, the panel opens the options menu, the sub
                // panel opens the purchase screen for non-premium users, and the options box fires
                // an ACTION_VIEW intent. On other screens the back area calls goBack.
                if (screen == 1 && layout.panelRect.contains(x, y)) {
                    ((Activity) context).openOptionsMenu();
                    return true;
                } else if (screen == 1 && !AdHelper.isPremium(activity) && layout.subPanelRect.contains(x, y)) {
                    Intent intent = new Intent(context, JDPInApp.JDPInAppBuyActivity.class);
                    activity.startActivity(intent);
                    return true;
                } else if (screen != 1 && layout.buttonRect.contains(x, y)) {
                    goBack();
                    return true;
                } else if (screen == 1 && layout.optionsRect.contains(x, y)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.cardgame"));
                    activity.startActivity(intent);
                    return true;
                }
            }
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && getPressedButton() != 0) {
            float x = event.getX();
            float y = event.getY();
            setTouchPoint(x, y);
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            float y = event.getY();
            // check that we haven't strayed over a different button
            int pressedButton = getPressedButton();
            if (pressedButton != 0) {
                MenuLayout.MenuItem2[] buttons = getButtons();

                int releasedButton = layout.findItemAt(buttons, x, y);

                // Releasing over a different item, or over no item, cancels the press without an
                // action.
                if (releasedButton == pressedButton) {
                    handleMenuAction(pressedButton);
                }
            }
            // Cleared on every UP, whether or not an item was held, and the event is consumed.
            setPressedButton(0);

            return true;
        }
        return false;
    }

    /**
     * Switches screen and prepares it. Main resets the link session. Screen 5 resets it and sends
     * this player's name and avatar. Screen 9 reloads the online stats and screen 7 the local
     * stats. Other screens only change the number.
     */
    public synchronized void setScreen(int screen) {
        this.screen = screen;
        if (screen == 1) {
            AppGlobal appState = (AppGlobal) activity.getApplicationContext();
            appState.networkSession.reset();
        } else if (screen == 5) {
            AppGlobal appState = (AppGlobal) activity.getApplicationContext();
            appState.networkSession.reset();
            appState.networkSession.sendMessage("NAME:" + settings.playerName);
            appState.networkSession.sendMessage("AVATAR:" + settings.avatar);
        } else if (screen != 8) {
            if (screen == 9) {
                onlineStats.show(true);
            } else if (screen == 7) {//stats
                statsView.loadStats();
            }
        }

    }

    /**
     * Reads the saved game flags. Missing keys give 0, and any exception while reading them, such
     * as a stored value of another type, sets both flags to 0.
     */
    public void loadContinueState() {
        SharedPreferences statsSettings = context.getSharedPreferences("gamestats", Context.MODE_PRIVATE);
        try {
            continueGame = statsSettings.getInt("G_continue", 0);
            continueGame2pl = statsSettings.getInt("G_continue2pl", 0);
        } catch (Exception ex) {
            continueGame = 0;
            continueGame2pl = 0;
        }
    }

    /**
     * Must be called before anything else. It stores the activity and context, builds the layout,
     * bitmaps and stats helpers with this view as owner, and loads the settings and saved game
     * flags. Sizes and paints come later from onSizeChanged.
     */
    public void init(MenuActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
        layout = new MenuLayout(this);
        bitmaps = new MenuBitmaps();
        statsView = new StatsPanel(this);
        onlineStats = new OnlineStatsDialog(this);

        settings = new GameSettings();
        settings.loadAll(context);

        loadContinueState();
    }

    public void onResume() {
    }

    public void draw(Canvas canvas) {
        drawMenu(canvas);
    }

    /**
     * Sets the stored state of the first item with the given code; no match, or a null array,
     * changes nothing. The state stays on the shared item until it is set again.
     */
    public void setButtonState(MenuLayout.MenuItem2[] buttons, int code, int state) {
        if (buttons == null) return;
        for (int i = 0; i < buttons.length; i++) if (buttons[i].code == code) {
            buttons[i].state = state;
            break;
        }
    }


}
