import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

public final class GameState extends GameUtil {
    public static GameState instance;
    public Element[] elements;
    public Session session;
    public static Registry registry = new Registry();
    public static int[] scratchPos = new int[3];
    public static int[] tempPoint = new int[3];
    public static int[] cachedInts = new int[3];
    public static int[] boundsRect = new int[4];
    public static int[] tempBounds = new int[4];
    public int gameMode;
    public int subMode;
    public LevelMap levelMap;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int cameraX;
    public int cameraOffsetY;
    public int[][] cornerOffsets = new int[8][3];
    public int cursorX;
    public int cursorY;
    public int selectionIndex;
    public int scrollOffset;
    public int pageCount;
    public int foundCount;
    public int frameCounter;
    public int tickCounter;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static DrawQueue sharedQueue = new DrawQueue();
    public short time;
    public short pauseTime;
    public static int defaultSpeed = 16;
    public int speed = 16;
    public int[] pathX = null;
    public int[] pathY = null;
    public boolean pathActive = false;
    public boolean[] visitedFlags;
    public ActionInfo[] objectTypes;
    public int nextUid;
    public Vector objects = new Vector();
    public Sprite player;
    public Vector visibleSprites = new Vector();
    public short[] recordOffsets;
    public byte[] recordData;
    public String[] texts;
    public String[] languageCodes;
    public String[] languageNames;
    public short[] languageFontIds;
    public short[] languageFontSizes;
    public int[] languageFlags;
    public boolean languageChosen;
    public boolean active;
    public int[][] tileLayer;
    public int[][] collisionLayer;
    public int[][][] tileAnimations;
    public int currentTrack = -1;
    public int trackVolume;
    public int trackPosition;
    private static final int[] musicTracks = {12, 11};
    public int[][] questData;
    public int[][] questProgress;
    public byte[] questStates;
    public int[] questTimers;
    public int[][] questTargets;
    public int questCount;
    public int timedQuest = -1;
    public int questPage;
    public int questCursor;
    public Vector dialogLines;
    public int[][] dialogChoices;
    public int[] dialogFlags;
    public int activeDialog = -1;
    public boolean dialogOpen = false;
    public int[][] inventoryItems;
    public int[] inventoryCounts;
    public int[][][] inventoryPages;
    private int[][] shopItems;
    private int[][] shopPrices;
    private int[][][] shopPages;
    private int shopCursor;
    private int shopScroll;
    private Vector shopHistory;
    private int shopMode;
    private int shopCategory;
    private boolean[] shopUnlocked;
    public static int[][] itemDefinitions;
    public static int[] itemPrices;
    private int craftCursor;
    private int craftScroll;
    private int craftMode;
    private int craftResult;
    private int craftTimer;
    private Vector craftQueue;
    private int[] craftSlots;
    private int mapCursorX;
    private int mapCursorY;
    private int mapScrollX;
    private int mapScrollY;
    private int mapZoom;
    private int mapMarker;
    public int mapWidth;
    public int mapHeight;
    private short mapRegion;
    public static final int[][] slotButtonPositions = {{137, 128}, {167, 128}, {197, 128}};
    public static int[][] iconFrames;
    public static int[][] swapMoves = {{0, 121, 2}, {0, 122, 0}, {0, 123, 1}};
    public int menuIndex;
    public int menuScroll;
    public int menuTop;
    public int menuHeight;
    public int levelCount = 1;
    public int currentLevel = -1;
    public int levelTimer;
    public int levelScore;
    public int levelBonus;
    public boolean[] starsEarned = {false, false, false};
    public boolean levelComplete;
    public int score;
    public int highScore;
    public int coins;
    public int gems;
    public int textTimer;
    public int lastSwapMove;
    public int[] wheelItems;
    public static final int[][] statIcons = {{2, 56, 53, 59}, {5, 62, 54, 60}, {1, 64, 55, 61}, {6, 51, 52, 58},
            {8, 72, 1928, 73}};
    public static int[][] statTable;
    public static int[] statValues;
    public int statCursor;
    public int[] statLevels;
    public int statPoints;
    public int experience;
    public int experienceNeeded;
    public int playerLevel;
    public int chosenCup;
    public Sprite target;
    public int maxHealth;
    public boolean targetLocked;
    public static final int[] attackAnims = {22, 20, 23};
    public static final int[] hurtAnims = {24, 25};
    public static final int[] isoMatrix = {741455, 741455, -741455, 741455, 2896, -2896, 2896, 2896};
    public static final int[] cameraOffset = {786432, -262144, 0};
    public static int[][] effectFrames;
    public static int[][] effectOffsets;
    public static int[] effectIds;
    public Sprite followTarget;
    public int[] followPath;
    public int[] followPosition = new int[3];
    public int followDistance;
    public int followTimer;
    public int followState;
    public boolean following;
    public int[] spawnPoint;
    public static int[] tempSpawn = new int[3];
    public Vector questTabRows = new Vector();
    public int[] eventTypes = new int[19];
    public int[] eventParams = new int[19];
    public int[] eventTimers = new int[19];
    public Vector finishedEvents = new Vector();
    public int[] eventStates = new int[19];
    public static final int[] rankTextIds = {426, 427, 428, 429, 430};
    public static final int[] rankDescriptionIds = {431, 432, 433, 434, 435};
    public int rank;
    public int pendingRank = -1;
    private boolean rankChanged;
    public int[] rankThresholds;
    public static final int[] rankIcons = {18, 19};
    private int[][] trophyData;
    private int[][][] trophyFrames;
    private int trophyCursor = 0;
    private int trophyShown = -1;
    private byte[] trophyFlags;
    public int[] popupPosition = new int[2];
    public int popupTimer;
    public Vector popupQueue;
    public int popupText;
    public int[] eventCounters = new int[19];
    public int selectedEvent = -1;
    public int[] selectionPosition = new int[2];
    public Vector unlockedItems;
    public Vector newItems;
    public int unlockTimer;
    public int[][][] eventRewards;
    public static final int[][] statLayout = {{2, 121, 131}, {5, 204, 131}, {1, 162, 104}, {8, 162, 130}, {6, 162, 156}};
    public int layoutCursor;
    public int layoutScroll;
    public int layoutMode;
    public int layoutTimer;
    public int layoutX;
    public int layoutY;
    public int[] statBars = new int[statLayout.length];
    public static int[][] achievementData;
    public static int[] achievementIds;
    public static final int[] achievementTextIds = {475, 476, 477, 478, 479, 480};
    private int[][] achievementProgress;
    private int[] achievementOrder;
    private int achievementCursor;
    private Vector achievementQueue;
    public int achievementTimer = 0;
    public boolean achievementsVisible = true;
    public int achievementShown = -1;
    public boolean achievementPopup;
    private DrawQueue backgroundQueue;
    private DrawQueue objectQueue;
    public DrawQueue commandQueue = new DrawQueue();
    private DrawQueue overlayQueue;
    public DrawQueue hudQueue;
    public boolean queuesReady;
    public int[] sortKeys;
    public int sortCount;
    public Vector visibleObjects = new Vector();
    public Vector hiddenObjects;
    public int visibleCount;
    public Vector textQueue = new Vector();
    public int[] buttonStates = new int[5];
    public int[] buttonTimers = new int[5];
    public boolean buttonsEnabled;
    public int[] dragStart = new int[3];
    public int[] dragCurrent = new int[3];
    public byte[][] shadowMasks = (byte[][]) null;
    public int[] shadowX = null;
    public int[] shadowY = null;
    public int shadowCount = 0;
    public int shadowFrame = 0;
    public static final int[][] weatherSprites = {{995, 997, 993}, {1003, 1000, 1001}};
    public static final short[] weatherSounds = {106, 104};
    public int[][] weatherParticles;
    public int[][] weatherVelocities;
    public int[][] weatherColors;
    public int weatherType;
    public int weatherTimer;
    public long lastUpdateTime;
    public int elapsedTime;
    public int frameTime;
    public int fps;
    public String statusText = "";
    public int statusTimer = 0;
    public int[] statusBox = new int[4];
    public int[][] tutorialSteps;
    public int[][] tutorialArrows;
    public int[] tutorialTexts;
    public int[] tutorialFlags;
    public int[] tutorialTimers;
    public static int[] mainMenu = {34, 35, 24, 31, 32, 39, 22};
    public static int[] pauseMenuItems = {23, 43, 24, 31, 25, 22};
    public static int[] leaveConfirmMenu = {40, 26};
    public static int[] restartConfirmMenu = {42, 26};
    public static int[] exitConfirmMenu = {41, 26};
    public static int[] languageMenu = new int[0];
    public static int[] optionsMenu = {45, 27, 29};
    public static final int[][] MENUS_WITH_DEFAULT_SELECTION = {pauseMenuItems, optionsMenu, exitConfirmMenu, leaveConfirmMenu};
    public static final int[] DEFAULT_SELECTIONS = {0, 0, 0, 0};
    public static final int[] MAIN_MENU_AREA = {114, 116};
    public static final int[] MENU_AREA = {93, 133};
    public Stack menuItems = new Stack();
    public Stack menuStack = new Stack();
    public int menuSelection = 0;
    public Vector savedSelections = new Vector();
    public byte menuMode;
    public int menuX;
    public int menuY;
    public int menuWidth;
    public int menuItemHeight;
    public int menuVisibleItems;
    public static final int[] shadowMatrix = {741455, -370727, 741455, 370727, 2896, 2896, -5792, 5792};
    public int hoverIndex = -1;
    public Sprite hoverObject;
    public int[] hoverPosition = new int[3];
    public int hoverTimer;
    public Sprite heldObject = null;
    public short heldType;
    public boolean holding;
    public int dropTimer;
    public int dropCount = 0;
    public int[][] dropTargets = (int[][]) null;
    public int dropIndex = -1;
    public int[] dropArea = new int[4];
    public Hashtable resourceCache;
    public int[] resourceIds;
    public int loadProgress;
    public int loadTotal;
    public boolean loading;
    public boolean loadFailed;
    public Vector loadQueue;
    public int inputX;
    public int inputY;
    public int inputKey;
    public int inputRepeat;
    public int inputTimer;
    public String playerName = "";
    public int inputLimit;
    public long inputTime;
    public byte inputMode;
    public char inputChar;
    private static final int[] keypadIcons = {133, 140, 125, 126, 127, 128, 129, 130, 131};
    private static final int[][] keypadLayout = {{161, 55, 66, 65, 1, 0}, {224, 75, 66, 65, 2, 1}, {98, 75, 66, 65, 0, 1},
            {161, 95, 66, 65, 1, 2}, {161, 115, 66, 65, 1, 3}, {161, 135, 66, 65, 1, 4}, {161, 75, 83, 82, 1, 1}};
    public static int[][] fontMetrics;
    public static int[][][] fontGlyphs;
    public static short[][][][] animationFrames;
    public static short[][][] animationOffsets;
    public byte[][] animationFlags;
    public int[][] animationStates;
    public short[] animationIds;
    public int animationTimer;
    public Sprite animatedObject;
    public int animationIndex = -1;
    public int animationLoop;
    public static int[] keypadStates = new int[keypadIcons.length];
    public int cutsceneIndex;
    public int cutsceneStep;
    public static int[] cutsceneScripts;
    public int cutsceneTimer;
    public int cutsceneX;
    public int cutsceneY;
    public int fadeLevel;
    public int fadeTarget;
    public int fadeSpeed;
    public int fadeColor;
    public short flashColor;
    public boolean fading;
    public static int screenCenterX;
    public static int screenCenterY;
    public static int softkeyHeight;
    public static int statusBarHeight;
    public static long pauseStart;
    public static int pauseCount;
    public static StringBuffer textBuffer = new StringBuffer();
    private static int slotCount = 25;
    private static int slotNone = -1;
    private static int slotFieldType = 0;
    private static int slotFieldX = 1;
    private static int slotFieldY = 2;
    private static int slotFieldValue = 3;
    private static int slotFieldTimer = 4;
    private static int slotFieldCount = 5;
    private static int slotStateEmpty = 0;
    private static int slotStateActive = 1;
    private static int slotStateDone = 2;
    private int[][] slots = new int[slotCount][slotFieldCount];
    private int[][] slotBackup;
    private short[][][][] slotAnimations;
    public int[][] slotLinks;
    private int[][][] slotPaths;
    public static final int[] directionOrder = {4, 0, 2, 3};
    public int[][][][] routeTables;
    public int[] routeCosts = new int[4];
    public Sprite routeObject;
    public int routeStep;
    public int routeLength;
    public int routeTarget;
    public int routeTimer;
    public boolean routeActive;
    public boolean routeBlocked = false;
    public int[][] puzzleGrid;
    public int[][][] puzzlePieces;
    public int[] puzzleOrder;
    public int[][] puzzleSolution;
    public int[][][] puzzleFrames;
    public int puzzleCursor;
    public int puzzleMoves;
    public int puzzleTimer;
    public int[][] bonusGrid;
    public int roundStartSlot = 0;
    public int bonusTimer = 0;
    public int[][] bonusPositions;
    public int[][] bonusValues;
    public boolean[] bonusTaken;
    public int[] bonusTypes;
    public int comboCount;
    public int comboTimer;
    public int comboMax;
    public static int[] comboIcons = {44, 25};
    public int endReason = 77;
    private static final int[] arrowKeys = {82, 83, 84, 85};
    public static int debugMode = 0;
    public static String lastError = null;
    public static int lastErrorCode = -1;
    public static final int[] identityMatrix = {1048576, 0, 0, 1048576, 4096, 0, 0, 4096};
    public static int[] defaultTable = identityMatrix;

    /**
     * Clears visited flags in place, keeping the array length, then resets each section.
     */
    public final void resetState()
    {
        for ( int i = 0; i < visitedFlags.length; i++ )
        {
            visitedFlags[i] = false;
        }

        resetLocation();
        resetQuests();
        resetDialogs();
        resetInventory();
        resetMapState();
        resetMinigameCounts();
        resetUpgrades();
        resetStats();
        resetProfile();
        resetLevelObjects();
        resetTimers();
        resetHud();
    }

    /**
     * Reads in the same order saveState writes. visitedFlags is replaced, so its length comes from
     * the saved data.
     */
    public final void loadState(DataInputStream datainputstream) throws IOException
    {
        visitedFlags = GameUtil.readBooleans(datainputstream);
        loadQuestState(datainputstream);
        loadDialogState(datainputstream);
        loadInventoryState(datainputstream);
        loadMapState(datainputstream);
        loadMinigameState(datainputstream);
        loadUpgradeState(datainputstream);
        loadStatsState(datainputstream);
        loadProfileState(datainputstream);
        loadLevelObjectsState(datainputstream);
        loadTimerState(datainputstream);
        loadLocationState(datainputstream);
    }

    /**
     * Writes sections in exactly the order loadState reads them. Changing one order without the
     * other misreads every later section.
     */
    public final void saveState(DataOutputStream dataoutputstream) throws IOException
    {
        GameUtil.writeBooleans(dataoutputstream, visitedFlags);
        saveQuestState(dataoutputstream);
        saveDialogState(dataoutputstream);
        saveInventoryState(dataoutputstream);
        saveMapState(dataoutputstream);
        saveMinigameState(dataoutputstream);
        saveUpgradeState(dataoutputstream);
        saveStatsState(dataoutputstream);
        saveProfileState(dataoutputstream);
        saveLevelObjectsState(dataoutputstream);
        saveTimerState(dataoutputstream);
        saveLocationState(dataoutputstream);
    }

    public final void setupStage(int stage)
    {
        prepareStageObjects(stage);
        prepareStageMap(stage);
    }

    /**
     * Spawns every object record of the loaded level; record 0 is the player.
     */
    public final void prepareStageObjects(int stage)
    {
        for ( int i = 0; i < recordOffsets.length; i++ )
        {
            loadObject(i);
        }
    }

    /**
     * The path finder's buffers are sized by the map just loaded (mapWidth x mapHeight).
     */
    public final void prepareStageMap(int stage)
    {
        allocatePathBuffers();
    }

    public final void initArea()
    {
        // first visit of this area shows a notice
        if ( !visitedFlags[levelIndex] )
        {
            // The flag is set before the notice, so the notice shows only on the first entry.
            visitedFlags[levelIndex] = true;
            dispatchCommand(-1, 34, 0, 0);
        }
        refreshAreaObjects();
        refreshAreaMap();
        applyDayNightMode();
    }

    public final boolean hasSavedGame()
    {
        for ( int i = 0; i < visitedFlags.length; i++ )
        {
            if ( visitedFlags[i] )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a 64-slot table indexed by typeId. Every entry is read so the stream stays aligned,
     * but entries with id -1 or 64 are dropped. Any other id must lie in 0..63 or the store
     * throws. Slots without an entry stay null.
     */
    public final void loadObjectTypes(DataInputStream datainputstream) throws IOException
    {
        objectTypes = new ActionInfo[64];
        short typeCount = datainputstream.readShort();
        for ( int i = 0; i < typeCount; i++ )
        {
            ActionInfo actioninfo;
            (actioninfo = new ActionInfo()).read(datainputstream);
            if ( -1 != actioninfo.id && 64 != actioninfo.id )
            {
                objectTypes[actioninfo.id] = actioninfo;
            }
        }

        // The shared data follows the per-type entries and must be read after them.
        ActionInfo.readShared(datainputstream);
    }

    /**
     * Returns null both for ids outside the table and for slots that no entry filled.
     */
    public final ActionInfo getObjectType(int typeId)
    {
        if ( typeId >= 0 && typeId < objectTypes.length )
        {
            return objectTypes[typeId];
        }
        return null;
    }

    /**
     * Generated uids restart at 1000, above any record index (at most 254). This keeps them clear
     * of uids taken from records. The player reference is left as it was.
     */
    public final void resetObjects()
    {
        objects.removeAllElements();
        nextUid = 1000;
        visibleSprites.removeAllElements();
    }

    /**
     * Unlike resetObjects, this drops the player reference and keeps the uid counter running.
     */
    public final void clearObjects()
    {
        objects.removeAllElements();
        visibleSprites.removeAllElements();
        player = null;
    }

    /**
     * Returns the first match; uids passed in with uidGiven set can repeat.
     */
    public final Sprite findObjectByUid(int uid)
    {
        for ( int j = 0; j < objects.size(); j++ )
        {
            Sprite sprite;
            if ( (sprite = (Sprite)objects.elementAt(j)).id == uid )
            {
                return sprite;
            }
        }

        return null;
    }

    public final Sprite findObjectByEntryId(int entryId)
    {
        for ( int j = 0; j < objects.size(); j++ )
        {
            Sprite sprite;
            if ( (sprite = (Sprite)objects.elementAt(j)).data.id == entryId )
            {
                return sprite;
            }
        }

        return null;
    }

    /**
     * With uidGiven set, uid is used as given. Otherwise uid is ignored and the next generated
     * uid is assigned. Uids are not checked for duplicates.
     */
    public final Sprite spawnObject(int typeId, boolean uidGiven, int uid)
    {
        ActionInfo actioninfo;
        if ( (actioninfo = getObjectType(typeId)) == null )
        {
            return null;
        }
        if ( !uidGiven )
        {
            uid = nextUid++;
        }
        Sprite sprite = new Sprite(actioninfo, uid);
        // The sprite is in both lists before onObjectAdded runs, and before the spawnObjectAt
        // variants set its position.
        objects.addElement(sprite);
        visibleSprites.addElement(sprite);
        onObjectAdded(sprite);
        // A later player-type spawn replaces the previous player reference.
        if ( sprite.data.isPlayer() )
        {
            player = sprite;
        }
        return sprite;
    }

    public final Sprite spawnObjectAt(int typeId, boolean uidGiven, int uid, int[] position)
    {
        // A null position spawns nothing.
        if ( null == position )
        {
            return null;
        }
        Sprite sprite;
        if ( (sprite = spawnObject(typeId, uidGiven, uid)) != null )
        {
            sprite.setPosition(position);
        }
        return sprite;
    }

    /**
     * Copies the source position into the shared scratchPos, which the next call that uses it
     * overwrites.
     */
    public final Sprite spawnObjectFrom(int typeId, boolean uidGiven, int uid, Sprite sprite)
    {
        sprite.getPosition(scratchPos, 0);
        return spawnObjectAt(typeId, uidGiven, uid, scratchPos);
    }

    /**
     * Uses the same shared buffer, so callers must not rely on scratchPos across other spawns.
     */
    public final Sprite spawnObjectAtCoords(int typeId, boolean uidGiven, int uid, int worldX, int worldY, int worldZ)
    {
        scratchPos[0] = worldX;
        scratchPos[1] = worldY;
        scratchPos[2] = worldZ;
        return spawnObjectAt(typeId, uidGiven, uid, scratchPos);
    }

    /**
     * Player input on or off (scripts turn it off for scripted scenes); without it the walk input
     * is blocked (isInputBlocked).
     */
    public final void setPlayerControl(boolean allowControl)
    {
        controlDisabled = !allowControl;
    }

    public final void removeObject(Sprite sprite)
    {
        if ( null == sprite )
        {
            return;
        }
        // Player control is turned off while the reference still points at this sprite.
        if ( sprite == player )
        {
            setPlayerControl(false);
            player = null;
        }
        objects.removeElement(sprite);
        visibleSprites.removeElement(sprite);
        onObjectRemoved(sprite);
    }

    /**
     * Reads up to 255 length-prefixed records, each at most 255 bytes, and packs them into one
     * array. recordOffsets[j] is the start of record j, so lengths 3, 5 and 2 give offsets 0, 3
     * and 8 and a 10-byte recordData.
     */
    public final void loadObjectRecords(DataInputStream datainputstream) throws IOException
    {
        int recordCount = datainputstream.readUnsignedByte();
        recordOffsets = new short[recordCount];
        byte records[][] = new byte[recordCount][];
        // Offsets are summed in a short, so the packed total must stay at or below 32,767 bytes.
        short offset = 0;
        for ( int j = 0; j < recordCount; j++ )
        {
            int recordLength = datainputstream.readUnsignedByte();
            recordOffsets[j] = offset;
            records[j] = new byte[recordLength];
            datainputstream.readFully(records[j]);
            offset += recordLength;
        }

        // The total size is only known after every record has been read, hence the second, copying
        // pass.
        recordData = new byte[offset];
        for ( int l = 0; l < recordCount; l++ )
        {
            System.arraycopy(records[l], 0, recordData, recordOffsets[l], records[l].length);
        }

        // Consumes a trailing short so the stream is left past this block; its value is not kept.
        datainputstream.readShort();
    }

    public final void releaseObjectRecords()
    {
        recordOffsets = null;
        recordData = null;
    }

    public final Sprite loadObject(int recordIndex)
    {
        return createFromRecord(recordIndex, recordIndex);
    }

    /**
     * Decodes one packed record in this order: type byte, two grid shorts, an angle byte, a state
     * byte, flag and param ints, an optional variant block, then a count of tagged sections. The
     * reads must follow the record layout byte for byte.
     */
    private Sprite createFromRecord(int requested, int recordIndex)
    {
        int offsetIndex = recordIndex;
        Sprite sprite = null;
        try
        {
            // This is a fresh stream over the shared packed array, and skipping by the offset puts
            // it at this record's first byte.
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordData));
            datainputstream.skip(recordOffsets[offsetIndex]);
            int typeId = datainputstream.readUnsignedByte();
            ActionInfo actioninfo = getObjectType(typeId);
            // An unknown type leaves sprite null, so nothing is spawned.
            if ( null != actioninfo )
            {
                short cellX = datainputstream.readShort();
                short cellY = datainputstream.readShort();
                int posX = toWorldX(cellX, cellY);
                int posY = toWorldY(cellX, cellY);
                int reserved = 0;
                // The stored byte 0..255 is scaled by 51472 before setAngle, so 1 gives 51,472 and
                // 255 gives 13,125,360.
                int rotation = datainputstream.readUnsignedByte() * 51472;
                byte initialState = datainputstream.readByte();
                int flagBits = datainputstream.readInt();
                int param = datainputstream.readInt();
                // Record objects take the record index as their uid, so removeObjectsByUid with
                // that index finds them.
                if ( (sprite = spawnObjectAtCoords(typeId, true, recordIndex, posX, posY, 0)) != null )
                {
                    sprite.setAngle(rotation);
                    sprite.state = initialState;
                    sprite.flags |= flagBits;
                    sprite.param = param;
                    // The extra block exists only for types with flag bit 2 and a nonzero marker
                    // byte. Its leading int is read and discarded to reach the variant.
                    if ( (actioninfo.flags & 2) != 0 && datainputstream.readByte() != 0 )
                    {
                        datainputstream.readInt();
                        sprite.variant = datainputstream.readByte();
                    }
                    byte sectionCount = datainputstream.readByte();
                    // Only tags 0 and 2 have a payload read here; any other tag consumes just its
                    // tag byte.
                    for ( int section = 0; section < sectionCount; section++ )
                    {
                        switch ( datainputstream.readByte() )
                        {
                            case 0:
                                sprite.readScript(datainputstream);
                                break;

                            case 2:
                                sprite.readApproachCells(datainputstream);
                                break;

                            default:
                                break;
                        }
                    }

                }
            }
            datainputstream.close();
        }
        catch ( Exception exception ) { }
        return sprite;
    }

    public final void removeObjectsByUid(int uid)
    {
        int objectCount;
        // Walks backwards because removeObject shrinks the vector. Every object with this uid is
        // removed, not only the first.
        for ( int k = (objectCount = objects.size()) - 1; k >= 0; k-- )
        {
            Sprite sprite;
            if ( (sprite = (Sprite)objects.elementAt(k)).id == uid )
            {
                removeObject(sprite);
            }
        }

    }

    /**
     * Picks a language from a preferred two-letter code and a fallback code. If neither matches an
     * entry, it blocks until the language menu confirms one.
     */
    public final void initLanguage()
        throws IOException
    {
        // Without the Force-Locale property the value acts as "auto-" with no fallback code.
        String localeSetting = GameUtil.midlet.getAppProperty("Force-Locale");
        if ( null == localeSetting )
        {
            localeSetting = "auto-";
        }
        String locale = System.getProperty("microedition.locale");
        String fallbackCode;
        try
        {
            // Takes the first two letters of the device locale, lowercased. A missing or shorter
            // locale gives "".
            fallbackCode = locale.toLowerCase().trim().substring(0, 2);
        }
        catch ( Exception exception )
        {
            fallbackCode = "";
        }
        DataInputStream datainputstream;
        short languageCount = (datainputstream = new DataInputStream(getClass().getResourceAsStream("/Languages.bin"))).readShort();
        languageNames = new String[languageCount];
        languageCodes = new String[languageCount];
        languageFontIds = new short[languageCount];
        languageFontSizes = new short[languageCount];
        languageFlags = new int[languageCount];
        // languageMenu holds the identity order, one entry per language.
        languageMenu = new int[languageCount];
        for ( int i = 0; i < languageCount; i++ )
        {
            languageCodes[i] = GameUtil.readString(datainputstream);
            languageNames[i] = GameUtil.readString(datainputstream);
            languageFontIds[i] = datainputstream.readShort();
            languageFontSizes[i] = datainputstream.readShort();
            languageFlags[i] = datainputstream.readInt();
            languageMenu[i] = i;
        }

        datainputstream.close();
        // A language index that is already set skips detection and the menu.
        if ( GameUtil.languageIndex >= 0 )
        {
            loadLanguage(GameUtil.languageIndex);
            return;
        }
        String preferredCode = "";
        if ( GameUtil.languageIndex >= 0 )
        {
            preferredCode = languageCodes[GameUtil.languageIndex].toLowerCase();
        }
        else
        {
            // At this point the index is negative, so the menu cursor starts at the first entry.
            GameUtil.languageIndex = 0;
        }
        // With "auto-xx" the device code is preferred and xx is the fallback. So "auto-en" on a
        // German device tries "de" and then "en".
        if ( localeSetting.startsWith("auto-") )
        {
            if ( 0 == preferredCode.length() )
            {
                preferredCode = fallbackCode;
            }
            try
            {
                fallbackCode = localeSetting.substring(5, 7);
            }
            catch ( Exception noFallbackCode )
            {
                fallbackCode = "";
            }
            // Without a device code the fallback is the only code tried.
            if ( 0 == preferredCode.length() )
            {
                preferredCode = fallbackCode;
            }
        }
        else
        if ( !localeSetting.equals("menu") )
        {
            try
            {
                preferredCode = localeSetting.substring(0, 2);
            }
            catch ( Exception noPreferredCode )
            {
                preferredCode = "";
            }
        }
        if ( preferredCode.length() > 0 )
        {
            int match = -1;
            int fallbackMatch = -1;
            for ( int l = 0; l < languageNames.length; l++ )
            {
                // A preferred match ends the search. Among fallback matches seen before it, the
                // last one is kept.
                if ( languageCodes[l].toLowerCase().equals(preferredCode) )
                {
                    match = l;
                    break;
                }
                if ( languageCodes[l].toLowerCase().equals(fallbackCode) )
                {
                    fallbackMatch = l;
                }
            }

            if ( match < 0 )
            {
                match = fallbackMatch;
            }
            // With no match languageChosen stays false and the wait below runs.
            if ( match >= 0 )
            {
                languageChosen = true;
                GameUtil.languageIndex = match;
            }
        }
        // waits until a language is picked in the language menu
        while ( !languageChosen )
        {
            // languageChosen is set by languageMenuKey on action 8. Interruptions of the sleep are
            // ignored.
            serviceFrame();
            try
            {
                Thread.sleep(100L);
            }
            catch ( Exception interrupted ) { }
        }
        loadLanguage(GameUtil.languageIndex);
    }

    public final void languageMenuKey(int keyCode)
    {
        if ( null == languageNames )
        {
            return;
        }
        switch ( getGameAction(keyCode) )
        {
            case 1:
                // Adding the length keeps the result non-negative: index 0 of 5 languages becomes
                // 4.
                GameUtil.languageIndex = (GameUtil.languageIndex - 1 + languageNames.length) % languageNames.length;
                return;

            case 6:
                // Wraps from the last entry back to 0.
                GameUtil.languageIndex = (GameUtil.languageIndex + 1) % languageNames.length;
                break;

            case 8:
                languageChosen = true;
                return;

            default:
                break;
        }
    }

    public final void paintLanguageMenu(PaintContext paintcontext)
    {
        if ( null == languageNames )
        {
            return;
        }
        // The names array is allocated before it is filled, so a null first name means reading has
        // not reached it yet.
        if ( null == languageNames[0] )
        {
            return;
        }
        int left = paintcontext.getClipX();
        int top = paintcontext.getClipY();
        int areaWidth = paintcontext.clipWidth;
        int areaHeight = paintcontext.clipHeight;
        paintcontext.color = 0;
        paintcontext.fillRect(left, top, areaWidth, areaHeight);
        int rowHeight = GameUtil.fontHeight(1) + 4;
        // Centers the list vertically: 4 rows of 16 px in a 200 px area start at 100 - 32 = 68.
        int listTop = areaHeight / 2 - languageNames.length * rowHeight / 2;
        for ( int row = 0; row < languageNames.length; row++ )
        {
            if ( row == GameUtil.languageIndex )
            {
                paintcontext.color = 0xffffff;
                // An 80 px bar centered horizontally marks the selected row. Its text is drawn
                // black on the bar, and the other rows white on black.
                paintcontext.fillRect(left + (areaWidth - 80) / 2, top + listTop + row * rowHeight, 80, rowHeight);
            }
            GameUtil.drawText(paintcontext, languageNames[row], 1, left + areaWidth / 2, top + listTop + row * rowHeight + rowHeight / 2, 3, row == GameUtil.languageIndex ? 0 : 0xffffff);
        }

    }

    /**
     * Builds "/Strings_<code>.bin", so code "en" gives "/Strings_en.bin". The caller owns the
     * returned stream and must close it.
     */
    public final DataInputStream openStringsStream(int language)
    {
        return new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/Strings_").append(languageCodes[language]).append(".bin").toString()));
    }
	public static int[] tempTriple = new int[3];
	public static int[] scratchTriple = new int[3];
	public static int[] tempRect = new int[4];
	public static int[] scratchRect = new int[4];

	public int focusX;
	public int focusY;
	public int lastCullY;
	public int cameraOffsetX;
	public int holdTimer;
	public int zoneState;
	public int viewportHeight;
	public int clipX;
	public int clipWidth;
	public int clipHeight;
	public int cellSize = 16;
	public boolean redrawPending = false;
	public int stepCount;
	public Vector messageQueue = new Vector();
	public Sprite currentEntity;
	public short[] mapTiles;
	public byte[] mapFlags;
	public String[] labels;
	public String[] extraLabels;
	public int[][] sceneInfo;
	public int[][] sceneImageGroups;
	public int[][][] sceneFrames;
	public int sceneIndex = -1;
	public int sceneFrameIndex;
	public int sceneFrameTime;

	private static final int[] soundOptions = { 12, 11 };

	public int finalQuestGiver;
	public int finalQuestCandidate = -1;
	public int questTimer;

	public boolean bonusActive;
	public int actionStep;
	public int menuOffset;
	public int messages = -1;
	public int[] counts;
	public int usedAction;
	public int sceneCounter = 0;
	public boolean replayingQuests;
	public byte[][] rawData = null;
	public int timerValue;
	public int statPointsGained;
	public int questsFinished;
	public Stack stateStack = new Stack();
	public int soundChoice = 0;
	public Hashtable spawnGroups;
	public Vector pendingList;
	public int noticeCount;
	public int menuDelta;
	public char lastChar;
	public static int globalState;
	private short[][][][] animationData;
	public int[][] finalTable;

	public final void loadLanguage(int index) throws java.io.IOException
	{
		languageIndex = index;

		// If the resource fails to open or read, labels stays null, active is not set, and
		// getString throws.
		labels = null;

		DataInputStream dis = openStringsStream(index);

		labels = readStrings(dis);

		dis.close();

		active = true;

		loadCurrent();
	}

	public final void loadCurrent()
	{
		// The chosen language is kept in the settings, as the options keep music and vibration.
		saveSettings();
	}

	public final String getString(int index)
	{
		// An index outside the loaded set returns null instead of throwing.
		if (index >= 0 && index < labels.length)
		{
			return labels[index];
		}

		return null;
	}

	//----------------------------------------------------------------
	// * MovieState2
	//----------------------------------------------------------------
	public final void readScenes(DataInputStream dis) throws java.io.IOException
	{
		sceneInfo = new int[dis.readShort()][2];
		sceneFrames = new int[sceneInfo.length][][];
		sceneImageGroups = new int[sceneInfo.length][];

		for (int i = 0; i < sceneFrames.length; i++)
		{
			// Читаем информацию о сцене

			sceneInfo[i][0] = dis.readInt();
			sceneInfo[i][1] = dis.readBoolean() ? 1 : 0;

			// Читаем группы

			sceneImageGroups[i] = readIntArray(dis);

			// Читаем кадры

			sceneFrames[i] = new int[dis.readShort()][3];

			for (int j = 0; j < sceneFrames[i].length; j++)
			{
				// Читаем информацию о кадре

				sceneFrames[i][j][0] = dis.readShort();
				sceneFrames[i][j][1] = dis.readInt();
				sceneFrames[i][j][2] = dis.readShort();
			}
		}

		// Сбрасываем значение индекса сцены

		sceneIndex = -1;
	}

	public final void startCutscene(int index)
	{
		sceneIndex = index;
		sceneFrameIndex = 0;
		sceneFrameTime = 0;

		for (int i = 0; i < sceneImageGroups[sceneIndex].length; i++)
		{
			loadResource(sceneImageGroups[sceneIndex][i]);
		}

		setTransition(false, 0, 0);

		super.sceneBackground = sceneInfo[sceneIndex][0];

		// Уведомление о сбросе камеры

		setCamera(-1, -1);

		// Проигрываем звуки сцен

		if (1 == sceneIndex)
		{
			playSound(1);
		}
	}

	public final void endCutscene()
	{
		// Выключаем музыку заставки

		if (1 == sceneIndex)
		{
			setPaused(true);
		}

		// This undoes startCutscene: the groups it enabled are disabled, and the stage is reapplied
		// afterwards.
		super.resetSceneGraphics();

		super.sceneBackground = sceneInfo[sceneIndex][0];

		for (int i = 0; i < sceneImageGroups[sceneIndex].length; i++)
		{
			unloadResource(sceneImageGroups[sceneIndex][i]);
		}

		setTransition(false, 0, 0);

		sceneIndex = -1;
	}

	public final void setCamera(int x, int y)
	{
		focusX = x;
		focusY = y;
	}

	public final void updateCutscene(int delta)
	{
		// Once the last frame has passed, every call runs skipScene until the scene changes.
		// startCutscene must have set sceneIndex to a valid scene first.
		if (sceneFrameIndex >= sceneFrames[sceneIndex].length)
		{
			skipScene();

			return;
		}

		sceneFrameTime += delta;

		int previousFrame = sceneFrameIndex;

		// A frame's first field is how long it lasts, in the same units as delta. When the frame
		// changes, sceneFrameTime is reset to 0 and any overshoot is dropped: with a duration of 100 and
		// deltas of 60, the frame advances on the second call and the extra 20 is not carried
		// over.
		if (sceneFrameTime >= sceneFrames[sceneIndex][sceneFrameIndex][0])
		{
			sceneFrameIndex++;
		}

		// Key 8 skips the whole scene only when the scene's second field, read as a boolean, is 1.
		// The next updateCutscene call then sees sceneFrameIndex at the end and runs skipScene.
		if (isKeyPressed(8) && 0 != sceneInfo[sceneIndex][1])
		{
			sceneFrameIndex = sceneFrames[sceneIndex].length;
		}

		if (previousFrame != sceneFrameIndex)
		{
			super.sceneBackground = sceneInfo[sceneIndex][0];

			sceneFrameTime = 0;
		}
	}

	public final void paintCutscene(PaintContext paintContext)
	{
		if (sceneFrameIndex >= sceneFrames[sceneIndex].length)
		{
			return;
		}

		int workSpaceX = paintContext.getClipX();
		int workSpaceY = paintContext.getClipY();
		int workSpaceWidth = paintContext.clipWidth;
		int workSpaceHeight = paintContext.clipHeight;

		int workSpaceCenterX = workSpaceX + workSpaceWidth / 2;
		int workSpaceCenterY = workSpaceY + workSpaceHeight / 2;

		int[] frame = sceneFrames[sceneIndex][sceneFrameIndex];

		paintContext.color = frame[1];

		paintContext.setClip(workSpaceX, workSpaceY, workSpaceWidth, workSpaceHeight);

		int imageIndex = frame[2];

		switch (sceneIndex)
		{
			case 0:
			{
				// In scene 0, image 1284 is replaced by the icon of the current string set.
				if (1284 == imageIndex)
				{
					imageIndex = languageFontIds[languageIndex];
				}

				break;
			}

			case 4:
			case 6:
			{
				// Scenes 4 to 7 draw image 1285 under the frame's own image.
				drawImage(paintContext, 1285, workSpaceCenterX, workSpaceCenterY);

				break;
			}

			case 5:
			case 7:
			{
				drawImage(paintContext, 1285, workSpaceCenterX, workSpaceCenterY);

				paintContext.color = 0;

				// Scenes 5 and 7 reset the color and clip to the full 320x240 area before the
				// frame image is drawn.
				paintContext.setClip(0, 0, 320, 240);

				setPalette(-1);

				break;
			}
		}

		// An image index of -1 means the frame has no image.
		if (-1 != imageIndex)
		{
			drawImage(paintContext, imageIndex, workSpaceCenterX, workSpaceCenterY);
		}
	}

	public final void skipScene()
	{
		switch (sceneIndex)
		{
			case 0:
			{
				requestState(17, null);

				break;
			}

			case 1:
			{
				startCurrentLevel();

				break;
			}

			case 2:
			{
				requestState(27, null);
			}
			// Scene 2 runs as overlay 10 (confirmDialog), so it falls through to be closed: state 27
			// is not entered while that overlay is on top.

			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			{
				popAction();

				break;
			}

			case 3:
			{
				requestState(29, null);

				break;
			}
		}
	}

	//----------------------------------------------------------------
	// * MenuState2
	//----------------------------------------------------------------
	private void enterSoundPrompt()
	{
		// Сброс индекса выбора

		soundChoice = 0;
	}

	private void updateSoundPrompt(int delta)
	{
		// Изменение индекса выбора

		int key = 0;

		if (isKeyPressed(1))
		{
			key = -1;
		}
		else if (isKeyPressed(6))
		{
			key = 1;
		}

		// Adding the length before taking the remainder lets the selection wrap in both
		// directions. With 2 entries, 0 moved by -1 gives (0 - 1 + 2) % 2 = 1.
		soundChoice = (soundChoice + key + soundOptions.length) % soundOptions.length;

		// Если выбрана реакция, то меняем и запускаем действие

		if (isKeyPressed(8))
		{
			// Choosing the entry whose code is 11 turns music on, and any other entry turns it
			// off.
			setMusicEnabled(11 == soundOptions[soundChoice]);

			startIntro();
		}
	}

	private void drawSoundPrompt(PaintContext paintContext)
	{
		paintContext.color = 0;

		paintContext.setClip(0, 0, 320, 240);

		drawText(paintContext, wrapText(getString(55), 0, 304), 0, 160, 90, 17, 0xffffff);

		for (int i = 0; i < soundOptions.length; i++)
		{
			int deltaY = i * 15;

			drawText(paintContext, getString(soundOptions[i]), 0, 159, 150 + deltaY, 3, 0xffffff, 0);

			if (soundChoice == i)
			{
				drawImage(paintContext, 44, 188, 150 + deltaY);
				drawImage(paintContext, 45, 130, 150 + deltaY);
			}
		}
	}

	private void startIntro()
	{
		setState(23, null);
	}

	//----------------------------------------------------------------
	// * Quests
	//----------------------------------------------------------------
	// Режим квестов

	public int[][] questDefs;
	public int[][] questCriteria;
	public int[] questStatus;
	public int[] branchDelays;
	public int[][] branchParents;

	//** Реализация методов **//

	public final void readQuests(DataInputStream dis) throws java.io.IOException
	{
		questDefs = new int[dis.readShort()][7];
		questCriteria = new int[questDefs.length][];
		questStatus = new int[questDefs.length];
		branchDelays = new int[questDefs.length];
		branchParents = new int[questDefs.length][];

		for (int i = 0; i < questDefs.length; i++)
		{
			// Основная информация об анкете

			questDefs[i][0] = dis.readInt();
			questDefs[i][1] = dis.readInt();
			questDefs[i][2] = dis.readShort();
			questDefs[i][3] = dis.readInt();
			questDefs[i][4] = dis.readInt();
			questDefs[i][5] = dis.readInt();
			questDefs[i][6] = dis.readInt();

			// Данные о критериях квеста

			questCriteria[i] = new int[dis.readShort() * 3];

			for (int j = 0; j < questCriteria[i].length; j += 3)
			{
				int type = dis.readInt();

				switch (type)
				{
					case 0:
					case 1:
					{
						questCriteria[i][j + 0] = type;

						questCriteria[i][j + 1] = dis.readInt();
						questCriteria[i][j + 2] = dis.readInt();
						break;
					}

					case 2:
					{
						// Время на следующую анкету

						branchDelays[i] = dis.readShort();

						// branchParents[i] stays null unless the quest has a type 2 entry, and then
						// branchDelays[i] also stays 0. hasBranch is false for such quests, and callers
						// check it before they read branchParents[i].
						branchParents[i] = new int[dis.readShort()];

						for (int k = 0; k < branchParents[i].length; k++)
						{
							branchParents[i][k] = dis.readInt();
						}

						break;
					}
				}
			}
		}

		// Сброс активного квеста

		clearQuestTimer();
	}

	public final void tickQuests(int frameTicks2)
	{
		// Флаг запуска анкеты

		boolean mayStartNew = true;

		for (int i = 0; i < questDefs.length; i++)
		{
			switch (questStatus[i])
			{
				// A quest in state 2 falls through into case 4, so both states block the search
				// for a new quest below.
				case 2:
				{
					if (meetsReadyCondition(i))
					{
						questStatus[i] = 4;

						dispatchCommand(-1, 32, questDefs[i][0], 0);

					}
				}

				// Анкета начата - запускать нельзя

				case 4:
				{
					mayStartNew = false;
				}
			}
		}

		if (questTimer > 0)
		{
			questTimer = Math.max(0, questTimer - frameTicks2);

			if (0 == questTimer)
			{
				if (isInputBlocked())
				{
					// If a bonus is ready when the timer expires, the timer is set to 1 so the
					// expiry is checked again on the next tick.
					questTimer = 1;

					return;
				}

				// Время вышло

				queueCommand(0, -1, 11, timedQuest, 0);
			}
		}
		else
		{
			// New quests are searched for only when no timer is running and no quest is in state 2
			// or 4. The first branching quest with any parent in state 1 wins.
			if (mayStartNew)
			{
				// Сброс активного квеста

				clearQuestTimer();

				// Ищем новую анкету

				for (int i = 0; i < branchDelays.length; i++)
				{
					// Проверяем, существует ли анкета для данной

					if (!hasBranch(i))
					{
						continue;
					}

					// Ищем родительскую анкету в состоянии 1

					boolean result = false;

					for (int k = 0; k < branchParents[i].length; k++)
					{
						// A parent id that is missing from questDefs makes indexOfQuest return -1,
						// and the array access then throws. Every id in branchParents must exist.
						if (1 == questStatus[indexOfQuest(branchParents[i][k])])
						{
							result = true;

							break;
						}
					}

					if (result)
					{
						timedQuest = questDefs[i][0];

						questTimer = branchDelays[i];

						return;
					}
				}
			}
		}
	}

	public final void refreshQuests()
	{
		replayingQuests = true;

		for (int i = 0; i < questDefs.length; i++)
		{
			// States are replayed in steps, so a quest in state 8 fires events 29, 32 and 31, in
			// that order. replayingQuests is true only while this replay runs.
			if (questStatus[i] >= 2)
			{
				dispatchCommand(-1, 29, questDefs[i][0], 0);
			}

			if (questStatus[i] >= 4)
			{
				dispatchCommand(-1, 32, questDefs[i][0], 0);
			}

			if (questStatus[i] >= 8)
			{
				dispatchCommand(-1, 31, questDefs[i][0], 0);
			}
		}

		// Сброс флага

		replayingQuests = false;
	}

	public final void resetQuests()
	{
		for (int i = 0; i < questDefs.length; i++)
		{
			questStatus[i] = 1;
		}

		// Сброс номера клетки дорожки

		finalQuestGiver = -1;
	}

	public final void loadQuestState(DataInputStream dis) throws java.io.IOException
	{
		for (int i = 0; i < questDefs.length; i++)
		{
			// Quest states are 0 to 8, so one byte per quest is enough. The count comes from
			// questDefs, so quests must be read before states.
			questStatus[i] = dis.readByte();
		}

		// Читаем текущую клетку дорожки

		finalQuestGiver = dis.readInt();
	}

	public final void saveQuestState(DataOutputStream dos) throws java.io.IOException
	{
		for (int i = 0; i < questDefs.length; i++)
		{
			dos.writeByte(questStatus[i]);
		}

		// Пишем текущую клетку дорожки

		dos.writeInt(finalQuestGiver);
	}

	public final void acceptQuest(int index)
	{
		int newIndex = indexOfQuest(index);

		// Анкета уже выполнена

		if (questStatus[newIndex] >= 2)
		{
			return;
		}

		if (30 == index)
		{
			// Запоминаем клетку дорожки

			finalQuestGiver = finalQuestCandidate;
		}

		messages = 1;

		questStatus[newIndex] = 2;

		dispatchCommand(-1, 29, index, 0);

		// Включение дочерних анкет

		for (int i = 0; i < questDefs.length; i++)
		{
			// Пропускаем деактивированные и выполненные анкеты

			if (!hasBranch(i) || 1 == questStatus[i] || 8 == questStatus[i])
			{
				continue;
			}

			// Проверяем, есть ли наша анкета в списке родительских

			boolean result = false;

			for (int k = 0; k < branchParents[i].length; k++)
			{
				if (index == branchParents[i][k])
				{
					result = true;

					break;
				}
			}

			// Если анкета найдена, то запускаем ее

			if (result)
			{
				finishQuest(questDefs[i][0]);
			}
		}

		// Сброс активного квеста

		clearQuestTimer();

		playSound(15);
	}

	public final void finishQuest(int index)
	{
		int newIndex = indexOfQuest(index);

		// Анкета уже назначена

		if (questStatus[newIndex] >= 8)
		{
			return;
		}

		// Включение анкеты

		questStatus[newIndex] = hasBranch(newIndex) ? 1 : 8;

		dispatchCommand(-1, 31, index, 0);

		// Сбрасываем действие анкеты в очереди

		rewardQuestGiver(questDefs[newIndex][1]);

		// Терминальная анкета

		if (!hasBranch(newIndex))
		{
			questsFinished++;
		}

		// Сброс активного квеста

		clearQuestTimer();

		playSound(16);

		if (29 == index)
		{
			queueAction(10, new Integer(8));
		}

		// Quest 30, the one a character at relationship 100 offers (findQuestByState), ends the story: a box of type
		// 1 asks first (Yes plays the ending cut-scene, No plays on)
		if (30 == index)
		{
			queueAction(8, new int[] { 1, 86, 11, 12 });
		}
	}

	public final int getQuestState(int index)
	{
		int newIndex = indexOfQuest(index);

		// Запрос состояния

		return questStatus[newIndex];
	}

	public final boolean isQuestDone(int index)
	{
		// Проверяем, выполнена ли анкета

		if (8 == getQuestState(index))
		{
			return true;
		}

		return false;
	}

	public final boolean isQuestTargetClear(int index)
	{
		// Ищем анкеты, результат которых связан с действием

		for (short i = 0; i < questDefs.length; i++)
		{
			if (index != questDefs[i][1])
			{
				continue;
			}

			// Проверяем, выполнены ли действия

			if (0 == (8 & questStatus[i]))
			{
				return false;
			}
		}

		return true;
	}

	public final int findQuestByState(int mask, int value)
	{
		for (short i = 0; i < questDefs.length; i++)
		{
			// Проверяем, есть ли анкета в списке

			if (0 == (mask & questStatus[i]) || !meetsGiveCondition(i))
			{
				continue;
			}

			if (30 == questDefs[i][0])
			{
				// Quest 30 matches the saved cell once finalQuestGiver is set. Before that, it matches any
				// cell of tier 3 and records that cell in finalQuestCandidate.
				if (finalQuestGiver != -1)
				{
					if (value == finalQuestGiver)
					{
						return questDefs[i][0];
					}
				}
				else
				{
					// Находим клетку

					if (3 == getRelationshipTier(value))
					{
						finalQuestCandidate = value;

						return questDefs[i][0];
					}
				}
			}
			else
			{
				// Найдена анкета, результат выполнения которой можно применить

				if (value == questDefs[i][1])
				{
					return questDefs[i][0];
				}
			}
		}

		return -1;
	}

	public final int findQuestAvailable()
	{
		return pickRandomQuest(false);
	}

	public final int pickRandomQuest(boolean mask)
	{
		// Количество неактивных и активных квестов

		short countA = 0;
		short countB = 0;

		// Bits 2 and 4 count quests in state 2 or 4, and bit 1 counts quests in state 1. The
		// state-1 pool is used only when the first pool is empty.
		int value = 6;

		// Ищем количество активных и неактивных квестов

		for (short i = 0; i < questDefs.length; i++)
		{
			if (0 != (value & questStatus[i]))
			{
				countA++;
			}

			if (0 != (1 & questStatus[i]))
			{
				countB++;
			}
		}

		// Квестов не найдено

		if (0 == countA && 0 == countB)
		{
			return -1;
		}

		// Проверяем маску

		if (mask && 0 == countA)
		{
			return -1;
		}

		// Выбираем анкету в следующем режиме

		if (0 == countA)
		{
			value = 1;
		}

		short count = 0 != countA ? countA : countB;

		// Находим случайное число

		int index = randomOneTo(count);

		count = 0;

		// Находим анкету

		for (int k = 0; k < questDefs.length; k++)
		{
			// Поиск соответствующей анкеты

			if (0 != (value & questStatus[k]))
			{
				count++;
			}

			if (index == count)
			{
				return questDefs[k][0];
			}
		}

		return -1;
	}

	public final int thoughtSpriteFor(int index)
	{
		if (-1 == index)
		{
			return -1;
		}

		// Получаем параметр действия квеста

		int newIndex = indexOfQuest(index);

		return questDefs[newIndex][2];
	}

	public final String getQuestLabel(int index)
	{
		int newIndex = indexOfQuest(index);

		return getString(-1 != questDefs[newIndex][1] ? 227 : 226);
	}

	public final int getQuestTitle(int index)
	{
		int newIndex = indexOfQuest(index);

		return questDefs[newIndex][3];
	}

	public final String getQuestText(int index, int id)
	{
		int newIndex = indexOfQuest(index);

		// Форматируем строку

		return formatString(getString(questDefs[newIndex][id]), getFieldValues(newIndex));
	}

	public final int indexOfQuest(int index)
	{
		// Ищем индекс анкеты по идентификатору

		for (int i = 0; i < questDefs.length; i++)
		{
			if (index == questDefs[i][0])
			{
				return i;
			}
		}

		return -1;
	}

	public final boolean meetsReadyCondition(int index)
	{
		return checkConditions(index, QUEST_CELL_TEST);
	}

	public final boolean meetsGiveCondition(int index)
	{
		return checkConditions(index, QUEST_CELL_ANSWER);
	}

	public final boolean checkConditions(int index, int mode)
	{
		int[] cells = questCriteria[index];

		for (int i = 0; i < cells.length; i += 3)
		{
			// Ячейка не для данного режима

			if (mode != cells[i + 0])
			{
				continue;
			}

			int counter;

			// Проверяем статы игрока

			if ((counter = cells[i + 1]) != -1 && counters[counter] < cells[i + 2])
			{
				return false;
			}
		}

		return true;
	}

	public final boolean hasBranch(int index)
	{
		// Метод проверяет, имеет ли анкета дочерние анкеты

		if (0 != branchDelays[index])
		{
			return true;
		}

		return false;
	}

	public final void clearQuestTimer()
	{
		// Сброс таймера

		timedQuest = -1;

		questTimer = 0;
	}

	//** Квестовая ветка **//

	public static final int QUEST_CELL_TEST = 1;
	public static final int QUEST_CELL_ANSWER = 0;

	//** Форматирование текста **//

	public final Object getField(int index, int id)
	{
		// Параметры форматирования

		switch (id)
		{
			// Отвеченный текст

			case 0x00:
			{
				return playerName;
			}
		}

		return null;
	}

	public final Object[] getFieldValues(int index)
	{
		// A single slot, so only placeholder 0, the entered text, is filled in.
		Object[] values = new Object[1];

		// Заполняем массив значений

		for (int i = 0; i < values.length; i++)
		{
			values[i] = getField(index, i);
		}

		return values;
	}

	//----------------------------------------------------------------
	// * Logsys
	//----------------------------------------------------------------
	// Режим реакций

	public int[][] actionInfo;
	public int[][] actionConditions;
	public int[] actionCounts;

	public int lastAction = -1;

	// Флаг текущего действия

	public boolean actionPending = false;

	//** Реализация методов **//

	public final void readActions(DataInputStream dis) throws java.io.IOException
	{
		actionInfo = new int[dis.readShort()][6];
		actionConditions = new int[actionInfo.length][];
		actionCounts = new int[actionInfo.length];

		for (int i = 0; i < actionInfo.length; i++)
		{
			// Читаем основную информацию об анкете

			actionInfo[i][0] = dis.readInt();
			actionInfo[i][1] = dis.readInt();
			actionInfo[i][2] = dis.readInt();
			actionInfo[i][3] = dis.readByte();
			actionInfo[i][4] = dis.readInt();
			actionInfo[i][5] = dis.readInt();

			actionConditions[i] = new int[dis.readShort() * 2];

			// Читаем данные о критерии действия

			for (int j = 0; j < actionConditions[i].length; j += 2)
			{
				// Индекс перменной

				actionConditions[i][j + 0] = dis.readInt();

				// Значение для сравнения

				actionConditions[i][j + 1] = dis.readInt();
			}

			// Читаем параметры

			switch (i)
			{
				case 0:
				{
					readShootingLevels(dis);

					break;
				}

				case 1:
				{
					readCupLevels(dis);

					break;
				}

				case 2:
				{
					readRhythmLevels(dis);

					break;
				}

				case 3:
				{
					readRideLevels(dis);

					break;
				}

				case 4:
				{
					readReactionLevels(dis);

					break;
				}

				default:
				{
					// Читаем дополнительный идентификатор

					dis.readShort();

					break;
				}
			}
		}
	}

	public final void resetMinigameCounts()
	{
		// Сброс значений

		for (int i = 0; i < actionCounts.length; i++)
		{
			actionCounts[i] = 0;
		}
	}

	public final void loadMinigameState(DataInputStream dis) throws java.io.IOException
	{
		actionCounts = readIntArray(dis);
	}

	public final void saveMinigameState(DataOutputStream dos) throws java.io.IOException
	{
		writeIntArray(dos, actionCounts);
	}

	public final void startMinigame(int type, int id, int mode)
	{
		// A real id bypasses the readiness check for every type except 1.
		if ((-1 != id && type != 1) || actionReady(type))
		{
			int param = actionCounts[type] / 1;

			// Запускаем агент

			switch (type)
			{
				case 0:
				{
					startShooting(param, mode);

					break;
				}

				case 1:
				{
					startCupGame(param, mode);

					break;
				}

				case 2:
				{
					startRhythm(param, mode);

					break;
				}

				case 3:
				{
					startRide(param, mode);

					break;
				}

				case 4:
				{
					startReaction(param);

					break;
				}

				default:
				{
					// Не найдено действие

					lastAction = -1;

					return;
				}
			}

			// Сохраняем идентификатор текущего действия и замораживаем прохождение

			lastAction = id;

			// lastAction and actionPending are set only after a known type starts. An unknown type
			// clears lastAction and starts no timer.
			actionPending = true;

			// Запускаем таймер действия

			blockInput(actionInfo[type][1]);
		}
		else
		{
			// Действие не запущено

			notifyActionBlocked(type);
		}
	}

	public final boolean actionReady(int index)
	{
		int[] conditions = actionConditions[index];

		for (int i = 0; i < conditions.length; i += 2)
		{
			// Проверяем, что условие задано

			int counter;

			// Pairs of counter index and minimum value; an index of -1 is skipped. With no pairs
			// at all, the action is always ready.
			if ((counter = conditions[i + 0]) != -1 && counters[counter] < conditions[i + 1])
			{
				return false;
			}
		}

		return true;
	}

	public final void showMinigameHelp(int index)
	{
		// Вызываем реакцию агента

		queueAction(0, new Integer(actionInfo[index][3]));
	}

	public final void notifyActionBlocked(int index)
	{
		// Вызываем реакцию агента

		queueAction(8, new int[] { 0, actionInfo[index][4], 4 + 2, -1 });
	}

	public final short findActionIndex(int type)
	{
		// Получаем индекс действия для вопроса

		boolean skipReadyCheck = 19 == type ? true : false;

		// Ищем нужное действие

		for (short i = 0; i < actionInfo.length; i++)
		{
			// Не совпадает идентификатор действия

			if (type != actionInfo[i][0] || (!actionReady(i) && skipReadyCheck == false))
			{
				continue;
			}

			// Возвращаем индекс действия

			return i;
		}

		return -1;
	}

	public final void finishMinigame(int type, int state)
	{
		setPaused(true);

		// После положительного или отрицательного результата мы запускаем сообщения

		if (1 == state || 0 == state)
		{
			// State 1 shows the action's success text and state 0 shows string 425. Any nonzero
			// state counts as a run of the action.
			int caps = 1 == state ? actionInfo[type][5] : 425;

			queueAction(8, new int[] { 0, caps, 4 + 2, -1 });
		}

		// При любом запуске учитываем количество действие в агенте

		if (0 != state)
		{
			actionCounts[type]++;

			if (-1 != actionInfo[type][0])
			{
				adjustActionValue(indexOfAction(actionInfo[type][0]), 5);
			}
		}

		// Сброс опроса и текущего действия

		actionPending = false;

		clearActiveState();

		// Проверяем результат действия

		dispatchCommand(-1, 39, lastAction, state);
	}

	//----------------------------------------------------------------
	// * StatSys
	//----------------------------------------------------------------
	// Режим меток

	public int[][] itemDefs;
	public int[] counters;
	public int[][][] frames;

	//** Реализация методов **//

	public final void readItems(DataInputStream dis) throws java.io.IOException
	{
		// Считываем количество, инициализируем массив

		itemDefs = new int[dis.readShort()][4];
		counters = new int[itemDefs.length];
		frames = new int[itemDefs.length][][];

		for (int i = 0; i < itemDefs.length; i++)
		{
			// Читаем основную информацию о предмете

			itemDefs[i][0] = dis.readInt();
			itemDefs[i][1] = dis.readInt();
			itemDefs[i][2] = dis.readInt();
			itemDefs[i][3] = dis.readShort();

			// Читаем параметры предмета

			frames[i] = new int[dis.readShort()][2];

			for (int j = 0; j < frames[i].length; j++)
			{
				// Читаем эффект

				frames[i][j][0] = dis.readInt();
				frames[i][j][1] = dis.readByte();
			}
		}

		counts = new int[itemDefs.length];
	}

	public final void resetInventory()
	{
		// Задаем начальные значения статов

		for (int i = 0; i < itemDefs.length; i++)
		{
			counters[i] = initialStat(i);
		}
	}

	public final void loadInventoryState(DataInputStream dis) throws java.io.IOException
	{
		// Читаем значения меток

		for (int i = 0; i < itemDefs.length; i++)
		{
			// Counters are saved as single bytes. adjustStat keeps them within 0..100 and useStat
			// never takes one below 0, so a byte holds them without loss.
			counters[i] = dis.readByte();
		}
	}

	public final void saveInventoryState(DataOutputStream dos) throws java.io.IOException
	{
		// Пишем значение меток

		for (int i = 0; i < itemDefs.length; i++)
		{
			dos.writeByte(counters[i]);
		}
	}

	public final void adjustStat(int index, int delta)
	{
		// A counter already at 100 ignores a positive delta. A counter at 95 given +10 ends at
		// 100, but the message still shows "+10".
		if (0 != delta && (delta < 0 || counters[index] < 100))
		{
			// Добавляем расчетное значение

			counters[index] += delta;

			// Ограничиваем счетчик метки в пределах

			counters[index] = Math.max(counters[index], 0);
			counters[index] = Math.min(counters[index], 100);

			// Запускаем расчет эффекта события

			dispatchCommand(-1, 43, index, 0);

			// Для меток типа 2 сообщение не показываем

			if (2 == itemDefs[index][0])
			{
				// Type 2 stats return here, so they change neither messages nor statPointsGained and show no
				// text.
				return;
			}

			switch (itemDefs[index][0])
			{
				case 0:
				{
					messages = 2;

					break;
				}

				case 1:
				{
					messages = 3;

					break;
				}
			}

			// Учитываем количество бонусов

			statPointsGained += Math.max(0, delta);

			// Выводим сообщение

			queueText(getString(itemDefs[index][1]) + " " + (delta > 0 ? "+" : "") + delta);
		}
	}

	public final int initialStat(int type)
	{
		return 0;
	}

	public final boolean useStat(int index)
	{
		// Проверяем, можно ли использовать предмет

		if (!canUseStat(index))
		{
			return false;
		}

		// Стираем текущее использование

		counters[index]--;

		// Применение предмета

		int[][] effects = frames[index];

		for (int i = 0; i < effects.length; i++)
		{
			// Применяем эффект

			changeNeed(effects[i][0], effects[i][1]);
		}

		// Проверка критериев действия после применения предмета или активности

		dispatchCommand(-1, 51, index, 0);

		return true;
	}

	public final boolean canUseStat(int index)
	{
		// Предмет уже потрачен

		if (counters[index] <= 0)
		{
			return false;
		}

		// У предмета нет эффекта

		if (frames[index].length > 0)
		{
			return true;
		}

		return false;
	}

	//----------------------------------------------------------------
	// * Selection
	//----------------------------------------------------------------
	// Режим выбора

	//** Переменные **//

	private int[][] helpEntries;
	private int[][] triggerEvents;
	private int[][][] helpPages;

	private int selected;
	private boolean[] helpShown;

	private int triggerTimer;
	private int triggerStep;

	//** Реализация методов **//

	public final void readHelpEntries(DataInputStream dis) throws java.io.IOException
	{
		triggerEvents = new int[dis.readShort()][2];

		for (int i = 0; i < triggerEvents.length; i++)
		{
			triggerEvents[i][0] = dis.readShort();
			triggerEvents[i][1] = dis.readInt();
		}

		helpEntries = new int[dis.readShort()][2];
		helpPages = new int[helpEntries.length][][];

		for (int i = 0; i < helpEntries.length; i++)
		{
			helpEntries[i][0] = dis.readByte();
			helpEntries[i][1] = dis.readBoolean() ? 1 : 0;

			helpPages[i] = new int[dis.readShort()][2];

			for (int j = 0; j < helpPages[i].length; j++)
			{
				for (int k = 0; k < helpPages[i][j].length; k++)
				{
					helpPages[i][j][k] = dis.readInt();
				}
			}
		}

		// Сброс текущего выбора

		selected = -1;

		// Массив закрытых реакций

		helpShown = new boolean[helpEntries.length];
	}
    private static final int GAME_DURATION = 30000;

    private static final int BALL_SIZE	= 44;
    private static final int HIT_COOLDOWN	= 500;




    public int viewportX;
    public int viewportY;
    public int cardTop;
    public int cardWidth;
    public int scrollX;
    public int scrollY;
    public short selectedTile;
    public int stepSize = 16;
    public int stageIndex;
    public int[] actionFlags;
    public int[] itemCounts;
    public int[] itemFlags;
    public int[][][] itemFrames;


    private int subIndex;
    private Vector helpLines;
    private int firstVisible;
    private int lastVisible;

    public static int[][] shootingLevels;
    public static int[] shootingLevel;

    private int elapsedMs;
    private int shotCooldown;
    private int targetsHit;
    private int targetsSpawned;
    private Vector targets;

    private int[] rewardStats;

    private int cursorPosX;
    private int cursorPosY;

    private int moveAngle;
    private int moveRemaining;

    private int targetAnimSlot;
    private int hitAnimSlot;
    private int missAnimSlot;
    private int shotAnimSlot;

    private short sidePanel;

    public static final int[][] SPRITE_COORDS = { { 137, 128 }, { 167, 128 }, { 197, 128 } };
    public static int[][] cupLevels;
    public static int[] cupLevel;


    public int revealSlot;
    public int cupAnimSlot;

    public int cupPhase = 1;

    public int swapCount;
    public int missCount;

    public boolean[] prizeUnder = { false, false, false };

    public boolean hasBonus;
    public int wheelPosition;
    public int spinTime;
    public int totalSteps;
    public int wheelStepTime;
    public int wheelStepElapsed;
    public int resultTimer;


    public static int[][] rhythmLevels;
    public static int[] rhythmLevel;

    public int hitWindow;
    public int[] rhythmSlots;
    public int rhythmTime;
    public int rhythmDuration;
    public int currentSlot;
    public int lastIndex;
    public Sprite drumSprite;
    public int rhythmScore;
    public boolean finished;

    public static final int[] COORD_TABLE =
    {
        741455,
        741455,
       -741455,
        741455,
        2896,
       -2896,
        2896,
        2896
    };

    public int cooldown = 0;

    public int lastSlot = -1;
    public int[][] needDefs;


    public StringBuffer entryBuffer;

    public int maxEntryLen;

    public int menuState;

    private static int FLAG_NONE = 0;

    private static int FLAG_ACTIVE   = 1;

    private short[][][][] conditionTable;

    public final boolean startDialog( final int entryId )
    {
        this.selected = -1;
        this.subIndex = 0;

        for( int row=0; row<this.helpEntries.length; row++ )
        if(        entryId == this.helpEntries[row][0] )
        {  this.selected = row;
            break; 
        }
        if( -1 == this.selected )
        {  return false;
        }

        // entries flagged 0 can only be shown once
        if( this.helpShown[ this.selected ] &&
            0 == this.helpEntries[ this.selected ][1] )
        {  return false;
        }
        this.helpShown[ this.selected ] = true;

        this.firstVisible = 0;
        this.lastVisible = 0;

        if( this.openSubMenu( this.subIndex ))
        {  
        	playSound( 5 ); 
        }

        setSoftKeys( -1, -1 );

        return true;
    }

    public final void updateDialog( final int elapsed )
    {
        // While more pages remain, key -7 drops the text. At the end it does nothing.
        if(      isKeyPressed( -7 ))
        {   if( !this.isListAtEnd())
        	{ this.popAction(); }
        }
        else if( isKeyPressed( -6 ) ||
            isKeyPressed( 8 ) ||
            isKeyPressed( 6 ))
        {  scrollList(
            true, !isKeyPressed( 6 ));
            clearKeys();
        }
        else if( isKeyPressed( 1 ))
        {   this.scrollList( false, false ); 
        clearKeys();
        }
    }

    public final void paintDialog( final PaintContext context )
    {
        context.color = 0x1E4973;
        context.fillRect(    0, 156, 320,  84 );
        context.color = 0x3A78AB;
        context.fillRect(    5, 161, 310,  74 );

        final boolean atEnd = this.isListAtEnd();

        drawImage( context, 82, 33, 224 );
        drawText( context,
            this.getString( atEnd ? 6 : 9 ), 1, 33, 224,
            3, 0xFFFFFF, 0x000000
        );

        if( !atEnd )
        {
            drawImage( context, 82, 287, 224 );
            drawText( context,
                this.getString( 7 ),
                1, 287, 224,
                3, 0xFFFFFF, 0x000000
            );
        }

        final int lineH = fontHeight( 1 );
        for( int line=this.firstVisible; line<this.lastVisible; line++ )
        {  drawText( context, (String)this.helpLines.elementAt( line ),
                1, 156, 162 + (line-this.firstVisible)*lineH, 17,
                0xFFFFFF, 0x000000
            );
        }

        // scroll bar when the text does not fit on one page
        final int pageSize = 53 / fontHeight( 1 );
        if( pageSize < this.helpLines.size())
        {  drawImage( context, 68, 310, 189  );
            drawImage( context, 205, 310, 170 + 38 /
                (  this.helpLines.size() / pageSize + oneIfNonZero( this.helpLines.size() % pageSize ) - 1 ) * ( this.firstVisible / pageSize
                )
            );
        }
    }

    public final void closeDialog()
    {
        // This must run before selected is reset, since it reads the selected row.
        queueCommand(
            0, -1, 4,
            this.helpEntries[ this.selected ][ 0 ], 0
        );

        this.selected = -1;
        this.helpLines = null; restoreSoftKeys();
    }

    public final boolean isHelpShown( final int entryId )
    {
        for( int row=0; row<this.helpEntries.length; row++ )
        if(        entryId == this.helpEntries[row][0] )
        {  return this.helpShown[ row ];
        }
        return false;
    }

    public final void scrollList( final boolean down, final boolean dismissOnEdge )
    {
        if( null != this.helpLines )
        {
            // Paging down from the last page sets firstVisible and lastVisible both to the size,
            // which leaves an empty window. That empty window is the only signal that moves on to
            // the next sub-menu.
            if(  down && (    this.lastVisible != this.helpLines.size() ||
                dismissOnEdge ))
            {
                this.firstVisible  = this.lastVisible;
                this.lastVisible   = Math.min(
                    this.helpLines.size(),
                    this.firstVisible + 53 / fontHeight( 1 )                );
            }
            else if( !down && 0 != this.firstVisible               )
            {  this.lastVisible   = this.firstVisible;
                this.firstVisible   = Math.max( 0,
                this.lastVisible  - 53 / fontHeight( 1 ) );
            }
        }

        // This runs after any paging, so an empty window also advances. A sub-menu whose wrapped
        // text has no lines goes straight to the next one, and running past the last sub-menu pops
        // the action.
        if( dismissOnEdge && 
        this.firstVisible == this.lastVisible         )
        {  this.openSubMenu( this.subIndex + 1 );
        
        // 开放子目录
        }
    }

    public final boolean openSubMenu( final int menuIndex )
    {
        final int[][] entries = this.helpPages[ this.selected ];
        // subIndex is stored before the bound check, so a failed call still leaves it past the end
        // of the entries.
        this.subIndex = menuIndex;

        if(      this.subIndex < entries.length )
        {
            this.firstVisible = 0;
            this.lastVisible = 0;
            this.helpLines = wrapText(
                this.getString(
                    entries[ this.subIndex ][1]  ), 1, 300 ); scrollList( true, true );
            return true;
        }
        this.popAction();
        return false;
    }

    public final boolean isListAtEnd()
    {
        if(      this.lastVisible == this.helpLines.size() )
        {  return true;
        }
        return false;
    }

    public final void resetDialogs()
    {
        for( int entry=0; entry<this.helpShown.length; entry++ )
        {  this.helpShown[ entry ] = false;
        }
    }

    /**
     * The stream has no count: exactly one boolean per entry, in array order, as saveDialogState
     * writes it.
     */
    public final void loadDialogState( final DataInputStream stream ) throws IOException
    {
        for( int entry=0; entry <this.helpShown.length; entry++ )
        {
            this.helpShown[ entry ] = stream.readBoolean();
        }
    }

    public final void saveDialogState( final DataOutputStream stream ) throws IOException
    {
        for( int entry=0; entry <this.helpShown.length; entry++ )
        {
            stream.writeBoolean( this.helpShown[ entry ] );
        }
    }

    public final void readShootingLevels( final DataInputStream stream ) throws IOException
    {
        // Each record has a leading int that is skipped, then three ints.
        this.shootingLevels = new int[
            stream.readShort() ][3];
        for( int enemy=0; enemy<this.shootingLevels.length; enemy++ )
        {
            stream.readInt();
            for( int field=0; field<3; field++ )
            {
                this.shootingLevels[ enemy ][ field ] = stream.readInt();
            }
        }
    }

    public final void startShooting(
        final int stage, final int variant )
    {
        // Stages past the end of the table reuse the last row.
        this.shootingLevel = this.shootingLevels[
            Math.min( stage, this.shootingLevels.length-1 )
        ];
        final ActionInfo info = this.getObjectType( variant );
        final int[] costs = info.getParams(        2 );
        final int[] effects = info.getParams(        8 );
        final int[] sounds = info.getParams(        9 );

        this.rewardStats = info.rewards;
        this.targetAnimSlot = this.allocateSlot( costs[1], costs[2], FLAG_NONE        );
        this.activateSlot( this.targetAnimSlot );
        this.hitAnimSlot  = this.allocateSlot( effects[1 ], effects[ 2], FLAG_ACTIVE );
        this.missAnimSlot     = this.allocateSlot( 63, 500, FLAG_ACTIVE );
        this.shotAnimSlot     = this.allocateSlot( 62, 500, FLAG_ACTIVE );
        this.sidePanel  = getFrameTable( sounds[1 ] )[ 0][0];

        this.elapsedMs = 0;
        this.shotCooldown = 0;
        this.hoverIndex = -1;
        this.targetsHit = 0;
        this.targetsSpawned = 0;
        this.targets = new Vector();

        // The cursor centre starts at least half a ball inside the play area, with y shifted 16
        // pixels down.
        this.cursorPosX     = toFixed( random( 276 ) + 0       + BALL_SIZE/2 );
        this.cursorPosY     = toFixed( random( 164 ) + 16  + BALL_SIZE/2 );
        this.moveRemaining = 0;

        setSoftKeys( 21, 20 );
        this.queueAction(        1 );

        if( !this.isHelpShown( this.actionInfo[0][3] ))
        {  this.showMinigameHelp(        0 );
        }
    }

    private void finishShooting( final boolean won )
    {
        this.freeSlot(         this.targetAnimSlot );
        this.freeSlot(         this.hitAnimSlot );
        this.freeSlot(         this.missAnimSlot );
        this.freeSlot(         this.shotAnimSlot );
        // targetsHit is credited the same way whether the game was won or abandoned.
        this.adjustStat( this.rewardStats[0], this.targetsHit );
        this.targets = null;
        restoreSoftKeys();

        this.popAction();
        this.finishMinigame( 0, 2 );
    }

    public final void updateShooting( final int delta )
    {
        this.elapsedMs += delta;
        this.shotCooldown -= delta;

        // The game ends after 30 seconds or once targetsHit reaches 5. It waits for the cooldown
        // so the last hit animation plays out first.
        if( GAME_DURATION <= this.elapsedMs ||
            5          <= this.targetsHit          )
        {
            if( 0 >= this.shotCooldown )
            {  this.finishShooting( true  );
                return;
            }
        }
        if( isKeyPressed( -7 ))
        {
            this.finishShooting( false );
            return;
        }
        if( isKeyPressed( -6 ))
        {  this.showMinigameHelp(        0 );
        }

        this.moveCursor(  delta );
        this.moveTargets( delta );
        this.findHover();
    }

    public final boolean handleShootingKey( final int keyCode )
    {
        final int gameAction;
        try
        {  gameAction = this.getGameAction( keyCode );
        }
        catch( final IllegalArgumentException exception )
        {  return false;
        }

        switch( gameAction )
        {
        case        FIRE:
            // FIRE is taken as handled even during the cooldown, when it does nothing.
            if( 0 >= this.shotCooldown )
            {  this.hitTarget();
            }
            return true;

        default:
            return false;
        }
    }

    public final void paintShooting( final PaintContext context )
    {
        drawImage( context, 909,
            160, 120 );

        for( int idx=0; idx<this.targets.size(); idx++ )
        {
            final int[] entry = (int[])this.targets.elementAt( idx );
            final short tileId = this.getSlotItem(
                this.targetAnimSlot, entry[2] > 308832 ? 1 : 0, entry[6] );
            if(           this.hoverIndex == idx )
            {  setPalette( 14 );
            }
            drawImage( context, tileId, entry[4], entry[5] );
            if(           this.hoverIndex == idx )
            {  setPalette( -1 );
            }
        }

        // scrolling overlay tiled over the whole screen
        final short tileW   = getImageWidth( 949 );
        final short tileH   = getImageHeight( 949 );
        // Two extra tiles in each direction keep the screen covered while the layer is offset. It
        // drifts 50 px/s left and 25 px/s down; the rows start a tile above the screen.
        final int   cols = 320 / tileW + 2;
        final int   rows = 240 / tileH + 2;
        final int   offsetX    = ( this.elapsedMs * 50/1000 ) % tileW;
        final int   offsetY    = ( this.elapsedMs * 25/1000 ) % tileH;

        for( int col=0; col<cols; col++ )
        for( int row=0; row<rows; row++ )
        {  drawImage( context, 949,
            -offsetX + tileW*col,
            offsetY - tileH + tileH*row  );
        }

        final int screenX = fromFixed( this.cursorPosX ) ;
        final int screenY = fromFixed( this.cursorPosY ) ;

        if( isSlotActive( this.shotAnimSlot ))
        {
            drawImage(
                context,
                this.getCurrentSlotItem( this.shotAnimSlot, 0 ),
                screenX, screenY
            );
        }
        else if( 0 >= this.shotCooldown                                )
        {  
        	drawImage(
        			context,
        			-1 != this.hoverIndex ? 941 : 940,
        					screenX, screenY
    			);
        }

        short icon = 923;
        if(        this.isSlotActive( 
        		this.hitAnimSlot ))
        {  icon = this.getCurrentSlotItem( 
        		this.hitAnimSlot, 0 );
        }
        else if( this.isSlotActive( 
        		this.missAnimSlot ))
        {  icon = this.getCurrentSlotItem( 
        		this.missAnimSlot, 0 );
        }
        drawImage( context, icon, screenX, screenY );

        drawImage( context, this.sidePanel, 320, 0  );
        drawText( context,
            this.formatDuration( GAME_DURATION - this.elapsedMs, false, true, true ),
            1, 239, -2,
            17,
            0xFFFFFF, 0x000000
        );
        drawText( context,
            "x" + this.targetsHit, 1, 298, -2,
            20,
            0xFFFFFF, 0x000000
        );
    }

    private void hitTarget()
    {
        if(       -1 != this.hoverIndex ) 
        {
            // The removed index no longer matches hoverIndex. findHover works it out again on the
            // next update.
            this.targets.removeElementAt(
                this.hoverIndex );
            this.targetsHit++;
            this.activateSlot( this.hitAnimSlot   );
            vibrate( HIT_COOLDOWN );
            playSound( 19 );
        }
        else
        {   this.activateSlot( this.missAnimSlot   ); 
        }
        this.activateSlot( this.shotAnimSlot   );

        // One cooldown both blocks the next shot and freezes the cursor, matching the vibration
        // length.
        this.shotCooldown = HIT_COOLDOWN;
    }

    private void moveCursor( final int delta )
    {
        // During the hit cooldown the cursor does not move.
        if( 0 < this.shotCooldown )
        {  return;
        }

        // pick a new random destination and compute the travel time towards it
        if( 0 == this.moveRemaining   )
        {
            final int targetX = toFixed( random( 276 ) + 0       + BALL_SIZE/2 );
            final int targetY = toFixed( random( 164 ) + 16  + BALL_SIZE/2 );
            toPolar(
                targetX - this.cursorPosX,
                targetY - this.cursorPosY  );
            // toPolar leaves its result in shared fields, so it must be read before any other
            // polar call.
            this.moveAngle  = polarAngle;

            this.moveRemaining = fromFixed(
                fixedDiv( polarLength, this.shootingLevel[0] )*1000 );
            return;
        }

        // The last step is clamped to the time left, so moveRemaining reaches exactly 0.
        final int min = Math.min(
            delta, this.moveRemaining );
        final int step  = this.shootingLevel[0] * min/1000;

        toCartesian( this.moveAngle, step       );
        this.cursorPosX += cartesianX;
        this.cursorPosY += cartesianY;
        this.moveRemaining -= min;
    }

    private void moveTargets( final int delta )
    {
        for( int idx=0; idx<this.targets.size(); idx++  )
        {
            final int[] entry = (int[])this.targets.elementAt( idx );
            final int time = entry[6] + delta;
            // Each target moves along a straight path at shootingLevel[2] per second, plus a sideways
            // sine offset scaled by entry[3]. The path-local point is turned by the path angle
            // entry[2] and added to the origin in entry[0] and entry[1].
            final int x = toFixed( time * this.shootingLevel[2 ] / 1000 );

            toPolar( x, entry[3] * sin( fixedMul( x, 3276 )));

            toCartesian(
                polarAngle  + entry[2],
                polarLength );

            entry[4] = fromFixed( cartesianX ) + entry[0];
            entry[5] = fromFixed( cartesianY ) + entry[1];
            entry[6] = time;
        }

        // Targets older than 5000 ms are removed. The loop runs backwards so removing one does not
        // skip the next.
        for( int idx = this.targets.size()-1;
            0 <= idx;
            idx--               )
        {
            final int[] entry;

            if( (entry = (int[])this.targets.elementAt(
                    idx ))[6] > 5000 )
            {  this.targets.removeElementAt( idx );
            }
        }

        // This spawns one target per shootingLevel[1] ms, with the first at time 0. Example: 1500 ms
        // spacing at 3200 ms elapsed allows 3 in all. Only one is added per update.
        if( this.targetsSpawned < this.elapsedMs / this.shootingLevel[ 1 ] + 1 )
        {  this.spawnTarget();
        }
    }

    private void spawnTarget()
    {
        // Targets start below the screen at y 260, off one side, and head toward the far side 280
        // pixels higher. The signed random value sets which way the wobble swings first.
        int fromX        = -20;
        int fromY        = 0;

        int toX          = 340;
        int toY          = 0;

        // enter from either side of the screen
        if(           random( 2 ) == 0 )
        {  
            fromX = 340;
                toX = -20;
        }
        
        toPolar( toX - fromX, -280 );

        final int spawnAngle = normalizeAngle( polarAngle );
        int         spawnSpeed = random( 30 ) + 20;
        if(         random( 2 ) == 0 )
        {  spawnSpeed  =   -spawnSpeed;
        }

        // Entry layout: origin x and y, path angle, wobble factor, current screen x and y, then
        // age in ms.
        final int[] entry = new int[7];

        entry[0] = fromX;
        entry[1] = 260;
        entry[2] = spawnAngle;
        entry[3] = spawnSpeed;
        entry[4] = fromX;
        entry[5] = 260;
        entry[6] = 0;

        this.targets.addElement( entry );
        this.targetsSpawned++;
    }

    private void findHover()
    {
        this.hoverIndex = -1;

        final int left  = fromFixed( this.cursorPosX ) - BALL_SIZE/2;
        final int top   = fromFixed( this.cursorPosY ) - BALL_SIZE/2;

        for( int idx=0; idx<this.targets.size(); idx++              )
        {
            final int[] entry;

            // The first match, the oldest target, wins. The box is the 44-pixel ball around the
            // cursor, with its right and bottom edges excluded.
            if( ( entry = (int[])this.targets.elementAt( idx ) )[4]  >= left && entry[5]  >= top  &&
            entry[4] < left + BALL_SIZE && entry[5] < top  + BALL_SIZE )
            {   this.hoverIndex = idx;
                return;
            }
        }
    }

    public final void readWheelItems( final DataInputStream stream ) throws IOException
    {
        // The wheel indexes this modulo its length, so it must not be empty.
        this.wheelItems = readIntArray( stream );
    }

    public final void readCupLevels( final DataInputStream stream ) throws IOException
    {
        // Each record has a leading int that is skipped, then three ints.
        this.cupLevels = new int[
            stream.readShort() ][3];
        for( int stage=0; stage<this.cupLevels.length; stage++ )
        {
            stream.readInt();
            for( int field=0; field<3; field++ )
            {
                this.cupLevels[ stage ][ field ] = stream.readInt();
            }
        }
    }

    public final void startCupGame(
        final int stage, final int mode )
    {
        this.cupLevel = this.cupLevels[
            Math.min( stage, this.cupLevels.length-1 )
        ];
        // Only mode 1 skips the wheel after a win.
        this.hasBonus     = 1 != mode;

        this.roundStartSlot  = this.allocateSlot(
        		119,  1400,
            FLAG_ACTIVE );
        this.revealSlot  = this.allocateSlot(
        		120,  1500,
            FLAG_ACTIVE );

	      // The static choices table is shared. Column 0 is refilled with new slot handles on
	      // every start, and column 2 is the centre used for swaps.
	      for( int idx=0; idx<this.swapMoves.length; idx++ )
	      {  this.swapMoves[idx][0] = this.allocateSlot(
	          this.swapMoves[idx][1], this.cupLevel[2], FLAG_ACTIVE );
	      }
	      this.resetCounters();

      this.cupPhase = 0;
      setSoftKeys( 21, 13 );
      this.queueAction(        2, null );
      if( !this.isHelpShown( this.actionInfo[1][3] ))
      {  this.showMinigameHelp(        1 );
      }
      // Entering the game always changes stat 1 by -10.
      this.adjustStat( 1, -10 );
    }

    public final void finishCupGame( final boolean won )
    {
        final Sprite sprite = this.findObjectByEntryId( 19 );	
        // This clears the 0x200 flag that state 0 set on the same object.
        sprite.flags &= ~ 0x200;
        
        for( int idx=0; idx<this.swapMoves.length; idx++ )
        {  this.freeSlot(
            this.swapMoves[idx][0] );
        }
        this.freeSlot( this.revealSlot  );
        this.freeSlot( this.roundStartSlot );

        restoreSoftKeys();
        this.popAction();
        this.finishMinigame( 1, won ? 1 : 0 );
    }

    public final void updateCupGame( final int delta )
    {
        if(      !isSoundPlaying(        6 ))
        {  playSound( 6 );
        }

        switch( this.cupPhase )
        {
        case 0:
            final Sprite sprite       = this.findObjectByEntryId( 19         );
            sprite.flags |= 0x200;

            this.cupAnimSlot   = this.roundStartSlot;
            this.activateSlot( this.cupAnimSlot );
            this.cupPhase = 1;
            break;

	        case 1:
	            if( !this.isSlotActive( this.cupAnimSlot ) )
	            {
	                this.resetRound();
	                this.swapCups();
	                this.cupPhase = 2;
	            }
	            break;
	
	        case 2:
	            if( !this.isSlotActive( this.cupAnimSlot ) )
	            {
	                // Shuffles repeat until swapCount, the number of swaps this round, reaches
	                // cupLevel[1]. Each swap waits for the previous slot animation to finish.
	                if( this.swapCount >= this.cupLevel[ 1 ] )
	                {
	                    this.chosenCup = 1;
	                    this.cupPhase = 3;
	                }
	                else
	                {   this.swapCups(       );
	                }
	            }
	            break;
	
	        case       3:
	            // The choice is kept within positions 0 to 2. Action 8 confirms it and starts the
	            // reveal animation.
	            if(      isKeyPressed( 2  ) && 0 < this.chosenCup )
	            {   this.chosenCup--;
	            }
	            else if( isKeyPressed( 5 ) && 2 > this.chosenCup )
	            {  this.chosenCup++;
	            }
	            else if( isKeyPressed( 8  ))
	            {
	                this.cupAnimSlot = this.revealSlot;
	                this.activateSlot( this.cupAnimSlot );
	                this.cupPhase = 4;
	            }
	            break;
	
	        case       4:
	            if( !this.isSlotActive( this.cupAnimSlot ) )
	            {
	                // chosenCup is the position the player chose. Finding the prize counts toward
	                // foundCount, a miss counts toward missCount. Rounds go on until either one
	                // reaches cupLevel[0], and only foundCount reaching it counts as a win.
	                if( this.prizeUnder[this.chosenCup] )
	                {  this.foundCount++;
	                }
	                else
	                {  this.missCount++;
	                }
	
	                if( this.foundCount  < this.cupLevel[0] &&
	                    this.missCount < this.cupLevel[0])
	                {
	                    this.cupAnimSlot = this.roundStartSlot;
	                    this.activateSlot( this.cupAnimSlot );
	                    this.cupPhase = 1;
	                }
	                else if( this.foundCount >= this.cupLevel[0])
	                {
	                    this.wheelStepTime = 250;
	
	                    this.spinTime = -1;
	                    this.wheelPosition = 0;
	
	                    if(        this.hasBonus )
	                    {
	                        if( !this.isHelpShown(         13 ))
	                        {  this.queueAction(        0, new Integer( 13 ));
	                        }
	                        this.cupPhase = 5;
	                    }
	                    else
	                    {  
	                    	this.finishCupGame( true );
	                    }
	                }
	                else
	                {  
	                	this.finishCupGame( false );
	                }
	            }
	            break;
	
	        case       5:
	            if(      isKeyPressed( 8    ))
	            {
	                this.spinTime = 0;
	                this.totalSteps = 35 + random( 10 );
	
	                this.wheelStepElapsed = 0;
	                this.cupPhase = 6;
	                playSound( 17 );
	                vibrate( 1000 );
	            }
	            break;
	
	        case       6:
	            // the wheel slows down over its last five steps
	            if( this.wheelStepElapsed >= this.wheelStepTime )
	            {
	                // The overflow is kept rather than reset, so time carries into the next step.
	                // At most one step advances per update, even when delta is large.
	                this.wheelStepElapsed   -= this.wheelStepTime;
	                this.wheelPosition++;
	
	                int remaining;
	                if( 5 >= ( remaining
	                        = this.totalSteps - this.wheelPosition ))
	                {
	                    // Each step lasts wheelStepTime ms, 250 by default. Over the last five steps it
	                    // grows by 150 ms each: 5 left gives 250, 4 gives 400, down to 0 left
	                    // giving 1000, so the wheel visibly slows before stopping.
	                    this.wheelStepTime  = 250 +
	                        750*(5 - remaining )/5;
	                }
	            }
	
	            if( this.wheelPosition < this.totalSteps              )
	            {   this.wheelStepElapsed    += delta;
	                this.spinTime += delta;
	            }
	            else
	            {
	                this.wheelStepElapsed = 0;
	                // The result is the item under the wheel once wheelPosition reaches totalSteps,
	                // wrapped around the order table. Item 1 is credited 15, any other item 1.
	                final int item = this.wheelItems[
	                    this.wheelPosition % this.wheelItems.length ];
	
	                this.adjustStat( item,          1 == item ? 15 : 1 );
	                this.cupPhase = 7;
	                this.resultTimer = 1000;
	            }
	            break;
	
	        case       7:
	            this.resultTimer -= delta;
	
	            if( this.resultTimer <= 0              )
	            {  this.finishCupGame( true  );
	            }
	            break;
	
	        default:
	      }
	
	      if(      isKeyPressed( -7 ))
	      {  this.finishCupGame( 7 == this.cupPhase );
	      }
	      else if( isKeyPressed( -6  ))
	      {
	          if(     this.cupPhase < 5 )
	          {  this.showMinigameHelp(        1 );
	          }
	          else
	          {  this.queueAction(        0, new Integer( 13 ));
	        }
	      }
    }

    public final void paintCupGame( final PaintContext context )
	{
	    if(      this.cupPhase < 5 )
	    {
	        drawImage(     context, 1862, 165, 136 );
	        drawText( context,
	            new StringBuffer().append(    "" ).append( this.foundCount
	                    ).append( "/" ).append( this.missCount
	                    ).toString(), 1, 165, 168,
	            3, 0xFFFFFF, 0x000000
	        );
	    }

    switch( this.cupPhase )
    {
    case        1:
        this.paintCup( context, 0 );
        this.paintCup( context, 2 );
    // State 1 falls through to this break, so states 1 and 2 both reach the centre icon below.
    // Every other state returns before it.
    case        2:
        break;

    case        3:
        for( int i=0; i<3; i++ )
        {
            drawImage( context, i == this.chosenCup ?
                        1877 : 1896,
                SPRITE_COORDS[i][0], SPRITE_COORDS[i][1]
            );
        }
        return;

    case        4:
        if( this.isSlotActive( this.cupAnimSlot ))
        {
            drawImage(
                context,
                this.getCurrentSlotItem( this.cupAnimSlot, 0 ),
                SPRITE_COORDS[this.chosenCup][0], SPRITE_COORDS[this.chosenCup][1]
            );
        }

        for( int i=0; i<3; i++ )
        if(        i != this.chosenCup )
        {  this.paintCup( context, i );
        }
        else if( this.prizeUnder[i] )
        {
            drawImage( context, 1861,
                SPRITE_COORDS[i][0], SPRITE_COORDS[i][1]
            );
        }
        return;

    case        5:
    case        6:
    case        7:
        drawImage( context, 1822, 158, 120 );
        drawImage( context,
            -1 != this.spinTime &&
                    this.spinTime < 400 ? 1874 : 1873,
            227, 108
        );
        drawImage( context, 1875, 158, 120 );
        this.paintWheel( context );
        drawImage( context, 1867, 158, 120 );
        return;

    default:
        return;
    }

    final short icon;

    if( this.isSlotActive( this.cupAnimSlot ))
    {  icon = this.getCurrentSlotItem( this.cupAnimSlot, 0 );
    }
    else
    {  icon = 1887;
    }
    drawImage( context, icon, 167, 128 );
}

    public final void resetCounters()
    {
        this.foundCount = 0;
        this.missCount = 0;
    }

    public final void resetRound()
    {
        // Only position 1 holds the prize at the start of a round. swapCups only swaps entries,
        // so exactly one stays true.
        this.prizeUnder[0] = false;
        this.prizeUnder[1] = true;
        this.prizeUnder[2] = false;

        this.swapCount = 0;
    }

    public final void swapCups()
    {
        int value;

        // never repeat the previous shuffle move
        while(        (value = random( 3 )) == this.lastSwapMove              );
        this.lastSwapMove  = value;
        this.cupAnimSlot = this.swapMoves[this.lastSwapMove][0];
        this.activateSlot( this.cupAnimSlot );

        // This swaps the two cups on either side of the column-2 centre, wrapping at the ends.
        // From the table: centre 2 swaps 1 and 0, centre 0 swaps 2 and 1, centre 1 swaps 0 and 2.
        int left  = this.swapMoves[this.lastSwapMove][2] - 1;
        int right = this.swapMoves[this.lastSwapMove][2] + 1;

        if( 0 > left  ) 
        {  left  = 2;
        }
        if( 3 <= right )
        {  right = 0;
        }

        final boolean swap = this.prizeUnder[left];
        this.prizeUnder[ left] = this.prizeUnder[right];
        this.prizeUnder[right] = swap;

        this.swapCount++;
    }

    public final void paintCup( final PaintContext context, final int choice )
    {
        drawImage( context, 1896,
                this.SPRITE_COORDS[choice][0], this.SPRITE_COORDS[choice][1]
            );
    }

    public final void paintWheel( final PaintContext context )
    {
        // wheelStepElapsed / wheelStepTime is how far the current step has run, drawn as 0 to 25 pixels. Example:
        // 125 of 250 ms gives 12, so the two items, 25 pixels apart, both show partly through the
        // 49x28 clip.
        final int offset = 25 * this.wheelStepElapsed / this.wheelStepTime;
        final int current = this.wheelPosition % this.wheelItems.length;
        int next = current + 1;if( next >= this.wheelItems.length )
        {  next = 0;
        }

        final int savedX = context.getClipX();
        final int savedY = context.getClipY();
        final int savedWidth = context.clipWidth;
        final int savedHeight = context.clipHeight;

        context.clipRect( 134, 113, 49, 28 );

        drawImage( context,
                this.itemDefs[ this.wheelItems[ current ]][3],
                158, 125 - offset
            );
        drawImage( context,
                this.itemDefs[ this.wheelItems[ next ]][3],
                158, 150 - offset
            );

        // The caller's clip must be restored, or later drawing stays cut to the wheel window.
        context.setClip(
            savedX, savedY,
            savedWidth, savedHeight );
    }

    public final void readRhythmLevels( final DataInputStream stream ) throws IOException
    {
        // Each record has a leading int that is skipped, then six ints.
        this.rhythmLevels = new int[
            stream.readShort() ][6];
        for( int stage=0; stage<this.rhythmLevels.length; stage++ )
        {
            stream.readInt();
            for( int field=0; field<6; field++ )
            {
                this.rhythmLevels[ stage ][ field ] = stream.readInt();
            }
        }
    }

    public final void startRhythm(
        final int stage, final int limit )
    {
        this.rhythmLevel = this.rhythmLevels[
            Math.min( stage, this.rhythmLevels.length-1 )
        ];
        // Times in ms become pixels at 32 per rhythmLevel[1] ms. Example: at 1000 ms, the -3000 ms
        // lead-in starts pixelOffset at -96.
        this.hitWindow  = this.rhythmLevel[2]*32 / this.rhythmLevel[1];

        // A positive limit is in seconds. Otherwise the length comes from rhythmLevel[5] periods of
        // rhythmLevel[1] ms.
        if( limit <= 0 )
        {  this.rhythmDuration  = this.rhythmLevel[5] * this.rhythmLevel[1];
        }
        else
        {  this.rhythmDuration = limit * 1000;
        }
        this.initSlots();

        this.rhythmTime = -3000;
        this.scrollOffset = this.rhythmTime    * 32/this.rhythmLevel[1];
        this.rhythmScore  = 50;
        this.finished = false;
        this.currentSlot   = -1;
        this.lastIndex  = -1;

        this.drumSprite = this.findObjectByEntryId( 20 );

        this.drumSprite.setValue(        11, this.rhythmDuration - this.rhythmTime );
             
        this.player.setValue(   11, this.rhythmDuration - this.rhythmTime );

        // These flags stay set for the whole bonus and are cleared in finishRhythm.
        this.player.flags |= 0x80;        
        this.drumSprite.flags |= 0x200;

        setSoftKeys( 21, 13 );
        this.queueAction( 3 );

        if( !this.isHelpShown( this.actionInfo[2][3] ))
        {  this.showMinigameHelp( 2 );
        }
    }

    public final void finishRhythm( final boolean won )
    {
        setFullRepaint( true );
        this.rhythmSlots = null;

        this.drumSprite.setAnimation(      Sprite.ANIM_IDLE );
        this.player.setValue(   1, 1 );
        this.player.setValue(   11, 0 );

        this.player.flags &= ~0x80;
        this.drumSprite.flags &= ~0x200;

        restoreSoftKeys();
        this.popAction();
        this.finishMinigame( 2, won ? 1 : 0 );
    }

    public final void updateRhythm( final int delta )
    {
        if(      !isSoundPlaying( 2 ))
        {  playSound( 2 );
        }

        if(      isKeyPressed( -7 ))
        {
            this.finishRhythm( false );
            return;
        }
        else if( isKeyPressed( -6 ))
        {  this.showMinigameHelp(        2 );
        }

        if( this.finished )
        {
            // The bonus counts as won only if rhythmScore, starting at 50, is still above 0.
            this.finishRhythm( 0 < this.rhythmScore        );
            return;
        }

        this.rhythmTime += delta;
        this.scrollOffset    = this.rhythmTime*32/this.rhythmLevel[1];

        this.currentSlot = this.findActiveSlot();

        // A penalty applies once, when the last seen slot has gone and its state is 0. Resetting
        // lastIndex keeps the same slot from being charged again.
        if( -1 == this.currentSlot &&
            -1 != this.lastIndex  )
        {
            if(          0 == this.getSlotState( this.lastIndex ))
            {
                this.rhythmScore -= this.rhythmLevel[ 4 ];
                this.lastIndex  = -1;
            }
        }
        if(        -1 != this.currentSlot )
        {  this.lastIndex  = this.currentSlot;
        }

      this.checkEnd(     );
    }


	public int currentMap;
	public int mapColumns;
	public int mapRows;
	public static int currentState = 16;
	public int requestedState = 16;
	public int[] currentArgs = null;
	public int[] requestedArgs = null;
	public String[] labels2;
	public boolean paused;
	private Vector items;
	public static int[][] rowOffsets;
	public static int[] keyMap;
	public static final int[][] SLOT_POSITIONS = {{137, 128}, {167, 128}, {197, 128}};
	public int viewportWidth;
	public boolean[] slotFlags = {false, false, false};
	// per slot: expected game action, then the plain, success and failure icons
	public static final int[][] SLOT_DEFS = {{2, 56, 53, 59}, {5, 62, 54, 60}, {1, 64, 55, 61}, {6, 51, 52, 58},
			{8, 72, 1928, 73}};
	// 0 - slot kind range
	// 1 - turns per slot
	// 3 - bonus for a correct response
	// 4 - penalty for a wrong response
	public static final int[] BALANCE_ANIMATIONS = {22, 20, 23};
	public static final int[] FALL_ANIMATIONS = {24, 25};
	public static final int[] OFFSET_TABLE = {786432, -262144, 0};
	public static int[][] rideLevels;
	public static int[][] rideSprites;
	public static int[] rideLevel;
	public Sprite rideObject;
	public int[] balanceMeter;
	public int[] obstaclePos = new int[3];
	public int nextObstacleAt;
	public int rideDistance;
	public int fallTime;
	public boolean hint;
	public int[] savedProjection;
	public static int[] savedPlayerPos = new int[3];
	public int[] questTabListProps = new int[19];
	public int[] itemTabListProps = new int[19];
	public int[] keyItemTabListProps = new int[19];
	public Vector peopleTabRows = new Vector();
	public int[] peopleTabListProps = new int[19];
	public int journalTab;
	public int focusIndex = -1;
	private boolean hasDelay;
	public byte[][] pathSteps = (byte[][]) null;
	public int[][] needStates;
	public Stack undoStack = new Stack();
	public char pendingChar;
	public byte[][] actionStats;
	public short[] actionTypeIds;
	public boolean isNewGame;

	public final boolean handleRhythmKey(int keyCode) {
		int gameAction;
		try {
			// getGameAction throws for key codes with no game action; such keys are ignored.
			gameAction = getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
			return false;
		}
		// the upper bits of a slot hold its answer state: 0x100 correct, 0x200 wrong
		if (-1 != currentSlot && 0 == getSlotState(currentSlot)) {
			int key;
			// Masking off 0x300 leaves the slot kind, which indexes SLOT_DEFS; a slot is answered
			// only once, because its state must still be 0.
			if ((key = SLOT_DEFS[rhythmSlots[currentSlot] & ~0x300][0]) == gameAction) {
				rhythmSlots[currentSlot] |= 0x100;
				rhythmScore += rhythmLevel[3];
			} else {
				rhythmSlots[currentSlot] |= 0x200;
				rhythmScore -= rhythmLevel[4];
			}
			return true;
		}
		return false;
	}

	public final void paintRhythm(PaintContext a) {
		a.color = 13416257;
		a.fillRect(79, 154, 161, 28);
		GameUtil.drawImage(a, 67, 160, 168);
		drawRows(a);
		GameUtil.drawImage(a, 1209, 160, 168);
		GameUtil.drawImage(a, -1 == currentSlot ? 1210 : 1211, 160, 168);
		// rhythmScore 0..100 maps to a bar 0..137 wide.
		drawBar(a, 159, 139, 91, 138, 137 * rhythmScore / 100, 3, 1101, 1102);
	}

	public final void drawRows(PaintContext a) {
		// The clip is saved and restored so the strip's narrow clip does not leak into later
		// drawing.
		int saveClipX = a.getClipX();
		int saveClipY = a.getClipY();
		int saveClipW = a.clipWidth;
		int saveClipH = a.clipHeight;
		a.clipRect(79, 156, 161, 24);
		for (int i = 0; i < rhythmSlots.length; i++) {
			// Slot i sits at 176 + 32 * i - scrollOffset, so the strip slides left as scrollOffset
			// grows.
			GameUtil.drawImage(a, SLOT_DEFS[rhythmSlots[i] & ~0x300][1], 160 + i * 32 - scrollOffset + 16, 168);
			if (0 != getSlotState(i)) {
				GameUtil.drawImage(a, SLOT_DEFS[rhythmSlots[i] & ~0x300][1 + getSlotState(i)], 160 + i * 32 - scrollOffset + 16, 168);
			}
		}
		a.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
	}

	public final int getSlotState(int slot) {
		// Yields 0 unanswered, 1 correct, 2 wrong. drawRows adds 1 to pick the success or failure
		// icon, so 0x203 shows SLOT_DEFS[3][3].
		return rhythmSlots[slot] >> 8;
	}

	public final void checkEnd() {
		if (rhythmScore >= 100) {
			finished = true;
			return;
		}
		// A win is checked first; otherwise, running out of turns or energy ends the round with
		// rhythmScore clamped to 0 for the bar.
		if (rhythmTime >= rhythmDuration || rhythmScore <= 0) {
			rhythmScore = 0;
			finished = true;
		}
	}

	public final int findActiveSlot() {
		if (scrollOffset < 0) {
			return -1;
		}
		int slot;
		if ((slot = scrollOffset / 32) >= rhythmSlots.length) {
			return -1;
		}
		// Only a window hitWindow wide inside each 32-pixel slot counts as a hit. With hitWindow
		// 16, offset 40 gives (40 + 2 - 8) % 32 = 2, so slot 1; offset 60 gives 22, so -1.
		if ((scrollOffset + 2 - (32 - hitWindow) / 2) % 32 > hitWindow) {
			return -1;
		}
		return slot;
	}

	public final void initSlots() {
		// Integer division drops the remainder, so bonus 10 with 3 turns per slot gives 3 slots.
		// rhythmLevel[1] must not be 0.
		rhythmSlots = new int[rhythmDuration / rhythmLevel[1]];
		for (int i = 0; i < rhythmSlots.length; i++) {
			// The kind is used as a SLOT_DEFS index, which has 5 rows.
			rhythmSlots[i] = GameUtil.random(rhythmLevel[0]);
		}
	}

	public final void readRideSprites(DataInputStream in) throws IOException {
		// Stream layout: a short count, then per entry int, int, short. Fields 3..5 are filled by
		// randomizeEntry, so rideDistance must be set first.
		rideSprites = new int[in.readShort()][6];
		for (int i = 0; i < rideSprites.length; i++) {
			rideSprites[i][0] = in.readInt();
			rideSprites[i][1] = in.readInt();
			rideSprites[i][2] = in.readShort();
			randomizeEntry(rideSprites[i]);
		}
	}

	public final void readRideLevels(DataInputStream in) throws IOException {
		rideLevels = new int[in.readShort()][6];
		for (int row = 0; row < rideLevels.length; row++) {
			// The first int of each row is read and dropped to keep the stream aligned.
			in.readInt();
			for (int i = 0; i < 6; i++) {
				rideLevels[row][i] = in.readInt();
			}
		}
	}

	public final void startRide(int id, int len) {
		// Ids past the end use the last row.
		rideLevel = rideLevels[Math.min(id, rideLevels.length - 1)];
		// A len of 0 or less keeps the row's own duration; otherwise len is seconds and becomes
		// ms.
		balanceMeter = instance.createMeter(rideLevel[3], rideLevel[2], len <= 0 ? rideLevel[1] : len * 1000);
		rideDistance = 0;
		fallTime = -1;
		nextObstacleAt = rideLevel[5];
		obstaclePos[0] = 786432;
		obstaclePos[1] = -1048576;
		setSoftKeys(21, 13);
		queueAction(4);
		rideObject = spawnObjectFrom(54, false, 0, player);
		updateBalanceAnimation();
		rideObject.setFrame(0);
		player.setFrame(0);
		// keep the player position and projection to restore them in closeRide
		GameUtil.copyPoint(savedPlayerPos, player.position);
		savedProjection = defaultTable;
		defaultTable = COORD_TABLE;
		if (!isHelpShown(actionInfo[3][3])) {
			showMinigameHelp(3);
		}
	}

	public final void closeRide() {
		removeObject(rideObject);
		rideObject = null;
		defaultTable = savedProjection;
		savedProjection = null;
		GameUtil.copyPoint(player.position, savedPlayerPos);
		centerCamera();
		restoreSoftKeys();
	}

	public final void finishRide(boolean obvious) {
		GameUtil.setFullRepaint(true);
		popAction();
		finishMinigame(3, obvious ? 1 : 0);
		player.setAnimation(Sprite.ANIM_IDLE);
	}

	public final void updateRide(int dt) {
		if (!GameUtil.isSoftLabelSet(20)) {
			GameUtil.setSoftLabel(20);
		}
		if (GameUtil.isKeyPressed(-7)) {
			finishRide(false);
			return;
		}
		if (GameUtil.isKeyPressed(-6)) {
			showMinigameHelp(3);
			return;
		}
		// Speeds are per second and dt is in ms; obstaclePos[0] moves 327680 (5 * 65536) per second.
		// Integer division drops the remainder each frame.
		rideDistance += rideLevel[0] * dt / 1000;
		obstaclePos[0] -= 327680 * dt / 1000;
		if (nextObstacleAt <= rideDistance) {
			placeObstacle();
		}
		for (int i = 0; i < rideSprites.length; i++) {
			rideSprites[i][5] -= dt;
			if (rideSprites[i][5] < 0) {
				randomizeEntry(rideSprites[i]);
			}
		}
		// fallTime of 0 or more means the ending animation set by startFall is playing; the
		// level quits once it has run its length.
		if (fallTime >= 0) {
			fallTime += dt;
			if (fallTime >= player.getAnimationLength(24)) {
				finishRide(false);
			}
			return;
		}
		// Animation 21 is set by startJump; while it plays only the timer in balanceMeter[4] runs,
		// clamped at 0, and the gauge is frozen.
		if (21 == player.getAnimation()) {
			balanceMeter[4] = Math.max(0, balanceMeter[4] - dt);
			if (player.advanceAnimation(dt)) updateBalanceAnimation();
		} else {
			int result = updateMeter(dt, balanceMeter);
			if (2 == result) {
				startFall();
				return;
			}
			if (1 == result) {
				finishRide(true);
				return;
			}
			hint = false;
			int oy;
			// The target counts as reached when it is 0..2 units (131072 = 2 * 65536) ahead of
			// rideDistance; the hint below therefore shows only at 2..6 units.
			if ((oy = obstaclePos[1] - -262144) >= rideDistance && oy - rideDistance <= 131072) {
				startFall();
				return;
			}
			if (oy - rideDistance <= 393216 && oy - rideDistance > 0) {
				hint = true;
			}
			updateBalanceAnimation();
		}
		// Action 8 counts only while the hint shows; it recentres the gauge at 500.
		if (GameUtil.isKeyPressed(8) && hint) {
			GameUtil.vibrate(500);
			hint = false;
			startJump();
			balanceMeter[0] = 500;
		}
	}

	public final void paintRide(PaintContext a) {
		GameUtil.drawImage(a, 1969, 160, 120);
		for (int i = 0; i < rideSprites.length; i++) {
			GameUtil.drawImage(a, rideSprites[i][2], projectX(rideSprites[i][3], rideSprites[i][4] - rideDistance, 0), projectY(rideSprites[i][3], rideSprites[i][4] - rideDistance, 0));
		}
		GameUtil.drawImage(a, 1910, projectX(obstaclePos[0], obstaclePos[1] - rideDistance, 0), projectY(obstaclePos[0], obstaclePos[1] - rideDistance, 0));
		GameUtil.drawImage(a, 1946, 228, 70);
		int back;
		// balanceMeter[0] runs 0..1000 with 500 as centre; 750 gives back 250 and dx 250 * 91750 /
		// 500 = 45875.
		int dx = (back = balanceMeter[0] - 500) * 91750 / 500;
		scratchPos[0] = OFFSET_TABLE[0] - dx;
		scratchPos[1] = OFFSET_TABLE[1];
		scratchPos[2] = 0;
		rideObject.setPosition(scratchPos);
		rideObject.draw(a, rideObject.transform);
		player.setPosition(scratchPos);
		player.draw(a, player.transform);
		GameUtil.drawImage(a, 85, 300, 7);
		GameUtil.drawText(a, new StringBuffer().append("").append(balanceMeter[4] / 1000).toString(), 1, 308, 7, 10, 16777215, 0);
		if (hint) {
			GameUtil.drawImage(a, 1928, 162, 49);
		}
		// The bar grows out from the centre and is at least 12 wide: back 250 gives m 35, left 154
		// and width 195 - 154 = 41; back -250 gives left 125, width 41.
		int m = back * 140 / 1000;
		int left = Math.min(154, 160 + m);
		drawBar(a, 160, 221, left, 213, Math.max(166, 160 + m) - left, 16, 1937, 1938);
	}

	public final void placeObstacle() {
		// Places the next target 16 units ahead and draws the next respawn distance from
		// rideLevel[4]..rideLevel[5].
		obstaclePos[1] = rideDistance + 1048576;
		obstaclePos[0] = 786432 + GameUtil.fixedMul(GameUtil.fixedDiv(1179648, rideLevel[0]), 327680);
		nextObstacleAt = rideDistance + rideLevel[4] + GameUtil.random(rideLevel[5] - rideLevel[4]);
	}

	public final void randomizeEntry(int[] e) {
		// Respawns the entry at a random x below 24 units, 16 units ahead of the view, with a
		// lifetime between e[0] and e[1] ms.
		e[3] = GameUtil.random(1572864);
		e[4] = 1048576 + rideDistance;
		e[5] = e[0] + GameUtil.random(e[1] - e[0]);
	}

	public final void updateBalanceAnimation() {
		// The index is 3 * balanceMeter[0] / 1000, so balanceMeter[0] must stay in 0..999: 0..333 picks
		// 22, 334..666 picks 20, 667..999 picks 23, and 1000 would run past BALANCE_ANIMATIONS.
		player.setAnimation(BALANCE_ANIMATIONS[BALANCE_ANIMATIONS.length * balanceMeter[0] / 1000]);
		rideObject.setAnimation(player.getAnimation());
	}

	public final void startJump() {
		player.restartAnimation(21);
		rideObject.restartAnimation(player.getAnimation());
	}

	public final void startFall() {
		GameUtil.vibrate(1000);
		fallTime = 0;
		int spriteIndex = balanceMeter[0] < 500 ? 0 : FALL_ANIMATIONS.length - 1;
		player.setAnimation(FALL_ANIMATIONS[spriteIndex]);
		rideObject.setAnimation(player.getAnimation());
	}

	public final void paintNeedsTab(PaintContext c) {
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

	public final void buildQuestList() {
		questTabRows.removeAllElements();
		for (int i = 0; i < questDefs.length; i++) {
			if (isQuestInProgress(i)) {
				questTabRows.addElement(new Integer(i));
			}
		}
		questTabListProps[0] = 5;
		questTabListProps[1] = questTabRows.size();
		questTabListProps[2] = 53;
		questTabListProps[3] = 47;
		questTabListProps[4] = 201;
		questTabListProps[5] = 141;
		questTabListProps[6] = 255;
		questTabListProps[7] = 46;
		questTabListProps[8] = 4;
		questTabListProps[9] = 142;
		questTabListProps[10] = 75;
		questTabListProps[11] = 1246;
		questTabListProps[12] = 1249;
		questTabListProps[13] = 1;
		initList(questTabListProps);
	}

	public final void updateQuestsTab(int direction) {
		updateList(questTabListProps, direction);
	}

	public final void paintQuestsTab(PaintContext a) {
		a.color = 1079211;
		a.fillRect(60, 53, 193, 127);
		GameUtil.drawImage(a, 1245, 157, 117);
		paintList(questTabListProps, a);
	}

	public final void paintQuestRow(PaintContext c, int left, int top, int right, int bottom, int itemIndex, boolean renderStatic) {
		int eventId = (Integer) questTabRows.elementAt(itemIndex);
		int[] eventInfo;
		int action = (eventInfo = questDefs[eventId])[1];
		// questTabListProps[16] is the first visible row, so rows are drawn relative to the scroll position.
		int dy = bottom * (itemIndex - questTabListProps[16]);
		if (-1 != action) {
			int actionIndex = indexOfAction(action);
			GameUtil.drawText(c, GameUtil.wrapText(new StringBuffer().append(getString(getObjectType(action).data[3])).append(":").toString(), 1, 36), 1, 57, 53 + dy,
					20, 16777215, 0);
			drawDoubleBar(c, 73, 102 + dy, 61, 83 + dy, 26, 33, characterPortrait(actionIndex), 74, 120 + dy, 60, scaleByRelationship(actionIndex, 28));
		} else {
			GameUtil.drawImage(c, 1225, 73, 102 + dy);
		}
		Vector txtA;
		// A longer title pushes the quest text down by its extra wrapped lines.
		int extraHeight = ((txtA = GameUtil.wrapText(getString(eventInfo[3]), 1, 147)).size() - 1) * GameUtil.fontHeight(1);
		GameUtil.drawText(c, txtA, 1, 103, 53 + dy, 20, 16777215, 0);
		GameUtil.drawText(c, GameUtil.wrapText(getQuestText(eventInfo[0], 4), 1, 147), 1, 103, 70 + dy + extraHeight, 20, 16777215, 0);
	}

	public final boolean isQuestInProgress(int e) {
		// Only events in state 2 or 4 are listed.
		if (2 != questStatus[e] && 4 != questStatus[e]) {
			return false;
		}
		return true;
	}

	public final void buildItemList() {
		itemTabListProps = new int[19];
		itemTabListProps[0] = 5;
		itemTabListProps[1] = countUsableItems();
		itemTabListProps[2] = 55;
		itemTabListProps[3] = 39;
		itemTabListProps[4] = 206;
		itemTabListProps[5] = 108;
		itemTabListProps[6] = 253;
		itemTabListProps[7] = 41;
		itemTabListProps[8] = 4;
		itemTabListProps[9] = 98;
		itemTabListProps[10] = 36;
		itemTabListProps[11] = 1251;
		itemTabListProps[12] = 1249;
		itemTabListProps[13] = 0;
		initList(itemTabListProps);
	}

	public final void updateItemsTab(int direction) {
		updateList(itemTabListProps, direction);
	}

	public final void paintItemsTab(PaintContext a) {
		paintList(itemTabListProps, a);
		String text = "";
		if (canUseStat(usableItemAt(itemTabListProps[14]))) {
			text = getString(436);
		}
		drawCaption(a, text);
	}

	public final void drawCaption(PaintContext a, String text) {
		a.color = 13416257;
		a.fillRect(71, 157, 161, 29);
		GameUtil.drawImage(a, 69, 155, 171);
		GameUtil.drawText(a, GameUtil.wrapText(text, 1, 148), 1, 155, 171, 3, 4734489);
	}

	public final void useItemAt(int index) {
		int oldFirstL = countUsableItems();
		int e = usableItemAt(index);
		if (useStat(e)) {
			counts[e]++;
		}
		// The list is rebuilt only when an item ran out, which shifts the visible indices.
		if (oldFirstL != countUsableItems()) {
			buildItemList();
		}
	}

	public final void paintItemRow(PaintContext c, int left, int top, int right, int bottom, int itemIndex, boolean renderStatic) {
		int lane = usableItemAt(itemIndex);
		GameUtil.drawImage(c, 1119, left + 18, top + 18);
		GameUtil.drawImage(c, itemDefs[lane][3], left + 18, top + 18);
		GameUtil.drawText(c, GameUtil.wrapText(getString(itemDefs[lane][1]), 1, 120), 1, left + 41, top + 0 + 18, 6, 16777215, 0);
		GameUtil.drawText(c, new StringBuffer().append("x").append(counters[lane]).toString(), 1, left + 166, top + 0 + 18, 6, 16777215, 0);
		if (renderStatic) {
			GameUtil.drawImage(c, 1256, left + 18, top + 18);
		}
	}

	public final int countUsableItems() {
		int count = 0;
		for (int i = 0; i < itemDefs.length; i++) {
			if (counters[i] > 0 && 0 == itemDefs[i][0]) {
				count++;
			}
		}
		return count;
	}

	public final int usableItemAt(int idx) {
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

	public final void buildKeyItemList() {
		keyItemTabListProps = new int[19];
		keyItemTabListProps[0] = 5;
		keyItemTabListProps[1] = countKeyItems();
		keyItemTabListProps[2] = 53;
		keyItemTabListProps[3] = 39;
		keyItemTabListProps[4] = 205;
		keyItemTabListProps[5] = 109;
		keyItemTabListProps[6] = 253;
		keyItemTabListProps[7] = 41;
		keyItemTabListProps[8] = 4;
		keyItemTabListProps[9] = 98;
		keyItemTabListProps[10] = 36;
		keyItemTabListProps[11] = 1251;
		keyItemTabListProps[12] = 1249;
		keyItemTabListProps[13] = 0;
		initList(keyItemTabListProps);
	}

	public final void updateKeyItemsTab(int direction) {
		updateList(keyItemTabListProps, direction);
	}

	public final void paintKeyItemsTab(PaintContext c) {
		paintList(keyItemTabListProps, c);
		if (0 == keyItemTabListProps[1]) {
			GameUtil.drawText(c, GameUtil.wrapText(getString(437), 1, 148), 1, 155, 93, 3, 4734489);
		}
	}

	public final void paintKeyItemRow(PaintContext c, int left, int top, int right, int bottom, int itemIndex, boolean renderStatic) {
		int dy = 36 * (itemIndex - keyItemTabListProps[16]);
		int[] p = itemDefs[keyItemAt(itemIndex)];
		GameUtil.drawImage(c, 1119, 71, 56 + dy);
		GameUtil.drawImage(c, p[3], 71, 56 + dy);
		GameUtil.drawText(c, getString(p[1]), 1, 92, 56 + dy, 6, 16777215, 0);
		if (renderStatic) {
			GameUtil.drawImage(c, 1256, left + 18, top + 17);
			drawCaption(c, getString(p[2]));
		}
	}

	public final int countKeyItems() {
		int count = 0;
		for (int i = 0; i < itemDefs.length; i++) {
			if (counters[i] > 0 && 1 == itemDefs[i][0]) {
				count++;
			}
		}
		return count;
	}

	public final int keyItemAt(int idx) {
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

	public final void buildPeopleList() {
		peopleTabRows.removeAllElements();
		for (int i = 0; i < actionStats.length; i++) {
			if (0 != actionStats[i][3]) {
				peopleTabRows.addElement(new Integer(i));
			}
		}
		peopleTabListProps[0] = 5;
		peopleTabListProps[1] = peopleTabRows.size();
		peopleTabListProps[2] = 53;
		peopleTabListProps[3] = 36;
		peopleTabListProps[4] = 207;
		peopleTabListProps[5] = 152;
		peopleTabListProps[6] = 255;
		peopleTabListProps[7] = 46;
		peopleTabListProps[8] = 4;
		peopleTabListProps[9] = 142;
		peopleTabListProps[10] = 152;
		peopleTabListProps[11] = 1246;
		peopleTabListProps[12] = 1249;
		peopleTabListProps[13] = 1;
		initList(peopleTabListProps);
	}

	public final void updatePeopleTab(int direction) {
		updateList(peopleTabListProps, direction);
	}

	public final void paintPeopleTab(PaintContext c) {
		paintList(peopleTabListProps, c);
	}

	public final void paintPersonRow(PaintContext c, int left, int top, int right, int bottom, int itemIndex, boolean renderStatic) {
		int detailIndex = (Integer) peopleTabRows.elementAt(itemIndex);
		ActionInfo entry = getObjectType(actionTypeIds[detailIndex]);
		GameUtil.drawText(c, GameUtil.wrapText(getString(entry.data[3]), 1, 96), 1, 104, 49, 6, 16777215, 0);
		GameUtil.drawText(c, GameUtil.wrapText(getString(entry.data[4]), 1, 192), 1, 58, 85, 20, 265074);
		drawDoubleBar(c, 72, 59, 59, 40, 26, 33, characterPortrait(detailIndex), 72, 77, 58, scaleByRelationship(detailIndex, 28));
		if (-1 != getTierIcon(actionTypeIds[detailIndex])) {
			GameUtil.drawImage(c, getTierIcon(actionTypeIds[detailIndex]), 110, 66);
		}
	}

	public final void openJournal(boolean hasDelay) {
		this.hasDelay = hasDelay;
		// The last focused tab is restored once, then focusIndex is cleared.
		journalTab = -1 == focusIndex ? 0 : focusIndex;
		buildQuestList();
		buildItemList();
		buildKeyItemList();
		buildPeopleList();
		focusIndex = -1;
		setSoftKeys(-1, -1);
		// counts tracks items used in this session; closeJournal reports the nonzero ones.
		for (int i = 0; i < counts.length; i++) {
			counts[i] = 0;
		}
	}

	public final void closeJournal() {
		restoreSoftKeys();
		for (int i = 0; i < counts.length; i++) {
			if (0 != counts[i]) {
				queueText(GameUtil.formatMessage(getString(225), new Integer(counts[i]), getString(itemDefs[i][1])));
			}
		}
	}

	public final void updateJournal(int keyCode) {
		// 35 is the '#' key and closes the screen only when hasDelay is set.
		if (!GameUtil.isKeyPressed(-7) && !GameUtil.isKeyPressed(-8) && (!hasDelay || !GameUtil.isKeyPressed(35))) {
			if (GameUtil.isKeyPressed(2)) {
				journalTab = Math.max(journalTab - 1, 0);
			} else if (GameUtil.isKeyPressed(5)) {
				// Tabs run 0..4; tab 0 has no list to scroll.
				journalTab = Math.min(journalTab + 1, 4);
			}
			switch (journalTab) {
				case 0:
					return;
				case 1:
					updateQuestsTab(keyCode);
					return;
				case 2:
					updateItemsTab(keyCode);
					return;
				case 3:
					updateKeyItemsTab(keyCode);
					return;
				case 4:
					updatePeopleTab(keyCode);
					break;
				default:
					break;
			}
			return;
		}
		popAction();
	}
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
    private DrawQueue triggerOffsets;
    // trigger headers (type, fired flag, first and end index into actionOffsets) and their parameters
    private DrawQueue triggerData;
    // offsets of the trigger actions in actionData
    private DrawQueue actionOffsets;
    private DrawQueue actionData;
    public DrawQueue registeredIds;
    public boolean registryChanged;
    public int[] triggerPoint;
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
        else if (GameUtil.isKeyPressed(48) || GameUtil.isKeyPressed(-7) || GameUtil.isKeyPressed(8))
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
                dispatchCommand(0, 1, 0, 0);
                return;
            case 476:
                for (int i = 0; i < questStatus.length; i++)
                    questStatus[i] = 2;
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
        setSoftKeys(-1, -1);
        // The version line shows MIDlet-Version ("major.minor.revision"; the build stays 0).
        String version = GameUtil.midlet.getAppProperty("MIDlet-Version");
        int[] parts = new int[3];
        for (int i = 0, part = 0; i < version.length() && part < 3; i++)
            if ('.' == version.charAt(i)) part++; else parts[part] = parts[part] * 10 + version.charAt(i) - '0';
        versionMajor = parts[0];
        versionMinor = parts[1];
        versionRevision = parts[2];
    }

    public final void closeCheatMenu()
    {
        restoreSoftKeys();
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

        // Capacity 10 is the limit canPushAction checks. Reading the table again drops any
        // stacked and queued actions without running their close callbacks.
        stack = new int[10];
        deferred = new Vector<>();
        size = 0;
    }

    public final void queueAction(int action)
    {
        queueAction(action, null);
    }

    public final void queueAction(int action, Object arg)
    {
        // When the push is not allowed, an action with flag 16 is dropped rather than queued, and
        // its argument is lost with it.
        if (!canPushAction(action))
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
                if (!startDialog((Integer) arg))
                    return;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 13:
                break;
            case 5:
                openJournal(((Boolean) arg).booleanValue());
                break;
            case 6:
                openSoftKeyMenu();
                break;
            case 7:
                openTravelMap();
                break;
            case 8:
                openMessageBox((int[]) arg);
                break;
            case 9:
                openCalendar();
                break;
            case 10:
                startCutscene(((Integer) arg).intValue());
                break;
            case 11:
                openUpgrades(((Integer) arg).intValue());
                break;
            case 12:
                openQuestDialog((int[]) arg);
                break;
            case 14:
                openOutfit(false);
                break;
            case 15:
                openCheatMenu();
                break;
            // Actions outside 0 to 15 are never stacked.
            default:
                return;
        }
        // The new action takes the soft key mode from column 1 of its table row, and clearKeys
        // keeps the key press that opened it from reaching it.
        stack[size++] = action;
        super.softKeyMode = actionTable[action][1];
        GameUtil.clearKeys();
    }

    public final void handleGameKey(int key)
    {
        if (inputSuspended)
            return;

        // Only the menu and inventory react to key presses; other top actions ignore them.
        switch (getTopAction())
        {
            case 1:
                handleShootingKey(key);
                return;
            case 3:
                handleRhythmKey(key);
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
                updateDialog(elapsed);
                break;
            case 1:
                updateShooting(elapsed);
                break;
            case 2:
                updateCupGame(elapsed);
                break;
            case 3:
                updateRhythm(elapsed);
                break;
            case 4:
                updateRide(elapsed);
                break;
            case 5:
                updateJournal(elapsed);
                break;
            case 6:
                updateSoftKeyMenu(elapsed);
                break;
            case 7:
                updateTravelMap(elapsed);
                break;
            case 8:
                updateMessageBox(elapsed);
                break;
            case 9:
                updateCalendar(elapsed);
                break;
            case 10:
                updateCutscene(elapsed);
                break;
            case 11:
                updateUpgrades(elapsed);
                break;
            case 12:
                updateQuestDialog(elapsed);
                break;
            case 13:
                updateReaction(elapsed);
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
            if (canPushAction(action))
            {
                queueAction(action, entry[1]);
                // The entry is removed even when pushActionWith declines it, as a failed dialog
                // start does.
                deferred.removeElementAt(0);
            }
        }
    }

    public final void paintActions(PaintContext g, int layer)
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
                paintDialog(g);
                return;
            case 1:
                paintShooting(g);
                return;
            case 2:
                paintCupGame(g);
                return;
            case 3:
                paintRhythm(g);
                return;
            case 4:
                paintRide(g);
                return;
            case 5:
                paintJournal(g);
                return;
            case 6:
                paintSoftKeyMenu(g);
                return;
            case 7:
                paintTravelMap(g);
                return;
            case 8:
                paintMessageBox(g);
                return;
            case 9:
                paintCalendar(g);
                return;
            case 10:
                paintCutscene(g);
                return;
            case 11:
                paintUpgrades(g);
                return;
            case 12:
                paintQuestDialog(g);
                return;
            case 13:
                paintReaction(g);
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

        GameUtil.clearKeys();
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
                closeDialog();
                break;
            case 4:
                closeRide();
                break;
            case 5:
                closeJournal();
                break;
            case 6:
                closeSoftKeyMenu();
                break;
            case 7:
                closeTravelMap();
                break;
            case 8:
                closeMessageBox();
                break;
            case 9:
                closeCalendar();
                break;
            case 10:
                endCutscene();
                break;
            case 11:
                closeUpgrades();
                break;
            case 12:
                closeQuestDialog();
                break;
            case 13:
                closeReaction();
                break;
            case 14:
                restoreSoftKeys();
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
    private boolean canPushAction(int action)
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
        queueCommand(0, -1, 9, popupTextId, 0);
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
        triggerOffsets = new DrawQueue();
        triggerData = new DrawQueue();
        actionOffsets = new DrawQueue();
        actionData = new DrawQueue();
        registeredIds = new DrawQueue();
        triggersEnabled = true;
        triggerPoint = new int[3];
        triggerPoint[2] = -1;
    }

    public final void releaseTriggers()
    {
        // After release every trigger method returns early because triggersEnabled is false.
        triggerPoint = null;
        triggerOffsets = null;
        triggerData = null;
        actionOffsets = null;
        actionData = null;
        registeredIds = null;
        triggersEnabled = false;
    }

    /**
     * The level header: a /Levels.bin level entry starts with the level's trigger block, then the
     * object records (loadObjectRecords). Layout: ubyte n; n x { byte type; type params (2: ubyte,
     * int, int; 3: ubyte k, k x ubyte; 4/5: short x, short y, 4 x ubyte; 6: int; others none);
     * short m; m x { byte action; action operands as read below } }. initTriggers() must run first.
     */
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
                    triggerData.add(toWorldX(cellX, cellY));
                    triggerData.add(toWorldY(cellX, cellY));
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
                        actionData.add(toWorldX(cellX, cellY));
                        actionData.add(toWorldY(cellX, cellY));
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
            triggerOffsets.add(header);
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
        for (int i = 0; i < triggerOffsets.size; i++)
        {
            int header = triggerOffsets.data[i];
            if (triggerData.data[header + 0] == triggerType && triggerData.data[header + 1] == 0 && isTriggerConditionMet(header))
            {
                // The fired flag is set before the actions run, so each trigger runs at most once
                // and an action that fires the same type again does not rerun it.
                triggerData.data[header + 1] = 1;
                int first = triggerData.data[header + 2];
                int end = triggerData.data[header + 3];
                for (int j = first; j < end; j++)
                    runTriggerAction(actionOffsets.data[j]);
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
    public static int[] tempCoords = new int[3];
    /**
     * Scratch rectangles for cullAreaTriggers, shared by all instances.
     */
    public static int[] areaRect = new int[4];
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
    public int[] startPos = new int[3];
    public int[] endPos = new int[3];
    public int[] frontierA = null;
    public int[] frontierB = null;
    public int frontierSize = 0;
    public int nextFrontierSize = 0;
    public int[][] needNotices;
    public int phase;
    public int reminderTimer;
    public long criticalDeadline;
    public int meanNeedLevel;
    public int playerCharacter = 0;
    public int[] playerOutfit = new int[4];
    public int dialogId;
    public static short[][][] effectArgs;
    private static int FLAG_LOOPING = 2;
    private short[][][][] frameTable;
    public int[][][][] frameOffsets;

    // Runs one script instruction: an opcode at pc followed by its arguments.
    public final void runTriggerAction(int pc) {
        try {
            int[] code;
            int op = (code = this.actionData.data)[pc + 0];
            int argBase = pc + 1;
            switch (op) {
                case 1:
                    this.setPlayerControl(0 != code[argBase + 0]);
                    break;
                case 3:
                case 4:
                    // Opcode 3 sets state 0 and opcode 4 sets state 1. Pairs 9/10 and 14/15 follow
                    // the same pattern.
                    this.levelMap.setLayerState(code[argBase + 0], 3 == op ? (byte) 0 : (byte) 1);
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
                        this.levelMap.setTileState(id, 9 == op ? (byte) 0 : (byte) 1);
                    }
                    break;
                case 11:
                    // A negative first argument runs the command at once and ignores its result.
                    // Otherwise the first argument is the delay of a queued effect.
                    if (code[argBase + 0] < 0) {
                        this.dispatchCommand(code[argBase + 1], code[argBase + 2], code[argBase + 3], code[argBase + 4]);
                    } else {
                        this.queueCommand(code[argBase + 0], code[argBase + 1], code[argBase + 2], code[argBase + 3], code[argBase + 4]);
                    }
                    break;
                case 12:
                case 13:
                    count = code[argBase + 0];
                    for (int k = 0; k < count; k++) {
                        int id = code[argBase + 1 + k];
                        if (12 == op) {
                            // triggerOffsets maps an id to the start of its record in triggerData. Word 1
                            // of the record holds flags; opcode 12 clears bit 0 and opcode 13 sets
                            // it.
                            this.triggerData.data[this.triggerOffsets.data[id] + 1] = (this.triggerData.data[this.triggerOffsets.data[id] + 1] & (0xFFFFFFFF ^ 0x1));
                            continue;
                        }
                        this.triggerData.data[this.triggerOffsets.data[id] + 1] = (this.triggerData.data[this.triggerOffsets.data[id] + 1] | 0x1);
                    }
                    break;
                case 14:
                case 15:
                    this.levelMap.setZoneState(code[argBase + 0], 14 == op ? (byte) 0 : (byte) 1);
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
                    int offset = this.triggerOffsets.data[code[argBase]];
                    this.triggerPoint[0] = this.triggerData.data[offset + 4 + 0] + this.triggerData.data[offset + 4 + 2] / 2;
                    this.triggerPoint[1] = this.triggerData.data[offset + 4 + 1] + this.triggerData.data[offset + 4 + 3] / 2;
                    this.triggerPoint[2] = 0;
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
    public final void cullAreaTriggers(int x, int y) {
        if (!this.triggersEnabled) {
            return;
        }
        // boundsRect is [left, top, right, bottom] in projected coordinates, centred on the
        // projection of (x, y).
        boundsRect[0] = toWorldX(x, y) - toWorldX(GameUtil.viewOffsetX + 160, 0);
        boundsRect[1] = toWorldY(x, y) - toWorldY(0, GameUtil.viewOffsetY + 160);
        boundsRect[2] = toWorldX(x, y) + toWorldX(GameUtil.viewOffsetX + 160, 0);
        boundsRect[3] = toWorldY(x, y) + toWorldY(0, GameUtil.viewOffsetY + 160);
        for (int n = 0; n < this.triggerOffsets.size; n++) {
            int offset = this.triggerOffsets.data[n];
            // Only records of kind 4 and 5 are culled. Bit 1 of the flag word is set when the
            // record misses boundsRect and cleared when it meets it.
            switch (this.triggerData.data[offset + 0]) {
                case 4:
                case 5:
                    areaRect[0] = this.triggerData.data[offset + 4 + 0];
                    areaRect[1] = this.triggerData.data[offset + 4 + 1];
                    areaRect[2] = areaRect[0] + this.triggerData.data[offset + 4 + 2];
                    areaRect[3] = areaRect[1] + this.triggerData.data[offset + 4 + 3];
                    if (GameUtil.rectsIntersect(boundsRect, areaRect)) {
                        this.triggerData.data[offset + 1] = (this.triggerData.data[offset + 1] & (0xFFFFFFFF ^ 0x2));
                        continue;
                    }
                    this.triggerData.data[offset + 1] = (this.triggerData.data[offset + 1] | 0x2);
            }
        }
    }

    public final void clearTextQueue() {
        this.currentText = null;
        this.textQueue.removeAllElements();
        // Zeroing the timer lets the next update show a queued message at once.
        this.textTimer = 0;
    }

    public final void queueText(String text) {
        this.textQueue.addElement(text);
    }

    /**
     * textTimer times the current message. At 0 the next queued message is shown for 2000 units of
     * step. With step 50 a message lasts 40 calls, and the 41st call shows the next one or clears
     * the text.
     */
    public final void updateTextTimer(int step) {
        if (0 == this.textTimer) {
            this.currentText = null;
            if (!this.textQueue.isEmpty()) {
                this.currentText = this.wrapText((String) this.textQueue.firstElement());
                this.textQueue.removeElementAt(0);
                this.textTimer = 2000;
            }
        }
        this.textTimer = Math.max(0, this.textTimer - step);
    }

    public final void drawCurrentText(PaintContext g) {
        this.drawTextPanel(g, this.currentText);
    }

    public final boolean hasCurrentText() {
        if (this.currentText != null) return true;
        return false;
    }

    public final Vector wrapText(String text) {
        return GameUtil.wrapText(text, 1, 158);
    }

    public final void drawTextPanel(PaintContext g, Vector lines) {
        if (null == lines) {
            return;
        }
        g.color = 2251919;
        g.fillRect(0, 0, 216, 33);
        GameUtil.drawImage(g, 1012, 108, 16);
        GameUtil.drawText(g, lines, 1, 58, 16, 6, 16777215);
    }

    public final void queueCommand(int a, int b, int c, int d, int f) {
        // While refreshQuests replays the quest events (replayingQuests), effects are discarded, not deferred.
        if (this.replayingQuests) {
            return;
        }
        this.commandQueue.add(a);
        this.commandQueue.add(b);
        this.commandQueue.add(c);
        this.commandQueue.add(d);
        this.commandQueue.add(f);
    }

    /**
     * Object id -1 runs a global command. A missing sprite returns true, so its queued effect is
     * dropped rather than retried.
     */
    public final boolean dispatchCommand(int objectId, int type, int imageId, int param) {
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
    public final void updateCommands(int step) {
        // An entry with a positive delay only counts down and fires on a later call. With delay
        // 100 and step 60, it fires on the third call.
        for (int n = 0; n < this.commandQueue.size; n += 5) {
            if (this.commandQueue.data[n + 0] > 0) {
                this.commandQueue.data[n + 0] -= step;
                continue;
            }
            // A false result keeps the entry for the next update. After a removal, n steps back so
            // the same index is checked again.
            if (!this.dispatchCommand(this.commandQueue.data[n + 1], this.commandQueue.data[n + 2], this.commandQueue.data[n + 3], this.commandQueue.data[n + 4])) continue;
            this.commandQueue.remove(5, n);
            n -= 5;
        }
        // A cooldown fires once, on the update where it drops to zero or below. runCommand has no
        // case for type 5, so this reaches the scripts tagged 2 with commandArgs[2..4] set to 5,
        // the index and 0.
        for (int n = 0; n < this.cooldowns.length; n++) {
            if (this.cooldowns[n] <= 0) continue;
            this.cooldowns[n] -= step;
            if (this.cooldowns[n] > 0) continue;
            this.dispatchCommand(-1, 5, n, 0);
        }
    }

    public final void clearCommands() {
        this.commandQueue.clear();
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
                    this.blockInput(arg1);
                    return true;
                }
                this.unblockInput();
                return true;
            }
            case 11: {
                // Quests are ticked before the check, so a quest completed by this tick queues
                // nothing.
                this.tickQuests(0);
                if (!this.isQuestDone(arg1)) {
                    this.queueAction(12, new int[]{arg1, 6, -1});
                }
                return true;
            }
            case 8: {
                // arg1 indexes cooldowns, so it must be 0 to 4.
                this.cooldowns[arg1] = arg2;
                return true;
            }
            case 21: {
                this.queueAction(arg1);
                return true;
            }
            case 6: {
                this.queueAction(0, new Integer(arg1));
                return true;
            }
            case 47: {
                this.startMinigame(4, arg1, arg2);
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
                this.focusX = toWorldX(arg1, arg2);
                this.focusY = toWorldY(arg1, arg2);
                flags = (flags | 0x10000);
                if (23 == type) {
                    flags = (flags | 0x20000);
                }
                return true;
            }
            case 28: {
                this.acceptQuest(arg1);
                return true;
            }
            case 30: {
                this.finishQuest(arg1);
                return true;
            }
            case 35:
            case 36:
            case 37:
            case 38: {
                // Types 35 to 38 map to actions 0 to 3; type 47 uses action 4.
                this.startMinigame(type - 35, arg1, arg2);
                return true;
            }
            case 41: {
                this.travelTo(arg1, arg2);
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
                this.revealLocation(arg1);
                return true;
            }
            case 48: {
                this.openPopup(arg1);
                return true;
            }
            case 49: {
                this.setPopupText(arg1);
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

    // Blocks input for ms milliseconds: GameUtil's inputBlockFrames counts frames of 40 ms down to 0.
    public final void blockInput(int ms) {
        super.inputBlockFrames = ms / 40;
    }

    public final void unblockInput() {
        super.inputBlockFrames = 0;
    }

    // Runs the level's triggers of this type (command 46, and the pending event before a save).
    public final void triggerEvent(int type) {
        this.fireTriggers((byte) type);
    }

    // Sets the text id of the letterbox opened by command 48.
    public final void setPopupText(int textId) {
        this.popupTextId = textId;
    }

    public final void allocatePathBuffers() {
        this.pathSteps = new byte[this.mapWidth][this.mapHeight];
        this.frontierA = new int[150];
        this.frontierB = new int[150];
        this.frontierSize = 0;
        this.nextFrontierSize = 0;
    }

    // The level's path buffers are released on exit (exitLevel).
    public final void releasePathBuffers() {
        this.pathSteps = (byte[][]) null;
        this.frontierA = null;
        this.frontierB = null;
    }

    // Breadth-first search over the tile grid; fills path with waypoints and
    // returns their count, or -1 when no path is found.
    public final int findPath(int[][] path, int[] from, int[] to) {
        // allocatePathBuffers must have run first. endPos is the target read by markPathCell, and
        // the walk-back below overwrites it.
        this.levelMap.toCell(this.startPos, from);
        this.levelMap.toCell(this.endPos, to);
        for (int n = 0; n < 2; n++) {
            int[] pos = 0 == n ? this.startPos : this.endPos;
            if (pos[0] < 0 || pos[0] >= this.mapWidth || pos[1] < 0 || pos[1] >= this.mapHeight) {
                return -1;
            }
        }
        if (this.levelMap.isSolid(this.startPos[0], this.startPos[1])) return -1;
        if (this.levelMap.isSolid(this.endPos[0], this.endPos[1])) {
            return -1;
        }
        for (int n = 0; n < this.pathSteps.length; n++) {
            for (int m = 0; m < this.pathSteps[n].length; m++) {
                this.pathSteps[n][m] = -1;
            }
        }
        this.frontierSize = 0;
        this.nextFrontierSize = 0;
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
            this.nextFrontierSize = 0;
            for (int n = 0; n < this.frontierSize; n++) {
                int tx = this.tileColumn(this.frontierA[n]);
                int ty = this.tileRow(this.frontierA[n]);
                for (int d = 0; d < 8; d++) {
                    // The frontier arrays hold 150 entries. Once that many cells are queued, the
                    // remaining neighbours are not expanded in this step.
                    if (found || this.nextFrontierSize >= 150) break;
                    int px = this.offsetTileX(d, tx);
                    int py = this.offsetTileY(d, ty);
                    switch (this.markPathCell(step, px, py)) {
                        case 0: {
                            this.frontierB[this.nextFrontierSize] = this.tileIndex(px, py);
                            ++this.nextFrontierSize;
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
            this.frontierSize = this.nextFrontierSize;
            ++step;
        }
        if (!found) {
            return -1;
        }
        byte last;
        int waypoint = last = this.pathSteps[this.endPos[0]][this.endPos[1]];
        // Walk back from the target along decreasing step numbers.
        while (waypoint >= 0) {
            // The first and last waypoints copy the exact points passed in. Only the tiles between
            // are converted to world coordinates.
            if (0 == waypoint) {
                GameUtil.copyPoint(path[waypoint], from);
            } else if (last == waypoint) {
                GameUtil.copyPoint(path[waypoint], to);
            } else {
                this.levelMap.toWorld(path[waypoint], this.endPos);
            }
            if (--waypoint < 0) break;
            // Every reached cell has a neighbour one step lower, so each pass moves endPos one
            // tile toward the start.
            for (int n = 0; n < 8; n++) {
                int px = this.offsetTileX(n, this.endPos[0]);
                int py = this.offsetTileY(n, this.endPos[1]);
                if (this.pathSteps[px][py] != waypoint) continue;
                this.endPos[0] = px;
                this.endPos[1] = py;
                break;
            }
        }
        return last + 1;
    }

    // 0: newly marked, 1: already visited, 2: blocked, 3: target reached.
    private int markPathCell(int step, int x, int y) {
        if (-1 != this.pathSteps[x][y]) {
            return 1;
        }
        if (this.levelMap.isSolid(x, y)) {
            return 2;
        }
        // The step is stored before the target test, so the target cell holds the final step count
        // used by the walk-back.
        this.pathSteps[x][y] = (byte) step;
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
        return Math.max(0, Math.min(y + (1 - dx) * dy, this.mapHeight - 1));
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
    public final void initList(int[] slot) {
        slot[14] = 0;
        slot[15] = 0;
        slot[16] = 0;
        slot[18] = slot[1];
        slot[17] = slot[5] / slot[10];
    }

    public final void updateList(int[] slot, int input) {
        if (slot[1] <= 0) {
            return;
        }
        // The previous selection lets updateScrollWindow shift the window by the same amount.
        slot[15] = slot[14];
        // Bit 0 of slot[13] selects page mode. In page mode the selection moves a page at a time
        // and stops at the ends; otherwise it moves by one and wraps.
        boolean wrap = 0 != (slot[13] & 1);
        int step = !wrap ? 1 : slot[17];
        if (GameUtil.isKeyPressed(1)) {
            slot[14] = this.wrapIndex(slot[14], slot[1], -step, wrap);
        } else if (GameUtil.isKeyPressed(6)) {
            slot[14] = this.wrapIndex(slot[14], slot[1], step, wrap);
        } else if (GameUtil.isKeyPressed(8)) {
            this.applySelection(slot);
        }
        this.updateScrollWindow(slot);
    }

    public final void paintList(int[] slot, PaintContext g) {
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

    public final void readNeeds(DataInputStream stream) throws IOException {
        // The data must hold a short count, then for each unit an int, a short, two bytes and an
        // int. needStates and needNotices are sized to this count, so this must run before the other
        // unit methods.
        this.needDefs = new int[stream.readShort()][5];
        this.needStates = new int[this.needDefs.length][2];
        this.needNotices = new int[this.needDefs.length][3];
        for (int n = 0; n < this.needDefs.length; n++) {
            this.needDefs[n][0] = stream.readInt();
            this.needDefs[n][1] = stream.readShort();
            this.needDefs[n][2] = stream.readByte();
            this.needDefs[n][3] = stream.readByte();
            this.needDefs[n][4] = stream.readInt();
        }
    }

    // Slots are cleared on every state change, so each level allocates its need notices again.
    public final void allocateNeedNotices() {
        for (int n = 0; n < this.needNotices.length; n++) {
            this.needNotices[n][0] = this.allocateSlot(71, 4000, FLAG_ACTIVE | FLAG_LOOPING);
            this.needNotices[n][1] = this.allocateSlot(72, 4000, FLAG_ACTIVE | FLAG_LOOPING);
            this.needNotices[n][2] = this.allocateSlot(73, 4000, FLAG_ACTIVE | FLAG_LOOPING);
        }
        this.reminderTimer = 0;
    }

    public final void resetPhase() {
        this.phase = 0;
    }

    /**
     * This reads what saveProfileState writes, in the same order. needStates must already be sized to the
     * count used when saving. criticalDeadline is not saved.
     */
    public final void loadProfileState(DataInputStream stream) throws IOException {
        for (int n = 0; n < this.needStates.length; n++) {
            for (int m = 0; m < 2; m++) {
                this.needStates[n][m] = stream.readInt();
            }
        }
        this.playerName = stream.readUTF();
        this.playerCharacter = stream.readInt();
        for (int n = 0; n < this.playerOutfit.length; n++) {
            this.playerOutfit[n] = stream.readInt();
        }
        this.phase = stream.readInt();
        this.meanNeedLevel = stream.readInt();
        this.statPointsGained = stream.readInt();
        this.questsFinished = stream.readInt();
    }

    /**
     * The field order must stay mirrored with loadProfileState.
     */
    public final void saveProfileState(DataOutputStream stream) throws IOException {
        for (int n = 0; n < this.needStates.length; n++) {
            for (int m = 0; m < 2; m++) {
                stream.writeInt(this.needStates[n][m]);
            }
        }
        stream.writeUTF(this.playerName);
        stream.writeInt(this.playerCharacter);
        for (int n = 0; n < this.playerOutfit.length; n++) {
            stream.writeInt(this.playerOutfit[n]);
        }
        stream.writeInt(this.phase);
        stream.writeInt(this.meanNeedLevel);
        stream.writeInt(this.statPointsGained);
        stream.writeInt(this.questsFinished);
    }

    public final void resetProfile() {
        this.playerName = "";
        this.playerCharacter = 0;
        for (int n = 0; n < this.needStates.length; n++) {
            // Each unit's first rating starts from the third template field.
            this.needStates[n][0] = this.needDefs[n][2];
            this.needStates[n][1] = 0;
        }
        this.phase = 0;
        this.criticalDeadline = -1L;
        this.meanNeedLevel = 0;
        this.statPointsGained = 0;
        this.questsFinished = 0;
    }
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
    public int[] levelTracks;
    public int[] levelNameIds;
    public int[] levelDescriptionIds;
    public int hudToggle;
    public int hudMode;
    public int previousHudMode;
    public int thoughtSprite;
    public int thoughtTimer;
    private short[][][][] animationTable;
    public int gameOverState = -1;
    public int scoreCount = 0;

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
            player.stopActions();
            finishGame(2);
        }
        if (7 >= needStates[1][0] && -1 == gameOverState) {
            // -1 means no deadline is running. The deadline is set and the event scheduled only
            // once per low spell, and both are cleared again in changeNeed when need 1 rises.
            if (-1L == criticalDeadline) {
                criticalDeadline = getCurrentTime() + 21600000L;
                queueAction(8, new int[]{0, 450, 6, -1});
            } else if (criticalDeadline <= getCurrentTime()) {
                endReason = 77;
                player.scheduleGameEnd(2000);
            }
        }
        reminderTimer -= delta;
        if (reminderTimer < 0 && player.getState() == 1) {
            int reminded = 0;
            for (int need = 0; need < needStates.length; need++) {
                int noticeShown = 0;
                for (int k = 0; k < needNotices[need].length; k++) {
                    if (isSlotActive(needNotices[need][k])) {
                        noticeShown = 1;
                        break;
                    }
                }
                // A low notice is suppressed when any notice of that need is already active.
                if (needStates[need][0] < 25 && noticeShown == 0) {
                    activateSlot(needNotices[need][2]);
                    reminded = 1;
                }
            }
            // The reminder timer is rearmed only when a notice was actually shown. Otherwise it
            // stays negative and the check runs again on every call.
            if (reminded != 0) {
                player.setAnimation(12);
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
        int index = MOOD_SPRITES[playerCharacter].length * averageNeedLevel() / 101;
        return MOOD_SPRITES[playerCharacter][index];
    }

    public final short portraitSprite() {
        return PORTRAIT_SPRITES[playerCharacter];
    }

    public final short needIcon(int need) {
        return (short) needDefs[need][1];
    }

    public final int nameIdAt(int need) {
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
            notice = needNotices[need][0];
        } else if (change < 0) {
            notice = needNotices[need][1];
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
        levelTracks = new int[count];
        levelNameIds = new int[count];
        levelDescriptionIds = new int[count];
        visitedFlags = new boolean[count];
        for (int level = 0; level < count; level++) {
            int type = stream.readInt();
            levelNameIds[level] = stream.readInt();
            levelDescriptionIds[level] = stream.readInt();
            levelTracks[level] = stream.readInt();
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

    public final void resetLocation() {
        levelIndex = 0;
    }

    public final void loadLocationState(DataInputStream stream) throws IOException {
        // Progress is a single byte holding the current level.
        levelIndex = stream.readByte();
    }

    public final void saveLocationState(DataOutputStream stream) throws IOException {
        stream.writeByte(levelIndex);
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

    public final void resetGame() {
        resetState();
        clearGameOver();
    }

    // Arms the game-over checks of updateNeeds again (new game, ending).
    public final void clearGameOver() {
        gameOverState = -1;
    }

    // Ends the game for the given reason: the ending screen follows.
    public final void finishGame(int reason) {
        gameOverState = reason;
        leaveGame(false);
    }

    // The player sleeps during player actions 0 and 2 (the dream bubble of updateActions).
    public final boolean isAsleep() {
        return 0 == currentAction || 2 == currentAction;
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
        if (menuMode == 1 && !gamePaused && !GameUtil.isSoundPlaying(0)) {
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
            if (GameUtil.isKeyPressed(-7)) {
                if (softKeys[1] == 13) {
                    selectMenuItem(26);
                }
            } else if (GameUtil.isKeyPressed(1)) {
                menuSelection--;
            } else if (GameUtil.isKeyPressed(6)) {
                menuSelection++;
            } else if (GameUtil.isKeyPressed(8) || GameUtil.isKeyPressed(-6) && softKeys[0] == 6) {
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
        GameUtil.drawImage(graphics, 1316, 163, 106);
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
            GameUtil.drawImage(graphics, 1326, 163, y);
            if (index == menuSelection) {
                GameUtil.drawImage(graphics, 1327, 163, y);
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
                if (gamePaused) {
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
                GameUtil.clearKeys();
                // Back does nothing on the main menu because there is nothing below it to return
                // to.
                if (mainMenu == menuStack.peek()) {
                    return;
                }
                if (pauseMenuItems == menuStack.peek()) {
                    togglePause();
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
                    if (!gamePaused) {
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
                if (gamePaused) {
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
                if (gamePaused) {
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
                togglePause();
                requestState(17, null);
                // The saved selections are reset so that menus reopen on their first item after
                // leaving.
                resetSavedSelections();
                return;
            case 41:
                GameUtil.quitApp();
                return;
            case 42:
                {
                    togglePause();
                    restoreSoftKeys();
                    startLevel(levelIndex);
                    resetSavedSelections();
                    return;
                }
            case 43:
                saveGame();
                break;
            case 45:
                pushMenu(languageMenu);
                updateToggleItems();
                return;
            default:
                return;
        }
        GameUtil.clearKeys();
        togglePause();
    }

    public final void newGame() {
        resetGame();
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
        if (!topAllowsInput() && !gamePaused) {
            // an active need notice forces the needs panel open
            for (int need = 0; need < needNotices.length && hudMode != 1; need++) {
                for (int k = 0; k < needNotices[need].length && hudMode != 1; k++) {
                    if (isSlotActive(needNotices[need][k])) {
                        hudMode = 1;
                    }
                }
            }
        } else {
            hudMode = 0;
        }
        // The effect plays once, when the panel leaves mode 1.
        if (previousHudMode != hudMode && previousHudMode == 1) {
            queueCommand(0, -1, 6, 32, 0);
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
        GameUtil.drawImage(graphics, 981 + dayPhase(), 160, 226);
    }

    public final void drawNeedsPanel(PaintContext graphics) {
        graphics.color = 2251919;
        graphics.fillRect(7, 194, 306, 39);
        GameUtil.drawImage(graphics, 1011, 160, 213);
        for (int need = 0; need < needDefs.length; need++) {
            // Columns split the 320-pixel width evenly: four needs sit at offsets 0, 80, 160 and
            // 240.
            int offset = need * 320 / needDefs.length;
            GameUtil.drawImage(graphics, needIcon(need), 21 + offset, 202);
            // The bar's visible width is 27 * level / 100 pixels, for example 13 at level 50.
            drawBar(graphics, 21 + offset, 216, 8 + offset, 213, 27 * needLevel(need) / 100, 7, 1258, needBarSprite(need));
            for (int k = 0; k < needNotices[need].length; k++) {
                if (isSlotActive(needNotices[need][k])) {
                    GameUtil.drawImage(graphics, getCurrentSlotItem(needNotices[need][k], 0), 35 + offset, 202);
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
        beginWorldDraw(graphics);
        player.getAnchor(scratchPos, 1);
        GameUtil.drawImage(graphics, thoughtSprite, scratchPos[0], scratchPos[1]);
        endWorldDraw(graphics);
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
            // The icon is tinted whenever playerOutfit[0] is neither 0 nor 2.
            if (0 != playerOutfit[0] && 2 != playerOutfit[0]) {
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
        GameUtil.drawImage(graphics, frameSprite, frameX, 0);
        GameUtil.setTint(tint);
        GameUtil.drawImage(graphics, sprite, iconX, iconY);
        GameUtil.setTint(-1);
        if (left) {
            // The bar fills upward from y 37. Level 60 gives a height of 21, so the clip starts at
            // y 16.
            int barHeight = level * 35 / 100;
            drawBar(graphics, barX, barY, graphics.getClipX(), 37 - barHeight, graphics.clipWidth, barHeight, -1, fillSprite);
            return;
        }
        GameUtil.drawImage(graphics, 1029, barX, barY);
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
            GameUtil.drawImage(graphics, backgroundSprite, x, y);
        }
        // Clipping shows only part of the sprite, which is how a full bar sprite becomes a partial
        // fill. The background sprite is drawn unclipped, and the previous clip is restored
        // afterwards.
        graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
        GameUtil.drawImage(graphics, sprite, x, y);
        graphics.setClip(savedX, savedY, savedWidth, savedHeight);
    }

    public final void drawDoubleBar(PaintContext graphics, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int sprite, int barX, int barY, int extraWidth, int filled) {
        GameUtil.drawImage(graphics, 1243, x, y);
        int savedX = graphics.getClipX();
        int savedY = graphics.getClipY();
        int savedWidth = graphics.clipWidth;
        int savedHeight = graphics.clipHeight;
        graphics.clipRect(clipX + graphics.getClipX(), clipY + graphics.getClipY(), clipWidth, clipHeight);
        GameUtil.drawImage(graphics, sprite, x, y);
        graphics.setClip(savedX, savedY, savedWidth, savedHeight);
        GameUtil.drawImage(graphics, 1244, x, y);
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
	/**
	 * Main game state: level loading and unloading, the walk cursor, the pause
	 * menu and the scrolling text screens.
	 */

    public int[][]     collisionMap;
    public boolean     controlDisabled = false;
    private int[][][]  menuLayouts;
    private int[]      tempBuffer;
    public int         markerX;
    public int         markerY;
    public int         markerWidth;
    public int         markerHeight;
    public boolean     shakeActive;
    public int         eventTimer;
    public int         eventX;
    public int         eventY;
    public int         eventValue;
    public boolean     blinkState;
    public Sprite      focusSprite;
    public int         anchorX;
    public int         anchorY;
    public int         anchorWidth;
    public int         anchorHeight;
    public int         selectedType;
    public int         goalCount;
    public int         goalProgress;
    public int         goalTarget;
    private int[]      goalIds;
    public boolean     hudVisible = true;
    public int         messageIndex;
    public int         shakeOffsetX = 0;
    public int         shakeOffsetY = 0;
    public int         fadeStart;
    public int         fadeEnd;
    public int         fadeTime;
    public int         fadeStep = 0;

    public static final int[] levelProjection =
        {
            741455, -370727, 741455, 370727, 2896, 2896, -5792, 5792
        };

    public Sprite    pendingTarget;
    public int[]     cursorPos = new int[ 3 ];
    public int       cursorSpeed;
    public Sprite    hoverSprite = null;
    public short     cursorIcon;
    public boolean   cursorSnapped;
    public int       cursorIconTimer;
    public int       lastDirection = 0;
    public int[][]   pathPoints = (int[][]) null;
    public int       pathLength = -1;
    public int[]     scrollLimits = new int[ 4 ];
    public int[]     spawnCandidates;
    public boolean   showingPauseText;
    public Vector    activeList;
    public int       firstLine;
    public int       visibleLines;
    public int       textAction;
    public int       textNextState;
    public int       textTitleId;

    public static short[][][] frameTables;

    public int        levelState;
    public static int lastEventCode;
    public int        stepCounter = 0;
    public int        stepTarget;
    public static int sessionCount = 0;

    public static String moreGamesUrl = null;

    public final void initLevel()
    {
        GameUtil.setLoading( true );

        if( levelTracks[ levelIndex ] < 22 ) { GameUtil.playMusic( levelTracks[ levelIndex ] ); }

        defaultTable = levelProjection;

        viewX = 0;
        viewY = 0;
        this.viewWidth = GameUtil.screenWidth;
        viewHeight = GameUtil.screenHeight;
        clipWidth = this.viewWidth;
        clipHeight = viewHeight;
        flags |= 0x1401;

        // currentLevel indexes levelResources below and in exitLevel, so it must be set before the
        // resources load.
        currentLevel = levelIndex;

        for( int i = 0; i < levelResources[ currentLevel ].length; i++ ) { GameUtil.loadResource( levelResources[ currentLevel ][ i ] ); }

        GameUtil.updateLoader( true, 100, 700 );

        allocateNeedNotices();

        resetObjects();

        centerCamera();

        ensureLevelMap();
        levelMap.load( currentArgs[ 1 ] );

        loadLevelGraphics();

        // Progress steps 800, 850, 900, 950 and 1000 only ever rise. Reaching 1000 is what lets
        // updateLoading complete, so 1000 must stay the last step.
        setLoadProgress( 800 );
        // The header (the level's triggers) is read into the tables initTriggers creates.
        initTriggers();
        try
        {
            DataInputStream stream = GameUtil.openStream( "/Levels.bin", currentArgs[ 2 ] );

            readLevelTriggers( stream );

            setLoadProgress( 850 );
            loadObjectRecords( stream );

            stream.close();
        }
        catch( Exception ex ) {}
        setLoadProgress( 900 );

        setupStage( 1 );

        setLoadProgress( 950 );

        initArea();

        applySavedOutfit();

        clearScrollLimits();

        initCursor();

        setPlayerControl( true );

        setMode( 0, false );

        // group the spawnable sprites by their type id
        spawnGroups = new Hashtable();
        // Spawnable sprites (flag 17) are grouped by typeId and parked in state 6. largestGroup
        // sizes spawnCandidates so that updateLevel can list every parked index of any group without
        // overflowing it.
        final int size = objects.size();
        int largestGroup = 0;
        for( int i = 0; i < size; ++i )
        {
            Sprite s;
            if( ( s = ( Sprite ) objects.elementAt( i ) ).hasFlag( 17 ) )
            {
                final Byte key = new Byte( s.data.id );
                Vector vector = ( Vector ) spawnGroups.get( key );
                if( null == vector )
                {
                    vector = new Vector();
                    spawnGroups.put( key, vector );
                }
                vector.addElement( s );
                largestGroup = Math.max( largestGroup, vector.size() );
                s.setState( 6 );
            }
        }
        spawnCandidates = new int[ largestGroup ];
        pendingTarget = null;

        attachLevel( currentLevel );

        resetStepState();

        // The spawn pass in updateLevel dereferences spawnGroups and spawnCandidates, so this first update
        // must stay after both are built.
        updateLevel( 0 );
        setLoadProgress( 1000 );
    }

    public final void exitLevel()
    {
        restoreSoftKeys();

        GameUtil.setLoading( true );

        if( null != player && null != Sprite.busySprite )
        {
            player.stopActions();
        }

        resetHighlight();

        detachLevel( currentLevel );

        resetStepState();

        spawnGroups = null;
        spawnCandidates = null;
        pathPoints = (int[][]) null;

        // Unloading uses currentLevel, so this must run before currentLevel is reset to -1 at the
        // end.
        for( int i = 0; i < levelResources[ currentLevel ].length; i++ )
        {
            GameUtil.unloadResource( levelResources[ currentLevel ][ i ] );
        }

        clearObjects();

        releaseObjectRecords();

        releaseTriggers();

        releasePathBuffers();

        levelMap = null;
        currentLevel = -1;
    }

    public final void updateLevel( int dt )
    {
        updateCommands( dt );
        updateActions( dt );
        advanceClock( dt );
        sortActors();
        updatePlayer( dt );

        // keep each spawn group topped up to a random count in its range
        Enumeration keys = spawnGroups.keys();
        while( keys.hasMoreElements() )
        {
            Vector group = ( Vector ) spawnGroups.get( keys.nextElement() );
            int active = 0;
            byte[] range = null;
            for( int i = 0; i < group.size(); i++ )
            {
                Sprite s = ( Sprite ) group.elementAt( i );
                if( 6 != s.getState() )
                {
                    active++;
                }
                range = s.data.spawnRange;
            }
            // The wanted count is drawn again every frame, and at most one parked sprite per group
            // is woken per call.
            if( active < GameUtil.randomRange( range[ 0 ], range[ 1 ] + 1 ) )
            {
                int count = 0;
                for( int i = 0; i < group.size(); i++ )
                {
                    Sprite s = ( Sprite ) group.elementAt( i );
                    if( 6 == s.getState() && s.canSpawn() )
                    {
                        // spawnCandidates is reused as scratch space for eligible indices, so count
                        // never exceeds the group size or largestGroup.
                        spawnCandidates[ count++ ] = i;
                    }
                }
                if( count > 0 )
                {
                    ( ( Sprite ) group.elementAt( spawnCandidates[ GameUtil.random( count ) ] ) ).setState( 1 );
                }
            }
        }
    }

    public final void drawOverlay( PaintContext g )
    {
        drawCursor( g );
        drawDreamBubble( g );
        drawHud( g );
    }

    /** The map's tile set is an image of the level's groups, loaded with them above: nothing more to load. */
    public final void loadLevelGraphics()
    {
    }

    /** Dresses the level's player in the saved outfit (as the wardrobe does). */
    public final void applySavedOutfit()
    {
        System.arraycopy( playerOutfit, 0, player.parts, 0, playerOutfit.length );
        player.refresh( true, 0 );
    }

    public final void resetStepState()
    {
        stepCounter = 0;
    }

    public final void setMode( int mode, boolean flag )
    {
        levelState = mode;
    }

    /** Orders the visible sprites by projected y, back to front. */
    public final void sortActors()
    {
        for( int i = 1; i < visibleSprites.size(); i++ )
        {
            Sprite s = ( Sprite ) visibleSprites.elementAt( i );
            int j = i;
            while( j > 0 && projectYArr( ( ( Sprite ) visibleSprites.elementAt( j - 1 ) ).position ) > projectYArr( s.position ) )
            {
                j--;
            }
            visibleSprites.removeElementAt( i );
            visibleSprites.insertElementAt( s, j );
        }
    }

    /** Takes the highlight off the hovered sprite. */
    public final void resetHighlight()
    {
        if( null != hoverSprite )
        {
            hoverSprite.clearEffect( 0 );
        }
    }

    /**
     * out is left, top, right, bottom. With flag 19, boundsOffset is added element by element, so
     * it may hold at most four values.
     */
    public final void getBounds( int[] out, Sprite s )
    {
        s.getPosition( Sprite.tmpPos, 1 );
        out[ 0 ] = Sprite.tmpPos[ 0 ];
        out[ 1 ] = Sprite.tmpPos[ 1 ];
        out[ 2 ] = Sprite.tmpPos[ 0 ];
        out[ 3 ] = Sprite.tmpPos[ 1 ];
        if( s.hasFlag( 19 ) )
        {
            for( int i = 0; i < s.data.boundsOffset.length; i++ )
            {
                out[ i ] += s.data.boundsOffset[ i ];
            }
        }
        else
        {
            int radius = GameUtil.fromFixed( GameUtil.fixedMul( s.data.radius, 1310720 ) );
            out[ 0 ] -= radius;
            out[ 1 ] -= radius;
            out[ 2 ] += radius;
            out[ 3 ] += radius;
        }
    }

    public final boolean isUnderCursor( Sprite s )
    {
        if( !s.hasFlag( 10 ) && !s.hasFlag( 15 ) )
        {
            return false;
        }
        if( !s.hasAnyFlag( 8 ) && !s.hasAnyFlag( 256 ) )
        {
            getBounds( boundsRect, s );
            // Edges count as inside. boundsRect is shared scratch and is overwritten by every call.
            if( cursorPos[ 0 ] >= boundsRect[ 0 ] && cursorPos[ 0 ] <= boundsRect[ 2 ] && cursorPos[ 1 ] >= boundsRect[ 1 ] && cursorPos[ 1 ] <= boundsRect[ 3 ] )
            {
                return true;
            }
            return false;
        }
        return false;
    }

    public final void updatePlayer( int dt )
    {
        player.follow( pendingTarget, dt );
    }

    public final void commitTarget()
    {
        player.interactWith( pendingTarget );
        pendingTarget = null;
    }

    public final void initCursor()
    {
        cursorPos[ 0 ] = projectXArr( player.position );
        cursorPos[ 1 ] = projectYArr( player.position );
        // Paths hold at most 50 points of five ints each. The forced update computes the first
        // path and icon at once.
        pathPoints = new int[ 50 ][ 5 ];
        pathLength = -1;
        cursorSpeed = 6553600;
        lastDirection = 0;
        cursorIcon = 992;
        cursorSnapped = false;
        cursorIconTimer = 0;
        updateCursor( true, 0 );
    }

    public final void updateCursor( boolean force, int dt )
    {
        if( cursorIconTimer > 0 )
        {
            cursorIconTimer = Math.max( 0, cursorIconTimer - dt );
        }
        int direction = heldDirection();
        // a cursor snapped onto a target stays put until the direction changes
        if( cursorSnapped )
        {
            // A snap holds only while the direction that was held at snap time is still held. Any
            // change, including releasing the keys, frees the cursor.
            cursorSnapped = lastDirection == direction;
        }
        if( cursorSnapped )
        {
            cursorSpeed = 0;
        }
        else if( direction == lastDirection )
        {
            // Speed grows only while the same direction is held and is capped at 19660800. With dt
            // = 40 each frame adds 655360, so it climbs from 6553600 to the cap in 20 frames.
            cursorSpeed = Math.min( cursorSpeed + (int) ( 16384000L * dt / 1000L ), 19660800 );
        }
        else
        {
            cursorSpeed = 6553600;
        }
        lastDirection = direction;
        // If player is null this leaves cursorBounds as it was, and the clamp below uses stale
        // bounds.
        getCursorBounds( GameUtil.cursorBounds );
        int oldX = cursorPos[ 0 ];
        int oldY = cursorPos[ 1 ];
        // The product is taken in long because cursorSpeed * dt overflows int: at the top speed of
        // 19660800, any dt above 109 ms would pass Integer.MAX_VALUE.
        int step = GameUtil.fromFixed( (int) ( (long) cursorSpeed * dt / 1000L ) );
        // Directions 1 to 4 are -x, +x, -y and +y. Of the diagonals, 5 is -x-y, 6 is -x+y, 7 is
        // +x-y and 8 is +x+y. heldDirection only yields 0 to 4.
        if( 1 == direction || 5 == direction || 6 == direction )
        {
            cursorPos[ 0 ] -= step;
        }
        if( 2 == direction || 7 == direction || 8 == direction )
        {
            cursorPos[ 0 ] += step;
        }
        if( 3 == direction || 5 == direction || 7 == direction )
        {
            cursorPos[ 1 ] -= step;
        }
        if( 4 == direction || 6 == direction || 8 == direction )
        {
            cursorPos[ 1 ] += step;
        }
        cursorPos[ 0 ] = Math.max( GameUtil.cursorBounds[ 0 ], cursorPos[ 0 ] );
        cursorPos[ 0 ] = Math.min( GameUtil.cursorBounds[ 2 ], cursorPos[ 0 ] );
        cursorPos[ 1 ] = Math.max( GameUtil.cursorBounds[ 1 ], cursorPos[ 1 ] );
        cursorPos[ 1 ] = Math.min( GameUtil.cursorBounds[ 3 ], cursorPos[ 1 ] );
        Vector sprites;
        int size = ( sprites = instance.visibleSprites ).size();
        Sprite found = null;
        // The first sprite in visibleSprites order that lies under the cursor wins. The player is never
        // picked.
        for( int i = 0; i < size; i++ )
        {
            Sprite candidate;
            if( ( candidate = ( Sprite ) sprites.elementAt( i ) ) != player && isUnderCursor( candidate ) )
            {
                found = candidate;
                break;
            }
        }
        if( hoverSprite != found )
        {
            clearHover();
            hoverSprite = found;
            if( null != hoverSprite )
            {
                hoverSprite.setEffect( 10, Integer.MAX_VALUE );
                // Types 23, 29 and 49 get the highlight but do not pull the cursor to their
                // centre.
                switch( hoverSprite.data.id )
                {
                    case 23:
                    case 29:
                    case 49:
                        break;
                    default:
                        // snap the cursor to the centre of the new target
                        getBounds( boundsRect, hoverSprite );
                        cursorPos[ 0 ] = ( boundsRect[ 0 ] + boundsRect[ 2 ] ) / 2;
                        cursorPos[ 1 ] = ( boundsRect[ 1 ] + boundsRect[ 3 ] ) / 2;
                        cursorSnapped = true;
                        break;
                }
            }
        }
        // Paths are searched only on a forced update or when the cursor moved, so a still cursor
        // costs no search.
        if( force || oldX != cursorPos[ 0 ] || oldY != cursorPos[ 1 ] )
        {
            if( null == pendingTarget )
            {
                GameUtil.copyPoint( scratchPos, player.position );
            }
            else
            {
                GameUtil.copyPoint( scratchPos, player.approachPoint( pendingTarget ) );
            }
            if( null == hoverSprite )
            {
                getCursorWorldPoint( tempPoint );
            }
            else
            {
                GameUtil.copyPoint( tempPoint, player.approachPoint( hoverSprite ) );
            }
            pathLength = findPath( pathPoints, scratchPos, tempPoint );
        }
        // While a flashed icon's timer runs, the icon is left alone. A pathLength of -1 means no
        // route, and the early return keeps the hover icon from replacing the no-route icon.
        if( cursorIconTimer <= 0 )
        {
            cursorIcon = 992;
            if( -1 == pathLength )
            {
                cursorIcon = 1019;
                return;
            }
            if( null != hoverSprite )
            {
                if( !hoverSprite.hasFlag( 15 ) )
                {
                    cursorIcon = (short) hoverSprite.data.iconIds[ 3 ];
                    return;
                }
                cursorIcon = 1018;
            }
        }
    }

    public final void drawCursor( PaintContext g )
    {
        if( isInputBlocked() )
        {
            return;
        }
        beginWorldDraw( g );
        GameUtil.drawImage( g, cursorIcon, cursorPos[ 0 ], cursorPos[ 1 ] );
        endWorldDraw( g );
    }

    public final void getCursorWorldPoint( int[] out )
    {
        toWorldPoint( cursorPos[ 0 ], cursorPos[ 1 ], out );
    }

    public final void movePlayerToCursor()
    {
        player.setTarget( hoverSprite );
        if( null != Sprite.forcedPath )
        {
            pathLength = findPath( pathPoints, player.position, Sprite.forcedTarget );
        }
        else
        {
            getCursorWorldPoint( scratchPos );
            pathLength = findPath( pathPoints, player.position, scratchPos );
        }
        // Fewer than two points means the player is already there or no route exists, so no walk
        // starts.
        if( pathLength < 2 )
        {
            // already there: the sprite under the cursor is met at once, as at the end of a walk
            if( 0 <= pathLength ) player.interactWith( hoverSprite );
            return;
        }
        player.followPath( pathPoints, pathLength );
        pathLength = 0;
    }

    public final void getCursorBounds( int[] out )
    {
        if( null == player )
        {
            return;
        }
        player.getPosition( scratchPos, 1 );
        // The cursor may stray at most 25 pixels short of a screen width either side of the
        // player, 30 short above and 60 short below, and never past the scroll limits. With player
        // x = 500 and width 240, x stays within 285..715.
        out[ 0 ] = Math.max( scratchPos[ 0 ] + 25 - GameUtil.screenWidth, scrollLimits[ 0 ] );
        out[ 2 ] = Math.min( scratchPos[ 0 ] - 25 + GameUtil.screenWidth, scrollLimits[ 2 ] );
        out[ 1 ] = Math.max( scratchPos[ 1 ] + 30 - GameUtil.screenHeight, scrollLimits[ 1 ] );
        out[ 3 ] = Math.min( scratchPos[ 1 ] - 60 + GameUtil.screenHeight, scrollLimits[ 3 ] );
    }

    public final void clearHover()
    {
        if( null != hoverSprite )
        {
            hoverSprite.clearEffect( 0 );
        }
        hoverSprite = null;
    }

    public final void flashCursor( short cursorIcon )
    {
        this.cursorIcon = cursorIcon;
        cursorIconTimer = 300;
    }

    public final int pressedDirection()
    {
        int direction = 0;
        if( GameUtil.isKeyPressed( 2 ) )
        {
            direction = 1;
        }
        else if( GameUtil.isKeyPressed( 5 ) )
        {
            direction = 2;
        }
        else if( GameUtil.isKeyPressed( 1 ) )
        {
            direction = 3;
        }
        else if( GameUtil.isKeyPressed( 6 ) )
        {
            direction = 4;
        }
        return direction;
    }

    public final int heldDirection()
    {
        int direction = 0;
        if( GameUtil.isKeyDown( 2 ) )
        {
            direction = 1;
        }
        else if( GameUtil.isKeyDown( 5 ) )
        {
            direction = 2;
        }
        else if( GameUtil.isKeyDown( 1 ) )
        {
            direction = 3;
        }
        else if( GameUtil.isKeyDown( 6 ) )
        {
            direction = 4;
        }
        return direction;
    }

    public final void updateInput( int dt )
    {
        if( isInputBlocked() )
        {
            return;
        }
        updateCursor( false, dt );
        if( GameUtil.isKeyPressed( 8 ) && -1 != pathLength )
        {
            if( null != hoverSprite )
            {
                if( hoverSprite.hasFlag( 10 ) && 961 == hoverSprite.data.iconIds[ 3 ] )
                {
                    flashCursor( (short) 1006 );
                }
                int eventId = -1;
                switch( hoverSprite.data.id )
                {
                    case 25:
                        eventId = 17;
                        break;
                    case 34:
                        eventId = 16;
                        break;
                    case 35:
                        eventId = 15;
                        break;
                    default:
                        break;
                }
                if( -1 != eventId )
                {
                    queueAction( 0, new Integer( eventId ) );
                }
            }
            commitTarget();
            resetHighlight();
            movePlayerToCursor();
            return;
        }
    }

    public final void setScrollLimitX( int x )
    {
        // A limit to the right of the player becomes the right bound, otherwise the left. An x
        // equal to the player's sets the left bound.
        player.getPosition( scratchPos, 1 );
        if( scratchPos[ 0 ] < x )
        {
            scrollLimits[ 2 ] = x;
            return;
        }
        scrollLimits[ 0 ] = x;
    }

    public final void setScrollLimitY( int y )
    {
        player.getPosition( scratchPos, 1 );
        if( scratchPos[ 1 ] < y )
        {
            scrollLimits[ 3 ] = y;
            return;
        }
        scrollLimits[ 1 ] = y;
    }

    public final void clearScrollLimits()
    {
        // MIN_VALUE and MAX_VALUE mean no limit. getCameraTarget only adds half a screen to the
        // minimums and subtracts it from the maximums, so neither overflows.
        scrollLimits[ 0 ] = Integer.MIN_VALUE;
        scrollLimits[ 1 ] = Integer.MIN_VALUE;
        scrollLimits[ 2 ] = Integer.MAX_VALUE;
        scrollLimits[ 3 ] = Integer.MAX_VALUE;
    }

    public final void getCameraTarget( int[] out )
    {
        if( null != player )
        {
            player.getPosition( tempPoint, 1 );
        }
        else
        {
            tempPoint[ 0 ] = 0;
            tempPoint[ 1 ] = 0;
        }
        // halfway between the player and the cursor, kept inside the scroll limits
        scratchPos[ 0 ] = ( tempPoint[ 0 ] + cursorPos[ 0 ] ) / 2;
        scratchPos[ 1 ] = ( tempPoint[ 1 ] + cursorPos[ 1 ] ) / 2;
        scratchPos[ 0 ] = Math.max( scratchPos[ 0 ], scrollLimits[ 0 ] + GameUtil.screenWidth / 2 );
        scratchPos[ 0 ] = Math.min( scratchPos[ 0 ], scrollLimits[ 2 ] - GameUtil.screenWidth / 2 );
        scratchPos[ 1 ] = Math.max( scratchPos[ 1 ], scrollLimits[ 1 ] + GameUtil.screenHeight / 2 );
        scratchPos[ 1 ] = Math.min( scratchPos[ 1 ], scrollLimits[ 3 ] - GameUtil.screenHeight / 2 );
        toWorldPoint( scratchPos[ 0 ], scratchPos[ 1 ], out );
    }

    public final boolean isInputBlocked()
    {
        if( null != player && !player.isBusy() && 0 == inputBlockFrames && !controlDisabled && !topAllowsInput() )
        {
            return false;
        }
        return true;
    }

    public final boolean isBlinkOn()
    {
        // Flips every 200 ms of currentTime.
        if( GameUtil.currentTime / 200L % 2L != 0L )
        {
            return true;
        }
        return false;
    }

    /** Creates a swinging meter: position, velocity, speed, damping and delay. */
    public final int[] createMeter( int speed, int damping, int delay )
    {
        int[] meter;
        ( meter = new int[ 5 ] )[ 0 ] = 500;
        // random(100) > 49 covers 50..99, so each sign has an even chance. The meter starts at
        // 500, the middle of its 0..1000 range.
        meter[ 1 ] = GameUtil.random( 100 ) > 49 ? speed / 32 : -speed / 32;
        meter[ 2 ] = speed;
        meter[ 3 ] = damping;
        meter[ 4 ] = delay;
        return meter;
    }

    public final int updateMeter( int dt, int[] meter )
    {
        if( meter[ 4 ] > 0 )
        {
            meter[ 4 ] = Math.max( 0, meter[ 4 ] - dt );
        }
        if( GameUtil.isKeyPressed( 2 ) )
        {
            meter[ 1 ] -= meter[ 2 ];
        }
        if( GameUtil.isKeyPressed( 5 ) )
        {
            meter[ 1 ] += meter[ 2 ];
        }
        int damping = meter[ 3 ];
        if( meter[ 0 ] >= 500 )
        {
            damping = -damping;
        }
        int sign = meter[ 1 ] > 0 ? 1 : -1;
        // Below 500 the velocity is pushed down and at or above 500 it is pushed up, so the meter
        // drifts away from the middle unless the player corrects it. A damping of 0 divides by
        // zero.
        meter[ 1 ] -= meter[ 2 ] / damping;
        if( Math.abs( meter[ 1 ] ) > meter[ 2 ] )
        {
            meter[ 1 ] = sign * meter[ 2 ];
        }
        // Velocity is in units per second: with dt = 50 and velocity 200, the position moves by
        // 10.
        meter[ 0 ] += dt * meter[ 1 ] / 1000;
        return checkMeter( meter );
    }

    /** Returns 2 when the meter hit either end, 1 when its delay ran out, else 0. */
    public final int checkMeter( int[] meter )
    {
        // Both ends are exclusive. Reaching 0 or 1000 counts as a hit, and the position is clamped
        // back into 0..1000.
        if( meter[ 0 ] > 0 && meter[ 0 ] < 1000 )
        {
            if( 0 == meter[ 4 ] )
            {
                return 1;
            }
            return 0;
        }
        meter[ 0 ] = Math.min( 1000, Math.max( 0, meter[ 0 ] ) );
        return 2;
    }

    public final void beginLoading( String title, String text )
    {
        // Loads may nest, and progress restarts only for the outermost one. finishLoadStep clears
        // commands only when the depth returns to 0.
        if( lockCount++ == 0 )
        {
            loadTotal = 0;
        }
        super.refreshMode = 1;
        setLoadProgress( 0 );
    }

    public final void endLoading( boolean keepLoading )
    {
        setLoadProgress( 1000 );
        if( !keepLoading )
        {
            finishLoadStep();
        }
    }

    /** Raises the loading progress (0..1000) and repaints; it never goes back. */
    public final void setLoadProgress( int loadTotal )
    {
        if( lockCount > 0 && loadTotal >= this.loadTotal )
        {
            this.loadTotal = loadTotal;
            repaintNow();
            return;
        }
    }

    public final void updateLoading()
    {
        super.elapsedTime = 0L;
        int step = 0;
        if( loadTotal >= 1000 )
        {
            super.completeLoading();
            finishLoadStep();
            onLoadFinished();
        }
    }

    public final void finishLoadStep()
    {
        if( --lockCount == 0 )
        {
            super.refreshMode = 1;
            setSoftKeys( -1, -1 );
        }
    }

    public final boolean showSpinner()
    {
        return 1000 != loadTotal;
    }

    public final void drawLoadingScreen( PaintContext g )
    {
        GameUtil.drawImage( g, 1285, 160, 120 );
        if( showSpinner() )
        {
            GameUtil.drawSpinner( -1 );
        }
        GameUtil.drawImage( g, 71, 160, 112 );
        GameUtil.drawText( g, GameUtil.wrapText( levelName( levelIndex ), 1, 291 ), 1, 160, 112, 3, 16777215, 0 );
        if( 1000 != loadTotal )
        {
            GameUtil.drawText( g, getString( 75 ), 1, 160, 208, 17, 16777215, 0 );
            // The bar width scales with progress, for example 500 gives 156 of 312 pixels.
            fillBar( g, 4, 229, 312, 7, 312 * loadTotal / 1000, 16777215, GameUtil.blendColor( 0, 16777215, 0, 255, 128 ) );
        }
    }

    public final void togglePause()
    {
        if( !canPause() )
        {
            return;
        }
        activeList = null;
        gamePaused = !gamePaused;
        if( gamePaused )
        {
            setSoftKeys( 6, 13 );
            openMenu( pauseMenuItems );
            return;
        }
        closeMenu();
        restoreSoftKeys();
    }

    public final boolean canPause()
    {
        // currentState starts at 16, so pausing stays disabled until that bit is cleared. It is also
        // refused during loading and while a dialog is open.
        if( 0 == ( currentState & 0x10 ) && lockCount <= 0 && !topAllowsInput() )
        {
            return true;
        }
        return false;
    }

    public final void updatePause()
    {
        if( showingPauseText )
        {
            if( isBackPressed() )
            {
                closeText();
                showingPauseText = false;
                return;
            }
            scrollText();
            return;
        }
        handleMenuInput();
    }

    public final void drawPauseMenu( PaintContext g )
    {
        if( !gamePaused )
        {
            return;
        }
        if( showingPauseText )
        {
            drawTextScreen( g );
            return;
        }
        g.color = 3962282;
        g.fillRect( 111, 63, 102, 138 );
        GameUtil.drawImage( g, 74, 158, 129 );
        GameUtil.drawImage( g, 1257, 161, 64 );
        GameUtil.drawText( g, getString( 57 ), 1, 161, 63, 3, 4734489 );
        int[] items = ( int[] ) menuItems.peek();
        // Items are centred in a 113-pixel tall area at 18 pixels each. The six pause items give a
        // top offset of (113 - 108) / 2 = 2.
        int top = ( 113 - items.length * 18 ) / 2;
        for( int i = 0; i < items.length; i++ )
        {
            int offset = top + 18 * i;
            GameUtil.drawImage( g, 1326, 161, 83 + offset );
            if( i == menuSelection )
            {
                GameUtil.drawImage( g, 1327, 161, 83 + offset );
            }
            GameUtil.drawText( g, menuItemText( i ), 1, 161, 83 + offset, 3, 16777215, 0 );
        }
    }

    public final void openTextScreen()
    {
        // text 47 carries the application version
        if( 47 != currentArgs[ 1 ] )
        {
            setText( getString( currentArgs[ 1 ] ) );
        }
        else
        {
            String version = GameUtil.midlet.getAppProperty( "MIDlet-Version" );
            if( null == version )
            {
                // Used when the platform provides no MIDlet-Version property.
                version = "1.0";
            }
            setText( GameUtil.format( getString( currentArgs[ 1 ] ), version ) );
        }
        // currentArgs holds the title and text ids, then an optional action and an optional next
        // state, which default to -1 and 17.
        if( currentArgs.length > 2 )
        {
            textAction = currentArgs[ 2 ];
        }
        else
        {
            textAction = -1;
        }
        if( currentArgs.length > 3 )
        {
            textNextState = currentArgs[ 3 ];
        }
        else
        {
            textNextState = 17;
        }
        textTitleId = currentArgs[ 0 ];
        updateTextCommands();
    }

    public final void showHelp( int textTitleId, int textId )
    {
        this.textTitleId = textTitleId;
        setText( getString( textId ) );
        textAction = -1;
        textNextState = 17;
        updateTextCommands();
        GameUtil.clearKeys();
    }

    public final void updateTextCommands()
    {
        if( -1 != textAction )
        {
            setSoftKeys( 11, 12 );
            return;
        }
        setSoftKeys( activeList.size() > visibleLines ? 9 : -1, 13 );
    }

    public final void setText( String text )
    {
        if( null == text )
        {
            activeList = null;
            return;
        }
        firstLine = 0;
        // For example, a font 13 pixels high gives 12 visible lines. Wrapping uses a width of 265
        // pixels.
        visibleLines = 156 / GameUtil.fontHeight( 1 );
        activeList = GameUtil.wrapText( text, 1, 265 );
    }

    public final void closeText()
    {
        activeList = null;
        restoreSoftKeys();
    }

    public final void runAction( int action )
    {
        switch( action )
        {
            case 22:
                GameUtil.quitApp();
                return;
            case 35:
                newGame();
                togglePause();
                return;
            case 39:
                try
                {
                    GameUtil.midlet.platformRequest( moreGamesUrl );
                    try
                    {
                        // The app quits whether or not the platform request succeeded. The pause
                        // gives the request time to start first.
                        Thread.sleep( 2000L );
                    }
                    catch( Exception ex ) {}
                    GameUtil.quitApp();
                    return;
                }
                catch( Exception ex )
                {
                    GameUtil.quitApp();
                    break;
                }
            case 55:
                GameUtil.saveSettings();
                requestState( textNextState, null );
                return;
            default:
                break;
        }
    }

    public final void updateTextScreen()
    {
        updateMenuMusic();
        if( isBackPressed() )
        {
            requestState( textNextState, null );
        }
        if( -1 != textAction )
        {
            if( GameUtil.isKeyPressed( 8 ) || GameUtil.isKeyPressed( -6 ) )
            {
                runAction( textAction );
            }
            return;
        }
        scrollText();
    }

    public final boolean isBackPressed()
    {
        if( !GameUtil.isKeyPressed( -7 ) && !GameUtil.isKeyPressed( -8 ) )
        {
            return false;
        }
        return true;
    }

    public final void scrollText()
    {
        if( GameUtil.isKeyPressed( 1 ) )
        {
            firstLine = Math.max( 0, firstLine - 1 );
            // After scrolling up, soft key 9 returns while lines remain below the view.
            if( firstLine + visibleLines < activeList.size() )
            {
                setSoftKey( 0, 9 );
                return;
            }
        }
        else if( GameUtil.isKeyPressed( 6 ) || GameUtil.isKeyPressed( 8 ) || GameUtil.isKeyPressed( -6 ) )
        {
            int next;
            // Down, fire or soft key -6 moves one line only while lines remain below. The soft key
            // is cleared once the last line is in view.
            if( ( next = firstLine + visibleLines < activeList.size() ? firstLine + 1 : firstLine ) + visibleLines >= activeList.size() )
            {
                setSoftKey( 0, -1 );
            }
            if( next != firstLine )
            {
                firstLine = next;
            }
        }
    }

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
	public int lastEntryKey;                       // Last key used for character entry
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
	public int[][] subOptionUses;                  // Per action: how often each sub-option was used
    public Sprite activeAction;                 // Sprite the action menu is open for
    public int actionIndex = -1;                // Row of activeAction in actionStats
	public int selectedOption;                  // Highlighted sub-option
	/**
	 * Static and shared. Holds the filtered main options in optionIds order, and only the first
	 * mainOptionCount entries are valid.
	 */
	public static int[] optionList = new int[optionIds.length];
    public int selectedMainOption;                         // Highlighted main option
    public int mainOptionCount;                        // Number of available main options
    public static int[] subOptionIds;
    public int subOptionCount;                         // Number of available sub-options
	public int subOptionGroup;                       // Group of sub-options to list
    public int pendingSub;                      // Sub-option being performed
    public int valueChange;
    public int stageTime;
    public int stageStep;
    public short effectId;
    public boolean questDone;
	public boolean cancelled = false;
	public static int lastSelection = -1;


	public final void drawTextScreen(PaintContext ctx) {

		// Draw the message box and its title

        GameUtil.drawImage(ctx, 1285, 160, 120);
		ctx.color = 0x3C75AA;
		ctx.fillRect(16, 16, 285, 198);
        GameUtil.drawImage(ctx, 1299, 158, 115);
        GameUtil.drawText(ctx, GameUtil.fitText(getString(textTitleId), 1, 207), 1, 157, 15, 17, 0xFFFFFF, 0);

		// Draw each line of the current page (center text vertically if it doesn't overflow)

        if (null == activeList)
            return;
        int lineHeight = GameUtil.fontHeight(1);
        int endLine = Math.min(activeList.size(), firstLine + visibleLines);

		// Centres the lines around y 128, so 4 lines of height 16 start at 128 - 32 = 96.
		int startY = (128 - (endLine * lineHeight / 2));
		for (int line = firstLine; line < endLine; ++line)
            if (activeList.size() < visibleLines)
                GameUtil.drawText(ctx, (String)activeList.elementAt(line), 1, 154, startY + ((line - firstLine) * lineHeight), 17, 0xFFFFFF, 0);
            else
                GameUtil.drawText(ctx, (String)activeList.elementAt(line), 1, 22, 50 + ((line - firstLine) * lineHeight), 20, 0xFFFFFF, 0);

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

        pendingChar = '\0';																		            // No current character pending
        entryBuffer = new StringBuffer();
        // The buffer starts with string 61 already in it.
        entryBuffer.append(getString(61));
		maxEntryLen = 8;																					// Maximum character size for the buffer
        setSoftKeys(6, 13);
	}

	public final void stopTextEntry() {

        entryBuffer = null;
        restoreSoftKeys();
	}

	public final void updateTextEntry() {

        // Soft key -6 or action 8 confirms, but not while key 53 is down. A blank buffer leaves
        // text entry open.
        if (GameUtil.isKeyPressed(-6) || (GameUtil.isKeyPressed(8) && !GameUtil.isKeyPressed(53)))	// Confirm the entered text
		{
            // Commit the pending character first so it is part of the confirmed text.
            appendPendingChar();																				// Add last character waiting to be appended to buffer
            if (entryBuffer.length() > 0)																		// Don't send a blank line
			{
				cancelled = false;
                playerName = new String(entryBuffer);
                requestState(currentArgs[1], null);
                GameUtil.clearKeys(true);
			}

		}
        else if (GameUtil.isKeyPressed(-7) || GameUtil.isKeyPressed(-8))
		{
            restoreSoftKeys();
            requestState(25, null);
		}
		else // LEFT removes the pending or last character
		{
            if (GameUtil.isKeyPressed(2) && !GameUtil.isKeyPressed(52))
			{
				if ('\0' != pendingChar)
                    pendingChar = '\0';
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
        if (entryBuffer.length() < maxEntryLen && '\0' != pendingChar)
		{
			if (0 == entryBuffer.length())
                entryBuffer.append(pendingChar);											            // First character keeps its case
			else
                entryBuffer.append(Character.toLowerCase(pendingChar));								// Following characters are lower case
            pendingChar = '\0';															            // No character to append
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
            if (key != lastEntryKey || '\0' == pendingChar || 1 >= chars.length())
                {
                appendPendingChar();                                                            // Add last character waiting to be appended to buffer
                if (entryBuffer.length() < maxEntryLen)
                    pendingChar = chars.charAt(0);
                }
            else																				            // Same key again: advance to the next character
                {
                // The same key cycles through the set and wraps. With "abc", pending 'c' is index
                // 2 and (2 + 1) % 3 gives 'a'. A character not in the set restarts at index 0.
                int pos = chars.indexOf(pendingChar);
                pendingChar = chars.charAt(-1 == pos ? 0
                    : (pos + 1) % chars.length());
                }
            lastEntryKey = key;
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
        GameUtil.drawText(ctx, GameUtil.fitText(getString(currentArgs[0]), 1, 174), 1, 160, 59, 3, 0xFFFFFF, 0);
        GameUtil.drawText(ctx, GameUtil.fitText(getString(62), 1, 168), 1, 161, 149, 3, 0xFFFFFF, 0);

		String text = entryBuffer.toString();
        GameUtil.drawText(ctx, text, 1, 85, 114, 6, 0xFFFFFF, 0);
        if ('\0' != pendingChar)
            GameUtil.drawText(ctx, String.valueOf(pendingChar), 1, (85 + GameUtil.stringWidth(1, text)), 114, 6, 0xCBF4B9, 0);		    			        // Character being queued up
		else if (isBlinkOn())
            GameUtil.drawText(ctx, getString(63), 1, (85 + GameUtil.stringWidth(1, text)), 114, 6, 0xFFFFFF, 0);
	}

	public final void readSubOptions(DataInputStream stream)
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

        actionTypeIds = new short[found.size()];
		for (int i = 0; i < actionTypeIds.length; ++i)
            actionTypeIds[i] = ((Short)found.elementAt(i)).shortValue();

        // Runs last because the usage counts need both the schedule row count and the action list
        // just built.
        allocateUsageCounts();
	}

	public final void openActionMenu(Sprite sprite) { // Open the action menu for the specified sprite

        // Id 58 skips the main menu and opens sub-option group 0 directly.
        if (58 != sprite.data.id)
            menuState = 1;
		else
		{
            subOptionGroup = 0;
            menuState = 2;
		}

		selectedMainOption = selectedOption = pendingSub = 0;
        activeAction = sprite;

        // The sprite's id must be in actionTypeIds, because -1 would make the actionStats accesses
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

        setOffset(toWorldX(0, -30), toWorldY(0, -30));
	}

	public final void clearActiveState() {
        // finishMinigame calls this at the end of every minigame, also with no menu open
        if (null == activeAction) return;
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

    public final void updateActionMenu(int arg)  { // Build + update action menu

        switch (menuState) {
            case 1: buildMainOptions(arg); return;

            case 2: buildSubOptions(arg); return;

            case 3: updateStage(arg); return;
        }
    }

	public final void drawActionMenu(PaintContext ctx) {

		endWorldDraw(ctx);
        if (!hasCurrentText() && -1 != actionIndex)
        {
            drawStatusPanel(ctx, false, characterPortrait(actionIndex), actionStats[actionIndex][0]);
        }

        if (!topAllowsInput())
        {
            switch (menuState) {
                case 1: drawMainOptions(ctx); break;

                case 2: drawSubOptions(ctx); break;

                case 3: drawStageIcons(ctx); break;
            }
        }

        beginWorldDraw(ctx);
	}

	/**
	 * Must read in the same order saveStatsState writes: stats, then usage counts.
	 */
	public final void loadStatsState(DataInputStream stream)
			throws IOException {
        actionStats = GameUtil.readByteTable(stream);
        subOptionUses = GameUtil.readIntTable(stream);
	}

	public final void saveStatsState(DataOutputStream stream)
			throws IOException {
        GameUtil.writeByteTable(stream, actionStats);
        GameUtil.writeIntTable(stream, subOptionUses);
    }

    public final void resetStats() {

        allocateUsageCounts();

        // Columns are 0 current value, 1 cap, 3 first-use state, 4 quest flag and 5 special spent.
        actionStats = new byte[actionTypeIds.length][6];

		for (int i = 0; i < actionStats.length; ++i)
		{
            // The starting value comes from the action type's second param.
            actionStats[i][0] = (byte) objectTypes[actionTypeIds[i]].params[1];
            actionStats[i][1] = 50;																		// Initial cap of the value
		}
	}

	public final void allocateUsageCounts() {
		subOptionUses = new int[actionTypeIds.length][scheduleTable.length];
	}

	public final boolean isBeyondOptions(int index) { // Whether index is the "Back" entry of the current menu

        switch (menuState) {
            // The back entry sits right after the last available option, at index mainOptionCount or
            // subOptionCount.
            case 1: if (index >= mainOptionCount) return true;
                break;

            case 2: if (index >= subOptionCount) return true;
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

		for (int i = 0; i < actionTypeIds.length; ++i)
		{
			if (actionId == actionTypeIds[i])
					return i;
		}

		return -1;
	}

    public final int scaleByRelationship(int index, int value) {
        // The value is a percentage, so value 40 at 75 gives 30.
        return (value * actionStats[index][0]) / 100;
    }

    public final int getRelationshipTier(int actionId) {
		int index = indexOfAction(actionId);
		if (-1 == index)
			return -1;

        // Tier 3 at 100 or more, 1 from 50, 0 below, and -1 for an id not in actionTypeIds.
        if (actionStats[index][0] >= 100)
			return 3;

        if (actionStats[index][0] >= 50)
			return 1;

		return 0;
    }

    public final int characterPortrait(int index) { // Image chosen by the action's current value

		ActionInfo info;
		// Dividing by 101 maps values 0..100 onto indices 0..length-1. With 4 images, value 100
		// gives 400/101 = 3 and value 50 gives 1.
		int pos = (info = getObjectType(actionTypeIds[index])).images.length * actionStats[index][0] / 101;

        return info.images[pos];
    }

    public final int getTierIcon(int actionId) {
		int picture = -1;
        switch (getRelationshipTier(actionId))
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

        // Column 4 is set by rewardQuestGiver when the quest target is clear.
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

		for (int i = 0; i < actionTypeIds.length; ++i)
		{
			if (getRelationshipTier(actionTypeIds[i]) >= 1)
				++total;
		}
		return total;
	}

	public final void resetDaily() {

		int total;
		// An action whose usage counts have all stayed zero since the last reset loses 10, so a
		// value of 5 drops to 0.
		for (int i = 0; i < subOptionUses.length; ++i)
		{
			total = 0;
			for (int j = 0; j < subOptionUses[i].length; ++j)
				total += subOptionUses[i][j];

			// Lower the value of actions that haven't been used (not below 0)

			if (0 == total)
                actionStats[i][0] = (byte) Math.max(actionStats[i][0] - 10, 0);

            // Id 58's state 2 falls back to 1 here.
            if (58 == actionTypeIds[i] && 2 == actionStats[i][3])
                actionStats[i][3] = 1;
		}

        // Resets every usage count, so hasUsage turns false and OPTION_RESPOND is offered again.
        allocateUsageCounts();
	}

	public final void rewardQuestGiver(int actionId) {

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

		boolean above = isBeyondOptions(selectedMainOption);

        // Nothing happens until action 8 is pressed, and the menu stays in state 1.
        if (!GameUtil.isKeyPressed(8))
            return 1;

        if (above)
            return 0;

        switch (optionList[selectedMainOption]) {
            case OPTION_TALK:
                selectedOption = 0;
                subOptionGroup = 0;
                return 2;

            case OPTION_USE:
                selectedOption = 0;
                // Group 1 or 2 depending on whether playerCharacter matches the sprite's first param.
                if (playerCharacter != activeAction.data.params[0])
                    subOptionGroup = 1;
                else
                    subOptionGroup = 2;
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
                startMinigame(index, -1, 0);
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
            queueAction(11, new Integer(0 == playerCharacter ? 2 : 3));
			return 0;

		case OPTION_RESPOND:
			pendingSub = 0;
            subOptionGroup = 0;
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
                subOptionGroup = 1;
                enterSubState(11);
				return 3;
			}
		}

		// Otherwise stay in the main menu

		return 1;
	}

	public final void buildMainOptions(int arg) { // Collect the main options available for the active sprite

		mainOptionCount = 0;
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
                // playerCharacter.
                if (20 == activeAction.data.id && isQuestDone(16) && filterUpgrades(0 == playerCharacter ? 2 : 3))
					break;
				continue;
			case OPTION_SPECIAL:
                if (!canUseSpecial())
					continue;
				break;
			}

            optionList[mainOptionCount] = optionIds[i];
            ++mainOptionCount;
		}

        // Re-clamped on every update because the available options can change while the menu is
        // open. The count includes the back entry.
        selectedMainOption = findAdjacentOption(selectedMainOption, mainOptionCount + 1);
	}

	public final void drawMainOptions(PaintContext ctx) {

		// Display all the main options and highlight the selected one

        for (int i = 0; i <= mainOptionCount; ++i)																// Includes the back entry
		{
            int pos = clampLayoutIndex(i);
            GameUtil.drawImage(ctx,
                i == selectedMainOption ? layoutTable[pos][2]
                    : layoutTable[pos][3],
                layoutTable[pos][0], layoutTable[pos][1]);
            GameUtil.drawText(ctx, getOptionLabel(i), 1, layoutTable[pos][0], layoutTable[pos][1], 3, 0xFFFFFF);
		}
	}

	public final int processSubOption() { // Perform the selected sub-option

        if (!GameUtil.isKeyPressed(8))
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
                int limit = subOptionUses[actionIndex][code] - row[4];

                ++subOptionUses[actionIndex][code];
                if (limit >= 0)
                    growth = false;
		}
		else
			++subOptionUses[actionIndex][code];

        // Growth adds row[6]; otherwise the penalty row[7] is negated.
        valueChange = growth ? row[6] : -row[7];
        stageTime = 0;
        stageStep = -1;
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
            valueChange = activeAction.data.value;
		}
	}

    public final void buildSubOptions(int arg) { // Collect the sub-options of the current group

        subOptionCount = 0;
        for (int i = 0; i < scheduleTable.length; i++)
            if (scheduleTable[i][1] != 1
                && subOptionGroup == scheduleTable[i][0] && actionStats[actionIndex][0] >= scheduleTable[i][2])
            {
                subOptionIds[subOptionCount] = i;
                subOptionCount++;
            }

        // subOptionCount + 1 includes the back entry.
        selectedOption = findAdjacentOption(selectedOption, subOptionCount + 1);
  		pendingSub = subOptionIds[selectedOption];
    }

	private boolean hasUsage() { // Whether any sub-option of the active action has been used

		// These counts are reset by resetDaily.
		int[] usage = subOptionUses[actionIndex];
		for (int i = 0; i < usage.length; ++i)
			if (usage[i] > 0)
				return true;

		return false;
	}

	public final void drawSubOptions(PaintContext ctx) {

		// Display all the sub-options and highlight the selected one

		for (int i = 0; i <= subOptionCount; ++i)												// Includes the back entry
		{
            int pos = clampLayoutIndex(i);
            GameUtil.drawImage(ctx,
                i == selectedOption ? layoutTable[pos][2]
                    : layoutTable[pos][3],
                layoutTable[pos][0], layoutTable[pos][1]);
            GameUtil.drawText(ctx, getOptionLabel(i), 1, layoutTable[pos][0], layoutTable[pos][1], 3, 0xFFFFFF);
		}
	}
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

    private int[][][] savedLevelObjects;

    public int baseAttack;

    public static final int[] slotOrder = new int[] { 4, 0, 2, 3 };

    public int[][][][] animTable;

    public int[] outfitChoice = new int[4];

    public Sprite playerLink;

    public int outfitRow;

    public int outfitFirstRow;

    public int arrowTimer;

    public int arrowDirection;

    public static int timeScale;

    public static int phaseTimeScale;

    public static int currentMinute;

    public static int currentHour;

    public static int currentDay;

    public static int currentMonth;

    public static long previousTime;

    public static long currentTime;

    public static int hourChanges;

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
        // showsOutcome holds. After that the stats are adjusted and the result is 1 for pendingSub 0
        // or 11, 0 when scheduleTable[pendingSub][1] is 128, and 2 otherwise.
        if (stageStep < effectRules[pendingSub].length)
            return 3;
        if (stageStep == effectRules[pendingSub].length
                && showsOutcome())
            return 3;
        // typeId 58 skips the value adjustment and its threshold checks, and gets a one-off +10 on
        // stat 4 instead.
        boolean _flag = 58 != activeAction.data.id;
        // Values before and after the adjustment are both kept so that crossings of 10 and 50 can
        // be detected.
        byte _oldPoint = actionStats[actionIndex][0];
        if (_flag)
            adjustActionValue(actionIndex, valueChange);
        byte _newPoint = actionStats[actionIndex][0];
        if (valueChange > 0
                && (1 == scheduleTable[pendingSub][0]
                        || 2 == scheduleTable[pendingSub][0])) {
            // Field 2 counts positive outcomes on schedule types 1 and 2. From the third one on,
            // raiseActionCap runs on every such outcome.
            actionStats[actionIndex][2]= (byte)(actionStats[actionIndex][2] + 1);
            if (actionStats[actionIndex][2] >= 3)
                raiseActionCap(activeAction.data.id, 100);
        }
        int _point = _flag ? 30 : 10;
        // A negative valueChange passes 0 to stat 3, not a negative amount.
        if (valueChange > 0)
            adjustStat(3, _point);
        else if (valueChange < 0)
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

    public final void updateStage(int var) {
        int next;
        stageTime += var;
        // The step index is the whole seconds of stageTime: 2500 is step 2. Rules run only when
        // the index changes, so an advance that spans several steps runs only the step it lands
        // on.
        if ((next = stageTime / 1000) != stageStep) {
            stageStep = next;
            // Past the last rule nothing runs; evaluateMood and drawStageIcons treat this as the
            // end of the stage.
            if (stageStep >= effectRules[pendingSub].length)
                return;
            switch (effectRules[pendingSub][stageStep][0]) {
                case 0:
                    pickItem(averageNeedLevel() >= effectRules[pendingSub][stageStep][1]);
                    break;
                case 4:
                    pickItem(valueChange > 0);
                    break;
                case 5:
                    pickItem(actionStats[actionIndex][0] >= effectRules[pendingSub][stageStep][1]);
                    break;
                case 3:
                    if (0 == effectRules[pendingSub][stageStep][1])
                        waiting = 0 == GameUtil.random(2);
                    else if (1 == effectRules[pendingSub][stageStep][1])
                        waiting = valueChange < 0;
                    else if (2 == effectRules[pendingSub][stageStep][1]) {
                        waiting = valueChange < 0;
                        // With rule argument 2, the stage moves straight to the next step unless
                        // valueChange is negative.
                        if (!waiting)
                            restartStage();
                    }
                    break;
                case 6:
                    if (isNight())
                        queueAction(10, new Integer(7));
                    else
                        queueAction(10, new Integer(6));
                    startPlayerAction(9);
                    activeAction.setDuration(30000);
                    restartStage();
                    GameUtil.playSound(21);
                    break;
            }
        }
    }

    public final void restartStage() {
        // Jumps to the start of the next step, e.g. step 2 gives stageTime 3000. updateStage(0)
        // then sees a new step and runs its rule, which may restart again and chain through
        // further steps.
        stageTime = (stageStep + 1) * 1000;
        updateStage(0);
    }

    public final void pickItem(boolean selected) {
        if (selected) {
            // An empty choice list yields -1, which drawStageIcons does not draw.
            if (0 == effectArgs[pendingSub][stageStep].length) {
                lastPicked = -1;
                return;
            }
            // effectArgs is used when the condition holds and effectCodes otherwise; both are
            // indexed by stage and step.
            lastPicked = effectArgs[pendingSub][stageStep][GameUtil.random(effectArgs[pendingSub][stageStep].length)];
        } else {
            if (0 == effectCodes[pendingSub][stageStep].length) {
                lastPicked = -1;
                return;
            }
            lastPicked = effectCodes[pendingSub][stageStep][GameUtil.random(effectCodes[pendingSub][stageStep].length)];
        }
        // Codes 110 and 109 update only lastPicked, so lastSelected keeps the previous code for
        // rule 3 to draw.
        if (lastPicked != 110 && lastPicked != 109)
            lastSelected = lastPicked;
    }

    public final void drawStageIcons(PaintContext context) {
        beginWorldDraw(context);
        short _code;
        boolean _left;
        if (stageStep >= effectRules[pendingSub].length) {
            // After the last step, an icon chosen by the sign of valueChange is drawn at both
            // anchors.
            if (showsOutcome()) {
                if (valueChange > 0)
                    _code = 201;
                else if (valueChange < 0)
                    _code = 200;
                else
                    _code = -1;
                for (int _i = 0; _i < 2; _i += 1) {
                    if (_i == 0)
                        player.getAnchor(scratchPos, 1);
                    else
                        activeAction.getAnchor(scratchPos, 1);
                    GameUtil.drawImage(context, _code, scratchPos[0], scratchPos[1]);
                }
            }
        } else {
            _code = -1;
            _left = false;
            switch (effectRules[pendingSub][stageStep][0]) {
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
                    GameUtil.drawImage(context, _code, scratchPos[0], scratchPos[1]);
                if (3 == effectRules[pendingSub][stageStep][0] && waiting)
                    GameUtil.drawImage(context, 108, scratchPos[0], scratchPos[1]);
            }
        }
        endWorldDraw(context);
    }

    public final boolean showsOutcome() {
        if (valueChange != 0 && 58 != activeAction.data.id)
            return true;
        return false;
    }

    public final void resetTimers() {
        // 79,500,000 ms is 22:05 on day zero. A scale of 30 makes one real millisecond worth 30
        // game milliseconds.
        currentTime = 79500000l;
        previousTime = 0l;
        hourChanges = 0;
        phaseTimeScale = 30;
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
        // hourChanges counts changes of the hour, not days, and an advance that skips several
        // hours counts only once.
        if (_old != currentHour) {
            hourChanges += 1;
            // Running mean of averageNeedLevel over hour changes, truncated by integer division: with two
            // earlier samples averaging 10 and a new score of 14, (2 * 10 + 14) / 3 = 11.
            meanNeedLevel = ((hourChanges - 1) * meanNeedLevel + averageNeedLevel()) / hourChanges;
        }
    }

    public final void loadTimerState(DataInputStream input) throws IOException {
        currentTime = input.readLong();
        hourChanges = input.readInt();
        currentHour = hourOfDay(currentTime);
        // previousTime now equals currentTime, so no day or night window fires; this only
        // recomputes the derived fields.
        advanceClock(0);
    }

    public final void saveTimerState(DataOutputStream output) throws IOException {
        // Field order must match loadTimerState: a long, then an int.
        output.writeLong(currentTime);
        output.writeInt(hourChanges);
    }

    public static final long getCurrentTime() {
        return currentTime;
    }

    public static final long scaleTime(long var) {
        return var * timeScale;
    }

    /**
     * A zero scale returns 0 instead of dividing by zero; the result is truncated.
     */
    public static final long unscaleTime(long var) {
        if (0 == timeScale)
            return 0L;
        return var / timeScale;
    }

    public static final void setTimeScale(int level) {
        timeScale = level;
    }

    public static final void applyTimeScale() {
        setTimeScale(phaseTimeScale);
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

    public final boolean isTimeOfDayInRange(int bot, int top) {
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
        return isTimeOfDayInRange(82800000, 25200000);
    }

    public final void applyDayNightMode() {
        if (isNight()) {
            GameUtil.enterNightMode();
            return;
        }
        GameUtil.enterDayMode();
    }

    public final void beginDay() {
        // The new scale is applied only while the current scale still follows phaseTimeScale; a scale
        // set elsewhere is kept. The day scale is 30 and the night scale 60, so nights pass twice
        // as fast.
        boolean _highLevel = timeScale == phaseTimeScale;
        phaseTimeScale = 1800000 / 60000;
        if (_highLevel)
            applyTimeScale();
        GameUtil.enterDayMode();
        resetDaily();
        refreshQuests();
        queueAction(10, new Integer(4));
    }

    public final void beginNight() {
        boolean _highLevel = timeScale == phaseTimeScale;
        phaseTimeScale = 3600000 / 60000;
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

    public static final int dayPhase() {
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
    public final void readAnimations(DataInputStream input) throws IOException {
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

    public final short[][] findAnimation(int table, int id) {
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
        // Creates one empty list per scene. This must run before loadLevelObjectsState so the table count
        // matches what was written.
        savedLevelObjects = new int[levelResources.length][0][3];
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
        savedLevelObjects[level] = new int[_available.size()][3];
        for (int _i = 0; _i < _available.size(); _i += 1) {
            Sprite sprite = (Sprite) _available.elementAt(_i);
            savedLevelObjects[level][_i][0] = sprite.id;
            savedLevelObjects[level][_i][1] = sprite.state;
            savedLevelObjects[level][_i][2] = sprite.timer;
        }
    }

    public final void attachLevel(int level) {
        int[][] _entries = savedLevelObjects[level];
        for (int _i = 0; _i < _entries.length; _i += 1) {
            // Sprites are matched by id, and missing ones are skipped; state is cast back to byte.
            Sprite _sprite = findObjectByUid(_entries[_i][0]);
            if (null == _sprite)
                continue;
            _sprite.state = (byte) _entries[_i][1];
            _sprite.timer = _entries[_i][2];
            // Inactive sprites restart with action 6 at frame 0.
            if (!_sprite.isActive()) {
                _sprite.setState(6);
                _sprite.setFrame(0);
            }
        }
    }

    public final void resetLevelObjects() {
        for (int i = 0; i < savedLevelObjects.length; i++) {
            savedLevelObjects[i] = new int[0][3];
        }
    }
    /**
     * The number of tables read comes from savedLevelObjects.length, not from the stream.
     */
    public final void loadLevelObjectsState(DataInputStream input) throws IOException {
        for (int _i = 0; _i < savedLevelObjects.length; _i += 1)
            savedLevelObjects[_i] = GameUtil.readIntTable(input);
    }

    public final void saveLevelObjectsState(DataOutputStream output)
            throws IOException {
        for (int _i = 0; _i < savedLevelObjects.length; _i += 1)
            GameUtil.writeIntTable(output, savedLevelObjects[_i]);
    }

    public final void readOutfits(DataInputStream input) throws IOException {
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
        GameUtil.updateLoader(false, 0, 0);
        playerLink = new Sprite(getObjectType(28), 0);
        playerLink.setFlags(154416);
    }

    public final void openOutfit(boolean isNewGame) {
        this.isNewGame = isNewGame;
        toWorldPoint(214, 157, scratchPos);
        playerLink.setPosition(scratchPos);
        if (this.isNewGame) {
            // The first new game copies default parts and sets cancelled; later new games reuse
            // playerCharacter and playerOutfit.
            if (cancelled) {
                outfitChoice[0] = playerCharacter;
                System.arraycopy(playerOutfit, 0, playerLink.parts, 0, playerOutfit.length);
            } else {
                outfitChoice[0] = 0;
                System.arraycopy(playerLink.data.defaultParts, 0, playerLink.parts, 0, playerLink.parts.length);
            }
            outfitFirstRow = 0;
            cancelled = true;
        } else {
            outfitChoice[0] = playerCharacter;
            System.arraycopy(playerOutfit, 0, playerLink.parts, 0, playerOutfit.length);
            outfitFirstRow = 2;
        }
        setSoftKeys(6, 13);
        playerLink.refresh(true, 0);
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
    public World world;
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
        if (!GameUtil.isKeyPressed(8) && !GameUtil.isKeyPressed(-6)) {
            if (GameUtil.isKeyPressed(-7) || GameUtil.isKeyPressed(-8)) {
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
        playerCharacter = outfitChoice[0];
        System.arraycopy(playerLink.parts, 0, playerOutfit, 0, playerLink.parts.length);
        if (isNewGame) {
            requestState(20, new int[]{60, 26});
            return;
        }
        System.arraycopy(playerOutfit, 0, player.parts, 0, playerOutfit.length);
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
            // Actions with duration 0 run until finishPlayerAction or startPlayerAction is called.
            if (isTimedAction(currentAction) && actionTime > actionDefs[currentAction][1]) {
                finishPlayerAction();
            }
        }
        // Actions 0 and 2 show a thought bubble that changes every 1200 ms. They also call sound
        // 18 on every update.
        if (0 == currentAction || 2 == currentAction) {
            bubbleTimer += dt;
            if (bubbleTimer > 1200) {
                bubble = pickRandomQuest(true);
                bubbleTimer = 0;
            }
            GameUtil.playSound(18);
        }
    }

    public final void drawDreamBubble(PaintContext painter) {
        if ((0 == currentAction || 2 == currentAction) && -1 != bubble) {
            player.getPosition(scratchPos, 1);
            beginWorldDraw(painter);
            GameUtil.drawImage(painter, thoughtSpriteFor(bubble), scratchPos[0], scratchPos[1]);
            endWorldDraw(painter);
        }
    }

    /**
     * The previous action is finished first. That pays its rewards and restores its saved
     * animation, so savedAnimation records the player's own animation and not the old action's.
     */
    public final void startPlayerAction(int action) {
        finishPlayerAction();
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
     * Does nothing without a running action. This is what lets startPlayerAction call it
     * unconditionally.
     */
    public final void finishPlayerAction() {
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

    public final void resetUpgrades() {
        for (int upgrade = 0; upgrade < upgradeDefs.length; upgrade++) {
            upgradeOwned[upgrade] = false;
        }
    }

    /**
     * Reads exactly one boolean per definition. The data must have been written against the same
     * number of upgrades.
     */
    public final void loadUpgradeState(DataInputStream stream) throws IOException {
        for (int upgrade = 0; upgrade < upgradeDefs.length; upgrade++) {
            upgradeOwned[upgrade] = stream.readBoolean();
        }
    }

    public final void saveUpgradeState(DataOutputStream stream) throws IOException {
        for (int upgrade = 0; upgrade < upgradeDefs.length; upgrade++) {
            stream.writeBoolean(upgradeOwned[upgrade]);
        }
    }

    /**
     * applyingUpgrades is true only while the messages for owned upgrades are replayed, so
     * handlers can tell a replay from a purchase.
     */
    public final void refreshAreaObjects() {
        applyingUpgrades = true;
        for (int upgrade = 0; upgrade < upgradeDefs.length; upgrade++) {
            if (upgradeOwned[upgrade]) {
                dispatchCommand(-1, 45, upgrade, 0);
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
        dispatchCommand(-1, 45, upgrade, 0);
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

    public final void openUpgrades(int filter) {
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

    public final void updateUpgrades(int dt) {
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
        // An empty list buys nothing: its cursor may be -1 and upgradeList holds an earlier list.
        if (GameUtil.isKeyPressed(8) && 0 != upgradeCount && canAffordUpgrade(upgradeList[upgradeCursor])) {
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

    public final void paintUpgrades(PaintContext painter) {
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
                    GameUtil.drawText(painter, "+", 1, 127 + costX - 47, 114, 3, 16777215, 0);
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

    public final void closeUpgrades() {
        restoreSoftKeys();
    }

    public final void enterEnding() {
        resetGame();
        resetLocation();
        super.inputBlockFrames = 2;
        GameUtil.openLayer(0);
        GameUtil.setTransition(false, 0, 0);
        endingCursor = 0;
        setSoftKeys(-1, -1);
        GameUtil.clearKeys();
        GameUtil.playSound(12);
    }

    public final void exitEnding() {
        restoreSoftKeys();
        GameUtil.closeLayer(0);
        GameUtil.setTransition(false, 0, 0);
    }

    public final void updateEnding(int dt) {
        // Input is ignored and cleared while fading, so presses made during the fade do not carry
        // over.
        if (0 != super.inputBlockFrames) {
            GameUtil.clearKeys();
            return;
        }
        if (!GameUtil.isKeyPressed(1) && !GameUtil.isKeyPressed(6)) {
            if (GameUtil.isKeyPressed(8)) {
                popAction();
                switch (endingItems[endingCursor]) {
                    case 25:
                        requestState(17, null);
                        break;
                    case 44:
                        startCurrentLevel();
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
        setSoftKeys(6, -1);
        GameUtil.playSound(11);
    }

    public final void exitStats() {
        restoreSoftKeys();
        GameUtil.closeLayer(8);
        GameUtil.setTransition(false, 0, 0);
    }

    public final void updateStats(int dt) {
        if (GameUtil.isKeyPressed(8) || GameUtil.isKeyPressed(-6)) {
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
        drawBar(painter, 158, 141, 98, 137, 121 * averageNeedLevel() / 100, 8, 1239, iconForValue(meanNeedLevel));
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
                        textBuffer.append(statPointsGained);
                        break;
                    }
                case 84:
                    {
                        textBuffer.append(questsFinished);
                        break;
                    }
                case 85:
                    {
                        textBuffer.append(meanNeedLevel);
                        break;
                    }
                default:
                    break;
            }
            GameUtil.drawText(painter, textBuffer.toString(), 1, 226, 153 + rowY, 24, 16777215, 0);
        }
    }
	/**
	 * Central game controller: it owns the state machine (the current state id is kept in currentState),
	 * the camera and viewport, the visible sprite list and the layered draw queue.
	 */
	public int ambientColor;

	// viewport position when the sprite list was last rebuilt
	public int lastCullX;

	public int[][] transformMatrix = new int[8][3];

	// view clip
	public int clipY;
	public int viewClipHeight;

	public short selectedId;
	public boolean loaded = false;
	public short[] textIds;
	private static final int[] defaultKeys = {12, 11};
	private int[][] paths;
	private int[][] routes;
	private int[] queue;
	private int queueSize;
	private int queueHead;
	public int amount;
	public int stage;
	public int round;
	public int turn;
	public int day;
	public int posX;
	public int posY;
	public int[] stats = new int[19];
	private int[][][] tables;
	public int[] statLimits = new int[19];
	public int pendingIndex = -1;
	public Vector tasks;
	public int taskCount;
	public int scrollLimit;
	public int dialogArg;
	public int choice;
	public int choiceCount;
	public int option;
	public int pendingEvent = -1;
	public int eventArg;
	public int lockCount;
	public int lockTimer;
	public boolean gamePaused;
	public int pauseIndex;
	public int weather;
	public int season;
	public long lastTime;
	public static short[][][] frameData;
	public int inputLength;
	public int goal;
	public int progress;
	public int penalty;
	public boolean updated = false;
	public int originX;
	public int originY;
	public int rowStart = 0;
	public int colStart = 0;
	public static int moreGamesMode = 0;

	/**
	 * Reads how the "more games" link is configured in the application properties.
	 */
	public final void readMoreGamesSettings() {
		final String impl = GameUtil.midlet.getAppProperty("MoreGames_Impl");
		final String wapUri = GameUtil.midlet.getAppProperty("MoreGames_WAP_URI");
		if (impl == null) {
			return;
		}
		String mode;
		if (!(mode = impl.toLowerCase().trim()).equals("static") && !mode.equals("wap") && !mode.equals("wapstatic")) {
			moreGamesMode = 0;
			moreGamesUrl = null;
			return;
		}
		if (mode.equals("wap")) {
			if (wapUri != null && !wapUri.trim().equals("")) {
				moreGamesMode = 2;
				moreGamesUrl = wapUri.trim();
				return;
			}
			moreGamesMode = 0;
			moreGamesUrl = null;
			return;
		}
		if (mode.equals("wapstatic")) {
			if (wapUri != null && !wapUri.trim().equals("")) {
				moreGamesMode = 2;
				moreGamesUrl = wapUri.trim();
				return;
			}
			moreGamesMode = 1;
			moreGamesUrl = null;
			return;
		}
		if (mode.equals("static")) {
			moreGamesMode = 1;
			moreGamesUrl = null;
		}
	}

	public GameState(final MIDlet dlet) {
		super(dlet);
	}

	public final void initialize() throws IOException {
		super.initialize();
		instance = this;
		GameUtil.initGraphics();
		loadResources();
		initScreen();
		GameUtil.initKeys();
		GameUtil.loadIndex(getClass().getResourceAsStream("/idx.all"));

		// read the packed game data
		DataInputStream stream;
		GameUtil.readImageTable(stream = new DataInputStream(getClass().getResourceAsStream("/bin.all")));
		GameUtil.readStringTable(stream);
		readNeeds(stream);
		readWheelItems(stream);
		readAnimations(stream);
		readRideSprites(stream);
		readMaps(stream);
		loadObjectTypes(stream);
		readItems(stream);
		readOutfits(stream);
		readSubOptions(stream);
		readScenes(stream);
		readQuests(stream);
		readUpgrades(stream);
		readActions(stream);
		readEvents(stream);
		readRefs(stream);
		readActionTable(stream);
		readHelpEntries(stream);
		readLocations(stream);
		stream.close();

		initSavedSlots();
		resetState();
		loadSavedState();
		readMoreGamesSettings();
		GameUtil.loadResource(37);
		GameUtil.loadResource(2);
		GameUtil.loadResource(0);
		GameUtil.loadResource(21);
		GameUtil.updateLoader(false, 80, 100);
		GameUtil.startTime = currentTime();
		setState(24, null);
	}

	public final void shutdown() {
		setState(30, null);
		releaseResources();
		GameUtil.stopSounds(true);
		super.shutdown();
	}

	public final synchronized void onHide() {
		super.onHide();
		if (instance != null && !gamePaused) {
			togglePause();
		}
	}

	/**
	 * A record whose leading byte is not the version written by saveState is ignored and the
	 * current state kept. A read that throws may already have applied part of the record, so the
	 * whole state is reset.
	 */
	public final void loadSavedState() {
		final DataInputStream in = GameUtil.openRecord("simscastaway");
		if (null == in) {
			return;
		}

		try {
			if (21 == in.readByte()) {
				loadState(in);
			}
			in.close();
		} catch (Exception ignored) {
			resetState();
		}
	}

	/**
	 * Writes the version byte first, then the state, under the same record name loadSavedState
	 * opens; both sides must change together. Returns false when the save failed.
	 */
	public final boolean saveState() {
		try {
			final ByteArrayOutputStream out_stream = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(out_stream);
			out.writeByte(21);
			saveState(out);
			return GameUtil.writeRecord("simscastaway", out_stream);
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * The pending event fires before saving so that its result is part of the written state.
	 */
	public final void saveGame() {
		if (-1 != pendingEvent) {
			triggerEvent(pendingEvent);
		}
		if (saveState()) {
			queueText(getString(5));
		}
	}

	public final void ensureLevelMap() {
		if (null == levelMap) {
			levelMap = new LevelMap();
		}
	}

	public final void prepareLoad() {
		System.gc();
		GameUtil.loadResource(5);
		GameUtil.updateLoader(true, 50, 900);
		loaded = true;
	}

	/**
	 * Compares the argument arrays by reference, so a request with a new array holding equal
	 * values still counts as a change.
	 */
	public final boolean isStateChanged() {
		if (requestedState == currentState && currentArgs == requestedArgs) {
			return false;
		}
		return true;
	}

	/**
	 * While lockCount is positive the request is dropped, not deferred. States with bit 0x10 clear
	 * load scene assets from cargs[0], so they need a non-null cargs. For example, 47 & 0x10 is 0,
	 * so it loads assets, while 24 & 0x10 is 0x10, so it skips them.
	 */
	public final void setState(final int dest, final int[] cargs) {
		if (0 < lockCount) {
			return;
		}

		// leave the current state
		exitState();
		// During the switch the state reads as 16, which paintState draws as the loading screen.
		// It stays 16 until enterState returns.
		currentState = 0x10;

		if (0 == (dest & 0x10)) {
			beginLoading(levelName(cargs[0]), levelDescription(cargs[0]));
			if (!loaded) {
				prepareLoad();
			}
		}

		// set state
		resetFields();
		requestedState = dest;
		currentArgs = cargs;
		requestedArgs = cargs;
		enterState(dest);
		currentState = dest;

		if (0 == (dest & 0x10)) {
			endLoading(true);
		}
	}

	public final void requestState(final int dest, final int[] params) {
		requestedState = dest;
		requestedArgs = params;
	}

	public final void resetFields() {
		super.resetFields();

		closePopup();

		// reset UI defaults
		flags = 0;
		clipX = 0;
		clipY = 0;
		focusX = 0;
		focusY = 0;
		lastCullX = -1;
		lastCullY = -1;
		cameraOffsetX = 0;
		rideDistance = 0;
		viewportWidth = clipWidth = GameUtil.screenWidth;
		viewportHeight = viewClipHeight = GameUtil.screenHeight;

		clearCommands();
		clearTextQueue();
		clearTextQueue();

		// get rid of any buffered actions
		while (null != pollAction()) {
		}

		gamePaused = false;
	}

	/**
	 * Changes the current state to the given state.
	 *
	 * @param state the new state.
	 */
	public final void enterState(final int state) {
		GameUtil.clearKeys();
		resetDisplay();
		clearSlots();

		switch (state) {
			case 17:
				openMainMenu();
				break;

			case 19:
				openTextScreen();
				break;

			case 20:
				startTextEntry();
				break;

			// scene setup
			case 23:
				startCutscene(0);
				break;

			case 24:
				enterSoundPrompt();
				break;

			// restore screenshot screen setup
			case 25:
				openOutfit(true);
				break;

			case 26:
				startCutscene(1);
				break;

			case 27:
				startCutscene(3);
				break;

			case 28:
				enterEnding();
				break;

			case 29:
				enterStats();
				break;

			case 47:
				initLevel();
				break;

			default:
				break;
		}
	}

	public final void exitState() {
		switch (currentState) {
			case 17:
				closeMenu();
				break;

			case 19:
				closeText();
				break;

			case 20:
				stopTextEntry();
				break;

			// cut scene setup
			case 23:
			case 26:
			case 27:
				endCutscene();
				break;

			case 25:
				restoreSoftKeys();
				break;

			case 28:
				exitEnding();
				break;

			case 29:
				exitStats();
				break;

			case 47:
				exitLevel();
				break;

			default:
				break;
		}
		// clear draw list
		drawList.clear();

		// clear game objects
		clearObjects();
	}

	/**
	 * Does nothing while a requested state has not yet been applied by refreshState.
	 */
	public final void updateState(final int delta) {
		if (isStateChanged()) {
			// defer state change
			return;
		}
		if (0 < lockCount) {
			updateLoading();
			return;
		}

		switch (currentState) {
			case 17:
				handleMenuInput();
				break;

			case 19:
				updateTextScreen();
				break;

			case 20:
				updateTextEntry();
				break;

			case 23:
			case 26:
			case 27:
				updateCutscene(delta);
				break;

			case 24:
				updateSoundPrompt(delta);
				break;

			case 25:
				updateOutfit(delta);
				break;

			case 28:
				updateEnding(delta);
				break;

			case 29:
				updateStats(delta);
				break;

			case 47:
				updateGame(delta);
				break;

			default:
				break;
		}
	}

	/**
	 * The in-game update of state 47: the action menu or the walk input, the level and its sprites,
	 * needs and HUD.
	 */
	public final void updateGame(final int delta) {
		if (null != activeAction) {
			// the action menu takes the keys while it is open; the step runs first, so a stage it
			// starts has run its first rule (stageStep 0, not -1) before the next paint
			if (-1 == advanceState(0)) {
				clearActiveState();
			} else {
				updateActionMenu(delta);
			}
		} else {
			updateInput(delta);
		}
		updateLevel(delta);
		updateNeeds(delta);
		// quests: a quest under way whose ready condition holds turns ready; the timer (in frame ticks, as its
		// parameter is named) offers the next one
		tickQuests(1);
		updateHud(delta);
	}

	public final void paintState(final PaintContext g) {
		if (0 < lockCount) {
			drawLoadingScreen(g);
			return;
		}

		switch (currentState) {
			case 16:
				paintLoading(g);
				break;

			case 17:
				drawMainMenu(g);
				break;

			case 19:
				drawTextScreen(g);
				break;

			case 20:
				drawTextEntry(g);
				break;

			case 23:
			case 26:
			case 27:
				paintCutscene(g);
				break;

			case 24:
				drawSoundPrompt(g);
				break;

			case 25:
				drawOutfit(g);
				break;

			case 28:
				drawEnding(g);
				break;

			case 29:
				drawStats(g);
				break;

			case 47:
				drawOverlay(g);
				break;

			default:
				break;
		}
	}

	private void paintLoading(final PaintContext g) {
		g.color = 0;
		g.fillRect(g.getClipX(), g.getClipY(), g.clipWidth, g.clipHeight);
		GameUtil.drawText(g, getString(0), 1, g.clipWidth / 2, g.clipHeight / 2, 3, 0xffffff);
	}

	public final void drawPopup(final PaintContext g, final int height) {
		g.color = 0;
		g.fillRect(g.getClipX(), g.getClipY(), g.clipWidth, height);
		if (0 != bottomBarMode()) {
			g.fillRect(g.getClipX(), g.getClipY() + g.clipHeight - height, g.clipWidth, height);
		}
	}

	public final void onLoadFinished() {
		if (0 != (0x20 & currentState)) {
			closeOverlays();
			setSoftKeys(15, 17);
		}
		System.gc();
	}

	/**
	 * When quit is false the switch to state 28 is only requested here; it takes effect on a later
	 * refreshState.
	 */
	public final void leaveGame(final boolean quit) {
		if (0 != (0x20 & currentState)) {
			pollAction();
		}
		if (isPopupOpen()) {
			closePopup();
		}
		if (quit) {
			quitToMenu();
		} else {
			requestState(28, null);
		}
		closeOverlays();
	}

	/**
	 * Takes the oldest overlay request still waiting in the deferred queue, or null.
	 */
	public final Object pollAction() {
		if (deferred.isEmpty()) {
			return null;
		}
		final Object entry = deferred.elementAt(0);
		deferred.removeElementAt(0);
		return entry;
	}

	public final void resetDisplay() {
		GameUtil.setFullRepaint(true);
	}

	/**
	 * Soft key mode of the overlays (actionTable columns 1 and 2): the letterbox draws its bottom
	 * bar only when it is not 0.
	 */
	public final int bottomBarMode() {
		return softKeyMode;
	}

	public final void quitToMenu() {
		requestState(17, null);
	}

	public final void tick(final int delta) {
		// update input
		if (0 == lockCount) {
			advanceSlots(false, delta);
			update(delta);
		}

		// update sprites only while no state is loading
		if (!gamePaused && 0 == lockCount && !topAllowsInput() && 0 == (currentState & 0x10)) {
			updatePopup(delta);
			updateSprites(delta);
		}

		// check for pause
		if (!gamePaused && (0 != (currentState & 0x20) && GameUtil.isKeyPressed(-8) && !topAllowsInput() && 0 == lockCount
				|| GameUtil.isKeyPressed(-6) && super.softKeys[0] == 15)) {
			// pause game
			GameUtil.clearKeys();
			togglePause();
		}

		if (0 == lockCount && 47 == currentState && !gamePaused && !topAllowsInput() && -1 == lastSlot) {
			if (GameUtil.isKeyPressed(-7) && super.softKeys[1] == 17) {
				GameUtil.clearKeys();
				queueAction(6);
			} else if (GameUtil.isKeyPressed(35)) {
				GameUtil.clearKeys();
				queueAction(5, new Boolean(true));
			}
		}

		// check for pause
		if (gamePaused) {
			updatePause();
		} else if (!topAllowsInput()) {
			// update cut scene or menu
			updateState(delta);
			advanceSlots(true, delta);

			if (0 == lockCount) {
				checkTriggers();
			}
		}

		updateTextTimer(delta);

		if (gamePaused) {
			return;
		}

		// update camera position
		updateCamera(false);

		// update viewport position
		updateViewport(delta, true);

		// only update sprites list when camera moves
		if (30 < Math.abs(viewportX - lastCullX) || 30 < Math.abs(viewportY - lastCullY)) {
			visibleSprites.removeAllElements();
			final int centerX = viewportX + GameUtil.screenWidth / 2;
			final int centerY = viewportY + GameUtil.screenHeight / 2;
			final Vector s = objects;
			for (int i = 0, slen = s.size(); i < slen; ++i) {
				final Sprite sprite = (Sprite) s.elementAt(i);

				if (0 != (sprite.data.flags & 0x40)) {
					// always keep sprites marked as always visible
					visibleSprites.addElement(sprite);
					continue;
				}

				sprite.getPosition(scratchPos, 1);

				// check range
				final int xrange = Math.abs(scratchPos[0] - centerX) - (GameUtil.screenWidth) / 2;
				final int yrange = Math.abs(scratchPos[1] - centerY) - (GameUtil.screenHeight) / 2;
				if (160 < xrange || 160 < yrange) {
					// remove not visible
					sprite.state |= 0x40;
					continue;
				}

				// add visible sprites
				sprite.state &= (~0x40);
				visibleSprites.addElement(sprite);
			}

			cullAreaTriggers(centerX, centerY);
			lastCullX = viewportX;
			lastCullY = viewportY;
		}
	}

	public final void refreshState(final int delta) {
		if (topAllowsInput() || !isStateChanged()) {
			return;
		}

		setState(requestedState, requestedArgs);
	}

	public final void updateSprites(final int delta) {
		if (0 != (flags & 0x20000)) {
			// don't update sprites
			return;
		}

		final Vector s = visibleSprites;
		for (int i = 0, slen = s.size(); i < slen; ++i) {
			((Sprite) s.elementAt(i)).update(delta);
		}
	}

	public final void updateCamera(final boolean force) {
		if (!force && 0 != (flags & 0x10000)) {
			// camera locked
			return;
		}

		// default to the current camera position without the bias
		int x = focusX - cameraOffsetX;
		int y = focusY - cameraOffsetY;

		if (0 == (flags & 0x400)) {
			// use sprite current positions to update camera coordinates

			scratchPos[0] = scratchPos[1] = 0;
			int weight = 0;

			// calculate center of sprite focus
			final Vector s = objects;
			for (int i = 0, slen = s.size(); i < slen; ++i) {
				final Sprite sprite;

				if (0 != (sprite = (Sprite) s.elementAt(i)).cameraWeight) {
					sprite.getPosition(tempPoint, 2);
					scratchPos[0] += sprite.cameraWeight * tempPoint[0];
					scratchPos[1] += sprite.cameraWeight * tempPoint[1];
					weight += sprite.cameraWeight;
				}
			}

			// update camera to center
			if (0 != weight) {
				x = scratchPos[0] / weight;
				y = scratchPos[1] / weight;
			}
		} else {
			// use the explicit camera target
			getCameraTarget(scratchPos);
			x = scratchPos[0];
			y = scratchPos[1];
		}

		// apply the bias
		int dx = x + cameraOffsetX;
		int dy = y + cameraOffsetY;

		if (0 != (flags & 0x1000)) {
			// apply the transform
			scratchPos[0] = dx;
			scratchPos[1] = dy;
			GameUtil.transformPoint(transformMatrix, scratchPos, tempPoint, force);
			dx = tempPoint[0];
			dy = tempPoint[1];
		}

		// set camera position
		focusX = dx;
		focusY = dy;
	}

	public final void setOffset(final int x, final int y) {
		cameraOffsetX = x;
		cameraOffsetY = y;
	}

	public final void clearOffset() {
		cameraOffsetX = 0;
		cameraOffsetY = 0;
	}

	public final void centerCamera() {
		updateCamera(true);
		updateViewport(0, true);
	}

	/**
	 * The viewport origin is the projected focus minus half the view size, so the focus sits at
	 * the centre of the view.
	 */
	public final void updateViewport(final int delta, final boolean force) {
		final int x = GameState.projectX(focusX, focusY, 0);
		final int y = GameState.projectY(focusX, focusY, 0);
		final int dx = x - viewportWidth / 2;
		final int dy = y - viewportHeight / 2;

		if (dx != viewportX || dy != viewportY || !force) {
			viewportX = dx;
			viewportY = dy;
		}
	}

	/**
	 * Returns false when nothing was drawn for this frame: either the locale menu was shown, or a
	 * state change is still pending.
	 */
	public final boolean render(final PaintContext g) {
		if (!active) {
			paintLanguageMenu(g);
			return false;
		}

		if (0 == lockCount) {
			// skip drawing while a state change is pending
			if (!topAllowsInput() && isStateChanged()) {
				return false;
			}

			if (!hasBlockingAction()) {
				beginWorldDraw(g);

				// render layers bottom to top
				renderLayer(g, 0, true, false);
				renderLayer(g, 1, true, false);
				renderLayer(g, 2, true, false);
				renderLayer(g, 3, true, true);
				renderLayer(g, 4, true, false);

				// the action menu draws in screen coordinates (it undoes the world translation)
				drawActionMenu(g);

				endWorldDraw(g);
			}

			paintActions(g, 1);
		}

		if (!hasBlockingAction()) {
			paintState(g);
		}

		paintActions(g, 4);
		paintPopupIfOpen(g);

		// paint pause
		if (gamePaused) {
			drawPauseMenu(g);
		}

		return true;
	}

	/**
	 * clip sets batchMode and batch sets sortMode for queueDraw. The queue is flushed only when
	 * both are true. The return value is always null.
	 */
	public final DrawQueue renderLayer(final PaintContext g, final int layer, final boolean clip,
						  final boolean batch) {
		// reset draw queue
		batchMode = clip;
		sortMode = batch;
		drawList.clear();

		// draw base layer
		if (0 == layer && (flags & 0x100) != 0) {
			g.color = ambientColor;
			g.fillRect(viewportX, viewportY, this.clipWidth, viewClipHeight);
		}

		// draw level tiles
		if (null != levelMap) {
			levelMap.paint(g, (byte) layer);
		}

		// render sprites
		final Vector s = visibleSprites;
		for (int i = 0, slen = s.size(); i < slen; ++i) {
			((Sprite) s.elementAt(i)).drawLayer(g, (byte) layer);
		}

		// flush draw queue
		if (clip && batch) {
			for (int i = 0; i < drawList.size; i += 9) {
				drawQueued(g, drawList, i);
			}
		}

		return null;
	}

	// queue of drawn objects
	public static DrawQueue drawList = new DrawQueue();
	/**
	 * This is a one-shot sort key for the next queueImage. When it is -1 the y position is used
	 * instead, and it is reset after every queued draw.
	 */
	public static int nextSortKey = -1;

	public static boolean batchMode;
	public static boolean sortMode;

	/**
	 * Takes (g, image id, x, y) in GameUtil.drawImage's order: the parameters named x, y and colorIdx
	 * hold the image id, x and y, and drawQueued passes them on in the same order.
	 */
	public static final void queueImage(final PaintContext g, final int x, final int y, final int colorIdx) {
		if (batchMode && !sortMode) {
			GameUtil.drawImage(g, x, y, colorIdx);
			return;
		}

		if (-1 == nextSortKey) {
			nextSortKey = colorIdx;
		}

		int index = drawList.size;
		if (sortMode) {
			// insert after all entries with a lower or equal sort key
			index = 0;
			while (index < drawList.size && drawList.data[index + 3] <= nextSortKey) {
				index += 9;
			}
		}

		drawList.insert(9, index);

		drawList.data[index++] = x;
		drawList.data[index++] = y;
		drawList.data[index++] = colorIdx;
		drawList.data[index++] = nextSortKey;
		drawList.data[index++] = GameUtil.currentPalette;
		drawList.data[index++] = g.getClipX();
		drawList.data[index++] = g.getClipY();
		drawList.data[index++] = g.clipWidth;
		drawList.data[index] = g.clipHeight;

		nextSortKey = -1;
	}

	/**
	 * Applies the clip and palette saved with the entry, then restores the previous clip and the
	 * default palette (-1) so later draws are unaffected.
	 */
	public final void drawQueued(final PaintContext g, final DrawQueue drawList, final int p) {
		final int ax = g.getClipX();
		final int ay = g.getClipY();
		final int aw = g.clipWidth;
		final int ah = g.clipHeight;
		g.clipRect(drawList.data[p + 5], drawList.data[p + 6], drawList.data[p + 7], drawList.data[p + 8]);
		GameUtil.setPalette(drawList.data[p + 4]);
		GameUtil.drawImage(g, drawList.data[p + 0], drawList.data[p + 1], drawList.data[p + 2]);
		GameUtil.setPalette(-1);
		g.setClip(ax, ay, aw, ah);
	}

	public final void paintHud(final PaintContext g) {
		// draw left button
		if (0 <= super.softKeys[0]) {
			GameUtil.drawImage(g, 82, 33, 230);
			GameUtil.drawText(g, getString(super.softKeys[0]), 1, 33, 231, 3, 0xffffff, 0);
		}

		// draw right button
		if (0 <= super.softKeys[1] && (menuStack.empty() || mainMenu != menuStack.peek())) {
			GameUtil.drawImage(g, 82, 287, 230);
			final boolean my = (-1) != this.focusIndex && (super.softKeys[1] == 17);
			GameUtil.drawText(g, getString(super.softKeys[1]), 1, 287, 231, 3, ((false == my) ? 0xffffff : 0xfc7171), 0);
		}
	}

	/**
	 * Returns either a Sprite or the overlay LevelMap. Only sprites in the culled visible list are
	 * tested, and sprites are checked before the map.
	 */
	public final Object findSpriteAt(final int x, final int y, final int radius, final boolean cull, final boolean scull, final Sprite except, int mask, final int mask2) {
		if (scull) {
			final Vector s = visibleSprites;
			for (int i = 0, slen = s.size(); i < slen; ++i) {
				final Sprite sprite;
				if ((sprite = (Sprite) s.elementAt(i)) != except && sprite.hasFlag(mask) && !sprite.hasFlag(mask2) && sprite.hitTest(x, y, radius)) {
					return sprite;
				}
			}
		}
		if (cull && null != levelMap && levelMap.collides(x, y, radius)) {
			return levelMap;
		}
		return null;
	}

	/**
	 * The test is inclusive at the left and top edges and exclusive at the right and bottom edges.
	 */
	public final boolean containsPoint(final int x, final int y) {
		return (x >= viewportX && x < viewportX + viewportWidth && y >= viewportY && y < viewportY + viewportHeight);
	}

	// Helper to test whether a sprite's world position is within the camera view.
	public final boolean containsSprite(final Sprite sprite) {
		sprite.getPosition(cachedInts, 1);
		return containsPoint(cachedInts[0], cachedInts[1]);
	}

	/**
	 * The height argument is not used for x.
	 */
	public static final int projectX(final int courseX, final int courseY, final int height) {
		return GameUtil.fromFixed(GameUtil.fixedMul(courseX, defaultTable[0]) + GameUtil.fixedMul(courseY, defaultTable[2]));
	}

	public static final int projectY(final int courseX, final int courseY, final int height) {
		return GameUtil.fromFixed(GameUtil.fixedMul(courseX, defaultTable[1]) + GameUtil.fixedMul(courseY, defaultTable[3])) - (height >> 12);
	}

	public static final int projectXArr(final int[] projection) {
		return GameState.projectX(projection[0], projection[1], projection[2]);
	}

	public static final int projectYArr(final int[] projection) {
		return GameState.projectY(projection[0], projection[1], projection[2]);
	}

	/**
	 * Uses table entries 4 to 7 for grid coordinates; entries 0 to 3 are used for the fixed-point
	 * projection above.
	 */
	public static final int toWorldX(final int courseX, final int courseY) {
		return GameUtil.fixedMul(GameUtil.toFixed(courseX), defaultTable[4]) + GameUtil.fixedMul(GameUtil.toFixed(courseY), defaultTable[6]);
	}

	public static final int toWorldY(final int courseX, final int courseY) {
		return GameUtil.fixedMul(GameUtil.toFixed(courseX), defaultTable[5]) + GameUtil.fixedMul(GameUtil.toFixed(courseY), defaultTable[7]);
	}

	public static final void toWorldPoint(final int col, final int row, final int[] results) {
		results[0] = GameState.toWorldX(col, row);
		results[1] = GameState.toWorldY(col, row);
		results[2] = 0;
	}

	/**
	 * Undoes the world translation applied by beginWorldDraw; the two calls must stay paired around the
	 * layer drawing in render.
	 */
	public final void endWorldDraw(final PaintContext g) {
		// set draw coordinates
		g.translate(viewportX - clipX, viewportY - clipY);

		// set clipping area
		g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
	}

	public final void beginWorldDraw(final PaintContext g) {
		g.setClip(clipX, clipY, clipWidth, viewClipHeight);
		g.translate(clipX - viewportX, clipY - viewportY);
	}

	/**
	 * Before the game is active, input goes to the locale menu handler instead of the state
	 * handlers.
	 */
	public final void handleKey(final int delta) {
		if (!active) {
			languageMenuKey(delta);
			return;
		}

		switch (currentState) {

		case 20:
			cycleKeyChar(delta);
			break;

		case 47:
			handleGameKey(delta);
			break;

		default:
			break;
		}
	}
    public int stateTimer;
    public int targetZ;
    public static int defaultStep = 16;
    public short[] mapShorts;
    public int[][] mapLayers;
    public int[] flagArray;
    public int[][] itemStats;
    private int[][] cachedRows;
    private int[][] cachedColumns;
    private boolean[] visited;
    public int multiplier = 1;
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public int shakeAmount;
    public int dialogPage;
    public Sprite companion;
    public int[] route;
    public int[] destination = new int[3];
    public int[] waypoints;
    public int[] mainListProps = new int[19];
    public int[] itemListProps = new int[19];
    // Text ids of the tab titles, shown in full when the tab is selected
    public static final int[] TAB_TITLE_IDS = {426, 427, 428, 429, 430};
    // Text ids of the short tab titles
    public static final int[] TAB_SHORT_TITLE_IDS = {431, 432, 433, 434, 435};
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
    public int dialogSelection;
    public int[] dialogListProps = new int[19];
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
    public static int[][] reactionLevels;
    public static int[] reactionLevel;
    public int eventStep = 0;
    public int eventId = -1;
    public byte[][] textData = null;
    public int[][] textOffsets;
    public int pauseCursor = 0;
    public Hashtable resources;
    public static short[][][] animations;
    public int[][] frameIds;
    public int[][] heightMap;
    public int[][] objectMap;
    public int[][] triggerMap;
    public int[][] lightMap;

    public final void paintJournal(PaintContext paint) {
        paint.color = 11235388;
        paint.fillRect(46, 8, 222, 191);
        GameUtil.drawImage(paint, 1171, 158, 104);
        paint.color = 15126860;
        paint.fillRect(55, 36, 206, 155);
        GameUtil.drawImage(paint, 1194, 158, 112);
        int xRel = 0;
        for (int tab = 0; tab < 5; tab++) {
            if (tab == journalTab) {
                // Selected tab
                GameUtil.drawImage(paint, 1197, 85 + xRel, 23);
                GameUtil.drawText(paint, getString(TAB_TITLE_IDS[tab]), 1, 85 + xRel, 17, 17, 4734489);
                // The selected tab takes 74 pixels and each other tab takes 21. The five tabs
                // together span 74 + 4 * 21 = 158.
                xRel += 74;
            } else {
                // Unselected tab
                GameUtil.drawImage(paint, 1208, 59 + xRel, 23);
                GameUtil.drawText(paint, getString(TAB_SHORT_TITLE_IDS[tab]), 1, 59 + xRel, 17, 17, 4734489);
                xRel += 21;
            }
        }
        switch (journalTab) {
            case 0:
                paintNeedsTab(paint);
                break;
            case 1:
                paintQuestsTab(paint);
                break;
            case 2:
                paintItemsTab(paint);
                break;
            case 3:
                paintKeyItemsTab(paint);
                break;
            case 4:
                paintPeopleTab(paint);
                break;
            default:
                break;
        }
        // Quit message
        GameUtil.drawImage(paint, 1257, 295, 231);
        GameUtil.drawText(paint, getString(13), 1, 295, 231, 3, 4734489);
    }

    public final void paintRow(PaintContext paint, int x, int y, int width, int height, int index, boolean selected) {
        // The main tab has no list rows drawn here.
        switch (journalTab) {
            case 1:
                paintQuestRow(paint, x, y, width, height, index, selected);
                return;
            case 2:
                paintItemRow(paint, x, y, width, height, index, selected);
                return;
            case 3:
                paintKeyItemRow(paint, x, y, width, height, index, selected);
                return;
            case 4:
                paintPersonRow(paint, x, y, width, height, index, selected);
                break;
            default:
                break;
        }
    }

    public final void selectRow(int delta) {
        // Only the mission tab scrolls; the other tabs ignore the delta.
        switch (journalTab) {
            case 2:
                useItemAt(delta);
                break;
            default:
                break;
        }
    }

    public final void openSoftKeyMenu() {
        // The cursor starts on the journal while a journal tab has news (focusIndex), else on the map.
        pauseCursor = -1 == focusIndex ? 0 : 1;
        setSoftKeys(-1, 13);
    }

    public final void closeSoftKeyMenu() {
        restoreSoftKeys();
    }

    public final void updateSoftKeyMenu(int delta) {
        if (GameUtil.isKeyPressed(1)) {
            pauseCursor = Math.max(0, pauseCursor - 1);
            return;
        }
        if (GameUtil.isKeyPressed(6)) {
            pauseCursor = Math.min(pauseCursor + 1, PAUSE_OPTIONS.length - 1);
            return;
        }
        if (GameUtil.isKeyPressed(8)) {
            switch (PAUSE_OPTIONS[pauseCursor]) {
                case 18:
                    popAction();
                    queueAction(7);
                    break;
                case 19:
                    popAction();
                    queueAction(5, new Boolean(false));
                    break;
                default:
                    break;
            }
            return;
        }
        if (GameUtil.isKeyPressed(-7) || GameUtil.isKeyPressed(-8)) {
            popAction();
        }
    }

    public final void paintSoftKeyMenu(PaintContext paint) {
        int[][] positions = {{270, 193}, {270, 211}};
        for (int option = 0; option < PAUSE_OPTIONS.length; option++) {
            GameUtil.drawImage(paint, option == pauseCursor ? 1319 : 1318, positions[option][0], positions[option][1]);
            GameUtil.drawText(paint, getString(PAUSE_OPTIONS[option]), 1, positions[option][0], positions[option][1], 3, 16777215, 0);
        }
    }

    public final void readMaps(DataInputStream stream) throws IOException {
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
        resetMapState();
    }

    public final void openTravelMap() {
        setSoftKeys(-1, 13);
        GameUtil.openLayer(1);
        GameUtil.setTransition(false, 0, 0);
        // Start on the node of the current location
        mapCursor = 0;
        while (mapCursor < mapNodes.length) {
            if (mapNodes[mapCursor][4] == levelIndex) {
                return;
            }
            mapCursor++;
        }
    }

    public final void closeTravelMap() {
        restoreSoftKeys();
        GameUtil.closeLayer(1);
        GameUtil.setTransition(false, 0, 0);
    }

    public final void updateTravelMap(int delta) {
        if (GameUtil.isKeyPressed(8)) {
            // Confirming the node of the current location just closes the map. Known nodes only
            // queue an event, only reachable nodes start travel, and hidden nodes do nothing.
            if (levelIndex == mapNodes[mapCursor][4]) {
                popAction();
                return;
            }
            switch (nodeStates[mapCursor]) {
                case 1:
                    queueAction(0, new Integer(21));
                    return;
                case 2:
                    startLevel(mapNodes[mapCursor][4]);
                    popAction();
                    break;
                default:
                    break;
            }
            return;
        }
        if (!GameUtil.isKeyPressed(-7) && !GameUtil.isKeyPressed(-8)) {
            int direction = pressedDirection();
            if (0 != direction) {
                mapCursor = findNextNode(mapCursor, direction);
            }
            return;
        }
        popAction();
    }

    public final void paintTravelMap(PaintContext paint) {
        GameUtil.drawImage(paint, 1741, 160, 120);
        for (int node = 0; node < mapNodes.length; node++) {
            int[] nodeData = mapNodes[node];
            switch (nodeStates[node]) {
                case 0:
                    // Hidden nodes get a generic marker two font heights below the node point, the
                    // same spot the cursor marker uses. This leaves the label position above it
                    // free.
                    GameUtil.drawImage(paint, 1740, nodeData[0], nodeData[1] + 2 * GameUtil.fontHeight(1));
                    break;
                case 1:
                case 2:
                    // Both node images are drawn at the screen centre, not at the node position.
                    // The selected image is used only for a reachable node under the cursor; a
                    // known but unreachable node always shows its plain image.
                    GameUtil.drawImage(paint, 2 == nodeStates[node] && node == mapCursor ? nodeData[3] : nodeData[2], 160, 120);
                    if (node == mapCursor) {
                        GameUtil.drawImage(paint, 968, nodeData[0], nodeData[1] + 2 * GameUtil.fontHeight(1));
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
                    GameUtil.drawText(paint, levelName(nodeData[4]), 1, nodeData[0], nodeData[1], 3, 1182981, 16444601);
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
                // The marker id is stored before travel starts so that refreshAreaMap can place the
                // player once the new location is loaded. Only the first node with this location
                // is checked, and a hidden one cancels the trip.
                this.arrivalMarkerId = markerId;
                startLevel(location);
                return;
            }
            break;
        }
    }

    public final void revealLocation(int location) {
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

    public final void refreshAreaMap() {
        for (int node = 0; node < mapNodes.length; node++) {
            if (levelIndex == mapNodes[node][4]) {
                // Arriving somewhere makes its node reachable for later trips.
                nodeStates[node] = 2;
                break;
            }
        }
        if (-1 == arrivalMarkerId) {
            return;
        }
        // Place the player on the arrival marker
        int size = objects.size();
        for (int index = 0; index < size; index++) {
            Sprite entity = (Sprite) objects.elementAt(index);
            // Only objects of type 23 are arrival markers, matched by id.
            if (23 == entity.data.id && arrivalMarkerId == entity.id) {
                entity.getPosition(scratchPos, 0);
                player.setPosition(scratchPos);
                arrivalMarkerId = -1;
                return;
            }
        }
        // The marker id is used once: it is cleared whether or not a matching marker was found.
        arrivalMarkerId = -1;
    }

    public final void resetMapState() {
        arrivalMarkerId = -1;
        for (int node = 0; node < mapNodes.length; node++) {
            // Node states come from the per-node "unlocked at start" flag, so a reset loses all
            // discovery progress.
            nodeStates[node] = 0 != mapNodes[node][5] ? (byte) 1 : (byte) 0;
        }
    }

    public final void loadMapState(DataInputStream stream) throws IOException {
        // Must run after readMaps, because readMaps ends with resetMapState, which would overwrite the
        // restored states. The read order must match saveMapState: the state bytes, then the
        // marker id.
        nodeStates = GameUtil.readByteArray(stream);
        arrivalMarkerId = stream.readInt();
    }

    public final void saveMapState(DataOutputStream stream) throws IOException {
        GameUtil.writeByteArray(stream, nodeStates);
        stream.writeInt(arrivalMarkerId);
    }

    public final void openMessageBox(int[] params) {
        dialogType = params[0];
        dialogLines = GameUtil.wrapText(getString(params[1]), 1, 177);
        dialogButtons[0] = params[2];
        dialogButtons[1] = params[3];
        if (2 == dialogType) {
            // Type 2 re-wraps the text with the string of params[4] inserted, replacing the plain
            // wrap above.
            dialogLines = GameUtil.wrapText(GameUtil.format(getString(params[1]), getString(params[4])), 1, 177);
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
        dialogListProps[10] = GameUtil.fontHeight(1);
        dialogListProps[11] = 202;
        dialogListProps[12] = 205;
        dialogListProps[13] = 1;
        initList(dialogListProps);
        setSoftKeys(-1, -1);
    }

    public final void closeMessageBox() {
        dialogLines = null;
        restoreSoftKeys();
    }

    public final void updateMessageBox(int delta) {
        updateList(dialogListProps, delta);
        // Soft key -6 or action 8 picks button 0 and key -7 picks button 1. A missing button
        // ignores the key, and only button 0 confirms.
        if (!GameUtil.isKeyPressed(-6) && !GameUtil.isKeyPressed(8)) {
            if (!GameUtil.isKeyPressed(-7)) {
                return;
            }
            dialogSelection = 1;
        } else {
            dialogSelection = 0;
        }
        if (-1 != dialogButtons[dialogSelection]) {
            popAction();
            if (0 == dialogSelection) {
                confirmDialog();
            }
        }
    }

    public final void confirmDialog() {
        switch (dialogType) {
            // Only type 1 dialogs have a confirm action; other types just close.
            case 1:
                queueAction(10, new Integer(2));
                break;
            default:
                break;
        }
    }

    public final void paintMessageBox(PaintContext paint) {
        paint.color = 1984883;
        paint.fillRect(53, 58, 201, 114);
        paint.color = 3831979;
        paint.fillRect(58, 63, 191, 104);
        if (-1 != dialogButtons[0]) {
            GameUtil.drawImage(paint, 82, 89, 158);
            GameUtil.drawText(paint, getString(dialogButtons[0]), 1, 89, 158, 3, 16777215, 0);
        }
        if (-1 != dialogButtons[1]) {
            GameUtil.drawImage(paint, 82, 217, 158);
            GameUtil.drawText(paint, getString(dialogButtons[1]), 1, 217, 158, 3, 16777215, 0);
        }
        paintList(dialogListProps, paint);
    }

    public final void paintChoiceItem(PaintContext paint, int x, int y, int width, int height, int index, boolean selected) {
        GameUtil.drawText(paint, (String) dialogLines.elementAt(index), 1, 150, y, 17, 16777215, 0);
    }

    public final void openCalendar() {
        setSoftKeys(-1, 13);
    }

    public final void closeCalendar() {
        restoreSoftKeys();
    }

    public final void updateCalendar(int delta) {
        if (GameUtil.isKeyPressed(8) || GameUtil.isKeyPressed(-7)) {
            popAction();
        }
    }

    public final void paintCalendar(PaintContext paint) {
        GameUtil.drawImage(paint, 1821, 160, 120);
        // Day number, counted from 1
        textBuffer.setLength(0);
        // The day is counted from getCurrentTime() in whole days of 86,400,000 ms. For example,
        // 90,000,000 ms gives 1 + 1 = day 2.
        textBuffer.append((int) (1L + getCurrentTime() / 86400000L));
        GameUtil.drawText(paint, textBuffer.toString(), 2, 163, 137, 3, 16777215);
        drawTextPanel(paint, wrapText(new StringBuffer().append(getString(82)).append(" ").append(textBuffer.toString()).toString()));
    }

    public final void openQuestDialog(int[] params) {
        questId = params[0];
        questButtons[0] = params[1];
        questButtons[1] = params[2];
        String heading = null;
        switch (getQuestState(questId)) {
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
        questHeaderLines = GameUtil.wrapText(GameUtil.formatMessage(heading, getQuestLabel(questId), getString(getQuestTitle(questId))), 1, 131);
        // The header takes one line of font height per wrapped line plus a quarter line of gap.
        // For example, 2 lines at font height 12 give 59 + 9 * 12 / 4 = 86.
        questDividerY = 59 + (4 * questHeaderLines.size() + 1) * GameUtil.fontHeight(1) / 4;
        // Quest type 4 uses text part 6; every other type uses part 5.
        questBodyLines = GameUtil.wrapText(getQuestText(questId, 4 != getQuestState(questId) ? 5 : 6), 1, 185);
        questListProps[0] = 12;
        questListProps[1] = questBodyLines.size();
        questListProps[2] = 57;
        questListProps[3] = questDividerY + GameUtil.fontHeight(1) / 4;
        questListProps[4] = 185;
        // The body list fills the space from just below the divider down to y 149. With a divider
        // at 86 and font height 12, it starts at 89 and is 60 tall.
        questListProps[5] = 149 - questListProps[3];
        questListProps[6] = 246;
        questListProps[7] = 97;
        questListProps[8] = 2;
        questListProps[9] = 57;
        questListProps[10] = GameUtil.fontHeight(1);
        questListProps[11] = 202;
        questListProps[12] = 205;
        questListProps[13] = 1;
        initList(questListProps);
        setSoftKeys(-1, -1);
    }

    public final void closeQuestDialog() {
        questBodyLines = null;
        restoreSoftKeys();
    }

    public final void updateQuestDialog(int delta) {
        updateList(questListProps, delta);
        // 0 accept, 1 decline, 2 nothing pressed
        int choice = 2;
        // Soft key -6 or action 8 accepts and key -7 declines. Either choice leaves the screen
        // only if that button is shown, but accepting queues the quest actions even when it
        // doesn't.
        if (!GameUtil.isKeyPressed(-6) && !GameUtil.isKeyPressed(8)) {
            if (GameUtil.isKeyPressed(-7)) {
                choice = 1;
            }
        } else {
            choice = 0;
        }
        if (0 == choice) {
            switch (getQuestState(questId)) {
                case 1:
                    {
                        dispatchCommand(-1, 28, questId, 0);
                        dispatchCommand(-1, 40, questId, 0);
                        break;
                    }
                case 2:
                    {
                        dispatchCommand(-1, 40, questId, 0);
                        break;
                    }
                case 4:
                    {
                        dispatchCommand(-1, 30, questId, 0);
                        break;
                    }
                default:
                    break;
            }
        }
        if (choice < 2 && -1 != questButtons[choice]) {
            removeAction(12);
        }
    }

    public final void paintQuestDialog(PaintContext paint) {
        paint.color = 1985394;
        paint.fillRect(51, 53, 206, 127);
        paint.color = 3831979;
        paint.fillRect(56, 58, 196, 118);
        GameUtil.drawText(paint, questHeaderLines, 1, 158, 59, 17, 16777215, 0);
        paint.color = 1985394;
        paint.drawLine(92, questDividerY, 228, questDividerY);
        paintList(questListProps, paint);
        if (-1 != questButtons[0]) {
            GameUtil.drawImage(paint, 82, 90, 166);
            GameUtil.drawText(paint, getString(questButtons[0]), 1, 90, 166, 3, 16777215, 0);
        }
        if (-1 != questButtons[1]) {
            GameUtil.drawImage(paint, 82, 218, 166);
            GameUtil.drawText(paint, getString(questButtons[1]), 1, 218, 166, 3, 16777215, 0);
        }
    }

    public final void paintCardItem(PaintContext paint, int x, int y, int width, int height, int index, boolean selected) {
        GameUtil.drawText(paint, (String) questBodyLines.elementAt(index), 1, 149, y, 17, 16777215, 0);
    }

    public final void readReactionLevels(DataInputStream stream) throws IOException {
        reactionLevels = new int[stream.readShort()][5];
        for (int level = 0; level < reactionLevels.length; level++) {
            // Each level record starts with an int that is skipped. The five fields are: reward
            // for a correct press, penalty for a wrong one, drain rate, starting and maximum
            // response time, and response time factor.
            stream.readInt();
            for (int field = 0; field < 5; field++) {
                reactionLevels[level][field] = stream.readInt();
            }
        }
    }

    public final void startReaction(int level) {
        // Levels above the last one use the last level.
        reactionLevel = reactionLevels[Math.min(level, reactionLevels.length - 1)];
        queueAction(13);
        setSoftKeys(21, 13);
        if (!isHelpShown(actionInfo[4][3])) {
            showMinigameHelp(4);
        }
        // The balance starts at half of 65536. The player wins by pushing it above 65536 and loses
        // when it drains to 0.
        balance = 32768;
        promptDelay = 500;
        responseTime = reactionLevel[3];
        waitTimer = promptDelay;
        responseTimer = 0;
        for (int button = 0; button < buttonEffects.length; button++) {
            buttonEffects[button] = -1;
        }
        clearFinishedEffects();
        GameUtil.clearKeys(true);
    }

    public final void closeReaction() {
        GameUtil.clearKeys(true);
        restoreSoftKeys();
        for (int button = 0; button < buttonEffects.length; button++) {
            freeSlot(buttonEffects[button]);
        }
    }

    public final void finishReaction(int result) {
        popAction();
        finishMinigame(4, result);
    }

    public final void updateReaction(int delta) {
        if (!GameUtil.isSoundPlaying(3)) {
            GameUtil.playMusic(3);
        }
        if (GameUtil.isKeyPressed(-7)) {
            finishReaction(0);
            return;
        }
        if (GameUtil.isKeyPressed(-6)) {
            showMinigameHelp(4);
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
            finishReaction(0);
        }
        if (balance > 65536) {
            finishReaction(1);
        }
    }

    public final void paintReaction(PaintContext paint) {
        GameUtil.drawImage(paint, 217, 160, 153);
        // The bar length scales the balance to 294 pixels. The starting 32768 gives 147.
        drawBar(paint, 160, 199, 13, 198, 294 * balance / 65536, 3, 1101, 1102);
        for (int button = 0; button < buttonEffects.length; button++) {
            short frame = getCurrentSlotItem(buttonEffects[button], 0);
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
            if (GameUtil.isKeyPressed(BUTTON_LAYOUT[button][0])) {
                return button;
            }
        }
        return -1;
    }

    public final void clearFinishedEffects() {
        for (int button = 0; button < buttonEffects.length; button++) {
            // A value of -1 marks a button with no effect. Finished effects are freed so that the
            // slot can be reused.
            if (buttonEffects[button] >= 0 && !isSlotActive(buttonEffects[button])) {
                freeSlot(buttonEffects[button]);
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
            freeSlot(buttonEffects[promptButton]);
            buttonEffects[promptButton] = allocateSlot(117, 1, FLAG_LOOPING);
            activateSlot(buttonEffects[promptButton]);
            return;
        }
        // The drain uses delta capped at 1000, so a long frame drains no more than one second's
        // worth.
        int scaledDelta = GameUtil.clamp(0, delta, 1000);
        balance -= GameUtil.fixedMul(scaledDelta, reactionLevel[2]);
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
                freeSlot(buttonEffects[pressed]);
                // The effect options are bit flags: FLAG_LOOPING and FLAG_ACTIVE combine with
                // |.
                buttonEffects[pressed] = allocateSlot(116, 500, FLAG_LOOPING | FLAG_ACTIVE);
                activateSlot(buttonEffects[pressed]);
            }
            waitTimer = promptDelay;
            responseTimer = 0;
            return;
        }
        balance -= GameUtil.fixedMul(scaledDelta, reactionLevel[2]);
    }

    public final void onCorrectButton() {
        balance += reactionLevel[0];
        // The response time is scaled by level field 4 on each hit. onWrongButton divides by the
        // same factor and caps the result at the level's starting time, so hits and misses move it
        // in opposite directions.
        responseTime = GameUtil.fixedMul(responseTime, reactionLevel[4]);
        freeSlot(buttonEffects[promptButton]);
        buttonEffects[promptButton] = allocateSlot(116, 500, FLAG_LOOPING | FLAG_ACTIVE);
        activateSlot(buttonEffects[promptButton]);
    }

    public final void onWrongButton() {
        balance -= reactionLevel[1];
        // The cap keeps repeated misses from ever giving more time than the level starts with.
        responseTime = GameUtil.fixedDiv(responseTime, reactionLevel[4]);
        responseTime = Math.min(responseTime, reactionLevel[3]);
        freeSlot(buttonEffects[promptButton]);
        buttonEffects[promptButton] = allocateSlot(118, 300, FLAG_LOOPING | FLAG_ACTIVE);
        activateSlot(buttonEffects[promptButton]);
    }

    public final void enterInfoScreen() {
        setSoftKeys(-1, 13);
    }

    public final void exitInfoScreen() {
        restoreSoftKeys();
    }
}
