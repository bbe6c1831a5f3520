/*
 * Reads the level tables from the /bin/flyer.bin resource into static arrays in one pass. The
 * frame, actor, trigger, tile and sound blocks lie back to back, so they must be read in exactly
 * this order for each block to start where the previous one ended. Each block is a big-endian
 * short count followed by its entries. A read failure is printed, and the tables not yet assigned
 * keep their earlier values.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class LevelData
{
	public static short[][][] frames;
	public static short[][][] actors;
	public static short[][] tileData;
	public static short[][][] sounds;

	public static void load()
	{
		InputStream is = null;
		try
		{
			is = "".getClass().getResourceAsStream("/bin/flyer.bin");
			DataInputStream dis = new DataInputStream(is);
			frames = readFrames(dis);
			actors = readActors(dis);
			// The trigger block is read only to move the stream past it, and its result is not
			// stored.
			readTriggers(dis);
			tileData = readTileData(dis);
			sounds = readSounds(dis);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try { is.close(); } catch (Exception e) { }
		}
	}

	/**
	 * Builds a ragged table: a short group count, then for each group a short record count and
	 * that many records of four shorts.
	 */
	private static short[][][] readFrames(DataInputStream dis)
		throws Exception
	{
		short[][][] arr = new short[dis.readShort()][][];

		for (int i = 0; i < arr.length; i++)
		{
			short[][] arr2 = new short[dis.readShort()][];
			for (int j = 0; j < arr2.length; j++)
			{
				short[] arr3 = new short[4];

				arr3[0] = dis.readShort();
				arr3[1] = dis.readShort();
				arr3[2] = dis.readShort();
				arr3[3] = dis.readShort();

				arr2[j] = arr3;
			}
			arr[i] = arr2;
		}

		return arr;
	}

	private static short[][][] readActors(DataInputStream dis)
		throws Exception
	{
		short[][][] arr = new short[dis.readShort()][][];

		for (int i = 0; i < arr.length; i++)
		{
			short[][] arr2 = new short[dis.readShort()][];
			for (int j = 0; j < arr2.length; j++)
			{
				// Each actor record holds fourteen shorts in stream order, and slot 4 is converted
				// below.
				short[] arr3 = new short[14];

				arr3[0] = dis.readShort();
				arr3[1] = dis.readShort();
				arr3[2] = dis.readShort();
				arr3[3] = dis.readShort();

				arr3[4] = dis.readShort();
				// Slot 4 arrives in degrees. Negative values are moved into 0..359, then the value
				// is rescaled to a 256-step circle and reversed. For example, 90 gives 64 and is
				// stored as 192, and -90 becomes 270, then 192, and is stored as 64.
				if (arr3[4] < 0) arr3[4] += 360;
				arr3[4] = ((short)(arr3[4] * 256 / 360));
				arr3[4] = ((short)(256 - arr3[4]));

				arr3[5] = dis.readShort();
				arr3[6] = dis.readShort();
				arr3[7] = dis.readShort();
				arr3[8] = dis.readShort();
				arr3[9] = dis.readShort();

				arr3[10] = dis.readShort();
				arr3[11] = dis.readShort();
				arr3[12] = dis.readShort();
				arr3[13] = dis.readShort();

				arr2[j] = arr3;
			}
			arr[i] = arr2;
		}

		return arr;
	}

	private static short[][][] readTriggers(DataInputStream dis)
		throws Exception
	{
		short[][][] arr = new short[dis.readShort()][][];

		for (int i = 0; i < arr.length; i++)
		{
			short[][] arr2 = new short[dis.readShort()][];
			for (int j = 0; j < arr2.length; j++)
			{
				short[] arr3 = new short[5];

				arr3[0] = dis.readShort();
				arr3[1] = dis.readShort();
				arr3[2] = dis.readShort();
				arr3[3] = dis.readShort();
				arr3[4] = dis.readShort();

				arr2[j] = arr3;
			}
			arr[i] = arr2;
		}

		return arr;
	}

	private static short[][] readTileData(DataInputStream dis)
		throws Exception
	{
		short[][] arr = new short[dis.readShort()][];

		for (int i = 0; i < arr.length; i++)
		{
			// The short gives half the row length: n is followed by 2n signed bytes, each widened
			// to a short, so byte 0xFF is stored as -1.
			short[] arr2 = new short[dis.readShort() << 1];
			for (int j = 0; j < arr2.length; j++)
			{
				arr2[j] = dis.readByte();
			}
			arr[i] = arr2;
		}

		return arr;
	}

	private static short[][][] readSounds(DataInputStream dis)
		throws Exception
	{
		short[][][] arr = new short[dis.readShort()][][];

		for (int i = 0; i < arr.length; i++)
		{
			short[][] arr2 = new short[dis.readShort()][];
			for (int j = 0; j < arr2.length; j++)
			{
				System.out.println("");

				short[] arr3 = new short[3];

				arr3[0] = dis.readShort();
				arr3[1] = dis.readShort();
				arr3[2] = dis.readShort();

				arr2[j] = arr3;
			}
			arr[i] = arr2;
		}

		return arr;
	}
}
