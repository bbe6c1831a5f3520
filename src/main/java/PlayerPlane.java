/**
 * Drives the player's plane each frame through the actor's state array. tick raises state[33],
 * turns keys into a direction, a charge and a boost, then runs the handler for the action in
 * state[3] and advances the loaded fire patterns. Actions 0 and 1, and after a timeout 2 and 3,
 * alternate between waiting for a direction and moving while it is held; action 4 is the explosion
 * that costs a life, and action 7 flies the next life up from the bottom. Fire patterns are
 * per-instance copies of LevelData.frames entries. onEvent applies damage or healing from outside.
 */
public final class PlayerPlane extends Actor {
    /**
     * State indices that hold LevelData.frames ids: slot i of animFrames loads from
     * state[animSlots[i]], and an id of -1 leaves the slot null.
     */
    private static final byte[] animSlots = new byte[]{27, 28
            , 29, 30, 31, 32, 26, 42};
    /**
     * The last four slots are fixed: jump is 4 (state[31]), hit is 5 (state[32]), shoot is 6
     * (state[26]) and bomb is 7 (state[42]). Slots 0 to 3 are chosen by the weapon level in
     * state[21].
     */
    private static final byte jumpAnimIndex = (byte) (animSlots.length - 4);
    private static final byte hitAnimIndex = (byte) (animSlots.length - 3);
    private static final byte shootAnimIndex = (byte) (animSlots.length - 2);
    private static final byte bombAnimIndex = (byte) (animSlots.length - 1);
    /**
     * Static, so every instance shares it. Only actions 0, 1 and 7 advance it, and it is compared
     * with state[35] to time out of actions 0 and 1.
     */
    public static int frameCounter = 0;
    /**
     * Sprite frame indexed by action row (state[3], 0 to 7) and direction column (state[14], 0 to
     * 7); row 6 also gives the charge effect's frame.
     */
    public static final short[][] weaponStats = {{0, 0, 0, 0, 0, 0, 0, 0}, {4, 4, 2, 3, 3, 3, 1, 4}, {5, 5, 5, 5, 5, 5, 5, 5}, {9, 9, 7, 8, 8, 8, 6, 9}, {9, 9, 7, 8, 8, 8, 6, 9}, {10, 10, 10, 10, 10, 10, 10, 10}, {11, 11, 11, 11, 11, 11, 11, 11}, {10, 10, 10, 10, 10, 10, 10, 10}};
    /**
     * Direction 0 to 7 read this tick, or 8 when no direction key is held.
     */
    private byte nextMove;
    /**
     * Each entry is {bullet id, period, shots left, timer}, copied so that firing never changes
     * LevelData.frames.
     */
    private short[][][] animFrames;
    public boolean finished;
    /**
     * Makes the next fireWeapons use the weapon-level slot once, whatever the charge or cooldown.
     */
    public boolean forceNextAnim = false;

    /**
     * Copies template values tran[19..40] into state[19..45]. Lives (tran[21]) and boost
     * (tran[22]) each fill a current slot and a maximum slot, the weapon level and both counters
     * start at 0, and tran[30] and tran[31] land in state[36] and state[35] in that crossed order.
     * Source entries must have at most four values.
     */
    public final void init(short[] tran) {
        super.initWithSize(tran, 46);
        state[19] = tran[19];
        state[20] = tran[20];
        state[21] = 0;
        state[22] = tran[21];
        state[23] = tran[21];
        state[24] = tran[22];
        state[25] = tran[22];
        state[26] = tran[23];
        state[27] = tran[24];
        state[28] = tran[25];
        state[29] = tran[26];
        state[30] = tran[27];
        state[31] = tran[28];
        state[32] = tran[29];
        state[33] = 0;
        state[34] = 0;
        state[36] = tran[30];
        state[35] = tran[31];
        state[37] = tran[32];
        state[38] = tran[33];
        state[39] = tran[34];
        state[40] = tran[35];
        state[41] = tran[36];
        state[42] = tran[37];
        state[43] = tran[38];
        state[44] = tran[39];
        state[45] = tran[40];
        animFrames = new short[animSlots.length][][];
        short[][][] actions = LevelData.frames;
        for (int i = 0; i < animFrames.length; i++) {
            short curFrame = state[animSlots[i]];
            if (curFrame != -1) {
                animFrames[i] = new short[actions[curFrame].length][4];
                for (int j = 0; j < actions[curFrame].length; j++) {
                    for (int k = 0; k < actions[curFrame][j].length; k++) {
                        animFrames[i][j][k] = actions[curFrame][j][k];
                    }
                }
            }
        }
    }

    /**
     * Both the action and the heading must be 0 to 7 to index weaponStats.
     */
    public final void refresh() {
        super.setFrame(weaponStats[state[3]][state[14]]);
    }

    /**
     * state[33] rises before input is read, so a boost started this tick keeps its full negative
     * count when fireWeapons runs. A suspended plane still scrolls and reads input but neither
     * acts nor fires, and returns false. Actions other than 0 to 4 and 7 do nothing here.
     */
    public final boolean tick() {
        state[33]++;
        applyScroll();
        readInput();
        if (isSuspended()) {
            return false;
        }
        switch (state[3]) {
            case 0: {
                updateMoveOne();
                frameCounter += 1;
                fireWeapons(state[8], state[9], state[21]);
                break;
            }
            case 1: {
                updateMoveTwo();
                frameCounter += 1;
                fireWeapons(state[8], state[9], state[21]);
                break;
            }
            case 2: {
                updateMoveThree();
                fireWeapons(state[8], state[9], state[21]);
                break;
            }
            case 3: {
                updateMoveFour();
                fireWeapons(state[8], state[9], state[21]);
                break;
            }
            case 4: {
                updateExplosion();
                fireWeapons(state[8], state[9], state[21]);
                break;
            }
            case 7: {
                updateRespawn();
                frameCounter += 1;
                break;
            }
        }
        return finished;
    }

    /**
     * Action 7: moves up at state[20] from the bottom edge, with applyScroll running a second time
     * on top of tick's call. Once the plane is above the vertical centre of the screen, it resets
     * frameCounter and goes back to action 0.
     */
    private void updateRespawn() {
        applyScroll();
        moveByDirection(6, state[20]);
        if (state[9] - Game.scrollY < Screen.centerY) {
            frameCounter = 0;
            setAction((short) 0);
        }
    }

    /**
     * Action 0, waiting: once frameCounter passes state[35] it drops to action 2. A direction key
     * sets the heading, takes one step at state[43] and enters action 1. With no key (8) the plane
     * keeps waiting.
     */
    private void updateMoveOne() {
        if (frameCounter > state[35]) {
            setAction((short) 2);
        }
        switch (nextMove) {
            case 9: {
                setAction((short) 2);
                break;
            }
            case 0: {
                state[14] = nextMove;
                moveByDirection(state[14], state[43]);
                setAction((short) 1);
                break;
            }
            case 1: {
                state[14] = nextMove;
                moveByDirection(state[14], state[43]);
                setAction((short) 1);
                break;
            }
            case 2: {
                state[14] = nextMove;
                moveByDirection(state[14], state[43]);
                setAction((short) 1);
                break;
            }
            case 3: {
                state[14] = nextMove;
                moveByDirection(state[14], state[43]);
                setAction((short) 1);
                break;
            }
            case 4: {
                state[14] = nextMove;
                moveByDirection(state[14], state[43]);
                setAction((short) 1);
                break;
            }
            case 5: {
                state[14] = nextMove;
                moveByDirection(state[14], state[43]);
                setAction((short) 1);
                break;
            }
            case 6: {
                state[14] = nextMove;
                moveByDirection(state[14], state[43]);
                setAction((short) 1);
                break;
            }
            case 7: {
                state[14] = nextMove;
                moveByDirection(state[14], state[43]);
                setAction((short) 1);
                break;
            }
        }
    }

    /**
     * Action 1, moving: keeps stepping at state[20] while the held direction matches the heading.
     * Releasing the keys or pressing another direction returns to action 0, which takes the new
     * heading on the next tick. The timeout leads to action 3.
     */
    private void updateMoveTwo() {
        if (frameCounter > state[35]) {
            setAction((short) 3);
        }
        switch (nextMove) {
            case 8: {
                setAction((short) 0);
                break;
            }
            case 9: {
                setAction((short) 2);
                setAction((short) 0);
                break;
            }
            case 0: {
                if (state[14] == nextMove) {
                    moveByDirection(state[14], state[20]);
                } else {
                    setAction((short) 0);
                }
                break;
            }
            case 1: {
                if (state[14] == nextMove) {
                    moveByDirection(state[14], state[20]);
                } else {
                    setAction((short) 0);
                }
                break;
            }
            case 2: {
                if (state[14] == nextMove) {
                    moveByDirection(state[14], state[20]);
                } else {
                    setAction((short) 0);
                }
                break;
            }
            case 3: {
                if (state[14] == nextMove) {
                    moveByDirection(state[14], state[20]);
                } else {
                    setAction((short) 0);
                }
                break;
            }
            case 4: {
                if (state[14] == nextMove) {
                    moveByDirection(state[14], state[20]);
                } else {
                    setAction((short) 0);
                }
                break;
            }
            case 5: {
                if (state[14] == nextMove) {
                    moveByDirection(state[14], state[20]);
                } else {
                    setAction((short) 0);
                }
                break;
            }
            case 6: {
                if (state[14] == nextMove) {
                    moveByDirection(state[14], state[20]);
                } else {
                    setAction((short) 0);
                }
                break;
            }
            case 7: {
                if (state[14] == nextMove) {
                    moveByDirection(state[14], state[20]);
                } else {
                    setAction((short) 0);
                }
                break;
            }
        }
    }

    /**
     * Action 2 works like action 0 but has no timeout, and it leads to action 3 instead of 1.
     */
    private void updateMoveThree() {
        switch (nextMove) {
            case 0: {
                state[14] = nextMove;
                moveByDirection(state[14], state[43]);
                setAction((short) 3);
                break;
            }
            case 1: {
                state[14] = nextMove;
                moveByDirection(state[14], state[43]);
                setAction((short) 3);
                break;
            }
            case 2: {
                state[14] = nextMove;
                moveByDirection(state[14], state[43]);
                setAction((short) 3);
                break;
            }
            case 3: {
                state[14] = nextMove;
                moveByDirection(state[14], state[43]);
                setAction((short) 3);
                break;
            }
            case 4: {
                state[14] = nextMove;
                moveByDirection(state[14], state[43]);
                setAction((short) 3);
                break;
            }
            case 5: {
                state[14] = nextMove;
                moveByDirection(state[14], state[43]);
                setAction((short) 3);
                break;
            }
            case 6: {
                state[14] = nextMove;
                moveByDirection(state[14], state[43]);
                setAction((short) 3);
                break;
            }
            case 7: {
                state[14] = nextMove;
                moveByDirection(state[14], state[43]);
                setAction((short) 3);
                break;
            }
        }
    }

    /**
     * Action 3 mirrors action 1: it moves while the key matches the heading and falls back to
     * action 2 on release or on a new direction.
     */
    private void updateMoveFour() {
        switch (nextMove) {
            case 8: {
                setAction((short) 2);
                break;
            }
            case 9: {
                setAction((short) 2);
                break;
            }
            case 0: {
                if (state[14] == nextMove) {
                    moveByDirection(state[14], state[20]);
                    break;
                }
                setAction((short) 2);
                break;
            }
            case 1: {
                if (state[14] == nextMove) {
                    moveByDirection(state[14], state[20]);
                    break;
                }
                setAction((short) 2);
                break;
            }
            case 2: {
                if (state[14] == nextMove) {
                    moveByDirection(state[14], state[20]);
                    break;
                }
                setAction((short) 2);
                break;
            }
            case 3: {
                if (state[14] == nextMove) {
                    moveByDirection(state[14], state[20]);
                    break;
                }
                setAction((short) 2);
                break;
            }
            case 4: {
                if (state[14] == nextMove) {
                    moveByDirection(state[14], state[20]);
                    break;
                }
                setAction((short) 2);
                break;
            }
            case 5: {
                if (state[14] == nextMove) {
                    moveByDirection(state[14], state[20]);
                    break;
                }
                setAction((short) 2);
                break;
            }
            case 6: {
                if (state[14] == nextMove) {
                    moveByDirection(state[14], state[20]);
                    break;
                }
                setAction((short) 2);
                break;
            }
            case 7: {
                if (state[14] == nextMove) {
                    moveByDirection(state[14], state[20]);
                    break;
                }
                setAction((short) 2);
                break;
            }
        }
    }

    /**
     * Action 4: spawns the shoot-pattern bullets on its first frame and holds the charge at 0.
     * When the animation ends it scatters sub-weapon actors, drops the weapon level to 0, spends a
     * life and refills boost. With no lives left it sets finished; otherwise it places the plane
     * at the bottom edge and starts action 7 with fresh counters.
     */
    private void updateExplosion() {
        frame++;
        if (frame == 1) {
            spawnEffect(state[8], state[9], shootAnimIndex);
        }
        state[34] = 0;
        if (isAnimEnd()) {
            // Must run before state[21] is cleared, because the weapon level bounds how many
            // actors it moves.
            fireSubWeapons();
            state[21] = 0;
            frame = 0;
            state[22]--;
            state[24] = state[25];
            if (state[22] <= 0) {
                finished = true;
                return;
            }
            state[9] = (short) (Game.scrollY + Screen.screenHeight);
            setAction((short) 7);
            state[33] = 0;
            frameCounter = 0;
            if (state[26] != -1) {
                loadAnim(shootAnimIndex);
            }
        }
    }

    /**
     * state[34] is the charge counter: 0 is idle, 1 up to state[36] is charging, and a negative
     * value is a cooldown counting back to 0. The charge key is mask 262656 and the boost key is
     * 16.
     */
    private void readInput() {
        nextMove = 8;
        if (state[34] < 0) {
            state[34]++;
            if (state[34] == 0) {
                super.updateEffect(0, state[6], weaponStats[6][state[14]], state[8], state[9], false, (byte) 1);
            }
        }
        if (KeyInput.isJustPressed(262656)) {
            // Example with state[36] = 10: a press at 0 adds the effect and starts the count at 1,
            // and the count rises by one on each tick without a press. A press at 1 to 4 is
            // ignored, a press at 5 to 9 cancels back to 0, and a press at exactly 10 loads the
            // hit pattern and starts a cooldown of state[45] ticks.
            if (state[34] != state[36]) {
                if (state[34] > 4) {
                    state[34] = 0;
                    super.updateEffect(0, state[6], weaponStats[6][state[14]], state[8], state[9], false, (byte) 1);
                } else if (state[34] == 0) {
                    super.addEffect(state[6], weaponStats[6][state[14]], state[8], state[9], 0, 0, false, (byte) -1, 100);
                    state[34] = 1;
                    refresh();
                }
            } else {
                loadAnim(hitAnimIndex);
                state[34] = (short) (-state[45]);
            }
        } else if ((state[34] > 0) && (state[34] < state[36])) {
            state[34]++;
        }
        if (KeyInput.isJustPressed(16)) {
            // Boost is refused during action 4 and when adjustBoost finds none left. Otherwise it
            // spends one unit, reloads the jump pattern and sets state[33] and frameCounter to
            // -state[44], so the jump pattern fires until state[33] climbs back to 0.
            if (state[3] != 4) {
                if (adjustBoost(-1)) {
                    loadAnim(jumpAnimIndex);
                    state[33] = (short) (-state[44]);
                    frameCounter = state[33];
                    setAction((short) 1);
                    Game.fireFlag = true;
                }
            }
        }
        // Two-key diagonals are tested before single keys, so holding 260 and 65 gives 5 rather
        // than 4 or 6; masks 32, 128, 2048 and 8192 are direct diagonals. Directions run clockwise
        // on screen: 0 right, 1 down-right, 2 down, and so on up to 7 up-right.
        if ((KeyInput.isHeld(260)) && (KeyInput.isHeld(65))) {
            nextMove = 5;
        } else if (KeyInput.isHeld(32)) {
            nextMove = 5;
        } else if ((KeyInput.isHeld(1032)) && (KeyInput.isHeld(65))) {
            nextMove = 7;
        } else if (KeyInput.isHeld(128)) {
            nextMove = 7;
        } else if ((KeyInput.isHeld(260)) && (KeyInput.isHeld(4098))) {
            nextMove = 3;
        } else if (KeyInput.isHeld(2048)) {
            nextMove = 3;
        } else if ((KeyInput.isHeld(1032)) && (KeyInput.isHeld(4098))) {
            nextMove = 1;
        } else if (KeyInput.isHeld(8192)) {
            nextMove = 1;
        } else if (KeyInput.isHeld(65)) {
            nextMove = 6;
        } else if (KeyInput.isHeld(4098)) {
            nextMove = 2;
        } else if (KeyInput.isHeld(260)) {
            nextMove = 4;
        } else if (KeyInput.isHeld(1032)) {
            nextMove = 0;
        }
    }

    /**
     * Picks up to two slots to advance. The main slot is the hit pattern during cooldown, nothing
     * while charging, or otherwise the weapon-level pattern once state[33] is positive, which also
     * clears Game.fireFlag. The second slot is the jump pattern while state[33] is negative. Each
     * chosen slot must have been loaded, since a -1 id leaves it null.
     */
    private void fireWeapons(int x, int y, int weaponSlot) {
        int[] effectIndices = new int[2];
        effectIndices[0] = -1;
        effectIndices[1] = -1;
        if (state[34] < 0) {
            effectIndices[0] = hitAnimIndex;
        } else if (state[34] > 0) {
            effectIndices[0] = -1;
        } else if (state[33] > 0) {
            effectIndices[0] = state[21];
            Game.fireFlag = false;
        }
        if (state[33] < 0) {
            effectIndices[1] = jumpAnimIndex;
        }
        if (forceNextAnim) {
            effectIndices[0] = weaponSlot;
            forceNextAnim = false;
        }
        for (int i = 0; i < effectIndices.length; i++) {
            if (effectIndices[i] >= 0) {
                for (int j = 0; j < animFrames[effectIndices[i]].length; j++) {
                    // With period 3 the timer goes 1, 2, 3, fires and restarts at 0, giving one
                    // bullet every third tick; the period must be nonzero.
                    animFrames[effectIndices[i]][j][3]++;
                    // entries with no shots left, or whose timer was just reset, are skipped
                    if (((animFrames[effectIndices[i]][j][2] > -1) && (animFrames[effectIndices[i]][j][2] <= 0)) || (animFrames[effectIndices[i]][j][3] == 0)) {
                        continue;
                    }
                    if (animFrames[effectIndices[i]][j][3] % animFrames[effectIndices[i]][j][1] == 0) {
                        Game.spawnBullet(x, y, animFrames[effectIndices[i]][j][0], 0, -2);
                        // Counts below 0 never meet the skip test, so such entries fire without
                        // limit; positive counts stop at 0.
                        animFrames[effectIndices[i]][j][2]--;
                        animFrames[effectIndices[i]][j][3] = 0;
                    }
                }
            }
        }
    }

    /**
     * Restores one slot's shot counts and timers from LevelData.frames; an id of -1 leaves the
     * slot as it was.
     */
    private void loadAnim(int weaponSlot) {
        short[][][] actions = LevelData.frames;
        short curFrame = state[animSlots[weaponSlot]];
        if (curFrame != -1) {
            animFrames[weaponSlot] = new short[actions[curFrame].length][4];
            for (int j = 0; j < actions[curFrame].length; j++) {
                for (int k = 0; k < actions[curFrame][j].length; k++) {
                    animFrames[weaponSlot][j][k] = actions[curFrame][j][k];
                }
            }
        }
    }

    /**
     * Draws a count with Geometry.randomInt(state[21] + 1). That many times it picks one actor
     * reference from state[37] onward and moves that actor near the screen centre with a random
     * offset. References of -1 are skipped, and the same actor can be picked twice.
     */
    private void fireSubWeapons() {
        int random = Geometry.randomInt(state[21] + 1);
        for (int i = 0; i < random; i++) {
            int arrIndex = Geometry.randomInt(5);
            arrIndex = 37 + Math.abs(arrIndex);
            if (state[arrIndex] == -1) {
                continue;
            }
            Actor actor = Game.getActor(Game.actorIndices[state[arrIndex]]);
            actor.setPosition((short) (Game.scrollX + Screen.centerX + Geometry.randomInt(10)), (short) (Game.scrollY + Screen.centerY + Geometry.randomInt(10)));
        }
    }

    /**
     * Steps the weapon level by one in the sign of delta, clamped to 0..3; the size of delta is
     * ignored, and zero counts as a decrease.
     */
    public final void adjustWeapon(int delta) {
        if (delta > 0) {
            if (state[21] >= 3) {
                return;
            }
            state[21]++;
        } else {
            if (state[21] <= 0) {
                return;
            }
            state[21]--;
        }
    }

    /**
     * An increase returns true even when boost is already full. A decrease returns false only when
     * boost is empty, which is how readInput refuses a boost.
     */
    public final boolean adjustBoost(int delta) {
        if (delta > 0) {
            if (state[24] < state[25]) {
                state[24] = (short) (state[24] + 1);
            }
            return true;
        }
        if (state[24] > 0) {
            state[24] = (short) (state[24] - 1);
            return true;
        }
        return false;
    }

    /**
     * Positive power is damage: it reloads and spawns the bomb pattern, and lowers both the weapon
     * level and the health in state[17]. If the plane survives, it restarts action 1 with
     * frameCounter at 0; otherwise the explosion starts and health refills for the next life. Zero
     * or negative power heals, capped at state[18]: health 5 with max 8 and power -2 gives 7,
     * while power -5 gives 8.
     */
    public final void onEvent(int power) {
        forceNextAnim = true;
        if (power > 0) {
            if (state[42] != -1) {
                loadAnim(bombAnimIndex);
            }
            spawnEffect(state[8], state[9], bombAnimIndex);
            adjustWeapon(-1);
            state[17] -= power;
            if (state[17] > 0) {
                frameCounter = 0;
                setAction((short) 1);
                return;
            }
            setAction((short) 4);
            state[17] = state[18];
        } else if (state[17] - power < state[18]) {
            state[17] -= power;
        } else {
            state[17] = state[18];
        }
    }

    /**
     * Spawns one bullet per entry using only its bullet id, ignoring period and shot count; an
     * unloaded slot spawns nothing.
     */
    private void spawnEffect(int x, int y, int weaponSlot) {
        if (animFrames[weaponSlot] != null) {
            for (int i = 0; i < animFrames[weaponSlot].length; i++) {
                Game.spawnBullet(x, y, animFrames[weaponSlot][i][0], 1, 0);
            }
        }
    }

    /**
     * Steps from state[8] and state[9] and passes the result to setPosition. An axis step that
     * would cross a limit is refused whole, not clamped. The limits are 20 px below the scroll
     * top, 15 px above the screen bottom, and two tiles plus 20 px from either map edge.
     */
    public final void moveByDirection(int direction, int speed) {
        short newX = state[8];
        short newY = state[9];
        int stepX = speed;
        int stepY = speed;
        // Diagonal directions scale both steps by the 45-degree factor, 32 being an eighth turn.
        if ((direction == 7) || (direction == 1) || (direction == 5) || (direction == 3)) {
            stepX = Geometry.cosScaled(stepX, 32);
            stepY = Geometry.sinScaled(stepY, 32);
        }
        if ((direction == 6) || (direction == 7) || (direction == 5)) {
            if (newY - stepY > Game.scrollY + 20) {
                newY -= stepY;
            }
        }
        if ((direction == 4) || (direction == 5) || (direction == 3)) {
            // Example with tileWidth 16: at x = 55 with step 4, 55 - 32 - 20 = 3 is not above 4,
            // so x stays.
            if (newX - TileMap.tileWidth * 2 - 20 > stepX) {
                newX -= stepX;
            }
        }
        if ((direction == 2) || (direction == 1) || (direction == 3)) {
            if (newY + stepY < Game.scrollY + Screen.screenHeight - 15) {
                newY += stepY;
            }
        }
        if ((direction == 0) || (direction == 7) || (direction == 1)) {
            if (newX + stepX < TileMap.pixelWidth - TileMap.tileWidth * 2 - 20) {
                newX += stepX;
            }
        }
        setPosition(newX, newY);
    }
}
