/*
 * Holds the slots of one garden variant as an array of GameScreen units and drives everything done
 * to them: sizing the array from GameData.sizeCodes, placing selected items, parents, mounts and
 * parts into slots, cross-breeding plants, and handing contents back to Inventory.cache. Most
 * actions read their inputs from Actions.itemInHand (the item in hand) and Actions.targetSlot (the
 * target slot), report through SoftKeyMenu.showWithFlags, and then switch GamePlay mode. Static
 * state is shared by update and paint. carriedItem marks an item being carried to a slot, and
 * pendingAction marks a slot-targeting action. loadCurrentMap must run before update or paint,
 * because it creates tileMap, camera and the hotspot list they both use. writeTo and readFrom
 * persist the slot array and selection index in matching order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * An Item whose variant selects the garden layout. Its units array holds one GameScreen per slot,
 * and selectedIndex picks the current one.
 */
public final class EmptyItem extends Item {
	/**
	 * Slots in display order. After initForPlayer every entry is a non-null GameScreen, and the
	 * length equals GameData.sizeCodes for the variant. Many methods index it without null
	 * checks.
	 */
	public GameScreen[] units = null;
	/**
	 * Index into units used by getCurrentUnit. initForPlayer clamps it to the new length, while hotspot
	 * handling in update sets it from a slot hotspot's index.
	 */
	public byte selectedIndex = 0;

	/**
	 * Item whose top-right icon blinks in paint. startBlink sets it, and paint clears it once 2100
	 * ms have passed.
	 */
	private Item focus = null;
	/**
	 * Midlet.lastFrameTime at the moment startBlink was called. paint measures the blink from this
	 * value.
	 */
	private long blinkStart = 0;
	/**
	 * Created lazily on the first icon drawn. Its frames are square, with each side equal to the
	 * image height.
	 */
	private static Sprite settingsIcon = null;
	public static TileMap tileMap;
	/**
	 * Loaded from "cursors.bin" in loadCurrentMap. paint picks frames 0–3 from it according to the
	 * carry and hover state.
	 */
	public static Sprite cursorSprite;
	/**
	 * Item being carried to a slot. When it is non-null, update routes key presses to the carry
	 * branch, and paint shows cursor frame 2 or 3 along with this item's label.
	 */
	public static Item carriedItem = null;
	/**
	 * Cursor bounded to the map's pixel rectangle. Its position drives hotspot hit tests and the
	 * map scroll.
	 */
	private static Cursor camera;
	/**
	 * Slot-targeting action: -1 means none. update handles 0 through 5 once a slot hotspot is hit.
	 * 0 moves to 1 to take a second slot for a swap.
	 */
	public static byte pendingAction = -1;
	/**
	 * Pickup hotspots in insertion order. loadCurrentMap refills it with the map's hotspots and then one
	 * type-9 hotspot per unit slot.
	 */
	private static MultiTypeMap hotspots
			= new MultiTypeMap((byte) 1, (byte) 5, 10);

	/**
	 * Passes 0 to Item's constructor. initForPlayer sets the real variant afterwards.
	 */
	public EmptyItem() {
		super((byte) 0);
	}

	/**
	 * Sets the variant and rebuilds the slot array at the size GameData.sizeCodes gives for it,
	 * carrying old units over in priority order. Fully equipped units come first (selected and
	 * mount set), then any other non-empty unit. Units that do not fit hand their contents to
	 * Inventory.cache. With showCount it also shows the new slot count and switches to mode 1.
	 * Returns this so it can be chained.
	 */
	public final EmptyItem initForPlayer(byte variant, boolean showCount) {
		super.variant = variant;
		setLabel(GameController.getSprite(GameData.fruitStages.getValueInt(variant)));
		byte newUnitCount = GameData.sizeCodes.getValueByte(variant);
		GameScreen[] newUnits = new GameScreen[newUnitCount];
		// Every slot starts as a fresh GameScreen. Carried-over units overwrite from index 0
		// upward, and positions past the last carried unit keep their fresh instance.
		for (int i = 0; i < newUnits.length; i++) {
			newUnits[i] = new GameScreen();
		}
		// Keeps getCurrentUnit in range after shrinking. For example, selectedIndex 4 with a new count of
		// 3 becomes 2.
		if (selectedIndex >= newUnitCount) {
			selectedIndex = (byte) (newUnitCount - 1);
		}
		// On the first call units is still null, so only the fresh GameScreens are installed.
		if (units != null) {
			int newIdx = 0;
			// Keep fully equipped units first
			for (int i = 0; i < units.length; i++) {
				if (units[i] != null) {
					if (units[i].getSelected() != null
							&& units[i].getMount() != null) {
						if (newIdx >= newUnitCount) {
							break;
						}
						// Nulling the old entry keeps the next passes from moving or emptying the
						// same unit again.
						newUnits[newIdx] = units[i];
						units[i] = null;
						newIdx++;
					}
				}
			}
			// Second pass fills the positions left after the fully equipped units, in old-array
			// order, and stops when the new array is full.
			for (int i = 0; i < units.length; i++) {
				if (units[i] != null && !units[i].isEmpty()) {
					if (newIdx >= newUnitCount) {
						break;
					}
					newUnits[newIdx] = units[i];
					units[i] = null;
					newIdx++;
				}
			}
			// Units that no longer fit return their items to the inventory
			for (int i = 0; i < units.length; i++) {
				// Anything still non-null here did not fit in the new array. Its parent (only when
				// a selected item is also present), its selected item, and its child items are
				// returned to Inventory.cache before the unit is dropped.
				if (units[i] != null) {
					if (units[i].getSelected() != null
							&& units[i].getParent() != null) {
						Item parent = units[i].getParent();
						Inventory.insert(Inventory.cache, parent);
						units[i].setParent((Item) null);
					}
					if (units[i].getSelected() != null) {
						Item selected = units[i].getSelected();
						Inventory.insert(Inventory.cache, selected);
						units[i].setSelected((Item) null);
					}
					for (int j = units[i].getUnitCount() - 1; j >= 0; j--) {
						byte key
								= units[i].getUnits().getByteKeys()[j];
						Item item = (Item) units[i]
								.getUnits().getValueObject(key);
						units[i].getUnits().removeKey(key);
						Inventory.insert(Inventory.cache, item);
					}
					units[i] = null;
				}
			}
		}
		// markLabelDirty is applied to every slot, including carried-over units, so their labels
		// are rebuilt for the new layout.
		units = newUnits;
		for (int i = 0; i < units.length; i++) {
			units[i].markLabelDirty();
		}
		// The message is sprite 120, then the slot count padded with spaces, then sprite 121. A
		// count of 4 gives " 4 " between the two sprites.
		if (showCount) {
			byte cap
					= GameData.sizeCodes.getValueByte(variant);
			FontText msg = new FontText("");
			msg.append(GameController.getSprite(120));
			msg.append(new FontText(" " + cap + " "));
			msg.append(GameController.getSprite(121));
			SoftKeyMenu.showWithFlags(msg,
					SoftKeyMenu.ACTION_DEFAULT,
					(byte) -1, 13, -1, (byte) 19, true, true);
			GamePlay.changeMode((byte) 1);
		}
		return this;
	}

	/**
	 * True only when Inventory.cache holds an item of type 13 with a positive duration. The two
	 * methods below do the same for types 12 and 14.
	 */
	public static boolean hasStock13() {
		Item stock;
		return (stock = Inventory.findByType(Inventory.cache,
				(byte) 13)) != null && stock.getDuration() > 0;
	}

	public static boolean hasStock12() {
		Item stock;
		return (stock = Inventory.findByType(Inventory.cache,
				(byte) 12)) != null && stock.getDuration() > 0;
	}

	public static boolean hasStock14() {
		Item stock;
		return (stock = Inventory.findByType(Inventory.cache,
				(byte) 14)) != null && stock.getDuration() > 0;
	}

	/**
	 * Matches by identity. If the unit is not in the array, selectedIndex stays unchanged.
	 */
	public final void selectUnit(GameScreen unit) {
		for (int i = 0; i < units.length; i++) {
			if (units[i] == unit) {
				selectedIndex = (byte) i;
				return;
			}
		}
	}

	/**
	 * No bounds or null check. It relies on selectedIndex having been clamped by initForPlayer or
	 * set from a valid hotspot index.
	 */
	public final GameScreen getCurrentUnit() {
		return units[selectedIndex];
	}

	/**
	 * Always reads GamePlay.garden's units, not this instance's, and returns them in a new map in
	 * slot order. The filters then run in this order: trimEmpty, dropLastEmpty, excludeCurrent. So
	 * dropLastEmpty sees the list already trimmed by trimEmpty, and excludeCurrent removes the
	 * garden's current unit wherever it is.
	 */
	public static MultiTypeMap collectUnits(boolean excludeCurrent,
			boolean trimEmpty, boolean dropLastEmpty) {
		MultiTypeMap result
				= new MultiTypeMap((byte) 1, (byte) 5,
						10);
		for (int i = 0; i < GamePlay.garden.units.length; i++) {
			GameScreen unit = GamePlay.garden.units[i];
			result.put(result.getFreeKey(), unit);
		}
		if (trimEmpty) {
			// Drop trailing empty units, keeping one
			for (int i = result.size - 1; i > 0; i--) {
				byte key1 = result.getByteKeys()[i];
				byte key2 = result.getByteKeys()[i - 1];
				GameScreen unit
						= (GameScreen) result.getValueObject(key1);
				GameScreen previous
						= (GameScreen) result.getValueObject(key2);
				if (unit.isEmpty() && previous.isEmpty()) {
					result.removeKey(key1);
				} else {
					break;
				}
			}
		}
		if (dropLastEmpty) {
			// Removes the final entry if it is empty. After trimEmpty this turns a single
			// trailing empty unit into none.
			byte key = result.getByteKeys()[result.size - 1];
			GameScreen unit
					= (GameScreen) result.getValueObject(key);
			if (unit.isEmpty()) {
				result.removeKey(key);
			}
		}
		if (excludeCurrent) {
			for (int i = 0; i < result.size; i++) {
				byte key = result.getByteKeys()[i];
				GameScreen unit
						= (GameScreen) result.getValueObject(key);
				// Removes only the first match, which is the garden's currently selected slot.
				if (GamePlay.garden.getCurrentUnit() == unit) {
					result.removeKey(key);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * The guard treats a type as missing when cache has no usable stock of it and the one-argument
	 * Inventory.findByType lookup also finds nothing. When none of types 12, 13 and 14 is missing,
	 * it shows sprite 89 and returns. Otherwise it opens a detail grid of cachedItems[4] filtered
	 * to the missing ids.
	 */
	public final void openStockOffers() {
		if (!(!hasStock13()
				&& Inventory.findByType((byte) 13) == null
				|| !hasStock12()
						&& Inventory.findByType((byte) 12) == null
				|| !hasStock14()
						&& Inventory.findByType((byte) 14) == null)) {
			FontText msg = new FontText("");
			msg.append(GameController.getSprite(89));
			SoftKeyMenu.showWithFlags(msg,
					SoftKeyMenu.ACTION_REFRESH,
					(byte) -1, 13, -1,
					(byte) -1, true, true);
			GamePlay.changeMode((byte) 1);
			return;
		}
		MultiTypeMap offers
				= Inventory.filterItems(
						(MultiTypeMap) GameData.cachedItems.getValueObject(4),
						appendMissingIds(new byte[3], 0), true);
		ItemListScreen.open(offers,
				ItemListScreen.VIEW_GRID,
				ItemListScreen.MODE_VIEW,
				GameController.getSprite(87),
				ItemListScreen.OPT_USE, (byte) 6);
		GamePlay.changeMode((byte) 4);
	}

	/**
	 * Writes the missing ids among 12, 13 and 14 into ids starting at insertAt, using the same
	 * missing test as openStockOffers. It then returns a new array holding the first insertAt
	 * entries. Called with new byte[3] and 0 when only 13 is missing, it returns {13}. The caller
	 * must leave room for up to three ids after insertAt.
	 */
	public final byte[] appendMissingIds(byte[] ids, int insertAt) {
		if (!hasStock12()
				&& Inventory.findByType((byte) 12) == null) {
			ids[insertAt++] = 12;
		}
		if (!hasStock13()
				&& Inventory.findByType((byte) 13) == null) {
			ids[insertAt++] = 13;
		}
		if (!hasStock14()
				&& Inventory.findByType((byte) 14) == null) {
			ids[insertAt++] = 14;
		}
		// The copy's length is the final insertAt, so any entries before the original insertAt are
		// kept as well.
		byte[] result = new byte[insertAt];
		for (int i = 0; i < insertAt; i++) {
			result[i] = ids[i];
		}
		return result;
	}

	/**
	 * Starts dragging item within the current slot. If the slot is null or has no child units, it
	 * shows sprite 86 and switches to mode 1. Otherwise it enters mode 5, points the slot's own
	 * selectedIndex at item's key, and begins a move from the item's position.
	 */
	public final void moveUnit(byte eventCode, Item item) {
		GameScreen unit
				= units[selectedIndex];
		if (unit == null || unit.getUnitCount() == 0) {
			FontText msg = new FontText("");
			msg.append(GameController.getSprite(86));
			SoftKeyMenu.showWithFlags(msg,
					SoftKeyMenu.ACTION_DEFAULT,
					(byte) -1, 13, -1, (byte) 5, true, true);
			GamePlay.changeMode((byte) 1);
		} else {
			GamePlay.changeMode((byte) 5);
			// Identity search over the slot's child map. If item is not found, unit.selectedIndex
			// keeps its previous key.
			for (int i = 0; i < unit.units.size; i++) {
				if (unit.units.getObjectValues()[i] == item) {
					unit.selectedIndex
							= unit.units.getByteKeys()[i];
					break;
				}
			}
			unit.dragX = item.posX;
			unit.dragY = item.posY;
			GameScreen.mode = GameScreen.MODE_MOVE;
		}
	}

	/**
	 * Acts only when the current slot has child units. It shows a confirm dialog (sprite 161),
	 * resets GameScreen to idle and clears item.highlighted. If there are no child units it does
	 * nothing.
	 */
	public final void confirmRemoveUnit(byte eventCode, Item item) {
		GameScreen unit;
		if ((unit = units[selectedIndex]) != null
				&& unit.getUnitCount() != 0) {
			GamePlay.changeMode((byte) 1);
			SoftKeyMenu.showWithFlags(
					GameController.getSprite(161),
					SoftKeyMenu.ACTION_REMOVE_UNIT,
					SoftKeyMenu.ACTION_DEFAULT,
					13, 12, (byte) 5, true, true);
			GameScreen.mode = GameScreen.MODE_BROWSE;
			item.highlighted = false;
		}
	}

	/**
	 * Pays half the sum of the mount's and selected item's values, rounded down by the shift: 30 +
	 * 15 = 45 gives 22 coins. Both must be non-null. Only the selected item is cleared; the mount
	 * stays. update's pendingAction 4 branch shows the same half-sum as the offer.
	 */
	public static void sellSelected() {
		GameScreen unit = GamePlay.garden.getCurrentUnit();
		GameController.addCoins(
				((unit.getMount().getValue()
						+ unit.getSelected()
								.getValue()) >> 1));
		unit.setSelected((Item) null);
		Actions.dispatchState();
	}

	/**
	 * Clears the parent and mount of the garden's current slot and leaves the selected item in
	 * place. Both this and sellSelected finish with Actions.dispatchState.
	 */
	public static void clearSelected() {
		GameScreen unit = GamePlay.garden.getCurrentUnit();
		unit.setParent((Item) null);
		unit.setMount((Plant) null);
		Actions.dispatchState();
	}

	/**
	 * Enters place mode carrying the equipped type-8 item over the current slot. It first resets
	 * carry state so that a refusal leaves nothing in hand. It needs a parent and a mount that has
	 * not wilted. Refusals return to returnState through the menu.
	 */
	public final void useWateringCan(byte returnState, boolean returnFlag) {
		GameScreen unit = getCurrentUnit();
		GameScreen.mode = GameScreen.MODE_BROWSE;
		GameScreen.activeTool = null;
		if (unit.getParent() != null) {
			// Refuse while the mount has wilted
			if (unit.getMount() != null
					&& unit.getMount().hasWiltedFlag()) {
				SoftKeyMenu.showWithFlags(
						GameController.getSprite(432),
						SoftKeyMenu.ACTION_DEFAULT,
						(byte) -1, 13, -1,
						returnState, true, true);
				GamePlay.changeMode((byte) 1);
				return;
			}
			// Takes the item from Inventory.equipped, not cache. If none is equipped, activeTool
			// is null while the mode is already set to place.
			GameScreen.activeTool
					= Inventory.findByType(Inventory.equipped,
							(byte) 8);
			Item.updateLayout();
			GameScreen.mode = GameScreen.MODE_TOOL;
			unit.showSelectionInfo();
			GamePlay.changeMode((byte) 5);
			GameController.needsRedraw = true;
		} else {
			FontText msg = new FontText("");
			msg.append(GameController.getSprite(142));
			SoftKeyMenu.showWithFlags(msg,
					SoftKeyMenu.ACTION_DEFAULT,
					(byte) -1, 13, -1,
					returnState, true, true);
			GamePlay.changeMode((byte) 1);
		}
	}

	/**
	 * Same gate as useWateringCan (parent present, mount not wilted), but the carried item is a
	 * usable type-9 item from the one-argument Inventory.findByType. When none is usable, it
	 * offers the shop entry from GameData.cachedItems with its label and price, returning to state
	 * 5 rather than returnState.
	 */
	public final void applyFertilizer(byte returnState,
			boolean returnFlag) {
		GameScreen unit = getCurrentUnit();
		GameScreen.mode = GameScreen.MODE_BROWSE;
		GameScreen.activeTool = null;
		if (unit.getParent() != null) {
			// Refuse while the mount has wilted
			if (unit.getMount() != null
					&& unit.getMount().hasWiltedFlag()) {
				SoftKeyMenu.showWithFlags(
						GameController.getSprite(432),
						SoftKeyMenu.ACTION_DEFAULT,
						(byte) -1, 13, -1,
						returnState, true, true);
				GamePlay.changeMode((byte) 1);
				return;
			}
			// Without a usable item of type 9, offer to buy one
			Item stock;
			if ((stock = Inventory
					.findByType((byte) 9)) == null
					|| stock.getDuration() <= 0) {
				// The offer message is sprite 151, then the item label, then getAmountLabel(-1).
				// The " ^^" and " ^" pieces are literal FontText separators placed between them.
				Item offer
						= Inventory.findByType(
								GameData.cachedItems,
								(byte) 9);
				FontText msg = new FontText("");
				msg.append(GameController.getSprite(151));
				msg.append(new FontText(" ^^"));
				msg.append(offer.getLabel());
				msg.append(new FontText(" ^"));
				msg.append(offer.getAmountLabel(-1));
				SoftKeyMenu.showWithFlags(msg,
						SoftKeyMenu.ACTION_PASTE_ITEM,
						SoftKeyMenu.ACTION_DEFAULT, 9, 10,
						(byte) 5, true, true);
				GamePlay.changeMode((byte) 1);
				return;
			}
			Item.updateLayout();
			GameScreen.activeTool = stock;
			GameScreen.mode = GameScreen.MODE_TOOL;
			unit.showSelectionInfo();
			GamePlay.changeMode((byte) 5);
		} else {
			FontText msg = new FontText("");
			msg.append(GameController.getSprite(145));
			SoftKeyMenu.showWithFlags(msg,
					SoftKeyMenu.ACTION_DEFAULT, (byte) -1,
					13, -1, returnState, true, true);
			GamePlay.changeMode((byte) 1);
		}
	}

	/**
	 * Switches this garden to other's variant. Moving to a layout with more slots is accepted at
	 * once. Otherwise it counts occupied slots: filled ones have a selected item and a mount, and
	 * partial ones have a selected item or child units. If filled slots exceed the new slot count the
	 * move is refused. If the total exceeds it, the player is asked to confirm. Otherwise
	 * initForPlayer runs with showCount true.
	 */
	public final void transferFrom(EmptyItem other) {
		byte slotCount
				= GameData.sizeCodes.getValueByte(super.variant);
		byte newSlotCount
				= GameData.sizeCodes.getValueByte(
						other.variant);
		if (newSlotCount > slotCount) {
			initForPlayer(other.variant, true);
		} else {
			byte filledCount = 0;
			byte partialCount = 0;
			// Loops to slotCount, so it assumes units.length equals sizeCodes for the current
			// variant, as initForPlayer makes it.
			for (int i = 0; i < slotCount; i++) {
				GameScreen unit;
				if ((unit = units[i]) != null) {
					if (unit.getSelected() != null
							&& unit.getMount() != null) {
						filledCount++;
						continue;
					}
					if (unit.getSelected() != null
							|| unit.getUnitCount() > 0) {
						partialCount++;
					}
				}
			}
			// initForPlayer keeps fully equipped units first, so filledCount ≤ newSlotCount guarantees
			// all of them survive the resize. With 5 slots shrinking to 3, 2 full plus 2 partial
			// units gives 4 > 3, which shows the confirm prompt.
			if (filledCount > newSlotCount) {
				FontText msg = new FontText("");
				msg.append(GameController.getSprite(122));
				msg.append(new FontText(" ("));
				msg.append(GameController.getSprite(123));
				// Builds " n, " and " m)" around sprites 123 and 124. For example, " (" sprite123
				// " 4, " sprite124 " 3)".
				msg.append(new FontText(" " + filledCount + ", "));
				msg.append(GameController.getSprite(124));
				msg.append(new FontText(" " + newSlotCount + ")"));
				SoftKeyMenu.showWithFlags(msg,
						SoftKeyMenu.ACTION_REFRESH,
						(byte) -1, 13, -1,
						(byte) -1, true, true);
				GamePlay.changeMode((byte) 1);
			} else if (filledCount + partialCount > newSlotCount) {
				FontText msg = new FontText("");
				msg.append(GameController.getSprite(117));
				msg.append(new FontText(" "));
				msg.append(GameController.getSprite(118));
				msg.append(new FontText(" "));
				msg.append(GameController.getSprite(119));
				SoftKeyMenu.showWithFlags(msg,
						SoftKeyMenu.ACTION_OPEN_ITEM,
						SoftKeyMenu.ACTION_REFRESH, 9, 10,
						(byte) -1, true, true);
				GamePlay.changeMode((byte) 1);
			} else {
				initForPlayer(other.variant, true);
			}
		}
	}

	/**
	 * Like applyFertilizer, but gated on a mount instead of a parent and carrying a usable type-10
	 * item. The purchase offer uses sprite 153 and ACTION_PASTE_ITEM_ALT.
	 */
	public final void applySpray(byte returnState, boolean returnFlag) {
		GameScreen unit = getCurrentUnit();
		GameScreen.mode = GameScreen.MODE_BROWSE;
		GameScreen.activeTool = null;
		if (unit.getMount() != null) {
			// Refuse while the mount has wilted
			if (unit.getMount().hasWiltedFlag()) {
				SoftKeyMenu.showWithFlags(
						GameController.getSprite(432),
						SoftKeyMenu.ACTION_DEFAULT,
						(byte) -1, 13, -1,
						returnState, true, true);
				GamePlay.changeMode((byte) 1);
				return;
			}
			// Without a usable item of type 10, offer to buy one
			Item stock;
			if ((stock = Inventory
					.findByType((byte) 10)) == null
					|| stock.getDuration() <= 0) {
				Item offer
						= Inventory.findByType(
								GameData.cachedItems,
								(byte) 10);
				FontText msg = new FontText("");
				msg.append(GameController.getSprite(153));
				msg.append(new FontText(" ^^"));
				msg.append(offer.getLabel());
				msg.append(new FontText(" ^"));
				msg.append(offer.getAmountLabel(-1));
				SoftKeyMenu.showWithFlags(msg,
						SoftKeyMenu.ACTION_PASTE_ITEM_ALT,
						SoftKeyMenu.ACTION_DEFAULT, 9, 10,
						(byte) 5, true, true);
				GamePlay.changeMode((byte) 1);
				return;
			}
			Item.updateLayout();
			GameScreen.activeTool = stock;
			GameScreen.mode = GameScreen.MODE_TOOL;
			unit.showSelectionInfo();
			GamePlay.changeMode((byte) 5);
		} else {
			SoftKeyMenu.showWithFlags(
					GameController.getSprite(142),
					SoftKeyMenu.ACTION_DEFAULT, (byte) -1,
					13, -1, returnState, true, true);
			GamePlay.changeMode((byte) 1);
		}
	}

	/**
	 * Opens the list of type-3 items in Inventory.cache for the current slot. It requires a parent
	 * and a mount that has not wilted. Each refusal, and the list itself, returns to state 6. An
	 * empty list shows sprite 92 instead of an empty screen.
	 */
	public final void openParentList(byte eventCode) {
		GameScreen unit;
		if ((unit = getCurrentUnit()).getParent() == null) {
			FontText msg = new FontText("");
			msg.append(GameController.getSprite(145));
			SoftKeyMenu.showWithFlags(msg,
					SoftKeyMenu.ACTION_DEFAULT, (byte) -1,
					13, -1, (byte) 6, true, true);
			GamePlay.changeMode((byte) 1);
		} else {
			if (unit.getMount() != null
					&& unit.getMount().hasWiltedFlag()) {
				SoftKeyMenu.showWithFlags(
						GameController.getSprite(432),
						SoftKeyMenu.ACTION_DEFAULT,
						(byte) -1, 13, -1,
						(byte) 6, true, true);
				GamePlay.changeMode((byte) 1);
			} else {
				MultiTypeMap choices
						= Inventory.filterItems(Inventory.cache,
								new byte[]{3}, true);
				if (choices.size == 0) {
					FontText msg = new FontText("");
					msg.append(GameController.getSprite(92));
					SoftKeyMenu.showWithFlags(msg,
							SoftKeyMenu.ACTION_DEFAULT,
							(byte) -1, 13, -1,
							(byte) 6, true, true);
					GamePlay.changeMode((byte) 1);
				} else {
					ItemListScreen.open(choices,
							ItemListScreen.VIEW_GRID,
							ItemListScreen.MODE_BROWSE,
							GameController.getSprite(91),
							(byte) 6,
							ItemListScreen.OPT_REMOVE);
					GamePlay.changeMode((byte) 4);
				}
			}
		}
	}

	/**
	 * Takes one item off Actions.itemInHand and adds it to Actions.targetSlot, positioned at one
	 * eighth of the screen width and 90 px above the bottom. On a 240×320 screen that is (30,
	 * 230). It then enters move mode with that slot selected.
	 */
	public final void placeNewUnit() {
		Item placed = Actions.itemInHand.split(1);
		GameScreen session
				= Actions.targetSlot;
		placed.posX = (short) (Screen.screenWidth >> 3);
		placed.posY = (short) (Screen.screenHeight - 90);
		session.addUnit(placed);
		GameScreen.mode = GameScreen.MODE_MOVE;
		selectUnit(session);
		GamePlay.changeMode((byte) 5);
	}

	/**
	 * Puts a selected item (itemType 2) from Actions.itemInHand into Actions.targetSlot, choosing the
	 * outcome by the slot's state. A wilted mount refuses. An empty slot takes one piece. A slot
	 * without a mount prompts with ACTION_SWAP_ITEM. A match in hasValue swaps items, keeping
	 * mount and parent. A valued selected item blocks a valueless one. A remaining case asks for
	 * enough parent stock.
	 */
	public final void placeSelected() {
		// The tip is shown once per saveFlag4, and only while no slot's selected item has a
		// parent. Clearing the flag stops it from showing again.
		if (GamePlay.saveFlag4) {
			// Show the tip only while no unit's selected item has a parent
			boolean allEmpty = true;
			if (GamePlay.garden.units != null) {
				for (int i = 0; i < GamePlay.garden
						.units.length; i++) {
					if (GamePlay.garden.units[i].getSelected()
							!= null
							&& GamePlay.garden
									.units[i].getSelected()
									.getParent() != null) {
						allEmpty = false;
						break;
					}
				}
			}
			if (allEmpty) {
				Alert.enqueue(new Alert(Alert.itemKind34));
				GamePlay.saveFlag4 = false;
			}
		}

		Item source = Actions.itemInHand;
		GameScreen unit;
		if ((unit = Actions.targetSlot).getMount() != null
				&& unit.getMount().hasWiltedFlag()) {
			SoftKeyMenu.showWithFlags(GameController.getSprite(432),
					SoftKeyMenu.ACTION_REFRESH,
					(byte) -1, 13, -1, (byte) -1, true, true);
			GamePlay.changeMode((byte) 1);
		} else if (unit.getSelected() == null) {
			unit.setSelected(Actions.itemInHand.split(1));
			selectUnit(unit);
			FontText msg = new FontText("");
			msg.append(GameController.getSprite(195));
			SoftKeyMenu.showWithFlags(msg,
					SoftKeyMenu.ACTION_REFRESH,
					(byte) -1, 13, -1, (byte) -1, true, true);
			GamePlay.changeMode((byte) 1);
		} else if (unit.getMount() == null) {
			FontText msg = new FontText("");
			msg.append(GameController.getSprite(136));
			msg.append(new FontText(" ^"));
			msg.append(GameController.getSprite(119));
			SoftKeyMenu.showWithFlags(msg,
					SoftKeyMenu.ACTION_SWAP_ITEM,
					SoftKeyMenu.ACTION_REFRESH, 9, 10,
					(byte) -1, true, true);
			GamePlay.changeMode((byte) 1);
		} else if (unit.getSelected().hasValue()
				== source.hasValue()) {
			// Swap in the new item, moving mount and parent over to it
			Item replacement = Actions.itemInHand.split(1);
			replacement.setMount(unit.getMount());
			unit.setMount((Plant) null);
			replacement.setParent(unit.getParent());
			unit.setParent((Item) null);
			Item previous = unit.getSelected();
			Inventory.insert(Inventory.cache, previous);
			unit.setSelected(replacement);
			GamePlay.garden.selectUnit(unit);
			FontText msg = new FontText("");
			msg.append(GameController.getSprite(197));
			SoftKeyMenu.showWithFlags(msg,
					SoftKeyMenu.ACTION_REFRESH,
					(byte) -1, 13, -1, (byte) -1, true, true);
			GamePlay.changeMode((byte) 1);
		} else if (unit.getSelected().hasValue()
				&& !source.hasValue()) {
			FontText msg = new FontText("");
			msg.append(GameController.getSprite(137));
			if (Inventory.loaded) {
				msg.append(new FontText(" ^^"));
				msg.append(GameController.getSprite(196));
			}
			SoftKeyMenu.showWithFlags(msg,
					SoftKeyMenu.ACTION_REFRESH,
					(byte) -1, 13, -1, (byte) -1, true, true);
			GamePlay.changeMode((byte) 1);
		} else {
			// Reached when the slot's selected item has no value but the new one does. It needs
			// type-3 stock of the parent's variant with a duration of at least levelXp[1] −
			// levelXp[0]. With values 2 and 5 that is 3. Below that, it offers to buy; otherwise
			// it asks for confirmation with ACTION_EDIT_1.
			Item stock = Inventory
					.findByTypeAndSubtype(
							(byte) 3, unit.getParent()
									.variant);
			byte needed = (byte) (GameData.levelXp
					.getValueByte(1)
					- GameData.levelXp.getValueByte(0));
			if (stock == null || stock.getDuration() < needed) {
				Item offer
						= Inventory.findByTypeAndSubtype(
								GameData.cachedItems,
								(byte) 3,
								unit.getParent()
										.variant);
				FontText msg = new FontText("");
				msg.append(GameController.getSprite(148));
				msg.append(new FontText(" "));
				msg.append(GameController.getSprite(150));
				msg.append(new FontText(" ^"));
				msg.append(offer.getLabel());
				msg.append(new FontText(" ^"));
				msg.append(offer.getAmountLabel(-1));
				SoftKeyMenu.showWithFlags(msg,
						SoftKeyMenu.ACTION_EDIT_2,
						SoftKeyMenu.ACTION_REFRESH, 9, 10,
						(byte) -1, true, true);
				GamePlay.changeMode((byte) 1);
			} else {
				FontText msg = new FontText("");
				msg.append(GameController.getSprite(148));
				msg.append(new FontText(" "));
				msg.append(GameController.getSprite(149));
				SoftKeyMenu.showWithFlags(msg,
						SoftKeyMenu.ACTION_EDIT_1,
						SoftKeyMenu.ACTION_REFRESH, 9, 10,
						(byte) -1, true, true);
				GamePlay.changeMode((byte) 1);
			}
		}
	}

	/**
	 * Attaches one type-5 part from Actions.itemInHand to the mount of Actions.targetSlot, after
	 * checks that each stop the later ones. The checks: the mount must not be wilted and must
	 * exist; the subtype must not already be attached; subtypes 0 and 1 exclude each other.
	 * Subtype 2 also needs exactly one part type on the mount, a non-empty figure list for it, and
	 * growStatus 1 or 2.
	 */
	public static void attachPart() {
		Item source = Actions.itemInHand;
		GameScreen unit
				= Actions.targetSlot;
		Plant mount = unit.getMount();
		if (unit.getMount() != null
				&& unit.getMount().hasWiltedFlag()) {
			SoftKeyMenu.showWithFlags(
					GameController.getSprite(432),
					SoftKeyMenu.ACTION_REFRESH, (byte) -1, 13,
					-1, (byte) -1, true, true);
			GamePlay.changeMode((byte) 1);
		} else if (mount == null) {
			SoftKeyMenu.showWithFlags(
					GameController.getSprite(27),
					SoftKeyMenu.ACTION_REFRESH, (byte) -1, 13,
					-1, (byte) -1, true, true);
			GamePlay.changeMode((byte) 1);
		} else {
			boolean allChecksPass = true;
			if (Inventory.findByTypeAndSubtype(
					mount.parts, (byte) 5,
					source.variant) != null) {
				allChecksPass = false;
				SoftKeyMenu.showWithFlags(
						GameController.getSprite(208),
						SoftKeyMenu.ACTION_REFRESH, (byte) -1,
						13, -1, (byte) -1, true, true);
				GamePlay.changeMode((byte) 1);
			}
			if (allChecksPass
					&& Inventory.findByTypeAndSubtype(
							mount.parts, (byte) 5,
							(byte) 0) != null
					&& source.variant == 1) {
				allChecksPass = false;
				SoftKeyMenu.showWithFlags(
						GameController.getSprite(206),
						SoftKeyMenu.ACTION_REFRESH, (byte) -1,
						13, -1, (byte) -1, true, true);
				GamePlay.changeMode((byte) 1);
			}
			if (allChecksPass
					&& Inventory.findByTypeAndSubtype(
							mount.parts, (byte) 5,
							(byte) 1) != null
					&& source.variant == 0) {
				allChecksPass = false;
				SoftKeyMenu.showWithFlags(
						GameController.getSprite(207),
						SoftKeyMenu.ACTION_REFRESH, (byte) -1,
						13, -1, (byte) -1, true, true);
				GamePlay.changeMode((byte) 1);
			}
			// Subtype 2 uses the mount's single part type as the key into GameData.figureFiles, so
			// a mount with more than one part type is refused first.
			if (allChecksPass && source.variant == 2) {
				byte[] parts = mount.getPartTypes();
				if (parts.length > 1) {
					allChecksPass = false;
					SoftKeyMenu.showWithFlags(
							GameController.getSprite(75),
							SoftKeyMenu.ACTION_REFRESH, (byte) -1,
							13, -1, (byte) -1, true, true);
					GamePlay.changeMode((byte) 1);
				}
				String[] figures;
				if (allChecksPass && (figures
						= (String[]) GameData.figureFiles
								.getValueObject(parts[0])).length == 0) {
					allChecksPass = false;
					SoftKeyMenu.showWithFlags(
							GameController.getSprite(69),
							SoftKeyMenu.ACTION_REFRESH, (byte) -1,
							13, -1, (byte) -1, true, true);
					GamePlay.changeMode((byte) 1);
				}
				if (allChecksPass
						&& mount.growStatus != 1
						&& mount.growStatus != 2) {
					allChecksPass = false;
					showErrorMessage();
				}
			}
			if (allChecksPass) {
				if (source.variant == 2) {
					// Pick a random figure for the mount
					byte[] parts = mount.getPartTypes();
					String[] figures
							= (String[]) GameData.figureFiles
									.getValueObject(parts[0]);
					// The >>> 1 clears the sign bit, so the modulo is never negative. For example,
					// with 3 figures and nextInt() = -7, the shifted value is 2147483644, and
					// 2147483644 % 3 picks index 2.
					int randomIdx = figures.length == 0
							? -1 : (GamePlay.random
									.nextInt()
									>>> 1)
									% figures.length;
					if (randomIdx != -1) {
						mount.figureName
								= figures[randomIdx];
					}
				}
				Item part = Actions.itemInHand.split(1);
				Inventory.insert(mount.parts, part);
				SoftKeyMenu.showWithFlags(
						GameController.getSprite(209),
						SoftKeyMenu.ACTION_REFRESH, (byte) -1,
						13, -1, (byte) -1, true, true);
				GamePlay.changeMode((byte) 1);
			}
		}
	}

	/**
	 * Attaches one type-6 part, allowing at most one per subtype. It stamps the part's value with
	 * the mount's currentTime when attached. The wilted and missing-mount checks are the same as
	 * in attachPart.
	 */
	public static void attachTimedPart() {
		Item source = Actions.itemInHand;
		GameScreen unit
				= Actions.targetSlot;
		Plant mount = unit.getMount();
		if (unit.getMount() != null
				&& unit.getMount().hasWiltedFlag()) {
			SoftKeyMenu.showWithFlags(
					GameController.getSprite(432),
					SoftKeyMenu.ACTION_REFRESH, (byte) -1, 13,
					-1, (byte) -1, true, true);
			GamePlay.changeMode((byte) 1);
		} else if (mount == null) {
			SoftKeyMenu.showWithFlags(
					GameController.getSprite(27),
					SoftKeyMenu.ACTION_REFRESH, (byte) -1, 13,
					-1, (byte) -1, true, true);
			GamePlay.changeMode((byte) 1);
		} else {
			boolean allChecksPass = true;
			if (Inventory.findByTypeAndSubtype(
					mount.parts, (byte) 6,
					source.variant) != null) {
				allChecksPass = false;
				SoftKeyMenu.showWithFlags(
						GameController.getSprite(339),
						SoftKeyMenu.ACTION_REFRESH, (byte) -1,
						13, -1, (byte) -1, true, true);
				GamePlay.changeMode((byte) 1);
			}
			if (allChecksPass) {
				Item part = Actions.itemInHand.split(1);
				part.value = mount.currentTime;
				Inventory.insert(mount.parts, part);
				SoftKeyMenu.showWithFlags(
						GameController.getSprite(340),
						SoftKeyMenu.ACTION_REFRESH, (byte) -1,
						13, -1, (byte) -1, true, true);
				GamePlay.changeMode((byte) 1);
			}
		}
	}

	/**
	 * Puts a parent into the slot in Actions.targetSlot, drawing stock of the carried item's type
	 * and variant. The amount needed is the selected item's getCapacity. If stock is short, it
	 * offers a purchase and records kind 4 with the stock variant in SoftKeyMenu for the confirm
	 * step. If the slot has no parent, it splits one off. If a mount is present, it only prompts.
	 * Otherwise it swaps parents, returning the old one.
	 */
	public static void placeParent() {
		// One-time tip guarded by saveFlag5, shown while no slot's selected item has a parent yet.
		if (GamePlay.saveFlag5) {
			// Show the tip only while no unit's selected item has a parent
			boolean allEmpty = true;
			if (GamePlay.garden.units != null) {
				for (int i = 0; i < GamePlay.garden
						.units.length; i++) {
					if (GamePlay.garden.units[i].getSelected()
							!= null
							&& GamePlay.garden
									.units[i].getSelected()
									.getParent() != null) {
						allEmpty = false;
						break;
					}
				}
			}
			if (allEmpty) {
				Alert.enqueue(new Alert(Alert.itemKind36));
				GamePlay.saveFlag5 = false;
			}
		}

		Item source
				= Actions.itemInHand;
		Item stock = Inventory
				.findByTypeAndSubtype(source
						.itemType,
						source.variant);
		GameScreen unit;
		if ((unit
				= Actions.targetSlot).getMount() != null
				&& unit.getMount().hasWiltedFlag()) {
			SoftKeyMenu.showWithFlags(GameController.getSprite(432),
					SoftKeyMenu.ACTION_REFRESH,
					(byte) -1, 13, -1, (byte) -1, true, true);
			GamePlay.changeMode((byte) 1);
		} else if (unit.getSelected() == null) {
			FontText msg = new FontText("");
			msg.append(GameController.getSprite(188));
			if (Inventory.loaded) {
				msg.append(new FontText(" ^^"));
				msg.append(GameController.getSprite(189));
			}
			SoftKeyMenu.showWithFlags(msg,
					SoftKeyMenu.ACTION_REFRESH,
					(byte) -1, 13, -1, (byte) -1, true, true);
			GamePlay.changeMode((byte) 1);
		} else {
			// Example: capacity 4 with stock duration 3 takes the purchase branch. With duration
			// 5, split(4) moves four units into the slot's parent.
			short cap = unit.getSelected()
					.getCapacity();
			if (stock.getDuration() < cap) {
				Item offer = Inventory
						.findByTypeAndSubtype(
								GameData.cachedItems,
								(byte) 3, stock.variant);
				FontText msg = new FontText("");
				msg.append(GameController.getSprite(198));
				msg.append(
						GameController.getSprite(150));
				msg.append(new FontText(" ^^"));
				msg.append(offer.getLabel());
				msg.append(new FontText(" ^"));
				msg.append(offer.getAmountLabel(-1));
				SoftKeyMenu.showWithFlags(msg,
						SoftKeyMenu.ACTION_LOAD_ITEM,
						SoftKeyMenu.ACTION_REFRESH, 9, 10,
						(byte) -1, true, true);
				SoftKeyMenu.pendingActionB = 4;
				SoftKeyMenu.pendingActionA
						= stock.variant;
				GamePlay.changeMode((byte) 1);
			} else if (unit.getParent() == null) {
				unit.setParent(stock.split(cap));
				GamePlay.garden.selectUnit(unit);
				FontText msg = new FontText("");
				msg.append(GameController.getSprite(192));
				SoftKeyMenu.showWithFlags(msg,
						SoftKeyMenu.ACTION_REFRESH,
						(byte) -1, 13, -1, (byte) -1, true, true);
				GamePlay.changeMode((byte) 1);
			} else if (unit.getMount() != null) {
				FontText msg = new FontText("");
				msg.append(GameController.getSprite(190));
				msg.append(new FontText(" "));
				msg.append(GameController.getSprite(191));
				SoftKeyMenu.showWithFlags(msg,
						SoftKeyMenu.ACTION_MOVE_ITEM,
						SoftKeyMenu.ACTION_REFRESH, 9, 10,
						(byte) -1, true, true);
				GamePlay.changeMode((byte) 1);
			} else {
				Item previous = unit.getParent();
				Inventory.insert(Inventory.cache, previous);
				unit.setParent(stock.split(cap));
				GamePlay.garden.selectUnit(unit);
				FontText msg = new FontText("");
				msg.append(GameController.getSprite(192));
				msg.append(new FontText(" ^^"));
				msg.append(GameController.getSprite(199));
				SoftKeyMenu.showWithFlags(msg,
						SoftKeyMenu.ACTION_REFRESH,
						(byte) -1, 13, -1, (byte) -1, true, true);
				GamePlay.changeMode((byte) 1);
			}
		}
	}

	/**
	 * Starts the 2100 ms icon blink in paint for Actions.itemInHand and enters mode 19.
	 */
	public final void startBlink() {
		blinkStart = Midlet.lastFrameTime;
		focus = Actions.itemInHand;
		GamePlay.changeMode((byte) 19);
	}

	/**
	 * Like useWateringCan, but it needs only a mount that has not wilted, carries the equipped
	 * type-11 item, and skips showSelectionInfo.
	 */
	public final void useMountTool(byte returnState, boolean returnFlag) {
		GameScreen unit = getCurrentUnit();
		GameScreen.mode = GameScreen.MODE_BROWSE;
		GameScreen.activeTool = null;
		if (unit.getMount() != null) {
			// Refuse while the mount has wilted
			if (unit.getMount().hasWiltedFlag()) {
				SoftKeyMenu.showWithFlags(
						GameController.getSprite(432),
						SoftKeyMenu.ACTION_DEFAULT,
						(byte) -1, 13, -1,
						returnState, true, true);
				GamePlay.changeMode((byte) 1);
				return;
			}
			GameScreen.activeTool
					= Inventory.findByType(Inventory.equipped,
							(byte) 11);
			Item.updateLayout();
			GameScreen.mode = GameScreen.MODE_TOOL;
			GamePlay.changeMode((byte) 5);
			GameController.needsRedraw = true;
		} else {
			FontText msg = new FontText("");
			msg.append(GameController.getSprite(142));
			SoftKeyMenu.showWithFlags(msg,
					SoftKeyMenu.ACTION_DEFAULT,
					(byte) -1, 13, -1,
					returnState, true, true);
			GamePlay.changeMode((byte) 1);
		}
	}

	/**
	 * Checks whether the plant in Actions.itemInHand can cross with other before calling placePlant.
	 * The cross is refused when either plant has exactly one part type and that type appears among
	 * the other plant's four genes. For example, current part types {3} against other genes {1, 3,
	 * 0, 0} is refused with sprite 337. The growStatus 1/2 and 0 branches run the same test, and
	 * any other status shows the error message.
	 */
	public final void tryCrossBreed(Plant other) {
		Plant current
				= (Plant) Actions.itemInHand;
		if (current.growStatus == 1 || current.growStatus == 2) {
			byte[] currentTypes = current.getPartTypes();
			byte[] otherTypes = other.getPartTypes();
			// A single gene that the other plant already carries blocks the cross
			boolean canCross = !(currentTypes.length == 1
					&& (currentTypes[0] == other.genes[0]
							|| currentTypes[0] == other.genes[1]
							|| currentTypes[0] == other.genes[2]
							|| currentTypes[0] == other.genes[3]));
			if (canCross) {
				canCross = otherTypes.length != 1
						|| (otherTypes[0] != current.genes[0]
								&& otherTypes[0] != current.genes[1]
								&& otherTypes[0] != current.genes[2]
								&& otherTypes[0] != current.genes[3]);
			}
			if (canCross) {
				placePlant(other);
			} else {
				FontText msg = new FontText("");
				msg.append(GameController.getSprite(337));
				SoftKeyMenu.showWithFlags(msg,
						SoftKeyMenu.ACTION_PLACE_PLANT,
						SoftKeyMenu.ACTION_DEFAULT, 9, 10,
						(byte) 19, true, true);
				GamePlay.changeMode((byte) 1);
			}
		} else if (current.growStatus == 0) {
			Plant player = (Plant) Actions.itemInHand;
			byte[] currentTypes
					= ((Plant) Actions.itemInHand).getPartTypes();
			byte[] otherTypes = other.getPartTypes();
			boolean canCross = !(currentTypes.length == 1
					&& (currentTypes[0] == other.genes[0]
							|| currentTypes[0] == other.genes[1]
							|| currentTypes[0] == other.genes[2]
							|| currentTypes[0] == other.genes[3]));
			if (canCross) {
				canCross = otherTypes.length != 1
						|| (otherTypes[0] != player.genes[0]
								&& otherTypes[0] != player.genes[1]
								&& otherTypes[0] != player.genes[2]
								&& otherTypes[0] != player.genes[3]);
			}
			if (canCross) {
				placePlant(other);
			} else {
				FontText msg = new FontText("");
				msg.append(GameController.getSprite(337));
				SoftKeyMenu.showWithFlags(msg,
						SoftKeyMenu.ACTION_PLACE_PLANT,
						SoftKeyMenu.ACTION_DEFAULT, 9, 10,
						(byte) 19, true, true);
				GamePlay.changeMode((byte) 1);
			}
		} else {
			showErrorMessage();
		}
	}

	/**
	 * Crosses Actions.itemInHand with other. With growStatus 1 or 2, it crosses the held plant itself.
	 * With growStatus 0, it crosses a one-piece split, and that piece always goes back to
	 * Inventory.cache whatever the result. On success, Actions.itemInHand becomes other and one piece
	 * is taken off other. Any other growStatus does nothing.
	 */
	public static void placePlant(Plant other) {
		Plant current;
		if ((current = (Plant) Actions.itemInHand).growStatus == 1
				|| current.growStatus == 2) {
			if (current.crossBreed(other)) {
				Actions.itemInHand = other;
				other.split(1);
				FontText msg = new FontText("");
				msg.append(GameController.getSprite(338));
				SoftKeyMenu.showWithFlags(msg,
						SoftKeyMenu.ACTION_DEFAULT,
						(byte) -1, 13, -1,
						(byte) 19, true, true);
				GamePlay.changeMode((byte) 1);
			} else {
				FontText msg = new FontText("");
				msg.append(GameController.getSprite(436));
				SoftKeyMenu.showWithFlags(msg,
						SoftKeyMenu.ACTION_DEFAULT,
						(byte) -1, 13, -1,
						(byte) 19, true, true);
				GamePlay.changeMode((byte) 1);
			}
		} else if (current.growStatus == 0) {
			Plant part
					= (Plant) Actions.itemInHand.split(1);
			if (part.crossBreed(other)) {
				Actions.itemInHand = other;
				other.split(1);
				FontText msg = new FontText("");
				msg.append(GameController.getSprite(159));
				SoftKeyMenu.showWithFlags(msg,
						SoftKeyMenu.ACTION_REFRESH,
						(byte) -1, 13, -1,
						(byte) -1, true, true);
				GamePlay.changeMode((byte) 1);
			} else {
				FontText msg = new FontText("");
				msg.append(GameController.getSprite(436));
				SoftKeyMenu.showWithFlags(msg,
						SoftKeyMenu.ACTION_REFRESH,
						(byte) -1, 13, -1,
						(byte) -1, true, true);
				GamePlay.changeMode((byte) 1);
			}
			Inventory.insert(Inventory.cache, part);
		}
	}

	/**
	 * Shared refusal for an unsuitable growStatus: sprite 334, then mode 1.
	 */
	private static void showErrorMessage() {
		SoftKeyMenu.showWithFlags(GameController.getSprite(334),
				SoftKeyMenu.ACTION_REFRESH, (byte) -1, 13,
				-1, (byte) -1, true, true);
		GamePlay.changeMode((byte) 1);
	}

	/**
	 * Lists type-2 items that may be placed on the current slot, returning to state 6. It requires
	 * a selected item and a mount that has not wilted. A selected item without value admits every
	 * compatibilityTable key. One with value admits only keys mapped to a non-zero entry. For
	 * example, the table {1:0, 2:1, 5:1} gives {1, 2, 5} or {2, 5}.
	 */
	public final void openSelectedList(byte returnState) {
		GameScreen unit;
		if ((unit = getCurrentUnit()).getSelected() == null) {
			FontText msg = new FontText("");
			msg.append(GameController.getSprite(143));
			SoftKeyMenu.showWithFlags(msg,
					SoftKeyMenu.ACTION_DEFAULT,
					(byte) -1, 13, -1, (byte) 6, true, true);
			GamePlay.changeMode((byte) 1);
		} else if (unit.getMount() != null
				&& unit.getMount().hasWiltedFlag()) {
			SoftKeyMenu.showWithFlags(
					GameController.getSprite(432),
					SoftKeyMenu.ACTION_DEFAULT,
					(byte) -1, 13, -1,
					(byte) 6, true, true);
			GamePlay.changeMode((byte) 1);
		} else {
			int mapSize = GameData.levelBonus.size;
			int compatibleCount = 0;
			for (int i = 0; i < mapSize; i++) {
				byte key = GameData.levelBonus
						.getByteKeys()[i];
				if (GameData.levelBonus.getValueByte(key)
						!= 0) {
					compatibleCount++;
				}
			}
			byte[] compatibleIds = null;
			if (!unit.getSelected().hasValue()) {
				compatibleIds = new byte[mapSize];
				for (int i = 0; i < GameData.levelBonus.size; i++) {
					compatibleIds[i]
							= GameData.levelBonus
									.getByteKeys()[i];
				}
			} else {
				compatibleIds
						= new byte[compatibleCount];
				byte idx = 0;
				for (int i = 0; i < GameData.levelBonus.size; i++) {
					byte key = GameData.levelBonus
							.getByteKeys()[i];
					if (GameData.levelBonus.getValueByte(key)
							!= 0) {
						compatibleIds[idx++] = key;
					}
				}
			}
			MultiTypeMap choices
					= Inventory.filterItemsByType((byte) 2,
							compatibleIds, true);
			if (choices.size == 0) {
				FontText msg = new FontText("");
				msg.append(GameController.getSprite(90));
				SoftKeyMenu.showWithFlags(msg,
						SoftKeyMenu.ACTION_DEFAULT,
						(byte) -1, 13, -1,
						(byte) 6, true, true);
				GamePlay.changeMode((byte) 1);
			} else {
				ItemListScreen.open(choices,
						ItemListScreen.VIEW_GRID,
						ItemListScreen.MODE_BROWSE,
						GameController.getSprite(88),
						(byte) 6, ItemListScreen.OPT_MOVE);
				GamePlay.changeMode((byte) 4);
			}
		}
	}

	/**
	 * Lists type-4 items filtered with the id list {-1}, minus Actions.itemInHand itself (matched by
	 * identity), so the held item is never offered. An empty result shows sprite 157 and returns
	 * to state 19.
	 */
	public static void openOtherItemList() {
		MultiTypeMap choices
				= Inventory.filterItemsByType((byte) 4,
						new byte[]{-1}, true);
		for (int i = 0; i < choices.size; i++) {
			Item item
					= (Item) choices.getObjectValues()[i];
			if (item == Actions.itemInHand) {
				choices.removeValue(item);
				break;
			}
		}
		if (choices.size != 0) {
			ItemListScreen.open(choices,
					ItemListScreen.VIEW_GRID,
					ItemListScreen.MODE_BROWSE,
					GameController.getSprite(156),
					(byte) 19,
					ItemListScreen.OPT_CROSS_BREED);
			GamePlay.changeMode((byte) 4);
		} else {
			FontText msg = new FontText("");
			msg.append(GameController.getSprite(157));
			SoftKeyMenu.showWithFlags(msg,
					SoftKeyMenu.ACTION_DEFAULT, (byte) -1,
					13, -1, (byte) 19, true, true);
			GamePlay.changeMode((byte) 1);
		}
	}

	/**
	 * Starts carrying Actions.itemInHand. update's carry branch later picks placeSelected,
	 * placeParent, placeMount and so on by its itemType. The other target methods below are
	 * identical.
	 */
	public static void targetSelectedSlot() {
		carriedItem = Actions.itemInHand;
		GamePlay.changeMode((byte) 19);
	}

	/**
	 * Places a plant from Actions.itemInHand as the slot's mount. It requires a selected item and a
	 * parent; when Inventory.loaded is set, sprite 129 is appended to those refusals. A new mount
	 * is split off, reset, and set to growStatus 1.
	 */
	public final void placeMount() {
		GameScreen unit;
		if ((unit = Actions.targetSlot)
				.getSelected() == null) {
			FontText msg = new FontText("");
			msg.append(GameController.getSprite(143));
			if (Inventory.loaded) {
				msg.append(new FontText(" ^^"));
				msg.append(GameController.getSprite(129));
			}
			SoftKeyMenu.showWithFlags(msg,
					SoftKeyMenu.ACTION_REFRESH,
					(byte) -1, 13, -1, (byte) -1, true, true);
			GamePlay.changeMode((byte) 1);
		} else if (unit.getParent() == null) {
			FontText msg = new FontText("");
			msg.append(GameController.getSprite(145));
			if (Inventory.loaded) {
				msg.append(new FontText(" ^^"));
				msg.append(GameController.getSprite(129));
			}
			SoftKeyMenu.showWithFlags(msg,
					SoftKeyMenu.ACTION_REFRESH,
					(byte) -1, 13, -1, (byte) -1, true, true);
			GamePlay.changeMode((byte) 1);
		} else if (unit.getMount() != null) {
			// An occupied mount turns the placement into a cross-breed attempt
			Plant current
					= (Plant) Actions.itemInHand;
			// Swapping roles makes the slot's existing mount the acting plant, and the carried
			// plant becomes the partner passed to tryCrossBreed.
			Actions.itemInHand = unit.getMount();
			tryCrossBreed(current);
		} else {
			// Both tips are queued once and the flag is cleared, so later placements skip them.
			if (GamePlay.saveFlag3) {
				Alert.enqueue(new Alert(Alert.itemKind37));
				Alert.enqueue(new Alert(Alert.itemKind38));
				GamePlay.saveFlag3 = false;
			}
			Plant plant = (Plant) Actions.itemInHand.split(1);
			plant.resetTimers();
			plant.growStatus = 1;
			unit.setMount(plant);
			selectUnit(unit);
			SoftKeyMenu.showWithFlags(
					GameController.getSprite(130),
					SoftKeyMenu.ACTION_REFRESH,
					(byte) -1, 13, -1, (byte) -1, true, true);
			GamePlay.changeMode((byte) 1);
		}
	}

	public static void targetParentSlot() {
		carriedItem = Actions.itemInHand;
		GamePlay.changeMode((byte) 19);
	}

	/**
	 * Uses collectUnits with trailing empties trimmed to one, then keeps slots whose selected item
	 * is null. It opens them with OPT_RECEIVE_PLANT, or shows sprite 163 when there are none.
	 */
	public final void openEmptyUnitList() {
		MultiTypeMap allUnits
				= collectUnits(false, true, false);
		MultiTypeMap emptyUnits
				= new MultiTypeMap((byte) 1, (byte) 5,
						10);
		boolean found = false;
		for (int i = 0; i < allUnits.size; i++) {
			GameScreen unit
					= (GameScreen) allUnits.getValueObject(
							allUnits.getByteKeys()[i]);
			if (unit.getSelected() == null) {
				emptyUnits.put(emptyUnits.getFreeKey(),
						unit);
				found = true;
			}
		}
		if (found) {
			ItemListScreen.open(emptyUnits,
					ItemListScreen.VIEW_GRID,
					ItemListScreen.MODE_BROWSE,
					GameController.getSprite(162),
					(byte) -1,
					ItemListScreen.OPT_RECEIVE_PLANT);
			GamePlay.changeMode((byte) 4);
		} else {
			SoftKeyMenu.showWithFlags(
					GameController.getSprite(163),
					SoftKeyMenu.ACTION_REFRESH, (byte) -1, 13,
					-1, (byte) -1, true, true);
			GamePlay.changeMode((byte) 1);
		}
	}

	/**
	 * Same collection as openEmptyUnitList, but it keeps slots that have a mount and opens them
	 * with OPT_SEND_PLANT. Sprite 138 is shown when no slot qualifies.
	 */
	public final void openMountedUnitList() {
		MultiTypeMap allUnits
				= collectUnits(false, true, false);
		MultiTypeMap filledUnits
				= new MultiTypeMap((byte) 1, (byte) 5,
						10);
		boolean found = false;
		for (int i = 0; i < allUnits.size; i++) {
			GameScreen unit
					= (GameScreen) allUnits.getValueObject(
							allUnits.getByteKeys()[i]);
			if (unit.getMount() != null) {
				filledUnits.put(filledUnits.getFreeKey(),
						unit);
				found = true;
			}
		}
		if (found) {
			ItemListScreen.open(filledUnits,
					ItemListScreen.VIEW_GRID,
					ItemListScreen.MODE_BROWSE,
					GameController.getSprite(32),
					(byte) -1, ItemListScreen.OPT_SEND_PLANT);
			GamePlay.changeMode((byte) 4);
		} else {
			SoftKeyMenu.showWithFlags(
					GameController.getSprite(138),
					SoftKeyMenu.ACTION_REFRESH, (byte) -1, 13,
					-1, (byte) -1, true, true);
			GamePlay.changeMode((byte) 1);
		}
	}

	public static void targetMountSlot() {
		carriedItem = Actions.itemInHand;
		GamePlay.changeMode((byte) 19);
	}

	public static void targetPartSlot() {
		carriedItem = Actions.itemInHand;
		GamePlay.changeMode((byte) 19);
	}

	public static void targetTimedPartSlot() {
		carriedItem = Actions.itemInHand;
		GamePlay.changeMode((byte) 19);
	}

	/**
	 * Lists all slots after trimming trailing empties to one, using the OPT_FERTILIZE list action.
	 * openSprayList differs only in using OPT_SPRAY.
	 */
	public final void openFertilizeList() {
		ItemListScreen.open(collectUnits(false, true, false),
				ItemListScreen.VIEW_GRID,
				ItemListScreen.MODE_BROWSE,
				GameController.getSprite(135), (byte) -1,
				ItemListScreen.OPT_FERTILIZE);
		GamePlay.changeMode((byte) 4);
	}

	public final void openSprayList() {
		ItemListScreen.open(collectUnits(false, true, false),
				ItemListScreen.VIEW_GRID,
				ItemListScreen.MODE_BROWSE,
				GameController.getSprite(135), (byte) -1,
				ItemListScreen.OPT_SPRAY);
		GamePlay.changeMode((byte) 4);
	}

	public static void targetNewUnitSlot() {
		carriedItem = Actions.itemInHand;
		GamePlay.changeMode((byte) 19);
	}

	/**
	 * Returns the selected item of the last slot whose mount is the given one, compared by
	 * identity. Passing null matches slots without a mount. The result is null when nothing
	 * matches or units is null.
	 */
	public final Item findSelectedFor(Plant mount) {
		Item selected = null;
		if (units != null) {
			for (int i = 0; i < units.length; i++) {
				if (units[i].getMount() == mount) {
					selected = units[i].getSelected();
				}
			}
		}
		return selected;
	}

	/**
	 * trimEmpty and dropLastEmpty are passed to collectUnits. For garden
	 * slots [A, B, empty, empty] with (true, true), the first filter gives [A, B, empty] and the
	 * second gives [A, B], so it returns 2.
	 */
	public final int countUnits(boolean trimEmpty, boolean dropLastEmpty) {
		return collectUnits(false, trimEmpty, dropLastEmpty).size;
	}

	/**
	 * Identity search. It returns -1 both when the unit is absent and when units is null.
	 */
	public final short indexOfUnit(GameScreen unit) {
		if (units != null) {
			for (short idx = 0; idx < units.length; idx++) {
				if (units[idx] == unit) {
					return idx;
				}
			}
			return -1;
		}
		return -1;
	}

	/**
	 * True when units is null or every slot reports isEmpty. The next two methods apply the same
	 * pattern to selected items and parents.
	 */
	public final boolean allUnitsIdle() {
		boolean idle = true;
		if (units != null) {
			for (int i = 0; i < units.length; i++) {
				if (!units[i].isEmpty()) {
					idle = false;
					break;
				}
			}
		}
		return idle;
	}

	public final boolean noUnitsDeployed() {
		boolean idle = true;
		if (units != null) {
			for (int i = 0; i < units.length; i++) {
				if (units[i].getSelected() != null) {
					idle = false;
					break;
				}
			}
		}
		return idle;
	}

	public final boolean noUnitsCarrying() {
		boolean idle = true;
		if (units != null) {
			for (int i = 0; i < units.length; i++) {
				if (units[i].getParent() != null) {
					idle = false;
					break;
				}
			}
		}
		return idle;
	}

	/**
	 * Per-frame step. It moves the camera, pans the map toward it, then handles keys in one of
	 * three modes chosen by carriedItem and pendingAction: browse, carry, or slot-targeting. When
	 * both are set, no branch runs.
	 */
	public final void update() {
		camera.update();

		// Scroll the map toward the camera when it drifts from the view centre
		int diffX = camera.posX
				- tileMap.scrollX
				- (tileMap.viewWidth >> 1);
		int diffY = camera.posY
				- tileMap.scrollY
				- (tileMap.viewHeight >> 1);
		// Panning starts only beyond 32 px and moves at most 8 px per frame. The offset is halved
		// by arithmetic shift until it is at most 8. For example, 100 → 50 → 25 → 12 → 6 pans 6,
		// and -40 → -20 → -10 → -5 pans -5.
		if (Trig.abs(diffX) > 32) {
			while (Trig.abs(diffX) > 8) {
				diffX >>= 1;
			}
			tileMap.pan(diffX, 0);
		}
		if (Trig.abs(diffY) > 32) {
			while (Trig.abs(diffY) > 8) {
				diffY >>= 1;
			}
			tileMap.pan(0, diffY);
		}

		// Main view (no unit selected, no pending action)
		if (carriedItem == null && pendingAction == -1) {
			// Menu key shows the next queued alert
			if (KeyInput.menu) {
				KeyInput.reset();
				if (Alert.queue.size > 0) {
					Alert.showDialog(Alert.dequeue());
				}
			}

			// Action key opens the main menu list
			if (KeyInput.action) {
				KeyInput.reset();
				GameController.setState(
						(byte) 8,
						GameController.mainMenuList);
			}

			// Fire key acts on the hotspot under the camera
			if (KeyInput.fire) {
				KeyInput.reset();
				Pickup hotspot;
				if ((hotspot = findHotspot()) != null) {
					// Cleared first so that only a slot hotspot (type 9) sets a new target slot.
					// Every other hotspot runs with no session.
					Actions.targetSlot = null;

					if (hotspot.type == 6) {
						ScreenManager.open(
								ScreenManager.COMMAND_45,
								(byte) -1);
						GamePlay.changeMode((byte) 6);
					} else if (hotspot.type == 1) {
						// Hotspot types 1, 7 and 8 request the item ids {3}, {2} and {4}. Type 2
						// passes null with the flag true. All use OPT_EQUIP.
						Actions.runRequest(new byte[]{3},
								ItemListScreen.OPT_EQUIP,
								false, Actions.stateNone);
					} else if (hotspot.type == 2) {
						Actions.runRequest(null,
								ItemListScreen.OPT_EQUIP,
								true, Actions.stateNone);
					} else if (hotspot.type == 7) {
						Actions.runRequest(new byte[]{2},
								ItemListScreen.OPT_EQUIP,
								false, Actions.stateNone);
					} else if (hotspot.type == 8) {
						Actions.runRequest(new byte[]{4},
								ItemListScreen.OPT_EQUIP,
								false, Actions.stateNone);
					} else if (hotspot.type == 5) {
						Actions.exitToHome();
					} else if (hotspot.type == 3) {
						Actions.resetGame();
					} else if (hotspot.type == 9) {
						// A slot with no child units prompts for its next missing piece in order:
						// selected item (id 2, sprite 272), then parent (id 3), then mount (id 4).
						// Any slot with child units goes straight to mode 5. These ids match the
						// itemTypes the carry branch dispatches on.
						selectedIndex = hotspot.index;
						GameScreen unit
								= Actions.targetSlot
										= getCurrentUnit();
						if (unit.units.size <= 0) {
							if (unit.getSelected() == null) {
								SoftKeyMenu.messageBuffer
										= new byte[]{2};
								SoftKeyMenu.messageLength
										= ItemListScreen.OPT_ASSIGN_AND_TYPE;
								SoftKeyMenu.messageSent
										= false;
								SoftKeyMenu.showWithFlags(
										GameController.getSprite(272),
										SoftKeyMenu.ACTION_SEND,
										SoftKeyMenu.ACTION_DEFAULT,
										9, 10, (byte) 19, true, true);
								GamePlay.changeMode((byte) 1);
							} else if (unit.getParent() == null) {
								SoftKeyMenu.messageBuffer
										= new byte[]{3};
								SoftKeyMenu.messageLength
										= ItemListScreen.OPT_ASSIGN_AND_TYPE;
								SoftKeyMenu.messageSent
										= false;
								SoftKeyMenu.showWithFlags(
										GameController.getSprite(273),
										SoftKeyMenu.ACTION_SEND,
										SoftKeyMenu.ACTION_DEFAULT,
										9, 10, (byte) 19, true, true);
								GamePlay.changeMode((byte) 1);
							} else if (unit
									.getMount() == null) {
								SoftKeyMenu.messageBuffer
										= new byte[]{4};
								SoftKeyMenu.messageLength
										= ItemListScreen.OPT_ASSIGN_AND_TYPE;
								SoftKeyMenu.messageSent
										= false;
								SoftKeyMenu.showWithFlags(
										GameController.getSprite(274),
										SoftKeyMenu.ACTION_SEND,
										SoftKeyMenu.ACTION_DEFAULT,
										9, 10, (byte) 19, true, true);
								GamePlay.changeMode((byte) 1);
							} else {
								GamePlay.changeMode((byte) 5);
							}
						} else {
							GamePlay.changeMode((byte) 5);
						}
					} else if (hotspot.type == 4) {
						Actions.runHelp((byte) 19);
					} else if (hotspot.type == 0) {
						GamePlay.changeMode((byte) 20);
					}
					GameController.needsRedraw = true;
				}
				return;
			}
		} else if (carriedItem != null && pendingAction == -1) {
			// An item is being carried to a unit slot
			if (KeyInput.anyKey) {
				KeyInput.reset();
				Pickup hotspot;
				if ((hotspot = findHotspot()) != null) {
					// Only slot hotspots act. Each itemType from 2 to 7 sets the target slot and
					// hand item, calls its placement method, and then drops the carried item.
					// Other item types, and non-slot hotspots, keep carrying.
					if (hotspot.type == 9) {
						if (carriedItem.itemType == 2) {
							selectedIndex = hotspot.index;
							Actions.targetSlot
									= units[hotspot.index];
							Actions.itemInHand = carriedItem;
							placeSelected();
							carriedItem = null;
						} else if (carriedItem.itemType == 3) {
							selectedIndex = hotspot.index;
							Actions.targetSlot
									= units[hotspot.index];
							Actions.itemInHand = carriedItem;
							placeParent();
							carriedItem = null;
						} else if (carriedItem.itemType == 4) {
							selectedIndex = hotspot.index;
							Actions.targetSlot
									= units[hotspot.index];
							Actions.itemInHand = carriedItem;
							placeMount();
							carriedItem = null;
						} else if (carriedItem.itemType == 5) {
							selectedIndex = hotspot.index;
							Actions.targetSlot
									= units[hotspot.index];
							Actions.itemInHand = carriedItem;
							attachPart();
							carriedItem = null;
						} else if (carriedItem.itemType == 6) {
							selectedIndex = hotspot.index;
							Actions.targetSlot
									= units[hotspot.index];
							Actions.itemInHand = carriedItem;
							attachTimedPart();
							carriedItem = null;
						} else if (carriedItem.itemType == 7) {
							selectedIndex = hotspot.index;
							Actions.targetSlot
									= units[hotspot.index];
							Actions.itemInHand = carriedItem;
							placeNewUnit();
							carriedItem = null;
						}
					}
					GameController.needsRedraw = true;
				}
			}

			// Abort carrying
			if (KeyInput.action) {
				KeyInput.reset();
				carriedItem = null;
				return;
			}
		} else if (carriedItem == null && pendingAction != -1) {
			// A pending action waits for a unit slot
			if (KeyInput.anyKey) {
				KeyInput.reset();
				Pickup hotspot;
				if ((hotspot = findHotspot()) != null
						&& hotspot.type == 9) {
					// Step 0 only records the first slot and advances to 1. Step 1 swaps that
					// slot's selected item with the newly hit slot's. For example, slot 2 then
					// slot 0 exchanges their items and leaves slot 0 selected.
					if (pendingAction == 0) {
						selectedIndex = hotspot.index;
						Actions.currentState
								= Actions.stateNone;
						pendingAction = 1;
					} else if (pendingAction == 1) {
						// Swap the selected items of two units
						GameScreen first
								= GamePlay.garden.getCurrentUnit();
						selectedIndex = hotspot.index;
						GameScreen second
								= GamePlay.garden.getCurrentUnit();
						Item selected = first.getSelected();
						first.setSelected(second.getSelected());
						second.setSelected(selected);
						GamePlay.garden.selectUnit(second);
						pendingAction = -1;
						GamePlay.changeMode((byte) 19);
					} else if (pendingAction == 2) {
						pendingAction = -1;
						selectedIndex = hotspot.index;
						Actions.currentState
								= Actions.stateNone;
						GameScreen unit;
						if ((unit = units[selectedIndex]) == null
								|| unit.getSelected() == null) {
							FontText msg = new FontText("");
							msg.append(GameController.getSprite(143));
							SoftKeyMenu.showWithFlags(msg,
									SoftKeyMenu.ACTION_REFRESH,
									(byte) -1, 13, -1,
									(byte) -1, true, true);
							GamePlay.changeMode((byte) 1);
						} else if (unit.getMount() == null) {
							FontText msg = new FontText("");
							msg.append(GameController.getSprite(146));
							msg.append(new FontText(": ^^-"));
							msg.append(GameController.getSprite(
									GameData.flowerStages.getValueInt(
											unit.getSelected().variant)));
							if (unit.getParent() != null) {
								msg.append(new FontText(" ^-"));
								msg.append(GameController.getSprite(
										GameData.leafStages.getValueInt(
												unit.getParent().variant)));
							}
							msg.append(new FontText(" ^"));
							SoftKeyMenu.showWithFlags(msg,
									SoftKeyMenu.ACTION_REFRESH,
									(byte) -1, 13, -1,
									(byte) -1, true, true);
							GamePlay.changeMode((byte) 1);
							if (unit.getParent() != null) {
								Item parent = unit.getParent();
								Inventory.insert(Inventory.cache, parent);
								unit.setParent((Item) null);
							}
							Item selected = unit.getSelected();
							Inventory.insert(Inventory.cache, selected);
							unit.setSelected((Item) null);
						} else {
							FontText msg = new FontText("");
							msg.append(GameController.getSprite(147));
							SoftKeyMenu.showWithFlags(msg,
									SoftKeyMenu.ACTION_REFRESH,
									(byte) -1, 13, -1,
									(byte) -1, true, true);
							GamePlay.changeMode((byte) 1);
						}
						GameController.needsRedraw = true;
					} else if (pendingAction == 3) {
						pendingAction = -1;
						selectedIndex = hotspot.index;
						Actions.currentState
								= Actions.stateNone;
						GameScreen unit;
						if ((unit = units[selectedIndex])
								.getSelected() == null) {
							FontText msg = new FontText("");
							msg.append(GameController.getSprite(143));
							SoftKeyMenu.showWithFlags(msg,
									SoftKeyMenu.ACTION_REFRESH,
									(byte) -1, 13, -1,
									(byte) -1, true, true);
							GamePlay.changeMode((byte) 1);
						} else if (unit.getParent() == null) {
							FontText msg = new FontText("");
							msg.append(GameController.getSprite(145));
							SoftKeyMenu.showWithFlags(msg,
									SoftKeyMenu.ACTION_REFRESH,
									(byte) -1, 13, -1,
									(byte) -1, true, true);
							GamePlay.changeMode((byte) 1);
						} else if (unit.getMount() == null) {
							Item parent = unit.getParent();
							Inventory.insert(Inventory.cache, parent);
							unit.setParent((Item) null);
							FontText msg = new FontText("");
							msg.append(GameController.getSprite(146));
							SoftKeyMenu.showWithFlags(msg,
									SoftKeyMenu.ACTION_REFRESH,
									(byte) -1, 13, -1,
									(byte) -1, true, true);
							GamePlay.changeMode((byte) 1);
						} else {
							FontText msg = new FontText("");
							msg.append(GameController.getSprite(152));
							SoftKeyMenu.showWithFlags(msg,
									SoftKeyMenu.ACTION_REFRESH,
									(byte) -1, 13, -1,
									(byte) -1, true, true);
							GamePlay.changeMode((byte) 1);
						}
						GameController.needsRedraw = true;
					} else if (pendingAction == 4) {
						pendingAction = -1;
						selectedIndex = hotspot.index;
						Actions.currentState
								= Actions.stateNone;
						GameScreen unit;
						if ((unit = getCurrentUnit()).getSelected() == null
								|| unit.getMount() == null) {
							FontText msg = new FontText("");
							msg.append(GameController.getSprite(142));
							SoftKeyMenu.showWithFlags(msg,
									SoftKeyMenu.ACTION_REFRESH,
									(byte) -1, 13, -1,
									(byte) -1, true, true);
							GamePlay.changeMode((byte) 1);
						} else {
							FontText msg = new FontText("");
							msg.append(GameController.getSprite(154));
							msg.append(new FontText(" ^^"));
							msg.append(unit.getMount().getLabel());
							msg.append(new FontText(" ^"));
							msg.append(new FontText("+"
									+ GameController.formatCoins(
											((unit.getMount().getValue()
													+ unit.getSelected().getValue())
													>> 1))));
							SoftKeyMenu.showWithFlags(msg,
									SoftKeyMenu.ACTION_SELL_SELECTED,
									SoftKeyMenu.ACTION_REFRESH, 9, 10,
									(byte) -1, true, true);
							GamePlay.changeMode((byte) 1);
						}
						GameController.needsRedraw = true;
					} else if (pendingAction == 5) {
						pendingAction = -1;
						selectedIndex = hotspot.index;
						Actions.currentState
								= Actions.stateNone;
						GameScreen unit;
						if ((unit = getCurrentUnit()).getSelected() == null
								|| unit.getMount() == null) {
							FontText msg = new FontText("");
							msg.append(GameController.getSprite(142));
							SoftKeyMenu.showWithFlags(msg,
									SoftKeyMenu.ACTION_REFRESH,
									(byte) -1, 13, -1,
									(byte) -1, true, true);
							GamePlay.changeMode((byte) 1);
						} else {
							FontText msg = new FontText("");
							msg.append(GameController.getSprite(434));
							msg.append(new FontText(" ^^"));
							msg.append(unit.getMount().getLabel());
							SoftKeyMenu.showWithFlags(msg,
									SoftKeyMenu.ACTION_CLEAR_SELECTED,
									SoftKeyMenu.ACTION_REFRESH, 9, 10,
									(byte) -1, true, true);
							GamePlay.changeMode((byte) 1);
						}
						GameController.needsRedraw = true;
					}
				}
			}

			// Abort the pending action
			if (KeyInput.action) {
				KeyInput.reset();
				pendingAction = -1;
			}
		}
	}

	/**
	 * Returns the last hotspot hit at the camera position, so later entries override earlier ones.
	 * Slot hotspots also count as hit when the camera touches the slot's selected item, drawn 23
	 * px left and 50 px up from the slot point, or its mount, another 50 px higher. (v << 5) / 32
	 * returns v for short values; for example, 100 → 3200 → 100.
	 */
	private Pickup findHotspot() {
		Pickup found = null;

		for (int i = 0; i < hotspots.size; i++) {
			Pickup hotspot;
			if ((hotspot = (Pickup) hotspots
					.getObjectValues()[i]).hitTest(
							camera.posX,
							camera.posY)) {
				found = hotspot;
			}

			if (hotspot.type == 9) {
				if (units[hotspot.index].getSelected()
						!= null) {
					short[] tablePoint
							= ((short[][]) GameData.slotCoordinates
									.getValueObject(super.variant))[hotspot.index];
					if (units[hotspot.index]
							.getSelected().isHit(
									(tablePoint[0] << 5) / 32
											- 23,
									(tablePoint[1] << 5) / 32
											- 50,
									camera.posX,
									camera.posY)) {
						found = hotspot;
					}
				}

				if (units[hotspot.index].getMount()
						!= null) {
					short[] tablePoint
							= ((short[][]) GameData.slotCoordinates
									.getValueObject(super.variant))[hotspot.index];
					if (units[hotspot.index]
							.getMount().isHit(
									(tablePoint[0] << 5) / 32
											- 23,
									(tablePoint[1] << 5) / 32
											- 50
											- 50,
									camera.posX,
									camera.posY)) {
						found = hotspot;
					}
				}
			}
		}

		return found;
	}

	/**
	 * Counts slots that have a mount, skipping null entries.
	 */
	public final int countMountedUnits() {
		int count = 0;
		for (int i = 0; i < units.length; i++) {
			GameScreen unit;
			if ((unit = units[i]) != null
					&& unit.getMount() != null) {
				count++;
			}
		}
		return count;
	}

	/**
	 * True when any mount's four genes include gene.
	 */
	public final boolean hasGene(byte gene) {
		boolean found = false;
		for (int i = 0; i < units.length; i++) {
			GameScreen unit;
			if ((unit = units[i]) != null
					&& unit.getMount() != null
					&& (unit.getMount().genes[0] == gene
							|| unit.getMount().genes[1] == gene
							|| unit.getMount().genes[2] == gene
							|| unit.getMount().genes[3] == gene)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * True when any mount has at least one slot of type 7 (fruit) in state 0 (unripe; Plant counts
	 * state 1 as ripe), according to countSlotsOfType.
	 */
	public final boolean hasUnripeFruit() {
		boolean found = false;
		for (int i = 0; i < units.length; i++) {
			GameScreen unit;
			if ((unit = units[i]) != null
					&& unit.getMount() != null
					&& unit.getMount().countSlotsOfType((byte) 7,
							(byte) 0)
							> 0) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Builds the map for GamePlay.garden's variant. Only variants 5 and 20 set a filename and
	 * size. Tiles are 32 px, so a 15×13 map has bounds up to (479, 415), and the camera starts at
	 * its centre (240, 208). On a 240×320 screen that scrolls to (120, 48). It then appends the
	 * table hotspots followed by one type-9 hotspot per slot, carrying the slot index.
	 */
	public static void loadCurrentMap() {
		String mapFilename = null;
		int mapCols = 0;
		int mapRows = 0;
		switch (GamePlay.garden.variant) {
			case 5:
				mapFilename = "map_gr1_15x13.map";
				mapCols = 15;
				mapRows = 13;
				break;
			case 20:
				mapFilename = "map_gr2_15x15.map";
				mapCols = 15;
				mapRows = 15;
				break;
		}

		tileMap = new TileMap(32, 0, 0,
				Screen.screenWidth, Screen.screenHeight,
				true);
		// The same cached "tileset.png" image is passed for both image arguments.
		tileMap.loadMap(mapFilename,
				(Image) AssetCache.getCached("tileset.png"),
				(Image) AssetCache.getCached("tileset.png"),
				mapCols, mapRows);

		int[] worldBounds = new int[]{
				0, 0, (mapCols << 5) - 1,
				(mapRows << 5) - 1};
		camera = new Cursor(worldBounds);

		// Start centred on the map
		camera.posX = mapCols << 5 >> 1;
		camera.posY = mapRows << 5 >> 1;
		tileMap.scrollX = camera.posX
				- (Screen.screenWidth >> 1);
		tileMap.scrollY = camera.posY
				- (Screen.screenHeight >> 1);

		tileMap.render();

		cursorSprite = new Sprite("cursors.bin");

		hotspots.size = 0;
		short[][] hotspotsArray
				= (short[][]) GameData.plantCoordinates
						.getValueObject(((Item) GamePlay.garden)
								.variant);
		// Each plantCoordinates row is read as type, x, y.
		for (int i = 0; i < hotspotsArray.length; i++) {
			Pickup hotspot = new Pickup(
					(byte) hotspotsArray[i][0],
					(hotspotsArray[i][1] << 5) / 32,
					(hotspotsArray[i][2] << 5) / 32);
			hotspots.put(hotspots.getFreeKey(), hotspot);
		}

		// One hotspot per unit slot
		short[][] coordTable
				= (short[][]) GameData.slotCoordinates
						.getValueObject(((Item) GamePlay.garden)
								.variant);
		for (byte i = 0; i < coordTable.length; i++) {
			short[] point = coordTable[i];
			Pickup hotspot = new Pickup((byte) 9,
					(point[0] << 5) / 32,
					(point[1] << 5) / 32,
					i);

			hotspots.put(hotspots.getFreeKey(), hotspot);
		}
	}

	/**
	 * Draws in this order: tiles, static scenery, hotspots with each slot's selected item and
	 * mount, placements, soft keys for the current mode, stock icons, cursor, camera, then the
	 * bottom label. Hover is recomputed here the same way findHotspot does it, and it decides
	 * both the cursor frame and which label is shown.
	 */
	public final void paint(Graphics graphics) {
		tileMap.paint(graphics);

		// Static scenery items
		short[][] staticItems
				= (short[][]) GameData.placementCoordinates
						.getValueObject(((Item) GamePlay.garden)
								.variant);
		for (int i = 0; i < staticItems.length; i++) {
			// Each placementCoordinates row is frame, x, y, transform, in world pixels shifted by the
			// map scroll.
			GamePlay.staticItemSheet.frame
					= staticItems[i][0];
			GamePlay.staticItemSheet.offsetX
					= (staticItems[i][1] << 5) / 32
							- tileMap.scrollX;
			GamePlay.staticItemSheet.offsetY
					= (staticItems[i][2] << 5) / 32
							- tileMap.scrollY;
			GamePlay.staticItemSheet.transform
					= (byte) staticItems[i][3];
			GamePlay.staticItemSheet.draw(graphics);
		}

		boolean hovering = false;
		Pickup hoveredHotspot = null;

		for (int i = 0; i < hotspots.size; i++) {
			Pickup hotspot
					= (Pickup) hotspots.getObjectValues()[i];
			hotspot.draw(graphics, tileMap.scrollX,
					tileMap.scrollY);
			if (hotspot.hitTest(camera.posX, camera.posY)) {
				hovering = true;
				hoveredHotspot = hotspot;
			}

			if (hotspot.type == 9) {
				Item item;
				int tableX;
				int tableY;
				if (units[hotspot.index].getSelected() != null) {
					short[] tablePoint
							= ((short[][]) GameData.slotCoordinates
									.getValueObject(super.variant))[hotspot.index];
					item = units[hotspot.index].getSelected();
					tableX
							= ((tablePoint[0] << 5) / 32)
									- tileMap.scrollX
									- 23;
					tableY
							= ((tablePoint[1] << 5) / 32)
									- tileMap.scrollY
									- 50;
					item.drawItem(graphics,
							tableX, tableY, false, true);
					if (item.isHit(
							tableX + tileMap.scrollX,
							tableY + tileMap.scrollY,
							camera.posX, camera.posY)) {
						hovering = true;
						hoveredHotspot = hotspot;
					}
				}

				if (units[hotspot.index].getMount()
						!= null) {
					short[] tablePoint
							= ((short[][]) GameData.slotCoordinates
									.getValueObject(super.variant))[hotspot.index];
					item = units[hotspot.index].getMount();
					tableX
							= ((tablePoint[0] << 5) / 32)
									- tileMap.scrollX
									- 23;
					tableY
							= ((tablePoint[1] << 5) / 32)
									- tileMap.scrollY
									- 50;
					// The mount sits 50 px above the selected item's spot when that item has
					// value, or 37 px otherwise, then drops 12. With tableY 100 that gives 62 or
					// 75. This dereferences getSelected, so a slot with a mount must also have a
					// selected item.
					item.drawItem(graphics,
							tableX,
							tableY
									- (units[hotspot.index]
											.getSelected()
											.hasValue()
													? 50 : 37)
									+ 12,
							false, true);
					if (item.isHit(
							tableX + tileMap.scrollX,
							tableY + tileMap.scrollY - 50,
							camera.posX,
							camera.posY)) {
						hovering = true;
						hoveredHotspot = hotspot;
					}
				}
			}
		}

		for (int i = 0; i < GamePlay.spriteList.size; i++) {
			Placement placement = (Placement) GamePlay.spriteList.getObjectValues()[i];
			placement.draw(graphics, tileMap.scrollX,
					tileMap.scrollY);
		}

		if (carriedItem == null && pendingAction == -1) {
			GameController.drawSoftKeys(graphics,
					(byte) -1, (byte) -1, (byte) 1);
			Alert.paintAlerts(graphics);
		} else if (carriedItem != null && pendingAction == -1) {
			GameController.drawSoftKeys(graphics,
					(byte) 4, (byte) -1, (byte) 5);
		} else if (carriedItem == null && pendingAction != -1) {
			GameController.drawSoftKeys(graphics,
					(byte) 4, (byte) -1, (byte) 5);
		}

		// Icons for items of type 13, 12 and 14; the focused one blinks for a while
		MultiTypeMap items = Inventory
				.filterByTypes(new byte[]{13, 12, 14},
						true);
		if (items != null) {
			for (int i = 0; i < items.size; i++) {
				Item item
						= (Item) items.getValueObject(items.getByteKeys()[i]);
				boolean blinkOn = true;
				if (item == focus) {
					long elapsed
							= Midlet.lastFrameTime
									- blinkStart;
					// (elapsed / 300) % 2 == 1 hides the icon for the first 300 ms, then
					// alternates. For example, 150 ms is off and 450 ms is on. After 2100 ms focus
					// is cleared and the icon stays on.
					if (elapsed < 2100L) {
						blinkOn
								= ((elapsed / 300)
										% 2) == 1;
					} else {
						focus = null;
					}
				}

				if (blinkOn) {
					if (settingsIcon == null) {
						Image image
								= (Image) AssetCache
										.getCached(
												"settings.png");
						settingsIcon
								= new Sprite(image, image
										.getHeight(),
										image.getHeight());
					}
					settingsIcon.frame
							= GameData.smallSprites.getValueByte(
									item.itemType);
					settingsIcon.offsetX
							= Screen.screenWidth
									- ((i + 1)
											* settingsIcon.image
													.getHeight());
					settingsIcon.offsetY = 0;
					settingsIcon.draw(graphics);
				}
			}
		}

		// Frames 2 and 3 mark carrying, 0 and 1 mark browsing. The higher frame of each pair shows
		// that something is under the cursor.
		if (carriedItem != null) {
			cursorSprite.frame = hovering
					? 3 : 2;
			cursorSprite.offsetX = camera.posX
					- tileMap.scrollX;
			cursorSprite.offsetY = camera.posY
					- tileMap.scrollY;
			cursorSprite.draw(graphics);
		} else {
			cursorSprite.frame = hovering
					? 1 : 0;
			cursorSprite.offsetX = camera.posX
					- tileMap.scrollX;
			cursorSprite.offsetY = camera.posY
					- tileMap.scrollY;
			cursorSprite.draw(graphics);
		}

		camera.drag(tileMap.scrollX, tileMap.scrollY);

		// The bottom label follows the mode. Browsing shows the hovered hotspot's label, carrying
		// shows the carried item's label, and a pending action shows its growthStates text if the
		// table has an entry for it.
		if (carriedItem == null && pendingAction == -1) {
			if (hoveredHotspot != null) {
				FontText msg;
				if ((msg
						= hoveredHotspot.getLabel()) != null) {
					msg.drawFrom(graphics,
							(Screen.screenWidth
									- msg.getWidth()
									>> 1),
							(Screen.screenHeight
									- FontText.fontHeight),
							Screen.screenWidth);
				}
			}
		} else if (carriedItem != null && pendingAction == -1) {
			FontText msg;
			if ((msg = carriedItem
					.getLabel()) != null) {
				msg.drawFrom(graphics,
						(Screen.screenWidth
								- msg.getWidth()
								>> 1),
						(Screen.screenHeight
								- FontText.fontHeight),
						Screen.screenWidth);
			}
		} else if (carriedItem == null && pendingAction != -1
				&& GameData.growthStates.containsKey(pendingAction)) {
			FontText msg = GameController.getSprite(
					GameData.growthStates.getValueInt(pendingAction));
			msg.drawFrom(graphics,
					Screen.screenWidth
							- msg.getWidth() >> 1,
					Screen.screenHeight
							- FontText.fontHeight,
					Screen.screenWidth);
		}
	}

	/**
	 * Writes the Item fields, the slot count as one byte, each slot, then selectedIndex. readFrom
	 * reads in exactly this order, so both must change together. Because readByte is signed, a
	 * count above 127 would read back negative.
	 */
	public final void writeTo(DataOutputStream out) throws IOException {
		super.writeTo(out);
		out.writeByte(units.length);
		for (int i = 0; i < units.length; i++) {
			units[i].writeTo(out);
		}
		out.writeByte(selectedIndex);
	}

	/**
	 * Rebuilds units at the stored length without checking it against sizeCodes, and restores
	 * selectedIndex as stored.
	 */
	public final void readFrom(DataInputStream inputStream) throws IOException {
		super.readFrom(inputStream);
		byte count = inputStream.readByte();
		units = new GameScreen[count];
		for (int i = 0; i < count; i++) {
			// Item.read is expected to return a GameScreen here; any other type fails the cast.
			units[i] = (GameScreen) Item.read(inputStream);
		}
		selectedIndex = inputStream.readByte();
	}
}
