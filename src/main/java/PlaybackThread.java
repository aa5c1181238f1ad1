/**
 * Starts one sound off the game thread. SoundMidlet.playSound allows one pending thread at a
 * time, and resetPending, the only thing that clears that flag, always runs at the end.
 */
final class PlaybackThread extends Thread {

    private final int loops;
    private final int sound;

    PlaybackThread(int loops, int sound) {
        this.loops = loops;
        this.sound = sound;
    }

    public void run() {
        SoundMidlet.requestedSound = this.sound;
        SoundMidlet.loopCount = this.loops;
        // startPlayback catches everything itself.
        SoundMidlet.startPlayback();
        SoundMidlet.resetPending(false);
    }
}
