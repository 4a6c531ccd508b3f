package render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;

import com.wagame.SpExSangoSPLite.SpExSangoSP;
import core.Canvas;
import core.Font;
import core.Image;
import core.InputState;
import core.Settings;
import core.SoundPlayer;
import net.TextureBank;

public final class AppContext implements GLSurfaceView.Renderer {
    public static int frameCounter;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static Canvas canvas = new Canvas();
    public static SpriteCache imageBank;
    public static ScriptPlayer animator;
    public static TileMap camera;
    public static ParticleSystem particleSystem2;
    public static int[] stateCounters;
    public static boolean musicEnabled;
    public static byte[] bitFlags;
    public static int[] scores;
    public static DialogBox fallbackStrings;
    public static GameStateData gameState;
    public static int fontSize;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTimeout;
    public int actionIndex;
    public String nameText;
    public String labelText;
    public int selectedIndex2;
    public int cursorX2;
    public AdManager session;
    public TextureBank wallet;
    public Font camera2;
    public Font backImage;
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
    public int pageCount;
    public int elapsed;
    public final int[][] boardFlags;
    public int[] spawnTable;
    public final int[][] boardStates;
    public float[][] matrices;
    public boolean flagC;
    public boolean blinking;
    public boolean gameOver;
    public boolean dragging;
    public boolean locked;
    public int animTimer;
    public final int[] animIndices;
    public final int[] velocityX;
    public int accelY;
    public int startY;
    public int stepCount;
    public int combo2;
    public int hitBase;
    public int anchorX2;
    public int blinkTimer;
    public int ballCount;
    public int ammo2;
    public GameStateData[] slots;
    public boolean bonusReady;
    public boolean bonusLocked;
    public boolean hasSave;
    public int phase;
    public final int[] eventQueue;
    public boolean animating3;
    public int colIndex;
    public float alpha;
    public int blockTimer;
    public int cursorRow;
    public int[] levelCounts;
    public int[] orderBuffer;
    public int[] bValues;
    public int barState;
    public boolean activated;
    public int aiTicks;
    public int frameSkip;
    public int jitter;
    public int hintTimer;

    public final void drawMessage(int i, int i2, int i3) {
        int i4 = this.frameSkip;
        int i5 = Canvas.width;
        // Text wider than the screen scrolls, restarting once it has fully passed.
        if (i4 > i5) {
            int i6 = this.hintTimer - 1;
            this.hintTimer = i6;
            if (i6 <= 0) {
                int i7 = this.jitter - 2;
                this.jitter = i7;
                if (i7 < (-i4)) {
                    this.jitter = 12;
                    this.hintTimer = 15;
                }
            }
        }
        int i8 = i5 / this.maxSprites;
        int textY = i2 + 6;
        int[] parseColorIndex = parseColorIndex(this.labelText);
        int[] parseColorIndex2 = parseColorIndex(this.nameText);
        int offsetY = 0;
        // A nonzero text mode draws the whole message 4 pixels higher.
        if (Settings.language != 0) {
            offsetY = -4;
        }
        // The label is indented 14 pixels only when a name follows. nameText must not be null
        // here.
        if (this.nameText.length() > 0) {
            this.backImage.drawString(stripMarkerPrefix(this.labelText), i + 14, offsetY + textY, parseColorIndex[0], parseColorIndex[1]);
        } else {
            this.backImage.drawString(stripMarkerPrefix(this.labelText), i, offsetY + textY, parseColorIndex[0], parseColorIndex[1]);
        }
        Font font = this.backImage;
        // layout reads the static DialogBox.font, so it has to be set before the box is sized. It
        // is put back to camera2 at the end so that other dialog drawing keeps that font.
        DialogBox.m_font = font;
        DialogBox dialogBox = fallbackStrings;
        String text = stripMarkerPrefix(this.nameText);
        int x = i + 14;
        int height = this.camera2.lineHeight * 6;
        int color = parseColorIndex2[0];
        if (text != null) {
            dialogBox.m_lines = text;
            dialogBox.m_rgb_fg = color;
            dialogBox.m_text_advance = 0;
            // Size in 18-pixel cells, rounded up.
            int columns = dialogBox.m_revealed_height = i3 / 18;
            if (i3 % 18 != 0) {
                dialogBox.m_revealed_height = columns + 1;
            }
            // The height is 6 lines of camera2's line height. A 16-pixel line gives 96, which is 5
            // rows with a remainder, so 6 rows.
            int rows = dialogBox.m_grid_width = height / 18;
            if (height % 18 != 0) {
                dialogBox.m_grid_width = rows + 1;
            }
            int columns2 = dialogBox.m_revealed_height;
            dialogBox.m_pos_x = x;
            dialogBox.m_pos_y = textY;
            dialogBox.m_revealed_height = columns2;
            dialogBox.m_text_cursor = 0;
            dialogBox.m_vspace = 15;
            dialogBox.m_grid_height = columns2;
            // Width and height are stored as shorts, so values beyond 32767 wrap.
            dialogBox.m_width = (short) i3;
            dialogBox.m_height = (short) height;
            dialogBox.m_line_height = DialogBox.m_font.lineHeight + 1;
            dialogBox.m_state = 133888;
            dialogBox.render();
        }
        Font font2 = this.camera2;
        DialogBox.m_font = font2;
    }

    public final void enterState(int i, boolean z) {
        this.animating3 = false;
        this.accelY = 2;
        this.dragging = true;
        this.bonusReady = z;
        // Menu counters are reset on every call, including the state-8 path that only sets phase
        // 9999.
        menuIndex = 0;
        menuTimeout = 10;
        menuCount = 10;
        if (i == 8) {
            this.phase = 9999;
            return;
        }
        this.locked = true;
        if (z) {
            setPaused(false);
            int[] iArr = stateCounters;
            iArr[2] = 0;
            iArr[1] = 0;
            iArr[0] = 0;
            layoutButtons();
            soundPlayer.play(0, true, false);
            gameState.pendingEvent = null;
            this.phase = 0;
            menuIndex = 0;
            this.hasSave = false;
            // When a save exists, the menu cursor starts on the second entry.
            if (loadGame() > 0) {
                this.hasSave = true;
                menuIndex = 1;
            }
            this.alpha = 1.0f;
            fontSize = 7;
            this.bonusLocked = false;
            return;
        }
        AdManager adManager = this.session;
        // The loader thread starts only when the ad session is enabled.
        if (adManager.enabled) {
            new LoaderThread(adManager).start();
        }
        resetMenu();
        this.alpha = 1.0f;
        this.flagC = true;
        this.dragging = false;
        this.phase = 20;
        SoundPlayer soundPlayer2 = soundPlayer;
        // The current track is recorded before the sound effect plays.
        this.colIndex = soundPlayer2.currentTrack;
        // When blinking is set, the sound is skipped and font size 4 is used instead of 5.
        if (this.blinking) {
            fontSize = 4;
            return;
        }
        soundPlayer2.play(34, false);
        fontSize = 5;
    }

    public final void drawEffects() {
        int i = this.animTimer;
        int i2 = 0;
        // animTimer bits are tested in the order 1, 2, 8, 4. Only the first set bit draws an
        // effect each frame.
        if ((i & 1) != 0) {
            // The emitter is reconfigured only on even frames. update still runs every frame.
            if ((frameCounter & 1) == 0) {
                particleSystem2.emit(0, -30, 8);
                particleSystem2.setDelay(2);
                particleSystem2.scatter(-100, Canvas.width, -10, 10);
                particleSystem2.setAngleRange(160, 160, false);
                particleSystem2.setLifetime(3, 10);
                particleSystem2.setSpeed(50, 55);
            }
            particleSystem2.update();
            while (i2 < particleSystem2.count) {
                ParticleSystem.Particle particle = particleSystem2.particles[i2];
                if (particle.delay <= 0) {
                    // Stages 0 to 2 map to sprites 2083 down to 2081. Stage 3 and above stays on
                    // 2080.
                    Image loadSprite = particle.lifetime < 3 ? imageBank.loadSprite((2 - particle.lifetime) + 2081, true) : imageBank.loadSprite(2080, true);
                    canvas.drawImage(loadSprite, particle.x, particle.y);
                }
                i2++;
            }
        } else if ((i & 2) != 0) {
            if ((frameCounter & 1) == 0) {
                particleSystem2.emit(0, -30, 8);
                particleSystem2.setDelay(2);
                particleSystem2.scatter(0, Canvas.width + 240, -10, 10);
                particleSystem2.setAngleRange(224, 226, false);
                particleSystem2.setLifetime(15, 25);
                particleSystem2.setSpeed(50, 55);
            }
            particleSystem2.update();
            while (i2 < particleSystem2.count) {
                ParticleSystem.Particle particle2 = particleSystem2.particles[i2];
                if (particle2.delay <= 0) {
                    Image loadSprite2;
                    // Before stage 10, particles are frozen in place by zeroing their speed and
                    // acceleration.
                    if (particle2.lifetime < 10) {
                        particle2.velocityX = 0;
                        particle2.gravity = 0;
                        particle2.velocityY = 0;
                        loadSprite2 = imageBank.loadSprite(2132, true);
                    } else {
                        loadSprite2 = imageBank.loadSprite(2131, true);
                    }
                    canvas.drawImage(loadSprite2, particle2.x + 209, particle2.y - 218);
                }
                i2++;
            }
        } else if ((i & 8) != 0) {
            int i3 = camera.pixelWidth + 480;
            // New particles spawn every half-screen-width frames. For example, a width of 800
            // spawns every 400 frames.
            if (frameCounter % (Canvas.width / 2) == 0) {
                updateParticles(i3);
            }
            particleSystem2.update();
            TileMap tileMap = camera;
            // Screen position is world position minus the map offset.
            int i4 = -tileMap.offsetX;
            int i5 = -tileMap.offsetY;
            int i6 = 0;
            while (true) {
                ParticleSystem particleSystem = particleSystem2;
                if (i6 >= particleSystem.count) {
                    return;
                }
                ParticleSystem.Particle particle3 = particleSystem.particles[i6];
                if (particle3.delay <= 0) {
                    int i7 = particle3.x;
                    int i8 = i7 + i4;
                    int i9 = particle3.y + i5;
                    // The stage test uses the world x, not the screen x.
                    if (i7 < -480) {
                        particle3.lifetime = 1;
                    }
                    // Only particles with a screen x from -480 to 960 are drawn.
                    if (i8 >= -480 && i8 <= 960) {
                        Image loadSprite3 = imageBank.loadSprite(particle3.spriteId, true);
                        Canvas canvas2 = canvas;
                        // The blend mode is reset to 0 after each draw, so later canvas drawing is
                        // unaffected.
                        canvas2.flags = 4096;
                        canvas2.scaleAt(2.0f, 2.0f, i8, i9);
                        canvas2.drawImage(loadSprite3, i8, i9);
                        canvas2.flags = 0;
                    }
                }
                i6++;
            }
        } else if ((i & 4) != 0) {
            if ((frameCounter & 1) == 0) {
                particleSystem2.emit(0, -30, 8);
                particleSystem2.setDelay(2);
                particleSystem2.scatter(-200, Canvas.width + 100, -10, 10);
                particleSystem2.setAngleRange(224, 226, false);
                particleSystem2.setLifetime(15, 25);
                particleSystem2.setSpeed(50, 55);
            }
            particleSystem2.update();
            while (i2 < particleSystem2.count) {
                ParticleSystem.Particle particle4 = particleSystem2.particles[i2];
                if (particle4.delay <= 0) {
                    int i10 = particle4.lifetime;
                    if (i10 < 13) {
                        particle4.velocityX = 0;
                        particle4.gravity = 0;
                        particle4.velocityY = 0;
                        // Before stage 13, the sprite cycles through six frames, 2140 to 2145.
                        // Stage 13 shows 2139 once. Later stages cycle 2133 to 2138 without the
                        // 115-pixel drop.
                        Image loadSprite4 = imageBank.loadSprite((gameState.animFrame % 6) + 2140, true);
                        canvas.drawImage(loadSprite4, particle4.x + 209, (particle4.y + 115) - 218);
                    } else if (i10 == 13) {
                        particle4.velocityX = 0;
                        particle4.gravity = 0;
                        particle4.velocityY = 0;
                        Image loadSprite5 = imageBank.loadSprite(2139, true);
                        canvas.drawImage(loadSprite5, particle4.x + 209, (particle4.y + 115) - 218);
                    } else {
                        Image loadSprite6 = imageBank.loadSprite((gameState.animFrame % 6) + 2133, true);
                        canvas.drawImage(loadSprite6, particle4.x + 209, particle4.y - 218);
                    }
                }
                i2++;
            }
        }
    }

    public final void updateVolume() {
        this.animating3 = false;
        float[] fArr = this.matrix;
        fArr[1] = 1.0f;
        fArr[0] = 1.0f;
        this.scrollY = 0;
        this.cursorY2 = soundPlayer.currentTrack;
        this.dirty3 = musicEnabled;
        this.cursorX3 = Settings.language;
        // Stream 3 is the music stream.
        SpExSangoSP.audioManager.getStreamVolume(3);
        int i = 231 / SpExSangoSP.audioManager.getStreamMaxVolume(3);
    }

    public final void setOverlay(int i) {
        // State 8 clears gameOver and sets the bar to 80. Every other state sets gameOver and
        // activated and empties the bar.
        if (i == 8) {
            this.gameOver = false;
            this.barState = 80;
            return;
        }
        this.gameOver = true;
        this.activated = true;
        this.barState = 0;
    }

    public final int canMove(ObjectData objectData, int i, int i2) {
        // Move flag 512 lets the object pass without any map check.
        if ((objectData.moveFlags & 512) != 0) {
            return 1;
        }
        // Objects with this type flag are tested at groundY, so the vertical step i2 is ignored
        // for them. Any positive maxLookup result blocks the move.
        if ((objectData.typeFlags & 268435456) != 0) {
            if (maxLookup(objectData.x + i, objectData.groundY) > 0) {
                return 0;
            }
        } else if (maxLookup(objectData.x + i, objectData.y + i2) > 0) {
            return 0;
        }
        return 1;
    }

    public final void applyAction(ObjectData objectData, int i) {
        // Bit 131072 guards against re-entry. Once set, later calls return at once until something
        // else clears it.
        int i2 = objectData.statusFlags;
        if ((131072 & i2) != 0) {
            return;
        }
        int i3 = i2 | 131072;
        objectData.statusFlags = i3;
        if ((i3 & 1) != 0) {
            if (i == 12) {
                int i4 = objectData.comboStep;
                if (i4 >= 5) {
                    return;
                }
                ActorState actorState = objectData.actionState;
                // The animation is skill slot times 2, plus 16, plus the facing bit. For example,
                // comboStep 2 facing 1 gives 21. Five or more combo steps stop here with the guard
                // bit already set.
                actorState.animation = (i4 * 2) + 16 + (objectData.direction & 1);
                animator.execute(actorState, objectData);
            } else if (i == 30) {
                ActorState actorState2 = objectData.actionState;
                actorState2.animation = (objectData.direction & 1) + 16;
                animator.execute(actorState2, objectData);
            } else if (i == 80) {
                ActorState actorState3 = objectData.actionState;
                actorState3.animation = (objectData.direction & 1) + 28;
                actorState3.flags &= ~0x21;
                objectData.statusFlags = i3 | 1073741824;
                this.blockTimer = 99;
                objectData.action = 81;
                this.cursorRow = -80;
                this.actionIndex = 2;
                animator.execute(actorState3, objectData);
            }
            // Whatever the branch above stored, action ends up equal to i.
            objectData.action = i;
            return;
        }
        // A skillIndex of zero means no skill is pending. A new one is drawn from randomInt and
        // kept one above its real slot, so that zero stays free to mean none.
        if (objectData.skillIndex == 0) {
            objectData.skillIndex = randomInt(objectData.skillCount) + 1;
        }
        int i5 = objectData.skillIndex - 1;
        objectData.skillIndex = i5;
        // An index past skillCount wraps to slot 0. A negative index sets action 100 instead of a
        // skill.
        if (i5 >= objectData.skillCount) {
            objectData.skillIndex = 0;
        }
        int i6 = objectData.skillIndex;
        if (i6 < 0) {
            objectData.action = 100;
            return;
        }
        objectData.actionState.animation = (i6 * 2) + 16 + (objectData.direction & 1);
        // Byte 0 of a skill row is its type, mapped to an action code below. Types outside 3 to 14
        // fall through to the checks after the chain.
        byte b = objectData.skills[i6][0];
        if (b == 3) {
            objectData.action = 25;
            return;
        }
        if (b == 4) {
            objectData.action = 20;
            return;
        }
        if (b == 5) {
            objectData.action = 30;
            return;
        }
        if (b == 6) {
            objectData.action = 40;
            return;
        }
        if (b == 7) {
            objectData.action = 50;
            return;
        }
        if (b == 8) {
            objectData.action = 60;
            return;
        }
        if (b == 9) {
            objectData.action = 11;
            return;
        }
        if (b == 10) {
            objectData.action = 65;
            return;
        }
        if (b == 10) {
            objectData.action = 65;
            return;
        }
        if (b == 11) {
            objectData.action = 70;
            return;
        }
        if (b == 12) {
            objectData.action = 71;
            return;
        }
        if (b == 13) {
            objectData.action = 72;
            return;
        }
        if (b == 14) {
            objectData.action = 76;
            return;
        }
        if ((objectData.statusFlags & 2) != 0) {
            ObjectData objectData2 = gameState.player;
            int i7 = objectData.x;
            int i8 = objectData.boxLeft + i7;
            int i9 = i7 + objectData.boxRight;
            int i10 = objectData.y;
            // With status bit 2 set, the hit box is grown by 16 pixels on every side. If the
            // player lies outside it, another skill is drawn from slots 1 and up, never slot 0.
            if (!overlapsRect(i8 - 16, (objectData.boxTop + i10) - 16, i9 + 16, i10 + objectData.boxBottom + 16, objectData2)) {
                byte b2 = objectData.skillCount;
                if (b2 > 1) {
                    int randomInt = randomInt(b2 - 1) + 1;
                    objectData.skillIndex = randomInt;
                    objectData.actionState.animation = (randomInt * 2) + 16 + (1 & objectData.direction);
                    byte b3 = objectData.skills[randomInt][0];
                    if (b3 == 3) {
                        objectData.action = 25;
                        return;
                    }
                    if (b3 == 4) {
                        objectData.action = 20;
                        return;
                    }
                    if (b3 == 5) {
                        objectData.action = 30;
                        return;
                    }
                    if (b3 == 6) {
                        objectData.action = 40;
                        return;
                    }
                    if (b3 == 7) {
                        objectData.action = 50;
                        return;
                    }
                    if (b3 == 8) {
                        objectData.action = 60;
                        return;
                    }
                    if (b3 == 9) {
                        objectData.action = 11;
                        return;
                    }
                    if (b3 == 10) {
                        objectData.action = 65;
                        return;
                    }
                    if (b3 == 11) {
                        objectData.action = 70;
                        return;
                    }
                    if (b3 == 12) {
                        objectData.action = 71;
                        return;
                    }
                    if (b3 == 13) {
                        objectData.action = 72;
                        return;
                    }
                    if (b3 == 14) {
                        objectData.action = 76;
                        return;
                    }
                }
                objectData.action = 100;
            }
        }
        // The first-chosen skill's type byte also serves as the combo length. comboStep wraps to 0
        // once it reaches it.
        if (objectData.comboStep >= b) {
            objectData.comboStep = 0;
        }
        objectData.action = 10;
    }

    // Reads the first save slot; returns the stored header value, or 0 when missing or unreadable.
    public final int loadGame() {
        GameStateData[] gameStateDataArr = this.slots;
        if (gameStateDataArr.length <= 0) {
            return 0;
        }
        try {
            if (gameStateDataArr[0] == null) {
                gameStateDataArr[0] = new GameStateData();
            }
            GameStateData gameStateData = this.slots[0];
            byte[] bArr = new byte[4096];
            // If the file is missing, this returns 0 with slot 0 already allocated but left
            // unfilled.
            if (!InputState.openRecord("save_75sp_0")) {
                return 0;
            }
            InputState.readRecord(4096, bArr);
            int i = InputState.readInt(0, bArr);
            gameStateData.score = InputState.readInt(4, bArr);
            gameStateData.stage = bArr[8];
            gameStateData.area = bArr[9];
            gameStateData.difficulty = bArr[10];
            gameStateData.heroId = bArr[11];
            gameStateData.partyLeader = bArr[12];
            gameStateData.formation = bArr[13];
            gameStateData.gold = InputState.readInt(14, bArr);
            gameStateData.experience = InputState.readInt(18, bArr);
            gameStateData.level = InputState.readInt(22, bArr);
            gameStateData.killCount = InputState.readInt(26, bArr);
            // comboCount is not stored in the file. It always restarts at 0 after a load.
            gameStateData.comboCount = 0;
            gameStateData.health = InputState.readShort(30, bArr);
            gameStateData.healthLevel = bArr[32];
            gameStateData.mana = InputState.readShort(33, bArr);
            gameStateData.manaLevel = bArr[35];
            gameStateData.power = InputState.readShort(36, bArr);
            gameStateData.powerLevel = bArr[38];
            gameStateData.defense = InputState.readShort(39, bArr);
            gameStateData.attack = InputState.readShort(41, bArr);
            gameStateData.speed = InputState.readShort(43, bArr);
            gameStateData.luck = InputState.readShort(45, bArr);
            gameStateData.skill = InputState.readShort(47, bArr);
            gameStateData.rank = bArr[49];
            gameStateData.itemCount = InputState.readInt(50, bArr);
            gameStateData.weaponId = InputState.readShort(54, bArr);
            gameStateData.armorId = InputState.readShort(56, bArr);
            gameStateData.accessoryId = bArr[58];
            gameStateData.mountId = bArr[59];
            gameStateData.missionFlags = InputState.readInt(60, bArr);
            // Records start at byte 64: 99 rows of 4 ints, which is 1584 bytes, so the record
            // count byte sits at offset 1648 and the two flag words at 1649 and 1653.
            int i2 = 64;
            for (int i3 = 0; i3 < 99; i3++) {
                for (int i4 = 0; i4 < 4; i4++) {
                    gameStateData.records[i3][i4] = InputState.readInt(i2, bArr);
                    i2 += 4;
                }
            }
            gameStateData.recordCount = bArr[i2];
            int i5 = i2 + 1;
            gameStateData.bossFlags = InputState.readInt(i5, bArr);
            int i6 = i5 + 4;
            gameStateData.eventFlags = InputState.readInt(i6, bArr);
            int i7 = i6 + 4;
            for (int i9 = 0; i9 < 10; i9++) {
                // Ten unit entries of 8 bytes each are laid out, but only the first eight are
                // read. Entries 8 and 9 are skipped so that the skill table still starts at 1657 +
                // 80 = 1737.
                if (i9 >= 8) {
                    i7 += 8;
                } else {
                    gameStateData.unitIds[i9] = InputState.readInt(i7, bArr);
                    i7 += 4;
                    gameStateData.unitLevels[i9] = InputState.readInt(i7, bArr);
                    i7 += 4;
                }
            }
            for (int i11 = 0; i11 < 8; i11++) {
                gameStateData.skillIds[i11] = InputState.readInt(i7, bArr);
                i7 += 4;
                gameStateData.skillLevels[i11] = InputState.readInt(i7, bArr);
                i7 += 4;
            }
            gameStateData.selectedUnit = InputState.readInt(i7, bArr);
            int i13 = i7 + 4;
            gameStateData.selectedSkill = InputState.readInt(i13, bArr);
            int i14 = i13 + 4;
            // The item arrays are sized by the live gameState, not by the slot. Changing those
            // lengths moves every later offset and makes older saves misread.
            for (int i15 = 0; i15 < gameState.itemCounts.length; i15++) {
                gameStateData.itemCounts[i15] = bArr[i14];
                i14++;
            }
            for (int i16 = 0; i16 < gameState.itemTimers.length; i16++) {
                gameStateData.itemTimers[i16] = InputState.readInt(i14, bArr);
                i14 += 4;
            }
            gameStateData.chapter = bArr[i14];
            int i17 = i14 + 1;
            gameStateData.totalKills = InputState.readInt(i17, bArr);
            int i18 = i17 + 4;
            gameStateData.totalScore = InputState.readInt(i18, bArr);
            int i19 = i18 + 4;
            int i8 = 0;
            // The unlock flags use bitFlags.length bytes, and reading stops early at the 4096-byte
            // buffer end. The fields after them shift with that length.
            for (; i8 < bitFlags.length && i19 < 4096; i19++, i8++) {
                gameStateData.unlockFlags[i8] = bArr[i19];
            }
            gameStateData.bestScore = InputState.readInt(i19, bArr);
            int i20 = i19 + 4;
            gameStateData.lives = bArr[i20];
            int i21 = i20 + 1;
            gameStateData.continues = bArr[i21];
            int i22 = i21 + 1;
            gameStateData.bonusPoints = InputState.readInt(i22, bArr);
            int i23 = i22 + 4;
            gameStateData.stamina = InputState.readInt(i23, bArr);
            int i24 = i23 + 4;
            gameStateData.medals = InputState.readInt(i24, bArr);
            int i25 = i24 + 4;
            // Only a stored value of exactly 1 counts as cleared. Every other byte reads as false.
            if (bArr[i25] == 1) {
                gameStateData.cleared = true;
            } else {
                gameStateData.cleared = false;
            }
            int i26 = i25 + 1;
            gameStateData.posX = InputState.readInt(i26, bArr);
            gameStateData.posY = InputState.readInt(i26 + 4, bArr);
            // The int at offset 0 is returned as is. enterState treats any value above 0 as a
            // present save.
            return i;
        } catch (Exception unused) {
            return 0;
        }
    }
}
