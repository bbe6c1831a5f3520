/**
 * Judges the stage each tick from its template values. It tests the win conditions first and the
 * loss conditions only if the stage is not won. The outcome goes in the static result (1 won, -1
 * lost, 0 neither), and flag 1024 is raised on either decision. Each condition is a pair of state
 * values, skipped when the first is -1, and is passed with a measured value to
 * Game.checkCondition. The measure is Game.score or the count of actors in group A, B or C whose
 * Game.actorStates entry is not -2.
 */
public final class StageOneRules extends Actor {
    public static byte result;

    public final void init(short[] tran) {
        super.initWithSize(tran, 43);
        state[19] = tran[14];
        state[20] = tran[15];
        state[21] = tran[16];
        state[22] = tran[17];
        state[23] = tran[18];
        state[24] = tran[19];
        state[25] = tran[20];
        // Computed in int as tran * 60000 / Game.frameCounter: tran 5 with frameCounter 50 gives
        // 6000; results above 32767 wrap in the short cast.
        state[26] = (short) ((tran[21] * 60000) / Game.frameCounter);
        state[27] = tran[22];
        state[28] = tran[23];
        state[29] = tran[24];
        state[30] = tran[25];
        state[31] = tran[26];
        state[32] = tran[27];
        state[33] = tran[28];
        state[34] = (short) ((tran[29] * 60000) / Game.frameCounter);
        state[35] = tran[30];
        state[36] = tran[31];
        state[37] = tran[32];
        state[38] = tran[33];
        state[39] = tran[34];
        state[40] = tran[35];
    }

    public final boolean tick() {
        // Reset on every tick, so result reflects only this tick's checks.
        result = 0;
        if (result != -1) {
            boolean ok = true;
            // A win needs at least one condition configured, every configured condition to hold,
            // and input flag 1024 not held.
            ok &= !Game.input.isHeld(1024);
            if ((state[25] == -1) && (state[27] == -1) && (state[29] == -1) && (state[31] == -1)) {
                ok = false;
            }
            if (ok && (state[25] != -1)) {
                ok &= Game.checkCondition(Game.score, state[25], state[26]);
            }
            if (ok && (state[27] != -1)) {
                int alive = 0;
                for (int i = 0; i < Game.countA; i++) {
                    if (Game.actorStates[Game.groupA[i]] != -2) {
                        alive += 1;
                    }
                }
                ok &= Game.checkCondition(alive, state[27], state[28]);
            }
            if (ok && (state[29] != -1)) {
                int alive = 0;
                for (int i = 0; i < Game.countB; i++) {
                    if (Game.actorStates[Game.groupB[i]] != -2) {
                        alive += 1;
                    }
                }
                ok &= Game.checkCondition(alive, state[29], state[30]);
            }
            if (ok && (state[31] != -1)) {
                int alive = 0;
                for (int i = 0; i < Game.countC; i++) {
                    if (Game.actorStates[Game.groupC[i]] != -2) {
                        alive += 1;
                    }
                }
                ok &= Game.checkCondition(alive, state[31], state[32]);
            }
            if (ok) {
                result = 1;
                setFlag(1024);
            }
        }
        if (result != 1) {
            // A loss needs the held input flag or any one configured condition; the remaining
            // checks are skipped once one matches.
            boolean triggered = false;
            triggered |= Game.input.isHeld(1024);
            if ((!triggered) && (state[33] != -1)) {
                triggered |= Game.checkCondition(Game.score, state[33], state[34]);
            }
            if ((!triggered) && (state[35] != -1)) {
                int alive = 0;
                for (int i = 0; i < Game.countA; i++) {
                    if (Game.actorStates[Game.groupA[i]] != -2) {
                        alive += 1;
                    }
                }
                triggered |= Game.checkCondition(alive, state[35], state[36]);
            }
            if ((!triggered) && (state[37] != -1)) {
                int alive = 0;
                for (int i = 0; i < Game.countB; i++) {
                    if (Game.actorStates[Game.groupB[i]] != -2) {
                        alive += 1;
                    }
                }
                triggered |= Game.checkCondition(alive, state[37], state[38]);
            }
            if ((!triggered) && (state[39] != -1)) {
                int alive = 0;
                for (int i = 0; i < Game.countC; i++) {
                    if (Game.actorStates[Game.groupC[i]] != -2) {
                        alive += 1;
                    }
                }
                triggered |= Game.checkCondition(alive, state[39], state[40]);
            }
            if (triggered) {
                result = -1;
                setFlag(1024);
            }
        }
        // Always true; the outcome is reported only through result.
        return true;
    }

    public final void refresh() {
    }
}
