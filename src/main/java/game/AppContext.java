package game;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import core.ButtonSpec;
import core.Canvas;
import core.Font;
import core.Image;
import core.InputState;
import core.Settings;
import core.SoundPlayer;
import net.TextureBank;

// This file holds one section of the AppContext class: the menu and level setup code, and
// the drawing of the settings overlay. The members below are declared in other sections
// and are used here:
//   public static void initStatusBars()
//   public static boolean isBitSet(int index)
//   public final void refreshConnection(int value)
//   public final void setPaused(boolean paused)
//   public final void saveSettings()
public final class AppContext implements GLSurfaceView.Renderer {
    public static GameConfig gameData;
    public static Settings audio = new Settings();
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static InputState keyState = new InputState();
    public static Canvas canvas = new Canvas();
    public static SpriteCache imageBank;
    public static int[] stateCounters;
    public static boolean musicEnabled;
    public static int[] scores;
    public static DialogBox dialogBox;

    public int cursorX;
    public int curY;
    public int selectedIndex2;
    public int selectedIndexY;
    public int[] bValues;
    public int[] colorTable;
    public int cursorX2;
    public TextureBank textureBank;
    public Font camera2;
    public Font secondaryFont;
    public int renderMode = 1;
    public boolean initialized = false;
    public ColorFilter[] colorFilters;
    public Listener listener;
    public String title;
    public byte modeFlags;
    public int scrollY;
    public boolean dirty3;
    public int cursorX3;
    public int cursorY2;
    public float[] buttonScales;
    public final int[] palette;
    public final int[] colorIndices;
    public int bounceCount;
    public int ammo2;
    public boolean paused2;
    public int anchorOffset;
    public boolean canScroll;
    public boolean gameOver;
    public boolean pauseRequested;
    public final int[] frameIndices;
    public int accelY;
    public final int[] animIndices;
    public final int[] buttonIds;
    public ObjectData focusSprite;
    public int bestScore;
    public int focusZ;
    public int combo;
    public int combo2;
    public int hitBase;
    public int drawOffset;
    public byte[] packedData;
    public boolean ready;
    public int subState;
    public int mapY;
    public int comboCount;
    public int anchorX2;
    public int blinkTimer;
    public int lives;
    public int lives2;
    public int elapsed;
    public int ballSpeed;
    public int[] slotValues;
    public float scale;
    public int aiTicks;
    public int ballCount;
    public int fadeTimer;
    public int bonusCounter;

    public final void loadResources() {
        refreshConnection(0);
        this.accelY = 2;
        this.gameOver = false;
        AppContext.initStatusBars();
        AppContext.soundPlayer.play(3, false, false);
        this.anchorX2 = 0;
        // stateCounters must already be allocated here.
        AppContext.stateCounters[0] = 0;
        this.setPaused(false);

        int i = 0;
        while (i < this.animIndices.length) {
            AppContext.isBitSet(this.animIndices[i]);
            ++i;
        }
        i = 0;
        while (i < this.buttonIds.length) {
            AppContext.isBitSet(this.buttonIds[i]);
            ++i;
        }
    }

    /**
     * Menu state machine on scrollY. 0 registers the buttons and moves to 10, which polls input.
     * The left button leads to 90 then 100, the right button to 80, 95 and 100. Only state 100
     * returns true, and it does so on every call while scrollY stays there. Other values do
     * nothing and return false.
     */
    public final boolean updateMenuState() {
        switch (this.scrollY) {
            case 100: {
                AppContext.soundPlayer.play(this.cursorY2, true, false);
                this.bonusCounter = 0;
                return true;
            }
            case 95: {
                this.buttonScales[1] += 0.2f;
                if (this.buttonScales[1] > 1.5f) {
                    this.scrollY = 100;
                    break;
                }
                break;
            }
            // After a release the scale is 1.1 and grows by 0.2 per call, so it passes 1.5 after a
            // few calls. The growth plays as an exit animation before the state changes.
            case 90: {
                this.buttonScales[0] += 0.2f;
                if (this.buttonScales[0] > 1.5f) {
                    this.scrollY = 100;
                    GameConfig.loadStrings(AppContext.dialogBox);
                    this.setPaused(false);
                    // Indices run to 7 and 19, so imageBlocks needs at least 8 slots and
                    // imageBlockTables at least 20, or this throws.
                    int i = 0;
                    while (i < 8) {
                        SpriteCache.imageBlocks[i] = null;
                        ++i;
                    }
                    i = 0;
                    while (i < 20) {
                        SpriteCache.imageBlockTables[i] = null;
                        ++i;
                    }
                    break;
                }
                break;
            }
            // The right button path never calls saveSettings. Instead it puts back musicEnabled
            // from dirty3 and the volume from cursorX3, so changes made in state 10 are dropped.
            case 80: {
                this.scrollY = 95;
                AppContext.musicEnabled = this.dirty3;
                if (!AppContext.musicEnabled) {
                    AppContext.soundPlayer.stop();
                    final SoundPlayer soundPlayer = AppContext.soundPlayer;
                    soundPlayer.musicOn = false;
                } else {
                    AppContext.soundPlayer.musicOn = true;
                }
                AppContext.audio.setVolume(this.cursorX3);
                break;
            }
            case 10: {
                // Both scales drop back to 1.0 each call and become 1.1 only while pressed, which
                // gives press feedback. A release breaks out at once, so only one button acts per
                // call, and button 8 wins over 10.
                this.buttonScales[0] = 1.0f;
                final InputState input = AppContext.keyState;
                if (input.pressed(8)) {
                    this.buttonScales[0] = 1.1f;
                }
                if (input.released(8)) {
                    this.buttonScales[0] = 1.1f;
                    this.saveSettings();
                    this.scrollY = 90;
                    AppContext.soundPlayer.play(31, false);
                    break;
                }
                this.buttonScales[1] = 1.0f;
                if (input.pressed(10)) {
                    this.buttonScales[1] = 1.1f;
                }
                if (input.released(10)) {
                    this.buttonScales[1] = 1.1f;
                    AppContext.soundPlayer.play(31, false);
                    this.scrollY = 80;
                    break;
                }
                // Each held frame replays sound 30. If several are held, the last check wins, so
                // 15 overrides the others.
                if (input.held(12)) {
                    AppContext.soundPlayer.play(30, false);
                    AppContext.audio.setVolume(1);
                }
                if (input.held(13)) {
                    AppContext.soundPlayer.play(30, false);
                    AppContext.audio.setVolume(2);
                }
                if (input.held(14)) {
                    AppContext.soundPlayer.play(30, false);
                    AppContext.audio.setVolume(0);
                }
                if (input.held(15)) {
                    AppContext.soundPlayer.play(30, false);
                    AppContext.audio.setVolume(4);
                }
                if (input.held(29) || input.held(30)) {
                    final SoundPlayer player = AppContext.soundPlayer;
                    player.play(30, false);
                    // Holding both 29 and 30 leaves music off, because 30 is checked last.
                    if (input.held(29)) {
                        AppContext.musicEnabled = true;
                    }
                    if (input.held(30)) {
                        AppContext.musicEnabled = false;
                    }
                    if (!AppContext.musicEnabled) {
                        player.stop();
                        player.musicOn = false;
                        break;
                    }
                    player.musicOn = true;
                    player.play(2, true, false);
                    break;
                }
                break;
            }
            case 0: {
                // Moving on to 10 at once means the buttons are registered only once per visit to
                // state 0.
                this.scrollY = 10;
                this.gameOver = false;
                final ButtonSpec button = new ButtonSpec();
                final InputState keyState = AppContext.keyState;
                keyState.clearButtons();
                // reset runs only once, so each button sets every field it needs before addButton.
                // All eight use the same flags value.
                button.reset();
                button.flags = -2146435072;
                button.id = 8;
                button.x = 70;
                button.y = 273;
                button.width = 40;
                button.height = 25;
                keyState.addButton(button);
                button.flags = -2146435072;
                button.id = 10;
                button.x = 412;
                button.y = 273;
                button.width = 40;
                button.height = 25;
                keyState.addButton(button);
                button.flags = -2146435072;
                button.id = 12;
                button.x = 239;
                button.y = 107;
                button.width = 60;
                button.height = 24;
                keyState.addButton(button);
                button.flags = -2146435072;
                button.id = 13;
                button.x = 364;
                button.y = 107;
                button.width = 60;
                button.height = 24;
                keyState.addButton(button);
                button.flags = -2146435072;
                button.id = 14;
                button.x = 239;
                button.y = 161;
                button.width = 60;
                button.height = 24;
                keyState.addButton(button);
                button.flags = -2146435072;
                button.id = 15;
                button.x = 364;
                button.y = 161;
                button.width = 60;
                button.height = 24;
                keyState.addButton(button);
                button.flags = -2146435072;
                button.id = 29;
                button.x = 240;
                button.y = 214;
                button.width = 60;
                button.height = 24;
                keyState.addButton(button);
                button.flags = -2146435072;
                button.id = 30;
                button.x = 364;
                button.y = 214;
                button.width = 60;
                button.height = 24;
                keyState.addButton(button);
                AppContext.soundPlayer.play(2, true, false);
                break;
            }
        }
        return false;
    }

    public final void setLevel(final int bonusCounter, final int mapY, final int comboCount) {
        this.mapY = mapY;
        this.subState = 0;
        // The first argument goes to cursorX2, not to the bonusCounter field.
        this.cursorX2 = bonusCounter;
        this.comboCount = comboCount;
        this.gameOver = false;
        // Dialog ticks advance every frame in layout 0 and every second frame otherwise.
        if (Settings.language == 0) {
            AppContext.dialogBox.m_text_timer = 1;
            AppContext.dialogBox.m_text_timer_reset = 1;
        }
        else {
            AppContext.dialogBox.m_text_timer = 2;
            AppContext.dialogBox.m_text_timer_reset = 2;
        }
        this.canScroll = false;
        DialogBox.m_font = this.camera2;
    }

    public final void drawHud() {
        // Nothing is drawn before the buttons exist (state 0) or after the menu finishes (state
        // 100).
        if (this.scrollY == 0 || this.scrollY == 100) {
            return;
        }
        final Image panel = SpriteCache.loadSprite(72, true);
        final int width = panel.getWidth();
        final int height = panel.getHeight();
        // Integer division centres the panel, rounding down. For example, screen 480 and panel 401
        // give left 39.
        final int left = (Canvas.width - width) / 2;
        final int top = (Canvas.height - height) / 2;
        AppContext.canvas.drawImage(panel, left, top);
        final int contentX = left + 30;
        final int contentY = top - 20;
        final Image marker = SpriteCache.loadSprite(77, true);
        final int layout = Settings.language;
        // Layout values other than 0, 1, 2 and 4 draw no selection marker.
        if (layout == 0) {
            AppContext.canvas.drawImage(marker, contentX + this.palette[0] + 8, contentY + 90 + this.colorIndices[0]);
        }
        else if (layout == 1) {
            AppContext.canvas.drawImage(marker, contentX + this.palette[0] + 8, contentY + 40 + this.colorIndices[0]);
        }
        else if (layout == 2) {
            AppContext.canvas.drawImage(marker, contentX + this.palette[1] + 0, contentY + 40 + this.colorIndices[0]);
        }
        else if (layout == 4) {
            AppContext.canvas.drawImage(marker, contentX + this.palette[1] + 0, contentY + 90 + this.colorIndices[0]);
        }
        if (AppContext.musicEnabled) {
            // The music marker is placed from top, not contentY, so it sits 20 px lower than the
            // other rows' base.
            AppContext.canvas.drawImage(marker, contentX + this.palette[2] + 8, top + 40 + this.colorIndices[2]);
        }
        else {
            AppContext.canvas.drawImage(marker, contentX + this.palette[3] + 0, top + 40 + this.colorIndices[3]);
        }
        final Image leftButton = SpriteCache.loadSprite(364, true);
        final float leftScale = this.buttonScales[0];
        // Drawn at buttonScales so the press feedback and the exit growth from updateMenuState are
        // visible.
        AppContext.canvas.drawImageScaled(leftButton, contentX + 24, contentY + height - 38, leftScale, leftScale);
        final Image rightButton = SpriteCache.loadSprite(354, true);
        final float rightScale = this.buttonScales[1];
        AppContext.canvas.drawImageScaled(rightButton, contentX + 360, contentY + height - 38, rightScale, rightScale);
    }

    public final void setViewport(final int hitBase, final int combo, final int combo2) {
        this.focusSprite = null;
        this.drawOffset = 0;
        // The arguments are rotated: the hitBase field takes combo2, combo takes hitBase, and
        // combo2 takes combo.
        this.hitBase = combo2;
        this.combo = hitBase;
        this.combo2 = combo;
        // Plain int products, which wrap on overflow. For example, hitBase 2, combo 3, combo2 4
        // and bestScore 5 give cursorX 4*2*5 = 40. The selected indices start equal to the cursor.
        this.cursorX = combo2 * hitBase * this.bestScore;
        this.selectedIndex2 = this.cursorX;
        this.curY = combo2 * combo * this.focusZ;
        this.selectedIndexY = this.curY;
    }
}
