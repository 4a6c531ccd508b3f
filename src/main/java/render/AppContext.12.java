package render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import core.ButtonSpec;
import core.Canvas;
import core.Font;
import core.InputState;
import core.SoundPlayer;
import layout.Layout;
import net.TextureBank;

public final class AppContext implements GLSurfaceView.Renderer {
    public static GameConfig gameData;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static InputState keyState = new InputState();
    public static ScriptPlayer animator;
    public static TileMap backLayer;
    public static TileMap camera;
    public static int[] scores;
    public static int objectCount;
    public static ObjectData[] objects;
    public static GameStateData gameState;
    public static ActorState buttonUp;
    public static ActorState buttonDown;
    public int actionIndex;
    public String nameText;
    public String labelText;
    public int cursorX;
    public int player;
    public int centerX;
    public int curY2;
    public int[] candidateIndexes;
    public int[] itemIds;
    public int[] itemCounts2;
    public int[] itemFlags;
    public int candidateCount;
    public int[] colorTable;
    public TextureBank wallet;
    public Font camera2;
    public Font backImage;
    public int kamiCombo;
    public int cursorY;
    public int ageTicks;
    public int state = 1;
    public boolean paused2 = false;
    public boolean dirty2 = false;
    public ColorFilter[] colorFilters;
    public Listener listener;
    public String title;
    public byte mode;
    public int dragStartX;
    public int startY;
    public int curX2;
    public int curY;
    public float[] matrix;
    public final int[] palette;
    public final int[] colorIndices;
    public int scrollX;
    public int scrollY;
    public int score;
    public int playerId;
    public int shopIndex;
    public int cursorX3;
    public boolean loaded;
    public boolean canScroll;
    public final int[][] boardTiles;
    public final int[][] boardFlags;
    public int[] angles;
    public float[][] matrices;
    public boolean dirty;
    public final int[] velocityB;
    public int anchorX;
    public int anchorY;
    public int offsetX;
    public int stage;
    public boolean bonusPending;
    public boolean animState2;
    public boolean gameOver;
    public boolean fired;
    public Slot[] sprites;
    public final int[] colOffsets;
    public int accelY;
    public int pageCount;
    public Effect effect;
    public int animIndex;
    public int activeSprite;
    public ObjectData focusSprite;
    public int focusMode;
    public int bestScore;
    public int focusZ;
    public int combo;
    public int combo2;
    public int hitBase;
    public int drawOffset;
    public ObjectData[] activeSprites;
    public byte[] packedData;
    public boolean autoFire;
    public int blinkTimer;
    public int ammo;
    public int ammo2;
    public int phase;
    public int comboTimer;
    public String titleText;
    public final int[][] animFrames;
    public boolean animating3;
    public final int[] buttonRects;
    public final int[] scratchIndices;
    public int cellWidth;
    public int cellHeight;
    public int[] items;
    public int itemCount;
    public int[] purchases;
    public int frameSkip;
    public int lineHeight;
    public int lineGap;
    public boolean animating;
    public int animState;
    public int dragStartY;
    public int bossPhase2;
    public int bossPhase;
    public int clipLimit;
    public ObjectData avatar;

    public final int loadSpriteData(int objType, byte[] pObj) {
        // The table holds at most 256 objects. Returns -1 when full or when the entry only edits
        // the tile map, otherwise the new object's index.
        if (objectCount >= 256) {
            return -1;
        }

        short pOX;
        short pOY;

        // Type 1 reads the cell bytes as signed (-128..127) and later makes x relative to the
        // hero. Other types read them as unsigned (0..255). With a cell width of 24, byte 3 gives
        // 3 * 24 + 12 = 84, the centre of the cell.
        if (objType == 1) {
            pOX = (short) ((pObj[2]) * cellWidth + cellWidth / 2);
            pOY = (short) ((pObj[3]) * cellHeight + cellHeight / 2);
        } else {
            pOX = (short) (((pObj[2] + 256) & 0xFF) * cellWidth + cellWidth / 2);
            pOY = (short) (((pObj[3] + 256) & 0xFF) * cellHeight + cellHeight / 2);
        }

        // entries flagged 0x20 are written into the tile map instead of spawning an object
        if ((InputState.readShort(13, pObj) & 0x20) != 0) {
            // Only tile ids 1..127 are written, because byte values of 128 and above read as
            // negative.
            if (pObj[1] > 0) {
                TileMap map = camera;
                if (pOX >= 0 && pOX < map.pixelWidth) {
                    // The column is x / 24, so x 84 lands in column 3. Positions outside
                    // 0..pixelWidth-1 are dropped.
                    map.bufferA[pOX / 24] = pObj[1];
                    map.bufferB[pOX / 24] = pObj[4];
                }
            }
            return -1;
        }

        if (objType == 1) {
            pOX += gameState.hero.x;
        }

        // This slot is reused, so the object already in it is cleared before being replaced.
        ObjectData old = objects[objectCount];
        if (old != null) {
            clearSprite(old);
        }

        ObjectData obj = new ObjectData();
        obj.sprite = new ActorState();
        animator.reset(obj.sprite);

        obj.type = (short) ((pObj[0] + 256) & 0xFF);
        obj.subType = (short) ((pObj[1] + 256) & 0xFF);
        obj.x = pOX;
        obj.startX = pOX;
        obj.y = pOY;
        obj.startY = pOY;
        obj.facing = pObj[4];
        obj.baseFacing = obj.facing;
        // The addition binds before the mask, so this is the unsigned frame byte.
        obj.sprite.frame = pObj[5] + 256 & 0xFF;
        obj.sprite.subFrame = 0;
        obj.baseSpeed = obj.speed = (byte) (pObj[7] / 1);
        obj.drawOffset = pObj[8];
        obj.eventId = (short) ((pObj[9] + 256) & 0xFF);
        obj.talkId = (short) ((pObj[10] + 256) & 0xFF);
        obj.params[0] = pObj[11];
        obj.params[1] = pObj[12];

        // The int at offset 13 carries two halves: the low 16 bits become flags and the high 16
        // bits become flags2. For example, 0x04000012 gives flags 0x12 and flags2 0x400. The shift
        // is signed, so a set bit 31 makes flags2 negative.
        int i9 = InputState.readInt(13, pObj);
        obj.flags = i9 & 0xFFFF;
        i9 = (i9 & 0xFFFF0000);
        i9 >>= 16;

        obj.flags2 = i9;

        if ((i9 & 0x400) != 0) {
            avatar = obj;
            bossPhase = obj.x;
            clipLimit = obj.y;
            animating = true;
            dragStartY = animState = 0;

            animator.reset(buttonUp);
            animator.reset(buttonDown);

            buttonUp.frame = 152;
            buttonUp.subFrame = 4;
            buttonDown.frame = 152;
            buttonDown.subFrame = 2;
        }

        obj.baseLevel = obj.level = (short) ((pObj[6] + 256) & 0xFF);

        // For flag 0x0c objects, bit 0 of flags2 picks subFrame 0 or 1. Others add the low bit of
        // facing, so an odd facing selects subFrame 1.
        if ((obj.flags & 0x0c) != 0) {
            if ((obj.flags2 & 1) == 0) {
                obj.sprite.subFrame = 0;
            } else {
                obj.sprite.subFrame = 1;
            }
        } else {
            obj.sprite.subFrame += obj.baseFacing & 1;
        }

        // The default boxes below read halfW and halfH, so they must come after the animator has
        // run.
        animator.execute(obj.sprite, obj);

        // Defaults apply only when all four edges are zero. For example, halfW 20 and halfH 30
        // give -10, -30, 10, 0. The byte cast wraps values outside -128..127.
        if (obj.hitLeft == 0 && obj.hitTop == 0 && obj.hitRight == 0 && obj.hitBottom == 0) {
            obj.hitLeft = (short) (byte) -(obj.sprite.halfW >> 1);
            obj.hitTop = (short) (byte) -obj.sprite.halfH;
            obj.hitRight = (short) (byte) (obj.sprite.halfW >> 1);
            obj.hitBottom = 0;
        }

        if (obj.bodyLeft == 0 && obj.bodyTop == 0 && obj.bodyRight == 0 && obj.bodyBottom == 0) {
            obj.bodyLeft = (short) (byte) -(obj.sprite.halfW >> 1);
            // The body box is one third of the sprite's height. With halfH 30 its top is -10.
            obj.bodyTop = (short) (byte) -((obj.sprite).halfH / 3);
            obj.bodyRight = (short) (byte) (obj.sprite.halfW >> 1);
            obj.bodyBottom = 0;
        }

        // Bit 2048 in flags2 always implies bit 32.
        if ((obj.flags2 & 2048) != 0) {
            obj.flags2 |= 32;
        }

        if (obj.subType != 0 && (obj.flags & 0x10) != 0) {
            byte[] pData;
            int i8;

            pData = GameConfig.miscData;
            i8 = GameConfig.hitboxOffset;
            // Byte 2 of the table holds the highest subType it covers. Larger ids fall back to
            // applyHitbox.
            if (obj.subType <= (pData[i8 + 2] + 256 & 0xFF)) {
                // Records are 6 bytes each after a 3-byte header. Bytes 2..5 of a record are the
                // box edges.
                i8 += 3 + obj.subType * 6;

                // Edges are scaled to 150% with truncation toward zero, so a stored -7 becomes
                // -10.
                obj.hitLeft = (short) ((pData[i8 + 2] * 150) / 100);
                obj.hitTop = (short) ((pData[i8 + 3] * 150) / 100);
                obj.hitRight = (short) ((pData[i8 + 4] * 150) / 100);
                obj.hitBottom = (short) ((pData[i8 + 5] * 150) / 100);
            } else {
                applyHitbox(obj, obj.subType);
            }
        } else if (obj.subType != 0 && ((obj.flags & 3) != 0 || (obj.flags2 & 4) != 0)) {
            applyHitbox(obj, obj.subType);
        }

        if ((obj.flags & 0x40) != 0) {
            obj.behavior = 2;
            obj.phaseCount = 2;
            // A variant of 2 or 5, meaning frame 0x15 or 0x18, gets three phases instead of two.
            obj.animVariant = (obj.sprite).frame - 0x13;
            if (obj.animVariant == 2 || obj.animVariant == 5) {
                obj.phaseCount = 3;
            }
        }

        if ((obj.flags & 1) != 0) {
            short[] recordArray = gameData.readRecord(gameState.classId, 1);
            gameState.hero = obj;
            obj.meter = 0;
            obj.meterMax = recordArray[3];
            obj.attack = obj.baseAttack = (byte) recordArray[4];
            // Power and guard come from the class record only at level 1 or below. Later spawns
            // keep the current values.
            if (gameState.level <= 1) {
                gameState.power = (byte) recordArray[5];
                gameState.guard = (byte) recordArray[6];
            }
            gameState.hero = obj;
        } else {
            obj.actionTimer = 0;
            obj.hurtTimer = 0;
            obj.guardTimer = 0;
            obj.moveTimer = 0;
        }

        objects[objectCount++] = obj;
        return objectCount - 1;
    }

    public final void beginMove(ObjectData obj, int p2) {
        focusSprite = obj;
        focusMode = p2;
        drawOffset = obj.drawOffset;
        hitBase = -1;

        // The previous focus point is kept in cursorX and player as the start of the move.
        int focusAX = cursorX = bestScore;
        int focusAY = player = focusZ;

        // Mode 1 leaves bestScore and focusZ unchanged. Other modes move them to the object. The
        // target is always 27 pixels above the object.
        if (p2 == 1) {
            centerX = obj.x;
            curY2 = obj.y - 27;
        } else {
            bestScore = obj.x;
            centerX = obj.x;
            focusZ = obj.y - 27;
            curY2 = obj.y - 27;
        }

        // Each step is a quarter cell toward the target: 6 pixels for a 24-pixel cell. When start
        // and target are equal, x steps positive and y steps negative.
        if (focusAX - centerX <= 0) {
            combo = cellWidth >> 2;
        } else {
            combo = -(cellWidth >> 2);
        }

        if (focusAY < curY2) {
            combo2 = cellHeight >> 2;
        } else {
            combo2 = -(cellHeight >> 2);
        }
    }

    public final void addToMeter(ObjectData obj, int amount) {
        // With flag 0x10000 the amount becomes 2.5 times its value. For example, 10 becomes 10 +
        // 15 = 25.
        if ((obj.flags2 & 0x10000) != 0) {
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
                activeSprite = 1;
                animIndex = 0;
            }
            obj.meter = obj.meterMax;
        }
    }

    public final void initHealthBars() {
        gameOver = false;
        keyState.clearButtons();
        for (int i = 0; i < 3; i++) {

                // Three buttons with ids 10..12 are placed at y 114, 181 and 248. Nothing is added
                // once 128 buttons exist.
                int kInx = keyState.buttonCount;
                if (kInx < 128) {
                    keyState.buttons[kInx] = null;
                    ButtonSpec h = new ButtonSpec();
                    keyState.buttons[kInx] = h;
                    h.flags = 0x80100000;
                    int x = Canvas.width / 2;
                    int y = i * 67 + 114;
                    int w = 110;
                    int h2 = 30;
                    int k = i + 10;
                    // the two masks share no bit, so buttons are never doubled in size
                    if ((0x1000000 & 0x80100000) != 0) {
                        x -= w;
                        y -= h2;
                        w *= 2;
                        h2 *= 2;
                    }
                    h.x = x;
                    h.y = y;
                    h.width = w;
                    h.height = h2;
                    h.flags = 0x80100000;
                    h.id = k;
                    h.x = x;
                    h.y = y;
                    h.width = w;
                    h.height = h2;
                    h.state = 0;
                    keyState.buttonCount = ++kInx;
                }

        }
    }

    public final void measureLabel(int idx) {
        labelText = "";
        nameText = "";
        String text = GameConfig.optionValues[idx];
        // Text before "%N" goes to labelText and text after it goes to nameText.
        int pos = text.indexOf("%N");
        String[] parts = new String[]{"", ""};

        if (pos >= 0) {
            parts[0] = text.substring(0, pos);
            parts[1] = text.substring(pos + 2, text.length());
        } else {
            parts[0] = text;
        }

        labelText = parts[0];
        nameText = parts[1];

        // The width is measured from nameText when it is non-empty, otherwise from labelText. If
        // "%C" is present, measurement starts at it.
        if (nameText.length() > 0) {
            text = nameText;
        } else {
            text = labelText;
        }

        pos = text.indexOf("%C");
        if (pos >= 0) {
            text = text.substring(pos, text.length());
        }

        frameSkip = (int) Canvas.textPaint.measureText(text);
        // Adds 12 pixels of padding to the measured text width.
        frameSkip += 12;
        lineHeight = 12;
        lineGap = 15;
    }

    public final void resetMenuState() {
        actionIndex = 2;
    }

    /**
     * Fills the four parallel arrays, which must hold at least itemCount entries. Rows with any of
     * the 0x1700000 bits get flag 2.
     */
    public final int collectMatching(int mask) {
        candidateCount = 0;
        for (int i = 0; i < gameState.itemCount; i++) {
            int[] row = gameState.items[i];
            if ((row[1] & mask) != 0) {
                candidateIndexes[candidateCount] = i;
                itemFlags[candidateCount] = 0;
                itemIds[candidateCount] = row[0];
                itemCounts2[candidateCount] = row[3];
                if ((row[1] & 0x1700000) != 0) {
                    itemFlags[candidateCount] |= 2;
                }
                ++candidateCount;
            }
        }
        return candidateCount;
    }

    public final void buildMainMenu() {
        gameOver = true;
        accelY = 2;
        ButtonSpec h = new ButtonSpec();
        keyState.clearButtons();
        keyState.focusIndex = 0;
        keyState.resetInput();
        h.reset();
        h.flags = 0x81100000;
        h.id = 0;
        h.x = 68;
        h.y = Layout.position(Canvas.height, -100, 0xf, 0x12);
        h.width = 130;
        h.height = 70;
        keyState.addButton(h);
        h.flags = 0x80100000;
        h.id = 12;
        h.x = Canvas.width - 51 + 9;
        h.y = Layout.position(Canvas.height, -143, 0xf, 0x1c);
        h.width = 37;
        h.height = 67;
        keyState.addButton(h);
        h.flags = 0x80100000;
        h.id = 14;
        h.x = Canvas.width - 146 + 31;
        h.y = Canvas.height - 68 + 15 + 0x10;
        h.width = 37;
        h.height = 63;
        keyState.addButton(h);
        h.flags = 0x80100000;
        h.id = 7;
        h.x = Canvas.width - 260 + 65;
        h.y = Canvas.height - 68 + 15 + 0x10;
        h.width = 37;
        h.height = 63;
        keyState.addButton(h);
        h.flags = 0x80100000;
        h.id = 17;
        h.x = Canvas.width - 40;
        h.y = 25;
        h.width = 30;
        h.height = 60;
        keyState.addButton(h);
        // Id 10 reuses the rectangle and flags of id 17.
        h.id = 10;
        keyState.addButton(h);
        h.flags = 0x80100000;
        h.id = 54;
        h.x = Canvas.width - 40 - 70;
        h.y = 25;
        h.width = 40;
        h.height = 60;
        keyState.addButton(h);
    }

    public final void queueCopy(final ActorState src, final int timer, final int count) {
        // Nothing is queued when both timer and count are zero.
        if (timer == 0 && count == 0) {
            return;
        }
        final Slot slot = new Slot();
        final ActorState copy = new ActorState();
        slot.secondary = copy;
        slot.primary = src;
        // The copy snapshots the source's animation fields at the time of queueing.
        copy.frame = src.frame;
        copy.subFrame = src.subFrame;
        copy.halfW = src.halfW;
        copy.halfH = src.halfH;
        copy.hitW = src.hitW;
        copy.hitH = src.hitH;
        copy.speedX = src.speedX;
        copy.speedY = src.speedY;
        copy.pivotX = src.pivotX;
        copy.pivotY = src.pivotY;
        copy.frameTime = src.frameTime;
        copy.playMode = src.playMode;
        slot.timer = timer;
        slot.count = count;
        slot.index = src.drawOrder;
        if ((src.flags & 0x800) != 0x0) {
            final Slot slot2 = slot;
            slot2.flags |= 0x1;
        }
        // Free slots are searched from 127 downward. When all 128 are taken, the copy is dropped.
        for (int i = 127; i >= 0; --i) {
            if (this.sprites[i] == null) {
                this.sprites[i] = slot;
                break;
            }
        }
    }

    public final int maxLookup(int x, int y) {
        int best = 0;
        // A positive back-layer tile wins when the back layer is active. Otherwise the front layer
        // is used if active, and the result is 0 when neither is.
        if (cursorY > 0) {
            best = backLayer.tileAt(x, y);
            if (best > 0) {
                return best;
            }
        }
        if (ageTicks > 0) {
            best = camera.tileAt(x, y);
        }
        return best;
    }

    public final void buildButtons() {
        ButtonSpec h = new ButtonSpec();
        int i = 0;
        gameOver = false;
        keyState.clearButtons();
        h.reset();
        h.flags = 0x80100000;
        h.id = 12;
        h.x = 35;
        h.y = 32;
        h.width = 32;
        h.height = 24;
        keyState.addButton(h);
        while (i < 8) {
            h.flags = 0x80100000;
            h.id = 0x1d + i;
            // Eight buttons with ids 29..36 form a 4 x 2 grid from (271, 91), spaced 50 by 51. For
            // example, i = 5 gives (321, 142).
            h.x = i % 4 * 50 + 271;
            h.y = i / 4 * 51 + 91;
            h.width = 24;
            h.height = 24;
            keyState.addButton(h);
            ++i;
        }
        h.flags = 0x80100000;
        h.id = 52;
        h.x = 453;
        h.y = 33;
        h.width = 30;
        h.height = 18;
        keyState.addButton(h);
        h.flags = 0x80100000;
        h.id = 53;
        h.x = 453;
        h.y = 194;
        h.width = 30;
        h.height = 18;
        keyState.addButton(h);
    }

    public final void queueTalk(final ObjectData obj, final int index) {
        // Flag 0x10000000 marks an object already queued, so it is never queued twice.
        if ((obj.flags & 0x10000000) != 0x0) {
            return;
        }
        int slot = 0;
        // talks.dat is loaded on first use and kept.
        if (packedData == null) {
            packedData = keyState.loadFile("/talks.dat");
        }
        // A talk whose id is already showing is not queued again.
        for (int i = 0; i < activeSprites.length; ++i) {
            if (activeSprites[i] != null && activeSprites[i].talkId == index) {
                return;
            }
        }
        for (slot = 0; slot < activeSprites.length && activeSprites[slot] != null; ++slot) {
        }
        if (slot >= activeSprites.length) {
            return;
        }
        autoFire = false;
        activeSprites[slot] = obj;
        final ObjectData objectData = obj;
        objectData.flags |= 0x10000000;
        // The talk's start offset is the 16-bit value at index * 2 in talks.dat.
        activeSprites[slot].talkOffset = InputState.readShort(index * 2, packedData);
        activeSprites[slot].talkLine = 0;
        if (gameState.scrollLock == 0) {
            updateView(0, camera.pixelWidth, camera.pixelHeight);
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
            final int[] row = gameState.items[i];
            // Every row writes at position visibleCount, but only rows without the 0x1700000 bits
            // advance it. A flagged row's entry is therefore overwritten by the next row.
            itemIds[visibleCount] = row[0];
            candidateIndexes[visibleCount] = i;
            // The count shown is the item table's third field divided by 10.
            itemCounts2[visibleCount] = GameConfig.itemTable[itemIds[visibleCount]][2] / 10;
            itemFlags[visibleCount] = 0;
            if ((row[1] & 0x1700000) == 0x0) {
                ++visibleCount;
            }
        }
        return visibleCount;
    }
}
