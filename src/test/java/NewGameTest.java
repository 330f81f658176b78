/*
 * Goes from the main menu through outfit, name entry and cut-scene to the first location. It
 * checks that the chosen outfit and the entered name end up on the player, in playerName and in
 * the quest texts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** New game -> outfit (25) -> name entry (20) -> cut-scene (26) -> the first location (47). */
public class NewGameTest {
	@Test
	public void outfitNameAndCutSceneLeadToThePlayerOnTheFirstLocation() throws Exception {
		GameState game = GameHarness.startAtMainMenu("Force-Locale: en");
		GameHarness.fire();
		GameHarness.waitForState(25);
		// every part the outfit screen offers is an animation set the sprites draw
		for (int[][][] look : game.animTable) {
			for (int[][] row : look) {
				for (int[] choice : row) {
					assertNotNull(game.findAnimation(choice[0], Sprite.ANIM_IDLE));
				}
			}
		}
		// row 1 (part slot 0): right offers the next part
		int part = game.playerLink.parts[0];
		GameHarness.action(Canvas.DOWN);
		GameHarness.action(Canvas.RIGHT);
		assertNotEquals(part, game.playerLink.parts[0]);
		// Cloned, so the later comparison is against this outfit and not against the live array.
		int[] outfit = game.playerLink.parts.clone();
		GameHarness.fire();
		GameHarness.waitForState(20);

		// the offered name is deleted; an empty name is not taken
		for (int i = game.getString(61).length(); i > 0; i--) {
			GameHarness.action(Canvas.LEFT);
		}
		GameHarness.fire();
		// The 300 ms give the game time to leave state 20 if it took the empty name; it must still
		// be there.
		GameHarness.sleep(300);
		assertEquals(20, GameState.currentState);
		// up cycles A, B; down takes B and starts A; fire takes A
		GameHarness.action(Canvas.UP);
		GameHarness.action(Canvas.UP);
		GameHarness.action(Canvas.DOWN);
		GameHarness.fire();
		GameHarness.waitForState(26);
		GameHarness.fire();
		GameHarness.waitForState(47);
		// the load ends (the in-game soft keys come on) and the first-visit boxes close
		GameHarness.closeOverlays();

		// the name where the save (saveProfileState) and the quest texts read it
		assertEquals("Ba", game.playerName);
		assertEquals("Bring a coconut, Ba.", game.getQuestText(1, 4));
		// the player wears the outfit and stands on the map
		assertArrayEquals(outfit, game.player.parts);
		assertTrue(game.objects.contains(game.player));
		// The position must lie within the map: mapWidth cells of cellWidth across, and mapHeight
		// cells of cellHeight down.
		assertTrue(game.player.position[0] >= 0 && game.player.position[0] < game.mapWidth * game.levelMap.cellWidth);
		assertTrue(game.player.position[1] >= 0 && game.player.position[1] < game.mapHeight * game.levelMap.cellHeight);
	}
}
