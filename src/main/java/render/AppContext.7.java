package render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;

import util.Easing;
import com.wagame.SpExSangoSPLite.SpExSangoSP;
import core.Canvas;
import core.Font;
import core.Image;
import core.InputState;
import core.Settings;
import core.SoundPlayer;
import layout.Layout;

public final class AppContext implements GLSurfaceView.Renderer {
    public static boolean paused;
    public static int frameCounter;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static InputState keyState = new InputState();
    public static Canvas canvas = new Canvas();
    public static SpriteCache imageBank;
    public static Camera camera;
    public static Playfield musicPlayer;
    public static int nextState;
    public static boolean finished;
    public static int[] scores;
    public static DialogBox dialogBox;
    public static GameStateData gameState;
    public int actionIndex;
    public int[] itemIds;
    public int[] itemCounts2;
    public int[] itemFlags;
    public int cursorX2;
    public AdManager session;
    public Font font;
    public SpExSangoSP activity;
    public int pageCount;
    public int[][] hitBoxes;
    public final int maxSprites;
    public ColorFilter[] colorFilters;
    public float[] matrix;
    public int offsetY;
    public int offsetZ;
    public int elapsed;
    public int activeCount;
    public boolean introFinished;
    public boolean checked;
    public boolean locked;
    public final int[] idleTicks;
    public int startY;
    public EffectState activeEffect;
    public Actor actor;
    public int barState;
    public boolean autoFire;
    public int subState;
    public int animTimer;
    public int ballDelay;
    public int ballCount;
    public int energy;
    public int ballLevel;
    public int ammo2;
    public int[] counters;
    public boolean bonusReady;
    public boolean blinking;
    public int[] levelTable;
    public int ammo;
    public int fValue;
    public int anchorX2;
    public int ballLevel2;
    public int[] slotValues;
    public int lastValue;
    public int[] slotIds;
    public int[] slotCounts;
    public int[] slotFlags;
    public float scale;
    public int counter;
    public int stepCount;
    public int waitTicks;
    public int rowSpacing;
    public int hitCount;
    public int comboTimer;
    public int chainTimer;
    public int pageIndex3;
    public int hudY;
    public int[] angles;
    public int[] cloudY;
    public int[] cloudSpeed;
    public int animStep;
    public int laneOffset;
    public int currentRow;
    public int itemTotal2;
    public int columns;
    public int selectedIndex;
    public int confirmIndex;

    public final void drawFrame2() {
        // Paused frames skip everything below, including music drawing and the play-time clock.
        if (paused) return;
        if (finished) {
            // While locked, drawLoading runs exactly once per frame. With bonusReady it replaces
            // the state screen here and the overlays below still draw. Without bonusReady the
            // state screen draws and drawLoading replaces the overlays.
            if (locked && bonusReady) {
                drawLoading();
            } else {
                // State 100 picks its screen by hitCount: 20 draws panels, 35 the item list, 40
                // the main screen, and any other value below 80 the menu with clouds. At 80 or
                // above this state draws nothing here.
                if (nextState == 100) {
                    if (hitCount < 80) {
                        if (hitCount == 20) {
                            drawPanels();
                        } else if (hitCount == 35) {
                            // With no active actor, this screen draws nothing.
                            if (gameState.activeActor != null) {
                                // animStep below 10 draws nothing for this screen, and 50 shows
                                // the main screen instead of the list.
                                if (animStep >= 10) {
                                    if (animStep == 50) {
                                        drawMainScreen();
                                    } else {
                                        drawBackground();
                                        int dx = (Canvas.width - 252) / 2;
                                        int dy = (Canvas.height - 200) / 2;
                                        int x;
                                        int y;
                                        int[] _y = {90, 95, 85};
                                        int _f = frameCounter % 4;

                                        for (int i = 0; i < 3; i++) {
                                            // Tabs sit at x 63, 143 and 223. The selected one is
                                            // lowered by 1 to 4 px with frameCounter % 4.
                                            x = i * 80
                                                    + 63;
                                            y = _y[i];
                                            if (selectedIndex == i) {
                                                imageBank.drawChrTinted(2, y + 1 + _f, 11, x, 0);
                                            } else {
                                                imageBank.drawChrTinted(2, y, 11, x, 0);
                                            }
                                        }

                                        drawResults(68, false);

                                        Image t;
                                        if (selectedIndex != 2) {
                                            t = imageBank.loadSprite(376, true);
                                            canvas.drawImage(t, 153, 11);
                                            this.drawTileRow(162, 36, 23);
                                            // This branch runs only when selectedIndex is not 2,
                                            // so the index here must be 0 or 1 or the array access
                                            // throws.
                                            imageBank.drawChrTinted(2, new int[]{105, 106}[selectedIndex], 269, 13, 0);
                                            // Page count rounds up in pages of 8, so 17 items give
                                            // 3. It matches the row paging below only while
                                            // columns is 8.
                                            int pg = (this.itemTotal2 / 8) + (this.itemTotal2 % 8 > 0 ? 1 : 0);
                                            if (this.itemTotal2 > 0) {

                                                drawNumberCentered(413, 21, currentRow + 1, 1, 2);
                                                drawNumber(415, 19, 13, 9, 4);
                                                drawNumberCentered(440, 21, pg, 1, 2);
                                            }
                                            if (selectedIndex == 0) {
                                                drawText(110, 10, GameConfig.labels[3]);
                                            } else {
                                                drawText(110, 10, GameConfig.labels[4]);
                                            }
                                            // Slots shown per page are min(itemTotal2, columns).
                                            int n = this.itemTotal2 > columns ? columns : itemTotal2;
                                            for (int i = 0, py, px; i < n; i++) {
                                                // With columns 8, currentRow 2 and 19 items, indexes
                                                // 16 to 18 draw and the loop breaks at i = 3. A
                                                // partly filled last page therefore ends early.
                                                int index = currentRow * columns + i;
                                                if (index > itemTotal2 - 1) {
                                                    break;
                                                }
                                                int id = itemIds[index];
                                                // Ids of 0 or less are empty slots. They are skipped
                                                // but keep their grid cell, because the position
                                                // comes from i.
                                                if (id <= 0) {
                                                    continue;
                                                }
                                                // The grid is 4 slots per row in 72 by 75 cells, so
                                                // i = 5 lands at (239, 131).
                                                px = (i % 4) * 72 + 167;
                                                py = (i / 4) * 75 + 56;
                                                // The highlighted slot is scaled by 1.2 about the
                                                // cell centre (px + 36, py + 36).
                                                if (laneOffset == index) {
                                                    canvas.scaleAt(1.2f, 1.2f, px + 36,
                                                            py + 36);
                                                }
                                                t = imageBank.loadSprite(359, true);
                                                canvas.drawImage(t, px, py);

                                                px += 23;
                                                py += 11;
                                                // Bits 0 and 3 of the flags pick the tinted draw.
                                                // Both branches draw the same character and differ
                                                // only by the preceding setColor.
                                                if ((this.itemFlags[index] & 9) != 0) {
                                                    canvas.setColor(255, 150, 150, 150);
                                                    imageBank.drawChrTinted(GameConfig.itemTable[id][3] + 5,
                                                            GameConfig.itemTable[id][4], px, py, 0);
                                                } else {
                                                    imageBank.drawChrTinted(GameConfig.itemTable[id][3] + 5,
                                                            GameConfig.itemTable[id][4], px, py, 0);
                                                }
                                                px += 24;
                                                py += 26;
                                                drawNumberCentered(px, py,
                                                        itemCounts2[index], 1, 2);
                                                drawHint(px + 2, py - 2);
                                                // Every setColor, scale and scaleAt in this method
                                                // is followed by this reset, so a tint or scale does
                                                // not carry into the next draw.
                                                canvas.flags = 0;
                                            }
                                            t = imageBank.loadSprite(377, true);
                                            canvas.drawImage(t, 153, 214);
                                            if (this.itemTotal2 > 0) {
                                                // laneOffset indexes itemIds directly, so it must
                                                // stay below itemTotal2. This draw is guarded only
                                                // by the list being non-empty.
                                                int n1 = this.itemIds[this.laneOffset];
                                                imageBank.drawChrTinted(
                                                        GameConfig.itemTable[n1][8],
                                                        GameConfig.itemTable[n1][9], 170, 193,
                                                        0);
                                                if (Settings.language == 0) {
                                                    drawMessage(153, 218, 266);
                                                } else {
                                                    drawMessage(153, 226, 266);
                                                }
                                            }
                                            // Scroll arrows appear only with 8 or more items.
                                            if (this.itemTotal2 >= 8) {
                                                _f = (frameCounter & 2) >> 1;
                                                t = imageBank.loadSprite(362, true);
                                                // (itemTotal2 - 1) / columns is the last row index,
                                                // for example 2 for 17 items in rows of 8. The down
                                                // arrow shows while a later row exists, and holding
                                                // key 53 enlarges it.
                                                if (currentRow < (itemTotal2 - 1) / columns) {
                                                    if (keyState.held(53)) {
                                                        canvas.drawImageScaled(t, 439, _f + 215, 1.2f, 1.2f);
                                                    } else {
                                                        canvas.drawImage(t, 439, _f + 215);
                                                    }
                                                }
                                                t = imageBank.loadSprite(360, true);
                                                if (currentRow > 0) {
                                                    if (keyState.held(52)) {
                                                        // ((_f + 1) & 1) is the opposite of _f, so the up
                                                        // and down arrows bob out of phase.
                                                        canvas.drawImageScaled(t, 439, ((_f + 1) & 1) + 24, 1.2f, 1.2f);
                                                    } else {
                                                        canvas.drawImage(t, 439, ((_f + 1) & 1) + 24);
                                                    }
                                                }
                                            }
                                            if (this.animStep >= 30 && this.animStep < 50) {
                                                if (this.animStep == 30) {
                                                    int selStartX = (Canvas.width - maxSprites * 8) / 2;
                                                    int selEndY = (Canvas.height - maxSprites * 6) / 2;
                                                }
                                                this.renderHotbar(153);
                                            }
                                            if (this.animStep == 60) {
                                                dialogBox.render();
                                            }
                                            if (this.animStep == 70) {
                                                drawDialog(GameConfig.hints[5]);
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (hitCount == 40) {
                            drawMainScreen();
                        } else {
                            Image t = imageBank.loadSprite(101, true);
                            canvas.drawRegion(t, 0, 0, 480, 320, 0, 0);
                            // clouds drift left and respawn past the right edge
                            for (int i3 = 0; i3 < 4; i3++) {
                                // A cloud is recycled only once x + 120 is at or past the left
                                // edge. It then gets a new x beyond the right edge, a y offset of
                                // 15 and a speed of at least 1.
                                if (angles[i3] + 120 <= 0) {
                                    angles[i3] = Canvas.width +
                                            randomInt(60);
                                    cloudY[i3] = randomInt(300) + 15;
                                    cloudSpeed[i3] = randomInt(6) + 1;
                                } else
                                    angles[i3] = angles[i3] - cloudSpeed[i3];
                            }
                            for (int i = 0; i < 4; i++) {
                                t = imageBank.loadSprite((i & 1) + 97, true);
                                canvas.drawImage(t, angles[i], cloudY[i]);
                            }
                            float _sc;
                            _sc = keyState.held(54) ? 1.2f : 1.0f;
                            Image A = imageBank.loadSprite(2269, true);
                            // Sprite 2269 draws only below hitCount 30. From 30 on, sprite 61
                            // takes the same spot.
                            if (hitCount < 30)
                                canvas.drawImageScaled(A, 40 - A.width() / 2, 40 - A.height() / 2, _sc, _sc);
                            t = imageBank.loadSprite(106, true);
                            canvas.drawImage(t, 73, Canvas.height - 62);
                            imageBank.drawChrTinted(61, 2, 84, Canvas.height, 0);
                            int _l = Canvas.height - 52, _o;
                            // Region 0 and the other regions use different dispatch arguments, and
                            // regions 0 and 4 share one funds layout.
                            if (Settings.language == 0) {
                                BinderHelper.dispatch(_l, 48, imageBank, 2, 6, 2, 0);

                            } else {
                                BinderHelper.dispatch(_l, 48, imageBank, 2, 6, 4, 0);

                            }
                            if (Settings.language == 0 || Settings.language == 4) {
                                _l += 16;
                                imageBank.drawChrTinted(2, 12, 125, _l, 0);
                                drawNumberCentered(185, _l, gameState.funds, 8, 2);
                            } else {
                                imageBank.drawChrTinted(2, 12, 157, _l + 14, 0);
                                _l += 17;
                                drawNumberCentered(151, _l, gameState.funds, 8, 2);
                            }
                            // hitCount 10 to 23 shows the five-entry menu. Unselected entries are
                            // shifted 18 px right, and each row starts at 29 + i * rowSpacing.
                            if (hitCount >= 10 && hitCount <= 23) {
                                int x2 = Canvas.width - 137, _e, x, y, _f;

                                int[][] _r = new int[][]{{1, 0}, {1, 1}, {1, 2}, {1, 56}, {1, 4}};
                                t = imageBank.loadSprite(102, true);
                                for (int i3 = 0; i3 < 5; i3++) {
                                    x = i3 != pageIndex3 ? 18 : 0;
                                    _e = 29 + i3 * this.rowSpacing;
                                    y = _r[i3][1];
                                    // Base frame 56 uses an offset of 1 for its unselected look,
                                    // while the others use 5.
                                    if (y == 56) {
                                        _f = i3 != pageIndex3 ? 1 : 0;
                                    } else
                                        _f = i3 != pageIndex3 ? 5 : 0;
                                    // The character is centred in sprite 102. A 120 px sprite and
                                    // an 80 px character give an offset of 20.
                                    _l = (t.width() - imageBank.getChrWidth(_r[i3][0], y + _f)) / 2;
                                    int[] size = new int[2];
                                    imageBank.measureChr(_r[i3][0], y + _f, size);
                                    _o = (t.height() - size[1]) / 2;
                                    imageBank.drawChrTinted(_r[i3][0], y + _f, x + x2 + _l, _e + _o, 0);
                                }
                                _e = Canvas.height - 64;
                                drawIcon(194, _e + 25);
                                drawHint(322, _e + 28);
                                drawNumberCentered(319, _e + 28, getScore(), 9, 2);
                                if (this.hitCount == 14) {
                                    drawHud();
                                } else if (this.hitCount == 21) {
                                    renderHotbar(148);
                                } else if (this.hitCount == 22 || this.hitCount == 23) {
                                    String s = GameConfig.labels[0];
                                    _f = font.textWidth(s);
                                    // The box is measured in 18 px tiles. A text width of 100
                                    // gives 100 / 18 + 4 = 9 tiles, and a line height of 20 gives
                                    // 4 tiles.
                                    _l = _f / 18 + 4;
                                    _o = font.lineHeight / 18 + 3;
                                    x2 = (Canvas.width - _l * 18) / 2;
                                    _e = (Canvas.height - _o * 18) / 2;
                                    DialogBox.drawFrameTiles(x2, _e, _l, _o, 0, 16);
                                    _l = (Canvas.width - font.textWidth(s)) / 2;
                                    _o = (Canvas.height - 20) / 2;
                                    font.drawString(s, _l, _o, Canvas.rgb(253, 250, 5),
                                            Canvas.rgb(0, 0, 0));
                                }
                            } else if (hitCount >= 30) {
                                t = imageBank.loadSprite(61, true);
                                _sc = keyState.held(16) ? 1.2f : 1.0f;
                                canvas.drawImageScaled(t, 40 - t.width() / 2, 40 - t.height() / 2, _sc, _sc);
                                // The list shows chainTimer entries in a window of hudY rows
                                // starting at comboTimer, so _s = min(chainTimer, hudY) rows are
                                // drawn.
                                int ox = Canvas.width - 130, _s = this.chainTimer > this.hudY
                                        ? this.hudY : this.chainTimer;
                                for (int i = 0; i < this.chainTimer; i++) {
                                    if (hitBoxes[i][5] == 0) {
                                        t = imageBank.loadSprite(92, true);
                                    } else {
                                        t = imageBank.loadSprite(91, true);
                                    }
                                    // Marker y is scaled by 150/100, so 40 becomes 60. Each sprite
                                    // is placed by its bottom-right corner.
                                    canvas.drawImage(t, Easing.scaleAdd(hitBoxes[i][2], 150, 100, 100) - t.width(), hitBoxes[i][3] * 150 / 100 - t.height());
                                }
                                // n is the absolute index of the selected row and must be below
                                // chainTimer to index hitBoxes.
                                int n = this.pageIndex3 + this.comboTimer;

                                t = imageBank.loadSprite(90, true);
                                int _u = Easing.scaleAdd(hitBoxes[n][2], 150, 100, 100);
                                // (frameCounter & 4) >> 2 flips every 4 frames, making the cursor
                                // bob by 1 px.
                                canvas.drawImage(t, _u - t.width(), hitBoxes[n][3] * 150 / 100 - t.height() - 14 + ((frameCounter & 4) >> 2));
                                for (int i = 0; i < _s; i++) {
                                    int x = i != pageIndex3 ? 15 : 0;
                                    int _e = 43 + i * this.rowSpacing;
                                    int y = hitBoxes[comboTimer + i][1];
                                    int _i = GameConfig.labelChrTable[y][0], _j = GameConfig.labelChrTable[y][1];
                                    int _f = 0;
                                    // An entry with [5] of 0 uses frame offset 18 whether selected
                                    // or not. Otherwise unselected rows use 9 and the selected row
                                    // uses 0.
                                    if (hitBoxes[comboTimer + i][5] == 0) {
                                        _f = 18;
                                    } else {
                                        if (i != pageIndex3) {
                                            _f = 9;
                                        }
                                    }
                                    // Each label is centred in a 147 by 42 cell.
                                    _l = (147 - imageBank.getChrWidth(_i, _j + _f)) / 2;
                                    int[] size = new int[2];
                                    imageBank.measureChr(_i, _j + _f, size);
                                    _o = (42 - size[1]) / 2;
                                    imageBank.drawChrTinted(_i, _j + _f, Layout.position(x, ox, _l, -18),
                                            _e + _o - 2, 0);
                                }
                                int _x = Canvas.width - 68;
                                int _f = (frameCounter & 4) >> 2;
                                Image E = imageBank.loadSprite(362, true);
                                // With chainTimer 9 and hudY 5, the down arrow shows while
                                // comboTimer is below 4. It also needs at least 5 entries.
                                if (chainTimer >= 5) {
                                    if (this.comboTimer < this.chainTimer - this.hudY) {
                                        boolean pressed = keyState.held(15);
                                        if (pressed) {
                                            canvas.scale(1.2f, 1.2f);
                                            canvas.drawImage(E, _x, 290 + _f);
                                            canvas.flags = 0;
                                        } else
                                            canvas.drawImage(E, _x, 290 + _f);
                                    }
                                }
                                E = imageBank.loadSprite(360, true);
                                if (this.comboTimer > 0) {
                                    // The up arrow shows for comboTimer from 1 up to chainTimer -
                                    // hudY, and unlike the down arrow it has no minimum entry
                                    // count.
                                    if (this.comboTimer <= this.chainTimer - this.hudY) {
                                        if (keyState.held(14)) {
                                            canvas.scale(1.2f, 1.2f);
                                            canvas.drawImage(E, _x, ((_f + 1) & 1) + 10);
                                            canvas.flags = 0;
                                        } else
                                            canvas.drawImage(E, _x, ((_f + 1) & 1) + 10);
                                    }
                                }
                                _l = Canvas.height - 64;
                                drawIcon(194, _l + 25);
                                drawHint(292, _l + 28);
                                drawNumberCentered(289, _l + 28, getScore(), 9, 2);

                                // hitCount 70 overlays a confirm box priced from hitBoxes[n][6].
                                // The button matching confirmIndex draws plain and the other is
                                // greyed.
                                if (this.hitCount == 70) {
                                    t = imageBank.loadSprite(369, true);
                                    int _i = (Canvas.width - t.width()) / 2;
                                    int _j = (Canvas.height - t.height()) / 2;
                                    canvas.drawImage(t, _i, _j);
                                    _i += 100;
                                    _j += 77;

                                    if (Settings.language == 0 || Settings.language == 4) {
                                        imageBank.drawChrTinted(2, 12, _i - 26, _j + 2, 0);
                                        drawNumberCentered(_i + 24, _j + 2, hitBoxes[pageIndex3 + comboTimer][6], 8, 2);
                                    } else {
                                        _j += 2;
                                        imageBank.drawChrTinted(2, 12, _i + 16, _j - 1, 0);
                                        drawNumberCentered(_i, _j + 1, hitBoxes[pageIndex3 + comboTimer][6], 8, 2);
                                    }
                                    // The base position is recomputed because _i and _j were
                                    // shifted for the price.
                                    _i = (Canvas.width - t.width()) / 2;
                                    _j = (Canvas.height - t.height()) / 2;
                                    _i += 13;
                                    _j += 114;

                                    t = imageBank.loadSprite(364, true);
                                    if (confirmIndex == 0) {
                                        canvas.drawImage(t, _i, _j);
                                    } else {
                                        canvas.setColor(255, 150, 150, 150);
                                        canvas.drawImage(t, _i, _j);
                                        canvas.flags = 0;
                                    }

                                    t = imageBank.loadSprite(366, true);
                                    if (confirmIndex == 1) {
                                        canvas.drawImage(t, _i + 149, _j + 2);
                                    } else {
                                        canvas.setColor(255, 150, 150, 150);
                                        canvas.drawImage(t, _i + 149, _j + 2);
                                        canvas.flags = 0;
                                    }
                                }
                            }
                        }
                    }
                } else if (nextState == 120) {
                    drawMainScreen();
                } else if (nextState == 140) {
                    drawScreen();
                } else if (nextState == 300) {
                    drawMenu();
                } else if (nextState == 500) {
                    drawPanels();
                } else if (nextState == 2000) {
                    drawScreen2();
                } else if (nextState != 3000 && nextState != 7777 && nextState != 8888) {
                    // States 3000, 7777 and 8888 draw nothing here. 9999 and 60 are tested before
                    // the catch-all for 18 and above, and any remaining state below 18 draws
                    // nothing.
                    if (nextState == 9999) {
                        drawExitScreen();
                    } else if (nextState == 60) {
                        tickAnimation();
                        // The dialog shows for 4 of every 16 values of cursorX2, which makes it
                        // blink.
                        if (this.subState == 10 && (cursorX2 & 15) < 4) {
                            dialogBox.render();
                        }
                    } else if (nextState >= 18) {
                        tickAnimation();
                        dialogBox.render();
                    }
                }
            }
            if (locked && !bonusReady) {
                drawLoading();
            } else {
                if (nextState == 18) {
                    drawOverlay();
                } else if (nextState == 200) {
                    drawStatusPanel();
                } else if (nextState == 250) {
                    // The sprite is picked as spriteIndex + 2083, so spriteIndex 2 gives 2085. It
                    // is drawn in screen space 110 px above the actor and doubled in size about
                    // that point.
                    int _k = gameState.spriteIndex + 2048 + 35;
                    Image A = imageBank.loadSprite(_k, true);
                    Actor target = gameState.activeActor;
                    int nx, ny;
                    nx = target.x - camera.scrollX;
                    ny = target.y - camera.scrollY - 110;
                    canvas.scaleAt(2.0f, 2.0f, nx, ny);
                    canvas.drawImage(A, nx - A.width() / 2, ny - A.height() / 2);
                    canvas.flags = 0;
                } else if (nextState == 1000) {
                    drawStatus();
                }
            }

        } else {
            // startup: splash fade while background tasks start
            if (this.startY == 0) {
                activeEffect = new EffectState();
                EffectState.timer = 0;
                EffectState.phase = 0;
                EffectState.flags = 0;
                EffectState.alpha = 255;
                startY = 1;
            } else if (this.startY == 1) {
                soundPlayer.play(12, false, false);
                // setupStarted and loadStarted are static, so each thread starts at most once
                // across all instances even if startup runs again.
                if (session.enabled && session.extraEnabled && !AdManager.setupStarted) {
                    AdManager.setupStarted = true;
                    new SetupThread(session).start();
                }
                startY = 2;
            } else if (this.startY == 2) {
                if ((EffectState.flags & 1) != 0) {
                    if (session.enabled && !AdManager.loadStarted) {
                        AdManager.loadStarted = true;
                        new LoadThread(session).start();
                    }
                    session.begin();
                    new SyncThread(session).start();
                    // introFinished is set only if bit 2 is already on when bit 1 arrives. Nothing
                    // else in this method sets it.
                    if ((EffectState.flags & 2) != 0) {
                        introFinished = true;
                    }
                    this.startY++;
                }
            }
            if (activeEffect != null) {
                canvas.fillRect(0, 0, Canvas.width, Canvas.height, 16777215);
                // Fade timeline: alpha drops by 30 a frame from 255 and reaches 0 after 9 frames
                // (255 - 270 clamps to 0). It then holds for 30 frames and climbs back to 255 in 9
                // frames, which sets bit 1. After another 30-frame hold it stays in phase 100,
                // where nothing changes.
                switch (EffectState.phase) {
                    case 0:
                        EffectState.phase = 10;
                        EffectState.alpha = 255;
                        break;
                    case 10:
                        if ((EffectState.alpha -= 30) <= 0) {
                            EffectState.alpha = 0;
                            EffectState.phase = 20;
                            EffectState.timer = 30;
                        }
                        break;
                    case 20:
                        if (--EffectState.timer <= 0) {
                            EffectState.phase = 30;
                        }
                        break;
                    case 30:
                        if ((EffectState.alpha += 30) >= 255) {
                            EffectState.alpha = 255;
                            EffectState.phase = 35;
                            EffectState.timer = 30;
                            EffectState.flags |= 1;
                        }
                        break;
                    case 35:
                        if (--EffectState.timer <= 0) {
                            EffectState.phase = 100;
                        }
                        break;
                }

                Image logo = imageBank.loadSprite(3, true);
                if (logo != null) {
                    int logoX = (Canvas.width - logo.width()) / 2;
                    int logoY = (Canvas.height - logo.height()) / 2;
                    canvas.drawImage(logo, logoX, logoY);
                    // The overlay drawn next uses EffectState.alpha, so it follows the fade while
                    // the logo underneath is drawn without it.
                    canvas.setAlpha(EffectState.alpha);
                    Image overlay = SpriteCache.loadSprite(2298, true);
                    if (overlay != null) {
                        canvas.drawImage(overlay, (Canvas.width - overlay.width()) / 2, (Canvas.height - overlay.height()) / 2);
                    }
                    canvas.flags = 0;

                }
                // Until bit 2 is set, one entry of EffectState.frames is read per frame. Each zero
                // entry advances index and resets delay to 30, and reaching index 8 sets bit 2. A
                // nonzero entry counts delay down and restarts from index 0 once delay hits 0, so
                // entries 0 to 7 must all read zero on consecutive frames.
                if ((EffectState.flags & 2) == 0) {
                    if (EffectState.frames[EffectState.index] == 0) {
                        ++EffectState.index;

                        EffectState.delay = 30;
                        if (EffectState.index == 8) {
                            EffectState.flags |= 2;
                            EffectState.index = 0;
                        }
                    } else {
                        if (EffectState.delay > 0) {
                            --EffectState.delay;
                        }

                        if (EffectState.delay == 0) {
                            EffectState.index = 0;
                        }
                    }
                }
            }
        }
        // Runs on every unpaused frame, both during startup and after it.
        musicPlayer.draw();

        // play time: [3] ticks, [0] seconds, [1] minutes, [2] hours capped at 99
        if (nextState == 20) {
            byte[] v = gameState.tags;
            byte a = v[2];
            if (a < 99 || v[1] < 59) {
                if (++v[3] > 24) {
                    v[3] = 0;
                    v[0]++;
                }
                if (v[0] > 59) {
                    v[0] = 0;
                    v[1]++;
                }
                if (v[1] > 59) {
                    v[1] = 0;
                    v[2] = (byte) (a + 1);
                }
                if (v[2] > 99) {
                    v[2] = 99;
                }
            }
        }
    }
}
