/*
 * Checks the save format through reflection. saved() calls save<Section>State on the shared game
 * into a byte array, so a section's bytes, or the whole state with "", can be compared before
 * saving, after a reset and after loading. The first test saves from the pause menu and continues
 * from the main menu. The others compare section bytes and push altered records through the game's
 * record store. The tests run by name and depend on the state each one leaves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save and continue (the saved game's record store, version byte 21). One emulator per JVM: the tests share the
 * game started here in the first location; the first test (by name) ends at the main menu, where the others run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	/**
	 * Each name is spliced into "save" + name + "State". Each must match a public saver method, or
	 * getMethod throws.
	 */
	private static final String[] SECTIONS = {"Quest", "Dialog", "Inventory", "Map", "Minigame", "Upgrade", "Stats",
			"Profile", "LevelObjects", "Timer", "Location"};

	private static GameState game;

	@BeforeClass
	public static void start() throws Exception {
		game = GameHarness.playing();
	}

	/**
	 * Reads a private GameState field of the shared game by name, for state that has no public
	 * access.
	 */
	private static Object field(String name) throws Exception {
		Field f = GameState.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	/** The bytes one section saver writes ("" = the whole state). */
	private static byte[] saved(String section) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// getMethod finds only public methods, so every saver must be public and take a single
		// DataOutputStream.
		GameState.class.getMethod("save" + section + "State", DataOutputStream.class).invoke(game, new DataOutputStream(b));
		return b.toByteArray();
	}

	/** Pause, then the pause menu's fifth item (Main menu) and Yes. */
	private static void quitToMainMenu() {
		GameHarness.key(-6);
		for (int i = 0; i < 4; i++) {
			GameHarness.action(Canvas.DOWN);
		}
		GameHarness.fire();
		GameHarness.fire();
		GameHarness.waitForState(17);
	}

	@Test
	public void aPlayedGameSavedFromThePauseMenuContinuesAfterARestart() throws Exception {
		// played a little (the clock has run); in the pause menu (the clock stands): a quest taken, a stat changed,
		// an upgrade bought
		GameHarness.key(-6);
		GameHarness.waitFor("the pause menu", () -> game.gamePaused);
		game.questStatus[0] = 2;
		game.counters[0] = 77;
		game.upgradeOwned[0] = true;
		// Captured while paused, so the clock in the state equals the clock written by Save.
		byte[] state = saved("");
		// Save (second item): the record holds the version byte, then the state
		GameHarness.action(Canvas.DOWN);
		GameHarness.fire();
		GameHarness.waitFor("the save", () -> !game.gamePaused);
		DataInputStream in = GameUtil.openRecord(GameHarness.savedGameStore());
		assertEquals(21, in.readByte());
		// Everything after the version byte must match the captured state byte for byte.
		byte[] record = new byte[in.available()];
		in.readFully(record);
		assertArrayEquals(state, record);

		quitToMainMenu();
		// as at the next start: a fresh state, then the record read back; Continue (first item) resumes there
		game.resetState();
		game.loadSavedState();
		assertArrayEquals(state, saved(""));
		assertEquals(34, ((int[]) game.menuItems.peek())[0]);
		GameHarness.fire();
		GameHarness.waitForState(47);
		assertEquals(0, game.levelIndex);
		assertTrue(game.upgradeOwned[0]);

		quitToMainMenu();
	}

	@Test
	public void everySectionReadsBackWhatItsSaverWrote() throws Exception {
		// one value changed in each section, as playing changes them
		game.visitedFlags[1] = true;
		game.questStatus[0] = 3;
		((boolean[]) field("helpShown"))[0] = true;
		game.counters[0] = 77;
		((byte[]) field("nodeStates"))[0] = 2;
		game.actionCounts[0] = 5;
		game.upgradeOwned[0] = true;
		game.actionStats[0][0] = 9;
		game.playerName = "Robin";
		((int[][][]) field("savedLevelObjects"))[0] = new int[][] {{1, 2, 3}};
		// Moving the clock three hours makes the Timer section differ from its reset value too.
		GameState.currentTime += 3 * 3600000;
		game.levelIndex = 1;
		byte[][] before = new byte[SECTIONS.length][];
		for (int i = 0; i < SECTIONS.length; i++) {
			before[i] = saved(SECTIONS[i]);
		}
		byte[] whole = saved("");

		game.resetState();
		for (int i = 0; i < SECTIONS.length; i++) {
			// Each section must change on reset; otherwise the read-back check below would pass
			// even if nothing was loaded.
			assertFalse(SECTIONS[i] + " is reset", Arrays.equals(before[i], saved(SECTIONS[i])));
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(whole));
		game.loadState(in);
		// A loader that reads fewer bytes than the savers wrote leaves bytes available and fails
		// here.
		assertEquals("every byte read", 0, in.available());
		for (int i = 0; i < SECTIONS.length; i++) {
			assertArrayEquals(SECTIONS[i], before[i], saved(SECTIONS[i]));
		}
		assertArrayEquals(whole, saved(""));
	}

	/**
	 * Copies the bytes into a stream because GameUtil.writeRecord takes a ByteArrayOutputStream.
	 */
	private static void writeRecord(byte[] record) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(record, 0, record.length);
		GameUtil.writeRecord(GameHarness.savedGameStore(), b);
	}

	@Test
	public void recordOfAnotherVersionIsIgnoredAndOneThatFailsToReadResetsTheState() throws Exception {
		game.levelIndex = 1;
		game.saveState();
		DataInputStream in = GameUtil.openRecord(GameHarness.savedGameStore());
		byte[] record = new byte[in.available()];
		in.readFully(record);

		game.resetState();
		// With version 20 instead of 21 the record is ignored as a whole, so levelIndex stays at
		// the reset value 0.
		record[0] = 20;
		writeRecord(record);
		game.loadSavedState();
		assertEquals(0, game.levelIndex);
		// the record cut in the quest states: the visited locations read before them are reset again
		record[0] = 21;
		// Eight bytes are the version byte plus seven of state, so the read fails partway through,
		// and afterwards hasSavedGame is false.
		writeRecord(Arrays.copyOf(record, 8));
		game.loadSavedState();
		assertFalse(game.hasSavedGame());

		writeRecord(record);
		// The intact record still loads, bringing back level 1.
		game.loadSavedState();
		assertEquals(1, game.levelIndex);
	}
}
