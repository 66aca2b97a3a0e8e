package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsToTheMainMenuAndIntoTheGreenhouse() throws Exception {
        GameDriver.start();
        GameDriver.waitState(2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(8);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(19);
        assertEquals(5, ((Item) GamePlay.garden).variant);
    }
}
