package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * TileMap - A tile-based map rendering system for J2ME with optional two-layer
 * support.
 *
 * Tile indices are stored as one byte each; 255 is the "no tile" value.
 * Dual-layer maps store all of layer 0 followed by all of layer 1.
 *
 * The visible area is copied from a shared off-screen ring buffer that is
 * updated one column or row at a time while scrolling.
 */
public final class TileMap {

	// ---- Tile image resources ----

	/** Image containing the tile sprites for layer 0. */
	private Image tileImage    = null;
	/** Tile sprites for layer 1, drawn on top of layer 0 (may be null). */
	private Image overlayImage = null;

	// ---- Tile dimension state ----

	/** Width and height of a single tile in pixels. Always 32. */
	public int tileSize     = 0;
	/** Number of tile columns in the tile source image. */
	private int tilesPerRow = 0;

	// ---- Double-buffer: off-screen Image that is tiled onto via tile-ID ----

	/** Off-screen buffer onto which tiles are drawn before being blitted. */
	public static Image   bufferImage    = null;
	/** Graphics context for {@link #bufferImage}. */
	private static Graphics bufferGraphics = null;

	// ---- Viewport / scroll state ----

	/** Number of tile columns held in the buffer. */
	private int viewCols    = 0;
	/** Number of tile rows held in the buffer. */
	private int viewRows    = 0;
	/** Off-screen buffer width in pixels (viewCols * 32). */
	private int bufferWidth  = 0;
	/** Off-screen buffer height in pixels (viewRows * 32). */
	private int bufferHeight = 0;

	/** Column index of the leftmost tile currently in the buffer. */
	private int firstCol    = 0;
	/** Row index of the topmost tile currently in the buffer. */
	private int firstRow    = 0;
	/** Pixel X of firstCol within the logical map coordinate space. */
	private int firstColPx  = 0;
	/** Pixel Y of firstRow within the logical map coordinate space. */
	private int firstRowPx  = 0;

	/** Column index of the rightmost tile currently in the buffer. */
	private int lastCol     = 0;
	/** Row index of the bottom-most tile currently in the buffer. */
	private int lastRow     = 0;

	/** Width of the drawn region (pixels) during the wrap-around paint phase. */
	private int drawWidth  = 0;
	/** Height of the drawn region (pixels) during the wrap-around paint phase. */
	private int drawHeight = 0;

	/** Scroll X offset relative to firstColPx. */
	private int offsetX    = 0;
	/** Scroll Y offset relative to firstRowPx. */
	private int offsetY    = 0;

	/** Current ring-buffer column (wraps around {@link #viewCols}). */
	private int ringCol    = 0;
	/** Current ring-buffer row (wraps around {@link #viewRows}). */
	private int ringRow    = 0;
	/** ringCol * tileSize, the buffer X of the current ring column. */
	private int ringColPx  = 0;
	/** ringRow * tileSize, the buffer Y of the current ring row. */
	private int ringRowPx  = 0;

	// ---- Map data state ----

	/** Total width of the map in tile columns. */
	private int mapCols = 0;
	/** Total height of the map in tile rows. */
	private int mapRows = 0;
	/** Total width of the map in pixels (mapCols * tileSize). */
	private int mapPxWidth  = 0;
	/** Total height of the map in pixels (mapRows * tileSize). */
	private int mapPxHeight = 0;

	/**
	 * 3-D tile index array [layer][row][col].
	 * Layer 0 is always populated; layer 1 is populated only for dual-layer maps.
	 * Value 255 means "no tile at this position".
	 */
	public short[][][] mapData = null;

	// ---- Target position for paint() ----

	/** Target X when blitting buffer → screen graphics; always 0. */
	private int destX = 0;
	/** Target Y when blitting buffer → screen graphics; always 0. */
	private int destY = 0;

	// ---- Public scroll API ----

	/** Current desired scroll X position in logical map pixels. */
	public int scrollX    = 0;
	/** Current desired scroll Y position in logical map pixels. */
	public int scrollY    = 0;
	/** Pixel width of the visible viewport. */
	public int viewWidth  = 0;
	/** Pixel height of the visible viewport. */
	public int viewHeight = 0;

	/**
	 * Pixel X offset from the viewport edge to the map origin.
	 * Non-zero when the map is narrower than the viewport (centred horizontally).
	 */
	private int originX = 0;
	/**
	 * Pixel Y offset from the viewport edge to the map origin.
	 * Non-zero when the map is shorter than the viewport (centred vertically).
	 */
	private int originY = 0;

	/**
	 * True while {@link #render()} or the scroll helpers are drawing into the
	 * buffer. {@link #paint(Graphics)} exits early if this flag is set,
	 * preventing torn reads during rendering.
	 */
	private boolean dirty            = true;
	/** True when mapPxWidth > viewWidth; enables horizontal ring-buffer scrolling. */
	private boolean horizontalScroll = true;
	/** True when mapPxHeight > viewHeight; enables vertical ring-buffer scrolling. */
	private boolean verticalScroll   = true;

	// ---- Constructor ----

	/**
	 * Creates the off-screen buffer for the given viewport size.
	 * The buffer is static and allocated only once for all TileMap instances.
	 *
	 * @param width     unused
	 * @param height    unused
	 * @param scrollX   unused
	 * @param viewWidth   pixel width of the play area
	 * @param viewHeight  pixel height of the play area
	 * @param alllayers   unused; layer count is inferred from overlayImage != null
	 */
	public TileMap(int width, int height, int scrollX, int viewWidth, int viewHeight, boolean alllayers) {
		this.tileSize = 32;
		this.destX = 0;
		this.destY = 0;

		this.viewWidth  = viewWidth;
		this.viewHeight = viewHeight;

		// Size the buffer with a spare tile margin beyond the viewport
		this.viewRows   = this.viewHeight / 32 + 2;
		this.viewCols   = this.viewWidth  / 32 + 2;
		this.bufferHeight = this.viewRows << 5;
		this.bufferWidth  = this.viewCols << 5;

		// Allocate the off-screen buffer once; shared across all TileMap instances
		if (bufferImage == null) {
			bufferImage  = Image.createImage(this.bufferWidth, this.bufferHeight);
			bufferGraphics = bufferImage.getGraphics();
			bufferGraphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
			AssetCache.trackImageMemory(bufferImage);
		}
	}

	// ---- Map loading ----

	/**
	 * Loads a level from a packed binary resource file.
	 *
	 * Binary map format (single-layer):
	 *   [mapCols x mapRows bytes] - tile indices (255 = no tile)
	 *
	 * Binary map format (dual-layer):
	 *   [mapCols x mapRows bytes] - background tile indices
	 *   [mapCols x mapRows bytes] - foreground (overlay) tile indices
	 *
	 * @param filePath      path relative to /res/ (without leading slash)
	 * @param tiles         tile sprite sheet image
	 * @param overlayTiles  overlay tile sprite sheet image, or null for single-layer
	 * @param width         map width in tile columns
	 * @param height        map height in tile rows
	 */
	public final void loadMap(String filePath, Image tiles, Image overlayTiles, int width, int height) {
		scrollX = 0;
		scrollY = 0;
		resetCursor();

		InputStream mapResource = null;
		try {
			tileImage    = tiles;
			overlayImage = overlayTiles;
			mapCols      = width;
			mapRows      = height;
			mapPxWidth   = mapCols * tileSize;
			mapPxHeight  = mapRows * tileSize;
			tilesPerRow  = tiles.getWidth() / tileSize;

			// Determine map origin offset within the viewport (centering)
			if (viewWidth >= mapPxWidth) {
				originX = (viewWidth - mapPxWidth) / 2;
				horizontalScroll = false;
			} else {
				originX = 0;
				horizontalScroll = true;
			}
			if (viewHeight >= mapPxHeight) {
				originY = (viewHeight - mapPxHeight) / 2;
				verticalScroll = false;
			} else {
				originY = 0;
				verticalScroll = true;
			}

			// Allocate buffer if not already created (lazy init after constructor)
			if (bufferImage == null) {
				bufferImage    = Image.createImage(bufferWidth, bufferHeight);
				bufferGraphics = bufferImage.getGraphics();
				bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
				AssetCache.trackImageMemory(bufferImage);
			}

			int layers = (overlayImage != null) ? 2 : 1;
			mapData = new short[layers][mapRows][mapCols];

			mapResource = Midlet.openResource("/res/" + filePath);

			// Read tile indices row by row into the 3-D array
			for (int n = 0; n < layers; n++) {
				for (int i = 0; i < mapRows; i++) {
					for (int j = 0; j < mapCols; j++) {
						int read = mapResource.read();
						// Mask to 0-255; end of stream (-1) becomes 255, the empty tile
						mapData[n][i][j] = (short)(read & 0xff);
					}
				}
			}

			render();

		} catch (Exception e) {
			System.err.println("Error loading map: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (mapResource != null) {
					mapResource.close();
					System.gc();
				}
			} catch (Exception cleanupError) {
				// ignore
			}
		}
	}

	/** Resets all cursor/ring-buffer state to initial values. */
	private void resetCursor() {
		firstCol   = 0;
		firstRow   = 0;
		firstColPx = 0;
		firstRowPx = 0;
		lastCol    = 0;
		lastRow    = 0;
		drawWidth  = 0;
		drawHeight = 0;
		offsetX    = 0;
		offsetY    = 0;
		ringCol    = 0;
		ringRow    = 0;
		ringColPx  = 0;
		ringRowPx  = 0;
	}

	// ---- Rendering ----

	/**
	 * Fully redraws the tile map into the off-screen buffer for the current
	 * scrollX / scrollY position. Called after a level load.
	 */
	public final void render() {
		dirty = true;

		resetCursor();

		// Clamp scroll to valid map bounds
		boolean xAtEnd = false;
		boolean yAtEnd = false;

		if (scrollX > mapPxWidth - bufferWidth - 1) {
			scrollX = mapPxWidth - bufferWidth - 1;
			xAtEnd  = true;
		}
		if (scrollX < 0) {
			scrollX = 0;
			xAtEnd  = false;
		}

		if (scrollY > mapPxHeight - bufferHeight - 1) {
			scrollY = mapPxHeight - bufferHeight - 1;
			yAtEnd  = true;
		}
		if (scrollY < 0) {
			scrollY = 0;
			yAtEnd  = false;
		}

		// Clear the buffer before drawing
		bufferGraphics.setColor(0, 0, 0);
		bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);

		firstCol = scrollX / tileSize;
		firstRow = scrollY / tileSize;

		lastCol  = firstCol + viewCols - 1;
		lastRow  = firstRow + viewRows - 1;

		// Clamp to map boundary (prevents drawing off the right/bottom edge)
		if (lastCol >= mapCols) {
			lastCol = mapCols - 1;
		}
		if (lastRow >= mapRows) {
			lastRow = mapRows - 1;
		}

		firstColPx = firstCol * tileSize;
		firstRowPx = firstRow * tileSize;

		ringCol   = 0;
		ringColPx = 0;
		ringRow   = 0;
		ringRowPx = 0;

		// Draw both layers for each tile position
		for (int lx = firstCol; lx <= lastCol; lx++) {
			for (int ly = firstRow; ly <= lastRow; ly++) {
				// Layer 0 - background
				if (mapData[0][ly][lx] != 255) {
					GameCanvas.drawRegion(
							bufferGraphics, tileImage,
							(mapData[0][ly][lx] % tilesPerRow) * tileSize,
							(mapData[0][ly][lx] / tilesPerRow) * tileSize,
							tileSize, tileSize, 0,
							originX + (lx - firstCol) * tileSize,
							originY + (ly - firstRow) * tileSize,
							0);
				}
				// Layer 1 - foreground overlay (rendered on top of layer 0)
				if (overlayImage != null && mapData[1][ly][lx] != 255) {
					GameCanvas.drawRegion(
							bufferGraphics, overlayImage,
							(mapData[1][ly][lx] % tilesPerRow) * tileSize,
							(mapData[1][ly][lx] / tilesPerRow) * tileSize,
							tileSize, tileSize, 0,
							originX + (lx - firstCol) * tileSize,
							originY + (ly - firstRow) * tileSize,
							0);
				}
			}
		}

		// At the far right or bottom, scroll on by the buffer's extra width/height
		if (xAtEnd) {
			dirty = true;
			scrollHorizontal(bufferWidth - viewWidth);
		}
		if (yAtEnd) {
			dirty = true;
			scrollVertical(bufferHeight - viewHeight);
		}

		dirty = false;
	}

	// ---- Scrolling internals ----

	/**
	 * Advances the horizontal ring-buffer scroll by delta pixels.
	 * When the viewport crosses a tile boundary the oldest column is redrawn
	 * at the right (or left) edge of the buffer to maintain seamless scrolling.
	 *
	 * @param delta positive = scroll right, negative = scroll left
	 */
	private void scrollHorizontal(int delta) {
		scrollX += delta;

		if (scrollX > mapPxWidth - viewWidth) {
			scrollX = mapPxWidth - viewWidth;
		}
		if (scrollX < 0) {
			scrollX = 0;
		}

		// Scrolling right - new column enters from the right edge
		if (scrollX - firstColPx > bufferWidth - viewWidth && delta > 0) {
			firstCol++;
			firstColPx = firstCol * tileSize;
			lastCol++;
			for (int ly = firstRow; ly <= lastRow; ly++) {
				// Draw layer 0 into the incoming right-edge column
				if (mapData[0][ly][lastCol] != 255) {
					GameCanvas.drawRegion(
							bufferGraphics, tileImage,
							(mapData[0][ly][lastCol] % tilesPerRow) * tileSize,
							(mapData[0][ly][lastCol] / tilesPerRow) * tileSize,
							tileSize, tileSize, 0,
							originX + ringColPx,
							originY + ((ly - firstRow + ringRow) % viewRows) * tileSize,
							0);
				}
				if (overlayImage != null && mapData[1][ly][lastCol] != 255) {
					GameCanvas.drawRegion(
							bufferGraphics, overlayImage,
							(mapData[1][ly][lastCol] % tilesPerRow) * tileSize,
							(mapData[1][ly][lastCol] / tilesPerRow) * tileSize,
							tileSize, tileSize, 0,
							originX + ringColPx,
							originY + ((ly - firstRow + ringRow) % viewRows) * tileSize,
							0);
				}
			}
			ringCol = (ringCol < viewCols - 1) ? ringCol + 1 : 0;
			ringColPx = ringCol * tileSize;

		// Scrolling left - new column enters from the left edge
		} else if (scrollX < firstColPx && delta < 0) {
			firstCol--;
			firstColPx = firstCol * tileSize;
			lastCol--;
			ringCol = (ringCol > 0) ? ringCol - 1 : viewCols - 1;
			ringColPx = ringCol * tileSize;
			for (int ly = firstRow; ly <= lastRow; ly++) {
				if (mapData[0][ly][firstCol] != 255) {
					GameCanvas.drawRegion(
							bufferGraphics, tileImage,
							(mapData[0][ly][firstCol] % tilesPerRow) * tileSize,
							(mapData[0][ly][firstCol] / tilesPerRow) * tileSize,
							tileSize, tileSize, 0,
							originX + ringColPx,
							originY + ((ly - firstRow + ringRow) % viewRows) * tileSize,
							0);
				}
				if (overlayImage != null && mapData[1][ly][firstCol] != 255) {
					GameCanvas.drawRegion(
							bufferGraphics, overlayImage,
							(mapData[1][ly][firstCol] % tilesPerRow) * tileSize,
							(mapData[1][ly][firstCol] / tilesPerRow) * tileSize,
							tileSize, tileSize, 0,
							originX + ringColPx,
							originY + ((ly - firstRow + ringRow) % viewRows) * tileSize,
							0);
				}
			}
		}
	}

	/**
	 * Advances the vertical ring-buffer scroll by delta pixels.
	 * When the viewport crosses a tile boundary the oldest row is redrawn
	 * at the bottom (or top) edge of the buffer to maintain seamless scrolling.
	 *
	 * @param delta positive = scroll down, negative = scroll up
	 */
	private void scrollVertical(int delta) {
		scrollY += delta;

		if (scrollY > mapPxHeight - viewHeight) {
			scrollY = mapPxHeight - viewHeight;
		}
		if (scrollY < 0) {
			scrollY = 0;
		}

		// Scrolling down - new row enters from the bottom edge
		if (scrollY - firstRowPx > bufferHeight - viewHeight && delta > 0) {
			firstRow++;
			firstRowPx = firstRow * tileSize;
			lastRow++;
			for (int lx = firstCol; lx <= lastCol; lx++) {
				if (mapData[0][lastRow][lx] != 255) {
					GameCanvas.drawRegion(
							bufferGraphics, tileImage,
							(mapData[0][lastRow][lx] % tilesPerRow) * tileSize,
							(mapData[0][lastRow][lx] / tilesPerRow) * tileSize,
							tileSize, tileSize, 0,
							originX + ((lx - firstCol + ringCol) % viewCols) * tileSize,
							originY + ringRowPx,
							0);
				}
				if (overlayImage != null && mapData[1][lastRow][lx] != 255) {
					GameCanvas.drawRegion(
							bufferGraphics, overlayImage,
							(mapData[1][lastRow][lx] % tilesPerRow) * tileSize,
							(mapData[1][lastRow][lx] / tilesPerRow) * tileSize,
							tileSize, tileSize, 0,
							originX + ((lx - firstCol + ringCol) % viewCols) * tileSize,
							originY + ringRowPx,
							0);
				}
			}
			ringRow   = (ringRow < viewRows - 1) ? ringRow + 1 : 0;
			ringRowPx = ringRow * tileSize;

		// Scrolling up - new row enters from the top edge
		} else if (scrollY < firstRowPx && delta < 0) {
			firstRow--;
			firstRowPx = firstRow * tileSize;
			lastRow--;
			ringRow   = (ringRow > 0) ? ringRow - 1 : viewRows - 1;
			ringRowPx = ringRow * tileSize;
			for (int lx = firstCol; lx <= lastCol; lx++) {
				if (mapData[0][firstRow][lx] != 255) {
					GameCanvas.drawRegion(
							bufferGraphics, tileImage,
							(mapData[0][firstRow][lx] % tilesPerRow) * tileSize,
							(mapData[0][firstRow][lx] / tilesPerRow) * tileSize,
							tileSize, tileSize, 0,
							originX + ((lx - firstCol + ringCol) % viewCols) * tileSize,
							originY + ringRowPx,
							0);
				}
				if (overlayImage != null && mapData[1][firstRow][lx] != 255) {
					GameCanvas.drawRegion(
							bufferGraphics, overlayImage,
							(mapData[1][firstRow][lx] % tilesPerRow) * tileSize,
							(mapData[1][firstRow][lx] / tilesPerRow) * tileSize,
							tileSize, tileSize, 0,
							originX + ((lx - firstCol + ringCol) % viewCols) * tileSize,
							originY + ringRowPx,
							0);
				}
			}
		}
	}

	/**
	 * Moves the map viewport by the given pixel deltas.
	 * Clamps movement to one tile size per call, as the buffer advances by
	 * at most one column and one row per step.
	 *
	 * @param deltaX pixels to move horizontally (clamped to +-tileSize)
	 * @param deltaY pixels to move vertically   (clamped to +-tileSize)
	 */
	public final void pan(int deltaX, int deltaY) {
		dirty = true;
		if (deltaX > tileSize) {
			deltaX = tileSize;
		} else if (deltaX < -tileSize) {
			deltaX = -tileSize;
		}
		if (deltaY > tileSize) {
			deltaY = tileSize;
		} else if (deltaY < -tileSize) {
			deltaY = -tileSize;
		}
		if (horizontalScroll) {
			scrollHorizontal(deltaX);
		}
		if (verticalScroll) {
			scrollVertical(deltaY);
		}
		dirty = false;
	}

	/**
	 * Blits the off-screen buffer to the given Graphics, exploiting the
	 * ring-buffer structure to cover the wrap-around seam with up to four
	 * clipped blits for the split-coordinate case.
	 *
	 * @param g graphics context of the screen or an off-screen image
	 */
	public final void paint(Graphics g) {
		if (dirty) {
			return;
		}

		offsetX = scrollX - firstColPx;
		offsetY = scrollY - firstRowPx;

		// Determine how much of the viewport width/height fits without wrapping
		if (ringColPx + offsetX + viewWidth < bufferWidth) {
			drawWidth  = viewWidth;
		} else {
			drawWidth  = bufferWidth - ringColPx - offsetX;
		}
		if (ringRowPx + offsetY + viewHeight < bufferHeight) {
			drawHeight = viewHeight;
		} else {
			drawHeight = bufferHeight - ringRowPx - offsetY;
		}

		if (ringCol == 0 && ringRow == 0) {
			// Common case: no wrap-around, single blit from the canonical buffer position
			GameCanvas.drawRegion(
					g, bufferImage,
					scrollX - firstColPx,
					scrollY - firstRowPx,
					viewWidth, viewHeight,
					0, destX, destY, 0);
		} else {
			// Wrap-around case: the viewport straddles the ring-buffer seam.
			// Draw up to four pieces to cover the full viewport.

			// Piece 1 - top-left corner
			if (drawWidth > 0 && drawHeight > 0) {
				GameCanvas.drawRegion(
						g, bufferImage,
						ringColPx + offsetX, ringRowPx + offsetY,
						drawWidth, drawHeight,
						0, destX, destY, 0);
			}
			// Piece 2 - top-right (wraps from left edge of buffer)
			if (drawHeight > 0 && drawWidth < viewWidth) {
				GameCanvas.drawRegion(
						g, bufferImage,
						0, ringRowPx + offsetY,
						viewWidth - drawWidth, drawHeight,
						0, drawWidth, destY, 0);
			}
			// Piece 3 - bottom-left (wraps from the top edge of buffer)
			if (drawWidth > 0 && drawHeight < viewHeight) {
				GameCanvas.drawRegion(
						g, bufferImage,
						ringColPx + offsetX, 0,
						drawWidth, viewHeight - drawHeight,
						0, destX, drawHeight, 0);
			}
			// Piece 4 - bottom-right (wraps in both axes)
			if (drawHeight < viewHeight && drawWidth < viewWidth) {
				GameCanvas.drawRegion(
						g, bufferImage,
						0, 0,
						viewWidth - drawWidth, viewHeight - drawHeight,
						0, drawWidth, drawHeight, 0);
			}
		}
	}
}
