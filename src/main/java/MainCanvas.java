import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * All state is static; the one instance serves as the Canvas and as the CommandListener of the
 * name-entry form, and other code reaches it through the canvas field.
 */
public final class MainCanvas extends FullCanvas implements CommandListener {
    /**
     * State whose enter, update and render handlers currently run; enterNextState copies it from
     * nextState.
     */
    public static int lastState;
    /**
     * Requested next state, or -1 for none; any value of 0 or more makes tick run the screen
     * transition, and 10 ends the application instead of entering a screen.
     */
    public static int nextState;
    /**
     * Lines flashed on the animated background: each entry is one branching line whose nodes are
     * {x, y, parent index}, and stepSpawn discards the whole set every frame.
     */
    private static int[][][] lineNetwork;
    /**
     * Background brightness for a flash, 0 to 255; drawLines reads it as a gray below 30 and as a
     * blue-tinted shade from 30 up.
     */
    private static int fadeAlpha;
    /**
     * Percent chance that stepSpawn adds one more line in a frame; it rises by 5 for each line
     * spawned.
     */
    private static int spawnChance;
    /**
     * Line colour: resetLines sets a blue-gray, and the menu, text, score and result screens
     * switch it to purple.
     */
    private static int lineColor;
    /**
     * Flashes counted so far toward progressGoal; once the goal is met and the last flash has
     * faded, the intro picture is revealed.
     */
    private static int progress;
    private static int progressGoal;
    /**
     * Main menu pages read from resource 4; each item is {string id, action}, where action -k
     * opens page k, -20-k is a setting whose choices are page k, 0 does nothing, 101 returns to
     * page 0 and any other value is a state to enter.
     */
    private static int[][][] menuTree;
    private static int menuIndex = 0;
    /**
     * Index of the highlighted item on menu page menuIndex.
     */
    private static int cursorIndex = 0;
    /**
     * Frame at which the menu cursor last moved; the highlighted item is typed out from this frame
     * on.
     */
    private static int cursorTick;
    /**
     * Body text cut by wrapText into lines no wider than 94 pixels.
     */
    private static String[] textLines;
    /**
     * Heading drawn above the body on text screens and above the rows of the score tables.
     */
    private static String headerText;
    /**
     * Index of the first body line shown on a text screen.
     */
    private static int scrollOffset;
    /**
     * Title prefix for level briefings, loaded once from string table 23 and kept across screens.
     */
    private static String baseTitle;
    /**
     * Name stored with new table entries; it is saved at offset 8 of saveData.
     */
    public static String playerName;
    private static TextField nameField;
    /**
     * Size of the zoomed-in map box in pixels; enterMap only widens it to fit its strings, so once
     * grown it never returns to 80.
     */
    private static int menuWidth = 80;
    /**
     * Current size of a map cell in pixels: 30 is the overview, menuWidth is fully zoomed on the
     * selected level, and it changes in steps of 5 between them.
     */
    private static int zoomSize;
    /**
     * Map scroll in map pixels; the selected level's cell sits at its column and row times 30.
     */
    private static int panX;
    private static int panY;
    /**
     * Level index 0 to 11, shown to the player as 1 to 12.
     */
    public static int selectedLevel;
    /**
     * Highest level the map cursor can reach: the unlocked count for the current byte-2 setting,
     * capped at 11.
     */
    private static int maxLevel;
    /**
     * Direction of the map zoom: true grows zoomSize toward menuWidth, false shrinks it back to
     * 30.
     */
    private static boolean panning;
    /**
     * Position in the result tally: 0 is the opening slide, 1 to 7 the actor categories, 8 to 10
     * the time, level and coin bonuses, 11 the total and 12 the closing picture.
     */
    private static int bonusStep;
    /**
     * Total shown during the tally, counted up as each row's points land.
     */
    private static int scoreDisplay;
    /**
     * Top-left corner of the view in level pixels.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int levelWidth;
    public static int levelHeight;
    /**
     * Active actors in six layers; each array is filled from index 0 and ends at the first null,
     * and layers 1 to 5 are kept in ascending posY so actors further down are drawn over those
     * above them.
     */
    public static Actor[][] spriteLayers;
    /**
     * True for levels tiled from sprite table entry 8 with black gaps between wall pieces; false
     * for levels tiled with image 0 and scattered with random background pieces.
     */
    public static boolean flatBackground;
    /**
     * Actors above the part of the level drawn so far, per layer, waiting until scrolling reaches
     * them; layer 0 holds background pieces still to be painted into buffer.
     */
    private static Actor[][] pooledLayers;
    /**
     * Number of pooled actors per layer that scrollLayers may still move into spriteLayers.
     */
    private static int[] layerCounts;
    /**
     * The player's actor, handed to Actor.player by initLayers.
     */
    public static Actor player;
    /** pause menu pages: each item is {string id, action}; a negative action opens that page */
    private static final int[][][] menuPages = {
            { { 10, 0 }, { 11, -1 }, { 12, -2 }, { 13, -3 } },
            { { 14, 1 }, { 15, 2 } }, { { 14, 3 }, { 15, 4 } },
            { { 16, 5 }, { 17, 0 } } };
    /**
     * Open page of the in-game popup menu, or -1 when it is closed.
     */
    private static int activePage;
    /**
     * Highlighted item on the open popup page.
     */
    private static int pageCursor;
    /**
     * 0 for the numbered levels (entered as state 21) and 1 for the random arena (state 20); it
     * also selects the score table section.
     */
    public static int gameMode;
    private static boolean levelRunning;
    /**
     * Actors counted per category during play; the tally shows categories with positive
     * bonusValues first and the negative-valued ones after them.
     */
    public static int[] bonusCounts = new int[7];
    public static int[] bonusValues = { 0, -100, 250, 1000, 500, 5000, 5000 };
    public static int score;
    /**
     * End bonuses for a won level; timeBonus drains by 2×multiplier every 10 ticks of play.
     */
    public static int coinBonus;
    public static int timeBonus;
    public static int levelBonus;
    /**
     * Last addScore amount, shown at the top right while scoreDeltaTimer counts down from 10.
     */
    private static int scoreDelta;
    private static int scoreDeltaTimer;
    /**
     * 1 to 3, one more than the byte-2 setting; it scales bonuses and penalties.
     */
    public static int multiplier;
    /**
     * Ticks of play since the level started; divided by 10 for the seconds shown.
     */
    public static int elapsedTime;
    private static boolean paused;
    /**
     * Frame the pause began, so the pause box reveals its entries counting from that frame.
     */
    private static int pauseTick;
    private static String message;
    /**
     * Characters of message typed so far, or -1 when no message shows; it grows by one each tick.
     */
    private static int messageTick;
    /**
     * -1 while a level runs; from 0 it counts ticks of the ending, and past 50 the result tally
     * starts.
     */
    public static int endTimer;
    public static boolean levelWon = true;
    /**
     * 120×85 background image used as a ring: level rows are painted into it from the top down,
     * wrapping to the bottom, and drawWorld draws it twice to join the two parts.
     */
    public static Image buffer;
    private static Graphics bufferGraphics;
    /**
     * Topmost level row already painted into buffer; rows below it are drawn, rows above it are
     * not yet.
     */
    public static int scrollY;
    /**
     * Buffer row that holds level row scrollY; 0 means the next rows wrap to the bottom of the
     * buffer.
     */
    public static int clipShift;
    /**
     * Frame of the player's last hit; the HUD shows an icon for 10 frames after it.
     */
    public static int lastHitTick;
    /**
     * Number of plays still to open with the key help screen.
     */
    private static int keyHelpShowsLeft = 3;
    private static boolean keyHelpShown;
    public static Sound[] sounds;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    private static Random random = new Random();
    public static MainCanvas canvas;
    /**
     * Save bytes: below 8 settings (byte p is the choice made on menu page p; 2 picks tick rate,
     * multiplier and save slots, 6 is 0 for sound on, 7 is 0 for vibration on), 8–25 player name,
     * 26–55 two tables of five 3-byte scores, 56–235 their names in 18-byte slots, 236–238
     * unlocked level count per setting, 239–346 a 3-byte score per setting and level, 347–598
     * seven stat bytes per setting and level.
     */
    public static byte[] saveData;
    public static int frameCount;
    /**
     * Latest translated key for the screen handlers; it is cleared on key release, on each state
     * change and by handlers that consume it.
     */
    public static int key;
    public static String gameTitle;
    public static String subtitle;
    public static String buttonLabel;
    public static String okLabel;
    public static String startLabel;
    public static String helpLabel;
    /**
     * Soft-key markers: a non-null slot 0 draws a marker at the bottom right, slot 1 at the bottom
     * left.
     */
    public static String[] softKeyLabels;
    /**
     * Image cache of 80 slots shared by getImage and getCachedImage, keyed by id, with ages
     * counting lookups since each slot was last used.
     */
    private static Image[] imageCache;
    private static int[] imageKeys;
    private static int[] imageAges;
    private static String[] strings;
    /**
     * Radius of the circle covering the screen during a state change; -1 when idle, and 0 or less
     * draws nothing.
     */
    public static int transitionRadius;
    /**
     * PNG signature and chunk type tags written by encodePng; each tag also feeds its chunk's CRC.
     */
    static final byte[] pngSignature = { (byte) 137, 80, 78, 71, 13, 10, 26, 10 };
    static final byte[] ihdrType = { 73, 72, 68, 82 };
    static final byte[] plteType = { 80, 76, 84, 69 };
    static final byte[] idatType = { 73, 68, 65, 84 };
    static final byte[] iendType = { 73, 69, 78, 68 };
    static final byte[] trnsType = { 116, 82, 78, 83 };
    /**
     * Running CRC-32 register shared by all the crc methods; takeCrc returns the finished value
     * and restarts it, so only one chunk can be summed at a time.
     */
    static int crc = 0xFFFFFFFF;
    /**
     * Lookup table for crcByte, one entry per byte value.
     */
    static final int[] crcTable = new int[256];

    static {
        // Exponents of the CRC-32 polynomial used by PNG; each sets bit 31 minus its exponent,
        // giving the bit-reversed form that the right-shifting table loop needs.
        byte[] neighbours = { 0, 1, 2, 4, 5, 7, 8, 10, 11, 12, 16, 22, 23, 26 };
        int p = 0;
        for (int n = 0; n < 14; n++)
            p |= 1 << (31 - neighbours[n]);
        // Each entry is the register after eight shift-and-xor steps applied to its index, so
        // crcByte handles a whole byte with one lookup.
        for (int crc = 0; crc < 256; crc++) {
            int v = crc;
            for (int i = 0; i < 8; i++) {
                // Masking gives an unsigned shift, since >> on an int copies the sign bit.
                int vs = (v >> 1) & 0x7fffffff;
                v = (v & 0x1) != 0 ? p ^ vs : vs;
            }
            crcTable[crc] = v;
        }
    }

    /**
     * Must run once before anything else: loadGame fills canvas and saveData, then state 0 is
     * entered at once without a transition.
     */
    public final void startGame() {
        loadGame(this);
        nextState = 0;
        levelWon = false;
        enterNextState();
    }

    /**
     * Switches to nextState and resets it to -1 so tick stops running the transition; a request
     * for state 10 ends the MIDlet instead of entering a screen.
     */
    public static final void enterNextState() {
        lastState = nextState;
        nextState = -1;
        if (lastState == 10) {
            Application.midlet.notifyDestroyed();
            return;
        }
        // Images are dropped on each change, so every state reloads what it draws and the old
        // screen's images can be freed.
        clearImageCache();
        onEnterState();
        // Clearing key and frameCount keeps the key that caused the switch from acting on the new
        // screen and starts its animations from frame 0.
        key = 0;
        frameCount = 0;
    }

    /**
     * One frame: the current handler runs first and may set nextState; the transition then
     * advances one step per frame, and only the step that covers the screen calls enterNextState,
     * so the old screen keeps updating under the circle. From a radius of -1 the circle becomes 3,
     * then 23, 43 and 63, and on the fifth frame 4×63² ≥ 96²+65² switches the state.
     */
    public static final void tick() {
        frameCount++;
        onUpdateState();
        if (nextState >= 0) {
            if (transitionRadius < 0)
                startTransition();
            else if (advanceTransition())
                enterNextState();
        }
        // serviceRepaints returns only after the pending paint has run, so a frame's drawing
        // completes before the next tick.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Draws the current screen, then the transition circle, then a small red triangle over each
     * soft key that has a label.
     */
    public final void paint(Graphics g) {
        // Handlers may change the clip, so it is reset to the full screen before drawing and again
        // before the markers.
        g.setClip(0, 0, 96, 65);
        g.setFont(font);
        g.setColor(0x000000);
        onRenderState(g);
        if (transitionRadius > 0)
            drawTransition(g);
        g.setClip(0, 0, 96, 65);
        g.setColor(0xff0000);
        // Rows widen from one pixel at the bottom edge to five two rows up, so the triangle points
        // down.
        if (softKeyLabels != null && softKeyLabels[1] != null) {
            for (int y = 0; y < 3; y++)
                g.fillRect(9 - y, 65 - y - 1, y * 2 + 1, 1);
        }
        if (softKeyLabels != null && softKeyLabels[0] != null) {
            for (int x = 0; x < 3; x++)
                g.fillRect(87 - x, 65 - x - 1, x * 2 + 1, 1);
        }
    }

    /**
     * Maps key codes to the Canvas game action numbers the game checks (1 up, 2 left, 5 right, 6
     * down, 8 fire) and keeps -7 and the '#' and '*' codes as they are; a key whose action ends up
     * 0 is returned as its raw code.
     */
    public final int translateKey(int keyCode) {
        int action = 0;
        try {
            // getGameAction may throw for codes it does not know; the action then stays 0 and the
            // switch or the raw code decides.
            action = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (keyCode) {
        case -7:
            action = -7;
            break;
        // Digits 1, 3, 7 and 9 are forced to 0 so they come back as their raw codes (49 for '1',
        // which onKey uses for pause) instead of as game actions.
        case 49:
        case 51:
        case 55:
        case 57:
            action = 0;
            break;
        case 50:
            action = 1;
            break;
        case 52:
            action = 2;
            break;
        case 54:
            action = 5;
            break;
        case 56:
            action = 6;
            break;
        // Key code -6 and the '5' key both act as fire.
        case -6:
        case 53:
            action = 8;
            break;
        case 35:
            action = 35;
            break;
        case 42:
            action = 42;
        }
        if (action == 0)
            return keyCode;
        return action;
    }

    /**
     * Keys are ignored while the transition circle grows, so a press cannot act on a screen that
     * is about to be replaced.
     */
    public final void keyPressed(int keyCode) {
        if (transitionRadius > 0)
            return;
        int action;
        key = action = translateKey(keyCode);
        onKey(action);
    }

    /**
     * Any release clears key, so screens that poll key see a key only while it is held unless they
     * clear it first.
     */
    public final void keyReleased(int keyCode) {
        key = 0;
        releasePlayerKey();
    }

    /**
     * Going to the background during a running level opens the pause popup on page 0, unless a
     * popup, the pause box or the ending is already showing.
     */
    public final void hideNotify() {
        Application.hidden = true;
        if ((lastState == 21 || lastState == 20) && levelRunning
                && activePage < 0 && !paused && endTimer < 0) {
            activePage = 0;
            pageCursor = 0;
            Actor.lastKey = 0;
        }
    }

    /**
     * Clears key state so a key held when the screen was hidden does not act on return.
     */
    public final void showNotify() {
        key = 0;
        Actor.lastKey = 0;
        Application.hidden = false;
    }

    /**
     * Dispatches on lastState; 4, 5, 6 and 14 share the text screen, 7 and 8 the score table, 15
     * and 16 the name form, and 20 and 21 play.
     */
    public static final void onEnterState() {
        switch (lastState) {
        case 0:
            setLabels(subtitle, helpLabel);
            enterTitle();
            break;
        case 2:
            enterIntro();
            break;
        case 4:
            enterTextScreen();
            break;
        case 5:
            enterTextScreen();
            break;
        case 6:
            enterTextScreen();
            break;
        case 7:
            enterScores();
            break;
        case 8:
            enterScores();
            break;
        case 11:
            enterMap();
            break;
        case 12:
            enterGameOver();
            break;
        case 14:
            enterTextScreen();
            break;
        case 15:
            enterNameEntry();
            break;
        case 16:
            enterNameEntry();
            break;
        case 20:
        case 21:
            enterPlay();
            break;
        case 100:
            loadMenuData();
        }
    }

    /**
     * States 15 and 16 have no update handler because a Form is on screen and commandAction moves
     * on from them.
     */
    public static final void onUpdateState() {
        switch (lastState) {
        case 0:
            updateTitle();
            break;
        case 2:
            updateIntro();
            break;
        case 4:
            updateTextScreen();
            break;
        case 5:
            updateTextScreen();
            break;
        case 6:
            updateTextScreen();
            break;
        case 7:
            updateScores();
            break;
        case 8:
            updateScores();
            break;
        case 11:
            updateMap();
            break;
        case 12:
            updateBonus();
            break;
        case 14:
            updateTextScreen();
            break;
        case 100:
            updateMenuPage();
            break;
        case 20:
        case 21:
            updateLevel();
            break;
        }
    }

    public static final void onRenderState(Graphics g) {
        switch (lastState) {
        case 0:
            drawTitle(g);
            break;
        case 2:
            drawIntro(g);
            break;
        case 4:
            drawWrappedText(g);
            break;
        case 5:
            drawWrappedText(g);
            break;
        case 6:
            drawWrappedText(g);
            break;
        case 7:
            drawScores(g);
            break;
        case 8:
            drawScores(g);
            break;
        case 11:
            drawMap(g);
            break;
        case 12:
            drawGameOver(g);
            break;
        case 14:
            drawWrappedText(g);
            break;
        case 100:
            drawMenuPage(g);
            break;
        case 20:
        case 21:
            render(g);
            break;
        }
    }

    /**
     * Restarts the line animation: no lines, a 15 percent spawn chance, no flash, a goal of 10
     * flashes and blue-gray lines.
     */
    private static final void resetLines() {
        fadeAlpha = 0;
        lineNetwork = null;
        spawnChance = 15;
        progress = 0;
        progressGoal = 10;
        lineColor = 0x8ca9b4;
        if (lastState == 0)
            setLabels(subtitle, okLabel);
    }

    /**
     * One frame of the line animation: lines are spawned while successive rolls succeed, at most
     * eight, and a frame with more than six lines may count as a flash. With progressGoal 10 the
     * flash chance is 20 + 90×progress/10 percent; flashes before progress 6 show gray at 80,
     * later ones brighten as 100 + 360×(progress − 6)/10, so progress 10 gives 244.
     */
    private static final void stepSpawn() {
        // Lines live for one frame only, which makes them flicker.
        lineNetwork = null;
        int i = 0;
        while (i < 8 && randomInt(100) < spawnChance) {
            i++;
            // The chance climbs 15, 20, … 95, 100, where every roll succeeds; the intro never
            // resets it and soon spawns all eight lines each frame, while menu, text and result
            // screens set it back to 10 after each step.
            if (spawnChance < 98)
                spawnChance += 5;
            spawnLine();
        }
        fadeAlpha = 0;
        // With progressGoal 0 the first test fails, so the division by progressGoal is never
        // reached.
        if (progress < progressGoal
                && i > 6
                && randomInt(100) < (20 + 90 * progress / progressGoal)) {
            progress++;
            if (progress < progressGoal * 2 / 3)
                fadeAlpha = 80;
            else
                fadeAlpha = Math.min(255,
                        100 + 360 * (progress - progressGoal * 2 / 3)
                                / progressGoal);
        }
        if (lastState == 0 && key == -7)
            nextState = 10;
        if (lastState == 0
                && (progress == progressGoal && fadeAlpha == 0 || key == 8))
            nextState = 0;
    }

    /**
     * Fills the screen with the flash colour, then draws each node of each line to its parent
     * node; node 0 is its own parent, so its entry draws a single point.
     */
    private static final void drawLines(Graphics g) {
        if (fadeAlpha < 30)
            g.setColor(fadeAlpha, fadeAlpha, fadeAlpha);
        else
            g.setColor(fadeAlpha - 30, fadeAlpha - 30, fadeAlpha);
        g.fillRect(0, 0, 96, 65);
        g.setColor(lineColor);
        if (lineNetwork != null) {
            for (int n = lineNetwork.length - 1; n >= 0; n--) {
                if (lineNetwork[n] != null) {
                    for (int m = lineNetwork[n].length - 1; m >= 0; m--) {
                        g.drawLine(lineNetwork[n][m][0], lineNetwork[n][m][1],
                                lineNetwork[n][lineNetwork[n][m][2]][0],
                                lineNetwork[n][lineNetwork[n][m][2]][1]);
                    }
                }
            }
        }
    }

    /**
     * Builds one random line of 15 nodes starting near the screen centre and stores it in the
     * first empty slot of lineNetwork, growing the array by one when no slot is free.
     */
    private static final void spawnLine() {
        int[] offset = new int[] { 0, 0 };
        // Repeats until the first step has a Manhattan length of at least 8, so each line has a
        // clear heading; each part ranges from -8 to 7.
        while (Math.abs(offset[0]) + Math.abs(offset[1]) < 8) {
            offset[0] = randomInt(16) - 8;
            offset[1] = randomInt(16) - 8;
        }
        int i = 2;
        final int[][] nodes = new int[15][];
        // Start node within -3 to +2 pixels of (48, 32); its parent index is itself.
        int[] zeroNode = { 48 + randomInt(6) - 3, 32 + randomInt(6) - 3, 0 };
        int[] oneNode = { zeroNode[0] + offset[0], zeroNode[1] + offset[1], 0 };
        nodes[0] = zeroNode;
        nodes[1] = oneNode;
        // Nodes are expanded in order: each parent index in turn gets one child, sometimes two and
        // sometimes none.
        int parent = 1;
        while (i < nodes.length) {
            int count = 1;
            // A second child is allowed only while the array has room for both.
            if (i < nodes.length - 1 && randomInt(100) < 20)
                count = 2;
            // A node may end its branch only when a later node is still waiting to be expanded, so
            // the line always reaches 15 nodes.
            if (parent + 1 < i && randomInt(100) < 10)
                count = 0;
            while (count > 0 && i < nodes.length) {
                count--;
                nodes[i] = new int[3];
                nodes[i][2] = parent;
                // A child repeats the first step from its parent plus jitter of -9 to +8 on each
                // axis, so branches spread while keeping the overall heading.
                nodes[i][0] = nodes[parent][0] + nodes[1][0] - nodes[0][0]
                        + randomInt(18) - 9;
                nodes[i][1] = nodes[parent][1] + nodes[1][1] - nodes[0][1]
                        + randomInt(18) - 9;
                i++;
            }
            parent++;
        }
        int k;
        for (k = 0; lineNetwork != null && k < lineNetwork.length
                && lineNetwork[k] != null; k++)
            ;
        if (lineNetwork == null)
            lineNetwork = new int[1][][];
        else if (k >= lineNetwork.length) {
            int[][][] old = lineNetwork;
            lineNetwork = new int[old.length + 1][][];
            for (int k2 = old.length - 1; k2 >= 0; k2--)
                lineNetwork[k2] = old[k2];
        }
        lineNetwork[k] = nodes;
    }

    /**
     * Loads the title image and string table 39 before the first paint.
     */
    private static final void enterTitle() {
        getImage(1);
        loadStrings(39);
    }

    /**
     * White screen with image 1 centred a little above the middle and string 0 below it.
     */
    private static final void drawTitle(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 96, 65);
        Image titleImg = getImage(1);
        g.drawImage(titleImg, 96 / 2, (65 - fontHeight) / 2, 3);
        g.setColor(0x000000);
        g.drawString(getString(0), 96 / 2,
                (65 - fontHeight + titleImg.getHeight()) / 2 + 1, 17);
    }

    /**
     * Leaves for the intro after 20 frames or on fire; -7 quits.
     */
    private static final void updateTitle() {
        if (frameCount > 20 || key == 8)
            nextState = 2;
        if (key == -7)
            nextState = 10;
    }

    /**
     * Starts the line animation and loads the intro image, strings and the seven sounds.
     */
    private static final void enterIntro() {
        resetLines();
        loadStrings(39);
        getImage(2);
        loadSounds();
    }

    /**
     * Draws the flickering lines; once all flashes are done and the last has faded, it reveals a
     * picture built from image 2 and its mirror, two pulsing flowers, the underlined title with a
     * moving sparkle and string 2 below.
     */
    private static final void drawIntro(Graphics g) {
        drawLines(g);
        Image img = getImage(2);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_LARGE));
        int h = g.getFont().getHeight();
        // Splits the height left by the image and two title-height lines into four equal gaps;
        // when no gap remains the image is simply centred.
        int border = (65 - img.getHeight() - 2 * h) / 4;
        int imgY;
        if (border < 1) {
            border = 1;
            imgY = (65 - img.getHeight()) / 2;
        } else {
            imgY = 65 - img.getHeight() - h - 2 * border;
        }
        if (progress >= progressGoal && fadeAlpha == 0) {
            // Image 2 holds one half of the picture: it is drawn right-aligned at x 48 and again
            // mirrored from 48, the two copies sharing the centre column.
            drawImageAligned(g, img, 96 / 2, imgY, 24, 0, 0, img.getWidth(),
                    img.getHeight(), 0);
            drawImageAligned(g, img, 96 / 2, imgY, 20, 0, 0, img.getWidth(),
                    img.getHeight(), 1);
            // Pulses between 50 and 255: with m = 20×frameCount mod 411 the value is 50 + |m −
            // 205|, so frame 0 gives 255 and frame 10 gives 55.
            int alpha = 50 + Math.abs(Math.abs(frameCount * 20) % 411 - 255 + 50);
            drawFlower(g, 36, imgY + 46, alpha);
            drawFlower(g, 60, imgY + 46, alpha);
            g.setColor(0xffffff);
            int titleWidth = g.getFont().stringWidth(getString(1));
            g.drawString(getString(1), (96 - titleWidth) / 2, border, 20);
            int lineY = border + h + 1;
            g.setColor(0x888888);
            g.fillRect((96 - titleWidth) / 2, lineY - 1, titleWidth, 2);
            // a sparkle runs along the underline
            // The sparkle restarts every 90 ticks and moves 9 pixels a tick; negative remainders
            // before tick 20 hide it.
            int sparkle = (frameCount - 20) % 90 * 9;
            if (sparkle >= 0
                    && sparkle < titleWidth) {
                int sx = (96 - titleWidth) / 2 + sparkle;
                g.setColor(0xffffff);
                g.fillRect(sx - 4, lineY, 9, 1);
                g.fillRect(sx, lineY - 4, 1, 9);
                g.fillRect(sx - 1, lineY - 1, 3, 3);
            }
            g.setColor(0x000000);
            // Blacks out everything below the picture before the bottom string is drawn.
            g.fillRect(0, imgY + img.getHeight(), 96, 65);
            g.setColor(0xffffff);
            g.drawString(getString(2), 96 / 2, 65 - border, 33);
        }
    }

    /**
     * Draws a small flower: a dark red cross, a lighter square and a bright centre, all scaled by
     * colour from 0 to 255.
     */
    public static final void drawFlower(Graphics g, int x, int y, int colour) {
        g.setColor(colour * 3 / 4, 0, 0);
        g.fillRect(x - 3, y - 1, 7, 3);
        g.fillRect(x - 1, y - 3, 3, 7);
        g.setColor(colour, colour / 2, colour / 2);
        g.fillRect(x - 2, y - 2, 5, 5);
        g.setColor(colour, colour * 3 / 4, colour / 2);
        g.fillRect(x - 1, y - 1, 3, 3);
    }

    /**
     * Runs the line animation; on the frame the goal is first met, frameCount restarts so the
     * reveal's pulse and sparkle start from 0. Fire goes to the main menu and -7 quits.
     */
    private static final void updateIntro() {
        boolean continuing = progress >= progressGoal;
        stepSpawn();
        if (progress >= progressGoal && !continuing)
            frameCount = 0;
        if (key == -7)
            nextState = 10;
        if (key == 8)
            nextState = 100;
    }

    /**
     * Enters the main menu: purple lines without flashes, menu strings 22, and the menu tree
     * parsed from resource 4, whose first byte is minus the root page's item count.
     */
    private static final void loadMenuData() {
        resetLines();
        lineColor = 0x7744aa;
        progressGoal = 0;
        loadStrings(22);
        try {
            DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(loadBytes(4)));
            // The tree is rebuilt on each entry; a read failure leaves whatever pages were read
            // before it.
            menuTree = null;
            readMenuNode(dis, -dis.readByte());
        } catch (Exception ex) {
        }
        cursorTick = 0;
        getImage(2);
        setLabels(gameTitle, buttonLabel);
    }

    /**
     * Appends a page of length items to menuTree and reads its items; each child page is read
     * right after the item that names it, depth first, so a page's index is the number of pages
     * read before it. An action byte of -23 makes a setting item with 3 choices, stored as -20 − k
     * where k is the index the child page is about to receive.
     */
    private static final void readMenuNode(DataInputStream source, int length)
            throws Exception {
        int[][] level = new int[length][];
        if (menuTree == null)
            menuTree = new int[1][][];
        else {
            // Grows the array by one; the new page's index is old.length.
            int[][][] old = menuTree;
            menuTree = new int[old.length + 1][][];
            for (int l = old.length - 1; l >= 0; l--)
                menuTree[l] = old[l];
        }
        menuTree[menuTree.length - 1] = level;
        for (int i = 0; i < length; i++) {
            level[i] = new int[2];
            level[i][0] = source.readByte();
            byte submenu = source.readByte();
            if (submenu < 0) {
                if (submenu < -20) {
                    level[i][1] = -20 - menuTree.length;
                    readMenuNode(source, -submenu - 20);
                } else {
                    level[i][1] = -menuTree.length;
                    readMenuNode(source, -submenu);
                }
            } else
                level[i][1] = submenu;
        }
    }

    /**
     * Spreads the current page over the screen height: a setting item with a label takes two
     * lines, its label and its current choice, others take one, and border is the space left over
     * split into n + 1 gaps.
     */
    private static final void drawMenuPage(Graphics g) {
        drawLines(g);
        Image img = getImage(2);
        int imgY = 65 - img.getHeight();
        drawImageAligned(g, img, 96, imgY, 24, 0, 0, img.getWidth(),
                img.getHeight(), 0);
        drawFlower(g, 84, imgY + 46, 50
                + Math.abs(Math.abs(frameCount * 20) % 411 - 255 + 50));
        int n = menuTree[menuIndex].length;
        int extra = 0;
        for (int i = menuTree[menuIndex].length - 1; i >= 0; i--) {
            if (menuTree[menuIndex][i][1] < -20
                    && menuTree[menuIndex][i][0] >= 0) {
                extra++;
            }
        }
        int border = (65 - (n + extra) * fontHeight) / (n + 1);
        int y = border;
        for (int i = 0; i < menuTree[menuIndex].length; i++) {
            if (menuTree[menuIndex][i][1] < -20) {
                if (i != cursorIndex)
                    g.setColor(0x94aeb5);
                else
                    g.setColor(0x21f300);
                if (menuTree[menuIndex][i][0] >= 0) {
                    g.drawString(getString(menuTree[menuIndex][i][0]), 96 / 2,
                            y, 17);
                    y += fontHeight;
                }
                {
                    int lineHeight = fontHeight;
                    // A setting's choices live on page p and the chosen index in saveData[p].
                    int p = -menuTree[menuIndex][i][1] - 20;
                    byte option = saveData[p];
                    String str = getString(menuTree[p][option][0]);
                    // The highlighted setting gets a triangle on each side of its value, each
                    // pointing outward.
                    if (i == cursorIndex) {
                        int w;
                        int leftX = 96 / 2 - font.stringWidth(str) / 2 - 2;
                        for (w = (lineHeight - 1) / 2; w >= 0; w--)
                            g.fillRect(leftX - w, y + w, 1, lineHeight - 2 * w);
                        int rightX = 96 / 2 + font.stringWidth(str) / 2 + 2;
                        for (w = (lineHeight - 1) / 2; w >= 0; w--)
                            g.fillRect(rightX + w, y + w, 1, lineHeight - 2 * w);
                    }
                    g.drawString(str, 96 / 2, y, 17);
                }
                y += border + fontHeight;
            } else {
                if (i != cursorIndex) {
                    g.setColor(0x94aeb5);
                    g.drawString(
                            getString(menuTree[menuIndex][i][0]),
                            2,
                            y,
                            20);
                } else {
                    g.setColor(0x21f300);
                    String str = getString(menuTree[menuIndex][i][0]);
                    // The highlighted item is typed out one character per frame from cursorTick,
                    // with an underline after the typed part; afterwards a block cursor blinks
                    // every other frame.
                    int ch = 1;
                    if (cursorTick <= frameCount
                            && cursorTick + str.length() * ch > frameCount) {
                        String sub = str.substring(0,
                                (frameCount - cursorTick) / ch);
                        g.drawString(sub, 2, y, 20);
                        g.fillRect(2 + font.stringWidth(sub) + 1, y
                                + fontHeight - 1, font.charWidth('o'), 1);
                    } else {
                        g.drawString(str, 2, y, 20);
                        if (frameCount / ch % 2 == 0)
                            g.fillRect(2 + font.stringWidth(str) + 1, y,
                                    font.charWidth('o'), fontHeight);
                    }
                }
                y += border + fontHeight;
            }
        }
    }

    /**
     * Handles one key per frame and clears it at the end; up and down wrap around the page.
     */
    private static final void updateMenuPage() {
        stepSpawn();
        spawnChance = 10;
        if (key == 1) {
            cursorIndex = (cursorIndex + menuTree[menuIndex].length - 1)
                    % menuTree[menuIndex].length;
            cursorTick = frameCount;
        }
        if (key == 6) {
            cursorIndex = (cursorIndex + menuTree[menuIndex].length + 1)
                    % menuTree[menuIndex].length;
            cursorTick = frameCount;
        }
        if (key == 8) {
            // Fire on a setting is turned into a right press, so the block below advances the
            // choice.
            if (menuTree[menuIndex][cursorIndex][1] < -20)
                key = 5;
            else if (menuTree[menuIndex][cursorIndex][1] < 0) {
                menuIndex = -menuTree[menuIndex][cursorIndex][1];
                cursorIndex = 0;
                cursorTick = frameCount;
            } else
                switch (menuTree[menuIndex][cursorIndex][1]) {
                case 0:
                    break;
                case 101:
                    menuIndex = 0;
                    cursorIndex = 0;
                    cursorTick = frameCount;
                    break;
                default:
                    nextState = menuTree[menuIndex][cursorIndex][1];
                }
        }
        if (key == 5 || key == 2) {
            if (menuTree[menuIndex][cursorIndex][1] < -20) {
                int delta = -1;
                if (key == 5)
                    delta = 1;
                int p = -menuTree[menuIndex][cursorIndex][1] - 20;
                // Adding the page length keeps the sum positive before the remainder: with 3
                // choices and value 0, left gives (0 + 3 − 1) % 3 = 2. The new choice is saved at
                // once.
                saveData[p] = (byte) ((saveData[p] + menuTree[p].length + delta) % menuTree[p].length);
                saveRecord();
                // Page 6 is the setting playSound checks, so changing it stops anything playing.
                if (p == 6)
                    stopSounds();
                // Each byte-2 setting has its own unlocked count, so the preselected level moves
                // to that count, capped at 11.
                if (p == 2) {
                    selectedLevel = Math.min(11, saveData[236 + saveData[2]]);
                }
            }
        }
        // -7 on a sub-page finds the item anywhere in the tree that opens this page and puts the
        // cursor back on it; on the root it opens the page linked by the root's last item.
        if (key == -7) {
            if (menuIndex > 0) {
                int i = 0;
                int i2 = 0;
                // Walks pages and items in order until it meets the item whose action opens
                // menuIndex.
                while (menuTree[i][i2][1] != -menuIndex) {
                    i2++;
                    if (i2 >= menuTree[i].length) {
                        i++;
                        i2 = 0;
                    }
                }
                menuIndex = i;
                cursorIndex = i2;
                cursorTick = frameCount;
            } else if (lastState == 100) {
                menuIndex = -menuTree[0][menuTree[0].length - 1][1];
                cursorIndex = 0;
                cursorTick = frameCount;
            }
        }
        key = 0;
    }

    /**
     * Prepares a scrolling text screen: state 14 is the briefing for selectedLevel, while states
     * 4, 5 and 6 show string tables 17, 19 and 18 as a header and one body string.
     */
    private static final void enterTextScreen() {
        resetLines();
        lineColor = 0x7744aa;
        progressGoal = 0;
        if (lastState == 14) {
            if (baseTitle == null) {
                loadStrings(23);
                baseTitle = getString(2);
            }
            headerText = baseTitle;
            // Pads the number to two digits: selectedLevel 4 gives 05 and 11 gives 12.
            if (selectedLevel < 9)
                headerText = headerText + '0';
            headerText = headerText + (selectedLevel + 1) + "\n";
            loadStrings(24 + selectedLevel);
            wrapText(getString(0));
            setLabels(gameTitle, okLabel);
        } else {
            switch (lastState) {
            case 4:
                loadStrings(17);
                break;
            case 5:
                loadStrings(19);
                break;
            case 6:
                loadStrings(18);
                break;
            }
            headerText = getString(0);
            wrapText(getString(1));
            setLabels(null, okLabel);
        }
        scrollOffset = 0;
    }

    /**
     * Fits n = 55/(fontHeight + 1) rows, one header and n − 1 body lines, with up and down arrows
     * when more text lies above or below. With a 10-pixel font n is 5 and step is (65 − 50 − 10)/8
     * = 0.
     */
    private static final void drawWrappedText(Graphics g) {
        drawLines(g);
        int i = 0;
        int n = (65 - 10) / (fontHeight + 1);
        int step = (65 - n * fontHeight - 10) / (n + 3);
        int y = step;
        g.setColor(0x21f300);
        if (scrollOffset > 0) {
            for (i = 0; i < 5; i++) {
                g.fillRect(96 / 2 - i - 1, y + i, i * 2 + 1, 1);
            }
        }
        y += 5 + step;
        g.drawString(headerText, 96 / 2, y, 17);
        y += fontHeight + step;
        for (i = 0, g.setColor(0x94aeb5); i < n - 1
                && scrollOffset + i < textLines.length; i++) {
            g.drawString(textLines[scrollOffset + i], 96 / 2, y, 17);
            y += fontHeight + step;
        }
        g.setColor(0x21f300);
        if (scrollOffset + n - 1 < textLines.length) {
            for (i = 0; i < 5; i++) {
                g.fillRect(96 / 2 - i - 1, y + 5 - i - 1, i * 2 + 1, 1);
            }
        }
    }

    /**
     * Up and down scroll one line within the same limit drawWrappedText uses for its down arrow;
     * on a briefing fire starts the level (state 21) and -7 returns to the map, elsewhere fire
     * goes back to the menu.
     */
    private static final void updateTextScreen() {
        stepSpawn();
        spawnChance = 10;
        if (key == 1 && scrollOffset > 0)
            scrollOffset--;
        if (key == 6
                && scrollOffset + (65 - 10) / (fontHeight + 1) - 1 < textLines.length)
            scrollOffset++;
        if (lastState == 14) {
            if (key == 8)
                nextState = 21;
            if (key == -7)
                nextState = 11;
        } else if (key == 8)
            nextState = 100;
        key = 0;
    }

    /**
     * Greedy wrap to 94 pixels: characters are added until the line is too wide, then the line is
     * cut at its last space or, without one, before its last character. Carriage returns are
     * skipped, leading spaces dropped and a newline ends a line; an empty text leaves textLines
     * null.
     */
    private static final void wrapText(String text) {
        int i = 0;
        String[] tempLines = null;
        int n = text.length();
        int max = 96 - 2;
        while (i < n) {
            int j = -1;
            String line = "";
            int k = 0;
            boolean leadingSpaces = true;
            while (i < n && font.stringWidth(line) <= max) {
                char ch = text.charAt(i);
                i++;
                if (ch == '\r')
                    ;
                else if (ch == ' ') {
                    if (!leadingSpaces) {
                        line += ch;
                        // j is the line length just past this space and k the text index after it,
                        // so a cut can fall back to them.
                        j = line.length();
                        k = i;
                    }
                } else if (ch == '\n')
                    break;
                else {
                    leadingSpaces = false;
                    line += ch;
                }
            }
            if (font.stringWidth(line) > max) {
                if (j > 0) {
                    i = k;
                    // Drops the space and the partial word; reading resumes at the start of that
                    // word.
                    line = line.substring(0, j - 1);
                } else {
                    i--;
                    line = line.substring(0, line.length() - 1);
                }
                // Skips spaces, returns and one newline at the cut so the next line does not start
                // blank.
                while (i < n && (text.charAt(i) == '\r' || text.charAt(i) == ' '))
                    i++;
                if (i < n && text.charAt(i) == '\n')
                    i++;
            }
            line = line.trim();
            // The array grows by one slot per line.
            if (tempLines == null)
                tempLines = new String[1];
            else {
                String[] old = tempLines;
                tempLines = new String[old.length + 1];
                for (int k2 = 0; k2 < old.length; k2++)
                    tempLines[k2] = old[k2];
            }
            tempLines[tempLines.length - 1] = line;
        }
        textLines = tempLines;
    }

    /**
     * Score table screen: 7 shows section 0 (numbered levels) under string 13 and 8 shows section
     * 1 (arena) under string 14.
     */
    private static final void enterScores() {
        resetLines();
        lineColor = 0x7744aa;
        progressGoal = 0;
        loadStrings(22);
        switch (lastState) {
        case 7:
            headerText = getString(13);
            break;
        case 8:
            headerText = getString(14);
            break;
        }
        setLabels(null, okLabel);
    }

    /**
     * Reads the five scores and 18-byte name slots of one section from saveData and draws them as
     * rows, names on the left and scores on the right.
     */
    private static final void drawScores(Graphics g) {
        drawLines(g);
        int i = 0;
        int section = 0;
        if (lastState == 8)
            section = 1;
        // Scores start at 26 + 15×section, three bytes each, low byte first: bytes 16, 39, 0 read
        // as 16 + 39×256 = 10000.
        int offset = 26 + section * 3 * 5;
        int[] scores = new int[5];
        for (i = 0; i < 5; i++)
            for (int j = 0; j < 3; j++)
                scores[i] += (saveData[offset + i * 3 + j] & 0xff) << (8 * j);
        String[] names = new String[5];
        offset = 56 + section * 18 * 5;
        for (i = 0; i < 5; i++)
            names[i] = readString(offset + i * 18);
        int n = 6;
        int step = (65 - n * fontHeight) / (n + 1);
        int y = step;
        g.setColor(0x21f300);
        g.drawString(headerText, 96 / 2, y, 17);
        y += fontHeight + step;
        g.setColor(0x94aeb5);
        for (i = 0; i < 5; i++) {
            g.drawString(Integer.toString(scores[i]), 95, y, 24);
            g.drawString(names[i], 1, y, 20);
            y += fontHeight + step;
        }
    }

    private static final void updateScores() {
        stepSpawn();
        spawnChance = 10;
        if (key == 8)
            nextState = 100;
        else if (key == -7)
            return;
    }

    /**
     * Puts value into a section's top five if it beats an entry: it takes the first slot whose
     * score is lower, later entries shift down and the last drops out, while equal scores keep the
     * older entry ahead. With 500, 400, 300, 200, 100 and a value of 300 the new entry lands at
     * index 3 under playerName, and the record is saved.
     */
    private static final void insertScore(int value, int section) {
        int i = 0;
        int offset = 26 + section * 3 * 5;
        int[] scores = new int[5];
        for (i = 0; i < 5; i++)
            for (int j = 0; j < 3; j++)
                scores[i] += (saveData[offset + i * 3 + j] & 0xff) << (8 * j);
        int pos = 0;
        while (pos < scores.length && scores[pos] >= value)
            pos++;
        if (pos < scores.length) {
            String[] names = new String[5];
            offset = 56 + section * 18 * 5;
            for (i = 0; i < 5; i++)
                names[i] = readString(offset + i * 18);
            for (i = scores.length - 1; i > pos; i--) {
                scores[i] = scores[i - 1];
                names[i] = names[i - 1];
            }
            scores[pos] = value;
            names[pos] = playerName;
            offset = 26 + section * 3 * 5;
            // Only the low 24 bits are stored, so values above 16777215 lose their top bits.
            for (i = 0; i < 5; i++)
                for (int j = 0; j < 3; j++)
                    saveData[offset + i * 3 + j] = (byte) ((scores[i] >> (8 * j)) & 0xff);
            for (i = 0; i < 5; i++) {
                writeString(names[i], 56 + section * 18 * 5 + i * 18);
            }
            saveRecord();
        }
    }

    /**
     * Returns the zero-based place value would take under the same tie rule as insertScore, or 5
     * when it does not place.
     */
    private static final int rankOf(int value, int section) {
        int i = 0;
        int offset = 26 + section * 3 * 5;
        int[] scores = new int[5];
        for (i = 0; i < 5; i++)
            for (int j = 0; j < 3; j++)
                scores[i] += (saveData[offset + i * 3 + j] & 0xff) << (8 * j);
        i = 0;
        while (i < scores.length && scores[i] >= value)
            i++;
        // a place in the table asks for the player's name
        if (i < scores.length)
            nextState = 15;
        return i;
    }

    /**
     * Shows a Form for the player name: state 15 first states the new place and score, state 16
     * only asks for the name. The field holds up to 8 characters and the canvas handles the form's
     * command.
     */
    private static final void enterNameEntry() {
        loadStrings(38);
        String prefix = "";
        if (lastState == 15)
            prefix += getString(0) + (rankOf(score, gameMode) + 1)
                    + getString(1) + score + getString(2);
        String msg = prefix + getString(3);
        Form form = new Form(null);
        form.append(msg);
        nameField = new TextField("", playerName, 8, 0);
        form.append(nameField);
        form.addCommand(new Command(okLabel, 1, 1));
        form.setCommandListener(canvas);
        Display.getDisplay(Application.midlet).setCurrent(form);
    }

    /**
     * Runs when the form's command is used: a blank name keeps the form up; otherwise the name is
     * stored, the table for the current mode becomes the next screen and state 15 inserts the
     * pending score.
     */
    public final void commandAction(Command cmd, Displayable ds) {
        String name = nameField.getString().replace('\n', ' ').trim();
        if (name.length() <= 0)
            return;
        if (gameMode == 0)
            nextState = 7;
        else
            nextState = 8;
        if (name.compareTo(playerName) != 0) {
            playerName = name;
            // Offset 8 is the name slot; state 15 leaves saving to insertScore, which runs next.
            writeString(playerName, 8);
            if (lastState == 16)
                saveRecord();
        }
        if (lastState == 15)
            insertScore(score, gameMode);
        else
            nextState = 100;
        // The state is switched directly and the circle set idle before the canvas is shown again,
        // so it reappears on the new screen without a transition.
        enterNextState();
        transitionRadius = -1;
        Display.getDisplay(Application.midlet).setCurrent(canvas);
    }

    /**
     * Opens the map on the overview: maxLevel follows the unlocked count for the byte-2 setting,
     * and menuWidth widens so the zoomed box fits strings 0–2 and string 3 with a six-digit score.
     */
    private static final void enterMap() {
        maxLevel = Math.min(11, saveData[236 + saveData[2]]);
        loadStrings(21);
        zoomSize = 30;
        setLabels(gameTitle, buttonLabel);
        panning = false;
        panX = 0;
        panY = 0;
        int l;
        for (l = 0; l < 3; l++)
            menuWidth = Math.max(menuWidth, font.stringWidth(getString(l)) + 4);
        menuWidth = Math.max(
                menuWidth,
                font.stringWidth(getString(3) + " 000000") + 4);
    }

    /**
     * Draws a grid whose spacing is the current cell size, scrolled with the pan at 30 or less and
     * centred when larger. The overview draws each reachable level's cell, the zoomed box shows
     * the selected level's details, and sizes in between show arcs.
     */
    private static final void drawMap(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 96, 65);
        g.setColor(0x21f300);
        int i = 0;
        if (zoomSize <= 30) {
            // Offsets the first grid line so lines fall on cell borders around the panned centre;
            // a negative remainder is moved back into range.
            i = -(panX - zoomSize / 2 - 96 / 2) % zoomSize;
            if (i < 0)
                i += zoomSize;
        } else
            i = ((96 - zoomSize) / 2) % zoomSize;
        for (; i < 96; i += zoomSize)
            g.fillRect(i, 0, 1, 65);
        if (zoomSize <= 30) {
            i = -(panY - 32 - zoomSize / 2) % zoomSize;
            if (i < 0)
                i += zoomSize;
        } else
            i = ((65 - zoomSize) / 2) % zoomSize;
        for (; i < 65; i += zoomSize)
            g.fillRect(0, i, 96, 1);
        if (zoomSize == 30) {
            int level = 0;
            for (level = 0; level <= maxLevel; level++) {
                // Levels below the unlocked count show green and the level at that count, not yet
                // finished, shows red.
                if (level >= saveData[236 + saveData[2]])
                    g.setColor(0xff0000);
                else
                    g.setColor(0x21f300);
                // Places levels on a grid where r is the column and i the row: level 0 at (0, 0),
                // levels 1–3 at (1, 2), (2, 0) and (1, −2), and from 4 on each group of four moves
                // two columns right, its rows running 3, 1, −1, −3 on even groups and reversed on
                // odd ones. Level 4 is at (3, −3), level 5 at (4, −1) and level 8 at (5, 3).
                int r = 0;
                if (level == 0) {
                    r = 0;
                    i = 0;
                } else {
                    if (level < 4) {
                        r = 1 + 1 - level % 2;
                        i = -2 * (level - 2);
                    } else {
                        r = 1 + level / 4 * 2;
                        if (level % 4 == 1 || level % 4 == 2)
                            r++;
                        i = 3 - level % 4 * 2;
                        if (level / 4 % 2 == 1)
                            i = -i;
                    }
                }
                // Cells are 30 map pixels apart; each square is drawn 29 pixels wide with its
                // number centred on it.
                r *= 30;
                i *= 30;
                g.fillRect(96 / 2 + r - panX - 15 + 1, 32 + i - panY - 15 + 1,
                        15 * 2 - 1, 15 * 2 - 1);
                g.setColor(0x000000);
                g.drawString((level + 1) + "", 96 / 2 + r - panX, 32 + i
                        - panY - fontHeight / 2, 17);
            }
        }
        // The zoomed box lists the level title, then either a blinking red string 2 for a level
        // not yet finished or string 1 and the score saved for that level.
        if (zoomSize == menuWidth) {
            int n = 3;
            if (selectedLevel >= saveData[236 + saveData[2]])
                n = 2;
            int border = (menuWidth - n * fontHeight) / (n + 1);
            int y = 32 - menuWidth / 2 + border;
            g.drawString(getString(0) + ' ' + (selectedLevel + 1), 96 / 2, y,
                    17);
            y += border + fontHeight;
            if (selectedLevel >= saveData[236 + saveData[2]]) {
                if (frameCount / 4 % 2 == 0) {
                    g.setColor(0xff0000);
                    g.drawString(getString(2), 96 / 2, y, 17);
                }
            } else {
                g.drawString(getString(1), 96 / 2, y, 17);
                int p = y + (border + fontHeight);
                g.drawString(getString(3), 96 / 2 - menuWidth / 2 + 2, p, 20);
                g.drawString(Integer.toString(loadScore(selectedLevel)), 96
                        / 2 + menuWidth / 2 - 2, p, 24);
            }
        } else {
            // Each row is {x, y, count, half width, half height, start angle, arc angle}: count
            // nested arcs around a map point, scaled with zoomSize and skipped when outside the
            // screen.
            int[][] points = new int[][] {
                    { -24, 88, 3, 10, 20, 0, 360 },
                    { 200, -160, 4, 80, 40, 165, 140 },
                    { 180, 240, 5, 30, 40, 60, 100 } };
            int m = 0;
            g.setColor(0x21f300);
            for (m = points.length - 1; m >= 0; m--) {
                int[] p = points[m];
                int x0 = 96 / 2 + (p[0] - panX) * zoomSize / 30;
                int y0 = 32 + (p[1] - panY) * zoomSize / 30;
                for (int n = p[2]; n > 0; n--) {
                    int w = p[3] * n * zoomSize / 30;
                    int h = p[4] * n * zoomSize / 30;
                    int x = x0 - w;
                    int y = y0 - h;
                    if (x + w * 2 > 0 && x < 96 && y < 65 && y + h * 2 > 0)
                        g.drawArc(x0 - w, y0 - h, w * 2, h * 2, p[5], p[6]);
                }
            }
        }
        // At rest, on the overview or fully zoomed, arrows flank the centre cell or box.
        if (zoomSize == menuWidth || zoomSize == 30) {
            g.setColor(0x21f300);
            int y = 27;
            for (int x = 96 / 2 - zoomSize / 2 - 3, i2 = 5; i2 >= 0; i2--)
                g.fillRect(x - i2, y + i2, 1, 11 - 2 * i2);
            for (int x = 96 / 2 + zoomSize / 2 + 3, i2 = 5; i2 >= 0; i2--)
                g.fillRect(x + i2, y + i2, 1, 11 - 2 * i2);
        }
    }

    /**
     * Runs the map's zoom and pan: while zoomed, left and right pick another level and zoom out,
     * fire opens the briefing and -7 zooms out; on the overview, left and right change level, fire
     * zooms in and -7 returns to the menu. The view pans 5 pixels a frame toward the selected cell
     * and zooms 5 pixels a frame once the pan has arrived.
     */
    private static final void updateMap() {
        if (key != 0 && zoomSize == menuWidth) {
            if (key == 2) {
                // Adding maxLevel is a step back modulo maxLevel + 1: with maxLevel 3, level 0
                // goes to 3.
                selectedLevel = (selectedLevel + maxLevel)
                        % (maxLevel + 1);
                panning = false;
            }
            if (key == 5) {
                selectedLevel = (selectedLevel + 1) % (maxLevel + 1);
                panning = false;
            }
            if (key == 8) {
                nextState = 14;
            }
            if (key == -7) {
                panning = false;
            }
            key = 0;
        }
        // Same cell layout as drawMap, giving the pan target for the selected level.
        int r = 0;
        int i = 0;
        int level = selectedLevel;
        if (level == 0) {
            r = 0;
            i = 0;
        } else {
            if (level < 4) {
                r = 1 + 1 - level % 2;
                i = -2 * (level - 2);
            } else {
                r = 1 + level / 4 * 2;
                if (level % 4 == 1 || level % 4 == 2)
                    r++;
                i = 3 - level % 4 * 2;
                if (level / 4 % 2 == 1)
                    i = -i;
            }
        }
        int panTx = r * 30;
        int panTy = i * 30;
        // While the cell is larger than 30 the pan holds still, so a zoom never shifts the view.
        if (panX == panTx && panY == panTy || zoomSize > 30) {
            if (zoomSize < menuWidth) {
                if (panning)
                    zoomSize = Math.min(zoomSize + 5, menuWidth);
            }
        } else {
            // Moves in 5-pixel steps and snaps when within 5, so the pan always lands exactly on
            // the target.
            if (panX < panTx - 5)
                panX += 5;
            else if (panX > panTx + 5)
                panX -= 5;
            else
                panX = panTx;
            if (panY < panTy - 5)
                panY += 5;
            else if (panY > panTy + 5)
                panY -= 5;
            else
                panY = panTy;
        }
        if (zoomSize > 30) {
            if (!panning)
                zoomSize = Math.max(zoomSize - 5, 30);
        }
        if (key != 0 && zoomSize == 30) {
            if (key == 2) {
                selectedLevel = (selectedLevel + maxLevel)
                        % (maxLevel + 1);
            }
            if (key == 5) {
                selectedLevel = (selectedLevel + 1) % (maxLevel + 1);
            }
            // Snaps the pan before zooming in so the zoom centres on the chosen cell.
            if (key == 8) {
                panX = panTx;
                panY = panTy;
                panning = true;
            }
            if (key == -7) {
                nextState = 100;
            }
            key = 0;
        }
    }

    /**
     * Records a finished level under the current byte-2 setting: its 3-byte score, the next level
     * unlocked when this one was the frontier, a score table entry except after level 12 (whose
     * entry waits for the name form), and the player's stats for the next level to load.
     */
    public static final void saveScore(int value, int level) {
        for (int i = 0, p = 239 + (saveData[2] * 12 + level) * 3; i < 3; i++)
            saveData[p + i] = (byte) ((value >> (8 * i)) & 0xff);
        if (saveData[236 + saveData[2]] <= level)
            saveData[236 + saveData[2]] = (byte) (level + 1);
        if (selectedLevel < 11) {
            insertScore(value, gameMode);
        }
        saveUpgrade(level);
        saveRecord();
    }

    /**
     * Reads the score saved for a level under the current byte-2 setting; level -1, passed when
     * level 0 starts, gives 0.
     */
    public static final int loadScore(int level) {
        if (level < 0)
            return 0;
        int p = 239 + (saveData[2] * 12 + level) * 3;
        int value = 0;
        for (int i = 0; i < 3; i++)
            value += (saveData[p + i] & 0xff) << (8 * i);
        return value;
    }

    /**
     * Stores seven bytes per level and setting: stats 0–5 with byte 0 replaced by energy and byte
     * 2 by shield, then the variant in byte 6; each value is cut to a signed byte.
     */
    public static final void saveUpgrade(int level) {
        int p = 347 + (saveData[2] * 12 + level) * 7;
        for (int i = 0; i < 6; i++)
            saveData[p + i] = (byte) player.stats[i];
        saveData[p] = (byte) player.energy;
        saveData[p + 2] = (byte) player.shield;
        saveData[p + 6] = (byte) player.variant;
    }

    /**
     * Restores what saveUpgrade stored, so stats[0] and stats[2] come back as energy and shield;
     * level -1 leaves the player as created.
     */
    public static final void loadUpgrade(int level) {
        if (level >= 0) {
            int p = 347 + (saveData[2] * 12 + level) * 7;
            for (int i = 0; i < 6; i++)
                player.stats[i] = saveData[p + i];
            player.energy = saveData[p];
            player.shield = saveData[p + 2];
            player.variant = saveData[p + 6];
        }
    }

    /**
     * Enters the result screen; on numbered levels the tally counts up from the score carried into
     * this level, in the arena from 0.
     */
    private static final void enterGameOver() {
        if (levelWon) {
            resetLines();
            lineColor = 0x7744aa;
            progressGoal = 0;
        }
        loadStrings(37);
        getImage(2);
        setLabels(null, okLabel);
        bonusStep = 0;
        cursorTick = 0;
        if (gameMode == 1) {
            scoreDisplay = 0;
            return;
        }
        scoreDisplay = loadScore(selectedLevel - 1);
    }

    /**
     * A lost level, or a finished tally, shows the split picture fading in with the lose or win
     * message in outlined red; otherwise the tally runs.
     */
    private static final void drawGameOver(Graphics g) {
        if (!levelWon || bonusStep > bonusCounts.length + 4) {
            drawLines(g);
            Image back = getImage(2);
            int imgY = 65 - back.getHeight();
            drawImageAligned(g, back, 96 / 2, imgY, 24, 0, 0, back.getWidth(),
                    back.getHeight(), 0);
            drawImageAligned(g, back, 96 / 2, imgY, 20, 0, 0, back.getWidth(),
                    back.getHeight(), 1);
            int alpha = Math.min(frameCount * 10, 255);
            drawFlower(g, 36, imgY + 46, alpha);
            drawFlower(g, 60, imgY + 46, alpha);
            String msg = "";
            if (!levelWon) {
                msg = getString(0);
            } else
                msg = getString(9);
            if (font.stringWidth(msg) < 96) {
                drawOutlinedText(g, msg, 96 / 2,
                        1, 17, alpha / 2 << 16,
                        alpha << 16);
            } else {
                int i = 0;
                int i2 = 0;
                i = msg.indexOf(' ', 1);
                // For long text the first line is cut at the last space that still fits; the
                // remainder is drawn below it.
                while (i >= 0 && font.stringWidth(msg.substring(0, i)) < 96) {
                    i2 = i;
                    i = msg.indexOf(' ', i2 + 1);
                }
                drawOutlinedText(g, msg.substring(0, i2).trim(), 96 / 2, 1, 17,
                        alpha / 2 << 16, alpha << 16);
                int y = 1 + fontHeight;
                drawOutlinedText(g,
                        msg.substring(i2).trim(), 96 / 2, y, 17, alpha / 2 << 16,
                        alpha << 16);
            }
            return;
        }
        drawBonusCount(g);
    }

    /**
     * Moves the tally to the next row worth showing. Positive-valued categories come first,
     * skipping empty ones; after step 7 it restarts from 0 in reverse mode for negative-valued
     * categories, and steps 8, 9 and 10 are skipped when their bonus is 0. With counts only in
     * categories 2 and 1 and a time bonus left, steps go 0, 3, 2, 8; step 11 is the total.
     */
    private static final void advanceBonusStep() {
        boolean reverse = false;
        // Reverse mode is recognised from the row just shown having a negative value.
        if (bonusStep < bonusCounts.length && bonusStep > 0
                && bonusValues[bonusStep - 1] < 0)
            reverse = true;
        boolean recurse = true;
        while (recurse) {
            bonusStep++;
            recurse = false;
            if (bonusStep <= bonusCounts.length
                    && (bonusCounts[bonusStep - 1] == 0
                            || reverse && bonusValues[bonusStep - 1] > 0 || !reverse
                            && bonusValues[bonusStep - 1] < 0))
                recurse = true;
            else if (!reverse && bonusStep == bonusCounts.length + 1) {
                recurse = true;
                reverse = true;
                bonusStep = 0;
            }
            if (bonusStep == bonusCounts.length + 1 && timeBonus <= 0)
                recurse = true;
            if (bonusStep == bonusCounts.length + 2 && levelBonus <= 0)
                recurse = true;
            if (bonusStep == bonusCounts.length + 3 && coinBonus <= 0)
                recurse = true;
        }
        // Restarts the row's animation clock.
        cursorTick = frameCount;
    }

    /**
     * Draws one tally frame from animStep, the frames since the row began; a row's points move
     * down 10 pixels a frame, and when they reach the footer advanceBonusStep runs and they join
     * scoreDisplay.
     */
    private static final void drawBonusCount(Graphics g) {
        int animStep = frameCount - cursorTick;
        g.setColor(0x000000);
        g.fillRect(0, 0, 96, 65);
        String msg = getString(2);
        // Dark and bright green for the outlined header.
        int colour = 34816;
        int colour2 = 65280;
        int y2 = 2;
        if (font.stringWidth(msg) < 96) {
            drawOutlinedText(g, msg, 96 / 2,
                    y2, 17, colour, colour2);
        } else {
            int i2 = 0;
            int i3 = msg.indexOf(' ', 1);
            while (i3 >= 0 && font.stringWidth(msg.substring(0, i3)) < 96) {
                i2 = i3;
                i3 = msg.indexOf(' ', i2 + 1);
            }
            drawOutlinedText(g,
                    msg.substring(0, i2).trim(), 96 / 2, y2, 17, colour,
                    colour2);
            y2 += fontHeight + 2;
            drawOutlinedText(g,
                    msg.substring(i2).trim(), 96 / 2, y2, 17, colour,
                    colour2);
        }
        y2 += fontHeight + 2;
        if (bonusStep == 0) {
            Image back = getImage(2);
            int imgY = 65 - back.getHeight();
            int slide = 0;
            // After 15 frames the two halves slide apart 5 pixels a frame; at frame 25 the slide
            // passes 48 and the first row begins.
            if (animStep > 15)
                slide = (animStep - 15) * 5;
            if (slide > 48)
                advanceBonusStep();
            drawImageAligned(g, back, 96 / 2 - slide, imgY, 24, 0, 0,
                    back.getWidth(), back.getHeight(), 0);
            drawImageAligned(g, back, 96 / 2 + slide, imgY, 20, 0, 0,
                    back.getWidth(), back.getHeight(), 1);
            if (animStep < 15) {
                // The flowers stay at 255 for five frames, then fade to 155 at frame 10 and 75 at
                // frame 14.
                int alpha = Math.min(355 - animStep * 20, 255);
                if (alpha > 0) {
                    drawFlower(g, 36, imgY + 46, alpha);
                    drawFlower(g, 60, imgY + 46, alpha);
                    return;
                }
            }
        } else if (bonusStep == bonusCounts.length + 4) {
            // Step 11 shows the final total in a large bold font.
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                    Font.SIZE_LARGE));
            int h = g.getFont().getHeight();
            drawOutlinedText(g,
                    getString(7), 96 / 2, 21 - h / 2, 17, colour, colour2);
            drawOutlinedText(g,
                    Integer.toString(scoreDisplay), 96 / 2, 43 - h / 2, 17,
                    colour, colour2);
            return;
        } else {
            int x = 0;
            int y = 0;
            int y3 = 0;
            g.setColor(0x94aeb5);
            if (bonusStep <= bonusCounts.length) {
                int l = bonusStep - 1;
                if (bonusValues[l] > 0) {
                    g.drawString(getString(3), 96 / 2, y2 + 2, 17);
                    if (animStep < 21) {
                        if (animStep <= 16) {
                            // Shows the category's actor with the first of frames 15, 3 and 0 that
                            // exists for it; after frame 15 a short item animation plays over it,
                            // and from frame 21 the points are moved down.
                            int[] frames = { 15, 3, 0 };
                            int k = 0;
                            while (k < frames.length
                                    && (frames[k] >= Actor.frameTable[l].length || Actor.frameTable[l][frames[k]] == null))
                                k++;
                            if (k < frames.length)
                                Actor.drawFrame(g, l,
                                        Actor.frameTable[l][frames[k]][0], 16,
                                        32,
                                        3);
                        }
                        if (animStep > 15) {
                            int item = 0;
                            if (l == 2)
                                switch (animStep - 15 - 1) {
                                case 0:
                                case 3:
                                    item = 15;
                                    break;
                                case 1:
                                case 2:
                                    item = 16;
                                    break;
                                case 4:
                                    item = 17;
                                }
                            else
                                switch (animStep - 15 - 1) {
                                case 0:
                                case 2:
                                    item = 12;
                                    break;
                                case 1:
                                    item = 13;
                                    break;
                                case 3:
                                    item = 14;
                                }
                            if (item > 0)
                                Actor.drawItem(g, item, 16, 32, 3, 0);
                        }
                    } else
                        y = 10 * (animStep - 15 - 2);
                } else {
                    String msg2 = getString(4);
                    if (font.stringWidth(msg2) < 96) {
                        g.drawString(msg2, 96 / 2, y2 + 2, 17);
                    } else {
                        int i3 = 0;
                        int i4 = msg2.indexOf(' ', 1);
                        while (i4 >= 0
                                && font.stringWidth(msg2.substring(0, i4)) < 96) {
                            i3 = i4;
                            i4 = msg2.indexOf(' ', i3 + 1);
                        }
                        g.drawString(msg2.substring(0, i3).trim(), 96 / 2,
                                y2 + 2, 17);
                        g.drawString(msg2.substring(i3).trim(), 96 / 2, y2
                                + 2 + fontHeight, 17);
                        y3 = y3 + fontHeight;
                    }
                    if (animStep < 15) {
                        int[] frames = { 12, 0 };
                        int k = 0;
                        while (k < frames.length
                                && (frames[k] >= Actor.frameTable[l].length || Actor.frameTable[l][frames[k]] == null))
                            k++;
                        if (k < frames.length)
                            Actor.drawFrame(g, l,
                                    Actor.frameTable[l][frames[k]][0], 16, 32, 3);
                    } else {
                        // walk the sprite off to the left, one frame per tick
                        int rx = 16 - Actor.frameData[l][Actor.frameTable[l][0][0] * 9 + 2] / 2;
                        int frame2 = 0;
                        int k2 = animStep - 15;
                        // Each step advances through the actor's first animation sequence, whose
                        // triplets start with a frame and an x step; the third field of a frame's
                        // 9-value record is used as its width, and once the sprite is past the
                        // left edge the leftover steps become the points' downward offset.
                        while (k2 > 0
                                && rx
                                        + Actor.frameData[l][Actor.frameTable[l][0][frame2 * 3] * 9 + 2] >= 0) {
                            k2--;
                            frame2 = (frame2 + 1) % (Actor.frameTable[l][0].length / 3);
                            rx += Actor.frameTable[l][0][frame2 * 3 + 1];
                        }
                        if (k2 > 0)
                            y = 10 * k2;
                        else
                            Actor.drawFrame(g, l,
                                    Actor.frameTable[l][0][frame2 * 3], rx, 32, 6);
                    }
                }
                // The count is hidden once the points start moving.
                if (y == 0)
                    g.drawString('x' + Integer.toString(bonusCounts[l]),
                            96 / 2, (65 - fontHeight + y3) / 2, 17);
                // Points for the row are count × |value| × multiplier: 4 of a 250-point category
                // at multiplier 2 give 2000.
                x = bonusCounts[l] * Math.abs(bonusValues[l]) * multiplier;
            } else if (bonusStep == bonusCounts.length + 1) {
                g.drawString(getString(5), 96 / 2, y2 + 2, 17);
                if (animStep < 15) {
                    // elapsedTime/10 is shown as m:ss, so 754 gives 1:15.
                    int seconds = elapsedTime / 10;
                    String s = Integer.toString(seconds % 60);
                    if (seconds % 60 < 10)
                        s = '0' + s;
                    g.drawString(Integer.toString(seconds / 60) + ':' + s,
                            32, (65 - fontHeight) / 2, 17);
                } else
                    y = 10 * (animStep - 15);
                x = timeBonus;
            } else if (bonusStep == bonusCounts.length + 2) {
                g.drawString(getString(6), 96 / 2, y2 + 2, 17);
                if (animStep < 15) {
                    Actor.drawFrame(g, 0,
                            Actor.frameTable[0][24][0], 16, 32, 3);
                } else {
                    int rx = 16 - Actor.frameData[0][Actor.frameTable[0][24][0] * 9 + 2] / 2;
                    int frame2 = 0;
                    int k2 = animStep - 15;
                    while (k2 > 0
                            && rx
                                    + Actor.frameData[0][Actor.frameTable[0][24][frame2 * 3] * 9 + 2] >= 0) {
                        k2--;
                        frame2 = (frame2 + 1) % (Actor.frameTable[0][24].length / 3);
                        rx += Actor.frameTable[0][24][frame2 * 3 + 1];
                    }
                    if (k2 > 0)
                        y = 10 * k2;
                    else
                        Actor.drawFrame(g, 0,
                                Actor.frameTable[0][24][frame2 * 3], rx, 32, 6);
                }
                x = levelBonus;
            } else if (bonusStep == bonusCounts.length + 3) {
                g.drawString(getString(8), 96 / 2, y2 + 2, 17);
                if (animStep < 15) {
                    // Alternates sprite entries 36 and 37 every two frames; the count shown is
                    // coinBonus divided by 100×multiplier.
                    int frame = 36 + frameCount / 2 % 2;
                    g.drawImage(
                            getCachedImage(Actor.spriteTable[frame][0],
                                    Actor.spriteTable[frame][1],
                                    Actor.spriteTable[frame][2],
                                    Actor.spriteTable[frame][3]), 16,
                            32, 3);
                    g.drawString("x" + (coinBonus / (100 * multiplier)),
                            96 / 2, (65 - fontHeight) / 2, 17);
                } else
                    y = 10 * (animStep - 15);
                x = coinBonus;
            }
            // The points stop being drawn at the footer threshold, the same one that advances the
            // tally below.
            if (y < (65 - fontHeight) / 2 - y3) {
                g.drawString(Integer.toString(x), 80, (65 - fontHeight
                        + y3)
                        / 2
                        + y, 17);
            }
            g.setColor(0x000000);
            g.fillRect(0, 65 - fontHeight + 1, 96, fontHeight - 1);
            g.setColor(0x21f300);
            g.fillRect(0, y2, 96, 1);
            g.fillRect(0, 65 - fontHeight, 96, 1);
            // Only one frame crosses per row, because advanceBonusStep restarts the row clock.
            if (y >= (65 - fontHeight) / 2 - y3) {
                advanceBonusStep();
                g.setColor(0xffffff);
                scoreDisplay += x;
            }
            g.drawString(getString(7), 32, 65, 33);
            g.drawString(Integer.toString(scoreDisplay), 80, 65, 33);
            return;
        }
    }

    /**
     * Fire during the tally jumps to the total with the real score; at the total after winning
     * level 12 it steps to the closing picture with a fresh fade; otherwise it leaves for the map
     * on numbered levels or the menu in the arena.
     */
    private static final void updateBonus() {
        stepSpawn();
        spawnChance = 10;
        if (key == 8) {
            if (levelWon && bonusStep < bonusCounts.length + 4) {
                bonusStep = bonusCounts.length + 4;
                scoreDisplay = score;
            } else if (levelWon && bonusStep <= bonusCounts.length + 4
                    && selectedLevel == 11) {
                frameCount = 0;
                bonusStep++;
            } else {
                if (gameMode == 0) {
                    nextState = 11;
                    // rankOf runs after nextState is set, so a table place can redirect to the
                    // name form (state 15).
                    if (levelWon && selectedLevel == 11)
                        rankOf(score, gameMode);
                    // A win moves the map cursor to the next level, capped at 11.
                    if (levelWon)
                        selectedLevel = Math.min(selectedLevel + 1, 11);
                } else {
                    nextState = 100;
                    if (levelWon)
                        rankOf(score, gameMode);
                }
            }
        }
        key = 0;
    }

    /**
     * Inserts an actor into a layer. Every layer-0 actor also goes to the pool and is painted into
     * buffer at once when inside the drawn area; layers other than 0 stay sorted by posY, a new
     * actor going before any with the same posY, and a full array grows by ten.
     */
    public static final void addSprite(Actor a, int layer) {
        int i = 0;
        boolean pooled = false;
        Actor[] layerArr;
        // sprites above the drawn part of the level wait in the pool
        if (scrollY <= a.posY && layer != 0) {
            layerArr = spriteLayers[layer];
        } else {
            layerArr = pooledLayers[layer];
            pooled = true;
        }
        if (layer == 0 && buffer != null && a.posY >= scrollY) {
            a.draw(bufferGraphics);
        }
        // Category 1 kinds 28 to 37 are limited to two of the same kind in the target array; a
        // third is dropped.
        if (a.category == 1 && a.kind >= 28 && a.kind <= 37) {
            int k = 0;
            for (int i2 = 0; k < 2 && i2 < layerArr.length
                    && layerArr[i2] != null; i2++) {
                if (layerArr[i2].kind == a.kind)
                    k++;
            }
            if (k >= 2)
                return;
        }
        i = 0;
        while (i < layerArr.length
                && layerArr[i] != null
                && (layer == 0 || layerArr[i].posY < a.posY))
            i++;
        int n = i;
        while (n < layerArr.length && layerArr[n] != null)
            n++;
        if (n >= layerArr.length) {
            Actor[] old = layerArr;
            layerArr = new Actor[n + 10];
            for (int i2 = layerArr.length - 1; i2 >= old.length; i2--)
                layerArr[i2] = null;
            for (int i2 = old.length - 1; i2 >= 0; i2--)
                layerArr[i2] = old[i2];
            if (!pooled)
                spriteLayers[layer] = layerArr;
            else
                pooledLayers[layer] = layerArr;
        }
        while (n > i) {
            layerArr[n] = layerArr[n - 1];
            n--;
        }
        layerArr[i] = a;
        // Only pooled entries are counted, which tells scrollLayers how many pooled actors a layer
        // holds.
        if (pooled)
            layerCounts[layer]++;
    }

    /**
     * Paints level rows that have come into view above scrollY into the ring buffer and brings
     * pooled actors in. The drawn area reaches 20 rows above the camera, the buffer being 20 rows
     * taller than the screen; when new rows pass the top of the buffer only the rows up to it are
     * drawn now, the rest after wrapping on a later call.
     */
    private static final void scrollLayers() {
        if (cameraY < scrollY) {
            int end = scrollY;
            int start = cameraY + 65 - buffer.getHeight();
            // A clipShift of 0 means the buffer top was reached, so writing continues from the
            // bottom.
            if (clipShift == 0)
                clipShift = buffer.getHeight();
            if (clipShift < end - start)
                start = end - clipShift;
            clipShift -= end - start;
            // Limits drawing to the buffer rows for level rows start to end.
            bufferGraphics.setClip(0, clipShift, levelWidth, end - start);
            // scrollY moves up before pooled actors are re-added, so addSprite finds them inside
            // the drawn area and puts them in the active layers instead of back in the pool.
            scrollY = start;
            int end2 = cameraY + 65;
            // Pools are sorted by posY, so the actors reaching the new rows are taken from the end
            // of each pool.
            for (int i = pooledLayers.length - 1; i > 0; i--) {
                Actor[] layerArr = pooledLayers[i];
                int k = 0;
                for (k = layerCounts[i] - 1; k >= 0 && start <= layerArr[k].posY; k--) {
                    addSprite(layerArr[k], i);
                    layerArr[k] = null;
                    layerCounts[i]--;
                }
            }
            drawBackground(bufferGraphics, start, end);
            Actor[] layerArr = pooledLayers[0];
            int n = 0;
            // Pooled background pieces inside the drawn area are painted; those whose top is also
            // inside are finished and leave the pool, others stay to be painted again as more rows
            // appear, and survivors are packed toward the front.
            for (int i = 0; i < layerArr.length && layerArr[i] != null; i++) {
                if (layerArr[i].posY >= scrollY) {
                    layerArr[i].draw(bufferGraphics);
                    if (scrollY < layerArr[i].posY - layerArr[i].height
                            - layerArr[i].topPad) {
                        n++;
                        layerArr[i] = null;
                    }
                }
                if (layerArr[i] != null && n > 0) {
                    layerArr[i - n] = layerArr[i];
                    layerArr[i] = null;
                }
            }
            if (!flatBackground)
                spawnRange(start, end);
            // Actors whose top lies below the bottom of the view leave the active layers, except
            // category 0 kind 6, and the arrays are packed keeping order.
            for (int i = spriteLayers.length - 1; i >= 0; i--) {
                layerArr = spriteLayers[i];
                n = 0;
                for (int i2 = 0; layerArr != null && i2 < layerArr.length
                        && layerArr[i2] != null; i2++) {
                    if (end2 < layerArr[i2].posY - layerArr[i2].height
                            - layerArr[i2].topPad
                            && (layerArr[i2].category != 0 || layerArr[i2].kind != 6)) {
                        n++;
                        layerArr[i2] = null;
                    } else if (n > 0) {
                        layerArr[i2 - n] = layerArr[i2];
                        layerArr[i2] = null;
                    }
                }
            }
            bufferGraphics.setClip(0, 0, levelWidth, buffer.getHeight());
        }
    }

    /**
     * Draws the play screen: background, actors, gray bars outside the level, HUD, the closing
     * frame of the ending, the typed message and the last score change.
     */
    private static final void drawWorld(Graphics g) {
        if (Actor.solidBackground) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 96, 65);
        } else {
            // Two copies join the ring: buffer row clipShift lands at screen row scrollY − cameraY
            // and the wrapped rows follow directly below.
            g.drawImage(buffer, -cameraX, scrollY - cameraY - clipShift, 20);
            g.drawImage(buffer, -cameraX, scrollY - cameraY + buffer.getHeight()
                    - clipShift, 20);
        }
        // On numbered level 6, kind 6 actors on layer 5 get frame 1 drawn 20 pixels lower beneath
        // everything, and are drawn again on top after the others.
        if (gameMode == 0 && selectedLevel == 5) {
            for (int i = 0; i < spriteLayers[5].length
                    && spriteLayers[5][i] != null; i++) {
                Actor actor = spriteLayers[5][i];
                if (actor.kind == 6) {
                    Actor.drawFrame(g, 6, 1, actor.posX - cameraX, actor.posY
                            - cameraY + 20, 36);
                }
            }
        }
        // Merges layers 1 to 5 by posY: each layer is sorted, so repeatedly drawing the smallest
        // head gives one back-to-front order across layers, and on equal posY the higher layer
        // draws first.
        int[] spriteIndex = new int[spriteLayers.length];
        boolean more = true;
        while (more) {
            int current = -1;
            int minimumY = levelHeight + 100;
            for (int k = spriteLayers.length - 1; k > 0; k--) {
                if (spriteIndex[k] < spriteLayers[k].length
                        && spriteLayers[k][spriteIndex[k]] != null
                        && spriteLayers[k][spriteIndex[k]].posY < minimumY) {
                    current = k;
                    minimumY = spriteLayers[k][spriteIndex[k]].posY;
                }
            }
            if (current < 0)
                more = false;
            else {
                spriteLayers[current][spriteIndex[current]].draw(g);
                spriteIndex[current]++;
            }
        }
        if (gameMode == 0 && selectedLevel == 5) {
            for (int i = 0; i < spriteLayers[5].length
                    && spriteLayers[5][i] != null; i++) {
                Actor actor = spriteLayers[5][i];
                if (actor.kind == 6) {
                    actor.draw(g);
                }
            }
        }
        if (levelWidth - cameraX < 96) {
            g.setColor(0x555555);
            g.fillRect(levelWidth - cameraX, 0, 96 - (levelWidth - cameraX), 65);
        }
        if (cameraX < 0) {
            g.setColor(0x555555);
            g.fillRect(0, 0, -cameraX, 65);
        }
        drawHud(g);
        if (endTimer >= 0) {
            // The last level waits 30 more ticks before the frame closes in.
            int t = endTimer;
            if (selectedLevel == 11)
                t -= 30;
            if (t > 0) {
                // black frame closing in on the player
                int x0 = player.posX - 10 - cameraX;
                int y0 = player.posY - player.height - player.topPad
                        - 10 - cameraY;
                int x1 = player.posX + player.width + 10
                        - cameraX;
                int y1 = player.posY + 10 - cameraY;
                // Over ten ticks the edges move from the screen edges to a 10-pixel margin around
                // the player; at t = 5 the left edge is halfway from 0 to its final x.
                if (t < 10) {
                    x0 = x0 * t / 10;
                    y0 = y0 * t / 10;
                    x1 = ((x1 * t) + (10 - t) * 96) / 10;
                    y1 = ((y1 * t) + (10 - t) * 65) / 10;
                }
                g.setColor(0x000000);
                g.fillRect(0, 0, x0, 65);
                g.fillRect(x1, 0, 96 - x1, 65);
                g.fillRect(x0, 0, x1 - x0, y0);
                g.fillRect(x0, y1, x1 - x0, 65 - y1);
            }
        }
        if (message != null && messageTick >= 0) {
            g.setColor(0xffffff);
            String str = message;
            int y = 1;
            // ch is one character width plus 2, the room kept for the cursor block.
            int ch = g.getFont().charWidth('0') + 2;
            // A message too wide for one line is split at the last space within 96 + ch pixels and
            // typed across two lines.
            if (font.stringWidth(str) + ch <= 96) {
                if (messageTick < str.length())
                    str = str.substring(0, messageTick);
                g.drawString(str, 1, y, 20);
            } else {
                int pos = 0;
                int space = str.indexOf(' ', 1);
                while (space >= 0
                        && font.stringWidth(str.substring(0, space)) <= 96 + ch) {
                    pos = space;
                    space = str.indexOf(' ', pos + 1);
                }
                if (messageTick < str.length())
                    str = str.substring(0, messageTick);
                g.drawString(str.substring(0, Math.min(pos, messageTick))
                        .trim(), 1, y, 20);
                y += fontHeight;
                if (messageTick > pos) {
                    str = str.substring(pos).trim();
                    g.drawString(str, 1, y, 20);
                }
            }
            int x = 2 + g.getFont().stringWidth(str);
            // The cursor block blinks only once the message is fully typed.
            if (frameCount / 2 % 2 == 0 && messageTick >= message.length()) {
                g.fillRect(x, y, ch - 2, fontHeight);
            }
        }
        if (endTimer >= 0)
            return;
        if (scoreDeltaTimer > 0) {
            if (scoreDelta < 0)
                g.setColor(0xff0000);
            else
                g.setColor(0x00ff00);
            String str = Integer.toString(scoreDelta);
            if (scoreDelta > 0)
                str = "+" + str;
            g.drawString(str, 95, 0, 24);
        }
    }

    /**
     * Red energy bar at the right edge and blue shield bar beside it, two pixels per point; each
     * blinks when low (energy at most a tenth of the player kind's cost, shield at most 1). For 10
     * frames after a hit an icon chosen by variant shows.
     */
    private static final void drawHud(Graphics g) {
        g.setColor(0xff0000);
        if (player.energy > Actor.costs[player.kind] / 10 || frameCount / 2 % 2 == 0)
            g.fillRect(96 - 3, 65 - (2 * player.energy), 3, 2 * player.energy);
        g.setColor(0x0000ff);
        if (player.shield > 1 || frameCount / 2 % 2 == 0)
            g.fillRect(90, 65 - (2 * player.shield), 3, 2 * player.shield);
        if (lastHitTick + 10 >= frameCount) {
            if (player.variant > 2)
                drawSprite(g, 96 - 6, 65, 40, 32 + player.variant - 3);
            else
                drawSprite(g, 96 - 6, 65, 40, 32 + 3);
        }
    }

    /**
     * Draws one entry of Actor.spriteTable through the PNG cache.
     */
    private static final void drawSprite(Graphics g, int x, int y, int anchor,
            int item) {
        g.drawImage(
                getCachedImage(Actor.spriteTable[item][0],
                        Actor.spriteTable[item][1],
                        Actor.spriteTable[item][2],
                        Actor.spriteTable[item][3]), x, y, anchor);
    }

    /**
     * Pause box with six stat icons and values in two columns, then the time and score lines, one
     * entry every two frames from pauseTick.
     */
    private static final void drawPauseStats(Graphics g) {
        int w = font.stringWidth("99");
        int h = 48 + (fontHeight + 1) * 2 + 2;
        int seconds = elapsedTime / 10;
        String timeText = getString(0) + seconds / 60 + ':';
        if (seconds % 60 < 10)
            timeText = timeText + '0';
        timeText = timeText + Integer.toString(seconds % 60);
        String scoreText = getString(1) + score;
        int boxW = Math.max(Math.max(5 + (w + 15) * 2,
                g.getFont().stringWidth(timeText)),
                g.getFont().stringWidth(scoreText)) + 6;
        int x0 = (96 - boxW) / 2;
        int y0 = (65 - h) / 2;
        g.setColor(0x000000);
        g.fillRect(x0, y0, boxW, h);
        g.setColor(0x21f300);
        g.drawRect(x0, y0, boxW, h);
        // entries appear one after another after pausing
        int n = (frameCount - pauseTick) / 2;
        int[] types = { 30, 29, 31, 32, 33, 34 };
        int[] values = { player.energy, player.shield, player.stats[1],
                player.stats[3], player.stats[4], player.stats[5] };
        for (int i = 0; i < types.length; i++) {
            if (n <= i)
                return;
            int x;
            if (i < 3) {
                x = x0 + 1;
            } else
                x = 96 / 2;
            int y = y0 + i % 3 * 16 + 1;
            drawSprite(g, x + 7, y + 7, 3, types[i]);
            g.drawString(Integer.toString(values[i]), x + 16 + w / 2, y
                    + (15 - fontHeight) / 2, 17);
        }
        if (n < 7)
            return;
        int y = y0 + 48 + 1;
        g.drawString(timeText, x0 + boxW / 2, y, 17);
        if (n < 8)
            return;
        y += fontHeight + 1;
        g.drawString(scoreText, x0 + boxW / 2, y, 17);
    }

    /**
     * Draws popup page 0 and, when a sub-page is open, that page over it; page 0 then highlights
     * the item that opened the sub-page, which is item k for page k.
     */
    private static final void drawPopupMenu(Graphics g) {
        if (activePage < 0)
            return;
        int page = 0;
        while (page >= 0) {
            int w = 0;
            for (int i = menuPages[page].length - 1; i >= 0; i--) {
                w = Math.max(w, font.stringWidth(getString(menuPages[page][i][0])));
            }
            w += 2 * 2 + 1 + 1;
            int h = menuPages[page].length * fontHeight + 3;
            int x = (96 - w) / 2;
            int y = (65 - h) / 2;
            g.setColor(0x000000);
            g.fillRect(x + 1, y + 1, w - 1, h - 1);
            g.setColor(0x21f300);
            g.drawRect(x, y, w, h);
            y += 2;
            for (int i = 0; i < menuPages[page].length; i++) {
                g.setColor(0x21f300);
                if (page == activePage && i == pageCursor || page != activePage
                        && i == activePage) {
                    g.fillRect(x + 2, y, w - 1 - 2, fontHeight);
                    g.setColor(0x000000);
                }
                g.drawString(getString(menuPages[page][i][0]), 96 / 2, y, 17);
                y += fontHeight;
            }
            if (page != activePage)
                page = activePage;
            else
                page = -1;
        }
    }

    /**
     * Play opens on the key-help screen; updateLevel builds the level a few frames later. The
     * byte-2 setting picks Actor.tickRate from 900, 500 and 300.
     */
    public static final void enterPlay() {
        levelRunning = false;
        stopSounds();
        activePage = -1;
        Actor.tickRate = (new int[] { 900, 500, 300 })[saveData[2]];
        loadStrings(36);
        setLabels(null, null);
    }

    /**
     * Sets up a level: bonus costs scale with the setting by 1, 1.5 or 2 (a base of 10 becomes 10,
     * 15 or 20), mode and end bonuses follow the entry state, actors and layers are rebuilt, and
     * the camera starts on the player.
     */
    private static final void startLevel() {
        int[] baseCosts = { 10, 4, 4, 20, 10, 50, 20 };
        if (Actor.costs == null)
            Actor.costs = new int[baseCosts.length];
        for (int i = baseCosts.length - 1; i >= 0; i--) {
            if (Actor.isBonus(i))
                Actor.costs[i] = baseCosts[i] * (2 + saveData[2]) / 2;
            else
                Actor.costs[i] = baseCosts[i];
        }
        multiplier = saveData[2] + 1;
        if (lastState == 21) {
            gameMode = 0;
            timeBonus = 300 * multiplier;
            // At multiplier 2 this gives a 600 time bonus and an 8000 level bonus.
            levelBonus = 4000 * multiplier;
        } else {
            gameMode = 1;
            timeBonus = 0;
            levelBonus = 0;
        }
        lastHitTick = 0;
        cameraY = 65;
        initActorRules();
        Actor.resetActors();
        Actor.loadActorTable();
        // Category 0 is left out of the reset.
        for (int i = bonusCounts.length - 1; i > 0; i--)
            bonusCounts[i] = 0;
        clipShift = 0;
        initLayers();
        coinBonus = 0;
        elapsedTime = 0;
        levelWon = false;
        scoreDeltaTimer = 0;
        scoreDelta = 0;
        endTimer = -1;
        messageTick = -1;
        paused = false;
        levelRunning = true;
        message = null;
        cameraX = player.posX + (player.width - 96) / 2;
        // facing values 0 and 2 modulo 4 shift the view a quarter screen, 24 pixels.
        if (player.facing % 4 == 0)
            cameraX -= 96 / 4;
        else if (player.facing % 4 == 2)
            cameraX += 96 / 4;
        // The first three plays start with the key help until fire; after that play starts at once.
        if (keyHelpShowsLeft > 0) {
            keyHelpShown = true;
            setLabels(null, okLabel);
            return;
        }
        keyHelpShown = false;
        setLabels(startLabel, null);
    }

    private static final void initActorRules() {
        Actor.initCounts();
        Actor.initPrices();
    }

    /**
     * Builds a 120×65 arena: background, an optional row of 3 or 4 blockers, random background
     * pieces, up to 30 obstacles kept apart, and the player at a random spot that tryPlace
     * accepts.
     */
    private static final void buildLevel() {
        levelWidth = 120;
        levelHeight = 65;
        flatBackground = false;
        scrollY = levelHeight;
        cameraY = levelHeight - 65;
        drawWholeBackground();
        if (randomInt(2) == 0) {
            int n = 3 + randomInt(2);
            int x = 25 + randomInt(levelWidth - 50 - n * 15);
            // For this 65-pixel height the range is negative, randomInt returns 0 and the row
            // always sits at y 48; x gets 25 + 0..24 for three blockers or 25 + 0..9 for four.
            int y = 40 + randomInt(levelHeight - 50 - 8 - 15) + 8;
            for (int i = 0; i < n; i++) {
                Actor blocker = new Actor();
                blocker.init(x + i * 15, y, 50 + randomInt(2));
                addSprite(blocker, 3);
            }
        }
        scrollLayers();
        spawnRange(0, levelHeight);
        for (int i = 30; i > 0; i--) {
            Actor a = new Actor();
            a.init(0, 0, 38 + randomInt(4));
            // Obstacles keep 25 pixels from the sides when there is room, otherwise they touch one
            // side.
            if (levelWidth - 50 - a.width > 0)
                a.posX = 25 + randomInt(levelWidth - 50 - a.width);
            else if (randomInt(2) == 0)
                a.posX = 0;
            else
                a.posX = levelWidth - a.width;
            a.posY = 33 + a.height + randomInt(levelHeight - 15 - 36 - a.height);
            boolean free = true;
            // An obstacle is kept only if it stays about 25 pixels sideways and 18 vertically
            // clear of every layer 3 actor.
            for (int i2 = 0; free && i2 < spriteLayers[3].length
                    && spriteLayers[3][i2] != null; i2++) {
                Actor a2 = spriteLayers[3][i2];
                if (a2.posX - 25 < a.posX + a.width
                        && a.posX - 25 < a2.posX + a2.width
                        && a2.posY - a2.height - 18 < a.posY
                        && a.posY - a.height - 18 < a2.posY)
                    free = false;
            }
            if (free)
                addSprite(a, 3);
        }
        Actor a = new Actor();
        a.init(0, 0, 0, 0);
        a.posX = 20 + randomInt(levelWidth - 40 - a.width);
        a.posY = 20 + a.height + randomInt(levelHeight - 40 - a.height);
        // Retries random spots until tryPlace accepts one.
        while (!a.tryPlace(a.posX, a.posY, a.width, a.height, false)) {
            a.posX = 20 + randomInt(levelWidth - 40 - a.width);
            a.posY = 20 + a.height + randomInt(levelHeight - 40 - a.height);
        }
        player = a;
        addSprite(a, 4);
        score = 0;
    }

    private static final void drawWholeBackground() {
        if (buffer != null)
            drawBackground(bufferGraphics, 0, levelHeight);
    }

    /**
     * Creates the 120×85 buffer once, empty layers of ten slots, and the level for the mode;
     * Actor.layers shares the outer array, so arrays regrown by addSprite stay visible to actors.
     */
    private static final void initLayers() {
        int w = Math.max(120, 96);
        if (buffer == null) {
            buffer = Image.createImage(w, 65 + 20);
            bufferGraphics = buffer.getGraphics();
        }
        cameraY = 0;
        spriteLayers = new Actor[6][];
        for (int k = spriteLayers.length - 1; k >= 0; k--)
            spriteLayers[k] = new Actor[10];
        pooledLayers = new Actor[6][];
        layerCounts = new int[pooledLayers.length];
        for (int k = pooledLayers.length - 1; k >= 0; k--) {
            pooledLayers[k] = new Actor[10];
            layerCounts[k] = 0;
        }
        Actor.layers = spriteLayers;
        if (gameMode == 1)
            buildLevel();
        else
            loadLevelFromStream();
        Actor.player = player;
    }

    /**
     * Paints background for level rows cy to cy2 into the ring buffer; mod = scrollY − clipShift
     * turns level rows into buffer rows. Tiles are aligned to their height in level coordinates
     * and laid from the right edge leftward.
     */
    private static final void drawBackground(Graphics g, int cy, int cy2) {
        int[][] imgData = Actor.spriteTable;
        int mod = scrollY - clipShift;
        if (!flatBackground) {
            for (int y = cy - mod - cy % 24; y < cy2 - mod; y += 24) {
                for (int x = levelWidth - levelWidth % 24; x >= 0; x -= 24) {
                    g.drawImage(getImage(0), x, y, 20);
                }
            }
        } else {
            int tileWidth = imgData[8][2];
            int tileHeight = imgData[8][3];
            for (int y = cy - mod - cy % tileHeight; y < cy2 - mod; y += tileHeight) {
                for (int x = levelWidth - levelWidth % tileWidth; x >= 0; x -= tileWidth) {
                    g.drawImage(getCachedImage(imgData[8][0], imgData[8][1], tileWidth, tileHeight),
                            x, y, 20);
                }
            }
            // fill the gap between facing wall pieces on the same row
            g.setColor(0);
            // Pieces of kinds 54–56 fill toward the right and 57–59 toward the left; the scan
            // looks for the nearest facing piece on the same row, and the gap is filled only from
            // the earlier of the two in the list, or out to the level edge when there is none.
            Actor[] destLayer = spriteLayers[3];
            for (int k = 0; k < destLayer.length && destLayer[k] != null; k++) {
                if (destLayer[k].kind >= 54 && destLayer[k].kind < 60 && destLayer[k].posY - destLayer[k].height < cy2) {
                    int y = destLayer[k].posY;
                    int k2 = 0;
                    boolean leftSide = destLayer[k].kind < 57;
                    int x0 = 0;
                    int x1 = levelWidth;
                    if (leftSide)
                        x0 = destLayer[k].posX + destLayer[k].width;
                    else
                        x1 = destLayer[k].posX;
                    for (; k2 < destLayer.length && destLayer[k2] != null
                            && (k == k2 || destLayer[k2].posY != y
                                    || leftSide && (destLayer[k2].kind < 57 || destLayer[k2].kind >= 60
                                            || destLayer[k2].posX < x0)
                                    || !leftSide && (destLayer[k2].kind < 54 || destLayer[k2].kind >= 57
                                            || destLayer[k2].posX >= x1)); k2++) {
                    }
                    if (k2 > k) {
                        if (k2 < destLayer.length && destLayer[k2] != null) {
                            if (destLayer[k2].kind >= 54 && destLayer[k2].kind < 57) {
                                if (x1 > destLayer[k2].posX)
                                    x0 = destLayer[k2].posX + destLayer[k2].width;
                            } else if (x0 < destLayer[k2].posX)
                                x1 = destLayer[k2].posX;
                        }
                        if (x0 < x1)
                            g.fillRect(x0, y - mod - destLayer[k].height + 1, x1 - x0,
                                    destLayer[k].height);
                    }
                }
            }
        }
    }

    /**
     * Scatters background pieces over rows cy to cy2: about one kind 9–11 and one kind 17–23 per
     * 4096 square pixels, the remainder giving a chance of one more, plus a run of kinds 13–16 at
     * random steps of 0–9 rows. For the 120×65 arena, 7800 pixels give one piece plus a 3704/4096
     * chance of a second.
     */
    private static final void spawnRange(int cy, int cy2) {
        int area = (cy2 - cy) * levelWidth;
        int count = area / 4096;
        if (randomInt(4096) < area % 4096)
            count++;
        while (count > 0) {
            count--;
            Actor a = new Actor();
            a.init(0, 0, 9 + randomInt(3));
            a.posX = randomInt(levelWidth - a.width);
            a.posY = cy + randomInt(cy2 - cy);
            addSprite(a, 0);
        }
        // The arena skips the run of small pieces one time in ten.
        if (gameMode == 0 || randomInt(10) != 0) {
            for (int y = cy + randomInt(5); y < cy2; y += randomInt(10)) {
                Actor decorative = new Actor();
                decorative.init(randomInt(levelWidth), y,
                        13 + randomInt(4));
                addSprite(decorative, 0);
            }
        }
        count = area / 4096;
        if (randomInt(4096) < area % 4096)
            count++;
        while (count > 0) {
            count--;
            Actor a = new Actor();
            a.init(0, 0, 17 + randomInt(7));
            a.posX = randomInt(levelWidth - a.width);
            a.posY = cy + randomInt(cy2 - cy);
            addSprite(a, 0);
        }
    }

    /**
     * Loads numbered level selectedLevel from resource 5 + selectedLevel: a byte width, a short
     * height, a byte that is 0 for a flat background, then actors. The exception that ends the
     * data also finishes setup: rows are drawn and a fresh player is placed at the bottom centre
     * with the score and stats saved for the previous level.
     */
    private static final void loadLevelFromStream() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    Application.loadBytes(5 + selectedLevel)));
            levelWidth = in.readByte();
            levelHeight = in.readShort();
            flatBackground = in.readByte() == 0;
            scrollY = levelHeight;
            cameraY = levelHeight - 65;
            if (!flatBackground)
                drawWholeBackground();
            // actors are read until the stream runs out
            while (true) {
                Actor a = new Actor();
                a.read(in);
                // Category 1 pieces go to layer 0 below kind 28, layer 1 up to 36 and layer 3
                // above; other actors go to layer 5 when Actor.isBonus says so, else 4, and kind 0
                // is skipped.
                if (a.category == 1) {
                    int n;
                    if (a.kind < 28)
                        n = 0;
                    else if (a.kind < 37)
                        n = 1;
                    else
                        n = 3;
                    addSprite(a, n);
                    continue;
                }
                if (a.kind != 0) {
                    if (Actor.isBonus(a.kind)) {
                        addSprite(a, 5);
                        continue;
                    }
                    addSprite(a, 4);
                }
            }
        } catch (Exception e) {
            scrollLayers();
            Actor pl = new Actor();
            pl.init(0, 0, 0, 0);
            player = pl;
            player.posX = (levelWidth - 10) / 2;
            player.facing = 13;
            player.posY = levelHeight;
            addSprite(pl, 4);
            // Level -1 counts as a fresh start for both loads, which covers level 0.
            score = loadScore(selectedLevel - 1);
            loadUpgrade(selectedLevel - 1);
            return;
        }
    }

    /**
     * Keeps the arena's layer 5 count at 1 plus one per 20 of category 2 counted, adding at most
     * one actor per frame at the edge away from the player. Its variant is drawn from 0 to min(1 +
     * collected/3, 5) − 1 with 2 skipped: with 6 collected the choices are 0, 1 and 3.
     */
    private static final void spawnEnemy() {
        int n = 0;
        for (int i = 0; spriteLayers[5] != null && i < spriteLayers[5].length; i++) {
            if (spriteLayers[5][i] != null)
                n++;
        }
        int collected = bonusCounts[2];
        if (n < 1 + collected / 20) {
            Actor a = new Actor();
            a.init(0, 0, 2, 2);
            int dx = player.posX + player.width / 2 - levelWidth / 2;
            int dy = player.posY - player.height / 2 - levelHeight / 2;
            int x, y;
            // Uses the edge opposite the player along the axis where the player is further from
            // the level centre.
            if (Math.abs(dy) > Math.abs(dx)) {
                x = randomInt(levelWidth - a.width);
                if (dy > 0)
                    y = a.height + 15;
                else
                    y = levelHeight;
            } else {
                y = randomInt(levelHeight - a.height);
                if (dx > 0)
                    x = 0;
                else
                    x = levelWidth - a.width;
            }
            int v = randomInt(Math.min(1 + collected / 3, 5));
            if (v >= 2)
                v++;
            a.variant = v;
            if (a.tryPlace(x, y, a.width, a.height, false))
                addSprite(a, 5);
        }
    }

    /**
     * Key help covers the level while it is being built and until it is dismissed.
     */
    public static final void render(Graphics g) {
        if (levelRunning && !keyHelpShown) {
            drawWorld(g);
            if (paused)
                drawPauseStats(g);
            drawPopupMenu(g);
            return;
        }
        drawKeyHelp(g);
    }

    /**
     * Shows a keypad diagram: digits 1, 3, 5, 7 and 9 at the corners and centre of a 3×3 layout
     * with labels from strings 5–9, and string 4 at the bottom while the level is not yet running.
     */
    private static final void drawKeyHelp(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 96, 65);
        int dy = Math.min(20, (65 - 4 * fontHeight) / 3);
        int gap = Math.max((65 - 3 * dy - 4 * fontHeight) / 6, 0);
        for (int i = 0; i < 9; i += 2) {
            int x = (1 + i % 3) * 96 / 4;
            int y = gap + i / 3 * (dy + gap + fontHeight);
            g.setColor(0x21f300);
            if (i % 2 == 0) {
                String label = getString(5 + i / 2);
                int tw = font.stringWidth(label);
                int lx = x - tw / 2;
                if (lx < 0)
                    lx = 0;
                if (lx + tw >= 96)
                    lx = 96 - tw - 1;
                g.drawString(label, lx, y + dy, 20);
            }
            g.drawString(Integer.toString(i + 1), x,
                    y + (dy - fontHeight) / 2, 17);
        }
        g.setColor(0x21f300);
        g.fillRect(0, 65 - 2 * gap - fontHeight, 96, 1);
        if (!levelRunning)
            g.drawString(getString(4), 96 / 2, 65 - gap, 33);
    }

    /**
     * Play logic per frame, in order: build the level, wait for fire on key help, run the popup,
     * open it on -7, toggle sound on '#', stop while paused, count time, update actors and remove
     * dead ones, spawn arena enemies, keep layers 4 and 5 sorted, detect and score the end, move
     * the camera and draw new rows, and after 50 ending ticks go to the tally.
     */
    public static final void updateLevel() {
        if (!levelRunning) {
            // The level is built on the fourth frame, so the key help with its loading line is
            // painted first.
            if (frameCount > 3)
                startLevel();
            return;
        }
        if (keyHelpShown) {
            if (Actor.lastKey != 8)
                return;
            keyHelpShowsLeft--;
            keyHelpShown = false;
            Actor.lastKey = 0;
            setLabels(startLabel, null);
        }
        if (activePage >= 0) {
            handleKey: {
                // Up and down wrap and, like other keys, leave through the label so the popup
                // stays as it is; -7 and fire reach the closing step after the switch, and fire on
                // an item with a negative action opens that page instead.
                switch (Actor.lastKey) {
                case -7:
                    break;
                case 1:
                    if (pageCursor > 0)
                        pageCursor--;
                    else
                        pageCursor = menuPages[activePage].length - 1;
                    break handleKey;
                case 6:
                    if (pageCursor < menuPages[activePage].length - 1)
                        pageCursor++;
                    else
                        pageCursor = 0;
                    break handleKey;
                case 8:
                    if (menuPages[activePage][pageCursor][1] < 0) {
                        activePage = -menuPages[activePage][pageCursor][1];
                        pageCursor = 0;
                        break handleKey;
                    }
                    if (menuPages[activePage][pageCursor][1] > 0) {
                        switch (menuPages[activePage][pageCursor][1]) {
                        case 1:
                            // Actions 1 to 4 set sound (byte 6) and vibration (byte 7) on or off
                            // and save; action 5 leaves for the main menu.
                            saveData[6] = 0;
                            saveRecord();
                            break;
                        case 2:
                            saveData[6] = 1;
                            saveRecord();
                            break;
                        case 3:
                            saveData[7] = 0;
                            saveRecord();
                            break;
                        case 4:
                            saveData[7] = 1;
                            saveRecord();
                            break;
                        case 5:
                            nextState = 100;
                            break;
                        }
                    }
                    break;
                default:
                    break handleKey;
                }
                // close the menu from the first page, otherwise go back to it
                if (activePage == 0) {
                    activePage = -1;
                    setLabels(startLabel, null);
                } else {
                    pageCursor = activePage;
                    activePage = 0;
                }
            }
            Actor.lastKey = 0;
            return;
        }
        if (Actor.lastKey == -7) {
            activePage = 0;
            pageCursor = 0;
            Actor.lastKey = 0;
            setLabels(gameTitle, buttonLabel);
            return;
        }
        if (endTimer < 0) {
            // '#' toggles sound and shows string 18 or 19 as a typed message.
            if (Actor.lastKey == 35) {
                if (saveData[6] == 0) {
                    saveData[6] = 1;
                    stopSounds();
                    message = getString(19);
                } else {
                    saveData[6] = 0;
                    message = getString(18);
                }
                saveRecord();
                messageTick = 0;
                Actor.lastKey = 0;
            }
        }
        if (paused)
            return;
        if (endTimer < 0) {
            elapsedTime++;
            // Every 10 ticks the time bonus drops by 2×multiplier, never below 0: at multiplier 1
            // the first 300 lasts 1500 ticks.
            if (elapsedTime % 10 == 0) {
                if (timeBonus > 0)
                    timeBonus = Math.max(timeBonus - 2 * multiplier, 0);
            }
        }
        // Every actor updates before any lateUpdate; layer 0 is skipped by both passes and
        // lateUpdate also skips layer 1.
        for (int i = spriteLayers.length - 1; i >= 1; i--) {
            for (int j = 0; spriteLayers[i] != null
                    && spriteLayers[i].length > j
                    && spriteLayers[i][j] != null; j++) {
                spriteLayers[i][j].update();
            }
        }
        for (int i = spriteLayers.length - 1; i >= 2; i--) {
            for (int j = 0; spriteLayers[i] != null
                    && spriteLayers[i].length > j
                    && spriteLayers[i][j] != null; j++) {
                spriteLayers[i][j].lateUpdate();
            }
        }
        // Dead actors are removed and the rest shifted forward, keeping order and the null-ended
        // form.
        for (int k = spriteLayers.length - 1; k >= 1; k--) {
            int q = 0;
            for (int j = 0; spriteLayers[k] != null
                    && spriteLayers[k].length > j
                    && spriteLayers[k][j] != null; j++) {
                if (spriteLayers[k][j].dead) {
                    q++;
                    spriteLayers[k][j] = null;
                } else if (q > 0) {
                    spriteLayers[k][j - q] = spriteLayers[k][j];
                    spriteLayers[k][j] = null;
                }
            }
        }
        if (gameMode == 1)
            spawnEnemy();
        // keep the upper layers sorted by y
        int m = spriteLayers.length - 1;
        // Insertion sort on layers 4 and 5: an actor above its predecessor is swapped back one
        // place at a time until in order.
        while (m >= 0) {
            if (spriteLayers[m] != null && m >= 4) {
                int j = 1;
                while (j < spriteLayers[m].length
                        && spriteLayers[m][j] != null) {
                    if (spriteLayers[m][j].posY < spriteLayers[m][j - 1].posY) {
                        Actor swap = spriteLayers[m][j];
                        spriteLayers[m][j] = spriteLayers[m][j - 1];
                        spriteLayers[m][j - 1] = swap;
                        if (j > 1)
                            j--;
                        continue;
                    }
                    j++;
                }
            }
            m--;
        }
        // A numbered level is won when the player's top rises above row 40 with energy left.
        if (gameMode == 0 && player.posY - player.height < 40
                && player.energy > 0 && endTimer < 0) {
            endTimer = 0;
            levelWon = true;
        }
        if (endTimer == 0) {
            String msg = null;
            if (player.energy <= 0)
                msg = getString(2);
            else
                msg = getString(3);
            // The score is settled only when a new end message appears, so later ending frames do
            // not add the bonuses again.
            if (message == null || msg.compareTo(message) != 0) {
                setLabels(null, null);
                message = msg;
                messageTick = 0;
                if (levelWon && gameMode == 0) {
                    score += timeBonus;
                    score += levelBonus;
                    // Penalty categories have negative values, so subtracting count × value ×
                    // multiplier adds their amount.
                    for (int i2 = 0; i2 < bonusCounts.length; i2++) {
                        if (bonusValues[i2] < 0)
                            score -= bonusCounts[i2] * bonusValues[i2]
                                    * multiplier;
                    }
                    saveScore(score, selectedLevel);
                }
            }
        }
        if (messageTick >= 0) {
            messageTick++;
            // Messages vanish after 50 ticks during play but stay up through the ending.
            if (messageTick >= 50 && endTimer < 0) {
                messageTick = -1;
                message = null;
            }
        }
        if (player != null) {
            int cameraTx = player.posX + (player.width - 96) / 2;
            if (player.facing % 4 == 0)
                cameraTx -= 96 / 4;
            else if (player.facing % 4 == 2)
                cameraTx += 96 / 4;
            // Moves half the remaining distance each frame, so a gap of 10 closes as 5, 3, 2, 1
            // and rests one pixel short; vertically the camera only ever moves up toward the
            // player.
            cameraX += (cameraTx - cameraX) / 2;
            if (cameraY > player.posY - 65 + 3)
                cameraY -= (cameraY - (player.posY - 65 + 3)) / 2;
            if (cameraX + 96 > levelWidth)
                cameraX = levelWidth - 96;
            if (cameraX < 0)
                cameraX = 0;
            // A level narrower than the screen is centred, and the negative cameraX leaves gray
            // side bars.
            if (levelWidth < 96)
                cameraX = (levelWidth - 96) / 2;
            if (cameraY + 65 > levelHeight)
                cameraY = levelHeight - 65;
            if (cameraY < 0)
                cameraY = 0;
            if (cameraY < scrollY)
                scrollLayers();
        }
        if (scoreDeltaTimer > 0)
            scoreDeltaTimer--;
        // After 50 ending ticks the tally starts; an arena run counts as won if any category 2
        // actor was counted.
        if (endTimer > 50) {
            if (gameMode == 1)
                levelWon = bonusCounts[2] > 0;
            nextState = 12;
            return;
        } else if (endTimer >= 0) {
            endTimer++;
            // During the last level's ending, blasts appear at random spots more than 50 pixels
            // (Manhattan) from the player's centre.
            if (selectedLevel == 11 && player.energy > 0) {
                int blastX = randomInt(levelWidth);
                int blastY = 40 + randomInt(65 + cameraY - 40);
                if (Math.abs(player.posX + player.width / 2 - blastX)
                        + Math.abs(player.posY - player.height / 2 - blastY) > 50) {
                    Actor a = new Actor();
                    a.setBox(blastX, blastY, 10, 7);
                    a.phase = 3;
                    addSprite(a, 2);
                }
            }
        }
    }

    /**
     * Adds to the score and shows the change for 10 ticks.
     */
    public static final void addScore(int n) {
        score += n;
        scoreDelta = n;
        scoreDeltaTimer = 10;
    }

    /**
     * Key 1 (raw code 49) toggles pause when no popup is open; while paused only -7 resumes,
     * otherwise keys go to the player. No key reaches play once the ending has begun.
     */
    public final void onKey(int action) {
        if (!levelRunning)
            return;
        if (endTimer < 0) {
            if (action == '1' && activePage < 0) {
                pauseTick = frameCount;
                paused = !paused;
                return;
            }
            if (!paused)
                player.pressKey(action);
            else if (action == -7) {
                pauseTick = frameCount;
                paused = !paused;
            }
        }
    }

    public final void releasePlayerKey() {
        if (!levelRunning)
            return;
        player.releaseKey();
    }

    /**
     * Loads the seven sounds from resources 40 to 46, once.
     */
    public static final void loadSounds() {
        if (sounds == null) {
            sounds = new Sound[7];
            for (int i = sounds.length - 1; i >= 0; i--)
                sounds[i] = new Sound(loadBytes(40 + i), 1);
        }
    }

    /**
     * Plays only while byte 6 is 0; playback errors are ignored.
     */
    public static final void playSound(int i) {
        if (saveData[6] == 0) {
            try {
                sounds[i].play(1);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts the sound only when it is not already playing, so repeated calls do not restart it.
     */
    public static final void resumeSound(int i) {
        if (saveData[6] == 0) {
            try {
                if (sounds[i].getState() != Sound.SOUND_PLAYING)
                    sounds[i].play(1);
            } catch (Exception e) {
            }
        }
    }

    public static final void stopSounds() {
        for (int i = sounds.length - 1; i >= 0; i--) {
            try {
                sounds[i].stop();
            } catch (Exception e) {
            }
        }
    }

    public static final void stopSound(int i) {
        try {
            sounds[i].stop();
        } catch (Exception e) {
        }
    }

    /**
     * Vibrates at level 100 for 100 ms while byte 7 is 0.
     */
    public static final void vibrate() {
        if (saveData[7] == 0) {
            try {
                DeviceControl.startVibra(100, 100);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets up shared data: the canvas reference, a zeroed 599-byte save filled from the record
     * store, common labels from string table 20, and the player name, replaced by a default from
     * table 38 when empty or longer than 8.
     */
    public static final void loadGame(MainCanvas c) {
        canvas = c;
        saveData = new byte[599];
        loadRecord();
        loadStrings(20);
        gameTitle = getString(0);
        subtitle = getString(1);
        buttonLabel = getString(2);
        okLabel = getString(3);
        startLabel = getString(4);
        helpLabel = getString(5);
        playerName = readString(8);
        if (playerName == null || playerName.length() == 0
                || playerName.length() > 8) {
            loadStrings(38);
            playerName = getString(4);
        }
    }

    /**
     * Writes str with writeUTF, two length bytes then the encoded text, into saveData at offset;
     * an ASCII name of 8 characters takes 10 bytes of an 18-byte slot.
     */
    public static final void writeString(String str, int offset) {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            new DataOutputStream(data).writeUTF(str);
            byte[] dataBytes = data.toByteArray();
            for (int i = dataBytes.length - 1; i >= 0; i--)
                saveData[offset + i] = dataBytes[i];
        } catch (Exception e) {
        }
    }

    /**
     * Reads a writeUTF string from an 18-byte slot; anything unreadable gives an empty string.
     */
    public static final String readString(int offset) {
        try {
            return new DataInputStream(new ByteArrayInputStream(saveData,
                    offset, 18)).readUTF();
        } catch (Exception e) {
            return "";
        }
    }

    public static final void setLabels(String labelLeft, String labelRight) {
        if (softKeyLabels == null)
            softKeyLabels = new String[2];
        softKeyLabels[0] = labelLeft;
        softKeyLabels[1] = labelRight;
    }

    /**
     * Returns image id from the cache, loading it on a miss. Each lookup ages every slot, capped
     * at 65000, and resets the hit to 0; loading needs more than 10000 free bytes, and on failure,
     * low memory or a full cache the oldest slots are evicted with a garbage collection after
     * each. A failed load stores null, which the next lookup treats as a miss.
     */
    public static final Image getImage(int id) {
        int i = 0;
        if (imageCache == null) {
            imageCache = new Image[80];
            imageKeys = new int[80];
            imageAges = new int[80];
        }
        int n = 0;
        for (i = 0; i < 80; i++) {
            if (imageKeys[i] == id && imageCache[i] != null) {
                imageAges[i] = 0;
                n = i;
            }
            if (imageAges[i] < 65000)
                imageAges[i]++;
        }
        // n starts at 0, so when no slot matched this checks slot 0 and finds it different.
        if (imageKeys[n] == id && imageCache[n] != null)
            return imageCache[n];
        Image v = null;
        if (Runtime.getRuntime().freeMemory() > 10000) {
            try {
                v = Application.loadImage(id);
            } catch (Exception e) {
            }
        }
        for (n = 0; n < imageCache.length && imageCache[n] != null; n++)
            ;
        if (n >= imageCache.length
                || Runtime.getRuntime().freeMemory() < 10000 || v == null) {
            System.gc();
            Thread.yield();
            int free = 1;
            n = 0;
            // evict the oldest images until the new one fits
            while (free != 0
                    && (Runtime.getRuntime().freeMemory() < 10000 || v == null || n >= imageCache.length)) {
                free = 0;
                for (i = 0; i < 80; i++) {
                    // Picks the occupied slot with the greatest age.
                    if (imageCache[i] != null && (free == 0 || imageAges[n] < imageAges[i])) {
                        free = 1;
                        n = i;
                    }
                }
                if (free != 0) {
                    imageCache[n] = null;
                    System.gc();
                    Thread.yield();
                    if (v == null) {
                        try {
                            v = Application.loadImage(id);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        for (n = 0; imageCache[n] != null; n++)
            ;
        imageCache[n] = v;
        imageKeys[n] = id;
        imageAges[n] = 0;
        return imageCache[n];
    }

    /**
     * Pixel data for img runs between offsets[img] and offsets[img+1]; the palette resource is
     * two bytes per colour, so its count is half its byte span, and -2 selects per-entry alpha.
     */
    public static final Image createPngImage(int palette, int img, int w, int h) throws Exception {
        // Depth 8 and a single palette range from entry 0; the alpha of 255 plays no part in the
        // -2 mode.
        byte[] v = encodePng(w, h, 8,
                Application.resourceData,
                Application.offsets[img],
                Application.offsets[img + 1]
                        - Application.offsets[img],
                Application.resourceData,
                Application.offsets[palette],
                new int[] { 0,
                        (Application.offsets[palette + 1] - Application.offsets[palette]) / 2 },
                -2, 255);
        return Image.createImage(v, 0, v.length);
    }

    /**
     * Same cache logic as getImage for images built from packed resources: set picks a base id,
     * the pixels are resource base + imgIndex + 1 and the palette is resource base. Ids 0–2, used
     * with getImage here, stay below the smallest id made this way, 51.
     */
    public static final Image getCachedImage(int set, int imgIndex, int w, int h) {
        int[] sets = { 50, 101, 120, 141, 152, 177, 193, 206 };
        int id = sets[set] + imgIndex + 1;
        int i = 0;
        if (imageCache == null) {
            imageCache = new Image[80];
            imageKeys = new int[80];
            imageAges = new int[80];
        }
        int n = 0;
        for (i = 0; i < 80; i++) {
            if (imageKeys[i] == id && imageCache[i] != null) {
                imageAges[i] = 0;
                n = i;
            }
            if (imageAges[i] < 65000)
                imageAges[i]++;
        }
        if (imageKeys[n] == id && imageCache[n] != null)
            return imageCache[n];
        Image v = null;
        if (Runtime.getRuntime().freeMemory() > 10000) {
            try {
                v = createPngImage(sets[set], id, w, h);
            } catch (Exception e) {
            }
        }
        for (n = 0; n < imageCache.length && imageCache[n] != null; n++)
            ;
        if (n >= imageCache.length
                || Runtime.getRuntime().freeMemory() < 10000 || v == null) {
            System.gc();
            Thread.yield();
            boolean free = true;
            while (free
                    && (Runtime.getRuntime().freeMemory() < 10000 || n >= imageCache.length || v == null)) {
                n = 0;
                free = false;
                for (i = 0; i < 80; i++) {
                    if (imageCache[i] != null && (!free || imageAges[n] < imageAges[i])) {
                        free = true;
                        n = i;
                    }
                }
                if (free) {
                    imageCache[n] = null;
                    System.gc();
                    Thread.yield();
                    if (v == null) {
                        try {
                            v = createPngImage(sets[set], id, w, h);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        for (n = 0; imageCache[n] != null; n++)
            ;
        imageCache[n] = v;
        imageKeys[n] = id;
        imageAges[n] = 0;
        return imageCache[n];
    }

    /**
     * Empties every slot and gives the garbage collector a moment; enterNextState calls it on each
     * state change.
     */
    public static final void clearImageCache() {
        if (imageCache != null) {
            for (int i = imageCache.length - 1; i >= 0; i--)
                imageCache[i] = null;
        }
        System.gc();
        try {
            Thread.sleep(10);
        } catch (Exception e) {
        }
        Thread.yield();
    }

    public static final byte[] loadBytes(int id) {
        try {
            return Application.loadBytes(id);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the current string table with resource id, read as a short count followed by that
     * many writeUTF strings; any failure, including a missing resource, keeps the previous table.
     */
    public static final void loadStrings(int id) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    loadBytes(id)));
            String[] a = new String[in.readShort()];
            for (int i = 0; i < a.length; i++)
                a[i] = in.readUTF();
            strings = a;
        } catch (Exception ex) {
        }
    }

    /**
     * Returns null for an index outside the table or when no table is loaded.
     */
    public static final String getString(int i) {
        if (i < 0 || strings == null || i >= strings.length)
            return null;
        return strings[i];
    }

    public static final void startTransition() {
        transitionRadius = 3;
    }

    public static final void drawTransition(Graphics g) {
        if (transitionRadius > 0) {
            g.setColor(0xffffff);
            g.fillArc(96 / 2 - transitionRadius, 32 - transitionRadius,
                    transitionRadius * 2, transitionRadius * 2, 0, 360);
        }
    }

    /**
     * 4r² ≥ 96² + 65² means the diameter has reached the 116-pixel diagonal; from 3 the radius
     * goes 23, 43, 63, and the next call returns true and sets it to -1.
     */
    public static final boolean advanceTransition() {
        // done once the circle covers the whole screen
        if (4 * transitionRadius * transitionRadius >= (96 * 96 + 65 * 65)) {
            transitionRadius = -1;
            return true;
        } else
            transitionRadius += 20;
        return false;
    }

    /**
     * Draws the region (srcX, srcY, width, height) of img at x, y with LCDUI anchor bits (8 right,
     * 1 horizontal centre, 32 bottom, 2 vertical centre), clipped to that rectangle; right and
     * bottom put the last pixel on x or y. A non-zero direction flips the image horizontally with
     * DirectGraphics (8192), placed so source column srcX lands on the right edge, and the
     * caller's clip is restored.
     */
    public static final void drawImageAligned(Graphics g, Image img, int x, int y, int alignType, int srcX, int srcY, int width, int height, int direction) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if ((alignType & 8) != 0)
            x -= width - 1;
        else if ((alignType & 1) != 0)
            x -= width / 2;
        if ((alignType & 32) != 0)
            y -= height - 1;
        else if ((alignType & 2) != 0)
            y -= height / 2;
        g.clipRect(x, y, width, height);
        if (direction == 0)
            g.drawImage(img, x - srcX, y - srcY, 20);
        else
            DirectUtils.getDirectGraphics(g).drawImage(img, x - img.getWidth() + srcX + width, y - srcY, 20, 8192);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws text in colour1 one pixel up, down, left and right, then in colour2 in the middle,
     * giving an outline.
     */
    public static final void drawOutlinedText(Graphics g, String text, int x, int y, int alignType, int colour1, int colour2) {
        g.setColor(colour1);
        for (int i = x - 1; i <= x + 1; i++) {
            for (int j = y - 1; j <= y + 1; j++) {
                if (i == x && j != y || i != x && j == y) {
                    g.drawString(text, i, j, alignType);
                }
            }
        }
        g.setColor(colour2);
        g.drawString(text, x, y, alignType);
    }

    /**
     * Returns 0 to max − 1, and 0 when max is 0 or less, so an empty range yields 0.
     */
    public static final int randomInt(int max) {
        if (max <= 0)
            return 0;
        return Math.abs(random.nextInt()) % max;
    }

    /**
     * Writes saveData over the newest record of store a, or adds it when the store is empty;
     * failures are ignored.
     */
    public static final void saveRecord() {
        byte[] data = saveData;
        try {
            RecordStore rs = RecordStore.openRecordStore("a", true);
            if (rs.getNumRecords() > 0)
                rs.setRecord(rs.getNextRecordID() - 1, data, 0, data.length);
            else
                rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Copies the newest record into saveData, at most 599 bytes; without a store saveData stays
     * zeroed.
     */
    private static final void loadRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("a", false);
            byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
            rs.closeRecordStore();
            for (int i = Math.min(saveData.length, data.length) - 1; i >= 0; i--)
                saveData[i] = data[i];
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a PNG file.
     */
    static final byte[] encodePng(
            final int width,
            final int height,
            final int depth,
            final byte[] pixels,
            final int offset,
            int length,
            final byte[] palette,
            final int pb,
            final int[] ranges,
            final int transpIndex,
            final int alpha) throws Exception {

        {
            // w is the total palette entries over ranges, each pair being {first entry, count}; it
            // sizes the PLTE and tRNS chunks.
            int w = 0;

            // A length of -1 means the rest of pixels from offset.
            if (length == -1)
                length = pixels.length - offset;

            for (int i = 0; i != ranges.length; i += 2) {
                w += ranges[i + 1];
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bytes);
            // Discards any CRC left from earlier use so the first chunk starts clean.
            takeCrc();

            // PNG header
            dos.write(pngSignature);

            // IHDR chunk
            dos.writeInt(13);
            // A chunk's CRC covers its type and data but not the length written before them.
            dos.write(ihdrType);
            crcBytes(ihdrType);

            // width
            dos.writeInt(width);
            crcInt(width);

            // height
            dos.writeInt(height);
            crcInt(height);

            // depth
            dos.writeByte(depth);
            crcByte(depth);

            // color type
            dos.writeByte(3);
            crcByte(3);

            // compression method (deflate)
            dos.writeByte(0);
            crcByte(0);

            // filter
            dos.writeByte(0);
            crcByte(0);

            // interlace
            dos.writeByte(0);
            crcByte(0);

            // end IHDR
            dos.writeInt(takeCrc());

            // PLTE chunk
            dos.writeInt(w * 3);
            dos.write(plteType);
            crcBytes(plteType);

            // Each palette entry is two bytes read as a 16-bit value of four 4-bit fields, alpha
            // then red, green and blue; each nibble is repeated into a byte, so 0xF becomes 0xFF
            // and 0x8 becomes 0x88.
            for (int i = 0; i != ranges.length; i += 2) {
                for (int j = ranges[i]; j != ranges[i] + ranges[i + 1]; j++) {
                    final int rgb = ((palette[pb + 2 * j] << 8) & 0xFF00)
                            | (palette[pb + 2 * j + 1] & 0xFF);
                    final int r = (rgb >> 8) & 0xF;
                    final int g = (rgb >> 4) & 0xF;
                    final int b = rgb & 0xF;

                    dos.writeByte(r | (r << 4));
                    crcByte(r | (r << 4));
                    dos.writeByte(g | (g << 4));
                    crcByte(g | (g << 4));
                    dos.writeByte(b | (b << 4));
                    crcByte(b | (b << 4));
                }
            }

            // end PLTE
            dos.writeInt(takeCrc());

            // transparency
            if ((transpIndex >= 0) && (alpha == 255)) {
                // tRNS chunk
                dos.writeInt(1);
                dos.write(trnsType);
                crcBytes(trnsType);
                dos.writeByte(transpIndex);
                crcByte(transpIndex);
                dos.writeInt(takeCrc());
            } else if ((transpIndex >= 0) && (alpha != 255)) {
                dos.writeInt(w);
                dos.write(trnsType);
                crcBytes(trnsType);

                for (int i = 0; i != w; i++) {
                    if (i != transpIndex) {
                        dos.write(alpha);
                        crcByte(alpha);
                    } else {
                        dos.write(0);
                        crcByte(0);
                    }
                }

                dos.writeInt(takeCrc());
            } else if (transpIndex == -2) {
                // tRNS chunk
                dos.writeInt(w);
                dos.write(trnsType);
                crcBytes(trnsType);

                // In the -2 mode each entry's alpha comes from its top nibble, doubled the same
                // way.
                for (int i = 0; i != ranges.length; i += 2) {
                    for (int j = ranges[i]; j != ranges[i] + ranges[i + 1]; j++) {
                        final int rgba = ((palette[pb + 2 * j] << 8) & 0xFF00)
                                | (palette[pb + 2 * j + 1] & 0xFF);
                        final int a = (rgba >> 12) & 0xF;
                        dos.writeByte(a | (a << 4));
                        crcByte(a | (a << 4));
                    }
                }

                dos.writeInt(takeCrc());
            }

            // IDAT chunk

            dos.writeInt(length);
            // The pixel bytes are copied unchanged as IDAT data, so the resource must already hold
            // the compressed, filtered image data the PNG format expects.
            dos.write(idatType);
            crcBytes(idatType);
            dos.write(pixels, offset, length);
            crcRange(pixels, offset, length);
            dos.writeInt(takeCrc());

            // IEND chunk
            dos.writeInt(0);
            dos.write(iendType);
            crcBytes(iendType);
            dos.writeInt(takeCrc());

            dos.close();
            return bytes.toByteArray();
        }
    }

    /**
     * Returns the finished CRC, the register inverted, and restarts the register at all ones for
     * the next chunk.
     */
    static final int takeCrc() {
        final int v = ~crc;
        crc = 0xFFFFFFFF;
        return v;
    }

    /**
     * Table-driven CRC-32 step; the mask on the shifted register gives an unsigned right shift.
     */
    static final void crcByte(final int v) {
        crc = crcTable[(crc ^ v) & 0xFF] ^ ((crc >> 8) & 0xFFFFFF);
    }

    static final void crcBytes(final byte[] v) {
        crcRange(v, 0, v.length);
    }

    static final void crcRange(final byte[] v, final int offset, final int length) {
        for (int i = 0; i < length; i++) {
            crcByte(v[i + offset]);
        }
    }

    /**
     * Feeds an int high byte first, matching the big-endian ints DataOutputStream writes.
     */
    static final void crcInt(final int v) {
        crcByte(v >> 24);
        crcByte(v >> 16);
        crcByte(v >> 8);
        crcByte(v);
    }
}
