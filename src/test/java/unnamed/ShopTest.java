package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {
    @Test
    public void seedsAreBoughtWithCoinsUntilTheCoinScreenOpens() throws Exception {
        GameDriver.startInGreenhouse();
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
}
