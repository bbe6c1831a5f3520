/*
 * Ticks a StageOneRules actor on hand-set groups and score to check its win and loss conditions
 * and which of the two comes first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageOneRulesTest {
    /**
     * An op of -1 switches a condition off.
     */
    private static final int OFF = -1;

    /**
     * Ticks a rules actor whose eight (op, target) pairs are the win conditions on score, group A, B
     * and C, then the loss conditions in the same order; each group holds one actor.
     */
    private static int outcome(int[] pairs, int score, boolean aGone, boolean bGone, boolean cGone) {
        Game.actorIndices = new int[4];
        short[] tran = new short[36];
        tran[0] = 1;
        // Each pair is an op then a target, filling tran[20] to tran[35]; op 0 means ==, 1 means
        // >= and 2 means <=.
        for (int i = 0; i < 16; i++) tran[20 + i] = (short) pairs[i];
        StageOneRules rules = new StageOneRules();
        rules.init(tran);
        Game.groupA = new int[] {0};
        Game.groupB = new int[] {1};
        Game.groupC = new int[] {2};
        Game.countA = Game.countB = Game.countC = 1;
        Game.actorStates = new byte[] {(byte) (aGone ? -2 : 0), (byte) (bGone ? -2 : 0), (byte) (cGone ? -2 : 0)};
        Game.score = score;
        rules.tick();
        return StageOneRules.result;
    }

    private static int[] win(int score, int a, int b, int c) {
        return new int[] {score, 2, a, 0, b, 0, c, 1, OFF, 0, OFF, 0, OFF, 0, OFF, 0};
    }

    @Test
    public void winsOnlyWhenEverySetConditionHolds() {
        // score >= 2 minutes' worth at 1200 ticks a minute, i.e. 100
        assertEquals(1, outcome(win(1, OFF, OFF, OFF), 100, false, false, false));
        assertEquals(0, outcome(win(1, OFF, OFF, OFF), 99, false, false, false));
        // A group's value is the number of its actors not marked -2: with A's one actor gone it is
        // 0, so == 0 holds.
        assertEquals(1, outcome(win(OFF, 0, OFF, OFF), 0, true, false, false));
        assertEquals(0, outcome(win(OFF, 0, OFF, OFF), 0, false, false, false));
        assertEquals(1, outcome(win(OFF, OFF, 2, OFF), 0, false, true, false));
        // C's pair is == 1, which holds while its actor lives and fails once the actor is gone.
        assertEquals(1, outcome(win(OFF, OFF, OFF, 0), 0, false, false, false));
        assertEquals(0, outcome(win(OFF, OFF, OFF, 0), 0, false, false, true));
        assertEquals("both must hold", 0, outcome(win(OFF, 0, 0, OFF), 0, true, false, false));
        // Op 3 is none of the three, so the condition fails and nothing is won.
        assertEquals("an unknown operator is false", 0, outcome(win(OFF, 3, OFF, OFF), 0, true, false, false));
        assertEquals("all off never wins", 0, outcome(win(OFF, OFF, OFF, OFF), 1000, true, true, true));
    }

    @Test
    public void losesOnAnySetLossConditionButAWinComesFirst() {
        int[][] loss = {
            {OFF, 0, OFF, 0, OFF, 0, OFF, 0, 1, 2, OFF, 0, OFF, 0, OFF, 0},
            {OFF, 0, OFF, 0, OFF, 0, OFF, 0, OFF, 0, 1, 1, OFF, 0, OFF, 0},
            {OFF, 0, OFF, 0, OFF, 0, OFF, 0, OFF, 0, OFF, 0, 2, 0, OFF, 0},
            {OFF, 0, OFF, 0, OFF, 0, OFF, 0, OFF, 0, OFF, 0, OFF, 0, 0, 1},
        };
        // With score 100 and only B gone, the one loss in each row holds: score >= target, A's 1
        // >= 1, B's 0 <= 0 and C's 1 == 1.
        for (int[] pairs : loss) assertEquals(-1, outcome(pairs, 100, false, true, false));
        assertEquals(0, outcome(loss[0], 99, false, true, false));
        int[] both = win(OFF, 0, OFF, OFF);
        both[8] = 1;
        both[9] = 2;
        // Both A's win and the score loss hold here, and the result is 1.
        assertEquals(1, outcome(both, 100, true, false, false));
    }
}
