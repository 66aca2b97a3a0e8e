/*
 * Runs a colour-matching snake minigame whose whole state is static: update advances play one
 * frame at a time, and paint draws the board and turns touches into the same key flags update
 * reads. Each board cell packs a direction, a segment flag and a colour, so the snake is a chain
 * of flagged cells linked from tail to head by their direction bits, and food is an unflagged cell
 * holding only a colour. Eating inserts the eaten colour at the tail while every body colour
 * shifts one cell toward the head. A run of three or more equal colours right after the tail run
 * is then removed one cell per tick, and each removed cell flies to the score as a popup whose
 * arrival adds points and can raise the level. update calls initGame whenever snakeSprite is null,
 * and save and load persist only the initialized flag, the hint flag and the best score.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * Only one game can exist at a time; setting snakeSprite to null is what makes the next update
 * build a fresh one.
 */
public final class SnakeGame {
    // ===== STATIC FIELDS =====
    
    private static byte stateCount = 0;
    /**
     * Value 0: the stage after setup in which update shows the optional hint or resumes the
     * timers, then switches to statePlaying.
     */
    private static byte phaseIntro;

    /**
     * Taken from stateCount in the static block, so statePlaying is 1 and stateGameOver is 2, both
     * distinct from phaseIntro at 0.
     */
    private static byte stateGameOver;
    private static byte statePlaying;
    /**
     * Persisted by save and load; while it is false, initGame shows a dialog and switches mode
     * instead of building a game.
     */
    public static boolean initialized;
    /**
     * Persisted, so the dialog shown on the first combo appears once across sessions.
     */
    private static boolean hintShown;
    public static long bestScore;
    private static FontText separatorText;
    /**
     * Target point for score popups, fixed when the class loads: the horizontal centre, two font
     * heights above the bottom.
     */
    private static short scoreX;
    private static short scoreY;
    /**
     * Requested direction, in the same 0xc0 encoding as board cells; it is written into the head
     * cell only after a successful step, so a turn takes effect on the following move.
     */
    private static byte heading;
    private static byte gameState;
    /**
     * Maps a bonusBoard value to a bonus sprite frame (1 to 0, 2 to 1, 3 to 2); slot 0 is never
     * read because only positive cells are drawn.
     */
    private static int[] bonusFrameIndex;
    public static Sprite snakeSprite;
    private static Sprite backgroundSprite;
    private static Sprite headSprite;
    private static Sprite bonusSprite;
    private static Sprite appleSprite;
    private static Sprite borderSprite;

    /**
     * 169 frame indices read from the map resource and drawn as 13 rows of 13 background tiles.
     */
    private static byte[] backgroundMap;
    private static int boardX;
    private static int boardY;
    private static int boardWidth;
    private static int boardHeight;
    private static Timer spawnTimer;
    /**
     * Food cells counted as on the board; spawnFood adds while the count is 30 or less, and both
     * eating and colour clearing lower it.
     */
    private static long foodCount;
    private static Timer bonusSpawnTimer;
    /**
     * Obstacles (bonusBoard value 3) placed so far; its ceiling grows with the level.
     */
    private static long bonusCount;
    /**
     * Drives the once-per-second random rolls for bonus types 1 and 2; pauseTimers leaves it
     * running.
     */
    private static Timer bonusTickTimer;
    /**
     * Time since the last step; paintBoard also reads it to slide segments between cells.
     */
    private static Timer moveTimer;
    /**
     * Milliseconds between combo removal ticks; stays 0 until a combo starts.
     */
    private static long flashPeriod;
    private static Timer comboTimer;
    /**
     * Raised only when a popup finishes its flight inside paintBoard.
     */
    private static long score;
    private static FontText scoreText;
    private static FontText levelText;
    private static FontText bestScoreText;
    /**
     * One "+N" text per combo cell; an entry turns null once counted, and the array returning to
     * null allows a new combo.
     */
    private static FontText[] popupTexts;
    /**
     * Start pixel of each popup, -1 while that cell has not yet been removed or after its points
     * were added.
     */
    private static short[] popupX;
    private static short[] popupY;
    private static Timer[] popupTimers;
    private static short popupCount;
    /**
     * Play clock shown as mm:ss; its paused flag doubles as the game's pause state for update and
     * paint.
     */
    private static Timer gameTimer;
    private static FontText timeText;
    private static Timer timeTextTimer;
    /**
     * Cached game-over summary, rebuilt only after initGame clears it.
     */
    private static FontText hudText;
    /**
     * Starts at 1 and is recomputed from the xp table; it caps the number of colours and gates
     * bonus types, obstacles and speed.
     */
    private static byte level;
    // Each cell: bits 0xc0 hold the direction, 0x20 marks a snake segment, 0x0f the colour value.
    private static byte[][] board;
    /**
     * Overlay grid the same size as board: 1 starts the colour-override effect, 2 clears all food
     * of one colour, 3 is an obstacle that ends the game when the head hits it.
     */
    private static byte[][] bonusBoard;
    /**
     * Marks the start of the 5000 ms window in which every food item is drawn, and eaten, as
     * pendingValue.
     */
    private static Timer effectTimer;
    private static byte pendingValue;
    private static byte headCol;
    private static byte headRow;
    private static byte tailCol;
    private static byte tailRow;
    /**
     * Cell just before the next combo cell to remove, or -1 when no combo runs; the cell after it
     * gets the pickup animation.
     */
    private static byte markCol;
    private static byte markRow;
    /**
     * Last cell of the tail run found by the run scan, copied into the mark when a combo starts.
     */
    private static byte comboStartCol;
    private static byte comboStartRow;
    /**
     * Combo cells still to remove; -1 before any combo and 0 once one has finished.
     */
    private static short comboRemaining;
    private static short comboLength;
    private static int tileWidth;
    private static int tileHeight;
    private static int columnCount;
    private static int borderY;
    /**
     * Requests a run scan after the next successful step; set by eating and by the end of a
     * combo's popups, which lets removals chain.
     */
    private static boolean grew;
    /**
     * Scratch indices shared by update's colour clearing, paintBoard's grid loop and the popup
     * positions, so their values mean nothing between calls.
     */
    private static int colIndex;
    private static int rowIndex;
    private static int tileColumn;
    private static int tileRow;
    private static int tilePixelX;
    private static int tilePixelY;
    private static int hudY;
    private static int stepDx;
    private static int stepDy;
    private static int offsetX;
    private static int offsetY;
    private static int nextMarkCol;
    private static int nextMarkRow;
    private static int loopIndex;
    private static int tileSize;
    private static int cursorX;
    private static int cellSize;
    private static int foodValue;
    private static int moveProgress;
    private static int pickupFrame;
    private static int activePopups;
    private static byte segmentFlag;
    private static byte drawCol;
    private static byte drawRow;
    private static byte drawHeading;
    private static byte drawType;
    private static byte drawValue;
    private static byte markHeading;
    private static byte nextLevel;
    private static boolean markPassed;
    private static long moveElapsed;
    private static long stepDuration;
    private static long comboElapsed;
    private static long popupElapsed;

    // ===== FIELD INITIALIZERS =====
    static {
    stateCount = (byte)(0 + 1);
    phaseIntro = 0;
    statePlaying = stateCount++;
    stateGameOver = stateCount++;
    initialized = false;
    hintShown = false;
    bestScore = 0L;
    separatorText = null;
    scoreX = (short)(Screen.screenWidth >> 1);
    scoreY = (short)(Screen.screenHeight - (FontText.fontHeight << 1));
    heading = 64;
    gameState = statePlaying;
    bonusFrameIndex = new int[]{-1, 0, 1, 2};
    snakeSprite = null;
    backgroundSprite = null;
    headSprite = null;
    bonusSprite = null;
    appleSprite = null;
    borderSprite = null;
    backgroundMap = null;
    boardY = 0;
    boardHeight = 0;
    spawnTimer = new Timer();
    foodCount = 0L;
    bonusSpawnTimer = new Timer();
    bonusCount = 0L;
    bonusTickTimer = new Timer();
    moveTimer = new Timer();
    flashPeriod = 0L;
    comboTimer = new Timer();
    score = 0L;
    scoreText = null;
    levelText = null;
    bestScoreText = null;
    popupTexts = null;
    popupX = null;
    popupY = null;
    popupTimers = null;
    popupCount = 0;
    gameTimer = new Timer();
    timeText = null;
    timeTextTimer = new Timer();
    hudText = null;
    level = 1;
    board = null;
    bonusBoard = null;
    effectTimer = new Timer(-1L);
    pendingValue = -1;
    headCol = -1;
    headRow = -1;
    tailCol = -1;
    tailRow = -1;
    markCol = -1;
    markRow = -1;
    comboStartCol = -1;
    comboStartRow = -1;
    comboRemaining = -1;
    comboLength = -1;
    }

    // ===== METHODS =====
    private static boolean initGame() {
        // Returns false, after showing a dialog built from text 455 and the formatted amount 69
        // and switching GamePlay to mode 1, while initialized is false; otherwise it builds a new
        // game and returns true.
        if (!initialized) {
            FontText message = new FontText("");
            message.append(GameController.getSprite(455));
            message.append(new FontText(" ^" + GameController.formatCoins(69L)));
            SoftKeyMenu.showDialog(message, SoftKeyMenu.ACTION_CONFIRM_13, SoftKeyMenu.ACTION_CLEAR_ALL_20, 9, 10, (byte)-1, true, true, null, (byte)0, GameController.getSprite(445));
            GamePlay.changeMode((byte)1);
            return false;
        } else {
            // Timers are resumed here and paused again at the end, so the new game starts stopped
            // and the intro phase in update decides when the clock runs.
            resumeTimers();
            Image bgImage = (Image)AssetCache.getCached(GameData.snakeFiles[0]);
            backgroundSprite = new Sprite(bgImage, bgImage.getHeight(), bgImage.getHeight());
            headSprite = new Sprite(GameData.snakeFiles[2]);
            bonusSprite = new Sprite(GameData.snakeFiles[6]);
            Image snakeImage = (Image)AssetCache.getCached(GameData.snakeFiles[1]);
            int snakeSize = snakeImage.getHeight();
            snakeSprite = new Sprite(snakeImage, snakeImage.getHeight(), snakeImage.getHeight());
            Image appleImage = (Image)AssetCache.getCached(GameData.snakeFiles[3]);
            appleSprite = new Sprite(appleImage, snakeSize, snakeSize);
            Image borderImage = (Image)AssetCache.getCached(GameData.snakeFiles[4]);
            borderSprite = new Sprite(borderImage, borderImage.getHeight(), borderImage.getHeight());

            int idx;
            try {
                // Any read failure, including a file shorter than 169 bytes, becomes a
                // RuntimeException, so play never starts with a partial map.
                InputStream resource = Midlet.openResource("/res/minigame_snake_map.res");
                DataInputStream dataIn = new DataInputStream(resource);
                backgroundMap = new byte[169];

                for(idx = 0; idx < backgroundMap.length; ++idx) {
                    backgroundMap[idx] = dataIn.readByte();
                }
                dataIn.close();
            } catch (Exception e) {
                throw new RuntimeException("map.res not loaded");
            }

            tileWidth = borderSprite.image.getWidth();
            tileHeight = borderSprite.image.getHeight();
            // One extra border tile covers the leftover width when the screen is not a whole
            // number of tiles wide.
            columnCount = Screen.screenWidth / tileWidth + 1;
            borderY = Screen.screenHeight - borderSprite.image.getHeight();
            grew = false;
            level = 1;
            score = 0L;
            scoreText = null;
            levelText = null;
            popupTexts = null;
            popupX = null;
            popupY = null;
            popupTimers = null;
            popupCount = 0;
            comboTimer = new Timer();
            markCol = -1;
            markRow = -1;
            comboStartCol = -1;
            comboStartRow = -1;
            comboRemaining = -1;
            comboLength = -1;
            gameTimer.startMillis = Midlet.lastFrameTime;
            timeText = null;
            timeTextTimer.startMillis = Midlet.lastFrameTime;
            // Whole cells only, inside a 1-pixel margin per side: a 240-pixel screen with 12-pixel
            // cells gives 238 - 238 % 12 = 228, so 19 columns.
            int wAvail = Screen.screenWidth - 2;
            int cols = (wAvail - wAvail % snakeSize) / snakeSize;
            int hAvail = Screen.screenHeight - borderSprite.image.getHeight() - 2;
            int rows = (hAvail - hAvail % snakeSize) / snakeSize;
            board = new byte[cols][rows];
            bonusBoard = new byte[cols][rows];

            for(int col = 0; col < cols; ++col) {
                for(int row = 0; row < rows; ++row) {
                    board[col][row] = 0;
                    bonusBoard[col][row] = 0;
                }
            }

            cellSize = snakeSprite.image.getHeight();
            // Centres the grid; the shift binds looser than the subtraction, so (240 - 19 * 12) >>
            // 1 = 6 pixels.
            boardX = Screen.screenWidth - cols * cellSize >> 1;
            boardY = Screen.screenHeight - borderSprite.image.getHeight() - rows * cellSize >> 1;
            boardWidth = board.length * cellSize;
            boardHeight = board[0].length * cellSize;
            // The starting snake lies along the middle row from column 1 to 3; with 10 rows the
            // head is on row 5.
            headCol = 3;
            headRow = (byte)(board[0].length >> 1);
            tailCol = (byte)(headCol - 2);
            tailRow = headRow;

            int colIdx;
            for(colIdx = tailCol; colIdx <= headCol; ++colIdx) {
                // 96 is the right-pointing direction 64 plus the segment flag 32, so each cell
                // links to its right-hand neighbour; the colour is 1 up to the current colour
                // limit.
                board[colIdx][tailRow] = (byte)(96 | randomValue() + 1);
            }

            // The head keeps the link bits but colour 0, which the run scan treats as a colour
            // change.
            board[headCol][headRow] = 96;
            foodCount = 0L;
            spawnTimer.startMillis = Midlet.lastFrameTime - 3000L;

            // Backdating the spawn timer by 3000 ms passes spawnFood's 1500 ms gate on every pass,
            // so up to 15 food items appear at once; a pass places nothing if all 11 cells it
            // picks are taken.
            for(idx = 0; idx < 15; ++idx) {
                spawnTimer.startMillis = Midlet.lastFrameTime - 3000L;
                spawnFood();
            }

            bonusCount = 0L;
            bonusSpawnTimer.startMillis = Midlet.lastFrameTime - 20L;

            // level was just set to 1, so level - 4 is negative and no obstacle is placed at
            // start.
            for(idx = 0; idx < level - 4; ++idx) {
                bonusSpawnTimer.startMillis = Midlet.lastFrameTime - 20L;
                spawnBonus();
            }

            // Backdated so the first bonus roll happens on the first unpaused frame.
            bonusTickTimer.startMillis = Midlet.lastFrameTime - 3000L;
            heading = 64;
            moveTimer.startMillis = Midlet.lastFrameTime;
            hudText = null;
            gameState = phaseIntro;
            pauseTimers();
            return true;
        }
    }

    /**
     * Pauses every play timer plus any popup flights; bonusTickTimer, bonusSpawnTimer and
     * timeTextTimer keep running, and gameTimer's paused flag is what update and paint read as the
     * pause state.
     */
    public static void pauseTimers() {
        spawnTimer.pause();
        moveTimer.pause();
        comboTimer.pause();
        gameTimer.pause();
        effectTimer.pause();
        if (popupTimers != null) {
            for(int i = 0; i < popupTimers.length; ++i) {
                if (popupTimers[i] != null) {
                    popupTimers[i].pause();
                }
            }
        }

    }

    /**
     * Resumes the same set of timers that pauseTimers stops, including each popup flight.
     */
    public static void resumeTimers() {
        spawnTimer.resume();
        moveTimer.resume();
        comboTimer.resume();
        gameTimer.resume();
        effectTimer.resume();
        if (popupTimers != null) {
            for(int i = 0; i < popupTimers.length; ++i) {
                if (popupTimers[i] != null) {
                    popupTimers[i].resume();
                }
            }
        }

    }

    /**
     * Returns a colour index from 0 to min(level + 2, frame count) - 1; callers add 1 so stored
     * colours start at 1 and 0 stays empty. At level 1 with enough frames the result is 0 to 2.
     * The unsigned shift keeps the random value non-negative before the modulo.
     */
    private static byte randomValue() {
        int max;
        if ((max = level + 2) > snakeSprite.getFrameCount()) {
            max = snakeSprite.getFrameCount();
        }

        return (byte)((GamePlay.random.nextInt() >>> 1) % max);
    }

    /**
     * Column index from 0 to board.length - 1, kept non-negative by the unsigned shift.
     */
    private static short randomColumn() {
        return (short)((GamePlay.random.nextInt() >>> 1) % board.length);
    }

    private static short randomRow() {
        return (short)((GamePlay.random.nextInt() >>> 1) % board[0].length);
    }

    /**
     * Places at most one food item per call, and only when foodCount is 30 or less and more than
     * 1500 ms have passed since the last placement. It tries one random cell plus up to 10 more
     * until one is empty on both grids; if all 11 are taken nothing changes and the timer is not
     * reset, so the next frame tries again.
     */
    private static void spawnFood() {
        if (foodCount <= 30L && spawnTimer.getElapsed() > 1500L) {
            short randCol = randomColumn();
            short randRow = randomRow();

            for(long tries = 0L; (board[randCol][randRow] != 0 || bonusBoard[randCol][randRow] != 0) && tries < 10L; ++tries) {
                randCol = randomColumn();
                randRow = randomRow();
            }

            if (board[randCol][randRow] == 0 && bonusBoard[randCol][randRow] == 0) {
                board[randCol][randRow] = (byte)(randomValue() + 1);
                ++foodCount;
                spawnTimer.startMillis = Midlet.lastFrameTime;
            }
        }
    }

    /**
     * Places an obstacle while bonusCount is at most level - 4, so the count can reach level - 3:
     * one at level 4, two at level 5, none below; the search matches spawnFood's but the gate is
     * only 10 ms.
     */
    private static void spawnBonus() {
        if (bonusCount <= (long)(level - 4) && bonusSpawnTimer.getElapsed() > 10L) {
            short randCol = randomColumn();
            short randRow = randomRow();

            for(long tries = 0L; (board[randCol][randRow] != 0 || bonusBoard[randCol][randRow] != 0) && tries < 10L; ++tries) {
                randCol = randomColumn();
                randRow = randomRow();
            }

            if (board[randCol][randRow] == 0 && bonusBoard[randCol][randRow] == 0) {
                // Prints the chosen cell's contents on both grids to standard output.
                System.out.println("board[x][y] = " + board[randCol][randRow] + ", " + "boardBonuses[x][y] = " + bonusBoard[randCol][randRow]);
                bonusBoard[randCol][randRow] = 3;
                ++bonusCount;
                bonusSpawnTimer.startMillis = Midlet.lastFrameTime;
            }
        }
    }

    /**
     * Walks the chain from the tail and shifts every colour one cell toward the head, so each cell
     * takes its predecessor's colour and the cell in front of the head becomes a new segment. With
     * trackMarks it stops at the mark, so only colours from the tail up to the mark shift,
     * overwriting the cell after the mark, which is the one being removed. Returns false without
     * moving head or tail when the head is outside the grid or the next cell along the chain is.
     */
    private static boolean moveSnake(boolean moveHead, boolean moveTail, boolean trackMarks) {
        boolean moved = true;
        byte col = tailCol;
        byte row = tailRow;
        byte dirBits = (byte)(board[tailCol][tailRow] & 192);
        byte bodyFlag = (byte)(board[col][row] & 32);
        byte segment = (byte)(board[col][row] & 15);
        if (moveHead && !isInside(headCol, headRow)) {
            moved = false;
        }

        boolean reachedHead = false;

        byte nextCol;
        byte nextRow;
        byte nextDirBits;
        byte nextSegment;
        while(bodyFlag == 32) {
            nextCol = (byte)(col + directionDx(dirBits));
            nextRow = (byte)(row + directionDy(dirBits));
            if (!isInside(nextCol, nextRow)) {
                moved = false;
                break;
            }

            nextDirBits = (byte)(board[nextCol][nextRow] & 192);
            nextSegment = (byte)(board[nextCol][nextRow] & 15);
            // At the head, the new front cell takes the head's direction instead of whatever bits
            // it held, so the chain keeps pointing forward.
            if (col == headCol && row == headRow) {
                nextDirBits = dirBits;
                reachedHead = true;
            }

            if (trackMarks && col == markCol && row == markRow) {
                reachedHead = true;
            }

            board[nextCol][nextRow] = (byte)(nextDirBits | 32 | segment);
            // Each removal records the mark cell in pixels, without the board offset, as the next
            // popup's start, and starts that popup's flight timer.
            if (trackMarks && col == markCol && row == markRow) {
                int height = snakeSprite.image.getHeight();
                popupX[popupCount] = (short)(col * height);
                popupY[popupCount] = (short)(row * height);
                popupTimers[popupCount].startMillis = Midlet.lastFrameTime;
                ++popupCount;
            }

            col = nextCol;
            row = nextRow;
            segment = nextSegment;
            dirBits = nextDirBits;
            bodyFlag = (byte)(board[nextCol][nextRow] & 32);
            if (reachedHead) {
                break;
            }
        }

        // nextCol and nextRow are reused to hold the head's and tail's direction bits, read after
        // the shift, so the tail follows its own link and the head follows its stored heading.
        nextCol = (byte)(board[headCol][headRow] & 192);
        nextRow = (byte)(board[tailCol][tailRow] & 192);
        if (moved) {
            // comboRemaining falls only on removal steps, and at 0 the mark is cleared. Trace for
            // tail colours 2,1,1,1,3: each of three ticks copies 2 one cell forward and drops the
            // tail, leaving 2 next to 3.
            if (trackMarks && --comboRemaining == 0) {
                markCol = -1;
                markRow = -1;
            }

            // Otherwise the mark follows its own link to the cell that is now the new tail, so the
            // next cell to remove again sits right after it.
            if (markCol != -1) {
                nextDirBits = (byte)(board[markCol][markRow] & 192);
                markCol = (byte)(markCol + directionDx(nextDirBits));
                markRow = (byte)(markRow + directionDy(nextDirBits));
            }

            // With moveTail false the old tail cell stays, which is how eating lengthens the snake
            // by one.
            if (moveTail) {
                board[tailCol][tailRow] = 0;
                tailCol = (byte)(tailCol + directionDx(nextRow));
                tailRow = (byte)(tailRow + directionDy(nextRow));
            }

            if (moveHead) {
                headCol = (byte)(headCol + directionDx(nextCol));
                headRow = (byte)(headRow + directionDy(nextCol));
            }
        }

        return moved;
    }

    /**
     * Decodes the horizontal part of the direction bits: 0 is left (-1), 64 is right (+1), the
     * vertical codes give 0.
     */
    private static byte directionDx(int dir) {
        int dx = 0;
        if (dir == 0) {
            dx = -1;
        } else if (dir == 64) {
            dx = 1;
        }

        return (byte)dx;
    }

    /**
     * -128 (0x80 as a byte) is down, one row further, and -64 (0xc0) is up, one row back; the
     * horizontal codes give 0.
     */
    private static byte directionDy(int dir) {
        int dy = 0;
        if (dir == -128) {
            dy = 1;
        } else if (dir == -64) {
            dy = -1;
        }

        return (byte)dy;
    }

    /**
     * Returns the opposite direction, or the input unchanged for any other value; input handling
     * compares against it to refuse a reversal.
     */
    private static byte nextHeading(int dir) {
        byte next = (byte)dir;
        if (dir == 0) {
            next = 64;
        } else if (dir == 64) {
            next = 0;
        } else if (dir == -128) {
            next = -64;
        } else if (dir == -64) {
            next = -128;
        }

        return next;
    }

    /**
     * Bounds check against the live grid; every column has the same row count as column 0.
     */
    private static boolean isInside(int col, int row) {
        if (col >= 0 && col < board.length && row >= 0 && row < board[0].length) {
            return true;
        }

        return false;
    }

    /**
     * Runs one frame of logic: build a game if none exists, leave the intro after one frame, then
     * in play handle pause keys, spawning, bonus rolls, the timed step, combo removal ticks and
     * direction input; after game over any key returns to the minigame menu.
     */
    public static void update() {
        boolean moved;
        if (snakeSprite == null && !initGame()) {
            return;
        } else if (gameState == phaseIntro) {
            // With hints on, the timers stay paused from initGame while the hint dialog is up.
            if (Screen.enableHint) {
                SoftKeyMenu.showDialog(GameController.getSprite(446), SoftKeyMenu.ACTION_SHOW_13, (byte)-1, 13, -1, (byte)-1, true, true, null, (byte)0, GameController.getSprite(445));
                GamePlay.changeMode((byte)1);
            } else {
                resumeTimers();
            }

            gameState = statePlaying;
        } else {
            long interval;
            if (gameState == statePlaying) {
                // Any key toggles pause, and the rest of the frame reads the result through
                // gameTimer.paused.
                if (KeyInput.anyKey) {
                    KeyInput.reset();
                    if (gameTimer.paused) {
                        resumeTimers();
                    } else {
                        pauseTimers();
                    }
                }

                // The action key always pauses before its dialog opens.
                if (KeyInput.action) {
                    KeyInput.reset();
                    pauseTimers();
                    SoftKeyMenu.showDialog(GameController.getSprite(406), SoftKeyMenu.ACTION_CLEAR_ALL_20, SoftKeyMenu.ACTION_SHOW_13, 9, 10, (byte)-1, true, true, null, (byte)0, GameController.getSprite(445));
                    GamePlay.changeMode((byte)1);
                }

                if (gameTimer.paused) {
                    GameController.needsRedraw = true;
                } else {
                    spawnFood();
                    spawnBonus();
                    // Rolls once per second: from level 3 a 1-in-120 chance places a type-1
                    // pickup, and from level 2 a 1-in-60 chance places a type-2; each search tries
                    // up to 100 random cells and gives up silently.
                    if (bonusTickTimer.getElapsed() > 1000L) {
                        bonusTickTimer.startMillis = Midlet.lastFrameTime;
                        int roll;
                        short col;
                        short row;
                        int attempts;
                        if (level >= 3) {
                            roll = (GamePlay.random.nextInt() >>> 1) % 120;
                            if (roll == 0) {
                                attempts = 0;

                                do {
                                    col = randomColumn();
                                    row = randomRow();
                                    ++attempts;
                                } while((board[col][row] != 0 || bonusBoard[col][row] != 0) && attempts < 100);

                                if (board[col][row] == 0 && bonusBoard[col][row] == 0) {
                                    bonusBoard[col][row] = 1;
                                }
                            }
                        }

                        if (level >= 2) {
                            roll = (GamePlay.random.nextInt() >>> 1) % 60;
                            if (roll == 0) {
                                attempts = 0;

                                do {
                                    col = randomColumn();
                                    row = randomRow();
                                    ++attempts;
                                } while((board[col][row] != 0 || bonusBoard[col][row] != 0) && attempts < 100);

                                if (board[col][row] == 0 && bonusBoard[col][row] == 0) {
                                    bonusBoard[col][row] = 2;
                                }
                            }
                        }
                    }

                    // Step interval from the coin table: a table value of 150 gives 45000 / 150 =
                    // 300 ms per step. paintBoard computes the same value for sliding, so both
                    // must change together.
                    interval = 45000L / (long)GameData.coinTable.getValueInt(level);
                    if (moveTimer.getElapsed() > interval) {
                        moved = true;
                        byte headBits = (byte)(board[headCol][headRow] & 192);
                        byte nextHeadCol = (byte)(headCol + directionDx(headBits));
                        byte nextHeadRow = (byte)(headRow + directionDy(headBits));
                        byte nextSegment = 0;
                        byte nextFlag;
                        // A next cell outside the grid leaves moved true here; the step then fails
                        // inside moveSnake, which ends the game the same way.
                        if (isInside(nextHeadCol, nextHeadRow)) {
                            nextSegment = (byte)(board[nextHeadCol][nextHeadRow] & 15);
                            nextFlag = (byte)(board[nextHeadCol][nextHeadRow] & 32);
                            // Running into any segment, the tail included, or into an obstacle
                            // fails the step.
                            if (nextFlag == 32) {
                                moved = false;
                            }

                            if (bonusBoard[nextHeadCol][nextHeadRow] == 3) {
                                moved = false;
                            }

                            // These coordinates equal the next head cell; a pickup there is
                            // consumed before the step's result is known.
                            byte curBits = (byte)(board[headCol][headRow] & 192);
                            byte bonusCol = (byte)(headCol + directionDx(curBits));
                            byte bonusRow = (byte)(headRow + directionDy(curBits));
                            if (bonusBoard[bonusCol][bonusRow] == 1) {
                                effectTimer.startMillis = Midlet.lastFrameTime;
                                pendingValue = (byte)(randomValue() + 1);
                                bonusBoard[bonusCol][bonusRow] = 0;
                            } else if (bonusBoard[bonusCol][bonusRow] == 2) {
                                bonusBoard[bonusCol][bonusRow] = 0;
                                byte newSegment = (byte)(randomValue() + 1);

                                for(colIndex = 0; colIndex < board.length; ++colIndex) {
                                    for(rowIndex = 0; rowIndex < board[0].length; ++rowIndex) {
                                        segmentFlag = (byte)(board[colIndex][rowIndex] & 32);
                                        if (segmentFlag == 0) {
                                            foodValue = board[colIndex][rowIndex] & 15;
                                            if (foodValue == newSegment) {
                                                board[colIndex][rowIndex] = 0;
                                                --foodCount;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (moved) {
                            // A non-zero colour ahead means food; inside the override window its
                            // colour is replaced by pendingValue.
                            if (nextSegment != 0) {
                                long effectElapsed;
                                if ((effectElapsed = effectTimer.getElapsed()) >= 0L && effectElapsed <= 5000L) {
                                    nextSegment = pendingValue;
                                }

                                // The head advances while the tail stays, then the eaten colour is
                                // written into the tail cell while keeping its link bits.
                                moved = moveSnake(true, false, false);
                                if (moved) {
                                    headBits = (byte)(board[tailCol][tailRow] & 192);
                                    board[tailCol][tailRow] = (byte)(headBits | 32 | nextSegment);
                                    --foodCount;
                                    // Resetting the spawn timer only once it has passed 1500 ms
                                    // pushes the next placement a full 1500 ms past this meal.
                                    if (spawnTimer.getElapsed() > 1500L) {
                                        spawnTimer.startMillis = Midlet.lastFrameTime;
                                    }

                                    grew = true;
                                }
                            } else {
                                moved = moveSnake(true, true, false);
                            }
                        }

                        if (moved) {
                            // Masking with 63 keeps the segment flag and colour and puts the
                            // requested heading into the head's direction bits for the next step.
                            board[headCol][headRow] = (byte)(board[headCol][headRow] & 63);
                            board[headCol][headRow] = (byte)(board[headCol][headRow] | heading);
                            moveTimer.addOffset(interval);
                        } else {
                            // A failed step stops the play timers, switches to game over and
                            // records the score against the best.
                            pauseTimers();
                            gameState = stateGameOver;
                            updateBestScore();
                        }

                        // Run scan: from the tail, run 0 is the tail colour and run 1 the next
                        // colour. comboStart ends on the last cell of run 0, and comboLength takes
                        // run 1's length once a third colour or the head's colour 0 ends it. Tail
                        // colours 2,1,1,1,3 give the tail cell as start and length 3.
                        if (moved && grew) {
                            grew = false;
                            byte prevCol = -1;
                            byte prevRow = -1;
                            byte col = tailCol;
                            byte row = tailRow;
                            byte dirBits = (byte)(board[col][row] & 192);
                            byte bodyBit = (byte)(board[col][row] & 32);
                            byte segValue = (byte)(board[col][row] & 15);
                            short run = 0;
                            short[] runLength = new short[]{0, 0};
                            short[] runValue = new short[]{0, 0};
                            boolean atHead = false;

                            while(bodyBit == 32) {
                                if (col == headCol && row == headRow) {
                                    atHead = true;
                                }

                                // Only two runs are tracked; the loop stops as soon as a third
                                // would begin.
                                if (run >= runLength.length) {
                                    break;
                                }

                                // runValue 0 means not yet set, which works because stored colours
                                // start at 1.
                                if (runValue[run] == 0) {
                                    runValue[run] = segValue;
                                }

                                if (runValue[run] == segValue) {
                                    ++runLength[run];
                                } else {
                                    if (run == 0) {
                                        comboStartCol = prevCol;
                                        comboStartRow = prevRow;
                                    } else if (run == 1) {
                                        comboLength = runLength[1];
                                    }

                                    ++run;
                                    if (run < runLength.length) {
                                        runValue[run] = segValue;
                                        ++runLength[run];
                                    }
                                }

                                byte nc = (byte)(col + directionDx(dirBits));
                                byte nr = (byte)(row + directionDy(dirBits));
                                prevCol = col;
                                prevRow = row;
                                col = nc;
                                row = nr;
                                if (!isInside(nc, nr)) {
                                    break;
                                }

                                dirBits = (byte)(board[nc][nr] & 192);
                                bodyBit = (byte)(board[nc][nr] & 32);
                                segValue = (byte)(board[nc][nr] & 15);
                                if (atHead) {
                                    break;
                                }
                            }

                            // A combo needs a non-empty tail run followed by at least three equal
                            // cells, and starts only when no earlier popups remain.
                            boolean matched = runLength[0] > 0 && runLength[1] >= 3;
                            if (matched && popupTexts == null) {
                                markCol = comboStartCol;
                                markRow = comboStartRow;
                                comboRemaining = comboLength;
                                // Total removal time is 100000 / coin value split evenly per cell:
                                // a coin value of 200 and three cells give 500 / 3 = 166 ms per
                                // removal.
                                long comboPeriod = 100000L / (long)GameData.coinTable.getValueInt(level);
                                flashPeriod = comboPeriod / (long)comboRemaining;
                                comboTimer.startMillis = Midlet.lastFrameTime;
                                popupCount = 0;
                                popupTimers = new Timer[comboRemaining];
                                popupTexts = new FontText[comboRemaining];
                                popupX = new short[comboRemaining];
                                popupY = new short[comboRemaining];

                                int i;
                                for(i = 0; i < comboRemaining; ++i) {
                                    // Popup i is worth (i + 1) * 10, so a three-cell combo adds 10
                                    // + 20 + 30 = 60 points.
                                    popupTexts[i] = new FontText("+" + (long)((i + 1) * 10));
                                    popupX[i] = -1;
                                    popupY[i] = -1;
                                    popupTimers[i] = new Timer();
                                }

                                // The hint appears once, on the first combo, and pauses play while
                                // shown.
                                if (Screen.enableHint && !hintShown) {
                                    hintShown = true;
                                    pauseTimers();
                                    SoftKeyMenu.showDialog(GameController.getSprite(447), SoftKeyMenu.ACTION_SHOW_13, (byte)-1, 13, -1, (byte)-1, true, true, null, (byte)0, GameController.getSprite(445));
                                    GamePlay.changeMode((byte)1);
                                }
                            }
                        }
                    }

                    // Removal ticks: one cell per flashPeriod while comboRemaining is positive;
                    // the timer keeps advancing by flashPeriod between combos.
                    if (comboTimer.getElapsed() > flashPeriod) {
                        if (comboRemaining > 0) {
                            moveSnake(false, true, true);
                        }

                        comboTimer.addOffset(flashPeriod);
                    }

                    // Keys are checked against the head's actual direction rather than the queued
                    // heading, so the reverse of the last real step is always refused; moving
                    // right, a left press is ignored.
                    byte headDirNow = (byte)(board[headCol][headRow] & 192);
                    if (KeyInput.left) {
                        KeyInput.left = false;
                        if (0 != nextHeading(headDirNow)) {
                            heading = 0;
                        }
                    } else if (KeyInput.right) {
                        KeyInput.right = false;
                        if (64 != nextHeading(headDirNow)) {
                            heading = 64;
                        }
                    } else if (KeyInput.down) {
                        KeyInput.down = false;
                        if (-128 != nextHeading(headDirNow)) {
                            heading = -128;
                        }
                    } else if (KeyInput.up) {
                        KeyInput.up = false;
                        if (-64 != nextHeading(headDirNow)) {
                            heading = -64;
                        }
                    }
                }
            } else if(gameState == stateGameOver && KeyInput.anyKey) {
                // Clearing snakeSprite makes the next update call initGame for a fresh game.
                KeyInput.reset();
                GameController.setState((byte)20, GameController.miniGameMenu);
                snakeSprite = null;
            }

            GameController.needsRedraw = true;
        }
    }

    /**
     * Nulling bestScoreText makes the game-over summary build it with the new value.
     */
    public static void updateBestScore() {
        if (score > bestScore) {
            bestScore = score;
            bestScoreText = null;
        }

    }

    /**
     * Cached until score changes, when paintBoard nulls it.
     */
    private static FontText getScoreText() {
        if (scoreText == null) {
            scoreText = new FontText("" + score);
        }

        return scoreText;
    }

    /**
     * Rebuilds at most once per second, with the refresh timer aligned to the last whole second of
     * frame time. An elapsed 125000 ms gives 2 minutes and 5 seconds, shown as 02:05.
     */
    private static FontText getTimeText() {
        if (timeText == null || timeTextTimer.getElapsed() > 1000L) {
            timeTextTimer.startMillis = Midlet.lastFrameTime - Midlet.lastFrameTime % 1000L;
            long elapsed = gameTimer.getElapsed();
            short minutes = (short)(elapsed / 1000L / 60L);
            short seconds = (short)((elapsed - minutes * 1000 * 60) / 1000L);
            timeText = new FontText("" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds);
        }

        return timeText;
    }

    /**
     * Joins time, score and best score with text resources; it is built on the first game-over
     * paint and kept until initGame clears hudText.
     */
    private static FontText getHudText() {
        if (hudText == null) {
            hudText = new FontText("");
            hudText.append(GameController.getSprite(411));
            hudText.append(new FontText(" ^^"));
            hudText.append(GameController.getSprite(416));
            hudText.append(new FontText(": "));
            hudText.append(getTimeText());
            hudText.append(new FontText(" ^^"));
            hudText.append(GameController.getSprite(414));
            hudText.append(new FontText(": "));
            hudText.append(getScoreText());
            hudText.append(new FontText(" ^^"));
            hudText.append(GameController.getSprite(438));
            hudText.append(new FontText(": "));
            if (bestScoreText == null) {
                bestScoreText = new FontText("" + bestScore);
            }

            hudText.append(bestScoreText);
            hudText.layout(Screen.screenWidth, Screen.screenHeight);
        }

        return hudText;
    }

    /**
     * Draws the current state and, as a side effect, converts touches into KeyInput flags for the
     * next update.
     */
    public static void paint(Graphics graphics) {
        if (snakeSprite == null) {
            return;
        } else {
            int iconY;
            if (gameState == statePlaying) {
                paintBoard(graphics);
                iconY = Screen.screenHeight - 2 - (GameController.guiImage.frameHeightOf(5) >> 1);
                GameController.guiImage.frame = 5;
                GameController.guiImage.offsetX = Screen.screenWidth - 2;
                GameController.guiImage.offsetY = iconY;
                GameController.guiImage.draw(graphics);
                iconY = Screen.screenHeight - 2 - (GameController.guiImage.frameHeightOf(6) >> 1);
                GameController.guiImage.frame = 6;
                GameController.guiImage.offsetX = 2;
                GameController.guiImage.offsetY = iconY;
                GameController.guiImage.draw(graphics);
                FontText pausedText;
                if (gameTimer.paused) {
                    pausedText = GameController.getSprite(428);
                    pausedText.draw(graphics, Screen.screenWidth - pausedText.getWidth() >> 1, Screen.screenHeight >> 1);
                }

                // A press or drag above the bottom 25 pixels picks a direction from the touch's
                // offset to the head cell's centre, with dy flipped so up is positive and the
                // diagonals splitting the quadrants. A touch 30 pixels right and 10 below gives dx
                // 30, dy -10, which selects right.
                if (Screen.useSoftkeys && (KeyInput.touchState == 1 || KeyInput.touchState == 3) && KeyInput.touchY < Screen.screenHeight - 25) {
                    int cell = snakeSprite.image.getHeight();
                    short dx = (short)(KeyInput.touchX - headCol * cell - (cell >> 1));
                    short dy = (short)(-(KeyInput.touchY - headRow * cell - (cell >> 1)));
                    if (dx > 0 && dy < dx && dy > -dx) {
                        KeyInput.touchState = 0;
                        KeyInput.right = true;
                    } else if (dy > 0 && dx < dy && dx > -dy) {
                        KeyInput.touchState = 0;
                        KeyInput.up = true;
                    } else if (dx < 0 && dy < -dx && dy > dx) {
                        KeyInput.touchState = 0;
                        KeyInput.left = true;
                    } else if (dy < 0 && dx < -dy && dx > dy) {
                        KeyInput.touchState = 0;
                        KeyInput.down = true;
                    }
                }
            } else if (gameState == stateGameOver) {
                paintBoard(graphics);
                iconY = Screen.screenHeight - 2 - (GameController.guiImage.frameHeightOf(4) >> 1);
                GameController.guiImage.frame = 4;
                GameController.guiImage.offsetX = 2;
                GameController.guiImage.offsetY = iconY;
                GameController.guiImage.draw(graphics);
                getHudText().drawWithScrollbar(graphics, 0, Screen.screenHeight - getHudText().lineCount * FontText.lineHeight >> 1, true);
            }

            // Releases in the 25-pixel bottom corners act as softkeys: the left one raises anyKey,
            // which toggles pause or leaves the game-over screen, and the right one raises action,
            // which opens the pause dialog.
            if (Screen.useSoftkeys && KeyInput.touchState == 2) {
                if (KeyInput.touchX < 25 && KeyInput.touchY > Screen.screenHeight - 25) {
                    KeyInput.touchState = 0;
                    KeyInput.anyKey = true;
                    KeyInput.softLeft = true;
                } else if (KeyInput.touchX > Screen.screenWidth - 25 && KeyInput.touchY > Screen.screenHeight - 25) {
                    KeyInput.touchState = 0;
                    KeyInput.action = true;
                    KeyInput.back = true;
                }
            }

        }
    }

    /**
     * Draws background, border strip, food, bonuses, the sliding snake and the popups, and also
     * applies popup points to score and level.
     */
    private static void paintBoard(Graphics graphics) {
        for(loopIndex = 0; loopIndex < backgroundMap.length; ++loopIndex) {
            // Index to tile: 27 gives column 1 and row 2 of the 13-wide map; tiles that start
            // off-screen are skipped.
            tileColumn = loopIndex % 13;
            tileRow = (loopIndex - tileColumn) / 13;
            tileSize = backgroundSprite.image.getHeight();
            tilePixelX = tileColumn * tileSize;
            tilePixelY = tileRow * tileSize;
            if (tilePixelX < Screen.screenWidth && tilePixelY < Screen.screenHeight) {
                backgroundSprite.frame = backgroundMap[loopIndex];
                backgroundSprite.offsetX = tilePixelX;
                backgroundSprite.offsetY = tilePixelY;
                backgroundSprite.draw(graphics);
            }
        }

        cursorX = 0;

        // Covers the bottom strip from x 0 in steps of one tile width.
        for(loopIndex = 0; loopIndex < columnCount; ++loopIndex) {
            borderSprite.frame = 0;
            borderSprite.offsetX = cursorX;
            borderSprite.offsetY = borderY;
            borderSprite.draw(graphics);
            cursorX += tileWidth;
        }

        for(colIndex = 0; colIndex < board.length; ++colIndex) {
            tilePixelX = colIndex * cellSize;

            for(rowIndex = 0; rowIndex < board[0].length; ++rowIndex) {
                segmentFlag = (byte)(board[colIndex][rowIndex] & 32);
                long elapsed;
                if (segmentFlag == 0) {
                    foodValue = board[colIndex][rowIndex] & 15;
                    if (foodValue > 0) {
                        // During the override window every food item is drawn in pendingValue's
                        // colour, matching what eating it will give.
                        if ((elapsed = effectTimer.getElapsed()) >= 0L && elapsed <= 5000L) {
                            foodValue = pendingValue;
                        }

                        snakeSprite.frame = foodValue - 1;
                        snakeSprite.offsetX = boardX + tilePixelX;
                        snakeSprite.offsetY = boardY + rowIndex * cellSize;
                        snakeSprite.draw(graphics);
                    }
                }

                if (bonusBoard[colIndex][rowIndex] > 0) {
                    bonusSprite.frame = bonusFrameIndex[bonusBoard[colIndex][rowIndex]];
                    bonusSprite.offsetX = boardX + tilePixelX;
                    bonusSprite.offsetY = boardY + rowIndex * cellSize;
                    bonusSprite.draw(graphics);
                }
            }
        }

        // The frame and fills are drawn only when the grid is inset from the screen edge; the
        // fills cover the area outside the frame down to the border strip.
        if (boardX > 0 || boardY > 0) {
            graphics.setColor(0);
            graphics.drawRect(boardX - 1, boardY - 1, boardWidth + 2 - 1, boardHeight + 2 - 1);
            graphics.setColor(14715577);
            graphics.drawRect(boardX - 2, boardY - 2, boardWidth + 4 - 1, boardHeight + 4 - 1);
            graphics.setColor(11558795);
            graphics.fillRect(0, 0, boardX - 3 + 1, Screen.screenHeight - tileHeight);
            graphics.fillRect(boardX + (boardWidth - 1) + 3, 0, Screen.screenWidth - (boardX - 3 + 1) - boardWidth, Screen.screenHeight - tileHeight);
            graphics.fillRect(0, 0, Screen.screenWidth, boardY - 3 + 1);
            graphics.fillRect(0, boardY + (boardHeight - 1) + 3, Screen.screenWidth, Screen.screenHeight - (boardY - 3 + 1) - boardHeight - tileHeight);
        }

        // Walk the snake from tail to head, drawing each segment shifted by the move progress.
        drawCol = tailCol;
        drawRow = tailRow;
        drawHeading = (byte)(board[drawCol][drawRow] & 192);
        drawType = (byte)(board[drawCol][drawRow] & 32);
        drawValue = (byte)(board[drawCol][drawRow] & 15);
        stepDuration = 45000L / (long)GameData.coinTable.getValueInt(level);
        markPassed = false;

        while(drawType == 32) {
            stepDx = directionDx(drawHeading);
            stepDy = directionDy(drawHeading);
            moveElapsed = moveTimer.getElapsed();
            // Slide offset along each cell's own direction: with 12-pixel cells, 150 ms into a 300
            // ms step gives 12 * 150 / 300 = 6 pixels.
            moveProgress = (int)((long)cellSize * moveElapsed / stepDuration);
            offsetX = stepDx * moveProgress;
            offsetY = stepDy * moveProgress;
            if (drawCol == headCol && drawRow == headRow) {
                if (drawHeading == 0) {
                    if (headSprite.animation != 0) {
                        headSprite.setAnimation(0, true);
                    }
                } else if (drawHeading == 64) {
                    if (headSprite.animation != 0) {
                        headSprite.setAnimation(0, true);
                    }

                    // Right reuses the left animation with transform 2, which needs the x shifted
                    // by one cell height minus 1.
                    headSprite.transform = 2;
                } else if (drawHeading == -128) {
                    if (headSprite.animation != 2) {
                        headSprite.setAnimation(2, true);
                    }
                } else if (drawHeading == -64 && headSprite.animation != 1) {
                    headSprite.setAnimation(1, true);
                }

                // Centres a head frame larger than a cell: a 20-pixel frame over a 12-pixel cell
                // starts 4 pixels up and left.
                int headOffsetX = headSprite.frameWidthOf(headSprite.frame) - snakeSprite.image.getHeight() >> 1;
                int headOffsetY = headSprite.frameHeightOf(headSprite.frame) - snakeSprite.image.getHeight() >> 1;
                headSprite.offsetX = boardX + drawCol * cellSize + offsetX - headOffsetX;
                if (headSprite.transform == 2) {
                    headSprite.offsetX += snakeSprite.image.getHeight() - 1;
                }

                headSprite.offsetY = boardY + drawRow * cellSize + offsetY - headOffsetY;
                headSprite.draw(graphics);
                // Reset so the next frame's heading choice starts from no transform; the walk ends
                // at the head.
                headSprite.transform = 0;
                break;
            }

            nextMarkCol = -1;
            nextMarkRow = -1;
            // The cell after the mark is the one the next removal tick overwrites, so it gets the
            // pickup animation instead of its colour.
            if (markCol != -1 && markRow != -1) {
                markHeading = (byte)(board[markCol][markRow] & 192);
                nextMarkCol = (short)(markCol + directionDx(markHeading));
                nextMarkRow = (short)(markRow + directionDy(markHeading));
            }

            if (drawCol != nextMarkCol || drawRow != nextMarkRow) {
                snakeSprite.frame = drawValue - 1;
                snakeSprite.offsetX = boardX + drawCol * cellSize + offsetX;
                snakeSprite.offsetY = boardY + drawRow * cellSize + offsetY;
                snakeSprite.draw(graphics);
            } else {
                comboElapsed = comboTimer.getElapsed();
                // The frame advances over one flashPeriod and is clamped to the last: with 4
                // frames and a 166 ms period, 100 ms gives frame 2.
                pickupFrame = (int)((long)appleSprite.getFrameCount() * comboElapsed / flashPeriod);
                if (pickupFrame > appleSprite.getFrameCount() - 1) {
                    pickupFrame = appleSprite.getFrameCount() - 1;
                }

                appleSprite.frame = pickupFrame;
                appleSprite.offsetX = boardX + drawCol * cellSize + offsetX;
                appleSprite.offsetY = boardY + drawRow * cellSize + offsetY;
                appleSprite.draw(graphics);
            }

            if (drawCol == markCol && drawRow == markRow) {
                markPassed = false;
            }

            // The walk follows each cell's link bits, the same chain moveSnake uses.
            drawCol += (byte)stepDx;
            drawRow += (byte)stepDy;
            if (!isInside(drawCol, drawRow)) {
                break;
            }

            drawHeading = (byte)(board[drawCol][drawRow] & 192);
            drawType = (byte)(board[drawCol][drawRow] & 32);
            drawValue = (byte)(board[drawCol][drawRow] & 15);
        }

        if (popupTexts != null) {
            activePopups = 0;

            for(loopIndex = 0; loopIndex < popupTexts.length; ++loopIndex) {
                if (popupTexts[loopIndex] != null) {
                    ++activePopups;
                }

                if (popupX[loopIndex] != -1) {
                    popupElapsed = popupTimers[loopIndex].getElapsed();
                    // Linear flight over 1000 ms from the start pixel to (scoreX, scoreY):
                    // halfway, a popup starting at x 60 and heading for x 120 is at 90.
                    colIndex = (int)((long)popupX[loopIndex] + ((long)scoreX - (long)popupX[loopIndex]) * popupElapsed / 1000L);
                    rowIndex = (int)((long)popupY[loopIndex] + ((long)scoreY - (long)popupY[loopIndex]) * popupElapsed / 1000L);
                    // A finished flight adds (index + 1) * 10 points, then sets level to the index
                    // of the first xp-table value above the score, nulling levelText when it
                    // changes.
                    if (popupElapsed >= 1000L) {
                        score += (long)((loopIndex + 1) * 10);
                        scoreText = null;
                        byte newLevel = -1;

                        byte idx;
                        for(idx = 0; idx < GameData.xpTable.size; ++idx) {
                            byte levelKey = GameData.xpTable.getByteKeys()[idx];
                            long nextXp = (long)GameData.xpTable.getValueInt(levelKey);
                            if (score < nextXp) {
                                newLevel = idx;
                                break;
                            }
                        }

                        // Past the last threshold the level becomes the table size, and bit 2
                        // makes the alert queue only once.
                        if (newLevel == -1) {
                            newLevel = (byte)GameData.xpTable.size;
                            if (!GameController2.isBitSet(2)) {
                                GameController2.setBit(2, true);
                                Alert.enqueue(new Alert(Alert.itemKind20));
                            }
                        }

                        boolean levelChanged = level != newLevel;
                        level = newLevel;
                        if (levelChanged) {
                            levelText = null;
                        }

                        popupX[loopIndex] = -1;
                        popupTexts[loopIndex] = null;
                    } else {
                        popupTexts[loopIndex].draw(graphics, colIndex, rowIndex);
                    }
                }
            }

            // When every popup is done and play is not paused, the array is dropped and grew is
            // set so the next step rescans for a chained combo.
            if (activePopups == 0 && !gameTimer.paused) {
                popupTexts = null;
                grew = true;
            }
        }

        hudY = Screen.screenHeight - FontText.fontHeight;
        if (separatorText == null) {
            separatorText = new FontText(" / ");
        }

        separatorText.draw(graphics, -199, hudY - FontText.fontHeight);
        getScoreText().draw(graphics, (Screen.screenWidth - separatorText.getWidth() >> 1) - getScoreText().getWidth(), hudY - FontText.fontHeight);
        if (levelText == null) {
            // levelText shows the xp value for level + 1, clamped to the table size at the top
            // level.
            if ((nextLevel = (byte)(level + 1)) > GameData.xpTable.size) {
                nextLevel = level;
            }

            long nextXpValue = (long)GameData.xpTable.getValueInt(nextLevel);
            levelText = new FontText("" + nextXpValue);
        }

        // Score, separator and next threshold share the line one font height above the timer.
        levelText.draw(graphics, Screen.screenWidth + separatorText.getWidth() >> 1, hudY - FontText.fontHeight);
        getTimeText().draw(graphics, -199, hudY);
    }

    /**
     * Writes the three persisted values in the order load reads them, so both methods must change
     * together.
     */
    public static void save(DataOutputStream stream) throws IOException {
        stream.writeBoolean(initialized);
        stream.writeBoolean(hintShown);
        stream.writeLong(bestScore);
    }

    /**
     * Reads back initialized, hintShown and bestScore in save's order.
     */
    public static void load(DataInputStream stream) throws IOException {
        initialized = stream.readBoolean();
        hintShown = stream.readBoolean();
        bestScore = stream.readLong();
    }
}
