package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/* Sends a potted plant from this game to a second game over BlueCove's emulated stack: the test JVM hosts the
 * emulator's device manager (EmuServer) and plays the sender; a second JVM (main below) plays the receiver. */
public class BluetoothTest {
    private Process receiver;

    @Test
    public void aPlantMovesToTheSecondGameAfterAnAttemptWithNoReceiver() throws Exception {
        String port = startEmuServer();
        receiver = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryPort=" + port, "unnamed.BluetoothTest")
                .redirectErrorStream(true).start();
        BufferedReader fromReceiver = new BufferedReader(new InputStreamReader(receiver.getInputStream()));
        PrintStream toReceiver = new PrintStream(receiver.getOutputStream(), true);

        GameDriver.startInGreenhouse();
        GameDriver.plantFirstSlot();
        Plant plant = GamePlay.garden.units[0].getMount();
        assertNotNull(plant);

        // the second game opened receive and left it: its device is in range but offers no service
        toReceiver.println("visit");
        assertEquals("left", readLine(fromReceiver));
        // no receiver listening: the search ends with nothing found, cancel goes back to the Bluetooth menu
        openSend();
        GameDriver.waitFor("the device search to end", 30000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return state() == 1 && session().isInquiryDone();
            }
        });
        long searched = System.currentTimeMillis();
        GameDriver.waitFor("the search to end", 30000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return session().getStatus() != null;
            }
        });
        long stall = System.currentTimeMillis() - searched;
        assertTrue("the device without the service held the search " + stall + " ms", stall < 1500);
        assertNull(session().getServices());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitMode(6);
        assertEquals(ScreenManager.COMMAND_44, ScreenManager.getCurrentKind());
        assertSame(plant, GamePlay.garden.units[0].getMount());

        // the second game receives into its first empty slot
        toReceiver.println("receive");
        assertEquals("listening", readLine(fromReceiver));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(4);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(18);
        GameDriver.waitFor("the receiver in the list", 30000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return state() == 1 && session().getServices() != null;
            }
        });
        assertEquals(1, session().getServices().size);
        // chosen at once, before the search is over: the choice waits for the scanner
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the delivery", 30000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return state() == 3;
            }
        });
        assertNull(GamePlay.garden.units[0].getSelected());

        String[] got = readLine(fromReceiver).split(" ");
        assertEquals("received", got[0]);
        assertEquals("slot 0 pot", "0 2", got[1] + " " + got[2]);
        // the plant keeps its age: planted time moved onto the receiver's clock (later by the time in transit)
        long shift = Long.parseLong(got[3]) - plant.plantedTime;
        assertTrue("planted time shifted by " + shift, shift >= 0 && shift < 10000);
    }

    @After
    public void stopReceiver() {
        if (receiver != null) {
            receiver.destroy();
        }
    }

    /* The emulator's device manager, in this JVM; inquiries last 2 s instead of 11. */
    private static String startEmuServer() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        String port = String.valueOf(socket.getLocalPort());
        socket.close();
        File config = File.createTempFile("bluecove.emulator", ".properties");
        config.deleteOnExit();
        FileWriter out = new FileWriter(config);
        out.write("deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n");
        out.close();
        System.setProperty("bluecove.emulator.properties", config.getPath());
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        com.intel.bluetooth.emu.EmuServer.main(new String[] {"--port", port});
        return port;
    }

    /* In the greenhouse: menu hotspot, its Bluetooth item (last), then send. */
    private static void openSend() throws Exception {
        openMenu();
        choose(5);
        choose(0);
        GameDriver.waitMode(4);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(18);
    }

    /* Walks the map cursor with the arrow keys onto the menu hotspot (its 32 px frame at 198,362) and fires. */
    private static void openMenu() throws Exception {
        Field f = EmptyItem.class.getDeclaredField("camera");
        f.setAccessible(true);
        Cursor camera = (Cursor) f.get(null);
        for (int i = 0; i < 100 && (Math.abs(camera.posX - 214) > 8 || Math.abs(camera.posY - 378) > 8); i++) {
            boolean alongX = Math.abs(camera.posX - 214) > 8;
            int off = alongX ? camera.posX - 214 : camera.posY - 378;
            int key = alongX ? (off > 0 ? GameDriver.LEFT : GameDriver.RIGHT) : (off > 0 ? GameDriver.UP : GameDriver.DOWN);
            if (Math.abs(off) <= 24) {
                GameDriver.press(key);
                continue;
            }
            // held, the cursor speeds up: let it go near the spot
            GameDriver.display().keyPressed(key);
            for (int n = 0; n < 200 && Math.abs(alongX ? camera.posX - 214 : camera.posY - 378) > 24; n++) {
                GameDriver.frames(1);
            }
            GameDriver.display().keyReleased(key);
            GameDriver.frames(6);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(6);
    }

    /* Moves the open menu's selection to the item and fires it. */
    private static void choose(int item) throws Exception {
        for (int i = 0; i < 10 && ScreenManager.getCurrentMenu().getSelected() != item; i++) {
            GameDriver.press(ScreenManager.getCurrentMenu().getSelected() < item ? GameDriver.DOWN : GameDriver.UP);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    private static String readLine(BufferedReader in) throws Exception {
        String line;
        while ((line = in.readLine()) != null) {
            if (line.startsWith("listening") || line.startsWith("left") || line.startsWith("received") || line.startsWith("failed")) {
                return line;
            }
        }
        return "receiver ended";
    }

    static Object field(String name) throws Exception {
        Field f = BluetoothSync.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int state() throws Exception {
        return ((Byte) field("state")).intValue();
    }

    static BluetoothSession session() throws Exception {
        return (BluetoothSession) field("session");
    }

    /* Bluetooth menu's receive, into the first empty slot, until the service is up. */
    private static void openReceive() throws Exception {
        choose(1);
        GameDriver.waitMode(4);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(18);
        GameDriver.waitFor("the service", 30000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return state() == 4 && session().isReady();
            }
        });
    }

    /* The receiving game: it opens the Bluetooth menu; on "visit" from stdin it opens receive and leaves it again, on
     * "receive" it receives into the first empty slot, then prints what arrived in that slot. */
    public static void main(String[] args) throws Exception {
        try {
            GameDriver.startInGreenhouse();
            openMenu();
            choose(5);
            BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
            commands.readLine();
            openReceive();
            GameDriver.press(GameDriver.SOFT_RIGHT);
            GameDriver.waitMode(6);
            System.out.println("left");
            commands.readLine();
            openReceive();
            System.out.println("listening");
            GameDriver.waitFor("the plant", 60000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return state() == 6;
                }
            });
            GameScreen slot = GamePlay.garden.units[0];
            Plant plant = slot.getMount();
            System.out.println("received " + GamePlay.garden.selectedIndex + " " + slot.getSelected().itemType + " "
                    + plant.plantedTime);
        } catch (Throwable failure) {
            System.out.println("failed " + failure);
        } finally {
            System.exit(0);
        }
    }
}
