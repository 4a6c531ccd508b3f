package render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;

import com.wagame.SpExSangoSPLite.SpExSangoSP;
import core.ButtonSpec;
import core.Canvas;
import core.Image;
import core.InputState;
import core.Layer;
import core.Settings;
import core.SoundPlayer;
import java.util.Random;
import net.TextureBank;

/**
 * Renderer that also holds the game's shared state in static fields, so the static helpers below
 * work without an instance.
 */
public final class AppContext implements GLSurfaceView.Renderer {

    public static GameConfig gameData;
    public static int frameCounter;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static InputState keyState = new InputState();
    public static Canvas canvas = new Canvas();
    public static SpriteCache imageBank;
    public static ScriptPlayer animator;
    public static Random random;
    public static int costLimit;
    public static int[] scores;
    public static int objectCount;
    public static ObjectData[] objects;
    public static GameStateData gameState;
    public static int effectCount;
    public static int effectCount2;
    public static Effect[] effects;

    public int menuIndex;
    public int menuScroll;
    public int menuCount;
    public int menuTimer;
    public int selectedUnit;
    public DeviceInfo deviceInfo;
    public Layer mainLayer;
    public Layer overlayLayer;
    public SpExSangoSP activity;
    public int gameMode;
    public boolean initialized = false;
    public final int baseSize;
    public ColorFilter[] colorFilters;
    public int state;
    public int subState;
    public int nextState;
    public float[] matrix;
    public final int[] colorA;
    public final int[] colorB;
    public int cursorX;
    public int cursorY;
    public int scrollX;
    public int scrollY;
    public int zoom;
    public int stageIndex;
    public int turn;
    public int phase;
    public boolean paused;
    public boolean touching;
    public float scale;
    public int[] angles;
    public final int[][] curveA;
    public float[][] matrices;
    public int touchX;
    public int touchY;
    public boolean dragging;
    public int dragStartX;
    public int dragStartY;
    public boolean soundOn;
    public boolean musicOn;
    public boolean vibrationOn;
    public boolean autoBattle;
    public boolean fastMode;
    public boolean showGrid;
    public boolean showHelp;
    public boolean animating;
    public boolean waiting;
    public final int[] velocityY;
    public int anchorOffset;
    public int slotIndex;
    public int listCursor;
    public int itemCount;
    public int retryCount;
    public int timer;
    public int bonusCounter;
    public final int[][] curveB;
    public boolean confirmPending;
    public boolean saving;
    public int saveSlot;
    public int loadSlot;
    public int blinkTimer;
    public int[] ranking;
    public int rankPage;
    public int messageTimer;
    public int[] stageScores;

    /**
     * Searches from the last object down, so if several objects share an id the one at the highest
     * index wins. Returns null when none match or objectCount is 0.
     */
    public static ObjectData findActor(int id) {
        int i = objectCount;
        while (--i >= 0) {
            ObjectData obj = objects[i];
            if (obj.id == id) return obj;
        }
        return null;
    }

    public static void initStatusBars() {
        // Adds two 43x43 buttons along the bottom edge, at x 10 and x 54, leaving one pixel
        // between them. Any buttons added earlier are cleared first.
        ButtonSpec btn = new ButtonSpec();
        InputState is = keyState;
        is.clearButtons();
        btn.reset();
        btn.flags = -2146435072;
        btn.x = 10;
        btn.id = 440;
        btn.y = Canvas.height - 43;
        btn.width = 43;
        btn.height = 43;
        is.addButton(btn);
        btn.flags = -2146435072;
        btn.x = 54;
        btn.id = 140;
        btn.y = Canvas.height - 43;
        btn.width = 43;
        btn.height = 43;
        is.addButton(btn);
    }

    public static void spawnEffect(ObjectData owner, int type, int subType, int moveType, int x, int y) {
        Effect e = new Effect();
        ActorState s = new ActorState();
        e.sprite = s;
        e.target = owner;
        // Any moveType not listed here builds the effect but never adds it.
        switch (moveType) {
            case 0: {
                s.kind = type;
                s.variant = subType;
                animator.getClass();
                ScriptPlayer.execute(s, null);
                e.destX = x;
                e.destY = y;
                e.speedX = -14;
                e.speedY = -58;
                e.frames = 99;
                e.flags = 16385;
                addEffect(e);
                break;
            }
            case 1: {
                s.kind = type;
                s.variant = subType;
                animator.getClass();
                ScriptPlayer.execute(s, null);
                // Random start offset of 20..79 pixels on each axis, moving back towards (x, y).
                int dx = randomBelow(60);
                int dy = randomBelow(60);
                if (dx > 0) dx += 20;
                else dx -= 20;
                if (dy > 0) dy += 20;
                else dy -= 20;
                e.destX = x + dx;
                e.destY = y + dy;
                // frames is 3..8, so the divisions below never divide by zero.
                int frames = randomInt(6) + 3;
                e.frames = frames;
                // Speed is eight times the distance per frame. For example, dx = 30 and frames = 5
                // give speedX = (-30 * 8) / 5 = -48.
                e.speedX = (x - e.destX) * 8 / frames;
                e.speedY = (y - e.destY) * 8 / frames;
                e.flags = 0;
                addEffect(e);
                break;
            }
            case 2: {
                s.kind = type;
                s.variant = subType;
                animator.getClass();
                ScriptPlayer.execute(s, null);
                e.destX = x;
                e.destY = y;
                e.frames = 9;
                e.speedX = 0;
                e.speedY = -128;
                e.accelY = -48;
                e.flags = 0;
                addEffect(e);
                break;
            }
            case 10:
                s.kind = type;
                s.variant = subType;
                animator.getClass();
                ScriptPlayer.execute(s, null);
                e.destX = x;
                e.destY = y;
                e.speedX = 0;
                e.speedY = 0;
                e.frames = 99;
                e.flags = 16384;
                addEffect(e);
                break;
            case 11:
                // The variant follows the owner's facing.
                s.kind = type;
                // owner must be non-null here and in case 12.
                s.variant = subType + (owner.direction & 1);
                animator.getClass();
                ScriptPlayer.execute(s, null);
                e.destX = x;
                e.destY = y;
                e.speedX = 0;
                e.speedY = 0;
                e.frames = 99;
                e.flags = 16384;
                addEffect(e);
                break;
            case 12:
                s.kind = type;
                s.variant = subType;
                animator.getClass();
                ScriptPlayer.execute(s, null);
                e.destX = x;
                e.destY = y;
                if ((owner.direction & 1) == 0) e.speedX = 4;
                else e.speedX = -4;
                e.speedY = 0;
                e.frames = 15;
                e.flags = 1;
                addEffect(e);
                break;
            // Runs no sprite script and stores type in startX. owner.linked must be non-null.
            case 13:
                e.startX = type;
                e.destX = x;
                e.destY = y - owner.linked.elevation;
                e.accelX = 0;
                e.accelY = 24;
                e.speedX = 0;
                e.speedY = -96;
                e.offsetX = 0;
                e.offsetY = 0;
                e.frames = 99;
                e.flags = 65537;
                addEffect(e);
                break;
            case 14:
                // Sets the sprite's kind and variant but does not run its script, unlike cases 0
                // to 12.
                s.kind = type;
                s.variant = subType;
                e.startX = type;
                e.destX = x;
                e.destY = y;
                e.accelX = 0;
                e.accelY = 0;
                e.speedX = 0;
                e.speedY = -176;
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
    public static void drawSprite(ActorState sprite, int x, int y, float scale, int bm) {
        if (sprite == null) return;
        int flags = sprite.flags;
        // Bit 0 of the flags is inverted for every kind except 95, which also has its x offset
        // applied the other way below.
        if (sprite.kind != 95) {
            if ((flags & 1) != 0) {
                flags &= -2;
            } else {
                flags |= 1;
            }
        }
        ActorState sp = sprite.parent;
        // Parents are drawn first, so they end up beneath the child. Their positions are relative
        // to the child's (x, y).
        if (sp != null) {
            drawSprite(sp, sp.posX + x, sp.posY + y, scale, bm);
        }
        Canvas g = canvas;
        g.flags = 0;
        if (bm == 0) {
            g.setTint(200, 0, 0, 0);
        } else {
            g.setAlpha(88);
        }
        int dx = x - sprite.offsetX;
        int dy = y + sprite.offsetY;
        int frame = sprite.frameIndex;
        if (sprite.kind == 95) {
            dx = x + sprite.offsetX;
        }
        float sx = (float) x;
        float sy = (float) y;
        g.rotation = 180.0f;
        g.pivotX = sx;
        g.pivotY = sy;
        g.flags |= 1048576 | 16384;
        g.setScale(1.0f * scale, scale * 0.3f, sx, sy);
        int sheetId = sprite.sheetId;
        // Sheets 1001..2047 go through the tinted character path with id (frame * 3 + sheetId) -
        // 1000. For example, sheet 1005 on frame 2 gives 11.
        if (sheetId <= 1000 || sheetId >= 2048) {
            imageBank.getClass();
            Image img = SpriteCache.loadSprite(sheetId, true);
            SpriteCache.painter.drawTile(img, sprite.blockA, sprite.blockB, sprite.blockC, dx, dy, flags);
        } else {
            imageBank.getClass();
            SpriteCache.drawChrTinted(((frame * 3) + sheetId) - 1000, sprite.blockA, dx, dy, flags);
        }
        // Clears the rotation, scale and tint flags so later draws are not affected.
        g.flags = 0;
    }

    /**
     * Returns false if any of the first effectCount2 effects has a sprite with this kind and
     * variant.
     */
    public static boolean isSlotFree(int kind, int variant) {
        for (int i = effectCount2 - 1; i >= 0; i--) {
            Effect e = effects[i];
            ActorState s = e.sprite;
            if ((s != null || e.frames <= 0 && e.delay <= 0) && s.kind == kind && s.variant == variant) {
                return false;
            }
        }
        return true;
    }

    public static void drawIcon(int x, int y) {
        InputState r = SpriteCache.pakReader;
        // (frameCounter & 6) >> 1 steps through 0..3 and holds each value for two frames, so the
        // icon cycles through sprites 2294..2297.
        int frame = (((frameCounter & 6) >> 1) + 2294);
        imageBank.getClass();
        canvas.drawImage(SpriteCache.loadSprite(frame, true), x, y);
    }

    /**
     * Edges are half-open, so boxes that only touch do not overlap.
     */
    public static boolean overlapsRect(int left, int top, int right, int bottom, ObjectData obj2) {
        int left2 = obj2.posX + obj2.hitLeft;
        int top2 = obj2.posY + obj2.hitTop;
        int right2 = obj2.posX + obj2.hitRight;
        int bottom2 = obj2.posY + obj2.hitBottom;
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
        int left1 = obj1.posX + obj1.hitLeft;
        int top1 = obj1.posY + obj1.hitTop;
        int right1 = obj1.posX + obj1.hitRight;
        int bottom1 = obj1.posY + obj1.hitBottom;
        int left2 = obj2.posX + obj2.hitLeft;
        int top2 = obj2.posY + obj2.hitTop;
        int right2 = obj2.posX + obj2.hitRight;
        int bottom2 = obj2.posY + obj2.hitBottom;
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
        int top2 = obj2.rangeTop + obj2.posY;
        int bottom2 = obj2.posY + obj2.rangeBottom;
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
        Canvas g = canvas;
        g.fillBlendedRect(x + 3, y + 3, filled, 3, color);
        g.fillBlendedRect(x + 3, 6 + y, filled, 5, color);
        imageBank.getClass();
        g.drawImage(SpriteCache.loadSprite(120, false), x, y);
        imageBank.getClass();
        Image img = SpriteCache.loadSprite(121, false);
        // With width 60 there are 3 full 14-pixel tiles at dx, dx+14 and dx+28, a 4-pixel partial
        // tile at dx+42, and the end cap at dx+46.
        int count = (width / 14) - 1;
        int dx = x + 10;
        g.drawImage(img, dx, y);
        int i = 1;
        while (i < count) {
            canvas.drawImage(img, (dx + (i * 14)) + 0, y);
            i++;
        }
        int remainder = width % 14;
        if (remainder > 0) {
            canvas.drawRegion(img, 0, 0, remainder, 14, dx + (i * 14) + 0, y);
        }
        imageBank.getClass();
        canvas.drawRegion(SpriteCache.loadSprite(122, false), 6, 0, 14, 14, dx + (i * 14) + 0 + remainder, y);
    }

    /**
     * Resets the canvas flags afterwards, so the alpha does not carry over to later draws.
     */
    public static void drawPanel(int x, int y, int width) {
        Canvas g = canvas;
        g.setAlpha(80);
        g.fillBlendedRect(x, y, width, 8, Canvas.rgb(0, 0, 0));
        g.flags = 0;
    }

    public static void drawHint(int x, int y) {
        int dx = x + (Settings.language == 0 ? 0 : 0);
        int dy = y + (Settings.language == 0 ? 0 : 0);
        imageBank.getClass();
        SpriteCache.drawChrTinted(2, 11, dx, dy, 0);
    }

    public static void drawBackground() {
        Canvas c = canvas;
        c.fillRect(0, 0, Canvas.width, Canvas.height, Canvas.rgb(223, 216, 188));
        imageBank.getClass();
        Image back = SpriteCache.loadSprite(368, true);
        c.drawImage(back, 0, 0);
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
            imageBank.getClass();
            image = SpriteCache.loadSprite(41, true);
        } else {
            imageBank.getClass();
            image = SpriteCache.loadSprite(type + 138, true);
        }
        int width = widths[type];
        int height = heights[type];
        // flags exactly 4 draws value as one frame index. Bit 4 combined with other bits selects
        // frames 10..19 for the digits instead.
        if (flags == 4) {
            imageBank.getClass();
            Image image2 = SpriteCache.loadSprite(type + 138, true);
            canvas.drawFrame(image2, value, width, height, x, y);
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
                digits[count] = (digits[count] + 10);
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
                canvas.drawFrame(image, digits[i], width, height, x2, y);
                x2 -= step;
            }
            if (sign < 0) {
                canvas.drawFrame(image, 11, width, height, x2, y);
            } else if ((flags & 1) != 0) {
                canvas.drawFrame(image, 10, width, height, x2, y);
            }
        } else {
            if (sign < 0) {
                canvas.drawFrame(image, 11, width, height, x, y);
                x += width;
            } else if ((flags & 1) != 0) {
                canvas.drawFrame(image, 10, width, height, x, y);
                x += width;
            }
            int idx = 0;
            for (int i = count - 1; i >= 0; i--) {
                canvas.drawFrame(image, digits[i], width, height, (idx * step) + x, y);
                idx++;
            }
        }
    }

    /**
     * Same layout as drawNumber, but type may be 0..11, and bit 8 centres the number on x.
     */
    public static void drawNumberCentered(int x, int y, int value, int type, int flags) {
        int[] digits = new int[11];
        InputState r = SpriteCache.pakReader;
        int[] spacing = {0, -2, 0, 0, 0, 0, 0, 0, 0, 0, 1, -4};
        int[] images = new int[]{138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 2262, 2292};
        int imageId = images[type];
        imageBank.getClass();
        Image image = SpriteCache.loadSprite(imageId, false);
        int[] widths = {15, 9, 13, 12, 16, 16, 26, 15, 10, 10, 9, 13};
        int[] heights = {20, 10, 15, 13, 20, 20, 26, 20, 14, 14, 11, 15};
        int width = widths[type];
        int height = heights[type];
        if (flags == 4) {
            canvas.drawFrame(image, value, width, height, x, y);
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
                digits[count] = (digits[count] + 10);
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
                canvas.drawFrame(image, digits[i], width, height, x, y);
                x -= step;
            }
            if (sign < 0) {
                canvas.drawFrame(image, 11, width, height, x, y);
                return;
            } else if ((flags & 1) != 0) {
                canvas.drawFrame(image, 10, width, height, x, y);
                return;
            } else {
                return;
            }
        }
        if (sign < 0) {
            canvas.drawFrame(image, 11, width, height, x, y);
            x += width;
        } else if ((flags & 1) != 0) {
            canvas.drawFrame(image, 10, width, height, x, y);
            x += width;
        }
        int idx = 0;
        for (int i = count - 1; i >= 0; i--) {
            canvas.drawFrame(image, digits[i], width, height, (idx * step) + x, y);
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
        gameState.exp = 0;
        gameState.healCount = 0;
        // Every counter goes back to zero except lives, which starts at 2.
        gameState.lives = 2;
        gameState.comboCount = 0;
        gameState.treasureCount = 0;
        gameState.eventFlags = 0;
        for (int i = 0; i < 4; i++) {
            gameState.tags[i] = 0;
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
     * Handles at most one level per call. Any exp left over stays in exp.
     */
    public static void updateTimer(int mode) {
        int remaining = gameState.exp;
        int threshold = gameState.expToNext;
        if (remaining < threshold) {
            return;
        }
        gameState.exp = remaining - threshold;
        byte level = (byte) (gameState.level + 1);
        gameState.level = level;
        // On reaching costLimit the level is clamped and no stat record is applied.
        if (level >= costLimit) {
            gameState.level = (byte) costLimit;
            return;
        }
        gameData.getClass();
        short[] stats = GameConfig.readRecord(gameState.unitType, level);
        // The record holds the next threshold divided by 10, four stat gains, then move-range and
        // attack-range gains. Both ranges are capped at 8.
        gameState.expToNext = stats[0] * 10;
        ObjectData boss = gameState.leader;
        boss.life += stats[1];
        boss.attack += stats[2];
        boss.speed += stats[3];
        boss.spirit += stats[4];
        boss.statusFlags &= -33;
        gameState.moveRange += (byte) stats[5];
        if (gameState.moveRange > 8) {
            gameState.moveRange = 8;
        }
        gameState.attackRange += (byte) stats[6];
        if (gameState.attackRange > 8) {
            gameState.attackRange = 8;
        }
        if (mode == 1) {
            soundPlayer.play(36, false);
            if (Settings.language == 0) {
                ObjectData boss2 = gameState.leader;
                spawnEffect(boss2, 181, 4, 0, boss2.posX - 160, boss2.posY);
                Effect[] effects2 = effects;
                // This relies on spawnEffect having placed the new effect at effectCount2 - 1.
                effects2[effectCount2 - 1].speedX = -50;
                effects2[effectCount2 - 1].speedY = -78;
            } else {
                ObjectData boss3 = gameState.leader;
                spawnEffect(boss3, 181, 4, 0, boss3.posX, boss3.posY);
                Effect[] effects3 = effects;
                effects3[effectCount2 - 1].speedX = -24;
                effects3[effectCount2 - 1].speedY = -78;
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
        int damage = attacker.attack + attacker.attackBonuses[attacker.equipIndex];
        boolean mainPhase = (attacker.statusFlags & 16) != 0;
        if (attacker.chargeLevel >= 3) {
            damage = (((attacker.chargeLevel - 3) * 10) + 120) * damage / 100;
        }
        damage += randomInt(4);
        // The rank multiplier is a percentage and applies only when typeFlags bit 0 and
        // statusFlags bit 16 are both set. rank must be at least 1.
        if ((attacker.typeFlags & 1) != 0 && mainPhase) {
            damage = (damage * GameConfig.rankTable[attacker.rank - 1][0]) / 100;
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

    public static void playSoundForState(int soundParam) {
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
        // Scans effectCount entries, not effectCount2. Stopped effects stay in the array with zero
        // frames and delay.
        for (int i = effectCount - 1; i >= 0; i--) {
            Effect e = effects[i];
            if (e == null) continue;
            if (owner == e.target && e.sprite.kind == kind) {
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

}
