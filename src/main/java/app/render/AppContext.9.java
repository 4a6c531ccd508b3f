package app.render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import core.Canvas;
import core.Font;
import net.TextureBank;
import util.Easing;

import com.wagame.SpExSangoSPLite.SpExSangoSP;

/**
 * Renderer that also holds game and menu state as public fields. The object and effect tables are
 * static, so every instance shares them.
 */
public final class AppContext implements GLSurfaceView.Renderer {
    public int phase;
    public int stage;
    public int activeSprite;
    public int pageCount;
    public TextureBank wallet;
    public Font font;
    public Font smallFont;
    public SpExSangoSP app;
    public int backImage;
    public int[][] tileGrid;
    public int state = 1;
    public boolean loaded = false;
    public boolean dirty = false;
    public final int offsetX;
    public ColorFilter[] colorFilters;
    public Listener listener;
    public String title;
    public byte mode;
    public int frameDelay;
    public int baseDelay;
    public boolean dirty2;
    public int lives2;
    public int selectedIndex2;
    public float[] matrix;
    public final int[] colorIndices;
    public final int[] keyStates;
    public int startY;
    public int ballCount;
    public int cursorX2;
    public int ammo2;
    public int energy;
    public int blinkTimer;
    public int scrollX;
    public int ballSpeed;
    public boolean checked;
    public float zoom;
    public float alpha2;
    public final int[][] mapLayer;
    public final int[][] hitLayer;
    public int[] spawnTable;
    public final int[][] zoneLayer;
    public float[][] matrices;
    public boolean dragging;
    public int cursorX3;
    public boolean canScroll;
    public boolean locked;
    public boolean animStep2;
    public boolean final_warrior1;
    public boolean dirty3;
    public boolean final_warrior2;
    public int scrollY;
    public final int[] touchX;
    public final int[] touchY;
    public final int[] rankTable;
    public final int[] itemCounts;
    public final int[] shopPrices;
    public int ballScore;
    public int ballLevel;
    public int ballDelay;
    public int maxSprites;
    public int curY;
    public int actionParam;
    public int anchor;
    public int checkStart;
    public int bonusPendingMillis;
    public int cursorY2;
    public int animParam;
    public int menuIndex;
    public int scrollLimit;
    public int[] buttonX;
    public int waveIndex;
    public final int[] buttonY;
    public final int[] buttonWidth;
    public int blockTimer;
    public int[] unitTable;
    public int pauseTimer;
    public int messageLine;
    public int soundId;
    public int[] soundIds;
    public int fadeLevel;
    public boolean animating;
    public int animState;
    public int viewTop;
    public int viewBottom;
    public int depthBase;
    public PathMover[] jumpSprites;
    public int dragStartY;
    public int[][] endPoints;
    public int[][] colorTable2;
    public int jumpSteps;
    public int bossPhase;
    public int clipLimit;
    public ObjectData focusObject;

    public final void updateObjects() {
        GameStateData gameStateData = AppContext.gameState;
        ObjectData playerObject = gameStateData.player;
        // Player flag 0x4000 freezes every object update.
        if ((playerObject.flags & 0x4000) != 0) {
            return;
        }
        int timedTalkId = gameStateData.timedTalkId;
        // talkTimer only counts down while timedTalkId is positive. On expiry the talk is queued
        // and this update ends.
        if (timedTalkId > 0 && --gameStateData.talkTimer <= 0) {
            gameStateData.talkTimer = 0;
            queueTalk(playerObject, timedTalkId);
            return;
        }
        int watchId = gameStateData.watchId;
        // A watched object that no longer exists queues watchTalkId. watchId is cleared first,
        // which stops this branch on later updates, and the update ends.
        if (watchId > 0 && findObject(watchId) == null) {
            GameStateData gameStateData2 = AppContext.gameState;
            gameStateData2.watchId = 0;
            queueTalk(gameStateData2.player, gameStateData2.watchTalkId);
            return;
        }
        // Floored at zero so it never goes negative.
        if (--activeCount3 <= 0) {
            activeCount3 = 0;
        }
        // Only objects with active > 0 are updated, last slot first.
        for (int i = objectCount - 1; i >= 0; i--) {
            ObjectData obj = objects[i];
            if (obj.active > 0) {
                short reviveDelay = obj.reviveDelay;
                int handled;
                // Revival cycle for objects with reviveDelay set and any of flags 2, 4 or 8.
                // handled == 1 skips every other update for this object on this frame.
                if (reviveDelay != 0) {
                    int flags = obj.flags;
                    if ((flags & 0xe) != 0) {
                        if ((flags & 0x200000) != 0) {
                            // 0x200000 marks a pending respawn. A negative reviveDelay does
                            // nothing here, but the object stays parked because handled is still
                            // 1.
                            if (reviveDelay > 0) {
                                // respawn at the start position
                                obj.timer = reviveDelay;
                                obj.stateFlags &= ~1;
                                int respawnFlags = ~0x208000 & flags;
                                obj.flags = respawnFlags;
                                byte dir = obj.dir = obj.startDir;
                                obj.x = obj.startX;
                                obj.y = obj.startY;
                                obj.step = 0;
                                // Flag 8 keeps the current hp across a respawn.
                                if ((respawnFlags & 8) == 0) {
                                    obj.hp = obj.maxHp;
                                }
                                // Keeping only the low 16 bits also drops every death, removal and
                                // hurt flag above 0xffff, so the object restarts without them.
                                obj.flags = respawnFlags & 0xffff;
                                ActorState respawnAnim = obj.anim;
                                respawnAnim.flags &= ~1;
                                respawnAnim.animation = (dir & 1) + 0;
                                ScriptPlayer.execute(respawnAnim, obj);
                            }
                            handled = 1;
                        } else {
                            int stateFlags = obj.stateFlags;
                            // stateFlags bit 1 means waiting to revive, and timer only counts down
                            // while it is set. When timer reaches zero, 0x200000 is set and the
                            // respawn itself happens on the next update.
                            if ((stateFlags & 1) == 0 || --obj.timer > 0) {
                                handled = 0;
                            } else {
                                obj.stateFlags = stateFlags & ~1;
                                obj.flags = flags | 0x200000;
                                handled = 1;
                            }
                        }
                    } else {
                        handled = 0;
                    }
                } else {
                    handled = 0;
                }
                if (handled != 1) {
                    int flags = obj.flags;
                    int done;
                    if ((0x200000 & flags) == 0) {
                        int remaining;
                        // Flag 8 with a positive timer makes an object timed: it counts down and
                        // is removed at zero. From 40 down to 21, 0x2000 is set only when
                        // frameCounter & 3 is 0. From 20 down it is set when frameCounter & 1 is
                        // 0.
                        if ((flags & 8) != 0 && (remaining = obj.timer) > 0) {
                            remaining--;
                            short left = (short) remaining;
                            obj.timer = left;
                            // blink faster as the timer runs out
                            if (left <= 40) {
                                int blinkFlags = flags & ~0x2000;
                                obj.flags = blinkFlags;
                                if (left <= 20) {
                                    if ((frameCounter & 1) == 0) {
                                        obj.flags = blinkFlags | 0x2000;
                                    }
                                } else if ((frameCounter & 3) == 0) {
                                    obj.flags = blinkFlags | 0x2000;
                                }
                            }
                            if (left <= 0) {
                                removeObject(obj);
                            }
                            done = 0;
                        } else if ((0x2000000 & flags) != 0 && (flags & 0x1000000) == 0) {
                            ScriptPlayer.execute(obj.anim, obj);
                            if ((obj.anim.flags & 1) != 0) {
                                int deathFlags = obj.flags;
                                if ((deathFlags & 2) != 0) {
                                    short points = obj.score;
                                    // Scores of 1000 or more go to bonusScore instead of score.
                                    if (points >= 1000) {
                                        AppContext.gameState.bonusScore += points;
                                    } else {
                                        AppContext.gameState.score += points;
                                    }
                                    GameStateData rewardState = AppContext.gameState;
                                    if ((0x8000000 & rewardState.player.flags2) != 0) {
                                        int gold = rewardState.gold;
                                        rewardState.gold = Easing.scaleAdd(obj.bonus, 150, 100, gold);
                                    } else {
                                        rewardState.gold += obj.bonus;
                                    }
                                    // Kill counters advance only for objects worth points or gold.
                                    if (points > 0 || obj.bonus > 0) {
                                        rewardState.kills++;
                                        rewardState.totalKills++;
                                        rewardState.stageKills++;
                                        rewardState.comboKills++;
                                    }
                                }
                                if ((deathFlags & 0x800) != 0 && (deathFlags & 0x10000000) == 0) {
                                    // Clearing 0x2000000 takes the object out of the dying branch,
                                    // so this death talk is queued once.
                                    obj.flags = deathFlags & 0xfdffffff;
                                    queueTalk(obj, obj.talkId);
                                }
                                GameStateData goalState = AppContext.gameState;
                                int killGoal = goalState.killGoal;
                                // This is checked after every finished death. Once kills reaches
                                // killGoal, the goal talk is queued again for each later kill.
                                if (killGoal > 0 && goalState.kills >= killGoal) {
                                    queueTalk(obj, goalState.killGoalTalk);
                                }
                                if (obj.reviveDelay > 0) {
                                    int reviveFlags = obj.flags;
                                    // Flags 0x10 or 0x40 prevent revival. 0x8000 keeps the waiting
                                    // object out of hit tests and actor updates, and the respawn
                                    // step clears it again.
                                    if ((reviveFlags & 0x50) == 0) {
                                        obj.flags = reviveFlags & 0xfdffffff | 0x8000;
                                        obj.stateFlags |= 1;
                                        obj.hitState = 0;
                                        ActorState reviveAnim = obj.anim;
                                        reviveAnim.animation = (obj.dir & 1) + 0;
                                        ScriptPlayer.execute(reviveAnim, obj);
                                    } else {
                                        obj.flags |= 0x1000000;
                                    }
                                } else {
                                    obj.flags |= 0x1000000;
                                }
                            }
                            done = 1;
                        } else if ((flags & 0x1000000) == 0) {
                            done = 0;
                        } else {
                            removeObject(obj);
                            done = 1;
                        }
                    } else {
                        done = 0;
                    }
                    if (done != 1) {
                        int motionFlags = obj.flags2;
                        int airborne;
                        // Ballistic motion: position moves by the old velocity, then acceleration
                        // is added. Example with y 90, velY 6 (accY 0) and floorY 100: the next
                        // update gives y 96, still airborne, and the rest is skipped. The one
                        // after gives 102, which is snapped to 100 and clears flags2 0x80000 and
                        // 0x10000000, and the normal update runs on that same frame.
                        if ((0x80000 & motionFlags) != 0) {
                            int posX = obj.x;
                            int velX = obj.velX;
                            obj.x = posX + velX;
                            int posY = obj.y;
                            int velY = obj.velY;
                            int newY = obj.y = posY + velY;
                            obj.velX = velX + obj.accX;
                            obj.velY = velY + obj.accY;
                            int floorY = obj.floorY;
                            if (newY <= floorY) {
                                airborne = 1;
                            } else {
                                obj.y = floorY;
                                obj.flags2 = motionFlags & 0xeff7ffff;
                                airborne = 0;
                            }
                        } else {
                            airborne = 0;
                        }
                        if (airborne != 1) {
                            int objFlags = obj.flags;
                            if ((objFlags & 0x8000) == 0) {
                                int hitIndex;
                                findHit: {
                                    // Objects with any of these flag bits are not hit-tested.
                                    // Effects are scanned newest first, and only the first
                                    // overlapping live effect (flag 2) counts. An object takes at
                                    // most one hit per update.
                                    if ((0x40808018 & objFlags) == 0 && (objFlags & 0x40) == 0) {
                                        // An object with flag 1 is hit by effects whose owner
                                        // lacks flag 1. Other objects are hit by effects whose
                                        // owner lacks flags 2 and 4. Ownerless effects hit only
                                        // flag-1 objects.
                                        int targetMask = (objFlags & 1) != 0 ? 1 : 6;
                                        for (hitIndex = effectCount2 - 1; hitIndex >= 0; hitIndex--) {
                                            Effect effect = AppContext.effects[hitIndex];
                                            if ((2 & effect.flags) != 0) {
                                                ObjectData owner = effect.owner;
                                                if (owner != null ? (owner.flags & targetMask) == 0 : (obj.flags & 1) != 0) {
                                                    int effectX = effect.x;
                                                    int boxLeft = effect.left + effectX;
                                                    int effectY = effect.y;
                                                    if (overlapsRect(boxLeft, effect.top + effectY, effect.right + effectX, effectY + effect.bottom, obj)) {
                                                        int effectFlags = effect.flags;
                                                        // Flag 4 makes a one-shot hit. Clearing 2 and 4
                                                        // stops the effect hitting anything else, and
                                                        // hitState 22 requests knockback unless the object
                                                        // has 0x100.
                                                        if ((effectFlags & 4) != 0) {
                                                            effect.flags = effectFlags & ~6;
                                                            effect.frame = 0;
                                                            effect.frameTimer = 0;
                                                            if ((obj.flags & 0x100) == 0) {
                                                                obj.hitState = 22;
                                                            }
                                                            ObjectData effectOwner = effect.owner;
                                                            int hitX = effect.x;
                                                            int hitY = effect.y;
                                                            int mapState = camera.state;
                                                            showDamage(effectOwner, hitX, hitY, effect.damage);
                                                        }
                                                        // Flag 0x20 also requests knockback, unless the
                                                        // object has 0x100 or flags2 0x4000000.
                                                        if ((effect.flags & 0x20) != 0 && (obj.flags & 0x100) == 0
                                                                && (obj.flags2 & 0x4000000) == 0) {
                                                            obj.hitState = 22;
                                                        }
                                                        break findHit;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Reached only when no effect matched.
                                    hitIndex = -1;
                                }
                                if (hitIndex >= 0) {
                                    Effect effect = AppContext.effects[hitIndex];
                                    boolean knockback;
                                    if ((effect.anim.flags & 0x10000000) != 0) {
                                        knockback = false;
                                    } else {
                                        knockback = true;
                                    }
                                    ObjectData owner = effect.owner;
                                    // An ownerless effect is resolved with the object as its own
                                    // attacker.
                                    if (owner == null) {
                                        resolveHit(obj, obj, effect.damage, knockback);
                                    } else {
                                        resolveHit(owner, obj, effect.damage, knockback);
                                    }
                                    Effect hit = AppContext.effects[hitIndex];
                                    int hitFlags = hit.flags;
                                    // Flag 0x40 effects are spent after one hit. 0x8000 also drops
                                    // their link.
                                    if ((hitFlags & 0x40) != 0) {
                                        if ((0x8000 & hitFlags) != 0) {
                                            hit.link = null;
                                        }
                                        hit.flags = hitFlags & ~2;
                                        hit.frame = -1;
                                    }
                                }
                                if (obj.scriptId != 0) {
                                    stepScript(obj);
                                }
                                updateActor(obj);
                                int hurtCheckFlags = obj.flags;
                                knock: {
                                    // Hurt handling runs while 0x10000 or 0x800000 is set, for
                                    // objects with any of flags 1, 2 or 4 or with flags2 bit 4.
                                    // flags2 bit 4 also resets hitState first.
                                    if ((hurtCheckFlags & 0x810000) != 0 && ((hurtCheckFlags & 7) != 0 || (obj.flags2 & 4) != 0)) {
                                        int hurtFlags2 = obj.flags2;
                                        if ((hurtFlags2 & 4) != 0) {
                                            obj.hitState = 0;
                                        }
                                        int clearedFlags = hurtCheckFlags & ~0x20000;
                                        obj.moveTimer = 0;
                                        int hurtFlags = clearedFlags | 0x8000000;
                                        obj.flags = hurtFlags;
                                        int newFlags2 = obj.flags2 = hurtFlags2 & 0xefffffff;
                                        obj.knockX = 0;
                                        obj.knockY = 0;
                                        // A fresh hit (hitState 22 or more) starts knockback only
                                        // if none is running and flags2 0x4000000 is clear. It
                                        // gives hitTimer 21 and hitState stepping down from 21.
                                        // Only objects with flag 1 or 2 switch to the hurt
                                        // animation, offset 6 from the facing bit.
                                        if ((0x4000000 & newFlags2) == 0 && obj.hitState >= 22 && (hurtFlags & 0x10000) == 0) {
                                            obj.hitTimer = 21;
                                            obj.hitState = 21;
                                            if (((obj.flags = hurtFlags | 0x810000) & 3) != 0) {
                                                obj.anim.animation = (obj.dir & 1) + 6;
                                            }
                                        }
                                        int knockFlags = obj.flags;
                                        int knocked;
                                        if ((knockFlags & 0x10000) != 0) {
                                            int pushedFlags = obj.flags = knockFlags | 0x800000;
                                            // A flag-1 object with stateFlags 0x10 loses one item
                                            // when knocked back, and toggleItemUse is called with
                                            // 0.
                                            if ((obj.stateFlags & 0x10) != 0 && (pushedFlags & 1) != 0) {
                                                obj.itemCount--;
                                                toggleItemUse(obj, 0);
                                            }
                                            int hitState = obj.hitState;
                                            if (hitState >= 18 && hitState <= 22) {
                                                // hitState 18 to 22 is shifted by two and masked to
                                                // a direction index: 21 gives 3, 20 gives 2, 19
                                                // gives 1, 18 and 22 give 0. The shifted value is
                                                // not stored back. A knockback starting at 21
                                                // therefore moves four times before hitState drops
                                                // below 18.
                                                hitState += 2;
                                                int dirIndex = hitState & 3;
                                                byte dx = dirX[dirIndex];
                                                byte dy = dirY[dirIndex];
                                                // dx is mirrored when bit 0 of dir is clear. dy is
                                                // never mirrored.
                                                if ((obj.dir & 1) != 0) {
                                                    moveObject(obj, dx, dy);
                                                } else {
                                                    moveObject(obj, -dx, dy);
                                                }
                                            } else if (obj.hp <= 0) {
                                                obj.hitState = 0;
                                            }
                                            // Counts down on every update while 0x10000 is set.
                                            // Going below zero ends knockback: 0x10000 is cleared
                                            // and -1 is left, so the recovery step below sees a
                                            // finished knockback.
                                            if (--obj.hitState < 0) {
                                                obj.flags &= ~0x10000;
                                                obj.hitState = -1;
                                            }
                                            knocked = 1;
                                        } else {
                                            // With no knockback running, a dead object is finished
                                            // here. The rest of this block is skipped, including
                                            // the hitTimer countdown and its animation step.
                                            if (obj.hp <= 0) {
                                                finishSprite(obj);
                                                break knock;
                                            }
                                            knocked = 0;
                                        }
                                        if (--obj.hitTimer <= 0) {
                                            int recoverFlags = obj.flags;
                                            int recoverFlags2 = obj.flags2;
                                            // hitState below zero means knockback has finished. A
                                            // flag-1 object without flags2 0x1000000 then sets the
                                            // shared hurtTimer to 15 and stateFlags bit 4.
                                            if (obj.hitState < 0) {
                                                if ((recoverFlags & 1) != 0 && (recoverFlags2 & 0x1000000) == 0) {
                                                    AppContext.gameState.hurtTimer = 15;
                                                    obj.stateFlags |= 4;
                                                }
                                                obj.hitState = 0;
                                            }
                                            obj.hitTimer = 0;
                                            // enemies may strike back once they recover
                                            if (((obj.flags = recoverFlags & ~0x800000) & 2) != 0 && knocked == 0) {
                                                ObjectData hero = AppContext.gameState.player;
                                                if ((hero.flags & 0x40000000) == 0) {
                                                    int halfWidth = obj.halfWidth;
                                                    int halfHeight = obj.halfHeight;
                                                    int centerX = obj.x;
                                                    int centerY = obj.y;
                                                    if (overlapsRect(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight, hero) && randomInt(100) < obj.attackChance) {
                                                        obj.actionStep = 0;
                                                        obj.actionTarget = obj.attackAction;
                                                        applyAction(obj, 0);
                                                        obj.stateFlags |= 0x404;
                                                    }
                                                }
                                            }
                                            if ((obj.stateFlags & 0x400) == 0) {
                                                obj.anim.animation = (obj.dir & 1) + 0;
                                                obj.flags &= ~0x820000;
                                            }
                                        }
                                        if ((obj.flags2 & 4) == 0) {
                                            ScriptPlayer.execute(obj.anim, obj);
                                        }
                                    }
                                }
                                if ((obj.flags & 0xc) != 0 || (obj.flags2 & 4) != 0) {
                                    ScriptPlayer.execute(obj.anim, obj);
                                }
                                int talkFlags = obj.flags;
                                // Touch talks are queued whenever the player overlaps the object
                                // and the object lacks 0x10000000.
                                if ((talkFlags & 0x1000) != 0 && (talkFlags & 0x10000000) == 0 && overlaps(playerObject, obj)) {
                                    queueTalk(obj, obj.talkId);
                                }
                                ActorState blockAnim = obj.anim;
                                int blockFlags = blockAnim.flags;
                                // Animation event bits 0x200, 0x80, 0x10 and 0x2000 are consumed
                                // once by clearing them. 0x1800 is not cleared here, so it queues
                                // a copy on every update while set.
                                if ((blockFlags & 0x200) != 0) {
                                    blockTimer = blockAnim.blockTime;
                                    blockAnim.flags = blockFlags & ~0x200;
                                }
                                if ((blockAnim.flags & 0x1800) != 0) {
                                    queueCopy(blockAnim, obj.x, obj.y);
                                }
                                ActorState moveAnim = obj.anim;
                                int moveFlags = moveAnim.flags;
                                if ((moveFlags & 0x80) != 0) {
                                    moveAnim.flags = moveFlags & ~0x80;
                                    moveObject(obj, moveAnim.moveX, moveAnim.moveY);
                                }
                                ActorState shotAnim = obj.anim;
                                int shotFlags = shotAnim.flags;
                                if ((shotFlags & 0x10) != 0) {
                                    shotAnim.flags = shotFlags & ~0x10;
                                    int shotX = obj.x;
                                    int shotY = obj.y;
                                    int facing;
                                    if ((obj.dir & 1) == 0) {
                                        facing = 0;
                                    } else {
                                        facing = 1;
                                    }
                                    spawnEffect(obj, 147, facing, 0, shotX, shotY);
                                    // The shot just spawned is read back from the last slot,
                                    // effectCount2 - 1.
                                    if (facing == 0) {
                                        AppContext.effects[effectCount2 - 1].velX = 8;
                                    } else {
                                        AppContext.effects[effectCount2 - 1].velX = -8;
                                    }
                                    AppContext.effects[effectCount2 - 1].velY = 2;
                                }
                                ActorState clipAnim = obj.anim;
                                int clipFlags = clipAnim.flags;
                                if ((clipFlags & 0x2000) != 0) {
                                    clipAnim.flags = clipFlags & ~0x2000;
                                    canvas.clipIndex = 0;
                                }
                                obj.layer = 0;
                                // While animating, objects below the limit line go to layer 1. The
                                // limit is depthBase + 40 in animState 2 (depthBase 100 gives
                                // 140), and clipLimit otherwise.
                                if (animating) {
                                    int limit = animState == 2 ? depthBase + 40 : clipLimit;
                                    if (obj.y > limit) {
                                        obj.layer = 1;
                                    } else {
                                        obj.layer = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each point is scaled by 3/2 with integer truncation, then offset by bossPhase and clipLimit.
     * Example: (40, 15) with bossPhase 10 and clipLimit 5 gives (70, 27). endPoints, colorTable2
     * and jumpSprites need at least count rows.
     */
    public final void convertPoints(int count, int[][] points) {
        this.jumpSteps = 0;
        dragStartY = 0;
        for (int index = 0; index < count; index++) {
            int[][] endPoints = this.endPoints;
            int jumpSteps = this.jumpSteps;
            int[] end = endPoints[jumpSteps];
            int[] point = points[index];
            end[0] = point[0] * 150 / 100 + bossPhase;
            end[1] = point[1] * 150 / 100 + clipLimit;
            this.jumpSteps = jumpSteps + 1;
        }
        // One new PathMover is made per point, moving from the matching colorTable2 row to its
        // scaled end point. A count of zero or less leaves jumpSteps at 0 and creates none.
        for (int index = 0; index < this.jumpSteps; index++) {
            PathMover mover = jumpSprites[index] = new PathMover();
            int[] start = colorTable2[index];
            int fromX = start[0];
            int fromY = start[1];
            int[] end = this.endPoints[index];
            mover.setup(fromX, fromY, end[0], end[1], 1, 2);
        }
    }

    public static int frameCounter;
    public static int cameraLeft;
    public static Canvas canvas = new Canvas();
    public static ScriptPlayer animator;
    public static TileMap camera;
    public static int activeCount3;
    public static int[] scores;
    public static int objectCount;
    public static ObjectData[] objects;
    public static GameStateData gameState;
    public static int effectCount2;
    public static Effect[] effects;
    public static final byte[] dirX;
    public static final byte[] dirY;
}
