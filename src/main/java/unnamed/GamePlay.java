/*
 * Keeps the in-game state in static fields and dispatches on the shared mode byte. changeMode
 * queues and preloads assets, reloads the map and background when the garden variant changes,
 * loads the selected plant's sprites for the modes that show it, and may add a frog to the pot
 * view. The cut-bloom basket lives in parallel arrays indexed by slot. Bouquet mode 20 selects,
 * moves, flips and deletes its blooms, and saveState and loadState write and read them in one
 * fixed order. Mode 12 browses folders and writes a screenshot as a PNG, one slice per frame,
 * until the writer reports 100 percent.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/* The in-game mode hub: GameController's state 12 runs updateMode and render, which hand each frame to
 * the screen of the current mode. changeMode loads the mode's assets and builds the scene it needs, and
 * leaves the key state alone, since callers replay keys into the new mode. */
public final class GamePlay {
    // Alerts are dequeued and drawn on the greenhouse map, so their dialog returns there
    public static final byte MODE_DIALOG = 19;

    /**
     * Read by updateMode and render on every frame; changeMode sets it and ignores negative
     * values.
     */
    public static byte mode = 0;
    /**
     * Null until startNewGame builds it; changeMode, loadSpriteSets and currentMount check for
     * null, but modes 5, 8 and 19 and saveShot use it directly.
     */
    public static EmptyItem garden = null;
    public static Random random = new Random();

    public static Sprite sceneMenuSheet = null;
    public static Sprite clickItemSheet = null;
    public static Sprite staticItemSheet = null;
    /**
     * initPlay builds all four sheets; sproutSheet's frames are square, with their side taken from
     * the status image's height.
     */
    public static Sprite sproutSheet = null;
    // Placements on the map, and fixed ones on the pot view (kind 10 in state 1 is the money frog)
    public static MultiTypeMap spriteList = new MultiTypeMap((byte) 1, (byte) 5, 4);
    /**
     * changeMode adds the frog here; updateMode walks it from the end so that a removal does not
     * skip the next entry.
     */
    public static MultiTypeMap sproutList = new MultiTypeMap((byte) 1, (byte) 5, 4);
    public static boolean mirrored = false;

    /**
     * Holds the text edited in rename mode 8; a menu key there passes its text to the mounted
     * plant's setName.
     */
    public static HintPanel hintPanel = null;
    /**
     * The mode that rename mode 8 returns to, on both confirm and cancel.
     */
    public static byte renameReturn = 6;
    /**
     * The mode that status mode 7 returns to on any key.
     */
    public static byte statusReturn = 6;
    /**
     * The mode that leaveMenu returns to when the menu was opened as mode 10.
     */
    public static byte itemMenuReturn = 4;
    /**
     * saveShot paints only the current pot when this is 1, and the whole garden otherwise.
     */
    public static byte viewType = 0;

    public static int pendingCount = 0;
    public static int pendingTotal = 0;
    /**
     * The three flags are written and read by saveState and loadState, and clearFlags sets all of
     * them back to true.
     */
    public static boolean saveFlag3 = true;
    public static boolean saveFlag4 = true;
    public static boolean saveFlag5 = true;
    public static long frogDayStart = -1L;
    public static long frogCheckTime = -1L;
    public static byte frogsToday = 0;
    /**
     * changeMode compares this with frogShown, so a new value here adds one frog the next time the
     * pot view opens.
     */
    public static long lastFrogTime = -1L;

    // The basket of cut blooms, one entry per plant slot; placed entries make up the bouquet
    public static final boolean[] basketUsed = new boolean[200];
    /**
     * A slot's plant, time, type, transform, placed flag and position mean something only while
     * basketUsed holds for the same index.
     */
    public static final byte[] basketPlant = new byte[200];
    public static final long[] basketTime = new long[200];
    private static final byte[] basketType = new byte[200];
    /**
     * A Graphics.drawRegion transform; rotateSelected flips bit 1 of it.
     */
    private static final byte[] basketTransform = new byte[200];
    private static final boolean[] basketPlaced = new boolean[200];
    /**
     * basketX and basketY are the bloom's centre on screen and are used only while basketPlaced is
     * set.
     */
    private static final short[] basketX = new short[200];
    private static final short[] basketY = new short[200];
    /**
     * -1 means no bloom is selected; beginMove, releaseSelected, deleteSelected and rotateSelected
     * do nothing to the arrays then.
     */
    private static int basketSelected = -1;
    /**
     * While set, arrow keys move the selected bloom instead of changing the selection.
     */
    private static boolean basketMoving = false;

    /**
     * The garden variant whose map and background were last loaded; starting at -1 forces a load
     * on the first changeMode after a garden exists.
     */
    private static byte sceneVariant = -1;
    /**
     * The plant whose sprites were last loaded, so returning to the same plant skips the reload
     * unless assets were preloaded again.
     */
    private static Plant scenePlant = null;
    /**
     * The lastFrogTime value that has already become a placement; loadState sets it to the loaded
     * value so a restored time adds no frog.
     */
    private static long frogShown = -1L;
    private static GameScreen panelScreen = null;
    private static boolean panelForceRepaint = false;
    /**
     * enterPanel sets these three, and mode 2 paints panelScreen and goes back to panelReturn on
     * any key.
     */
    private static byte panelReturn = 4;
    private static Image shotImage = null;
    private static FileConnection shotFile = null;
    /**
     * A non-null shotOut means a PNG write is in progress; render shows only its percentage and
     * updateBrowser only writes rows.
     */
    private static DataOutputStream shotOut = null;

    /**
     * Switches to mode m and prepares it, in this order: queue and preload assets, then reload the
     * map or background, then plant sprites, the frog and the shared bloom sprites. It finishes by
     * asking for a redraw.
     */
    public static void changeMode(byte m) {
        if (m < 0) {
            return;
        }
        mode = m;
        // While the loading screen (state 7) runs, its progress bar stays pending
        if (GameController.screenState != 7) {
            AssetCache.clearPending();
        }
        loadSpriteSets(m);
        boolean reloaded = false;
        // reloaded records that assets were just preloaded, so the background and the plant
        // sprites below are rebuilt even when nothing else changed.
        if (AssetCache.hasPendingLoads()) {
            AssetCache.preloadAll();
            reloaded = true;
        }
        if (garden != null && garden.variant != sceneVariant) {
            sceneVariant = garden.variant;
            EmptyItem.loadCurrentMap();
            GameScreen.loadBackground();
        } else if (reloaded && garden != null) {
            GameScreen.loadBackground();
        }
        // Modes that show the selected plant: the panel, the pot view, status, the map and the
        // bouquet.
        if (m == 2 || m == 5 || m == 7 || m == 19 || m == 20) {
            Plant mount = currentMount();
            if (mount != null && (mount != scenePlant || reloaded)) {
                mount.loadSprites();
            }
            scenePlant = mount;
        }
        // Adds at most one frog per new lastFrogTime. Example with a 240-pixel screen: a
        // non-negative random number modulo 208, plus 16, gives an x from 16 to 223, and y is half
        // the screen height.
        if (m == 5 && lastFrogTime != frogShown) {
            frogShown = lastFrogTime;
            Sprite frog = new Sprite("cursors.bin");
            sproutList.put(sproutList.getFreeKey(), new Placement((byte) 10, frog,
                    (random.nextInt() >>> 1) % (Screen.screenWidth - 32) + 16, Screen.screenHeight >> 1));
        }
        if (m == 20) {
            // paintBouquet draws blooms from Plant.sharedSprites, which this loads.
            Plant.loadSharedSprites();
        }
        GameController.needsRedraw = true;
    }

    /**
     * Returns null when there is no garden, no current unit, or nothing selected in that unit;
     * otherwise the unit's mount.
     */
    private static Plant currentMount() {
        if (garden == null || garden.getCurrentUnit() == null || garden.getCurrentUnit().getSelected() == null) {
            return null;
        }
        return garden.getCurrentUnit().getMount();
    }

    /**
     * Handles one frame of input for the current mode. Mode 0 moves straight to the map, and modes
     * with no case here (11, 15, 16, 17) do nothing.
     */
    public static void updateMode() {
        switch (mode) {
            case 0:
                changeMode((byte) 19);
                return;
            case 1:
                SoftKeyMenu.handleInput();
                return;
            case 2:
                if (KeyInput.anyKey || KeyInput.action) {
                    KeyInput.reset();
                    changeMode(panelReturn);
                }
                return;
            case 3:
                ItemGrid.update();
                return;
            case 4:
                ItemListScreen.handleInput();
                return;
            case 5:
                garden.getCurrentUnit().tick();
                // Walking backwards means removeValue only shifts entries that have already been
                // checked.
                for (int j = sproutList.size - 1; j >= 0; j--) {
                    Placement p = (Placement) sproutList.getObjectValues()[j];
                    if (p.state == 4 && p.sprite.isAnimationDone()) {
                        sproutList.removeValue(p);
                    }
                }
                return;
            case 6:
            case 10:
                ScreenManager.update();
                if (KeyInput.anyKey) {
                    KeyInput.reset();
                    ScreenManager.activateSelected();
                } else if (KeyInput.action) {
                    KeyInput.reset();
                    leaveMenu();
                }
                return;
            case 7:
                if (KeyInput.anyKey || KeyInput.action) {
                    KeyInput.reset();
                    changeMode(statusReturn);
                }
                return;
            case 8:
                if (KeyInput.menu) {
                    KeyInput.reset();
                    garden.getCurrentUnit().getMount().setName(hintPanel.text);
                    changeMode(renameReturn);
                } else if (KeyInput.action && KeyInput.lastKey != Screen.deleteKeyCode) {
                    KeyInput.reset();
                    changeMode(renameReturn);
                } else {
                    hintPanel.update();
                }
                // Redraws on every frame so that the caret blink in hintPanel shows.
                GameController.needsRedraw = true;
                return;
            case 9:
                GameController.updateResultMenu();
                return;
            case 12:
                updateBrowser();
                return;
            case 13:
                SnakeGame.update();
                return;
            case 14:
                MemoryGame.update();
                return;
            case 18:
                BluetoothSync.update();
                return;
            case 19:
                garden.update();
                return;
            case 20:
                updateBouquet();
                return;
        }
    }

    /**
     * Picks the mode to leave an open menu for. Mode 10 always returns to itemMenuReturn;
     * otherwise the choice follows the kind of menu now open, and the bouquet menus (48 and 49) go
     * back to mode 20.
     */
    private static void leaveMenu() {
        byte kind = ScreenManager.getCurrentKind();
        if (mode == 10) {
            changeMode(itemMenuReturn);
        } else if (kind == ScreenManager.COMMAND_44) {
            ScreenManager.open(ScreenManager.COMMAND_45, (byte) -1);
        } else if (kind == ScreenManager.COMMAND_48 || kind == ScreenManager.COMMAND_49) {
            changeMode((byte) 20);
        } else if (kind == ScreenManager.COMMAND_46 || kind == ScreenManager.COMMAND_47) {
            changeMode((byte) 5);
        } else {
            changeMode((byte) 19);
        }
    }

    /**
     * Draws one frame of the current mode; any mode without its own case gets only the menu
     * background.
     */
    public static void render(Graphics g) {
        switch (mode) {
            case 1:
                GameController.drawMenuBackground(g);
                SoftKeyMenu.paint(g);
                return;
            case 2:
                panelScreen.paint(g, panelForceRepaint);
                panelScreen.paintHeader(g, 0, true);
                GameController.drawButtonRow(g, -1, -1, 8);
                return;
            case 3:
                GameController.drawMenuBackground(g);
                ItemGrid.paint(g);
                return;
            case 4:
                GameController.drawMenuBackground(g);
                ItemListScreen.paint(g);
                return;
            case 5:
                garden.getCurrentUnit().paint(g, true);
                return;
            case 6:
            case 10:
                GameController.drawMenuBackground(g);
                ScreenManager.paint(g);
                GameController.drawButtonRow(g, 7, -1, 8);
                return;
            case 7:
                GameController.drawMenuBackground(g);
                paintStatus(g);
                GameController.drawButtonRow(g, -1, -1, 8);
                return;
            case 8:
                GameController.drawMenuBackground(g);
                GameController.getSprite(GameData.itemStates.getValueInt(ScreenManager.COMMAND_15)).draw(g, -199, FontText.fontHeight >> 1);
                hintPanel.draw(g, 32, Screen.screenHeight >> 2, true);
                if (HintPanel.isToggled()) {
                    hintPanel.drawKeyboard(g, (Screen.screenHeight >> 2) + (FontText.lineHeight << 1));
                }
                GameController.drawButtonRow(g, 13, -1, 12);
                return;
            case 9:
                GameController.paintResultScreen(g);
                return;
            case 12:
                GameController.drawMenuBackground(g);
                // Only the progress percentage is shown while the screenshot is being written.
                if (shotOut != null) {
                    FontText.drawText(g, PngWriter.getProgressPercent() + "%", -199, Screen.screenHeight >> 1);
                    return;
                }
                FileBrowser.paint(g);
                // The back button is hidden at the root folder, where the action key leaves the
                // browser instead.
                GameController.drawButtonRow(g, "/".equals(FileBrowser.currentPath) ? -1 : 7, -1, 8);
                return;
            case 13:
                SnakeGame.paint(g);
                return;
            case 14:
                MemoryGame.render(g);
                return;
            case 18:
                BluetoothSync.render(g);
                return;
            case 19:
                garden.paint(g);
                return;
            case 20:
                GameController.drawMenuBackground(g);
                paintBouquet(g);
                GameController.drawButtonRow(g, 7, -1, 8);
                return;
            default:
                GameController.drawMenuBackground(g);
        }
    }

    /**
     * Shows sprite 27 when no plant is selected. Otherwise it draws the label, then health and age
     * a double line lower, then the score, each a line apart.
     */
    private static void paintStatus(Graphics g) {
        Plant mount = currentMount();
        int y = FontText.fontHeight >> 1;
        if (mount == null) {
            GameController.getSprite(27).draw(g, -199, y);
            return;
        }
        mount.getLabel().draw(g, -199, y);
        y += FontText.lineHeight << 1;
        mount.getHealthLabel().draw(g, -199, y);
        y += FontText.lineHeight;
        mount.getAgeLabel().draw(g, -199, y);
        y += FontText.lineHeight;
        FontText.drawText(g, "" + mount.getScore(), -199, y);
    }

    /**
     * The garden is built only once; later calls reset the inventory and data but keep the
     * existing garden.
     */
    public static void startNewGame() {
        Inventory.init();
        GameData.updateAll();
        if (garden == null) {
            garden = new EmptyItem().initForPlayer((byte) 5, false);
        }
        changeMode((byte) 19);
    }

    public static void initPlay() {
        PlantPart.loadInstances();
        // Where a plant may grow, around its root: half the screen to each side, up to half the screen high
        Plant.viewBounds = new int[] { 8 - (Screen.screenWidth >> 1), (Screen.screenWidth >> 1) - 8, -4, Screen.screenHeight >> 1 };
        Item.loadIcons();
        Item.loadItemIcons();
        GameScreen.initControls();
        ScreenManager.initMenus();
        staticItemSheet = new Sprite("greenhouse_static_items.bin");
        clickItemSheet = new Sprite("greenhouse_click_items.bin");
        sceneMenuSheet = new Sprite("greenhouse_scene_menu.bin");
        // Both images must already be in AssetCache, or getHeight fails on null.
        Image status = (Image) AssetCache.getCached("plant_status_icons.png");
        sproutSheet = new Sprite(status, status.getHeight(), status.getHeight());
        Image actions = (Image) AssetCache.getCached("action_menu.png");
        ItemGrid.actionIcons = new Sprite(actions, actions.getHeight(), actions.getHeight());
    }

    public static void resumeGame() {
        // Menu and mini-game modes 0 and 13 to 15 are not resumed; they go back to the map, while
        // any other mode just redraws.
        if (mode == 0 || mode >= 13 && mode <= 15) {
            changeMode((byte) 19);
        } else {
            GameController.needsRedraw = true;
        }
    }

    /**
     * Queues every asset that mode m and the current garden need: the common files, the mini-game
     * set if any, the background, each unit's figure, the selected plant's gene parts and part
     * file 2 of each plant in the basket.
     */
    public static void loadSpriteSets(byte m) {
        AssetCache.queueAssets(GameData.assetFiles);
        // A mini-game's assets stay while its game is set up, so that its dialogs (mode 1) keep its sprites
        if (m == 13 || SnakeGame.snakeSprite != null) {
            AssetCache.queueAssets(GameData.snakeFiles);
        } else if (m == 14 || MemoryGame.tileSprite != null) {
            AssetCache.queueAssets(GameData.memoryFiles);
        } else if (m == 15) {
            AssetCache.queueAssets(GameData.butterflyFiles);
        }
        // Variant 20 uses the second background and all other variants the first.
        AssetCache.queueAsset(garden != null && garden.variant == 20 ? "bg_2.bin" : "bg_1.bin");
        if (garden != null) {
            for (int i = 0; i < garden.units.length; i++) {
                GameScreen unit = garden.units[i];
                if (unit != null && unit.getSelected() != null && unit.getMount() != null && unit.getMount().figureName != null) {
                    AssetCache.queueAsset(unit.getMount().figureName);
                }
            }
            Plant mount = currentMount();
            if (mount != null) {
                // Each of the four genes names a plant, and its part file is picked by the gene's
                // index; -1 means no gene.
                for (int b = 0; b < 4; b++) {
                    if (mount.genes[b] != -1) {
                        AssetCache.queueAsset(GameData.plantNames[mount.genes[b]] + GameData.plantPartFiles[b]);
                    }
                }
            }
        }
        for (int i = 0; i < basketUsed.length; i++) {
            if (basketUsed[i]) {
                AssetCache.queueAsset(GameData.plantNames[basketPlant[i]] + GameData.plantPartFiles[2]);
            }
        }
        AssetCache.hasPendingLoads();
    }

    /**
     * Writes three flags, the frog fields and a count, then 18 bytes for each used slot. Example:
     * three blooms take 28 + 2 + 3 × 18 = 84 bytes.
     */
    public static void saveState(DataOutputStream out) throws IOException {
        out.writeBoolean(saveFlag3);
        out.writeBoolean(saveFlag4);
        out.writeBoolean(saveFlag5);
        out.writeLong(frogDayStart);
        out.writeLong(frogCheckTime);
        out.writeByte(frogsToday);
        out.writeLong(lastFrogTime);
        // The count goes first so that loadState knows how many entries follow.
        short used = 0;
        for (int i = 0; i < basketUsed.length; i++) {
            if (basketUsed[i]) {
                used++;
            }
        }
        out.writeShort(used);
        for (int i = 0; i < basketUsed.length; i++) {
            if (basketUsed[i]) {
                out.writeShort(i);
                out.writeByte(basketPlant[i]);
                out.writeByte(basketType[i]);
                out.writeByte(basketTransform[i]);
                out.writeLong(basketTime[i]);
                out.writeBoolean(basketPlaced[i]);
                out.writeShort(basketX[i]);
                out.writeShort(basketY[i]);
            }
        }
    }

    /**
     * Reads the fields in exactly the order saveState writes them; any other order would misread
     * every later value.
     */
    public static void loadState(DataInputStream in) throws IOException {
        saveFlag3 = in.readBoolean();
        saveFlag4 = in.readBoolean();
        saveFlag5 = in.readBoolean();
        frogDayStart = in.readLong();
        frogCheckTime = in.readLong();
        frogsToday = in.readByte();
        lastFrogTime = in.readLong();
        frogShown = lastFrogTime;
        // Frees every slot first, so that slots missing from the stream stay free.
        for (int i = 0; i < basketUsed.length; i++) {
            basketUsed[i] = false;
        }
        for (int n = in.readShort(); n > 0; n--) {
            int i = in.readShort();
            basketUsed[i] = true;
            basketPlant[i] = in.readByte();
            basketType[i] = in.readByte();
            basketTransform[i] = in.readByte();
            basketTime[i] = in.readLong();
            basketPlaced[i] = in.readBoolean();
            basketX[i] = in.readShort();
            basketY[i] = in.readShort();
        }
        // The old selection may now point to a free slot, so it is cleared.
        basketSelected = -1;
        basketMoving = false;
    }

    public static void clearFlags() {
        saveFlag3 = saveFlag4 = saveFlag5 = true;
    }

    /**
     * Fills the first free slot as an unplaced bloom, so it appears in the basket row; returns
     * false when all 200 slots are used.
     */
    public static boolean addToBasket(byte partIndex, byte partType, byte partTransform) {
        for (int i = 0; i < basketUsed.length; i++) {
            if (!basketUsed[i]) {
                basketUsed[i] = true;
                basketPlant[i] = partIndex;
                basketType[i] = partType;
                basketTransform[i] = partTransform;
                basketTime[i] = Midlet.lastFrameTime;
                basketPlaced[i] = false;
                return true;
            }
        }
        return false;
    }

    /* Starts moving the selected bloom, putting it in the middle of the bouquet first if it was in the basket row. */
    public static void beginMove(boolean moving) {
        if (basketSelected == -1) {
            return;
        }
        // A bloom entering the bouquet starts at the screen centre, for example (120, 160) on a
        // 240 by 320 screen.
        if (!basketPlaced[basketSelected]) {
            basketPlaced[basketSelected] = true;
            basketX[basketSelected] = (short) (Screen.screenWidth >> 1);
            basketY[basketSelected] = (short) (Screen.screenHeight >> 1);
        }
        // With false, the bloom is only placed and arrow keys keep changing the selection.
        basketMoving = moving;
    }

    /* Takes the selected bloom out of the bouquet, back to the basket row. */
    public static void releaseSelected() {
        // Keeps the selection, so the bloom stays highlighted in the row.
        if (basketSelected != -1) {
            basketPlaced[basketSelected] = false;
        }
        basketMoving = false;
    }

    /**
     * Frees the slot and drops the selection, so the next arrow press starts the search from -1.
     */
    public static void deleteSelected() {
        if (basketSelected != -1) {
            basketUsed[basketSelected] = false;
        }
        basketSelected = -1;
        basketMoving = false;
    }

    public static void rotateSelected() {
        if (basketSelected != -1) {
            // XOR with 2 swaps TRANS_NONE and TRANS_MIRROR, and likewise TRANS_ROT180 and
            // TRANS_MIRROR_ROT180, so two presses restore the bloom.
            basketTransform[basketSelected] ^= 2;
        }
    }

    public static void clearPlaced() {
        clearBasket(true);
    }

    public static void clearUnplaced() {
        clearBasket(false);
    }

    /**
     * Frees every slot whose placed flag equals placed; slots that are already free are simply
     * written again. The selection is dropped because it may have been freed.
     */
    private static void clearBasket(boolean placed) {
        for (int i = 0; i < basketUsed.length; i++) {
            if (basketPlaced[i] == placed) {
                basketUsed[i] = false;
            }
        }
        basketSelected = -1;
        basketMoving = false;
    }

    /* Shows the bouquet alone: no bloom is selected. */
    public static void switchToBouquet() {
        basketSelected = -1;
        basketMoving = false;
        changeMode((byte) 20);
    }

    public static void onPlantsUpdated() {
    }

    /**
     * Starts an empty text when list is null, and otherwise puts " ^- " before the item. Example:
     * joining a and then b gives a, " ^- ", b.
     */
    public static FontText joinText(FontText list, FontText item) {
        if (list == null) {
            list = new FontText("");
        } else {
            list.append(new FontText(" ^- "));
        }
        return list.append(item);
    }

    /**
     * Only records the panel and selects its unit; the caller still has to switch to mode 2.
     */
    public static void enterPanel(GameScreen screen, boolean forceRepaint, byte returnMode) {
        panelScreen = screen;
        panelForceRepaint = forceRepaint;
        panelReturn = returnMode;
        garden.selectUnit(screen);
    }

    /**
     * Runs one bouquet frame. Menu opens 48 with no selection and 49 with one, then mode 6, and
     * leaveMenu brings both back here. Fire toggles moving, and action returns to the map.
     */
    private static void updateBouquet() {
        if (KeyInput.menu) {
            KeyInput.reset();
            ScreenManager.open(basketSelected == -1 ? ScreenManager.COMMAND_48 : ScreenManager.COMMAND_49, (byte) -1);
            changeMode((byte) 6);
        } else if (KeyInput.fire) {
            KeyInput.reset();
            if (basketMoving) {
                basketMoving = false;
            } else {
                beginMove(true);
            }
        } else if (KeyInput.action) {
            KeyInput.reset();
            changeMode((byte) 19);
        } else if (basketMoving) {
            // Keys are not reset here, so a held arrow moves the bloom 2 pixels every frame, kept
            // within 0 and the screen size.
            int dx = KeyInput.left ? -2 : KeyInput.right ? 2 : 0;
            int dy = KeyInput.up ? -2 : KeyInput.down ? 2 : 0;
            basketX[basketSelected] = (short) Math.max(0, Math.min(Screen.screenWidth, basketX[basketSelected] + dx));
            basketY[basketSelected] = (short) Math.max(0, Math.min(Screen.screenHeight, basketY[basketSelected] + dy));
        } else if (KeyInput.left || KeyInput.right) {
            boolean right = KeyInput.right;
            KeyInput.reset();
            for (int n = 1; n <= basketUsed.length; n++) {
                // Adding twice the length keeps the value non-negative before the modulo. Example:
                // from -1, right gives (−1 + 400 + 1) % 200 = 0, and left from 0 gives 199. When
                // no slot is used, the selection stays as it was.
                int i = (basketSelected + 2 * basketUsed.length + (right ? n : -n)) % basketUsed.length;
                if (basketUsed[i]) {
                    basketSelected = i;
                    break;
                }
            }
        }
        GameController.needsRedraw = true;
    }

    /**
     * Blooms that are not placed line up left to right, three lines above the bottom. Example with
     * widths 10 and 14: the centres are at 13 and 29, and the row ends at 40. Slots whose plant
     * has no shared sprite are skipped.
     */
    private static void paintBouquet(Graphics g) {
        int rowX = 8;
        int rowY = Screen.screenHeight - FontText.lineHeight * 3;
        for (int i = 0; i < basketUsed.length; i++) {
            if (!basketUsed[i] || Plant.sharedSprites == null || Plant.sharedSprites[basketPlant[i]] == null) {
                continue;
            }
            PlantPart part = PlantPart.instances[basketPlant[i]];
            byte[] ref = part.getPartIndex(basketType[i]);
            // rect holds x, y, width and height of the bloom in its plant's sheet, as drawRegion
            // takes them.
            int[] rect = part.partData[ref[0]][ref[1]];
            int x = basketPlaced[i] ? basketX[i] : rowX + (rect[2] >> 1);
            int y = basketPlaced[i] ? basketY[i] : rowY;
            if (!basketPlaced[i]) {
                rowX += rect[2] + 4;
            }
            g.drawRegion(Plant.sharedSprites[basketPlant[i]].image, rect[0], rect[1], rect[2], rect[3], basketTransform[i], x, y,
                    Graphics.HCENTER | Graphics.VCENTER);
            if (i == basketSelected) {
                // The selection frame sits one pixel outside the bloom, red while moving and white
                // otherwise.
                g.setColor(basketMoving ? 0xFF0000 : 0xFFFFFF);
                g.drawRect(x - (rect[2] >> 1) - 1, y - (rect[3] >> 1) - 1, rect[2] + 1, rect[3] + 1);
            }
        }
    }

    /**
     * Runs one frame of the file browser. While a shot is being written, it writes a slice of rows
     * each frame, and at 100 percent it closes the file and shows message 146 in mode 1.
     */
    private static void updateBrowser() {
        GameController.needsRedraw = true;
        if (shotOut != null) {
            PngWriter.writeRows(shotImage, shotOut);
            if (PngWriter.getProgressPercent() == 100) {
                closeShot();
                SoftKeyMenu.showWithFlags(GameController.getSprite(146), SoftKeyMenu.ACTION_DEFAULT, (byte) -1, 8, -1, (byte) 6, true, true);
                changeMode((byte) 1);
            }
            return;
        }
        // Nothing is done until FileBrowser has a menu again; opening or leaving a folder sets it
        // to null.
        if (FileBrowser.menu == null) {
            return;
        }
        FileBrowser.menu.handleInput();
        String path = FileBrowser.currentPath;
        if (KeyInput.menu) {
            KeyInput.reset();
            if (!"/".equals(path)) {
                saveShot(path);
            }
        } else if (KeyInput.anyKey) {
            KeyInput.reset();
            String name = (String) FileBrowser.listStore.getObjectValues()[FileBrowser.menu.getSelected()];
            if ("..".equals(name)) {
                leaveFolder();
            } else if (name.endsWith("/")) {
                // Example: at the root "/", folder "e:/" becomes "e:/", and from there "photos/"
                // becomes "e:/photos/".
                FileBrowser.currentPath = ("/".equals(path) ? "" : path) + name;
                FileBrowser.menu = null;
            }
        } else if (KeyInput.action) {
            KeyInput.reset();
            if ("/".equals(path)) {
                changeMode((byte) 6);
            } else {
                leaveFolder();
            }
        }
    }

    /**
     * The search starts before the trailing slash. Example: "e:/photos/" finds index 2 and becomes
     * "e:/", while "e:/" finds nothing and becomes "/".
     */
    private static void leaveFolder() {
        String path = FileBrowser.currentPath;
        int cut = path.lastIndexOf('/', path.length() - 2);
        FileBrowser.currentPath = cut == -1 ? "/" : path.substring(0, cut + 1);
        FileBrowser.menu = null;
    }

    /* Paints what the screenshot shows (viewType 1: the current pot) and starts writing it as a PNG into the folder. */
    private static void saveShot(String path) {
        shotImage = Image.createImage(Screen.screenWidth, Screen.screenHeight);
        Graphics g = shotImage.getGraphics();
        if (viewType == 1) {
            garden.getCurrentUnit().paint(g, false);
        } else {
            garden.paint(g);
        }
        try {
            // The name uses the frame time in seconds modulo 100000. Example: 1234567890 ms gives
            // "shot34567.png".
            shotFile = (FileConnection) Connector.open("file://localhost/" + path + "shot" + Midlet.lastFrameTime / 1000L % 100000L + ".png");
            shotFile.create();
            shotOut = shotFile.openDataOutputStream();
            PngWriter.writePngHeader(shotOut);
        } catch (Exception e) {
            // On any failure the partial file is closed, message 172 is shown, and the browser
            // gives way to mode 1.
            closeShot();
            SoftKeyMenu.showWithFlags(GameController.getSprite(172), SoftKeyMenu.ACTION_DEFAULT, (byte) -1, 8, -1, (byte) 12, true, true);
            changeMode((byte) 1);
        }
    }

    /**
     * Errors while closing are ignored, and the fields are still set to null, so render and
     * updateBrowser leave the writing state.
     */
    private static void closeShot() {
        try {
            if (shotOut != null) {
                shotOut.close();
            }
            if (shotFile != null) {
                shotFile.close();
            }
        } catch (IOException e) {
        }
        shotOut = null;
        shotFile = null;
        shotImage = null;
    }
}
