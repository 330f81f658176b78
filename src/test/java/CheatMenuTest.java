/*
 * Opens the cheat menu the way the beach spot's trigger does and presses each key, checking that
 * the menu closes every time and what each cheat changed: player state, item counters, action
 * stats and quest states. Keys '3' and '4' are checked together, as are '5' and '6'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The cheat menu (overlay 15), pushed by script command 21 from the trigger of the beach's cheat spot
 * (data/3-levels.txt LEVEL0); keys 1-6 run a cheat and leave, 0, the right soft key and fire only leave.
 */
public class CheatMenuTest {
	private static GameState game;

	/** Opens the menu with the spot trigger's own command and presses the key: the menu is left. */
	private static void press(int key) {
		// The trigger's command 21 for overlay 15.
		game.dispatchCommand(-1, 21, 15, 0);
		assertEquals(15, game.getTopAction());
		GameHarness.key(key);
		assertNotEquals(15, game.getTopAction());
	}

	@Test
	public void theSpotOpensTheMenuAndEachCheatChangesWhatItSays() throws Exception {
		game = GameHarness.playing();
		// Command 2 with cell (218, 12) for sprite 0; the test then waits for the spot's trigger
		// to open the menu.
		game.dispatchCommand(0, 2, 218, 12);
		GameHarness.waitFor("the cheat menu", () -> game.getTopAction() == 15);
		assertEquals(-1, GameUtil.softKeys[1]);
		assertEquals("1.0.0.0", game.formatVersion(GameState.versionMajor, GameState.versionMinor,
				GameState.versionRevision, GameState.versionBuild));
		// '0' only leaves; soft key 1 goes from -1 in the menu to 17 outside it.
		GameHarness.key('0');
		assertEquals(-1, game.getTopAction());
		assertEquals(17, GameUtil.softKeys[1]);
		press(-7);
		press(game.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));

		game.dispatchCommand(0, 1, 3, 0);
		press('1');
		assertEquals(0, game.player.getState());
		int[] before = game.counters.clone();
		press('3');
		press('4');
		for (int i = 0; i < before.length; i++) {
			// After '3' and '4', items with itemDefs[i][0] equal to 0 have gained 2 and the others
			// 1.
			assertEquals(before[i] + (game.itemDefs[i][0] == 0 ? 2 : 1), game.counters[i]);
		}
		press('5');
		press('6');
		// After '5' and '6', every action has relationship and cap at 100 and index 3 set to 1.
		for (byte[] stat : game.actionStats) {
			assertEquals(100, stat[0]);
			assertEquals(100, stat[1]);
			assertEquals(1, stat[3]);
		}
		// state 2 for every quest; the quest system then starts those it can (state 4)
		press('2');
		for (int state : game.questStatus) {
			assertTrue(state == 2 || state == 4);
		}
	}
}
