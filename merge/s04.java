	// ==== piece 04 (GameState.4.java) ====

	public int currentMap;
	public int mapColumns;
	public int mapRows;
	public static int maxSlots = 16;
	public int maxSlots2 = 16;
	public int[] currentArgs = null;
	public int[] requestedArgs = null;
	public String[] labels2;
	public boolean paused;
	private Vector items;
	public static int[][] rowOffsets;
	public static int[] keyMap;
	public static final int[][] SLOT_POSITIONS = {{137, 128}, {167, 128}, {197, 128}};
	public int phase2;
	public boolean[] slotFlags = {false, false, false};
	// per slot: expected game action, then the plain, success and failure icons
	public static final int[][] SLOT_DEFS = {{2, 56, 53, 59}, {5, 62, 54, 60}, {1, 64, 55, 61}, {6, 51, 52, 58},
			{8, 72, 1928, 73}};
	// 0 - slot kind range
	// 1 - turns per slot
	// 3 - bonus for a correct response
	// 4 - penalty for a wrong response
	public static final int[] ROW_TYPES = {22, 20, 23};
	public static final int[] LEVEL_SPRITES = {24, 25};
	public static final int[] OFFSET_TABLE = {786432, -262144, 0};
	public static int[][] rowTable;
	public static int[][] enemyTable;
	public static int[] currentRow;
	public Sprite activeItem;
	public int[] counters2;
	public int[] coords = new int[3];
	public int boxX;
	public int offsetY;
	public int countdown;
	public boolean hint;
	public int[] layoutFlags;
	public static int[] layoutRows = new int[3];
	public int[] frameA = new int[19];
	public int[] frameB = new int[19];
	public int[] menuItemsC = new int[19];
	public Vector pendingSprites = new Vector();
	public int[] keyHeld = new int[19];
	public int animFrame;
	public int focusIndex = -1;
	private boolean hasDelay;
	public byte[][] fontData = (byte[][]) null;
	public int[][] needStates;
	public Stack undoStack = new Stack();
	public char separator;
	public byte[][] actionStats;
	public short[] actionIds2;
	public boolean isNewGame;

	public final boolean handleAction(int keyCode) {
		int gameAction;
		try {
			// getGameAction throws for key codes with no game action; such keys are ignored.
			gameAction = getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
			return false;
		}
		// the upper bits of a slot hold its answer state: 0x100 correct, 0x200 wrong
		if (-1 != unitCount && 0 == getSlotState(unitCount)) {
			int key;
			// Masking off 0x300 leaves the slot kind, which indexes SLOT_DEFS; a slot is answered
			// only once, because its state must still be 0.
			if ((key = SLOT_DEFS[shapes[unitCount] & ~0x300][0]) == gameAction) {
				shapes[unitCount] |= 0x100;
				waveIndex += paramRow[3];
			} else {
				shapes[unitCount] |= 0x200;
				waveIndex -= paramRow[4];
			}
			return true;
		}
		return false;
	}

	public final void drawHeader(PaintContext a) {
		a.color = 13416257;
		a.fillRect(79, 154, 161, 28);
		GameUtil.drawSprite(a, 67, 160, 168);
		drawRows(a);
		GameUtil.drawSprite(a, 1209, 160, 168);
		GameUtil.drawSprite(a, -1 == unitCount ? 1210 : 1211, 160, 168);
		// waveIndex 0..100 maps to a bar 0..137 wide.
		drawBar(a, 159, 139, 91, 138, 137 * waveIndex / 100, 3, 1101, 1102);
	}

	public final void drawRows(PaintContext a) {
		// The clip is saved and restored so the strip's narrow clip does not leak into later
		// drawing.
		int saveClipX = a.getClipX();
		int saveClipY = a.getClipY();
		int saveClipW = a.clipWidth;
		int saveClipH = a.clipHeight;
		a.clipRect(79, 156, 161, 24);
		for (int i = 0; i < shapes.length; i++) {
			// Slot i sits at 176 + 32 * i - scrollOffset, so the strip slides left as scrollOffset
			// grows.
			GameUtil.drawSprite(a, SLOT_DEFS[shapes[i] & ~0x300][1], 160 + i * 32 - scrollOffset + 16, 168);
			if (0 != getSlotState(i)) {
				GameUtil.drawSprite(a, SLOT_DEFS[shapes[i] & ~0x300][1 + getSlotState(i)], 160 + i * 32 - scrollOffset + 16, 168);
			}
		}
		a.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
	}

	public final int getSlotState(int slot) {
		// Yields 0 unanswered, 1 correct, 2 wrong. drawRows adds 1 to pick the success or failure
		// icon, so 0x203 shows SLOT_DEFS[3][3].
		return shapes[slot] >> 8;
	}

	public final void checkEnd() {
		if (waveIndex >= 100) {
			finished = true;
			return;
		}
		// A win is checked first; otherwise, running out of turns or energy ends the round with
		// waveIndex clamped to 0 for the bar.
		if (angle >= bonus || waveIndex <= 0) {
			waveIndex = 0;
			finished = true;
		}
	}

	public final int findActiveSlot() {
		if (scrollOffset < 0) {
			return -1;
		}
		int slot;
		if ((slot = scrollOffset / 32) >= shapes.length) {
			return -1;
		}
		// Only a window frameIndex wide inside each 32-pixel slot counts as a hit. With frameIndex
		// 16, offset 40 gives (40 + 2 - 8) % 32 = 2, so slot 1; offset 60 gives 22, so -1.
		if ((scrollOffset + 2 - (32 - frameIndex) / 2) % 32 > frameIndex) {
			return -1;
		}
		return slot;
	}

	public final void initSlots() {
		// Integer division drops the remainder, so bonus 10 with 3 turns per slot gives 3 slots.
		// paramRow[1] must not be 0.
		shapes = new int[bonus / paramRow[1]];
		for (int i = 0; i < shapes.length; i++) {
			// The kind is used as a SLOT_DEFS index, which has 5 rows.
			shapes[i] = GameUtil.randomInt(paramRow[0]);
		}
	}

	public final void loadEnemies(DataInputStream in) throws IOException {
		// Stream layout: a short count, then per entry int, int, short. Fields 3..5 are filled by
		// randomizeEntry, so offsetY must be set first.
		enemyTable = new int[in.readShort()][6];
		for (int i = 0; i < enemyTable.length; i++) {
			enemyTable[i][0] = in.readInt();
			enemyTable[i][1] = in.readInt();
			enemyTable[i][2] = in.readShort();
			randomizeEntry(enemyTable[i]);
		}
	}

	public final void loadRows(DataInputStream in) throws IOException {
		rowTable = new int[in.readShort()][6];
		for (int row = 0; row < rowTable.length; row++) {
			// The first int of each row is read and dropped to keep the stream aligned.
			in.readInt();
			for (int i = 0; i < 6; i++) {
				rowTable[row][i] = in.readInt();
			}
		}
	}

	public final void startLevel2(int id, int len) {
		// Ids past the end use the last row.
		currentRow = rowTable[Math.min(id, rowTable.length - 1)];
		// A len of 0 or less keeps the row's own duration; otherwise len is seconds and becomes
		// ms.
		counters2 = instance.createCounters(currentRow[3], currentRow[2], len <= 0 ? currentRow[1] : len * 1000);
		offsetY = 0;
		countdown = -1;
		boxX = currentRow[5];
		coords[0] = 786432;
		coords[1] = -1048576;
		setSoftKeys(21, 13);
		queueSimple(4);
		activeItem = spawnObjectFrom(54, false, 0, player);
		refreshDisplay();
		activeItem.setFrame(0);
		player.setFrame(0);
		// keep the player position and projection to restore them in endLevel
		GameUtil.copyPoint(layoutRows, player.position);
		layoutFlags = defaultTable;
		defaultTable = COORD_TABLE;
		if (!isVisited(actionInfo[3][3])) {
			notifyActionStart(3);
		}
	}

	public final void endLevel() {
		removeObject(activeItem);
		activeItem = null;
		defaultTable = layoutFlags;
		layoutFlags = null;
		GameUtil.copyPoint(player.position, layoutRows);
		centerCamera();
		restoreCommands();
	}

	public final void quitLevel(boolean obvious) {
		GameUtil.setFullRepaint(true);
		popAction();
		finishAction(3, obvious ? 1 : 0);
		player.setAnimation(1);
	}

	public final void updateGame2(int dt) {
		if (!GameUtil.isSoftLabelSet(20)) {
			GameUtil.setSoftLabel(20);
		}
		if (GameUtil.isKeyCodePressed(-7)) {
			quitLevel(false);
			return;
		}
		if (GameUtil.isKeyPressed(-6)) {
			notifyActionStart(3);
			return;
		}
		// Speeds are per second and dt is in ms; coords[0] moves 327680 (5 * 65536) per second.
		// Integer division drops the remainder each frame.
		offsetY += currentRow[0] * dt / 1000;
		coords[0] -= 327680 * dt / 1000;
		if (boxX <= offsetY) {
			resetTimer();
		}
		for (int i = 0; i < enemyTable.length; i++) {
			enemyTable[i][5] -= dt;
			if (enemyTable[i][5] < 0) {
				randomizeEntry(enemyTable[i]);
			}
		}
		// countdown of 0 or more means the ending animation set by enterBonus is playing; the
		// level quits once it has run its length.
		if (countdown >= 0) {
			countdown += dt;
			if (countdown >= player.getAnimationLength(24)) {
				quitLevel(false);
			}
			return;
		}
		// Animation 21 is set by resetPanel; while it plays only the timer in counters2[4] runs,
		// clamped at 0, and the gauge is frozen.
		if (21 == player.getAnimation()) {
			counters2[4] = Math.max(0, counters2[4] - dt);
		} else {
			int result = updateCounters(dt, counters2);
			if (2 == result) {
				enterBonus();
				return;
			}
			if (1 == result) {
				quitLevel(true);
				return;
			}
			hint = false;
			int oy;
			// The target counts as reached when it is 0..2 units (131072 = 2 * 65536) ahead of
			// offsetY; the hint below therefore shows only at 2..6 units.
			if ((oy = coords[1] - -262144) >= offsetY && oy - offsetY <= 131072) {
				enterBonus();
				return;
			}
			if (oy - offsetY <= 393216 && oy - offsetY > 0) {
				hint = true;
			}
			refreshDisplay();
		}
		// Action 8 counts only while the hint shows; it recentres the gauge at 500.
		if (GameUtil.isActionPressed(8) && hint) {
			GameUtil.vibrate(500);
			hint = false;
			resetPanel();
			counters2[0] = 500;
		}
	}

	public final void drawScene(PaintContext a) {
		GameUtil.drawSprite(a, 1969, 160, 120);
		for (int i = 0; i < enemyTable.length; i++) {
			GameUtil.drawSprite(a, enemyTable[i][2], projectX(enemyTable[i][3], enemyTable[i][4] - offsetY, 0), projectY(enemyTable[i][3], enemyTable[i][4] - offsetY, 0));
		}
		GameUtil.drawSprite(a, 1910, projectX(coords[0], coords[1] - offsetY, 0), projectY(coords[0], coords[1] - offsetY, 0));
		GameUtil.drawSprite(a, 1946, 228, 70);
		int back;
		// counters2[0] runs 0..1000 with 500 as centre; 750 gives back 250 and dx 250 * 91750 /
		// 500 = 45875.
		int dx = (back = counters2[0] - 500) * 91750 / 500;
		scratchPos[0] = OFFSET_TABLE[0] - dx;
		scratchPos[1] = OFFSET_TABLE[1];
		scratchPos[2] = 0;
		activeItem.setPosition(scratchPos);
		activeItem.draw(a, activeItem.transform);
		player.setPosition(scratchPos);
		player.draw(a, player.transform);
		GameUtil.drawSprite(a, 85, 300, 7);
		GameUtil.drawText(a, new StringBuffer().append("").append(counters2[4] / 1000).toString(), 1, 308, 7, 10, 16777215, 0);
		if (hint) {
			GameUtil.drawSprite(a, 1928, 162, 49);
		}
		// The bar grows out from the centre and is at least 12 wide: back 250 gives m 35, left 154
		// and width 195 - 154 = 41; back -250 gives left 125, width 41.
		int m = back * 140 / 1000;
		int left = Math.min(154, 160 + m);
		drawBar(a, 160, 221, left, 213, Math.max(166, 160 + m) - left, 16, 1937, 1938);
	}

	public final void resetTimer() {
		// Places the next target 16 units ahead and draws the next respawn distance from
		// currentRow[4]..currentRow[5].
		coords[1] = offsetY + 1048576;
		coords[0] = 786432 + GameUtil.fixedMul(GameUtil.fixedDiv(1179648, currentRow[0]), 327680);
		boxX = offsetY + currentRow[4] + GameUtil.randomInt(currentRow[5] - currentRow[4]);
	}

	public final void randomizeEntry(int[] e) {
		// Respawns the entry at a random x below 24 units, 16 units ahead of the view, with a
		// lifetime between e[0] and e[1] ms.
		e[3] = GameUtil.randomInt(1572864);
		e[4] = 1048576 + offsetY;
		e[5] = e[0] + GameUtil.randomInt(e[1] - e[0]);
	}

	public final void refreshDisplay() {
		// The index is 3 * counters2[0] / 1000, so counters2[0] must stay in 0..999: 0..333 picks
		// 22, 334..666 picks 20, 667..999 picks 23, and 1000 would run past ROW_TYPES.
		player.setAnimation(ROW_TYPES[ROW_TYPES.length * counters2[0] / 1000]);
		activeItem.setAnimation(player.getAnimation());
	}

	public final void resetPanel() {
		player.restartAnimation(21);
		activeItem.restartAnimation(player.getAnimation());
	}

	public final void enterBonus() {
		GameUtil.vibrate(1000);
		countdown = 0;
		int spriteIndex = counters2[0] < 500 ? 0 : LEVEL_SPRITES.length - 1;
		player.setAnimation(LEVEL_SPRITES[spriteIndex]);
		activeItem.setAnimation(player.getAnimation());
	}

	public final void drawMenu2(PaintContext c) {
		GameUtil.drawText(c, getString(444), 1, 160, 37, 17, 16777215, 0);
		drawBar(c, 160, 59, 99, 58, 123 * averageNeedLevel() / 100, 3, 1239, iconForValue(averageNeedLevel()));
		for (int i = 0; i < needStates.length; i++) {
			int rowY = 22 * i;
			GameUtil.drawImage(c, needIcon(i), 76, 81 + rowY);
			GameUtil.drawText(c, getString(nameIdAt(i)), 1, 89, 75 + rowY, 20, 16777215, 0);
			GameUtil.drawText(c, "", 1, 213, 75 + rowY, 24, 16777215, 0);
			drawBar(c, 231, 80 + rowY, 218, 79 + rowY, 26 * needLevel(i) / 100, 3, 1258, needBarSprite(i));
		}
	}

	public final void buildList() {
		pendingEvents.removeAllElements();
		for (int i = 0; i < costTable.length; i++) {
			if (isCollectable(i)) {
				pendingEvents.addElement(new Integer(i));
			}
		}
		frameA[0] = 5;
		frameA[1] = pendingEvents.size();
		frameA[2] = 53;
		frameA[3] = 47;
		frameA[4] = 201;
		frameA[5] = 141;
		frameA[6] = 255;
		frameA[7] = 46;
		frameA[8] = 4;
		frameA[9] = 142;
		frameA[10] = 75;
		frameA[11] = 1246;
		frameA[12] = 1249;
		frameA[13] = 1;
		resetUnitStats(frameA);
	}

	public final void moveMenu(int direction) {
		handleScrollInput(frameA, direction);
	}

	public final void drawListA(PaintContext a) {
		a.color = 1079211;
		a.fillRect(60, 53, 193, 127);
		GameUtil.drawSprite(a, 1245, 157, 117);
		drawList(frameA, a);
	}

	public final void drawEntry(PaintContext c, int left, int top, int right, int bottom, int itemIndex, boolean renderStatic) {
		int eventId = (Integer) pendingEvents.elementAt(itemIndex);
		int[] eventInfo;
		int action = (eventInfo = costTable[eventId])[1];
		// frameA[16] is the first visible row, so rows are drawn relative to the scroll position.
		int dy = bottom * (itemIndex - frameA[16]);
		if (-1 != action) {
			int actionIndex = indexOfAction(action);
			GameUtil.drawText(c, GameUtil.wrapText(new StringBuffer().append(getString(getObjectType(action).data[3])).append(":").toString(), 1, 36), 1, 57, 53 + dy,
					20, 16777215, 0);
			drawDoubleBar(c, 73, 102 + dy, 61, 83 + dy, 26, 33, pickActionTarget(actionIndex), 74, 120 + dy, 60, scaleByChance(actionIndex, 28));
		} else {
			GameUtil.drawSprite(c, 1225, 73, 102 + dy);
		}
		Vector txtA;
		// A longer title pushes the quest text down by its extra wrapped lines.
		int extraHeight = ((txtA = GameUtil.wrapText(getString(eventInfo[3]), 1, 147)).size() - 1) * GameUtil.getLineHeight(1);
		GameUtil.drawLines(c, txtA, 1, 103, 53 + dy, 20, 16777215, 0);
		GameUtil.drawLines(c, GameUtil.wrapText(getQuestText(eventInfo[0], 4), 1, 147), 1, 103, 70 + dy + extraHeight, 20, 16777215, 0);
	}

	public final boolean isCollectable(int e) {
		// Only events in state 2 or 4 are listed.
		if (2 != colorsA[e] && 4 != colorsA[e]) {
			return false;
		}
		return true;
	}

	public final void buildMenuB() {
		frameB = new int[19];
		frameB[0] = 5;
		frameB[1] = countFirstKind();
		frameB[2] = 55;
		frameB[3] = 39;
		frameB[4] = 206;
		frameB[5] = 108;
		frameB[6] = 253;
		frameB[7] = 41;
		frameB[8] = 4;
		frameB[9] = 98;
		frameB[10] = 36;
		frameB[11] = 1251;
		frameB[12] = 1249;
		frameB[13] = 0;
		resetUnitStats(frameB);
	}

	public final void moveMenuB(int direction) {
		handleScrollInput(frameB, direction);
	}

	public final void drawMenuB(PaintContext a) {
		drawList(frameB, a);
		String text = "";
		if (canUseStat(laneByIndex(frameB[14]))) {
			text = getString(436);
		}
		drawCaption(a, text);
	}

	public final void drawCaption(PaintContext a, String text) {
		a.color = 13416257;
		a.fillRect(71, 157, 161, 29);
		GameUtil.drawSprite(a, 69, 155, 171);
		GameUtil.drawLinesPlain(a, GameUtil.wrapText(text, 1, 148), 1, 155, 171, 3, 4734489);
	}

	public final void tapItem(int index) {
		int oldFirstL = countFirstKind();
		int e = laneByIndex(index);
		if (useStat(e)) {
			counts[e]++;
		}
		// The list is rebuilt only when an item ran out, which shifts the visible indices.
		if (oldFirstL != countFirstKind()) {
			buildMenuB();
		}
	}

	public final void drawItemCard(PaintContext c, int left, int top, int right, int bottom, int itemIndex, boolean renderStatic) {
		int lane = laneByIndex(itemIndex);
		GameUtil.drawSprite(c, 1119, left + 18, top + 18);
		GameUtil.drawSprite(c, itemDefs[lane][3], left + 18, top + 18);
		GameUtil.drawLines(c, GameUtil.wrapText(getString(itemDefs[lane][1]), 1, 120), 1, left + 41, top + 0 + 18, 6, 16777215, 0);
		GameUtil.drawText(c, new StringBuffer().append("x").append(counters[lane]).toString(), 1, left + 166, top + 0 + 18, 6, 16777215, 0);
		if (renderStatic) {
			GameUtil.drawSprite(c, 1256, left + 18, top + 18);
		}
	}

	public final int countFirstKind() {
		int count = 0;
		for (int i = 0; i < itemDefs.length; i++) {
			if (counters[i] > 0 && 0 == itemDefs[i][0]) {
				count++;
			}
		}
		return count;
	}

	public final int laneByIndex(int idx) {
		int curIdx = 0;
		for (int i = 0; i < itemDefs.length; i++) {
			if (counters[i] > 0 && 0 == itemDefs[i][0]) {
				if (curIdx == idx) {
					return i;
				}
				curIdx++;
			}
		}
		// An out-of-range index falls back to 0, which is lane 0 even when that item is not of
		// kind 0 or has run out.
		return 0;
	}

	public final void buildMenuC() {
		menuItemsC = new int[19];
		menuItemsC[0] = 5;
		menuItemsC[1] = countSecondKind();
		menuItemsC[2] = 53;
		menuItemsC[3] = 39;
		menuItemsC[4] = 205;
		menuItemsC[5] = 109;
		menuItemsC[6] = 253;
		menuItemsC[7] = 41;
		menuItemsC[8] = 4;
		menuItemsC[9] = 98;
		menuItemsC[10] = 36;
		menuItemsC[11] = 1251;
		menuItemsC[12] = 1249;
		menuItemsC[13] = 0;
		resetUnitStats(menuItemsC);
	}

	public final void moveMenuC(int direction) {
		handleScrollInput(menuItemsC, direction);
	}

	public final void drawMenuC(PaintContext c) {
		drawList(menuItemsC, c);
		if (0 == menuItemsC[1]) {
			GameUtil.drawLinesPlain(c, GameUtil.wrapText(getString(437), 1, 148), 1, 155, 93, 3, 4734489);
		}
	}

	public final void drawListB(PaintContext c, int left, int top, int right, int bottom, int itemIndex, boolean renderStatic) {
		int dy = 36 * (itemIndex - menuItemsC[16]);
		int[] p = itemDefs[secondKindAt(itemIndex)];
		GameUtil.drawSprite(c, 1119, 71, 56 + dy);
		GameUtil.drawSprite(c, p[3], 71, 56 + dy);
		GameUtil.drawText(c, getString(p[1]), 1, 92, 56 + dy, 6, 16777215, 0);
		if (renderStatic) {
			GameUtil.drawSprite(c, 1256, left + 18, top + 17);
			drawCaption(c, getString(p[2]));
		}
	}

	public final int countSecondKind() {
		int count = 0;
		for (int i = 0; i < itemDefs.length; i++) {
			if (counters[i] > 0 && 1 == itemDefs[i][0]) {
				count++;
			}
		}
		return count;
	}

	public final int secondKindAt(int idx) {
		int curIdx = 0;
		for (int i = 0; i < itemDefs.length; i++) {
			if (counters[i] > 0 && 1 == itemDefs[i][0]) {
				if (curIdx == idx) {
					return i;
				}
				curIdx++;
			}
		}
		return 0;
	}

	public final void buildMenuD() {
		pendingSprites.removeAllElements();
		for (int i = 0; i < actionStats.length; i++) {
			if (0 != actionStats[i][3]) {
				pendingSprites.addElement(new Integer(i));
			}
		}
		keyHeld[0] = 5;
		keyHeld[1] = pendingSprites.size();
		keyHeld[2] = 53;
		keyHeld[3] = 36;
		keyHeld[4] = 207;
		keyHeld[5] = 152;
		keyHeld[6] = 255;
		keyHeld[7] = 46;
		keyHeld[8] = 4;
		keyHeld[9] = 142;
		keyHeld[10] = 152;
		keyHeld[11] = 1246;
		keyHeld[12] = 1249;
		keyHeld[13] = 1;
		resetUnitStats(keyHeld);
	}

	public final void moveMenuD(int direction) {
		handleScrollInput(keyHeld, direction);
	}

	public final void drawMenuD(PaintContext c) {
		drawList(keyHeld, c);
	}

	public final void drawDetail(PaintContext c, int left, int top, int right, int bottom, int itemIndex, boolean renderStatic) {
		int detailIndex = (Integer) pendingSprites.elementAt(itemIndex);
		ActionInfo entry = getObjectType(actionIds2[detailIndex]);
		GameUtil.drawLines(c, GameUtil.wrapText(getString(entry.data[3]), 1, 96), 1, 104, 49, 6, 16777215, 0);
		GameUtil.drawLinesPlain(c, GameUtil.wrapText(getString(entry.data[4]), 1, 192), 1, 58, 85, 20, 265074);
		drawDoubleBar(c, 72, 59, 59, 40, 26, 33, pickActionTarget(detailIndex), 72, 77, 58, scaleByChance(detailIndex, 28));
		if (-1 != getTierIcon(actionIds2[detailIndex])) {
			GameUtil.drawSprite(c, getTierIcon(actionIds2[detailIndex]), 110, 66);
		}
	}

	public final void openConfirm(boolean hasDelay) {
		this.hasDelay = hasDelay;
		// The last focused tab is restored once, then focusIndex is cleared.
		animFrame = -1 == focusIndex ? 0 : focusIndex;
		buildList();
		buildMenuB();
		buildMenuC();
		buildMenuD();
		focusIndex = -1;
		setSoftkeys(-1, -1);
		// counts tracks items used in this session; flushLog reports the nonzero ones.
		for (int i = 0; i < counts.length; i++) {
			counts[i] = 0;
		}
	}

	public final void flushLog() {
		restoreCommands();
		for (int i = 0; i < counts.length; i++) {
			if (0 != counts[i]) {
				queueText(GameUtil.formatMessage(getString(225), new Integer(counts[i]), getString(itemDefs[i][1])));
			}
		}
	}

	public final void handleInput3(int keyCode) {
		// 35 is the '#' key and closes the screen only when hasDelay is set.
		if (!GameUtil.isKeyPressed(-7) && !GameUtil.isKeyPressed(-8) && (!hasDelay || !GameUtil.isKeyPressed(35))) {
			if (GameUtil.isActionPressed(2)) {
				animFrame = Math.max(animFrame - 1, 0);
			} else if (GameUtil.isActionPressed(5)) {
				// Tabs run 0..4; tab 0 has no list to scroll.
				animFrame = Math.min(animFrame + 1, 4);
			}
			switch (animFrame) {
				case 0:
					return;
				case 1:
					moveMenu(keyCode);
					return;
				case 2:
					moveMenuB(keyCode);
					return;
				case 3:
					moveMenuC(keyCode);
					return;
				case 4:
					moveMenuD(keyCode);
					break;
				default:
					break;
			}
			return;
		}
		popAction();
	}
