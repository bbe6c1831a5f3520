/*
 * Holds one animation pack read from a stream: sprite sheets, a table of drawable parts, frames
 * built from groups of parts, and animations made of timed subframes. load fills every table in a
 * fixed order, and sizes each one from the count read just before it. paint turns an animation and
 * subframe into a frame through frameBase and frameEntries, then draws each of the frame's parts
 * with its own offset and transform. getVectors maps the same frame to a 4-short rectangle,
 * advanceFrame steps the subframe counters that Actor keeps, and release drops the sheets and
 * tables.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class AnimPack
{
  /**
   * Number of parts in each frame.
   */
  private byte[] groupSizes;
  /**
   * Two shorts per subframe; in the first, bits 0-9 give the frame and bits 10-14 its duration in
   * ticks.
   */
  public short[] frameEntries;
  public short subframeCount;
  private short[] vectorsB;
  private SpriteSheet[] parts;
  private byte[] extraData;
  private short frameCount;
  private short dataCount;
  private short[] vectorsA;
  private short extraCount;
  /**
   * Subframe count of each animation, which advanceFrame uses to wrap.
   */
  public byte[] subFlags;
  /**
   * For each atlas index, bits 13-15 hold the sheet and bits 0-12 the image within that sheet.
   */
  private short[] partRefs;
  private short[] groupOffsets;
  /**
   * Start of each animation's subframe pairs in frameEntries.
   */
  public short[] frameBase;
  private short countB;
  private byte[] mapBytes;
  private byte[] subIndices;
  private short[] cachedValues;
  private short entryCount;
  private short partIndexCount;
  public short partCount;
  /**
   * Parts of all frames; a frame's run starts at groupOffsets[frame].
   */
  private int[] packedData;
  private short countA;
  /**
   * Shared output buffers for getVectors, reused by every pack.
   */
  private static short[] scratchA = new short[4];
  private static short[] scratchB = new short[4];

  public final void paint(Graphics g, int index, int idx, int x, int y, boolean mirror)
  {
    // idx << 1 steps over the pairs, and the low 10 bits pick the frame.
    int entry = this.frameEntries[(this.frameBase[index] + (idx << 1))] & 0x3FF;
    int part = 0;
    while (part < this.groupSizes[entry])
    {
      int baseIndex = this.groupOffsets[entry] + part;

      // packed part: mode in bits 28-30, atlas index in 18-27, signed 9-bit dx in 9-17 and dy in 0-8
      int atlasIndex = this.packedData[baseIndex] >> 18 & 0x3FF;
      int dx = this.packedData[baseIndex] >> 9 & 0x1FF;
      int dy = this.packedData[baseIndex] & 0x1FF;
      int mode = this.packedData[baseIndex] >> 28 & 0x7;
      // Sign-extends the 9-bit offsets: 0x1F0 (496) becomes -16.
      if ((dx & 0x100) != 0) {
        dx |= -512;
      }
      if ((dy & 0x100) != 0) {
        dy |= -512;
      }
      // indices from 700 on refer to the shared pack 0
      AnimPack ap;
      if (atlasIndex < 700) {
        ap = this;
      } else {
        ap = Actor.packs[0];
        atlasIndex -= 700;
      }
      int sheetIndex = ap.partRefs[atlasIndex] >> 13 & 0x7;
      int frameOffset = ap.partRefs[atlasIndex] & 0x1FFF;
      if (mirror)
      {
        // Mirroring swaps each transform with its horizontal flip.
        if (mode == 0)
          mode = 4;
        else if (mode == 4)
          mode = 0;
        else if (mode == 2)
          mode = 5;
        else if (mode == 5)
          mode = 2;
        else if (mode == 1)
          mode = 6;
        else if (mode == 3)
          mode = 7;
        else if (mode == 6)
          mode = 1;
        else if (mode == 7) {
          mode = 3;
        }
        // Modes 1, 3, 6 and 7 are rotated, so the image width is given by getHeight; the offset
        // is reflected about x around the part's width.
        if ((mode == 1) || (mode == 3) || (mode == 6) || (mode == 7))
          dx = -dx - ap.parts[sheetIndex].getHeight(frameOffset);
        else
          dx = -dx - ap.parts[sheetIndex].getWidth(frameOffset);
      }
      // 20 is Graphics.TOP | Graphics.LEFT, so x + dx, y + dy is the part's top-left corner.
      ap.parts[sheetIndex].draw(g, frameOffset, x + dx, y + dy, 20, mode, false);
      part++;
    }
  }

  /**
   * Fills the key cache once from each sheet; every call returns a new copy, so callers cannot
   * change the cache.
   */
  private short[] cacheParts() {
    if (this.cachedValues == null) {
      this.cachedValues = new short[this.partCount];
      for (int i = 0; i < this.partCount; i++)
        this.cachedValues[i] = this.parts[i].getKey();
    }
    short[] copy = new short[this.cachedValues.length];
    System.arraycopy(this.cachedValues, 0, copy, 0, this.cachedValues.length);
    return copy;
  }

  /**
   * mapBytes holds two bytes per frame: a rectangle index into vectorsA and one into vectorsB,
   * with each rectangle four shorts long. Example: a first byte of 3 copies vectorsA[12..15]. The
   * returned array is static and shared, so the next call of the same kind overwrites it; any
   * other resourceIndex returns null.
   */
  public final short[] getVectors(byte resourceIndex, int entryIndex, int subIndex) {
    int entry = this.frameEntries[(this.frameBase[entryIndex] + (subIndex << 1))] & 0x3FF;
    int offset = 0;
    switch (resourceIndex) {
    case 1:
      offset = (this.mapBytes[(entry << 1)] & 0xFF) << 2;
      System.arraycopy(this.vectorsA, offset, scratchB, 0, 4);
      return scratchB;
    case 2:
      offset = (this.mapBytes[((entry << 1) + 1)] & 0xFF) << 2;
      System.arraycopy(this.vectorsB, offset, scratchA, 0, 4);
      return scratchA;
    }

    return null;
  }

  /**
   * counters[1] counts ticks on the current subframe and moves on when it reaches that subframe's
   * duration; counters[0] wraps to 0 after subFlags[animIndex] subframes. With duration 2 and 3
   * subframes, successive calls give (0,1), (1,0), (1,1), (2,0), (2,1), (0,0). A duration of 0 or
   * 1 advances on every call.
   */
  public final void advanceFrame(short animIndex, short[] counters) {
    counters[1]++;
    if (counters[1] < (this.frameEntries[(this.frameBase[animIndex] + (counters[0] << 1))] >> 10 & 0x1F))
      return;
    counters[1] = 0;
    counters[0]++;
    if (counters[0] < this.subFlags[animIndex])
      return;
    counters[0] = 0;
  }

  public static AnimPack load(DataInputStream s)
    throws Exception
  {
    AnimPack pack = new AnimPack();
    // Read as a signed byte, so a stream value above 127 gives a negative count and the array
    // allocation throws.
    pack.partCount = s.readByte();
    pack.parts = new SpriteSheet[pack.partCount];
    for (int index = 0; index < pack.partCount; index++)
      pack.parts[index] = SpriteSheet.load(s);
    pack.partIndexCount = s.readShort();
    pack.partRefs = new short[pack.partIndexCount];
    for (int index = 0; index < pack.partIndexCount; index++)
      pack.partRefs[index] = s.readShort();
    pack.frameCount = s.readShort();
    pack.mapBytes = new byte[pack.frameCount << 1];
    s.readFully(pack.mapBytes);
    pack.groupSizes = new byte[pack.frameCount];
    s.readFully(pack.groupSizes);
    // Holds frameCount + 1 offsets, one more than groupSizes.
    pack.groupOffsets = new short[pack.frameCount + 1];
    for (int index = 0; index < pack.groupOffsets.length; index++)
      pack.groupOffsets[index] = s.readShort();
    pack.dataCount = s.readShort();
    pack.packedData = new int[pack.dataCount];

    for (int index = 0; index < pack.dataCount; index++)
      pack.packedData[index] = s.readInt();
    pack.subframeCount = s.readShort();
    pack.subIndices = new byte[pack.subframeCount];
    s.readFully(pack.subIndices);
    pack.subFlags = new byte[pack.subframeCount];
    s.readFully(pack.subFlags);
    // Likewise holds subframeCount + 1 entries.
    pack.frameBase = new short[pack.subframeCount + 1];
    for (int index = 0; index < pack.frameBase.length; index++)
      pack.frameBase[index] = s.readShort();
    pack.entryCount = s.readShort();
    // entryCount pairs of two shorts each.
    pack.frameEntries = new short[pack.entryCount << 1];
    for (int index = 0; index < pack.frameEntries.length; index++)
      pack.frameEntries[index] = s.readShort();
    pack.countA = s.readShort();
    pack.countB = s.readShort();
    pack.vectorsA = new short[pack.countA << 2];
    pack.vectorsB = new short[pack.countB << 2];
    for (int index = 0; index < pack.vectorsA.length; index++)
      pack.vectorsA[index] = s.readShort();
    for (int index = 0; index < pack.vectorsB.length; index++)
      pack.vectorsB[index] = s.readShort();
    pack.extraCount = s.readShort();
    // Five bytes per extra record.
    pack.extraData = new byte[pack.extraCount * 5];
    s.readFully(pack.extraData);
    // Builds the key cache now, while the sheets are loaded.
    pack.cacheParts();
    return pack;
  }

  /**
   * Releases every sheet and drops the tables, so paint, getVectors and advanceFrame hit a null
   * reference afterwards; frameBase, groupOffsets and the key cache are kept.
   */
  public final void release()
  {
    if (this.parts != null)
    {
      for (int i = 0; i < this.parts.length; i++)
        this.parts[i].release();
      this.parts = null;
    }
    this.partRefs = null;
    this.mapBytes = null;
    this.groupSizes = null;
    this.packedData = null;
    this.subIndices = null;
    this.subFlags = null;
    this.frameEntries = null;
    this.vectorsA = null;
    this.vectorsB = null;
    this.extraData = null;
  }
}
