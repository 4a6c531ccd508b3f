package app.render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import core.Canvas;
import core.Image;
import core.InputState;
import core.Settings;
import net.TextureBank;

public final class AppContext implements GLSurfaceView.Renderer {

	public static int frameCounter = 0;
	public static Canvas canvas = new Canvas();
	public static SpriteCache imageBank;
	public TextureBank wallet;
	public ColorFilter[] colorFilters;
	public float[] matrix;
	public int sweepPosition;
	public int accelY;
	public int animIndex;
	public int activeSprite;
	public int blinkTimer;
	public int ammo2;
	public boolean animating3;
	public int bannerY;
	public int[] activeIndices;
	public int activeCount;
	public int pathLimit;
	public int barState;
	public int animFrame;
	public int fValue;
	public boolean activated;
	public int aiTicks;
	public int[] angles;
	public boolean animating;
	public static ObjectFactory gameState;
	public static int[] scores;
	// ── Per-frame rendering ───────────────────────────────────────────────────
	public final void animateStatusBar() {
		  if (!activated) {
			  return;
		  }
		  // Slide the bar in (state 0) or out (states 80 and 100)
		  int state = barState;
		  if (state != 0) {
			  if ((state == 80) || (state == 100)) {
				  // Slides 10 px per frame between -40 (hidden) and 0; from hidden, the slide-in
				  // takes 4 frames and buildMainMenu runs on each of them.
				  animFrame -= 10;
				  if (animFrame <= -40) {
					  animFrame = -40;
					  activated = false;
					  barState = 100;
				  }
			  }
		  } else {
			  if (animFrame < 0) {
				  buildMainMenu();
			  }
			  animFrame += 10;
			  if (animFrame >= 0) {
				  animFrame = 0;
				  barState = 20;
			  }
		  }
		  // State 100 means fully slid out, so nothing is drawn.
		  if (barState >= 100) {
			  return;
		  }
		  ObjectData playerObj = gameState.statK0;
		  int yOrig = animFrame;
		  if (playerObj == null) {
			  return;
		  }
		  int y = yOrig;
		  Image tmpImg = imageBank.loadSprite(4, true);
		  canvas.drawImage(tmpImg, 4, y);
		  tmpImg = imageBank.loadSprite(108, true);
		  canvas.drawImage(tmpImg, 20, y + 4);
		  int q = wallet.getCount(202);
		  if ((q += gameState.statG) > 0) {
			  drawNumber(24, y + 46, 12, 9, 4);
			  drawNumber(34, y + 46, q, 9, 0);
		  }
		  drawNumberCentered(138, y + 10, gameState.statCount, 9, 0);
		  if (!(Settings.language == 0) && !(Settings.language == 4)) {
			  imageBank.drawChrTinted(2, 12, 105, y + 6, 0);
			  drawNumberCentered(101, y + 7, gameState.statF, 0, 2);
		  } else {
			  imageBank.drawChrTinted(2, 12, 69, y + 10, 0);
			  drawNumberCentered(111, y + 9, gameState.statF, 8, 2);
		  }
		  if ((playerObj.attrg & 2) != 0) {
			  // (frameCounter & 2) >> 1 flips between 0 and 1 every two frames, alternating the
			  // two frames of each icon.
			  int i0 = (frameCounter & 2);
			  BinderHelper.dispatch(y, 61, imageBank, 2, (0 + (i0 >> 1)), 76, 0);
		  }
		  if ((playerObj.attrg & 256) != 0) {
			  int i0 = (frameCounter & 2);
			  BinderHelper.dispatch(y, 61, imageBank, 2, (2 + (i0 >> 1)), 97, 0);
		  }
		  if ((playerObj.attrg & 8) != 0) {
			  int i0 = (frameCounter & 2);
			  BinderHelper.dispatch(y, 61, imageBank, 2, (4 + (i0 >> 1)), 118, 0);
		  }
		  y += 34;
		  if ((playerObj.attre & 2) != 0) {
			  int tmpN = playerObj.attrB;
			  int barW = playerObj.attrC;
			  barW /= 100;
			  barW <<= 1;
			  barW += 54;
			  canvas.fillRect(68, (y - 10), barW, 6, 0xFFFFFF);
			  canvas.fillRect(69, (y - 10 + 1), (barW -= 2), 4, 0);
			  canvas.fillRect(69, (y - 10 + 1), ((tmpN + 1) * barW / ((playerObj.attrC) + 1)), 4, 0xFF0000);
		  } else {
			  y -= 2;
			  {
				  // Width is attrC/100*2 + 90, capped at 150; attrC 2500 gives 140, attrC 5000
				  // would give 190 and is capped.
				  int barW = playerObj.attrC;
				  barW /= 100;
				  barW <<= 1;
				  barW += 90;
				  if (barW >= 150) {
					  barW = 150;
				  }
				  // attrC must be non-zero here or the division throws; the red bar above and the
				  // second bar add 1 to both sides instead.
				  int filled = playerObj.attrB * barW / playerObj.attrC;
				  drawPanel(71, y + 3, barW);
				  canvas.fillRect(71, y + 3, filled, 3, (Canvas.rgb(255, 228, 0)));
				  canvas.fillRect(71, y + 6, filled, 5, (Canvas.rgb(253, 186, 0)));
				  tmpImg = imageBank.loadSprite(120, false);
				  canvas.drawImage(tmpImg, 68, (y + 0));
				  int t = (barW / 14) - 1;
				  tmpImg = imageBank.loadSprite(121, false);
				  int i0 = 0;
				  canvas.drawImage(tmpImg, 78, (y + 0));
				  // After this loop i0 is max(1, t), so the partial tile and end cap start right
				  // after the last whole tile; for barW 150, t is 9, tiles fill 78..203, a 10 px
				  // slice sits at 204 and the cap at 214.
				  for (i0 = 1; i0 < t; i0++) {
					  canvas.drawImage(tmpImg, ((i0 + 0) * 14 + 78), (y + 0));
				  }
				  int w = barW % 14;
				  if (w > 0) {
					  canvas.drawImageRegion(tmpImg, 0, 0, w, 14, ((i0 + 0) * 14 + 78), (y + 0));
				  }
				  tmpImg = imageBank.loadSprite(122, false);
				  canvas.drawImageRegion(tmpImg, 6, 0, 14, 14, ((i0 + 0) * 14 + 78) + w, (y + 0));
			  }
			  // x just past the right end of the second bar
			  int barEnd;
			  {
				  int barW = playerObj.attrG;
				  barW /= 100;
				  barW <<= 1;
				  barW += 90;
				  // Unlike the first bar, widths of 132 or more fall back to 90 rather than
				  // clamping; attrG 2000 gives 130, attrG 2100 gives 90.
				  if (barW >= 132) {
					  barW = 90;
				  }
				  int filled = playerObj.attrF + 1;
				  filled = filled * barW / (playerObj.attrG + 1);
				  drawPanel(71, ((y + 15) + 3), barW);
				  canvas.fillRect(71, ((y + 15) + 3), filled, 3, (Canvas.rgb(148, 219, 64)));
				  canvas.fillRect(71, ((y + 15) + 6), filled, 5, (Canvas.rgb(1, 188, 1)));
				  tmpImg = imageBank.loadSprite(120, false);
				  canvas.drawImage(tmpImg, 68, (y + 15));
				  int t = (barW / 14) - 1;
				  tmpImg = imageBank.loadSprite(121, false);
				  int i0 = 0;
				  canvas.drawImage(tmpImg, 78, (y + 15));
				  for (i0 = 1; i0 < t; i0++) {
					  canvas.drawImage(tmpImg, ((i0 + 0) * 14 + 78), (y + 15));
				  }
				  int w = barW % 14;
				  if (w > 0) {
					  canvas.drawImageRegion(tmpImg, 0, 0, w, 14, ((i0 + 0) * 14 + 78), (y + 15));
				  }
				  tmpImg = imageBank.loadSprite(122, false);
				  barEnd = ((i0 + 0) * 14 + 78) + w;
				  canvas.drawImageRegion(tmpImg, 6, 0, 14, 14, barEnd, (y + 15));
			  }
			  y += 15;
			  accelY = 0;
			  if (playerObj.attrF >= playerObj.attrG) {
				  accelY = 1;
				  // Reaching full from idle goes straight to state 2; state 1 is never entered
				  // here.
				  if (activeSprite == 0) {
					  activeSprite = 2;
				  }
			  } else {
				  activeSprite = 0;
				  animIndex = 0;
				  // Frees slots 1236..1247 (i + 256), only if the first of them is loaded.
				  if (SpriteCache.spriteSlots[1236] != null) {
					  for (int i = 980; i <= 991; ++i) {
						  InputState input = SpriteCache.pakReader;
						  imageBank.freeSprite((i + 384) - 128);
					  }
				  }
			  }
			  if (activeSprite == 1) {
				  int[] cmds = {
						  122,
						  126,
						  122,
						  123,
						  127,
						  123,
						  124,
						  128,
						  124,
						  125,
						  129,
						  125};
				  int[] flags = {
						  1,
						  0,
						  0,
						  1,
						  0,
						  0,
						  1,
						  0,
						  0,
						  1,
						  0,
						  0};
				  int t = 0;
				  t = (y - 31) - 28;
				  int span = barEnd - 68 + 7;
				  canvas.flags |= 0x20;
				  imageBank.drawChr(cmds[animIndex], 82, t, flags[animIndex]);
				  int esi = span - 28;
				  int n = esi / 14;
				  int i = 0;
				  int j;
				  for (j = esi % 14, i = 0; i < n; i++) {
					  imageBank.drawChr(cmds[(animIndex + 1)], 82 + i * 14, t, (flags[animIndex + 1]));
				  }
				  if (j > 0) {
					  imageBank.drawChrClipped(2, cmds[(animIndex + 1)], 82 + i * 14, t, j, 132, (flags[animIndex + 1]));
				  }
				  imageBank.drawChr(cmds[(animIndex + 2)], span + 68 - 14, t, (flags[animIndex + 2]));
				  // Assigning 0 clears every canvas flag, not just 0x20.
				  canvas.flags = 0;
				  // Each step uses a left, middle and right piece, so animIndex moves by 3; after
				  // 4 steps it hands over to the looping state 2.
				  animIndex += 3;
				  if (animIndex >= 12) {
					  activeSprite = 2;
					  animIndex = 0;
				  }
			  } else if (activeSprite == 2) {
				  int[] cmds = {
						  119,
						  120,
						  121,
						  116,
						  117,
						  118,
						  113,
						  114,
						  115,
						  110,
						  111,
						  112};
				  int t = 0;
				  t = (y - 20);
				  int span = barEnd - 68 + 7;
				  int tidx = animIndex % 8;
				  // The 8-step cycle advances every second frame, so one loop lasts 16 frames; -1
				  // draws nothing for that step.
				  final int[] seq = {
						  -1,
						  0,
						  1,
						  2,
						  3,
						  2,
						  1,
						  0};
				  tidx = seq[tidx];
				  tidx *= 3;
				  canvas.flags |= 0x20;
				  if (tidx >= 0) {
					  imageBank.drawChr(cmds[tidx], 48 - 0, t, 0);
					  int esi = span - 28;
					  int n = esi / 14;
					  int i = 0;
					  int j;
					  for (j = esi % 14, i = 0; i < n; i++) {
						  imageBank.drawChr(cmds[(tidx + 1)], 82 + i * 14, t, 0);
					  }
					  if (j > 0) {
						  imageBank.drawChrClipped(2, cmds[(tidx + 1)], 82 + i * 14, t, j, 132, 0);
					  }
					  imageBank.drawChr(cmds[(tidx + 2)], span + 68 - 14, t, 0);
				  }
				  if (frameCounter % 2 == 0) {
					  animIndex++;
				  }
				  canvas.flags = 0;
			  }
			  if (playerObj.attrF >= playerObj.attrG) {
				  tmpImg = imageBank.loadSprite(124, true);
				  canvas.drawFrame(tmpImg, (frameCounter % 3), 56, 58, (barEnd - 10), (y - 37 + 4));
			  }
			  int n = wallet.getCount(206);
			  if (n > 0) {
				  drawNumber(barEnd + 25, y + 2, 12, 9, 4);
				  drawNumber(barEnd + 34, y + 2, n, 9, 0);
			  }
		  }
		  ObjectData obj;
		  obj = gameState.statL0;
		  if (obj != null) {
			  // The width is capped at 380 after adding 380, so it is always 380 for non-negative
			  // attrC; the fixed 26 tiles plus a 2 px slice (380 % 14) match that width.
			  int barW = obj.attrC;
			  int barY = Canvas.height - 45;
			  barW /= 100;
			  barW <<= 1;
			  barW += 380;
			  if (barW >= 380) {
				  barW = 380;
			  }
			  int filled = obj.attrB * barW / obj.attrC;
			  drawPanel(27, barY + 3, barW);
			  // This bar drains toward the right: the fill is anchored at its right end, x = 27 +
			  // barW - filled.
			  canvas.fillRect((barW - filled + 27), barY + 3, filled, 3, (Canvas.rgb(223, 95, 233)));
			  canvas.fillRect((barW - filled + 27), barY + 6, filled, 5, (Canvas.rgb(167, 36, 223)));
			  tmpImg = imageBank.loadSprite(119, false);
			  canvas.drawImage(tmpImg, 25, (barY + 0));
			  tmpImg = imageBank.loadSprite(121, false);
			  int i0 = 0;
			  canvas.drawImage(tmpImg, 35, (barY + 0));
			  for (i0 = 1; i0 < 26; i0++) {
				  canvas.drawImage(tmpImg, ((i0 + 0) * 14 + 35), (barY + 0));
			  }
			  int w = barW % 14;
			  if (w > 0) {
				  canvas.drawImageRegion(tmpImg, 0, 0, w, 14, ((i0 + 0) * 14 + 35), (barY + 0));
			  }
			  tmpImg = imageBank.loadSprite(123, false);
			  canvas.drawImageRegion(tmpImg, 6, 0, 14, 14, ((i0 + 0) * 14 + 35) + w, (barY + 0));
			  barY += 11;
			  tmpImg = imageBank.loadSprite(118, false);
			  canvas.drawImage(tmpImg, 392, (barY - 32));
			  imageBank.drawChrTinted(2, gameState.statJ0, 409, barY + 11 - 32, 0);
		  }
		  tmpImg = imageBank.loadSprite(28, true);
		  canvas.drawImage(tmpImg, 233, (yOrig + 1));
		  drawNumber(260, yOrig + 15, 12, 8, 4);
		  q = wallet.getCount(201);
		  // A negative wallet amount counts as 0 before statH is added.
		  if (q < 0) {
			  q = 0;
		  }
		  q = (gameState.statH + q);
		  drawNumber(271, yOrig + 15, q, 8, 0);
		  // Nothing more is drawn when statz is below 2.
		  if ((q = gameState.statz) < 2) {
			  return;
		  }
		  // Sprite 157 is drawn only on the frame where statz changes; every other frame shows
		  // 156.
		  if (fValue != q) {
			  fValue = q;
			  tmpImg = imageBank.loadSprite(157, true);
			  if (Settings.language == 0) {
				  canvas.drawImage(tmpImg, (Canvas.width - 53 + 6) - 40, (yOrig + 103) - 10);
			  } else {
				  canvas.drawImage(tmpImg, (Canvas.width - 53), (yOrig + 103) - 18);
			  }
		  } else {
			  tmpImg = imageBank.loadSprite(156, true);
			  if (Settings.language == 0) {
				  canvas.drawImage(tmpImg, (Canvas.width - 53 + 10) - 40, (yOrig + 105) - 10);
			  } else {
				  canvas.drawImage(tmpImg, (Canvas.width - 49), (yOrig + 105) - 18);
			  }
		  }
		  if (Settings.language == 0) {
			  drawNumberCentered((Canvas.width - 55 - 42), yOrig + 100, gameState.statz, 6, 2);
		  } else {
			  drawNumberCentered((Canvas.width - 55), yOrig + 100, gameState.statz, 6, 2);
		  }
	  }
}
