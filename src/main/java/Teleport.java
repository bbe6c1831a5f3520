/*
 * An actor that copies four extra values, slots 14 to 17, from its data. While Game.clock is below
 * state[9], each tick hands those values to Game, registers the actor through setTeleport and
 * returns true.
 */
import javax.microedition.lcdui.Graphics;

public final class Teleport extends Actor
{
	public final void init(short[] data)
	{
		super.initWithSize(data, 18);
		state[14] = data[14];
		state[15] = data[15];
		state[16] = data[16];
		state[17] = data[17];
	}

	public final void refresh()
	{
	}

	public final void paint2(Graphics g, int x, int y)
	{
	}

	public final boolean tick()
	{
		if (Game.clock < state[9])
		{
			Game.teleportX = state[14];
			Game.teleportY = state[15];
			Game.teleportFrame = state[16];
			Game.teleportFlag = state[17];
			Game.setTeleport(this);
			return true;
		}
		return false;
	}
}
