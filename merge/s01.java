	// ==== piece 01 (GameState.java) ====
    public static GameState instance;
    public static int[] scratchPos = new int[3];
    public static int[] slotCounts = new int[3];
    public static int[] cachedInts = new int[3];
    public static int[] clipRect = new int[4];
    public static int[] tempBounds = new int[4];
    public int gameMode;
    public int subMode;
    public LevelMap overlay;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int cameraX;
    public int cameraY;
    public int[][] cornerOffsets = new int[8][3];
    public int cursorX;
    public int cursorY;
    public int selectionIndex;
    public int scrollOffset;
    public int pageCount;
    public int itemCount;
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
    public Vector entries2 = new Vector();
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
    public int activeQuest = -1;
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
    private int mapWidth;
    private int mapHeight;
    private short mapRegion;
    public static final int[][] slotButtonPositions = {{137, 128}, {167, 128}, {197, 128}};
    public static int[][] iconFrames;
    public static short[] iconIds;
    public static int[][] choices = {{0, 121, 2}, {0, 122, 0}, {0, 123, 1}};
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
    public int lives;
    public int energy;
    public int[] order;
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
    public int health;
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
    public Vector pendingEvents = new Vector();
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
    public DrawQueue effectQueue = new DrawQueue();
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
    public byte areaIndex;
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
    public String inputText = "";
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
    public static int screenWidth;
    public static int screenHeight;
    public static int screenCenterX;
    public static int screenCenterY;
    public static int softkeyHeight;
    public static int statusBarHeight;
    public static long startTime;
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
    public int bonusCount = 0;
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

        resetProgress();
        resetQuests();
        resetVisited();
        resetInventory();
        resetMap();
        resetActionCounts();
        resetShop();
        resetStats();
        resetAchievements();
        resetCutscenes();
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
        loadEventState(datainputstream);
        loadShopState(datainputstream);
        loadStatsState(datainputstream);
        readState2(datainputstream);
        readSavedSlots(datainputstream);
        loadClock(datainputstream);
        loadHudState(datainputstream);
    }

    /**
     * Writes sections in exactly the order loadState reads them. Changing one order without the
     * other misreads every later section.
     */
    public final void saveState(DataOutputStream dataoutputstream) throws IOException
    {
        GameUtil.writeBooleans(dataoutputstream, visitedFlags);
        saveQuestState(dataoutputstream);
        writeVisited(dataoutputstream);
        saveInventoryState(dataoutputstream);
        saveMapState(dataoutputstream);
        saveEventState(dataoutputstream);
        saveShopState(dataoutputstream);
        writeState2(dataoutputstream);
        writeState(dataoutputstream);
        saveCutsceneState(dataoutputstream);
        saveTimerState(dataoutputstream);
        saveHudState(dataoutputstream);
    }

    public final void setupStage(int stage)
    {
        prepareStageObjects(stage);
        prepareStageMap(stage);
    }

    public final void enterArea()
    {
        // first visit of this area shows a notice
        if ( !visitedFlags[areaIndex] )
        {
            // The flag is set before the notice, so the notice shows only on the first entry.
            visitedFlags[areaIndex] = true;
            isAreaClear(-1, 34, 0, 0);
        }
        refreshAreaObjects();
        refreshAreaMap();
        refreshAreaHud();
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
        short word0 = datainputstream.readShort();
        for ( int i = 0; i < word0; i++ )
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
    public final ActionInfo getObjectType(int i)
    {
        if ( i >= 0 && i < objectTypes.length )
        {
            return objectTypes[i];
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
        entries2.removeAllElements();
    }

    /**
     * Unlike resetObjects, this drops the player reference and keeps the uid counter running.
     */
    public final void clearObjects()
    {
        objects.removeAllElements();
        entries2.removeAllElements();
        player = null;
    }

    /**
     * Returns the first match; uids passed in with flag set can repeat.
     */
    public final Sprite findObjectByUid(int i)
    {
        for ( int j = 0; j < objects.size(); j++ )
        {
            Sprite sprite;
            if ( (sprite = (Sprite)objects.elementAt(j)).id == i )
            {
                return sprite;
            }
        }

        return null;
    }

    public final Sprite findObjectByType(int i)
    {
        for ( int j = 0; j < objects.size(); j++ )
        {
            Sprite sprite;
            if ( (sprite = (Sprite)objects.elementAt(j)).data.id == i )
            {
                return sprite;
            }
        }

        return null;
    }

    /**
     * With flag set, j is used as the uid as given. Otherwise j is ignored and the next generated
     * uid is assigned. Uids are not checked for duplicates.
     */
    public final Sprite spawnObject(int i, boolean flag, int j)
    {
        ActionInfo actioninfo;
        if ( (actioninfo = getObjectType(i)) == null )
        {
            return null;
        }
        if ( !flag )
        {
            j = nextUid++;
        }
        Sprite sprite = new Sprite(actioninfo, j);
        // The sprite is in both lists before onObjectAdded runs, and before the spawnObjectAt
        // variants set its position.
        objects.addElement(sprite);
        entries2.addElement(sprite);
        onObjectAdded(sprite);
        // A later player-type spawn replaces the previous player reference.
        if ( sprite.data.isPlayer() )
        {
            player = sprite;
        }
        return sprite;
    }

    public final Sprite spawnObjectAt(int i, boolean flag, int j, int[] position)
    {
        // A null position spawns nothing.
        if ( null == position )
        {
            return null;
        }
        Sprite sprite;
        if ( (sprite = spawnObject(i, flag, j)) != null )
        {
            sprite.setPosition(position);
        }
        return sprite;
    }

    /**
     * Copies the source position into the shared scratchPos, which the next call that uses it
     * overwrites.
     */
    public final Sprite spawnObjectFrom(int i, boolean flag, int j, Sprite sprite)
    {
        sprite.getPosition(scratchPos, 0);
        return spawnObjectAt(i, flag, j, scratchPos);
    }

    /**
     * Uses the same shared buffer, so callers must not rely on scratchPos across other spawns.
     */
    public final Sprite spawnObjectAtCoords(int i, boolean flag, int j, int k, int l, int i1)
    {
        scratchPos[0] = k;
        scratchPos[1] = l;
        scratchPos[2] = i1;
        return spawnObjectAt(i, flag, j, scratchPos);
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
        entries2.removeElement(sprite);
        onObjectRemoved(sprite);
    }

    /**
     * Reads up to 255 length-prefixed records, each at most 255 bytes, and packs them into one
     * array. recordOffsets[j] is the start of record j, so lengths 3, 5 and 2 give offsets 0, 3
     * and 8 and a 10-byte recordData.
     */
    public final void loadObjectRecords(DataInputStream datainputstream) throws IOException
    {
        int i = datainputstream.readUnsignedByte();
        recordOffsets = new short[i];
        byte abyte0[][] = new byte[i][];
        // Offsets are summed in a short, so the packed total must stay at or below 32,767 bytes.
        short word0 = 0;
        for ( int j = 0; j < i; j++ )
        {
            int k = datainputstream.readUnsignedByte();
            recordOffsets[j] = word0;
            abyte0[j] = new byte[k];
            datainputstream.readFully(abyte0[j]);
            word0 += k;
        }

        // The total size is only known after every record has been read, hence the second, copying
        // pass.
        recordData = new byte[word0];
        for ( int l = 0; l < i; l++ )
        {
            System.arraycopy(abyte0[l], 0, recordData, recordOffsets[l], abyte0[l].length);
        }

        // Consumes a trailing short so the stream is left past this block; its value is not kept.
        datainputstream.readShort();
    }

    public final void releaseObjectRecords()
    {
        recordOffsets = null;
        recordData = null;
    }

    public final Sprite spawnRecordedObject(int i)
    {
        return createFromRecord(i, i);
    }

    /**
     * Decodes one packed record in this order: type byte, two grid shorts, an angle byte, a state
     * byte, flag and param ints, an optional variant block, then a count of tagged sections. The
     * reads must follow the record layout byte for byte.
     */
    private Sprite createFromRecord(int requested, int recordIndex)
    {
        int k = recordIndex;
        Sprite sprite = null;
        try
        {
            // This is a fresh stream over the shared packed array, and skipping by the offset puts
            // it at this record's first byte.
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordData));
            datainputstream.skip(recordOffsets[k]);
            int l = datainputstream.readUnsignedByte();
            ActionInfo actioninfo = getObjectType(l);
            // An unknown type leaves sprite null, so nothing is spawned.
            if ( null != actioninfo )
            {
                short word0 = datainputstream.readShort();
                short word1 = datainputstream.readShort();
                int posX = gridToIsoX(word0, word1);
                int posY = gridToIsoY(word0, word1);
                int reserved = 0;
                // The stored byte 0..255 is scaled by 51472 before setAngle, so 1 gives 51,472 and
                // 255 gives 13,125,360.
                int l1 = datainputstream.readUnsignedByte() * 51472;
                byte byte0 = datainputstream.readByte();
                int i2 = datainputstream.readInt();
                int j2 = datainputstream.readInt();
                // Record objects take the record index as their uid, so removeObjectsByUid with
                // that index finds them.
                if ( (sprite = spawnObjectAtCoords(l, true, recordIndex, posX, posY, 0)) != null )
                {
                    sprite.setAngle(l1);
                    sprite.state = byte0;
                    sprite.flags |= i2;
                    sprite.param = j2;
                    // The extra block exists only for types with flag bit 2 and a nonzero marker
                    // byte. Its leading int is read and discarded to reach the variant.
                    if ( (actioninfo.flags & 2) != 0 && datainputstream.readByte() != 0 )
                    {
                        datainputstream.readInt();
                        sprite.variant = datainputstream.readByte();
                    }
                    byte byte1 = datainputstream.readByte();
                    // Only tags 0 and 2 have a payload read here; any other tag consumes just its
                    // tag byte.
                    for ( int i3 = 0; i3 < byte1; i3++ )
                    {
                        switch ( datainputstream.readByte() )
                        {
                            case 0:
                                sprite.readScript(datainputstream);
                                break;

                            case 2:
                                sprite.readLinks(datainputstream);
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

    public final void removeObjectsByUid(int i)
    {
        int l;
        // Walks backwards because removeObject shrinks the vector. Every object with this uid is
        // removed, not only the first.
        for ( int k = (l = objects.size()) - 1; k >= 0; k-- )
        {
            Sprite sprite;
            if ( (sprite = (Sprite)objects.elementAt(k)).id == i )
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
        String s = GameUtil.midlet.getAppProperty("Force-Locale");
        if ( null == s )
        {
            s = "auto-";
        }
        String locale = System.getProperty("microedition.locale");
        String s1;
        try
        {
            // Takes the first two letters of the device locale, lowercased. A missing or shorter
            // locale gives "".
            s1 = locale.toLowerCase().trim().substring(0, 2);
        }
        catch ( Exception exception )
        {
            s1 = "";
        }
        DataInputStream datainputstream;
        short word0 = (datainputstream = new DataInputStream(getClass().getResourceAsStream("/Languages.bin"))).readShort();
        languageNames = new String[word0];
        languageCodes = new String[word0];
        languageFontIds = new short[word0];
        languageFontSizes = new short[word0];
        languageFlags = new int[word0];
        // languageMenu holds the identity order, one entry per language.
        languageMenu = new int[word0];
        for ( int i = 0; i < word0; i++ )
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
        String s2 = "";
        if ( GameUtil.languageIndex >= 0 )
        {
            s2 = languageCodes[GameUtil.languageIndex].toLowerCase();
        }
        else
        {
            // At this point the index is negative, so the menu cursor starts at the first entry.
            GameUtil.languageIndex = 0;
        }
        // With "auto-xx" the device code is preferred and xx is the fallback. So "auto-en" on a
        // German device tries "de" and then "en".
        if ( s.startsWith("auto-") )
        {
            if ( 0 == s2.length() )
            {
                s2 = s1;
            }
            try
            {
                s1 = s.substring(5, 7);
            }
            catch ( Exception exception1 )
            {
                s1 = "";
            }
        }
        else
        if ( !s.equals("menu") )
        {
            try
            {
                s2 = s.substring(0, 2);
            }
            catch ( Exception exception2 )
            {
                s2 = "";
            }
        }
        if ( s2.length() > 0 )
        {
            int j = -1;
            int k = -1;
            for ( int l = 0; l < languageNames.length; l++ )
            {
                // A preferred match ends the search. Among fallback matches seen before it, the
                // last one is kept.
                if ( languageCodes[l].toLowerCase().equals(s2) )
                {
                    j = l;
                    break;
                }
                if ( languageCodes[l].toLowerCase().equals(s1) )
                {
                    k = l;
                }
            }

            if ( j < 0 )
            {
                j = k;
            }
            // With no match languageChosen stays false and the wait below runs.
            if ( j >= 0 )
            {
                languageChosen = true;
                GameUtil.languageIndex = j;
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
            catch ( Exception exception3 ) { }
        }
        loadLanguage(GameUtil.languageIndex);
    }

    public final void languageMenuKey(int i)
    {
        if ( null == languageNames )
        {
            return;
        }
        switch ( getGameAction(i) )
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
        int i = paintcontext.getX();
        int j = paintcontext.getY();
        int k = paintcontext.clipWidth;
        int l = paintcontext.clipHeight;
        paintcontext.color = 0;
        paintcontext.fillRect(i, j, k, l);
        int i1 = GameUtil.fontHeight(1) + 4;
        // Centers the list vertically: 4 rows of 16 px in a 200 px area start at 100 - 32 = 68.
        int j1 = l / 2 - languageNames.length * i1 / 2;
        for ( int k1 = 0; k1 < languageNames.length; k1++ )
        {
            if ( k1 == GameUtil.languageIndex )
            {
                paintcontext.color = 0xffffff;
                // An 80 px bar centered horizontally marks the selected row. Its text is drawn
                // black on the bar, and the other rows white on black.
                paintcontext.fillRect(i + (k - 80) / 2, j + j1 + k1 * i1, 80, i1);
            }
            GameUtil.drawString(paintcontext, languageNames[k1], 1, i + k / 2, j + j1 + k1 * i1 + i1 / 2, 3, k1 == GameUtil.languageIndex ? 0 : 0xffffff);
        }

    }

    /**
     * Builds "/Strings_<code>.bin", so code "en" gives "/Strings_en.bin". The caller owns the
     * returned stream and must close it.
     */
    public final DataInputStream openStringsStream(int i)
    {
        return new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/Strings_").append(languageCodes[i]).append(".bin").toString()));
    }
