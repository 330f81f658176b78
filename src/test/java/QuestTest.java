/*
 * Plays quest 1 from the friend's offer to its reward, then drives the quest rules by hand on
 * quests 16 and 17. Both tests share the static game, and NAME_ASCENDING runs a_ before b_, so b_
 * starts where a_ left off and only creates a game when it runs alone. Quest progress is read
 * through getQuestState. Dialog text is read from the header and body line vectors, which text()
 * joins into one string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Quests (data/2-bin.txt readQuests). Quest 1, the friend's coconut: offered by Give while item 3 (points) is 30
 * or more, ready with a coconut, its reward paid by the beach's script on event 31. Quest 16 (the trader) has no
 * conditions to be ready; quest 17 is a branch of quest 1 with a timer of 7500 frames. One game serves both tests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest {
	private static GameState game;

	/**
	 * Joins the elements with single spaces and none at the ends, so lines "New Quest:" and "Find
	 * food" compare as "New Quest: Find food". An empty vector gives "".
	 */
	private static String text(Vector lines) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < lines.size(); i++) {
			b.append(i > 0 ? " " : "").append(lines.elementAt(i));
		}
		return b.toString();
	}

	/** Opens the friend's menu and chooses Give (after Respond, if the menu asks for it first): the quest dialog opens. */
	static void give() {
		// Option 127 is Give, the id the main option list shows while the quest can be offered.
		GameHarness.chooseOption(40, 127);
		GameHarness.waitFor("the quest dialog", () -> GameState.instance.getTopAction() == 12);
	}

	@Test
	public void a_theFriendOffersQuestOneWhichIsTakenFulfilledAndRewarded() throws Exception {
		game = GameHarness.playing();

		GameHarness.openActionMenu(40);
		GameHarness.fire();
		// Waiting for stage 3 before stage 1 makes sure Respond has run, because the points reach
		// 30 only through it.
		GameHarness.waitFor("Respond's stage", () -> game.menuState == 3);
		GameHarness.waitFor("the main options", () -> game.menuState == 1);
		// Give is offered only while quest 1's Give condition holds (points 30, given by Respond)
		assertEquals(127, GameState.optionList[1]);
		// Taking item 3 one below the threshold and back shows that Give follows the condition
		// each time the options are rebuilt.
		game.adjustStat(3, -1);
		GameHarness.waitFor("Give gone", () -> game.mainOptionCount == 2 && GameState.optionList[1] != 127);
		game.adjustStat(3, 1);
		GameHarness.waitFor("Give back", () -> game.mainOptionCount == 3);
		// One DOWN highlights the second option, which was asserted to be 127, and fire chooses
		// it. The menu must close before give() opens it again.
		GameHarness.action(Canvas.DOWN);
		GameHarness.fire();
		GameHarness.waitFor("the menu closed", () -> game.activeAction == null);

		// the offer, with the player's name: No leaves it available
		give();
		assertEquals(1, game.questId);
		assertEquals("New Quest: Find food", text(game.questHeaderLines));
		assertEquals("Will you find me a coconut, Player?", text(game.questBodyLines));
		GameHarness.key(-7);
		assertEquals(-1, game.getTopAction());
		assertEquals(1, game.getQuestState(1));

		// Yes: under way (2), listed in the journal's quest tab; a coconut makes it ready (4)
		give();
		GameHarness.fire();
		assertEquals(2, game.getQuestState(1));
		GameHarness.closeOverlays();
		// Key 35 opens the journal. The loop steps left or right until tab 1 shows, whatever tab
		// it opened on, and the second 35 closes it.
		GameHarness.key(35);
		while (game.journalTab != 1) {
			GameHarness.action(game.journalTab > 1 ? Canvas.LEFT : Canvas.RIGHT);
		}
		assertEquals(1, game.questTabRows.size());
		assertEquals(0, game.questTabRows.elementAt(0));
		GameHarness.key(35);
		// Item 0 is what the reward takes away below (counters[0] drops to 0). Raising it lets the
		// quest tick mark quest 1 ready.
		game.adjustStat(0, 1);
		GameHarness.waitFor("quest 1 ready", () -> game.getQuestState(1) == 4);

		// handed in: done (8); the coconut goes, 5 shells come, the friend's relationship +10 past its cap of 50
		int value = game.actionStats[game.indexOfAction(40)][0];
		int shells = game.counters[1];
		give();
		assertEquals("Quest fulfilled: Find food", text(game.questHeaderLines));
		assertEquals("A coconut! Thank you, Player.", text(game.questBodyLines));
		GameHarness.fire();
		GameHarness.waitFor("the reward", () -> game.counters[1] == shells + 5);
		assertEquals(8, game.getQuestState(1));
		assertEquals(0, game.counters[0]);
		assertEquals(value + 10, game.actionStats[game.indexOfAction(40)][0]);
		assertEquals(80, game.actionStats[game.indexOfAction(40)][1]);

		// a trip to the camp and back (the door's script), then 07:00, which replays the quest events: nothing is
		// paid or taken again
		game.adjustStat(0, 1);
		game.dispatchCommand(-1, 42, 1, 0);
		for (int level : new int[] {1, 0}) {
			game.dispatchCommand(-1, 41, level, 0);
			GameHarness.waitFor("location " + level, () -> game.levelIndex == level && GameState.currentState == 47 && game.lockCount == 0);
			GameHarness.closeOverlays();
		}
		GameHarness.key(35);
		// Rounds the clock down to midnight (86400000 ms a day), adds a day and 7 hours (25200000
		// ms) and takes off one second. A clock at 13:00 on day 5 becomes 06:59:59 on day 6, so
		// 07:00 passes once the journal closes and the loop runs.
		GameState.currentTime = GameState.currentTime / 86400000L * 86400000L + 86400000L + 25200000L - 1000;
		GameHarness.key(35);
		// Top action 10 is what the morning opens. Closing it before the checks gives its script
		// time to run.
		GameHarness.waitFor("the morning", () -> game.getTopAction() == 10);
		GameHarness.closeOverlays();
		assertEquals(shells + 5, game.counters[1]);
		assertEquals(1, game.counters[0]);
	}

	@Test
	public void b_statesBranchesAndTheTimer() throws Exception {
		// Lets the test run alone, with a fresh game in play.
		if (game == null) {
			game = GameHarness.playing();
		}
		GameHarness.closeOverlays();
		// the journal holds the game loop (no quest tick) while the rules are driven by hand
		GameHarness.key(35);
		// Resetting the quests and clearing the timer make the rule checks independent of what a_
		// left.
		game.resetQuests();
		game.clearQuestTimer();

		// 1 -> 2 (accepted; again: no change) -> 4 once ready (quest 16 has no ready condition) -> 8 (terminal)
		game.acceptQuest(16);
		game.acceptQuest(16);
		assertEquals(2, game.getQuestState(16));
		// A tick of 0 frames evaluates the conditions without letting the timer run.
		game.tickQuests(0);
		assertEquals(4, game.getQuestState(16));
		// a quest under way or ready: no timer for the next one
		assertEquals(0, game.questTimer);
		// the wish bubble shows the quest under way (its image)
		assertEquals(1122, game.thoughtSpriteFor(game.pickRandomQuest(true)));
		game.finishQuest(16);
		assertEquals(8, game.getQuestState(16));
		assertTrue(game.isQuestDone(16));
		// With the only quest under way now done, no quest is picked and -1 comes back.
		assertEquals(-1, game.pickRandomQuest(true));

		// branch quest 17 under way; accepting its parent (quest 1) ends it: a branch quest goes back to 1, not 8
		game.acceptQuest(17);
		game.tickQuests(0);
		assertEquals(4, game.getQuestState(17));
		// The drum's first stat is read before quest 1 is accepted, so the +10 from ending the
		// branch can be checked.
		int drum = game.actionStats[game.indexOfAction(20)][0];
		game.acceptQuest(1);
		assertEquals(1, game.getQuestState(17));
		assertEquals(drum + 10, game.actionStats[game.indexOfAction(20)][0]);

		// the timer: with quest 1 available again and nothing under way, quest 17 is due in 7500 frames, then offered
		game.resetQuests();
		game.tickQuests(0);
		assertEquals(17, game.timedQuest);
		assertEquals(7500, game.questTimer);
		// 7500 - 7490 leaves 10, so the timer counts down by the frames passed to tickQuests.
		game.tickQuests(7490);
		assertEquals(10, game.questTimer);
		// Closing the journal lets the loop tick the last 10 frames, which opens the offer as
		// dialog 12.
		GameHarness.key(35);
		GameHarness.waitFor("the timed offer", () -> game.getTopAction() == 12);
		assertEquals(17, game.questId);
		assertEquals(1, game.getQuestState(17));
		// taken: under way, and ready at once (no ready condition)
		GameHarness.fire();
		GameHarness.waitFor("quest 17 ready", () -> game.getQuestState(17) == 4);
	}
}
