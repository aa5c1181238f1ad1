import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class MusicMidlet extends MIDlet {
    public static Display display;
    public static Game game;
    private static Thread gameThread;

    // Music track table
    // Each entry: (offset, length) pairs
    // Format: [offset[0], length[0], offset[1], length[1], ...]
    private static final int[] trackTable = {
        5210, 132,
        5342, 96,
        5438, 102,
        5540, 6241,
        11781, 3207,
        14988, 2279,
        17267, 2471,
        19738, 5095,
        24833, 104
    };

    // Cached track data buffer
    public static byte[] musicData = new byte[19623];

    // Track numbers
    public static int pendingTrack = -1; // current queued track
    public static int currentTrack = -1; // currently playing track

    // Current player
    private static Player player;

    // Constructor: create Display from MIDlet, Game instance
    public MusicMidlet() {
        display = Display.getDisplay(this);
        game = new Game(this);
    }

    // startApp
    public final void startApp() {
        if (gameThread == null) {
            display.setCurrent(game);
            gameThread = new Thread(game);
            gameThread.start();
        }
    }

    public final void pauseApp() {}

    // destroyApp
    public final void destroyApp(boolean unconditional) {
        gameThread = null;
    }

    // Create a player for track at given offset into musicData
    // If first byte is 0: audio/midi, else audio/amr
    private static final Player createPlayer(int track, byte[] data, int offset) {
        // Determine content type from musicData
        String contentType = (data[offset] == 0) ? "audio/midi" : "audio/amr";
        try {
            // Track t occupies entries 2t (offset) and 2t+1 (length) of trackTable.
            // Skip the first byte (type flag), pass the track data that follows
            return Manager.createPlayer(new ByteArrayInputStream(data, offset + 1, trackTable[(track << 1) + 1] - 1), contentType);
        } catch (Throwable t) {
            return null;
        }
    }

    // loadMusicData
    public static final void loadMusicData() {
        int totalSize = 0;
        for (int i = 0; i < trackTable.length >> 1; i++) {
            totalSize += trackTable[(i << 1) + 1];
        }

        // One extra byte is reserved over the summed track lengths; the buffer starts at the first
        // track offset, 5210.
        musicData = Game.allocateMusicData(trackTable[0], totalSize + 1);
    }

    // playTrack
    public static final void playTrack(int track, int flags) {
        // Music plays only when Game.soundFlags[2][0] is 1; any other value stops the current
        // player instead.
        if (Game.soundFlags[2][0] != 1) {
            stopMusic();
            return;
        }

        // Don't restart track 3 or 8 if already playing
        if (currentTrack == 3 && player != null && player.getState() == Player.STARTED) return;
        if (currentTrack == 8 && player != null && player.getState() == Player.STARTED) return;

        pendingTrack = track;
        startPlayback();
    }

    // Start playback of pendingTrack
    private static final void startPlayback() {
        // Track 1 is never started, and currentTrack stays unchanged for it.
        if (pendingTrack == 1) return;

        try {
            // Stop current player
            if (currentTrack != -1 && player != null) {
                player.stop();
            }

            // Close old player if track changed
            if (pendingTrack != currentTrack && player != null) {
                // A different track needs a new player built on its own slice of musicData.
                player.close();
                player = null;
            }

            // Create new player if needed
            if (pendingTrack != currentTrack || player == null) {
                // Table offsets are absolute; subtracting 5210 makes them relative to musicData,
                // e.g. track 3 at 5540 starts at index 330.
                player = createPlayer(pendingTrack, musicData, trackTable[pendingTrack << 1] - 5210);
            }

            // Set ready
            player.prefetch();

            if (player.getState() != Player.UNREALIZED) {
                // Volume is set only once prefetch has succeeded.
                if (player.getState() == Player.PREFETCHED) {
                    // Set volume based on track
                    VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
                    vol.setMute(false);

                    // Per-track volume
                    switch (pendingTrack) {
                        case 0: vol.setLevel(100); break;
                        case 2: vol.setLevel(100); break;
                        case 4: vol.setLevel(20);  break;
                        case 5: vol.setLevel(20);  break;
                        case 6: vol.setLevel(20);  break;
                        case 7: vol.setLevel(20);  break;
                        case 8: vol.setLevel(60);  break;
                        default: vol.setLevel(100); break;
                    }
                }
            }

            // Play it
            player.start();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Set even when playback threw, so a failed start still counts as the current track.
        currentTrack = pendingTrack;
    }

    // stopMusic
    public static final void stopMusic() {
        stopPlayer();
    }

    // stopPlayer
    private static final void stopPlayer() {
        try {
            if (player != null && currentTrack != -1) {
                player.stop();
            }
        } catch (MediaException e) {
        }
    }
}
