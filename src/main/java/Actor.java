/*
 * Holds an on-screen object's state in a short array and drives its animation, path playback,
 * scrolling, triggers and attached sprite effects. init copies the loaded fields into state and
 * registers the actor with Game. Subclasses implement tick and refresh, and setAction and
 * setVariant call refresh after changing the fields it reads. The static packs table is indexed by
 * state[6], state[7] is the animation and frameTimer holds its subframe and tick counters; paint2,
 * advanceFrame and the vertex methods all read these. Position sits in state[8] and state[9],
 * written by setPosition, applyScroll and moveAlongPath.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor
{
  /**
   * Indexed by state[6]; slot 0 is also the shared pack that AnimPack.paint uses for atlas indices
   * from 700 up.
   */
  public static AnimPack[] packs;
  public byte[][] tables;
  public byte[][] data;
  public Vector events = new Vector();
  public short loop = 0;
  public byte[] buffer;
  public int index;
  public static byte mode;
  public int keyIndex;
  public int keyPos = 0;
  /**
   * Eight directions spaced 32 apart on a 256-step circle, with index 0 at angle 0.
   */
  public static final short[] ANGLES = { 0, 32, 64, 96, 128, 160, 192, 224 };
  public boolean done;
  /**
   * Fixed pool of 20 slots; a null slot is free, and a slot's index is the id that addEffect
   * returns.
   */
  public SpriteEffect[] effects = new SpriteEffect[20];
  /**
   * [0] is the current subframe of the animation and [1] the ticks spent on it;
   * AnimPack.advanceFrame updates both.
   */
  public short[] frameTimer = new short[2];
  public short[] state;
  public short frame;
  /**
   * Reused by getBounds on every call.
   */
  public short[] bounds = new short[4];
  public short kind;

  public void init(short[] state) {
    initWithSize(state, 19);
  }

  /**
   * Allocates n shorts but copies at most 19 from fields, so n must be at least the copied count
   * or arraycopy throws; the remaining slots start at zero.
   */
  public final void initWithSize(short[] fields, int n) {
    this.state = new short[n];
    System.arraycopy(fields, 0, this.state, 0, fields.length < 19 ? fields.length : 19);
    Game.registerActor(this);
  }

  public final void setFlag(int bits) {
    this.state[2] = (short)(this.state[2] | bits);
  }

  public final void clearFlag(int bits) {
    // bits ^ 0xFFFFFFFF is ~bits, so only the given bits are cleared.
    this.state[2] = (short)(this.state[2] & (bits ^ 0xFFFFFFFF));
  }

  public final boolean hasFlag(int bits) {
    return (this.state[2] & bits) != 0;
  }

  /**
   * Bit 4 of the flag word marks the actor active; moveAlongPath clears it for keys with flag 2 or
   * 4, and whenever path time is before the first key.
   */
  public final boolean isSuspended() {
    return !hasFlag(4);
  }

  public static final boolean hasTileFlag(int tileIndex, int flag) {
    return (Game.classFlags[tileIndex] & flag) != 0;
  }

  public final boolean hasClassFlag(int bits) {
    return hasTileFlag(this.state[0], bits);
  }

  /**
   * Uses subframe 0 of animation 0 rather than the current frame; the result is AnimPack's shared
   * scratch array, moved in place.
   */
  public final short[] getTransformedFrame() {
    short[] verts = packs[this.state[6]].getVectors((byte)1, 0, 0);
    Geometry.moveRect(verts, this.state[8], this.state[9]);
    return verts;
  }

  /**
   * Runs only when state[5] is non-negative and the trigger has not finished; returns done as
   * Game.runTrigger leaves it.
   */
  public final boolean tryTrigger() {
    if ((this.state[5] > -1) && (!this.done)) {
      Game.runTrigger(this);
      return this.done;
    }
    return false;
  }

  public final void applyScroll() {
    // Moves up by scrollStep only on ticks that are a multiple of scrollInterval: with interval 3,
    // ticks 0, 3 and 6 move. The interval check keeps the modulo from dividing by zero.
    if ((Game.scrollMode > 0) && (Game.scrollInterval >= 1) && (Game.tickCount % Game.scrollInterval == 0)) {
      setPosition(this.state[8], (short)(this.state[9] - Game.scrollStep));
    }
  }

  public abstract boolean tick();

  public final void moveAlongPath()
  {
    // each path key is 9 bytes: time at 0, frame at 2, x at 4, y at 6, flags at 8
    byte[] data = Game.paths[Game.sceneIndex][this.keyIndex];
    int count = data.length / 9;

    int off;
    // Walks keyPos back or forward until pathTime equals a key's time or falls inside a segment;
    // keyPos persists between calls, so each call starts from the last key found.
    while (true)
    {
      off = this.keyPos * 9;
      byte flags = data[(off + 8)];
      if (Game.pathTime == Game.toShort(data[off], data[(off + 1)]))
      {
        // Keys apply only on every third path tick, because pathTick runs three times finer than
        // key times.
        if (Game.pathTick % 3 == 0)
        {
          if (((flags & 0x2) == 2) || ((flags & 0x4) == 4))
            clearFlag(4);
          else {
            setFlag(4);
          }
          if ((flags & 0x8) == 8)
          {
            // Flag 8 ends playback by setting keyIndex to -1, and the return skips interpolation.
            this.keyIndex = -1;
            return;
          }
          int n = data[(off + 2)] & 0xFF;
          this.state[8] = Game.toShort(data[(off + 4)], data[(off + 4 + 1)]);
          this.state[9] = Game.toShort(data[(off + 6)], data[(off + 6 + 1)]);
          setFrame((short)n);
        }
        break;
      }
      // Stop when time is past the last key, or strictly between this key and the next; the
      // last-key test comes first, so at the final key no following key is read.
      if ((Game.pathTime > Game.toShort(data[(data.length - 9)], data[(data.length - 9 + 1)])) || ((Game.pathTime > Game.toShort(data[off], data[(off + 1)])) && (Game.pathTime < Game.toShort(data[(off + 9)], data[(off + 9 + 1)]))))
      {
        break;
      }
      if (Game.pathTime < Game.toShort(data[off], data[(off + 1)])) {
        // Time is before this key, so step back; before the first key the actor is deactivated and
        // keyPos is reset to 0.
        this.keyPos -= 1;
        if (this.keyPos < 0) {
          clearFlag(4);
          this.keyPos = 0;
          return;
        }
        continue;
      }
      if (Game.pathTime >= Game.toShort(data[(off + 9)], data[(off + 9 + 1)]))
      {
        this.keyPos += 1;
      }
    }

    // interpolate the position between the current key and the next one
    if (this.keyPos < count - 1) {
      short keyX = Game.toShort(data[(off + 4)], data[(off + 4 + 1)]);
      short keyY = Game.toShort(data[(off + 6)], data[(off + 6 + 1)]);
      short nextX = Game.toShort(data[(off + 4 + 9)], data[(off + 4 + 9 + 1)]);
      short nextY = Game.toShort(data[(off + 6 + 9)], data[(off + 6 + 9 + 1)]);
      // Times are scaled by 3 to match pathTick. Example: keys at times 10 and 12 with x 0 and 60
      // give a segment of 6; at pathTick 33, elapsed is 3 and x becomes 0 + 60 * 3 / 6 = 30. This
      // also runs after an exact match, replacing the snapped position whenever a next key exists.
      int segment = (Game.toShort(data[(off + 9)], data[(off + 9 + 1)]) - Game.toShort(data[off], data[(off + 1)])) * 3;
      int elapsed = Game.pathTick - Game.toShort(data[off], data[(off + 1)]) * 3;
      this.state[8] = ((short)(keyX + (nextX - keyX) * elapsed / segment));
      this.state[9] = ((short)(keyY + (nextY - keyY) * elapsed / segment));
    }
  }

  /**
   * Draws the current animation at the given point, not at state[8] and state[9]. A negative pack
   * or animation draws nothing, and any exception is caught and ignored.
   */
  public void paint2(Graphics graphics, int x, int y) {
    try
    {
      short pack;
      if ((pack = this.state[6]) < 0) return;
      AnimPack animPack;
      if ((animPack = packs[pack]) == null)
      {
        System.out.println(">>paint(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=" + this.state[1] + "\n\tclassID=" + this.state[0]);

        return;
      }
      if (this.state[7] < 0) return;
      animPack.paint(graphics, this.state[7], this.frameTimer[0], x, y, false);
    }
    catch (Exception ex) {
    }
  }

  public abstract void refresh();

  public void onEvent(int eventType)
  {
  }

  /**
   * refresh is the subclass hook that reacts to the new action, and it runs after frame has been
   * reset to 0.
   */
  public final void setAction(short action) {
    this.state[3] = action;
    this.frame = 0;
    refresh();
  }

  /**
   * refresh runs only when the variant changes, so repeating the same value does nothing.
   */
  public final void setVariant(short variant) {
    if (this.state[14] != variant) {
      this.state[14] = variant;
      refresh();
    }
  }

  /**
   * Zeroing both counters restarts the animation at its first subframe, which also makes isAnimEnd
   * true.
   */
  public final void setFrame(short frame) {
    this.state[7] = frame;
    this.frameTimer[1] = 0;
    this.frameTimer[0] = 0;
  }

  /**
   * True right after setFrame, and again each time AnimPack.advanceFrame wraps past the last
   * subframe.
   */
  public final boolean isAnimEnd() {
    return (this.frameTimer[0] == 0) && (this.frameTimer[1] == 0);
  }

  public final void setPosition(short x, short y) {
    this.state[8] = x;
    this.state[9] = y;
  }

  public final void advanceFrame() {
    try
    {
      short pack = this.state[6];
      short frame = this.state[7];

      // Pack 0 is skipped here even though paint2 draws it, so its timer stays at zero.
      if ((pack <= 0) || (frame < 0))
        return;
      AnimPack animPack;
      if ((animPack = packs[pack]) == null) return;
      if (frame < 0) return;
      animPack.advanceFrame(frame, this.frameTimer);
    } catch (Exception ex) {
    }
  }

  public final short directionTo(int x, int y) {
    return directionOf(x - this.state[8], y - this.state[9]);
  }

  public static final short directionOf(int dx, int dy) {
    return angleToDirection(Geometry.angle(dx, dy));
  }

  // maps a 0..255 angle to one of the eight directions, or -1 if none is within 16
  public static final short angleToDirection(int angle)
  {
    // Scans from index 7 down, so an angle exactly 16 from two directions, such as 48, returns the
    // higher index (2). Differences above 128 wrap around: angle 250 is 6 from 0 and maps to 0.
    for (int i = 8; i > 0; ) {
      int diff = Math.abs(ANGLES[(--i)] - angle);
      if (diff > 128)
        diff = 256 - diff;
      if (diff <= 16)
        return (short)i;
    }
    return -1;
  }

  /**
   * Returns the same array on every call, so a caller that keeps it must copy it before the next
   * call.
   */
  public final short[] getBounds()
  {
    this.bounds[0] = this.state[10];
    this.bounds[1] = this.state[11];
    this.bounds[2] = this.state[12];
    this.bounds[3] = this.state[13];
    return this.bounds;
  }

  public final void clearEvents() {
    this.events.removeAllElements();
  }

  /**
   * Uses the current animation and subframe; the result is AnimPack's static scratch array, which
   * the next getVectors call overwrites.
   */
  public final short[] getCurrentVertices() {
    short[] verts = packs[this.state[6]].getVectors((byte)1, this.state[7], this.frameTimer[0]);
    Geometry.moveRect(verts, this.state[8], this.state[9]);
    return verts;
  }

  /**
   * Takes the first free slot and returns its index, or -1 when all 20 are in use.
   */
  public final int addEffect(short spriteIndex, short frameIndex, int x, int y, int offsetX, int offsetY, boolean fixed, byte repeat, int activeTick) {
    for (int i = 0; i < this.effects.length; i++) {
      if (this.effects[i] == null) {
        this.effects[i] = new SpriteEffect(spriteIndex, frameIndex, x, y, offsetX, offsetY, fixed, repeat, activeTick);

        return i;
      }
    }
    return -1;
  }

  /**
   * id must be in 0..19; unlike updateEffect, this method does not accept -1.
   */
  public final void removeEffect(int id) {
    if (this.effects[id] != null)
      this.effects[id] = null;
  }

  public final void updateEffect(int id, short spriteIndex, short frameIndex, int x, int y, boolean fixed, byte repeat) {
    if ((id != -1) && (this.effects[id] != null))
      this.effects[id].reset(spriteIndex, frameIndex, x, y, fixed, repeat);
  }

  /**
   * A draw that returns true frees its slot at once, so addEffect can reuse it.
   */
  public final void paintEffects(Graphics g, int x, int y, int tick) {
    for (int i = 0; i < this.effects.length; i++)
      if ((this.effects[i] != null) && 
        (this.effects[i].draw(g, x, y, tick)))
        removeEffect(i);
  }

  /**
   * Static form of getCurrentVertices for any pack, animation and subframe, returning the same
   * shared array.
   */
  public static final short[] transformFrame(short pack, short frame, short keyIndex, int x, int y)
  {
    short[] verts = packs[pack].getVectors((byte)1, frame, keyIndex);
    Geometry.moveRect(verts, x, y);
    return verts;
  }
}
