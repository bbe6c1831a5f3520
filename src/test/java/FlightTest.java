/*
 * Plays stage 0 in the emulator end to end: shooting the first enemy, each direction key, a boost,
 * a charged shot, the three item kinds, and ramming enemies on the last life until GAME OVER. The
 * st array is the plane's live state, so writing into it changes the running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class FlightTest {
    private Object plane;

    /**
     * Height on screen is world y minus scrollY, so the camera's climb during a key press does not
     * count as movement.
     */
    private int screenY() throws Exception {
        return Phone.state(plane)[9] - (Integer) Phone.get("Game", "scrollY");
    }

    private void moveTo(int x, int y) throws Exception {
        Phone.call(plane, "setPosition", (short) x, (short) y);
    }

    /** Flies the plane onto an actor until the game has seen them touch. */
    private void flyOnto(Object actor, Phone.Condition done) throws Exception {
        Phone.waitFor(() -> {
            moveTo(Phone.state(actor)[8], Phone.state(actor)[9]);
            return done.holds();
        });
    }

    /** Flies onto shown enemies, another each time one is shot before it touches, until done. */
    private void ram(Phone.Condition done) throws Exception {
        Phone.waitFor(() -> {
            byte[] states = (byte[]) Phone.get("Game", "actorStates");
            for (int i = 0; i < states.length; i++) {
                Object enemy = Phone.call("Game", "getActor", i);
                // Class id 5 is an enemy, and it must still be 0 in actorStates and shown (flag 4
                // in state[2]).
                if (Phone.state(enemy)[0] == 5 && states[i] == 0 && (Phone.state(enemy)[2] & 4) != 0) {
                    moveTo(Phone.state(enemy)[8], Phone.state(enemy)[9]);
                    break;
                }
            }
            return done.holds();
        });
    }

    @Test
    public void flyFightPickUpAndLoseTheLastLife() throws Exception {
        Phone.play(false);
        plane = Phone.get("Game", "player");
        short[] st = Phone.state(plane);
        int enemy = Phone.find(5);
        short[] first = Phone.state(Phone.call("Game", "getActor", enemy));
        Phone.waitFor(() -> (first[2] & 4) != 0);
        moveTo(first[8], first[9] + 80);
        Phone.waitFor(() -> (Integer) Phone.get("Game", "score") == 100);
        assertEquals("shot down", -2, ((byte[]) Phone.get("Game", "actorStates"))[enemy]);

        // arrows, then 1 / 3 / 7 / 9 for the diagonals, with the way each moves the plane
        moveTo(88, (Integer) Phone.get("Game", "scrollY") + 160);
        // Each row holds a key code, the expected sign of the x change and the expected screen y
        // direction (0 for none); 49, 51, 55 and 57 are the digits 1, 3, 7 and 9.
        int[][] moves = {{-1, 0, -1}, {-2, 0, 1}, {-3, -1, 0}, {-4, 1, 0}, {49, -1, -1}, {51, 1, -1}, {55, -1, 1}, {57, 1, 1}};
        for (int[] m : moves) {
            int x0 = st[8], y0 = screenY();
            Phone.key(m[0]);
            assertEquals(m[1], Integer.signum(st[8] - x0));
            int dy = screenY() - y0;
            assertTrue("key " + m[0] + " moved by " + dy, m[2] == 0 ? Math.abs(dy) <= 1 : dy * m[2] > 2);
        }

        Phone.key(48);
        assertEquals("a boost is spent", 1, st[24]);
        // Key 5 starts a charge that counts up in state[34]; pressing it again once the charge
        // reaches state[36] fires a shot of kind 2.
        Phone.key(53);
        assertTrue("charging", st[34] > 0);
        Phone.waitFor(() -> st[34] == st[36]);
        Phone.key(53);
        Vector shots = (Vector) Phone.get("Game", "shots");
        Phone.waitFor(() -> {
            for (Object s : shots.toArray()) if (((int[]) s)[2] == 2) return true;
            return false;
        });

        // Ids 6, 7 and 8 are the weapon, boost and health items, seen in state[21], state[24] and
        // state[17]; health is first set to 7 so that the pickup shows as a rise to 10.
        flyOnto(Phone.call("Game", "getActor", Phone.find(6)), () -> st[21] == 1);
        flyOnto(Phone.call("Game", "getActor", Phone.find(7)), () -> st[24] == 2);
        st[17] = 7;
        flyOnto(Phone.call("Game", "getActor", Phone.find(8)), () -> st[17] == 10);
        Phone.waitFor(() -> st[34] == 0);
        Phone.key(53); // charging holds the plane's fire, so the enemies live to reach it
        // With one life and 4 health left, enemy hits end the game.
        st[22] = 1;
        st[17] = 4;
        ram(() -> "GAME OVER".equals(Phone.get("Game", "message")));
        assertTrue((Boolean) Phone.get(plane, "finished"));
    }
}
