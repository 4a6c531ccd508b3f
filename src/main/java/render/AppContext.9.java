package render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import audio.MusicPlayer;
import core.Font;
import core.InputState;
import core.SoundPlayer;
import net.TextureBank;

/**
 * GLSurfaceView renderer that also holds game state. The static fields are shared by every
 * instance.
 */
public final class AppContext implements GLSurfaceView.Renderer {
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static InputState keyState = new InputState();
    public static SpriteCache imageBank;
    public static SpriteAnimator spriteAnimator;
    public static TileMap backLayer;
    public static TileMap camera;
    public static Notifier notifier;
    public static int nextState;
    public static final int[] bitMasks;
    /**
     * Script flags, packed eight to a byte; case 5 shows the addressing.
     */
    public static byte[] bitFlags;
    public static int activeCount;
    public static int[] scores;
    public static Options options;
    public static int objectCount;
    public static ObjectData[] objects;
    public static GameStateData gameState;
    public static int stageIndex;
    public int frameCounter;
    public int menuIndex;
    public int pendingKey;
    public int lastKey;
    public int[] keyCodes;
    public int[] keyStates;
    public int seed;
    public Surface surface;
    public Font smallFont;
    public Font mainFont;
    public int menuCount;
    public int scale = 1;
    public boolean paused = false;
    public boolean started = false;
    public final int refreshRate;
    public ColorFilter[] colorFilters;
    public byte mode;
    public int offsetX;
    public int offsetY;
    public int elapsed;
    public float[] matrix;
    public final int[] touchX;
    public final int[] touchY;
    public int viewX;
    public int viewY;
    public int viewW;
    public int viewH;
    public boolean touchActive;
    public int[] layerOrder;
    public final int[][] grid;
    public float[][] matrices;
    public final int[] regionIds;
    public int ticks;
    public boolean stageDone;
    public boolean showResult;
    public boolean controlEnabled;
    public boolean eventFlag;
    public int effectFlags;
    public Segment[] segments;
    public final int[] buttonX;
    public final int[] buttonY;
    public final int[] buttonW;
    public final int[] buttonH;
    public int cursorX;
    public int cursorY;
    public PathInfo path;
    public int selection;
    public int itemCount;
    public final int[] itemIds;
    public final int[] itemValues;
    public ObjectData selectedObject;
    public int dragX;
    public int dragY;
    public int dragTime;
    /**
     * Script bytes. Waiting instructions rewrite their opcodes here, so this array changes while
     * scripts run.
     */
    public byte[] packedData;
    public boolean autoFire;
    public int hudState;
    public int bonus;
    public int energy;
    public int power;
    public int idleTime;
    public boolean redraw;
    public int levelTimer;
    public GameStateData[] saveSlots;
    public boolean cleared;
    public int score;
    public final int[] digits;
    public final int[] counters;
    public int tileWidth;
    public int tileHeight;
    public final int[][] patternX;
    public final int[][] patternY;
    public int[] pointsX;
    public int[] pointsY;
    public int[] orderBuffer;
    public int fadeLevel;
    public int fadeTarget;
    public int[] levelCounts;
    public final int[] offsets;
    public int endPhase;

    /**
     * Runs the object's script until an instruction yields for this frame.
     * Waiting instructions rewrite their opcode to 8000 + n and back.
     */
    public final void executePackedScript(ObjectData obj) {
        // With no object or no script bytes nothing runs and the saved position is left unchanged.
        if (obj == null || packedData == null) {
            return;
        }
        // The read position is scriptBase plus scriptPos. Every instruction adds its length to
        // both, so pc and the saved position stay in step and the next frame resumes at the same
        // instruction.
        int pc = obj.scriptBase + obj.scriptPos;
        while (true) {
            short op = InputState.readShort(pc, packedData);
            // Each opcode is a two-byte short, so an instruction's length counts those two bytes
            // plus its operands. A case that ends in continue runs the next instruction in the
            // same frame, and one that returns yields until the next call.
            switch (op) {
                case 1: // jump
                    pc = InputState.readInt(pc + 2, packedData);
                    // A jump makes its target the new base. Once the script ends and scriptPos
                    // goes back to 0, the next run starts from the last jump target rather than
                    // from where the script first began.
                    obj.scriptBase = pc;
                    obj.scriptPos = 0;
                    continue;
                case 2: // jump if the condition holds
                    if (checkCondition(InputState.unsignedByte(packedData[pc + 2]))) {
                        pc = InputState.readInt(pc + 3, packedData);
                        obj.scriptBase = pc;
                        obj.scriptPos = 0;
                        continue;
                    }
                    // When the branch is not taken, this skips the opcode, the condition byte and
                    // the four bytes of the jump target (2 + 1 + 4 = 7).
                    pc += 7;
                    obj.scriptPos += 7;
                    continue;
                case 3: // jump unless the condition holds
                    if (!checkCondition(InputState.unsignedByte(packedData[pc + 2]))) {
                        pc = InputState.readInt(pc + 3, packedData);
                        obj.scriptBase = pc;
                        obj.scriptPos = 0;
                        continue;
                    }
                    pc += 7;
                    obj.scriptPos += 7;
                    continue;
                case 4: // set flag bit
                    setBit(InputState.unsignedByte(packedData[pc + 2]));
                    pc += 3;
                    obj.scriptPos += 3;
                    continue;
                case 5: { // clear flag bit
                    int bit = InputState.unsignedByte(packedData[pc + 2]);
                    int index = bit >> 3;
                    // Flag n lives in byte n >> 3 under bitMasks[n & 7]; flag 13, for example, is
                    // byte 1 under bitMasks[5]. 255 minus the mask keeps every other bit of that
                    // byte, as long as the mask fits in eight bits.
                    bitFlags[index] = (byte) ((255 - bitMasks[bit & 7]) & bitFlags[index]);
                    pc += 3;
                    obj.scriptPos += 3;
                    continue;
                }
                case 10: { // show message
                    // In autoFire mode a presentational instruction is skipped by its full length
                    // and the loop goes on in the same frame. Each skip length must match that
                    // opcode's operand layout, or pc lands inside the next instruction.
                    if (autoFire) {
                        pc += 5;
                        obj.scriptPos += 5;
                        continue;
                    }
                    // Controls are paused only when the player lacks status bit 0x20000, which
                    // case 135 sets.
                    if ((gameState.player.status & 0x20000) == 0) {
                        pauseControls();
                    }
                    int flags;
                    if (packedData[pc + 2] == 1) {
                        flags = 512;
                    } else {
                        flags = 0;
                    }
                    int kind = 3;
                    byte style = packedData[pc + 4];
                    // Style 1 adds 0x20 with kind 3, style 2 adds 0x5000 with kind 0, and style 3
                    // adds 0x20000 with kind 1. Any other value, including 0 and negatives, uses
                    // kind 0 with no extra bits.
                    if (style > 0 && style < 2) {
                        flags |= 0x20;
                    } else if (style == 2) {
                        flags |= 0x5000;
                        kind = 0;
                    } else if (style == 3) {
                        flags |= 0x20000;
                        kind = 1;
                    } else {
                        kind = 0;
                    }
                    showMessage(kind, InputState.unsignedByte(packedData[pc + 3]), flags);
                    nextState = 60;
                    pc += 5;
                    obj.scriptPos += 5;
                    return;
                }
                case 11:
                    if (autoFire) {
                        pc += 2;
                        obj.scriptPos += 2;
                        continue;
                    }
                    // Without options bit 0x1000000 the instruction yields without advancing, so
                    // it repeats every frame until that bit is set.
                    if ((options.flags & 0x1000000) != 0) {
                        pc += 2;
                        obj.scriptPos += 2;
                    }
                    return;
                case 12:
                case 8012: // play music, then wait until it stops
                    if (autoFire) {
                        pc += 4;
                        obj.scriptPos += 4;
                        continue;
                    }
                    // The first pass starts the screen transition and rewrites the opcode in
                    // packedData to 8012, so later frames take the waiting path. Writing 12 back
                    // when the transition ends lets the same bytes run again on a later pass.
                    if (op < 8000) {
                        musicPlayer.play(InputState.readShort(pc + 2, packedData));
                        InputState.writeOpcode((short) 8012, packedData, pc);
                    } else if (musicPlayer.update()) {
                        InputState.writeOpcode((short) 12, packedData, pc);
                        pc += 4;
                        obj.scriptPos += 4;
                    }
                    return;
                case 23: { // pick a random point pattern
                    // effectFlags takes the operand byte whether or not bit 8 is set. The points
                    // are regenerated only when bit 8 is set.
                    if (((effectFlags = packedData[pc + 2]) & 8) != 0) {
                        int pattern = randomInt(3);
                        for (int k = 0; k < 6; k++) {
                            int[] baseX = patternX[pattern];
                            int[] baseY = patternY[pattern];
                            // This builds two sets of six points from one pattern, the second 144
                            // to the right and 180 lower after scaling. For baseX 10 and baseY 20
                            // the points are (24, 6) and (168, 186). pointsX and pointsY need at
                            // least 12 entries, and each pattern row needs at least 6.
                            pointsX[k] = baseX[k] * 4 - 16;
                            pointsY[k] = (baseY[k] - 16) * 150 / 100;
                            pointsX[k + 6] = baseX[k] * 4 + 128;
                            pointsY[k + 6] = (baseY[k] + 104) * 150 / 100;
                        }
                    }
                    pc += 3;
                    obj.scriptPos += 3;
                    return;
                }
                case 24:
                    if (autoFire) {
                        pc += 3;
                        obj.scriptPos += 3;
                        continue;
                    }
                    // eventFlag is true only for an operand of exactly 1.
                    eventFlag = false;
                    if (packedData[pc + 2] == 1) {
                        eventFlag = true;
                    }
                    pc += 3;
                    obj.scriptPos += 3;
                    return;
                case 25: {
                    if (autoFire) {
                        pc += 4;
                        obj.scriptPos += 4;
                        continue;
                    }
                    ObjectData target = objectAt((short) InputState.unsignedByte(packedData[pc + 2]));
                    if (packedData[pc + 3] == 1) {
                        setControllable(target, 1);
                    } else {
                        setControllable(target, 0);
                    }
                    pc += 4;
                    obj.scriptPos += 4;
                    return;
                }
                case 26: {
                    if (autoFire) {
                        pc += 4;
                        obj.scriptPos += 4;
                        continue;
                    }
                    int x = InputState.unsignedByte(packedData[pc + 2]) * tileWidth;
                    int row = InputState.unsignedByte(packedData[pc + 3]);
                    int height = tileHeight;
                    scrollTo(x, row * height, height, 0);
                    pc += 4;
                    obj.scriptPos += 4;
                    return;
                }
                case 27:
                case 8027: // shake, then wait until it is over
                    if (autoFire) {
                        pc += 5;
                        obj.scriptPos += 5;
                        continue;
                    }
                    if (op < 8000) {
                        // Script distances are multiplied by 150 / 100, which is 1.5 truncated
                        // toward zero: 3 becomes 4 and -3 becomes -4.
                        startShake(packedData[pc + 2] * 150 / 100, packedData[pc + 3] * 150 / 100,
                                packedData[pc + 4]);
                        InputState.writeOpcode((short) 8027, packedData, pc);
                        return;
                    }
                    if (!isBusy()) {
                        InputState.writeOpcode((short) 27, packedData, pc);
                        pc += 5;
                        obj.scriptPos += 5;
                    }
                    return;
                case 28:
                    if (autoFire) {
                        pc += 5;
                        obj.scriptPos += 5;
                        continue;
                    }
                    scrollTo(InputState.unsignedByte(packedData[pc + 2]) * tileWidth,
                            InputState.unsignedByte(packedData[pc + 3]) * tileHeight,
                            packedData[pc + 4] * 150 / 100, 1);
                    pc += 5;
                    obj.scriptPos += 5;
                    return;
                case 29: // wait while busy
                    if (autoFire) {
                        pc += 2;
                        obj.scriptPos += 2;
                        continue;
                    }
                    if (!isBusy()) {
                        pc += 2;
                        obj.scriptPos += 2;
                    }
                    return;
                case 30:
                    // A negative byte (0x80 and up) passes true.
                    if (packedData[pc + 3] < 0) {
                        soundPlayer.play(packedData[pc + 2], true);
                    } else {
                        soundPlayer.play(packedData[pc + 2], false);
                    }
                    pc += 4;
                    obj.scriptPos += 4;
                    return;
                case 31: {
                    // stageIndex is updated before the branch. Operand 1 fails the stage.
                    // Otherwise, a stage whose column 11 in StageData.table is positive is
                    // finished with cleared reset to false, and any other stage posts 13 and goes
                    // to state 30.
                    int stage = stageIndex = InputState.unsignedByte(packedData[pc + 2]);
                    if (packedData[pc + 3] == 1) {
                        failStage();
                        nextState = 200;
                    } else if (StageData.levelTable[stage][11] > 0) {
                        cleared = false;
                        finishStage(-1, true);
                        nextState = 300;
                    } else {
                        notifier.play(13);
                        nextState = 30;
                    }
                    pc += 4;
                    obj.scriptPos += 4;
                    return;
                }
                case 32:
                    // endPhase 0 becomes 1, and the instruction repeats every frame until endPhase
                    // is at least 2. This method never raises it past 1 and does not reset it
                    // after finishing.
                    if (endPhase == 0) {
                        endPhase = 1;
                    }
                    if (endPhase < 2) {
                        return;
                    }
                    finishStage(-1, true);
                    nextState = 300;
                    pc += 2;
                    obj.scriptPos += 2;
                    return;
                case 33:
                    // The end flags are set and control mode 0 applied whether or not the stage
                    // then fails (operand 1).
                    stageDone = true;
                    cleared = true;
                    showResult = true;
                    setControlMode(0);
                    if (packedData[pc + 2] == 1) {
                        failStage();
                        nextState = 200;
                    } else {
                        notifier.play(13);
                        nextState = 30;
                    }
                    pc += 3;
                    obj.scriptPos += 3;
                    return;
                case 39:
                    prepareExit();
                    nextState = 9999;
                    pc += 2;
                    obj.scriptPos += 2;
                    return;
                case 41:
                    if (packedData[pc + 3] < 0) {
                        soundPlayer.play(packedData[pc + 2], true, false);
                    } else {
                        soundPlayer.play(packedData[pc + 2], false, false);
                    }
                    pc += 4;
                    obj.scriptPos += 4;
                    return;
                case 42:
                    soundPlayer.stopAll();
                    pc += 2;
                    obj.scriptPos += 2;
                    return;
                case 51: { // set animation group
                    if (autoFire) {
                        pc += 4;
                        obj.scriptPos += 4;
                        continue;
                    }
                    ObjectData target = objectAt((short) InputState.unsignedByte(packedData[pc + 2]));
                    if (target != null) {
                        Participant sprite = target.sprite;
                        if (sprite != null) {
                            sprite.animGroup = InputState.unsignedByte(packedData[pc + 3]);
                            SpriteAnimator.step(target.sprite);
                        }
                    }
                    pc += 4;
                    obj.scriptPos += 4;
                    return;
                }
                case 52: { // set animation index
                    if (autoFire) {
                        pc += 4;
                        obj.scriptPos += 4;
                        continue;
                    }
                    ObjectData target = objectAt((short) InputState.unsignedByte(packedData[pc + 2]));
                    if (target != null) {
                        Participant sprite = target.sprite;
                        if (sprite != null) {
                            sprite.lockFrame = -1;
                            sprite.animIndex = InputState.unsignedByte(packedData[pc + 3]);
                        }
                    }
                    pc += 4;
                    obj.scriptPos += 4;
                    return;
                }
                case 55:
                case 8055: { // wait until the sprite reports bit 1 in its flags
                    if (autoFire) {
                        pc += 3;
                        obj.scriptPos += 3;
                        continue;
                    }
                    ObjectData target = objectAt((short) InputState.unsignedByte(packedData[pc + 2]));
                    // A missing object or sprite skips the instruction instead of waiting on
                    // something that cannot report.
                    if (target == null) {
                        pc += 3;
                        obj.scriptPos += 3;
                        return;
                    }
                    Participant sprite = target.sprite;
                    if (sprite == null) {
                        pc += 3;
                        obj.scriptPos += 3;
                        return;
                    }
                    // The first pass only marks the wait. The flag is checked from the next frame
                    // on.
                    if (op < 8000) {
                        InputState.writeOpcode((short) 8055, packedData, pc);
                        return;
                    }
                    SpriteAnimator.step(sprite);
                    Participant current = target.sprite;
                    int spriteFlags = current.flags;
                    if ((spriteFlags & 1) != 0) {
                        // Bit 1 is cleared before moving on, so a later wait on the same sprite
                        // does not finish at once on a stale report.
                        current.flags = spriteFlags & InputState.mask(1);
                        InputState.writeOpcode((short) 55, packedData, pc);
                        pc += 3;
                        obj.scriptPos += 3;
                    }
                    return;
                }
                case 56: { // launch a projectile
                    if (autoFire) {
                        pc += 13;
                        obj.scriptPos += 13;
                        continue;
                    }
                    Projectile shot = new Projectile();
                    (shot.sprite = new Participant()).animGroup = InputState.unsignedByte(packedData[pc + 2]);
                    shot.sprite.animIndex = InputState.unsignedByte(packedData[pc + 3]);
                    shot.x = InputState.readShort(pc + 4, packedData) * 150 / 100;
                    shot.y = InputState.readShort(pc + 6, packedData) * 150 / 100;
                    // Velocity bytes are shifted into eighths and then scaled, so a byte of 2
                    // gives 16 and then 24. The instruction is 13 bytes: opcode 2, group 1, index
                    // 1, x 2, y 2, two velocities at 1 each, range 2 and one more byte.
                    shot.velX = (packedData[pc + 8] << 3) * 150 / 100;
                    shot.velY = (packedData[pc + 9] << 3) * 150 / 100;
                    shot.range = InputState.readShort(pc + 10, packedData);
                    shot.state = 0;
                    byte extra = packedData[pc + 12];
                    spawnProjectile(shot);
                    pc += 13;
                    obj.scriptPos += 13;
                    return;
                }
                case 57:
                case 8057: // wait until the tile is reached
                    if (autoFire) {
                        pc += 4;
                        obj.scriptPos += 4;
                        continue;
                    }
                    if (op < 8000) {
                        InputState.writeOpcode((short) 8057, packedData, pc);
                        return;
                    }
                    if (reachedTile(InputState.unsignedByte(packedData[pc + 2]),
                            InputState.unsignedByte(packedData[pc + 3]))) {
                        InputState.writeOpcode((short) 57, packedData, pc);
                        pc += 4;
                        obj.scriptPos += 4;
                    }
                    return;
                case 58:
                    if (autoFire) {
                        pc += 7;
                        obj.scriptPos += 7;
                        continue;
                    }
                    pc += 7;
                    obj.scriptPos += 7;
                    continue;
                case 59:
                case 8059: { // intro sequence: phase 0 starts it, phase 5 frees frames, phase 10 ends it
                    if (autoFire) {
                        pc += 2;
                        obj.scriptPos += 2;
                        continue;
                    }
                    if (op < 8000) {
                        InputState.writeOpcode((short) 8059, packedData, pc);
                        return;
                    }
                    // introPhase 0 hands off to state 250 and moves to phase 5. Phase 5 frees one
                    // sprite per frame and advances introFrame by 3 below 27, by 2 below 35 and by
                    // 1 after that, e.g. 24, 27, 29, 31, 33, 35, 36. The wait ends only when
                    // introPhase is 10, a value this method never sets.
                    GameStateData state = gameState;
                    int phase = state.introPhase;
                    if (phase == 0) {
                        nextState = 250;
                        state.introPhase = 5;
                        return;
                    }
                    if (phase == 5) {
                        SpriteCache.freeSprite(gameState.introFrame + 2048 + 35);
                        GameStateData current = gameState;
                        int frame = current.introFrame;
                        if (frame < 27) {
                            current.introFrame = frame + 3;
                            return;
                        }
                        if (frame < 35) {
                            current.introFrame = frame + 2;
                            return;
                        }
                        current.introFrame = frame + 1;
                        return;
                    }
                    if (phase == 10) {
                        InputState.writeOpcode((short) 59, packedData, pc);
                        pc += 2;
                        obj.scriptPos += 2;
                    }
                    return;
                }
                case 60: { // set target tile
                    if (autoFire) {
                        pc += 5;
                        obj.scriptPos += 5;
                        continue;
                    }
                    ObjectData target = objectAt((short) InputState.unsignedByte(packedData[pc + 2]));
                    if (target != null) {
                        // The column and row here are signed bytes, unlike in case 62, so values
                        // from 128 up turn negative. The result is the tile centre: tileWidth 16
                        // with column 3 gives 8 + 48 = 56.
                        byte col = packedData[pc + 3];
                        int width = tileWidth;
                        target.targetX = width / 2 + col * width;
                        byte row = packedData[pc + 4];
                        int height = tileHeight;
                        target.targetY = height / 2 + row * height;
                    }
                    pc += 5;
                    obj.scriptPos += 5;
                    continue;
                }
                case 61: { // move with a fixed velocity
                    if (autoFire) {
                        pc += 6;
                        obj.scriptPos += 6;
                        continue;
                    }
                    ObjectData target = objectAt((short) InputState.unsignedByte(packedData[pc + 2]));
                    if (target != null) {
                        // A target of -1 marks that there is no point to steer to. The velocities
                        // are per step and scaled by 1.5.
                        target.targetX = -1;
                        target.targetY = -1;
                        target.velX = packedData[pc + 3] * 150 / 100;
                        target.velY = packedData[pc + 4] * 150 / 100;
                        target.steps = packedData[pc + 5];
                        target.flags |= 0x80000;
                    }
                    pc += 6;
                    obj.scriptPos += 6;
                    continue;
                }
                case 62: { // walk to a tile
                    if (autoFire) {
                        pc += 6;
                        obj.scriptPos += 6;
                        continue;
                    }
                    ObjectData target = objectAt((short) InputState.unsignedByte(packedData[pc + 2]));
                    if (target != null) {
                        // stepSize must not scale to 0, or the divisions below throw; operand 0
                        // scales to 0, while operand 1 gives 1.
                        int stepSize = packedData[pc + 5] * 150 / 100;
                        int col = InputState.unsignedByte(packedData[pc + 3]);
                        int width = tileWidth;
                        short destX = (short) (target.targetX = (short) (width / 2 + col * width));
                        int row = InputState.unsignedByte(packedData[pc + 4]);
                        int height = tileHeight;
                        short destY = (short) (target.targetY = (short) (height / 2 + row * height));
                        // steps is the larger axis count plus one. From x 20 to 56 with operand 4
                        // (step 6), 36 / 6 = 6, so 7 steps. The velocities are zeroed because case
                        // 65 recomputes them from the target each frame.
                        int stepsX = Math.abs((destX - target.x) / stepSize);
                        int stepsY = Math.abs((destY - target.y) / stepSize);
                        target.steps = stepsX;
                        if (stepsY > stepsX) {
                            target.steps = stepsY;
                        }
                        target.steps++;
                        target.velX = 0;
                        target.velY = 0;
                        target.flags |= 0x80000000;
                    }
                    pc += 6;
                    obj.scriptPos += 6;
                    continue;
                }
                case 63: {
                    ObjectData target = objectAt((short) InputState.unsignedByte(packedData[pc + 2]));
                    if (target != null) {
                        // This sets the same bit (0x4000) that case 64 clears. controlEnabled
                        // changes only when the object exists.
                        target.flags |= 0x4000;
                        controlEnabled = false;
                    }
                    setOverlay(8);
                    pc += 3;
                    obj.scriptPos += 3;
                    continue;
                }
                case 64: {
                    ObjectData target = objectAt((short) InputState.unsignedByte(packedData[pc + 2]));
                    if (target != null) {
                        target.flags &= InputState.mask(16384);
                        controlEnabled = true;
                    }
                    pc += 3;
                    obj.scriptPos += 3;
                    continue;
                }
                case 65:
                case 8065: { // step all moving objects, snap them to their target when done
                    if (autoFire) {
                        pc += 2;
                        obj.scriptPos += 2;
                        continue;
                    }
                    if (op < 8000) {
                        InputState.writeOpcode((short) 8065, packedData, pc);
                        return;
                    }
                    // This loop covers objects walking with flag 0x80000000 and objects on an arc
                    // with status 0x10000000. steps is decremented before moving, so an object
                    // given n steps moves n - 1 times and is placed on its target on the nth
                    // frame.
                    for (int k = objectCount - 1; k >= 0; k--) {
                        ObjectData mover = objects[k];
                        int flags = mover.flags;
                        if ((flags & 0x80000000) != 0 || (mover.status & 0x10000000) != 0) {
                            int left = mover.steps - 1;
                            mover.steps = left;
                            if (left > 0) {
                                // Arc motion adds acceleration before the move. Position then
                                // changes by the velocity in eighths, and >> 3 rounds toward
                                // negative infinity.
                                if ((mover.status & 0x10000000) != 0) {
                                    int vx = mover.velX += mover.accelX;
                                    int vy = mover.velY += mover.accelY;
                                    mover.x += vx >> 3;
                                    mover.y += vy >> 3;
                                } else {
                                    // A negative target on either axis keeps the velocity already
                                    // stored.
                                    int destX = mover.targetX;
                                    if (destX >= 0) {
                                        int destY = mover.targetY;
                                        if (destY >= 0) {
                                            // Velocity is recomputed every frame from the distance
                                            // still to go divided by the steps left, so per-step
                                            // rounding does not pile up. Example: 36 pixels with 6
                                            // steps left gives 36000 / 6 / 1000 = 6, scaled to 9.
                                            // The byte cast wraps any result outside -128..127.
                                            mover.velX = (byte) ((destX - mover.x) * 1000 / left
                                                    / 1000 * 150 / 100);
                                            mover.velY = (byte) ((destY - mover.y) * 1000 / left
                                                    / 1000 * 150 / 100);
                                        }
                                    }
                                    int vx = mover.velX;
                                    // Facing follows the sign of the horizontal velocity, and zero
                                    // counts as facing 1. The walking animation is 2 plus the
                                    // facing bit.
                                    if (vx < 0) {
                                        mover.facing = 0;
                                    } else {
                                        mover.facing = 1;
                                    }
                                    moveBy(mover, vx, mover.velY);
                                    mover.flags |= 0x80000000;
                                    mover.sprite.animIndex = (mover.facing & 1) + 2;
                                    if ((mover.attributes & 0x10) != 0) {
                                        triggerLink(mover.linkId);
                                    }
                                }
                                SpriteAnimator.step(mover.sprite);
                            } else {
                                // A finished mover is placed exactly on its target, which drops
                                // any rounding left by the per-step velocities. Both movement bits
                                // are then cleared.
                                mover.x = mover.targetX;
                                mover.y = mover.targetY;
                                mover.flags = flags & InputState.mask(Integer.MIN_VALUE);
                                mover.status &= InputState.mask(268435456);
                                InputState.writeOpcode((short) 65, packedData, pc);
                                pc += 2;
                                obj.scriptPos += 2;
                            }
                        }
                    }
                    // This case always yields, so movement advances one step per frame.
                    return;
                }
                case 66: {
                    ObjectData target = objectAt((short) InputState.unsignedByte(packedData[pc + 2]));
                    if (target != null) {
                        target.flags &= InputState.mask(32768);
                    }
                    pc += 3;
                    obj.scriptPos += 3;
                    continue;
                }
                case 67: {
                    ObjectData target = objectAt((short) InputState.unsignedByte(packedData[pc + 2]));
                    if (target != null) {
                        target.flags |= 0x8000;
                    }
                    pc += 3;
                    obj.scriptPos += 3;
                    continue;
                }
                case 68: { // turn the animation to the current facing
                    ObjectData target = objectAt((short) InputState.unsignedByte(packedData[pc + 2]));
                    if (target != null) {
                        Participant sprite = target.sprite;
                        // Animations come in even/odd pairs: halving and doubling keeps the even
                        // base, and the facing bit picks the side, so animIndex 5 with facing 0
                        // becomes 4. The instruction is 4 bytes long although only one operand
                        // byte is read.
                        sprite.animIndex = sprite.animIndex / 2 * 2 + (target.facing & 1);
                        SpriteAnimator.step(sprite);
                    }
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                }
                case 69: { // jump to a tile along an arc
                    if (autoFire) {
                        pc += 6;
                        obj.scriptPos += 6;
                        continue;
                    }
                    ObjectData target = objectAt((short) InputState.unsignedByte(packedData[pc + 2]));
                    if (target != null) {
                        int stepSize = packedData[pc + 5] * 150 / 100;
                        int col = InputState.unsignedByte(packedData[pc + 3]);
                        int width = tileWidth;
                        int destX = width / 2 + col * width;
                        target.targetX = destX;
                        int row = InputState.unsignedByte(packedData[pc + 4]);
                        int height = tileHeight;
                        int destY = target.targetY = height / 2 + row * height;
                        int startX = target.x;
                        target.startY = target.y;
                        int stepsX = Math.abs((destX - startX) / stepSize);
                        int stepsY = (destY - target.y) / stepSize;
                        int count = stepsX + 1;
                        // count is one more than the whole number of horizontal steps. velX is
                        // stored in eighths, since case 65 moves an arc by velocity >> 3.
                        target.steps = count;
                        target.velX = (destX - target.x) / count << 3;
                        // Every arc starts at -120, which is 15 pixels up per step in eighths. A
                        // destination above the start (negative stepsY) adds 8 more upward per row
                        // of steps.
                        target.velY = -120;
                        if (stepsY < 0) {
                            target.velY = (stepsY << 3) - 120;
                        }
                        target.accelX = 0;
                        // half must not be 0, so the horizontal distance has to be at least one
                        // stepSize; a count of 1 gives half 0 and a division by zero. Example: dx
                        // 48 with step byte 8 (scaled to 12) gives stepsX 4, count 5, velX 48 / 5
                        // = 9 << 3 = 72 and half 2. On level ground accelY is then 120 / 2 = 60.
                        int half = count / 2;
                        target.accelY = (short) (120 / half + (stepsY / half << 3));
                        // This status bit sends the object through the arc branch of case 65.
                        target.status |= 0x10000000;
                    }
                    pc += 6;
                    obj.scriptPos += 6;
                    continue;
                }
                case 70: {
                    if (autoFire) {
                        pc += 4;
                        obj.scriptPos += 4;
                        continue;
                    }
                    ObjectData target = objectAt((short) InputState.unsignedByte(packedData[pc + 2]));
                    if (target != null) {
                        int at = pc + 3;
                        if (packedData[at] == 0) {
                            // Bits 16-19 (0xF0000) hold the low four bits of the operand: 5 stores
                            // 0x50000, and 0 clears the field.
                            target.attributes &= InputState.mask(983040);
                        } else {
                            target.attributes = target.attributes & InputState.mask(983040)
                                    | packedData[at] << 16 & 0xf0000;
                        }
                    }
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                }
                case 71:
                    applyTint(packedData[pc + 2], packedData[pc + 3]);
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                case 72:
                    applyOffset(null, packedData[pc + 2], packedData[pc + 3]);
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                case 75: { // center the camera on a tile
                    // Tile positions here use the camera layer's tileSize, not tileWidth and
                    // tileHeight.
                    int x = InputState.unsignedByte(packedData[pc + 2]) * camera.tileWidth;
                    int row = InputState.unsignedByte(packedData[pc + 3]);
                    TileMap layer = camera;
                    centerCamera(x, row * layer.tileWidth, layer.scrollSpeed);
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                }
                case 76:
                    setBackground(packedData[pc + 2], packedData[pc + 3]);
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                case 81:
                    gameState.markX = InputState.unsignedByte(packedData[pc + 2]);
                    gameState.markY = InputState.unsignedByte(packedData[pc + 3]);
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                case 82:
                    activeCount = InputState.readShort(pc + 2, packedData);
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                case 83:
                    gameState.markValue = InputState.readShort(pc + 2, packedData);
                    gameState.markType = InputState.unsignedByte(packedData[pc + 4]);
                    pc += 5;
                    obj.scriptPos += 5;
                    continue;
                case 84:
                    gameState.exitX = InputState.unsignedByte(packedData[pc + 2]);
                    gameState.exitY = InputState.unsignedByte(packedData[pc + 3]);
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                case 91: { // set collision along a row
                    short start = InputState.readShort(pc + 2, packedData);
                    short row = InputState.readShort(pc + 3, packedData);
                    short count = InputState.readShort(pc + 4, packedData);
                    // A count of zero or less changes nothing.
                    for (int col = start; col < start + count; col++) {
                        backLayer.setCollision(col, row, packedData[pc + 5]);
                    }
                    pc += 6;
                    obj.scriptPos += 6;
                    continue;
                }
                case 92: { // set collision along a column
                    short col = InputState.readShort(pc + 2, packedData);
                    short start = InputState.readShort(pc + 3, packedData);
                    short count = InputState.readShort(pc + 4, packedData);
                    for (int row = start; row < start + count; row++) {
                        backLayer.setCollision(col, row, packedData[pc + 5]);
                    }
                    pc += 6;
                    obj.scriptPos += 6;
                    continue;
                }
                case 95:
                case 8095: { // scroll the objects inside a region
                    if (op > 8000) {
                        GameStateData state = gameState;
                        // scrollSteps counts frames of movement. A value of 3 moves objects on
                        // three frames (2, 1, 0 after each decrement), and the fourth frame
                        // finishes. A negative count finishes at once without moving anything.
                        if (--state.scrollSteps >= 0) {
                            int left = state.scrollX;
                            int top = state.scrollY;
                            int right = state.scrollWidth + left;
                            int bottom = state.scrollHeight + top;
                            for (int n = objectCount; n > 0; n--) {
                                ObjectData other = objects[objectCount - n];
                                int flags = other.flags;
                                // Only objects with none of the 0xa000 bits and at least one of
                                // the 0x5f bits are carried. The region edges are inclusive.
                                if ((0xa000 & flags) == 0 && (flags & 0x5f) != 0) {
                                    int x = other.x;
                                    if (x >= left) {
                                        int y = other.y;
                                        if (y >= top && x <= right && y <= bottom) {
                                            other.x = x + gameState.scrollDx;
                                            other.y = y + gameState.scrollDy;
                                        }
                                    }
                                }
                            }
                            // The region moves by the same amount as the objects it carried, so
                            // they are still inside it on the next step.
                            GameStateData current = gameState;
                            current.scrollX += current.scrollDx;
                            current.scrollY += current.scrollDy;
                            return;
                        }
                        state.scrollSteps = 0;
                        InputState.writeOpcode((short) 95, packedData, pc);
                        pc += 9;
                        obj.scriptPos += 9;
                        return;
                    }
                    gameState.scrollX = InputState.unsignedByte(packedData[pc + 2]) * tileWidth;
                    gameState.scrollY = InputState.unsignedByte(packedData[pc + 3]) * tileHeight;
                    gameState.scrollWidth = InputState.unsignedByte(packedData[pc + 4]) * tileWidth;
                    gameState.scrollHeight = InputState.unsignedByte(packedData[pc + 5]) * tileHeight;
                    GameStateData state = gameState;
                    state.scrollDx = packedData[pc + 6] * 150 / 100;
                    state.scrollDy = packedData[pc + 7] * 150 / 100;
                    state.scrollSteps = packedData[pc + 8];
                    // Setup does not advance pc, so the loop reads the rewritten 8095 at once and
                    // the first scroll step happens in this same frame.
                    InputState.writeOpcode((short) 8095, packedData, pc);
                    continue;
                }
                case 111: { // spawn an object that flies off in a random direction
                    int index = addObject(obj, InputState.unsignedByte(packedData[pc + 2]), obj.x, obj.y);
                    ObjectData child = objects[index];
                    // Zero becomes 1, so the child always moves on both axes. The value is then
                    // doubled and clamped to ±8 horizontally and ±6 vertically. The 0x80000000
                    // flag and steps set below are what cases 65 and 112 step.
                    child.velX = randomBelow(5);
                    if (child.velX == 0) {
                        child.velX = 1;
                    }
                    child.velX *= 2;
                    if (child.velX < 0) {
                        if (child.velX < -8) {
                            child.velX = -8;
                        }
                    } else if (child.velX > 8) {
                        child.velX = 8;
                    }
                    child.velY = randomBelow(5);
                    if (child.velY == 0) {
                        child.velY = 1;
                    }
                    child.velY *= 2;
                    if (child.velY < 0) {
                        if (child.velY < -6) {
                            child.velY = -6;
                        }
                    } else if (child.velY > 6) {
                        child.velY = 6;
                    }
                    child.steps = randomInt(5) + 5;
                    child.flags |= 0x80000000;
                    pc += 3;
                    obj.scriptPos += 3;
                    continue;
                }
                case 112: { // wait until no object is moving
                    int moving = 0;
                    for (int k = objectCount - 1; k >= 0; k--) {
                        ObjectData other = objects[k];
                        int flags = other.flags;
                        if ((flags & 0x80000000) != 0) {
                            // As in case 65, steps is counted down before the move, but this moves
                            // by the raw velocity rather than eighths. A mover on its last step
                            // has its flag cleared instead.
                            if (--other.steps > 0) {
                                moving++;
                                moveBy(other, other.velX, other.velY);
                            } else {
                                other.flags = flags & InputState.mask(Integer.MIN_VALUE);
                            }
                        }
                    }
                    // pc advances only on a frame where nothing moved, so the instruction yields
                    // at least once after the last step.
                    if (moving == 0) {
                        pc += 2;
                        obj.scriptPos += 2;
                    }
                    return;
                }
                case 120: {
                    ObjectData target = objectAt((short) InputState.unsignedByte(packedData[pc + 2]));
                    if (target != null) {
                        if (packedData[pc + 3] == 0) {
                            target.attributes &= ~0x200;
                        } else {
                            target.attributes |= 0x200;
                        }
                    }
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                }
                case 121: {
                    ObjectData target = objectAt((short) InputState.unsignedByte(packedData[pc + 2]));
                    if (target != null) {
                        if (packedData[pc + 3] == 0) {
                            target.status &= ~1;
                        } else {
                            target.status |= 1;
                        }
                    }
                    pc += 4;
                    obj.scriptPos += 4;
                    continue;
                }
                case 130:
                    if (packedData[pc + 2] == 0) {
                        setOverlay(8);
                        if ((obj.status & 0x20000) != 0) {
                            keyState.resetInput();
                        }
                    } else {
                        setOverlay(1);
                    }
                    pc += 3;
                    obj.scriptPos += 3;
                    continue;
                case 131: { // focus the first object with status bit 2
                    // Focus is cleared first, so operand 0 or no object with status bit 2 leaves
                    // it null. focusMode is written only for a non-zero operand.
                    gameState.focusObject = null;
                    int at = pc + 2;
                    if (packedData[at] != 0) {
                        for (int k = 0; k < objectCount; k++) {
                            ObjectData other = objects[k];
                            if ((other.status & 2) != 0) {
                                gameState.focusObject = other;
                                break;
                            }
                        }
                        gameState.focusMode = packedData[at];
                    }
                    pc += 3;
                    obj.scriptPos += 3;
                    continue;
                }
                case 132:
                    if (packedData[pc + 2] == 0) {
                        gameState.player.status &= ~0x20;
                    } else {
                        gameState.player.status |= 0x20;
                    }
                    pc += 3;
                    obj.scriptPos += 3;
                    continue;
                case 135:
                    gameState.player.status |= 0x20000;
                    setupTouchRegions();
                    pc += 2;
                    obj.scriptPos += 2;
                    continue;
                case 140:
                case 8140: { // knock an object away and let it fall
                    if (op > 8000) {
                        // This branch has no null check and relies on the object the start branch
                        // found still being at that index.
                        ObjectData target = objectAt((short) InputState.unsignedByte(packedData[pc + 2]));
                        SpriteAnimator.execute(target.sprite, target);
                        // velX serves as a rising counter here and velY as its fixed change per
                        // frame. Starting at 200 with -16, the object rises 16 a frame for 13
                        // frames (200 down to 8). jumpPhase turns 1 once the counter drops below
                        // 160, on the third frame.
                        int rise = target.velX;
                        if (rise > 0) {
                            int fall = target.velY;
                            int next = target.velX = rise + fall;
                            target.y += fall;
                            if (next < 160) {
                                target.jumpPhase = 1;
                            }
                            return;
                        }
                        target.jumpPhase = 0;
                        InputState.writeOpcode((short) 140, packedData, pc);
                        pc += 3;
                        obj.scriptPos += 3;
                        return;
                    }
                    ObjectData target = objectAt((short) InputState.unsignedByte(packedData[pc + 2]));
                    if (target == null) {
                        pc += 3;
                        obj.scriptPos += 3;
                        return;
                    }
                    Participant sprite = target.sprite;
                    sprite.animIndex = (1 & target.facing) + 20;
                    SpriteAnimator.execute(sprite, target);
                    spawnEffect(target, 91, 0, 12, target.x, target.y);
                    target.status |= 0x10000000;
                    target.startY = target.y;
                    target.velX = 200;
                    target.velY = -16;
                    target.accelY = 2;
                    // Start does not advance pc either. The rewritten 8140 is read right away, and
                    // the first rise step happens this frame.
                    InputState.writeOpcode((short) 8140, packedData, pc);
                    continue;
                }
                case 32767: // end of script
                    // Resetting scriptPos makes the next run start at scriptBase. Bit 0x10000000
                    // is cleared on both the object and the player, and the player is set
                    // controllable again.
                    obj.scriptPos = 0;
                    obj.flags &= InputState.mask(268435456);
                    gameState.player.flags &= InputState.mask(268435456);
                    setControllable(gameState.player, 1);
                    setOverlay(1);
                    if (gameState.keepLayer == 0) {
                        backLayer.reset();
                    }
                    endScript(obj.scriptId);
                    return;
                default:
                    // An unknown opcode is skipped as a bare two-byte instruction, and the script
                    // yields.
                    pc += 2;
                    obj.scriptPos += 2;
                    return;
            }
        }
    }
}
