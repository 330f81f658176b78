/*
 * Opens upgrade lists directly through queueAction and checks the offers offered() returns,
 * ownership, the item counters and whether the list stays open. buyingRules undoes the counters
 * and ownership it sets, because the cup-stand test uses the same game and buys by walking to the
 * stand.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The upgrades list (overlay 11), opened as the action menu opens it (list 0 cup stand, 1 hut, 2/3 drum). Data:
 * upgrades 0..5 are types 0..2 in two tiers (tier 1: 5 shells; tier 2: tier 1 owned and 10 shells), 6..11 a coconut
 * for 5 shells (type 6), 12..17 item 5 for 5 shells (type 7). Item 1 is the shells. A bought upgrade of list 0 stands
 * by the beach's hut: object 5 + upgrade (data/3-levels.txt). One game serves both tests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpgradeTest {
	private static GameState game;

	/**
	 * Starts the shared game on first use, so either test can run first or alone.
	 */
	private static GameState game() throws Exception {
		if (game == null) {
			game = GameHarness.playing();
		}
		return game;
	}

	/**
	 * Opening through queueAction skips the walk and the action menu, and the overlay is on top at
	 * once.
	 */
	private static void open(int list) {
		GameState game = GameState.instance;
		game.queueAction(11, new Integer(list));
		assertEquals(11, game.getTopAction());
	}

	/**
	 * Copies only the first upgradeCount entries; entries past the count are ignored.
	 */
	private static int[] offered() {
		GameState game = GameState.instance;
		return Arrays.copyOf(game.upgradeList, game.upgradeCount);
	}

	@Test
	public void buyingRules() throws Exception {
		game();
		game.adjustStat(1, 100);
		open(0);
		// With 100 shells, only the tier 1 upgrades 0, 2 and 4 are offered, one for each type.
		assertArrayEquals("a tier 2 needs its tier 1", new int[] {0, 2, 4}, offered());
		GameHarness.fire();
		assertTrue(game.upgradeOwned[0]);
		assertEquals("paid from a full counter", 95, game.counters[1]);
		// Emptying the counter sets up the refusal that follows.
		game.adjustStat(1, -95);
		assertEquals("list 0 closes after a buy", -1, game.getTopAction());

		open(0);
		assertArrayEquals(new int[] {1, 2, 4}, offered());
		GameHarness.fire();
		assertFalse("refused: 10 shells needed", game.upgradeOwned[1]);
		assertEquals(11, game.getTopAction());
		GameHarness.key(-7);
		// Exactly 10 shells pay for tier 2, so the counter ends at 0.
		game.adjustStat(1, 10);
		open(0);
		GameHarness.fire();
		assertTrue(game.upgradeOwned[1]);
		assertFalse("one upgrade of a type at a time", game.upgradeOwned[0]);
		assertEquals(0, game.counters[1]);
		open(0);
		assertArrayEquals("nothing above the owned tier", new int[] {2, 4}, offered());
		GameHarness.key(-7);
		// every type at its top tier: the empty list buys nothing on down and fire, not the last list's first entry
		game.upgradeOwned[3] = game.upgradeOwned[5] = true;
		game.adjustStat(1, 10);
		open(0);
		assertEquals(0, game.upgradeCount);
		GameHarness.action(Canvas.DOWN);
		GameHarness.fire();
		GameHarness.key(-7);
		assertEquals(-1, game.getTopAction());
		assertEquals(10, game.counters[1]);
		game.adjustStat(1, -10);
		game.upgradeOwned[3] = game.upgradeOwned[5] = false;

		// list 1: bought again and again, never owned, the list stays open
		game.adjustStat(1, 10);
		open(1);
		GameHarness.fire();
		GameHarness.fire();
		GameHarness.fire();
		assertEquals("two bought, the third refused", 2, game.counters[0]);
		assertEquals(0, game.counters[1]);
		assertFalse(game.upgradeOwned[6]);
		assertEquals(11, game.getTopAction());
		GameHarness.key(-7);

		// list 2: a bought item is owned and leaves the list
		game.adjustStat(1, 5);
		open(2);
		assertEquals(6, game.upgradeCount);
		GameHarness.fire();
		assertEquals(1, game.counters[5]);
		assertTrue(game.upgradeOwned[12]);
		assertEquals(5, game.upgradeCount);
		assertEquals(11, game.getTopAction());
		GameHarness.key(-7);
	}

	@Test
	public void cupStandFurnitureStandsByTheHutOnceBought() throws Exception {
		game();
		game.adjustStat(1, 100);
		// as a player buys: walk to the cup stand, Touch, fire on the first offer
		GameHarness.chooseOption(19, 129);
		GameHarness.waitFor("upgrade list 0", () -> game.getTopAction() == 11);
		// The highlighted offer decides which furniture object, uid 5 + upgrade, should appear by
		// the hut.
		int upgrade = game.upgradeList[game.upgradeCursor];
		Sprite furniture = game.findObjectByUid(5 + upgrade);
		assertFalse(furniture.isActive());
		GameHarness.fire();
		assertTrue(game.upgradeOwned[upgrade]);
		assertTrue(furniture.isActive());
	}
}
