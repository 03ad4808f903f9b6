package com.dorreza.escoba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.consent.AppUtils;
import app.game.CreateGameParams;
import app.game.PlayerList;
import app.game.RoomList;
import app.game.ServerApi;
import app.menu.MainMenuView;
import app.online.OnlineSession;
import com.dorreza.escoba.Online.GameNewActivity;
import com.dorreza.escoba.Online.GameStartActivity;
import com.dorreza.escoba.Online.GamesActivity;

/**
 * The online lobby, the room's game and the ranking, against the stand-in server in this
 * JVM. The app is logged in as "bob"; the other players act through ServerApi, as their own apps
 * would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class OnlineLobbyTest extends OnlineTestBase {
    static PlayerList.PlayerInfo register(String nick, String country) {
        return register(nick, country, "F02");
    }

    static PlayerList.PlayerInfo register(String nick, String country, String avatar) {
        PlayerList.PlayerInfo player = new PlayerList.PlayerInfo();
        assertEquals(0, ServerApi.registerUser(PATH, nick, AppUtils.hashPassword("secret"), nick + "@mail.example", country, avatar,
                OnlineSession.getProgramId(), 1, player));
        return player;
    }

    // Logs the app in with the server's reply, as LoginActivity and UserNewActivity do.
    PlayerList.PlayerInfo logIn(String nick, String country) {
        PlayerList.PlayerInfo player = register(nick, country);
        app.onlineSession.setPlayerInfo(player);
        return player;
    }

    static int createRoom(PlayerList.PlayerInfo owner, String pin) {
        CreateGameParams params = new CreateGameParams();
        params.playerCount = 2;
        params.roundTime = 25;
        params.password = pin;
        RoomList.RoomEntry room = new RoomList.RoomEntry();
        assertEquals(0, ServerApi.createGame(PATH, owner.sessionId, OnlineSession.getGameType(), params, room));
        return room.roomId;
    }

    static RoomList.RoomEntry findRoom(PlayerList.PlayerInfo viewer, int roomId) {
        RoomList rooms = new RoomList();
        assertEquals(0, ServerApi.getRoomList(PATH, viewer.sessionId, OnlineSession.getGameType(), 0, viewer.country, rooms, new RoomList.ReadyFlag()));
        for (RoomList.RoomEntry room : rooms.rooms) if (room.roomId == roomId) return room;
        return null;
    }

    <T extends Activity> T startedFrom(Activity parent, Class<T> type) {
        Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    // Alice's private room is listed in bob's lobby; bob joins it with its PIN, both confirm
    // on the start screen and the menu starts the online game.
    @Test
    public void joinPrivateRoomAndStart() throws Exception {
        PlayerList.PlayerInfo alice = register("alice", "ES");
        logIn("bob", "ES");
        int roomId = createRoom(alice, "4321");

        MenuActivity menu = open(MenuActivity.class, null);
        MainMenuView view = menuView(menu);
        tap(view, 9999); // online menu
        tap(view, 32);
        final GamesActivity lobby = startedFrom(menu, GamesActivity.class);
        final ListView list = lobby.findViewById(R.id.ListViewId);
        waitUntil(() -> list.getAdapter().getCount() == 1);

        list.performItemClick(null, 0, 0);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("4321");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> lobby.joinedGameId == roomId && shadowOf(lobby).peekNextStartedActivityForResult() != null);
        assertEquals(2, findRoom(alice, roomId).players.countActive());

        final GameStartActivity start = startedFrom(lobby, GameStartActivity.class);
        start.findViewById(R.id.But1Id).performClick();
        assertEquals(0, ServerApi.confirmGameStart(PATH, alice.sessionId, roomId, true, new PlayerList(), new RoomList.ReadyFlag()));
        waitUntil(start::isFinishing);

        shadowOf(lobby).receiveResult(start.getIntent(), shadowOf(start).getResultCode(), shadowOf(start).getResultIntent());
        assertTrue(lobby.isFinishing());
        shadowOf(menu).receiveResult(lobby.getIntent(), shadowOf(lobby).getResultCode(), shadowOf(lobby).getResultIntent());
        Intent game = shadowOf(menu).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("online", false));
        assertEquals(roomId, app.onlineSession.getCurrentRoom().roomId);
    }

    // Bob's room, made on the create screen, is listed for alice, who joins it; bob's lobby
    // moves to the start screen, and leaving there frees his seat.
    @Test
    public void createdRoomIsJoinedAndLeavingFreesTheSeat() throws Exception {
        PlayerList.PlayerInfo alice = register("alice", "ES");
        logIn("bob", "ES");
        final GamesActivity lobby = open(GamesActivity.class, null);
        lobby.findViewById(R.id.But1Id).performClick();
        final GameNewActivity create = startedFrom(lobby, GameNewActivity.class);
        create.findViewById(R.id.butPla2).performClick();
        ((RadioButton) create.findViewById(R.id.radpublic)).performClick();
        create.findViewById(R.id.But1Id).performClick();
        waitUntil(create::isFinishing);
        shadowOf(lobby).receiveResult(create.getIntent(), shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());

        RoomList.RoomEntry room = findRoom(alice, lobby.joinedGameId);
        assertEquals(2, room.settings.playerCount);
        assertEquals("", room.settings.password);
        assertEquals(0, ServerApi.joinGame(PATH, alice.sessionId, room.roomId, "", new PlayerList(), new RoomList.ReadyFlag()));

        waitUntil(() -> shadowOf(lobby).peekNextStartedActivityForResult() != null);
        GameStartActivity start = startedFrom(lobby, GameStartActivity.class);
        start.findViewById(R.id.But2Id).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(start::isFinishing);
        assertEquals(1, findRoom(alice, room.roomId).players.countActive());
        shadowOf(lobby).receiveResult(start.getIntent(), shadowOf(start).getResultCode(), shadowOf(start).getResultIntent());
        // Back in the lobby, the room is no longer ready: no poll opens the start screen again.
        while (shadowOf(lobby).getNextStartedActivityForResult() != null) continue;
        long until = System.currentTimeMillis() + 2500;
        waitUntil(() -> System.currentTimeMillis() > until);
        assertEquals(null, shadowOf(lobby).getNextStartedActivityForResult());
        // bob's seat shows as free, and he can join the room again.
        ListView list = lobby.findViewById(R.id.ListViewId);
        assertEquals("<Libre>", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.planam1Id)).getText().toString());
        list.performItemClick(null, 0, 0);
        waitUntil(() -> lobby.joinedGameId == room.roomId);
        assertEquals(2, findRoom(alice, room.roomId).players.countActive());
    }

    // Bob joins the room of alice, who has no avatar: the game deals, bob sits at the bottom and
    // alice opposite with the default avatar; her chat line reaches bob's panel until he mutes her,
    // bob's report names her, and quitting leaves the room.
    @Test
    public void roomGameChatReportAndQuit() throws Exception {
        PlayerList.PlayerInfo alice = register("alice", "AR", "");
        PlayerList.PlayerInfo bob = logIn("bob", "ES");
        int roomId = createRoom(alice, "");
        assertEquals(0, ServerApi.joinGame(PATH, bob.sessionId, roomId, "", new PlayerList(), new RoomList.ReadyFlag()));
        app.onlineSession.setCurrentRoom(findRoom(bob, roomId)); // as the lobby does on entering the room

        GameActivity screen = open(GameActivity.class, new Intent(app, GameActivity.class).putExtra("online", true));
        final GameController game = screen.controller;
        assertTrue(game.game.onlineGame);
        assertEquals(2, game.game.playerCount);
        waitUntil(() -> {
            game.update(); // the render thread's step (no surface here)
            return game.game.seats[0].hand.size() == 3 && game.game.seats[1].hand.size() == 3;
        });
        Object[] slots = (Object[]) field(game.handView, "slots");
        assertEquals("bob", field(slots[0], "name"));
        assertEquals("alice", field(slots[1], "name"));
        assertTrue(field(slots[1], "avatar") != null);

        opened.get(0).pause().stop().restart().resume().pause().resume(); // back from the background or a dialog: polling again
        assertEquals(0, ServerApi.sendChatMessage(PATH, alice.sessionId, roomId, "hola; que tal?"));
        final ArrayList<?> lines = (ArrayList<?>) field(game.chat, "lines");
        waitUntil(() -> !lines.isEmpty());
        String shown = "";
        for (Object line : lines) shown += field(line, "text");
        assertEquals("alice:hola;quetal?", shown.replace(" ", "")); // the panel wraps at its width

        game.dialogs.showOptionsDialog(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogbut1).performClick(); // mute alice's chat
        lines.clear();
        assertEquals(0, ServerApi.sendChatMessage(PATH, alice.sessionId, roomId, "adios"));
        long until = System.currentTimeMillis() + 2000; // two polls
        waitUntil(() -> System.currentTimeMillis() > until);
        assertTrue(lines.isEmpty());

        game.dialogs.showOptionsDialog(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogbut3).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        ((CheckBox) report.findViewById(R.id.dialogopt2)).setChecked(true);
        ((EditText) report.findViewById(R.id.dialogoedi1)).setText("rude words");
        report.findViewById(R.id.dialogbut10).performClick();
        waitUntil(() -> !server.reports.isEmpty());
        assertEquals("bob -> alice: 010 rude words", server.reports.get(0));

        game.dialogs.confirmQuit();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(screen::isFinishing);
        waitUntil(() -> findRoom(alice, roomId).players.countActive() == 1);
    }

    // The ranking screen lists the registered players a page at a time, moves to the previous
    // period, filters by the player's own country, and changes the period and what is ranked.
    @Test
    public void rankingPagesPeriodAndCountry() throws Exception {
        for (int i = 0; i < 12; i++) register("player" + i, i < 3 ? "ES" : "AR");
        logIn("bob", "ES");
        MenuActivity menu = open(MenuActivity.class, null);
        final MainMenuView view = menuView(menu);
        tap(view, 9999); // online menu
        tap(view, 33);
        waitUntil(() -> view.onlineStats.stats != null && view.onlineStats.stats.entries.size() == 10);
        assertEquals(13, view.onlineStats.stats.total);
        assertEquals("player0", view.onlineStats.stats.entries.get(0).name);

        tap(view, 47);
        waitUntil(() -> view.onlineStats.stats.entries.size() == 3);
        assertEquals(11, view.onlineStats.stats.entries.get(0).playerId);
        tap(view, 46);
        waitUntil(() -> view.onlineStats.stats.entries.size() == 10);
        tap(view, 45);
        waitUntil(() -> view.onlineStats.stats.dateField.firstRow == 10 && view.onlineStats.stats.entries.size() == 3);
        assertEquals(13, view.onlineStats.stats.myPosition);
        float x = view.layout.statsListRect.centerX(), y = view.layout.statsListRect.centerY();
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y - 30, 0));
        assertEquals(30f, (Float) field(view.onlineStats, "scrollOffset"), 0.01f); // the list drawn scrolls

        int period = view.onlineStats.statsRequest.value;
        tap(view, 42);
        waitUntil(() -> view.onlineStats.stats.dateField.value != period && view.onlineStats.stats.entries.size() == 10);
        assertEquals(period % 100 == 1 ? period - 89 : period - 1, view.onlineStats.stats.dateField.value);

        tap(view, 44);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitUntil(() -> "ES".equals(view.onlineStats.stats.dateField.country) && view.onlineStats.stats.entries.size() == 4);
        for (int i = 0; i < 4; i++) assertEquals("ES", view.onlineStats.stats.entries.get(i).country);
        assertEquals(4, view.onlineStats.stats.myPosition);
        assertFalse(view.onlineStats.statsRequest.hasNextPage(view.onlineStats.stats));

        tap(view, 41); // the period's choice: this year
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitUntil(() -> view.onlineStats.stats.dateField.period == 1);
        assertEquals("Year: " + AppUtils.currentDate() / 10000, view.layout.statsItems[1].text);
        tap(view, 40); // what is ranked: private games' victories
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitUntil(() -> view.onlineStats.stats.dateField.category == 3);
        assertEquals("Private games: victories", view.layout.statsItems[0].text);
        tap(view, 40); // the summary: the player's public and private games
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        waitUntil(() -> view.onlineStats.stats.dateField.category == 99 && view.onlineStats.stats.entries.size() == 2);
        assertEquals("bob", view.onlineStats.stats.entries.get(1).name);
    }
}
