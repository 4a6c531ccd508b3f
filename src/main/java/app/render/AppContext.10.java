package app.render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import core.Font;
import core.InputState;
import core.Settings;
import core.SoundPlayer;
import net.TextureBank;

/**
 * Renderer of the game surface. This part holds the boss animation, the score
 * update, the inventory menu input and the settings persistence.
 */
public final class AppContext implements GLSurfaceView.Renderer {
    public static int frameCounter;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static InputState keyState = new InputState();
    public static ScriptPlayer animator;
    public static byte[] cfgBytes;
    public static boolean musicEnabled;
    public static int[] scores;
    public static GameStateData gameState;
    public static int effectCount2;
    public static Effect[] effects;
    public static ActorState buttonUp;
    public static ActorState buttonDown;
    public int scrollX;
    public int scrollY;
    public int[] candidateIndexes;
    public int[] itemIds;
    public int[] itemFlags;
    public TextureBank wallet;
    public Font camera2;
    public Font backImage;
    public int lives;
    public int state = 1;
    public boolean gameOver2 = false;
    public boolean paused = false;
    public final int maxSprites;
    public ColorFilter[] colorFilters;
    public Listener listener;
    public String title;
    public byte mode;
    public int frameDelay;
    public float[] matrix;
    public int player;
    public int anchorOffset;
    public boolean dirty2;
    public boolean activated;
    public boolean gameOver;
    public boolean dragging;
    public final int[] angles;
    public int ballCount;
    public int ballLevel;
    public int ballDelay;
    public int fadeTimer;
    public int bonusTimer;
    public int ammo;
    public int hitCount;
    public int accelY;
    public int combo;
    public float scale;
    public boolean dirty;
    public boolean soundOn;
    public int hintTimer;
    public int aiTicks;
    public boolean allReady;
    public int[] cloudY;
    public int[] velocityY;
    public int selectedIndex2;
    public boolean allowAll;
    public final int[] laneMasks;
    public int introTimer;
    public int selectedIndex;
    public int[] choiceIndex;
    public int[] pageIndex;
    public int[] itemCounts;
    public int pageSize;
    public int jumpC;
    public int[][][] idleFrames;
    public int[][][] glideFrames;
    public int[][][] hitFrames;
    public int frameIndex;
    public int sequenceIndex;
    public int frameCount;
    public boolean animating;
    public int animState;
    public int jumpTimerB;
    public int bounceCount;
    public int jumpLimit;
    public int jumpLength;
    public int depthBase;
    public PathMover[] jumpSprites;
    public final int[] bitIndex;
    public int jumpCounter;
    public int jumpCounterB;
    public int drawMode;
    // jumpPoints holds the rest pose control points, each with {x, y}.
    public int[][] jumpPoints;
    /**
     * Targets for the per-point movers, each {x, y}. States 1 and 12 fill it.
     */
    public int[][] endPoints;
    // colorTable2 holds the current control points, each with {x, y}.
    public int[][] colorTable2;
    // Number of active control points.
    public int jumpSteps;
    /**
     * bossPhase and clipLimit are the x and y offsets added to every scaled frame point.
     */
    public int bossPhase;
    public int clipLimit;
    public ObjectData avatar;

    /**
     * Advances the animation state machine by one step and moves the avatar onto control point 0.
     * Does nothing while animating is false.
     */
    public final void updateAnimation() {
        if (!animating)
            return;

        // Determine which frame‐sequence to draw
        int ai = sequenceIndex = bitIndex[frameIndex];
        // frameCount always comes from the idle sequence, even in other states; only state 0 reads
        // it.
        frameCount = idleFrames[ai].length;

        switch (animState) {
            case 0:
                // ---------------------------------
                // 0: Idle pose, cycling through the frame sequence
                // ---------------------------------
                jumpSteps = 0;
                drawMode = 0;

                for (int i = 0; i < frameCount; i++) {
                    int a1[] = jumpPoints[jumpSteps];
                    int b1[] = colorTable2[jumpSteps];
                    int src[] = idleFrames[sequenceIndex][i];
                    // Frame points are scaled by 1.5 in integer math, then shifted. For example,
                    // src {10, -3} gives {15 + bossPhase, -4 + clipLimit}, because Java division
                    // truncates toward zero. Both the rest pose and the current points get the
                    // value.
                    a1[0] = b1[0] = ((src[0] * 150) / 100) + bossPhase;
                    a1[1] = b1[1] = ((src[1] * 150) / 100) + clipLimit;
                    jumpSteps++;
                }
                // The sequence advances every third frameCounter tick and wraps to 0 past the end
                // of bitIndex.
                if (frameCounter % 3 == 0) {
                    frameIndex++;

                    if (frameIndex >= bitIndex.length)
                        frameIndex = 0;
                }
                break;
            case 1:
                // ---------------------------------
                // 1: Reach toward the player
                // ---------------------------------
                jumpTimerB--;
                if (jumpTimerB <= 0) {
                    buttonUp.eventId = 152;
                    buttonUp.actionCode = 5;
                    ObjectData co = gameState.player;
                    int startX = co.x;
                    int startY = co.y - 30;

                    PathMover lineTracker = new PathMover();
                    // The 127 matches the 127 subtracted from point 0 after the switch, so when
                    // point 0 reaches lineEndY the avatar sits at startY, 30 above the player's y.
                    int lineEndY = startY + 127; // End point Y
                    int[] tip = colorTable2[jumpSteps - 1];
                    // The line runs from the last control point (the tip) to the player.
                    lineTracker.setup(tip[0], tip[1], startX, lineEndY, jumpSteps, 4);

                    // Populate endPoints with the line path, from the tip backwards
                    int idx = jumpSteps - 1;
                    // Each pass writes one point and moves idx down by one, whichever branch runs.
                    // When idx reaches 0, that entry is forced to the exact line end. If the
                    // tracker finishes first, the lower entries keep their previous values.
                    while (true) {
                        endPoints[idx][0] = lineTracker.x;
                        endPoints[idx][1] = lineTracker.y;

                        boolean lineComplete = lineTracker.step();
                        if (lineComplete)
                            break;
                        if (idx == jumpSteps - 1) {
                            idx--;
                            continue;
                        }
                        if (--idx <= 0) {
                            endPoints[idx][0] = startX;
                            endPoints[idx][1] = lineEndY;
                            break;
                        }
                    }

                    for (int i = 0; i < jumpSteps; i++) {
                        jumpSprites[i] = new PathMover();
                        jumpSprites[i].setup(colorTable2[i][0], colorTable2[i][1], endPoints[i][0], endPoints[i][1], 2, 2);
                    }

                    drawMode = 1;
                    animState = 2;
                }
                break;
            case 2:
                // ---------------------------------
                // 2: Follow the path, then check for a catch
                // ---------------------------------
                if (updateSpawners()) {
                    drawMode = 2;
                    animState = 30;
                    jumpTimerB = 78;
                    // With player flag 4 set the catch test is skipped. The arm then waits 79
                    // calls in state 30 (78 counted down below zero) before retracting.
                    if ((gameState.player.flags & 4) == 0) {

                        // Oncollision with Player
                        int y2 = avatar.y;
                        // The overlap tests use the avatar position from the previous call,
                        // because avatar.x and avatar.y are only set after the switch.
                        if (overlapsVertically(y2 + avatar.bodyTop, y2 + avatar.bodyBottom, gameState.player)) {
                            int x = avatar.x, y3 = avatar.y;
                            if (overlapsRect(x + avatar.hitLeft, y3 + avatar.hitTop, x + avatar.hitRight, y3 + avatar.hitBottom, gameState.player)) {
                                // Caught. State 40 makes no transition in this method. The player
                                // is frozen with all speeds zeroed and flag 0x40000 set. Its
                                // action code becomes 4 or 5, taken from the low bit of direction.
                                animState = 40;
                                gameState.player.jumpSpeed = 0;
                                gameState.player.velocityX = 0;
                                gameState.player.velocityY = 0;
                                gameState.player.stateFlags |= 0x40000;
                                gameState.player.actorState.actionCode = (gameState.player.direction & 1) + 4;
                            }
                        }
                    }
                }
                break;
            case 5:
            case 6:
                break;
            case 8:

                buttonDown.eventId = 152;
                buttonDown.actionCode = 0;
                // ---------------------------------
                // 8: Move into the first glide pose
                // ---------------------------------
                avatar.flags |= 4;

                int a2[][] = glideFrames[0];
                convertPoints(a2.length, a2);
                drawMode = 2;
                animState = 9;
                jumpTimerB = 2;
                // Starting at 10 makes the first true result from updateSpawners spawn an effect
                // at once (10 becomes 11). After that, an effect spawns on every 11th true result.
                bounceCount = 10;
                break;
            case 9:
                jumpTimerB--;
                if (jumpTimerB < 0) {
                    // With jumpTimerB at 2, drawMode stays 2 for two calls and becomes 1 on the
                    // third.
                    drawMode = 1;
                }

                if (updateSpawners()) {
                    bounceCount++;
                    if (bounceCount > 10) {
                        // Spawn an effect
                        bounceCount = 0;
                        int offset = avatar.frameOffset;
                        int fa = avatar.frameTable[avatar.frameIndex];
                        int newTarget = offset + fa;

                        int i1 = jumpLength;
                        // This uses the avatar position stored at the end of the previous call, 20
                        // less in y.
                        int j1 = depthBase - 20;
                        spawnEffect(null, 151, 0, 14, i1, j1);
                        // The entry at effectCount2 - 1 is taken as the one spawnEffect just
                        // added. Its frame is the avatar's frame offset plus its table entry, cut
                        // to a byte.
                        effects[effectCount2 - 1].frame = (byte) newTarget;

                        jumpLimit--;
                        if (jumpLimit <= 0) {
                            jumpTimerB = 10;
                            animState = 30;
                        }
                    }
                }
                break;
            case 10:
                // ---------------------------------
                // 10: Move into the first glide pose
                // ---------------------------------
                avatar.flags |= 4;

                int aa[][] = glideFrames[0];
                convertPoints(aa.length, aa);
                drawMode = 2;
                animState = 11;
                jumpTimerB = 2;

                buttonDown.eventId = 152;
                buttonDown.actionCode = 0;
                break;
            case 11:
                jumpTimerB--;
                if (jumpTimerB < 0) {
                    drawMode = 1;
                }
                if (updateSpawners()) {
                    animState = 12;
                    jumpTimerB = 5;
                }
                break;
            case 12:
                jumpTimerB--;
                if (jumpTimerB < 0) {
                    int jumpBack[][] = hitFrames[0];
                    int jumpBackCount = jumpBack.length;
                    // jumpSteps becomes the point count of hitFrames[0]. Every later loop over
                    // jumpSteps, including the return movers in state 30, uses that count.
                    jumpSteps = 0;
                    drawMode = 0;
                    for (int i = 0; i < jumpBackCount; i++) {
                        int a[] = endPoints[jumpSteps];
                        int b[] = jumpBack[i];
                        a[0] = ((b[0] * 150) / 100) + bossPhase;
                        a[1] = ((b[1] * 150) / 100) + clipLimit;
                        jumpSteps++;
                    }

                    for (int i = 0; i < jumpSteps; i++) {
                        jumpSprites[i] = new PathMover();
                        jumpSprites[i].setup(colorTable2[i][0], colorTable2[i][1], endPoints[i][0], endPoints[i][1], 6, 4);
                    }

                    drawMode = 2;
                    animState = 13;
                    jumpTimerB = 3;
                }
                break;
            case 13:
                if (updateSpawners()) {
                    refreshPoints();
                    animState = 14;
                    // little jump (single bounce)
                    jumpCounterB = -6;
                    // Point 0's height is recorded as the floor. A negative velocity moves the
                    // points to smaller y, which is upward.
                    jumpCounter = colorTable2[0][1];
                }
                break;
            case 14:
                // ---------------------------------
                // 14: Little bounce, then smooth the body
                // ---------------------------------
                int j;
                // This is a fixed count of 18, not jumpSteps, so colorTable2 needs at least 18
                // rows in this state.
                for (j = 0; j < 18; j++) {
                    colorTable2[j][1] += jumpCounterB;
                }

                // gravity
                jumpCounterB++;
                // 1) landed below the start height
                if (colorTable2[0][1] > jumpCounter) {
                    // Only point 0 is clamped back to the floor. The other points keep this
                    // frame's overshoot.
                    colorTable2[0][1] = jumpCounter;
                    // bounce logic
                    jumpCounterB = -(jumpCounterB / 3);
                    // once it settles, move into the hit pose
                    if (jumpCounterB > -2) {
                        animState = 20;

                        int jt[][] = hitFrames[0];
                        convertPoints(jt.length, jt);
                        drawMode = 2;
                    }
                    refreshPoints();
                }
                // 2) smooth along the body
                for (int p = 0; p < 1; p++)
                    for (int i = 1; i < jumpSteps - 1; i++) {
                        colorTable2[i][0] = (colorTable2[i - 1][0] + colorTable2[i + 1][0]) / 2;
                        colorTable2[i][1] = (colorTable2[i - 1][1] + colorTable2[i + 1][1]) / 2;
                    }
                break;
            case 20:
                boolean weGood = false;
                if (frameCounter % 1 == 0)
                    weGood = updateSpawners();

                // refreshPoints runs only every fourth frame while the hit-pose movers are
                // running.
                if (frameCounter % 4 == 0)
                    refreshPoints();

                if (weGood) {

                    // Traits bit 2048 queues the avatar's talk once, on the way into state 21.
                    // State 21 has no further transition here.
                    if ((avatar.traits & 2048) != 0) {
                        queueTalk(avatar, avatar.talkId);
                    }
                    animState = 21;
                }
                break;
            case 21:
                break;
            case 30:
                jumpTimerB--;
                if (jumpTimerB < 0) {
                    drawMode = 2;
                    animState = 31;

                    // The return movers head for the rest pose that state 0 wrote into jumpPoints.
                    for (int i = 0; i < jumpSteps; i++) {
                        jumpSprites[i] = new PathMover();
                        jumpSprites[i].setup(colorTable2[i][0], colorTable2[i][1], jumpPoints[i][0], jumpPoints[i][1], 5, 4);
                    }
                }
                break;
            case 31:
                if (updateSpawners()) {
                    // Clearing flag 4 undoes the flag set on entering states 8 and 10.
                    avatar.flags &= ~4;
                    // Back to idle
                    animState = 0;
                    jumpTimerB = 0;

                    buttonUp.eventId = 152;
                    buttonUp.actionCode = 4;

                    buttonDown.eventId = 152;
                    buttonDown.actionCode = 2;

                }
                break;
            case 40:
                break;
            case 80:
                jumpTimerB--;
                if (jumpTimerB < 0) {
                    animState = 3;
                }
                break;
        }
        // The avatar follows control point 0, placed 127 above it in y. jumpLength and depthBase
        // keep this position for the next call's effect spawn.
        jumpLength = depthBase = colorTable2[0][0];
        depthBase = colorTable2[0][1] - 127;

        avatar.x = jumpLength;
        avatar.y = depthBase;
        // The hit and body boxes are reset on every call to a 32 by 32 square centred on the
        // avatar.
        avatar.hitLeft = -16;
        avatar.hitTop = -16;
        avatar.hitRight = 16;
        avatar.hitBottom = 16;

        avatar.bodyLeft = -16;
        avatar.bodyTop = -16;
        avatar.bodyRight = 16;
        avatar.bodyBottom = 16;

        // The scripts run after the switch, so an eventId or actionCode set in this call takes
        // effect in the same frame.
        animator.execute(buttonUp,null);
        animator.execute(buttonDown,null);

    }

    public final void addScore(int score) {
        gameState.score += score;

        // The total is capped at 999999, six digits. A negative score lowers it with no floor.
        if (gameState.score > 999999)
            gameState.score = 999999;

        if (score > 0) {
            int digits = wallet.bonus;
            score = gameState.score;
        }
    }


    /**
     * Returns true only with no player, in states 45 and 50, or on key 12 in state 10; false
     * otherwise.
     */
    public final boolean handleInput() {
        // No player yet: nothing to handle
        if (gameState.player == null) {
           return true;
        }

        switch(introTimer){
            case 0:
                // The first call only resets the menu and clears gameOver. It reads no keys; input
                // is handled from the next call on.
                introTimer = 10;
                choiceIndex[1] = pageIndex[1] = 0;
                gameOver = false;
                break;
            case 45:
            case 50:
                gameOver = true;
                setPaused(false);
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
                        int bank = laneMasks[i - 1];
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
                        int imgId = itemIds[index];
                        measureLabel(GameConfig.itemTable[imgId][1] - 1);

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
                                    // Column 1 of the table holds one equip bit per tab: 1048576
                                    // for tab 0, 16777216 for tab 1, 2097152 for tab 2 and 4194304
                                    // for tab 3.
                                    gameState.table[gameState.mainSlot][1] &= ~1048576;
                                    gameState.mainSlot = gameState.mainItem = -1;

                                    collectMatching(1);
                                } else if (selectedIndex == 1) {

                                    int a = 0;
                                    while (a < gameState.slotCount && gameState.slots[a] != id)
                                        a++;
                                    // If no slot holds the id, slot 0 is cleared instead.
                                    if (a >= gameState.slotCount)
                                        a = 0;

                                    if (gameState.slots[a] >= 0) {
                                        revertItemEffect(gameState.limits[a]);
                                        gameState.table[gameState.slots[a]][1] &= ~16777216;
                                        gameState.slots[a] = gameState.limits[a] = -1;
                                    }

                                    // Later entries shift down one place to keep the used entries
                                    // packed at the front. The last entry is then set to -1.
                                    while (a < gameState.timerCount - 1) {
                                        gameState.slots[a] = gameState.slots[a + 1];
                                        gameState.limits[a] = gameState.limits[a + 1];
                                        a++;
                                    }

                                    gameState.slots[a] = gameState.limits[a] = -1;
                                    collectMatching(8);
                                } else if (selectedIndex == 2) {
                                    // Tab 2 only changes the table bit and the timers and ranges
                                    // arrays; no item effect is applied or reverted.
                                    int a = 0;
                                    while (a < gameState.timerCount && gameState.timers[a] != id)
                                        a++;
                                    if (a >= gameState.timerCount)
                                        a = 0;

                                    if (gameState.timers[a] >= 0) {
                                        gameState.table[gameState.timers[a]][1] &= ~2097152;
                                        gameState.timers[a] = gameState.ranges[a] = -1;
                                    }

                                    while (a < gameState.timerCount - 1) {
                                        gameState.timers[a] = gameState.timers[a + 1];
                                        gameState.ranges[a] = gameState.ranges[a + 1];
                                        a++;
                                    }

                                    gameState.timers[a] = gameState.ranges[a] = -1;
                                    collectMatching(2);
                                } else if (selectedIndex == 3) {

                                    if (gameState.extraSlot >= 0) {
                                        revertItemEffect(gameState.extraItem);
                                        gameState.table[gameState.extraSlot][1] &= ~4194304;
                                        gameState.extraSlot = gameState.extraItem = -1;
                                    }

                                    collectMatching(32);
                                }
                            } else {
                                if (selectedIndex == 0 && gameState.mainSlot >= 0) {

                                    revertItemEffect(gameState.mainItem);
                                    gameState.table[gameState.mainSlot][1] &= ~1048576;
                                    gameState.mainSlot = gameState.mainItem = -1;
                                }

                                if (selectedIndex == 0) {
                                    gameState.table[candidateIndexes[index]][1] |= 1048576;
                                    applyItemEffect(itemIds[index]);
                                    itemFlags[index] |= 2;
                                    gameState.mainSlot = candidateIndexes[index];
                                    gameState.mainItem = itemIds[index];

                                    collectMatching(1);
                                } else if (selectedIndex == 1) {
                                    int a = 0, j = 0;

                                    while (j < gameState.slotCount) {
                                        if (gameState.slots[j] >= 0)
                                            a++;
                                        j++;
                                    }

                                    int m;
                                    // The first free slot is used. When all slots are full, the
                                    // last one is emptied and reused; with three full slots, slot
                                    // 2 is replaced and its effect reverted.
                                    if (a < gameState.slotCount) {
                                        m = 0;
                                        while (m < gameState.slotCount && gameState.slots[m] >= 0) m++;
                                    }else {//Override last index
                                        m = a - 1;

                                        if (gameState.slots[m] >= 0) {
                                            revertItemEffect(gameState.limits[m]);
                                            gameState.table[gameState.slots[m]][1] &= ~16777216;
                                            gameState.slots[m] = gameState.limits[m] = -1;
                                        }
                                    }

                                    gameState.table[candidateIndexes[index]][1] |= 16777216;
                                    itemFlags[index] |= 2;

                                    applyItemEffect(itemIds[index]);

                                    gameState.slots[m] = candidateIndexes[index];
                                    gameState.limits[m] = itemIds[index];
                                    collectMatching(8);
                                } else if (selectedIndex == 2) {
                                    int n = 0, a = 0;
                                    while (n < gameState.timerCount) {
                                        if (gameState.timers[n] >= 0) {
                                            a++;
                                        }
                                        n++;
                                    }

                                    int m;
                                    if (a < gameState.timerCount) {
                                        m = 0;
                                        while (m < gameState.timerCount && gameState.timers[m] >= 0) {
                                            m++;
                                        }
                                    } else {
                                        m = a - 1;
                                        int v = gameState.timers[m];
                                        if (v >= 0) {
                                            gameState.table[v][1] &= ~2097152;
                                        }
                                        gameState.timers[m] = -1;
                                        gameState.ranges[m] = -1;
                                    }
                                    gameState.table[candidateIndexes[index]][1] |= 2097152;
                                    itemFlags[index] |= 2;
                                    gameState.timers[m] = candidateIndexes[index];
                                    gameState.ranges[m] = itemIds[index];

                                    collectMatching(2);
                                } else if (selectedIndex == 3) {

                                    if (gameState.extraSlot >= 0) {
                                        revertItemEffect(gameState.extraItem);
                                        gameState.table[gameState.extraSlot][1] &= ~4194304;
                                        gameState.extraSlot = gameState.extraItem = -1;
                                    }

                                    gameState.table[candidateIndexes[index]][1] |= 4194304;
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
     * Stores music, volume and mode in cfgBytes and writes the array under "cfg".
     */
    public final void saveSettings() {
        // Persist configuration
        try {
            int cfgSize = cfgBytes.length;
            InputState.openRecord("cfg");
            // Save the music status ON/OFF in byte 0 and the sound volume in byte 1
            if (musicEnabled)
                cfgBytes[0] = 1;
            else
                cfgBytes[0] = 0;

            // The cast keeps only the low 8 bits, so a volume above 127 is stored as a negative
            // byte.
            cfgBytes[1] = (byte) Settings.language;
            // cfgBytes must be at least 3 bytes long for this write.
            cfgBytes[2] = (byte) mode;
            // The whole array is written, so bytes past index 2 are saved unchanged. Any
            // exception, including a null or short cfgBytes, ends the save without notice.
            InputState.writeRecord(cfgBytes.length, cfgBytes);
        } catch (Exception e) {
        }
    }
}
