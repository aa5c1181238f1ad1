/*
 * Cuts the game's sounds out of one resource blob and plays them one at a time through the Mobile
 * Media API, alongside the MIDlet life cycle that starts the game thread. loadSounds fills
 * soundData with sounds 0 to 8 and trackData with sound 9. playSound gates each request and hands
 * it to a PlaybackThread, and startPlayback builds, loops and starts a Player for requestedSound.
 * The single static player field holds whichever sound is current.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class SoundMidlet extends MIDlet {

    public static Display display;
    public static GameCanvas gameCanvas;
    private static Thread gameThread;
    // pairs of (offset, length) for each sound in the resource data
    private static final int[] soundTable = new int[]{5157, 132, 5289, 879, 6168, 741, 6909, 3210, 10119, 338, 10457, 231, 10688, 249, 10937, 476, 11413, 5173, 16586, 6241};
    /**
     * Sized to the sum of the first nine lengths in soundTable (132 + 879 + ... + 5173 = 11429),
     * so those sounds fit end to end.
     */
    private static byte[] soundData = new byte[11429];
    public static int requestedSound = 0xFFFFFFFF;
    /**
     * 0xFFFFFFFF is the int -1, which closePlayer and startPlayback treat as no sound started yet.
     */
    private static int currentSound = 0xFFFFFFFF;
    private static Player player;
    public static int loopCount;
    private static boolean playbackPending;
    private static byte[] trackData = new byte[6241];

    public SoundMidlet() {
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas(this);
    }

    public final void startApp() {
        // The null check keeps a resume after pauseApp from starting a second game thread;
        // destroyApp clears it again.
        if (gameThread == null) {
            display.setCurrent(gameCanvas);
            gameThread = new Thread(gameCanvas);
            gameThread.start();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        gameThread = null;
    }

    /**
     * The first byte of each sound picks its type, 0 for MIDI and anything else for AMR. The
     * stream starts after that byte, so its length is the table length minus one. Any failure
     * while creating the player yields null.
     */
    private static final Player createPlayer(int sound, byte[] buffer, int offset) {
        String contentType;
        if (buffer[offset] == 0) {
            contentType = "audio/midi";
        } else {
            contentType = "audio/amr";
        }

        try {
            return Manager.createPlayer(new ByteArrayInputStream(buffer, offset + 1, soundTable[(sound << 1) + 1] - 1), contentType);
        } catch (Throwable e) {
            return null;
        }
    }

    public static final void loadSounds() {
        try {
            int position = 0;

            // Table offsets are contiguous (5157 + 132 = 5289, and so on), so position equals the
            // resource offset minus 5157, which startPlayback relies on.
            for (int index = 0; index < 9; ++index) {
                int length = soundTable[(index << 1) + 1];
                System.arraycopy(GameCanvas.readChunk(soundTable[index << 1], length), 0, soundData, position, length);
                position += length;
            }

            // These are the offset and length from sound 9's soundTable pair, kept in a buffer of
            // its own.
            trackData = GameCanvas.readChunk(16586, 6241);
        } catch (Throwable e) {
        }

    }

    public static final void playSound(int sound, int loops) {
        if (!Game.paused && GameCanvas.dataTable[2][0] == 1) {
            if (currentSound == 9 && player != null) {
                // A running sound 9 is never interrupted by a new request.
                if (player.getState() == Player.STARTED) {
                    return;
                }

                // Dropping trackData when another sound replaces a stopped sound 9 makes
                // isMidiReady return false afterwards.
                if (sound != 9) {
                    clearData();
                }
            }

            if (currentSound == 8 && player != null && player.getState() == Player.STARTED) {
                return;
            }

            // No further PlaybackThread is launched until resetPending clears this flag.
            if (playbackPending) {
                return;
            }

            playbackPending = true;
            (new PlaybackThread(loops, sound)).start();
        } else {
            // A paused match or the sound option being off stops whatever is playing.
            closePlayer();
        }

    }

    public static final void stopPlayback() {
        closePlayer();
    }

    public static final void closePlayer() {
        try {
            // Nothing is closed while currentSound is still -1, before any startPlayback has run.
            if (currentSound != -1 && player != null) {
                player.close();
                player = null;
            }
        } catch (Throwable e) {
        }

    }

    public static void reset() {
        if (player != null) {
            player.close();
            player = null;
        }

        GameCanvas.collectGarbage();
    }

    public static final boolean isMidiReady() {
        return currentSound == 9 && trackData != null;
    }

    public static void clearData() {
        closePlayer();
        player = null;
        trackData = null;
    }

    /**
     * Reads requestedSound and loopCount rather than parameters, so both must be set first.
     * currentSound is updated even when creating or starting the player fails.
     */
    static void startPlayback() {
        try {
            if (currentSound != -1 && player != null) {
                player.close();
                player = null;
            }

            if (player == null) {
                if (requestedSound == 9) {
                    player = createPlayer(requestedSound, trackData, 0);
                } else {
                    // Subtracting the first offset maps the resource offset into soundData. For
                    // example, sound 2 gives 6168 - 5157 = 1011.
                    player = createPlayer(requestedSound, soundData, soundTable[requestedSound << 1] - 5157);
                }
            }

            if (player != null) {
                // A loop count of 0 becomes -1, which the Media API plays indefinitely. Any other
                // value is passed through unchanged.
                if (loopCount == 0) {
                    player.setLoopCount(-1);
                } else {
                    player.setLoopCount(loopCount);
                }
                player.realize();
                player.prefetch();
                player.start();
            }
        } catch (Throwable e) {
        }

        currentSound = requestedSound;
    }

    /**
     * The assignment expression makes this always return false.
     */
    static boolean resetPending(boolean unused) {
        return playbackPending = false;
    }
}
