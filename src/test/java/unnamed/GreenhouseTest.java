/*
 * Plays the greenhouse in one running game. Test a plants the first slot by buying its three
 * items, then opens that slot's pot view. Test b then changes the same game's garden directly,
 * shrinks it, and checks what comes back to stock. The name order runs a before b, since b needs
 * the game that a started.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Midlet;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GreenhouseTest {
    @Test
    public void a_slotTakesABoughtPotSoilAndSeed() throws Exception {
        GameDriver.startInGreenhouse();
        GameDriver.plantFirstSlot();
        GameScreen slot = GamePlay.garden.units[0];
        assertEquals(2, slot.getSelected().itemType);
        assertEquals(3, slot.getParent().itemType);
        assertNotNull(slot.getMount());
        // The game starts with 98 coins, and each of the three purchases takes its price from
        // that.
        assertEquals(98 - 5 - 9 - 29, GameController.getCoins());
        // the planted slot opens the pot view
        GameDriver.tapMap(162, 251);
        GameDriver.waitMode(5);
    }

    /* From the 20-slot greenhouse back to the 5-slot one: slots 5 and 6 no longer fit, and each of their two items
     * goes back to the stock. */
    @Test
    public void b_slotsThatNoLongerFitReturnAllTheirItems() throws Exception {
        Midlet.pause();
        EmptyItem garden = GamePlay.garden.initForPlayer((byte) 20, false);
        // Slots 1 to 6 each get one item of each variant with duration 1. Only slots 5 and 6 are
        // dropped, so each variant gains 2, while slots 1 to 4 keep their items.
        for (int i = 1; i <= 6; i++) {
            for (byte variant = 0; variant < 2; variant++) {
                Item item = new Item((byte) 7, variant);
                item.setDuration(1);
                garden.units[i].addUnit(item);
            }
        }
        long first = Inventory.findByTypeAndSubtype((byte) 7, (byte) 0).getDuration();
        long second = Inventory.findByTypeAndSubtype((byte) 7, (byte) 1).getDuration();
        garden.initForPlayer((byte) 5, false);
        Midlet.resume();
        assertEquals(first + 2, Inventory.findByTypeAndSubtype((byte) 7, (byte) 0).getDuration());
        assertEquals(second + 2, Inventory.findByTypeAndSubtype((byte) 7, (byte) 1).getDuration());
    }
}
