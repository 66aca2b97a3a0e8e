/*
 * Runs a modal message dialog whose two soft keys trigger game actions. showDialog, reached
 * directly or through show and showWithFlags, stores the text, the left and right action codes,
 * bottom-bar label indices, centering flags, and an optional icon and title in static fields, then
 * lays the text out for the space left over. paint draws title, icon, scrollable text and bottom
 * bar from that state, and handleInput either scrolls the text or passes one soft-key code to
 * runAction. runAction switches game modes, calls tryPay or tryUseItem, moves items between unit
 * slots and the cache, and several of its branches open a follow-up dialog and switch to mode 1. A
 * code that matches no branch throws a RuntimeException.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class SoftKeyMenu {

	/**
	 * Hands out action codes in declaration order starting at 0 (ACTION_QUIT 0, ACTION_DEFAULT 1,
	 * ACTION_OPEN_SETTINGS 2); inserting or moving a field renumbers every later code, the private
	 * ones included.
	 */
	private static byte nextActionId = 0;
	public static final byte ACTION_QUIT = nextActionId++;
	public static final byte ACTION_DEFAULT = nextActionId++;
	public static final byte ACTION_OPEN_SETTINGS = nextActionId++;
	public static final byte ACTION_OPEN_MENU_14 = nextActionId++;
	public static final byte ACTION_OPEN_MENU_15 = nextActionId++;
	public static final byte ACTION_CONFIRM_14 = nextActionId++;
	public static final byte ACTION_CONFIRM_15 = nextActionId++;
	public static final byte ACTION_SHOW_14 = nextActionId++;
	public static final byte ACTION_SHOW_15 = nextActionId++;
	public static final byte ACTION_SHOW_13 = nextActionId++;
	public static final byte ACTION_CONFIRM_13 = nextActionId++;
	public static final byte ACTION_RESET_13 = nextActionId++;
	public static final byte ACTION_CLEAR_20 = nextActionId++;
	public static final byte ACTION_CLEAR_ALL_20 = nextActionId++;
	public static final byte ACTION_PROCESS_KEY = nextActionId++;
	public static final byte ACTION_REFRESH = nextActionId++;

	/**
	 * Takes a code just like the public constants; runAction maps it to spendTime(true).
	 */
	private static byte nextActionIdAlt = nextActionId++;
	public static final byte ACTION_LOAD_ITEM = nextActionId++;

	public static final byte ACTION_HELP = nextActionId++;
	public static final byte ACTION_OPEN_ITEM = nextActionId++;

	/**
	 * Private code that runAction maps to showTutorial.
	 */
	private static byte ACTION_SHOW_TUTORIAL = nextActionId++;
	public static final byte ACTION_CLEAR_CACHE = nextActionId++;
	public static final byte ACTION_REMOVE_UNIT = nextActionId++;
	public static final byte ACTION_TARGET_SELECTED_SLOT = nextActionId++;
	public static final byte ACTION_SELL_SELECTED = nextActionId++;
	public static final byte ACTION_TARGET_PARENT_SLOT = nextActionId++;
	public static final byte ACTION_CLEAR_SELECTED = nextActionId++;
	public static final byte ACTION_TARGET_MOUNT_SLOT = nextActionId++;
	public static final byte ACTION_SWAP_ITEM = nextActionId++;
	public static final byte ACTION_EDIT_1 = nextActionId++;
	public static final byte ACTION_EDIT_2 = nextActionId++;

	/**
	 * Private code whose runAction branch consumes the item selected in the list and then applies
	 * fertilizer.
	 */
	private static byte nextActionIdAlt4 = nextActionId++;
	public static final byte ACTION_OPEN_MOUNTED_LIST = nextActionId++;
	public static final byte ACTION_OPEN_EMPTY_LIST = nextActionId++;
	public static final byte ACTION_TARGET_PART_SLOT = nextActionId++;
	public static final byte ACTION_MOVE_ITEM = nextActionId++;
	public static final byte ACTION_PASTE_ITEM = nextActionId++;
	public static final byte ACTION_PASTE_ITEM_ALT = nextActionId++;
	public static final byte ACTION_TARGET_TIMED_PART_SLOT = nextActionId++;
	public static final byte ACTION_TARGET_NEW_UNIT_SLOT = nextActionId++;
	public static final byte ACTION_CANCEL = nextActionId++;
	public static final byte ACTION_START_BLINK = nextActionId++;
	/**
	 * Private code that runAction maps to a query with id 19.
	 */
	private static byte ACTION_SHOW_19 = nextActionId++;
	public static final byte ACTION_SEND = nextActionId++;
	public static final byte ACTION_FORWARD = nextActionId++;
	public static final byte ACTION_PLACE_PLANT = nextActionId++;

	private static FontText currentDialog = null;
	/**
	 * Action codes for the left and right soft keys; -1 means the key does nothing except suppress
	 * the redraw.
	 */
	public static byte leftSoftKeyAction = -1;
	public static byte rightSoftKeyAction = -1;
	/**
	 * Label indices handed to drawBottomBar when painting.
	 */
	private static int leftLabelIndex = 0;
	private static int rightLabelIndex = 0;
	private static boolean dialogCenterLines = false;
	private static boolean dialogCentered = false;

	private static Sprite dialogIcon = null;
	private static byte dialogIconFrame = 0;
	private static FontText dialogTitle = null;
	/**
	 * Mode that ACTION_DEFAULT and ACTION_FORWARD pass to changeMode.
	 */
	private static byte dialogDefaultAction = -1;

	/**
	 * Must be set before ACTION_LOAD_ITEM runs: A is the subtype of the type-3 item to use, and B
	 * is the mode to switch to afterwards.
	 */
	public static byte pendingActionA = -1;
	public static byte pendingActionB = -1;

	/**
	 * Sent together with messageLength by ACTION_SEND.
	 */
	public static byte[] messageBuffer;
	public static byte messageLength;
	public static boolean messageSent;

	/**
	 * Shows text with no icon or title, top-aligned and uncentered; ACTION_DEFAULT will then
	 * switch to mode 4.
	 */
	public static void show(FontText source, byte leftAction, byte rightAction,
			int leftLabel, int rightLabel, byte defaultAction) {
		showDialog(source, leftAction, rightAction, leftLabel, rightLabel, (byte) 4,
				false, false, null, (byte) 0, null);
	}

	/**
	 * Shows text with both line centering and vertical centering always on; defaultAction is kept
	 * for ACTION_DEFAULT.
	 */
	public static void showWithFlags(FontText source, byte leftAction,
			byte rightAction, int leftLabel, int rightLabel, byte defaultAction,
			boolean centerLines, boolean centered) {
		showDialog(source, leftAction, rightAction, leftLabel, rightLabel,
				defaultAction, true, true, null, (byte) 0, null);
	}

	public static void showDialog(FontText source, byte leftAction,
			byte rightAction, int leftLabel, int rightLabel, byte defaultAction,
			boolean centerLines, boolean centered, Sprite icon,
			byte iconFrame, FontText title) {
		currentDialog = source;
		// The height budget starts at screenHeight - 32 and loses the icon frame width plus one
		// font height for an icon, and two line heights for a title; for example, a 320-high
		// screen, 16-wide icon, font height 12 and line height 14 give 288 - 28 - 28 = 232.
		short targetWidth = (short) (Screen.screenHeight - 32);
		if (icon != null)
			targetWidth = (short) (targetWidth - (icon
					.frameWidthOf(0) + FontText.fontHeight));
		if (title != null)
			targetWidth -= FontText.lineHeight << 1;
		// The width leaves 16 pixels on each side, matching the x of 16 that paint draws the text
		// at.
		currentDialog.layout(Screen.screenWidth - 32, targetWidth);
		leftSoftKeyAction = leftAction;
		rightSoftKeyAction = rightAction;
		leftLabelIndex = leftLabel;
		rightLabelIndex = rightLabel;
		dialogDefaultAction = defaultAction;
		dialogCenterLines = centerLines;
		dialogCentered = centered;
		dialogIcon = icon;
		dialogIconFrame = iconFrame;
		dialogTitle = title;
	}

	public static void paint(Graphics graphics) {
		short startY = (short) (FontText.fontHeight >> 1);
		// When centered, top = (screenHeight - text height, minus icon and font height if present)
		// / 2; two line heights are then taken off for the title, and the result is clamped to
		// half a font height. For example, 320 high with 10 lines of 14 gives top 90 and startY
		// 62.
		if (dialogCentered) {
			short top;
			if (dialogIcon != null)
				top = (short) (Screen.screenHeight - (currentDialog.lineCount
						* FontText.lineHeight
						+ dialogIcon.frameWidthOf(0) + FontText.fontHeight) >> 1);
			else
				top = (short) (Screen.screenHeight - currentDialog.lineCount
						* FontText.lineHeight >> 1);
			startY = (short) (top - (FontText.lineHeight << 1));
			if (startY < FontText.fontHeight >> 1)
				startY = (short) (FontText.fontHeight >> 1);
		}
		if (dialogTitle != null) {
			dialogTitle.draw(graphics, -199, startY);
			startY += FontText.lineHeight << 1;
		}
		if (dialogIcon != null) {
			// Centers the icon horizontally and moves the text below it by the icon size plus half
			// a font height.
			dialogIcon.frame = dialogIconFrame;
			dialogIcon.offsetX = Screen.screenWidth
					- dialogIcon.frameWidthOf(0) >> 1;
			dialogIcon.offsetY = startY;
			dialogIcon.draw(graphics);
			startY += dialogIcon.frameWidthOf(0)
					+ (FontText.fontHeight >> 1);
		}
		currentDialog.drawWithScrollbar(graphics, 16, startY, dialogCenterLines);
		GameController.drawBottomBar(graphics, leftLabelIndex, rightLabelIndex);
		// A full paint satisfies any pending redraw request.
		GameController.needsRedraw = false;
	}

	public static void handleInput() {
		// The checks run in priority order, so only one press is handled per call; scrolling
		// requests a redraw only when scrollLine reports that the text moved.
		if (KeyInput.down) {
			if (currentDialog.scrollLine(true))
				GameController.needsRedraw = true;
		} else if (KeyInput.up) {
			if (currentDialog.scrollLine(false))
				GameController.needsRedraw = true;
		} else if (KeyInput.anyKey) {
			// Input is reset before dispatch so the same press is not handled again after the
			// action runs.
			KeyInput.reset();
			runAction(leftSoftKeyAction);
		} else if (KeyInput.action) {
			KeyInput.reset();
			runAction(rightSoftKeyAction);
		}
	}

	private static void runAction(byte action) {
		// Every branch starts with a redraw requested. Code -1 clears it, and branches that hand
		// control to another mode clear it while leaving KeyInput flags set for that mode.
		GameController.needsRedraw = true;
		if (action == -1) {
			GameController.needsRedraw = false;
		} else if (action == ACTION_QUIT) {
			Midlet.stopLoop();
		} else if (action == ACTION_DEFAULT) {
			GamePlay.changeMode(dialogDefaultAction);
		} else if (action == ACTION_OPEN_SETTINGS) {
			ItemListScreen.listMode = ItemListScreen.MODE_BROWSE;
			KeyInput.anyKey = true;
			GameController.needsRedraw = false;
			GamePlay.changeMode((byte) 4);
		} else if (action == ACTION_OPEN_MENU_14) {
			GamePlay.changeMode((byte) 14);
			MemoryGame.resumeTimers();
		} else if (action == ACTION_OPEN_MENU_15) {
			GamePlay.changeMode((byte) 15);
			Cleanup.start();
		} else if (action == ACTION_CONFIRM_14) {
			// If paying 99 fails, the dialog stays and nothing is saved; on success hasSave is
			// set, the mode-14 timers resume and the records are saved.
			if (!Actions.tryPay(99L)) {
				GameController.needsRedraw = true;
				return;
			}
			GamePlay.changeMode((byte) 14);
			MemoryGame.hasSave = true;
			MemoryGame.resumeTimers();
			GameController2.saveRecords(false);
		} else if (action == ACTION_CONFIRM_15) {
			if (!Actions.tryPay(99L)) {
				GameController.needsRedraw = true;
				return;
			}
			GamePlay.changeMode((byte) 15);
			Cleanup.pendingFlag = true;
			Cleanup.start();
			GameController2.saveRecords(false);
		} else if (action == ACTION_SHOW_14) {
			GamePlay.changeMode((byte) 14);
			MemoryGame.pauseTimers();
		} else if (action == ACTION_SHOW_15) {
			GamePlay.changeMode((byte) 15);
			Cleanup.stop();
		} else if (action == ACTION_SHOW_13) {
			GamePlay.changeMode((byte) 13);
			SnakeGame.resumeTimers();
		} else if (action == ACTION_CONFIRM_13) {
			// Same flow as ACTION_CONFIRM_14, with a price of 69 and the mode-13 game.
			if (!Actions.tryPay(69L)) {
				GameController.needsRedraw = true;
				return;
			}
			GamePlay.changeMode((byte) 13);
			SnakeGame.initialized = true;
			SnakeGame.resumeTimers();
			GameController2.saveRecords(false);
		} else if (action == ACTION_RESET_13) {
			GamePlay.changeMode((byte) 13);
			SnakeGame.pauseTimers();
		} else if (action == ACTION_CLEAR_20) {
			GameController.setState((byte) 20, GameController.miniGameMenu);
			MemoryGame.tileSprite = null;
		} else if (action == ACTION_CLEAR_ALL_20) {
			GameController.setState((byte) 20, GameController.miniGameMenu);
			SnakeGame.updateBestScore();
			SnakeGame.snakeSprite = null;
		} else if (action == ACTION_REFRESH) {
			Actions.dispatchState();
		} else if (action == nextActionIdAlt) {
			Actions.spendTime(true);
		} else if (action == ACTION_LOAD_ITEM) {
			// If tryUseItem fails, the dialog stays up; otherwise a copy of the found item goes to
			// the cache before the switch to pendingActionB.
			Item materialItem = Inventory.findByTypeAndSubtype(
					GameData.cachedItems, (byte) 3, pendingActionA);
			if (!Actions.tryUseItem(materialItem)) {
				GameController.needsRedraw = true;
				return;
			}
			Item material = materialItem.copy();
			Inventory.insert(Inventory.cache, material);
			GamePlay.changeMode(pendingActionB);
			KeyInput.anyKey = true;
			GameController.needsRedraw = false;
		} else if (action == ACTION_HELP) {
			Actions.runHelp((byte) 5);
		} else if (action == ACTION_OPEN_ITEM) {
			// The selected list entry must be an EmptyItem here, or the cast throws
			// ClassCastException.
			EmptyItem tpl = (EmptyItem) ItemListScreen.selectedItem();
			GamePlay.garden.initForPlayer(tpl.variant, true);
		} else if (action == ACTION_SHOW_TUTORIAL) {
			Actions.showTutorial();
		} else if (action == ACTION_CLEAR_CACHE) {
			Actions.showTutorial();
		} else if (action == ACTION_REMOVE_UNIT) {
			// Moves the item in hand to the cache, removes it from the current unit, advances the
			// selection and shows a message whose left key returns to mode 5.
			GameScreen session = GamePlay.garden.getCurrentUnit();
			Item player = Actions.itemInHand;
			Inventory.insert(Inventory.cache, player);
			session.removeUnit(player);
			session.cycleSelection(true);
			FontText msg = new FontText("");
			msg.append(GameController.getSprite(146));
			showWithFlags(msg, SoftKeyMenu.ACTION_DEFAULT, (byte) -1,
					13, -1, (byte) 5, true, true);
			GamePlay.changeMode((byte) 1);
		} else if (action == ACTION_TARGET_SELECTED_SLOT) {
			EmptyItem.targetSelectedSlot();
		} else if (action == ACTION_SELL_SELECTED) {
			EmptyItem.sellSelected();
		} else if (action == ACTION_TARGET_PARENT_SLOT) {
			EmptyItem.targetParentSlot();
		} else if (action == ACTION_CLEAR_SELECTED) {
			EmptyItem.clearSelected();
		} else if (action == ACTION_TARGET_MOUNT_SLOT) {
			EmptyItem.targetMountSlot();
		} else if (action == ACTION_SWAP_ITEM) {
			Item newSelected = Actions.itemInHand.split(1L);
			GameScreen session = Actions.targetSlot;
			boolean wasAdded = false;
			// The slot's parent follows the new item only when the old and new selected items
			// agree on hasValue; otherwise it goes to the cache. The message sprite then shows
			// which case happened: 197 if kept, 195 if not.
			if (session.getParent() != null) {
				if (session.getSelected().hasValue() == newSelected.hasValue()) {
					newSelected.setParent(session.getParent());
					session.setParent(null);
					wasAdded = true;
				} else {
					Inventory.insert(Inventory.cache, session.getParent());
					session.setParent(null);
				}
			}
			Item oldSelected = session.getSelected();
			Inventory.insert(Inventory.cache, oldSelected);
			session.setSelected(newSelected);
			GamePlay.garden.selectUnit(session);
			FontText msg;
			if (wasAdded) {
				msg = new FontText("");
				msg.append(GameController.getSprite(197));
				showWithFlags(msg, SoftKeyMenu.ACTION_REFRESH, (byte) -1,
						13, -1, (byte) -1, true, true);
				GamePlay.changeMode((byte) 1);
			} else {
				msg = new FontText("");
				msg.append(GameController.getSprite(195));
				showWithFlags(msg, SoftKeyMenu.ACTION_REFRESH, (byte) -1,
						13, -1, (byte) -1, true, true);
				GamePlay.changeMode((byte) 1);
			}
		} else if (action == ACTION_EDIT_1 || action == ACTION_EDIT_2) {
			GameScreen session = Actions.targetSlot;
			// ACTION_EDIT_2 first pays with a type-3 item matching the parent's variant, and a
			// failure aborts before anything moves.
			if (action == ACTION_EDIT_2) {
				Item material = Inventory.findByTypeAndSubtype(GameData.cachedItems,
						(byte) 3, ((Item) session.getParent()).variant);
				if (!Actions.tryUseItem(material)) {
					GameController.needsRedraw = true;
					return;
				}
				Item change = material.copy();
				Inventory.insert(Inventory.cache, change);
			}
			Item newSelected = Actions.itemInHand.split(1L);
			Item stock = Inventory.findByTypeAndSubtype((byte) 3,
					session.getParent().variant);
			// The parent and mount move from the slot to the new item, and the old selected item
			// goes to the cache.
			newSelected.setParent(session.getParent());
			session.setParent(null);
			newSelected.setMount(session.getMount());
			session.setMount(null);
			Item oldSelected = session.getSelected();
			Inventory.insert(Inventory.cache, oldSelected);
			session.setSelected(newSelected);
			GamePlay.garden.selectUnit(session);
			// cost is the difference of the first two levelXp bytes, for example 30 - 10 = 20,
			// applied by two adjustDuration calls with opposite signs.
			byte cost = (byte) (GameData.levelXp.getValueByte(1) - GameData.levelXp
					.getValueByte(0));
			stock.adjustDuration(-cost);
			oldSelected = session.getParent();
			oldSelected.adjustDuration(cost);
			FontText msg = new FontText("");
			msg.append(GameController.getSprite(197));
			showWithFlags(msg, SoftKeyMenu.ACTION_REFRESH, (byte) -1,
					13, -1, (byte) -1, true, true);
			GamePlay.changeMode((byte) 1);
		} else if (action == ACTION_OPEN_MOUNTED_LIST) {
			GamePlay.garden.openMountedUnitList();
		} else if (action == ACTION_OPEN_EMPTY_LIST) {
			GamePlay.garden.openEmptyUnitList();
		} else if (action == ACTION_TARGET_PART_SLOT) {
			EmptyItem.targetPartSlot();
		} else if (action == ACTION_MOVE_ITEM) {
			GameScreen session = Actions.targetSlot;
			// Splits off as many units of the held item as the selected item's capacity and makes
			// them the slot's parent.
			Item extracted = Actions.itemInHand.split(session.getSelected()
					.getCapacity());
			session.setParent(extracted);
			GamePlay.garden.selectUnit(session);
			FontText msg = new FontText("");
			msg.append(GameController.getSprite(193));
			showWithFlags(msg, SoftKeyMenu.ACTION_REFRESH, (byte) -1,
					13, -1, (byte) -1, true, true);
			GamePlay.changeMode((byte) 1);
		} else if (action == nextActionIdAlt4) {
			// Uses the list selection, caches a copy and applies fertilizer with 5 and true.
			Item material = ItemListScreen.selectedItem();
			if (!Actions.tryUseItem(material)) {
				GameController.needsRedraw = true;
				return;
			}
			Item change = ItemListScreen.selectedItem().copy();
			Inventory.insert(Inventory.cache, change);
			GamePlay.garden.applyFertilizer((byte) 5, true);
		} else if (action == ACTION_PASTE_ITEM) {
			// Types 9 and 10 choose which found item pays for fertilizer here or for spray in the
			// next branch.
			Item candidate = Inventory.findByType(
					GameData.cachedItems, (byte) 9);
			if (!Actions.tryUseItem(candidate)) {
				GameController.needsRedraw = true;
				return;
			}
			Item change = candidate.copy();
			Inventory.insert(Inventory.cache, change);
			GamePlay.garden.applyFertilizer((byte) 5, true);
		} else if (action == ACTION_PASTE_ITEM_ALT) {
			Item candidate = Inventory.findByType(
					GameData.cachedItems, (byte) 10);
			if (!Actions.tryUseItem(candidate)) {
				GameController.needsRedraw = true;
				return;
			}
			Item change = candidate.copy();
			Inventory.insert(Inventory.cache, change);
			GamePlay.garden.applySpray((byte) 5, true);
		} else if (action == ACTION_TARGET_TIMED_PART_SLOT) {
			EmptyItem.targetTimedPartSlot();
		} else if (action == ACTION_TARGET_NEW_UNIT_SLOT) {
			EmptyItem.targetNewUnitSlot();
		} else if (action == ACTION_CANCEL) {
			Actions.spendTime(false);
		} else if (action == ACTION_START_BLINK) {
			GamePlay.garden.startBlink();
		} else if (action == ACTION_SHOW_19) {
			Actions.runQuery((byte) 19);
		} else if (action == ACTION_SEND) {
			Actions.runRequest(messageBuffer, messageLength, false,
					Actions.stateNone);
		} else if (action == ACTION_FORWARD) {
			// On failure this branch returns with the redraw flag still set; on success it
			// switches to the default mode and sets fire and anyKey for it.
			Item material = Inventory.findExisting(GameData.cachedItems, Actions.itemInHand);
			if (!Actions.tryUseItem(material))
				return;
			Item change = material.copy();
			Inventory.insert(Inventory.cache, change);
			GamePlay.changeMode(dialogDefaultAction);
			KeyInput.fire = true;
			KeyInput.anyKey = true;
			GameController.needsRedraw = false;
		} else if (action == ACTION_PLACE_PLANT)
			EmptyItem.placePlant((Plant) ItemListScreen.selectedItem());
		else
			throw new RuntimeException("softKeyMode not supported " + action);
	}
}
