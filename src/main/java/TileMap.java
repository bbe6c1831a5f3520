/*
 * Loads one level's tile grids and sprite sheets from /bin/map.bin and draws the map through an
 * off-screen buffer that wraps in both axes. loadLevel reads the data, then computeViewport sizes
 * the buffer and marks it for a full redraw. render maps the camera onto the buffer, copies up to
 * four pieces of it to the screen, calls Game.drawWorld and then draws overlay objects directly.
 * updateWindow draws only the tile columns and rows that came into range since its last call.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	private static short mapWidth;
	private static short mapHeight;
	public static byte tileWidth;
	public static byte tileHeight;
	public static short pixelWidth;
	public static short pixelHeight;
	/**
	 * Each of these holds one byte per cell, row-major at row*mapWidth+col.
	 */
	private static byte[] groundTiles;
	private static byte[] overlayTiles;
	private static byte[] attributes;

	private static byte spriteCount;
	private static SpriteSheet[] sprites;
	private static byte[] tileSprites;
	private static byte[] tileLookup;

	private static byte objectCount;
	private static SpriteSheet[] objects;
	private static byte[] objectRefs;
	private static byte[][] objectFrames;

	private static int startCol;
	private static int startRow;
	private static int offsetX;
	private static int offsetY;
	private static int endCol;
	private static int endRow;
	private static byte visibleCols;
	private static byte visibleRows;
	public static int viewHeight = 320;

	private static int bufferWidth;
	private static int bufferHeight;
	private static Image buffer;
	private static Graphics bufferGraphics;
	/**
	 * This is the inclusive tile window last drawn into the buffer, which updateWindow compares
	 * against the new window.
	 */
	private static int lastStartCol;
	private static int lastEndCol;
	private static int lastStartRow;
	private static int lastEndRow;

	private static boolean needsRefresh;

	private static void drawAnimations(Graphics g)
	{
		int oldRow = startRow;
		int oldCol = startCol;

		// The window grows by four tiles on each side so that objects anchored just off screen
		// still draw their visible parts. render recomputes these fields every frame, so the
		// widening does not build up.
		startRow -= 4;
		endRow += 4;
		startCol -= 4;
		endCol += 4;
		for (int row = startRow; row < endRow; row++)
		{
			if (row < 0) continue;
			if (row >= mapHeight) break;
			int rowOffset = row * mapWidth;
			for (int col = startCol; col < endCol; col++)
			{
				if (col < 0) continue;
				if (col >= mapWidth) break;
				int tileIdx;
				if ((tileIdx = overlayTiles[(rowOffset + col)]) != -1)
				{
					if (tileIdx <= -1) continue;
					int x = (col - oldCol) * tileWidth + offsetX;
					int y = (row - oldRow) * tileHeight + offsetY;
					drawTile(g, x, y, tileIdx);
				}
			}
		}
	}

	private static void drawTile(Graphics g, int x, int y, int tileIdx)
	{
		// Each entry is four bytes: a reference index, a flip value, an x offset and a y offset.
		// The reference picks an object sheet and a piece through objectRefs, and anchor 20 is
		// TOP|LEFT.
		int frameCount = objectFrames[tileIdx].length >> 2;
		for (int i = 0; i < frameCount; i++)
		{
			int base = i << 2;
			int objIdx = objectFrames[tileIdx][(base++)] & 0xFF;
			int flip = objectFrames[tileIdx][(base++)] & 0xFF;
			int offX = objectFrames[tileIdx][(base++)] & 0xFF;
			int offY = objectFrames[tileIdx][base] & 0xFF;

			int tileDataIdx = objIdx << 1;
			int spriteRef = objectRefs[(tileDataIdx++)] & 0xFF;
			int spriteFrame = objectRefs[tileDataIdx] & 0xFF;

			objects[spriteRef].draw(g, spriteFrame, x + offX, y + offY, 20, flip, false);
		}
	}

	public static void loadLevel(int levelIndex)
	{
		InputStream is = null;
		try
		{
			is = "".getClass().getResourceAsStream("/bin/map.bin");

			DataInputStream dis = new DataInputStream(is);

			byte levelCount = dis.readByte();
			int[] offsets = new int[levelCount + 1];
			int i = 0;
			for (i = 0; i < offsets.length; i++)
			{
				offsets[i] = dis.readInt();
			}
			byte tilesetCount = dis.readByte();
			int[] tilesetOffsets = new int[tilesetCount + 1];
			for (i = 0; i < tilesetOffsets.length; i++)
			{
				tilesetOffsets[i] = dis.readInt();
			}
			// Offsets count from the end of the offset table. The reader skips to this level's
			// start, reads its block, then skips from the next offset to the last one. With
			// offsets 0, 100, 250 and 400 and level 1, it skips 100, reads the block and then
			// skips 150.
			dis.skipBytes(tilesetOffsets[levelIndex]);

			mapWidth = dis.readShort();
			mapHeight = dis.readShort();
			tileWidth = dis.readByte();
			tileHeight = dis.readByte();
			pixelWidth = ((short)(mapWidth * tileWidth));
			pixelHeight = ((short)(mapHeight * tileHeight));

			byte sprIndex = dis.readByte();
			byte objIndex = dis.readByte();

			groundTiles = new byte[mapWidth * mapHeight];
			dis.readFully(groundTiles);
			overlayTiles = new byte[mapWidth * mapHeight];
			dis.readFully(overlayTiles);
			attributes = new byte[mapWidth * mapHeight];
			dis.readFully(attributes);

			i = attributes.length;
			while (--i >= 0)
			{
				// A cell with no overlay but a positive attribute gets the code attribute minus
				// 129, so 1 becomes -128, and the cell's attribute is cleared. drawAnimations
				// skips these codes.
				if ((overlayTiles[i] != -1) || (attributes[i] <= 0)) continue;
				overlayTiles[i] = ((byte)(-128 - (1 - attributes[i])));
				attributes[i] = 0;
			}

			dis.skipBytes(tilesetOffsets[tilesetCount] - tilesetOffsets[(levelIndex + 1)]);

			int spriteCount = dis.readByte() & 0xFF;
			offsets = new int[spriteCount + 1];
			for (i = 0; i < offsets.length; i++)
			{
				offsets[i] = dis.readInt();
			}
			dis.skipBytes(offsets[sprIndex]);
			TileMap.spriteCount = dis.readByte();
			sprites = new SpriteSheet[TileMap.spriteCount];
			for (i = 0; i < TileMap.spriteCount; i++)
			{
				sprites[i] = SpriteSheet.load(dis);
			}
			// Each pair holds a sheet index and a piece index. tileLookup pairs hold an index into
			// these pairs and a transform.
			tileSprites = new byte[(dis.readByte() & 0xFF) << 1];
			dis.readFully(tileSprites);

			tileLookup = new byte[(dis.readByte() & 0xFF) << 1];
			dis.readFully(tileLookup);
			dis.skipBytes(offsets[spriteCount] - offsets[(sprIndex + 1)]);

			int objTypeCount = dis.readByte();
			offsets = new int[objTypeCount + 1];
			for (i = 0; i < offsets.length; i++)
			{
				offsets[i] = dis.readInt();
			}
			dis.skipBytes(offsets[objIndex]);
			objectCount = dis.readByte();
			objects = new SpriteSheet[objectCount];
			for (i = 0; i < objectCount; i++)
			{
				objects[i] = SpriteSheet.load(dis);
			}
			int objRefCount = dis.readByte();
			objectRefs = new byte[objRefCount << 1];
			dis.readFully(objectRefs);

			objectFrames = new byte[dis.readByte() & 0xFF][];
			for (i = 0; i < objectFrames.length; i++)
			{
				int frameEntryCount = dis.readByte();
				objectFrames[i] = new byte[frameEntryCount << 2];
				dis.readFully(objectFrames[i]);
			}
			dis.skipBytes(offsets[objTypeCount] - offsets[(objIndex + 1)]);
			dis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		computeViewport();
	}

	private static void computeViewport()
	{
		// This is the number of tiles needed to cover the view, rounded up, plus one for a partly
		// shown tile, so 16-pixel tiles give 12 columns and 21 rows.
		visibleCols = ((byte)(Screen.screenWidth / tileWidth));
		visibleRows = ((byte)(viewHeight / tileHeight));
		if (Screen.screenWidth % tileWidth != 0) visibleCols++;
		if (viewHeight % tileHeight != 0) visibleRows++;
		visibleCols++;
		visibleRows++;
		needsRefresh = true;
		createBuffer();
	}

	public static void unloadLevel()
	{
		groundTiles = null;
		overlayTiles = null;
		attributes = null;

		if (sprites != null)
		{
			for (int i = 0; i < spriteCount; i++)
			{
				sprites[i] = null;
			}
			sprites = null;
		}
		tileSprites = null;
		tileLookup = null;
		if (objects != null)
		{
			for (int i = 0; i < objectCount; i++)
			{
				objects[i] = null;
			}
			objects = null;
		}
		objectRefs = null;
		objectFrames = null;
	}

	public static void render(Graphics g, int camX, int camY)
	{
		startRow = (camY / tileHeight);
		startCol = (camX / tileWidth);
		endRow = (startRow + visibleRows);
		endCol = (startCol + visibleCols);
		offsetX = -(camX % tileWidth);
		offsetY = -(camY % tileHeight);

		// Buffer cells repeat every bufferWidth and bufferHeight pixels, so the view's top-left in
		// the buffer is the camera position modulo those sizes.
		int startX = camX % bufferWidth;
		int startY = camY % bufferHeight;
		int endX = (camX + Screen.screenWidth) % bufferWidth;
		int endY = (camY + viewHeight) % bufferHeight;
		// Only a pending full refresh is drawn here, and the flag is then cleared. Tiles that
		// scroll into view reach the buffer only through further updateWindow calls.
		if (needsRefresh)
		{
			updateWindow(camX, camY, needsRefresh);
			needsRefresh = (!needsRefresh);
		}
		// A view that wraps past a buffer edge is split into two or four copies. For example,
		// bufferWidth 192 and camX 100 give startX 100 and endX 84, so 92 columns come from x 100
		// and 84 come from x 0.
		if (endX > startX)
		{
			if (endY > startY)
			{
				blitBuffer(g, startX, startY, Screen.screenWidth, viewHeight, 0, 0);
			}
			else
			{
				blitBuffer(g, startX, startY, Screen.screenWidth, viewHeight - endY, 0, 0);
				blitBuffer(g, startX, 0, Screen.screenWidth, endY, 0, viewHeight - endY);
			}
		}
		else if (endY > startY)
		{
			blitBuffer(g, startX, startY, Screen.screenWidth - endX, viewHeight, 0, 0);
			blitBuffer(g, 0, startY, endX, viewHeight, Screen.screenWidth - endX, 0);
		}
		else
		{
			blitBuffer(g, startX, startY, Screen.screenWidth - endX, viewHeight - endY, 0, 0);
			blitBuffer(g, startX, 0, Screen.screenWidth - endX, endY, 0, viewHeight - endY);
			blitBuffer(g, 0, startY, endX, viewHeight - endY, Screen.screenWidth - endX, 0);
			blitBuffer(g, 0, 0, endX, endY, Screen.screenWidth - endX, viewHeight - endY);
		}
		Game.drawWorld(g, camX, camY, 0);
		drawAnimations(g);
	}

	private static void createBuffer()
	{
		// The buffer is at least one tile larger than the view in each axis, so new tiles can be
		// drawn before they show. 16-pixel tiles give a 192 by 352 buffer.
		int newW = Screen.screenWidth % tileWidth == 0 ? Screen.screenWidth + tileWidth : (Screen.screenWidth / tileWidth + 2) * tileWidth;
		int newH = viewHeight % tileHeight == 0 ? viewHeight + (tileHeight << 1) : (viewHeight / tileHeight + 2) * tileHeight;
		// The buffer is rebuilt when either size changes.
		if (newW != bufferWidth || newH != bufferHeight)
		{
			bufferWidth = newW;
			bufferHeight = newH;
			buffer = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = buffer.getGraphics();
		}
	}

	public static void releaseBuffer()
	{
		bufferGraphics = null;
		buffer = null;
	}

	public static void updateWindow(int camX, int camY, boolean firstTime)
	{
		int startCol = camX / tileWidth;
		// Both window ends are inclusive, as drawCells expects.
		int endCol = startCol + (Screen.screenWidth + tileWidth - 1) / tileWidth;

		int startRow = camY / tileHeight;
		int endRow = startRow + viewHeight / tileHeight + 1;

		if (firstTime)
		{
			drawCells(startCol, startRow, endCol, endRow);
			lastStartCol = startCol;
			lastEndCol = endCol;
			lastStartRow = startRow;
			lastEndRow = endRow;
		}
		if (lastStartCol != startCol || lastEndCol != endCol)
		{
			int i, j;
			// Scrolling forward draws only the columns after the old end, and scrolling back draws
			// only those before the old start, so 0..11 moving to 1..12 draws column 12.
			if (lastStartCol < startCol)
			{
				i = lastEndCol + 1;
				j = endCol;
			}
			else
			{
				i = startCol;
				j = lastStartCol - 1;
			}

			drawCells(i, startRow, j, endRow);
			lastStartCol = startCol;
			lastEndCol = endCol;
		}
		if (lastStartRow != startRow || lastEndRow != endRow)
		{
			int i, j;
			if (lastStartRow < startRow)
			{
				i = lastEndRow + 1;
				j = endRow;
			}
			else
			{
				i = startRow;
				j = lastStartRow - 1;
			}

			drawCells(startCol, i, endCol, j);
			lastStartRow = startRow;
			lastEndRow = endRow;
		}
	}

	private static void drawCells(int startCol, int startRow, int endCol, int endRow)
	{
		if (startCol < 0) startCol = 0;
		if (startRow < 0) startRow = 0;

		// The window is clamped to the map, so no cell outside it is read.
		if (endCol >= mapWidth) endCol = mapWidth - 1;
		if (endRow >= mapHeight) endRow = mapHeight - 1;
		int row = startRow;

		for (int y = startRow * tileHeight % bufferHeight; row <= endRow;)
		{
			int col = startCol;

			for (int x = startCol * tileWidth % bufferWidth; col <= endCol;)
			{
				int tileIndex;
				// The ground byte selects a tileLookup pair, which selects a tileSprites pair. The
				// value 255 draws nothing and leaves the cell's earlier buffer content in place.
				if ((tileIndex = groundTiles[(mapWidth * row + col)] & 0xFF) != 255)
				{
					int tileDataIdx = tileLookup[(tileIndex << 1)] & 0xFF;
					int transform = tileLookup[((tileIndex << 1) + 1)] & 0xFF;
					tileDataIdx <<= 1;
					int sprIdx = tileSprites[(tileDataIdx++)] & 0xFF;
					int frameIdx = tileSprites[tileDataIdx] & 0xFF;
					sprites[sprIdx].draw(bufferGraphics, frameIdx, x, y, 20, transform, true);
				}
				if ((x += tileWidth) >= bufferWidth) x -= bufferWidth;
				col++;
			}
			if ((y += tileHeight) >= bufferHeight) y -= bufferHeight;
			row++;
		}
	}

	private static void blitBuffer(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY)
	{
		// Clipping to the destination and offsetting the whole buffer shows only the source
		// rectangle there, and the clip is then reset to the full view.
		g.setClip(destX, destY, width, height);
		g.drawImage(buffer, destX - srcX, destY - srcY, 20);
		g.setClip(0, 0, Screen.screenWidth, viewHeight);
	}
}
