/*
 * Holds pieces cut from one PNG per group, where each group also carries several palettes. A frame
 * is made by writing one palette into the group's PNG bytes, refreshing that chunk's CRC and
 * decoding the result. selectFrame decodes a frame on first use and caches it in frameImages, and
 * it drops a group's raw bytes once all of its frames are cached. draw cuts piece idx out of the
 * current image using positions and sizes.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	/**
	 * This is the number of pieces; sizes and positions keep one pair per piece, starting at index
	 * idx*2.
	 */
	private short count;
	private short[] sizes;
	private short[] positions;

	private byte groupCount;
	private byte[] frameCounts;
	private short[] frameSizes;
	private byte[][] palettes;
	private byte[][] pngData;
	private Image[][] frameImages;
	private Image[][] paletteImages;

	private int curGroup;
	private int curFrame;
	private byte curFrameCount;
	private short curFrameSize;
	private byte[] curPalettes;
	private byte[] curPng;
	private Image curImage;
	private Image[] curImages;

	private boolean preloaded;

	private void selectFrame(int group, int frame)
	{
		// Repeating a selection costs nothing, and load sets both indexes to -1 so that its first
		// call always gets past this test.
		if (group == curGroup && frame == curFrame) return;
		if (group < 0 || group >= groupCount) throw new IllegalArgumentException("ContractionMLG->setImage():Image index is illegal!");
		boolean groupChanged = false;
		if (group != curGroup)
		{
			groupChanged = true;
			curGroup = group;
			curFrameCount = frameCounts[curGroup];
			if (!preloaded)
			{
				curFrameSize = frameSizes[curGroup];
				curPalettes = palettes[curGroup];
				curPng = pngData[curGroup];
			}
		}

		if (frame < 0 || frame >= curFrameCount) throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
		if (frame != curFrame || groupChanged)
		{
			curFrame = frame;
			curImage = null;

			// In preloaded mode no single image is kept, and draw takes per-piece images from this
			// group's paletteImages.
			if (preloaded)
			{
				curImages = paletteImages[curGroup];
				return;
			}
			if (frameImages[curGroup][curFrame] != null)
			{
				curImage = frameImages[curGroup][curFrame];
				return;
			}
			// The palette is patched into the shared PNG bytes in place, so each decode overwrites
			// the colours of the previous one.
			applyPalette(curPng, curPalettes, curFrame, curFrameSize);
			frameImages[curGroup][curFrame] = Image.createImage(pngData[curGroup], 0, pngData[curGroup].length);
			curImage = frameImages[curGroup][curFrame];
			// The raw bytes are kept while any frame of the group is undecoded; after that, later
			// selections use only the cache.
			for (int i = 0; i < curFrameCount; i++)
			{
				if (frameImages[curGroup][i] == null) return;
			}
			palettes[curGroup] = null;
			pngData[curGroup] = null;
		}
	}

	private static void applyPalette(byte[] pngData, byte[] pltData, int idx, int size)
	{
		// Scanning starts after the 8-byte PNG signature and moves one chunk at a time. Each chunk
		// is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, so the step is 12 plus the
		// length.
		int off = 8;
		int len;
		while (true)
		{
			len = ((pngData[off] & 0xFF) << 24) + ((pngData[(off + 1)] & 0xFF) << 16) +
				((pngData[(off + 2)] & 0xFF) << 8) + (pngData[(off + 3)] & 0xFF);
			if (pngData[(off + 4)] == 80 && pngData[(off + 5)] == 76 && pngData[(off + 6)] == 84 && pngData[(off + 7)] == 69) break;
			off += 12 + len;
		}
		// Palette idx starts at idx*size, so size 48 and idx 2 start copying at offset 96. The CRC
		// covers the type and the data, so it starts at off+4 and spans len+4 bytes.
		System.arraycopy(pltData, idx * size, pngData, off + 8, len);
		writeCrc(pngData, off + 4, len + 4);
	}

	private static int[] crcTable;

	/**
	 * Fills the 256-entry table for the reflected CRC-32 used by PNG, and writeCrc builds it on
	 * first use.
	 */
	private static void buildCrcTable()
	{
		crcTable = new int[256];
		for (int i = 0; i < 256; i++)
		{
			int val = i;
			for (int j = 0; j < 8; j++)
			{
				val = (val & 0x1) == 1 ? 0xEDB88320 ^ val >>> 1 : val >>> 1;
			}
			crcTable[i] = val;
		}
	}

	private static void writeCrc(byte[] data, int start, int len)
	{
		int crc = 0xFFFFFFFF;
		int end = start + len;
		if (crcTable == null) buildCrcTable();
		for (int i = start; i < end; i++)
		{
			crc = crcTable[(crc ^ data[i]) & 0xFF] ^ crc >>> 8;
		}
		crc ^= 0xFFFFFFFF;
		// The finished CRC is stored big-endian in the four bytes just after the covered range.
		data[end] = ((byte)((crc & 0xFF000000) >> 24));
		data[(end + 1)] = ((byte)((crc & 0xFF0000) >> 16));
		data[(end + 2)] = ((byte)((crc & 0xFF00) >> 8));
		data[(end + 3)] = ((byte)(crc & 0xFF));
	}

	public final short getKey()
	{
		// Packs the low bytes of group and frame into one short, so group 2 with frame 3 gives
		// 0x0203, which is 515.
		return (short)((curGroup & 0xFF) << 8 | curFrame & 0xFF);
	}

	/**
	 * With no single image, the piece comes from curImages; otherwise it is cut from curImage at
	 * its position, with sizes giving its size.
	 */
	public final void draw(Graphics g, int idx, int x, int y, int anchor, int flip, boolean border)
	{
		short srcX;
		short srcY;
		Image img;
		if (curImage == null)
		{
			// Per-piece images are laid out frame by frame, with count pieces per frame.
			img = curImages[(idx + count * curFrame)];
			Game.drawImage(g, img, 0, 0, sizes[(idx << 1)], sizes[((idx << 1) + 1)], x, y, anchor, flip, border);
		}
		else
		{
			srcX = positions[(idx << 1)];
			srcY = positions[((idx << 1) + 1)];
			img = curImage;
			Game.drawImage(g, img, srcX, srcY, sizes[(idx << 1)], sizes[((idx << 1) + 1)], x, y, anchor, flip, border);
		}
	}

	public final int getWidth(int idx)
	{
		return sizes[(idx << 1)];
	}

	public final int getHeight(int idx)
	{
		return sizes[((idx << 1) + 1)];
	}

	/**
	 * Stream order: count, count (width, height) pairs of sizes, count (x, y) pairs of positions,
	 * then per group its frame count, frame size, the palette bytes, an int length and the PNG
	 * bytes.
	 */
	public static SpriteSheet load(DataInputStream is) throws Exception
	{
		SpriteSheet data = new SpriteSheet();
		data.count = is.readShort();
		data.sizes = new short[data.count << 1];
		for (int i = 0; i < data.count; i++)
		{
			data.sizes[(i << 1)] = is.readShort();
			data.sizes[((i << 1) + 1)] = is.readShort();
		}
		data.positions = new short[data.count << 1];
		for (int i = 0; i < data.count; i++)
		{
			data.positions[(i << 1)] = is.readShort();
			data.positions[((i << 1) + 1)] = is.readShort();
		}

		data.groupCount = is.readByte();
		data.frameCounts = new byte[data.groupCount];
		data.frameSizes = new short[data.groupCount];
		data.palettes = new byte[data.groupCount][];
		data.pngData = new byte[data.groupCount][];
		data.frameImages = new Image[data.groupCount][];
		data.paletteImages = new Image[data.groupCount][];
		for (int i = 0; i < data.groupCount; i++)
		{
			data.frameCounts[i] = is.readByte();
			data.frameImages[i] = new Image[data.frameCounts[i]];
			data.frameSizes[i] = is.readShort();
			data.palettes[i] = new byte[data.frameCounts[i] * data.frameSizes[i]];
			is.readFully(data.palettes[i]);
			int pngLength = is.readInt();
			data.pngData[i] = new byte[pngLength];
			is.readFully(data.pngData[i]);
			data.paletteImages[i] = new Image[data.count * data.frameCounts[i]];
		}
		// Setting both indexes to -1 makes selectFrame(0, 0) decode group 0, frame 0.
		data.curFrame = -1;
		data.curGroup = -1;
		data.selectFrame(0, 0);
		return data;
	}

	/**
	 * Drops all tables and images, so the sheet must not be drawn or selected afterwards.
	 */
	public final void release()
	{
		sizes = null;
		positions = null;
		frameCounts = null;
		frameSizes = null;
		palettes = null;
		pngData = null;
		frameImages = null;
		paletteImages = null;
		curPalettes = null;
		curPng = null;
		curImage = null;
		curImages = null;
	}
}
