/*
 * Plays background music through MMAPI and keeps at most one Player: play always stops the old one
 * first, and stop or exit closes it.
 */
package app.game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: one looping MIDI track at a time, /res/music<track>.mid. Tracks 0 menu, 1
 * story, 4 victory, 5 defeat, 6 maze, 7 battle. Where no player can be made (no sound device),
 * the track still counts as playing and nothing is heard.
 */
public final class MusicPlayer implements ExitHandler {
    private Player player;
    private int track = -1;

    /**
     * Calling play again with the same track restarts it from the beginning; isPlaying lets
     * callers avoid that.
     */
    public final void play(byte track) {
        this.stop();
        this.track = track;
        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/res/music" + track + ".mid"), "audio/midi");
            // A loop count of -1 repeats without end.
            this.player.setLoopCount(-1);
            this.player.start();
        } catch (Exception e) {
            this.player = null;
        }
    }

    public final void stop() {
        // The track is cleared first, so isPlaying is false after stop even when no player exists.
        this.track = -1;
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (Exception ignored) {
            }
            // A failing stop is ignored above, so close still runs and the player is dropped.
            this.player.close();
            this.player = null;
        }
    }

    public final boolean isPlaying(byte track) {
        return this.track == track;
    }

    public final void onExit() {
        this.stop();
    }
}
