/*
 * Runs the Bluetooth menu flow and the game screens as a user and the peer would. Menu buttons are
 * pressed by their code through the engine's touch handling. connectAsHost and connectAsClient
 * bring the link up from screen 4 and check the greeting on screen 5. After that, each test starts
 * GameActivity from the intent the menu produced. dealTo uses a second dealing GameActivity to
 * supply the dealt game, and playBothWays checks one MOVE frame in each direction. Frames are
 * '~'-terminated strings, and every wait polls a condition while advancing the main looper.
 */
package com.dorreza.escoba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.bluetooth.BluetoothLink;
import app.consent.AppUtils;
import app.menu.MainMenuView;
import app.menu.MenuLayout;

/**
 * Two players over Bluetooth. The test plays the other device through Robolectric's
 * Bluetooth shadows: it reads what the app writes to its socket and feeds it frames. The game's
 * timers follow the main looper's clock (instrumented packages), which the waits advance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", instrumentedPackages = {"com.dorreza.escoba", "app"})
public class BluetoothMatchTest {
    private ActivityController<MenuActivity> menuController;
    private MenuActivity menu;
    private MainMenuView engine;
    private AppGlobal app;
    // Sized 720x1280 to match the 360x640dp xhdpi qualifier (density 2).
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
    private BluetoothDevice peerDevice;
    // Both streams stay null until attach is given the connected socket.
    private InputStream fromApp;
    private OutputStream toApp;

    @Before
    public void setUp() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled and a named remote device created before the menu activity is set
        // up.
        shadowOf(adapter).setEnabled(true);
        peerDevice = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(peerDevice).setName("Peer");
        menuController = Robolectric.buildActivity(MenuActivity.class).setup();
        menu = menuController.get();
        // The menu's private drawing engine, whose screen number and buttons the tests read and
        // press.
        engine = ReflectionHelpers.getField(menu.gameView, "engine");
        app = (AppGlobal) menu.getApplication();
    }

    @Test
    public void hostExchangesNamesAndDisconnects() throws Exception {
        connectAsHost();
        // As host, the session status shows the connected peer device's name.
        assertEquals("Peer", app.networkSession.getStatus());
        // Two frames sent in one write; the app has to split them on '~'.
        feed("DATA|NAME:Ana~DATA|AVATAR:M02~");
        waitFor(() -> {
            draw();
            return "M02".equals(app.networkSession.opponentAvatar);
        });
        assertEquals("Ana", app.networkSession.opponentName);
        press(76);
        draw();
        // Button 76 opens screen 6, which shows the opponent's name; going back from it sends a
        // CANCEL frame and returns to screen 5.
        assertEquals(6, engine.screen);
        assertEquals("Ana", engine.settings.opponentName);
        engine.goBack();
        assertEquals("DATA|CANCEL:", readFrame());
        assertEquals(5, engine.screen);

        // Button 78 ends the link: the menu returns to screen 1 and the link's worker is no longer
        // connected.
        press(78);
        assertEquals(1, engine.screen);
        assertFalse(app.networkSession.isReady());
        BluetoothLink link = ReflectionHelpers.getField(app.networkSession.session, "link");
        assertFalse(link.worker.isConnected());
    }

    @Test
    public void joinFromDeviceListAndPlayTheDealtGame() throws Exception {
        connectAsClient();
        // the peer invites; join answers JOIN and waits for the dealt game
        feed("NEWGAME|OK~");
        waitFor(() -> {
            draw();
            return app.networkSession.hasNewGame();
        });
        press(77);
        assertEquals("JOIN|OK", readFrame());
        Intent started = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(2, started.getIntExtra("twoplayers", 0));
        GameController waiting = Robolectric.buildActivity(GameActivity.class, started).setup().get().controller;
        GameController dealer = dealTo(waiting);
        // Both sides share one deck, while dealer and current seat are mirrored: seat s on one
        // device is (s + 1) % 2 on the other, so a dealer at 0 is seat 1 here.
        assertEquals(String.valueOf(dealer.game.deck), String.valueOf(waiting.game.deck));
        assertEquals((dealer.game.dealer + 1) % 2, waiting.game.dealer);
        assertEquals((dealer.game.currentSeat + 1) % 2, waiting.game.currentSeat);
        // The client sends its moves as MOVE1 and receives MOVE0; the host, further down, uses the
        // reverse tags.
        playBothWays(waiting, 1, 0);
    }

    @Test
    public void inviteAnsweredWithJoinDealsAndPlays() throws Exception {
        connectAsHost();
        press(76);
        // Button 90 invites with NEWGAME|OK, and nothing starts until the peer's JOIN arrives.
        press(90);
        assertEquals("NEWGAME|OK", readFrame());
        draw();
        assertNull(shadowOf(menu).getNextStartedActivityForResult());
        feed("DATA|NAME:Ana~JOIN|OK~");
        waitFor(() -> {
            draw();
            return shadowOf(menu).peekNextStartedActivityForResult() != null;
        });
        Intent started = shadowOf(menu).getNextStartedActivityForResult().intent;
        draw();
        // A later draw must not start the game activity a second time.
        assertNull("started once", shadowOf(menu).getNextStartedActivityForResult());
        assertEquals(1, started.getIntExtra("twoplayers", 0));

        GameController dealer = Robolectric.buildActivity(GameActivity.class, started).setup().get().controller;
        String init = readFrame();
        // On setup, the dealing side sends INIT followed by its encoded serialized game.
        assertEquals("INIT|" + AppUtils.encode(dealer.game.serialize()), init);
        playBothWays(dealer, 0, 1);
        // The opponent name from the earlier DATA frame reaches the second hand slot.
        Object[] slots = ReflectionHelpers.getField(dealer.handView, "slots");
        assertEquals("Ana", ReflectionHelpers.getField(slots[1], "name"));
    }

    @Test
    public void continuedMatchPlaysOn() throws Exception {
        connectAsClient();
        // A waiting-side game is dealt, brought to its round end and destroyed, so a continue
        // state exists.
        ActivityController<GameActivity> first = Robolectric.buildActivity(GameActivity.class, new Intent().putExtra("twoplayers", 2)).setup();
        GameController left = first.get().controller;
        dealTo(left);
        step(left, () -> left.game.phase == GameState.STATE_WAITING);
        left.game.enterRoundEnd(); // a match is saved for "continue" only at a round's end
        first.pause().stop().destroy();

        // Back to the menu with the link still up: button 2 leads to screen 5 again, and 75
        // continues the saved match as the waiting side.
        engine.goBack();
        menuController.pause().resume();
        press(2);
        greeted();
        press(75);
        Intent started = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(2, started.getIntExtra("twoplayers", 0));
        GameController resumed = Robolectric.buildActivity(GameActivity.class, started).setup().get().controller;
        // The resumed match opens on its round-end summary overlay.
        step(resumed, () -> resumed.overlay.isVisible());
        resumed.exitOrRestart(false); // the summary's "continue": waits for the next dealt round
        dealTo(resumed);
        playBothWays(resumed, 1, 0);
    }

    // ---- helpers

    private void connectAsClient() throws Exception {
        // The peer becomes the only bonded device, so it is row 0 of the picker.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(peerDevice));
        press(2);
        assertEquals(4, engine.screen);
        press(72);
        Intent pick = shadowOf(menu).getNextStartedActivityForResult().intent;
        // The picker is built from the menu's own intent. Its row 0 is clicked, and its result is
        // then delivered to the menu by hand through receiveResult.
        Activity picker = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitFor(() -> app.networkSession.isReady());
        BluetoothLink link = ReflectionHelpers.getField(app.networkSession.session, "link");
        // The socket the client opened to the peer becomes the test's end of the link.
        attach(ReflectionHelpers.<BluetoothSocket>getField(link.worker, "socket"));
        greeted();
        assertTrue(app.networkSession.session.isClient());
    }

    /** Screen 5 sends the own name and avatar. */
    private void greeted() throws Exception {
        draw();
        assertEquals(5, engine.screen);
        // The greeting is the player name frame, then the avatar frame.
        assertEquals("DATA|NAME:" + engine.settings.playerName, readFrame());
        assertEquals("DATA|AVATAR:" + engine.settings.avatar, readFrame());
    }

    /** The dealt game comes from a dealing side of the app itself, looped back by the peer. */
    private GameController dealTo(GameController waiting) throws Exception {
        // This dealing game sends INIT on setup; the test reads that frame and writes it back,
        // with its '~', to the waiting side. The loop ends when seat 0's position becomes 1.
        GameController dealer = Robolectric.buildActivity(GameActivity.class, new Intent().putExtra("twoplayers", 1)).setup().get().controller;
        feed(readFrame() + "~");
        step(waiting, () -> waiting.game.seats[0].position == 1);
        return dealer;
    }

    private void connectAsHost() throws Exception {
        press(2);
        assertEquals(4, engine.screen);
        press(71);
        // Hosting first asks the system to make the device discoverable.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(menu).getNextStartedActivityForResult().intent.getAction());
        BluetoothLink link = ReflectionHelpers.getField(app.networkSession.session, "link");
        // The server socket appears on the link's own thread, so the test polls until it exists.
        waitFor(() -> ReflectionHelpers.getField(link, "server") != null);
        // deviceConnected hands back the accepted socket for the peer.
        attach(shadowOf((BluetoothServerSocket) ReflectionHelpers.getField(link, "server")).deviceConnected(peerDevice));
        waitFor(() -> app.networkSession.isReady());
        greeted();
        assertFalse(app.networkSession.session.isClient());
    }

    /** Plays one local card (sent under localTag) and one received card (remoteTag). */
    private void playBothWays(GameController game, int localTag, int remoteTag) throws Exception {
        boolean local = false, remote = false;
        // Each pass waits for STATE_WAITING. If seat 0 (the local player) is to move, it plays and
        // its MOVE frame is checked; otherwise the peer's move is fed in. The pass ends when that
        // hand has shrunk by one, and the loop stops once both kinds of move have happened.
        while (!local || !remote) {
            step(game, () -> game.game.phase == GameState.STATE_WAITING);
            int seat = game.game.currentSeat;
            GameState.Seat player = game.game.seats[seat];
            int cards = player.hand.size();
            Card card = player.hand.get(0);
            if (seat == 0) {
                game.postPlay(card, null);
                // Idling runs the posted play, so the frame is written before readFrame looks for
                // it.
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals("MOVE" + localTag + "|" + AppUtils.encode(card + ";"), readFrame());
                local = true;
            } else {
                // The remote card is taken from the local copy of the opponent's hand, which the
                // shared deal makes match.
                feed("MOVE" + remoteTag + "|" + AppUtils.encode(card + ";") + "~");
                remote = true;
            }
            step(game, () -> player.hand.size() == cards - 1);
        }
    }

    private void step(GameController game, BooleanSupplier condition) throws Exception {
        waitFor(() -> {
            // update is called on every pass, so the game advances while the test waits.
            game.update();
            return condition.getAsBoolean();
        });
    }

    private void attach(BluetoothSocket socket) {
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
    }

    private void press(int code) {
        for (MenuLayout.MenuItem2 item : engine.getButtons()) {
            if (item.code == code) {
                float x = item.bounds.centerX(), y = item.bounds.centerY();
                // A down and an up at the button's centre, followed by idling the looper so the
                // message from the release is handled.
                engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + code + " on screen " + engine.screen);
    }

    private void draw() {
        engine.draw(canvas);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void feed(String frames) throws Exception {
        toApp.write(frames.getBytes(StandardCharsets.UTF_8));
        toApp.flush();
    }

    private String readFrame() throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // 2500 passes of 2 ms give up after about 5 s and return null, which then fails the
        // caller's assertEquals.
        for (int turn = 0; turn < 2500; turn++) {
            if (fromApp.available() == 0) {
                Thread.sleep(2);
                continue;
            }
            int b = fromApp.read();
            // The '~' ends the frame and is not included in the returned string.
            if (b == '~') return new String(frame.toByteArray(), StandardCharsets.UTF_8);
            frame.write(b);
        }
        return null;
    }

    /** Waits in real time for the link's threads, advancing the looper's clock 10 ms a turn. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int turn = 0; !condition.getAsBoolean(); turn++) {
            // Gives up after 4000 passes: about 8 s of real sleep and 40 s of looper time.
            assertTrue("timed out", turn < 4000);
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
