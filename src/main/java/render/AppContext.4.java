package render;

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

public final class AppContext implements GLSurfaceView.Renderer {
    public static GameConfig gameData;

    public static SoundPlayer soundPlayer = new SoundPlayer();

    public static InputState keyState = new InputState();

    public static Canvas canvas = new Canvas();

    public static SpriteCache imageBank;

    public static int costLimit;

    public static int[] scores;

    public static DialogBox dialogBox;

    public static GameState gameState;

    public int actionIndex;
    public int menuState;

    public int[] itemIds;
    public int[] itemCounts2;
    public int[] itemFlags;
    public int candidateCount;

    public int[] colorTable;
    public int[] frameIndices;
    public float[] alphaValues;
    public int selection;

    public AdManager session;

    public TextureBank wallet;

    public Font messageFont;
    public Font backImage;

    public int[][] gridValues;
    public int modeIndex;
    public boolean dirty2 = false;
    public final int maxSprites;
    public ColorFilter[] colorFilters;

    public Listener listener;

    public String titleText;

    public int counter;
    public float[] weights;

    public int lives2;

    public int stage;

    public int offsetX;
    public int pageCount;
    public int cursorX;

    public int anchorX2;
    public int anchor;
    public int anchorX;
    public int anchorY;
    public int scrollStep;
    public boolean fired;
    public boolean dirty;

    public float zoom;
    public float intensity;

    public int scrollY;

    public final int[][] boardFlags;

    public int[] spawnTable;

    public final int[][] boardStates;

    public float[][] matrices;

    public boolean locked;

    public final int[] keyCodes;

    public int bonusScore;

    public int lives;

    public int itemTotal;

    public boolean soundOn;

    public int aiTicks;

    public int shakeTimer;

    public boolean finished;

    public boolean loaded;

    public boolean menuVisible;

    public final int[] slotValues;

    public int ballLevel;
    public int ballCount;
    public int ballSpeed;
    public int ballDelay;
    public int blinkTimer;
    public int baseDelay;
    public int ageTicks;

    public String statusText;

    public final int[] primaryTable;
    public final int[] secondaryTable;

    public int activeCount;
    public boolean curveReady;
    public int player;
    public int bulletSpeed;
    public int cursorX2;
    public float alpha2;

    // Advances the shop state machine; returns true once the screen is left.
    public final boolean isTimeUp() {
        switch (stage) {
            case 0: {
                stage = 10;
                anchorY = 0;
                anchorX = 0;
                anchorX2 = 0;
                soundOn = false;
                dirty = true;
                break;
            }
            case 10: {
                intensity = 1.0f;
                zoom = 1.0f;
                // Input is taken only when the page is settled (dirty) and no drag is under way.
                if (dirty && !soundOn) {
                    for (int i = 0; i < keyCodes.length; ++i) {
                        if (!keyState.isPressed(keyCodes[i])) continue;
                        // Keys 0 to 2 switch the tab. Keys from 3 up pick a slot on the current
                        // page: with offsetX 1 and i 4, the slot is 1*3 + 4 - 3 = 4.
                        if (offsetX * 3 + (i - 3) < itemTotal) {
                            if (i < 3) {
                                zoom = 1.1f;
                            } else {
                                intensity = 1.1f;
                            }
                            bonusScore = i;
                            if (i < 3) {
                                loadLevel(i);
                            }
                            int cursor = bonusScore - 3;
                            lives = offsetX * 3 + cursor;
                            // Lives is negative for tab keys, so no purchase starts. frameIndices
                            // 1 marks a slot that is drawn greyed and cannot be bought.
                            if (lives >= 0 && frameIndices[lives] == 1) {
                                intensity = 1.0f;
                            } else {
                                soundPlayer.play(30, false);
                                if (lives >= 0) {
                                    // A positive value is a gold price and needs enough score.
                                    // Zero or less means free after an ad, which is allowed only
                                    // after the shakeTimer cooldown has run out.
                                    int i3 = (int) matrices[lives2][lives];
                                    if (i3 > 0) {
                                        if (getScore() >= i3) {
                                            stage = 40;
                                        }
                                    } else if (shakeTimer <= 0) {
                                        stage = 40;
                                    }
                                }
                            }
                        }
                        // Only the first pressed key in keyCodes is handled each frame.
                        break;
                    }
                    // Key 10 is the back region set up in setupTouchRegions. bonusScore 9 makes
                    // drawMainScreen enlarge the back button.
                    if (keyState.isPressed(10)) {
                        bonusScore = 9;
                        stage = 80;
                        intensity = 1.2f;
                        soundPlayer.play(31, false);
                        return false;
                    }
                }
                if (!locked) {
                    int touchX = anchorX;
                    if (touchX > 0 && anchorY == 0) {
                        // The drag delta is added to scrollY. It is halved when dragging past the
                        // first or last page, so the overscroll moves at half speed.
                        int i2 = anchorX2 - touchX;
                        if (offsetX <= 0) {
                            if (scrollY < 0) {
                                i2 /= 2;
                            }
                        } else if (offsetX + 1 >= pageCount && scrollY > (pageCount - 1) * Canvas.width) {
                            i2 /= 2;
                        }
                        scrollY += i2;
                        anchorX2 = touchX;
                        fired = false;
                        // Once the finger has moved more than 10 pixels from cursorX, the gesture
                        // counts as a drag. Key and tap handling in this stage stays off until the
                        // snap finishes.
                        soundOn = Math.abs(cursorX - touchX) > 10;
                    }
                    if (anchorX2 > 0 && anchorY > 0) {
                        int pageWidth = Canvas.width;
                        if (Math.abs(scrollY) % pageWidth > 0) {
                            int position = scrollY;
                            int i2 = position % pageWidth;
                            // Page stays -1 for a negative forward position, so the target becomes
                            // 0 and the list snaps back to the first page.
                            int page = -1;
                            // With no fling direction in anchor, the snap goes to the nearer page
                            // edge. With pageWidth 480 and scrollY 700, the remainder 220 is under
                            // 240, so it snaps back to 480. At 800 the remainder is 320, so it
                            // snaps forward to 960.
                            int cursor = (anchor == 0 ? i2 < pageWidth / 2 : anchor > 0) ? -1 : 1;
                            if (offsetX <= 0) {
                                if (position < 0) {
                                    cursor = 1;
                                }
                            } else if (offsetX + 1 >= pageCount && position > (pageCount - 1) * pageWidth) {
                                cursor = -1;
                            }
                            // The clamps below make each frame's move 30 pixels in either
                            // direction. The snap ends once the target edge is reached or passed.
                            int step = cursor * 40;
                            scrollStep = step;
                            dirty = false;
                            if (step > 0) {
                                scrollStep = step - 10;
                                if (scrollStep <= 16) {
                                    scrollStep = 16;
                                }
                                if (position >= 0) {
                                    page = position / pageWidth;
                                }
                                scrollY = position + scrollStep;
                                // These limits allow at most half of a 480-pixel page of
                                // overscroll past either end.
                                if (scrollY < -240) {
                                    scrollY = -240;
                                }
                                int target = (page + 1) * pageWidth;
                                if (scrollY >= target) {
                                    scrollY = target;
                                    dirty = true;
                                    offsetX = target / pageWidth;
                                }
                            } else {
                                scrollStep = step + 10;
                                if (scrollStep >= -16) {
                                    scrollStep = -16;
                                }
                                page = position / pageWidth;
                                scrollY = position + scrollStep;
                                if (scrollY > (pageCount - 1) * 480 + 240) {
                                    scrollY = (pageCount - 1) * 480 + 240;
                                }
                                int target = page * pageWidth;
                                if (scrollY <= target) {
                                    scrollY = target;
                                    dirty = true;
                                    offsetX = target / pageWidth;
                                }
                            }
                            if (dirty) {
                                anchor = 0;
                                anchorY = 0;
                                anchorX = 0;
                                anchorX2 = 0;
                                soundOn = false;
                            }
                        }
                    }
                }
                break;
            }
            case 40: {
                intensity = 1.0f;
                int cursor = (int) matrices[lives2][lives];
                if (cursor <= 0) {
                    listener.sendEmptyMessage(8);
                    actionIndex = 30;
                    AdManager ads = session;
                    // The rewarded ad is shown through runOnUiThread, because renderer callbacks
                    // run on the GL thread.
                    ads.activity.runOnUiThread(new ShowRewardedTask(ads));
                    stage = 41;
                    break;
                }
                // The stage stays here while the score is below the price.
                if (getScore() < cursor) break;
                int itemId = boardStates[lives2][lives];
                TextureBank bank = wallet;
                int walletGold = bank.bonus;
                // Wallet gold is charged first. Only when it does not exceed the price is the rest
                // taken from the score.
                if (walletGold > cursor) {
                    bank.addGold(-cursor);
                } else {
                    if (walletGold > 0) {
                        bank.addGold(-walletGold);
                        cursor -= walletGold;
                    }
                    addScore(-cursor);
                }
                getScore();
                wallet.addItem(itemId, 1);
                soundPlayer.play(59, false);
                String message = GameConfig.hints[0];
                dialogBox.start(message, messageFont.stringWidth(message) + 90, 131078);
                stage = 42;
                break;
            }
            case 41: {
                // Reward after a watched ad
                listener.sendEmptyMessage(11);
                if (tickTimer()) break;
                AdManager ads = session;
                int showCount = ads.rewardShowCount;
                int cursor;
                // The ad count is reset to 0 when it is read, so one watched ad pays out only
                // once. Two or more watched ads give the higher tier.
                if (showCount >= 2) {
                    ads.rewardShowCount = 0;
                    cursor = 2;
                } else if (showCount >= 1) {
                    ads.rewardShowCount = 0;
                    cursor = 1;
                } else {
                    cursor = 0;
                }
                if (cursor <= 0) {
                    String message = GameConfig.hints[2];
                    dialogBox.start(message, messageFont.stringWidth(message) + 90, 131078);
                    stage = 75;
                    break;
                }
                int itemId = boardStates[lives2][lives];
                if (boardFlags[lives2][lives] <= 0) {
                    if (itemId > 0) {
                        int i4 = randomInt(1000);
                        int n = itemId - 1;
                        if (cursor >= 2) {
                            // In the high tier the base is 5000 plus a multiple of 200. For
                            // example, a roll of 12 gives 7400. A small share of rolls on i4 adds
                            // a bonus on top.
                            spawnTable[n] = randomInt(50) * 200 + 5000;
                            if (i4 < 8) {
                                spawnTable[n] += randomInt(200) * 100 + 1000;
                            } else if (i4 < 70) {
                                spawnTable[n] += randomInt(10) * 500;
                            }
                        } else {
                            // In the low tier the roll is truncated to hundreds. For example, a
                            // roll of 57 gives 500 + 1000 = 1500.
                            spawnTable[n] = randomInt(100) / 10 * 100 + 1000;
                            if (i4 < 100) {
                                spawnTable[n] += randomInt(50) / 10 * 100;
                            }
                        }
                    }
                    soundPlayer.play(59, false);
                    String message = "Gold +" + spawnTable[itemId - 1];
                    dialogBox.start(message, messageFont.stringWidth(message) + 90, 131078);
                }
                // Each rewarded ad adds 60 ticks per tier to the cooldown, capped at 450. At 30
                // ticks per second, as drawMainScreen shows it, the cap is 15 seconds.
                aiTicks += cursor * 2 * 30;
                if (aiTicks >= 450) {
                    aiTicks = 450;
                }
                shakeTimer = aiTicks;
                stage = 42;
                break;
            }
            case 42: {
                dialogBox.updateState();
                // The stage waits until the dialog sets flag 0x1000000 before granting the item.
                if ((dialogBox.m_state & 0x1000000) == 0) break;
                stage = 60;
                break;
            }
            case 70: {
                // At most five level records are read per purchase.
                for (int i = 0; i < 5; ++i) {
                    short[] row = GameConfig.readRecord(gameState.characterId, gameState.level + 1);
                    if (row == null) {
                        stage = 0;
                        break;
                    }
                    if (gameState.level >= costLimit) {
                        stage = 75;
                        String message = GameConfig.hints[3];
                        dialogBox.start(message, messageFont.stringWidth(message) + 90, 131078);
                        break;
                    }
                    gameState.experience = row[0] * 10;
                    updateTimer(0);
                }
                String message = GameConfig.hints[4];
                dialogBox.start(message, messageFont.stringWidth(message) + 90, 131078);
                stage = 75;
                break;
            }
            case 75: {
                dialogBox.updateState();
                if ((dialogBox.m_state & 0x1000000) == 0) break;
                stage = 76;
                break;
            }
            case 76: {
                // The page and scroll position are restored after loadLevel, so the list stays
                // where it was after a purchase.
                int cursor = offsetX;
                int i2 = scrollY;
                loadLevel(lives2);
                offsetX = cursor;
                scrollY = i2;
                stage = 0;
                break;
            }
            // Both stages pass through one frame before the screen is left in stage 100.
            case 45:
            case 80: {
                stage = 100;
                break;
            }
            case 100: {
                switchMode(1);
                zoom = 1.0f;
                intensity = 1.0f;
                setMenuVisible(false);
                finished = true;
                // This is the only path that returns true.
                return true;
            }
            case 60: {
                // This is the default next stage. Item 203 redirects to the level-up stage
                // instead.
                stage = 76;
                int cursor = boardStates[lives2][lives];
                if (cursor >= 1 && cursor <= 4) {
                    wallet.addGold(spawnTable[cursor - 1]);
                    getScore();
                    break;
                }
                if (cursor == 301 || cursor == 302) {
                    wallet.addItem(210, 1);
                    if (cursor == 301) {
                        setBit(213);
                        setBit(214);
                        setBit(215);
                        setBit(218);
                        setBit(219);
                        break;
                    }
                    setBit(212);
                    setBit(216);
                    setBit(217);
                    break;
                }
                if (cursor == 201) {
                    byte extra = gameState.equippedCount;
                    // Owned plus equipped count is capped at 999. At 950, only 49 are added.
                    int count = wallet.getCount(201) + extra;
                    if (count >= 999) break;
                    int amount = count + 99 > 999 ? 999 - count : 99;
                    wallet.addItem(201, amount);
                    break;
                }
                if (cursor == 202) {
                    wallet.addItem(202, 5);
                    break;
                }
                if (cursor == 203) {
                    stage = 70;
                    break;
                }
                if (cursor == 204 || cursor == 205) break;
                if (cursor == 206) {
                    wallet.addItem(206, 20);
                    Unit leader = gameState.leader;
                    leader.hp = leader.maxHp;
                    leader.flags |= 0x20;
                    break;
                }
                if (cursor == 207) {
                    wallet.addItem(211, 1);
                    break;
                }
                if (cursor != 208) break;
                costLimit = 100;
                break;
            }
            case 50: {
                stage = 80;
                break;
            }
        }
        return false;
    }

    /**
     * Builds the item list for one category and returns how many entries are shown. candidateCount
     * keeps the number of records read, including entries that were skipped.
     */
    public final int buildItemList(int categoryOffset) {
        int i;
        int[][] cycles = new int[99][3];
        int arr = 0;
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        // Owned entries are counted per category. The flag bits are tested in the same priority
        // order as the limit check below.
        for (i = 0; i < gameState.tableSize; ++i) {
            if ((gameState.table[i][1] & 1) != 0) {
                ++arr;
                continue;
            }
            if ((gameState.table[i][1] & 8) != 0) {
                ++n3;
                continue;
            }
            if ((gameState.table[i][1] & 2) != 0) {
                ++n;
                continue;
            }
            if ((gameState.table[i][1] & 0x20) == 0) continue;
            ++n2;
        }
        byte[] data = gameData.bytes;
        i = 0;
        if (data != null && cycles != null) {
            // The start offset of the record list is read from a table of shorts at
            // categoryOffset*2.
            int index = InputState.unsigned(InputState.readShort(categoryOffset << 1, data));
            boolean cont = true;
            while (cont) {
                // Each record is 11 bytes: marker 1, an int id, an int value and a type byte.
                // Short.MAX_VALUE ends the list. The list must not exceed 99 records.
                short marker = InputState.readShort(index, data);
                if (marker != 1) {
                    if (marker != Short.MAX_VALUE) {
                        // an unknown record marker discards the whole list
                        i = 0;
                        break;
                    }
                    cont = false;
                    continue;
                }
                cycles[i][0] = InputState.readInt(index + 2, data);
                cycles[i][1] = InputState.readInt(index + 6, data);
                cycles[i][2] = data[index + 10];
                ++i;
                index += 11;
            }
        }
        candidateCount = i;
        int n6 = 0;
        for (i = 0; i < candidateCount; ++i) {
            itemIds[n6] = cycles[i][0];
            // Type 2 takes its count from the record and is flagged 4. Type 1 gets count 1 and
            // flag 2. Any other type is priced from itemTable.
            if (cycles[i][2] != 2) {
                if (cycles[i][2] != 1) {
                    itemCounts2[n6] = GameConfig.itemTable[itemIds[n6]][2];
                    itemFlags[n6] = 0;
                    for (int j = 0; j < gameState.tableSize; ++j) {
                        if (itemIds[n6] != gameState.table[j][0]) continue;
                        itemFlags[n6] = 1;
                        break;
                    }
                    // A category that already holds 10 or more entries is marked with flag 1, the
                    // same as an owned item.
                    if ((GameConfig.itemTable[itemIds[n6]][0] & 1) != 0 ? arr >= 10 : ((GameConfig.itemTable[itemIds[n6]][0] & 8) != 0 ? n3 >= 10 : ((GameConfig.itemTable[itemIds[n6]][0] & 2) != 0 ? n >= 10 : (GameConfig.itemTable[itemIds[n6]][0] & 0x20) != 0 && n2 >= 10))) {
                        itemFlags[n6] = itemFlags[n6] | 1;
                    }
                    // Flag 8 marks an entry priced above the current score. It is still listed.
                    if (getScore() < itemCounts2[n6]) {
                        itemFlags[n6] = itemFlags[n6] | 8;
                    }
                    // entries of a full category are not listed
                    if ((itemFlags[n6] & 1) != 0) {
                        // A skipped entry does not advance n6, so the next entry overwrites its
                        // slot.
                        continue;
                    }
                } else {
                    itemCounts2[n6] = 1;
                    itemFlags[n6] = 2;
                }
            } else {
                itemCounts2[n6] = cycles[i][1];
                itemFlags[n6] = 4;
            }
            ++n6;
        }
        return n6;
    }

    public final void setupTouchRegions() {
        loaded = false;
        ButtonSpec btnSpec = new ButtonSpec();
        InputState input = keyState;
        input.clearButtons();
        btnSpec.reset();
        // The full-screen region with key 16 is added first. The back button, key 10, is a 60×80
        // box near the top-right corner.
        btnSpec.flags = -2146435072;
        btnSpec.id = 16;
        btnSpec.x = Canvas.width / 2;
        btnSpec.y = Canvas.height / 2;
        btnSpec.width = Canvas.width;
        btnSpec.height = Canvas.height;
        input.addButton(btnSpec);
        btnSpec.flags = -2146435072;
        btnSpec.id = 10;
        btnSpec.x = Canvas.width - 39;
        btnSpec.y = 25;
        btnSpec.width = 60;
        btnSpec.height = 80;
        input.addButton(btnSpec);
    }

    public final void drawMainScreen() {
        // Nothing is drawn once the screen is being left.
        if (stage == 100) return;
        canvas.drawImage(SpriteCache.loadSprite(336, true), 0, 0);
        int offsetY = Canvas.height - 64;
        drawGoldIcon(50, offsetY + 25);
        offsetY += 28;
        drawGoldLabel(143, offsetY);
        drawNumberCentered(140, offsetY, getScore(), 9, 2);
        int[] digitSprites = {217, 219, 215};
        for (int i = 0; i < 3; ++i) {
            int spriteOffset;
            if (lives2 == i) {
                canvas.setScale(zoom, zoom);
                spriteOffset = 1;
            } else {
                spriteOffset = 0;
            }
            // The selected tab uses the next sprite frame and the zoom scale. Setting effect to 0
            // clears that scale before the next draw.
            canvas.drawImage(SpriteCache.loadSprite(digitSprites[i] + 2048 + spriteOffset, true), i * 80 + 223, 34);
            canvas.flags = 0;
        }
        // One extra page is drawn so that a page partly scrolled into view also appears.
        int n = pageCount + 1;
        // Pages are laid out 480 pixels apart here. A negative scrollY gives a negative offset,
        // which shifts the items right during overscroll.
        int pageIndex = scrollY / 480;
        int scrollOffset = scrollY % 480;
        int[] n5 = {0, 0, 0};
        // With only one or two items, the columns are shifted so that they sit nearer the centre.
        if (itemTotal == 2) {
            n5[0] = 57;
            n5[1] = 100;
        } else if (itemTotal == 1) {
            n5[0] = 100;
        }
        int yOffset = 0;
        for (int row = 0; row < n; ++row) {
            boolean done = false;
            for (int image = 0; image < 3; ++image) {
                int index = (row + pageIndex) * 3 + image;
                if (index >= itemTotal) {
                    done = true;
                    break;
                }
                Image sprite = SpriteCache.loadSprite(colorTable[index] + 256, true);
                if (frameIndices[index] == 1) {
                    canvas.setColor(0xFF, '\u0078', '\u0078', '\u0078');
                } else if (bonusScore - 3 == image) {
                    canvas.setScale(intensity, intensity);
                }
                int x = image * 158 + (yOffset - scrollOffset + 16 + n5[image]);
                canvas.drawImage(sprite, x, 95);
                x += 90;
                int n9 = (int) alphaValues[index];
                if (n9 > 0) {
                    String price = "Gold " + n9;
                    backImage.drawString(price, x - backImage.stringWidth(price) + 20, 226, 0xFF0000, 0xFFFFFF);
                } else {
                    if (shakeTimer > 0) {
                        // For example, shakeTimer 45 shows "Wait 2 sec". The value is rounded up
                        // to whole seconds.
                        String elapsed = " Wait " + (shakeTimer / 30 + 1) + " sec";
                        backImage.drawString(elapsed, x - backImage.stringWidth(elapsed), 106, 65280, 0xFFFFFF);
                    }
                    x -= 25;
                    switch (Settings.language) {
                        case 0: {
                            backImage.drawString("Free(After ads)", x - backImage.stringWidth("Free(After ads)") / 2, 226, 0xFF0000, 0xFFFFFF);
                            break;
                        }
                        case 1: {
                            backImage.drawString("\u514d\u8cbb(After ads)", x - backImage.stringWidth("\u514d\u8cbb(After ads)") / 2, 226, 0xFF0000, 0xFFFFFF);
                            break;
                        }
                        case 2: {
                            backImage.drawString("\u514d\u8cbb(After ads)", x - backImage.stringWidth("\u514d\u8cbb(After ads)") / 2, 226, 0xFF0000, 0xFFFFFF);
                            break;
                        }
                        case 4: {
                            backImage.drawString("\u7121\u6599(After ads)", x - backImage.stringWidth("\u7121\u6599(After ads)") / 2, 226, 0xFF0000, 0xFFFFFF);
                            break;
                        }
                        default: {
                            backImage.drawString("Free(After ads)", x - backImage.stringWidth("Free(After ads)") / 2, 226, 0xFF0000, 0xFFFFFF);
                        }
                    }
                }
                canvas.flags = 0;
            }
            if (done) break;
            yOffset += 480;
        }
        // The page dots are 8 pixels apart and centred. For example, with width 480 and 4 pages,
        // they start at x 232.
        int n10 = (Canvas.width - pageCount * 8) / 2 + 8;
        Image sprite = SpriteCache.loadSprite(2270, true);
        Image sprite2 = SpriteCache.loadSprite(2271, true);
        if (pageCount > 1) {
            for (int i = 0; i < pageCount; ++i) {
                if (offsetX == i) {
                    canvas.drawImage(sprite2, i * 8 + n10, 292);
                    continue;
                }
                canvas.drawImage(sprite, i * 8 + n10, 292);
            }
        }
        sprite = SpriteCache.loadSprite(61, true);
        if (bonusScore == 9) {
            canvas.setScale(intensity, intensity);
        }
        canvas.drawImage(sprite, Canvas.width - 45 - 20, Canvas.height - 40);
        canvas.flags = 0;
        dialogBox.render();
    }
}
