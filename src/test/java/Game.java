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
            // Headless keeps its emulator in a private field; initialising it gives a 96 × 65
            // device whose record stores live in memory.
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
        // Record store "a" holds the saves; deleting it starts the test with none.
        if (!keepSaves) {
            try {
                RecordStore.deleteRecordStore("a");
            } catch (Exception e) {
            }
        }
        // statics that a fresh class load would start with
        set("menuIndex", 0);
        set("cursorIndex", 0);
        set("keyHelpShowsLeft", 3);
        MainCanvas.selectedLevel = 0;
        // start() sets midlet again; clearing it first mirrors a fresh startApp.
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
            // Each tick is followed by a paint, as on the device.
            MainCanvas.canvas.paint(screen.getGraphics());
        }
    }

    /** Ticks until no state change or transition is under way. */
    static void settle() throws Exception {
        // At most 30 ticks, so a stuck transition cannot hang a test.
        for (int i = 0; i < 30 && (MainCanvas.nextState >= 0 || MainCanvas.transitionRadius > 0); i++)
            tick(1);
    }

    static void press(int keyCode) throws Exception {
        // Settling first keeps the key out of a transition; the key is held for exactly one tick.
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

    /** From the title through the menu into a level (state 21) or the arena (20), past the key help. */
    static void play(int state) throws Exception {
        menu(new int[0]);
        // Setting the state directly skips the menu rows.
        MainCanvas.nextState = state;
        settle();
        tick(5);
        // FIRE dismisses the key help.
        press(FIRE);
        tick(1);
    }

    /** Plays level 1 cleared of everything but the player, standing at the bottom centre. */
    static Actor emptyLevel() throws Exception {
        start(false);
        play(21);
        clearLevel();
        return MainCanvas.player;
    }

    /** Empties the level's layers 1 to 5 but for the player. */
    static void clearLevel() throws Exception {
        Actor[][] pooled = (Actor[][]) get("pooledLayers");
        for (int l = 1; l < 6; l++) {
            // Layers get 10 empty slots each, and layerCounts 0 empties the pools so nothing more
            // spawns. Layer 0, the ground, is kept.
            MainCanvas.spriteLayers[l] = new Actor[10];
            pooled[l] = new Actor[10];
            ((int[]) get("layerCounts"))[l] = 0;
        }
        // The player goes back into layer 4 alone.
        MainCanvas.addSprite(MainCanvas.player, 4);
    }

    /** Adds a creature (kind below 7) or a piece of scenery to its layer, as the level loader does. */
    static Actor add(int kind, int x, int y) {
        Actor a = new Actor();
        if (kind < 7)
            a.init(x, y, kind, 0);
        else
            a.init(x, y, kind);
        // Layers by kind: 0 and 1 to layer 4, 2 to 6 to layer 5, 7 to 27 to layer 0, 28 to 36 to
        // layer 1, the rest to layer 3.
        MainCanvas.addSprite(a, kind < 2 ? 4 : kind < 7 ? 5 : kind < 28 ? 0 : kind < 37 ? 1 : 3);
        return a;
    }

    /** Holds a key down for the given ticks. */
    static void hold(int keyCode, int ticks) throws Exception {
        MainCanvas.canvas.keyPressed(keyCode);
        tick(ticks);
        MainCanvas.canvas.keyReleased(keyCode);
    }

    /** The colour of a sprite's image. */
    static int colour(int set, int image, int w, int h) {
        // Samples the top-left pixel of the sprite image.
        int[] p = new int[1];
        MainCanvas.getCachedImage(set, image, w, h).getRGB(p, 0, 1, 0, 0, 1, 1);
        return p[0] & 0xffffff;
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
