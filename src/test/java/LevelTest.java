/*
 * Starts the game through the Game harness, then checks level and arena setup and their drawing.
 * Level loading is checked against the records of resource 5 read back directly, allowing for
 * actors still pooled. Arena starts are checked for a clear player spot. tryPlace is exercised
 * against each kind of refusal. Pixels from the screen or the background buffer are compared with
 * the colours of the sprites meant to be there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Building a level and the arena from the actor table and the level data, and drawing them.
 */
public class LevelTest {
    @Test
    public void levelLoadsEveryRecordIntoItsLayerAndThePoolEmptiesAsTheCameraClimbs() throws Exception {
        Game.start(false);
        Game.play(21);
        Actor player = MainCanvas.player;
        // The player starts centred along the bottom row of the level, 10 pixels wide.
        assertEquals((MainCanvas.levelWidth - 10) / 2, player.posX);
        assertEquals(MainCanvas.levelHeight, player.posY);
        assertEquals(10, player.width);

        Actor[][] pooled = (Actor[][]) Game.get("pooledLayers");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Application.loadBytes(5)));
        // After a 4-byte header come 7-byte records laid out as Actor.read reads them.
        in.skipBytes(4);
        int records = 0;
        while (in.available() > 0) {
            int category = in.readByte(), kind = in.readByte(), x = in.readShort(), y = in.readShort();
            in.readByte();
            // Expected layers: scenery below 37 goes to 1, other scenery to 3, enemies to 5, and
            // other creatures to 4.
            int layer = category == 1 ? (kind < 37 ? 1 : 3) : Actor.isBonus(kind) ? 5 : 4;
            assertTrue("kind " + kind + " at " + x + "," + y, find(MainCanvas.spriteLayers[layer], kind, x, y)
                    || find(pooled[layer], kind, x, y));
            records++;
        }
        assertTrue(records > 10);

        // Raising the player moves the camera up; by the time it nears the top, every pooled count
        // is expected to be 0.
        while (player.posY > 70) {
            player.posY -= 5;
            Game.tick(2);
        }
        int[] pooledCounts = (int[]) Game.get("layerCounts");
        for (int l = 1; l < 6; l++)
            assertEquals(0, pooledCounts[l]);
    }

    private static boolean find(Actor[] list, int kind, int x, int y) {
        for (int i = 0; i < list.length && list[i] != null; i++) {
            if (list[i].kind == kind && list[i].posX == x && list[i].posY == y)
                return true;
        }
        return false;
    }

    @Test
    public void flatLevelShowsItsTilesAndWalls() throws Exception {
        Game.start(false);
        MainCanvas.selectedLevel = 2;
        Game.play(21);
        assertTrue(MainCanvas.flatBackground);
        int[] tile = Actor.spriteTable[8];
        int[] screen = Game.pixels();
        // the left wall at x 4 shuts the level off with black to its left
        assertEquals(0, screen[40 * 96 + 1] & 0xffffff);
        // The middle of the screen shows tile sprite 8.
        assertEquals(Game.colour(tile[0], tile[1], tile[2], tile[3]), screen[40 * 96 + 48] & 0xffffff);
    }

    @Test
    public void arenaPlacesThePlayerOnAFreeSpot() throws Exception {
        // Checks the placement over five fresh arena starts.
        for (int i = 0; i < 5; i++) {
            Game.start(false);
            Game.play(20);
            assertEquals(1, MainCanvas.gameMode);
            Actor player = MainCanvas.player;
            Actor[] obstacles = MainCanvas.spriteLayers[3];
            for (int k = 0; k < obstacles.length && obstacles[k] != null; k++) {
                Actor o = obstacles[k];
                // The same strict overlap test as Actor.overlaps.
                assertFalse(player.posX < o.posX + o.width && o.posX < player.posX + player.width
                        && player.posY - player.height < o.posY && o.posY - o.height < player.posY);
            }
        }
    }

    @Test
    public void tryPlaceRefusesObstaclesCreaturesAndTheLevelEdge() throws Exception {
        Actor player = Game.emptyLevel();
        Actor rock = Game.add(38, 10, 150);
        Actor guard = Game.add(2, 60, 150);
        // Starting 2 pixels inside the rock overlaps it.
        assertFalse(player.tryPlace(rock.posX + 2, rock.posY, 10, 8, false));
        // A 10-wide box at guard.posX − 9 shares the guard's first column and some rows.
        assertFalse(player.tryPlace(guard.posX - 9, guard.posY - 7, 10, 8, false));
        assertFalse(player.tryPlace(-1, 180, 10, 8, false));
        // The right edge would end at levelWidth + 1.
        assertFalse(player.tryPlace(MainCanvas.levelWidth - 9, 180, 10, 8, false));
        assertFalse(player.tryPlace(30, MainCanvas.levelHeight + 1, 10, 8, false));
        assertFalse(player.tryPlace(30, 6, 10, 8, false));
        // Edges that only touch are allowed.
        assertTrue(player.tryPlace(rock.posX + rock.width, rock.posY, 10, 8, false));
        assertEquals(rock.posX + rock.width, player.posX);
        assertTrue(player.tryPlace(30, MainCanvas.levelHeight, 10, 8, false));
    }

    @Test
    public void groundSceneryIsPaintedIntoTheBackgroundBuffer() throws Exception {
        Game.start(false);
        Game.play(21);
        Actor ground = Game.add(20, 30, MainCanvas.levelHeight - 10);
        int[] s = Actor.spriteTable[20];
        int[] p = new int[1];
        // Samples a pixel inside the sprite, one row above its bottom row in buffer coordinates.
        MainCanvas.buffer.getRGB(p, 0, 1, 31, ground.posY - (MainCanvas.scrollY - MainCanvas.clipShift) - 1, 1, 1);
        assertEquals(Game.colour(s[0], s[1], s[2], s[3]), p[0] & 0xffffff);
    }

    @Test
    public void tallyRowsDrawTheirSprites() throws Exception {
        Game.start(false);
        Game.play(21);
        MainCanvas.bonusCounts[2] = 1;
        MainCanvas.bonusCounts[1] = 1;
        MainCanvas.coinBonus = 100;
        MainCanvas.levelWon = true;
        MainCanvas.nextState = 12;
        Game.settle();
        int[][] f = Actor.frameData;
        int[] coin = Actor.spriteTable[36];
        int[] wanted = { Game.colour(f[2][0], f[2][1], f[2][6], f[2][7]), Game.colour(f[1][0], f[1][1], f[1][6], f[1][7]),
                Game.colour(f[0][0], f[0][1], f[0][6], f[0][7]), Game.colour(coin[0], coin[1], coin[2], coin[3]) };
        boolean[] seen = new boolean[wanted.length];
        Image screen = Game.screen;
        for (int t = 0; t < 300; t++) {
            Game.tick(1);
            int[] p = new int[1];
            // The tally draws each row's sprite at this spot in turn; a sighting anywhere in 300
            // ticks counts.
            screen.getRGB(p, 0, 1, 16, 32, 1, 1);
            for (int i = 0; i < wanted.length; i++)
                seen[i] |= (p[0] & 0xffffff) == wanted[i];
        }
        for (int i = 0; i < wanted.length; i++)
            assertTrue("row " + i, seen[i]);
    }
}
