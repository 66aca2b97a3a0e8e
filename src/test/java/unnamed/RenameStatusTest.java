package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RenameStatusTest {
    @Test
    public void a_thePlantIsRenamedByMultiTapAndItsStatusPageOpensFromThePotMenu() throws Exception {
        GameDriver.startInGreenhouse();
        GameDriver.plantFirstSlot();
        GameDriver.tapMap(162, 251);
        GameDriver.waitMode(5);
        Plant plant = GamePlay.garden.units[0].getMount();

        // toolbar, then its button 4: the pot menu; its first item renames the plant
        GameDriver.press(GameDriver.SOFT_LEFT);
        Thread.sleep(600);
        GameDriver.tap(154, 10);
        GameDriver.waitMode(6);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(8);
        GameDriver.press('4', '4', '3', '3', '2', GameDriver.CLEAR);
        assertEquals("he", GamePlay.hintPanel.text);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitMode(6);
        assertEquals("he", plant.getName());

        // back on the rename screen cancels and keeps the name
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(8);
        GameDriver.press('2', GameDriver.SOFT_RIGHT);
        GameDriver.waitMode(6);
        assertEquals("he", plant.getName());

        // the second item is the status page; back returns to the menu
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitMode(7);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitMode(6);
    }

    /* On the touch keyboard (the field's "vk" toggle) the name stops growing once it fills the field. */
    @Test
    public void b_touchTypingStopsAtTheFieldWidth() throws Exception {
        GameDriver.press(GameDriver.UP, GameDriver.FIRE);
        GameDriver.waitMode(8);
        GameDriver.tap(155, 60);
        for (int i = 0; i < 20; i++) {
            GameDriver.tap(25, 121); // the key q
        }
        String text = GamePlay.hintPanel.text;
        assertTrue(text, new FontText(text.substring(0, text.length() - 1)).getWidth() < GamePlay.hintPanel.width);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitMode(6);
    }
}
