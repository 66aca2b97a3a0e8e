package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static unnamed.GameDriver.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuDialogTest {
    /* The greenhouse menu (map hotspot 6): its first five entries wait on the map for a slot with their pending
     * action (the right key drops it), the sixth opens the Bluetooth menu. Then a dialog's right key. */
    @Test
    public void a_menuEntriesLeadToTheirActionsAndADialogGoesBack() throws Exception {
        startInGreenhouse();
        int[] pending = {0, 2, 3, 4, 5};
        for (int i = 0; i < 6; i++) {
            tapMap(214, 368);
            waitMode(6);
            assertEquals(ScreenManager.COMMAND_45, ScreenManager.getCurrentKind());
            if (i > 0) {
                press(DOWN);         // the menu keeps its last choice
            }
            press(FIRE);
            if (i == 5) {
                waitMode(6);
                assertEquals(ScreenManager.COMMAND_44, ScreenManager.getCurrentKind());
                break;
            }
            waitMode(19);
            assertEquals(pending[i], EmptyItem.pendingAction);
            press(SOFT_RIGHT);
            assertEquals(-1, EmptyItem.pendingAction);
        }
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        waitMode(19);
        // the shop's item page is a dialog whose right key returns to the list (its default mode 4)
        tapMap(81, 309);
        waitMode(3);
        press(FIRE, FIRE);
        waitMode(1);
        press(SOFT_RIGHT);
        waitMode(4);
    }

    /* Wrapped as dialogs wrap their text: a last word wider than the line keeps one line, and it draws centred. */
    @Test
    public void b_aLastWordWiderThanTheLineStaysOneLine() throws Exception {
        FontText text = new FontText("abcdefghijklmnopqrstu");
        assertEquals(1, text.layout(144, 0));
        text.drawPage(Image.createImage(176, 220).getGraphics(), 16, 0, 144, true);
    }
}
