/*
 * Walks the travel map. openMap() goes through the soft-key popup, mapCursor() reads the private
 * cursor, and arriveIn() waits for a location to finish loading. A single test checks the map
 * before and after command 42 unlocks the camp and command 41 takes the player there, so each step
 * relies on the one before.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The soft-key popup (overlay 6) opens the travel map (7); travelling lands in the other location. Map nodes
 * (data): 0 the beach (location 0), 1 hidden for good, 2 the camp (location 1, hidden until unlocked); 0 and 2 are
 * linked through 1.
 */
public class TravelTest {
	/**
	 * Reads the private mapCursor of the running game by reflection, as the index of the
	 * highlighted map node.
	 */
	private static int mapCursor() throws Exception {
		Field f = GameState.class.getDeclaredField("mapCursor");
		f.setAccessible(true);
		return f.getInt(GameState.instance);
	}

	/** Right soft key, then the popup's first option (the map). */
	private static void openMap() {
		GameHarness.key(-7);
		assertEquals(6, GameState.instance.getTopAction());
		GameHarness.fire();
		assertEquals(7, GameState.instance.getTopAction());
	}

	/**
	 * Waits for the level index, state 47 and no locks, then closes any overlays the arrival
	 * opened so later keys reach the popup.
	 */
	private static void arriveIn(int location) {
		GameHarness.waitFor("location " + location, () -> GameState.instance.levelIndex == location
				&& GameState.currentState == 47 && GameState.instance.lockCount == 0);
		GameHarness.closeOverlays();
	}

	@Test
	public void nodeRulesAndTravellingBackToAVisitedLocation() throws Exception {
		GameState game = GameHarness.playing();
		openMap();
		// nothing but hidden nodes to the right: the cursor stays; fire on the current location closes the map
		GameHarness.action(Canvas.RIGHT);
		assertEquals(0, mapCursor());
		GameHarness.fire();
		assertEquals(-1, game.getTopAction());

		// unlocked (the beach door's command 42), the camp is known but not reachable: fire shows the help text
		game.dispatchCommand(-1, 42, 1, 0);
		openMap();
		GameHarness.action(Canvas.RIGHT);
		// RIGHT goes from node 0 straight to node 2, because node 1 stays hidden.
		assertEquals("the hidden node is passed over", 2, mapCursor());
		GameHarness.fire();
		// Fire on a known but unreachable node opens overlay 0 over the map. The next fire closes
		// it and returns to map 7, with the location unchanged.
		assertEquals(0, game.getTopAction());
		GameHarness.fire();
		assertEquals(7, game.getTopAction());
		assertEquals(0, game.levelIndex);
		// Back closes the map, and the popup's Back closes the popup
		GameHarness.key(-7);
		assertEquals(-1, game.getTopAction());
		// With the map closed, the first press opens the popup again and the second closes it.
		GameHarness.key(-7);
		GameHarness.key(-7);
		assertEquals(-1, game.getTopAction());

		// the door's travel (command 41) reaches the camp, whose node is then reachable: the map takes the
		// player back to the beach
		game.dispatchCommand(-1, 41, 1, 0);
		arriveIn(1);
		openMap();
		assertEquals("the map opens on the current location", 2, mapCursor());
		GameHarness.action(Canvas.LEFT);
		assertEquals(0, mapCursor());
		GameHarness.fire();
		arriveIn(0);
	}
}
