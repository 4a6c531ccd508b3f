package app.render;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;

import clock.Clock;
import com.wagame.SpExSangoSPLite.SpExSangoSP;
import core.Canvas;
import core.Font;
import core.InputState;
import core.Settings;
import core.SoundPlayer;
import gfx.ResourceLoader;
import net.TextureBank;

import java.lang.reflect.Array;
import java.util.Random;

/**
 * Game renderer holding the shared game state.
 */
public final class AppContext implements GLSurfaceView.Renderer {

    /**
     * The application context for Android system services.
     */
    public static Context context;

    public static boolean finalFlag;

    public static byte[] dataBufferA;

    public static byte[] dataBufferB;

    public static GameConfig gameData;

    public static int frameCounter;

    public static int gameIndex;

    public static int sheetCount;

    public static Settings audio = new Settings();

    public static ResourceLoader resources = new ResourceLoader();

    public static SoundPlayer soundPlayer = new SoundPlayer();

    public static InputState keyState = new InputState();

    public static Canvas canvas = new Canvas();

    static {
        // Static initializers run in source order, so Clock is constructed after canvas and before
        // imageBank. Moving this block changes which statics exist when it runs.
        new Clock();
    }

    public static SpriteCache imageBank = new SpriteCache();

    public static ScriptPlayer animator = new ScriptPlayer();

    public static TileMap backLayer = new TileMap();

    public static TileMap camera = new TileMap();

    public static TileMap frontLayer = new TileMap();

    public static Playfield musicPlayer = new Playfield();

    /**
     * Random number generator used for game mechanics and particle effects.
     */
    public static Random random = new Random();

    public static int costLimit = 60;

    public static ParticleSystem particleSystem = new ParticleSystem();

    public static ParticleSystem particleSystem2 = new ParticleSystem();

    public static ActorState drawBuffer = new ActorState();

    public static int[] stateCounters = new int[10];

    public static int[] keyHold = new int[10];

    public static int nextState = 0;

    public static byte[] cfgBytes = { 1, -1, 3 };

    public static boolean finished = false;

    public static boolean musicEnabled = true;

    /**
     * Single-bit masks for bits 0 to 7.
     */
    public static final int[] bitMasks = { 1, 2, 4, 8, 16, 32, 64, 128 };

    public static byte[] bitFlags = new byte[32];

    public static byte[] scratch = new byte[16];

    public static int activeCount3 = 0;

    public static int blockerCount = 0;

    public static int[] blockLeft = new int[8];

    public static int[] scores = new int[8];

    public static int[] blockRight = new int[8];

    public static int[] blockBottom = new int[8];

    public static DialogBox dialogBox = new DialogBox();

    public static DialogBox fallbackStrings = new DialogBox();

    public static int objectCount = 0;

    public static ObjectData[] objects = new ObjectData[256];

    public static int drawCount = 0;

    public static ActorState[] drawQueue = new ActorState[256];

    public static ActorState[] buttons = new ActorState[10];

    public static GameStateData gameState = new GameStateData();

    /**
     * Capacity of the effect pool.
     */
    public static int effectCount = 128;

    /**
     * Number of live effects; they occupy the first slots of {@link #effects}.
     */
    public static int effectCount2 = 0;

    /**
     * Pool of effects.
     */
    public static Effect[] effects = new Effect[128];

    public static int currentAnim = 0;

    public static final int colorLight = Canvas.packRgb(250, 216, 0);
    public static final int colorDark = Canvas.packRgb(179, 44, 0);

    public static int fontSize = 5;

    public static int maxSprites = 0;

    public static int menuCount = 9;

    public static int menuTimeout = 9;

    public static int gameMode = 0;

    public static int[][] hotspots = (int[][]) Array.newInstance(int.class, 8, 5);

    /**
     * dirX and dirY are paired by index, with four entries each.
     */
    public static final byte[] dirX = { 0, -5, -15, -15 };
    public static final byte[] dirY = { 15, -15, 20, -20 };

    public static ActorState buttonUp = new ActorState();

    public static ActorState buttonDown = new ActorState();

    public static long lastConnectionTime = 0L;

    // -------------------------------------------------------------------------
    // Instance state
    // -------------------------------------------------------------------------

    public int activeSlot;
    public String headerText;
    public String footerText;
    public int cursorX;
    public int cursorY;
    public int cursorWidth;
    public int cursorHeight;
    public int[] rowOffsets;
    public int[] rowHeights;
    public int[] columnOffsets;
    public int[] columnWidths;
    public int rowCount;
    public int[] touchXs;
    public int[] touchYs;
    public float[] touchScales;
    public int scrollOffset;
    public Scene scene;
    public TextureBank textureBank;
    public Font font;
    public Font smallFont;
    public SpExSangoSP activity;
    public int viewWidth;
    public int viewHeight;
    public int[][] layoutGrid;
    public int viewOffset;
    public ProgressDialog progressDialog;
    public int state = 1;
    public boolean paused2 = false;
    public boolean dirty2 = false;
    public final int spriteLimit;
    public ColorFilter[] colorFilters;
    public Callback callback;
    public String pendingMessage;
    public String lastMessage;
    public byte speedLevel;
    public int tick;
    public int subTick;
    public boolean holding;
    public int pressX;
    public int pressY;
    public float[] scaleFactors;
    public final int[] buttonXs;
    public final int[] buttonYs;
    public int dragStartX;
    public int dragStartY;
    public int dragX;
    public int dragY;
    public int dragDeltaX;
    public int dragDeltaY;
    public int touchCount;
    public int touchId;
    public int releaseX;
    public int releaseY;
    public boolean touching;
    public boolean dragging;
    public float scaleX;
    public float scaleY;
    public int[] iconIds;
    public int iconIndex;
    public final int[][] menuSprites;
    public final int[][] menuFlags;
    public int[] menuDelays;
    public final int[][] menuActions;
    public float[][] menuAlphas;
    public boolean menuOpen;
    public final int[] soundIds;
    public int soundIndex;
    public int soundTimer;
    public int fadeLevel;
    public boolean fading;
    public int fadeDuration;
    public int fadeTimer;
    public boolean loading;
    public boolean firstFrame;
    public boolean showHud;
    public boolean showMap;
    public boolean showHelp;
    public boolean showStatus;
    public boolean showResult;
    public boolean showConfirm;
    public boolean demoMode;
    public boolean autoPlay;
    public boolean skipRequested;
    public int markerCount;
    public Marker[] markers;
    public final int[] directionKeys;
    public final int[] directionMasks;
    public final int[] directionSprites;
    public final int[] directionDx;
    public final int[] directionDy;
    public int directionIndex;
    public int directionTimer;
    public Target currentTarget;
    public int targetX;
    public int targetY;
    public final int[] commandIds;
    public final int[] extraCommandIds;
    public ObjectData selectedObject;
    public int selectedId;
    public int selectedX;
    public int selectedY;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int panelState;
    public ObjectData[] partyObjects;
    public byte[] saveData;
    public boolean saveDirty;
    public int saveSlot;
    public int loadProgress;
    public int loadStep;
    public final int barWidth;
    public int barValue;
    public int barTarget;
    public int barTimer;
    public int waveIndex;
    public int waveTimer;
    public int enemyCount;
    public int killCount;
    public int comboCount;
    public int comboTimer;
    public boolean soundEnabled;
    public int stageIndex;
    public int stageTimer;
    public int[] stageScores;
    public int[] stageRanks;
    public int[] itemCounts;
    public GameStateData[] savedStates;
    public boolean vibrationEnabled;
    public boolean tutorialShown;
    public boolean tutorialActive;
    public int messageTimer;
    public String messageText;
    public final int[] effectSprites;
    public final int[][] effectOffsets;
    public boolean effectVisible;
    public final int[] wheelXs;
    public final int[] wheelYs;
    public int wheelIndex;
    public float wheelScale;
    public int wheelAngle;
    public int wheelSpeed;
    public int wheelTimer;
    public int spinX;
    public int spinY;
    public int spinTimer;
    public final int[][] logoOffsetsX;
    public final int[][] logoOffsetsY;
    public boolean logoShown;
    public int[] starXs;
    public int[] starYs;
    public boolean starsVisible;
    public int shakeX;
    public int shakeY;
    public int shakeTimer;
    public int flashTimer;
    public int flashColor;
    public int[] historyBuffer;
    public int historyIndex;
    public int historyLength;
    public int blinkPeriod;
    public int slotCount;
    public int[] slotXs;
    public int[] slotYs;
    public int[] slotStates;
    public int[] rankingScores;
    public float zoom;
    public int zoomTimer;
    public int titleY;
    public int titleTimer;
    public boolean titleDone;
    public boolean titleSkipped;
    public int titleDelay;
    public int menuCursor;
    public int menuScroll;
    public int menuTimer;
    public int optionIndex;
    public int optionValue;
    public int optionTimer;
    public boolean optionChanged;
    public float volume;
    public int[] cardIds;
    public int[] cardXs;
    public int[] cardYs;
    public int cardIndex;
    public int cardTimer;
    public int cardState;
    public int dealCount;
    public int dealTimer;
    public int dealIndex;
    public int bonusScore;
    public int bonusTimer;
    public int bonusDelay;
    public boolean bonusShown;
    public final int[] keyMasks;
    public int keyIndex;
    public int keyTimer;
    public int[] gaugeValues;
    public int[] gaugeTargets;
    public int[] gaugeColors;
    public int trackIndex;
    public int trackFrame;
    public int trackTimer;
    public int trackLength;
    public int[][][] curvePaths;
    public int[][][] loopPaths;
    public int[][][] entryPaths;
    public int pathIndex;
    public int pathStep;
    public int pathTimer;
    public boolean pathDone;
    public int scrollX;
    public int scrollY;
    public int scrollSpeed;
    public int scrollTimer;
    public int parallaxX;
    public int parallaxY;
    public Spark[] sparks;
    public ParticleSystem sparkSystem;
    public final int[] pulseFrames;
    public int pulseIndex;
    public int pulseTimer;
    public int sparkCount;
    public int[][] sparkPositions;
    public int[][] sparkVelocities;
    public int[][] sparkOrigins;
    public int sparkTimer;
    public int centerX;
    public int centerY;
    public ObjectData focusTarget;
    public int focusTimer;
    public int focusIndex;
    public int focusRadius;

    // -------------------------------------------------------------------------
    // Constructor and initialization
    // -------------------------------------------------------------------------

    public AppContext(Context context) {
        spriteLimit = 18;
        colorFilters = new ColorFilter[20];
        callback = new Callback(this);
        pendingMessage = null;
        lastMessage = null;
        speedLevel = 3;
        tick = 0;
        subTick = 0;
        holding = false;
        pressX = 0;
        pressY = 0;
        scaleFactors = new float[]{1.0F, 1.0F};
        // buttonXs and buttonYs pair up into four points: two columns at x 156 and 282, and two
        // rows at y 71 and 155.
        buttonXs = new int[]{156, 282, 156, 282};
        buttonYs = new int[]{71, 71, 155, 155};
        dragStartX = 0;
        dragStartY = 0;
        dragX = 0;
        dragY = 0;
        dragDeltaX = 0;
        dragDeltaY = 0;
        touchCount = 0;
        touchId = 0;
        releaseX = 0;
        releaseY = 0;
        touching = false;
        dragging = false;
        scaleX = 1.0F;
        scaleY = 1.0F;
        iconIds = new int[]{184, 185, 186, 187, 188, 189};
        iconIndex = 0;
        // menuSprites, menuFlags and menuActions are parallel, with row lengths 4, 2 and 8 that
        // must match across all three. menuAlphas has one row per menu and 20 columns, enough for
        // the longest row of 8.
        menuSprites = new int[][]{{70, 70, 70, 70}, {61, 60}, {65, 66, 64, 67, 69, 68, 62, 63}};
        menuFlags = new int[][]{{0, 0, 0, 0}, {1, 1}, {0, 0, 0, 1, 1, 0, 0, 1}};
        menuDelays = new int[]{1000, 1000, 1000, 1000};
        menuActions = new int[][]{{1, 2, 3, 4}, {301, 302}, {201, 202, 203, 204, 205, 206, 207, 208}};
        menuAlphas = (float[][]) Array.newInstance(float.class, 3, 20);
        menuOpen = false;
        soundIds = new int[]{29, 30, 31, 33, 34, 35};
        soundIndex = 0;
        soundTimer = 0;
        fadeLevel = 0;
        fading = false;
        fadeDuration = 150;
        fadeTimer = 0;
        loading = false;
        firstFrame = true;
        showHud = false;
        showMap = false;
        showHelp = false;
        showStatus = false;
        showResult = false;
        showConfirm = false;
        demoMode = false;
        autoPlay = false;
        skipRequested = false;
        markerCount = 0;
        markers = new Marker[128];
        // Five parallel tables indexed by directionIndex; all must keep eight entries in the same
        // order. The first four pair with diagonal steps (dx and dy both nonzero) and sprite 53,
        // the last four with single-axis steps and sprite 52.
        directionKeys = new int[]{8, 2, 4, 6, 1, 5, 7, 3};
        directionMasks = new int[]{0, 2097152, 4194304, 8388608, 0, 4194304, 8388608, 2097152};
        directionSprites = new int[]{53, 53, 53, 53, 52, 52, 52, 52};
        directionDx = new int[]{-1, 1, 1, -1, 0, 0, -1, 1};
        directionDy = new int[]{-1, -1, 1, 1, -1, 1, 0, 0};
        directionIndex = 0;
        directionTimer = 0;
        currentTarget = null;
        targetX = 0;
        targetY = 0;
        commandIds = new int[]{224, 225, 229, 222, 226, 230};
        extraCommandIds = new int[]{223, 227, 228};
        selectedObject = null;
        selectedId = 0;
        selectedX = 0;
        selectedY = 0;
        panelX = 0;
        panelY = 0;
        panelWidth = 0;
        panelHeight = 0;
        panelState = 0;
        partyObjects = new ObjectData[4];
        saveData = null;
        saveDirty = false;
        saveSlot = -1;
        loadProgress = 0;
        loadStep = 0;
        barWidth = 108;
        barValue = 0;
        barTarget = 0;
        barTimer = 0;
        waveIndex = 0;
        waveTimer = 0;
        enemyCount = 0;
        killCount = 0;
        comboCount = 0;
        comboTimer = 0;
        soundEnabled = true;
        stageIndex = 0;
        stageTimer = 0;
        stageScores = new int[3];
        stageRanks = new int[3];
        itemCounts = new int[10];
        savedStates = new GameStateData[10];
        vibrationEnabled = true;
        tutorialShown = false;
        tutorialActive = false;
        messageTimer = 0;
        messageText = null;
        // effectSprites and each row of effectOffsets have five entries, paired by index.
        effectSprites = new int[]{81, 84, 83, 86, 89};
        effectOffsets = new int[][]{{0, -9, -19, -23, -31}, {0, -9, -19, -23, -31}};
        effectVisible = false;
        // Four points paired by index: two on the vertical line x 140 and two at 67 to either side
        // of it, at x 207 and 73.
        wheelXs = new int[]{140, 207, 140, 73};
        wheelYs = new int[]{102, 164, 218, 164};
        wheelIndex = 0;
        wheelScale = 1.0F;
        wheelAngle = 0;
        wheelSpeed = 0;
        wheelTimer = 0;
        spinX = 0;
        spinY = 0;
        spinTimer = 0;
        // logoOffsetsX and logoOffsetsY are paired by index, with three rows of six entries each.
        logoOffsetsX = new int[][]{{0, -88, 21, 69, -58, 40}, {80, -18, 61, 9, -68, 20}, {30, -88, 21, 69, -58, 80}};
        logoOffsetsY = new int[][]{{8, 57, 80, 108, 129, 169}, {4, 40, 80, 108, 129, 169}, {8, 57, 80, 108, 129, 169}};
        logoShown = false;
        starXs = new int[12];
        starYs = new int[12];
        starsVisible = true;
        shakeX = 0;
        shakeY = 0;
        shakeTimer = 0;
        flashTimer = 0;
        flashColor = 0;
        historyBuffer = new int[64];
        historyIndex = 0;
        historyLength = 0;
        blinkPeriod = 30;
        slotCount = 8;
        slotXs = new int[8];
        slotYs = new int[8];
        slotStates = new int[8];
        rankingScores = new int[40];
        zoom = 1.0F;
        zoomTimer = 0;
        titleY = -40;
        titleTimer = 0;
        titleDone = false;
        titleSkipped = false;
        titleDelay = 30;
        menuCursor = 0;
        menuScroll = 0;
        menuTimer = 0;
        optionIndex = 0;
        optionValue = 0;
        optionTimer = 0;
        optionChanged = false;
        volume = 1.0F;
        cardIds = new int[4];
        cardXs = new int[4];
        cardYs = new int[4];
        cardIndex = 0;
        cardTimer = 0;
        cardState = 0;
        dealCount = 0;
        dealTimer = 0;
        dealIndex = 0;
        bonusScore = 0;
        bonusTimer = 0;
        bonusDelay = 15;
        bonusShown = false;
        // Each entry is a single bit, so each can be tested with & on its own.
        keyMasks = new int[]{1, 8, 2, 32};
        keyIndex = 0;
        keyTimer = 0;
        gaugeValues = new int[4];
        gaugeTargets = new int[4];
        gaugeColors = new int[4];
        trackIndex = 0;
        trackFrame = 0;
        trackTimer = 0;
        trackLength = 0;
        Class intClass = int.class;
        int[][] points = (int[][]) Array.newInstance(intClass, 70, 2);
        // Every curve, loop and entry path holds 26 {x, y} points, and all of them end at (36,
        // 85).
        curvePaths = new int[][][]{{{16, 4}, {21, 3}, {26, 3}, {31, 4}, {35, 7}, {38, 11}, {39, 16}, {37, 21}, {32, 26},
                {27, 30}, {22, 33}, {18, 37}, {15, 40}, {12, 44}, {10, 48}, {8, 51}, {6, 57}, {6, 63}, {7, 69},
                {10, 75}, {15, 78}, {19, 81}, {24, 83}, {29, 83}, {33, 84}, {36, 85}},
                {{17, 4}, {21, 3}, {26, 3}, {31, 4}, {36, 7}, {39, 11}, {39, 16}, {37, 22}, {32, 27}, {27, 31},
                {22, 34}, {18, 38}, {15, 41}, {12, 45}, {10, 48}, {8, 52}, {6, 58}, {6, 64}, {7, 70}, {10, 76},
                {15, 80}, {19, 82}, {24, 83}, {29, 83}, {33, 84}, {36, 85}},
                {{17, 5}, {21, 4}, {26, 4}, {31, 5}, {37, 8}, {40, 11}, {41, 16}, {38, 22}, {34, 27}, {28, 31},
                {23, 34}, {19, 38}, {15, 41}, {11, 45}, {9, 48}, {7, 52}, {5, 58}, {5, 64}, {6, 70}, {10, 76}, {15, 81},
                {19, 82}, {24, 83}, {29, 83}, {33, 84}, {36, 85}},
                {{17, 6}, {21, 5}, {26, 5}, {31, 6}, {38, 9}, {41, 11}, {42, 16}, {40, 22}, {36, 27}, {29, 31},
                {25, 34}, {19, 38}, {15, 41}, {11, 45}, {9, 48}, {6, 52}, {4, 58}, {4, 64}, {5, 70}, {9, 76}, {15, 82},
                {19, 83}, {24, 83}, {29, 83}, {33, 84}, {36, 85}}};
        loopPaths = new int[][][]{{{47, -3}, {47, 3}, {50, 9}, {55, 13}, {60, 15}, {65, 18}, {67, 23}, {66, 29}, {62, 34},
                {56, 36}, {50, 37}, {43, 38}, {37, 39}, {31, 41}, {25, 44}, {19, 48}, {15, 52}, {12, 57}, {10, 62},
                {10, 66}, {12, 72}, {14, 75}, {19, 78}, {24, 81}, {30, 83}, {36, 85}}};
        entryPaths = new int[][][]{{{-112, 104}, {-110, 104}, {-107, 104}, {-102, 104}, {-98, 104}, {-92, 103}, {-86, 103},
                {-80, 103}, {-73, 103}, {-66, 103}, {-59, 103}, {-52, 103}, {-42, 103}, {-34, 103}, {-36, 103},
                {-27, 103}, {-22, 102}, {-15, 100}, {-8, 97}, {-3, 95}, {2, 93}, {10, 90}, {17, 87}, {24, 86}, {30, 85},
                {36, 85}}};
        pathIndex = 0;
        pathStep = 0;
        pathTimer = 0;
        pathDone = false;
        scrollX = 0;
        scrollY = 0;
        scrollSpeed = 0;
        scrollTimer = 0;
        parallaxX = 0;
        parallaxY = 0;
        // sparks and the three 60-by-2 spark tables share the same capacity of 60.
        sparks = new Spark[60];
        sparkSystem = new ParticleSystem();
        // Rises from 0 to 3 and back down, so repeating the six frames never jumps straight from 3
        // to 0.
        pulseFrames = new int[]{0, 1, 2, 3, 2, 1};
        pulseIndex = 0;
        pulseTimer = 0;
        sparkCount = 0;
        sparkPositions = (int[][]) Array.newInstance(intClass, 60, 2);
        sparkVelocities = (int[][]) Array.newInstance(intClass, 60, 2);
        sparkOrigins = (int[][]) Array.newInstance(intClass, 60, 2);
        sparkTimer = 0;
        centerX = 140;
        centerY = 100;
        focusTarget = null;
        focusTimer = 0;
        focusIndex = 0;
        focusRadius = 48;
        // Each new instance replaces the shared static context. It is set just before startApp, so
        // that call sees this instance's context and every field above already initialized.
        AppContext.context = context;
        startApp();
    }

    // -------------------------------------------------------------------------
    // Effect pool
    // -------------------------------------------------------------------------

    /**
     * Empties the pool holding all current effects.
     */
    public static void clearEffects() {
        // Walks the whole capacity, not just the live count, so stale entries at or above
        // effectCount2 are cleared too. effectCount must not exceed effects.length.
        int i = effectCount;
        while (--i >= 0) {
            if (effects[i] != null) {
                effects[i].state = null;
                effects[i].target = null;
            }
            effects[i] = null;
        }
        effectCount2 = 0;
    }

    /**
     * Advances all live effects by one frame and removes those whose ticks
     * and delay have run out.
     */
    public static void updateEffects() {
        int count = effectCount2;
        if (count <= 0) {
            return;
        }

        Effect[] arr = effects;
        for (int i = count - 1; i >= 0; i--) {
            Effect p = arr[i];
            // Ticks count down every frame. Once they reach zero or below, delay counts down
            // instead, and an effect is removed only when both are zero or below. An effect with
            // ticks 1 and delay 2 reaches ticks 0 and delay 1 on its first update, then ticks -1
            // and delay 0, and is removed at the end of that second update.
            int ticks = --p.ticks;

            if (ticks > 0) {
                // Effect dropping from above onto the focus object; it does not age
                if ((p.flags & 0x20000) != 0) {
                    // Undoes the decrement so a dropping effect never runs out while it waits or
                    // falls. Landing sets flags to 0x4000, which clears 0x20000, so the effect
                    // ages normally from the next frame.
                    p.ticks = ++ticks;
                    if (p.velocityY > 0) {
                        // Caps downward acceleration at 48. The motion step below adds accelY to
                        // velocityY each frame.
                        if (p.accelY > 48)
                            p.accelY = 48;
                        // Flag 2 is set once the effect is within 60 of the target height. It is
                        // cleared again when the ticks run out.
                        if (p.posY > p.targetY - 60)
                            p.flags |= 2;

                        if (p.posY > p.targetY) {
                            p.state.mode = 2;
                            p.posY = p.targetY;
                            p.accelY = 0;
                            p.velocityY = 0;
                            p.flags = 0x4000;
                        }
                    } else if (p.posY < p.targetY) {
                        // Not falling and still above the target: restarts the drop 420 above the
                        // focus object's current position with a downward speed of 184, which is
                        // 23 per frame after the >> 3. gameState.focusObject and p.state must be
                        // non-null here.
                        ObjectData focus = gameState.focusObject;
                        p.posX = p.targetX = focus.posX;
                        p.targetY = focus.posY;
                        p.posY = p.targetY - 420;
                        p.accelY = 8;
                        p.velocityY = 184;
                        p.state.mode = 1;
                    }
                }

                if ((p.flags & 0x2008) != 0) {
                    // Effects flagged 0x2008 stretch instead of moving. A negative horizontal
                    // speed grows offsetLeft, and any other speed grows offsetRight, by an eighth
                    // of the speed per frame.
                    if (p.velocityX < 0)
                        p.offsetLeft += p.velocityX >> 3;
                    else
                        p.offsetRight += p.velocityX >> 3;
                } else if ((p.flags & 0x10000) != 0) {
                    // Moves the target point and bounces it off the ground line at 0
                    p.velocityX += p.accelX;
                    // Velocities are in eighths, so >> 3 gives the whole step. The shift rounds
                    // toward negative infinity, so a speed of -1 still moves by -1 while a speed
                    // of 7 moves by 0.
                    p.velocityY += p.accelY;
                    p.targetX += p.velocityX >> 3;
                    p.targetY += p.velocityY >> 3;

                    // The ground line is targetY 0. The bounce reverses the speed and halves it,
                    // truncating toward zero, and the effect stops once the rebound step falls
                    // under 2. A speed of 24 becomes -12, a step of -2, so it keeps going; 12
                    // becomes -6, a step of -1, so ticks drop to 0. With ticks at 0, the removal
                    // pass below can drop the effect this same frame if its delay is already zero
                    // or below.
                    if (p.targetY >= 0) {
                        p.targetY = 0;
                        p.velocityY = -p.velocityY / 2;
                        if (Math.abs(p.velocityY >> 3) < 2)
                            p.ticks = 0;
                    }
                } else {
                    p.velocityX += p.accelX;
                    p.velocityY += p.accelY;
                    p.posX += p.velocityX >> 3;
                    p.posY += p.velocityY >> 3;
                }
            } else {
                p.flags &= ~2;
                p.delay--;
                // With 0x2008 the delay is discarded, so these effects go as soon as their ticks
                // run out unless 0x400 keeps them.
                if ((p.flags & 0x2008) != 0)
                    p.delay = 0;
            }
        }

        // Remove finished effects, keeping the pool compact
        count = effectCount2;
        // Walks down from the top so that shifting later slots over a removed entry only moves
        // entries this pass has already checked.
        for (int i = count - 1; i >= 0; i--) {
            Effect p = arr[i];
            if (p.ticks <= 0 && p.delay <= 0) {
                // Effects with flag 0x400 stay in the pool after running out, and their ticks keep
                // dropping below zero on later frames.
                if ((p.flags & 0x400) != 0)
                    continue;

                // Flag 4 spawns sparks at the effect's final position and depth as it is removed.
                if ((p.flags & 4) != 0)
                    spawnSparks(p.target, p.posX, p.posY, p.depth);

                // Flag 0x80 hands over to the parent effect when this one finishes. With 0x800 on
                // the parent, the parent starts where the child ended instead of at its own
                // position.
                if ((p.flags & 0x80) != 0 && p.parent != null) {
                    Effect parent = p.parent;
                    if ((parent.flags & 0x800) != 0) {
                        parent.posX = p.posX;
                        parent.posY = p.posY;
                    }
                    addEffect(parent);
                }

                // Links are dropped on the removed object as well as on its slot, so a holder
                // still pointing at it does not keep its state, target or parent reachable.
                arr[i].state = null;
                arr[i].target = null;
                arr[i].parent = null;
                arr[i] = null;
                // Moves every later live effect down one slot, keeping live effects packed below
                // effectCount2 in their original order. The bound reads effectCount2 on each step
                // rather than using count, since addEffect above may have changed it.
                for (int j = i; j < effectCount2 - 1; j++) {
                    arr[j] = arr[j + 1];
                    arr[j + 1] = null;
                }
                effectCount2--;
            }
        }
    }

    // -------------------------------------------------------------------------
    // Helper functions
    // -------------------------------------------------------------------------

    /**
     * Drops everything up to and including a {@code %C} tag and the two
     * characters after it.
     */
    public static String stripMarkerPrefix(String str) {
        // Only the first tag is handled. "ab%C12text" gives "text". A tag followed by fewer than
        // two characters, such as "ab%C1", makes substring throw StringIndexOutOfBoundsException,
        // and a null argument throws NullPointerException.
        int idx = str.indexOf("%C");
        if (idx >= 0) {
            return str.substring(idx + 4, str.length());
        }
        return str;
    }

}
