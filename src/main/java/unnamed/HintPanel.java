/*
 * Implements a one-line text field that takes multi-tap phone keypad input and, on touch screens,
 * a drawn on-screen keyboard. Every change to text goes through refreshLine, which rebuilds the
 * rendered FontText line and moves the caret to its end. update must run each frame so it can time
 * key repeats, blink the caret and read KeyInput. drawField renders the field, and drawKeyboard
 * renders and handles the touch keyboard while the shared static toggled flag is set. Both update
 * and drawKeyboard edit text and clear the consumed key or touch state, so the same input is not
 * handled twice.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class HintPanel {
	public String text = null;
	
	// characters per key (last is number, first is default when released)
	private char[][] multiTapChars = {{' ', '0'}, {'.', ',', '-', '?', '@', '1'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};
	
	// last key press time
	private long lastKeyTime;
	
	// last toggle time between caret visible and invisible
	private long lastToggleTime;
	
	// last key pressed
	private int lastKey;
	
	/**
	 * Position within the current key's row of multiTapChars; it advances on each repeat press of
	 * the same key and wraps to 0.
	 */
	private int cycleIndex;
	/**
	 * Set when a press starts a new character; the next committed character then appends rather
	 * than overwriting the last one.
	 */
	private boolean appendPending;
	/**
	 * True once 1500 ms pass without a key, or after a backspace or touch entry, so the next key
	 * press starts a new character instead of cycling.
	 */
	private boolean firstPress;
	/**
	 * Pixel width of the last character, used to highlight it while it can still be cycled.
	 */
	private int selectionWidth = 0;
	private FontText textLine = null;
	private int caretX = 0;
	/**
	 * One-element buffer reused to measure a single character code without allocating.
	 */
	private short[] codeBuffer = new short[1];
	
	private boolean caretVisible = true;
	
	public int width = 64;
	
	/**
	 * -1 means no length limit; the width and length checks in update and drawKeyboard test for
	 * it.
	 */
	private int maxLength = 10;
	
	private boolean lastCharMode = false;
	private static FontText toggleIcon = null;
	
	/**
	 * Static, so one toggle is shared by every HintPanel.
	 */
	private static boolean toggled = false; // toggled by the "vk" icon, cleared by the keyboard's close button
	
	public static boolean isToggled() {
		return HintPanel.toggled;
	}
	
	/**
	 * Goes through refreshLine so the rendered line and caret position match the new text.
	 */
	public final void setText(String text) {
		this.text = text;
		this.refreshLine();
	}
	
	// lastCharmode means the last character when pressing a key should be used as last char instead of first char (good for numbers)
	public HintPanel(String text, int width, int maxLength, boolean lastCharMode) {
		this.text = text;
		this.width = width;
		this.maxLength = maxLength;
		this.lastCharMode = lastCharMode;
		this.lastKey = -1;
		this.resetCycle();
		this.appendPending = false;
		this.lastKeyTime = 0;
		this.lastToggleTime = 0;
		this.firstPress = true;
		
		this.refreshLine();
	}
	
	public final void update() {
		// Measured from the previous press, before this frame's key sets lastKeyTime again.
		firstPress = Midlet.lastFrameTime - lastKeyTime > 1500;
		// Blinks the caret every 500 ms; drawField only shows it while firstPress holds.
		if(Midlet.lastFrameTime - lastToggleTime > 500) {
			caretVisible = !caretVisible;
			lastToggleTime = Midlet.lastFrameTime;
		}
		
		if(KeyInput.pressed) {
			// Key codes 48 to 57 are the characters '0' to '9', so index below is the digit.
			if(KeyInput.lastKey >= 48 && KeyInput.lastKey <= 57) { // numpad keys
				KeyInput.releaseLastKey();
				
				// A new character is refused when the field is already full by width or maxLength;
				// a repeat press may still go through because it replaces the last character.
				if(!firstPress || !(textLine.getWidth() >= width || (maxLength != -1 && text.length() >= maxLength))) {
					int index = KeyInput.lastKey - 48;
					
					// Example: pressing 2 three times within 1.5 s goes 'a' (appended), 'b', 'c'
					// (each replacing); a fourth press gives '2', and a fifth wraps back to 'a'.
					if(lastKey != index) {
						this.resetCycle();
						this.lastKey = index;
						this.appendPending = true;
					} else if(firstPress) {
						this.resetCycle();
						this.lastKey = index;
						this.appendPending = true;
					} else {
						cycleIndex++;
						if(cycleIndex >= multiTapChars[index].length) {
							cycleIndex = 0;
						}
					}
					this.lastKeyTime = Midlet.lastFrameTime;
					// In lastCharMode the digit, the last entry of each row, is always used, so no
					// cycling happens.
					char c = lastCharMode ? multiTapChars[index][multiTapChars[index].length - 1] : multiTapChars[index][cycleIndex];
					
					boolean append = false;
					if(lastKey >= 0) {
						append = this.appendPending;
						
						this.appendPending = false;
					}
					
					if(append || lastCharMode) {
						// add a new char
						if(width != -1 && textLine.getWidth() + FontText.lineHeight < width && ((maxLength != -1 && text.length() < maxLength) || maxLength == -1)) {
							text = text + c;
						}
					} else {
						// replace last char instead of adding new one
						int last;
						if((last = text.length() - 1) < 0) {
							text = "" + c;
						} else {
							text = text.substring(0, last) + c;
						}
					}
					
					firstPress = false;
					
					refreshLine();
					if(!lastCharMode) {
						// Measures the character just entered so drawField can shade it as the one
						// a repeat press would change.
						codeBuffer[0] = textLine.chars[textLine.chars.length - 1];
						selectionWidth = FontText.measure(codeBuffer);
					} else {
						// Zeroing the time makes the next update see firstPress, so each digit
						// appends as its own character.
						lastKeyTime = 0; // press again right now
					}
				}
			} else if(KeyInput.back || KeyInput.left) { // backspace
				// The key is only consumed when there is something to delete.
				if(text.length() > 0) {
					KeyInput.back = false;
					KeyInput.releaseLastKey();
					backspace();
				}
			}
		}
	}
	
	private void backspace() {
		if(text.length() > 0) {
			text = text.substring(0, text.length() - 1);
			resetCycle();
			// The next key press then appends a new character instead of overwriting the one now
			// last.
			firstPress = true;
			refreshLine();
		}
	}
	
	public final void draw(Graphics g, int x, int y, boolean active) {
		this.drawField(g, true, x, y, active);
	}
	
	public final void drawField(Graphics g, boolean drawLine, int x, int y, boolean active) {
		// the width of the input field by given coordinates
		g.setColor(0xffffff);
		// White frame two pixels outside the text area; the active frame below sits one pixel
		// further out.
		g.drawRect(x - 2, y - 2, width + 3, FontText.fontHeight + 3);
		
		if(active) {
			g.setColor(0xff0000);
			g.drawRect(x - 3, y - 3, width + 5, FontText.fontHeight + 5);
			
			g.setColor(0xc8c8c8);
			
			// While cycling, the last character is shaded using selectionWidth; otherwise the
			// blinking caret line is drawn at the end of the text.
			if(!firstPress) {
				g.fillRect(x + caretX - selectionWidth, y, selectionWidth, FontText.fontHeight);
			} else {
				if(caretVisible) {
					g.drawLine(x + caretX, y, x + caretX, y + FontText.fontHeight - 1);
				}
			}
			
			if(Screen.useSoftkeys) {
				// Created lazily and shared by all fields because the label never changes.
				if(HintPanel.toggleIcon == null) {
					HintPanel.toggleIcon = new FontText("vk");
				}
				
				HintPanel.toggleIcon.draw(g, x + width + 5, y);
			}
			
			if(Screen.useSoftkeys) {
				switch(KeyInput.touchState) {
				case 2:
					// A touch in state 2 inside the "vk" label's box flips toggled; touchState is
					// zeroed so nothing else acts on the same touch.
					if(KeyInput.touchX > x + width + 5 && KeyInput.touchX < x + width + 5 + HintPanel.toggleIcon.getWidth() && KeyInput.touchY > y && KeyInput.touchY < y + FontText.fontHeight) {
						KeyInput.touchState = 0;
						
						HintPanel.toggled = !HintPanel.toggled;
					}
					break;
				}
			}
		}
		
		textLine.draw(g, x, y);
	}
	
	private void resetCycle() {
		cycleIndex = 0;
		lastKeyTime = 0;
	}
	
	/**
	 * Must follow every change to text, since drawField, update and drawKeyboard all read textLine
	 * and caretX.
	 */
	private void refreshLine() {
		textLine = new FontText(text);
		caretX = textLine.getWidth();
	}
	
	private static char[][] keyboardLayout = {{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0'}, {'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p'}, {'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l', ' '}, {'z', 'x', 'c', 'v', 'b', 'n', 'm', ' ', '\\', '\\'}};
	private static FontText[][] layoutLabels = null;
	private static char[][]numberKeys = {{'1', '2', '3', '\\'}, {'4', '5', '6', '\\'}, {'7', '8', '9', ' '}, {'0', ' ', '\\', '\\'}};
	private static FontText[][] numberLabels = null;
	/**
	 * Widest glyph of the full layout, found once and also used to size the number pad's keys.
	 */
	private static short maxKeyWidth = -1;
	
	public final void drawKeyboard(Graphics g, int y) {
		if(maxKeyWidth == -1) {
			for(int line = 0; line < keyboardLayout.length; line++) {
				for(int key = 0; key < keyboardLayout[0].length; key++) {
					FontText label = new FontText("" + keyboardLayout[line][key]);
					if(maxKeyWidth < label.getWidth()) {
						maxKeyWidth = label.getWidth();
					}
				}
			}
		}
		
		final short keyButtonWidth = (short)(maxKeyWidth + 2);
		final short keyButtonHeight = FontText.fontHeight;
		
		short width;
		short height;
		
		if(lastCharMode) {
			// Example with keyButtonWidth 8 and ten columns: 2 + 10 * 10 + 2 * 11 = 124 pixels.
			width = (short)(2 + (keyButtonWidth + 2) * numberKeys[0].length + 2 * (numberKeys[0].length + 1)); // border + cells + borders between cells
			height = (short)(2 + (keyButtonHeight + 2) * numberKeys.length + 2 * (numberKeys.length + 1)); // border + cells + borders between cells
		} else {
			width = (short)(2 + (keyButtonWidth + 2) * keyboardLayout[0].length + 2 * (keyboardLayout[0].length + 1)); // border + cells + borders between cells
			height = (short)(2 + (keyButtonHeight + 2) * keyboardLayout.length + 2 * (keyboardLayout.length + 1)); // border + cells + borders between cells
		}
		// Centred horizontally on the screen.
		final short posX = (short)((Screen.screenWidth - width) >> 1);
		short posY = (short)(y + FontText.lineHeight + 2);
		
		// If the keyboard would run off the bottom of the screen below the field, it is placed
		// above it instead.
		if(posY + height > Screen.screenHeight) {
			posY = (short)(y - height - 3); // three because of the red borders
		}
		
		// fill background
		g.setColor(0xaaaaaa);
		g.fillRect(posX, posY, width, height);
		
		g.setColor(0xffffff);
		g.drawRect(posX, posY, width - 1, height - 1);
		
		// Labels for both layouts are built once and kept in static arrays.
		if(HintPanel.layoutLabels == null) {
			layoutLabels = new FontText[keyboardLayout.length][keyboardLayout[0].length];
			for(int line = 0; line < keyboardLayout.length; line++) {
				for(int key = 0; key < keyboardLayout[0].length; key++) {
					layoutLabels[line][key] = new FontText("" + keyboardLayout[line][key]);
				}
			}
		}
		
		if(HintPanel.numberLabels == null) {
			numberLabels = new FontText[numberKeys.length][numberKeys[0].length];
			for(int line = 0; line < numberKeys.length; line++) {
				for(int key = 0; key < numberKeys[0].length; key++) {
					numberLabels[line][key] = new FontText("" + numberKeys[line][key]);
				}
			}
		}
		
		char[][] keys;
		FontText[][] labels;
		
		if(lastCharMode) {
			keys = numberKeys;
			labels = numberLabels;
		} else {
			keys = keyboardLayout;
			labels = layoutLabels;
		}
		
		short yy = (short)(posY + 1 + 2);
		for(int line = 0; line < keys.length; line++) {
			short xx = (short)(posX + 1 + 2);
			
			for(int key = 0; key < keys[0].length; key++) {
				boolean pressed = false;
				
				// Cells holding '\\' are not drawn as keys; they make up the close button or stay
				// blank.
				if(keys[line][key] != '\\') {
					if(Screen.useSoftkeys) {
						// States 1 and 3 only highlight the key under the touch; state 2 acts on
						// it and zeroes touchState so only one key takes the touch.
						switch(KeyInput.touchState) {
						case 1:
							// no break 
						case 3:
							if(KeyInput.touchX > xx && KeyInput.touchX < xx + keyButtonWidth + 2 && KeyInput.touchY > yy && KeyInput.touchY < yy + keyButtonHeight + 2) {
								pressed = true;
							}
							break;
						case 2:
							if(KeyInput.touchX > xx && KeyInput.touchX < xx + keyButtonWidth + 2 && KeyInput.touchY > yy && KeyInput.touchY < yy + keyButtonHeight + 2) {
								KeyInput.touchState = 0;
								
								boolean ok = true;
								// The last cell of the second-to-last row is backspace, so it
								// types nothing.
								if(line == keys.length - 2 && key == keys[0].length - 1) {
									// backspace
									ok = false;
									backspace();
								}
								
								if(line == keys.length - 1 && (key == keys[0].length - 1 || key == keys[0].length - 2)) {
									ok = false;
								}
								
								if(ok) {
									char c = keys[line][key];
									
									// Uses the same width and maxLength check as update.
									if(!firstPress || !(textLine.getWidth() >= this.width || (maxLength != -1 && text.length() >= maxLength))) {
										text += c;
										refreshLine();
										// Forces firstPress on the next update, so a following
										// keypad press appends rather than replacing the touched
										// character.
										lastKeyTime = 0; // press again right now
									}
								}
							}
							break;
						}
					}
					
					if(pressed) {
						g.setColor(0xffffff);
					} else {
						g.setColor(0xaaaaaa);
					}
					
					g.fillRect(xx, yy, keyButtonWidth + 2, keyButtonHeight + 2);
				
					g.setColor(0xffffff);
					g.drawRect(xx, yy, keyButtonWidth + 2 - 1, keyButtonHeight + 2 - 1);
					
					short xxx;
					// Centres the label in the button, clamped to 0 when the label is wider.
					// Example: button 8, label 4 gives an offset of 2.
					if((xxx = (short)((keyButtonWidth - labels[line][key].getWidth()) >> 1)) < 0) {
						xxx = 0;
					}
					labels[line][key].draw(g, xx + 1 + xxx, yy + 1);
				}
				
				// Draws the arrow over the backspace cell after its key face has been drawn.
				if(line == keys.length - 2 && key == keys[0].length - 1) {
					// backspace arrow
					short xxx = (short)(xx + 2);
					short yyy = (short)(yy + 1 + (keyButtonHeight >> 1));
					short length = (short)(keyButtonWidth - 4);
					
					g.setColor(0xffffff);
					g.drawLine(xxx + 1, yyy, xxx + length - 1, yyy);
					g.drawLine(xxx + 2, yyy - 1, xxx + 2, yyy + 1);
					g.setColor(0x000000);
					g.drawLine(xxx, yyy, xxx + 3, yyy - 3);
					g.drawLine(xxx, yyy, xxx + 3, yyy + 3);
					g.drawLine(xxx + 3, yyy - 3, xxx + 3, yyy - 1);
					g.drawLine(xxx + 3, yyy + 3, xxx + 3, yyy + 1);
					
					g.drawLine(xxx + 3, yyy - 1, xxx + length, yyy - 1);
					g.drawLine(xxx + 3, yyy + 1, xxx + length, yyy + 1);
					
					g.drawLine(xxx + length, yyy - 1, xxx + length, yyy + 1);
				}
				
				// The close button covers the last two cells of the last row: two button widths
				// plus the 2-pixel gap, which is 2 * keyButtonWidth + 6.
				if(line == keys.length - 1 && key == keys[0].length - 2) {
					// close button (spans two keys)
					boolean pressing = false;
					if(Screen.useSoftkeys) {
						switch(KeyInput.touchState) {
						case 1:
							// no break 
						case 3:
							if(KeyInput.touchX > xx && KeyInput.touchX < xx + (keyButtonWidth << 1) + 2 + 4 && KeyInput.touchY > yy && KeyInput.touchY < yy + keyButtonHeight + 2) {
								pressing = true;
							}
							break;
						case 2:
							if(KeyInput.touchX > xx && KeyInput.touchX < xx + (keyButtonWidth << 1) + 2 + 4 && KeyInput.touchY > yy && KeyInput.touchY < yy + keyButtonHeight + 2) {
								KeyInput.touchState = 0;
								
								// Hides the keyboard for every field, since toggled is static.
								HintPanel.toggled = false;
							}
							break;
						}
					}
					
					if(pressing) {
						g.setColor(0xffffff);
					} else {
						g.setColor(0xaaaaaa);
					}
					
					g.fillRect(xx, yy, (keyButtonWidth << 1) + 2 + 4, keyButtonHeight + 2);
				
					g.setColor(0xffffff);
					g.drawRect(xx, yy, (keyButtonWidth << 1) + 2 + 4 - 1, keyButtonHeight + 2 - 1);
					
					{
						// draw enter arrow
						short xxx = (short)(xx + 2);
						short yyy = (short)(yy + 1 + (keyButtonHeight >> 1));
						short length = (short)((keyButtonWidth << 1) + 2 + 4 - 4);
						
						g.setColor(0xffffff);
						g.drawLine(xxx + 1, yyy, xxx + length - 1, yyy);
						g.drawLine(xxx + 2, yyy - 1, xxx + 2, yyy + 1);
						g.drawLine(xxx + length - 2, yyy, xxx + length - 2, yyy - 3);
						g.setColor(0x000000);
						g.drawLine(xxx, yyy, xxx + 3, yyy - 3);
						g.drawLine(xxx, yyy, xxx + 3, yyy + 3);
						g.drawLine(xxx + 3, yyy - 3, xxx + 3, yyy - 1);
						g.drawLine(xxx + 3, yyy + 3, xxx + 3, yyy + 1);
						
						g.drawLine(xxx + 3, yyy - 1, xxx + length - 3, yyy - 1);
						g.drawLine(xxx + 3, yyy + 1, xxx + length - 1, yyy + 1);
						
						g.drawLine(xxx + length - 1, yyy - 4, xxx + length - 1, yyy + 1);
						g.drawLine(xxx + length - 3, yyy - 1, xxx + length - 3, yyy - 4);
						g.drawLine(xxx + length - 1, yyy - 4, xxx + length - 3, yyy - 4);
					}
					
					// Leaves the row early, because the close button already covers the final
					// cell.
					break;
				}
				
				xx += keyButtonWidth + 2 + 2;
			}
			
			yy += keyButtonHeight + 2 + 2;
		}
	}
}
