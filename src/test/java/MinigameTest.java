/*
 * Plays each minigame with the real keys on one game shared by the class. at() brings the player
 * to a location by running the door's unlock and travel commands. start and open run a game's
 * script command, then press fire through its help boxes until the game's overlay is on top.
 * helpText reads the private helpLines by reflection, and message waits for the result box
 * (overlay 8). Each test loops inside waitFor, reading the minigame's fields on every poll and
 * pressing only the key the current state asks for, then checks the reward counters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The five minigames, each started by the level script command that starts it (35..38) or by Get on the
 * character that offers it (reaction buttons: the hut), played with the keys to its end, and its result fed back
 * (message box, action count, stat). One game serves all the tests.
 */
public class MinigameTest {
	private static GameState game;

	/** The running game in the given location, with no overlay open. */
	private static GameState at(int level) throws Exception {
		// The first caller starts the game and later tests reuse it. Counters and location carry
		// over, so each test reads its own baseline.
		if (game == null) {
			game = GameHarness.playing();
		}
		if (game.levelIndex != level) {
			// the door's script: the location's map node unlocked (command 42), travel there (41)
			game.dispatchCommand(-1, 42, level, 0);
			game.dispatchCommand(-1, 41, level, 0);
			GameHarness.waitFor("location " + level, () -> game.levelIndex == level && GameState.currentState == 47 && game.lockCount == 0);
		}
		GameHarness.closeOverlays();
		return game;
	}

	/** Runs the script command and closes the game's help box (fire) until the game's overlay is on top. */
	private static String start(int command, int overlay) {
		game.dispatchCommand(-1, command, -1, 0);
		return open(overlay);
	}

	/** Closes the help boxes (fire) until the game's overlay is on top; returns the first box's text, or null. */
	private static String open(int overlay) {
		String[] help = {null};
		GameHarness.waitFor("overlay " + overlay, () -> {
			if (game.getTopAction() == 0) {
				// Only the first help box's text is kept; later boxes are closed unread.
				help[0] = help[0] != null ? help[0] : helpText();
				GameHarness.fire();
			}
			return game.getTopAction() == overlay;
		});
		return help[0];
	}

	/** The text of the open help box. */
	private static String helpText() throws Exception {
		// helpLines is private, so it is read by reflection and its lines are joined with spaces.
		Field f = GameState.class.getDeclaredField("helpLines");
		f.setAccessible(true);
		return String.join(" ", (Vector<String>) f.get(game));
	}

	/** The message box that reports the result. */
	private static String message() {
		GameHarness.waitFor("the result", () -> game.getTopAction() == 8);
		// The first of dialogLines is the result text compared by the tests.
		return (String) game.dialogLines.elementAt(0);
	}

	@Test
	public void targetShootingEndsAfterFiveHitsWhichAreCredited() throws Exception {
		at(0);
		int stat = game.counters[3];
		start(35, 1);
		GameHarness.waitFor("five hits", () -> {
			// Fire is pressed only while hoverIndex is not -1, with a 400 ms pause so each shot is
			// seen before the next.
			if (game.getTopAction() == 1 && game.hoverIndex != -1) {
				GameHarness.fire();
				GameHarness.sleep(400);
			}
			return game.getTopAction() != 1;
		});
		// the hits go to the type's reward stat; the game shows no result message
		assertEquals(stat + 5, game.counters[3]);
		assertEquals(1, game.actionCounts[0]);
		assertEquals(-1, game.getTopAction());
	}

	@Test
	public void cupGameWonTwiceThenTheWheelPaysItsPrize() throws Exception {
		at(0);
		game.dispatchCommand(-1, 33, 1, 10);
		// shells is read after command 33, so the expected count starts from there.
		int shells = game.counters[1];
		start(36, 2);
		String[] wheelHelp = {null};
		GameHarness.waitFor("the prize wheel", () -> {
			if (game.getTopAction() == 0) {
				// The text is recorded only when cupPhase is 5, the help that opens after the win.
				wheelHelp[0] = 5 == game.cupPhase ? helpText() : wheelHelp[0];
				GameHarness.fire();
			} else if (game.cupPhase == 3) {
				int cup = 0;
				while (!game.prizeUnder[cup]) {
					cup++;
				}
				while (game.chosenCup != cup) {
					GameHarness.action(game.chosenCup < cup ? Canvas.RIGHT : Canvas.LEFT);
				}
				GameHarness.fire();
			}
			return game.cupPhase == 5 && game.getTopAction() == 2;
		});
		// the wheel's own help (entry 13), shown once the game is won
		assertEquals("Fire spins the prize wheel; the prize it stops on is yours.", wheelHelp[0]);
		GameHarness.fire();
		assertEquals("You won!", message());
		// The prize is the wheel entry at wheelPosition modulo the entry count, so the position
		// may run past the end.
		int prize = game.wheelItems[game.wheelPosition % game.wheelItems.length];
		// the game costs 10 shells; the wheel gives 15 shells or one of another item
		assertEquals(shells - 10 + (prize == 1 ? 15 : 0), game.counters[1]);
		assertEquals(1, game.actionCounts[1]);
	}

	@Test
	public void rhythmStripWonByPressingEachSlotsKey() throws Exception {
		at(1);
		start(37, 3);
		GameHarness.waitFor("the end of the strip", () -> {
			int slot = game.currentSlot;
			// A key is sent only for a current slot in state 0. ~0x300 clears bits 8 and 9 of the
			// slot value, and what remains indexes SLOT_DEFS, whose first column is the game
			// action.
			if (game.getTopAction() == 3 && slot != -1 && game.getSlotState(slot) == 0) {
				GameHarness.action(GameState.SLOT_DEFS[game.rhythmSlots[slot] & ~0x300][0]);
			}
			return game.getTopAction() != 3;
		});
		assertEquals(100, game.rhythmScore);
		assertEquals("You won!", message());
		assertFalse("the player is free at once", game.player.isBusy());
		assertEquals(1, game.actionCounts[2]);
	}

	@Test
	public void balanceRideJumpsTheFirstObstacleAndFallsAtTheSecond() throws Exception {
		at(0);
		assertEquals("Keep the balance with left and right; fire jumps.", start(38, 4));
		// jumped, then passed: the obstacle (4 units behind its marker) got behind the rider
		boolean[] jumped = {false, false};
		GameHarness.waitFor("the fall", () -> {
			// Keys are sent only while fallTime is below 0.
			if (game.getTopAction() == 4 && game.fallTime < 0) {
				// 262144 is 4 << 16, the 4 units behind the marker in 16.16 fixed point. Once
				// rideDistance is beyond that, the jumped obstacle is behind the rider.
				jumped[1] |= jumped[0] && game.obstaclePos[1] + 262144 < game.rideDistance;
				// Fire jumps once, at the first hint, and animation 21 confirms the jump.
				// Otherwise the meter is pushed back into 400..600: 350 gives RIGHT, 650 gives
				// LEFT.
				if (game.hint && !jumped[0]) {
					GameHarness.fire();
					jumped[0] = 21 == game.player.getAnimation();
				} else if (game.balanceMeter[0] < 400 || game.balanceMeter[0] > 600) {
					GameHarness.action(game.balanceMeter[0] < 400 ? Canvas.RIGHT : Canvas.LEFT);
				}
			}
			return game.getTopAction() != 4;
		});
		assertTrue(jumped[1]);
		// jumped[0] stays true, so the second obstacle is never jumped and the ride ends in a
		// fall.
		assertEquals("Lost", message());
		assertEquals(0, game.actionCounts[3]);
	}

	@Test
	public void reactionButtonsAtTheHutAreLostByTheSoftKeyAndWonByTheLitButtons() throws Exception {
		at(0);
		GameHarness.chooseOption(1, 128);
		open(13);
		GameHarness.waitFor("a lit button", () -> game.responseTimer > 0);
		int balance = game.balance;
		// The first column of BUTTON_LAYOUT gives the game action for the lit button promptButton.
		GameHarness.action(GameState.BUTTON_LAYOUT[game.promptButton][0]);
		assertTrue(game.balance > balance);
		// Key -7 ends the game at once, as a loss.
		GameHarness.key(-7);
		assertEquals("Lost", message());
		assertEquals(0, game.actionCounts[4]);
		GameHarness.closeOverlays();

		GameHarness.chooseOption(1, 128);
		open(13);
		// Each lit button pressed raises balance until the game closes its overlay with a win.
		GameHarness.waitFor("the balance full", () -> {
			if (game.getTopAction() == 13 && game.responseTimer > 0) {
				GameHarness.action(GameState.BUTTON_LAYOUT[game.promptButton][0]);
			}
			return game.getTopAction() != 13;
		});
		assertEquals("You won!", message());
		assertEquals(1, game.actionCounts[4]);
	}
}
