/*
 * Plays one MIDI track at a time from /bin/<name>.mid through a single static Player shared by
 * every instance, and does nothing while Game.soundEnabled is false. play creates the player
 * lazily, stop releases and clears it, and the listener rewinds media that has ended.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener {
    public static Player player = null;
    public String[] trackNames = {"1", "2", "3", "4", "5"};
    private void load(String midiName) {
        if (!Game.soundEnabled) {
            return;
        }
        String fileName = "a";
        InputStream audio = fileName.getClass().getResourceAsStream("/bin/" + midiName + ".mid");
        try {
            player = Manager.createPlayer(audio, "audio/midi");
            player.addPlayerListener(this);
        } catch (MediaException e) {
        } catch (IOException e2) {
        }
    }

    /**
     * trackIndex picks a name from trackNames (0 to 4) only when no player exists; otherwise the
     * loaded track restarts, so call stop() first to switch tracks. If loading fails, play returns
     * quietly.
     */
    public final void play(int trackIndex, int loop) {
        if (!Game.soundEnabled) {
            return;
        }
        if (player == null) {
            load(trackNames[trackIndex]);
        }
        if (player == null) {
            return;
        }
        try {
            // In MMAPI a loop count of -1 repeats without end.
            player.setLoopCount(loop);
            player.start();
        } catch (MediaException e) {
        }
    }

    public static void stop() {
        if ((!Game.soundEnabled) || (player == null)) {
            return;
        }
        try {
            player.stop();
            player.deallocate();
            player.close();
            // The player is cleared only after close returns; a MediaException leaves the old
            // player set.
            player = null;
        } catch (MediaException e) {
        }
    }

    public final void playerUpdate(Player tmpPlayer, String playEvent, Object playEventData) {
        if (playEvent.equals("endOfMedia")) {
            try {
                tmpPlayer.setMediaTime(0L);
            } catch (Exception e) {
            }
        }
    }
}
