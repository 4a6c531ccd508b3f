package app.render;

import android.content.Context;
import android.graphics.ColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import core.ButtonSpec;
import core.Canvas;
import core.Image;
import core.InputState;
import core.Settings;
import core.SoundPlayer;

public final class GameRenderer implements GLSurfaceView.Renderer {

    public static final int INPUT_BUTTON_A = 10;
    private static final int VIEW_MODE_LARGE = 1;

    private static final int BUTTON_ID_BASE = 7;
    private static final int BUTTON_COUNT = 5;

    /** Frame counter; bit 2 makes the page arrows blink. */
    public static int frameCounter;

    /** Shared audio helpers. */
    public static SoundPlayer soundPlayer = new SoundPlayer();

    public static InputState keyState = new InputState();

    /** Shared drawing canvas. */
    public static Canvas canvas = new Canvas();

    /** Sprite cache, keyed by id. */
    public static SpriteCache imageBank;

    public static byte[] scratch;

    public static int[] sharedValues;

    public static long lastConnectionTime;

    public GameSession session;

    public ColorFilter colorFilters[];

    /** Current stage-select state. */
    public int state = 0;

    /** Current page index. */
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
    public float zoom, alpha2;
    public int[] cellIndices;
    public int kills;
    public boolean soundOn;
    public boolean canScroll;
    public boolean gameOver;
    public boolean dragging;
    public final int[] pageOffsets;
    public Scene scene;
    public int ballCount;
    public int selectedIndex;
    public final int[][] animFrames;
    public final int[] buttonIds;
    public int touchX;
    public int touchY;
    public int[] numberDigits;
    public int digitCount;
    public float fadeAlpha;
    public int pendingAction;
    public int jumpSpeed;
    public int connectionType;

    /**
     * Steps the stage-select screen: page scrolling and snapping in state 10,
     * the start button in states 10 and 40, the closing zoom in states 45 and 80.
     * Returns true once state 100 is reached.
     */
    public final boolean advanceAnimation() {
        switch (state) {
            case 0:
                state = 10;
                boardRight = 0;
                baseDelay = 0;
                anchorX = 0;
                break;
            case 10:
                alpha2 = 1.0f;
                if (dirty && !soundOn) {
                    if (keyState.isPressed(INPUT_BUTTON_A)) {
                        alpha2 = 1.20f;
                    }
                    if (keyState.released(INPUT_BUTTON_A)) {
                        state = 80;
                        alpha2 = 1.20f;
                        soundPlayer.play(31, false);
                        // The break skips the drag and snap code for this frame and returns false
                        // at the end.
                        break;
                    }
                }
                if (baseDelay > 0 && boardRight == 0) {

                    // Only the movement since the last frame is applied, because anchorX is set to
                    // baseDelay afterwards. For example, anchorX 300 and baseDelay 280 add 20 to
                    // kills.
                    int dragDelta = anchorX - baseDelay;

                    // dragging past the first or the last page moves at half speed
                    if (offsetX <= 0) {
                        if (this.kills < 0) {
                            // The integer halving truncates toward zero, so -7 becomes -3.
                            dragDelta /= 2;
                        }

                    } else if ((1 + offsetX) >= pageCount && kills > ((pageCount - 1) * Canvas.width)) {
                        dragDelta /= 2;
                    }
                    this.kills += dragDelta;

                    anchorX = baseDelay;

                    this.fired = false;
                    // A drag of more than 10 pixels from anchorOffset sets soundOn, which blocks
                    // the start button click for this gesture.
                    if (Math.abs(anchorOffset - baseDelay) > 10) {
                        this.soundOn = true;
                    } else {
                        this.soundOn = false;
                    }

                }
                if ((anchorX > 0) && (boardRight > 0)) {

                    if (!fired) {
                        this.fired = true;
                        soundPlayer.play(33, false);
                    }

                    // snap the scroll position to a page boundary
                    if (Math.abs(this.kills) % Canvas.width > 0) {
                        // Java's remainder takes the sign of kills, so a negative kills always
                        // gives direction -1 here. The first-page check below turns that back to
                        // 1.
                        int remainder = kills % Canvas.width;

                        int direction = 1;
                        if (anchorY == 0) {
                            if (remainder < (Canvas.width / 2)) {
                                direction = -1;
                            }

                        } else if (anchorY > 0) {
                            direction = -1;
                        }

                        if (offsetX <= 0) {
                            if (this.kills < 0) {
                                direction = 1;
                            }

                        } else if ((1 + offsetX) >= pageCount && this.kills > ((pageCount - 1) * Canvas.width)) {
                            direction = -1;
                        }
                        // The snap speed is 70 pixels per frame, because elapsed is set to ±80
                        // here on every frame and then moved 10 toward zero. For example, with a
                        // width of 480, kills 500 and anchorY 0, the remainder is 20 and the
                        // direction is -1, so kills becomes 430 and is then held at the page start
                        // of 480.
                        elapsed = 80 * direction;
                        // dirty stays false until a page boundary is reached, so the start button
                        // is ignored while a snap is running.
                        dirty = false;

                        if (elapsed > 0) {
                            this.elapsed -= 10;
                            if (elapsed <= 16) {
                                elapsed = 16;
                            }

                            int startPage;
                            // While kills is negative, the next boundary is page 0. A truncating
                            // division would give page 0 and aim for 480 instead.
                            if (kills >= 0) {
                                startPage = kills / Canvas.width;
                            } else {
                                startPage = -1;
                            }

                            kills += elapsed;

                            if (kills < -240) {
                                kills = -240;
                            }

                            int nextPageStart = (startPage + 1) * Canvas.width;
                            // Stops exactly on the boundary. Setting dirty ends the snap, clears
                            // the drag fields below, and re-enables the start button check at the
                            // top of state 10.
                            if (kills >= nextPageStart) {
                                kills = nextPageStart;
                                dirty = true;

                                offsetX = kills / Canvas.width;
                            }

                        } else {
                            elapsed += 10;
                            if (elapsed >= -16) {
                                elapsed = -16;
                            }

                            // For a positive kills, this truncates to the start of the current
                            // page, which is the boundary a backward snap stops on.
                            int startPage = kills / Canvas.width;

                            kills += elapsed;

                            // The upper limit is half of a 480-wide page past the start of the
                            // last page, matching the -240 lower limit.
                            if (kills > (240 + (480 * (pageCount - 1)))) {
                                kills = 240 + (480 * (pageCount - 1));
                            }

                            int pageStart = startPage * Canvas.width;
                            if (pageStart >= kills) {
                                kills = pageStart;
                                dirty = true;

                                offsetX = kills / Canvas.width;
                            }

                        }

                        if (dirty) {
                            anchorY = 0;

                            boardRight = 0;

                            baseDelay = 0;

                            anchorX = 0;

                            soundOn = false;

                        }

                    }

                }
                return false;
            case 40:
                if (keyState.released(INPUT_BUTTON_A)) {
                    state = 45;
                    alpha2 = 1.20f;
                    soundPlayer.play(31, false);
                }

                return false;

            case 45:
            // Both closing states grow zoom by 0.30 per frame. They reach state 100 when zoom or
            // alpha2 reaches 1.50, and alpha2 already starts at 1.20.
            case 80:

                zoom += 0.30f;

                if (zoom >= 1.50f) {
                    state = 100;

                } else {
                    alpha2 += 0.30f;

                    if (alpha2 >= 1.50f) {
                        state = 100;
                    }

                }

                return false;
            case 100:

                zoom = 1.0f;
                alpha2 = 1.0f;
                setPaused(false);

                this.canScroll = true;

                return true;
            default:
                return false;

        }
        // Reached only from state 0 and from the start-button break in state 10.
        return false;

    }

    /**
     * Registers the five menu buttons and the two corner buttons
     * (ids 54 and 29) with the input state.
     */
    public final void layoutButtons() {

        ButtonSpec button = new ButtonSpec();

        keyState.clearButtons();
        button.reset();

        // Frame row 1 is used only when layoutMode equals VIEW_MODE_LARGE; any other mode uses row
        // 0. animFrames needs two rows of at least five entries.
        int frameSet = VIEW_MODE_LARGE;
        if (Settings.language != frameSet) {
            frameSet = 0;
        }

        for (int index = 0; index < BUTTON_COUNT; index++) {
            button.flags = -2146435072;

            button.id = BUTTON_ID_BASE + index;
            // For example, a width of 480 and a frame offset of 0 give x = 380.
            button.x = Canvas.width - 160 + animFrames[frameSet][index] + 60;
            // The rows are 58 pixels apart, starting at 44. Index 4 gives 276.
            button.y = 22 + (index * 58) + 22;
            button.width = 110;
            button.height = 28;
            keyState.addButton(button);
        }

        button.flags = -2146435072;
        button.id = 54;
        button.x = 43;
        button.y = 43;
        button.width = 43;
        button.height = 43;
        keyState.addButton(button);

        button.flags = -2146435072;
        button.id = 29;
        button.x = 43;
        button.y = Canvas.height - 43;
        button.width = 43;
        button.height = 43;
        keyState.addButton(button);
    }

    /**
     * When asked to, checks whether a network is available; with a network the
     * banner height is applied and the connection time stored, without one
     * (or when not asked) the banner height is cleared.
     */
    public final void refreshConnection(int checkNetwork) {
        // The banner height is read first but only applied when a network is found.
        connectionType = session.bannerHeightPx;

        boolean connected = false;
        if (checkNetwork != 0) {
            boolean isConnected = false;

            ConnectivityManager connectivity = (ConnectivityManager) session.activity.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Fetch all data about connectivity
            NetworkInfo info = connectivity.getActiveNetworkInfo();

            // getActiveNetworkInfo returns null when there is no active network, which counts as
            // not connected.
            if (info != null) {
                // Only a connected and available network counts
                if (info.isConnected() && info.isAvailable()) {

                    isConnected = true;

                }

            }

            // When checkNetwork is 0, connected stays false and the banner is cleared.
            connected = (isConnected == true);

        }

        if (connected == true) {
            jumpSpeed = 1;

            // The time is stored in a static field, so it is shared by all renderer instances.
            lastConnectionTime = System.currentTimeMillis();

            canvas.setBannerHeight(connectionType);

            session.onNetworkAvailable();

        } else {
            canvas.setBannerHeight(0);

            session.onNetworkUnavailable();

            jumpSpeed = 0;

        }

    }

    /**
     * Draws the stage-select screen: the scrolled page cells, the page arrows,
     * the page counter and the start button. States 40 and 45 draw the start
     * screen with its scaled button instead; state 100 draws nothing.
     */
    public final void drawScreen() {
        if (state == 100) {
            return;
        }

        if (state == 40 || state == 45) {

            Image background = SpriteCache.loadSprite(45, true);
            canvas.drawImage(background, 0, 0);

            Image startButton = null;

            if (keyState.isPressed(INPUT_BUTTON_A)) {
                startButton = SpriteCache.loadSprite(49, true);
            } else {
                startButton = SpriteCache.loadSprite(48, true);
            }

            // The start button is scaled by alpha2, which grows while state 45 is closing.
            canvas.drawScaled(startButton, (Canvas.width - 45 - 95), (Canvas.height - 64), alpha2, alpha2);

        } else {
            Image sprite = SpriteCache.loadSprite(44, true);
            canvas.drawImage(sprite, 0, 0);

            sprite = SpriteCache.loadSprite(183, true);
            canvas.drawImage(sprite, 0, 0);

            // tile the page cells across the screen from the current scroll position
            int cellCount = cellIndices.length;
            Image firstCell = SpriteCache.loadSprite(cellIndices[0], true);
            int cellWidth;
            if (firstCell != null) {
                cellWidth = firstCell.getWidth();
                firstCell.getHeight();
            } else {
                cellWidth = 0;
            }
            // Needs a non-empty cellIndices whose first sprite loads. A zero cellWidth would make
            // this division throw.
            int firstIndex = kills / cellWidth;
            // Since kills is never below -240, firstIndex stays at 0 or above, and a negative
            // shift moves the cells to the right.
            int shift = kills % cellWidth;
            // The two extra cells cover the partly visible cells at both edges. For example, a
            // width of 480 with 480-wide cells gives 3.
            int visibleCells = Canvas.width / cellWidth + 2;
            for (int cell = 0, left = 0; cell < visibleCells; cell++, left += cellWidth) {
                int index = cell + firstIndex;
                if (index >= cellIndices.length) {
                    break;
                }
                Image cellImage = SpriteCache.loadSprite(cellIndices[index % cellCount], true);
                canvas.drawRegion(cellImage, 0, 0, cellWidth, Canvas.height, left - shift, 0);
            }

            sprite = SpriteCache.loadSprite(42, true);
            // blink is 0 or 1 and changes every 4 frames, moving both arrows 1 pixel outward.
            int blink = (frameCounter & 4) / 4;
            if (offsetX > 0) {
                canvas.drawImage(sprite, (6 - blink), (Canvas.height - sprite.getHeight()) / 2);
            }

            sprite = SpriteCache.loadSprite(43, true);
            if ((1 + offsetX) < pageCount) {
                canvas.drawImage(sprite, ((Canvas.width - sprite.getWidth() - 6) + blink), (Canvas.height - sprite.getHeight()) / 2);
            }

            sprite = SpriteCache.loadSprite(41, true);
            canvas.drawRegion(sprite, 150, 0, 15, 15, 25, (Canvas.height - 29));
            // Page numbers are shown 1-based.
            drawNumber(31, (Canvas.height - 31), offsetX + 1, 7, 2);
            drawNumber(51, (Canvas.height - 31), pageCount, 7, 2);

            sprite = SpriteCache.loadSprite(61, true);
            canvas.drawScaled(sprite, (Canvas.width - 45), (Canvas.height - 40), alpha2, alpha2);
        }

    }

    /**
     * Resets the fade, the pending action and the game-over flag and
     * registers the two dialog buttons (ids 7 and 8).
     */
    public final void resetState() {
        this.fadeAlpha = 1.0f;
        this.pendingAction = 0;
        this.gameOver = false;

        ButtonSpec button = new ButtonSpec();

        keyState.clearButtons();
        button.reset();

        button.flags = -2146435072;
        button.id = 7;
        button.x = 174;
        button.y = 203;
        button.width = 67;
        button.height = 63;
        keyState.addButton(button);

        button.flags = -2146435072;
        button.id = 8;
        button.x = 310;
        button.y = 203;
        button.width = 67;
        button.height = 63;
        keyState.addButton(button);
    }
}
