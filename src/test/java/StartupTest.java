/*
 * Starts the MIDlet with locale "xx-YY" and walks through start-up by keys: the language menu, the
 * loading screen, the sound prompt and the intro, ending at the main menu in state 17. The loading
 * screen passes too fast to poll, so a repaint listener on the emulator's display component checks
 * every frame drawn while state 16 is current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import org.junit.Test;

/** Start-up to the main menu, with a device locale that matches no language: the language menu, the loading screen. */
public class StartupTest {
	@Test
	public void languageMenuSoundPromptAndIntroLeadToTheMainMenu() throws Exception {
		GameState game = GameHarness.start("xx-YY");
		GameHarness.waitFor("the language menu", () -> game.languageNames != null && !game.languageChosen);
		assertEquals(2, game.languageNames.length);
		// the frames the emulator shows: once the texts are in, the loading screen (state 16), text 0 in white on black
		boolean[] loading = {false};
		// The display component is reachable only through J2SEDeviceDisplay's private context
		// field, read by reflection.
		Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
		context.setAccessible(true);
		DisplayComponent display = ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent();
		display.addDisplayRepaintListener(image -> {
			if (GameState.currentState == 16 && game.active) {
				int[] pixels = image.getData();
				int white = 0;
				int black = 0;
				// Alpha is masked off, and pure white and pure black pixels are counted. A frame
				// counts as loading when it has any white and more than half black, for example
				// over 38400 black pixels on a 240×320 frame.
				for (int rgb : pixels) {
					white += (rgb & 0xffffff) == 0xffffff ? 1 : 0;
					black += (rgb & 0xffffff) == 0 ? 1 : 0;
				}
				loading[0] |= white > 0 && black > pixels.length / 2;
			}
		});
		// DOWN moves to the second of the two languages, index 1, whose strings begin with "DE ".
		GameHarness.action(Canvas.DOWN);
		GameHarness.fire();
		GameHarness.waitForState(24);
		assertTrue("the loading screen shown", loading[0]);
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
