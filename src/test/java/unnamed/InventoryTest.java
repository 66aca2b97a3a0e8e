package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import static unnamed.GameDriver.*;

public class InventoryTest {
    /* Pot and soil into slot 0 through the slot prompts, two seeds from the shop ("later"), then from the plants
     * list's sub-menu: sell one seed, carry the other to a slot without a pot (refused), then into slot 0. */
    @Test
    public void seedsAreSoldAndPlantedThroughTheSubMenu() throws Exception {
        startInGreenhouse();
        for (int i = 0; i < 2; i++) {
            tapMap(162, 251);
            waitMode(1);
            fireUntilMap();
        }
        for (int i = 0; i < 2; i++) {
            tapMap(81, 309);
            waitMode(3);
            press(FIRE, FIRE, FIRE, SOFT_RIGHT);
            waitMode(19);
        }
        openPlantsList();
        Item seed = ItemListScreen.selectedItem();
        assertEquals(2, seed.getDuration());
        long coins = GameController.getCoins(), price = seed.getSellPrice();
        press(FIRE);
        waitMode(10);
        press(DOWN, DOWN, FIRE);
        waitMode(1);
        press(SOFT_RIGHT);           // the sell dialog's "no" goes back to the sub-menu
        waitMode(10);
        press(FIRE);
        waitMode(1);
        press(FIRE);
        waitMode(19);
        assertEquals(coins + price, GameController.getCoins());
        assertEquals(1, seed.getDuration());

        openPlantsList();
        press(FIRE);
        waitMode(10);
        press(UP, UP, FIRE);         // plant into a pot: carried to the map
        waitMode(19);
        tapMap(258, 258);            // slot 1 has no pot: refused, the seed stays
        waitMode(1);
        assertNull(GamePlay.garden.units[1].getMount());
        assertEquals(1, seed.getDuration());
        press(FIRE);
        waitMode(19);

        openPlantsList();
        press(FIRE);
        waitMode(10);
        press(FIRE);
        waitMode(19);
        tapMap(162, 251);
        waitMode(1);
        assertEquals(0, seed.getDuration());
        assertNotNull(GamePlay.garden.units[0].getMount());
    }

    private static void openPlantsList() throws Exception {
        tapMap(381, 293);
        waitMode(4);
    }
}
