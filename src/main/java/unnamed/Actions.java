/*
 * Static screen and action controller: the byte currentState picks which item list or screen
 * dispatchState opens next, and queued alerts always take precedence. Each run* method sets
 * currentState, filters an item cache by type codes through Inventory.filterItems, opens
 * ItemListScreen with the result and switches GamePlay to mode 4, so a later dispatchState call
 * reopens the same list. spendTime, tryUseItem and tryPay move coins through GameController, and
 * spendTime, showStatusMessage and showTutorial read itemInHand, which must be set before they
 * run. The class also holds device capability checks, progress and scroll bar drawing,
 * length-prefixed string I/O and an angle helper.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;

public final class Actions {

  // ------------------------------------------------------------
  // State codes (current screen / action being processed)
  // ------------------------------------------------------------
  private static byte nextStateCode = 0;

  /**
   * Codes come from a post-incremented counter in declaration order, so stateNone is 0 and
   * stateRefresh is 12; inserting or reordering a declaration shifts every later code.
   */
  public static final byte stateNone = nextStateCode++;
  public static final byte stateStart = nextStateCode++;
  private static byte stateMenu = nextStateCode++;
  public static final byte stateOpenFile = nextStateCode++;
  private static byte stateLoad = nextStateCode++;
  private static byte stateSearch = nextStateCode++;
  private static byte stateSettings = nextStateCode++;
  public static final byte stateQuery = nextStateCode++;
  public static final byte stateCombine = nextStateCode++;
  public static final byte stateSort = nextStateCode++;
  public static final byte stateFilter = nextStateCode++;
  private static byte stateHelp = nextStateCode++;
  public static final byte stateRefresh = nextStateCode++;

  /**
   * Static initializers run in textual order, so stateOpenFile already holds its code here; with
   * no alerts queued, the first dispatchState call opens the file list.
   */
  public static byte currentState = stateOpenFile;

  // currently selected item to apply an action on it
  public static Item itemInHand = null;

  public static GameScreen targetSlot = null;

  // --------------------------------------------------------------------------------------
  // sine table with values multiplied by 100, one full period over indices 0..100
  // --------------------------------------------------------------------------------------
  private static byte[] sineTable = {
      0, 6, 12, 18, 24, 30, 36, 42, 48, 53, 58, 63, 68, 72, 77, 80,
      84, 87, 90, 92, 95, 96, 98, 99, 99, 100, 99, 99, 98, 96,
      95, 92, 90, 87, 84, 80, 77, 72, 68, 63, 58, 53, 48, 42,
      36, 30, 24, 18, 12, 6, 0, -6, -12, -18, -24, -30, -36, -42,
      -48, -53, -58, -63, -68, -72, -77, -80, -84, -87, -90, -92,
      -95, -96, -98, -99, -99, -100, -99, -99, -98, -96,
      -95, -92, -90, -87, -84, -80, -77, -72, -68, -63, -58, -53,
      -48, -42, -36, -30, -24, -18, -12, -6, 0
  };

  /**
   * Reopens the screen for the current state. stateStart and stateHelp have no branch, so for them
   * the call changes nothing.
   */
  public static void dispatchState() {
    // pending alerts are shown first
    if (Alert.queue.size != 0) {
      // The alert check comes before the state checks, so while the queue holds anything every
      // state leads to mode 19.
      GamePlay.changeMode((byte) 19);
      return;
    }

    if (currentState == stateNone) {
      GamePlay.changeMode((byte) 19);
      return;
    } else if (currentState == stateMenu) {
      GamePlay.changeMode((byte) 6);
      return;
    } else if (currentState == stateOpenFile) {
      // Only this branch passes a null filter and inInventory true; the other request branches
      // pass a single type code with inInventory false.
      runRequest(null, ItemListScreen.OPT_EQUIP, true, stateOpenFile);
      return;
    } else if (currentState == stateLoad) {
      byte[] listCodes = {4};
      runRequest(listCodes, ItemListScreen.OPT_EQUIP, false, stateLoad);
      return;
    } else if (currentState == stateSearch) {
      byte[] listCodes = {2};
      runRequest(listCodes, ItemListScreen.OPT_EQUIP, false, stateSearch);
      return;
    } else if (currentState == stateSettings) {
      byte[] listCodes = {3};
      runRequest(listCodes, ItemListScreen.OPT_EQUIP, false, stateSettings);
      return;
    } else if (currentState == stateQuery) {
      // Passes 3 as the return code, the same value runRefresh, runCombine, runSortItems and
      // runFilterItems hard-code.
      Actions.runQuery((byte) 3);
      return;
    } else if (currentState == stateCombine) {
      Actions.runCombine();
      return;
    } else if (currentState == stateSort) {
      runSortItems();
      return;
    } else if (currentState == stateFilter) {
      Actions.runFilterItems();
      return;
    } else if (currentState == stateRefresh) {
      Actions.runRefresh();
      return;
    }
  }

  /**
   * True exactly for the five states that dispatchState sends to runQuery, runCombine,
   * runSortItems, runFilterItems and runRefresh, each of which opens its list with
   * OPT_WORK_REFUND.
   */
  public static boolean isProcessingState() {
    return ((currentState == stateQuery)
        || (currentState == stateCombine)
        || (currentState == stateSort)
        || (currentState == stateFilter)
        || (currentState == stateRefresh));
  }

  public static void resetGame() {
    // The result menu, subScreen and returnState are set before the mode change so they are in
    // place when mode 9 starts.
    GameController.buildResultMenu();
    GameController.subScreen = 0;
    GameController.returnState = 19;
    GamePlay.changeMode((byte) 9);
  }

  /**
   * Exit from the game into the starting screen.
   */
  public static void exitToHome() {
    ItemGrid.initLayout((byte) 0, false);
    GamePlay.changeMode((byte) 3);
  }

  /**
   * Opens an item list to choose from available items (of specified types).
   */
  public static void runRequest(byte[] filterTypes, byte actionCode, boolean inInventory, byte stateCode) {
    // Stored first, so a later dispatchState call (for example from spendTime) rebuilds this same
    // list with the same filter.
    currentState = stateCode;
    MultiTypeMap list = Inventory.filterItems(Inventory.cache, filterTypes, inInventory);
    System.out.println("filteredItems: " + list.size);
    ItemListScreen.open(
        list,
        ItemListScreen.VIEW_LIST,
        ItemListScreen.MODE_BROWSE,
        GameController.getSprite(5),
        (byte) -1, actionCode);
    GamePlay.changeMode((byte) 4);
  }

  public static void runQuery(byte returnTo) {
    currentState = stateQuery;
    byte[] typeFilters = {4};
    // Unlike runRequest, which reads Inventory.cache, this and the other work lists read
    // GameData.cachedItems.
    MultiTypeMap list = Inventory.filterItems(GameData.cachedItems, typeFilters, true);
    ItemListScreen.open(list,
        ItemListScreen.VIEW_LIST,
        ItemListScreen.MODE_VIEW,
        GameController.getSprite(16),
        returnTo, ItemListScreen.OPT_WORK_REFUND);
    GamePlay.changeMode((byte) 4);
  }

  public static void runRefresh() {
    currentState = stateRefresh;
    byte[] listCodes = {5, 6};
    MultiTypeMap list = Inventory.filterItems(GameData.cachedItems, listCodes, true);
    ItemListScreen.open(list,
        ItemListScreen.VIEW_LIST,
        ItemListScreen.MODE_VIEW,
        GameController.getSprite(19),
        (byte) 3, ItemListScreen.OPT_WORK_REFUND);
    GamePlay.changeMode((byte) 4);
  }

  public static void runCombine() {
    currentState = stateCombine;
    // The array has room for eight codes while only the first count are set; appendMissingIds
    // receives both, and its result, not listCodes, becomes the filter.
    byte[] listCodes = new byte[8];
    listCodes[0] = 2;
    listCodes[1] = 9;
    listCodes[2] = 3;
    listCodes[3] = 10;
    byte count = 4;

    // expand list with further codes
    byte[] all = GamePlay.garden.appendMissingIds(listCodes, count);
    MultiTypeMap list = Inventory.filterItems(GameData.cachedItems, all, true);
    ItemListScreen.open(list,
        ItemListScreen.VIEW_LIST,
        ItemListScreen.MODE_VIEW,
        GameController.getSprite(17),
        (byte) 3, ItemListScreen.OPT_WORK_REFUND);
    GamePlay.changeMode((byte) 4);
  }

  public static void runSortItems() {
    currentState = stateSort;
    byte[] listCodes = {7};
    MultiTypeMap list = Inventory.filterItems(GameData.cachedItems, listCodes, true);
    ItemListScreen.open(list,
        ItemListScreen.VIEW_LIST,
        ItemListScreen.MODE_VIEW,
        GameController.getSprite(18),
        (byte) 3, ItemListScreen.OPT_WORK_REFUND);
    GamePlay.changeMode((byte) 4);
  }

  public static void runFilterItems() {
    currentState = stateFilter;
    byte[] listCodes = {0,
        13,
        14,
        12
    };

    MultiTypeMap list = Inventory.filterItems(GameData.cachedItems, listCodes, true);
    // Capacity is list.size because at most every listed item survives the hiding rules below.
    MultiTypeMap filtered = new MultiTypeMap((byte) 1,
        (byte) 5, list.size);
    for (int i = 0; i < list.size; i++) {
      boolean hide = false;
      Item item = (Item) list.getObjectValues()[i];
      if (item.itemType == 13) {
        // Items of types 13, 14 and 12 are hidden while the matching EmptyItem.hasStock check is
        // true.
        hide = EmptyItem.hasStock13();
      } else if (item.itemType == 14) {
        hide = EmptyItem.hasStock14();
      } else if (item.itemType == 12) {
        hide = EmptyItem.hasStock12();
      } else {
        // hide the current variant
        hide = item.itemType == 0 && item.variant == GamePlay.garden.variant;
      }
      if (!hide) {
        // Each kept item gets a fresh key from getFreeKey, so survivors stay in their original
        // order.
        filtered.put(filtered.getFreeKey(), item);
      }
    }

    ItemListScreen.open(filtered,
        ItemListScreen.VIEW_LIST,
        ItemListScreen.MODE_VIEW,
        GameController.getSprite(104),
        (byte) 3, ItemListScreen.OPT_WORK_REFUND);
    GamePlay.changeMode((byte) 4);
  }

  public static void showStatusMessage() {
    // Message text is the sprite text, the item label, then a plus sign and the formatted sell
    // price; itemInHand must be non-null.
    FontText t = new FontText("");

    t.append(GameController.getSprite(415));
    t.append(new FontText(" ^^"));
    t.append(itemInHand.getLabel());
    t.append(new FontText(" ^"));
    t.append(new FontText("+" + GameController.formatCoins(itemInHand.getSellPrice())));

    // and show it
    SoftKeyMenu.showWithFlags(
        t,
        SoftKeyMenu.ACTION_CANCEL,
        SoftKeyMenu.ACTION_DEFAULT,
        9,
        10,
        (byte) 10,
        true, true);
    GamePlay.changeMode((byte) 1);
  }

  public static void spendTime(boolean applyValue) {
    // Default of one hour; types 3, 9 and 10 take 15, 750 and 100 hours.
    long hours = 1;
    if (Actions.itemInHand.itemType == 3) {
      hours = 15;
    } else if (Actions.itemInHand.itemType == 9) {
      hours = 750;
    } else if (Actions.itemInHand.itemType == 10) {
      hours = 100;
    }
    // Clamped to the item's remaining duration: a type 9 item with duration 200 gets 200, not 750.
    if (hours > Actions.itemInHand.getDuration())
      hours = Actions.itemInHand.getDuration();

    // if applying applyValue OR selling item
    long coins = Actions.itemInHand.getValue();
    if (applyValue == false) {
      // With applyValue false the sell price is paid instead of getValue().
      coins = Actions.itemInHand.getSellPrice();
    }
    GameController.addCoins(coins);
    Actions.itemInHand.split(hours);
    // After the coins are paid and the item is split, the screen for the current state is rebuilt.
    Actions.dispatchState();
  }

  /**
   * Checks if File API is supported in current device.<p>
   * Shows the screen with message about this.
   */
  public static void checkFileSupport() {
    // prepare state
    FileBrowser.listStore = new MultiTypeMap((byte) 2, (byte) 5, 10);
    // FileBrowser state is reset before any check, so it is fresh whichever screen follows.
    FileBrowser.currentPath = "/";
    FileBrowser.menu = null;
    // check for FC library
    boolean libraryOK = true;
    // The library counts as missing unless the property reads exactly "1.0"; a null property also
    // fails.
    if (!"1.0".equals(System.getProperty("microedition.io.file.FileConnection.version")))
      libraryOK = false;
    try {
      Class.forName("javax.microedition.io.file.FileConnection");
      Class.forName("javax.microedition.io.Connector");
      Class.forName("javax.microedition.io.file.FileSystemRegistry");
    } catch (Exception e) {
      libraryOK = false;
      e.printStackTrace();
    }

    // check for permissions
    boolean permissionOK = true;
    try {
      // Opening and listing the first root tests access; no roots makes nextElement throw, which
      // the catch records as missing permission.
      String root = (String) FileSystemRegistry.listRoots().nextElement();
      FileConnection conn = (FileConnection) Connector.open("file://localhost/" + root);
      try {
        conn.list();
      } finally {
        // The finally block closes the connection even when list() throws.
        conn.close();
      }
    } catch (Exception e) {
      permissionOK = false;
      e.printStackTrace();
    }

    // create warning message screen.
    if (!libraryOK) {
      SoftKeyMenu.showWithFlags(
          GameController.getSprite(419),
          SoftKeyMenu.ACTION_REFRESH,
          (byte) -1,
          8,
          -1,
          (byte) -1,
          true, true);
      GamePlay.changeMode((byte) 1);
    } else if (!permissionOK) {
      SoftKeyMenu.showWithFlags(
          GameController.getSprite(172),
          SoftKeyMenu.ACTION_REFRESH,
          (byte) -1,
          8,
          -1,
          (byte) -1,
          true, true);
      GamePlay.changeMode((byte) 1);
    } else {
      GamePlay.changeMode((byte) 12);
    }
  }

  /**
   * Reads the sine table entry at the given index (0..100).
   */
  public static byte sineAt(int i) {
    // No bounds check: an index outside the table throws ArrayIndexOutOfBoundsException.
    return sineTable[i];
  }

  public static void drawBar(Graphics g, int x, int y, int w, int h, int nPercent, int iStyle, int iBarColorStart, int iBarColorEnd, int iBarColorEnd2) {
    // The whole rectangle is filled with black first; every style then draws inside a 2-pixel
    // inset.
    g.setColor(0);
    g.fillRect(x, y, w, h);

    // Percent is clamped to 0..100, e.g. w 104 and nPercent 50 give currentW 100 * 50 / 100 = 50.
    int currentW = (w - 4) * (nPercent > 100 ? 100 : ((nPercent < 0) ? 0 : nPercent)) / 100;

    if (iStyle == 1) { // plain color
      g.setColor(iBarColorStart);
      g.fillRect(
          x + 2,
          y + 2, currentW, h - 4);
    } else if (iStyle == 2) {
      int steps = 20;
      // color stepped from Start to End
      int lastx = x + 2;
      for (int i = 0; i < steps; ++i) {
        int r1 = ((iBarColorStart >>> 16) & 255);
        int r2 = ((iBarColorEnd >>> 16) & 255);
        int g1 = ((iBarColorStart >>> 8) & 255);
        int g2 = ((iBarColorEnd >>> 8) & 255);
        int b1 = (iBarColorStart & 255);
        int b2 = (iBarColorEnd & 255);

        // Each channel is interpolated linearly, reaching the end colour at i = steps - 1.
        g.setColor(
            ((r1 + (r2 - r1) * i / (steps - 1)) << 16)
                | ((g1 + (g2 - g1) * i / (steps - 1)) << 8)
                | (b1 + (b2 - b1) * i / (steps - 1))
        );

        // Segment edges split the inner width into 20 parts; each segment starts where the
        // previous one ended, so rounding leaves no gaps.
        int xi = x + 2 + (w - 4) * (i + 1) / steps;
        // Segment i counts as 100 * i / 19 percent; with nPercent 50, i = 9 gives 47 and is drawn,
        // i = 10 gives 52 and is not, so ten segments show.
        if (100 * i / (steps - 1) <= nPercent)
          g.fillRect(lastx, y + 2, xi - lastx, h - 4);
        lastx = xi;
      }
    } else if (iStyle == 3) {
      int steps = 20;
      // color stepped from Start to End and then on to End2
      int lastx = x + 2;
      for (int i = 0; i < steps; ++i) {
        int r1 = ((iBarColorStart >>> 16) & 255);
        int g1 = ((iBarColorStart >>> 8) & 255);
        int b1 = (iBarColorStart & 255);
        int r2 = ((iBarColorEnd >>> 16) & 255);
        int g2 = ((iBarColorEnd >>> 8) & 255);
        int b2 = (iBarColorEnd & 255);
        int r3 = (iBarColorEnd2 >>> 16) & 255;
        int g3 = (iBarColorEnd2 >>> 8) & 255;
        int b3 = (iBarColorEnd2) & 255;

        // Segments 0..9 blend Start to End and segments 10..19 blend End to End2; each half
        // reaches its end colour at its last segment.
        if (i < steps / 2) {
          // transition 1
          g.setColor(
              ((r1 + (r2 - r1) * (i * 100 / (steps / 2 - 1)) / 100) << 16)
                  | ((g1 + (g2 - g1) * (i * 100 / (steps / 2 - 1)) / 100) << 8)
                  | ((b1 + (b2 - b1) * (i * 100 / (steps / 2 - 1)) / 100))
          );

        } else {
          // transition 2
          g.setColor(
              ((r2 + (r3 - r2) * ((100 * (i - steps / 2) / (steps / 2 - 1))) / 100) << 16)
                  | ((g2 + (g3 - g2) * ((100 * (i - steps / 2) / (steps / 2 - 1))) / 100) << 8)
                  | ((b2 + (b3 - b2) * ((100 * (i - steps / 2) / (steps / 2 - 1))) / 100))
          );
        }

        int xi = x + 2 + (w - 4) * (i + 1) / steps;
        int inset = 2;
        boolean stepsHalf = i < steps / 2;
        int stepPercent = 0;
        if (stepsHalf) {
          // First-half segments map to 0..50 percent: i = 9 gives 100 >> 1 = 50.
          stepPercent = ((100 * i / (steps / 2 - 1)) >> 1);
        } else {
          // Second-half segments map to 50..100 percent, so segments 9 and 10 both sit at 50 and
          // appear together.
          stepPercent = 50 + ((100 * (i - steps / 2) / (steps / 2 - 1)) >> 1);
        }

        if (stepPercent <= nPercent) {
          g.fillRect(lastx, y + inset, xi - lastx, h - 2 * inset);
        }
        lastx = xi;
      }
    } else if (iStyle == 4) {
      // Draw full gradient bar
      drawBar(g, x, y, w, h, 100, 3,
          iBarColorStart, iBarColorEnd, iBarColorEnd2);
      // get X position of cursor from nPercent
      int nPosX = (w - 4 - GameController.guiImage.frameWidthOf(23)) * (nPercent > 100 ? 100 : ((nPercent < 0) ? 0 : nPercent)) / 100;
      // Draw
      GameController.guiImage.frame = 23;
      GameController.guiImage.offsetX = x + 2 + nPosX + (GameController.guiImage.frameWidthOf(23) >> 1);
      // The cursor frame is centred vertically within the bar height.
      GameController.guiImage.offsetY = y + ((h - GameController.guiImage.frameHeightOf(23)) >> 1);
      GameController.guiImage.draw(g);
    }
  }

  public static void runHelp(byte returnTo) {
    // dispatchState has no branch for stateHelp, so a dispatch while help is current does nothing.
    currentState = stateHelp;
    MultiTypeMap list = EmptyItem.collectUnits(false, true, true);
    ItemListScreen.open(list, ItemListScreen.VIEW_GRID,
        ItemListScreen.MODE_INFO,
        GameController.getSprite(7),
        returnTo, ItemListScreen.OPT_DROP, false, false);
    GamePlay.changeMode((byte) 4);
  }

  /**
   * Checks if Bluetooth is supported.<p>
   * Shows error message in case of deficiency.
   */
  public static void checkBluetoothSupport() {
    boolean bluetoothOK = true;
    try {
      // Any of these classes missing throws ClassNotFoundException, which marks Bluetooth as
      // unsupported.
      Class.forName("javax.bluetooth.LocalDevice");
      Class.forName("javax.bluetooth.BluetoothStateException");
      Class.forName("javax.bluetooth.DeviceClass");
      Class.forName("javax.bluetooth.DiscoveryAgent");
      Class.forName("javax.bluetooth.DiscoveryListener");
      Class.forName("javax.bluetooth.LocalDevice");
      Class.forName("javax.bluetooth.RemoteDevice");
      Class.forName("javax.bluetooth.ServiceRecord");
      Class.forName("javax.bluetooth.UUID");
      Class.forName("javax.microedition.io.Connector");
      Class.forName("javax.microedition.io.StreamConnection");
      Class.forName("javax.microedition.io.StreamConnectionNotifier");
    } catch (ClassNotFoundException e) {
      bluetoothOK = false;
      e.printStackTrace();
    }

    // create warning message screen.
    if (!bluetoothOK) {
      SoftKeyMenu.showWithFlags(
          GameController.getSprite(430),
          SoftKeyMenu.ACTION_REFRESH,
          (byte) -1,
          8,
          -1,
          (byte) -1,
          true, true);
      GamePlay.changeMode((byte) 1);
    } else {
      ScreenManager.open(ScreenManager.COMMAND_44, (byte) -1);
    }
  }

  public static boolean tryUseItem(Item item) {
    // An amount equal to the balance is allowed; only a larger value is refused, and then nothing
    // is deducted.
    if (item.getValue() > GameController.getCoins()) {
      GameController.showPrizeMessage(item.getValue());
      GameController.needsRedraw = true;
      return false;
    } else {
      // On success the type and variant counter grows by one before the price is deducted.
      Inventory.addToCounter(item.itemType, item.variant, (short) 1);
      GameController.addCoins(-item.getValue());
      GameController.needsRedraw = true;
      return true;
    }
  }

  /**
   * Same rule as tryUseItem without the inventory counter: refuse with a message if amount exceeds
   * the balance, otherwise deduct it.
   */
  public static boolean tryPay(long amount) {
    if (amount > GameController.getCoins()) {
      GameController.showPrizeMessage(amount);
      GameController.needsRedraw = true;
      return false;
    } else {
      GameController.addCoins(-amount);
      GameController.needsRedraw = true;
      return true;
    }
  }

  /**
   * Draws a scroll bar (for large list of items).
   */
  public static void drawScrollBar(Graphics g, int x, int y, int height, int objectHeight, int step) {
    // bound
    if (step < 0)
      step = 0;
    if (step > 100)
      step = 100;

    // Thumb size is the visible share of the content, e.g. height 100 and objectHeight 400 give
    // 25; objectHeight must be non-zero or the division throws.
    int barheight = height * height / objectHeight;
    if (barheight <= 0)
      barheight = 1;
    int barY = y;
    // With step 50 in that example the thumb top moves (100 - 25) * 50 / 100 = 37 pixels down.
    if (step != 0)
      barY = barY + (height - barheight) * step / 100;
    // ---
    g.setColor(1579290);
    // scroll bar line
    g.drawLine(x + 2, y + 1, x + 2, y + height - 2);
    g.setColor(13487565);
    // scroll bar gutter
    g.drawRect(x + 1, y, 3 - 1, height - 1);
    g.setColor(10937561);
    // scroll bar thumb
    g.fillRect(x + 1, barY + 1, 3, barheight - 2);
    g.setColor(5468836);
    g.drawRect(x, barY, 3 + 1, barheight - 1);
  }

  public static void showTutorial() {
    FontText content = new FontText("");
    content.append(GameController.getSprite(131));
    SoftKeyMenu.showWithFlags(content,
        SoftKeyMenu.ACTION_REFRESH,
        (byte) -1, 13,
        -1,
        (byte) -1, true, true);
    GamePlay.changeMode((byte) 1);

    // show tutorial for new item type
    if (GamePlay.saveFlag4) {
      if (Actions.itemInHand.itemType == 2) {
        Alert.enqueue(new Alert(Alert.itemKind33));
      }
    }

    if (GamePlay.saveFlag5) {
      if (Actions.itemInHand.itemType == 3) {
        Alert.enqueue(new Alert(Alert.itemKind35));
      }
    }
  }

  public static String readString(java.io.DataInputStream dis) throws java.io.IOException {
    StringBuffer sb = new StringBuffer();
    // Format: an int length, then that many 16-bit chars; -1 encodes null.
    int n = dis.readInt();
    // The size limit is checked before the null marker; any other negative length skips the loop
    // and returns an empty string.
    if (n > 1000000)
      throw new java.io.IOException("String length too long (" + n + ").");
    if (n == -1)
      return null;
    for (int i = 0; i < n; ++i)
      sb.append(dis.readChar());
    return sb.toString();
  }

  public static void writeString(java.io.DataOutputStream dos, String s) throws java.io.IOException {
    if (s == null) {
      dos.writeInt(-1);
      return;
    }
    // Writes the same length-prefixed layout readString expects; strings over 1,000,000 chars are
    // refused so readString can always read them back.
    if (s.length() > 1000000)
      throw new java.io.IOException("String length too long (" + s.length() + ").");
    dos.writeInt(s.length());
    for (int i = 0; i < s.length(); ++i)
      dos.writeChar(s.charAt(i));
  }

  /**
   * Calculates the angle in degrees between two points on the screen.
   */
  public static int angleBetween(int x1, int y1, int x2, int y2) {
    int angle = 0;
    // x component of the vector divided by its length, multiplied by 4096
    int dx = x2 - x1;
    int dy = y2 - y1;
    // If the shifted root is zero, the float division gives NaN or infinity instead of throwing,
    // and the int cast turns these into 0 or an extreme int value.
    int sinA = (int) (dx * 4096.0f / (Trig.sqrt(dx * dx + dy * dy) >> 6));
    angle = Trig.angleOf(sinA);
    // Multiplying by 57 and dividing by 4096 rescales the Trig.angleOf result; 57 is close to the
    // number of degrees in one radian.
    angle = (angle * 57) / 4096;
    // With both negations, the value keeps its sign when dy is positive and flips when dy is zero
    // or negative.
    if (dy > 0)
      angle = -angle;
    // scale to [0..360] degrees limit
    angle = -angle;
    // The loops wrap the result into 0..360; exactly 360 is left as is rather than becoming 0.
    while (angle < 0) {
      angle = angle + 360;
    }
    while (angle > 360) {
      angle = angle - 360;
    }

    return angle;
  }
}
