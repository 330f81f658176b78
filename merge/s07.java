	// ==== piece 07 (GameState.7.java) ====
    public int mode;
    public int[][] gridData;
    public int[][] layout;
    public int rows;
    public int columns;
    public int[][] cells;
    public int[][] mapData;
    private Vector pending;
    public static int[][] sharedTable;
    public int boundsRight;
    public int boundsBottom;
    public int scale = 1;
    public boolean busy;
    public int targetX;
    public int targetY;
    public int targetWidth;
    public int targetHeight;
    public Sprite focusActor;
    public Vector actors = new Vector<>();
    public Vector effects;
    public boolean enabled = true;
    public int pendingMessage = -1;
    public int messageX;
    public int messageY;
    public int elapsed = 0;
    public int ticks = 0;
    // mood sprites per character, from low to high average need level
    public static final int[][] MOOD_SPRITES = {{995, 997, 993}, {1003, 1000, 1001}};
    public static final short[] PORTRAIT_SPRITES = {106, 104};
    public int[][] levelParams;
    public int[][] levelResources;
    public int[] levelValues;
    public int[] levelNameIds;
    public int[] levelDescriptionIds;
    public int hudToggle;
    public int hudMode;
    public int previousHudMode;
    public int thoughtSprite;
    public int thoughtTimer;
    private short[][][][] animationTable;
    public int gameOverState;
    public int scoreCount = 0;

    public final void updateNeeds(int delta) {
        for (int need = 0; need < needStates.length; need++) {
            int interval = grid[need][4];
            // An interval of 0 marks a need that never decays.
            if (0 != interval) {
                int[] state = needStates[need];
                state[1] = (int) (state[1] + scaleTime(delta));
                // The check is strictly greater than the interval, and the counter restarts at 0
                // rather than keeping the overshoot. Decay therefore happens at most once per
                // call, whatever delta is.
                if (needStates[need][1] > interval) {
                    needStates[need][1] = 0;
                    changeNeed(need, -grid[need][3]);
                }
            }
        }
        // While asleep, decay still runs but the game-over, critical-deadline and reminder checks
        // are skipped.
        if (isAsleep()) {
            return;
        }
        // The gameOverState test keeps finishGame from being called again on later ticks once the
        // game is over.
        if (0 == needStates[2][0] && -1 == gameOverState) {
            player.stop();
            finishGame(2);
        }
        if (7 >= needStates[1][0] && -1 == gameOverState) {
            // -1 means no deadline is running. The deadline is set and the event scheduled only
            // once per low spell, and both are cleared again in changeNeed when need 1 rises.
            if (-1L == criticalDeadline) {
                criticalDeadline = getCurrentTime() + 21600000L;
                queueAction(8, (Object) new int[]{0, 450, 6, -1});
            } else if (criticalDeadline <= getCurrentTime()) {
                endReason = 77;
                player.startTimer(2000);
            }
        }
        reminderTimer -= delta;
        if (reminderTimer < 0 && player.getMode() == 1) {
            int reminded = 0;
            for (int need = 0; need < needStates.length; need++) {
                int noticeShown = 0;
                for (int k = 0; k < needMessages[need].length; k++) {
                    if (isSlotActive(needMessages[need][k])) {
                        noticeShown = 1;
                        break;
                    }
                }
                // A low notice is suppressed when any notice of that need is already active.
                if (needStates[need][0] < 25 && noticeShown == 0) {
                    activateSlot(needMessages[need][2]);
                    reminded = 1;
                }
            }
            // The reminder timer is rearmed only when a notice was actually shown. Otherwise it
            // stays negative and the check runs again on every call.
            if (reminded != 0) {
                player.playAnimation(12);
                reminderTimer = 120000;
            }
        }
    }

    public final byte averageNeedLevel() {
        int sum = 0;
        for (int need = 0; need < needStates.length; need++) {
            sum += needStates[need][0];
        }
        // Integer average of all need levels. It fits in a byte because each level is within
        // 0..100.
        return (byte) (sum / needStates.length);
    }

    public final int moodSprite() {
        // Dividing by 101 keeps the index below the array length even at level 100. With three
        // sprites, an average of 0..33 gives index 0, 34..67 gives 1 and 68..100 gives 2.
        int index = MOOD_SPRITES[axisX].length * averageNeedLevel() / 101;
        return MOOD_SPRITES[axisX][index];
    }

    public final short portraitSprite() {
        return PORTRAIT_SPRITES[axisX];
    }

    public final short needIcon(int need) {
        return (short) grid[need][1];
    }

    public final int nameIdAt(int need) {
        return grid[need][0];
    }

    public final int needLevel(int need) {
        return needStates[need][0];
    }

    public final int changeNeed(int need, int amount) {
        int before = needStates[need][0];
        // The level is clamped to 0..100 before the change is measured. The returned change and
        // the notice threshold therefore reflect what was actually applied: 90 + 30 gives a change
        // of 10 and no notice.
        needStates[need][0] = (byte) Math.max(0, Math.min(needStates[need][0] + amount, 100));
        int change = needStates[need][0] - before;
        int notice = 0;
        if (change > 0) {
            needStates[need][1] = 0;
            notice = needMessages[need][0];
        } else if (change < 0) {
            notice = needMessages[need][1];
        }
        // A notice appears only for a single change of at least 20. Gradual decay of a few points
        // at a time never triggers the rise or drop notice.
        if (Math.abs(change) >= 20) {
            activateSlot(notice);
        }
        // Any rise of need 1 clears the pending deadline, so updateNeeds starts a fresh one the
        // next time the need falls to 7 or below.
        if (1 == need && change > 0) {
            criticalDeadline = -1L;
        }
        return change;
    }

    /**
     * Stream layout: a short count, then for each level the ints type, name id, description id,
     * value and two parameters, followed by a short length and that many data ints.
     */
    public final void readLocations(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        levelParams = new int[count][];
        levelResources = new int[count][];
        levelValues = new int[count];
        levelNameIds = new int[count];
        levelDescriptionIds = new int[count];
        visitedFlags = new boolean[count];
        for (int level = 0; level < count; level++) {
            int type = stream.readInt();
            levelNameIds[level] = stream.readInt();
            levelDescriptionIds[level] = stream.readInt();
            levelValues[level] = stream.readInt();
            levelParams[level] = new int[4];
            // Each level starts screen 47 + type. The remaining parameters are passed as that
            // screen's arguments: the level index followed by two ints from the stream.
            levelParams[level][0] = 47 + type;
            levelParams[level][1] = level;
            levelParams[level][2] = stream.readInt();
            levelParams[level][3] = stream.readInt();
            levelResources[level] = new int[stream.readShort()];
            for (int k = 0; k < levelResources[level].length; k++) {
                levelResources[level][k] = stream.readInt();
            }
        }
    }

    public final void resetProgress() {
        levelIndex = 0;
    }

    public final void loadHudState(DataInputStream stream) throws IOException {
        // Progress is a single byte holding the current level.
        levelIndex = stream.readByte();
    }

    public final void saveHudState(DataOutputStream stream) throws IOException {
        stream.writeByte(levelIndex);
    }

    public final void continueGame() {
        startCurrentLevel();
    }

    public final void startCurrentLevel() {
        startLevel(levelIndex);
    }

    public final void startLevel(int level) {
        levelIndex = (byte) level;
        // A level index past the last defined level opens screen 17 instead.
        if (levelIndex >= levelParams.length) {
            requestState(17, null);
            return;
        }
        int[] params;
        int screen = (params = levelParams[levelIndex])[0];
        int[] args = new int[params.length - 1];
        System.arraycopy(params, 1, args, 0, args.length);
        requestState(screen, args);
    }

    public final void endGame() {
        resetState();
        resetBonus();
    }

    public final String levelName(int level) {
        return getString(levelNameIds[level]);
    }

    public final String levelDescription(int level) {
        return getString(levelDescriptionIds[level]);
    }

    public final void openMainMenu() {
        openMenu(mainMenu);
        menuMode = 2;
    }

    public final void closeMenu() {
        popMenu();
    }

    public final void updateMenuMusic() {
        if (menuMode == 1 && !paused2 && !GameUtil.isMusicPlaying(0)) {
            GameUtil.playMusic(0);
        }
    }

    public final void handleMenuInput() {
        updateMenuMusic();
        if (menuItems.size() == 0) {
            return;
        }
        int[] items = (int[]) menuItems.peek();
        if (null == items) {
            return;
        }
        // Back prefers resume (23), then exit (22), then the back item (26). Back is also accepted
        // when soft key 1 is set to 13, even without a 26 item.
        if (GameUtil.isKeyPressed(-8)) {
            if (hasMenuItem(23)) {
                selectMenuItem(23);
            } else if (hasMenuItem(22)) {
                selectMenuItem(22);
            } else if (hasMenuItem(26) || softKeys[1] == 13) {
                selectMenuItem(26);
            }
        } else if (!showingPauseText) {
            if (GameUtil.isKeyTapped(-7)) {
                if (softKeys[1] == 13) {
                    selectMenuItem(26);
                }
            } else if (GameUtil.isActionPressed(1)) {
                menuSelection--;
            } else if (GameUtil.isKeyPressed(6)) {
                menuSelection++;
            } else if (GameUtil.isActionPressed(8) || GameUtil.isKeyPressed(-6) && softKeys[0] == 6) {
                if (menuStack.peek() == languageMenu) {
                    // The language menu is popped even when setLanguage throws, so a failed switch
                    // cannot trap the user in it.
                    try {
                        loadLanguage(menuSelection);
                    } catch (Exception ignored) {}
                    popMenu();
                } else {
                    selectMenuItem(items[menuSelection]);
                }
            }
        }
        // The selection is clamped after every input, and also after a push or pop, so it always
        // indexes the top menu's visible items.
        if (menuItems.size() > 0) {
            int[] current = (int[]) menuItems.peek();
            menuSelection = Math.max(0, menuSelection);
            menuSelection = Math.min(menuSelection, current.length - 1);
        }
    }

    public final void drawMainMenu(PaintContext graphics) {
        if (menuMode == 2) {
            menuMode = 1;
        }
        GameUtil.drawImage(graphics, languageFontSizes[GameUtil.languageIndex], 160, 120);
        drawMenu(graphics);
    }

    public final void drawMenu(PaintContext graphics) {
        int[] area = mainMenu == menuStack.peek() ? MAIN_MENU_AREA : MENU_AREA;
        graphics.color = 3962282;
        graphics.fillRect(110, 106, 106, 114);
        GameUtil.drawSprite(graphics, 1316, 163, 106);
        if (mainMenu != menuStack.peek()) {
            GameUtil.drawText(graphics, getString(24), 1, 159, 117, 3, 16777215, 0);
        }
        int[] items = (int[]) menuItems.peek();
        // area[0] is the height and area[1] the top of the menu box. Rows are 18 pixels apart and
        // centred: seven main-menu items give (114 - 126) / 2 = -6, so the first row is drawn at y
        // 110.
        int offset = (area[0] - items.length * 18) / 2;
        for (int index = 0; index < items.length; index++) {
            int y = area[1] + offset + index * 18;
            GameUtil.drawSprite(graphics, 1326, 163, y);
            if (index == menuSelection) {
                GameUtil.drawSprite(graphics, 1327, 163, y);
            }
            GameUtil.drawText(graphics, menuItemText(index), 1, 163, y + 1, 3, 16777215, 0);
        }
    }

    public final String menuItemText(int index) {
        if (languageMenu != menuStack.peek()) {
            return getString(((int[]) menuItems.peek())[index]);
        }
        return languageNames[index];
    }

    public final void updateToggleItems() {
        int musicFrom = 0;
        int musicTo = 0;
        // 27 is the item shown while music is on and 28 while it is off. Whichever one is
        // currently shown is swapped for the one matching the setting.
        if (!GameUtil.isMusicEnabled()) {
            musicFrom = 27;
            musicTo = 28;
        }
        if (GameUtil.isMusicEnabled()) {
            musicFrom = 28;
            musicTo = 27;
        }
        replaceInMenus(musicFrom, musicTo);
        // pushMenu stacks a filtered copy of each menu. The toggle item must therefore be replaced
        // both in the stacked copies and in optionsMenu itself, so the next push shows the current
        // state too.
        replaceItem(musicFrom, musicTo, optionsMenu);
        int vibrationFrom = 0;
        int vibrationTo = 0;
        if (!GameUtil.isVibrationEnabled()) {
            vibrationFrom = 29;
            vibrationTo = 30;
        }
        if (GameUtil.isVibrationEnabled()) {
            vibrationFrom = 30;
            vibrationTo = 29;
        }
        replaceInMenus(vibrationFrom, vibrationTo);
        replaceItem(vibrationFrom, vibrationTo, optionsMenu);
    }

    public final boolean isItemVisible(int item) {
        switch (item) {
            case 34:
                return hasSavedGame();
            case 39:
                if (0 != moreGamesMode) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    public final boolean hasMenuItem(int item) {
        int[] items = (int[]) menuItems.peek();
        for (int index = 0; index < items.length; index++) {
            if (items[index] == item) {
                return true;
            }
        }
        return false;
    }

    public final void selectMenuItem(int item) {
        switch (item) {
            case 22:
                if (paused2) {
                    pushMenu(exitConfirmMenu);
                    return;
                }
                requestState(19, new int[]{49, 50, item});
                return;
            case 23:
                // 23 (resume) and 43 (inventory) fall through to the shared tail below, which
                // clears input and resumes. Every other item returns on its own.
                break;
            case 24:
                pushMenu(optionsMenu);
                updateToggleItems();
                return;
            case 25:
                pushMenu(leaveConfirmMenu);
                return;
            case 26:
                GameUtil.clearInput();
                // Back does nothing on the main menu because there is nothing below it to return
                // to.
                if (mainMenu == menuStack.peek()) {
                    return;
                }
                if (pauseMenuItems == menuStack.peek()) {
                    pauseGame();
                    return;
                }
                popMenu();
                return;
            case 27:
            case 28:
                GameUtil.toggleMusic();
                updateToggleItems();
                if (GameUtil.isMusicEnabled()) {
                    // Track 0 plays in menus and track 4 in play.
                    if (!paused2) {
                        GameUtil.playMusic(0);
                        return;
                    }
                    GameUtil.playMusic(4);
                    return;
                }
                return;
            case 29:
            case 30:
                GameUtil.toggleVibration();
                updateToggleItems();
                if (GameUtil.isVibrationEnabled()) {
                    GameUtil.vibrate(500);
                }
                GameUtil.commitOptions();
                return;
            case 31:
                if (paused2) {
                    showingPauseText = true;
                    showHelp(31, 46);
                    return;
                }
                requestState(19, new int[]{31, 46});
                return;
            case 32:
                requestState(19, new int[]{32, 47});
                return;
            case 34:
                startCurrentLevel();
                return;
            case 35:
                if (hasSavedGame()) {
                    requestState(19, new int[]{49, 51, item});
                    return;
                }
                newGame();
                return;
            case 36:
                if (paused2) {
                    pushMenu(restartConfirmMenu);
                    return;
                }
                return;
            case 39:
                if (2 != moreGamesMode) {
                    requestState(19, new int[]{39, 48});
                    return;
                }
                requestState(19, new int[]{39, 54, item});
                return;
            case 40:
                pauseGame();
                requestState(17, null);
                // The saved selections are reset so that menus reopen on their first item after
                // leaving.
                resetSavedSelections();
                return;
            case 41:
                GameUtil.exitApp();
                return;
            case 42:
                {
                    pauseGame();
                    restoreSoftKeys();
                    startLevel(levelIndex);
                    resetSavedSelections();
                    return;
                }
            case 43:
                openInventory();
                break;
            case 45:
                pushMenu(languageMenu);
                updateToggleItems();
                return;
            default:
                return;
        }
        GameUtil.clearInput();
        pauseGame();
    }

    public final void newGame() {
        endGame();
        requestState(25, null);
    }

    public final void replaceInMenus(int from, int to) {
        for (int depth = 0; depth < menuItems.size(); depth++) {
            replaceItem(from, to, (int[]) menuItems.elementAt(depth));
        }
    }

    public final void replaceItem(int from, int to, int[] items) {
        for (int index = 0; index < items.length; index++) {
            if (items[index] == from) {
                items[index] = to;
            }
        }
    }

    // counts the visible items and, when target is given, copies them into it
    public final int collectVisibleItems(int[] items, int[] target) {
        int count = 0;
        for (int index = 0; index < items.length; index++) {
            if (isItemVisible(items[index])) {
                if (target != null) {
                    target[count] = items[index];
                }
                count++;
            }
        }
        return count;
    }

    public final void resetSavedSelections() {
        for (int depth = 0; depth < savedSelections.size(); depth++) {
            savedSelections.setElementAt(new Integer(0), depth);
        }
    }

    public final void openMenu(int[] items) {
        menuItems.removeAllElements();
        savedSelections.setSize(5);
        for (int depth = 0; depth < savedSelections.size(); depth++) {
            if (null == savedSelections.elementAt(depth)) {
                savedSelections.setElementAt(new Integer(0), depth);
            }
        }
        pushMenu(items);
        activeList = null;
    }

    public final void pushMenu(int[] items) {
        // savedSelections has one slot per stack depth. Slot k holds the selection of the menu
        // that is on top while k menus are stacked. A push saves the covered menu at the current
        // size and then reads the slot one higher, and a pop does the reverse. With the size of 5
        // set in openMenu, the stack can hold at most four menus: a fifth push would read slot 5
        // and fail.
        savedSelections.setElementAt(new Integer(menuSelection), menuItems.size());
        // The first pass only counts visible items to size the array, and the second fills it.
        int[] visible = new int[collectVisibleItems(items, null)];
        collectVisibleItems(items, visible);
        menuItems.push(visible);
        menuStack.push(items);
        menuSelection = (Integer) savedSelections.elementAt(menuItems.size());
        // In the language menu the selection index is the language number itself.
        if (items == languageMenu) {
            menuSelection = GameUtil.languageIndex;
        }
        // These menus always open on their first item, overriding the saved selection.
        // DEFAULT_SELECTIONS is indexed in parallel with MENUS_WITH_DEFAULT_SELECTION, so both
        // arrays must keep the same length and order.
        for (int k = 0; k < MENUS_WITH_DEFAULT_SELECTION.length; k++) {
            if (items == MENUS_WITH_DEFAULT_SELECTION[k]) {
                menuSelection = DEFAULT_SELECTIONS[k];
                break;
            }
        }
        // The main menu sets its own soft keys, and popMenu restores the previous ones when it
        // leaves.
        if (mainMenu == items) {
            setSoftKeys(6, 13);
        }
        if (restartConfirmMenu == items) {
            queueText(getString(52));
        }
        if (leaveConfirmMenu == items) {
            queueText(getString(53));
        }
        if (exitConfirmMenu == items) {
            queueText(getString(50));
        }
    }

    public final void popMenu() {
        savedSelections.setElementAt(new Integer(menuSelection), menuItems.size());
        int[] items = (int[]) menuStack.peek();
        if (mainMenu == items) {
            restoreSoftKeys();
        }
        menuItems.pop();
        menuStack.pop();
        menuSelection = (Integer) savedSelections.elementAt(menuItems.size());
        activeList = null;
    }

    public final void resetHud() {
        hudToggle = 0;
        hudMode = hudToggle;
        previousHudMode = hudToggle;
        thoughtSprite = -1;
        thoughtTimer = 0;
    }

    public final void updateHud(int delta) {
        if (GameUtil.isKeyPressed(42)) {
            hudToggle = (hudToggle + 1) % 2;
        }
        if (-1 == thoughtSprite) {
            // The wait for the next thought uses scaled game time, while the display time below
            // uses raw delta. A thought appears after 5,400,000 scaled units of being awake and
            // stays for 2000 raw units.
            thoughtTimer = (int) (thoughtTimer + scaleTime(delta));
            if (thoughtTimer >= 5400000 && !isAsleep()) {
                thoughtSprite = thoughtSpriteFor(pickRandomQuest(true));
                thoughtTimer = 0;
                return;
            }
        } else {
            thoughtTimer += delta;
            if (thoughtTimer >= 2000) {
                thoughtSprite = -1;
                thoughtTimer = 0;
            }
        }
    }

    public final void drawHud(PaintContext graphics) {
        drawCurrentText(graphics);
        drawStatusPanel(graphics, true, moodSprite(), averageNeedLevel());
        drawThought(graphics);
        drawActorLabel(graphics);
        previousHudMode = hudMode;
        hudMode = hudToggle;
        if (!topAllowsInput() && !paused2) {
            // an active need notice forces the needs panel open
            for (int need = 0; need < needMessages.length && hudMode != 1; need++) {
                for (int k = 0; k < needMessages[need].length && hudMode != 1; k++) {
                    if (isSlotActive(needMessages[need][k])) {
                        hudMode = 1;
                    }
                }
            }
        } else {
            hudMode = 0;
        }
        // The effect plays once, when the panel leaves mode 1.
        if (previousHudMode != hudMode && previousHudMode == 1) {
            enqueueEffect(0, -1, 6, 32, 0);
        }
        switch (hudMode) {
            case 0:
                drawHudIdle(graphics);
                return;
            case 1:
                drawNeedsPanel(graphics);
                break;
            default:
                break;
        }
    }

    public final void drawHudIdle(PaintContext graphics) {
        GameUtil.drawSprite(graphics, 981 + animationFrame(), 160, 226);
    }

    public final void drawNeedsPanel(PaintContext graphics) {
        graphics.color = 2251919;
        graphics.fillRect(7, 194, 306, 39);
        GameUtil.drawSprite(graphics, 1011, 160, 213);
        for (int need = 0; need < grid.length; need++) {
            // Columns split the 320-pixel width evenly: four needs sit at offsets 0, 80, 160 and
            // 240.
            int offset = need * 320 / grid.length;
            GameUtil.drawSprite(graphics, needIcon(need), 21 + offset, 202);
            // The bar's visible width is 27 * level / 100 pixels, for example 13 at level 50.
            drawBar(graphics, 21 + offset, 216, 8 + offset, 213, 27 * needLevel(need) / 100, 7, 1258, needBarSprite(need));
            for (int k = 0; k < needMessages[need].length; k++) {
                if (isSlotActive(needMessages[need][k])) {
                    GameUtil.drawImage(graphics, getCurrentSlotItem(needMessages[need][k], 0), 35 + offset, 202);
                }
            }
        }
    }

    public final void drawThought(PaintContext graphics) {
        if (-1 == thoughtSprite) {
            return;
        }
        // The anchor is in world coordinates, so the camera offset applies only while the thought
        // is drawn, and the HUD stays in screen space.
        resetClip(graphics);
        player.getAnchor(scratchPos, 1);
        GameUtil.drawImage(graphics, thoughtSprite, scratchPos[0], scratchPos[1]);
        setViewClip(graphics);
    }

    public final void drawStatusPanel(PaintContext graphics, boolean left, int sprite, int level) {
        int tint = -1;
        int frameSprite;
        int frameX;
        int fillSprite;
        int barX;
        int barY;
        int iconX;
        int iconY;
        if (left) {
            frameSprite = 1021;
            frameX = 0;
            int barHeight = 0;
            fillSprite = 1015;
            barX = 43;
            barY = 24;
            iconX = 17;
            iconY = 22;
            // The icon is tinted whenever savedColumns[0] is neither 0 nor 2.
            if (0 != savedColumns[0] && 2 != savedColumns[0]) {
                tint = 16;
            }
        } else {
            frameSprite = 1022;
            frameX = 320;
            int barHeight = 0;
            fillSprite = 1030;
            barX = 296;
            barY = 25;
            iconX = 301;
            iconY = 21;
        }
        GameUtil.drawSprite(graphics, frameSprite, frameX, 0);
        GameUtil.setTint(tint);
        GameUtil.drawSprite(graphics, sprite, iconX, iconY);
        GameUtil.setTint(-1);
        if (left) {
            // The bar fills upward from y 37. Level 60 gives a height of 21, so the clip starts at
            // y 16.
            int barHeight = level * 35 / 100;
            drawBar(graphics, barX, barY, graphics.getClipX(), 37 - barHeight, graphics.clipWidth, barHeight, -1, fillSprite);
            return;
        }
        GameUtil.drawSprite(graphics, 1029, barX, barY);
        // The right bar is 38 pixels tall and fills upward from y 49.
        int barHeight = level * 38 / 100;
        drawBar(graphics, barX, barY, graphics.getClipX(), 49 - barHeight, graphics.clipWidth, barHeight, -1, fillSprite);
    }

    // draws a bar filled along its longer side
    public final void fillBar(PaintContext graphics, int x, int y, int width, int height, int filled, int fillColor, int emptyColor) {
        if (width > height) {
            graphics.color = fillColor;
            graphics.fillRect(x, y, filled, height);
            graphics.color = emptyColor;
            graphics.fillRect(x + filled, y, width - filled, height);
            return;
        }
        graphics.color = fillColor;
        graphics.fillRect(x, y, width, filled);
        graphics.color = emptyColor;
        graphics.fillRect(x, y + filled, width, height - filled);
    }

    public final void drawBar(PaintContext graphics, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int backgroundSprite, int sprite) {
        int savedX = graphics.getClipX();
        int savedY = graphics.getClipY();
        int savedWidth = graphics.clipWidth;
        int savedHeight = graphics.clipHeight;
        if (backgroundSprite >= 0) {
            GameUtil.drawSprite(graphics, backgroundSprite, x, y);
        }
        // Clipping shows only part of the sprite, which is how a full bar sprite becomes a partial
        // fill. The background sprite is drawn unclipped, and the previous clip is restored
        // afterwards.
        graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
        GameUtil.drawSprite(graphics, sprite, x, y);
        graphics.setClip(savedX, savedY, savedWidth, savedHeight);
    }

    public final void drawDoubleBar(PaintContext graphics, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int sprite, int barX, int barY, int extraWidth, int filled) {
        GameUtil.drawSprite(graphics, 1243, x, y);
        int savedX = graphics.getClipX();
        int savedY = graphics.getClipY();
        int savedWidth = graphics.clipWidth;
        int savedHeight = graphics.clipHeight;
        graphics.clipRect(clipX + graphics.getClipX(), clipY + graphics.getClipY(), clipWidth, clipHeight);
        GameUtil.drawSprite(graphics, sprite, x, y);
        graphics.setClip(savedX, savedY, savedWidth, savedHeight);
        GameUtil.drawSprite(graphics, 1244, x, y);
        drawBar(graphics, barX, barY, graphics.getClipX() + extraWidth, graphics.getClipY(), filled, graphics.clipHeight, 1258, 1259);
    }

    public final void drawActorLabel(PaintContext graphics) {
        if (null != hoverSprite && (29 == hoverSprite.data.id || 49 == hoverSprite.data.id)) {
            GameUtil.drawImage(graphics, 29 == hoverSprite.data.id ? 1823 : 1827, 156, 80);
            GameUtil.drawText(graphics, levelName(hoverSprite.param), 1, 156, 87, 3, 16777215, 0);
            return;
        }
    }

    public final int needBarSprite(int need) {
        // 3 * level / 100 splits 0..100 into bands: 0..33 gives 1260, 34..66 gives 1261 and
        // 67..100 gives 1259. This divides by 100, not 101 as moodSprite does, so at level 67 the
        // bar is already in its top band while the mood sprite is still the middle one.
        if (3 * needLevel(need) / 100 >= 2) {
            return 1259;
        }
        if (3 * needLevel(need) / 100 >= 1) {
            return 1261;
        }
        return 1260;
    }

    public final int iconForValue(int level) {
        if (3 * level / 100 >= 2) {
            return 1240;
        }
        if (3 * level / 100 >= 1) {
            return 1242;
        }
        return 1241;
    }
