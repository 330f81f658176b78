/*
 * Drives one new game through the pause menu with simulated keys and checks the shared GameState
 * after each step, so the steps depend on one another and run in order inside one test. select()
 * moves the highlight to a menu item id and fires it. Along the way the test checks the game
 * clock, the saved-game record, the menu stack and the display's current screen, and it ends in
 * state 30 after Exit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The pause menu in a location (resume, save, options, help, main menu, exit); then the main menu's rules that
 * need a played game: Continue shows, and New game asks before it overwrites the game.
 */
public class PauseMenuTest {
	/**
	 * Finds the position of the item id in the top menu's array, then presses DOWN or UP until
	 * menuSelection reaches that position. For {23, 43, 24, 31, 25, 22} and item 25 the target is
	 * 4, so from 0 it sends four DOWNs. An id missing from the array runs off its end and throws.
	 * The ten-try cap fails the test if the highlight stops moving.
	 */
	private static void select(int item) {
		GameState game = GameState.instance;
		int[] items = (int[]) game.menuItems.peek();
		int target = 0;
		while (items[target] != item) {
			target++;
		}
		for (int tries = 0; game.menuSelection != target; tries++) {
			assertTrue("menu selection stuck", tries < 10);
			GameHarness.action(game.menuSelection < target ? Canvas.DOWN : Canvas.UP);
		}
		GameHarness.fire();
	}

	@Test
	public void pauseMenuItemsAndTheMainMenuAfterAPlayedGame() throws Exception {
		GameState game = GameHarness.newGame();
		// A one-element array lets the lambda record when it last closed an overlay.
		long[] calm = {System.currentTimeMillis()};
		// Keeps firing until no overlay has been on top for over a second and soft key 0 is 15.
		// This also catches overlays the first visit opens late, before the pause key is pressed.
		GameHarness.waitFor("the first visit's overlays closed", () -> {
			if (game.getTopAction() != -1) {
				GameHarness.fire();
				calm[0] = System.currentTimeMillis();
			}
			return game.getTopAction() == -1 && GameUtil.softKeys[0] == 15 && System.currentTimeMillis() - calm[0] > 1000;
		});

		// the left soft key pauses: the game time stands still until Resume
		GameHarness.key(-6);
		assertTrue(game.gamePaused);
		assertArrayEquals(new int[] {23, 43, 24, 31, 25, 22}, (int[]) game.menuItems.peek());
		// The paused clock must read the same before and after the half-second sleep.
		long time = GameState.getCurrentTime();
		GameHarness.sleep(500);
		assertEquals(time, GameState.getCurrentTime());
		select(23);
		GameHarness.waitFor("the game time", () -> GameState.getCurrentTime() > time);
		assertFalse(game.gamePaused);
		assertEquals(15, GameUtil.softKeys[0]);

		// Save (43) writes the saved game and resumes
		GameHarness.key(-6);
		select(43);
		assertFalse(game.gamePaused);
		assertEquals(21, GameUtil.openRecord(GameHarness.savedGameStore()).readByte());

		// Options and Help open in the pause menu, and Back returns to it; the pause key resumes
		GameHarness.key(-6);
		select(24);
		assertSame(GameState.optionsMenu, game.menuStack.peek());
		GameHarness.key(-7);
		assertSame(GameState.pauseMenuItems, game.menuStack.peek());
		select(31);
		assertTrue(game.showingPauseText);
		GameHarness.key(-7);
		assertFalse(game.showingPauseText);
		assertTrue(game.gamePaused);
		GameHarness.key(-8);
		assertFalse(game.gamePaused);

		// hiding the MIDlet pauses too
		Display display = Display.getDisplay(GameUtil.midlet);
		// Showing another Displayable hides the canvas; the game is then made current again so the
		// later key presses reach it.
		display.setCurrent(new Form("other"));
		GameHarness.waitFor("the pause on hide", () -> game.gamePaused);
		display.setCurrent(game);

		// Main menu asks first; then the main menu shows Continue, and New game asks before overwriting
		select(25);
		assertSame(GameState.leaveConfirmMenu, game.menuStack.peek());
		// Confirming leads to state 17, where Continue (34) is listed first only because a game
		// was played.
		select(40);
		GameHarness.waitForState(17);
		assertEquals(34, ((int[]) game.menuItems.peek())[0]);
		select(35);
		GameHarness.waitForState(19);
		// New game with a played game opens a text screen, state 19, whose action is 35, instead
		// of starting a game at once.
		assertEquals(35, game.textAction);
		GameHarness.key(-7);
		GameHarness.waitForState(17);
		select(34);
		GameHarness.waitForState(47);

		// Exit asks first, then ends the MIDlet
		GameHarness.waitFor("the pause menu", () -> {
			// The key is pressed on every poll until the pause shows, because the game may still
			// be loading when the first press arrives.
			GameHarness.key(-8);
			return game.gamePaused;
		});
		select(22);
		select(41);
		GameHarness.waitForState(30);
	}
}
