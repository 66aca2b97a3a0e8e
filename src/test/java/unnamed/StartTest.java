/*
 * Starts the game to the main menu and presses fire into the greenhouse (mode 19), then checks the
 * garden variant and that no asset loads remain pending.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsToTheMainMenuAndIntoTheGreenhouse() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(19);
        assertEquals(5, GamePlay.garden.variant);
        assertFalse("the greenhouse's assets are all loaded", AssetCache.hasPendingLoads());
    }
}
