/*
 * Plays the beach's first visit and the trip to the camp, recording every overlay that opens, then
 * uses the camp's drum. Reflection reads private help and trigger tables: helpEntry() gives the
 * open help entry, and fired() gives the fired flag of a trigger type. NAME_ASCENDING runs the
 * entering test first, so the drum test starts in the camp; run alone, it starts a game and walks
 * there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level triggers and what their scripts open. The beach (data/3-levels.txt LEVEL0): the first visit (command
 * 34) opens help text 1 and the cup game's message box; the friend being present (type 3) opens help entry 22 (two
 * pages, shown once); the door's area (type 4) leads to the camp, whose first visit activates quest 29 and with it
 * cut-scene 8. The camp's drum (LEVEL1): fire on it walks up to it, which plays a scene in the letterbox with no menu
 * under it, then opens help entry 16; then fire on it opens its menu.
 * One game serves both tests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TriggerTest {
	private static GameState game;

	private static Object field(String name) throws Exception {
		Field f = GameState.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(GameState.instance);
	}

	/** The entry id of the open help box. */
	private static int helpEntry() throws Exception {
		// Indexes helpEntries by the private selected index and returns column 0 of that row.
		return ((int[][]) field("helpEntries"))[(Integer) field("selected")][0];
	}

	/** The fired flag of the level's first trigger of this type. */
	private static int fired(int type) throws Exception {
		// triggerOffsets holds where each trigger starts in triggerData; there the first value is
		// the condition type and the next the fired flag. The scan stops at the first trigger of
		// the type and runs past the end if there is none.
		DrawQueue headers = (DrawQueue) field("triggerOffsets");
		int[] data = ((DrawQueue) field("triggerData")).data;
		int i = 0;
		while (data[headers.data[i]] != type) {
			i++;
		}
		return data[headers.data[i] + 1];
	}

	@Test
	public void enteringTheBeachAndTheCampFiresTheirTriggers() throws Exception {
		game = GameHarness.newGame();
		// each fire turns a page or closes a box: help boxes are listed as 100 + entry
		List<Integer> shown = new ArrayList<>();
		GameHarness.waitFor("the beach's boxes", () -> {
			int top = game.getTopAction();
			if (top != -1) {
				// Each fire is recorded, so entry 22's two pages appear as 122 twice. The list is
				// sorted because the order of the boxes is not checked.
				shown.add(top == 0 ? 100 + helpEntry() : top);
				GameHarness.fire();
			}
			return top == -1 && shown.size() >= 4;
		});
		Collections.sort(shown);
		assertEquals(Arrays.asList(8, 101, 122, 122), shown);

		// the player walks into the door's area: the camp, whose cut-scene (3 s of frames) fire skips
		game.dispatchCommand(0, 2, 260, 40);
		GameHarness.waitFor("the camp's cut-scene", () -> game.levelIndex == 1 && game.getTopAction() == 10);
		long start = System.currentTimeMillis();
		GameHarness.fire();
		GameHarness.waitFor("the cut-scene skipped", () -> game.getTopAction() != 10);
		// Under 1500 ms shows the fire skipped the scene instead of waiting out its 3 seconds.
		assertTrue(System.currentTimeMillis() - start < 1500);
		GameHarness.closeOverlays();

		// back through the camp's exit: the friend's trigger fires again, but entry 22 was seen
		game.dispatchCommand(0, 2, 140, 40);
		GameHarness.waitFor("the beach", () -> game.levelIndex == 0 && GameState.currentState == 47 && game.lockCount == 0
				&& fired(3) == 1);
		// The extra second lets a help box that would open late show up before the check.
		GameHarness.sleep(1000);
		assertEquals(-1, game.getTopAction());
	}

	@Test
	public void fireOnTheCampsDrumPlaysItsLetterboxSceneBeforeItsMenu() throws Exception {
		if (game == null) {
			game = GameHarness.playing();
		}
		// Run alone, the test walks the player into the door's area to reach the camp first.
		if (game.levelIndex != 1) {
			game.dispatchCommand(0, 2, 260, 40);
			GameHarness.waitFor("the camp", () -> game.levelIndex == 1 && GameState.currentState == 47 && game.lockCount == 0);
			GameHarness.closeOverlays();
		}
		// fire on the drum: the walk enters its area, the bars in (soft keys hidden), the camera on the drum
		GameHarness.clickOn(20);
		GameHarness.waitFor("the letterbox", () -> game.isPopupOpen() && GameUtil.softKeys[1] == -1);
		assertEquals(716, game.popupTextId);
		GameHarness.waitFor("the camera on the drum", () -> game.focusX == GameState.toWorldX(170, 60));
		// the walk ends at the drum under the bars: no menu, and fire takes nothing
		GameHarness.waitFor("the walk's end", () -> !game.player.isBusy());
		// Fire at the end of the walk, with the bars still in, must leave activeAction null.
		GameHarness.fire();
		assertNull(game.activeAction);
		assertTrue(game.isPopupOpen());
		// then out, and the scene's help box
		GameHarness.waitFor("the help box", () -> game.getTopAction() == 0);
		assertTrue(!game.isPopupOpen());
		assertNull(game.activeAction);
		assertEquals(16, helpEntry());
		GameHarness.closeOverlays();

		// now fire on the drum opens its menu, and Get plays the rhythm strip (after its help box)
		GameHarness.chooseOption(20, 128);
		// Fires through the drum's help box until overlay 3, the strip, is on top.
		GameHarness.waitFor("the rhythm strip", () -> {
			if (game.getTopAction() == 0) {
				GameHarness.fire();
			}
			return game.getTopAction() == 3;
		});
	}
}
