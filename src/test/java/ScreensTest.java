/*
 * Drives every screen outside play with key presses and timer ticks through the Game helper, then
 * checks the state number in MainCanvas.lastState along with saved bytes and private fields read
 * by name. Each scenario begins with Game.start(false). Game.start(true) restarts while keeping
 * what was set before it, so the tests can check that an option and a name survive a restart.
 * Every assertion reads the state left after the last call returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Jobs 1 to 6: every screen outside play, driven by keys as a player does.
 */
public class ScreensTest {
    @Test
    public void titleLeadsThroughIntroToMenuAndBackExits() throws Exception {
        Game.start(false);
        assertEquals(0, MainCanvas.lastState);
        Game.tick(22);
        Game.settle();
        assertEquals(2, MainCanvas.lastState);
        Game.press(Game.FIRE);
        assertEquals(100, MainCanvas.lastState);

        // BACK is tried both at once on the title and after the 22 ticks, and both must give state
        // 10, the same state the exit question's second choice gives in the next test.
        Game.start(false);
        Game.press(Game.BACK);
        assertEquals(10, MainCanvas.lastState);
        Game.start(false);
        Game.tick(22);
        Game.press(Game.BACK);
        assertEquals(10, MainCanvas.lastState);
    }

    @Test
    public void menuOptionIsSavedAndRestoredAndExitIsAsked() throws Exception {
        Game.start(false);
        Game.menu(new int[] { 0 });
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        // Two DOWNs then RIGHT change the option in saveData[2] from 0 to 1, and the assertion
        // after start(true) shows the value is still there after a restart.
        assertEquals(1, MainCanvas.saveData[2]);
        Game.press(Game.BACK);
        assertEquals(0, Game.get("menuIndex"));

        Game.start(true);
        assertEquals(1, MainCanvas.saveData[2]);
        Game.menu(new int[0]);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(8, Game.get("menuIndex"));
        Game.press(Game.BACK);
        assertEquals(0, Game.get("menuIndex"));
        // back at the root opens the exit question too
        Game.press(Game.BACK);
        // The exit question is menuIndex 8 whether it is reached through UP and FIRE or through
        // BACK at the root.
        assertEquals(8, Game.get("menuIndex"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(10, MainCanvas.lastState);
    }

    @Test
    public void textScreenScrollsAndReturnsToMenu() throws Exception {
        Game.start(false);
        Game.menu(new int[] { 2, 0 });
        assertEquals(4, MainCanvas.lastState);
        assertEquals("Help", Game.get("headerText"));
        Game.press(Game.DOWN);
        // The offset moves one step per key and stops at 0, so two UPs from 1 end at 0, not -1.
        assertEquals(1, Game.get("scrollOffset"));
        Game.press(Game.UP);
        Game.press(Game.UP);
        assertEquals(0, Game.get("scrollOffset"));
        Game.press(Game.FIRE);
        assertEquals(100, MainCanvas.lastState);
    }

    @Test
    public void scoreTablesShowTheirOwnSection() throws Exception {
        boolean[] changed = new boolean[2];
        for (int table = 0; table < 2; table++) {
            Game.start(false);
            Game.menu(new int[] { 1, table });
            assertEquals(7 + table, MainCanvas.lastState);
            assertEquals(table == 0 ? "Level scores" : "Arena scores", Game.get("headerText"));
            int[] before = Game.pixels();
            // the first row of the arena table: 3 bytes of score from byte 41, the name from byte 146
            MainCanvas.saveData[41] = 57;
            MainCanvas.writeString("Zed", 146);
            // Each table records whether its drawn pixels change after those bytes are edited.
            // Only table 1 (state 8) must show the edit, so changed[0] stays false.
            changed[table] = !java.util.Arrays.equals(before, Game.pixels());
        }
        assertFalse(changed[0]);
        assertTrue(changed[1]);
    }

    @Test
    public void nameFormRefusesAnEmptyNameAndSavesAGivenOne() throws Exception {
        Game.start(false);
        Game.menu(new int[] { 3, 0 });
        assertEquals(16, MainCanvas.lastState);
        TextField field = (TextField) Game.get("nameField");
        assertEquals("Player", field.getString());
        // A name of spaces alone is refused and the form stays in state 16. Only "Ann" moves on,
        // and start(true) later restores it.
        field.setString("  ");
        MainCanvas.canvas.commandAction(null, null);
        assertEquals(16, MainCanvas.lastState);
        field.setString("Ann");
        MainCanvas.canvas.commandAction(null, null);
        assertEquals(100, MainCanvas.lastState);

        Game.start(true);
        assertEquals("Ann", MainCanvas.playerName);
    }

    @Test
    public void levelMapMovesZoomsAndOpensTheBriefing() throws Exception {
        Game.start(false);
        MainCanvas.saveData[236] = 2;
        Game.menu(new int[] { 0, 0 });
        assertEquals(11, MainCanvas.lastState);
        Game.press(Game.RIGHT);
        assertEquals(1, MainCanvas.selectedLevel);
        Game.tick(15);
        Game.press(Game.FIRE);
        Game.tick(15);
        // After 15 ticks the zoom has grown to menuWidth. The next FIRE opens the briefing for
        // level index 1, whose header counts from one, so it reads "LEVEL 02".
        assertEquals(Game.get("menuWidth"), Game.get("zoomSize"));
        Game.press(Game.FIRE);
        assertEquals(14, MainCanvas.lastState);
        assertEquals("LEVEL 02\n", Game.get("headerText"));
        Game.press(Game.BACK);
        assertEquals(11, MainCanvas.lastState);
    }
}
