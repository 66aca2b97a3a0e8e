/*
 * Holds the key and touch input as static flags that the rest of the game polls. setKey maps
 * number keys, soft keys and the delete key to logical flags, and passes any other code to the
 * canvas's game-action mapping, so setCanvas must run before such keys are handled. The touch
 * callbacks record the pointer position and a state code that readers reset to 0 once they have
 * handled it. The static block fixes the index of one cheat and sizes the per-cheat enable flags.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

// ========================================================================================================================================================================================================
// Key and touch input state.
public final class KeyInput
{
	/**
	 * Used only for getGameAction in setKey; until setCanvas is called the fallback throws, the
	 * exception is caught and the key is ignored.
	 */
	private static GameCanvas canvas = null;

	/**
	 * Logical key flags, true while the mapped key is held; fire, menu and star also set anyKey on
	 * press, and a release never clears anyKey, so it stays true until reset().
	 */
	public static boolean fire = false;
	public static boolean up = false;
	public static boolean down = false;
	public static boolean left = false;
	public static boolean right = false;
	public static boolean menu = false;
	public static boolean softLeft = false;
	public static boolean anyKey = false;
	public static boolean action = false;
	public static boolean back = false;

	/**
	 * The most recent press; releaseLastKey() replays it as a release, clearing whichever flag
	 * that key set.
	 */
	public static boolean pressed = false;
	public static int lastKey = 0;

	// =============================================================================================================================================================================
	public static final void reset()
	{
		// Clears every key flag and touchState, but leaves touchX, touchY and tapping as they
		// were.
		KeyInput.fire = false;
		KeyInput.up = false;
		KeyInput.down = false;
		KeyInput.left = false;
		KeyInput.right = false;
		KeyInput.menu = false;
		KeyInput.softLeft = false;
		KeyInput.anyKey = false;
		KeyInput.action = false;
		KeyInput.back = false;
		KeyInput.pressed = false;
		KeyInput.lastKey = 0;
		KeyInput.touchState = 0;
	}

	// =============================================================================================================================================================================
	public static final void setKey(int keyCode, boolean value)
	{
		// Only presses update lastKey, so releasing some other key leaves the remembered key
		// unchanged.
		if (value == true)
		{
			KeyInput.lastKey = keyCode;
			KeyInput.pressed = true;
		}
		// Branches are tested in order and the first match wins. The second soft key sets both
		// softLeft and action, the delete key sets back and action, and the pound key sets action
		// alone, so action is true after any of them.
		if (keyCode == Canvas.KEY_NUM5) { KeyInput.fire = value; if (value == true) { KeyInput.anyKey = value; } }
		else if (keyCode == Screen.softKey1Code || keyCode == Screen.softKey1AltCode || keyCode == Screen.softKey3Code) { KeyInput.menu = value; if (value == true) { KeyInput.anyKey = value; } }
		else if (keyCode == Screen.softKey2Code || keyCode == Screen.softKey2AltCode) { KeyInput.softLeft = KeyInput.action = value; }
		else if (keyCode == Screen.deleteKeyCode) { KeyInput.back = KeyInput.action = value; }
		else if (keyCode == Canvas.KEY_NUM2) { KeyInput.up = value; }
		else if (keyCode == Canvas.KEY_NUM4) { KeyInput.left = value; }
		else if (keyCode == Canvas.KEY_NUM6) { KeyInput.right = value; }
		else if (keyCode == Canvas.KEY_NUM8) { KeyInput.down = value; }
		else if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM9)
		{
			// The corner number keys have no action.
		}
		else if (keyCode == Canvas.KEY_STAR) { if (value == true) { KeyInput.anyKey = value; } }
		else if (keyCode == Canvas.KEY_POUND) { KeyInput.action = value; }
		else
		{
			// Any exception from the game-action lookup, such as a null canvas or a code the
			// platform rejects, drops the key without changing any flag.
			try
			{
				switch (canvas.getGameAction(keyCode))
				{
					case Canvas.FIRE: KeyInput.fire = value; if (value == true) { KeyInput.anyKey = value; } break;
					case Canvas.UP: KeyInput.up = value; break;
					case Canvas.LEFT: KeyInput.left = value; break;
					case Canvas.RIGHT: KeyInput.right = value; break;
					case Canvas.DOWN: KeyInput.down = value; break;
				}
			}
			catch (Exception e) { return; }
		}
	}

	// =============================================================================================================================================================================
	public static final void setCanvas(GameCanvas canvas) { KeyInput.canvas = canvas; }

	// =============================================================================================================================================================================
	public static final void releaseLastKey() { KeyInput.pressed = false; KeyInput.setKey(KeyInput.lastKey, false); }

	// ================================================ Touch Support ================================================================================================================

	// 0 = none, 1 = pressed, 2 = released, 3 = dragged.
	public static byte touchState = 0;
	/**
	 * touchX and touchY hold the latest pointer position; touchStartX and touchStartY keep where
	 * the current press began.
	 */
	public static int touchX = 0;
	public static int touchY = 0;
	private static int touchStartX = 0;
	private static int touchStartY = 0;
	/**
	 * True from a press until the pointer moves past dragThreshold; it is not cleared on release,
	 * so it still tells a tap from a drag when touchState is 2.
	 */
	public static boolean tapping = false;

	/**
	 * Pixels per axis. For example, a press at (100,100) dragged to (110,120) moves dy=20>16, so
	 * tapping becomes false.
	 */
	private static int dragThreshold = 16;

	// =============================================================================================================================================================================
	public static final void touchPressed(int x, int y)
	{
		touchState = 1;
		touchX = x;
		touchY = y;
		touchStartX = x;
		touchStartY = y;
		tapping = true;
		GameController.needsRedraw = true;
	}

	// =============================================================================================================================================================================
	public static final void touchDragged(int x, int y)
	{
		touchState = 3;
		touchX = x;
		touchY = y;

		// Each axis is checked on its own against the threshold, not the diagonal distance.
		if (Trig.abs(touchX - touchStartX) > dragThreshold || Trig.abs(touchY - touchStartY) > dragThreshold)
		{
			tapping = false;
		}

		GameController.needsRedraw = true;
	}

	// =============================================================================================================================================================================
	public static final void touchReleased(int x, int y)
	{
		touchState = 2;
		touchX = x;
		touchY = y;
		GameController.needsRedraw = true;
	}

	// ================================================ Cheats ======================================================================================================================

	// Key code sequences of the cheats (digit characters).
	private static final short[][] CHEAT_CODES = {{57, 49, 49}, {49, 57, 57}, {48, 48, 49}, {48, 55, 57, 49}, {48, 55, 57, 48},
			{57, 55, 48, 49}, {57, 55, 48, 53}, {57, 55, 49, 50}, {57, 55, 50, 52}, {57, 55, 52, 56}, {57, 55, 55, 50},
			{57, 55, 57, 54}, {57, 55, 49, 54, 56}, {55, 57, 51, 49}, {55, 57, 51, 48}, {50, 50, 50}, {56, 56, 56},
			{55, 51, 48, 48, 48}, {55, 51, 49, 49}, {55, 51, 49, 48}, {55, 51, 50, 49}, {55, 51, 50, 48},
			{55, 51, 51, 49}, {51, 49, 48, 49}, {51, 49, 48, 50}, {51, 49, 48, 51}};

	/**
	 * Only used while the static block runs, to hand out cheat indexes in order.
	 */
	private static byte cheatCounter;
	public static final byte CHEAT_SHOW_FROG;
	public static final boolean[] cheatEnabled;

	static
	{
		// Display names of the cheats, in the order of CHEAT_CODES.
		String[] cheatNames = {"fps.", "memory.", "win.", "score on.", "score off.", "+1 hour.", "+8 hours.", "+92 hours.",
				"+30 hours (1 day).", "+68 hours (2 days).", "+172 hours (3 days).", "+196 hours (4 days).",
				"+168 hours (1 week).", "time auto iteration on.", "time auto iteration off.", "daytime / day.",
				"daytime / night.", "clear structure.", "plant needs on.", "plant needs off.", "grow bounds on.",
				"grow bounds off.", "show frog.", "stress-test 1.", "stress-test 2.", "stress-test 3."};
		// Each cheat takes the next index; only the index of "show frog" is kept as a constant.
		cheatCounter = 0;
		// Skipping 22 indexes makes CHEAT_SHOW_FROG 22, the position of "show frog" in the name
		// list. Adding the remaining 3 brings the counter to 26, the number of entries in
		// CHEAT_CODES.
		cheatCounter += 22;
		CHEAT_SHOW_FROG = cheatCounter++;
		cheatCounter += 3;
		// One enable flag per cheat, at the same index as its entry in CHEAT_CODES.
		cheatEnabled = new boolean[CHEAT_CODES.length];
	}
}
