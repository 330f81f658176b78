	// ==== piece 09 (GameState.9.java) ====

    public int boxY;
    public int status;
    public short[] itemIds;
    public String[] stringTable;
    public String[] names;
    public int[][] objectData;
    private int[][] tableA;
	private int[][] tableB;
    private short pendingId;
    public static int[][] levelTable;
    public int offsetX;
    public boolean cursorOn;
	private int[][][] effectTable;
	public int activeId = -1;
    public int animCounter;
	public static final int[][] slotPositions = {{2, 121, 131}, {5, 204, 131}, {1, 162, 104}, {8, 162, 130}, {6, 162, 156}};
    public int frameCount;
    public int delay;
    private Vector eventQueue;
	public boolean changed;
	private DrawQueue effectList;
	public Stack history = new Stack();
	public int coinCount;                       // Last key used for character entry
	public long lastKeyTime;                    // Time of the last character key press

	private static final int                    // Main options of the action menu
		OPTION_TALK = 125,
		OPTION_USE = 126,
		OPTION_GIVE = 127,
		OPTION_GET = 128,
		OPTION_TOUCH = 129,
		OPTION_MOVEL = 130,
		OPTION_MOVER = 131,
		OPTION_RESPOND = 133,
		OPTION_SPECIAL = 140;
	private static final int[] optionIds = {
		OPTION_RESPOND, OPTION_SPECIAL, OPTION_TALK,
		OPTION_USE, OPTION_GIVE, OPTION_GET,
		OPTION_TOUCH, OPTION_MOVEL, OPTION_MOVER};

	// Menu cell layout: x, y, highlighted image, normal image, column, row
	private static final int[][] layoutTable = {
		{161, 55, 66, 65, 1, 0},
		{224, 75, 66, 65, 2, 1},
		{98, 75, 66, 65, 0, 1},
		{161, 95, 66, 65, 1, 2},
		{161, 115, 66, 65, 1, 3},
		{161, 135, 66, 65, 1, 4},
		{161, 75, 83, 82, 1, 1}};               // "Back" entry

	public static int[][] scheduleTable;
    public static int[][][] effectRules;
    public static short[][][] effectCodes;
	public int[][] colorTable;                  // Per action: how often each sub-option was used
    public Sprite activeAction;                 // Sprite the action menu is open for
    public int actionIndex = -1;                // Row of activeAction in actionStats
	public int selectedOption;                  // Highlighted sub-option
	/**
	 * Static and shared. Holds the filtered main options in optionIds order, and only the first
	 * baseTick entries are valid.
	 */
	public static int[] optionList = new int[optionIds.length];
    public int endTick;                         // Highlighted main option
    public int baseTick;                        // Number of available main options
    public static int[] subOptionIds;
    public int minTick;                         // Number of available sub-options
	public int dayOffset;                       // Group of sub-options to list
    public int pendingSub;                      // Sub-option being performed
    public int damageBonus;
    public int colOffset;
    public int critBonus;
    public short effectId;
    public boolean questDone;
	public boolean cancelled = false;
	public static int lastSelection = -1;


	public final void drawMessages(PaintContext ctx) {

		// Draw the message box and its title

        GameUtil.drawImage(ctx, 1285, 160, 120);
		ctx.color = 0x3C75AA;
		ctx.fillRect(16, 16, 285, 198);
        GameUtil.drawImage(ctx, 1299, 158, 115);
        GameUtil.drawText(ctx, GameUtil.fitText(getString(textReturnState), 1, 207), 1, 157, 15, 17, 0xFFFFFF, 0);

		// Draw each line of the current page (center text vertically if it doesn't overflow)

        if (null == activeList)
            return;
        int lineHeight = GameUtil.fontHeight(1);
        int endLine = Math.min(activeList.size(), firstLine + visibleLines);

		// Centres the lines around y 128, so 4 lines of height 16 start at 128 - 32 = 96.
		int startY = (128 - (endLine * lineHeight / 2));
		for (int line = firstLine; line < endLine; ++line)
            if (activeList.size() < visibleLines)
                GameUtil.drawString(ctx, (String)activeList.elementAt(line), 1, 154, startY + ((line - firstLine) * lineHeight), 17, 0xFFFFFF, 0);
            else
                GameUtil.drawString(ctx, (String)activeList.elementAt(line), 1, 22, 50 + ((line - firstLine) * lineHeight), 20, 0xFFFFFF, 0);

		// Draw the scroll bar for paged text

        if (visibleLines < activeList.size())
		{
            GameUtil.drawImage(ctx, 207, 293, 125);
            int maxLines = Math.max(activeList.size() - visibleLines, 0);
            // The thumb moves over 144 pixels from y 53. With 20 lines, 10 visible and firstLine 5
            // it sits at 53 + 72 = 125. The divisor is positive because this block runs only when
            // the lines overflow the page.
            GameUtil.drawImage(ctx, 205, 293, 53 + ((firstLine * 144) / (activeList.size() - visibleLines)));
		}
	}

	public final void startTextEntry() {

        separator = '\0';																		            // No current character pending
        entryBuffer = new StringBuffer();
        // The buffer starts with string 61 already in it.
        entryBuffer.append(getString(61));
		maxEntryLen = 8;																					// Maximum character size for the buffer
        setSoftKeys(6, 13);
	}

	public final void stopTextEntry() {

        entryBuffer = null;
        clearSoftKeys();
	}

	public final void handleTextInput() {

        // Soft key -6 or action 8 confirms, but not while key 53 is down. A blank buffer leaves
        // text entry open.
        if (GameUtil.isKeyPressed(-6) || (GameUtil.isActionPressed(8) && !GameUtil.isKeyPressed(53)))	// Confirm the entered text
		{
            // Commit the pending character first so it is part of the confirmed text.
            appendPendingChar();																				// Add last character waiting to be appended to buffer
            if (entryBuffer.length() > 0)																		// Don't send a blank line
			{
				cancelled = false;
                inputText = new String(entryBuffer);
                requestState(currentArgs[1], null);
                GameUtil.clearKeys(true);
			}

		}
        else if (GameUtil.isKeyPressed(-7) || GameUtil.isKeyPressed(-8))
		{
            clearSoftKeys();
            requestState(25, null);
		}
		else // LEFT removes the pending or last character
		{
            if (GameUtil.isActionPressed(2) && !GameUtil.isKeyPressed(52))
			{
				if ('\0' != separator)
                    separator = '\0';
				else
				{
					if (entryBuffer.length() > 0)
						entryBuffer.deleteCharAt(entryBuffer.length() - 1);
				}
			}
		}

		// Add the pending character once no key was pressed for a second

		if ((int)(currentTime() - lastKeyTime) >= 1000)
            appendPendingChar();
	}

	public final boolean appendPendingChar() {

        // A full buffer keeps the pending character and returns false.
        if (entryBuffer.length() < maxEntryLen && '\0' != separator)
		{
			if (0 == entryBuffer.length())
                entryBuffer.append(separator);											            // First character keeps its case
			else
                entryBuffer.append(Character.toLowerCase(separator));								// Following characters are lower case
            separator = '\0';															            // No character to append
			return true;
		}

		return false;
	}

	public final void cycleKeyChar(int key) {

		switch (key)
		{
		case -2:
		case -1:
            String chars = getString(66);										    				// Characters the key cycles through
            // A different key, no pending character, or a one-character set commits what is
            // pending and starts at the first character, but only if the buffer still has room.
            if (key != coinCount || '\0' == separator || 1 >= chars.length())
                {
                appendPendingChar();                                                            // Add last character waiting to be appended to buffer
                if (entryBuffer.length() < maxEntryLen)
                    separator = chars.charAt(0);
                }
            else																				            // Same key again: advance to the next character
                {
                // The same key cycles through the set and wraps. With "abc", pending 'c' is index
                // 2 and (2 + 1) % 3 gives 'a'. A character not in the set restarts at index 0.
                int pos = chars.indexOf(separator);
                separator = chars.charAt(-1 == pos ? 0
                    : (pos + 1) % chars.length());
                }
            coinCount = key;
            lastKeyTime = currentTime();
			break;
		}
	}

	public final void drawTextEntry(PaintContext ctx) { // Prompt, tip and character entry area

		GameUtil.drawImage(ctx, 1285, 160, 120);
		ctx.color = 0x3C75AA;
		ctx.fillRect(73, 47, 174, 25);        							                                // Prompt window
		ctx.fillRect(71, 86, 178, 111);       							                                // Text area window
        GameUtil.drawImage(ctx, 1298, 160, 120);
        GameUtil.drawString(ctx, GameUtil.fitText(getString(currentArgs[0]), 1, 174), 1, 160, 59, 3, 0xFFFFFF, 0);
        GameUtil.drawString(ctx, GameUtil.fitText(getString(62), 1, 168), 1, 161, 149, 3, 0xFFFFFF, 0);

		String text = entryBuffer.toString();
        GameUtil.drawString(ctx, text, 1, 85, 114, 6, 0xFFFFFF, 0);
        if ('\0' != separator)
            GameUtil.drawString(ctx, String.valueOf(separator), 1, (85 + GameUtil.stringWidth(1, text)), 114, 6, 0xCBF4B9, 0);		    			        // Character being queued up
		else if (isBlinkOn())
            GameUtil.drawString(ctx, getString(63), 1, (85 + GameUtil.stringWidth(1, text)), 114, 6, 0xFFFFFF, 0);
	}

	public final void loadTables(DataInputStream stream)
			throws IOException {

		// Stream layout is a short row count, then per row 8 ints, a short rule count and the
		// rules. Any change in order or width shifts every later read.
		int rules = stream.readShort();														            // Read count of rows contained in the schedule table
		scheduleTable = new int[rules][8];
		// Sized to the row count because every row could be listed as a sub-option at once.
		subOptionIds = new int[rules];
		effectRules = new int[rules][][];
		effectArgs = new short[rules][][];
		effectCodes = new short[rules][][];
		for (int i = 0; i < rules; ++i)															            // Iterate each row to be read from the stream
		{
			for (int j = 0; j < 8; ++j)													                // 8 values per row
				scheduleTable[i][j] = stream.readInt();
			int ruleCount = stream.readShort();																// Count of effect rules that follow each row
            effectRules[i] = new int[ruleCount][2];
            effectArgs[i] = new short[ruleCount][];
            effectCodes[i] = new short[ruleCount][];
			for (int j = 0; j < ruleCount; ++j)
			{
				effectRules[i][j][0] = stream.readInt();													// Effect id
				int offset = 0;
				// Effect 3 carries an int argument, and 0 and 5 a byte argument plus two short
				// arrays. Effect 4 has only the two arrays. For any other id nothing more is read,
				// which leaves the argument 0 and both arrays null.
				switch (effectRules[i][j][0])
				{
				case 3:
					effectRules[i][j][1] = stream.readInt();
					break;
				case 0:
				case 5:
                    effectRules[i][j][1] = stream.readByte();
                    // fall through
				case 4:
                    effectArgs[i][j] = GameUtil.readShortArray(stream);
                    effectCodes[i][j] = GameUtil.readShortArray(stream);
					break;
				}
			}
		}

		// Collect the ids of actions that have flag 15

        Vector found = new Vector();
		for (int i = 0; i < objectTypes.length; ++i)
            if (null != objectTypes[i] && objectTypes[i].hasFlag(15))
                found.addElement(new Short((short)i));

        actionIds2 = new short[found.size()];
		for (int i = 0; i < actionIds2.length; ++i)
            actionIds2[i] = ((Short)found.elementAt(i)).shortValue();

        // Runs last because the usage counts need both the schedule row count and the action list
        // just built.
        allocateUsageCounts();
	}

	public final void startAction(Sprite sprite) { // Open the action menu for the specified sprite

        // Id 58 skips the main menu and opens sub-option group 0 directly.
        if (58 != sprite.data.id)
            menuState = 1;
		else
		{
            dayOffset = 0;
            menuState = 2;
		}

		endTick = selectedOption = pendingSub = 0;
        activeAction = sprite;

        // The sprite's id must be in actionIds2, because -1 would make the actionStats accesses
        // below fail.
        actionIndex = indexOfAction(activeAction.data.id);

        // 0x200 marks the sprite while its menu is open and 0x400 is cleared on the state;
        // clearActiveState reverses both.
        activeAction.flags |= 0x200;
        // Column 3 is 0 only before the first use, so focusIndex 4 is set just then.
        if (0 == actionStats[actionIndex][3])
            focusIndex = 4;

		// Remember that this action has been used

        actionStats[actionIndex][3] = 1;

        buildMainOptions(0);
        flags &= ~0x400;

        setOffset(gridToIsoX(0, -30), gridToIsoY(0, -30));
	}

	public final void clearActiveState() {

        activeAction.flags &= ~0x200;
        activeAction = null;
        actionIndex = -1;
        menuState = 0;

        flags |= 0x400;

        clearOffset();
        GameUtil.clearKeys();
	}

    public final int advanceState(int arg) { // Returns -1 once the action menu is closed
        switch (menuState) {
            case 1:
                menuState = processMainOption();
                break;
            case 2:
                menuState = processSubOption();
                break;
            case 3:
                menuState = evaluateMood();
                break;
        }

        // Any nonzero state means the menu stays open.
        if (0 != menuState)
            return 0;
        return -1;
    }

    public final void updateState2(int arg)  { // Build + update action menu

        switch (menuState) {
            case 1: buildMainOptions(arg); return;

            case 2: buildSubOptions(arg); return;

            case 3: advanceTimer(arg); return;
        }
    }

	public final void drawActionMenu(PaintContext ctx) {

		setViewClip(ctx);
        if (!hasCurrentText() && -1 != actionIndex)
        {
            drawStatusPanel(ctx, false, pickActionTarget(actionIndex), actionStats[actionIndex][0]);
        }

        if (!topAllowsInput())
        {
            switch (menuState) {
                case 1: drawMainOptions(ctx); break;

                case 2: drawSubOptions(ctx); break;

                case 3: emitStageEvents(ctx); break;
            }
        }

        resetClip(ctx);
	}

	/**
	 * Must read in the same order writeState2 writes: stats, then usage counts.
	 */
	public final void loadStatsState(DataInputStream stream)
			throws IOException {
        actionStats = GameUtil.readByteTable(stream);
        colorTable = GameUtil.readIntTable(stream);
	}

	public final void writeState2(DataOutputStream stream)
			throws IOException {
        GameUtil.writeByteTable(stream, actionStats);
        GameUtil.writeIntTable(stream, colorTable);
    }

    public final void resetStats() {

        allocateUsageCounts();

        // Columns are 0 current value, 1 cap, 3 first-use state, 4 quest flag and 5 special spent.
        actionStats = new byte[actionIds2.length][6];

		for (int i = 0; i < actionStats.length; ++i)
		{
            // The starting value comes from the action type's second param.
            actionStats[i][0] = (byte) objectTypes[actionIds2[i]].params[1];
            actionStats[i][1] = 50;																		// Initial cap of the value
		}
	}

	public final void allocateUsageCounts() {
		colorTable = new int[actionIds2.length][scheduleTable.length];
	}

	public final boolean isBeyondOptions(int index) { // Whether index is the "Back" entry of the current menu

        switch (menuState) {
            // The back entry sits right after the last available option, at index baseTick or
            // minTick.
            case 1: if (index >= baseTick) return true;
                break;

            case 2: if (index >= minTick) return true;
                break;
        }

		return false;
	}

	public final String getOptionLabel(int index) {

		boolean above = isBeyondOptions(index);
        int labelId = 4;
        switch (menuState) {
            case 1: labelId = !above ? optionList[index] : 132;
                break;

            case 2: labelId = !above ? scheduleTable[subOptionIds[index]][5] : 13;
                break;

        }

		return getString(labelId);
	}

	public final int clampLayoutIndex(int index) { // Ensure "back" option uses the last layout entry

        if (!isBeyondOptions(index))
            return index;

        // layoutTable has six option cells and the back cell last, at the centre (column 1, row
        // 1).
        return layoutTable.length - 1;
	}

	public final int findAdjacentOption(int index, int count) { // Find the option next to the highlighted one in the pressed direction

        int direction = pressedDirection();								// 0 == no direction pressed

        if (0 == direction)
            return index;

        int[] cell = layoutTable[clampLayoutIndex(index)];

        scratchPos[0] = cell[4];									// Column
        scratchPos[1] = cell[5];									// Row

        // Directions 1 and 2 step the column down or up, and 3 and 4 the row. The first cell found
        // at the new position wins.
        switch (direction)
        {
            case 1: --scratchPos[0];
                break;
            case 2: ++scratchPos[0];
                break;
            case 3: --scratchPos[1];
                break;
            case 4: ++scratchPos[1];
                break;
        }

		// count includes the back entry, so callers pass the option count + 1.
		for (int i = 0; i < count; ++i)
		{
            int[] other;
            if (i != index && (other = layoutTable[clampLayoutIndex(i)])[4] == scratchPos[0] &&  other[5] == scratchPos[1])
                return i;
		}

		// Stay on the current option if there is none in that direction

		return index;
	}

	public final int indexOfAction(int actionId) {

		for (int i = 0; i < actionIds2.length; ++i)
		{
			if (actionId == actionIds2[i])
					return i;
		}

		return -1;
	}

    public final int scaleByChance(int index, int value) {
        // The value is a percentage, so value 40 at 75 gives 30.
        return (value * actionStats[index][0]) / 100;
    }

    public final int getSuccessTier(int actionId) {
		int index = indexOfAction(actionId);
		if (-1 == index)
			return -1;

        // Tier 3 at 100 or more, 1 from 50, 0 below, and -1 for an id not in actionIds2.
        if (actionStats[index][0] >= 100)
			return 3;

        if (actionStats[index][0] >= 50)
			return 1;

		return 0;
    }

    public final int pickActionTarget(int index) { // Image chosen by the action's current value

		ActionInfo info;
		// Dividing by 101 maps values 0..100 onto indices 0..length-1. With 4 images, value 100
		// gives 400/101 = 3 and value 50 gives 1.
		int pos = (info = getObjectType(actionIds2[index])).images.length * actionStats[index][0] / 101;

        return info.images[pos];
    }

    public final int getTierIcon(int actionId) {
		int picture = -1;
        switch (getSuccessTier(actionId))
		{
		case 1:
			picture = 156;
			break;
		case 2:
			picture = 158;
			break;
		case 3:
			picture = 157;
			break;
		}

		return picture;
	}

	/**
	 * Stores the value clamped to 0..100 and then to the cap, so value 45, delta 10 and cap 50
	 * give 50. A value above the cap is pulled down to it even when delta is positive.
	 */
	public final void adjustActionValue(int index, int delta) {

		// Keep the value within 0..100

		delta = Math.max(0, Math.min((actionStats[index][0] + delta), 100));

		// Never exceed the cap

		delta = Math.min(delta, actionStats[index][1]);

        actionStats[index][0] = (byte) delta;
    }

    public final void raiseActionCap(int actionId, int cap) {
		int index = indexOfAction(actionId);
		if (-1 == index)
			return;

        // Never lowers the cap.
        actionStats[index][1] = (byte) Math.max(actionStats[index][1], cap);
    }

    public final boolean canUseSpecial() {

		if (!hasTarget())
			return false;

        // Column 5 records that the special was already performed; enterSubState sets it.
        if (0 != actionStats[actionIndex][5])
				return false;

        if (19 == activeAction.data.id)
			return true;

        // Column 4 is set by markActionUsed when the quest target is clear.
        if (0 != actionStats[actionIndex][4] && 75 <= actionStats[actionIndex][0])
				return true;

		return false;
	}

	public final boolean isHighValue() {
        if (85 <= actionStats[actionIndex][0])
			return true;

		return false;
	}

	public final int countSuccessful() {

		int total = 0;

		for (int i = 0; i < actionIds2.length; ++i)
		{
			if (getSuccessTier(actionIds2[i]) >= 1)
				++total;
		}
		return total;
	}

	public final void decayUsageCounts() {

		int total;
		// An action whose usage counts have all stayed zero since the last reset loses 10, so a
		// value of 5 drops to 0.
		for (int i = 0; i < colorTable.length; ++i)
		{
			total = 0;
			for (int j = 0; j < colorTable[i].length; ++j)
				total += colorTable[i][j];

			// Lower the value of actions that haven't been used (not below 0)

			if (0 == total)
                actionStats[i][0] = (byte) Math.max(actionStats[i][0] - 10, 0);

            // Id 58's state 2 falls back to 1 here.
            if (58 == actionIds2[i] && 2 == actionStats[i][3])
                actionStats[i][3] = 1;
		}

        // Resets every usage count, so hasUsage turns false and OPTION_RESPOND is offered again.
        allocateUsageCounts();
	}

	public final void markActionUsed(int actionId) {

		int index = indexOfAction(actionId);
		if (-1 == index)
			return;

        // The cap is raised before adding so the +10 isn't clipped by the initial cap of 50. A
        // value of 50 with cap 50 becomes 60, not 50.
        raiseActionCap(actionId, 80);
        adjustActionValue(index, 10);

        if (isQuestTargetClear(actionId))
            actionStats[index][4] = 1;
	}

    public final boolean hasTarget() {

        if (-1 != activeAction.data.groupIndex)
            return true;
        return false;
    }

    public final boolean hasRequirement() {

        if (counters[activeAction.data.groupIndex] > 0)
            return true;

		return false;
	}

    /**
     * Returns the next menu state: 0 closes, 1 shows the main options, 2 the sub-options, and 3
     * runs the chosen sub-option.
     */
    public final int processMainOption() { // Perform the selected main option

		boolean above = isBeyondOptions(endTick);

        // Nothing happens until action 8 is pressed, and the menu stays in state 1.
        if (!GameUtil.isActionPressed(8))
            return 1;

        if (above)
            return 0;

        switch (optionList[endTick]) {
            case OPTION_TALK:
                selectedOption = 0;
                dayOffset = 0;
                return 2;

            case OPTION_USE:
                selectedOption = 0;
                // Group 1 or 2 depending on whether axisX matches the sprite's first param.
                if (axisX != activeAction.data.params[0])
                    dayOffset = 1;
                else
                    dayOffset = 2;
                return 2;

            case OPTION_GIVE:
                // A quest in state 4 is preferred; otherwise state 3 is used.
                int questId = findQuestByState(4, activeAction.data.id);
                if (-1 == questId)
                    questId = findQuestByState(3, activeAction.data.id);

                switch (getQuestState(questId)) {
                    case 1: queueAction(12, new int[]{questId, 11, 12});
                        break;
                    case 4:
                    case 2: queueAction(12, new int[]{questId, 6, -1});
                        break;
                }

			return 0;

		case OPTION_GET:
                short index = findActionIndex(activeAction.data.id);
			if (-1 != index)
			{
                startAction(index, -1, 0);
				return 0;
			}

			break;

		case OPTION_TOUCH:
            queueAction(11, new Integer(0));
			return 0;

		case OPTION_MOVEL:
            queueAction(11, new Integer(1));
            if (!isUpgradeOwned(21))
                queueAction(0, new Integer(18));
			return 0;

		case OPTION_MOVER:
            queueAction(11, new Integer(0 == axisX ? 2 : 3));
			return 0;

		case OPTION_RESPOND:
			pendingSub = 0;
            dayOffset = 0;
            enterSubState(0);
			return 3;

		case OPTION_SPECIAL:
			// Without a positive group counter a message is queued and the menu stays on the main
			// options.
			if (!hasRequirement())
                queueAction(8, new int[]{2, 160, 6, -1, itemDefs[activeAction.data.groupIndex][1]});
			else
			{
                pendingSub = 11;
                dayOffset = 1;
                enterSubState(11);
				return 3;
			}
		}

		// Otherwise stay in the main menu

		return 1;
	}

	public final void buildMainOptions(int arg) { // Collect the main options available for the active sprite

		baseTick = 0;
        for (int i = 0; i < optionIds.length; ++i)
		{
			// OPTION_RESPOND is offered exactly when the action has no recorded usage (and the type isn't 59)
            if ((hasUsage() || 59 == activeAction.data.id) ^ (OPTION_RESPOND != optionIds[i]))
                continue;
            // For id 59 only OPTION_GIVE can remain.
            if (59 == activeAction.data.id && OPTION_GIVE != optionIds[i])
                continue;

            switch (optionIds[i])
			{
			case OPTION_TALK:
                if (50 == activeAction.data.id || 19 == activeAction.data.id)
					continue;
				break;
			case OPTION_USE:
                if (50 == activeAction.data.id || 19 == activeAction.data.id)
					continue;

                if (!isHighValue())
					continue;
				break;
			case OPTION_GIVE:
                if (-1 == findQuestByState(7, activeAction.data.id))
					continue;
				break;
			case OPTION_GET:
                if (-1 == findActionIndex(activeAction.data.id))
					continue;
				break;
			case OPTION_TOUCH:
                if (19 == activeAction.data.id && filterUpgrades(0))
					break;
				continue;
			case OPTION_MOVEL:
				if (1 == activeAction.data.id && isQuestDone(12))
					break;
				continue;
			case OPTION_MOVER:
                // Checks the same schedule (2 or 3) that OPTION_MOVER queues for the current
                // axisX.
                if (20 == activeAction.data.id && isQuestDone(16) && filterUpgrades(0 == axisX ? 2 : 3))
					break;
				continue;
			case OPTION_SPECIAL:
                if (!canUseSpecial())
					continue;
				break;
			}

            optionList[baseTick] = optionIds[i];
            ++baseTick;
		}

        // Re-clamped on every update because the available options can change while the menu is
        // open. The count includes the back entry.
        endTick = findAdjacentOption(endTick, baseTick + 1);
	}

	public final void drawMainOptions(PaintContext ctx) {

		// Display all the main options and highlight the selected one

        for (int i = 0; i <= baseTick; ++i)																// Includes the back entry
		{
            int pos = clampLayoutIndex(i);
            GameUtil.drawImage(ctx,
                i == endTick ? layoutTable[pos][2]
                    : layoutTable[pos][3],
                layoutTable[pos][0], layoutTable[pos][1]);
            GameUtil.drawLabel(ctx, getOptionLabel(i), 1, layoutTable[pos][0], layoutTable[pos][1], 3, 0xFFFFFF);
		}
	}

	public final int processSubOption() { // Perform the selected sub-option

        if (!GameUtil.isActionPressed(8))
            return 2;

        if (isBeyondOptions(selectedOption))
		{
            // Id 58 has no main menu to return to, so back closes the whole menu.
            if (58 != activeAction.data.id)
                return 1;

                return 0;
		}

        pendingSub = subOptionIds[selectedOption];

		enterSubState(pendingSub);
		return 3;
	}

	public final void enterSubState(int code) {

		int[] row = scheduleTable[code];
		// A row grants growth only while the action's value reaches row[3] and fewer than row[4]
		// earlier uses were recorded. With row[4] = 3 the first three uses give row[6] and the
		// fourth gives -row[7]. Usage is counted on every path.
		boolean growth = row[3] <= actionStats[actionIndex][0];
		if (growth)
		{
                int limit = colorTable[actionIndex][code] - row[4];

                ++colorTable[actionIndex][code];
                if (limit >= 0)
                    growth = false;
		}
		else
			++colorTable[actionIndex][code];

        // Growth adds row[6]; otherwise the penalty row[7] is negated.
        damageBonus = growth ? row[6] : -row[7];
        colOffset = 0;
        critBonus = -1;
        effectId = -1;

        // A row of kind 256 consumes one unit of the sprite's group counter and marks the special
        // as spent in column 5. It also lifts the cap to 95 and replaces the bonus with the
        // sprite's own value.
        if (row[1] == 256)
		{
            queueAction(8, new int[]{2, 161, 6, -1, itemDefs[activeAction.data.groupIndex][1]});

            adjustStat(activeAction.data.groupIndex, -1);

            actionStats[actionIndex][5] = 1;

            raiseActionCap(activeAction.data.id, 95);
            damageBonus = activeAction.data.value;
		}
	}

    public final void buildSubOptions(int arg) { // Collect the sub-options of the current group

        minTick = 0;
        for (int i = 0; i < scheduleTable.length; i++)
            if (scheduleTable[i][1] != 1
                && dayOffset == scheduleTable[i][0] && actionStats[actionIndex][0] >= scheduleTable[i][2])
            {
                subOptionIds[minTick] = i;
                minTick++;
            }

        // minTick + 1 includes the back entry.
        selectedOption = findAdjacentOption(selectedOption, minTick + 1);
  		pendingSub = subOptionIds[selectedOption];
    }

	private boolean hasUsage() { // Whether any sub-option of the active action has been used

		// These counts are reset by decayUsageCounts.
		int[] usage = colorTable[actionIndex];
		for (int i = 0; i < usage.length; ++i)
			if (usage[i] > 0)
				return true;

		return false;
	}

	public final void drawSubOptions(PaintContext ctx) {

		// Display all the sub-options and highlight the selected one

		for (int i = 0; i <= minTick; ++i)												// Includes the back entry
		{
            int pos = clampLayoutIndex(i);
            GameUtil.drawImage(ctx,
                i == selectedOption ? layoutTable[pos][2]
                    : layoutTable[pos][3],
                layoutTable[pos][0], layoutTable[pos][1]);
            GameUtil.drawLabel(ctx, getOptionLabel(i), 1, layoutTable[pos][0], layoutTable[pos][1], 3, 0xFFFFFF);
		}
	}
