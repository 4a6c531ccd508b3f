package app.render;
import android.opengl.GLSurfaceView;
import common.Service;
import net.TextureBank;
import util.ScriptUtil;

public final class AppContext implements GLSurfaceView.Renderer {
    public static byte[] scriptBank;
    public static AnimEngine animEngine;
    public static Camera camera;
    public static int eventLock;
    public static int blockerCount;
    /**
     * blockLeft, blockTop, blockRight and blockBottom are parallel tables of carry areas, and only
     * indices below blockerCount are live.
     */
    public static int[] blockLeft;
    public static int[] blockTop;
    public static int[] blockRight;
    public static int[] blockBottom;
    public static int objectCount;
    public static Actor[] objects;
    public static GameState gameState;
    public int counter;
    public int limit;
    public int[] indices;
    public int[] handles;
    public float[] weights;
    public int total;
    public Service service;
    public DataStore dataStore;
    public int scale = 1;
    public boolean isClearRequested = false;
    public boolean isActionAllowed = false;
    public Callback callback;
    public String label;
    public byte mode;
    public int width;
    public int height;
    public boolean paused;
    public int originX;
    public int originY;
    public float[] coords;
    public final int[] viewport;
    public int state;
    public int step;
    public int offsetX;
    public int offsetY;
    public int depth;
    public int level;
    public int stage;
    public int[] counts;
    public int index;
    public int[] flags;
    public float[][] matrices;
    public final int[] params;
    public int selection;
    public int timer;
    public int result;
    public boolean visible;
    public boolean loaded;
    public boolean ready;
    public Node[] nodes;
    public final int[] buffer;
    public final int[] scratch;
    public final int[] temp;
    public final int[] work;
    public int cursor;
    public int target;
    public int tick;
    public int delay;
    public int position;
    public int length;
    public int start;
    public int end;
    public final int[] table;
    public int charW;
    public int charH;
    public int aniCount;
    public int[] order;
    public int sequence;
    public int page;
    public int[] slots;
    public int sceneId;

    /**
     * Runs one pass of an actor's command script from scriptBank, moving it, changing its state
     * and applying effects until a command ends the pass.
     */
    public final void updateActorImpl(Actor actor) {

        // While aniCount is above 0, no actor script advances and waits do not count down.
        if (aniCount > 0) return;

        int aflag = actor.flags;

        // This runs before the skip checks below, so an actor with 0x400000 still has its wait
        // cleared even on calls where 0x34000 or 0x800000 stop it. Those early returns leave
        // waitNow untouched, so the countdown is frozen while they apply.
        if ((aflag & 0x400000) != 0)
            actor.waitNow = 0;

        if ((0x34000 & aflag) != 0)
            return;

        if ((aflag & 0x800000) != 0)
            return;  // special

        // waitNow counts down once per call, and the script runs only when it reaches 0 or below.
        // For example, waitTime 3 runs the script on every third call. Zeroing waitNow above makes
        // the decrement go negative, so the script runs on every call.
        if (--actor.waitNow > 0) return; // need wait?
        actor.waitNow = actor.waitTime;

        byte[] object = scriptBank;

        // A sprite_basei of 0 means the script offset is not yet looked up. The lookup is passed
        // scriptID*2; for example, ID 5 passes 10.
        if (actor.sprite_basei == 0) {

            actor.sprite_basei = ScriptUtil.resolveOffset(actor.scriptID << 1, object);
            actor.sprite_posi = 0;

        }

        boolean next = true;

        while (next) {

            // Each command is an opcode byte at `at`, and its operands start at at+2. Each case
            // advances sprite_posi by its own length (for example 3 for 21, 6 for 41, 10 for 36),
            // so a script byte layout must match these lengths exactly. Cases that set next to
            // false end this call, and the others fall through to the following command in the
            // same call.
            int at = actor.sprite_basei + actor.sprite_posi;
            byte cmd = object[at];

            switch (cmd) {

                case 2: {
                    // switch to another script
                    actor.scriptID = (short) (object[at + 2] + 256 & 0xFF);
                    actor.sprite_basei = 0;
                    actor.sprite_posi = 0;
                    next = false;
                    break;
                }

                case 50: {
                    finishSprite(actor);
                    actor.sprite_posi += 2;
                    next = false;
                    break;
                }

                case 21: {
                    // patrol horizontally around the base position
                    if ((actor.flags & 0x540000) == 0) {

                        actor.waitTime2 = 0;

                        // The range is the operand scaled by 1.5, in character widths: 4 gives
                        // 6*charW and 3 gives 4*charW.
                        int range = object[at + 2] * 150 / 100 * charW;

                        if ((actor.faily & 1) == 0) {

                            if (actor.posX <= actor.baseX - range) {
                                actor.faily = 1;
                            } else {
                                moveObject(actor, -actor.speed, 0);
                            }

                        } else if (actor.posX >= actor.baseX + range) {
                            actor.faily = 0;
                        } else {
                            moveObject(actor, -actor.speed, 0);
                        }

                        actor.flags |= 0x80000;
                        Sprite spr = actor.sprite;
                        spr.frame = (actor.faily & 1) + 2;
                        animEngine.execute(spr, actor);

                        next = false;
                    }

                    // The position moves past this command even when it runs, so each pass through
                    // the script performs one patrol step.
                    actor.sprite_posi += 3;
                    break;
                }

                case 22: {
                    // patrol vertically around the base position
                    if ((actor.flags & 0x540000) == 0) {

                        actor.waitTime2 = 0;

                        int range = object[at + 2] * 150 / 100 * charH;
                        byte dir = actor.faily;

                        // The high nibble of faily holds the vertical heading (0x10 up, 0x20
                        // otherwise), and the low nibble is kept. A nibble of 0 takes the downward
                        // branch.
                        if ((dir & 0xF0) == 0x10) {

                            if (actor.posY <= actor.baseY - range) {
                                actor.faily = (byte) ((dir & 0x0F) + 0x20);
                            } else {
                                moveObject(actor, 0, -actor.speed);
                            }

                        } else if (actor.posY >= actor.baseY + range) {
                            actor.faily = (byte) ((dir & 0x0F) + 0x10);
                        } else {
                            moveObject(actor, 0, actor.speed);
                        }

                        actor.flags |= 0x80000;
                        Sprite spr = actor.sprite;
                        spr.frame = (actor.faily & 1) + 2;
                        animEngine.execute(spr, actor);

                        next = false;
                    }

                    actor.sprite_posi += 3;
                    break;
                }

                case 31: {
                    if ((actor.flags & 0x400000) == 0) {
                        // Operands are scaled by 1.5 with integer division that truncates toward
                        // zero: 3 gives 4 and -3 gives -4.
                        actor.sprite_dx = object[at + 2] * 150 / 100;
                        actor.sprite_dy = object[at + 3] * 150 / 100;
                        actor.sprite_delay = object[at + 4];
                        actor.waitTime2 = 0;
                        next = false;
                    }

                    actor.sprite_posi += 5;
                    break;
                }

                case 32: {
                    if ((actor.flags & 0x400000) != 0) {

                        actor.sprite_posi += 2;

                    } else {

                        // Delay d gives d+1 moves before the script advances. For example, 2
                        // counts down 1, 0, -1. The position stays on this command until then, so
                        // each call makes one step.
                        actor.sprite_delay--;
                        actor.posX += actor.sprite_dx;
                        actor.posY += actor.sprite_dy;
                        actor.flags |= 0x80000;
                        actor.waitTime2 = 0;

                        Sprite spr = actor.sprite;
                        spr.frame = (actor.faily & 1) + 2;
                        animEngine.execute(spr, actor);

                        if (actor.sprite_delay < 0) {

                            actor.sprite_dx = 0;
                            actor.sprite_dy = 0;
                            actor.sprite_posi += 2;
                        }

                        if ((actor.sprite.sticks & 4) != 0) {
                            int x = actor.posX;
                            int y = actor.posY;
                            pushItems(actor, x + actor.sticksLeft, y + actor.sticksTop,
                                    x + actor.sticksRight, y + actor.sticksBottom, false, false);
                        }
                    }

                    next = false;
                    break;
                }

                case 41: {
                    // act when the player is inside the area around the actor
                    if (--actor.ai_Count <= 0) {
                        actor.ai_Count = 0;
                    }

                    // The area half-sizes are unsigned operands scaled by 1.5. ai_Count is a
                    // cooldown that is clamped at 0 and refilled from ai_Param after each action.
                    int px = (object[at + 2] + 256 & 0xFF) * 150 / 100;
                    int py = (object[at + 3] + 256 & 0xFF) * 150 / 100;
                    int x = actor.posX;
                    int y = actor.posY;

                    if (overlapsRect(x - px, y - py, x + px, y + py, gameState.player)
                            && randomInt(100) < object[at + 4]
                            && actor.ai_Count <= 0) {

                        actor.ai_Count = actor.ai_Param;
                        actor.waitTime2 = 0;
                        actor.actValue = object[at + 5];
                        applyAction(actor, 0);
                    }

                    actor.sprite_posi += 6;
                    next = false;
                    break;
                }

                case 42: {
                    actor.cntA1 = object[at + 2] + 256 & 0xFF;
                    actor.cntA2 = object[at + 3] + 256 & 0xFF;
                    actor.cntA3 = object[at + 4] + 256 & 0xFF;
                    actor.cntA4 = object[at + 5] + 256 & 0xFF;
                    actor.sprite_posi += 6;

                    next = false;
                    break;
                }

                case 11: {
                    // chase the player
                    if ((actor.flags & 0x500000) == 0) {

                        int range = object[at + 2] * charW;
                        int distX = Math.abs(gameState.player.posX - actor.posX);
                        int chance = randomInt(100);
                        int aflag2 = actor.flags;

                        if ((aflag2 & 0x4000000) == 0 && (chance > object[at + 5] || distX > range)) {
                            actor.flags = ~0xC0000 & aflag2;
                            actor.sprite_posi += 6;
                            // This break leaves the switch before the += 6 at the end of the case,
                            // so the command is skipped once and the loop goes on to the next one.
                            // Flag 0x4000000 (set by command 14) bypasses the roll and range test.
                            break;
                        }

                        int nearX = object[at + 3] * charW;
                        int nearY = object[at + 4] * charH;
                        int distY = Math.abs(gameState.player.posY - actor.posY);

                        if (distX < nearX && distY < nearY) {
                            actor.flags &= ~0xC0000;
                            actor.sprite_posi += 6;
                            break;
                        }

                        int x = actor.posX;
                        int playerX = gameState.player.posX;

                        if (x - playerX < 0) {
                            actor.faily = (byte) (actor.faily & 0xF0 | 1);
                        } else {
                            actor.faily = (byte) (actor.faily & 0xF0 | 0);
                        }

                        int move = actor.speed;

                        // A speed of 0 or below skips all movement, which also keeps the divisions
                        // by speed below from dividing by zero.
                        if (move > 0) {

                            // dist is twice the horizontal gap: a gap of 10 gives 20. When dist is
                            // no larger than speed, the step is the exact remaining x difference
                            // instead of a full speed step.
                            int dist = Math.abs(playerX - x) + distX;
                            int steps = dist / move;

                            if (dist > nearX || (actor.flags & 0x4000000) != 0) {
                                if (dist > move) {
                                    if (gameState.player.posX < actor.posX) {
                                        move = -move;
                                    }
                                } else {
                                    move = gameState.player.posX - actor.posX;
                                }
                                moveObject(actor, move, 0);
                            }

                            int dy = Math.abs(gameState.player.posY - actor.posY);

                            if (dy > nearY || (actor.flags & 0x4000000) != 0) {

                                int diffY = gameState.player.posY - actor.posY;
                                // This spreads the vertical gap over dy/speed steps. For example,
                                // dy 23 with speed 5 gives 4 steps of 23/4 = 5. When dy is less
                                // than speed, the step count is 0 and the whole gap is covered at
                                // once.
                                int stepsY = dy / actor.speed;

                                if (stepsY > 0) {
                                    moveObject(actor, 0, diffY / stepsY);
                                } else {
                                    moveObject(actor, 0, diffY);
                                }
                            }
                        }

                        Sprite spr = actor.sprite;
                        spr.frame = (actor.faily & 1) + 2;
                        animEngine.execute(spr, actor);

                        actor.flags |= 0xC0000;
                        actor.waitTime2 = 0;
                        next = false;
                    }

                    actor.sprite_posi += 6;
                    break;
                }

                case 12: {
                    // back away from the player
                    if ((actor.flags & 0x400000) == 0) {

                        int range = object[at + 2] * charW;
                        int distX = Math.abs(gameState.player.posX - actor.posX);
                        int chance = randomInt(100);
                        int aflag2 = actor.flags;

                        // While 0x100000 is set, the roll counts as 100, so any operand below 100
                        // ends the flee and clears 0x180000.
                        if ((aflag2 & 0x100000) != 0) {
                            chance = 100;
                        }

                        if (chance > object[at + 4] || distX > range) {
                            actor.flags = ~0x180000 & aflag2;
                            actor.sprite_posi += 5;
                            break;
                        }

                        int x = actor.posX;
                        int playerX = gameState.player.posX;

                        if (x - playerX < 0) {
                            actor.faily = (byte) (actor.faily & 0xF0 | 1);
                        } else {
                            actor.faily = (byte) (actor.faily & 0xF0 | 0);
                        }

                        int near = object[at + 3] * charW;
                        int move = actor.speed;

                        if (move > 0) {

                            int steps = distX / move;

                            if (distX < near) {

                                // When the gap is no larger than speed, the actor moves back by
                                // exactly the gap. For example, x 10 with the player at 13 and
                                // speed 5 gives a move of -3.
                                if (distX > move) {
                                    if (playerX > x) {
                                        move = -move;
                                    }
                                } else {
                                    move = -(playerX - x);
                                }

                                moveObject(actor, move, 0);

                                Sprite spr = actor.sprite;
                                spr.frame = (actor.faily & 1) + 2;
                                animEngine.execute(spr, actor);

                                actor.flags |= 0x180000;
                                actor.waitTime2 = 0;

                            } else {
                                actor.flags = ~0x100000 & aflag2;
                            }
                        }

                        next = false;
                    }

                    actor.sprite_posi += 5;
                    break;
                }

                case 13: {
                    if ((actor.flags & 0x100000) == 0
                            && (randomInt(100) <= object[at + 3] || (actor.flags & 0x400000) != 0)) {

                        int[] pls = {-2, 2};
                        int aflag2 = actor.flags;

                        // Flag 0x40 makes focus the gauge. Otherwise the gauge is hp as a
                        // percentage, so maxHP must be nonzero here and in commands 16 to 19.
                        int tcur = (aflag2 & 0x40) != 0 ? (int) actor.focus : actor.hp * 100 / actor.maxHP;

                        if ((aflag2 & 0x400000) != 0) {

                            byte dist = object[at + 4];

                            if (dist > 0) {
                                // pls maps faily bit 0 to -2 or +2. Operand 4 moves 4*150/100*2 =
                                // 12 units right when the bit is set.
                                actor.posX = dist * 150 / 100 * pls[actor.faily & 1] + actor.posX;
                            } else {
                                actor.posX = actor.speed * 150 / 100 * pls[actor.faily & 1] + actor.posX;
                            }

                            Sprite spr = actor.sprite;
                            spr.frame = (actor.faily & 1) + 2;
                            animEngine.execute(spr, actor);

                            int newFlags = actor.flags | 0x480000;
                            actor.flags = newFlags;
                            actor.waitTime2 = 0;

                            byte dir = actor.faily;

                            // left the screen
                            if ((dir & 1) != 0) {
                                // Past 32 units beyond the camera edge, an actor with soldCT above
                                // 0 is parked: bit 0x2000000 is cleared, 0x8000 is set, and the
                                // standing frame is shown. Any other actor is removed.
                                if (actor.posX > camera.boundsMaxX + 32) {

                                    if (actor.soldCT > 0) {

                                        actor.flags = newFlags & 0xFDFFFFFF | 0x8000;
                                        actor.flagsC |= 1;
                                        actor.moveID = 0;

                                        Sprite spr2 = actor.sprite;
                                        spr2.frame = (dir & 1) + 0;
                                        animEngine.execute(spr2, actor);
                                    } else {
                                        removeObject(actor);
                                    }
                                }
                            } else if (actor.posX < camera.boundsMinX - 32) {

                                if (actor.soldCT > 0) {

                                    actor.flags = newFlags & 0xFDFFFFFF | 0x8000;
                                    actor.flagsC |= 1;
                                    actor.moveID = 0;

                                    Sprite spr2 = actor.sprite;
                                    spr2.frame = (dir & 1) + 0;
                                    animEngine.execute(spr2, actor);
                                } else {
                                    removeObject(actor);
                                }
                            }

                            next = false;

                        } else if (tcur <= object[at + 2] && ((actor.flags = aflag2 | 0x480000) & 0x40) == 0) {

                            if (actor.posX - gameState.player.posX < 0) {
                                actor.faily = (byte) (actor.faily & 0xF0 | 0);
                            } else {
                                actor.faily = (byte) (actor.faily & 0xF0 | 1);
                            }
                        }
                    }

                    actor.sprite_posi += 5;
                    break;
                }

                case 14: {
                    int range = object[at + 2] * 150 / 100 * charW;

                    if (Math.abs(gameState.player.posX - actor.posX) < range) {
                        actor.flags |= 0x4000000;
                    }

                    actor.sprite_posi += 3;
                    break;
                }

                case 15: {
                    if ((actor.flags & 0x100000) == 0) {

                        int prt = randomInt(100);

                        if (prt <= object[at + 2] || (actor.flags & 0x400000) != 0) {

                            int[] pls = {-2, 2};
                            int aflag2 = actor.flags;

                            if ((aflag2 & 0x400000) != 0) {

                                int side = actor.faily & 1;
                                actor.posX = actor.speed * pls[side] + actor.posX;

                                Sprite spr = actor.sprite;
                                spr.frame = side + 2;
                                animEngine.execute(spr, actor);

                                int newFlags = actor.flags | 0x480000;
                                actor.flags = newFlags;
                                actor.waitTime2 = 0;

                                byte dir = actor.faily;

                                // left the screen
                                if ((dir & 1) != 0) {
                                    if (actor.posX > camera.boundsMaxX + 32) {

                                        if (actor.soldCT > 0) {

                                            actor.flags = newFlags & 0xFDFFFFFF | 0x8000;
                                            actor.flagsC |= 1;
                                            actor.moveID = 0;

                                            Sprite spr2 = actor.sprite;
                                            spr2.frame = (dir & 1) + 0;
                                            animEngine.execute(spr2, actor);
                                        } else {
                                            removeObject(actor);
                                        }
                                    }
                                } else if (actor.posX < camera.boundsMinX - 32) {

                                    if (actor.soldCT > 0) {

                                        actor.flags = newFlags & 0xFDFFFFFF | 0x8000;
                                        actor.flagsC |= 1;
                                        actor.moveID = 0;

                                        Sprite spr2 = actor.sprite;
                                        spr2.frame = (dir & 1) + 0;
                                        animEngine.execute(spr2, actor);
                                    } else {
                                        removeObject(actor);
                                    }
                                }

                                next = false;

                            } else if (eventLock <= 0 && ((actor.flags = aflag2 | 0x480000) & 0x40) == 0) {

                                if (actor.posX - gameState.player.posX < 0) {
                                    actor.faily = (byte) (actor.faily & 0xF0 | 0);
                                } else {
                                    actor.faily = (byte) (actor.faily & 0xF0 | 1);
                                }
                            }
                        }
                    }

                    actor.sprite_posi += 3;
                    break;
                }

                case 16: {
                    if (actor.hp * 100 / actor.maxHP <= object[at + 2]) {

                        Sprite spr = actor.sprite;
                        spr.animId = object[at + 3];
                        animEngine.execute(spr, actor);
                    }

                    actor.sprite_posi += 4;
                    break;
                }

                case 17: {
                    if (actor.hp * 100 / actor.maxHP <= object[at + 2]) {

                        if (object[at + 7] != 0) {
                            actor.moveID = 22;
                            actor.flags |= 0x800000;
                        }

                        // Operand bytes are signed, so a negative value sign-extends and sets
                        // every high bit of flags. For example, -1 ORs in all 32 bits. Only the
                        // bits in 0xF3B9FC00 survive from the old flags.
                        byte newFlags = object[at + 6];
                        if (newFlags != 0) {
                            int vt3 = actor.flags & 0xF3B9FC00 & ~0x80;
                            actor.flagsB &= ~0x18;
                            actor.flagsC &= ~0x10;
                            actor.flags = newFlags | vt3;
                        }

                        byte newScript = object[at + 5];
                        if (newScript != 0) {
                            actor.scriptID = (short) newScript;
                            actor.sprite_basei = 0;
                            actor.sprite_posi = 0;
                        }

                        byte newAnim = object[at + 4];
                        if (newAnim != 0) {
                            Sprite spr = actor.sprite;
                            spr.animId = newAnim;
                            animEngine.execute(spr, actor);
                        }

                        byte newSprite = object[at + 3];
                        if (newSprite != 0) {
                            loadSpriteData(actor, actor.spriteID = (short) newSprite);
                        }
                    }

                    actor.sprite_posi += 8;
                    next = false;
                    break;
                }

                case 18: {
                    if (actor.hp * 100 / actor.maxHP <= object[at + 2]) {

                        int unitLevel = object[at + 4] + 20;
                        createUnit(actor, actor.posX, actor.posY, actor.faily, object[at + 3], unitLevel);
                    }

                    actor.sprite_posi += 5;
                    next = false;
                    break;
                }

                case 19: {
                    if (actor.hp * 100 / actor.maxHP <= object[at + 2]) {

                        byte num = object[at + 3];

                        for (int i2 = 0; i2 < num; i2++) {
                            spawnGimmick(actor.kindID, object[at + 4], actor.posX, actor.posY, actor.faily);
                        }

                        // A type operand of 0 removes this actor and leaves the script position
                        // where it is. A negative count spawns nothing.
                        if (object[at + 4] == 0) {
                            actor.flags |= 0x2008000;
                            removeObject(actor);
                            next = false;
                            break;
                        }
                    }

                    actor.sprite_posi += 5;
                    next = false;
                    break;
                }

                case 35: {
                    if (--actor.ai_Count <= 0) {
                        actor.ai_Count = 0;
                    }

                    if (randomInt(100) < object[at + 2] && actor.ai_Count <= 0) {

                        actor.ai_Count = actor.ai_Param;
                        actor.waitTime2 = 0;
                        actor.actValue = object[at + 3];
                        applyAction(actor, 0);
                    }

                    actor.sprite_posi += 4;
                    next = false;
                    break;
                }

                case 36: {
                    actor.areaX = (short) object[at + 2];
                    actor.areaY = (short) object[at + 3];
                    actor.areaW = (short) object[at + 4];
                    actor.areaH = (short) object[at + 5];
                    actor.sprite_dx = object[at + 6] * 150 / 100;
                    actor.sprite_dy = object[at + 7] * 150 / 100;
                    // The step count for command 37 is read from the script at at+8 rather than
                    // from a single byte.
                    actor.sprite_delay = ScriptUtil.resolveOffset(at + 8, object);

                    // build the carrying area
                    int left = actor.areaX * charW + actor.posX;
                    int top = actor.areaY * charH + actor.posY;
                    int right = actor.areaW * charW + left;
                    int bottom = actor.areaH * charH + top;

                    // GUARD - MAX
                    if (blockerCount < blockLeft.length) {
                        enqueueDraw(left, top, right, bottom);
                    }

                    actor.sprite_posi += 10;
                    next = false;
                    break;
                }

                case 37: {
                    if (--actor.sprite_delay >= 0) { // NEXT COUNT

                        for (int i2 = objectCount; i2 > 0; i2--) {

                            Actor pActor = objects[objectCount - i2];

                            // 自分以外
                            if (pActor != actor) {

                                int pflag = pActor.flags;

                                if ((0xA000 & pflag) == 0 && (pflag & 0x5F) != 0) {

                                    int y = pActor.posY;

                                    // Actors flagged 0x10000000 in flagsB are tested at startY
                                    // rather than their current y.
                                    if ((pActor.flagsB & 0x10000000) != 0) {
                                        y = pActor.startY;
                                    }

                                    for (int i3 = 0; i3 < blockerCount; i3++) {

                                        int v0 = blockLeft[i3];
                                        int v1 = blockTop[i3];
                                        int v2 = blockRight[i3];
                                        int v3 = blockBottom[i3];
                                        int x = pActor.posX;

                                        // carry whoever stands inside an area
                                        if (x >= v0 && y >= v1 && x <= v2 && y <= v3) {
                                            pActor.posX = x + actor.sprite_dx;
                                            pActor.posY += actor.sprite_dy;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        for (int i2 = 0; i2 < blockerCount; i2++) {

                            blockLeft[i2] = blockLeft[i2] + actor.sprite_dx;
                            blockTop[i2] = blockTop[i2] + actor.sprite_dy;
                            blockRight[i2] += actor.sprite_dx;
                            blockBottom[i2] += actor.sprite_dy;

                        }

                        actor.posX += actor.sprite_dx;
                        actor.posY += actor.sprite_dy;

                        next = false;
                        break;
                    }

                    // The areas are shared static tables, so this clears every queued area,
                    // including any added by other actors.
                    blockerCount = 0;
                    actor.sprite_delay = 0;
                    actor.sprite_posi += 2;

                    next = false;
                    break;
                }

                default:
                    break;
            }

            // Byte 127 marks the end of a script: the next pass starts again at its first command.
            // Opcodes that are not listed in the switch do not move the position, so only this
            // check can end the loop on such a byte.
            if (object[actor.sprite_basei + actor.sprite_posi] == 127) {
                actor.sprite_posi = 0;
                next = false;
            }

        }


        // IDLE
        if (++actor.waitTime2 >= 6 && (actor.flags & 0x880000) == 0) {
            Sprite spr = actor.sprite;
            spr.frame = (actor.faily & 1) + 0;        // set normal
            animEngine.execute(spr, actor);
        }

    }

}
