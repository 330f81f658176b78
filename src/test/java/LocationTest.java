/*
 * Walks the player on the beach through the real key path. steer nudges the cursor towards a
 * screen point, one short key hold at a time, until a condition holds. cursorCell and cellOf map
 * screen and world points to map cells. The test then checks the route the cursor previews, the
 * walk itself, the camera and the door to the camp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Playing a location. The beach (location 0) starts the player on cell (5, 12); cell (4, 13) is solid
 * (data/3-levels.txt), and the door to the camp stands at (259, 39) on screen.
 */
public class LocationTest {
	static int[] cursorCell(GameState game) {
		int[] world = new int[3];
		int[] cell = new int[3];
		// The cursor's screen point becomes a world point first, then a cell.
		GameState.toWorldPoint(game.cursorPos[0], game.cursorPos[1], world);
		game.levelMap.toCell(cell, world);
		return new int[] {cell[0], cell[1]};
	}

	static int[] cellOf(GameState game, int[] world) {
		int[] cell = new int[3];
		game.levelMap.toCell(cell, world);
		return new int[] {cell[0], cell[1]};
	}

	/** Holds a direction key until the cursor has moved (one frame or so), as a short press does. */
	static void nudge(GameState game, int action) {
		int x = game.cursorPos[0];
		int y = game.cursorPos[1];
		int code = game.getKeyCode(action);
		game.keyPressed(code);
		// Waiting for either coordinate to change makes each nudge one visible step however slow
		// the frames are; the 60 ms after release lets the game see the release.
		GameHarness.waitFor("the cursor to move", () -> x != game.cursorPos[0] || y != game.cursorPos[1]);
		game.keyReleased(code);
		GameHarness.sleep(60);
	}

	/** Moves the cursor with the direction keys towards a screen point until done() holds. */
	static void steer(GameState game, int x, int y, GameHarness.Condition done) throws Exception {
		// At most 80 nudges. A vertical distance over 3 pixels is closed first, then the
		// horizontal one. Example: cursor 10 pixels below and 20 left of the target gives UP until
		// within 3, then RIGHT. dx 0 gives LEFT, so done must stop the loop.
		for (int i = 0; i < 80 && !done.holds(); i++) {
			int dx = x - game.cursorPos[0];
			int dy = y - game.cursorPos[1];
			nudge(game, Math.abs(dy) > 3 ? (dy > 0 ? Canvas.DOWN : Canvas.UP) : (dx > 0 ? Canvas.RIGHT : Canvas.LEFT));
		}
		// Fails if 80 nudges did not make done hold.
		assertTrue(done.holds());
	}

	static void steerToCell(GameState game, int cx, int cy) throws Exception {
		int[] centre = new int[3];
		game.levelMap.toWorld(centre, new int[] {cx, cy, 0});
		steer(game, GameState.projectXArr(centre), GameState.projectYArr(centre),
				() -> Arrays.equals(new int[] {cx, cy}, cursorCell(game)));
	}

	@Test
	public void walkingAroundTheBlockedCellAndThroughTheDoor() throws Exception {
		GameState game = GameHarness.playing();
		assertEquals(0, game.levelIndex);
		assertTrue(Arrays.equals(new int[] {5, 12}, cellOf(game, game.player.position)));

		// on the solid cell the cursor shows that there is no route
		steerToCell(game, 4, 13);
		assertEquals(-1, game.pathLength);
		// cursorIcon is 1019 over the solid cell and 992 once a route exists. pathLength is the
		// route the cursor previews before any fire.
		assertEquals(1019, game.cursorIcon);

		// one cell further the route goes round it: 4 points where the straight line has 3
		steerToCell(game, 3, 14);
		assertEquals(4, game.pathLength);
		assertEquals(992, game.cursorIcon);
		GameHarness.fire();
		// Only waypoints 1 and 2 lie between the start point and the clicked point.
		for (int i = 1; i < 3; i++) {
			assertNotEquals("waypoint " + i, "[4, 13]", Arrays.toString(cellOf(game, game.pathPoints[i])));
		}
		GameHarness.waitFor("the walk to the clicked cell", () -> !game.player.isBusy()
				&& Arrays.equals(new int[] {3, 14}, cellOf(game, game.player.position)));
		// the camera follows: the player (now under the cursor) is in the middle of the view
		GameHarness.sleep(200);
		// The projected position minus the viewport origin is the player's screen point; it must
		// be within 2 pixels of (160, 120).
		assertEquals(160, GameState.projectXArr(game.player.position) - game.viewportX, 2);
		assertEquals(120, GameState.projectYArr(game.player.position) - game.viewportY, 2);

		// pointing at the door shows its icon; fire walks into it and on to the camp
		steer(game, 259, 39, () -> null != game.hoverSprite && 29 == game.hoverSprite.data.id);
		assertEquals(1823, game.cursorIcon);
		// The door's param, 1, is the same number as the levelIndex awaited below.
		assertEquals(1, game.hoverSprite.param);
		GameHarness.fire();
		// The wait ends only once the camp is loaded, state 47 is on and lockCount is back at 0.
		GameHarness.waitFor("the camp", () -> 1 == game.levelIndex && 47 == GameState.currentState && 0 == game.lockCount);
	}
}
