	// ==== piece 11 (GameState.11.java) ====
    public int frame;
    public int counter;
    public short[] shortTable;
    public int[][] itemTable;
    public int[][][] animData;
    public int width;
    public int height;
    public int spacing;
    public int margin;
    public int step;
    public int total;
    public int limit;
    private boolean flag;
    public int modeIndex;
    public int stateIndex = 0;
    // set while owned upgrades are re-applied
    public boolean applyingUpgrades;
    public int timer;
    public int statCount;
    public int statTotal;
    public int[][] regions;
    public Stack spareStack = new Stack<>();
    public int endingCursor = 0;
    public int duration;
    public Sprite pendingSprite = null;
    public int[][] table = null;
    public int selectedEntry = -1;
    public int selectionCount;
    public static int globalTimer;
    public static int globalCount;
    public static int globalFlags;
    public static int globalIndex;
    public static int globalMode;
    // action definitions: {animation, duration}
    public int[][] actionDefs;
    // per action: list of {item, amount, full duration}
    public int[][][] actionRewards;
    public int[] eventPeriods;
    // per event: actions that pause its timer
    public int[][] eventBlockers;
    public int currentAction;
    public int actionTime;
    public int savedAnimation;
    // per event: {elapsed, ready}
    public int[][] eventState;
    public int bubble = 0;
    public int bubbleTimer = 0;
    // upgrade definitions: {type, item, action, icon, text}
    public int[][] upgradeDefs;
    // per upgrade: triples of {kind, value, amount}
    public int[][] upgradeRequirements;
    public boolean[] upgradeOwned;
    public int[] upgradeList;
    public int upgradeCursor;
    public int upgradeCount;
    public int upgradeFilter;
    public static int[] endingItems = {44, 25};
    private static final int[] statKeys = {82, 83, 84, 85};

    /**
     * Handles one frame of the outfit screen. Rows are 0 for the base and 1 to 3 for the parts. Up
     * and down move between rows, and left and right change the choice in the current row.
     */
    public final void updateOutfit(int dt) {
        playerLink.update(dt);
        if (arrowTimer > 0) {
            arrowTimer = Math.max(0, arrowTimer - dt);
            if (0 == arrowTimer) {
                arrowDirection = 0;
            }
        }
        int change = 0;
        if (GameUtil.isKeyPressed(1)) {
            // Adding 4 keeps the result non-negative, because Java's % keeps the sign of the left
            // operand.
            outfitRow = (outfitRow - 1 + 4) % 4;
        } else if (GameUtil.isKeyPressed(6)) {
            outfitRow = (outfitRow + 1) % 4;
        } else if (GameUtil.isKeyPressed(2)) {
            change = -1;
        } else if (GameUtil.isKeyPressed(5)) {
            change = 1;
        }
        // Rows below outfitFirstRow cannot be picked. With outfitFirstRow 1, pressing up on row 1
        // gives 0, which is clamped back to 1. Pressing down on row 3 wraps to 0, which becomes 1.
        outfitRow = Math.max(outfitRow, outfitFirstRow);
        if (0 != change) {
            // For 300 ms drawOutfit shows the pressed image of the arrow for this direction (1 is
            // left, 2 is right).
            arrowTimer = 300;
            arrowDirection = change < 0 ? 1 : 2;
            boolean baseRow = 0 == outfitRow;
            if (baseRow) {
                // The base must be stored before the slots are reset, because stepOutfitSlot reads
                // its choices from animTable[outfitChoice[0]].
                outfitChoice[outfitRow] = (outfitChoice[outfitRow] + change + animTable.length) % animTable.length;
            } else {
                stepOutfitSlot(outfitRow, change);
            }
            int base = outfitChoice[0];
            if (baseRow) {
                // A new base has its own choice lists, so every part slot goes back to its first
                // usable choice.
                for (int slot = 1; slot < 4; slot++) {
                    resetOutfitSlot(slot);
                }
            }
            // The base row writes no sprite part here; only rows 1 to 3 are mapped through
            // slotOrder.
            for (int slot = 1; slot < 4; slot++) {
                int[][] choices = animTable[base][slot];
                playerLink.parts[slotOrder[slot]] = choices[outfitChoice[slot]][0];
            }
            playerLink.refresh(true, 0);
        }
        // Key 8 or key code -6 confirms. Key codes -7 or -8 cancel. Any other input leaves the
        // screen open.
        if (!GameUtil.isKeyPressed(8) && !GameUtil.isKeyCodePressed(-6)) {
            if (GameUtil.isKeyCodePressed(-7) || GameUtil.isKeyCodePressed(-8)) {
                // When the screen is used as a confirmation step, cancelling clears cancelled
                // and moves to state 17 instead of just closing.
                if (isNewGame) {
                    cancelled = false;
                    requestState(17, null);
                    return;
                }
                popAction();
            }
            return;
        }
        // The selection is saved on every confirm. In confirm mode it is not copied to the player
        // here; state 20 is requested instead.
        axisX = outfitChoice[0];
        System.arraycopy(playerLink.parts, 0, savedColumns, 0, playerLink.parts.length);
        if (isNewGame) {
            requestState(20, new int[]{60, 26});
            return;
        }
        System.arraycopy(savedColumns, 0, player.parts, 0, savedColumns.length);
        player.refresh(true, 0);
        popAction();
    }

    /**
     * Draws only the rows from outfitFirstRow down, 22 px apart. The arrow y offset is therefore
     * also measured from outfitFirstRow.
     */
    public final void drawOutfit(PaintContext painter) {
        GameUtil.drawImage(painter, 1285, 160, 120);
        painter.color = 3962282;
        painter.fillRect(72, 44, 177, 156);
        GameUtil.drawImage(painter, 1298, 160, 122);
        GameUtil.drawText(painter, isNewGame ? getString(452) : getString(453), 1, 160, 59, 3, 16777215, 0);
        GameUtil.drawImage(painter, 1332, 214, 131);
        painter.color = 3962282;
        painter.fillRect(194, 97, 40, 68);
        playerLink.draw(painter, playerLink.transform);
        int offset = 0;
        int row = this.outfitFirstRow;
        while (row < 4) {
            GameUtil.drawImage(painter, row != outfitRow ? 65 : 66, 130, 112 + offset);
            int textId = 454 + row;
            // Base choice 0 uses text 454. Any other base uses text 458.
            if (0 == row && 0 != outfitChoice[0]) {
                textId += 4;
            }
            GameUtil.drawText(painter, getString(textId), 1, 130, 112 + offset, 3, 16777215, 0);
            row++;
            offset += 22;
        }
        int arrowY = (outfitRow - this.outfitFirstRow) * 22;
        GameUtil.drawImage(painter, 0 != arrowTimer && 1 == arrowDirection ? 57 : 56, 92, 112 + arrowY);
        GameUtil.drawImage(painter, 0 != arrowTimer && 2 == arrowDirection ? 63 : 62, 167, 112 + arrowY);
    }

    /**
     * Starting at -1 and stepping by +1 gives index 0 on the first try, so the slot lands on the
     * first usable choice.
     */
    private void resetOutfitSlot(int slot) {
        outfitChoice[slot] = -1;
        stepOutfitSlot(slot, 1);
    }

    /**
     * Choices with required item 0 are always usable. Each slot list needs at least one usable
     * choice, or this loop never ends.
     */
    private void stepOutfitSlot(int slot, int change) {
        int[][] choices = animTable[outfitChoice[0]][slot];
        int length = choices.length;
        int[] choice;
        // skip choices whose required item is not owned
        do {
            outfitChoice[slot] = (outfitChoice[slot] + change + length) % length;
            choice = choices[outfitChoice[slot]];
        } while (0 != choice[1] && counters[choice[1]] <= 0);
    }

    /**
     * Stream layout: count (short), then per action two ints {animation, duration} and a reward
     * list. Each reward is item (int), amount (signed byte, -128..127) and full duration (int).
     * Events follow: period (int), blocker list, and rewards of item (int) and amount (byte).
     */
    public final void readEvents(DataInputStream stream) throws IOException {
        actionDefs = new int[stream.readShort()][2];
        actionRewards = new int[actionDefs.length][][];
        for (int action = 0; action < actionDefs.length; action++) {
            for (int k = 0; k < actionDefs[action].length; k++) {
                actionDefs[action][k] = stream.readInt();
            }
            actionRewards[action] = new int[stream.readShort()][3];
            for (int k = 0; k < actionRewards[action].length; k++) {
                actionRewards[action][k][0] = stream.readInt();
                actionRewards[action][k][1] = stream.readByte();
                actionRewards[action][k][2] = stream.readInt();
            }
        }
        eventPeriods = new int[stream.readShort()];
        eventBlockers = new int[eventPeriods.length][];
        eventRewards = new int[eventPeriods.length][][];
        for (int event = 0; event < eventPeriods.length; event++) {
            eventPeriods[event] = stream.readInt();
            eventBlockers[event] = GameUtil.readIntArray(stream);
            eventRewards[event] = new int[stream.readShort()][2];
            for (int k = 0; k < eventRewards[event].length; k++) {
                eventRewards[event][k][0] = stream.readInt();
                eventRewards[event][k][1] = stream.readByte();
            }
        }
        // Loading drops any running action and all event progress.
        currentAction = -1;
        eventState = new int[eventPeriods.length][2];
    }

    /**
     * An event's elapsed time grows only while the current action is not one of its blockers. It
     * fires when the time goes strictly past the period. The time then restarts at 0, so surplus
     * ticks are lost. The ready flag stays set until resetEvents clears it.
     */
    public final void updateActions(int dt) {
        int ticks = (int) scaleTime(dt);
        for (int event = 0; event < eventState.length; event++) {
            if (!isEventBlocked(event, currentAction)) {
                eventState[event][0] += ticks;
            }
            if (eventState[event][0] > eventPeriods[event]) {
                eventState[event][0] = 0;
                eventState[event][1] = 1;
                int[][] rewards = eventRewards[event];
                for (int k = 0; k < rewards.length; k++) {
                    adjustStat(rewards[k][0], rewards[k][1]);
                }
            }
        }
        if (-1 != currentAction) {
            actionTime += ticks;
            // Actions with duration 0 run until finishAction or startAction is called.
            if (isTimedAction(currentAction) && actionTime > actionDefs[currentAction][1]) {
                finishAction();
            }
        }
        // Actions 0 and 2 show a thought bubble that changes every 1200 ms. They also call sound
        // 18 on every update.
        if (0 == currentAction || 2 == currentAction) {
            bubbleTimer += dt;
            if (bubbleTimer > 1200) {
                bubble = pickWish(true);
                bubbleTimer = 0;
            }
            GameUtil.playSound(18);
        }
    }

    public final void drawBubble(PaintContext painter) {
        if ((0 == currentAction || 2 == currentAction) && -1 != bubble) {
            player.getPosition(scratchPos, 1);
            resetClip(painter);
            GameUtil.drawImage(painter, thoughtSpriteFor(bubble), scratchPos[0], scratchPos[1]);
            setViewClip(painter);
        }
    }

    /**
     * The previous action is finished first. That pays its rewards and restores its saved
     * animation, so savedAnimation records the player's own animation and not the old action's.
     */
    public final void startAction(int action) {
        finishAction();
        this.currentAction = action;
        actionTime = 0;
        savedAnimation = player.animation;
        int animation = actionDefs[this.currentAction][0];
        if (0 != animation) {
            player.setAnimation(animation);
            if (isActionTimed()) {
                // The animation is looped a whole number of times to fill the duration. For
                // example, 3000 / 1000 gives 3 loops, and 2500 / 1000 also gives 2 loops because
                // the division truncates.
                player.setValue(1, actionDefs[this.currentAction][1] / player.getAnimationLength(animation));
            }
        }
        if (0 == this.currentAction || 2 == this.currentAction) {
            // -1 hides the bubble until the first 1200 ms have passed.
            bubble = -1;
            bubbleTimer = 0;
        }
    }

    /**
     * Does nothing without a running action. This is what lets startAction call it
     * unconditionally.
     */
    public final void finishAction() {
        if (-1 == currentAction) {
            return;
        }
        player.setValue(1, 1);
        // Events blocked by this action lose their elapsed time and ready flag when it ends.
        resetEvents(currentAction);
        int[][] rewards = actionRewards[currentAction];
        for (int k = 0; k < rewards.length; k++) {
            int amount = rewards[k][1];
            // rewards of timed actions scale with the time spent
            if (0 != rewards[k][2]) {
                // Integer math truncates. For example, amount 10 with 1500 of 3000 ticks gives 5,
                // and 10 with 299 of 3000 gives 0.
                amount = amount * actionTime / rewards[k][2];
            }
            adjustStat(rewards[k][0], amount);
        }
        player.setAnimation(savedAnimation);
        // Cleared last, because resetEvents and the reward lookup above still use the finished
        // action.
        currentAction = -1;
    }

    public final void resetEvents(int action) {
        for (int event = 0; event < eventState.length; event++) {
            if (isEventBlocked(event, action)) {
                eventState[event][0] = 0;
                eventState[event][1] = 0;
            }
        }
    }

    public final boolean isTimedAction(int action) {
        if (-1 == action) {
            return false;
        }
        if (0 != actionDefs[action][1]) {
            return true;
        }
        return false;
    }

    public final boolean isActionTimed() {
        return isTimedAction(currentAction);
    }

    /**
     * True when any event that this action blocks has fired since it was last reset.
     */
    public final boolean isEventReady(int action) {
        for (int event = 0; event < eventState.length; event++) {
            if (isEventBlocked(event, action) && 1 == eventState[event][1]) {
                return true;
            }
        }
        return false;
    }

    public final boolean isEventBlocked(int event, int action) {
        int[] blockers = eventBlockers[event];
        for (int k = 0; k < blockers.length; k++) {
            if (action == blockers[k]) {
                return true;
            }
        }
        return false;
    }

    public final void readUpgrades(DataInputStream stream) throws IOException {
        upgradeDefs = new int[stream.readShort()][5];
        upgradeRequirements = new int[upgradeDefs.length][];
        upgradeOwned = new boolean[upgradeDefs.length];
        upgradeList = new int[upgradeDefs.length];
        for (int upgrade = 0; upgrade < upgradeDefs.length; upgrade++) {
            upgradeDefs[upgrade][0] = stream.readInt();
            upgradeDefs[upgrade][1] = stream.readInt();
            upgradeDefs[upgrade][2] = stream.readInt();
            upgradeDefs[upgrade][3] = stream.readShort();
            upgradeDefs[upgrade][4] = stream.readInt();
            // Requirements are stored flat as triples. Kind 0 reads only an upgrade index, and
            // kind 1 reads item and amount. Other kinds read nothing more and keep zeros.
            upgradeRequirements[upgrade] = new int[stream.readShort() * 3];
            for (int k = 0; k < upgradeRequirements[upgrade].length; k += 3) {
                upgradeRequirements[upgrade][k + 0] = stream.readInt();
                switch (upgradeRequirements[upgrade][k + 0]) {
                    case 0:
                        upgradeRequirements[upgrade][k + 1] = stream.readInt();
                        break;
                    case 1:
                        upgradeRequirements[upgrade][k + 1] = stream.readInt();
                        upgradeRequirements[upgrade][k + 2] = stream.readInt();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public final void resetShop() {
        for (int upgrade = 0; upgrade < upgradeDefs.length; upgrade++) {
            upgradeOwned[upgrade] = false;
        }
    }

    /**
     * Reads exactly one boolean per definition. The data must have been written against the same
     * number of upgrades.
     */
    public final void loadShopState(DataInputStream stream) throws IOException {
        for (int upgrade = 0; upgrade < upgradeDefs.length; upgrade++) {
            upgradeOwned[upgrade] = stream.readBoolean();
        }
    }

    public final void saveShopState(DataOutputStream stream) throws IOException {
        for (int upgrade = 0; upgrade < upgradeDefs.length; upgrade++) {
            stream.writeBoolean(upgradeOwned[upgrade]);
        }
    }

    /**
     * applyingUpgrades is true only while the messages for owned upgrades are replayed, so
     * handlers can tell a replay from a purchase.
     */
    public final void applyUpgrades() {
        applyingUpgrades = true;
        for (int upgrade = 0; upgrade < upgradeDefs.length; upgrade++) {
            if (upgradeOwned[upgrade]) {
                isAreaClear(-1, 45, upgrade, 0);
            }
        }
        applyingUpgrades = false;
    }

    public final boolean isUpgradeOwned(int upgrade) {
        return upgradeOwned[upgrade];
    }

    public final void buyUpgrade(int upgrade) {
        if (upgradeOwned[upgrade]) {
            return;
        }
        // The cost is taken before the type is checked, so every branch below is paid for.
        payUpgrade(upgrade);
        int type = upgradeDefs[upgrade][0];
        if (isItemType(type)) {
            adjustStat(upgradeDefs[upgrade][1], 1);
            upgradeOwned[upgrade] = true;
            return;
        }
        // Type 6 gives its item but is never marked owned, so it stays on offer and can be bought
        // again.
        if (6 == type) {
            adjustStat(upgradeDefs[upgrade][1], 1);
            return;
        }
        // only one upgrade of each type is active at a time
        for (int other = 0; other < upgradeDefs.length; other++) {
            if (upgradeDefs[other][0] == upgradeDefs[upgrade][0]) {
                upgradeOwned[other] = false;
            }
        }
        upgradeOwned[upgrade] = true;
        isAreaClear(-1, 45, upgrade, 0);
    }

    public final void payUpgrade(int upgrade) {
        int[] requirements = upgradeRequirements[upgrade];
        for (int k = 0; k < requirements.length; k += 3) {
            if (1 == requirements[k + 0]) {
                adjustStat(requirements[k + 1], -requirements[k + 2]);
            }
        }
    }

    public final boolean canAffordUpgrade(int upgrade) {
        return meetsRequirements(upgrade, 1);
    }

    public final boolean isUpgradeAvailable(int upgrade) {
        if (upgradeOwned[upgrade]) {
            return false;
        }
        return meetsRequirements(upgrade, 0);
    }

    /**
     * Returns the highest owned index of the type, or -1 when none is owned. Within a type a
     * higher index counts as a later tier.
     */
    public final int ownedUpgradeOfType(int type) {
        int found = -1;
        for (int upgrade = 0; upgrade < upgradeDefs.length; upgrade++) {
            if (type == upgradeDefs[upgrade][0] && upgradeOwned[upgrade]) {
                found = upgrade;
            }
        }
        return found;
    }

    // kind 0: prerequisite upgrade, kind 1: item cost
    public final boolean meetsRequirements(int upgrade, int kind) {
        int[] requirements = upgradeRequirements[upgrade];
        for (int k = 0; k < requirements.length; k += 3) {
            if (kind == requirements[k + 0]) {
                switch (kind) {
                    case 0:
                        {
                            int required = requirements[k + 1];
                            // A prerequisite counts as met when an upgrade of the same type at or
                            // above the required index is owned. With none owned, -1 fails.
                            if (ownedUpgradeOfType(upgradeDefs[required][0]) < required) {
                                return false;
                            }
                            break;
                        }
                    case 1:
                        if (counters[requirements[k + 1]] < requirements[k + 2]) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return true;
    }

    public final boolean isItemType(int type) {
        if (7 != type && 8 != type) {
            return false;
        }
        return true;
    }

    public final void openReward(int filter) {
        filterUpgrades(filter);
        setSoftKeys(-1, -1);
    }

    public final boolean filterUpgrades(int upgradeFilter) {
        this.upgradeFilter = upgradeFilter;
        upgradeCount = 0;
        for (int upgrade = 0; upgrade < upgradeDefs.length; upgrade++) {
            switch (this.upgradeFilter) {
                case 0:
                    // Filter 0 lists only tiers above the owned one of each type other than 6, 7
                    // and 8. The break goes on to the availability check, and the continue skips
                    // the upgrade.
                    if (6 != upgradeDefs[upgrade][0] && !isItemType(upgradeDefs[upgrade][0])
                            && ownedUpgradeOfType(upgradeDefs[upgrade][0]) < upgrade) {
                        break;
                    }
                    continue;
                case 1:
                    if (6 != upgradeDefs[upgrade][0]) {
                        continue;
                    }
                    break;
                case 2:
                    if (7 != upgradeDefs[upgrade][0]) {
                        continue;
                    }
                    break;
                case 3:
                    if (8 != upgradeDefs[upgrade][0]) {
                        continue;
                    }
                    break;
                default:
                    break;
            }
            if (isUpgradeAvailable(upgrade)) {
                upgradeList[upgradeCount] = upgrade;
                upgradeCount++;
            }
        }
        upgradeCursor = 0;
        if (0 != upgradeCount) {
            return true;
        }
        return false;
    }

    public final void updateReward(int dt) {
        if (GameUtil.isKeyPressed(-7)) {
            popAction();
        } else if (GameUtil.isKeyPressed(6)) {
            // Moving past either end stops at the end; it does not wrap.
            upgradeCursor = Math.min(upgradeCursor + 1, upgradeCount - 1);
            GameUtil.clearKeys();
        } else if (GameUtil.isKeyPressed(1)) {
            upgradeCursor = Math.max(upgradeCursor - 1, 0);
            GameUtil.clearKeys();
        }
        if (GameUtil.isKeyPressed(8) && canAffordUpgrade(upgradeList[upgradeCursor])) {
            switch (upgradeFilter) {
                case 0:
                    buyUpgrade(upgradeList[upgradeCursor]);
                    popAction();
                    return;
                // Type 6 stays on offer after buying, so the list is not rebuilt.
                case 1:
                    buyUpgrade(upgradeList[upgradeCursor]);
                    return;
                case 2:
                case 3:
                    buyUpgrade(upgradeList[upgradeCursor]);
                    // A bought item upgrade drops out of the list. The list is rebuilt, and the
                    // screen closes once nothing is left.
                    if (!filterUpgrades(upgradeFilter)) {
                        popAction();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void paintReward(PaintContext painter) {
        painter.color = 15126860;
        painter.fillRect(82, 15, 155, 184);
        GameUtil.drawImage(painter, 1262, 159, 107);
        if (0 == upgradeCount) {
            return;
        }
        int icon = 0;
        int textId = 0;
        // At most three reward icons are shown; any more are skipped.
        int[][] rewards = new int[3][2];
        int rewardCount = 0;
        int[] def = upgradeDefs[upgradeList[upgradeCursor]];
        switch (upgradeFilter) {
            case 0:
                icon = def[3];
                textId = def[4];
                // A value of -1 means no linked action. Only rewards with a positive amount are
                // shown.
                if (-1 != def[2]) {
                    int[][] actionReward = actionRewards[def[2]];
                    for (int k = 0; k < actionReward.length; k++) {
                        if (actionReward[k][1] > 0 && rewards.length != rewardCount) {
                            rewards[rewardCount][0] = actionReward[k][0];
                            rewards[rewardCount][1] = actionReward[k][1];
                            rewardCount++;
                        }
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
                {
                    int[] item = itemDefs[def[1]];
                    icon = item[3];
                    textId = item[1];
                    int[][] effects = frames[def[1]];
                    for (int k = 0; k < effects.length; k++) {
                        if (rewards.length != rewardCount) {
                            rewards[rewardCount][0] = effects[k][0];
                            rewards[rewardCount][1] = effects[k][1];
                            rewardCount++;
                        }
                    }
                    break;
                }
            default:
                break;
        }
        GameUtil.drawImage(painter, 1119, 102, 64);
        GameUtil.drawImage(painter, icon, 102, 64);
        GameUtil.drawImage(painter, 1256, 102, 64);
        if (1 == upgradeFilter) {
            GameUtil.drawText(painter, GameUtil.wrapText(getString(textId), 1, 96), 1, 170, 35, 3, 16777215, 0);
        }
        GameUtil.drawText(painter, getString(438), 1, 168, 53, 3, 16777215, 0);
        int rewardX = 0;
        for (int k = 0; k < rewardCount; k++) {
            GameUtil.drawImage(painter, itemDefs[rewards[k][0]][3], 135 + rewardX, 68);
            GameUtil.drawText(painter, new StringBuffer().append("+").append(rewards[k][1]).toString(), 1, 135 + rewardX, 82, 3, 4865560);
            rewardX += 33;
        }
        GameUtil.drawText(painter, getString(1 == upgradeFilter ? 440 : 439), 1, 149, 93, 3, 16777215, 0);
        int[] requirements = upgradeRequirements[upgradeList[upgradeCursor]];
        int costX = 0;
        for (int k = 0; k < requirements.length; k += 3) {
            if (1 == requirements[k + 0]) {
                int[] costItem = itemDefs[requirements[k + 1]];
                GameUtil.drawImage(painter, 1119, 104 + costX, 116);
                GameUtil.drawImage(painter, costItem[3], 104 + costX, 116);
                // The owned count is capped at the cost, so the display never reads more than
                // "needed / needed".
                GameUtil.drawText(painter, new StringBuffer().append("").append(Math.min(counters[requirements[k + 1]], requirements[k + 2])).append(" / ")
                        .append(requirements[k + 2]).toString(), 1, 104 + costX, 147, 3, 4865560);
                if (0 != costX) {
                    GameUtil.drawOutlinedText(painter, "+", 1, 127 + costX - 47, 114, 3, 16777215, 0);
                }
                costX += 47;
            }
        }
        // Needs at least two entries so the divisor count - 1 is not 0. For example, cursor 2 of 5
        // puts the thumb at 49 + 202 / 4 = 99.
        if (upgradeCount > 1) {
            GameUtil.drawImage(painter, 1251, 227, 99);
            GameUtil.drawImage(painter, 1249, 227, 49 + upgradeCursor * 101 / (upgradeCount - 1));
        }
        painter.color = 13416257;
        painter.fillRect(94, 162, 123, 29);
        GameUtil.drawImage(painter, 70, 159, 176);
        GameUtil.drawText(painter, GameUtil.wrapText(getString(441), 1, 119), 1, 155, 175, 3, 4734489);
        GameUtil.drawImage(painter, 1257, 295, 231);
        GameUtil.drawText(painter, getString(13), 1, 295, 231, 3, 4734489);
    }

    public final void closeReward() {
        clearSoftKeys();
    }

    public final void enterEnding() {
        resetLevel();
        resetProgress();
        super.fadeState = 2;
        GameUtil.openLayer(0);
        GameUtil.setScroll(false, 0, 0);
        endingCursor = 0;
        setSoftKeys(-1, -1);
        GameUtil.clearKeys();
        GameUtil.playSound(12);
    }

    public final void exitEnding() {
        clearSoftKeys();
        GameUtil.closeLayer(0);
        GameUtil.setScroll(false, 0, 0);
    }

    public final void updateEnding(int dt) {
        // Input is ignored and cleared while fading, so presses made during the fade do not carry
        // over.
        if (0 != super.fadeState) {
            GameUtil.clearKeys();
            return;
        }
        if (!GameUtil.isKeyPressed(1) && !GameUtil.isKeyPressed(6)) {
            if (GameUtil.isActionPressed(8)) {
                popAction();
                switch (endingItems[endingCursor]) {
                    case 25:
                        requestState(17, null);
                        break;
                    case 44:
                        continueGame();
                        return;
                    default:
                        break;
                }
            }
            return;
        }
        // Up and down both advance by one; with two entries either key switches the choice.
        endingCursor = (endingCursor + 1) % endingItems.length;
    }

    public final void drawEnding(PaintContext painter) {
        painter.color = 0;
        painter.fillRect(0, 0, 320, 240);
        GameUtil.drawText(painter, getString(76), 1, 160, 13, 3, 16777215);
        GameUtil.drawImage(painter, 40, 160, 101);
        GameUtil.drawText(painter, GameUtil.wrapText(getString(endReason), 1, 151), 1, 160, 171, 3, 0);
        for (int item = 0; item < endingItems.length; item++) {
            GameUtil.drawImage(painter, item == endingCursor ? 1329 : 1328, 160, 209 + item * 18);
            GameUtil.drawText(painter, getString(endingItems[item]), 1, 160, 209 + item * 18, 3, 16777215, 0);
        }
    }

    public final void enterStats() {
        GameUtil.openLayer(8);
        GameUtil.setTransition(false, 0, 0);
        setSoftkeys(6, -1);
        GameUtil.playSound(11);
    }

    public final void exitStats() {
        clearSoftKeys();
        GameUtil.closeLayer(8);
        GameUtil.setTransition(false, 0, 0);
    }

    public final void updateStats(int dt) {
        if (GameUtil.isKeyPressed(8) || GameUtil.isKeyCodePressed(-6)) {
            requestState(17, null);
        }
    }

    public final void drawStats(PaintContext painter) {
        GameUtil.drawImage(painter, 1285, 160, 120);
        GameUtil.drawImage(painter, 71, 160, 17);
        GameUtil.drawText(painter, getString(80), 1, 160, 17, 3, 16777215, 0);
        painter.color = 3962282;
        painter.fillRect(85, 115, 148, 105);
        GameUtil.drawImage(painter, 84, 159, 167);
        GameUtil.drawText(painter, getString(81), 1, 158, 136, 33, 16777215, 0);
        // The fill scales a 121 px bar. For example, 50 percent gives 60 px.
        drawBar(painter, 158, 141, 98, 137, 121 * averageNeedLevel() / 100, 8, 1239, iconForValue(rank));
        for (int row = 0; row < statKeys.length; row++) {
            int rowY = row * 15;
            GameUtil.drawText(painter, getString(statKeys[row]), 1, 91, 153 + rowY, 20, 16777215, 0);
            textBuffer.setLength(0);
            switch (statKeys[row]) {
                case 82:
                    {
                        // days played
                        textBuffer.append((int) (1L + getCurrentTime() / 86400000L));
                        break;
                    }
                case 83:
                    {
                        textBuffer.append(statCount);
                        break;
                    }
                case 84:
                    {
                        textBuffer.append(statTotal);
                        break;
                    }
                case 85:
                    {
                        textBuffer.append(averageValue);
                        break;
                    }
                default:
                    break;
            }
            GameUtil.drawOutlinedText(painter, textBuffer.toString(), 1, 226, 153 + rowY, 24, 16777215, 0);
        }
    }
