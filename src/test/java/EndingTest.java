/*
 * Drives a playing game into the ending screen (state 28) twice: once by letting need 2 reach
 * zero, and once by letting need 1 stay low until its deadline passes. Between them it plays the
 * story's end through quest 30, with both answers of its message box. States used: 47 in a
 * location, 27 the last cut-scene, 29 the final stats, 17 the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The ending screen (28) when need 2 runs out or need 1 stays low past its deadline, its two choices, and the
 * story's end (quest 30 handed in, its message box confirmed): the final stats (29) after the last cut-scenes (2,
 * then 3 in state 27).
 */
public class EndingTest {
	/** Need 2 one point and one moment from its next decay: the game lets it fall to zero. */
	static void starve(GameState game) {
		// Level 1 and timer equal to the decay period needDefs[2][4], so the next decay takes it
		// to zero.
		game.needStates[2][0] = 1;
		game.needStates[2][1] = game.needDefs[2][4];
		GameHarness.waitForState(28);
		// Key input is blocked while the fade runs, so the test waits for it to end before
		// pressing keys.
		GameHarness.waitFor("the fade", () -> 0 == game.inputBlockFrames);
		assertEquals(77, game.endReason);
	}

	@Test
	public void needTwoAtZeroOrNeedOnePastItsDeadlineEndsTheGameAndEachChoiceDoesItsPart() throws Exception {
		GameState game = GameHarness.playing();
		starve(game);
		// up and down both step through the two choices; "Play again" starts the first location anew
		GameHarness.action(Canvas.DOWN);
		GameHarness.action(Canvas.UP);
		assertEquals(0, game.endingCursor);
		GameHarness.fire();
		GameHarness.waitFor("the first location", () -> 47 == GameState.currentState && 0 == game.lockCount);
		assertEquals(0, game.levelIndex);
		// The new game starts need 2 at 90.
		assertEquals(90, game.needLevel(2));
		GameHarness.closeOverlays();

		// the story's end: with quest 1 done, the friend at relationship 100 offers quest 30 by Give; handed in, it asks
		// with a message box of type 1: No plays on; Yes plays the last cut-scenes, then the final stats
		int friend = game.indexOfAction(40);
		// Quest 1 marked done (state 8), which lets the friend offer quest 30.
		game.questStatus[game.indexOfQuest(1)] = 8;
		game.actionStats[friend][1] = 100;
		game.actionStats[friend][0] = 100;
		int finished = game.questsFinished;
		QuestTest.give();
		assertEquals(30, game.questId);
		GameHarness.fire();
		GameHarness.waitFor("quest 30 ready", () -> 4 == game.getQuestState(30));
		QuestTest.give();
		GameHarness.fire();
		GameHarness.waitFor("the message box", () -> 8 == game.getTopAction());
		// The right soft key answers No, so the game stays in the location.
		GameHarness.key(-7);
		GameHarness.sleep(500);
		assertEquals(-1, game.getTopAction());
		assertEquals(47, GameState.currentState);
		// Sets quest 30 ready again, so it can be handed in a second time and answered Yes.
		game.questStatus[game.indexOfQuest(30)] = 4;
		QuestTest.give();
		GameHarness.fire();
		GameHarness.waitFor("the message box", () -> 8 == game.getTopAction());
		GameHarness.fire();
		GameHarness.waitForState(27);
		GameHarness.waitForState(29);
		// the stats count what was played: quest 30 handed in twice
		assertEquals(finished + 2, game.questsFinished);
		GameHarness.fire();
		GameHarness.waitForState(17);

		// Continue (the location was visited); need 1 low past its deadline ends the game too; then the ending's
		// second choice: the main menu
		GameHarness.fire();
		GameHarness.waitFor("the location", () -> 47 == GameState.currentState && 0 == game.lockCount);
		GameHarness.closeOverlays();
		// A low need 1 triggers the warning and sets the deadline.
		game.needStates[1][0] = 7;
		// the warning (text 450) and a deadline six game hours on
		GameHarness.waitFor("the warning", () -> 8 == game.getTopAction());
		// 21600000 ms is six hours, with a 60000 ms tolerance.
		assertEquals(GameState.getCurrentTime() + 21600000L, game.criticalDeadline, 60000L);
		GameHarness.closeOverlays();
		// Moves the deadline to now, so the next check ends the game.
		game.criticalDeadline = GameState.getCurrentTime();
		GameHarness.waitForState(28);
		// Need 2 is still above zero, which shows need 1's deadline caused this ending.
		assertTrue("need 2 did not run out", game.needStates[2][0] > 0);
		GameHarness.waitFor("the fade", () -> 0 == game.inputBlockFrames);
		GameHarness.action(Canvas.DOWN);
		GameHarness.fire();
		GameHarness.waitForState(17);
	}
}
