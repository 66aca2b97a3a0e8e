package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    @BeforeClass
    public static void start() throws Exception {
        GameDriver.startInGreenhouse();
    }

    @Test
    public void a_seedsAreBoughtWithCoinsUntilTheCoinScreenOpens() throws Exception {
        GameDriver.tapMap(81, 309);
        GameDriver.waitMode(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(4);
        for (int i = 0; i < 3; i++) {
            // the seed's page, buy, and "later" back to the list
            GameDriver.press(GameDriver.FIRE, GameDriver.FIRE, GameDriver.SOFT_RIGHT);
            GameDriver.waitMode(4);
        }
        assertEquals(98 - 3 * 29, GameController.getCoins());
        long seeds = 0;
        for (int i = 0; i < Inventory.cache.size; i++) {
            Item item = (Item) Inventory.cache.getObjectValues()[i];
            seeds += item.itemType == 4 ? item.getDuration() : 0;
        }
        assertEquals(3, seeds);

        GameDriver.press(GameDriver.FIRE, GameDriver.FIRE);
        GameDriver.waitMode(9);
        assertEquals(11, GameController.getCoins());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitMode(4);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitMode(3);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitMode(19);
    }

    /* The grid's fourth entry lists parts; one bought and carried to a slot with no plant is refused, and the
     * refusal goes back to that list. */
    @Test
    public void b_aRefusedPartReturnsToItsList() throws Exception {
        GameController.addCoins(100); // test only: the coins a purchase would bring
        GameDriver.tapMap(81, 309);
        GameDriver.waitMode(3);
        GameDriver.press(GameDriver.DOWN, GameDriver.RIGHT, GameDriver.FIRE);
        GameDriver.waitMode(4);
        GameDriver.press(GameDriver.FIRE, GameDriver.FIRE);
        GameDriver.waitMode(19);
        GameDriver.tapMap(162, 251);
        GameDriver.waitMode(1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(4);
        int type = ItemListScreen.selectedItem().itemType;
        assertTrue("type " + type, type == 5 || type == 6);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitMode(3);
    }

    /* A tap on the grid's scroll bar moves to the row under it, past the end of the last row onto its last entry
     * (the fifth, the list of greenhouses and tools), and fire opens that entry. */
    @Test
    public void c_aScrollBarTapSelectsTheRowItShows() throws Exception {
        GameDriver.tap(152, 155);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(4);
        assertEquals(Actions.stateFilter, Actions.currentState);
    }
}
