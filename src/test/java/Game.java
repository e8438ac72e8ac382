import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game in-process on MicroEmulator's device, one tick at a time: Application.start joins
 * it as startApp does, without the tick thread.
 */
final class Game {
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, BACK = -7;
    static Image screen;

    static void start(boolean keepSaves) throws Exception {
        if (screen == null) {
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            ArrayList params = new ArrayList();
            String[] args = { "--rms", "memory", "--resizableDevice", "96", "65" };
            for (int i = 0; i < args.length; i++)
                params.add(args[i]);
            ((Common) f.get(new Headless())).initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            screen = Image.createImage(96, 65);
        }
        if (!keepSaves) {
            try {
                RecordStore.deleteRecordStore("a");
            } catch (Exception e) {
            }
        }
        // statics that a fresh class load would start with
        set("menuIndex", 0);
        set("cursorIndex", 0);
        set("livesLeft", 3);
        MainCanvas.selectedLevel = 0;
        Application.midlet = null;
        new Application().start();
    }

    /** Ticks and paints, as the tick thread and the emulator do, until the MIDlet ends. */
    static void tick(int n) throws Exception {
        for (int i = 0; i < n && MainCanvas.lastState != 10; i++) {
            if (MainCanvas.nextState == 10) {
                // The tick that ends the MIDlet waits for a repaint that never comes: as the
                // emulator's thread terminator does, it is interrupted.
                Thread ticker = new Thread() {
                    public void run() {
                        MainCanvas.tick();
                    }
                };
                ticker.start();
                ticker.join(1000);
                ticker.interrupt();
                ticker.join();
            } else
                MainCanvas.tick();
            MainCanvas.canvas.paint(screen.getGraphics());
        }
    }

    /** Ticks until no state change or transition is under way. */
    static void settle() throws Exception {
        for (int i = 0; i < 30 && (MainCanvas.nextState >= 0 || MainCanvas.transitionRadius > 0); i++)
            tick(1);
    }

    static void press(int keyCode) throws Exception {
        settle();
        MainCanvas.canvas.keyPressed(keyCode);
        tick(1);
        MainCanvas.canvas.keyReleased(keyCode);
        settle();
    }

    /** From the title to the menu, then the given path of menu rows: each row is reached with DOWN and opened with FIRE. */
    static void menu(int[] rows) throws Exception {
        tick(22);
        press(FIRE);
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < rows[i]; j++)
                press(DOWN);
            press(FIRE);
        }
        settle();
    }

    /** Enters a level (state 21) or the arena (20) and passes the key help. */
    static void play(int state) throws Exception {
        MainCanvas.nextState = state;
        settle();
        tick(5);
        press(FIRE);
        tick(1);
    }

    static Object get(String name) throws Exception {
        Field f = MainCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, int value) throws Exception {
        Field f = MainCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    /** Paints the screen without ticking and returns its pixels. */
    static int[] pixels() {
        int[] p = new int[96 * 65];
        MainCanvas.canvas.paint(screen.getGraphics());
        screen.getRGB(p, 0, 96, 0, 0, 96, 65);
        return p;
    }
}
