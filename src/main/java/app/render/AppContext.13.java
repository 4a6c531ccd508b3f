package app.render;

import android.graphics.ColorFilter;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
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
  public static InputState keyState = new InputState();
  public static Canvas canvas = new Canvas();
  public static SpriteCache imageBank;
  public static TileMap backLayer;
  public static TileMap camera;
  public static int[] stateCounters;
  public static int[] gameFlags;
  public static DialogBox dialogBox;
  public static GameState gameState;
  public int[] itemIds;
  public int cursorX2;
  public TextureBank wallet;
  public Font mainFont;
  public Font subFont;
  public int state = 1;
  public boolean blinking = false;
  public boolean zoomed = false;
  public final int maxSprites;
  public ColorFilter[] colorFilters;
  public Listener listener;
  public String title;
  public byte mode;
  public int counter;
  public int elapsed;
  public boolean paused;
  public int scrollX;
  public int scrollY;
  public float[] matrix;
  public final int[] palette;
  public final int[] colorIndices;
  public int worldWidth;
  public int worldHeight;
  public int worldX;
  public int worldY;
  public int stage;
  public boolean dirty;
  public float zoom;
  public boolean canScroll;
  public boolean ballActive;
  public boolean dragging;
  public boolean paused2;
  public boolean autoFire;
  public int subState;
  public int mapY;
  public int cursorY2;
  public int comboCount;
  public final int ballSize;
  public int anchorX2;
  public int levelIndex;
  public int chainTimer;
  public int blinkTimer;
  public int gameState2;
  public int aiTicks;
  public boolean isIdle;
  public int[] buttonX;
  public int[] buttonY;
  public int[] bonusValues;
  public GameState[] slots;
  public int[] levelCounts;
  public int choiceCount;
  public int activeCount;
  public int[] activeIndices;
  public int slotCount;
  public int[] frameTable;
  public float scale;
  public int inputDelay;
  public int bonusIndex;
  public int iconIndex;
  public int introTimer;
  public int selectedIndex;
  public int[] choiceIndex;
  public int[] pageIndex;
  public int[] itemCounts;
  public int pendingAction;
  public int pageSize;
  public ParticleSystem camera3;
  public int[][] colorTable2;

  public final void configureParticles() {
    ParticleSystem particles = this.camera3;
    int[] arr = this.colorTable2[0];
    particles.emit(arr[0], arr[1] - 127, 0x0f);
    this.camera3.setDelay(2);
    this.camera3.scatter(-10, 110, -10, 10);
    this.camera3.setAngleRange(0, 40, true);
    this.camera3.setLifetime(8, 10);
    this.camera3.randomizeSpeed();
  }

  /**
   * The flag only decides whether the two tile layers are reset. Character sheets, the 4096 image
   * slots and both fonts are released on every call.
   */
  public final void setPaused(boolean paused) {
    if (paused) {
      backLayer.reset();
      camera.reset();
    }
    for (int i = 0; i < 128; i++) {
      imageBank.freeChr(i);
    }
    System.gc();
    SpriteCache.tilBytes = null;
    SpriteCache.bigImageBytes = null;
    for (int i = 0x0fff; i >= 0; i--) {
      // Each bitmap is recycled before its slot is cleared, so native memory is released without
      // waiting for the collector.
      if (SpriteCache.spriteSlots[i] != null) {
        SpriteCache.spriteSlots[i].recycle();
      }
      SpriteCache.spriteSlots[i] = null;
    }
    System.gc();
    this.mainFont.release();
    this.subFont.release();
    System.gc();
  }

  /**
   * Draws nothing while the ball is active and not idle. gameState2 from 20 to 29 draws only the
   * hotbar; 30 to 79 also draws the score panel and the two choice buttons.
   */
  public final void drawTitleScreen() {
    if (!this.isIdle && this.ballActive) {
      return;
    }
    if (this.gameState2 >= 20 && this.gameState2 < 30) {
      int idx;
      if (this.isIdle) {
        idx = 148;
      } else {
        idx = 149;
      }
      this.renderHotbar(idx);
      return;
    }
    drawBackground();
    Image img;
    if (this.isIdle) {
      img = imageBank.loadSprite(148, true);
    } else {
      img = imageBank.loadSprite(149, true);
    }
    canvas.draw(img, (Canvas.width - img.width()) / 2, 5);
    if (this.gameState2 >= 30 && this.gameState2 < 80) {
      int idx;
      int dialogX;
      int baseY;
      int textY;
      int x;
      int y2;
      // The loop runs for slot 0 only.
      for (idx = 0; idx < 1; idx = idx + (1)) {
        GameState slot = this.slots[idx];
        // Centres a 252 by 279 layout on the canvas.
        x = this.buttonX[idx] + ((Canvas.width - 252) >> 1);
        y2 = idx * 52 + (this.buttonY[idx] + ((Canvas.height - 279) >> 1)) + 30;
        if (idx == 0) {
          x = x + (-2);
        }
        DialogBox.drawMessageFrame(x, y2, 14, 4, 2);
        if (this.bonusValues[idx] == 0) {
          Draw.dispatch(y2, 16, imageBank, 2, 28, x + 54, 0);
        } else {
          Image shinyImg = imageBank.loadSprite(5, true);
          canvas.draw(shinyImg, x + 18, y2 + 16);
          if (Settings.language == 0) {
            Draw.dispatch(y2, 54, imageBank, 2, 6, x + 69 + (-8), 0);
          } else {
            Draw.dispatch(y2, 69, imageBank, 2, 6, x + 69, 0);
          }
          int slotAbility = Settings.language;
          if (slotAbility == 0 || slotAbility == 4) {
            imageBank.drawChrTinted(2, 0x0c, x + 92 + (-8) - 16 + 114, y2 + 36, 0);
            drawNumberCentered(x + 88 + (-16) + 50 + 114, y2 + 35, slot.rank, 8, 2);
          } else {
            imageBank.drawChrTinted(2, 0x0c, x + 92 + 114, y2 + 36, 0);
            drawNumberCentered(x + 88 + 114, y2 + 39, slot.rank, 8, 2);
          }
          textY = y2 + 12;
          drawNumberCentered(x + 209, textY,
              slot.points + wallet.bonus, 9, 2);
          imageBank.drawChrTinted(2, 0x0b, x + 210, textY, 0);
        }
      }
      dialogX = (Canvas.width - 216) / 2;
      baseY = (Canvas.height - 108) / 2 + 28;
      DialogBox.drawFrameTiles(dialogX, baseY, 12, 6, 0, 16);
      Image banner = imageBank.loadSprite(153, true);
      canvas.draw(banner, (Canvas.width - banner.width()) / 2, baseY + 10);
      // The chosen option is drawn at 1.2 scale and the other in a grey tint. colorMode is reset
      // after each one so the next draw is plain.
      if (this.pendingAction == 0) {
        canvas.setScale(1.2f, 1.2f);
        Draw.dispatch(baseY, 68, imageBank, 2, 23, Canvas.width / 2 - 70, 0);
        canvas.flags = 0;
      } else {
        canvas.setTint(255, 150, 150, 150);
        Draw.dispatch(baseY, 68, imageBank, 2, 23, Canvas.width / 2 - 70, 0);
        canvas.flags = 0;
      }
      if (this.pendingAction == 1) {
        canvas.setScale(1.2f, 1.2f);
        imageBank.drawChrTinted(2,
            24, Canvas.width / 2 + 70 - imageBank.getChrWidth(2, 24),
            baseY + 68, 0);
        canvas.flags = 0;
        return;
      } else {
        canvas.setTint(255, 150, 150, 150);
        imageBank.drawChrTinted(2,
            24, Canvas.width / 2 + 70 - imageBank.getChrWidth(2, 24),
            baseY + 68, 0);
        canvas.flags = 0;
        return;
      }
    }
  }

  public final void drawOverlays() {
    // Each range of anchorX2 selects a screen: 10 to 20, 30 to 39 and 40 to 49.
    if (this.anchorX2 >= 10 && this.anchorX2 <= 20) {
      if (this.anchorX2 == 10) {
        Image wallImg = imageBank.loadSprite(195, true);
        canvas.draw(wallImg,
            (Canvas.width - wallImg.width() >> 1) + 10,
            (Canvas.height - wallImg.height() >> 1) + 2);
      } else {
        Image wallImg = imageBank.loadSprite(195, true);
        canvas.draw(wallImg,
            (Canvas.width - wallImg.width() >> 1) + 10,
            Canvas.height - wallImg.height() >> 1);
      }
    }

    if (this.anchorX2 >= 30 && this.anchorX2 < 40) {
      drawBackground();
      this.drawResults(16, false);
      Image statusIcon = imageBank.loadSprite(382, true);
      canvas.draw(statusIcon, 79, 12);
      imageBank.drawChrTinted(2, 0x6b, 236, 24, 0);
      // stateCounters[0] reveals the result rows one by one. Row k appears once the counter
      // reaches k, 31px below the row before it.
      if (stateCounters[0] >= 1) {
        imageBank.drawChrTinted(2, 0x1e, 153, 54, 0);
        AppContext.drawNumberCentered(415, 68, gameState.totalScore, 9, 2);
      }
      if (stateCounters[0] >= 2) {
        imageBank.drawChrTinted(2, 0x1f, 153, 85, 0);
        AppContext.drawNumberCentered(415, 99, gameState.bestScore, 9, 2);
      }
      if (stateCounters[0] >= 3) {
        imageBank.drawChrTinted(2, 0x20, 153, 116, 0);
        AppContext.drawNumberCentered(415, 130, stateCounters[5], 9, 2);
      }
      if (stateCounters[0] >= 4) {
        imageBank.drawChrTinted(2, 0x21, 153, 147, 0);
        AppContext.drawNumberCentered(415, 161, stateCounters[6], 9, 2);
      }
      if (stateCounters[0] >= 5) {
        imageBank.drawChrTinted(2, 0x22, 153, 178, 0);
        AppContext.drawNumberCentered(415, 192, stateCounters[7], 9, 2);
      }
      if (stateCounters[0] >= 6) {
        imageBank.drawChrTinted(2, 0x23, 153, 209, 0);
        AppContext.drawNumberCentered(415, 223, stateCounters[8], 9, 2);
      }
      if (stateCounters[0] >= 7) {
        imageBank.drawChrTinted(2, 0x24, 169, 255, 0);
        Image berhImg = imageBank.loadSprite(178 + stateCounters[2], true);
        canvas.draw(berhImg, 290, 245);
        if (keyState.held(0x36)) {
          canvas.setScale(1.2f, 1.2f);
        }
        Image buttonImg;
        // When the wallet count for 212 is zero or less, sprites 2290 and 2291 alternate every 32
        // frames.
        if (this.wallet.getCount(212) <= 0) {
          buttonImg = imageBank.loadSprite(
              (((AppContext.frameCounter & 0x20) >> 5) + 2290),
              true);
        } else {
          buttonImg = imageBank.loadSprite(2290, true);
        }
        canvas.draw(buttonImg, 126, Canvas.height - 66);
        canvas.flags = 0;
        Image shopIcon = imageBank.loadSprite(61, true);
        float scaleFactor = 1.0f;
        if (keyState.held(0xa)) {
          scaleFactor = 1.2f;
        }
        canvas.drawScaled(shopIcon, 420, Canvas.height - 66, scaleFactor, scaleFactor);
      }
      if (this.anchorX2 == 32) {
        dialogBox.render();
      }
    }

    if (this.anchorX2 >= 40 && this.anchorX2 < 50) {
      drawBackground();
      // Cycles through highlight frames 40 to 43 on the selected cell.
      int phase = AppContext.frameCounter % 4;
      imageBank.drawChrTinted(2, 0x55, 11, 11, 0);
      this.drawResults(68, true);
      Image invHeader = imageBank.loadSprite(372, true);
      canvas.draw(invHeader, 217, 11);
      drawTileRow(224, 36, 18);
      if (this.selectedIndex == 0) {
        imageBank.drawChrTinted(2, 0x19, 291, 13, 0);
      } else if (this.selectedIndex == 1) {
        imageBank.drawChrTinted(2, 0x1a, 291, 13, 0);
      } else if (this.selectedIndex == 2) {
        imageBank.drawChrTinted(2, 0x1b, 291, 13, 0);
      } else if (this.selectedIndex == 3) {
        Image mysteryIcon = imageBank.loadSprite(168, true);
        canvas.draw(mysteryIcon, 291, 13);
      }

      if (this.itemCounts[1] > 0) {
        // Page count is rounded up. Example: 13 items gives 13 / 8 = 1 plus 1 for the remainder,
        // so 2 pages.
        int totalPages = this.itemCounts[1] / 8;
        if ((this.itemCounts[1] % 8) > 0) {
          totalPages = totalPages + 1;
        }
        AppContext.drawNumberCentered(417, 21, this.pageIndex[1] + 1, 1, 2);
        AppContext.drawNumber(419, 19, 13, 9, 4);
        AppContext.drawNumberCentered(444, 21, totalPages, 1, 2);
      }
      this.drawText(90, 2, GameConfig.labels[6]);

      int selectedItem = this.choiceIndex[1];
      int visibleCount = this.itemCounts[1];
      if (visibleCount > this.pageSize) {
        visibleCount = this.pageSize;
      }
      for (int idx = 0; idx < visibleCount; idx = idx + 1) {
        // Grid of 4 columns on a 51px by 45px pitch. Example: idx 5 gives cellX 307 and cellY 122.
        int itemIdx = (this.pageIndex[1] * this.pageSize) + idx;
        int itemData = this.itemIds[itemIdx];
        // Entries of zero or less are skipped and leave their cell empty.
        if (itemData > 0) {
          int cellX = 256 + ((idx % 4) * 51);
          int cellY = 77 + ((idx / 4) * 45);
          if (this.choiceIndex[1] == itemIdx) {
            Draw.dispatch(cellY, -7, imageBank, 3, 40 + phase, cellX + -7, 0);
          }
          imageBank.drawChrTinted(GameConfig.itemTable[itemData][3],
              GameConfig.itemTable[itemData][4], cellX, cellY, 0);
        }
      }

      Image infoPanel = imageBank.loadSprite(373, true);
      canvas.draw(infoPanel, 217, 214);
      if (this.itemCounts[1] > 0) {
        int selectedId = this.itemIds[this.choiceIndex[1]];
        imageBank.drawChrTinted(GameConfig.itemTable[selectedId][8],
            GameConfig.itemTable[selectedId][9], 234, 193, 0);
        if (Settings.language == 0) {
          drawMessage(217, 218, 214);
        } else {
          drawMessage(217, 226, 214);
        }
      }

      if (this.itemCounts[1] >= 8) {
        // Bobs the arrows by one pixel, with the previous arrow in the opposite phase to the next
        // arrow.
        int arrowFlash = (AppContext.frameCounter & 2) >> 1;
        Image nextArrow = imageBank.loadSprite(362, true);
        if (this.pageIndex[1] < ((this.itemCounts[1] - 1) / this.pageSize)) {
          if (keyState.held(0x35)) {
            canvas.drawScaled(nextArrow, 443, 185 + arrowFlash, 1.2f, 1.2f);
          } else {
            canvas.draw(nextArrow, 443, 185 + arrowFlash);
          }
        }
        Image prevArrow = imageBank.loadSprite(360, true);
        if (this.pageIndex[1] > 0) {
          if (keyState.held(0x34)) {
            canvas.drawScaled(prevArrow, 443, ((arrowFlash + 1) & 1) + 24, 1.2f, 1.2f);
          } else {
            canvas.draw(prevArrow, 443, ((arrowFlash + 1) & 1) + 24);
          }
        }
      }
      if (this.anchorX2 == 42) {
        int dialogX2 = (Canvas.width - 216) / 2;
        int baseY2 = (Canvas.height - 162) / 2;
        DialogBox.drawFrameTiles(dialogX2, baseY2, 12, 9, 0, 16);
        // The option that is not selected is greyed: option 21 when pendingAction is 1, option 22
        // when it is 0.
        if (this.pendingAction == 1) {
          canvas.setTint(255, 150, 150, 150);
        }
        Draw.dispatch(baseY2, 27, imageBank, 2, 21, dialogX2 + 77, 0);
        canvas.flags = 0;
        if (this.pendingAction == 0) {
          canvas.setTint(255, 150, 150, 150);
        }
        Draw.dispatch(baseY2, 90, imageBank, 2, 22, dialogX2 + 77, 0);
        canvas.flags = 0;
      } else if (this.anchorX2 == 43) {
        this.renderHotbar(153);
      } else if (this.anchorX2 == 45) {
        DialogBox.drawFrameTiles(
            (Canvas.width - 342) / 2,
            (Canvas.height - 126) / 2,
            19, 7, 0, 16);
        Image achievementImg = imageBank.loadSprite(176, true);
        canvas.draw(achievementImg,
            (Canvas.width - achievementImg.width()) / 2,
            (Canvas.height - 21) / 2);
      }
    }
  }

  public final void onStateChanged(int state) {
    // This must be computed before this.state is overwritten. It is true only on entering state 2
    // from another state.
    boolean justUnpaused = this.state != 2 && state == 2;
    int prevState = this.state;
    this.state = state;
    // State 3 is recorded without touching sound or input.
    if (state == 3) {
      return;
    }
    if (justUnpaused) {
      // Music resumes only when coming from state 0, the state that stopped it below.
      if (prevState == 0) {
        SoundPlayer player = soundPlayer;
        if (player.musicOn) {
          player.stopped = false;
          try {
            player.play(player.currentTrack, player.currentLoop, true);
          } catch (Exception e) {
          }
        }
      }
      // Clears keys held while away from state 2 so they do not act on return.
      keyState.resetInput();
    } else if (state == 0) {
      SoundPlayer player = soundPlayer;
      if (player.musicOn) {
        player.stopped = true;
        // Only the first player is stopped. Errors from stop or play are ignored so a state change
        // never throws.
        MediaPlayer mediaPlayer = player.players[0];
        if (mediaPlayer != null) {
          try {
            mediaPlayer.stop();
          } catch (Exception e) {
          }
        }
      }
    }
  }

  /**
   * Advances the dialog transition one step per call: 0 goes to 5, 5 builds the box and goes to
   * 10, 10 waits for the dialog to finish and goes to 80, and 80 or 100 resets to -1. Returns true
   * only on that last step.
   */
  public final boolean stepTransition() {
    boolean autoDismiss;
    int y;
    int midX;
    int halfHeight;
    int dialogWidth;
    int dialogX;
    int dialogH;
    // Bit 0x8000 is always set in the box flags; the other bits come from comboCount and decide
    // the side actors (0x4000) and whether the column count starts at zero (0xe0).
    int flags = this.comboCount | 0x8000;
    autoDismiss = true;
    if (this.subState != 0) {
      if (this.subState != 5) {
        if (this.subState == 10) {
          if ((this.cursorX2 & 0xf) < 4) {
            dialogBox.updateState();
            // With autoFire on, key 0x0a completes the dialog at once instead of waiting for it.
            if (this.autoFire && keyState.isPressed(0x0a)) {
              dialogBox.finish();
            }
            // Stays in state 10 until the dialog sets bit 0x1000000.
            if ((dialogBox.m_state & 0x1000000) == 0) {
              autoDismiss = false;
            }
            if (autoDismiss) {
              this.subState = 80;
            }
          } else {
            this.subState = 80;
          }
        } else if (this.subState == 80 || this.subState == 100) {
          this.subState = -1;
          this.introTimer = 0;
          this.selectedIndex = 0;
          this.canScroll = true;
          return true;
        }
      } else {
        // The shift binds looser than the minus, so case 1 is (height - ballSize) >> 1, centred on
        // screen. Example: height 320, ballSize 96 gives 224 for case 0, 112 for case 1 and 160 +
        // 32 = 192 for case 2, centred in the lower half.
        switch (this.cursorX2) {
          case 0:
            y = Canvas.height - this.ballSize;
            break;
          case 1:
            y = Canvas.height - this.ballSize >> 1;
            break;
          case 2:
            int midY = Canvas.height >> 1;
            y = (midY - this.ballSize >> 1) + midY;
            break;
          default:
            y = 0;
        }
        midX = Canvas.width;
        halfHeight = midX / this.maxSprites;
        if (midX % this.maxSprites > 0) {
          halfHeight = halfHeight + 1;
        }
        dialogWidth = 12;
        // ceil(Canvas.width / maxSprites) minus 12 cells, times maxSprites, keeps the box width a
        // whole multiple of maxSprites. Example: width 480, maxSprites 16 gives 30, then (30 - 12)
        // * 16 = 288, so dialogX = (480 - 288) >> 1 = 96.
        dialogH = (halfHeight + (java.lang.Math.abs(dialogWidth) * -1)) * this.maxSprites;
        dialogX = (midX - dialogH) >> 1;
        // With cursorX2 of 4 or more, no box is built here, and state 10 then goes straight to 80.
        if (this.cursorX2 < 4) {
          DialogBox box = dialogBox;
          int messageId = this.mapY;
          int boxHeight = this.ballSize;
          // Two side actors start off-screen to the left and right
          if ((flags & 0x4000) != 0) {
            for (int k = 0; k < 2; k++) {
              DialogActor actor = new DialogActor();
              box.m_choice_portraits[k] = actor;
              actor.speed = 80;
              box.m_choice_dest[k] = 0;
            }
            int[] actorX = box.m_choice_pos;
            actorX[0] = -120;
            actorX[1] = Canvas.width + 120;
          }
          box.m_lines = null;
          box.m_lines = DialogBox.loadMessage(messageId);
          box.m_state = flags;
          box.m_line_advance = 1;
          box.m_line_height = DialogBox.m_font.lineHeight + 1;
          box.m_width = (short) dialogH;
          box.m_height = (short) boxHeight;
          // Size in 18px cells, rounded up
          int columns = box.m_revealed_height = dialogH / 18;
          if (dialogH % 18 != 0) {
            box.m_revealed_height = columns + 1;
          }
          int rows = box.m_grid_width = boxHeight / 18;
          if (boxHeight % 18 != 0) {
            box.m_grid_width = rows + 1;
          }
          box.m_grid_height = box.m_revealed_height;
          // totalColumns keeps the full width while columns restarts from zero.
          if ((flags & 0xe0) != 0) {
            box.m_revealed_height = 0;
          }
          box.m_timeout = 0L;
          box.m_timer_count = 0L;
          box.m_pos_x = dialogX;
          box.m_pos_y = y;
          // Defaults apply only when both colours are zero; if either one is set, both stay as
          // they are.
          if (box.m_rgb_fg == 0 && box.m_rgb_bg == 0) {
            box.m_rgb_fg = DialogBox.rgb_color[0];
            box.m_rgb_bg = DialogBox.m_bg_palette[0];
          }
          // The same rule holds for the margins: they are defaulted only when both are zero.
          if (box.m_hspace == 0 && box.m_vspace == 0) {
            box.m_hspace = 15;
            box.m_vspace = 15;
          }
          box.m_text_cursor = 0;
          box.m_text_advance = 0;
          dialogBox.m_text_timer_reset = 2;
          dialogBox.m_text_timer = 2;
        }
        // This runs even when the box was not rebuilt, and it overrides the outline style 1 set
        // above.
        dialogBox.m_line_advance = 3;
        this.subState = 10;
      }
    } else {
      this.subState = 5;
    }
    return false;
  }

}
