import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game canvas. Its thread runs the splash, then loads the stages and ticks them; everything the
 * actors read is static.
 */
public final class Game extends Canvas implements Runnable
{
	/**
	 * Ticks per minute; one tick lasts 60000 / frameCounter ms.
	 */
	public static int frameCounter = 1200;
	public static KeyInput input = new KeyInput();
	public static boolean soundEnabled;
	public static boolean fireFlag;
	public static boolean stageDone;
	public static int tickCount;
	public static int clock;
	public static int pathTick;
	public static int pathTime;
	public static int scrollX;
	public static int scrollY;
	public static int scrollMode = 1;
	public static int scrollStep = 1;
	public static int scrollInterval = 2;
	public static int score;
	public static int sceneIndex = -1;
	public static int stageId;
	public static int triggerIndex = -1;
	public static int teleportX;
	public static int teleportY;
	public static int teleportFrame;
	public static int teleportFlag;
	public static Actor player;
	public static Actor activeTrigger;
	/**
	 * Path keys per scene and actor record, 9 bytes a key.
	 */
	public static byte[][][] paths;
	public static int[] actorIndices;
	/**
	 * 0 for a live actor, -2 once it is gone.
	 */
	public static byte[] actorStates;
	public static int[] groupA;
	public static int[] groupB;
	public static int[] groupC;
	public static int countA;
	public static int countB;
	public static int countC;
	/**
	 * Per class id: 1 enemy, 2 weapon item, 4 boost item, 8 health item.
	 */
	public static final byte[] classFlags = { 0, 0, 0, 0, 0, 1, 2, 4, 8, 0 };

	/**
	 * The engine's draw modes as Sprite transforms; 5 to 7 are the mirrored pairs AnimPack swaps.
	 */
	private static final int[] transforms = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
		Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270 };
	private static Vector actors = new Vector();
	/**
	 * Shots in flight, each {x, y, kind, dy}.
	 */
	private static Vector shots = new Vector();
	private static MidiPlayer music = new MidiPlayer();
	private static String message;
	private static boolean redrawMap;
	private Thread thread;

	public Game()
	{
		setFullScreenMode(true);
	}

	protected void showNotify()
	{
		// The first show starts the thread; the splash hides and shows the canvas again.
		if (thread == null) (thread = new Thread(this)).start();
	}

	public void run()
	{
		// Polls every 50 ms until the splash clears SplashScreen.active; its sound answer is read
		// only after that.
		new SplashScreen(CMIDlet.instance, this, Screen.screenWidth, Screen.screenHeight, true);
		while (SplashScreen.active) sleep(50);
		soundEnabled = SplashScreen.soundOn;
		// Loading and ticking hold the actor list, so a paint never sees a stage half loaded.
		synchronized (actors)
		{
			try
			{
				loadData();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			loadStage(0);
		}
		while (CMIDlet.instance != null)
		{
			long start = System.currentTimeMillis();
			// A hidden game is paused, an ended one only shows its message.
			if (isShown() && message == null)
			{
				synchronized (actors)
				{
					update();
				}
			}
			repaint();
			serviceRepaints();
			// At 1200 ticks a minute a tick lasts 50 ms. A tick that ran longer gives zero or
			// less, and sleep then returns at once. frameCounter must not be 0.
			sleep(60000 / frameCounter - (System.currentTimeMillis() - start));
		}
	}

	private static void sleep(long ms)
	{
		try
		{
			if (ms > 0) Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	protected void keyPressed(int keyCode)
	{
		// Negative key codes are folded to their absolute value, so -1 and 1 give the same mask.
		// keyReleased folds the same way, so the bit clears again.
		KeyInput.idleKeys |= KeyInput.toKeyMask(keyCode < 0 ? -keyCode : keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		KeyInput.idleKeys &= ~KeyInput.toKeyMask(keyCode < 0 ? -keyCode : keyCode);
	}

	/**
	 * Reads the animation packs and the paths; the level tables come from LevelData.
	 */
	private static void loadData() throws Exception
	{
		LevelData.load();
		// The leading slash resolves the resource from the root of the class path.
		DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/bin/anim.bin"));
		// The pack count is one signed byte, so there can be at most 127 packs.
		Actor.packs = new AnimPack[dis.readByte()];
		for (int i = 0; i < Actor.packs.length; i++) Actor.packs[i] = AnimPack.load(dis);
		dis.close();
		dis = new DataInputStream("".getClass().getResourceAsStream("/bin/path.bin"));
		// path.bin holds one key list per scene, in LevelData.actors order. Each scene's part
		// starts with its record count.
		paths = new byte[LevelData.actors.length][][];
		for (int s = 0; s < paths.length; s++)
		{
			paths[s] = new byte[dis.readByte()][];
			for (int i = 0; i < paths[s].length; i++)
			{
				// Each record gives a key count as one byte, with 9 bytes a key: 3 keys read 27
				// bytes. readFully throws at end of stream rather than filling the array short.
				paths[s][i] = new byte[dis.readByte() * 9];
				dis.readFully(paths[s][i]);
			}
		}
		dis.close();
	}

	private static void loadStage(int scene)
	{
		// Equal values mean no stage change is pending; update loads a new stage once stageId
		// differs.
		sceneIndex = stageId = scene;
		short[][] records = LevelData.actors[scene];
		actors.removeAllElements();
		shots.removeAllElements();
		// Indexed by an actor's state[1], the record's data id, so it spans every data row and not
		// just this scene's records.
		actorIndices = new int[LevelData.tileData.length];
		actorStates = new byte[records.length];
		// A group can at most hold every record, so the three counters cannot overrun.
		groupA = new int[records.length];
		groupB = new int[records.length];
		groupC = new int[records.length];
		countA = countB = countC = 0;
		StageOneRules.result = 0;
		stageDone = false;
		clock = pathTick = pathTime = 0;
		TileMap.loadLevel(scene);
		scrollMode = 1;
		scrollX = 0;
		// The camera starts at the bottom of the map and climbs toward scrollY 0.
		scrollY = TileMap.pixelHeight - TileMap.viewHeight;
		redrawMap = true;
		for (int i = 0; i < records.length; i++)
		{
			// The record's 14 shorts, then the actor's parameters stored as byte pairs.
			short[] params = LevelData.tileData[records[i][1]];
			// Two parameter bytes make one short: 6 bytes give 14 + 3 = 17 shorts. An odd last
			// byte is dropped.
			short[] tran = new short[14 + (params.length >> 1)];
			System.arraycopy(records[i], 0, tran, 0, 14);
			for (int k = 14; k < tran.length; k++) tran[k] = toShort(params[(k - 14) << 1], params[((k - 14) << 1) + 1]);
			Actor a;
			switch (records[i][0])
			{
				case 0: a = player = new PlayerPlane(); break;
				case 1: a = new StageOneRules(); break;
				case 2: a = new StageTwoRules(); break;
				case 3: a = new StageTrigger(); break;
				case 4: a = new Teleport(); break;
				default: a = new Stub(); break;
			}
			a.init(tran);
			// Only records with a non-empty key list follow a path; -1 makes update skip
			// moveAlongPath.
			a.keyIndex = i < paths[scene].length && paths[scene][i].length > 0 ? i : -1;
		}
		MidiPlayer.stop();
		music.play(scene, -1);
	}

	public static void registerActor(Actor a)
	{
		int index = actors.size();
		actors.addElement(a);
		// The actor's list position, looked up by its data id.
		actorIndices[a.state[1]] = index;
		// The chain puts an actor in one group only. The enemy flag wins over the item flags (14 =
		// 2 | 4 | 8), and only a Stub with state[5] of 0 or more reaches group C.
		if (a.hasClassFlag(1)) groupA[countA++] = index;
		else if (a.hasClassFlag(14)) groupB[countB++] = index;
		else if (a instanceof Stub && a.state[5] > -1) groupC[countC++] = index;
	}

	public static Actor getActor(int index)
	{
		return (Actor) actors.elementAt(index);
	}

	private static boolean isLive(int index)
	{
		// Live means not removed and carrying flag 4, the shown flag.
		return actorStates[index] != -2 && getActor(index).hasFlag(4);
	}

	private static void remove(int index)
	{
		// A removed actor stays in the list, so every index and group entry stays valid.
		actorStates[index] = -2;
		getActor(index).clearFlag(4);
	}

	/**
	 * One tick: keys, counters, camera, actors, shots and collisions, then the stage's outcome.
	 */
	static void update()
	{
		KeyInput.update();
		tickCount++;
		clock++;
		pathTick++;
		// Path time counts in thirds of a tick: tick 45 is path time 15.
		pathTime = pathTick / 3;
		// A scrollInterval below 1 turns scrolling off and keeps the modulo off zero. At interval
		// 2 and step 1 the camera climbs 1 px every other tick, 600 px a minute at 1200 ticks.
		if (scrollMode > 0 && scrollInterval >= 1 && tickCount % scrollInterval == 0)
		{
			scrollY -= scrollStep;
			// Once at the map top, scrolling stays off until a stage load sets scrollMode back to
			// 1.
			if (scrollY <= 0)
			{
				scrollY = 0;
				scrollMode = 0;
			}
		}
		// size() is read on each pass, so an actor added during the pass also ticks this tick.
		for (int i = 0; i < actors.size(); i++)
		{
			if (actorStates[i] == -2) continue;
			Actor a = getActor(i);
			if (a.keyIndex >= 0) a.moveAlongPath();
			a.tick();
			a.advanceFrame();
		}
		moveShots();
		collide();
		// The win is checked first, so a tick that both wins and loses counts as a win.
		if (StageOneRules.result == 1 || stageDone)
		{
			if (sceneIndex + 1 < LevelData.actors.length) stageId = sceneIndex + 1;
			else message = "STAGE CLEAR";
		}
		else if (StageOneRules.result == -1 || ((PlayerPlane) player).finished) message = "GAME OVER";
		// The next stage loads at the end of the tick, never during the pass, and not once a
		// message shows.
		if (message == null && stageId != sceneIndex) loadStage(stageId);
	}

	private static short[] copyBox(short[] box)
	{
		// The box gets its own array, so it stays fixed whatever the callee later does with the
		// array it returned.
		short[] copy = new short[4];
		System.arraycopy(box, 0, copy, 0, 4);
		return copy;
	}

	private static void moveShots()
	{
		// Runs backward, so removing the current shot does not skip the next one.
		for (int i = shots.size() - 1; i >= 0; i--)
		{
			int[] shot = (int[]) shots.elementAt(i);
			shot[1] += shot[3];
			// A shot goes once it is more than 32 px above or below the view.
			if (shot[1] < scrollY - 32 || shot[1] > scrollY + TileMap.viewHeight + 32)
			{
				shots.removeElementAt(i);
				continue;
			}
			short[] box = copyBox(Actor.transformFrame((short) 0, (short) shot[2], (short) 0, shot[0], shot[1]));
			for (int j = 0; j < actors.size(); j++)
			{
				// A shot hits only the first live enemy in list order, and stops there.
				if (isLive(j) && getActor(j).hasClassFlag(1) && Geometry.intersects(box, getActor(j).getCurrentVertices()))
				{
					remove(j);
					score += 100;
					shots.removeElementAt(i);
					break;
				}
			}
		}
	}

	private static void collide()
	{
		PlayerPlane plane = (PlayerPlane) player;
		short[] box = copyBox(plane.getCurrentVertices());
		for (int j = 0; j < actors.size(); j++)
		{
			// No collision while the plane explodes or respawns.
			if (plane.state[3] == 4 || plane.state[3] == 7) return;
			Actor a = getActor(j);
			// Class flag 15 covers enemies and all three item kinds.
			if (!isLive(j) || !a.hasClassFlag(15) || !Geometry.intersects(box, a.getCurrentVertices())) continue;
			// An enemy's state[14] is damage. A health item passes it negated, which heals: -3
			// adds 3 health.
			if (a.hasClassFlag(1)) plane.onEvent(a.state[14]);
			else if (a.hasClassFlag(2)) plane.adjustWeapon(1);
			else if (a.hasClassFlag(4)) plane.adjustBoost(1);
			else plane.onEvent(-a.state[14]);
			// Whatever touched the plane is removed, enemies as well as items.
			remove(j);
		}
	}

	/**
	 * Mode 0 fires a shot of pack 0's animation kind moving dy a tick; mode 1 plays that animation
	 * once where it was spawned.
	 */
	public static void spawnBullet(int x, int y, int kind, int mode, int dy)
	{
		if (mode == 0) shots.addElement(new int[] { x, y, kind, dy });
		else player.addEffect((short) 0, (short) kind, x, y, 0, 0, true, (byte) 1, 100);
	}

	public static boolean checkCondition(int value, int op, int target)
	{
		switch (op)
		{
			// Op 0 is equal, 1 is at least, 2 is at most; any other op is false.
			case 0: return value == target;
			case 1: return value >= target;
			case 2: return value <= target;
		}
		return false;
	}

	public static short toShort(int hi, int lo)
	{
		// Only the low byte is masked, so a negative lo does not spread into the high byte:
		// toShort(1, -1) is 0x01FF, 511.
		return (short) ((hi << 8) | (lo & 0xFF));
	}

	public static boolean checkTrigger(Actor a)
	{
		short[] r = a.getBounds();
		// Only the plane's anchor point counts, not its box.
		return Geometry.isInside(player.state[8], player.state[9], r[0], r[1], r[2], r[3]);
	}

	/**
	 * Fires a trigger once when the plane is in its zone and plays its sound entry.
	 */
	public static void runTrigger(Actor a)
	{
		if (!checkTrigger(a)) return;
		triggerIndex = a.state[5];
		a.done = true;
		// Marked gone, which stops both its ticks and its drawing.
		actorStates[actors.indexOf(a)] = -2;
		// The trigger's state[5] picks the row in this scene's sound table.
		short[] sound = LevelData.sounds[sceneIndex][triggerIndex];
		MidiPlayer.stop();
		music.play(sound[0], sound[1]);
	}

	/**
	 * The first other scene whose records hold the id, or the current one.
	 */
	public static int stageFor(int id)
	{
		for (int s = 0; s < LevelData.actors.length; s++)
		{
			// The inner loop's condition skips the current scene.
			for (int i = 0; s != sceneIndex && i < LevelData.actors[s].length; i++)
			{
				if (LevelData.actors[s][i][1] == id) return s;
			}
		}
		return sceneIndex;
	}

	public static void setTeleport(Actor a)
	{
		if (!checkTrigger(a)) return;
		player.setPosition((short) teleportX, (short) teleportY);
		if (teleportFrame >= 0) player.setFrame((short) teleportFrame);
		if (teleportFlag != 0)
		{
			// Centres the view on the target, clamped to the map: teleportY 500 with centerY 160
			// gives 340 when the map is tall enough.
			scrollY = Math.max(0, Math.min(TileMap.pixelHeight - TileMap.viewHeight, teleportY - Screen.centerY));
			redrawMap = true;
		}
	}

	public void paint(Graphics g)
	{
		synchronized (actors)
		{
			paintStage(g);
		}
	}

	private static void paintStage(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
		// Before the first stage loads, only the black fill shows.
		if (sceneIndex < 0) return;
		TileMap.updateWindow(scrollX, scrollY, redrawMap);
		// A full map redraw is done once, on the first paint after a load or a jump.
		redrawMap = false;
		TileMap.render(g, scrollX, scrollY);
		g.setFont(Screen.smallFont);
		Geometry.fillQuad(g, 0, 0, Screen.screenWidth, Screen.fontHeight + 3, 0x80000000);
		Geometry.drawOutlinedString(g, "SCORE " + score + " x" + player.state[22] + " HP " + player.state[17] + " BOOST " + player.state[24], 2, 1,
			Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
		if (message != null)
		{
			Geometry.fillQuad(g, 0, Screen.centerY - 12, Screen.screenWidth, 24, 0xA0000000);
			g.setColor(0xFFFF00);
			Geometry.drawWrappedText(g, message, 0, new int[] { 0, 0, Screen.centerY - 12, Screen.screenWidth, 24 }, Graphics.BASELINE | Graphics.HCENTER);
		}
	}

	/**
	 * Each shown actor and its effects, then the shots; layer is the map's and all share it.
	 */
	public static void drawWorld(Graphics g, int camX, int camY, int layer)
	{
		for (int i = 0; i < actors.size(); i++)
		{
			if (!isLive(i)) continue;
			Actor a = getActor(i);
			a.paint2(g, a.state[8] - camX, a.state[9] - camY);
			a.paintEffects(g, a.state[8] - camX, a.state[9] - camY, 100);
		}
		for (int i = 0; i < shots.size(); i++)
		{
			int[] shot = (int[]) shots.elementAt(i);
			Actor.packs[0].paint(g, shot[2], 0, shot[0] - camX, shot[1] - camY, false);
		}
	}

	public static void drawImage(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int mode, boolean border)
	{
		// mode must be 0 to 7, an index into transforms.
		g.drawRegion(img, sx, sy, w, h, transforms[mode], x, y, anchor);
	}
}
