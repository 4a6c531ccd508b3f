/*
 * Runs full-screen transition effects: play(mode) builds the state for one style, then the caller
 * calls update() and draw() each frame until update() returns true. Modes 1–4 grow or shrink
 * squares in 32-pixel cells, modes 5–8 drive a phase state machine of sliding segments or closing
 * bars, modes 12–13 step a tiled sprite, and modes 14–15 sweep a ragged edge across the screen.
 * Finished effects settle in mode 10, which draws nothing, or mode 11, which fills the screen with
 * colour 0. Modes 1–4 and 5–8 end only through draw(), and modes 1–4 and 14–15 advance in
 * update(), so both calls are needed.
 */
package app.render;

import core.Canvas;
import core.Image;
import java.util.Random;

public final class Playfield {
    /**
     * Shared drawing target; it must be set before draw() reaches any fill.
     */
    public static Canvas canvas;
    public static SpriteCache sprites;
    public static Random random = new Random();
    /**
     * Per-mode counter: active row count in modes 1–2, frame countdown or count in modes 12–13,
     * and the x position of the sweep edge in modes 14–15.
     */
    public int progress;
    public int columns;
    public int rows;
    /**
     * Number of active cells in each row for modes 1–2; one random jitter of 0 to 19 per pixel row
     * for modes 14–15.
     */
    public int[] rowData;
    public int[][] cellSizes;
    /**
     * Pixel offset i*32, indexed by both row and column, which is why the grid arrays are sized to
     * the larger of the two counts.
     */
    public int[] cellOffsets;
    public int mode;
    public int phase;
    public int segmentWidth;
    public int areaWidth;
    public int areaHeight;
    public int offsetX;
    public int offsetY;
    public int segmentShift;
    public int speed;
    public int color;
    public int limit;
    /**
     * Current size of the wipe: segment growth in phases 2 and 4, bar height in the bar phases.
     */
    public int extent;
    /**
     * Bit 1 draws edge lines on the bars, bit 2 marks the wipe finished for update(), and bit 4
     * freezes extent.
     */
    public int flags;
    public int lineColor;
    public int bottom;
    /**
     * Growth per tick; it starts at 8 and play() raises it to 24 for modes 14 and 15.
     */
    public int step = 8;

    /**
     * Sets up the segment wipe; for a width of 480, limit is (15 - 1) * 22 = 308, enough for the
     * last of 16 segments to reach full width.
     */
    public final void setupWipe(int width, int height, int phase) {
        this.flags = 0;
        this.limit = ((width / 32) - 1) * 22;
        this.segmentWidth = 32;
        configure(width, height, phase, 6, 10, this.limit, 0, 0, 0);
    }

    /**
     * Resets shared fields, then either configures a wipe or bar effect and returns, or falls
     * through to build the 32-pixel grid used by modes 1–4 and 12–13.
     */
    public final void play(int mode) {
        this.mode = mode;
        this.progress = 1;
        this.offsetX = 0;
        this.offsetY = 0;
        this.segmentWidth = 22;
        this.segmentShift = 2;
        this.speed = 2;
        this.phase = 0;
        switch (mode) {
            case 5:
                setupWipe(Canvas.width, Canvas.height, 3);
                return;
            case 6:
                setupWipe(Canvas.width, Canvas.height, 1);
                return;
            case 7:
                // Mode 7 opens two bars: phase 7 sets extent to half the height plus 3, and phase
                // 8 shrinks it by 24 per frame to zero.
                configure(Canvas.width, (Canvas.height >> 1) + 3, 7, 24, 0, 0, 1, 16777215, Canvas.height);
                return;
            case 8:
                // Mode 8 closes two bars: phase 6 grows extent by 24 per frame up to half the
                // height plus 3.
                configure(Canvas.width, Canvas.height, 6, 24, 0, (Canvas.height >> 1) + 3, 1, 16777215, Canvas.height);
                return;
            case 12:
                // Mode 12 counts down from 4; update() finishes it once progress drops below 0.
                this.progress = 4;
                break;
            case 13:
                this.progress = 0;
                break;
            case 14:
            case 15:
                this.progress = 0;
                // One jitter value per pixel row for the ragged edge of modes 14 and 15.
                this.rowData = new int[Canvas.height];
                for (int i = 0; i < Canvas.height; i++) {
                    this.rowData[i] = (random.nextInt() & Integer.MAX_VALUE) % 20;
                }
                this.step = 24;
                return;
            default:
                break;
        }
        // Square grid of 32x32 cells covering the screen
        this.columns = Canvas.width / 32;
        if (Canvas.width % 32 > 0) {
            this.columns++;
        }
        this.rows = Canvas.height / 32;
        if (Canvas.height % 32 > 0) {
            this.rows++;
        }
        int size = this.columns > this.rows ? this.columns : this.rows;
        this.rowData = new int[size];
        this.cellSizes = new int[size][size];
        this.cellOffsets = new int[size];
        for (int i = 0; i < size; i++) {
            this.rowData[i] = 1;
            this.cellOffsets[i] = i * 32;
            for (int j = 0; j < size; j++) {
                this.cellSizes[i][j] = 0;
            }
        }
    }

    /**
     * Stores the wipe geometry and resets colour and offsets; extent is left to the phase steps in
     * draw().
     */
    public final void configure(int areaWidth, int areaHeight, int phase, int speed, int segmentShift, int limit, int flags, int lineColor, int bottom) {
        this.color = 0;
        this.phase = phase;
        this.limit = limit;
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
        this.speed = speed;
        this.offsetX = 0;
        this.offsetY = 0;
        this.segmentShift = segmentShift;
        this.flags = flags;
        this.lineColor = lineColor;
        this.bottom = bottom;
    }

    /**
     * Advances the effect by one tick and returns true once it has finished; modes 10 and 11
     * report finished on every call.
     */
    public final boolean update() {
        switch (this.mode) {
            case 1:
            case 2:
                // The bound re-reads progress, so a row activated in this pass also grows in the
                // same tick: with step 8, row 0 reaches 16 on tick 2, which activates row 1, and
                // row 1 gets 8 in that same tick.
                for (int row = 0; row < this.progress; row++) {
                    for (int col = 0; col < this.rowData[row]; col++) {
                        int[] cells = this.cellSizes[row];
                        cells[col] = cells[col] + this.step;
                        if (cells[col] > 32) {
                            cells[col] = 32;
                        }
                    }
                    int length = this.rowData[row];
                    // A row gains its next cell once its last cell is half grown, which gives the
                    // diagonal cascade; only the first extension of a row activates the row below.
                    if (this.cellSizes[row][length - 1] >= 16 && length < this.columns) {
                        if (length == 1) {
                            this.progress++;
                            if (this.progress >= this.rows) {
                                this.progress = this.rows;
                            }
                        }
                        this.rowData[row] = length + 1;
                    }
                }
                break;
            case 3:
            case 4:
                // Modes 3 and 4 grow every cell at once without clamping; with step 8 the
                // bottom-right cell reaches 32 after four ticks and draw() then ends the effect.
                for (int row = 0; row < this.rows; row++) {
                    for (int col = 0; col < this.columns; col++) {
                        int[] cells = this.cellSizes[row];
                        cells[col] = cells[col] + this.step;
                    }
                }
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                // Wipe modes finish only when draw() has set flag bit 2.
                if ((this.flags & 2) != 0) {
                    release();
                    return true;
                }
                return false;
            case 10:
            case 11:
                return true;
            case 12:
                // Finished after five ticks, moving from 4 to -1.
                this.progress--;
                if (this.progress < 0) {
                    release();
                    this.mode = 10;
                    return true;
                }
                return false;
            case 13:
                this.progress++;
                if (this.progress > 4) {
                    release();
                    this.mode = 11;
                    return true;
                }
                return false;
            case 14:
                // progress also gains 3 in each draw(), so with both calls the edge moves 27
                // pixels per frame and passes width + 30 shortly after leaving the screen.
                this.progress += this.step;
                if (this.progress > Canvas.width + 30) {
                    release();
                    this.mode = 10;
                    return true;
                }
                break;
            case 15:
                this.progress += this.step;
                if (this.progress > Canvas.width + 30) {
                    release();
                    this.mode = 11;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Drops the per-effect arrays; afterwards draw() only behaves for modes 10, 11 or the wipe
     * modes, which use none of them.
     */
    public final void release() {
        this.rowData = null;
        this.cellSizes = null;
        this.cellOffsets = null;
    }

    /**
     * Renders the current frame and also advances state: the sweep edge in modes 14–15, the end of
     * modes 1–4, and the whole wipe phase machine.
     */
    public final void draw() {
        if (this.mode == 14) {
            this.progress += 3;
            canvas.fillArea(this.progress, 0, Canvas.width, Canvas.height, 0);
            for (int y = 0; y < Canvas.height; y++) {
                // Jitter is redrawn every frame, so the ragged edge flickers; each row is filled
                // from up to 19 pixels left of the edge.
                this.rowData[y] = (random.nextInt() & Integer.MAX_VALUE) % 20;
                canvas.fillArea(this.progress - this.rowData[y], y, Canvas.width, y + 1, 0);
            }
        } else if (this.mode == 15) {
            this.progress += 3;
            // Mode 15 covers everything left of the edge, so the covered area grows until update()
            // switches to mode 11.
            canvas.fillArea(0, 0, this.progress, Canvas.height, 0);
            for (int y = 0; y < Canvas.height; y++) {
                this.rowData[y] = (random.nextInt() & Integer.MAX_VALUE) % 20;
                canvas.fillArea(this.progress, y, this.progress + this.rowData[y], y + 1, 0);
            }
        } else {
            if (this.mode != 12 && this.mode != 13) {
                if (this.mode < 5 || this.mode > 8) {
                    if (this.mode == 11) {
                        // Mode 11 resets canvas flags and alpha before the full fill.
                        canvas.flags = 0;
                        canvas.setAlpha(255);
                        canvas.fillArea(0, 0, Canvas.width, Canvas.height, 0);
                        return;
                    } else if (this.rowData != null && this.mode != 10) {
                        for (int row = 0; row < this.rows; row++) {
                            int top = this.cellOffsets[row];
                            for (int col = 0; col < this.columns; col++) {
                                int left = this.cellOffsets[col];
                                int size;
                                switch (this.mode) {
                                    case 1:
                                    case 3:
                                        // Modes 1 and 3 shrink the square as the cell grows,
                                        // uncovering; modes 2 and 4 grow it, covering. For a cell
                                        // at 12, mode 1 draws a 20-pixel square inset by 6.
                                        size = 32 - this.cellSizes[row][col];
                                        break;
                                    case 2:
                                    case 4:
                                        size = this.cellSizes[row][col];
                                        break;
                                    default:
                                        size = 0;
                                        break;
                                }
                                // Centre the square inside its 32x32 cell
                                int inset = (32 - size) >> 1;
                                canvas.fillArea(left + inset, top + inset, left + inset + size, top + inset + size, 0);
                            }
                        }
                        // The bottom-right cell is the last to fill in modes 1–2, so its size
                        // marks the end; covering modes settle in mode 11 and uncovering ones in
                        // mode 10.
                        if (this.cellSizes[this.rows - 1][this.columns - 1] >= 32) {
                            if (this.mode == 2 || this.mode == 4) {
                                this.mode = 11;
                            } else {
                                this.mode = 10;
                            }
                            release();
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                }
                int currentPhase = this.phase;
                int segments;
                if (currentPhase < 5) {
                    if (currentPhase == 0) {
                        return;
                    }
                    if (this.segmentWidth == 0) {
                        return;
                    }
                    // Segment phases draw one segment per segmentWidth plus one spare; for width
                    // 480 and segments of 32 that is 16.
                    segments = (this.areaWidth / this.segmentWidth) + 1;
                } else {
                    segments = 0;
                }
                // Advance the wipe state machine
                switch (currentPhase) {
                    // Start phases reset extent and move to the growing phase on the same frame.
                    case 1:
                    case 3:
                        this.extent = 0;
                        this.phase = currentPhase + 1;
                        break;
                    case 2:
                        // Bit 4 holds extent fixed, pausing the wipe without changing phase.
                        if ((this.flags & 4) == 0) {
                            this.extent += this.speed;
                            if (this.extent > this.limit) {
                                this.extent = this.limit;
                                this.phase = 15;
                                this.flags |= 2;
                            }
                        }
                        break;
                    case 4:
                        if ((this.flags & 4) == 0) {
                            this.extent += this.speed;
                            if (this.extent > this.limit) {
                                this.extent = this.limit;
                                this.phase = 0;
                                this.flags |= 2;
                            }
                        }
                        break;
                    case 6:
                        if ((this.flags & 4) == 0) {
                            this.extent += this.speed;
                            if (this.extent > this.limit) {
                                this.extent = this.limit;
                                this.phase = 9;
                                this.flags |= 2;
                            }
                        }
                        break;
                    case 7:
                    case 10:
                    case 12:
                        // Bar phases start full height and then shrink or grow from there.
                        this.extent = this.areaHeight;
                        this.phase = currentPhase + 1;
                        break;
                    case 8:
                    case 13:
                        if ((this.flags & 4) == 0) {
                            // Bars shrink toward zero; reaching it ends at phase 0, which draws
                            // nothing.
                            this.extent -= this.speed;
                            if (this.extent < 0) {
                                this.extent = 0;
                                this.phase = 0;
                                this.flags |= 2;
                            }
                        }
                        break;
                    case 11:
                        if ((this.flags & 4) == 0) {
                            this.extent += this.speed;
                            if (this.extent > this.limit) {
                                this.extent = this.limit;
                                this.phase = 14;
                                this.flags |= 2;
                            }
                        }
                        break;
                    default:
                        break;
                }
                switch (this.phase) {
                    case 2:
                    case 15:
                        for (int index = 0; index < segments; index++) {
                            // Each segment lags the previous by segmentShift: with width 32 and
                            // shift 10, segment i has width 10 - 10i + extent, capped at 32, so
                            // segment 3 starts growing once extent passes 20.
                            int width = (this.segmentWidth / 3) - (this.segmentShift * index) + this.extent;
                            canvas.fillRect(this.offsetX + (this.segmentWidth * index), this.offsetY, width < this.segmentWidth ? width : this.segmentWidth, this.areaHeight, this.color);
                        }
                        break;
                    case 4:
                        for (int index = 0; index < segments; index++) {
                            int shift = this.segmentShift * index;
                            // The uncovering wipe narrows each segment and moves its left edge
                            // right by extent, clamping width at zero.
                            int width = shift + this.segmentWidth - this.extent;
                            canvas.fillRect(this.offsetX + ((this.segmentWidth * index) - shift + this.extent), this.offsetY, width > 0 ? width : 0, this.areaHeight, this.color);
                        }
                        break;
                    case 6:
                    case 8:
                    case 9:
                        // Top bar grows down from offsetY and the bottom bar grows up from bottom,
                        // both extent tall.
                        canvas.fillRect(this.offsetX, this.offsetY, this.areaWidth, this.extent, this.color);
                        if ((this.flags & 1) != 0) {
                            int lineY = (this.offsetY + this.extent) - 3;
                            canvas.drawLine(this.offsetX, lineY, this.areaWidth + this.offsetX, lineY, this.lineColor);
                        }
                        canvas.fillRect(this.offsetX, this.bottom - this.extent, this.areaWidth, this.extent, this.color);
                        if ((this.flags & 1) != 0) {
                            int lineY = (this.bottom - this.extent) + 3;
                            canvas.drawLine(this.offsetX, lineY, this.areaWidth, lineY, this.lineColor);
                        }
                        break;
                    case 11:
                    case 13:
                    case 14:
                        // A single bar of height extent centred between 0 and bottom.
                        canvas.fillRect(this.offsetX, (this.bottom - this.extent) >> 1, this.areaWidth, this.extent, this.color);
                        break;
                    default:
                        break;
                }
            } else {
                // Tiles the cached sprite over every grid cell, passing progress with the 32x32
                // cell size.
                Image image = SpriteCache.loadSprite(2, true);
                for (int col = this.columns - 1; col >= 0; col--) {
                    for (int row = this.rows - 1; row >= 0; row--) {
                        canvas.drawTile(image, this.progress, 32, 32, this.cellOffsets[col], this.cellOffsets[row]);
                    }
                }
            }
        }
    }
}
