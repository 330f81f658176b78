/*
 * Runs the MIDlet inside MicroEmulator's headless launcher and drives it with the same key events
 * a player sends, polling the game's fields for each expected result. start writes a temporary JAD
 * and boots the emulator. startAtMainMenu, newGame and playing chain fire presses and state waits
 * on top of it to reach later points of play. Every helper reads GameState.instance, so start must
 * have run first in the JVM. waitFor is the single polling primitive behind hold, closeOverlays,
 * openActionMenu and the state waits, and every key press goes through key with its 120 ms pauses.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode (one game per test JVM: surefire forks a JVM per
 * test class) and drives it with key presses, the way a player does.
 */
public final class GameHarness {
	private GameHarness() {
	}

	/** Starts the game with the given device locale and extra JAD properties ("Name: value"). */
	public static GameState start(String locale, String... properties) throws IOException {
		// The JAD goes to a temp file because --propertiesjad is given a path; it is deleted when
		// the JVM exits.
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		try (FileWriter w = new FileWriter(jad)) {
			// Six fixed lines name the MIDlet class and its profile; the caller's properties are
			// appended after them, one per line.
			for (String line : new String[] {"MIDlet-Name: Game", "MIDlet-Vendor: Developers", "MIDlet-Version: 1.0.0",
					"MIDlet-1: Game,,GameMIDlet", "MicroEdition-Profile: MIDP-2.0", "MicroEdition-Configuration: CLDC-1.1"}) {
				w.write(line + "\n");
			}
			for (String p : properties) {
				w.write(p + "\n");
			}
		}
		// Both system properties are set before Headless.main, so they are already in place while
		// the emulator starts.
		System.setProperty("java.awt.headless", "true");
		System.setProperty("microedition.locale", locale);
		// --rms memory keeps record stores in memory, so each forked JVM begins with no saved game
		// and no settings.
		Headless.main(new String[] {"--rms", "memory", "--device", "emulator/device.xml", "--appclassloader", "system",
				"GameMIDlet", "--propertiesjad", jad.getPath()});
		// The game sets GameState.instance itself, so the harness polls until the canvas exists
		// instead of reading it right after start-up.
		waitFor("the game canvas", () -> GameState.instance != null);
		return GameState.instance;
	}

	/** Starts the game in English (device locale en-GB) and takes it to the main menu: music off, intro skipped. */
	public static GameState startAtMainMenu(String... properties) throws IOException {
		GameState game = start("en-GB", properties);
		// The first fire, at state 24, leaves music off, as ForcedLocaleTest checks. The second,
		// at state 23, skips the intro to the main menu (17).
		waitForState(24);
		fire();
		waitForState(23);
		fire();
		waitForState(17);
		return game;
	}

	/**
	 * Starts the game with Force-Locale en and plays main menu -> New game -> outfit (as offered) -> name entry (the
	 * name as offered) -> cut-scene (skipped) -> the first location: returns once state 47 is on.
	 */
	public static GameState newGame() throws IOException {
		// Force-Locale en pins the texts, so the offered name and the message strings that other
		// tests compare are the English ones.
		GameState game = startAtMainMenu("Force-Locale: en");
		// Each fire accepts the current screen's default: New game, the outfit as offered, the
		// name as offered, then the skipped cut-scene.
		fire();
		waitForState(25);
		fire();
		waitForState(20);
		fire();
		waitForState(26);
		fire();
		waitForState(47);
		return game;
	}

	/**
	 * newGame(), then closes the first location's first-visit boxes (help text, cup game message) with fire: returns
	 * once no overlay has been open for a second and the in-game soft keys (15 menu, 17 journal) are on.
	 */
	public static GameState playing() throws IOException {
		GameState game = newGame();
		closeOverlays();
		return game;
	}

	/** Presses fire until no overlay has been open for a second and the in-game soft keys are on. */
	public static void closeOverlays() {
		GameState game = GameState.instance;
		// calm is a one-element array so the lambda can reset it. It holds the time of the last
		// fire, so the condition needs a full second with no overlay, which also catches boxes
		// that open just after others close.
		long[] calm = {System.currentTimeMillis()};
		waitFor("the overlays closed", () -> {
			if (game.getTopAction() != -1) {
				fire();
				calm[0] = System.currentTimeMillis();
			}
			// softKeys[1] at 17 (journal) shows that the in-game soft keys are on.
			return game.getTopAction() == -1 && GameUtil.softKeys[1] == 17 && System.currentTimeMillis() - calm[0] > 1000;
		});
	}

	/** clickOn(type): the player walks there; returns the sprite once its action menu is open. */
	public static Sprite openActionMenu(int type) {
		GameState game = GameState.instance;
		Sprite sprite = clickOn(type);
		waitFor("the action menu", () -> game.activeAction == sprite && game.menuState == 1);
		return sprite;
	}

	/**
	 * Holds the direction keys to put the walk cursor on the location's sprite of the given object type and presses
	 * fire.
	 */
	public static Sprite clickOn(int type) {
		GameState game = GameState.instance;
		Sprite s = null;
		// There is no break, so with several sprites of the type the last one in objects is taken.
		// The type must be present on the location.
		for (int i = 0; i < game.objects.size(); i++) {
			if (((Sprite) game.objects.elementAt(i)).data.id == type) {
				s = (Sprite) game.objects.elementAt(i);
			}
		}
		int x = GameState.projectXArr(s.position);
		int y = GameState.projectYArr(s.position);
		Sprite sprite = s;
		// side fixes the direction once, and side * (x - cursor) < 6 holds as soon as the cursor
		// is within 6 pixels of the sprite or has passed it. Example: sprite at x 200 and cursor
		// at 150 give side 1, and RIGHT is held until the cursor x exceeds 194.
		int side = x < game.cursorPos[0] ? -1 : 1;
		hold(side < 0 ? Canvas.LEFT : Canvas.RIGHT, () -> side * (x - game.cursorPos[0]) < 6);
		// The vertical hold stops only when the game reports this very sprite under the cursor,
		// not at a coordinate.
		hold(y < game.cursorPos[1] ? Canvas.UP : Canvas.DOWN, () -> game.hoverSprite == sprite);
		fire();
		return s;
	}

	/**
	 * openActionMenu(type), then Respond if the menu offers that (its stage played), then the main option of the given
	 * text id (128 Get, 129 Touch, ...) chosen with the direction keys and fire.
	 */
	public static void chooseOption(int type, int option) {
		GameState game = GameState.instance;
		openActionMenu(type);
		// Option 133 is Respond. When it comes first it is fired, and its stage is waited out
		// (menuState 3, then back to 1) before the main options are searched.
		if (133 == GameState.optionList[0]) {
			fire();
			waitFor("Respond's stage", () -> game.menuState == 3);
			waitFor("the main options", () -> game.menuState == 1);
		}
		// cells: 0 on top, 1 right of Back, 2 left of it, 3 and on below it
		int i = 0;
		// The search stops at the last main option when the id is absent, so a missing option is
		// caught by the check below rather than by an index error.
		while (i < game.mainOptionCount - 1 && GameState.optionList[i] != option) {
			i++;
		}
		if (i > 0) {
			// Index 0 needs no move, and 1 and 2 are one DOWN then sideways. Index 3 is two DOWNs,
			// and each higher index adds one more. Example: i = 4 gives DOWN, DOWN, then one DOWN
			// from the loop.
			action(Canvas.DOWN);
			action(1 == i ? Canvas.RIGHT : 2 == i ? Canvas.LEFT : Canvas.DOWN);
		}
		for (int k = 3; k < i; k++) {
			action(Canvas.DOWN);
		}
		// selectedMainOption is what the game itself selected, so a wrong cell map fails here
		// instead of choosing another option.
		if (option != GameState.optionList[game.selectedMainOption]) {
			throw new AssertionError("option " + option + " not chosen");
		}
		fire();
	}

	/** The name of the saved game's record store, found as a user of the record store finds it: the one besides the settings. */
	public static String savedGameStore() {
		// listRecordStores gives null when no store exists. With no store, or only settings, this
		// fails.
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (!names[i].equals("settings")) {
				return names[i];
			}
		}
		throw new AssertionError("no saved game's record store");
	}

	/** Holds the key of a game action down until the condition holds. */
	public static void hold(int gameAction, Condition c) {
		// The key stays down while waitFor polls, so the game sees a held key. finally releases it
		// even on timeout, then leaves 120 ms for the game loop.
		int code = GameState.instance.getKeyCode(gameAction);
		GameState.instance.keyPressed(code);
		try {
			waitFor("key " + code + " held", c);
		} finally {
			GameState.instance.keyReleased(code);
			sleep(120);
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to 20 s for the condition, failing with its description. */
	public static void waitFor(String what, Condition c) {
		// An exception from the condition counts as not holding yet, and the last one becomes the
		// failure's cause.
		long end = System.currentTimeMillis() + 20000;
		Throwable last = null;
		while (System.currentTimeMillis() < end) {
			try {
				if (c.holds()) {
					return;
				}
			} catch (Throwable t) {
				last = t;
			}
			sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what, last);
	}

	/** Waits for the game to be in the given state (GameState.currentState holds the current state id). */
	public static void waitForState(int state) {
		// currentState is static, so this needs no instance.
		waitFor("state " + state, () -> GameState.currentState == state);
	}

	/** Presses and releases a raw key code, leaving the game loop a few frames to see it. */
	public static void key(int code) {
		// The two 120 ms pauses let the game loop see the press and the release in separate
		// frames.
		GameState game = GameState.instance;
		game.keyPressed(code);
		sleep(120);
		game.keyReleased(code);
		sleep(120);
	}

	/** Presses the key mapped to a Canvas game action (UP, DOWN, LEFT, RIGHT, FIRE). */
	public static void action(int gameAction) {
		key(GameState.instance.getKeyCode(gameAction));
	}

	public static void fire() {
		action(Canvas.FIRE);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is restored rather than swallowed; the sleep just ends early.
			Thread.currentThread().interrupt();
		}
	}
}
