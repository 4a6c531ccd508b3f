package render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import core.Canvas;
import core.Font;
import core.InputState;
import core.SoundPlayer;
import net.TextureBank;

/**
 * Renderer that also holds the menu fields. The static fields are shared by every instance.
 */
public final class AppContext implements GLSurfaceView.Renderer {
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public static InputState keyState = new InputState();
    public static Playfield musicPlayer;
    public static int nextState;
    public static int[] scores;
    public static DialogBox dialogBox;
    public static GameStateData gameState;
    public static int selectedEntry;
    public int actionIndex;
    public int[] candidateIndexes;
    public int[] itemIds;
    public int[] itemCounts2;
    public int[] itemFlags;
    public AdManager session;
    public TextureBank wallet;
    public Font primaryFont;
    public Font secondaryFont;
    public int hitTimer;
    public int[][] hitBoxes2;
    public int pageDelay;
    public int frameDelay = 1;
    public boolean paused = false;
    public boolean online = false;
    public final int maxSprites;
    public ColorFilter[] colorFilters;
    public Listener listener;
    public String title;
    public String dialogMessage;
    public float[] matrix;
    public int offsetX;
    public int baseDelay;
    public int fadeCount;
    public int anchorX;
    public int anchorY;
    public float fadeAlpha;
    public int[] itemX;
    public int score;
    public int[] itemSpawnX;
    public boolean canBack;
    public boolean continueEnabled;
    public boolean dirty;
    public final int[] animIndices;
    public final int[] velocityY;
    public Camera activeEffect;
    public final int[] cameraX;
    public int lastTime;
    public int elapsed;
    public byte[] packedData;
    public int lives;
    public int deaths;
    public int kills;
    public int bestScore;
    public boolean bonusReady;
    public boolean bonusLocked;
    public String statusText;
    public boolean blinking;
    public float dX;
    public int debugMode;
    public float dY;
    public int listY;
    public int menuState;
    public int afterState;
    public int scrollOffset;
    public int rowCount;
    public int cursorRow;
    public int visibleRows;
    public float scale;
    public int[] angles;
    public int[] cloudY;
    public int[] spawnTable;
    public int animStep;
    public int laneCount;
    public int laneOffset;
    public int currentRow;
    public int itemTotal;
    public int columns;
    public int hintTimer;
    public int selectedIndex;
    public int pendingAction;
    public int jumpC;
    public int bonusCounter;

    // Advances the menu state machine by one step.
    public final void updateGame() {
        // One call advances the menu by one frame. Each case either waits on a condition or sets
        // up fields and moves menuState on.
        switch (menuState) {
            case 0:
                musicPlayer.play(14);
                soundPlayer.play(2, true, false);
                menuState = 1;
                scrollOffset = 0;
                rowCount = 6;
                cursorRow = 0;
                visibleRows = 6;
                listY = 55;
                // angles, spawnTable and cloudY must each hold at least four entries.
                for (int i = 0; i < 4; i++) {
                    angles[i] = -120;
                    spawnTable[i] = 0;
                    cloudY[i] = 0;
                }
                setBit(GameData.entryTable[0][4]);
                break;

            case 1:
                // The menu waits until musicPlayer.update reports the transition as done. A set
                // continueEnabled flag sends it to the timed prompt in state 22 instead of the
                // main menu.
                if (musicPlayer.update()) {
                    if (continueEnabled) {
                        menuState = 22;
                        actionIndex = 15;
                    } else {
                        menuState = 10;
                    }
                }
                break;

            case 9:
                cursorRow = 0;
                scrollOffset = 0;
                rowCount = 5;
                visibleRows = 6;
                listY = 55;
                menuState = 10;
                break;

            case 10:
                pendingAction = 0;
                bonusCounter = 0;
                // Key 54 is checked before the arrow keys. When offline, listener message 14 shows
                // the dialog and the menu stays in state 10.
                if (keyState.isPressed(54)) {
                    if (!online) {
                        title = "Information";
                        dialogMessage = "No Internet Connection.";
                        listener.sendEmptyMessage(14);
                        break;
                    }
                    menuState = 25;
                    soundPlayer.play(31, false);
                    break;
                }
                if (handleArrowKeys()) {
                    // The cursor row plus the scroll offset gives the absolute menu row.
                    int selection = cursorRow + scrollOffset;
                    if (selection == 0) {
                        buildMainMenu();
                        initMenu(true);
                        menuState = 20;
                    } else if (selection == 1) {
                        buildMainMenu();
                        laneCount = 1;
                        selectedIndex = 0;
                        animStep = 20;
                        itemTotal = buildItemList(1);
                        laneOffset = 0;
                        currentRow = 0;
                        hintTimer = 15;
                        // The value in itemTable column 1 is passed to measureLabel minus one.
                        measureLabel(GameData.itemTable[itemIds[0]][1] - 1);
                        columns = 8;
                        refreshItemView();
                        jumpC = 72;
                        menuState = 35;
                    } else if (selection == 2) {
                        bonusCounter = 1;
                        menuState = 11;
                        afterState = 12;
                    } else if (selection == 3) {
                        resetState();
                        pendingAction = 0;
                        bonusCounter = 1;
                        menuState = 11;
                        afterState = 21;
                    } else if (selection == 4) {
                        int length = GameData.entryTable.length;
                        hitBoxes2 = null;
                        hitBoxes2 = new int[length][7];
                        cursorRow = 0;
                        rowCount = 0;
                        listY = 48;
                        // Each row keeps entry columns 0-4, copies entry column 5 into column 6,
                        // and uses column 5 as a 0/1 flag for the bit named by column 4. rowCount
                        // ends equal to the number of entries.
                        for (int entry = 0; entry < length; entry++) {
                            for (int column = 0; column < 5; column++) {
                                hitBoxes2[rowCount][column] = GameData.entryTable[entry][column];
                            }
                            int[] row = hitBoxes2[rowCount];
                            row[6] = GameData.entryTable[entry][5];
                            row[5] = 0;
                            if (isBitSet(row[4])) {
                                hitBoxes2[rowCount][5] = 1;
                            }
                            rowCount++;
                        }
                        // At most five rows are shown: 3 entries show 3 rows, 12 entries show 5.
                        if (rowCount < 5) {
                            visibleRows = rowCount;
                        } else {
                            visibleRows = 5;
                        }
                        menuState = 30;
                        addMenuButtons();
                    }
                }
                break;

            // State 11 lasts a single frame and then moves to whatever afterState the selection
            // chose.
            case 11:
                menuState = afterState;
                break;

            case 12:
                bonusCounter = 1;
                menuState = 13;
                break;

            case 13:
                if (!tickTimer()) {
                    updateVolume();
                    menuState = 14;
                }
                break;

            case 14:
                if (updateMenuState()) {
                    menuState = 10;
                    addResultButtons();
                }
                break;

            case 20:
                if (handleInput()) {
                    addResultButtons();
                    menuState = 9;
                }
                break;

            case 21:
                if (handleDpadInput()) {
                    // pendingAction 0 takes the accept path, which saves slot 0 and opens the
                    // timed prompt.
                    if (pendingAction == 0) {
                        menuState = 22;
                        actionIndex = 15;
                        saveSlot(0);
                    } else {
                        menuState = 10;
                    }
                    addResultButtons();
                }
                break;

            case 22: {
                // Any of these touches, or the timer running out, returns to the main menu.
                boolean yes = keyState.isPressed(12) || keyState.isTouched(23) || keyState.isTouched(1) || keyState.isTouched(23);

                if (yes) {
                    soundPlayer.play(31, false);
                }
                if (yes) {
                    menuState = 10;
                }
                if (!tickTimer()) {
                    menuState = 10;
                }
                break;
            }

            case 25:
                resetBoard();
                menuState = 40;
                break;

            case 30:
                if (keyState.isPressed(54)) {
                    soundPlayer.play(31, false);
                    menuState = 25;
                } else if (keyState.isPressed(16)) {
                    addResultButtons();
                    menuState = 9;
                    cursorRow = 4;
                    dirty = false;
                    soundPlayer.play(30, false);
                } else {
                    if (keyState.isRepeated(14)) {
                        // The cursor moves within the visible window first; the list only scrolls
                        // when the cursor is on the top or bottom row. scrollOffset stays within
                        // 0..rowCount - visibleRows, so with 8 rows and 5 visible its largest
                        // value is 3.
                        if (cursorRow == 0 && scrollOffset > 0) scrollOffset--;
                        if (--cursorRow < 0) cursorRow = 0;
                        if (scrollOffset > 0 && scrollOffset <= rowCount - visibleRows) soundPlayer.play(30, false);
                    }
                    if (keyState.isRepeated(15)) {
                        if (cursorRow == visibleRows - 1 && scrollOffset < rowCount - visibleRows) scrollOffset++;
                        if (++cursorRow >= visibleRows) cursorRow = visibleRows - 1;
                        if (rowCount >= 5 && scrollOffset < rowCount - visibleRows) soundPlayer.play(30, false);
                    }
                    // Only rows whose column 5 was set to 1 from the entry bit can be opened.
                    if (handleArrowKeys() && hitBoxes2[cursorRow + scrollOffset][5] == 1) {
                        resetState();
                        menuState = 70;
                    }
                }
                break;

            case 35: {
                // Item list: tab switching, slot selection and paging.
                boolean leave = false;
                // Sub-steps: 20 browse, 21 flag check, 30 confirm, 50 wait for timer, 60 dialog,
                // 70 second confirm.
                if (animStep == 20) {
                    if (keyState.isPressed(9)) {
                        soundPlayer.play(30, false);
                        selectedIndex = 2;
                        leave = true;
                    } else {
                        // Touch codes 7 and 8 switch between the two tabs, and code 9 leaves the
                        // list.
                        for (int tab = 0; tab < 2; tab++) {
                            if (keyState.isPressed(tab + 7)) {
                                soundPlayer.play(30, false);
                                selectedIndex = tab;
                                int count;
                                if (tab == 0) {
                                    count = buildItemList(laneCount);
                                } else {
                                    count = countVisible();
                                }
                                jumpC = 72;
                                itemTotal = count;
                                laneOffset = 0;
                                currentRow = 0;
                                // An empty tab leaves the tab loop before reading itemIds[0],
                                // since there is no first item, and columns keeps its old value.
                                if (count == 0) {
                                    break;
                                }
                                measureLabel(GameData.itemTable[itemIds[0]][1] - 1);
                                if (itemTotal < 8) {
                                    columns = itemTotal;
                                } else {
                                    columns = 8;
                                }
                            }
                        }

                        // Slot keys start at 29, one per column, and the loop stops at the last
                        // item on the current page. With 10 items, 8 columns and currentRow 1,
                        // only slots 0 and 1 respond, mapping to indexes 8 and 9.
                        for (int slot = 0; slot < columns && currentRow * columns + slot <= itemTotal - 1; slot++) {
                            if (keyState.isPressed(slot + 29)) {
                                soundPlayer.play(30, false);
                                hintTimer = 15;
                                int index = currentRow * columns + slot;
                                measureLabel(GameData.itemTable[itemIds[index]][1] - 1);
                                // The first press on an item only selects it; a second press on
                                // the already selected item acts on it.
                                if (laneOffset != index) {
                                    laneOffset = index;
                                    break;
                                }
                                // Items with bit 1 or bit 8 set go through the flag check in step
                                // 21; the rest go straight to confirmation.
                                if ((itemFlags[index] & 9) != 0) {
                                    animStep = 21;
                                    break;
                                }
                                animStep = 30;
                                resetState();
                                pendingAction = 0;
                            }
                        }

                        if (itemTotal >= 8) {
                            if (keyState.isPressed(52)) {
                                if (currentRow > 0) soundPlayer.play(30, false);
                                if (--currentRow < 0) currentRow = 0;
                            }
                            if (keyState.isPressed(53)) {
                                // The last page index is (itemTotal - 1) / columns, so 10 items in
                                // 8 columns give pages 0 and 1.
                                if (currentRow < (itemTotal - 1) / columns) {
                                    soundPlayer.play(30, false);
                                }
                                if (++currentRow >= (itemTotal - 1) / columns) {
                                    currentRow = (itemTotal - 1) / columns;
                                }
                            }
                        }
                    }
                } else if (animStep == 21) {
                    int flags = itemFlags[laneOffset];
                    if ((flags & 9) == 0) {
                        if ((flags & 4) == 0) {
                            animStep = 30;
                        }
                    } else if ((flags & 1) != 0) {
                        String text = GameData.labels[1];
                        // The dialog width is the measured text width plus 90.
                        dialogBox.start(text, (int) Canvas.textPaint.measureText(text) + 90, 6);
                        animStep = 60;
                    } else if ((flags & 8) != 0) {
                        String hint = GameData.hints[5];
                        animStep = 70;
                        resetState();
                    }
                } else if (animStep == 30) {
                    if (handleDpadInput()) {
                        animStep = 20;
                        refreshItemView();
                        if (pendingAction != 1) {
                            int index = laneOffset;
                            soundPlayer.play(59, false);
                            if (selectedIndex == 1) {
                                int slot = candidateIndexes[index];
                                GameStateData state = gameState;
                                byte count = state.statb;
                                int last = count - 1;
                                // With a count of zero or less there is no last row to move, so
                                // the slot itself is zeroed.
                                if (count <= 0) {
                                    state.statb = (byte) (count - 1);
                                    int[] row = state.table[slot];
                                    row[0] = 0;
                                    row[1] = 0;
                                    row[2] = 0;
                                } else {
                                    int[][] table = state.table;
                                    int[] row = table[slot];
                                    int[] lastRow = table[last];
                                    row[0] = lastRow[0];
                                    int kind = lastRow[1];
                                    row[1] = kind;
                                    row[2] = lastRow[2];
                                    if ((0x100000 & kind) != 0) {
                                        state.diffe = slot;
                                    } else if ((0x1000000 & kind) != 0) {
                                        for (int n = 0; n < 8; n++) {
                                            GameStateData current = gameState;
                                            if (current.limits[0] == current.table[slot][0]) {
                                                current.slots[0] = slot;
                                            }
                                        }
                                    } else if ((0x200000 & kind) != 0) {
                                        for (int n = 0; n < 8; n++) {
                                            GameStateData current = gameState;
                                            if (current.ranges[0] == current.table[slot][0]) {
                                                current.timers[0] = slot;
                                            }
                                        }
                                    } else if ((0x400000 & kind) != 0) {
                                        state.stath = slot;
                                    }
                                    gameState.statb--;
                                }

                                // The removed item's count from itemCounts2 is added back to the
                                // score.
                                addScore(itemCounts2[index]);
                                int visible = countVisible();
                                itemTotal = visible;
                                if (visible > 0) {
                                    // After removal the list may be shorter, so the selection is
                                    // clamped to the last item and the page is recomputed. With 8
                                    // visible items and laneOffset 8, the offset becomes 7 and
                                    // currentRow becomes 7 / 8 = 0.
                                    if (laneOffset > visible - 1) {
                                        laneOffset = visible - 1;
                                    }
                                    currentRow = laneOffset / columns;
                                    hintTimer = 15;
                                    measureLabel(GameData.itemTable[itemIds[laneOffset]][1] - 1);
                                }
                            } else if (addEntry(itemIds[index]) >= 0) {
                                // The wallet pays first; whatever it cannot cover comes off the score.
                                TextureBank bank = wallet;
                                int balance = bank.bonus;
                                int price = itemCounts2[index];
                                // The comparison is strict, so an exact match takes the split
                                // path. Balance 50 and price 50 empties the wallet and adds 0 to
                                // the score. Balance 30 and price 80 takes 30 from the wallet and
                                // 50 from the score.
                                if (balance > price) {
                                    bank.addGold(-price);
                                } else {
                                    if (balance > 0) {
                                        bank.addGold(-balance);
                                        price -= balance;
                                    }
                                    addScore(-price);
                                }
                                int count = buildItemList(laneCount);
                                itemTotal = count;
                                if (count > 0) {
                                    if (laneOffset > count - 1) {
                                        laneOffset = count - 1;
                                    }
                                    currentRow = laneOffset / columns;
                                    hintTimer = 15;
                                    measureLabel(GameData.itemTable[itemIds[laneOffset]][1] - 1);
                                }
                            }
                        }
                    }
                } else if (animStep == 50) {
                    if (isTimeUp()) {
                        animStep = 20;
                        refreshItemView();
                        buildItemList(laneCount);
                    }
                } else if (animStep == 60) {
                    DialogBox box = dialogBox;
                    // The dialog sets flag 0x1000000 when it is done; until then it is updated
                    // every frame.
                    if ((box.m_state & 0x1000000) != 0) {
                        box.finish();
                        animStep = 20;
                    } else {
                        box.updateState();
                    }
                } else if (animStep == 70 && handleDpadInput()) {
                    if (pendingAction == 1) {
                        animStep = 20;
                        refreshItemView();
                    } else {
                        resetBoard();
                        animStep = 50;
                    }
                }
                // Leaving is applied after the sub-step has run, so the main menu takes over on
                // the next frame.
                if (leave) {
                    menuState = 10;
                    addResultButtons();
                    pendingAction = 0;
                }
                break;
            }

            case 40:
                if (isTimeUp()) {
                    menuState = 10;
                    addResultButtons();
                    pendingAction = 0;
                }
                break;

            case 70:
                if (handleDpadInput()) {
                    if (pendingAction == 0) {
                        musicPlayer.play(13);
                        menuState = 80;
                        soundPlayer.play(32, false);
                    } else {
                        menuState = 30;
                        addMenuButtons();
                    }
                }
                break;

            case 80:
                if (musicPlayer.update()) {
                    AdManager manager = session;
                    // The rewarded thread starts only when the manager reports ready; the menu
                    // moves on to state 85 either way.
                    if (manager.ready) {
                        new RewardedShowThread(manager).start();
                    }
                    menuState = 85;
                }
                break;

            case 85:
                canBack = false;
                // The chosen row's column 0 becomes selectedEntry, and nextState is set to 30.
                selectedEntry = hitBoxes2[cursorRow + scrollOffset][0];
                nextState = 30;
                buildMainMenu();
                dialogBox.finish();
                break;

            case 100:
                canBack = false;
                dialogBox.finish();
                break;

            default:
                break;
        }
    }
}
