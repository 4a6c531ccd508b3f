package app.render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import net.TextureBank;
import core.ButtonSpec;
import core.Canvas;
import core.Font;
import core.Image;
import core.InputState;

/**
 * Renderer that keeps game state in public fields. Input state, canvas, camera and the object list
 * are static, so every instance shares them.
 */
public final class AppContext implements GLSurfaceView.Renderer {

    public static InputState       keyState      = new InputState();
    public static Canvas           canvas        = new Canvas();
    public static SpriteCache      imageBank;
    public static TileMap          camera;
    public static int              costLimit;
    public static int[]            animIndices;
    public static int              objectCount;
    public static ObjectData[]     objects;
    public static GameStateData    gameState;
    public static ActorState       buttonUp;
    public static ActorState       buttonDown;
    public int                     selectedIndex;
    public int                     gameCounter;
    public int                     ageTicks;
    public int[]                   colorTable;
    public int[]                   frameIndices;
    public float[]                 alphaValues;
    public TextureBank             wallet;
    public Font                    font;
    public int                     actionIndex;
    public int                     state = 1;
    public boolean                 paused = false;
    public boolean                 redrawPending = false;
    public final int               maxSprites;
    public ColorFilter[]           colorFilters;
    public Listener                listener;
    public String                  message;
    public byte                    mode;
    public float[]                 scaleValues;
    public final int[]             palette;
    public int                     lives2;
    public int                     offsetX;
    public int                     pageCount;
    public int                     phaseDelay;
    public int                     barState;
    public int                     colCount;
    public int                     shakeTimer;
    public int                     boardRight;
    public boolean                 dirty;
    public int                     kills;
    public final int[][]           boardTiles;
    public final int[][]           boardFlags;
    public final int[][]           boardStates;
    public float[][]               matrices;
    public boolean                 loaded;
    public int                     itemTotal;
    public boolean                 soundOn;
    public int                     animCol;
    public boolean                 checked;
    public boolean                 bonusPending;
    public boolean                 canScroll;
    public boolean                 locked;
    public boolean                 gameOver;
    public boolean                 dragging;
    public boolean                 blinking;
    public boolean                 waiting;
    public int                     animOffset;
    public final int[]             slotValues;
    public int                     animTimer;
    public int                     rowBase;
    public int                     elapsed;
    public ObjectData[]            activeSprites;
    public int                     animStep;
    public int                     animFrame;
    public int                     blinkTimer;
    public int                     drawOffset;
    public int                     ballLevel;
    public int                     combo;
    public int                     baseDelay;
    public int                     anchorX;
    public int                     anchorY;
    public boolean                 flashing;
    public int                     energy;
    public int                     bulletSpeed;
    public int[]                   activeIndices;
    public int                     activeCount;
    public int[]                   aValues;
    public int[]                   bValues;
    public int                     cursorRow;
    public int                     cursorCol;
    public int                     ballCount;
    public boolean                 animating;
    public ParticleSystem          particles;
    public int                     dragStartY;
    public int[][]                 colorTable2;
    public int                     jumpSteps;
    public int                     bossPhase;
    public int                     clipLimit;
    public ObjectData              avatar;

    /**
     * Applies a hit from the given object to the objects it overlaps inside the given area.
     */
    public final void pushItems(ObjectData actorA, int ax, int ay, int cw, int ch, boolean range, boolean force)
    {
        ObjectData Actor_char;

        // Definition flag 0x100 turns on force whatever the caller passed.
        if ((actorA.definition.flags & 0x100) != 0)
        {
            force = true;
        }
        // Stateflag bit 1 on the attacker selects a sweep over every object. Without it, only the
        // player is tested.
        if ((actorA.stateFlags & 1) != 0)
        {
            boolean heavyHit = false;
            // count runs down while objectCount - count runs up, so objects are visited in order 0
            // to objectCount-1. With objectCount 3 the indices are 0, 1, 2.
            for (int count = objectCount; count > 0; count--)
            {
                Actor_char = objects[objectCount - count];
                if (Actor_char != actorA)
                {
                    int otherFlags = Actor_char.stateFlags;
                    // Targets with any bit of 0x2018058 are skipped. A target with bit 0x40000000
                    // can be hit only by an attacker that also has it.
                    if ((otherFlags & 0x2018058) == 0 && ((actorA.stateFlags & 0x40000000) != 0 || (otherFlags & 0x40000000) == 0))
                    {
                        int top = actorA.y;
                        // The vertical test uses the attacker's hit band (y + hitTop to y +
                        // hitBottom). Only then is the target tested against the given rectangle.
                        if (overlapsVertically(actorA.hitTop + top, top + actorA.hitBottom, Actor_char) && overlapsRect(ax, ay, cw, ch, Actor_char))
                        {
                            int ActorT = Actor_char.stateFlags;
                            // Bit 4 targets are not passed to hitObject. They are marked 0x800000,
                            // stopped, and moved 4 px up. They also move 4 px sideways: left when
                            // the attacker's facing is 0, right otherwise.
                            if ((ActorT & 4) != 0)
                            {
                                Actor_char.stateFlags = ActorT | 0x800000;
                                Actor_char.velocityX = 0;
                                Actor_char.velocityY = 0;
                                if (actorA.facing == 0)
                                {
                                    Actor_char.x -= 4;
                                }
                                else
                                {
                                    Actor_char.x += 4;
                                }
                                Actor_char.y -= 4;
                            }
                            else
                            {
                                if (range)
                                {
                                    // The combo grows only while the previous timer is still
                                    // running. An attacker with 0x40000000 restarts at zero, and
                                    // the count never exceeds 5.
                                    if (actorA.comboTimer > 0)
                                    {
                                        actorA.idleTicks = 0;
                                        actorA.comboCount++;
                                        if ((actorA.stateFlags & 0x40000000) != 0)
                                        {
                                            actorA.comboCount = 0;
                                            actorA.comboTimer = 0;
                                        }
                                        if (actorA.comboCount >= 5)
                                        {
                                            actorA.comboCount = 5;
                                        }
                                    }
                                    // The timer is rearmed on every contact, even when the combo
                                    // did not grow.
                                    actorA.comboTimer = 16;
                                    // Targets already marked 0x800000 get no forced hit. Once
                                    // activeIndices is full, further forced hits are dropped.
                                    if (force && (ActorT & 0x800000) == 0 && activeCount < activeIndices.length)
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
                                            hitObject(actorA, Actor_char, 0, true);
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
                                        if (actorA.comboTimer > 0)
                                        {
                                            actorA.idleTicks = 0;
                                            actorA.comboCount++;
                                            if ((actorA.stateFlags & 0x40000000) != 0)
                                            {
                                                actorA.comboCount = 0;
                                                actorA.comboTimer = 0;
                                            }
                                            if (actorA.comboCount >= 5)
                                            {
                                                actorA.comboCount = 5;
                                            }
                                            heavyHit = true;
                                        }
                                        actorA.comboTimer = 18;
                                    }
                                    Actor_char = objects[index];
                                    // A forced hit turns the target toward the attacker: facing 1
                                    // when the attacker is to its right. Targets with 0x100 keep
                                    // their facing and hurtTimer.
                                    if (force && (Actor_char.stateFlags & 0x100) == 0)
                                    {
                                        if (actorA.x > Actor_char.x)
                                        {
                                            Actor_char.facing = 1;
                                        }
                                        else
                                        {
                                            Actor_char.facing = 0;
                                        }
                                        Actor_char.hurtTimer = 22;
                                    }
                                    // Without range every contact calls hitObject, with no
                                    // once-per-sweep list.
                                    hitObject(actorA, Actor_char, 0, true);
                                }
                                else
                                {
                                    actorA.comboCount = 0;
                                    actorA.comboTimer = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            Actor_char = gameState.player;
            // The player is immune while any stateFlags bit of 0x40010000 is set, or statusFlags
            // bit 4 is set.
            if ((Actor_char.stateFlags & 0x40010000) == 0 && (Actor_char.statusFlags & 4) == 0)
            {
                int top = actorA.y;
                if (overlapsVertically(actorA.hitTop + top, top + actorA.hitBottom, Actor_char) && overlapsRect(ax, ay, cw, ch, Actor_char))
                {
                    // A first attack-frame byte of 2 or 3 makes a multi-hit: hurtTimer is set only
                    // on every (f0+1)th contact. With f0 = 2, contacts 1 and 2 only count, contact
                    // 3 hurts and resets the count to 0.
                    byte f0 = actorA.attackFrames[actorA.attackIndex][0];
                    if (f0 > 1 && f0 < 4)
                    {
                        actorA.idleTicks = 0;
                        if (++actorA.comboCount > f0)
                        {
                            if ((Actor_char.stateFlags & 0x100) == 0)
                            {
                                Actor_char.hurtTimer = 22;
                            }
                            actorA.comboCount = 0;
                        }
                    }
                    actorA.comboTimer = 6;
                    // extraFlags bit 0x4000000 on the player blocks the forced hurtTimer.
                    if ((Actor_char.extraFlags & 0x4000000) == 0 && force && (Actor_char.stateFlags & 0x100) == 0)
                    {
                        Actor_char.hurtTimer = 22;
                    }
                    hitObject(actorA, Actor_char, 0, true);
                }
            }
        }
    }

    public final void drawScreen2() {
        int level = this.ballLevel;
        // Level 40 draws the main screen instead of this overlay.
        if (level == 40) {
            drawMainScreen();
            return;
        }
        if (level <= 20) {
            refreshMenu();
        }
        Canvas g = canvas;
        // The whole screen is dimmed with black at alpha 200 before the overlay images are drawn.
        g.setAlpha(200);
        g.fillRect(0, 0, Canvas.width, Canvas.height, Canvas.rgb(0, 0, 0));
        g.flags = 0;

        Image image = SpriteCache.loadSprite(2293, true);
        g.drawImage(image, (Canvas.width - image.getWidth()) / 2, (Canvas.height - image.getHeight()) / 2);
        image = SpriteCache.loadSprite(36, true);
        g.drawImage(image, (Canvas.width - image.getWidth()) / 2, 48);
        setNumberStyle(255, 32);
        drawNumber(341, 35, getScore(), 11, 2);
        drawNumberIcon(348, 36);
        // The three entries sit in a column 209 px wide, centred, at y = 84, 151 and 218 (67 px
        // apart).
        int x = (Canvas.width - 209) / 2;
        for (int i = 0; i < 3; i++) {
            image = SpriteCache.loadSprite(i + 37, true);
            // Entry i is enlarged to 1.1 while key i + 10 is pressed. Flags are cleared after each
            // draw.
            if (keyState.isPressed(i + 10)) {
                canvas.setScale(1.1F, 1.1F);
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
     * level indexes every board table, so it must be a valid row in all of them. The row length
     * sets the number of entries.
     */
    public final void loadLevel(int level) {
        itemTotal = 0;
        soundOn = false;
        dirty = true;
        loaded = false;
        lives2 = level;
        int n = boardTiles[level].length;
        colorTable = null;
        frameIndices = null;
        alphaValues = null;
        colorTable = new int[n];
        frameIndices = new int[n];
        alphaValues = new float[n];
        // i and tableIdx always move together, and itemTotal ends equal to n because it starts at
        // zero.
        int i = 0;
        int tableIdx = 0;
        while (i < n) {
            colorTable[tableIdx] = boardTiles[lives2][i];
            alphaValues[tableIdx] = matrices[lives2][i];
            frameIndices[tableIdx] = 0;
            int count;
            int stateValue = boardStates[lives2][i];
            // For flag-1 entries, a positive wallet count selects frame 1 first. The special ids
            // below can only set frame 1, never clear it.
            if (boardFlags[lives2][i] == 1) {
                count = wallet.getCount(stateValue);
                if (count > 0) {
                    frameIndices[tableIdx] = 1;
                }
                if (stateValue == 302) {
                    count = wallet.getCount(301);
                    if (count <= 0) {
                        frameIndices[tableIdx] = 1;
                    }
                } else if (stateValue == 204) {
                    if (gameState.powerLevel >= 8) {
                        frameIndices[tableIdx] = 1;
                    }
                } else {
                    if (stateValue == 205) {
                        if (gameState.guardLevel >= 8) {
                            frameIndices[tableIdx] = 1;
                        }
                    } else {
                        if (stateValue == 208) {
                            if (gameState.stockCount >= costLimit) {
                                frameIndices[tableIdx] = 1;
                            }
                        }
                    }
                }
            } else {
                // 0xc9 is 201, so carried plus the wallet count of the same id is compared against
                // 999.
                if (stateValue == 0xc9) {
                    count = gameState.carried;
                    count += wallet.getCount(201);
                    if (count >= 999) {
                        frameIndices[tableIdx] = 1;
                    }
                } else {
                    if (stateValue == 0xca) {
                        count = wallet.getCount(stateValue);
                        if (count >= 99) {
                            frameIndices[tableIdx] = 1;
                        }
                    } else if (stateValue == 0xcb) {
                        if (gameState.stockCount >= costLimit) {
                            frameIndices[tableIdx] = 1;
                        }
                    } else if (stateValue == 0xce) {
                        count = wallet.getCount(stateValue);
                        if (count > 0) {
                            frameIndices[tableIdx] = 1;
                        }
                    } else if (stateValue == 0xcf) {
                        ObjectData player = gameState.player;
                        // A null player leaves frame 0 unless the check short-circuits first.
                        // Either the player flag or a positive count of 211 selects frame 1.
                        if (player != null && ((player.extraFlags & 0x1000000) != 0 || wallet.getCount(211) > 0)) {
                            frameIndices[tableIdx] = 1;
                        }
                    }
                }
            }
            i++;
            itemTotal++;
            tableIdx++;
        }
        offsetX = 0;
        // pageCount is itemTotal / 3 rounded up. For example, 7 entries give 3 pages.
        i = itemTotal / 3;
        pageCount = i;
        if (itemTotal % 3 > 0) {
            pageCount = i + 1;
        }

        kills = 0;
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
            gameOver = false;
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
            dirty = true;
            soundOn = false;
            loaded = true;
        }
    }

    public final void drawParticles() {
        if (particles.count <= 0) {
            return;
        }
        // Scroll is negated to turn world positions into screen positions.
        int scrollX2 = -camera.scrollX;
        int scrollY2 = -camera.scrollY;
        Image image = SpriteCache.loadSprite(26, true);
        for (int i = 0; i < particles.count; i++) {
            ParticleSystem.Particle p = particles.particles[i];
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
                int var8 = frame * 24;
                canvas.drawRegion(image, 0, var8, 24, 24, p.x + scrollX2, p.y + scrollY2);
            }
        }
    }

    /**
     * Removes the sprite of each non-null entry. The array itself is left unchanged.
     */
    public final void prepareLevel() {
        for (int i = 0; i < this.activeSprites.length; i++) {
            ObjectData s = activeSprites[i];
            if (s != null)
                removeSprite(s.spriteId);
        }
    }

    public final void drawTrail() {
        // Nothing is drawn unless animating is set and jumpSteps is positive.
        if (!animating)
            return;
        if (jumpSteps <= 0)
            return;
        int bx = bossPhase - camera.scrollX;
        // The anchor and the trail points share the same 127 px upward shift, so they stay
        // aligned.
        int by = clipLimit - camera.scrollY - 127;
        Image involveImg = SpriteCache.loadSprite(0x136, true);
        int nameX = 9;
        int nameY = 105;
        canvas.drawImage(involveImg, bx - nameX, by + nameY);
        int heroX = 73;
        int heroY = 166;
        drawActor(buttonDown, bx + heroX, by + heroY, 0);
        int scrollX = camera.scrollX;
        int scrollY = camera.scrollY + 127;
        int i;
        int x1;
        int y1;
        // Segments are drawn from the newest point down to index 1. Each is rotated toward the
        // point before it, and the pivot sits 10 px into the 21 px image.
        for (i = this.jumpSteps - 1; i > 0; i--) {
            x1 = this.colorTable2[i][0];
            y1 = this.colorTable2[i][1];
            long angle = angleDegrees(x1, y1, this.colorTable2[i - 1][0], this.colorTable2[i - 1][1]);
            int bx2 = this.colorTable2[i][0] - scrollX;
            int by2 = this.colorTable2[i][1] - scrollY;
            int nameX2 = 10;
            nameX2 = bx2 - nameX2;
            int nameY2 = 10;
            int nameY3 = by2 - nameY2;
            Image ballImg = SpriteCache.loadSprite(0x133, true);
            Canvas g4 = canvas;
            g4.rotation = angle;
            g4.pivotX = nameX2 + 10;
            g4.pivotY = nameY3 + 10;
            g4.flags |= 0x100000;
            g4.flags |= 0x00004000;
            g4.drawRotated(ballImg, 0, 21, 21, nameX2, nameY3, 0x00000000);
            // Clearing all flags here also drops any flags set before the loop.
            g4.flags = 0;
        }
        // With dragStartY 0, point 0 is drawn as the buttonUp actor, 21 px lower.
        if (this.dragStartY == 0) {
            int bx2 = this.colorTable2[0][0] - scrollX;
            int by2 = this.colorTable2[0][1] - scrollY;
            int nameX2 = 0;
            int nameY2 = 21;
            drawActor(buttonUp, bx2 + nameX2, by2 + nameY2, 0);
            return;
        }
        // This reads point 1 even when jumpSteps is 1, so colorTable2 needs at least two rows.
        x1 = this.colorTable2[1][0];
        y1 = this.colorTable2[1][1];
        int x2 = this.colorTable2[0][0];
        int y2 = this.colorTable2[0][1];
        long angle = angleDegrees(x1, y1, x2, y2);
        int imageId;
        // Bit 1 wins over bit 2. After the 0x100 offset the ids are 0x135, 0x134 or 0x164.
        if ((this.dragStartY & 0x1) != 0) {
            imageId = 0x35;
        } else if ((this.dragStartY & 0x2) != 0) {
            imageId = 0x34;
        } else {
            imageId = 0x64;
        }
        imageId += 0x100;
        Image bulletImg = SpriteCache.loadSprite(imageId, true);
        int imgW = bulletImg.getWidth();
        int imgH = bulletImg.getHeight();
        // The image is centred on point 0.
        int bx1 = (this.colorTable2[0][0] - imgW / 2) - scrollX;
        int by1 = (this.colorTable2[0][1] - imgH / 2) - scrollY;
        // Avatar flag 0x800000 tints only this final image, because flags are cleared after the
        // draw.
        if ((avatar.stateFlags & 0x800000) != 0) {
            Canvas g2 = canvas;
            int i1 = g2.flags;
            g2.tintColor = 0xfffafafa;
            g2.flags = i1 | 0x00000010 | 0x00000020;
        }
        Canvas g3 = canvas;
        g3.rotation = angle;
        g3.flags |= 0x100000;
        g3.drawRotated(bulletImg, 0, imgW, imgH, bx1, by1, 0x00000000);
        g3.flags = 0;
    }

    public final void resetState2() {
        gameState.totalPoints = 0;
        gameState.roundPoints = 0;
        gameState.bonusPoints = 0;
        gameState.penaltyPoints = 0;
        gameState.elapsedTicks = 0;
        gameState.tags[3] = 0;
        gameState.tags[2] = 0;
        gameState.tags[1] = 0;
        gameState.tags[0] = 0;
        gameState.streak = 0;
        // The slot counters are reset only after loadStage(1), so the start items always begin at
        // slot 0.
        resetRound();
        releaseSprites();
        clearSprites();
        clearBoard();
        prepareLevel();
        loadStage(1);
        gameState.slotCount = 0;
        gameState.selectedSlot = -1;
        gameState.highlightSlot = -1;
        // Start items 10 to 14 take consecutive slots in this order. A zero or negative entry is
        // skipped and later items move up. If only 10 and 12 are set, they land in slots 0 and 1.
        int ent = GameConfig.startItems[10];
        if (ent > 0) {
            gameState.table[0][0] = ent;
            gameState.table[0][1] = 0x00100001;
            applyItemEffect(ent);
            // mainSlot takes slotCount before the increment.
            byte var10003 = (byte) (gameState.mainSlot = gameState.slotCount);
            gameState.mainItem = ent;
            gameState.slotCount = (byte) (var10003 + 1);
        }

        ent = GameConfig.startItems[11];
        if (ent > 0) {
            gameState.table[gameState.slotCount][0] = ent;
            gameState.table[gameState.slotCount][1] = 0x01000008;
            applyItemEffect(ent);
            byte var4 = (byte) (gameState.slots[0] = gameState.slotCount);
            gameState.limits[0] = ent;
            gameState.slotCount = (byte) (var4 + 1);
        }

        ent = GameConfig.startItems[12];
        if (ent > 0) {
            gameState.table[gameState.slotCount][0] = ent;
            gameState.table[gameState.slotCount][1] = 0x01000008;
            applyItemEffect(ent);
            byte var5 = (byte) (gameState.slots[1] = gameState.slotCount);
            gameState.limits[1] = ent;
            gameState.slotCount = (byte) (var5 + 1);
        }

        // Items 13 and 14 are stored without applyItemEffect.
        ent = GameConfig.startItems[13];
        if (ent > 0) {
            byte slot = gameState.slotCount;
            gameState.table[slot][0] = ent;
            gameState.table[slot][1] |= 0x00200002;
            gameState.extraSlots[0] = slot;
            gameState.extraItems[0] = ent;
            gameState.slotCount = (byte) (slot + 1);
        }

        ent = GameConfig.startItems[14];
        if (ent > 0) {
            byte slot = gameState.slotCount;
            gameState.table[slot][0] = ent;
            gameState.table[slot][1] = 0x00200002;
            gameState.extraSlots[1] = slot;
            gameState.extraItems[1] = ent;
            gameState.slotCount = (byte) (slot + 1);
        }

        gameState.cursor = 0;
    }

}
