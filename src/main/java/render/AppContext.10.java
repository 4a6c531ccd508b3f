package render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import core.ButtonSpec;
import core.Canvas;
import core.Font;
import core.Image;
import core.InputState;
import core.SoundPlayer;
import javax.microedition.khronos.opengles.GL10;
import layout.Layout;
import net.TextureBank;
import clock.Clock;

/**
 * Renderer for the GLSurfaceView. onDrawFrame runs the whole game loop: clock tick, input, update,
 * drawing and frame pacing. Most shared game objects are static fields, and the instance fields
 * hold menu, inventory and on-screen control state.
 */
public final class AppContext implements GLSurfaceView.Renderer {
    public static boolean paused;
    public static int frameCounter;
    public static int globalCounter;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static InputState keyState = new InputState();
    public static Canvas canvas = new Canvas();
    public static SpriteCache imageBank;
    public static Animator animator;
    public static Playfield musicPlayer;
    public static int nextState;
    public static int[] sharedValues;
    public static DialogBox dialogBox;
    public static GameStateData gameState;
    public static int menuIndex;
    public static long lastConnectionTime;
    public int layerCount;
    public float[] matrix;
    public int selectionIndex;
    public AdManager session;
    public TextureBank wallet;
    public Font titleFont;
    public Font bodyFont;
    public int panelX;
    public int panelY;
    public int panelOffset;
    public int state = 1;
    public boolean paused2 = false;
    public boolean dirty2 = false;
    public final int baseSize;
    public ColorFilter[] colorFilters;
    public Listener listener;
    public String statusText;
    public byte mode;
    public int counter;
    public boolean ready;
    public int queueSize;
    public int rowCount;
    public float[] coords;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public boolean fading;
    public float fadeAlpha;
    public float fadeStep;
    public int fadeTicks;
    public final int[][] boardTiles;
    public final int[][] boardFlags;
    public int[] border;
    public float[][] matrices;
    public boolean refreshPending;
    public final int[] elements;
    public int activeIndex;
    public boolean canScroll;
    public boolean debugMode;
    public boolean checked;
    public boolean resumeAvailable;
    public boolean reducedMenu;
    public boolean saveLoaded;
    public boolean gameOver;
    public boolean menuConfirmed;
    public boolean locked;
    public boolean helpShown;
    public int helpPage;
    public final int[] idleTicks;
    public final int[] animIndices;
    public final int[] velocityX;
    public final int[] velocityY;
    public final int[] accelX;
    public int controlMode;
    public int cursorIndex;
    public int inventoryPage;
    public int bonusPoints;
    public int comboPoints;
    public int stageIndex;
    public int stageTimer;
    public int enemyCount;
    public int itemCount;
    public int goldAmount;
    public int eventId;
    public int lineCount;
    public GameStateData[] saveSlots;
    public boolean bonusReady;
    public boolean resumed;
    public boolean hasSave;
    public int phase;
    public String titleText;
    public final int[] slotOrder;
    public boolean animating3;
    public final int[] yOffs;
    public final int[] colOffsetsB;
    public int ballLevel;
    public float alpha;
    public int eventTimer;
    public int fadeFrame;
    public int pageIndex2;
    public int activeCount;
    public int[] hitFlags;
    public int[] frameTable;
    public int[] levelRequirements;
    public float scale;
    public int effectTimer;
    public int flashTimer;
    public boolean allReady;
    public int itemIndex;
    public int pendingAction;
    public int pendingExit;
    public int spriteIndex;
    public int cameraTicks;
    public int cameraSpeed;
    public int fadeLevel;
    public int cameraMode;
    public Actor avatar;
    public int menuResult;
    public int bannerMode;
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
                InputState inputState = keyState;
                dialogBox.updateState();
                // A break out of this block skips the remaining input handling, but updateFrame
                // and drawing below still run.
                frame: {
                    if (locked) {
                        int phase = this.phase;
                        // Phase 90 is entered from action 5 with pendingAction 0. handleDpadInput
                        // returning true means the choice is made. Any answer other than 0 returns
                        // to the menu with alpha at 1.0, so no zoom is running.
                        if (phase == 90) {
                            if (handleDpadInput()) {
                                if (pendingAction == 0) {
                                    enterState(1, true);
                                    nextState = 10;
                                } else {
                                    AdManager session = this.session;
                                    if (session.ready) {
                                        new LoaderThread(session).start();
                                    }
                                    resetMenu();
                                    alpha = 1.0F;
                                    this.phase = 20;
                                }
                            }
                        } else if (phase == 65) {
                            // Phase 65 is entered from menu index 0 when a save exists. Answer 1
                            // rebuilds the menu buttons and goes back to phase 20, any other
                            // answer goes to phase 80. menuResult is cleared in both cases.
                            if (handleDpadInput()) {
                                if (pendingAction == 1) {
                                    alpha = 1.0F;
                                    this.phase = 20;
                                    layoutButtons();
                                } else {
                                    this.phase = 80;
                                }
                                menuResult = 0;
                            }
                        } else if (phase == 20) {
                            // Menu buttons use ids 7 to 11; releasing one starts the zoom that confirms it
                            if (!bonusReady || alpha == 1.0F) {
                                // Outside the bonus menu, buttons are polled even while the zoom
                                // runs, and a new release restarts it at 1.05. In the bonus menu,
                                // input waits until alpha is back to exactly 1.0.
                                animating3 = false;
                                // The loop stops at the first released button, so if several are
                                // released in one frame the lowest id wins.
                                for (int i = 0; i < 5; i++) {
                                    InputState input = keyState;
                                    int button = i + 7;
                                    if (input.isPressed(button)) {
                                        menuIndex = i;
                                        soundPlayer.play(30, false);
                                    }
                                    if (input.held(button)) {
                                        menuIndex = i;
                                        animating3 = true;
                                    }
                                    if (input.released(button)) {
                                        animating3 = true;
                                        menuIndex = i;
                                        soundPlayer.play(31, false);
                                        // Any value just above 1.0 starts the zoom below. Adding
                                        // 0.05 per frame, it passes 1.3 after about five or six
                                        // frames, the exact count depending on float rounding near
                                        // 1.3, which is roughly a quarter second at 41 ms per
                                        // frame.
                                        alpha = 1.05F;
                                        break;
                                    }
                                }
                            }
                            boolean confirmed;
                            float currentAlpha = alpha;
                            // Exactly 1.0 means idle and anything above means a zoom is in
                            // progress. Every path that returns to idle sets 1.0 exactly.
                            if (currentAlpha > 1.0F) {
                                animating3 = true;
                                alpha = currentAlpha + 0.05F;
                                confirmed = alpha > 1.3F;
                            } else {
                                confirmed = false;
                            }
                            if (confirmed) {
                                refreshConnection(1);
                                menuConfirmed = true;
                                // In the bonus menu, menuIndex is used directly. Otherwise it is
                                // first mapped through the action table below.
                                if (bonusReady) {
                                    int index = menuIndex;
                                    if (index == 0) {
                                        if (!hasSave) {
                                            this.phase = 80;
                                        } else {
                                            titleText = DialogBox.loadMessage(7);
                                            this.phase = 65;
                                            pendingAction = 0;
                                            resetState();
                                        }
                                        menuResult = 1;
                                    } else if (index == 1) {
                                        if (!hasSave) {
                                            alpha = 1.0F;
                                        } else {
                                            resumed = false;
                                            saveLoaded = false;
                                            loadGame();
                                            // The assignment copies hasProgress into resumed, and
                                            // resumeAvailable mirrors it. loadGame must leave
                                            // saveSlots[0] non-null.
                                            if (resumed = saveSlots[0].hasProgress) {
                                                resumeAvailable = true;
                                            } else {
                                                resumeAvailable = false;
                                            }
                                            enterState(8, false);
                                            setMode(10, false);
                                            nextState = 300;
                                        }
                                    } else if (index == 2) {
                                        enterState(8, true);
                                        openSubMenu(0);
                                        nextState = 140;
                                    } else if (index == 3) {
                                        updateVolume();
                                        this.phase = 60;
                                    } else if (index == 4) {
                                        enterState(8, true);
                                        openSubMenu(1);
                                        nextState = 140;
                                    }
                                } else {
                                    // The full menu maps indices 0 to 4 to actions 0, 1, 2, 3, 5.
                                    // The reduced menu drops action 1, so its index 1 gives action
                                    // 2. When reducedMenu is set, menuIndex must be 0 to 3,
                                    // because that row has four entries.
                                    int action = (new int[][]{{0, 1, 2, 3, 5}, {0, 2, 3, 5}})[reducedMenu ? 1 : 0][menuIndex];
                                    if (action == 0) {
                                        session.hideRewardBanner();
                                        if (!reducedMenu) {
                                            soundPlayer.play(ballLevel, true, false);
                                            buildMainMenu();
                                            refreshConnection(1);
                                        }
                                        enterState(8, false);
                                        if (reducedMenu) {
                                            addResultButtons();
                                        }
                                    } else if (action == 1) {
                                        session.hideRewardBanner();
                                        enterState(8, false);
                                        buildMainMenu();
                                        initMenu(false);
                                        nextState = 500;
                                    } else if (action == 2) {
                                        session.hideRewardBanner();
                                        enterState(8, false);
                                        openSubMenu(0);
                                        nextState = 140;
                                    } else if (action == 3) {
                                        session.hideRewardBanner();
                                        updateVolume();
                                        this.phase = 60;
                                    } else if (action == 5) {
                                        session.hideRewardBanner();
                                        this.phase = 90;
                                        resetState();
                                        pendingAction = 0;
                                    }
                                }
                            }
                        }
                    } else if (!debugMode) {
                        // State 20 is the only one where the player's actions are read.
                        if (nextState == 20) {
                            // An exit requested by releasing button 17 or 54 is stored in
                            // pendingExit and carried out on the next frame. It is checked first,
                            // so a pending exit wins over any new input.
                            int exitAction = pendingExit;
                            if (exitAction == 20) {
                                pendingExit = 0;
                                enterState(1, false);
                            } else if (exitAction == 25) {
                                pendingExit = 0;
                                resetBoard();
                                nextState = 120;
                            } else if (inputState.released(17)) {
                                // Button 17 is only honoured while gameOver is set. Button 54 also
                                // needs dirty2.
                                if (gameOver) {
                                    pendingExit = 20;
                                }
                            } else if (inputState.released(54)) {
                                if (gameOver && dirty2) {
                                    pendingExit = 25;
                                }
                            } else {
                                inputState.isPressed(12);
                                Actor player = gameState.player;
                                int stateFlags = player.stateFlags;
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
                                            // sprite raises animFlags bit 4, and then the status
                                            // bit is cleared and the camera switches to mode 2 for
                                            // 30 ticks.
                                            Sprite sprite = player.sprite;
                                            sprite.animation = (player.facing & 1) + 18;
                                            Animator.execute(sprite, player);
                                            if ((player.sprite.animFlags & 4) != 0) {
                                                player.statusFlags &= ~0x40000;
                                                cameraMode = 2;
                                                cameraTicks = 30;
                                                cameraSpeed = 1;
                                                sendCommand2(gameState.player, avatar, 0, false);
                                            }
                                        } else {
                                            player.sprite.animation = (player.facing & 1) + 38;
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
                                            if (inputState.isPressed(12)) {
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
                                                sendCommand2(avatar, player, 0, false);
                                            }
                                            // If the player is not freed within 96 frames, about 4
                                            // s at 41 ms per frame, the hold ends anyway and the
                                            // player gets pendingState 22.
                                            if (player.struggleTimer > 96) {
                                                player.struggleTimer = 0;
                                                player.statusFlags &= ~0x40000;
                                                cameraMode = 2;
                                                cameraTicks = 30;
                                                cameraSpeed = 1;
                                                player.pendingState = 22;
                                                player.shakeOffset = 0;
                                                sendCommand2(avatar, player, 0, false);
                                            }
                                            Animator.execute(player.sprite, player);
                                        }
                                    } else {
                                        // Bit 0x40000000 is set when a script starts at 524. Until
                                        // the sprite raises animFlags bit 1, the frame only
                                        // animates, and then the bit is cleared.
                                        if ((statusFlags & 0x40000000) != 0) {
                                            Animator.execute(player.sprite, player);
                                            Sprite sprite = player.sprite;
                                            if ((sprite.animFlags & 1) == 0) {
                                                break frame;
                                            }
                                            // The compound assignment clears 0x40000000 first and
                                            // then tests 0x80000000 on the result. When that bit
                                            // is set, the sprite's carriedId and the stored id
                                            // swap places.
                                            if (((player.statusFlags &= 0xbfffffff) & 0x80000000) != 0) {
                                                int carried = sprite.carriedId;
                                                GameStateData data = gameState;
                                                sprite.carriedId = data.storedId;
                                                data.storedId = carried;
                                            }
                                        }
                                        // Bit 0x80000 marks "moving this frame". It is cleared
                                        // here and set again by any d-pad direction, and it
                                        // decides both the walk animation and whether moveObject
                                        // runs.
                                        player.stateFlags &= ~0x80000;
                                        if ((player.statusFlags & 0x40000000) == 0) {
                                            if (inputState.isPressed(7)) {
                                                if ((player.statusFlags & 0x80000000) != 0) {
                                                    soundPlayer.play(21, false);
                                                    applyAction(player, 30);
                                                    break frame;
                                                }
                                                int typeFlags = player.typeFlags;
                                                // The action needs typeFlags bit 0x20, together with
                                                // either bit 0x10 set or allReady clear.
                                                if ((typeFlags & 0x20) != 0 && !((typeFlags & 0x10) == 0 && allReady)) {
                                                    SoundPlayer sounds = soundPlayer;
                                                    sounds.play(37, false);
                                                    sounds.play(80, false);
                                                    applyAction(player, 80);
                                                    break frame;
                                                }
                                            }
                                            if (inputState.isPressed(14) && !gameState.menuOpen) {
                                                // The inventory opens only if at least one of all
                                                // eight slots holds an item (value 0 or more).
                                                int filled = 0;
                                                for (int slot = 0; slot < 8; slot++) {
                                                    if (gameState.itemSlots[slot] >= 0) {
                                                        filled++;
                                                    }
                                                }
                                                if (filled > 0) {
                                                    canScroll = false;
                                                    // Wallet counts 205 and 204 raise storage and
                                                    // visible slots to 8. checked forces bonusLevel to
                                                    // 99.
                                                    if (wallet.getCount(205) > 0) {
                                                        gameState.storageSlots = 8;
                                                    }
                                                    if (wallet.getCount(204) > 0) {
                                                        gameState.visibleSlots = 8;
                                                    }
                                                    if (checked) {
                                                        gameState.bonusLevel = 99;
                                                    }
                                                    activeCount = gameState.visibleSlots;
                                                    short[] stats = GameConfig.skillData;
                                                    int count = 0;
                                                    // Non-empty slots among the first visibleSlots are
                                                    // packed to the front of the parallel arrays. For
                                                    // example, slots [3, -1, 5] give slotItems [3, 5]
                                                    // and activeCount 2, so each array must hold
                                                    // visibleSlots entries.
                                                    for (int slot = 0; slot < activeCount; slot++) {
                                                        GameStateData data = gameState;
                                                        int item = data.itemSlots[slot];
                                                        if (item >= 0) {
                                                            int[] slotItems = data.slotItems;
                                                            slotItems[count] = item;
                                                            hitFlags[count] = 0;
                                                            int[] frames = frameTable;
                                                            int[][] table = GameConfig.itemTable;
                                                            // itemStats holds three shorts per row, and the row
                                                            // is itemTable[item][7]. For row 2, the frame is
                                                            // stats[6] and the base requirement is stats[7].
                                                            frames[count] = stats[table[slotItems[count]][7] * 3 + 0];
                                                            levelRequirements[count] = stats[table[slotItems[count]][7] * 3 + 1] + data.levelOffset;
                                                            byte bonus = data.bonusLevel;
                                                            // An item is flagged when wallet count 201 plus
                                                            // bonusLevel is below its requirement, for example 3
                                                            // + 0 < 5.
                                                            if (wallet.getCount(201) + bonus < levelRequirements[count]) {
                                                                hitFlags[count] = 1;
                                                            }
                                                            count++;
                                                        }
                                                    }
                                                    activeCount = count;
                                                    ButtonSpec spec = new ButtonSpec();
                                                    gameOver = false;
                                                    InputState input = keyState;
                                                    // All current buttons are removed, so while the
                                                    // inventory is open only its close button (id 10)
                                                    // and the eight slot buttons (ids 29 to 36) exist.
                                                    input.clearButtons();
                                                    spec.reset();
                                                    spec.flags = -2146435072;
                                                    spec.id = 10;
                                                    spec.x = 440;
                                                    spec.y = 290;
                                                    spec.width = 40;
                                                    spec.height = 35;
                                                    input.addButton(spec);
                                                    // Eight item slots in two groups of four columns
                                                    for (int slot = 0; slot < 8; slot++) {
                                                        spec.flags = -2146435072;
                                                        spec.id = slot + 29;
                                                        int column = slot % 4;
                                                        // Slots 0 to 3 use the column offsets directly, and
                                                        // slots 4 to 7 are shifted 214 px right. Slot 6 is
                                                        // column 2 at x = 214 + yOffs[2], so both offset
                                                        // arrays need four entries.
                                                        spec.x = slot / 4 * 214 + yOffs[column];
                                                        spec.y = colOffsetsB[column];
                                                        spec.width = 30;
                                                        spec.height = 30;
                                                        keyState.addButton(spec);
                                                    }
                                                    gameState.menuOpen = true;
                                                    pageIndex2 = 0;
                                                    alpha = 1.0F;
                                                    scale = 1.0F;
                                                    soundPlayer.play(31, false);
                                                    nextState = 50;
                                                    break frame;
                                                }
                                            }
                                            // This is reached only when button 14 did not open the
                                            // inventory. Button 7 then toggles item use, with mode
                                            // 0 while typeFlags bit 0x10 is set and mode 1
                                            // otherwise.
                                            if (keyState.isPressed(7)) {
                                                if ((player.typeFlags & 0x10) != 0) {
                                                    toggleItemUse(player, 0);
                                                    break frame;
                                                }
                                                toggleItemUse(player, 1);
                                                break frame;
                                            }
                                        }
                                        InputState input = keyState;
                                        int[] dpad = input.dpad;
                                        int moveY;
                                        // Vertical speed is 2 less than horizontal, so speed 6
                                        // moves 4 px per frame up or down. Down overrides up and
                                        // right overrides left when both are held. Only horizontal
                                        // input changes facing.
                                        if (dpad[0] > 0) {
                                            player.stateFlags |= 0x80000;
                                            // (facing & 1) + N picks the facing-specific variant:
                                            // facing 0 gives N and facing 1 gives N + 1.
                                            player.sprite.animation = (player.facing & 1) + 2;
                                            moveY = -(player.speed - 2);
                                        } else {
                                            moveY = 0;
                                        }
                                        if (dpad[1] > 0) {
                                            player.stateFlags |= 0x80000;
                                            player.sprite.animation = (player.facing & 1) + 2;
                                            moveY = player.speed - 2;
                                        }
                                        int moveX;
                                        if (dpad[2] > 0) {
                                            player.stateFlags |= 0x80000;
                                            player.facing = 0;
                                            player.sprite.animation = 2;
                                            moveX = -player.speed;
                                        } else {
                                            moveX = 0;
                                        }
                                        if (dpad[3] > 0) {
                                            player.stateFlags |= 0x80000;
                                            player.facing = 1;
                                            player.sprite.animation = 3;
                                            moveX = player.speed;
                                        }
                                        if ((player.stateFlags & 0x80000) != 0) {
                                            Animator.execute(player.sprite, player);
                                            moveObject(player, moveX, moveY);
                                        }
                                        if ((player.typeFlags & 0x10) != 0 && (player.stateFlags & 0x80000) != 0) {
                                            playSoundForState(player.stepSound);
                                        }
                                        // Holding button 12 repeats the action every frame, unlike
                                        // the tap counting above, which uses pressed.
                                        if (!gameState.menuOpen) {
                                            if ((player.typeFlags & 0x10) != 0) {
                                                dispatchActorScript(player);
                                            }
                                            if (input.held(12)) {
                                                if ((player.typeFlags & 0x10) == 0) {
                                                    if ((player.statusFlags & 0x80000000) != 0) {
                                                        soundPlayer.play(21, false);
                                                        applyAction(player, 30);
                                                        break frame;
                                                    }
                                                    // A positive result means a script has started. The
                                                    // player then waits in the 0x40000000 branch above
                                                    // on the following frames.
                                                    if (dispatchActorScript(player) > 0) {
                                                        soundPlayer.play(25, false);
                                                        player.statusFlags |= 0x40000000;
                                                        break frame;
                                                    }
                                                }
                                                if ((player.typeFlags & 0x10) != 0) {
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
                                        if ((player.stateFlags & 0x80000) == 0) {
                                            Sprite sprite = player.sprite;
                                            sprite.animation = (player.facing & 1) + 0;
                                            Animator.execute(sprite, player);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // updateFrame runs even when input handling left the block early.
                updateFrame();
                // paused is read again here, so a pause raised during input or update skips
                // drawing this frame.
                if (!paused) {
                    Canvas graphics = canvas;
                    // While this is set, the next frame skips input handling; it is cleared once
                    // the GL state is restored below.
                    Canvas.drawing = true;
                    graphics.flags = 0;
                    gl.glLoadIdentity();
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    gl.glEnable(GL10.GL_BLEND);
                    drawFrame2();
                    GameStateData data = gameState;
                    if (data != null) {
                        Actor player = data.player;
                        if (player != null && (player.statusFlags & 0x20000) != 0) {
                            // The icon is centred 30 px from the right edge and 28 px from the top
                            // while status bit 0x20000 is set.
                            int iconX = Canvas.width - 30;
                            Image icon = SpriteCache.loadSprite(61, true);
                            graphics.drawImage(icon, iconX - icon.getWidth() / 2, 28 - icon.getHeight() / 2);
                        }
                    }
                    if (gameOver && musicPlayer.mode == 10) {
                        // On-screen controls: direction pad on the left, action buttons on the right
                        int padY = Layout.position(Canvas.height, -100, 15, 18);
                        Image pad = SpriteCache.loadSprite(50, true);
                        graphics.drawImage(pad, 67 - pad.getWidth() / 2, padY - pad.getHeight() / 2);
                        int[] dpad = keyState.dpad;
                        int knobX;
                        int knobY;
                        knob: {
                            if (dpad[0] > 0 || dpad[1] > 0 || dpad[2] > 0 || dpad[3] > 0) {
                                // The active touch's button is looked up in idleTicks. The arrays
                                // at the same index give the arrow sprite, its draw transform and
                                // the knob offset, doubled, so every one of them must be at least
                                // as long as idleTicks. With no match, the knob stays centred.
                                for (int i = 0; i < idleTicks.length; i++) {
                                    if (keyState.touches[InputState.activeTouch].buttonId == idleTicks[i]) {
                                        Image arrow = SpriteCache.loadSprite(velocityX[i] + 0, true);
                                        Canvas arrowCanvas = canvas;
                                        arrowCanvas.drawTile(arrow, 0, arrow.getWidth(), arrow.getHeight(), 67 - arrow.getWidth() / 2, padY - arrow.getHeight() / 2, animIndices[i]);
                                        arrowCanvas.flags = 0;
                                        knobX = velocityY[i] * 2;
                                        knobY = accelX[i] * 2;
                                        break knob;
                                    }
                                }
                            }
                            knobY = 0;
                            knobX = 0;
                        }
                        Canvas overlay = canvas;
                        overlay.flags = 0;
                        Image knobImage = SpriteCache.loadSprite(51, true);
                        overlay.drawImage(knobImage, 67 + knobX - knobImage.getWidth() / 2, padY + knobY - knobImage.getHeight() / 2);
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
                        InputState input = keyState;
                        // A held button is drawn at 1.2 times its size, with highlight sprite 54
                        // on top at the same scale.
                        float actionScale = input.held(12) ? 1.2F : 1.0F;
                        overlay.drawScaled(actionIcon, actionX - actionIcon.getWidth() / 2, actionY - actionIcon.getHeight() / 2, actionScale, actionScale);
                        if (input.held(12)) {
                            Image highlight = SpriteCache.loadSprite(54, true);
                            overlay.drawScaled(highlight, actionX - highlight.getWidth() / 2, actionY - highlight.getHeight() / 2, actionScale, actionScale);
                        }
                        float inventoryScale = input.held(14) ? 1.2F : 1.0F;
                        // Control mode 2 hides the inventory, use and exit buttons and swaps in
                        // other icons for action and menu.
                        if (controlMode != 2) {
                            Image inventoryIcon = SpriteCache.loadSprite(57, true);
                            overlay.drawScaled(inventoryIcon, inventoryX - inventoryIcon.getWidth() / 2, smallY - inventoryIcon.getHeight() / 2, inventoryScale, inventoryScale);
                            if (input.held(14)) {
                                Image highlight = SpriteCache.loadSprite(54, true);
                                overlay.drawScaled(highlight, inventoryX - highlight.getWidth() / 2, smallY - highlight.getHeight() / 2, inventoryScale, inventoryScale);
                            }
                        }
                        float useScale = input.held(7) ? 1.2F : 1.0F;
                        int control = controlMode;
                        if (control != 2) {
                            int carrying = gameState.player.typeFlags & 0x10;
                            Image useIcon = null;
                            // When not carrying (bit 0x10 clear), allReady takes priority over
                            // control mode 1. When carrying, control mode 1 takes priority. With
                            // neither, no use icon and no highlight are drawn.
                            if (carrying == 0) {
                                if (allReady) {
                                    useIcon = SpriteCache.loadSprite(59, true);
                                } else if (control == 1) {
                                    useIcon = SpriteCache.loadSprite(58, true);
                                }
                            } else if (control == 1) {
                                useIcon = SpriteCache.loadSprite(58, true);
                            } else if (allReady) {
                                useIcon = SpriteCache.loadSprite(59, true);
                            }
                            if (useIcon != null) {
                                overlay.drawScaled(useIcon, useX - useIcon.getWidth() / 2, smallY - useIcon.getHeight() / 2, useScale, useScale);
                            }
                            if (input.held(7) && useIcon != null) {
                                Image highlight = SpriteCache.loadSprite(54, true);
                                overlay.drawScaled(highlight, useX - highlight.getWidth() / 2, smallY - highlight.getHeight() / 2, useScale, useScale);
                            }
                        }
                        Image menuIcon;
                        if (controlMode == 2) {
                            menuIcon = SpriteCache.loadSprite(61, true);
                        } else {
                            menuIcon = SpriteCache.loadSprite(60, true);
                        }
                        float menuScale = input.held(17) ? 1.2F : 1.0F;
                        overlay.drawScaled(menuIcon, menuX - menuIcon.getWidth() / 2, 25 - menuIcon.getHeight() / 2, menuScale, menuScale);
                        float exitScale = input.held(54) ? 1.2F : 1.0F;
                        if (controlMode != 2) {
                            Image exitIcon = SpriteCache.loadSprite(2269, true);
                            overlay.drawScaled(exitIcon, exitX - exitIcon.getWidth() / 2, 25 - exitIcon.getHeight() / 2, exitScale, exitScale);
                        }
                    }
                    // The client states and blending enabled before drawing are turned off before
                    // drawing is marked finished.
                    Canvas graphics2dGL10 = canvas;
                    graphics2dGL10.gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                    graphics2dGL10.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    graphics2dGL10.gl.glDisable(GL10.GL_BLEND);
                    Canvas.drawing = false;
                    if (bannerMode != 0) {
                        bannerHeight = session.bannerHeightPx;
                        // This takes whole seconds since lastConnectionTime modulo 60, so 15 s
                        // passes and 65 s (giving 5) does not. Once acted on, the time is reset,
                        // so the banner is re-checked about every 11 s.
                        if ((System.currentTimeMillis() - lastConnectionTime) / 1000L % 60L > 10L) {
                            AdManager ads = session;
                            if (!(ads.ready && ads.rewardBannerShown)) {
                                if (ads.retryCount < 3) {
                                    ads.showBanner();
                                    graphics2dGL10.setBannerOffset(bannerHeight);
                                } else {
                                    ads.hideBanner();
                                    graphics2dGL10.setBannerOffset(0);
                                }
                                lastConnectionTime = System.currentTimeMillis();
                            }
                        }
                        AdManager ads = session;
                        // This runs every frame and keeps the canvas offset matching the banner:
                        // banner height while shown with fewer than 3 retries, otherwise 0.
                        if (ads.ready && ads.bannerEnabled && ads.retryCount != 0 && ads.bannerShown) {
                            if (ads.retryCount < 3) {
                                graphics2dGL10.setBannerOffset(bannerHeight);
                            } else {
                                ads.hideBanner();
                                graphics2dGL10.setBannerOffset(0);
                            }
                        } else {
                            graphics2dGL10.setBannerOffset(0);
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
}
