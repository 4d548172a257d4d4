import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host with the JAD and device the build ships, and
 * drives it as a person would: keys go in through the host's display, state is read from the
 * MIDlet and from GameLogic.memory.
 */
class Host {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final byte[] mem = GameLogic.memory;
    static pacman midlet;
    static Canvas canvas;

    /** What went to System.err since the last launch: the host prints there each exception it catches. */
    static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    private static boolean started;

    /**
     * Starts the MIDlet and waits until its intro is over; extra host options replace the defaults.
     * The record store lives in files, so a restart finds it; the first start in a test JVM finds
     * it empty.
     */
    static pacman start(String... options) throws Exception {
        launch(options);
        until(20000, () -> midlet.soundEnabled);
        return midlet;
    }

    /** Starts the MIDlet and returns once the host runs it. */
    static pacman launch(String... options) throws Exception {
        if (!started) {
            started = true;
            delete(new File(System.getProperty("user.home"), ".microemulator"));
            PrintStream console = System.err;
            System.setErr(new PrintStream(new OutputStream() {
                public void write(int b) {
                    console.write(b);
                    errors.write(b);
                }
            }, true));
        }
        errors.reset();
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "file", "--device",
                "device/device.xml", "--propertiesjad", "target/maze.jad", "--appclassloader", "system"));
        args.addAll(Arrays.asList(options));
        args.add("pacman");
        pacman before = midlet;
        Headless.main(args.toArray(new String[0]));
        until(20000, () -> MIDletBridge.getCurrentMIDlet() instanceof pacman
                && MIDletBridge.getCurrentMIDlet() != before);
        midlet = (pacman) MIDletBridge.getCurrentMIDlet();
        until(20000, () -> Display.getDisplay(midlet).getCurrent() != null);
        canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
        return midlet;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, holding it for a few frames. */
    static void press(int keyCode) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        Thread.sleep(150);
        display.keyReleased(keyCode);
        Thread.sleep(100);
    }

    static void hold(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(150);
    }

    static void release(int keyCode) throws Exception {
        display().keyReleased(keyCode);
        Thread.sleep(100);
    }

    static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    static int at(int address) {
        return mem[address] & 0xFF;
    }

    static int state() {
        return (Integer) field("state");
    }

    /** Reads one of the MIDlet's private fields. */
    static Object field(String name) {
        try {
            Field f = pacman.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(midlet);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the condition holds, failing after timeoutMs. */
    static void until(long timeoutMs, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Runs the change between two frames of the game. */
    static void poke(Runnable change) {
        synchronized (canvas) {
            change.run();
        }
    }

    /** Puts chaser n (1..4) on the player's spot and tile. */
    static void chaserOnPlayer(int n) {
        poke(() -> {
            System.arraycopy(mem, 0x4D08, mem, 0x4D00 + 2 * (n - 1), 2);
            System.arraycopy(mem, 0x4D39, mem, 0x4D31 + 2 * (n - 1), 2);
        });
    }

    /** The dots (code 0x10) in the maze rows of the screen memory. */
    static int dots() {
        int n = 0;
        for (int a = 0x4040; a < 0x43C0; a++) {
            n += at(a) == 0x10 ? 1 : 0;
        }
        return n;
    }

    /** Leaves a single dot in the maze, at the given cell, with 243 tiles counted as cleared. */
    static void lastDotAt(int cell) {
        poke(() -> {
            for (int a = 0x4040; a < 0x43C0; a++) {
                if (at(a) == 0x10 || at(a) == 0x14) {
                    mem[a] = 0x40;
                }
            }
            mem[cell] = 0x10;
            mem[0x4E0E] = (byte) 243;
        });
    }

    /** The score as the game keeps it, three BCD bytes from 0x4E80. */
    static int score() {
        return midlet.readBcdScore();
    }

    /** Fire on the title screen, then waits until the player can move. */
    static void startGame() throws Exception {
        press(key(Canvas.FIRE));
        until(10000, () -> midlet.inGame && at(0x4E04) == 3);
    }
}
