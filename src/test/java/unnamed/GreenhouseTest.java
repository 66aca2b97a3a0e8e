package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class GreenhouseTest {
    @Test
    public void aSlotTakesABoughtPotSoilAndSeed() throws Exception {
        GameDriver.startInGreenhouse();
        GameDriver.plantFirstSlot();
        GameScreen slot = GamePlay.garden.units[0];
        assertEquals(2, slot.getSelected().itemType);
        assertEquals(3, slot.getParent().itemType);
        assertNotNull(slot.getMount());
        assertEquals(98 - 5 - 9 - 29, GameController.getCoins());
        // the planted slot opens the pot view
        GameDriver.tapMap(162, 251);
        GameDriver.waitMode(5);
    }
}
