/*
 * Starts the game on device locale xx-YY with Force-Locale de. It checks that start-up goes
 * straight to state 24 with German already chosen, and that firing there turns music off on the
 * way to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Start-up with Force-Locale naming a language: the language menu is skipped. */
public class ForcedLocaleTest {
	@Test
	public void forcedLocaleSkipsTheLanguageMenuAndTheFirstChoiceTurnsMusicOff() throws Exception {
		GameState game = GameHarness.start("xx-YY", "Force-Locale: de");
		GameHarness.waitForState(24);
		assertTrue(game.languageChosen);
		// languageIndex indexes languageCodes, so the assertion shows that the forced code, not
		// the device locale, picked the language.
		assertEquals("de", game.languageCodes[GameUtil.languageIndex]);
		GameHarness.fire();
		GameHarness.waitForState(23);
		assertFalse(GameUtil.isMusicEnabled());
		GameHarness.action(Canvas.FIRE);
		GameHarness.waitForState(17);
	}
}
