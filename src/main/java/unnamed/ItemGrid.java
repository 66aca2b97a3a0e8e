/*
 * Shows a grid of action icons with a movable cursor and a caption for the selected action, and
 * runs the chosen action. initLayout must run first: it creates the action list and the
 * one-element cursor arrays, and it derives the cell counts and pixel bounds that update and paint
 * read. update moves the cursor from the key flags and dispatches actions. paint keeps the cursor
 * row in view, draws the cells and footer, and also turns touches on a cell or on the scroll bar
 * into cursor moves. Each cell is 64 pixels: a 54-pixel icon plus a 10-pixel gap.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;


public final class ItemGrid 
{
	/**
	 * Drawn between the caption and the balance text when action 5 is selected.
	 */
	private static FontText labelSeparator = new FontText(": ");

	private static MultiTypeMap itemStore;
	
	/**
	 * Index into itemStore and the cursor arrays; initLayout sets it to 0, the only index those
	 * one-element arrays hold.
	 */
	private static byte slot = -1;
	
	private static boolean[] flags;
	/**
	 * The cursor is kept three ways: itemIndex is the flat list index, equal to rowIndex *
	 * columnCount + colIndex after each recompute.
	 */
	private static int[] itemIndex = null;
	private static int[] rowIndex = null;
	private static int[] colIndex = null;
	/**
	 * First data row drawn; visibleRows of the rowCount rows fit on screen.
	 */
	private static int scrollTop = 0;
	private static int rowCount = 1;
	private static int columnCount = 1;
	private static int visibleRows = 1;
	private static int gridX = 0;
	private static int gridY = 0;
	private static int gridRight = 0;
	private static int itemCount = 0;
	/**
	 * Number of items in a partly filled last row, or 0 when the last row is full.
	 */
	private static int lastRowCount = 0;
	private static int gridHeight = 0;
	private static int gridWidth = 0;
	private static byte scrollBarMargin = 0;
	
	public static Sprite actionIcons = null;
	

	
	
	public static void initLayout(final byte itemType, final boolean resetCursor)
	{
		slot = 0;

		if( itemStore == null )
		{
			// Created once and kept, so later layouts reuse the same action list.
			itemStore = new MultiTypeMap((byte)1,(byte)5,2);
			byte[] defaultItems = { 0, 1, 2, 3, 4 };
			itemStore.put(0, defaultItems);
		}
		
		itemCount = ((byte[])(itemStore.getValueObject(slot))).length;
		
		if( ItemGrid.itemIndex == null )
		{
			ItemGrid.itemIndex = new int[1];
			ItemGrid.rowIndex = new int[1];
			ItemGrid.colIndex = new int[1];
			
			for( int i = 0; i <= 0; i++ )
			{
				ItemGrid.itemIndex[slot] = 0;
				ItemGrid.rowIndex[slot] = 0;
				ItemGrid.colIndex[slot] = 0;
			}
		}
		
		ItemGrid.scrollTop = 0;
		
		// Without resetCursor the previous cursor position is kept.
		if( resetCursor )
		{
			ItemGrid.itemIndex[slot] = 0;
			ItemGrid.rowIndex[slot] = 0;
			ItemGrid.colIndex[slot] = 0;
		}
		
		ItemGrid.scrollBarMargin = 13;
		
		if( ItemGrid.scrollBarMargin < 6 )
		{
			ItemGrid.scrollBarMargin = 6;
		}
		
		int maxWidth = Screen.screenWidth - 16 - 11;
		int maxHeight = Screen.screenHeight - FontText.lineHeight * 3;
		
		// (max + 10) / 64 is the largest n for which n cells and their n - 1 gaps, 64n - 10
		// pixels, fit. Example with a 240 by 320 screen, a 20-pixel line height and 5 items: width
		// 213 gives 3 columns and height 260 gives 4 rows. The 5 items need only 2 rows, so
		// visibleRows drops to 2, the grid is 182 by 118, and lastRowCount is 2.
		ItemGrid.columnCount = (maxWidth + 10) / 64;
		ItemGrid.visibleRows = (maxHeight + 10) / 64;
		// Ceiling division: 5 items in 3 columns need 2 rows.
		ItemGrid.rowCount = ItemGrid.itemCount / ItemGrid.columnCount + (ItemGrid.itemCount % ItemGrid.columnCount > 0 ? 1 : 0);
		
		if( ItemGrid.visibleRows > ItemGrid.rowCount )
		{
			ItemGrid.visibleRows = ItemGrid.rowCount;
		}
		
		// A single short row shrinks the grid to its items so that the grid is centered on them.
		if( ItemGrid.rowCount == 1 && ItemGrid.columnCount > ItemGrid.itemCount )
		{
			ItemGrid.columnCount = ItemGrid.itemCount;
		}
		
		ItemGrid.gridWidth = (ItemGrid.columnCount << 6) - 10;
		ItemGrid.gridHeight = (ItemGrid.visibleRows << 6) - 10;
		
		// Not all rows fit: lay out again leaving room for the scroll bar
		if( ItemGrid.visibleRows < ItemGrid.rowCount )
		{
			int reducedWidth = Screen.screenWidth - 16 - 11 - ItemGrid.scrollBarMargin;
			int reducedHeight = Screen.screenHeight - FontText.lineHeight * 3;
			
			ItemGrid.columnCount = (reducedWidth + 10) / 64;
			ItemGrid.visibleRows = (reducedHeight + 10) / 64;
			
			ItemGrid.rowCount = ItemGrid.itemCount / ItemGrid.columnCount + (ItemGrid.itemCount % ItemGrid.columnCount > 0 ? 1 : 0);
			
			if( ItemGrid.visibleRows > ItemGrid.rowCount )
			{
				ItemGrid.visibleRows = ItemGrid.rowCount;
			}
			
			if( ItemGrid.rowCount == 1 && ItemGrid.columnCount > ItemGrid.itemCount )
			{
				ItemGrid.columnCount = ItemGrid.itemCount;
			}
			
			// The margin is added back so the scroll bar sits inside the width that gridX centers.
			ItemGrid.gridWidth = (ItemGrid.columnCount << 6) - 10 + ItemGrid.scrollBarMargin;
			ItemGrid.gridHeight = (ItemGrid.visibleRows << 6) - 10;
		}
		
		ItemGrid.lastRowCount = ItemGrid.itemCount % ItemGrid.columnCount;
		// Centers the grid, with one line height taken off the height; with the numbers above,
		// gridX is 29, gridY is 91 and gridRight is 207.
		gridX = (Screen.screenWidth - ItemGrid.gridWidth) >> 1;
		gridY = (Screen.screenHeight - FontText.lineHeight - ItemGrid.gridHeight) >> 1;
		
		// The scroll bar is drawn at gridRight, and its touch strip starts there.
		ItemGrid.gridRight = ItemGrid.gridX + ItemGrid.gridWidth - 4;
		
		flags = null;
	}


	public static void update()
	{
		// Only one direction is handled per call, and its flag is cleared so the same press is not
		// applied again.
		boolean changed = false;

		if( KeyInput.up )
		{
			KeyInput.up = false;
			
			if( ItemGrid.rowIndex[slot] > 0 )
			{
				ItemGrid.rowIndex[slot] -= 1;
				changed = true;
			}
		}
		else
		if( KeyInput.down )
		{
			KeyInput.down = false;

			if( ItemGrid.rowIndex[slot] + 1 < ItemGrid.rowCount )
			{
				ItemGrid.rowIndex[slot] += 1;
				changed = true;
			}
				
			// Landing on a partly filled last row pulls the column back to that row's last item:
			// with lastRowCount 2, column 2 becomes 1.
			if( ItemGrid.rowIndex[slot] == ItemGrid.rowCount - 1 && ItemGrid.lastRowCount > 0 && ItemGrid.colIndex[slot] >= ItemGrid.lastRowCount )
			{
				ItemGrid.colIndex[slot] = ItemGrid.lastRowCount - 1;
				changed = true;
			}
		}
		else
		if( KeyInput.left )
		{
			KeyInput.left = false;

			if( ItemGrid.colIndex[slot] > 0 )
			{
				ItemGrid.colIndex[slot] -= 1;
				changed = true;
			}
			else
			if( ItemGrid.rowIndex[slot] - 1 >= 0 )
			{
				ItemGrid.rowIndex[slot] -= 1;
				ItemGrid.colIndex[slot] = ItemGrid.columnCount - 1;
				changed = true;
			}
		}
		else
		if( KeyInput.right )
		{
			KeyInput.right = false;

			// On a partly filled last row, right stops at the row's last item instead of wrapping.
			if( ItemGrid.rowIndex[slot] == ItemGrid.rowCount - 1 && ItemGrid.lastRowCount > 0 )
			{
				if( ItemGrid.colIndex[slot] + 1 < ItemGrid.lastRowCount )
				{
					ItemGrid.colIndex[slot] += 1;
					changed = true;
				}
			}
			else
			if( ItemGrid.colIndex[slot] + 1 < ItemGrid.columnCount )
			{
				ItemGrid.colIndex[slot] += 1;
				changed = true;
			}
			else
			if( ItemGrid.rowIndex[slot] + 1 < ItemGrid.rowCount )
			{
				ItemGrid.rowIndex[slot] += 1;
				ItemGrid.colIndex[slot] = 0;
				changed = true;
			}
		}

		if( KeyInput.anyKey )
		{
			KeyInput.reset();
			
			// itemIndex is recomputed only at the end of this method, so the action comes from the
			// cursor as it stood before any move made in this same call.
			byte action = ((byte[])(itemStore.getValueObject(slot)))[ItemGrid.itemIndex[slot]];

			if( slot == 0 )
			{
				// Each action code calls one Actions method; any other code only requests a
				// redraw.
				if( action == 0 )
				{
					Actions.runQuery((byte)3);
				}
				if( action == 1 )
				{
					Actions.runCombine();
				}
				if( action == 2 )
				{
					Actions.runSortItems();
				}
				if( action == 3 )
				{
					Actions.runRefresh();
				}
				if( action == 4 )
				{
					Actions.runFilterItems();
				}
				if( action == 5 )
				{
					Actions.resetGame();
				}
				
			}

			GameController.needsRedraw = true;
		}

		if( KeyInput.action )
		{
			KeyInput.reset();
			
			if( slot == 0 )
			{
				GamePlay.changeMode((byte)19);
			}

			GameController.needsRedraw = true;
		}

		if( changed )
		{
			// Clamps the flat index to the last item: with 5 items in 3 columns, row 1 column 2
			// gives 5, which becomes 4, with column 5 % 3 - 1 = 1.
			ItemGrid.itemIndex[slot] = ItemGrid.rowIndex[slot] * ItemGrid.columnCount + ItemGrid.colIndex[slot];

			if( ItemGrid.itemIndex[slot] < 0 )
			{
				ItemGrid.itemIndex[slot] = 0;
				ItemGrid.colIndex[slot] = 0;
			}

			if( ItemGrid.itemIndex[slot] >= ItemGrid.itemCount )
			{
				ItemGrid.itemIndex[slot] = ItemGrid.itemCount - 1;
				ItemGrid.colIndex[slot] = ItemGrid.itemCount % ItemGrid.columnCount - 1;
			}

			GameController.needsRedraw = true;
		}
	}


	public static void paint(Graphics g)
	{		
		// Cleared first, so a touch handled below that sets it again asks for one more frame.
		GameController.needsRedraw = false;
		
		GameController.getSprite(9).draw(g, -199, FontText.fontHeight >> 1);
		
		// scrollTop follows the cursor: with 2 visible rows, moving to row 3 from scrollTop 0 sets
		// it to 3 - 2 + 1 = 2.
		if( ItemGrid.rowIndex[slot] < ItemGrid.scrollTop )
		{
			ItemGrid.scrollTop = ItemGrid.rowIndex[slot];
		}
		
		if( ItemGrid.rowIndex[slot] > ItemGrid.scrollTop + ItemGrid.visibleRows - 1 )
		{
			ItemGrid.scrollTop = ItemGrid.rowIndex[slot] - ItemGrid.visibleRows + 1;
		}
		
		for( int row = 0; row < ItemGrid.visibleRows; row++ )
		{
			int dataRow = ItemGrid.scrollTop + row;

			for( int col = 0; col < ItemGrid.columnCount; col++ )
			{
				int itemIndex = dataRow * ItemGrid.columnCount + col;

				// Ends the row at the last item, which leaves the trailing cells of a partial row
				// empty.
				if( itemIndex >= ItemGrid.itemCount )
					break;

				short dstX = (short)(ItemGrid.gridX + (col << 6));
				short dstY = (short)(ItemGrid.gridY + (row << 6));

				// Center a partly filled last row
				if( dataRow == ItemGrid.rowCount - 1 && ItemGrid.lastRowCount != 0 )
				{
					// The shift is half the width of the missing cells: 3 columns holding 2 items
					// move right by 32 pixels.
					dstX += (ItemGrid.columnCount - ItemGrid.lastRowCount << 6) >> 1;
				}

				boolean isItemSelected = false;
		
				isItemSelected = dataRow == ItemGrid.rowIndex[slot] && col == ItemGrid.colIndex[slot];
		
				// The highlight is four corner frames, 21 on top and 22 below, drawn on the right
				// and then mirrored with transform 2 on the left, plus three rectangles that fill
				// the 54-pixel square between them.
				if( isItemSelected )
				{
					GameController.guiImage.frame = 21;
			
					GameController.guiImage.offsetX = dstX + 54 - GameController.guiImage.frameWidthOf(21) - 1;
					GameController.guiImage.offsetY = dstY;
					GameController.guiImage.draw(g);
			
					GameController.guiImage.frame = 22;
					GameController.guiImage.offsetX = dstX + 54 - GameController.guiImage.frameWidthOf(21) - 1;
					GameController.guiImage.offsetY = dstY + 54 - GameController.guiImage.frameHeightOf(21);
					GameController.guiImage.draw(g);
			
					GameController.guiImage.transform = 2;
			
					GameController.guiImage.frame = 21;
					GameController.guiImage.offsetX = dstX + GameController.guiImage.frameWidthOf(21);
					GameController.guiImage.offsetY = dstY;
					GameController.guiImage.draw(g);
			
					GameController.guiImage.frame = 22;
					GameController.guiImage.offsetX = dstX + GameController.guiImage.frameWidthOf(21);
					GameController.guiImage.offsetY = dstY + 54 - GameController.guiImage.frameHeightOf(21);
					GameController.guiImage.draw(g);
			
					// Restoring transform 0 keeps later draws of the shared guiImage unmirrored.
					GameController.guiImage.transform = 0;
			
					g.setColor(0x181855);
			
					// The first rectangle is the full-width middle band between the corners; the
					// other two fill the top and bottom edges between the corners.
					g.fillRect(dstX, dstY + GameController.guiImage.frameHeightOf(21), 54, 54 - (GameController.guiImage.frameHeightOf(21) << 1));
					g.fillRect(dstX + GameController.guiImage.frameWidthOf(21), dstY, 54 - (GameController.guiImage.frameWidthOf(21) << 1), GameController.guiImage.frameHeightOf(21));
					g.fillRect(dstX + GameController.guiImage.frameWidthOf(21), dstY + 54 - GameController.guiImage.frameHeightOf(21), 54 - (GameController.guiImage.frameWidthOf(21) << 1), GameController.guiImage.frameHeightOf(21));
				}
		
				// The stored action code doubles as the icon frame number.
				actionIcons.frame = ((byte[])(itemStore.getValueObject(slot)))[(byte)itemIndex];

				if( isItemSelected )
				{
					// The selected icon is drawn 4 pixels up and to the left.
					actionIcons.offsetX = dstX - 4;
					actionIcons.offsetY = dstY - 4;
				}
				else
				{
					actionIcons.offsetX = dstX;
					actionIcons.offsetY = dstY;
				}

				actionIcons.draw(g);

				if( ItemGrid.visibleRows < ItemGrid.rowCount )
				{
					int visible = ItemGrid.visibleRows;
					int total = ItemGrid.rowCount;
					int position = (ItemGrid.scrollTop) / (ItemGrid.rowCount - ItemGrid.visibleRows);
		
					Actions.drawScrollBar(g, ItemGrid.gridRight, ItemGrid.gridY, visible, total, position);
				}

				// Touch is handled here because only paint knows where each visible cell is drawn;
				// cells that are not drawn cannot be hit.
				if( Screen.useSoftkeys )
				{
					switch( KeyInput.touchState )
					{
						// In touch state 2, a touch inside a cell selects it and sets anyKey, so
						// the next update runs that cell's action.
						case 2:
							if( KeyInput.touchX > dstX && KeyInput.touchX < dstX + 54 && 
								KeyInput.touchY > dstY && KeyInput.touchY < dstY + 54 )
							{
								KeyInput.touchState = 0;
								
								ItemGrid.rowIndex[slot] = dataRow;
								ItemGrid.colIndex[slot] = col;
					
								ItemGrid.itemIndex[slot] = ItemGrid.rowIndex[slot] * ItemGrid.columnCount + ItemGrid.colIndex[slot];

								if( ItemGrid.itemIndex[slot] < 0 )
								{
									ItemGrid.itemIndex[slot] = 0;
									ItemGrid.colIndex[slot] = 0;
								}

								if( ItemGrid.itemIndex[slot] >= ItemGrid.itemCount )
								{
									ItemGrid.itemIndex[slot] = ItemGrid.itemCount - 1;
									ItemGrid.colIndex[slot] = ItemGrid.itemCount % ItemGrid.columnCount - 1;
								}

								KeyInput.anyKey = true;

								GameController.needsRedraw = true;
							}
							break;
						case 1:

						// States 1 and 3 only move the cursor to the touched cell, or, on the
						// strip right of gridRight, jump to a row.
						case 3:
							if( KeyInput.touchX > dstX && KeyInput.touchX < dstX + 54 && 
								KeyInput.touchY > dstY && KeyInput.touchY < dstY + 54 )
							{
								KeyInput.touchState = 0;
								
								ItemGrid.rowIndex[slot] = dataRow;
								ItemGrid.colIndex[slot] = col;

								ItemGrid.itemIndex[slot] = ItemGrid.rowIndex[slot] * ItemGrid.columnCount + ItemGrid.colIndex[slot];

								if( ItemGrid.itemIndex[slot] < 0 )
								{
									ItemGrid.itemIndex[slot] = 0;
									ItemGrid.colIndex[slot] = 0;
								}

								if( ItemGrid.itemIndex[slot] >= ItemGrid.itemCount )
								{
									ItemGrid.itemIndex[slot] = ItemGrid.itemCount - 1;
									ItemGrid.colIndex[slot] = ItemGrid.itemCount % ItemGrid.columnCount - 1;
								}

								GameController.needsRedraw = true;
							}
							else
							if( ItemGrid.visibleRows < ItemGrid.rowCount && 
								KeyInput.touchX > ItemGrid.gridRight && KeyInput.touchX < ItemGrid.gridRight + FontText.fontHeight && 
								KeyInput.touchY > ItemGrid.gridY && KeyInput.touchY < ItemGrid.gridY + ItemGrid.gridHeight )
							{
								// Maps the touch height to a row in proportion: with gridHeight
								// 118 and 4 rows, a touch 60 pixels down gives 240 / 118 = 2. The
								// column is kept, and scrollTop is adjusted at once.
								ItemGrid.rowIndex[slot] = (KeyInput.touchY - ItemGrid.gridY) * ItemGrid.rowCount / ItemGrid.gridHeight;

								if( ItemGrid.rowIndex[slot] >= ItemGrid.rowCount )
								{
									ItemGrid.rowIndex[slot] = ItemGrid.rowCount - 1;
								}
								else
								if( ItemGrid.rowIndex[slot] < 0 )
								{
									ItemGrid.rowIndex[slot] = 0;
								}

								ItemGrid.itemIndex[slot] = ItemGrid.rowIndex[slot] * ItemGrid.columnCount + ItemGrid.colIndex[slot];

								if( ItemGrid.itemIndex[slot] >= ItemGrid.itemCount )
								{
									ItemGrid.itemIndex[slot] = ItemGrid.itemCount - 1;
									ItemGrid.colIndex[slot] = ItemGrid.itemCount % ItemGrid.columnCount - 1;
								}

								if( ItemGrid.rowIndex[slot] < ItemGrid.scrollTop )
								{
									ItemGrid.scrollTop = ItemGrid.rowIndex[slot];
								}

								if( ItemGrid.rowIndex[slot] > ItemGrid.scrollTop + ItemGrid.visibleRows - 1 )
								{
									ItemGrid.scrollTop = ItemGrid.rowIndex[slot] - ItemGrid.visibleRows + 1;
								}

								GameController.needsRedraw = true;
							}
							
							break;
			
						default:
							break;
					}
				}
			}
		}

		
		g.setColor(0xA6E4D9);
		
		// Two lines frame the caption line: one half a font height below the grid, the other a
		// line height lower.
		g.drawLine(
			ItemGrid.gridX, 
			ItemGrid.gridY + ItemGrid.gridHeight + (FontText.fontHeight >> 1), 
			ItemGrid.gridX + ItemGrid.gridWidth,
			ItemGrid.gridY + ItemGrid.gridHeight + (FontText.fontHeight >> 1) 
		);

		g.drawLine(
			ItemGrid.gridX, 
			ItemGrid.gridY + ItemGrid.gridHeight + FontText.lineHeight + (FontText.fontHeight >> 1), 
			ItemGrid.gridX + ItemGrid.gridWidth,
			ItemGrid.gridY + ItemGrid.gridHeight + FontText.lineHeight + (FontText.fontHeight >> 1) 
		);


		// The caption text is looked up through GameData.seedStages for the selected action code.
		byte action = ((byte[])itemStore.getValueObject(slot))[ItemGrid.itemIndex[slot]];

		FontText label = GameController.getSprite(GameData.seedStages.getValueInt(action));
		
		int y = ItemGrid.gridY + ItemGrid.gridHeight + (FontText.lineHeight >> 1);
		
		// For action 5, eight space widths are reserved so that the label, separator and balance
		// text are centered together; draw returns the x after the label, where the separator
		// goes.
		int extraWidth = action == 5 ? FontText.spaceWidth << 3 : 0;
		
		int x = label.draw(g, Screen.screenWidth - label.getWidth() - extraWidth >> 1, y);
		
		if( action == 5 )
		{
			x = labelSeparator.draw(g, x, y);
			GameController.getBalanceText().draw(g, x, y);
		}

		
		if( slot == 0 )
		{
			GameController.drawBottomBar(g, 7, 8);
		}
		
	}
	
}
