package game;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import core.Font;
import core.InputState;
import net.TextureBank;
import util.Easing;

public final class AppContext implements GLSurfaceView.Renderer {
    public static int frameCounter;
    public static ImageBank imageBank;
    public static Animator animator;
    public static int[] lookupTable;
    public static ObjectData[] objects;
    public static GameState gameState;
    public static int effectCount;
    public static Effect[] effects;
    public int viewWidth;
    public int viewHeight;
    public int[] textureIds;
    public float[] projection;
    public int frameDelay;
    public TextureBank inventory;
    public Font font;
    public Font smallFont;
    public int menuIndex;
    public int state = 1;
    public boolean paused = false;
    public boolean pauseConfirmed = false;
    public final int baseSize;
    public ColorFilter[] colorFilters;
    public Listener listener;
    public byte difficulty;
    public int level;
    public boolean soundOn;
    public int touchX;
    public int touchY;
    public float[] modelMatrix;
    public final int[] keyStates;
    public final int[] keyTimes;
    public int tick;
    public int stageIndex;
    public int cameraX;
    public int cameraY;
    public int mapWidth;
    public int mapHeight;
    public boolean loaded;
    public boolean initialized;
    public int[] saveSlots;
    public final int[][] tileMap;
    public final int[][] collisionMap;
    public float[][] colorTable;
    public boolean surfaceReady;
    public final int[] scores;
    public int selection;
    public boolean dirty;
    public boolean dirty2;
    public boolean dirty3;
    public boolean bonusReady;
    public boolean gameOver;
    public boolean dragging;
    public boolean touching;
    public boolean burstActive;
    public Tile[] tiles;
    public final int[] menuX;
    public final int[] menuY;
    public final int[] menuWidth;
    public final int[] menuHeight;
    public int scrollX;
    public int scrollY;
    public Stage stage;
    public int boardRight;
    public int cursorX;
    public int cursorY;
    public int idleTimer;
    public int hintTimer;
    public int shakeTimer;
    public int flashTimer;
    public boolean vibrate;
    public final int[] counters;
    public final int[][] records;
    public int shotSpeed;
    public int blockTimer;
    public int fadeCount;
    public int clearBoard;
    public int cursorRow;
    public int[] activeIndices;
    public int activeCount;
    public int[] itemIds;
    public int itemCount;
    public float scale;
    public int[] frameIndices;
    public int[] colorIndices;
    public int selectedItem;
    public int animState;
    public int jumpTimerB;
    public int jumpLimit;
    public ParticleEmitter camera3;
    public int offsetX;
    public int offsetY;
    public ObjectData focusObject;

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
                animator.execute(obj.sprite, obj);
                pushItems(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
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
                animator.execute(obj.sprite, obj);
                pushItems(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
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
                animator.execute(obj.sprite, obj);
                int events = obj.sprite.flags;
                if ((events & 0x40) != 0) {
                    if ((obj.flags & 1) != 0) obj.attackIndex = 1;
                    obj.state = 30;
                    break;
                }
                // Bits 1 and 4 both end the move.
                if ((events & 5) != 0) {
                    pushItems(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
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
                animator.execute(obj.sprite, obj);
                if ((obj.sprite.flags & 1) != 0 || (obj.sprite.flags & 32) != 0)
                    obj.state = 22;
                break;

            case 22:
                animator.execute(obj.sprite, obj);
                moveObject(obj, obj.velX, obj.velY);
                pushItems(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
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
                                collectObject(obj, target, 0, true);
                            }
                        }
                    }
                    activeCount = 0;
                    obj.comboCount = 0; obj.comboTimer = 0;
                    obj.timer = 0; obj.velX = 0; obj.velY = 0;
                    obj.sprite.frame = (obj.direction & 1) + 26;
                    animator.execute(obj.sprite, obj);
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
                animator.execute(obj.sprite, obj);
                Sprite sprite = obj.sprite;
                int events = sprite.flags;
                if ((events & 1) == 0 && (events & 0x60) == 0) {
                    break;
                }
                sprite.flags = events & InputState.mask(96);
                byte dir = obj.direction;
                int attack = obj.attackIndex;
                byte type = obj.attackTypes[attack];
                short power = obj.power;
                // strength is the slot's power plus the object's base power. It is stored into
                // effect.power as a byte, so sums above 127 wrap.
                int strength = obj.attackPowers[attack] + power;
                // Type 8 builds no projectile. It spawns randomInt(2) + 2 burst pieces and waits
                // in state 32 until they are gone.
                if (type == 8) {
                    burstActive = true;
                    spawnBurst(obj, randomInt(2) + 2, strength);
                    obj.state = 32;
                    break;
                }
                int speedSetting = obj.attackData[attack][3];
                // attackData[...][3] of 0 falls back to the shared shotSpeed. The value is shifted
                // left by 3, e.g. 15 becomes 120, and spawn offsets later undo this with speed >>
                // 3.
                int speed = (speedSetting == 0 ? shotSpeed : speedSetting) << 3;
                Effect effect = new Effect();
                Sprite effectSprite = new Sprite();
                effect.sprite = effectSprite;
                effect.flags = 2;
                // A pending skill overrides the attack type and strength
                if ((obj.flags & 1) != 0 && (obj.stateFlags & 0x80000000) != 0) {
                    int[] skill = SkillTable.skills[gameState.pendingSkill];
                    if (skill[5] == 104) {
                        type = 2;
                    } else if (skill[5] == 105) {
                        type = 3;
                    }
                    strength = SkillTable.skillPowers[skill[7]][1] + power;
                    gameState.pendingSkill = 0;
                }
                int velY;
                if (type == 1) {
                    effect.flags = 578;
                    effect.duration = 15;
                    effect.power = (byte) strength;
                    effectSprite.id = 121;
                    velY = 0;
                } else if (type == 2) {
                    effect.flags = 66;
                    speed = 135;
                    effect.duration = 12;
                    effect.power = (byte) strength;
                    effectSprite.id = 122;
                    velY = 0;
                } else if (type == 3) {
                    effect.flags = 6;
                    effect.duration = 12;
                    effect.delay = 20;
                    speed = 135;
                    velY = -42;
                    effect.accelX = 0;
                    effect.accelY = (short) 12;
                    effect.power = (byte) strength;
                    effectSprite.id = 123;
                } else if (type == 4) {
                    effect.flags = 578;
                    effect.duration = 12;
                    effect.power = (byte) strength;
                    effectSprite.id = 124;
                    velY = 0;
                } else if (type == 5) {
                    effect.flags = 562;
                    effect.duration = 8;
                    effect.delay = obj.shotParam;
                    // Type 5 sets speed from the horizontal distance to the player minus 2, times
                    // 8. A distance of 50 gives 384, and a distance below 2 gives a negative
                    // speed.
                    speed = (Math.abs(obj.x - gameState.player.x) - 2) << 3;
                    effect.power = (byte) strength;
                    effect.sprite.id = 125;
                    velY = 0;
                } else if (type == 6) {
                    effect.flags = 66;
                    effect.duration = 15;
                    effect.power = (byte) strength;
                    effectSprite.id = 126;
                    velY = 0;
                } else if (type == 7) {
                    effect.flags = 33474;
                    effect.duration = 10;
                    speed = 192;
                    effect.accelX = 0;
                    effect.accelY = (short) 12;
                    effect.power = (byte) strength;
                    effectSprite.id = 127;
                    effect.targetY = effect.y;
                    Effect trail = new Effect();
                    Sprite trailSprite = new Sprite();
                    trail.sprite = trailSprite;
                    trailSprite.id = 94;
                    trailSprite.frame = 1;
                    animator.step(trailSprite);
                    trail.duration = 99;
                    trail.velX = 0;
                    trail.velY = 0;
                    trail.accelY = 0;
                    int halfWidth = trail.sprite.width >> 1;
                    trail.boxLeft = (byte) -halfWidth;
                    int halfHeight = trail.sprite.height >> 1;
                    trail.boxTop = (byte) -halfHeight;
                    trail.boxRight = (byte) halfWidth;
                    trail.boxBottom = (byte) halfHeight;
                    trail.flags = 18464;
                    trail.owner = effect.owner;
                    trail.power = effect.power;
                    effect.child = trail;
                    velY = 0;
                } else if (type == 9) {
                    effect.flags = 738;
                    effect.duration = 8;
                    effect.accelX = 8;
                    effect.accelY = 32;
                    effect.power = (byte) strength;
                    effectSprite.id = 128;
                    Effect trail = new Effect();
                    Sprite trailSprite = new Sprite();
                    trail.sprite = trailSprite;
                    trailSprite.id = 128;
                    trailSprite.frame = 2;
                    animator.step(trailSprite);
                    trail.duration = 10;
                    trail.velX = 0;
                    trail.velY = 0;
                    trail.accelY = 0;
                    int halfWidth = trail.sprite.width >> 1;
                    trail.boxLeft = (byte) -halfWidth;
                    int halfHeight = trail.sprite.height >> 1;
                    trail.boxTop = (byte) -halfHeight;
                    trail.boxRight = (byte) halfWidth;
                    trail.boxBottom = (byte) halfHeight;
                    trail.flags = 18976;
                    trail.owner = effect.owner;
                    trail.power = effect.power;
                    effect.child = trail;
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
                        effect.velX = speed;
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
                        effect.velX = -speed;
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
                    effect.child.targetY = effect.targetY;
                }
                effect.owner = obj;
                effect.velY = velY;
                addEffect(effect);
                // A skill shot goes to state 31, which restores the base sprite id and clears bit
                // 31. Ordinary shots go to 90.
                if ((obj.stateFlags & 0x80000000) != 0) {
                    obj.state = 31;
                    break;
                }
                obj.state = 90;
                break;
            }

            case 31:
                animator.execute(obj.sprite, obj);
                if ((obj.sprite.flags & 1) != 0) {
                    obj.state = 100;
                    // Only bit 31 is cleared, the bit that sent the object here from state 30.
                    obj.stateFlags &= 0x7fffffff;
                    obj.sprite.id = gameState.baseSpriteId;
                }
                break;

            case 32: {
                int pending = 0;
                // Burst pieces still pending are effects whose sprite id is 166 with frame 0. The
                // state holds until none remain, which ends it on the first tick if none were
                // spawned.
                for (int i = 0; i < effectCount; i++) {
                    Sprite effectSprite = effects[i].sprite;
                    if (effectSprite.id == 166 && effectSprite.frame == 0) {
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
                animator.execute(obj.sprite, obj);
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
                animator.execute(obj.sprite, obj);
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
                        collectObject(obj, player, 0, true);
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
                obj.accelY = (short) 45;
                obj.stateFlags |= 0x10000000;
                obj.sprite.frame = obj.attackIndex * 2 + 16 + (obj.direction & 1);
                obj.state = 51;
                break;

            case 51:
                animator.execute(obj.sprite, obj);
                obj.velX += obj.accelX;
                obj.velY += obj.accelY;
                // Horizontal movement happens only when canMove returns a positive value. Vertical
                // movement is always applied, so a blocked leap still rises and falls.
                if (canMove(obj, (obj.velX >> 3) * 150 / 100, (obj.velY >> 3) * 150 / 100) > 0)
                    obj.x = Easing.scaleAdd(obj.velX >> 3, 150, 100, obj.x);
                obj.y = Easing.scaleAdd(obj.velY >> 3, 150, 100, obj.y);
                pushItems(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, true);
                if (--obj.timer <= 0) {
                    obj.comboCount = 0; obj.comboTimer = 0;
                    obj.timer = 0; obj.velX = 0; obj.velY = 0;
                    obj.stateFlags &= InputState.mask(268435456);
                    obj.sprite.flags &= InputState.mask(33);
                    obj.sprite.frame = (obj.direction & 1) + 20;
                    obj.state = 52;
                }
                break;

            case 52: {
                animator.execute(obj.sprite, obj);
                pushItems(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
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
                animator.execute(obj.sprite, obj);
                pushItems(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, true);
                int events = obj.sprite.flags;
                if ((events & 32) != 0) {
                    obj.sprite.flags = events & InputState.mask(32);
                    burstActive = true;
                    spawnBurst(obj, randomInt(2) + 2, obj.attackPowers[obj.attackIndex]);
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
                animator.execute(obj.sprite, obj);
                pushItems(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, true);
                // Flag 0x200 and stateFlags bit 0x10000000 stay set for the whole leap. States 67
                // and 78 clear them on landing.
                obj.flags |= 0x200;
                spawnEffect(obj, 91, 0, 12, obj.x, obj.y);
                obj.stateFlags |= 0x10000000;
                obj.baseY = obj.y;
                obj.velX = 300;
                obj.velY = -24;
                obj.accelY = (short) 3;
                obj.state = 66;
                break;

            case 66: {
                animator.execute(obj.sprite, obj);
                pushItems(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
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
                obj.velX = 0; obj.velY = 36; obj.accelY = (short) 6;
                break;
            }

            case 67:
                animator.execute(obj.sprite, obj);
                pushItems(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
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
                    obj.stateFlags &= 0xefffffff;
                    // Snap back to the stored baseY so the height added while falling leaves no
                    // offset after landing.
                    obj.y = obj.baseY;
                    obj.flags &= ~0x200;
                    obj.sprite.frame = obj.attackIndex * 2 + 20 + (obj.direction & 1);
                    obj.state = 68;
                }
                break;

            case 68:
                animator.execute(obj.sprite, obj);
                pushItems(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, true);
                if ((obj.sprite.flags & 1) != 0) obj.state = 100;
                break;

            case 70:
                // animState is a single field shared by all objects, so only one object can start
                // this sequence while it is nonzero. State 75 waits for it to return to 0.
                if (this.animState == 0) {
                    this.animState = 1;
                    obj.state = 75;
                    this.jumpTimerB = 48;
                }
                break;

            case 71:
                if (this.animState == 0) {
                    this.animState = 8;
                    this.jumpLimit = 1;
                    obj.state = 75;
                }
                break;

            case 72:
                if (this.animState == 0) {
                    this.animState = 8;
                    this.jumpLimit = 3;
                    obj.state = 75;
                }
                break;

            case 75:
                if (this.animState == 0) {
                    obj.state = 100;
                }
                break;

            case 76:
                obj.sprite.frame = obj.attackIndex * 2 + 16 + (obj.direction & 1);
                animator.execute(obj.sprite, obj);
                pushItems(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, true);
                obj.state = 77;
                obj.timer = 30;
                obj.originX = obj.x;
                obj.originY = obj.y;
                break;

            case 77: {
                animator.execute(obj.sprite, obj);
                pushItems(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, true);
                // Particles are emitted every third frame of the shared frameCounter, from the
                // position saved in state 76.
                if (frameCounter % 3 == 0) {
                    this.camera3.emit(obj.originX, obj.originY, 16);
                    this.camera3.setDelay(2);
                    this.camera3.scatter(-90, 75, 0, 20);
                    this.camera3.setAngleRange(0, 5, true);
                    this.camera3.setLifetime(20, 22);
                    this.camera3.setSpeed(7, 9);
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
                obj.stateFlags |= 0x10000000;
                obj.sprite.frame = (obj.direction & 1) + 22;
                animator.execute(obj.sprite, obj);
                ObjectData player = gameState.player;
                obj.x = player.x;
                obj.baseY = player.y;
                obj.velX = 0; obj.velY = 24; obj.accelY = 4; obj.airStage = 1;
                obj.state = 78;
                break;
            }

            case 78:
                animator.execute(obj.sprite, obj);
                pushItems(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, true);
                // The same counter scheme with velY 24 and accelY 4 runs 24, 52, 84, 120, 160
                // (airStage 1), 204 (airStage 2). It lands on the sixth tick.
                obj.velX += obj.velY;
                obj.y += obj.velY;
                obj.velY += obj.accelY;
                if (obj.velX > 130) obj.airStage = 1;
                if (obj.velX > 160) obj.airStage = 2;
                if (obj.velX >= 200) {
                    obj.stateFlags &= 0xefffffff;
                    obj.y = obj.baseY;
                    obj.flags &= ~0x200;
                    obj.sprite.frame = (obj.direction & 1) + 24;
                    obj.state = 79;
                }
                break;

            case 79:
                animator.execute(obj.sprite, obj);
                pushItems(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, true);
                if ((obj.sprite.flags & 1) != 0) obj.state = 100;
                break;

            case 80:
                this.gameOver = false;
                obj.sprite.frame = (obj.direction & 1) + 28;
                obj.sprite.flags &= InputState.mask(33);
                obj.flags |= 0x40000000;
                obj.statusFlags &= InputState.mask(32);
                this.blockTimer = 99;
                obj.state = 81;
                this.cursorRow = -80;
                resetMenuState();
                animator.execute(obj.sprite, obj);
                gameState.fadeLevel = 1;
                this.blockTimer = 99;
                this.fadeCount = 1;
                this.cursorRow = -30;
                obj.state = 82;
                break;

            case 81:
                // Each tick frees the sprite at fadeLevel + 2048 and then advances, so successive
                // ids are released in order.
                imageBank.freeSprite(gameState.fadeLevel + 2048);
                gameState.fadeLevel++;
                animator.execute(obj.sprite, obj);
                if (!this.tickTimer()) {
                    this.blockTimer = 99;
                    this.fadeCount = 1;
                    this.cursorRow = -30;
                    obj.state = 82;
                }
                break;

            case 82:
                imageBank.freeSprite(gameState.fadeLevel + 2048);
                gameState.fadeLevel++;
                animator.execute(obj.sprite, obj);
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
                    preloadAndCollect();
                }
                break;

            case 85:
                obj.sprite.frame = (obj.direction & 1) + 32;
                obj.sprite.flags &= InputState.mask(33);
                obj.hitsLeft = obj.hitCount;
                obj.attackIndex = 0;
                // The opening hit is 60% of power with integer truncation, e.g. power 45 gives 27.
                // attackPowers[1] is zeroed for the whole sequence.
                obj.attackPowers[0] = obj.power * 60 / 100;
                obj.attackPowers[1] = 0;
                // If hitCount is 0 or 1, hitsLeft is already 0 or below here, so state 86 goes
                // straight to its finishing branch.
                obj.hitsLeft--;
                obj.state = 86;
                obj.velX = 0;
                break;

            case 86: {
                animator.execute(obj.sprite, obj);
                pushItems(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, false);
                // The sound is requested on every tick while status bit 16 is set.
                if ((obj.statusFlags & 16) != 0) playSoundForState(obj.soundId);
                if (obj.hitsLeft <= 0) {
                    int events = obj.sprite.flags;
                    if ((events & 1) != 0) {
                        obj.sprite.flags = events & InputState.mask(33);
                        obj.sprite.frame = (obj.direction & 1) + 30;
                        // With status bit 16 set, the finishing animation in state 87 is skipped.
                        if ((obj.statusFlags & 16) != 0) {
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
                    obj.attackPowers[0] = ((obj.hitCount - obj.hitsLeft) * 10 + 50) * obj.power / 100;
                    pushItems(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                            obj.x + obj.boxRight, obj.y + obj.boxBottom, false, false);
                    gameState.hitCounter++;
                }
                break;
            }

            case 87: {
                animator.execute(obj.sprite, obj);
                int spriteFlags = obj.sprite.flags;
                pushItems(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, false);
                if ((obj.sprite.flags & 1) != 0) {
                    obj.state = 88;
                }
                break;
            }

            case 88:
                animator.execute(obj.sprite, obj);
                pushItems(obj, obj.x + obj.boxLeft, obj.y + obj.boxTop,
                        obj.x + obj.boxRight, obj.y + obj.boxBottom, false, false);
                if ((obj.sprite.flags & 1) != 0) {
                    preloadAndCollect();
                    this.gameOver = true;
                    if ((obj.statusFlags & 16) != 0) {
                        if ((obj.flags & 1) != 0) {
                            for (int j = 0; j < activeCount; j++) {
                                ObjectData target = objects[activeIndices[j]];
                                if (target != null) {
                                    target.direction = (byte) (obj.direction & 1);
                                    if ((target.flags & 0x100) == 0) target.hitState = 22;
                                    collectObject(obj, target, 0, true);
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
                    if (inventory.getCount(206) > 0) inventory.addItem(206, -1);
                    else obj.life = 0;
                    obj.state = 90;
                }
                break;

            case 90:
                animator.execute(obj.sprite, obj);
                if ((obj.sprite.flags & 1) != 0) obj.state = 100;
                break;

            case 100:
                // The 5-point award needs flag 0x40000000 set and stateFlags bit 0x1000000 clear.
                if ((flags & 0x40000000) != 0 && (obj.stateFlags & 0x1000000) == 0) {
                    gameState.score += 5;
                    obj.statusFlags |= 4;
                }
                if ((obj.statusFlags & 0x400) != 0) obj.statusFlags &= InputState.mask(4);
                // A combo that reached 5 restarts from zero instead of carrying over.
                if (obj.comboCount >= 5) { obj.comboTimer = 0; obj.comboCount = 0; }
                obj.state = 0;
                obj.flags &= InputState.mask(1073872896);
                obj.sprite.flags &= InputState.mask(97);
                obj.sprite.frame = (obj.direction & 1) + 0;
                animator.execute(obj.sprite, obj);
                break;

            default:
                break;
        }

    }

}
