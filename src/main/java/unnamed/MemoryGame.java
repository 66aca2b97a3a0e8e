package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

// Memory Game minigame state machine and board logic
public final class MemoryGame {
    // --- Match display time and level configuration ---
    // Delay in ms before a revealed pair is checked
    private static long matchTimeLimit = 200L;
    // Key: level, Values: [0] key into tileCounts, [1] timeLimit(ms)
    private static MultiTypeMap levelTable = new MultiTypeMap((byte) 1, (byte) 5, 10)
            .put(1, new int[]{4, 300000})
            .put(2, new int[]{5, 270000})
            .put(3, new int[]{6, 240000})
            .put(4, new int[]{7, 210000})
            .put(5, new int[]{8, 180000});
    // Key: tile type count, Array: how often each tile type is placed
    private static MultiTypeMap tileCounts = new MultiTypeMap((byte) 1, (byte) 5, 10)
            .put(4, new int[]{4, 4, 4, 4})
            .put(5, new int[]{4, 4, 4, 2, 2})
            .put(6, new int[]{4, 4, 2, 2, 2, 2})
            .put(7, new int[]{2, 2, 2, 2, 2, 2, 4})
            .put(8, new int[]{2, 2, 2, 2, 2, 2, 2, 2});

    // --- Game states ---
    // Auto-incrementing state constant counter
    private static byte stateCounter = 0;
    // State: show intro instructions
    private static byte STATE_START = stateCounter++;
    // State: player actively matching pairs
    private static byte STATE_PLAYING = stateCounter++;
    // State: game finished
    private static byte STATE_OVER = stateCounter++;

    // --- Save and persistence ---
    // Current game state
    private static byte state = STATE_START;
    // When false, the coin prompt is shown instead of loading the game
    public static boolean hasSave = false;
    // Persisted with the save data
    private static boolean dirty = false;
    // Persisted with the save data
    private static long savedElapsed = 0;

    // Timers used during gameplay
    private static Timer gameTimer = new Timer();
    private static Timer matchTimer = new Timer();

    // --- Graphics assets ---
    // Tile/border/emblem animation sheet
    public static Sprite tileSprite = null;
    // Flipping animation for the first selected tile
    private static Sprite firstCard = null;
    // Flipping animation for the second selected tile
    private static Sprite secondCard = null;

    // --- Grid state ---
    // Cursor position and first selected tile position (-1 = none selected)
    private static int cursorCol, cursorRow, firstCol, firstRow;
    // First tile state and second selected tile position and state (-1 = none selected)
    private static int firstState, secondCol, secondRow, secondState;
    // Board dimensions and tile type per cell (-1 = cleared)
    private static int boardCols = 4, boardRows = 4, tileGrid[][] = new int[boardCols][boardRows];

    // --- UI text elements ---
    private static FontText titleText = null;
    private static int levelNumber = 0;
    // Level counter
    private static FontText levelText = null;
    private static int moveCount = 0, lastMoveCount = 0;
    // Move count
    private static FontText moveText = null;
    // Remaining time
    private static FontText timeText = null;
    private static Timer hintTimer = new Timer();

    // Pause the game and hint timers
    public static void pauseTimers() {
        gameTimer.pause();
        hintTimer.pause();
    }

    // Resume the game and hint timers
    public static void resumeTimers() {
        gameTimer.resume();
        hintTimer.resume();
    }

    // Fill the board with tiles at random empty cells and reset the round
    private static void setupBoard() {
        for (int c = 0; c < boardCols; ++c)
            for (int r = 0; r < boardRows; ++r) tileGrid[c][r] = -1;
        // Look up the tile counts for the current level
        int typeCount = ((int[]) levelTable.getValueObject(levelNumber))[0];
        int[] pairCounts = (int[]) tileCounts.getValueObject(typeCount);

        // Place each tile type the required number of times
        for (int typeIdx = 0; typeIdx < pairCounts.length; typeIdx++) {
            for (int count = 0; count < pairCounts[typeIdx]; count++) {
                // Find a random empty cell
                int randCol, randRow;
                // Non-negative random
                while (tileGrid[
                        randCol = ((GamePlay.random.nextInt() >>> 1)) % boardCols][
                        randRow = ((GamePlay.random.nextInt() >>> 1)) % boardRows] != -1);
                tileGrid[randCol][randRow] = typeIdx;
            }
        }

        // Reset timers for the new board
        gameTimer.startMillis = Midlet.lastFrameTime;
        matchTimer.startMillis = -1;

        // Reset move count
        moveCount = 0;
        moveText = null;

        // Reset cursor to top-left corner
        cursorCol = 0;
        cursorRow = 0;

        // Reset first selected tile
        firstCol = -1;
        firstRow = -1;
        firstState = 0;
        secondCol = -1;
        secondRow = -1;
        secondState = 0;
    }

    // Lazily build the move count text
    private static FontText getMoveText() {
        if (moveText == null || lastMoveCount != moveCount) {
            lastMoveCount = moveCount;
            moveText = new FontText(moveCount + "");
        }
        return moveText;
    }

    public static void update() {
        // Lazy load
        if (tileSprite == null) {
            // Show the coin prompt instead of loading the game
            if (!hasSave) {
                FontText dialogContent = new FontText("");
                dialogContent.append(GameController.getSprite(455));
                dialogContent.append(new FontText(" ^" + GameController.formatCoins(99L)));
                SoftKeyMenu.showDialog(dialogContent, SoftKeyMenu.ACTION_CONFIRM_14, SoftKeyMenu.ACTION_CLEAR_20, 9, 10, (byte) -1, true, true, null, (byte) 0, GameController.getSprite(440));
                GamePlay.changeMode((byte) 1);
                return;
            }
            resumeTimers();
            // lazy allocation
            tileSprite = new Sprite("minigames_memory.bin");
            firstCard = new Sprite("minigames_memory.bin");
            secondCard = new Sprite("minigames_memory.bin");
            final byte[] exclude = {4};
            Inventory.filterItems(GameData.cachedItems, exclude, true);

            state = STATE_START;
            levelNumber = 1;
            levelText = null;
            setupBoard();
            pauseTimers();
        }

        // Initial instruction screen
        if (state == STATE_START) {
            if (Screen.enableHint) {
                // Explain the rules before the player starts
                SoftKeyMenu.showDialog(GameController.getSprite(441), SoftKeyMenu.ACTION_OPEN_MENU_14, (byte) -1, 13, -1, (byte) -1, true, true, null, (byte) 0, GameController.getSprite(440));
                GamePlay.changeMode((byte) 1);
            } else {
                resumeTimers();
            }

            state = STATE_PLAYING;
            return;
        }
        // Main gameplay: cursor movement, tile selection, match checking
        else if (state == STATE_PLAYING) {
            // Toggle pause
            if (KeyInput.menu) {
                KeyInput.reset();
                if (gameTimer.paused) resumeTimers();
                else pauseTimers();
            }
            // Pause and show the leave prompt
            if (KeyInput.action) {
                KeyInput.reset();
                pauseTimers();
                SoftKeyMenu.showDialog(GameController.getSprite(406), SoftKeyMenu.ACTION_CLEAR_20, SoftKeyMenu.ACTION_OPEN_MENU_14, 9, 10, (byte) -1, true, true, null, (byte) 0, GameController.getSprite(440));
                GamePlay.changeMode((byte) 1);
            }

            // Paused: only redraw
            if (gameTimer.paused) {
                GameController.needsRedraw = true;
                return;
            }

            // Handle cursor navigation with arrow keys
            if (KeyInput.left) {
                KeyInput.reset();
                --cursorCol;
                if (cursorCol < 0) cursorCol = 0;
            } else if (KeyInput.right) {
                KeyInput.reset();
                ++cursorCol;
                if (cursorCol > boardCols - 1) cursorCol = boardCols - 1;
            } else if (KeyInput.up) {
                KeyInput.reset();
                --cursorRow;
                if (cursorRow < 0) cursorRow = 0;
            } else if (KeyInput.down) {
                KeyInput.reset();
                ++cursorRow;
                if (cursorRow > boardRows - 1) cursorRow = boardRows - 1;
            }

            // Select a tile when the fire button is pressed
            if (KeyInput.fire) {
                KeyInput.reset();
                if (tileGrid[cursorCol][cursorRow] != -1) {
                    // Records the first tile selection when there is none yet
                    if (firstCol == -1) {
                        firstCol = cursorCol;
                        firstRow = cursorRow;
                        firstState = 1;
                        firstCard.setAnimation(0, false);
                        ++moveCount;
                        moveText = null;
                    }
                    // Records the second tile selection when the first exists
                    else if (secondCol == -1 && (cursorCol != firstCol || cursorRow != firstRow)) {
                        secondCol = cursorCol;
                        secondRow = cursorRow;
                        secondState = 1;
                        secondCard.setAnimation(0, false);
                    }
                }
            }

            // matchTimer is not started yet
            if (matchTimer.startMillis == -1) {
                // Both tiles are selected and revealed
                if (firstCol != -1 && firstState == 1 && firstCard.isAnimationDone() && secondCol != -1 && secondState == 1 && secondCard.isAnimationDone()) {
                    // Save a starting point in time
                    matchTimer.startMillis = Midlet.lastFrameTime;
                }
            }
            // matchTimer is running
            else {
                // Check both revealed tiles after the delay
                if (firstCol != -1 && firstState == 1 && firstCard.isAnimationDone() && secondCol != -1 && secondState == 1 && secondCard.isAnimationDone() && matchTimer.getElapsed() > matchTimeLimit) {
                    // Start the match or mismatch animation
                    if (tileGrid[firstCol][firstRow] == tileGrid[secondCol][secondRow]) {
                        firstState = -2;
                        secondState = -2;
                        firstCard.setAnimation(2, false);
                        secondCard.setAnimation(2, false);
                    } else {
                        firstState = -1;
                        secondState = -1;
                        firstCard.setAnimation(1, false);
                        secondCard.setAnimation(1, false);
                    }
                }

                // Wait for both tile animations to finish
                if (firstCol != -1 && (firstState == -1 || firstState == -2) && firstCard.isAnimationDone()
                        && secondCol != -1 && (secondState == -1 || secondState == -2) && secondCard.isAnimationDone()) {
                    // Check tiles for elimination
                    if (firstState == -2 && secondState == -2) {
                        // Depict tile as cleared (invalid) tile
                        tileGrid[firstCol][firstRow] = -1;
                        tileGrid[secondCol][secondRow] = -1;
                        // Check all boards cleared
                        if (isBoardCleared()) {
                            byte maxLevel = levelTable.getByteKeys()[levelTable.size - 1];
                            // Check there is no next level
                            if (levelNumber > maxLevel) {
                                // Stay on the last level for display
                                --levelNumber;
                                pauseTimers();
                                state = STATE_OVER;
                                // Instant award when played out
                                if (!GameController2.isBitSet(4)) {
                                    GameController2.setBit(4, true);
                                    Alert.enqueue(new Alert(Alert.itemKind22));
                                }
                                return;
                            } else
                                setupBoard();
                        }
                    }
                    // Reset
                    firstCol = -1;
                    firstRow = -1;
                    firstState = 0;
                    secondCol = -1;
                    secondRow = -1;
                    secondState = 0;
                    matchTimer.startMillis = -1;
                }
            }

            // Check gameover
            long remaining = ((int[]) levelTable.getValueObject(levelNumber))[1] - gameTimer.getElapsed();
            if (remaining <= 0) {
                pauseTimers();
                state = STATE_OVER;
                return;
            }
        }
        // Post-game score screen
        else if (state == STATE_OVER) {
            if (KeyInput.anyKey) {
                KeyInput.reset();
                // Return to the options menu
                GameController.setState((byte) 20, GameController.miniGameMenu);
                // Release so the game is loaded again next time
                tileSprite = null;
            }
        }
        // Request screen repaint every frame
        GameController.needsRedraw = true;
    }

    // Advance to the next level if every tile has been cleared
    private static boolean isBoardCleared() {
        int clearedCount = 0;
        // Count cleared tiles
        for (int c = 0; c < boardCols; ++c)
            for (int r = 0; r < boardRows; ++r)
                if (tileGrid[c][r] == -1) ++clearedCount;
        // Count all cleared
        boolean result = clearedCount == boardCols * boardRows;
        if (result) {
            ++levelNumber;
            levelText = null;
            moveText = null;
        }
        return result;
    }

    // Draw the current minigame screen
    public static void render(Graphics graphics) {
        if (tileSprite == null) return;

        if (state == STATE_START) {
        } else if (state == STATE_PLAYING) {
            drawBoard(graphics);
            GameController.drawSoftKeys(graphics, (byte) 6, (byte) -1, (byte) 5);

            if (gameTimer.paused) {
                FontText gamePausedText = GameController.getSprite(428);
                // Centered on screen
                gamePausedText.draw(graphics, (Screen.screenWidth - gamePausedText.getWidth()) >> 1, Screen.screenHeight >> 1);
            }
        } else if (state == STATE_OVER) {
            drawBoard(graphics);
            int cy = Screen.screenHeight - 2 - (GameController.guiImage.frameHeightOf(4) >> 1);
            GameController.guiImage.frame = 4;
            GameController.guiImage.offsetX = 2;
            GameController.guiImage.offsetY = cy;
            GameController.guiImage.draw(graphics);
            getTitleText().drawWithScrollbar(graphics, 0, (Screen.screenHeight - getTitleText().lineCount * FontText.lineHeight) >> 1, true);
        }
    }

    private static FontText getTitleText() {
        if (titleText == null) {
            titleText = new FontText("");
            titleText.append(GameController.getSprite(411));
            titleText.layout(Screen.screenWidth, Screen.screenHeight);
        }
        return titleText;
    }

    private static void drawBoard(Graphics graphics) {
        int tileBorderWidth = tileSprite.frameWidthOf(0);
        int tileBorderHeight = tileSprite.frameHeightOf(0);

        int borderSegmentWidth = tileSprite.frameWidthOf(1);

        int tileAreaWidth = (tileSprite.frameWidthOf(4) << 1) / 3;
        int tileAreaHeight = (tileSprite.frameHeightOf(4) << 1) / 3;

        int tileWidth = tileSprite.frameWidthOf(6);
        int tileHeight = tileSprite.frameHeightOf(6);

        // Round the padding down to an odd number
        int paddingX = tileAreaWidth - (1 - tileAreaWidth % 2);
        int paddingY = tileAreaHeight - (1 - tileAreaHeight % 2);

        // Board size
        int boardWidth = paddingX + ((tileWidth + paddingX) << 2);
        int boardHeight = paddingY + ((tileHeight + paddingY) << 2);

        int boardXi = (Screen.screenWidth - boardWidth) >> 1;
        int boardYi = tileBorderHeight + ((Screen.screenHeight - tileBorderHeight - boardHeight) >> 1);

        // Clear screen
        graphics.setColor(0x44122A);
        graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        graphics.setColor(0x6C2E4F);

        // Tile Area is filled with Rectangle
        graphics.fillRect(boardXi + paddingX, boardYi, boardWidth - (paddingX << 1), boardHeight);
        graphics.fillRect(boardXi, boardYi + paddingY, boardWidth, boardHeight - (paddingY << 1));

        // Draw the board corners
        tileSprite.frame = 3;
        tileSprite.offsetX = boardXi;
        tileSprite.offsetY = boardYi;
        tileSprite.draw(graphics);

        tileSprite.offsetX = boardXi + boardWidth - 1;
        tileSprite.offsetY = boardYi;
        tileSprite.transform = 2;
        tileSprite.draw(graphics);
        tileSprite.transform = 0;

        tileSprite.frame = 4;
        tileSprite.offsetX = boardXi;
        tileSprite.offsetY = boardYi + boardHeight - 1;
        tileSprite.draw(graphics);

        tileSprite.offsetX = boardXi + boardWidth - 1;
        tileSprite.offsetY = boardYi + boardHeight - 1;
        tileSprite.transform = 2;
        tileSprite.draw(graphics);
        tileSprite.transform = 0;

        // Draw the tile backgrounds
        for (int tileX = 0; tileX < boardCols; ++tileX)
            for (int tileY = 0; tileY < boardRows; ++tileY) {
                tileSprite.frame = 6;
                tileSprite.offsetX = boardXi + paddingX + (tileWidth + paddingX) * tileX;
                tileSprite.offsetY = boardYi + paddingY + (tileHeight + paddingY) * tileY;
                tileSprite.draw(graphics);

                // Touching a tile moves the cursor there
                if (Screen.useSoftkeys && KeyInput.touchState == 2 && KeyInput.touchX >= tileSprite.offsetX && KeyInput.touchX < tileSprite.offsetX + tileWidth && KeyInput.touchY >= tileSprite.offsetY && KeyInput.touchY < tileSprite.offsetY + tileHeight) {
                    KeyInput.touchState = 0;
                    cursorCol = tileX;
                    cursorRow = tileY;
                    // Behaves like keyboard fire
                    KeyInput.setKey(53, true);
                }

                if (tileX > 0 && tileY > 0) {
                    tileSprite.frame = 5;
                    tileSprite.offsetX = boardXi + paddingX + (tileWidth + paddingX) * tileX - (paddingX >> 1) - 1;
                    tileSprite.offsetY = boardYi + paddingY + (tileHeight + paddingY) * tileY - (paddingY >> 1) - 1;
                    tileSprite.draw(graphics);
                }
            }

        // Draw animation
        for (int tileX = 0; tileX < 4; ++tileX)
            for (int tileY = 0; tileY < 4; ++tileY) {
                // Draw emblem when showing
                if (tileGrid[tileX][tileY] != -1) {
                    // Position of a fully revealed tile
                    int x = -1;
                    int y = -1;
                    // Draw the first selected tile
                    if (firstCol == tileX && firstRow == tileY) {
                        firstCard.offsetX = boardXi + paddingX + (tileWidth + paddingX) * tileX;
                        firstCard.offsetY = boardYi + paddingY + (tileHeight + paddingY) * tileY;
                        firstCard.draw(graphics);
                        if (firstState == 1 && firstCard.isAnimationDone()) {
                            x = firstCol;
                            y = firstRow;
                        }
                    }
                    // Draw the second selected tile
                    else if (secondCol == tileX && secondRow == tileY) {
                        secondCard.offsetX = boardXi + paddingX + (tileWidth + paddingX) * tileX;
                        secondCard.offsetY = boardYi + paddingY + (tileHeight + paddingY) * tileY;
                        secondCard.draw(graphics);
                        if (secondState == 1 && secondCard.isAnimationDone()) {
                            x = secondCol;
                            y = secondRow;
                        }
                    } else {
                        // Face-down tile
                        tileSprite.frame = 7;
                        tileSprite.offsetX = boardXi + paddingX + (tileWidth + paddingX) * tileX;
                        tileSprite.offsetY = boardYi + paddingY + (tileHeight + paddingY) * tileY;
                        tileSprite.draw(graphics);
                    }

                    // Player should see the icon when reach the final state
                    if (x == tileX && y == tileY) {
                        int iconId = GameData.emblems.getValueInt(tileGrid[tileX][tileY]);
                        if (iconId < 200) {
                            Item.iconSheet1.frame = iconId - 100;
                            Item.iconSheet1.offsetX = boardXi + paddingX + (tileWidth + paddingX) * tileX + (tileWidth >> 1);
                            Item.iconSheet1.offsetY = boardYi + paddingY + (tileHeight + paddingY) * tileY + (tileHeight >> 1);
                            Item.iconSheet1.draw(graphics);
                        } else {
                            Item.iconSheet2.frame = iconId - 200;
                            Item.iconSheet2.offsetX = boardXi + paddingX + (tileWidth + paddingX) * tileX + (tileWidth >> 1);
                            Item.iconSheet2.offsetY = boardYi + paddingY + (tileHeight + paddingY) * tileY + (tileHeight >> 1);
                            Item.iconSheet2.draw(graphics);
                        }
                    }
                }
            }

        // Draw cursor
        // Set cursor color to green
        graphics.setColor(0x00FF00);
        graphics.drawRect(boardXi + paddingX + (tileWidth + paddingX) * cursorCol - 1, boardYi + paddingY + (tileHeight + paddingY) * cursorRow - 1, tileWidth, tileHeight);

        // Draw the top bar
        final int topBarWidth = Screen.screenWidth >> 1;
        int segmentCount = (topBarWidth - tileBorderWidth - tileBorderWidth) / borderSegmentWidth;
        int topBarCenterWidth = tileBorderWidth + tileBorderWidth + segmentCount * borderSegmentWidth;
        int stripXi = (Screen.screenWidth - topBarCenterWidth) >> 1;
        // Left end
        tileSprite.frame = 0;
        tileSprite.offsetX = stripXi;
        tileSprite.offsetY = 0;
        tileSprite.draw(graphics);

        // Right end, mirrored
        tileSprite.offsetX = stripXi + topBarCenterWidth - 1;
        tileSprite.transform = 2;
        tileSprite.draw(graphics);
        tileSprite.transform = 0;

        for (int xi = 0; xi < segmentCount; ++xi) {
            tileSprite.frame = 1;
            tileSprite.offsetX = stripXi + tileBorderWidth + xi * borderSegmentWidth;
            tileSprite.draw(graphics);
        }

        // Limit update rate
        if (timeText == null || hintTimer.getElapsed() > 1000 && !hintTimer.paused) {
            // Align to whole seconds
            hintTimer.startMillis = Midlet.lastFrameTime - (Midlet.lastFrameTime % 1000);

            // Display decreased time
            long timeRemaining = ((int[]) levelTable.getValueObject(levelNumber))[1] - gameTimer.getElapsed();
            // Convert milliseconds to minutes
            // Display the leading zero on the left
            short min = (short) (timeRemaining / 1000 / 60);
            short sec = (short) ((timeRemaining - (min * 1000 * 60)) / 1000);
            timeText = new FontText("" + (min < 10 ? "0" : "") + min + ":" + (sec < 10 ? "0" : "") + sec);
        }
        timeText.draw(graphics, -199, 0);

        if (levelText == null) {
            levelText = new FontText("");
            levelText.append(new FontText("" + levelNumber));
        }
        levelText.draw(graphics, FontText.spaceWidth, 0);
        getMoveText().draw(graphics, Screen.screenWidth - FontText.spaceWidth - getMoveText().getWidth(), 0);
    }

    // Save minigame state to DataOutputStream
    public static void saveState(DataOutputStream out) throws IOException {
        out.writeBoolean(hasSave);
        out.writeBoolean(dirty);
        out.writeLong(savedElapsed);
    }

    public static void loadState(DataInputStream in) throws IOException {
        hasSave = in.readBoolean();
        dirty = in.readBoolean();
        savedElapsed = in.readLong();
    }
}
