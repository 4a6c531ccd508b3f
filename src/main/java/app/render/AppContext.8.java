package app.render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import core.Randomizer;
import core.Screen;
import core.SoundPlayer;
import core.Texture;
import data.DownloadEntry;
import net.TextureBank;
import download.DownloadState;

/**
 * Renderer that also holds the game's shared state. The static fields are reached from other
 * classes, and the instance fields belong to this renderer.
 */
public final class AppContext implements GLSurfaceView.Renderer {
    public static int screenLeft;
    public static int screenRight;
    public static SoundPlayer sound = new SoundPlayer();
    public static Randomizer random = new Randomizer();
    public static ImageBank imageBank;
    public static SpriteAnimator animator;
    public static MapLayer backLayer;
    public static MapLayer mainLayer;
    public static MapLayer frontLayer;
    public static ScreenFader fader;
    public static int[] introValues;
    public static int[] introSpeeds;
    public static int gameState;
    public static boolean sceneDone;
    public static int[] stageFlags;
    public static Overlay overlay;
    public static int unitCount;
    public static Unit[] allUnits;
    public static PlayerState player;
    public static int stage;
    public int waitFrames;
    public int viewWidth;
    public int viewHeight;
    public int targetCameraX;
    public int targetCameraY;
    public Storage storage;
    public TextureBank inventory;
    public Texture frontTexture;
    public Texture backTexture;
    public int frontLayerSize;
    public int backLayerSize;
    public int mainLayerSize;
    public int frameSkip = 1;
    public boolean ready = false;
    public boolean paused = false;
    public final int screenScale;
    public ColorFilter[] colorFilters;
    public UiHandler uiHandler;
    public String statusText;
    public int downloadStep;
    public int touchX;
    public int touchY;
    public int touchAction;
    public float[] matrix;
    public final int[] keyStates;
    public int selectX;
    public int selectY;
    public int cursorX;
    public int cursorY;
    public int pageIndex;
    public int pageCount;
    public int listOffset;
    public int listSize;
    public boolean touching;
    public boolean dragging;
    public float zoom;
    public final int[][] buttonRects;
    public float[][] vertices;
    public boolean autoBattle;
    public final int[] keyRepeat;
    public int turn;
    public int wave;
    public int cooldown;
    public boolean unitsActive;
    public boolean frozen;
    public boolean demoMode;
    public boolean menuReturned;
    public boolean resumed;
    public boolean fastMode;
    public boolean inMenu;
    public boolean soundOn;
    public int enemyCount;
    public Effect[] effects;
    public final int[] scoreDigits;
    public final int[] timeDigits;
    public int messageX;
    public int messageY;
    public MessageWindow messageWindow;
    public int gold;
    public final int[] partyIds;
    public Unit cameraTarget;
    public int cameraTargetMode;
    public int cameraX;
    public int cameraY;
    public int scrollStepX;
    public int scrollStepY;
    public int scrollFrames;
    public int cameraSpeed;
    public Unit[] activeUnits;
    public byte[] saveBuffer;
    public boolean randomEvent;
    public int eventId;
    public int spawnX;
    public int spawnY;
    public int spawnTimer;
    public int spawnCount;
    public int resultIndex;
    public int comboCount;
    public boolean bossStage;
    public int bgmId;
    public int[] stageScores;
    public boolean returnToTitle;
    public int menuState;
    public String playerName;
    public boolean tutorialDone;
    public int resumeStage;
    public float menuScale;
    public int defaultCameraSpeed;
    public int skillFlash;
    public boolean stageCleared;
    public int skillTimer;
    public int[] skillLevels;
    public int[] skillCosts;
    public int totalScore;
    public int bonusGold;
    public int bonusExp;
    public int bonusItem;
    public int clearTime;
    public int turnCount;
    public float resultScale;
    public int[] rankScores;
    public int[] rankTimes;
    public int resultTimer;
    public StatusPanel statusPanel;
    public int loadProgress;
    public int menuCursor;

    // Per-frame logic: the menu sequence runs while inMenu is set; otherwise the
    // units, the camera and the gameState machine advance.
    public final void tick() {
        // Nothing advances until ready is set.
        if (!ready) {
            return;
        }
        // The branch is chosen by the value read at entry. Clearing this.inMenu in state 10000
        // only takes effect on the next tick.
        boolean inMenu = this.inMenu;
        int i = 0;
        if (inMenu) {
            int step = this.menuState;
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
                                                        clearInput();
                                                        fader.play(13);
                                                        // 80 fades out, 81 waits for the fader, and 82
                                                        // changes scene and opens the menu in state 100.
                                                        this.menuState = 81;
                                                        break;
                                                    case 81:
                                                        if (fader.update()) {
                                                            this.menuState = 82;
                                                        }
                                                        break;
                                                    case 82:
                                                        changeScene(8, false);
                                                        menuReturned = true;
                                                        enterMenu(true);
                                                        gameState = 100;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } else {
                                                frozen = false;
                                                this.inMenu = false;
                                            }
                                        } else {
                                            // 9999 waits one extra tick before 10000 releases the
                                            // freeze and leaves the menu.
                                            this.menuState = 10000;
                                        }
                                    } else {
                                        // Download steps: 0 fetches and parses the list inside
                                        // this one tick, 10 reports the outcome, and 100 changes
                                        // scene. At step 100 the change is repeated every tick
                                        // while menuState stays 100.
                                        int downloadStep = this.downloadStep;
                                        int finished;
                                        if (downloadStep == 0) {
                                            this.uiHandler.sendEmptyMessage(8);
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
                                                int length = buffer.length;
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
                                                String url = (String) entries[fetched].url;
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
                                            this.uiHandler.sendEmptyMessage(11);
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
                                                this.uiHandler.sendEmptyMessage(12);
                                            } else {
                                                this.uiHandler.sendEmptyMessage(13);
                                            }
                                            this.downloadStep = 100;
                                            finished = 0;
                                        }
                                        if (finished == 1) {
                                            changeScene(8, false);
                                        }
                                    }
                                } else {
                                    updateStory();
                                    if (sceneDone) {
                                        changeScene(8, false);
                                    }
                                }
                            } else if (isLoadFinished()) {
                                if (returnToTitle) {
                                    changeScene(1, true);
                                    gameState = 5;
                                } else {
                                    Storage storage = this.storage;
                                    // The storage write runs on its own thread so this frame does
                                    // not wait for it.
                                    if (storage.pendingWrite) {
                                        new StorageWriter(storage).start();
                                    }
                                    this.menuState = 20;
                                    startPlay();
                                    menuScale = 1.0F;
                                }
                                // The cursor resets on both paths once loading has finished.
                                menuCursor = 0;
                            }
                        } else if (++introValues[2] > 5) {
                            this.menuState = 20;
                        }
                    } else {
                        // values[1] is set to 1 on entry, so this state lasts 4 ticks.
                        int[] values = introValues;
                        if (++values[1] > 4) {
                            this.menuState = 3;
                            values[2] = 1;
                        }
                    }
                } else {
                    // Intro slide: the offset starts at Screen.height and shrinks by a speed that
                    // begins at 64 and grows by 16 each tick. After n ticks it has moved 64n +
                    // 8n(n-1). A height of 480 reaches 0 on the fifth tick.
                    int[] values = introValues;
                    int value = values[0];
                    int[] speeds = introSpeeds;
                    values[0] = value - speeds[0];
                    speeds[0] += 16;
                    // The clamp turns an overshoot into exactly 0, so the check below always fires
                    // on the tick that passes zero.
                    if (values[0] < 0) {
                        values[0] = 0;
                    }
                    if (values[0] == 0) {
                        this.menuState = 2;
                        values[0] = 0;
                        values[1] = 1;
                        values[2] = 0;
                    }
                }
            } else {
                this.menuState = 1;
                int[] values = introValues;
                values[0] = Screen.height;
                introSpeeds[0] = 64;
                values[1] = 0;
                values[2] = 0;
                // These images are loaded once, when the menu sequence starts, before the intro
                // slide.
                imageBank.load(129);
                imageBank.load(130);
                imageBank.load(131);
                imageBank.load(132);
                imageBank.load(134);
                imageBank.load(135);
                imageBank.load(137);
                imageBank.load(165);
                imageBank.load(166);
                imageBank.load(167);
            }
            // While the menu sequence runs, tick always returns here. Any gameState set above is
            // acted on only after state 10000 clears inMenu.
            return;
        }
        // While frozen, units, camera, layers, effects and gameState all stand still.
        if (frozen) {
            return;
        }
        // activeUnits may hold null slots for the event check. updateUnit below gets every slot as
        // it is.
        int unitIndex = 0;
        while (true) {
            Unit[] units = activeUnits;
            if (unitIndex >= units.length) {
                break;
            }
            Unit unit = units[unitIndex];
            // Every unit with status bit 0x20000 gets its own chance each frame. randomEvent is
            // only ever set here, never cleared.
            if (unit != null && (unit.statusFlags & 0x20000) != 0 && random.chance(10)) {
                randomEvent = true;
            }
            unitIndex++;
        }
        if (unitsActive) {
            int updated = 0;
            while (true) {
                Unit[] units = activeUnits;
                if (updated >= units.length) {
                    break;
                }
                updateUnit(units[updated]);
                updated++;
            }
        }
        int frames = scrollFrames;
        // A scripted scroll moves by fixed steps for scrollFrames ticks. It ignores cameraTarget
        // and the target clamp until it runs out.
        if (frames > 0) {
            scrollFrames = frames - 1;
            cameraX += scrollStepX;
            cameraY += scrollStepY;
        } else {
            int stepX = scrollStepX;
            int stepY = scrollStepY;
            Unit target = cameraTarget;
            if (target != null) {
                trackUnit(target, cameraTargetMode);
                int speed = cameraSpeed;
                if (speed <= 0) {
                    speed = defaultCameraSpeed;
                }
                // The step becomes plus or minus speed only while a quarter of the remaining
                // distance is at least speed. Otherwise the previous scrollStepX is kept. The sign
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
                if (Math.abs(cameraY - targetCameraY) >> 2 >= speed && (cameraTarget.flags & 0x10000) == 0) {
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
        if (backLayerSize > 0) {
            backLayer.scrollTo(cameraX, cameraY);
        }
        if (mainLayerSize > 0) {
            mainLayer.scrollTo(cameraX, cameraY);
        }
        if (frontLayerSize > 0) {
            frontLayer.scrollTo(cameraX, cameraY);
        }
        stepAnimations();
        // The effects array must hold at least 128 slots, for both loops.
        for (int k = 127; k >= 0; k--) {
            Effect effect = effects[k];
            if (effect != null) {
                int life = effect.life;
                if (life > 0) {
                    life--;
                    effect.life = life;
                }
            }
        }
        // Expired effects free their slot.
        for (int k = 0; k < 128; k++) {
            Effect[] list = effects;
            Effect effect = list[k];
            if (effect != null && effect.life <= 0) {
                effect.image = null;
                list[k] = null;
            }
        }
        // The cooldown falls by one per tick and is held at 0.
        if (--cooldown <= 0) {
            cooldown = 0;
        }
        int state = gameState;
        if (state != 0) {
            if (state != 5) {
                if (state == 30) {
                    // State 30 waits for the fade. Demo play goes back to the menu, otherwise
                    // state 31 loads the stage on the next tick.
                    if (fader.update()) {
                        if (demoMode) {
                            enterMenu(false);
                            gameState = 100;
                            return;
                        }
                        gameState = 31;
                    }
                    return;
                }
                if (state == 31) {
                    // Input is cleared before loading, so keys held during the fade do not carry
                    // into the stage.
                    clearInput();
                    loadStage(stage);
                    startStage();
                    gameState = 18;
                    return;
                }
                if (state == 50) {
                    updateMessage();
                    return;
                }
                if (state == 51) {
                    gameState = 55;
                    return;
                }
                if (state == 70) {
                    // The player jumps off: remember where it stands, then lift it.
                    Unit unit = AppContext.player.unit;
                    // A unit with motion bit 0x10 is landed first, so the saved position is a
                    // ground position.
                    if ((unit.motionFlags & 0x10) != 0) {
                        landUnit(unit, 0);
                    }
                    Unit hero = AppContext.player.unit;
                    // homeY and landY both get the take-off height. State 71 lands on landY, and a
                    // revive in state 500 puts the unit back at homeY.
                    hero.homeX = hero.x;
                    hero.homeY = hero.landY = hero.y;
                    hero.motionFlags &= ~0x20;
                    setAction(hero, 84);
                    Unit jumper = AppContext.player.unit;
                    jumper.y -= Screen.height;
                    jumper.fallSpeed = 0;
                    jumper.flags &= 0xfdffffff;
                    jumper.motionFlags |= 1;
                    jumper.statusFlags |= 0x10000000;
                    jumper.sprite.motion = (jumper.direction & 1) + 52;
                    gameState = 71;
                    return;
                }
                if (state == 71) {
                    // Fall back down; on landing every enemy on screen is hit.
                    Unit unit = AppContext.player.unit;
                    // The fall speed grows by 4 per tick up to 32, and 16 is added on top. The
                    // first ticks drop 20, 24, 28 pixels, and from the 8th tick on it drops 48.
                    if ((unit.fallSpeed += 4) >= 32) {
                        unit.fallSpeed = 32;
                    }
                    int y = unit.y;
                    unit.y = unit.fallSpeed + 16 + y;
                    SpriteAnimator spriteAnimator = animator;
                    Sprite sprite = unit.sprite;
                    spriteAnimator.execute(sprite, null);
                    PlayerState current = AppContext.player;
                    Unit hero = current.unit;
                    int heroY = hero.y;
                    int landY = hero.landY;
                    // Landing snaps to the height saved in state 70 rather than to wherever the
                    // fall stopped.
                    if (heroY >= landY) {
                        hero.y = landY;
                        hero.statusFlags &= 0xefffffff;
                        hero.fallSpeed = 0;
                        hero.action = hero.defaultAction;
                        current.stance = 15;
                        hero.motionFlags = hero.motionFlags & ~1 | 4;
                        hero.hitState = 0;
                        hero.hitTimer = 0;
                        hero.flags &= 0xfd7effff;
                        hero.sprite.motion = (hero.direction & 1) + 0;
                        // i starts at 0 from its declaration and is not used elsewhere, so every
                        // unit is scanned. Hit units are those on screen between screenLeft and
                        // screenRight, measured against the main layer's scroll.
                        for (; i < unitCount; i++) {
                            Unit target = allUnits[i];
                            int flags = target.flags;
                            // The landing hit skips units with flag 0x8000 or any of 0x810200, and
                            // only units with flag 2 are considered.
                            if ((0x8000 & flags) == 0 && (flags & 2) != 0) {
                                int screenX = target.x - mainLayer.scrollX;
                                if (screenX >= screenLeft && screenX <= screenRight && (flags & 0x810200) == 0) {
                                    target.hitState = 22;
                                    attack(AppContext.player.unit, target, 1, true);
                                }
                            }
                        }
                        gameState = 20;
                    }
                    return;
                }
                switch (state) {
                    case 5:
                        break;
                    case 10:
                        // State 10 also waits for the menu sequence to end before starting the
                        // stage.
                        if (fader.update() && !this.inMenu) {
                            startStage();
                            gameState = 18;
                        }
                        return;
                    case 18:
                        if (isStageReady()) {
                            gameState = 20;
                        }
                        return;
                    case 20:
                        handleInput();
                        updateActors();
                        updateBattle();
                        statusPanel.update();
                        return;
                    case 100:
                        updateMenu();
                        return;
                    case 120:
                        if (runEvent()) {
                            // With returnToTitle set, state 5 handles the scene change and music
                            // on the next tick.
                            if (returnToTitle) {
                                changeScene(1, true);
                                gameState = 5;
                                return;
                            }
                            clearInput();
                            gameState = 20;
                        }
                        return;
                    case 140:
                        if (runDialog()) {
                            if (returnToTitle) {
                                changeScene(1, true);
                                gameState = 5;
                                return;
                            }
                            clearInput();
                            gameState = 20;
                        }
                        return;
                    case 200:
                        if (updateVictory()) {
                            if (demoMode) {
                                setBgm(0);
                            }
                            stageCleared = true;
                            // Field 11 of the stage's data row decides whether a closing event
                            // runs before the fade to the next stage.
                            if (GameTables.levelTable[stage][11] > 0) {
                                startEvent(-1, true);
                                gameState = 300;
                                return;
                            }
                            fader.play(13);
                            gameState = 30;
                        }
                        return;
                    case 250:
                        {
                            PlayerState current = AppContext.player;
                            // State 250 waits for the same threshold as the charge in state 56 and
                            // then sets charge state 10.
                            if (current.chargeTimer > 43) {
                                current.chargeState = 10;
                                gameState = 20;
                            }
                            return;
                        }
                    case 300:
                        updateEvent();
                        return;
                    case 500:
                        if (isReviveDone()) {
                            setPaused(false);
                            overlay.reset();
                            unitsActive = true;
                            gameState = 20;
                            resumed = true;
                            clearInput();
                            Unit unit = AppContext.player.unit;
                            if ((unit.motionFlags & 0x10) == 0) {
                                unit.sprite.animSet = 3;
                            } else {
                                // A unit with motion bit 0x10 gets an animation set chosen by its
                                // kind; otherwise it gets set 3.
                                unit.sprite.animSet = unit.kind - 1 + 43;
                            }
                            Sprite sprite = unit.sprite;
                            sprite.motion = (sprite.motion & 1) + 0;
                            animator.execute(sprite, null);
                            Unit hero = AppContext.player.unit;
                            int status = hero.statusFlags;
                            // A revive during a jump drops the unit back to the height it jumped
                            // from.
                            if ((status & 0x10000000) != 0) {
                                hero.statusFlags = status & 0xefffffff;
                                hero.y = hero.homeY;
                            }
                            hero.flags &= ~0x20000;
                            hero.statusFlags &= 0xbfffffff;
                        }
                        return;
                    case 1000:
                        // The result screen opens at page 0 with its timer reset, then state 2000
                        // updates it.
                        if (isResultReady()) {
                            setResultPage(0);
                            this.resultIndex = 0;
                            resultTimer = 0;
                            showResult();
                            resultScale = 1.0F;
                            gameState = 2000;
                        }
                        return;
                    case 2000:
                        updateResult();
                        return;
                    case 9999:
                        // The logo hands over to the title in state 0.
                        if (updateLogo()) {
                            gameState = 0;
                        }
                        return;
                    default:
                        // Skill sequence: charge, effect, cost, hit.
                        switch (state) {
                            case 55:
                                {
                                    Unit unit = AppContext.player.unit;
                                    Sprite sprite = unit.sprite;
                                    sprite.motion = (unit.direction & 1) + 14;
                                    animator.execute(sprite, null);
                                    PlayerState current = AppContext.player;
                                    Unit hero = current.unit;
                                    int x = hero.x;
                                    short offsetY = hero.sprite.offsetY;
                                    if (hero.kind != 2) {}
                                    current.chargeTimer = 0;
                                    gameState = 56;
                                    sound.play(40, false);
                                    return;
                                }
                            case 56:
                                {
                                    SpriteAnimator spriteAnimator = animator;
                                    Sprite sprite = AppContext.player.unit.sprite;
                                    spriteAnimator.execute(sprite, null);
                                    PlayerState current = AppContext.player;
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
                                        Unit unit = current.unit;
                                        int x = unit.x;
                                        int y = unit.y - unit.sprite.offsetY;
                                        int kind = unit.kind;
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
                                        gameState = 57;
                                        sound.play(40, false);
                                        releaseEffects();
                                    }
                                    return;
                                }
                            case 57:
                                {
                                    SpriteAnimator spriteAnimator = animator;
                                    Sprite sprite = AppContext.player.unit.sprite;
                                    spriteAnimator.execute(sprite, null);
                                    if (isEffectDone(181, 9)) {
                                        // The flash and timer start only after effect 181 has
                                        // finished playing.
                                        skillFlash = 99;
                                        skillTimer = 30;
                                        gameState = 58;
                                    }
                                    return;
                                }
                            case 58:
                                if (updateMessage()) {
                                    // Item 201 pays for the skill first, power covers the rest.
                                    int stock = inventory.getCount(201);
                                    int[] costs = this.skillCosts;
                                    PlayerState current = AppContext.player;
                                    int cost = costs[current.skillIndex];
                                    // Item 201 is spent first and power covers any remainder. For
                                    // example, cost 5 with 3 items leaves 0 items and takes 2 from
                                    // power.
                                    if (stock > 0) {
                                        if (stock >= cost) {
                                            inventory.addItem(201, -cost);
                                        } else {
                                            inventory.addItem(201, -stock);
                                            AppContext.player.power -= cost - stock;
                                        }
                                    } else {
                                        current.power -= cost;
                                    }
                                    PlayerState caster = AppContext.player;
                                    if (caster.power + stock <= 0) {
                                        caster.power = 0;
                                    }
                                    caster.casting = true;
                                    // The cast lasts 15 ticks before the hits land in state 59.
                                    caster.castTimer = 15;
                                    caster.chargeTimer = 0;
                                    caster.castStep = 0;
                                    caster.chargeState = 0;
                                    gameState = 59;
                                    SoundPlayer soundPlayer = sound;
                                    // Skill levels must be 1 to 9 to index the nine sound ids.
                                    int level = skillLevels[caster.skillIndex] - 1;
                                    soundPlayer.play((new int[]{41, 42, 43, 44, 45, 46, 47, 48, 49})[level], false);
                                }
                                return;
                            case 59:
                                {
                                    SpriteAnimator spriteAnimator = animator;
                                    Sprite sprite = AppContext.player.unit.sprite;
                                    spriteAnimator.execute(sprite, null);
                                    PlayerState current = AppContext.player;
                                    if (--current.castTimer <= 0) {
                                        current.casting = false;
                                        releaseEffects();
                                        System.gc();
                                        for (int k = 0; k < unitCount; k++) {
                                            Unit target = allUnits[k];
                                            int flags = target.flags;
                                            if ((0x8200 & flags) == 0 && (flags & 2) != 0) {
                                                int screenX = target.x - mainLayer.scrollX;
                                                // Units with any of flags 0x700 keep their hit state
                                                // but still take the attack.
                                                if (screenX >= screenLeft && screenX <= screenRight && (0x810000 & flags) == 0) {
                                                    if ((flags & 0x700) == 0) {
                                                        target.hitState = 22;
                                                    }
                                                    PlayerState caster = AppContext.player;
                                                    // Damage is the third value of the skill level's
                                                    // triple in skillData; for example, level 2 reads
                                                    // index 5.
                                                    attack(caster.unit, target, GameTables.skillData[(skillLevels[caster.skillIndex] - 1) * 3 + 2], false);
                                                }
                                            }
                                        }
                                        gameState = 20;
                                    }
                                    return;
                                }
                            case 60:
                                handleInput();
                                // Input is still read during the tutorial; play resumes in state
                                // 20 once it reports done.
                                if (updateTutorial()) {
                                    gameState = 20;
                                }
                                return;
                            default:
                                return;
                        }
                }
            }
            // Reached only for state 5. It changes scene, starts music track 0 and moves on to
            // state 10.
            changeScene(1, true);
            sound.play(0, true, false);
            gameState = 10;
        } else {
            // State 0 is the title; it hands over to state 5 once the scene reports done.
            updateTitle();
            if (sceneDone) {
                gameState = 5;
            }
        }
    }
}
