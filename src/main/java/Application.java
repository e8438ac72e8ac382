import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: keeps every resource in one array and ticks the game ten times a second.
 */
public final class Application extends MIDlet implements Runnable {
    public static Application midlet;
    public static boolean hidden;
    /** resource id spans resourceData[offsets[id] .. offsets[id + 1]) */
    public static byte[] resourceData;
    public static int[] offsets;
    /** resources are the files 0 to RESOURCE_COUNT - 1 at the root of the class path; 100 is the last image of sprite set 0 */
    private static final int RESOURCE_COUNT = 101;

    /**
     * startApp also runs on resume after pauseApp; the midlet check stops it loading twice or
     * starting a second tick thread.
     */
    protected final void startApp() {
        if (midlet == null) {
            start();
            new Thread(this).start();
        }
    }

    /**
     * Loads the resources, shows the game canvas and enters the title.
     */
    final void start() {
        midlet = this;
        loadResources();
        MainCanvas canvas = new MainCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startGame();
    }

    public final void run() {
        // Ends at state 10 or when destroyApp clears midlet; a hidden canvas skips ticks. The
        // fixed sleep adds to each tick's own run time.
        while (midlet == this && MainCanvas.lastState != 10) {
            if (!hidden)
                MainCanvas.tick();
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        midlet = null;
    }

    private final void loadResources() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        offsets = new int[RESOURCE_COUNT + 1];
        for (int id = 0; id < RESOURCE_COUNT; id++) {
            // A resource that cannot be opened is caught and gets an empty span, so later ids keep
            // their own offsets.
            offsets[id] = all.size();
            try {
                InputStream in = getClass().getResourceAsStream("/" + id);
                int n;
                while ((n = in.read(chunk)) > 0)
                    all.write(chunk, 0, n);
                in.close();
            } catch (Exception e) {
            }
        }
        offsets[RESOURCE_COUNT] = all.size();
        resourceData = all.toByteArray();
    }

    public static final byte[] loadBytes(int id) throws Exception {
        // Returns a copy, so callers may change it.
        byte[] data = new byte[offsets[id + 1] - offsets[id]];
        System.arraycopy(resourceData, offsets[id], data, 0, data.length);
        return data;
    }

    public static final Image loadImage(int id) {
        return Image.createImage(resourceData, offsets[id], offsets[id + 1] - offsets[id]);
    }
}
