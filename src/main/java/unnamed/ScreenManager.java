/*
 * Builds, caches and shows the game's scrolling menus and turns the chosen entry into a game
 * action. The COMMAND constants are byte codes used both as menu keys and as entry commands.
 * itemTable and labelTable describe the top-level menus COMMAND_44 to COMMAND_49, and actionTable
 * describes sub-menus, opened with kind COMMAND_43 and chosen by index. loadMenu turns a
 * definition into a ScrollList once, taking each entry's text from GameData.itemStates and
 * GameController.getSprite, and caches it. open selects and lays out the current menu, paint and
 * update forward to it, and activateSelected maps the highlighted entry to a garden or game-mode
 * call. initMenus must run before a sub-menu is opened, since it creates actionTable.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenManager {
    /**
     * Static initializers run in textual order, so COMMAND_0 is 0 and each later constant is one
     * higher, up to COMMAND_49 at 49; inserting or moving a constant renumbers every code after
     * it.
     */
    private static byte nextCode = 0;
    public static final byte COMMAND_0 = nextCode++;
    public static final byte COMMAND_1 = nextCode++;
    public static final byte COMMAND_2 = nextCode++;
    public static final byte COMMAND_3 = nextCode++;
    public static final byte COMMAND_4 = nextCode++;
    public static final byte COMMAND_5 = nextCode++;
    public static final byte COMMAND_6 = nextCode++;
    public static final byte COMMAND_7 = nextCode++;
    public static final byte COMMAND_8 = nextCode++;
    public static final byte COMMAND_9 = nextCode++;
    public static final byte COMMAND_10 = nextCode++;
    public static final byte COMMAND_11 = nextCode++;
    public static final byte COMMAND_12 = nextCode++;
    public static final byte COMMAND_13 = nextCode++;
    public static final byte COMMAND_14 = nextCode++;
    public static final byte COMMAND_15 = nextCode++;
    public static final byte COMMAND_16 = nextCode++;
    public static final byte COMMAND_17 = nextCode++;
    public static final byte COMMAND_18 = nextCode++;
    public static final byte COMMAND_19 = nextCode++;
    public static final byte COMMAND_20 = nextCode++;
    public static final byte COMMAND_21 = nextCode++;
    public static final byte COMMAND_22 = nextCode++;
    public static final byte COMMAND_23 = nextCode++;
    public static final byte COMMAND_24 = nextCode++;
    public static final byte COMMAND_25 = nextCode++;
    public static final byte COMMAND_26 = nextCode++;
    public static final byte COMMAND_27 = nextCode++;
    public static final byte COMMAND_28 = nextCode++;
    public static final byte COMMAND_29 = nextCode++;
    public static final byte COMMAND_30 = nextCode++;
    public static final byte COMMAND_31 = nextCode++;
    public static final byte COMMAND_32 = nextCode++;
    public static final byte COMMAND_33 = nextCode++;
    public static final byte COMMAND_34 = nextCode++;
    public static final byte COMMAND_35 = nextCode++;
    public static final byte COMMAND_36 = nextCode++;
    public static final byte COMMAND_37 = nextCode++;
    public static final byte COMMAND_38 = nextCode++;
    public static final byte COMMAND_39 = nextCode++;
    public static final byte COMMAND_40 = nextCode++;
    public static final byte COMMAND_41 = nextCode++;
    public static final byte COMMAND_42 = nextCode++;
    public static final byte COMMAND_43 = nextCode++;
    public static final byte COMMAND_44 = nextCode++;
    public static final byte COMMAND_45 = nextCode++;
    public static final byte COMMAND_46 = nextCode++;
    public static final byte COMMAND_47 = nextCode++;
    public static final byte COMMAND_48 = nextCode++;
    public static final byte COMMAND_49 = nextCode++;

    /**
     * Each top-level menu gets an ordered command array and a header text from
     * GameData.itemStates. COMMAND_44 takes its header from its own state, and the others take
     * theirs from COMMAND_29 and COMMAND_31 to COMMAND_34. Calling this again replaces actionTable
     * with a fresh map.
     */
    public static void initMenus() {
        itemTable.put(COMMAND_44, new byte[]{COMMAND_12, COMMAND_13});
        labelTable.put(COMMAND_44, GameController.getSprite(GameData.itemStates.getValueInt(COMMAND_44)));
        itemTable.put(COMMAND_45, new byte[]{COMMAND_21, COMMAND_20, COMMAND_19, COMMAND_18, COMMAND_23, COMMAND_11});
        labelTable.put(COMMAND_45, GameController.getSprite(GameData.itemStates.getValueInt(COMMAND_31)));
        itemTable.put(COMMAND_46, new byte[]{COMMAND_15, COMMAND_5, COMMAND_35, COMMAND_16});
        labelTable.put(COMMAND_46, GameController.getSprite(GameData.itemStates.getValueInt(COMMAND_29)));
        itemTable.put(COMMAND_47, new byte[]{COMMAND_6, COMMAND_17});
        labelTable.put(COMMAND_47, GameController.getSprite(GameData.itemStates.getValueInt(COMMAND_32)));
        itemTable.put(COMMAND_48, new byte[]{COMMAND_36, COMMAND_37, COMMAND_38});
        labelTable.put(COMMAND_48, GameController.getSprite(GameData.itemStates.getValueInt(COMMAND_33)));
        itemTable.put(COMMAND_49, new byte[]{COMMAND_39, COMMAND_40, COMMAND_41, COMMAND_42});
        labelTable.put(COMMAND_49, GameController.getSprite(GameData.itemStates.getValueInt(COMMAND_34)));

        // Sub-menus, keyed by sub-menu index
        actionTable = new MultiTypeMap((byte) 1, (byte) 5, 14);
        // Indices 8 and 11 have no entry, so loadMenu builds no list for them, and indices 5 and 6
        // as well as 2 and 7 share the same commands.
        actionTable.put((byte) 2, new byte[]{COMMAND_24, COMMAND_14});
        actionTable.put((byte) 3, new byte[]{COMMAND_26, COMMAND_14});
        actionTable.put((byte) 4, new byte[]{COMMAND_9, COMMAND_10, COMMAND_14});
        actionTable.put((byte) 5, new byte[]{COMMAND_22, COMMAND_14});
        actionTable.put((byte) 6, new byte[]{COMMAND_22, COMMAND_14});
        actionTable.put((byte) 7, new byte[]{COMMAND_24, COMMAND_14});
        actionTable.put((byte) 9, new byte[]{COMMAND_1, COMMAND_14});
        actionTable.put((byte) 10, new byte[]{COMMAND_2, COMMAND_14});
        actionTable.put((byte) 12, new byte[]{COMMAND_14});
        actionTable.put((byte) 13, new byte[]{COMMAND_14});
        actionTable.put((byte) 14, new byte[]{COMMAND_14});
    }

    /**
     * Returns the cached list for the key when there is one; otherwise it builds the list from the
     * command array, keeping positions, so that activateSelected can index the same array by the
     * selected row. For example, kind COMMAND_43 with index 4 gives three rows for COMMAND_9,
     * COMMAND_10 and COMMAND_14.
     */
    private static ScrollList loadMenu(final byte kind, final byte index) {
        FontText[] items;

        if (kind == COMMAND_43) {
            if (!subMenuTable.containsKey(index)) {
                final byte[] actions = (byte[]) actionTable.getValueObject(index);
                // With no sub-menu defined for this index, the result is subMenuTable's lookup for
                // an index it does not contain.
                if (actions == null) {
                    return (ScrollList) subMenuTable.getValueObject(index);
                }
                items = new FontText[actions.length];
                for (int curItem = 0; curItem < actions.length; ++curItem) {
                    items[curItem] = GameController.getSprite(GameData.itemStates.getValueInt(actions[curItem]));
                }
                final ScrollList result = new ScrollList(items);
                subMenuTable.put(index, result);
            }
        } else if (!menuTable.containsKey(kind)) {
            // Kind must be one of the keys put into itemTable by initMenus; for any other kind
            // actions is null and the length access throws.
            final byte[] actions = (byte[]) itemTable.getValueObject(kind);
            items = new FontText[actions.length];
            for (int curItem = 0; curItem < actions.length; ++curItem) {
                items[curItem] = GameController.getSprite(GameData.itemStates.getValueInt(actions[curItem]));
            }
            final ScrollList result = new ScrollList(items);
            // Only kinds with a label get a header; initMenus gives one to each of its six
            // top-level menus.
            if (labelTable.containsKey(kind)) {
                result.setHeader((FontText) labelTable.getValueObject(kind));
            }
            menuTable.put(kind, result);
        }
        // Every call returns the same cached object for a key, so a menu's selection and scroll
        // state carry over between openings.
        if (kind == COMMAND_43) {
            return (ScrollList) subMenuTable.getValueObject(index);
        } else {
            return (ScrollList) menuTable.getValueObject(kind);
        }
    }

    /**
     * Records kind and index for activateSelected, then places the menu. A sub-menu starts two
     * text lines down and is screenHeight minus 64 tall. A top-level menu starts four lines down
     * and leaves six lines of height free, so with lineHeight 16 and screenHeight 320 it starts at
     * y 64 and is 224 high.
     */
    public static void open(final byte kind, final byte index) {
        currentKind = kind;
        currentIndex = index;
        currentMenu = loadMenu(kind, index);
        if (kind == COMMAND_43) {
            currentMenu.setOrigin((short) -1, (short) (FontText.lineHeight << 1));
            currentMenu.setSize(Screen.screenWidth, (short) (Screen.screenHeight - 64));
        } else {
            currentMenu.setOrigin((short) -1, (short) (FontText.lineHeight << 2));
            currentMenu.setSize(Screen.screenWidth, (short) (Screen.screenHeight - (FontText.lineHeight << 2) - (FontText.lineHeight << 1)));
        }
        GameController.needsRedraw = true;
    }

    public static ScrollList getCurrentMenu() {
        return currentMenu;
    }

    public static byte getCurrentKind() {
        return currentKind;
    }

    /**
     * While the list animates, needsRedraw is kept true so the next frames draw again; this method
     * does not clear it.
     */
    public static void paint(final Graphics g) {

        currentMenu.paint(g);
        if (currentMenu.isAnimating()) {
            GameController.needsRedraw = currentMenu.isAnimating();
        }

        // Only the COMMAND_44 menu draws the text of sprite 435 below the list, five lines under
        // its origin, with 16-pixel margins on both sides.
        if (currentKind == COMMAND_44) {
            GameController.getSprite(435).drawPage(g, 16, currentMenu.getOriginY() + FontText.lineHeight * 5, Screen.screenWidth - 32, true);
        }
    }

    public static void update() {
        currentMenu.handleInput();
    }

    /**
     * Ignores the call when no row is selected (-1) or the selected row is disabled. Otherwise the
     * command is the entry of the same array the list was built from, at the selected position.
     * The command is then matched against the branch for top-level menus or for the current
     * sub-menu index.
     */
    public static void activateSelected() {
        final ScrollList menu = loadMenu(currentKind, currentIndex);

        if (menu.getSelected() == -1 || !menu.isItemEnabled(menu.getSelected())) {
            return;
        }

        final byte kind = currentKind;
        final byte index = currentIndex;

        byte[] actions;
        if (kind == COMMAND_43) {
            actions = (byte[]) actionTable.getValueObject(index);
        } else {
            actions = (byte[]) itemTable.getValueObject(kind);
        }

        final byte command = actions[loadMenu(kind, index).getSelected()];
        GameScreen currentPlant = null;

        final EmptyItem garden = GamePlay.garden;
        currentPlant = garden.getCurrentUnit();

        // Top-level menus
        if (currentKind != COMMAND_43 && currentIndex == -1) {
            if (command == COMMAND_0) {
                garden.useWateringCan((byte) 6, true);
                return;
            }
            if (command == COMMAND_1) {
                garden.applyFertilizer((byte) 6, true);
                return;
            }
            if (command == COMMAND_2) {
                garden.applySpray((byte) 6, true);
                return;
            }
            if (command == COMMAND_8) {
                garden.useMountTool((byte) 6, true);
                return;
            }
            if (command == COMMAND_6) {
                GamePlay.garden.moveUnit((byte) 5, Actions.itemInHand);
                return;
            }
            if (command == COMMAND_17) {
                GamePlay.garden.confirmRemoveUnit((byte) 5, Actions.itemInHand);
                return;
            }
            if (command == COMMAND_18) {
                // pendingAction is set before switching to mode 19 so that mode can see which
                // action was chosen: COMMAND_18 gives 4, COMMAND_23 gives 5, COMMAND_19 gives 3,
                // COMMAND_20 gives 2 and COMMAND_21 gives 0.
                EmptyItem.pendingAction = 4;
                GamePlay.changeMode((byte) 19);
                return;
            }
            if (command == COMMAND_23) {
                EmptyItem.pendingAction = 5;
                GamePlay.changeMode((byte) 19);
                return;
            }
            if (command == COMMAND_19) {
                EmptyItem.pendingAction = 3;
                GamePlay.changeMode((byte) 19);
                return;
            }
            if (command == COMMAND_20) {
                EmptyItem.pendingAction = 2;
                GamePlay.changeMode((byte) 19);
                return;
            }
            if (command == COMMAND_3) {
                garden.openParentList((byte) 6);
                return;
            }
            if (command == COMMAND_4) {
                garden.openSelectedList((byte) 6);
                return;
            }
            if (command == COMMAND_5) {
                // statusReturn is set before the mode change, so it is in place when mode 7
                // starts.
                GamePlay.statusReturn = 6;
                GamePlay.changeMode((byte) 7);
                return;
            }
            if (command == COMMAND_16) {
                // The current unit's mount becomes the item in hand before the other-item list
                // opens.
                Actions.itemInHand = garden.getCurrentUnit().getMount();
                EmptyItem.openOtherItemList();
                return;
            }

            // With a mount, its name goes into the hint panel, which is created once and then
            // reused, and the name is empty when getName gives null. renameReturn is set and mode
            // 8 starts. Without a mount, a soft-key message built from sprite 27 is shown and mode
            // 1 starts.
            if (command == COMMAND_15) {
                if (currentPlant.getMount() != null) {
                    String name = currentPlant.getMount().getName();
                    if (name == null) {
                        name = "";
                    }
                    if (GamePlay.hintPanel == null) {
                        GamePlay.hintPanel = new HintPanel(name, Screen.screenWidth - 64, -1, false);
                    } else {
                        GamePlay.hintPanel.setText(name);
                    }

                    GamePlay.renameReturn = 6;
                    GamePlay.changeMode((byte) 8);
                    return;
                } else {
                    final FontText buyPromo = new FontText("");
                    buyPromo.append(GameController.getSprite(27));
                    SoftKeyMenu.showWithFlags(buyPromo, SoftKeyMenu.ACTION_REFRESH, (byte) -1, 13, -1, (byte) -1, true, true);
                    GamePlay.changeMode((byte) 1);
                }
                return;
            }
            if (command == COMMAND_7) {
                garden.openStockOffers();
                return;
            }
            if (command == COMMAND_21) {
                EmptyItem.pendingAction = 0;
                GamePlay.changeMode((byte) 19);
                return;
            }
            if (command == COMMAND_35) {
                // viewType is set before the file-support check runs.
                GamePlay.viewType = 1;
                Actions.checkFileSupport();
                return;
            }
            if (command == COMMAND_11) {
                Actions.checkBluetoothSupport();
                return;
            }
            if (command == COMMAND_12) {
                GamePlay.garden.openMountedUnitList();
                return;
            }
            if (command == COMMAND_13) {
                GamePlay.garden.openEmptyUnitList();
                return;
            }
            if (command == COMMAND_36) {
                GamePlay.clearPlaced();
                GamePlay.changeMode((byte) 20);
                return;
            }
            if (command == COMMAND_37) {
                GamePlay.clearUnplaced();
                GamePlay.changeMode((byte) 20);
                return;
            }
            if (command == COMMAND_38) {
                GamePlay.switchToBouquet();
                return;
            }
            if (command == COMMAND_39) {
                GamePlay.beginMove(true);
                GamePlay.changeMode((byte) 20);
                return;
            }
            if (command == COMMAND_40) {
                GamePlay.releaseSelected();
                GamePlay.changeMode((byte) 20);
                return;
            }
            if (command == COMMAND_41) {
                GamePlay.deleteSelected();
                GamePlay.changeMode((byte) 20);
                return;
            }
            if (command == COMMAND_42) {
                GamePlay.rotateSelected();
                GamePlay.changeMode((byte) 20);
                return;
            }
        } else if (currentIndex == 2) {
            if (command == COMMAND_24) {
                EmptyItem.targetSelectedSlot();
                return;
            }
            if (command == COMMAND_14) {
                Actions.showStatusMessage();
                return;
            }
        } else if (currentIndex == 3) {
            if (command == COMMAND_26) {
                EmptyItem.targetParentSlot();
                return;
            }
            if (command == COMMAND_14) {
                Actions.showStatusMessage();
                return;
            }
        } else if (currentIndex == 4) {
            if (command == COMMAND_9) {
                EmptyItem.targetMountSlot();
                return;
            }
            if (command == COMMAND_10) {
                EmptyItem.openOtherItemList();
                return;
            }
            if (command == COMMAND_14) {
                Actions.showStatusMessage();
                return;
            }
        } else if (currentIndex == 5) {
            if (command == COMMAND_22) {
                EmptyItem.targetPartSlot();
                return;
            }
            if (command == COMMAND_14) {
                Actions.showStatusMessage();
                return;
            }
        } else if (currentIndex == 6) {
            if (command == COMMAND_22) {
                EmptyItem.targetTimedPartSlot();
                return;
            }
            if (command == COMMAND_14) {
                Actions.showStatusMessage();
                return;
            }
        } else if (currentIndex == 7) {
            if (command == COMMAND_24) {
                EmptyItem.targetNewUnitSlot();
                return;
            }
            if (command == COMMAND_14) {
                Actions.showStatusMessage();
                return;
            }
        } else if (currentIndex == 9) {
            if (command == COMMAND_1) {
                garden.openFertilizeList();
                return;
            }
            if (command == COMMAND_14) {
                Actions.showStatusMessage();
                return;
            }
        } else if (currentIndex == 10) {
            if (command == COMMAND_2) {
                garden.openSprayList();
                return;
            }
            if (command == COMMAND_14) {
                Actions.showStatusMessage();
                return;
            }
        } else if (currentIndex == 12 || currentIndex == 13 || currentIndex == 14) {

            if (command == COMMAND_24) {
                garden.startBlink();
                return;
            }
            if (command == COMMAND_14) {
                Actions.showStatusMessage();
                return;
            }
        }
    }


    /**
     * Both start at -1, so index -1 is the value that top-level menus are opened with.
     */
    private static byte currentKind = (byte) -1;
    private static byte currentIndex = (byte) -1;
    private static ScrollList currentMenu = null;

    /**
     * Keys and contents: itemTable maps a top-level kind to its command array, menuTable and
     * subMenuTable cache built lists by kind and by index, labelTable holds header texts and
     * actionTable holds sub-menu command arrays by index.
     */
    private static MultiTypeMap itemTable = new MultiTypeMap((byte) 1, (byte) 5, 5);
    private static MultiTypeMap menuTable = new MultiTypeMap((byte) 1, (byte) 5, 2);
    private static MultiTypeMap labelTable = new MultiTypeMap((byte) 1, (byte) 5, 3);
    private static MultiTypeMap actionTable;
    private static MultiTypeMap subMenuTable = new MultiTypeMap((byte) 1, (byte) 5, 14);
}
