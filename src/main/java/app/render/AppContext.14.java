package app.render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;

import com.wagame.SpExSangoSPLite.SpExSangoSP;
import core.ButtonSpec;
import core.Canvas;
import core.Font;
import core.Image;
import core.InputState;
import net.TextureBank;

/**
 * 游戏主渲染器
 */
public final class AppContext implements GLSurfaceView.Renderer {
    public static GameConfig gameData;
    public static int viewLeft; // 视图左边界
    public static int viewRight; // 视图右边界
    public static InputState keyState = new InputState();
    public static Canvas canvas = new Canvas();
    public static SpriteCache imageBank; // 图像库
    public static ScriptPlayer scriptPlayer;
    public static TileMap backLayer;
    public static TileMap camera;
    public static TileMap frontLayer;
    public static ParticleSystem particleSystem;
    public static ParticleSystem particleSystem2;
    public static final int[] bitMasks; // 位掩码
    public static byte[] bitFlags; // 位标志
    public static int levelPhase;
    public static int blockerCount;
    public static int[] frameTable;
    public static int objectCount; // 实体数量
    public static ObjectData[] objects; // 实体列表
    public static GameStateData gameState; // 游戏状态数据
    public static int currentAnim;
    public static int hotspotCount;
    public static int[][] hotspots; // 热点区域
    public int actionIndex;
    public int moveFromX;
    public int moveFromY;
    public int moveToX;
    public int moveToY;
    public int[] spawnTable;
    public int[] cellIndices;
    public float[] alphaValues; // 透明度值数组
    public TextureBank textureBank;
    public Font mainFont;
    public Font subFont;
    public SpExSangoSP sdk;
    public int frameDelay;
    public int cursorY;
    public int ageTicks;
    public int gameSpeed = 1;
    public boolean dirty = false;
    public boolean loaded = false;
    public final int maxSprites;
    public ColorFilter[] colorFilters; // 色彩过滤器数组
    public Listener listener;
    public String title;
    public int menuIndex;
    public int menuCount;
    public int scrollX;
    public int scrollY;
    public float[] matrix;
    public final int[] accelX;
    public final int[] accelY;
    public int touchX;
    public int touchY;
    public int touchStartX;
    public int touchStartY;
    public int dragX;
    public int dragY;
    public int lastTouchX;
    public int lastTouchY;
    public int touchTimer;
    public int touchState;
    public boolean dragging;
    public boolean blinking;
    public float zoom;
    public int[] colorTable;
    public int playerIndex;
    public final int[][] boardTiles;
    public final int[][] boardMarks;
    public int[] bonusValues;
    public final int[][] boardColors;
    public float[][] matrices;
    public boolean animating2;
    public final int[] eventQueue;
    public int shakeTimer;
    public int elapsed;
    public int kills;
    public int bonusScore;
    public boolean fired;
    public boolean canScroll;
    public boolean flagC;
    public boolean checked;
    public boolean paused2;
    public boolean gameOver3;
    public boolean activated;
    public boolean gameOver;
    public boolean animState;
    public boolean animState2;
    public int animTimer;
    public Effect[] effects;
    public final int[] animIndices;
    public final int[] slotIndices;
    public final int[] velocityX;
    public final int[] velocityY;
    public final int[] idList;
    public int counter2;
    public int hintTimer;
    public int levelTimer;
    public int bestCombo;
    public ObjectData focusSprite;
    public int focusMode;
    public int bestScore;
    public int focusZ;
    public int combo;
    public int combo2;
    public int hitBase;
    public int moveSpeed;
    public final int maxObjects;
    public int blinkTimer;
    public int animIndex;
    public int anchor;
    public int pageCount;
    public int[] scores;
    public boolean bonusReady;
    public boolean bonusReady2;
    public final int[] flagTable;
    public int cellWidth;
    public int cellHeight;
    public int lives;
    public int counter;
    public int[] idleTicks;
    public boolean canvasFilled;
    public int drawOffset;
    public boolean gameOver2;
    public float fadeAlpha;
    public boolean animating;
    public ParticleSystem camera3;
    public int fadeTicks;

    /**
     * 进入关卡: 载入地图层、角色状态和场景对象
     */
    public final void loadEntry(int entry) {
        // canScroll is set even when a negative entry returns straight away.
        canScroll = true;
        if (entry < 0) return;

        levelTimer = 0;
        // The entry row only points to the level row; all later table reads use the target row.
        short target = GameConfig.levelTable[entry][0];
        levelPhase = 0;

        short[] tb = GameConfig.levelTable[target];
        frameDelay = tb[2];
        cursorY = tb[3];
        ageTicks = tb[4];
        counter = target;

        setPaused(false);
        flagC = false;
        animState2 = false;
        animTimer = 0;

        currentAnim = target;
        // This overwrites the 0 set just above; bit 8 of this value turns on the particle pre-fill
        // at the end.
        animTimer = InputState.unsignedByte(GameConfig.levelTable[target][12]);

        gameState.companion = null;

        this.animating = false;

        // Full reset for a new game. The player is cleared, so the stat save below is skipped, and
        // savedHealth is left at 0.
        if (gameOver2) {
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
                gameState.money = header[0] * 10;
                gameState.savedMaxMagic = header[3];
                gameState.savedLevel = (byte) header[4];
                gameState.attack = (byte) header[5];
                gameState.defense = (byte) header[6];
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
        gameState.levelDamage = 0;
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

        // 从misc.dat读取当前场景的条目, 每条3个short
        byte[] mData = GameConfig.miscData;
        // misc.dat is read once and cached in GameConfig.miscData; the hotspot pass below reads
        // that cache, so this load must come first.
        if (mData == null) {
            mData = keyState.loadFile("misc.dat");
            GameConfig.miscData = mData;
        }
        short snapTableOff = InputState.readShort(14, mData);
        // Adding 256 and masking with 0xFF reads the byte as unsigned, e.g. -1 becomes 255.
        int snapCount = mData[snapTableOff + 2] + 256 & 0xFF;
        GameConfig.spawnCount = 0;
        // Sized for every entry, but only the first spawnCount triples are filled: those whose
        // module id matches the current stage.
        GameConfig.spawnList = new short[snapCount * 3];
        // Each entry is 10 bytes: 2 skipped bytes, a 2-byte module id and three shorts. Entry i's
        // id is at snapTableOff + 5 + 10*i.
        int entByteOff = 3;
        for (int i = 0; i < snapCount; i++) {
            entByteOff += 2;
            short moduleId = InputState.readShort(snapTableOff + entByteOff, mData);
            entByteOff += 2;
            if (gameState.stageId == moduleId) {
                GameConfig.spawnList[GameConfig.spawnCount * 3] = InputState.readShort(snapTableOff + entByteOff, mData);
                GameConfig.spawnList[GameConfig.spawnCount * 3 + 1] = InputState.readShort(snapTableOff + entByteOff + 2, mData);
                GameConfig.spawnList[GameConfig.spawnCount * 3 + 2] = InputState.readShort(snapTableOff + entByteOff + 4, mData);
                GameConfig.spawnCount++;
            }
            entByteOff += 6;
        }

        gameState.levelCleared = false;
        gameState.levelFailed = false;

        if (GameConfig.levelTable[target][9] >= 2) {
            setOverlay(8);
        } else {
            setOverlay(1);
        }

        // 载入地图层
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
        viewLeft = Canvas.viewX - 320;
        viewRight = Canvas.viewX + Canvas.width + 320;

        blockerCount = 0;

        // 保存角色当前状态, 清除前200个位标志
        if (gameState.player != null) {
            gameState.savedHealth = gameState.player.health;
            gameState.savedMaxHealth = gameState.player.maxHealth;
            gameState.savedEnergy = gameState.player.energy;
            gameState.savedMaxEnergy = gameState.player.maxEnergy;
            gameState.savedSpeed = gameState.player.speed;
            gameState.savedStatusFlags = gameState.player.statusFlags;
            gameState.savedMagic = gameState.player.magic;
            gameState.savedMaxMagic = gameState.player.maxMagic;
            gameState.savedLevel = gameState.player.level;
            gameState.savedExperience = gameState.player.experience;
            gameState.savedRideState = gameState.player.rideState;
            gameState.savedRideType = gameState.player.rideType;
            gameState.savedRideStyle = gameState.player.rideStyle;
            gameState.savedExtraFlags = gameState.player.extraFlags;
            // Flag bi lives in byte bi >> 3 at mask slot bi & 7, so flags 0-199 fill bytes 0-24.
            // The cleared state is what gets copied to savedFlags.
            for (int bi = 0; bi < 200; bi++) {
                bitFlags[bi >> 3] &= 255 - bitMasks[bi & 7];
            }
            for (int swi = 0; swi < bitFlags.length; swi++) {
                gameState.savedFlags[swi] = bitFlags[swi];
            }
        }

        short stageObjects = GameConfig.levelTable[target][6];
        if (stageObjects > 0) {
            // Stage 0 is always loaded before the level's own stage.
            resetObjects();
            loadStage(0);
            loadStage(stageObjects);
        }

        // 将角色状态带入新场景
        if (gameState.player != null) {
            // A positive savedHealth means stats were saved before loading and are written back
            // now. After a new-game reset it is 0, so the newly loaded player's stats are recorded
            // instead.
            if (gameState.savedHealth > 0) {
                gameState.player.health = gameState.savedHealth;
                gameState.player.maxHealth = gameState.savedMaxHealth;
                gameState.player.energy = gameState.savedEnergy;
                gameState.player.maxEnergy = gameState.savedMaxEnergy;
                gameState.player.speed = gameState.savedSpeed;
                gameState.player.statusFlags = gameState.savedStatusFlags;
                gameState.player.magic = gameState.savedMagic;
                gameState.player.maxMagic = gameState.savedMaxMagic;
                gameState.player.level = gameState.savedLevel;
                gameState.player.experience = gameState.savedExperience;
                gameState.player.rideState = gameState.savedRideState;
                gameState.player.rideType = gameState.savedRideType;
                gameState.player.rideStyle = gameState.savedRideStyle;
                gameState.player.extraFlags = gameState.savedExtraFlags;
                if (textureBank.getCount(205) > 0) {
                    gameState.player.magic = gameState.player.maxMagic;
                    gameState.player.statusFlags |= 0x20;
                }
                if (gameState.mountSlot < 0) {
                    if ((gameState.player.statusFlags & 0x10) != 0) {
                        gameState.player.anim.animId = 23 + gameState.player.rideType;
                    }
                }
                // Restoring savedFlags undoes any bitFlags change made while the stage was
                // loading.
                for (int swi = 0; swi < bitFlags.length; swi++) {
                    bitFlags[swi] = gameState.savedFlags[swi];
                }
            } else {
                gameState.savedHealth = gameState.player.health;
                gameState.savedMaxHealth = gameState.player.maxHealth;
                gameState.savedEnergy = gameState.player.energy;
                gameState.savedSpeed = gameState.player.speed;
                gameState.savedStatusFlags = gameState.player.statusFlags;
                gameState.savedMagic = gameState.player.magic;
                gameState.savedMaxMagic = gameState.player.maxMagic;
                gameState.savedLevel = gameState.player.level;
                gameState.savedExperience = gameState.player.experience;
                gameState.savedRideState = gameState.player.rideState;
                for (int swi = 0; swi < bitFlags.length; swi++) {
                    gameState.savedFlags[swi] = bitFlags[swi];
                }
            }
            // The player starts at the centre of a cell: cellWidth 16 and column 5 give x = 80 + 8
            // = 88.
            gameState.player.x = gameState.player.drawX = cellWidth * InputState.unsignedByte(GameConfig.levelTable[target][7]) + (cellWidth >> 1);
            gameState.player.y = gameState.player.drawY = cellHeight * InputState.unsignedByte(GameConfig.levelTable[target][8]) + (cellHeight >> 1);
            gameState.player.facing = (byte) GameConfig.levelTable[target][9];
            gameState.player.flags &= ~0x8000;
            if (GameConfig.levelTable[target][9] >= 2) {
                gameState.player.flags |= 0x8000;
            }
            if (gameState.mountSlot >= 0) {
                if ((gameState.player.statusFlags & 0x10) != 0) {
                    // Called only when bit 0x10 was already set, before it is set again below.
                    toggleItemUse(gameState.player, 2);
                }
                gameState.player.statusFlags |= 0x10;
                // Ride types 20-24 map to ride styles 1-5 and rideStyleTable rows 0-4. For
                // example, type 21 gives style 2, row 1 and rideSize 3.
                int evId = GameConfig.itemTable[GameConfig.mountTable[gameState.mountId][7]][0] - 2;
                gameState.player.anim.animId = 23 + evId;
                gameState.player.rideState = 2;
                gameState.player.rideType = evId;
                if (gameState.player.rideType == 20) {
                    gameState.player.rideSize = 2;
                } else if (gameState.player.rideType == 21) {
                    gameState.player.rideSize = 3;
                } else if (gameState.player.rideType == 22) {
                    gameState.player.rideSize = 2;
                } else if (gameState.player.rideType == 23) {
                    gameState.player.rideSize = 2;
                } else if (gameState.player.rideType == 24) {
                    gameState.player.rideSize = 3;
                }
                int petStyle = evId - 19;
                gameState.player.rideStyle = petStyle;
                gameState.player.speed = gameState.player.speed + GameConfig.rideStyleTable[gameState.player.rideStyle - 1][1];
            }
            // Clears the frame's low bit and sets it from the facing parity: frame 7 with facing 2
            // gives 6.
            gameState.player.anim.frame = gameState.player.anim.frame / 2 * 2 + 0 + (gameState.player.facing & 1);
            ScriptPlayer.execute(gameState.player.anim, null);
            setTarget(gameState.player.drawX, gameState.player.drawY, gameState.player.speed, 0);
            beginMove(gameState.player, 1);
            // When checked is set, health and energy are forced to 999, both live and saved.
            if (checked) {
                gameState.player.health = 999;
                gameState.savedHealth = 999;
                gameState.player.maxHealth = 999;
                gameState.savedMaxHealth = 999;
                gameState.player.energy = 999;
                gameState.savedEnergy = 999;
            }
        }

        // 读取当前场景的热点区域, 每条6字节
        byte[] mapDData = GameConfig.miscData;
        int mapDOff = GameConfig.objectTableOffset;
        // Each hotspot entry is a 2-byte module id and 6 bytes of data. Reading stops at the first
        // id other than 5, or when the hotspots array is full.
        int mapDCount = mapDData[mapDOff + 2] + 256 & 0xFF;
        hotspotCount = 0;
        int mapDByteOff = 3;
        for (int mi = 0; mi < mapDCount; mi++) {
            short moduleId = InputState.readShort(mapDOff + mapDByteOff, mapDData);
            mapDByteOff += 2;
            if (moduleId != 5) break;
            if (hotspotCount >= hotspots.length) break;
            int par2 = mapDOff + mapDByteOff;
            // Byte 0 must equal the target level. Bytes 1-4 are cell units scaled to pixels, and
            // byte 5 is kept raw.
            if ((mapDData[par2 + 0] + 256 & 0xFF) == target) {
                hotspots[hotspotCount][0] = (mapDData[par2 + 1] + 256 & 0xFF) * cellWidth;
                hotspots[hotspotCount][1] = (mapDData[par2 + 2] + 256 & 0xFF) * cellHeight;
                hotspots[hotspotCount][2] = (mapDData[par2 + 3] + 256 & 0xFF) * cellWidth;
                hotspots[hotspotCount][3] = (mapDData[par2 + 4] + 256 & 0xFF) * cellHeight;
                hotspots[hotspotCount][4] = mapDData[par2 + 5] + 256 & 0xFF;
                hotspotCount++;
            }
            mapDByteOff += 6;
        }

        clearSprites();
        clearBoard();

        prepareLevel();
        // Loads sprite ids 1236-1255 (si + 256).
        for (int si = 980; si <= 999; si++) {
            SpriteCache.loadSprite(si + 384 - 128, false);
        }

        // 重置效果 (粒子)
        particleSystem.count = 0;
        particleSystem2.count = 0;
        camera3.count = 0;

        if ((animTimer & 8) != 0) {
            particleSystem2.count = 0;
            // Step of 240 from -240 to pixelWidth + 959; a 480-pixel map gives 7 calls, at -240
            // through 1200.
            for (int mi = -240; mi < camera.pixelWidth + 240 * 4; mi += 240) {
                updateParticles(mi);
            }
        }
    }

    public final void addMenuButtons() {
        gameOver = false;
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
     * 载入场景对象, 并按参照对象平移新载入的对象
     */
    public final void moveBy(int origEntry, int newEntry) {
        // The stage index is |newEntry| + 120, so a negative newEntry loads the same stage as its
        // positive value.
        int newIdx = Math.abs(newEntry);
        int lastObj = objectCount;
        ObjectData orig = findObject((short) origEntry);

        // Nothing is loaded when the reference object is not found.
        if (orig == null) return;

        newIdx += 120;
        loadStage(newIdx);

        // 平移新场景对象
        for (; lastObj < objectCount; lastObj++) {
            objects[lastObj].x = objects[lastObj].drawX = objects[lastObj].x - gameState.player.drawX + orig.drawX;
            // Y becomes an offset from the reference object: orig.drawY 200 and object y 40 give y
            // 240.
            int newY = orig.drawY + objects[lastObj].y;
            objects[lastObj].y = newY;
            objects[lastObj].groundY = newY;
            // Drawing starts one screen height above the resting y, and the drop fields below
            // animate the fall.
            objects[lastObj].drawY = objects[lastObj].y - Canvas.height;
            objects[lastObj].dropTicks = 0;
            objects[lastObj].dropHeight = 24;
            objects[lastObj].dropVelocity = (short) 0;
            objects[lastObj].dropAccel = (short) 4;
            objects[lastObj].extraFlags |= 0x10080000;
        }

    }

    /**
     * Step machine driven once per call: 0 -> 10 -> 20 -> 100 -> 0, and state 80 jumps straight to
     * 100. Only the call that finishes state 100 returns true; any other value does nothing.
     */
    public final boolean updateState2() {
        switch (blinkTimer) {
            case 0 -> {
                actionIndex = 2;
                blinkTimer = 10;
            }
            case 10 -> {
                // State 0 set actionIndex to 2, so this waits through two calls (2->1, 1->0) and
                // starts the 5000 clock on the third.
                if (tickTimer()) break;
                clock.Clock.start(5000);
                blinkTimer = 20;
            }
            case 20 -> {
                if (clock.Clock.isRunning()) break;
                blinkTimer = 100;
            }
            case 80 -> blinkTimer = 100;
            case 100 -> {
                blinkTimer = 0;
                SpriteCache.freeSprite(155);
                return true;
            }
        }
        return false;
    }

    public final void addResultButtons() {
        gameOver = false;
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
     * Countdown step: returns true while actionIndex was still positive, decrementing it once per
     * call.
     */
    public final boolean tickTimer() {
        if (actionIndex > 0) {
            actionIndex--;
            return true;
        }
        return false;
    }

    public final void drawStatus() {
        // Shown only in the early states: sprite 154 in state 10, 155 in states 0 and 20.
        if (blinkTimer < 80) {
            Image img;
            if (blinkTimer == 10) {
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
     * In this code the first argument is the destination x, the second is the destination y before
     * a 27-pixel upward offset, and the third is the step size.
     */
    public final void setTarget(int flags, int targetX, int targetY, int type) {
        focusSprite = null;
        focusMode = type;
        moveSpeed = targetY;
        hitBase = -1;
        moveFromX = bestScore;
        moveFromY = focusZ;
        int adjustedY = targetX - 27;
        // With type 1 a negative x, or a y that is still negative after the offset, keeps the
        // current position on that axis. Other types also move the stored position (bestScore,
        // focusZ) to the destination.
        if (type == 1) {
            if (flags < 0) {
                moveFromX = bestScore;
                moveToX = bestScore;
            } else {
                moveToX = flags;
            }
            if (adjustedY < 0) {
                moveFromY = focusZ;
                moveToY = focusZ;
            } else {
                moveToY = adjustedY;
            }
        } else {
            bestScore = flags;
            moveToX = flags;
            focusZ = adjustedY;
            moveToY = adjustedY;
        }
        // The step is signed by direction. Equal x values give a positive combo, but equal y
        // values give a negative combo2.
        if (moveFromX - moveToX > 0) {
            combo = -targetY;
        } else {
            combo = targetY;
        }
        if (moveFromY < moveToY) {
            combo2 = targetY;
        } else {
            combo2 = -targetY;
        }
    }

}
