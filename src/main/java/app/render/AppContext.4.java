package app.render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;

import com.wagame.SpExSangoSPLite.SpExSangoSP;
import core.Font;
import core.SoundPlayer;
import net.TextureBank;
import util.MessageTimer;

public final class AppContext implements GLSurfaceView.Renderer {
    public static int gameMode;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static ScriptPlayer animator;
    public static TileMap camera;
    public static SceneManager sceneManager;
    public static ActorState drawBuffer;
    public static int sceneTimer;
    public static int objectCount;
    public static ObjectData[] objects;
    public static GameStateData gameState;
    public static int effectCount2;
    public static Effect[] effects;
    public static int nextMapId;
    public static int hotspotCount;
    public static int[][] hotspots;
    public int itemTotal;
    public int phase;
    public int animIndex;
    public float[] matrix;
    public AdManager session;
    public TextureBank inventory;
    public Font font;
    public SpExSangoSP sdk;
    public int elapsed;
    public int baseDelay;
    public int frameDelay;
    public int jumpSteps = 1;
    public boolean paused2 = false;
    public boolean canScroll = false;
    public final int maxSprites;
    public ColorFilter[] colorFilters;
    public String title;
    public byte mode;
    public int anchorX2;
    public int anchorX;
    public int anchorOffset;
    public float[] alphaValues;
    public final int[] palette;
    public final int[] colorIndices;
    public int boardRight;
    public int stage;
    public int cursorY;
    public int ballLevel;
    public int ammo2;
    public int combo;
    public int shakeTimer;
    public boolean dirty;
    public boolean fired;
    public float zoom;
    public int[] cellIndices;
    public final int[][] boardTiles;
    public final int[][] boardFlags;
    public int[] spawnTable;
    public final int[] accelX;
    public int stateBufferPos;
    public int lives2;
    public boolean flagC;
    public boolean touchActive;
    public boolean menuOpen;
    public boolean soundOn;
    public boolean vibrationOn;
    public boolean loaded;
    public boolean surfaceReady;
    public boolean textureReady;
    public boolean paused;
    public final int[] accelY;
    public int aiTicks;
    public int cursorX3;
    public int scrollX;
    public int scrollY;
    public int mapY;
    public int qtyCond;
    public int ageTicks;
    public int curY;
    public int shakeY;
    public boolean pendingFade;
    public int animY2;
    public int[] bValues;
    public int startY;
    public boolean actionAvailable;
    public int targetX;
    public int[] angles;
    public int targetY;

    /**
     * Picks up the item the actor touches and applies its effect.
     * Returns the item's index, 0 when the pickup is refused, or -1 when nothing is touched.
     */
    public final int dispatchActorScript(ObjectData actor) {
        int hitIndex = -1;

        { int actorIdx = objectCount - 1;
        while (actorIdx >= 0) {
            ObjectData other = objects[actorIdx];
            if ((other.typeFlags & 8) != 0) {
                int actorTop = actor.y;
                if (overlapsVertically(actor.boxTop + actorTop, actorTop + actor.boxBottom, other)
                        && overlaps(actor, other)) {
                    hitIndex = actorIdx;
                    break;
                }
            }
            actorIdx--;
        } }

        if (hitIndex >= 0) {
            if ((actor.buffFlags & 16) == 0) {
                ActorState sprite = actor.sprite;
                sprite.mode = (actor.facing & 1) + 12;
                actor.stateFlags = actor.stateFlags | 1073741824;
                ScriptPlayer.execute(sprite, actor);
            }
            int idx = hitIndex;
            short itemId = objects[idx].itemId;
            int[] itemRow = GameConfig.itemTable[itemId];
            int scriptId = itemRow[7];
            int itemDef = itemRow[0];
            // A refused pickup leaves the object in place. Refusal and the pickup animation above
            // both depend on buff 16, so only one of the two can happen.
            if ((actor.buffFlags & 16) != 0 && (itemDef & 16) != 0) {
                return 0;
            }
            
            // The item id was read at 127 before the object is removed, because removal can change
            // what sits at this index. The returned hitIndex no longer points at the picked-up
            // item.
            removeObjectAt(idx);
            
            short[] moveData = GameConfig.effectTable[scriptId];
            int effectKind = moveData[0];
            int value    = moveData[1];
            int duration = moveData[2];

            // Items with flag 16 are not applied here. Their script and duration are stored on
            // gameState and player bit 31 is set, so the effect runs later.
            if ((itemDef & 16) != 0) {
                GameStateData gd = gameState;
                gd.player.stateFlags = gd.player.stateFlags | -2147483648;
                gd.pendingScript = scriptId;
                gd.pendingValue = duration;
                return hitIndex;
            }

            // Items without flag 4 are recorded in the collected history instead of having an
            // immediate effect.
            if ((itemDef & 4) == 0) {
                GameStateData gd = gameState;
                byte histPos = gd.collectedCount;
                if (histPos < 128) {
                    gd.collectedItems[histPos] = itemId;
                    gd.collectedCount = (byte) (histPos + 1);
                }
                return hitIndex;
            }

            if (effectKind == 0) {
                GameStateData gd = gameState;
                // Lives are capped at 99.
                if (++gd.lives >= 99) gd.lives = 99;
            } else if (effectKind == 1) {
                soundPlayer.play(28, false);
                addClamped(actor, value);
                spawnEffect(actor, 142, 0, 10, actor.x, actor.y);
            } else if (effectKind == 2) {
                addToMeter(actor, value);
                // maxMeter grows by duration, and meterLimit is set to the new maximum.
                actor.meterLimit = actor.maxMeter += duration;
                spawnEffect(actor, 144, 0, 10, actor.x, actor.y);
            } else if (effectKind == 3) {
                GameStateData gd = gameState;
                // Timers count frames, at 15 per duration unit. For example, duration 4 gives 60
                // frames. The result is cast to short.
                gd.attackBuffTimer = (short) (duration * 15);
                byte amount = gd.attackBuffAmount = (byte) value;
                int flags = actor.buffFlags;
                // The stat bonus is added only when the buff is not already active. Picking the
                // item up again restarts the timer and overwrites the stored amount, but does not
                // stack the bonus.
                if ((flags & 8) == 0) {
                    actor.attack += amount;
                }
                actor.buffFlags = flags | 8;
            } else if (effectKind == 4) {
                // An item-granted invincibility is ignored while state bit 24 is set, which item
                // 211 sets in updatePlayer.
                if ((actor.stateFlags & 16777216) == 0) {
                    gameState.invincibleTimer = (short) (duration * 15);
                    actor.buffFlags = actor.buffFlags | 4;
                }
            } else if (effectKind == 5) {
                GameStateData gd = gameState;
                gd.defenseBuffTimer = (short) (duration * 15);
                byte amount = gd.defenseBuffAmount = (byte) value;
                int flags = actor.buffFlags;
                if ((flags & 2) == 0) {
                    actor.defense += amount;
                }
                actor.buffFlags = flags | 2;
            } else if (effectKind == 6) {
                GameStateData gd = gameState;
                gd.agilityBuffTimer = (short) (duration * 15);
                byte amount = gd.agilityBuffAmount = (byte) value;
                int flags = actor.buffFlags;
                if ((flags & 256) == 0) {
                    actor.agility += amount;
                }
                actor.buffFlags = flags | 256;
            } else if (effectKind == 7) {
                actor.defense += value;
            } else if (effectKind == 8) {
                actor.agility += value;
            } else if (effectKind == 9) {
                addScore(value);
                actor.stateFlags = actor.stateFlags | 33554432;
                GameStateData gd = gameState;
                gd.scorePopupTimer = 20;
                gd.scorePopupValue = value;
                gd.scorePopupOffsets[0] = 0;
            } else if (effectKind == 10) {
                GameStateData gd = gameState;
                gd.level++;
                gd.skillPoints++;
                spawnEffect(actor, 181, 5, 0, actor.x, actor.y);
                // This relies on spawnEffect having appended the new effect at index effectCount2
                // - 1.
                effects[effectCount2 - 1].offsetX = -28;
                effects[effectCount2 - 1].offsetY = -62;
            } else if (effectKind == 11) {
                addClamped(actor, actor.maxHp);
                spawnEffect(actor, 142, 0, 10, actor.x, actor.y);
            } else if (effectKind == 12) {
                addClamped(actor, value);
                addToMeter(actor, duration);
                spawnEffect(actor, 142, 1, 10, actor.x, actor.y);
            } else if (effectKind == 13) {
                actor.maxHp += value;
            } else if (effectKind == 14) {
                actor.maxCharge += value;
            }
        }

        return hitIndex;
    }

    /** Per-frame update of the player: items, buff timers, experience, zone, exits and level-ups. */
    public final void updatePlayer() {
        ObjectData player = gameState.player;
        if (player == null) {
            return;
        }
        // Holding item 206 refills charge every frame without consuming it.
        if (inventory.getCount(206) > 0) {
            ObjectData current = gameState.player;
            current.charge = current.maxCharge;
            player.buffFlags |= 0x20;
        }
        // Item 211 is used up one per frame. It grants 1440 frames of invincibility and sets state
        // bit 24, which is cleared when the timer ends below.
        if (inventory.getCount(211) > 0) {
            inventory.addItem(211, -1);
            GameStateData state = gameState;
            ObjectData current = state.player;
            current.stateFlags |= 0x1000000;
            current.buffFlags |= 4;
            state.invincibleTimer = 1440;
        }
        actionAvailable = false;
        // An action is offered while touching an object with a positive price, or at any time
        // while buff 16 is set.
        if ((player.buffFlags & 0x10) == 0) {
            int touched = findCollidingSprite(player);
            if (touched >= 0 && objects[touched].price > 0) {
                actionAvailable = true;
            }
        } else {
            actionAvailable = true;
        }
        int flags = player.stateFlags;
        // Swap the standing and walking animations for the current form or environment.
        if ((0x100000 & flags) != 0) {
            ActorState sprite = player.sprite;
            int anim = sprite.animId;
            if (anim == 3) {
                sprite.animId = 8;
            } else if (anim >= 43 && anim <= 47) {
                anim += 167;
                sprite.animId = anim;
            }
        } else {
            int environment = gameState.environment;
            if (environment == 2) {
                ActorState sprite = player.sprite;
                int anim = sprite.animId;
                if (anim == 3) {
                    sprite.animId = 6;
                } else if (anim >= 43 && anim <= 47) {
                    anim += 157;
                    sprite.animId = anim;
                }
            }
            if (environment == 3) {
                ActorState sprite = player.sprite;
                int anim = sprite.animId;
                if (anim == 3) {
                    sprite.animId = 7;
                } else if (anim >= 43 && anim <= 47) {
                    anim += 162;
                    sprite.animId = anim;
                }
            }
        }
        if ((0x400000 & flags) != 0) {
            ActorState sprite = player.sprite;
            sprite.drawFlags |= 0x1000;
            sprite.blendMode = 4;
        }
        // Returning here still keeps the animation swaps above, but buff timers, experience and
        // exits do not advance while these flags are set.
        if ((player.typeFlags & 0x10004000) != 0) {
            return;
        }
        if ((player.buffFlags & 1) != 0) {
            return;
        }
        if ((flags & 0x1000000) != 0) {
            ActorState overlay = drawBuffer;
            overlay.animId = 145;
            overlay.mode = 2;
            ScriptPlayer.execute(overlay, null);
        }
        // Feed pending experience into the total in steps.
        GameStateData state = gameState;
        int pending = state.pendingExperience;
        if (pending > 0) {
            // Pending experience drains a step per frame: 100 while above 100, then 10 while at
            // least 10, then the remainder. For example, 235 goes to 135, 35, 25, 15, 5 and 0 over
            // six frames.
            if (pending > 100) {
                state.experience += 100;
                state.pendingExperience = pending - 100;
            } else if (pending >= 10) {
                state.experience += 10;
                state.pendingExperience = pending - 10;
            } else {
                if ((state.experience += pending) < 0) {
                    state.experience = 0;
                }
                state.pendingExperience = 0;
            }
        }
        updateGauges();
        GameStateData current = gameState;
        // The combo resets once its timer drops below zero, and the timer is then held at 0.
        if (--current.comboTimer < 0) {
            current.combo = 0;
            current.comboTimer = 0;
        }
        int stateFlags = player.stateFlags;
        if ((0x2000000 & stateFlags) != 0) {
            int remaining = --current.scorePopupTimer;
            current.scorePopupOffsets[0]--;
            if (remaining <= 0) {
                player.stateFlags = stateFlags & 0xfdffffff;
            }
        }
        int buffs = player.buffFlags;
        // The && means each timer counts down only while its buff bit is set. On expiry, the
        // stored amount is subtracted from the stat.
        if ((buffs & 4) != 0 && --current.invincibleTimer <= 0) {
            int flagsNow = player.stateFlags;
            if ((0x1000000 & flagsNow) != 0) {
                player.stateFlags = 0xfeffffff & flagsNow;
            }
            current.invincibleTimer = 0;
            player.buffFlags = buffs & ~4;
        }
        int attackBuffs = player.buffFlags;
        if ((attackBuffs & 8) != 0 && --current.attackBuffTimer <= 0) {
            player.attack -= current.attackBuffAmount;
            current.attackBuffTimer = 0;
            player.buffFlags = attackBuffs & ~8;
        }
        int defenseBuffs = player.buffFlags;
        if ((defenseBuffs & 2) != 0 && --current.defenseBuffTimer <= 0) {
            player.defense -= current.defenseBuffAmount;
            current.defenseBuffTimer = 0;
            player.buffFlags = defenseBuffs & ~2;
        }
        int agilityBuffs = player.buffFlags;
        if ((agilityBuffs & 0x100) != 0 && --current.agilityBuffTimer <= 0) {
            player.agility -= current.agilityBuffAmount;
            current.agilityBuffTimer = 0;
            player.buffFlags = agilityBuffs & ~0x100;
        }
        // Buff 0x20 mirrors a full charge and is cleared as soon as charge drops below maxCharge.
        if (player.charge >= player.maxCharge) {
            int chargeFlags = player.buffFlags;
            if ((chargeFlags & 0x20) == 0) {
                player.buffFlags = chargeFlags | 0x20;
            }
        } else {
            player.buffFlags &= ~0x20;
        }
        // Zone attributes of the 24-pixel column under the player.
        TileMap map = camera;
        int x = player.x;
        byte zoneType;
        // Zones are 24-pixel columns, so x = 50 reads column 2. Positions off either edge of the
        // map read as zone 0.
        if (x >= 0) {
            if (x < map.pixelWidth) {
                zoneType = map.bufferA[x / 24];
            } else {
                zoneType = 0;
            }
        } else {
            zoneType = 0;
        }
        TileMap map2 = camera;
        int x2 = player.x;
        byte zoneValue;
        if (x2 >= 0) {
            if (x2 < map2.pixelWidth) {
                zoneValue = map2.bufferB[x2 / 24];
            } else {
                zoneValue = 0;
            }
        } else {
            zoneValue = 0;
        }
        scrollStage(zoneType, zoneValue);
        // Hotspot rows are {left, top, right, bottom, target} with inclusive bounds, scanned from
        // last to first. The first match decides, and a target of 0 or less leaves the stage
        // without a transition.
        if (gameState.exitLock == 0) {
            int px = player.x;
            int py = player.y;
            int i = hotspotCount - 1;
            while (true) {
                int target;
                if (i >= 0) {
                    int[] area = hotspots[i];
                    if (px < area[0] || px > area[2] || py < area[1] || py > area[3]) {
                        i--;
                        continue;
                    }
                    target = area[4];
                } else {
                    target = -1;
                }
                if (target > 0) {
                    AdManager session = this.session;
                    if (session.active) {
                        new AdTask(session).start();
                    }
                    nextMapId = target;
                    MessageTimer.start(1000);
                    // Maps with a positive column 11 load directly and hold the scene for 300
                    // frames. Other maps go through scene state 13 with a 30-frame timer.
                    if (GameConfig.levelTable[nextMapId][11] > 0) {
                        pendingFade = false;
                        loadStage(-1, true);
                        sceneTimer = 300;
                        return;
                    }
                    sceneManager.play(13);
                    sceneTimer = 30;
                    return;
                }
                break;
            }
        }
        // Type flag bit 30 skips movement and level-up checks for this frame.
        if ((player.typeFlags & 0x40000000) != 0) {
            return;
        }
        updateMovement(1);
        GameStateData levelState = gameState;
        byte level = levelState.level;
        int[] thresholds = GameConfig.levelThresholds;
        // At most one level is gained per frame, with the threshold indexed by the current level.
        // Once level reaches the table length, levelling stops.
        if (level < thresholds.length && levelState.experience >= thresholds[level]) {
            levelState.level = (byte) (level + 1);
            levelState.skillPoints++;
            spawnEffect(player, 181, 5, 0, player.x, player.y);
            effects[effectCount2 - 1].offsetX = -28;
            effects[effectCount2 - 1].offsetY = -62;
        }
    }
}
