/*
 * Drives whole rounds through the Game harness: a level won and lost, an arena game ending in name
 * entry, and pause and sound keys. It also checks the combat and pickup rules in Actor. Each test
 * builds its scene by clearing the level and adding actors near the player, then ticks or holds
 * keys until the expected state or value appears. Asserts read MainCanvas statics and save bytes
 * directly, some of them through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

/**
 * Jobs 7 to 10 and the rules of play they rest on.
 */
public class PlayTest {
    /**
     * Gives up after 1000 ticks and then fails on the assert.
     */
    private static void tickUntilState(int state) throws Exception {
        for (int i = 0; i < 1000 && MainCanvas.lastState != state; i++)
            Game.tick(1);
        assertEquals(state, MainCanvas.lastState);
    }

    @Test
    public void levelIsWonByClimbingToTheTopAndTheMapOpensTheNext() throws Exception {
        Actor player = Game.emptyLevel();
        player.shield = 3;
        // The coin sits on the path up, so it adds 100 to the score.
        Game.add(36, player.posX, 150);
        MainCanvas.canvas.keyPressed(Game.UP);
        tickUntilState(12);
        assertTrue(MainCanvas.levelWon);
        assertTrue(MainCanvas.score > 100);
        assertEquals(MainCanvas.score, MainCanvas.loadScore(0));
        // Winning sets saveData[236] to 1; the lost level below leaves it at 0.
        assertEquals(1, MainCanvas.saveData[236]);
        assertEquals(3, MainCanvas.saveData[347 + 2]);
        // The first FIRE leaves the tally and the second reaches the map at state 11, with the
        // next level selected and unlocked.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(11, MainCanvas.lastState);
        assertEquals(1, MainCanvas.selectedLevel);
        assertEquals(1, Game.get("maxLevel"));
    }

    @Test
    public void levelIsLostWhenTheEnergyRunsOut() throws Exception {
        Actor player = Game.emptyLevel();
        player.energy = 2;
        // Directly above the player, within touching range; two touch hurts a cooldown apart use
        // up energy 2.
        Game.add(2, player.posX, player.posY - player.height);
        tickUntilState(12);
        assertEquals(0, player.energy);
        assertFalse(MainCanvas.levelWon);
        Game.press(Game.FIRE);
        assertEquals(11, MainCanvas.lastState);
        assertEquals(0, MainCanvas.saveData[236]);
    }

    @Test
    public void arenaIsPlayedUntilDeathAndItsScoreEntersTheTableUnderAName() throws Exception {
        Game.start(false);
        Game.play(20);
        Game.clearLevel();
        Actor player = MainCanvas.player;
        // The initial facing 13 makes shots fly up (13 % 4 = 1), toward the guard above.
        player.tryPlace(55, 60, 10, 8, false);
        Game.add(2, 55, 30).energy = 1;
        for (int i = 0; i < 10 && MainCanvas.bonusCounts[2] == 0; i++) {
            Game.press(Game.FIRE);
            Game.tick(3);
        }
        assertEquals(1, MainCanvas.bonusCounts[2]);
        Game.tick(1);
        // a new guard comes in, and its touch ends the game
        assertNotNull(MainCanvas.spriteLayers[5][0]);
        player.energy = 1;
        tickUntilState(12);
        assertTrue(MainCanvas.levelWon);
        int score = MainCanvas.score;
        assertTrue(score >= 250);
        Game.press(Game.FIRE);
        assertEquals(score, Game.get("scoreDisplay"));
        Game.press(Game.FIRE);
        assertEquals(15, MainCanvas.lastState);
        ((TextField) Game.get("nameField")).setString("Bo");
        MainCanvas.canvas.commandAction(null, null);
        assertEquals(8, MainCanvas.lastState);
        // The score is stored as 16 bits, low byte first.
        assertEquals(score, (MainCanvas.saveData[41] & 0xff) + ((MainCanvas.saveData[42] & 0xff) << 8));
        assertEquals("Bo", MainCanvas.readString(146));
    }

    @Test
    public void pauseMenuOneAndHashWorkInPlay() throws Exception {
        Actor player = Game.emptyLevel();
        // BACK opens pause page 0. DOWN, FIRE, DOWN, FIRE sets saveData[6], and BACK closes the
        // page again.
        Game.press(Game.BACK);
        assertEquals(0, Game.get("activePage"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(1, MainCanvas.saveData[6]);
        Game.press(Game.BACK);
        assertEquals(-1, Game.get("activePage"));

        // '1' is expected to stop the clock and the player until BACK resumes.
        Game.press('1');
        int time = MainCanvas.elapsedTime;
        Game.hold(Game.UP, 5);
        assertEquals(time, MainCanvas.elapsedTime);
        assertEquals(MainCanvas.levelHeight, player.posY);
        Game.press(Game.BACK);
        Game.tick(2);
        assertTrue(MainCanvas.elapsedTime > time);

        // '#' clears saveData[6] again, and sounds then play.
        Game.press('#');
        assertEquals(0, MainCanvas.saveData[6]);
        MainCanvas.playSound(0);
        assertEquals(Sound.SOUND_PLAYING, MainCanvas.sounds[0].getState());

        // Hiding the canvas opens the pause page; UP, FIRE, FIRE leads to state 100.
        MainCanvas.canvas.hideNotify();
        assertEquals(0, Game.get("activePage"));
        MainCanvas.canvas.showNotify();
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(100, MainCanvas.lastState);
    }

    @Test
    public void shieldGoesBeforeEnergyAndAHurtFlashesAndSounds() throws Exception {
        Actor player = Game.emptyLevel();
        player.shield = 1;
        Game.add(2, player.posX, player.posY - player.height);
        for (int i = 0; i < 20 && player.shield == 1; i++)
            Game.tick(1);
        assertEquals(0, player.shield);
        // A hurt of 1 against shield 1 leaves energy at 10.
        assertEquals(10, player.energy);
        assertTrue(Actor.solidBackground);
        assertEquals(Sound.SOUND_PLAYING, MainCanvas.sounds[3].getState());
        Game.tick(1);
        assertFalse(Actor.solidBackground);
        for (int i = 0; i < 20 && player.energy == 10; i++)
            Game.tick(1);
        assertEquals(9, player.energy);
    }

    @Test
    public void armedGuardTouchingThePlayerHurtsItThoughItsShotsPassOver() throws Exception {
        Actor player = Game.emptyLevel();
        // beside the player and a little higher: in its line, but its shots pass over the player
        Game.add(2, player.posX + player.width + 1, player.posY - 5).variant = 1;
        // Three cooldown periods give the touch hurts time to land.
        Game.tick(3 * Actor.tickRate / 100);
        assertTrue(player.energy < 10);
    }

    @Test
    public void defeatedGuardIsCountedAndScoredOnceByTheDifficulty() throws Exception {
        Game.start(false);
        // Difficulty 1 is set before play; one defeat of guard kind 3 is expected to score 2000.
        MainCanvas.saveData[2] = 1;
        Game.play(21);
        Game.clearLevel();
        Actor player = MainCanvas.player;
        Actor guard = Game.add(3, player.posX, 160);
        guard.energy = 2;
        for (int i = 0; i < 40; i++) {
            Game.press(Game.FIRE);
            Game.tick(3);
        }
        assertTrue(guard.dead);
        assertEquals(1, MainCanvas.bonusCounts[3]);
        assertEquals(2000, MainCanvas.score);
    }

    @Test
    public void eachPickupGivesItsEffectOnce() throws Exception {
        Actor player = Game.emptyLevel();
        // Energy one short of the cap checks that the pickup is capped.
        player.energy = Actor.costs[0] - 1;
        int[] kinds = { 29, 30, 31, 32, 33, 34, 36 };
        for (int i = 0; i < kinds.length; i++)
            Game.add(kinds[i], player.posX, 190 - 12 * i);
        Game.hold(Game.UP, 45);
        // The amounts prices gives at difficulty 0; index 1 goes unchecked because the energy is
        // capped.
        int[] gives = { 4, 6, 1, 6, 4, 3 };
        assertEquals(gives[0], player.shield);
        assertEquals(Actor.costs[0], player.energy);
        assertEquals(gives[2], player.stats[1]);
        for (int w = 3; w <= 5; w++)
            assertEquals(gives[w], player.stats[w]);
        assertEquals(100, MainCanvas.coinBonus);
        assertEquals(100, MainCanvas.score);
        assertEquals(null, MainCanvas.spriteLayers[1][0]);
        // walking down stops at the screen's bottom edge
        Game.hold(Game.DOWN, 10);
        // Within 2 pixels of the bottom edge of the view.
        assertEquals(MainCanvas.cameraY + 65, player.posY, 2);
    }

    @Test
    public void hostageIsCountedOnceAndWalksOff() throws Exception {
        Actor player = Game.emptyLevel();
        Actor hostage = Game.add(1, player.posX, 150);
        Game.hold(Game.UP, 40);
        assertEquals(1, MainCanvas.bonusCounts[1]);
        assertEquals(1, hostage.phase);
        // Once freed, the hostage walks left until it is off screen.
        Game.tick(60);
        assertTrue(hostage.dead);
        assertEquals(1, MainCanvas.bonusCounts[1]);
    }

    @Test
    public void specialWeaponShotsUseAmmoAndFallBack() throws Exception {
        Actor player = Game.emptyLevel();
        Game.press('7');
        assertEquals(0, player.variant);
        player.stats[3] = 2;
        // '7' changed nothing without ammo; with 2 rounds, '3' selects weapon 3.
        Game.press('3');
        assertEquals(3, player.variant);
        assertEquals(MainCanvas.frameCount, MainCanvas.lastHitTick);
        Game.press(Game.FIRE);
        // Waits out the reload so the second FIRE shoots.
        Game.tick(3);
        assertEquals(3, player.variant);
        Game.press(Game.FIRE);
        assertEquals(0, player.stats[3]);
        assertEquals(0, player.variant);
    }

    @Test
    public void explosionHurtsWhatItOverlapsOnItsFirstTickOnly() throws Exception {
        Actor player = Game.emptyLevel();
        Actor near = Game.add(2, 30, 150);
        Actor also = Game.add(2, 44, 150);
        Actor far = Game.add(2, 80, 150);
        near.energy = also.energy = far.energy = 20;
        player.stats[5] = 1;
        player.variant = 5;
        // The shot starts at column 40 and flies up into the guard at 30. Its burst spans columns
        // 32 to 50, reaching the guard at 44 but not the one at 80.
        player.tryPlace(36, 170, 10, 8, false);
        Game.press(Game.FIRE);
        for (int i = 0; i < 10 && near.energy == 20; i++)
            Game.tick(1);
        // the shot hits the first guard and bursts; the burst hurts both guards it overlaps
        assertEquals(10, near.energy);
        assertEquals(15, also.energy);
        assertEquals(20, far.energy);
        assertEquals(0, player.variant);
        Actor burst = MainCanvas.spriteLayers[2][0];
        assertEquals(3, burst.phase);
        Game.tick(1);
        assertEquals(burst, MainCanvas.spriteLayers[2][0]);
        assertEquals(10, near.energy);
        Game.tick(1);
        assertEquals(null, MainCanvas.spriteLayers[2][0]);
    }

    @Test
    public void tallyEndsOnTheScore() throws Exception {
        Actor player = Game.emptyLevel();
        // The guard in the line of fire above, the coin to the right and the hostage further right
        // give one of each tally row.
        Actor guard = Game.add(2, player.posX, 160);
        guard.energy = 1;
        Game.add(36, player.posX + 12, player.posY);
        Game.add(1, player.posX + 24, player.posY);
        Game.press(Game.FIRE);
        Game.hold(Game.RIGHT, 20);
        Game.tick(10);
        assertEquals(1, MainCanvas.bonusCounts[2]);
        assertEquals(1, MainCanvas.bonusCounts[1]);
        assertEquals(100, MainCanvas.coinBonus);
        // Moving the player near the top ends the level.
        player.posY = 45;
        tickUntilState(12);
        // The tally is expected to finish once bonusStep passes the count rows plus 4.
        for (int i = 0; i < 500 && (Integer) Game.get("bonusStep") < MainCanvas.bonusCounts.length + 4; i++)
            Game.tick(1);
        assertEquals(MainCanvas.score, Game.get("scoreDisplay"));
    }
}
