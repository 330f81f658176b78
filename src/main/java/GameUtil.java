/*
 * Runs the engine under GameState. It is a Canvas whose run() loop paces frames at about 40 ms:
 * per frame it latches keys, passes the presses to handleKey, calls tick and refreshState, then
 * paints through render and paintHud. Key events arrive on the event thread into pending buffers
 * under keyLock and are copied to per-frame buffers at each frame start, so every query within a
 * frame sees the same presses. Resources come from /idx.all offsets and /bin.all tables of image
 * sizes, hotspots, frame tables and strings, with images created per group as grey boxes. Settings
 * live in record 1 of the "settings" store, and sound calls only record a play state. Static
 * helpers for 16.16 fixed point, text layout and rectangles serve the rest of the game.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Engine base of GameState: the canvas, the game loop and key state, resources, text, record
 * store, sound flags, fixed-point maths. GameState is its only subclass; the loop calls it
 * directly.
 */
public class GameUtil extends Canvas implements Runnable {
	/**
	 * Set by the constructor; quitApp() and vibrate() go through it, so a GameUtil must exist
	 * before they are called.
	 */
	public static MIDlet midlet;
	/**
	 * The latest constructed instance. openStream() loads resources through its class, and
	 * quitApp() stops its loop.
	 */
	private static GameUtil canvas;
	/**
	 * Fixed at 320 by 240. paint() clears the screen, centres the scene background and sizes the
	 * loader bar by these values, not by the canvas size the device reports.
	 */
	public static int screenWidth = 320;
	public static int screenHeight = 240;

	/** Real time in ms at the start of the current frame. */
	public static long currentTime;
	/**
	 * Set once by initialize() from the same clock reading as currentTime.
	 */
	public static long startTime;
	/** Real ms gathered since the last frame; the next frame's dt. Loading sets it to 0. */
	public long elapsedTime;
	/** Frames of the input block left; input is ignored while it is not 0. */
	public int inputBlockFrames;
	/**
	 * A non-zero value makes the next paint() clear the whole screen to black, after which paint()
	 * sets it back to 0.
	 */
	public static int refreshMode;
	public int softKeyMode;
	/** Image drawn under everything (cut-scene background), -1 for none. */
	public int sceneBackground = -1;

	/**
	 * Cleared by shutdown(); the loop then finishes its current frame and stops.
	 */
	private boolean running;
	/**
	 * paint() draws nothing until loadResources() sets this, except for the forced paints of
	 * repaintNow() and serviceFrame().
	 */
	private boolean ready;
	/**
	 * True only around the repaint and serviceRepaints pair in repaintNow() and serviceFrame(),
	 * which lets paint() draw before ready is set.
	 */
	private boolean servicing;
	/**
	 * Clock of the last frame start or forced paint; the gap to the next reading is added to
	 * elapsedTime.
	 */
	private long lastFrame;
	/**
	 * Target frame length; the loop sleeps for whatever is left of it after the frame's work.
	 */
	private static final int FRAME_MS = 40;

	/**
	 * Both are stored in statics, so the static methods only reach the latest instance.
	 */
	public GameUtil(MIDlet m) {
		midlet = m;
		canvas = this;
	}

	// ------------------------------------------------------------------ lifecycle and loop

	/**
	 * The game loop: initialize() once, then per frame the key presses of the frame go to
	 * handleKey(keyCode) one by one, then tick(dt), refreshState(dt), and a repaint.
	 */
	public void run() {
		// An IOException while initializing ends the thread as a RuntimeException, and the loop
		// never starts.
		try {
			initialize();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		running = true;
		// The loop calls GameState methods directly, so a subclass other than GameState would
		// throw ClassCastException here.
		GameState game = (GameState) this;
		lastFrame = System.currentTimeMillis();
		while (running) {
			long start = System.currentTimeMillis();
			// Adds the real time since the last frame to whatever repaintNow() added in between,
			// so dt covers both.
			elapsedTime += start - lastFrame;
			lastFrame = start;
			currentTime = start;
			// Example: a frame that starts 55 ms after the previous one gets dt 55, and the next
			// frame starts counting again from 0.
			int dt = (int) elapsedTime;
			elapsedTime = 0;
			if (inputBlockFrames > 0) {
				inputBlockFrames--;
			}
			// The loader bar moves one step per frame toward loaderTarget, so a gap of 1000 takes
			// 1000 frames.
			if (loaderValue < loaderTarget) {
				loaderValue++;
			}
			// Takes the presses buffered by the event thread, so handleKey, tick and every
			// isKeyPressed call in this frame see one fixed set.
			int n = latchKeys();
			// Stops handing out presses as soon as a handler calls shutdown().
			for (int i = 0; i < n && running; i++) {
				game.handleKey(frameCodes[i]);
			}
			// tick() runs before refreshState(), both with the same dt. serviceRepaints() then
			// waits until the paint is done, so the next frame never overlaps it.
			game.tick(dt);
			game.refreshState(dt);
			repaint();
			serviceRepaints();
			// Example: work that took 30 ms leaves a 10 ms sleep, while work over 40 ms still
			// sleeps 1 ms, giving the event thread a turn.
			long wait = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Engine part of GameState.initialize: reads the settings record. */
	public void initialize() throws IOException {
		// currentTime is set here too, so code running before the first frame already sees a valid
		// time.
		startTime = currentTime = System.currentTimeMillis();
		// Without a settings record the defaults stay: music on, vibration on and language -1.
		DataInputStream in = openRecord(SETTINGS);
		if (in != null) {
			musicEnabled = in.readBoolean();
			vibrationEnabled = in.readBoolean();
			// Read as a signed byte, so a stored -1 comes back as -1.
			languageIndex = in.readByte();
			in.close();
		}
	}

	/**
	 * Picks the language (initLanguage, which may wait on the language menu), loads its texts
	 * and keeps the choice in the settings.
	 */
	public void loadResources() throws IOException {
		((GameState) this).initLanguage();
		// the texts are in: from here the screen of the current state (16, loading) is painted
		ready = true;
		// Paints at once from the calling thread instead of waiting for a loop frame; the time it
		// takes is counted into the next dt.
		repaintNow();
		// Stores the language picked by initLanguage() together with the current music and
		// vibration flags.
		saveSettings();
	}

	public void initScreen() {
		// With refreshMode 1 the next paint clears the whole screen.
		setFullScreenMode(true);
		refreshMode = 1;
	}

	public void shutdown() {
		running = false;
	}

	/**
	 * Forgets buffered and held keys, so a key held while the canvas was hidden does not stay
	 * down.
	 */
	public void onHide() {
		clearKeys(true);
	}

	protected void hideNotify() {
		onHide();
	}

	/** Per-state engine fields, reset on every state change. */
	public void resetFields() {
		// The input block ends at once when the state changes.
		inputBlockFrames = 0;
		softKeyMode = 0;
		// Drops every pair saved by setSoftKeys, so a later restoreSoftKeys() gives -1 for both
		// labels.
		savedSoftKeyCount = 0;
		sceneBackground = -1;
	}

	/** Undoes a cut-scene's engine setup. */
	public void resetSceneGraphics() {
		// Unlike initGraphics(), this leaves nightMode as it was.
		sceneBackground = -1;
		layers.removeAllElements();
		currentPalette = -1;
		tint = -1;
	}

	/**
	 * Jumps the loader bar to its target, hides it and clears the screen on the next paint.
	 */
	public void completeLoading() {
		loading = false;
		loaderOn = false;
		loaderValue = loaderTarget;
		refreshMode = 1;
	}

	/**
	 * Stops the loop after its current frame and tells the host to destroy the MIDlet.
	 */
	public static void quitApp() {
		canvas.shutdown();
		midlet.notifyDestroyed();
	}

	/**
	 * Resets the palette, tint, day colours and open layers.
	 */
	public static void initGraphics() {
		currentPalette = -1;
		tint = -1;
		nightMode = false;
		layers.removeAllElements();
	}

	public static void initKeys() {
		clearKeys(true);
	}

	/** Script event 22: 0 day colours, 1 night colours, anything else a full repaint. */
	public static void applyGlobalEvent(int event) {
		// Both colour modes also force a full repaint through refreshMode.
		if (event == 0) {
			enterDayMode();
		} else if (event == 1) {
			enterNightMode();
		} else {
			refreshMode = 1;
		}
	}

	/** Paints now from the game thread (loading); the time spent is added to the next frame's dt. */
	public final void repaintNow() {
		// Moves lastFrame as a frame start would, so the next loop frame does not count this time
		// a second time.
		long now = System.currentTimeMillis();
		elapsedTime += now - lastFrame;
		lastFrame = now;
		// Each forced paint also advances the loader bar one step, just as a loop frame does.
		if (loaderValue < loaderTarget) {
			loaderValue++;
		}
		servicing = true;
		repaint();
		serviceRepaints();
		servicing = false;
	}

	/** One frame while initialize waits (language menu): key presses to handleKey, then paint. */
	public final void serviceFrame() {
		// Unlike repaintNow(), it leaves lastFrame and elapsedTime untouched.
		currentTime = System.currentTimeMillis();
		// Uses the same latch as a loop frame, so handleKey and isKeyPressed work while the loop
		// waits.
		int n = latchKeys();
		for (int i = 0; i < n; i++) {
			((GameState) this).handleKey(frameCodes[i]);
		}
		servicing = true;
		repaint();
		serviceRepaints();
		servicing = false;
	}

	/**
	 * The context of the paint in progress and null outside paint(). drawSpinner() draws through
	 * it, so it may only be called while painting.
	 */
	private static PaintContext current;

	protected void paint(Graphics g) {
		if (!ready && !servicing) {
			return;
		}
		GameState game = (GameState) this;
		// A new context per paint wraps this call's Graphics.
		PaintContext ctx = new PaintContext(g);
		current = ctx;
		if (refreshMode != 0) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			refreshMode = 0;
		}
		if (sceneBackground >= 0) {
			// Drawn with its hotspot at the screen centre, under everything the game renders.
			drawImage(ctx, sceneBackground, screenWidth / 2, screenHeight / 2);
		}
		// The HUD is painted only when render() returns true.
		if (game.render(ctx)) {
			game.paintHud(ctx);
		}
		if (loaderOn) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			// loaderValue is per mille: 500 fills half the width, and values above 1000 are capped
			// to the full width.
			g.fillRect(0, screenHeight - 2, screenWidth * Math.min(loaderValue, 1000) / 1000, 2);
		}
		// Undoes any translation left by render() or the HUD, so the cached text is flushed in
		// screen coordinates.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		TextCache.flushText(g);
		current = null;
	}

	// ------------------------------------------------------------------ keys

	private static final Object keyLock = new Object();
	/**
	 * Filled by keyPressed() on the event thread. Presses beyond 16 in one frame lose their code
	 * but still set their action bit.
	 */
	private static int[] pendingCodes = new int[16];
	private static int pendingCount;
	/**
	 * Bit a is set when game action a was pressed since the last latch; keys with no game action
	 * set bit 0.
	 */
	private static int pendingActions;
	private static int[] frameCodes = new int[16];
	private static int frameCount;
	private static int frameActions;
	/**
	 * Set on press and cleared on release; latchKeys() does not touch it.
	 */
	private static int heldActions;

	/**
	 * getGameAction throws for codes the device does not know, and those count as action 0.
	 */
	private int actionOf(int code) {
		try {
			return getGameAction(code);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	protected final void keyPressed(int code) {
		int action = actionOf(code);
		synchronized (keyLock) {
			if (pendingCount < pendingCodes.length) {
				pendingCodes[pendingCount++] = code;
			}
			// Game actions are small numbers, so each one fits one bit of an int.
			pendingActions |= 1 << action;
			heldActions |= 1 << action;
		}
	}

	protected final void keyReleased(int code) {
		int action = actionOf(code);
		synchronized (keyLock) {
			heldActions &= ~(1 << action);
		}
	}

	/** Makes the presses since the last frame this frame's presses; returns their count. */
	private static int latchKeys() {
		synchronized (keyLock) {
			// Example: presses of '5' and the FIRE key before the frame give frameCount 2, both
			// codes in frameCodes and the FIRE bit in frameActions. The pending buffers then start
			// empty.
			System.arraycopy(pendingCodes, 0, frameCodes, 0, pendingCount);
			frameCount = pendingCount;
			frameActions = pendingActions;
			pendingCount = 0;
			pendingActions = 0;
			return frameCount;
		}
	}

	/**
	 * Pressed this frame. Negative values and values from 32 up are raw key codes (-6, -7, -8,
	 * '#', '*', '0'..'9'); 0..31 are game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8).
	 */
	public static boolean isKeyPressed(int key) {
		synchronized (keyLock) {
			// Example: isKeyPressed(8) checks the FIRE action bit, while isKeyPressed('5') scans
			// this frame's raw codes.
			if (key >= 0 && key < 32) {
				return (frameActions & (1 << key)) != 0;
			}
			for (int i = 0; i < frameCount; i++) {
				if (frameCodes[i] == key) {
					return true;
				}
			}
			return false;
		}
	}

	/** Game action held down. */
	public static boolean isKeyDown(int action) {
		// Reads heldActions straight away instead of the latched set, so a release during the
		// frame shows at once.
		return (heldActions & (1 << action)) != 0;
	}

	/** Forgets the presses of this frame and those not yet handled. */
	public static void clearKeys() {
		// Held actions stay, so isKeyDown() still answers true for a key that is kept down.
		synchronized (keyLock) {
			frameCount = 0;
			frameActions = 0;
			pendingCount = 0;
			pendingActions = 0;
		}
	}

	/** As clearKeys(); with held true the held keys are forgotten too. */
	public static void clearKeys(boolean held) {
		clearKeys();
		if (held) {
			heldActions = 0;
		}
	}

	// ------------------------------------------------------------------ soft keys

	/** Text ids of the left and right soft key labels; -1 = none. GameState draws them. */
	public static int[] softKeys = { -1, -1 };
	// pairs saved by setSoftKeys, given back by the matching restoreSoftKeys
	private static int[] savedSoftKeys = new int[32];
	/**
	 * Number of ints in savedSoftKeys, always even, at most 16 pairs.
	 */
	private static int savedSoftKeyCount;

	/** Sets both labels, saving the previous pair for restoreSoftKeys. */
	public static void setSoftKeys(int left, int right) {
		// With 16 pairs already saved, the labels still change but the previous pair is not kept.
		if (savedSoftKeyCount < savedSoftKeys.length) {
			savedSoftKeys[savedSoftKeyCount++] = softKeys[0];
			savedSoftKeys[savedSoftKeyCount++] = softKeys[1];
		}
		softKeys[0] = left;
		softKeys[1] = right;
	}

	/**
	 * side 0 is the left key and 1 the right; the saved stack is not touched.
	 */
	public static void setSoftKey(int side, int label) {
		softKeys[side] = label;
	}

	public static void restoreSoftKeys() {
		// Pops the right label, then the left, the reverse of the push order; an empty stack gives
		// -1 for both.
		softKeys[1] = savedSoftKeyCount > 0 ? savedSoftKeys[--savedSoftKeyCount] : -1;
		softKeys[0] = savedSoftKeyCount > 0 ? savedSoftKeys[--savedSoftKeyCount] : -1;
	}

	public static boolean isSoftLabelSet(int id) {
		return softKeys[0] == id || softKeys[1] == id;
	}

	/** Puts the label on the left soft key. */
	public static void setSoftLabel(int id) {
		softKeys[0] = id;
	}

	// ------------------------------------------------------------------ resources

	private static String[] indexNames = new String[0];
	/**
	 * For each file in indexNames, the start offset of each entry, indexed by entry id.
	 */
	private static int[][] indexOffsets = new int[0][];

	/*
	 * /idx.all: short fileCount, then fileCount x { UTF name (e.g. "/Levels.bin");
	 * short entryCount; entryCount x { int offset; int length } } (offsets from the file start).
	 */
	public static void loadIndex(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		// Counts are signed shorts, so a file list or entry list holds at most 32767 items.
		int files = in.readShort();
		indexNames = new String[files];
		indexOffsets = new int[files][];
		for (int f = 0; f < files; f++) {
			indexNames[f] = in.readUTF();
			int n = in.readShort();
			indexOffsets[f] = new int[n];
			for (int i = 0; i < n; i++) {
				indexOffsets[f][i] = in.readInt();
				// The entry length is read and dropped; only offsets are kept.
				in.readInt();
			}
		}
		in.close();
	}

	/** Opens the resource name at the offset that /idx.all gives for its entry id. */
	public static DataInputStream openStream(String name, int id) throws IOException {
		// A name missing from the index opens at offset 0, and an id past its file's entries
		// throws ArrayIndexOutOfBoundsException.
		DataInputStream in = new DataInputStream(canvas.getClass().getResourceAsStream(name));
		for (int f = 0; f < indexNames.length; f++) {
			if (indexNames[f].equals(name)) {
				long skip = indexOffsets[f][id];
				// skip() may move fewer bytes than asked, so it repeats. Example: offset 1200 may
				// go 512, 512, then 176.
				while (skip > 0) {
					skip -= in.skip(skip);
				}
				break;
			}
		}
		return in;
	}

	/**
	 * Parallel arrays indexed by image id, all sized by readImageTable().
	 */
	private static byte[] imageGroup = new byte[0];
	private static short[] imageWidth = new short[0];
	private static short[] imageHeight = new short[0];
	private static short[] imageHotX = new short[0];
	private static short[] imageHotY = new short[0];
	/**
	 * An entry stays null while its group is not loaded.
	 */
	private static Image[] images = new Image[0];
	private static short[][][] frameTables = new short[0][][];

	/*
	 * Image table, first block of /bin.all:
	 *   short imageCount; imageCount x { byte group; short width; short height; short hotX; short hotY }
	 *   short frameTableCount; frameTableCount x { short variants; variants x { short n; n x short image } }
	 * An image id is drawn with its hotspot (hotX, hotY) at the given point. Images exist only
	 * while their group is loaded; they are blank placeholders of the given size.
	 */
	public static void readImageTable(DataInputStream in) throws IOException {
		// Replaces all image data, and every previously loaded image is dropped with it.
		int n = in.readShort();
		imageGroup = new byte[n];
		imageWidth = new short[n];
		imageHeight = new short[n];
		imageHotX = new short[n];
		imageHotY = new short[n];
		images = new Image[n];
		for (int i = 0; i < n; i++) {
			imageGroup[i] = in.readByte();
			imageWidth[i] = in.readShort();
			imageHeight[i] = in.readShort();
			imageHotX[i] = in.readShort();
			imageHotY[i] = in.readShort();
		}
		// Each frame table is a short table: a count of variants, each a short array of image ids.
		frameTables = new short[in.readShort()][][];
		for (int i = 0; i < frameTables.length; i++) {
			frameTables[i] = readShortTable(in);
		}
	}

	/** Creates the placeholder images of a group. */
	public static void loadResource(int group) {
		// Images that already exist are kept, so loading a group twice creates nothing new.
		for (int i = 0; i < images.length; i++) {
			if (imageGroup[i] == group && images[i] == null) {
				// Image.createImage(width, height) gives a mutable image, which is why it can be
				// painted into below.
				images[i] = Image.createImage(imageWidth[i], imageHeight[i]);
				// blank placeholder art: a grey box, so that white text stays readable on it
				Graphics g = images[i].getGraphics();
				g.setColor(0x808080);
				g.fillRect(0, 0, imageWidth[i], imageHeight[i]);
				g.setColor(0x404040);
				// The border is drawn one pixel in so it lies inside the image: a 10x10 image gets
				// its outline from (0, 0) to (9, 9).
				g.drawRect(0, 0, imageWidth[i] - 1, imageHeight[i] - 1);
			}
		}
	}

	/**
	 * drawImage() skips the group's images until loadResource() creates them again.
	 */
	public static void unloadResource(int group) {
		for (int i = 0; i < images.length; i++) {
			if (imageGroup[i] == group) {
				images[i] = null;
			}
		}
	}

	public static void releaseResources() {
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
	}

	/** Variants of frame table id, each a list of image ids. */
	public static short[][] getFrameTable(int id) {
		return frameTables[id];
	}

	public static short getImageWidth(int id) {
		return imageWidth[id];
	}

	public static short getImageHeight(int id) {
		return imageHeight[id];
	}

	/** Writes the rectangle [left, top, right, bottom] of image img drawn at (x, y) to dst[off..]. */
	public static void getImageRect(int img, int x, int y, int[] dst, int off) {
		// Example: a 20x10 image with hotspot (10, 10) drawn at (50, 50) gives [40, 40, 60, 50].
		dst[off] = x - imageHotX[img];
		dst[off + 1] = y - imageHotY[img];
		dst[off + 2] = dst[off] + imageWidth[img];
		dst[off + 3] = dst[off + 1] + imageHeight[img];
	}

	private static String[] stringTable = new String[0];

	/* String table, second block of /bin.all: short count; count x UTF. */
	public static void readStringTable(DataInputStream in) throws IOException {
		// Replaces the whole table in one step.
		stringTable = readStrings(in);
	}

	/* short count; count x UTF (also a /Strings_<code>.bin file). */
	public static String[] readStrings(DataInputStream in) throws IOException {
		// The count has no null marker, and a negative count throws NegativeArraySizeException.
		String[] a = new String[in.readShort()];
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readUTF();
		}
		return a;
	}

	/* A string: UTF (as in /Languages.bin). */
	public static String readString(DataInputStream in) throws IOException {
		return in.readUTF();
	}

	// Arrays: short length (-1 = null), then the elements. Tables: short rows, then each row as an array.

	public static boolean[] readBooleans(DataInputStream in) throws IOException {
		int n = in.readShort();
		// Unlike table row counts, a negative length here stands for a null array.
		if (n < 0) {
			return null;
		}
		boolean[] a = new boolean[n];
		for (int i = 0; i < n; i++) {
			a[i] = in.readBoolean();
		}
		return a;
	}

	public static void writeBooleans(DataOutputStream out, boolean[] a) throws IOException {
		// Writes the layout that readBooleans() reads, so a null array comes back as null.
		out.writeShort(a == null ? -1 : a.length);
		for (int i = 0; a != null && i < a.length; i++) {
			out.writeBoolean(a[i]);
		}
	}

	public static byte[] readByteArray(DataInputStream in) throws IOException {
		int n = in.readShort();
		if (n < 0) {
			return null;
		}
		byte[] a = new byte[n];
		in.readFully(a);
		return a;
	}

	public static void writeByteArray(DataOutputStream out, byte[] a) throws IOException {
		out.writeShort(a == null ? -1 : a.length);
		if (a != null) {
			out.write(a);
		}
	}

	public static byte[][] readByteTable(DataInputStream in) throws IOException {
		// Rows may be null, but the table itself cannot be; writeByteTable() needs a non-null
		// table.
		byte[][] t = new byte[in.readShort()][];
		for (int i = 0; i < t.length; i++) {
			t[i] = readByteArray(in);
		}
		return t;
	}

	public static void writeByteTable(DataOutputStream out, byte[][] t) throws IOException {
		out.writeShort(t.length);
		for (int i = 0; i < t.length; i++) {
			writeByteArray(out, t[i]);
		}
	}

	public static int[] readIntArray(DataInputStream in) throws IOException {
		int n = in.readShort();
		if (n < 0) {
			return null;
		}
		int[] a = new int[n];
		for (int i = 0; i < n; i++) {
			a[i] = in.readInt();
		}
		return a;
	}

	public static void writeIntArray(DataOutputStream out, int[] a) throws IOException {
		out.writeShort(a == null ? -1 : a.length);
		for (int i = 0; a != null && i < a.length; i++) {
			out.writeInt(a[i]);
		}
	}

	/**
	 * Rows are read with readIntArray(), so each row may come back null.
	 */
	public static int[][] readIntTable(DataInputStream in) throws IOException {
		int[][] t = new int[in.readShort()][];
		for (int i = 0; i < t.length; i++) {
			t[i] = readIntArray(in);
		}
		return t;
	}

	public static void writeIntTable(DataOutputStream out, int[][] t) throws IOException {
		out.writeShort(t.length);
		for (int i = 0; i < t.length; i++) {
			writeIntArray(out, t[i]);
		}
	}

	/**
	 * Same length rule as readIntArray(), with short elements.
	 */
	public static short[] readShortArray(DataInputStream in) throws IOException {
		int n = in.readShort();
		if (n < 0) {
			return null;
		}
		short[] a = new short[n];
		for (int i = 0; i < n; i++) {
			a[i] = in.readShort();
		}
		return a;
	}

	public static short[][] readShortTable(DataInputStream in) throws IOException {
		short[][] t = new short[in.readShort()][];
		for (int i = 0; i < t.length; i++) {
			t[i] = readShortArray(in);
		}
		return t;
	}

	// ------------------------------------------------------------------ record store and settings

	private static final String SETTINGS = "settings";

	/** Record 1 of the store, or null when the store or record is absent. */
	public static DataInputStream openRecord(String name) {
		// Every failure, a missing store included, comes back as null, so callers treat it as
		// having no record.
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			// Only record 1 is read; other records in the store are ignored.
			byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {
			return null;
		}
	}

	/** Replaces record 1 of the store with the bytes written; false when the store could not be written. */
	public static boolean writeRecord(String name, ByteArrayOutputStream data) {
		try {
			byte[] b = data.toByteArray();
			// true creates the store when it does not exist yet.
			RecordStore rs = RecordStore.openRecordStore(name, true);
			// An empty store gets its first record, which in a new store has id 1; otherwise
			// record 1 is overwritten.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(b, 0, b.length);
			} else {
				rs.setRecord(1, b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/* Settings record "settings": boolean music; boolean vibration; byte languageIndex. */
	public static void saveSettings() {
		// The field order must match what initialize() reads: music, vibration, language.
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			out.writeBoolean(musicEnabled);
			out.writeBoolean(vibrationEnabled);
			// writeByte keeps the low 8 bits, so indices from -128 to 127 come back unchanged.
			out.writeByte(languageIndex);
			writeRecord(SETTINGS, b);
		} catch (IOException e) {
		}
	}

	/** Chosen language, an index into /Languages.bin; -1 until one is chosen. Saved in the settings. */
	public static int languageIndex = -1;

	// ------------------------------------------------------------------ sound (silent) and vibration

	private static boolean musicEnabled = true;
	private static boolean vibrationEnabled = true;
	private static boolean soundPaused;
	private static int musicTrack = -1;
	private static int soundId = -1;

	/** No audio data exists: the play state is kept, nothing is heard. */
	public static void playSound(int id) {
		// With music off the call is ignored and the play state stays as it was.
		if (musicEnabled) {
			soundId = id;
			soundPaused = false;
		}
	}

	public static void playMusic(int id) {
		if (musicEnabled) {
			musicTrack = id;
			soundPaused = false;
		}
	}

	public static boolean isSoundPlaying(int id) {
		// True when id is the current track or the current sound and sound is not paused.
		return !soundPaused && (musicTrack == id || soundId == id);
	}

	public static void stopSounds(boolean all) {
		// The sound is always cleared; the music track only when all is true.
		soundId = -1;
		if (all) {
			musicTrack = -1;
		}
	}

	public static void setPaused(boolean paused) {
		soundPaused = paused;
	}

	public static boolean isMusicEnabled() {
		return musicEnabled;
	}

	public static void setMusicEnabled(boolean on) {
		musicEnabled = on;
		// Turning music off forgets the track and the sound, so turning it back on does not resume
		// them.
		if (!on) {
			stopSounds(true);
		}
	}

	/** The options' music item: the change is kept in the settings (vibration keeps it by saveSettings). */
	public static void toggleMusic() {
		// Music changes are saved at once.
		setMusicEnabled(!musicEnabled);
		saveSettings();
	}

	public static boolean isVibrationEnabled() {
		return vibrationEnabled;
	}

	public static void toggleVibration() {
		vibrationEnabled = !vibrationEnabled;
	}

	public static void vibrate(int ms) {
		if (vibrationEnabled) {
			// Goes through the MIDlet's Display, so midlet must be set first.
			Display.getDisplay(midlet).vibrate(ms);
		}
	}

	// ------------------------------------------------------------------ drawing

	public static int currentPalette = -1;
	private static int tint = -1;
	private static boolean nightMode;
	/**
	 * Ids of open layers in the order they were opened, boxed as Integers because a Vector holds
	 * objects.
	 */
	private static Vector layers = new Vector();
	private static boolean layerTransition;
	public static int viewOffsetX;
	public static int viewOffsetY;
	public static int[] cursorBounds = new int[4];

	/** Draws image id with its hotspot at (x, y); an image whose group is not loaded is skipped. */
	public static void drawImage(PaintContext ctx, int id, int x, int y) {
		// An id outside the table throws; only an unloaded (null) image is skipped.
		Image img = images[id];
		if (img != null) {
			ctx.g.drawImage(img, x - imageHotX[id], y - imageHotY[id], Graphics.TOP | Graphics.LEFT);
		}
	}

	/** -1 = default palette. Placeholder images have no colours to remap, so the index is only kept. */
	public static void setPalette(int p) {
		currentPalette = p;
	}

	public static void setTint(int t) {
		tint = t;
	}

	public static void enterDayMode() {
		nightMode = false;
		refreshMode = 1;
	}

	public static void enterNightMode() {
		nightMode = true;
		refreshMode = 1;
	}

	public static void setFullRepaint(boolean full) {
		refreshMode = full ? 1 : 0;
	}

	public static void openLayer(int id) {
		// Duplicates are allowed. closeLayer() removes only the first match, found by
		// Integer.equals, which compares values.
		layers.addElement(new Integer(id));
	}

	public static void closeLayer(int id) {
		layers.removeElement(new Integer(id));
	}

	public static void setTransition(boolean on, int from, int to) {
		layerTransition = on;
	}

	/** Busy indicator in the frame being painted; -1 = the default place (bottom right). */
	public static void drawSpinner(int mode) {
		Graphics g = current.g;
		// The centre sits 20 px from the right edge and 40 px from the bottom.
		int cx = screenWidth - 20;
		int cy = screenHeight - 40;
		// The lit dot moves every 100 ms and runs through all 8 dots.
		int lit = (int) (System.currentTimeMillis() / 100 % 8);
		for (int i = 0; i < 8; i++) {
			int a = i * 51472;
			g.setColor(i == lit ? 0xffffff : 0x606060);
			// 8 * cos(a) is radius 8 times a 16.16 cosine, so fromFixed gives a pixel offset; the
			// -1 centres the 3x3 dot on it.
			g.fillRect(cx + fromFixed(8 * cos(a)) - 1, cy + fromFixed(8 * sin(a)) - 1, 3, 3);
		}
	}

	/** Colour between c1 (t = a) and c2 (t = b), per channel. */
	public static int blendColor(int c1, int c2, int a, int b, int t) {
		// Example: c1 0x000000, c2 0x0000ff, a 0, b 10, t 5 gives a blue channel of 0 + 255 * 5 /
		// 10 = 127. Needs b != a, and only the low 24 bits are blended.
		int r = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			int x = c1 >> shift & 0xff;
			int y = c2 >> shift & 0xff;
			r |= (x + (y - x) * (t - a) / (b - a)) << shift;
		}
		return r;
	}

	/**
	 * Camera transform: out = in + M * in + offset, with M in rows 0 and 1 (16.16 factors in
	 * columns 0 and 1, an offset in column 2); an all-zero matrix leaves the point unchanged.
	 */
	public static void transformPoint(int[][] m, int[] in, int[] out, boolean force) {
		int x = in[0];
		int y = in[1];
		// x and y are read first, so in and out may be the same array. Example: m[0] = {32768, 0,
		// 5} (factor 0.5, offset 5) and x = 10 give 10 + 5 + 0 + 5 = 20.
		out[0] = x + fixedMul(m[0][0], x) + fixedMul(m[0][1], y) + m[0][2];
		out[1] = y + fixedMul(m[1][0], x) + fixedMul(m[1][1], y) + m[1][2];
	}

	// ------------------------------------------------------------------ text

	private static Font[] fonts = {
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM) };

	/**
	 * Font index 0 is small plain, 1 small bold and 2 medium bold, in the order of fonts.
	 */
	public static int fontHeight(int font) {
		return fonts[font].getHeight();
	}

	public static int stringWidth(int font, String s) {
		return fonts[font].stringWidth(s);
	}

	/** Draws a String, or each String line of a Vector, without outline. */
	public static void drawText(PaintContext ctx, Object text, int font, int x, int y, int anchor, int color) {
		drawText(ctx, text, font, x, y, anchor, color, -1);
	}

	/**
	 * Draws a String, or each String line of a Vector at line-height spacing, outlined in colour
	 * outline (-1 = no outline). Anchors are Graphics anchors; VCENTER centres the whole block.
	 */
	public static void drawText(PaintContext ctx, Object text, int font, int x, int y, int anchor, int color, int outline) {
		Vector lines;
		// Any other object becomes a one-line list and must be a String for the cast below.
		if (text instanceof Vector) {
			lines = (Vector) text;
		} else {
			lines = new Vector();
			lines.addElement(text);
		}
		Graphics g = ctx.g;
		Font f = fonts[font];
		g.setFont(f);
		int h = f.getHeight();
		int total = h * lines.size();
		if ((anchor & Graphics.VCENTER) != 0) {
			// Example: three lines of height 12 centred at y 100 start at 82 and end at 118.
			y -= total / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= total;
		}
		// The block offset is already applied, so each line is drawn TOP-anchored with the
		// caller's horizontal anchor, or LEFT when none was given.
		int a = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		a |= Graphics.TOP;
		if ((a & (Graphics.HCENTER | Graphics.RIGHT)) == 0) {
			a |= Graphics.LEFT;
		}
		for (int i = 0; i < lines.size(); i++) {
			String s = (String) lines.elementAt(i);
			int ly = y + i * h;
			// The outline is the text drawn four times, one pixel up, down, left and right, under
			// the main text.
			if (outline >= 0) {
				g.setColor(outline);
				g.drawString(s, x - 1, ly, a);
				g.drawString(s, x + 1, ly, a);
				g.drawString(s, x, ly - 1, a);
				g.drawString(s, x, ly + 1, a);
			}
			g.setColor(color);
			g.drawString(s, x, ly, a);
		}
	}

	/** Word-wraps s into lines no wider than width; '\n' starts a new line. */
	public static Vector wrapText(String s, int font, int width) {
		Font f = fonts[font];
		Vector lines = new Vector();
		int start = 0;
		// A trailing '\n' ends with an empty last line, and an empty s gives one empty line.
		while (start <= s.length()) {
			int nl = s.indexOf('\n', start);
			String para = nl < 0 ? s.substring(start) : s.substring(start, nl);
			String line = "";
			int p = 0;
			while (p < para.length()) {
				int sp = para.indexOf(' ', p);
				String word = sp < 0 ? para.substring(p) : para.substring(p, sp);
				p = sp < 0 ? para.length() : sp + 1;
				// Example: when "aa bb" fits the width but "aa bb cc" does not, the result is "aa
				// bb" and then "cc".
				String next = line.length() == 0 ? word : line + " " + word;
				// The first word of a line is always taken, so a word wider than width gets a line
				// of its own, uncut.
				if (line.length() > 0 && f.stringWidth(next) > width) {
					lines.addElement(line);
					line = word;
				} else {
					line = next;
				}
			}
			lines.addElement(line);
			if (nl < 0) {
				break;
			}
			start = nl + 1;
		}
		return lines;
	}

	/** s cut short with "..." so that it fits width. */
	public static String fitText(String s, int font, int width) {
		Font f = fonts[font];
		if (f.stringWidth(s) <= width) {
			return s;
		}
		int n = s.length();
		// Removes one character at a time; if even "..." alone is too wide, it stops at n 0 and
		// returns "...".
		while (n > 0 && f.stringWidth(s.substring(0, n) + "...") > width) {
			n--;
		}
		return s.substring(0, n) + "...";
	}

	/** Replaces "%0" in s with arg. */
	public static String format(String s, String arg) {
		return replace(s, "%0", arg);
	}

	/** Replaces "%0" in s with a and "%1" with b. */
	public static String formatMessage(String s, Object a, String b) {
		// A null a turns into the text "null".
		return replace(replace(s, "%0", String.valueOf(a)), "%1", b);
	}

	/** Replaces "%i" in s with args[i], for each i. */
	public static String formatString(String s, Object[] args) {
		for (int i = 0; i < args.length; i++) {
			s = replace(s, "%" + i, String.valueOf(args[i]));
		}
		return s;
	}

	private static String replace(String s, String key, String value) {
		int i = s.indexOf(key);
		// Only the first occurrence of key is replaced.
		return i < 0 ? s : s.substring(0, i) + value + s.substring(i + key.length());
	}

	// ------------------------------------------------------------------ 16.16 fixed-point maths

	private static final int PI = 205887;
	/**
	 * Pi and two pi scaled by 65536.
	 */
	private static final int TWO_PI = 411775;

	public static int toFixed(int v) {
		// Example: toFixed(3) is 196608; values beyond plus or minus 32767 lose their top bits.
		return v << 16;
	}

	public static int fromFixed(int v) {
		// An arithmetic shift, so negative values round toward minus infinity: fromFixed(-1) is
		// -1.
		return v >> 16;
	}

	public static int fixedMul(int a, int b) {
		// The long product keeps the full intermediate. Example: fixedMul(3 << 16, 1 << 15) is
		// 98304, which is 1.5 in 16.16.
		return (int) ((long) a * b >> 16);
	}

	public static int fixedDiv(int a, int b) {
		// b of 0 throws ArithmeticException. Example: fixedDiv(1 << 16, 2 << 16) is 32768, which
		// is 0.5.
		return (int) (((long) a << 16) / b);
	}

	/** 1 for a non-zero value, else 0. */
	public static int oneIfNonZero(int v) {
		return v != 0 ? 1 : 0;
	}

	/**
	 * The arguments are in the order min, v, max.
	 */
	public static int clamp(int min, int v, int max) {
		return v < min ? min : (v > max ? max : v);
	}

	/** Floor division: the cell that holds v. */
	public static int cellIndex(int v, int size) {
		// Example with size 16: -1, -16 and -17 give -1, -1 and -2, where plain division would
		// give 0, -1 and -1.
		return v >= 0 ? v / size : -((-v + size - 1) / size);
	}

	/** Sine of a 16.16 angle in radians, as 16.16. */
	public static int sin(int a) {
		// Works in double and truncates toward zero on the way back.
		return (int) (Math.sin(a / 65536.0) * 65536);
	}

	private static int cos(int a) {
		return (int) (Math.cos(a / 65536.0) * 65536);
	}

	/** Wraps a 16.16 angle into [0, 2 pi). */
	public static int normalizeAngle(int a) {
		// Java's % keeps the sign of a, so a negative remainder is lifted by two pi; -1 becomes
		// 411774.
		a %= TWO_PI;
		return a < 0 ? a + TWO_PI : a;
	}

	/**
	 * Output of toPolar() and toCartesian(); each call overwrites them, so read them right after
	 * the call.
	 */
	public static int polarAngle;
	public static int polarLength;
	public static int cartesianX;
	public static int cartesianY;

	/** polarAngle (16.16 radians) and polarLength (units of dx, dy) of the vector (dx, dy). */
	public static void toPolar(int dx, int dy) {
		double x = dx;
		double y = dy;
		polarLength = (int) Math.sqrt(x * x + y * y);
		double ax = Math.abs(x);
		double ay = Math.abs(y);
		// t is the smaller component over the larger, in 0..1; the vector (0, 0) gives length 0
		// and angle 0.
		double t = ax >= ay ? (ax == 0 ? 0 : ay / ax) : ax / ay;
		// atan on [0, 1], then unfolded to the octant and quadrant (CLDC has no atan)
		double r = t * (Math.PI / 4 + 0.273 * (1 - t));
		// Example: (0, 5) gives t 0 and r 0, which is then mirrored to pi / 2.
		if (ay > ax) {
			r = Math.PI / 2 - r;
		}
		if (x < 0) {
			r = Math.PI - r;
		}
		if (y < 0) {
			r = -r;
		}
		// The angle lies between -pi and pi and is not normalized.
		polarAngle = (int) (r * 65536);
	}

	/** cartesianX and cartesianY of a vector of the given length at a 16.16 angle. */
	public static void toCartesian(int angle, int length) {
		cartesianX = fixedMul(length, cos(angle));
		cartesianY = fixedMul(length, sin(angle));
	}

	/** Rectangles are [left, top, right, bottom], right and bottom exclusive. */
	public static boolean rectsIntersect(int[] a, int[] b) {
		// Edges that only touch do not intersect, since right and bottom are exclusive.
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	/** As rectsIntersect(a, b), writing the overlap to out. */
	public static boolean rectsIntersect(int[] a, int[] b, int[] out) {
		// out is written even when the result is false, and is then empty or inverted.
		out[0] = Math.max(a[0], b[0]);
		out[1] = Math.max(a[1], b[1]);
		out[2] = Math.min(a[2], b[2]);
		out[3] = Math.min(a[3], b[3]);
		return out[0] < out[2] && out[1] < out[3];
	}

	/** Copies x, y, z. */
	public static void copyPoint(int[] dst, int[] src) {
		// Both arrays need at least three ints.
		System.arraycopy(src, 0, dst, 0, 3);
	}

	// ------------------------------------------------------------------ random, time, loader

	private static Random rnd = new Random();

	/** 0 .. n-1. */
	public static int random(int n) {
		// The shift clears the sign bit, so % gives 0..n-1; n of 0 or less returns 0.
		return n <= 0 ? 0 : (rnd.nextInt() >>> 1) % n;
	}

	/** lo .. hi-1. */
	public static int randomRange(int lo, int hi) {
		// hi <= lo returns lo.
		return lo + random(hi - lo);
	}

	/** Real time in ms. */
	public static long currentTime() {
		return System.currentTimeMillis();
	}

	private static boolean loading;
	private static boolean loaderOn;
	/**
	 * Per mille; run() and repaintNow() move it one step at a time up to loaderTarget, never down.
	 */
	private static int loaderValue;
	private static int loaderTarget;

	/** Loader bar (per mille): shown or not, starting at from and moving one step a frame to to. */
	public static void updateLoader(boolean on, int from, int to) {
		// Example: updateLoader(true, 0, 1000) shows the bar empty and fills it over 1000 frames
		// or forced paints.
		loaderOn = on;
		loaderValue = from;
		loaderTarget = to;
	}

	/**
	 * Both directions force a full repaint.
	 */
	public static void setLoading(boolean on) {
		loading = on;
		refreshMode = 1;
	}

	// The same members under the other names that the game's code calls them by.
	/** A random number from 1 to n (the callers count matches from 1). */
	public static int randomOneTo(int n) { return random(n) + 1; }
}
