/*
 * Runs the MIDlet and plays music and sound chunks through MMAPI players on a polling worker
 * thread. The constructor starts that thread, and its run loop reacts to the static stopRequested
 * and playRequested flags. Callers set those flags directly or go through play, which filters
 * requests and starts a SoundTask; busy blocks overlapping starts until resetBusy runs. Playback
 * reads the buffers that loadData fills. Track 9 plays from trackTwoData and every other track
 * plays from its position in midiData.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class MidiPlayerApp extends MIDlet implements Runnable {
    private static Display display;
    public static GameCanvas canvas;
    private static Thread gameThread;

    // Offset/length pairs of the sound chunks; the last pair is loaded into its own buffer.
    private static final int[] chunkTable = {
        4397, 132,
        4529, 830,
        5359, 697,
        6056, 3174,
        9230, 280,
        9510, 175,
        9685, 193,
        9878, 416,
        10294, 104,
        10398, 6241
    };

    /**
     * Holds the first nine chunks back to back, and their lengths add up to 6001. Each chunk
     * starts where the previous one ends, so a chunk's position here is its table offset minus
     * 4397.
     */
    private static byte[] midiData = new byte[6001];

    public static boolean playRequested;
    private static boolean stopRequested;
    /**
     * The track last asked for; playingTrack is the one the worker last tried to start.
     */
    public static int currentTrack = -1;
    private static int playingTrack = -1;
    private static Player player;
    public static int loopCount;

    private static boolean busy;
    private static byte[] trackTwoData = new byte[6241];

    public MidiPlayerApp() {
        Thread worker = new Thread(this);
        worker.start();
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
    }

    public final void startApp() {
        if (gameThread == null) {
            display.setCurrent(canvas);
            gameThread = new Thread(canvas);
            gameThread.start();
        }

        GameCanvas.flags |= 2;

        // Track 9 is resumed only if it was still marked as playing when the app paused.
        if (hasTrackData()) {
            play(9, 1);
        }
        GameCanvas.sceneTime = 0;
    }

    public final void pauseApp() {
        // A track 9 that has stopped is forgotten here, so startApp will not restart it.
        if (playingTrack == 9 && player != null && player.getState() != Player.STARTED) {
            playingTrack = -1;
        }
        stopRequested = true;
        if (GameCanvas.screenId == 60) {
            Camera.paused = true;
        }
        GameCanvas.graphics = null;
    }

    public final void destroyApp(boolean flag) {
        gameThread = null;
    }

    public final void run() {
        while (true) {
            if (stopRequested) {
                stopPlayer();
                stopRequested = false;
            }
            if (playRequested) {
                try {
                    // Any earlier player is closed first, so a new request replaces the running
                    // sound.
                    if (player != null) {
                        player.close();
                        player = null;
                    }
                    if (player == null) {
                        if (currentTrack == 9) {
                            player = createPlayer(currentTrack, trackTwoData, 0);
                        } else {
                            // For example, track 3 starts at 6056 - 4397 = 1659, the combined
                            // length of the three chunks before it.
                            player = createPlayer(currentTrack, midiData, chunkTable[currentTrack << 1] - 4397);
                        }
                    }
                    if (player != null) {
                        if (loopCount == 0) {
                            // A loop count of 0 asks for endless playback, which MMAPI expresses
                            // as -1.
                            player.setLoopCount(-1);
                        } else {
                            player.setLoopCount(loopCount);
                        }
                        // MMAPI requires the realized and prefetched states before start; start
                        // would also pass through them itself.
                        player.realize();
                        player.prefetch();
                        player.start();
                    }
                } catch (Throwable t) {
                }
                // This is set even when creation or start failed, because errors are swallowed
                // above.
                playingTrack = currentTrack;
                playRequested = false;
            }
            // The loop polls without sleeping, only yielding to other threads.
            Thread.yield();
        }
    }

    private static final Player createPlayer(int track, byte[] data, int offset) {
        String type;
        // The chunk's first byte tags its format, 0 for MIDI and otherwise AMR; the stream skips
        // that byte, which is why the length is reduced by 1.
        if (data[offset] == 0) {
            type = "audio/midi";
        } else {
            type = "audio/amr";
        }
        try {
            return Manager.createPlayer(
                new ByteArrayInputStream(data, offset + 1, chunkTable[(track << 1) + 1] - 1),
                type
            );
        } catch (Throwable t) {
            return null;
        }
    }

    public static final void loadData() {
        try {
            int pos = 0;
            for (int i = 0; i < 9; i++) {
                int off = i << 1;
                int len = chunkTable[off + 1];
                System.arraycopy(GameCanvas.readChunk(chunkTable[off], len), 0, midiData, pos, len);
                pos += len;
            }
            // The tenth chunk goes into its own buffer for track 9.
            trackTwoData = GameCanvas.readChunk(10398, 6241);
        } catch (Throwable t) {
        }
    }

    public static final void play(int track, int slot) {
        // While Camera.paused is set or that key state is not 1, requests are dropped and playback
        // is stopped.
        if (Camera.paused || GameCanvas.keyStates[2][0] != 1) {
            stopRequested = true;
            return;
        }
        // A running track 9 is never interrupted; a stopped one is discarded, data included, when
        // another track is requested.
        if (playingTrack == 9 && player != null) {
            if (player.getState() == Player.STARTED) {
                return;
            }
            if (track != 9) {
                clearPlayer();
            }
        }
        if (playingTrack == 8 && player != null && player.getState() == Player.STARTED) {
            return;
        }
        // busy stays set until resetBusy runs, so play starts no new SoundTask in the meantime.
        if (busy) {
            return;
        }
        busy = true;
        new SoundTask(slot, track).start();
    }

    public static final void requestStop() {
        stopRequested = true;
    }

    public static final void stopPlayer() {
        try {
            // Closes only after a track has been started; releaseResources closes unconditionally.
            if (playingTrack != -1 && player != null) {
                player.close();
                player = null;
            }
        } catch (Throwable t) {
        }
    }

    public static final void releaseResources() {
        if (player != null) {
            player.close();
            player = null;
        }
        GameCanvas.releaseCanvas();
    }

    public static final boolean hasTrackData() {
        return playingTrack == 9 && trackTwoData != null;
    }

    public static final void clearPlayer() {
        stopPlayer();
        player = null;
        // Dropping trackTwoData makes hasTrackData false, so startApp will not resume track 9.
        trackTwoData = null;
    }

    static boolean resetBusy(boolean value) {
        busy = false;
        return false;
    }
}
