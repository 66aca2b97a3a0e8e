/*
 * Checks the online ratings screens against a ratings server started in the same process, all in
 * one running game whose order the method names fix. After each set of key presses, waitScreen
 * polls until GameController2 is not busy and its stateCode and returnState reach the expected
 * pair. idle additionally waits out saves and queued actions. GameController2's private statics
 * are read through gc2. The server's profiles map and each profile's public fields show what
 * reached the server.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* The online ratings screens (main menu item 3, GameController2) against the stand-in stubs/RatingsServer.java on
 * the port game.jad names. The tests run in order on one game: a registers, b and c go on with that profile. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RatingsTest {
    static final int D = GameDriver.DOWN, U = GameDriver.UP, F = GameDriver.FIRE;
    /**
     * The server's profile map, read live; clearing it in test c makes the server forget the
     * registered player.
     */
    static Map<?, ?> profiles;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        // Loads the server class by name and starts it on port 8080 by reflection.
        Class<?> server = Class.forName("RatingsServer");
        server.getMethod("start", int.class).invoke(null, 8080);
        profiles = (Map<?, ?>) server.getField("profiles").get(null);
        GameDriver.startToMainMenu();
        GameDriver.press(D, D, F);
        GameDriver.waitState(17);
    }

    @Test
    public void a_playerRegistersSendsScoreFindsHimselfAndGetsTheUploadedGardenBack() throws Exception {
        GameDriver.press(F); // register
        GameDriver.press(F); // empty form
        waitScreen(105, 101);
        assertEquals("the form refused an empty name without asking the server", 0, profiles.size());
        GameDriver.press(F, 50, 51, 52, D, 51, 52, 50, D, 49, 50, F); // "adg", "dga", age 12
        waitScreen(105, 102);
        // Slot 0 of profileServerIds holds the id the server gave the new profile, which is also
        // its key in profiles.
        int id = ((int[]) gc2("profileServerIds"))[0];
        assertEquals(1, profiles.size());
        assertEquals("adg", field(profiles.get(id), "name"));
        GameDriver.press(F, GameDriver.RIGHT, F); // avatar picker: second avatar
        waitScreen(100, 102);
        assertEquals(2, field(profiles.get(id), "avatar"));
        GameDriver.press(D, F); // send the score
        waitScreen(105, 100);
        assertEquals(true, field(profiles.get(id), "scored"));
        GameDriver.press(F, D, D, D, D, F); // my place
        waitScreen(103, 100);
        assertEquals(1, gc2("pageCount"));
        // On the place page, entry 1 holds the player's own id and name.
        assertEquals(id, ((int[]) gc2("profileServerIds"))[1]);
        assertEquals("adg", ((String[]) gc2("profileNames"))[1]);

        // Coins and the serialized garden are taken before the upload, because the upload empties
        // the coins and the download must restore both exactly.
        long coins = GameController.getCoins();
        byte[] garden = gardenBytes();
        Object before = GamePlay.garden;
        GameDriver.press(GameDriver.SOFT_RIGHT, U, U, U, F, F); // back, upload, yes
        waitScreen(105, 100);
        assertNotNull(field(profiles.get(id), "garden"));
        assertEquals("the garden moved to the server", 0, GameController.getCoins());
        GameDriver.press(F, D, F, F); // download, yes
        waitScreen(105, 100);
        idle();
        assertEquals(coins, GameController.getCoins());
        // The download replaces the garden object, so its contents are compared by bytes rather
        // than by identity.
        assertNotSame("the garden was read back from the server", before, GamePlay.garden);
        assertArrayEquals(garden, gardenBytes());
    }

    @Test
    public void b_theServerCopyLoadsOnlyOnce() throws Exception {
        GameDriver.press(F, F, F); // leave the status screen, download again, yes
        waitScreen(105, 100);
        idle();
        assertSame("the answer for a copy already loaded (sub-state 210)", GameController.sprites[63], header());
    }

    @Test
    public void bb_aServerCopyCutShortLeavesTheLocalGarden() throws Exception {
        // The one registered profile. Its garden is swapped for a short copy here and restored
        // later, so the next download reads the full copy again.
        Object p = profiles.values().iterator().next();
        Object kept = field(p, "garden");
        p.getClass().getField("garden").set(p, new byte[] {2, 0, 0, 0}); // version 2, not loaded yet, then cut off
        long coins = GameController.getCoins();
        byte[] garden = gardenBytes();
        GameDriver.press(F, F, F); // leave the status screen, download again, yes
        waitScreen(105, 100);
        idle();
        assertSame("the answer for a copy that does not load (status 150)", GameController.sprites[68], header());
        assertEquals(coins, GameController.getCoins());
        assertArrayEquals(garden, gardenBytes());
        // back where b left the game: the status screen of a download of the copy already loaded
        p.getClass().getField("garden").set(p, kept);
        GameDriver.press(F);
        // Presses down until the main menu selection is at least 4, with at most 10 presses, then
        // downloads again to return to the state test b left.
        for (int i = 0; i < 10 && ((ScrollList) gc2("mainMenu")).getSelected() < 4; i++) {
            GameDriver.press(D);
        }
        GameDriver.press(F, F);
        waitScreen(105, 100);
        idle();
    }

    @Test
    public void c_aProfileTheServerDoesNotKnowIsDroppedForTheForm() throws Exception {
        // Emptying the server map leaves the game holding an id the server no longer knows.
        profiles.clear();
        GameDriver.press(F, U, U, F); // leave the status screen, send the score
        waitScreen(105, 101);
        // Id 0 in slot 0 shows that the stored profile was dropped and the form (screen 105
        // returning to 101) shown again.
        assertEquals(0, ((int[]) gc2("profileServerIds"))[0]);
    }

    /**
     * The info menu's private header is compared by identity with the sprite the game shows for
     * each answer.
     */
    static Object header() throws Exception {
        Field header = ScrollList.class.getDeclaredField("header");
        header.setAccessible(true);
        return header.get(gc2("infoMenu"));
    }

    /**
     * Serializes the current garden with its own writeTo, so two gardens can be compared byte for
     * byte.
     */
    static byte[] gardenBytes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GamePlay.garden.writeTo(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /**
     * Waits until no request runs and nothing is queued: busy is off, pendingSave is false and
     * pendingAction is 0.
     */
    static void idle() throws Exception {
        GameDriver.waitFor("no request running", 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !GameController2.busy && !(Boolean) gc2("pendingSave") && (Integer) gc2("pendingAction") == 0;
            }
        });
    }

    /**
     * Both the screen and the screen it returns to must match, since several screens share
     * stateCode 105.
     */
    static void waitScreen(final int state, final int then) throws Exception {
        GameDriver.waitFor("ratings screen " + state + " returning to " + then, 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !GameController2.busy && ((Number) gc2("stateCode")).intValue() == state
                        && ((Number) gc2("returnState")).intValue() == then;
            }
        });
    }

    static Object gc2(String name) throws Exception {
        Field f = GameController2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object field(Object o, String name) throws Exception {
        return o.getClass().getField(name).get(o);
    }
}
