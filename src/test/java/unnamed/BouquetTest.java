package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BouquetTest {
    @Test
    public void cutBloomsArePlacedMovedMirroredReleasedAndDeletedInTheBouquet() throws Exception {
        GameDriver.startInGreenhouse();
        GameDriver.plantFirstSlot();
        GameDriver.tapMap(162, 251);
        GameDriver.waitMode(5);
        GameScreen unit = GamePlay.garden.units[0];
        Plant plant = unit.getMount();
        // blooms come when time passes in comfortable soil; tapping one cuts it into the basket
        for (int n = 0; n < 2; n++) {
            for (int i = 0; i < 60 && findBloom(unit) == null; i++) {
                unit.getParent().bonusA = (short) (unit.getSelected().getPrice() * plant.getAverageTolerance() / 100);
                unit.getParent().bonusB = unit.getSelected().getMaxValue();
                plant.shiftTimes(12 * 3600000L);
                Thread.sleep(400);
            }
            int blooms = plant.countSlotsOfType((byte) 6, (byte) 1);
            int[] at = findBloom(unit);
            assertNotNull("no bloom on screen", at);
            GameDriver.tap(at[0], at[1]);
            assertEquals(blooms - 1, plant.countSlotsOfType((byte) 6, (byte) 1));
            assertTrue(GamePlay.basketUsed[n]);
        }

        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitMode(19);
        GameDriver.tapMap(41, 58);
        GameDriver.waitMode(20);

        // select the first bloom, place it and move it down, then drop it
        GameDriver.press(GameDriver.RIGHT, GameDriver.FIRE, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(0, basket("basketSelected"));
        assertTrue(((boolean[]) basket("basketPlaced"))[0]);
        assertTrue(((short[]) basket("basketY"))[0] > Screen.screenHeight >> 1);
        assertEquals(Boolean.FALSE, basket("basketMoving"));

        // the selected bloom's menu: mirror (item 3), release (item 1), delete (item 2)
        byte transform = ((byte[]) basket("basketTransform"))[0];
        openMenu(ScreenManager.COMMAND_49);
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitMode(20);
        assertEquals(transform ^ 2, ((byte[]) basket("basketTransform"))[0]);
        openMenu(ScreenManager.COMMAND_49);
        GameDriver.press(GameDriver.UP, GameDriver.UP, GameDriver.FIRE);
        GameDriver.waitMode(20);
        assertFalse(((boolean[]) basket("basketPlaced"))[0]);
        openMenu(ScreenManager.COMMAND_49);
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitMode(20);
        assertFalse(GamePlay.basketUsed[0]);
        assertTrue(GamePlay.basketUsed[1]);

        // with nothing selected the bouquet menu's second item clears the basket row
        openMenu(ScreenManager.COMMAND_48);
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitMode(20);
        assertFalse(GamePlay.basketUsed[1]);

        // left in an empty basket finds nothing to select, and the game goes on
        GameDriver.press(GameDriver.LEFT, GameDriver.SOFT_RIGHT);
        GameDriver.waitMode(19);
    }

    private static void openMenu(byte kind) throws Exception {
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitMode(6);
        assertEquals(kind, ScreenManager.getCurrentKind());
    }

    /* A screen point on a bloom of the pot view's plant, below the toolbar. */
    private static int[] findBloom(GameScreen unit) {
        Plant plant = unit.getMount();
        for (int y = 32; y < Screen.screenHeight - 20; y += 2) {
            for (int x = 4; x < Screen.screenWidth - 4; x += 2) {
                int c = plant.findPartAt(null, Screen.screenWidth >> 1, unit.getSelected().nameY - 1, x, y);
                if (c != -1 && plant.getPartTypeAt(c) == 6) {
                    return new int[] { x, y };
                }
            }
        }
        return null;
    }

    private static Object basket(String name) throws Exception {
        java.lang.reflect.Field f = GamePlay.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
