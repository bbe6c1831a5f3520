import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageClearTest {
    @Test
    public void clearingSceneZeroLeadsToSceneOneAndItsExit() throws Exception {
        Phone.play(false);
        // 6000 ticks a minute is 10 ms a tick, five times the normal speed.
        Phone.set("Game", "frameCounter", 6000);
        // the plane fires by itself; every enemy that crosses its line is shot down
        Phone.waitFor(() -> (Integer) Phone.get("Game", "sceneIndex") == 1);
        // Twelve enemies at 100 each.
        assertEquals(1200, Phone.get("Game", "score"));
        // Pressed and never released, so the plane keeps flying up.
        Phone.press(-1);
        Phone.waitFor(() -> Phone.get("Game", "message") != null);
        assertEquals("STAGE CLEAR", Phone.get("Game", "message"));
    }
}
