/*
 * Holds one object type read from a big-endian stream, plus the frame times that all types share.
 * read() fills every field in the order of the layout above and stores the trailing kind and value
 * records as two same-index arrays, which getParams() searches. readShared() runs once after all
 * entries and fills the static frameTimes table that frameTime() reads from. hasFlag() and
 * isPlayer() test single bits of flags.
 */
import java.io.DataInputStream;
import java.io.IOException;

/*
 * An object type (also the action entry of that type). Layout of one entry, big-endian, as read
 * by read(); "ints"/"bytes" are GameUtil arrays (short length, -1 = null, then the elements):
 *   byte  id           type id 0..63 (-1 or 64: entry is dropped)
 *   int   flags        type bits, also a Sprite's starting flags (hasFlag(b) = bit b): bit 0 player,
 *                      bit 1 record has a variant block, bit 4 registered in triggers, bit 6 always
 *                      in the visible list, bit 10 saved with the level, bit 15 action type,
 *                      bit 17 spawn pool, bit 19 uses boundsOffset
 *   ints  params       [0] item for the use option, [1] start value of the action
 *   ints  rewards      [0] stat index
 *   ints  data         [3] name text id, [4] description text id
 *   ints  images       images by value level
 *   int   groupIndex   item group, -1 = none
 *   int   value        result value of the action
 *   ints  attributes   [2] thought icon
 *   ints  defaultParts part refs a Sprite starts with (4), null = no parts
 *   bytes spawnRange   min, max active sprites of the spawn pool
 *   ints  boundsOffset added to [left, top, right, bottom] of the projected point
 *   int   radius       hit radius, 16.16 world units
 *   ints  iconIds      icon images; [3] cursor icon
 *   int   animRef      row of GameState.bonusTable: findAnimation(animRef, animation) gives
 *                      short[facing][frame] image ids (parts are such rows too)
 *   int   speed        walk speed, 16.16 world units per second
 *   short k, then k x (int kind; ints values): getParams(kind), null when absent
 * After all entries, readShared(): ints frameTimes, ms per frame by animation number
 * (missing or null: 125).
 */
public final class ActionInfo {
	/**
	 * Static, so one table serves every type; until readShared() runs it is null and frameTime()
	 * answers 125 for every animation.
	 */
	public static int[] frameTimes;

	public byte id;
	public int flags;
	public int[] params;
	public int[] rewards;
	public int[] data;
	public int[] images;
	public int groupIndex;
	public int value;
	public int[] attributes;
	public int[] defaultParts;
	public byte[] spawnRange;
	public int[] boundsOffset;
	public int radius;
	public int[] iconIds;
	public int animRef;
	public int speed;
	/**
	 * Kind i owns the values at paramValues[i]; read() keeps both arrays the same length.
	 */
	private int[] paramKinds;
	private int[][] paramValues;

	public ActionInfo() {
	}

	public void read(DataInputStream in) throws IOException {
		id = in.readByte();
		flags = in.readInt();
		params = GameUtil.readIntArray(in);
		rewards = GameUtil.readIntArray(in);
		data = GameUtil.readIntArray(in);
		images = GameUtil.readIntArray(in);
		groupIndex = in.readInt();
		value = in.readInt();
		attributes = GameUtil.readIntArray(in);
		defaultParts = GameUtil.readIntArray(in);
		spawnRange = GameUtil.readByteArray(in);
		boundsOffset = GameUtil.readIntArray(in);
		radius = in.readInt();
		iconIds = GameUtil.readIntArray(in);
		animRef = in.readInt();
		speed = in.readInt();
		// The count is a signed short, so at most 32767 kinds can be stored.
		paramKinds = new int[in.readShort()];
		paramValues = new int[paramKinds.length][];
		for (int i = 0; i < paramKinds.length; i++) {
			paramKinds[i] = in.readInt();
			paramValues[i] = GameUtil.readIntArray(in);
		}
	}

	public static void readShared(DataInputStream in) throws IOException {
		frameTimes = GameUtil.readIntArray(in);
	}

	// ms per frame of animation a
	public static int frameTime(int a) {
		// Example: with frameTimes {100, 0}, animation 0 gives 100, animation 1 gives 125 because
		// 0 is not positive, and animation 5 gives 125 because it is out of range.
		return frameTimes != null && a >= 0 && a < frameTimes.length && frameTimes[a] > 0 ? frameTimes[a] : 125;
	}

	public boolean hasFlag(int bit) {
		// Java shifts an int by bit mod 32, so hasFlag(32) tests bit 0 again.
		return (flags & (1 << bit)) != 0;
	}

	public boolean isPlayer() {
		return hasFlag(0);
	}

	/**
	 * Needs read() to have run, since paramKinds is null before it. With duplicate kinds the first
	 * one wins, and an absent kind and a kind stored with a null array both give null.
	 */
	public int[] getParams(int kind) {
		for (int i = 0; i < paramKinds.length; i++) {
			if (paramKinds[i] == kind) {
				return paramValues[i];
			}
		}
		return null;
	}
}
