package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/* The main menu's settings, help, game menu, links and exit confirm; the language chooser with two languages. */
public class MenuTest {
    @Test
    public void settingsHelpGameMenuLinksAndExitConfirm() throws Exception {
        GameDriver.startToMainMenu();
        Thread.sleep(300);
        select(4);
        GameDriver.waitState(18);
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE); // hints off
        assertEquals(false, Screen.enableHint);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitState(8);

        select(5); // help: the first topic's page, scrolled, and back
        GameDriver.waitState(10);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(15);
        GameDriver.press(GameDriver.DOWN, GameDriver.SOFT_RIGHT);
        GameDriver.waitState(10);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitState(8);

        select(6); // the web link: the platform request is made and the game goes on
        Thread.sleep(500);
        assertEquals(8, GameController.screenState);

        select(7); // game menu: info page; the forum page and its link
        GameDriver.waitState(109);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(15);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitState(109);
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitState(15);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitState(109);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitState(8);

        select(8); // exit asks first; "no" goes back
        GameDriver.waitState(9);
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitState(8);
    }

    @Test
    public void theLanguageChooserComesFirstWithTwoLanguages() throws Exception {
        File lang = new File(MenuTest.class.getResource("/lang/res/localized.ini").toURI()).getParentFile().getParentFile();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
                lang + File.pathSeparator + System.getProperty("java.class.path"), MenuTest.class.getName()).redirectErrorStream(true).start();
        String result = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = in.readLine()) != null;) {
            if (line.startsWith("=")) {
                result = line;
            }
        }
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals("=2 0", result);
    }

    private static void select(int item) throws Exception {
        while (GameController.mainMenuList.getSelected() != item) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    /* A run with the test localized.ini first on the class path: the chooser (state 4), then the first language. */
    public static void main(String[] args) throws Exception {
        try {
            GameDriver.start();
            GameDriver.waitState(2);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitState(4);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitState(8);
            System.out.println("=" + Screen.languages.length + " " + Screen.languageIndex);
        } finally {
            Runtime.getRuntime().halt(0);
        }
    }
}
