package render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;

import com.wagame.SpExSangoSPLite.SpExSangoSP;
import core.Canvas;
import core.Font;
import core.Image;
import core.InputState;
import core.SoundPlayer;
import net.TextureBank;

public final class AppContext implements GLSurfaceView.Renderer {
    /**
     * Page values kept in pageIndex2 by updateItemSelect and drawHud. drawHud treats 30 to 49 as
     * result-panel pages, and 20 to 22 as pages that show the item grid.
     */
    private static final int SM_NORMAL = 20;
    private static final int SM_CLOSE = 25;
    private static final int SM_STATEOVER = 30;
    private static final int SM_STATE0 = 31;
    private static final int SM_STATE1 = 32;
    private static final int SM_STATE2 = 33;
    /**
     * Values for nextState. S_MOVEOBJ1 is set when an item is confirmed, and S_GAMEOVER makes
     * drawHud show the result icon on the close page.
     */
    private static final int S_MOVEOBJ1 = 51;
    private static final int S_GAMEOVER = 56;

    public static int tick;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static InputState keyState = new InputState();
    public static Canvas canvas = new Canvas();
    public static SpriteCache imageBank;
    public static ScriptPlayer animator;
    public static TileMap backLayer;
    public static TileMap camera;
    public static TileMap frontLayer;
    public static Playfield yesInJapaneseNoInEnglish;
    public static int[] stateCounters;
    public static int nextState;
    public static int[] sharedValues;
    public static ObjectData[] objects;
    public static GameState gameState;
    public static final int textColor;
    public int actionIndex;
    public int levelIndex;
    public TextureBank wallet;
    public Font font;
    public SpExSangoSP sdk;
    public int[][] boardStates;
    public int state = 1;
    public boolean pausing = false;
    public boolean loaded = false;
    public ColorFilter[] colorFilters;
    public byte mode;
    public float[] matrix;
    public final int[] touchPos;
    public int stage;
    public int cursorX;
    public int cursorY;
    public int frame;
    public boolean debugMode;
    public int[] paramNums;
    public final int[][] hitBoxes;
    public boolean locked;
    public boolean canScroll;
    public boolean redrawAll;
    public boolean animating;
    public boolean allReady;
    public boolean gameOver;
    public boolean animInvert;
    public final int[] bufferA;
    public final int[] bufferB;
    public final int[] bufferC;
    public int cursorX2;
    public int blinkHold;
    public ObjectData[] activeSprites;
    public int aiTicks;
    public int blinkTimer;
    public int ballSpeed;
    public int ballDelay;
    public int energy;
    public int ballCount;
    public int ballLevel;
    public int ballScore;
    public int ballAngle;
    public int loadGroup;
    public boolean bonusLocked;
    public int loadObjects;
    public boolean animating2;
    public final int[] buttonRects;
    public final int[] colOffsetsB;
    public float alpha;
    public int menuCounter;
    public int blinkTimerMax;
    public int pageIndex2;
    public int slideOffset;
    public int activeCount2;
    public int[] hitFlags;
    public int[] frameTable;
    public int[] aValues;
    public float scale;
    public int pathFrame1;
    public boolean bonusActive;
    public boolean scrollLocked;
    public int drawTick;
    public float fadeAlpha;
    public boolean flagC;
    public int convertIndex;
    public PathMover[] yoshiPaths;
    public int[][] frameWeights;
    public int pathCount;

    /**
     * Detaches the first entry in activeSprites whose id matches. It does nothing when the array
     * is null or no entry matches. Only the first match is handled if ids repeat.
     */
    public final void detachObject(int id) {
        if (activeSprites == null) {
            return;
        }
        int index;
        for (index = 0; index < activeSprites.length; index++) {
            ObjectData obj = activeSprites[index];
            if (obj != null && obj.id == id) {
                break;
            }
        }
        if (index >= activeSprites.length) {
            return;
        }
        ObjectData obj = activeSprites[index];
        obj.counter = 0;
        // The same flag bits (0x10000000 in flags, 0x20000 in extFlags) are cleared on both the
        // object and the player, so neither is left marked as linked.
        obj.flags &= 0xefffffff;
        ObjectData player = gameState.player;
        player.flags = 0xefffffff & player.flags;
        obj.extFlags &= ~0x20000;
        player.extFlags &= ~0x20000;
        beginMove(player, 1);
        setOverlay(1);
        // The three layers are reset only in view mode 0.
        if (gameState.viewMode == 0) {
            backLayer.reset();
            camera.reset();
            frontLayer.reset();
        }
        // The slot is cleared last, because the steps above still read obj through it.
        activeSprites[index] = null;
    }

    /**
     * Draws the overlay for the current item-select page. Pages 25 and 80 draw nothing from the
     * grid, and page 25 draws only the result icon.
     */
    public final void drawHud() {
        if (pageIndex2 <= 0)
            return;
        gameOver = false;
        if (pageIndex2 == SM_CLOSE && nextState == S_GAMEOVER && gameState.resultIcon > 0) {
            // Example: a resultIcon of 1 loads sprite 2084. The icon is drawn at twice its size,
            // centred 110 px above the player on screen.
            int iPictID = gameState.resultIcon + 2048 + 35;
            Image img = imageBank.loadSprite(iPictID, true);
            ObjectData player = gameState.player;
            int cx = player.x - camera.scrollX;
            int cy = player.y - camera.scrollY - 110;
            canvas.scaleAt(2.0f, 2.0f, cx, cy);
            canvas.flags |= 0x20;
            canvas.drawImage(img, cx - img.getWidth() / 2, cy - img.getHeight() / 2);
            canvas.flags = 0;

        }
        if (pageIndex2 >= SM_STATEOVER && pageIndex2 < 50) {

            int lx, ly;
            // Centres a 156x61 panel. On a 480x320 canvas that gives lx 162 and ly 129.
            lx = (Canvas.width - 156) / 2;
            ly = (Canvas.height - 61) / 2;
            if (pageIndex2 == SM_STATE0 || pageIndex2 == SM_STATE2) {
                imageBank.drawChrTinted(51, 13, lx, ly, 0);
            } else if (pageIndex2 == SM_STATE1) {
                int index = frameTable[gameState.cursor];
                imageBank.drawChrTinted(51, 13 + index, lx, ly, 0);
            }
            // Result pages return here so the item grid below is never drawn over them.
            return;
        }
        if (pageIndex2 <= 22) {
            short[] btVNum = GameConfig.skillData;
            canvas.setAlpha(200);
            canvas.fillRect(0, 0, Canvas.width, Canvas.height,
                    Canvas.rgb(0, 0, 0));
            canvas.flags = 0;
            canvas.drawImage(imageBank.loadSprite(346, true), 0, 65);
            canvas.drawImage(imageBank.loadSprite(159, true), 200, 50);
            Image img = imageBank.loadSprite(383, true);
            canvas.drawImage(img, 75, 102);
            canvas.drawImage(img, 286, 102);
            int iCursorPos = gameState.cursor;
            for (int i = 0; i < 8; i++) {

                // four buttons per column, two columns
                int nButtonX = i / 4 * 214 + buttonRects[i % 4] + 20;
                // Example: slot 5 is in column 1, row 1, so its x is 214 + buttonRects[1] + 20.
                int nButtonY = colOffsetsB[i % 4] + 32;
                // Slots at or past activeCount2 show an empty frame. Slots at or past
                // unlockedSlots also get the locked overlay 379.
                if (i > activeCount2 - 1) {
                    canvas.setColor(255, 150, 150, 150);
                    Image img2 = imageBank.loadSprite(380, true);
                    nButtonX -= 12;
                    int drawX = nButtonX - 18;
                    nButtonY -= 6;
                    int drawY = nButtonY - 35;

                    canvas.drawImage(img2, drawX, drawY);
                    if (i > gameState.unlockedSlots - 1) {
                        canvas.drawImage(imageBank.loadSprite(379, true), drawX, drawY);
                    }
                    // drawFlags is cleared after every slot so that flags set for one slot do not
                    // carry into the next.
                    canvas.flags = 0;
                } else {

                    int nItemID = btVNum[GameConfig.itemTable[gameState.itemIds[i]][7] * 3] - 1;
                    // Bit 0 of hitFlags greys the slot. updateItemSelect also refuses to use a
                    // slot with this bit set.
                    if ((hitFlags[i] & 1) != 0) {
                        canvas.setColor(255, 80, 80, 80);
                    }
                    if (iCursorPos == i) {
                        // scale grows while page 22 runs, so the chosen slot swells before the
                        // screen closes.
                        float fRate = scale;
                        canvas.scaleAt(fRate, fRate, nButtonX - 15, nButtonY - 25);
                        imageBank.drawChrTinted(4, 32, nButtonX - 18 - 35, nButtonY - 16 - 55 + 6, 0);
                    }
                    int drawX = nButtonX - 18;
                    DrawUtil.drawChrAt(nButtonY, -16, imageBank, 4, nItemID, drawX, 0);
                    imageBank.drawChrTinted(4, nItemID + 10, drawX, nButtonY - 11, 0);
                    nButtonX += 4;
                    drawNumberCentered(nButtonX, nButtonY - 25, aValues[i], 3, 2);
                    canvas.flags = 0;
                }
            }

            // alpha rises above 1 only after the back key sets page 21. The larger button 31 marks
            // that press.
            if (alpha > 1.0f) {
                canvas.scaleAt(1.20f, 1.20f, 440, 290);
                imageBank.drawChrTinted(4, 31, 410, 270, 0);
                canvas.flags = 0;
            } else {
                imageBank.drawChrTinted(4, 30, 410, 270, 0);
            }
        }
    }

    /**
     * Advances the item-select state machine by one frame. It returns true only on the frame the
     * result pages finish (page 33) or the screen closes (page 100). SM_CLOSE has no case here, so
     * it holds until pageIndex2 is changed elsewhere.
     */
    public final boolean updateItemSelect() {
        if (!gameState.selectOpen)
            return false;
        switch (pageIndex2) {
            case 0: {
                gameState.balloonState = 0;
                pageIndex2 = SM_NORMAL;
                break;
            }

            case SM_NORMAL: {
                for (int i = 0; i < activeCount2; i++) {
                    // Keys 29 onward map to slots 0 to activeCount2-1. The break after moving the
                    // cursor means at most one cursor move happens per frame. The back key on key
                    // 10 is still checked afterwards.
                    if (keyState.isPressed(i + 29)) {
                        int iCursorPos = gameState.cursor;
                        if (iCursorPos != i) {
                            soundPlayer.play(30, false);
                            gameState.cursor = i;
                            break;
                        }
                        // a second press on the selected slot uses it, unless it is locked
                        if ((hitFlags[iCursorPos] & 1) == 0) {
                            pageIndex2 = 22;
                            soundPlayer.play(23, false);
                            scale = 1.0f;
                        }
                    }
                }
                if (keyState.isPressed(10)) {

                    alpha = 1.05f;
                    pageIndex2 = 21;
                }


                break;
            }
            case 21: {


                // Starting from 1.05, alpha passes 1.3 on the fourth frame (1.13, 1.21, 1.29,
                // 1.37).
                alpha += 0.08f;
                if (alpha > 1.3f) {

                    pageIndex2 = 100;
                }
                break;
            }

            case 22: {

                // Starting from 1.0, scale passes 1.3 on the fourth frame (1.08, 1.16, 1.24,
                // 1.32).
                scale += 0.08f;

                if (scale > 1.3f) {
                    pageIndex2 = SM_CLOSE;
                    nextState = S_MOVEOBJ1;
                }
                break;
            }

            case SM_STATEOVER: {

                pageIndex2 = SM_STATE0;
                break;
            }

            case SM_STATE0: {
                actionIndex = 12;
                pageIndex2 = SM_STATE1;
                break;
            }

            case SM_STATE1: {
                // The page stays at SM_STATE1 for as long as tickTimer returns true.
                if (tickTimer())
                    break;

                pageIndex2 = SM_STATE2;
                break;
            }

            case SM_STATE2: {
                menuCounter = 0;
                pageIndex2 = 80;
                canScroll = true;
                return true;
            }

            case 80: {
                // From 0, the slide reaches its clamp of 30 in two frames.
                slideOffset += 15;
                if (slideOffset >= 30) {
                    slideOffset = 30;
                    pageIndex2 = 100;
                }
                break;
            }

            case 100: {
                gameState.selectOpen = false;
                pageIndex2 = 0;
                nextState = 20;
                buildMainMenu();
                canScroll = true;

                for (int i = 971; i <= 973; i++) {
                    // Frees sprites 1227 to 1229, along with the chr set and sprite 346 that
                    // drawHud loaded.
                    imageBank.freeSprite(i + 384 - 128);
                }

                imageBank.freeChr(4);
                imageBank.freeSprite(346);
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
    public final void toggleHeldItem(ObjectData obj, int action) {
        if ((obj.holdFlags & 0x10) != 0 && (action == 0 || action == 2)) {
            if (action == 0 && (obj.flags & 1) != 0) {
                soundPlayer.play(38, false);
            }
            obj.holdFlags &= ~0x10;
            int kind = gameState.player.heldKind;
            // The weight removed is looked up by gameState.player.heldKind, which must be 1 to 5
            // for the row index to be valid.
            obj.weight -= GameConfig.itemStats[kind - 1][1];
            ActorState anim = obj.anim;
            anim.motion = 3;
            animator.execute(anim, obj);
            obj.animMode = 1;
            if (action != 2) {
                placeUnit(obj, obj.x, obj.y, obj.direction, obj.itemCount, obj.itemType);
            }
            gameState.player.heldKind = 0;
        } else {
            int hit = findCollidingSprite(obj);
            if (hit >= 0 && objects[hit].itemCount > 0) {
                if ((obj.flags & 1) != 0) {
                    soundPlayer.play(38, false);
                }
                int type = objects[hit].anim.motion;
                obj.itemType = type;
                obj.holdFlags |= 0x10;
                // Motions 20 to 24 map to held kinds 1 to 5. Any other motion leaves heldKind as
                // it was, but the weight lookup below still uses it.
                if (type == 20) {
                    obj.heldKind = 1;
                    obj.anim.motion = 43;
                    obj.animMode = 2;
                } else if (type == 21) {
                    obj.heldKind = 2;
                    obj.anim.motion = 44;
                    obj.animMode = 3;
                } else if (type == 22) {
                    obj.heldKind = 3;
                    obj.anim.motion = 45;
                    obj.animMode = 2;
                } else if (type == 23) {
                    obj.heldKind = 4;
                    obj.anim.motion = 46;
                    obj.animMode = 2;
                } else if (type == 24) {
                    obj.heldKind = 5;
                    obj.anim.motion = 47;
                    obj.animMode = 3;
                }
                int kind = obj.heldKind;
                obj.weight += GameConfig.itemStats[kind - 1][1];
                animator.execute(obj.anim, obj);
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
    public final boolean updateMessage() {

        boolean bReturn = false;

        switch (ballDelay) {
            case (int) (0): {
                gameOver = false;
                if (keyState.held(7)) {
                    // energy is the text's vertical offset from the bottom of the screen. It drops
                    // 1 px per frame, or 9 px while key 7 is held.
                    energy = energy - 9;
                } else {
                    energy--;
                }
                // stateCounters[0] is the number of lines drawMessage drew last frame. Once any
                // line is visible, the message moves to state 5.
                if (stateCounters[0] > 0) {
                    ballDelay = 5;
                }
                break;
            }

            case (int) (5): {

                if (keyState.held(7)) {
                    energy = energy - 9;
                } else {
                    energy--;
                }

                // stateCounters[1] counts frames with no visible line. After 16 of them, the
                // message waits for key 7.
                if (stateCounters[0] == 0) {
                    stateCounters[1]++;
                }
                if (stateCounters[1] > 15) {
                    ballDelay = 1;
                    stateCounters[1] = 0;
                    stateCounters[0] = 0;
                }
                break;
            }
            case (int) (1): {

                stateCounters[1]++;
                if (keyState.isPressed(7)) {
                    ballDelay = 2;
                }
                break;
            }
            case (int) (2): {

                bonusLocked = true;
                saveSlot(0);

                bReturn = true;
                break;
            }
            case (int) (10): {
                if (yesInJapaneseNoInEnglish.update()) {
                    ballDelay = 0;
                }
                break;
            }
            default:
                break;
        }

        return bReturn;
    }

    public final void drawMessage() {


        // Returns before the screen clear so the playfield draws over the existing frame.
        if (ballDelay == 10) {
            yesInJapaneseNoInEnglish.draw();
            return;
        }

        /* Clear screen */
        canvas.fillRect(0, 0, Canvas.width, Canvas.height, 0);

        switch (ballDelay) {
            case (int) (0):
            case (int) (5): {
                int[] counters = stateCounters;
                Font font = this.font;
                String text = GameConfig.prefix;
                int width = ballSpeed;
                int maxLines = ballCount;
                int left = (Canvas.width - width) / 2;
                int top = energy + Canvas.height;
                int color = textColor;
                int drawn;
                if (text == null) {
                    drawn = 0;
                } else {
                    int baseX = (int) (left + font.offsetX);
                    int lineY = (int) (top + font.offsetY);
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
                                    int shadow = font.shadowColor & ~0;
                                    float fx = x;
                                    float fy = lineY + 1;
                                    font.drawText(fx, fy, shadow, s);
                                    x++;
                                    font.drawText(x, fy, shadow, s);
                                    font.drawText(fx, lineY, color & ~0, s);
                                } else if (style == 6) {
                                    int shadow = font.shadowColor & ~0;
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
                                    font.drawText(fx, fy, color & ~0, s);
                                } else {
                                    font.drawText(x, lineY, color & ~0, s);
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
                counters[0] = drawn;
                break;
            }
            case (int) (1): {


                Image img = imageBank.loadSprite(198,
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
    public final void finishSprite(ObjectData lpOpj) {

        if ((lpOpj.flags & 2) != 0) {
            soundPlayer.play(35, false);
            if ((lpOpj.holdFlags & 0x10) != 0) {
                lpOpj.holdFlags &= ~0x10;
                placeUnit(lpOpj, lpOpj.x, lpOpj.y,
                        lpOpj.direction, lpOpj.itemCount - 1, lpOpj.itemType);

            }
        }
        lpOpj.flags = lpOpj.flags & ~0xa30000 | 0x2000000;

        if ((lpOpj.flags & 4) != 0) {
            lpOpj.anim.pose = 2;
        } else {
            // Gives pose 8 or 9 from the low bit of direction.
            lpOpj.anim.pose = (lpOpj.direction & 0x1) + 8;
        }
        animator.execute(lpOpj.anim, lpOpj);
        if ((lpOpj.flags & 1) != 0) {
            soundPlayer.play(29, false);

            gameState.deathCount++;


            // A wallet item 202 is spent before a life. cwb is the count before spending. Example:
            // lives 0 and cwb 0 gives lives -1, so the game is over and lives is shown as 0.
            int cwb = wallet.getCount(202);


            if (cwb > 0) {


                wallet.addItem(202, -1);

            } else {
                gameState.lives--;

            }
            if (gameState.lives + cwb < 0) {

                gameState.lives = 0;
                soundPlayer.play(4, false, false);
                blinkTimer = 0;
                nextState = 1000;
            } else {
                nextState = 70;
            }

        } else {
            int nRate = randomInt(100);
            // dropTable[0] is compared with randomInt(100), so it reads as a chance out of 100.
            // dropTable[1] is what gets added.
            if (nRate < lpOpj.dropTable[0]) {
                addObject(lpOpj, lpOpj.dropTable[1], lpOpj.x,
                        lpOpj.y);

            }
        }
    }

    /**
     * Steps every path each frame, including finished ones, and copies its position into
     * frameWeights. It returns true only when every path reports done in the same call, and it
     * returns true at once when pathCount is 0.
     */
    public final boolean updateSpawners() {
        boolean rc = false;
        int i;
        int iEndCnt = 0;
        for (i = 0; i < pathCount; i++)

        {
            if (yoshiPaths[i].step()) {
                iEndCnt++;
            }
            frameWeights[i][0] = yoshiPaths[i].x;


            frameWeights[i][1] = yoshiPaths[i].y;


        }
        if (iEndCnt >= pathCount)
            rc = true;

        return rc;
    }

}
