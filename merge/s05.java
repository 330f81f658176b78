	// ==== piece 05 (GameState.5.java) ====
    public static int[] workVector = new int[3];
    public static int[] workOffset = new int[3];
    public static int[] workRect = new int[4];
    public int flags;
    public int levelNumber;
    public int areaNumber;
    public int scrollSpeed;
    public static int defaultCellSize = 16;
    public int cellCount;
    public short[] tileMap;
    public boolean needsRedraw;
    public int selectedIndex = -1;
    public int listOffset;
    public int listCount;
    public int[][] layerTable;
    public int[] dialogIds;
    public int[][] spawnTable;
    public int selectedRow;
    public int focusedIndex = -1;
    private int[][] collisionTable;
    private int[][] zoneTable;
    public static int[] lookupTable;
    public int money;
    public int dayNumber = 1;
    public int hour;
    public int minute;
    public int keyState;
    public int keysPressed;
    public int cursorMax;
    public int pageIndex;
    public int animTimer;
    public static final int[] CAMERA_OFFSET = {786432, -262144, 0};
    public static int[] directionTable;
    public int[] cameraPosition = new int[3];
    public int shakeTimer;
    public int shakeX;
    public int shakeY;
    public int[] cameraTarget;
    public int[] statMaximums = new int[19];
    public int questId;
    public int targetId = -1;
    private int[][][] routeTable;
    public int[] selection = new int[2];
    public int[] statBonuses = new int[19];
    /**
     * Also used as switch keys in updateCheatMenu; slot i is bound to key i + 1.
     */
    public static final int[] CHEAT_TEXT_IDS = {475, 476, 477, 478, 479, 480};

    // per action: flags, soft key mode on push, soft key mode on pop
    private int[][] actionTable;
    private int[] stack;
    private int size;
    private Vector deferred;

    public int popupHeight = 0;
    public boolean popupOpening = true;
    public int popupTextId = -1;
    public boolean triggersEnabled;

    // trigger header offsets into triggerData
    private DrawQueue leftView;
    // trigger headers (type, fired flag, first and end index into actionOffsets) and their parameters
    private DrawQueue triggerData;
    // offsets of the trigger actions in actionData
    private DrawQueue actionOffsets;
    private DrawQueue actionData;
    public DrawQueue registeredIds;
    public boolean registryChanged;
    public int[] triggerState;
    public int triggerFlags;
    public int[] commandArgs = new int[5];
    public int rewardAmount = 0;
    public int rewardType = 0;
    public int actionLockCount;
    public boolean inputSuspended;
    public int[][] markerTable;
    public static int versionCode;
    public static int versionBuild;
    public static int versionRevision;
    public static int versionMinor;
    public static int versionMajor;
    public int[][] doorTable;
    public int[][] portalTable;

    public final void updateCheatMenu(int elapsed)
    {
        int choice = -1;
        // keys 1-6 pick a cheat; 0, the right soft key or fire leave the menu
        if (GameUtil.isKeyPressed(49))
        {
            choice = 0;
        }
        else if (GameUtil.isKeyPressed(50))
        {
            choice = 1;
        }
        else if (GameUtil.isKeyPressed(51))
        {
            choice = 2;
        }
        else if (GameUtil.isKeyPressed(52))
        {
            choice = 3;
        }
        else if (GameUtil.isKeyPressed(53))
        {
            choice = 4;
        }
        else if (GameUtil.isKeyPressed(54))
        {
            choice = 5;
        }
        else if (GameUtil.isKeyPressed(48) || GameUtil.isKeyPressed(-7) || GameUtil.isGameActionPressed(8))
        {
            popAction();
            return;
        }
        if (choice < 0)
            return;
        // The cheat menu is popped before the cheat runs, so the command issued for 475 acts with
        // the menu already gone.
        popAction();
        // The switch keys on the text id in the chosen slot, so reordering CHEAT_TEXT_IDS changes
        // which key runs which cheat.
        switch (CHEAT_TEXT_IDS[choice])
        {
            case 475:
                isAreaClear(0, 1, 0, 0);
                return;
            case 476:
                for (int i = 0; i < colorsA.length; i++)
                    colorsA[i] = 2;
                break;
            case 477:
                for (int i = 0; i < counters.length; i++)
                {
                    // Only items whose first itemDefs column is 0 get one more.
                    if (0 == itemDefs[i][0])
                        counters[i]++;
                }
                break;
            case 478:
                for (int i = 0; i < counters.length; i++)
                    counters[i]++;
                break;
            case 479:
                for (int i = 0; i < actionStats.length; i++)
                {
                    actionStats[i][0] = 100;
                    actionStats[i][1] = 100;
                }
                break;
            case 480:
                for (int i = 0; i < actionStats.length; i++)
                    actionStats[i][3] = 1;
                break;
            default:
                break;
        }
    }

    public final void paintCheatMenu(PaintContext g)
    {
        g.color = 8421504;
        g.fillRect(0, 0, 320, 240);
        GameUtil.drawText(g, GameUtil.wrapText(getString(474), 1, 320), 1, 160, 3, 17, 16777215, 0);
        GameUtil.drawText(g, formatVersion(versionMajor, versionMinor, versionRevision, versionBuild), 1, 172, 47, 10, 11257824, 0);
        for (int i = 0; i < CHEAT_TEXT_IDS.length; i++)
        {
            // Rows are 15 pixels apart from y 62, so the sixth entry sits at 137.
            GameUtil.drawText(g, new StringBuffer().append(new Integer(i + 1)).append(".").toString(), 1, 5, 62 + i * 15, 6,
                    16777215, 0);
            GameUtil.drawText(g, getString(CHEAT_TEXT_IDS[i]), 1, 26, 62 + i * 15, 6, 16777215, 0);
        }
    }

    public final void openCheatMenu()
    {
        setSoftkeys(-1, -1);
    }

    public final void closeCheatMenu()
    {
        restoreCommands();
    }

    public final String formatVersion(int major, int minor, int revision, int build)
    {
        return new StringBuffer().append(major).append('.').append(minor).append('.').append(revision).append('.').append(build).toString();
    }

    public final void readActionTable(DataInputStream stream)
        throws IOException
    {
        // The leading short is read and ignored.
        stream.readShort();
        actionTable = new int[stream.readShort()][3];
        for (int i = 0; i < actionTable.length; i++)
            for (int j = 0; j < actionTable[i].length; j++)
                actionTable[i][j] = stream.readInt();

        // Capacity 10 is the limit isActionLocked checks. Reading the table again drops any
        // stacked and queued actions without running their close callbacks.
        stack = new int[10];
        deferred = new Vector<>();
        size = 0;
    }

    public final void queueSimple(int action)
    {
        queueAction(action, (Object) null);
    }

    public final void queueAction(int action, Object arg)
    {
        // When the push is not allowed, an action with flag 16 is dropped rather than queued, and
        // its argument is lost with it.
        if (!isActionLocked(action))
        {
            // actions without flag 16 wait in the queue until they can be pushed
            if (0 == (actionTable[action][0] & 0x10))
                deferred.addElement(new Object[]{new Integer(action), arg});
            return;
        }

        switch (action)
        {
            case 0:
                // A dialog that fails to start is neither pushed nor queued again.
                if (!selectItem((Integer) arg))
                    return;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 13:
                break;
            case 5:
                openConfirm(((Boolean) arg).booleanValue());
                break;
            case 6:
                openMap();
                break;
            case 7:
                openShop();
                break;
            case 8:
                openTrade((int[]) arg);
                break;
            case 9:
                openJournal();
                break;
            case 10:
                enterScene(((Integer) arg).intValue());
                break;
            case 11:
                openReward(((Integer) arg).intValue());
                break;
            case 12:
                openChoice((int[]) arg);
                break;
            case 14:
                applyRestoreState(false);
                break;
            case 15:
                openCheatMenu();
                break;
            // Actions outside 0 to 15 are never stacked.
            default:
                return;
        }
        // The new action takes the soft key mode from column 1 of its table row, and resetKeys
        // keeps the key press that opened it from reaching it.
        stack[size++] = action;
        super.softKeyMode = actionTable[action][1];
        GameUtil.resetKeys();
    }

    public final void handleGameKey(int key)
    {
        if (inputSuspended)
            return;

        // Only the menu and inventory react to key presses; other top actions ignore them.
        switch (getTopAction())
        {
            case 1:
                isGameKey(key);
                return;
            case 3:
                handleAction(key);
                break;
            default:
                break;
        }
    }

    public final void update(int elapsed)
    {
        // While input is suspended nothing is updated and the deferred queue is not drained
        // either.
        if (inputSuspended)
            return;

        switch (getTopAction())
        {
            case 0:
                onTick(elapsed);
                break;
            case 1:
                updateShooting(elapsed);
                break;
            case 2:
                updateLevel2(elapsed);
                break;
            case 3:
                updateBonus(elapsed);
                break;
            case 4:
                updateGame2(elapsed);
                break;
            case 5:
                handleInput3(elapsed);
                break;
            case 6:
                updateMap(elapsed);
                break;
            case 7:
                updateShop(elapsed);
                break;
            case 8:
                updateTrade(elapsed);
                break;
            case 9:
                updateJournal(elapsed);
                break;
            case 10:
                advanceFrame(elapsed);
                break;
            case 11:
                updateReward(elapsed);
                break;
            case 12:
                updateChoice(elapsed);
                break;
            case 13:
                updateNotice(elapsed);
                break;
            case 14:
                updateOutfit(elapsed);
                break;
            case 15:
                updateCheatMenu(elapsed);
                break;
            default:
                break;
        }
        // At most one queued action is taken per frame, and only the head of the queue; while the
        // head cannot be pushed, everything behind it waits, so queued actions open in request
        // order.
        if (!deferred.isEmpty())
        {
            Object[] entry = (Object[]) deferred.elementAt(0);
            int action = ((Integer) entry[0]).intValue();
            if (isActionLocked(action))
            {
                queueAction(action, entry[1]);
                // The entry is removed even when pushActionWith declines it, as a failed dialog
                // start does.
                deferred.removeElementAt(0);
            }
        }
    }

    public final void paintPending(PaintContext g, int layer)
    {
        if (0 == size)
            return;

        // start from the topmost blocking action of this layer
        int i;
        // The scan stops at 1, so index 0 is the start when no higher action of this layer has
        // flag 1, even if index 0 itself does not have it.
        for (i = size - 1; i > 0; i--)
        {
            int actionFlags = actionTable[stack[i]][0];
            if (matchesLayer(actionFlags, layer) && 0 != (actionFlags & 1))
                break;
        }

        // Everything below the start is hidden; from the start up, only actions of this layer are
        // painted, bottom to top.
        for (; i < size; i++)
        {
            int action = stack[i];
            if (matchesLayer(actionTable[action][0], layer))
                paintGameAction(g, action);
        }
    }

    private void paintGameAction(PaintContext g, int action)
    {
        switch (action)
        {
            case 0:
                paintMenu(g);
                return;
            case 1:
                paintGame(g);
                return;
            case 2:
                paintLevel(g);
                return;
            case 3:
                drawHeader(g);
                return;
            case 4:
                drawScene(g);
                return;
            case 5:
                paintConfirm(g);
                return;
            case 6:
                paintMap(g);
                return;
            case 7:
                paintShop(g);
                return;
            case 8:
                paintTrade(g);
                return;
            case 9:
                paintJournal(g);
                return;
            case 10:
                drawFrame(g);
                return;
            case 11:
                paintReward(g);
                return;
            case 12:
                paintChoice(g);
                return;
            case 13:
                paintNotice(g);
                return;
            case 14:
                drawOutfit(g);
                return;
            case 15:
                paintCheatMenu(g);
                break;
            default:
                break;
        }
    }

    public final void popAction()
    {
        removeActionAt(size - 1);
    }

    public final void removeAction(int action)
    {
        for (int i = size - 1; i >= 0; i--)
        {
            if (action == stack[i])
            {
                removeActionAt(i);
                return;
            }
        }
    }

    public final void removeActionAt(int index)
    {
        // An index out of range is ignored, so popAction on an empty stack does nothing.
        if (index < 0 || index >= size)
            return;

        GameUtil.resetKeys();
        int action = stack[index];
        // Entries above the removed one shift down to keep their order.
        for (int j = index; j < size - 1; j++)
            stack[j] = stack[j + 1];

        // The close callback runs after the size drops, so getTopAction inside it already sees the
        // new top.
        size--;
        switch (action)
        {
            case 0:
                release();
                break;
            case 4:
                endLevel();
                break;
            case 5:
                flushLog();
                break;
            case 6:
                closeMap();
                break;
            case 7:
                closeShop();
                break;
            case 8:
                closeTrade();
                break;
            case 9:
                closeJournal();
                break;
            case 10:
                exitScene();
                break;
            case 11:
                closeReward();
                break;
            case 12:
                closeChoice();
                break;
            case 13:
                closeNotice();
                break;
            case 14:
                clearSoftKeys();
                break;
            case 15:
                closeCheatMenu();
                break;
            default:
                break;
        }
        // The soft key mode from column 2 of the removed action is applied after the close
        // callback and overrides any mode set there.
        super.softKeyMode = actionTable[action][2];
    }

    public final int getTopAction()
    {
        if (size > 0)
            return stack[size - 1];
        return -1;
    }

    public final boolean hasBlockingAction()
    {
        // This returns true as soon as any stacked action has flag 1, and false for an empty
        // stack.
        for (int i = 0; i < size; i++)
        {
            if (0 != (actionTable[stack[i]][0] & 1))
                return true;
        }
        return false;
    }

    public final boolean topAllowsInput()
    {
        // True only when an action is stacked and the top one lacks flag 2.
        int action = getTopAction();
        if (-1 == action)
            return false;
        if (0 == (actionTable[action][0] & 2))
            return true;
        return false;
    }

    public final void closeOverlays()
    {
        // Queued actions are discarded first; the stack is then popped top down so each close
        // callback runs.
        deferred.removeAllElements();
        while (size > 0)
            popAction();
    }

    // true when the action may be pushed now
    private boolean isActionLocked(int action)
    {
        // Pushing is allowed only while actionLockCount is zero or below, the stack holds fewer
        // than 10 entries, the action is not already stacked, and, for an action with flag 4,
        // every stacked action has flag 2. The 10 matches the stack array allocated in
        // readActionTable.
        if (actionLockCount <= 0 && 10 != size)
        {
            for (int i = 0; i < size; i++)
            {
                int other = stack[i];
                if (action == other)
                    return false;
                if (0 != (actionTable[action][0] & 4) && 0 == (actionTable[other][0] & 2))
                    return false;
            }
            return true;
        }
        return false;
    }

    public final boolean matchesLayer(int actionFlags, int layer)
    {
        // Layer 1 takes actions without flag 8, layer 4 those with it; any other layer matches
        // nothing.
        switch (layer)
        {
            case 1:
                return 0 == (actionFlags & 8);
            case 4:
                return 0 != (actionFlags & 8);
            default:
                return false;
        }
    }

    public final void openPopup(int textId)
    {
        this.popupTextId = textId;
        flags |= 0x200;
        popupHeight = 0;
        popupOpening = true;
        setSoftKeys(-1, -1);
    }

    public final void closePopup()
    {
        flags &= ~0x200;
        enqueueEffect(0, -1, 9, popupTextId, 0);
        popupTextId = -1;
        restoreSoftKeys();
    }

    public final void hidePopup()
    {
        popupOpening = false;
    }

    public final boolean isPopupOpen()
    {
        return 512 == (0x200 & flags);
    }

    private boolean updatePopup(int elapsed)
    {
        if (!isPopupOpen())
            return false;

        if (popupOpening)
        {
            if (popupHeight < 27)
                popupHeight += Math.max(25 * elapsed / 1000, 1);
            // Clamped to 27, the fully open height.
            if (popupHeight > 27)
                popupHeight = 27;
        }
        else
        {
            if (popupHeight > 0)
                popupHeight -= Math.max(25 * elapsed / 1000, 1);
            // Once shrunk to zero the popup closes itself, which clears flag 0x200 and restores
            // the soft keys hidden by openPopup.
            if (popupHeight <= 0)
            {
                popupHeight = 0;
                closePopup();
            }
        }
        // Returns true on every frame the popup was open at entry, including the one on which it
        // closes.
        return true;
    }

    public final void paintPopupIfOpen(PaintContext g)
    {
        if (!isPopupOpen())
            return;
        paintPopup(g);
    }

    public final void paintPopup(PaintContext g)
    {
        drawPopup(g, popupHeight);
    }

    public final void initTriggers()
    {
        triggerFlags = 0;
        leftView = new DrawQueue();
        triggerData = new DrawQueue();
        actionOffsets = new DrawQueue();
        actionData = new DrawQueue();
        registeredIds = new DrawQueue();
        triggersEnabled = true;
        triggerState = new int[3];
        triggerState[2] = -1;
    }

    public final void releaseTriggers()
    {
        // After release every trigger method returns early because triggersEnabled is false.
        triggerState = null;
        leftView = null;
        triggerData = null;
        actionOffsets = null;
        actionData = null;
        registeredIds = null;
        triggersEnabled = false;
    }

    public final void readLevelTriggers(DataInputStream stream)
        throws IOException
    {
        int triggerCount = stream.readUnsignedByte();
        for (int i = 0; i < triggerCount; i++)
        {
            // Four header slots are reserved ahead of the parameters, so parameters start at
            // header + 4; the header is filled only after the actions are read, when their range
            // is known.
            int header = triggerData.size;
            triggerData.reserve(4);
            byte triggerType;
            switch (triggerType = stream.readByte())
            {
                case 2:
                    triggerData.add(stream.readUnsignedByte());
                    triggerData.add(stream.readInt());
                    triggerData.add(stream.readInt());
                    break;
                case 3:
                {
                    int count = stream.readUnsignedByte();
                    triggerData.add(count);
                    for (int j = 0; j < count; j++)
                        triggerData.add(stream.readUnsignedByte());
                    break;
                }
                case 4:
                case 5:
                {
                    short cellX = stream.readShort();
                    short cellY = stream.readShort();
                    triggerData.add(gridToIsoX(cellX, cellY));
                    triggerData.add(gridToIsoY(cellX, cellY));
                    // Width and height are stored doubled and shifted left by 12: a byte of 3
                    // gives 6 << 12 = 24576.
                    triggerData.add(stream.readUnsignedByte() * 2 << 12);
                    triggerData.add(stream.readUnsignedByte() * 2 << 12);
                    triggerData.add(stream.readUnsignedByte());
                    triggerData.add(stream.readUnsignedByte());
                    break;
                }
                case 6:
                    triggerData.add(stream.readInt());
                    break;
                // A trigger type not listed here, such as 1, reads no parameters.
                default:
                    break;
            }
            short actionCount = stream.readShort();
            for (int j = 0; j < actionCount; j++)
            {
                actionOffsets.add(actionData.size);
                byte actionType = stream.readByte();
                actionData.add(actionType);
                switch (actionType)
                {
                    case 1:
                        actionData.add(stream.readByte());
                        break;
                    case 3:
                    case 4:
                    case 14:
                    case 15:
                        actionData.add(stream.readByte());
                        break;
                    case 5:
                    case 6:
                    case 12:
                    case 13:
                    {
                        int count = stream.readUnsignedByte();
                        actionData.add(count);
                        for (int k = 0; k < count; k++)
                            actionData.add(stream.readUnsignedByte());
                        break;
                    }
                    case 7:
                        actionData.add(stream.readUnsignedByte());
                        break;
                    case 8:
                        actionData.add(stream.readUnsignedByte());
                        break;
                    case 9:
                    case 10:
                    {
                        int count = stream.readUnsignedByte();
                        actionData.add(count);
                        for (int k = 0; k < count; k++)
                            actionData.add(stream.readShort());
                        break;
                    }
                    case 11:
                    {
                        actionData.add(stream.readInt());
                        int value = stream.readUnsignedByte();
                        // A byte of 255 is stored as -1.
                        actionData.add(255 == value ? -1 : value);
                        actionData.add(stream.readUnsignedByte());
                        actionData.add(stream.readInt());
                        actionData.add(stream.readInt());
                        break;
                    }
                    case 16:
                    case 17:
                    case 21:
                        actionData.add(stream.readShort());
                        actionData.add(stream.readByte());
                        break;
                    case 18:
                    {
                        short cellX = stream.readShort();
                        short cellY = stream.readShort();
                        actionData.add(stream.readInt());
                        actionData.add(gridToIsoX(cellX, cellY));
                        actionData.add(gridToIsoY(cellX, cellY));
                        // Shifted left by 12 like the area sizes: a value of 2 gives 8192.
                        actionData.add(stream.readShort() << 12);
                        break;
                    }
                    case 19:
                    {
                        actionData.add(stream.readByte());
                        actionData.add(stream.readUnsignedByte());
                        actionData.add(stream.readInt());
                        actionData.add(stream.readByte());
                        int count = stream.readUnsignedByte();
                        actionData.add(count);
                        for (int k = 0; k < count; k++)
                            actionData.add(stream.readShort());
                        break;
                    }
                    case 20:
                        actionData.add(stream.readUnsignedByte());
                        break;
                    case 22:
                        actionData.add(stream.readByte());
                        break;
                    case 24:
                        actionData.add(stream.readInt());
                        actionData.add(stream.readByte());
                        break;
                    // An action type not listed here stores only its type.
                    default:
                        break;
                }
            }
            // Triggers are appended, so reading a second block adds to those already loaded.
            leftView.add(header);
            triggerData.data[header + 0] = triggerType;
            // 0 marks the trigger as not yet fired.
            triggerData.data[header + 1] = 0;
            // The actions of this trigger are the last actionCount offsets: with 5 offsets before
            // and 3 read now, the range runs from 5 up to 8, end excluded.
            triggerData.data[header + 2] = actionOffsets.size - actionCount;
            triggerData.data[header + 3] = actionOffsets.size;
        }
    }

    public final void onObjectRemoved(Sprite obj)
    {
        if (!triggersEnabled)
            return;
        // Removal does not set registryChanged, so type 3 triggers are not checked again when an
        // id leaves.
        if (obj.id != -1)
            registeredIds.removeValue(obj.id);
    }

    public final void onObjectAdded(Sprite obj)
    {
        if (!triggersEnabled)
            return;
        // Only objects whose type has flag 0x10 and whose id is not -1 are registered; addUnique
        // reports whether the id was new, so a duplicate does not mark a change.
        if (0 != (obj.data.flags & 0x10) && obj.id != -1)
            registryChanged |= registeredIds.addUnique(obj.id);
    }

    public final void checkTriggers()
    {
        if (!triggersEnabled)
            return;
        // Type 3 is only checked again after a new id was registered; types 4 and 5 are checked on
        // every call.
        if (registryChanged)
        {
            registryChanged = false;
            fireTriggers((byte) 3);
        }
        fireTriggers((byte) 4);
        fireTriggers((byte) 5);
    }

    public final void fireTriggers(byte triggerType)
    {
        if (!triggersEnabled)
            return;
        for (int i = 0; i < leftView.size; i++)
        {
            int header = leftView.data[i];
            if (triggerData.data[header + 0] == triggerType && triggerData.data[header + 1] == 0 && isTriggerConditionMet(header))
            {
                // The fired flag is set before the actions run, so each trigger runs at most once
                // and an action that fires the same type again does not rerun it.
                triggerData.data[header + 1] = 1;
                int first = triggerData.data[header + 2];
                int end = triggerData.data[header + 3];
                for (int j = first; j < end; j++)
                    executeScript(actionOffsets.data[j]);
            }
        }
    }

    public final boolean isTriggerConditionMet(int header)
    {
        int[] data = triggerData.data;
        int triggerType = data[header + 0];
        int params = header + 4;
        switch (triggerType)
        {
            case 1:
                return true;
            case 2:
                // The parameters must equal entries 2, 3 and 4 of commandArgs exactly.
                return data[params + 0] == commandArgs[2] && data[params + 1] == commandArgs[3] && data[params + 2] == commandArgs[4];
            case 3:
            {
                if (null == registeredIds)
                    return false;
                // Every listed id must be registered; a count of 0 is met at once.
                int count = data[params];
                for (int i = 0; i < count; i++)
                {
                    int id = data[params + 1 + i];
                    if (-1 == registeredIds.indexOf(id))
                        return false;
                }
                return true;
            }
            case 4:
            case 5:
            {
                // 4: an object entered the area, 5: an object left it
                int areaX = data[params + 0];
                int areaY = data[params + 1];
                int areaWidth = data[params + 2];
                int areaHeight = data[params + 3];
                int objectId = data[params + 4];
                int excludedId = data[params + 5];
                Vector list = objects;
                int count = list.size();
                for (int i = 0; i < count; i++)
                {
                    Sprite obj = (Sprite) list.elementAt(i);
                    // An object id of 255 matches any object; excludedId is skipped either way.
                    if ((255 == objectId || obj.id == objectId) && obj.id != excludedId)
                    {
                        int[] last = obj.lastPosition;
                        int[] now = obj.position;
                        // Bounds are half open: the left and top edges count as inside, the right
                        // and bottom edges as outside.
                        boolean wasInside = last[0] >= areaX && last[1] >= areaY && last[0] < areaX + areaWidth && last[1] < areaY + areaHeight;
                        boolean isInside = now[0] >= areaX && now[1] >= areaY && now[0] < areaX + areaWidth && now[1] < areaY + areaHeight;
                        if (triggerType == 4 ? isInside && !wasInside : !isInside && wasInside)
                            return true;
                        // With a specific id, the first matching object decides and no later
                        // object is checked.
                        if (255 != objectId)
                            return false;
                    }
                }
                return false;
            }
            case 6:
                // Met when every bit of the mask is set in triggerFlags: mask 5 needs bits 0 and
                // 2, and mask 0 is always met.
                return data[params] == (triggerFlags & data[params]);
            default:
                return false;
        }
    }
