package unnamed;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* Starts the game in-process in MicroEmulator's Headless launcher (system class loader, so the tests read the
 * game's statics) and drives it with key presses as a player would. */
final class GameDriver {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLEAR = -8;

    static void start(String... extra) throws Exception {
        final List<String> args = new ArrayList<String>(Arrays.asList("--appclassloader", "system"));
        args.addAll(Arrays.asList(extra));
        args.addAll(Arrays.asList("phone.Midlet", "--propertiesjad", "game.jad"));
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(args.toArray(new String[0]));
            }
        });
        t.setDaemon(true);
        t.start();
        waitFor("the canvas", 30000, new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getMIDletAccess() != null && display() != null && display().getCurrent() != null;
            }
        });
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /* From the start past the first screen to the main menu. */
    static void startToMainMenu(String... extra) throws Exception {
        start(extra);
        waitState(2);
        press(FIRE);
        waitState(8);
    }

    /* From the start through the main menu's Play into the greenhouse map. */
    static void startInGreenhouse(String... extra) throws Exception {
        startToMainMenu(extra);
        press(FIRE);
        waitMode(19);
    }

    /* Fire until the game is back on the greenhouse map: answers the dialogs and lists on the way with their first entry. */
    static void fireUntilMap() throws Exception {
        for (int i = 0; i < 8 && GamePlay.mode != 19; i++) {
            press(FIRE);
        }
        waitMode(19);
    }

    /* Taps the first slot of the greenhouse and buys what it asks for, first entry each time: a pot, soil and a seed. */
    static void plantFirstSlot() throws Exception {
        for (int i = 0; i < 3; i++) {
            tapMap(162, 251);
            waitMode(1);
            fireUntilMap();
        }
    }

    /* Holds the key until the game loop has run a few frames, so that it sees it, then lets it go, as a player would. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            long start = System.currentTimeMillis();
            display().keyPressed(key);
            frames(3);
            display().keyReleased(key);
            frames(6);
            // menus take a key at most every 300 ms
            Thread.sleep(Math.max(0, start + 350 - System.currentTimeMillis()));
        }
    }

    /* Waits until the game loop has run n more frames (each frame stamps Midlet.lastFrameTime). */
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            long t = phone.Midlet.lastFrameTime;
            long end = System.currentTimeMillis() + 5000;
            while (phone.Midlet.lastFrameTime == t && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
        }
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        frames(3);
        display().pointerReleased(x, y);
        frames(6);
    }

    /* Taps a point of the greenhouse map. The map scrolls toward the cursor while the cursor is far from the view's
     * centre, so the cursor is first put on the point (dragged, so that it does not act) and the map left to settle.
     * The bottom corners (32 px) are the soft keys. */
    static void tapMap(int wx, int wy) throws Exception {
        int w = Screen.screenWidth, h = Screen.screenHeight;
        for (int i = 0; i < 40; i++) {
            int sx = wx - EmptyItem.tileMap.scrollX, sy = wy - EmptyItem.tileMap.scrollY;
            boolean onScreen = sx >= 8 && sx <= w - 8 && sy >= 8 && sy <= h - 34;
            int px = Math.max(8, Math.min(w - 8, sx)), py = Math.max(8, Math.min(h - 34, sy));
            display().pointerPressed(px, py);
            frames(3);
            display().pointerDragged(px, py - 20);
            display().pointerDragged(px, py);
            frames(1);
            display().pointerReleased(px, py);
            for (int settle = 0; settle < 100; settle++) {
                int x = EmptyItem.tileMap.scrollX, y = EmptyItem.tileMap.scrollY;
                frames(2);
                if (x == EmptyItem.tileMap.scrollX && y == EmptyItem.tileMap.scrollY) {
                    break;
                }
            }
            if (onScreen) {
                tap(wx - EmptyItem.tileMap.scrollX, wy - EmptyItem.tileMap.scrollY);
                return;
            }
        }
        fail("map point " + wx + "," + wy + " not reached");
    }

    static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    static void waitState(final int state) throws Exception {
        waitFor("GameController state " + state, 30000, new Callable<Boolean>() {
            public Boolean call() {
                return GameController.screenState == state;
            }
        });
    }

    static void waitMode(final int mode) throws Exception {
        waitFor("GamePlay mode " + mode, 30000, new Callable<Boolean>() {
            public Boolean call() {
                return GameController.screenState == 12 && GamePlay.mode == mode;
            }
        });
    }
}
