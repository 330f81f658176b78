/*
 * Plays one shared game through the friend's action menu with GameHarness key presses, checking
 * menu states, option ids, relationship values and counters after each stage. The tests run in
 * name order because each starts from the game as the previous one left it. menuState values used
 * here: 1 main options, 2 sub-options, 3 a stage running; activeAction null means the menu is
 * closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The action menu on a character (the friend on the beach, type 40, relationship 40 of cap 50 at the start):
 * options, sub-options, the interaction stage, the relationship and stat changes (items 3 and 4), the refused
 * Special, the usage counts. One game serves all the tests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActionMenuTest {
	/**
	 * Created once on first use and shared, so the later tests see the relationship, counters and
	 * usage counts left by earlier ones.
	 */
	private static GameState game;

	private static GameState game() throws Exception {
		if (game == null) {
			game = GameHarness.playing();
		}
		return game;
	}

	private static int friend() {
		// Row of the friend (action type 40) in actionStats and subOptionUses.
		return game.indexOfAction(40);
	}

	/** Waits for the stage started by fire to end in the given menu state. */
	private static void stageEndsIn(int menuState) {
		// Waiting for 3 first ensures the stage started, so the second wait cannot pass on the
		// menu state from before fire.
		GameHarness.waitFor("the stage", () -> game.menuState == 3);
		GameHarness.waitFor("the stage's end", () -> game.menuState == menuState);
	}

	@Test
	public void a_respondAndTalkChangeTheRelationshipAndTheStats() throws Exception {
		game();
		GameHarness.openActionMenu(40);
		// nothing done with the friend today: Respond alone (and Back)
		assertEquals(1, game.mainOptionCount);
		assertEquals(133, GameState.optionList[0]);
		assertEquals(40, game.actionStats[friend()][0]);

		// Respond plays its stage (two steps of thought icons, then the result icon): +5, stat 3 +30
		GameHarness.fire();
		stageEndsIn(1);
		// 40 + 5 from Respond.
		assertEquals(45, game.actionStats[friend()][0]);
		assertEquals(30, game.counters[3]);
		// now Talk, Give (quest 1 can be offered) and Get
		assertEquals(3, game.mainOptionCount);
		assertEquals(125, GameState.optionList[0]);

		// Talk lists group 0 (rows 1-4, row 9 from 20 up); the first one: +5 reaches 50, which adds 20 to stat 4
		GameHarness.fire();
		GameHarness.waitFor("the sub-options", () -> game.menuState == 2);
		assertEquals(5, game.subOptionCount);
		assertEquals(1, GameState.subOptionIds[0]);
		GameHarness.fire();
		stageEndsIn(2);
		assertEquals(50, game.actionStats[friend()][0]);
		// Talk's row adds 30 to counter 3 as well: 30 + 30.
		assertEquals(60, game.counters[3]);
		// The +5 brought the relationship to its cap of 50, which added 20 to counter 4.
		assertEquals(20, game.counters[4]);

		// Back (the centre cell) to the main options, Back again closes the menu
		GameHarness.action(Canvas.DOWN);
		GameHarness.fire();
		GameHarness.waitFor("the main options", () -> game.menuState == 1);
		GameHarness.action(Canvas.DOWN);
		GameHarness.fire();
		GameHarness.waitFor("the menu closed", () -> game.activeAction == null);
	}

	@Test
	public void b_specialIsRefusedWithoutTheItemAndGivesItOnce() throws Exception {
		game();
		// Special needs the quest flag (set when the friend's quests are done) and 75 or more
		game.actionStats[friend()][4] = 1;
		game.actionStats[friend()][0] = 75;
		game.actionStats[friend()][1] = 80;
		game.subOptionUses[friend()][0] = 1;
		game.counters[0] = 0;
		GameHarness.openActionMenu(40);
		assertEquals(140, GameState.optionList[0]);

		// no coconut: the message names it and the menu stays on the main options
		GameHarness.fire();
		GameHarness.waitFor("the message", () -> game.getTopAction() == 8);
		assertEquals("You need Coconut.", game.dialogLines.elementAt(0));
		GameHarness.fire();
		assertEquals(1, game.menuState);

		// with one: it is given (cap 95, +10, the friend's value), and Special is not offered again
		game.adjustStat(0, 1);
		GameHarness.fire();
		GameHarness.waitFor("the message", () -> game.getTopAction() == 8);
		assertEquals("You give Coconut.", game.dialogLines.elementAt(0));
		assertEquals(0, game.counters[0]);
		GameHarness.fire();
		stageEndsIn(1);
		// 75 + 10 = 85, and the cap rose from 80 to 95.
		assertEquals(85, game.actionStats[friend()][0]);
		assertEquals(95, game.actionStats[friend()][1]);
		assertTrue(140 != GameState.optionList[0]);
		GameHarness.action(Canvas.DOWN);
		GameHarness.fire();
		GameHarness.waitFor("the menu closed", () -> game.activeAction == null);
	}

	@Test
	public void c_usesGrowUpToTheRowsLimitAndUnusedRelationshipsDecayEachDay() throws Exception {
		game();
		GameHarness.waitFor("no menu", () -> game.activeAction == null);
		int friend = friend();
		int trader = game.indexOfAction(41);
		game.actionIndex = friend;
		// Starts row 1's usage count at 0, so uses 1 to 3 fall within its limit.
		game.subOptionUses[friend][1] = 0;
		// row 1: the first 3 uses give +5, the next ones -3; every use is counted
		for (int use = 1; use <= 4; use++) {
			game.enterSubState(1);
			assertEquals(use <= 3 ? 5 : -3, game.valueChange);
			assertEquals(use, game.subOptionUses[friend][1]);
		}
		game.actionIndex = -1;

		// 07:00: the friend was used today and keeps its value, the trader was not and loses 10; the counts restart
		int value = game.actionStats[friend][0];
		int traderValue = game.actionStats[trader][0];
		GameHarness.key(35);
		// Sets the clock one second before 07:00 of the next day: it rounds down to a whole day
		// (86400000 ms), then adds one day and 7 hours (25200000 ms), minus 1000 ms.
		GameState.currentTime = GameState.currentTime / 86400000L * 86400000L + 86400000L + 25200000L - 1000;
		GameHarness.key(35);
		// The usage counts restart at 0 when the new day begins.
		GameHarness.waitFor("the day", () -> game.subOptionUses[friend][1] == 0);
		assertEquals(value, game.actionStats[friend][0]);
		assertEquals(traderValue - 10, game.actionStats[trader][0]);
		GameHarness.closeOverlays();
	}

	@Test
	public void d_restGivesASleepWhichRestoresEnergyAndHoldsTheHourlyFish() throws Exception {
		game();
		GameHarness.waitFor("no menu", () -> game.activeAction == null);
		int shells = game.counters[1];
		// Talk (after Respond, on a new day), then Rest (row 9): the sleep cut-scene, then player action 9, which
		// pays one sleep (item 7)
		GameHarness.chooseOption(40, 125);
		GameHarness.waitFor("the sub-options", () -> game.menuState == 2);
		// the cells below the first: Back (centre), then rows 4 and 9
		for (int i = 0; i < 3; i++) {
			GameHarness.action(Canvas.DOWN);
		}
		assertEquals(9, GameState.subOptionIds[game.selectedOption]);
		GameHarness.fire();
		// the hourly fish (event 0) waits during Rest: its time held at the period pays nothing
		GameHarness.waitFor("Rest", () -> game.currentAction == 9);
		int fish = game.counters[2];
		// Holding the event's time at its period keeps the fish from being paid during Rest.
		game.eventState[0][0] = game.eventPeriods[0];
		GameHarness.waitFor("the sleep", () -> game.counters[7] == 1);
		assertEquals(shells, game.counters[1]);
		assertEquals(fish, game.counters[2]);
		// Rest's end restarted it; past a whole period awake it pays one fish
		assertTrue(game.eventState[0][0] < game.eventPeriods[0] / 2);
		game.eventState[0][0] = game.eventPeriods[0];
		GameHarness.waitFor("the fish", () -> game.counters[2] == fish + 1);
		int energy = game.needLevel(1);
		assertTrue(game.useStat(7));
		// One sleep adds 20 energy, capped at 100.
		assertEquals(Math.min(100, energy + 20), game.needLevel(1));
	}
}
