	// ==== piece 06 (GameState.6.java) ====
    public static int[] tempCoords = new int[3];
    /**
     * Scratch rectangles for updateCullRect, shared by all instances.
     */
    public static int[] itemRect = new int[4];
    public int cameraBias;
    public int levelIndex;
    public Sprite activeSprite;
    public Vector objectList = new Vector<>();
    public byte[] byteTable;
    public int[] cellStates;
    public int x = -1;
    public int y;
    private boolean[] cellVisible;
    public int tickCount;
    public int cursorIndex;
    public int menuTimer;
    public int menuResult;
    public static final int[] PRESET_CODES = {22, 20, 23};
    public static int[][] columnTable;
    public int[] wordBuffer;
    public int scrollTarget;
    public static int[] slotBuffer = new int[3];
    public int selectedItem;
    private int[][][] layerData;
    public int stageTimer;
    public int activeSlot = -1;
    public int[] anchorPos = new int[2];
    public int boundsLeft;
    public int boundsTop;
    public int boundsWidth;
    public int boundsHeight;
    public int boundsDepth;
    public Vector currentText;
    public int[] cooldowns = new int[5];
    public boolean batchMode2;
    public int[] startPos = new int[3];
    public int[] endPos = new int[3];
    public int[] frontierA = null;
    public int[] frontierB = null;
    public int frontierSize = 0;
    public int accum = 0;
    public int[][] needMessages;
    public int phase;
    public int reminderTimer;
    public long criticalDeadline;
    public int averageValue;
    public int axisX = 0;
    public int[] savedColumns = new int[4];
    public int dialogId;
    public static short[][][] effectArgs;
    private static int FLAG_LOOPING = 2;
    private short[][][][] frameTable;
    public int[][][][] frameOffsets;

    // Runs one script instruction: an opcode at pc followed by its arguments.
    public final void executeScript(int pc) {
        try {
            int[] code;
            int op = (code = this.actionData.data)[pc + 0];
            int argBase = pc + 1;
            switch (op) {
                case 1:
                    this.setMenuVisible(0 != code[argBase + 0]);
                    break;
                case 3:
                case 4:
                    // Opcode 3 sets state 0 and opcode 4 sets state 1. Pairs 9/10 and 14/15 follow
                    // the same pattern.
                    this.overlay.setRowFlag(code[argBase + 0], 3 == op ? (byte) 0 : (byte) 1);
                    break;
                case 5:
                    int count = code[argBase + 0];
                    for (int k = 0; k < count; k++) {
                        int id = code[argBase + 1 + k];
                        // The scripts tagged 3 run once for each listed id that loadObject returns
                        // null for and registeredIds contains.
                        if (null == this.loadObject(id) && this.registeredIds.contains(id)) {
                            this.fireTriggers((byte) 3);
                        }
                    }
                    break;
                case 6:
                    count = code[argBase + 0];
                    for (int k = 0; k < count; k++) {
                        this.removeObjectsByUid(code[argBase + 1 + k]);
                    }
                    break;
                case 7:
                case 8:
                    this.queueAction(0, new Integer(code[argBase + 0]));
                    break;
                case 9:
                case 10:
                    count = code[argBase + 0];
                    for (int k = 0; k < count; k++) {
                        int id = code[argBase + 1 + k];
                        this.overlay.setVisited(id, 9 == op ? (byte) 0 : (byte) 1);
                    }
                    break;
                case 11:
                    // A negative first argument runs the command at once and ignores its result.
                    // Otherwise the first argument is the delay of a queued effect.
                    if (code[argBase + 0] < 0) {
                        this.isAreaClear(code[argBase + 1], code[argBase + 2], code[argBase + 3], code[argBase + 4]);
                    } else {
                        this.enqueueEffect(code[argBase + 0], code[argBase + 1], code[argBase + 2], code[argBase + 3], code[argBase + 4]);
                    }
                    break;
                case 12:
                case 13:
                    count = code[argBase + 0];
                    for (int k = 0; k < count; k++) {
                        int id = code[argBase + 1 + k];
                        if (12 == op) {
                            // leftView maps an id to the start of its record in triggerData. Word 1
                            // of the record holds flags; opcode 12 clears bit 0 and opcode 13 sets
                            // it.
                            this.triggerData.data[this.leftView.data[id] + 1] = (this.triggerData.data[this.leftView.data[id] + 1] & (0xFFFFFFFF ^ 0x1));
                            continue;
                        }
                        this.triggerData.data[this.leftView.data[id] + 1] = (this.triggerData.data[this.leftView.data[id] + 1] | 0x1);
                    }
                    break;
                case 14:
                case 15:
                    this.overlay.setEntryFlag(code[argBase + 0], 14 == op ? (byte) 0 : (byte) 1);
                    break;
                case 16:
                case 17:
                case 21:
                    if (null != this.getObjectType(code[argBase + 0])) {
                        int u1 = 0;
                    }
                    break;
                case 18:
                    int u2 = 0;
                    int u3 = 0;
                    int u4 = 0;
                    int u5 = 0;
                    break;
                case 20:
                    // Words 4 to 7 of the record are x, y, width and height. Halves are integer,
                    // so x 10 and width 25 give a centre of 22.
                    int offset = this.leftView.data[code[argBase]];
                    this.triggerState[0] = this.triggerData.data[offset + 4 + 0] + this.triggerData.data[offset + 4 + 2] / 2;
                    this.triggerState[1] = this.triggerData.data[offset + 4 + 1] + this.triggerData.data[offset + 4 + 3] / 2;
                    this.triggerState[2] = 0;
                    break;
                case 22:
                    GameUtil.applyGlobalEvent(code[argBase + 0]);
                    break;
                case 24:
                    int val = code[argBase + 0];
                    // Mode 0 clears the mask bits, 1 sets them and 2 toggles them. Any other mode
                    // changes nothing, but the scripts tagged 6 still run.
                    switch (code[argBase + 1]) {
                        case 0:
                            this.triggerFlags &= (0xFFFFFFFF ^ val);
                            break;
                        case 1:
                            this.triggerFlags |= val;
                            break;
                        case 2:
                            this.triggerFlags ^= val;
                            break;
                    }
                    this.fireTriggers((byte) 6);
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    // Marks entries outside the visible area around (x, y) as hidden.
    public final void updateCullRect(int x, int y) {
        if (!this.triggersEnabled) {
            return;
        }
        // clipRect is [left, top, right, bottom] in projected coordinates, centred on the
        // projection of (x, y).
        clipRect[0] = gridToIsoX(x, y) - gridToIsoX(GameUtil.viewOffsetX + 160, 0);
        clipRect[1] = gridToIsoY(x, y) - gridToIsoY(0, GameUtil.viewOffsetY + 160);
        clipRect[2] = gridToIsoX(x, y) + gridToIsoX(GameUtil.viewOffsetX + 160, 0);
        clipRect[3] = gridToIsoY(x, y) + gridToIsoY(0, GameUtil.viewOffsetY + 160);
        for (int n = 0; n < this.leftView.size; n++) {
            int offset = this.leftView.data[n];
            // Only records of kind 4 and 5 are culled. Bit 1 of the flag word is set when the
            // record misses clipRect and cleared when it meets it.
            switch (this.triggerData.data[offset + 0]) {
                case 4:
                case 5:
                    itemRect[0] = this.triggerData.data[offset + 4 + 0];
                    itemRect[1] = this.triggerData.data[offset + 4 + 1];
                    itemRect[2] = itemRect[0] + this.triggerData.data[offset + 4 + 2];
                    itemRect[3] = itemRect[1] + this.triggerData.data[offset + 4 + 3];
                    if (GameUtil.rectsIntersect(clipRect, itemRect)) {
                        this.triggerData.data[offset + 1] = (this.triggerData.data[offset + 1] & (0xFFFFFFFF ^ 0x2));
                        continue;
                    }
                    this.triggerData.data[offset + 1] = (this.triggerData.data[offset + 1] | 0x2);
            }
        }
    }

    public final void resetMessages() {
        this.clearTextQueue();
    }

    public final void clearTextQueue() {
        this.currentText = null;
        this.textQueue.removeAllElements();
        // Zeroing the timer lets the next update show a queued message at once.
        this.lives = 0;
    }

    public final void queueText(String text) {
        this.textQueue.addElement(text);
    }

    /**
     * lives times the current message. At 0 the next queued message is shown for 2000 units of
     * step. With step 50 a message lasts 40 calls, and the 41st call shows the next one or clears
     * the text.
     */
    public final void updateTextTimer(int step) {
        if (0 == this.lives) {
            this.currentText = null;
            if (!this.textQueue.isEmpty()) {
                this.currentText = this.wrapText((String) this.textQueue.firstElement());
                this.textQueue.removeElementAt(0);
                this.lives = 2000;
            }
        }
        this.lives = Math.max(0, this.lives - step);
    }

    public final void drawCurrentText(PaintContext g) {
        this.drawTextPanel(g, this.currentText);
    }

    public final boolean hasCurrentText() {
        if (this.currentText != null) return true;
        return false;
    }

    public final Vector wrapText(String text) {
        return GameUtil.splitText(text, 1, 158);
    }

    public final void drawTextPanel(PaintContext g, Vector lines) {
        if (null == lines) {
            return;
        }
        g.color = 2251919;
        g.fillRect(0, 0, 216, 33);
        GameUtil.drawImage(g, 1012, 108, 16);
        GameUtil.drawTextLines(g, lines, 1, 58, 16, 6, 16777215);
    }

    public final void enqueueEffect(int a, int b, int c, int d, int f) {
        // While batchMode2 is set, effects are discarded, not deferred.
        if (this.batchMode2) {
            return;
        }
        this.effectQueue.add(a);
        this.effectQueue.add(b);
        this.effectQueue.add(c);
        this.effectQueue.add(d);
        this.effectQueue.add(f);
    }

    /**
     * Object id -1 runs a global command. A missing sprite returns true, so its queued effect is
     * dropped rather than retried.
     */
    public final boolean isAreaClear(int objectId, int type, int imageId, int param) {
        if (objectId == -1) {
            return this.runCommand(type, imageId, param);
        }
        Sprite sprite = this.findObjectByUid(objectId);
        if (null != sprite) {
            return sprite.handleCommand(type, imageId, param);
        }
        return true;
    }

    // Entries are five ints: delay, object id and three command arguments.
    public final void updateEffects(int step) {
        // An entry with a positive delay only counts down and fires on a later call. With delay
        // 100 and step 60, it fires on the third call.
        for (int n = 0; n < this.effectQueue.size; n += 5) {
            if (this.effectQueue.data[n + 0] > 0) {
                this.effectQueue.data[n + 0] -= step;
                continue;
            }
            // A false result keeps the entry for the next update. After a removal, n steps back so
            // the same index is checked again.
            if (!this.isAreaClear(this.effectQueue.data[n + 1], this.effectQueue.data[n + 2], this.effectQueue.data[n + 3], this.effectQueue.data[n + 4])) continue;
            this.effectQueue.remove(5, n);
            n -= 5;
        }
        // A cooldown fires once, on the update where it drops to zero or below. runCommand has no
        // case for type 5, so this reaches the scripts tagged 2 with commandArgs[2..4] set to 5,
        // the index and 0.
        for (int n = 0; n < this.cooldowns.length; n++) {
            if (this.cooldowns[n] <= 0) continue;
            this.cooldowns[n] -= step;
            if (this.cooldowns[n] > 0) continue;
            this.isAreaClear(-1, 5, n, 0);
        }
    }

    public final void clearEffects() {
        this.effectQueue.clear();
        for (int n = 0; n < this.cooldowns.length; n++) {
            this.cooldowns[n] = 0;
        }
    }

    public final boolean runCommand(int type, int arg1, int arg2) {
        switch (type) {
            case 0: {
                this.removeObject(this.findObjectByUid(arg1));
                return true;
            }
            case 1: {
                if (0 == arg2) {
                    this.startTimer(arg1);
                    return true;
                }
                this.stopFading();
                return true;
            }
            case 11: {
                // Quests are ticked before the check, so a quest completed by this tick queues
                // nothing.
                this.tickQuests(0);
                if (!this.isQuestDone(arg1)) {
                    this.queueAction(12, (Object) new int[]{arg1, 6, -1});
                }
                return true;
            }
            case 8: {
                // arg1 indexes cooldowns, so it must be 0 to 4.
                this.cooldowns[arg1] = arg2;
                return true;
            }
            case 21: {
                this.queueSimple(arg1);
                return true;
            }
            case 6: {
                this.queueAction(0, new Integer(arg1));
                return true;
            }
            case 47: {
                this.startAction(4, arg1, arg2);
                return true;
            }
            case 7: {
                this.loadObject(arg1);
                return true;
            }
            case 10: {
                this.queueText(this.getString(arg1));
                return true;
            }
            case 27: {
                this.pendingEvent = arg1;
                return true;
            }
            case 24:
            case 26: {
                // -65537 clears bit 16 and -131073 clears bit 17. Type 24 clears both bits and
                // type 26 only bit 16; types 23 and 25 set them the same way.
                flags = (flags & -65537);
                if (24 == type) {
                    flags = (flags & -131073);
                }
                return true;
            }
            case 23:
            case 25: {
                this.focusX = gridToIsoX(arg1, arg2);
                this.focusY = gridToIsoY(arg1, arg2);
                flags = (flags | 0x10000);
                if (23 == type) {
                    flags = (flags | 0x20000);
                }
                return true;
            }
            case 28: {
                this.completeQuest(arg1);
                return true;
            }
            case 30: {
                this.activateQuest(arg1);
                return true;
            }
            case 35:
            case 36:
            case 37:
            case 38: {
                // Types 35 to 38 map to actions 0 to 3; type 47 uses action 4.
                this.startAction(type - 35, arg1, arg2);
                return true;
            }
            case 41: {
                this.activateState(arg1, arg2);
                return true;
            }
            case 33: {
                this.adjustStat(arg1, arg2);
                return true;
            }
            case 46: {
                this.triggerEvent(arg1);
                return true;
            }
            case 22: {
                this.removeAction(arg1);
                return true;
            }
            case 42: {
                this.unlockState(arg1);
                return true;
            }
            case 48: {
                this.openPopup(arg1);
                return true;
            }
            case 49: {
                this.applyChoice(arg1);
                return true;
            }
            case 50: {
                this.hidePopup();
                return true;
            }
        }
        // Types without a case are handed to the scripts tagged 2 through commandArgs[2..4]. Every
        // path returns true.
        this.commandArgs[2] = type;
        this.commandArgs[3] = arg1;
        this.commandArgs[4] = arg2;
        this.fireTriggers((byte) 2);
        return true;
    }

    public final void allocatePathBuffers() {
        this.fontData = new byte[this.mapWidth][this.displayMode];
        this.frontierA = new int[150];
        this.frontierB = new int[150];
        this.frontierSize = 0;
        this.accum = 0;
    }

    public final void freePathBuffers() {
        this.fontData = (byte[][]) null;
        this.frontierA = null;
        this.frontierB = null;
    }

    // Breadth-first search over the tile grid; fills path with waypoints and
    // returns their count, or -1 when no path is found.
    public final int findPath(int[][] path, int[] from, int[] to) {
        // allocatePathBuffers must have run first. endPos is the target read by markPathCell, and
        // the walk-back below overwrites it.
        this.overlay.toCell(this.startPos, from);
        this.overlay.toCell(this.endPos, to);
        for (int n = 0; n < 2; n++) {
            int[] pos = 0 == n ? this.startPos : this.endPos;
            if (pos[0] < 0 || pos[0] >= this.mapWidth || pos[1] < 0 || pos[1] >= this.displayMode) {
                return -1;
            }
        }
        if (this.overlay.isSolid(this.startPos[0], this.startPos[1])) return -1;
        if (this.overlay.isSolid(this.endPos[0], this.endPos[1])) {
            return -1;
        }
        for (int n = 0; n < this.fontData.length; n++) {
            for (int m = 0; m < this.fontData[n].length; m++) {
                this.fontData[n][m] = -1;
            }
        }
        this.frontierSize = 0;
        this.accum = 0;
        // When start and end are the same tile, the search loop is skipped. The walk-back then
        // writes only path[0] and returns 1.
        boolean found = 3 == this.markPathCell(0, this.startPos[0], this.startPos[1]);
        this.frontierA[this.frontierSize] = this.tileIndex(this.startPos[0], this.startPos[1]);
        ++this.frontierSize;
        int step = 1;
        // Step numbers are stored in a byte grid, and the search stops after 49 rings. The path
        // array needs rows for up to 50 waypoints.
        while (step < 50) {
            if (this.frontierSize <= 0 || found) break;
            this.accum = 0;
            for (int n = 0; n < this.frontierSize; n++) {
                int tx = this.tileColumn(this.frontierA[n]);
                int ty = this.tileRow(this.frontierA[n]);
                for (int d = 0; d < 8; d++) {
                    // The frontier arrays hold 150 entries. Once that many cells are queued, the
                    // remaining neighbours are not expanded in this step.
                    if (found || this.accum >= 150) break;
                    int px = this.offsetTileX(d, tx);
                    int py = this.offsetTileY(d, ty);
                    switch (this.markPathCell(step, px, py)) {
                        case 0: {
                            this.frontierB[this.accum] = this.tileIndex(px, py);
                            ++this.accum;
                            continue;
                        }
                        case 3: {
                            found = true;
                        }
                    }
                }
            }
            int[] swap = this.frontierA;
            this.frontierA = this.frontierB;
            this.frontierB = swap;
            this.frontierSize = this.accum;
            ++step;
        }
        if (!found) {
            return -1;
        }
        byte last;
        int i2 = last = this.fontData[this.endPos[0]][this.endPos[1]];
        // Walk back from the target along decreasing step numbers.
        while (i2 >= 0) {
            // The first and last waypoints copy the exact points passed in. Only the tiles between
            // are converted to world coordinates.
            if (0 == i2) {
                GameUtil.copyPoint(path[i2], from);
            } else if (last == i2) {
                GameUtil.copyPoint(path[i2], to);
            } else {
                this.overlay.toPixel(path[i2], this.endPos);
            }
            if (--i2 < 0) break;
            // Every reached cell has a neighbour one step lower, so each pass moves endPos one
            // tile toward the start.
            for (int n = 0; n < 8; n++) {
                int px = this.offsetTileX(n, this.endPos[0]);
                int py = this.offsetTileY(n, this.endPos[1]);
                if (this.fontData[px][py] != i2) continue;
                this.endPos[0] = px;
                this.endPos[1] = py;
                break;
            }
        }
        return last + 1;
    }

    // 0: newly marked, 1: already visited, 2: blocked, 3: target reached.
    private int markPathCell(int step, int x, int y) {
        if (-1 != this.fontData[x][y]) {
            return 1;
        }
        if (this.overlay.isSolid(x, y)) {
            return 2;
        }
        // The step is stored before the target test, so the target cell holds the final step count
        // used by the walk-back.
        this.fontData[x][y] = (byte) step;
        if (this.endPos[0] == x && this.endPos[1] == y) {
            return 3;
        }
        return 0;
    }

    /**
     * Directions 0-3 are the steps (0,+1), (0,-1), (+1,0) and (-1,0). Directions 4-7 are the
     * diagonals (+1,+1), (+1,-1), (-1,+1) and (-1,-1). This method gives the x part and
     * offsetTileY the y part. Results are clamped to the grid, so at an edge a step can land on
     * the same tile.
     */
    private int offsetTileX(int dir, int x) {
        int dx = 0;
        int dy = 1;
        if (dir < 4) {
            dx = 1 - 2 * (dir % 2);
            dy = dir / 2;
        } else {
            dx = 1 - 2 * (dir % 4 / 2);
        }
        return Math.max(0, Math.min(x + dy * dx, this.mapWidth - 1));
    }

    private int offsetTileY(int dir, int y) {
        int dy = 1 - 2 * (dir % 2);
        int dx = dir < 4 ? dir / 2 : 0;
        return Math.max(0, Math.min(y + (1 - dx) * dy, this.displayMode - 1));
    }

    /**
     * Row-major index. With mapWidth 20, tile (3, 2) is 43, and tileColumn and tileRow give back 3
     * and 2.
     */
    private int tileIndex(int x, int y) {
        return y * this.mapWidth + x;
    }

    private int tileColumn(int index) {
        return index % this.mapWidth;
    }

    private int tileRow(int index) {
        return index / this.mapWidth;
    }

    /**
     * List slot layout: [1] count, [5] height, [10] row height, [13] mode bits, [14] selection,
     * [15] previous selection, [16] first visible row, [17] rows per page, [18] count used for
     * centring. Rows per page is height / row height, e.g. 100 / 20 = 5, so slot[10] must be
     * nonzero.
     */
    public final void resetUnitStats(int[] slot) {
        slot[14] = 0;
        slot[15] = 0;
        slot[16] = 0;
        slot[18] = slot[1];
        slot[17] = slot[5] / slot[10];
    }

    public final void handleScrollInput(int[] slot, int input) {
        if (slot[1] <= 0) {
            return;
        }
        // The previous selection lets updateScrollWindow shift the window by the same amount.
        slot[15] = slot[14];
        // Bit 0 of slot[13] selects page mode. In page mode the selection moves a page at a time
        // and stops at the ends; otherwise it moves by one and wraps.
        boolean wrap = 0 != (slot[13] & 1);
        int step = !wrap ? 1 : slot[17];
        if (GameUtil.isActionPressed(1)) {
            slot[14] = this.wrapIndex(slot[14], slot[1], -step, wrap);
        } else if (GameUtil.isActionPressed(6)) {
            slot[14] = this.wrapIndex(slot[14], slot[1], step, wrap);
        } else if (GameUtil.isKeyPressed(8)) {
            this.applySelection(slot);
        }
        this.updateScrollWindow(slot);
    }

    public final void drawList(int[] slot, PaintContext g) {
        if (slot[1] <= 0) {
            return;
        }
        int itemSpacing = slot[10];
        int min = Math.min(slot[16] + slot[17], slot[1]);
        int startY = slot[3];
        // Bit 1 centres the rows vertically. With top 40, height 100 and 3 rows of 20, the first
        // row starts at 90 - 30 = 60.
        if (0 != (slot[13] & 2)) {
            int visible = slot[18] < slot[17] ? slot[18] : slot[17];
            int center;
            startY = (center = startY + slot[5] / 2) - visible * itemSpacing / 2;
        }
        for (int n = slot[16]; n < min && n < slot[1]; n++) {
            this.drawListItem(g, slot, slot[2], startY + (n - slot[16]) * itemSpacing, slot[4], itemSpacing, n);
        }
        // The scrollbar is drawn only when items exceed one page. In page mode this means at least
        // two pages, so pages - 1 is nonzero.
        if (slot[17] < slot[1]) {
            GameUtil.drawImage(g, slot[11], slot[6] + slot[8] / 2, slot[7] + slot[9] / 2);
            int barY;
            if (0 == (slot[13] & 1)) {
                barY = slot[14] * slot[9] / (slot[1] - 1);
            } else {
                // The page count rounds up. 10 items at 4 per page give 3 pages, and the thumb
                // moves in steps of half the track.
                int pages = slot[1] / slot[17] + GameUtil.oneIfNonZero(slot[1] % slot[17]);
                int pageStep = slot[9] / (pages - 1);
                barY = pageStep * (slot[16] / slot[17]);
            }
            GameUtil.drawImage(g, slot[12], slot[6] + slot[8] / 2, slot[7] + barY);
        }
    }

    public final int wrapIndex(int value, int count, int delta, boolean wrap) {
        return this.clampIndex(value + delta, count, wrap);
    }

    /**
     * Despite the flag name, wrap true clamps to the ends and wrap false wraps around. With count
     * 5, value 5 becomes 0 and -1 becomes 4. Only an overshoot smaller than count lands in range.
     */
    public final int clampIndex(int value, int count, boolean wrap) {
        if (value >= count) {
            if (wrap) {
                return count - 1;
            }
            return value - count;
        }
        if (value < 0) {
            if (wrap) {
                return 0;
            }
            return value + count;
        }
        return value;
    }

    /**
     * When the selection leaves the window, the start (slot[16]) moves by the same delta. It is
     * then bounded so the selection is at most the last visible row, the start is at most the last
     * allowed start, and finally the start is at least 0. Example: 10 items, 4 rows, selection
     * wraps from 9 to 0. The start moves from 6 to -3 and ends at 0.
     */
    public final void updateScrollWindow(int[] slot) {
        boolean wrap = 0 != (slot[13] & 1);
        int delta = slot[14] - slot[15];
        if (slot[14] < slot[16] || slot[14] >= slot[16] + slot[17]) {
            slot[16] += delta;
        }
        // In page mode the start may reach the last item; otherwise it stops where the last page
        // is full.
        int last = slot[1] - (wrap ? 1 : slot[17]);
        slot[16] = Math.max(slot[14] - slot[17] + 1, slot[16]);
        slot[16] = Math.min(last, slot[16]);
        slot[16] = Math.max(0, slot[16]);
        slot[18] = slot[1];
    }

    private void drawListItem(PaintContext g, int[] slot, int x, int y, int w, int h, int index) {
        boolean selected = index == slot[14];
        switch (slot[0]) {
            case 5: {
                this.paintRow(g, x, y, w, h, index, selected);
                return;
            }
            case 8: {
                this.paintChoiceItem(g, x, y, w, h, index, selected);
                return;
            }
            case 12: {
                this.paintCardItem(g, x, y, w, h, index, selected);
                return;
            }
        }
    }

    private void applySelection(int[] slot) {
        switch (slot[0]) {
            case 5: {
                this.selectRow(slot[14]);
            }
        }
    }

    public final void readUnitTemplates(DataInputStream stream) throws IOException {
        // The data must hold a short count, then for each unit an int, a short, two bytes and an
        // int. needStates and needMessages are sized to this count, so this must run before the other
        // unit methods.
        this.grid = new int[stream.readShort()][5];
        this.needStates = new int[this.grid.length][2];
        this.needMessages = new int[this.grid.length][3];
        for (int n = 0; n < this.grid.length; n++) {
            this.grid[n][0] = stream.readInt();
            this.grid[n][1] = stream.readShort();
            this.grid[n][2] = stream.readByte();
            this.grid[n][3] = stream.readByte();
            this.grid[n][4] = stream.readInt();
        }
    }

    public final void resetUnitTimers() {
        for (int n = 0; n < this.needMessages.length; n++) {
            this.needMessages[n][0] = this.allocateSlot(71, 4000, FLAG_ACTIVE | FLAG_LOOPING);
            this.needMessages[n][1] = this.allocateSlot(72, 4000, FLAG_ACTIVE | FLAG_LOOPING);
            this.needMessages[n][2] = this.allocateSlot(73, 4000, FLAG_ACTIVE | FLAG_LOOPING);
        }
        this.reminderTimer = 0;
    }

    public final void resetPhase() {
        this.phase = 0;
    }

    /**
     * This reads what writeState writes, in the same order. needStates must already be sized to the
     * count used when saving. criticalDeadline is not saved.
     */
    public final void readState2(DataInputStream stream) throws IOException {
        for (int n = 0; n < this.needStates.length; n++) {
            for (int m = 0; m < 2; m++) {
                this.needStates[n][m] = stream.readInt();
            }
        }
        this.inputText = stream.readUTF();
        this.axisX = stream.readInt();
        for (int n = 0; n < this.savedColumns.length; n++) {
            this.savedColumns[n] = stream.readInt();
        }
        this.phase = stream.readInt();
        this.averageValue = stream.readInt();
        this.bonus2 = stream.readInt();
        this.failures = stream.readInt();
    }

    /**
     * The field order must stay mirrored with readState2.
     */
    public final void writeState(DataOutputStream stream) throws IOException {
        for (int n = 0; n < this.needStates.length; n++) {
            for (int m = 0; m < 2; m++) {
                stream.writeInt(this.needStates[n][m]);
            }
        }
        stream.writeUTF(this.inputText);
        stream.writeInt(this.axisX);
        for (int n = 0; n < this.savedColumns.length; n++) {
            stream.writeInt(this.savedColumns[n]);
        }
        stream.writeInt(this.phase);
        stream.writeInt(this.averageValue);
        stream.writeInt(this.bonus2);
        stream.writeInt(this.failures);
    }

    public final void resetAchievements() {
        this.inputText = "";
        this.axisX = 0;
        for (int n = 0; n < this.needStates.length; n++) {
            // Each unit's first rating starts from the third template field.
            this.needStates[n][0] = this.grid[n][2];
            this.needStates[n][1] = 0;
        }
        this.phase = 0;
        this.criticalDeadline = -1L;
        this.averageValue = 0;
        this.bonus2 = 0;
        this.failures = 0;
    }
