/*
 * Plants slot 0, answers slot 1's prompt, and opens slot 0's pot view. In that view it advances
 * the plant's clock, waters with a tool, moves between pots with number keys and taps a frog for a
 * coin. It then leaves to the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import phone.Midlet;

public class PotViewTest {
    @Test
    public void thePlantGrowsTheCanWatersPotsFlipAndTheFrogPays() throws Exception {
        GameDriver.startInGreenhouse();
        GameDriver.plantFirstSlot();
        GameDriver.tapMap(258, 258);
        GameDriver.waitMode(1);
        GameDriver.fireUntilMap();
        GameDriver.tapMap(162, 251);
        GameDriver.waitMode(5);

        final Plant plant = GamePlay.garden.units[0].getMount();
        assertEquals(1, plant.growStatus);
        // Shifting the plant's times by a day lets the running game move growStatus from 1 to 2 by
        // itself; the test only polls for it.
        plant.shiftTimes(24 * 3600000L);
        GameDriver.waitFor("the seed to sprout", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return plant.growStatus == 2;
            }
        });

        Item soil = GamePlay.garden.units[0].getParent();
        int water = soil.bonusA;
        GameDriver.press(GameDriver.SOFT_LEFT);
        Thread.sleep(600);
        GameDriver.tap(42, 10);
        assertEquals(GameScreen.MODE_TOOL, GameScreen.mode);
        assertEquals(8, GameScreen.activeTool.itemType);
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(2000);
        GameDriver.press(GameDriver.FIRE, GameDriver.SOFT_RIGHT);
        // The soil's bonusA rising shows that the watering reached the pot.
        assertTrue(soil.bonusA > water);
        assertEquals(GameScreen.MODE_BROWSE, GameScreen.mode);

        GameDriver.press('9');
        assertEquals(1, GamePlay.garden.selectedIndex);
        GameDriver.press('7');
        assertEquals(0, GamePlay.garden.selectedIndex);

        long coins = GameController.getCoins();
        // Sets lastFrogTime to the latest frame and re-enters mode 5. The frog is then taken as
        // the first entry of sproutList, and tapping its x, y pays one coin.
        GamePlay.lastFrogTime = Midlet.lastFrameTime;
        GamePlay.changeMode((byte) 5);
        Placement frog = (Placement) GamePlay.sproutList.getObjectValues()[0];
        GameDriver.tap(frog.x, frog.y);
        assertEquals(coins + 1, GameController.getCoins());

        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitMode(19);
    }
}
