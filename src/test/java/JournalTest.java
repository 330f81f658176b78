/*
 * Opens the journal with '#' (key 35) in a playing game and walks its tabs to both ends. It uses
 * the coconut on tab 2, checks that the ticker reports the use, and checks that a journal opened
 * from the soft-key popup closes only with key -7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The journal (overlay 5) from '#' and from the soft-key popup: five tabs, using an item (tab 2). Item 0, the
 * coconut, is usable: one effect, hunger (need 0) +30.
 */
public class JournalTest {
	@Test
	public void usingAnItemAndTheTabs() throws Exception {
		GameState game = GameHarness.playing();
		game.adjustStat(0, 1);
		// Hunger is read after adjustStat, so it is the baseline that the coconut's rise must
		// exceed.
		int hunger = game.needLevel(0);

		GameHarness.key(35);
		assertEquals(5, game.getTopAction());
		assertEquals(0, game.journalTab);
		// the tabs stop at both ends
		GameHarness.action(Canvas.LEFT);
		assertEquals(0, game.journalTab);
		for (int i = 0; i < 5; i++) {
			GameHarness.action(Canvas.RIGHT);
		}
		assertEquals(4, game.journalTab);
		GameHarness.action(Canvas.LEFT);
		GameHarness.action(Canvas.LEFT);
		assertEquals(2, game.journalTab);

		// fire uses the coconut: one fewer, hunger up; the last one gone, its row goes and fire does nothing
		assertEquals(1, game.itemTabListProps[1]);
		GameHarness.fire();
		assertEquals(0, game.counters[0]);
		assertTrue(game.needLevel(0) > hunger);
		assertEquals(0, game.itemTabListProps[1]);
		GameHarness.fire();
		assertEquals(0, game.counters[0]);

		// '#' closes it and the ticker reports the use
		GameHarness.key(35);
		assertEquals(-1, game.getTopAction());
		// The report may still be queued or already on show, so both textQueue and currentText are
		// checked.
		GameHarness.waitFor("the use reported", () -> game.textQueue.contains("Used 1 x Coconut")
				|| game.currentText != null && game.currentText.contains("Used 1 x Coconut"));

		// from the popup's second option the journal opens too; there '#' does not close it, Back does
		GameHarness.key(-7);
		GameHarness.action(Canvas.DOWN);
		GameHarness.fire();
		assertEquals(5, game.getTopAction());
		GameHarness.key(35);
		assertEquals(5, game.getTopAction());
		GameHarness.key(-7);
		assertEquals(-1, game.getTopAction());
	}
}
