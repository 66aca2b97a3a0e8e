package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import phone.Midlet;

/* Saving and loading through RMS across restarts: each run of the game is a fresh JVM (main below) with file RMS
 * in its own home directory. */
public class SaveLoadTest {
    @Test
    public void settingsCoinsAndGardenComeBackAfterExitAndRestart() throws Exception {
        File home = Files.createTempDirectory("saveload").toFile();
        Map<String, String> first = run(home, "play");
        assertEquals(first.get("log"), "true", first.get("ended")); // the exit confirm ended the game loop
        assertEquals("29", first.get("coins"));
        assertEquals("false", first.get("hint"));
        assertEquals("false", first.get("vibrate"));
        Map<String, String> second = run(home, "look");
        for (String key : Arrays.asList("coins", "hint", "vibrate", "snake", "garden")) {
            assertEquals(key, first.get(key), second.get(key));
        }
    }

    @Test
    public void aClockSetBackIsCaughtOnLoad() throws Exception {
        GameDriver.startToMainMenu();
        Midlet.pause(); // the loop stops setting the frame time
        Thread.sleep(100);
        long now = System.currentTimeMillis();
        Midlet.lastFrameTime = now + 86400000L; // saved with the clock a day ahead
        GameController2.saveRecords(false);
        Midlet.lastFrameTime = now;
        assertFalse(GameController2.isBitSet(3));
        int alerts = Alert.queue.size;
        GameController2.resetGame();
        Midlet.resume();
        assertTrue(GameController2.isBitSet(3));
        assertEquals(alerts + 1, Alert.queue.size);
    }

    private static Map<String, String> run(File home, String script) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                SaveLoadTest.class.getName(), script));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Map<String, String> out = new HashMap<String, String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        StringBuilder log = new StringBuilder();
        for (String line; (line = in.readLine()) != null;) {
            log.append(line).append('\n');
            if (line.startsWith("=")) {
                String[] kv = line.substring(1).split(" ", 2);
                out.put(kv[0], kv[1]);
            }
        }
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        out.put("log", log.toString());
        return out;
    }

    static void select(int item) throws Exception {
        while (GameController.mainMenuList.getSelected() != item) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    /* One run of the game with file RMS: "play" changes two settings, pays for the snake and exits through the main
     * menu; "look" only starts. Both print what the save holds. */
    public static void main(String[] args) throws Exception {
        try {
            runScript(args[0]);
        } finally {
            Runtime.getRuntime().halt(0); // MicroEmulator's threads would keep the JVM alive
        }
    }

    private static void runScript(String script) throws Exception {
        GameDriver.startToMainMenu("--rms", "file");
        Thread.sleep(300);
        if (script.equals("play")) {
            select(4); // settings
            GameDriver.waitState(18);
            GameDriver.press(GameDriver.DOWN, GameDriver.FIRE, GameDriver.DOWN, GameDriver.FIRE, GameDriver.SOFT_RIGHT);
            GameDriver.waitState(8);
            select(2); // mini-games, snake, pay
            GameDriver.waitState(20);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitMode(1);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitMode(13); // no rules shown: hints are off
            GameDriver.press(GameDriver.SOFT_RIGHT);
            GameDriver.waitMode(1);
            GameDriver.press(GameDriver.SOFT_LEFT, GameDriver.SOFT_RIGHT);
            GameDriver.waitState(8);
        }
        ByteArrayOutputStream garden = new ByteArrayOutputStream();
        GamePlay.garden.writeTo(new DataOutputStream(garden));
        System.out.println("=coins " + GameController.getCoins());
        System.out.println("=hint " + Screen.enableHint);
        System.out.println("=vibrate " + Screen.vibrate);
        System.out.println("=snake " + SnakeGame.initialized);
        System.out.println("=garden " + Arrays.toString(garden.toByteArray()));
        if (script.equals("play")) {
            select(8); // exit, confirmed: the game ends the JVM
            GameDriver.waitState(9);
            GameDriver.press(GameDriver.FIRE);
            long frame;
            do { // the loop has ended when frames stop
                frame = Midlet.lastFrameTime;
                Thread.sleep(1000);
            } while (frame != Midlet.lastFrameTime);
            System.out.println("=ended true");
        }
    }
}
