/*
 * Checks the wardrobe overlay in the camp. Opened without item 5, it never previews part 2, and
 * Back keeps the worn parts. Opened after buying at the drum, it lets part 2 be chosen, and fire
 * stores that part in both the player's parts and the outfit before returning to the list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The wardrobe (overlay 14), the outfit screen over the game on rows 2 and 3 (player parts 2 and 3). Data: each
 * part row offers parts 0, 1 and 2; part 2 needs item 5, which the camp's drum sells (upgrade list 2), and gaining it
 * in the camp opens the wardrobe (a level script, command 21).
 */
public class WardrobeTest {
	/**
	 * Presses Right three times, one full cycle of a three-part row, and reports whether the
	 * preview on playerLink ever showed the part. It reads slot 2, so it only tests the row the
	 * wardrobe opens on.
	 */
	private static boolean rowOffers(int part) {
		GameState game = GameState.instance;
		boolean seen = false;
		for (int i = 0; i < 3; i++) {
			GameHarness.action(Canvas.RIGHT);
			seen |= game.playerLink.parts[2] == part;
		}
		return seen;
	}

	@Test
	public void buyingAPartOpensTheWardrobeWhichKeepsTheChoice() throws Exception {
		GameState game = GameHarness.playing();
		// the beach door's script: the camp's map node unlocked (command 42), travel there (41)
		game.dispatchCommand(-1, 42, 1, 0);
		game.dispatchCommand(-1, 41, 1, 0);
		GameHarness.waitFor("the camp", () -> game.levelIndex == 1 && GameState.currentState == 47 && game.lockCount == 0);
		GameHarness.closeOverlays();

		// without item 5 its part is skipped; Back leaves the player's parts as they were
		int[] parts = game.player.parts.clone();
		game.queueAction(14, null);
		assertEquals(14, game.getTopAction());
		assertEquals(2, game.outfitRow);
		assertFalse(rowOffers(2));
		GameHarness.action(Canvas.RIGHT);
		GameHarness.key(-7);
		assertEquals(-1, game.getTopAction());
		assertEquals(parts[2], game.player.parts[2]);

		// bought at the drum, item 5 opens the wardrobe over the list; fire puts the part on and keeps it
		game.adjustStat(1, 5);
		game.queueAction(11, new Integer(2));
		GameHarness.fire();
		GameHarness.waitFor("the wardrobe", () -> game.getTopAction() == 14);
		// Stops after at most three presses, so a row without part 2 ends the loop and the
		// assertions fail instead of the test hanging.
		for (int i = 0; i < 3 && game.playerLink.parts[2] != 2; i++) {
			GameHarness.action(Canvas.RIGHT);
		}
		GameHarness.fire();
		assertEquals(11, game.getTopAction());
		assertEquals(2, game.player.parts[2]);
		assertEquals(2, game.playerOutfit[2]);
	}
}
