/*
 * A single test drives the running game with GameDriver key presses and waits, and reads private
 * game state by reflection. It compares the saved PNG with a copy of the emulator's display taken
 * before the pot menu opened. The static helpers hold a key, read a static field, poll the file
 * browser's folder and copy the display.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/* The pot menu's screenshot item (GamePlay mode 12) with MicroEmulator's JSR-75 file system, rooted under a
 * temporary user.home: the player walks the folders and saves the pot view as a PNG file. */
public class ScreenshotTest {
    /**
     * Short aliases keep the long press sequences readable.
     */
    static final int D = GameDriver.DOWN, F = GameDriver.FIRE, L = GameDriver.SOFT_LEFT;

    @Test
    public void savesThePotViewAsAPngOfTheScreensSizeAndSaysSoWithoutTheFileApi() throws Exception {
        // The nanoTime suffix gives each run a fresh folder, so old files cannot upset the later
        // count of two entries.
        File home = new File(System.getProperty("java.io.tmpdir"), "shot" + System.nanoTime());
        File c = new File(home, ".microemulator/filesystem/c");
        // mkdirs returns false for an existing folder, so this also checks that the folder is
        // fresh; photos gives the browser a subfolder to enter.
        assertTrue(new File(c, "photos").mkdirs());
        // This must be set before the game starts, so that the emulator's file system is rooted
        // here.
        System.setProperty("user.home", home.getPath());
        GameDriver.startInGreenhouse("--impl", "org.microemu.cldc.file.FileSystem");
        GameDriver.plantFirstSlot();
        GameDriver.tapMap(162, 251);
        GameDriver.waitMode(5);
        // The pause lets the pot view draw fully before it is captured as the reference image.
        Thread.sleep(500);
        BufferedImage potView = screen();
        // the toolbar (left soft key), its button 4 opens the pot menu, whose third item is the screenshot
        GameDriver.press(L);
        Thread.sleep(600);
        // Steps right until the toolbar's private hoveredButton reads 4; it loops forever if that
        // button is never reached.
        while ((Byte) field(GameScreen.class, "hoveredButton") != 4) {
            hold(GameDriver.RIGHT);
        }
        GameDriver.press(F);
        GameDriver.waitMode(6);
        GameDriver.press(D, D, F);
        GameDriver.waitMode(12);
        GameDriver.press(F); // root c/
        waitPath("c/");
        GameDriver.press(D, F); // photos/
        waitPath("c/photos/");
        GameDriver.press(F); // ..
        waitPath("c/");
        GameDriver.press(L); // save here
        GameDriver.waitMode(1);
        File[] files = c.listFiles();
        assertEquals(2, files.length);
        // listFiles gives no order, so the PNG is whichever entry is not the photos folder.
        File png = files[0].isDirectory() ? files[1] : files[0];
        assertTrue(png.getName().matches("shot\\d+\\.png"));
        BufferedImage shot = ImageIO.read(png);
        assertEquals(Screen.screenWidth, shot.getWidth());
        assertEquals(Screen.screenHeight, shot.getHeight());
        int same = 0;
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                // The mask drops alpha, so only the RGB colour must match.
                same += (shot.getRGB(x, y) & 0xFFFFFF) == (potView.getRGB(x, y) & 0xFFFFFF) ? 1 : 0;
            }
        }
        // More than 90% of the pixels must match; a 240 by 320 screen needs over 69120.
        assertTrue("the file shows the pot view", same > shot.getWidth() * shot.getHeight() * 9 / 10);

        // without the file API (as with no --impl) the item says so and the game goes on
        GameDriver.press(F);
        GameDriver.waitMode(6);
        // Removing this property makes the game see no file API.
        System.getProperties().remove("microedition.io.file.FileConnection.version");
        GameDriver.press(F);
        GameDriver.waitMode(1);
        GameDriver.press(F);
        GameDriver.waitMode(19);
        // Still only photos and the first PNG, so the second attempt wrote nothing.
        assertEquals(2, c.listFiles().length);
    }

    static void hold(int key) throws Exception {
        // The 250 ms gap gives the game's loop time to see the key down before it is released.
        GameDriver.display().keyPressed(key);
        Thread.sleep(250);
        GameDriver.display().keyReleased(key);
        Thread.sleep(100);
    }

    static Object field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        // get(null) reads a static field, so this works only for static fields.
        return f.get(null);
    }

    static void waitPath(final String path) throws Exception {
        GameDriver.waitFor("folder " + path, 10000, new Callable<Boolean>() {
            public Boolean call() {
                // The folder counts as shown once the path matches and its menu exists.
                return path.equals(FileBrowser.currentPath) && FileBrowser.menu != null;
            }
        });
    }

    static BufferedImage screen() {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        java.awt.Image image = ((J2SEMutableImage) display.getDisplayImage()).getImage();
        // Drawing into a new RGB image keeps the capture fixed while the display keeps changing.
        BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(image, 0, 0, null);
        return copy;
    }
}
