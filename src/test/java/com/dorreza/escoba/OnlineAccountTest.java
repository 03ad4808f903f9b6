package com.dorreza.escoba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.consent.AppUtils;
import app.game.PlayerList.PlayerInfo;
import app.game.RoomList;
import app.game.ServerApi;
import app.menu.MainMenuView;
import app.online.OnlineSession;
import com.dorreza.escoba.Online.CountryLoader;
import com.dorreza.escoba.Online.LoginActivity;
import com.dorreza.escoba.Online.OnlineUserEditActivity;
import com.dorreza.escoba.Online.UserNewActivity;
import com.dorreza.escoba.Online.UserPassEditActivity;

/**
 * The online account against the stand-in server in this JVM: register, log in and be
 * remembered, a wrong password, password reset, profile edit, password change, log off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class OnlineAccountTest extends OnlineTestBase {
    // A player that registered from another device.
    static PlayerInfo register(String nick, String password) {
        PlayerInfo player = new PlayerInfo();
        // The test expects registerUser to return 0, and the reply fills player with the values
        // that later calls need, such as its session id; the password is sent hashed, so a plain
        // "clave1" typed on a screen later must match it.
        assertEquals(0, ServerApi.registerUser(PATH, nick, AppUtils.hashPassword(password), nick + "@mail.example", "ES", "M01",
                OnlineSession.getProgramId(), 1, player));
        return player;
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    // Presses the button and returns the message of the error alert that follows the progress dialog.
    static String errorAfterClick(Activity screen, int button) throws InterruptedException {
        // The latest alert is recorded before the click so the wait ends only on a new dialog; a
        // ProgressDialog is itself an AlertDialog, so it is skipped until the error alert takes
        // its place.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(button).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // On an error the screen stays open, so the same form can be corrected and sent again.
        assertFalse(screen.isFinishing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void clickAndWaitFinish(Activity screen, int button) throws InterruptedException {
        screen.findViewById(button).performClick();
        waitUntil(screen::isFinishing);
        // Success is the screen finishing itself with RESULT_OK; if the request fails the screen
        // never finishes, and waitUntil fails after its 15 second limit.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    LoginActivity logIn(String nick, String password) throws InterruptedException {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.username, nick);
        type(login, R.id.password, password);
        clickAndWaitFinish(login, R.id.But1Id);
        // The extra defaults to false, so a result intent without LOGINOK fails the check.
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("LOGINOK", false));
        return login;
    }

    MainMenuView onlineMenu() throws Exception {
        MainMenuView view = menuView(open(MenuActivity.class, null));
        // Sets the menu view straight to screen 8, whose buttons the tests then tap by their
        // codes.
        view.setScreen(8);
        return view;
    }

    @Test
    public void registerLogsInAndRefusesATakenNick() throws Exception {
        MainMenuView view = onlineMenu();
        tap(view, 31);
        // Robolectric only records the intent the menu started; the test opens the form with it
        // and later returns the form's result to the menu.
        Intent intent = shadowOf(view.activity).getNextStartedActivityForResult().intent;
        UserNewActivity form = open(UserNewActivity.class, intent);
        type(form, R.id.username, "carmen");
        type(form, R.id.password, "clave1");
        type(form, R.id.email, "carmen@mail.example");
        clickAndWaitFinish(form, R.id.But1Id);
        assertTrue(app.onlineSession.player.isActive());
        assertEquals("carmen", app.onlineSession.player.name);
        assertEquals("US", app.onlineSession.getCountry()); // the locale's country is the default
        shadowOf(view.activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // Once it gets the result, the menu shows a dialog whose message names the new player.
        TextView motd = ShadowDialog.getLatestDialog().findViewById(R.id.textmotd);
        assertTrue(motd.getText().toString().contains("carmen"));

        // The nick differs from "carmen" only in case, and the expected reply is the taken-nick
        // error.
        UserNewActivity again = open(UserNewActivity.class, null);
        type(again, R.id.username, "Carmen");
        type(again, R.id.password, "clave2");
        type(again, R.id.email, "other@mail.example");
        assertEquals(app.getString(R.string.online_err_nicktaken), errorAfterClick(again, R.id.But1Id));
    }

    @Test
    public void loginRemembersTheNickForTheNextOpen() throws Exception {
        PlayerInfo diego = register("diego", "clave1");
        logIn("diego", "clave1");
        assertEquals(diego.id, app.onlineSession.player.id);
        assertEquals("diego@mail.example", app.onlineSession.player.email);

        // clear makes the app inactive locally, but the login screen still opens with the remember
        // box checked and the nick filled in from the previous login.
        app.onlineSession.player.clear();
        LoginActivity next = open(LoginActivity.class, null);
        assertTrue(((CheckBox) next.findViewById(R.id.login_remember)).isChecked());
        assertEquals("diego", ((EditText) next.findViewById(R.id.username)).getText().toString());
        clickAndWaitFinish(next, R.id.But1Id); // with the remembered password
        assertEquals("diego", app.onlineSession.player.name);
    }

    @Test
    public void wrongPasswordShowsItsMessage() throws Exception {
        register("elena", "clave1");
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.username, "elena");
        type(login, R.id.password, "clave9");
        assertEquals(app.getString(R.string.online_err_login), errorAfterClick(login, R.id.But1Id));
        // A refused login leaves the session inactive.
        assertFalse(app.onlineSession.player.isActive());
    }

    @Test
    public void passwordReset() throws Exception {
        register("felipe", "clave1");
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.username, "nobody");
        // But3Id asks for a password reset; an unknown name gives the no-user error and the screen
        // stays open.
        assertEquals(app.getString(R.string.online_err_nouser), errorAfterClick(login, R.id.But3Id));

        // The reset also accepts the e-mail address in the username field; on success the screen
        // finishes and a toast confirms it.
        type(login, R.id.username, "felipe@mail.example");
        login.findViewById(R.id.But3Id).performClick();
        waitUntil(login::isFinishing);
        assertEquals(app.getString(R.string.dialog_loginpassword_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editProfile() throws Exception {
        // Puts the server's reply into the session as if logged in, without going through the
        // login screen.
        app.onlineSession.setPlayerInfo(register("gloria", "clave1"));
        OnlineUserEditActivity edit = open(OnlineUserEditActivity.class, null);
        assertEquals("gloria", ((EditText) edit.findViewById(R.id.username)).getText().toString());
        type(edit, R.id.email, "gloria@new.example");
        // The spinner's positions follow the list loaded from R.raw.countries, so the same list is
        // loaded here to find the index of "AR".
        List<CountryLoader.Country> countries = new CountryLoader().load(app, R.raw.countries);
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).code.equals("AR")) ((Spinner) edit.findViewById(R.id.country)).setSelection(i);
        }
        clickAndWaitFinish(edit, R.id.But1Id);
        assertEquals("AR", app.onlineSession.player.country);

        PlayerInfo fromServer = new PlayerInfo();
        // Logging in again fetches the stored profile, which shows that the edit reached the
        // server and that the avatar "M01" given at registration was kept.
        assertEquals(0, ServerApi.loginUser(PATH, "gloria", AppUtils.hashPassword("clave1"), OnlineSession.getProgramId(), 1, fromServer));
        assertEquals("gloria@new.example", fromServer.email);
        assertEquals("AR", fromServer.country);
        assertEquals("M01", fromServer.avatar);
    }

    @Test
    public void changePasswordFromTheMenuThenLogInWithIt() throws Exception {
        app.onlineSession.setPlayerInfo(register("hugo", "clave1"));
        MainMenuView view = onlineMenu();
        Activity menu = view.activity;
        tap(view, 31);
        OnlineUserEditActivity edit = open(OnlineUserEditActivity.class, shadowOf(menu).getNextStartedActivityForResult().intent);
        // But3Id finishes the edit screen with RESULT_OK, and the menu, given that result, starts
        // the password screen next.
        clickAndWaitFinish(edit, R.id.But3Id);
        shadowOf(menu).receiveResult(edit.getIntent(), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        Intent next = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(UserPassEditActivity.class.getName(), next.getComponent().getClassName());

        UserPassEditActivity change = open(UserPassEditActivity.class, next);
        type(change, R.id.password_old, "clave7");
        type(change, R.id.password_new, "clave2");
        // A wrong old password gives its own error and leaves the screen open for a second try.
        assertEquals(app.getString(R.string.online_err_oldpassword), errorAfterClick(change, R.id.But1Id));
        type(change, R.id.password_old, "clave1");
        clickAndWaitFinish(change, R.id.But1Id);
        shadowOf(menu).receiveResult(next, Activity.RESULT_OK, shadowOf(change).getResultIntent());

        // Logging in again with "clave2" after clear shows that the server now holds the new
        // password.
        app.onlineSession.player.clear();
        logIn("hugo", "clave2");
        assertEquals("hugo", app.onlineSession.player.name);
    }

    @Test
    public void logOffFromTheOnlineMenu() throws Exception {
        PlayerInfo ines = register("ines", "clave1");
        app.onlineSession.setPlayerInfo(ines);
        MainMenuView view = onlineMenu();
        // Item 30 logs off; the local session is inactive at once, while the server's side is
        // checked by polling.
        tap(view, 30);
        assertFalse(app.onlineSession.player.isActive());
        // The server drops the session: a call with it is refused.
        waitUntil(() -> ServerApi.getRoomList(PATH, ines.sessionId, OnlineSession.getGameType(), 0, "ES", new RoomList(), new RoomList.ReadyFlag()) == 4);
    }
}
