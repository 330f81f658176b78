/*
 * Builds a trigger block byte by byte, reads it into the beach with readLevelTriggers, and fires
 * the triggers by commands, run either on the game loop or by hand while paused. Each trigger's
 * script sets one bit of triggerFlags, so the tests tell from the bits which triggers fired. The
 * block read in @BeforeClass serves all three tests, and the triggers checked below fire once, so
 * each of their bits is checked once per run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the level triggers (each condition type), the delayed command queue with its cooldowns, and the
 * letterbox. A trigger block in the /Levels.bin layout is read into the beach's triggers; each trigger sets a bit of
 * triggerFlags (script op 24), so the bits show which fired.
 */
public class TriggerRulesTest {
	private static GameState game;

	/**
	 * A one-command script: count 1, op 24 with the mask 1 << bit, then a mode byte. Mode 2 is
	 * written for the first trigger, the one commented as toggling, and mode 1 for the rest.
	 */
	private static void setBit(DataOutputStream o, int bit, int mode) throws IOException {
		o.writeShort(1);
		o.writeByte(24);
		o.writeInt(1 << bit);
		o.writeByte(mode);
	}

	/**
	 * Condition type 2: a command's type and its two int values, which must match exactly.
	 */
	private static void command(DataOutputStream o, int type, int a, int b) throws IOException {
		o.writeByte(2);
		o.writeByte(type);
		o.writeInt(a);
		o.writeInt(b);
	}

	/**
	 * An area condition of the given type: the shorts 196 and 20, the bytes 10 and 10, then the
	 * object and excluded ids as single bytes.
	 */
	private static void area(DataOutputStream o, int type, int object, int excluded) throws IOException {
		o.writeByte(type);
		o.writeShort(196);
		o.writeShort(20);
		o.write(new byte[] {10, 10, (byte) object, (byte) excluded});
	}

	@BeforeClass
	public static void readLevelTriggers() throws Exception {
		game = GameHarness.playing();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		// The leading count matches the ten triggers written below.
		o.writeByte(10);
		o.writeByte(1); // always: run by command 46 naming type 1; toggles bit 0
		setBit(o, 0, 2);
		command(o, 77, 1, 2);
		setBit(o, 1, 1);
		o.write(new byte[] {3, 1, 4}); // the hut (object 4) present
		setBit(o, 2, 1);
		o.write(new byte[] {3, 2, 4, 9}); // the hut and an absent object 9
		setBit(o, 3, 1);
		area(o, 4, 255, 0); // any object but the player enters
		setBit(o, 4, 1);
		area(o, 5, 2, 254); // the friend leaves
		setBit(o, 5, 1);
		o.writeByte(6); // mask: bits 0 and 1
		o.writeInt(3);
		setBit(o, 6, 1);
		command(o, 5, 1, 0); // cooldown 1 ran out
		setBit(o, 7, 1);
		command(o, 9, 5, 0); // the letterbox with text 5 closed
		setBit(o, 8, 1);
		command(o, 78, 0, 0); // queues command 27 (pendingEvent = 7) with a delay of 100
		o.writeShort(1);
		o.writeByte(11);
		o.writeInt(100);
		o.write(new byte[] {(byte) 255, 27});
		o.writeInt(7);
		o.writeInt(0);
		// read while paused, so the game loop does not check triggers meanwhile
		GameHarness.key(-6);
		game.readLevelTriggers(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// Fire chooses the pause menu's first item, which resumes the game.
		GameHarness.fire();
		assertTrue(!game.gamePaused);
	}

	/** Runs a command on the game loop (as the scripts do, through the command queue) and waits until it is done. */
	private static void run(int object, int type, int a, int b) {
		// Queues the command with no delay, then polls from the test thread until the loop has
		// emptied the queue.
		game.queueCommand(0, object, type, a, b);
		GameHarness.waitFor("the command", () -> game.commandQueue.size == 0);
	}

	private static boolean bit(int n) {
		return 0 != (game.triggerFlags & 1 << n);
	}

	@Test
	public void eachConditionTypeFiresItsTriggerOnce() {
		run(-1, 77, 1, 3);
		// The mask 0x7F looks only at bits 0 to 6, the bits set by the first seven triggers.
		assertEquals("a command fires only the trigger with its exact type and values", 0, game.triggerFlags & 0x7F);
		run(-1, 46, 1, 0);
		run(-1, 46, 1, 0);
		assertEquals("fired once: the second run does not toggle the bit back", 1, game.triggerFlags & 0x7F);
		run(-1, 77, 1, 2);
		// 0x43 is bits 0, 1 and 6. The command trigger sets bit 1, and the mask trigger, which
		// watches value 3 (bits 0 and 1), then sets bit 6.
		assertEquals("the mask trigger fires once both its bits are set", 0x43, game.triggerFlags & 0x7F);

		// objects present: checked again when an object is registered (the hut removed and spawned again)
		run(-1, 0, 4, 0);
		run(-1, 7, 4, 0);
		GameHarness.waitFor("the hut's trigger", () -> bit(2));
		assertTrue(!bit(3));

		// areas: the player (excluded) walks in; the friend walks in, then out
		run(0, 2, 206, 22);
		assertTrue(!bit(4));
		run(2, 2, 206, 24);
		assertTrue(bit(4) && !bit(5));
		run(2, 2, 180, 20);
		assertTrue(bit(5));
	}

	@Test
	public void queuedCommandsWaitTheirDelayRetryUntilDoneAndCooldownsFireOnce() {
		GameHarness.key(-6); // paused: only this test runs the queue
		try {
			game.dispatchCommand(-1, 78, 0, 0);
			// Calling updateCommands directly counts time by hand: pendingEvent is still -1 after
			// 120 and is 7 after 180.
			game.updateCommands(60);
			game.updateCommands(60);
			assertEquals(-1, game.pendingEvent);
			game.updateCommands(60);
			assertEquals(7, game.pendingEvent);

			// the friend's wait for its timer returns false and stays queued; a missing object's command is dropped
			game.queueCommand(0, 2, 11, 500, 0);
			game.queueCommand(0, 2, 12, 0, 0);
			game.queueCommand(0, 99, 1, 0, 0);
			game.updateCommands(40);
			assertEquals(5, game.commandQueue.size);
			// Dispatching the friend's timer command ends its wait, so the next update empties the
			// queue.
			game.dispatchCommand(2, 11, 0, 0);
			game.updateCommands(40);
			assertEquals(0, game.commandQueue.size);

			// Cooldown 1 of 100 has not run out after 60 but has after 120, which fires the type 5
			// trigger and bit 7.
			game.dispatchCommand(-1, 8, 1, 100);
			game.updateCommands(60);
			assertTrue(!bit(7));
			game.updateCommands(60);
			assertTrue(bit(7));
			game.dispatchCommand(-1, 79, 0, 0);
			game.updateCommands(60);
			assertEquals("not again", 79, game.commandArgs[2]);
		} finally {
			// Runs even when an assertion fails, so the next test finds the game running: command
			// 27 with -1, then fire on the pause menu's first item.
			game.dispatchCommand(-1, 27, -1, 0);
			GameHarness.fire();
		}
	}

	@Test
	public void theLetterboxHidesTheSoftKeysAndFreezesTheClockUntilItsBarsAreOutAndTheCameraLocks() {
		run(-1, 48, 5, 0);
		assertEquals(-1, GameUtil.softKeys[1]);
		long time = GameState.currentTime;
		// The bars are fully in at height 27. The clock is compared to show it stood still while
		// they moved.
		GameHarness.waitFor("the bars in", () -> game.popupHeight == 27);
		assertEquals(time, GameState.currentTime);
		run(-1, 50, 0, 0);
		GameHarness.waitFor("the bars out", () -> !game.isPopupOpen());
		assertEquals(17, GameUtil.softKeys[1]);
		GameHarness.waitFor("its end reported as command (9, text, 0)", () -> bit(8));
		GameHarness.waitFor("the clock", () -> GameState.currentTime > time);

		// the camera locked on a grid point (command 25) until command 26 frees it to follow the player again
		int x = GameState.toWorldX(140, -40);
		run(-1, 25, 140, -40);
		GameHarness.sleep(200);
		assertEquals(x, game.focusX);
		run(-1, 26, 0, 0);
		GameHarness.waitFor("the camera following", () -> game.focusX != x);
	}
}
