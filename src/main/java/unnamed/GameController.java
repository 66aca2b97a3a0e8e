/*
 * Runs the game's screen state machine: a byte screenState selects both the input handling in
 * updateState and the drawing in paintScreen, and setState records the outgoing state and list so
 * a page can later return to them. Start-up runs from reading the application properties through
 * logo images, a language choice, a splash and a stepwise loading sequence to the main menu. From
 * there, menus lead to settings, help pages, mini games, a purchase flow and the gameplay state
 * 12. The class also writes and restores the saved game, formats coin amounts with the configured
 * multiplier and currency label, computes a capped rating, and draws the shared animated menu
 * background, progress bar and bottom button row. Every field is static and shared with GamePlay,
 * GameController2, ItemCatalog and the other game classes, so call order between update and paint
 * matters.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import phone.Midlet;

public final class GameController {

    /**
     * Passed to ItemCatalog.purchase together with the text typed into the option panel when state
     * 110 is confirmed with the menu key.
     */
    private static String wapSiteUrl = "http://wap.game.example";
    /**
     * Opened by the seventh main menu entry; if the platform accepts the request, the game loop is
     * stopped.
     */
    private static String loadUrl = "http://content.example/load/2";
    /**
     * Name of the application property that, when present and non-empty, replaces
     * GameData.phonePrefix.
     */
    private static String wapNumberProperty = "WAP-Number-Sample";
    public static String ratingsUrl = "http://ratings.example:8080/ratings";
    /**
     * Becomes true only at the end of readAppProperties, after the first state has been set.
     */
    public static boolean started = false;
    /**
     * Not used for game logic here; it is only carried through the full settings block of a save
     * and restored from it.
     */
    private static boolean extraFlag = false;
    /**
     * Time of the first full save, written into every full save afterwards; zero means not yet
     * set, and a loaded zero is replaced by the current time.
     */
    private static long saveTimestamp = 0;

    /**
     * Logo shown in state 2; null means the next logo file must be loaded.
     */
    private static Sprite logoImage = null;
    /**
     * Number appended to "logo" to form the next file name, counting up from 0 after each
     * successful load.
     */
    private static int logoIndex = 0;
    /**
     * Frame time when the current logo appeared; each logo is shown for 2500 ms after it.
     */
    private static long logoStartTime = 0;

    /**
     * Set by state changes, animations and input handling; paintScreen clears it before drawing,
     * and animated branches set it again.
     */
    public static boolean needsRedraw = true;
    public static boolean inputEnabled = true;
    public static Sprite guiImage = null;
    public static Sprite medalsImage = null;

    /**
     * Placeholder shown when the MIDlet-Version property is missing; the value is later appended
     * to text 37.
     */
    public static String versionText = "?.?.?";
    /**
     * List that receives input in updateState; null for states that handle keys themselves.
     */
    private static ScrollList currentScreen = null;
    /**
     * Restored together with previousState when a text page or the purchase panel is closed.
     */
    public static ScrollList previousScreen = null;

    /**
     * Current screen state; the same byte value drives both updateState and paintScreen.
     */
    public static byte screenState = 0;
    public static byte previousState;

    /**
     * Profile bits stored as the last int of a version 2 save and merged into
     * GameController2.profileBits on load.
     */
    private static int savedProfileBits = 0;
    /**
     * Text for state 13; it is lower-cased and laid out once, the first time that state is
     * painted.
     */
    private static String pendingText = null;

    /**
     * Cached layout of pendingText, built on the first paint of state 13 and reused afterwards.
     */
    private static FontText loadingText = null;

    /**
     * Set when the second game menu page opens; it adds a left button label on the text page and
     * lets a key press open a forum page instead of only closing it.
     */
    private static boolean pageOffersLink = false;

    /**
     * Text centered on screen in states 14 and 16; it is laid out only while its maxLineWidth is
     * still zero.
     */
    public static FontText bannerSprite = null;
    public static String plusSign = "+";

    /**
     * Text entry panel of state 110; its text is what gets submitted on purchase.
     */
    public static HintPanel optionMenu = null;
    /**
     * Top of the prompt text in state 110, computed by showPurchaseMenu.
     */
    private static int menuY = 0;
    /**
     * Baseline below which the option panel is drawn, one line height further down; computed
     * together with menuY.
     */
    private static int menuBaseY = 0;
    /**
     * Left edge that centers the option panel horizontally; e.g. width 112 on a 176 pixel screen
     * gives 32.
     */
    private static int menuX = 0;

    private static FontText pageTitle = null;
    private static FontText pageText = null;

    /**
     * Half the screen height, computed during loading and used to center the banner vertically.
     */
    private static int centerY;

    private static ScrollList languageMenu = null;
    public static ScrollList mainMenuList = null;
    public static ScrollList miniGameMenu = null;
    private static ScrollList confirmMenu = null;
    private static ScrollList settingsMenu = null;
    private static ScrollList helpMenu = null;
    public static ScrollList gameMenu = null;
    private static ScrollList currencyMenu = null;

    /**
     * All localized texts, one FontText per record of texts_<language>.bin; every numeric index
     * into this array refers to a record position in that file.
     */
    public static FontText[] sprites = null;
    /**
     * Created only on devices without softkeys; drawn in front of the left and right button labels
     * to name the keys that replace them.
     */
    private static FontText leftSymbol = null;
    private static FontText rightSymbol = null;

    private static Sprite splashImage = null;
    /**
     * Last time the progress bar advanced its animation frame; starts at the frame time when the
     * class is initialized.
     */
    private static long lastProgressTime = Midlet.lastFrameTime;
    private static Sprite progressBarImage = null;

    public static ItemCatalog catalog = null;
    /**
     * Set when state 16 has been painted at least once; together with threadPending it gates the
     * start of LoaderTask.
     */
    private static boolean threadAllowed = false;
    /**
     * Set by state 108 and cleared when the loader thread is started, so each request starts
     * exactly one thread.
     */
    private static boolean threadPending = false;
    /**
     * Layered background image whose frames 0 to 4 are drawn by drawMenuBackground.
     */
    private static Sprite menuBackground = null;
    public static int dragStartY = 0;
    /**
     * Records the flag read by loadSaveDataChecked; it is reset to false at the start of each
     * loadState.
     */
    private static boolean alreadyLoadedFlag = false;
    /**
     * Loading progress from 0 to 100 that also selects the next step of runLoadingStep; the steps
     * used are 0, 85, 90, 95 and 100.
     */
    private static int loadStep = 0;
    /**
     * Gap in pixels between the screen edges and the button row or language frame.
     */
    private static byte margin = 1;
    /**
     * Sub-page of the result screen: 0 is the reward list, 1 the prize message, and -1 before any
     * prize has been shown.
     */
    public static byte subScreen = -1;
    /**
     * Game mode to go back to when the result screen closes, captured by showPrizeMessage.
     */
    public static byte returnState = -1;
    /**
     * Index of the extra fourth entry of the result menu, which opens the purchase panel instead
     * of buying a catalog item.
     */
    private static short lastOption = -1;

    /**
     * Balance in base units before the display multiplier is applied; change it only through
     * setCoins so the cached text is dropped.
     */
    private static long coins = 98L;
    private static ScrollList resultMenu = null;
    /**
     * Result menu entry chosen last; used as the index into ItemCatalog.keys for the purchase.
     */
    public static byte selectedIndex = 0;
    /**
     * While true, a key press in state 14 returns to gameplay; once false it returns to the main
     * menu.
     */
    public static boolean waitingInput = true;
    /**
     * Top y of the prize message, chosen so the laid out text is centered vertically.
     */
    private static int textY = 0;
    /**
     * Set by showPrizeMessage; in state 14 it makes the next key press be replayed as a menu press
     * in the game screen.
     */
    private static boolean showFeedback = false;
    /**
     * Up to three stored strings, each saved as a byte length followed by its bytes.
     */
    public static final String[] storedStrings = { "", "", "" };
    /**
     * Number of entries of storedStrings in use; fewer than three adds the fourth entry to the
     * result menu.
     */
    public static short storedCount = 0;
    /**
     * Currency text added to every formatted amount; readAppProperties may replace it.
     */
    private static String currencyLabel = " sim";
    /**
     * True puts the currency label after the number, false before it.
     */
    private static boolean currencyAfter = true;
    /**
     * Display scale in percent: 100 shows amounts unchanged, 150 shows 7 as 10.
     */
    private static int multiplier = 100;
    /**
     * Cached balance text; null means it must be rebuilt from coins on next use.
     */
    private static FontText coinsText = null;
    private static FontText messageText = null;

    /**
     * Reads the application properties once at start-up, keeping each default when a property is
     * missing or empty, then enters state 1 so the next paint clears the screen and starts the
     * logos.
     */
    public static void readAppProperties() {
        String version;
        if ((version = Midlet.instance.getAppProperty("MIDlet-Version")) == null || version == "") {
            versionText = "?.?.?";
        } else {
            versionText = version;
        }

        String multiplying;
        if ((multiplying = ((MIDlet) Midlet.instance).getAppProperty("Ingame-Multiplying")) != null && multiplying != "") {
            try {
                // A value that is not a whole number is ignored and the multiplier keeps its
                // default of 100.
                multiplier = Integer.parseInt(multiplying);
            } catch (Exception e) {
            }
        }
        String backCurrency;
        if ((backCurrency = ((MIDlet) Midlet.instance).getAppProperty("Ingame-BackCurrency")) != null && backCurrency != "") {
            // Only the exact value 1 places the label after the amount; any other value puts it in
            // front.
            currencyAfter = backCurrency.equals("1");
        }
        String currency;
        if ((currency = ((MIDlet) Midlet.instance).getAppProperty("Ingame-Currency")) != null && currency != "") {
            // Must follow the BackCurrency check because the leading space depends on it: a
            // currency "coins" placed after the amount becomes " coins", so formatCoins(5) gives
            // "5 coins" at multiplier 100.
            currencyLabel = (currencyAfter ? " " : "") + currency;
        }
        String phone;
        if ((phone = ((MIDlet) Midlet.instance).getAppProperty(wapNumberProperty)) != null && phone != "") {
            GameData.phonePrefix = phone;
        }
        // State 1 paints a cleared screen and then moves on to the logo state 2.
        setState((byte) 1, null);
        started = true;
    }

    /**
     * Treats Midlet.lastFrameTime as milliseconds, takes the whole hours modulo 24 with no time
     * zone offset, and returns true from hour 8 up to but excluding hour 20; e.g. 9 h 30 min past
     * a day boundary gives hour 9 and true, 20 h 00 gives false.
     */
    public static boolean isDaytime() {
        long hour;
        return (hour = Midlet.lastFrameTime / 3600000L % 24L) >= 8L && hour < 20L;
    }

    /**
     * Does one slice of loading per call and returns overall progress from 0 to 100; state 7 calls
     * it once per painted frame, so steps 0, 85, 90 and 95 run in that order across frames until
     * 100 is reached.
     */
    private static int runLoadingStep() {
        switch (loadStep) {
            case 0: {
                // Called on every pass of step 0, before the next asset is taken from the cache
                // queue.
                GamePlay.loadSpriteSets(GamePlay.mode);
                int percent;
                // Asset loading fills the first 85 percent: a report of 40 percent gives 40 * 85 /
                // 100 = 34, and only a report of 100 moves on to the texts.
                if ((percent = AssetCache.loadNextAsset()) == 100) {
                    loadStep = 85;
                    return 85;
                }
                return 0 + percent * 85 / 100;
            }
            case 85: {
                // Texts must exist before the menus of the later steps are built from sprites; if
                // the file can't be read, the language choice is cleared and loading aborts with
                // an exception.
                if (!loadTexts("texts_" + Screen.currentLanguage() + ".bin")) {
                    Screen.languageIndex = -1;
                    throw new RuntimeException("No lang: " + Screen.currentLanguage());
                }
                // Text 37 gets the version and text 38 appended; it is the body of the last game
                // menu page.
                sprites[37].append(new FontText(versionText + " ^"));
                sprites[37].append(sprites[38]);
                // Without softkeys the button labels get key symbols in front, created here once
                // the texts are available.
                if (Screen.noSoftkeys) {
                    leftSymbol = new FontText("*:");
                    rightSymbol = new FontText("#:");
                }
                loadStep = 90;
                break;
            }
            case 90: {
                // Step 90 builds the other menus and the catalog; step 95 then builds every list
                // of this class from the loaded texts.
                GameController2.initMenus();
                ItemCatalog.init();
                catalog = new ItemCatalog();
                loadStep = 95;
                break;
            }
            case 95: {
                guiImage = new Sprite("gui.bin");
                GameScreen.groundTiles = new Sprite("bg_shared.bin");
                Image medals = (Image) AssetCache.getCached("medals.png");
                // Medal frames are square, as wide as the image is tall, so an image 20 pixels
                // high holds one medal per 20 pixels of width.
                medalsImage = new Sprite(medals, medals.getHeight(), medals.getHeight());
                // The phone prefix is appended to text 30, the prompt shown above the option panel
                // in state 110.
                sprites[30].append(new FontText(" " + GameData.phonePrefix));
                centerY = Screen.screenHeight >> 1;
                mainMenuList = new ScrollList(new FontText[] {
                        sprites[85],
                        sprites[84],
                        sprites[171],
                        sprites[2],
                        sprites[3],
                        sprites[4],
                        sprites[130],
                        sprites[5],
                        sprites[6] });
                mainMenuList.setOrigin((short) -1, (short) -2);
                mainMenuList.disableItem(1, false);
                miniGameMenu = new ScrollList(new FontText[] {
                        sprites[172],
                        sprites[174]
                });
                miniGameMenu.setHeader(sprites[171]);
                miniGameMenu.setOrigin((short) -1, (short) -2);
                confirmMenu = new ScrollList(new FontText[] {
                        sprites[9],
                        sprites[10]
                });
                confirmMenu.setOrigin((short) -1, (short) -2);
                settingsMenu = new ScrollList(new FontText[] {
                        sprites[288],
                        sprites[517],
                        sprites[23],
                        sprites[25]
                });
                settingsMenu.setOrigin((short) -1, (short) -2);
                settingsMenu.setChoices(0, new FontText[] {
                        sprites[86],
                        sprites[85]
                });
                // Choice 0 means the intro is on; the settings handler maps the cycled index back
                // the same way.
                settingsMenu.setChoiceIndex(0, Screen.showIntro ? 0 : 1);
                settingsMenu.setChoices(1, new FontText[] {
                        sprites[21],
                        sprites[20]
                });
                // For hints and vibration choice 1 means on and choice 0 means off.
                settingsMenu.setChoiceIndex(1, Screen.enableHint ? 1 : 0);
                settingsMenu.setChoices(2, new FontText[] {
                        sprites[21],
                        sprites[20]
                });
                settingsMenu.setChoiceIndex(2, Screen.vibrate ? 1 : 0);
                FontText[] languageLabels = new FontText[Screen.languages.length];
                for (int n = 0; n < Screen.languages.length; n++) {
                    languageLabels[n] = new FontText(Screen.languages[n]);
                }
                settingsMenu.setChoices(3, languageLabels);
                // The language choice starts on the current language index.
                settingsMenu.setChoiceIndex(3, Screen.languageIndex);
                helpMenu = new ScrollList(new FontText[] {
                        sprites[358],
                        sprites[360],
                        sprites[362],
                        sprites[364],
                        sprites[366],
                        sprites[368],
                        sprites[2]
                });
                helpMenu.setOrigin((short) -1, (short) -2);
                gameMenu = new ScrollList(new FontText[] {
                        sprites[14],
                        sprites[15],
                        sprites[16],
                        sprites[17]
                });
                gameMenu.setOrigin((short) -1, (short) -2);
                currencyMenu = new ScrollList(new FontText[] {
                        sprites[41],
                        sprites[42],
                        sprites[43]
                });
                currencyMenu.setHeader(sprites[40]);
                currencyMenu.setOrigin((short) -1, (short) -2);
                // Any currency entry whose catalog name is exactly the single character 0 is shown
                // disabled.
                for (int n = 0; n < ItemCatalog.names.length; n++) {
                    if (ItemCatalog.names[n].length() == 1 && ItemCatalog.names[n].charAt(0) == '0') {
                        currencyMenu.disableItem(n, false);
                    }
                }
                int hintWidth;
                // Panel width is eleven line heights, capped at screen width minus 64; e.g. line
                // height 14 on a 176 pixel screen gives 154, capped to 112.
                if ((hintWidth = FontText.lineHeight * 11) >= Screen.screenWidth - 64) {
                    hintWidth = Screen.screenWidth - 64;
                }
                optionMenu = new HintPanel(plusSign, hintWidth, -1, true);
                menuX = Screen.screenWidth - hintWidth >> 1;
                menuBackground = new Sprite("menu.bin");
                // A new game and play state are set up before the result menu is built and the
                // mode is changed.
                GamePlay.startNewGame();
                GamePlay.initPlay();
                buildResultMenu();
                loadStep = 100;
                break;
            }
        }
        // Runs on the call that finishes step 95 and on any later call, since no step matches 100.
        if (loadStep == 100) {
            GamePlay.changeMode((byte) 0);
        }
        return loadStep;
    }

    /**
     * Records the outgoing state and list so a page can return with setState(previousState,
     * previousScreen), and asks for a repaint; once state 13 has been entered, every later change
     * is ignored, so its text stays until the 0 key stops the loop.
     */
    public static void setState(byte state, ScrollList screen) {
        if (screenState == 13) {
            return;
        }
        previousState = screenState;
        screenState = state;
        previousScreen = currentScreen;
        currentScreen = screen;
        needsRedraw = true;
    }

    /**
     * Advances the game one frame: it lets plants grow while the garden mode runs, lets the
     * current list handle navigation, then acts on the state; when a list is shown and anyKey is
     * set, the press counts as accepting the list's selection and input is reset before the
     * switch.
     */
    public static void updateState() {
        // Plants grow only in mode 5 and while neither GameController2 nor catalog loading is
        // busy.
        if (GamePlay.garden != null && !GameController2.busy && !ItemCatalog.loading && GamePlay.mode == 5) {
            Plant.updateAll();
        }
        // State 17 is handled entirely by GameController2, so the shared list handling below is
        // skipped.
        if (screenState == 17) {
            GameController2.update();
            return;
        }
        boolean accepted = false;
        if (currentScreen != null) {
            if (currentScreen.isAnimating()) {
                needsRedraw = true;
            }
            if (!(accepted = KeyInput.anyKey)) {
                currentScreen.handleInput();
            } else {
                needsRedraw = true;
                KeyInput.reset();
            }
        }
        switch (screenState) {

            // During the logos the action key quits, and any other key skips ahead to state 3.
            case 2:
                if (KeyInput.action) {
                    KeyInput.reset();
                    Midlet.stopLoop();
                    return;
                } else if (KeyInput.anyKey) {
                    KeyInput.reset();
                    setState((byte) 3, null);
                    return;
                }
                break;
            case 3: {
                // Game data is reset and records saved before fonts load; with several languages
                // and none chosen, the language list is shown using the fallback fonts, otherwise
                // the language font is loaded and the splash state 6 follows.
                GameController2.resetGame();
                GameController2.saveRecords(false);
                if (Screen.languageIndex == -1 && Screen.languages.length > 1) {
                    FontText.loadFonts(new String[] { "en.fnt", "num.fnt" }, 3);
                    FontText[] labels = new FontText[Screen.languages.length];
                    for (int n = 0; n < labels.length; n++) {
                        labels[n] = new FontText(Screen.languages[n]);
                    }
                    languageMenu = new ScrollList(labels);
                    languageMenu.setOrigin((short) -1, (short) -2);
                    setState((byte) 4, languageMenu);
                } else {
                    if (Screen.languages.length == 1) {
                        // A single language is chosen automatically so currentLanguage is valid
                        // when fonts and texts are loaded.
                        Screen.languageIndex = 0;
                    }
                    FontText.loadFonts(new String[] { "en.fnt", "num.fnt",
                            Screen.currentLanguage() + ".fnt" }, 3);
                    setState((byte) 6, null);
                }
                KeyInput.reset();
                return;
            }
            case 4:
                if (accepted) {
                    // The accepted list entry becomes the language and is saved before its font is
                    // loaded.
                    Screen.languageIndex = (byte) languageMenu.getSelected();
                    GameController2.saveRecords(false);
                    // A missing font clears the language choice and stops with an exception.
                    if (!FontText.loadFont(Screen.currentLanguage() + ".fnt")) {
                        Screen.languageIndex = -1;
                        throw new RuntimeException("Font " + Screen.currentLanguage() + ".fnt not inited!");
                    }
                    setState((byte) 6, null);
                    return;
                }
                break;
            // While the splash and loading run, only quitting is possible.
            case 6:
            case 7:
                if (KeyInput.action) {
                    KeyInput.reset();
                    Midlet.stopLoop();
                    return;
                }
                break;
            case 8:
                if (accepted) {
                    KeyInput.reset();
                    // Entries 0 and 1 start a new game, 2 opens the mini games, 3 state 17, 4
                    // settings, 5 help, 6 opens loadUrl, 7 the game menu, and any other index asks
                    // to quit.
                    switch (mainMenuList.getSelected()) {
                        case 0:
                            GamePlay.startNewGame();
                            needsRedraw = true;
                            setState((byte) 12, null);
                            return;
                        case 1:
                            GamePlay.startNewGame();
                            needsRedraw = true;
                            setState((byte) 12, null);
                            return;
                        case 2:
                            setState((byte) 20, miniGameMenu);
                            return;
                        case 3:
                            setState((byte) 17, null);
                            return;
                        case 4:
                            setState((byte) 18, settingsMenu);
                            return;
                        case 5:
                            setState((byte) 10, helpMenu);
                            return;
                        case 6:
                            // The main menu is set first so that, when the platform refuses the
                            // URL, the menu is simply drawn again.
                            setState((byte) 8, mainMenuList);
                            if (Midlet.openUrl(loadUrl)) {
                                Midlet.stopLoop();
                                return;
                            }
                            needsRedraw = true;
                            return;
                        case 7:
                            setState((byte) 109, gameMenu);
                            return;
                        default:
                            setState((byte) 9, confirmMenu);
                            // The quit question header is set each time, since the same
                            // confirmation list is also used by state 19.
                            confirmMenu.setHeader(sprites[11]);
                            confirmMenu.setOrigin((short) -1, (short) -2);
                            return;
                    }
                } else if (KeyInput.action) {
                    KeyInput.reset();
                    GamePlay.resumeGame();
                    needsRedraw = true;
                    setState((byte) 12, null);
                    return;
                }
                break;
            case 9:
                if (accepted) {
                    // Entry 0 of the confirmation list confirms quitting; any other entry goes
                    // back to the main menu.
                    if (confirmMenu.getSelected() == 0) {
                        Midlet.stopLoop();
                        return;
                    }
                    setState((byte) 8, mainMenuList);
                    return;
                } else if (KeyInput.action) {
                    KeyInput.reset();
                    setState((byte) 8, mainMenuList);
                    return;
                }
                break;
            case 10:
                if (accepted) {
                    KeyInput.reset();
                    // Entry i shows title sprites[358 + 2i] with body sprites[359 + 2i]; e.g.
                    // entry 2 uses 362 and 363.
                    switch (helpMenu.getSelected()) {
                        case 0:
                            showTextPage(sprites[358], sprites[359]);
                            return;
                        case 1:
                            showTextPage(sprites[360], sprites[361]);
                            return;
                        case 2:
                            showTextPage(sprites[362], sprites[363]);
                            return;
                        case 3:
                            showTextPage(sprites[364], sprites[365]);
                            return;
                        case 4:
                            showTextPage(sprites[366], sprites[367]);
                            return;
                        case 5:
                            showTextPage(sprites[368], sprites[369]);
                            return;
                        case 6:
                            // The medals page draws its text with the medal image as FontText's
                            // icon set.
                            FontText.icons = medalsImage;
                            showTextPage(sprites[2], sprites[370]);
                            return;
                        default:
                            throw new RuntimeException("Unknown subhelp");
                    }
                } else if (KeyInput.action) {
                    KeyInput.reset();
                    setState((byte) 8, mainMenuList);
                    // The help list is reset to its first entry so it opens there next time.
                    helpMenu.select(0);
                    return;
                }
                break;
            case 12:
                GamePlay.updateMode();
                return;
            case 13:
                // Key code 48 is the 0 key of the MIDP key codes; it is the only way out of state
                // 13.
                if (KeyInput.lastKey == 48) {
                    Midlet.stopLoop();
                    return;
                }
                break;
            case 14:
                if (KeyInput.anyKey) {
                    KeyInput.reset();
                    // While waiting for input the press returns to gameplay; otherwise it returns
                    // to the main menu.
                    if (waitingInput) {
                        waitingInput = false;
                        setState((byte) 12, null);
                        if (showFeedback) {
                            // replay the key press in the game screen
                            KeyInput.anyKey = true;
                            KeyInput.menu = true;
                            showFeedback = false;
                            // The game mode handles the replayed press in the same frame, so the
                            // press that closed the message also reaches the game.
                            GamePlay.updateMode();
                        }
                    } else {
                        setState((byte) 8, mainMenuList);
                    }
                    return;
                }
                break;
            case 15:
                // Up and down scroll the page by one line and keep the page open.
                if (KeyInput.down) {
                    needsRedraw = true;
                    pageText.scrollLine(false);
                    return;
                } else if (KeyInput.up) {
                    needsRedraw = true;
                    pageText.scrollLine(true);
                    return;
                } else if (!KeyInput.action) {
                    // Without a link offer, keys other than up, down and action are ignored.
                    if (!pageOffersLink || !(KeyInput.anyKey || KeyInput.fire)) {
                        break;
                    }
                    pageOffersLink = false;
                    KeyInput.reset();
                    // The previous screen is restored first so that, if the platform refuses the
                    // URL, that screen is drawn again.
                    setState(previousState, previousScreen);
                    if (Midlet.openUrl("http://content.example/forum/37-93-1")) {
                        Midlet.stopLoop();
                        return;
                    }
                    needsRedraw = true;
                    return;
                } else {
                    // The action key closes the page and drops the link offer, returning to the
                    // state that opened it.
                    pageOffersLink = false;
                    KeyInput.reset();
                    setState(previousState, previousScreen);
                    return;
                }
            case 16:
                // LoaderTask starts only after state 108 requested it and state 16 has been
                // painted, so the banner is on screen before the thread runs.
                if (!threadPending || !threadAllowed) {
                    break;
                }
                threadPending = false;
                LoaderTask loader = new LoaderTask();
                Thread thread;
                (thread = new Thread(loader)).start();
                return;
            case 18:
                if (accepted) {
                    // Each accepted press cycles the chosen entry to its next value and applies it
                    // at once; saving happens only when leaving with the action key.
                    switch (settingsMenu.getSelected()) {
                        case 0:
                            Screen.showIntro = settingsMenu.nextChoice(0) == 0;
                            return;
                        case 1:
                            Screen.enableHint = settingsMenu.nextChoice(1) == 1;
                            return;
                        case 2:
                            // Turning vibration on gives a 500 ms vibration as a preview.
                            if (Screen.vibrate = settingsMenu.nextChoice(2) == 1) {
                                Midlet.vibrate(500);
                                return;
                            }
                            return;
                        case 3:
                            Screen.languageIndex = settingsMenu.nextChoice(3);
                            return;
                        default:
                            setState((byte) 8, mainMenuList);
                            return;
                    }
                } else if (KeyInput.action) {
                    KeyInput.reset();
                    setState((byte) 8, mainMenuList);
                    // The settings list is reset to its first entry and the records are saved when
                    // the screen is left.
                    settingsMenu.select(0);
                    GameController2.saveRecords(false);
                    return;
                }
                break;
            case 19:
                if (accepted) {
                    // Entry 0 starts a new game; any other entry returns to the main menu.
                    if (confirmMenu.getSelected() == 0) {
                        GamePlay.startNewGame();
                        setState((byte) 12, null);
                        return;
                    }
                    setState((byte) 8, mainMenuList);
                    return;
                } else if (KeyInput.action) {
                    KeyInput.reset();
                    setState((byte) 8, mainMenuList);
                    return;
                }
                break;
            case 20:
                if (accepted) {
                    KeyInput.reset();
                    // Entries 0 and 1 switch to game modes 13 and 14 and show gameplay.
                    switch (miniGameMenu.getSelected()) {
                        case 0:
                            GamePlay.changeMode((byte) 13);
                            setState((byte) 12, null);
                            return;
                        case 1:
                            GamePlay.changeMode((byte) 14);
                            setState((byte) 12, null);
                            return;
                        case 2:
                            GamePlay.changeMode((byte) 15);
                            setState((byte) 12, null);
                            break;
                    }
                } else if (KeyInput.action) {
                    KeyInput.reset();
                    setState((byte) 8, mainMenuList);
                    return;
                } else {
                    break;
                }
                return;
            case 108:
                // Sets screenState directly instead of calling setState, so previousState still
                // holds the state before 108 when the banner appears.
                threadPending = true;
                bannerSprite = sprites[27];
                screenState = 16;
                needsRedraw = true;
                return;
            case 109:
                if (accepted) {
                    KeyInput.reset();
                    // Entry 1 opens its page with the link offer, entry 2 opens the purchase
                    // panel, and entries 0 and 3 show plain pages.
                    switch (gameMenu.getSelected()) {
                        case 0:
                            showTextPage(sprites[14], sprites[35]);
                            return;
                        case 1:
                            showTextPage(sprites[15], sprites[36]);
                            pageOffersLink = true;
                            return;
                        case 2:
                            showPurchaseMenu();
                            return;
                        case 3:
                            showTextPage(sprites[17], sprites[37]);
                            return;
                        default:
                            setState((byte) 8, mainMenuList);
                            return;
                    }
                } else if (KeyInput.action) {
                    KeyInput.reset();
                    setState((byte) 8, mainMenuList);
                    gameMenu.select(0);
                    return;
                }
                break;
            case 110:
                // The menu key submits the typed text and shows the waiting banner through state
                // 108.
                if (KeyInput.menu) {
                    KeyInput.reset();
                    waitingInput = false;
                    ItemCatalog.purchase(optionMenu.text, wapSiteUrl);
                    setState((byte) 108, null);
                    return;
                } else if (KeyInput.action && KeyInput.lastKey != Screen.deleteKeyCode) {
                    KeyInput.reset();
                    setState(previousState, previousScreen);
                    return;
                } else {
                    optionMenu.update();
                    return;
                }
            case 111:
                if (accepted) {
                    // Buys the catalog key of the selected currency entry in the catalog's
                    // category.
                    ItemCatalog.purchase(ItemCatalog.keys[currencyMenu.getSelected()], ItemCatalog.category);
                    setState((byte) 108, null);
                    return;
                } else if (KeyInput.action) {
                    KeyInput.reset();
                    setState((byte) 8, mainMenuList);
                    return;
                }
                break;
        }
    }

    /**
     * Fills the screen with one solid color, tiles frame 0 down the full height, draws frame 1
     * once at the top, then draws three scrolling layers of frames 2, 3 and 4 that move one tile
     * height every 10, 6 and 3 seconds; it always sets needsRedraw so the motion keeps repainting.
     */
    public static void drawMenuBackground(Graphics graphics) {
        graphics.setColor(4446636);
        graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        menuBackground.frame = 0;
        menuBackground.offsetX = 0;
        int tileSize = menuBackground.frameHeightOf(0);
        // One extra row covers the remainder: a 50 pixel tile on a 208 pixel screen gives 208 / 50
        // + 1 = 5 rows.
        int rowCount = Screen.screenHeight / tileSize + 1;
        for (int row = 0; row < rowCount; row++) {
            menuBackground.offsetY = row * tileSize;
            menuBackground.draw(graphics);
        }
        menuBackground.frame = 1;
        menuBackground.offsetX = 0;
        menuBackground.offsetY = 0;
        menuBackground.draw(graphics);
        int tileSize2 = menuBackground.frameHeightOf(2);
        // Moving layers get one more tile of rows so the gap left by the offset at the top is
        // covered.
        int rowCount2 = (Screen.screenHeight + tileSize2) / tileSize2 + 1;
        menuBackground.frame = 2;
        menuBackground.offsetX = 0;
        for (int row2 = 0; row2 < rowCount2; row2++) {
            // The offset runs from minus one tile towards 0 over 10 seconds; e.g. tile 40 at 2500
            // ms into the cycle gives 2500 * 40 / 10000 - 40 = -30, so the rows move down.
            int offset2 = (int) ((Midlet.lastFrameTime % 10000) * tileSize2 / 10000 - tileSize2);
            menuBackground.offsetY = row2 * tileSize2 + offset2;
            menuBackground.draw(graphics);
        }
        int tileSize3 = menuBackground.frameHeightOf(3);
        int rowCount3 = (Screen.screenHeight + tileSize3) / tileSize3 + 1;
        menuBackground.frame = 3;
        menuBackground.offsetX = 0;
        for (int row3 = 0; row3 < rowCount3; row3++) {
            int offset3 = (int) ((Midlet.lastFrameTime % 6000) * tileSize3 / 6000 - tileSize3);
            menuBackground.offsetY = row3 * tileSize3 + offset3;
            menuBackground.draw(graphics);
        }
        int tileSize4 = menuBackground.frameHeightOf(4);
        int rowCount4 = (Screen.screenHeight + tileSize4) / tileSize4 + 1;
        menuBackground.frame = 4;
        menuBackground.offsetX = 0;
        for (int row4 = 0; row4 < rowCount4; row4++) {
            int offset4 = (int) ((Midlet.lastFrameTime % 3000) * tileSize4 / 3000 - tileSize4);
            // Frame 4 subtracts the offset and one tile, so this layer moves up; e.g. tile 40 at
            // 1500 ms into the 3000 ms cycle gives offset -20 and a first row at 0 - 40 + 20 =
            // -20.
            menuBackground.offsetY = (row4 * tileSize4) - (tileSize4) - offset4;
            menuBackground.draw(graphics);
        }
        needsRedraw = true;
    }

    /**
     * Draws the current state; several states also move the start-up sequence on here, so painting
     * and state changes are interleaved with updateState.
     */
    public static void paintScreen(Graphics graphics) {
        needsRedraw = true;
        if (true) {
            needsRedraw = false;
            switch (screenState) {
                case 1:
                    graphics.setColor(0);
                    graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                    graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                    // State 1 only clears the screen once and hands over to the logo state.
                    setState((byte) 2, null);
                    return;
                case 2:
                    if (logoImage != null) {
                        // Each logo is drawn centered for 2500 ms after it was loaded, then
                        // released so the next one is loaded.
                        if (Midlet.lastFrameTime - logoStartTime > 2500L) {
                            logoImage = null;
                        } else {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                            logoImage.frame = 0;
                            logoImage.offsetX = Screen.screenWidth - logoImage.frameWidthOf(0) >> 1;
                            logoImage.offsetY = Screen.screenHeight - logoImage.frameHeightOf(0) >> 1;
                            logoImage.draw(graphics);
                        }
                    }
                    if (logoImage == null) {
                        // The previous logo is released before the next image is loaded.
                        System.gc();
                        String logoName = "logo" + logoIndex + ".png";
                        try {
                            // Only this file is queued and preloaded, so the cache holds it when
                            // getCached is called.
                            AssetCache.clearPending();
                            AssetCache.queueAsset(logoName);
                            AssetCache.preloadAll();
                            Image image = (Image) AssetCache.getCached(logoName);
                            logoImage = new Sprite(image, image.getWidth(), image.getHeight());
                            logoStartTime = Midlet.lastFrameTime;
                            logoIndex++;
                        } catch (Exception e) {
                        }
                        // The first logo file that can't be loaded ends the sequence; e.g. with
                        // logo0 and logo1 present, the failure on logo2 moves to state 3.
                        if (logoImage == null) {
                            setState((byte) 3, null);
                        }
                        return;
                    }
                    break;
                case 4:
                    graphics.setColor(3276800);
                    graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                    graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                    graphics.setColor(6553600);
                    // The inner frame is inset by one font height plus the margin on every side.
                    int inset = FontText.fontHeight + margin;
                    graphics.fillRect(inset, inset, Screen.screenWidth - (inset << 1), Screen.screenHeight - (inset << 1));
                    languageMenu.paint(graphics);
                    return;
                case 6: {
                    System.gc();
                    AssetCache.clearPending();
                    AssetCache.queueAsset("splash.png");
                    AssetCache.preloadAll();
                    // The splash is drawn only once; it is kept for the loading state only when
                    // Screen.redrawSplash is set.
                    if (splashImage == null) {
                        Image image = (Image) AssetCache.getCached("splash.png");
                        AssetCache.addDrawable(splashImage = new Sprite(image, image.getWidth(), image.getHeight()));
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                        splashImage.frame = 0;
                        splashImage.offsetX = Screen.screenWidth - splashImage.frameWidthOf(0) >> 1;
                        splashImage.offsetY = Screen.screenHeight - splashImage.frameHeightOf(0) >> 1;
                        splashImage.draw(graphics);
                        if (!Screen.redrawSplash) {
                            splashImage = null;
                        }
                    }
                    setState((byte) 7, null);
                    return;
                }
                case 7: {
                    // One loading step per frame; the splash is redrawn under the progress bar
                    // while it is kept.
                    int loadPercent = runLoadingStep();
                    if (splashImage != null) {
                        splashImage.frame = 0;
                        splashImage.offsetX = Screen.screenWidth - splashImage.frameWidthOf(0) >> 1;
                        splashImage.offsetY = Screen.screenHeight - splashImage.frameHeightOf(0) >> 1;
                        splashImage.draw(graphics);
                    }
                    drawProgressBar(graphics, loadPercent, -1);
                    if (loadPercent == 100) {
                        // The splash is drawn a last time and released once loading completes.
                        if (splashImage != null) {
                            splashImage.frame = 0;
                            splashImage.offsetX = Screen.screenWidth - splashImage.frameWidthOf(0) >> 1;
                            splashImage.offsetY = Screen.screenHeight - splashImage.frameHeightOf(0) >> 1;
                            splashImage.draw(graphics);
                            splashImage = null;
                        }
                        // Passing through state 5 leaves previousState at 5 and previousScreen
                        // null when the first real screen appears.
                        setState((byte) 5, null);
                        // With the intro setting on, the main menu comes first; otherwise play
                        // starts directly.
                        if (Screen.showIntro) {
                            setState((byte) 8, mainMenuList);
                        } else {
                            setState((byte) 12, null);
                        }
                        return;
                    } else {
                        needsRedraw = true;
                        return;
                    }
                }
                case 8:
                    drawMenuBackground(graphics);
                    mainMenuList.paint(graphics);
                    int rightIndex = 85;
                    int leftIndex = 7;
                    Graphics gfx = graphics;
                    // The main menu shows text 7 on the left and text 85 on the right, with no
                    // center label.
                    drawButtonRow(graphics, leftIndex, -1, rightIndex);
                    return;
                case 9:
                case 19:
                    drawMenuBackground(graphics);
                    confirmMenu.paint(graphics);
                    drawButtonRow(graphics, 7, -1, 8);
                    return;
                case 10:
                    drawMenuBackground(graphics);
                    sprites[4].draw(graphics, -199, FontText.fontHeight >> 1);
                    helpMenu.paint(graphics);
                    drawButtonRow(graphics, 7, -1, 8);
                    return;
                case 12:
                    GamePlay.render(graphics);
                    return;
                case 13:
                    graphics.setColor(255);
                    graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                    graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                    // The text is laid out to the full screen only on the first paint, then
                    // reused.
                    if (loadingText == null) {
                        loadingText = new FontText(pendingText.toLowerCase());
                        loadingText.layout(Screen.screenWidth, Screen.screenHeight);
                    }
                    loadingText.drawScrollable(graphics, 0, 0);
                    break;
                case 14:
                case 16:
                    drawMenuBackground(graphics);
                    // A zero width means the banner has not been laid out yet; the width is screen
                    // width minus four spaces.
                    if (bannerSprite.maxLineWidth == 0) {
                        bannerSprite.layout(Screen.screenWidth - (FontText.spaceWidth << 2), 0);
                    }
                    // Centered on both axes: width 176 and line width 100 give x 38, and three
                    // lines of 14 around centerY 104 give y 104 - 21 = 83.
                    bannerSprite.drawFrom(graphics, Screen.screenWidth - bannerSprite.maxLineWidth >> 1, centerY - (bannerSprite.lineCount * FontText.lineHeight >> 1),
                            bannerSprite.maxLineWidth);
                    if (screenState != 16) {
                        drawButtonRow(graphics, 13, -1, -1);
                        return;
                    } else {
                        // Painting state 16 allows the loader thread to start on the next update,
                        // after the banner is visible.
                        threadAllowed = true;
                        return;
                    }
                case 15:
                    drawMenuBackground(graphics);
                    pageTitle.draw(graphics, -199, FontText.fontHeight >> 1);
                    // The body starts below the title, 10 pixels from the left edge, and is drawn
                    // scrollable.
                    pageText.drawScrollable(graphics, 10, 5 + (FontText.fontHeight >> 1) + FontText.lineHeight);
                    // The left label appears only while the page offers its link.
                    drawButtonRow(graphics, pageOffersLink ? 26 : -1, -1, 8);
                    return;
                case 17:
                    drawMenuBackground(graphics);
                    GameController2.paint(graphics);
                    return;
                case 18:
                    drawMenuBackground(graphics);
                    sprites[3].draw(graphics, -199, FontText.fontHeight >> 1);
                    settingsMenu.paint(graphics);
                    drawButtonRow(graphics, 7, -1, 8);
                    return;
                case 20:
                    drawMenuBackground(graphics);
                    miniGameMenu.paint(graphics);
                    drawButtonRow(graphics, 7, -1, 8);
                    return;
                case 109:
                    drawMenuBackground(graphics);
                    sprites[5].draw(graphics, -199, FontText.fontHeight >> 1);
                    gameMenu.paint(graphics);
                    drawButtonRow(graphics, 7, -1, 8);
                    return;
                case 110:
                    drawMenuBackground(graphics);
                    sprites[30].drawFrom(graphics, Screen.screenWidth - sprites[30].maxLineWidth >> 1, menuY, sprites[30].maxLineWidth);
                    // The panel sits one line below menuBaseY, at the centered menuX.
                    optionMenu.draw(graphics, menuX, menuBaseY + FontText.lineHeight, true);
                    rightIndex = 12;
                    leftIndex = 13;
                    gfx = graphics;
                    drawButtonRow(graphics, leftIndex, -1, rightIndex);
                    // The on-screen keyboard is drawn only while HintPanel reports it toggled.
                    if (HintPanel.isToggled()) {
                        optionMenu.drawKeyboard(graphics, menuBaseY + FontText.lineHeight);
                        return;
                    }
                    return;
                case 111:
                    drawMenuBackground(graphics);
                    currencyMenu.paint(graphics);
                    // selected item's text goes on the line below the list
                    int lineY = currencyMenu.getOriginY() + currencyMenu.getViewHeight() + FontText.lineHeight;
                    // draw returns the x after the label, and one space is added before the
                    // selected entry's name.
                    int textX = sprites[44].draw(graphics, FontText.spaceWidth, lineY) + FontText.spaceWidth;
                    FontText.drawText(graphics, "" + ItemCatalog.names[currencyMenu.getSelected()], textX, lineY);
                    rightIndex = 8;
                    leftIndex = 7;
                    gfx = graphics;
                    drawButtonRow(graphics, leftIndex, -1, rightIndex);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The first call only loads the bar image and draws nothing; later calls repeat it from the
     * left across percent of the screen width, rounding up to whole tiles, at y or, for -1, at the
     * bottom edge.
     */
    public static void drawProgressBar(Graphics graphics, int percent, int y) {
        if (progressBarImage == null) {
            AssetCache.clearPending();
            AssetCache.queueAsset("progressbar.png");
            AssetCache.preloadAll();
            Image image = (Image) AssetCache.getCached("progressbar.png");
            AssetCache.addDrawable(progressBarImage = new Sprite(image, image.getWidth(), image.getHeight()));
            return;
        }
        int width = progressBarImage.image.getWidth();
        if (y == -1) {
            y = Screen.screenHeight - progressBarImage.image.getHeight();
        }
        int totalWidth;
        int count;
        // E.g. width 240 at 34 percent gives 81 pixels; with 16 pixel tiles 81 / 16 = 5 and 80 <
        // 81, so 6 tiles are drawn.
        if ((count = (totalWidth = Screen.screenWidth * percent / 100) / width) * width < totalWidth) {
            count++;
        }
        for (int k = 0; k < count; k++) {
            progressBarImage.offsetX = k * width;
            progressBarImage.offsetY = y;
            progressBarImage.draw(graphics);
            // The animation frame advances at most once per 100 ms, since the timestamp is updated
            // on the first tile that advances it.
            if (Midlet.lastFrameTime - lastProgressTime > 100) {
                progressBarImage.advance();
                lastProgressTime = Midlet.lastFrameTime;
            }
        }
    }

    /**
     * Same as drawButtonRow with no center label.
     */
    public static void drawBottomBar(Graphics graphics, int leftIndex, int rightIndex) {
        drawButtonRow(graphics, leftIndex, -1, rightIndex);
    }

    /**
     * Draws up to three labels from sprites along the bottom line, skipping each negative index,
     * with key symbols in front on devices without softkeys, then turns a touch with touchState 2
     * inside the bar into softkey 1, softkey 2 or key code 8 and consumes it by setting touchState
     * to 0.
     */
    public static void drawButtonRow(Graphics graphics, int leftIndex, int centerIndex, int rightIndex) {
        int baseY = Screen.screenHeight - FontText.fontHeight - margin;
        if (leftIndex >= 0) {
            int leftX = margin;
            if (Screen.noSoftkeys) {
                leftX = leftSymbol.draw(graphics, leftX, baseY);
            }
            sprites[leftIndex].draw(graphics, leftX, baseY);
        }
        if (centerIndex >= 0) {
            sprites[centerIndex].draw(graphics, -199, baseY);
        }
        if (rightIndex >= 0) {
            // Right-aligned with the margin: screen 176, label 40 and no symbol give 176 - 40 - 1
            // = 135.
            int rightX = Screen.screenWidth - (sprites[rightIndex].getWidth() + (Screen.noSoftkeys ? rightSymbol.getWidth() : 0)) - margin;
            if (Screen.noSoftkeys) {
                rightX = rightSymbol.draw(graphics, rightX, baseY);
            }
            sprites[rightIndex].draw(graphics, rightX, baseY);
        }
        // A touch counts only strictly between baseY and one line height below it, and only with
        // Screen.useSoftkeys set.
        if (Screen.useSoftkeys && KeyInput.touchState == 2 && KeyInput.touchY > baseY && KeyInput.touchY < baseY + FontText.lineHeight) {
            if (leftIndex >= 0 && KeyInput.touchX < sprites[leftIndex].getWidth()) {
                KeyInput.touchState = 0;
                KeyInput.setKey(Screen.softKey1Code, true);
                return;
            } else if (rightIndex >= 0 && KeyInput.touchX > Screen.screenWidth - sprites[rightIndex].getWidth()) {
                KeyInput.touchState = 0;
                KeyInput.setKey(Screen.softKey2Code, true);
                return;
            } else if (centerIndex >= 0
                    && KeyInput.touchX > (Screen.screenWidth >> 1) - (sprites[rightIndex].getWidth() >> 1)
                    && KeyInput.touchX < (Screen.screenWidth >> 1) + (sprites[rightIndex].getWidth() >> 1)) {
                KeyInput.touchState = 0;
                KeyInput.setKey(8, true);
                return;
            }
        }
    }

    /**
     * Draws gui frames at positions 2 and screenWidth minus 2 on a y of screenHeight minus 2, and
     * treats a 32 by 32 square in each bottom corner as a touch target: touchState 2 sends the
     * softkey, and states 1 or 3 there are cleared to 0.
     */
    public static void drawSoftKeys(Graphics graphics, byte leftSprite, byte middle, byte rightSprite) {
        short softY = (short) (Screen.screenHeight - 2);
        if (leftSprite != -1) {
            guiImage.frame = leftSprite;
            guiImage.offsetX = 2;
            guiImage.offsetY = softY;
            guiImage.draw(graphics);
        }
        if (rightSprite != -1) {
            guiImage.frame = rightSprite;
            guiImage.offsetX = Screen.screenWidth - 2;
            guiImage.offsetY = softY;
            guiImage.draw(graphics);
        }
        if (Screen.useSoftkeys) {
            if (leftSprite >= 0 && KeyInput.touchX > 0 && KeyInput.touchX < 32
                    && KeyInput.touchY > Screen.screenHeight - 32 && KeyInput.touchY < Screen.screenHeight) {
                if (KeyInput.touchState == 2) {
                    KeyInput.touchState = 0;
                    KeyInput.setKey(Screen.softKey1Code, true);
                } else if (KeyInput.touchState == 1 || KeyInput.touchState == 3) {
                    KeyInput.touchState = 0;
                }
            } else if (rightSprite >= 0 && KeyInput.touchX > Screen.screenWidth - 32
                    && KeyInput.touchX < Screen.screenWidth
                    && KeyInput.touchY > Screen.screenHeight - 32
                    && KeyInput.touchY < Screen.screenHeight) {
                if (KeyInput.touchState == 2) {
                    KeyInput.touchState = 0;
                    KeyInput.setKey(Screen.softKey2Code, true);
                } else if (KeyInput.touchState == 1 || KeyInput.touchState == 3) {
                    KeyInput.touchState = 0;
                }
            }
        }
    }

    /**
     * Reads /res/ plus the file name and builds one FontText per record in file order; any
     * exception, including a missing resource or a failed read, returns false before sprites is
     * replaced.
     */
    private static boolean loadTexts(String filename) {
        try {
            DataInputStream stream = new DataInputStream(Midlet.openResource("/res/" + filename));
            short[][] textData = readTextData(stream);
            stream.close();
            sprites = new FontText[textData.length];
            for (int n = textData.length; --n >= 0;) {
                sprites[n] = new FontText(textData[n]);
            }
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads a short record count, then for each record a short length followed by that many
     * shorts; e.g. 0002 0001 0041 0000 gives two records, one holding 0x41 and one empty. Any read
     * error returns null, which makes loadTexts fail.
     */
    private static short[][] readTextData(DataInputStream stream) {
        try {
            short[][] data = new short[stream.readShort()][];
            for (int row = 0; row < data.length; row++) {
                short rowLength = stream.readShort();
                data[row] = new short[rowLength];
                for (int col = 0; col < rowLength; col++) {
                    data[row][col] = stream.readShort();
                }
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes version byte 2, then with full the settings block and save timestamp, then the game
     * block; loadState and loadSaveData read the same fields in the same order, so any change here
     * must be made there too.
     */
    public static void saveState(DataOutputStream stream, boolean full, boolean alreadyLoaded) throws IOException {
        stream.writeByte(2);
        if (full) {
            stream.writeByte(Screen.languageIndex);
            stream.writeBoolean(extraFlag);
            stream.writeBoolean(Screen.savedToggleFirst);
            stream.writeBoolean(Screen.savedToggleSecond);
            stream.writeBoolean(Screen.vibrate);
            stream.writeBoolean(Screen.savedToggleLast);
            stream.writeBoolean(Screen.showIntro);
            stream.writeBoolean(Screen.enableHint);
            // The timestamp is set on the first full save and then kept for every later one.
            if (saveTimestamp == 0L) {
                saveTimestamp = System.currentTimeMillis();
            }
            stream.writeLong(saveTimestamp);
        }
        stream.writeBoolean(alreadyLoaded);
        stream.writeLong(Midlet.lastFrameTime);
        stream.writeInt(GamePlay.pendingCount);
        stream.writeInt(GamePlay.pendingTotal);
        stream.writeLong(coins);
        stream.writeShort(storedCount);
        for (int i = 0; i < storedCount; i++) {
            byte[] bytes;
            // Each string is written as a one-byte length and its bytes in the platform default
            // encoding; loadSaveData rebuilds it with new String(bytes).
            stream.writeByte((bytes = storedStrings[i].getBytes()).length);
            stream.write(bytes);
        }
        Inventory.save(stream, Inventory.cache);
        // The total number of counters across all groups is written first, so the reader knows how
        // many entries follow.
        int counterTotal = 0;
        for (int i = 0; i < Inventory.counters.size; i++) {
            byte group = Inventory.counters.getByteKeys()[i];
            counterTotal += ((MultiTypeMap) Inventory.counters.getValueObject(group)).size;
        }
        stream.writeInt(counterTotal);
        // every counter is written as group key, counter key and value
        for (int i = 0; i < Inventory.counters.size; i++) {
            byte group = Inventory.counters.getByteKeys()[i];
            MultiTypeMap groupCounters = (MultiTypeMap) Inventory.counters.getValueObject(group);
            for (int j = 0; j < groupCounters.size; j++) {
                byte key = groupCounters.getByteKeys()[j];
                int value = groupCounters.getValueInt(key);
                stream.write(group);
                stream.write(key);
                // Each value is stored as a short, keeping only its low 16 bits.
                stream.writeShort(value);
            }
        }
        GamePlay.garden.writeTo(stream);
        SnakeGame.save(stream);
        MemoryGame.saveState(stream);
        GamePlay.saveState(stream);
        // The current profile bits are remembered and written as the last field.
        savedProfileBits = GameController2.profileBits[0];
        stream.writeInt(savedProfileBits);
    }

    /**
     * Reads the version byte, then, with full, the settings block before the version is checked,
     * then dispatches: version 0 has no loaded flag, 1 adds it, and 2 also adds profile bits at
     * the end; every failure, checked or not, is rethrown unchanged through sneakyThrow.
     */
    public static void loadState(DataInputStream stream, boolean full) {
        try {
            byte version = stream.readByte();
            if (full) {
                Screen.languageIndex = stream.readByte();
                extraFlag = stream.readBoolean();
                Screen.savedToggleFirst = stream.readBoolean();
                Screen.savedToggleSecond = stream.readBoolean();
                Screen.vibrate = stream.readBoolean();
                Screen.savedToggleLast = stream.readBoolean();
                Screen.showIntro = stream.readBoolean();
                Screen.enableHint = stream.readBoolean();
                // A stored zero timestamp is replaced by the current time.
                if ((saveTimestamp = stream.readLong()) == 0L) {
                    saveTimestamp = System.currentTimeMillis();
                }
            }
            alreadyLoadedFlag = false;
            if (version > 2) {
                throw new Exception("RMS: " + version + "> max sup.: " + 2);
            } else if (version == 0) {
                loadSaveData(stream, full);
                return;
            } else if (version == 1) {
                loadSaveDataChecked(stream, full);
                return;
            } else if (version == 2) {
                loadSaveDataChecked(stream, full);
                savedProfileBits = stream.readInt();
                GameController2.profileBits[0] |= savedProfileBits; // keeps bit 3 if loadSaveData just set it
                return;
            } else {
                throw new Exception("RMS not sup.: " + version);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads the game block in the order saveState writes it after the loaded flag; inventory and
     * garden replace the current ones only when the read yields something, then plant times are
     * adjusted from the saved frame time.
     */
    private static void loadSaveData(DataInputStream stream, boolean full) throws IOException {
        long savedTime = stream.readLong();
        GamePlay.pendingCount = stream.readInt();
        GamePlay.pendingTotal = stream.readInt();
        setCoins(stream.readLong());
        storedCount = stream.readShort();
        // Each string is read as a signed byte length followed by that many bytes.
        for (int index = 0; index < storedCount; index++) {
            byte len;
            byte[] bytes = new byte[len = stream.readByte()];
            stream.read(bytes, 0, len);
            storedStrings[index] = new String(bytes);
        }
        MultiTypeMap inventory;
        if ((inventory = Inventory.readItems(stream)) != null && inventory.size > 0) {
            Inventory.cache = inventory;
        }
        Inventory.load(stream);
        EmptyItem garden;
        if ((garden = (EmptyItem) Item.read(stream)) != null) {
            GamePlay.garden = garden;
        }
        SnakeGame.load(stream);
        MemoryGame.loadState(stream);
        GamePlay.loadState(stream);
        if (!full) {
            long elapsed;
            // For a non-full load plants are always advanced by the negated elapsed time; e.g.
            // saved at 1,000,000 and now 1,060,000 gives elapsed 60,000 and advanceAll(-60000).
            Plant.advanceAll(-(elapsed = Midlet.lastFrameTime - savedTime));
            // A negative elapsed time means the current clock is earlier than the saved one; every
            // planted mount then restarts at the current time, and bit 3 with its alert is raised
            // only the first time.
            if (elapsed < 0L) {
                for (int index = 0; index < GamePlay.garden.units.length; index++) {
                    GameScreen screen;
                    if ((screen = GamePlay.garden.units[index]).getMount() != null) {
                        screen.getMount().plantedTime = Midlet.lastFrameTime;
                    }
                }
                if (!GameController2.isBitSet(3)) {
                    GameController2.setBit(3, true);
                    Alert.enqueue(new Alert(Alert.itemKind21));
                }
            }
            return;
        }
        long elapsed;
        // A full load touches plants only when the clock reads earlier than the save, advancing
        // them by the positive difference before restarting their planted times.
        if ((elapsed = Midlet.lastFrameTime - savedTime) < 0L) {
            Plant.advanceAll(-elapsed);
            for (int index = 0; index < GamePlay.garden.units.length; index++) {
                GameScreen screen;
                if ((screen = GamePlay.garden.units[index]).getMount() != null) {
                    screen.getMount().plantedTime = Midlet.lastFrameTime;
                }
            }
            if (!GameController2.isBitSet(3)) {
                GameController2.setBit(3, true);
                Alert.enqueue(new Alert(Alert.itemKind21));
            }
        }
    }

    /**
     * Used for versions 1 and 2: a true flag is recorded in alreadyLoadedFlag and aborts the load
     * with an exception, so such a save is never applied.
     */
    private static void loadSaveDataChecked(DataInputStream stream, boolean full) {
        try {
            if (alreadyLoadedFlag = stream.readBoolean()) {
                throw new Exception("alreadyLoadedFromServer");
            }
            loadSaveData(stream, full);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Clears counters and coins and drops the garden before starting a fresh game and clearing
     * play flags.
     */
    public static void resetGame() {
        GamePlay.pendingCount = 0;
        GamePlay.pendingTotal = 0;
        setCoins(0);
        GamePlay.garden = null;
        GamePlay.startNewGame();
        GamePlay.clearFlags();
    }

    /**
     * Sums plant value, unit value capped by marker totals and the garden's unit count, and a
     * tenth of the best snake score, capped at 1,000,000; returns 0 when there is no garden.
     */
    public static int computeRating() {
        if (GamePlay.garden == null) {
            return 0;
        }
        // -1 marks that no value was seen yet; the smallest value in GameData.mapIds becomes the
        // divisor for plant values.
        long minValue = -1;
        for (int index = 0; index < GameData.mapIds.size; index++) {
            byte key = GameData.mapIds.getByteKeys()[index];
            long value = GameData.mapIds.getValueInt(key);
            if (minValue == -1L || minValue > value) {
                minValue = value;
            }
        }
        long plantValue = 0L;
        for (int index = 0; index < GamePlay.garden.units.length; index++) {
            Plant plant;
            if ((plant = GamePlay.garden.units[index].getMount()) != null) {
                // E.g. age 3 days, base value 50, nutrient 80 percent and smallest map value 10
                // give 3 * 20 * 50 * 80 / 100 / 10 = 240.
                plantValue += plant.getAgeDays() * 20 * plant.getBaseValue()
                        * plant.getNutrientPercent() / 100L / minValue;
            }
        }
        long unitValue = 0L;
        for (int index = 0; index < GamePlay.garden.units.length; index++) {
            GameScreen screen = GamePlay.garden.units[index];
            for (int k = 0; k < screen.getUnitCount(); k++) {
                byte kind = screen.getUnits().getByteKeys()[k];
                // Each unit item adds ten times its value.
                unitValue += 10L * ((Item) screen.getUnits().getValueObject(kind)).getValue();
            }
        }
        long markerValue = 0L;
        for (int index = 0; index < GameData.markerIds.size; index++) {
            byte key = GameData.markerIds.getByteKeys()[index];
            markerValue += GameData.markerIds.getValueInt(key);
        }
        // The unit part is capped at ten times the marker sum per counted unit; e.g. markers
        // summing to 5 with 4 units give a limit of 200.
        long limit = 10L * markerValue * GamePlay.garden.countUnits(false, false);
        if (unitValue > limit) {
            unitValue = limit;
        }
        long total;
        if ((total = plantValue + unitValue + SnakeGame.bestScore / 10) > 1000000L) {
            total = 1000000L;
        }
        return (int) total;
    }

    /**
     * Pauses the timers of both mini games before the cleanup runs.
     */
    public static void freezeTimers() {
        SnakeGame.pauseTimers();
        MemoryGame.pauseTimers();
        Cleanup.run();
    }

    /**
     * Only sets needsRedraw, so the next paint draws the current state again.
     */
    public static void requestRedraw() {
        needsRedraw = true;
    }

    public static void saveRecords() {
        GameController2.saveRecords(false);
    }

    /**
     * Lays the text out with 10 pixel margins and room for the title and button row, then opens
     * state 15; the calling state and list become previousState and previousScreen, to which the
     * page returns.
     */
    private static void showTextPage(FontText title, FontText text) {
        pageTitle = title;
        pageText = text;
        text.layout(Screen.screenWidth - 20, Screen.screenHeight - 20 - (FontText.lineHeight << 1));
        setState((byte) 15, null);
        needsRedraw = true;
    }

    private static void showPurchaseMenu() {
        sprites[30].layout(Screen.screenWidth - (FontText.spaceWidth << 1), 0);
        int totalHeight = sprites[30].layout(sprites[30].maxLineWidth, 0) * FontText.lineHeight;
        if ((Screen.screenHeight >> 1) - (FontText.lineHeight >> 1) >= totalHeight) {
            menuY = (menuBaseY = (Screen.screenHeight >> 1) - (FontText.lineHeight >> 1)) - totalHeight;
        } else {
            menuY = 2;
            menuBaseY = 2 + totalHeight;
        }
        setState((byte) 110, null);
    }

    public static FontText getSprite(int index) {
        // Indexes are offset by 78, so getSprite(85) returns sprites[163].
        return sprites[index + 78];
    }

    /**
     * Builds the balance text from coins on first use after setCoins cleared the cache, then
     * reuses it.
     */
    public static FontText getBalanceText() {
        if (coinsText == null) {
            coinsText = new FontText(formatCoins(coins));
        }
        return coinsText;
    }

    public static long getCoins() {
        return coins;
    }

    /**
     * Clearing coinsText makes the next getBalanceText show the new balance.
     */
    private static void setCoins(long value) {
        coins = value;
        coinsText = null;
    }

    public static void addCoins(long amount) {
        setCoins(coins + amount);
    }

    /**
     * Builds the reward list from the first three catalog names, plus text 39 as a fourth entry
     * while fewer than three strings are stored, sized and placed by screen height, with entries
     * named 0 disabled.
     */
    public static void buildResultMenu() {
        if (storedCount < storedStrings.length) {
            resultMenu = new ScrollList(new FontText[] { new FontText(ItemCatalog.names[0]),
                    new FontText(ItemCatalog.names[1]), new FontText(ItemCatalog.names[2]),
                    sprites[39] });
        } else {
            resultMenu = new ScrollList(new FontText[] { new FontText(ItemCatalog.names[0]),
                    new FontText(ItemCatalog.names[1]), new FontText(ItemCatalog.names[2]) });
        }
        resultMenu.setHeader(getSprite(85));
        // Screens taller than 130 pixels get a half-height list placed below the icon row; smaller
        // ones a list two thirds high, three lines down.
        if (Screen.screenHeight > 130) {
            resultMenu.setSize(Screen.screenWidth, (short) (Screen.screenHeight >> 1));
            resultMenu.setOrigin((short) -1, (short) (32 + (FontText.lineHeight << 2)));
        } else {
            resultMenu.setSize(Screen.screenWidth, (short) ((Screen.screenHeight << 1) / 3));
            resultMenu.setOrigin((short) -1, (short) (FontText.lineHeight * 3));
        }
        // The fourth entry, when present, is index 3 and opens the purchase panel.
        lastOption = 3;
        for (int n = 0; n < ItemCatalog.names.length; n++) {
            if (ItemCatalog.names[n].length() == 1 && ItemCatalog.names[n].charAt(0) == '0') {
                resultMenu.disableItem(n, false);
            }
        }
        resultMenu.selectPrevious();
        resultMenu.selectNext();
    }

    /**
     * Shows text 427 with the formatted difference between amount and the current coins, centered
     * vertically, in game mode 9 on sub-page 1; coins itself is not changed here.
     */
    public static void showPrizeMessage(long amount) {
        returnState = GamePlay.mode;
        messageText = new FontText("");
        messageText.append(getSprite(427));
        messageText.append(new FontText(" " + formatCoins(amount - coins)));
        textY = messageText.layout(Screen.screenWidth - (FontText.spaceWidth << 2), Screen.screenHeight);
        textY *= FontText.lineHeight;
        // E.g. two lines of 14 on a 208 pixel screen give (208 - 28) >> 1 = 90.
        textY = Screen.screenHeight - textY >> 1;
        GamePlay.changeMode((byte) 9);
        subScreen = 1;
        showFeedback = true;
    }

    /**
     * Scales by multiplier percent and truncates toward zero, then adds the label on the
     * configured side; e.g. amount 7 at multiplier 150 gives 1050 / 100 = 10, shown as "10 sim"
     * with the default label after.
     */
    public static String formatCoins(long amount) {
        long scaled = amount * multiplier;
        String text = "" + (scaled / 100);
        String result;
        if (currencyAfter) {
            result = text + currencyLabel;
        } else {
            result = currencyLabel + text;
        }
        return result;
    }

    /**
     * Input for the mode 9 result screen: on the message page any key opens the reward list at its
     * first entry and action returns to returnState; on the list a press on a disabled entry does
     * nothing, the fourth entry opens the purchase panel, and any other buys the chosen item.
     */
    public static void updateResultMenu() {
        resultMenu.handleInput();
        if (subScreen == 0) {
            if (KeyInput.anyKey) {
                KeyInput.reset();
                if (!resultMenu.isItemEnabled(resultMenu.getSelected())) {
                    return;
                }
                waitingInput = true;
                if ((selectedIndex = (byte) resultMenu.getSelected()) == lastOption) {
                    showPurchaseMenu();
                } else {
                    ItemCatalog.purchase(ItemCatalog.keys[selectedIndex], ItemCatalog.category);
                    // The waiting banner state is set before the game mode changes back to
                    // returnState.
                    setState((byte) 108, null);
                    GamePlay.changeMode(returnState);
                }
                needsRedraw = true;
                return;
            }
            if (KeyInput.action) {
                KeyInput.reset();
                showFeedback = false;
                ItemListScreen.listMode = ItemListScreen.MODE_VIEW;
                GamePlay.changeMode(returnState);
                needsRedraw = true;
            }
        } else if (subScreen == 1) {
            if (KeyInput.anyKey) {
                KeyInput.reset();
                resultMenu.setHeader(getSprite(85));
                resultMenu.select(0);
                subScreen = 0;
                needsRedraw = true;
                return;
            }
            if (KeyInput.action) {
                KeyInput.reset();
                ItemListScreen.listMode = ItemListScreen.MODE_VIEW;
                GamePlay.changeMode(returnState);
                showFeedback = false;
                needsRedraw = true;
            }
        }
    }

    /**
     * On the list page draws the title, on tall screens a 54 pixel icon with the selected entry's
     * bonus beside it, the balance, the list and buttons 9 and 10; on the message page draws the
     * prize text with the same buttons.
     */
    public static void paintResultScreen(Graphics graphics) {
        drawMenuBackground(graphics);
        if (subScreen == 0) {
            int titleY = FontText.fontHeight >> 1;
            int coinOffset = 0;
            getSprite(3).draw(graphics, -199, titleY);
            int rowY = titleY + FontText.lineHeight;
            int rightEdge;
            if (Screen.screenHeight > 130) {
                ItemGrid.actionIcons.frame = 5;
                // E.g. on a 176 pixel screen the icon sits at (122 >> 1) - 32 = 29 and rightEdge
                // is (176 + 54) >> 1 = 115.
                ItemGrid.actionIcons.offsetX = (Screen.screenWidth - 54 >> 1) - 32;
                ItemGrid.actionIcons.offsetY = rowY;
                ItemGrid.actionIcons.draw(graphics);
                // Centers a text line against the 54 pixel icon; line height 14 gives 20.
                coinOffset = 54 - FontText.lineHeight >> 1;
                rightEdge = ((Screen.screenWidth + 54 >> 1));
            } else {
                rightEdge = ((Screen.screenWidth + getBalanceText().getWidth() >> 1));
            }
            if (resultMenu.isItemEnabled(resultMenu.getSelected())) {
                // The fourth entry always shows a bonus of 10; others use their
                // GameData.thresholds value.
                short bonus = resultMenu.getSelected() == lastOption ? ((short) 10) : GameData.thresholds[resultMenu.getSelected()];
                FontText.drawText(graphics, "+ " + formatCoins(bonus), rightEdge + FontText.spaceWidth - 32, rowY + coinOffset);
            }
            int balanceX;
            if (coinOffset > 0) {
                // With the icon drawn, the balance goes centered on the row below it.
                rowY += 54;
                balanceX = Screen.screenWidth - getBalanceText().getWidth() >> 1;
            } else {
                // Without the icon the balance ends 32 pixels left of rightEdge.
                balanceX = rightEdge - (32 + getBalanceText().getWidth());
            }
            getBalanceText().draw(graphics, balanceX, rowY);
            if (resultMenu.isItemEnabled(resultMenu.getSelected())) {
                resultMenu.paint(graphics);
            }
            int rightIndex = 10;
            int leftIndex = 9;
            Graphics gfx = graphics;
            drawButtonRow(graphics, leftIndex, -1, rightIndex);
            return;
        } else if (subScreen == 1) {
            messageText.drawPage(graphics, FontText.spaceWidth << 1, textY, Screen.screenWidth - (FontText.spaceWidth << 2), true);
            int rightIndex = 10;
            int leftIndex = 9;
            Graphics gfx = graphics;
            drawButtonRow(graphics, leftIndex, -1, rightIndex);
        }
    }

    // Rethrows the throwable unchanged, checked or not.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates unwrapped; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
