/*
 * Presents a list of items on one screen whose state is all static: open lays the items out and
 * picks the first selection, handleInput moves the selection and acts on key presses, and paint
 * draws the items at an animated scroll offset and turns touches into selections or key presses.
 * In VIEW_LIST style items are icons in columns, with the focused item's label under the list. In
 * VIEW_GRID style items are stacked one per row, with each wrapped label beside its icon. open
 * must run before handleInput or paint, and itemHeights, itemOffset and paint must agree on which
 * style filled the heights. Confirming an entry dispatches on listMode and selectedOption to
 * garden, inventory, menu or Bluetooth actions, and picks are recorded in a recent list that open
 * uses to restore the selection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class ItemListScreen {

    /**
     * Header text drawn at the top. Both layouts place the list under it using its wrapped line
     * count, so it must be laid out before them.
     */
    private static FontText page = null;
    /**
     * Frame time at which the current scroll animation started, or -1 when none runs. scrollOffset
     * interpolates over 400 ms from this moment.
     */
    private static long scrollTime = -1L;
    /**
     * Counter that gives the style, mode and option constants below consecutive byte values in
     * declaration order: VIEW_LIST is 0, VIEW_GRID 1, MODE_BROWSE 2, MODE_VIEW 3, MODE_INFO 4 and
     * OPT_EQUIP 5. Inserting or moving a declaration renumbers every constant after it.
     */
    private static byte nextId = 0;
    public static final byte VIEW_LIST = nextId++;
    public static final byte VIEW_GRID = nextId++;
    public static final byte MODE_BROWSE = nextId++;
    public static final byte MODE_VIEW = nextId++;
    public static final byte MODE_INFO = nextId++;
    /**
     * Current layout style. itemOffset and paint branch on it, and it must match the layout that
     * last filled itemHeights.
     */
    private static byte viewStyle = VIEW_LIST;
    /**
     * Decides what a confirming key press does in handleInput. MODE_VIEW also reserves an extra
     * text line for the amount label.
     */
    public static byte listMode = MODE_BROWSE;
    /**
     * Mode handed to GamePlay.changeMode when the action key leaves the screen. -1 lets
     * Actions.dispatchState decide instead.
     */
    private static byte returnMode = -1;
    public static final byte OPT_EQUIP = nextId++;
    public static final byte OPT_USE = nextId++;
    public static final byte OPT_MOVE = nextId++;
    public static final byte OPT_REMOVE = nextId++;
    public static final byte OPT_WORK_REFUND = nextId++;
    public static final byte OPT_DROP = nextId++;
    private static byte OPT_PLACE_MOUNT = nextId++;
    private static byte OPT_PLACE_SELECTED = nextId++;
    private static byte OPT_ATTACH_PART = nextId++;
    private static byte OPT_ATTACH_TIMED_PART = nextId++;
    private static byte OPT_PLACE_NEW_UNIT = nextId++;
    public static final byte OPT_RECEIVE_PLANT = nextId++;
    public static final byte OPT_SEND_PLANT = nextId++;
    public static final byte OPT_FERTILIZE = nextId++;
    public static final byte OPT_SPRAY = nextId++;
    private static byte OPT_PLACE_PARENT = nextId++;
    private static byte OPT_SWAP = nextId++;
    public static final byte OPT_CROSS_BREED = nextId++;
    private static byte OPT_CARRY = nextId++;
    public static final byte OPT_ASSIGN_AND_TYPE = nextId++;
    /**
     * Which OPT_ action a confirmation performs in MODE_BROWSE or MODE_INFO. -1 matches none of
     * them.
     */
    private static byte selectedOption = -1;

    static {
        new FontText("-");
    }

    /**
     * Shown entries keyed by byte. The order of getByteKeys is the display order, and every value
     * is cast to Item, and to GameScreen for unit lists.
     */
    private static MultiTypeMap items;
    private static byte prevSelected = -1;
    /**
     * Holds a key of items, not a position, and -1 means nothing is selected. prevSelected keeps
     * the key from before the last move.
     */
    private static byte selected = -1;
    /**
     * Width that labels are wrapped to. In VIEW_GRID it leaves room for the icon column and, when
     * scrolling, for the bar.
     */
    private static int labelWidth;
    /**
     * Icons per row, set only by listLayout. pageSelection and the VIEW_LIST branch of itemOffset
     * divide by it.
     */
    private static int columns;
    /**
     * In VIEW_LIST, a single int under key 0 shared by all rows. In VIEW_GRID, one Integer per
     * item key. Readers must use the matching form.
     */
    private static MultiTypeMap itemHeights;
    /**
     * Total content height in pixels, gaps included. The scroll bar appears only when this exceeds
     * listHeight.
     */
    private static int fullHeight;
    /**
     * listX, listY, listWidth and listHeight form the visible viewport, used as the clip rectangle
     * and for the visibility tests in paint.
     */
    private static int listX = -1;
    private static int listY = -1;
    private static int listWidth = -1;
    private static int listHeight = -1;
    /**
     * Start and end of the current scroll animation, in content pixels. When no animation runs,
     * paint draws at targetScrollOffset.
     */
    private static int lastScrollOffset = -1;
    private static int targetScrollOffset = -1;
    /**
     * Thumb length. A tap on the bar is shifted by half of it, so the thumb centres under the
     * finger.
     */
    private static int scrollBarHeight = -1;
    /**
     * barX and barY position the scroll bar. Item hit tests also use barX to keep bar taps from
     * selecting items.
     */
    private static int barX = -1;
    private static int barY = -1;
    /**
     * Upper bound on the size of recent. rebuildRecent trims before adding, so it is never
     * exceeded.
     */
    private static short maxRecent = 30;
    /**
     * Created lazily and kept across every list opened here. Later keys in its order hold newer
     * picks.
     */
    private static MultiTypeMap recent;

    public static void open(MultiTypeMap list, byte style, byte mode, FontText title,
        byte returnTo, byte option) {
        // Same as the full open, with both trailing flags false.
        open(list, style, mode, title, returnTo, option, false, false);
    }

    /**
     * Resets the screen for a new list and lays it out. It then sets the initial selection in up
     * to three stages, each able to override the one before: the first key, then the garden's
     * current unit for unit lists, then the newest recently used item found in the list.
     */
    public static void open(MultiTypeMap list, byte style, byte mode, FontText title,
        byte returnTo, byte option, boolean silentOpen, boolean reverseList) {
        page = title;
        returnMode = returnTo;
        selectedOption = option;
        // For unit lists, labels and status lines are refreshed before layout, because the layouts
        // wrap each label and measure its line count.
        if (list.size > 0 && list.getValueObject(list.getByteKeys()[0]) instanceof GameScreen) {
            for (int i = 0; i < list.size; i++) {
                GameScreen it = (GameScreen)list.getValueObject(list.getByteKeys()[i]);
                it.markLabelDirty();
                it.updateStatusLine(false, false);
                it.showDetails(false, false);
            }
        }
        items = list;
        viewStyle = style;
        listMode = mode;
        // An empty list leaves nothing selected.
        selected = items.size == 0 ? (byte)-1 : items.getByteKeys()[0];
        targetScrollOffset = 0;
        // Wrapped first, because both layouts compute listY from page.lineCount.
        page.layout(Screen.screenWidth - 32, Screen.screenHeight);
        // Layout runs once without a scroll bar and repeats with room for the bar only when the
        // content turns out taller than the viewport. For VIEW_GRID this narrows labels by 7
        // pixels, which can change the row heights.
        if (style == VIEW_LIST) {
            listLayout(false);
            if (listHeight < fullHeight) listLayout(true);
        } else if (style == VIEW_GRID) {
            itemGridLayout(false);
            if (listHeight < fullHeight) itemGridLayout(true);
        }
        if (items.size > 0 && items.getValueObject(items.getByteKeys()[0]) instanceof GameScreen) {
            // -1 means the current unit is not in this list.
            byte currentKey = items.getKeyByteByValue(GamePlay.garden.getCurrentUnit());
            if (currentKey != -1) {
                // Steps forward through moveSelection, so clampScroll scrolls the unit into view.
                // The loop ends because currentKey showed the unit is present.
                while (selectedItem() != GamePlay.garden.getCurrentUnit())
                    moveSelection(true);
                // Snaps to the final offset, so the first frame does not slide down from the top.
                lastScrollOffset = targetScrollOffset;
            } else {
                // Otherwise the selection moves selectedIndex - 1 places from the first entry.
                // With selectedIndex 3 that is two steps, ending on the third entry, and it wraps
                // past the end of a shorter list.
                for (int i = 0; i < GamePlay.garden.selectedIndex - 1; i++)
                    moveSelection(true);
            }
        }
        if (recent == null) recent = new MultiTypeMap((byte)1, (byte)5, maxRecent);
        boolean matched = false;

        // select the most recently used entry that is in this list
        for (byte i = (byte)(recent.size - 1); i >= 0 && !matched; i--) {
            byte key = recent.getByteKeys()[i];
            Item it = (Item)recent.getValueObject(key);

            for (byte j = 0; j < items.size; j++) {
                byte itemKey = items.getByteKeys()[j];
                Item current = (Item)items.getValueObject(itemKey);

                // Compares identity: only the same object in both maps matches, not an equal copy.
                if (current == it) {
                    selected = itemKey;
                    prevSelected = itemKey;
                    matched = true;
                    // clampScroll brings the match into view. Copying the target into
                    // lastScrollOffset makes any animation it starts begin and end at the same
                    // place, so nothing slides.
                    clampScroll();
                    lastScrollOffset = targetScrollOffset;
                    break;
                }
            }
        }
    }

    // Moves the selected item to the end of the recently used list, dropping the oldest entries.
    private static void rebuildRecent() {
        if (recent == null) recent = new MultiTypeMap((byte)1, (byte)5, maxRecent);
        Item it = selectedItem();
        // Removes every existing entry for the item, asking again after each removal, so it ends
        // up in the list once.
        for (byte ordinal = recent.getKeyByteByValue(it); ordinal != -1; ordinal = recent.getKeyByteByValue(it))
            recent.removeKey(ordinal);
        // Drops the oldest entries from the front until there is room. With 30 entries stored, one
        // goes before the new one is put.
        while (recent.size >= maxRecent)
            recent.removeKey(recent.getByteKeys()[0]);
        byte newKey = (byte)recent.getFreeKey();
        recent.put(newKey, it);
    }

    /**
     * Lays out VIEW_LIST with fixed 46-pixel icons at 55-pixel column steps (icon plus a 9-pixel
     * gap) and 50-pixel rows with 9-pixel gaps. Labels are wrapped only so the focused label can
     * be drawn under the list.
     */
    private static void listLayout(boolean includeScrollbar) {
        labelWidth = Screen.screenWidth - 32;
        for (int i = 0; i < items.size; i++) {
            Item it = (Item)items.getValueObject(items.getByteKeys()[i]);
            FontText text = it.getLabel();
            text.wrap(labelWidth);
        }
        listX = 16;
        listWidth = Screen.screenWidth - 32;
        // The list starts half a font height above and below the header's lines.
        listY = (FontText.fontHeight >> 1) + page.lineCount * FontText.lineHeight
                        + (FontText.fontHeight >> 1);
        // Keeps 64 pixels at the bottom for the focused label and the button row. MODE_VIEW gives
        // up one more line for the amount.
        listHeight = Screen.screenHeight - 64 - listY;
        if (listMode == MODE_VIEW) listHeight -= FontText.lineHeight;
        columns = 1;
        // Counts icons while they fit: the first needs 46 pixels and each further one 55 more, as
        // long as the total stays under listWidth. On a 240-pixel screen listWidth is 208: 46, 101
        // and 156 fit, 211 does not, giving 3 columns.
        int itemWidth = 46;
        while (itemWidth < listWidth) {
            itemWidth += 55;
            if (itemWidth < listWidth) columns++;
        }
        // Centres the icon block. columns*55 counts one trailing gap too many, so 9 is added back.
        // For 3 columns in 208 pixels, (208 - 165 + 9) >> 1 = 26 moves listX from 16 to 42,
        // centring the 156-pixel block.
        listX += ((listWidth - (columns * 55)) + 9) >> 1;
        // Ceiling division: 7 items in 3 columns give 3 rows, the last one partly filled.
        int rows = items.size / columns;
        if (rows * columns < items.size) rows++;
        itemHeights = new MultiTypeMap((byte)1, (byte)3, (short)10);
        fullHeight = 0;
        // One height under key 0 is enough because every row is equal. itemOffset reads it with
        // getValueInt.
        itemHeights.put(0, 50);
        // Content height is rows*50, plus a 9-pixel gap between rows, plus 12 pixels of margin. 3
        // rows give 150 + 18 + 12 = 180.
        for (int i = 0; i < rows; i++) {
            fullHeight += 50;
            if (i < rows - 1) fullHeight += 9;
        }
        fullHeight += 12;
        if (includeScrollbar) {
            // Thumb length scales with the visible fraction: a 150-pixel viewport over 300 pixels
            // of content gives a 75-pixel thumb.
            scrollBarHeight = listHeight * listHeight / fullHeight;
            barX = Screen.screenWidth - 10;
            barY = listY;
        } else if (fullHeight < listHeight) {
            int row = FontText.lineHeight << 1;
            if (listMode == MODE_VIEW) row += FontText.lineHeight;
            listHeight = fullHeight;
            listY = page.lineCount * FontText.lineHeight + (FontText.fontHeight >> 1)
                            + ((Screen.screenHeight - (FontText.lineHeight << 2) - fullHeight - row) >> 1);
        }
    }

    /**
     * Lays out VIEW_GRID with one item per row, the icon at the left and the label wrapped beside
     * it. Each row is as tall as its label but at least 50 pixels, and rows are 9 pixels apart.
     */
    private static void itemGridLayout(boolean withScroll) {
        listY = (FontText.fontHeight >> 1) + page.lineCount * FontText.lineHeight
                        + (FontText.fontHeight >> 1);
        // Subtracts both 16-pixel margins, the 46-pixel icon and a 9-pixel gap. The scroll bar
        // takes 7 more.
        labelWidth = Screen.screenWidth - 32 - 46 - 9;
        if (withScroll) labelWidth -= 7;
        itemHeights = new MultiTypeMap((byte)1, (byte)5, (short)10);
        fullHeight = 0;
        for (int i = 0; i < items.size; i++) {
            Item it = (Item)items.getValueObject(items.getByteKeys()[i]);
            int labelHeight = it.getLabel().wrap(labelWidth);
            // MODE_VIEW adds a line for the amount label that paint draws under the text.
            if (listMode == MODE_VIEW) labelHeight++;
            int h = labelHeight * FontText.lineHeight;
            // With a 15-pixel line height, a 3-line label gives 45, raised to 50, while 5 lines
            // give 75.
            if (h < 50) h = 50;
            // Stored as an Integer per item key, unlike the single int that VIEW_LIST stores.
            itemHeights.put(items.getByteKeys()[i],
                    new Integer(h));
            fullHeight += h;
            if (i < items.size - 1) fullHeight += 9;
        }
        // The viewport runs to 32 pixels above the screen bottom. Unlike listLayout, it is not
        // shrunk when the content fits.
        listHeight = Screen.screenHeight - 32 - listY;
        if (withScroll) {
            scrollBarHeight = listHeight * listHeight / fullHeight;
            barX = Screen.screenWidth - 16 - 5;
            barY = listY;
        }
    }

    /**
     * Position of a key in display order, or -1 if it is absent. Every entry is scanned and the
     * last match wins.
     */
    private static int indexOf(byte byteKey) {
        int index = -1;
        for (int i = 0; i < items.size; i++) {
            if (items.getByteKeys()[i] == byteKey) index = i;
        }
        return index;
    }

    /**
     * Linear interpolation over 400 ms. Going from 0 to 100, dt 100 gives 25 and dt 400 gives 100.
     * The long dt keeps the product in long arithmetic.
     */
    private static int scrollOffset(long dt) {
        return (int)(lastScrollOffset + (targetScrollOffset - lastScrollOffset) * dt / 400L);
    }

    /**
     * Moves targetScrollOffset only as far as needed to bring the selected item's bottom and then
     * its top inside the viewport. Because the top check runs last, an item taller than the
     * viewport shows its top. Example for a VIEW_LIST item in row 3 with a 150-pixel viewport: the
     * bottom edge is 3*59 + 62 = 239, so the target becomes 89, and the top at 177 is below 89, so
     * it stays.
     */
    private static void clampScroll() {
        // No animation starts while prevSelected is -1. The offset then jumps straight to the new
        // target.
        if (prevSelected != -1) scrollTime = Midlet.lastFrameTime;
        if (targetScrollOffset + listHeight < itemOffset(selected, true))
            targetScrollOffset = itemOffset(selected, true) - listHeight;
        if (targetScrollOffset > itemOffset(selected, false))
            targetScrollOffset = itemOffset(selected, false);
    }

    /**
     * Steps the selection one entry forward or back in display order, wrapping from the last entry
     * to the first and back. It then scrolls the new selection into view.
     */
    private static void moveSelection(boolean next) {
        prevSelected = selected;
        // If an animation is still running, its current interpolated position becomes the new
        // start, so a quick second press continues from where the view is instead of jumping.
        if (scrollTime != -1) {
            long dt = Midlet.lastFrameTime - scrollTime;
            if (dt < 400L) {
                lastScrollOffset = scrollOffset(dt);
                scrollTime = -1;
            }
        } else
            lastScrollOffset = targetScrollOffset;
        if (items != null && items.size > 0) {
            // With nothing selected the first entry is the starting point, so a forward step lands
            // on the second entry.
            if (selected == -1) selected = items.getByteKeys()[0];
            int i = indexOf(selected);
            if (next) {
                if (i + 1 < items.size) selected = items.getByteKeys()[i + 1];
                else selected = items.getByteKeys()[0];
            } else {
                if (i - 1 >= 0) selected = items.getByteKeys()[i - 1];
                else selected = items.getByteKeys()[items.size - 1];
            }
        }
        clampScroll();
    }

    /**
     * Moves one row up or down in VIEW_LIST by stepping columns positions, wrapping over a full
     * grid of rows*columns slots.
     */
    private static void pageSelection(boolean down) {
        prevSelected = selected;
        if (scrollTime != -1) {
            long dt = Midlet.lastFrameTime - scrollTime;
            if (dt < 400L) {
                lastScrollOffset = scrollOffset(dt);
                scrollTime = -1;
            }
        } else
            lastScrollOffset = targetScrollOffset;
        if (items != null && items.size > 0) {
            if (selected == -1) selected = items.getByteKeys()[0];
            int rows = items.size / columns;
            if (rows * columns < items.size) rows++;
            int slots = columns * rows;
            int index = indexOf(selected);
            int i;
            if (down) i = index + columns;
            else i = index - columns;
            // With 7 items in 3 columns there are 9 slots. From index 6, down gives 9, which wraps
            // to 0. From index 1, up gives -2, which wraps to 7.
            if (i >= slots) i -= slots;
            else if (i < 0) i += slots;
            // A slot past the last item, such as 7 above or 8 when moving down from index 5, falls
            // back to the last item, index 6.
            if (i >= items.size) while (i >= items.size)
                i--;
            selected = items.getByteKeys()[i];
        }
        clampScroll();
    }

    /**
     * Pixel offset from the top of the content to an item's top edge, or to its bottom edge when
     * bottomEdge is set. clampScroll and the visibility tests in paint rely on it.
     */
    private static int itemOffset(byte byteKey, boolean bottomEdge) {
        int offset = 0;
        if (viewStyle == VIEW_LIST) {
            int index = indexOf(byteKey);
            // VIEW_LIST rows are uniform, so the top is row*(50+9). The bottom edge adds the
            // height plus the 12 pixels listLayout adds to fullHeight. Index 4 in 3 columns is row
            // 1: top 59, bottom 121.
            int row = index / columns;
            int h = itemHeights.getValueInt(0);
            offset = (h + 9) * row;
            if (bottomEdge) offset += h + 12;
        } else if (viewStyle == VIEW_GRID) {
            // VIEW_GRID adds up the heights and gaps of all earlier rows. A key not in items
            // yields the sum over every row.
            for (int i = 0; i < items.size; i++) {
                int h = ((Integer)itemHeights.getValueObject(items.getByteKeys()[i])).intValue();
                if (items.getByteKeys()[i] != byteKey) offset += h + 9;
                else {
                    if (bottomEdge) offset += h;
                    break;
                }
            }
        }
        return offset;
    }

    public static Item selectedItem() {
        Item item = null;
        // Null when no list has been opened yet.
        if (items != null) item = (Item)items.getValueObject(selected);
        return item;
    }

    /**
     * Called each frame. Every handled key flag is cleared, so one press acts once.
     */
    public static void handleInput() {
        // In VIEW_LIST, left and right step one icon and up and down move a whole row. VIEW_GRID
        // uses up and down for single steps only.
        if (viewStyle == VIEW_LIST) {
            if (KeyInput.right) {
                KeyInput.right = false;
                moveSelection(true);
                GameController.needsRedraw = true;
            } else if (KeyInput.left) {
                KeyInput.left = false;
                moveSelection(false);
                GameController.needsRedraw = true;
            }
            if (KeyInput.down) {
                KeyInput.down = false;
                pageSelection(true);
                GameController.needsRedraw = true;
            } else if (KeyInput.up) {
                KeyInput.up = false;
                pageSelection(false);
                GameController.needsRedraw = true;
            }
        } else if (viewStyle == VIEW_GRID) {
            if (KeyInput.down) {
                KeyInput.down = false;
                moveSelection(true);
                GameController.needsRedraw = true;
            } else if (KeyInput.up) {
                KeyInput.up = false;
                moveSelection(false);
                GameController.needsRedraw = true;
            }
        }
        if (listMode == MODE_VIEW) {
            // MODE_VIEW: any key records the pick and, if the item has icon text, shows it in a
            // soft key menu.
            if (KeyInput.anyKey) {
                KeyInput.reset();
                GameController.needsRedraw = true;
                rebuildRecent();
                Item it = (Item)items.getValueObject(selected);
                if (it == null) return;
                FontText line = it.getIcon();
                if (line != null) {
                    GamePlay.changeMode((byte)1);
                    SoftKeyMenu.show(line, SoftKeyMenu.ACTION_OPEN_SETTINGS,
                            SoftKeyMenu.ACTION_DEFAULT, 31, 12,
                            (byte)4);
                }
            }
        } else if (listMode == MODE_BROWSE) {
            // MODE_BROWSE: any key confirms the selected entry.
            if (KeyInput.anyKey) {
                KeyInput.reset();
                GameController.needsRedraw = true;
                Item item = selectedItem();
                if (item == null) return;
                rebuildRecent();
                // Items with zero duration skip selectedOption entirely: the item goes in hand and
                // a soft key menu is shown instead.
                if (item.getDuration() == 0L) {
                    FontText line = new FontText("");
                    line.append(GameController.getSprite(174));
                    line.append(new FontText(" "));
                    line.append(GameController.getSprite(158));
                    Actions.itemInHand = item;
                    SoftKeyMenu.showWithFlags(line, SoftKeyMenu.ACTION_FORWARD,
                            SoftKeyMenu.ACTION_REFRESH, 9,
                            10, GamePlay.mode, true, true);
                    GamePlay.changeMode((byte)1);
                    return;
                }
                // Otherwise the action follows selectedOption, as passed to open by the caller.
                if (selectedOption == OPT_EQUIP) {
                    ScreenManager.open(ScreenManager.COMMAND_43,
                            item.itemType);
                    ScrollList menu = ScreenManager.getCurrentMenu();
                    menu.setHeader(item.getLabel());
                    Actions.itemInHand = item;
                    GamePlay.itemMenuReturn = 4;
                    GamePlay.changeMode((byte)10);
                } else if (selectedOption == OPT_USE) {
                    // A refused use only redraws, and nothing is added to the inventory.
                    boolean okUse = Actions.tryUseItem(selectedItem());
                    if (!okUse) {
                        GameController.needsRedraw = true;
                        return;
                    }
                    addCopyToInventory(true);
                    GamePlay.garden.startBlink();
                } else if (selectedOption == OPT_MOVE) {
                    Actions.itemInHand = item;
                    Actions.targetSlot = GamePlay.garden.getCurrentUnit();
                    GamePlay.garden.placeSelected();
                } else if (selectedOption == OPT_REMOVE) {
                    Actions.itemInHand = item;
                    Actions.targetSlot = GamePlay.garden.getCurrentUnit();
                    EmptyItem.placeParent();
                } else if (selectedOption == OPT_WORK_REFUND) {
                    // tryUseItem must succeed first. The item's itemType then chooses the
                    // follow-up.
                    boolean okUse = Actions.tryUseItem(item);
                    if (!okUse) {
                        GameController.needsRedraw = true;
                        return;
                    }
                    if (item.itemType == 0) {
                        EmptyItem pot = (EmptyItem)item;
                        GamePlay.garden.transferFrom(pot);
                        GameController.needsRedraw = true;
                    } else if (item.itemType == 2) {
                        System.out.println("\u041f\u043e\u0434\u0434\u043e\u043d \u043a\u0443\u043f\u043b\u0435\u043d");
                        addCopyToInventory(true);
                        boolean allFilled = true;
                        // In garden variant 5, an alert is queued once every unit has a mount.
                        if (GamePlay.garden.variant == 5) {
                            for (int i = 0; i < GamePlay.garden.units.length; i++) {
                                Plant p = GamePlay.garden.units[i].getMount();
                                if (p != null) continue;
                                allFilled = false;
                                break;
                            }
                            if (allFilled) {
                                Alert.enqueue(new Alert(Alert.itemKind40));
                            }
                        }
                        FontText label;
                        label = new FontText("");
                        label.append(GameController.getSprite(133));
                        SoftKeyMenu.showWithFlags(label, SoftKeyMenu.ACTION_TARGET_SELECTED_SLOT,
                                SoftKeyMenu.ACTION_REFRESH, 186,
                                204, (byte)-1, true, true);
                        GamePlay.changeMode((byte)1);
                        GameController.needsRedraw = false;
                        // Raises anyKey again after the mode change, leaving a pending key press
                        // for the next input pass.
                        KeyInput.anyKey = true;
                    } else if (item.itemType == 4 && !item.isUpgraded()) {
                        addCopyToInventory(true);
                        FontText label;
                        label = new FontText("");
                        label.append(GameController.getSprite(125));
                        SoftKeyMenu.showWithFlags(label, SoftKeyMenu.ACTION_TARGET_MOUNT_SLOT,
                                SoftKeyMenu.ACTION_REFRESH, 112,
                                204, (byte)-1, true, true);
                        GamePlay.changeMode((byte)1);
                        GameController.needsRedraw = false;
                    } else if (item.itemType == 5) {
                        addCopyToInventory(true);
                        FontText label;
                        label = new FontText("");
                        label.append(GameController.getSprite(132));
                        SoftKeyMenu.showWithFlags(label, SoftKeyMenu.ACTION_TARGET_PART_SLOT,
                                SoftKeyMenu.ACTION_REFRESH, 263, 204,
                                (byte)-1, true, true);
                        GamePlay.changeMode((byte)1);
                        GameController.needsRedraw = false;
                        KeyInput.anyKey = true;
                    } else if (item.itemType == 6) {
                        addCopyToInventory(true);
                        FontText label;
                        label = new FontText("");
                        label.append(GameController.getSprite(132));
                        SoftKeyMenu.showWithFlags(label, SoftKeyMenu.ACTION_TARGET_TIMED_PART_SLOT,
                                SoftKeyMenu.ACTION_REFRESH, 263, 204,
                                (byte)-1, true, true);
                        GamePlay.changeMode((byte)1);
                        GameController.needsRedraw = false;
                        KeyInput.anyKey = true;
                    } else if (item.itemType == 7) {
                        addCopyToInventory(true);
                        FontText label;
                        label = new FontText("");
                        label.append(GameController.getSprite(132));
                        SoftKeyMenu.showWithFlags(label, SoftKeyMenu.ACTION_TARGET_NEW_UNIT_SLOT,
                                SoftKeyMenu.ACTION_REFRESH, 263, 204,
                                (byte)-1, true, true);
                        GamePlay.changeMode((byte)1);
                        GameController.needsRedraw = false;
                        KeyInput.anyKey = true;
                    } else if (item.itemType == 9) {
                        addCopyToInventory(true);
                        FontText label;
                        label = new FontText("");
                        label.append(GameController.getSprite(132));
                        SoftKeyMenu.showWithFlags(label, SoftKeyMenu.ACTION_HELP,
                                SoftKeyMenu.ACTION_REFRESH, 263, 204,
                                (byte)-1, true, true);
                        GamePlay.changeMode((byte)1);
                        GameController.needsRedraw = false;
                        KeyInput.anyKey = true;
                    } else if (item.itemType == 3) {
                        addCopyToInventory(true);
                        FontText label;
                        label = new FontText("");
                        label.append(GameController.getSprite(132));
                        SoftKeyMenu.showWithFlags(label, SoftKeyMenu.ACTION_TARGET_PARENT_SLOT,
                                SoftKeyMenu.ACTION_REFRESH, 263, 204,
                                (byte)-1, true, true);
                        GamePlay.changeMode((byte)1);
                        GameController.needsRedraw = false;
                        KeyInput.anyKey = true;
                    } else if (item.itemType == 10) {
                        addCopyToInventory(true);
                        FontText label;
                        label = new FontText("");
                        label.append(GameController.getSprite(132));
                        SoftKeyMenu.showWithFlags(label, SoftKeyMenu.ACTION_HELP,
                                SoftKeyMenu.ACTION_REFRESH, 263, 204,
                                (byte)-1, true, true);
                        GamePlay.changeMode((byte)1);
                        GameController.needsRedraw = false;
                        KeyInput.anyKey = true;
                    } else if (item.itemType == 13) {
                        addCopyToInventory(true);
                        // Runs after addCopyToInventory has set Actions.itemInHand to the stored
                        // entry.
                        Actions.runCombine();
                        FontText label;
                        label = new FontText("");
                        label.append(GameController.getSprite(155));
                        SoftKeyMenu.showWithFlags(label, SoftKeyMenu.ACTION_START_BLINK,
                                SoftKeyMenu.ACTION_REFRESH, 263, 204,
                                (byte)-1, true, true);
                        GamePlay.changeMode((byte)1);
                        GameController.needsRedraw = false;
                        KeyInput.anyKey = true;
                    } else if (item.itemType == 12) {
                        addCopyToInventory(true);
                        Actions.runCombine();
                        FontText label;
                        label = new FontText("");
                        label.append(GameController.getSprite(155));
                        SoftKeyMenu.showWithFlags(label, SoftKeyMenu.ACTION_START_BLINK,
                                SoftKeyMenu.ACTION_REFRESH, 263, 204,
                                (byte)-1, true, true);
                        GamePlay.changeMode((byte)1);
                        GameController.needsRedraw = false;
                        KeyInput.anyKey = true;
                    } else if (item.itemType == 14) {
                        addCopyToInventory(true);
                        Actions.runCombine();
                        FontText label;
                        label = new FontText("");
                        label.append(GameController.getSprite(155));
                        SoftKeyMenu.showWithFlags(label, SoftKeyMenu.ACTION_START_BLINK,
                                SoftKeyMenu.ACTION_REFRESH, 263, 204,
                                (byte)-1, true, true);
                        GamePlay.changeMode((byte)1);
                        GameController.needsRedraw = false;
                        KeyInput.anyKey = true;
                    }
                } else if (selectedOption == OPT_DROP) {
                } else if (selectedOption == OPT_PLACE_MOUNT) {
                    GamePlay.garden.placeMount();
                } else if (selectedOption == OPT_PLACE_SELECTED) {
                    // In unit lists the picked item is itself the target slot, hence the cast to
                    // GameScreen.
                    Actions.targetSlot = (GameScreen)item;
                    GamePlay.garden.placeSelected();
                } else if (selectedOption == OPT_ATTACH_PART) {
                    Actions.targetSlot = (GameScreen)item;
                    EmptyItem.attachPart();
                } else if (selectedOption == OPT_ATTACH_TIMED_PART) {
                    Actions.targetSlot = (GameScreen)item;
                    EmptyItem.attachTimedPart();
                } else if (selectedOption == OPT_PLACE_NEW_UNIT) {
                    Actions.targetSlot = (GameScreen)item;
                    GamePlay.garden.placeNewUnit();
                } else if (selectedOption == OPT_RECEIVE_PLANT) {
                    Actions.targetSlot = (GameScreen)item;
                    // Receiving and sending differ only in the Bluetooth role passed to startMode.
                    // Both keep the picked slot as the target.
                    BluetoothSync.startMode(BluetoothSync.STATE_CLIENT, (byte)1);
                    GamePlay.changeMode((byte)18);
                } else if (selectedOption == OPT_SEND_PLANT) {
                    Actions.targetSlot = (GameScreen)item;
                    BluetoothSync.startMode(BluetoothSync.STATE_HOST, (byte)1);
                    GamePlay.changeMode((byte)18);
                } else if (selectedOption == OPT_FERTILIZE) {
                    GameScreen p1 = (GameScreen)selectedItem();
                    // Fertiliser is applied only when the unit's getParent is set. Otherwise a
                    // message is shown with a single action.
                    if (p1.getParent() != null) {
                        GamePlay.garden.selectUnit(p1);
                        GamePlay.garden.applyFertilizer((byte)5,
                            true);
                    } else {
                        FontText label1;
                        label1 = new FontText("");
                        label1.append(GameController.getSprite(186));
                        label1.append(new FontText(" ^"));
                        label1.append(GameController.getSprite(187));
                        SoftKeyMenu.showWithFlags(label1, SoftKeyMenu.ACTION_REFRESH,
                                (byte)-1, 13, -1, (byte)-1, true, true);
                        GamePlay.changeMode((byte)1);
                    }
                } else if (selectedOption == OPT_SPRAY) {
                    GameScreen p1 = (GameScreen)selectedItem();
                    // Spray needs a mount. The message gains an extra part while Actions is in its
                    // processing state.
                    if (p1.getMount() != null) {
                        GamePlay.garden.selectUnit(p1);
                        GamePlay.garden.applySpray((byte)19,
                            true);
                    } else {
                        FontText label1;
                        label1 = new FontText("");
                        label1.append(GameController.getSprite(142));
                        if (Actions.isProcessingState()) {
                            label1.append(new FontText(" ^"));
                            label1.append(GameController.getSprite(205));
                        }
                        SoftKeyMenu.showWithFlags(label1, SoftKeyMenu.ACTION_REFRESH,
                                (byte)-1, 13, -1, (byte)-1, true, true);
                        GamePlay.changeMode((byte)1);
                    }
                } else if (selectedOption == OPT_SWAP) {
                    // Exchanges the selected items of the current unit and the picked unit through
                    // a temporary, then makes the picked unit current.
                    GameScreen p1 = GamePlay.garden.getCurrentUnit();
                    GameScreen p2 = (GameScreen)selectedItem();
                    Item oldSelected = p1.getSelected();
                    p1.setSelected(p2.getSelected());
                    p2.setSelected(oldSelected);
                    GamePlay.garden.selectUnit(p2);
                    GamePlay.changeMode((byte)5);
                } else if (selectedOption == OPT_PLACE_PARENT) {
                    Actions.targetSlot = (GameScreen)selectedItem();
                    EmptyItem.placeParent();
                } else if (selectedOption == OPT_CROSS_BREED) {
                    GamePlay.garden.tryCrossBreed((Plant)item);
                } else if (selectedOption == OPT_CARRY) {
                    EmptyItem.carriedItem = selectedItem();
                    GamePlay.changeMode((byte)19);
                } else if (selectedOption == OPT_ASSIGN_AND_TYPE) {
                    EmptyItem.carriedItem = selectedItem();
                    GamePlay.changeMode((byte)19);
                    // Injects key code 53 after switching to mode 19 and skips this redraw,
                    // leaving that press for the new mode.
                    KeyInput.setKey(53, true);
                    GameController.needsRedraw = false;
                }
            } else if (KeyInput.pressed && KeyInput.lastKey == 48) {
                KeyInput.reset();
                rebuildRecent();
                Item it = (Item)items.getValueObject(selected);
                if (it == null) return;
                FontText line = it.getIcon();
                if (line != null) {
                    GamePlay.changeMode((byte)1);
                    SoftKeyMenu.show(line, SoftKeyMenu.ACTION_DEFAULT, (byte)-1, 13, -1,
                            (byte)4);
                }
                GameController.needsRedraw = true;
            }
        } else if (listMode == MODE_INFO) {
            // MODE_INFO acts only with OPT_DROP, opening the panel for the selected unit.
            if (KeyInput.anyKey) {
                KeyInput.reset();
                Item item = selectedItem();
                if (item == null) return;
                rebuildRecent();
                if (selectedOption == OPT_DROP) {
                    GameScreen pot = (GameScreen)item;
                    GamePlay.enterPanel(pot, false,
                        (byte)4);
                    GamePlay.changeMode((byte)2);
                }
            }
        }
        // The action key leaves the screen from any mode.
        if (KeyInput.action) {
            KeyInput.reset();
            rebuildRecent();
            // Evaluated before the mode change, so it reflects this list's mode.
            boolean showTutorial = canAct();
            if (returnMode != -1) GamePlay.changeMode(returnMode);
            else Actions.dispatchState();
            if (showTutorial) Actions.showTutorial();
            GameController.needsRedraw = true;
        }
    }

    /**
     * Draws the header, the items at the animated scroll offset, the scroll bar and the button
     * row, and handles touches on items and on the bar. It ends by requesting another redraw, so
     * animations keep running.
     */
    public static void paint(Graphics g) {
        if (page != null) page.drawPage(g, 16, FontText.fontHeight >> 1,
                                        Screen.screenWidth - 32, true);
        int offset = targetScrollOffset;
        // The animation ends after 400 ms, or as soon as the interpolated value reaches the
        // target.
        if (scrollTime != -1) {
            long delta = Midlet.lastFrameTime - scrollTime;
            if (delta < 400L) offset = scrollOffset(delta);
            else scrollTime = -1;
            if (offset == targetScrollOffset) scrollTime = -1;
        }
        if (viewStyle == VIEW_LIST) {
            // The focused label sits 6 pixels below the viewport.
            int labelY = listY + listHeight + 6;
            int h = itemHeights.getValueInt(0);
            Item focus = null;
            g.setClip(listX, listY, listWidth, listHeight);
            int x = listX;
            // Rows start 6 pixels down because the selected icon is drawn 6 pixels higher than the
            // others.
            int y = listY + 6 - offset;
            int count = 0;
            for (int i = 0; i < items.size; i++) {
                Item it = (Item)items.getValueObject(items.getByteKeys()[i]);
                boolean isSelected = selected != -1
                                             && selected == items.getByteKeys()[i];
                byte shift = 0;
                if (isSelected) {
                    // Underline below the selected icon made of five lines, each pair farther out
                    // indented more. With h 50 the indents are 3 and 10 pixels.
                    short lineY = (short)(y + h);
                    short in1 = (short)(h * 7 / 100);
                    short in2 = (short)(h * 20 / 100);
                    g.setColor(13621);
                    g.drawLine(x, lineY, x + h, lineY);
                    g.drawLine(x + in1, lineY - 1, x - in1 + h, lineY - 1);
                    g.drawLine(x + in2, lineY - 2, x - in2 + h, lineY - 2);
                    g.drawLine(x + in1, lineY + 1, x - in1 + h, lineY + 1);
                    g.drawLine(x + in2, lineY + 2, x - in2 + h, lineY + 2);
                    focus = it;
                    // t runs from 0 to 99 once per second, and the icon's vertical bob comes from
                    // Actions.sineAt(t).
                    int t = (int)(Midlet.lastFrameTime % 1000L) / 10;
                    shift = (byte)(Actions.sineAt(t) / 33 + 3);
                }
                int p0 = itemOffset(items.getByteKeys()[i], false);
                int p1 = itemOffset(items.getByteKeys()[i], true);
                // Visible when either edge lies inside the viewport, borders included. Hidden
                // entries still advance the drawing position below.
                boolean inView = (p0 >= offset && p0 <= offset + listHeight)
                                          || (p1 >= offset && p1 <= offset + listHeight);
                if (inView) {
                    it.drawItem(g, x, y + shift - (isSelected ? 6 : 0),
                                true, true);
                    if (Screen.useSoftkeys) {
                        // Touch states 1 and 3 only move the selection, while state 2 also
                        // confirms in MODE_VIEW by raising anyKey. A tap is ignored outside the
                        // 46x50 icon box, or on the bar strip while the list scrolls.
                        switch (KeyInput.touchState) {
                        case 1:
                        case 3:
                            if (KeyInput.touchX >= barX - 10 && listHeight < fullHeight
                                         || KeyInput.touchX <= x || KeyInput.touchX >= x + 46
                                         || KeyInput.touchY <= y || KeyInput.touchY >= y + 50) {
                                break;
                            }
                            // Clearing touchState first stops the repeated entry from matching the
                            // same touch again. continue skips the column advance, so the entry is
                            // redrawn at the same spot.
                            KeyInput.touchState = 0;
                            prevSelected = selected;
                            selected = items.getByteKeys()[i];
                            // draw this entry again as the selected one
                            i--;
                            continue;
                        case 2:
                            if (KeyInput.touchX >= barX - 10 && listHeight < fullHeight
                                         || KeyInput.touchX <= x || KeyInput.touchX >= x + 46
                                         || KeyInput.touchY <= y || KeyInput.touchY >= y + 50) {
                                break;
                            }
                            KeyInput.touchState = 0;
                            prevSelected = selected;
                            selected = items.getByteKeys()[i];
                            if (listMode == MODE_VIEW) KeyInput.anyKey = true;
                            i--;
                            continue;
                        default:
                            break;
                        }
                    }
                }
                // Advances one column. After columns icons it returns to listX and moves down one
                // row of 50+9 pixels.
                count++;
                x += 55;
                if (count >= columns) {
                    count = 0;
                    x = listX;
                    y += h + 9;
                }
            }
            g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            // Only the focused item's label is shown, under the list. In MODE_VIEW its amount line
            // follows the label's last line.
            if (focus != null) {
                focus.getLabel().drawPage(g, 16, labelY, labelWidth, true);
                if (listMode == MODE_VIEW) {
                    focus.getAmountLabel(0).draw(g, -199,
                        labelY + focus.getLabel().lineCount * FontText.lineHeight);
                }
                g.setColor(10937561);
                g.drawLine(16, labelY, 16 + Screen.screenWidth - 32,
                           labelY);
            }
        } else if (viewStyle == VIEW_GRID) {
            // The clip spans the full width so row highlights and labels are not cut off.
            g.setClip(0, listY, Screen.screenWidth, listHeight);
            int y = listY - offset;
            for (int i = 0; i < items.size; i++) {
                Item it = (Item)items.getValueObject(items.getByteKeys()[i]);
                Integer rowHeight = (Integer)itemHeights.getValueObject(
                                     items.getByteKeys()[i]);
                // The selected row gets a full-width highlight behind its icon and label.
                if (selected != -1 && selected == items.getByteKeys()[i]) {
                    g.setColor(10937561);
                    g.fillRect(16, y, Screen.screenWidth - 32,
                               rowHeight.shortValue());
                }
                int p0 = itemOffset(items.getByteKeys()[i], false);
                int p1 = itemOffset(items.getByteKeys()[i], true);
                // Edges are strict here, so a row whose edges sit exactly on the viewport borders
                // is not drawn, unlike VIEW_LIST.
                boolean inView = (p0 > offset && p0 < offset + listHeight)
                                          || (p1 > offset && p1 < offset + listHeight);
                if (inView) {
                    it.drawItem(g, 16, y, true, true);
                    if (Screen.useSoftkeys) {
                        switch (KeyInput.touchState) {
                        case 1:
                        case 3:
                            // Any x away from the bar strip hits the row, so only y has to fall
                            // within the row's height.
                            if (KeyInput.touchX >= barX - 10 && listHeight < fullHeight
                                         || KeyInput.touchY <= y
                                         || KeyInput.touchY >= y + rowHeight.intValue()) {
                                break;
                            }
                            KeyInput.touchState = 0;
                            prevSelected = selected;
                            selected = items.getByteKeys()[i];
                            i--;
                            continue;
                        case 2:
                            if (KeyInput.touchX >= barX - 10 && listHeight < fullHeight
                                         || KeyInput.touchY <= y
                                         || KeyInput.touchY >= y + rowHeight.intValue()) {
                                break;
                            }
                            KeyInput.touchState = 0;
                            prevSelected = selected;
                            selected = items.getByteKeys()[i];
                            if (listMode == MODE_VIEW) KeyInput.anyKey = true;
                            i--;
                            continue;
                        default:
                            break;
                        }
                    }
                }
                if (inView) {
                    // Labels start at x 71: the 16-pixel margin, the 46-pixel icon and the 9-pixel
                    // gap.
                    it.getLabel().drawFrom(g, 71, y, labelWidth);
                    if (listMode == MODE_VIEW) {
                        it.getAmountLabel(0).draw(g, 71,
                            y + it.getLabel().lineCount * FontText.lineHeight);
                    }
                }
                // Advances by this row's own height plus the 9-pixel gap, matching itemOffset.
                y += rowHeight.intValue() + 9;
            }
            g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
        // The bar appears only when the content overflows. percent measures the offset against the
        // scrollable range: offset 75 with 300 pixels of content and a 150-pixel viewport gives
        // 50.
        if (listHeight < fullHeight) {
            int percent = offset * 100 / (fullHeight - listHeight);
            Actions.drawScrollBar(g, barX, barY, listHeight, fullHeight, percent);
            if (Screen.useSoftkeys) {
                switch (KeyInput.touchState) {
                case 1:
                case 3:
                    if ((KeyInput.touchX > barX - 10)
                                && (KeyInput.touchX < barX + 15)
                                && (KeyInput.touchY > barY)
                                && (KeyInput.touchY < barY + listHeight)) {
                        KeyInput.touchState = 0;
                        // A touch on the bar centres the thumb under the finger and maps bar
                        // pixels to content pixels. With barY 40, a 75-pixel thumb, a 150-pixel
                        // viewport, 300 pixels of content and touchY 115: pos = 115 - 77 = 38 and
                        // target = 38*300/150 = 76, then clamped to 0..150.
                        int pos = KeyInput.touchY - (barY + (scrollBarHeight >> 1));
                        targetScrollOffset = pos * fullHeight / listHeight;
                        if (targetScrollOffset < 0) targetScrollOffset = 0;
                        if (targetScrollOffset > fullHeight - listHeight) targetScrollOffset = fullHeight - listHeight;
                        // Copying the target into lastScrollOffset makes the jump immediate,
                        // without animation.
                        lastScrollOffset = targetScrollOffset;
                        GameController.needsRedraw = true;
                    }
                    break;
                default:
                    break;
                }
            }
        }
        // The last argument of each button row depends on canAct.
        boolean canAct = canAct();
        if (listMode == MODE_VIEW) GameController.drawButtonRow(g, 7,
                                        -1, canAct ? 204 : 8);
        else if (listMode == MODE_BROWSE) {
            if (selectedOption == OPT_EQUIP) {
                // equip action mode
                GameController.drawButtonRow(g, 84,
                                             -1, canAct ? 204 : 8);
            } else {
                GameController.drawButtonRow(g, 7,
                                             -1, canAct ? 204 : 8);
            }
            // MODE_BROWSE centres a GUI sprite at the bottom. A state-2 tap within 12 pixels of
            // the centre and in the bottom 25 pixels injects key code 48, which handleInput treats
            // as a key press.
            short bottomY = (short)(Screen.screenHeight - 2);
            GameController.guiImage.frame = 0;
            GameController.guiImage.offsetX = Screen.screenWidth >> 1;
            GameController.guiImage.offsetY = bottomY;
            GameController.guiImage.draw(g);
            if (Screen.useSoftkeys) {
                if ((KeyInput.touchState == 2) && (KeyInput.touchX > (Screen.screenWidth >> 1) - 12) && (KeyInput.touchX < (Screen.screenWidth >> 1) + 12) && (KeyInput.touchY > Screen.screenHeight - 25) && (KeyInput.touchY < Screen.screenHeight)) {
                    KeyInput.touchState = 0;
                    KeyInput.setKey(48, true);
                }
            }
        } else if (listMode == MODE_INFO) {
            GameController.drawButtonRow(g, 108,
                                         -1, canAct ? 204 : 8);
        }
        // Redrawing every frame keeps the scroll and bob animations moving.
        GameController.needsRedraw = true;
    }

    private static boolean canAct() {
        // True only while Actions is in its processing state and the list is not in MODE_VIEW.
        return Actions.isProcessingState() && listMode != MODE_VIEW;
    }

    /**
     * Stores a copy of the selected item in the inventory cache, points Actions.itemInHand at
     * whatever entry findExisting returns for that copy, then saves the records.
     */
    private static Item addCopyToInventory(boolean playSound) {
        Item item = selectedItem().copy();
        Inventory.insert(Inventory.cache, item);
        Actions.itemInHand = Inventory.findExisting(Inventory.cache, item);
        Inventory.loaded = true;
        GameController2.saveRecords(false);
        return item;
    }
}
