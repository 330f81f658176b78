/*
 * Checks the beach's rules on one game shared by the class: the path finder on its cell map, the
 * needs panel toggle, need decay and the day/night clock. play() reaches the playing state once,
 * so both tests share a single clock and map. centre and cell convert between map cells and world
 * points through levelMap, which lets the tests name points by cell.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of a location: the path finder on the beach's map (cell (4, 13) solid), need decay, the clock. */
public class LocationRulesTest {
	static GameState game;

	@BeforeClass
	public static void play() throws Exception {
		game = GameHarness.playing();
		// the timed offer of quest 17 (30 s of play) would hold the clock: kept out (set while the journal is open)
		GameHarness.key(35);
		game.questTimer = Integer.MAX_VALUE;
		GameHarness.key(35);
	}

	static int[] centre(int cx, int cy) {
		int[] world = new int[3];
		// z is 0; toWorld fills world with the point for that cell.
		game.levelMap.toWorld(world, new int[] {cx, cy, 0});
		return world;
	}

	static int[] cell(int[] world) {
		int[] cell = new int[3];
		game.levelMap.toCell(cell, world);
		// Only x and y are kept, so a cell compares with Arrays.equals against a two-element
		// array.
		return new int[] {cell[0], cell[1]};
	}

	@Test
	public void pathFinder() {
		// Each row receives one waypoint; only its first three ints, the world point, are
		// compared.
		int[][] path = new int[50][5];
		// round the solid cell: the ends are the exact points asked for, the cells between 8-neighbours
		int[] from = {350000, 810000, 0};
		int[] to = {220000, 940000, 0};
		// findPath returns the number of points written, or -1 when there is no route.
		assertEquals(4, game.findPath(path, from, to));
		assertArrayEquals(from, Arrays.copyOf(path[0], 3));
		assertArrayEquals(to, Arrays.copyOf(path[3], 3));
		// Consecutive points are compared, so no waypoint lands on (4, 13) and no step skips a
		// cell.
		for (int i = 1; i < 4; i++) {
			int[] a = cell(path[i - 1]);
			int[] b = cell(path[i]);
			assertFalse(Arrays.equals(new int[] {4, 13}, b));
			assertTrue(Math.abs(a[0] - b[0]) <= 1 && Math.abs(a[1] - b[1]) <= 1);
		}
		// a free diagonal is walked straight
		assertEquals(4, game.findPath(path, centre(5, 12), centre(2, 9)));
		// no route to or from a solid cell, nor off the map; the same cell is a route of one point
		assertEquals(-1, game.findPath(path, centre(5, 12), centre(4, 13)));
		assertEquals(-1, game.findPath(path, centre(4, 13), centre(5, 12)));
		assertEquals(-1, game.findPath(path, centre(5, 12), centre(24, 3)));
		assertEquals(-1, game.findPath(path, centre(5, 12), new int[] {-1, 0, 0}));
		// from lies in cell (5, 12), so the route to that cell's centre is a single point.
		assertEquals(1, game.findPath(path, from, centre(5, 12)));
	}

	@Test
	public void needsFallAsGameTimeRunsAndNightFollowsDay() {
		// '*' shows and hides the needs panel
		GameHarness.key(42);
		GameHarness.waitFor("the needs panel", () -> 1 == game.hudMode);
		GameHarness.key(42);
		GameHarness.waitFor("the idle strip", () -> 0 == game.hudMode);

		int[] start = {game.needLevel(0), game.needLevel(1), game.needLevel(2), game.needLevel(3)};
		int day = GameState.currentDay;
		// a fast clock (10000 game ms a real one): at 23:00 the night and its cut-scene (5), at twice the day's pace
		GameState.phaseTimeScale = 10000;
		GameState.applyTimeScale();
		// The wait is on the night cut-scene (top action 10, scene 5), and the clock is checked
		// only after it.
		GameHarness.waitFor("the night", () -> 10 == game.getTopAction() && 5 == game.sceneIndex);
		assertEquals(23, GameState.currentHour);
		assertTrue(game.isNight());
		assertEquals(60, GameState.timeScale);
		assertEquals(day, GameState.currentDay);
		for (int n = 0; n < 4; n++) {
			assertTrue("need " + n + " fell", game.needLevel(n) < start[n]);
		}
		// need 0 falls by 2 a time
		assertEquals(0, (start[0] - game.needLevel(0)) % 2);

		// at 07:00 the day, its cut-scene (4) and the next date; the day's pace again. On the way needs fall under 25:
		// the reminder shows their low notice (4 s), which holds the needs panel open
		GameHarness.closeOverlays();
		// seen is sampled on every poll because the low notice lasts only 4 s and may be over by
		// the time day comes.
		boolean[] seen = {false};
		GameState.phaseTimeScale = 10000;
		GameState.applyTimeScale();
		GameHarness.waitFor("the day", () -> {
			for (int n = 0; n < 4; n++) {
				// All four must hold in the same poll: the notice's slot active, the need under
				// 25, hudMode 1 and hudToggle 0.
				seen[0] |= game.isSlotActive(game.needNotices[n][2]) && game.needLevel(n) < 25 && 1 == game.hudMode
						&& 0 == game.hudToggle;
			}
			return 10 == game.getTopAction() && 4 == game.sceneIndex;
		});
		assertEquals(7, GameState.currentHour);
		assertFalse(game.isNight());
		assertEquals(30, GameState.timeScale);
		// The date, unchanged at 23:00, has moved on by one at 07:00.
		assertEquals(day + 1, GameState.currentDay);
		assertTrue(seen[0]);
	}
}
