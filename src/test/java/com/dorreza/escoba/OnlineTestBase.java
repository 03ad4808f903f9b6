package com.dorreza.escoba;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.game.ServerApi;
import app.menu.MainMenuView;
import app.menu.MenuLayout;
import app.online.OnlineSession;
import server.StandInServer;

/**
 * What the online tests share: the stand-in server in this JVM, the screens a test opens (closed
 * after it), waits for the app's background calls, and taps on the menu.
 */
public abstract class OnlineTestBase {
    /**
     * The app's own server URL, so the tests' direct ServerApi calls reach the same server the
     * screens use.
     */
    static final String PATH = OnlineSession.getServerUrl();
    StandInServer server;
    AppGlobal app;
    /**
     * Holds every controller built by open, so tearDown can destroy them all.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        ServerApi.debugMode = true;
        server = StandInServer.start(8080);
        app = (AppGlobal) RuntimeEnvironment.getApplication();
    }

    // Destroying the screens stops their poll threads before the next test's server starts.
    @After
    public void tearDown() {
        for (ActivityController<?> screen : opened) {
            try {
                // Follows the lifecycle order; a screen that has already finished or been
                // destroyed may throw, and that is ignored.
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        server.stop();
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs create, start and resume, so the screen is shown and its views exist before
        // the test touches them.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Each pass fails with "timed out" once 15 seconds have gone by, otherwise it runs queued
        // main-thread work and sleeps 20 ms to let background threads progress.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only in the object's own runtime class, not its superclasses, so
        // the field must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static MainMenuView menuView(MenuActivity menu) throws Exception {
        return (MainMenuView) field(menu.gameView, "engine");
    }

    // A finger down and up on the menu item with this code.
    static void tap(MainMenuView view, int code) {
        // Only the first item with the code is tapped, with a down and an up at the centre of its
        // bounds; if no item matches, the test fails.
        for (MenuLayout.MenuItem2 item : view.getButtons()) {
            if (item.code != code) continue;
            float x = item.bounds.centerX(), y = item.bounds.centerY();
            view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
            return;
        }
        fail("no menu item " + code);
    }
}
