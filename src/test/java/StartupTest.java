import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job: start-up to the main menu, with a device locale that matches no language. */
public class StartupTest {
	@Test
	public void languageMenuSoundPromptAndIntroLeadToTheMainMenu() throws Exception {
		GameState game = GameHarness.start("xx-YY");
		GameHarness.waitFor("the language menu", () -> game.languageNames != null && !game.languageChosen);
		assertEquals(2, game.languageNames.length);
		GameHarness.action(Canvas.DOWN);
		GameHarness.fire();
		GameHarness.waitForState(24);
		assertEquals(1, GameUtil.languageIndex);
		assertTrue(game.getString(35).startsWith("DE "));

		// the sound prompt: the second choice turns the music on
		GameHarness.action(Canvas.DOWN);
		GameHarness.fire();
		GameHarness.waitForState(23);
		assertTrue(GameUtil.isMusicEnabled());

		GameHarness.fire();
		GameHarness.waitForState(17);
	}
}
