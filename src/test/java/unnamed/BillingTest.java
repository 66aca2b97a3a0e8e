package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/* Buying coins from the coin screen (GamePlay mode 9) against the stand-in stubs/BillingServer.java on the port
 * game.jad names: unpaid grants nothing; with the test-only paid answer the package's coins are added and the
 * action that lacked them goes through. */
public class BillingTest {
    static final int D = GameDriver.DOWN, F = GameDriver.FIRE, L = GameDriver.SOFT_LEFT;

    @Test
    public void aPackageIsRefusedUnpaidAndGrantedPaid() throws Exception {
        Class<?> server = Class.forName("BillingServer");
        server.getMethod("start", int.class).invoke(null, 8081);
        List<?> requests = (List<?>) server.getField("requests").get(null);
        GameDriver.startToMainMenu();
        GameDriver.press(D, F); // mini-games
        GameDriver.waitState(20);
        GameDriver.press(D, F); // the memory game asks 99 coins of 98
        GameDriver.waitMode(1);
        GameDriver.press(L);
        GameDriver.waitMode(9);
        assertEquals(98, GameController.getCoins());

        GameDriver.press(F, F); // past the shortfall, the first package
        GameDriver.waitState(14);
        assertEquals("coins1 coins", requests.get(0));
        assertSame(GameController.sprites[29], GameController.bannerSprite);
        assertEquals(98, GameController.getCoins());
        GameDriver.press(F); // back in the game, the memory game asks again and the coins still fall short
        GameDriver.waitMode(9);

        server.getField("answer").setByte(null, (byte) 1);
        GameDriver.press(F, F); // the first package, paid
        GameDriver.waitState(14);
        assertEquals("coins1 coins", requests.get(1));
        assertSame(GameController.sprites[28], GameController.bannerSprite);
        assertEquals(398, GameController.getCoins());
        GameDriver.press(F); // the memory game now takes its 99 coins
        GameDriver.waitFor("the memory game paid", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return GameController.getCoins() == 299;
            }
        });
    }
}
