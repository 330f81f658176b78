	// ==== piece 07 (GameState.7.java) ====
    public static int[] anchorPoint = new int[3];
    public static int[] pointBuffer = new int[3];
    public Session session;
    public int mode;
    public int subMode;
    public static Registry registry = new Registry();
    public boolean[] levelFlags;
    public Actor player;
    public String[] languageNames;
    public short[] spriteIds;
    public short[] languageBackgrounds;
    public int[][] gridData;
    private static final int[] SPECIAL_IDS = {12, 11};
    public int[][] layout;
    public int rows;
    public int columns;
    public int[][] cells;
    public int selectedIndex = -1;
    public int[][] mapData;
    private int[][][] frames;
    private Vector pending;
    public static int[][] sharedTable;
    public static final int[][] SLOT_POSITIONS = {{137, 128}, {167, 128}, {197, 128}};
    public int boundsLeft;
    public int boundsTop;
    public int boundsRight;
    public int boundsBottom;
    public int scale = 1;
    public boolean busy;
    public int targetX;
    public int targetY;
    public int targetWidth;
    public int targetHeight;
    public Actor focusActor;
    public int cameraX;
    public int cameraY;
    public boolean dirty;
    public Vector actors = new Vector<>();
    public Vector effects;
    public int scrollX;
    public int scrollY;
    public int frameCounter = 0;
    public boolean enabled = true;
    public int pendingMessage = -1;
    public int messageX;
    public int messageY;
    public int elapsed = 0;
    public int ticks = 0;
    // mood sprites per character, from low to high average need level
    public static final int[][] MOOD_SPRITES = {{995, 997, 993}, {1003, 1000, 1001}};
    public static final short[] PORTRAIT_SPRITES = {106, 104};
    // per need: [0] type, [1] icon, [3] decay amount, [4] decay interval
    public int[][] needDefs;
    // per need: [0] level 0..100, [1] time since last decay
    public int[][] needStates;
    // per need: [0] notice on rise, [1] notice on drop, [2] notice when low
    public int[][] needMessages;
    public int soundId;
    public int reminderTimer;
    public long criticalDeadline;
    public int hudX;
    public int hudY;
    public int hudFrame;
    public int characterIndex = 0;
    public int[] statusFlags = new int[4];
    public int[][] levelParams;
    public int[][] levelData;
    public int[] levelValues;
    public int[] levelNameIds;
    public int[] levelDescriptionIds;
    public byte currentLevel;
    /**
     * Menus are identified by array identity (==) in pushMenu, popMenu, drawMenu and
     * selectMenuItem. Replacing one of these arrays instead of editing it in place would break
     * those checks.
     */
    public static int[] mainMenu = {34, 35, 24, 31, 32, 39, 22};
    public static int[] pauseMenu = {23, 43, 24, 31, 25, 22};
    public static int[] leaveConfirmMenu = {40, 26};
    public static int[] restartConfirmMenu = {42, 26};
    public static int[] exitConfirmMenu = {41, 26};
    public static int[] languageMenu = new int[0];
    public static int[] optionsMenu = {45, 27, 29};
    /**
     * Paired index for index with DEFAULT_SELECTIONS.
     */
    public static final int[][] MENUS_WITH_DEFAULT_SELECTION = {pauseMenu, optionsMenu, exitConfirmMenu, leaveConfirmMenu};
    public static final int[] DEFAULT_SELECTIONS = {0, 0, 0, 0};
    public static final int[] MAIN_MENU_AREA = {114, 116};
    public static final int[] MENU_AREA = {93, 133};
    public Stack menuItems = new Stack<>();
    public Stack menuStack = new Stack<>();
    public int menuSelection = 0;
    public Vector savedSelections = new Vector<>();
    public byte menuMode;
    public int hudToggle;
    public int hudMode;
    public int previousHudMode;
    public int thoughtSprite;
    public int thoughtTimer;
    public Actor hoveredActor = null;
    public boolean inGame;
    public boolean inputLocked;
    public Vector menuCache;
    public boolean paused;
    private short[][][][] animationTable;
    public int gameOverState;
    public int bonusCount = 0;
    public int scoreCount = 0;
    public int endReason = 77;
    public static int extraMode = 0;

    public final void updateNeeds(int delta) {
        for (int need = 0; need < needStates.length; need++) {
            int interval = needDefs[need][4];
            // An interval of 0 marks a need that never decays.
            if (0 != interval) {
                int[] state = needStates[need];
                state[1] = (int) (state[1] + scaleTime(delta));
                // The check is strictly greater than the interval, and the counter restarts at 0
                // rather than keeping the overshoot. Decay therefore happens at most once per
                // call, whatever delta is.
                if (needStates[need][1] > interval) {
                    needStates[need][1] = 0;
                    changeNeed(need, -needDefs[need][3]);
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
                criticalDeadline = currentTime() + 21600000L;
                scheduleEvent(8, (Object) new int[]{0, 450, 6, -1});
            } else if (criticalDeadline <= currentTime()) {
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
                    if (isNoticeActive(needMessages[need][k])) {
                        noticeShown = 1;
                        break;
                    }
                }
                // A low notice is suppressed when any notice of that need is already active.
                if (needStates[need][0] < 25 && noticeShown == 0) {
                    showNotice(needMessages[need][2]);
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
        int index = MOOD_SPRITES[characterIndex].length * averageNeedLevel() / 101;
        return MOOD_SPRITES[characterIndex][index];
    }

    public final short portraitSprite() {
        return PORTRAIT_SPRITES[characterIndex];
    }

    public final short needIcon(int need) {
        return (short) needDefs[need][1];
    }

    public final int needType(int need) {
        return needDefs[need][0];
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
            showNotice(notice);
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
    public final void readLevels(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        levelParams = new int[count][];
        levelData = new int[count][];
        levelValues = new int[count];
        levelNameIds = new int[count];
        levelDescriptionIds = new int[count];
        levelFlags = new boolean[count];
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
            levelData[level] = new int[stream.readShort()];
            for (int k = 0; k < levelData[level].length; k++) {
                levelData[level][k] = stream.readInt();
            }
        }
    }

    public final void resetProgress() {
        currentLevel = 0;
    }

    public final void readProgress(DataInputStream stream) throws IOException {
        // Progress is a single byte holding the current level.
        currentLevel = stream.readByte();
    }

    public final void writeProgress(DataOutputStream stream) throws IOException {
        stream.writeByte(currentLevel);
    }

    public final void continueGame() {
        startCurrentLevel();
    }

    public final void startCurrentLevel() {
        startLevel(currentLevel);
    }

    public final void startLevel(int level) {
        currentLevel = (byte) level;
        // A level index past the last defined level opens screen 17 instead.
        if (currentLevel >= levelParams.length) {
            openScreen(17, null);
            return;
        }
        int[] params;
        int screen = (params = levelParams[currentLevel])[0];
        int[] args = new int[params.length - 1];
        System.arraycopy(params, 1, args, 0, args.length);
        openScreen(screen, args);
    }

    public final void endGame() {
        clearWorld();
        resetBonus();
    }

    public final String levelName(int level) {
        return getText(levelNameIds[level]);
    }

    public final String levelDescription(int level) {
        return getText(levelDescriptionIds[level]);
    }

    public final void openMainMenu() {
        openMenu(mainMenu);
        menuMode = 2;
    }

    public final void closeMenu() {
        popMenu();
    }

    public final void updateMenuMusic() {
        if (menuMode == 1 && !inGame && !GameUtil.isMusicPlaying(0)) {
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
        } else if (!inputLocked) {
            if (GameUtil.isKeyPressed(-7)) {
                if (softKeys[1] == 13) {
                    selectMenuItem(26);
                }
            } else if (GameUtil.isActionPressed(1)) {
                menuSelection--;
            } else if (GameUtil.isActionPressed(6)) {
                menuSelection++;
            } else if (GameUtil.isActionPressed(8) || GameUtil.isKeyPressed(-6) && softKeys[0] == 6) {
                if (menuStack.peek() == languageMenu) {
                    // The language menu is popped even when setLanguage throws, so a failed switch
                    // cannot trap the user in it.
                    try {
                        setLanguage(menuSelection);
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

    public final void drawMainMenu(GameGraphics graphics) {
        if (menuMode == 2) {
            menuMode = 1;
        }
        GameUtil.drawSprite(graphics, languageBackgrounds[GameUtil.language], 160, 120);
        drawMenu(graphics);
    }

    public final void drawMenu(GameGraphics graphics) {
        int[] area = mainMenu == menuStack.peek() ? MAIN_MENU_AREA : MENU_AREA;
        graphics.color = 3962282;
        graphics.fillRect(110, 106, 106, 114);
        GameUtil.drawSprite(graphics, 1316, 163, 106);
        if (mainMenu != menuStack.peek()) {
            GameUtil.drawText(graphics, getText(24), 1, 159, 117, 3, 16777215, 0);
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
            return getText(((int[]) menuItems.peek())[index]);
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
                if (0 != extraMode) {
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
                if (inGame) {
                    pushMenu(exitConfirmMenu);
                    return;
                }
                openScreen(19, new int[]{49, 50, item});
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
                if (pauseMenu == menuStack.peek()) {
                    resumeGame();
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
                    if (!inGame) {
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
                GameUtil.saveSettings();
                return;
            case 31:
                if (inGame) {
                    inputLocked = true;
                    showHelp(31, 46);
                    return;
                }
                openScreen(19, new int[]{31, 46});
                return;
            case 32:
                openScreen(19, new int[]{32, 47});
                return;
            case 34:
                startCurrentLevel();
                return;
            case 35:
                if (hasSavedGame()) {
                    openScreen(19, new int[]{49, 51, item});
                    return;
                }
                newGame();
                return;
            case 36:
                if (inGame) {
                    pushMenu(restartConfirmMenu);
                    return;
                }
                return;
            case 39:
                if (2 != extraMode) {
                    openScreen(19, new int[]{39, 48});
                    return;
                }
                openScreen(19, new int[]{39, 54, item});
                return;
            case 40:
                resumeGame();
                openScreen(17, null);
                // The saved selections are reset so that menus reopen on their first item after
                // leaving.
                resetSavedSelections();
                return;
            case 41:
                GameUtil.exitApp();
                return;
            case 42:
                {
                    resumeGame();
                    restoreSoftKeys();
                    startLevel(currentLevel);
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
        resumeGame();
    }

    public final void newGame() {
        endGame();
        openScreen(25, null);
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
        menuCache = null;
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
            menuSelection = GameUtil.language;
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
            showMessage(getText(52));
        }
        if (leaveConfirmMenu == items) {
            showMessage(getText(53));
        }
        if (exitConfirmMenu == items) {
            showMessage(getText(50));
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
        menuCache = null;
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
                thoughtSprite = thoughtSpriteFor(pickWish(true));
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

    public final void drawHud(GameGraphics graphics) {
        drawScene(graphics);
        drawStatusPanel(graphics, true, moodSprite(), averageNeedLevel());
        drawThought(graphics);
        drawActorLabel(graphics);
        previousHudMode = hudMode;
        hudMode = hudToggle;
        if (!isDialogOpen() && !inGame) {
            // an active need notice forces the needs panel open
            for (int need = 0; need < needMessages.length && hudMode != 1; need++) {
                for (int k = 0; k < needMessages[need].length && hudMode != 1; k++) {
                    if (isNoticeActive(needMessages[need][k])) {
                        hudMode = 1;
                    }
                }
            }
        } else {
            hudMode = 0;
        }
        // The effect plays once, when the panel leaves mode 1.
        if (previousHudMode != hudMode && previousHudMode == 1) {
            playEffect(0, -1, 6, 32, 0);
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

    public final void drawHudIdle(GameGraphics graphics) {
        GameUtil.drawSprite(graphics, 981 + animationFrame(), 160, 226);
    }

    public final void drawNeedsPanel(GameGraphics graphics) {
        graphics.color = 2251919;
        graphics.fillRect(7, 194, 306, 39);
        GameUtil.drawSprite(graphics, 1011, 160, 213);
        for (int need = 0; need < needDefs.length; need++) {
            // Columns split the 320-pixel width evenly: four needs sit at offsets 0, 80, 160 and
            // 240.
            int offset = need * 320 / needDefs.length;
            GameUtil.drawSprite(graphics, needIcon(need), 21 + offset, 202);
            // The bar's visible width is 27 * level / 100 pixels, for example 13 at level 50.
            drawClipped(graphics, 21 + offset, 216, 8 + offset, 213, 27 * needLevel(need) / 100, 7, 1258, needBarSprite(need));
            for (int k = 0; k < needMessages[need].length; k++) {
                if (isNoticeActive(needMessages[need][k])) {
                    GameUtil.drawSprite(graphics, noticeIcon(needMessages[need][k], 0), 35 + offset, 202);
                }
            }
        }
    }

    public final void drawThought(GameGraphics graphics) {
        if (-1 == thoughtSprite) {
            return;
        }
        // The anchor is in world coordinates, so the camera offset applies only while the thought
        // is drawn, and the HUD stays in screen space.
        applyCamera(graphics);
        player.getAnchor(anchorPoint, 1);
        GameUtil.drawSprite(graphics, thoughtSprite, anchorPoint[0], anchorPoint[1]);
        resetCamera(graphics);
    }

    public final void drawStatusPanel(GameGraphics graphics, boolean left, int sprite, int level) {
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
            // The icon is tinted whenever statusFlags[0] is neither 0 nor 2.
            if (0 != statusFlags[0] && 2 != statusFlags[0]) {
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
            drawClipped(graphics, barX, barY, graphics.getClipX(), 37 - barHeight, graphics.clipWidth, barHeight, -1, fillSprite);
            return;
        }
        GameUtil.drawSprite(graphics, 1029, barX, barY);
        // The right bar is 38 pixels tall and fills upward from y 49.
        int barHeight = level * 38 / 100;
        drawClipped(graphics, barX, barY, graphics.getClipX(), 49 - barHeight, graphics.clipWidth, barHeight, -1, fillSprite);
    }

    // draws a bar filled along its longer side
    public final void fillBar(GameGraphics graphics, int x, int y, int width, int height, int filled, int fillColor, int emptyColor) {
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

    public final void drawClipped(GameGraphics graphics, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int backgroundSprite, int sprite) {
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

    public final void drawGauge(GameGraphics graphics, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int sprite, int barX, int barY, int extraWidth, int filled) {
        GameUtil.drawSprite(graphics, 1243, x, y);
        int savedX = graphics.getClipX();
        int savedY = graphics.getClipY();
        int savedWidth = graphics.clipWidth;
        int savedHeight = graphics.clipHeight;
        graphics.clipRect(clipX + graphics.getClipX(), clipY + graphics.getClipY(), clipWidth, clipHeight);
        GameUtil.drawSprite(graphics, sprite, x, y);
        graphics.setClip(savedX, savedY, savedWidth, savedHeight);
        GameUtil.drawSprite(graphics, 1244, x, y);
        fillBar(graphics, barX, barY, graphics.getClipX() + extraWidth, graphics.getClipY(), filled, graphics.clipHeight, 1258, 1259);
    }

    public final void drawActorLabel(GameGraphics graphics) {
        if (null != hoveredActor && (29 == hoveredActor.kind.id || 49 == hoveredActor.kind.id)) {
            GameUtil.drawSprite(graphics, 29 == hoveredActor.kind.id ? 1823 : 1827, 156, 80);
            GameUtil.drawText(graphics, levelName(hoveredActor.levelIndex), 1, 156, 87, 3, 16777215, 0);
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

    public final int levelBarSprite(int level) {
        if (3 * level / 100 >= 2) {
            return 1240;
        }
        if (3 * level / 100 >= 1) {
            return 1242;
        }
        return 1241;
    }
