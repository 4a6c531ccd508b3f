package render;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;

import com.wagame.SpExSangoSPLite.SpExSangoSP;

import core.Canvas;
import core.Font;
import core.Image;
import core.SoundPlayer;

public final class AppContext implements GLSurfaceView.Renderer {
	public static Context context;

	public static SoundPlayer soundPlayer = new SoundPlayer();

	public static core.Canvas canvas = new core.Canvas();

	public static SpriteCache imageBank;

	public static TileMap camera;

	// Rectangular areas an object has to stay inside while moving
	public static int blockerCount;
	public static int[] blockLeft;
	public static int[] scores;
	public static int[] blockRight;
	public static int[] blockBottom;

	public static int objectCount;
	public static ObjectData[] objects;

	public int barState;

	public int[] bonusValues;

	public Font camera2;

	public SpExSangoSP sdk;

	public int state = 1;

	public boolean paused2 = false;

	public boolean dirty2 = false;

	public boolean dirty3;

	public int quality;

	public int cursorX3;

	public float[] matrix;

	public final int[] palette;

	public int selectedIndex2;

	public final int[] colorTable;

	public int startY;

	public int cursorY2;

	public int lives;

	public boolean canScroll;

	public int combo;

	public int shakeTimer;

	public int activeSprite;

	public int energy;

	public int actionParam;

	public int[] scratchInts;

	public int anchorX;

	public float fadeAlpha;

	public int pendingAction;

	public final void drawDialog(String dialogMessage) {
		// Frame width in 18-pixel tiles
		int tiles = camera2.stringWidth(dialogMessage) / 18 + 2 + 5;
		int dialogX = (Canvas.width - tiles * 18) / 2;
		// 162 is the 9-tile frame height, so the frame is centered vertically.
		int dialogY = (Canvas.height - 162) / 2;
		DialogBox.drawFrameTiles(dialogX, dialogY, tiles, 9, 0, 16);
		Font font = camera2;
		font.drawString(dialogMessage, (Canvas.width - font.stringWidth(dialogMessage)) / 2, dialogY + 18, 16777215, 0);

		int buttonX = (Canvas.width - 204) / 2;
		int buttonY = dialogY + 110;

		// Draw "Yes" slot
		Image yesImg = imageBank.loadSprite(364, true);
		// The selected slot is scaled by fadeAlpha about a pivot 15 pixels in, and the other is
		// tinted grey. drawMode is reset after each draw.
		if (pendingAction == 0) {
			canvas.setScale(fadeAlpha, fadeAlpha, buttonX + 15, buttonY + 15);
			canvas.drawImage(yesImg, buttonX, buttonY);
			canvas.flags = 0;
		} else {
			canvas.setColor(255, 150, 150, 150);
			canvas.drawImage(yesImg, buttonX, buttonY);
			canvas.flags = 0;
		}

		// Draw "No" slot
		Image noImg = imageBank.loadSprite(366, true);
		if (pendingAction == 1) {
			// The "No" slot sits 165 pixels right of and 2 pixels below "Yes".
			buttonX += 165;
			buttonY += 2;
			canvas.setScale(fadeAlpha, fadeAlpha, buttonX + 15, buttonY + 15);
			canvas.drawImage(noImg, buttonX, buttonY);
			canvas.flags = 0;
		} else {
			canvas.setColor(255, 150, 150, 150);
			buttonX += 165;
			buttonY += 2;
			canvas.drawImage(noImg, buttonX, buttonY);
			canvas.flags = 0;
		}
	}

	public final void showAlert(String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setNeutralButton("確定", new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Sounds stop before switching to screen 3 and finishing the sdk.
						// Cancelling returns to screen 2 instead.
						AppContext.soundPlayer.stopAll();
						AppContext.this.setScreen(3);
						AppContext.this.sdk.finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						AppContext.this.setScreen(2);
					}
				})
				.show();
	}

	public final void moveObject(ObjectData struct, int directionX, int directionZ) {
		boolean moveY = true;
		int targetX;
		int targetY;
		// With this flag set, checks use baseY instead of the moved y, and the object test spans
		// the sprite height above targetY.
		if ((struct.moveFlags & 0x10000000) != 0) {
			moveY = false;
			targetY = struct.baseY;
		} else {
			targetY = struct.y + directionZ;
		}
		targetX = struct.x + directionX;
		// Flag 0x200 skips the areas, the map bounds and object collision entirely.
		if ((struct.statusFlags & 0x200) != 0) {
			struct.x = targetX;
			struct.y += directionZ;
			return;
		}
		if (blockerCount > 0) {
			int checkY = moveY ? struct.y : struct.baseY;
			boolean insideArea = false;
			// Only the first area holding the current position decides, and edges count as
			// outside. If no area holds the current position, insideArea stays false and the move
			// is refused.
			for (int i = 0; i < blockerCount; i++) {
				int left = blockLeft[i];
				int top = scores[i];
				int right = blockRight[i];
				int bottom = blockBottom[i];

				// Find the area holding the current position
				if (struct.x > left && checkY > top && struct.x < right && checkY < bottom) {
					if (targetX > left && targetX < right && targetY > top && targetY < bottom) {
						insideArea = true;
					} else {
						// The target has to lie inside some area
						for (int j = 0; j < blockerCount; j++) {
							if (targetX > blockLeft[j] && targetY > scores[j]
									&& targetX < blockRight[j] && targetY < blockBottom[j]) {
								insideArea = true;
								break;
							}
						}
					}
					break;
				}
			}

			if (!insideArea) {
				return;
			}
		}
		if ((struct.kindFlags & 0x100003) != 0) {
			TileMap map = camera;
			// Bounds are inclusive, so a target exactly on boundsMaxX is allowed.
			if (targetX < map.boundsMinX
					|| targetX > map.boundsMaxX
					|| targetY < map.boundsMinY
					|| targetY > map.boundsMaxY) {
				return;
			}

			for (int cidx = objectCount - 1; cidx >= 0; cidx--) {
				ObjectData object = objects[cidx];
				// Only objects with 0x100 set and 0x8000 clear can block the move.
				if ((object.kindFlags & 0x100) == 0
						|| (object.kindFlags & 0x8000) != 0) {
					continue;
				}

				if (moveY == false) {
					if (overlapsRect(struct.hitLeft + targetX, targetY - struct.sprite.height,
							struct.hitRight + targetX, targetY, object)) {
						return;
					}
				} else if (overlapsVertically(struct.rangeTop + targetY, struct.rangeBottom + targetY, object)
						&& overlapsRect(struct.hitLeft + targetX, struct.hitTop + targetY,
								struct.hitRight + targetX, struct.hitBottom + targetY, object)) {
					return;
				}
			}
		}

		// Large steps are checked one tile ahead only
		if (moveY == false) {
			if (directionX >= 16) {
				targetX = struct.x + 16;
			} else if (directionX <= -16) {
				targetX = struct.x - 16;
			}

			// The full directionX is applied even though only one tile ahead was probed. For
			// example, a step of 40 checks x+16 but moves 40. y changes by directionZ whether or
			// not x moves.
			if (maxLookup(targetX, targetY) == 0) {
				struct.x += directionX;
			}
			struct.y += directionZ;
			return;
		}

		if (directionX >= 16) {
			targetX = struct.x + 16;
		} else if (directionX <= -16) {
			targetX = struct.x - 16;
		}

		if (directionZ >= 16) {
			targetY = struct.y + 16;
		} else if (directionZ <= -16) {
			targetY = struct.y - 16;
		}

		if (maxLookup(targetX, targetY) <= 0
				&& maxLookup(targetX, targetY + struct.rangeTop) <= 0) {
			struct.x += directionX;
			struct.y += directionZ;
			return;
		}

		// Blocked horizontally: slide around the corner by half a tile
		if (directionZ != 0) {
			return;
		}

		int gridX = struct.x;
		int gridY = struct.y;
		if (directionX < 0) {
			if (maxLookup(gridX, gridY - 16 + struct.rangeTop) > 0) {
				if (maxLookup(gridX, gridY + 16) == 0) {
					struct.y += 8;
				}
			} else {
				gridY -= 8;
				if (maxLookup(gridX, gridY + struct.rangeTop) == 0) {
					struct.y -= 8;
				}
			}
		} else if (directionX > 0) {
			if (maxLookup(gridX, gridY + 16) > 0) {
				if (maxLookup(gridX, gridY - 16) == 0) {
					struct.y -= 8;
				}
			} else {
				gridY += 8;
				if (maxLookup(gridX, gridY) == 0) {
					struct.y += 8;
				}
			}
		}
	}
}
