/*
 * Goes through the main menu of a fresh game: the options with the language and the toggles, the
 * help and about text screens, and exit. select moves down from the selection the menu remembers
 * and fires, so each count is relative to where the previous visit left it. shown reads the item
 * ids on top of menuItems.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The main menu (state 17), its options, help, about and exit. */
public class MainMenuTest {
	private static int[] shown(GameState game) {
		return (int[]) game.menuItems.peek();
	}

	/** Moves down from the selection the menu remembers, then fires. */
	private static void select(int times) {
		for (int i = 0; i < times; i++) {
			GameHarness.action(Canvas.DOWN);
		}
		GameHarness.fire();
	}

	@Test
	public void optionsAreKeptInTheSettingsHelpAndAboutShowTheirTextsAndExitAsksFirst() throws Exception {
		GameState game = GameHarness.startAtMainMenu();
		// no saved game and no MoreGames_Impl: neither Continue (34) nor More games (39)
		assertArrayEquals(new int[] {35, 24, 31, 32, 22}, shown(game));

		// Options: Language opens the language menu; choosing reloads the texts and returns to the options
		select(1);
		GameHarness.waitFor("the options", () -> game.menuStack.peek() == GameState.optionsMenu);
		// The options open on their first item, so select(0) fires Language.
		select(0);
		GameHarness.waitFor("the language menu", () -> game.menuStack.peek() == GameState.languageMenu);
		// The second language is chosen and the texts reload, so string 24 now reads in it.
		select(1);
		GameHarness.waitFor("the options again", () -> game.menuStack.peek() == GameState.optionsMenu);
		assertEquals(1, GameUtil.languageIndex);
		assertEquals("DE Options", game.getString(24));

		// music (off after the sound prompt) and vibration toggle, and the settings record keeps them and the language
		select(2);
		GameHarness.action(Canvas.UP);
		GameHarness.fire();
		GameHarness.waitFor("both toggled", () -> shown(game)[1] == 27 && shown(game)[2] == 30);
		assertTrue(GameUtil.isMusicEnabled());
		assertFalse(GameUtil.isVibrationEnabled());
		// The record is read in the order it holds: music, vibration, then the language index as a
		// byte.
		DataInputStream settings = GameUtil.openRecord("settings");
		assertTrue(settings.readBoolean());
		assertFalse(settings.readBoolean());
		assertEquals(1, settings.readByte());
		GameHarness.key(-7);
		GameHarness.waitFor("the main menu again", () -> game.menuStack.peek() == GameState.mainMenu);

		// Help: the text screen scrolls while lines remain below (left soft key "Next"); Back returns to the menu
		select(1);
		GameHarness.waitForState(19);
		assertEquals(9, GameUtil.softKeys[0]);
		GameHarness.action(Canvas.DOWN);
		GameHarness.waitFor("a scroll", () -> game.firstLine == 1);
		GameHarness.key(-7);
		GameHarness.waitForState(17);

		// About: the text screen with the version of the JAD
		select(1);
		GameHarness.waitForState(19);
		// The first line carries the JAD's MIDlet-Version with the German test text, since the
		// language was switched.
		assertEquals("DE Version 1.0.0", game.activeList.elementAt(0));
		GameHarness.key(-7);
		GameHarness.waitForState(17);

		// Exit asks first; Back keeps the game, confirming ends the MIDlet (state 30 is the shutdown)
		select(1);
		GameHarness.waitForState(19);
		// textAction holds Exit's item id (22), the action the confirmation screen carries out.
		assertEquals(22, game.textAction);
		GameHarness.key(-7);
		GameHarness.waitForState(17);
		// The selection stayed on Exit, so select(0) opens the confirmation again.
		select(0);
		GameHarness.waitForState(19);
		GameHarness.fire();
		GameHarness.waitForState(30);
	}
}
