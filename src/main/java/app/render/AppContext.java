package app.render;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.util.Log;
import clock.Clock;
import com.wagame.SpExSangoSPLite.SpExSangoSP;
import core.ButtonSpec;
import core.Canvas;
import core.Font;
import core.Image;
import core.InputState;
import core.Randomizer;
import core.Screen;
import core.Settings;
import core.SoundPlayer;
import data.DownloadEntry;
import download.DownloadState;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import layout.Layout;
import net.TextureBank;
import util.Easing;
import util.MessageTimer;
import util.ScriptUtil;

/**
 * Game renderer holding the shared game state.
 */
public final class AppContext implements GLSurfaceView.Renderer {

    /**
     * The application context for Android system services.
     */
    public static Context context;

    public static byte[] dataBufferA;

    public static GameConfig gameData = new GameConfig();

    public static int frameCounter;

    public static Settings audio = new Settings();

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

    public static Playfield screenTransition = new Playfield();

    /**
     * Random number generator used for game mechanics and particle effects.
     */
    public static Random random = new Random();

    public static int levelCap = 60;

    public static ParticleSystem particleSystem = new ParticleSystem();

    public static ParticleSystem ambientParticles = new ParticleSystem();

    public static ActorState drawBuffer = new ActorState();

    public static int[] stateCounters = new int[10];

    public static int[] introSpeeds = new int[10];

    public static int sceneState = 0;

    public static byte[] cfgBytes = { 1, -1, 3 };

    public static boolean splashFinished = false;

    public static boolean musicEnabled = true;

    /**
     * Single-bit masks for bits 0 to 7.
     */
    public static final int[] bitMasks = { 1, 2, 4, 8, 16, 32, 64, 128 };

    public static byte[] bitFlags = new byte[32];

    public static byte[] scratch = new byte[16];

    public static int noRetreatTimer = 0;

    public static int blockerCount = 0;

    public static int[] blockLeft = new int[8];

    public static int[] blockTop = new int[8];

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
    public static int effectCapacity = 128;

    /**
     * Number of live effects; they occupy the first slots of {@link #effects}.
     */
    public static int effectCount = 0;

    /**
     * Pool of effects.
     */
    public static Effect[] effects = new Effect[128];

    public static int currentLevelRow = 0;

    public static final int colorLight = Canvas.rgb(250, 216, 0);
    public static final int colorDark = Canvas.rgb(179, 44, 0);

    public static int fontSize = 5;

    public static int menuCount = 9;

    public static int menuTimeout = 9;

    public static int[][] hotspots = new int[8][5];

    /**
     * knockbackStepX and knockbackStepY are paired by index, with four entries each.
     */
    public static final byte[] knockbackStepX = { 0, -5, -15, -15 };
    public static final byte[] knockbackStepY = { 15, -15, 20, -20 };

    public static ActorState buttonUp = new ActorState();

    public static ActorState buttonDown = new ActorState();

    public static long lastConnectionTime = 0L;
    public int cursorX;
    public int scrollOffset;
    public AdManager session;
    public TextureBank wallet;
    public Font font;
    public Font smallFont;
    public SpExSangoSP app;
    public int viewWidth;
    public ProgressDialog progressDialog;
    public int state = 1;
    public boolean networkConnected = false;
    public final int messageCellSize;
    public ColorFilter[] colorFilters;
    public Listener listener;
    public String title;
    public String dialogMessage;
    public byte mode;
    public int tick;
    public int subTick;
    public boolean holding;
    public int pressX;
    public int pressY;
    public float[] buttonScales;
    public final int[] markerXs;
    public final int[] markerYs;
    public int dragStartX;
    public int trailHeadStyle;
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
    public int[] helpPageSprites;
    public int iconIndex;
    public final int[][] goldShopSprites;
    public final int[][] goldShopFlags;
    public int[] goldPackAmounts;
    public final int[][] goldShopItemIds;
    public float[][] goldShopPrices;
    public boolean menuOpen;
    public final int[] keyCodes;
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
    public Slot[] sprites;
    public final int[] directionKeys;
    public final int[] directionMasks;
    public final int[] directionSprites;
    public final int[] directionDx;
    public final int[] directionDy;
    public int directionIndex;
    public int directionTimer;
    public ObjectData currentTarget;
    public int targetX;
    public int targetY;
    public final int[] animIndices;
    public final int[] buttonIds;
    public ObjectData selectedObject;
    public int selectedId;
    public int selectedX;
    public int selectedY;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int panelState;
    public ObjectData[] talkingObjects;
    public byte[] saveData;
    public boolean saveDirty;
    public int saveSlot;
    public int loadProgress;
    public int loadStep;
    public final int messageBoxHeight;
    public int barValue;
    public int barTarget;
    public int barTimer;
    public int waveIndex;
    public int waveTimer;
    public int enemyCount;
    public int killCount;
    public int messageFlags;
    public int townMenuScroll;
    public boolean soundEnabled;
    public int stageIndex;
    public int stageTimer;
    public int[] stageScores;
    public int[] stageRanks;
    public int[] itemCounts;
    public GameStateData[] slots;
    public boolean vibrationEnabled;
    public boolean tutorialShown;
    public boolean tutorialActive;
    public int messageTimer;
    public String messageText;
    public final int[] titleMenuSprites;
    public final int[][] titleMenuOffsetsX;
    public boolean effectVisible;
    public final int[] slotXs;
    public final int[] slotYs;
    public int wheelIndex;
    public float wheelScale;
    public int wheelAngle;
    public int wheelSpeed;
    public int wheelTimer;
    public int spinX;
    public int spinY;
    public int spinTimer;
    public final int[][] patternX;
    public final int[][] patternY;
    public boolean logoShown;
    public int[] pointsX;
    public int[] pointsY;
    public boolean starsVisible;
    public int shakeX;
    public int shakeY;
    public int adCooldownTimer;
    public int flashTimer;
    public int flashColor;
    public int[] historyBuffer;
    public int historyIndex;
    public int historyLength;
    public int blinkPeriod;
    public int slotCount;
    public int[] skillSlotLocked;
    public int[] skillSlotTypes;
    public int[] skillSlotCosts;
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
    public int[] cloudX;
    public int[] cloudY;
    public int[] cloudSpeed;
    public int cardIndex;
    public int cardTimer;
    public int cardState;
    public int dealCount;
    public int dealTimer;
    public int dealIndex;
    public int goldShopPressedKey;
    public int bonusTimer;
    public int bonusDelay;
    public boolean bonusShown;
    public final int[] equipTabMasks;
    public int keyIndex;
    public int keyTimer;
    public int[] gaugeValues;
    public int[] gaugeTargets;
    public int[] gaugeColors;
    public int trackIndex;
    public int trackFrame;
    public int trackTimer;
    public int trackLength;
    public int[][][] idleFrames;
    public int[][][] glideFrames;
    public int[][][] hitFrames;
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
    public PathMover[] trailMovers;
    public ParticleSystem worldParticles;
    public final int[] idleFrameOrder;
    public int pulseIndex;
    public int pulseTimer;
    public int sparkCount;
    public int[][] trailRestPoints;
    public int[][] endPoints;
    public int[][] trailPoints;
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
        messageCellSize = 18;
        colorFilters = new ColorFilter[20];
        listener = new Listener(this);
        title = null;
        dialogMessage = null;
        mode = 3;
        tick = 0;
        subTick = 0;
        holding = false;
        pressX = 0;
        pressY = 0;
        buttonScales = new float[]{1.0F, 1.0F};
        // markerXs and markerYs pair up into four points: two columns at x 156 and 282, and two
        // rows at y 71 and 155.
        markerXs = new int[]{156, 282, 156, 282};
        markerYs = new int[]{71, 71, 155, 155};
        dragStartX = 0;
        trailHeadStyle = 0;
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
        helpPageSprites = new int[]{184, 185, 186, 187, 188, 189};
        iconIndex = 0;
        // goldShopSprites, goldShopFlags and goldShopItemIds are parallel, with row lengths 4, 2 and 8 that
        // must match across all three. goldShopPrices has one row per tab and 20 columns, enough for
        // the longest row of 8.
        goldShopSprites = new int[][]{{70, 70, 70, 70}, {61, 60}, {65, 66, 64, 67, 69, 68, 62, 63}};
        goldShopFlags = new int[][]{{0, 0, 0, 0}, {1, 1}, {0, 0, 0, 1, 1, 0, 0, 1}};
        goldPackAmounts = new int[]{1000, 1000, 1000, 1000};
        goldShopItemIds = new int[][]{{1, 2, 3, 4}, {301, 302}, {201, 202, 203, 204, 205, 206, 207, 208}};
        goldShopPrices = new float[3][20];
        menuOpen = false;
        keyCodes = new int[]{29, 30, 31, 33, 34, 35};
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
        sprites = new Slot[128];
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
        animIndices = new int[]{224, 225, 229, 222, 226, 230};
        buttonIds = new int[]{223, 227, 228};
        selectedObject = null;
        selectedId = 0;
        selectedX = 0;
        selectedY = 0;
        panelX = 0;
        panelY = 0;
        panelWidth = 0;
        panelHeight = 0;
        panelState = 0;
        talkingObjects = new ObjectData[4];
        saveData = null;
        saveDirty = false;
        saveSlot = -1;
        loadProgress = 0;
        loadStep = 0;
        messageBoxHeight = 108;
        barValue = 0;
        barTarget = 0;
        barTimer = 0;
        waveIndex = 0;
        waveTimer = 0;
        enemyCount = 0;
        killCount = 0;
        messageFlags = 0;
        townMenuScroll = 0;
        soundEnabled = true;
        stageIndex = 0;
        stageTimer = 0;
        stageScores = new int[3];
        stageRanks = new int[3];
        itemCounts = new int[10];
        slots = new GameStateData[10];
        vibrationEnabled = true;
        tutorialShown = false;
        tutorialActive = false;
        messageTimer = 0;
        messageText = null;
        // titleMenuSprites and each row of titleMenuOffsetsX have five entries, paired by index.
        titleMenuSprites = new int[]{81, 84, 83, 86, 89};
        titleMenuOffsetsX = new int[][]{{0, -9, -19, -23, -31}, {0, -9, -19, -23, -31}};
        effectVisible = false;
        // Four points paired by index: two on the vertical line x 140 and two at 67 to either side
        // of it, at x 207 and 73.
        slotXs = new int[]{140, 207, 140, 73};
        slotYs = new int[]{102, 164, 218, 164};
        wheelIndex = 0;
        wheelScale = 1.0F;
        wheelAngle = 0;
        wheelSpeed = 0;
        wheelTimer = 0;
        spinX = 0;
        spinY = 0;
        spinTimer = 0;
        // patternX and patternY are paired by index, with three rows of six entries each.
        patternX = new int[][]{{0, -88, 21, 69, -58, 40}, {80, -18, 61, 9, -68, 20}, {30, -88, 21, 69, -58, 80}};
        patternY = new int[][]{{8, 57, 80, 108, 129, 169}, {4, 40, 80, 108, 129, 169}, {8, 57, 80, 108, 129, 169}};
        logoShown = false;
        pointsX = new int[12];
        pointsY = new int[12];
        starsVisible = true;
        shakeX = 0;
        shakeY = 0;
        adCooldownTimer = 0;
        flashTimer = 0;
        flashColor = 0;
        historyBuffer = new int[64];
        historyIndex = 0;
        historyLength = 0;
        blinkPeriod = 30;
        slotCount = 8;
        skillSlotLocked = new int[8];
        skillSlotTypes = new int[8];
        skillSlotCosts = new int[8];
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
        cloudX = new int[4];
        cloudY = new int[4];
        cloudSpeed = new int[4];
        cardIndex = 0;
        cardTimer = 0;
        cardState = 0;
        dealCount = 0;
        dealTimer = 0;
        dealIndex = 0;
        goldShopPressedKey = 0;
        bonusTimer = 0;
        bonusDelay = 15;
        bonusShown = false;
        // Each entry is a single bit, so each can be tested with & on its own.
        equipTabMasks = new int[]{1, 8, 2, 32};
        keyIndex = 0;
        keyTimer = 0;
        gaugeValues = new int[4];
        gaugeTargets = new int[4];
        gaugeColors = new int[4];
        trackIndex = 0;
        trackFrame = 0;
        trackTimer = 0;
        trackLength = 0;
        // Every curve, loop and entry path holds 26 {x, y} points, and all of them end at (36,
        // 85).
        idleFrames = new int[][][]{{{16, 4}, {21, 3}, {26, 3}, {31, 4}, {35, 7}, {38, 11}, {39, 16}, {37, 21}, {32, 26},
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
        glideFrames = new int[][][]{{{47, -3}, {47, 3}, {50, 9}, {55, 13}, {60, 15}, {65, 18}, {67, 23}, {66, 29}, {62, 34},
                {56, 36}, {50, 37}, {43, 38}, {37, 39}, {31, 41}, {25, 44}, {19, 48}, {15, 52}, {12, 57}, {10, 62},
                {10, 66}, {12, 72}, {14, 75}, {19, 78}, {24, 81}, {30, 83}, {36, 85}}};
        hitFrames = new int[][][]{{{-112, 104}, {-110, 104}, {-107, 104}, {-102, 104}, {-98, 104}, {-92, 103}, {-86, 103},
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
        // trailMovers and the three 60-by-2 point tables share the same capacity of 60.
        trailMovers = new PathMover[60];
        worldParticles = new ParticleSystem();
        // Rises from 0 to 3 and back down, so repeating the six frames never jumps straight from 3
        // to 0.
        idleFrameOrder = new int[]{0, 1, 2, 3, 2, 1};
        pulseIndex = 0;
        pulseTimer = 0;
        sparkCount = 0;
        trailRestPoints = new int[60][2];
        endPoints = new int[60][2];
        trailPoints = new int[60][2];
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
        // effectCount are cleared too. effectCapacity must not exceed effects.length.
        int i = effectCapacity;
        while (--i >= 0) {
            if (effects[i] != null) {
                effects[i].sprite = null;
                effects[i].owner = null;
            }
            effects[i] = null;
        }
        effectCount = 0;
    }

    /**
     * Advances all live effects by one frame and removes those whose ticks
     * and delay have run out.
     */
    public static void updateEffects() {
        int count = effectCount;
        if (count <= 0) {
            return;
        }

        for (int i = count - 1; i >= 0; i--) {
            Effect p = effects[i];
            // Ticks count down every frame. Once they reach zero or below, delay counts down
            // instead, and an effect is removed only when both are zero or below. An effect with
            // ticks 1 and delay 2 reaches ticks 0 and delay 1 on its first update, then ticks -1
            // and delay 0, and is removed at the end of that second update.
            int ticks = --p.frames;

            if (ticks > 0) {
                // Effect dropping from above onto the focus object; it does not age
                if ((p.flags & 0x20000) != 0) {
                    // Undoes the decrement so a dropping effect never runs out while it waits or
                    // falls. Landing sets flags to 0x4000, which clears 0x20000, so the effect
                    // ages normally from the next frame.
                    p.frames = ++ticks;
                    if (p.velocityY > 0) {
                        // Caps downward acceleration at 48. The motion step below adds accelY to
                        // velocityY each frame.
                        if (p.accelY > 48)
                            p.accelY = 48;
                        // Flag 2 is set once the effect is within 60 of the target height. It is
                        // cleared again when the ticks run out.
                        if (p.y > p.offsetY - 60)
                            p.flags |= 2;

                        if (p.y > p.offsetY) {
                            p.sprite.frame = 2;
                            p.y = p.offsetY;
                            p.accelY = 0;
                            p.velocityY = 0;
                            p.flags = 0x4000;
                        }
                    } else if (p.y < p.offsetY) {
                        // Not falling and still above the target: restarts the drop 420 above the
                        // focus object's current position with a downward speed of 184, which is
                        // 23 per frame after the >> 3. gameState.focusObject and p.sprite must be
                        // non-null here.
                        ObjectData focus = gameState.focusObject;
                        p.x = p.offsetX = focus.x;
                        p.offsetY = focus.y;
                        p.y = p.offsetY - 420;
                        p.accelY = 8;
                        p.velocityY = 184;
                        p.sprite.frame = 1;
                    }
                }

                if ((p.flags & 0x2008) != 0) {
                    // Effects flagged 0x2008 stretch instead of moving. A negative horizontal
                    // speed grows boundLeft, and any other speed grows boundRight, by an eighth
                    // of the speed per frame.
                    if (p.velocityX < 0)
                        p.boundLeft += p.velocityX >> 3;
                    else
                        p.boundRight += p.velocityX >> 3;
                } else if ((p.flags & 0x10000) != 0) {
                    // Moves the target point and bounces it off the ground line at 0
                    p.velocityX += p.accelX;
                    // Velocities are in eighths, so >> 3 gives the whole step. The shift rounds
                    // toward negative infinity, so a speed of -1 still moves by -1 while a speed
                    // of 7 moves by 0.
                    p.velocityY += p.accelY;
                    p.offsetX += p.velocityX >> 3;
                    p.offsetY += p.velocityY >> 3;

                    // The ground line is offsetY 0. The bounce reverses the speed and halves it,
                    // truncating toward zero, and the effect stops once the rebound step falls
                    // under 2. A speed of 24 becomes -12, a step of -2, so it keeps going; 12
                    // becomes -6, a step of -1, so ticks drop to 0. With ticks at 0, the removal
                    // pass below can drop the effect this same frame if its delay is already zero
                    // or below.
                    if (p.offsetY >= 0) {
                        p.offsetY = 0;
                        p.velocityY = -p.velocityY / 2;
                        if (Math.abs(p.velocityY >> 3) < 2)
                            p.frames = 0;
                    }
                } else {
                    p.velocityX += p.accelX;
                    p.velocityY += p.accelY;
                    p.x += p.velocityX >> 3;
                    p.y += p.velocityY >> 3;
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
        count = effectCount;
        // Walks down from the top so that shifting later slots over a removed entry only moves
        // entries this pass has already checked.
        for (int i = count - 1; i >= 0; i--) {
            Effect p = effects[i];
            if (p.frames <= 0 && p.delay <= 0) {
                // Effects with flag 0x400 stay in the pool after running out, and their ticks keep
                // dropping below zero on later frames.
                if ((p.flags & 0x400) != 0)
                    continue;

                // Flag 4 spawns sparks at the effect's final position and depth as it is removed.
                if ((p.flags & 4) != 0)
                    spawnSparks(p.owner, p.x, p.y, p.power);

                // Flag 0x80 hands over to the parent effect when this one finishes. With 0x800 on
                // the parent, the parent starts where the child ended instead of at its own
                // position.
                if ((p.flags & 0x80) != 0 && p.parent != null) {
                    Effect parent = p.parent;
                    if ((parent.flags & 0x800) != 0) {
                        parent.x = p.x;
                        parent.y = p.y;
                    }
                    addEffect(parent);
                }

                // Links are dropped on the removed object as well as on its slot, so a holder
                // still pointing at it does not keep its state, target or parent reachable.
                effects[i].sprite = null;
                effects[i].owner = null;
                effects[i].parent = null;
                effects[i] = null;
                // Moves every later live effect down one slot, keeping live effects packed below
                // effectCount in their original order. The bound reads effectCount on each step
                // rather than using count, since addEffect above may have changed it.
                for (int j = i; j < effectCount - 1; j++) {
                    effects[j] = effects[j + 1];
                    effects[j + 1] = null;
                }
                effectCount--;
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

    public static int cameraLeft;
    public static int cameraRight;
    public static int menuIndex;
    public int player;
    public int targetCameraX;
    public int targetCameraY;
    public int goldShopTab;
    public int pagedScreenStep;
    public int currentPage;
    public int pageCount;
    public int previousTouchX;
    public int currentTouchX;
    public int touchReleased;
    public boolean pageSettled;
    public float startButtonScale = 1;
    public int helpPageScroll;
    public boolean actorScriptsEnabled;
    public boolean reducedMenu;
    public boolean playControlsActive;
    public ObjectData focusSprite;
    public int cameraX;
    public int cameraY;
    public int cameraStepsLeft;
    public int endingTextWidth;
    public int endingStep;
    public int endingTextY;
    public int endingLineCount;
    public boolean bonusLocked;
    public boolean curveReady;
    public int townMenuState;
    public int townMenuRows;
    public int townMenuCursor;
    public boolean startingNewGame;
    public float choicePressScale;
    public boolean allowAll;
    public int equipMenuStep;
    public int selectedIndex;
    public int[] choiceIndex = new int[4];
    public int[] pageIndex = new int[4];
    public int selectedChoice;
    public int jumpC;

    /**
     * Rebuilds the running state from save slot 0 when fresh is false, or from a reset when it is
     * true, then clears the combo counters and re-adds the result buttons. startingNewGame equals fresh
     * only while the load or reset calls run, and it is always false on return.
     */
    public final void reloadState(boolean fresh) {
        releaseImages(false);

        reducedMenu = true;

        startingNewGame = fresh;

        gameState.statn0 = 0;

        if (!fresh) {
            loadGame();

            GameStateData s = slots[0];
            // The attribute copy after loadObjectSet(0) dereferences gameState.player, so loadObjectSet must
            // leave a non-null object there. Setting it to null here drops the reference from the
            // previous session.
            gameState.player = null;
            currentLevelRow = s.scenario;
            gameState.stage = s.stage;
            gameState.area = s.area;
            gameState.lives = s.lives;
            gameState.soldiers = s.soldiers;
            gameState.morale = s.morale;
            gameState.savedHealth = s.savedHealth;
            gameState.savedMaxHealth = s.savedMaxHealth;
            gameState.savedEnergy = s.savedEnergy;
            gameState.savedMaxEnergy = s.savedMaxEnergy;
            gameState.savedSpeed = s.savedSpeed;
            gameState.savedMagic = s.savedMagic;
            gameState.savedMaxMagic = s.savedMaxMagic;
            gameState.level = s.level;
            gameState.savedRideState = s.savedRideState;
            gameState.savedRideType = s.savedRideType;
            gameState.savedRideStyle = s.savedRideStyle;
            gameState.killCount = s.killCount;
            gameState.partyLeader = s.partyLeader;
            gameState.damageCount = s.damageCount;
            gameState.savedExtraFlags = s.savedExtraFlags;
            gameState.bgmVolume = s.bgmVolume;
            gameState.gold = s.gold;
            gameState.statA_low0 = s.statA_low0;
            gameState.experience = s.experience;
            gameState.remainingTime = s.remainingTime;
            gameState.savedStatusFlags = s.savedStatusFlags;
            gameState.loseCount = s.loseCount;
            gameState.healthLevel = s.healthLevel;
            gameState.mana = s.mana;
            gameState.manaLevel = s.manaLevel;
            gameState.power = s.power;
            gameState.clearCount = s.clearCount;
            gameState.defense = s.defense;

            // The table is copied cell by cell, so s.inventory needs at least 99 rows of 4 entries,
            // and gameState.inventory keeps its own rows.
            for (int i = 0; i < 99; i++) {
                for (int j = 0; j < 4; j++) {
                    gameState.inventory[i][j] = s.inventory[i][j];
                }
            }

            gameState.itemCount = s.itemCount;
            gameState.equipCount = s.equipCount;
            gameState.eventFlags = s.eventFlags;

            // Only the first 8 entries of each of these arrays are restored.
            for (int i = 0; i < 8; i++) {
                gameState.accessorySlots[i] = s.accessorySlots[i];
                gameState.accessoryItems[i] = s.accessoryItems[i];
            }

            for (int i = 0; i < 8; i++) {
                gameState.skillSlots[i] = s.skillSlots[i];
                gameState.skillItems[i] = s.skillItems[i];
            }

            gameState.accessorySlotCount = s.accessorySlotCount;
            gameState.skillSlotCount = s.skillSlotCount;
            gameState.equipCursor = s.equipCursor;
            gameState.skillCursor = s.skillCursor;
            gameState.maxCombo = s.maxCombo;

            // The loop bounds come from the destination arrays, so s.playClock and s.buffer must be at
            // least as long as gameState.playClock and bitFlags.
            for (int i = 0; i < gameState.playClock.length; i++) {
                gameState.playClock[i] = s.playClock[i];
            }
            for (int i = 0; i < bitFlags.length; i++) {
                bitFlags[i] = s.buffer[i];
            }

            releaseAllObjects();
            loadObjectSet(0);

            ObjectData player = gameState.player;
            player.maxHp = gameState.savedMaxHealth;
            player.hp = gameState.savedHealth;
            player.attack = gameState.savedEnergy;
            player.defense = gameState.savedMaxEnergy;
            player.speed = gameState.savedSpeed;
            player.buffFlags = gameState.savedStatusFlags;
            player.meter = gameState.savedMagic;
            player.meterMax = gameState.savedMaxMagic;
            player.level = gameState.savedLevel;
            player.experience = gameState.savedExperience;
            player.itemCount = gameState.savedRideState;
            player.rideType = gameState.savedRideType;
            player.heldKind = gameState.savedRideStyle;
            player.statusFlags = gameState.savedExtraFlags;

            // Bit 0x10 of savedStatusFlags, restored above and also copied into buffFlags, re-applies
            // item use 2 through toggleRide.
            if ((gameState.savedStatusFlags & 0x10) != 0) {
                toggleRide(gameState.player, 2);
            }
        }

        if (fresh) {
            resetForNewGame();
            bonusLocked = true;
            // Slot 0 is overwritten with the reset state, so a later non-fresh reload starts from
            // it.
            saveSlot(0);
        }

        // This runs on both paths. The mask 0xdfffffe clears bit 0, bit 25 and bits 28 to 31 of
        // statusFlags and keeps every other bit.
        gameState.player.statusFlags &= 0xdfffffe;
        startingNewGame = false;

        townMenuState = 0;
        townMenuScroll = 0;
        townMenuRows = 0;
        townMenuCursor = 0;
        demoMode = false;

        addTownMenuButtons();

        // Items 301 and 302 in the wallet each activate the sprite with the same id.
        if (wallet.getCount(301) > 0) {
            activateSprite(301);
        }

        if (wallet.getCount(302) > 0) {
            activateSprite(302);
        }
    }

    /**
     * Returns true for the first of the six keys found released this frame, and keys later in the
     * list are then not checked. A press only plays sound 30. townMenuCursor holds the list index of
     * the last key seen, from 0 to 5.
     */
    public final boolean handleTownMenuKeys() {
        final int[] keys = {7, 8, 9, 10, 11, 13};

        boolean hit = false;
        for (int i = 0; i < keys.length; i++) {
            if (keyState.isPressed(keys[i])) {
                townMenuCursor = i;
                soundPlayer.play(30, false);
            }
            if (keyState.released(keys[i])) {
                townMenuCursor = i;
                soundPlayer.play(31, false);
                hit = true;
                break;
            }
        }

        return hit;
    }

    /**
     * Draws an actor at screen position (x, y). Ids 768..999 come from the 1.obj cache. Every
     * other id first draws the slot sprites attached to the actor and then its child. After that,
     * ids 1001..2047 go to BinderHelper.drawChrOffsetY, and the rest, including 1000, go to
     * SpriteCache.loadSprite.
     */
    public final void drawActor(ActorState actor, int x, int y, int flags) {
        if (actor == null) {
            return;
        }

        int mode = actor.mode;

        // Images 768..999 are read straight from 1.obj and cached at slot + 3500.
        if (actor.imageId >= 768 && actor.imageId < 1000) {
            Image image = null;

            int index = actor.imageId - 768;
            // index runs from 0 to 231. Id 768 gives 0 and draws nothing.
            if (index > 0) {
                image = SpriteCache.spriteSlots[index + 3500];
                if (image == null) {
                    if (SpriteCache.objImageBytes == null) {
                        SpriteCache.objImageBytes = InputState.loadFile("1.obj");
                    }

                    int size = 0;
                    // The file starts with a table of 4-byte offsets, one per index. A value of -1
                    // marks an absent image and leaves the cache slot null, so the lookup repeats
                    // on every later draw.
                    int offset = InputState.readInt(index * 4, SpriteCache.objImageBytes);
                    if (offset == -1) {
                        SpriteCache.spriteSlots[index] = null;
                    } else {
                        // Offsets count from byte 1024, and each image is preceded by its 4-byte
                        // size. A table value of 200 reads the size at 1224 and the data from
                        // 1228.
                        offset += 1024;

                        size = InputState.readInt(offset, SpriteCache.objImageBytes);

                        SpriteCache.spriteSlots[index + 3500] = new Image(SpriteCache.objImageBytes, offset + 4, size, false);
                    }
                    image = SpriteCache.spriteSlots[index + 3500];
                }
            }
            if (curveReady) {
                canvas.setTint(0xff, 150, 150, 150);
            }

            if (image != null) {
                canvas.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), x + actor.offsetX, y + actor.offsetY, actor.mode);
            }

            // This clears every canvas flag, not only the colour set above.
            if (curveReady) {
                canvas.flags = 0;
            }
        } else {
            int originX = -camera.scrollX;
            int originY = -camera.scrollY;
            Slot slot;
            ActorState attached;

            // All 128 slots are scanned, so sprites must hold at least 128 entries. Attached
            // sprites are drawn before the actor itself. Their position is the world position
            // minus the camera scroll, not an offset from (x, y).
            for (int slotIndex = 128 - 1; slotIndex >= 0; --slotIndex) {
                slot = sprites[slotIndex];

                if (slot == null || slot.primary != actor) {
                    continue;
                }

                int slotX = slot.x + originX;
                int slotY = slot.y + originY;

                attached = slot.secondary;
                attached.flags = 0;

                if ((slot.flags & 1) != 0) {
                    // The tint follows the slot index. Index 0 gives alpha 200 and 120 for the
                    // other two channels. Index 3 gives 230 and 60. Index 6 gives 255 (clamped
                    // from 260) and 10 (clamped from 0). The index must also be valid for
                    // colorFilters.
                    int alpha = 200 + (slot.index * 10);
                    if (alpha > 255) {
                        alpha = 255;
                    }

                    int g = 120 - slot.index * 20;
                    if (g <= 0) {
                        g = 10;
                    }

                    int b = 120 - slot.index * 20;
                    if (b <= 0) {
                        b = 10;
                    }

                    // Bit 0x10 is set only around this one nested draw and is cleared afterwards,
                    // so the tint does not carry onto later draws.
                    canvas.flags |= 0x10;
                    canvas.tintColor = alpha << 24 | g << 16 | b << 8 | 0xff;
                    ColorFilter filter = colorFilters[slot.index];

                    drawActor(attached, slotX, slotY, 0);

                    canvas.flags &= ~0x10;
                } else {
                    drawActor(attached, slotX, slotY, 0);
                }
            }

            if (actor.child != null) {
                drawActor(actor.child, actor.child.childX + x, y + actor.child.childY, flags);
            }

            if (actor.imageId > 1000 && actor.imageId < 2048) {
                // The chr sheet is flags * 3 + (imageId - 1000). For example, flags 1 with id
                // 1005 gives 8.
                BinderHelper.drawChrOffsetY(y, actor.offsetY, imageBank, flags * 3 + (actor.imageId - 1000), actor.layer, x + actor.offsetX, mode);
            } else {
                int drawFlags = actor.mode;
                // The scale and transform flags are OR-ed into the canvas and are not cleared in
                // this method. pivotMode 1 also sets 0x4000 and pivots on the actor's screen
                // position.
                if ((drawFlags & 0x100000) != 0) {
                    if (actor.pivotMode == 1) {
                        canvas.rotation = actor.angle;
                        canvas.pivotX = actor.offsetX + x;
                        canvas.pivotY = y + actor.offsetY;
                        canvas.flags |= 0x100000 | 0x4000;
                    } else {
                        canvas.rotation = actor.angle;
                        canvas.flags |= 0x100000;
                    }
                }

                if ((drawFlags & 0x1000) != 0) {
                    if (actor.pivotMode == 1) {
                        canvas.scale(actor.scaleX, actor.scaleY, actor.offsetX + x, y + actor.offsetY);
                    } else {
                        canvas.scale(actor.scaleX, actor.scaleY);
                    }
                }

                // Any bit within 0xf0 turns on tinting with the actor's own colour.
                if ((actor.mode & 0xf0) != 0) {
                    canvas.flags |= 0x10;
                    canvas.tintColor = actor.color;
                }

                int imageId = actor.imageId;
                short tile = actor.layer;
                short tileWidth = actor.width;
                short tileHeight = actor.height;
                int drawX = actor.offsetX + x;
                int drawY = y + actor.offsetY;

                Image image = SpriteCache.loadSprite(imageId, true);
                SpriteCache.painter.drawTile(image, tile, tileWidth, tileHeight, drawX, drawY, mode);

            }

            {
                // A pending sound plays only while x lies within cameraLeft..cameraRight
                // inclusive. It is then zeroed so it plays once, and an off-screen actor keeps it
                // until it is drawn on screen.
                if (x >= cameraLeft && x <= cameraRight) {
                    if (actor.soundId > 0) {
                        soundPlayer.play(actor.soundId, false);
                        actor.soundId = 0;
                    }
                }
            }
        }
    }

    public final void openGoldShop() {
        goldShopPressedKey = 0;
        releaseImages(false);

        pagedScreenStep = 0;
        currentPage = 0;

        listener.sendEmptyMessage(8);

        // goldShopPrices[0] needs at least 4 entries and goldShopPrices[2] at least 8.
        for (int i = 0; i < 4; i++) {
            goldShopPrices[0][i] = 0;
        }

        goldShopPrices[1][0] = 100000;
        goldShopPrices[1][1] = 100000;

        goldShopPrices[2][0] = 50000;
        goldShopPrices[2][1] = 250000;
        goldShopPrices[2][2] = 500000;
        goldShopPrices[2][3] = 300000;
        goldShopPrices[2][4] = 400000;
        goldShopPrices[2][5] = 300000;
        goldShopPrices[2][6] = 250000;
        goldShopPrices[2][7] = 800000;

        {
            // Preloads sprite ids 316 to 329 before the level loads.
            for (int i = 60; i <= 73; i++) {
                SpriteCache.load(i + 256);
            }
        }

        loadGoldShopTab(0);
        listener.sendEmptyMessage(11);

        helpPageScroll = 0;
        startButtonScale = 1;
        zoom = 1;

        touchReleased = 0;

        currentTouchX = 0;
        previousTouchX = 0;

        pageSettled = true;
        actorScriptsEnabled = false;
    }

    /**
     * Key 7 selects action 0 and key 8 selects action 1. If both are down, 8 wins because it is
     * checked last. choicePressScale is 1.2 on press and returns to 1 on release, and only a release
     * returns true.
     */
    public final boolean handleChoiceKeys() {
        if (keyState.held(7)) {
            selectedChoice = 0;
        }

        if (keyState.held(8)) {
            selectedChoice = 1;
        }

        if (keyState.isPressed(7) || keyState.isPressed(8)) {
            soundPlayer.play(30, false);
            choicePressScale = 1.2f;
        }

        if (keyState.released(7) || keyState.released(8)) {
            choicePressScale = 1;
            soundPlayer.play(31, false);
            return true;
        } else {
            return false;
        }
    }

    public final void startEnding() {
        endingStep = 10;
        endingTextY = 0;
        stateCounters[1] = 0;
        stateCounters[0] = 0;

        soundPlayer.play(6, true, false);

        font.style = 3;

        font.shadowColor = colorDark;

        // A screen width of 480 gives 460.
        endingTextWidth = Canvas.width - 20;
        endingLineCount = GameConfig.countSegments(GameConfig.prefix);

        addTouchRegions();
    }

    public final void drawEffects(int scrollX, int scrollY) {
        Effect fx;

        int x = scrollX - camera.scrollX;
        int y = scrollY - camera.scrollY;
        int drawX = 0;
        int drawY = 0;
        int savedFrame = 0;

        ActorState sprite;

        // The walk goes from the last index down. An effect spawned during the walk lands at
        // effectCount - 1, above the current index, so it is first drawn on the next pass. The
        // offset writes after spawnEffect rely on that slot.
        for (int startIndex = effectCount - 1; startIndex >= 0; --startIndex) {
            fx = effects[startIndex];
            if (fx == null) {
                continue;
            }

            {
                // Bit 1 ties the effect to its target. With bit 0x10000 set, the number is drawn
                // above the top of the target's sprite and nothing else runs. A null target draws
                // the number at (0, 0).
                if ((fx.flags & 1) != 0) {
                    if ((fx.flags & 0x10000) != 0) {
                        ObjectData owner = fx.owner;
                        drawX = 0;
                        drawY = 0;
                        if (owner != null) {
                            drawX = x + owner.x;
                            drawX += fx.offsetX;

                            drawY = y + (owner.y - owner.sprite.height);
                            drawY += fx.offsetY;
                        }
                        drawNumberCentered(drawX, drawY, fx.value, 5, 8);

                        continue;
                    }

                    ObjectData owner = fx.owner;
                    if (owner != null) {
                        // The tracked position is stored back, so fx.x and fx.y follow the target
                        // every frame.
                        fx.x = owner.x + fx.offsetX;
                        fx.y = owner.y + fx.offsetY;
                    }
                }

                // Screen-space effects ignore the camera scroll.
                if ((fx.flags & 0x1000) != 0) {
                    drawX = fx.x;
                    drawY = fx.y;
                } else {
                    drawX = x + fx.x;
                    drawY = y + fx.y;
                }

                if ((fx.flags & 0x10000) != 0) {
                    drawNumberCentered(drawX, drawY, fx.value, 5, 8);
                } else {
                    ActorState s = fx.sprite;

                    // Script progress is kept in the effect as bytes and passes through the shared
                    // scratchActor. It is written back only when state bit 2 is set, and values
                    // outside the byte range are truncated.
                    ScriptPlayer.scratchActor.hitLeft = fx.boundLeft;
                    ScriptPlayer.scratchActor.hitTop = fx.boundTop;
                    ScriptPlayer.scratchActor.hitRight = fx.boundRight;
                    ScriptPlayer.scratchActor.hitBottom = fx.boundBottom;

                    ScriptPlayer.execute(s, ScriptPlayer.scratchActor);

                    if ((s.flags & 2) != 0) {
                        fx.boundLeft = (byte) ScriptPlayer.scratchActor.hitLeft;
                        fx.boundTop = (byte) ScriptPlayer.scratchActor.hitTop;
                        fx.boundRight = (byte) ScriptPlayer.scratchActor.hitRight;
                        fx.boundBottom = (byte) ScriptPlayer.scratchActor.hitBottom;
                    }

                    if ((fx.sprite.flags & 0x1800) != 0) {
                        queueCopy(fx.sprite, fx.x, fx.y);
                    }

                    // Bit 0x10 is consumed once: it is cleared, then effect 147 is spawned with
                    // offset (8, 2).
                    if ((fx.sprite.flags & 0x10) != 0) {
                        fx.sprite.flags &= ~0x10;
                        spawnEffect(null, 147, 0, 0, fx.x, fx.y);
                        effects[effectCount - 1].offsetX = 8;
                        effects[effectCount - 1].offsetY = 2;
                    }
                    if ((fx.flags & 0x200) != 0) {
                        if (Canvas.effectsEnabled) {
                            // The shadow scale depends on the distance from baseY, capped at 40. A
                            // distance of 0 gives 1.0, 20 gives 0.8, and 40 or more gives 0.6. The
                            // shadow is drawn 30 px above baseY.
                            float shadowScale = Math.abs(fx.targetY - fx.y);

                            shadowScale = shadowScale > 40 ? 40 : shadowScale;
                            shadowScale = (100 - shadowScale) / 100;

                            drawShadow(fx.sprite, fx.x + x, fx.targetY + y - 30, shadowScale, 0);
                        }
                    }

                    if ((fx.flags & 0x4000) != 0) {
                        if ((fx.sprite.flags & 1) != 0) {
                            fx.frames = -1;
                        }

                        drawActor(fx.sprite, drawX, drawY, 0);
                    } else if ((fx.flags & 8) != 0) {
                        // This draws a strip of delay - frames + 1 segments with trailState 2 or
                        // 3 (the low bit is kept), spaced offsetX >> 3 apart. trailState is then
                        // restored and an end piece is drawn. For example, delay 5, frames 2 and
                        // offsetX 64 give four segments 8 px apart and the end piece 32 px along.
                        sprite = fx.sprite;
                        savedFrame = sprite.frame;
                        sprite.frame = 2 + (savedFrame & 1);

                        ScriptPlayer.execute(sprite, null);

                        for (int segment = 0; segment <= fx.delay - fx.frames; ++segment) {
                            drawActor(fx.sprite, drawX, drawY, 0);
                            drawX += (fx.offsetX >> 3);
                        }

                        sprite = fx.sprite;
                        sprite.frame = savedFrame;

                        ScriptPlayer.execute(sprite, null);
                        drawActor(fx.sprite, drawX, drawY, 0);
                    } else if ((fx.flags & 0x2000) != 0) {
                        ScriptPlayer.execute(fx.sprite, null);

                        for (int segment = 0; segment <= fx.delay - fx.frames; ++segment) {
                            drawActor(fx.sprite, drawX, drawY, 0);
                            drawX += (fx.offsetX >> 3);
                        }
                    } else {
                        // With bit 0x100 set, the effect draws nothing itself. It adds a copy
                        // without 0x100 and with frames set to delay, so the copy does not spawn
                        // again. Each pass over such an effect adds another copy.
                        if ((fx.flags & 0x100) != 0) {
                            Effect nfx = new Effect();
                            nfx.owner = fx.owner;
                            nfx.sprite = new ActorState();
                            nfx.sprite.animId = fx.sprite.animId;
                            nfx.sprite.frame = fx.sprite.frame;

                            nfx.x = fx.x;
                            nfx.y = fx.y;
                            nfx.layer = fx.layer;

                            nfx.frames = fx.delay;
                            nfx.flags = fx.flags & (~0x100);

                            addEffect(nfx);
                        } else {
                            drawActor(fx.sprite, drawX, drawY, 0);
                        }

                        // Once frames reach 0, shows delay / 6 + 1 above the actor as the delay
                        // runs out (the type-3 shot's fuse: 20 shows 4, 3, 2, 1).
                        if ((fx.flags & 4) != 0 && fx.frames <= 0) {
                            drawNumber(drawX, drawY - fx.sprite.height, (fx.delay / 6) + 1, 0x3, 0);
                        }
                    }
                }
            }
        }
    }

    public final void openEquipMenu(boolean all) {
        releaseImages(false);

        actorScriptsEnabled = false;
        selectedIndex = 0;
        allowAll = all;
        equipMenuStep = 0;
        menuIndex = 0;
        fontSize = 5;
        for (int i = 0; i < 4; i++) {
            choiceIndex[i] = 0;
            itemCounts[i] = 0;
        }

        if (all) {
            itemCounts[0] = 4;
            equipMenuStep = 10;
        } else {
            itemCounts[0] = 4;
        }

        // One ButtonSpec is refilled for every region, so every field a region needs is set again
        // before each addButton.
        ButtonSpec button = new ButtonSpec();
        playControlsActive = false;
        keyState.clearButtons();
        button.reset();
        // Six buttons, ids 7..12, form a column 51 px apart starting at y 32.
        for (int i = 0; i < 6; i++) {
            // -2146435072 is 0x80100000, which is the sign bit plus bit 20.
            button.flags = -2146435072;
            button.id = 7 + i;
            button.x = 35;
            button.y = 32 + i * 51;
            button.width = 32;
            button.height = 24;

            keyState.addButton(button);
        }

        // Eight buttons, ids 29..36, form a 4 x 2 grid at x 271, 321, 371 and 421, and y 91 or
        // 142.
        for (int i = 0; i < 8; i++) {
            button.flags = -2146435072;
            button.id = 29 + i;
            button.x = 271 + (i % 4) * 50;
            button.y = 91 + (i / 4) * 51;
            button.width = 24;
            button.height = 24;

            keyState.addButton(button);

        }

        button.flags = -2146435072;
        button.id = 0x34;
        button.x = 453;
        button.y = 33;
        button.width = 30;
        button.height = 18;

        keyState.addButton(button);

        button.flags = -2146435072;
        button.id = 0x35;
        button.x = 453;
        button.y = 194;
        button.width = 30;
        button.height = 18;

        keyState.addButton(button);

        // This overrides the zero set in the loop above, and selectedIndex also starts at -1.
        choiceIndex[0] = -1;
        selectedIndex = -1;
        jumpC = 72;
        choiceIndex[1] = 0;
        pageIndex[1] = 0;
        playControlsActive = false;

        // Items 205 and 204 unlock all 8 accessory and skill slots.
        if (wallet.getCount(205) > 0) {
            gameState.accessorySlotCount = 8;
        }

        if (wallet.getCount(204) > 0) {
            gameState.skillSlotCount = 8;
        }
    }

    public final boolean isCameraMoving() {
        // With no focus sprite and cameraStepsLeft not -1, only cameraStepsLeft > 0 decides. Otherwise a mismatch
        // of cameraX with targetCameraX, or of cameraY with targetCameraY, asks for a redraw.
        if (focusSprite == null && cameraStepsLeft != -1) {
            return cameraStepsLeft > 0;
        }
        return cameraX != targetCameraX || cameraY != targetCameraY;
    }

    /**
     * Always rebuilds two buttons 37 px above the screen bottom: id 8 at x 90 and id 10 at 90 px
     * from the right edge. variant 1 only sets pagedScreenStep to 40. Any other value resets the board fields as
     * openGoldShop does, without its matrix setup, and sets pageCount to the length of helpPageSprites.
     */
    public final void openHelpPages(int variant) {
        goldShopTab = variant;
        playControlsActive = false;

        ButtonSpec button = new ButtonSpec();

        keyState.clearButtons();
        button.reset();

        button.flags = -2146435072;
        button.id = 0x8;
        button.x = 90;
        button.y = Canvas.height - 37;
        button.width = 90;
        button.height = 50;

        keyState.addButton(button);

        button.flags = -2146435072;
        button.id = 0xa;
        button.x = Canvas.width - 90;
        button.y = Canvas.height - 37;
        button.width = 90;
        button.height = 50;

        keyState.addButton(button);

        if (variant == 1) {
            pagedScreenStep = 40;
        } else {

            releaseImages(false);

            pagedScreenStep = 0;
            currentPage = 0;
            pageCount = helpPageSprites.length;
            helpPageScroll = 0;
            startButtonScale = 1;
            zoom = 1;
            touchReleased = 0;
            currentTouchX = 0;
            previousTouchX = 0;
            actorScriptsEnabled = false;
        }
    }

   public boolean animState2;
   public int ambientFlags;
   public int sortOrder[] = new int[200];

   public final void drawFrame() {
    // The red overlay pulses while bit 64 of ambientFlags is set and no special is running. Its alpha
    // cycles with the low three bits of Clock.ticks: (ticks & 7) * 5 + 20 gives 20, 25 … 55.
    if((ambientFlags & 64) != 0 && !gameState.specialActive) {
        int color = Canvas.rgb(200, 0, 0);
        canvas.setAlpha(((Clock.ticks & 7) * 5) + 20);
        canvas.fillRect(0, 0, Canvas.width, Canvas.height, color);
        // This assignment clears every canvas flag, not only one bit. The same reset closes each
        // branch below, so the HUD and later draws start with no flags set.
        canvas.flags = 0;
    }

    if (gameState.specialActive) {
        // skillSlotTypes maps the active special to an effect type, 1 to 9. Any other value draws
        // nothing here but still falls through to the HUD.
        int type = skillSlotTypes[gameState.cursor];

        if (type == 1) {
            // Each effect is a two-step phase machine. Phase 0 only arms the timer and moves to
            // 10, so nothing is emitted or drawn on that first frame.
            switch(gameState.phase) {
                case 0:
                    gameState.phase = 10;
                    gameState.timer = 40;
                    break;
                case 10:
                    // Emits on even timer values above 20 only, that is 22, 24 … 40, eight
                    // particles each time.
                    if ((gameState.timer & 1) == 0 && gameState.timer > 20) {
                        particleSystem.emit(0, -30, 8);
                        particleSystem.setDelay(2);
                        particleSystem.scatter(0, Canvas.width + 180, -10, 10);
                        particleSystem.setAngleRange(224, 226, false);
                        particleSystem.setLifetime(10, 20);
                        particleSystem.setSpeed(50, 55);
                    }
                    particleSystem.update();

                    for(int i = 0; i < particleSystem.count; ++i) {
                        ParticleSystem.Particle p = particleSystem.particles[i];
                        if (p.delay <= 0) {
                            Image img;
                            // In its last 7 lifetime ticks a particle is pinned in place (velocity
                            // and gravity zeroed) and switches from sprite 2131 to 2132.
                            if (p.lifetime < 8) {
                                p.velocityX = 0;
                                p.gravity = 0;
                                p.velocityY = 0;
                                img = SpriteCache.loadSprite(2132, true);
                            } else {
                                img = SpriteCache.loadSprite(2131, true);
                            }
                            canvas.drawImage(img, p.x, p.y);
                        }
                    }
                    canvas.flags = 0;
                    break;
            }
        } else if (type == 2) {
            switch(gameState.phase) {
                case 0:
                    gameState.phase = 10;
                    gameState.timer = 40;
                    break;
                case 10:
                    // Emits once, on the frame the timer reads 39, which is one below the 40 set
                    // in phase 0.
                    if(gameState.timer == 39) {
                        for(int p = 0; p < 5; ++p) {
                            particleSystem.emit(0, p * 30 - 30, 1);
                            particleSystem.setDelay(10);
                            particleSystem.scatter(0, 1, -10, 10);
                            particleSystem.setLifetime(11, 11);
                        }
                    }
                    particleSystem.update();
                    Image img;
                    // draw particles ordered by their y position
                    int sortKeys[] = new int[particleSystem.count];
                    for(int i = 0; i < particleSystem.count; ++i) {
                        // sortOrder is reused as the index array for the sort. It must hold at least
                        // particleSystem.count entries.
                        sortOrder[i] = i;
                        sortKeys[i] = particleSystem.particles[i].y;
                    }
                    sortParallel(sortOrder, sortKeys, particleSystem.count);
                    int id = 0;
                    // The scale is taken around the origin, so particle coordinates below are in
                    // the scaled space.
                    canvas.flags |= 32;
                    canvas.scale(2.0F, 2.0F, 0.0F, 0.0F);
                    for(int p = 0; p < particleSystem.count; ++p) {
                        ParticleSystem.Particle particle = particleSystem.particles[sortOrder[p]];
                        if (particle.delay <= 0) {
                            // The sprite advances two ids per tick of age. With lifetime 11, a
                            // particle at lifetime 7 has age 4 and uses 2166 + 8 = 2174.
                            id = 2166 + (particle.maxLifetime - particle.lifetime) * 2;
                            img = SpriteCache.loadSprite(id, true);
                            canvas.drawImage(img, particle.x, particle.y);
                        }
                    }

                    canvas.flags = 0;
                    break;
            }
        } else if (type == 3) {
            switch(gameState.phase) {
                case 0:
                    gameState.phase = 10;
                    gameState.timer = 50;
                    break;
                case 10:
                    // Same even-tick emitter as type 1, but over timer 32..50 and with a wider,
                    // offset scatter.
                    if ((gameState.timer & 1) == 0 && gameState.timer > 30) {
                        particleSystem.emit(0, -30, 8);
                        particleSystem.setDelay(2);
                        particleSystem.scatter(-60, Canvas.width + 280, -10, 10);
                        particleSystem.setAngleRange(224, 226, false);
                        particleSystem.setLifetime(15, 25);
                        particleSystem.setSpeed(60, 65);
                    }
                    particleSystem.update();

                    for(int i = 0; i < particleSystem.count; ++i) {
                        ParticleSystem.Particle p = particleSystem.particles[i];
                        if (p.delay <= 0) {
                            Image img = null;
                            // From lifetime 12 down, the particle is frozen and cycles sprites
                            // 2140..2145 on timer % 6. At exactly 13 it shows 2139 once. The drawn
                            // position shifts by -6 and +43 relative to the falling sprites
                            // 2133..2138.
                            if (p.lifetime < 13) {
                                p.velocityX = 0;
                                p.gravity = 0;
                                p.velocityY = 0;
                                img = SpriteCache.loadSprite(2140 + (gameState.timer % 6), true);
                                canvas.drawImage(img,  -6 + 167 + p.x, 43 + p.y - 174);
                            } else if (p.lifetime == 13) {
                                p.velocityX = 0;
                                p.gravity = 0;
                                p.velocityY = 0;
                                img = SpriteCache.loadSprite(2139, true);
                                canvas.drawImage(img, -6 + 167 + p.x, 43 + p.y - 174);
                            } else {
                                img = SpriteCache.loadSprite(2133 + (gameState.timer % 6), true);
                                canvas.drawImage(img, 167 + p.x, p.y - 174);
                            }
                        }
                    }
                    canvas.flags = 0;
                    break;
            }
        } else if (type == 4) {
            switch (gameState.phase) {
                case 0:
                    // Existing effects of this actor are cleared first, so repeated triggers do
                    // not stack the twelve effects spawned below.
                    clearEffects(gameState.player, 51);

                    for (int i = 0; i < 6; ++i) {
                        Effect effect = new Effect();
                        effect.owner = gameState.player;

                        ActorState sprite = new ActorState();
                        effect.sprite = sprite;

                        sprite.imageId = 20;
                        sprite.layer = 9;

                        int minX = -Canvas.width / 2;
                        int spacingX = 48;
                        // x lies on a 48-pixel grid starting half a canvas width to the left. The
                        // second loop starts a full width to the left.
                        effect.x = minX + spacingX * randomInt(6);

                        int offsetY = 208;
                        // The y spread grows with i, because the random range is i + 1. Later
                        // effects can land further below 208.
                        effect.y = offsetY + (randomInt(i + 1) * spacingX);

                        effect.frames = 288;
                        effect.frame = 0;
                        effect.scale = 4096;
                        effect.life = 40;
                        addEffect(effect);
                    }

                    for (int i = 0; i < 6; ++i) {
                        Effect effect = new Effect();
                        effect.owner = gameState.player;

                        ActorState sprite = new ActorState();
                        effect.sprite = sprite;

                        sprite.imageId = 20;
                        sprite.layer = 9;

                        int minX = -Canvas.width;
                        int spacingX = 48;
                        effect.x = minX + spacingX * randomInt(6);

                        int offsetY = 208;
                        effect.y = offsetY + (randomInt(i + 1) * spacingX);

                        effect.frames = 288;
                        effect.frame = 0;
                        effect.scale = 4096;
                        effect.life = 40;
                        addEffect(effect);
                    }

                    // counter drives the spawn sweep in phase 10. animState2 stays true until
                    // counter runs out.
                    gameState.timer = 65;
                    gameState.counter = 45;
                    animState2 = true;
                    gameState.phase = 10;
                    break;

                case 10:
                    // Spawning stops once counter is 3 or less, leaving the last particles a few
                    // frames to finish.
                    if (gameState.counter > 3) {
                        if ((frameCounter & 1) == 0) {
                            int step = Canvas.width / 20;
                            int durationFactor = 45 - gameState.counter;
                            // The spawn point sweeps right by width / 20 for each frame counted
                            // down. With width 480, step is 24, so when counter is 4 the offset is
                            // 41 * 24 = 984.
                            int offset = step * durationFactor;
                            int spawnX = camera.scrollX + offset;
                            int spawnY = Canvas.height - 40;
                            worldParticles.emit(spawnX, spawnY, 5);
                            worldParticles.setDelay(2);
                            worldParticles.scatter(0, 20, -80, 80);
                            worldParticles.setAngleRange(0, 40, true);
                            worldParticles.setLifetime(12, 15);
                            worldParticles.randomizeSpeed();
                        }
                    }
                    worldParticles.update();
                    drawParticles();
                    // The phase stays 10 after counter runs out. Later frames decrement to -1 and
                    // reset to 0 again while worldParticles keeps updating and drawing.
                    if(--gameState.counter <= 0) {
                        animState2 = false;
                        gameState.timer =  0;
                        gameState.counter = 0;
                    }
                    break;

            }
        } else if (type == 5) {
            switch(gameState.phase) {
                case 0:
                    gameState.phase = 10;
                    gameState.timer = 30;
                    break;
                case 10:
                    if(gameState.timer == 29) {
                        particleSystem.emit(0, 0,  20);
                        particleSystem.setDelay(10);
                        particleSystem.scatter(10, Canvas.width + 40, 80, Canvas.height + 100);
                        particleSystem.setLifetime(12, 12);
                    }
                    particleSystem.update();

                    int sortKeys[] = new int[particleSystem.count];
                    for(int i = 0; i < particleSystem.count; ++i) {
                        sortOrder[i] = i;
                        sortKeys[i] = particleSystem.particles[i].y;
                    }
                    // Particles are drawn in ascending y order as returned by sortParallel.
                    // sortOrder must be at least count long, as in type 2.
                    sortParallel(sortOrder, sortKeys, particleSystem.count);

                    for(int i = 0; i < particleSystem.count; ++i) {
                        ParticleSystem.Particle p = particleSystem.particles[sortOrder[i]];
                        if (p.delay <= 0) {
                            // With lifetime 12 the sprite id runs 2189 to 2201 as the particle
                            // ages.
                            int id = 2189 + (p.maxLifetime - p.lifetime);
                            Image img = SpriteCache.loadSprite(id, true);
                            canvas.flags |= 32;
                            // Scaling is set, used and cleared per particle, around that
                            // particle's own position.
                            canvas.scale(2.0F, 2.0F, p.x, p.y);
                            canvas.drawImage(img, -39 + p.x, -239 + p.y);
                            canvas.flags = 0;
                        }
                    }
                    break;
            }
        } else if (type == 6) {
            switch(gameState.phase) {
                case 0:
                    gameState.phase = 10;
                    gameState.timer = 50;
                    break;
                case 10:
                    if(gameState.timer == 49) {
                        for(int t = 0; t < 5; ++t) {
                            particleSystem.emit(0, t * 20 - 20, 1);
                            particleSystem.scatter(0, 1, -10, 10);
                            particleSystem.setLifetime(29, 29);

                        }
                    }
                    particleSystem.update();

                    Image img;
                    int spriteId = 0;
                    canvas.scale(2.0F, 2.0F, 0.0F, 0.0F);

                    for(int i = 0; i < particleSystem.count; ++i) {
                        ParticleSystem.Particle particle = particleSystem.particles[i];
                        if (particle.delay <= 0) {
                            // Lifetime 29 gives ids 2213 to 2242.
                            spriteId = 2213 + (particle.maxLifetime - particle.lifetime);
                            img = SpriteCache.loadSprite(spriteId, true);
                            canvas.drawImage(img, particle.x, particle.y);
                        }
                    }

                    canvas.flags = 0;
                    // spriteId still holds the id of the last particle drawn, or 0 if none was
                    // drawn. Only that one sprite is released.
                    SpriteCache.freeSprite(spriteId);
                    break;
            }
        } else if (type == 7) {
            switch(gameState.phase) {
                case 0:
                    // skillSlotTypes[cursor] is 7 here, so the table index is (7 - 1) * 3 + 2 =
                    // 20.
                    spawnFallingShots(gameState.player, 10 + randomInt(3), GameConfig.skillData[(skillSlotTypes[gameState.cursor] - 1) * 3 + 2]);
                    gameState.phase = 10;
                    break;
                case 10:
                    animState2 = false;
                    // animState2 is set only while the timer is 2..9 and cleared on every other
                    // frame of this phase.
                    if (gameState.timer < 10 && gameState.timer >= 2) {
                        animState2 = true;
                    }
                    break;
            }
        } else if (type == 8) {
            switch(gameState.phase) {
                case 0:
                    gameState.phase = 10;
                    gameState.timer = 30;
                    break;
                case 10:
                    if(gameState.timer == 29) {
                        particleSystem.emit(0, 0, 20);
                        particleSystem.setDelay(10);
                        particleSystem.scatter(-10, Canvas.width + 20, 80, Canvas.height + 100);
                        particleSystem.setLifetime(10, 10);
                    }
                    particleSystem.update();

                    int sortKeys[] = new int[particleSystem.count];
                    for(int i = 0; i < particleSystem.count; ++i) {
                        sortOrder[i] = i;
                        sortKeys[i] = particleSystem.particles[i].y;
                    }

                    sortParallel(sortOrder, sortKeys, particleSystem.count);

                    for(int i = 0; i < particleSystem.count; ++i) {
                        ParticleSystem.Particle p = particleSystem.particles[sortOrder[i]];
                        if (p.delay <= 0) {
                            // With lifetime 10 the sprite id runs 2146 to 2156.
                            int id = 2146 + (p.maxLifetime - p.lifetime);
                            Image img = SpriteCache.loadSprite(id, true);
                            // Unlike types 2 and 5, this scales without an explicit centre, once
                            // per particle.
                            canvas.scale(2.0F, 2.0F);
                            canvas.flags |= 32;
                            canvas.drawImage(img, -65 + p.x, -239 + p.y);
                            canvas.flags = 0;
                        }
                    }

                    break;
            }
        } else if (type == 9) {
            switch(gameState.phase) {
                case 0:
                    clearEffects(gameState.player, 51);

                    for (int i = 0; i < 6; ++i) {
                        Effect effect = new Effect();
                        effect.owner = gameState.player;

                        ActorState sprite = new ActorState();
                        effect.sprite = sprite;

                        sprite.imageId = 21 + randomInt(2);
                        sprite.layer = 9;

                        int minX = -Canvas.width / 2;
                        int spacingX = 48;
                        effect.x = minX + spacingX * randomInt(9);

                        int offsetY = 96 + 100;
                        effect.y = offsetY + (randomInt(i + 1) * spacingX);

                        // Image 21 uses 168 frames. Any other id from this roll uses 160.
                        if (sprite.imageId == 21)
                            effect.frames = 168;
                        else
                            effect.frames = 160;

                        effect.frame = 0;
                        effect.scale = 4096;
                        effect.life = 60;
                        addEffect(effect);
                    }

                    for (int i = 0; i < 6; ++i) {
                        Effect effect = new Effect();
                        effect.owner = gameState.player;

                        ActorState sprite = new ActorState();
                        effect.sprite = sprite;

                        sprite.imageId = 21 + randomInt(2);
                        sprite.layer = 9;

                        int minX = -Canvas.width;
                        // This loop uses a 32-pixel x grid but still steps y by 48.
                        int spacingX = 32;
                        effect.x = minX + spacingX * randomInt(6);

                        int offsetY = 96 + 100;
                        effect.y = offsetY + (randomInt(i + 1) * 48);

                        if (sprite.imageId == 21)
                            effect.frames = 168;
                        else
                            effect.frames = 160;

                        effect.frame = 0;
                        effect.scale = 4096;
                        effect.life = 60;
                        addEffect(effect);
                    }

                    gameState.timer = 45;
                    gameState.counter = 40;
                    animState2 = true;
                    gameState.phase = 10;
                    break;

                case 10:
                    if (gameState.counter > 3) {
                        if ((frameCounter & 1) == 0) {
                            // This is a slower, denser sweep than type 4: width / 30 per counted
                            // frame from counter 40, with ten particles per emit.
                            int step = Canvas.width / 30;
                            int durationFactor = 40 - gameState.counter;
                            int offset = step * durationFactor;
                            int spawnX = camera.scrollX + offset;
                            int spawnY = Canvas.height - 40;
                            worldParticles.emit(spawnX, spawnY, 10);
                            worldParticles.setDelay(2);
                            worldParticles.scatter(0, 30, -80, 80);
                            worldParticles.setAngleRange(0, 40, true);
                            worldParticles.setLifetime(12, 15);
                            worldParticles.randomizeSpeed();
                        }
                    }
                    worldParticles.update();
                    drawParticles();
                    if(--gameState.counter <= 0) {
                        animState2 = false;
                        gameState.timer =  0;
                        gameState.counter = 0;
                    }
                    break;
            }
        }
    }

    // Persistent effects are hidden while a special runs. The special's own drawing replaces them.
    if (!gameState.specialActive)
        drawAmbientEffects();

    animateStatusBar();
    drawMoneyPopup();

    // blinking side hint, shown while its countdown runs
    if (gameState.hintTicks > 0 && gameState.hintSide != -1) {
        // hintTicks counts down only while the hint is shown. A hintSide of -1 suppresses the hint
        // without consuming ticks.
        gameState.hintTicks--;
        int handX = Canvas.width;
        // Vertical anchor for the hint. With height 480, (443 >> 1) - 8 = 213.
        int baseY = ((Canvas.height - 37) >> 1) - 8;
        int spriteIndex;
        int arrowX;
        // Side 1 places the arrow and hand at the right edge; layout 4 pulls the hand a further 38
        // pixels in. Any other side uses fixed left-edge positions.
        if (gameState.hintSide == 1) {
            spriteIndex = 27;
            arrowX = handX - 51;
            handX -= 33;
            if (Settings.language == 4) {
                handX -= 38;
            }
        } else {
            int layout = Settings.language;
            handX = (layout == 0 || layout == 4) ? 4 : 15;
            spriteIndex = 29;
            arrowX = 6;
        }

        Image arrow = SpriteCache.loadSprite(spriteIndex, true);
        // (frameCounter & 2) >> 1 alternates 0 and 1 every two frames, giving the blink.
        canvas.drawTile(arrow, (frameCounter & 2) >> 1, 51, 22, arrowX, baseY + 14 - 8);

        Image hand = SpriteCache.loadSprite(32, true);
        // Layouts 0 and 4 each pass their own size arguments for the hand sprite. All other
        // layouts share one set.
        if (Settings.language == 0) {
            canvas.drawTile(hand, (frameCounter & 2) >> 1, 43, 33, handX - 4, baseY - 12 - 8 - 6);
        } else if (Settings.language == 4) {
            canvas.drawTile(hand, (frameCounter & 2) >> 1, 65, 36, handX - 4, baseY - 12 - 8 - 6);
        } else {
            canvas.drawTile(hand, (frameCounter & 2) >> 1, 31, 39, handX - 4, baseY - 12 - 8 - 6);
        }
    }
}

    public static int hotspotCount;
    public int cameraStepX;
    public boolean pendingFade;
    public boolean actionAvailable;

    /**
     * Picks up the item the actor touches and applies its effect.
     * Returns the item's index, 0 when the pickup is refused, or -1 when nothing is touched.
     */
    public final int pickUpItem(ObjectData actor) {
        int hitIndex = -1;

        { int actorIdx = objectCount - 1;
        while (actorIdx >= 0) {
            ObjectData other = objects[actorIdx];
            if ((other.flags & 8) != 0) {
                int actorTop = actor.y;
                if (overlapsVertically(actor.rangeTop + actorTop, actorTop + actor.bodyBottom, other)
                        && overlaps(actor, other)) {
                    hitIndex = actorIdx;
                    break;
                }
            }
            actorIdx--;
        } }

        if (hitIndex >= 0) {
            if ((actor.buffFlags & 16) == 0) {
                ActorState sprite = actor.sprite;
                sprite.frame = (actor.direction & 1) + 12;
                actor.statusFlags = actor.statusFlags | 1073741824;
                ScriptPlayer.execute(sprite, actor);
            }
            short itemId = objects[hitIndex].subType;
            int[] itemRow = GameConfig.itemTable[itemId];
            int scriptId = itemRow[7];
            int itemDef = itemRow[0];
            // A refused pickup leaves the object in place. Refusal and the pickup animation above
            // both depend on buff 16, so only one of the two can happen.
            if ((actor.buffFlags & 16) != 0 && (itemDef & 16) != 0) {
                return 0;
            }
            
            // The item id was read above, before the object is removed, because removal can change
            // what sits at this index. The returned hitIndex no longer points at the picked-up
            // item.
            removeObjectAt(hitIndex);
            
            short[] effectRow = GameConfig.effectTable[scriptId];
            int effectKind = effectRow[0];
            int value    = effectRow[1];
            int duration = effectRow[2];

            // Items with flag 16 are not applied here. Their item id and duration are stored on
            // gameState and player bit 31 is set, so the effect runs later.
            if ((itemDef & 16) != 0) {
                GameStateData gd = gameState;
                gd.player.statusFlags = gd.player.statusFlags | -2147483648;
                gd.pendingSkill = itemId;
                gd.pendingValue = duration;
                return hitIndex;
            }

            // Items without flag 4 are kept for the result screen, which offers them, instead of
            // having an immediate effect.
            if ((itemDef & 4) == 0) {
                GameStateData gd = gameState;
                byte histPos = gd.pendingItemCount;
                if (histPos < 127) {
                    gd.pendingItems[histPos] = itemId;
                    gd.pendingItemCount = (byte) (histPos + 1);
                }
                return hitIndex;
            }

            if (effectKind == 0) {
                GameStateData gd = gameState;
                // Lives are capped at 99.
                if (++gd.lives >= 99) gd.lives = 99;
            } else if (effectKind == 1) {
                soundPlayer.play(28, false);
                addHp(actor, value);
                spawnEffect(actor, 142, 0, 10, actor.x, actor.y);
            } else if (effectKind == 2) {
                addToMeter(actor, value);
                // maxMeter grows by duration, and meterLimit is set to the new maximum.
                actor.meterLimit = actor.maxMeter += duration;
                spawnEffect(actor, 144, 0, 10, actor.x, actor.y);
            } else if (effectKind == 3) {
                GameStateData gd = gameState;
                // Timers count frames, at 15 per duration unit. For example, duration 4 gives 60
                // frames. The result is cast to short.
                gd.attackBuffTimer = (short) (duration * 15);
                byte amount = (byte) value;
                int flags = actor.buffFlags;
                // The stat bonus is added and stored only when the buff is not already active.
                // Picking the item up again restarts the timer but keeps the stored amount, the
                // one expiry takes off, and does not stack the bonus.
                if ((flags & 8) == 0) {
                    actor.attack += gd.attackBuffAmount = amount;
                }
                actor.buffFlags = flags | 8;
            } else if (effectKind == 4) {
                // An item-granted invincibility is ignored while state bit 24 is set, which item
                // 211 sets in updatePlayer.
                if ((actor.statusFlags & 16777216) == 0) {
                    gameState.invincibleTimer = (short) (duration * 15);
                    actor.buffFlags = actor.buffFlags | 4;
                }
            } else if (effectKind == 5) {
                GameStateData gd = gameState;
                gd.defenseBuffTimer = (short) (duration * 15);
                byte amount = (byte) value;
                int flags = actor.buffFlags;
                if ((flags & 2) == 0) {
                    actor.defense += gd.defenseBuffAmount = amount;
                }
                actor.buffFlags = flags | 2;
            } else if (effectKind == 6) {
                GameStateData gd = gameState;
                gd.agilityBuffTimer = (short) (duration * 15);
                byte amount = (byte) value;
                int flags = actor.buffFlags;
                if ((flags & 256) == 0) {
                    actor.speed += gd.agilityBuffAmount = amount;
                }
                actor.buffFlags = flags | 256;
            } else if (effectKind == 7) {
                actor.defense += value;
            } else if (effectKind == 8) {
                actor.speed += value;
            } else if (effectKind == 9) {
                addScore(value);
                actor.statusFlags = actor.statusFlags | 33554432;
                GameStateData gd = gameState;
                gd.scorePopupTimer = 20;
                gd.scorePopupValue = value;
                gd.scorePopupOffsets[0] = 0;
            } else if (effectKind == 10) {
                GameStateData gd = gameState;
                gd.level++;
                gd.skillPoints++;
                spawnEffect(actor, 181, 5, 0, actor.x, actor.y);
                // This relies on spawnEffect having appended the new effect at index effectCount
                // - 1.
                effects[effectCount - 1].offsetX = -28;
                effects[effectCount - 1].offsetY = -62;
            } else if (effectKind == 11) {
                addHp(actor, actor.maxHp);
                spawnEffect(actor, 142, 0, 10, actor.x, actor.y);
            } else if (effectKind == 12) {
                addHp(actor, value);
                addToMeter(actor, duration);
                spawnEffect(actor, 142, 1, 10, actor.x, actor.y);
            } else if (effectKind == 13) {
                actor.maxHp += value;
            } else if (effectKind == 14) {
                actor.meterMax += value;
            }
        }

        return hitIndex;
    }

    /** Per-frame update of the player: items, buff timers, experience, zone, exits and level-ups. */
    public final void updatePlayer() {
        ObjectData player = gameState.player;
        if (player == null) {
            return;
        }
        // Holding item 206 refills charge every frame without consuming it.
        if (wallet.getCount(206) > 0) {
            player.meter = player.meterMax;
            player.buffFlags |= 0x20;
        }
        // Item 211 is used up one per frame. It grants 1440 frames of invincibility and sets state
        // bit 24, which is cleared when the timer ends below.
        if (wallet.getCount(211) > 0) {
            wallet.addItem(211, -1);
            player.statusFlags |= 0x1000000;
            player.buffFlags |= 4;
            gameState.invincibleTimer = 1440;
        }
        actionAvailable = false;
        // An action is offered while touching a ride that toggleRide would mount (itemCount
        // above 0), or at any time while buff 16 (riding) is set.
        if ((player.buffFlags & 0x10) == 0) {
            int touched = findCollidingObject(player);
            if (touched >= 0 && objects[touched].itemCount > 0) {
                actionAvailable = true;
            }
        } else {
            actionAvailable = true;
        }
        int flags = player.statusFlags;
        // Swap the standing and walking animations for the current form or environment.
        if ((0x100000 & flags) != 0) {
            ActorState sprite = player.sprite;
            int anim = sprite.animId;
            if (anim == 3) {
                sprite.animId = 8;
            } else if (anim >= 43 && anim <= 47) {
                anim += 167;
                sprite.animId = anim;
            }
        } else {
            int environment = gameState.environment;
            if (environment == 2) {
                ActorState sprite = player.sprite;
                int anim = sprite.animId;
                if (anim == 3) {
                    sprite.animId = 6;
                } else if (anim >= 43 && anim <= 47) {
                    anim += 157;
                    sprite.animId = anim;
                }
            }
            if (environment == 3) {
                ActorState sprite = player.sprite;
                int anim = sprite.animId;
                if (anim == 3) {
                    sprite.animId = 7;
                } else if (anim >= 43 && anim <= 47) {
                    anim += 162;
                    sprite.animId = anim;
                }
            }
        }
        if ((0x400000 & flags) != 0) {
            ActorState sprite = player.sprite;
            sprite.mode |= 0x1000;
            sprite.blendMode = 4;
        }
        // Returning here still keeps the animation swaps above, but buff timers, experience and
        // exits do not advance while these flags are set.
        if ((player.flags & 0x10004000) != 0) {
            return;
        }
        if ((player.buffFlags & 1) != 0) {
            return;
        }
        if ((flags & 0x1000000) != 0) {
            ActorState overlay = drawBuffer;
            overlay.animId = 145;
            overlay.frame = 2;
            ScriptPlayer.execute(overlay, null);
        }
        // Feed pending experience into the total in steps.
        GameStateData state = gameState;
        int pending = state.pendingExperience;
        if (pending > 0) {
            // Pending experience drains a step per frame: 100 while above 100, then 10 while at
            // least 10, then the remainder. For example, 235 goes to 135, 35, 25, 15, 5 and 0 over
            // six frames.
            if (pending > 100) {
                state.experience += 100;
                state.pendingExperience = pending - 100;
            } else if (pending >= 10) {
                state.experience += 10;
                state.pendingExperience = pending - 10;
            } else {
                if ((state.experience += pending) < 0) {
                    state.experience = 0;
                }
                state.pendingExperience = 0;
            }
        }
        // The combo resets once its timer drops below zero, and the timer is then held at 0.
        if (--state.comboTimer < 0) {
            state.combo = 0;
            state.comboTimer = 0;
        }
        int stateFlags = player.statusFlags;
        if ((0x2000000 & stateFlags) != 0) {
            int remaining = --state.scorePopupTimer;
            state.scorePopupOffsets[0]--;
            if (remaining <= 0) {
                player.statusFlags = stateFlags & 0xfdffffff;
            }
        }
        int buffs = player.buffFlags;
        // The && means each timer counts down only while its buff bit is set. On expiry, the
        // stored amount is subtracted from the stat.
        if ((buffs & 4) != 0 && --state.invincibleTimer <= 0) {
            int flagsNow = player.statusFlags;
            if ((0x1000000 & flagsNow) != 0) {
                player.statusFlags = 0xfeffffff & flagsNow;
            }
            state.invincibleTimer = 0;
            player.buffFlags = buffs & ~4;
        }
        int attackBuffs = player.buffFlags;
        if ((attackBuffs & 8) != 0 && --state.attackBuffTimer <= 0) {
            player.attack -= state.attackBuffAmount;
            state.attackBuffTimer = 0;
            player.buffFlags = attackBuffs & ~8;
        }
        int defenseBuffs = player.buffFlags;
        if ((defenseBuffs & 2) != 0 && --state.defenseBuffTimer <= 0) {
            player.defense -= state.defenseBuffAmount;
            state.defenseBuffTimer = 0;
            player.buffFlags = defenseBuffs & ~2;
        }
        int agilityBuffs = player.buffFlags;
        if ((agilityBuffs & 0x100) != 0 && --state.agilityBuffTimer <= 0) {
            player.speed -= state.agilityBuffAmount;
            state.agilityBuffTimer = 0;
            player.buffFlags = agilityBuffs & ~0x100;
        }
        // Buff 0x20 mirrors a full charge and is cleared as soon as meter drops below meterMax.
        if (player.meter >= player.meterMax) {
            int chargeFlags = player.buffFlags;
            if ((chargeFlags & 0x20) == 0) {
                player.buffFlags = chargeFlags | 0x20;
            }
        } else {
            player.buffFlags &= ~0x20;
        }
        // Zone attributes of the 24-pixel column under the player.
        TileMap map = camera;
        int x = player.x;
        byte zoneType;
        // Zones are 24-pixel columns, so x = 50 reads column 2. Positions off either edge of the
        // map read as zone 0.
        if (x >= 0) {
            if (x < map.pixelWidth) {
                zoneType = map.zoneTypes[x / 24];
            } else {
                zoneType = 0;
            }
        } else {
            zoneType = 0;
        }
        byte zoneValue;
        if (x >= 0) {
            if (x < map.pixelWidth) {
                zoneValue = map.zoneValues[x / 24];
            } else {
                zoneValue = 0;
            }
        } else {
            zoneValue = 0;
        }
        scrollStage(zoneType, zoneValue);
        // Hotspot rows are {left, top, right, bottom, target} with inclusive bounds, scanned from
        // last to first. The first match decides, and a target of 0 or less leaves the stage
        // without a transition.
        if (gameState.exitLock == 0) {
            int px = player.x;
            int py = player.y;
            int i = hotspotCount - 1;
            while (true) {
                int target;
                if (i >= 0) {
                    int[] area = hotspots[i];
                    if (px < area[0] || px > area[2] || py < area[1] || py > area[3]) {
                        i--;
                        continue;
                    }
                    target = area[4];
                } else {
                    target = -1;
                }
                if (target > 0) {
                    if (session.ready) {
                        new RewardedShowThread(session).start();
                    }
                    selectedEntry = target;
                    MessageTimer.start(1000);
                    // Maps with a positive column 11 load directly and hold the scene for 300
                    // frames. Other maps go through scene state 13 with a 30-frame timer.
                    if (GameConfig.levelTable[selectedEntry][11] > 0) {
                        pendingFade = false;
                        openSaveMenu(-1, true);
                        sceneState = 300;
                        return;
                    }
                    screenTransition.play(13);
                    sceneState = 30;
                    return;
                }
                break;
            }
        }
        // Type flag bit 30 skips movement and level-up checks for this frame.
        if ((player.flags & 0x40000000) != 0) {
            return;
        }
        checkLevelUp(1);
    }

	public int controlMode;
	public int meterGlowStep;
	public int meterGlowState;
	public int statusBarState;
	public int statusBarY;
	public int fValue;
	public boolean statusBarActive;
	// ── Per-frame rendering ───────────────────────────────────────────────────
	public final void animateStatusBar() {
		  if (!statusBarActive) {
			  return;
		  }
		  // Slide the bar in (state 0) or out (states 80 and 100)
		  int state = statusBarState;
		  if (state != 0) {
			  if ((state == 80) || (state == 100)) {
				  // Slides 10 px per frame between -40 (hidden) and 0; from hidden, the slide-in
				  // takes 4 frames and addPlayButtons runs on each of them.
				  statusBarY -= 10;
				  if (statusBarY <= -40) {
					  statusBarY = -40;
					  statusBarActive = false;
					  statusBarState = 100;
				  }
			  }
		  } else {
			  if (statusBarY < 0) {
				  addPlayButtons();
			  }
			  statusBarY += 10;
			  if (statusBarY >= 0) {
				  statusBarY = 0;
				  statusBarState = 20;
			  }
		  }
		  // State 100 means fully slid out, so nothing is drawn.
		  if (statusBarState >= 100) {
			  return;
		  }
		  ObjectData playerObj = gameState.player;
		  int yOrig = statusBarY;
		  if (playerObj == null) {
			  return;
		  }
		  int y = yOrig;
		  Image image = SpriteCache.loadSprite(4, true);
		  canvas.drawImage(image, 4, y);
		  image = SpriteCache.loadSprite(108, true);
		  canvas.drawImage(image, 20, y + 4);
		  int count = wallet.getCount(202);
		  if ((count += gameState.lives) > 0) {
			  drawNumber(24, y + 46, 12, 9, 4);
			  drawNumber(34, y + 46, count, 9, 0);
		  }
		  drawNumberCentered(138, y + 10, gameState.statCount, 9, 0);
		  if (!(Settings.language == 0) && !(Settings.language == 4)) {
			  SpriteCache.drawChrTinted(2, 12, 105, y + 6, 0);
			  drawNumberCentered(101, y + 7, gameState.area, 0, 2);
		  } else {
			  SpriteCache.drawChrTinted(2, 12, 69, y + 10, 0);
			  drawNumberCentered(111, y + 9, gameState.area, 8, 2);
		  }
		  if ((playerObj.buffFlags & 2) != 0) {
			  // (frameCounter & 2) >> 1 flips between 0 and 1 every two frames, alternating the
			  // two frames of each icon.
			  int blink = (frameCounter & 2) >> 1;
			  BinderHelper.drawChrOffsetY(y, 61, imageBank, 2, blink, 76, 0);
		  }
		  if ((playerObj.buffFlags & 256) != 0) {
			  int blink = (frameCounter & 2) >> 1;
			  BinderHelper.drawChrOffsetY(y, 61, imageBank, 2, 2 + blink, 97, 0);
		  }
		  if ((playerObj.buffFlags & 8) != 0) {
			  int blink = (frameCounter & 2) >> 1;
			  BinderHelper.drawChrOffsetY(y, 61, imageBank, 2, 4 + blink, 118, 0);
		  }
		  y += 34;
		  if ((playerObj.attre & 2) != 0) {
			  int hp = playerObj.hp;
			  int barW = playerObj.maxHp;
			  barW /= 100;
			  barW <<= 1;
			  barW += 54;
			  canvas.fillRect(68, (y - 10), barW, 6, 0xFFFFFF);
			  canvas.fillRect(69, (y - 10 + 1), (barW -= 2), 4, 0);
			  canvas.fillRect(69, (y - 10 + 1), ((hp + 1) * barW / ((playerObj.maxHp) + 1)), 4, 0xFF0000);
		  } else {
			  y -= 2;
			  {
				  // Width is maxHp/100*2 + 90, capped at 150; maxHp 2500 gives 140, maxHp 5000
				  // would give 190 and is capped.
				  int barW = playerObj.maxHp;
				  barW /= 100;
				  barW <<= 1;
				  barW += 90;
				  if (barW >= 150) {
					  barW = 150;
				  }
				  // maxHp must be non-zero here or the division throws; the red bar above and the
				  // second bar add 1 to both sides instead.
				  int filled = playerObj.hp * barW / playerObj.maxHp;
				  drawPanel(71, y + 3, barW);
				  canvas.fillRect(71, y + 3, filled, 3, (Canvas.rgb(255, 228, 0)));
				  canvas.fillRect(71, y + 6, filled, 5, (Canvas.rgb(253, 186, 0)));
				  image = SpriteCache.loadSprite(120, false);
				  canvas.drawImage(image, 68, y);
				  int tiles = (barW / 14) - 1;
				  image = SpriteCache.loadSprite(121, false);
				  int tile = 0;
				  canvas.drawImage(image, 78, y);
				  // After this loop tile is max(1, tiles), so the partial tile and end cap start
				  // right after the last whole tile; for barW 150, tiles is 9, whole tiles fill
				  // 78..203, a 10 px slice sits at 204 and the cap at 214.
				  for (tile = 1; tile < tiles; tile++) {
					  canvas.drawImage(image, (tile * 14 + 78), y);
				  }
				  int w = barW % 14;
				  if (w > 0) {
					  canvas.drawRegion(image, 0, 0, w, 14, (tile * 14 + 78), y);
				  }
				  image = SpriteCache.loadSprite(122, false);
				  canvas.drawRegion(image, 6, 0, 14, 14, (tile * 14 + 78) + w, y);
			  }
			  // x just past the right end of the second bar
			  int barEnd;
			  {
				  int barW = playerObj.meterMax;
				  barW /= 100;
				  barW <<= 1;
				  barW += 90;
				  // Unlike the first bar, widths of 132 or more fall back to 90 rather than
				  // clamping; meterMax 2000 gives 130, meterMax 2100 gives 90.
				  if (barW >= 132) {
					  barW = 90;
				  }
				  int filled = playerObj.meter + 1;
				  filled = filled * barW / (playerObj.meterMax + 1);
				  drawPanel(71, ((y + 15) + 3), barW);
				  canvas.fillRect(71, ((y + 15) + 3), filled, 3, (Canvas.rgb(148, 219, 64)));
				  canvas.fillRect(71, ((y + 15) + 6), filled, 5, (Canvas.rgb(1, 188, 1)));
				  image = SpriteCache.loadSprite(120, false);
				  canvas.drawImage(image, 68, (y + 15));
				  int tiles = (barW / 14) - 1;
				  image = SpriteCache.loadSprite(121, false);
				  int tile = 0;
				  canvas.drawImage(image, 78, (y + 15));
				  for (tile = 1; tile < tiles; tile++) {
					  canvas.drawImage(image, (tile * 14 + 78), (y + 15));
				  }
				  int w = barW % 14;
				  if (w > 0) {
					  canvas.drawRegion(image, 0, 0, w, 14, (tile * 14 + 78), (y + 15));
				  }
				  image = SpriteCache.loadSprite(122, false);
				  barEnd = (tile * 14 + 78) + w;
				  canvas.drawRegion(image, 6, 0, 14, 14, barEnd, (y + 15));
			  }
			  y += 15;
			  controlMode = 0;
			  if (playerObj.meter >= playerObj.meterMax) {
				  controlMode = 1;
				  // Reaching full from idle goes straight to state 2; state 1 is never entered
				  // here.
				  if (meterGlowState == 0) {
					  meterGlowState = 2;
				  }
			  } else {
				  meterGlowState = 0;
				  meterGlowStep = 0;
				  // Frees slots 1236..1247 (i + 256), only if the first of them is loaded.
				  if (SpriteCache.spriteSlots[1236] != null) {
					  for (int i = 980; i <= 991; ++i) {
						  SpriteCache.freeSprite((i + 384) - 128);
					  }
				  }
			  }
			  if (meterGlowState == 1) {
				  int[] cmds = {
						  122,
						  126,
						  122,
						  123,
						  127,
						  123,
						  124,
						  128,
						  124,
						  125,
						  129,
						  125};
				  int[] flags = {
						  1,
						  0,
						  0,
						  1,
						  0,
						  0,
						  1,
						  0,
						  0,
						  1,
						  0,
						  0};
				  int glowY = (y - 31) - 28;
				  int span = barEnd - 68 + 7;
				  canvas.flags |= 0x20;
				  SpriteCache.drawChr(cmds[meterGlowStep], 82, glowY, flags[meterGlowStep]);
				  int middleWidth = span - 28;
				  int pieces = middleWidth / 14;
				  int i = 0;
				  int rest;
				  for (rest = middleWidth % 14, i = 0; i < pieces; i++) {
					  SpriteCache.drawChr(cmds[(meterGlowStep + 1)], 82 + i * 14, glowY, (flags[meterGlowStep + 1]));
				  }
				  if (rest > 0) {
					  SpriteCache.drawChrClipped(2, cmds[(meterGlowStep + 1)], 82 + i * 14, glowY, rest, 132, (flags[meterGlowStep + 1]));
				  }
				  SpriteCache.drawChr(cmds[(meterGlowStep + 2)], span + 68 - 14, glowY, (flags[meterGlowStep + 2]));
				  // Assigning 0 clears every canvas flag, not just 0x20.
				  canvas.flags = 0;
				  // Each step uses a left, middle and right piece, so meterGlowStep moves by 3; after
				  // 4 steps it hands over to the looping state 2.
				  meterGlowStep += 3;
				  if (meterGlowStep >= 12) {
					  meterGlowState = 2;
					  meterGlowStep = 0;
				  }
			  } else if (meterGlowState == 2) {
				  int[] cmds = {
						  119,
						  120,
						  121,
						  116,
						  117,
						  118,
						  113,
						  114,
						  115,
						  110,
						  111,
						  112};
				  int glowY = y - 20;
				  int span = barEnd - 68 + 7;
				  int tidx = meterGlowStep % 8;
				  // The 8-step cycle advances every second frame, so one loop lasts 16 frames; -1
				  // draws nothing for that step.
				  final int[] seq = {
						  -1,
						  0,
						  1,
						  2,
						  3,
						  2,
						  1,
						  0};
				  tidx = seq[tidx];
				  tidx *= 3;
				  canvas.flags |= 0x20;
				  if (tidx >= 0) {
					  SpriteCache.drawChr(cmds[tidx], 48, glowY, 0);
					  int middleWidth = span - 28;
					  int pieces = middleWidth / 14;
					  int i = 0;
					  int rest;
					  for (rest = middleWidth % 14, i = 0; i < pieces; i++) {
						  SpriteCache.drawChr(cmds[(tidx + 1)], 82 + i * 14, glowY, 0);
					  }
					  if (rest > 0) {
						  SpriteCache.drawChrClipped(2, cmds[(tidx + 1)], 82 + i * 14, glowY, rest, 132, 0);
					  }
					  SpriteCache.drawChr(cmds[(tidx + 2)], span + 68 - 14, glowY, 0);
				  }
				  if (frameCounter % 2 == 0) {
					  meterGlowStep++;
				  }
				  canvas.flags = 0;
			  }
			  if (playerObj.meter >= playerObj.meterMax) {
				  image = SpriteCache.loadSprite(124, true);
				  canvas.drawTile(image, (frameCounter % 3), 56, 58, (barEnd - 10), (y - 37 + 4));
			  }
			  int n = wallet.getCount(206);
			  if (n > 0) {
				  drawNumber(barEnd + 25, y + 2, 12, 9, 4);
				  drawNumber(barEnd + 34, y + 2, n, 9, 0);
			  }
		  }
		  ObjectData companion = gameState.companion;
		  if (companion != null) {
			  // The width is capped at 380 after adding 380, so it is always 380 for non-negative
			  // maxHp; the fixed 26 tiles plus a 2 px slice (380 % 14) match that width.
			  int barW = companion.maxHp;
			  int barY = Canvas.height - 45;
			  barW /= 100;
			  barW <<= 1;
			  barW += 380;
			  if (barW >= 380) {
				  barW = 380;
			  }
			  int filled = companion.hp * barW / companion.maxHp;
			  drawPanel(27, barY + 3, barW);
			  // This bar drains toward the right: the fill is anchored at its right end, x = 27 +
			  // barW - filled.
			  canvas.fillRect((barW - filled + 27), barY + 3, filled, 3, (Canvas.rgb(223, 95, 233)));
			  canvas.fillRect((barW - filled + 27), barY + 6, filled, 5, (Canvas.rgb(167, 36, 223)));
			  image = SpriteCache.loadSprite(119, false);
			  canvas.drawImage(image, 25, barY);
			  image = SpriteCache.loadSprite(121, false);
			  int tile = 0;
			  canvas.drawImage(image, 35, barY);
			  for (tile = 1; tile < 26; tile++) {
				  canvas.drawImage(image, (tile * 14 + 35), barY);
			  }
			  int w = barW % 14;
			  if (w > 0) {
				  canvas.drawRegion(image, 0, 0, w, 14, (tile * 14 + 35), barY);
			  }
			  image = SpriteCache.loadSprite(123, false);
			  canvas.drawRegion(image, 6, 0, 14, 14, (tile * 14 + 35) + w, barY);
			  barY += 11;
			  image = SpriteCache.loadSprite(118, false);
			  canvas.drawImage(image, 392, (barY - 32));
			  SpriteCache.drawChrTinted(2, gameState.statJ0, 409, barY + 11 - 32, 0);
		  }
		  image = SpriteCache.loadSprite(28, true);
		  canvas.drawImage(image, 233, (yOrig + 1));
		  drawNumber(260, yOrig + 15, 12, 8, 4);
		  count = wallet.getCount(201);
		  // A negative wallet amount counts as 0 before soldiers is added.
		  if (count < 0) {
			  count = 0;
		  }
		  count = (gameState.soldiers + count);
		  drawNumber(271, yOrig + 15, count, 8, 0);
		  // Nothing more is drawn when statz is below 2.
		  if ((count = gameState.statz) < 2) {
			  return;
		  }
		  // Sprite 157 is drawn only on the frame where statz changes; every other frame shows
		  // 156.
		  if (fValue != count) {
			  fValue = count;
			  image = SpriteCache.loadSprite(157, true);
			  if (Settings.language == 0) {
				  canvas.drawImage(image, (Canvas.width - 53 + 6) - 40, (yOrig + 103) - 10);
			  } else {
				  canvas.drawImage(image, (Canvas.width - 53), (yOrig + 103) - 18);
			  }
		  } else {
			  image = SpriteCache.loadSprite(156, true);
			  if (Settings.language == 0) {
				  canvas.drawImage(image, (Canvas.width - 53 + 10) - 40, (yOrig + 105) - 10);
			  } else {
				  canvas.drawImage(image, (Canvas.width - 49), (yOrig + 105) - 18);
			  }
		  }
		  if (Settings.language == 0) {
			  drawNumberCentered((Canvas.width - 55 - 42), yOrig + 100, gameState.statz, 6, 2);
		  } else {
			  drawNumberCentered((Canvas.width - 55), yOrig + 100, gameState.statz, 6, 2);
		  }
	  }

    public int[]                   openTabSprites;
    public int[]                   openTabUnavailable;
    public float[]                 openTabPrices;
    public String                  message;
    public boolean                 loaded;
    public int                     itemTotal;
    public boolean                 soundOn;
    public int                     ballLevel;
    public int[]                   activeIndices = new int[256];
    public int                     activeCount;
    public boolean                 animating;
    public int                     trailLength;
    public int                     trailAnchorX;
    public int                     trailAnchorY;
    public ObjectData              avatar;

    /**
     * Applies a hit from the given object to the objects it overlaps inside the given area.
     */
    public final void hitObjectsInBox(ObjectData attacker, int left, int top, int right, int bottom, boolean range, boolean force)
    {
        ObjectData target;

        // Definition flag 0x100 turns on force whatever the caller passed.
        if ((attacker.sprite.flags & 0x100) != 0)
        {
            force = true;
        }
        // Flag bit 1 on the attacker selects a sweep over every object. Without it, only the
        // player is tested.
        if ((attacker.flags & 1) != 0)
        {
            boolean heavyHit = false;
            // count runs down while objectCount - count runs up, so objects are visited in order 0
            // to objectCount-1. With objectCount 3 the indices are 0, 1, 2.
            for (int count = objectCount; count > 0; count--)
            {
                target = objects[objectCount - count];
                if (target != attacker)
                {
                    int otherFlags = target.flags;
                    // Targets with any bit of 0x2018058 are skipped. A target with bit 0x40000000
                    // can be hit only by an attacker that also has it.
                    if ((otherFlags & 0x2018058) == 0 && ((attacker.flags & 0x40000000) != 0 || (otherFlags & 0x40000000) == 0))
                    {
                        int attackerY = attacker.y;
                        // The vertical test uses the attacker's hit band (y + rangeTop to y +
                        // bodyBottom). Only then is the target tested against the given rectangle.
                        if (overlapsVertically(attacker.rangeTop + attackerY, attackerY + attacker.bodyBottom, target) && overlapsRect(left, top, right, bottom, target))
                        {
                            int targetFlags = target.flags;
                            // Bit 4 targets are not passed to resolveHit. They are marked 0x800000,
                            // stopped, and moved 4 px up. They also move 4 px sideways: left when
                            // the attacker's facing is 0, right otherwise.
                            if ((targetFlags & 4) != 0)
                            {
                                target.flags = targetFlags | 0x800000;
                                target.velX = 0;
                                target.velY = 0;
                                if (attacker.direction == 0)
                                {
                                    target.x -= 4;
                                }
                                else
                                {
                                    target.x += 4;
                                }
                                target.y -= 4;
                            }
                            else
                            {
                                if (range)
                                {
                                    // The combo grows only while the previous timer is still
                                    // running. An attacker with 0x40000000 restarts at zero, and
                                    // the count never exceeds 5.
                                    if (attacker.comboTimer > 0)
                                    {
                                        attacker.idleCounter = 0;
                                        attacker.comboCount++;
                                        if ((attacker.flags & 0x40000000) != 0)
                                        {
                                            attacker.comboCount = 0;
                                            attacker.comboTimer = 0;
                                        }
                                        if (attacker.comboCount >= 5)
                                        {
                                            attacker.comboCount = 5;
                                        }
                                    }
                                    // The timer is rearmed on every contact, even when the combo
                                    // did not grow.
                                    attacker.comboTimer = 16;
                                    // Targets already marked 0x800000 get no forced hit. Once
                                    // activeIndices is full, further forced hits are dropped.
                                    if (force && (targetFlags & 0x800000) == 0 && activeCount < activeIndices.length)
                                    {
                                        // Each object is hit only once per sweep.
                                        boolean alreadyHit = false;
                                        // activeCount is never reset in this method, so indices
                                        // recorded by earlier calls still block repeat hits.
                                        for (int k = 0; k < activeCount; k++)
                                        {
                                            if (activeIndices[k] == objectCount - count)
                                            {
                                                alreadyHit = true;
                                                break;
                                            }
                                        }
                                        if (!alreadyHit)
                                        {
                                            activeIndices[activeCount] = objectCount - count;
                                            activeCount++;
                                            resolveHit(attacker, target, 0, true);
                                        }
                                    }
                                }
                                int index = objectCount - count;
                                if (index >= 0 && !range)
                                {
                                    // heavyHit limits the combo bump to the first contact of one
                                    // call. Later contacts in the same sweep only rearm the timer
                                    // to 18.
                                    if (!heavyHit)
                                    {
                                        if (attacker.comboTimer > 0)
                                        {
                                            attacker.idleCounter = 0;
                                            attacker.comboCount++;
                                            if ((attacker.flags & 0x40000000) != 0)
                                            {
                                                attacker.comboCount = 0;
                                                attacker.comboTimer = 0;
                                            }
                                            if (attacker.comboCount >= 5)
                                            {
                                                attacker.comboCount = 5;
                                            }
                                            heavyHit = true;
                                        }
                                        attacker.comboTimer = 18;
                                    }
                                    target = objects[index];
                                    // A forced hit turns the target toward the attacker: facing 1
                                    // when the attacker is to its right. Targets with 0x100 keep
                                    // their facing and hitState.
                                    if (force && (target.flags & 0x100) == 0)
                                    {
                                        if (attacker.x > target.x)
                                        {
                                            target.direction = 1;
                                        }
                                        else
                                        {
                                            target.direction = 0;
                                        }
                                        target.hitState = 22;
                                    }
                                    // Without range every contact calls resolveHit, with no
                                    // once-per-sweep list.
                                    resolveHit(attacker, target, 0, true);
                                }
                                else if (!range)
                                {
                                    attacker.comboCount = 0;
                                    attacker.comboTimer = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            target = gameState.player;
            // The player is immune while any flags bit of 0x40010000 is set, or buffFlags
            // bit 4 is set.
            if ((target.flags & 0x40010000) == 0 && (target.buffFlags & 4) == 0)
            {
                int attackerY = attacker.y;
                if (overlapsVertically(attacker.rangeTop + attackerY, attackerY + attacker.bodyBottom, target) && overlapsRect(left, top, right, bottom, target))
                {
                    // A first attack-frame byte of 2 or 3 makes a multi-hit: hitState is set only
                    // on every (f0+1)th contact. With f0 = 2, contacts 1 and 2 only count, contact
                    // 3 hurts and resets the count to 0.
                    byte f0 = attacker.attackData[attacker.attackIndex][0];
                    if (f0 > 1 && f0 < 4)
                    {
                        attacker.idleCounter = 0;
                        if (++attacker.comboCount > f0)
                        {
                            if ((target.flags & 0x100) == 0)
                            {
                                target.hitState = 22;
                            }
                            attacker.comboCount = 0;
                        }
                    }
                    attacker.comboTimer = 6;
                    // statusFlags bit 0x4000000 on the player blocks the forced hitState.
                    if ((target.statusFlags & 0x4000000) == 0 && force && (target.flags & 0x100) == 0)
                    {
                        target.hitState = 22;
                    }
                    resolveHit(attacker, target, 0, true);
                }
            }
        }
    }

    public final void drawContinueMenu() {
        int level = this.ballLevel;
        // Level 40 draws the gold shop instead of this overlay.
        if (level == 40) {
            drawGoldShop();
            return;
        }
        if (level <= 20) {
            drawStage();
        }
        // The whole screen is dimmed with black at alpha 200 before the overlay images are drawn.
        canvas.setAlpha(200);
        canvas.fillRect(0, 0, Canvas.width, Canvas.height, Canvas.rgb(0, 0, 0));
        canvas.flags = 0;

        Image image = SpriteCache.loadSprite(2293, true);
        canvas.drawImage(image, (Canvas.width - image.getWidth()) / 2, (Canvas.height - image.getHeight()) / 2);
        image = SpriteCache.loadSprite(36, true);
        canvas.drawImage(image, (Canvas.width - image.getWidth()) / 2, 48);
        setNumberStyle(255, 32);
        drawNumberCentered(341, 35, getScore(), 11, 2);
        drawNumberIcon(348, 36);
        // The three entries sit in a column 209 px wide, centred, at y = 84, 151 and 218 (67 px
        // apart).
        int x = (Canvas.width - 209) / 2;
        for (int i = 0; i < 3; i++) {
            image = SpriteCache.loadSprite(i + 37, true);
            // Entry i is enlarged to 1.1 while key i + 10 is pressed. Flags are cleared after each
            // draw.
            if (keyState.isPressed(i + 10)) {
                canvas.scale(1.1F, 1.1F);
            }
            canvas.drawImage(image, x, i * 67 + 84);
            canvas.flags = 0;
        }
        // Level 30 draws a hint dialog on top of the finished overlay.
        if (this.ballLevel == 30) {
            drawDialog(GameConfig.hints[5]);
        }
    }

    /**
     * tab indexes every gold shop table, so it must be a valid row in all of them. The row length
     * sets the number of entries.
     */
    public final void loadGoldShopTab(int tab) {
        itemTotal = 0;
        soundOn = false;
        pageSettled = true;
        loaded = false;
        goldShopTab = tab;
        int n = goldShopSprites[tab].length;
        openTabSprites = null;
        openTabUnavailable = null;
        openTabPrices = null;
        openTabSprites = new int[n];
        openTabUnavailable = new int[n];
        openTabPrices = new float[n];
        // i and tableIdx always move together, and itemTotal ends equal to n because it starts at
        // zero.
        int i = 0;
        int tableIdx = 0;
        while (i < n) {
            openTabSprites[tableIdx] = goldShopSprites[goldShopTab][i];
            openTabPrices[tableIdx] = goldShopPrices[goldShopTab][i];
            openTabUnavailable[tableIdx] = 0;
            int count;
            int stateValue = goldShopItemIds[goldShopTab][i];
            // For flag-1 entries, a positive wallet count selects frame 1 first. The special ids
            // below can only set frame 1, never clear it.
            if (goldShopFlags[goldShopTab][i] == 1) {
                count = wallet.getCount(stateValue);
                if (count > 0) {
                    openTabUnavailable[tableIdx] = 1;
                }
                if (stateValue == 302) {
                    count = wallet.getCount(301);
                    if (count <= 0) {
                        openTabUnavailable[tableIdx] = 1;
                    }
                } else if (stateValue == 204) {
                    if (gameState.skillSlotCount >= 8) {
                        openTabUnavailable[tableIdx] = 1;
                    }
                } else {
                    if (stateValue == 205) {
                        if (gameState.accessorySlotCount >= 8) {
                            openTabUnavailable[tableIdx] = 1;
                        }
                    } else {
                        if (stateValue == 208) {
                            if (gameState.level >= levelCap) {
                                openTabUnavailable[tableIdx] = 1;
                            }
                        }
                    }
                }
            } else {
                // 0xc9 is 201, so soldiers plus the wallet count of the same id is compared against
                // 999.
                if (stateValue == 0xc9) {
                    count = gameState.soldiers;
                    count += wallet.getCount(201);
                    if (count >= 999) {
                        openTabUnavailable[tableIdx] = 1;
                    }
                } else {
                    if (stateValue == 0xca) {
                        count = wallet.getCount(stateValue);
                        if (count >= 99) {
                            openTabUnavailable[tableIdx] = 1;
                        }
                    } else if (stateValue == 0xcb) {
                        if (gameState.level >= levelCap) {
                            openTabUnavailable[tableIdx] = 1;
                        }
                    } else if (stateValue == 0xce) {
                        count = wallet.getCount(stateValue);
                        if (count > 0) {
                            openTabUnavailable[tableIdx] = 1;
                        }
                    } else if (stateValue == 0xcf) {
                        ObjectData player = gameState.player;
                        // A null player leaves frame 0 unless the check short-circuits first.
                        // Either the player flag or a positive count of 211 selects frame 1.
                        if (player != null && ((player.statusFlags & 0x1000000) != 0 || wallet.getCount(211) > 0)) {
                            openTabUnavailable[tableIdx] = 1;
                        }
                    }
                }
            }
            i++;
            itemTotal++;
            tableIdx++;
        }
        currentPage = 0;
        // pageCount is itemTotal / 3 rounded up. For example, 7 entries give 3 pages.
        i = itemTotal / 3;
        pageCount = i;
        if (itemTotal % 3 > 0) {
            pageCount = i + 1;
        }

        helpPageScroll = 0;
        ButtonSpec button;
        // With fewer than 3 entries the existing buttons 3 to 5 are repositioned instead of
        // rebuilt. Two entries sit at x 140 and 340, one at x 240. The top bit is set on used
        // buttons and cleared on unused ones.
        if (itemTotal < 3) {
            if (itemTotal == 2) {
                button = keyState.buttons[3];
                button.x = 140;
                button.y = 180;
                button.flags |= 0x80000000;
                button = keyState.buttons[4];
                button.x = 340;
                button.y = 180;
                button.flags |= 0x80000000;
                keyState.buttons[5].flags &= 0x7fffffff;
            } else {
                keyState.buttons[4].flags &= 0x7fffffff;
                keyState.buttons[5].flags &= 0x7fffffff;
                button = keyState.buttons[3];
                button.x = 240;
                button.y = 180;
                button.flags |= 0x80000000;
            }
        } else {
            playControlsActive = false;
            // One ButtonSpec is filled and added eight times. Flags, id, position and size are
            // reassigned before every add.
            button = new ButtonSpec();
            keyState.clearButtons();
            button.reset();
            // -2146435072 is 0x80100000: the top bit plus 0x00100000. The last, full-screen button
            // (id 16) gets only the top bit.
            button.flags = -2146435072;
            button.id = 29;
            button.x = 253;
            button.y = 57;
            button.width = 30;
            button.height = 25;
            keyState.addButton(button);
            button.flags = -2146435072;
            button.id = 30;
            button.x = 333;
            button.y = 57;
            button.width = 30;
            button.height = 25;
            keyState.addButton(button);
            button.flags = -2146435072;
            button.id = 31;
            button.x = 413;
            button.y = 57;
            button.width = 30;
            button.height = 25;
            keyState.addButton(button);
            button.flags = -2146435072;
            button.id = 33;
            button.x = 80;
            button.y = 180;
            button.width = 73;
            button.height = 85;
            keyState.addButton(button);
            button.flags = -2146435072;
            button.id = 34;
            button.x = 240;
            button.y = 180;
            button.width = 73;
            button.height = 85;
            keyState.addButton(button);
            button.flags = -2146435072;
            button.id = 35;
            button.x = 400;
            button.y = 180;
            button.width = 73;
            button.height = 85;
            keyState.addButton(button);
            button.flags = -2146435072;
            button.id = 10;
            button.x = 430;
            button.y = 288;
            button.width = 30;
            button.height = 30;
            keyState.addButton(button);
            button.flags = Integer.MIN_VALUE;
            button.id = 16;
            button.x = 0;
            button.y = 0;
            button.width = Canvas.width;
            button.height = Canvas.height;
            keyState.addButton(button);
        }
        // loaded becomes true only for 3 or fewer entries. Larger sets leave it false.
        if (itemTotal <= 3) {
            pageSettled = true;
            soundOn = false;
            loaded = true;
        }
    }

    public final void drawParticles() {
        if (worldParticles.count <= 0) {
            return;
        }
        // Scroll is negated to turn world positions into screen positions.
        int shiftX = -camera.scrollX;
        int shiftY = -camera.scrollY;
        Image image = SpriteCache.loadSprite(26, true);
        for (int i = 0; i < worldParticles.count; i++) {
            ParticleSystem.Particle p = worldParticles.particles[i];
            // Particles with a positive delay are skipped.
            if (p.delay <= 0) {
                // Fixed point with 10 fractional bits. maxLife is a fifth of maxLifetime, and
                // frame = 4 - floor(lifetime * 5 / maxLifetime). With maxLifetime 10 and lifetime
                // 6, maxLife is 2048 and frame = 4 - 3 = 1, the 24 px row at y 24. The clamp keeps
                // the divisor at least 1 when maxLifetime is 0.
                int maxLife = (p.maxLifetime << 10) / 5;
                if (maxLife < 1) {
                    maxLife = 1;
                }
                int frame = 4 - ((p.lifetime << 10) / maxLife);
                canvas.drawRegion(image, 0, frame * 24, 24, 24, p.x + shiftX, p.y + shiftY);
            }
        }
    }

    /**
     * Removes the sprite of each non-null entry. The array itself is left unchanged.
     */
    public final void endAllScripts() {
        for (int i = 0; i < this.talkingObjects.length; i++) {
            ObjectData s = talkingObjects[i];
            if (s != null)
                endScript(s.id);
        }
    }

    public final void drawTrail() {
        // Nothing is drawn unless animating is set and trailLength is positive.
        if (!animating)
            return;
        if (trailLength <= 0)
            return;
        int bx = trailAnchorX - camera.scrollX;
        // The anchor and the trail points share the same 127 px upward shift, so they stay
        // aligned.
        int by = trailAnchorY - camera.scrollY - 127;
        Image anchorImg = SpriteCache.loadSprite(0x136, true);
        canvas.drawImage(anchorImg, bx - 9, by + 105);
        drawActor(buttonDown, bx + 73, by + 166, 0);
        int scrollX = camera.scrollX;
        int scrollY = camera.scrollY + 127;
        int i;
        int x1;
        int y1;
        // Segments are drawn from the newest point down to index 1. Each is rotated toward the
        // point before it, and the pivot sits 10 px into the 21 px image.
        for (i = this.trailLength - 1; i > 0; i--) {
            x1 = this.trailPoints[i][0];
            y1 = this.trailPoints[i][1];
            long angle = angleDegrees(x1, y1, this.trailPoints[i - 1][0], this.trailPoints[i - 1][1]);
            int drawX = this.trailPoints[i][0] - scrollX - 10;
            int drawY = this.trailPoints[i][1] - scrollY - 10;
            Image ballImg = SpriteCache.loadSprite(0x133, true);
            canvas.rotation = angle;
            canvas.pivotX = drawX + 10;
            canvas.pivotY = drawY + 10;
            canvas.flags |= 0x100000;
            canvas.flags |= 0x00004000;
            canvas.drawTile(ballImg, 0, 21, 21, drawX, drawY, 0x00000000);
            // Clearing all flags here also drops any flags set before the loop.
            canvas.flags = 0;
        }
        // With trailHeadStyle 0, point 0 is drawn as the buttonUp actor, 21 px lower.
        if (this.trailHeadStyle == 0) {
            int pointX = this.trailPoints[0][0] - scrollX;
            int pointY = this.trailPoints[0][1] - scrollY;
            drawActor(buttonUp, pointX, pointY + 21, 0);
            return;
        }
        // This reads point 1 even when trailLength is 1, so trailPoints needs at least two rows.
        x1 = this.trailPoints[1][0];
        y1 = this.trailPoints[1][1];
        int x2 = this.trailPoints[0][0];
        int y2 = this.trailPoints[0][1];
        long angle = angleDegrees(x1, y1, x2, y2);
        int imageId;
        // Bit 1 wins over bit 2. After the 0x100 offset the ids are 0x135, 0x134 or 0x164.
        if ((this.trailHeadStyle & 0x1) != 0) {
            imageId = 0x35;
        } else if ((this.trailHeadStyle & 0x2) != 0) {
            imageId = 0x34;
        } else {
            imageId = 0x64;
        }
        imageId += 0x100;
        Image bulletImg = SpriteCache.loadSprite(imageId, true);
        int imgW = bulletImg.getWidth();
        int imgH = bulletImg.getHeight();
        // The image is centred on point 0.
        int bx1 = (this.trailPoints[0][0] - imgW / 2) - scrollX;
        int by1 = (this.trailPoints[0][1] - imgH / 2) - scrollY;
        // Avatar flag 0x800000 tints only this final image, because flags are cleared after the
        // draw.
        if ((avatar.flags & 0x800000) != 0) {
            canvas.tintColor = 0xfffafafa;
            canvas.flags |= 0x00000010 | 0x00000020;
        }
        canvas.rotation = angle;
        canvas.flags |= 0x100000;
        canvas.drawTile(bulletImg, 0, imgW, imgH, bx1, by1, 0x00000000);
        canvas.flags = 0;
    }

    public final void resetForNewGame() {
        gameState.totalPoints = 0;
        gameState.roundPoints = 0;
        gameState.bonusPoints = 0;
        gameState.penaltyPoints = 0;
        gameState.elapsedTicks = 0;
        gameState.playClock[3] = 0;
        gameState.playClock[2] = 0;
        gameState.playClock[1] = 0;
        gameState.playClock[0] = 0;
        gameState.streak = 0;
        // The slot counters are reset only after loadObjectSet(1), so the start items always begin at
        // slot 0.
        resetPlayerState();
        releaseAllObjects();
        clearSprites();
        clearEffects();
        endAllScripts();
        loadObjectSet(1);
        gameState.itemCount = 0;
        gameState.selectedSlot = -1;
        gameState.highlightSlot = -1;
        for (int i = 0; i < 8; i++) {
            gameState.accessorySlots[i] = gameState.accessoryItems[i] = gameState.skillSlots[i] = gameState.skillItems[i] = -1;
        }
        // Start items 10 to 14 take consecutive slots in this order. A zero or negative entry is
        // skipped and later items move up. If only 10 and 12 are set, they land in slots 0 and 1.
        int ent = GameConfig.startItems[10];
        if (ent > 0) {
            gameState.inventory[0][0] = ent;
            gameState.inventory[0][1] = 0x00100001;
            applyItemEffect(ent);
            // mainSlot takes itemCount before the increment.
            byte slot = (byte) (gameState.mainSlot = gameState.itemCount);
            gameState.mainItem = ent;
            gameState.itemCount = (byte) (slot + 1);
        }

        ent = GameConfig.startItems[11];
        if (ent > 0) {
            gameState.inventory[gameState.itemCount][0] = ent;
            gameState.inventory[gameState.itemCount][1] = 0x01000008;
            applyItemEffect(ent);
            byte slot = (byte) (gameState.accessorySlots[0] = gameState.itemCount);
            gameState.accessoryItems[0] = ent;
            gameState.itemCount = (byte) (slot + 1);
        }

        ent = GameConfig.startItems[12];
        if (ent > 0) {
            gameState.inventory[gameState.itemCount][0] = ent;
            gameState.inventory[gameState.itemCount][1] = 0x01000008;
            applyItemEffect(ent);
            byte slot = (byte) (gameState.accessorySlots[1] = gameState.itemCount);
            gameState.accessoryItems[1] = ent;
            gameState.itemCount = (byte) (slot + 1);
        }

        // Items 13 and 14 are stored without applyItemEffect.
        ent = GameConfig.startItems[13];
        if (ent > 0) {
            byte slot = gameState.itemCount;
            gameState.inventory[slot][0] = ent;
            gameState.inventory[slot][1] |= 0x00200002;
            gameState.skillSlots[0] = slot;
            gameState.skillItems[0] = ent;
            gameState.itemCount = (byte) (slot + 1);
        }

        ent = GameConfig.startItems[14];
        if (ent > 0) {
            byte slot = gameState.itemCount;
            gameState.inventory[slot][0] = ent;
            gameState.inventory[slot][1] = 0x00200002;
            gameState.skillSlots[1] = slot;
            gameState.skillItems[1] = ent;
            gameState.itemCount = (byte) (slot + 1);
        }

        gameState.cursor = 0;
    }

    public static byte[] scriptBank;
    public int limit;
    public int total;
    public int width;
    public int height;
    public int step;
    public int level;
    public int index;
    public int[] flags;
    public int selection;
    public int timer;
    public boolean visible;
    public int cursor;
    public int target;
    public int position;
    public int length;
    public int start;
    public int end;
    public int cellWidth;
    public int cellHeight;
    public int page;

    /**
     * Runs one pass of an actor's command script from scriptBank, moving it, changing its state
     * and applying effects until a command ends the pass.
     */
    public final void runAiScript(ObjectData actor) {

        // While blockTimer is above 0 (the player's special, or an animation's event 43), no actor
        // script advances and waits do not count down.
        if (blockTimer > 0) return;

        int aflag = actor.flags;

        // This runs before the skip checks below, so an actor with 0x400000 still has its wait
        // cleared even on calls where 0x34000 or 0x800000 stop it. Those early returns leave
        // waitNow untouched, so the countdown is frozen while they apply.
        if ((aflag & 0x400000) != 0)
            actor.waitNow = 0;

        if ((0x34000 & aflag) != 0)
            return;

        if ((aflag & 0x800000) != 0)
            return;  // special

        // waitNow counts down once per call, and the script runs only when it reaches 0 or below.
        // For example, waitTime 3 runs the script on every third call. Zeroing waitNow above makes
        // the decrement go negative, so the script runs on every call.
        if (--actor.waitNow > 0) return; // need wait?
        actor.waitNow = actor.waitTime;

        byte[] script = scriptBank;

        // A scriptStart of 0 means the script offset is not yet looked up. The lookup is passed
        // scriptID*2; for example, ID 5 passes 10.
        if (actor.scriptStart == 0) {

            actor.scriptStart = ScriptUtil.resolveOffset(actor.scriptID << 1, script);
            actor.scriptOffset = 0;

        }

        boolean next = true;

        while (next) {

            // Each command is an opcode byte at `at`, and its operands start at at+2. Each case
            // advances scriptOffset by its own length (for example 3 for 21, 6 for 41, 10 for 36),
            // so a script byte layout must match these lengths exactly. Cases that set next to
            // false end this call, and the others fall through to the following command in the
            // same call.
            int at = actor.scriptStart + actor.scriptOffset;
            byte cmd = script[at];

            switch (cmd) {

                case 2: {
                    // switch to another script
                    actor.scriptID = (short) (script[at + 2] + 256 & 0xFF);
                    actor.scriptStart = 0;
                    actor.scriptOffset = 0;
                    next = false;
                    break;
                }

                case 50: {
                    defeatObject(actor);
                    actor.scriptOffset += 2;
                    next = false;
                    break;
                }

                case 21: {
                    // patrol horizontally around the base position
                    if ((actor.flags & 0x540000) == 0) {

                        actor.idleCounter = 0;

                        // The range is the operand scaled by 1.5, in character widths: 4 gives
                        // 6*cellWidth and 3 gives 4*cellWidth.
                        int range = script[at + 2] * 150 / 100 * cellWidth;

                        if ((actor.direction & 1) == 0) {

                            if (actor.x <= actor.startX - range) {
                                actor.direction = 1;
                            } else {
                                moveObject(actor, -actor.speed, 0);
                            }

                        } else if (actor.x >= actor.startX + range) {
                            actor.direction = 0;
                        } else {
                            moveObject(actor, -actor.speed, 0);
                        }

                        actor.flags |= 0x80000;
                        ActorState spr = actor.sprite;
                        spr.frame = (actor.direction & 1) + 2;
                        ScriptPlayer.execute(spr, actor);

                        next = false;
                    }

                    // The position moves past this command even when it runs, so each pass through
                    // the script performs one patrol step.
                    actor.scriptOffset += 3;
                    break;
                }

                case 22: {
                    // patrol vertically around the base position
                    if ((actor.flags & 0x540000) == 0) {

                        actor.idleCounter = 0;

                        int range = script[at + 2] * 150 / 100 * cellHeight;
                        byte dir = actor.direction;

                        // The high nibble of direction holds the vertical heading (0x10 up, 0x20
                        // otherwise), and the low nibble is kept. A nibble of 0 takes the downward
                        // branch.
                        if ((dir & 0xF0) == 0x10) {

                            if (actor.y <= actor.startY - range) {
                                actor.direction = (byte) ((dir & 0x0F) + 0x20);
                            } else {
                                moveObject(actor, 0, -actor.speed);
                            }

                        } else if (actor.y >= actor.startY + range) {
                            actor.direction = (byte) ((dir & 0x0F) + 0x10);
                        } else {
                            moveObject(actor, 0, actor.speed);
                        }

                        actor.flags |= 0x80000;
                        ActorState spr = actor.sprite;
                        spr.frame = (actor.direction & 1) + 2;
                        ScriptPlayer.execute(spr, actor);

                        next = false;
                    }

                    actor.scriptOffset += 3;
                    break;
                }

                case 31: {
                    if ((actor.flags & 0x400000) == 0) {
                        // Operands are scaled by 1.5 with integer division that truncates toward
                        // zero: 3 gives 4 and -3 gives -4.
                        actor.moveStepX = script[at + 2] * 150 / 100;
                        actor.moveStepY = script[at + 3] * 150 / 100;
                        actor.moveStepsLeft = script[at + 4];
                        actor.idleCounter = 0;
                        next = false;
                    }

                    actor.scriptOffset += 5;
                    break;
                }

                case 32: {
                    if ((actor.flags & 0x400000) != 0) {

                        actor.scriptOffset += 2;

                    } else {

                        // Delay d gives d+1 moves before the script advances. For example, 2
                        // counts down 1, 0, -1. The position stays on this command until then, so
                        // each call makes one step.
                        actor.moveStepsLeft--;
                        actor.x += actor.moveStepX;
                        actor.y += actor.moveStepY;
                        actor.flags |= 0x80000;
                        actor.idleCounter = 0;

                        ActorState spr = actor.sprite;
                        spr.frame = (actor.direction & 1) + 2;
                        ScriptPlayer.execute(spr, actor);

                        if (actor.moveStepsLeft < 0) {

                            actor.moveStepX = 0;
                            actor.moveStepY = 0;
                            actor.scriptOffset += 2;
                        }

                        if ((actor.sprite.flags & 4) != 0) {
                            int x = actor.x;
                            int y = actor.y;
                            hitObjectsInBox(actor, x + actor.boxLeft, y + actor.boxTop,
                                    x + actor.boxRight, y + actor.boxBottom, false, false);
                        }
                    }

                    next = false;
                    break;
                }

                case 41: {
                    // act when the player is inside the area around the actor
                    if (--actor.actionCooldown <= 0) {
                        actor.actionCooldown = 0;
                    }

                    // The area half-sizes are unsigned operands scaled by 1.5. actionCooldown is a
                    // cooldown that is clamped at 0 and refilled from actionCooldownLength after each action.
                    int px = (script[at + 2] + 256 & 0xFF) * 150 / 100;
                    int py = (script[at + 3] + 256 & 0xFF) * 150 / 100;
                    int x = actor.x;
                    int y = actor.y;

                    if (overlapsRect(x - px, y - py, x + px, y + py, gameState.player)
                            && randomInt(100) < script[at + 4]
                            && actor.actionCooldown <= 0) {

                        actor.actionCooldown = actor.actionCooldownLength;
                        actor.idleCounter = 0;
                        actor.attackIndex = script[at + 5];
                        applyAction(actor, 0);
                    }

                    actor.scriptOffset += 6;
                    next = false;
                    break;
                }

                case 42: {
                    actor.halfWidth = script[at + 2] + 256 & 0xFF;
                    actor.halfHeight = script[at + 3] + 256 & 0xFF;
                    actor.attackChance = script[at + 4] + 256 & 0xFF;
                    actor.attackAction = script[at + 5] + 256 & 0xFF;
                    actor.scriptOffset += 6;

                    next = false;
                    break;
                }

                case 11: {
                    // chase the player
                    if ((actor.flags & 0x500000) == 0) {

                        int range = script[at + 2] * cellWidth;
                        int distX = Math.abs(gameState.player.x - actor.x);
                        int chance = randomInt(100);
                        int actorFlags = actor.flags;

                        if ((actorFlags & 0x4000000) == 0 && (chance > script[at + 5] || distX > range)) {
                            actor.flags = ~0xC0000 & actorFlags;
                            actor.scriptOffset += 6;
                            // This break leaves the switch before the += 6 at the end of the case,
                            // so the command is skipped once and the loop goes on to the next one.
                            // Flag 0x4000000 (set by command 14) bypasses the roll and range test.
                            break;
                        }

                        int nearX = script[at + 3] * cellWidth;
                        int nearY = script[at + 4] * cellHeight;
                        int distY = Math.abs(gameState.player.y - actor.y);

                        if (distX < nearX && distY < nearY) {
                            actor.flags &= ~0xC0000;
                            actor.scriptOffset += 6;
                            break;
                        }

                        int x = actor.x;
                        int playerX = gameState.player.x;

                        if (x - playerX < 0) {
                            actor.direction = (byte) (actor.direction & 0xF0 | 1);
                        } else {
                            actor.direction = (byte) (actor.direction & 0xF0 | 0);
                        }

                        int move = actor.speed;

                        // A speed of 0 or below skips all movement, which also keeps the divisions
                        // by speed below from dividing by zero.
                        if (move > 0) {

                            // dist is twice the horizontal gap: a gap of 10 gives 20. When dist is
                            // no larger than speed, the step is the exact remaining x difference
                            // instead of a full speed step.
                            int dist = Math.abs(playerX - x) + distX;
                            int steps = dist / move;

                            if (dist > nearX || (actor.flags & 0x4000000) != 0) {
                                if (dist > move) {
                                    if (gameState.player.x < actor.x) {
                                        move = -move;
                                    }
                                } else {
                                    move = gameState.player.x - actor.x;
                                }
                                moveObject(actor, move, 0);
                            }

                            int dy = Math.abs(gameState.player.y - actor.y);

                            if (dy > nearY || (actor.flags & 0x4000000) != 0) {

                                int diffY = gameState.player.y - actor.y;
                                // This spreads the vertical gap over dy/speed steps. For example,
                                // dy 23 with speed 5 gives 4 steps of 23/4 = 5. When dy is less
                                // than speed, the step count is 0 and the whole gap is covered at
                                // once.
                                int stepsY = dy / actor.speed;

                                if (stepsY > 0) {
                                    moveObject(actor, 0, diffY / stepsY);
                                } else {
                                    moveObject(actor, 0, diffY);
                                }
                            }
                        }

                        ActorState spr = actor.sprite;
                        spr.frame = (actor.direction & 1) + 2;
                        ScriptPlayer.execute(spr, actor);

                        actor.flags |= 0xC0000;
                        actor.idleCounter = 0;
                        next = false;
                    }

                    actor.scriptOffset += 6;
                    break;
                }

                case 12: {
                    // back away from the player
                    if ((actor.flags & 0x400000) == 0) {

                        int range = script[at + 2] * cellWidth;
                        int distX = Math.abs(gameState.player.x - actor.x);
                        int chance = randomInt(100);
                        int actorFlags = actor.flags;

                        // While 0x100000 is set, the roll counts as 100, so any operand below 100
                        // ends the flee and clears 0x180000.
                        if ((actorFlags & 0x100000) != 0) {
                            chance = 100;
                        }

                        if (chance > script[at + 4] || distX > range) {
                            actor.flags = ~0x180000 & actorFlags;
                            actor.scriptOffset += 5;
                            break;
                        }

                        int x = actor.x;
                        int playerX = gameState.player.x;

                        if (x - playerX < 0) {
                            actor.direction = (byte) (actor.direction & 0xF0 | 1);
                        } else {
                            actor.direction = (byte) (actor.direction & 0xF0 | 0);
                        }

                        int near = script[at + 3] * cellWidth;
                        int move = actor.speed;

                        if (move > 0) {

                            int steps = distX / move;

                            if (distX < near) {

                                // When the gap is no larger than speed, the actor moves back by
                                // exactly the gap. For example, x 10 with the player at 13 and
                                // speed 5 gives a move of -3.
                                if (distX > move) {
                                    if (playerX > x) {
                                        move = -move;
                                    }
                                } else {
                                    move = -(playerX - x);
                                }

                                moveObject(actor, move, 0);

                                ActorState spr = actor.sprite;
                                spr.frame = (actor.direction & 1) + 2;
                                ScriptPlayer.execute(spr, actor);

                                actor.flags |= 0x180000;
                                actor.idleCounter = 0;

                            } else {
                                actor.flags = ~0x100000 & actorFlags;
                            }
                        }

                        next = false;
                    }

                    actor.scriptOffset += 5;
                    break;
                }

                case 13: {
                    if ((actor.flags & 0x100000) == 0
                            && (randomInt(100) <= script[at + 3] || (actor.flags & 0x400000) != 0)) {

                        int[] sideSteps = {-2, 2};
                        int actorFlags = actor.flags;

                        // Flag 0x40 makes focus the gauge. Otherwise the gauge is hp as a
                        // percentage, so maxHp must be nonzero here and in commands 16 to 19.
                        int gauge = (actorFlags & 0x40) != 0 ? actor.focus : actor.hp * 100 / actor.maxHp;

                        if ((actorFlags & 0x400000) != 0) {

                            byte dist = script[at + 4];

                            if (dist > 0) {
                                // sideSteps maps direction bit 0 to -2 or +2. Operand 4 moves 4*150/100*2 =
                                // 12 units right when the bit is set.
                                actor.x = dist * 150 / 100 * sideSteps[actor.direction & 1] + actor.x;
                            } else {
                                actor.x = actor.speed * 150 / 100 * sideSteps[actor.direction & 1] + actor.x;
                            }

                            ActorState spr = actor.sprite;
                            spr.frame = (actor.direction & 1) + 2;
                            ScriptPlayer.execute(spr, actor);

                            int newFlags = actor.flags | 0x480000;
                            actor.flags = newFlags;
                            actor.idleCounter = 0;

                            byte dir = actor.direction;

                            // left the screen
                            if ((dir & 1) != 0) {
                                // Past 32 units beyond the camera edge, an actor with reviveDelay
                                // above 0 is parked to revive like a dead one: bit 0x2000000 is
                                // cleared, 0x8000 is set, and the standing frame is shown. Any
                                // other actor is removed.
                                if (actor.x > camera.boundsMaxX + 32) {

                                    if (actor.reviveDelay > 0) {

                                        actor.flags = newFlags & 0xFDFFFFFF | 0x8000;
                                        actor.buffFlags |= 1;
                                        actor.hitState = 0;

                                        ActorState parkedSprite = actor.sprite;
                                        parkedSprite.frame = (dir & 1) + 0;
                                        ScriptPlayer.execute(parkedSprite, actor);
                                    } else {
                                        removeObject(actor);
                                    }
                                }
                            } else if (actor.x < camera.boundsMinX - 32) {

                                if (actor.reviveDelay > 0) {

                                    actor.flags = newFlags & 0xFDFFFFFF | 0x8000;
                                    actor.buffFlags |= 1;
                                    actor.hitState = 0;

                                    ActorState parkedSprite = actor.sprite;
                                    parkedSprite.frame = (dir & 1) + 0;
                                    ScriptPlayer.execute(parkedSprite, actor);
                                } else {
                                    removeObject(actor);
                                }
                            }

                            next = false;

                        } else if (gauge <= script[at + 2] && ((actor.flags = actorFlags | 0x480000) & 0x40) == 0) {

                            if (actor.x - gameState.player.x < 0) {
                                actor.direction = (byte) (actor.direction & 0xF0 | 0);
                            } else {
                                actor.direction = (byte) (actor.direction & 0xF0 | 1);
                            }
                        }
                    }

                    actor.scriptOffset += 5;
                    break;
                }

                case 14: {
                    int range = script[at + 2] * 150 / 100 * cellWidth;

                    if (Math.abs(gameState.player.x - actor.x) < range) {
                        actor.flags |= 0x4000000;
                    }

                    actor.scriptOffset += 3;
                    break;
                }

                case 15: {
                    if ((actor.flags & 0x100000) == 0) {

                        int roll = randomInt(100);

                        if (roll <= script[at + 2] || (actor.flags & 0x400000) != 0) {

                            int[] sideSteps = {-2, 2};
                            int actorFlags = actor.flags;

                            if ((actorFlags & 0x400000) != 0) {

                                int side = actor.direction & 1;
                                actor.x = actor.speed * sideSteps[side] + actor.x;

                                ActorState spr = actor.sprite;
                                spr.frame = side + 2;
                                ScriptPlayer.execute(spr, actor);

                                int newFlags = actor.flags | 0x480000;
                                actor.flags = newFlags;
                                actor.idleCounter = 0;

                                byte dir = actor.direction;

                                // left the screen
                                if ((dir & 1) != 0) {
                                    if (actor.x > camera.boundsMaxX + 32) {

                                        if (actor.reviveDelay > 0) {

                                            actor.flags = newFlags & 0xFDFFFFFF | 0x8000;
                                            actor.buffFlags |= 1;
                                            actor.hitState = 0;

                                            ActorState parkedSprite = actor.sprite;
                                            parkedSprite.frame = (dir & 1) + 0;
                                            ScriptPlayer.execute(parkedSprite, actor);
                                        } else {
                                            removeObject(actor);
                                        }
                                    }
                                } else if (actor.x < camera.boundsMinX - 32) {

                                    if (actor.reviveDelay > 0) {

                                        actor.flags = newFlags & 0xFDFFFFFF | 0x8000;
                                        actor.buffFlags |= 1;
                                        actor.hitState = 0;

                                        ActorState parkedSprite = actor.sprite;
                                        parkedSprite.frame = (dir & 1) + 0;
                                        ScriptPlayer.execute(parkedSprite, actor);
                                    } else {
                                        removeObject(actor);
                                    }
                                }

                                next = false;

                            } else if (noRetreatTimer <= 0 && ((actor.flags = actorFlags | 0x480000) & 0x40) == 0) {

                                if (actor.x - gameState.player.x < 0) {
                                    actor.direction = (byte) (actor.direction & 0xF0 | 0);
                                } else {
                                    actor.direction = (byte) (actor.direction & 0xF0 | 1);
                                }
                            }
                        }
                    }

                    actor.scriptOffset += 3;
                    break;
                }

                case 16: {
                    if (actor.hp * 100 / actor.maxHp <= script[at + 2]) {

                        ActorState spr = actor.sprite;
                        spr.animId = script[at + 3];
                        ScriptPlayer.execute(spr, actor);
                    }

                    actor.scriptOffset += 4;
                    break;
                }

                case 17: {
                    if (actor.hp * 100 / actor.maxHp <= script[at + 2]) {

                        if (script[at + 7] != 0) {
                            actor.hitState = 22;
                            actor.flags |= 0x800000;
                        }

                        // Operand bytes are signed, so a negative value sign-extends and sets
                        // every high bit of flags. For example, -1 ORs in all 32 bits. Only the
                        // bits in 0xF3B9FC00 survive from the old flags.
                        byte newFlags = script[at + 6];
                        if (newFlags != 0) {
                            int keptFlags = actor.flags & 0xF3B9FC00 & ~0x80;
                            actor.statusFlags &= ~0x18;
                            actor.buffFlags &= ~0x10;
                            actor.flags = newFlags | keptFlags;
                        }

                        byte newScript = script[at + 5];
                        if (newScript != 0) {
                            actor.scriptID = newScript;
                            actor.scriptStart = 0;
                            actor.scriptOffset = 0;
                        }

                        byte newAnim = script[at + 4];
                        if (newAnim != 0) {
                            ActorState spr = actor.sprite;
                            spr.animId = newAnim;
                            ScriptPlayer.execute(spr, actor);
                        }

                        byte newSprite = script[at + 3];
                        if (newSprite != 0) {
                            loadObjectStats(actor, actor.subType = newSprite);
                        }
                    }

                    actor.scriptOffset += 8;
                    next = false;
                    break;
                }

                case 18: {
                    if (actor.hp * 100 / actor.maxHp <= script[at + 2]) {

                        int unitLevel = script[at + 4] + 20;
                        placeUnit(actor, actor.x, actor.y, actor.direction, script[at + 3], unitLevel);
                    }

                    actor.scriptOffset += 5;
                    next = false;
                    break;
                }

                case 19: {
                    if (actor.hp * 100 / actor.maxHp <= script[at + 2]) {

                        byte num = script[at + 3];

                        for (int k = 0; k < num; k++) {
                            spawnOfType(actor.type, script[at + 4], actor.x, actor.y, actor.direction);
                        }

                        // A type operand of 0 removes this actor and leaves the script position
                        // where it is. A negative count spawns nothing.
                        if (script[at + 4] == 0) {
                            actor.flags |= 0x2008000;
                            removeObject(actor);
                            next = false;
                            break;
                        }
                    }

                    actor.scriptOffset += 5;
                    next = false;
                    break;
                }

                case 35: {
                    if (--actor.actionCooldown <= 0) {
                        actor.actionCooldown = 0;
                    }

                    if (randomInt(100) < script[at + 2] && actor.actionCooldown <= 0) {

                        actor.actionCooldown = actor.actionCooldownLength;
                        actor.idleCounter = 0;
                        actor.attackIndex = script[at + 3];
                        applyAction(actor, 0);
                    }

                    actor.scriptOffset += 4;
                    next = false;
                    break;
                }

                case 36: {
                    actor.areaX = script[at + 2];
                    actor.areaY = script[at + 3];
                    actor.areaW = script[at + 4];
                    actor.areaH = script[at + 5];
                    actor.moveStepX = script[at + 6] * 150 / 100;
                    actor.moveStepY = script[at + 7] * 150 / 100;
                    // The step count for command 37 is read from the script at at+8 rather than
                    // from a single byte.
                    actor.moveStepsLeft = ScriptUtil.resolveOffset(at + 8, script);

                    // build the carrying area
                    int left = actor.areaX * cellWidth + actor.x;
                    int top = actor.areaY * cellHeight + actor.y;
                    int right = actor.areaW * cellWidth + left;
                    int bottom = actor.areaH * cellHeight + top;

                    // GUARD - MAX
                    if (blockerCount < blockLeft.length) {
                        addBlocker(left, top, right, bottom);
                    }

                    actor.scriptOffset += 10;
                    next = false;
                    break;
                }

                case 37: {
                    if (--actor.moveStepsLeft >= 0) { // NEXT COUNT

                        for (int remaining = objectCount; remaining > 0; remaining--) {

                            ObjectData pActor = objects[objectCount - remaining];

                            // Other than itself
                            if (pActor != actor) {

                                int pflag = pActor.flags;

                                if ((0xA000 & pflag) == 0 && (pflag & 0x5F) != 0) {

                                    int y = pActor.y;

                                    // Actors flagged 0x10000000 in statusFlags are tested at baseY
                                    // rather than their current y.
                                    if ((pActor.statusFlags & 0x10000000) != 0) {
                                        y = pActor.baseY;
                                    }

                                    for (int area = 0; area < blockerCount; area++) {

                                        int left = blockLeft[area];
                                        int top = blockTop[area];
                                        int right = blockRight[area];
                                        int bottom = blockBottom[area];
                                        int x = pActor.x;

                                        // carry whoever stands inside an area
                                        if (x >= left && y >= top && x <= right && y <= bottom) {
                                            pActor.x = x + actor.moveStepX;
                                            pActor.y += actor.moveStepY;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        for (int area = 0; area < blockerCount; area++) {

                            blockLeft[area] = blockLeft[area] + actor.moveStepX;
                            blockTop[area] = blockTop[area] + actor.moveStepY;
                            blockRight[area] += actor.moveStepX;
                            blockBottom[area] += actor.moveStepY;

                        }

                        actor.x += actor.moveStepX;
                        actor.y += actor.moveStepY;

                        next = false;
                        break;
                    }

                    // The areas are shared static tables, so this clears every queued area,
                    // including any added by other actors.
                    blockerCount = 0;
                    actor.moveStepsLeft = 0;
                    actor.scriptOffset += 2;

                    next = false;
                    break;
                }

                default:
                    break;
            }

            // Byte 127 marks the end of a script: the next pass starts again at its first command.
            // Opcodes that are not listed in the switch do not move the position, so only this
            // check can end the loop on such a byte.
            if (script[actor.scriptStart + actor.scriptOffset] == 127) {
                actor.scriptOffset = 0;
                next = false;
            }

        }

        // IDLE
        if (++actor.idleCounter >= 6 && (actor.flags & 0x880000) == 0) {
            ActorState spr = actor.sprite;
            spr.frame = (actor.direction & 1) + 0;        // set normal
            ScriptPlayer.execute(spr, actor);
        }

    }

    public static Randomizer randomizer = new Randomizer();
    public static int selectedEntry;
    public int frontLayerMap;
    public int backLayerMap;
    public int mainLayerMap;
    public boolean ready = false;
    public int downloadStep;
    public int touchX;
    public boolean gameFrozen;
    public boolean menuReturned;
    public boolean resumed;
    public boolean menuActive;
    public int gold;
    public int cameraMoveMode;
    public int cameraStepY;
    public int cameraSpeed;
    public boolean skippingTalk;
    public int spawnX;
    public int spawnY;
    public int resultIndex;
    public boolean titleMode;
    public int phase;
    public int defaultCameraSpeed;
    public int skillFlash;
    public boolean stageCleared;
    public int itemSelectState;
    public int totalScore;
    public float resultScale;
    public int resultTimer;

    // Per-frame logic: the menu sequence runs while menuActive is set; otherwise the
    // units, the camera and the sceneState machine advance.
    public final void tick() {
        // Nothing advances until ready is set.
        if (!ready) {
            return;
        }
        // The branch is chosen by the value read at entry. Clearing this.menuActive in state 10000
        // only takes effect on the next tick.
        int i = 0;
        if (this.menuActive) {
            int step = this.phase;
            if (step != 0) {
                if (step != 1) {
                    if (step != 2) {
                        if (step != 3) {
                            if (step != 60) {
                                if (step != 85) {
                                    if (step != 100) {
                                        if (step != 9999) {
                                            if (step != 10000) {
                                                switch (step) {
                                                    case 80:
                                                        addPlayButtons();
                                                        screenTransition.play(13);
                                                        // 80 fades out, 81 waits for the fader, and 82
                                                        // changes scene and opens the menu in state 100.
                                                        this.phase = 81;
                                                        break;
                                                    case 81:
                                                        if (screenTransition.update()) {
                                                            this.phase = 82;
                                                        }
                                                        break;
                                                    case 82:
                                                        enterState(8, false);
                                                        menuReturned = true;
                                                        reloadState(true);
                                                        sceneState = 100;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } else {
                                                gameFrozen = false;
                                                this.menuActive = false;
                                            }
                                        } else {
                                            // 9999 waits one extra tick before 10000 releases the
                                            // freeze and leaves the menu.
                                            this.phase = 10000;
                                        }
                                    } else {
                                        // Download steps: 0 fetches and parses the list inside
                                        // this one tick, 10 reports the outcome, and 100 changes
                                        // scene. At step 100 the change is repeated every tick
                                        // while phase stays 100.
                                        int downloadStep = this.downloadStep;
                                        int finished;
                                        if (downloadStep == 0) {
                                            this.listener.sendEmptyMessage(8);
                                            DownloadState.result = 0;
                                            byte[] buffer = new byte[1024];
                                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                            try {
                                                Log.d("SpExSangoSP", "Dwonload list:/download.txt");
                                                InputStream inputStream = ((HttpURLConnection) new URL("/download.txt")
                                                        .openConnection()).getInputStream();
                                                while (true) {
                                                    int read = inputStream.read(buffer);
                                                    if (read == -1) {
                                                        break;
                                                    }
                                                    stream.write(buffer, 0, read);
                                                }
                                                inputStream.close();
                                                buffer = null;
                                                buffer = stream.toByteArray();
                                            } catch (Exception e) {}
                                            String list = new String(buffer);
                                            String rest = new String(buffer);
                                            int index = 0;
                                            int count = 0;
                                            // Each entry of the list ends with "%N".
                                            while (index != -1) {
                                                index = rest.indexOf("%N");
                                                if (index < 0) {
                                                    break;
                                                }
                                                count++;
                                                rest = rest.substring(index + 2, rest.length());
                                            }
                                            DownloadState.entries = new DownloadEntry[count];
                                            int created = 0;
                                            while (true) {
                                                DownloadEntry[] entries = DownloadState.entries;
                                                if (created >= entries.length) {
                                                    break;
                                                }
                                                entries[created] = new DownloadEntry();
                                                created++;
                                            }
                                            // The entry count comes from the "%N" markers, so each
                                            // marker needs a "type" field before it. Five
                                            // characters after the start of "type" skip the key
                                            // and one separator. Then comes one decimal digit, one
                                            // more separator, and the address up to "%N". For
                                            // example, "type=3,abc%N" gives type 3 and address
                                            // "abc".
                                            for (int k = 0; k < count; k++) {
                                                String line = list.substring(list.indexOf("type") + 5, list.length());
                                                int type = Integer.parseInt(line.substring(0, 1));
                                                int end = line.indexOf("%N");
                                                String url = line.substring(2, end);
                                                DownloadEntry entry = DownloadState.entries[k];
                                                entry.type = type;
                                                entry.url = url;
                                                // The next entry is searched for only after the one
                                                // just consumed.
                                                list = line.substring(end + 2, line.length());
                                            }
                                            int checked = 0;
                                            while (true) {
                                                DownloadEntry[] entries = DownloadState.entries;
                                                if (checked >= entries.length) {
                                                    break;
                                                }
                                                if (entries[checked].type == 1) {
                                                    throw null;
                                                }
                                                checked++;
                                            }
                                            int fetched = 0;
                                            while (true) {
                                                DownloadEntry[] entries = DownloadState.entries;
                                                if (fetched >= entries.length) {
                                                    break;
                                                }
                                                String url = entries[fetched].url;
                                                ByteArrayOutputStream fileStream = new ByteArrayOutputStream();
                                                try {
                                                    String address = "" + url;
                                                    Log.d("SpExSangoSP", "download url:" + address);
                                                    InputStream inputStream = ((HttpURLConnection) new URL(address)
                                                            .openConnection()).getInputStream();
                                                    byte[] fileBuffer = new byte[1024];
                                                    while (true) {
                                                        int read = inputStream.read(fileBuffer);
                                                        if (read == -1) {
                                                            break;
                                                        }
                                                        fileStream.write(fileBuffer, 0, read);
                                                    }
                                                    inputStream.close();
                                                    Log.d("SpExSangoSP",
                                                            "download size:" + fileStream.toByteArray().length);
                                                    throw null;
                                                } catch (Exception e) {
                                                    // The index advances only in the catch block, which
                                                    // every pass reaches, so each address is requested
                                                    // once. A failed request moves on to the next.
                                                    fetched++;
                                                }
                                            }
                                            int visited = 0;
                                            DownloadEntry[] entries;
                                            while (true) {
                                                entries = DownloadState.entries;
                                                if (visited >= entries.length) {
                                                    break;
                                                }
                                                Object url = entries[visited].url;
                                                visited++;
                                            }
                                            // Result 1 means the list held no entries; any entry
                                            // gives -1. Step 10 turns this into message 12 or 13.
                                            if (entries.length == 0) {
                                                DownloadState.result = 1;
                                            } else {
                                                DownloadState.result = -1;
                                            }
                                            this.listener.sendEmptyMessage(11);
                                            this.downloadStep = 10;
                                            finished = 0;
                                        } else if (downloadStep != 10) {
                                            if (downloadStep == 100) {
                                                finished = 1;
                                            } else {
                                                finished = 0;
                                            }
                                        } else {
                                            if (DownloadState.result == 1) {
                                                this.listener.sendEmptyMessage(12);
                                            } else {
                                                this.listener.sendEmptyMessage(13);
                                            }
                                            this.downloadStep = 100;
                                            finished = 0;
                                        }
                                        if (finished == 1) {
                                            enterState(8, false);
                                        }
                                    }
                                } else {
                                    updateEnding();
                                    if (splashFinished) {
                                        enterState(8, false);
                                    }
                                }
                            } else if (updateSettingsMenu()) {
                                if (titleMode) {
                                    enterState(1, true);
                                    sceneState = 5;
                                } else {
                                    // LoaderThread shows the second banner and hides the main one
                                    // on the UI thread.
                                    if (this.session.ready) {
                                        new LoaderThread(this.session).start();
                                    }
                                    this.phase = 20;
                                    addPauseMenuButtons();
                                    menuZoom = 1.0F;
                                }
                                // The cursor resets on both paths once loading has finished.
                                menuCursor = 0;
                            }
                        } else if (++stateCounters[2] > 5) {
                            this.phase = 20;
                        }
                    } else {
                        // values[1] is set to 1 on entry, so this state lasts 4 ticks.
                        if (++stateCounters[1] > 4) {
                            this.phase = 3;
                            stateCounters[2] = 1;
                        }
                    }
                } else {
                    // Intro slide: the offset starts at Screen.height and shrinks by a speed that
                    // begins at 64 and grows by 16 each tick. After n ticks it has moved 64n +
                    // 8n(n-1). A height of 480 reaches 0 on the fifth tick.
                    stateCounters[0] -= introSpeeds[0];
                    introSpeeds[0] += 16;
                    // The clamp turns an overshoot into exactly 0, so the check below always fires
                    // on the tick that passes zero.
                    if (stateCounters[0] < 0) {
                        stateCounters[0] = 0;
                    }
                    if (stateCounters[0] == 0) {
                        this.phase = 2;
                        stateCounters[0] = 0;
                        stateCounters[1] = 1;
                        stateCounters[2] = 0;
                    }
                }
            } else {
                this.phase = 1;
                stateCounters[0] = Screen.height;
                introSpeeds[0] = 64;
                stateCounters[1] = 0;
                stateCounters[2] = 0;
                // These images are loaded once, when the menu sequence starts, before the intro
                // slide.
                SpriteCache.load(129);
                SpriteCache.load(130);
                SpriteCache.load(131);
                SpriteCache.load(132);
                SpriteCache.load(134);
                SpriteCache.load(135);
                SpriteCache.load(137);
                SpriteCache.load(165);
                SpriteCache.load(166);
                SpriteCache.load(167);
            }
            // While the menu sequence runs, tick always returns here. Any sceneState set above is
            // acted on only after state 10000 clears menuActive.
            return;
        }
        // While frozen, units, camera, layers, effects and gameState all stand still.
        if (gameFrozen) {
            return;
        }
        // talkingObjects may hold null slots for the event check. runTalkScript below gets
        // every slot as it is.
        int unitIndex = 0;
        while (true) {
            ObjectData[] units = talkingObjects;
            if (unitIndex >= units.length) {
                break;
            }
            ObjectData unit = units[unitIndex];
            // Every unit with status bit 0x20000 gets its own chance each frame. skippingTalk is set
            // here and cleared when a talk starts.
            if (unit != null && (unit.statusFlags & 0x20000) != 0 && randomizer.chance(10)) {
                skippingTalk = true;
            }
            unitIndex++;
        }
        if (actorScriptsEnabled) {
            int updated = 0;
            while (true) {
                ObjectData[] units = talkingObjects;
                if (updated >= units.length) {
                    break;
                }
                runTalkScript(units[updated]);
                updated++;
            }
        }
        int frames = cameraStepsLeft;
        // A scripted scroll moves by fixed steps for cameraStepsLeft ticks. It ignores focusSprite and
        // the target clamp until it runs out.
        if (frames > 0) {
            cameraStepsLeft = frames - 1;
            cameraX += cameraStepX;
            cameraY += cameraStepY;
        } else {
            int stepX = cameraStepX;
            int stepY = cameraStepY;
            ObjectData target = focusSprite;
            if (target != null) {
                focusCameraOn(target, cameraMoveMode);
                int speed = cameraSpeed;
                if (speed <= 0) {
                    speed = defaultCameraSpeed;
                }
                // The step becomes plus or minus speed only while a quarter of the remaining
                // distance is at least speed. Otherwise the previous step (cameraStepX) is kept. The sign
                // comes from the old step, not from the side the target is on. For example, with
                // speed 8, a distance of 40 gives 40 >> 2 = 10, so the step is 8; a distance of 28
                // gives 7 and keeps the old step.
                if (Math.abs(cameraX - targetCameraX) >> 2 >= speed) {
                    if (stepX < 0) {
                        stepX = -speed;
                    } else {
                        stepX = speed;
                    }
                }
                // Vertical tracking uses a speed 2 lower than horizontal, and it is skipped when
                // the target has flag 0x10000.
                speed -= 2;
                if (Math.abs(cameraY - targetCameraY) >> 2 >= speed && (focusSprite.flags & 0x10000) == 0) {
                    if (stepY < 0) {
                        stepY = -speed;
                    } else {
                        stepY = speed;
                    }
                }
            }
            int x = cameraX + stepX;
            cameraX = x;
            // A zero step takes the else branch, so a camera already at or past the target snaps
            // onto it. The clamp stops the camera at the target instead of overshooting, in either
            // direction.
            if (stepX < 0) {
                int limit = targetCameraX;
                if (x <= limit) {
                    cameraX = limit;
                }
            } else {
                int limit = targetCameraX;
                if (x >= limit) {
                    cameraX = limit;
                }
            }
            int y = cameraY + stepY;
            cameraY = y;
            if (stepY < 0) {
                int limit = targetCameraY;
                if (y <= limit) {
                    cameraY = limit;
                }
            } else {
                int limit = targetCameraY;
                if (y >= limit) {
                    cameraY = limit;
                }
            }
        }
        // Layers with a size of 0 are not scrolled.
        if (backLayerMap > 0) {
            backLayer.scrollTo(cameraX, cameraY);
        }
        if (mainLayerMap > 0) {
            camera.scrollTo(cameraX, cameraY);
        }
        if (frontLayerMap > 0) {
            frontLayer.scrollTo(cameraX, cameraY);
        }
        updateEffects();
        // Sprite copies (queueCopy) fade: each counts its index down and frees its slot at 0.
        for (int k = 127; k >= 0; k--) {
            Slot copy = sprites[k];
            if (copy != null) {
                int life = copy.index;
                if (life > 0) {
                    life--;
                    copy.index = life;
                }
            }
        }
        for (int k = 0; k < 128; k++) {
            Slot[] list = sprites;
            Slot copy = list[k];
            if (copy != null && copy.index <= 0) {
                copy.secondary = null;
                list[k] = null;
            }
        }
        // The cooldown falls by one per tick and is held at 0.
        if (--adCooldownTimer <= 0) {
            adCooldownTimer = 0;
        }
        int state = sceneState;
        if (state != 0) {
            if (state != 5) {
                if (state == 30) {
                    // State 30 waits for the fade. After Continue it goes back to the town menu, otherwise
                    // state 31 loads the stage on the next tick.
                    if (screenTransition.update()) {
                        if (demoMode) {
                            reloadState(false);
                            sceneState = 100;
                            return;
                        }
                        sceneState = 31;
                    }
                    return;
                }
                if (state == 31) {
                    // Input is cleared before loading, so keys held during the fade do not carry
                    // into the stage.
                    addPlayButtons();
                    loadEntry(selectedEntry);
                    resetTalkScene();
                    sceneState = 18;
                    return;
                }
                if (state == 50) {
                    updateItemSelect();
                    return;
                }
                if (state == 51) {
                    sceneState = 55;
                    return;
                }
                if (state == 70) {
                    // The player jumps off: remember where it stands, then lift it.
                    ObjectData unit = AppContext.gameState.player;
                    // A unit with motion bit 0x10 is landed first, so the saved position is a
                    // ground position.
                    if ((unit.buffFlags & 0x10) != 0) {
                        toggleRide(unit, 0);
                    }
                    ObjectData hero = AppContext.gameState.player;
                    // startY and baseY both get the take-off height. State 71 lands on baseY, and a
                    // revive in state 500 puts the unit back at startY.
                    hero.startX = hero.x;
                    hero.startY = hero.baseY = hero.y;
                    hero.buffFlags &= ~0x20;
                    // The new life starts with full hp (nothing else refills it after a death).
                    hero.hp = hero.maxHp;
                    applyAction(hero, 84);
                    ObjectData jumper = AppContext.gameState.player;
                    jumper.y -= Screen.height;
                    jumper.velY = 0;
                    jumper.flags &= 0xfdffffff;
                    jumper.buffFlags |= 1;
                    jumper.statusFlags |= 0x10000000;
                    jumper.sprite.frame = (jumper.direction & 1) + 52;
                    sceneState = 71;
                    return;
                }
                if (state == 71) {
                    // Fall back down; on landing every enemy on screen is hit.
                    ObjectData unit = AppContext.gameState.player;
                    // The fall speed grows by 4 per tick up to 32, and 16 is added on top. The
                    // first ticks drop 20, 24, 28 pixels, and from the 8th tick on it drops 48.
                    if ((unit.velY += 4) >= 32) {
                        unit.velY = 32;
                    }
                    int y = unit.y;
                    unit.y = unit.velY + 16 + y;
                    ScriptPlayer.execute(unit.sprite, null);
                    GameStateData current = AppContext.gameState;
                    ObjectData hero = current.player;
                    int heroY = hero.y;
                    int landY = hero.baseY;
                    // Landing snaps to the height saved in state 70 rather than to wherever the
                    // fall stopped.
                    if (heroY >= landY) {
                        hero.y = landY;
                        hero.statusFlags &= 0xefffffff;
                        hero.velY = 0;
                        // State 100 ends the jump's action (84): it clears the action guard
                        // 0x20000 that keeps input off, and the player stands.
                        hero.state = 100;
                        current.invincibleTimer = 15;
                        hero.buffFlags = hero.buffFlags & ~1 | 4;
                        hero.hitState = 0;
                        hero.hitTimer = 0;
                        hero.flags &= 0xfd7effff;
                        hero.sprite.frame = (hero.direction & 1) + 0;
                        // i starts at 0 from its declaration and is not used elsewhere, so every
                        // unit is scanned. Hit units are those on screen between cameraLeft and
                        // cameraRight, measured against the main layer's scroll.
                        for (; i < objectCount; i++) {
                            ObjectData target = objects[i];
                            int flags = target.flags;
                            // The landing hit skips units with flag 0x8000 or any of 0x810200, and
                            // only units with flag 2 are considered.
                            if ((0x8000 & flags) == 0 && (flags & 2) != 0) {
                                int screenX = target.x - camera.scrollX;
                                if (screenX >= cameraLeft && screenX <= cameraRight && (flags & 0x810200) == 0) {
                                    target.hitState = 22;
                                    resolveHit(AppContext.gameState.player, target, 1, true);
                                }
                            }
                        }
                        sceneState = 20;
                    }
                    return;
                }
                switch (state) {
                    case 5:
                        break;
                    case 10:
                        // State 10 also waits for the menu sequence to end before starting the
                        // stage.
                        if (screenTransition.update() && !this.menuActive) {
                            resetTalkScene();
                            sceneState = 18;
                        }
                        return;
                    case 18:
                        if (stepTalkScene()) {
                            sceneState = 20;
                        }
                        return;
                    case 20:
                        updatePlayer();
                        updateObjects();
                        updateTrail();
                        worldParticles.update();
                        return;
                    case 100:
                        updateTownMenu();
                        return;
                    case 120:
                        if (updateGoldShop()) {
                            // With titleMode set, state 5 handles the scene change and music
                            // on the next tick.
                            if (titleMode) {
                                enterState(1, true);
                                sceneState = 5;
                                return;
                            }
                            addPlayButtons();
                            sceneState = 20;
                        }
                        return;
                    case 140:
                        if (updateHelpPages()) {
                            if (titleMode) {
                                enterState(1, true);
                                sceneState = 5;
                                return;
                            }
                            addPlayButtons();
                            sceneState = 20;
                        }
                        return;
                    case 200:
                        if (updateResultScreen()) {
                            if (demoMode) {
                                saveSlot(0);
                            }
                            stageCleared = true;
                            // Field 11 of the stage's data row decides whether a closing event
                            // runs before the fade to the next stage.
                            if (GameConfig.levelTable[selectedEntry][11] > 0) {
                                openSaveMenu(-1, true);
                                sceneState = 300;
                                return;
                            }
                            screenTransition.play(13);
                            sceneState = 30;
                        }
                        return;
                    case 250:
                        {
                            GameStateData current = AppContext.gameState;
                            // State 250 waits for the same threshold as the charge in state 56 and
                            // then sets charge state 10.
                            if (current.chargeTimer > 43) {
                                current.chargeState = 10;
                                sceneState = 20;
                            }
                            return;
                        }
                    case 300:
                        updateSaveMenu();
                        return;
                    case 500:
                        if (updateEquipMenu()) {
                            releaseImages(false);
                            fallbackStrings.finish();
                            actorScriptsEnabled = true;
                            sceneState = 20;
                            resumed = true;
                            addPlayButtons();
                            ObjectData unit = AppContext.gameState.player;
                            if ((unit.buffFlags & 0x10) == 0) {
                                unit.sprite.animId = 3;
                            } else {
                                // A unit with motion bit 0x10 gets an animation set chosen by its
                                // kind; otherwise it gets set 3.
                                unit.sprite.animId = unit.heldKind - 1 + 43;
                            }
                            ActorState sprite = unit.sprite;
                            sprite.frame = (sprite.frame & 1) + 0;
                            ScriptPlayer.execute(sprite, null);
                            ObjectData hero = AppContext.gameState.player;
                            int status = hero.statusFlags;
                            // A revive during a jump drops the unit back to the height it jumped
                            // from.
                            if ((status & 0x10000000) != 0) {
                                hero.statusFlags = status & 0xefffffff;
                                hero.y = hero.startY;
                            }
                            hero.flags &= ~0x20000;
                            hero.statusFlags &= 0xbfffffff;
                        }
                        return;
                    case 1000:
                        // The result screen opens at page 0 with its timer reset, then state 2000
                        // updates it.
                        if (updateGameOver()) {
                            setContinueStep(0);
                            this.resultIndex = 0;
                            resultTimer = 0;
                            addContinueButtons();
                            resultScale = 1.0F;
                            sceneState = 2000;
                        }
                        return;
                    case 2000:
                        updateContinueMenu();
                        return;
                    case 9999:
                        // The logo hands over to the title in state 0.
                        if (updateEnding()) {
                            sceneState = 0;
                        }
                        return;
                    default:
                        // Skill sequence: charge, effect, cost, hit.
                        switch (state) {
                            case 55:
                                {
                                    ObjectData unit = AppContext.gameState.player;
                                    ActorState sprite = unit.sprite;
                                    sprite.frame = (unit.direction & 1) + 14;
                                    ScriptPlayer.execute(sprite, null);
                                    GameStateData current = AppContext.gameState;
                                    current.chargeTimer = 0;
                                    sceneState = 56;
                                    soundPlayer.play(40, false);
                                    return;
                                }
                            case 56:
                                {
                                    ScriptPlayer.execute(AppContext.gameState.player.sprite, null);
                                    GameStateData current = AppContext.gameState;
                                    int charge = current.chargeTimer;
                                    // The charge rises by 3 while under 27, by 2 while under 35,
                                    // then by 1. From 0 it passes 43 on the 22nd tick: 9 ticks to
                                    // reach 27, 4 more to reach 35, and 9 more to reach 44.
                                    if (charge < 27) {
                                        current.chargeTimer = charge + 3;
                                    } else if (charge < 35) {
                                        current.chargeTimer = charge + 2;
                                    } else {
                                        current.chargeTimer = charge + 1;
                                    }
                                    if (current.chargeTimer > 43) {
                                        ObjectData unit = current.player;
                                        int x = unit.x;
                                        int y = unit.y - unit.sprite.offsetY;
                                        int kind = unit.heldKind;
                                        // Effect position: kinds 2 and 5 are shifted 10 pixels
                                        // sideways by direction bit 0 and raised 48; other kinds
                                        // are raised 28 above the sprite top.
                                        if (kind != 2 && kind != 5) {
                                            y -= 28;
                                        } else {
                                            if ((unit.direction & 1) == 0) {
                                                x += 10;
                                            } else {
                                                x -= 10;
                                            }
                                            y -= 48;
                                        }
                                        spawnEffect(unit, 181, 9, 2, x, y);
                                        sceneState = 57;
                                        soundPlayer.play(40, false);
                                        freeSpritesAndCollect();
                                    }
                                    return;
                                }
                            case 57:
                                {
                                    ScriptPlayer.execute(AppContext.gameState.player.sprite, null);
                                    if (isEffectGone(181, 9)) {
                                        // The flash and timer start only after effect 181 has
                                        // finished playing.
                                        skillFlash = 99;
                                        itemSelectState = 30;
                                        sceneState = 58;
                                    }
                                    return;
                                }
                            case 58:
                                if (updateItemSelect()) {
                                    // Item 201 pays for the skill first, power covers the rest.
                                    int stock = wallet.getCount(201);
                                    int[] costs = this.skillSlotCosts;
                                    GameStateData current = AppContext.gameState;
                                    int cost = costs[current.cursor];
                                    // Item 201 is spent first and power covers any remainder. For
                                    // example, cost 5 with 3 items leaves 0 items and takes 2 from
                                    // power.
                                    if (stock > 0) {
                                        if (stock >= cost) {
                                            wallet.addItem(201, -cost);
                                        } else {
                                            wallet.addItem(201, -stock);
                                            AppContext.gameState.power -= cost - stock;
                                        }
                                    } else {
                                        current.power -= cost;
                                    }
                                    GameStateData caster = AppContext.gameState;
                                    if (caster.power + stock <= 0) {
                                        caster.power = 0;
                                    }
                                    caster.specialActive = true;
                                    // The hits land in state 59 when timer runs out: 15 ticks, unless
                                    // the special's effect (drawFrame, phase 0) sets its own length.
                                    caster.timer = 15;
                                    caster.chargeTimer = 0;
                                    caster.phase = 0;
                                    caster.chargeState = 0;
                                    sceneState = 59;
                                    // Skill levels must be 1 to 9 to index the nine sound ids.
                                    int level = skillSlotTypes[caster.cursor] - 1;
                                    soundPlayer.play((new int[]{41, 42, 43, 44, 45, 46, 47, 48, 49})[level], false);
                                }
                                return;
                            case 59:
                                {
                                    ScriptPlayer.execute(AppContext.gameState.player.sprite, null);
                                    GameStateData current = AppContext.gameState;
                                    if (--current.timer <= 0) {
                                        current.specialActive = false;
                                        freeSpritesAndCollect();
                                        System.gc();
                                        for (int k = 0; k < objectCount; k++) {
                                            ObjectData target = objects[k];
                                            int flags = target.flags;
                                            if ((0x8200 & flags) == 0 && (flags & 2) != 0) {
                                                int screenX = target.x - camera.scrollX;
                                                // Units with any of flags 0x700 keep their hit state
                                                // but still take the attack.
                                                if (screenX >= cameraLeft && screenX <= cameraRight && (0x810000 & flags) == 0) {
                                                    if ((flags & 0x700) == 0) {
                                                        target.hitState = 22;
                                                    }
                                                    GameStateData caster = AppContext.gameState;
                                                    // Damage is the third value of the skill level's
                                                    // triple in skillData; for example, level 2 reads
                                                    // index 5.
                                                    resolveHit(caster.player, target, GameConfig.skillData[(skillSlotTypes[caster.cursor] - 1) * 3 + 2], false);
                                                }
                                            }
                                        }
                                        // The overlay slides out (pages 80 and 100), closes and returns to play.
                                        sceneState = 50;
                                    }
                                    return;
                                }
                            case 60:
                                updatePlayer();
                                // Input is still read during the tutorial; play resumes in state
                                // 20 once it reports done.
                                if (stepTransition()) {
                                    sceneState = 20;
                                }
                                return;
                            default:
                                return;
                        }
                }
            }
            // Reached only for state 5. It changes scene, starts music track 0 and moves on to
            // state 10.
            enterState(1, true);
            soundPlayer.play(0, true, false);
            sceneState = 10;
        } else {
            // State 0 is the title; it hands over to state 5 once the scene reports done.
            checkSplashDone();
            if (splashFinished) {
                sceneState = 5;
            }
        }
    }

    public int startupStep;
    public int[] buttonX;
    public int blockTimer;
    public int soundId;
    public int trailState;
    public int avatarPosY;

    public final void updateObjects() {
        GameStateData gameStateData = AppContext.gameState;
        ObjectData playerObject = gameStateData.player;
        // Player flag 0x4000 freezes every object update.
        if ((playerObject.flags & 0x4000) != 0) {
            return;
        }
        int timedTalkId = gameStateData.timedTalkId;
        // talkTimer only counts down while timedTalkId is positive. On expiry the talk is queued
        // and this update ends.
        if (timedTalkId > 0 && --gameStateData.talkTimer <= 0) {
            gameStateData.talkTimer = 0;
            queueTalk(playerObject, timedTalkId);
            return;
        }
        int watchId = gameStateData.watchId;
        // A watched object that no longer exists queues watchTalkId. watchId is cleared first,
        // which stops this branch on later updates, and the update ends.
        if (watchId > 0 && findObject(watchId) == null) {
            gameStateData.watchId = 0;
            queueTalk(gameStateData.player, gameStateData.watchTalkId);
            return;
        }
        // Floored at zero so it never goes negative.
        if (--noRetreatTimer <= 0) {
            noRetreatTimer = 0;
        }
        // Only objects with active > 0 are updated, last slot first.
        for (int i = objectCount - 1; i >= 0; i--) {
            ObjectData obj = objects[i];
            if (obj.type > 0) {
                short reviveDelay = obj.reviveDelay;
                int handled;
                // Revival cycle for objects with reviveDelay set and any of flags 2, 4 or 8.
                // handled == 1 skips every other update for this object on this frame.
                if (reviveDelay != 0) {
                    int flags = obj.flags;
                    if ((flags & 0xe) != 0) {
                        if ((flags & 0x200000) != 0) {
                            // 0x200000 marks a pending respawn. A negative reviveDelay does
                            // nothing here, but the object stays parked because handled is still
                            // 1.
                            if (reviveDelay > 0) {
                                // respawn at the start position
                                obj.timer = reviveDelay;
                                obj.buffFlags &= ~1;
                                int respawnFlags = ~0x208000 & flags;
                                obj.flags = respawnFlags;
                                byte dir = obj.direction = obj.baseFacing;
                                obj.x = obj.startX;
                                obj.y = obj.startY;
                                obj.step = 0;
                                // Flag 8 keeps the current hp across a respawn.
                                if ((respawnFlags & 8) == 0) {
                                    obj.hp = obj.maxHp;
                                }
                                // Keeping only the low 16 bits also drops every death, removal and
                                // hurt flag above 0xffff, so the object restarts without them.
                                obj.flags = respawnFlags & 0xffff;
                                ActorState respawnAnim = obj.sprite;
                                respawnAnim.flags &= ~1;
                                respawnAnim.frame = (dir & 1) + 0;
                                ScriptPlayer.execute(respawnAnim, obj);
                            }
                            handled = 1;
                        } else {
                            int stateFlags = obj.buffFlags;
                            // stateFlags bit 1 means waiting to revive, and timer only counts down
                            // while it is set. When timer reaches zero, 0x200000 is set and the
                            // respawn itself happens on the next update.
                            if ((stateFlags & 1) == 0 || --obj.timer > 0) {
                                handled = 0;
                            } else {
                                obj.buffFlags = stateFlags & ~1;
                                obj.flags = flags | 0x200000;
                                handled = 1;
                            }
                        }
                    } else {
                        handled = 0;
                    }
                } else {
                    handled = 0;
                }
                if (handled != 1) {
                    int flags = obj.flags;
                    int done;
                    if ((0x200000 & flags) == 0) {
                        int remaining;
                        // Flag 8 with a positive timer makes an object timed: it counts down and
                        // is removed at zero. From 40 down to 21, 0x2000 is set only when
                        // frameCounter & 3 is 0. From 20 down it is set when frameCounter & 1 is
                        // 0.
                        if ((flags & 8) != 0 && (remaining = obj.timer) > 0) {
                            remaining--;
                            short left = (short) remaining;
                            obj.timer = left;
                            // blink faster as the timer runs out
                            if (left <= 40) {
                                int blinkFlags = flags & ~0x2000;
                                obj.flags = blinkFlags;
                                if (left <= 20) {
                                    if ((frameCounter & 1) == 0) {
                                        obj.flags = blinkFlags | 0x2000;
                                    }
                                } else if ((frameCounter & 3) == 0) {
                                    obj.flags = blinkFlags | 0x2000;
                                }
                            }
                            if (left <= 0) {
                                removeObject(obj);
                            }
                            done = 0;
                        } else if ((0x2000000 & flags) != 0 && (flags & 0x1000000) == 0) {
                            ScriptPlayer.execute(obj.sprite, obj);
                            if ((obj.sprite.flags & 1) != 0) {
                                int deathFlags = obj.flags;
                                if ((deathFlags & 2) != 0) {
                                    short points = obj.score;
                                    // Scores of 1000 or more are experience, fed in by the player update, instead of score.
                                    if (points >= 1000) {
                                        AppContext.gameState.pendingExperience += points;
                                    } else {
                                        AppContext.gameState.score += points;
                                    }
                                    GameStateData rewardState = AppContext.gameState;
                                    if ((0x8000000 & rewardState.player.statusFlags) != 0) {
                                        int gold = rewardState.gold;
                                        rewardState.gold = Easing.scaleAdd(obj.bonus, 150, 100, gold);
                                    } else {
                                        rewardState.gold += obj.bonus;
                                    }
                                    // Kill counters advance only for objects worth points or gold.
                                    if (points > 0 || obj.bonus > 0) {
                                        rewardState.kills++;
                                        rewardState.totalKills++;
                                        rewardState.killCount++;
                                        rewardState.comboKills++;
                                    }
                                }
                                if ((deathFlags & 0x800) != 0 && (deathFlags & 0x10000000) == 0) {
                                    // Clearing 0x2000000 takes the object out of the dying branch,
                                    // so this death talk is queued once.
                                    obj.flags = deathFlags & 0xfdffffff;
                                    queueTalk(obj, obj.talkId);
                                }
                                GameStateData goalState = AppContext.gameState;
                                int killGoal = goalState.killGoal;
                                // This is checked after every finished death. Once kills reaches
                                // killGoal, the goal talk is queued again for each later kill.
                                if (killGoal > 0 && goalState.kills >= killGoal) {
                                    queueTalk(obj, goalState.killGoalTalk);
                                }
                                if (obj.reviveDelay > 0) {
                                    int reviveFlags = obj.flags;
                                    // Flags 0x10 or 0x40 prevent revival. 0x8000 keeps the waiting
                                    // object out of hit tests and actor updates, and the respawn
                                    // step clears it again.
                                    if ((reviveFlags & 0x50) == 0) {
                                        obj.flags = reviveFlags & 0xfdffffff | 0x8000;
                                        obj.buffFlags |= 1;
                                        obj.hitState = 0;
                                        ActorState reviveAnim = obj.sprite;
                                        reviveAnim.frame = (obj.direction & 1) + 0;
                                        ScriptPlayer.execute(reviveAnim, obj);
                                    } else {
                                        obj.flags |= 0x1000000;
                                    }
                                } else {
                                    obj.flags |= 0x1000000;
                                }
                            }
                            done = 1;
                        } else if ((flags & 0x1000000) == 0) {
                            done = 0;
                        } else {
                            removeObject(obj);
                            done = 1;
                        }
                    } else {
                        done = 0;
                    }
                    if (done != 1) {
                        int motionFlags = obj.statusFlags;
                        int airborne;
                        // Ballistic motion: position moves by the old velocity, then acceleration
                        // is added. Example with y 90, velY 6 (accY 0) and floorY 100: the next
                        // update gives y 96, still airborne, and the rest is skipped. The one
                        // after gives 102, which is snapped to 100 and clears statusFlags 0x80000 and
                        // 0x10000000, and the normal update runs on that same frame.
                        if ((0x80000 & motionFlags) != 0) {
                            int posX = obj.x;
                            int velX = obj.velX;
                            obj.x = posX + velX;
                            int posY = obj.y;
                            int velY = obj.velY;
                            int newY = obj.y = posY + velY;
                            obj.velX = velX + obj.accelX;
                            obj.velY = velY + obj.accelY;
                            int floorY = obj.baseY;
                            if (newY <= floorY) {
                                airborne = 1;
                            } else {
                                obj.y = floorY;
                                obj.statusFlags = motionFlags & 0xeff7ffff;
                                airborne = 0;
                            }
                        } else {
                            airborne = 0;
                        }
                        if (airborne != 1) {
                            int objFlags = obj.flags;
                            if ((objFlags & 0x8000) == 0) {
                                int hitIndex;
                                findHit: {
                                    // Objects with any of these flag bits are not hit-tested.
                                    // Effects are scanned newest first, and only the first
                                    // overlapping live effect (flag 2) counts. An object takes at
                                    // most one hit per update.
                                    if ((0x40808018 & objFlags) == 0 && (objFlags & 0x40) == 0) {
                                        // An object with flag 1 is hit by effects whose owner
                                        // lacks flag 1. Other objects are hit by effects whose
                                        // owner lacks flags 2 and 4. Ownerless effects hit only
                                        // flag-1 objects.
                                        int targetMask = (objFlags & 1) != 0 ? 1 : 6;
                                        for (hitIndex = effectCount - 1; hitIndex >= 0; hitIndex--) {
                                            Effect effect = AppContext.effects[hitIndex];
                                            if ((2 & effect.flags) != 0) {
                                                ObjectData owner = effect.owner;
                                                if (owner != null ? (owner.flags & targetMask) == 0 : (obj.flags & 1) != 0) {
                                                    int effectX = effect.x;
                                                    int boxLeft = effect.boundLeft + effectX;
                                                    int effectY = effect.y;
                                                    if (overlapsRect(boxLeft, effect.boundTop + effectY, effect.boundRight + effectX, effectY + effect.boundBottom, obj)) {
                                                        int effectFlags = effect.flags;
                                                        // Flag 4 makes a one-shot hit. Clearing 2 and 4
                                                        // stops the effect hitting anything else, and
                                                        // hitState 22 requests knockback unless the object
                                                        // has 0x100.
                                                        if ((effectFlags & 4) != 0) {
                                                            effect.flags = effectFlags & ~6;
                                                            effect.frames = 0;
                                                            effect.delay = 0;
                                                            if ((obj.flags & 0x100) == 0) {
                                                                obj.hitState = 22;
                                                            }
                                                            ObjectData effectOwner = effect.owner;
                                                            int hitX = effect.x;
                                                            int hitY = effect.y;
                                                            spawnSparks(effectOwner, hitX, hitY, effect.power);
                                                        }
                                                        // Flag 0x20 also requests knockback, unless the
                                                        // object has 0x100 or statusFlags 0x4000000.
                                                        if ((effect.flags & 0x20) != 0 && (obj.flags & 0x100) == 0
                                                                && (obj.statusFlags & 0x4000000) == 0) {
                                                            obj.hitState = 22;
                                                        }
                                                        break findHit;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Reached only when no effect matched.
                                    hitIndex = -1;
                                }
                                if (hitIndex >= 0) {
                                    Effect effect = AppContext.effects[hitIndex];
                                    boolean knockback;
                                    if ((effect.sprite.flags & 0x10000000) != 0) {
                                        knockback = false;
                                    } else {
                                        knockback = true;
                                    }
                                    ObjectData owner = effect.owner;
                                    // An ownerless effect is resolved with the object as its own
                                    // attacker.
                                    if (owner == null) {
                                        resolveHit(obj, obj, effect.power, knockback);
                                    } else {
                                        resolveHit(owner, obj, effect.power, knockback);
                                    }
                                    Effect hit = AppContext.effects[hitIndex];
                                    int hitFlags = hit.flags;
                                    // Flag 0x40 effects are spent after one hit. 0x8000 also drops
                                    // their link.
                                    if ((hitFlags & 0x40) != 0) {
                                        if ((0x8000 & hitFlags) != 0) {
                                            hit.parent = null;
                                        }
                                        hit.flags = hitFlags & ~2;
                                        hit.frames = -1;
                                    }
                                }
                                if (obj.scriptID != 0) {
                                    runAiScript(obj);
                                }
                                updateObject(obj);
                                int hurtCheckFlags = obj.flags;
                                knock: {
                                    // Hurt handling runs while 0x10000 or 0x800000 is set, for
                                    // objects with any of flags 1, 2 or 4 or with statusFlags bit 4.
                                    // statusFlags bit 4 also resets hitState first.
                                    if ((hurtCheckFlags & 0x810000) != 0 && ((hurtCheckFlags & 7) != 0 || (obj.statusFlags & 4) != 0)) {
                                        int hurtStatus = obj.statusFlags;
                                        if ((hurtStatus & 4) != 0) {
                                            obj.hitState = 0;
                                        }
                                        int clearedFlags = hurtCheckFlags & ~0x20000;
                                        obj.moveTimer = 0;
                                        int hurtFlags = clearedFlags | 0x8000000;
                                        obj.flags = hurtFlags;
                                        int newStatus = obj.statusFlags = hurtStatus & 0xefffffff;
                                        obj.knockX = 0;
                                        obj.knockY = 0;
                                        // A fresh hit (hitState 22 or more) starts knockback only
                                        // if none is running and statusFlags 0x4000000 is clear. It
                                        // gives hitTimer 21 and hitState stepping down from 21.
                                        // Only objects with flag 1 or 2 switch to the hurt
                                        // animation, offset 6 from the facing bit.
                                        if ((0x4000000 & newStatus) == 0 && obj.hitState >= 22 && (hurtFlags & 0x10000) == 0) {
                                            obj.hitTimer = 21;
                                            obj.hitState = 21;
                                            if (((obj.flags = hurtFlags | 0x810000) & 3) != 0) {
                                                obj.sprite.frame = (obj.direction & 1) + 6;
                                            }
                                        }
                                        int knockFlags = obj.flags;
                                        int knocked;
                                        if ((knockFlags & 0x10000) != 0) {
                                            int pushedFlags = obj.flags = knockFlags | 0x800000;
                                            // A flag-1 object with buffFlags 0x10 loses one item
                                            // when knocked back, and toggleRide is called with
                                            // 0.
                                            if ((obj.buffFlags & 0x10) != 0 && (pushedFlags & 1) != 0) {
                                                obj.itemCount--;
                                                toggleRide(obj, 0);
                                            }
                                            int hitState = obj.hitState;
                                            if (hitState >= 18 && hitState <= 22) {
                                                // hitState 18 to 22 is shifted by two and masked to
                                                // a direction index: 21 gives 3, 20 gives 2, 19
                                                // gives 1, 18 and 22 give 0. The shifted value is
                                                // not stored back. A knockback starting at 21
                                                // therefore moves four times before hitState drops
                                                // below 18.
                                                hitState += 2;
                                                int dirIndex = hitState & 3;
                                                byte dx = knockbackStepX[dirIndex];
                                                byte dy = knockbackStepY[dirIndex];
                                                // dx is mirrored when bit 0 of dir is clear. dy is
                                                // never mirrored.
                                                if ((obj.direction & 1) != 0) {
                                                    moveObject(obj, dx, dy);
                                                } else {
                                                    moveObject(obj, -dx, dy);
                                                }
                                            } else if (obj.hp <= 0) {
                                                obj.hitState = 0;
                                            }
                                            // Counts down on every update while 0x10000 is set.
                                            // Going below zero ends knockback: 0x10000 is cleared
                                            // and -1 is left, so the recovery step below sees a
                                            // finished knockback.
                                            if (--obj.hitState < 0) {
                                                obj.flags &= ~0x10000;
                                                obj.hitState = -1;
                                            }
                                            knocked = 1;
                                        } else {
                                            // With no knockback running, a dead object is finished
                                            // here. The rest of this block is skipped, including
                                            // the hitTimer countdown and its animation step.
                                            if (obj.hp <= 0) {
                                                defeatObject(obj);
                                                break knock;
                                            }
                                            knocked = 0;
                                        }
                                        if (--obj.hitTimer <= 0) {
                                            int recoverFlags = obj.flags;
                                            int recoverStatus = obj.statusFlags;
                                            // hitState below zero means knockback has finished. A
                                            // flag-1 object without statusFlags 0x1000000 then sets the
                                            // shared invincibleTimer to 15 and buffFlags bit 4.
                                            if (obj.hitState < 0) {
                                                if ((recoverFlags & 1) != 0 && (recoverStatus & 0x1000000) == 0) {
                                                    AppContext.gameState.invincibleTimer = 15;
                                                    obj.buffFlags |= 4;
                                                }
                                                obj.hitState = 0;
                                            }
                                            obj.hitTimer = 0;
                                            // enemies may strike back once they recover
                                            if (((obj.flags = recoverFlags & ~0x800000) & 2) != 0 && knocked == 0) {
                                                ObjectData hero = AppContext.gameState.player;
                                                if ((hero.flags & 0x40000000) == 0) {
                                                    int halfWidth = obj.halfWidth;
                                                    int halfHeight = obj.halfHeight;
                                                    int centerX = obj.x;
                                                    int centerY = obj.y;
                                                    if (overlapsRect(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight, hero) && randomInt(100) < obj.attackChance) {
                                                        obj.idleCounter = 0;
                                                        obj.attackIndex = obj.attackAction;
                                                        applyAction(obj, 0);
                                                        obj.buffFlags |= 0x404;
                                                    }
                                                }
                                            }
                                            if ((obj.buffFlags & 0x400) == 0) {
                                                obj.sprite.frame = (obj.direction & 1) + 0;
                                                obj.flags &= ~0x820000;
                                            }
                                        }
                                        if ((obj.statusFlags & 4) == 0) {
                                            ScriptPlayer.execute(obj.sprite, obj);
                                        }
                                    }
                                }
                                if ((obj.flags & 0xc) != 0 || (obj.statusFlags & 4) != 0) {
                                    ScriptPlayer.execute(obj.sprite, obj);
                                }
                                int talkFlags = obj.flags;
                                // Touch talks are queued whenever the player overlaps the object
                                // and the object lacks 0x10000000.
                                if ((talkFlags & 0x1000) != 0 && (talkFlags & 0x10000000) == 0 && overlaps(playerObject, obj)) {
                                    queueTalk(obj, obj.talkId);
                                }
                                ActorState blockAnim = obj.sprite;
                                int blockFlags = blockAnim.flags;
                                // Animation event bits 0x200, 0x80, 0x10 and 0x2000 are consumed
                                // once by clearing them. 0x1800 is not cleared here, so it queues
                                // a copy on every update while set.
                                if ((blockFlags & 0x200) != 0) {
                                    blockTimer = blockAnim.priority;
                                    blockAnim.flags = blockFlags & ~0x200;
                                }
                                if ((blockAnim.flags & 0x1800) != 0) {
                                    queueCopy(blockAnim, obj.x, obj.y);
                                }
                                ActorState moveAnim = obj.sprite;
                                int moveFlags = moveAnim.flags;
                                if ((moveFlags & 0x80) != 0) {
                                    moveAnim.flags = moveFlags & ~0x80;
                                    moveObject(obj, moveAnim.tintR, moveAnim.tintG);
                                }
                                ActorState shotAnim = obj.sprite;
                                int shotFlags = shotAnim.flags;
                                if ((shotFlags & 0x10) != 0) {
                                    shotAnim.flags = shotFlags & ~0x10;
                                    int shotX = obj.x;
                                    int shotY = obj.y;
                                    int facing;
                                    if ((obj.direction & 1) == 0) {
                                        facing = 0;
                                    } else {
                                        facing = 1;
                                    }
                                    spawnEffect(obj, 147, facing, 0, shotX, shotY);
                                    // The shot just spawned is read back from the last slot,
                                    // effectCount - 1.
                                    if (facing == 0) {
                                        AppContext.effects[effectCount - 1].velocityX = 8;
                                    } else {
                                        AppContext.effects[effectCount - 1].velocityX = -8;
                                    }
                                    AppContext.effects[effectCount - 1].velocityY = 2;
                                }
                                ActorState clipAnim = obj.sprite;
                                int clipFlags = clipAnim.flags;
                                if ((clipFlags & 0x2000) != 0) {
                                    clipAnim.flags = clipFlags & ~0x2000;
                                    canvas.clipIndex = 0;
                                }
                                obj.layer = 0;
                                // While animating, objects below the limit line go to layer 1. The
                                // limit is avatarPosY + 40 in trailState 2 (avatarPosY 100 gives
                                // 140), and trailAnchorY otherwise.
                                if (animating) {
                                    int limit = trailState == 2 ? avatarPosY + 40 : trailAnchorY;
                                    if (obj.y > limit) {
                                        obj.layer = 1;
                                    } else {
                                        obj.layer = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each point is scaled by 3/2 with integer truncation, then offset by trailAnchorX and trailAnchorY.
     * Example: (40, 15) with trailAnchorX 10 and trailAnchorY 5 gives (70, 27). endPoints, trailPoints
     * and trailMovers need at least count rows.
     */
    public final void convertPoints(int count, int[][] points) {
        this.trailLength = 0;
        trailHeadStyle = 0;
        for (int index = 0; index < count; index++) {
            int[] end = this.endPoints[this.trailLength];
            int[] point = points[index];
            end[0] = point[0] * 150 / 100 + trailAnchorX;
            end[1] = point[1] * 150 / 100 + trailAnchorY;
            this.trailLength++;
        }
        // One new PathMover is made per point, moving from the matching trailPoints row to its
        // scaled end point. A count of zero or less leaves trailLength at 0 and creates none.
        for (int index = 0; index < this.trailLength; index++) {
            PathMover mover = trailMovers[index] = new PathMover();
            int[] start = trailPoints[index];
            int fromX = start[0];
            int fromY = start[1];
            int[] end = this.endPoints[index];
            mover.setup(fromX, fromY, end[0], end[1], 1, 2);
        }
    }

    public int[] candidateIndexes = new int[104];
    public int[] itemIds = new int[104];
    public int[] itemFlags = new int[104];
    public int selectedIndex2;
    public int pageSize;
    public int frameIndex;
    public int sequenceIndex;
    public int frameCount;
    public int trailTimer;
    public int glideEffectCounter;
    public int glideEffectsLeft;
    public int avatarPosX;
    public int bounceFloorY;
    public int bounceVelocity;
    public int drawMode;

    /**
     * Advances the animation state machine by one step and moves the avatar onto control point 0.
     * Does nothing while animating is false.
     */
    public final void updateTrail() {
        if (!animating)
            return;

        // Determine which frame‐sequence to draw
        sequenceIndex = idleFrameOrder[frameIndex];
        // frameCount always comes from the idle sequence, even in other states; only state 0 reads
        // it.
        frameCount = idleFrames[sequenceIndex].length;

        switch (trailState) {
            case 0:
                // ---------------------------------
                // 0: Idle pose, cycling through the frame sequence
                // ---------------------------------
                trailLength = 0;
                drawMode = 0;

                for (int i = 0; i < frameCount; i++) {
                    int[] restPoint = trailRestPoints[trailLength];
                    int[] point = trailPoints[trailLength];
                    int[] src = idleFrames[sequenceIndex][i];
                    // Frame points are scaled by 1.5 in integer math, then shifted. For example,
                    // src {10, -3} gives {15 + trailAnchorX, -4 + trailAnchorY}, because Java division
                    // truncates toward zero. Both the rest pose and the current points get the
                    // value.
                    restPoint[0] = point[0] = ((src[0] * 150) / 100) + trailAnchorX;
                    restPoint[1] = point[1] = ((src[1] * 150) / 100) + trailAnchorY;
                    trailLength++;
                }
                // The sequence advances every third frameCounter tick and wraps to 0 past the end
                // of idleFrameOrder.
                if (frameCounter % 3 == 0) {
                    frameIndex++;

                    if (frameIndex >= idleFrameOrder.length)
                        frameIndex = 0;
                }
                break;
            case 1:
                // ---------------------------------
                // 1: Reach toward the player
                // ---------------------------------
                trailTimer--;
                if (trailTimer <= 0) {
                    buttonUp.animId = 152;
                    buttonUp.frame = 5;
                    ObjectData playerObj = gameState.player;
                    int startX = playerObj.x;
                    int startY = playerObj.y - 30;

                    PathMover lineTracker = new PathMover();
                    // The 127 matches the 127 subtracted from point 0 after the switch, so when
                    // point 0 reaches lineEndY the avatar sits at startY, 30 above the player's y.
                    int lineEndY = startY + 127; // End point Y
                    int[] tip = trailPoints[trailLength - 1];
                    // The line runs from the last control point (the tip) to the player.
                    lineTracker.setup(tip[0], tip[1], startX, lineEndY, trailLength, 4);

                    // Populate endPoints with the line path, from the tip backwards
                    int idx = trailLength - 1;
                    // Each pass writes one point and moves idx down by one, whichever branch runs.
                    // When idx reaches 0, that entry is forced to the exact line end. If the
                    // tracker finishes first, the lower entries keep their previous values.
                    while (true) {
                        endPoints[idx][0] = lineTracker.x;
                        endPoints[idx][1] = lineTracker.y;

                        boolean lineComplete = lineTracker.step();
                        if (lineComplete)
                            break;
                        if (idx == trailLength - 1) {
                            idx--;
                            continue;
                        }
                        if (--idx <= 0) {
                            endPoints[idx][0] = startX;
                            endPoints[idx][1] = lineEndY;
                            break;
                        }
                    }

                    for (int i = 0; i < trailLength; i++) {
                        trailMovers[i] = new PathMover();
                        trailMovers[i].setup(trailPoints[i][0], trailPoints[i][1], endPoints[i][0], endPoints[i][1], 2, 2);
                    }

                    drawMode = 1;
                    trailState = 2;
                }
                break;
            case 2:
                // ---------------------------------
                // 2: Follow the path, then check for a catch
                // ---------------------------------
                if (stepTrailMovers()) {
                    drawMode = 2;
                    trailState = 30;
                    trailTimer = 78;
                    // With player flag 4 set the catch test is skipped. The arm then waits 79
                    // calls in state 30 (78 counted down below zero) before retracting.
                    if ((gameState.player.buffFlags & 4) == 0) {

                        // Oncollision with Player
                        int avatarY = avatar.y;
                        // The overlap tests use the avatar position from the previous call,
                        // because avatar.x and avatar.y are only set after the switch.
                        if (overlapsVertically(avatarY + avatar.rangeTop, avatarY + avatar.bodyBottom, gameState.player)) {
                            int avatarX = avatar.x;
                            if (overlapsRect(avatarX + avatar.hitLeft, avatarY + avatar.hitTop, avatarX + avatar.hitRight, avatarY + avatar.hitBottom, gameState.player)) {
                                // Caught. State 40 makes no transition in this method. The player
                                // is frozen with all speeds zeroed and flag 0x40000 set. Its
                                // action code becomes 4 or 5, taken from the low bit of direction.
                                trailState = 40;
                                gameState.player.jumpSpeed = 0;
                                gameState.player.velX = 0;
                                gameState.player.velY = 0;
                                gameState.player.statusFlags |= 0x40000;
                                gameState.player.sprite.frame = (gameState.player.direction & 1) + 4;
                            }
                        }
                    }
                }
                break;
            case 5:
            case 6:
                break;
            case 8:

                buttonDown.animId = 152;
                buttonDown.frame = 0;
                // ---------------------------------
                // 8: Move into the first glide pose
                // ---------------------------------
                avatar.buffFlags |= 4;

                convertPoints(glideFrames[0].length, glideFrames[0]);
                drawMode = 2;
                trailState = 9;
                trailTimer = 2;
                // Starting at 10 makes the first true result from stepTrailMovers spawn an effect
                // at once (10 becomes 11). After that, an effect spawns on every 11th true result.
                glideEffectCounter = 10;
                break;
            case 9:
                trailTimer--;
                if (trailTimer < 0) {
                    // With trailTimer at 2, drawMode stays 2 for two calls and becomes 1 on the
                    // third.
                    drawMode = 1;
                }

                if (stepTrailMovers()) {
                    glideEffectCounter++;
                    if (glideEffectCounter > 10) {
                        // Spawn an effect
                        glideEffectCounter = 0;
                        int effectFrame = avatar.attack + avatar.attackPowers[avatar.attackIndex];

                        // This uses the avatar position stored at the end of the previous call, 20
                        // less in y.
                        spawnEffect(null, 151, 0, 14, avatarPosX, avatarPosY - 20);
                        // The entry at effectCount - 1 is taken as the one spawnEffect just
                        // added. Its frame is the avatar's frame offset plus its table entry, cut
                        // to a byte.
                        effects[effectCount - 1].frames = (byte) effectFrame;

                        glideEffectsLeft--;
                        if (glideEffectsLeft <= 0) {
                            trailTimer = 10;
                            trailState = 30;
                        }
                    }
                }
                break;
            case 10:
                // ---------------------------------
                // 10: Move into the first glide pose
                // ---------------------------------
                avatar.buffFlags |= 4;

                convertPoints(glideFrames[0].length, glideFrames[0]);
                drawMode = 2;
                trailState = 11;
                trailTimer = 2;

                buttonDown.animId = 152;
                buttonDown.frame = 0;
                break;
            case 11:
                trailTimer--;
                if (trailTimer < 0) {
                    drawMode = 1;
                }
                if (stepTrailMovers()) {
                    trailState = 12;
                    trailTimer = 5;
                }
                break;
            case 12:
                trailTimer--;
                if (trailTimer < 0) {
                    int jumpBack[][] = hitFrames[0];
                    int jumpBackCount = jumpBack.length;
                    // trailLength becomes the point count of hitFrames[0]. Every later loop over
                    // trailLength, including the return movers in state 30, uses that count.
                    trailLength = 0;
                    drawMode = 0;
                    for (int i = 0; i < jumpBackCount; i++) {
                        int[] end = endPoints[trailLength];
                        int[] src = jumpBack[i];
                        end[0] = ((src[0] * 150) / 100) + trailAnchorX;
                        end[1] = ((src[1] * 150) / 100) + trailAnchorY;
                        trailLength++;
                    }

                    for (int i = 0; i < trailLength; i++) {
                        trailMovers[i] = new PathMover();
                        trailMovers[i].setup(trailPoints[i][0], trailPoints[i][1], endPoints[i][0], endPoints[i][1], 6, 4);
                    }

                    drawMode = 2;
                    trailState = 13;
                    trailTimer = 3;
                }
                break;
            case 13:
                if (stepTrailMovers()) {
                    configureParticles();
                    trailState = 14;
                    // little jump (single bounce)
                    bounceVelocity = -6;
                    // Point 0's height is recorded as the floor. A negative velocity moves the
                    // points to smaller y, which is upward.
                    bounceFloorY = trailPoints[0][1];
                }
                break;
            case 14:
                // ---------------------------------
                // 14: Little bounce, then smooth the body
                // ---------------------------------
                int j;
                // This is a fixed count of 18, not trailLength, so trailPoints needs at least 18
                // rows in this state.
                for (j = 0; j < 18; j++) {
                    trailPoints[j][1] += bounceVelocity;
                }

                // gravity
                bounceVelocity++;
                // 1) landed below the start height
                if (trailPoints[0][1] > bounceFloorY) {
                    // Only point 0 is clamped back to the floor. The other points keep this
                    // frame's overshoot.
                    trailPoints[0][1] = bounceFloorY;
                    // bounce logic
                    bounceVelocity = -(bounceVelocity / 3);
                    // once it settles, move into the hit pose
                    if (bounceVelocity > -2) {
                        trailState = 20;

                        convertPoints(hitFrames[0].length, hitFrames[0]);
                        drawMode = 2;
                    }
                    configureParticles();
                }
                // 2) smooth along the body
                for (int p = 0; p < 1; p++)
                    for (int i = 1; i < trailLength - 1; i++) {
                        trailPoints[i][0] = (trailPoints[i - 1][0] + trailPoints[i + 1][0]) / 2;
                        trailPoints[i][1] = (trailPoints[i - 1][1] + trailPoints[i + 1][1]) / 2;
                    }
                break;
            case 20:
                boolean arrived = false;
                if (frameCounter % 1 == 0)
                    arrived = stepTrailMovers();

                // configureParticles runs only every fourth frame while the hit-pose movers are
                // running.
                if (frameCounter % 4 == 0)
                    configureParticles();

                if (arrived) {

                    // Flag 2048 queues the avatar's talk once, on the way into state 21.
                    // State 21 has no further transition here.
                    if ((avatar.flags & 2048) != 0) {
                        queueTalk(avatar, avatar.talkId);
                    }
                    trailState = 21;
                }
                break;
            case 21:
                break;
            case 30:
                trailTimer--;
                if (trailTimer < 0) {
                    drawMode = 2;
                    trailState = 31;

                    // The return movers head for the rest pose that state 0 wrote into trailRestPoints.
                    for (int i = 0; i < trailLength; i++) {
                        trailMovers[i] = new PathMover();
                        trailMovers[i].setup(trailPoints[i][0], trailPoints[i][1], trailRestPoints[i][0], trailRestPoints[i][1], 5, 4);
                    }
                }
                break;
            case 31:
                if (stepTrailMovers()) {
                    // Clearing flag 4 undoes the flag set on entering states 8 and 10.
                    avatar.buffFlags &= ~4;
                    // Back to idle
                    trailState = 0;
                    trailTimer = 0;

                    buttonUp.animId = 152;
                    buttonUp.frame = 4;

                    buttonDown.animId = 152;
                    buttonDown.frame = 2;

                }
                break;
            case 40:
                break;
            case 80:
                trailTimer--;
                if (trailTimer < 0) {
                    trailState = 3;
                }
                break;
        }
        // The avatar follows control point 0, placed 127 above it in y. avatarPosX and avatarPosY
        // keep this position for the next call's effect spawn.
        avatarPosX = avatarPosY = trailPoints[0][0];
        avatarPosY = trailPoints[0][1] - 127;

        avatar.x = avatarPosX;
        avatar.y = avatarPosY;
        // The hit and body boxes are reset on every call to a 32 by 32 square centred on the
        // avatar.
        avatar.hitLeft = -16;
        avatar.hitTop = -16;
        avatar.hitRight = 16;
        avatar.hitBottom = 16;

        avatar.bodyLeft = -16;
        avatar.rangeTop = -16;
        avatar.bodyRight = 16;
        avatar.bodyBottom = 16;

        // The scripts run after the switch, so an eventId or actionCode set in this call takes
        // effect in the same frame.
        ScriptPlayer.execute(buttonUp,null);
        ScriptPlayer.execute(buttonDown,null);

    }

    public final void addScore(int score) {
        gameState.score += score;

        // The total is capped at 999999, six digits. A negative score lowers it with no floor.
        if (gameState.score > 999999)
            gameState.score = 999999;

        if (score > 0) {
            int digits = wallet.goldBalance;
            score = gameState.score;
        }
    }

    /**
     * Returns true only with no player, in states 45 and 50, or on key 12 in state 10; false
     * otherwise.
     */
    public final boolean updateEquipMenu() {
        // No player yet: nothing to handle
        if (gameState.player == null) {
           return true;
        }

        switch(equipMenuStep){
            case 0:
                // The first call only resets the menu and clears playControlsActive. It reads no keys; input
                // is handled from the next call on.
                equipMenuStep = 10;
                choiceIndex[1] = pageIndex[1] = 0;
                playControlsActive = false;
                break;
            case 45:
            case 50:
                playControlsActive = true;
                releaseImages(false);
                return true;
            case 10:
                //Main tabs
                if (keyState.isPressed(12)) {
                    soundPlayer.play(30, false);
                    return true;
                }else if (keyState.isPressed(7)){
                    soundPlayer.play(30, false);
                    choiceIndex[0] = -1;
                }

                for(byte i = 1; i < 5; i++) {
                    // Tabs 3 and 4 (keys 10 and 11) respond only when allowAll is set.
                    if (!allowAll && (i == 3 || i == 4))
                        continue;

                    if (keyState.isPressed(7 + i)) {
                        soundPlayer.play(30, false);
                        selectedIndex = choiceIndex[0] = i - 1;
                        int bank = equipTabMasks[i - 1];
                        itemCounts[1] = collectMatching(bank);//Update row count

                        pageIndex[1] = choiceIndex[1] = 0;

                        // An empty tab keeps the previous pageSize and stops the check of the
                        // remaining tab keys this frame.
                        if (itemCounts[1] == 0) {
                            break;
                        }

                        jumpC = 72;
                        //Show the label of the first item
                        measureLabel(GameConfig.itemTable[itemIds[0]][1] - 1);

                        if (itemCounts[1] < 8) {
                            pageSize = itemCounts[1];
                        } else {
                            pageSize = 8;
                        }
                    }
                }

                selectedIndex = choiceIndex[0];//Selected tab, negative when none
                if(selectedIndex < 0){
                    break;
                }

                // Row i maps to item pageIndex[1] * pageSize + i. The bound drops rows past the
                // last item. For example, with 11 items, pageSize 8 and page 1, only rows 0 to 2
                // respond.
                for (int i = 0; i < pageSize && pageIndex[1] * pageSize + i <= itemCounts[1] - 1; i++) {
                    if (keyState.isPressed(i + 9 + 20)) {
                        soundPlayer.play(30, false);

                        selectedIndex2 = 15;
                        int index = pageIndex[1] * pageSize + i;
                        int itemId = itemIds[index];
                        measureLabel(GameConfig.itemTable[itemId][1] - 1);

                        // The first press on a row selects it and shows its label. A second press
                        // on the selected row toggles it, with itemFlags bit 2 marking it as
                        // equipped.
                        if (choiceIndex[1] != index) {
                            choiceIndex[1] = index;
                            break;
                        } else {
                            int id = candidateIndexes[index];//Get what id is associated to this index

                            if ((itemFlags[index] & 2) != 0) {
                                if (selectedIndex == 0 && gameState.mainSlot >= 0) {

                                    revertItemEffect(gameState.mainItem);
                                    // Column 1 of the inventory holds one equip bit per tab: 1048576
                                    // for tab 0, 16777216 for tab 1, 2097152 for tab 2 and 4194304
                                    // for tab 3.
                                    gameState.inventory[gameState.mainSlot][1] &= ~1048576;
                                    gameState.mainSlot = gameState.mainItem = -1;

                                    collectMatching(1);
                                } else if (selectedIndex == 1) {

                                    int slot = 0;
                                    while (slot < gameState.accessorySlotCount && gameState.accessorySlots[slot] != id)
                                        slot++;
                                    // If no slot holds the id, slot 0 is cleared instead.
                                    if (slot >= gameState.accessorySlotCount)
                                        slot = 0;

                                    if (gameState.accessorySlots[slot] >= 0) {
                                        revertItemEffect(gameState.accessoryItems[slot]);
                                        gameState.inventory[gameState.accessorySlots[slot]][1] &= ~16777216;
                                        gameState.accessorySlots[slot] = gameState.accessoryItems[slot] = -1;
                                    }

                                    // Later entries shift down one place to keep the used entries
                                    // packed at the front. The last entry is then set to -1.
                                    while (slot < gameState.accessorySlotCount - 1) {
                                        gameState.accessorySlots[slot] = gameState.accessorySlots[slot + 1];
                                        gameState.accessoryItems[slot] = gameState.accessoryItems[slot + 1];
                                        slot++;
                                    }

                                    gameState.accessorySlots[slot] = gameState.accessoryItems[slot] = -1;
                                    collectMatching(8);
                                } else if (selectedIndex == 2) {
                                    // Tab 2 only changes the inventory bit and the skillSlots and skillItems
                                    // arrays; no item effect is applied or reverted.
                                    int slot = 0;
                                    while (slot < gameState.skillSlotCount && gameState.skillSlots[slot] != id)
                                        slot++;
                                    if (slot >= gameState.skillSlotCount)
                                        slot = 0;

                                    if (gameState.skillSlots[slot] >= 0) {
                                        gameState.inventory[gameState.skillSlots[slot]][1] &= ~2097152;
                                        gameState.skillSlots[slot] = gameState.skillItems[slot] = -1;
                                    }

                                    while (slot < gameState.skillSlotCount - 1) {
                                        gameState.skillSlots[slot] = gameState.skillSlots[slot + 1];
                                        gameState.skillItems[slot] = gameState.skillItems[slot + 1];
                                        slot++;
                                    }

                                    gameState.skillSlots[slot] = gameState.skillItems[slot] = -1;
                                    collectMatching(2);
                                } else if (selectedIndex == 3) {

                                    if (gameState.extraSlot >= 0) {
                                        revertItemEffect(gameState.extraItem);
                                        gameState.inventory[gameState.extraSlot][1] &= ~4194304;
                                        gameState.extraSlot = gameState.extraItem = -1;
                                    }

                                    collectMatching(32);
                                }
                            } else {
                                if (selectedIndex == 0 && gameState.mainSlot >= 0) {

                                    revertItemEffect(gameState.mainItem);
                                    gameState.inventory[gameState.mainSlot][1] &= ~1048576;
                                    gameState.mainSlot = gameState.mainItem = -1;
                                }

                                if (selectedIndex == 0) {
                                    gameState.inventory[candidateIndexes[index]][1] |= 1048576;
                                    applyItemEffect(itemIds[index]);
                                    itemFlags[index] |= 2;
                                    gameState.mainSlot = candidateIndexes[index];
                                    gameState.mainItem = itemIds[index];

                                    collectMatching(1);
                                } else if (selectedIndex == 1) {
                                    int used = 0, j = 0;

                                    while (j < gameState.accessorySlotCount) {
                                        if (gameState.accessorySlots[j] >= 0)
                                            used++;
                                        j++;
                                    }

                                    int slot;
                                    // The first free slot is used. When all slots are full, the
                                    // last one is emptied and reused; with three full slots, slot
                                    // 2 is replaced and its effect reverted.
                                    if (used < gameState.accessorySlotCount) {
                                        slot = 0;
                                        while (slot < gameState.accessorySlotCount && gameState.accessorySlots[slot] >= 0) slot++;
                                    }else {//Override last index
                                        slot = used - 1;

                                        if (gameState.accessorySlots[slot] >= 0) {
                                            revertItemEffect(gameState.accessoryItems[slot]);
                                            gameState.inventory[gameState.accessorySlots[slot]][1] &= ~16777216;
                                            gameState.accessorySlots[slot] = gameState.accessoryItems[slot] = -1;
                                        }
                                    }

                                    gameState.inventory[candidateIndexes[index]][1] |= 16777216;
                                    itemFlags[index] |= 2;

                                    applyItemEffect(itemIds[index]);

                                    gameState.accessorySlots[slot] = candidateIndexes[index];
                                    gameState.accessoryItems[slot] = itemIds[index];
                                    collectMatching(8);
                                } else if (selectedIndex == 2) {
                                    int n = 0, used = 0;
                                    while (n < gameState.skillSlotCount) {
                                        if (gameState.skillSlots[n] >= 0) {
                                            used++;
                                        }
                                        n++;
                                    }

                                    int slot;
                                    if (used < gameState.skillSlotCount) {
                                        slot = 0;
                                        while (slot < gameState.skillSlotCount && gameState.skillSlots[slot] >= 0) {
                                            slot++;
                                        }
                                    } else {
                                        slot = used - 1;
                                        int row = gameState.skillSlots[slot];
                                        if (row >= 0) {
                                            gameState.inventory[row][1] &= ~2097152;
                                        }
                                        gameState.skillSlots[slot] = -1;
                                        gameState.skillItems[slot] = -1;
                                    }
                                    gameState.inventory[candidateIndexes[index]][1] |= 2097152;
                                    itemFlags[index] |= 2;
                                    gameState.skillSlots[slot] = candidateIndexes[index];
                                    gameState.skillItems[slot] = itemIds[index];

                                    collectMatching(2);
                                } else if (selectedIndex == 3) {

                                    if (gameState.extraSlot >= 0) {
                                        revertItemEffect(gameState.extraItem);
                                        gameState.inventory[gameState.extraSlot][1] &= ~4194304;
                                        gameState.extraSlot = gameState.extraItem = -1;
                                    }

                                    gameState.inventory[candidateIndexes[index]][1] |= 4194304;
                                    applyItemEffect(itemIds[index]);
                                    itemFlags[index] |= 2;

                                    gameState.extraSlot = candidateIndexes[index];
                                    gameState.extraItem = itemIds[index];

                                    collectMatching(32);
                                }
                            }
                        }
                    }
                }

                //Capture pressing up or the down key. Page up / Page down
                if(itemCounts[1] < 8) break;

                if (keyState.isPressed(52)) {
                    if (pageIndex[1] > 0) {
                        soundPlayer.play(30, false);
                    }

                    // The sound plays only when the page actually changes, and the index clamps at
                    // 0.
                    pageIndex[1]--;
                    if (pageIndex[1] < 0) {
                        pageIndex[1] = 0;
                    }
                }

                if (keyState.isPressed(53)) {

                    // The last page is (itemCounts[1] - 1) / pageSize. For example, 20 items with
                    // pageSize 8 give pages 0 to 2.
                    if (pageIndex[1] < (itemCounts[1] - 1) / pageSize) {
                        soundPlayer.play(30, false);
                    }

                    pageIndex[1]++;
                    if (pageIndex[1] >= (itemCounts[1] - 1) / pageSize) {
                        pageIndex[1] = (itemCounts[1] - 1) / pageSize;
                        return false;
                    }
                }
                return false;
        }

        return false;
    }

    /**
     * Stores music, language and mode in cfgBytes and writes the array under "cfg".
     */
    public final void saveSettings() {
        // Persist configuration
        try {
            int cfgSize = cfgBytes.length;
            InputState.openRecord("cfg");
            // Save the music status ON/OFF in byte 0 and the text language in byte 1
            if (musicEnabled)
                cfgBytes[0] = 1;
            else
                cfgBytes[0] = 0;

            // The cast keeps only the low 8 bits, so a language above 127 is stored as a negative
            // byte.
            cfgBytes[1] = (byte) Settings.language;
            // cfgBytes must be at least 3 bytes long for this write.
            cfgBytes[2] = mode;
            // The whole array is written, so bytes past index 2 are saved unchanged. Any
            // exception, including a null or short cfgBytes, ends the save without notice.
            InputState.writeRecord(cfgBytes.length, cfgBytes);
        } catch (Exception e) {
        }
    }

    public boolean talkSkipped;
    public int talkSceneState;
    public boolean talkShown;

    /**
     * Advances the talk scene by one step; returns true once the scene has finished.
     */
    public final boolean stepTalkScene() {
        // talkSceneState holds the scene state. 0 starts sound and music, 15 waits for the music, 20 to
        // 22 slide a banner across, and 25 and 100 finish. 30 to 32 wait for input and then return
        // to 15.
        int state = talkSceneState;
        if (state == 0) {
            soundPlayer.play(11, true, false);
            screenTransition.play(14);
            talkSceneState = 15;
        } else if (state == 15) {
            talkShown = true;
            if (screenTransition.update()) {
                short talkId = GameConfig.levelTable[currentLevelRow][1];
                // A talk id of 0 or less skips the banner and goes straight to cleanup. A positive
                // id also keeps the index id - 1 used by drawTalkScene from going negative.
                if (talkId > 0) {
                    gameState.remainingTime = talkId;
                    // The banner starts one screen width to the left. At 64 px per step, a
                    // 480-wide screen needs 8 steps before the offset passes 0 and is clamped.
                    stateCounters[0] = -core.Canvas.width;
                    stateCounters[1] = 0;
                    talkSceneState = 20;
                } else {
                    talkSceneState = 100;
                }
            }
        } else if (state == 25) {
            talkSceneState = 100;
        } else if (state == 100) {
            // State 110 falls through to the default branch, so true is returned only on the
            // single step that leaves state 100.
            talkSceneState = 110;
            // Unloads sprite ids 1117 to 1125 and 1157 to 1165 (each id + 256), then the banner
            // sprite 357.
            for (int spriteId = 861; spriteId <= 869; spriteId++) {
                SpriteCache.freeSprite(spriteId + 384 - 128);
            }
            for (int spriteId = 901; spriteId <= 909; spriteId++) {
                SpriteCache.freeSprite(384 + spriteId - 128);
            }
            SpriteCache.freeSprite(357);
            short nextTalk = GameConfig.levelTable[currentLevelRow][10];
            if (nextTalk > 0) {
                queueTalk(gameState.player, nextTalk);
            }
            return true;
        } else {
            switch (state) {
                case 20:
                    // slide the banner in from the left
                    stateCounters[0] += 64;
                    if (stateCounters[0] > 0) {
                        stateCounters[0] = 0;
                        stateCounters[1] = 0;
                        talkSceneState = 21;
                        waitFrames = 20;
                    }
                    break;
                case 21:
                    stateCounters[1]++;
                    if (!tickTimer()) {
                        talkSceneState = 22;
                        // stateCounters[1] counts the frames the text has been shown. drawTalkScene
                        // draws the text only while this counter is above 0 and sets flag 32 only
                        // while it is 1.
                        stateCounters[1] = 1;
                    }
                    break;
                case 22:
                    // slide the banner out to the right
                    stateCounters[1] = 0;
                    stateCounters[0] += 64;
                    if (stateCounters[0] >= core.Canvas.width) {
                        stateCounters[0] = core.Canvas.width;
                        talkSceneState = 25;
                    }
                    break;
                case 30:
                    updateEquipMenu();
                    screenTransition.play(14);
                    talkSceneState = 31;
                    break;
                case 31:
                    if (screenTransition.update() && updateEquipMenu()) {
                        talkSkipped = true;
                        screenTransition.play(15);
                        talkSceneState = 32;
                    }
                    break;
                case 32:
                    if (screenTransition.update()) {
                        screenTransition.play(14);
                        talkSceneState = 15;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Builds a 17-byte record of type 90 for spawnObject. Pixel positions become cell
     * coordinates by integer division, so cellWidth and cellHeight must be nonzero. Cell values
     * above 127 do not fit the signed byte.
     */
    public final void placeUnit(ObjectData objectData, int posX, int posY, int direction, int itemCount, int animId) {
        byte[] scratch = {90, 0, 0, 0, 0, (byte) animId, 0, 0, 16, 1, 0, 0, 0, 0, 0, 0, 0};
        // Bit 0 of statusFlags adds 65536 to the word at byte 13, turning 64 into 65600.
        InputState.writeInt(scratch, (objectData.statusFlags & 1) != 0 ? 65600 : 64, 13);
        scratch[2] = (byte) (posX / this.cellWidth);
        scratch[3] = (byte) (posY / this.cellHeight);
        scratch[4] = (byte) direction;

        int objectIndex = spawnObject(0, scratch);
        // Negative item counts are stored as 0. The spawn sound plays only when the count is 0.
        if (itemCount <= 0) {
            itemCount = 0;
        }
        objects[objectIndex].itemCount = (byte) itemCount;

        if (itemCount > 0) {
            return;
        }

        switch (objectData.heldKind) {
            case 1, 3, 4 -> soundPlayer.play(62, false);
            case 2, 5 -> soundPlayer.play(63, false);
            default -> {
            }
        }
    }

    public final void drawEquipMenu() {
        core.Image image;
        // Nothing is drawn until the player exists and equipMenuStep reaches 10.
        if (gameState.player == null) {
            return;
        }
        // Before the start time
        if (equipMenuStep < 10) {
            return;
        }
        int panelX = (core.Canvas.width - 252) / 2;
        int panelY = (core.Canvas.height - 200) / 2;

        drawBackground();
        int frame = frameCounter % 4;
        // The menu entries
        for (int row = 0; row < 6; row++) {
            // Rows 3 and 4 are hidden unless allowAll is set. Row r is highlighted when
            // selectedIndex is r - 1, so the overview (selectedIndex -1) highlights row 0. A
            // highlighted row cycles through chr r*5+61 to r*5+64.
            if (allowAll || row != 3 && row != 4) {
                if (selectedIndex == row - 1) {
                    SpriteCache.drawChrTinted(2, row * 5 + 61 + frame, 11, row * 52 + 9, 0);
                } else {
                    SpriteCache.drawChrTinted(2, row * 5 + 60, 11, row * 52 + 9, 0);
                }
            }
        }
        drawHeroPanel(68, true);
        // A negative selectedIndex shows the equipment overview. Values 0 to 3 show the item list
        // instead.
        if (selectedIndex < 0) {
            image = SpriteCache.loadSprite(374, true);
            canvas.drawImage(image, 217, 5);
            drawTileRow(224, 30, 18);
            SpriteCache.drawChrTinted(2, 100, 291, 7, 0);

            if (gameState.equipCount >= 0) {
                int elementId = gameState.eventFlags;
                SpriteCache.drawChrTinted(GameConfig.itemTable[elementId][3], GameConfig.itemTable[elementId][4], 276, 35, 0);
            } else {
                canvas.drawImage(SpriteCache.loadSprite(380, true), 276, 35);
            }
            int elementId = gameState.skillCursor;
            if (elementId >= 0) {
                SpriteCache.drawChrTinted(GameConfig.itemTable[elementId][3], GameConfig.itemTable[elementId][4], 385, 35, 0);
            } else {
                canvas.drawImage(SpriteCache.loadSprite(380, true), 385, 35);
            }
            for (int i = 0; i < 8; i++) {
                // The grid has four columns 51 px apart and two rows 45 px apart, so slot 5 lands
                // at 308, 127.
                int offsetX = i % 4 * 51 + 257;
                int offsetY = i / 4 * 45 + 82;
                elementId = gameState.accessoryItems[i];
                if (gameState.accessorySlots[i] >= 0) {
                    SpriteCache.drawChrTinted(GameConfig.itemTable[elementId][3], GameConfig.itemTable[elementId][4], offsetX, offsetY, 0);
                } else if (i >= gameState.accessorySlotCount) {
                    image = SpriteCache.loadSprite(378, true);
                    canvas.drawImage(image, offsetX, offsetY);
                } else {
                    image = SpriteCache.loadSprite(380, true);
                    canvas.drawImage(image, offsetX, offsetY);
                }
            }
            image = SpriteCache.loadSprite(375, true);
            canvas.drawImage(image, 217, 181);
            drawTileRow(224, 206, 18);
            SpriteCache.drawChrTinted(2, 103, 291, 183, 0);

            for (int i = 0; i < 8; i++) {
                int offsetX = i % 4 * 51 + 257;
                int offsetY = i / 4 * 45 + 221;
                elementId = gameState.skillItems[i];
                if (gameState.skillSlots[i] >= 0) {
                    SpriteCache.drawChrTinted(GameConfig.itemTable[elementId][3], GameConfig.itemTable[elementId][4], offsetX, offsetY, 0);
                } else if (i >= gameState.skillSlotCount) {
                    image = SpriteCache.loadSprite(379, true);
                    canvas.drawImage(image, offsetX, offsetY);
                } else {
                    image = SpriteCache.loadSprite(381, true);
                    canvas.drawImage(image, offsetX, offsetY);
                }
            }
        }
        if (selectedIndex >= 0 && selectedIndex < 4) {
            image = SpriteCache.loadSprite(372, true);
            canvas.drawImage(image, 217, 11);
            drawTileRow(224, 36, 18);
            SpriteCache.drawChrTinted(2, new int[]{102, 101, 103, 104}[selectedIndex], 291, 13, 0);
            int count = itemCounts[1];
            if (count > 0) {
                // The page count rounds up, so 17 items give 3 pages.
                int fullPages = count / 8;
                int pageTotal = count % 8 > 0 ? fullPages + 1 : fullPages;
                drawNumberCentered(417, 21, pageIndex[1] + 1, 1, 2);
                drawNumber(419, 19, 13, 9, 4);
                drawNumberCentered(444, 21, pageTotal, 1, 2);
            }
            drawText(90, 2, GameConfig.labels[5]);
            int currentChoice = choiceIndex[1];
            int cnt = itemCounts[1];
            if (cnt > pageSize) {
                cnt = pageSize;
            }
            for (int slot = 0; slot < cnt; slot++) {
                // itemIds is read before the bound check, so it must cover a full page at the
                // current page index.
                int itemIndex = pageIndex[1] * pageSize + slot;
                int itemId = itemIds[itemIndex];
                if (itemIndex >= itemCounts[1]) {
                    break;
                }
                int offsetX = slot % 4 * 51 + 256;
                int offsetY = slot / 4 * 45 + 77;
                if (choiceIndex[1] == itemIndex) {
                    BinderHelper.drawChrOffsetY(offsetY, -7, imageBank, 3, frame + 40, offsetX - 7, 0);
                }
                // Bit 0 of itemFlags draws the icon tinted, and canvas.flags is cleared
                // afterwards. Bit 1 adds sprite 7, drawn 8 px up and to the left.
                if ((itemFlags[itemIndex] & 1) != 0) {
                    canvas.setTint(255, 150, 150, 150);
                    SpriteCache.drawChrTinted(GameConfig.itemTable[itemId][3], GameConfig.itemTable[itemId][4], offsetX, offsetY, 0);
                    canvas.flags = 0;
                } else {
                    SpriteCache.drawChrTinted(GameConfig.itemTable[itemId][3], GameConfig.itemTable[itemId][4], offsetX, offsetY, 0);
                }

                if ((itemFlags[itemIndex] & 2) != 0) {
                    image = SpriteCache.loadSprite(7, true);
                    canvas.drawImage(image, offsetX - 8, offsetY - 8);
                }
            }

            image = SpriteCache.loadSprite(373, true);
            canvas.drawImage(image, 217, 214);
            // Image and description of the selected item
            if (itemCounts[1] > 0) {
                // choiceIndex[1] is an absolute index into itemIds, not a position on the page.
                int itemId = itemIds[choiceIndex[1]];
                SpriteCache.drawChrTinted(GameConfig.itemTable[itemId][8], GameConfig.itemTable[itemId][9], 234, 193, 0);
                if (core.Settings.language == 0) {
                    drawLabel(217, 218, 214);
                } else {
                    drawLabel(217, 226, 214);
                }
            }
            // The next and previous arrows
            if (itemCounts[1] >= 8) {
                // blink flips every 2 frames. The up arrow uses the opposite phase, so the two
                // arrows bob out of step.
                int blink = (frameCounter & 2) >> 1;
                image = SpriteCache.loadSprite(362, true);
                // The next-page arrow shows until the last page; with 17 items and a page size of
                // 8, the last page index is 2. Holding key 53 or 52 draws the matching arrow at
                // 1.2 scale.
                if (pageIndex[1] < (itemCounts[1] - 1) / pageSize) {
                    if (keyState.held(53)) {
                        canvas.drawScaled(image, 443, blink + 185, 1.2f, 1.2f);
                    } else {
                        canvas.drawImage(image, 443, blink + 185);
                    }
                }
                image = SpriteCache.loadSprite(360, true);
                if (pageIndex[1] > 0) {
                    if (keyState.held(52)) {
                        canvas.drawScaled(image, 443, ((blink + 1) & 1) + 24, 1.2f, 1.2f);
                        return;
                    }
                    canvas.drawImage(image, 443, ((blink + 1) & 1) + 24);
                    return;
                }
            }
        }
    }

    /**
     * Writes one save slot as a flat record in a 4096-byte buffer. Slot numbers at or past
     * slots.length are ignored, and any exception abandons the save without writing.
     */
    public final void saveSlot(int slot) {
        if (slot >= this.slots.length) {
            return;
        }
        try {
            byte[] gameData = new byte[4096];
            InputState.openRecord("save_75sp_" + slot);
            // Word 0 is written as 0 here. It is overwritten with the record length once the size
            // is known.
            InputState.writeInt(gameData, 0, 0);
            InputState.writeInt(gameData, currentLevelRow, 4);
            gameData[8] = ((byte) gameState.stage);
            gameData[9] = gameState.area;
            gameData[10] = gameState.lives;
            gameData[11] = gameState.soldiers;
            gameData[12] = gameState.partyLeader;
            gameData[13] = gameState.morale;
            InputState.writeInt(gameData, gameState.gold, 14);
            InputState.writeInt(gameData, gameState.statA_low0, 18);
            InputState.writeInt(gameData, gameState.killCount, 22);
            // pendingExperience is folded into experience and cleared before anything is written, so
            // the game state changes even if the write later fails.
            gameState.experience += gameState.pendingExperience;
            gameState.pendingExperience = 0;
            InputState.writeInt(gameData, gameState.experience, 26);
            InputState.writeShort(gameState.loseCount, gameData, 30);
            gameData[32] = gameState.healthLevel;
            InputState.writeShort(gameState.mana, gameData, 33);
            gameData[35] = gameState.manaLevel;
            InputState.writeShort(gameState.power, gameData, 36);
            gameData[38] = gameState.clearCount;
            InputState.writeShort(gameState.defense, gameData, 39);
            // hp and maxHp are narrowed to short. The two-byte writes advance each offset by 2.
            InputState.writeShort((short) gameState.player.hp, gameData, 41);
            InputState.writeShort((short) gameState.player.maxHp, gameData, 43);
            InputState.writeShort(gameState.player.attack, gameData, 45);
            InputState.writeShort(gameState.player.defense, gameData, 47);
            gameData[49] = gameState.player.speed;
            InputState.writeInt(gameData, gameState.player.buffFlags, 50);
            InputState.writeShort(gameState.player.meter, gameData, 54);
            InputState.writeShort(gameState.player.meterMax, gameData, 56);
            gameData[58] = gameState.level;
            gameData[59] = gameState.player.itemCount;
            InputState.writeInt(gameData, gameState.player.rideType, 60);

            // The inventory takes 99 rows of 4 ints, which is 1584 bytes, so it ends at offset 1648.
            int offset = 64;
            for (int i = 0; i < 99; i++) {
                for (int j = 0; j < 4; j++) {
                    InputState.writeInt(gameData, gameState.inventory[i][j], offset);
                    offset += 4;
                }
            }
            gameData[offset] = gameState.itemCount;
            // Offsets advance inside the argument list. itemCount sits at 1648, equipCount at 1649
            // and eventFlags at 1653, and the next line moves past eventFlags to 1657.
            InputState.writeInt(gameData, gameState.equipCount, ++offset);
            InputState.writeInt(gameData, gameState.eventFlags, offset += 4);
            offset += 4;
            int i;
            // Ten slot pairs are reserved but only eight are stored. The last two stay as 8 zero
            // bytes each, so the block is always 80 bytes (1657 to 1737).
            for (i = 0; i < 10; i++) {
                if (i >= 8) {
                    offset += 8;
                } else {
                    InputState.writeInt(gameData, gameState.accessorySlots[i], offset);
                    offset += 4;
                    InputState.writeInt(gameData, gameState.accessoryItems[i], offset);
                    offset += 4;
                }
            }
            // Eight timer/range pairs take 64 bytes and end at 1801. equipCursor and skillCursor
            // follow, which leaves the offset at 1809.
            for (i = 0; i < 8; i++) {
                InputState.writeInt(gameData, gameState.skillSlots[i], offset);
                offset += 4;
                InputState.writeInt(gameData, gameState.skillItems[i], offset);
                offset += 4;
            }
            InputState.writeInt(gameData, gameState.equipCursor, offset);
            InputState.writeInt(gameData, gameState.skillCursor, offset += 4);
            offset += 4;
            i = 0;
            // From here on, offsets depend on the lengths of playClock, history and bitFlags. Resizing
            // any of them shifts every later field.
            while (i < gameState.playClock.length) {
                gameData[offset] = gameState.playClock[i];
                i++;
                offset++;
            }
            i = 0;
            while (i < gameState.history.length) {
                InputState.writeInt(gameData, gameState.history[i], offset);
                offset += 4;
                i++;
            }
            gameData[offset] = gameState.statm0;
            InputState.writeInt(gameData, gameState.statn0, ++offset);
            InputState.writeInt(gameData, gameState.stato0, offset += 4);
            offset += 4;
            i = 0;
            while (i < bitFlags.length) {
                gameData[offset] = bitFlags[i];
                i++;
                offset++;
            }
            InputState.writeInt(gameData, gameState.bgmVolume, offset);
            offset += 4;

            gameData[offset] = gameState.accessorySlotCount;
            gameData[++offset] = gameState.skillSlotCount;
            InputState.writeInt(gameData, gameState.maxCombo, ++offset);
            InputState.writeInt(gameData, gameState.damageCount, offset += 4);
            InputState.writeInt(gameData, gameState.remainingTime, offset += 4);

            // bonusLocked is the byte after remainingTime. heldKind and statusFlags follow at
            // offset + 5 and offset + 9, which gives a record of offset + 13 bytes.
            if (this.bonusLocked) {
                gameData[offset + 4] = 1;
            } else {
                gameData[offset + 4] = 0;
            }
            InputState.writeInt(gameData, gameState.player.heldKind, offset + 5);
            InputState.writeInt(gameData, gameState.player.statusFlags, offset + 4 + 5);
            int recordLength = offset + 4 + 4 + 5;
            // If the record would not fit in 4096 bytes, nothing is written.
            if (recordLength < 4096) {
                // the first word holds the length of the written data
                InputState.writeInt(gameData, recordLength, 0);
                InputState.writeRecord(recordLength, gameData);
            }
        } catch (Exception e) {
        }
    }

    public final void drawTalkScene() {
        // States 30 to 39 show the panels instead of the banner. In states 20 to 79, the banner is
        // shifted horizontally by stateCounters[0].
        if (talkSceneState >= 30 && talkSceneState < 40) {
            drawEquipMenu();
        } else {
            if (talkSceneState >= 20 && talkSceneState < 80) {
                // Talk ids are 1-based, so id 1 reads row 0 of tableC.
                int talkIndex = GameConfig.levelTable[currentLevelRow][1] - 1;
                int chrNo = GameConfig.tableC[talkIndex][0];
                int chrFrame = GameConfig.tableC[talkIndex][1] + 44;
                core.Image image = SpriteCache.loadSprite(357, true);
                canvas.drawImage(image, (core.Canvas.width - image.getWidth()) / 2 + stateCounters[0], (core.Canvas.height - image.getHeight()) / 2);
                if (stateCounters[1] > 0) {
                    // The text is centred on its own width. The frame sprite 358 is drawn 28 px to
                    // the left of it and 43 px above it.
                    int talkX = (core.Canvas.width - SpriteCache.getChrWidth(chrNo, chrFrame)) / 2;
                    int talkY = core.Canvas.height / 2 + 8;
                    image = SpriteCache.loadSprite(358, true);
                    canvas.drawImage(image, talkX - 28, talkY - 43);
                    if (stateCounters[1] < 2) {
                        canvas.flags |= 32;
                    }
                    BinderHelper.drawChrOffsetY(talkY, -23, imageBank, chrNo, chrFrame, talkX, 0);
                    canvas.flags = 0;
                }
            } else if (talkSceneState >= 20 && talkSceneState < 80) {
                int talkIndex = GameConfig.levelTable[currentLevelRow][1] - 1;
                int chrNo = GameConfig.tableC[talkIndex][0];
                int chrFrame = GameConfig.tableC[talkIndex][1] + 44;
                int dialogWidth = SpriteCache.getChrWidth(chrNo, chrFrame);
                int talkX = (core.Canvas.width - dialogWidth) / 2;
                int talkY = (core.Canvas.height - 20) / 2 + 8;
                SpriteCache.drawChrClipped(chrNo, chrFrame, talkX, talkY - stateCounters[0], dialogWidth, stateCounters[0], 0);
                core.Image bannerImage = SpriteCache.loadSprite(357, true);
                talkX = (core.Canvas.width - dialogWidth) / 2;
                talkY -= 2;
                int imageWidth = bannerImage.getWidth();
                int imageHeight = bannerImage.getHeight();
                if (dialogWidth < imageWidth) {
                    canvas.drawRegion(bannerImage, 0, 0, dialogWidth, imageHeight, talkX, talkY);
                } else {
                    canvas.drawImage(bannerImage, talkX, talkY);
                }
                if (dialogWidth > imageWidth) {
                    canvas.drawRegion(bannerImage, 0, 0, dialogWidth - imageWidth, imageHeight, talkX + imageWidth, talkY);
                }
            }
        }
    }

    /**
     * Uses the same 17-byte record as placeUnit, but with type 80. Byte 1 holds the tile id, byte
     * 5 comes from column 5 of intTablesV, and byte 6 is fixed at 120.
     */
    public final int spawnItemDrop(ObjectData objectData, int tileId, int posX, int posY) {
        byte[] scratch = {0, 0, 0, 0, 0, 21, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int baseFlag = objectData.statusFlags;
        int tileAttr = 8;
        // Bit 0 of attrf turns the word at byte 13 from 8 into 65544.
        if ((baseFlag & 1) != 0) {
            tileAttr |= 65536;
        }
        scratch[0] = 80;
        scratch[1] = ((byte) tileId);
        scratch[2] = ((byte) (posX / this.cellWidth));
        scratch[3] = ((byte) (posY / this.cellHeight));
        scratch[5] = ((byte) GameConfig.itemTable[tileId][5]);
        scratch[6] = 120;
        InputState.writeInt(scratch, tileAttr, 13);

        return spawnObject(0, scratch);
    }

	public int waitFrames;
	public int[] itemPrices = new int[104];
	public int candidateCount;
	public boolean quickExit;
	public boolean buttonsVisible;
	public boolean cancelled;
	public int resultState;
	public int saveMenuState;
	public int returnState;
	public boolean saveMode;
	public int slideOffset;
	public int[] menuCursors = new int[3];
	public int[] menuOffsets = new int[3];
	public int[] slotStatus = new int[10];
	public boolean canSkip;
	public int messageId;
	public float cursorPulse;
	public int previewDelay;
	public int listMode;
	public int stateTimer;

	// Save/load slot menu, driven one step per frame by saveMenuState.
	public final void updateSaveMenu() {
		// Without a live game state there is nothing to load into, so the menu does not advance.
		if (AppContext.gameState == null) {
			return;
		}
		int step = this.saveMenuState;
		if (step == 0) {
			// State 0 gives every slot a fresh, empty GameStateData before the slot status is read
			// in state 11.
			int i = 0;
			while (true) {
				if (i >= slots.length) {
					break;
				}
				slots[i] = null;
				slots[i] = new GameStateData();
				i++;
			}
			slideOffset = 0;
			menuCursor = 0;
			this.saveMenuState = 10;
			return;
		}
		if (step != 30) {
			if (step != 40) {
				if (step != 60) {
					if (step != 80) {
						if (step == 100) {
							stateTimer = 0;
							if (saveMode) {
								screenTransition.play(13);
								sceneState = 30;
								addPlayButtons();
							} else if (selectedChoice == 0 && slotStatus[0] != 0) {
								addPlayButtons();
								// Load the first slot into the live game state.
								GameStateData slot = this.slots[0];
								GameStateData state = AppContext.gameState;
								// The leader is not taken from the slot; it is left null here.
								state.player = null;
								state.scenario = slot.scenario;
								state.stage = slot.stage;
								state.area = slot.area;
								state.lives = slot.lives;
								state.soldiers = slot.soldiers;
								state.morale = slot.morale;
								state.savedHealth = slot.savedHealth;
								state.savedMaxHealth = slot.savedMaxHealth;
								state.savedEnergy = slot.savedEnergy;
								state.savedMaxEnergy = slot.savedMaxEnergy;
								state.savedSpeed = slot.savedSpeed;
								state.savedMagic = slot.savedMagic;
								state.savedMaxMagic = slot.savedMaxMagic;
								state.level = slot.level;
								state.savedRideState = slot.savedRideState;
								state.savedRideType = slot.savedRideType;
								state.savedRideStyle = slot.savedRideStyle;
								state.killCount = slot.killCount;
								state.partyLeader = slot.partyLeader;
								state.damageCount = slot.damageCount;
								state.savedExtraFlags = slot.savedExtraFlags;
								state.bgmVolume = slot.bgmVolume;
								state.gold = slot.gold;
								state.statA_low0 = slot.statA_low0;
								state.experience = slot.experience;
								state.remainingTime = slot.remainingTime;
								state.savedStatusFlags = slot.savedStatusFlags;
								state.loseCount = slot.loseCount;
								state.healthLevel = slot.healthLevel;
								state.mana = slot.mana;
								state.manaLevel = slot.manaLevel;
								state.power = slot.power;
								state.clearCount = slot.clearCount;
								state.defense = slot.defense;
								// The copy sizes are fixed: 99 items of 4 values and 8 equipment
								// and skill entries. Slot and live arrays must be at least that
								// large.
								for (int i = 0; i < 99; i++) {
									for (int j = 0; j < 4; j++) {
										AppContext.gameState.inventory[i][j] = slot.inventory[i][j];
									}
								}
								state.itemCount = slot.itemCount;
								state.equipCount = slot.equipCount;
								state.eventFlags = slot.eventFlags;
								for (int i = 0; i < 8; i++) {
									state.accessorySlots[i] = slot.accessorySlots[i];
									state.accessoryItems[i] = slot.accessoryItems[i];
								}
								for (int i = 0; i < 8; i++) {
									state.skillSlots[i] = slot.skillSlots[i];
									state.skillItems[i] = slot.skillItems[i];
								}
								state.accessorySlotCount = slot.accessorySlotCount;
								state.skillSlotCount = slot.skillSlotCount;
								state.equipCursor = slot.equipCursor;
								state.skillCursor = slot.skillCursor;
								state.maxCombo = slot.maxCombo;
								int i = 0;
								while (true) {
									// Story flags are bounded by the live array's length, so the
									// slot array must be at least as long.
									byte[] storyFlags = AppContext.gameState.playClock;
									if (i >= storyFlags.length) {
										break;
									}
									storyFlags[i] = slot.playClock[i];
									i++;
								}
								// Event flags are bounded by bitFlags.length, not by either
								// eventFlags array; both must hold at least that many entries.
								for (int j = 0; j < bitFlags.length; j++) {
									AppContext.gameState.buffer[j] = slot.buffer[j];
								}
								currentLevelRow = slot.scenario;
								screenTransition.play(13);
								sceneState = 30;
							} else if (this.returnState == 10) {
								resetPlayerState();
								releaseAllObjects();
								enterState(1, true);
								sceneState = this.returnState;
							} else {
								soundPlayer.play(11, false, false);
								sceneState = this.returnState;
							}
							// Every path through state 100 releases the slots and clears their
							// status, so state 0 must run again before the slots are read.
							int i = 0;
							while (true) {
								if (i >= slots.length) {
									return;
								}
								slots[i] = null;
								slotStatus[i] = 0;
								i++;
							}
						}
						if (step != 10) {
							if (step != 11) {
								if (step != 50) {
									if (step != 51) {
										switch (step) {
											case 20:
												// The panel slides 2 per frame, so an offset of 12
												// takes six frames to reach 0.
												if ((slideOffset -= 2) <= 0) {
													slideOffset = 0;
													this.saveMenuState = 21;
												}
												break;
											case 21:
												this.saveMenuState = 22;
												break;
											case 22:
												{
													InputState input = keyState;
													if (input.isPressed(21)) {
														menuCursor = 0;
													}
													if (input.isPressed(22)) {
														menuCursor = 1;
													}
													// Back keys are checked before confirm keys, so
													// pressing both in one frame cancels.
													if (!input.isPressed(2) && !input.isPressed(10)) {
														if (!input.isPressed(1) && !input.isPressed(23) && !input.isPressed(8) && !input.isPressed(12)) {
															break;
														}
														// Cursor 0 continues: to the save path (30) when
														// saving and to the load path (50) when loading.
														// Cursor 1 skips to the exit (80).
														if (menuCursor == 0) {
															int[] cursors = this.menuCursors;
															cursors[2] = 0;
															cursors[1] = 0;
															cursors[0] = 0;
															int[] offsets = this.menuOffsets;
															offsets[2] = 0;
															offsets[1] = 0;
															offsets[0] = 0;
															if (saveMode) {
																this.saveMenuState = 30;
																break;
															}
															this.saveMenuState = 50;
															break;
														}
														this.saveMenuState = 80;
														break;
													}
													// Back/cancel leaves the menu.
													menuCursor = 1;
													cancelled = true;
													this.saveMenuState = 100;
													break;
												}
											default:
												break;
										}
									} else {
										saveSlot(0);
										this.saveMenuState = 80;
									}
								} else if (slotStatus[0] == 0 && !saveMode) {
									MessageTimer.start(1500);
									this.saveMenuState = 60;
								} else if (saveMode) {
									this.saveMenuState = 51;
								} else {
									this.saveMenuState = 80;
								}
							} else {
								slotStatus[0] = loadGame();
								// With quickExit set, loading skips the dialog and goes straight
								// to the final step.
								if (!saveMode && quickExit) {
									this.saveMenuState = 100;
								} else {
									addChoiceButtons();
									int[] cursors = this.menuCursors;
									cursors[2] = 0;
									cursors[1] = 0;
									cursors[0] = 0;
									int[] offsets = this.menuOffsets;
									offsets[2] = 0;
									offsets[1] = 0;
									offsets[0] = 0;
									this.saveMenuState = 30;
								}
							}
						} else {
							this.saveMenuState = 11;
						}
					} else {
						this.saveMenuState = 100;
					}
				} else if (!MessageTimer.isActive()) {
					this.saveMenuState = 80;
				}
			} else if (handleChoiceKeys()) {
				if (selectedChoice == 0) {
					this.saveMenuState = 50;
				} else {
					this.saveMenuState = 80;
				}
			}
		} else {
			addChoiceButtons();
			selectedChoice = 0;
			if (saveMode) {
				// An empty slot is saved without asking; an occupied one first asks to overwrite
				// (state 40). In load mode an empty slot goes to state 50, which says so and leaves.
				if (slotStatus[0] == 0) {
					this.saveMenuState = 50;
				} else {
					slideOffset = 12;
					this.saveMenuState = 40;
				}
			} else if (slotStatus[0] > 0) {
				slideOffset = 12;
				this.saveMenuState = 40;
				menuCursor = 0;
			} else {
				this.saveMenuState = 50;
			}
		}
	}

	// Stage result screen; returns true once the screen has finished.
	public final boolean updateResultScreen() {
		int step = this.resultState;
		if (step != 0) {
			if (step != 5) {
				if (step != 10) {
					if (step != 20) {
						if (step != 45) {
							if (step != 80) {
								if (step == 100) {
									stateTimer = 0;
									// Returning to 0 lets the next call start the screen over.
									// Clearing pendingItemCount also drops any items not picked
									// up.
									this.resultState = 0;
									GameStateData state = AppContext.gameState;
									state.pendingItemCount = 0;
									state.maxCombo = 0;
									state.killCount = 0;
									dialogBox.finish();
									return true;
								}
								switch (step) {
									case 30:
										{
											int[] counters = stateCounters;
											// counters[1] counts frames and counters[0] steps once
											// every 8 frames; stopping at 7 makes this phase last
											// 56 frames.
											if (++counters[1] >= 8) {
												counters[0]++;
												counters[1] = 0;
											}
											if (counters[0] >= 7) {
												counters[0] = 7;
												waitFrames = 30;
												this.resultState = 31;
											}
											break;
										}
									case 31:
										if (!tickTimer()) {
											InputState input = keyState;
											if (input.isPressed(54)) {
												soundPlayer.play(31, false);
												this.resultState = 32;
												break;
											}
											if (input.isPressed(10)) {
												// Items were obtained, so they are offered in the
												// list before the screen ends.
												if (AppContext.gameState.pendingItemCount > 0) {
													this.resultState = 40;
													addItemListButtons();
													listMode = 3;
													break;
												}
												this.resultState = 80;
											}
										}
										break;
									case 32:
										dialogBox.updateState();
										// Bit 0x1000000 of the dialog flags marks the dialog as
										// closed.
										if ((dialogBox.boxState & 0x1000000) != 0) {
											this.resultState = 31;
											onDialogClosed();
										}
										break;
									default:
										switch (step) {
											case 40:
												{
													// Build the list of items obtained in this stage.
													byte pendingCount = AppContext.gameState.pendingItemCount;
													// With no pending items left, the list phase ends
													// and the screen goes to 80.
													if (pendingCount > 0) {
														this.resultState = 41;
														stateCounters[0] = 0;
														candidateCount = pendingCount;
														int i = 0;
														while (true) {
															GameStateData state = AppContext.gameState;
															if (i >= state.pendingItemCount) {
																break;
															}
															itemFlags[i] = 0;
															itemIds[i] = state.pendingItems[i];
															i++;
														}
														itemCounts[1] = candidateCount;
														int[] page = pageIndex;
														choiceIndex[1] = 0;
														page[1] = 0;
														int total = itemCounts[1];
														// A page shows at most 8 rows, fewer when the list
														// is shorter.
														if (total < 8) {
															pageSize = total;
														} else {
															pageSize = 8;
														}
														previewDelay = 15;
														// The preview index is column 1 of the item table
														// minus one.
														measureLabel(GameConfig.itemTable[itemIds[0]][1] - 1);
														listMode = 3;
														break;
													}
													this.resultState = 80;
													break;
												}
											case 41:
												{
													// Leaving with key 12 goes to 80 then 100, which
													// discards any items still pending.
													if (keyState.isPressed(12)) {
														soundPlayer.play(30, false);
														this.resultState = 80;
														break;
													}
													int i = 0;
													while (true) {
														int size = pageSize;
														// Row i maps to list index page * pageSize + i. The
														// loop stops at the last entry, so a short last page
														// ignores taps on empty rows.
														if (i >= size || pageIndex[1] * size + i > itemCounts[1] - 1) {
															break;
														}
														InputState input = keyState;
														// Keys 29 onward are the visible rows, one key per
														// row.
														if (!input.isPressed(i + 29)) {
															i++;
															continue;
														}
														soundPlayer.play(30, false);
														previewDelay = 15;
														int index = pageIndex[1] * pageSize + i;
														measureLabel(GameConfig.itemTable[itemIds[index]][1] - 1);
														int[] cursor = choiceIndex;
														if (cursor[1] != index) {
															cursor[1] = index;
														} else {
															// Second tap on the same entry picks it.
															cursorPulse = 1.0F;
															// listMode 3 marks the list of pending items. Any
															// other mode is the list of owned items to replace,
															// which goes to state 43.
															if (listMode == 3) {
																this.resultState = 42;
																selectedChoice = 0;
																buttonsVisible = false;
																ButtonSpec button = new ButtonSpec();
																input.clearButtons();
																button.reset();
																button.flags = -2146435072;
																button.id = 7;
																button.x = 231;
																button.y = 110;
																button.width = 100;
																button.height = 33;
																input.addButton(button);
																button.flags = -2146435072;
																button.id = 8;
																button.x = 231;
																button.y = 183;
																button.width = 100;
																button.height = 33;
																input.addButton(button);
															} else {
																this.resultState = 43;
																selectedChoice = 0;
																addChoiceButtons();
															}
														}
														break;
													}
													// Paging is only offered from 8 entries up. The
													// sound plays only when the page actually moves.
													if (itemCounts[1] < 8) {
														break;
													}
													InputState input = keyState;
													if (input.isPressed(52)) {
														if (pageIndex[1] > 0) {
															soundPlayer.play(30, false);
														}
														int[] page = pageIndex;
														if (--page[1] < 0) {
															page[1] = 0;
														}
													}
													if (input.isPressed(53)) {
														if (pageIndex[1] < (itemCounts[1] - 1) / pageSize) {
															soundPlayer.play(30, false);
														}
														int[] page = pageIndex;
														int next = ++page[1];
														int total = itemCounts[1];
														int size = pageSize;
														// The last page is (total - 1) / pageSize; for
														// example, 20 entries with 8 per page gives pages 0
														// to 2.
														if (next >= (total - 1) / size) {
															page[1] = (total - 1) / size;
														}
													}
													break;
												}
											case 42:
												if (handleChoiceKeys()) {
													// The list was built from pendingItems in order, so
													// the cursor is also the index into pendingItems.
													int i = choiceIndex[1];
													if (selectedChoice == 0) {
														int category = GameConfig.itemTable[itemIds[i]][0];
														int j = 0;
														int owned = 0;
														while (true) {
															GameStateData state = AppContext.gameState;
															if (j >= state.itemCount) {
																break;
															}
															// An owned item counts when its flags share any bit
															// with the new item's category.
															if ((state.inventory[j][1] & category) != 0) {
																owned++;
															}
															j++;
														}
														// Ten items of one kind is the limit.
														if (owned >= 10) {
															this.resultState = 45;
															waitFrames = 15;
															// The pending index is kept in counters[1] for state
															// 43 to use.
															stateCounters[1] = i;
															break;
														}
														addToInventory(itemIds[i]);
													}
													// The entry is removed whether it was taken or
													// declined, so declining discards it. The remaining
													// entries shift left.
													GameStateData state;
													byte pendingCount;
													while (true) {
														state = AppContext.gameState;
														pendingCount = state.pendingItemCount;
														if (i >= pendingCount - 1) {
															break;
														}
														int[] pending = state.pendingItems;
														int next = i + 1;
														pending[i] = pending[next];
														i = next;
													}
													state.pendingItemCount = (byte) (pendingCount - 1);
													this.resultState = 40;
													addItemListButtons();
												}
												break;
											case 43:
												if (handleChoiceKeys()) {
													this.resultState = 40;
													addItemListButtons();
													// Choice 1 keeps the pending item and returns to the
													// list to choose again. The state is set to 40
													// before the removal below, but state 40 only runs
													// next frame, so it sees the reduced count.
													if (selectedChoice != 1) {
														// Replace the chosen owned item with the pending one.
														int i = choiceIndex[1];
														int slotIndex = candidateIndexes[i];
														GameStateData state = AppContext.gameState;
														int[] item = state.inventory[slotIndex];
														int[] pending = state.pendingItems;
														int[] counters = stateCounters;
														int pendingIndex = counters[1];
														item[0] = pending[pendingIndex];
														item[1] = GameConfig.itemTable[pending[pendingIndex]][0];
														int j = counters[1];
														GameStateData current;
														byte pendingCount;
														while (true) {
															current = AppContext.gameState;
															pendingCount = current.pendingItemCount;
															if (j >= pendingCount - 1) {
																break;
															}
															int[] remaining = current.pendingItems;
															int next = j + 1;
															remaining[j] = remaining[next];
															j = next;
														}
														current.pendingItemCount = (byte) (pendingCount - 1);
													}
												}
												break;
											default:
												break;
										}
										break;
								}
							} else {
								this.resultState = 100;
							}
						} else if (!tickTimer()) {
							// List the owned items of the same kind, to pick one to replace.
							this.resultState = 41;
							addItemListButtons();
							int i = choiceIndex[1];
							// Only the low 8 bits of the category are matched. Items with any of
							// the bits 0x1300000 set are never offered for replacement.
							int category = GameConfig.itemTable[itemIds[i]][0] & 0xff;
							candidateCount = 0;
							int j = 0;
							while (true) {
								GameStateData state = AppContext.gameState;
								if (j >= state.itemCount) {
									break;
								}
								int[] item = state.inventory[j];
								int flags = item[1];
								if ((category & flags) != 0 && (flags & 0x1300000) == 0) {
									// candidateIndexes keeps the owned slot for each list row;
									// state 43 writes through it.
									int[] indexes = candidateIndexes;
									int count = candidateCount;
									indexes[count] = j;
									itemFlags[count] = 0;
									itemIds[count] = item[0];
									itemPrices[count] = item[3];
									candidateCount = count + 1;
								}
								j++;
							}
							itemCounts[1] = candidateCount;
							int[] page = pageIndex;
							choiceIndex[1] = 0;
							page[1] = 0;
							previewDelay = 15;
							measureLabel(GameConfig.itemTable[itemIds[0]][1] - 1);
							int total = itemCounts[1];
							if (total < 8) {
								pageSize = total;
							} else {
								pageSize = 8;
							}
							// If none of bits 1, 8 or 2 is set, listMode keeps its earlier value.
							if ((category & 1) != 0) {
								listMode = 0;
								return false;
							}
							if ((category & 8) != 0) {
								listMode = 1;
								return false;
							}
							if ((category & 2) != 0) {
								listMode = 2;
							}
							return false;
						}
					} else if (!tickTimer()) {
						// Work out the stage rewards and the rank.
						canSkip = false;
						addResultPanelButtons(true);
						this.resultState = 30;
						int[] counters = stateCounters;
						counters[0] = 0;
						counters[1] = 0;
						counters[2] = 0;
						counters[8] = 0;
						counters[7] = 0;
						counters[6] = 0;
						counters[5] = 0;
						GameStateData state = AppContext.gameState;
						int kills = state.killCount;
						if (kills < 50) {
							counters[7] = 0;
							// Kills set the base: under 50 gives 0 experience and 2 gold each;
							// from 50, 1000 and 5 each; from 100, 2000 and 10 each; from 150, 3000
							// and 20 each.
							counters[8] = kills * 2;
						} else if (kills >= 150) {
							counters[7] = 3000;
							counters[8] = kills * 20;
						} else if (kills >= 100) {
							counters[7] = 2000;
							counters[8] = kills * 10;
						} else if (kills >= 50) {
							counters[7] = 1000;
							counters[8] = kills * 5;
						}
						int combo = state.maxCombo;
						if (combo >= 40) {
							counters[7] += 5000;
							counters[8] += 2000;
						} else if (combo >= 30) {
							counters[7] += 3000;
							counters[8] += 1000;
						} else if (combo >= 20) {
							counters[7] += 2000;
							counters[8] += 500;
						} else if (combo >= 10) {
							counters[7] += 1000;
							counters[8] += 100;
						}
						// The time bonus applies only when no damage was taken. Each retry takes
						// 200 from the experience part only. For example, with timeBonus 10, 30
						// time left and 1 retry, money gains 300 and experience gains 100. Enough
						// retries make the experience part negative.
						if (state.damageCount == 0) {
							int bonus = GameConfig.timeBonus * state.remainingTime;
							counters[5] = bonus;
							int moneyBonus = counters[6] = bonus;
							int expBonus = counters[5] = bonus - state.retryCount * 200;
							counters[7] += expBonus;
							counters[8] += moneyBonus;
						}
						// counters[7] is the experience gained and counters[8] the money gained.
						// For example, 120 kills, combo 25, no damage and the figures above give
						// 4100 experience and 2000 money.
						state.experience += counters[7];
						addScore(counters[8]);
						counters[2] = 0;
						// Rank 3 needs all three top marks (150 kills, combo 40, no damage). Rank
						// 2 needs any two of 100 kills, combo 30 and no damage. Rank 1 needs any
						// one of 50 kills, combo 20 and no damage. Otherwise the rank stays 0.
						if (kills >= 150 && state.maxCombo >= 40 && state.damageCount == 0) {
							counters[2] = 3;
						} else {
							if (kills >= 100 || state.maxCombo >= 30 || state.damageCount == 0) {
								int met;
								if (kills >= 100) {
									met = 1;
								} else {
									met = 0;
								}
								if (state.maxCombo >= 30) {
									met++;
								}
								if ((state.damageCount == 0 ? met + 1 : met) >= 2) {
									counters[2] = 2;
									return false;
								}
							}
							if (kills >= 50 || state.maxCombo >= 20 || state.damageCount == 0) {
								counters[2] = 1;
							}
						}
					}
				} else if (!tickTimer()) {
					waitFrames = 30;
					this.resultState = 20;
				}
			} else {
				buttonsVisible = false;
				// The animation runs each frame until bit 0 of the sprite status marks it as
				// finished.
				ActorState sprite = AppContext.gameState.player.sprite;
				ScriptPlayer.execute(sprite, null);
				if ((AppContext.gameState.player.sprite.flags & 1) != 0) {
					waitFrames = 2;
					this.resultState = 10;
				}
			}
		} else {
			buttonsVisible = false;
			ObjectData leader = AppContext.gameState.player;
			ActorState sprite = leader.sprite;
			// The action is 36 or 37, chosen by the low bit of the leader's direction.
			sprite.frame = (leader.direction & 1) + 36;
			ScriptPlayer.execute(sprite, null);
			this.resultState = 5;
		}
		return false;
	}

  public int messagePosition;
  public int messageStep;
  public int messageTextId;

  public final void configureParticles() {
    int[] head = this.trailPoints[0];
    this.worldParticles.emit(head[0], head[1] - 127, 0x0f);
    this.worldParticles.setDelay(2);
    this.worldParticles.scatter(-10, 110, -10, 10);
    this.worldParticles.setAngleRange(0, 40, true);
    this.worldParticles.setLifetime(8, 10);
    this.worldParticles.randomizeSpeed();
  }

  /**
   * The flag only decides whether the two tile layers are reset. Character sheets, the 4096 image
   * slots and both fonts are released on every call.
   */
  public final void releaseImages(boolean resetLayers) {
    if (resetLayers) {
      backLayer.reset();
      camera.reset();
    }
    for (int i = 0; i < 128; i++) {
      SpriteCache.freeChr(i);
    }
    System.gc();
    SpriteCache.tilBytes = null;
    SpriteCache.bigImageBytes = null;
    for (int i = 0x0fff; i >= 0; i--) {
      // Each bitmap is recycled before its slot is cleared, so native memory is released without
      // waiting for the collector.
      if (SpriteCache.spriteSlots[i] != null) {
        SpriteCache.spriteSlots[i].release();
      }
      SpriteCache.spriteSlots[i] = null;
    }
    System.gc();
    this.font.release();
    this.smallFont.release();
    System.gc();
  }

  /**
   * Draws nothing when loading with quickExit set. saveMenuState from 20 to 29 draws only the
   * hotbar; 30 to 79 also draws the slot panel and the two choice buttons.
   */
  public final void drawSaveMenu() {
    if (!this.saveMode && this.quickExit) {
      return;
    }
    if (this.saveMenuState >= 20 && this.saveMenuState < 30) {
      int titleId;
      if (this.saveMode) {
        titleId = 148;
      } else {
        titleId = 149;
      }
      this.drawChoiceBox(titleId);
      return;
    }
    drawBackground();
    Image img;
    if (this.saveMode) {
      img = SpriteCache.loadSprite(148, true);
    } else {
      img = SpriteCache.loadSprite(149, true);
    }
    canvas.drawImage(img, (Canvas.width - img.getWidth()) / 2, 5);
    if (this.saveMenuState >= 30 && this.saveMenuState < 80) {
      int i;
      int dialogX;
      int baseY;
      int textY;
      int x;
      int y;
      // The loop runs for slot 0 only.
      for (i = 0; i < 1; i++) {
        GameStateData slot = this.slots[i];
        // Centres a 252 by 279 layout on the canvas.
        x = this.menuCursors[i] + ((Canvas.width - 252) >> 1);
        y = i * 52 + (this.menuOffsets[i] + ((Canvas.height - 279) >> 1)) + 30;
        if (i == 0) {
          x -= 2;
        }
        DialogBox.drawMessageFrame(x, y, 14, 4, 2);
        if (this.slotStatus[i] == 0) {
          BinderHelper.drawChrOffsetY(y, 16, imageBank, 2, 28, x + 54, 0);
        } else {
          Image shinyImg = SpriteCache.loadSprite(5, true);
          canvas.drawImage(shinyImg, x + 18, y + 16);
          if (Settings.language == 0) {
            BinderHelper.drawChrOffsetY(y, 54, imageBank, 2, 6, x + 69 - 8, 0);
          } else {
            BinderHelper.drawChrOffsetY(y, 69, imageBank, 2, 6, x + 69, 0);
          }
          int language = Settings.language;
          if (language == 0 || language == 4) {
            SpriteCache.drawChrTinted(2, 0x0c, x + 92 - 8 - 16 + 114, y + 36, 0);
            drawNumberCentered(x + 88 - 16 + 50 + 114, y + 35, slot.rank, 8, 2);
          } else {
            SpriteCache.drawChrTinted(2, 0x0c, x + 92 + 114, y + 36, 0);
            drawNumberCentered(x + 88 + 114, y + 39, slot.rank, 8, 2);
          }
          textY = y + 12;
          drawNumberCentered(x + 209, textY,
              slot.points + wallet.goldBalance, 9, 2);
          SpriteCache.drawChrTinted(2, 0x0b, x + 210, textY, 0);
        }
      }
      dialogX = (Canvas.width - 216) / 2;
      baseY = (Canvas.height - 108) / 2 + 28;
      DialogBox.drawFrameTiles(dialogX, baseY, 12, 6, 0, 16);
      Image banner = SpriteCache.loadSprite(153, true);
      canvas.drawImage(banner, (Canvas.width - banner.getWidth()) / 2, baseY + 10);
      // The chosen option is drawn at 1.2 scale and the other in a grey tint. canvas.flags is reset
      // after each one so the next draw is plain.
      if (this.selectedChoice == 0) {
        canvas.scale(1.2f, 1.2f);
        BinderHelper.drawChrOffsetY(baseY, 68, imageBank, 2, 23, Canvas.width / 2 - 70, 0);
        canvas.flags = 0;
      } else {
        canvas.setTint(255, 150, 150, 150);
        BinderHelper.drawChrOffsetY(baseY, 68, imageBank, 2, 23, Canvas.width / 2 - 70, 0);
        canvas.flags = 0;
      }
      if (this.selectedChoice == 1) {
        canvas.scale(1.2f, 1.2f);
        SpriteCache.drawChrTinted(2,
            24, Canvas.width / 2 + 70 - SpriteCache.getChrWidth(2, 24),
            baseY + 68, 0);
        canvas.flags = 0;
        return;
      } else {
        canvas.setTint(255, 150, 150, 150);
        SpriteCache.drawChrTinted(2,
            24, Canvas.width / 2 + 70 - SpriteCache.getChrWidth(2, 24),
            baseY + 68, 0);
        canvas.flags = 0;
        return;
      }
    }
  }

  public final void drawResultScreen() {
    // Each range of resultState selects a screen: 10 to 20, 30 to 39 and 40 to 49.
    if (this.resultState >= 10 && this.resultState <= 20) {
      if (this.resultState == 10) {
        Image wallImg = SpriteCache.loadSprite(195, true);
        canvas.drawImage(wallImg,
            (Canvas.width - wallImg.getWidth() >> 1) + 10,
            (Canvas.height - wallImg.getHeight() >> 1) + 2);
      } else {
        Image wallImg = SpriteCache.loadSprite(195, true);
        canvas.drawImage(wallImg,
            (Canvas.width - wallImg.getWidth() >> 1) + 10,
            Canvas.height - wallImg.getHeight() >> 1);
      }
    }

    if (this.resultState >= 30 && this.resultState < 40) {
      drawBackground();
      this.drawHeroPanel(16, false);
      Image statusIcon = SpriteCache.loadSprite(382, true);
      canvas.drawImage(statusIcon, 79, 12);
      SpriteCache.drawChrTinted(2, 0x6b, 236, 24, 0);
      // stateCounters[0] reveals the result rows one by one. Row k appears once the counter
      // reaches k, 31px below the row before it.
      if (stateCounters[0] >= 1) {
        SpriteCache.drawChrTinted(2, 0x1e, 153, 54, 0);
        AppContext.drawNumberCentered(415, 68, gameState.killCount, 9, 2);
      }
      if (stateCounters[0] >= 2) {
        SpriteCache.drawChrTinted(2, 0x1f, 153, 85, 0);
        AppContext.drawNumberCentered(415, 99, gameState.maxCombo, 9, 2);
      }
      if (stateCounters[0] >= 3) {
        SpriteCache.drawChrTinted(2, 0x20, 153, 116, 0);
        AppContext.drawNumberCentered(415, 130, stateCounters[5], 9, 2);
      }
      if (stateCounters[0] >= 4) {
        SpriteCache.drawChrTinted(2, 0x21, 153, 147, 0);
        AppContext.drawNumberCentered(415, 161, stateCounters[6], 9, 2);
      }
      if (stateCounters[0] >= 5) {
        SpriteCache.drawChrTinted(2, 0x22, 153, 178, 0);
        AppContext.drawNumberCentered(415, 192, stateCounters[7], 9, 2);
      }
      if (stateCounters[0] >= 6) {
        SpriteCache.drawChrTinted(2, 0x23, 153, 209, 0);
        AppContext.drawNumberCentered(415, 223, stateCounters[8], 9, 2);
      }
      if (stateCounters[0] >= 7) {
        SpriteCache.drawChrTinted(2, 0x24, 169, 255, 0);
        Image rankImg = SpriteCache.loadSprite(178 + stateCounters[2], true);
        canvas.drawImage(rankImg, 290, 245);
        if (keyState.held(0x36)) {
          canvas.scale(1.2f, 1.2f);
        }
        Image buttonImg;
        // When the wallet count for 212 is zero or less, sprites 2290 and 2291 alternate every 32
        // frames.
        if (this.wallet.getCount(212) <= 0) {
          buttonImg = SpriteCache.loadSprite(
              (((AppContext.frameCounter & 0x20) >> 5) + 2290),
              true);
        } else {
          buttonImg = SpriteCache.loadSprite(2290, true);
        }
        canvas.drawImage(buttonImg, 126, Canvas.height - 66);
        canvas.flags = 0;
        Image shopIcon = SpriteCache.loadSprite(61, true);
        float scaleFactor = 1.0f;
        if (keyState.held(0xa)) {
          scaleFactor = 1.2f;
        }
        canvas.drawScaled(shopIcon, 420, Canvas.height - 66, scaleFactor, scaleFactor);
      }
      if (this.resultState == 32) {
        dialogBox.render();
      }
    }

    if (this.resultState >= 40 && this.resultState < 50) {
      drawBackground();
      // Cycles through highlight frames 40 to 43 on the selected cell.
      int phase = AppContext.frameCounter % 4;
      SpriteCache.drawChrTinted(2, 0x55, 11, 11, 0);
      this.drawHeroPanel(68, true);
      Image invHeader = SpriteCache.loadSprite(372, true);
      canvas.drawImage(invHeader, 217, 11);
      drawTileRow(224, 36, 18);
      if (this.selectedIndex == 0) {
        SpriteCache.drawChrTinted(2, 0x19, 291, 13, 0);
      } else if (this.selectedIndex == 1) {
        SpriteCache.drawChrTinted(2, 0x1a, 291, 13, 0);
      } else if (this.selectedIndex == 2) {
        SpriteCache.drawChrTinted(2, 0x1b, 291, 13, 0);
      } else if (this.selectedIndex == 3) {
        Image mysteryIcon = SpriteCache.loadSprite(168, true);
        canvas.drawImage(mysteryIcon, 291, 13);
      }

      if (this.itemCounts[1] > 0) {
        // Page count is rounded up. Example: 13 items gives 13 / 8 = 1 plus 1 for the remainder,
        // so 2 pages.
        int totalPages = this.itemCounts[1] / 8;
        if ((this.itemCounts[1] % 8) > 0) {
          totalPages = totalPages + 1;
        }
        AppContext.drawNumberCentered(417, 21, this.pageIndex[1] + 1, 1, 2);
        AppContext.drawNumber(419, 19, 13, 9, 4);
        AppContext.drawNumberCentered(444, 21, totalPages, 1, 2);
      }
      this.drawText(90, 2, GameConfig.labels[6]);

      int visibleCount = this.itemCounts[1];
      if (visibleCount > this.pageSize) {
        visibleCount = this.pageSize;
      }
      for (int idx = 0; idx < visibleCount; idx++) {
        // Grid of 4 columns on a 51px by 45px pitch. Example: idx 5 gives cellX 307 and cellY 122.
        int itemIdx = (this.pageIndex[1] * this.pageSize) + idx;
        int itemId = this.itemIds[itemIdx];
        // Entries of zero or less are skipped and leave their cell empty.
        if (itemId > 0) {
          int cellX = 256 + ((idx % 4) * 51);
          int cellY = 77 + ((idx / 4) * 45);
          if (this.choiceIndex[1] == itemIdx) {
            BinderHelper.drawChrOffsetY(cellY, -7, imageBank, 3, 40 + phase, cellX - 7, 0);
          }
          SpriteCache.drawChrTinted(GameConfig.itemTable[itemId][3],
              GameConfig.itemTable[itemId][4], cellX, cellY, 0);
        }
      }

      Image infoPanel = SpriteCache.loadSprite(373, true);
      canvas.drawImage(infoPanel, 217, 214);
      if (this.itemCounts[1] > 0) {
        int selectedId = this.itemIds[this.choiceIndex[1]];
        SpriteCache.drawChrTinted(GameConfig.itemTable[selectedId][8],
            GameConfig.itemTable[selectedId][9], 234, 193, 0);
        if (Settings.language == 0) {
          drawLabel(217, 218, 214);
        } else {
          drawLabel(217, 226, 214);
        }
      }

      if (this.itemCounts[1] >= 8) {
        // Bobs the arrows by one pixel, with the previous arrow in the opposite phase to the next
        // arrow.
        int arrowFlash = (AppContext.frameCounter & 2) >> 1;
        Image nextArrow = SpriteCache.loadSprite(362, true);
        if (this.pageIndex[1] < ((this.itemCounts[1] - 1) / this.pageSize)) {
          if (keyState.held(0x35)) {
            canvas.drawScaled(nextArrow, 443, 185 + arrowFlash, 1.2f, 1.2f);
          } else {
            canvas.drawImage(nextArrow, 443, 185 + arrowFlash);
          }
        }
        Image prevArrow = SpriteCache.loadSprite(360, true);
        if (this.pageIndex[1] > 0) {
          if (keyState.held(0x34)) {
            canvas.drawScaled(prevArrow, 443, ((arrowFlash + 1) & 1) + 24, 1.2f, 1.2f);
          } else {
            canvas.drawImage(prevArrow, 443, ((arrowFlash + 1) & 1) + 24);
          }
        }
      }
      if (this.resultState == 42) {
        int dialogX = (Canvas.width - 216) / 2;
        int dialogY = (Canvas.height - 162) / 2;
        DialogBox.drawFrameTiles(dialogX, dialogY, 12, 9, 0, 16);
        // The option that is not selected is greyed: option 21 when selectedChoice is 1, option 22
        // when it is 0.
        if (this.selectedChoice == 1) {
          canvas.setTint(255, 150, 150, 150);
        }
        BinderHelper.drawChrOffsetY(dialogY, 27, imageBank, 2, 21, dialogX + 77, 0);
        canvas.flags = 0;
        if (this.selectedChoice == 0) {
          canvas.setTint(255, 150, 150, 150);
        }
        BinderHelper.drawChrOffsetY(dialogY, 90, imageBank, 2, 22, dialogX + 77, 0);
        canvas.flags = 0;
      } else if (this.resultState == 43) {
        this.drawChoiceBox(153);
      } else if (this.resultState == 45) {
        DialogBox.drawFrameTiles(
            (Canvas.width - 342) / 2,
            (Canvas.height - 126) / 2,
            19, 7, 0, 16);
        Image achievementImg = SpriteCache.loadSprite(176, true);
        canvas.drawImage(achievementImg,
            (Canvas.width - achievementImg.getWidth()) / 2,
            (Canvas.height - 21) / 2);
      }
    }
  }

  public final void setScreen(int state) {
    // This must be computed before this.state is overwritten. It is true only on entering state 2
    // from another state.
    boolean justUnpaused = this.state != 2 && state == 2;
    int prevState = this.state;
    this.state = state;
    // State 3 is recorded without touching sound or input.
    if (state == 3) {
      return;
    }
    if (justUnpaused) {
      // Music resumes only when coming from state 0, the state that stopped it below.
      if (prevState == 0) {
        SoundPlayer player = soundPlayer;
        if (player.musicOn) {
          player.stopped = false;
          try {
            player.play(player.currentTrack, player.currentLoop, true);
          } catch (Exception e) {
          }
        }
      }
      // Clears keys held while away from state 2 so they do not act on return.
      keyState.resetInput();
    } else if (state == 0) {
      SoundPlayer player = soundPlayer;
      if (player.musicOn) {
        player.stopped = true;
        // Only the first player is stopped. Errors from stop or play are ignored so a state change
        // never throws.
        MediaPlayer mediaPlayer = player.players[0];
        if (mediaPlayer != null) {
          try {
            mediaPlayer.stop();
          } catch (Exception e) {
          }
        }
      }
    }
  }

  /**
   * Advances the dialog transition one step per call: 0 goes to 5, 5 builds the box and goes to
   * 10, 10 waits for the dialog to finish and goes to 80, and 80 or 100 resets to -1. Returns true
   * only on that last step.
   */
  public final boolean stepTransition() {
    boolean finished;
    int y;
    int screenWidth;
    int cellsAcross;
    int marginCells;
    int dialogX;
    int boxWidth;
    // Bit 0x8000 is always set in the box flags; the other bits come from messageFlags and decide
    // the side actors (0x4000) and whether the column count starts at zero (0xe0).
    int flags = this.messageFlags | 0x8000;
    finished = true;
    if (this.messageStep != 0) {
      if (this.messageStep != 5) {
        if (this.messageStep == 10) {
          if ((this.messagePosition & 0xf) < 4) {
            dialogBox.updateState();
            // With skippingTalk on, key 0x0a completes the dialog at once instead of waiting for it.
            if (this.skippingTalk && keyState.isPressed(0x0a)) {
              dialogBox.finish();
            }
            // Stays in state 10 until the dialog sets bit 0x1000000.
            if ((dialogBox.boxState & 0x1000000) == 0) {
              finished = false;
            }
            if (finished) {
              this.messageStep = 80;
            }
          } else {
            this.messageStep = 80;
          }
        } else if (this.messageStep == 80 || this.messageStep == 100) {
          this.messageStep = -1;
          this.equipMenuStep = 0;
          this.selectedIndex = 0;
          this.actorScriptsEnabled = true;
          return true;
        }
      } else {
        // The shift binds looser than the minus, so case 1 is (height - messageBoxHeight) >> 1, centred on
        // screen. Example: height 320, messageBoxHeight 96 gives 224 for case 0, 112 for case 1 and 160 +
        // 32 = 192 for case 2, centred in the lower half.
        switch (this.messagePosition) {
          case 0:
            y = Canvas.height - this.messageBoxHeight;
            break;
          case 1:
            y = Canvas.height - this.messageBoxHeight >> 1;
            break;
          case 2:
            int midY = Canvas.height >> 1;
            y = (midY - this.messageBoxHeight >> 1) + midY;
            break;
          default:
            y = 0;
        }
        screenWidth = Canvas.width;
        cellsAcross = screenWidth / this.messageCellSize;
        if (screenWidth % this.messageCellSize > 0) {
          cellsAcross = cellsAcross + 1;
        }
        marginCells = 12;
        // ceil(Canvas.width / messageCellSize) minus 12 cells, times messageCellSize, keeps the box width a
        // whole multiple of messageCellSize. Example: width 480, messageCellSize 16 gives 30, then (30 - 12)
        // * 16 = 288, so dialogX = (480 - 288) >> 1 = 96.
        boxWidth = (cellsAcross - marginCells) * this.messageCellSize;
        dialogX = (screenWidth - boxWidth) >> 1;
        // With messagePosition of 4 or more, no box is built here, and state 10 then goes straight to 80.
        if (this.messagePosition < 4) {
          DialogBox box = dialogBox;
          int messageId = this.messageTextId;
          int boxHeight = this.messageBoxHeight;
          // Two side actors start off-screen to the left and right
          if ((flags & 0x4000) != 0) {
            for (int k = 0; k < 2; k++) {
              ActorState actor = new ActorState();
              box.portraitActors[k] = actor;
              actor.frame = 80;
              box.portraitShown[k] = 0;
            }
            int[] actorX = box.portraitX;
            actorX[0] = -120;
            actorX[1] = Canvas.width + 120;
          }
          box.boxText = null;
          box.boxText = DialogBox.loadMessage(messageId);
          box.boxState = flags;
          box.outlineStyle = 1;
          box.lineSpacing = DialogBox.messageFont.lineHeight + 1;
          box.frameWidth = (short) boxWidth;
          box.frameHeight = (short) boxHeight;
          // Size in 18px cells, rounded up
          int columns = box.shownColumns = boxWidth / 18;
          if (boxWidth % 18 != 0) {
            box.shownColumns = columns + 1;
          }
          int rows = box.frameRows = boxHeight / 18;
          if (boxHeight % 18 != 0) {
            box.frameRows = rows + 1;
          }
          box.frameColumns = box.shownColumns;
          // frameColumns keeps the full width while shownColumns restarts from zero.
          if ((flags & 0xe0) != 0) {
            box.shownColumns = 0;
          }
          box.confirmTimeout = 0L;
          box.confirmTimer = 0L;
          box.boxX = dialogX;
          box.boxY = y;
          // Defaults apply only when both colours are zero; if either one is set, both stay as
          // they are.
          if (box.textColor == 0 && box.outlineColor == 0) {
            box.textColor = DialogBox.textPalette[0];
            box.outlineColor = DialogBox.outlinePalette[0];
          }
          // The same rule holds for the margins: they are defaulted only when both are zero.
          if (box.marginX == 0 && box.marginY == 0) {
            box.marginX = 15;
            box.marginY = 15;
          }
          box.redrawStart = 0;
          box.typedEnd = 0;
          dialogBox.typingDelay = 2;
          dialogBox.typingTimer = 2;
        }
        // This runs even when the box was not rebuilt, and it overrides the outline style 1 set
        // above.
        dialogBox.outlineStyle = 3;
        this.messageStep = 10;
      }
    } else {
      this.messageStep = 5;
    }
    return false;
  }
    public static int levelPhase;
    public int moveFromX;
    public int moveFromY;
    public boolean debugMaxStats;
    public int levelTimer;
    public int gameOverStep;
    public int counter;

    /**
     * Enters a level: loads the map layers, the character state and the scene objects.
     */
    public final void loadEntry(int entry) {
        // actorScriptsEnabled is set even when a negative entry returns straight away.
        actorScriptsEnabled = true;
        if (entry < 0) return;

        levelTimer = 0;
        // The entry row only points to the level row; all later table reads use the target row.
        short target = GameConfig.levelTable[entry][0];
        levelPhase = 0;

        short[] levelRow = GameConfig.levelTable[target];
        frontLayerMap = levelRow[2];
        backLayerMap = levelRow[3];
        mainLayerMap = levelRow[4];
        counter = target;

        releaseImages(false);
        gameFrozen = false;
        animState2 = false;
        ambientFlags = 0;

        currentLevelRow = target;
        // This overwrites the 0 set just above; bit 8 of this value turns on the particle pre-fill
        // at the end.
        ambientFlags = InputState.unsigned(GameConfig.levelTable[target][12]);

        gameState.companion = null;

        this.animating = false;

        // Full reset for a new game. The player is cleared, so the stat save below is skipped, and
        // savedHealth is left at 0.
        if (startingNewGame) {
            gameState.stageId = 3;
            for (int i = 0; i < bitFlags.length; i++) {
                bitFlags[i] = 0;
                gameState.savedFlags[i] = 0;
            }
            gameState.player = null;
            gameState.companion = null;
            gameState.chapter = 1;
            gameState.gold = 0;
            gameState.score = 0;
            gameState.savedMaxHealth = 0;
            gameState.savedHealth = 0;
            gameState.savedEnergy = 0;
            gameState.savedSpeed = 0;
            gameState.savedMagic = 0;
            gameState.savedMaxMagic = 0;
            gameState.savedLevel = 0;
            gameState.savedExperience = 0;
            gameState.savedRideState = 0;
            gameState.playTime = 0;
            short[] header = GameConfig.readRecord(gameState.stageId, 1);
            if (header != null) {
                // Starting money is ten times the first header value, e.g. 35 gives 350.
                gameState.gold = header[0] * 10;
                gameState.savedMaxMagic = header[3];
                gameState.savedLevel = (byte) header[4];
                gameState.accessorySlotCount = (byte) header[5];
                gameState.skillSlotCount = (byte) header[6];
            }
            gameState.kills = 0;
            gameState.saveVersion = GameConfig.version;
            gameState.questStage = 0;
            gameState.battleCount = 0;
            gameState.winCount = 0;
            gameState.escapeCount = 0;
            gameState.itemsFound = 0;
            gameState.secretsFound = 0;
            gameState.bossCount = 0;
            gameState.deathCount = 0;
            gameState.saveCount = 0;
        }

        gameState.levelKills = 0;
        gameState.damageCount = 0;
        gameState.levelItems = 0;
        gameState.levelCoins = 0;
        gameState.levelHits = 0;
        gameState.levelJumps = 0;
        gameState.levelDeaths = 0;
        gameState.levelTime = 0;
        gameState.levelCombo = 0;
        gameState.levelBonus = 0;
        gameState.levelSecrets = 0;
        gameState.levelScore = 0;

        // Reads the current scene's entries from misc.dat, 3 shorts each
        byte[] misc = GameConfig.miscData;
        // misc.dat is read once and cached in GameConfig.miscData; the hotspot pass below reads
        // that cache, so this load must come first.
        if (misc == null) {
            misc = InputState.loadFile("misc.dat");
            GameConfig.miscData = misc;
        }
        short spawnTableOffset = InputState.readShort(14, misc);
        // Adding 256 and masking with 0xFF reads the byte as unsigned, e.g. -1 becomes 255.
        int spawnEntries = misc[spawnTableOffset + 2] + 256 & 0xFF;
        GameConfig.spawnCount = 0;
        // Sized for every entry, but only the first spawnCount triples are filled: those whose
        // module id matches the current stage.
        GameConfig.spawnList = new short[spawnEntries * 3];
        // Each entry is 10 bytes: 2 skipped bytes, a 2-byte module id and three shorts. Entry i's
        // id is at spawnTableOffset + 5 + 10*i.
        int entryOffset = 3;
        for (int i = 0; i < spawnEntries; i++) {
            entryOffset += 2;
            short moduleId = InputState.readShort(spawnTableOffset + entryOffset, misc);
            entryOffset += 2;
            if (gameState.stageId == moduleId) {
                GameConfig.spawnList[GameConfig.spawnCount * 3] = InputState.readShort(spawnTableOffset + entryOffset, misc);
                GameConfig.spawnList[GameConfig.spawnCount * 3 + 1] = InputState.readShort(spawnTableOffset + entryOffset + 2, misc);
                GameConfig.spawnList[GameConfig.spawnCount * 3 + 2] = InputState.readShort(spawnTableOffset + entryOffset + 4, misc);
                GameConfig.spawnCount++;
            }
            entryOffset += 6;
        }

        gameState.levelCleared = false;
        gameState.levelFailed = false;

        if (GameConfig.levelTable[target][9] >= 2) {
            slideStatusBar(8);
        } else {
            slideStatusBar(1);
        }

        // Load the map layers
        if (GameConfig.levelTable[target][3] != 0) {
            backLayer.loadMap(GameConfig.levelTable[target][3]);
            backLayer.setBounds(0, backLayer.pixelWidth, backLayer.pixelHeight);
            backLayer.setViewOrigin(Canvas.viewX, Canvas.viewY);
            cellWidth = backLayer.halfTileW;
            cellHeight = backLayer.halfTileH;
        }
        if (GameConfig.levelTable[target][4] != 0) {
            camera.loadMap(GameConfig.levelTable[target][4]);
            camera.setBounds(0, camera.pixelWidth, camera.pixelHeight);
            camera.setViewOrigin(Canvas.viewX, Canvas.viewY);
            cellWidth = camera.halfTileW;
            cellHeight = camera.halfTileH;
        }
        if (GameConfig.levelTable[target][2] != 0) {
            frontLayer.loadMap(GameConfig.levelTable[target][2]);
            frontLayer.setBounds(0, frontLayer.pixelWidth, frontLayer.pixelHeight);
            frontLayer.setViewOrigin(Canvas.viewX, Canvas.viewY);
            cellWidth = frontLayer.halfTileW;
            cellHeight = frontLayer.halfTileH;
        }
        // The visible span is widened by 320 pixels on each side.
        cameraLeft = Canvas.viewX - 320;
        cameraRight = Canvas.viewX + Canvas.width + 320;

        blockerCount = 0;

        // Save the character's current state and clear the first 200 bit flags
        if (gameState.player != null) {
            gameState.savedHealth = gameState.player.hp;
            gameState.savedMaxHealth = gameState.player.maxHp;
            gameState.savedEnergy = gameState.player.attack;
            gameState.savedMaxEnergy = gameState.player.defense;
            gameState.savedSpeed = gameState.player.speed;
            gameState.savedStatusFlags = gameState.player.buffFlags;
            gameState.savedMagic = gameState.player.meter;
            gameState.savedMaxMagic = gameState.player.meterMax;
            gameState.savedLevel = gameState.player.level;
            gameState.savedExperience = gameState.player.experience;
            gameState.savedRideState = gameState.player.itemCount;
            gameState.savedRideType = gameState.player.rideType;
            gameState.savedRideStyle = gameState.player.heldKind;
            gameState.savedExtraFlags = gameState.player.statusFlags;
            // Each flag lives in byte bit >> 3 at mask slot bit & 7, so flags 0-199 fill bytes 0-24.
            // The cleared state is what gets copied to savedFlags.
            for (int bit = 0; bit < 200; bit++) {
                bitFlags[bit >> 3] &= 255 - bitMasks[bit & 7];
            }
            for (int i = 0; i < bitFlags.length; i++) {
                gameState.savedFlags[i] = bitFlags[i];
            }
        }

        short stageObjects = GameConfig.levelTable[target][6];
        if (stageObjects > 0) {
            // Stage 0 is always loaded before the level's own stage.
            releaseAllObjects();
            loadObjectSet(0);
            loadObjectSet(stageObjects);
        }

        // Carry the character's state into the new scene
        if (gameState.player != null) {
            // A positive savedHealth means stats were saved before loading and are written back
            // now. After a new-game reset it is 0, so the newly loaded player's stats are recorded
            // instead.
            if (gameState.savedHealth > 0) {
                gameState.player.hp = gameState.savedHealth;
                gameState.player.maxHp = gameState.savedMaxHealth;
                gameState.player.attack = gameState.savedEnergy;
                gameState.player.defense = gameState.savedMaxEnergy;
                gameState.player.speed = gameState.savedSpeed;
                gameState.player.buffFlags = gameState.savedStatusFlags;
                gameState.player.meter = gameState.savedMagic;
                gameState.player.meterMax = gameState.savedMaxMagic;
                gameState.player.level = gameState.savedLevel;
                gameState.player.experience = gameState.savedExperience;
                gameState.player.itemCount = gameState.savedRideState;
                gameState.player.rideType = gameState.savedRideType;
                gameState.player.heldKind = gameState.savedRideStyle;
                gameState.player.statusFlags = gameState.savedExtraFlags;
                if (wallet.getCount(205) > 0) {
                    gameState.player.meter = gameState.player.meterMax;
                    gameState.player.buffFlags |= 0x20;
                }
                if (gameState.mountSlot < 0) {
                    if ((gameState.player.buffFlags & 0x10) != 0) {
                        gameState.player.sprite.animId = 23 + gameState.player.rideType;
                    }
                }
                // Restoring savedFlags undoes any bitFlags change made while the stage was
                // loading.
                for (int i = 0; i < bitFlags.length; i++) {
                    bitFlags[i] = gameState.savedFlags[i];
                }
            } else {
                gameState.savedHealth = gameState.player.hp;
                gameState.savedMaxHealth = gameState.player.maxHp;
                gameState.savedEnergy = gameState.player.attack;
                gameState.savedSpeed = gameState.player.speed;
                gameState.savedStatusFlags = gameState.player.buffFlags;
                gameState.savedMagic = gameState.player.meter;
                gameState.savedMaxMagic = gameState.player.meterMax;
                gameState.savedLevel = gameState.player.level;
                gameState.savedExperience = gameState.player.experience;
                gameState.savedRideState = gameState.player.itemCount;
                for (int i = 0; i < bitFlags.length; i++) {
                    gameState.savedFlags[i] = bitFlags[i];
                }
            }
            // The player starts at the centre of a cell: cellWidth 16 and column 5 give x = 80 + 8
            // = 88.
            gameState.player.startX = gameState.player.x = cellWidth * InputState.unsigned(GameConfig.levelTable[target][7]) + (cellWidth >> 1);
            gameState.player.startY = gameState.player.y = cellHeight * InputState.unsigned(GameConfig.levelTable[target][8]) + (cellHeight >> 1);
            gameState.player.direction = (byte) GameConfig.levelTable[target][9];
            gameState.player.flags &= ~0x8000;
            if (GameConfig.levelTable[target][9] >= 2) {
                gameState.player.flags |= 0x8000;
            }
            if (gameState.mountSlot >= 0) {
                if ((gameState.player.buffFlags & 0x10) != 0) {
                    // Called only when bit 0x10 was already set, before it is set again below.
                    toggleRide(gameState.player, 2);
                }
                gameState.player.buffFlags |= 0x10;
                // Ride types 20-24 map to ride styles 1-5 and rideStyleTable rows 0-4. For
                // example, type 21 gives style 2 and row 1, a speed gain of 2.
                int rideType = GameConfig.itemTable[GameConfig.mountTable[gameState.mountId][7]][0] - 2;
                gameState.player.sprite.animId = 23 + rideType;
                gameState.player.itemCount = 2;
                gameState.player.rideType = rideType;
                if (gameState.player.rideType == 20) {
                    gameState.player.animMode = 2;
                } else if (gameState.player.rideType == 21) {
                    gameState.player.animMode = 3;
                } else if (gameState.player.rideType == 22) {
                    gameState.player.animMode = 2;
                } else if (gameState.player.rideType == 23) {
                    gameState.player.animMode = 2;
                } else if (gameState.player.rideType == 24) {
                    gameState.player.animMode = 3;
                }
                int rideStyle = rideType - 19;
                gameState.player.heldKind = rideStyle;
                gameState.player.speed = (byte) (gameState.player.speed + GameConfig.rideStyleTable[gameState.player.heldKind - 1][1]);
            }
            // Clears the frame's low bit and sets it from the facing parity: frame 7 with facing 2
            // gives 6.
            gameState.player.sprite.frame = gameState.player.sprite.frame / 2 * 2 + (gameState.player.direction & 1);
            ScriptPlayer.execute(gameState.player.sprite, null);
            moveCameraTo(gameState.player.x, gameState.player.y, gameState.player.speed, 0);
            focusCameraOn(gameState.player, 1);
            // When debugMaxStats is set, health and energy are forced to 999, both live and saved.
            if (debugMaxStats) {
                gameState.player.hp = 999;
                gameState.savedHealth = 999;
                gameState.player.maxHp = 999;
                gameState.savedMaxHealth = 999;
                gameState.player.attack = 999;
                gameState.savedEnergy = 999;
            }
        }

        // Read the current scene's hotspot areas, 6 bytes each
        byte[] hotspotData = GameConfig.miscData;
        int hotspotTable = GameConfig.objectTableOffset;
        // Each hotspot entry is a 2-byte module id and 6 bytes of data. Reading stops at the first
        // id other than 5, or when the hotspots array is full.
        int hotspotEntries = hotspotData[hotspotTable + 2] + 256 & 0xFF;
        hotspotCount = 0;
        int hotspotOffset = 3;
        for (int k = 0; k < hotspotEntries; k++) {
            short moduleId = InputState.readShort(hotspotTable + hotspotOffset, hotspotData);
            hotspotOffset += 2;
            if (moduleId != 5) break;
            if (hotspotCount >= hotspots.length) break;
            int record = hotspotTable + hotspotOffset;
            // Byte 0 must equal the target level. Bytes 1-4 are cell units scaled to pixels, and
            // byte 5 is kept raw.
            if ((hotspotData[record] + 256 & 0xFF) == target) {
                hotspots[hotspotCount][0] = (hotspotData[record + 1] + 256 & 0xFF) * cellWidth;
                hotspots[hotspotCount][1] = (hotspotData[record + 2] + 256 & 0xFF) * cellHeight;
                hotspots[hotspotCount][2] = (hotspotData[record + 3] + 256 & 0xFF) * cellWidth;
                hotspots[hotspotCount][3] = (hotspotData[record + 4] + 256 & 0xFF) * cellHeight;
                hotspots[hotspotCount][4] = hotspotData[record + 5] + 256 & 0xFF;
                hotspotCount++;
            }
            hotspotOffset += 6;
        }

        clearSprites();
        clearEffects();

        endAllScripts();
        // Loads sprite ids 1236-1255 (i + 256).
        for (int i = 980; i <= 999; i++) {
            SpriteCache.loadSprite(i + 384 - 128, false);
        }

        // Reset the effects (particles)
        particleSystem.count = 0;
        ambientParticles.count = 0;
        worldParticles.count = 0;

        if ((ambientFlags & 8) != 0) {
            ambientParticles.count = 0;
            // Step of 240 from -240 to pixelWidth + 959; a 480-pixel map gives 7 calls, at -240
            // through 1200.
            for (int x = -240; x < camera.pixelWidth + 240 * 4; x += 240) {
                emitAmbientParticles(x);
            }
        }
    }

    public final void addStageListButtons() {
        playControlsActive = false;
        ButtonSpec spec = new ButtonSpec();

        keyState.clearButtons();
        spec.reset();

        int[] ids = {7, 8, 9, 10, 11, 13};

        // Adds five buttons, ids 7 to 11, at y = 64 + 48*i, so the last is at 256.
        for (int i = 0; i < ids.length - 1; i++) {
            spec.flags = -2146435072;
            spec.id = ids[i];
            spec.x = Canvas.width - 64;
            spec.y = 48 + i * 48 + 16;
            spec.width = 100;
            spec.height = 24;
            keyState.addButton(spec);
        }

        spec.flags = -2146435072;
        spec.id = 14;
        spec.x = Canvas.width - 64;
        spec.y = 20;
        spec.width = 50;
        spec.height = 24;
        keyState.addButton(spec);

        spec.flags = -2146435072;
        spec.id = 15;
        spec.x = Canvas.width - 64;
        spec.y = Canvas.height - 15;
        spec.width = 50;
        spec.height = 24;
        keyState.addButton(spec);

        spec.flags = -2146435072;
        spec.id = 16;
        spec.x = 40;
        spec.y = 40;
        spec.width = 60;
        spec.height = 60;
        keyState.addButton(spec);
    }

    /**
     * Loads the scene objects and shifts the newly loaded ones by the reference object.
     */
    public final void moveBy(int origEntry, int newEntry) {
        // The stage index is |newEntry| + 120, so a negative newEntry loads the same stage as its
        // positive value.
        int stage = Math.abs(newEntry);
        int i = objectCount;
        ObjectData orig = findObject((short) origEntry);

        // Nothing is loaded when the reference object is not found.
        if (orig == null) return;

        stage += 120;
        loadObjectSet(stage);

        // Shift the new scene objects
        for (; i < objectCount; i++) {
            objects[i].startX = objects[i].x = objects[i].startX - gameState.player.x + orig.x;
            // Y becomes an offset from the reference object: orig.y 200 and object y 40 give y
            // 240.
            int newY = orig.y + objects[i].startY;
            objects[i].startY = newY;
            objects[i].baseY = newY;
            // Drawing starts one screen height above the resting y, and the drop fields below
            // animate the fall.
            objects[i].y = objects[i].startY - Canvas.height;
            objects[i].velX = 0;
            objects[i].dropHeight = 24;
            objects[i].velY = 0;
            objects[i].accelY = 4;
            objects[i].statusFlags |= 0x10080000;
        }

    }

    /**
     * Step machine driven once per call: 0 -> 10 -> 20 -> 100 -> 0, and state 80 jumps straight to
     * 100. Only the call that finishes state 100 returns true; any other value does nothing.
     */
    public final boolean updateGameOver() {
        switch (gameOverStep) {
            case 0 -> {
                waitFrames = 2;
                gameOverStep = 10;
            }
            case 10 -> {
                // State 0 set waitFrames to 2, so this waits through two calls (2->1, 1->0) and
                // starts the 5000 clock on the third.
                if (tickTimer()) break;
                clock.Clock.start(5000);
                gameOverStep = 20;
            }
            case 20 -> {
                if (clock.Clock.isRunning()) break;
                gameOverStep = 100;
            }
            case 80 -> gameOverStep = 100;
            case 100 -> {
                gameOverStep = 0;
                SpriteCache.freeSprite(155);
                return true;
            }
        }
        return false;
    }

    public final void addTownMenuButtons() {
        playControlsActive = false;
        ButtonSpec spec = new ButtonSpec();

        keyState.clearButtons();
        spec.reset();

        int[] ids = {7, 8, 9, 10, 11, 13};

        // Same layout as the menu buttons but spaced 54 apart starting at y 48.
        for (int i = 0; i < ids.length - 1; i++) {
            spec.flags = -2146435072;
            spec.id = ids[i];
            spec.x = Canvas.width - 64;
            spec.y = 48 + i * 54;
            spec.width = 100;
            spec.height = 24;
            keyState.addButton(spec);
        }

        spec.flags = -2146435072;
        spec.id = 54;
        spec.x = 40;
        spec.y = 25;
        spec.width = 40;
        spec.height = 60;
        keyState.addButton(spec);
    }

    /**
     * Countdown step: returns true while waitFrames was still positive, decrementing it once per
     * call.
     */
    public final boolean tickTimer() {
        if (waitFrames > 0) {
            waitFrames--;
            return true;
        }
        return false;
    }

    public final void drawGameOver() {
        // Shown only in the early states: sprite 154 in state 10, 155 in states 0 and 20.
        if (gameOverStep < 80) {
            Image img;
            if (gameOverStep == 10) {
                img = SpriteCache.loadSprite(154, true);
            } else {
                img = SpriteCache.loadSprite(155, true);
            }
            if (img != null) {
                // Subtraction binds before >>, so y is (screenHeight - height) / 2, and x is
                // centred and then moved 10 pixels right.
                canvas.drawImage(img, 10 + (Canvas.width - img.getWidth() >> 1), Canvas.height - img.getHeight() >> 1);
            }
        }
    }

    /**
     * Sets the destination (destX, destY), with destY taken 27 pixels higher, and the step size,
     * signed by direction on each axis.
     */
    public final void moveCameraTo(int destX, int destY, int step, int type) {
        focusSprite = null;
        cameraMoveMode = type;
        cameraSpeed = step;
        cameraStepsLeft = -1;
        moveFromX = cameraX;
        moveFromY = cameraY;
        int adjustedY = destY - 27;
        // With type 1 a negative x, or a y that is still negative after the offset, keeps the
        // current position on that axis. Other types also move the stored position (cameraX,
        // cameraY) to the destination.
        if (type == 1) {
            if (destX < 0) {
                moveFromX = cameraX;
                targetCameraX = cameraX;
            } else {
                targetCameraX = destX;
            }
            if (adjustedY < 0) {
                moveFromY = cameraY;
                targetCameraY = cameraY;
            } else {
                targetCameraY = adjustedY;
            }
        } else {
            cameraX = destX;
            targetCameraX = destX;
            cameraY = adjustedY;
            targetCameraY = adjustedY;
        }
        // The step is signed by direction. Equal x values give a positive cameraStepX, but equal y
        // values give a negative cameraStepY.
        if (moveFromX - targetCameraX > 0) {
            cameraStepX = -step;
        } else {
            cameraStepX = step;
        }
        if (moveFromY < targetCameraY) {
            cameraStepY = step;
        } else {
            cameraStepY = -step;
        }
    }

    public float scale;
    public int slotIndex;

    /**
     * Searches from the last object down, so if several objects share an id the one at the highest
     * index wins. Returns null when none match or objectCount is 0.
     */
    public static ObjectData findObject(int id) {
        int i = objectCount;
        while (--i >= 0) {
            ObjectData obj = objects[i];
            if (obj.id == id) return obj;
        }
        return null;
    }

    public static void addResultScreenButtons() {
        // Adds two 43x43 buttons along the bottom edge of the result screen: key 10 (next) at x
        // 440 and key 54 at x 140, over the icons it draws there. Any buttons added earlier are
        // cleared first.
        ButtonSpec btn = new ButtonSpec();
        keyState.clearButtons();
        btn.reset();
        btn.flags = -2146435072;
        btn.x = 440;
        btn.id = 10;
        btn.y = Canvas.height - 43;
        btn.width = 43;
        btn.height = 43;
        keyState.addButton(btn);
        btn.flags = -2146435072;
        btn.x = 140;
        btn.id = 54;
        btn.y = Canvas.height - 43;
        btn.width = 43;
        btn.height = 43;
        keyState.addButton(btn);
    }

    public static void spawnEffect(ObjectData owner, int type, int subType, int moveType, int x, int y) {
        Effect e = new Effect();
        ActorState s = new ActorState();
        e.sprite = s;
        e.owner = owner;
        // Any moveType not listed here builds the effect but never adds it.
        switch (moveType) {
            case 0: {
                s.animId = type;
                s.frame = subType;
                ScriptPlayer.execute(s, null);
                e.x = x;
                e.y = y;
                e.velocityX = -14;
                e.velocityY = -58;
                e.frames = 99;
                e.flags = 16385;
                addEffect(e);
                break;
            }
            case 1: {
                s.animId = type;
                s.frame = subType;
                ScriptPlayer.execute(s, null);
                // Random start offset of 20..79 pixels on each axis, moving back towards (x, y).
                int dx = randomBelow(60);
                int dy = randomBelow(60);
                if (dx > 0) dx += 20;
                else dx -= 20;
                if (dy > 0) dy += 20;
                else dy -= 20;
                e.x = x + dx;
                e.y = y + dy;
                // frames is 3..8, so the divisions below never divide by zero.
                int frames = randomInt(6) + 3;
                e.frames = frames;
                // Speed is eight times the distance per frame. For example, dx = 30 and frames = 5
                // give speedX = (-30 * 8) / 5 = -48.
                e.velocityX = (x - e.x) * 8 / frames;
                e.velocityY = (y - e.y) * 8 / frames;
                e.flags = 0;
                addEffect(e);
                break;
            }
            case 2: {
                s.animId = type;
                s.frame = subType;
                ScriptPlayer.execute(s, null);
                e.x = x;
                e.y = y;
                e.frames = 9;
                e.velocityX = 0;
                e.velocityY = -128;
                e.accelY = -48;
                e.flags = 0;
                addEffect(e);
                break;
            }
            case 10:
                s.animId = type;
                s.frame = subType;
                ScriptPlayer.execute(s, null);
                e.x = x;
                e.y = y;
                e.velocityX = 0;
                e.velocityY = 0;
                e.frames = 99;
                e.flags = 16384;
                addEffect(e);
                break;
            case 11:
                // The variant follows the owner's facing.
                s.animId = type;
                // owner must be non-null here and in case 12.
                s.frame = subType + (owner.direction & 1);
                ScriptPlayer.execute(s, null);
                e.x = x;
                e.y = y;
                e.velocityX = 0;
                e.velocityY = 0;
                e.frames = 99;
                e.flags = 16384;
                addEffect(e);
                break;
            case 12:
                s.animId = type;
                s.frame = subType;
                ScriptPlayer.execute(s, null);
                e.x = x;
                e.y = y;
                if ((owner.direction & 1) == 0) e.velocityX = 4;
                else e.velocityX = -4;
                e.velocityY = 0;
                e.frames = 15;
                e.flags = 1;
                addEffect(e);
                break;
            // Runs no sprite script and stores type, the number it draws, in value. owner.sprite must be non-null.
            case 13:
                e.value = type;
                e.x = x;
                e.y = y - owner.sprite.height;
                e.accelX = 0;
                e.accelY = 24;
                e.velocityX = 0;
                e.velocityY = -96;
                e.offsetX = 0;
                e.offsetY = 0;
                e.frames = 99;
                e.flags = 65537;
                addEffect(e);
                break;
            case 14:
                // Sets the sprite's kind and variant but does not run its script, unlike cases 0
                // to 12.
                s.animId = type;
                s.frame = subType;
                e.kind = type;
                e.x = x;
                e.y = y;
                e.accelX = 0;
                e.accelY = 0;
                e.velocityX = 0;
                e.velocityY = -176;
                e.offsetX = 0;
                e.offsetY = y - 120;
                e.frames = 99;
                e.flags = 132096;
                addEffect(e);
                break;
            default:
                break;
        }
    }

    // Draws the sprite (and its parent chain) upside down and flattened around (x, y).
    public static void drawShadow(ActorState sprite, int x, int y, float scale, int blendMode) {
        if (sprite == null) return;
        int flags = sprite.mode;
        // Bit 0 of the flags is inverted for every kind except 95, which also has its x offset
        // applied the other way below.
        if (sprite.animId != 95) {
            if ((flags & 1) != 0) {
                flags &= -2;
            } else {
                flags |= 1;
            }
        }
        ActorState sp = sprite.child;
        // Parents are drawn first, so they end up beneath the child. Their positions are relative
        // to the child's (x, y).
        if (sp != null) {
            drawShadow(sp, sp.childX + x, sp.childY + y, scale, blendMode);
        }
        canvas.flags = 0;
        if (blendMode == 0) {
            canvas.setTint(200, 0, 0, 0);
        } else {
            canvas.setAlpha(88);
        }
        int dx = x - sprite.offsetX;
        int dy = y + sprite.offsetY;
        int frame = sprite.frameIndex;
        if (sprite.animId == 95) {
            dx = x + sprite.offsetX;
        }
        float sx = (float) x;
        float sy = (float) y;
        canvas.rotation = 180.0f;
        canvas.pivotX = sx;
        canvas.pivotY = sy;
        canvas.flags |= 1048576 | 16384;
        canvas.scale(1.0f * scale, scale * 0.3f, sx, sy);
        int sheetId = sprite.imageId;
        // Sheets 1001..2047 go through the tinted character path with id (frame * 3 + sheetId) -
        // 1000. For example, sheet 1005 on frame 2 gives 11.
        if (sheetId <= 1000 || sheetId >= 2048) {
            Image img = SpriteCache.loadSprite(sheetId, true);
            SpriteCache.painter.drawTile(img, sprite.layer, sprite.width, sprite.height, dx, dy, flags);
        } else {
            SpriteCache.drawChrTinted(((frame * 3) + sheetId) - 1000, sprite.layer, dx, dy, flags);
        }
        // Clears the rotation, scale and tint flags so later draws are not affected.
        canvas.flags = 0;
    }

    /**
     * Returns false if any of the first effectCount effects has a sprite with this kind and
     * variant.
     */
    public static boolean isEffectGone(int kind, int variant) {
        for (int i = effectCount - 1; i >= 0; i--) {
            Effect e = effects[i];
            ActorState s = e.sprite;
            if (s != null && s.animId == kind && s.frame == variant) {
                return false;
            }
        }
        return true;
    }

    public static void drawIcon(int x, int y) {
        // (frameCounter & 6) >> 1 steps through 0..3 and holds each value for two frames, so the
        // icon cycles through sprites 2294..2297.
        int spriteId = ((frameCounter & 6) >> 1) + 2294;
        canvas.drawImage(SpriteCache.loadSprite(spriteId, true), x, y);
    }

    /**
     * Edges are half-open, so boxes that only touch do not overlap.
     */
    public static boolean overlapsRect(int left, int top, int right, int bottom, ObjectData obj2) {
        int left2 = obj2.x + obj2.hitLeft;
        int top2 = obj2.y + obj2.hitTop;
        int right2 = obj2.x + obj2.hitRight;
        int bottom2 = obj2.y + obj2.hitBottom;
        if (right2 <= left) {
            return false;
        }
        if (bottom2 <= top) {
            return false;
        }
        if (left2 >= right) {
            return false;
        }
        if (top2 >= bottom) {
            return false;
        }
        return true;
    }

    /**
     * An object never overlaps itself.
     */
    public static boolean overlaps(ObjectData obj1, ObjectData obj2) {
        if (obj1 == obj2) {
            return false;
        }
        int left1 = obj1.x + obj1.hitLeft;
        int top1 = obj1.y + obj1.hitTop;
        int right1 = obj1.x + obj1.hitRight;
        int bottom1 = obj1.y + obj1.hitBottom;
        int left2 = obj2.x + obj2.hitLeft;
        int top2 = obj2.y + obj2.hitTop;
        int right2 = obj2.x + obj2.hitRight;
        int bottom2 = obj2.y + obj2.hitBottom;
        if (right2 <= left1) {
            return false;
        }
        if (bottom2 <= top1) {
            return false;
        }
        if (left2 >= right1) {
            return false;
        }
        if (top2 >= bottom1) {
            return false;
        }
        return true;
    }

    /**
     * Uses the object's range bounds, not its hit box.
     */
    public static boolean overlapsVertically(int top, int bottom, ObjectData obj2) {
        int top2 = obj2.rangeTop + obj2.y;
        int bottom2 = obj2.y + obj2.bodyBottom;
        if (bottom2 <= top) {
            return false;
        }
        if (top2 >= bottom) {
            return false;
        }
        return true;
    }

    /**
     * maxValue must not be 0. Width is capped at 60, so any maxValue of 0..99 or more gives 60.
     */
    public static void drawBar(int value, int maxValue, int x, int y, int color) {
        int width = (((maxValue / 100) << 1) + 60);
        if (width >= 60) {
            width = 60;
        }
        int filled = (width * value) / maxValue;
        drawPanel(x + 3, y + 3, width);
        canvas.fillRect(x + 3, y + 3, filled, 3, color);
        canvas.fillRect(x + 3, 6 + y, filled, 5, color);
        canvas.drawImage(SpriteCache.loadSprite(120, false), x, y);
        Image img = SpriteCache.loadSprite(121, false);
        // With width 60 there are 3 full 14-pixel tiles at dx, dx+14 and dx+28, a 4-pixel partial
        // tile at dx+42, and the end cap at dx+46.
        int count = (width / 14) - 1;
        int dx = x + 10;
        canvas.drawImage(img, dx, y);
        int i = 1;
        while (i < count) {
            canvas.drawImage(img, dx + (i * 14), y);
            i++;
        }
        int remainder = width % 14;
        if (remainder > 0) {
            canvas.drawRegion(img, 0, 0, remainder, 14, dx + (i * 14), y);
        }
        canvas.drawRegion(SpriteCache.loadSprite(122, false), 6, 0, 14, 14, dx + (i * 14) + remainder, y);
    }

    /**
     * Resets the canvas flags afterwards, so the alpha does not carry over to later draws.
     */
    public static void drawPanel(int x, int y, int width) {
        canvas.setAlpha(80);
        canvas.fillRect(x, y, width, 8, Canvas.rgb(0, 0, 0));
        canvas.flags = 0;
    }

    public static void drawGoldSign(int x, int y) {
        SpriteCache.drawChrTinted(2, 11, x, y, 0);
    }

    public static void drawBackground() {
        canvas.fillRect(0, 0, Canvas.width, Canvas.height, Canvas.rgb(223, 216, 188));
        Image back = SpriteCache.loadSprite(368, true);
        canvas.drawImage(back, 0, 0);
    }

    /**
     * type indexes the size tables and must be 0..9. Type 7 draws digits from sprite 41, but the
     * flags == 4 path uses sprite type + 138.
     */
    public static void drawNumber(int x, int y, int value, int type, int flags) {
        int[] digits = new int[10];
        int[] widths = {15, 9, 13, 12, 16, 16, 26, 15, 10, 10};
        int[] heights = {20, 10, 15, 13, 20, 20, 26, 20, 14, 14};
        int[] spacing = {0, -2, 0, 0, 0, 0, 0, 0, 0, 0};
        Image image;
        if (type == 7) {
            image = SpriteCache.loadSprite(41, true);
        } else {
            image = SpriteCache.loadSprite(type + 138, true);
        }
        int width = widths[type];
        int height = heights[type];
        // flags exactly 4 draws value as one frame index. Bit 4 combined with other bits selects
        // frames 10..19 for the digits instead.
        if (flags == 4) {
            Image frameImage = SpriteCache.loadSprite(type + 138, true);
            canvas.drawTile(frameImage, value, width, height, x, y);
            return;
        }
        int sign = 0;
        if (value < 0) {
            value = -value;
            sign = -1;
        }
        // Digits are stored least significant first, with at most 10 of them. A value of 0 still
        // produces one digit.
        int count = 0;
        for (int i = 0; i < 10; i++) {
            digits[count] = value % 10;
            if ((flags & 4) != 0) {
                digits[count] += 10;
            }
            value /= 10;
            count++;
            if (value == 0) break;
        }
        int step = width + spacing[type];
        // Bit 2 right-aligns the number so it ends at x. Frame 11 is the minus sign, and frame 10
        // is the plus sign shown with bit 1 for non-negative values.
        if ((flags & 2) != 0) {
            int x2 = x - step;
            for (int i = 0; i < count; i++) {
                canvas.drawTile(image, digits[i], width, height, x2, y);
                x2 -= step;
            }
            if (sign < 0) {
                canvas.drawTile(image, 11, width, height, x2, y);
            } else if ((flags & 1) != 0) {
                canvas.drawTile(image, 10, width, height, x2, y);
            }
        } else {
            if (sign < 0) {
                canvas.drawTile(image, 11, width, height, x, y);
                x += width;
            } else if ((flags & 1) != 0) {
                canvas.drawTile(image, 10, width, height, x, y);
                x += width;
            }
            int idx = 0;
            for (int i = count - 1; i >= 0; i--) {
                canvas.drawTile(image, digits[i], width, height, (idx * step) + x, y);
                idx++;
            }
        }
    }

    /**
     * Same layout as drawNumber, but type may be 0..11, and bit 8 centres the number on x.
     */
    public static void drawNumberCentered(int x, int y, int value, int type, int flags) {
        int[] digits = new int[11];
        int[] spacing = {0, -2, 0, 0, 0, 0, 0, 0, 0, 0, 1, -4};
        int[] images = new int[]{138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 2262, 2292};
        int imageId = images[type];
        Image image = SpriteCache.loadSprite(imageId, false);
        int[] widths = {15, 9, 13, 12, 16, 16, 26, 15, 10, 10, 9, 13};
        int[] heights = {20, 10, 15, 13, 20, 20, 26, 20, 14, 14, 11, 15};
        int width = widths[type];
        int height = heights[type];
        if (flags == 4) {
            canvas.drawTile(image, value, width, height, x, y);
            return;
        }
        int sign = 0;
        if (value < 0) {
            value = -value;
            sign = -1;
        }
        int count = 0;
        for (int i = 0; i < 10; i++) {
            digits[count] = value % 10;
            if ((flags & 4) != 0) {
                digits[count] += 10;
            }
            value /= 10;
            count++;
            if (value == 0) break;
        }
        if ((flags & 8) != 0) {
            // Centring uses width * count, without spacing or the sign. For example, 3 digits of
            // width 15 move x left by 22.
            x -= (width * count) / 2;
        }
        int step = width + spacing[type];
        if ((flags & 2) != 0) {
            x -= step;
            for (int i = 0; i < count; i++) {
                canvas.drawTile(image, digits[i], width, height, x, y);
                x -= step;
            }
            if (sign < 0) {
                canvas.drawTile(image, 11, width, height, x, y);
                return;
            } else if ((flags & 1) != 0) {
                canvas.drawTile(image, 10, width, height, x, y);
                return;
            } else {
                return;
            }
        }
        if (sign < 0) {
            canvas.drawTile(image, 11, width, height, x, y);
            x += width;
        } else if ((flags & 1) != 0) {
            canvas.drawTile(image, 10, width, height, x, y);
            x += width;
        }
        int idx = 0;
        for (int i = count - 1; i >= 0; i--) {
            canvas.drawTile(image, digits[i], width, height, (idx * step) + x, y);
            idx++;
        }
    }

    public static void resetPlayerState() {
        gameState.playTime = 0;
        gameState.battles = 0;
        gameState.victories = 0;
        gameState.defeats = 0;
        gameState.kills = 0;
        gameState.itemsFound = 0;
        gameState.goldGained = 0;
        gameState.goldSpent = 0;
        gameState.skillsUsed = 0;
        gameState.turnsTaken = 0;
        gameState.bonusPoints = 0;
        gameState.experience = 0;
        gameState.healCount = 0;
        // Every counter goes back to zero except lives, which starts at 2.
        gameState.lives = 2;
        gameState.comboCount = 0;
        gameState.treasureCount = 0;
        gameState.eventFlags = 0;
        for (int i = 0; i < 4; i++) {
            gameState.playClock[i] = 0;
        }
        gameState.stageIndex = 0;
        gameState.rescued = 0;
        gameState.escaped = 0;
        gameState.retries = 0;
        gameState.continues = 0;
        gameState.hintsShown = 0;
        gameState.secretsFound = 0;
        gameState.bestCombo = 0;
        gameState.totalDamage = 0;
        gameState.score = 0;
    }

    /**
     * Handles at most one level per call. Any experience left over stays in experience.
     */
    public static void checkLevelUp(int mode) {
        int remaining = gameState.experience;
        int threshold = GameConfig.readRecord(gameState.stageId, gameState.level)[0] * 10;
        if (remaining < threshold) {
            return;
        }
        gameState.experience = remaining - threshold;
        byte level = (byte) (gameState.level + 1);
        gameState.level = level;
        // On reaching levelCap the level is clamped and no stat record is applied.
        if (level >= levelCap) {
            gameState.level = (byte) levelCap;
            return;
        }
        short[] stats = GameConfig.readRecord(gameState.stageId, level);
        // The record holds the next threshold divided by 10, four stat gains, then the accessory and
        // skill slot gains. Both counts are capped at 8.
        ObjectData player = gameState.player;
        player.maxHp += stats[1];
        player.attack += stats[2];
        player.speed += stats[3];
        player.spirit += stats[4];
        player.buffFlags &= -33;
        gameState.accessorySlotCount += (byte) stats[5];
        if (gameState.accessorySlotCount > 8) {
            gameState.accessorySlotCount = 8;
        }
        gameState.skillSlotCount += (byte) stats[6];
        if (gameState.skillSlotCount > 8) {
            gameState.skillSlotCount = 8;
        }
        if (mode == 1) {
            soundPlayer.play(36, false);
            if (Settings.language == 0) {
                spawnEffect(player, 181, 4, 0, player.x - 160, player.y);
                // This relies on spawnEffect having placed the new effect at effectCount - 1.
                effects[effectCount - 1].velocityX = -50;
                effects[effectCount - 1].velocityY = -78;
            } else {
                spawnEffect(player, 181, 4, 0, player.x, player.y);
                effects[effectCount - 1].velocityX = -24;
                effects[effectCount - 1].velocityY = -78;
            }
        }
    }

    /**
     * Masking the sign bit gives 0..limit-1 for a positive limit. A limit of 0 throws
     * ArithmeticException.
     */
    public static int randomInt(int limit) {
        int value = random.nextInt() & 0x7FFFFFFF;
        return value % limit;
    }

    public static int computeDamage(ObjectData attacker, ObjectData enemy) {
        // Charge level 3 gives 120% and each further level adds 10%. For example, attack 50 at
        // charge 5 gives 140 * 50 / 100 = 70.
        int damage = attacker.attack + attacker.attackPowers[attacker.attackIndex];
        boolean riding = (attacker.buffFlags & 16) != 0;
        if (attacker.comboCount >= 3) {
            damage = (((attacker.comboCount - 3) * 10) + 120) * damage / 100;
        }
        damage += randomInt(4);
        // The ride style's rankTable multiplier is a percentage and applies only when flags bit 0
        // and buffFlags bit 16 (riding) are both set. heldKind must be at least 1.
        if ((attacker.flags & 1) != 0 && riding) {
            damage = (damage * GameConfig.rankTable[attacker.heldKind - 1][0]) / 100;
        }
        damage -= enemy.defense;
        // Damage never falls below 1, even when defense exceeds the attack.
        if (damage <= 1) {
            return 1;
        }
        return damage;
    }

    /**
     * Unlike randomInt this keeps the sign, so the result is in -(limit-1)..limit-1.
     */
    public static int randomBelow(int limit) {
        return random.nextInt() % limit;
    }

    /**
     * Returns 0..359 with 0 pointing up the screen (negative y) and angles increasing clockwise. A
     * target straight up gives -90 + 450 = 360 % 360 = 0; a target to the right gives 90. The cast
     * truncates toward zero before the offset is added.
     */
    public static long angleDegrees(int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        return (((long) (Math.atan2(toY - fromY, dx) / Math.PI * 180.0d) + 360) + 90) % 360;
    }

    public static void playRideSound(int soundParam) {
        if (soundParam == 1 || soundParam == 3 || soundParam == 4) {
            // Codes 1, 3 and 4 play on every fourth frame; codes 2 and 5 play on every eighth
            // frame.
            if ((frameCounter & 3) == 0) {
                soundPlayer.play(39, false);
            }
        } else if ((soundParam == 2 || soundParam == 5) && (frameCounter & 7) == 0) {
            soundPlayer.play(57, false);
        }
    }

    /** Stops every effect owned by {@code owner} whose sprite has the given kind. */
    public static void clearEffects(ObjectData owner, int kind) {
        // Scans effectCapacity entries, not effectCount. Stopped effects stay in the array with zero
        // frames and delay.
        for (int i = effectCapacity - 1; i >= 0; i--) {
            Effect e = effects[i];
            if (e == null) continue;
            if (owner == e.owner && e.sprite.animId == kind) {
                e.flags = 0;
                e.frames = 0;
                e.delay = 0;
            }
        }
    }

    /** Removes the object at the given index, shifting the later ones down. */
    public static void removeObjectAt(int index) {
        // Negative indexes are ignored. The shift reads objects[objectCount], so the array needs
        // at least objectCount + 1 slots.
        if (index < 0) return;
        while (index < objectCount) {
            objects[index] = objects[index + 1];
            index++;
        }
        objectCount--;
        clearSprite(objects[objectCount]);
    }

    /** Removes the given object from the objects list. */
    public static void removeObject(ObjectData obj) {
        // Only the first matching entry is removed. Nothing changes if obj is not in the list.
        for (int i = 0; i < objectCount; i++) {
            if (obj == objects[i]) {
                removeObjectAt(i);
                break;
            }
        }
    }

    public int menuState;

    /**
     * Shell sort that orders sprites by ascending depth in place, halving the gap each pass. The
     * inner walk stops at the first pair already in order. Equal depths may change order. Only the
     * first count entries are touched, and a count of 0 or 1 leaves the array as it is.
     */
    public static void sortByDepth(ActorState[] sprites, int count)
    {
        int i;
        for(var gap=count>>1;gap>0;gap>>=1)
        {
            for(i=gap;i<count;i++)
            {
                var j=i-gap;
                while(j>=0)
                {
                    if(sprites[j].depth>sprites[j+gap].depth)
                    {
                        var temp=sprites[j];
                        sprites[j]=sprites[j+gap];
                        sprites[j+gap]=temp;
                    }
                    else
                    {
                        break;
                    }
                    j-=gap;
                }
            }
        }
    }

    public static void releaseAllObjects()
    {
        // Walks all 256 slots, not just objectCount, so objects must have at least 256 entries.
        // Empty slots are skipped by clearSprite.
        for(int i=255;i>=0;i--)
        {
            clearSprite(objects[i]);
        }
        objectCount=0;
    }
    
    /**
     * Same Shell sort, keyed on values. Every swap in values is repeated in keys so each pair
     * stays together. Both arrays need at least count entries.
     */
    public static void sortParallel(int[] keys, int[] values, int count)
    {
        for(var gap=count>>1; gap>0; gap>>=1)
        {
            for(var i=gap; i<count; i++)
            {
                var j=i-gap;
                while(j>=0)
                {
                    if(values[j]>values[j+gap])
                    {
                        var temp=values[j];
                        values[j]=values[j+gap];
                        values[j+gap]=temp;
                        temp=keys[j];
                        keys[j]=keys[j+gap];
                        keys[j+gap]=temp;
                    }
                    else
                    {
                        break;
                    }
                    j-=gap;
                }
            }
        }
    }

    /**
     * Draws a 12-pixel left cap, count middle tiles and a right cap. The row is (count+2)*12
     * pixels wide, so a count of 3 spans 60 pixels from x.
     */
    public static void drawTileRow(int x, int y, int count)
    {
        Image img=SpriteCache.loadSprite(62, true);
        
        canvas.drawRegion(img,0,0,12,12,x,y);
        x=x+12;
        int pos=0;
        for(var i=0;i<count;i++)
        {
            canvas.drawRegion(img,12,0,12,12,x+pos,y);
            pos+=12;
        }
        canvas.drawRegion(img,24,0,12,12,x+pos,y);
    }

    public static void addEffect(Effect effect)
    {
        // A null effect, or an effect arriving when the array is full, is dropped without notice.
        if(effect==null)
        {
            return;
        }
        if(effectCount>=effects.length)
        {
            return;
        }
        effects[effectCount]=effect;
        effectCount++;
    }
    
    public static void spawnSparks(ObjectData owner, int x, int y, int kind)
    {
        soundPlayer.play(27, false);
        for(var seq=0;seq<3;seq++)
        {
            var effect = new Effect();    
            var sprite=new ActorState();
            effect.sprite=sprite;
            sprite.animId=148;
            sprite.frame=0;
            ScriptPlayer.execute(sprite,null);
            effect.x=randomBelow(10)+x;
            effect.y=randomBelow(10)+y;
            effect.velocityY=-16;
            effect.velocityX=(byte) randomBelow(8);
            effect.accelY=(byte) (randomInt(8)+4);
            effect.frames=(randomInt(4)+4);
            // Bounds are centred on the sprite; a width of 20 gives -10..10. The byte casts hold
            // only while half the size is at most 127.
            effect.boundLeft=(byte) -((sprite.width>>1));
            effect.boundTop=(byte) -((sprite.height>>1));
            effect.boundRight=(byte) (sprite.width>>1);
            effect.boundBottom=(byte) (sprite.height>>1);
            effect.flags=2;
            effect.power=(byte)kind;
            effect.owner=owner;
            addEffect(effect);
        }
    }

    public static void loadObjectStats(ObjectData obj, int spriteId)
    {
        var data = GameConfig.miscData;
        var offset = GameConfig.dataOffset;
        // Reads the header byte as unsigned, so -1 becomes 255.
        var count = (data[offset+2]+256)%256;
        offset+=3;
        
        // Accepts spriteId up to and including count.
        if(spriteId<= count)
        {
            // Records are 39 bytes long and start 5 bytes after dataOffset. For spriteId 2 the
            // record begins at dataOffset+83.
            offset= offset+spriteId*39+2;
            var base=offset;
            obj.maxHp=obj.hp=InputState.unsigned(InputState.readShort(offset,data));
            offset+=2;
            obj.attack=InputState.readShort(offset,data);
            offset+=2;
            obj.score=InputState.readShort(offset,data);
            offset+=2;
            obj.bonus=InputState.readShort(offset,data);
            offset+=2;
            obj.element=data[offset];
            offset+=1;
            obj.elementTimer=0;
            obj.defense=(short)data[offset];
            offset+=1;
            obj.actionCooldownLength=data[offset];
            offset+=1;
            // A zero or negative byte keeps the specialLevel the object already had.
            if(data[offset]>0)
            {
                obj.specialLevel=(data[offset]);
            }
            // the attack table starts at byte 15 of the record
            offset=base+15;
            obj.attackCount=data[offset];
            // At most three attacks are read, matching the three power and range slots at bytes
            // 16-18 and 19-21. Slots past attackCount are left untouched.
            if(obj.attackCount>3)
            {
                obj.attackCount=3;
            }
            var i=0;
            while(i<obj.attackCount)
            {
                obj.attackPowers[i]=data[base+16+i];
                obj.attackTypes[i]=data[base+19+i];
                obj.attackData[i]=null;
                obj.attackData[i]=new byte[5];
                
                for(int k=0;k<5;k++)
                {
                    // Each attack has five frame bytes from byte 22 on, so the record ends at byte
                    // 36.
                    obj.attackData[i][k]=data[base+22+i*5+k];
                }
                
                i++;
            }
            // These checks run in order, and each one overwrites the special fields. When several
            // flags are set, the last matching check wins.
            if((obj.flags&128)!=0)
            {
                obj.aiFlags|=16;
                obj.specialActive= 1;
                obj.specialType=1;
                obj.specialLevel=2;
            }
            var statusFlags=obj.statusFlags;
            if((statusFlags&8)!=0)
            {
                obj.aiFlags|=16;
                obj.specialActive= 1;
                obj.specialType=2;
                obj.specialLevel=3;
            }
            if((statusFlags&0x10)!=0)
            {
                obj.aiFlags|=16;
                obj.specialActive= 1;
                obj.specialType=3;
                obj.specialLevel=2;
            }
            if((statusFlags&0x80)!=0)
            {
                obj.aiFlags|=16;
                obj.specialActive=1;
                obj.specialType=4;
                obj.specialLevel=2;
            }
            if((statusFlags&0x100)!=0)
            {
                obj.aiFlags|=16;
                obj.specialActive= 1;
                obj.specialType= 5;
                obj.specialLevel= 3;
            }
            // The aiFlags bit may already have been set before this call, so specialSprite is
            // filled whenever it is set, not only by the checks above.
            if((obj.aiFlags&16)!=0)
            {
                obj.specialSprite=(obj.sprite.imageId);
            }
        }
    }

    public static void applyItemEffect(int idx)
    {
        var state = gameState;
        if(state.player==null)
        {
            return;
        }
        // Column 7 of the item row selects the effect row. Its column 0 is the category and column
        // 1 the amount.
        var effectRow =GameConfig.itemTable[idx][7];
        var category=GameConfig.effectTable[effectRow][0];
        var amount=GameConfig.effectTable[effectRow][1];
        var extra=GameConfig.effectTable[effectRow][2];
        switch(category)
        {
            case 7:
                state.player.attack+=amount;
                break;
            case 8:
                state.player.defense+=amount;
                break;
            case 13:
                state.player.maxHp+=amount;
                break;
            case 14:
                state.player.luck+=amount;
                break;
            case 15:
                state.shieldState=-1;
                break;
            case 16:
                state.player.speed+=amount;
                break;
            case 17:
                // Scales by 3/2 with integer division, so an attack of 11 becomes 16.
                // revertItemEffect divides rounding up, 16 back to 11.
                state.player.attack=(short) (state.player.attack * 150 / 100);
                state.player.statusFlags|=0x100000;
                break;
            case 18:
                state.player.defense=(short) (state.player.defense * 150 / 100);
                state.player.statusFlags|=0x200000;
                break;
            case 19:
                state.player.speed=(byte) (state.player.speed * 150 / 100);
                state.player.statusFlags|=0x400000;
                break;
            case 20:
                state.player.statusFlags|=0x10000;
                break;
            case 21:
                state.player.statusFlags|=0x4000000;
                break;
            case 22:
                state.player.statusFlags|=0x8000000;
                break;
            case 27:
                state.player.attack+=amount;
                state.player.statusFlags|=0x100000;
                break;
        }
    }

    public static void setBit(int index)
    {
        // Byte index is index/8 and the bit comes from bitMasks[index%8]. Index 19 uses byte
        // 2 with mask slot 3. A negative index throws.
        int i=(index>>3);
        byte b=bitFlags[i];
        b=(byte) (bitMasks[index&7]|b);
        bitFlags[i]=b;
    }

    public static void addBlocker(int left, int top, int right, int bottom)
    {
        // Capacity follows blockLeft, so the other three arrays must be at least as long. Extra
        // rectangles are dropped.
        if(blockerCount>=blockLeft.length)
        {
            return;
        }
        blockLeft[blockerCount]=left;
        blockTop[blockerCount]=top;
        blockRight[blockerCount]=right;
        blockBottom[blockerCount]=bottom;
        blockerCount++;
    }

    public static void freeSpritesAndCollect()
    {
        int i;
        for(i=1;i<= 210;i++)
        {
            // Frees ids 2049..2258.
            SpriteCache.freeSprite(i+2048);
        }
        for(i=129;i<= 408;i++)
        {
            // Frees ids 385..664: 129 maps to 385 and 408 to 664.
            SpriteCache.freeSprite(i+384-128);
        }
        // Only a request to the VM to collect the freed sprites. It gives no guarantee.
        System.gc();
    }

    public static void clearSprite(ObjectData object)
    {
        if(object==null)
        {
            return;
        }
        // The slot in objects keeps the object. Only its frames and template are dropped so they
        // can be collected.
        for(var i=0;i<object.attackData.length;i++)
        {
            object.attackData[i]=null;
        }

        object.sprite=null;
    }

    public static void revertItemEffect(int idx)
    {
        var state = gameState;
        if(state.player==null)
        {
            return;
        }
        // Mirror of applyItemEffect. It must use the same table row, or stats drift each time an
        // item is swapped.
        var effectRow=GameConfig.itemTable[idx][7];
        short[] table = GameConfig.effectTable[effectRow];
        short category= table[0];
        short amount= table[1];
        short extra= table[2];
        switch(category)
        {
            case 7:
                state.player.attack-=amount;
                break;
            case 8:
                state.player.defense-=amount;
                break;
            case 13:
                state.player.maxHp-=amount;
                break;
            case 14:
                state.player.luck-=amount;
                break;
            case 15:
                state.shieldState=0;
                break;
            case 16:
                state.player.speed-=amount;
                break;
            case 17:
                state.player.attack=(short)((state.player.attack * 100 + 149) / 150);
                state.player.statusFlags&=~0x100000;
                break;
            case 18:
                state.player.defense=(short)((state.player.defense * 100 + 149) / 150);
                state.player.statusFlags&=~0x200000;
                break;
            case 19:
                state.player.speed=(byte)((state.player.speed * 100 + 149) / 150);
                state.player.statusFlags&=~0x400000;
                break;
            case 20:
                state.player.statusFlags&=~0x10000;
                break;
            case 21:
                // Same as clearing 0x4000000, the bit set by applyItemEffect case 21.
                state.player.statusFlags&=0xfbffffff;
                break;
            case 22:
                // Same as clearing 0x8000000, the bit set by case 22.
                state.player.statusFlags&=0xf7ffffff;
                break;
            case 27:
                state.player.attack-=amount;
                state.player.statusFlags&=~0x100000;
                break;
        }
    }

    public static void spawnFallingShots(ObjectData owner, int count, int type)
    {
        for(var i=0;i<count;i++)
        {
            var main=new Effect();
            var sprite=new ActorState();
            main.sprite=sprite;
            sprite.animId=166;
            sprite.frame=0;
            ScriptPlayer.execute(sprite,null);
            var halfWidth=Canvas.width>>1;
            // Starts half a screen width to the right of camera.scrollX and 64 pixels above the
            // view top.
            main.x=randomBelow(halfWidth)+(camera.scrollX+halfWidth);
            main.y=camera.scrollY-64;
            main.velocityY=128;
            main.velocityX=0;
            main.accelY=(byte) (randomInt(8)+8);
            main.frames=(randomInt(6)+10);
            main.originX=main.x;
            main.landingY=main.y;
            var vy=main.velocityY;
            // Precomputes where the fall ends using the same step as the update: add gravity, then
            // move by vy/8. With vy 128, gravity 8 and duration 10, landingY ends 215 below y.
            for(var j=0;j<main.frames;j++)
            {
                vy=vy+main.accelY;
                main.landingY=main.landingY+(vy>>3);
            }
            main.targetY=main.landingY;
            main.boundLeft=(byte) -((sprite.width>>1));
            main.boundTop=(byte) -((sprite.height>>1));
            main.boundRight=(byte) (sprite.width>>1);
            main.boundBottom=(byte) (sprite.height>>1);
            main.flags=736;
            main.owner=owner;
            main.power=(byte)type;

            var trail=new Effect();
            sprite= new ActorState();
            trail.sprite=sprite;
            sprite.animId=166;
            sprite.frame=2;
            ScriptPlayer.execute(sprite,null);
            trail.frames=8;
            trail.velocityY=0;
            trail.accelY=0;
            trail.boundLeft=(byte) -((sprite.width>>1));
            trail.boundTop=(byte) -((sprite.height>>1));
            trail.boundRight=(byte) (sprite.width>>1);
            trail.boundBottom=(byte) (sprite.height>>1);
            trail.flags=2082;
            trail.owner=main.owner;
            trail.power=main.power;
            // The trail is reached only through main and is never added to effects itself.
            main.parent=trail;
            addEffect(main);
        }
    }

    public static boolean isBitSet(int index)
    {
        var bit=false;
        int i=(index>>3);
        int offset = index&7;
        byte b=bitFlags[i];

        // Same byte and mask layout as setBit.
        int masked=bitMasks[offset]& b;
        if(masked!=0)
        {
            bit=true;
        }
        return bit;
    }

    public static int[] parseColorIndex(String colorString)
    {
        String marker="%C";
        int start;
        int index=colorString.indexOf(marker);
        if(index>=0)
        {
            // The marker is followed by exactly two characters, read as a decimal number, so
            // "%C12" selects entry 12. Non-digits throw NumberFormatException, and a string ending
            // early throws StringIndexOutOfBoundsException.
            start=index+marker.length();
            index+=4;
            String s = colorString.substring(start, index);
            start = Integer.parseInt(s);
        }
        else
        {
            // Entry 6 is used when the marker is absent.
            start=6;
        }
        int[] ret = new int[]{DialogBox.textPalette[start] , DialogBox.outlinePalette[start]};
        return ret;
    }

    public static void drawButtonState(ObjectData obj, int x, int y, int state, boolean special)
    {
        if(state==0)
        {
            spawnEffect(null, 143, 0, 10, x, y);
            if(special)
            {
                // index is randomInt(3)*2, and the sound id is index/2+71. States other than 0 and
                // 1 draw nothing.
                var index=randomInt(3) * 2;
                soundPlayer.play(index/2+71,false);
                spawnEffect(obj, 150, index, 11, x, y);
            }
        }
        else if(state==1)
        {
            soundPlayer.play(24,false);
            spawnEffect(null, 145, 0, 10, x, y);
        }
    }

    public static void emitAmbientParticles(int x)
    {
        // Above level 10 six emissions are made instead of four, at y 100, 180, 260 and so
        // on.
        int count=camera.level>10 ? 6 : 4;
        for(var i=0;i<count;i++)
        {
            ambientParticles.emit(x,i*80+100,1);
            var spriteId=randomInt(3)+2250;
            // tag the particles that were just emitted
            if(ambientParticles.count<200)
            {
                for(var c=ambientParticles.firstIndex;c<ambientParticles.endIndex;c++)
                {
                    var particle=ambientParticles.particles[c];
                    particle.flags|=2;
                    particle.spriteId=spriteId;
                }
            }
            ambientParticles.setDelay(2);
            ambientParticles.scatter(0,1,-30,30);
            ambientParticles.setAngleRange(270,270,false);
            ambientParticles.setLifetime(9999,9999);
            ambientParticles.setSpeed(1,1);
        }
    }

    public static void addHp(ObjectData obj, int delta)
    {
        // The result is clamped to 0..maxHp.
        obj.hp=(obj.hp + delta);
        if(obj.hp < 0)
        {
            obj.hp=0;
        }
        if(obj.hp >= obj.maxHp)
        {
            obj.hp=obj.maxHp;
        }
    }

    public static int findCollidingObject(ObjectData object)
    {
        // Scans from the newest object down, so the highest matching index is returned. Only
        // objects with flags bit 64 are tested, and the object itself can match if it carries
        // that bit. Returns -1 when nothing overlaps.
        for(var i=objectCount-1;i>=0;i--)
        {
            var other=objects[i];

            if((other.flags&64)!=0)
            {
                int y=object.y;
                if(overlapsVertically(object.rangeTop+y,y+object.bodyBottom,other))
                {
                    if(overlaps(object,other))
                    {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public static int addToInventory(int idx)
    {
        var state = gameState;
        byte count=state.itemCount;
        // The list holds at most 99 entries. -1 means full and 0 means added.
        if(count >= 99)
        {
            return -1;
        }
        int[] entry = state.inventory[count];
        entry[0]=idx;
        entry[1]=GameConfig.itemTable[idx][0];
        // Each new entry starts with a count of 1, even if the same item is already listed.
        entry[2]=1;
        count=(byte)(count+1);
        state.itemCount=count;
        return 0;
    }

    public static void setLayerBounds(int x, int y, int extra)
    {
        // Layers are updated before the player is clamped, so a clamp shows up only on the next
        // call.
        backLayer.setBounds(x, y, extra);
        camera.setBounds(x, y, extra);
        frontLayer.setBounds(x, y, extra);
        if(gameState.player == null)
        {
            return;
        }
        // Keeps the player inside 0..maxX and 0..maxY.
        if(gameState.player.x<0)
        {
            gameState.player.x=0;
        }
        if(gameState.player.x>= camera.boundsMaxX)
        {
            gameState.player.x= camera.boundsMaxX;
        }
        if(gameState.player.y<0)
        {
            gameState.player.y=0;
        }
        if(gameState.player.y>= camera.boundsMaxY)
        {
            gameState.player.y= camera.boundsMaxY;
        }
    }
    
    public final int getScore()
    {
        return gameState.score+wallet.goldBalance;
    }

    public final void addPauseMenuButtons()
    {
        playControlsActive=false;
        keyState.clearButtons();
        var i=0;
        // Five buttons with ids 7..11, stacked 45 pixels apart from y 61, start 160 pixels left of
        // screen centre. Buttons beyond 128 are not added.
        while(i<5)
        {
            var id=i+7;
            var startX=Canvas.width/2-160;
            var startY=i*45+61;
            var width=110;
            var height=21;
            var input=keyState;
            var count=input.buttonCount;
            if(count<128)
            {
                ButtonSpec[] buttons=input.buttons;
                buttons[count]=null;
                var spec=new ButtonSpec();
                buttons[count]=spec;
                spec.flags=-2146435072;
                // the two flag masks share no bits, so the button keeps its base size
                if((0x1000000&0x80100000)!=0)
                {
                    startX=startX-width;
                    startY=startY-height;
                    width=width*2;
                    height=height*2;
                }
                spec.x=startX;
                spec.y=startY;
                spec.width=width;
                spec.height=height;
                spec.flags=-2146435072;
                spec.id=id;
                spec.x=startX;
                spec.y=startY;
                spec.width=width;
                spec.height=height;
                spec.state=0;
                count++;
                input.buttonCount=count;
            }
            i++;
        }
    }

    public final void addItemShopButtons()
    {
        // A single ButtonSpec is filled in again before each addButton call.
        var button=new ButtonSpec();
        var i = 0;
        playControlsActive=false;
        var input=keyState;
        input.clearButtons();
        button.reset();
        button.flags=-2146435072;
        button.id=16;
        // Button 16 sits at screen centre with half the screen's width and height.
        int halfWidth=button.x=Canvas.width/2;
        int halfHeight=button.y=Canvas.height/2;
        button.width=halfWidth;
        button.height=halfHeight;
        input.addButton(button);

        var j = 0;
        // Ids 7..9 form a left column at y 83, 163 and 243.
        while(j<3)
        {
            button.flags=-2146435072;
            button.id=j+7;
            button.x=35;
            button.y=j*80+83;
            button.width=32;
            button.height=34;
            keyState.addButton(button);
            j++;
        }

        // Ids 29..36 form a 4x2 grid. Columns are at x 201, 272, 343 and 414, and rows at y 87 and
        // 162.
        while(i<8)
        {
            button.flags=-2146435072;
            button.id=i+29;
            button.x=i%4*71+201;
            button.y=i/4*75+87;
            button.width=36;
            button.height=36;
            keyState.addButton(button);
            i++;
        }
        // Ids 52 and 53 sit at x 451, one near the top (y 33) and one lower down (y 224).
        button.flags=-2146435072;
        button.id=52;
        button.x=451;
        button.y=33;
        button.width=30;
        button.height=18;
        keyState.addButton(button);
        button.flags=-2146435072;
        button.id=53;
        button.x=451;
        button.y=224;
        button.width=30;
        button.height=18;
        keyState.addButton(button);
    }

    public int[][] stageListRows;
    public int score;
    public boolean continueEnabled;
    public int stageListPitch;
    public int afterState;
    public int visibleRows;
    public int itemShopStep;
    public int itemShopCategory;
    public int itemShopCursor;
    public int itemShopPage;
    public int itemShopPageSize;
    public int labelScrollDelay;
    public int bonusCounter;

    // Advances the menu state machine by one step.
    public final void updateTownMenu() {
        // One call advances the menu by one frame. Each case either waits on a condition or sets
        // up fields and moves townMenuState on.
        switch (townMenuState) {
            case 0:
                screenTransition.play(14);
                soundPlayer.play(2, true, false);
                townMenuState = 1;
                townMenuScroll = 0;
                townMenuRows = 6;
                townMenuCursor = 0;
                visibleRows = 6;
                stageListPitch = 55;
                // cloudX, cloudSpeed and cloudY must each hold at least four entries.
                for (int i = 0; i < 4; i++) {
                    cloudX[i] = -120;
                    cloudSpeed[i] = 0;
                    cloudY[i] = 0;
                }
                setBit(GameConfig.entryTable[0][4]);
                break;

            case 1:
                // The menu waits until screenTransition.update reports the transition as done. A set
                // continueEnabled flag sends it to the timed prompt in state 22 instead of the
                // main menu.
                if (screenTransition.update()) {
                    if (continueEnabled) {
                        townMenuState = 22;
                        waitFrames = 15;
                    } else {
                        townMenuState = 10;
                    }
                }
                break;

            case 9:
                townMenuCursor = 0;
                townMenuScroll = 0;
                townMenuRows = 5;
                visibleRows = 6;
                stageListPitch = 55;
                townMenuState = 10;
                break;

            case 10:
                selectedChoice = 0;
                bonusCounter = 0;
                // Key 54 is checked before the arrow keys. When offline, listener message 14 shows
                // the dialog and the menu stays in state 10.
                if (keyState.isPressed(54)) {
                    if (!networkConnected) {
                        title = "Information";
                        dialogMessage = "No Internet Connection.";
                        listener.sendEmptyMessage(14);
                        break;
                    }
                    townMenuState = 25;
                    soundPlayer.play(31, false);
                    break;
                }
                if (handleTownMenuKeys()) {
                    // The cursor row plus the scroll offset gives the absolute menu row.
                    int selection = townMenuCursor + townMenuScroll;
                    if (selection == 0) {
                        addPlayButtons();
                        openEquipMenu(true);
                        townMenuState = 20;
                    } else if (selection == 1) {
                        addPlayButtons();
                        itemShopCategory = 1;
                        selectedIndex = 0;
                        itemShopStep = 20;
                        itemTotal = buildItemList(1);
                        itemShopCursor = 0;
                        itemShopPage = 0;
                        labelScrollDelay = 15;
                        // The value in itemTable column 1 is passed to measureLabel minus one.
                        measureLabel(GameConfig.itemTable[itemIds[0]][1] - 1);
                        itemShopPageSize = 8;
                        addItemShopButtons();
                        jumpC = 72;
                        townMenuState = 35;
                    } else if (selection == 2) {
                        bonusCounter = 1;
                        townMenuState = 11;
                        afterState = 12;
                    } else if (selection == 3) {
                        addChoiceButtons();
                        selectedChoice = 0;
                        bonusCounter = 1;
                        townMenuState = 11;
                        afterState = 21;
                    } else if (selection == 4) {
                        int length = GameConfig.entryTable.length;
                        stageListRows = null;
                        stageListRows = new int[length][7];
                        townMenuCursor = 0;
                        townMenuRows = 0;
                        stageListPitch = 48;
                        // Each row keeps entry columns 0-4, copies entry column 5 into column 6,
                        // and uses column 5 as a 0/1 flag for the bit named by column 4. townMenuRows
                        // ends equal to the number of entries.
                        for (int entry = 0; entry < length; entry++) {
                            for (int column = 0; column < 5; column++) {
                                stageListRows[townMenuRows][column] = GameConfig.entryTable[entry][column];
                            }
                            int[] row = stageListRows[townMenuRows];
                            row[6] = GameConfig.entryTable[entry][5];
                            row[5] = 0;
                            if (isBitSet(row[4])) {
                                stageListRows[townMenuRows][5] = 1;
                            }
                            townMenuRows++;
                        }
                        // At most five rows are shown: 3 entries show 3 rows, 12 entries show 5.
                        if (townMenuRows < 5) {
                            visibleRows = townMenuRows;
                        } else {
                            visibleRows = 5;
                        }
                        townMenuState = 30;
                        addStageListButtons();
                    }
                }
                break;

            // State 11 lasts a single frame and then moves to whatever afterState the selection
            // chose.
            case 11:
                townMenuState = afterState;
                break;

            case 12:
                bonusCounter = 1;
                townMenuState = 13;
                break;

            case 13:
                if (!tickTimer()) {
                    openSettings();
                    townMenuState = 14;
                }
                break;

            case 14:
                if (updateSettingsMenu()) {
                    townMenuState = 10;
                    addTownMenuButtons();
                }
                break;

            case 20:
                if (updateEquipMenu()) {
                    addTownMenuButtons();
                    townMenuState = 9;
                }
                break;

            case 21:
                if (handleChoiceKeys()) {
                    // selectedChoice 0 takes the accept path, which saves slot 0 and opens the
                    // timed prompt.
                    if (selectedChoice == 0) {
                        townMenuState = 22;
                        waitFrames = 15;
                        saveSlot(0);
                    } else {
                        townMenuState = 10;
                    }
                    addTownMenuButtons();
                }
                break;

            case 22: {
                // Any of these touches, or the timer running out, returns to the main menu.
                boolean yes = keyState.isPressed(12) || keyState.isPressed(23) || keyState.isPressed(1) || keyState.isPressed(23);

                if (yes) {
                    soundPlayer.play(31, false);
                }
                if (yes) {
                    townMenuState = 10;
                }
                if (!tickTimer()) {
                    townMenuState = 10;
                }
                break;
            }

            case 25:
                openGoldShop();
                townMenuState = 40;
                break;

            case 30:
                if (keyState.isPressed(54)) {
                    soundPlayer.play(31, false);
                    townMenuState = 25;
                } else if (keyState.isPressed(16)) {
                    addTownMenuButtons();
                    townMenuState = 9;
                    townMenuCursor = 4;
                    pageSettled = false;
                    soundPlayer.play(30, false);
                } else {
                    if (keyState.isRepeated(14)) {
                        // The cursor moves within the visible window first; the list only scrolls
                        // when the cursor is on the top or bottom row. townMenuScroll stays within
                        // 0..townMenuRows - visibleRows, so with 8 rows and 5 visible its largest
                        // value is 3.
                        if (townMenuCursor == 0 && townMenuScroll > 0) townMenuScroll--;
                        if (--townMenuCursor < 0) townMenuCursor = 0;
                        if (townMenuScroll > 0 && townMenuScroll <= townMenuRows - visibleRows) soundPlayer.play(30, false);
                    }
                    if (keyState.isRepeated(15)) {
                        if (townMenuCursor == visibleRows - 1 && townMenuScroll < townMenuRows - visibleRows) townMenuScroll++;
                        if (++townMenuCursor >= visibleRows) townMenuCursor = visibleRows - 1;
                        if (townMenuRows >= 5 && townMenuScroll < townMenuRows - visibleRows) soundPlayer.play(30, false);
                    }
                    // Only rows whose column 5 was set to 1 from the entry bit can be opened.
                    if (handleTownMenuKeys() && stageListRows[townMenuCursor + townMenuScroll][5] == 1) {
                        addChoiceButtons();
                        townMenuState = 70;
                    }
                }
                break;

            case 35: {
                // Item list: tab switching, slot selection and paging.
                boolean leave = false;
                // Sub-steps: 20 browse, 21 flag check, 30 confirm, 50 wait for timer, 60 dialog,
                // 70 second confirm.
                if (itemShopStep == 20) {
                    if (keyState.isPressed(9)) {
                        soundPlayer.play(30, false);
                        selectedIndex = 2;
                        leave = true;
                    } else {
                        // Touch codes 7 and 8 switch between the two tabs, and code 9 leaves the
                        // list.
                        for (int tab = 0; tab < 2; tab++) {
                            if (keyState.isPressed(tab + 7)) {
                                soundPlayer.play(30, false);
                                selectedIndex = tab;
                                int count;
                                if (tab == 0) {
                                    count = buildItemList(itemShopCategory);
                                } else {
                                    count = countVisible();
                                }
                                jumpC = 72;
                                itemTotal = count;
                                itemShopCursor = 0;
                                itemShopPage = 0;
                                // An empty tab leaves the tab loop before reading itemIds[0],
                                // since there is no first item, and columns keeps its old value.
                                if (count == 0) {
                                    break;
                                }
                                measureLabel(GameConfig.itemTable[itemIds[0]][1] - 1);
                                if (itemTotal < 8) {
                                    itemShopPageSize = itemTotal;
                                } else {
                                    itemShopPageSize = 8;
                                }
                            }
                        }

                        // Slot keys start at 29, one per column, and the loop stops at the last
                        // item on the current page. With 10 items, 8 columns and itemShopPage 1,
                        // only slots 0 and 1 respond, mapping to indexes 8 and 9.
                        for (int slot = 0; slot < itemShopPageSize && itemShopPage * itemShopPageSize + slot <= itemTotal - 1; slot++) {
                            if (keyState.isPressed(slot + 29)) {
                                soundPlayer.play(30, false);
                                labelScrollDelay = 15;
                                int index = itemShopPage * itemShopPageSize + slot;
                                measureLabel(GameConfig.itemTable[itemIds[index]][1] - 1);
                                // The first press on an item only selects it; a second press on
                                // the already selected item acts on it.
                                if (itemShopCursor != index) {
                                    itemShopCursor = index;
                                    break;
                                }
                                // Items with bit 1 or bit 8 set go through the flag check in step
                                // 21; the rest go straight to confirmation.
                                if ((itemFlags[index] & 9) != 0) {
                                    itemShopStep = 21;
                                    break;
                                }
                                itemShopStep = 30;
                                addChoiceButtons();
                                selectedChoice = 0;
                            }
                        }

                        if (itemTotal >= 8) {
                            if (keyState.isPressed(52)) {
                                if (itemShopPage > 0) soundPlayer.play(30, false);
                                if (--itemShopPage < 0) itemShopPage = 0;
                            }
                            if (keyState.isPressed(53)) {
                                // The last page index is (itemTotal - 1) / columns, so 10 items in
                                // 8 columns give pages 0 and 1.
                                if (itemShopPage < (itemTotal - 1) / itemShopPageSize) {
                                    soundPlayer.play(30, false);
                                }
                                if (++itemShopPage >= (itemTotal - 1) / itemShopPageSize) {
                                    itemShopPage = (itemTotal - 1) / itemShopPageSize;
                                }
                            }
                        }
                    }
                } else if (itemShopStep == 21) {
                    int flags = itemFlags[itemShopCursor];
                    if ((flags & 9) == 0) {
                        if ((flags & 4) == 0) {
                            itemShopStep = 30;
                        }
                    } else if ((flags & 1) != 0) {
                        String text = GameConfig.labels[1];
                        // The dialog width is the measured text width plus 90.
                        dialogBox.start(text, (int) Canvas.textPaint.measureText(text) + 90, 6);
                        itemShopStep = 60;
                    } else if ((flags & 8) != 0) {
                        String hint = GameConfig.hints[5];
                        itemShopStep = 70;
                        addChoiceButtons();
                    }
                } else if (itemShopStep == 30) {
                    if (handleChoiceKeys()) {
                        itemShopStep = 20;
                        addItemShopButtons();
                        if (selectedChoice != 1) {
                            int index = itemShopCursor;
                            soundPlayer.play(59, false);
                            if (selectedIndex == 1) {
                                int slot = candidateIndexes[index];
                                GameStateData state = gameState;
                                byte count = state.itemCount;
                                int last = count - 1;
                                // With a count of zero or less there is no last row to move, so
                                // the slot itself is zeroed.
                                if (count <= 0) {
                                    state.itemCount = (byte) (count - 1);
                                    int[] row = state.inventory[slot];
                                    row[0] = 0;
                                    row[1] = 0;
                                    row[2] = 0;
                                } else {
                                    int[][] table = state.inventory;
                                    int[] row = table[slot];
                                    int[] lastRow = table[last];
                                    row[0] = lastRow[0];
                                    int kind = lastRow[1];
                                    row[1] = kind;
                                    row[2] = lastRow[2];
                                    if ((0x100000 & kind) != 0) {
                                        state.equipCount = slot;
                                    } else if ((0x1000000 & kind) != 0) {
                                        for (int n = 0; n < 8; n++) {
                                            GameStateData current = gameState;
                                            if (current.accessoryItems[n] == current.inventory[slot][0]) {
                                                current.accessorySlots[n] = slot;
                                            }
                                        }
                                    } else if ((0x200000 & kind) != 0) {
                                        for (int n = 0; n < 8; n++) {
                                            GameStateData current = gameState;
                                            if (current.skillItems[n] == current.inventory[slot][0]) {
                                                current.skillSlots[n] = slot;
                                            }
                                        }
                                    } else if ((0x400000 & kind) != 0) {
                                        state.equipCursor = slot;
                                    }
                                    gameState.itemCount--;
                                }

                                // The removed item's price in itemPrices is added back to the
                                // score.
                                addScore(itemPrices[index]);
                                int visible = countVisible();
                                itemTotal = visible;
                                if (visible > 0) {
                                    // After removal the list may be shorter, so the selection is
                                    // clamped to the last item and the page is recomputed. With 8
                                    // visible items and itemShopCursor 8, the offset becomes 7 and
                                    // itemShopPage becomes 7 / 8 = 0.
                                    if (itemShopCursor > visible - 1) {
                                        itemShopCursor = visible - 1;
                                    }
                                    itemShopPage = itemShopCursor / itemShopPageSize;
                                    labelScrollDelay = 15;
                                    measureLabel(GameConfig.itemTable[itemIds[itemShopCursor]][1] - 1);
                                }
                            } else if (addToInventory(itemIds[index]) >= 0) {
                                // The wallet pays first; whatever it cannot cover comes off the score.
                                TextureBank bank = wallet;
                                int balance = bank.goldBalance;
                                int price = itemPrices[index];
                                // The comparison is strict, so an exact match takes the split
                                // path. Balance 50 and price 50 empties the wallet and adds 0 to
                                // the score. Balance 30 and price 80 takes 30 from the wallet and
                                // 50 from the score.
                                if (balance > price) {
                                    bank.addGold(-price);
                                } else {
                                    if (balance > 0) {
                                        bank.addGold(-balance);
                                        price -= balance;
                                    }
                                    addScore(-price);
                                }
                                int count = buildItemList(itemShopCategory);
                                itemTotal = count;
                                if (count > 0) {
                                    if (itemShopCursor > count - 1) {
                                        itemShopCursor = count - 1;
                                    }
                                    itemShopPage = itemShopCursor / itemShopPageSize;
                                    labelScrollDelay = 15;
                                    measureLabel(GameConfig.itemTable[itemIds[itemShopCursor]][1] - 1);
                                }
                            }
                        }
                    }
                } else if (itemShopStep == 50) {
                    if (updateGoldShop()) {
                        itemShopStep = 20;
                        addItemShopButtons();
                        buildItemList(itemShopCategory);
                    }
                } else if (itemShopStep == 60) {
                    DialogBox box = dialogBox;
                    // The dialog sets flag 0x1000000 when it is done; until then it is updated
                    // every frame.
                    if ((box.boxState & 0x1000000) != 0) {
                        box.finish();
                        itemShopStep = 20;
                    } else {
                        box.updateState();
                    }
                } else if (itemShopStep == 70 && handleChoiceKeys()) {
                    if (selectedChoice == 1) {
                        itemShopStep = 20;
                        addItemShopButtons();
                    } else {
                        openGoldShop();
                        itemShopStep = 50;
                    }
                }
                // Leaving is applied after the sub-step has run, so the main menu takes over on
                // the next frame.
                if (leave) {
                    townMenuState = 10;
                    addTownMenuButtons();
                    selectedChoice = 0;
                }
                break;
            }

            case 40:
                if (updateGoldShop()) {
                    townMenuState = 10;
                    addTownMenuButtons();
                    selectedChoice = 0;
                }
                break;

            case 70:
                if (handleChoiceKeys()) {
                    if (selectedChoice == 0) {
                        screenTransition.play(13);
                        townMenuState = 80;
                        soundPlayer.play(32, false);
                    } else {
                        townMenuState = 30;
                        addStageListButtons();
                    }
                }
                break;

            case 80:
                if (screenTransition.update()) {
                    AdManager manager = session;
                    // The rewarded thread starts only when the manager reports ready; the menu
                    // moves on to state 85 either way.
                    if (manager.ready) {
                        new RewardedShowThread(manager).start();
                    }
                    townMenuState = 85;
                }
                break;

            case 85:
                reducedMenu = false;
                // The chosen row's column 0 becomes selectedEntry, and sceneState is set to 30.
                selectedEntry = stageListRows[townMenuCursor + townMenuScroll][0];
                sceneState = 30;
                addPlayButtons();
                dialogBox.finish();
                break;

            case 100:
                reducedMenu = false;
                dialogBox.finish();
                break;

            default:
                break;
        }
    }

    public int touchDownX;
    public int flingDeltaX;
    public int scrollStep;
    public boolean snapSoundPlayed;
    public float pressScale;

    public int goldShopSlot;

    public int adCooldownLength;

    // Advances the shop state machine; returns true once the screen is left.
    public final boolean updateGoldShop() {
        switch (pagedScreenStep) {
            case 0: {
                pagedScreenStep = 10;
                touchReleased = 0;
                currentTouchX = 0;
                previousTouchX = 0;
                soundOn = false;
                pageSettled = true;
                break;
            }
            case 10: {
                pressScale = 1.0f;
                zoom = 1.0f;
                // Input is taken only when the page is settled (pageSettled) and no drag is under way.
                if (pageSettled && !soundOn) {
                    for (int i = 0; i < keyCodes.length; ++i) {
                        if (!keyState.isPressed(keyCodes[i])) continue;
                        // Keys 0 to 2 switch the tab. Keys from 3 up pick a slot on the current
                        // page: with currentPage 1 and i 4, the slot is 1*3 + 4 - 3 = 4.
                        if (currentPage * 3 + (i - 3) < itemTotal) {
                            if (i < 3) {
                                zoom = 1.1f;
                            } else {
                                pressScale = 1.1f;
                            }
                            goldShopPressedKey = i;
                            if (i < 3) {
                                loadGoldShopTab(i);
                            }
                            goldShopSlot = currentPage * 3 + (goldShopPressedKey - 3);
                            // goldShopSlot is negative for tab keys, so no purchase starts. openTabUnavailable
                            // 1 marks a slot that is drawn greyed and cannot be bought.
                            if (goldShopSlot >= 0 && openTabUnavailable[goldShopSlot] == 1) {
                                pressScale = 1.0f;
                            } else {
                                soundPlayer.play(30, false);
                                if (goldShopSlot >= 0) {
                                    // A positive value is a gold price and needs enough score.
                                    // Zero or less means free after an ad, which is allowed only
                                    // after the adCooldownTimer cooldown has run out.
                                    int price = (int) goldShopPrices[goldShopTab][goldShopSlot];
                                    if (price > 0) {
                                        if (getScore() >= price) {
                                            pagedScreenStep = 40;
                                        }
                                    } else if (adCooldownTimer <= 0) {
                                        pagedScreenStep = 40;
                                    }
                                }
                            }
                        }
                        // Only the first pressed key in keyCodes is handled each frame.
                        break;
                    }
                    // Key 10 is the back region set up in setupTouchRegions. goldShopPressedKey 9 makes
                    // drawGoldShop enlarge the back button.
                    if (keyState.isPressed(10)) {
                        goldShopPressedKey = 9;
                        pagedScreenStep = 80;
                        pressScale = 1.2f;
                        soundPlayer.play(31, false);
                        return false;
                    }
                }
                if (!menuActive) {
                    int touchX = currentTouchX;
                    if (touchX > 0 && touchReleased == 0) {
                        // The drag delta is added to scrollY. It is halved when dragging past the
                        // first or last page, so the overscroll moves at half speed.
                        int delta = previousTouchX - touchX;
                        if (currentPage <= 0) {
                            if (scrollY < 0) {
                                delta /= 2;
                            }
                        } else if (currentPage + 1 >= pageCount && scrollY > (pageCount - 1) * Canvas.width) {
                            delta /= 2;
                        }
                        scrollY += delta;
                        previousTouchX = touchX;
                        snapSoundPlayed = false;
                        // Once the finger has moved more than 10 pixels from touchDownX, the gesture
                        // counts as a drag. Key and tap handling in this step stays off until the
                        // snap finishes.
                        soundOn = Math.abs(touchDownX - touchX) > 10;
                    }
                    if (previousTouchX > 0 && touchReleased > 0) {
                        int pageWidth = Canvas.width;
                        if (Math.abs(scrollY) % pageWidth > 0) {
                            int position = scrollY;
                            int remainder = position % pageWidth;
                            // Page stays -1 for a negative forward position, so the target becomes
                            // 0 and the list snaps back to the first page.
                            int page = -1;
                            // With no fling direction in flingDeltaX, the snap goes to the nearer page
                            // edge. With pageWidth 480 and scrollY 700, the remainder 220 is under
                            // 240, so it snaps back to 480. At 800 the remainder is 320, so it
                            // snaps forward to 960.
                            int direction = (flingDeltaX == 0 ? remainder < pageWidth / 2 : flingDeltaX > 0) ? -1 : 1;
                            if (currentPage <= 0) {
                                if (position < 0) {
                                    direction = 1;
                                }
                            } else if (currentPage + 1 >= pageCount && position > (pageCount - 1) * pageWidth) {
                                direction = -1;
                            }
                            // The clamps below make each frame's move 30 pixels in either
                            // direction. The snap ends once the target edge is reached or passed.
                            int step = direction * 40;
                            scrollStep = step;
                            pageSettled = false;
                            if (step > 0) {
                                scrollStep = step - 10;
                                if (scrollStep <= 16) {
                                    scrollStep = 16;
                                }
                                if (position >= 0) {
                                    page = position / pageWidth;
                                }
                                scrollY = position + scrollStep;
                                // These limits allow at most half of a 480-pixel page of
                                // overscroll past either end.
                                if (scrollY < -240) {
                                    scrollY = -240;
                                }
                                int target = (page + 1) * pageWidth;
                                if (scrollY >= target) {
                                    scrollY = target;
                                    pageSettled = true;
                                    currentPage = target / pageWidth;
                                }
                            } else {
                                scrollStep = step + 10;
                                if (scrollStep >= -16) {
                                    scrollStep = -16;
                                }
                                page = position / pageWidth;
                                scrollY = position + scrollStep;
                                if (scrollY > (pageCount - 1) * 480 + 240) {
                                    scrollY = (pageCount - 1) * 480 + 240;
                                }
                                int target = page * pageWidth;
                                if (scrollY <= target) {
                                    scrollY = target;
                                    pageSettled = true;
                                    currentPage = target / pageWidth;
                                }
                            }
                            if (pageSettled) {
                                flingDeltaX = 0;
                                touchReleased = 0;
                                currentTouchX = 0;
                                previousTouchX = 0;
                                soundOn = false;
                            }
                        }
                    }
                }
                break;
            }
            case 40: {
                pressScale = 1.0f;
                int price = (int) goldShopPrices[goldShopTab][goldShopSlot];
                if (price <= 0) {
                    listener.sendEmptyMessage(8);
                    waitFrames = 30;
                    // The rewarded ad is shown through runOnUiThread, because renderer callbacks
                    // run on the GL thread.
                    session.activity.runOnUiThread(new RewardedShowRunnable(session));
                    pagedScreenStep = 41;
                    break;
                }
                // The step stays here while the score is below the price.
                if (getScore() < price) break;
                int itemId = goldShopItemIds[goldShopTab][goldShopSlot];
                int walletGold = wallet.goldBalance;
                // Wallet gold is charged first. Only when it does not exceed the price is the rest
                // taken from the score.
                if (walletGold > price) {
                    wallet.addGold(-price);
                } else {
                    if (walletGold > 0) {
                        wallet.addGold(-walletGold);
                        price -= walletGold;
                    }
                    addScore(-price);
                }
                getScore();
                wallet.addItem(itemId, 1);
                soundPlayer.play(59, false);
                String message = GameConfig.hints[0];
                dialogBox.start(message, font.stringWidth(message) + 90, 131078);
                pagedScreenStep = 42;
                break;
            }
            case 41: {
                // Reward after a watched ad
                listener.sendEmptyMessage(11);
                if (tickTimer()) break;
                int showCount = session.rewardShowCount;
                int tier;
                // The ad count is reset to 0 when it is read, so one watched ad pays out only
                // once. Two or more watched ads give the higher tier.
                if (showCount >= 2) {
                    session.rewardShowCount = 0;
                    tier = 2;
                } else if (showCount >= 1) {
                    session.rewardShowCount = 0;
                    tier = 1;
                } else {
                    tier = 0;
                }
                if (tier <= 0) {
                    String message = GameConfig.hints[2];
                    dialogBox.start(message, font.stringWidth(message) + 90, 131078);
                    pagedScreenStep = 75;
                    break;
                }
                int itemId = goldShopItemIds[goldShopTab][goldShopSlot];
                if (goldShopFlags[goldShopTab][goldShopSlot] <= 0) {
                    if (itemId > 0) {
                        int roll = randomInt(1000);
                        int n = itemId - 1;
                        if (tier >= 2) {
                            // In the high tier the base is 5000 plus a multiple of 200. For
                            // example, a roll of 12 gives 7400. A small share of rolls adds
                            // a bonus on top.
                            goldPackAmounts[n] = randomInt(50) * 200 + 5000;
                            if (roll < 8) {
                                goldPackAmounts[n] += randomInt(200) * 100 + 1000;
                            } else if (roll < 70) {
                                goldPackAmounts[n] += randomInt(10) * 500;
                            }
                        } else {
                            // In the low tier the roll is truncated to hundreds. For example, a
                            // roll of 57 gives 500 + 1000 = 1500.
                            goldPackAmounts[n] = randomInt(100) / 10 * 100 + 1000;
                            if (roll < 100) {
                                goldPackAmounts[n] += randomInt(50) / 10 * 100;
                            }
                        }
                    }
                    soundPlayer.play(59, false);
                    String message = "Gold +" + goldPackAmounts[itemId - 1];
                    dialogBox.start(message, font.stringWidth(message) + 90, 131078);
                }
                // Each rewarded ad adds 60 ticks per tier to the cooldown, capped at 450. At 30
                // ticks per second, as drawGoldShop shows it, the cap is 15 seconds.
                adCooldownLength += tier * 2 * 30;
                if (adCooldownLength >= 450) {
                    adCooldownLength = 450;
                }
                adCooldownTimer = adCooldownLength;
                pagedScreenStep = 42;
                break;
            }
            case 42: {
                dialogBox.updateState();
                // The step waits until the dialog sets flag 0x1000000 before granting the item.
                if ((dialogBox.boxState & 0x1000000) == 0) break;
                pagedScreenStep = 60;
                break;
            }
            case 70: {
                // At most five level records are read per purchase.
                for (int i = 0; i < 5; ++i) {
                    short[] row = GameConfig.readRecord(gameState.stageId, gameState.level + 1);
                    if (row == null) {
                        pagedScreenStep = 0;
                        return false;
                    }
                    if (gameState.level >= levelCap) {
                        pagedScreenStep = 75;
                        String message = GameConfig.hints[3];
                        dialogBox.start(message, font.stringWidth(message) + 90, 131078);
                        return false;
                    }
                    gameState.experience = row[0] * 10;
                    checkLevelUp(0);
                }
                String message = GameConfig.hints[4];
                dialogBox.start(message, font.stringWidth(message) + 90, 131078);
                pagedScreenStep = 75;
                break;
            }
            case 75: {
                dialogBox.updateState();
                if ((dialogBox.boxState & 0x1000000) == 0) break;
                pagedScreenStep = 76;
                break;
            }
            case 76: {
                // The page and scroll position are restored after loadGoldShopTab, so the list stays
                // where it was after a purchase.
                int page = currentPage;
                int scroll = scrollY;
                loadGoldShopTab(goldShopTab);
                currentPage = page;
                scrollY = scroll;
                pagedScreenStep = 0;
                break;
            }
            // Both steps pass through one frame before the screen is left in step 100.
            case 45:
            case 80: {
                pagedScreenStep = 100;
                break;
            }
            case 100: {
                refreshConnection(1);
                zoom = 1.0f;
                pressScale = 1.0f;
                releaseImages(false);
                splashFinished = true;
                // This is the only path that returns true.
                return true;
            }
            case 60: {
                // This is the default next step. Item 203 redirects to the level-up step
                // instead.
                pagedScreenStep = 76;
                int itemId = goldShopItemIds[goldShopTab][goldShopSlot];
                if (itemId >= 1 && itemId <= 4) {
                    wallet.addGold(goldPackAmounts[itemId - 1]);
                    getScore();
                    break;
                }
                if (itemId == 301 || itemId == 302) {
                    wallet.addItem(210, 1);
                    if (itemId == 301) {
                        setBit(213);
                        setBit(214);
                        setBit(215);
                        setBit(218);
                        setBit(219);
                        break;
                    }
                    setBit(212);
                    setBit(216);
                    setBit(217);
                    break;
                }
                if (itemId == 201) {
                    byte extra = gameState.soldiers;
                    // Owned plus equipped count is capped at 999. At 950, only 49 are added.
                    int count = wallet.getCount(201) + extra;
                    if (count >= 999) break;
                    int amount = count + 99 > 999 ? 999 - count : 99;
                    wallet.addItem(201, amount);
                    break;
                }
                if (itemId == 202) {
                    wallet.addItem(202, 5);
                    break;
                }
                if (itemId == 203) {
                    pagedScreenStep = 70;
                    break;
                }
                if (itemId == 204 || itemId == 205) break;
                if (itemId == 206) {
                    wallet.addItem(206, 20);
                    ObjectData leader = gameState.player;
                    leader.hp = leader.maxHp;
                    leader.buffFlags |= 0x20;
                    break;
                }
                if (itemId == 207) {
                    wallet.addItem(211, 1);
                    break;
                }
                if (itemId != 208) break;
                levelCap = 100;
                break;
            }
            case 50: {
                pagedScreenStep = 80;
                break;
            }
        }
        return false;
    }

    /**
     * Builds the item list for one category and returns how many entries are shown. candidateCount
     * keeps the number of records read, including entries that were skipped.
     */
    public final int buildItemList(int categoryOffset) {
        int i;
        int[][] records = new int[99][3];
        int ownedBit1 = 0;
        int ownedBit2 = 0;
        int ownedBit20 = 0;
        int ownedBit8 = 0;
        // Owned entries are counted per category. The flag bits are tested in the same priority
        // order as the limit check below.
        for (i = 0; i < gameState.itemCount; ++i) {
            if ((gameState.inventory[i][1] & 1) != 0) {
                ++ownedBit1;
                continue;
            }
            if ((gameState.inventory[i][1] & 8) != 0) {
                ++ownedBit8;
                continue;
            }
            if ((gameState.inventory[i][1] & 2) != 0) {
                ++ownedBit2;
                continue;
            }
            if ((gameState.inventory[i][1] & 0x20) == 0) continue;
            ++ownedBit20;
        }
        byte[] data = gameData.bytes;
        i = 0;
        if (data != null && records != null) {
            // The start offset of the record list is read from a table of shorts at
            // categoryOffset*2.
            int index = InputState.unsigned(InputState.readShort(categoryOffset << 1, data));
            boolean cont = true;
            while (cont) {
                // Each record is 11 bytes: marker 1, an int id, an int value and a type byte.
                // Short.MAX_VALUE ends the list. The list must not exceed 99 records.
                short marker = InputState.readShort(index, data);
                if (marker != 1) {
                    if (marker != Short.MAX_VALUE) {
                        // an unknown record marker discards the whole list
                        i = 0;
                        break;
                    }
                    cont = false;
                    continue;
                }
                records[i][0] = InputState.readInt(index + 2, data);
                records[i][1] = InputState.readInt(index + 6, data);
                records[i][2] = data[index + 10];
                ++i;
                index += 11;
            }
        }
        candidateCount = i;
        int shown = 0;
        for (i = 0; i < candidateCount; ++i) {
            itemIds[shown] = records[i][0];
            // Type 2 takes its count from the record and is flagged 4. Type 1 gets count 1 and
            // flag 2. Any other type is priced from itemTable.
            if (records[i][2] != 2) {
                if (records[i][2] != 1) {
                    itemPrices[shown] = GameConfig.itemTable[itemIds[shown]][2];
                    itemFlags[shown] = 0;
                    for (int j = 0; j < gameState.itemCount; ++j) {
                        if (itemIds[shown] != gameState.inventory[j][0]) continue;
                        itemFlags[shown] = 1;
                        break;
                    }
                    // A category that already holds 10 or more entries is marked with flag 1, the
                    // same as an owned item.
                    if ((GameConfig.itemTable[itemIds[shown]][0] & 1) != 0 ? ownedBit1 >= 10 : ((GameConfig.itemTable[itemIds[shown]][0] & 8) != 0 ? ownedBit8 >= 10 : ((GameConfig.itemTable[itemIds[shown]][0] & 2) != 0 ? ownedBit2 >= 10 : (GameConfig.itemTable[itemIds[shown]][0] & 0x20) != 0 && ownedBit20 >= 10))) {
                        itemFlags[shown] = itemFlags[shown] | 1;
                    }
                    // Flag 8 marks an entry priced above the current score. It is still listed.
                    if (getScore() < itemPrices[shown]) {
                        itemFlags[shown] = itemFlags[shown] | 8;
                    }
                    // entries of a full category are not listed
                    if ((itemFlags[shown] & 1) != 0) {
                        // A skipped entry does not advance shown, so the next entry overwrites its
                        // slot.
                        continue;
                    }
                } else {
                    itemPrices[shown] = 1;
                    itemFlags[shown] = 2;
                }
            } else {
                itemPrices[shown] = records[i][1];
                itemFlags[shown] = 4;
            }
            ++shown;
        }
        return shown;
    }

    public final void setupTouchRegions() {
        loaded = false;
        ButtonSpec btnSpec = new ButtonSpec();
        keyState.clearButtons();
        btnSpec.reset();
        // The full-screen region with key 16 is added first. The back button, key 10, is a 60×80
        // box near the top-right corner.
        btnSpec.flags = -2146435072;
        btnSpec.id = 16;
        btnSpec.x = Canvas.width / 2;
        btnSpec.y = Canvas.height / 2;
        btnSpec.width = Canvas.width;
        btnSpec.height = Canvas.height;
        keyState.addButton(btnSpec);
        btnSpec.flags = -2146435072;
        btnSpec.id = 10;
        btnSpec.x = Canvas.width - 39;
        btnSpec.y = 25;
        btnSpec.width = 60;
        btnSpec.height = 80;
        keyState.addButton(btnSpec);
    }

    public final void drawGoldShop() {
        // Nothing is drawn once the screen is being left.
        if (pagedScreenStep == 100) return;
        canvas.drawImage(SpriteCache.loadSprite(336, true), 0, 0);
        int offsetY = Canvas.height - 64;
        drawIcon(50, offsetY + 25);
        offsetY += 28;
        drawGoldSign(143, offsetY);
        drawNumberCentered(140, offsetY, getScore(), 9, 2);
        int[] tabSprites = {217, 219, 215};
        for (int i = 0; i < 3; ++i) {
            int spriteOffset;
            if (goldShopTab == i) {
                canvas.scale(zoom, zoom);
                spriteOffset = 1;
            } else {
                spriteOffset = 0;
            }
            // The selected tab uses the next sprite frame and the zoom scale. Setting flags to 0
            // clears that scale before the next draw.
            canvas.drawImage(SpriteCache.loadSprite(tabSprites[i] + 2048 + spriteOffset, true), i * 80 + 223, 34);
            canvas.flags = 0;
        }
        // One extra page is drawn so that a page partly scrolled into view also appears.
        int pagesDrawn = pageCount + 1;
        // Pages are laid out 480 pixels apart here. A negative scrollY gives a negative offset,
        // which shifts the items right during overscroll.
        int pageIndex = scrollY / 480;
        int scrollOffset = scrollY % 480;
        int[] columnShift = {0, 0, 0};
        // With only one or two items, the columns are shifted so that they sit nearer the centre.
        if (itemTotal == 2) {
            columnShift[0] = 57;
            columnShift[1] = 100;
        } else if (itemTotal == 1) {
            columnShift[0] = 100;
        }
        int pageX = 0;
        for (int page = 0; page < pagesDrawn; ++page) {
            boolean done = false;
            for (int column = 0; column < 3; ++column) {
                int index = (page + pageIndex) * 3 + column;
                if (index >= itemTotal) {
                    done = true;
                    break;
                }
                Image sprite = SpriteCache.loadSprite(openTabSprites[index] + 256, true);
                if (openTabUnavailable[index] == 1) {
                    canvas.setTint(0xFF, 120, 120, 120);
                } else if (goldShopPressedKey - 3 == column) {
                    canvas.scale(pressScale, pressScale);
                }
                int x = column * 158 + (pageX - scrollOffset + 16 + columnShift[column]);
                canvas.drawImage(sprite, x, 95);
                x += 90;
                int price = (int) openTabPrices[index];
                if (price > 0) {
                    String priceText = "Gold " + price;
                    smallFont.drawString(priceText, x - smallFont.stringWidth(priceText) + 20, 226, 0xFF0000, 0xFFFFFF);
                } else {
                    if (adCooldownTimer > 0) {
                        // For example, adCooldownTimer 45 shows "Wait 2 sec". The value is rounded up
                        // to whole seconds.
                        String waitText = " Wait " + (adCooldownTimer / 30 + 1) + " sec";
                        smallFont.drawString(waitText, x - smallFont.stringWidth(waitText), 106, 65280, 0xFFFFFF);
                    }
                    x -= 25;
                    switch (Settings.language) {
                        case 0: {
                            smallFont.drawString("Free(After ads)", x - smallFont.stringWidth("Free(After ads)") / 2, 226, 0xFF0000, 0xFFFFFF);
                            break;
                        }
                        case 1: {
                            smallFont.drawString("\u514d\u8cbb(After ads)", x - smallFont.stringWidth("\u514d\u8cbb(After ads)") / 2, 226, 0xFF0000, 0xFFFFFF);
                            break;
                        }
                        case 2: {
                            smallFont.drawString("\u514d\u8cbb(After ads)", x - smallFont.stringWidth("\u514d\u8cbb(After ads)") / 2, 226, 0xFF0000, 0xFFFFFF);
                            break;
                        }
                        case 4: {
                            smallFont.drawString("\u7121\u6599(After ads)", x - smallFont.stringWidth("\u7121\u6599(After ads)") / 2, 226, 0xFF0000, 0xFFFFFF);
                            break;
                        }
                        default: {
                            smallFont.drawString("Free(After ads)", x - smallFont.stringWidth("Free(After ads)") / 2, 226, 0xFF0000, 0xFFFFFF);
                        }
                    }
                }
                canvas.flags = 0;
            }
            if (done) break;
            pageX += 480;
        }
        // The page dots are 8 pixels apart and centred. For example, with width 480 and 4 pages,
        // they start at x 232.
        int dotsX = (Canvas.width - pageCount * 8) / 2 + 8;
        Image dot = SpriteCache.loadSprite(2270, true);
        Image currentDot = SpriteCache.loadSprite(2271, true);
        if (pageCount > 1) {
            for (int i = 0; i < pageCount; ++i) {
                if (currentPage == i) {
                    canvas.drawImage(currentDot, i * 8 + dotsX, 292);
                    continue;
                }
                canvas.drawImage(dot, i * 8 + dotsX, 292);
            }
        }
        Image backButton = SpriteCache.loadSprite(61, true);
        if (goldShopPressedKey == 9) {
            canvas.scale(pressScale, pressScale);
        }
        canvas.drawImage(backButton, Canvas.width - 45 - 20, Canvas.height - 40);
        canvas.flags = 0;
        dialogBox.render();
    }

    public String descriptionText;
    public String labelText;
    public boolean savedMusicEnabled;
    public int savedLanguage;
    public int settingsTrack;
    public boolean hasSave;
    public boolean menuPressed;
    public int pauseTrack;
    public float menuZoom;
    public int cursorRow;
    public int labelWidth;
    public int labelScroll;

    public final void drawLabel(int x, int y, int width) {
        int textWidth = this.labelWidth;
        // Text wider than the screen scrolls, restarting once it has fully passed.
        if (textWidth > Canvas.width) {
            if (--this.labelScrollDelay <= 0) {
                this.labelScroll -= 2;
                if (this.labelScroll < -textWidth) {
                    this.labelScroll = 12;
                    this.labelScrollDelay = 15;
                }
            }
        }
        int textY = y + 6;
        int[] labelColors = parseColorIndex(this.labelText);
        int[] nameColors = parseColorIndex(this.descriptionText);
        int offsetY = 0;
        // A nonzero text mode draws the whole message 4 pixels higher.
        if (Settings.language != 0) {
            offsetY = -4;
        }
        // The label is indented 14 pixels only when a name follows. descriptionText must not be null
        // here.
        if (this.descriptionText.length() > 0) {
            this.smallFont.drawString(stripMarkerPrefix(this.labelText), x + 14, offsetY + textY, labelColors[0], labelColors[1]);
        } else {
            this.smallFont.drawString(stripMarkerPrefix(this.labelText), x, offsetY + textY, labelColors[0], labelColors[1]);
        }
        // layout reads the static DialogBox.messageFont, so it has to be set before the box is sized. It
        // is put back to font at the end so that other dialog drawing keeps that font.
        DialogBox.messageFont = this.smallFont;
        DialogBox dialogBox = fallbackStrings;
        String text = stripMarkerPrefix(this.descriptionText);
        int nameX = x + 14;
        int height = this.font.lineHeight * 6;
        int color = nameColors[0];
        if (text != null) {
            dialogBox.boxText = text;
            dialogBox.textColor = color;
            dialogBox.typedEnd = 0;
            // Size in 18-pixel cells, rounded up.
            int wholeColumns = dialogBox.shownColumns = width / 18;
            if (width % 18 != 0) {
                dialogBox.shownColumns = wholeColumns + 1;
            }
            // The height is 6 lines of font's line height. A 16-pixel line gives 96, which is 5
            // rows with a remainder, so 6 rows.
            int wholeRows = dialogBox.frameRows = height / 18;
            if (height % 18 != 0) {
                dialogBox.frameRows = wholeRows + 1;
            }
            int columns = dialogBox.shownColumns;
            dialogBox.boxX = nameX;
            dialogBox.boxY = textY;
            dialogBox.shownColumns = columns;
            dialogBox.redrawStart = 0;
            dialogBox.marginY = 15;
            dialogBox.frameColumns = columns;
            // Width and height are stored as shorts, so values beyond 32767 wrap.
            dialogBox.frameWidth = (short) width;
            dialogBox.frameHeight = (short) height;
            dialogBox.lineSpacing = DialogBox.messageFont.lineHeight + 1;
            dialogBox.boxState = 133888;
            dialogBox.render();
        }
        DialogBox.messageFont = this.font;
    }

    public final void enterState(int mode, boolean title) {
        this.menuPressed = false;
        this.controlMode = 2;
        this.dragging = true;
        this.titleMode = title;
        // Menu counters are reset on every call, including the state-8 path that only sets phase
        // 9999.
        menuIndex = 0;
        menuTimeout = 10;
        menuCount = 10;
        if (mode == 8) {
            this.phase = 9999;
            return;
        }
        this.menuActive = true;
        if (title) {
            releaseImages(false);
            stateCounters[2] = 0;
            stateCounters[1] = 0;
            stateCounters[0] = 0;
            addTitleMenuButtons();
            soundPlayer.play(0, true, false);
            gameState.pendingEvent = null;
            this.phase = 0;
            menuIndex = 0;
            this.hasSave = false;
            // When a save exists, the menu cursor starts on the second entry.
            if (loadGame() > 0) {
                this.hasSave = true;
                menuIndex = 1;
            }
            this.menuZoom = 1.0f;
            fontSize = 7;
            this.bonusLocked = false;
            return;
        }
        // The loader thread starts only when the ad session is enabled.
        if (this.session.ready) {
            new LoaderThread(this.session).start();
        }
        addPauseMenuButtons();
        this.menuZoom = 1.0f;
        this.gameFrozen = true;
        this.dragging = false;
        this.phase = 20;
        // The current track is recorded before the sound effect plays.
        this.pauseTrack = soundPlayer.currentTrack;
        // When reducedMenu is set, the sound is skipped and font size 4 is used instead of 5.
        if (this.reducedMenu) {
            fontSize = 4;
            return;
        }
        soundPlayer.play(34, false);
        fontSize = 5;
    }

    public final void drawAmbientEffects() {
        int effects = this.ambientFlags;
        int index = 0;
        // ambientFlags bits are tested in the order 1, 2, 8, 4. Only the first set bit draws an
        // effect each frame.
        if ((effects & 1) != 0) {
            // The emitter is reconfigured only on even frames. update still runs every frame.
            if ((frameCounter & 1) == 0) {
                ambientParticles.emit(0, -30, 8);
                ambientParticles.setDelay(2);
                ambientParticles.scatter(-100, Canvas.width, -10, 10);
                ambientParticles.setAngleRange(160, 160, false);
                ambientParticles.setLifetime(3, 10);
                ambientParticles.setSpeed(50, 55);
            }
            ambientParticles.update();
            while (index < ambientParticles.count) {
                ParticleSystem.Particle particle = ambientParticles.particles[index];
                if (particle.delay <= 0) {
                    // Stages 0 to 2 map to sprites 2083 down to 2081. Stage 3 and above stays on
                    // 2080.
                    Image sprite = particle.lifetime < 3 ? SpriteCache.loadSprite((2 - particle.lifetime) + 2081, true) : SpriteCache.loadSprite(2080, true);
                    canvas.drawImage(sprite, particle.x, particle.y);
                }
                index++;
            }
        } else if ((effects & 2) != 0) {
            if ((frameCounter & 1) == 0) {
                ambientParticles.emit(0, -30, 8);
                ambientParticles.setDelay(2);
                ambientParticles.scatter(0, Canvas.width + 240, -10, 10);
                ambientParticles.setAngleRange(224, 226, false);
                ambientParticles.setLifetime(15, 25);
                ambientParticles.setSpeed(50, 55);
            }
            ambientParticles.update();
            while (index < ambientParticles.count) {
                ParticleSystem.Particle particle = ambientParticles.particles[index];
                if (particle.delay <= 0) {
                    Image sprite;
                    // Before stage 10, particles are frozen in place by zeroing their speed and
                    // acceleration.
                    if (particle.lifetime < 10) {
                        particle.velocityX = 0;
                        particle.gravity = 0;
                        particle.velocityY = 0;
                        sprite = SpriteCache.loadSprite(2132, true);
                    } else {
                        sprite = SpriteCache.loadSprite(2131, true);
                    }
                    canvas.drawImage(sprite, particle.x + 209, particle.y - 218);
                }
                index++;
            }
        } else if ((effects & 8) != 0) {
            int spawnWidth = camera.pixelWidth + 480;
            // New particles spawn every half-screen-width frames. For example, a width of 800
            // spawns every 400 frames.
            if (frameCounter % (Canvas.width / 2) == 0) {
                emitAmbientParticles(spawnWidth);
            }
            ambientParticles.update();
            // Screen position is world position minus the map offset.
            int shiftX = -camera.offsetX;
            int shiftY = -camera.offsetY;
            int k = 0;
            while (true) {
                if (k >= ambientParticles.count) {
                    return;
                }
                ParticleSystem.Particle particle = ambientParticles.particles[k];
                if (particle.delay <= 0) {
                    int worldX = particle.x;
                    int screenX = worldX + shiftX;
                    int screenY = particle.y + shiftY;
                    // The stage test uses the world x, not the screen x.
                    if (worldX < -480) {
                        particle.lifetime = 1;
                    }
                    // Only particles with a screen x from -480 to 960 are drawn.
                    if (screenX >= -480 && screenX <= 960) {
                        Image sprite = SpriteCache.loadSprite(particle.spriteId, true);
                        // The blend mode is reset to 0 after each draw, so later canvas drawing is
                        // unaffected.
                        canvas.flags = 4096;
                        canvas.scale(2.0f, 2.0f, screenX, screenY);
                        canvas.drawImage(sprite, screenX, screenY);
                        canvas.flags = 0;
                    }
                }
                k++;
            }
        } else if ((effects & 4) != 0) {
            if ((frameCounter & 1) == 0) {
                ambientParticles.emit(0, -30, 8);
                ambientParticles.setDelay(2);
                ambientParticles.scatter(-200, Canvas.width + 100, -10, 10);
                ambientParticles.setAngleRange(224, 226, false);
                ambientParticles.setLifetime(15, 25);
                ambientParticles.setSpeed(50, 55);
            }
            ambientParticles.update();
            while (index < ambientParticles.count) {
                ParticleSystem.Particle particle = ambientParticles.particles[index];
                if (particle.delay <= 0) {
                    int stage = particle.lifetime;
                    if (stage < 13) {
                        particle.velocityX = 0;
                        particle.gravity = 0;
                        particle.velocityY = 0;
                        // Before stage 13, the sprite cycles through six frames, 2140 to 2145.
                        // Stage 13 shows 2139 once. Later stages cycle 2133 to 2138 without the
                        // 115-pixel drop.
                        Image sprite = SpriteCache.loadSprite((gameState.animFrame % 6) + 2140, true);
                        canvas.drawImage(sprite, particle.x + 209, (particle.y + 115) - 218);
                    } else if (stage == 13) {
                        particle.velocityX = 0;
                        particle.gravity = 0;
                        particle.velocityY = 0;
                        Image sprite = SpriteCache.loadSprite(2139, true);
                        canvas.drawImage(sprite, particle.x + 209, (particle.y + 115) - 218);
                    } else {
                        Image sprite = SpriteCache.loadSprite((gameState.animFrame % 6) + 2133, true);
                        canvas.drawImage(sprite, particle.x + 209, particle.y - 218);
                    }
                }
                index++;
            }
        }
    }

    public final void openSettings() {
        this.menuPressed = false;
        this.buttonScales[1] = 1.0f;
        this.buttonScales[0] = 1.0f;
        this.scrollY = 0;
        this.settingsTrack = soundPlayer.currentTrack;
        this.savedMusicEnabled = musicEnabled;
        this.savedLanguage = Settings.language;
        SpExSangoSP.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int volumeStep = 231 / SpExSangoSP.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public final void slideStatusBar(int mode) {
        // Mode 8 clears playControlsActive and sets the bar to 80. Every other mode sets playControlsActive and
        // activated and empties the bar.
        if (mode == 8) {
            this.playControlsActive = false;
            this.statusBarState = 80;
            return;
        }
        this.playControlsActive = true;
        this.statusBarActive = true;
        this.statusBarState = 0;
    }

    public final int canMove(ObjectData obj, int dx, int dy) {
        // Move flag 512 lets the object pass without any map check.
        if ((obj.flags & 512) != 0) {
            return 1;
        }
        // Objects with this type flag are tested at baseY, so the vertical step dy is ignored
        // for them. Any positive layerTileAt result blocks the move.
        if ((obj.statusFlags & 268435456) != 0) {
            if (layerTileAt(obj.x + dx, obj.baseY) > 0) {
                return 0;
            }
        } else if (layerTileAt(obj.x + dx, obj.y + dy) > 0) {
            return 0;
        }
        return 1;
    }

    public final void applyAction(ObjectData obj, int action) {
        // Bit 131072 guards against re-entry. Once set, later calls return at once until something
        // else clears it.
        int flags = obj.flags;
        if ((131072 & flags) != 0) {
            return;
        }
        int guarded = flags | 131072;
        obj.flags = guarded;
        if ((guarded & 1) != 0) {
            if (action == 12) {
                int combo = obj.comboCount;
                if (combo >= 5) {
                    return;
                }
                ActorState sprite = obj.sprite;
                // The animation is the combo step times 2, plus 16, plus the facing bit. For
                // example, comboCount 2 facing 1 gives 21. Five or more combo steps stop here with
                // the guard bit already set.
                sprite.frame = (combo * 2) + 16 + (obj.direction & 1);
                ScriptPlayer.execute(sprite, obj);
            } else if (action == 30) {
                ActorState sprite = obj.sprite;
                sprite.frame = (obj.direction & 1) + 16;
                ScriptPlayer.execute(sprite, obj);
            } else if (action == 80) {
                ActorState sprite = obj.sprite;
                sprite.frame = (obj.direction & 1) + 28;
                sprite.flags &= ~0x21;
                obj.flags = guarded | 1073741824;
                this.blockTimer = 99;
                obj.state = 81;
                this.cursorRow = -80;
                this.waitFrames = 2;
                ScriptPlayer.execute(sprite, obj);
            }
            // Whatever the branch above stored, state ends up equal to action.
            obj.state = action;
            return;
        }
        // An attackIndex of zero means no skill is pending. A new one is drawn from randomInt and
        // kept one above its real slot, so that zero stays free to mean none.
        if (obj.attackIndex == 0) {
            obj.attackIndex = randomInt(obj.attackCount) + 1;
        }
        int index = obj.attackIndex - 1;
        obj.attackIndex = index;
        // An index past attackCount wraps to slot 0. A negative index sets state 100 instead of a
        // skill.
        if (index >= obj.attackCount) {
            obj.attackIndex = 0;
        }
        int slot = obj.attackIndex;
        if (slot < 0) {
            obj.state = 100;
            return;
        }
        obj.sprite.frame = (slot * 2) + 16 + (obj.direction & 1);
        // Byte 0 of a skill row is its type, mapped to a state code below. Types outside 3 to 14
        // fall through to the checks after the chain.
        byte type = obj.attackData[slot][0];
        if (type == 3) {
            obj.state = 25;
            return;
        }
        if (type == 4) {
            obj.state = 20;
            return;
        }
        if (type == 5) {
            obj.state = 30;
            return;
        }
        if (type == 6) {
            obj.state = 40;
            return;
        }
        if (type == 7) {
            obj.state = 50;
            return;
        }
        if (type == 8) {
            obj.state = 60;
            return;
        }
        if (type == 9) {
            obj.state = 11;
            return;
        }
        if (type == 10) {
            obj.state = 65;
            return;
        }
        if (type == 10) {
            obj.state = 65;
            return;
        }
        if (type == 11) {
            obj.state = 70;
            return;
        }
        if (type == 12) {
            obj.state = 71;
            return;
        }
        if (type == 13) {
            obj.state = 72;
            return;
        }
        if (type == 14) {
            obj.state = 76;
            return;
        }
        if ((obj.flags & 2) != 0) {
            ObjectData player = gameState.player;
            int x = obj.x;
            int left = obj.boxLeft + x;
            int right = x + obj.boxRight;
            int y = obj.y;
            // With status bit 2 set, the hit box is grown by 16 pixels on every side. If the
            // player lies outside it, another skill is drawn from slots 1 and up, never slot 0.
            if (!overlapsRect(left - 16, (obj.boxTop + y) - 16, right + 16, y + obj.boxBottom + 16, player)) {
                byte count = obj.attackCount;
                if (count > 1) {
                    int other = randomInt(count - 1) + 1;
                    obj.attackIndex = other;
                    obj.sprite.frame = (other * 2) + 16 + (1 & obj.direction);
                    byte otherType = obj.attackData[other][0];
                    if (otherType == 3) {
                        obj.state = 25;
                        return;
                    }
                    if (otherType == 4) {
                        obj.state = 20;
                        return;
                    }
                    if (otherType == 5) {
                        obj.state = 30;
                        return;
                    }
                    if (otherType == 6) {
                        obj.state = 40;
                        return;
                    }
                    if (otherType == 7) {
                        obj.state = 50;
                        return;
                    }
                    if (otherType == 8) {
                        obj.state = 60;
                        return;
                    }
                    if (otherType == 9) {
                        obj.state = 11;
                        return;
                    }
                    if (otherType == 10) {
                        obj.state = 65;
                        return;
                    }
                    if (otherType == 11) {
                        obj.state = 70;
                        return;
                    }
                    if (otherType == 12) {
                        obj.state = 71;
                        return;
                    }
                    if (otherType == 13) {
                        obj.state = 72;
                        return;
                    }
                    if (otherType == 14) {
                        obj.state = 76;
                        return;
                    }
                }
                obj.state = 100;
                return;
            }
        }
        // The first-chosen skill's type byte also serves as the combo length. comboCount wraps to
        // 0 once it reaches it.
        if (obj.comboCount >= type) {
            obj.comboCount = 0;
        }
        obj.state = 10;
    }

    // Reads the first save slot; returns the stored header value, or 0 when missing or unreadable.
    public final int loadGame() {
        if (this.slots.length <= 0) {
            return 0;
        }
        try {
            if (this.slots[0] == null) {
                this.slots[0] = new GameStateData();
            }
            GameStateData save = this.slots[0];
            byte[] data = new byte[4096];
            // If the file is missing, this returns 0 with slot 0 already allocated but left
            // unfilled.
            if (!InputState.openRecord("save_75sp_0")) {
                return 0;
            }
            InputState.readRecord(4096, data);
            int header = InputState.readInt(0, data);
            save.scenario = InputState.readInt(4, data);
            save.stage = data[8];
            save.area = data[9];
            save.lives = data[10];
            save.soldiers = data[11];
            save.partyLeader = data[12];
            save.morale = data[13];
            save.gold = InputState.readInt(14, data);
            save.statA_low0 = InputState.readInt(18, data);
            save.killCount = InputState.readInt(22, data);
            save.experience = InputState.readInt(26, data);
            // pendingExperience is not stored in the file. It always restarts at 0 after a load.
            save.pendingExperience = 0;
            save.loseCount = InputState.readShort(30, data);
            save.healthLevel = data[32];
            save.mana = InputState.readShort(33, data);
            save.manaLevel = data[35];
            save.power = InputState.readShort(36, data);
            save.clearCount = data[38];
            save.defense = InputState.readShort(39, data);
            save.savedHealth = InputState.readShort(41, data);
            save.savedMaxHealth = InputState.readShort(43, data);
            save.savedEnergy = InputState.readShort(45, data);
            save.savedMaxEnergy = InputState.readShort(47, data);
            save.savedSpeed = data[49];
            save.savedStatusFlags = InputState.readInt(50, data);
            save.savedMagic = InputState.readShort(54, data);
            save.savedMaxMagic = InputState.readShort(56, data);
            save.level = data[58];
            save.savedRideState = data[59];
            save.savedRideType = InputState.readInt(60, data);
            // Records start at byte 64: 99 rows of 4 ints, which is 1584 bytes, so the record
            // count byte sits at offset 1648 and the two flag words at 1649 and 1653.
            int pos = 64;
            for (int row = 0; row < 99; row++) {
                for (int col = 0; col < 4; col++) {
                    save.inventory[row][col] = InputState.readInt(pos, data);
                    pos += 4;
                }
            }
            save.itemCount = data[pos];
            pos += 1;
            save.equipCount = InputState.readInt(pos, data);
            pos += 4;
            save.eventFlags = InputState.readInt(pos, data);
            pos += 4;
            for (int unit = 0; unit < 10; unit++) {
                // Ten unit entries of 8 bytes each are laid out, but only the first eight are
                // read. Entries 8 and 9 are skipped so that the skill table still starts at 1657 +
                // 80 = 1737.
                if (unit >= 8) {
                    pos += 8;
                } else {
                    save.accessorySlots[unit] = InputState.readInt(pos, data);
                    pos += 4;
                    save.accessoryItems[unit] = InputState.readInt(pos, data);
                    pos += 4;
                }
            }
            for (int k = 0; k < 8; k++) {
                save.skillSlots[k] = InputState.readInt(pos, data);
                pos += 4;
                save.skillItems[k] = InputState.readInt(pos, data);
                pos += 4;
            }
            save.equipCursor = InputState.readInt(pos, data);
            pos += 4;
            save.skillCursor = InputState.readInt(pos, data);
            pos += 4;
            // The item arrays are sized by the live gameState, not by the slot. Changing those
            // lengths moves every later offset and makes older saves misread.
            for (int k = 0; k < gameState.playClock.length; k++) {
                save.playClock[k] = data[pos];
                pos++;
            }
            for (int k = 0; k < gameState.history.length; k++) {
                save.history[k] = InputState.readInt(pos, data);
                pos += 4;
            }
            save.statm0 = data[pos];
            pos += 1;
            save.statn0 = InputState.readInt(pos, data);
            pos += 4;
            save.stato0 = InputState.readInt(pos, data);
            pos += 4;
            int k = 0;
            // The unlock flags use bitFlags.length bytes, and reading stops early at the 4096-byte
            // buffer end. The fields after them shift with that length.
            for (; k < bitFlags.length && pos < 4096; pos++, k++) {
                save.buffer[k] = data[pos];
            }
            save.bgmVolume = InputState.readInt(pos, data);
            pos += 4;
            save.accessorySlotCount = data[pos];
            pos += 1;
            save.skillSlotCount = data[pos];
            pos += 1;
            save.maxCombo = InputState.readInt(pos, data);
            pos += 4;
            save.damageCount = InputState.readInt(pos, data);
            pos += 4;
            save.remainingTime = InputState.readInt(pos, data);
            pos += 4;
            // Only a stored value of exactly 1 counts as cleared. Every other byte reads as false.
            if (data[pos] == 1) {
                save.hasProgress = true;
            } else {
                save.hasProgress = false;
            }
            pos += 1;
            save.savedRideStyle = InputState.readInt(pos, data);
            save.savedExtraFlags = InputState.readInt(pos + 4, data);
            // The int at offset 0 is returned as is. enterState treats any value above 0 as a
            // present save.
            return header;
        } catch (Exception unused) {
            return 0;
        }
    }

	public final void drawDialog(String dialogMessage) {
		// Frame width in 18-pixel tiles
		int tiles = font.stringWidth(dialogMessage) / 18 + 2 + 5;
		int dialogX = (Canvas.width - tiles * 18) / 2;
		// 162 is the 9-tile frame height, so the frame is centered vertically.
		int dialogY = (Canvas.height - 162) / 2;
		DialogBox.drawFrameTiles(dialogX, dialogY, tiles, 9, 0, 16);
		font.drawString(dialogMessage, (Canvas.width - font.stringWidth(dialogMessage)) / 2, dialogY + 18, 16777215, 0);

		int buttonX = (Canvas.width - 204) / 2;
		int buttonY = dialogY + 110;

		// Draw "Yes" slot
		Image yesImg = SpriteCache.loadSprite(364, true);
		// The selected slot is scaled by choicePressScale about a pivot 15 pixels in, and the other is
		// tinted grey. canvas.flags is reset after each draw.
		if (selectedChoice == 0) {
			canvas.scale(choicePressScale, choicePressScale, buttonX + 15, buttonY + 15);
			canvas.drawImage(yesImg, buttonX, buttonY);
			canvas.flags = 0;
		} else {
			canvas.setTint(255, 150, 150, 150);
			canvas.drawImage(yesImg, buttonX, buttonY);
			canvas.flags = 0;
		}

		// Draw "No" slot
		Image noImg = SpriteCache.loadSprite(366, true);
		if (selectedChoice == 1) {
			// The "No" slot sits 165 pixels right of and 2 pixels below "Yes".
			buttonX += 165;
			buttonY += 2;
			canvas.scale(choicePressScale, choicePressScale, buttonX + 15, buttonY + 15);
			canvas.drawImage(noImg, buttonX, buttonY);
			canvas.flags = 0;
		} else {
			canvas.setTint(255, 150, 150, 150);
			buttonX += 165;
			buttonY += 2;
			canvas.drawImage(noImg, buttonX, buttonY);
			canvas.flags = 0;
		}
	}

	public final void showAlert(String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setNeutralButton("確定", new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Sounds stop before switching to screen 3 and finishing the activity.
						// Cancelling returns to screen 2 instead.
						AppContext.soundPlayer.stopAll();
						AppContext.this.setScreen(3);
						AppContext.this.app.finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						AppContext.this.setScreen(2);
					}
				})
				.show();
	}

	public final void moveObject(ObjectData obj, int dx, int dy) {
		boolean moveY = true;
		int targetX;
		int targetY;
		// With this flag set, checks use baseY instead of the moved y, and the object test spans
		// the sprite height above targetY.
		if ((obj.statusFlags & 0x10000000) != 0) {
			moveY = false;
			targetY = obj.baseY;
		} else {
			targetY = obj.y + dy;
		}
		targetX = obj.x + dx;
		// Flag 0x200 skips the areas, the map bounds and object collision entirely.
		if ((obj.flags & 0x200) != 0) {
			obj.x = targetX;
			obj.y += dy;
			return;
		}
		if (blockerCount > 0) {
			int checkY = moveY ? obj.y : obj.baseY;
			boolean insideArea = false;
			// Only the first area holding the current position decides, and edges count as
			// outside. If no area holds the current position, insideArea stays false and the move
			// is refused.
			for (int i = 0; i < blockerCount; i++) {
				int left = blockLeft[i];
				int top = blockTop[i];
				int right = blockRight[i];
				int bottom = blockBottom[i];

				// Find the area holding the current position
				if (obj.x > left && checkY > top && obj.x < right && checkY < bottom) {
					if (targetX > left && targetX < right && targetY > top && targetY < bottom) {
						insideArea = true;
					} else {
						// The target has to lie inside some area
						for (int j = 0; j < blockerCount; j++) {
							if (targetX > blockLeft[j] && targetY > blockTop[j]
									&& targetX < blockRight[j] && targetY < blockBottom[j]) {
								insideArea = true;
								break;
							}
						}
					}
					break;
				}
			}

			if (!insideArea) {
				return;
			}
		}
		if ((obj.flags & 0x100003) != 0) {
			TileMap map = camera;
			// Bounds are inclusive, so a target exactly on boundsMaxX is allowed.
			if (targetX < map.boundsMinX
					|| targetX > map.boundsMaxX
					|| targetY < map.boundsMinY
					|| targetY > map.boundsMaxY) {
				return;
			}

			for (int cidx = objectCount - 1; cidx >= 0; cidx--) {
				ObjectData object = objects[cidx];
				// Only objects with 0x100 set and 0x8000 clear can block the move.
				if ((object.flags & 0x100) == 0
						|| (object.flags & 0x8000) != 0) {
					continue;
				}

				if (moveY == false) {
					if (overlapsRect(obj.hitLeft + targetX, targetY - obj.sprite.height,
							obj.hitRight + targetX, targetY, object)) {
						return;
					}
				} else if (overlapsVertically(obj.rangeTop + targetY, obj.bodyBottom + targetY, object)
						&& overlapsRect(obj.hitLeft + targetX, obj.hitTop + targetY,
								obj.hitRight + targetX, obj.hitBottom + targetY, object)) {
					return;
				}
			}
		}

		// Large steps are checked one tile ahead only
		if (moveY == false) {
			if (dx >= 16) {
				targetX = obj.x + 16;
			} else if (dx <= -16) {
				targetX = obj.x - 16;
			}

			// The full dx is applied even though only one tile ahead was probed. For
			// example, a step of 40 checks x+16 but moves 40. y changes by dy whether or
			// not x moves.
			if (layerTileAt(targetX, targetY) == 0) {
				obj.x += dx;
			}
			obj.y += dy;
			return;
		}

		if (dx >= 16) {
			targetX = obj.x + 16;
		} else if (dx <= -16) {
			targetX = obj.x - 16;
		}

		if (dy >= 16) {
			targetY = obj.y + 16;
		} else if (dy <= -16) {
			targetY = obj.y - 16;
		}

		if (layerTileAt(targetX, targetY) <= 0
				&& layerTileAt(targetX, targetY + obj.rangeTop) <= 0) {
			obj.x += dx;
			obj.y += dy;
			return;
		}

		// Blocked horizontally: slide around the corner by half a tile
		if (dy != 0) {
			return;
		}

		int gridX = obj.x;
		int gridY = obj.y;
		if (dx < 0) {
			if (layerTileAt(gridX, gridY - 16 + obj.rangeTop) > 0) {
				if (layerTileAt(gridX, gridY + 16) == 0) {
					obj.y += 8;
				}
			} else {
				gridY -= 8;
				if (layerTileAt(gridX, gridY + obj.rangeTop) == 0) {
					obj.y -= 8;
				}
			}
		} else if (dx > 0) {
			if (layerTileAt(gridX, gridY + 16) > 0) {
				if (layerTileAt(gridX, gridY - 16) == 0) {
					obj.y -= 8;
				}
			} else {
				gridY += 8;
				if (layerTileAt(gridX, gridY) == 0) {
					obj.y += 8;
				}
			}
		}
	}

    public EffectState splashEffect;
    public ObjectData actor;
    public int[] counters;

    public final void drawCurrentScreen() {
        // Paused frames skip everything below, including music drawing and the play-time clock.
        if (paused) return;
        if (splashFinished) {
            // While menuActive is set, drawMenuScreen runs exactly once per frame. With titleMode it replaces
            // the state screen here and the overlays below still draw. Without titleMode the
            // state screen draws and drawMenuScreen replaces the overlays.
            if (menuActive && titleMode) {
                drawMenuScreen();
            } else {
                // State 100 picks its screen by townMenuState: 20 draws panels, 35 the item list, 40
                // the main screen, and any other value below 80 the menu with clouds. At 80 or
                // above this state draws nothing here.
                if (sceneState == 100) {
                    if (townMenuState < 80) {
                        if (townMenuState == 20) {
                            drawEquipMenu();
                        } else if (townMenuState == 35) {
                            // With no active actor, this screen draws nothing.
                            if (gameState.player != null) {
                                // itemShopStep below 10 draws nothing for this screen, and 50 shows
                                // the main screen instead of the list.
                                if (itemShopStep >= 10) {
                                    if (itemShopStep == 50) {
                                        drawGoldShop();
                                    } else {
                                        drawBackground();
                                        int tabY;
                                        int baseFrame;
                                        int[] tabFrames = {90, 95, 85};
                                        int bob = frameCounter % 4;

                                        for (int i = 0; i < 3; i++) {
                                            // Tabs sit at y 63, 143 and 223. The selected one
                                            // steps through the 4 frames after its base with
                                            // frameCounter % 4.
                                            tabY = i * 80
                                                    + 63;
                                            baseFrame = tabFrames[i];
                                            if (selectedIndex == i) {
                                                SpriteCache.drawChrTinted(2, baseFrame + 1 + bob, 11, tabY, 0);
                                            } else {
                                                SpriteCache.drawChrTinted(2, baseFrame, 11, tabY, 0);
                                            }
                                        }

                                        drawHeroPanel(68, false);

                                        Image sprite;
                                        if (selectedIndex != 2) {
                                            sprite = SpriteCache.loadSprite(376, true);
                                            canvas.drawImage(sprite, 153, 11);
                                            AppContext.drawTileRow(162, 36, 23);
                                            // This branch runs only when selectedIndex is not 2,
                                            // so the index here must be 0 or 1 or the array access
                                            // throws.
                                            SpriteCache.drawChrTinted(2, new int[]{105, 106}[selectedIndex], 269, 13, 0);
                                            // Page count rounds up in pages of 8, so 17 items give
                                            // 3. It matches the row paging below only while
                                            // columns is 8.
                                            int pageTotal = (this.itemTotal / 8) + (this.itemTotal % 8 > 0 ? 1 : 0);
                                            if (this.itemTotal > 0) {

                                                drawNumberCentered(413, 21, itemShopPage + 1, 1, 2);
                                                drawNumber(415, 19, 13, 9, 4);
                                                drawNumberCentered(440, 21, pageTotal, 1, 2);
                                            }
                                            if (selectedIndex == 0) {
                                                drawText(110, 10, GameConfig.labels[3]);
                                            } else {
                                                drawText(110, 10, GameConfig.labels[4]);
                                            }
                                            // Slots shown per page are min(itemTotal, columns).
                                            int slotsShown = this.itemTotal > itemShopPageSize ? itemShopPageSize : itemTotal;
                                            for (int i = 0, py, px; i < slotsShown; i++) {
                                                // With columns 8, itemShopPage 2 and 19 items, indexes
                                                // 16 to 18 draw and the loop breaks at i = 3. A
                                                // partly filled last page therefore ends early.
                                                int index = itemShopPage * itemShopPageSize + i;
                                                if (index > itemTotal - 1) {
                                                    break;
                                                }
                                                int id = itemIds[index];
                                                // Ids of 0 or less are empty slots. They are skipped
                                                // but keep their grid cell, because the position
                                                // comes from i.
                                                if (id <= 0) {
                                                    continue;
                                                }
                                                // The grid is 4 slots per row in 72 by 75 cells, so
                                                // i = 5 lands at (239, 131).
                                                px = (i % 4) * 72 + 167;
                                                py = (i / 4) * 75 + 56;
                                                // The highlighted slot is scaled by 1.2 about the
                                                // cell centre (px + 36, py + 36).
                                                if (itemShopCursor == index) {
                                                    canvas.scale(1.2f, 1.2f, px + 36,
                                                            py + 36);
                                                }
                                                sprite = SpriteCache.loadSprite(359, true);
                                                canvas.drawImage(sprite, px, py);

                                                px += 23;
                                                py += 11;
                                                // Bits 0 and 3 of the flags pick the tinted draw.
                                                // Both branches draw the same character and differ
                                                // only by the preceding setTint.
                                                if ((this.itemFlags[index] & 9) != 0) {
                                                    canvas.setTint(255, 150, 150, 150);
                                                    SpriteCache.drawChrTinted(GameConfig.itemTable[id][3] + 5,
                                                            GameConfig.itemTable[id][4], px, py, 0);
                                                } else {
                                                    SpriteCache.drawChrTinted(GameConfig.itemTable[id][3] + 5,
                                                            GameConfig.itemTable[id][4], px, py, 0);
                                                }
                                                px += 24;
                                                py += 26;
                                                drawNumberCentered(px, py,
                                                        itemPrices[index], 1, 2);
                                                drawGoldSign(px + 2, py - 2);
                                                // Every setTint and scale in this method
                                                // is followed by this reset, so a tint or scale does
                                                // not carry into the next draw.
                                                canvas.flags = 0;
                                            }
                                            sprite = SpriteCache.loadSprite(377, true);
                                            canvas.drawImage(sprite, 153, 214);
                                            if (this.itemTotal > 0) {
                                                // itemShopCursor indexes itemIds directly, so it must
                                                // stay below itemTotal. This draw is guarded only
                                                // by the list being non-empty.
                                                int selectedId = this.itemIds[this.itemShopCursor];
                                                SpriteCache.drawChrTinted(
                                                        GameConfig.itemTable[selectedId][8],
                                                        GameConfig.itemTable[selectedId][9], 170, 193,
                                                        0);
                                                if (Settings.language == 0) {
                                                    drawLabel(153, 218, 266);
                                                } else {
                                                    drawLabel(153, 226, 266);
                                                }
                                            }
                                            // Scroll arrows appear only with 8 or more items.
                                            if (this.itemTotal >= 8) {
                                                bob = (frameCounter & 2) >> 1;
                                                sprite = SpriteCache.loadSprite(362, true);
                                                // (itemTotal - 1) / columns is the last row index,
                                                // for example 2 for 17 items in rows of 8. The down
                                                // arrow shows while a later row exists, and holding
                                                // key 53 enlarges it.
                                                if (itemShopPage < (itemTotal - 1) / itemShopPageSize) {
                                                    if (keyState.held(53)) {
                                                        canvas.drawScaled(sprite, 439, bob + 215, 1.2f, 1.2f);
                                                    } else {
                                                        canvas.drawImage(sprite, 439, bob + 215);
                                                    }
                                                }
                                                sprite = SpriteCache.loadSprite(360, true);
                                                if (itemShopPage > 0) {
                                                    if (keyState.held(52)) {
                                                        // ((bob + 1) & 1) is the opposite of bob, so the up
                                                        // and down arrows bob out of phase.
                                                        canvas.drawScaled(sprite, 439, ((bob + 1) & 1) + 24, 1.2f, 1.2f);
                                                    } else {
                                                        canvas.drawImage(sprite, 439, ((bob + 1) & 1) + 24);
                                                    }
                                                }
                                            }
                                            if (this.itemShopStep >= 30 && this.itemShopStep < 50) {
                                                this.drawChoiceBox(153);
                                            }
                                            if (this.itemShopStep == 60) {
                                                dialogBox.render();
                                            }
                                            if (this.itemShopStep == 70) {
                                                drawDialog(GameConfig.hints[5]);
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (townMenuState == 40) {
                            drawGoldShop();
                        } else {
                            Image sprite = SpriteCache.loadSprite(101, true);
                            canvas.drawRegion(sprite, 0, 0, 480, 320, 0, 0);
                            // clouds drift left and respawn past the right edge
                            for (int k = 0; k < 4; k++) {
                                // A cloud is recycled only once x + 120 is at or past the left
                                // edge. It then gets a new x beyond the right edge, a y offset of
                                // 15 and a speed of at least 1.
                                if (cloudX[k] + 120 <= 0) {
                                    cloudX[k] = Canvas.width +
                                            randomInt(60);
                                    cloudY[k] = randomInt(300) + 15;
                                    cloudSpeed[k] = randomInt(6) + 1;
                                } else
                                    cloudX[k] = cloudX[k] - cloudSpeed[k];
                            }
                            for (int i = 0; i < 4; i++) {
                                sprite = SpriteCache.loadSprite((i & 1) + 97, true);
                                canvas.drawImage(sprite, cloudX[i], cloudY[i]);
                            }
                            float buttonScale;
                            buttonScale = keyState.held(54) ? 1.2f : 1.0f;
                            Image icon = SpriteCache.loadSprite(2269, true);
                            // Sprite 2269 draws only below townMenuState 30. From 30 on, sprite 61
                            // takes the same spot.
                            if (townMenuState < 30)
                                canvas.drawScaled(icon, 40 - icon.getWidth() / 2, 40 - icon.getHeight() / 2, buttonScale, buttonScale);
                            sprite = SpriteCache.loadSprite(106, true);
                            canvas.drawImage(sprite, 73, Canvas.height - 62);
                            SpriteCache.drawChrTinted(61, 2, 84, Canvas.height, 0);
                            int fundsY = Canvas.height - 52;
                            // Region 0 and the other regions use different drawChrOffsetY arguments, and
                            // regions 0 and 4 share one funds layout.
                            if (Settings.language == 0) {
                                BinderHelper.drawChrOffsetY(fundsY, 48, imageBank, 2, 6, 2, 0);

                            } else {
                                BinderHelper.drawChrOffsetY(fundsY, 48, imageBank, 2, 6, 4, 0);

                            }
                            if (Settings.language == 0 || Settings.language == 4) {
                                fundsY += 16;
                                SpriteCache.drawChrTinted(2, 12, 125, fundsY, 0);
                                drawNumberCentered(185, fundsY, gameState.gold, 8, 2);
                            } else {
                                SpriteCache.drawChrTinted(2, 12, 157, fundsY + 14, 0);
                                fundsY += 17;
                                drawNumberCentered(151, fundsY, gameState.gold, 8, 2);
                            }
                            // townMenuState 10 to 23 shows the five-entry menu. Unselected entries are
                            // shifted 18 px right, and each row starts at 29 + i * stageListPitch.
                            if (townMenuState >= 10 && townMenuState <= 23) {
                                int menuX = Canvas.width - 137, rowY, indent, baseFrame, frameOffset;

                                int[][] entries = new int[][]{{1, 0}, {1, 1}, {1, 2}, {1, 56}, {1, 4}};
                                sprite = SpriteCache.loadSprite(102, true);
                                for (int i = 0; i < 5; i++) {
                                    indent = i != townMenuCursor ? 18 : 0;
                                    rowY = 29 + i * this.stageListPitch;
                                    baseFrame = entries[i][1];
                                    // Base frame 56 uses an offset of 1 for its unselected look,
                                    // while the others use 5.
                                    if (baseFrame == 56) {
                                        frameOffset = i != townMenuCursor ? 1 : 0;
                                    } else
                                        frameOffset = i != townMenuCursor ? 5 : 0;
                                    // The character is centred in sprite 102. A 120 px sprite and
                                    // an 80 px character give an offset of 20.
                                    int padX = (sprite.getWidth() - SpriteCache.getChrWidth(entries[i][0], baseFrame + frameOffset)) / 2;
                                    int[] size = new int[2];
                                    SpriteCache.measureChr(entries[i][0], baseFrame + frameOffset, size);
                                    int padY = (sprite.getHeight() - size[1]) / 2;
                                    SpriteCache.drawChrTinted(entries[i][0], baseFrame + frameOffset, indent + menuX + padX, rowY + padY, 0);
                                }
                                int scoreY = Canvas.height - 64;
                                drawIcon(194, scoreY + 25);
                                drawGoldSign(322, scoreY + 28);
                                drawNumberCentered(319, scoreY + 28, getScore(), 9, 2);
                                if (this.townMenuState == 14) {
                                    drawSettingsPanel();
                                } else if (this.townMenuState == 21) {
                                    drawChoiceBox(148);
                                } else if (this.townMenuState == 22 || this.townMenuState == 23) {
                                    String s = GameConfig.labels[0];
                                    int textWidth = font.stringWidth(s);
                                    // The box is measured in 18 px tiles. A text width of 100
                                    // gives 100 / 18 + 4 = 9 tiles, and a line height of 20 gives
                                    // 4 tiles.
                                    int tilesX = textWidth / 18 + 4;
                                    int tilesY = font.lineHeight / 18 + 3;
                                    int boxX = (Canvas.width - tilesX * 18) / 2;
                                    int boxY = (Canvas.height - tilesY * 18) / 2;
                                    DialogBox.drawFrameTiles(boxX, boxY, tilesX, tilesY, 0, 16);
                                    int textX = (Canvas.width - font.stringWidth(s)) / 2;
                                    int textY = (Canvas.height - 20) / 2;
                                    font.drawString(s, textX, textY, Canvas.rgb(253, 250, 5),
                                            Canvas.rgb(0, 0, 0));
                                }
                            } else if (townMenuState >= 30) {
                                sprite = SpriteCache.loadSprite(61, true);
                                buttonScale = keyState.held(16) ? 1.2f : 1.0f;
                                canvas.drawScaled(sprite, 40 - sprite.getWidth() / 2, 40 - sprite.getHeight() / 2, buttonScale, buttonScale);
                                // The list shows townMenuRows entries in a window of visibleRows rows
                                // starting at townMenuScroll, so rowsShown = min(townMenuRows,
                                // visibleRows) rows are drawn.
                                int listX = Canvas.width - 130, rowsShown = this.townMenuRows > this.visibleRows
                                        ? this.visibleRows : this.townMenuRows;
                                for (int i = 0; i < this.townMenuRows; i++) {
                                    if (stageListRows[i][5] == 0) {
                                        sprite = SpriteCache.loadSprite(92, true);
                                    } else {
                                        sprite = SpriteCache.loadSprite(91, true);
                                    }
                                    // Marker y is scaled by 150/100, so 40 becomes 60. Each sprite
                                    // is placed by its bottom-right corner.
                                    canvas.drawImage(sprite, Easing.scaleAdd(stageListRows[i][2], 150, 100, 100) - sprite.getWidth(), stageListRows[i][3] * 150 / 100 - sprite.getHeight());
                                }
                                // selected is the absolute index of the selected row and must be
                                // below townMenuRows to index stageListRows.
                                int selected = this.townMenuCursor + this.townMenuScroll;

                                sprite = SpriteCache.loadSprite(90, true);
                                int cursorX = Easing.scaleAdd(stageListRows[selected][2], 150, 100, 100);
                                // (frameCounter & 4) >> 2 flips every 4 frames, making the cursor
                                // bob by 1 px.
                                canvas.drawImage(sprite, cursorX - sprite.getWidth(), stageListRows[selected][3] * 150 / 100 - sprite.getHeight() - 14 + ((frameCounter & 4) >> 2));
                                for (int i = 0; i < rowsShown; i++) {
                                    int indent = i != townMenuCursor ? 15 : 0;
                                    int rowY = 43 + i * this.stageListPitch;
                                    int labelId = stageListRows[townMenuScroll + i][1];
                                    int chrSet = GameConfig.labelChrTable[labelId][0], baseFrame = GameConfig.labelChrTable[labelId][1];
                                    int frameOffset = 0;
                                    // An entry with [5] of 0 uses frame offset 18 whether selected
                                    // or not. Otherwise unselected rows use 9 and the selected row
                                    // uses 0.
                                    if (stageListRows[townMenuScroll + i][5] == 0) {
                                        frameOffset = 18;
                                    } else {
                                        if (i != townMenuCursor) {
                                            frameOffset = 9;
                                        }
                                    }
                                    // Each label is centred in a 147 by 42 cell.
                                    int padX = (147 - SpriteCache.getChrWidth(chrSet, baseFrame + frameOffset)) / 2;
                                    int[] size = new int[2];
                                    SpriteCache.measureChr(chrSet, baseFrame + frameOffset, size);
                                    int padY = (42 - size[1]) / 2;
                                    SpriteCache.drawChrTinted(chrSet, baseFrame + frameOffset, Layout.position(indent, listX, padX, -18),
                                            rowY + padY - 2, 0);
                                }
                                int arrowX = Canvas.width - 68;
                                int bob = (frameCounter & 4) >> 2;
                                Image arrow = SpriteCache.loadSprite(362, true);
                                // With townMenuRows 9 and visibleRows 5, the down arrow shows while
                                // townMenuScroll is below 4. It also needs at least 5 entries.
                                if (townMenuRows >= 5) {
                                    if (this.townMenuScroll < this.townMenuRows - this.visibleRows) {
                                        boolean pressed = keyState.held(15);
                                        if (pressed) {
                                            canvas.scale(1.2f, 1.2f);
                                            canvas.drawImage(arrow, arrowX, 290 + bob);
                                            canvas.flags = 0;
                                        } else
                                            canvas.drawImage(arrow, arrowX, 290 + bob);
                                    }
                                }
                                arrow = SpriteCache.loadSprite(360, true);
                                if (this.townMenuScroll > 0) {
                                    // The up arrow shows for townMenuScroll from 1 up to townMenuRows -
                                    // visibleRows, and unlike the down arrow it has no minimum entry
                                    // count.
                                    if (this.townMenuScroll <= this.townMenuRows - this.visibleRows) {
                                        if (keyState.held(14)) {
                                            canvas.scale(1.2f, 1.2f);
                                            canvas.drawImage(arrow, arrowX, ((bob + 1) & 1) + 10);
                                            canvas.flags = 0;
                                        } else
                                            canvas.drawImage(arrow, arrowX, ((bob + 1) & 1) + 10);
                                    }
                                }
                                int scoreY = Canvas.height - 64;
                                drawIcon(194, scoreY + 25);
                                drawGoldSign(292, scoreY + 28);
                                drawNumberCentered(289, scoreY + 28, getScore(), 9, 2);

                                // townMenuState 70 overlays a confirm box priced from stageListRows[selected][6].
                                // The button matching confirmIndex draws plain and the other is
                                // greyed.
                                if (this.townMenuState == 70) {
                                    sprite = SpriteCache.loadSprite(369, true);
                                    int panelX = (Canvas.width - sprite.getWidth()) / 2;
                                    int panelY = (Canvas.height - sprite.getHeight()) / 2;
                                    canvas.drawImage(sprite, panelX, panelY);
                                    panelX += 100;
                                    panelY += 77;

                                    if (Settings.language == 0 || Settings.language == 4) {
                                        SpriteCache.drawChrTinted(2, 12, panelX - 26, panelY + 2, 0);
                                        drawNumberCentered(panelX + 24, panelY + 2, stageListRows[townMenuCursor + townMenuScroll][6], 8, 2);
                                    } else {
                                        panelY += 2;
                                        SpriteCache.drawChrTinted(2, 12, panelX + 16, panelY - 1, 0);
                                        drawNumberCentered(panelX, panelY + 1, stageListRows[townMenuCursor + townMenuScroll][6], 8, 2);
                                    }
                                    // The base position is recomputed because panelX and panelY
                                    // were shifted for the price.
                                    panelX = (Canvas.width - sprite.getWidth()) / 2;
                                    panelY = (Canvas.height - sprite.getHeight()) / 2;
                                    panelX += 13;
                                    panelY += 114;

                                    sprite = SpriteCache.loadSprite(364, true);
                                    if (selectedChoice == 0) {
                                        canvas.drawImage(sprite, panelX, panelY);
                                    } else {
                                        canvas.setTint(255, 150, 150, 150);
                                        canvas.drawImage(sprite, panelX, panelY);
                                        canvas.flags = 0;
                                    }

                                    sprite = SpriteCache.loadSprite(366, true);
                                    if (selectedChoice == 1) {
                                        canvas.drawImage(sprite, panelX + 149, panelY + 2);
                                    } else {
                                        canvas.setTint(255, 150, 150, 150);
                                        canvas.drawImage(sprite, panelX + 149, panelY + 2);
                                        canvas.flags = 0;
                                    }
                                }
                            }
                        }
                    }
                } else if (sceneState == 120) {
                    drawGoldShop();
                } else if (sceneState == 140) {
                    drawHelpPages();
                } else if (sceneState == 300) {
                    drawSaveMenu();
                } else if (sceneState == 500) {
                    drawEquipMenu();
                } else if (sceneState == 2000) {
                    drawContinueMenu();
                } else if (sceneState != 3000 && sceneState != 7777 && sceneState != 8888) {
                    // States 3000, 7777 and 8888 draw nothing here. 9999 and 60 are tested before
                    // the catch-all for 18 and above, and any remaining state below 18 draws
                    // nothing.
                    if (sceneState == 9999) {
                        drawEnding();
                    } else if (sceneState == 60) {
                        drawStage();
                        // The dialog shows for 4 of every 16 values of messagePosition, which makes it
                        // blink.
                        if (this.messageStep == 10 && (messagePosition & 15) < 4) {
                            dialogBox.render();
                        }
                    } else if (sceneState >= 18) {
                        drawStage();
                        dialogBox.render();
                    }
                }
            }
            if (menuActive && !titleMode) {
                drawMenuScreen();
            } else {
                if (sceneState == 18) {
                    drawTalkScene();
                } else if (sceneState == 200) {
                    drawResultScreen();
                } else if (sceneState == 250) {
                    // The sprite is picked as chargeTimer + 2083, so chargeTimer 2 gives 2085. It
                    // is drawn in screen space 110 px above the actor and doubled in size about
                    // that point.
                    int spriteId = gameState.chargeTimer + 2048 + 35;
                    Image icon = SpriteCache.loadSprite(spriteId, true);
                    ObjectData player = gameState.player;
                    int cx, cy;
                    cx = player.x - camera.scrollX;
                    cy = player.y - camera.scrollY - 110;
                    canvas.scale(2.0f, 2.0f, cx, cy);
                    canvas.drawImage(icon, cx - icon.getWidth() / 2, cy - icon.getHeight() / 2);
                    canvas.flags = 0;
                } else if (sceneState == 1000) {
                    drawGameOver();
                }
            }

        } else {
            // startup: splash fade while background tasks start
            if (this.startupStep == 0) {
                splashEffect = new EffectState();
                EffectState.timer = 0;
                EffectState.phase = 0;
                EffectState.flags = 0;
                EffectState.alpha = 255;
                startupStep = 1;
            } else if (this.startupStep == 1) {
                soundPlayer.play(12, false, false);
                // bannerLoading and secondBannerLoading stay set until the started loader has
                // posted its request, so neither loader runs twice at once.
                if (session.ready && session.bannerEnabled && !AdManager.bannerLoading) {
                    AdManager.bannerLoading = true;
                    new BannerLoader(session).start();
                }
                startupStep = 2;
            } else if (this.startupStep == 2) {
                if ((EffectState.flags & 1) != 0) {
                    if (session.ready && !AdManager.secondBannerLoading) {
                        AdManager.secondBannerLoading = true;
                        new AdLoaderThread(session).start();
                    }
                    session.loadInterstitial();
                    new RewardedAdLoader(session).start();
                    // ready is set only if bit 2 is already on when bit 1 arrives. Nothing
                    // else in this method sets it.
                    if ((EffectState.flags & 2) != 0) {
                        ready = true;
                    }
                    this.startupStep++;
                }
            }
            if (splashEffect != null) {
                canvas.fillRect(0, 0, Canvas.width, Canvas.height, 16777215);
                // Fade timeline: alpha drops by 30 a frame from 255 and reaches 0 after 9 frames
                // (255 - 270 clamps to 0). It then holds for 30 frames and climbs back to 255 in 9
                // frames, which sets bit 1. After another 30-frame hold it stays in phase 100,
                // where nothing changes.
                switch (EffectState.phase) {
                    case 0:
                        EffectState.phase = 10;
                        EffectState.alpha = 255;
                        break;
                    case 10:
                        if ((EffectState.alpha -= 30) <= 0) {
                            EffectState.alpha = 0;
                            EffectState.phase = 20;
                            EffectState.timer = 30;
                        }
                        break;
                    case 20:
                        if (--EffectState.timer <= 0) {
                            EffectState.phase = 30;
                        }
                        break;
                    case 30:
                        if ((EffectState.alpha += 30) >= 255) {
                            EffectState.alpha = 255;
                            EffectState.phase = 35;
                            EffectState.timer = 30;
                            EffectState.flags |= 1;
                        }
                        break;
                    case 35:
                        if (--EffectState.timer <= 0) {
                            EffectState.phase = 100;
                        }
                        break;
                }

                Image logo = SpriteCache.loadSprite(3, true);
                if (logo != null) {
                    int logoX = (Canvas.width - logo.getWidth()) / 2;
                    int logoY = (Canvas.height - logo.getHeight()) / 2;
                    canvas.drawImage(logo, logoX, logoY);
                    // The overlay drawn next uses EffectState.alpha, so it follows the fade while
                    // the logo underneath is drawn without it.
                    canvas.setAlpha(EffectState.alpha);
                    Image overlay = SpriteCache.loadSprite(2298, true);
                    if (overlay != null) {
                        canvas.drawImage(overlay, (Canvas.width - overlay.getWidth()) / 2, (Canvas.height - overlay.getHeight()) / 2);
                    }
                    canvas.flags = 0;

                }
                // Until bit 2 is set, one entry of EffectState.frames is read per frame. Each zero
                // entry advances index and resets delay to 30, and reaching index 8 sets bit 2. A
                // nonzero entry counts delay down and restarts from index 0 once delay hits 0, so
                // entries 0 to 7 must all read zero on consecutive frames.
                if ((EffectState.flags & 2) == 0) {
                    if (EffectState.frames[EffectState.index] == 0) {
                        ++EffectState.index;

                        EffectState.delay = 30;
                        if (EffectState.index == 8) {
                            EffectState.flags |= 2;
                            EffectState.index = 0;
                        }
                    } else {
                        if (EffectState.delay > 0) {
                            --EffectState.delay;
                        }

                        if (EffectState.delay == 0) {
                            EffectState.index = 0;
                        }
                    }
                }
            }
        }
        // Runs on every unpaused frame, both during startup and after it.
        screenTransition.draw();

        // play time: [3] ticks, [0] seconds, [1] minutes, [2] hours capped at 99
        if (sceneState == 20) {
            byte[] time = gameState.playClock;
            byte hours = time[2];
            if (hours < 99 || time[1] < 59) {
                if (++time[3] > 24) {
                    time[3] = 0;
                    time[0]++;
                }
                if (time[0] > 59) {
                    time[0] = 0;
                    time[1]++;
                }
                if (time[1] > 59) {
                    time[1] = 0;
                    time[2] = (byte) (hours + 1);
                }
                if (time[2] > 99) {
                    time[2] = 99;
                }
            }
        }
    }

    /**
     * Page values kept in itemSelectState by updateItemSelect and drawItemSelect. drawItemSelect treats
     * 30 to 49 as result-panel pages, and 20 to 22 as pages that show the item grid.
     */
    private static final int SM_NORMAL = 20;
    private static final int SM_CLOSE = 25;
    private static final int SM_RESULT_START = 30;
    private static final int SM_RESULT_OPEN = 31;
    private static final int SM_RESULT_SHOW = 32;
    private static final int SM_RESULT_END = 33;
    /**
     * Values for sceneState. S_SKILL_START is set when an item is confirmed, and S_SKILL_CHARGE makes
     * drawItemSelect show the result icon on the close page.
     */
    private static final int S_SKILL_START = 51;
    private static final int S_SKILL_CHARGE = 56;
    public int frame;
    public int menuCounter;
    public int filledSlotCount;

    /**
     * Detaches the first entry in talkingObjects whose id matches. It does nothing when the array
     * is null or no entry matches. Only the first match is handled if ids repeat.
     */
    public final void endScript(int id) {
        if (talkingObjects == null) {
            return;
        }
        int index;
        for (index = 0; index < talkingObjects.length; index++) {
            ObjectData obj = talkingObjects[index];
            if (obj != null && obj.id == id) {
                break;
            }
        }
        if (index >= talkingObjects.length) {
            return;
        }
        ObjectData obj = talkingObjects[index];
        obj.scriptPos = 0;
        // The same flag bits (0x10000000 in flags, 0x20000 in extFlags) are cleared on both the
        // object and the player, so neither is left marked as linked.
        obj.flags &= 0xefffffff;
        ObjectData player = gameState.player;
        player.flags = 0xefffffff & player.flags;
        obj.statusFlags &= ~0x20000;
        player.statusFlags &= ~0x20000;
        focusCameraOn(player, 1);
        slideStatusBar(1);
        // In view mode 0 the three layers get back the bounds queueTalk's setLayerBounds replaced.
        if (gameState.viewMode == 0) {
            backLayer.restoreBounds();
            camera.restoreBounds();
            frontLayer.restoreBounds();
        }
        // The slot is cleared last, because the steps above still read obj through it.
        talkingObjects[index] = null;
    }

    /**
     * Draws the overlay for the current item-select page. Pages 25 and 80 draw nothing from the
     * grid, and page 25 draws only the result icon.
     */
    public final void drawItemSelect() {
        if (itemSelectState <= 0)
            return;
        playControlsActive = false;
        if (itemSelectState == SM_CLOSE && sceneState == S_SKILL_CHARGE && gameState.chargeTimer > 0) {
            // Example: a chargeTimer of 1 loads sprite 2084. The icon is drawn at twice its size,
            // centred 110 px above the player on screen.
            int spriteId = gameState.chargeTimer + 2048 + 35;
            Image img = SpriteCache.loadSprite(spriteId, true);
            ObjectData player = gameState.player;
            int cx = player.x - camera.scrollX;
            int cy = player.y - camera.scrollY - 110;
            canvas.scale(2.0f, 2.0f, cx, cy);
            canvas.flags |= 0x20;
            canvas.drawImage(img, cx - img.getWidth() / 2, cy - img.getHeight() / 2);
            canvas.flags = 0;

        }
        if (itemSelectState >= SM_RESULT_START && itemSelectState < 50) {

            int lx, ly;
            // Centres a 156x61 panel. On a 480x320 canvas that gives lx 162 and ly 129.
            lx = (Canvas.width - 156) / 2;
            ly = (Canvas.height - 61) / 2;
            if (itemSelectState == SM_RESULT_OPEN || itemSelectState == SM_RESULT_END) {
                SpriteCache.drawChrTinted(51, 13, lx, ly, 0);
            } else if (itemSelectState == SM_RESULT_SHOW) {
                int index = skillSlotTypes[gameState.cursor];
                SpriteCache.drawChrTinted(51, 13 + index, lx, ly, 0);
            }
            // Result pages return here so the item grid below is never drawn over them.
            return;
        }
        if (itemSelectState <= 22) {
            canvas.setAlpha(200);
            canvas.fillRect(0, 0, Canvas.width, Canvas.height,
                    Canvas.rgb(0, 0, 0));
            canvas.flags = 0;
            canvas.drawImage(SpriteCache.loadSprite(346, true), 0, 65);
            canvas.drawImage(SpriteCache.loadSprite(159, true), 200, 50);
            Image img = SpriteCache.loadSprite(383, true);
            canvas.drawImage(img, 75, 102);
            canvas.drawImage(img, 286, 102);
            int cursor = gameState.cursor;
            for (int i = 0; i < 8; i++) {

                // four buttons per column, two columns
                int buttonX = i / 4 * 214 + slotXs[i % 4] + 20;
                // Example: slot 5 is in column 1, row 1, so its x is 214 + slotXs[1] + 20.
                int buttonY = slotYs[i % 4] + 32;
                // Slots at or past filledSlotCount show an empty frame. Slots at or past
                // skillSlotCount (the unlocked skill slots) also get the locked overlay 379.
                if (i > filledSlotCount - 1) {
                    canvas.setTint(255, 150, 150, 150);
                    Image emptyFrame = SpriteCache.loadSprite(380, true);
                    buttonX -= 12;
                    int drawX = buttonX - 18;
                    buttonY -= 6;
                    int drawY = buttonY - 35;

                    canvas.drawImage(emptyFrame, drawX, drawY);
                    if (i > gameState.skillSlotCount - 1) {
                        canvas.drawImage(SpriteCache.loadSprite(379, true), drawX, drawY);
                    }
                    // canvas.flags is cleared after every slot so that flags set for one slot do not
                    // carry into the next.
                    canvas.flags = 0;
                } else {

                    int skillFrame = GameConfig.skillData[GameConfig.itemTable[gameState.slotItems[i]][7] * 3] - 1;
                    // Bit 0 of skillSlotLocked greys the slot. updateItemSelect also refuses to use a
                    // slot with this bit set.
                    if ((skillSlotLocked[i] & 1) != 0) {
                        canvas.setTint(255, 80, 80, 80);
                    }
                    if (cursor == i) {
                        // scale grows while page 22 runs, so the chosen slot swells before the
                        // screen closes.
                        canvas.scale(scale, scale, buttonX - 15, buttonY - 25);
                        SpriteCache.drawChrTinted(4, 32, buttonX - 18 - 35, buttonY - 16 - 55 + 6, 0);
                    }
                    int drawX = buttonX - 18;
                    BinderHelper.drawChrOffsetY(buttonY, -16, imageBank, 4, skillFrame, drawX, 0);
                    SpriteCache.drawChrTinted(4, skillFrame + 10, drawX, buttonY - 11, 0);
                    buttonX += 4;
                    drawNumberCentered(buttonX, buttonY - 25, skillSlotCosts[i], 3, 2);
                    canvas.flags = 0;
                }
            }

            // menuZoom rises above 1 only after the back key sets page 21. The larger button 31 marks
            // that press.
            if (menuZoom > 1.0f) {
                canvas.scale(1.20f, 1.20f, 440, 290);
                SpriteCache.drawChrTinted(4, 31, 410, 270, 0);
                canvas.flags = 0;
            } else {
                SpriteCache.drawChrTinted(4, 30, 410, 270, 0);
            }
        }
    }

    /**
     * Advances the item-select state machine by one frame. It returns true only on the frame the
     * result pages finish (page 33) or the screen closes (page 100). SM_CLOSE has no case here, so
     * it holds until itemSelectState is changed elsewhere.
     */
    public final boolean updateItemSelect() {
        if (!gameState.menuOpen)
            return false;
        switch (itemSelectState) {
            case 0: {
                gameState.balloonState = 0;
                itemSelectState = SM_NORMAL;
                break;
            }

            case SM_NORMAL: {
                for (int i = 0; i < filledSlotCount; i++) {
                    // Keys 29 onward map to slots 0 to filledSlotCount-1. The break after moving the
                    // cursor means at most one cursor move happens per frame. The back key on key
                    // 10 is still checked afterwards.
                    if (keyState.isPressed(i + 29)) {
                        int cursor = gameState.cursor;
                        if (cursor != i) {
                            soundPlayer.play(30, false);
                            gameState.cursor = i;
                            break;
                        }
                        // a second press on the selected slot uses it, unless it is locked
                        if ((skillSlotLocked[cursor] & 1) == 0) {
                            itemSelectState = 22;
                            soundPlayer.play(23, false);
                            scale = 1.0f;
                        }
                    }
                }
                if (keyState.isPressed(10)) {

                    menuZoom = 1.05f;
                    itemSelectState = 21;
                }

                break;
            }
            case 21: {

                // Starting from 1.05, menuZoom passes 1.3 on the fourth frame (1.13, 1.21, 1.29,
                // 1.37).
                menuZoom += 0.08f;
                if (menuZoom > 1.3f) {

                    itemSelectState = 100;
                }
                break;
            }

            case 22: {

                // Starting from 1.0, scale passes 1.3 on the fourth frame (1.08, 1.16, 1.24,
                // 1.32).
                scale += 0.08f;

                if (scale > 1.3f) {
                    itemSelectState = SM_CLOSE;
                    sceneState = S_SKILL_START;
                }
                break;
            }

            case SM_RESULT_START: {

                itemSelectState = SM_RESULT_OPEN;
                break;
            }

            case SM_RESULT_OPEN: {
                waitFrames = 12;
                itemSelectState = SM_RESULT_SHOW;
                break;
            }

            case SM_RESULT_SHOW: {
                // The page stays at SM_RESULT_SHOW for as long as tickTimer returns true.
                if (tickTimer())
                    break;

                itemSelectState = SM_RESULT_END;
                break;
            }

            case SM_RESULT_END: {
                menuCounter = 0;
                itemSelectState = 80;
                actorScriptsEnabled = true;
                return true;
            }

            case 80: {
                // From 0, the slide reaches its clamp of 30 in two frames.
                slideOffset += 15;
                if (slideOffset >= 30) {
                    slideOffset = 30;
                    itemSelectState = 100;
                }
                break;
            }

            case 100: {
                gameState.menuOpen = false;
                itemSelectState = 0;
                sceneState = 20;
                addPlayButtons();
                actorScriptsEnabled = true;

                for (int i = 971; i <= 973; i++) {
                    // Frees sprites 1227 to 1229, along with the chr set and sprite 346 that
                    // drawItemSelect loaded.
                    SpriteCache.freeSprite(i + 384 - 128);
                }

                SpriteCache.freeChr(4);
                SpriteCache.freeSprite(346);
                return true;
            }

            default:
                break;
        }

        return false;
    }

    /**
     * When the object holds an item (holdFlags 0x10), action 0 or 2 drops it. Any other call tries
     * to pick up an item from a colliding sprite. Action 2 drops without placing a unit back on
     * the map.
     */
    public final void toggleRide(ObjectData obj, int action) {
        if ((obj.buffFlags & 0x10) != 0 && (action == 0 || action == 2)) {
            if (action == 0 && (obj.flags & 1) != 0) {
                soundPlayer.play(38, false);
            }
            obj.buffFlags &= ~0x10;
            int kind = obj.heldKind;
            // The weight removed is looked up by the object's heldKind, which must be 1 to 5 for
            // the row index to be valid.
            obj.speed -= GameConfig.itemStats[kind - 1][1];
            ActorState anim = obj.sprite;
            anim.animId = 3;
            ScriptPlayer.execute(anim, obj);
            obj.animMode = 1;
            if (action != 2) {
                placeUnit(obj, obj.x, obj.y, obj.direction, obj.itemCount, obj.rideType);
            }
            obj.heldKind = 0;
        } else {
            int hit = findCollidingObject(obj);
            if (hit >= 0 && objects[hit].itemCount > 0) {
                if ((obj.flags & 1) != 0) {
                    soundPlayer.play(38, false);
                }
                int type = objects[hit].sprite.animId;
                obj.rideType = type;
                obj.buffFlags |= 0x10;
                // Motions 20 to 24 map to held kinds 1 to 5. Any other motion leaves heldKind as
                // it was, but the weight lookup below still uses it.
                if (type == 20) {
                    obj.heldKind = 1;
                    obj.sprite.animId = 43;
                    obj.animMode = 2;
                } else if (type == 21) {
                    obj.heldKind = 2;
                    obj.sprite.animId = 44;
                    obj.animMode = 3;
                } else if (type == 22) {
                    obj.heldKind = 3;
                    obj.sprite.animId = 45;
                    obj.animMode = 2;
                } else if (type == 23) {
                    obj.heldKind = 4;
                    obj.sprite.animId = 46;
                    obj.animMode = 2;
                } else if (type == 24) {
                    obj.heldKind = 5;
                    obj.sprite.animId = 47;
                    obj.animMode = 3;
                }
                int kind = obj.heldKind;
                obj.speed += GameConfig.itemStats[kind - 1][1];
                ScriptPlayer.execute(obj.sprite, obj);
                // The count is copied before removeObjectAt takes the source sprite away.
                obj.itemCount = objects[hit].itemCount;
                removeObjectAt(hit);
            }
        }
    }

    /**
     * Runs the scrolling message. It returns true on every frame once state 2 is reached, and
     * state 2 also saves slot 0.
     */
    public final boolean updateEnding() {

        boolean done = false;

        switch (endingStep) {
            case 0: {
                playControlsActive = false;
                if (keyState.held(7)) {
                    // endingTextY is the text's vertical offset from the bottom of the screen. It drops
                    // 1 px per frame, or 9 px while key 7 is held.
                    endingTextY = endingTextY - 9;
                } else {
                    endingTextY--;
                }
                // stateCounters[0] is the number of lines drawEnding drew last frame. Once any
                // line is visible, the message moves to state 5.
                if (stateCounters[0] > 0) {
                    endingStep = 5;
                }
                break;
            }

            case 5: {

                if (keyState.held(7)) {
                    endingTextY = endingTextY - 9;
                } else {
                    endingTextY--;
                }

                // stateCounters[1] counts frames with no visible line. After 16 of them, the
                // message waits for key 7.
                if (stateCounters[0] == 0) {
                    stateCounters[1]++;
                }
                if (stateCounters[1] > 15) {
                    endingStep = 1;
                    stateCounters[1] = 0;
                    stateCounters[0] = 0;
                }
                break;
            }
            case 1: {

                stateCounters[1]++;
                if (keyState.isPressed(7)) {
                    endingStep = 2;
                }
                break;
            }
            case 2: {

                bonusLocked = true;
                saveSlot(0);

                done = true;
                break;
            }
            case 10: {
                if (screenTransition.update()) {
                    endingStep = 0;
                }
                break;
            }
            default:
                break;
        }

        return done;
    }

    public final void drawEnding() {

        // Returns before the screen clear so the playfield draws over the existing frame.
        if (endingStep == 10) {
            screenTransition.draw();
            return;
        }

        /* Clear screen */
        canvas.fillRect(0, 0, Canvas.width, Canvas.height, 0);

        switch (endingStep) {
            case 0:
            case 5: {
                Font font = this.font;
                String text = GameConfig.prefix;
                int width = endingTextWidth;
                int maxLines = endingLineCount;
                int left = (Canvas.width - width) / 2;
                int top = endingTextY + Canvas.height;
                int color = colorLight;
                int drawn;
                if (text == null) {
                    drawn = 0;
                } else {
                    int baseX = left + font.offsetX;
                    int lineY = top + font.offsetY;
                    int line = 0;
                    int start = 0;
                    drawn = 0;
                    int end;
                    // lines are split at "%Q" and wrapped to the text width
                    do {
                        // line starts at 0 and only increases, so this branch does not run from
                        // this call.
                        if (line < 0) {
                            end = text.indexOf("%Q", start);
                            int fit = font.fitLength(start, (end != -1 ? end : text.length()) - start, width, text);
                            if (fit >= 0) {
                                // end is placed 2 before the fitted length, so that start = end +
                                // 2 resumes right after it. Example: start 0 with fit 12 gives end
                                // 10, and the next start is 12.
                                end = start + fit - 2;
                            }
                            start = end + 2;
                        } else if (line < maxLines) {
                            end = text.indexOf("%Q", start);
                            int length = (end != -1 ? end : text.length()) - start;
                            int fit = font.fitLength(start, length, width, text);
                            if (fit >= 0) {
                                end = start + fit - 2;
                                length = fit;
                            }
                            // Only lines between -20 and 359 are drawn and counted. Each line is
                            // 20 px below the one before.
                            if (length > 0 && lineY >= -20 && lineY < 360) {
                                int stop = length + start;
                                int x = (width - font.stringWidth(text.substring(start, stop)) >> 1) + baseX;
                                drawn++;
                                String s = text.substring(start, stop);
                                font.prepare(s);
                                int style = font.style;
                                // Style 3 draws the shadow at (x, y+1) and (x+1, y+1). Style 6
                                // draws it above, to the left, below-left, below and below-right.
                                // The text is drawn last so it sits on top.
                                if (style == 3) {
                                    int shadow = font.shadowColor;
                                    float fx = x;
                                    float fy = lineY + 1;
                                    font.drawText(fx, fy, shadow, s);
                                    x++;
                                    font.drawText(x, fy, shadow, s);
                                    font.drawText(fx, lineY, color, s);
                                } else if (style == 6) {
                                    int shadow = font.shadowColor;
                                    float fx = x;
                                    font.drawText(fx, lineY - 1, shadow, s);
                                    float fxLeft = x - 1;
                                    float fy = lineY;
                                    font.drawText(fxLeft, fy, shadow, s);
                                    float fyBelow = lineY + 1;
                                    font.drawText(fxLeft, fyBelow, shadow, s);
                                    font.drawText(fx, fyBelow, shadow, s);
                                    x++;
                                    font.drawText(x, fyBelow, shadow, s);
                                    font.drawText(fx, fy, color, s);
                                } else {
                                    font.drawText(x, lineY, color, s);
                                }
                            }
                            start = end + 2;
                            lineY += 20;
                        } else {
                            end = -1;
                        }
                        line++;
                    } while (end != -1);
                }
                stateCounters[0] = drawn;
                break;
            }
            case 1: {

                Image img = SpriteCache.loadSprite(198,
                        true);

                canvas.drawImage(img, Canvas.width - img.getWidth(),
                        Canvas.height - img.getHeight());
                break;
            }

            default:
                break;
        }

    }

    /**
     * Ends a sprite. If flag 2 is set and it holds an item, one fewer than itemCount is placed
     * back. Its flags are then cleared of 0xa30000 and set to 0x2000000.
     */
    public final void defeatObject(ObjectData obj) {

        if ((obj.flags & 2) != 0) {
            soundPlayer.play(35, false);
            if ((obj.buffFlags & 0x10) != 0) {
                obj.buffFlags &= ~0x10;
                placeUnit(obj, obj.x, obj.y,
                        obj.direction, obj.itemCount - 1, obj.rideType);

            }
        }
        obj.flags = obj.flags & ~0xa30000 | 0x2000000;

        if ((obj.flags & 4) != 0) {
            obj.sprite.frame = 2;
        } else {
            // Gives pose 8 or 9 from the low bit of direction.
            obj.sprite.frame = (obj.direction & 0x1) + 8;
        }
        ScriptPlayer.execute(obj.sprite, obj);
        if ((obj.flags & 1) != 0) {
            soundPlayer.play(29, false);

            gameState.deathCount++;

            // A wallet item 202 is spent before a life. spares is the count before spending.
            // Example: lives 0 and spares 0 gives lives -1, so the game is over and lives is shown
            // as 0.
            int spares = wallet.getCount(202);

            if (spares > 0) {

                wallet.addItem(202, -1);

            } else {
                gameState.lives--;

            }
            if (gameState.lives + spares < 0) {

                gameState.lives = 0;
                soundPlayer.play(4, false, false);
                gameOverStep = 0;
                sceneState = 1000;
            } else {
                sceneState = 70;
            }

        } else {
            int roll = randomInt(100);
            // dropTable[0] is compared with randomInt(100), so it reads as a chance out of 100.
            // dropTable[1] is what gets added.
            if (roll < obj.dropTable[0]) {
                spawnItemDrop(obj, obj.dropTable[1], obj.x,
                        obj.y);

            }
        }
    }

    /**
     * Steps every path each frame, including finished ones, and copies its position into
     * trailPoints. It returns true only when every path reports done in the same call, and it
     * returns true at once when trailLength is 0.
     */
    public final boolean stepTrailMovers() {
        boolean done = false;
        int i;
        int finishedCount = 0;
        for (i = 0; i < trailLength; i++)

        {
            if (trailMovers[i].step()) {
                finishedCount++;
            }
            trailPoints[i][0] = trailMovers[i].x;

            trailPoints[i][1] = trailMovers[i].y;

        }
        if (finishedCount >= trailLength)
            done = true;

        return done;
    }

    public static ScriptPlayer spriteAnimator;
    public int ticks;
    public boolean stageDone;
    public boolean controlEnabled;
    public boolean eventFlag;
    public int effectFlags;
    /**
     * Script bytes. Waiting instructions rewrite their opcodes here, so this array changes while
     * scripts run.
     */
    public byte[] talkScripts;
    public int bonus;
    public int power;
    public boolean cleared;
    public int endPhase;

    /**
     * Runs the object's script until an instruction yields for this frame.
     * Waiting instructions rewrite their opcode to 8000 + n and back.
     */
    public final void runTalkScript(ObjectData obj) {
        // With no object or no script bytes nothing runs and the saved position is left unchanged.
        if (obj == null || talkScripts == null) {
            return;
        }
        // The read position is scriptBase plus scriptPos. Every instruction adds its length to
        // both, so pc and the saved position stay in step and the next frame resumes at the same
        // instruction.
        int pc = obj.scriptBase + obj.scriptPos;
        while (true) {
            short op = InputState.readShort(pc, talkScripts);
            // Each opcode is a two-byte short, so an instruction's length counts those two bytes
            // plus its operands. A case that ends in continue runs the next instruction in the
            // same frame, and one that returns yields until the next call.
            switch (op) {
                case 1: // jump
                    pc = InputState.readInt(pc + 2, talkScripts);
                    // A jump makes its target the new base. Once the script ends and scriptPos
                    // goes back to 0, the next run starts from the last jump target rather than
                    // from where the script first began.
                    obj.scriptBase = pc;
                    obj.scriptPos = 0;
                    continue;
                case 2: // jump if the condition holds
                    if (isBitSet(InputState.unsignedByte(talkScripts[pc + 2]))) {
                        pc = InputState.readInt(pc + 3, talkScripts);
                        obj.scriptBase = pc;
                        obj.scriptPos = 0;
                        continue;
                    }
                    // When the branch is not taken, this skips the opcode, the condition byte and
                    // the four bytes of the jump target (2 + 1 + 4 = 7).
                    pc += 7;
                    obj.scriptPos += 7;
                    continue;
                case 3: // jump unless the condition holds
                    if (!isBitSet(InputState.unsignedByte(talkScripts[pc + 2]))) {
                        pc = InputState.readInt(pc + 3, talkScripts);
                        obj.scriptBase = pc;
                        obj.scriptPos = 0;
                        continue;
                    }
                    pc += 7;
                    obj.scriptPos += 7;
                    continue;
                case 4: // set flag bit
                    setBit(InputState.unsignedByte(talkScripts[pc + 2]));
                    pc += 3;
                    obj.scriptPos += 3;
                    continue;
                case 5: { // clear flag bit
                    int bit = InputState.unsignedByte(talkScripts[pc + 2]);
                    int index = bit >> 3;
                    // Flag n lives in byte n >> 3 under bitMasks[n & 7]; flag 13, for example, is
                    // byte 1 under bitMasks[5]. 255 minus the mask keeps every other bit of that
                    // byte, as long as the mask fits in eight bits.
                    bitFlags[index] = (byte) ((255 - bitMasks[bit & 7]) & bitFlags[index]);
                    pc += 3;
                    obj.scriptPos += 3;
                    continue;
                }
                case 10: { // show message
                    // In skippingTalk mode a presentational instruction is skipped by its full length
                    // and the loop goes on in the same frame. Each skip length must match that
                    // opcode's operand layout, or pc lands inside the next instruction.
                    if (skippingTalk) {
                        pc += 5;
                        obj.scriptPos += 5;
                        continue;
                    }
                    // Controls are paused only when the player lacks status bit 0x20000, which
                    // case 135 sets.
                    if ((gameState.player.statusFlags & 0x20000) == 0) {
                        pauseControls();
                    }
                    int flags;
                    if (talkScripts[pc + 2] == 1) {
                        flags = 512;
                    } else {
                        flags = 0;
                    }
                    int kind = 3;
                    byte style = talkScripts[pc + 4];
                    // Style 1 adds 0x20 with kind 3, style 2 adds 0x5000 with kind 0, and style 3
                    // adds 0x20000 with kind 1. Any other value, including 0 and negatives, uses
                    // kind 0 with no extra bits.
                    if (style > 0 && style < 2) {
                        flags |= 0x20;
                    } else if (style == 2) {
                        flags |= 0x5000;
                        kind = 0;
                    } else if (style == 3) {
                        flags |= 0x20000;
                        kind = 1;
                    } else {
                        kind = 0;
                    }
                    showMessage(kind, InputState.unsignedByte(talkScripts[pc + 3]), flags);
                    sceneState = 60;
                    pc += 5;
                    obj.scriptPos += 5;
                    return;
                }
                case 11:
                    if (skippingTalk) {
                        pc += 2;
                        obj.scriptPos += 2;
                        continue;
                    }
                    // Without options bit 0x1000000 the instruction yields without advancing, so
                    // it repeats every frame until that bit is set.
                    if ((dialogBox.boxState & 0x1000000) != 0) {
                        pc += 2;
                        obj.scriptPos += 2;
                    }
                    return;
                case 12:
                case 8012: // play music, then wait until it stops
                    if (skippingTalk) {
                        pc += 4;
                        obj.scriptPos += 4;
                        continue;
                    }
                    // The first pass starts the screen transition and rewrites the opcode in
                    // talkScripts to 8012, so later frames take the waiting path. Writing 12 back
                    // when the transition ends lets the same bytes run again on a later pass.
                    if (op < 8000) {
                        screenTransition.play(InputState.readShort(pc + 2, talkScripts));
                        InputState.writeShort((short) 8012, talkScripts, pc);
                    } else if (screenTransition.update()) {
                        InputState.writeShort((short) 12, talkScripts, pc);
                        pc += 4;
                        obj.scriptPos += 4;
                    }
                    return;
                case 23: { // pick a random point pattern
                    // effectFlags takes the operand byte whether or not bit 8 is set. The points
                    // are regenerated only when bit 8 is set.
                    if (((effectFlags = talkScripts[pc + 2]) & 8) != 0) {
                        int pattern = randomInt(3);
                        for (int k = 0; k < 6; k++) {
                            int[] baseX = patternX[pattern];
                            int[] baseY = patternY[pattern];
                            // This builds two sets of six points from one pattern, the second 144
                            // to the right and 180 lower after scaling. For baseX 10 and baseY 20
                            // the points are (24, 6) and (168, 186). pointsX and pointsY need at
                            // least 12 entries, and each pattern row needs at least 6.
                            pointsX[k] = baseX[k] * 4 - 16;
                            pointsY[k] = (baseY[k] - 16) * 150 / 100;
                            pointsX[k + 6] = baseX[k] * 4 + 128;
                            pointsY[k + 6] = (baseY[k] + 104) * 150 / 100;
                        }
                    }
                    pc += 3;
                    obj.scriptPos += 3;
                    return;
                }
                case 24:
                    if (skippingTalk) {
                        pc += 3;
                        obj.scriptPos += 3;
                        continue;
                    }
                    // eventFlag is true only for an operand of exactly 1.
                    eventFlag = false;
                    if (talkScripts[pc + 2] == 1) {
                        eventFlag = true;
                    }
                    pc += 3;
                    obj.scriptPos += 3;
                    return;
                case 25: {
                    if (skippingTalk) {
                        pc += 4;
                        obj.scriptPos += 4;
                        continue;
                    }
                    ObjectData target = findObject(InputState.unsignedByte(talkScripts[pc + 2]));
                    if (talkScripts[pc + 3] == 1) {
                        setControllable(target, 1);
                    } else {
                        setControllable(target, 0);
                    }
                    pc += 4;
                    obj.scriptPos += 4;
                    return;
                }
                case 26: {
                    if (skippingTalk) {
                        pc += 4;
                        obj.scriptPos += 4;
                        continue;
                    }
                    int x = InputState.unsignedByte(talkScripts[pc + 2]) * cellWidth;
                    int row = InputState.unsignedByte(talkScripts[pc + 3]);
                    int height = cellHeight;
                    moveCameraTo(x, row * height, height, 0);
                    pc += 4;
                    obj.scriptPos += 4;
                    return;
                }
                case 27:
                case 8027: // shake, then wait until it is over
                    if (skippingTalk) {
                        pc += 5;
                        obj.scriptPos += 5;
                        continue;
                    }
                    if (op < 8000) {
                        // Script distances are multiplied by 150 / 100, which is 1.5 truncated
                        // toward zero: 3 becomes 4 and -3 becomes -4.
                        startCameraMove(talkScripts[pc + 2] * 150 / 100, talkScripts[pc + 3] * 150 / 100,
                                talkScripts[pc + 4]);
                        InputState.writeShort((short) 8027, talkScripts, pc);
                        return;
                    }
                    if (!isCameraMoving()) {
                        InputState.writeShort((short) 27, talkScripts, pc);
                        pc += 5;
                        obj.scriptPos += 5;
                    }
                    return;
                case 28:
                    if (skippingTalk) {
                        pc += 5;
                        obj.scriptPos += 5;
                        continue;
                    }
                    moveCameraTo(InputState.unsignedByte(talkScripts[pc + 2]) * cellWidth,
                            InputState.unsignedByte(talkScripts[pc + 3]) * cellHeight,
                            talkScripts[pc + 4] * 150 / 100, 1);
                    pc += 5;
                    obj.scriptPos += 5;
                    return;
                case 29: // wait while busy
                    if (skippingTalk) {
                        pc += 2;
                        obj.scriptPos += 2;
                        continue;
                    }
                    if (!isCameraMoving()) {
                        pc += 2;
                        obj.scriptPos += 2;
                    }
                    return;
                case 30:
                    // A negative byte (0x80 and up) passes true.
                    if (talkScripts[pc + 3] < 0) {
                        soundPlayer.play(talkScripts[pc + 2], true);
                    } else {
                        soundPlayer.play(talkScripts[pc + 2], false);
                    }
                    pc += 4;
                    obj.scriptPos += 4;
                    return;
                case 31: {
                    // selectedEntry is updated before the branch. Operand 1 fails the stage.
                    // Otherwise, a stage whose column 11 in GameConfig.levelTable is positive is
                    // finished with cleared reset to false, and any other stage posts 13 and goes
                    // to state 30.
                    int stageId = selectedEntry = InputState.unsignedByte(talkScripts[pc + 2]);
                    if (talkScripts[pc + 3] == 1) {
                        openResultScreen();
                        sceneState = 200;
                    } else if (GameConfig.levelTable[stageId][11] > 0) {
                        cleared = false;
                        openSaveMenu(-1, true);
                        sceneState = 300;
                    } else {
                        screenTransition.play(13);
                        sceneState = 30;
                    }
                    pc += 4;
                    obj.scriptPos += 4;
                    return;
                }
                case 32:
                    // endPhase 0 becomes 1, and the instruction repeats every frame until endPhase
                    // is at least 2. This method never raises it past 1 and does not reset it
                    // after finishing.
                    if (endPhase == 0) {
                        endPhase = 1;
                    }
                    if (endPhase < 2) {
                        return;
                    }
                    openSaveMenu(-1, true);
                    sceneState = 300;
                    pc += 2;
                    obj.scriptPos += 2;
                    return;
                case 33:
                    // The end flags are set and control mode 0 applied whether or not the stage
                    // then fails (operand 1).
                    stageDone = true;
                    cleared = true;
                    showResult = true;
                    setControlMode(0);
                    if (talkScripts[pc + 2] == 1) {
                        openResultScreen();
                        sceneState = 200;
                    } else {
                        screenTransition.play(13);
                        sceneState = 30;
                    }
                    pc += 3;
                    obj.scriptPos += 3;
                    return;
                case 39:
                    startEnding();
                    sceneState = 9999;
                    pc += 2;
                    obj.scriptPos += 2;
                    return;
                case 41:
                    if (talkScripts[pc + 3] < 0) {
                        soundPlayer.play(talkScripts[pc + 2], true, false);
                    } else {
                        soundPlayer.play(talkScripts[pc + 2], false, false);
                    }
                    pc += 4;
                    obj.scriptPos += 4;
                    return;
                case 42:
                    soundPlayer.stopAll();
                    pc += 2;
                    obj.scriptPos += 2;
                    return;
                case 51: { // set animation group
                    if (skippingTalk) {
                        pc += 4;
                        obj.scriptPos += 4;
                        continue;
                    }
                    ObjectData target = findObject(InputState.unsignedByte(talkScripts[pc + 2]));
                    if (target != null) {
                        ActorState sprite = target.sprite;
                        if (sprite != null) {
                            sprite.animId = InputState.unsignedByte(talkScripts[pc + 3]);
                            ScriptPlayer.step(target.sprite);
                        }
                    }
                    pc += 4;
                    obj.scriptPos += 4;
                    return;
                }
                case 52: { // set animation index
                    if (skippingTalk) {
                        pc += 4;
                        obj.scriptPos += 4;
                        continue;
                    }
                    ObjectData target = findObject(InputState.unsignedByte(talkScripts[pc + 2]));
                    if (target != null) {
                        ActorState sprite = target.sprite;
                        if (sprite != null) {
                            sprite.lockFrame = -1;
                            sprite.frame = InputState.unsignedByte(talkScripts[pc + 3]);
                        }
                    }
                    pc += 4;
                    obj.scriptPos += 4;
                    return;
                }
                case 55:
                case 8055: { // wait until the sprite reports bit 1 in its flags
                    if (skippingTalk) {
                        pc += 3;
                        obj.scriptPos += 3;
                        continue;
                    }
                    ObjectData target = findObject(InputState.unsignedByte(talkScripts[pc + 2]));
                    // A missing object or sprite skips the instruction instead of waiting on
                    // something that cannot report.
                    if (target == null) {
                        pc += 3;
                        obj.scriptPos += 3;
                        return;
                    }
                    ActorState sprite = target.sprite;
                    if (sprite == null) {
                        pc += 3;
                        obj.scriptPos += 3;
                        return;
                    }
                    // The first pass only marks the wait. The flag is checked from the next frame
                    // on.
                    if (op < 8000) {
                        InputState.writeShort((short) 8055, talkScripts, pc);
                        return;
                    }
                    ScriptPlayer.step(sprite);
                    ActorState current = target.sprite;
                    int spriteFlags = current.flags;
                    if ((spriteFlags & 1) != 0) {
                        // Bit 1 is cleared before moving on, so a later wait on the same sprite
                        // does not finish at once on a stale report.
                        current.flags = spriteFlags & InputState.mask(1);
                        InputState.writeShort((short) 55, talkScripts, pc);
                        pc += 3;
                        obj.scriptPos += 3;
                    }
                    return;
                }
                case 56: { // launch a projectile
                    if (skippingTalk) {
                        pc += 13;
                        obj.scriptPos += 13;
                        continue;
                    }
                    Projectile shot = new Projectile();
                    (shot.sprite = new ActorState()).animId = InputState.unsignedByte(talkScripts[pc + 2]);
                    shot.sprite.frame = InputState.unsignedByte(talkScripts[pc + 3]);
                    shot.x = InputState.readShort(pc + 4, talkScripts) * 150 / 100;
                    shot.y = InputState.readShort(pc + 6, talkScripts) * 150 / 100;
                    // Velocity bytes are shifted into eighths and then scaled, so a byte of 2
                    // gives 16 and then 24. The instruction is 13 bytes: opcode 2, group 1, index
                    // 1, x 2, y 2, two velocities at 1 each, range 2 and one more byte.
                    shot.velX = (talkScripts[pc + 8] << 3) * 150 / 100;
                    shot.velY = (talkScripts[pc + 9] << 3) * 150 / 100;
                    shot.range = InputState.readShort(pc + 10, talkScripts);
                    shot.state = 0;
                    byte extra = talkScripts[pc + 12];
                    spawnProjectile(shot);
                    pc += 13;
                    obj.scriptPos += 13;
                    return;
                }
                case 57:
                case 8057: // wait until the tile is reached
                    if (skippingTalk) {
                        pc += 4;
                        obj.scriptPos += 4;
                        continue;
                    }
                    if (op < 8000) {
                        InputState.writeShort((short) 8057, talkScripts, pc);
                        return;
                    }
                    if (isEffectGone(InputState.unsignedByte(talkScripts[pc + 2]),
                            InputState.unsignedByte(talkScripts[pc + 3]))) {
                        InputState.writeShort((short) 57, talkScripts, pc);
                        pc += 4;
                        obj.scriptPos += 4;
                    }
                    return;
                case 58:
                    if (skippingTalk) {
                        pc += 7;
                        obj.scriptPos += 7;
                        continue;
                    }
                    pc += 7;
                    obj.scriptPos += 7;
                    continue;
                case 59:
                case 8059: { // intro sequence: phase 0 starts it, phase 5 frees frames, phase 10 ends it
                    if (skippingTalk) {
                        pc += 2;
                        obj.scriptPos += 2;
                        continue;
                    }
                    if (op < 8000) {
                        InputState.writeShort((short) 8059, talkScripts, pc);
                        return;
                    }
                    // chargeState 0 hands off to state 250 and moves to phase 5. Phase 5 frees one
                    // sprite per frame and advances chargeTimer by 3 below 27, by 2 below 35 and by
                    // 1 after that, e.g. 24, 27, 29, 31, 33, 35, 36. The wait ends when state 250
                    // sees chargeTimer past 43 and sets chargeState 10.
                    int phase = gameState.chargeState;
                    if (phase == 0) {
                        sceneState = 250;
                        gameState.chargeState = 5;
                        return;
                    }
                    if (phase == 5) {
                        SpriteCache.freeSprite(gameState.chargeTimer + 2048 + 35);
                        int timer = gameState.chargeTimer;
                        if (timer < 27) {
                            gameState.chargeTimer = timer + 3;
                            return;
                        }
                        if (timer < 35) {
                            gameState.chargeTimer = timer + 2;
                            return;
                        }
                        gameState.chargeTimer = timer + 1;
                        return;
                    }
                    if (phase == 10) {
                        InputState.writeShort((short) 59, talkScripts, pc);
                        pc += 2;
                        obj.scriptPos += 2;
                    }
                    return;
                }
                case 60: { // set target tile
                    if (skippingTalk) {
                        pc += 5;
                        obj.scriptPos += 5;
                        continue;
                    }
                    ObjectData target = findObject(InputState.unsignedByte(talkScripts[pc + 2]));
                    if (target != null) {
                        // The column and row here are signed bytes, unlike in case 62, so values
                        // from 128 up turn negative. The result is the tile centre: cellWidth 16
                        // with column 3 gives 8 + 48 = 56.
                        byte col = talkScripts[pc + 3];
                        int width = cellWidth;
                        target.targetX = width / 2 + col * width;
                        byte row = talkScripts[pc + 4];
                        int height = cellHeight;
                        target.targetY = height / 2 + row * height;
                    }
                    pc += 5;
                    obj.scriptPos += 5;
                    continue;
                }
                case 61: { // move with a fixed velocity
                    if (skippingTalk) {
                        pc += 6;
                        obj.scriptPos += 6;
                        continue;
                    }
                    ObjectData target = findObject(InputState.unsignedByte(talkScripts[pc + 2]));
                    if (target != null) {
                        // A target of -1 marks that there is no point to steer to. The velocities
                        // are per step and scaled by 1.5.
                        target.targetX = -1;
                        target.targetY = -1;
                        target.velX = talkScripts[pc + 3] * 150 / 100;
                        target.velY = talkScripts[pc + 4] * 150 / 100;
                        target.steps = talkScripts[pc + 5];
                        target.flags |= 0x80000;
                    }
                    pc += 6;
                    obj.scriptPos += 6;
                    continue;
                }
                case 62: { // walk to a tile
                    if (skippingTalk) {
                        pc += 6;
                        obj.scriptPos += 6;
                        continue;
                    }
                    ObjectData target = findObject(InputState.unsignedByte(talkScripts[pc + 2]));
                    if (target != null) {
                        // stepSize must not scale to 0, or the divisions below throw; operand 0
                        // scales to 0, while operand 1 gives 1.
                        int stepSize = talkScripts[pc + 5] * 150 / 100;
                        int col = InputState.unsignedByte(talkScripts[pc + 3]);
                        int width = cellWidth;
                        short destX = (short) (target.targetX = (short) (width / 2 + col * width));
                        int row = InputState.unsignedByte(talkScripts[pc + 4]);
                        int height = cellHeight;
                        short destY = (short) (target.targetY = (short) (height / 2 + row * height));
                        // steps is the larger axis count plus one. From x 20 to 56 with operand 4
                        // (step 6), 36 / 6 = 6, so 7 steps. The velocities are zeroed because case
                        // 65 recomputes them from the target each frame.
                        int stepsX = Math.abs((destX - target.x) / stepSize);
                        int stepsY = Math.abs((destY - target.y) / stepSize);
                        target.steps = stepsX;
                        if (stepsY > stepsX) {
                            target.steps = stepsY;
                        }
                        target.steps++;
                        target.velX = 0;
                        target.velY = 0;
                        target.flags |= 0x80000000;
                    }
                    pc += 6;
                    obj.scriptPos += 6;
                    continue;
                }
                case 63: {
                    ObjectData target = findObject(InputState.unsignedByte(talkScripts[pc + 2]));
                    if (target != null) {
                        // This sets the same bit (0x4000) that case 64 clears. controlEnabled
                        // changes only when the object exists.
                        target.flags |= 0x4000;
                        controlEnabled = false;
                    }
                    slideStatusBar(8);
                    pc += 3;
                    obj.scriptPos += 3;
                    continue;
                }
                case 64: {
                    ObjectData target = findObject(InputState.unsignedByte(talkScripts[pc + 2]));
                    if (target != null) {
                        target.flags &= InputState.mask(16384);
                        controlEnabled = true;
                    }
                    pc += 3;
                    obj.scriptPos += 3;
                    continue;
                }
                case 65:
                case 8065: { // step all moving objects, snap them to their target when done
                    if (skippingTalk) {
                        pc += 2;
                        obj.scriptPos += 2;
                        continue;
                    }
                    if (op < 8000) {
                        InputState.writeShort((short) 8065, talkScripts, pc);
                        return;
                    }
                    // This loop covers objects walking with flag 0x80000000 and objects on an arc
                    // with status 0x10000000. steps is decremented before moving, so an object
                    // given n steps moves n - 1 times and is placed on its target on the nth
                    // frame.
                    int moving = 0;
                    for (int k = objectCount - 1; k >= 0; k--) {
                        ObjectData mover = objects[k];
                        int flags = mover.flags;
                        if ((flags & 0x80000000) != 0 || (mover.statusFlags & 0x10000000) != 0) {
                            int left = mover.steps - 1;
                            mover.steps = left;
                            if (left > 0) {
                                moving++;
                                // Arc motion adds acceleration before the move. Position then
                                // changes by the velocity in eighths, and >> 3 rounds toward
                                // negative infinity.
                                if ((mover.statusFlags & 0x10000000) != 0) {
                                    int vx = mover.velX += mover.accelX;
                                    int vy = mover.velY += mover.accelY;
                                    mover.x += vx >> 3;
                                    mover.y += vy >> 3;
                                } else {
                                    // A negative target on either axis keeps the velocity already
                                    // stored.
                                    int destX = mover.targetX;
                                    if (destX >= 0) {
                                        int destY = mover.targetY;
                                        if (destY >= 0) {
                                            // Velocity is recomputed every frame from the distance
                                            // still to go divided by the steps left, so per-step
                                            // rounding does not pile up. Example: 36 pixels with 6
                                            // steps left gives 36000 / 6 / 1000 = 6, scaled to 9.
                                            // The byte cast wraps any result outside -128..127.
                                            mover.velX = (byte) ((destX - mover.x) * 1000 / left
                                                    / 1000 * 150 / 100);
                                            mover.velY = (byte) ((destY - mover.y) * 1000 / left
                                                    / 1000 * 150 / 100);
                                        }
                                    }
                                    int vx = mover.velX;
                                    // Facing follows the sign of the horizontal velocity, and zero
                                    // counts as facing 1. The walking animation is 2 plus the
                                    // facing bit.
                                    if (vx < 0) {
                                        mover.direction = 0;
                                    } else {
                                        mover.direction = 1;
                                    }
                                    moveObject(mover, vx, mover.velY);
                                    mover.flags |= 0x80000000;
                                    mover.sprite.frame = (mover.direction & 1) + 2;
                                    if ((mover.buffFlags & 0x10) != 0) {
                                        playRideSound(mover.heldKind);
                                    }
                                }
                                ScriptPlayer.step(mover.sprite);
                            } else {
                                // A finished mover is placed exactly on its target, which drops
                                // any rounding left by the per-step velocities. Both movement bits
                                // are then cleared.
                                mover.x = mover.targetX;
                                mover.y = mover.targetY;
                                mover.flags = flags & InputState.mask(Integer.MIN_VALUE);
                                mover.statusFlags &= InputState.mask(268435456);
                            }
                        }
                    }
                    // Once no object moves, the opcode is restored and the script goes on past
                    // it. This case always yields, so movement advances one step per frame.
                    if (moving == 0) {
                        InputState.writeShort((short) 65, talkScripts, pc);
                        pc += 2;
                        obj.scriptPos += 2;
                    }
                    return;
                }
                case 66: {
                    ObjectData target = findObject(InputState.unsignedByte(talkScripts[pc + 2]));
                    if (target != null) {
                        target.flags &= InputState.mask(32768);
                    }
                    pc += 3;
                    obj.scriptPos += 3;
                    continue;
                }
                case 67: {
                    ObjectData target = findObject(InputState.unsignedByte(talkScripts[pc + 2]));
                    if (target != null) {
                        target.flags |= 0x8000;
                    }
                    pc += 3;
                    obj.scriptPos += 3;
                    continue;
                }
                case 68: { // turn the animation to the current facing
                    ObjectData target = findObject(InputState.unsignedByte(talkScripts[pc + 2]));
                    if (target != null) {
                        ActorState sprite = target.sprite;
                        // Animations come in even/odd pairs: halving and doubling keeps the even
                        // base, and the facing bit picks the side, so frame 5 with facing 0
                        // becomes 4. The instruction is 4 bytes long although only one operand
                        // byte is read.
                        sprite.frame = sprite.frame / 2 * 2 + (target.direction & 1);
                        ScriptPlayer.step(sprite);
                    }
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                }
                case 69: { // jump to a tile along an arc
                    if (skippingTalk) {
                        pc += 6;
                        obj.scriptPos += 6;
                        continue;
                    }
                    ObjectData target = findObject(InputState.unsignedByte(talkScripts[pc + 2]));
                    if (target != null) {
                        int stepSize = talkScripts[pc + 5] * 150 / 100;
                        int col = InputState.unsignedByte(talkScripts[pc + 3]);
                        int width = cellWidth;
                        int destX = width / 2 + col * width;
                        target.targetX = destX;
                        int row = InputState.unsignedByte(talkScripts[pc + 4]);
                        int height = cellHeight;
                        int destY = target.targetY = height / 2 + row * height;
                        int startX = target.x;
                        target.baseY = target.y;
                        int stepsX = Math.abs((destX - startX) / stepSize);
                        int stepsY = (destY - target.y) / stepSize;
                        int count = stepsX + 1;
                        // count is one more than the whole number of horizontal steps. velX is
                        // stored in eighths, since case 65 moves an arc by velocity >> 3.
                        target.steps = count;
                        target.velX = (destX - target.x) / count << 3;
                        // Every arc starts at -120, which is 15 pixels up per step in eighths. A
                        // destination above the start (negative stepsY) adds 8 more upward per row
                        // of steps.
                        target.velY = -120;
                        if (stepsY < 0) {
                            target.velY = (stepsY << 3) - 120;
                        }
                        target.accelX = 0;
                        // half must not be 0, so the horizontal distance has to be at least one
                        // stepSize; a count of 1 gives half 0 and a division by zero. Example: dx
                        // 48 with step byte 8 (scaled to 12) gives stepsX 4, count 5, velX 48 / 5
                        // = 9 << 3 = 72 and half 2. On level ground accelY is then 120 / 2 = 60.
                        int half = count / 2;
                        target.accelY = (short) (120 / half + (stepsY / half << 3));
                        // This status bit sends the object through the arc branch of case 65.
                        target.statusFlags |= 0x10000000;
                    }
                    pc += 6;
                    obj.scriptPos += 6;
                    continue;
                }
                case 70: {
                    if (skippingTalk) {
                        pc += 4;
                        obj.scriptPos += 4;
                        continue;
                    }
                    ObjectData target = findObject(InputState.unsignedByte(talkScripts[pc + 2]));
                    if (target != null) {
                        int at = pc + 3;
                        if (talkScripts[at] == 0) {
                            // Bits 16-19 (0xF0000) hold the low four bits of the operand: 5 stores
                            // 0x50000, and 0 clears the field.
                            target.attributes &= InputState.mask(983040);
                        } else {
                            target.attributes = target.attributes & InputState.mask(983040)
                                    | talkScripts[at] << 16 & 0xf0000;
                        }
                    }
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                }
                case 71:
                    setMessageColors(talkScripts[pc + 2], talkScripts[pc + 3]);
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                case 72:
                    setMessageMargins(null, talkScripts[pc + 2], talkScripts[pc + 3]);
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                case 75: { // center the camera on a tile
                    // Tile positions here use the camera layer's tile size, not cellWidth and
                    // cellHeight.
                    int x = InputState.unsignedByte(talkScripts[pc + 2]) * camera.tileWidth;
                    int row = InputState.unsignedByte(talkScripts[pc + 3]);
                    moveCameraTo(x, row * camera.tileWidth, camera.tileHeight, 0);
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                }
                case 76:
                    setBackground(talkScripts[pc + 2], talkScripts[pc + 3]);
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                case 81:
                    gameState.watchId = InputState.unsignedByte(talkScripts[pc + 2]);
                    gameState.watchTalkId = InputState.unsignedByte(talkScripts[pc + 3]);
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                case 82:
                    noRetreatTimer = InputState.readShort(pc + 2, talkScripts);
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                case 83:
                    gameState.talkTimer = InputState.readShort(pc + 2, talkScripts);
                    gameState.timedTalkId = InputState.unsignedByte(talkScripts[pc + 4]);
                    pc += 5;
                    obj.scriptPos += 5;
                    continue;
                case 84:
                    gameState.killGoal = InputState.unsignedByte(talkScripts[pc + 2]);
                    gameState.killGoalTalk = InputState.unsignedByte(talkScripts[pc + 3]);
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                case 91: { // set collision along a row
                    short start = InputState.unsignedByte(talkScripts[pc + 2]);
                    short row = InputState.unsignedByte(talkScripts[pc + 3]);
                    short count = InputState.unsignedByte(talkScripts[pc + 4]);
                    // A count of zero or less changes nothing.
                    for (int col = start; col < start + count; col++) {
                        backLayer.setCollision(col, row, talkScripts[pc + 5]);
                    }
                    pc += 6;
                    obj.scriptPos += 6;
                    continue;
                }
                case 92: { // set collision along a column
                    short col = InputState.unsignedByte(talkScripts[pc + 2]);
                    short start = InputState.unsignedByte(talkScripts[pc + 3]);
                    short count = InputState.unsignedByte(talkScripts[pc + 4]);
                    for (int row = start; row < start + count; row++) {
                        backLayer.setCollision(col, row, talkScripts[pc + 5]);
                    }
                    pc += 6;
                    obj.scriptPos += 6;
                    continue;
                }
                case 95:
                case 8095: { // scroll the objects inside a region
                    if (op > 8000) {
                        // scrollSteps counts frames of movement. A value of 3 moves objects on
                        // three frames (2, 1, 0 after each decrement), and the fourth frame
                        // finishes. A negative count finishes at once without moving anything.
                        if (--gameState.scrollSteps >= 0) {
                            int left = gameState.scrollX;
                            int top = gameState.scrollY;
                            int right = gameState.scrollWidth + left;
                            int bottom = gameState.scrollHeight + top;
                            for (int n = objectCount; n > 0; n--) {
                                ObjectData other = objects[objectCount - n];
                                int flags = other.flags;
                                // Only objects with none of the 0xa000 bits and at least one of
                                // the 0x5f bits are carried. The region edges are inclusive.
                                if ((0xa000 & flags) == 0 && (flags & 0x5f) != 0) {
                                    int x = other.x;
                                    if (x >= left) {
                                        int y = other.y;
                                        if (y >= top && x <= right && y <= bottom) {
                                            other.x = x + gameState.scrollDx;
                                            other.y = y + gameState.scrollDy;
                                        }
                                    }
                                }
                            }
                            // The region moves by the same amount as the objects it carried, so
                            // they are still inside it on the next step.
                            gameState.scrollX += gameState.scrollDx;
                            gameState.scrollY += gameState.scrollDy;
                            return;
                        }
                        gameState.scrollSteps = 0;
                        InputState.writeShort((short) 95, talkScripts, pc);
                        pc += 9;
                        obj.scriptPos += 9;
                        return;
                    }
                    gameState.scrollX = InputState.unsignedByte(talkScripts[pc + 2]) * cellWidth;
                    gameState.scrollY = InputState.unsignedByte(talkScripts[pc + 3]) * cellHeight;
                    gameState.scrollWidth = InputState.unsignedByte(talkScripts[pc + 4]) * cellWidth;
                    gameState.scrollHeight = InputState.unsignedByte(talkScripts[pc + 5]) * cellHeight;
                    gameState.scrollDx = talkScripts[pc + 6] * 150 / 100;
                    gameState.scrollDy = talkScripts[pc + 7] * 150 / 100;
                    gameState.scrollSteps = talkScripts[pc + 8];
                    // Setup does not advance pc, so the loop reads the rewritten 8095 at once and
                    // the first scroll step happens in this same frame.
                    InputState.writeShort((short) 8095, talkScripts, pc);
                    continue;
                }
                case 111: { // spawn an object that flies off in a random direction
                    int index = spawnItemDrop(obj, InputState.unsignedByte(talkScripts[pc + 2]), obj.x, obj.y);
                    ObjectData child = objects[index];
                    // Zero becomes 1, so the child always moves on both axes. The value is then
                    // doubled and clamped to ±8 horizontally and ±6 vertically. The 0x80000000
                    // flag and steps set below are what cases 65 and 112 step.
                    child.velX = randomBelow(5);
                    if (child.velX == 0) {
                        child.velX = 1;
                    }
                    child.velX *= 2;
                    if (child.velX < 0) {
                        if (child.velX < -8) {
                            child.velX = -8;
                        }
                    } else if (child.velX > 8) {
                        child.velX = 8;
                    }
                    child.velY = randomBelow(5);
                    if (child.velY == 0) {
                        child.velY = 1;
                    }
                    child.velY *= 2;
                    if (child.velY < 0) {
                        if (child.velY < -6) {
                            child.velY = -6;
                        }
                    } else if (child.velY > 6) {
                        child.velY = 6;
                    }
                    child.steps = randomInt(5) + 5;
                    child.flags |= 0x80000000;
                    pc += 3;
                    obj.scriptPos += 3;
                    continue;
                }
                case 112: { // wait until no object is moving
                    int moving = 0;
                    for (int k = objectCount - 1; k >= 0; k--) {
                        ObjectData other = objects[k];
                        int flags = other.flags;
                        if ((flags & 0x80000000) != 0) {
                            // As in case 65, steps is counted down before the move, but this moves
                            // by the raw velocity rather than eighths. A mover on its last step
                            // has its flag cleared instead.
                            if (--other.steps > 0) {
                                moving++;
                                moveObject(other, other.velX, other.velY);
                            } else {
                                other.flags = flags & InputState.mask(Integer.MIN_VALUE);
                            }
                        }
                    }
                    // pc advances only on a frame where nothing moved, so the instruction yields
                    // at least once after the last step.
                    if (moving == 0) {
                        pc += 2;
                        obj.scriptPos += 2;
                    }
                    return;
                }
                case 120: {
                    ObjectData target = findObject(InputState.unsignedByte(talkScripts[pc + 2]));
                    if (target != null) {
                        if (talkScripts[pc + 3] == 0) {
                            target.attributes &= ~0x200;
                        } else {
                            target.attributes |= 0x200;
                        }
                    }
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                }
                case 121: {
                    ObjectData target = findObject(InputState.unsignedByte(talkScripts[pc + 2]));
                    if (target != null) {
                        if (talkScripts[pc + 3] == 0) {
                            target.statusFlags &= ~1;
                        } else {
                            target.statusFlags |= 1;
                        }
                    }
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                }
                case 130:
                    if (talkScripts[pc + 2] == 0) {
                        slideStatusBar(8);
                        if ((obj.statusFlags & 0x20000) != 0) {
                            keyState.resetInput();
                        }
                    } else {
                        slideStatusBar(1);
                    }
                    pc += 3;
                    obj.scriptPos += 3;
                    continue;
                case 131: { // focus the first object with status bit 2
                    // Focus is cleared first, so operand 0 or no object with status bit 2 leaves
                    // it null. focusMode is written only for a non-zero operand.
                    gameState.focusObject = null;
                    int at = pc + 2;
                    if (talkScripts[at] != 0) {
                        for (int k = 0; k < objectCount; k++) {
                            ObjectData other = objects[k];
                            if ((other.statusFlags & 2) != 0) {
                                gameState.focusObject = other;
                                break;
                            }
                        }
                        gameState.focusMode = talkScripts[at];
                    }
                    pc += 3;
                    obj.scriptPos += 3;
                    continue;
                }
                case 132:
                    if (talkScripts[pc + 2] == 0) {
                        gameState.player.statusFlags &= ~0x20;
                    } else {
                        gameState.player.statusFlags |= 0x20;
                    }
                    pc += 3;
                    obj.scriptPos += 3;
                    continue;
                case 135:
                    gameState.player.statusFlags |= 0x20000;
                    setupTouchRegions();
                    pc += 2;
                    obj.scriptPos += 2;
                    continue;
                case 140:
                case 8140: { // knock an object away and let it fall
                    if (op > 8000) {
                        // This branch has no null check and relies on the object the start branch
                        // found still being at that index.
                        ObjectData target = findObject(InputState.unsignedByte(talkScripts[pc + 2]));
                        ScriptPlayer.execute(target.sprite, target);
                        // velX serves as a rising counter here and velY as its fixed change per
                        // frame. Starting at 200 with -16, the object rises 16 a frame for 13
                        // frames (200 down to 8). jumpPhase turns 1 once the counter drops below
                        // 160, on the third frame.
                        int rise = target.velX;
                        if (rise > 0) {
                            int fall = target.velY;
                            int next = target.velX = rise + fall;
                            target.y += fall;
                            if (next < 160) {
                                target.jumpPhase = 1;
                            }
                            return;
                        }
                        target.jumpPhase = 0;
                        InputState.writeShort((short) 140, talkScripts, pc);
                        pc += 3;
                        obj.scriptPos += 3;
                        return;
                    }
                    ObjectData target = findObject(InputState.unsignedByte(talkScripts[pc + 2]));
                    if (target == null) {
                        pc += 3;
                        obj.scriptPos += 3;
                        return;
                    }
                    ActorState sprite = target.sprite;
                    sprite.frame = (1 & target.direction) + 20;
                    ScriptPlayer.execute(sprite, target);
                    spawnEffect(target, 91, 0, 12, target.x, target.y);
                    target.statusFlags |= 0x10000000;
                    target.baseY = target.y;
                    target.velX = 200;
                    target.velY = -16;
                    target.accelY = 2;
                    // Start does not advance pc either. The rewritten 8140 is read right away, and
                    // the first rise step happens this frame.
                    InputState.writeShort((short) 8140, talkScripts, pc);
                    continue;
                }
                case 32767: // end of script
                    // Resetting scriptPos makes the next run start at scriptBase. Bit 0x10000000
                    // is cleared on both the object and the player, and the player is set
                    // controllable again.
                    obj.scriptPos = 0;
                    obj.flags &= InputState.mask(268435456);
                    gameState.player.flags &= InputState.mask(268435456);
                    setControllable(gameState.player, 1);
                    slideStatusBar(1);
                    if (gameState.keepLayer == 0) {
                        backLayer.reset();
                    }
                    endScript(obj.id);
                    return;
                default:
                    // An unknown opcode is skipped as a bare two-byte instruction, and the script
                    // yields.
                    pc += 2;
                    obj.scriptPos += 2;
                    return;
            }
        }
    }

    public static boolean paused;
    public boolean saveLoaded;
    public boolean menuConfirmed;
    public String overwritePrompt;
    public int itemIndex;
    public int pendingExit;
    public int spriteIndex;
    public int menuResult;
    public int bannerHeight;

    /**
     * While paused, nothing runs and there is no sleep, so the call returns at once. Otherwise the
     * frame reads input, updates, draws and is then padded to at least 41 ms.
     */
    @Override
    public final void onDrawFrame(GL10 gl) {
        // State 0 skips everything, including the clock, so Clock.ticks stops advancing.
        if (state == 0) {
            return;
        }
        if (!paused) {
            // startTime is taken before any work, so the sleep at the end counts input, update and
            // drawing time.
            long startTime = System.currentTimeMillis();
            long now = System.currentTimeMillis();
            Clock.now = now;
            // At most one tick per frame, even if several intervals have passed. lastTick is set
            // to now rather than advanced by tickInterval, so with an interval of 100 a gap of 250
            // ms still gives one tick.
            if (now - Clock.lastTick > Clock.tickInterval) {
                Clock.ticks++;
                Clock.lastTick = now;
            }
            // Input, update, drawing and endFrame all sit inside this check. In any state other
            // than 2, or while Canvas.drawing is still set, a frame only sleeps.
            if (!Canvas.drawing && state == 2) {
                dialogBox.updateState();
                // A break out of this block skips the remaining input handling, but tick
                // and drawing below still run.
                frame: {
                    if (menuActive) {
                        int phase = this.phase;
                        // Phase 90 is entered from action 5 with selectedChoice 0. handleChoiceKeys
                        // returning true means the choice is made. Any answer other than 0 returns
                        // to the menu with menuZoom at 1.0, so no zoom is running.
                        if (phase == 90) {
                            if (handleChoiceKeys()) {
                                if (selectedChoice == 0) {
                                    enterState(1, true);
                                    sceneState = 10;
                                } else {
                                    if (session.ready) {
                                        new LoaderThread(session).start();
                                    }
                                    addPauseMenuButtons();
                                    menuZoom = 1.0F;
                                    this.phase = 20;
                                }
                            }
                        } else if (phase == 65) {
                            // Phase 65 is entered from menu index 0 when a save exists. Answer 1
                            // rebuilds the menu buttons and goes back to phase 20, any other
                            // answer goes to phase 80. menuResult is cleared in both cases.
                            if (handleChoiceKeys()) {
                                if (selectedChoice == 1) {
                                    menuZoom = 1.0F;
                                    this.phase = 20;
                                    addTitleMenuButtons();
                                } else {
                                    this.phase = 80;
                                }
                                menuResult = 0;
                            }
                        } else if (phase == 20) {
                            // Menu buttons use ids 7 to 11; releasing one starts the zoom that confirms it
                            if (!titleMode || menuZoom == 1.0F) {
                                // Outside the bonus menu, buttons are polled even while the zoom
                                // runs, and a new release restarts it at 1.05. In the bonus menu,
                                // input waits until menuZoom is back to exactly 1.0.
                                menuPressed = false;
                                // The loop stops at the first released button, so if several are
                                // released in one frame the lowest id wins.
                                for (int i = 0; i < BUTTON_COUNT; i++) {
                                    int button = i + BUTTON_ID_BASE;
                                    if (keyState.isPressed(button)) {
                                        menuIndex = i;
                                        soundPlayer.play(30, false);
                                    }
                                    if (keyState.held(button)) {
                                        menuIndex = i;
                                        menuPressed = true;
                                    }
                                    if (keyState.released(button)) {
                                        menuPressed = true;
                                        menuIndex = i;
                                        soundPlayer.play(31, false);
                                        // Any value just above 1.0 starts the zoom below. Adding
                                        // 0.05 per frame, it passes 1.3 after about five or six
                                        // frames, the exact count depending on float rounding near
                                        // 1.3, which is roughly a quarter second at 41 ms per
                                        // frame.
                                        menuZoom = 1.05F;
                                        break;
                                    }
                                }
                            }
                            boolean confirmed;
                            float currentAlpha = menuZoom;
                            // Exactly 1.0 means idle and anything above means a zoom is in
                            // progress. Every path that returns to idle sets 1.0 exactly.
                            if (currentAlpha > 1.0F) {
                                menuPressed = true;
                                menuZoom = currentAlpha + 0.05F;
                                confirmed = menuZoom > 1.3F;
                            } else {
                                confirmed = false;
                            }
                            if (confirmed) {
                                refreshConnection(1);
                                menuConfirmed = true;
                                // In the bonus menu, menuIndex is used directly. Otherwise it is
                                // first mapped through the action table below.
                                if (titleMode) {
                                    int index = menuIndex;
                                    if (index == 0) {
                                        if (!hasSave) {
                                            this.phase = 80;
                                        } else {
                                            overwritePrompt = DialogBox.loadMessage(7);
                                            this.phase = 65;
                                            selectedChoice = 0;
                                            addChoiceButtons();
                                        }
                                        menuResult = 1;
                                    } else if (index == 1) {
                                        if (!hasSave) {
                                            menuZoom = 1.0F;
                                        } else {
                                            bonusLocked = false;
                                            saveLoaded = false;
                                            loadGame();
                                            // The assignment copies hasProgress into bonusLocked, and
                                            // demoMode mirrors it. loadGame must leave
                                            // slots[0] non-null.
                                            if (bonusLocked = slots[0].hasProgress) {
                                                demoMode = true;
                                            } else {
                                                demoMode = false;
                                            }
                                            enterState(8, false);
                                            openSaveMenu(10, false);
                                            sceneState = 300;
                                        }
                                    } else if (index == 2) {
                                        enterState(8, true);
                                        openHelpPages(0);
                                        sceneState = 140;
                                    } else if (index == 3) {
                                        openSettings();
                                        this.phase = 60;
                                    } else if (index == 4) {
                                        enterState(8, true);
                                        openHelpPages(1);
                                        sceneState = 140;
                                    }
                                } else {
                                    // The full menu maps indices 0 to 4 to actions 0, 1, 2, 3, 5.
                                    // The reduced menu drops action 1, so its index 1 gives action
                                    // 2. When reducedMenu is set, menuIndex must be 0 to 3,
                                    // because that row has four entries.
                                    int action = (new int[][]{{0, 1, 2, 3, 5}, {0, 2, 3, 5}})[reducedMenu ? 1 : 0][menuIndex];
                                    if (action == 0) {
                                        session.hideSecondBanner();
                                        if (!reducedMenu) {
                                            soundPlayer.play(pauseTrack, true, false);
                                            addPlayButtons();
                                            refreshConnection(1);
                                        }
                                        enterState(8, false);
                                        if (reducedMenu) {
                                            addTownMenuButtons();
                                        }
                                    } else if (action == 1) {
                                        session.hideSecondBanner();
                                        enterState(8, false);
                                        addPlayButtons();
                                        openEquipMenu(false);
                                        sceneState = 500;
                                    } else if (action == 2) {
                                        session.hideSecondBanner();
                                        enterState(8, false);
                                        openHelpPages(0);
                                        sceneState = 140;
                                    } else if (action == 3) {
                                        session.hideSecondBanner();
                                        openSettings();
                                        this.phase = 60;
                                    } else if (action == 5) {
                                        session.hideSecondBanner();
                                        this.phase = 90;
                                        addChoiceButtons();
                                        selectedChoice = 0;
                                    }
                                }
                            }
                        }
                    } else if (!gameFrozen) {
                        // State 20 is the only one where the player's actions are read.
                        if (sceneState == 20) {
                            // An exit requested by releasing button 17 or 54 is stored in
                            // pendingExit and carried out on the next frame. It is checked first,
                            // so a pending exit wins over any new input.
                            int exitAction = pendingExit;
                            if (exitAction == 20) {
                                pendingExit = 0;
                                enterState(1, false);
                            } else if (exitAction == 25) {
                                pendingExit = 0;
                                openGoldShop();
                                sceneState = 120;
                            } else if (keyState.released(17)) {
                                // Button 17 is only honoured while playControlsActive is set. Button 54 also
                                // needs networkConnected.
                                if (playControlsActive) {
                                    pendingExit = 20;
                                }
                            } else if (keyState.released(54)) {
                                if (playControlsActive && networkConnected) {
                                    pendingExit = 25;
                                }
                            } else {
                                keyState.isPressed(12);
                                ObjectData player = gameState.player;
                                int stateFlags = player.flags;
                                // Player input is read only when none of the bits in 0x1003c000
                                // are set, and either bit 0x800000 is clear or lockCount is below
                                // 1.
                                if ((0x1003c000 & stateFlags) == 0 && ((stateFlags & 0x800000) == 0 || player.lockCount < 1)) {
                                    int statusFlags = player.statusFlags;
                                    if ((0x40000 & statusFlags) != 0) {
                                        // The player is caught and breaks free by tapping button 12
                                        if (player.struggleTimer >= 999) {
                                            // 999 is a marker set after the fourth tap. From then
                                            // on only the break-free animation plays until the
                                            // sprite raises its flags bit 4, and then the status
                                            // bit is cleared and the boss's arm (updateTrail,
                                            // held in state 40) goes to state 30 and lets go.
                                            ActorState sprite = player.sprite;
                                            sprite.frame = (player.direction & 1) + 18;
                                            ScriptPlayer.execute(sprite, player);
                                            if ((player.sprite.flags & 4) != 0) {
                                                player.statusFlags &= ~0x40000;
                                                drawMode = 2;
                                                trailState = 30;
                                                trailTimer = 1;
                                                resolveHit(gameState.player, avatar, 0, false);
                                            }
                                        } else {
                                            player.sprite.frame = (player.direction & 1) + 38;
                                            if (player.shakeTicks > 0) {
                                                // Each tap shakes the player by 2 pixels to a random
                                                // side for four frames, together with a screen
                                                // shake.
                                                player.shakeOffset = randomBelow(2) == 0 ? -2 : 2;
                                                shakeScreen(3);
                                                if (--player.shakeTicks <= 0) {
                                                    player.shakeOffset = 0;
                                                }
                                            }
                                            if (keyState.isPressed(12)) {
                                                player.shakeTicks = 4;
                                                // The fourth tap frees the player and leaves before
                                                // struggleTimer is incremented, so the marker 999 is
                                                // kept.
                                                if (++player.pressCount >= 4) {
                                                    player.struggleTimer = 999;
                                                    player.shakeOffset = 0;
                                                    break frame;
                                                }
                                            }
                                            // This sends the command on two of every four frames,
                                            // when the timer is 1, 4, 5, 8, 9 and so on.
                                            if ((++player.struggleTimer & 2) == 0) {
                                                resolveHit(avatar, player, 0, false);
                                            }
                                            // If the player is not freed within 96 frames, about 4
                                            // s at 41 ms per frame, the hold ends anyway and the
                                            // player gets hitState 22.
                                            if (player.struggleTimer > 96) {
                                                player.struggleTimer = 0;
                                                player.statusFlags &= ~0x40000;
                                                drawMode = 2;
                                                trailState = 30;
                                                trailTimer = 1;
                                                player.hitState = 22;
                                                player.shakeOffset = 0;
                                                resolveHit(avatar, player, 0, false);
                                            }
                                            ScriptPlayer.execute(player.sprite, player);
                                        }
                                    } else {
                                        // Bit 0x40000000 is set when a script starts at 524. Until
                                        // the sprite raises its flags bit 1, the frame only
                                        // animates, and then the bit is cleared.
                                        if ((statusFlags & 0x40000000) != 0) {
                                            ScriptPlayer.execute(player.sprite, player);
                                            ActorState sprite = player.sprite;
                                            if ((sprite.flags & 1) == 0) {
                                                break frame;
                                            }
                                            // The compound assignment clears 0x40000000 first and
                                            // then tests 0x80000000 on the result. When that bit
                                            // is set, the sprite's carriedId and the stored id
                                            // swap places.
                                            if (((player.statusFlags &= 0xbfffffff) & 0x80000000) != 0) {
                                                int carried = sprite.carriedId;
                                                sprite.carriedId = gameState.storedId;
                                                gameState.storedId = carried;
                                            }
                                        }
                                        // Bit 0x80000 marks "moving this frame". It is cleared
                                        // here and set again by any d-pad direction, and it
                                        // decides both the walk animation and whether moveObject
                                        // runs.
                                        player.flags &= ~0x80000;
                                        if ((player.statusFlags & 0x40000000) == 0) {
                                            if (keyState.isPressed(7)) {
                                                if ((player.statusFlags & 0x80000000) != 0) {
                                                    soundPlayer.play(21, false);
                                                    applyAction(player, 30);
                                                    break frame;
                                                }
                                                int buffFlags = player.buffFlags;
                                                // The action needs buffFlags bit 0x20, together with
                                                // either bit 0x10 set or actionAvailable clear.
                                                if ((buffFlags & 0x20) != 0 && !((buffFlags & 0x10) == 0 && actionAvailable)) {
                                                    soundPlayer.play(37, false);
                                                    soundPlayer.play(80, false);
                                                    applyAction(player, 80);
                                                    break frame;
                                                }
                                            }
                                            if (keyState.isPressed(14) && !gameState.menuOpen) {
                                                // The inventory opens only if at least one of all
                                                // eight slots holds an item (value 0 or more).
                                                int filled = 0;
                                                for (int slot = 0; slot < 8; slot++) {
                                                    if (gameState.skillItems[slot] >= 0) {
                                                        filled++;
                                                    }
                                                }
                                                if (filled > 0) {
                                                    actorScriptsEnabled = false;
                                                    // Wallet counts 205 and 204 raise storage and
                                                    // visible slots to 8. debugMaxStats forces bonusLevel to
                                                    // 99.
                                                    if (wallet.getCount(205) > 0) {
                                                        gameState.accessorySlotCount = 8;
                                                    }
                                                    if (wallet.getCount(204) > 0) {
                                                        gameState.skillSlotCount = 8;
                                                    }
                                                    if (debugMaxStats) {
                                                        gameState.bonusLevel = 99;
                                                    }
                                                    filledSlotCount = gameState.skillSlotCount;
                                                    short[] stats = GameConfig.skillData;
                                                    int count = 0;
                                                    // Non-empty slots among the first skillSlotCount are
                                                    // packed to the front of the parallel arrays. For
                                                    // example, slots [3, -1, 5] give slotItems [3, 5]
                                                    // and activeCount 2, so each array must hold
                                                    // skillSlotCount entries.
                                                    for (int slot = 0; slot < filledSlotCount; slot++) {
                                                        int item = gameState.skillItems[slot];
                                                        if (item >= 0) {
                                                            int[] slotItems = gameState.slotItems;
                                                            slotItems[count] = item;
                                                            skillSlotLocked[count] = 0;
                                                            // skillData holds three shorts per row, and the row
                                                            // is itemTable[item][7]. For row 2, the frame is
                                                            // stats[6] and the base requirement is stats[7].
                                                            skillSlotTypes[count] = stats[GameConfig.itemTable[slotItems[count]][7] * 3 + 0];
                                                            skillSlotCosts[count] = stats[GameConfig.itemTable[slotItems[count]][7] * 3 + 1] + gameState.levelOffset;
                                                            byte bonus = gameState.bonusLevel;
                                                            // An item is flagged when wallet count 201 plus
                                                            // bonusLevel is below its requirement, for example 3
                                                            // + 0 < 5.
                                                            if (wallet.getCount(201) + bonus < skillSlotCosts[count]) {
                                                                skillSlotLocked[count] = 1;
                                                            }
                                                            count++;
                                                        }
                                                    }
                                                    filledSlotCount = count;
                                                    ButtonSpec spec = new ButtonSpec();
                                                    playControlsActive = false;
                                                    // All current buttons are removed, so while the
                                                    // inventory is open only its close button (id 10)
                                                    // and the eight slot buttons (ids 29 to 36) exist.
                                                    keyState.clearButtons();
                                                    spec.reset();
                                                    spec.flags = -2146435072;
                                                    spec.id = 10;
                                                    spec.x = 440;
                                                    spec.y = 290;
                                                    spec.width = 40;
                                                    spec.height = 35;
                                                    keyState.addButton(spec);
                                                    // Eight item slots in two groups of four columns
                                                    for (int slot = 0; slot < 8; slot++) {
                                                        spec.flags = -2146435072;
                                                        spec.id = slot + 29;
                                                        int column = slot % 4;
                                                        // Slots 0 to 3 use the column offsets directly, and
                                                        // slots 4 to 7 are shifted 214 px right. Slot 6 is
                                                        // column 2 at x = 214 + slotXs[2], so both offset
                                                        // arrays need four entries.
                                                        spec.x = slot / 4 * 214 + slotXs[column];
                                                        spec.y = slotYs[column];
                                                        spec.width = 30;
                                                        spec.height = 30;
                                                        keyState.addButton(spec);
                                                    }
                                                    gameState.menuOpen = true;
                                                    itemSelectState = 0;
                                                    menuZoom = 1.0F;
                                                    scale = 1.0F;
                                                    soundPlayer.play(31, false);
                                                    sceneState = 50;
                                                    break frame;
                                                }
                                            }
                                            // This is reached only when button 14 did not open the
                                            // inventory. Button 7 then toggles item use, with mode
                                            // 0 while buffFlags bit 0x10 is set and mode 1
                                            // otherwise.
                                            if (keyState.isPressed(7)) {
                                                if ((player.buffFlags & 0x10) != 0) {
                                                    toggleRide(player, 0);
                                                    break frame;
                                                }
                                                toggleRide(player, 1);
                                                break frame;
                                            }
                                        }
                                        int[] dpad = keyState.dpad;
                                        int moveY;
                                        // Vertical speed is 2 less than horizontal, so speed 6
                                        // moves 4 px per frame up or down. Down overrides up and
                                        // right overrides left when both are held. Only horizontal
                                        // input changes facing.
                                        if (dpad[0] > 0) {
                                            player.flags |= 0x80000;
                                            // (facing & 1) + N picks the facing-specific variant:
                                            // facing 0 gives N and facing 1 gives N + 1.
                                            player.sprite.frame = (player.direction & 1) + 2;
                                            moveY = -(player.speed - 2);
                                        } else {
                                            moveY = 0;
                                        }
                                        if (dpad[1] > 0) {
                                            player.flags |= 0x80000;
                                            player.sprite.frame = (player.direction & 1) + 2;
                                            moveY = player.speed - 2;
                                        }
                                        int moveX;
                                        if (dpad[2] > 0) {
                                            player.flags |= 0x80000;
                                            player.direction = 0;
                                            player.sprite.frame = 2;
                                            moveX = -player.speed;
                                        } else {
                                            moveX = 0;
                                        }
                                        if (dpad[3] > 0) {
                                            player.flags |= 0x80000;
                                            player.direction = 1;
                                            player.sprite.frame = 3;
                                            moveX = player.speed;
                                        }
                                        if ((player.flags & 0x80000) != 0) {
                                            ScriptPlayer.execute(player.sprite, player);
                                            moveObject(player, moveX, moveY);
                                        }
                                        if ((player.buffFlags & 0x10) != 0 && (player.flags & 0x80000) != 0) {
                                            playRideSound(player.heldKind);
                                        }
                                        // Holding button 12 repeats the action every frame, unlike
                                        // the tap counting above, which uses pressed.
                                        if (!gameState.menuOpen) {
                                            if ((player.buffFlags & 0x10) != 0) {
                                                pickUpItem(player);
                                            }
                                            if (keyState.held(12)) {
                                                if ((player.buffFlags & 0x10) == 0) {
                                                    if ((player.statusFlags & 0x80000000) != 0) {
                                                        soundPlayer.play(21, false);
                                                        applyAction(player, 30);
                                                        break frame;
                                                    }
                                                    // A positive result means a script has started. The
                                                    // player then waits in the 0x40000000 branch above
                                                    // on the following frames.
                                                    if (pickUpItem(player) > 0) {
                                                        soundPlayer.play(25, false);
                                                        player.statusFlags |= 0x40000000;
                                                        break frame;
                                                    }
                                                }
                                                if ((player.buffFlags & 0x10) != 0) {
                                                    player.actionVariant = 1;
                                                } else {
                                                    player.actionVariant = 0;
                                                }
                                                applyAction(player, 12);
                                                break frame;
                                            }
                                        }
                                        // When no direction is held, the idle animation for the
                                        // current facing plays.
                                        if ((player.flags & 0x80000) == 0) {
                                            ActorState sprite = player.sprite;
                                            sprite.frame = (player.direction & 1) + 0;
                                            ScriptPlayer.execute(sprite, player);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // tick runs even when input handling left the block early.
                tick();
                // paused is read again here, so a pause raised during input or update skips
                // drawing this frame.
                if (!paused) {
                    // While this is set, the next frame skips input handling; it is cleared once
                    // the GL state is restored below.
                    Canvas.drawing = true;
                    canvas.flags = 0;
                    gl.glLoadIdentity();
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    gl.glEnable(GL10.GL_BLEND);
                    drawCurrentScreen();
                    GameStateData data = gameState;
                    if (data != null) {
                        ObjectData player = data.player;
                        if (player != null && (player.statusFlags & 0x20000) != 0) {
                            // The icon is centred 30 px from the right edge and 28 px from the top
                            // while status bit 0x20000 is set.
                            int iconX = Canvas.width - 30;
                            Image icon = SpriteCache.loadSprite(61, true);
                            canvas.drawImage(icon, iconX - icon.getWidth() / 2, 28 - icon.getHeight() / 2);
                        }
                    }
                    if (playControlsActive && screenTransition.mode == 10) {
                        // On-screen controls: direction pad on the left, action buttons on the right
                        int padY = Layout.position(Canvas.height, -100, 15, 18);
                        Image pad = SpriteCache.loadSprite(50, true);
                        canvas.drawImage(pad, 67 - pad.getWidth() / 2, padY - pad.getHeight() / 2);
                        int[] dpad = keyState.dpad;
                        int knobX;
                        int knobY;
                        knob: {
                            if (dpad[0] > 0 || dpad[1] > 0 || dpad[2] > 0 || dpad[3] > 0) {
                                // The active touch's button is looked up in directionKeys. The
                                // arrays at the same index give the arrow sprite, its draw transform
                                // and the knob offset, doubled, so every one of them must be at
                                // least as long as directionKeys. With no match, the knob stays centred.
                                for (int i = 0; i < directionKeys.length; i++) {
                                    if (keyState.touches[InputState.activeTouch].padDirection == directionKeys[i]) {
                                        Image arrow = SpriteCache.loadSprite(directionSprites[i], true);
                                        canvas.drawTile(arrow, 0, arrow.getWidth(), arrow.getHeight(), 67 - arrow.getWidth() / 2, padY - arrow.getHeight() / 2, directionMasks[i]);
                                        canvas.flags = 0;
                                        knobX = directionDx[i] * 2;
                                        knobY = directionDy[i] * 2;
                                        break knob;
                                    }
                                }
                            }
                            knobY = 0;
                            knobX = 0;
                        }
                        canvas.flags = 0;
                        Image knobImage = SpriteCache.loadSprite(51, true);
                        canvas.drawImage(knobImage, 67 + knobX - knobImage.getWidth() / 2, padY + knobY - knobImage.getHeight() / 2);
                        int width = Canvas.width;
                        // Controls are placed from the right edge. With width 800, the action
                        // button is at 758, inventory at 685, use at 605, menu at 761 and exit at
                        // 705.
                        int actionX = width - 51 + 9;
                        int height = Canvas.height;
                        int actionY = Layout.position(height, -143, 15, 28);
                        int inventoryX = width - 146 + 31;
                        int smallY = Layout.position(height, -68, 15, 16);
                        int useX = width - 260 + 65;
                        int menuX = width - 39;
                        int exitX = menuX - 56;
                        Image actionIcon;
                        if (controlMode == 2) {
                            actionIcon = SpriteCache.loadSprite(55, true);
                        } else {
                            actionIcon = SpriteCache.loadSprite(56, true);
                        }
                        // A held button is drawn at 1.2 times its size, with highlight sprite 54
                        // on top at the same scale.
                        float actionScale = keyState.held(12) ? 1.2F : 1.0F;
                        canvas.drawScaled(actionIcon, actionX - actionIcon.getWidth() / 2, actionY - actionIcon.getHeight() / 2, actionScale, actionScale);
                        if (keyState.held(12)) {
                            Image highlight = SpriteCache.loadSprite(54, true);
                            canvas.drawScaled(highlight, actionX - highlight.getWidth() / 2, actionY - highlight.getHeight() / 2, actionScale, actionScale);
                        }
                        float inventoryScale = keyState.held(14) ? 1.2F : 1.0F;
                        // Control mode 2 hides the inventory, use and exit buttons and swaps in
                        // other icons for action and menu.
                        if (controlMode != 2) {
                            Image inventoryIcon = SpriteCache.loadSprite(57, true);
                            canvas.drawScaled(inventoryIcon, inventoryX - inventoryIcon.getWidth() / 2, smallY - inventoryIcon.getHeight() / 2, inventoryScale, inventoryScale);
                            if (keyState.held(14)) {
                                Image highlight = SpriteCache.loadSprite(54, true);
                                canvas.drawScaled(highlight, inventoryX - highlight.getWidth() / 2, smallY - highlight.getHeight() / 2, inventoryScale, inventoryScale);
                            }
                        }
                        float useScale = keyState.held(7) ? 1.2F : 1.0F;
                        int control = controlMode;
                        if (control != 2) {
                            int carrying = gameState.player.buffFlags & 0x10;
                            Image useIcon = null;
                            // When not carrying (bit 0x10 clear), actionAvailable takes priority over
                            // control mode 1. When carrying, control mode 1 takes priority. With
                            // neither, no use icon and no highlight are drawn.
                            if (carrying == 0) {
                                if (actionAvailable) {
                                    useIcon = SpriteCache.loadSprite(59, true);
                                } else if (control == 1) {
                                    useIcon = SpriteCache.loadSprite(58, true);
                                }
                            } else if (control == 1) {
                                useIcon = SpriteCache.loadSprite(58, true);
                            } else if (actionAvailable) {
                                useIcon = SpriteCache.loadSprite(59, true);
                            }
                            if (useIcon != null) {
                                canvas.drawScaled(useIcon, useX - useIcon.getWidth() / 2, smallY - useIcon.getHeight() / 2, useScale, useScale);
                            }
                            if (keyState.held(7) && useIcon != null) {
                                Image highlight = SpriteCache.loadSprite(54, true);
                                canvas.drawScaled(highlight, useX - highlight.getWidth() / 2, smallY - highlight.getHeight() / 2, useScale, useScale);
                            }
                        }
                        Image menuIcon;
                        if (controlMode == 2) {
                            menuIcon = SpriteCache.loadSprite(61, true);
                        } else {
                            menuIcon = SpriteCache.loadSprite(60, true);
                        }
                        float menuScale = keyState.held(17) ? 1.2F : 1.0F;
                        canvas.drawScaled(menuIcon, menuX - menuIcon.getWidth() / 2, 25 - menuIcon.getHeight() / 2, menuScale, menuScale);
                        float exitScale = keyState.held(54) ? 1.2F : 1.0F;
                        if (controlMode != 2) {
                            Image exitIcon = SpriteCache.loadSprite(2269, true);
                            canvas.drawScaled(exitIcon, exitX - exitIcon.getWidth() / 2, 25 - exitIcon.getHeight() / 2, exitScale, exitScale);
                        }
                    }
                    // The client states and blending enabled before drawing are turned off before
                    // drawing is marked finished.
                    canvas.gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                    canvas.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    canvas.gl.glDisable(GL10.GL_BLEND);
                    Canvas.drawing = false;
                    if (networkConnected) {
                        bannerHeight = session.bannerHeightPx;
                        // This takes whole seconds since lastConnectionTime modulo 60, so 15 s
                        // passes and 65 s (giving 5) does not. Once acted on, the time is reset,
                        // so the banner is re-checked about every 11 s.
                        if ((System.currentTimeMillis() - lastConnectionTime) / 1000L % 60L > 10L) {
                            if (!(session.ready && session.secondBannerShown)) {
                                if (session.bannerLoadState < 3) {
                                    session.showBanner();
                                    canvas.setBannerOffset(bannerHeight);
                                } else {
                                    session.hideBanner();
                                    canvas.setBannerOffset(0);
                                }
                                lastConnectionTime = System.currentTimeMillis();
                            }
                        }
                        // This runs every frame and keeps the canvas offset matching the banner:
                        // banner height while shown with fewer than 3 retries, otherwise 0.
                        if (session.ready && session.bannerEnabled && session.bannerLoadState != 0 && session.bannerShown) {
                            if (session.bannerLoadState < 3) {
                                canvas.setBannerOffset(bannerHeight);
                            } else {
                                session.hideBanner();
                                canvas.setBannerOffset(0);
                            }
                        } else {
                            canvas.setBannerOffset(0);
                        }
                    }
                    frameCounter++;
                }
                frameCounter++;
                // endFrame comes last, after both input handling and the on-screen controls have
                // read this frame's button states.
                keyState.endFrame();
            }
            // Keep each frame at least 41 ms long
            long elapsed = System.currentTimeMillis() - startTime;
            // A 41 ms minimum caps the loop at about 24 frames per second. An interrupted sleep
            // just ends the frame early.
            if (elapsed < 41L) {
                try {
                    Thread.sleep(41L - elapsed);
                } catch (Exception ignored) {
                }
            }
        }
    }

	public int offset;
	public boolean pressed;
	public float[] values;
	public int scrollBound;
	public int scrollShift;

	// ── GL lifecycle ─────────────────────────────────────────────────────
	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height) {
		app.screenWidth = width;
		app.screenHeight = height;

		Canvas.width = width;
		Canvas.height = height;
		canvas.surfaceHeight = height;
		canvas.setViewport(gl, width, height, 480, 320);
		Canvas.viewX = 0;
		Canvas.viewY = 0;
		Canvas.width = 480;
		Canvas.height = 320;
		// This maps device pixels to the 480x320 reference; a 960-wide surface gives scaleX 0.5.
		canvas.scaleX = (float) 480 / Canvas.width;
		canvas.scaleY = (float) 320 / Canvas.height;
		try {
			if (session != null) {
				canvas.setBannerOffset(0);
				// The connection mode is only used while a shown banner has 1 or 2 retries. From 3
				// retries on, the banner is hidden and mode 0 is used.
				final boolean bannerActive = session.ready && session.bannerEnabled
						&& (session.bannerLoadState != 0) && session.bannerShown;
				if (bannerActive) {
					if (session.bannerLoadState >= 3) {
						session.hideBanner();
						canvas.setBannerOffset(0);
					} else {
						canvas.setBannerOffset(bannerHeight);
					}
				} else {
					canvas.setBannerOffset(0);
				}
			}
		} catch (Exception e) {
			// ignore
		}
	}

	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
		int width = app.screenWidth, height = app.screenHeight;
		canvas.gl = gl;

		Canvas.textPaint = null;
		Canvas.textPaint = new Paint();
		Canvas.textPaint.setTextSize(20);
		Canvas.textPaint.setAntiAlias(true);
		Canvas.textPaint.setTextAlign(Paint.Align.LEFT);
		Canvas.textPaint.setStyle(Paint.Style.FILL);
		canvas.textBounds = null;
		canvas.textBounds = new Rect();
		new Rect();
		new RectF();
		canvas.bitmapPaint = null;
		canvas.bitmapPaint = new Paint();
		canvas.bitmapPaint.setARGB(255, 255, 255, 255);
		canvas.bitmapPaint.setAntiAlias(true);
		canvas.bitmapPaint.setFilterBitmap(true);
		canvas.clearColor = 0xFF000000;

		Canvas.textPaint.getTextBounds("A", 0, 1, canvas.textBounds);
		Canvas.textPaint.getTextBounds("測", 0, 1, canvas.textBounds);

		Canvas.viewX = 0;
		Canvas.viewY = 0;
		canvas.rotation = 0;
		canvas.clipped = false;

		Canvas.width = width;
		Canvas.height = height;
		canvas.surfaceHeight = height;

		Log.d("","480,320real wh:"+Canvas.width+ ","+Canvas.height);
		Canvas.width = 480;
		Canvas.height = 320;

		canvas.blendEnabled = true;
		canvas.textureEnabled = true;
		canvas.alphaTest = true;

		canvas.gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);		// Really Nice Perspective Calculations
		canvas.gl.glClearColor(0.0f, 0.0f, 0.0f, 1f);						// Black Background
		canvas.gl.glShadeModel(GL10.GL_SMOOTH); 							// Enable Smooth Shading
		canvas.gl.glDisable(GL10.GL_DEPTH_TEST);							// Disable depth testing
		canvas.gl.glDisable(GL10.GL_DITHER);									// Disable dithering
		canvas.gl.glDisable(GL10.GL_LIGHTING);								// Disable lighting
		canvas.gl.glEnable(GL10.GL_TEXTURE_2D);								// Enable  Textures
		canvas.gl.glDisable(GL10.GL_BLEND);									// Disable Blending
		canvas.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);							// Clear drawing buffer

		// This takes effect only once GL_BLEND is enabled, since blending is disabled above.
		canvas.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		canvas.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		canvas.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		String str=canvas.gl.glGetString(GL10.GL_VERSION);
		Log.d("","Support:"+str);
		str=canvas.gl.glGetString(GL10.GL_EXTENSIONS);
		if(str.contains("GL_OES_vertex_buffer_object"))
		{
			Log.d("","SupportVBO");
		}
		Log.d("","Support2:"+str);

		// Initialize the vertex buffer
		canvas.byteBuffer = ByteBuffer.allocateDirect(canvas.vertexData.length * 4); // 4 bytes per float
		canvas.byteBuffer.order(ByteOrder.nativeOrder());
		canvas.vertexBuffer = canvas.byteBuffer.asFloatBuffer();

		// Initialize the color buffer
		canvas.byteBuffer = ByteBuffer.allocateDirect(canvas.colorData.length * 4); // 4 bytes per float
		canvas.byteBuffer.order(ByteOrder.nativeOrder());
		canvas.colorBuffer = canvas.byteBuffer.asFloatBuffer();

		canvas.activeVertices = canvas.vertexBuffer;
		canvas.activeColors = canvas.colorBuffer;

		// From here the canvas is treated as a 480x320 surface with scale 1.0, until a surface
		// change rescales it.
		Canvas.width = 480;
		Canvas.height = 320;
		canvas.surfaceHeight = 320;
		canvas.setViewport(canvas.gl, 480, 320, 480, 320);

		Canvas.viewX = 0;
		Canvas.viewY = 0;
		Canvas.width = 480;
		Canvas.height = 320;
		canvas.scaleX = (float) 480 / Canvas.width;
		canvas.scaleY = (float) 320 / Canvas.height;

		if (state == 1) {
			setScreen(2);
		}
	}

	public final void spawnOfType(int type, int count, int x, int y, int direction){
		byte[] data=new byte[18];
		// The table entry counts 2-byte units, so it is doubled to get a byte index into
		// dataBufferA.
		int setEntry = GameConfig.levelTable[currentLevelRow][5] * 2;
		int at = InputState.unsigned(InputState.readShort(setEntry, dataBufferA));
		// Walk the record list: a 2-byte id followed by a 17-byte record, ended by 32767
		while (at < dataBufferA.length) {
			short id = InputState.readShort(at, dataBufferA);
			at+=2;
			if (id == 32767) {
				break;
			}
			int recordType = dataBufferA[at];
			// The record's first byte is compared unsigned, so a stored -1 matches type 255. A
			// later matching record overwrites an earlier one.
			if (type == (recordType + 256 & 0xff)) {
				System.arraycopy(dataBufferA, at, data, 0, 17);
			}
			at+=17;
		}
		// Screen coordinates are stored as grid cells
		data[2]=(byte)(x/cellWidth);
		data[3]=(byte)(y/cellHeight);
		data[4]=(byte)direction;
		// A count of zero or less keeps the record's own value.
		if (count > 0) {
			data[9] = (byte) count;
		}
		spawnObject(0, data);
	}

	// ── HUD / UI drawing ─────────────────────────────────────────────────

	public final void addTouchRegions() {
		snapSoundPlayed = false;
		ButtonSpec r = new ButtonSpec();
		keyState.clearButtons();

		// Whole reference screen as one region (kind 7)
		r.reset();
		r.flags = -2146435072;
		r.id = 7;
		// Region x and y are centres, so this region spans the whole reference screen.
		r.x = Canvas.width / 2;
		r.y = Canvas.height / 2;
		r.width = Canvas.width;
		r.height = Canvas.height;
		keyState.addButton(r);

		// Bottom-right corner button (kind 10)
		r.flags = -2146435072;
		r.id = 10;
		r.x = (Canvas.width) - 40;
		r.y = (Canvas.height) - 20;
		r.width = 50;
		r.height = 40;
		keyState.addButton(r);

	}

	public final void drawTitleMenu() {
		Image img;
		img = SpriteCache.loadSprite(130, true);
		canvas.drawImage(img, 0, 0);                 // panel background
		// Layers build up with stateCounters[1]; later draws cover earlier ones, so keep this
		// order.
		if(stateCounters[1] >= 1)
		{
			canvas.drawImage(SpriteCache.loadSprite(134, true), 0, 0);
		}
		if(stateCounters[1] >= 3)
		{
			canvas.drawImage(SpriteCache.loadSprite(132, true), 0, 0);
		}
		if(stateCounters[1] >= 1)
		{
			canvas.drawImage(SpriteCache.loadSprite(167, true), 0, 0);
		}
		if(stateCounters[1] >= 4)
		{
			img = SpriteCache.loadSprite(166, true);
			canvas.drawImage(img, (Canvas.width) - img.getWidth(), 0);
		}

		if(phase >= 1)
		{
			canvas.drawImage(SpriteCache.loadSprite(131, true), stateCounters[0], 0);
		}

		if(stateCounters[1] == 2)
		{
			canvas.drawImage(SpriteCache.loadSprite(137, true), 326, 0);
		}
		if(stateCounters[1] >= 3)
		{
			canvas.drawImage(SpriteCache.loadSprite(135, true), 326, 0);
		}
		if(stateCounters[1] >= 1)
		{
			img = SpriteCache.loadSprite(165, true);
			// Languages other than 0 draw this panel 20px lower
			if(Settings.language == 0)
			{
				canvas.drawImage(img, -10, 168);
			} else
			{
				canvas.drawImage(img, -10, 188);
			}
			canvas.drawImage(SpriteCache.loadSprite(129, true), 102, (Canvas.height) - 19);
		}

		int itemCount = titleMenuSprites.length;
		int x = (Canvas.width) - 180;
		int variant = Settings.language;
		// Column offsets row: language 1 uses its own row
		int row = variant == 0 || variant != 1 ? 0 : 1;
		int itemY = 20;
		for(int i = 0; i < itemCount; i++)
		{
			int unlocked = stateCounters[2];
			if(unlocked - 1 < i) break;
			int spriteId = titleMenuSprites[i];
			if(menuPressed && menuIndex == i) spriteId -= 10;       // selected item uses the alternate sprite
			// Items 84 and 74 are drawn grey without a save
			if(unlocked > 2 && (spriteId == 84 || spriteId == 74) && !hasSave)
			{
				canvas.setTint(255, 150, 150, 150);
			}

			Image panelImg;
			if(stateCounters[2] - 1 == i)        // last unlocked item
			{
				// The sprite id is the queue value plus 128; 84 loads sprite 212.
				spriteId += 128;
				panelImg = SpriteCache.loadSprite(spriteId, true);
				canvas.flags |= 0x20;
			} else
			{
				spriteId += 128;
				panelImg = SpriteCache.loadSprite(spriteId, true);
			}
			if(menuPressed && menuIndex == i)
			{
				canvas.scale(menuZoom, menuZoom);
			}
			canvas.drawImage(panelImg, titleMenuOffsetsX[row][i] + x, itemY);
			canvas.flags = 0;                  // reset flags for the next drawn item
			// Items are spaced 58 px apart from y = 20, so the third item sits at y = 136.
			itemY += 58;
		}

	}

	public final void scrollStage(int zoneType, int dir)
	{
		ObjectData focus = gameState.focusObject;
		if(gameState.scrollSpeed != 0)
		{
			// Scrolling waits while any object of type >= 200 has flag 0x02 set
			boolean done = true;
			int i = 0;
			while(i < objectCount)
			{
				ObjectData o = objects[i];
				if((o.type >= 200)&&((o.flags&0x02)!= 0))
				{
					done = false;
					break;
				}
				i++;
			}

			if(done)
			{
				int direction = gameState.scrollDirection;
				boolean finished;
				if(direction == 1)
				{
					gameState.hintSide = 1;
					// Each call advances the scroll by 48 px and it ends once the total passes
					// half the view width. With a 480 view: 48, 96, 144, 192 and 240 continue, and
					// the sixth call (288) finishes.
					int shift = scrollShift + 48;
					scrollShift = shift;
					if(shift > Canvas.width/2)
					{
						// scrollBound is set to the map width before the camera update below, so the
						// final call uses pixelWidth + shift as its right edge.
						scrollBound = camera.pixelWidth;
						finished = true;
					} else
					{
						finished = false;
					}
					setLayerBounds(camera.scrollX, scrollBound+shift, camera.pixelHeight);
				} else if(direction == 0)
				{
					gameState.hintSide = 0;
					if((scrollShift += 48) > (Canvas.width)/2)
					{
						// scrollBound becomes 0 before the start is computed, so the final left edge is
						// -scrollShift.
						scrollBound = 0;
						finished = true;
					} else
					{
						finished = false;
					}
					int start = scrollBound-scrollShift;
					setLayerBounds(start, camera.scrollX+(Canvas.width), camera.pixelHeight);
				} else
				{
					gameState.hintSide = -1;
					finished = true;
				}

				// Any stopped scroll, including an unknown direction, clears speed and direction
				// and shows the side hint (hintSide, the
				// scroll's direction) for 20 frames.
				if(finished)
				{
					gameState.scrollSpeed = 0;
					gameState.scrollDirection = 0;
					gameState.hintTicks = 20;
				}
			}
		}

		if(zoneType != 0)
		{
			loadObjectSet(Math.abs(zoneType)+120);
			int position = focus.x;
			if(position >= 0)
			{
				if(position < camera.pixelWidth)
				{
					// Tile flags are kept per 24 px column; position 100 clears column 4.
					int idx = position/24;
					camera.zoneTypes[idx] = 0;
					camera.zoneValues[idx] = 0;
				}
			}

			// A new camera window is only chosen when no scroll is running. Speed and direction
			// below are overwritten either way.
			if(gameState.scrollSpeed == 0)
			{
				if(dir == 1)
				{
					int base = camera.scrollX;
					setLayerBounds(base, scrollBound = base+643, camera.pixelHeight);
					scrollShift = 0;
				} else
				{
					if(dir == 0)
					{
						int base = camera.scrollX;
						setLayerBounds(scrollBound = base-483, base+483, camera.pixelHeight);
						scrollShift = 0;
					}
				}
			}
			gameState.scrollSpeed = zoneType;
			gameState.scrollDirection = dir;
		}
	}

    public Effect effect;
    public int lineHeight;
    public int lineGap;

    public final int spawnObject(int objType, byte[] record) {
        // The table holds at most 256 objects. Returns -1 when full or when the entry only edits
        // the tile map, otherwise the new object's index.
        if (objectCount >= 256) {
            return -1;
        }

        short posX;
        short posY;

        // Type 1 reads the cell bytes as signed (-128..127) and later makes x relative to the
        // hero. Other types read them as unsigned (0..255). With a cell width of 24, byte 3 gives
        // 3 * 24 + 12 = 84, the centre of the cell.
        if (objType == 1) {
            posX = (short) (record[2] * cellWidth + cellWidth / 2);
            posY = (short) (record[3] * cellHeight + cellHeight / 2);
        } else {
            posX = (short) (((record[2] + 256) & 0xFF) * cellWidth + cellWidth / 2);
            posY = (short) (((record[3] + 256) & 0xFF) * cellHeight + cellHeight / 2);
        }

        // entries flagged 0x20 are written into the tile map instead of spawning an object
        if ((InputState.readShort(13, record) & 0x20) != 0) {
            // Only tile ids 1..127 are written, because byte values of 128 and above read as
            // negative.
            if (record[1] > 0) {
                TileMap map = camera;
                if (posX >= 0 && posX < map.pixelWidth) {
                    // The column is x / 24, so x 84 lands in column 3. Positions outside
                    // 0..pixelWidth-1 are dropped.
                    map.zoneTypes[posX / 24] = record[1];
                    map.zoneValues[posX / 24] = record[4];
                }
            }
            return -1;
        }

        if (objType == 1) {
            posX += gameState.player.x;
        }

        // This slot is reused, so the object already in it is cleared before being replaced.
        ObjectData old = objects[objectCount];
        if (old != null) {
            clearSprite(old);
        }

        ObjectData obj = new ObjectData();
        obj.sprite = new ActorState();
        ScriptPlayer.reset(obj.sprite);

        obj.type = (short) ((record[0] + 256) & 0xFF);
        obj.subType = (short) ((record[1] + 256) & 0xFF);
        obj.x = posX;
        obj.startX = posX;
        obj.y = posY;
        obj.startY = posY;
        obj.direction = record[4];
        obj.baseFacing = obj.direction;
        // The addition binds before the mask, so this is the unsigned frame byte.
        obj.sprite.animId = record[5] + 256 & 0xFF;
        obj.sprite.frame = 0;
        obj.baseSpeed = obj.speed = record[7];
        obj.scriptID = record[8];
        obj.id = (short) ((record[9] + 256) & 0xFF);
        obj.talkId = (short) ((record[10] + 256) & 0xFF);
        obj.dropTable[0] = record[11];
        obj.dropTable[1] = record[12];

        // The int at offset 13 carries two halves: the low 16 bits become flags and the high 16
        // bits become statusFlags. For example, 0x04000012 gives flags 0x12 and statusFlags
        // 0x400. The shift is signed, so a set bit 31 makes statusFlags negative.
        int flagWord = InputState.readInt(13, record);
        obj.flags = flagWord & 0xFFFF;
        flagWord = (flagWord & 0xFFFF0000);
        flagWord >>= 16;

        obj.statusFlags = flagWord;

        if ((flagWord & 0x400) != 0) {
            avatar = obj;
            trailAnchorX = obj.x;
            trailAnchorY = obj.y;
            animating = true;
            trailHeadStyle = trailState = 0;

            ScriptPlayer.reset(buttonUp);
            ScriptPlayer.reset(buttonDown);

            buttonUp.animId = 152;
            buttonUp.frame = 4;
            buttonDown.animId = 152;
            buttonDown.frame = 2;
        }

        obj.reviveDelay = obj.timer = (short) ((record[6] + 256) & 0xFF);

        // For flag 0x0c objects, bit 0 of statusFlags picks frame 0 or 1. Others add the low bit of
        // facing, so an odd facing selects frame 1.
        if ((obj.flags & 0x0c) != 0) {
            if ((obj.statusFlags & 1) == 0) {
                obj.sprite.frame = 0;
            } else {
                obj.sprite.frame = 1;
            }
        } else {
            obj.sprite.frame += obj.baseFacing & 1;
        }

        // The default boxes below read the sprite's width and height, so they must come after
        // the animator has run.
        ScriptPlayer.execute(obj.sprite, obj);

        // Defaults apply only when all four edges are zero. For example, width 20 and height 30
        // give -10, -30, 10, 0. The byte cast wraps values outside -128..127.
        if (obj.hitLeft == 0 && obj.hitTop == 0 && obj.hitRight == 0 && obj.hitBottom == 0) {
            obj.hitLeft = (byte) -(obj.sprite.width >> 1);
            obj.hitTop = (byte) -obj.sprite.height;
            obj.hitRight = (byte) (obj.sprite.width >> 1);
            obj.hitBottom = 0;
        }

        if (obj.bodyLeft == 0 && obj.rangeTop == 0 && obj.bodyRight == 0 && obj.bodyBottom == 0) {
            obj.bodyLeft = (byte) -(obj.sprite.width >> 1);
            // The body box is one third of the sprite's height. With height 30 its top is -10.
            obj.rangeTop = (byte) -(obj.sprite.height / 3);
            obj.bodyRight = (byte) (obj.sprite.width >> 1);
            obj.bodyBottom = 0;
        }

        // Bit 2048 in statusFlags always implies bit 32.
        if ((obj.statusFlags & 2048) != 0) {
            obj.statusFlags |= 32;
        }

        if (obj.subType != 0 && (obj.flags & 0x10) != 0) {
            byte[] misc = GameConfig.miscData;
            int at = GameConfig.hitboxOffset;
            // Byte 2 of the table holds the highest subType it covers. Larger ids fall back to
            // loadObjectStats(obj, subType).
            if (obj.subType <= (misc[at + 2] + 256 & 0xFF)) {
                // Records are 6 bytes each after a 3-byte header. Bytes 2..5 of a record are the
                // box edges.
                at += 3 + obj.subType * 6;

                // Edges are scaled to 150% with truncation toward zero, so a stored -7 becomes
                // -10.
                obj.hitLeft = (short) ((misc[at + 2] * 150) / 100);
                obj.hitTop = (short) ((misc[at + 3] * 150) / 100);
                obj.hitRight = (short) ((misc[at + 4] * 150) / 100);
                obj.hitBottom = (short) ((misc[at + 5] * 150) / 100);
            } else {
                loadObjectStats(obj, obj.subType);
            }
        } else if (obj.subType != 0 && ((obj.flags & 3) != 0 || (obj.statusFlags & 4) != 0)) {
            loadObjectStats(obj, obj.subType);
        }

        if ((obj.flags & 0x40) != 0) {
            // A ride (anim 20..24): the same values loadEntry gives a mount: 2 rides left
            // (itemCount, which toggleRide needs above 0), animMode 2 or 3, ride style 1..5.
            obj.itemCount = 2;
            obj.animMode = 2;
            // A style of 2 or 5, meaning anim 0x15 or 0x18, gets animMode 3.
            obj.heldKind = obj.sprite.animId - 0x13;
            if (obj.heldKind == 2 || obj.heldKind == 5) {
                obj.animMode = 3;
            }
        }

        if ((obj.flags & 1) != 0) {
            short[] classRecord = GameConfig.readRecord(gameState.stageId, 1);
            gameState.player = obj;
            obj.meter = 0;
            obj.meterMax = classRecord[3];
            obj.level = obj.baseAttack = (byte) classRecord[4];
            // The accessory and skill slot counts come from the class record only at level 1 or
            // below. Later spawns keep the current values.
            if (gameState.level <= 1) {
                gameState.accessorySlotCount = (byte) classRecord[5];
                gameState.skillSlotCount = (byte) classRecord[6];
            }
            gameState.player = obj;
        } else {
            obj.actionTimer = 0;
            obj.hitState = 0;
            obj.guardTimer = 0;
            obj.moveTimer = 0;
        }

        objects[objectCount++] = obj;
        return objectCount - 1;
    }

    public final void focusCameraOn(ObjectData obj, int mode) {
        focusSprite = obj;
        cameraMoveMode = mode;
        cameraSpeed = obj.scriptID;
        cameraStepsLeft = -1;

        // The previous focus point is kept in cursorX and player as the start of the move.
        int startX = cursorX = cameraX;
        int startY = player = cameraY;

        // Mode 1 leaves cameraX and cameraY unchanged. Other modes move them to the object. The
        // target is always 27 pixels above the object.
        if (mode == 1) {
            targetCameraX = obj.x;
            targetCameraY = obj.y - 27;
        } else {
            cameraX = obj.x;
            targetCameraX = obj.x;
            cameraY = obj.y - 27;
            targetCameraY = obj.y - 27;
        }

        // Each step is a quarter cell toward the target: 6 pixels for a 24-pixel cell. When start
        // and target are equal, x steps positive and y steps negative.
        if (startX - targetCameraX <= 0) {
            cameraStepX = cellWidth >> 2;
        } else {
            cameraStepX = -(cellWidth >> 2);
        }

        if (startY < targetCameraY) {
            cameraStepY = cellHeight >> 2;
        } else {
            cameraStepY = -(cellHeight >> 2);
        }
    }

    public final void addToMeter(ObjectData obj, int amount) {
        // With flag 0x10000 the amount becomes 2.5 times its value. For example, 10 becomes 10 +
        // 15 = 25.
        if ((obj.statusFlags & 0x10000) != 0) {
            amount += (short) ((amount * 150) / 100);
        }

        short before = obj.meter;
        obj.meter = (short) (amount + before);

        // The meter is clamped to 0..meterMax.
        if (obj.meter < 0) {
            obj.meter = 0;
        }

        // The sound plays and the effect starts only when the meter crosses into full, not while
        // it stays full.
        if (obj.meter >= obj.meterMax) {
            if (before < obj.meterMax) {
                soundPlayer.play(70, false);
                meterGlowState = 1;
                meterGlowStep = 0;
            }
            obj.meter = obj.meterMax;
        }
    }

    public final void addContinueButtons() {
        playControlsActive = false;
        keyState.clearButtons();
        for (int i = 0; i < 3; i++) {

                // Three buttons with ids 10..12 are placed at y 114, 181 and 248. Nothing is added
                // once 128 buttons exist.
                int count = keyState.buttonCount;
                if (count < 128) {
                    keyState.buttons[count] = null;
                    ButtonSpec button = new ButtonSpec();
                    keyState.buttons[count] = button;
                    button.flags = 0x80100000;
                    int x = Canvas.width / 2;
                    int y = i * 67 + 114;
                    int width = 110;
                    int height = 30;
                    int id = i + 10;
                    // the two masks share no bit, so buttons are never doubled in size
                    if ((0x1000000 & 0x80100000) != 0) {
                        x -= width;
                        y -= height;
                        width *= 2;
                        height *= 2;
                    }
                    button.x = x;
                    button.y = y;
                    button.width = width;
                    button.height = height;
                    button.flags = 0x80100000;
                    button.id = id;
                    button.x = x;
                    button.y = y;
                    button.width = width;
                    button.height = height;
                    button.state = 0;
                    keyState.buttonCount = ++count;
                }

        }
    }

    public final void measureLabel(int idx) {
        labelText = "";
        descriptionText = "";
        String text = GameConfig.optionValues[idx];
        // Text before "%N" goes to labelText and text after it goes to descriptionText.
        int pos = text.indexOf("%N");
        String[] parts = new String[]{"", ""};

        if (pos >= 0) {
            parts[0] = text.substring(0, pos);
            parts[1] = text.substring(pos + 2, text.length());
        } else {
            parts[0] = text;
        }

        labelText = parts[0];
        descriptionText = parts[1];

        // The width is measured from descriptionText when it is non-empty, otherwise from labelText. If
        // "%C" is present, measurement starts at it.
        if (descriptionText.length() > 0) {
            text = descriptionText;
        } else {
            text = labelText;
        }

        pos = text.indexOf("%C");
        if (pos >= 0) {
            text = text.substring(pos, text.length());
        }

        labelWidth = (int) Canvas.textPaint.measureText(text);
        // Adds 12 pixels of padding to the measured text width.
        labelWidth += 12;
        lineHeight = 12;
        lineGap = 15;
    }

    public final void waitTwoFrames() {
        waitFrames = 2;
    }

    /**
     * Fills the four parallel arrays, which must hold at least itemCount entries. Rows with any of
     * the 0x1700000 bits get flag 2.
     */
    public final int collectMatching(int mask) {
        candidateCount = 0;
        for (int i = 0; i < gameState.itemCount; i++) {
            int[] row = gameState.inventory[i];
            if ((row[1] & mask) != 0) {
                candidateIndexes[candidateCount] = i;
                itemFlags[candidateCount] = 0;
                itemIds[candidateCount] = row[0];
                itemPrices[candidateCount] = row[3];
                if ((row[1] & 0x1700000) != 0) {
                    itemFlags[candidateCount] |= 2;
                }
                ++candidateCount;
            }
        }
        return candidateCount;
    }

    public final void addPlayButtons() {
        playControlsActive = true;
        controlMode = 2;
        ButtonSpec button = new ButtonSpec();
        keyState.clearButtons();
        keyState.focusIndex = 0;
        keyState.resetInput();
        button.reset();
        button.flags = 0x81100000;
        button.id = 0;
        button.x = 68;
        button.y = Layout.position(Canvas.height, -100, 0xf, 0x12);
        button.width = 130;
        button.height = 70;
        keyState.addButton(button);
        button.flags = 0x80100000;
        button.id = 12;
        button.x = Canvas.width - 51 + 9;
        button.y = Layout.position(Canvas.height, -143, 0xf, 0x1c);
        button.width = 37;
        button.height = 67;
        keyState.addButton(button);
        button.flags = 0x80100000;
        button.id = 14;
        button.x = Canvas.width - 146 + 31;
        button.y = Canvas.height - 68 + 15 + 0x10;
        button.width = 37;
        button.height = 63;
        keyState.addButton(button);
        button.flags = 0x80100000;
        button.id = 7;
        button.x = Canvas.width - 260 + 65;
        button.y = Canvas.height - 68 + 15 + 0x10;
        button.width = 37;
        button.height = 63;
        keyState.addButton(button);
        button.flags = 0x80100000;
        button.id = 17;
        button.x = Canvas.width - 40;
        button.y = 25;
        button.width = 30;
        button.height = 60;
        keyState.addButton(button);
        // Id 10 reuses the rectangle and flags of id 17.
        button.id = 10;
        keyState.addButton(button);
        button.flags = 0x80100000;
        button.id = 54;
        button.x = Canvas.width - 40 - 70;
        button.y = 25;
        button.width = 40;
        button.height = 60;
        keyState.addButton(button);
    }

    public final void queueCopy(final ActorState src, final int x, final int y) {
        // Nothing is queued when both x and y are zero.
        if (x == 0 && y == 0) {
            return;
        }
        final Slot slot = new Slot();
        final ActorState copy = new ActorState();
        slot.secondary = copy;
        slot.primary = src;
        // The copy snapshots the source's animation fields at the time of queueing.
        copy.animId = src.animId;
        copy.frame = src.frame;
        copy.width = src.width;
        copy.height = src.height;
        copy.hitW = src.hitW;
        copy.hitH = src.hitH;
        copy.speedX = src.speedX;
        copy.speedY = src.speedY;
        copy.pivotX = src.pivotX;
        copy.pivotY = src.pivotY;
        copy.frameTime = src.frameTime;
        copy.playMode = src.playMode;
        slot.x = x;
        slot.y = y;
        slot.index = src.effectParam;
        if ((src.flags & 0x800) != 0x0) {
            slot.flags |= 0x1;
        }
        // Free slots are searched from 127 downward. When all 128 are taken, the copy is dropped.
        for (int i = 127; i >= 0; --i) {
            if (this.sprites[i] == null) {
                this.sprites[i] = slot;
                break;
            }
        }
    }

    public final int layerTileAt(int x, int y) {
        int best = 0;
        // A positive back-layer tile wins when the back layer is active. Otherwise the front layer
        // is used if active, and the result is 0 when neither is.
        if (backLayerMap > 0) {
            best = backLayer.collisionAt(x, y);
            if (best > 0) {
                return best;
            }
        }
        if (mainLayerMap > 0) {
            best = camera.collisionAt(x, y);
        }
        return best;
    }

    public final void addItemListButtons() {
        ButtonSpec button = new ButtonSpec();
        int i = 0;
        playControlsActive = false;
        keyState.clearButtons();
        button.reset();
        button.flags = 0x80100000;
        button.id = 12;
        button.x = 35;
        button.y = 32;
        button.width = 32;
        button.height = 24;
        keyState.addButton(button);
        while (i < 8) {
            button.flags = 0x80100000;
            button.id = 0x1d + i;
            // Eight buttons with ids 29..36 form a 4 x 2 grid from (271, 91), spaced 50 by 51. For
            // example, i = 5 gives (321, 142).
            button.x = i % 4 * 50 + 271;
            button.y = i / 4 * 51 + 91;
            button.width = 24;
            button.height = 24;
            keyState.addButton(button);
            ++i;
        }
        button.flags = 0x80100000;
        button.id = 52;
        button.x = 453;
        button.y = 33;
        button.width = 30;
        button.height = 18;
        keyState.addButton(button);
        button.flags = 0x80100000;
        button.id = 53;
        button.x = 453;
        button.y = 194;
        button.width = 30;
        button.height = 18;
        keyState.addButton(button);
    }

    public final void queueTalk(final ObjectData obj, final int index) {
        // Flag 0x10000000 marks an object already queued, so it is never queued twice.
        if ((obj.flags & 0x10000000) != 0x0) {
            return;
        }
        int slot = 0;
        // talks.dat is loaded on first use and kept.
        if (talkScripts == null) {
            talkScripts = InputState.loadFile("/talks.dat");
        }
        // A talk whose id is already showing is not queued again.
        for (int i = 0; i < talkingObjects.length; ++i) {
            if (talkingObjects[i] != null && talkingObjects[i].talkId == index) {
                return;
            }
        }
        for (slot = 0; slot < talkingObjects.length && talkingObjects[slot] != null; ++slot) {
        }
        if (slot >= talkingObjects.length) {
            return;
        }
        skippingTalk = false;
        talkingObjects[slot] = obj;
        obj.flags |= 0x10000000;
        // The talk's start offset is the 16-bit value at index * 2 in talks.dat.
        talkingObjects[slot].scriptBase = InputState.readShort(index * 2, talkScripts);
        talkingObjects[slot].scriptPos = 0;
        if (gameState.scrollLock == 0) {
            setLayerBounds(0, camera.pixelWidth, camera.pixelHeight);
        }
    }

    public final int countVisible() {
        int visibleCount = 0;
        if (gameState.itemCount <= 0) {
            return 0;
        }
        // candidateCount is set to all items, while the return value counts only visible ones.
        candidateCount = gameState.itemCount;
        for (int i = 0; i < candidateCount; ++i) {
            final int[] row = gameState.inventory[i];
            // Every row writes at position visibleCount, but only rows without the 0x1700000 bits
            // advance it. A flagged row's entry is therefore overwritten by the next row.
            itemIds[visibleCount] = row[0];
            candidateIndexes[visibleCount] = i;
            // The count shown is the item table's third field divided by 10.
            itemPrices[visibleCount] = GameConfig.itemTable[itemIds[visibleCount]][2] / 10;
            itemFlags[visibleCount] = 0;
            if ((row[1] & 0x1700000) == 0x0) {
                ++visibleCount;
            }
        }
        return visibleCount;
    }

    public int curY;

    public final void openResultScreen() {
        refreshConnection(0);
        this.controlMode = 2;
        this.playControlsActive = false;
        AppContext.addResultScreenButtons();
        AppContext.soundPlayer.play(3, false, false);
        this.resultState = 0;
        // stateCounters must already be allocated here.
        AppContext.stateCounters[0] = 0;
        this.releaseImages(false);

        int i = 0;
        while (i < this.animIndices.length) {
            AppContext.isBitSet(this.animIndices[i]);
            ++i;
        }
        i = 0;
        while (i < this.buttonIds.length) {
            AppContext.isBitSet(this.buttonIds[i]);
            ++i;
        }
    }

    /**
     * Menu state machine on scrollY. 0 registers the buttons and moves to 10, which polls input.
     * The left button leads to 90 then 100, the right button to 80, 95 and 100. Only state 100
     * returns true, and it does so on every call while scrollY stays there. Other values do
     * nothing and return false.
     */
    public final boolean updateSettingsMenu() {
        switch (this.scrollY) {
            case 100: {
                AppContext.soundPlayer.play(this.settingsTrack, true, false);
                this.bonusCounter = 0;
                return true;
            }
            case 95: {
                this.buttonScales[1] += 0.2f;
                if (this.buttonScales[1] > 1.5f) {
                    this.scrollY = 100;
                    break;
                }
                break;
            }
            // After a release the scale is 1.1 and grows by 0.2 per call, so it passes 1.5 after a
            // few calls. The growth plays as an exit animation before the state changes.
            case 90: {
                this.buttonScales[0] += 0.2f;
                if (this.buttonScales[0] > 1.5f) {
                    this.scrollY = 100;
                    GameConfig.loadStrings(AppContext.dialogBox);
                    this.releaseImages(false);
                    // Indices run to 7 and 19, so imageBlocks needs at least 8 slots and
                    // imageBlockTables at least 20, or this throws.
                    int i = 0;
                    while (i < 8) {
                        SpriteCache.imageBlocks[i] = null;
                        ++i;
                    }
                    i = 0;
                    while (i < 20) {
                        SpriteCache.imageBlockTables[i] = null;
                        ++i;
                    }
                    break;
                }
                break;
            }
            // The right button path never calls saveSettings. Instead it puts back musicEnabled
            // from savedMusicEnabled and the language from savedLanguage, so changes made in state 10 are dropped.
            case 80: {
                this.scrollY = 95;
                AppContext.musicEnabled = this.savedMusicEnabled;
                if (!AppContext.musicEnabled) {
                    AppContext.soundPlayer.stop();
                    AppContext.soundPlayer.musicOn = false;
                } else {
                    AppContext.soundPlayer.musicOn = true;
                }
                AppContext.audio.setLanguage(this.savedLanguage);
                break;
            }
            case 10: {
                // Both scales drop back to 1.0 each call and become 1.1 only while pressed, which
                // gives press feedback. A release breaks out at once, so only one button acts per
                // call, and button 8 wins over 10.
                this.buttonScales[0] = 1.0f;
                if (AppContext.keyState.held(8)) {
                    this.buttonScales[0] = 1.1f;
                }
                if (AppContext.keyState.released(8)) {
                    this.buttonScales[0] = 1.1f;
                    this.saveSettings();
                    this.scrollY = 90;
                    AppContext.soundPlayer.play(31, false);
                    break;
                }
                this.buttonScales[1] = 1.0f;
                if (AppContext.keyState.held(10)) {
                    this.buttonScales[1] = 1.1f;
                }
                if (AppContext.keyState.released(10)) {
                    this.buttonScales[1] = 1.1f;
                    AppContext.soundPlayer.play(31, false);
                    this.scrollY = 80;
                    break;
                }
                // Each held frame replays sound 30. If several are held, the last check wins, so
                // 15 overrides the others.
                if (AppContext.keyState.held(12)) {
                    AppContext.soundPlayer.play(30, false);
                    AppContext.audio.setLanguage(1);
                }
                if (AppContext.keyState.held(13)) {
                    AppContext.soundPlayer.play(30, false);
                    AppContext.audio.setLanguage(2);
                }
                if (AppContext.keyState.held(14)) {
                    AppContext.soundPlayer.play(30, false);
                    AppContext.audio.setLanguage(0);
                }
                if (AppContext.keyState.held(15)) {
                    AppContext.soundPlayer.play(30, false);
                    AppContext.audio.setLanguage(4);
                }
                if (AppContext.keyState.held(29) || AppContext.keyState.held(30)) {
                    AppContext.soundPlayer.play(30, false);
                    // Holding both 29 and 30 leaves music off, because 30 is checked last.
                    if (AppContext.keyState.held(29)) {
                        AppContext.musicEnabled = true;
                    }
                    if (AppContext.keyState.held(30)) {
                        AppContext.musicEnabled = false;
                    }
                    if (!AppContext.musicEnabled) {
                        AppContext.soundPlayer.stop();
                        AppContext.soundPlayer.musicOn = false;
                        break;
                    }
                    AppContext.soundPlayer.musicOn = true;
                    AppContext.soundPlayer.play(2, true, false);
                    break;
                }
                break;
            }
            case 0: {
                // Moving on to 10 at once means the buttons are registered only once per visit to
                // state 0.
                this.scrollY = 10;
                this.playControlsActive = false;
                final ButtonSpec button = new ButtonSpec();
                keyState.clearButtons();
                // reset runs only once, so each button sets every field it needs before addButton.
                // All eight use the same flags value.
                button.reset();
                button.flags = -2146435072;
                button.id = 8;
                button.x = 70;
                button.y = 273;
                button.width = 40;
                button.height = 25;
                keyState.addButton(button);
                button.flags = -2146435072;
                button.id = 10;
                button.x = 412;
                button.y = 273;
                button.width = 40;
                button.height = 25;
                keyState.addButton(button);
                button.flags = -2146435072;
                button.id = 12;
                button.x = 239;
                button.y = 107;
                button.width = 60;
                button.height = 24;
                keyState.addButton(button);
                button.flags = -2146435072;
                button.id = 13;
                button.x = 364;
                button.y = 107;
                button.width = 60;
                button.height = 24;
                keyState.addButton(button);
                button.flags = -2146435072;
                button.id = 14;
                button.x = 239;
                button.y = 161;
                button.width = 60;
                button.height = 24;
                keyState.addButton(button);
                button.flags = -2146435072;
                button.id = 15;
                button.x = 364;
                button.y = 161;
                button.width = 60;
                button.height = 24;
                keyState.addButton(button);
                button.flags = -2146435072;
                button.id = 29;
                button.x = 240;
                button.y = 214;
                button.width = 60;
                button.height = 24;
                keyState.addButton(button);
                button.flags = -2146435072;
                button.id = 30;
                button.x = 364;
                button.y = 214;
                button.width = 60;
                button.height = 24;
                keyState.addButton(button);
                AppContext.soundPlayer.play(2, true, false);
                break;
            }
        }
        return false;
    }

    public final void showMessage(final int kind, final int mapY, final int flags) {
        this.messageTextId = mapY;
        this.messageStep = 0;
        // The kind goes to messagePosition and the flags to messageFlags.
        this.messagePosition = kind;
        this.messageFlags = flags;
        this.playControlsActive = false;
        // Dialog ticks advance every frame in layout 0 and every second frame otherwise.
        if (Settings.language == 0) {
            AppContext.dialogBox.typingTimer = 1;
            AppContext.dialogBox.typingDelay = 1;
        }
        else {
            AppContext.dialogBox.typingTimer = 2;
            AppContext.dialogBox.typingDelay = 2;
        }
        this.actorScriptsEnabled = false;
        DialogBox.messageFont = this.font;
    }

    public final void drawSettingsPanel() {
        // Nothing is drawn before the buttons exist (state 0) or after the menu finishes (state
        // 100).
        if (this.scrollY == 0 || this.scrollY == 100) {
            return;
        }
        final Image panel = SpriteCache.loadSprite(72, true);
        final int width = panel.getWidth();
        final int height = panel.getHeight();
        // Integer division centres the panel, rounding down. For example, screen 480 and panel 401
        // give left 39.
        final int left = (Canvas.width - width) / 2;
        final int top = (Canvas.height - height) / 2;
        AppContext.canvas.drawImage(panel, left, top);
        final int contentX = left + 30;
        final int contentY = top - 20;
        final Image marker = SpriteCache.loadSprite(77, true);
        final int layout = Settings.language;
        // Layout values other than 0, 1, 2 and 4 draw no selection marker.
        if (layout == 0) {
            AppContext.canvas.drawImage(marker, contentX + this.markerXs[0] + 8, contentY + 90 + this.markerYs[0]);
        }
        else if (layout == 1) {
            AppContext.canvas.drawImage(marker, contentX + this.markerXs[0] + 8, contentY + 40 + this.markerYs[0]);
        }
        else if (layout == 2) {
            AppContext.canvas.drawImage(marker, contentX + this.markerXs[1] + 0, contentY + 40 + this.markerYs[0]);
        }
        else if (layout == 4) {
            AppContext.canvas.drawImage(marker, contentX + this.markerXs[1] + 0, contentY + 90 + this.markerYs[0]);
        }
        if (AppContext.musicEnabled) {
            // The music marker is placed from top, not contentY, so it sits 20 px lower than the
            // other rows' base.
            AppContext.canvas.drawImage(marker, contentX + this.markerXs[2] + 8, top + 40 + this.markerYs[2]);
        }
        else {
            AppContext.canvas.drawImage(marker, contentX + this.markerXs[3] + 0, top + 40 + this.markerYs[3]);
        }
        final Image leftButton = SpriteCache.loadSprite(364, true);
        final float leftScale = this.buttonScales[0];
        // Drawn at buttonScales so the press feedback and the exit growth from updateSettingsMenu are
        // visible.
        AppContext.canvas.drawScaled(leftButton, contentX + 24, contentY + height - 38, leftScale, leftScale);
        final Image rightButton = SpriteCache.loadSprite(354, true);
        final float rightScale = this.buttonScales[1];
        AppContext.canvas.drawScaled(rightButton, contentX + 360, contentY + height - 38, rightScale, rightScale);
    }

    public final void startCameraMove(final int stepX, final int stepY, final int steps) {
        this.focusSprite = null;
        this.cameraSpeed = 0;
        // The step count goes to the cameraStepsLeft field, the x step to cameraStepX and the y step to
        // cameraStepY.
        this.cameraStepsLeft = steps;
        this.cameraStepX = stepX;
        this.cameraStepY = stepY;
        // The move ends steps times the step from the camera position. For example, stepX 2,
        // stepY 3, steps 4 and cameraX 5 give cursorX 4*2+5 = 13. The camera targets are set
        // to that end point.
        this.cursorX = steps * stepX + this.cameraX;
        this.targetCameraX = this.cursorX;
        this.curY = steps * stepY + this.cameraY;
        this.targetCameraY = this.curY;
    }

    public boolean burstActive;
    public int shotSpeed;
    public int fadeCount;
    public int clearBoard;
    public int selectedItem;
    public int offsetY;

    /**
     * Updates a single object's state machine and timers.
     **/
    public final void updateObject(ObjectData obj) {
        // The combo timer ticks on every call, even for objects that skip the state machine below.
        // At zero the combo count resets and the timer stays clamped at 0.
        if (--obj.comboTimer <= 0) {
            obj.comboTimer = 0;
            obj.comboCount = 0;
        }
        int flags = obj.flags;
        // Objects without bit 0x20000 only age their combo timer.
        if ((0x20000 & flags) == 0) {
            return;
        }

        switch (obj.state) {

            case 10: {
                if ((flags & 2) != 0) {
                    // Two frames per combo step, with the low bit picking the facing. For
                    // comboCount 2 and direction 1 this gives 15 with flag 2 and 21 without.
                    obj.sprite.frame = (obj.comboCount << 1) + 10 + (obj.direction & 1);
                } else {
                    obj.sprite.frame = (obj.comboCount << 1) + 16 + (obj.direction & 1);
                }
                ScriptPlayer.execute(obj.sprite, obj);
                hitObjectsInBox(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, false);
                int events = obj.sprite.flags;
                // Event bit 0x40 wins over bit 1. Objects with flag bit 1 fire from attack slot 1.
                if ((events & 0x40) != 0) {
                    if ((obj.flags & 1) != 0) obj.attackIndex = 1;
                    obj.state = 30;
                    break;
                }
                if ((events & 1) != 0) obj.state = 100;
                break;
            }

            case 11: {
                ScriptPlayer.execute(obj.sprite, obj);
                hitObjectsInBox(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, false);
                int events = obj.sprite.flags;
                if ((events & 0x40) != 0) {
                    if ((obj.flags & 1) != 0) obj.attackIndex = 1;
                    obj.state = 30;
                    break;
                }
                if ((events & 1) != 0) obj.state = 100;
                break;
            }

            case 12: {
                obj.sprite.frame = (obj.comboCount << 1) + 16 + (obj.direction & 1);
                ScriptPlayer.execute(obj.sprite, obj);
                int events = obj.sprite.flags;
                if ((events & 0x40) != 0) {
                    if ((obj.flags & 1) != 0) obj.attackIndex = 1;
                    obj.state = 30;
                    break;
                }
                // Bits 1 and 4 both end the move.
                if ((events & 5) != 0) {
                    hitObjectsInBox(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                            obj.x + obj.boxRight, obj.y + obj.boxBottom, false, false);
                    obj.state = 90;
                }
                break;
            }

            case 20: {
                obj.timer = 4;
                if ((flags & 2) != 0) {
                    obj.direction = 0;
                    if (obj.x - gameState.player.x < 0) obj.direction = 1;
                }
                if ((flags & 2) != 0) {
                    ObjectData player = gameState.player;
                    // Velocity is a quarter of the distance to the player, truncated toward zero
                    // and then cast to byte. Quotients outside -128..127 wrap, e.g. 600 / 4 = 150
                    // becomes -106.
                    obj.velX = (byte) ((player.x - obj.x) / 4);
                    obj.velY = (byte) ((player.y - obj.y) / 4);
                } else {
                    obj.timer = 12;
                    // Non-homing charges move at a fixed 22 in the facing direction: index 0 gives
                    // -22 and index 1 gives 22. The timer is raised from 4 to 12.
                    obj.velX = (byte) (new int[]{-1, 1}[obj.direction] * 22);
                    obj.velY = 0;
                }
                // Keeps the even base of the current frame pair and replaces the low bit with the
                // facing, e.g. frame 17 with direction 0 becomes 16.
                obj.sprite.frame = (obj.sprite.frame / 2) * 2 + (obj.direction & 1);
                // The hit list is emptied so only objects gathered during this charge are struck
                // when its timer runs out.
                activeCount = 0;
                obj.state = 21;
                break;
            }

            case 21:
                ScriptPlayer.execute(obj.sprite, obj);
                if ((obj.sprite.flags & 1) != 0 || (obj.sprite.flags & 32) != 0)
                    obj.state = 22;
                break;

            case 22:
                ScriptPlayer.execute(obj.sprite, obj);
                moveObject(obj, obj.velX, obj.velY);
                hitObjectsInBox(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, true, true);
                if (--obj.timer <= 0) {
                    if ((obj.flags & 1) != 0) {
                        // Null slots are skipped. Targets with flag 0x100 keep their hitState but
                        // are still collected.
                        for (int i = 0; i < activeCount; i++) {
                            ObjectData target = objects[activeIndices[i]];
                            if (target != null) {
                                target.direction = (byte) (obj.direction & 1);
                                if ((target.flags & 0x100) == 0) target.hitState = 22;
                                resolveHit(obj, target, 0, true);
                            }
                        }
                    }
                    activeCount = 0;
                    obj.comboCount = 0; obj.comboTimer = 0;
                    obj.timer = 0; obj.velX = 0; obj.velY = 0;
                    obj.sprite.frame = (obj.direction & 1) + 26;
                    ScriptPlayer.execute(obj.sprite, obj);
                    obj.state = 90;
                }
                break;

            case 25: {
                obj.timer = 4;
                obj.direction = 0;
                ObjectData player = gameState.player;
                if (obj.x - player.x < 0) obj.direction = 1;
                obj.velX = (byte) ((player.x - obj.x) / 4);
                obj.velY = (byte) ((player.y - obj.y) / 4);
                // The timer of 4 is immediately replaced by 8. This variant always homes on the
                // player, whatever flag 2 holds.
                obj.timer = 8;
                obj.sprite.frame = (obj.sprite.frame / 2) * 2 + (obj.direction & 1);
                activeCount = 0;
                obj.state = 21;
                break;
            }

            case 30: {
                ScriptPlayer.execute(obj.sprite, obj);
                ActorState sprite = obj.sprite;
                int events = sprite.flags;
                if ((events & 1) == 0 && (events & 0x60) == 0) {
                    break;
                }
                sprite.flags = events & InputState.mask(96);
                byte dir = obj.direction;
                int attack = obj.attackIndex;
                byte type = obj.attackTypes[attack];
                short power = obj.attack;
                // strength is the slot's power plus the object's base power. It is stored into
                // effect.power as a byte, so sums above 127 wrap.
                int strength = obj.attackPowers[attack] + power;
                // Type 8 builds no projectile. It spawns randomInt(2) + 2 burst pieces and waits
                // in state 32 until they are gone.
                if (type == 8) {
                    burstActive = true;
                    spawnFallingShots(obj, randomInt(2) + 2, strength);
                    obj.state = 32;
                    break;
                }
                int speedSetting = obj.attackData[attack][3];
                // attackData[...][3] of 0 falls back to the shared shotSpeed. The value is shifted
                // left by 3, e.g. 15 becomes 120, and spawn offsets later undo this with speed >>
                // 3.
                int speed = (speedSetting == 0 ? shotSpeed : speedSetting) << 3;
                Effect effect = new Effect();
                ActorState effectSprite = new ActorState();
                effect.sprite = effectSprite;
                effect.flags = 2;
                // A pending skill overrides the attack type and strength
                if ((obj.flags & 1) != 0 && (obj.statusFlags & 0x80000000) != 0) {
                    int[] skill = GameConfig.itemTable[gameState.pendingSkill];
                    if (skill[5] == 104) {
                        type = 2;
                    } else if (skill[5] == 105) {
                        type = 3;
                    }
                    strength = GameConfig.itemStats[skill[7]][1] + power;
                    gameState.pendingSkill = 0;
                }
                int velY;
                if (type == 1) {
                    effect.flags = 578;
                    effect.frames = 15;
                    effect.power = (byte) strength;
                    effectSprite.animId = 121;
                    velY = 0;
                } else if (type == 2) {
                    effect.flags = 66;
                    speed = 135;
                    effect.frames = 12;
                    effect.power = (byte) strength;
                    effectSprite.animId = 122;
                    velY = 0;
                } else if (type == 3) {
                    effect.flags = 6;
                    effect.frames = 12;
                    effect.delay = 20;
                    speed = 135;
                    velY = -42;
                    effect.accelX = 0;
                    effect.accelY = 12;
                    effect.power = (byte) strength;
                    effectSprite.animId = 123;
                } else if (type == 4) {
                    effect.flags = 578;
                    effect.frames = 12;
                    effect.power = (byte) strength;
                    effectSprite.animId = 124;
                    velY = 0;
                } else if (type == 5) {
                    effect.flags = 562;
                    effect.frames = 8;
                    effect.delay = obj.shotParam;
                    // Type 5 sets speed from the horizontal distance to the player minus 2, times
                    // 8. A distance of 50 gives 384, and a distance below 2 gives a negative
                    // speed.
                    speed = (Math.abs(obj.x - gameState.player.x) - 2) << 3;
                    effect.power = (byte) strength;
                    effect.sprite.animId = 125;
                    velY = 0;
                } else if (type == 6) {
                    effect.flags = 66;
                    effect.frames = 15;
                    effect.power = (byte) strength;
                    effectSprite.animId = 126;
                    velY = 0;
                } else if (type == 7) {
                    effect.flags = 33474;
                    effect.frames = 10;
                    speed = 192;
                    effect.accelX = 0;
                    effect.accelY = 12;
                    effect.power = (byte) strength;
                    effectSprite.animId = 127;
                    effect.targetY = effect.y;
                    Effect trail = new Effect();
                    ActorState trailSprite = new ActorState();
                    trail.sprite = trailSprite;
                    trailSprite.animId = 94;
                    trailSprite.frame = 1;
                    ScriptPlayer.step(trailSprite);
                    trail.frames = 99;
                    trail.velocityX = 0;
                    trail.velocityY = 0;
                    trail.accelY = 0;
                    int halfWidth = trail.sprite.width >> 1;
                    trail.boundLeft = (byte) -halfWidth;
                    int halfHeight = trail.sprite.height >> 1;
                    trail.boundTop = (byte) -halfHeight;
                    trail.boundRight = (byte) halfWidth;
                    trail.boundBottom = (byte) halfHeight;
                    trail.flags = 18464;
                    trail.owner = obj;
                    trail.power = effect.power;
                    effect.parent = trail;
                    velY = 0;
                } else if (type == 9) {
                    effect.flags = 738;
                    effect.frames = 8;
                    effect.accelX = 8;
                    effect.accelY = 32;
                    effect.power = (byte) strength;
                    effectSprite.animId = 128;
                    Effect trail = new Effect();
                    ActorState trailSprite = new ActorState();
                    trail.sprite = trailSprite;
                    trailSprite.animId = 128;
                    trailSprite.frame = 2;
                    ScriptPlayer.step(trailSprite);
                    trail.frames = 10;
                    trail.velocityX = 0;
                    trail.velocityY = 0;
                    trail.accelY = 0;
                    int halfWidth = trail.sprite.width >> 1;
                    trail.boundLeft = (byte) -halfWidth;
                    int halfHeight = trail.sprite.height >> 1;
                    trail.boundTop = (byte) -halfHeight;
                    trail.boundRight = (byte) halfWidth;
                    trail.boundBottom = (byte) halfHeight;
                    trail.flags = 18976;
                    trail.owner = obj;
                    trail.power = effect.power;
                    effect.parent = trail;
                    speed = 192;
                    velY = -48;
                } else {
                    velY = 0;
                }
                // When effect flag 0x10 is set, the spawn point is pushed ahead by speed >> 3 and
                // no horizontal velocity is given. Otherwise the effect starts at the muzzle and
                // moves at speed. The attackData[...][1] offset is scaled to 150%, e.g. 20 becomes
                // 30.
                if ((dir & 1) == 1) {
                    if ((effect.flags & 0x10) != 0) {
                        effect.x = obj.x - obj.sprite.offsetX + (speed >> 3)
                                - obj.attackData[obj.attackIndex][1] * 150 / 100;
                    } else {
                        effect.x = obj.x - obj.sprite.offsetX - obj.attackData[obj.attackIndex][1] * 150 / 100;
                        effect.velocityX = speed;
                    }
                    // accelX is narrowed to byte range. For the other facing it is negated so
                    // acceleration follows the shot's direction.
                    effect.accelX = (short) (byte) effect.accelX;
                    effect.sprite.frame = 1;
                } else {
                    if ((effect.flags & 0x10) != 0) {
                        effect.x = Easing.scaleAdd(obj.attackData[obj.attackIndex][1], 150, 100,
                                obj.x + obj.sprite.offsetX - (speed >> 3));
                    } else {
                        effect.x = Easing.scaleAdd(obj.attackData[obj.attackIndex][1], 150, 100,
                                obj.x + obj.sprite.offsetX);
                        effect.velocityX = -speed;
                    }
                    effect.accelX = (short) (byte) -effect.accelX;
                    effect.sprite.frame = 0;
                }
                // Effects with flag 0x10 take the player's height rather than the shooter's.
                if ((effect.flags & 0x10) != 0) {
                    ObjectData player = gameState.player;
                    effect.y = Easing.scaleAdd(obj.attackData[obj.attackIndex][2], 150, 100,
                            player.y + player.sprite.offsetY);
                } else {
                    effect.y = Easing.scaleAdd(obj.attackData[obj.attackIndex][2], 150, 100,
                            obj.y + obj.sprite.offsetY);
                }
                if (type == 4) {
                    effect.targetY = effect.y + 88;
                } else if (type == 5) {
                    effect.targetY = effect.y + 40;
                } else if (type == 7) {
                    effect.targetY = effect.y + 78;
                } else if (type == 9) {
                    effect.targetY = effect.y + 98;
                    // The trail shares the main effect's landing height.
                    effect.parent.targetY = effect.targetY;
                }
                effect.owner = obj;
                effect.velocityY = velY;
                addEffect(effect);
                // A skill shot goes to state 31, which restores the base sprite id and clears bit
                // 31. Ordinary shots go to 90.
                if ((obj.statusFlags & 0x80000000) != 0) {
                    obj.state = 31;
                    break;
                }
                obj.state = 90;
                break;
            }

            case 31:
                ScriptPlayer.execute(obj.sprite, obj);
                if ((obj.sprite.flags & 1) != 0) {
                    obj.state = 100;
                    // Only bit 31 is cleared, the bit that sent the object here from state 30.
                    obj.statusFlags &= 0x7fffffff;
                    obj.sprite.animId = gameState.baseSpriteId;
                }
                break;

            case 32: {
                int pending = 0;
                // Burst pieces still pending are effects whose sprite id is 166 with frame 0. The
                // state holds until none remain, which ends it on the first tick if none were
                // spawned.
                for (int i = 0; i < effectCount; i++) {
                    ActorState effectSprite = effects[i].sprite;
                    if (effectSprite.animId == 166 && effectSprite.frame == 0) {
                        pending++;
                    }
                }
                if (pending == 0) {
                    burstActive = false;
                    obj.state = 90;
                }
                break;
            }

            case 40: {
                ObjectData player = gameState.player;
                obj.direction = (byte) (obj.x - player.x < 0 ? 1 : 0);
                obj.timer = 4;
                obj.velX = (byte) ((player.x - obj.x) / 4);
                obj.velY = (byte) ((player.y - obj.y) / 4);
                // Scaling to 150% happens after the byte cast, so it applies to the already
                // wrapped value. For a distance of 100: 25, then 37.
                obj.velX = obj.velX * 150 / 100;
                obj.velY = obj.velY * 150 / 100;
                obj.sprite.frame = obj.attackIndex * 2 + 16 + (obj.direction & 1);
                // The timer of 4 is replaced by 3, so the lunge lasts three ticks.
                obj.timer = 3;
                obj.state = 41;
                break;
            }

            case 41:
                ScriptPlayer.execute(obj.sprite, obj);
                moveObject(obj, obj.velX, obj.velY);
                if (--obj.timer <= 0) {
                    obj.comboCount = 0; obj.comboTimer = 0;
                    obj.timer = 0; obj.velX = 0; obj.velY = 0;
                    obj.sprite.flags &= InputState.mask(33);
                    obj.sprite.frame = (obj.direction & 1) + 20;
                    obj.state = 42;
                }
                break;

            case 42: {
                ScriptPlayer.execute(obj.sprite, obj);
                int events = obj.sprite.flags;
                if ((events & 5) != 0) {
                    obj.sprite.flags = InputState.mask(32) & events;
                    ObjectData player = gameState.player;
                    // A player with flag 0x40000000 set is never struck. State 80 sets that same
                    // flag on the object it handles.
                    if ((player.flags & 0x40000000) == 0
                            && overlapsRect(obj.x + obj.boxLeft, obj.y + obj.boxTop,
                            obj.x + obj.boxRight, obj.y + obj.boxBottom, player)) {
                        if ((player.flags & 0x100) == 0) player.hitState = 22;
                        resolveHit(obj, player, 0, true);
                    }
                    obj.state = 90;
                }
                break;
            }

            case 50:
                obj.direction = (byte) (obj.x - gameState.player.x < 0 ? 1 : 0);
                obj.baseY = obj.y;
                obj.timer = 7;
                // Velocities here carry 3 fractional bits. 135 >> 3 is 16 units per tick before
                // the 150% scale. velY runs -135, -90, -45, 0, 45, 90, 135 over the 7 ticks, since
                // acceleration is added before the move.
                obj.velX = 135;
                if (obj.direction == 0) obj.velX = -135;
                obj.velY = -180;
                obj.accelX = 0;
                obj.accelY = 45;
                obj.statusFlags |= 0x10000000;
                obj.sprite.frame = obj.attackIndex * 2 + 16 + (obj.direction & 1);
                obj.state = 51;
                break;

            case 51:
                ScriptPlayer.execute(obj.sprite, obj);
                obj.velX += obj.accelX;
                obj.velY += obj.accelY;
                // Horizontal movement happens only when canMove returns a positive value. Vertical
                // movement is always applied, so a blocked leap still rises and falls.
                if (canMove(obj, (obj.velX >> 3) * 150 / 100, (obj.velY >> 3) * 150 / 100) > 0)
                    obj.x = Easing.scaleAdd(obj.velX >> 3, 150, 100, obj.x);
                obj.y = Easing.scaleAdd(obj.velY >> 3, 150, 100, obj.y);
                hitObjectsInBox(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, true);
                if (--obj.timer <= 0) {
                    obj.comboCount = 0; obj.comboTimer = 0;
                    obj.timer = 0; obj.velX = 0; obj.velY = 0;
                    obj.statusFlags &= InputState.mask(268435456);
                    obj.sprite.flags &= InputState.mask(33);
                    obj.sprite.frame = (obj.direction & 1) + 20;
                    obj.state = 52;
                }
                break;

            case 52: {
                ScriptPlayer.execute(obj.sprite, obj);
                hitObjectsInBox(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, true);
                int events = obj.sprite.flags;
                if ((events & 1) != 0) {
                    obj.sprite.flags = events & InputState.mask(32);
                    obj.baseY = obj.y;
                    obj.state = 100;
                }
                break;
            }

            case 60:
                obj.sprite.frame = obj.attackIndex * 2 + 16 + (obj.direction & 1);
                obj.state = 61;
                break;

            case 61: {
                ScriptPlayer.execute(obj.sprite, obj);
                hitObjectsInBox(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, true);
                int events = obj.sprite.flags;
                if ((events & 32) != 0) {
                    obj.sprite.flags = events & InputState.mask(32);
                    burstActive = true;
                    spawnFallingShots(obj, randomInt(2) + 2, obj.attackPowers[obj.attackIndex]);
                }
                // Unlike state 32, this clears burstActive when the animation ends, whether or not
                // burst pieces remain. The bursts here use attackPowers alone, without obj.power.
                if ((obj.sprite.flags & 1) != 0) {
                    burstActive = false;
                    obj.state = 90;
                }
                break;
            }

            case 65:
                obj.sprite.frame = obj.attackIndex * 2 + 16 + (obj.direction & 1);
                ScriptPlayer.execute(obj.sprite, obj);
                hitObjectsInBox(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, true);
                // Flag 0x200 and statusFlags bit 0x10000000 stay set for the whole leap. States 67
                // and 78 clear them on landing.
                obj.flags |= 0x200;
                spawnEffect(obj, 91, 0, 12, obj.x, obj.y);
                obj.statusFlags |= 0x10000000;
                obj.baseY = obj.y;
                obj.velX = 300;
                obj.velY = -24;
                obj.accelY = 3;
                obj.state = 66;
                break;

            case 66: {
                ScriptPlayer.execute(obj.sprite, obj);
                hitObjectsInBox(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, true);
                // The rising phase reuses velX as a height counter that drops by 24 each tick:
                // 300, 276, 252, 228 (airStage 1), and so on. It ends on the 13th tick when the
                // counter reaches zero or below, while y moves by velY each tick. accelY is set
                // here but not read in this state.
                if (obj.velX > 0) {
                    obj.velX += obj.velY;
                    obj.y += obj.velY;
                    if (obj.velX < 240) obj.airStage = 1;
                    break;
                }
                obj.sprite.frame = obj.attackIndex * 2 + 18 + (obj.direction & 1);
                obj.state = 67;
                ObjectData player = gameState.player;
                // The drop lands on the player's x, with the player's y kept as the landing
                // height.
                obj.x = player.x;
                obj.baseY = player.y;
                obj.velX = 0; obj.velY = 36; obj.accelY = 6;
                break;
            }

            case 67:
                ScriptPlayer.execute(obj.sprite, obj);
                hitObjectsInBox(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, true);
                // velX again acts as a counter fed by a growing velY. Starting from 0 with velY 36
                // and accelY 6 it runs 36, 78, 126, 180, 240 (airStage 1), 306 (airStage 2). So
                // landing comes on the sixth tick.
                obj.velX += obj.velY;
                obj.y += obj.velY;
                obj.velY += obj.accelY;
                if (obj.velX > 195) obj.airStage = 1;
                if (obj.velX > 240) obj.airStage = 2;
                if (obj.velX >= 300) {
                    // 0xefffffff clears only bit 28, the bit set when the leap began.
                    obj.statusFlags &= 0xefffffff;
                    // Snap back to the stored baseY so the height added while falling leaves no
                    // offset after landing.
                    obj.y = obj.baseY;
                    obj.flags &= ~0x200;
                    obj.sprite.frame = obj.attackIndex * 2 + 20 + (obj.direction & 1);
                    obj.state = 68;
                }
                break;

            case 68:
                ScriptPlayer.execute(obj.sprite, obj);
                hitObjectsInBox(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, true);
                if ((obj.sprite.flags & 1) != 0) obj.state = 100;
                break;

            case 70:
                // trailState is a single field shared by all objects, so only one object can start
                // this sequence while it is nonzero. State 75 waits for it to return to 0.
                if (this.trailState == 0) {
                    this.trailState = 1;
                    obj.state = 75;
                    this.trailTimer = 48;
                }
                break;

            case 71:
                if (this.trailState == 0) {
                    this.trailState = 8;
                    this.glideEffectsLeft = 1;
                    obj.state = 75;
                }
                break;

            case 72:
                if (this.trailState == 0) {
                    this.trailState = 8;
                    this.glideEffectsLeft = 3;
                    obj.state = 75;
                }
                break;

            case 75:
                if (this.trailState == 0) {
                    obj.state = 100;
                }
                break;

            case 76:
                obj.sprite.frame = obj.attackIndex * 2 + 16 + (obj.direction & 1);
                ScriptPlayer.execute(obj.sprite, obj);
                hitObjectsInBox(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, true);
                obj.state = 77;
                obj.timer = 30;
                obj.originX = obj.x;
                obj.originY = obj.y;
                break;

            case 77: {
                ScriptPlayer.execute(obj.sprite, obj);
                hitObjectsInBox(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, true);
                // Particles are emitted every third frame of the shared frameCounter, from the
                // position saved in state 76.
                if (frameCounter % 3 == 0) {
                    this.worldParticles.emit(obj.originX, obj.originY, 16);
                    this.worldParticles.setDelay(2);
                    this.worldParticles.scatter(-90, 75, 0, 20);
                    this.worldParticles.setAngleRange(0, 5, true);
                    this.worldParticles.setLifetime(20, 22);
                    this.worldParticles.setSpeed(7, 9);
                }
                obj.timer--;
                // During the last five ticks, timer 4 down to 0, the object is held 300 above the
                // player.
                if (obj.timer < 5) obj.y = gameState.player.y - 300;
                if (obj.timer > 0) {
                    break;
                }
                obj.airStage = 0;
                obj.flags |= 0x200;
                obj.statusFlags |= 0x10000000;
                obj.sprite.frame = (obj.direction & 1) + 22;
                ScriptPlayer.execute(obj.sprite, obj);
                ObjectData player = gameState.player;
                obj.x = player.x;
                obj.baseY = player.y;
                obj.velX = 0; obj.velY = 24; obj.accelY = 4; obj.airStage = 1;
                obj.state = 78;
                break;
            }

            case 78:
                ScriptPlayer.execute(obj.sprite, obj);
                hitObjectsInBox(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, true);
                // The same counter scheme with velY 24 and accelY 4 runs 24, 52, 84, 120, 160
                // (airStage 1), 204 (airStage 2). It lands on the sixth tick.
                obj.velX += obj.velY;
                obj.y += obj.velY;
                obj.velY += obj.accelY;
                if (obj.velX > 130) obj.airStage = 1;
                if (obj.velX > 160) obj.airStage = 2;
                if (obj.velX >= 200) {
                    obj.statusFlags &= 0xefffffff;
                    obj.y = obj.baseY;
                    obj.flags &= ~0x200;
                    obj.sprite.frame = (obj.direction & 1) + 24;
                    obj.state = 79;
                }
                break;

            case 79:
                ScriptPlayer.execute(obj.sprite, obj);
                hitObjectsInBox(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, true);
                if ((obj.sprite.flags & 1) != 0) obj.state = 100;
                break;

            case 80:
                this.playControlsActive = false;
                obj.sprite.frame = (obj.direction & 1) + 28;
                obj.sprite.flags &= InputState.mask(33);
                obj.flags |= 0x40000000;
                obj.buffFlags &= InputState.mask(32);
                this.blockTimer = 99;
                obj.state = 81;
                this.cursorRow = -80;
                waitTwoFrames();
                ScriptPlayer.execute(obj.sprite, obj);
                gameState.fadeLevel = 1;
                this.blockTimer = 99;
                this.fadeCount = 1;
                this.cursorRow = -30;
                obj.state = 82;
                break;

            case 81:
                // Each tick frees the sprite at fadeLevel + 2048 and then advances, so successive
                // ids are released in order.
                SpriteCache.freeSprite(gameState.fadeLevel + 2048);
                gameState.fadeLevel++;
                ScriptPlayer.execute(obj.sprite, obj);
                if (!this.tickTimer()) {
                    this.blockTimer = 99;
                    this.fadeCount = 1;
                    this.cursorRow = -30;
                    obj.state = 82;
                }
                break;

            case 82:
                SpriteCache.freeSprite(gameState.fadeLevel + 2048);
                gameState.fadeLevel++;
                ScriptPlayer.execute(obj.sprite, obj);
                this.clearBoard += 12;
                this.cursorRow += 3;
                if (gameState.fadeLevel >= 16) gameState.fadeLevel = 16;
                // cursorRow climbs from -30 by 3 per tick and passes 20 after 17 ticks. fadeLevel
                // is capped at 16 by then.
                if (this.cursorRow > 20 && gameState.fadeLevel >= 16) {
                    gameState.fadeLevel = 16;
                    this.blockTimer = 0;
                    this.fadeCount = 0;
                    obj.state = 85;
                    freeSpritesAndCollect();
                }
                break;

            case 85:
                obj.sprite.frame = (obj.direction & 1) + 32;
                obj.sprite.flags &= InputState.mask(33);
                obj.hitsLeft = obj.hitCount;
                obj.attackIndex = 0;
                // The opening hit is 60% of power with integer truncation, e.g. power 45 gives 27.
                // attackPowers[1] is zeroed for the whole sequence.
                obj.attackPowers[0] = obj.attack * 60 / 100;
                obj.attackPowers[1] = 0;
                // If hitCount is 0 or 1, hitsLeft is already 0 or below here, so state 86 goes
                // straight to its finishing branch.
                obj.hitsLeft--;
                obj.state = 86;
                obj.velX = 0;
                break;

            case 86: {
                ScriptPlayer.execute(obj.sprite, obj);
                hitObjectsInBox(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, false);
                // The sound is requested on every tick while status bit 16 is set.
                if ((obj.buffFlags & 16) != 0) playRideSound(obj.heldKind);
                if (obj.hitsLeft <= 0) {
                    int events = obj.sprite.flags;
                    if ((events & 1) != 0) {
                        obj.sprite.flags = events & InputState.mask(33);
                        obj.sprite.frame = (obj.direction & 1) + 30;
                        // With status bit 16 set, the finishing animation in state 87 is skipped.
                        if ((obj.buffFlags & 16) != 0) {
                            obj.state = 88;
                            break;
                        }
                        obj.state = 87;
                    }
                    break;
                }
                int events = obj.sprite.flags;
                if ((events & 1) != 0) {
                    obj.sprite.flags = events & InputState.mask(33);
                    obj.sprite.layer = -1;
                    byte hitsLeft = obj.hitsLeft;
                    obj.sprite.frame = (hitsLeft & 1) * 2 + 32 + (obj.direction & 1);
                    obj.hitsLeft = (byte) (hitsLeft - 1);
                    // Each further hit grows stronger. With hitCount 4 and power 100, the first
                    // hit is 60 (state 85) and the next three are 70, 80 and 90. The frame's low
                    // pair alternates on the parity of hitsLeft before it is decremented.
                    obj.attackPowers[0] = ((obj.hitCount - obj.hitsLeft) * 10 + 50) * obj.attack / 100;
                    hitObjectsInBox(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                            obj.x + obj.boxRight, obj.y + obj.boxBottom, false, false);
                    gameState.hitCounter++;
                }
                break;
            }

            case 87: {
                ScriptPlayer.execute(obj.sprite, obj);
                hitObjectsInBox(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, false);
                if ((obj.sprite.flags & 1) != 0) {
                    obj.state = 88;
                }
                break;
            }

            case 88:
                ScriptPlayer.execute(obj.sprite, obj);
                hitObjectsInBox(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, false);
                if ((obj.sprite.flags & 1) != 0) {
                    freeSpritesAndCollect();
                    this.playControlsActive = true;
                    if ((obj.buffFlags & 16) != 0) {
                        if ((obj.flags & 1) != 0) {
                            for (int j = 0; j < activeCount; j++) {
                                ObjectData target = objects[activeIndices[j]];
                                if (target != null) {
                                    target.direction = (byte) (obj.direction & 1);
                                    if ((target.flags & 0x100) == 0) target.hitState = 22;
                                    resolveHit(obj, target, 0, true);
                                }
                            }
                        }
                        activeCount = 0;
                        obj.comboCount = 0; obj.comboTimer = 0;
                        obj.timer = 0; obj.velX = 0; obj.velY = 0;
                    }
                    // Both slot powers are zeroed, so the next sequence recomputes them from state
                    // 85.
                    obj.attackPowers[1] = 0; obj.attackPowers[0] = 0;
                    obj.sprite.flags &= InputState.mask(33);
                    // Item 206 is consumed instead of clearing the object's life
                    if (wallet.getCount(206) > 0) wallet.addItem(206, -1);
                    else obj.meter = 0;
                    obj.state = 90;
                }
                break;

            case 90:
                ScriptPlayer.execute(obj.sprite, obj);
                if ((obj.sprite.flags & 1) != 0) obj.state = 100;
                break;

            case 100:
                // The 5-point award needs flag 0x40000000 set and statusFlags bit 0x1000000 clear.
                if ((flags & 0x40000000) != 0 && (obj.statusFlags & 0x1000000) == 0) {
                    gameState.score += 5;
                    obj.buffFlags |= 4;
                }
                if ((obj.buffFlags & 0x400) != 0) obj.buffFlags &= InputState.mask(4);
                // A combo that reached 5 restarts from zero instead of carrying over.
                if (obj.comboCount >= 5) { obj.comboTimer = 0; obj.comboCount = 0; }
                obj.state = 0;
                obj.flags &= InputState.mask(1073872896);
                obj.sprite.flags &= InputState.mask(97);
                obj.sprite.frame = (obj.direction & 1) + 0;
                ScriptPlayer.execute(obj.sprite, obj);
                break;

            default:
                break;
        }

    }

    public static final int INPUT_BUTTON_A = 10;
    private static final int LANGUAGE_WITH_OWN_OFFSETS = 1;

    private static final int BUTTON_ID_BASE = 7;
    private static final int BUTTON_COUNT = 5;
    public int snapSpeed;

    /**
     * Steps the help pages screen: page scrolling and snapping in state 10,
     * the start button in states 10 and 40, the closing zoom in states 45 and 80.
     * Returns true once state 100 is reached.
     */
    public final boolean updateHelpPages() {
        switch (pagedScreenStep) {
            case 0:
                pagedScreenStep = 10;
                touchReleased = 0;
                currentTouchX = 0;
                previousTouchX = 0;
                pageSettled = true;
                break;
            case 10:
                startButtonScale = 1.0f;
                if (pageSettled && !soundOn) {
                    if (keyState.isPressed(INPUT_BUTTON_A)) {
                        startButtonScale = 1.20f;
                    }
                    if (keyState.released(INPUT_BUTTON_A)) {
                        pagedScreenStep = 80;
                        startButtonScale = 1.20f;
                        soundPlayer.play(31, false);
                        // The break skips the drag and snap code for this frame and returns false
                        // at the end.
                        break;
                    }
                }
                if (currentTouchX > 0 && touchReleased == 0) {

                    // Only the movement since the last frame is applied, because previousTouchX is set to
                    // currentTouchX afterwards. For example, previousTouchX 300 and currentTouchX 280 add 20 to
                    // helpPageScroll.
                    int dragDelta = previousTouchX - currentTouchX;

                    // dragging past the first or the last page moves at half speed
                    if (currentPage <= 0) {
                        if (this.helpPageScroll < 0) {
                            // The integer halving truncates toward zero, so -7 becomes -3.
                            dragDelta /= 2;
                        }

                    } else if ((1 + currentPage) >= pageCount && helpPageScroll > ((pageCount - 1) * Canvas.width)) {
                        dragDelta /= 2;
                    }
                    this.helpPageScroll += dragDelta;

                    previousTouchX = currentTouchX;

                    this.snapSoundPlayed = false;
                    // A drag of more than 10 pixels from touchDownX sets soundOn, which blocks
                    // the start button click for this gesture.
                    if (Math.abs(touchDownX - currentTouchX) > 10) {
                        this.soundOn = true;
                    } else {
                        this.soundOn = false;
                    }

                }
                if ((previousTouchX > 0) && (touchReleased > 0)) {

                    if (!snapSoundPlayed) {
                        this.snapSoundPlayed = true;
                        soundPlayer.play(33, false);
                    }

                    // snap the scroll position to a page boundary
                    if (Math.abs(this.helpPageScroll) % Canvas.width > 0) {
                        // Java's remainder takes the sign of helpPageScroll, so a negative helpPageScroll always
                        // gives direction -1 here. The first-page check below turns that back to
                        // 1.
                        int remainder = helpPageScroll % Canvas.width;

                        int direction = 1;
                        if (flingDeltaX == 0) {
                            if (remainder < (Canvas.width / 2)) {
                                direction = -1;
                            }

                        } else if (flingDeltaX > 0) {
                            direction = -1;
                        }

                        if (currentPage <= 0) {
                            if (this.helpPageScroll < 0) {
                                direction = 1;
                            }

                        } else if ((1 + currentPage) >= pageCount && this.helpPageScroll > ((pageCount - 1) * Canvas.width)) {
                            direction = -1;
                        }
                        // The snap speed is 70 pixels per frame, because snapSpeed is set to ±80
                        // here on every frame and then moved 10 toward zero. For example, with a
                        // width of 480, helpPageScroll 500 and flingDeltaX 0, the remainder is 20 and the
                        // direction is -1, so helpPageScroll becomes 430 and is then held at the page start
                        // of 480.
                        snapSpeed = 80 * direction;
                        // pageSettled stays false until a page boundary is reached, so the start button
                        // is ignored while a snap is running.
                        pageSettled = false;

                        if (snapSpeed > 0) {
                            this.snapSpeed -= 10;
                            if (snapSpeed <= 16) {
                                snapSpeed = 16;
                            }

                            int startPage;
                            // While helpPageScroll is negative, the next boundary is page 0. A truncating
                            // division would give page 0 and aim for 480 instead.
                            if (helpPageScroll >= 0) {
                                startPage = helpPageScroll / Canvas.width;
                            } else {
                                startPage = -1;
                            }

                            helpPageScroll += snapSpeed;

                            if (helpPageScroll < -240) {
                                helpPageScroll = -240;
                            }

                            int nextPageStart = (startPage + 1) * Canvas.width;
                            // Stops exactly on the boundary. Setting pageSettled ends the snap, clears
                            // the drag fields below, and re-enables the start button check at the
                            // top of state 10.
                            if (helpPageScroll >= nextPageStart) {
                                helpPageScroll = nextPageStart;
                                pageSettled = true;

                                currentPage = helpPageScroll / Canvas.width;
                            }

                        } else {
                            snapSpeed += 10;
                            if (snapSpeed >= -16) {
                                snapSpeed = -16;
                            }

                            // For a positive helpPageScroll, this truncates to the start of the current
                            // page, which is the boundary a backward snap stops on.
                            int startPage = helpPageScroll / Canvas.width;

                            helpPageScroll += snapSpeed;

                            // The upper limit is half of a 480-wide page past the start of the
                            // last page, matching the -240 lower limit.
                            if (helpPageScroll > (240 + (480 * (pageCount - 1)))) {
                                helpPageScroll = 240 + (480 * (pageCount - 1));
                            }

                            int pageStart = startPage * Canvas.width;
                            if (pageStart >= helpPageScroll) {
                                helpPageScroll = pageStart;
                                pageSettled = true;

                                currentPage = helpPageScroll / Canvas.width;
                            }

                        }

                        if (pageSettled) {
                            flingDeltaX = 0;

                            touchReleased = 0;

                            currentTouchX = 0;

                            previousTouchX = 0;

                            soundOn = false;

                        }

                    }

                }
                return false;
            case 40:
                if (keyState.released(INPUT_BUTTON_A)) {
                    pagedScreenStep = 45;
                    startButtonScale = 1.20f;
                    soundPlayer.play(31, false);
                }

                return false;

            case 45:
            // Both closing states grow zoom by 0.30 per frame. They reach state 100 when zoom or
            // startButtonScale reaches 1.50, and startButtonScale already starts at 1.20.
            case 80:

                zoom += 0.30f;

                if (zoom >= 1.50f) {
                    pagedScreenStep = 100;

                } else {
                    startButtonScale += 0.30f;

                    if (startButtonScale >= 1.50f) {
                        pagedScreenStep = 100;
                    }

                }

                return false;
            case 100:

                zoom = 1.0f;
                startButtonScale = 1.0f;
                releaseImages(false);

                this.actorScriptsEnabled = true;

                return true;
            default:
                return false;

        }
        // Reached only from state 0 and from the start-button break in state 10.
        return false;

    }

    /**
     * Registers the five menu buttons and the two corner buttons
     * (ids 54 and 29) with the input state.
     */
    public final void addTitleMenuButtons() {

        ButtonSpec button = new ButtonSpec();

        keyState.clearButtons();
        button.reset();

        // Row 1 of titleMenuOffsetsX is used only when the language is LANGUAGE_WITH_OWN_OFFSETS; any other
        // language uses row 0. titleMenuOffsetsX needs two rows of at least five entries.
        int row = LANGUAGE_WITH_OWN_OFFSETS;
        if (Settings.language != row) {
            row = 0;
        }

        for (int index = 0; index < BUTTON_COUNT; index++) {
            button.flags = -2146435072;

            button.id = BUTTON_ID_BASE + index;
            // For example, a width of 480 and a frame offset of 0 give x = 380.
            button.x = Canvas.width - 160 + titleMenuOffsetsX[row][index] + 60;
            // The rows are 58 pixels apart, starting at 44. Index 4 gives 276.
            button.y = 22 + (index * 58) + 22;
            button.width = 110;
            button.height = 28;
            keyState.addButton(button);
        }

        button.flags = -2146435072;
        button.id = 54;
        button.x = 43;
        button.y = 43;
        button.width = 43;
        button.height = 43;
        keyState.addButton(button);

        button.flags = -2146435072;
        button.id = 29;
        button.x = 43;
        button.y = Canvas.height - 43;
        button.width = 43;
        button.height = 43;
        keyState.addButton(button);
    }

    /**
     * When asked to, checks whether a network is available; with a network the
     * banner height is applied and the connection time stored, without one
     * (or when not asked) the banner height is cleared.
     */
    public final void refreshConnection(int checkNetwork) {
        // The banner height is read first but only applied when a network is found.
        bannerHeight = session.bannerHeightPx;

        boolean connected = false;
        if (checkNetwork != 0) {
            boolean isConnected = false;

            ConnectivityManager connectivity = (ConnectivityManager) session.activity.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Fetch all data about connectivity
            NetworkInfo info = connectivity.getActiveNetworkInfo();

            // getActiveNetworkInfo returns null when there is no active network, which counts as
            // not connected.
            if (info != null) {
                // Only a connected and available network counts
                if (info.isConnected() && info.isAvailable()) {

                    isConnected = true;

                }

            }

            // When checkNetwork is 0, connected stays false and the banner is cleared.
            connected = isConnected;

        }

        if (connected) {
            networkConnected = true;

            // The time is stored in a static field, so it is shared by all renderer instances.
            lastConnectionTime = System.currentTimeMillis();

            canvas.setBannerOffset(bannerHeight);

            session.showBanner();

        } else {
            canvas.setBannerOffset(0);

            session.hideBanner();

            networkConnected = false;

        }

    }

    /**
     * Draws the help pages screen: the scrolled page cells, the page arrows,
     * the page counter and the start button. States 40 and 45 draw the start
     * screen with its scaled button instead; state 100 draws nothing.
     */
    public final void drawHelpPages() {
        if (pagedScreenStep == 100) {
            return;
        }

        if (pagedScreenStep == 40 || pagedScreenStep == 45) {

            Image background = SpriteCache.loadSprite(45, true);
            canvas.drawImage(background, 0, 0);

            Image startButton = null;

            if (keyState.isPressed(INPUT_BUTTON_A)) {
                startButton = SpriteCache.loadSprite(49, true);
            } else {
                startButton = SpriteCache.loadSprite(48, true);
            }

            // The start button is scaled by startButtonScale, which grows while state 45 is closing.
            canvas.drawScaled(startButton, (Canvas.width - 45 - 95), (Canvas.height - 64), startButtonScale, startButtonScale);

        } else {
            Image sprite = SpriteCache.loadSprite(44, true);
            canvas.drawImage(sprite, 0, 0);

            sprite = SpriteCache.loadSprite(183, true);
            canvas.drawImage(sprite, 0, 0);

            // tile the page cells across the screen from the current scroll position
            int cellCount = helpPageSprites.length;
            Image firstCell = SpriteCache.loadSprite(helpPageSprites[0], true);
            int cellWidth;
            if (firstCell != null) {
                cellWidth = firstCell.getWidth();
                firstCell.getHeight();
            } else {
                cellWidth = 0;
            }
            // Needs a non-empty helpPageSprites whose first sprite loads. A zero cellWidth would make
            // this division throw.
            int firstIndex = helpPageScroll / cellWidth;
            // Since helpPageScroll is never below -240, firstIndex stays at 0 or above, and a negative
            // shift moves the cells to the right.
            int shift = helpPageScroll % cellWidth;
            // The two extra cells cover the partly visible cells at both edges. For example, a
            // width of 480 with 480-wide cells gives 3.
            int visibleCells = Canvas.width / cellWidth + 2;
            for (int cell = 0, left = 0; cell < visibleCells; cell++, left += cellWidth) {
                int index = cell + firstIndex;
                if (index >= helpPageSprites.length) {
                    break;
                }
                Image cellImage = SpriteCache.loadSprite(helpPageSprites[index % cellCount], true);
                canvas.drawRegion(cellImage, 0, 0, cellWidth, Canvas.height, left - shift, 0);
            }

            sprite = SpriteCache.loadSprite(42, true);
            // blink is 0 or 1 and changes every 4 frames, moving both arrows 1 pixel outward.
            int blink = (frameCounter & 4) / 4;
            if (currentPage > 0) {
                canvas.drawImage(sprite, (6 - blink), (Canvas.height - sprite.getHeight()) / 2);
            }

            sprite = SpriteCache.loadSprite(43, true);
            if ((1 + currentPage) < pageCount) {
                canvas.drawImage(sprite, ((Canvas.width - sprite.getWidth() - 6) + blink), (Canvas.height - sprite.getHeight()) / 2);
            }

            sprite = SpriteCache.loadSprite(41, true);
            canvas.drawRegion(sprite, 150, 0, 15, 15, 25, (Canvas.height - 29));
            // Page numbers are shown 1-based.
            drawNumber(31, (Canvas.height - 31), currentPage + 1, 7, 2);
            drawNumber(51, (Canvas.height - 31), pageCount, 7, 2);

            sprite = SpriteCache.loadSprite(61, true);
            canvas.drawScaled(sprite, (Canvas.width - 45), (Canvas.height - 40), startButtonScale, startButtonScale);
        }

    }

    /**
     * Resets the fade, the pending action and the game-over flag and
     * registers the two dialog buttons (ids 7 and 8).
     */
    public final void addChoiceButtons() {
        this.choicePressScale = 1.0f;
        this.selectedChoice = 0;
        this.playControlsActive = false;

        ButtonSpec button = new ButtonSpec();

        keyState.clearButtons();
        button.reset();

        button.flags = -2146435072;
        button.id = 7;
        button.x = 174;
        button.y = 203;
        button.width = 67;
        button.height = 63;
        keyState.addButton(button);

        button.flags = -2146435072;
        button.id = 8;
        button.x = 310;
        button.y = 203;
        button.width = 67;
        button.height = 63;
        keyState.addButton(button);
    }

    public final void drawChoiceBox(int id) {
        int boxHeight = 72 + 90;  // 162
        Image message = SpriteCache.loadSprite(id, true);
        // Column count is the sprite width in whole 18-px tiles plus 9 more, e.g. width 90 gives
        // 5+9=14 columns, 252 px wide.
        int columns = message.getWidth() / 18 + 7 + 2;
        int boxWidth = columns * 18;
        int boxX = (Canvas.width - boxWidth) / 2;
        int boxY = (Canvas.height - boxHeight) / 2;
        DialogBox.drawFrameTiles(boxX, boxY, columns, 9, 0, 16);
        canvas.drawImage(message, boxX + (boxWidth - message.getWidth()) / 2, boxY + 18 + 4);

        int buttonSize = 50;
        int btnY = boxY + boxHeight - buttonSize;

        Image leftButton = SpriteCache.loadSprite(364, true);
        int leftX = boxX + 18 + 5;
        if (selectedChoice == 0) {
            canvas.scale(choicePressScale, choicePressScale, leftX + 15, btnY + 15);
            canvas.drawImage(leftButton, leftX, btnY);
            // Reset after every draw so the next draw starts from mode 0.
            canvas.flags = 0;
        } else {
            // unselected buttons are drawn dimmed
            canvas.setTint(255, 150, 150, 150);
            canvas.drawImage(leftButton, leftX, btnY);
            canvas.flags = 0;
        }

        Image rightButton = SpriteCache.loadSprite(366, true);
        int rightX = Layout.position(boxX, boxWidth, -23, -35);
        if (selectedChoice == 1) {
            // Pivot carries the same +2 offset as the image, keeping the scale centred on it.
            canvas.scale(choicePressScale, choicePressScale, rightX + 15, btnY + 2 + 15);
            canvas.drawImage(rightButton, rightX, btnY + 2);
            canvas.flags = 0;
        } else {
            canvas.setTint(255, 150, 150, 150);
            canvas.drawImage(rightButton, rightX, btnY + 2);
            canvas.flags = 0;
        }
    }

    // Draws the stage under every play state: the back and main map layers with their placed
    // sprites, the objects in depth order (those ar/9 puts on layer 1 in front of the boss arm),
    // the front layer, the effects and particles, then the HUD and the skill overlay.
    public final void drawStage() {
        TileMap[] layers = {backLayer, camera, frontLayer};
        for (int l = 0; l < 3; l++) {
            if (l == 2) {
                drawCount = 0;
                for (int i = 0; i < objectCount; i++) {
                    ObjectData obj = objects[i];
                    // 0x2000 is the off phase of a timed object's blink
                    if ((obj.flags & 0x2000) != 0) continue;
                    ActorState s = obj.sprite;
                    s.x = obj.x;
                    s.y = obj.y;
                    s.depth = obj.y + (obj.layer << 16);
                    drawQueue[drawCount++] = s;
                }
                sortByDepth(drawQueue, drawCount);
                boolean armDrawn = false;
                for (int i = 0; i < drawCount; i++) {
                    ActorState s = drawQueue[i];
                    if (!armDrawn && s.depth >= 1 << 16) {
                        drawTrail();
                        armDrawn = true;
                    }
                    drawActor(s, s.x - camera.scrollX, s.y - camera.scrollY, 0);
                }
                if (!armDrawn) drawTrail();
            }
            TileMap map = layers[l];
            // draw fills visibleSprites only for a loaded map
            if (!map.loaded) continue;
            map.draw(0, 0, true);
            for (int i = 0; i < map.visibleCount; i++) {
                ActorState s = map.visibleSprites[i];
                drawActor(s, s.x - map.scrollX, s.y - map.scrollY, 0);
            }
        }
        drawEffects(0, 0);
        drawParticles();
        drawFrame();
        drawItemSelect();
    }

    // Draws the menus shown while menuActive is set: the title (titleMode) or, over the stage, the dimmed pause list at
    // the buttons addPauseMenuButtons places (the selected row zooms by menuZoom); then the settings panel
    // (phase 60) or the yes/no box of the new-game overwrite (65) or the quit (90).
    public final void drawMenuScreen() {
        if (titleMode) {
            drawTitleMenu();
        } else {
            canvas.setAlpha(200);
            canvas.fillRect(0, 0, Canvas.width, Canvas.height, 0);
            canvas.flags = 0;
            String[] rows = reducedMenu ? new String[]{"Resume", "Help", "Settings", "Quit"}
                    : new String[]{"Resume", "Status", "Help", "Settings", "Quit"};
            int x = Canvas.width / 2 - 160;
            for (int i = 0; i < rows.length; i++) {
                int y = i * 45 + 61;
                if (menuPressed && menuIndex == i) {
                    canvas.scale(menuZoom, menuZoom, x, y);
                }
                DialogBox.drawFrameTiles(x - 63, y - 18, 7, 2, 0, 16);
                font.drawString(rows[i], x - font.stringWidth(rows[i]) / 2, y - font.lineHeight / 2, 0xFFFFFF, 0);
                canvas.flags = 0;
            }
        }
        if (phase == 60) {
            drawSettingsPanel();
        } else if (phase == 65) {
            drawDialog(overwritePrompt);
        } else if (phase == 90) {
            drawDialog("Return to the title?");
        }
    }

    /** Boot state 0: the splash is finished once its fade has run out and the load check (bit 2) passed. */
    public final void checkSplashDone() {
        if (EffectState.phase == 100 && (EffectState.flags & 2) != 0) {
            splashFinished = true;
        }
    }

    /** Starts the stage intro of state 18 (stepTalkScene) from its first step. */
    public final void resetTalkScene() {
        talkSceneState = 0;
    }

    /** Opens the save/load menu of state 300 (updateSaveMenu): saving or loading, then back to returnState. */
    public final void openSaveMenu(int returnState, boolean save) {
        this.returnState = returnState;
        saveMode = save;
        saveMenuState = 0;
    }

    /** Sets the step of the continue menu of state 2000 (drawContinueMenu). */
    public final void setContinueStep(int page) {
        ballLevel = page;
    }

    /**
     * Continue menu of state 2000: entry 10 continues through the respawn of state 70 by using a
     * life item (202), or asks (30) to visit the gold shop when none is left; entry 11 opens the
     * gold shop (40); entry 12 quits to the title.
     */
    public final void updateContinueMenu() {
        if (ballLevel == 40) {
            if (updateGoldShop()) {
                ballLevel = 0;
                addContinueButtons();
            }
        } else if (ballLevel == 30) {
            if (handleChoiceKeys()) {
                if (selectedChoice == 0) {
                    openGoldShop();
                    ballLevel = 40;
                } else {
                    ballLevel = 0;
                    addContinueButtons();
                }
            }
        } else if (keyState.released(10)) {
            soundPlayer.play(31, false);
            if (wallet.getCount(202) > 0) {
                wallet.addItem(202, -1);
                addPlayButtons();
                sceneState = 70;
            } else {
                addChoiceButtons();
                ballLevel = 30;
            }
        } else if (keyState.released(11)) {
            soundPlayer.play(31, false);
            openGoldShop();
            ballLevel = 40;
        } else if (keyState.released(12)) {
            soundPlayer.play(31, false);
            enterState(1, true);
            sceneState = 10;
        }
    }

    /**
     * Puts a shot launched by an event script (r/9 op 56) into the effect pool: it flies at its
     * velocity (eighths, as the pool moves effects) for range frames. Op 57 waits on its sprite
     * (isEffectGone) until it is gone.
     */
    public static void spawnProjectile(Projectile shot) {
        Effect e = new Effect();
        e.sprite = shot.sprite;
        ScriptPlayer.execute(shot.sprite, null);
        e.x = shot.x;
        e.y = shot.y;
        e.velocityX = shot.velX;
        e.velocityY = shot.velY;
        e.frames = shot.range;
        addEffect(e);
    }

    /**
     * The game's start, run at the end of the constructor: hands the engine objects theirs (input
     * and sound context, the sprite cache's canvas, reader and settings, the screen wipe's canvas,
     * the tile maps' sprite cache, the dialog box's font, images and animator), makes the wallet
     * and the two fonts, reads the saved settings, loads the message strings and starts loading the
     * sound effects.
     */
    public final void startApp() {
        InputState.context = context;
        soundPlayer.context = context;
        soundPlayer.baseResId = com.wagame.SpExSangoSPLite.R.raw.s000;
        SpriteCache.painter = canvas;
        SpriteCache.pakReader = keyState;
        SpriteCache.imageConfig = audio;
        Playfield.canvas = canvas;
        wallet = new TextureBank();
        font = new Font(canvas, 20);
        smallFont = new Font(canvas, 16);
        // The settings saveSettings wrote: music on or off, language, mode.
        try {
            if (InputState.openRecord("cfg")) {
                InputState.readRecord(cfgBytes.length, cfgBytes);
                musicEnabled = cfgBytes[0] == 1;
                soundPlayer.musicOn = musicEnabled;
                Settings.language = cfgBytes[1];
                mode = cfgBytes[2];
            }
        } catch (Exception e) {
        }
        dialogBox.setup(font, imageBank, animator);
        GameConfig.loadStrings(dialogBox);
        ScriptPlayer.scriptData = InputState.loadFile("anim.dat");
        scriptBank = InputState.loadFile("ai.dat");
        GameConfig.miscData = InputState.loadFile("misc.dat");
        gameData.bytes = InputState.loadFile("shop.dat");
        backLayer.attach(imageBank);
        camera.attach(imageBank);
        frontLayer.attach(imageBank);
        new ResourcePreloader().start();
    }

    /**
     * Adds the objects of object set n: dataBufferA (objects.dat, read once) starts with one
     * offset word per set, and each set is a record list of a 2-byte id and a 17-byte record,
     * ended by 32767, as spawnOfType walks it. Set 0 holds what every stage has.
     */
    public final void loadObjectSet(int set) {
        if (dataBufferA == null) {
            dataBufferA = InputState.loadFile("objects.dat");
        }
        int at = InputState.unsigned(InputState.readShort(set * 2, dataBufferA));
        byte[] data = new byte[18];
        while (at < dataBufferA.length) {
            short id = InputState.readShort(at, dataBufferA);
            at += 2;
            if (id == 32767) {
                break;
            }
            System.arraycopy(dataBufferA, at, data, 0, 17);
            spawnObject(0, data);
            at += 17;
        }
    }

    // Re-opens what premium item 301 or 302 unlocks, as the gold shop does on purchase: 301 sets
    // flags 213 to 215, 218 and 219; 302 sets 212, 216 and 217.
    public final void activateSprite(int id) {
        for (int bit : id == 301 ? new int[]{213, 214, 215, 218, 219} : new int[]{212, 216, 217}) {
            setBit(bit);
        }
    }

    // Draws the money pickup popup: "+value" over the player, rising a pixel a frame while state
    // bit 0x2000000 is set (the pickup sets it and updatePlayer counts it down).
    public final void drawMoneyPopup() {
        ObjectData player = gameState.player;
        if (player == null || (player.statusFlags & 0x2000000) == 0) {
            return;
        }
        int x = player.x - camera.scrollX;
        int y = player.y + player.hitTop - camera.scrollY - 16 + gameState.scorePopupOffsets[0];
        drawNumberCentered(x, y, gameState.scorePopupValue, 9, 9);
    }

    // Empties the 128 sprite-copy slots (afterimages queued by queueCopy) when a level is built.
    public final void clearSprites() {
        for (int i = 0; i < 128; i++) {
            sprites[i] = null;
        }
    }

    // Style for the next number: alpha and canvas flags (0x20 adds the digits onto the screen);
    // drawNumberIcon ends it.
    public final void setNumberStyle(int alpha, int flags) {
        canvas.setAlpha(alpha);
        canvas.flags |= flags;
    }

    // Draws the money mark after a right-aligned number ending left of x, then clears the style.
    public final void drawNumberIcon(int x, int y) {
        drawGoldSign(x, y);
        canvas.flags = 0;
    }

    // Registers the result screen's two buttons where they are drawn: 54 (sprite 2290 at 126)
    // and 10 (sprite 61 at 420), both 66 pixels above the bottom.
    public final void addResultPanelButtons(boolean show) {
        keyState.clearButtons();
        if (!show) {
            return;
        }
        ButtonSpec button = new ButtonSpec();
        int[][] spots = {{54, 2290, 126}, {10, 61, 420}};
        for (int[] spot : spots) {
            Image image = SpriteCache.loadSprite(spot[1], true);
            button.flags = 0x80000000;
            button.id = spot[0];
            button.x = spot[2];
            button.y = Canvas.height - 66;
            button.width = image.getWidth();
            button.height = image.getHeight();
            keyState.addButton(button);
        }
    }

    // Back on the result screen after its dialog: its buttons again.
    public final void onDialogClosed() {
        addResultPanelButtons(true);
    }

    // Draws a screen title at (x, y) in the colour its "%C" tag names.
    public final void drawText(int x, int y, String text) {
        int[] colors = parseColorIndex(text);
        font.drawString(stripMarkerPrefix(text), x, y, colors[0], colors[1]);
    }

    // Draws the hero panel whose left edge is x: a frame with the portrait, level and HP, and on
    // the equipment and item screens (stats) also attack and defense.
    public final void drawHeroPanel(int x, boolean stats) {
        ObjectData hero = gameState.player;
        DialogBox.drawFrameTiles(x, 48, stats ? 7 : 4, stats ? 8 : 5, 0, 16);
        canvas.drawImage(SpriteCache.loadSprite(108, true), x + 10, 58);
        if (hero == null) {
            return;
        }
        int right = x + (stats ? 118 : 64);
        drawNumberCentered(right, 64, gameState.level, 9, 2);
        drawNumberCentered(right, 92, hero.hp, 9, 2);
        drawNumberCentered(right, 108, hero.maxHp, 9, 2);
        if (stats) {
            drawNumberCentered(right, 136, hero.attack, 9, 2);
            drawNumberCentered(right, 152, hero.defense, 9, 2);
        }
    }

    /**
     * One hit of attacker on target: the damage (computeDamage when 0 is passed) comes off hp and
     * the target is marked hurt (0x800000), which the object update turns into knock-back
     * (hitState 22, set by the callers), recovery or death. With show set the damage number pops
     * up over the target. Hits taken by the player (flag 1) are counted for the stage result.
     */
    public final void resolveHit(ObjectData attacker, ObjectData target, int damage, boolean show) {
        if (damage == 0) {
            damage = computeDamage(attacker, target);
        }
        addHp(target, -damage);
        target.flags |= 0x800000;
        if ((target.flags & 1) != 0) {
            gameState.damageCount++;
        }
        if (show) {
            spawnEffect(target, damage, 0, 13, target.x, target.y);
        }
    }

    /**
     * Screen shake of one frame: the camera jolts amount pixels to a random side (startCameraMove).
     * startCameraMove drops the camera's target; it is kept here, so the camera follows it again once
     * the one-frame move has run.
     */
    public final void shakeScreen(int amount) {
        ObjectData follow = focusSprite;
        startCameraMove(randomBelow(2) == 0 ? -amount : amount, 0, 1);
        focusSprite = follow;
    }

    /** Freezes an object (flag 0x4000 stops player input and actor scripts) or, with on != 0, frees it. */
    public final void setControllable(ObjectData obj, int on) {
        if (on != 0) {
            obj.flags &= ~0x4000;
        } else {
            obj.flags |= 0x4000;
        }
    }

    /** Stops the player's control while a script message shows; the script's end gives it back. */
    public final void pauseControls() {
        setControllable(gameState.player, 0);
    }

    /** Sets the HUD control mode (2 swaps the action and menu icons and hides the others). */
    public final void setControlMode(int mode) {
        controlMode = mode;
    }

    /** Text colours of the next message boxes, from the dialog palettes (as %C does). */
    public final void setMessageColors(int fg, int bg) {
        dialogBox.textColor = DialogBox.textPalette[fg];
        dialogBox.outlineColor = DialogBox.outlinePalette[bg];
    }

    /** Text margins of the next message box (null: the shared box); finish() zeroes them again. */
    public final void setMessageMargins(DialogBox box, int x, int y) {
        if (box == null) {
            box = dialogBox;
        }
        box.marginX = (short) x;
        box.marginY = (short) y;
    }

    /**
     * Loads map n into the back layer (0 keeps the current one) and says whether the layer, with
     * any collision the script changed, stays after the script (keep != 0) or is reloaded.
     */
    public final void setBackground(int map, int keep) {
        backLayer.loadMap(map);
        backLayer.setViewOrigin(Canvas.viewX, Canvas.viewY);
        gameState.keepLayer = keep;
    }

}
