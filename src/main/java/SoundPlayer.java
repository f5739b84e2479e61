/*
 * Plays one sound resource, "/a" followed by an index, through a Mobile Media API Player: MIDI for
 * indices below 100 and WAV otherwise. The static currentPlayer and volume are shared by all
 * instances. play stops the sound recorded as current, loops its own player and records it, and
 * volume 0 disables playback.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {

    /**
     * Only zero versus positive is checked here. The static block starts it at 255, so sound is on
     * by default.
     */
    public static int volume;
    private static Player currentPlayer;
    private Player player;

    /**
     * If the resource or player fails, player stays null, and play then does nothing.
     */
    public SoundPlayer(int index) {
        try {
            DataInputStream input = new DataInputStream("".getClass().getResourceAsStream("/a" + index));
            if (index < 100) {
                this.player = Manager.createPlayer(input, "audio/midi");
            }
            else {
                this.player = Manager.createPlayer(input, "audio/x-wav");
            }
        }
        catch (Exception e) {
            this.player = null;
        }
    }

    /**
     * A failure to stop is ignored so that deallocation is still attempted.
     */
    public static void stopCurrent() {
        if (SoundPlayer.currentPlayer == null) {
            return;
        }
        try {
            SoundPlayer.currentPlayer.stop();
        }
        catch (Exception ex) {}
        try {
            SoundPlayer.currentPlayer.deallocate();
        }
        catch (Exception e) {
            SoundPlayer.currentPlayer = null;
        }
    }

    /**
     * Returns false when there is no player or volume is not positive. Otherwise it stops the
     * current sound as a side effect.
     */
    private boolean canPlay() {
        if (this.player == null) {
            return false;
        }
        if (SoundPlayer.volume <= 0) {
            return false;
        }
        stopCurrent();
        return true;
    }

    public void play() {
        if (SoundPlayer.volume == 0) {
            return;
        }
        if (!this.canPlay()) {
            return;
        }
        try {
            // Errors are swallowed, and currentPlayer changes only once start has returned.
            this.player.setLoopCount(10000);
            this.player.realize();
            this.player.prefetch();
            this.player.start();
            SoundPlayer.currentPlayer = this.player;
        }
        catch (Exception ex) {}
    }

    static {
        SoundPlayer.volume = 255;
    }
}
