/*
 * Runs the game on a single loop thread that the MIDlet starts in its constructor, right after
 * creating the GameController and the GameCanvas. Lifecycle callbacks from the platform only
 * switch the shared static paused flag through pause() and resume(). The loop loads the screen
 * config and app properties once. Each frame it then updates game state, requests a repaint, waits
 * for it and sleeps so a frame lasts about 30 ms. Once stopLoop clears running, the loop ends by
 * calling destroyApp, which saves records. Static helpers give other code resource loading,
 * platform URL requests and vibration through the single instance.
 */
package phone;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameController;
import unnamed.KeyInput;
import unnamed.Screen;

public class Midlet extends MIDlet implements Runnable {

    public static Midlet instance = null;

    /**
     * Sets instance first so the static helpers can reach this MIDlet, then starts the loop thread
     * at once, so the loop can run before startApp has assigned display.
     */
    public Midlet() {
        instance = this;
        game = new GameController();
        canvas = new GameCanvas(game);
        KeyInput.setCanvas(canvas);
        thread = new Thread(this);
        thread.start();
    }

    protected void startApp() {
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        display.numAlphaLevels();
        // Acts only if a pause happened earlier; on the first start paused is still false, so this
        // call changes nothing.
        Midlet.resume();

    }

    protected void pauseApp() {
        Midlet.pause();
        notifyPaused();
    }

    /**
     * Both resume and pause act only when the paused flag really changes, so repeated calls do
     * nothing; each clears the last key through KeyInput before flipping the flag.
     */
    public static void resume() {
        if (paused) {
            KeyInput.releaseLastKey();
            paused = false;
            GameController.requestRedraw();
        }
    }

    public static void pause() {
        if (!paused) {
            KeyInput.releaseLastKey();
            paused = true;
            GameController.freezeTimers();
        }
    }

    protected void destroyApp(final boolean unconditional) {
        display.setCurrent(null);
        GameController.saveRecords();
        notifyDestroyed();
    }

    public void run() {
        long elapsed;
        Screen.loadConfig();
        GameController.readAppProperties();
        // The main loop.
        while (running) {
            if (!paused) {
                lastFrameTime = System.currentTimeMillis();
                GameController.updateState();
                // The flag is raised before repaint so that, in manual-wait mode, the loop yields
                // until GameCanvas.repaintPending is cleared elsewhere; otherwise serviceRepaints
                // blocks until the pending paint has run.
                GameCanvas.repaintPending = true;
                canvas.repaint();
                if (Screen.manualRepaintWait) {
                    while (GameCanvas.repaintPending) {
                        Thread.yield();
                    }
                } else {
                    canvas.serviceRepaints();
                }
                elapsed = System.currentTimeMillis() - lastFrameTime;
                // With testJvmFreeze on, a frame longer than 3000 ms counts as a stall: pause then
                // resume freezes timers, clears the last key and requests a redraw.
                if (Screen.testJvmFreeze && (elapsed > 3000L)) {
                    Midlet.pause();
                    Midlet.resume();
                }
                // Pads each frame to about 30 ms, so 12 ms of work gives an 18 ms sleep; a frame
                // of 30 ms or more still sleeps 10 ms and yields so other threads get time.
                if (elapsed < 30L) {
                    try {
                        Thread.sleep(30L - elapsed);
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        Thread.sleep(10L);
                    } catch (Exception e) {
                    }
                    Thread.yield();
                }
            } else {
                // While paused the loop only checks the flag every 500 ms.
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                }
            }
        }
        // Reached only after stopLoop has cleared running.
        destroyApp(false);
    }

    
    public static void stopLoop() {
        running = false;
    }

    public static final InputStream openResource(final String name) {
        return instance.getClass().getResourceAsStream(name);
    }

    public static boolean openUrl(final String url) {
        boolean result = false;
        try {
            result = instance.platformRequest(url);
        } catch (Exception e) {
        }
        return result;
    }

    // Vibrates for a fixed 500 ms; the argument is not used.
    public static boolean vibrate(final int time) {
        if (Screen.vibrate) {
            try {
                return display.vibrate(500);
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    private static boolean running = true;
    /**
     * Volatile because the lifecycle callbacks write it while the loop thread reads it.
     */
    public static volatile boolean paused = false;
    private static GameController game = null;
    private static Thread thread = null;
    public static GameCanvas canvas = null;
    private static Display display = null;
    public static long lastFrameTime;
}
