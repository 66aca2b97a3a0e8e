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

    /* Holds the key for a few frames, so that the game loop sees it, then lets it go. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            display().keyPressed(key);
            Thread.sleep(120);
            display().keyReleased(key);
            Thread.sleep(200);
        }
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
