/*
 * Each update advances the timers, then either moves the sprite one step along its stored path or
 * runs the current command of its looping record script, and releases busySprite when no walk or
 * timer remains. Walks start from script command 2 (GameState.findPath), from follow (a straight
 * line to an approach cell) or from followPath; when the last point is reached the sprite goes
 * idle and meets its target through interactWith. The static forcedPath, forcedTarget, busySprite
 * and tmpPos are shared by all sprites, so only one of each is current at a time.
 */
import java.io.DataInputStream;
import java.io.IOException;

/*
 * A game object: its type record (data), instance id, flags, state and a world position
 * (x, y, height; 16.16 world units, projected to pixels by GameState.projectX/projectY).
 * It is drawn from the frame tables of GameState.findAnimation through GameState's draw queue.
 * flags: the type's flag bits (ActionInfo) plus the record's; hasFlag takes a bit number,
 * hasAnyFlag a mask. state: low six bits = state id (1 active, 6 parked in the spawn pool),
 * 0x40 = culled (set by GameState).
 * Commands (handleCommand and the record script): 0 animation a, 1 state a,
 * 2 walk to grid cell (a, b), 3 angle a (eighths of a turn), 4 place on grid cell (a, b),
 * 11 timer a ms, 12 wait for the timer.
 */
public final class Sprite {
	public static final int ANIM_IDLE = 1;
	public static final int ANIM_WALK = 2;
	/**
	 * Angle units per facing: command 3 multiplies by it, and frameImage divides by it to choose
	 * one of eight facings.
	 */
	private static final int EIGHTH_TURN = 51472;

	/**
	 * Scratch point that approachPoint returns; every call overwrites it, so callers copy it
	 * before the next call.
	 */
	public static int[] tmpPos = new int[3];
	// The player's scripted walk (path and goal) while it runs; a click walks to the same goal.
	public static int[][] forcedPath;
	public static int[] forcedTarget;
	// The sprite whose walk or timed action is running.
	public static Sprite busySprite;

	public ActionInfo data;
	public int id;
	public int flags;
	public byte state;
	public int[] position = new int[3];
	/**
	 * The position at the start of the last update, copied before any movement in that frame.
	 */
	public int[] lastPosition = new int[3];
	public int cameraWeight;
	public int animation;
	/**
	 * Image parts for slots 0..3; -1 is an empty slot. The constructor fills them from the type's
	 * defaultParts.
	 */
	public int[] parts = {-1, -1, -1, -1};
	public int param;
	public byte variant;
	/**
	 * Milliseconds left, counted down to 0 in update; while above 0 the sprite is busy and command
	 * 12 keeps waiting.
	 */
	public int timer;
	// Projection table for draw; null = GameState.defaultTable.
	public int[] transform;

	private int angle;
	private int clock;
	/**
	 * 1 means the animation repeats; a larger value stops it on its last frame after that many
	 * cycles.
	 */
	private int loops = 1;
	private int effect;
	private int effectTime;
	private Sprite target;
	/**
	 * Fixed capacity of 50 points: followPath copies into it and findPath fills it, so a path
	 * longer than 50 points does not fit.
	 */
	private int[][] path = new int[50][3];
	private int pathLength;
	private int pathIndex;
	/**
	 * True while a walk started by script command 2 runs, so the command's next call finishes it
	 * instead of starting another walk.
	 */
	private boolean walkCommand;
	private int[] script;
	/**
	 * Index of the current command's first int; commands are triples, so it moves in steps of 3.
	 */
	private int scriptPc;
	private int[] approachCells;
	private static int[] rect = new int[4];
	// Time left before the game ends (scheduleGameEnd), 0 = none.
	private int endTimer;

	public Sprite(ActionInfo data, int id) {
		this.data = data;
		this.id = id;
		flags = data.flags;
		state = 1;
		animation = ANIM_IDLE;
		cameraWeight = data.isPlayer() ? 1 : 0;
		// a new player (a location entered) ends a scripted walk that went through a door
		if (data.isPlayer()) {
			forcedPath = null;
		}
		if (data.defaultParts != null) {
			System.arraycopy(data.defaultParts, 0, parts, 0, Math.min(4, data.defaultParts.length));
		}
	}

	public boolean hasFlag(int bit) {
		return (flags & (1 << bit)) != 0;
	}

	public void setFlags(int f) {
		flags = f;
	}

	public boolean hasAnyFlag(int mask) {
		return (flags & mask) != 0;
	}

	public int getState() {
		return state & 0x3f;
	}

	public void setState(int s) {
		// Keeps the culled bit 0x40 and replaces the state id; for example, state 0x41 with
		// setState(6) becomes 0x46. s must fit in the low six bits, or it would overwrite the
		// culled bit.
		state = (byte) ((state & 0x40) | s);
		// Parking cancels any walk, target and timer, so a parked sprite never leaves busySprite
		// set.
		if (s == 6) {
			stopActions();
		}
	}

	public boolean isActive() {
		return getState() != 6;
	}

	public boolean isBusy() {
		return pathLength > 0 || timer > 0;
	}

	// A parked sprite may wake only out of the camera's view.
	public boolean canSpawn() {
		return !GameState.instance.containsSprite(this);
	}

	// Mode 0 and 2: world position (2 is the camera focus). Mode 1: projected pixel position.
	public void getPosition(int[] out, int mode) {
		if (mode == 1) {
			out[0] = GameState.projectXArr(position);
			out[1] = GameState.projectYArr(position);
			out[2] = 0;
		} else {
			GameUtil.copyPoint(out, position);
		}
	}

	public void setPosition(int[] p) {
		GameUtil.copyPoint(position, p);
	}

	// Mode 1: the projected point above the top of the current frame. Other modes as getPosition.
	public void getAnchor(int[] out, int mode) {
		getPosition(out, mode);
		// The body comes first; if it has no image, the first part slot with one gives the anchor
		// height.
		int img = frameImage(-1);
		for (int slot = 0; img < 0 && slot < 4; slot++) {
			img = frameImage(slot);
		}
		// Only the y changes: it becomes rect[1] of the frame's image rect at the projected point,
		// and out[0] stays the projected x.
		if (mode == 1 && img >= 0) {
			GameUtil.getImageRect(img, out[0], out[1], rect, 0);
			out[1] = rect[1];
		}
	}

	public void setAngle(int a) {
		angle = GameUtil.normalizeAngle(a);
	}

	public void update(int dt) {
		if (!isActive()) {
			return;
		}
		GameUtil.copyPoint(lastPosition, position);
		if (timer > 0) {
			// Clamped at 0, because isBusy and command 12 test the timer's sign.
			timer = Math.max(0, timer - dt);
		}
		// The effect expires only when a positive time runs out; clearEffect sets the time to 0,
		// so that effect never expires here.
		if (effectTime > 0 && (effectTime -= dt) <= 0) {
			effect = 0;
		}
		// While a walk runs the script is paused, so a command 2 that returned false is run again
		// only after the walk has ended.
		if (pathLength > 0) {
			walk(dt);
		} else if (script != null && handleCommand(script[scriptPc], script[scriptPc + 1], script[scriptPc + 2])) {
			// The script wraps around and loops: with two commands (six ints), pc 3 advances to 0.
			scriptPc = (scriptPc + 3) % script.length;
		}
		// busySprite is released only by its own sprite, once both the walk and the timer are
		// done.
		if (busySprite == this && !isBusy()) {
			busySprite = null;
		}
		// endTimer counts apart from timer, so later setDuration calls cannot delay the scheduled
		// end.
		if (endTimer > 0 && (endTimer -= dt) <= 0) {
			endTimer = 0;
			GameState.instance.finishGame(1);
		}
		clock += dt;
	}

	private void walk(int dt) {
		int[] p = path[pathIndex];
		GameUtil.toPolar(p[0] - position[0], p[1] - position[1]);
		// Distance for this frame from speed per second and dt in ms; the long product avoids
		// overflow. For example, speed 65536 and dt 50 give 3276.
		int step = (int) ((long) data.speed * dt / 1000);
		// Within one step the sprite snaps to the point instead of overshooting it, then aims at
		// the next point on the next update.
		if (GameUtil.polarLength <= step) {
			GameUtil.copyPoint(position, p);
			if (++pathIndex >= pathLength) {
				pathLength = 0;
				setAnimation(ANIM_IDLE);
				// The target is cleared before the meeting, so the meeting runs once even if
				// interactWith starts something else.
				Sprite s = target;
				target = null;
				// a scene that a trigger on the way started (input blocked) takes the meeting's place
				if (!GameState.instance.isInputBlocked()) {
					interactWith(s);
				}
			}
			return;
		}
		// Faces the direction of travel on every step, so the walk animation uses the matching
		// facing.
		setAngle(GameUtil.polarAngle);
		GameUtil.toCartesian(GameUtil.polarAngle, step);
		position[0] += GameUtil.cartesianX;
		position[1] += GameUtil.cartesianY;
	}

	// Draws in render layer 3 (depth sorted by the projected y), with the effect's palette.
	public void drawLayer(PaintContext g, byte layer) {
		// Only render layer 3 draws sprites; parked sprites and those culled by GameState (bit
		// 0x40) are skipped.
		if (layer != 3 || !isActive() || (state & 0x40) != 0) {
			return;
		}
		int x = GameState.projectXArr(position);
		int y = GameState.projectYArr(position);
		// The palette is set once for all slots and reset to -1 afterwards, so later images do not
		// inherit the effect.
		GameUtil.setPalette(effect != 0 ? effect : -1);
		for (int slot = -1; slot < 4; slot++) {
			int img = frameImage(slot);
			if (img >= 0) {
				// Every slot gets the same key (the sprite's projected y), so its parts sort
				// together with its body.
				GameState.nextSortKey = y;
				GameState.queueImage(g, img, x, y);
			}
		}
		GameUtil.setPalette(-1);
	}

	// Draws at once, projected with table (null = GameState.defaultTable).
	public void draw(PaintContext g, int[] table) {
		if (table == null) {
			table = GameState.defaultTable;
		}
		// table holds four 16.16 factors: x = px*t0 + py*t2 and y = px*t1 + py*t3, and the height,
		// shifted right by 12, raises the point on screen.
		int x = GameUtil.fromFixed(GameUtil.fixedMul(position[0], table[0]) + GameUtil.fixedMul(position[1], table[2]));
		int y = GameUtil.fromFixed(GameUtil.fixedMul(position[0], table[1]) + GameUtil.fixedMul(position[1], table[3])) - (position[2] >> 12);
		for (int slot = -1; slot < 4; slot++) {
			int img = frameImage(slot);
			if (img >= 0) {
				GameUtil.drawImage(g, img, x, y);
			}
		}
	}

	// Frames [facing][frame] of the body (slot -1) or of part slot 0..3 for animation a, or null.
	private short[][] frames(int slot, int a) {
		// The body slot uses animRef only when the type has no defaultParts; otherwise the parts
		// alone draw the sprite.
		int ref = slot < 0 ? (data.defaultParts == null ? data.animRef : -1) : parts[slot];
		return ref < 0 ? null : GameState.instance.findAnimation(ref, a);
	}

	// Image of the current frame and facing for slot, or -1. With loops above 1 the animation
	// holds its last frame after that many cycles.
	private int frameImage(int slot) {
		short[][] table = frames(slot, animation);
		if (table == null || table.length == 0) {
			return -1;
		}
		// Rounds the angle to the nearest eighth and wraps it with & 7. The result is folded into
		// tables with fewer facings: facing 5 in a 4-facing table gives 1, and in a 1-facing table
		// gives 0.
		short[] f = table[((angle + EIGHTH_TURN / 2) / EIGHTH_TURN & 7) % table.length];
		if (f.length == 0) {
			return -1;
		}
		// The frame number comes from the time since the animation last restarted.
		int i = clock / ActionInfo.frameTime(animation);
		// With loops 2 and four frames, i 0..7 plays two cycles, and from 8 on the last frame
		// (index 3) stays.
		return f[loops > 1 && i >= loops * f.length ? f.length - 1 : i % f.length];
	}

	public boolean hitTest(int x, int y, int r) {
		if (!isActive()) {
			return false;
		}
		// Long math, because squares of 16.16 coordinates overflow an int.
		long dx = x - position[0];
		long dy = y - position[1];
		long d = r + data.radius;
		return dx * dx + dy * dy <= d * d;
	}

	public int getAnimation() {
		return animation;
	}

	public void setAnimation(int a) {
		// Setting the same animation again keeps its clock, so a running cycle is not reset.
		if (a != animation) {
			restartAnimation(a);
		}
	}

	public void restartAnimation(int a) {
		animation = a;
		clock = 0;
	}

	// Length in ms of animation a (its frame count in the first facing).
	public int getAnimationLength(int a) {
		int n = 1;
		for (int slot = -1; slot < 4; slot++) {
			short[][] table = frames(slot, a);
			if (table != null && table.length > 0) {
				// The first slot that has frames decides the length, taken from its first facing
				// and at least 1 frame.
				n = Math.max(1, table[0].length);
				break;
			}
		}
		return n * ActionInfo.frameTime(a);
	}

	// Runs the animation clock of a sprite that an overlay draws itself (no update while it is on
	// top); true once the animation has played its length.
	public boolean advanceAnimation(int dt) {
		clock += dt;
		// Measured against the current animation, so the caller must set it before counting.
		return clock >= getAnimationLength(animation);
	}

	public void setFrame(int f) {
		clock = f * ActionInfo.frameTime(animation);
	}

	public void setDuration(int ms) {
		timer = ms;
		// A timed action makes this sprite the busy one, replacing any other.
		busySprite = this;
	}

	// After parts changed: restart the animation (if restart) at frame.
	public void refresh(boolean restart, int frame) {
		if (restart) {
			restartAnimation(animation);
		}
		setFrame(frame);
	}

	// Record section 0: byte count, then count x (byte command, short a, short b), run in a loop.
	public void readScript(DataInputStream in) throws IOException {
		int n = in.readUnsignedByte();
		// A count of 0 leaves no script, and update then runs no commands.
		script = n == 0 ? null : new int[n * 3];
		for (int i = 0; i < n * 3; i += 3) {
			// The command is a signed byte and both arguments are signed shorts.
			script[i] = in.readByte();
			script[i + 1] = in.readShort();
			script[i + 2] = in.readShort();
		}
		scriptPc = 0;
	}

	// Record section 2: byte count, then count x (short dx, short dy): grid offsets where others
	// stand to use this object.
	public void readApproachCells(DataInputStream in) throws IOException {
		int n = in.readUnsignedByte();
		// A count of 0 gives an empty array, so approachPoint falls back to the owner's position.
		approachCells = new int[n * 2];
		for (int i = 0; i < n * 2; i++) {
			approachCells[i] = in.readShort();
		}
	}

	// Runs one command; true when it is done.
	public boolean handleCommand(int type, int a, int b) {
		switch (type) {
		case 0:
			setAnimation(a);
			break;
		case 1:
			setState(a);
			break;
		case 2:
			// Second visit: the walk this command started has ended, so the command is done. It
			// clears the shared forced-walk fields only if they still refer to this sprite's path.
			if (walkCommand) {
				if (pathLength > 0) {
					return false;
				}
				walkCommand = false;
				if (forcedPath == path) {
					forcedPath = null;
					forcedTarget = null;
				}
				break;
			}
			int[] goal = new int[3];
			GameState.toWorldPoint(a, b, goal);
			int n = GameState.instance.findPath(path, position, goal);
			// Fewer than 2 points means no route, or that the sprite is already there, so the
			// command counts as done without walking.
			if (n < 2) {
				break;
			}
			followPath(path, n);
			walkCommand = true;
			if (data.isPlayer()) {
				// The player's scripted path is published, so a click during the walk can head to
				// the same goal.
				forcedPath = path;
				forcedTarget = goal;
			}
			return false;
		case 3:
			setAngle(a * EIGHTH_TURN);
			break;
		case 4:
			GameState.toWorldPoint(a, b, position);
			break;
		case 11:
			setDuration(a);
			break;
		case 12:
			return timer <= 0;
		}
		return true;
	}

	// Key 1: animation loops (1 = endless), key 11: timer in ms.
	public void setValue(int key, int value) {
		if (key == 1) {
			loops = value;
		} else if (key == 11) {
			setDuration(value);
		}
	}

	// The object to use when the current walk ends.
	public void setTarget(Sprite s) {
		target = s;
	}

	// Faces s and, for an action type, opens its action menu.
	public void interactWith(Sprite s) {
		if (s == null) {
			return;
		}
		GameUtil.toPolar(s.position[0] - position[0], s.position[1] - position[1]);
		setAngle(GameUtil.polarAngle);
		if (s.hasFlag(15)) {
			GameState.instance.openActionMenu(s);
		}
	}

	// Walks straight to s while no other walk runs.
	public void follow(Sprite s, int dt) {
		// A running walk is never replaced, so a follow waits until the current path ends.
		if (s == null || pathLength > 0) {
			return;
		}
		int[] p = approachPoint(s);
		// Already on the point: no walk starts and no target is set.
		if (p[0] != position[0] || p[1] != position[1]) {
			GameUtil.copyPoint(path[0], position);
			GameUtil.copyPoint(path[1], p);
			target = s;
			followPath(path, 2);
		}
	}

	// Walks along points[0..n-1] (world points; the first is the start).
	public void followPath(int[][] points, int n) {
		// Skips the copy when the caller passes this sprite's own path, as command 2 does.
		if (points != path) {
			for (int i = 0; i < n; i++) {
				GameUtil.copyPoint(path[i], points[i]);
			}
		}
		pathLength = n;
		// Point 0 is the start, so the walk heads to point 1 first.
		pathIndex = 1;
		setAnimation(ANIM_WALK);
		busySprite = this;
	}

	// Where this sprite stands to use s: the nearest of s's approach cells, else s's position.
	public int[] approachPoint(Sprite s) {
		GameUtil.copyPoint(tmpPos, s.position);
		// Squared distances are compared; on a tie the earlier cell is kept.
		long best = Long.MAX_VALUE;
		for (int i = 0; s.approachCells != null && i < s.approachCells.length; i += 2) {
			int x = s.position[0] + GameState.toWorldX(s.approachCells[i], s.approachCells[i + 1]);
			int y = s.position[1] + GameState.toWorldY(s.approachCells[i], s.approachCells[i + 1]);
			long dx = x - position[0];
			long dy = y - position[1];
			if (dx * dx + dy * dy < best) {
				best = dx * dx + dy * dy;
				tmpPos[0] = x;
				tmpPos[1] = y;
			}
		}
		return tmpPos;
	}

	public void stopActions() {
		pathLength = 0;
		target = null;
		timer = 0;
		walkCommand = false;
		// busySprite is cleared only if it is this sprite, so another sprite's running action
		// stays registered.
		if (busySprite == this) {
			busySprite = null;
		}
		setAnimation(ANIM_IDLE);
	}

	// Palette effect id for ms milliseconds (Integer.MAX_VALUE: until cleared).
	public void setEffect(int id, int ms) {
		effect = id;
		effectTime = ms;
	}

	// Sets the effect back to id (0 = none), with no time limit.
	public void clearEffect(int id) {
		effect = id;
		effectTime = 0;
	}

	// The same members under the other names that the game's code calls them by.
	// Need 1 is past its deadline (GameState.updateNeeds, every frame): the player stops, and when ms
	// have run the game ends. Calls while it runs do not restart it.
	public void scheduleGameEnd(int ms) {
		// Runs only once: while endTimer is above 0, later calls change nothing.
		if (endTimer <= 0) {
			stopActions();
			// The timer keeps the player busy (and idle) for the same ms after which update calls
			// finishGame(1).
			setDuration(ms);
			endTimer = ms;
		}
	}
}
