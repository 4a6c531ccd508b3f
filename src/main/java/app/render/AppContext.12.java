package app.render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;

import com.wagame.SpExSangoSPLite.SpExSangoSP;
import core.ButtonSpec;
import core.Font;
import core.InputState;
import core.SoundPlayer;
import net.TextureBank;
import util.MessageTimer;

/**
 * Renderer that also holds the shared game and menu state. The static fields are shared by every
 * instance; the two update methods below each advance one step per call.
 */
public final class AppContext implements GLSurfaceView.Renderer {
	public static SoundPlayer soundPlayer = new SoundPlayer();
	public static InputState keyState = new InputState();
	public static ScriptPlayer animator;
	public static Playfield musicPlayer;
	public static int[] stateCounters;
	public static int nextState;
	public static byte[] bitFlags;
	public static int[] scores;
	public static DialogBox dialogBox;
	public static GameStateData gameState;
	public static int currentAnim;
	public int actionIndex;
	public int player;
	public int[] candidateIndexes;
	public int[] itemIds;
	public int[] itemCounts2;
	public int[] itemFlags;
	public int candidateCount;
	public int[] colorTable1;
	public int[] frameIndices;
	public float[] colorTable2;
	public TextureBank textureBank;
	public Font camera;
	public Font backImage;
	public SpExSangoSP sdk;
	public int minThinkInterval;
	public int myDeltaTime;
	public int floatCnt;
	public int renderCnt = 1;
	public boolean interruptCalled = false;
	public boolean hapticEnable = false;
	public final int FPS_TIMES;
	public ColorFilter[] filt;
	public EventHandler handler;
	public String statusText;
	public byte flag;
	public int scrollX;
	public boolean scrolling;
	public int scrollY;
	public float[] vertices;
	public int viewWidth;
	public int viewHeight;
	public int offsetX;
	public int offsetY;
	public int screenWidth;
	public int screenHeight;
	public int frameCount;
	public boolean surfaceReady;
	public boolean textureReady;
	public float scale;
	public int[] textureIds;
	public int textureCount;
	public final int[][] spriteRects;
	public final int[][] spriteOffsets;
	public int[] animFrames;
	public final int[][] tileMap;
	public float[][] colorMatrix;
	public boolean fading;
	public final int[] fadeColor;
	public int fadeTimer;
	public boolean shaking;
	public int shakeX;
	public int shakeY;
	public boolean soundOn;
	public boolean vibrationOn;
	public boolean autoSave;
	public boolean quickExit;
	public boolean showFps;
	public boolean loaded;
	public boolean buttonsVisible;
	public boolean cancelled;
	public boolean showHelp;
	public final int[] keyCounts;
	public int lastKey;
	public int touchCount;
	public int mainState;
	public int resultState;
	public int saveMenuState;
	public int returnState;
	public boolean saveMode;
	public int menuCursor;
	public int slideOffset;
	public int[] menuCursors;
	public int[] menuOffsets;
	public int[] slotStatus;
	public GameStateData[] saveSlots;
	public boolean paused;
	public boolean resumed;
	public final int[] touchPoints;
	public int dialogId;
	public int dialogTimer;
	public int dialogResult;
	public boolean canSkip;
	public int messageTimer;
	public int messageId;
	public boolean messageVisible;
	public float cursorPulse;
	public int previewDelay;
	public int listMode;
	public int[] listCursor;
	public int[] listPage;
	public int[] listSize;
	public int confirmChoice;
	public int pageSize;
	public int stateTimer;

	// Save/load slot menu, driven one step per frame by saveMenuState.
	public final void updateSaveMenu() {
		// Without a live game state there is nothing to load into, so the menu does not advance.
		if (AppContext.gameState == null) {
			return;
		}
		int menuState = this.saveMenuState;
		if (menuState == 0) {
			// State 0 gives every slot a fresh, empty GameStateData before the slot status is read
			// in state 11.
			int i = 0;
			while (true) {
				GameStateData[] slots = this.saveSlots;
				if (i >= slots.length) {
					break;
				}
				slots[i] = null;
				slots[i] = new GameStateData();
				i++;
			}
			slideOffset = 0;
			menuCursor = 0;
			this.saveMenuState = 10;
			return;
		}
		if (menuState != 30) {
			if (menuState != 40) {
				if (menuState != 60) {
					if (menuState != 80) {
						if (menuState == 100) {
							stateTimer = 0;
							if (saveMode) {
								musicPlayer.play(13);
								nextState = 30;
								resetView();
							} else if (confirmChoice == 0 && slotStatus[0] != 0) {
								resetView();
								// Load the first slot into the live game state.
								GameStateData slot = this.saveSlots[0];
								GameStateData state = AppContext.gameState;
								// The leader is not taken from the slot; it is left null here.
								state.leader = null;
								state.scenario = slot.scenario;
								state.chapter = slot.chapter;
								state.gold = slot.gold;
								state.food = slot.food;
								state.soldiers = slot.soldiers;
								state.morale = slot.morale;
								state.level = slot.level;
								state.hp = slot.hp;
								state.maxHp = slot.maxHp;
								state.attack = slot.attack;
								state.defense = slot.defense;
								state.speed = slot.speed;
								state.luck = slot.luck;
								state.turnCount = slot.turnCount;
								state.cityId = slot.cityId;
								state.posX = slot.posX;
								state.posY = slot.posY;
								state.killCount = slot.killCount;
								state.playTime = slot.playTime;
								state.damageCount = slot.damageCount;
								state.difficulty = slot.difficulty;
								state.bgmVolume = slot.bgmVolume;
								state.seVolume = slot.seVolume;
								state.rank = slot.rank;
								state.experience = slot.experience;
								state.remainingTime = slot.remainingTime;
								state.winCount = slot.winCount;
								state.loseCount = slot.loseCount;
								state.escapeCount = slot.escapeCount;
								state.bestScore = slot.bestScore;
								state.totalKills = slot.totalKills;
								state.totalDamage = slot.totalDamage;
								state.clearCount = slot.clearCount;
								state.trophyCount = slot.trophyCount;
								// The copy sizes are fixed: 99 items of 4 values and 8 equipment
								// and skill entries. Slot and live arrays must be at least that
								// large.
								for (int i = 0; i < 99; i++) {
									for (int j = 0; j < 4; j++) {
										AppContext.gameState.items[i][j] = slot.items[i][j];
									}
								}
								GameStateData state1 = AppContext.gameState;
								state1.itemCount = slot.itemCount;
								state1.equipCount = slot.equipCount;
								state1.skillCount = slot.skillCount;
								for (int i = 0; i < 8; i++) {
									GameStateData state2 = AppContext.gameState;
									state2.equipIds[i] = slot.equipIds[i];
									state2.skillIds[i] = slot.skillIds[i];
								}
								for (int i = 0; i < 8; i++) {
									GameStateData state2 = AppContext.gameState;
									state2.equipLevels[i] = slot.equipLevels[i];
									state2.skillLevels[i] = slot.skillLevels[i];
								}
								GameStateData state2 = AppContext.gameState;
								state2.itemCursor = slot.itemCursor;
								state2.itemPage = slot.itemPage;
								state2.equipCursor = slot.equipCursor;
								state2.skillCursor = slot.skillCursor;
								state2.maxCombo = slot.maxCombo;
								int i = 0;
								while (true) {
									// Story flags are bounded by the live array's length, so the
									// slot array must be at least as long.
									byte[] storyFlags = AppContext.gameState.storyFlags;
									if (i >= storyFlags.length) {
										break;
									}
									storyFlags[i] = slot.storyFlags[i];
									i++;
								}
								// Event flags are bounded by bitFlags.length, not by either
								// eventFlags array; both must hold at least that many entries.
								for (int j = 0; j < bitFlags.length; j++) {
									AppContext.gameState.eventFlags[j] = slot.eventFlags[j];
								}
								currentAnim = slot.scenario;
								musicPlayer.play(13);
								nextState = 30;
							} else if (this.returnState == 10) {
								resetGlobals();
								clearScene();
								changeMode(1, true);
								nextState = this.returnState;
							} else {
								soundPlayer.play(11, false, false);
								nextState = this.returnState;
							}
							// Every path through state 100 releases the slots and clears their
							// status, so state 0 must run again before the slots are read.
							int i = 0;
							while (true) {
								GameStateData[] slots = this.saveSlots;
								if (i >= slots.length) {
									return;
								}
								slots[i] = null;
								slotStatus[i] = 0;
								i++;
							}
						}
						if (menuState != 10) {
							if (menuState != 11) {
								if (menuState != 50) {
									if (menuState != 51) {
										switch (menuState) {
											case 20:
												// The panel slides 2 per frame, so an offset of 12
												// takes six frames to reach 0.
												if ((slideOffset -= 2) <= 0) {
													slideOffset = 0;
													this.saveMenuState = 21;
												}
												break;
											case 21:
												this.saveMenuState = 22;
												break;
											case 22:
												{
													InputState input = keyState;
													if (input.isPressed(21)) {
														menuCursor = 0;
													}
													if (input.isPressed(22)) {
														menuCursor = 1;
													}
													// Back keys are checked before confirm keys, so
													// pressing both in one frame cancels.
													if (!input.isPressed(2) && !input.isPressed(10)) {
														if (!input.isPressed(1) && !input.isPressed(23) && !input.isPressed(8) && !input.isPressed(12)) {
															break;
														}
														// Cursor 0 continues: to the save path (30) when
														// saving and to the load path (50) when loading.
														// Cursor 1 skips to the exit (80).
														if (menuCursor == 0) {
															int[] cursors = this.menuCursors;
															cursors[2] = 0;
															cursors[1] = 0;
															cursors[0] = 0;
															int[] offsets = this.menuOffsets;
															offsets[2] = 0;
															offsets[1] = 0;
															offsets[0] = 0;
															if (saveMode) {
																this.saveMenuState = 30;
																break;
															}
															this.saveMenuState = 50;
															break;
														}
														this.saveMenuState = 80;
														break;
													}
													// Back/cancel leaves the menu.
													menuCursor = 1;
													cancelled = true;
													this.saveMenuState = 100;
													break;
												}
											default:
												break;
										}
									} else {
										saveGame(0);
										this.saveMenuState = 80;
									}
								} else if (slotStatus[0] == 0 && !saveMode) {
									MessageTimer.start(1500);
									this.saveMenuState = 60;
								} else if (saveMode) {
									this.saveMenuState = 51;
								} else {
									this.saveMenuState = 80;
								}
							} else {
								slotStatus[0] = checkSaveData();
								// With quickExit set, loading skips the dialog and goes straight
								// to the final step.
								if (!saveMode && quickExit) {
									this.saveMenuState = 100;
								} else {
									openConfirmDialog();
									int[] cursors = this.menuCursors;
									cursors[2] = 0;
									cursors[1] = 0;
									cursors[0] = 0;
									int[] offsets = this.menuOffsets;
									offsets[2] = 0;
									offsets[1] = 0;
									offsets[0] = 0;
									this.saveMenuState = 30;
								}
							}
						} else {
							this.saveMenuState = 11;
						}
					} else {
						this.saveMenuState = 100;
					}
				} else if (!MessageTimer.isActive()) {
					this.saveMenuState = 80;
				}
			} else if (isConfirmDone()) {
				if (confirmChoice == 0) {
					this.saveMenuState = 50;
				} else {
					this.saveMenuState = 80;
				}
			}
		} else {
			openConfirmDialog();
			confirmChoice = 0;
			if (saveMode) {
				// An empty slot is saved without asking; an occupied one first asks to overwrite
				// (state 40). In load mode with an empty slot the state does not change here.
				if (slotStatus[0] == 0) {
					this.saveMenuState = 50;
				} else {
					slideOffset = 12;
					this.saveMenuState = 40;
				}
			} else if (slotStatus[0] > 0) {
				slideOffset = 12;
				this.saveMenuState = 40;
				menuCursor = 0;
			}
		}
	}

	// Stage result screen; returns true once the screen has finished.
	public final boolean updateResultScreen() {
		int state0 = this.resultState;
		if (state0 != 0) {
			if (state0 != 5) {
				if (state0 != 10) {
					if (state0 != 20) {
						if (state0 != 45) {
							if (state0 != 80) {
								if (state0 == 100) {
									stateTimer = 0;
									// Returning to 0 lets the next call start the screen over.
									// Clearing pendingItemCount also drops any items not picked
									// up.
									this.resultState = 0;
									GameStateData state = AppContext.gameState;
									state.pendingItemCount = 0;
									state.maxCombo = 0;
									state.killCount = 0;
									dialogBox.finish();
									return true;
								}
								switch (state0) {
									case 30:
										{
											int[] counters = stateCounters;
											// counters[1] counts frames and counters[0] steps once
											// every 8 frames; stopping at 7 makes this phase last
											// 56 frames.
											if (++counters[1] >= 8) {
												counters[0]++;
												counters[1] = 0;
											}
											if (counters[0] >= 7) {
												counters[0] = 7;
												actionIndex = 30;
												this.resultState = 31;
											}
											break;
										}
									case 31:
										if (!isWaiting()) {
											InputState input = keyState;
											if (input.isPressed(54)) {
												soundPlayer.play(31, false);
												this.resultState = 32;
												break;
											}
											if (input.isPressed(10)) {
												// Items were obtained, so they are offered in the
												// list before the screen ends.
												if (AppContext.gameState.pendingItemCount > 0) {
													this.resultState = 40;
													refreshList();
													listMode = 3;
													break;
												}
												this.resultState = 80;
											}
										}
										break;
									case 32:
										dialogBox.updateState();
										// Bit 0x1000000 of the dialog flags marks the dialog as
										// closed.
										if ((dialogBox.m_state & 0x1000000) != 0) {
											this.resultState = 31;
											onDialogClosed();
										}
										break;
									default:
										switch (state0) {
											case 40:
												{
													// Build the list of items obtained in this stage.
													byte pendingCount = AppContext.gameState.pendingItemCount;
													// With no pending items left, the list phase ends
													// and the screen goes to 80.
													if (pendingCount > 0) {
														this.resultState = 41;
														stateCounters[0] = 0;
														int[] size = listSize;
														candidateCount = pendingCount;
														int i = 0;
														while (true) {
															GameStateData state = AppContext.gameState;
															if (i >= state.pendingItemCount) {
																break;
															}
															itemFlags[i] = 0;
															itemIds[i] = state.pendingItems[i];
															i++;
														}
														size[1] = candidateCount;
														int[] page = listPage;
														listCursor[1] = 0;
														page[1] = 0;
														int total = listSize[1];
														// A page shows at most 8 rows, fewer when the list
														// is shorter.
														if (total < 8) {
															pageSize = total;
														} else {
															pageSize = 8;
														}
														previewDelay = 15;
														// The preview index is column 1 of the item table
														// minus one.
														setPreviewItem(GameData.itemTable[itemIds[0]][1] - 1);
														listMode = 3;
														break;
													}
													this.resultState = 80;
													break;
												}
											case 41:
												{
													// Leaving with key 12 goes to 80 then 100, which
													// discards any items still pending.
													if (keyState.isPressed(12)) {
														soundPlayer.play(30, false);
														this.resultState = 80;
														break;
													}
													int i = 0;
													while (true) {
														int size = pageSize;
														// Row i maps to list index page * pageSize + i. The
														// loop stops at the last entry, so a short last page
														// ignores taps on empty rows.
														if (i >= size || listPage[1] * size + i > listSize[1] - 1) {
															break;
														}
														InputState input = keyState;
														// Keys 29 onward are the visible rows, one key per
														// row.
														if (!input.isPressed(i + 29)) {
															i++;
															continue;
														}
														soundPlayer.play(30, false);
														previewDelay = 15;
														int index = listPage[1] * pageSize + i;
														setPreviewItem(GameData.itemTable[itemIds[index]][1] - 1);
														int[] cursor = listCursor;
														if (cursor[1] != index) {
															cursor[1] = index;
														} else {
															// Second tap on the same entry picks it.
															cursorPulse = 1.0F;
															// listMode 3 marks the list of pending items. Any
															// other mode is the list of owned items to replace,
															// which goes to state 43.
															if (listMode == 3) {
																this.resultState = 42;
																confirmChoice = 0;
																buttonsVisible = false;
																ButtonSpec button = new ButtonSpec();
																input.clearButtons();
																button.reset();
																button.flags = -2146435072;
																button.id = 7;
																button.x = 231;
																button.y = 110;
																button.width = 100;
																button.height = 33;
																input.addButton(button);
																button.flags = -2146435072;
																button.id = 8;
																button.x = 231;
																button.y = 183;
																button.width = 100;
																button.height = 33;
																input.addButton(button);
															} else {
																this.resultState = 43;
																confirmChoice = 0;
																openConfirmDialog();
															}
														}
														break;
													}
													// Paging is only offered from 8 entries up. The
													// sound plays only when the page actually moves.
													if (listSize[1] < 8) {
														break;
													}
													InputState input = keyState;
													if (input.isPressed(52)) {
														if (listPage[1] > 0) {
															soundPlayer.play(30, false);
														}
														int[] page = listPage;
														if (--page[1] < 0) {
															page[1] = 0;
														}
													}
													if (input.isPressed(53)) {
														if (listPage[1] < (listSize[1] - 1) / pageSize) {
															soundPlayer.play(30, false);
														}
														int[] page = listPage;
														int next = ++page[1];
														int total = listSize[1];
														int size = pageSize;
														// The last page is (total - 1) / pageSize; for
														// example, 20 entries with 8 per page gives pages 0
														// to 2.
														if (next >= (total - 1) / size) {
															page[1] = (total - 1) / size;
														}
													}
													break;
												}
											case 42:
												if (isConfirmDone()) {
													// The list was built from pendingItems in order, so
													// the cursor is also the index into pendingItems.
													int i = listCursor[1];
													if (confirmChoice == 0) {
														int category = GameData.itemTable[itemIds[i]][0];
														int j = 0;
														int owned = 0;
														while (true) {
															GameStateData state = AppContext.gameState;
															if (j >= state.itemCount) {
																break;
															}
															// An owned item counts when its flags share any bit
															// with the new item's category.
															if ((state.items[j][1] & category) != 0) {
																owned++;
															}
															j++;
														}
														// Ten items of one kind is the limit.
														if ((owned >= 10 ? 1 : 0) == 1) {
															this.resultState = 45;
															actionIndex = 15;
															// The pending index is kept in counters[1] for state
															// 43 to use.
															stateCounters[1] = i;
															break;
														}
														addItem(itemIds[i]);
													}
													// The entry is removed whether it was taken or
													// declined, so declining discards it. The remaining
													// entries shift left.
													GameStateData state;
													byte pendingCount;
													while (true) {
														state = AppContext.gameState;
														pendingCount = state.pendingItemCount;
														if (i >= pendingCount - 1) {
															break;
														}
														int[] pending = state.pendingItems;
														int next = i + 1;
														pending[i] = pending[next];
														i = next;
													}
													state.pendingItemCount = (byte) (pendingCount - 1);
													this.resultState = 40;
													refreshList();
												}
												break;
											case 43:
												if (isConfirmDone()) {
													this.resultState = 40;
													refreshList();
													// Choice 1 keeps the pending item and returns to the
													// list to choose again. The state is set to 40
													// before the removal below, but state 40 only runs
													// next frame, so it sees the reduced count.
													if (confirmChoice != 1) {
														// Replace the chosen owned item with the pending one.
														int i = listCursor[1];
														int slotIndex = candidateIndexes[i];
														GameStateData state = AppContext.gameState;
														int[] item = state.items[slotIndex];
														int[] pending = state.pendingItems;
														int[] counters = stateCounters;
														int pendingIndex = counters[1];
														item[0] = pending[pendingIndex];
														item[1] = GameData.itemTable[pending[pendingIndex]][0];
														int j = counters[1];
														GameStateData state1;
														byte pendingCount;
														while (true) {
															state1 = AppContext.gameState;
															pendingCount = state1.pendingItemCount;
															if (j >= pendingCount - 1) {
																break;
															}
															int[] pending1 = state1.pendingItems;
															int next = j + 1;
															pending1[j] = pending1[next];
															j = next;
														}
														state1.pendingItemCount = (byte) (pendingCount - 1);
													}
												}
												break;
											default:
												break;
										}
										break;
								}
							} else {
								this.resultState = 100;
							}
						} else if (!isWaiting()) {
							// List the owned items of the same kind, to pick one to replace.
							this.resultState = 41;
							refreshList();
							int i = listCursor[1];
							// Only the low 8 bits of the category are matched. Items with any of
							// the bits 0x1300000 set are never offered for replacement.
							int category = GameData.itemTable[itemIds[i]][0] & 0xff;
							int[] size = listSize;
							candidateCount = 0;
							int j = 0;
							while (true) {
								GameStateData state = AppContext.gameState;
								if (j >= state.itemCount) {
									break;
								}
								int[] item = state.items[j];
								int flags = item[1];
								if ((category & flags) != 0 && (flags & 0x1300000) == 0) {
									// candidateIndexes keeps the owned slot for each list row;
									// state 43 writes through it.
									int[] indexes = candidateIndexes;
									int count = candidateCount;
									indexes[count] = j;
									itemFlags[count] = 0;
									itemIds[count] = item[0];
									itemCounts2[count] = item[3];
									candidateCount = count + 1;
								}
								j++;
							}
							size[1] = candidateCount;
							int[] page = listPage;
							listCursor[1] = 0;
							page[1] = 0;
							previewDelay = 15;
							setPreviewItem(GameData.itemTable[itemIds[0]][1] - 1);
							int total = listSize[1];
							if (total < 8) {
								pageSize = total;
							} else {
								pageSize = 8;
							}
							// If none of bits 1, 8 or 2 is set, listMode keeps its earlier value.
							if ((category & 1) != 0) {
								listMode = 0;
								return false;
							}
							if ((category & 8) != 0) {
								listMode = 1;
								return false;
							}
							if ((category & 2) != 0) {
								listMode = 2;
							}
							return false;
						}
					} else if (!isWaiting()) {
						// Work out the stage rewards and the rank.
						canSkip = false;
						showResultPanel(true);
						this.resultState = 30;
						int[] counters = stateCounters;
						counters[0] = 0;
						counters[1] = 0;
						counters[2] = 0;
						counters[8] = 0;
						counters[7] = 0;
						counters[6] = 0;
						counters[5] = 0;
						GameStateData state = AppContext.gameState;
						int kills = state.killCount;
						if (kills < 50) {
							counters[7] = 0;
							// Kills set the base: under 50 gives 0 experience and 2 gold each;
							// from 50, 1000 and 5 each; from 100, 2000 and 10 each; from 150, 3000
							// and 20 each.
							counters[8] = kills * 2 + 0;
						} else if (kills >= 150) {
							counters[7] = 3000;
							counters[8] = kills * 20 + 0;
						} else if (kills >= 100) {
							counters[7] = 2000;
							counters[8] = kills * 10 + 0;
						} else if (kills >= 50) {
							counters[7] = 1000;
							counters[8] = kills * 5 + 0;
						}
						int combo = state.maxCombo;
						if (combo >= 40) {
							counters[7] += 5000;
							counters[8] += 2000;
						} else if (combo >= 30) {
							counters[7] += 3000;
							counters[8] += 1000;
						} else if (combo >= 20) {
							counters[7] += 2000;
							counters[8] += 500;
						} else if (combo >= 10) {
							counters[7] += 1000;
							counters[8] += 100;
						}
						// The time bonus applies only when no damage was taken. Each retry takes
						// 200 from the experience part only. For example, with timeBonus 10, 30
						// time left and 1 retry, money gains 300 and experience gains 100. Enough
						// retries make the experience part negative.
						if (state.damageCount == 0) {
							int bonus = GameData.timeBonus * state.remainingTime;
							counters[5] = bonus;
							int moneyBonus = counters[6] = bonus + 0;
							int expBonus = counters[5] = bonus - state.retryCount * 200;
							counters[7] += expBonus;
							counters[8] += moneyBonus;
						}
						// counters[7] is the experience gained and counters[8] the money gained.
						// For example, 120 kills, combo 25, no damage and the figures above give
						// 4100 experience and 2000 money.
						state.experience += counters[7];
						addMoney(counters[8]);
						int[] counters1 = stateCounters;
						counters1[2] = 0;
						GameStateData state1 = AppContext.gameState;
						int kills1 = state1.killCount;
						// Rank 3 needs all three top marks (150 kills, combo 40, no damage). Rank
						// 2 needs any two of 100 kills, combo 30 and no damage. Rank 1 needs any
						// one of 50 kills, combo 20 and no damage. Otherwise the rank stays 0.
						if (kills1 >= 150 && state1.maxCombo >= 40 && state1.damageCount == 0) {
							counters1[2] = 3;
						} else {
							if (kills1 >= 100 || state1.maxCombo >= 30 || state1.damageCount == 0) {
								int met;
								if (kills1 >= 100) {
									met = 1;
								} else {
									met = 0;
								}
								if (state1.maxCombo >= 30) {
									met++;
								}
								if ((state1.damageCount == 0 ? met + 1 : met) >= 2) {
									counters1[2] = 2;
									return false;
								}
							}
							if (kills1 >= 50 || state1.maxCombo >= 20 || state1.damageCount == 0) {
								counters1[2] = 1;
							}
						}
					}
				} else if (!isWaiting()) {
					actionIndex = 30;
					this.resultState = 20;
				}
			} else {
				buttonsVisible = false;
				// The animation runs each frame until bit 0 of the sprite status marks it as
				// finished.
				Sprite sprite = AppContext.gameState.leader.sprite;
				ScriptPlayer.execute(sprite, null);
				if ((AppContext.gameState.leader.sprite.status & 1) != 0) {
					actionIndex = 2;
					this.resultState = 10;
				}
			}
		} else {
			buttonsVisible = false;
			Unit leader = AppContext.gameState.leader;
			Sprite sprite = leader.sprite;
			// The action is 36 or 37, chosen by the low bit of the leader's direction.
			sprite.action = (leader.direction & 1) + 36;
			ScriptPlayer.execute(sprite, null);
			this.resultState = 5;
		}
		return false;
	}
}
