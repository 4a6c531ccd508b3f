package app.render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;

import com.wagame.SpExSangoSPLite.SpExSangoSP;

import core.InputState;

// Renderer that drives the game screens: the talk scene state machine, the equipment
// and item panels, the talk dialog and the save slot writer.
public final class AppContext implements GLSurfaceView.Renderer {
    public static int frameCounter;
    public static core.SoundPlayer soundPlayer = new core.SoundPlayer();
    public static core.InputState keyState = new core.InputState();
    public static core.Canvas canvas = new core.Canvas();
    public static SpriteCache imageBank;
    public static Playfield musicPlayer;
    public static int[] stateCounters;
    public static byte[] bitFlags;
    public static byte[] extraFlags;
    public static int[] levelCounts;
    public static ObjectData[] objects;
    /** ゲームの状態 */
    public static GameStateData gameState;
    public static int currentAnim;
    public int waitTimer;
    public int viewMode;
    public int[] itemIds;
    public int[] itemFlags;
    public core.Font font;
    public core.Font subFont;
    public SpExSangoSP activity;
    public int viewWidth;
    public int viewHeight;
    public int[][] hitBoxes;
    public int scaleMode;
    public int renderScale = 1;
    public boolean surfaceCreated = false;
    public boolean surfaceChanged = false;
    public final int maxTextures;
    public ColorFilter[] colorFilters;
    public Listener listener;
    public String statusText;
    public byte language;
    public int frameTime;
    public int fps;
    public float[] matrix;
    public final int[] textureIds;
    public int touchX;
    public int touchY;
    public int touchStartX;
    public int touchStartY;
    public int scrollX;
    public int scrollY;
    public int scrollTargetX;
    public int scrollTargetY;
    public boolean touching;
    public boolean dragging;
    public float zoom;
    public float targetZoom;
    public int[] cellIndices;
    public final int[][] layerTiles;
    public int[] tileFlags;
    public final int[][] tileMap;
    public float[][] vertexTable;
    public boolean paused;
    public int cursorX;
    public int cursorY;
    public boolean menuOpen;
    public boolean talkSkipped;
    public boolean loading;
    public boolean saving;
    public boolean autoSave;
    public boolean soundEnabled;
    public boolean musicEnabled;
    public boolean vibrationEnabled;
    public boolean demoMode;
    public int hitLimit;
    public int selectX;
    public int selectY;
    public int scrollSpeed;
    public int lastKey;
    public GameStateData[] slots;
    public boolean bonusLocked;
    public int cellWidth;
    public int cellHeight;
    public int[] keyBuffer;
    public boolean talkShown;
    public int messageIndex;
    public int messageLength;
    public int[] messageLines;
    public int messageTimer;
    public int[] resultValues;
    public int menuCursor;
    public int menuTop;
    public float fadeLevel;
    public boolean extraRowsVisible;
    public int introTimer;
    public int selectedIndex;
    public int[] choiceIndex;
    public int[] pageIndex;
    public int[] itemCounts;
    public int pageSize;

    /**
     * Advances the talk scene by one step; returns true once the scene has finished.
     */
    public final boolean stepTalkScene() {
        // hitLimit holds the scene state. 0 starts sound and music, 15 waits for the music, 20 to
        // 22 slide a banner across, and 25 and 100 finish. 30 to 32 wait for input and then return
        // to 15.
        int state = hitLimit;
        if (state == 0) {
            soundPlayer.play(11, true, false);
            musicPlayer.play(14);
            hitLimit = 15;
        } else if (state == 15) {
            talkShown = true;
            if (musicPlayer.update()) {
                short talkId = GameConfig.levelTable[currentAnim][1];
                // A talk id of 0 or less skips the banner and goes straight to cleanup. A positive
                // id also keeps the index id - 1 used by drawDialog from going negative.
                if (talkId > 0) {
                    gameState.statC = talkId;
                    // The banner starts one screen width to the left. At 64 px per step, a
                    // 480-wide screen needs 8 steps before the offset passes 0 and is clamped.
                    stateCounters[0] = -core.Canvas.width;
                    stateCounters[1] = 0;
                    hitLimit = 20;
                } else {
                    hitLimit = 100;
                }
            }
        } else if (state == 25) {
            hitLimit = 100;
        } else if (state == 100) {
            // State 110 falls through to the default branch, so true is returned only on the
            // single step that leaves state 100.
            hitLimit = 110;
            // Unloads sprite ids 1117 to 1125 and 1157 to 1165 (each id + 256), then the banner
            // sprite 357.
            for (int spriteId = 861; spriteId <= 869; spriteId++) {
                imageBank.freeSprite(spriteId + 384 - 128);
            }
            for (int spriteId = 901; spriteId <= 909; spriteId++) {
                imageBank.freeSprite(384 + spriteId - 128);
            }
            imageBank.freeSprite(357);
            short nextTalk = GameConfig.levelTable[currentAnim][10];
            if (nextTalk > 0) {
                queueTalk(gameState.statK0, nextTalk);
            }
            return true;
        } else {
            switch (state) {
                case 20:
                    // slide the banner in from the left
                    stateCounters[0] += 64;
                    if (stateCounters[0] > 0) {
                        stateCounters[0] = 0;
                        stateCounters[1] = 0;
                        hitLimit = 21;
                        waitTimer = 20;
                    }
                    break;
                case 21:
                    stateCounters[1]++;
                    if (!tickTimer()) {
                        hitLimit = 22;
                        // stateCounters[1] counts the frames the text has been shown. drawDialog
                        // draws the text only while this counter is above 0 and sets flag 32 only
                        // while it is 1.
                        stateCounters[1] = 1;
                    }
                    break;
                case 22:
                    // slide the banner out to the right
                    stateCounters[1] = 0;
                    stateCounters[0] += 64;
                    if (stateCounters[0] >= core.Canvas.width) {
                        stateCounters[0] = core.Canvas.width;
                        hitLimit = 25;
                    }
                    break;
                case 30:
                    handleInput();
                    musicPlayer.play(14);
                    hitLimit = 31;
                    break;
                case 31:
                    if (musicPlayer.update() && handleInput()) {
                        talkSkipped = true;
                        musicPlayer.play(15);
                        hitLimit = 32;
                    }
                    break;
                case 32:
                    if (musicPlayer.update()) {
                        musicPlayer.play(14);
                        hitLimit = 15;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Builds a 17-byte record of type 90 for loadSpriteData. Pixel positions become cell
     * coordinates by integer division, so cellWidth and cellHeight must be nonzero. Cell values
     * above 127 do not fit the signed byte.
     */
    public final void placeUnit(ObjectData objectData, int posX, int posY, int attributeFlag, int trapIndex, int spawnTile) {
        byte[] scratch = {90, 0, 0, 0, 0, (byte) spawnTile, 0, 0, 16, 1, 0, 0, 0, 0, 0, 0, 0};
        // Bit 0 of attrf adds 65536 to the word at byte 13, turning 64 into 65600.
        InputState.writeInt(scratch, (objectData.attrf & 1) != 0 ? 65600 : 64, 13);
        scratch[2] = (byte) (posX / this.cellWidth);
        scratch[3] = (byte) (posY / this.cellHeight);
        scratch[4] = (byte) attributeFlag;

        int objectIndex = loadSpriteData(0, scratch);
        // Negative trap indexes are stored as 0. The spawn sound plays only when no trap index is
        // given.
        if (trapIndex <= 0) {
            trapIndex = 0;
        }
        objects[objectIndex].attrN = (byte) trapIndex;

        if (trapIndex > 0) {
            return;
        }

        switch (objectData.attrP) {
            case 1, 3, 4 -> soundPlayer.play(62, false);
            case 2, 5 -> soundPlayer.play(63, false);
            default -> {
            }
        }
    }

    public final void drawPanels() {
        core.Image image;
        // Nothing is drawn until statK0 exists and introTimer reaches 10.
        if (gameState.statK0 == null) {
            return;
        }
        // 開始時間未満のとき
        if (introTimer < 10) {
            return;
        }
        int panelX = (core.Canvas.width - 252) / 2;
        int panelY = (core.Canvas.height - 200) / 2;

        drawBackground();
        int frame = frameCounter % 4;
        // メニュー項目の表示
        for (int row = 0; row < 6; row++) {
            // Rows 3 and 4 are hidden unless extraRowsVisible is set. Row r is highlighted when
            // selectedIndex is r - 1, so the overview (selectedIndex -1) highlights row 0. A
            // highlighted row cycles through chr r*5+61 to r*5+64.
            if (extraRowsVisible || row != 3 && row != 4) {
                if (selectedIndex == row - 1) {
                    imageBank.drawChrTinted(2, row * 5 + 61 + frame, 11, row * 52 + 9, 0);
                } else {
                    imageBank.drawChrTinted(2, row * 5 + 60, 11, row * 52 + 9, 0);
                }
            }
        }
        drawResults(68, true);
        // A negative selectedIndex shows the equipment overview. Values 0 to 3 show the item list
        // instead.
        if (selectedIndex < 0) {
            image = imageBank.loadSprite(374, true);
            canvas.drawImage(image, 217, 5);
            drawTileRow(224, 30, 18);
            imageBank.drawChrTinted(2, 100, 291, 7, 0);

            if (gameState.diffe >= 0) {
                int elementId = gameState.stati;
                imageBank.drawChrTinted(GameConfig.itemTable[elementId][3], GameConfig.itemTable[elementId][4], 276, 35, 0);
            } else {
                canvas.drawImage(imageBank.loadSprite(380, true), 276, 35);
            }
            int elementId = gameState.statl;
            if (elementId >= 0) {
                imageBank.drawChrTinted(GameConfig.itemTable[elementId][3], GameConfig.itemTable[elementId][4], 385, 35, 0);
            } else {
                canvas.drawImage(imageBank.loadSprite(380, true), 385, 35);
            }
            for (int i = 0; i < 8; i++) {
                // The grid has four columns 51 px apart and two rows 45 px apart, so slot 5 lands
                // at 308, 127.
                int offsetX = i % 4 * 51 + 257;
                int offsetY = i / 4 * 45 + 82;
                elementId = gameState.limits[i];
                if (gameState.slots[i] >= 0) {
                    imageBank.drawChrTinted(GameConfig.itemTable[elementId][3], GameConfig.itemTable[elementId][4], offsetX, offsetY, 0);
                } else if (i >= gameState.statc) {
                    image = imageBank.loadSprite(378, true);
                    canvas.drawImage(image, offsetX, offsetY);
                } else {
                    image = imageBank.loadSprite(380, true);
                    canvas.drawImage(image, offsetX, offsetY);
                }
            }
            image = imageBank.loadSprite(375, true);
            canvas.drawImage(image, 217, 181);
            drawTileRow(224, 206, 18);
            imageBank.drawChrTinted(2, 103, 291, 183, 0);

            for (int i = 0; i < 8; i++) {
                int offsetX = i % 4 * 51 + 257;
                int offsetY = i / 4 * 45 + 221;
                elementId = gameState.ranges[i];
                if (gameState.timers[i] >= 0) {
                    imageBank.drawChrTinted(GameConfig.itemTable[elementId][3], GameConfig.itemTable[elementId][4], offsetX, offsetY, 0);
                } else if (i >= gameState.statd) {
                    image = imageBank.loadSprite(379, true);
                    canvas.drawImage(image, offsetX, offsetY);
                } else {
                    image = imageBank.loadSprite(381, true);
                    canvas.drawImage(image, offsetX, offsetY);
                }
            }
        }
        int s = selectedIndex;
        if (s >= 0 && s < 4) {
            image = imageBank.loadSprite(372, true);
            canvas.drawImage(image, 217, 11);
            drawTileRow(224, 36, 18);
            imageBank.drawChrTinted(2, new int[]{102, 101, 103, 104}[selectedIndex], 291, 13, 0);
            int count = itemCounts[1];
            if (count > 0) {
                // The page count rounds up, so 17 items give 3 pages.
                int fullPages = count / 8;
                int tmpPageCount = count % 8 > 0 ? fullPages + 1 : fullPages;
                drawNumberCentered(417, 21, pageIndex[1] + 1, 1, 2);
                drawNumber(419, 19, 13, 9, 4);
                drawNumberCentered(444, 21, tmpPageCount, 1, 2);
            }
            drawLabel(90, 2, GameConfig.labels[5]);
            int currentChoice = choiceIndex[1];
            int cnt = itemCounts[1];
            if (cnt > pageSize) {
                cnt = pageSize;
            }
            for (int i2 = 0; i2 < cnt; i2++) {
                // itemIds is read before the bound check, so it must cover a full page at the
                // current page index.
                int itemIndex = pageIndex[1] * pageSize + i2;
                int itemId = itemIds[itemIndex];
                if (itemIndex >= itemCounts[1]) {
                    break;
                }
                int offsetX = i2 % 4 * 51 + 256;
                int offsetY = i2 / 4 * 45 + 77;
                if (choiceIndex[1] == itemIndex) {
                    BinderHelper.dispatch(offsetY, -7, imageBank, 3, frame + 40, offsetX - 7, 0);
                }
                // Bit 0 of itemFlags draws the icon tinted, and canvas.flags is cleared
                // afterwards. Bit 1 adds sprite 7, drawn 8 px up and to the left.
                if ((itemFlags[itemIndex] & 1) != 0) {
                    canvas.setColor(255, 150, 150, 150);
                    imageBank.drawChrTinted(GameConfig.itemTable[itemId][3], GameConfig.itemTable[itemId][4], offsetX, offsetY, 0);
                    canvas.flags = 0;
                } else {
                    imageBank.drawChrTinted(GameConfig.itemTable[itemId][3], GameConfig.itemTable[itemId][4], offsetX, offsetY, 0);
                }

                if ((itemFlags[itemIndex] & 2) != 0) {
                    image = imageBank.loadSprite(7, true);
                    canvas.drawImage(image, offsetX - 8, offsetY - 8);
                }
            }

            image = imageBank.loadSprite(373, true);
            canvas.drawImage(image, 217, 214);
            // 選択中のアイテムの画像と説明
            if (itemCounts[1] > 0) {
                // choiceIndex[1] is an absolute index into itemIds, not a position on the page.
                int itemId = itemIds[choiceIndex[1]];
                imageBank.drawChrTinted(GameConfig.itemTable[itemId][8], GameConfig.itemTable[itemId][9], 234, 193, 0);
                if (core.Settings.language == 0) {
                    drawMessage(217, 218, 214);
                } else {
                    drawMessage(217, 226, 214);
                }
            }
            // 次、前の表示
            if (itemCounts[1] >= 8) {
                // blink flips every 2 frames. The up arrow uses the opposite phase, so the two
                // arrows bob out of step.
                int blink = (frameCounter & 2) >> 1;
                image = imageBank.loadSprite(362, true);
                // The next-page arrow shows until the last page; with 17 items and a page size of
                // 8, the last page index is 2. Holding key 53 or 52 draws the matching arrow at
                // 1.2 scale.
                if (pageIndex[1] < (itemCounts[1] - 1) / pageSize) {
                    if (keyState.held(53)) {
                        canvas.drawImageScaled(image, 443, blink + 185, 1.2f, 1.2f);
                    } else {
                        canvas.drawImage(image, 443, blink + 185);
                    }
                }
                image = imageBank.loadSprite(360, true);
                if (pageIndex[1] > 0) {
                    if (keyState.held(52)) {
                        canvas.drawImageScaled(image, 443, ((blink + 1) & 1) + 24, 1.2f, 1.2f);
                        return;
                    }
                    canvas.drawImage(image, 443, ((blink + 1) & 1) + 24);
                    return;
                }
            }
        }
    }

    /**
     * Writes one save slot as a flat record in a 4096-byte buffer. Slot numbers at or past
     * slots.length are ignored, and any exception abandons the save without writing.
     */
    public final void saveSlot(int slot) {
        if (slot >= this.slots.length) {
            return;
        }
        try {
            byte[] gameData = new byte[4096];
            InputState.openRecord("save_75sp_" + slot);
            // Word 0 is a placeholder. It is overwritten with the record length once the size is
            // known.
            InputState.writeInt(gameData, 0, 0);
            InputState.writeInt(gameData, currentAnim, 4);
            gameData[8] = ((byte) gameState.stato);
            gameData[9] = gameState.statF;
            gameData[10] = gameState.statG;
            gameData[11] = gameState.statH;
            gameData[12] = gameState.statI;
            gameData[13] = gameState.statJ;
            InputState.writeInt(gameData, gameState.statZ, 14);
            InputState.writeInt(gameData, gameState.statA_low0, 18);
            InputState.writeInt(gameData, gameState.statq, 22);
            // Pending statc0 is folded into statb0 and cleared before anything is written, so the
            // game state changes even if the write later fails.
            gameState.statb0 += gameState.statc0;
            gameState.statc0 = 0;
            InputState.writeInt(gameData, gameState.statb0, 26);
            InputState.writeOpcode(gameState.diffe0, gameData, 30);
            gameData[32] = gameState.difff0;
            InputState.writeOpcode(gameState.diffg0, gameData, 33);
            gameData[35] = gameState.stath0;
            InputState.writeOpcode(gameState.stati0, gameData, 36);
            gameData[38] = gameState.statj0;
            InputState.writeOpcode(gameState.statk0, gameData, 39);
            // attrB and attrC are narrowed to short. The two-byte writes advance each offset by 2.
            InputState.writeOpcode((short) gameState.statK0.attrB, gameData, 41);
            InputState.writeOpcode((short) gameState.statK0.attrC, gameData, 43);
            InputState.writeOpcode(gameState.statK0.attrD, gameData, 45);
            InputState.writeOpcode(gameState.statK0.attrE, gameData, 47);
            gameData[49] = gameState.statK0.attrw;
            InputState.writeInt(gameData, gameState.statK0.attrg, 50);
            InputState.writeOpcode(gameState.statK0.attrF, gameData, 54);
            InputState.writeOpcode(gameState.statK0.attrG, gameData, 56);
            gameData[58] = gameState.statK0.attrL;
            gameData[59] = gameState.statK0.attrN;
            InputState.writeInt(gameData, gameState.statK0.attrO, 60);

            // The table takes 99 rows of 4 ints, which is 1584 bytes, so it ends at offset 1648.
            int offset = 64;
            for (int i = 0; i < 99; i++) {
                for (int j = 0; j < 4; j++) {
                    InputState.writeInt(gameData, gameState.table[i][j], offset);
                    offset += 4;
                }
            }
            gameData[offset] = gameState.statb;
            // Offsets advance inside the argument list. statb sits at 1648, diffe at 1649 and
            // stati at 1653, and the next line moves past stati to 1657.
            InputState.writeInt(gameData, gameState.diffe, ++offset);
            InputState.writeInt(gameData, gameState.stati, offset += 4);
            offset += 4;
            int i;
            // Ten slot pairs are reserved but only eight are stored. The last two stay as 8 zero
            // bytes each, so the block is always 80 bytes (1657 to 1737).
            for (i = 0; i < 10; i++) {
                if (i >= 8) {
                    offset += 8;
                } else {
                    InputState.writeInt(gameData, gameState.slots[i], offset);
                    offset += 4;
                    InputState.writeInt(gameData, gameState.limits[i], offset);
                    offset += 4;
                }
            }
            // Eight timer/range pairs take 64 bytes and end at 1801. stath and statl follow, which
            // leaves the offset at 1809.
            for (i = 0; i < 8; i++) {
                InputState.writeInt(gameData, gameState.timers[i], offset);
                offset += 4;
                InputState.writeInt(gameData, gameState.ranges[i], offset);
                offset += 4;
            }
            InputState.writeInt(gameData, gameState.stath, offset);
            InputState.writeInt(gameData, gameState.statl, offset += 4);
            offset += 4;
            i = 0;
            // From here on, offsets depend on the lengths of tags, history and bitFlags. Resizing
            // any of them shifts every later field.
            while (i < gameState.tags.length) {
                gameData[offset] = gameState.tags[i];
                i++;
                offset++;
            }
            i = 0;
            while (i < gameState.history.length) {
                InputState.writeInt(gameData, gameState.history[i], offset);
                offset += 4;
                i++;
            }
            gameData[offset] = gameState.statm0;
            InputState.writeInt(gameData, gameState.statn0, ++offset);
            InputState.writeInt(gameData, gameState.stato0, offset += 4);
            offset += 4;
            i = 0;
            while (i < bitFlags.length) {
                gameData[offset] = bitFlags[i];
                i++;
                offset++;
            }
            InputState.writeInt(gameData, gameState.statY, offset);
            offset += 4;

            gameData[offset] = gameState.statc;
            gameData[++offset] = gameState.statd;
            InputState.writeInt(gameData, gameState.statB, ++offset);
            InputState.writeInt(gameData, gameState.stats, offset += 4);
            InputState.writeInt(gameData, gameState.statC, offset += 4);

            // bonusLocked is the byte after statC. attrP and attrf follow at offset + 5 and offset
            // + 9, which gives a record of offset + 13 bytes.
            if (this.bonusLocked) {
                gameData[offset + 4] = (byte) 1;
            } else {
                gameData[offset + 4] = (byte) 0;
            }
            InputState.writeInt(gameData, gameState.statK0.attrP, offset + 5);
            InputState.writeInt(gameData, gameState.statK0.attrf, offset + 4 + 5);
            int cnt = offset + 4 + 4 + 5;
            // If the record would not fit in 4096 bytes, nothing is written.
            if (cnt < 4096) {
                // the first word holds the length of the written data
                InputState.writeInt(gameData, cnt, 0);
                InputState.writeRecord(cnt, gameData);
            }
        } catch (Exception e) {
        }
    }

    public final void drawDialog() {
        // States 30 to 39 show the panels instead of the banner. In states 20 to 79, the banner is
        // shifted horizontally by stateCounters[0].
        if (hitLimit >= 30 && hitLimit < 40) {
            drawPanels();
        } else {
            if (hitLimit >= 20 && hitLimit < 80) {
                // Talk ids are 1-based, so id 1 reads row 0 of tableC.
                int soundId = GameConfig.levelTable[currentAnim][1] - 1;
                int startX = GameConfig.tableC[soundId][0];
                int startY = GameConfig.tableC[soundId][1] + 44;
                core.Image image = imageBank.loadSprite(357, true);
                canvas.drawImage(image, (core.Canvas.width - image.width()) / 2 + stateCounters[0], (core.Canvas.height - image.height()) / 2);
                if (stateCounters[1] > 0) {
                    // The text is centred on its own width. The frame sprite 358 is drawn 28 px to
                    // the left of it and 43 px above it.
                    int talkX = (core.Canvas.width - imageBank.getChrWidth(startX, startY)) / 2;
                    int talkY = core.Canvas.height / 2 + 8;
                    image = imageBank.loadSprite(358, true);
                    canvas.drawImage(image, talkX - 28, talkY - 43);
                    if (stateCounters[1] < 2) {
                        canvas.flags |= 32;
                    }
                    BinderHelper.dispatch(talkY, -23, imageBank, startX, startY, talkX, 0);
                    canvas.flags = 0;
                }
            } else if (hitLimit >= 20 && hitLimit < 80) {
                int soundId = GameConfig.levelTable[currentAnim][1] - 1;
                int startX = GameConfig.tableC[soundId][0];
                int startY = GameConfig.tableC[soundId][1] + 44;
                int dialogWidth = imageBank.getChrWidth(startX, startY);
                int talkX = (core.Canvas.width - dialogWidth) / 2;
                int talkY = (core.Canvas.height - 20) / 2 + 8;
                imageBank.drawChrClipped(startX, startY, talkX, talkY - stateCounters[0], dialogWidth, stateCounters[0], 0);
                core.Image image2 = imageBank.loadSprite(357, true);
                talkX = (core.Canvas.width - dialogWidth) / 2;
                talkY -= 2;
                int imageWidth = image2.width();
                int imageHeight = image2.height();
                if (dialogWidth < imageWidth) {
                    canvas.drawRegion(image2, 0, 0, dialogWidth, imageHeight, talkX, talkY);
                } else {
                    canvas.drawImage(image2, talkX, talkY);
                }
                if (dialogWidth > imageWidth) {
                    canvas.drawRegion(image2, 0, 0, dialogWidth - imageWidth, imageHeight, talkX + imageWidth, talkY);
                }
            }
        }
    }

    /**
     * Uses the same 17-byte record as placeUnit, but with type 80. Byte 1 holds the tile id, byte
     * 5 comes from column 5 of intTablesV, and byte 6 is fixed at 120.
     */
    public final int addObject(ObjectData objectData, int tileId, int posX, int posY) {
        int i;
        byte[] scratch = {0, 0, 0, 0, 0, 21, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int baseFlag = objectData.attrf;
        int tileAttr = 8;
        // Bit 0 of attrf turns the word at byte 13 from 8 into 65544.
        if ((baseFlag & 1) != 0) {
            i = 65536;
            tileAttr |= i;
        }
        scratch[0] = 80;
        scratch[1] = ((byte) tileId);
        scratch[2] = ((byte) (posX / this.cellWidth));
        scratch[3] = ((byte) (posY / this.cellHeight));
        scratch[5] = ((byte) GameConfig.itemTable[tileId][5]);
        scratch[6] = 120;
        InputState.writeInt(scratch, tileAttr, 13);

        return loadSpriteData(0, scratch);
    }
}
