	// ==== piece 10 (GameState.10.java) ====
	// Holds the stage timers, the in-game clock and calendar, the animation slot table
	// and the saved slot data. The class's other members are declared in the rest of its source.
    public int[][] buffs;

    public int[][] auxTable;

    private byte[] payloadBytes;

    public byte moodLevel;

    public int ageTicks;

    public int attackTimer;

    public short lastPicked;

    public short lastSelected;

    public boolean waiting;

    public int alertTimer;

    public boolean[] enabledSlots;

    public int cycleIndex;

    public static int[][] cycleTable;

    private int[][] effectIdTable;

    public int[][] bonusTable;

    private int[][][] savedSlotData;

    public int baseAttack;

    public static final int[] slotOrder = new int[] { 4, 0, 2, 3 };

    public int[][][][] animTable;

    public int[] outfitChoice = new int[4];

    public Sprite playerLink;

    public int outfitRow;

    public int outfitFirstRow;

    public int arrowTimer;

    public int arrowDirection;

    public static int difficulty;

    public static int activeCount;

    public static int currentMinute;

    public static int currentHour;

    public static int currentDay;

    public static int currentMonth;

    public static long previousTime;

    public static long currentTime;

    public static int daysElapsed;

    private static int emptySlot = -1;

    /**
     * Column layout of one slot row. An id of -1 marks the slot as free.
     */
    private static int idField = 0;

    private static int lengthField = 1;

    private static int flagsField = 2;

    private static int positionField = 3;

    private static int activeField = 4;

    public final int evaluateMood() {
        // The result is 3 and no stats change while steps remain, or on the last step while
        // isTicking holds. After that the stats are adjusted and the result is 1 for pendingSub 0
        // or 11, 0 when scheduleTable[pendingSub][1] is 128, and 2 otherwise.
        if (critBonus < effectRules[pendingSub].length)
            return 3;
        if (critBonus == effectRules[pendingSub].length
                && isTicking())
            return 3;
        // typeId 58 skips the value adjustment and its threshold checks, and gets a one-off +10 on
        // stat 4 instead.
        boolean _flag = 58 != activeAction.data.id;
        // Values before and after the adjustment are both kept so that crossings of 10 and 50 can
        // be detected.
        byte _oldPoint = actionStats[actionIndex][0];
        if (_flag)
            adjustActionValue(actionIndex, damageBonus);
        byte _newPoint = actionStats[actionIndex][0];
        if (damageBonus > 0
                && (1 == scheduleTable[pendingSub][0]
                        || 2 == scheduleTable[pendingSub][0])) {
            // Field 2 counts positive outcomes on schedule types 1 and 2. From the third one on,
            // raiseActionCap runs on every such outcome.
            actionStats[actionIndex][2]= (byte)(actionStats[actionIndex][2] + 1);
            if (actionStats[actionIndex][2] >= 3)
                raiseActionCap(activeAction.data.id, 100);
        }
        int _point = _flag ? 30 : 10;
        // A negative damageBonus passes 0 to stat 3, not a negative amount.
        if (damageBonus > 0)
            adjustStat(3, _point);
        else if (damageBonus < 0)
            adjustStat(3, 0);
        if (_oldPoint >= 10 && _newPoint < 10)
            adjustStat(3, -30);
        if (_flag) {
            // Crossing 50 upward adds 20 to stat 4; falling back below 50 takes the 20 away.
            if (_oldPoint < 50) {
                if (_newPoint >= 50)
                    adjustStat(4, 20);
            } else if (_newPoint < 50)
                adjustStat(4, -20);
        } else if (2 != actionStats[actionIndex][3]) {
            adjustStat(4, 10);
            // Marker 2 in field 3 limits the +10 to once per action index.
            actionStats[actionIndex][3]= (byte) 2;
        }
        if (pendingSub == 0 || pendingSub == 11)
            return 1;
        if (128 == scheduleTable[pendingSub][1])
            return 0;
        return 2;
    }

    public final void advanceTimer(int var) {
        int next;
        colOffset += var;
        // The step index is the whole seconds of colOffset: 2500 is step 2. Rules run only when
        // the index changes, so an advance that spans several steps runs only the step it lands
        // on.
        if ((next = colOffset / 1000) != critBonus) {
            critBonus = next;
            // Past the last rule nothing runs; evaluateMood and emitStageEvents treat this as the
            // end of the stage.
            if (critBonus >= effectRules[pendingSub].length)
                return;
            switch (effectRules[pendingSub][critBonus][0]) {
                case 0:
                    pickItem(averageNeedLevel() >= effectRules[pendingSub][critBonus][1]);
                    break;
                case 4:
                    pickItem(damageBonus > 0);
                    break;
                case 5:
                    pickItem(actionStats[actionIndex][0] >= effectRules[pendingSub][critBonus][1]);
                    break;
                case 3:
                    if (0 == effectRules[pendingSub][critBonus][1])
                        waiting = 0 == GameUtil.randomInt(2);
                    else if (1 == effectRules[pendingSub][critBonus][1])
                        waiting = damageBonus < 0;
                    else if (2 == effectRules[pendingSub][critBonus][1]) {
                        waiting = damageBonus < 0;
                        // With rule argument 2, the stage moves straight to the next step unless
                        // damageBonus is negative.
                        if (!waiting)
                            restartStage();
                    }
                    break;
                case 6:
                    if (isNight())
                        queueAction(10, new Integer(7));
                    else
                        queueAction(10, new Integer(6));
                    startAction(9);
                    activeAction.setDuration(30000);
                    restartStage();
                    GameUtil.playSound(21);
                    break;
            }
        }
    }

    public final void restartStage() {
        // Jumps to the start of the next step, e.g. step 2 gives colOffset 3000. advanceTimer(0)
        // then sees a new step and runs its rule, which may restart again and chain through
        // further steps.
        colOffset = (critBonus + 1) * 1000;
        advanceTimer(0);
    }

    public final void pickItem(boolean selected) {
        if (selected) {
            // An empty choice list yields -1, which emitStageEvents does not draw.
            if (0 == effectArgs[pendingSub][critBonus].length) {
                lastPicked = -1;
                return;
            }
            // effectArgs is used when the condition holds and effectCodes otherwise; both are
            // indexed by stage and step.
            lastPicked = effectArgs[pendingSub][critBonus][GameUtil.randomInt(effectArgs[pendingSub][critBonus].length)];
        } else {
            if (0 == effectCodes[pendingSub][critBonus].length) {
                lastPicked = -1;
                return;
            }
            lastPicked = effectCodes[pendingSub][critBonus][GameUtil.randomInt(effectCodes[pendingSub][critBonus].length)];
        }
        // Codes 110 and 109 update only lastPicked, so lastSelected keeps the previous code for
        // rule 3 to draw.
        if (lastPicked != 110 && lastPicked != 109)
            lastSelected = lastPicked;
    }

    public final void emitStageEvents(PaintContext context) {
        resetClip(context);
        short _code;
        boolean _left;
        if (critBonus >= effectRules[pendingSub].length) {
            // After the last step, an icon chosen by the sign of damageBonus is drawn at both
            // anchors.
            if (isTicking()) {
                if (damageBonus > 0)
                    _code = 201;
                else if (damageBonus < 0)
                    _code = 200;
                else
                    _code = -1;
                for (int _i = 0; _i < 2; _i += 1) {
                    if (_i == 0)
                        player.getAnchor(scratchPos, 1);
                    else
                        activeAction.getAnchor(scratchPos, 1);
                    GameUtil.drawIcon(context, _code, scratchPos[0], scratchPos[1]);
                }
            }
        } else {
            _code = -1;
            _left = false;
            switch (effectRules[pendingSub][critBonus][0]) {
                case 0:
                    player.getAnchor(scratchPos, 1);
                    _code = lastPicked;
                    break;
                case 1:
                    player.getAnchor(scratchPos, 1);
                    _code = (short) moodSprite();
                    break;
                case 2:
                    player.getAnchor(scratchPos, 1);
                    _code = (short) activeAction.data.attributes[2];
                    break;
                case 3:
                    activeAction.getAnchor(scratchPos, 1);
                    _code = lastSelected;
                    _left = true;
                    break;
                case 4:
                    activeAction.getAnchor(scratchPos, 1);
                    _code = lastPicked;
                    _left = true;
                    break;
                case 5:
                    activeAction.getAnchor(scratchPos, 1);
                    _code = lastPicked;
                    _left = true;
                    break;
            }
            // Rules 3 to 5 draw at activeAction's anchor. For typeId 58 those icons, and the 108
            // overlay, are skipped.
            if (58 != activeAction.data.id || !_left) {
                if (-1 != _code)
                    GameUtil.drawIcon(context, _code, scratchPos[0], scratchPos[1]);
                if (3 == effectRules[pendingSub][critBonus][0] && waiting)
                    GameUtil.drawIcon(context, 108, scratchPos[0], scratchPos[1]);
            }
        }
        setViewClip(context);
    }

    public final boolean isTicking() {
        if (damageBonus != 0 && 58 != activeAction.data.id)
            return true;
        return false;
    }

    public final void resetTimers() {
        // 79,500,000 ms is 22:05 on day zero. A scale of 30 makes one real millisecond worth 30
        // game milliseconds.
        currentTime = 79500000l;
        previousTime = 0l;
        daysElapsed = 0;
        activeCount = 30;
        applyTimeScale();
    }

    public static final boolean isInWindow(long var) {
        // True when the time of day var was passed during the last advance. previousTime's time of
        // day must be before var, and currentTime, measured from the start of previousTime's day,
        // must have reached it. Example: 22:59 to 23:01 crosses 82800000, which is 23:00.
        if (previousTime % 86400000l < var && currentTime
                - (previousTime - previousTime % 86400000l) >= var)
            return true;
        return false;
    }

    public final void advanceClock(int var) {
        // Bit 0x200 of flags freezes the clock, including the derived minute, hour, day and month.
        if (0 != (flags & 0x200))
            return;
        int _old;
        _old = currentHour;
        previousTime = currentTime;
        currentTime += scaleTime(var);
        currentMinute = minuteOfHour(currentTime);
        currentHour = hourOfDay(currentTime);
        // Day and month come from the clock 7 hours (25200000 ms) earlier, so the date turns over
        // at 07:00 rather than midnight. The value is clamped at zero for the first 7 hours.
        currentDay = dayOfMonth(Math.max(0l, getCurrentTime()
                - 25200000l));
        currentMonth = monthOfYear(Math.max(0l, getCurrentTime()
                - 25200000l));
        // If a single advance crosses both 07:00 and 23:00, only beginDay runs.
        if (isInWindow(25200000l))
            beginDay();
        else if (isInWindow(82800000l))
            beginNight();
        // daysElapsed counts changes of the hour, not days, and an advance that skips several
        // hours counts only once.
        if (_old != currentHour) {
            daysElapsed += 1;
            // Running mean of averageNeedLevel over hour changes, truncated by integer division: with two
            // earlier samples averaging 10 and a new score of 14, (2 * 10 + 14) / 3 = 11.
            averageValue = ((daysElapsed - 1) * averageValue + averageNeedLevel()) / daysElapsed;
        }
    }

    public final void loadClock(DataInputStream input) throws IOException {
        currentTime = input.readLong();
        daysElapsed = input.readInt();
        // previousTime now equals currentTime, so no day or night window fires; this only
        // recomputes the derived fields.
        advanceClock(0);
    }

    public final void saveTimerState(DataOutputStream output) throws IOException {
        // Field order must match loadClock: a long, then an int.
        output.writeLong(currentTime);
        output.writeInt(daysElapsed);
    }

    public static final long getCurrentTime() {
        return currentTime;
    }

    public static final long scaleTime(long var) {
        return var * difficulty;
    }

    /**
     * A zero scale returns 0 instead of dividing by zero; the result is truncated.
     */
    public static final long unscaleTime(long var) {
        if (0 == difficulty)
            return 0L;
        return var / difficulty;
    }

    public static final void setTimeScale(int level) {
        difficulty = level;
    }

    public static final void applyTimeScale() {
        setTimeScale(activeCount);
    }

    public final void advanceTime(long var) {
        // Time is fed to tick in chunks of 30 game minutes (1,800,000 ms), which keeps each int
        // cast in range. Example: var 4,000,000 gives two full chunks and a 400,000 remainder; at
        // scale 30 each full chunk is a tick of 60,000.
        int _batch = 30;
        long i;
        for (i = 0l; i < var / (_batch * 60000); i += 1) {
            tick((int) unscaleTime(1000 * 60 * _batch));
        }
        if ((i = var % (_batch * 60000)) > 0)
            tick((int) unscaleTime(i));
    }

    public static final int toSeconds(long elapsed) {
        return (int) (elapsed / 1000);
    }

    public static final long toMillis(int days, int hours, int minutes,
            int seconds) {
        // The multiplication is done in long because 365 days is 31,536,000,000 ms, beyond int
        // range; the seconds sum (31,536,000) still fits in int.
        return (long)(1000)
                * (seconds + 60 * (minutes + 60 * (hours + 24 * days)));
    }

    public static final long startOfCurrentMonth(long clock) {
        // The calendar uses 365-day years with no leap days.
        int _yearIndex = (int)(clock / toMillis(365,0,0,0));
        clock %= toMillis(365,0,0,0);
        long _result = 0l;
        for (int _i = 0; _i < 12; _i += 1) {
            long _duration = toMillis(daysInMonth(_i),0,0,0);
            if (clock < _duration)
                break;
            clock -= _duration;
            _result += _duration;
        }
        return _result + _yearIndex * toMillis(365,0,0,0);
    }

    public static final int daysInMonth(int month) {
        // month is 0-based; values outside 0 to 11 get 30 days.
        switch (month + 1) {
            case 1:
                return 31;
            case 2:
                return 28;
            case 3:
                return 31;
            case 4:
                return 30;
            case 5:
                return 31;
            case 6:
                return 30;
            case 7:
                return 31;
            case 8:
                return 31;
            case 9:
                return 30;
            case 10:
                return 31;
            case 11:
                return 30;
            case 12:
                return 31;
        }
        return 30;
    }

    public final String formatDateTime(int month, int day, int hour, int minute) {
        textBuffer.setLength(0);
        if (month != -1) {
            // month is 0-based and printed plus one, so values below 9 need a leading zero.
            // Example: (2, 5, 7, 3) gives "03.05 07:03". A month of -1 omits the date, and an hour
            // of -1 omits the time.
            if (month < 9)
                textBuffer.append("0");
            textBuffer.append(month + 1).append(".");
            if (day < 10)
                textBuffer.append("0");
            textBuffer.append(day);
            if (hour != -1)
                textBuffer.append(" ");
        }
        if (hour != -1) {
            if (hour < 10)
                textBuffer.append("0");
            textBuffer.append(hour).append(":");
            if (minute < 10)
                textBuffer.append("0");
            textBuffer.append(minute);
        }
        return textBuffer.toString();
    }

    public final String formatDuration(int duration, boolean showHour,
            boolean showMinute, boolean showSecond) {
        // duration is in ms, and hours do not wrap at 24. Example: 3,723,000 with all parts shown
        // gives "01:02:03".
        String result = "";
        if (showHour) {
            int hour;
            if ((hour = duration / (60 * 60000)) < 10)
                result += "0";
            result += hour;
            if (showMinute)
                result += ":";
            duration %= (60 * 60000);
        }
        if (showMinute) {
            int minute;
            if ((minute = duration / 60000) < 10)
                result += "0";
            result += minute;
            if (showSecond)
                result += ":";
            duration %= 60000;
        }
        if (showSecond) {
            int second;
            if ((second = duration / 1000) < 10)
                result += "0";
            result += second;
        }
        return result;
    }

    public final boolean isHourInRange(int bot, int top) {
        // Bounds are milliseconds of the day, not hours. When bot < top the range is [bot, top);
        // otherwise it wraps past midnight, and equal bounds cover the whole day.
        int _clock = (int)(currentTime % (86400000l));
        if (bot < top) {
            if (_clock >= bot && _clock < top)
                return true;
            return false;
        }
        if (_clock < bot && _clock >= top)
            return false;
        return true;
    }

    public final boolean isNight() {
        // Night runs from 23:00 to 07:00.
        return isHourInRange(82800000, 25200000);
    }

    public final void applyDayNight() {
        if (isNight()) {
            GameUtil.enterNightMode();
            return;
        }
        GameUtil.enterDayMode();
    }

    public final void beginDay() {
        // The new scale is applied only while the current scale still follows activeCount; a scale
        // set elsewhere is kept. The day scale is 30 and the night scale 60, so nights pass twice
        // as fast.
        boolean _highLevel = difficulty == activeCount;
        activeCount = 1800000 / 60000;
        if (_highLevel)
            applyTimeScale();
        GameUtil.enterDayMode();
        decayUsageCounts();
        refreshQuests();
        queueAction(10, new Integer(4));
    }

    public final void beginNight() {
        boolean _highLevel = difficulty == activeCount;
        activeCount = 3600000 / 60000;
        if (_highLevel)
            applyTimeScale();
        GameUtil.enterNightMode();
        queueAction(10, new Integer(5));
    }

    public static final int monthOfYear(long clock) {
        // Day of year is 1-based. Example: day index 31 becomes 32, which is past January's 31
        // days, so the month is 1.
        int _dayOfYear = (int)(clock / toMillis(1,0,0,0) % 365 + 1);
        int _month = 0;
        while (_month < 12) {
            if (_dayOfYear <= daysInMonth(_month))
                break;
            _dayOfYear -= daysInMonth(_month);
            _month += 1;
        }
        return _month;
    }

    public static final int dayOfMonth(long clock) {
        clock -= startOfCurrentMonth(clock);
        // Day of month is 1-based.
        return(int)((clock/ toMillis(1,0,0,0)) + 1);
    }

    public static final int hourOfDay(long clock) {
        return (int)((clock / toMillis(0,1,0,0)) % 24);
    }

    public static final int minuteOfHour(long clock) {
        return (int)((clock / toMillis(0,0,1,0)) % 60);
    }

    public static final int animationFrame() {
        // The phase runs 0 to 7. Values 0 to 3 are spread over the 16 hours from 07:00 to 23:00,
        // and 4 to 7 over the 8 night hours. Hour 15 gives 4 * 8 / 16 = 2; hour 1 gives 4 + 4 * 2
        // / 8 = 5.
        int _between = (currentHour
                - hourOfDay(25200000) + 24) % 24;
        int _span = (hourOfDay(82800000)
                - hourOfDay(25200000) + 24) % 24;
        if (_between < _span)
            return (4 * _between) / _span;
        return 4 + (4 * (_between - _span))
                / (24 - _span);
    }

    public final void clearSlots() {
        // Only the id is reset; allocateSlot resets the other fields.
        for (int i = 0; i < slots.length; i += 1)
            slots[i][idField] = emptySlot;
    }

    public final void advanceSlots(boolean looping, int positionDelta) {
        for (int _i = 0; _i < slots.length; _i += 1) {
            int[] _slot = slots[_i];
            if (isSlotActive(_i) && looping == (0 != (_slot[flagsField] & FLAG_LOOPING))) {
                _slot[positionField] += positionDelta;
                if (0 != (_slot[flagsField] & FLAG_ACTIVE)) {
                    if (_slot[positionField] >= _slot[lengthField])
                        deactivateSlot(_i);
                } else
                    _slot[positionField] %= _slot[lengthField];
            }
        }
    }

    /**
     * Takes the first free slot and returns -1 when all are in use. A new slot starts inactive at
     * position 0 and needs activateSlot before it advances or yields frames.
     */
    public final int allocateSlot(int id, int duration, int option) {
        int _index = emptySlot;
        for (int _i = 0; _i < slots.length; _i += 1)
            if (!isSlotInUse(_i)) {
                _index = _i;
                break;
            }
        if (emptySlot != _index) {
            int[] _slot = slots[_index];
            _slot[idField] = id;
            _slot[lengthField] = duration;
            _slot[flagsField] = option;
            _slot[positionField] = 0;
            _slot[activeField] = 0;
        }
        return _index;
    }

    public final void freeSlot(int ident) {
        if (!isValidSlot(ident))
            return;
        slots[ident][idField] = emptySlot;
    }

    public final boolean isValidSlot(int ident) {
        return ident >= 0 && ident < slots.length;
    }

    public final boolean isSlotInUse(int ident) {
        if (!isValidSlot(ident))
            return false;
        if (emptySlot != slots[ident][idField])
            return true;
        return false;
    }

    public final void activateSlot(int ident) {
        // There is no bounds check, so ident must be a valid index.
        slots[ident][activeField] = 1;
    }

    public final void deactivateSlot(int ident) {
        slots[ident][activeField] = 0;
        slots[ident][positionField] = 0;
    }

    public final boolean isSlotActive(int ident) {
        if (!isValidSlot(ident))
            return false;
        if (isSlotInUse(ident) && 0 != slots[ident][activeField])
            return true;
        return false;
    }

    public final short getSlotItem(int ident, int var, int position) {
        if (!isSlotActive(ident))
            return -1;
        int[] _slot = slots[ident];
        short[] _frames = GameUtil.getFrameTable(_slot[idField])[var];
        // the slot position is scaled onto the frame list
        return _frames[position % _slot[lengthField] * _frames.length
                / _slot[lengthField]];
    }

    public final short getCurrentSlotItem(int ident, int var) {
        if (!isValidSlot(ident))
            return -1;
        return getSlotItem(ident, var, slots[ident][positionField]);
    }

    /**
     * Stream format: a short group count; then per group an ignored int, a short entry count, and
     * per entry an int id followed by a short table.
     */
    public final void readEffects(DataInputStream input) throws IOException {
        effectIdTable = new int[input.readShort()][];
        conditionTable = new short[effectIdTable.length][][][];
        for (int _i = 0; _i < conditionTable.length; _i += 1) {
            input.readInt();
            effectIdTable[_i] = new int[input.readShort()];
            conditionTable[_i] = new short[effectIdTable[_i].length][][];
            for (int _j = 0; _j < conditionTable[_i].length; _j += 1) {
                effectIdTable[_i][_j] = input.readInt();
                conditionTable[_i][_j] = GameUtil.readShortTable(input);
            }
        }
    }

    public final short[][] findEffect(int table, int id) {
        // Column 0 of bonusTable picks the group. Returns null when no id matches.
        int _type = bonusTable[table][0];
        int[] _idTable = effectIdTable[_type];
        for (int _i = 0; _i < _idTable.length; _i += 1)
            if (id == _idTable[_i])
                return conditionTable[_type][_i];
        return (short[][]) null;
    }

    public final void readRefs(DataInputStream input) throws IOException {
        bonusTable = new int[input.readShort()][2];
        for (int _i = 0; _i < bonusTable.length; _i += 1)
            for (int _j = 0; _j < bonusTable[_i].length; _j += 1)
                bonusTable[_i][_j] = input.readInt();
    }

    public final int getRefTarget(int ref) {
        return bonusTable[ref][1];
    }

    public final void initSavedSlots() {
        // Creates one empty list per scene. This must run before readSavedSlots so the table count
        // matches what was written.
        savedSlotData = new int[levelResources.length][0][3];
    }

    public final void detachLevel(int level) {
        Vector _available = new Vector();
        for (int _i = 0; _i < objects.size(); _i += 1) {
            Sprite _entry = (Sprite) objects.elementAt(_i);
            // Only entries with flag 10 are saved, as {id, state, timer}. The level's previous
            // list is replaced.
            if (_entry.hasFlag(10))
                _available.addElement(_entry);
        }
        savedSlotData[level] = new int[_available.size()][3];
        for (int _i = 0; _i < _available.size(); _i += 1) {
            Sprite sprite = (Sprite) _available.elementAt(_i);
            savedSlotData[level][_i][0] = sprite.id;
            savedSlotData[level][_i][1] = sprite.state;
            savedSlotData[level][_i][2] = sprite.timer;
        }
    }

    public final void attachLevel(int level) {
        int[][] _entries = savedSlotData[level];
        for (int _i = 0; _i < _entries.length; _i += 1) {
            // Sprites are matched by id, and missing ones are skipped; state is cast back to byte.
            Sprite _sprite = findObjectByUid(_entries[_i][0]);
            if (null == _sprite)
                continue;
            _sprite.state = (byte) _entries[_i][1];
            _sprite.timer = _entries[_i][2];
            // Inactive sprites restart with action 6 at frame 0.
            if (!_sprite.isActive()) {
                _sprite.setAction(6);
                _sprite.setFrame(0);
            }
        }
    }

    public final void resetCutscenes() {
        for (int i = 0; i < savedSlotData.length; i++) {
            savedSlotData[i] = new int[0][3];
        }
    }
    /**
     * The number of tables read comes from savedSlotData.length, not from the stream.
     */
    public final void readSavedSlots(DataInputStream input) throws IOException {
        for (int _i = 0; _i < savedSlotData.length; _i += 1)
            savedSlotData[_i] = GameUtil.readIntTable(input);
    }

    public final void saveCutsceneState(DataOutputStream output)
            throws IOException {
        for (int _i = 0; _i < savedSlotData.length; _i += 1)
            GameUtil.writeIntTable(output, savedSlotData[_i]);
    }

    public final void readStats(DataInputStream input) throws IOException {
        int[] _keyTable = GameUtil.readIntArray(input);
        // Format: a short count, then for each of those entries exactly four lists, each a short
        // length followed by pairs of ints.
        animTable = new int[input.readShort()][4][][];
        for (int _i = 0; _i < animTable.length; _i += 1)
            for (int _j = 0; _j < animTable[_i].length; _j += 1) {
                animTable[_i][_j] = new int[input.readShort()][2];
                for (int _k = 0; _k < animTable[_i][_j].length; _k += 1) {
                    animTable[_i][_j][_k][0] = input.readInt();
                    animTable[_i][_j][_k][1] = input.readInt();
                }
            }
        for (int _i = 0; _i < _keyTable.length; _i += 1)
            GameUtil.loadResource(_keyTable[_i]);
        GameUtil.setProgress(false, 0, 0);
        playerLink = new Sprite(getObjectType(28), 0);
        playerLink.setFlags(154416);
    }

    public final void applyRestoreState(boolean isNewGame) {
        this.isNewGame = isNewGame;
        mapPoint(214, 157, scratchPos);
        playerLink.setPosition(scratchPos);
        if (this.isNewGame) {
            // The first new game copies default parts and sets cancelled; later new games reuse
            // axisX and savedColumns.
            if (cancelled) {
                outfitChoice[0] = axisX;
                System.arraycopy(savedColumns, 0, playerLink.parts, 0, savedColumns.length);
            } else {
                outfitChoice[0] = 0;
                System.arraycopy(playerLink.data.defaultParts, 0, playerLink.parts, 0, playerLink.parts.length);
            }
            outfitFirstRow = 0;
            cancelled = true;
        } else {
            outfitChoice[0] = axisX;
            System.arraycopy(savedColumns, 0, playerLink.parts, 0, savedColumns.length);
            outfitFirstRow = 2;
        }
        setSoftKeys(6, 13);
        playerLink.setVisible(true, 0);
        arrowTimer = 0;
        arrowDirection = 0;
        // outfitRow starts at outfitFirstRow: 0 for a new game, 2 for a restored one.
        outfitRow = outfitFirstRow;
        int _i = outfitChoice[0];
        // slotOrder maps j 1 to 3 onto parts indices 0, 2 and 3. A restored game looks up the
        // index whose value matches the current part, or 0 if none does. A new game randomizes the
        // index and writes its value into parts.
        for (int _j = 1; _j < 4; _j += 1) {
            int[][] _key = animTable[_i][_j];
            if (!this.isNewGame) {
                outfitChoice[_j] = 0;
                for (int _k = 0; _k < _key.length; _k += 1) {
                    if (playerLink.parts[slotOrder[_j]] == _key[_k][0]) {
                        outfitChoice[_j] = _k;
                        break;
                    }
                }
            } else {
                randomizePart(_j);
                playerLink.parts[slotOrder[_j]] = _key[outfitChoice[_j]][0];
            }
        }
    }

    public final void randomizePart(int row) {
        // A random choice of the row, moved on to the next one whose required item is owned.
        outfitChoice[row] = GameUtil.random(animTable[outfitChoice[0]][row].length) - 1;
        stepOutfitSlot(row, 1);
    }
