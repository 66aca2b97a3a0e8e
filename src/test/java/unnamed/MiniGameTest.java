/*
 * Runs both mini-games as a player, on one game started once for the class. It checks the coins
 * each game costs, that each is paid only on the first entry, and what each keeps after leaving.
 * The snake is played by steer, which reads the board's private statics through get and presses
 * one key per call. Memory is played by finding a matching pair in its grid and moving the cursor
 * onto both cells. The tests share coins and state, so b relies on a having spent 69 of the 98
 * coins.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* The two paid mini-games, run from the main menu as a player (one game for the class: snake first, then memory). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {
    @BeforeClass
    public static void start() throws Exception {
        GameDriver.startToMainMenu();
        Thread.sleep(300);
    }

    /* Main menu item 2 and the mini-game's item. */
    private static void openMiniGame(int item) throws Exception {
        // Presses down one entry at a time until the selection is the wanted one, so the helper
        // works wherever the menu last stopped.
        while (GameController.mainMenuList.getSelected() != 2) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(20);
        while (GameController.miniGameMenu.getSelected() != item) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void a_snakeIsPaidOncePlayedToGameOverAndItsBestScoreSaved() throws Exception {
        openMiniGame(0);
        GameDriver.waitMode(1);
        GameDriver.press(GameDriver.FIRE); // pay 69
        assertEquals(98 - 69, GameController.getCoins());
        assertTrue(SnakeGame.initialized);
        GameDriver.waitMode(1);
        GameDriver.press(GameDriver.FIRE); // rules
        GameDriver.waitMode(13);
        final long end = System.currentTimeMillis() + 60000;
        // Steers until the first point is scored, the game ends (gameState 2) or a minute passes,
        // whichever comes first.
        while (((Long) get(SnakeGame.class, "score")).longValue() == 0 && ((Byte) get(SnakeGame.class, "gameState")).byteValue() != 2
                && System.currentTimeMillis() < end) {
            steer();
        }
        long score = ((Long) get(SnakeGame.class, "score")).longValue();
        assertTrue("no score made", score > 0);
        // Once a score is in, steering stops, and FIRE answers any dialog (mode 1) met while
        // waiting for the end.
        GameDriver.waitFor("game over", 30000, new Callable<Boolean>() { // unsteered, the snake runs into a wall
            public Boolean call() throws Exception {
                if (GamePlay.mode == 1) {
                    GameDriver.press(GameDriver.FIRE);
                }
                return ((Byte) get(SnakeGame.class, "gameState")).byteValue() == 2;
            }
        });
        score = ((Long) get(SnakeGame.class, "score")).longValue();
        assertEquals(score, SnakeGame.bestScore);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(20);

        GameDriver.press(GameDriver.FIRE); // back in: no second payment, the rules again
        GameDriver.waitMode(1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(13);
        assertEquals(98 - 69, GameController.getCoins());
        // Filling bonusBoard with 1 leaves no free cell, and zeroing the spawn timer's start makes
        // food due at once. The next frames must therefore try to place food on a full board.
        byte[][] bonus = (byte[][]) get(SnakeGame.class, "bonusBoard"); // no free cell left for food
        for (byte[] row : bonus) {
            Arrays.fill(row, (byte) 1);
        }
        ((Timer) get(SnakeGame.class, "spawnTimer")).startMillis = 0; // food is due
        Thread.sleep(300);
        long frame = phone.Midlet.lastFrameTime;
        Thread.sleep(700);
        assertTrue("the game stopped on a full board", phone.Midlet.lastFrameTime != frame);
        for (byte[] row : bonus) {
            Arrays.fill(row, (byte) 0);
        }
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitMode(1);
        GameDriver.press(GameDriver.SOFT_LEFT); // leave
        GameDriver.waitState(20);
        assertEquals(score, SnakeGame.bestScore);

        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitState(8);
        // Saving, then clearing both statics before resetGame, shows that bestScore and
        // initialized are read back from the saved records.
        GameController2.saveRecords(false); // as at exit (destroyApp); then the start's load path
        SnakeGame.bestScore = 0;
        SnakeGame.initialized = false;
        GameController2.resetGame();
        assertEquals(score, SnakeGame.bestScore);
        assertTrue(SnakeGame.initialized);
    }

    @Test
    public void b_memoryIsRefusedWithTooFewCoinsThenPaidOncePlayedLeftAndReturned() throws Exception {
        openMiniGame(1);
        GameDriver.waitMode(1);
        long coins = GameController.getCoins();
        assertTrue(coins < 99);
        GameDriver.press(GameDriver.FIRE); // refused: the coin screen opens
        GameDriver.waitMode(9);
        assertEquals(coins, GameController.getCoins());
        assertFalse(MemoryGame.hasSave);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitMode(1);
        // Topping the coins up to exactly 99 makes the payment leave 0, which the next assertion
        // checks.
        GameController.addCoins(99 - coins); // test only: the coins a purchase would bring
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(1); // rules
        assertEquals(0, GameController.getCoins());
        assertTrue(MemoryGame.hasSave);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(14);
        // The grid is 4 by 4, and cell index i maps to tileGrid[i / 4][i % 4], so cell 6 is
        // grid[1][2].
        int[][] grid = (int[][]) get(MemoryGame.class, "tileGrid");
        int a = -1, b = -1;
        for (int i = 0; i < 16 && b < 0; i++) {
            for (int j = i + 1; j < 16 && b < 0; j++) {
                if (grid[i / 4][i % 4] == grid[j / 4][j % 4]) {
                    a = i;
                    b = j;
                }
            }
        }
        // The cursor column is cell / 4 and the row is cell % 4. Since b > a, b's column is never
        // left of a's, so pick only needs to move right.
        pick(a);
        pick(b);
        final int[][] board = grid;
        final int first = a;
        GameDriver.waitFor("the pair cleared", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return board[first / 4][first % 4] == -1;
            }
        });
        assertEquals(-1, grid[b / 4][b % 4]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitMode(1);
        GameDriver.press(GameDriver.SOFT_LEFT); // leave
        GameDriver.waitState(20);

        GameDriver.press(GameDriver.FIRE); // back in: no second payment
        GameDriver.waitMode(1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMode(14);
        assertEquals(0, GameController.getCoins());
        assertEquals(1, ((Integer) get(MemoryGame.class, "levelNumber")).intValue());
    }

    private static void pick(int cell) throws Exception {
        while ((Integer) get(MemoryGame.class, "cursorCol") < cell / 4) {
            GameDriver.press(GameDriver.RIGHT);
        }
        while ((Integer) get(MemoryGame.class, "cursorRow") != cell % 4) {
            GameDriver.press((Integer) get(MemoryGame.class, "cursorRow") < cell % 4 ? GameDriver.DOWN : GameDriver.UP);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    /* One key towards the nearest food, along free cells, from the cell the snake enters next (a key turns it after that
     * step); the tail's colour is eaten until it has a run of 3, then another. */
    private static void steer() throws Exception {
        if (GamePlay.mode == 1) { // the combo hint
            GameDriver.press(GameDriver.FIRE);
            return;
        }
        byte[][] b = (byte[][]) get(SnakeGame.class, "board");
        byte[][] bonus = (byte[][]) get(SnakeGame.class, "bonusBoard");
        // The low four bits of a cell hold its colour. The tail cell's colour is the one to
        // collect while its run is short.
        int tailColour = b[(Byte) get(SnakeGame.class, "tailCol")][(Byte) get(SnakeGame.class, "tailRow")] & 15;
        int run = tailRun(b);
        int[][] dirs = { { -1, 0 }, { 1, 0 }, { 0, 1 }, { 0, -1 } };
        int[] keys = { GameDriver.LEFT, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.UP };
        // For each reached cell, firstStep holds the direction index of the first move on the path
        // to it, and -1 marks cells not yet reached.
        int[][] firstStep = new int[b.length][b[0].length];
        for (int[] row : firstStep) {
            Arrays.fill(row, -1);
        }
        ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
        int headCol = (Byte) get(SnakeGame.class, "headCol"), headRow = (Byte) get(SnakeGame.class, "headRow");
        // The heading bits (mask 192) read 0 left, 64 right, 128 down and 192 up, matching the
        // column and row steps used below.
        int heading = b[headCol][headRow] & 192;
        // The start entry carries first step -1. Its own food is therefore ignored, and its
        // neighbours take their own direction as the first step.
        queue.add(new int[] { headCol + (heading == 0 ? -1 : heading == 64 ? 1 : 0), headRow + (heading == 128 ? 1 : heading == 192 ? -1 : 0), -1 });
        int any = -1;
        while (!queue.isEmpty()) {
            int[] p = queue.poll();
            int food = p[2] >= 0 ? b[p[0]][p[1]] & 15 : 0;
            if (food != 0) {
                // Takes food of the tail's colour while the run is under 3, and any other colour
                // once the run reaches 3. With run 2 and tail colour 5, food 5 is chosen; with run
                // 3, food 5 is skipped and kept as a fallback.
                if ((food == tailColour) == (run < 3)) {
                    GameDriver.press(keys[p[2]]);
                    return;
                }
                if (any < 0) {
                    any = p[2];
                }
            }
            for (int d = 0; d < 4; d++) {
                int c = p[0] + dirs[d][0], r = p[1] + dirs[d][1];
                // A neighbour is queued only if it is inside the board, is not a snake cell (bit
                // 32), does not hold 3 in bonusBoard, and has not been reached yet.
                if (c >= 0 && c < b.length && r >= 0 && r < b[0].length && (b[c][r] & 32) == 0 && bonus[c][r] != 3 && firstStep[c][r] < 0) {
                    firstStep[c][r] = p[2] < 0 ? d : p[2];
                    queue.add(new int[] { c, r, firstStep[c][r] });
                }
            }
        }
        // When no food of the wanted colour is reachable, the nearest food of any colour is used.
        // When no food is reachable at all, the snake runs on for 100 ms.
        if (any >= 0) {
            GameDriver.press(keys[any]);
        } else {
            Thread.sleep(100);
        }
    }

    /**
     * Counts the tail's cells of the tail's colour by following each cell's heading bits toward
     * the head. It stops at the board edge, a non-snake cell, a colour change or 100 cells.
     */
    private static int tailRun(byte[][] b) throws Exception {
        int c = (Byte) get(SnakeGame.class, "tailCol"), r = (Byte) get(SnakeGame.class, "tailRow");
        int colour = b[c][r] & 15, n = 0;
        while (c >= 0 && c < b.length && r >= 0 && r < b[0].length && (b[c][r] & 32) != 0 && (b[c][r] & 15) == colour && n < 100) {
            n++;
            int d = b[c][r] & 192;
            c += d == 0 ? -1 : d == 64 ? 1 : 0;
            r += d == 128 ? 1 : d == 192 ? -1 : 0;
        }
        return n;
    }

    /**
     * Reads a private static field by reflection; null stands for the missing instance.
     */
    private static Object get(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
