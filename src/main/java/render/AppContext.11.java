package render;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.wagame.SpExSangoSPLite.SpExSangoSP;
import core.ButtonSpec;
import core.Canvas;
import core.Image;
import core.InputState;
import core.Settings;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// GL surface lifecycle, touch region setup, HUD drawing, command dispatch and stage
// scrolling. Members used here but declared elsewhere in the class:
//   public static void updateCamera(int, int, int)
//   public final void loadStage(int)
//   public final void applyMode(int)
//   public final int loadSpriteData(int, byte[])
public final class AppContext implements GLSurfaceView.Renderer
{
	public static byte[] dataBufferA;
	public static InputState keyState = new InputState();
	public static Canvas canvas = new Canvas();
	public static SpriteCache imageBank;
	public static TileMap camera;
	public static int[] stateCounters;
	public static int[] indexMap;
	public static int objectCount;
	public static ObjectData[] objects;
	public static GameStateData gameState;
	public static int currentAnim;
	public static int menuIndex;
	public int activeSlot;
	public AdManager session;
	public SpExSangoSP sdk;
	public int state = 1;
	public boolean redraw = false;
	public final int frameLimit;
	public ColorFilter[] colorFilters;
	public int cursor;
	public int offset;
	public boolean pressed;
	public int selection;
	public float[] values;
	public final int[] touchState;
	public int frame;
	public boolean visible;
	public boolean fired;
	public boolean scrolling;
	public int scrollTimer;
	public Projectile[] projectiles;
	public final int[] slots;
	public final int limit;
	public int blinkTimer;
	public int animTimer;
	public int stageIdx;
	public int[] order;
	public GameStateData[] stateSlots;
	public boolean hasSave;
	public int phase;
	public final int[] eventQueue;
	public final int[][] colOffsets;
	public boolean animating3;
	public final int[] markers;
	public float alpha;
	public int cellWidth;
	public int cellHeight;
	public int rValue;
	public int ammo;
	public int counter;
	public int pageIndex;
	public int connectionType;

	// ── GL lifecycle ─────────────────────────────────────────────────────
	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height) {
		sdk.screenWidth = width;
		sdk.screenHeight = height;

		Canvas target = canvas;
		canvas.width = width;
		canvas.height = height;
		canvas.surfaceHeight = height;
		canvas.setViewport(gl, width, height, 480, 320);
		canvas.offsetX = 0;
		canvas.offsetY = 0;
		canvas.width = 480;
		canvas.height = 320;
		// This maps device pixels to the 480x320 reference; a 960-wide surface gives scaleX 0.5.
		canvas.scaleX = (float) 480 / canvas.width;
		canvas.scaleY = (float) 320 / canvas.height;
		try {
			if (session != null) {
				target.setMode(0);
				AdManager ads = session;
				// The connection mode is only used while a shown banner has 1 or 2 retries. From 3
				// retries on, the banner is hidden and mode 0 is used.
				final boolean expected = ads.ready && ads.bannerEnabled
						&& (ads.retryCount != 0) && ads.bannerShown;
				if (expected) {
					if (ads.retryCount >= 3) {
						ads.hideBanner();
						target.setMode(0);
					} else {
						target.setMode(connectionType);
					}
				} else {
					target.setMode(0);
				}
			}
		} catch (Exception e) {
			// ignore
		}
	}

	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
		int width = sdk.screenWidth, height = sdk.screenHeight;
		canvas.gl = gl;

		canvas.textPaint = null;
		canvas.textPaint = new Paint();
		canvas.textPaint.setTextSize(20);
		canvas.textPaint.setAntiAlias(true);
		canvas.textPaint.setTextAlign(Paint.Align.LEFT);
		canvas.textPaint.setStyle(Paint.Style.FILL);
		canvas.textBounds = null;
		canvas.textBounds = new Rect();
		new Rect();
		new RectF();
		canvas.bitmapPaint = null;
		canvas.bitmapPaint = new Paint();
		canvas.bitmapPaint.setARGB(255, 255, 255, 255);
		canvas.bitmapPaint.setAntiAlias(true);
		canvas.bitmapPaint.setFilterBitmap(true);
		canvas.clearColor = 0xFF000000;

		canvas.textPaint.getTextBounds("A", 0, 1, canvas.textBounds);
		canvas.textPaint.getTextBounds("測", 0, 1, canvas.textBounds);

		canvas.offsetX = 0;
		canvas.offsetY = 0;
		canvas.rotation = 0;
		canvas.clipped = false;

		canvas.width = width;
		canvas.height = height;
		canvas.surfaceHeight = height;

		Log.d("","480,320real wh:"+canvas.width+ ","+canvas.height);
		canvas.width = 480;
		canvas.height = 320;

		canvas.blendEnabled = true;
		canvas.textureEnabled = true;
		canvas.alphaTest = true;

		canvas.gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);		// Really Nice Perspective Calculations
		canvas.gl.glClearColor(0.0f, 0.0f, 0.0f, 1f);						// Black Background
		canvas.gl.glShadeModel(GL10.GL_SMOOTH); 							// Enable Smooth Shading
		canvas.gl.glDisable(GL10.GL_DEPTH_TEST);							// Disable depth testing
		canvas.gl.glDisable(GL10.GL_DITHER);									// Disable dithering
		canvas.gl.glDisable(GL10.GL_LIGHTING);								// Disable lighting
		canvas.gl.glEnable(GL10.GL_TEXTURE_2D);								// Enable  Textures
		canvas.gl.glDisable(GL10.GL_BLEND);									// Disable Blending
		canvas.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);							// Clear drawing buffer

		// This takes effect only once GL_BLEND is enabled, since blending is disabled above.
		canvas.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);


		canvas.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		canvas.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);


		String str=canvas.gl.glGetString(GL10.GL_VERSION);
		Log.d("","Support:"+str);
		str=canvas.gl.glGetString(GL10.GL_EXTENSIONS);
		if(str.contains("GL_OES_vertex_buffer_object"))
		{
			Log.d("","SupportVBO");
		}
		Log.d("","Support2:"+str);

		// Initialize the vertex buffer
		canvas.byteBuffer = ByteBuffer.allocateDirect(canvas.vertexData.length * 4); // 4 bytes per float
		canvas.byteBuffer.order(ByteOrder.nativeOrder());
		canvas.vertexBuffer = canvas.byteBuffer.asFloatBuffer();

		// Initialize the color buffer
		canvas.byteBuffer = ByteBuffer.allocateDirect(canvas.colorData.length * 4); // 4 bytes per float
		canvas.byteBuffer.order(ByteOrder.nativeOrder());
		canvas.colorBuffer = canvas.byteBuffer.asFloatBuffer();

		canvas.activeVertices = canvas.vertexBuffer;
		canvas.activeColors = canvas.colorBuffer;

		// From here the canvas is treated as a 480x320 surface with scale 1.0, until a surface
		// change rescales it.
		canvas.width = 480;
		canvas.height = 320;
		canvas.surfaceHeight = 320;
		canvas.setViewport(canvas.gl, 480, 320, 480, 320);

		canvas.offsetX = 0;
		canvas.offsetY = 0;
		canvas.width = 480;
		canvas.height = 320;
		canvas.scaleX = (float) 480 / canvas.width;
		canvas.scaleY = (float) 320 / canvas.height;


		if (state == 1) {
			applyMode(2);
		}
	}

	public final void sendCommand(int typeStruct, int count, int x, int y, int p){
		byte[] data=new byte[18];
		// The table entry counts 2-byte units, so it is doubled to get a byte index into
		// dataBufferA.
		int tmp=	GameConfig.levelTable[	currentAnim][5] * 2;
		int sIdx = InputState.unsigned(InputState.readShort(tmp, dataBufferA));
		// Walk the record list: a 2-byte id followed by a 15-byte record, ended by 32767
		while (sIdx < dataBufferA.length) {
			short id = InputState.readShort(sIdx, dataBufferA);
			sIdx+=2;
			if (id == 32767) {
				break;
			}
			int sT = dataBufferA[sIdx];
			// The record's first byte is compared unsigned, so a stored -1 matches type 255. A
			// later matching record overwrites an earlier one.
			if (typeStruct == (sT + 256 & 0xff)) {
				System.arraycopy(dataBufferA, sIdx, data, 0, 15);
			}
			sIdx+=15;
		}
		// Screen coordinates are stored as grid cells
		data[2]=(byte)(x/cellWidth);
		data[3]=(byte)(y/cellHeight);
		data[4]=(byte)p;
		// A count of zero or less keeps the record's own value.
		if (count > 0) {
			data[9] = (byte) count;
		}
		loadSpriteData(0, data);
	}


	// ── HUD / UI drawing ─────────────────────────────────────────────────

	public final void addTouchRegions() {
		fired = false;
		ButtonSpec r = new ButtonSpec();
		keyState.clearButtons();

		// Whole reference screen as one region (kind 7)
		r.reset();
		r.flags = -2146435072;
		r.id = 7;
		// Region x and y are centres, so this region spans the whole reference screen.
		r.x = Canvas.width / 2;
		r.y = Canvas.height / 2;
		r.width = Canvas.width;
		r.height = Canvas.height;
		keyState.addButton(r);

		// Bottom-right corner button (kind 10)
		r.flags = -2146435072;
		r.id = 10;
		r.x = (canvas.width) - 40;
		r.y = (canvas.height) - 20;
		r.width = 50;
		r.height = 40;
		keyState.addButton(r);

	}

	public final void drawHud3() {
		Image img;
		img = SpriteCache.loadSprite(130, true);
		Canvas c = canvas;
		c.drawImage(img, 0, 0);                 // panel background
		// Layers build up with stateCounters[1]; later draws cover earlier ones, so keep this
		// order.
		if(stateCounters[1] >= 1)
		{
			c.drawImage(SpriteCache.loadSprite(134, true), 0, 0);
		}
		if(stateCounters[1] >= 3)
		{
			c.drawImage(SpriteCache.loadSprite(132, true), 0, 0);
		}
		if(stateCounters[1] >= 1)
		{
			c.drawImage(SpriteCache.loadSprite(167, true), 0, 0);
		}
		if(stateCounters[1] >= 4)
		{
			img = SpriteCache.loadSprite(166, true);
			c.drawImage(img, (canvas.width) - img.getWidth(), 0);
		}

		if(phase >= 1)
		{
			c.drawImage(SpriteCache.loadSprite(131, true), stateCounters[0], 0);
		}

		if(stateCounters[1] == 2)
		{
			c.drawImage(SpriteCache.loadSprite(137, true), 326, 0);
		}
		if(stateCounters[1] >= 3)
		{
			c.drawImage(SpriteCache.loadSprite(135, true), 326, 0);
		}
		if(stateCounters[1] >= 1)
		{
			img = SpriteCache.loadSprite(165, true);
			// Settings variant 1 draws this panel 20px lower
			if(Settings.variant == 0)
			{
				c.drawImage(img, -10, 168);
			} else
			{
				c.drawImage(img, -10, 188);
			}
			c.drawImage(SpriteCache.loadSprite(129, true), 102, (canvas.height) - 19);
		}

		int w = eventQueue.length;
		int x = (canvas.width) - 180;
		int variant = Settings.variant;
		// Column offsets row: variant 1 uses its own row
		int row = variant == 0 || variant != 1 ? 0 : 1;
		int itemY = 20;
		for(int i = 0; i < w; i++)
		{
			int unlocked = stateCounters[2];
			if(unlocked - 1 < i) break;
			int s = eventQueue[i];
			if(animating3 && menuIndex == i) s -= 10;       // selected item uses the alternate sprite
			// Items 84 and 74 are drawn grey without a save
			if(unlocked > 2 && (s == 84 || s == 74) && !hasSave)
			{
				canvas.setColor(255, 150, 150, 150);
			}

			Image panelImg;
			if(stateCounters[2] - 1 == i)        // last unlocked item
			{
				// The sprite id is the queue value plus 128; 84 loads sprite 212.
				s += 128;
				panelImg = SpriteCache.loadSprite(s, true);
				canvas.flags |= 0x20;
			} else
			{
				s += 128;
				panelImg = SpriteCache.loadSprite(s, true);
			}
			if(animating3 && menuIndex == i)
			{
				canvas.scale(alpha, alpha);
			}
			Canvas target = canvas;
			target.drawImage(panelImg, colOffsets[row][i] + x, itemY);
			target.flags = 0;                  // reset flags for the next drawn item
			// Items are spaced 58 px apart from y = 20, so the third item sits at y = 136.
			itemY += 58;
		}

	}

	public final void scrollStage(int dx, int dir)
	{
		GameStateData current = gameState;
		ObjectData focus = current.focusObject;
		if(current.scrollSpeed != 0)
		{
			// Scrolling waits while any object of type >= 200 has flag 0x02 set
			boolean done = true;
			int y = 0;
			while(y < objectCount)
			{
				ObjectData o = objects[y];
				if((o.type >= 200)&&((o.flags&0x02)!= 0))
				{
					done = false;
					break;
				}
				y++;
			}

			if(done)
			{
				GameStateData gs = gameState;
				int direction = gs.scrollDirection;
				boolean finished;
				if(direction == 1)
				{
					gs.scrollState = 1;
					// Each call advances the scroll by 48 px and it ends once the total passes
					// half the view width. With a 480 view: 48, 96, 144, 192 and 240 continue, and
					// the sixth call (288) finishes.
					int shift = ammo + 48;
					ammo = shift;
					if(shift > canvas.width/2)
					{
						// rValue is set to the map width before the camera update below, so the
						// final call uses mapWidth + shift as its right edge.
						rValue = camera.pixelWidth;
						finished = true;
					} else
					{
						finished = false;
					}
					TileMap map = camera;
					updateCamera(map.scrollX, rValue+shift, map.pixelHeight);
				} else if(direction == 0)
				{
					gs.scrollState = 0;
					if((ammo += 48) > (canvas.width)/2)
					{
						// rValue becomes 0 before the start is computed, so the final left edge is
						// -ammo.
						rValue = 0;
						finished = true;
					} else
					{
						finished = false;
					}
					int start = rValue-ammo;
					TileMap map = camera;
					updateCamera(start, map.scrollX+(canvas.width), map.pixelHeight);
				} else
				{
					gs.scrollState = -1;
					finished = true;
				}

				// Any stopped scroll, including an unknown direction, clears speed and direction
				// and sets scrollDelay to 20.
				if(finished)
				{
					GameStateData stopped = gameState;
					stopped.scrollSpeed = 0;
					stopped.scrollDirection = 0;
					stopped.scrollDelay = 20;
				}
			}
		}

		if(dx != 0)
		{
			loadStage(Math.abs(dx)+120);
			TileMap map = camera;
			int position = focus.position;
			if(position >= 0)
			{
				if(position < map.pixelWidth)
				{
					// Tile flags are kept per 24 px column; position 100 clears column 4.
					int idx = position/24;
					map.bufferA[idx] = 0;
					map.bufferB[idx] = 0;
				}
			}

			// A new camera window is only chosen when no scroll is running. Speed and direction
			// below are overwritten either way.
			if(gameState.scrollSpeed == 0)
			{
				if(dir == 1)
				{
					TileMap m = camera;
					int base = m.scrollX;
					updateCamera(base, rValue = base+643, m.pixelHeight);
					ammo = 0;
				} else
				{
					if(dir == 0)
					{
						TileMap m = camera;
						int base = m.scrollX;
						updateCamera(rValue = base-483, base+483, m.pixelHeight);
						ammo = 0;
					}
				}
			}
			GameStateData gs = gameState;
			gs.scrollSpeed = dx;
			gs.scrollDirection = dir;
		}
	}

}
