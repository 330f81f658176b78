/*
 * Starts with MoreGames_Impl wap and a WAP URI, and records every emulator message through a
 * Message listener. It then picks More games (39) and confirms its text screen. Finally it waits
 * until the URI appears in a message and the MIDlet reaches state 30.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** More games with MoreGames_Impl "wap": the item shows, asks first, hands the URI to the platform and quits. */
public class MoreGamesTest {
	@Test
	public void wapMoreGamesRequestsTheUriThenQuits() throws Exception {
		StringBuffer messages = new StringBuffer();
		Message.addListener((level, title, text, thrown) -> messages.append(text));
		GameState game = GameHarness.startAtMainMenu("MoreGames_Impl: wap", "MoreGames_WAP_URI: http://localhost/more");
		assertArrayEquals(new int[] {35, 24, 31, 32, 39, 22}, (int[]) game.menuItems.peek());
		// Four downs from New game (35) reach More games, the fifth item.
		for (int i = 0; i < 4; i++) {
			GameHarness.action(Canvas.DOWN);
		}
		GameHarness.fire();
		GameHarness.waitForState(19);
		assertEquals(39, game.textAction);
		GameHarness.fire();
		GameHarness.waitFor("the platform request", () -> messages.indexOf("http://localhost/more") >= 0);
		GameHarness.waitForState(30);
	}
}
