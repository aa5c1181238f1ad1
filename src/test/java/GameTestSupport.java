import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Runs SoundMidlet in MicroEmulator's headless mode inside the test JVM, once per JVM, on a
 * 128x149 screen, with the application properties of src/main/jad/football.jad, or of the jad
 * that the system property "jad" names.
 * "--appclassloader system" makes the emulator load the game with the test's own class loader,
 * so tests read GameCanvas's static fields directly. Keys go through MicroEmulator's
 * DisplayAccess, the same path its window uses, so they reach GameCanvas.keyPressed on the
 * emulator's event thread. A frame is one screen repaint the emulator makes after paint().
 */
final class GameTestSupport {

    static final long TIMEOUT_MS = 20000;

    private static volatile Throwable failure;
    private static volatile int frames;
    private static volatile MutableImage screen;
    private static boolean started;

    private GameTestSupport() {
    }

    /** Starts the game headless unless it already runs, and waits for its first paint. */
    static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        // An exception escaping the emulator's event thread stops all painting and keys.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            if (failure == null) {
                failure = new AssertionError("uncaught in thread " + thread.getName(), e);
            }
        });
        Thread emulator = new Thread(() -> {
            try {
                Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                        "--resizableDevice", "128", "149", "SoundMidlet",
                        "--propertiesjad", System.getProperty("jad", "src/main/jad/football.jad")});
            } catch (Throwable e) {
                failure = new AssertionError("MicroEmulator failed to start", e);
            }
        }, "microemu-headless");
        emulator.setDaemon(true);
        emulator.start();
        waitUntil("the emulator shows a screen", () -> display() != null && display().getCurrent() != null);
        countFrames();
        waitUntil("GameCanvas paints", () -> GameCanvas.graphics != null);
        waitFrames(1);
    }

    /** Counts the emulator's screen repaints, which follow each paint() of the canvas. */
    private static void countFrames() {
        try {
            Field context = DeviceFactory.getDevice().getDeviceDisplay().getClass().getDeclaredField("context");
            context.setAccessible(true);
            NoUiDisplayComponent component = (NoUiDisplayComponent) ((org.microemu.EmulatorContext)
                    context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent();
            component.addDisplayRepaintListener(image -> {
                screen = image;
                frames++;
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot hook MicroEmulator's headless display", e);
        }
    }

    /**
     * Calls SoundMidlet.destroyApp(true) as the emulator does on exit. A test JVM need not call
     * it: surefire ends the forked JVM, and with it the emulator's threads, after the tests.
     */
    static void stop() {
        if (MIDletBridge.getMIDletAccess() != null) {
            Common.dispose();
        }
    }

    static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    /** The last emulated screen (device display size), or null before the first frame. */
    static MutableImage screen() {
        return screen;
    }

    static int frames() {
        return frames;
    }

    static void waitForState(int state) {
        waitUntil("GameCanvas.currentState == " + state, () -> GameCanvas.currentState == state);
    }

    /** Waits until n more frames have been painted. */
    static void waitFrames(int n) {
        int target = frames + n;
        waitUntil(n + " frames", () -> frames >= target);
    }

    /** Presses and releases one key, as the phone's keypad would, by MIDP key code. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        waitFrames(2);
        display().keyReleased(keyCode);
        waitFrames(1);
    }

    /** Where the emulator's event thread, which runs paint() and the keys, is now. */
    private static String eventThreadStack() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey().getName().equals("event-thread")) {
                text.append("\nevent-thread is at:");
                for (StackTraceElement frame : entry.getValue()) {
                    text.append("\n    ").append(frame);
                }
            }
        }
        return text.toString();
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (failure != null) {
                throw new AssertionError("while waiting for " + what, failure);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (currentState "
                        + GameCanvas.currentState + ", frames " + frames + ")" + eventThreadStack());
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("interrupted waiting for " + what);
            }
        }
    }
}
