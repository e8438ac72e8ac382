/*
 * Models every object of a level (creatures, scenery, shots and blasts) as a box plus a few
 * per-category fields, with shared sprite and animation tables that loadActorTable reads once from
 * resource 3. Key presses land in static state through pressKey and releaseKey, and updatePlayer
 * reads that state on the next tick. On each tick, update moves actors and lateUpdate then settles
 * hits between them. Shots and blasts are new category 2 actors added to sprite layer 2. Placement
 * and hit tests walk the shared layers, where layer 1 holds pickups, layer 3 obstacles and layer 5
 * the creatures that shots hurt.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A creature (category 0), a piece of scenery (1) or an effect (2) of a level. The box runs from
 * posX to posX + width - 1 and from posY - height + 1 up to the bottom row posY.
 */
public final class Actor {
    /**
     * Holds the last key: 51, 55 and 57 (the key codes of 3, 7 and 9) pick a weapon, and 8 fires.
     * A fire press made during reload stays here and fires once reload reaches 0.
     */
    public static int lastKey;
    /**
     * Each list is filled from the front and ends at its first null; every scan here stops there.
     */
    public static Actor[][] layers;
    public static Actor player;
    /**
     * Starting energy per creature kind; costs[0] also caps the energy a pickup can restore.
     */
    public static int[] costs;
    /**
     * Enemy cooldowns last tickRate / 100 ticks, so a tickRate of 300 gives 3 ticks between shots
     * or touch hurts.
     */
    public static int tickRate;
    /**
     * Set by a hurt to the player and cleared at the start of the next updatePlayer, so it lasts
     * one tick.
     */
    public static boolean solidBackground;
    /** per scenery kind: set, image, width, height */
    public static int[][] spriteTable;
    /** per creature kind, 9 values a frame: set, image, width, height, srcX, srcY, imageWidth, imageHeight, mirror */
    public static int[][] frameData;
    /** per creature kind and anim (action × 4 + direction), 3 values a step: frame, dx, dy */
    public static int[][][] frameTable;
    /** directions 0 left, 1 up, 2 right, 3 down */
    private static final int[] directionKeys = { 2, 1, 5, 6 };
    /**
     * Unit steps per direction; shots move 4 pixels a tick along them.
     */
    private static final int[] stepX = { -1, 0, 1, 0 };
    private static final int[] stepY = { 0, -1, 0, 1 };
    /** the direction the player walks while its key is held, -1 standing */
    private static int walkDirection = -1;
    /**
     * Ticks before the player may fire again: each shot sets it to 3, and each updatePlayer counts
     * it down.
     */
    private static int reload;
    /** what pickups 28 to 36 give */
    private static int[] prices;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int topPad;
    public int category;
    public int kind;
    /**
     * Index into frameTable[kind]: 0 to 3 walk in a direction and 12 + direction stands, so 13
     * means standing and facing up. Shots keep only 0 to 3.
     */
    public int facing;
    public int energy;
    public int shield;
    /**
     * Player only: stats[1] adds to the basic shot's damage, and stats[3] to stats[5] are the ammo
     * of weapons 3 to 5.
     */
    public int[] stats = new int[6];
    /**
     * For the player this is the selected weapon (0 basic, or 3 to 5); for an enemy, nonzero means
     * armed. A shot copies its shooter's value, which then serves as its damage and, at 5, makes
     * it burst.
     */
    public int variant;
    /**
     * Shots use 1 for the player's and 2 for an enemy's; blasts use 3; a hostage switches to 1
     * once freed.
     */
    public int phase;
    public boolean dead;
    /**
     * Current step of the running animation; each step takes 3 values in the frameTable row.
     */
    private int step;
    /**
     * Counts down an enemy's cooldown for shooting and touching, and counts up a blast's age.
     */
    private int timer;

    public final void init(int x, int y, int kind) {
        category = 1;
        this.kind = kind;
        posX = x;
        posY = y;
        width = spriteTable[kind][2];
        height = spriteTable[kind][3];
    }

    /**
     * Creature variant: the record's last byte, where nonzero arms an enemy.
     */
    public final void init(int x, int y, int kind, int variant) {
        category = 0;
        this.kind = kind;
        this.variant = variant;
        posX = x;
        posY = y;
        energy = costs[kind];
        facing = 13;
        width = frameData[kind][2];
        // Only the lower half of the frame collides: a frame 15 tall gives height 7 and topPad 8.
        height = frameData[kind][3] / 2;
        topPad = frameData[kind][3] - height;
    }

    /**
     * Reads one level record; at the end of the stream it throws, which ends the level loader.
     */
    public final void read(DataInputStream in) throws Exception {
        // A record is 7 bytes: category, kind, x short, y short, variant. Scenery ignores the
        // variant byte.
        int c = in.readByte();
        int k = in.readByte();
        int x = in.readShort();
        int y = in.readShort();
        int v = in.readByte();
        if (c == 1)
            init(x, y, k);
        else
            init(x, y, k, v);
    }

    /**
     * Makes a category 2 box for shots and blasts; phase and facing are set by the caller.
     */
    public final void setBox(int x, int y, int w, int h) {
        category = 2;
        posX = x;
        posY = y;
        width = w;
        height = h;
    }

    /**
     * Only these kinds hurt the player by touch in lateUpdate.
     */
    public static final boolean isBonus(int kind) {
        return kind >= 2 && kind <= 6;
    }

    public static final void resetActors() {
        lastKey = 0;
        solidBackground = false;
        player = null;
        walkDirection = -1;
    }

    public static final void initCounts() {
        reload = 0;
    }

    /**
     * Pickups 28 to 36: nothing, shield, energy, power, ammo of weapons 3 to 5, nothing, a coin.
     */
    public static final void initPrices() {
        int d = MainCanvas.saveData[2];
        // Indexed by kind − 28. At d = 0 this gives shield 4, energy 6, power 1, ammo 6/4/3 and a
        // coin of 100 × multiplier; at d = 1 it gives 3, 4, 1, 5/3/2.
        prices = new int[] { 0, 4 - d, 6 - 2 * d, 1, 6 - d, 4 - d, 3 - d, 0,
                100 * MainCanvas.multiplier };
    }

    public static final void loadActorTable() {
        // Loads the tables only once; later calls keep them.
        if (spriteTable != null)
            return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    MainCanvas.loadBytes(3)));
            spriteTable = new int[in.readShort()][];
            for (int i = 0; i < spriteTable.length; i++)
                spriteTable[i] = readBytes(in, 4);
            frameData = new int[in.readShort()][];
            frameTable = new int[frameData.length][][];
            // Per creature kind: a frame count followed by 9 bytes a frame, then an anim count
            // with a step count and 3 bytes a step for each anim. Anims with no steps stay null.
            for (int k = 0; k < frameData.length; k++) {
                frameData[k] = readBytes(in, in.readShort() * 9);
                frameTable[k] = new int[in.readShort()][];
                for (int a = 0; a < frameTable[k].length; a++) {
                    int steps = in.readByte();
                    if (steps > 0)
                        frameTable[k][a] = readBytes(in, steps * 3);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * readByte is signed, so values run from −128 to 127, which lets dx and dy step backwards.
     */
    private static final int[] readBytes(DataInputStream in, int n) throws Exception {
        int[] v = new int[n];
        for (int i = 0; i < n; i++)
            v[i] = in.readByte();
        return v;
    }

    public final void pressKey(int action) {
        lastKey = action;
        // The MIDP game actions LEFT, UP, RIGHT and DOWN map to directions 0 to 3. Any other key
        // leaves the walk direction as it is.
        for (int d = 0; d < 4; d++) {
            if (directionKeys[d] == action)
                walkDirection = d;
        }
    }

    public final void releaseKey() {
        walkDirection = -1;
    }

    public final void update() {
        // Blasts (phase 3) stay put; shots advance 4 pixels along their facing.
        if (category == 2) {
            if (phase != 3) {
                posX += 4 * stepX[facing];
                posY += 4 * stepY[facing];
            }
        } else if (category == 0) {
            // A hostage (kind 1) moves only after tryPlace has freed it; it then uses anim 0,
            // walking left.
            if (this == player)
                updatePlayer();
            else if (kind != 1)
                updateEnemy();
            else if (phase == 1) {
                // a rescued hostage walks off to the left
                int[] anim = frameTable[kind][facing];
                // The step wraps on the anim's length, so an anim of 12 values cycles through
                // steps 0 to 3.
                step = (step + 1) % (anim.length / 3);
                posX += anim[step * 3 + 1];
                if (posX + width < MainCanvas.cameraX)
                    dead = true;
            }
        }
    }

    private final void updatePlayer() {
        solidBackground = false;
        if (reload > 0)
            reload--;
        // Once endTimer has started, the player no longer acts, though reload still counts down.
        if (MainCanvas.endTimer >= 0)
            return;
        // The key is used up whether or not the weapon has ammo; an empty weapon leaves the
        // selection as it was.
        if (lastKey == 51 || lastKey == 55 || lastKey == 57) {
            int weapon = 5;
            if (lastKey == 51)
                weapon = 3;
            else if (lastKey == 55)
                weapon = 4;
            if (stats[weapon] > 0) {
                variant = weapon;
                MainCanvas.lastHitTick = MainCanvas.frameCount;
            }
            lastKey = 0;
        }
        if (lastKey == 8 && reload == 0) {
            lastKey = 0;
            reload = 3;
            shoot(1);
            // Ammo is spent after the shot has taken the current variant. With 2 rounds of weapon
            // 3, the second shot empties it and falls back to weapon 0.
            if (variant > 0 && --stats[variant] <= 0)
                variant = 0;
        }
        if (walkDirection >= 0) {
            facing = walkDirection;
            int[] anim = frameTable[kind][facing];
            step = (step + 1) % (anim.length / 3);
            // The step moves the player even when tryPlace refuses the box.
            int y = posY + anim[step * 3 + 2];
            // the player never walks below the screen's bottom edge
            if (y <= MainCanvas.cameraY + 65)
                tryPlace(posX + anim[step * 3 + 1], y, width, height, true);
            MainCanvas.resumeSound(6);
        } else {
            // facing % 4 keeps the direction whether facing held a walking or a standing anim.
            facing = 12 + facing % 4;
            MainCanvas.stopSound(6);
        }
    }

    /**
     * Walks toward the player along the larger gap, every other tick, and, when armed, shoots
     * when the player is in line. A guard touching the player does neither: it hurts by touch.
     */
    private final void updateEnemy() {
        if (timer > 0)
            timer--;
        // Compares box centres across and bottom rows down. A gap of 10 across and −3 down picks
        // direction 2 (right), since |10| > |−3|.
        int gapX = player.posX + player.width / 2 - posX - width / 2;
        int gapY = player.posY - posY;
        int d;
        boolean inLine;
        if (Math.abs(gapX) > Math.abs(gapY)) {
            d = gapX < 0 ? 0 : 2;
            // Along a row, the vertical spans must overlap strictly for the target to count as in
            // line; along a column, the horizontal spans must.
            inLine = player.posY - player.height < posY && posY - height < player.posY;
        } else {
            d = gapY < 0 ? 1 : 3;
            inLine = player.posX < posX + width && posX < player.posX + player.width;
        }
        boolean touching = touches(player);
        if (variant != 0 && inLine && timer == 0 && !touching) {
            facing = d;
            shoot(2);
            timer = tickRate / 100;
        }
        // Moving on even frames only halves the enemy's speed. The enemy stands facing d unless
        // the step succeeds.
        if (MainCanvas.frameCount % 2 == 0 && !touching) {
            int[] anim = frameTable[kind][d];
            step = (step + 1) % (anim.length / 3);
            facing = 12 + d;
            if (tryPlace(posX + anim[step * 3 + 1], posY + anim[step * 3 + 2], width, height, false))
                facing = d;
        }
    }

    /**
     * A shot of 3 × 3 pixels from the middle of the box along the facing; phase 1 is the
     * player's, 2 an enemy's.
     */
    private final void shoot(int phase) {
        Actor shot = new Actor();
        // Centres the 3 × 3 shot on the box: a box 10 wide at x 20 fires from columns 24 to 26.
        shot.setBox(posX + width / 2 - 1, posY - height / 2 + 1, 3, 3);
        shot.phase = phase;
        shot.facing = facing % 4;
        shot.variant = variant;
        MainCanvas.addSprite(shot, 2);
        MainCanvas.playSound(0);
    }

    /**
     * After all have moved: shots hit, explosions hurt, and enemies hurt the player they touch.
     */
    public final void lateUpdate() {
        if (dead)
            return;
        // A blast hurts layer 5 only on its first tick. It is then drawn on ticks 0 to 2 and
        // removed when timer reaches 3.
        if (category == 2 && phase == 3) {
            if (timer == 0) {
                for (Actor e = hit(layers[5], null); e != null; e = hit(layers[5], e))
                    e.hurt(5);
            }
            if (++timer >= 3)
                dead = true;
        } else if (category == 2) {
            Actor target = null;
            // The player's shots hit the first live overlapping creature of layer 5; enemy shots
            // test only the player.
            if (phase == 1)
                target = hit(layers[5], null);
            else if (overlaps(posX, posY, width, height, player))
                target = player;
            if (target == player)
                player.hurt(1);
            else if (target != null)
                target.hurt(variant > 0 ? variant : 1 + player.stats[1]);
            // A shot ends on a hit, on an obstacle, or once it is fully outside the 96 × 65 view.
            if (target != null || hit(layers[3], null) != null
                    || posX + width <= MainCanvas.cameraX || posX >= MainCanvas.cameraX + 96
                    || posY < MainCanvas.cameraY || posY - height >= MainCanvas.cameraY + 65) {
                dead = true;
                if (phase == 1 && variant == 5) {
                    // The 19 × 13 blast is centred on the 3 × 3 shot: both have their middle at
                    // column posX + 1 and row posY − 1.
                    explode(posX - 8, posY + 5, 19, 13);
                }
            }
        } else if (category == 0 && isBonus(kind) && timer == 0 && touches(player)) {
            player.hurt(1);
            timer = tickRate / 100;
        }
    }

    /**
     * The player loses shield first, then energy; an enemy at no energy is defeated.
     */
    private final void hurt(int damage) {
        if (this == player) {
            if (MainCanvas.endTimer >= 0)
                return;
            // Shield absorbs first: a shield of 1 hit for 3 leaves shield 0 and takes 2 energy.
            shield -= damage;
            if (shield < 0) {
                energy = Math.max(energy + shield, 0);
                shield = 0;
            }
            MainCanvas.playSound(3);
            MainCanvas.vibrate();
            solidBackground = true;
            // Energy at 0 starts endTimer, which also freezes the player and blocks further hurts.
            if (energy == 0)
                MainCanvas.endTimer = 0;
        } else if (!dead) {
            // The !dead test plus dead = true below count and score each defeat once, even if more
            // damage arrives in the same tick.
            energy -= damage;
            MainCanvas.playSound(1);
            if (energy <= 0) {
                dead = true;
                explode(posX, posY, width, height);
                MainCanvas.bonusCounts[kind]++;
                MainCanvas.addScore(MainCanvas.bonusValues[kind] * MainCanvas.multiplier);
                MainCanvas.playSound(2);
            }
        }
    }

    private static final void explode(int x, int y, int w, int h) {
        Actor blast = new Actor();
        blast.setBox(x, y, w, h);
        blast.phase = 3;
        MainCanvas.addSprite(blast, 2);
    }

    /**
     * Moves the actor to the box when it lies inside the level and clear of obstacles and other
     * creatures; with collect it also takes the pickups and frees the hostages it touches.
     */
    public final boolean tryPlace(int x, int y, int w, int h, boolean collect) {
        // Rows run from y − h + 1 to y, so a box 8 tall placed at y = 6 is refused because its top
        // would be −1.
        if (x < 0 || y - h + 1 < 0 || x + w > MainCanvas.levelWidth || y > MainCanvas.levelHeight)
            return false;
        for (int l = 3; l <= 5; l++) {
            for (int i = 0; i < layers[l].length && layers[l][i] != null; i++) {
                Actor o = layers[l][i];
                // A freed hostage blocks nothing, so it can walk off, and it is not counted again.
                if (o != this && !o.dead && !(o.kind == 1 && o.phase == 1)
                        && overlaps(x, y, w, h, o)) {
                    // Freeing happens on contact even though the move is still refused.
                    if (collect && o.category == 0 && o.kind == 1) {
                        o.phase = 1;
                        o.facing = 0;
                        MainCanvas.bonusCounts[1]++;
                        MainCanvas.playSound(5);
                    }
                    return false;
                }
            }
        }
        posX = x;
        posY = y;
        // Width and height are taken from the call, so a caller can also resize the box.
        width = w;
        height = h;
        if (collect) {
            // Takes every overlapping pickup at the new place, not just the first.
            for (Actor p = hit(layers[1], null); p != null; p = hit(layers[1], p))
                take(p);
        }
        return true;
    }

    private final void take(Actor pickup) {
        int k = pickup.kind;
        // Valid for pickup kinds 28 to 36 only. Kinds 28 and 35 give nothing but are still removed
        // and still play the sound.
        int amount = prices[k - 28];
        if (k == 29)
            shield += amount;
        else if (k == 30)
            energy = Math.min(energy + amount, costs[0]);
        else if (k == 31)
            stats[1] += amount;
        else if (k >= 32 && k <= 34)
            stats[k - 29] += amount;
        else if (k == 36) {
            MainCanvas.coinBonus += amount;
            MainCanvas.addScore(amount);
        }
        pickup.dead = true;
        MainCanvas.playSound(4);
    }

    /**
     * The first live actor of the list after the given one whose box overlaps this one.
     */
    private final Actor hit(Actor[] list, Actor after) {
        // Finds after by identity and resumes past it, which lets callers loop over every overlap;
        // after must be in the list.
        int i = 0;
        if (after != null) {
            while (list[i] != after)
                i++;
            i++;
        }
        for (; i < list.length && list[i] != null; i++) {
            if (!list[i].dead && list[i] != this && overlaps(posX, posY, width, height, list[i]))
                return list[i];
        }
        return null;
    }

    /**
     * Boxes never overlap, so touching is coming within a walking step (2 pixels) of the other.
     */
    private final boolean touches(Actor o) {
        // Grows the box by 2 pixels on every side: a box at x 10 and 10 wide becomes x 8 and 14
        // wide.
        return overlaps(posX - 2, posY + 2, width + 4, height + 4, o);
    }

    private static final boolean overlaps(int x, int y, int w, int h, Actor o) {
        // Strict tests: boxes that share only an edge do not overlap, so boxes at x 10 and x 20,
        // each 10 wide, are apart.
        return x < o.posX + o.width && o.posX < x + w && y - h < o.posY && o.posY - o.height < y;
    }

    public final void draw(Graphics g) {
        int x = posX - MainCanvas.cameraX;
        int y = posY - MainCanvas.cameraY;
        if (category == 1) {
            int item = kind;
            // Kinds below 28 are ground scenery drawn into the scrolled background buffer, so
            // their x skips the camera. The coin (36) alternates with sprite 37 every 2 frames.
            if (kind < 28) {
                x = posX;
                y = posY - (MainCanvas.scrollY - MainCanvas.clipShift);
            } else if (kind == 36)
                item = 36 + MainCanvas.frameCount / 2 % 2;
            // An anchor of 36 is the MIDP BOTTOM | LEFT, matching the box's bottom-left origin.
            drawItem(g, item, x, y, 36, 0);
        } else if (category == 0) {
            int[] anim = frameTable[kind][facing];
            // The modulo guards against a step left over from a longer anim under a previous
            // facing.
            drawFrame(g, kind, anim[step % (anim.length / 3) * 3], x, y, 36);
        } else if (phase == 3) {
            // Blast sprites 12 to 14 show its age, centred on the box with anchor 3 (HCENTER |
            // VCENTER).
            drawItem(g, 12 + Math.min(timer, 2), x + width / 2, y - height / 2, 3, 0);
        } else {
            g.setColor(phase == 1 ? 0xffff00 : 0xff4040);
            g.fillRect(x, y - height + 1, width, height);
        }
    }

    public static final void drawFrame(Graphics g, int kind, int frame, int x, int y, int anchor) {
        int[] f = frameData[kind];
        // Frame values: set and image pick the cached image of the given image size, srcX and srcY
        // with width and height pick the region, and the last value mirrors it.
        int p = frame * 9;
        MainCanvas.drawImageAligned(g, MainCanvas.getCachedImage(f[p], f[p + 1], f[p + 6], f[p + 7]),
                x, y, anchor, f[p + 4], f[p + 5], f[p + 2], f[p + 3], f[p + 8]);
    }

    public static final void drawItem(Graphics g, int item, int x, int y, int anchor, int direction) {
        int[] s = spriteTable[item];
        MainCanvas.drawImageAligned(g, MainCanvas.getCachedImage(s[0], s[1], s[2], s[3]),
                x, y, anchor, 0, 0, s[2], s[3], direction);
    }
}
