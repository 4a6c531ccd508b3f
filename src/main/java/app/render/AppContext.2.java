package app.render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;

import com.wagame.SpExSangoSPLite.SpExSangoSP;

import core.ButtonSpec;
import core.Canvas;
import core.Image;
import core.Font;
import core.InputState;
import core.SoundPlayer;
import net.TextureBank;

public final class AppContext implements GLSurfaceView.Renderer {
    public static GameConfig gameData;
    public static int cameraLeft;
    public static int cameraRight;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static InputState keyState = new InputState();
    public static Canvas canvas = new Canvas();
    public static SpriteCache imageBank;
    public static ScriptPlayer animator;
    public static TileMap camera;
    public static int[] stateCounters;
    public static byte[] bitFlags;
    public static int[] scores;
    public static GameStateData gameState;
    public static int effectCount2;
    public static Effect[] effects;
    public static final int colorDark;
    public static int fontSize;
    public static int menuIndex;
    public int player;
    public int selectedIndex2;
    public int curY;
    public int[] colorTable;
    public int[] frameIndices;
    public float[] alphaValues;
    public TextureBank wallet;
    public Font camera2;
    public Font backImage;
    public SpExSangoSP sdk;
    public int anchor;
    public int state = 1;
    public boolean paused2 = false;
    public boolean dirty2 = false;
    public final int maxSprites;
    public ColorFilter[] colorFilters;
    public Listener listener;
    public String title;
    public byte mode;
    public int scrollX;
    public int scrollY;
    public boolean dirty3;
    public int cursorX3;
    public int cursorY2;
    public float[] matrix;
    public final int[] palette;
    public int lives2;
    public int stage;
    public int offsetX;
    public int pageCount;
    public int anchorOffset;
    public int anchorX;
    public int anchorY;
    public int baseDelay;
    public int boardRight;
    public int elapsed;
    public boolean fired;
    public boolean dirty;
    public float zoom;
    public float alpha2;
    public int[] cellIndices;
    public int kills;
    public final int[][] boardTiles;
    public final int[][] boardFlags;
    public int[] spawnTable;
    public final int[][] boardStates;
    public float[][] matrices;
    public boolean loaded;
    public final int[] slotIds;
    public int bonusScore;
    public int lives;
    public boolean initialFrame;
    public int frameDelay;
    public int soundEndDelay;
    public boolean soundOn;
    public boolean canScroll;
    public boolean flagC;
    public boolean checked;
    public boolean animating2;
    public boolean blinking;
    public boolean debugMode;
    public boolean gameOver;
    public boolean dragging;
    public Slot[] sprites;
    public int activeSprite;
    public ObjectData focusSprite;
    public int bestScore;
    public int focusZ;
    public int hitBase;
    public ObjectData[] activeSprites;
    public final int ballSize;
    public int anchorX2;
    public int blinkTimer;
    public int ballSpeed;
    public int ballDelay;
    public int energy;
    public int ballCount;
    public int ballLevel;
    public int ammo2;
    public int actionParam;
    public GameStateData[] slots;
    public boolean bonusLocked;
    public int phase;
    public final int[] eventQueue;
    public int cursorRow;
    public final int[][] curveA;
    public final int[][] curveB;
    public boolean curveReady;
    public int[] activeIndices;
    public int activeCount;
    public int[] aValues;
    public int fValue;
    public int aiTicks;
    public int hitCount;
    public int comboTimer;
    public int chainTimer;
    public int pageIndex3;
    public boolean gameOver2;
    public float fadeAlpha;
    public int[] angles;
    public int[] cloudSpeed;
    public int laneOffset;
    public boolean allowAll;
    public int introTimer;
    public int selectedIndex;
    public int[] choiceIndex;
    public int[] pageIndex;
    public int[] itemCounts;
    public int pendingAction;
    public int jumpC;
    public int bonusTimer;
    public int bounceCount;
    public int jumpSteps;

    /**
     * Rebuilds the running state from save slot 0 when fresh is false, or from a reset when it is
     * true, then clears the combo counters and re-adds the result buttons. gameOver2 equals fresh
     * only while the load or reset calls run, and it is always false on return.
     */
    public final void reloadState(boolean fresh) {
        setPaused(false);

        InputState rr = SpriteCache.pakReader;

        blinking = true;

        gameOver2 = fresh;

        gameState.statn0 = 0;

        if (!fresh) {
            loadGame();

            GameStateData s = slots[0];
            // The attribute copy after loadStage(0) dereferences statK0, so loadStage must leave a
            // non-null object there. Setting it to null here drops the reference from the previous
            // session.
            gameState.statK0 = null;
            gameState.statp = s.statp;
            gameState.stato = s.stato;
            gameState.statF = s.statF;
            gameState.statG = s.statG;
            gameState.statH = s.statH;
            gameState.statJ = s.statJ;
            gameState.statK = s.statK;
            gameState.statL = s.statL;
            gameState.statM = s.statM;
            gameState.statN = s.statN;
            gameState.statO = s.statO;
            gameState.statP = s.statP;
            gameState.statQ = s.statQ;
            gameState.statR = s.statR;
            gameState.statT = s.statT;
            gameState.statU = s.statU;
            gameState.statV = s.statV;
            gameState.statq = s.statq;
            gameState.stats = s.stats;
            gameState.statW = s.statW;
            gameState.statY = s.statY;
            gameState.statZ = s.statZ;
            gameState.statA_low0 = s.statA_low0;
            gameState.statb0 = s.statb0;
            gameState.statC = s.statC;
            gameState.statd0 = s.statd0;
            gameState.diffe0 = s.diffe0;
            gameState.difff0 = s.difff0;
            gameState.diffg0 = s.diffg0;
            gameState.stath0 = s.stath0;
            gameState.stati0 = s.stati0;
            gameState.statj0 = s.statj0;
            gameState.statk0 = s.statk0;

            // The table is copied cell by cell, so s.table needs at least 99 rows of 4 entries,
            // and gameState.table keeps its own rows.
            for (int i = 0; i < 99; i++) {
                for (int j = 0; j < 4; j++) {
                    gameState.table[i][j] = s.table[i][j];
                }
            }

            gameState.statb = s.statb;
            gameState.diffe = s.diffe;
            gameState.stati = s.stati;

            // Only the first 8 entries of each of these arrays are restored.
            for (int i = 0; i < 8; i++) {
                gameState.slots[i] = s.slots[i];
                gameState.limits[i] = s.limits[i];
            }

            for (int i = 0; i < 8; i++) {
                gameState.timers[i] = s.timers[i];
                gameState.ranges[i] = s.ranges[i];
            }

            gameState.statc = s.statc;
            gameState.statd = s.statd;
            gameState.stath = s.stath;
            gameState.statl = s.statl;
            gameState.statB = s.statB;

            // The loop bounds come from the destination arrays, so s.tags and s.buffer must be at
            // least as long as gameState.tags and bitFlags.
            for (int i = 0; i < gameState.tags.length; i++) {
                gameState.tags[i] = s.tags[i];
            }
            for (int i = 0; i < bitFlags.length; i++) {
                bitFlags[i] = s.buffer[i];
            }

            releaseSprites();
            loadStage(0);

            GameStateData gs = gameState;
            ObjectData mc = gs.statK0;
            mc.attrC = gs.statL;
            mc.attrB = gs.statK;
            mc.attrD = gs.statM;
            mc.attrE = gs.statN;
            mc.attrw = gs.statO;
            mc.attrg = gs.statd0;
            mc.attrF = gs.statP;
            mc.attrG = gs.statQ;
            mc.attrL = gs.statR;
            mc.attrM = gs.statS;
            mc.attrN = gs.statT;
            mc.attrO = gs.statU;
            mc.attrP = gs.statV;
            mc.attrf = gs.statW;

            // Bit 0x10 of statd0, restored above and also copied into attrg, re-applies item use 2
            // through toggleItemUse.
            if ((gs.statd0 & 0x10) != 0) {
                toggleItemUse(gameState.statK0, 2);
            }
        }

        if (fresh) {
            resetState2();
            bonusLocked = true;
            // Slot 0 is overwritten with the reset state, so a later non-fresh reload starts from
            // it.
            saveSlot(0);
        }

        // This runs on both paths. The mask 0xdfffffe clears bit 0, bit 25 and bits 28 to 31 of
        // attrf and keeps every other bit.
        gameState.statK0.attrf &= 0xdfffffe;
        gameOver2 = false;

        hitCount = 0;
        comboTimer = 0;
        chainTimer = 0;
        pageIndex3 = 0;
        animating2 = false;

        addResultButtons();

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
     * list are then not checked. A press only plays sound 30. pageIndex3 holds the list index of
     * the last key seen, from 0 to 5.
     */
    public final boolean handleArrowKeys() {
        final int[] keyCodes = {7, 8, 9, 10, 11, 13};

        boolean hit = false;
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyState.isPressed(keyCodes[i])) {
                pageIndex3 = i;
                soundPlayer.play(30, false);
            }
            if (keyState.released(keyCodes[i])) {
                pageIndex3 = i;
                soundPlayer.play(31, false);
                hit = true;
                break;
            }
        }

        return hit;
    }

    /**
     * Draws an actor at screen position (i, i2). Ids 768..999 come from the 1.obj cache. Every
     * other id first draws the slot sprites attached to the actor and then its child. After that,
     * ids 1001..2047 go to BinderHelper.dispatch, and the rest, including 1000, go to
     * SpriteCache.loadSprite.
     */
    public final void drawActor(ActorState actor, int i, int i2, int flags) {
        if (actor == null) {
            return;
        }

        int ptrA00 = actor.drawFlags;

        // Images 768..999 are read straight from 1.obj and cached at slot + 3500.
        if (actor.imageId >= 768 && actor.imageId < 1000) {
            Image m3 = null;
            InputState rr = SpriteCache.pakReader;

            int x = actor.imageId - 768;
            // x runs from 0 to 231. Id 768 gives 0 and draws nothing.
            if (x > 0) {
                m3 = SpriteCache.spriteSlots[x + 3500];
                if (m3 == null) {
                    if (SpriteCache.bufferA == null) {
                        SpriteCache.bufferA = SpriteCache.pakReader.loadFile("1.obj");
                    }

                    int size = 0;
                    // The file starts with a table of 4-byte offsets indexed by x. A value of -1
                    // marks an absent image and leaves the cache slot null, so the lookup repeats
                    // on every later draw.
                    int y = InputState.readInt(x * 4, SpriteCache.bufferA);
                    if (y == -1) {
                        SpriteCache.spriteSlots[x] = null;
                    } else {
                        // Offsets count from byte 1024, and each image is preceded by its 4-byte
                        // size. A table value of 200 reads the size at 1224 and the data from
                        // 1228.
                        y += 1024;

                        size = InputState.readInt(y, SpriteCache.bufferA);

                        SpriteCache.spriteSlots[x + 3500] = new Image(SpriteCache.bufferA, y + 4, size, false);
                    }
                    m3 = SpriteCache.spriteSlots[x + 3500];
                }
            }
            if (curveReady) {
                canvas.setColor(0xff, 150, 150, 150);
            }

            if (m3 != null) {
                canvas.drawRegion(m3, 0, 0, m3.getWidth(), m3.getHeight(), i + actor.offsetX, i2 + actor.offsetY, actor.drawFlags);
            }

            // This clears every canvas flag, not only the colour set above.
            if (curveReady) {
                canvas.flags = 0;
            }
        } else {
            TileMap r = camera;

            int renderV = -r.scrollX;
            int renderW = -r.scrollY;
            Slot spriteX;
            ActorState spriteY;

            // All 128 slots are scanned, so sprites must hold at least 128 entries. Attached
            // sprites are drawn before the actor itself. Their position is the world position
            // minus the camera scroll, not an offset from (i, i2).
            for (int startIndex = 128 - 1; startIndex >= 0; --startIndex) {
                spriteX = sprites[startIndex];

                if (spriteX == null || spriteX.primary != actor) {
                    continue;
                }

                int x = spriteX.timer + renderV;
                int y = spriteX.count + renderW;

                spriteY = spriteX.secondary;
                spriteY.state = 0;

                if ((spriteX.flags & 1) != 0) {
                    // The tint follows the slot index. Index 0 gives alpha 200 and 120 for the
                    // other two channels. Index 3 gives 230 and 60. Index 6 gives 255 (clamped
                    // from 260) and 10 (clamped from 0). The index must also be valid for
                    // colorFilters.
                    int alpha = 200 + (spriteX.index * 10);
                    if (alpha > 255) {
                        alpha = 255;
                    }

                    int g = 120 - spriteX.index * 20;
                    if (g <= 0) {
                        g = 10;
                    }

                    int b = 120 - spriteX.index * 20;
                    if (b <= 0) {
                        b = 10;
                    }

                    // Bit 0x10 is set only around this one nested draw and is cleared afterwards,
                    // so the tint does not carry onto later draws.
                    canvas.flags |= 0x10;
                    canvas.tintColor = alpha << 24 | g << 16 | b << 8 | 0xff;
                    ColorFilter filter = colorFilters[spriteX.index];

                    drawActor(spriteY, x, y, 0);

                    canvas.flags &= ~0x10;
                } else {
                    drawActor(spriteY, x, y, 0);
                }
            }

            if (actor.child != null) {
                drawActor(actor.child, actor.child.childX + i, i2 + actor.child.childY, flags);
            }

            if (actor.imageId > 1000 && actor.imageId < 2048) {
                // The dispatch index is flags * 3 + (imageId - 1000). For example, flags 1 with id
                // 1005 gives 8.
                BinderHelper.dispatch(i2, actor.offsetY, imageBank, flags * 3 + (actor.imageId - 1000), actor.frameIndex, i + actor.offsetX, ptrA00);
            } else {
                int drawFlags = actor.drawFlags;
                // The scale and transform flags are OR-ed into the canvas and are not cleared in
                // this method. pivotMode 1 also sets 0x4000 and pivots on the actor's screen
                // position.
                if ((drawFlags & 0x100000) != 0) {
                    if (actor.pivotMode == 1) {
                        canvas.rotation = actor.scale;
                        canvas.pivotX = actor.offsetX + i;
                        canvas.pivotY = i2 + actor.offsetY;
                        canvas.flags |= 0x100000 | 0x4000;
                    } else {
                        canvas.rotation = actor.scale;
                        canvas.flags |= 0x100000;
                    }
                }

                if ((drawFlags & 0x1000) != 0) {
                    if (actor.pivotMode == 1) {
                        canvas.setScale(actor.transformX, actor.transformY, actor.offsetX + i, i2 + actor.offsetY);
                    } else {
                        canvas.scale(actor.transformX, actor.transformY);
                    }
                }

                // Any bit within 0xf0 turns on tinting with the actor's own colour.
                if ((actor.drawFlags & 0xf0) != 0) {
                    canvas.flags |= 0x10;
                    canvas.tintColor = actor.tintColor;
                }

                int txr_id = (actor.imageId);
                short subImg_id = (actor.frameIndex);
                short sub2_id = (actor.frameFlags);
                short sub3_id = (actor.height);
                int x;
                int y;
                x = actor.offsetX + i;
                y = i2 + actor.offsetY;

                Image m3 = SpriteCache.loadSprite(txr_id, true);
                SpriteCache.painter.drawTile(m3, subImg_id, sub2_id, sub3_id, x, y, ptrA00);

            }

            {
                // A pending sound plays only while i lies within cameraLeft..cameraRight
                // inclusive. It is then zeroed so it plays once, and an off-screen actor keeps it
                // until it is drawn on screen.
                if (i >= cameraLeft && i <= cameraRight) {
                    if (actor.soundId > 0) {
                        soundPlayer.play(actor.soundId, false);
                        actor.soundId = 0;
                    }
                }
            }
        }
    }

    public final void resetBoard() {
        bonusScore = 0;
        setPaused(false);

        stage = 0;
        offsetX = 0;

        listener.sendEmptyMessage(8);

        // matrices[0] needs at least 4 entries and matrices[2] at least 8.
        for (int i = 0; i < 4; i++) {
            matrices[0][i] = 0;
        }

        matrices[1][0] = 100000;
        matrices[1][1] = 100000;

        matrices[2][0] = 50000;
        matrices[2][1] = 250000;
        matrices[2][2] = 500000;
        matrices[2][3] = 300000;
        matrices[2][4] = 400000;
        matrices[2][5] = 300000;
        matrices[2][6] = 250000;
        matrices[2][7] = 800000;

        {
            // Preloads sprite ids 316 to 329 before the level loads.
            for (int i = 60; i <= 73; i++) {
                SpriteCache.load(i + 256);
            }
        }

        loadLevel(0);
        listener.sendEmptyMessage(11);

        kills = 0;
        alpha2 = 1;
        zoom = 1;

        boardRight = 0;

        baseDelay = 0;
        anchorX = 0;

        dirty = true;
        canScroll = false;
    }

    /**
     * Key 7 selects action 0 and key 8 selects action 1. If both are down, 8 wins because it is
     * checked last. fadeAlpha is 1.2 on press and returns to 1 on release, and only a release
     * returns true.
     */
    public final boolean handleDpadInput() {
        if (keyState.held(7)) {
            pendingAction = 0;
        }

        if (keyState.held(8)) {
            pendingAction = 1;
        }

        if (keyState.isPressed(7) || keyState.justPressed(8)) {
            soundPlayer.play(30, false);
            fadeAlpha = 1.2f;
        }

        if (keyState.released(7) || keyState.justReleased(8)) {
            fadeAlpha = 1;
            soundPlayer.play(31, false);
            return true;
        } else {
            return false;
        }
    }

    public final void initHud() {
        ballDelay = 10;
        energy = 0;
        stateCounters[1] = 0;
        stateCounters[0] = 0;

        soundPlayer.play(6, true, false);

        camera2.style = 3;

        camera2.shadowColor = colorDark;

        // A screen width of 480 gives 460.
        ballSpeed = Canvas.width - 20;
        ballCount = GameConfig.countSegments(GameConfig.prefix);


        addTouchRegions();
    }

    public final void drawEffects(int scrollX, int scrollY) {
        Effect fx;

        Effect[] fxAry = effects;

        TileMap r = camera;

        int x = (scrollX) - r.scrollX;
        int y = scrollY - r.scrollY;
        int x_b = 0;
        int x_c = 0;
        int z = 0;

        ActorState sub2;

        // The walk goes from the last index down. An effect spawned during the walk lands at
        // effectCount2 - 1, above the current index, so it is first drawn on the next pass. The
        // offset writes after spawnEffect rely on that slot.
        for (int startIndex = effectCount2 - 1; startIndex >= 0; --startIndex) {
            fx = fxAry[startIndex];
            if (fx == null) {
                continue;
            }

            {
                // Bit 1 ties the effect to its target. With bit 0x10000 set, the number is drawn
                // above the top of the target's sprite and nothing else runs. A null target draws
                // the number at (0, 0).
                if ((fx.flags & 1) != 0) {
                    if ((fx.flags & 0x10000) != 0) {
                        ObjectData m = fx.target;
                        x_b = 0;
                        x_c = 0;
                        if (m != null) {
                            x_b = x + m.attrs;
                            x_b += fx.textOffsetX;

                            x_c = y + ((m.attrt - m.sprite.height));
                            x_c += fx.textOffsetY;
                        }
                        drawNumberCentered(x_b, x_c, fx.value, 5, 8);

                        continue;
                    }

                    ObjectData est = fx.target;
                    if (est != null) {
                        // The tracked position is stored back, so fx.x and fx.y follow the target
                        // every frame.
                        fx.x = est.attrs + fx.offsetX;
                        fx.y = est.attrt + fx.offsetY;
                    }
                }

                // Screen-space effects ignore the camera scroll.
                if ((fx.flags & 0x1000) != 0) {
                    x_b = fx.x;
                    x_c = fx.y;
                } else {
                    x_b = x + (fx.x);
                    x_c = y + (fx.y);
                }

                if ((fx.flags & 0x10000) != 0) {
                    drawNumberCentered(x_b, x_c, fx.value, 5, 8);
                } else {
                    ActorState s = fx.actor;

                    // Script progress is kept in the effect as bytes and passes through the shared
                    // scratchActor. It is written back only when state bit 2 is set, and values
                    // outside the byte range are truncated.
                    ScriptPlayer.scratchActor.attrR = (short) (fx.scriptFrame);
                    ScriptPlayer.scratchActor.attrS = (short) (fx.scriptTime);
                    ScriptPlayer.scratchActor.attrT = (short) (fx.scriptLoop);
                    ScriptPlayer.scratchActor.attrU = (short) (fx.scriptMark);

                    ScriptPlayer.execute(s, ScriptPlayer.scratchActor);

                    if ((s.state & 2) != 0) {
                        fx.scriptFrame = (byte) ScriptPlayer.scratchActor.attrR;
                        fx.scriptTime = (byte) ScriptPlayer.scratchActor.attrS;
                        fx.scriptLoop = (byte) ScriptPlayer.scratchActor.attrT;
                        fx.scriptMark = (byte) ScriptPlayer.scratchActor.attrU;
                    }

                    if ((fx.actor.state & 0x1800) != 0) {
                        queueCopy(fx.actor, fx.x, fx.y);
                    }

                    // Bit 0x10 is consumed once: it is cleared, then effect 147 is spawned with
                    // offset (8, 2).
                    if ((fx.actor.state & 0x10) != 0) {
                        fx.actor.state &= ~0x10;
                        spawnEffect(null, 147, 0, 0, fx.x, fx.y);
                        effects[effectCount2 - 1].offsetX = 8;
                        effects[effectCount2 - 1].offsetY = 2;
                    }
                    if ((fx.flags & 0x200) != 0) {
                        if (Canvas.effectsEnabled) {
                            // The shadow scale depends on the distance from baseY, capped at 40. A
                            // distance of 0 gives 1.0, 20 gives 0.8, and 40 or more gives 0.6. The
                            // shadow is drawn 30 px above baseY.
                            float Y = Math.abs(fx.baseY - fx.y);

                            Y = Y > 40 ? 40 : Y;
                            Y = (100 - Y) / 100;

                            drawSprite(fx.actor, (fx.x) + x, (fx.baseY) + y - 30, Y, 0);
                        }
                    }

                    if ((fx.flags & 0x4000) != 0) {
                        if ((fx.actor.state & 1) != 0) {
                            fx.counter = -1;
                        }

                        drawActor(fx.actor, x_b, x_c, 0);
                    } else if ((fx.flags & 8) != 0) {
                        // This draws a strip of length - counter + 1 segments with animState 2 or
                        // 3 (the low bit is kept), spaced offsetX >> 3 apart. animState is then
                        // restored and an end piece is drawn. For example, length 5, counter 2 and
                        // offsetX 64 give four segments 8 px apart and the end piece 32 px along.
                        sub2 = fx.actor;
                        z = sub2.animState;
                        sub2.animState = 2 + (z & 1);

                        ScriptPlayer.execute(sub2, null);

                        for (int y2 = 0; y2 <= fx.length - fx.counter; ++y2) {
                            drawActor(fx.actor, x_b, x_c, 0);
                            x_b += (fx.offsetX >> 3);
                        }

                        sub2 = fx.actor;
                        sub2.animState = z;

                        ScriptPlayer.execute(sub2, null);
                        drawActor(fx.actor, x_b, x_c, 0);
                    } else if ((fx.flags & 0x2000) != 0) {
                        ScriptPlayer.execute(fx.actor, null);

                        for (int y3 = 0; y3 <= fx.length - fx.counter; ++y3) {
                            drawActor(fx.actor, x_b, x_c, 0);
                            x_b += (fx.offsetX >> 3);
                        }
                    } else {
                        // With bit 0x100 set, the effect draws nothing itself. It adds a copy
                        // without 0x100 and with counter set to length, so the copy does not spawn
                        // again. Each pass over such an effect adds another copy.
                        if ((fx.flags & 0x100) != 0) {
                            Effect nfx = new Effect();
                            nfx.target = fx.target;
                            nfx.actor = new ActorState();
                            nfx.actor.animId = fx.actor.animId;
                            nfx.actor.animState = fx.actor.animState;

                            nfx.x = fx.x;
                            nfx.y = fx.y;
                            nfx.layer = fx.layer;

                            nfx.counter = fx.length;
                            nfx.flags = fx.flags & (~0x100);

                            addEffect(nfx);
                        } else {
                            drawActor(fx.actor, x_b, x_c, 0);
                        }

                        // Shows length / 6 + 1 above the actor once counter reaches 0. For
                        // example, length 12 shows 3.
                        if ((fx.flags & 4) != 0 && fx.counter <= 0) {
                            drawNumber(x_b, (x_c - fx.actor.height), (fx.length / 6) + 1, 0x3, 0);
                        }
                    }
                }
            }
        }
    }

    public final void initMenu(boolean all) {
        setPaused(false);

        canScroll = false;
        selectedIndex = 0;
        allowAll = all;
        introTimer = 0;
        menuIndex = 0;
        fontSize = 5;
        for (int i = 0; i < 4; i++) {
            choiceIndex[i] = 0;
            itemCounts[i] = 0;
        }

        if (all) {
            itemCounts[0] = 4;
            introTimer = 10;
        } else {
            itemCounts[0] = 4;
        }

        // One ButtonSpec is refilled for every region, so every field a region needs is set again
        // before each addRegion.
        ButtonSpec k = new ButtonSpec();
        gameOver = false;
        keyState.clearButtons();
        k.reset();
        // Six buttons, ids 7..12, form a column 51 px apart starting at y 32.
        for (int i = 0; i < 6; i++) {
            // -2146435072 is 0x80100000, which is the sign bit plus bit 20.
            k.flags = -2146435072;
            k.id = (7 + i);
            k.x = 35;
            k.y = 32 + i * 51;
            k.width = 32;
            k.height = 24;

            keyState.addButton(k);
        }

        // Eight buttons, ids 29..36, form a 4 x 2 grid at x 271, 321, 371 and 421, and y 91 or
        // 142.
        for (int i = 0; i < 8; i++) {
            k.flags = -2146435072;
            k.id = (29 + i);
            k.x = 271 + (i % 4) * 50;
            k.y = 91 + (i / 4) * 51;
            k.width = 24;
            k.height = 24;

            keyState.addButton(k);

        }

        k.flags = -2146435072;
        k.id = (0x34);
        k.x = 453;
        k.y = 33;
        k.width = 30;
        k.height = 18;

        keyState.addButton(k);

        k.flags = -2146435072;
        k.id = (0x35);
        k.x = 453;
        k.y = 194;
        k.width = 30;
        k.height = 18;

        keyState.addButton(k);

        // This overrides the zero set in the loop above, and selectedIndex also starts at -1.
        choiceIndex[0] = -1;
        selectedIndex = -1;
        jumpC = 72;
        choiceIndex[1] = 0;
        pageIndex[1] = 0;
        gameOver = false;

        // Items 205 and 204 raise statc and statd to 8.
        if (wallet.getCount(205) > 0) {
            gameState.statc = 8;
        }

        if (wallet.getCount(204) > 0) {
            gameState.statd = 8;
        }
    }

    public final boolean needsRedraw() {
        // With no focus sprite and hitBase not -1, only hitBase > 0 decides. Otherwise a mismatch
        // of bestScore with selectedIndex2, or of focusZ with curY, asks for a redraw.
        if (focusSprite == null && hitBase != -1) {
            return hitBase > 0;
        }
        return bestScore != (selectedIndex2) || focusZ != curY;
    }

    /**
     * Always rebuilds two buttons 37 px above the screen bottom: id 8 at x 90 and id 10 at 90 px
     * from the right edge. p 1 only sets stage to 40. Any other value resets the board fields as
     * resetBoard does, without its matrix setup, and sets pageCount to the length of cellIndices.
     */
    public final void setMode(int p) {
        lives2 = p;
        gameOver = false;

        ButtonSpec k = new ButtonSpec();

        keyState.clearButtons();
        k.reset();

        k.flags = -2146435072;
        k.id = (0x8);
        k.x = 90;
        k.y = Canvas.height - 37;
        k.width = 90;
        k.height = 50;

        keyState.addButton(k);

        k.flags = -2146435072;
        k.id = (0xa);
        k.x = Canvas.width - 90;
        k.y = Canvas.height - 37;
        k.width = 90;
        k.height = 50;

        keyState.addButton(k);

        if (p == 1) {
            stage = 40;
        } else {

            setPaused(false);

            stage = 0;
            offsetX = 0;
            pageCount = cellIndices.length;
            kills = 0;
            alpha2 = 1;
            zoom = 1;
            boardRight = 0;
            baseDelay = 0;
            anchorX = 0;
            canScroll = false;
        }
    }
}
