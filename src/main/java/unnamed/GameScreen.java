/*
 * Runs one garden slot screen: it holds a selected item (which may carry a mount plant and a
 * parent) plus a byte-keyed map of extra units, and it drives per-frame input through tick() and
 * drawing through paint(). tick() branches on the static mode: browse handles the cursor, the
 * sliding toolbar, slot switching and picking plant parts and sprouts; move nudges one unit; tool
 * steers the shared tool point and applies the tool through applyAction. paint() draws the scene
 * and then the menu bar, and paintMenuBar records which toolbar button is under the cursor for the
 * next tick to act on. Mode, active tool, cursor, menu timing and touch coordinates are static, so
 * every screen in GamePlay.garden.units shares them. initControls must run before tick or paint,
 * loadBackground must run before paintBackground for variants 5 and 20, and writeTo/readFrom store
 * the selected item and the units after the superclass state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class GameScreen extends Item {

	/**
	 * Main item of this slot; its mount and parent are reached through it. setMount, setParent and
	 * applyAction's downward bound read it directly, so they expect it to be set.
	 */
	private Item selected = null;
	/**
	 * Values are Items stored under free byte keys; pickAtCursor hit-tests them and paint draws
	 * them. readFrom replaces the whole map.
	 */
	public MultiTypeMap units;
	
	// Cached status line label, rebuilt when marked dirty
	private FontText turnLabel = null;
	/**
	 * Starts true so that the first buildTurnLabel call builds the label.
	 */
	private boolean statusDirty = true;

	/**
	 * A key in units, not a position: the unit that MODE_MOVE moves. addUnit sets it and
	 * cycleSelection steps it through the key array.
	 */
	public byte selectedIndex = 0;
	/**
	 * Position a moved unit is put back to when MODE_MOVE ends by the action key outside the basic
	 * Actions states.
	 */
	public short dragX = 0, dragY = 0;
	
	/**
	 * Tool used in MODE_TOOL, shared by all screens. tick's tool branch reads it without a null
	 * check, so it must be set before mode becomes MODE_TOOL; ending tool mode clears it.
	 */
	public static Item activeTool = null;
	/**
	 * A direction step starts animation 0 and clears this flag; a use (action 4) starts animation
	 * 1 and sets it again. A use therefore only takes effect after at least one move.
	 */
	private static boolean toolIdle = true;
	
	/**
	 * Set when continuous use is switched on by a key. After that, an idle applyAction for type 11
	 * plays animation 1 and hides the effect.
	 */
	private boolean fromMenu = false;
	/**
	 * Percent shown by the gauge in paint. For types 8 and 9 it is read from the selected item's
	 * damage or defense percent, then capped at 100.
	 */
	private short progress = 0;
	
	/**
	 * Hands out consecutive values during static initialisation, so MODE_BROWSE is 0, MODE_MOVE is
	 * 1 and MODE_TOOL is 2 in declaration order. Reordering the declarations changes the values.
	 */
	private static byte modeCounter = 0;
	
	public static final byte MODE_BROWSE = modeCounter++;
	public static final byte MODE_MOVE = modeCounter++;
	public static final byte MODE_TOOL = modeCounter++;
	public static byte mode = MODE_BROWSE;
	/**
	 * Action code fed to applyAction on each tool tick: -1 means no move, 0 to 3 are steps, and 4
	 * keeps the tool in use.
	 */
	private static byte toolDirection = -1;
	/**
	 * toolActive is true while the tool is in continuous use; effectVisible decides whether drops
	 * are drawn and their hits are turned into effects.
	 */
	private static boolean toolActive = false, effectVisible = false;
	/**
	 * Passed to RainEffect.drawDrops. Type 10 sets it to -1; types 8 and 9 set it to 0.
	 */
	private byte effectMode = 0;
	
	/**
	 * Latched in paint from KeyInput.touchState and reset to -1 on release; tick uses them to
	 * steer units and the tool.
	 */
	private static int touchX = -1, touchY = -1;
	
	/**
	 * Frames 0 to 2 are used in daytime and 3 to 5 at night by paintBackground, which needs this
	 * loaded first.
	 */
	public static Sprite groundTiles = null;
	private static Sprite skySprite = null;
	private static Sprite[] bgLayers = null;
	/**
	 * Scroll clocks that paintBackground advances in fixed 200 ms and 100 ms steps rather than
	 * jumping to the current time.
	 */
	private long lastTileTime = Midlet.lastFrameTime;
	private long lastStepTime = Midlet.lastFrameTime;
	private static boolean reservedFlag = false;
	private static Cursor cursor;
	private static MultiTypeMap arrowButtons;
	/**
	 * One of the two is -1 at any moment. The start state (open -1, close 0) means the menu closed
	 * long ago and is fully hidden. Each toggle sets one to now and the other to -1. Presses
	 * within 500 ms of either time are ignored, so a slide always finishes.
	 */
	public static long menuOpenTime = -1, menuCloseTime = 0;
	/**
	 * Rewritten by every paintMenuBar: -1 for nothing, 100 for the toggle, 0 to 4 for the toolbar
	 * position. tick acts on the value left by the last paint.
	 */
	private static byte hoveredButton = 0;
	/**
	 * Static scroll offsets in pixels, shared by all screens, for the ground strip and the cloud
	 * strip.
	 */
	private static int tileOffset = 0, stepOffset = 0;
	
	public GameScreen() {
		super((byte) 1);
		// The map is built here, so the other methods find it non-null unless readFrom replaces
		// it.
		if(units == null) units = new MultiTypeMap((byte) 1, (byte) 5, 10);
	}
	
	public final void setSelected(Item s) {
		selected = s;
	}
	
	public final Item getSelected() {
		return selected;
	}
	
	/**
	 * Must run once after the screen size is known and before pickAtCursor or paintMenuBar, which
	 * use cursor and arrowButtons. It adds two pickups at y 64: type 106 at x 16 and type 107 near
	 * the right edge. tick treats 106 as previous slot and 107 as next slot.
	 */
	public static void initControls() {
		int[] regions = { 0, 0, Screen.screenWidth - 1, Screen.screenHeight - 1 };
		cursor = new Cursor(regions);
		
		arrowButtons = new MultiTypeMap((byte) 1, (byte) 5, 10);
		Pickup arrowLeft = new Pickup((byte) 106, 16, 64);
		arrowButtons.put(arrowButtons.getFreeKey(), arrowLeft);
		Pickup arrowRight = new Pickup((byte) 107, Screen.screenWidth - 16, 64);
		arrowButtons.put(arrowButtons.getFreeKey(), arrowRight);
	}
	
	/**
	 * Checks the arrow buttons first and then the units. A later match overwrites an earlier one,
	 * so a unit under the cursor beats an arrow, and among units the last in map order wins.
	 * Returns null when nothing is hit.
	 */
	private Object pickAtCursor() {
		Object hit = null;
		
		for(int j = 0; j < arrowButtons.size; j++) {
			Pickup k = (Pickup) arrowButtons.getObjectValues()[j];
			boolean touched = k.hitTest(cursor.posX, cursor.posY);
			if(touched) {
				hit = k;
			}
		}
		
		for(int j = 0; j < units.size; j++) {
			Item k = (Item) units.getObjectValues()[j];
			boolean touched = k.containsPoint(cursor.posX, cursor.posY);
			if(touched) {
				hit = k;
			}
		}
		
		return hit;
	}
	
	/**
	 * Does nothing without a selection. It sets up RainEffect with one obstacle box over the
	 * selected item's name label, raised 2 pixels. Element 4 starts at 0; applyAction later reads
	 * and decrements it, so this call must come before tool use.
	 */
	public final void showSelectionInfo() {
		if(selected == null) return;
		
		selected.initNameLabel();
		
		RainEffect.reset(0xff, true, true, true);
		RainEffect.fallSpeedBase = 2000L;
		
		RainEffect.obstacles = new short[1][5];
		RainEffect.obstacles[0][0] = selected.nameX;
		RainEffect.obstacles[0][1] = (short) (selected.nameY - 2);
		RainEffect.obstacles[0][2] = selected.nameWidth;
		RainEffect.obstacles[0][3] = selected.nameHeight;
		RainEffect.obstacles[0][4] = 0;

	}
	
	/**
	 * Attaches the mount, then only raises the parent's bonuses and never lowers them. reward is
	 * price*8/10 in integers, times tolerance /100: price 50 gives 40, and tolerance 75 gives 30.
	 * needed is 24 per water need, so 3 gives 72. A non-null m needs both selected and its parent
	 * set.
	 */
	public final void setMount(Plant m) {
		selected.setMount(m);
		if(m != null) {
			short reward = (short) (((selected.getPrice() << 3) / 10) * m.getAverageTolerance() / 100);
			short needed = (short) (24 * m.getWaterNeed());
			if(getParent().bonusA < reward) getParent().bonusA = reward;
			if(getParent().bonusB < needed) getParent().bonusB = needed;
		}
	}
	
	public final Plant getMount() {
		if(selected == null) return null;
		return selected.getMount();
	}
	
	/**
	 * Unlike setMount, this overwrites p's bonuses whenever a mount exists, using the same
	 * formulas, and then links p. It expects selected to be set.
	 */
	public final void setParent(Item p) {
		if(selected.getMount() != null && p != null) {
			p.bonusA = (short) (((selected.getPrice() << 3) / 10) * selected.getMount().getAverageTolerance() / 100);
			p.bonusB = (short) (24 * selected.getMount().getWaterNeed());
		}
		selected.setParent(p);
	}
	
	public final Item getParent() {
		if(selected == null) return null;
		return selected.getParent();
	}
	
	public final int getUnitCount() {
		if(units == null) return 0;
		return units.size;
	}
	
	public final MultiTypeMap getUnits() {
		return units;
	}
	
	/**
	 * True only when there is no selected item and units is empty.
	 */
	public final boolean isEmpty() {
		if(selected == null && units.size == 0) return true;
		return false;
	}
	
	/**
	 * Returns the cached label while it is clean. The cache ignores the arguments, so a change in
	 * slot index or count shows only after markLabelDirty. A count of 0 is shown as 1.
	 */
	private FontText buildTurnLabel(boolean hasWater, boolean energyFull) {
		if(statusDirty) {
			short slotIndex = GamePlay.garden.indexOfUnit(this);
			int slotCount = GamePlay.garden.countUnits(hasWater, energyFull);
			if(slotCount == 0) slotCount = 1;
			
			// The index is shown 1-based and padded to two digits. The test is slotIndex < 9
			// because index 8 shows "09" and index 9 shows "10". Slot index 2 of 12 gives "03 /
			// 12".
			turnLabel = new FontText(((slotIndex < 9) ? "0" : "") + (slotIndex + 1) + " / " + ((slotCount < 10) ? "0" : "") + slotCount);
			statusDirty = false;
		}
		return turnLabel;
	}
	
	public final void markLabelDirty() {
		statusDirty = true;
	}
	
	/**
	 * Leaves the label unchanged when this screen is not in the garden. Otherwise it builds the
	 * text in the order turn label, mount, selected item, parent, and falls back to text 134 when
	 * nothing is selected.
	 */
	public final void updateStatusLine(boolean hasWater, boolean energyFull) {
		short slotIndex = GamePlay.garden.indexOfUnit(this);
		if(slotIndex == -1) return;
		
		FontText content = new FontText("");
		content.append(buildTurnLabel(hasWater, energyFull));
		if(selected != null && selected.getMount() != null) {
			content.append(new FontText(" ^- "));
			content.append(selected.getMount().getLabel());
		}
		
		if(selected != null) {
			content.append(new FontText(" ^- "));
			content.append(selected.getLabel());
		}
		
		if(selected != null && selected.getParent() != null) {
			content.append(new FontText(" ^- "));
			content.append(selected.getParent().getLabel());
		}
		
		if(selected == null) {
			content.append(new FontText(" ^"));
			content.append(GameController.getSprite(134));
		}
		
		setLabel(content);
	}
	
	/**
	 * Builds the icon text: a heading, the turn label, a list of what is present (selected,
	 * parent, mount, then every unit), and a second list that adds an entry for each missing part
	 * and always ends with text 330. Texts 323 or 324 and 325 or 326 are chosen by whether
	 * anything is present.
	 */
	public final void showDetails(boolean hasWater, boolean energyFull) {
		Item s = selected;
		Item parent = getParent();
		Plant m = getMount();
		
		FontText detailText = new FontText("");
		detailText.append(GameController.getSprite(321));
		detailText.append(new FontText(" ^^"));
		detailText.append(GameController.getSprite(322));
		detailText.append(new FontText(": "));
		detailText.append(buildTurnLabel(hasWater, energyFull));
		
		boolean hasSelected = s != null;
		boolean hasParent = parent != null;
		boolean hasMount = m != null;
		// Units count too, so a screen with only units still gets the "present" branch and
		// headings.
		boolean hasSelections = hasSelected || hasParent || hasMount || units.size != 0;
		
		if(!hasSelections) {
			detailText.append(new FontText(" ^^"));
			detailText.append(GameController.getSprite(323));
		} else {
			detailText.append(new FontText(" ^^"));
			detailText.append(GameController.getSprite(324));
			detailText.append(new FontText(":"));
			if(hasSelected) {
				detailText.append(new FontText(" ^- "));
				detailText.append(s.getLabel());
			}
			if(hasParent) {
				detailText.append(new FontText(" ^- "));
				detailText.append(parent.getLabel());
			}
			if(hasMount) {
				detailText.append(new FontText(" ^- "));
				detailText.append(m.getLabel());
			}
			for(int idx = 0; idx < units.size; idx++) {
				// Goes through the key array so each unit is fetched by its key, in key-array
				// order.
				Item unit = (Item) units.getValueObject(units.getByteKeys()[idx]);
				detailText.append(new FontText(" ^- "));
				detailText.append(unit.getLabel());
			}
		}
		
		detailText.append(new FontText(" ^^"));
		if(hasSelections) {
			detailText.append(GameController.getSprite(326));
		} else {
			detailText.append(GameController.getSprite(325));
		}
		detailText.append(new FontText(":"));
		if(!hasSelected) {
			detailText.append(new FontText(" ^- "));
			detailText.append(GameController.getSprite(327));
		}
		if(!hasParent) {
			detailText.append(new FontText(" ^- "));
			detailText.append(GameController.getSprite(328));
		}
		if(!hasMount) {
			detailText.append(new FontText(" ^- "));
			detailText.append(GameController.getSprite(329));
		}
		detailText.append(new FontText(" ^- "));
		detailText.append(GameController.getSprite(330));
		
		setIcon(detailText);
	}
	
	/**
	 * The new unit's key also becomes selectedIndex, so MODE_MOVE acts on the unit just added.
	 */
	public final void addUnit(Item unit) {
		selectedIndex = (byte) units.getFreeKey();
		units.put(selectedIndex, unit);
	}
	
	// action: 0 up, 1 left, 2 right, 3 down
	private void moveUnit(byte index, byte action) {
		// Marks the unit highlighted and moves it one pixel per call. A step is taken only if the
		// unit stays inside its bounds; otherwise the call leaves the position as it is.
		if(units == null) return;
		Item unit = (Item) units.getValueObject(index);
		unit.highlighted = true;
		
		// Bounds after a step: posY stays above 32, posX above 0, the right edge below screenWidth
		// and the bottom edge below screenHeight.
		if(action == 0) {
			if(unit.posY - 1 > 32) unit.posY--;
		} else if(action == 2) {
			if(unit.posX + 1 + unit.width < Screen.screenWidth) unit.posX++;
		} else if(action == 1) {
			if(unit.posX - 1 > 0) unit.posX--;
		} else if(action == 3) { 
			if(unit.posY + 1 + unit.height < Screen.screenHeight) unit.posY++;
		}
	}
	
	/**
	 * Wraps at both ends: with keys [3,7,9] and selectedIndex 3, going backward gives 9, and going
	 * forward from 9 gives 3. If selectedIndex is not found, currentIndex stays 0 and the step
	 * starts from the first key.
	 */
	public final void cycleSelection(boolean forward) {
		if(units == null) return;
		
		byte[] keys = units.getByteKeys();
		
		int currentIndex = 0;
		
		for(int idx = 0; idx < units.size; idx++) {
			if(units.getByteKeys()[idx] == selectedIndex) {
				currentIndex = idx;
			}
		}
		
		if(!forward) {
			selectedIndex = keys[currentIndex - 1 >= 0 ? currentIndex - 1 : units.size - 1];
		} else if(currentIndex + 1 < units.size) {
			selectedIndex = keys[currentIndex + 1];
		} else {
			selectedIndex = keys[0];
		}
	}
	
	public final void removeUnit(Item unit) {
		units.removeValue(unit);
	}
	
	// action: -1 none, 0 up, 1 left, 2 right, 3 down, 4 use the tool
	private void applyAction(byte action) {
		// Returns at once without a tool. The sprite is the icon stored under the tool's item
		// type; each step below restarts animation 0 only once per idle spell.
		if(activeTool == null) return;
		Sprite sprite = (Sprite) iconMap.getValueObject(activeTool.itemType);
		
		if(action == -1) {
			if(toolIdle && !toolActive) {
				sprite.setAnimation(0, false);
				toolIdle = false;
				if(fromMenu && activeTool.itemType == 11) {
					sprite.setAnimation(1, false);
					effectVisible = false;
				}
			}
		} else if(action == 0) {
			if(toolIdle && !toolActive) {
				sprite.setAnimation(0, false);
				toolIdle = false;
			}
			// Moves the shared tool point Item.slotX/slotY by one pixel. The top limit is three
			// text lines, the sides keep a 25-pixel margin, and the bottom limit is the selected
			// name's y. Type 11 is bounded by its point; other types are bounded by their icon
			// size.
			if(Item.slotY - 1 > 3 * FontText.lineHeight) {
				Item.slotY--;
			}
		} else if(action == 2) {
			if(toolIdle && !toolActive) {
				sprite.setAnimation(0, false);
				toolIdle = false;
			}
			if(activeTool.itemType == 11) {
				if(Item.slotX + 1 < Screen.screenWidth - 25) {
					Item.slotX++;
				}
			} else {
				if(Item.slotX + 1 + activeTool.getIconWidth() < Screen.screenWidth - 25) {
					Item.slotX++;
				}
			}
		} else if(action == 1) {
			if(toolIdle && !toolActive) {
				sprite.setAnimation(0, false);
				toolIdle = false;
			}
			if(Item.slotX - 1 > 25) {
				Item.slotX--;
			}
		} else if(action == 3) { 
			if(toolIdle && !toolActive) {
				sprite.setAnimation(0, false);
				toolIdle = false;
			}
			if(activeTool.itemType == 11) {
				if(Item.slotY + 1 < selected.nameY) {
					Item.slotY++;
				}
			} else {
				if(Item.slotY + 1 + activeTool.getIconHeight() < selected.nameY) {
					Item.slotY++;
				}
			}
		} else if(action == 4) {
			// Acts only after a move has cleared toolIdle. Each type starts animation 1. Types 8,
			// 9 and 10 show drops with a fixed color and 100% speed; type 11 hides them. Setting
			// toolIdle afterwards means a repeated 4 does not restart the effect.
			if(!toolIdle) {
				
				if(activeTool.itemType == 11) {
					sprite.setAnimation(1, false);
					effectVisible = false;
				} else if(activeTool.itemType == 10) {
					sprite.setAnimation(1, false);
					effectVisible = true;
					Item.dropSpeedPercent = 100;
					Item.dropColor = 13697023;
					effectMode = -1;
				} else if(activeTool.itemType == 9) {
					sprite.setAnimation(1, false);
					// Seeds the gauge with the current percent so it does not drop to 0 when use
					// starts.
					progress = (selected == null) ? 0 : selected.getDefensePercent();
					effectVisible = true;
					Item.dropSpeedPercent = 100;
					Item.dropColor = 16363520;
					effectMode = 0;
				} else if(activeTool.itemType == 8) {
					sprite.setAnimation(1, false);
					progress = (selected == null) ? 0 : selected.getDamagePercent();
					effectVisible = true;
					Item.dropSpeedPercent = 100;
					Item.dropColor = 10937561;
					effectMode = 0;
				}
				
				toolIdle = true;
			}
		}
		
		// Runs on every call while drops are visible, turning hits counted in obstacles[0][4] into
		// effects.
		if(selected != null && effectVisible) {
			byte toolType = activeTool.itemType;
			if(toolType == 8 || toolType == 9 || toolType == 10) {
				progress = 0;
				if(toolType == 8) {
					// Each hit adds 1 to the parent's bonusA up to the item's price. The counter
					// is drained to 0 even when capped: 5 hits with bonusA 48 and price 50 leave
					// bonusA 50.
					while(RainEffect.obstacles[0][4] > 0) {
						if(selected.getParent().bonusA + 1 <= selected.getPrice()) {
							selected.getParent().bonusA++;
						}
						RainEffect.obstacles[0][4]--;
					}
					progress = selected.getDamagePercent();
				} else if(toolType == 9) {
					// Duration is used up at one unit per 3 drops, only while active and above 3
					// drops, and the remainder is kept by the modulo. It is clipped at 0: 10 drops
					// with duration 2 give dec 3, clipped to 2, which leaves duration 0 and 1
					// drop.
					if(toolActive && activeTool.getDuration() > 0L && RainEffect.dropCount > 3L) {
						long dec = RainEffect.dropCount / 3L;
						if(activeTool.getDuration() - dec < 0L) dec = activeTool.getDuration();
						activeTool.adjustDuration(-dec);
						RainEffect.dropCount = RainEffect.dropCount % 3L;
					}
					// Every 3 hits add 1 to bonusB up to getMaxValue; fewer than 3 remaining hits
					// carry over to the next call.
					while(RainEffect.obstacles[0][4] >= 3) {
						if(selected.getParent().bonusB + 1 <= selected.getMaxValue()) {
							selected.getParent().bonusB++;
						}
						RainEffect.obstacles[0][4] -= 3;
					}
					progress = selected.getDefensePercent();
					// Reaching 100% defense ends continuous use, shows text 405 and changes to
					// mode 1.
					if(toolActive && progress >= 100) {
						toolActive = false;
						toolDirection = -1;
						sprite.setAnimation(0, false);
						FontText msg = new FontText("");
						msg.append(GameController.getSprite(405));
						SoftKeyMenu.showWithFlags(
								msg,
								SoftKeyMenu.ACTION_DEFAULT,
								(byte) -1,
								13,
								-1,
								(byte) 5,
								true, true);
						GamePlay.changeMode((byte) 1);
					}
				} else if(toolType == 10) {
					// Same accounting as type 9 but at 30 drops per duration unit.
					if(toolActive && activeTool.getDuration() > 0L && RainEffect.dropCount > 30L) {
						long dec = RainEffect.dropCount / 30L;
						if(activeTool.getDuration() - dec < 0L) dec = activeTool.getDuration();
						activeTool.adjustDuration(-dec);
						RainEffect.dropCount = RainEffect.dropCount % 30L;
					}
					// Every 30 hits move one energy point into mount health while health is under
					// 100. At full health the hits are still spent with no energy change. The loop
					// stops when energy reaches 0 and keeps the rest of the counter. This branch
					// needs a mount.
					while(RainEffect.obstacles[0][4] >= 30 && selected.getMount().energy > 0) {
						RainEffect.obstacles[0][4] -= 30;
						if(selected.getMount().health < 100) {
							selected.getMount().health++;
							selected.getMount().energy--;
						}
						if(selected.getMount().energy == 0) break;
					}
					// Full health or empty energy each end use with their own text. Once the first
					// clears toolActive, the second check is skipped in the same call.
					if(toolActive && selected.getMount().health == 100) {
						toolActive = false;
						toolDirection = -1;
						FontText msg = new FontText("");
						msg.append(GameController.getSprite(404));
						SoftKeyMenu.showWithFlags(
								msg,
								SoftKeyMenu.ACTION_DEFAULT,
								(byte) -1,
								13,
								-1,
								(byte) 5,
								true, true);
						GamePlay.changeMode((byte) 1);
					}
					if(toolActive && selected.getMount().energy == 0) {
						toolActive = false;
						toolDirection = -1;
						FontText msg = new FontText("");
						msg.append(GameController.getSprite(403));
						SoftKeyMenu.showWithFlags(
								msg,
								SoftKeyMenu.ACTION_DEFAULT,
								(byte) -1,
								13,
								-1,
								(byte) 5,
								true, true);
						GamePlay.changeMode((byte) 1);
					}
				}
				
				// Types 8 and 9 are capped at 100. Type 10 keeps the 0 set above.
				if(toolType != 10 && progress > 100) progress = 100;
			}
		}
		
		// Every call requests a redraw, including the no-op direction -1.
		GameController.needsRedraw = true;
	}
	
	/**
	 * Called once per frame: first the random mode-5 event timers, then the branch for the current
	 * static mode.
	 */
	public final void tick() {
		// Resets the daily counter on the first run or after 24 hours (86,400,000 ms).
		if(GamePlay.frogDayStart == -1L || Midlet.lastFrameTime - GamePlay.frogDayStart > 86400000L) {
			GamePlay.frogDayStart = Midlet.lastFrameTime;
			GamePlay.frogsToday = 0;
		}
		// At most once a minute and while fewer than 3 have happened today, rolls 1 in 200. The
		// >>> 1 clears the sign bit so the modulo is never negative.
		if(GamePlay.frogCheckTime == -1L || Midlet.lastFrameTime - GamePlay.frogCheckTime > 60000L) {
			GamePlay.frogCheckTime = Midlet.lastFrameTime;
			if(GamePlay.frogsToday < 3) {
				int roll = (GamePlay.random.nextInt() >>> 1) % 200;
				if(roll == 0) {
					GamePlay.frogsToday++;
					GamePlay.lastFrogTime = Midlet.lastFrameTime;
					GamePlay.changeMode((byte) 5);
				}
			}
		}
		if(mode == MODE_BROWSE) {
			cursor.update();
			cursor.drag(0, 0);
			// The menu key toggles the toolbar, ignoring presses within 500 ms of the last open or
			// close so the slide in paintMenuBar completes.
			if(KeyInput.menu) {
				KeyInput.reset();
				if(menuOpenTime != -1L && Midlet.lastFrameTime - menuOpenTime < 500L) return;
				if(menuCloseTime != -1L && Midlet.lastFrameTime - menuCloseTime < 500L) return;
				
				boolean opening = false;
				
				if(menuOpenTime != -1L) {
					menuOpenTime = -1L;
					menuCloseTime = Midlet.lastFrameTime;
				} else {
					if(menuCloseTime != -1L) {
						opening = true;
						menuOpenTime = Midlet.lastFrameTime;
						menuCloseTime = -1L;
					}
				}
				
				// Uses the same layout arithmetic as paintMenuBar with the bar fully open (y 0),
				// so both must change together. Width 240, toggle 30, buttons 30: area 202,
				// (202-150)/5 = 10, >> 1 = 5, x = 43, cursor x = 58.
				if(opening) {
					// put the cursor onto the first toolbar button
					int toggleWidth = GamePlay.sceneMenuSheet.frameWidthOf(5);
					byte[] order = { 4, 2, 3, 1, 0 };
					int stripHeight = GamePlay.sceneMenuSheet.frameHeightOf(6);
					int buttonWidth = GamePlay.sceneMenuSheet.frameWidthOf(order[0]);
					int buttonHeight = GamePlay.sceneMenuSheet.frameHeightOf(order[0]);
					int buttonAreaWidth = Screen.screenWidth - (8 + toggleWidth);
					int offsetX = 8 + toggleWidth + ((buttonAreaWidth - order.length * buttonWidth) / order.length >> 1);
					int offsetY = stripHeight - buttonHeight >> 2;
					cursor.posX = offsetX + (buttonWidth >> 1);
					cursor.posY = offsetY + (buttonHeight >> 1);
				}
			}
			// Key code 55 steps to the previous slot with wraparound (index 0 of 4 becomes 3); key
			// code 57 below steps to the next one.
			if(KeyInput.pressed && KeyInput.lastKey == 55) {
				KeyInput.reset();
				int slotCount = GamePlay.garden.countUnits(true, true);
				if(slotCount == 0) slotCount = 1;
				
				GamePlay.mirrored = true;
				byte oldSlot = GamePlay.garden.selectedIndex;
				GamePlay.garden.selectedIndex = (GamePlay.garden.selectedIndex - 1 >= 0) ? (byte) (GamePlay.garden.selectedIndex - 1) : (byte) (slotCount - 1);
				GameController.needsRedraw = true;
				
				// A single slot wraps to itself, so the mode switch and the phrase restart happen
				// only when the index really changed.
				if(GamePlay.garden.selectedIndex != oldSlot) {
					GamePlay.changeMode((byte) 5);
					if(getMount() != null) {
						getMount().spawnTime = Midlet.lastFrameTime;
						getMount().pickPhrase();
					}
				}
			}
			if(KeyInput.pressed && KeyInput.lastKey == 57) {
				KeyInput.reset();
				int slotCount = GamePlay.garden.countUnits(true, true);
				if(slotCount == 0) slotCount = 1;
				
				GamePlay.mirrored = false;
				byte oldSlot = GamePlay.garden.selectedIndex;
				GamePlay.garden.selectedIndex = (GamePlay.garden.selectedIndex + 1 < slotCount) ? (byte) (GamePlay.garden.selectedIndex + 1) : (byte) 0;
				GameController.needsRedraw = true;
				
				if(GamePlay.garden.selectedIndex != oldSlot) {
					GamePlay.changeMode((byte) 5);
					if(getMount() != null) {
						getMount().spawnTime = Midlet.lastFrameTime;
						getMount().pickPhrase();
					}
				}
			}
			// One press acts on the button hovered in the last paint and then also on whatever
			// lies under the cursor. Hover -1 skips the button part.
			if(KeyInput.anyKey) {
				KeyInput.reset();
				
				if(menuOpenTime != -1L && Midlet.lastFrameTime - menuOpenTime < 500L) return;
				if(menuCloseTime != -1L && Midlet.lastFrameTime - menuCloseTime < 500L) return;
				
				// The toggle works like the menu key but does not move the cursor onto the first
				// button.
				if(hoveredButton == 100) {
					if(menuOpenTime != -1L) {
						menuOpenTime = -1L;
						menuCloseTime = Midlet.lastFrameTime;
					} else {
						if(menuCloseTime != -1L) {
							menuOpenTime = Midlet.lastFrameTime;
							menuCloseTime = -1L;
						}
					}
				} else if(hoveredButton == 0) {
					GamePlay.garden.useWateringCan((byte) 5, true);
				} else if(hoveredButton == 1) {
					GamePlay.garden.applyFertilizer((byte) 5, true);
				} else if(hoveredButton == 2) {
					GamePlay.garden.applySpray((byte) 5, true);
				} else if(hoveredButton == 3) {
					GamePlay.garden.useMountTool((byte) 5, true);
				} else if(hoveredButton == 4) {
					ScreenManager.open(ScreenManager.COMMAND_46, (byte) -1);
					GamePlay.changeMode((byte) 6);
				}
				Object hit = pickAtCursor();
				if(hit != null) {
					boolean modified = false;
					byte oldSlot = -1;
					if(hit instanceof Pickup) {
						Pickup e = (Pickup) hit;
						
						int slotCount = GamePlay.garden.countUnits(true, true);
						if(slotCount == 0) slotCount = 1;
						
						if(e.type == 106) {
							GamePlay.mirrored = true;
							oldSlot = GamePlay.garden.selectedIndex;
							GamePlay.garden.selectedIndex = (GamePlay.garden.selectedIndex - 1 >= 0) ? (byte) (GamePlay.garden.selectedIndex - 1) : (byte) (slotCount - 1);
							modified = true;
							GameController.needsRedraw = true;
						} else if(e.type == 107) {
							GamePlay.mirrored = false;
							oldSlot = GamePlay.garden.selectedIndex;
							GamePlay.garden.selectedIndex = (GamePlay.garden.selectedIndex + 1 < slotCount) ? (byte) (GamePlay.garden.selectedIndex + 1) : (byte) 0;
							modified = true;
							GameController.needsRedraw = true;
						}
					} else if(hit instanceof Item) {
						Item unit = (Item) hit;
						// Only units of type 7 react: they become the item in hand and open
						// COMMAND_47.
						if(unit.itemType == 7) {
							Actions.currentState = Actions.stateStart;
							Actions.itemInHand = unit;
							ScreenManager.open(ScreenManager.COMMAND_47, (byte) -1);
							GamePlay.changeMode((byte) 6);
						}
					}
					
					if(modified && GamePlay.garden.selectedIndex != oldSlot) {
						GamePlay.changeMode((byte) 5);
						if(getMount() != null) {
							getMount().spawnTime = Midlet.lastFrameTime;
							getMount().pickPhrase();
						}
					}
				} else {
					// With nothing hit, the plant is hit-tested at the anchor paint uses (screen
					// centre, nameY - 1), so the part found is the one drawn under the cursor.
					Plant mount = getMount();
					if(mount != null) {
						int c = mount.findPartAt(null, Screen.screenWidth >> 1, selected.nameY - 1, cursor.posX, cursor.posY);
						if(c != -1) {
							byte b = mount.getPartTypeAt(c);
							// A type 6 part is removed only when the basket accepts it.
							if(b == 6) {
								if(GamePlay.addToBasket(mount.partIndex[c], mount.partType[c], mount.partTransform[c])) {
									mount.removeSlot(c);
								}
								
							} else if(b == 7 && mount.lifeStage == 7) {
								byte quality = mount.seedCounts[c];
								if(quality > 0) {
									Plant seed = new Plant(mount.genes[0], mount.genes[1], mount.genes[2], mount.genes[3]);
									if(mount.genes[0] == 2 || mount.genes[1] == 2 || mount.genes[2] == 2 || mount.genes[3] == 2) {
										if(mount.genes[0] == 3 || mount.genes[1] == 3 || mount.genes[2] == 3 || mount.genes[3] == 3) {
											seed.genes[0] = 8;
											seed.genes[1] = 8;
											seed.genes[2] = 8;
											seed.genes[3] = 8;
										}
									}
									seed.setDuration(quality);
									Inventory.insert(Inventory.cache, seed);
								}
								mount.removeSlot(c);
							}
						}
					}
					Placement plant;
					// Each ready sprout (kind 10, state 1) under the cursor pays one coin, moves
					// to state 4 and plays animation 1. The first time, bit 7 is set and the alert
					// is queued once.
					for(int j = 0; j < GamePlay.sproutList.size; j++) {
						plant = (Placement) GamePlay.sproutList.getObjectValues()[j];
						if(plant.kind == 10 && plant.state == 1) {
							if(plant.contains(cursor.posX, cursor.posY)) {
								GameController.addCoins(1L);
								plant.state = 4;
								plant.sprite.setAnimation(1, false);
								if(!GameController2.isBitSet(7)) {
									GameController2.setBit(7, true);
									Alert alert = new Alert(Alert.itemKind25);
									Alert.enqueue(alert);
								}
							}
						}
					}
				}
			}
			// The action key leaves browse for mode 19 at once.
			if(KeyInput.action) {
				KeyInput.reset();
				GamePlay.changeMode((byte) 19);
				return;
			}
		} else if(mode == MODE_MOVE) {
			// Keys move the unit by one pixel per tick; the horizontal and vertical checks are
			// separate, so diagonals work.
			Item unit = (Item) units.getValueObject(selectedIndex);
			unit.highlighted = true;
			
			if(KeyInput.right) {
				moveUnit(selectedIndex, (byte) 2);
			} else if(KeyInput.left) {
				moveUnit(selectedIndex, (byte) 1);
			}
			if(KeyInput.up) {
				moveUnit(selectedIndex, (byte) 0);
			} else if(KeyInput.down) {
				moveUnit(selectedIndex, (byte) 3);
			}
			
			// A touch outside the bottom 25 pixels pulls the unit's centre one pixel per axis
			// toward the touch point. An axis already at the centre does not move.
			if(touchX != -1 && touchY != -1) {
				if(touchY < Screen.screenHeight - 25) {
					if(touchX < unit.posX + (unit.width >> 1)) {
						moveUnit(selectedIndex, (byte) 1);
					}
					if(touchX > unit.posX + (unit.width >> 1)) {
						moveUnit(selectedIndex, (byte) 2);
					}
					if(touchY < unit.posY + (unit.height >> 1)) {
						moveUnit(selectedIndex, (byte) 0);
					}
					if(touchY > unit.posY + (unit.height >> 1)) {
						moveUnit(selectedIndex, (byte) 3);
					}
				}
			}
			
			// Any key confirms the placement. The action key either returns the unit to the
			// inventory cache in the basic Actions states, or puts it back at dragX/dragY.
			if(KeyInput.anyKey) {
				KeyInput.reset();
				mode = MODE_BROWSE;
			} else if(KeyInput.action) {
				KeyInput.reset();
				
				if(Actions.currentState == Actions.stateSort || Actions.currentState == Actions.stateOpenFile || Actions.currentState == Actions.stateNone) {
					Inventory.insert(Inventory.cache, unit);
					removeUnit(unit);
					mode = MODE_BROWSE;
					Actions.dispatchState();
				} else {
					unit.posX = dragX;
					unit.posY = dragY;
					mode = MODE_BROWSE;
				}
			}
			
			GameController.needsRedraw = true;
		} else if(mode == MODE_TOOL) {
			// Seeds the gauge while it reads 0, so it shows the current percent before use starts.
			if(progress == 0) {
				if(activeTool.itemType == 9) {
					progress = (selected == null) ? 0 : selected.getDefensePercent();
				} else if(activeTool.itemType == 8) {
					progress = (selected == null) ? 0 : selected.getDamagePercent();
				}
			}
			if(KeyInput.action) {
				KeyInput.action = false;
				KeyInput.releaseLastKey();
				
				// For type 8, gathers into one alert the labels of mounts whose item damage
				// exceeds 1.2 times tolerance (tolerance 50 gives a threshold of 60).
				if(activeTool.itemType == 8) {
					FontText names = null;
					for(int j = 0; j < GamePlay.garden.units.length; j++) {
						Plant m = GamePlay.garden.units[j].getMount();
						if(m != null) {
							GameScreen g = GamePlay.garden.units[j];
							if(g.selected.getDamagePercent() > m.getAverageTolerance() * 12 / 10) {
								names = GamePlay.joinText(names, m.getLabel());
							}
						}
					}
					if(names != null) {
						Alert a = new Alert(Alert.itemKind17);
						a.getOrCreateLabel(names);
						Alert.enqueue(a);
					}
				}
				
				// activeTool is cleared in the first pass, so only the first screen in
				// garden.units is reset. Later passes do nothing.
				for(int j = 0; j < GamePlay.garden.units.length; j++) {
					if(activeTool != null) {
						GameScreen g = GamePlay.garden.units[j];
						toolActive = false;
						toolDirection = -1;
						g.progress = 0;
						g.applyAction(toolDirection);
						mode = MODE_BROWSE;
						if(RainEffect.obstacles != null) {
							RainEffect.obstacles[0][4] = 0;
							RainEffect.reset(0xff, true, true, true);
						}
						activeTool = null;
						GamePlay.changeMode((byte) 5);
					}
				}
			} else {
				if(KeyInput.anyKey) {
					KeyInput.anyKey = false;
					KeyInput.releaseLastKey();
					
					// Type 11 removes the plant part under the tool point when the select key is
					// pressed.
					if(activeTool.itemType == 11) {
						short tx = Item.slotX;
						short ty = Item.slotY;
						
						Plant mount = getMount();
						if(mount != null) {
							int c = mount.findPartAt(null, Screen.screenWidth >> 1, selected.nameY - 1, tx, ty);
							if(c != -1) {
								mount.removeSlot(c);
							}
						}
					}
					// The key toggles continuous use. Turning it on needs a selection and sets
					// direction 4.
					if(toolActive) {
						toolDirection = -1;
						toolActive = false;
					} else if(selected != null) {
						fromMenu = true;
						toolDirection = 4;
						toolActive = true;
					}
				} else {
					// Without the select key, a step direction lasts only one tick, while 4
					// persists.
					if(toolDirection != 4) {
						toolDirection = -1;
					}
					
					// When not in use, left and right switch slots instead of moving the tool.
					// Type 11 always steers the tool instead.
					if(!toolActive && activeTool.itemType != 11) {
						boolean modified = false;
						byte oldSlot = -1;
						
						int slotCount = GamePlay.garden.countUnits(true, true);
						if(slotCount == 0) slotCount = 1;
						if(KeyInput.left) {
							KeyInput.reset();
							GamePlay.mirrored = true;
							oldSlot = GamePlay.garden.selectedIndex;
							GamePlay.garden.selectedIndex = (GamePlay.garden.selectedIndex - 1 >= 0) ? (byte) (GamePlay.garden.selectedIndex - 1) : (byte) (slotCount - 1);
							modified = true;
							GameController.needsRedraw = true;
						} else if(KeyInput.right) {
							GamePlay.mirrored = false;
							oldSlot = GamePlay.garden.selectedIndex;
							GamePlay.garden.selectedIndex = (GamePlay.garden.selectedIndex + 1 < slotCount) ? (byte) (GamePlay.garden.selectedIndex + 1) : (byte) 0;
							modified = true;
							GameController.needsRedraw = true;
						}
						
						if(modified && GamePlay.garden.selectedIndex != oldSlot) {
							GamePlay.changeMode((byte) 5);
							if(getMount() != null) {
								getMount().spawnTime = Midlet.lastFrameTime;
								getMount().pickPhrase();
							}
						}
					} else {
						// A horizontal direction is applied here and again at the call below
						// unless up or down replaces it, so it moves two pixels per tick. Vertical
						// moves are applied only below.
						if(KeyInput.right) {
							toolDirection = 2;
						} else if(KeyInput.left) {
							toolDirection = 1;
						}
						applyAction(toolDirection);
						
						if(KeyInput.up) {
							toolDirection = 0;
						} else if(KeyInput.down) {
							toolDirection = 3;
						}
					}
				}
				
				// Applied every tick, even for -1, which keeps the idle animation and the hit
				// accounting running.
				applyAction(toolDirection);
				
				// Touch steering pulls the tool point toward the touch, only while in use or for
				// type 11.
				if(Screen.useSoftkeys) {
					if(touchX != -1 && touchY != -1) {
						if(touchY < Screen.screenHeight - 25) {
							if(toolActive || activeTool.itemType == 11) {
								if(touchX < Item.slotX + (activeTool.getIconWidth() >> 1)) {
									applyAction((byte) 1);
								}
								if(touchX > Item.slotX + (activeTool.getIconWidth() >> 1)) {
									applyAction((byte) 2);
								}
								if(touchY < Item.slotY + (activeTool.getIconHeight() >> 1)) {
									applyAction((byte) 0);
								}
								if(touchY > Item.slotY + (activeTool.getIconHeight() >> 1)) {
									applyAction((byte) 3);
								}
							}
						}
					}
				}
			}
			
			GameController.needsRedraw = true;
		}
	}
	
	/**
	 * Switches slots with left or right, clearing only the key it used. Unlike tick, it does not
	 * change mode or restart the mount's phrase.
	 */
	public static void handleKeys() {
		int slotCount = GamePlay.garden.countUnits(true, true);
		if(slotCount == 0) slotCount = 1;
		if(KeyInput.right) {
			KeyInput.right = false;
			GamePlay.mirrored = false;
			GamePlay.garden.selectedIndex = (GamePlay.garden.selectedIndex + 1 < slotCount) ? (byte) (GamePlay.garden.selectedIndex + 1) : (byte) 0;
			GameController.needsRedraw = true;
		} else {
			if(KeyInput.left) {
				KeyInput.left = false;
				GamePlay.mirrored = true;
				GamePlay.garden.selectedIndex = (GamePlay.garden.selectedIndex - 1 >= 0) ? (byte) (GamePlay.garden.selectedIndex - 1) : (byte) (slotCount - 1);
				GameController.needsRedraw = true;
			}
		}
	}
	
	/**
	 * Draws in layers: background, name, plant, units, placements, tool effects and gauge, walker,
	 * header, soft keys, then the menu bar. The bar is drawn last, on top, and its hover result is
	 * what the next tick uses.
	 */
	public final void paint(Graphics g, boolean forceRepaint) {
		paintBackground(g);
		
		if(selected != null) {
			selected.drawName(g);
		}
		
		if(selected != null && selected.getMount() != null) {
			selected.getMount().draw(g, Screen.screenWidth >> 1, selected.nameY - 1);
		}
		
		if(units != null) {
			for(int j = 0; j < units.size; j++) {
				byte id = units.getByteKeys()[j];
				Item unit = (Item) units.getValueObject(id);
				unit.drawSelection(g);
			}
		}
		
		if(forceRepaint) {
			Placement plant;
			for(int j = 0; j < GamePlay.spriteList.size; j++) {
				// Sprite placements are offset by one screen width per slot index of this screen.
				short slot = GamePlay.garden.indexOfUnit(this);
				plant = (Placement) GamePlay.spriteList.getObjectValues()[j];
				plant.drawAt(g, Screen.screenWidth * slot, 0);
			}

			for(int j = 0; j < GamePlay.sproutList.size; j++) {
				plant = (Placement) GamePlay.sproutList.getObjectValues()[j];
				plant.drawAt(g, 0, 0);
			}
		}
		
		// Drops for types 8 and 9 need duration left; type 10 also needs a mount.
		if(forceRepaint && activeTool != null) {
			if(selected != null && effectVisible) {
				if(activeTool.itemType == 8 || activeTool.itemType == 9) {
					if(activeTool.getDuration() > 0L) {
						RainEffect.drawDrops(g, null, Item.slotX, Item.slotY, selected.nameY + selected.nameHeight, Item.dropColor, Item.dropSpeedPercent, toolActive, true, 4, effectMode);
					}
				} else if(selected.getMount() != null) {
					if(activeTool.itemType == 10 && activeTool.getDuration() > 0L) {
						RainEffect.drawDrops(g, null, Item.slotX, Item.slotY, selected.nameY + selected.nameHeight, Item.dropColor, Item.dropSpeedPercent, toolActive, true, 4, effectMode);
					}
				}
			}
			
			activeTool.drawAt(g, Item.slotX, Item.slotY);
			
			if(activeTool.itemType == 9 || activeTool.itemType == 10) {
				FontText duration = activeTool.getDurationLabel();
				duration.draw(g, Item.slotX + 16, Item.slotY - 16);
			}
			
			// The gauge is drawn bottom-up: base, 20 segments, cap, top. The x inset uses the
			// segment height.
			if(activeTool.itemType == 8 || activeTool.itemType == 9) {
				// vertical progress gauge at the right screen edge
				final byte t = activeTool.itemType;
				final short p = progress;
				
				byte topFrame = 0;
				byte capFrame = 0;
				byte emptySegFrame = 0;
				byte emptyBaseFrame = 0;
				byte fullSegFrame = 0;
				byte fullBaseFrame = 0;
				
				if(t == 8) {
					topFrame = 8;
					capFrame = 10;
					emptySegFrame = 15;
					emptyBaseFrame = 12;
					fullSegFrame = 17;
					fullBaseFrame = 14;
				} else if(t == 9) {
					topFrame = 8;
					capFrame = 11;
					emptySegFrame = 15;
					emptyBaseFrame = 12;
					fullSegFrame = 16;
					fullBaseFrame = 13;
				}
				
				int topHeight = GameController.guiImage.frameHeightOf(topFrame);
				int capHeight = GameController.guiImage.frameHeightOf(capFrame);
				int segHeight = GameController.guiImage.frameHeightOf(emptySegFrame);
				int offsetX = Screen.screenWidth - segHeight;
				// Shift binds looser than +, so this is (H + 22*seg)/2: H 320 and seg 8 give 248.
				int y = Screen.screenHeight + segHeight * 22 >> 1;
				int baseY = y;
				
				if(p > 0) {
					GameController.guiImage.frame = fullBaseFrame;
				} else {
					GameController.guiImage.frame = emptyBaseFrame;
				}
				GameController.guiImage.offsetX = offsetX;
				GameController.guiImage.offsetY = y;
				GameController.guiImage.draw(g);
				
				for(byte j = 0; j < 20; j++) {
					y -= segHeight;
					
					// Each segment is 5%, so segment j is full when j*5 < p. At progress 37,
					// segments 0 to 7 are full.
					if((j * 100 / 20) < p) {
						GameController.guiImage.frame = fullSegFrame;
					} else {
						GameController.guiImage.frame = emptySegFrame;
					}
					GameController.guiImage.offsetX = offsetX;
					GameController.guiImage.offsetY = y;
					GameController.guiImage.draw(g);
				}
				
				y -= capHeight;
				
				GameController.guiImage.frame = capFrame;
				GameController.guiImage.offsetX = offsetX;
				GameController.guiImage.offsetY = y;
				GameController.guiImage.draw(g);
				
				y -= topHeight;
				
				GameController.guiImage.frame = topFrame;
				GameController.guiImage.offsetX = offsetX;
				GameController.guiImage.offsetY = y;
				GameController.guiImage.draw(g);
				
				if(getMount() != null) {
					// The tolerance marker is placed tolerance% of the way up the 20 segments from
					// the base.
					if(t == 8 && EmptyItem.hasStock14()) {
						GameController.guiImage.frame = 9;
						GameController.guiImage.offsetX = offsetX;
						GameController.guiImage.offsetY = baseY - (selected.getMount().getAverageTolerance() * 20 * segHeight / 100);
						GameController.guiImage.draw(g);
					}
				}
			}
		}
		
		// Touch states 1 and 3 latch the point and state 2 clears it; other states keep the last
		// value.
		if(Screen.useSoftkeys) {
			switch(KeyInput.touchState) {
				case 1:
				case 3: {
					touchX = KeyInput.touchX;
					touchY = KeyInput.touchY;
					break;
				}
				case 2: {
					touchX = -1;
					touchY = -1;
					break;
				}
				default:
					break;
			}
		}
		
		paintWalker(g, this);
		
		if(forceRepaint) {
			paintHeader(g, FontText.lineHeight, false);
		}
		
		if(forceRepaint) {
			if(mode == MODE_BROWSE) {
				GameController.drawSoftKeys(g, (byte) 3, (byte) -1, (byte) 1);
			} else {
				GameController.drawSoftKeys(g, (byte) 4, (byte) -1, (byte) 5);
			}
		}
		
		if(forceRepaint) paintMenuBar(g, this);
	}
	
	/**
	 * Computes the bar's vertical slide, tiles the strip, draws the toggle and the five buttons,
	 * and records the hovered button. With stripHeight 40, 250 ms after opening y = -40 +
	 * 40*250/500 = -20. Once closing has run 500 ms, y is -40 and the bar is hidden.
	 */
	private void paintMenuBar(Graphics g, GameScreen gs) {
		hoveredButton = -1;
		int stripFrame = 6;
		int stripWidth = GamePlay.sceneMenuSheet.frameWidthOf(stripFrame);
		int stripHeight = GamePlay.sceneMenuSheet.frameHeightOf(stripFrame);
		int y = 0;
		if(menuOpenTime != -1L) {
			long delta = Midlet.lastFrameTime - menuOpenTime;
			if(delta < 500L) {
				// slide down into view
				y = (int) (-(stripHeight) + (stripHeight * delta / 500L));
			} else {
				y = 0;
			}
		} else if(menuCloseTime != -1L) {
			long delta = Midlet.lastFrameTime - menuCloseTime;
			if(delta < 500L) {
				// slide up out of view
				y = (int) (0 - (stripHeight * delta / 500L));
			} else {
				y = (0 - stripHeight);
			}
		}
		// Ceiling division: width 240 and strip 100 give 2, raised to 3 because 200 < 240.
		int repeat = Screen.screenWidth / stripWidth;
		if(stripWidth * repeat < Screen.screenWidth) {
			repeat++;
		}
		
		GamePlay.sceneMenuSheet.frame = stripFrame;
		GamePlay.sceneMenuSheet.offsetY = y;
		for(int j = 0; j < repeat; j++) {
			GamePlay.sceneMenuSheet.offsetX = j * stripWidth;
			GamePlay.sceneMenuSheet.draw(g);
		}
		
		int toggleWidth = GamePlay.sceneMenuSheet.frameWidthOf(5);
		int toggleFrame = 5;
		
		GamePlay.sceneMenuSheet.frame = toggleFrame;
		GamePlay.sceneMenuSheet.offsetX = 8;
		GamePlay.sceneMenuSheet.offsetY = y;
		GamePlay.sceneMenuSheet.draw(g);
		if(GamePlay.sceneMenuSheet.hitTest(8, y, cursor.posX, cursor.posY)) {
			hoveredButton = 100;
		}
		byte[] order = { 4, 2, 3, 1, 0 };
		int buttonWidth = GamePlay.sceneMenuSheet.frameWidthOf(order[0]);
		int buttonHeight = GamePlay.sceneMenuSheet.frameHeightOf(order[0]);
		int buttonX = 8 + toggleWidth;
		int buttonY = (stripHeight - buttonHeight >> 2) + y;
		// Each button is preceded by spacing and followed by spacing, so the gap between buttons
		// is twice the spacing. hoveredButton stores the position i, not the frame.
		int spacing = (Screen.screenWidth - buttonX - order.length * buttonWidth) / order.length >> 1;
		for(byte i = 0; i < order.length; i++) {
			int bx = buttonX + spacing;
			GamePlay.sceneMenuSheet.frame = order[i];
			GamePlay.sceneMenuSheet.offsetX = bx;
			GamePlay.sceneMenuSheet.offsetY = buttonY;
			GamePlay.sceneMenuSheet.draw(g);
			if(GamePlay.sceneMenuSheet.hitTest(bx, buttonY, cursor.posX, cursor.posY)) {
				hoveredButton = i;
			}
			buttonX = bx + (buttonWidth + spacing);
		}
		
		for(int k = 0; k < arrowButtons.size; k++) {
			Pickup e = (Pickup) arrowButtons.getObjectValues()[k];
			e.draw(g, 0, 0);
		}
		
		// Only in browse without a tool: the cursor frame becomes 1 over anything actionable, and
		// its text is centred at the bottom of the screen.
		if(mode == MODE_BROWSE && activeTool == null) {
			boolean interactive = false;
			Object hit = gs.pickAtCursor();
			if(hit == null && hoveredButton == -1) {
				Plant m = gs.getMount();
				if(m != null) {
					int c = m.findPartAt(null, Screen.screenWidth >> 1, gs.selected.nameY - 1, cursor.posX, cursor.posY);
					if(c != -1) {
						byte b = m.getPartTypeAt(c);
						if(b == 6 || b == 7) {
							interactive = true;
						}
					}
				}
			} else {
				interactive = true;
			}
			
			for(int k = 0; k < GamePlay.sproutList.size; k++) {
				Placement plant = (Placement) GamePlay.sproutList.getObjectValues()[k];
				if(plant.kind == 10 && plant.state == 1) {
					if(plant.contains(cursor.posX, cursor.posY)) {
						interactive = true;
					}
				}
			}
			
			EmptyItem.cursorSprite.frame = interactive ? 1 : 0;
			EmptyItem.cursorSprite.offsetX = cursor.posX;
			EmptyItem.cursorSprite.offsetY = cursor.posY;
			EmptyItem.cursorSprite.draw(g);
			
			if(interactive) {
				FontText txt = null;
				if(hoveredButton != -1) {
					// Button text ids are looked up in GameData.stemStates by button position.
					short textId = (short) GameData.stemStates.getValueInt(hoveredButton);
					txt = GameController.getSprite(textId);
				} else if(hit instanceof Pickup) {
					Pickup e = (Pickup) hit;
					txt = e.getLabel();
				} else if(hit instanceof Item) {
					Item e = (Item) hit;
					txt = e.getLabel();
				}
				if(txt != null) {
					int x = Screen.screenWidth - txt.getWidth() >> 1;
					int offsetY = Screen.screenHeight - FontText.fontHeight;
					txt.drawFrom(g, x, offsetY, Screen.screenWidth);
				}
			}
		}
	}
	
	/**
	 * Applies only to mounts with attribute 3. Until 30 s after spawn, and for 10 s after each
	 * phrase ends, phraseStartTime is held at now. The panel is then drawn until the phrase has
	 * run millisPerChar per character, when phraseEndTime is set and a new phrase is picked.
	 */
	private void paintWalker(Graphics g, GameScreen gs) {
		Plant m = gs.getMount();
		if(m != null && m.hasAttribute((byte) 3)) {
			if(Midlet.lastFrameTime - m.spawnTime > 30000L) {
				if(Midlet.lastFrameTime - m.phraseStartTime > Plant.millisPerChar * GameController.sprites[m.spriteIndex].chars.length) {
					m.phraseEndTime = Midlet.lastFrameTime;
					m.pickPhrase();
				}
				if(Midlet.lastFrameTime - m.phraseEndTime > 10000L) {
					m.drawInfoPanel(g);
				} else {
					m.phraseStartTime = Midlet.lastFrameTime;
				}
			} else {
				m.phraseStartTime = Midlet.lastFrameTime;
			}
		}
	}
	
	/**
	 * Draws the mount label, or text 27, one line below yOffset. With paintBG it also draws frame
	 * 7 at both sides, the right one with transform 2, and then resets the transform because
	 * guiImage is shared.
	 */
	public final void paintHeader(Graphics g, int yOffset, boolean paintBG) {
		Plant mount = getMount();
		int y = yOffset + FontText.lineHeight;
		if(mount != null) {
			mount.getLabel().draw(g, -199, y);
		} else {
			GameController.getSprite(27).draw(g, -199, y);
		}
		y += FontText.lineHeight >> 1;
		if(paintBG) {
			GameController.guiImage.frame = 7;
			GameController.guiImage.offsetX = 16;
			GameController.guiImage.offsetY = y;
			GameController.guiImage.draw(g);
			GameController.guiImage.transform = 2;
			GameController.guiImage.frame = 7;
			GameController.guiImage.offsetX = Screen.screenWidth - 16;
			GameController.guiImage.offsetY = y;
			GameController.guiImage.draw(g);
			GameController.guiImage.transform = 0;
		}
	}
	
	/**
	 * Fills the sky color for day or night, then tiles the ground along the bottom edge. The
	 * scrolling layers catch up in fixed steps, so their speed does not depend on frame rate. It
	 * always requests a redraw so the animation keeps running.
	 */
	public final void paintBackground(Graphics g) {
		boolean daytime = GameController.isDaytime();
		
		int tileWidth = groundTiles.frameWidthOf(daytime ? 0 : 3);
		int scrollTileWidth = groundTiles.frameWidthOf(daytime ? 1 : 4);
		int cloudWidth = groundTiles.frameWidthOf(2);
		
		groundTiles.frame = daytime ? 0 : 3;
		
		int startX = 0;
		
		int bottomY = Screen.screenHeight - 1;
		
		int skyColor = 12641276;
		
		if(!daytime) skyColor = 4549014;
		
		if(bottomY > 0) {
			g.setColor(skyColor);
			g.fillRect(0, 0, Screen.screenWidth, bottomY);
		}
		
		for(int x = startX; x < Screen.screenWidth; x += tileWidth) {
			groundTiles.offsetX = x;
			groundTiles.offsetY = bottomY;
			groundTiles.draw(g);
		}
		
		groundTiles.frame = daytime ? 1 : 4;
		int xOffset = -scrollTileWidth;
		// Starts one tile left of the screen so the gap revealed by the offset stays covered.
		for(int x = xOffset; x + tileOffset <= Screen.screenWidth; x += scrollTileWidth) {
			groundTiles.offsetX = x + tileOffset;
			groundTiles.offsetY = bottomY;
			groundTiles.draw(g);
		}
		while(Midlet.lastFrameTime - lastTileTime > 200L) {
			// Advances one pixel per 200 ms and wraps to 0 after reaching the tile width; the
			// clouds below use 100 ms steps.
			tileOffset = tileOffset < scrollTileWidth ? tileOffset + 1 : 0;
			lastTileTime += 200L;
		}
		
		if(daytime) {
			groundTiles.frame = 2;
			while(Midlet.lastFrameTime - lastStepTime > 100L) {
				stepOffset = stepOffset < cloudWidth ? stepOffset + 1 : 0;
				lastStepTime += 100L;
			}
			int cloudStartX = -cloudWidth;
			for(int x = cloudStartX; x + stepOffset <= Screen.screenWidth; x += cloudWidth) {
				groundTiles.offsetX = x + stepOffset;
				groundTiles.offsetY = bottomY;
				groundTiles.draw(g);
			}
		} else {
			groundTiles.frame = 5;
			groundTiles.offsetX = 0;
			groundTiles.offsetY = bottomY;
			groundTiles.draw(g);
		}
		
		GameController.needsRedraw = true;
		if(GamePlay.garden.variant == 5) {
			skySprite.frame = 0;
			skySprite.offsetX = 0;
			skySprite.offsetY = Screen.screenHeight - 1;
			skySprite.draw(g);
		} else if(GamePlay.garden.variant == 20) {
			skySprite.frame = 0;
			skySprite.offsetX = 0;
			skySprite.offsetY = Screen.screenHeight - 1;
			skySprite.draw(g);
			for(int j = 0; j < bgLayers.length; j++) {
				// Positions come from a 240-wide reference: x 120 on a 360-wide screen gives 180.
				bgLayers[j].offsetX = LevelTable.positions[j][0] * Screen.screenWidth / 240;
				bgLayers[j].offsetY = Screen.screenHeight - 1 - (LevelTable.positions[j][1] << 5) / 32;
				bgLayers[j].draw(g);
			}
			skySprite.frame = 1;
			skySprite.offsetX = 0;
			skySprite.offsetY = Screen.screenHeight - 1;
			skySprite.draw(g);
		}
	}
	
	/**
	 * Loads the sprites for variants 5 and 20. Each layer starts 0 to 9 frames into its looping
	 * animation so the layers do not move in step.
	 */
	public static void loadBackground() {
		byte b = GamePlay.garden.variant;
		if(b == 5) {
			skySprite = new Sprite("bg_1.bin");
		} else if(b == 20) {
			skySprite = new Sprite("bg_2.bin");
			bgLayers = new Sprite[LevelTable.positions.length];
			for(int j = 0; j < bgLayers.length; j++) {
				bgLayers[j] = new Sprite("bg_2.bin");
				bgLayers[j].setAnimation(0, true);
				int age = (GamePlay.random.nextInt() >>> 1) % 10;
				for(int k = 0; k < age; k++) {
					bgLayers[j].advance();
				}
			}
		}
	}

	/**
	 * Format: superclass state, a presence flag, the selected item if the flag is true, then the
	 * units. readFrom must read in the same order.
	 */
	public final void writeTo(DataOutputStream ds) throws IOException {
		super.writeTo(ds);

		if(selected == null) {
			ds.writeBoolean(false);
		} else {
			ds.writeBoolean(true);
			selected.writeTo(ds);
		}
		
		Inventory.save(ds, units);
	}
	
	/**
	 * Mirrors writeTo and replaces the units map with the one read.
	 */
	public final void readFrom(DataInputStream ds) throws IOException {
		super.readFrom(ds);

		boolean hasItem = ds.readBoolean();
		if(!hasItem) {
			selected = null;
		} else {
			selected = Item.read(ds);
		}
		
		units = Inventory.readItems(ds);
	}
	
}
