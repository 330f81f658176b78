import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class GameState extends GameUtil {
    public static int[] positionBuffer = new int[3];
    public static int[] tempPoint = new int[3];
    public static int[] tempOffset = new int[3];
    public static int[] tempRect = new int[4];
    public int stateFlags;
    public int stateTimer;
    public int frameCount;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int scrollX;
    public int scrollY;
    public int targetX;
    public int targetY;
    public int targetZ;
    public static int defaultStep = 16;
    public int step = 16;
    public int stepCount;
    public Vector entities = new Vector<>();
    public Entity player;
    public short[] mapData;
    public int[][] mapLayers;
    public int selectedIndex = -1;
    public int selectionCount;
    public int[] flags;
    public int[][] itemSlots;
    public int[][] itemStats;
    private int[][] cachedRows;
    private int[][] cachedColumns;
    private boolean[] visited;
    public int elapsed;
    public int multiplier = 1;
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public int offsetX;
    public int offsetY;
    public int animFrame;
    public int animTimer;
    public int fadeLevel;
    public int fadeStep;
    public int shakeTimer;
    public int shakeAmount;
    public int dialogId;
    public int dialogPage;
    public Entity target;
    public Entity companion;
    public int[] route;
    public int[] destination = new int[3];
    public int[] waypoints;
    public static int[] tempDirection = new int[3];
    public int[] mainListProps = new int[19];
    public int[] itemListProps = new int[19];
    // Text ids of the tab titles, shown in full when the tab is selected
    public static final int[] TAB_TITLE_IDS = {426, 427, 428, 429, 430};
    // Text ids of the short tab titles
    public static final int[] TAB_SHORT_TITLE_IDS = {431, 432, 433, 434, 435};
    public int currentTab;
    public int previousMenu = -1;
    public static final int[] PAUSE_OPTIONS = {18, 19};
    // Per node: x, y, image, selected image, location id, unlocked at start
    private int[][] mapNodes;
    // Per node: list of {direction, neighbour node}
    private int[][][] mapLinks;
    private int mapCursor = 0;
    private int arrivalMarkerId = -1;
    // Per node: 0 hidden, 1 known, 2 reachable
    private byte[] nodeStates;
    public int[] dialogButtons = new int[2];
    public int dialogType;
    public Vector dialogLines;
    public int dialogSelection;
    public int[] dialogListProps = new int[19];
    public int questId = -1;
    public int[] questButtons = new int[2];
    public Vector questHeaderLines;
    public Vector questBodyLines;
    public int questDividerY;
    public int[] questListProps = new int[19];
    // Per button: key, x, y
    public static final int[][] BUTTON_LAYOUT = {{2, 121, 131}, {5, 204, 131}, {1, 162, 104}, {8, 162, 130}, {6, 162, 156}};
    public int balance;
    public int promptButton;
    public int promptDelay;
    public int responseTime;
    public int waitTimer;
    public int responseTimer;
    public int[] buttonEffects = new int[BUTTON_LAYOUT.length];
    public static int[][] minigameLevels;
    public static int[] minigameLevel;
    public int eventStep = 0;
    public int eventId = -1;
    public byte[][] textData = null;
    public int[][] textOffsets;
    public byte currentLocation;
    public int pauseCursor = 0;
    public Hashtable resources;
    public static short[][][] animations;
    public int[][] frameTable;
    public static long elapsedMillis;
    public static StringBuffer textBuffer = new StringBuffer();
    private static int effectAutoRemove = 1;
    private static int effectLoop = 2;
    public int[][] collisionMap;
    public int[][] heightMap;
    public int[][] objectMap;
    public int[][] triggerMap;
    public int[][] lightMap;

    public final void paintTabMenu(PaintContext paint) {
        paint.color = 11235388;
        paint.fillRect(46, 8, 222, 191);
        GameUtil.drawImage(paint, 1171, 158, 104);
        paint.color = 15126860;
        paint.fillRect(55, 36, 206, 155);
        GameUtil.drawImage(paint, 1194, 158, 112);
        int xRel = 0;
        for (int tab = 0; tab < 5; tab++) {
            if (tab == currentTab) {
                // Selected tab
                GameUtil.drawImage(paint, 1197, 85 + xRel, 23);
                GameUtil.drawString(paint, getString(TAB_TITLE_IDS[tab]), 1, 85 + xRel, 17, 17, 4734489);
                // The selected tab takes 74 pixels and each other tab takes 21. The five tabs
                // together span 74 + 4 * 21 = 158.
                xRel += 74;
            } else {
                // Unselected tab
                GameUtil.drawImage(paint, 1208, 59 + xRel, 23);
                GameUtil.drawString(paint, getString(TAB_SHORT_TITLE_IDS[tab]), 1, 59 + xRel, 17, 17, 4734489);
                xRel += 21;
            }
        }
        switch (currentTab) {
            case 0:
                paintMainTab(paint);
                break;
            case 1:
                paintSkillsTab(paint);
                break;
            case 2:
                paintMissionTab(paint);
                break;
            case 3:
                paintMarketTab(paint);
                break;
            case 4:
                paintProgressTab(paint);
                break;
            default:
                break;
        }
        // Quit message
        GameUtil.drawImage(paint, 1257, 295, 231);
        GameUtil.drawString(paint, getString(13), 1, 295, 231, 3, 4734489);
    }

    public final void paintTabListItem(PaintContext paint, int x, int y, int width, int height, int index, boolean selected) {
        // The main tab has no list rows drawn here.
        switch (currentTab) {
            case 1:
                paintSkillsRow(paint, x, y, width, height, index, selected);
                return;
            case 2:
                paintMissionRow(paint, x, y, width, height, index, selected);
                return;
            case 3:
                paintMarketRow(paint, x, y, width, height, index, selected);
                return;
            case 4:
                paintProgressRow(paint, x, y, width, height, index, selected);
                break;
            default:
                break;
        }
    }

    public final void scrollTabList(int delta) {
        // Only the mission tab scrolls; the other tabs ignore the delta.
        switch (currentTab) {
            case 2:
                scrollMissionTab(delta);
                break;
            default:
                break;
        }
    }

    public final void enterQuitPrompt() {
        // The cursor starts on the second option when the prompt is opened from another menu, and
        // on the first otherwise.
        pauseCursor = -1 == previousMenu ? 0 : 1;
        setSoftKeys(-1, 13);
    }

    public final void exitQuitPrompt() {
        clearSoftKeys();
    }

    public final void updateQuitPrompt(int delta) {
        if (GameUtil.isActionPressed(1)) {
            pauseCursor = Math.max(0, pauseCursor - 1);
            return;
        }
        if (GameUtil.isActionPressed(6)) {
            pauseCursor = Math.min(pauseCursor + 1, PAUSE_OPTIONS.length - 1);
            return;
        }
        if (GameUtil.isActionPressed(8)) {
            switch (PAUSE_OPTIONS[pauseCursor]) {
                case 18:
                    closeScreen();
                    openScreen(7);
                    break;
                case 19:
                    closeScreen();
                    queueEvent(5, new Boolean(false));
                    break;
                default:
                    break;
            }
            return;
        }
        if (GameUtil.isKeyPressed(-7) || GameUtil.isKeyPressed(-8)) {
            closeScreen();
        }
    }

    public final void paintQuitPrompt(PaintContext paint) {
        int[][] positions = {{270, 193}, {270, 211}};
        for (int option = 0; option < PAUSE_OPTIONS.length; option++) {
            GameUtil.drawImage(paint, option == pauseCursor ? 1319 : 1318, positions[option][0], positions[option][1]);
            GameUtil.drawOutlinedString(paint, getString(PAUSE_OPTIONS[option]), 1, positions[option][0], positions[option][1], 3, 16777215, 0);
        }
    }

    public final void loadMap(DataInputStream stream) throws IOException {
        // Map layout: a node count, then per node four shorts, an int location id, a boolean, a
        // link count and that many pairs of ints (direction, neighbour node).
        short nodeCount = stream.readShort();
        mapNodes = new int[nodeCount][6];
        mapLinks = new int[nodeCount][][];
        nodeStates = new byte[nodeCount];
        for (int node = 0; node < nodeCount; node++) {
            mapNodes[node][0] = stream.readShort();
            mapNodes[node][1] = stream.readShort();
            mapNodes[node][2] = stream.readShort();
            mapNodes[node][3] = stream.readShort();
            mapNodes[node][4] = stream.readInt();
            mapNodes[node][5] = stream.readBoolean() ? 1 : 0;
            short linkCount = stream.readShort();
            mapLinks[node] = new int[linkCount][2];
            for (int link = 0; link < mapLinks[node].length; link++) {
                for (int field = 0; field < 2; field++) {
                    mapLinks[node][link][field] = stream.readInt();
                }
            }
        }
        resetMap();
    }

    public final void enterMap() {
        setSoftKeys(-1, 13);
        GameUtil.pushLayer(1);
        GameUtil.setScroll(false, 0, 0);
        // Start on the node of the current location
        mapCursor = 0;
        while (mapCursor < mapNodes.length) {
            if (mapNodes[mapCursor][4] == currentLocation) {
                return;
            }
            mapCursor++;
        }
    }

    public final void exitMap() {
        clearSoftKeys();
        GameUtil.popLayer(1);
        GameUtil.setScroll(false, 0, 0);
    }

    public final void updateMap(int delta) {
        if (GameUtil.isActionPressed(8)) {
            // Confirming the node of the current location just closes the map. Known nodes only
            // queue an event, only reachable nodes start travel, and hidden nodes do nothing.
            if (currentLocation == mapNodes[mapCursor][4]) {
                closeScreen();
                return;
            }
            switch (nodeStates[mapCursor]) {
                case 1:
                    queueEvent(0, new Integer(21));
                    return;
                case 2:
                    startTravel(mapNodes[mapCursor][4]);
                    closeScreen();
                    break;
                default:
                    break;
            }
            return;
        }
        if (!GameUtil.isKeyPressed(-7) && !GameUtil.isKeyPressed(-8)) {
            int direction = getDirectionInput();
            if (0 != direction) {
                mapCursor = findNextNode(mapCursor, direction);
            }
            return;
        }
        closeScreen();
    }

    public final void paintMap(PaintContext paint) {
        GameUtil.drawImage(paint, 1741, 160, 120);
        for (int node = 0; node < mapNodes.length; node++) {
            int[] nodeData = mapNodes[node];
            switch (nodeStates[node]) {
                case 0:
                    // Hidden nodes get a generic marker two font heights below the node point, the
                    // same spot the cursor marker uses. This leaves the label position above it
                    // free.
                    GameUtil.drawImage(paint, 1740, nodeData[0], nodeData[1] + 2 * GameUtil.getFontHeight(1));
                    break;
                case 1:
                case 2:
                    // Both node images are drawn at the screen centre, not at the node position.
                    // The selected image is used only for a reachable node under the cursor; a
                    // known but unreachable node always shows its plain image.
                    GameUtil.drawImage(paint, 2 == nodeStates[node] && node == mapCursor ? nodeData[3] : nodeData[2], 160, 120);
                    if (node == mapCursor) {
                        GameUtil.drawImage(paint, 968, nodeData[0], nodeData[1] + 2 * GameUtil.getFontHeight(1));
                    }
                    break;
                default:
                    break;
            }
        }
        // Labels are drawn in a second pass so that no node image from the first pass covers a
        // name.
        for (int node = 0; node < mapNodes.length; node++) {
            int[] nodeData = mapNodes[node];
            switch (nodeStates[node]) {
                case 1:
                case 2:
                    GameUtil.drawOutlinedString(paint, getLocationName(nodeData[4]), 1, nodeData[0], nodeData[1], 3, 1182981, 16444601);
                    break;
                default:
                    break;
            }
        }
    }

    // Follows the links in the given direction, skipping hidden nodes
    public final int findNextNode(int node, int direction) {
        int[][] links = mapLinks[node];
        for (int link = 0; link < links.length; link++) {
            int[] linkData;
            if ((linkData = links[link])[0] == direction) {
                int neighbour = linkData[1];
                if (0 != nodeStates[neighbour]) {
                    return neighbour;
                }
                int next;
                // A result equal to the neighbour means the search beyond it found nothing, so the
                // next link in this direction is tried.
                if ((next = findNextNode(neighbour, direction)) != neighbour) {
                    return next;
                }
            }
        }
        return node;
    }

    public final void travelTo(int location, int markerId) {
        int node = 0;
        while (node < mapNodes.length) {
            int[] nodeData;
            if ((nodeData = mapNodes[node])[4] != location) {
                node++;
                continue;
            }
            if (0 != nodeStates[node]) {
                // The marker id is stored before travel starts so that onArrival can place the
                // player once the new location is loaded. Only the first node with this location
                // is checked, and a hidden one cancels the trip.
                this.arrivalMarkerId = markerId;
                startTravel(location);
                return;
            }
            break;
        }
    }

    public final void unlockNode(int location) {
        int node = 0;
        while (node < mapNodes.length) {
            if (location != mapNodes[node][4]) {
                node++;
                continue;
            }
            // Only moves a hidden node to known. A node that is already known or reachable keeps
            // its state.
            if (0 == nodeStates[node]) {
                nodeStates[node] = 1;
                return;
            }
            break;
        }
    }

    public final void onArrival() {
        for (int node = 0; node < mapNodes.length; node++) {
            if (currentLocation == mapNodes[node][4]) {
                // Arriving somewhere makes its node reachable for later trips.
                nodeStates[node] = 2;
                break;
            }
        }
        if (-1 == arrivalMarkerId) {
            return;
        }
        // Place the player on the arrival marker
        int size = entities.size();
        for (int index = 0; index < size; index++) {
            Entity entity = (Entity) entities.elementAt(index);
            // Only entities of type 23 are arrival markers, matched by id.
            if (23 == entity.definition.typeId && arrivalMarkerId == entity.id) {
                entity.getPosition(positionBuffer, 0);
                player.setPosition(positionBuffer);
                arrivalMarkerId = -1;
                return;
            }
        }
        // The marker id is used once: it is cleared whether or not a matching marker was found.
        arrivalMarkerId = -1;
    }

    public final void resetMap() {
        arrivalMarkerId = -1;
        for (int node = 0; node < mapNodes.length; node++) {
            // Node states come from the per-node "unlocked at start" flag, so a reset loses all
            // discovery progress.
            nodeStates[node] = 0 != mapNodes[node][5] ? (byte) 1 : (byte) 0;
        }
    }

    public final void loadMapState(DataInputStream stream) throws IOException {
        // Must run after loadMap, because loadMap ends with resetMap, which would overwrite the
        // restored states. The read order must match saveMapState: the state bytes, then the
        // marker id.
        nodeStates = GameUtil.readByteArray(stream);
        arrivalMarkerId = stream.readInt();
    }

    public final void saveMapState(DataOutputStream stream) throws IOException {
        GameUtil.writeByteArray(stream, nodeStates);
        stream.writeInt(arrivalMarkerId);
    }

    public final void showDialog(int[] params) {
        dialogType = params[0];
        dialogLines = GameUtil.wrapText(getString(params[1]), 1, 177);
        dialogButtons[0] = params[2];
        dialogButtons[1] = params[3];
        if (2 == dialogType) {
            // Type 2 re-wraps the text with the string of params[4] inserted, replacing the plain
            // wrap above.
            dialogLines = GameUtil.wrapText(GameUtil.insertArg(getString(params[1]), getString(params[4])), 1, 177);
        }
        dialogSelection = 0;
        // Moves the initial selection past missing buttons, marked -1. With both buttons missing,
        // the selection ends at 2.
        while (dialogSelection < 2 && -1 == dialogButtons[dialogSelection]) {
            dialogSelection++;
        }
        dialogListProps[0] = 8;
        dialogListProps[1] = dialogLines.size();
        dialogListProps[2] = 62;
        dialogListProps[3] = 67;
        dialogListProps[4] = 177;
        dialogListProps[5] = 73;
        dialogListProps[6] = 243;
        dialogListProps[7] = 81;
        dialogListProps[8] = 2;
        dialogListProps[9] = 59;
        dialogListProps[10] = GameUtil.getFontHeight(1);
        dialogListProps[11] = 202;
        dialogListProps[12] = 205;
        dialogListProps[13] = 1;
        initList(dialogListProps);
        setSoftKeys(-1, -1);
    }

    public final void exitDialog() {
        dialogLines = null;
        clearSoftKeys();
    }

    public final void updateDialog(int delta) {
        updateList(dialogListProps, delta);
        // Soft key -6 or action 8 picks button 0 and key -7 picks button 1. A missing button
        // ignores the key, and only button 0 confirms.
        if (!GameUtil.isKeyTapped(-6) && !GameUtil.isActionPressed(8)) {
            if (!GameUtil.isKeyTapped(-7)) {
                return;
            }
            dialogSelection = 1;
        } else {
            dialogSelection = 0;
        }
        if (-1 != dialogButtons[dialogSelection]) {
            closeScreen();
            if (0 == dialogSelection) {
                confirmDialog();
            }
        }
    }

    public final void confirmDialog() {
        switch (dialogType) {
            // Only type 1 dialogs have a confirm action; other types just close.
            case 1:
                queueEvent(10, new Integer(2));
                break;
            default:
                break;
        }
    }

    public final void paintDialog(PaintContext paint) {
        paint.color = 1984883;
        paint.fillRect(53, 58, 201, 114);
        paint.color = 3831979;
        paint.fillRect(58, 63, 191, 104);
        if (-1 != dialogButtons[0]) {
            GameUtil.drawImage(paint, 82, 89, 158);
            GameUtil.drawOutlinedString(paint, getString(dialogButtons[0]), 1, 89, 158, 3, 16777215, 0);
        }
        if (-1 != dialogButtons[1]) {
            GameUtil.drawImage(paint, 82, 217, 158);
            GameUtil.drawOutlinedString(paint, getString(dialogButtons[1]), 1, 217, 158, 3, 16777215, 0);
        }
        paintList(dialogListProps, paint);
    }

    public final void paintDialogLine(PaintContext paint, int x, int y, int width, int height, int index, boolean selected) {
        GameUtil.drawOutlinedString(paint, (String) dialogLines.elementAt(index), 1, 150, y, 17, 16777215, 0);
    }

    public final void enterCalendar() {
        setSoftKeys(-1, 13);
    }

    public final void exitCalendar() {
        clearSoftKeys();
    }

    public final void updateCalendar(int delta) {
        if (GameUtil.isActionPressed(8) || GameUtil.isKeyPressed(-7)) {
            closeScreen();
        }
    }

    public final void paintCalendar(PaintContext paint) {
        GameUtil.drawImage(paint, 1821, 160, 120);
        // Day number, counted from 1
        textBuffer.setLength(0);
        // The day is counted from elapsedMillis in whole days of 86,400,000 ms. For example,
        // 90,000,000 ms gives 1 + 1 = day 2.
        textBuffer.append((int) (1L + elapsedMillis / 86400000L));
        GameUtil.drawString(paint, textBuffer.toString(), 2, 163, 137, 3, 16777215);
        paintTextBox(paint, splitLines(new StringBuffer().append(getString(82)).append(" ").append(textBuffer.toString()).toString()));
    }

    public final void showQuest(int[] params) {
        questId = params[0];
        questButtons[0] = params[1];
        questButtons[1] = params[2];
        String heading = null;
        switch (getQuestType(questId)) {
            case 1:
                heading = getString(228);
                break;
            case 2:
                heading = getString(230);
                break;
            case 4:
                heading = getString(229);
                break;
            default:
                break;
        }
        questHeaderLines = GameUtil.wrapText(GameUtil.insertArgs(heading, getQuestTitle(questId), getString(getQuestStatusId(questId))), 1, 131);
        // The header takes one line of font height per wrapped line plus a quarter line of gap.
        // For example, 2 lines at font height 12 give 59 + 9 * 12 / 4 = 86.
        questDividerY = 59 + (4 * questHeaderLines.size() + 1) * GameUtil.getFontHeight(1) / 4;
        // Quest type 4 uses text part 6; every other type uses part 5.
        questBodyLines = GameUtil.wrapText(getQuestText(questId, 4 != getQuestType(questId) ? 5 : 6), 1, 185);
        questListProps[0] = 12;
        questListProps[1] = questBodyLines.size();
        questListProps[2] = 57;
        questListProps[3] = questDividerY + GameUtil.getFontHeight(1) / 4;
        questListProps[4] = 185;
        // The body list fills the space from just below the divider down to y 149. With a divider
        // at 86 and font height 12, it starts at 89 and is 60 tall.
        questListProps[5] = 149 - questListProps[3];
        questListProps[6] = 246;
        questListProps[7] = 97;
        questListProps[8] = 2;
        questListProps[9] = 57;
        questListProps[10] = GameUtil.getFontHeight(1);
        questListProps[11] = 202;
        questListProps[12] = 205;
        questListProps[13] = 1;
        initList(questListProps);
        setSoftKeys(-1, -1);
    }

    public final void exitQuest() {
        questBodyLines = null;
        clearSoftKeys();
    }

    public final void updateQuest(int delta) {
        updateList(questListProps, delta);
        // 0 accept, 1 decline, 2 nothing pressed
        int choice = 2;
        // Soft key -6 or action 8 accepts and key -7 declines. Either choice leaves the screen
        // only if that button is shown, but accepting queues the quest actions even when it
        // doesn't.
        if (!GameUtil.isKeyTapped(-6) && !GameUtil.isActionPressed(8)) {
            if (GameUtil.isKeyTapped(-7)) {
                choice = 1;
            }
        } else {
            choice = 0;
        }
        if (0 == choice) {
            switch (getQuestType(questId)) {
                case 1:
                    {
                        queueAction(-1, 28, questId, 0);
                        queueAction(-1, 40, questId, 0);
                        break;
                    }
                case 2:
                    {
                        queueAction(-1, 40, questId, 0);
                        break;
                    }
                case 4:
                    {
                        queueAction(-1, 30, questId, 0);
                        break;
                    }
                default:
                    break;
            }
        }
        if (choice < 2 && -1 != questButtons[choice]) {
            returnToScreen(12);
        }
    }

    public final void paintQuest(PaintContext paint) {
        paint.color = 1985394;
        paint.fillRect(51, 53, 206, 127);
        paint.color = 3831979;
        paint.fillRect(56, 58, 196, 118);
        GameUtil.drawOutlinedLines(paint, questHeaderLines, 1, 158, 59, 17, 16777215, 0);
        paint.color = 1985394;
        paint.drawLine(92, questDividerY, 228, questDividerY);
        paintList(questListProps, paint);
        if (-1 != questButtons[0]) {
            GameUtil.drawImage(paint, 82, 90, 166);
            GameUtil.drawOutlinedString(paint, getString(questButtons[0]), 1, 90, 166, 3, 16777215, 0);
        }
        if (-1 != questButtons[1]) {
            GameUtil.drawImage(paint, 82, 218, 166);
            GameUtil.drawOutlinedString(paint, getString(questButtons[1]), 1, 218, 166, 3, 16777215, 0);
        }
    }

    public final void paintQuestLine(PaintContext paint, int x, int y, int width, int height, int index, boolean selected) {
        GameUtil.drawOutlinedString(paint, (String) questBodyLines.elementAt(index), 1, 149, y, 17, 16777215, 0);
    }

    public final void loadMinigameLevels(DataInputStream stream) throws IOException {
        minigameLevels = new int[stream.readShort()][5];
        for (int level = 0; level < minigameLevels.length; level++) {
            // Each level record starts with an int that is skipped. The five fields are: reward
            // for a correct press, penalty for a wrong one, drain rate, starting and maximum
            // response time, and response time factor.
            stream.readInt();
            for (int field = 0; field < 5; field++) {
                minigameLevels[level][field] = stream.readInt();
            }
        }
    }

    public final void startMinigame(int level) {
        // Levels above the last one use the last level.
        minigameLevel = minigameLevels[Math.min(level, minigameLevels.length - 1)];
        openScreen(13);
        setSoftKeys(21, 13);
        if (!isFlagSet(itemSlots[4][3])) {
            showHelp(4);
        }
        // The balance starts at half of 65536. The player wins by pushing it above 65536 and loses
        // when it drains to 0.
        balance = 32768;
        promptDelay = 500;
        responseTime = minigameLevel[3];
        waitTimer = promptDelay;
        responseTimer = 0;
        for (int button = 0; button < buttonEffects.length; button++) {
            buttonEffects[button] = -1;
        }
        clearFinishedEffects();
        GameUtil.clearKeys(true);
    }

    public final void exitMinigame() {
        GameUtil.clearKeys(true);
        clearSoftKeys();
        for (int button = 0; button < buttonEffects.length; button++) {
            removeEffect(buttonEffects[button]);
        }
    }

    public final void endMinigame(int result) {
        closeScreen();
        queueResult(4, result);
    }

    public final void updateMinigame(int delta) {
        if (!GameUtil.isMusicPlaying(3)) {
            GameUtil.playMusic(3);
        }
        if (GameUtil.isKeyPressed(-7)) {
            endMinigame(0);
            return;
        }
        if (GameUtil.isKeyPressed(-6)) {
            showHelp(4);
        }
        if (waitTimer > 0) {
            updateWaiting(delta);
        }
        if (responseTimer > 0) {
            updateResponse(delta);
        }
        clearFinishedEffects();
        // The balance is clamped first so that a large penalty still ends the game at exactly 0
        // and draws no negative bar.
        balance = Math.max(balance, 0);
        if (0 == balance) {
            endMinigame(0);
        }
        if (balance > 65536) {
            endMinigame(1);
        }
    }

    public final void paintMinigame(PaintContext paint) {
        GameUtil.drawImage(paint, 217, 160, 153);
        // The bar length scales the balance to 294 pixels. The starting 32768 gives 147.
        drawBar(paint, 160, 199, 13, 198, 294 * balance / 65536, 3, 1101, 1102);
        for (int button = 0; button < buttonEffects.length; button++) {
            short frame = getEffectFrame(buttonEffects[button], 0);
            // Buttons without an active effect show the idle image 208.
            if (-1 == frame) {
                frame = 208;
            }
            GameUtil.drawImage(paint, frame, BUTTON_LAYOUT[button][1], BUTTON_LAYOUT[button][2]);
        }
    }

    public final int getPressedButton() {
        for (int button = 0; button < BUTTON_LAYOUT.length; button++) {
            // When several buttons are pressed, the first in BUTTON_LAYOUT order wins.
            if (GameUtil.isActionPressed(BUTTON_LAYOUT[button][0])) {
                return button;
            }
        }
        return -1;
    }

    public final void clearFinishedEffects() {
        for (int button = 0; button < buttonEffects.length; button++) {
            // A value of -1 marks a button with no effect. Finished effects are freed so that the
            // slot can be reused.
            if (buttonEffects[button] >= 0 && !isEffectActive(buttonEffects[button])) {
                removeEffect(buttonEffects[button]);
                buttonEffects[button] = -1;
            }
        }
    }

    // Counts down to the next prompt, then lights up a random button
    public final void updateWaiting(int delta) {
        waitTimer -= delta;
        if (waitTimer <= 0) {
            responseTimer = responseTime;
            // Any button may be prompted, including the one prompted last time. Its old effect is
            // removed before the looping prompt effect replaces it.
            promptButton = GameUtil.random(BUTTON_LAYOUT.length);
            removeEffect(buttonEffects[promptButton]);
            buttonEffects[promptButton] = spawnEffect(117, 1, effectLoop);
            startEffect(buttonEffects[promptButton]);
            return;
        }
        // The drain uses delta capped at 1000, so a long frame drains no more than one second's
        // worth.
        int scaledDelta = GameUtil.clamp(0, delta, 1000);
        balance -= GameUtil.fixedMul(scaledDelta, minigameLevel[2]);
    }

    // Waits for the player to press the lit button
    public final void updateResponse(int delta) {
        int scaledDelta = GameUtil.clamp(0, delta, 1000);
        int pressed = getPressedButton();
        responseTimer -= delta;
        // Running out of time counts as a wrong press and starts the next wait.
        if (responseTimer <= 0) {
            waitTimer = promptDelay;
            responseTimer = 0;
            onWrongButton();
            return;
        }
        if (pressed >= 0) {
            if (pressed == promptButton) {
                onCorrectButton();
            } else {
                // The pressed wrong button flashes with its own auto-removing effect, alongside
                // the penalty effect on the prompted button.
                onWrongButton();
                removeEffect(buttonEffects[pressed]);
                // The effect options are bit flags: effectLoop and effectAutoRemove combine with
                // |.
                buttonEffects[pressed] = spawnEffect(116, 500, effectLoop | effectAutoRemove);
                startEffect(buttonEffects[pressed]);
            }
            waitTimer = promptDelay;
            responseTimer = 0;
            return;
        }
        balance -= GameUtil.fixedMul(scaledDelta, minigameLevel[2]);
    }

    public final void onCorrectButton() {
        balance += minigameLevel[0];
        // The response time is scaled by level field 4 on each hit. onWrongButton divides by the
        // same factor and caps the result at the level's starting time, so hits and misses move it
        // in opposite directions.
        responseTime = GameUtil.fixedMul(responseTime, minigameLevel[4]);
        removeEffect(buttonEffects[promptButton]);
        buttonEffects[promptButton] = spawnEffect(116, 500, effectLoop | effectAutoRemove);
        startEffect(buttonEffects[promptButton]);
    }

    public final void onWrongButton() {
        balance -= minigameLevel[1];
        // The cap keeps repeated misses from ever giving more time than the level starts with.
        responseTime = GameUtil.fixedDiv(responseTime, minigameLevel[4]);
        responseTime = Math.min(responseTime, minigameLevel[3]);
        removeEffect(buttonEffects[promptButton]);
        buttonEffects[promptButton] = spawnEffect(118, 300, effectLoop | effectAutoRemove);
        startEffect(buttonEffects[promptButton]);
    }

    public final void enterInfoScreen() {
        setSoftKeys(-1, 13);
    }

    public final void exitInfoScreen() {
        clearSoftKeys();
    }
}
