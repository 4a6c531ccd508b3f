/*
 * Loads messages from numbered binary files and types them into a tiled frame one character at a
 * time, running %-commands embedded in the text for line breaks, colours, page waits and sliding
 * choice portraits. setup() fills the static references (canvas, font, input, sprites, script) and
 * leaves the box closed, so it must run before start(), which lays out one box and resets the page
 * state. On each frame, updateState() turns key presses and the auto-confirm counter into the
 * 0x20000 and 0x8000000 bits of boxState, and render() redraws from redrawStart and reveals more
 * text. render() sets and clears the page-wait and all-shown bits, and calls finish() once all
 * text is shown and acknowledged. finish() closes the box and zeroes the margins, so the next
 * start() falls back to the default margins.
 */
package app.render;

import java.io.InputStream;

import clock.Clock;
import core.Canvas;
import core.Font;
import core.Image;
import core.InputState;
import core.Settings;

/**
 * Message box drawn tile by tile and typed out one character at a time by render(). boxState is a
 * bit field: 0x1000000 closed, 0x20000 show the rest of the page at once, 0x4000000 waiting at a
 * page break, 0x8000000 the wait was acknowledged, 0x10000000 all text shown, 0x4000 two choice
 * portraits.
 */
public final class DialogBox {
	/**
	 * Sizes all four per-portrait arrays; index 0 is the portrait that slides in from the left
	 * edge and index 1 the one that slides in from the right.
	 */
	private final static int CHOICE_COUNT = 2;
	/**
	 * Static, so every DialogBox shares them and the most recent setup() call decides which
	 * canvas, font, input and script all boxes use.
	 */
	public static Canvas canvas;
	public static SpriteCache sprites;
	public static InputState key;
	public static Settings gameSettings;
	public static Font messageFont;
	public static ScriptPlayer script;
	/**
	 * Also holds the layout bits passed to start(). render() reads 2 and 4 for centring, 0x20,
	 * 0x40 and 0x80 for the opening animation, 0x100 to hide the arrow, and 0x200, 0x1000, 0x2000
	 * and 0x8000 for frame flags. updateState() reads 0x400 to ignore keys, 0x800 and 0x200000
	 * keep the box open after the text ends, and 0x2000000 marks that the current pass hit the end
	 * of the text.
	 */
	public int boxState;
	/**
	 * confirmTimer is set back to 0 at each page turn in render(), so the automatic confirm counts
	 * again from zero on every page.
	 */
	public long confirmTimeout, confirmTimer;
	/**
	 * Pixel size of the whole frame, always a multiple of 18. render() uses it for centring and
	 * for the text bounds.
	 */
	public short frameWidth, frameHeight;
	/**
	 * frameColumns is the full width in tiles. shownColumns is the width being drawn, which grows
	 * from 0 during the opening animation; text, arrow and icons wait until it equals
	 * frameColumns.
	 */
	public int frameRows, frameColumns, shownColumns, boxX, boxY;
	public String boxText;
	/**
	 * Pixel offset of the pen from the frame's top-left corner. start() only replaces them with 15
	 * when both are 0.
	 */
	public short marginX, marginY;
	/**
	 * The current text and outline pair. %C writes it here, so the change lasts into later frames
	 * and into the next start(), which only loads palette entry 0 when both are 0.
	 */
	public int textColor, outlineColor;
	// glyph effect used by render(): 3, 6 and 8 draw extra copies in the background colour
	public int outlineStyle;
	/**
	 * Pixel step between lines: the font's line height plus one.
	 */
	public int lineSpacing;
	/**
	 * typingTimer is decremented each time render() reaches a character past typedEnd, and reloads
	 * from typingDelay when it runs out. With the default delay of 3, one new character appears
	 * every third frame.
	 */
	public int typingTimer, typingDelay;
	/**
	 * Characters from redrawStart to typedEnd are redrawn every frame without waiting. The L, R, G
	 * and O commands move redrawStart past themselves, so later passes do not run them again.
	 */
	public int redrawStart, typedEnd;
	/**
	 * %A with digit d sets choiceStates[d] to 0 and the other entry to 1. portraitShown is 1 once
	 * a portrait has finished sliding in and 0 once it is fully out.
	 */
	public int[] choiceStates = new int[CHOICE_COUNT], portraitShown = new int[CHOICE_COUNT];
	/**
	 * The x position each portrait is drawn at. It moves 20 pixels per frame while %G or %O is
	 * sliding it.
	 */
	public int[] portraitX = new int[CHOICE_COUNT];
	/**
	 * Created by start() when state has 0x4000 and set to null by finish(). render() draws
	 * portraits and icons only while both entries are non-null.
	 */
	public ActorState[] portraitActors = new ActorState[CHOICE_COUNT];

    /**
     * Scratch buffer for %T labels. Being static, it is shared by every instance.
     */
    public static StringBuffer labelBuffer = new StringBuffer();
    
	/**
	 * Counts the characters from offset to the end, skipping tab, backspace and the byte order
	 * mark. Returns 0 when offset is at or past the end.
	 */
	public static int countVisibleChars(final char[] chars, int offset) {
        // Used by %O to close the box when nothing visible follows the command.
        final int length = chars.length;
        int i = 0;
        int count = 0;
        // Example: for "\tA\b" from offset 0 the loop sees three characters and returns 1.
        while(offset + i < length) {
            switch(chars[offset + i]) {
                case '\t':
                case '\b':
                case '\uFEFF':
                    break;
                default: count++;
            }

            i++;
        }
        
        return count;
    }
	
	/**
	 * Packs three 8-bit channels as 0xRRGGBB. For example, (255, 216, 0) gives 0xFF0000 | 0xD800 |
	 * 0x00 = 0xFFD800.
	 */
	public static int createRgbInt(int r, int g, int b) {
        return r << 16 | g << 8 | b;
    }
	
    /**
     * Indexed by the digit after %C or %T and paired by index with outlinePalette, so both arrays
     * must stay the same length and order.
     */
    public static int[] textPalette = {
            0xF0E200, 0x000000,
            0xF00000, 0xF0F0F0,
            0xF0F0F0, 0x000000,
            0xFFFFFF, 0x000000,
            0x000000, 0x000000,
            0X000000,
            createRgbInt(255, 216, 0),
            createRgbInt(255, 245, 0),
            createRgbInt(156, 226, 255),
            createRgbInt(177, 255, 86),
            createRgbInt(180, 240, 120),
            0x000000
        };

	/**
	 * The outline colour for the same index. render() uses it as bg for the extra copies drawn by
	 * glyph styles 3, 6 and 8.
	 */
	public static int[] outlinePalette = { 
        0xCC7C00, 0X000000,
        0x000000, 0x0C8500,
        0x0006F0, 0xCC0000,
        0x7F7F7F, 0x000000,
        0x000000, 0x000000,
        0X000000, 
        createRgbInt(210, 0, 0),
        createRgbInt(143, 47, 47),
        createRgbInt(0, 94, 174),
        createRgbInt(31, 100, 0),
        createRgbInt(210, 0, 0),
        0x000000
	};
    
    /**
     * Messages are stored 128 per file: id 130 reads msg2.bin, since 130 >> 7 is 1, and takes
     * entry 2 of it, since 130 & 0x7F is 2. The file opens with a 4-byte header whose first short
     * is the entry count. Next comes a table of count 4-byte records, each starting with a short
     * offset measured from the end of the table.
     */
    public final static String loadMessage(int messageId) {
        byte[] buffer = new byte[4];
        // Settings.assetRoot prefixes the path handed to InputState.openStream.
        String fileName = Settings.assetRoot + "/msg" + ((messageId >> 7) + 1) + ".bin";
        byte[] offsetBytes;
        try {
            InputStream in = InputState.openStream(fileName);
            InputState.readFully(in, buffer);
            // Only the first short of the header is used; the other two header bytes are read and
            // ignored.
            short count = InputState.readShort(0, buffer);
            short[] offsets = new short[count];
            offsetBytes = new byte[offsets.length * 4];
            InputState.readFully(in, offsetBytes);
            for(int i = 0; i < offsets.length; i++) {
                    offsets[i] = InputState.readShort(i * 4, offsetBytes);
            }

            // The table read has moved the first stream past the header, so a fresh stream is
            // opened to count the skip from the start of the file.
            in.close();
            in = InputState.openStream(fileName); 
            
            /* skip() may return early, so repeat it until the entry is reached. */
            long remaining = (short)(offsetBytes.length + 4) + offsets[messageId & 0x7F];
            try {
                // Each pass subtracts what skip() consumed. An exception here is swallowed, and
                // reading goes on from wherever the stream stopped.
                while(true) {
                    long skipped = in.skip(remaining);
                    if(skipped >= remaining) {
                        break;
                    } else {
                        remaining -= skipped;
                    }

                    if(remaining > 0) {
                        continue;
                    } else {
                        break;
                    }
                }
            } catch(Exception ex) {
            }

            // An entry's length is the next entry's offset minus its own: offsets 100 and 130 give
            // 30 bytes. So entry n can only be read if entry n + 1 exists in the table.
            buffer = new byte[offsets[(messageId & 0x7F) + 1] - offsets[messageId & 0x7F]];
            InputState.readFully(in, buffer);
            in.close();
            return InputState.decodeString(buffer);
        } catch(Exception ex) {
        	// Any failure (missing file, short read, an id past the table) gives null instead of
        	// an exception.
        	return null;
        }
    }

    /**
     * Calls drawFrameTiles with sprite sheet 16 for every value of flags.
     */
    public static void drawMessageFrame(int x, int y, int cols, int rows, int flags) {
        if((flags & 2) != 0) {
                drawFrameTiles(x, y, cols, rows, flags, 16);
        } else {
                drawFrameTiles(x, y, cols, rows, flags, 16);
        }
    }

    /**
     * cols and rows are counts of 18-pixel tiles. Flag 0x20 draws sprite 2258 whole in place
     * of the tiles, and flag 8 draws nothing.
     */
    public static void drawFrameTiles(int x, int y, int cols, int rows, int flags, int spriteId) {
        if((flags & 0x20) != 0) {
                final Image image = SpriteCache.loadSprite(2258, true);
                canvas.drawImage(image, x, y);
                return;
        }

        // Tested after 0x20, so flags 0x28 still draw sprite 2258.
        if((flags & 8) != 0) {
                return;
        }

        final Image image = SpriteCache.loadSprite(spriteId, true);
        // A sprite that fails to load leaves the frame undrawn without an error.
        if(image == null) {
                return;
        }

        // The sheet is a 3x3 grid of 18x18 tiles numbered 0..8 row by row. With 4 columns the
        // right edge is at x + 54. With 1 column or row the opposite corners land on the same
        // spot.
        final int lastCol = cols - 1;
        final int lastRow = rows - 1;
        // The edge and centre loops run cols - 2 and rows - 2 times. Six columns give four top
        // tiles between the corners, and two columns give only corners.
        final int right = x + lastCol * 18;
        final int bottom = y + lastRow * 18;

        // corners
        canvas.drawTile(image, 0, 18, 18, x, y, 0);
        canvas.drawTile(image, 2, 18, 18, right, y, 0);
        canvas.drawTile(image, 6, 18, 18, x, bottom, 0);
        canvas.drawTile(image, 8, 18, 18, right, bottom, 0);

        // top and bottom edges
        for(int col = 1, tileX = x + 18; col < lastCol; col++, tileX += 18) {
                canvas.drawTile(image, 1, 18, 18, tileX, y, 0);
                canvas.drawTile(image, 7, 18, 18, tileX, bottom, 0);
        }

        // left and right edges
        for(int row = 1, tileY = y + 18; row < lastRow; row++, tileY += 18) {
                canvas.drawTile(image, 3, 18, 18, x, tileY, 0);
                canvas.drawTile(image, 5, 18, 18, right, tileY, 0);
        }

        // centre
        for(int row = 1, tileY = y + 18; row < lastRow; row++, tileY += 18) {
                for(int col = 1, tileX = x + 18; col < lastCol; col++, tileX += 18) {
                        canvas.drawTile(image, 4, 18, 18, tileX, tileY, 0);
                }
        }
    }
    
    /**
     * Must run before start(): start() reads messageFont.lineHeight, and render() draws through
     * canvas.
     */
    public final void setup(Font font, SpriteCache spriteCache, ScriptPlayer scriptPlayer) {
    	DialogBox.canvas = AppContext.canvas;
        DialogBox.messageFont = font;
    	DialogBox.sprites = spriteCache;
    	DialogBox.key = AppContext.keyState;
    	DialogBox.script = scriptPlayer;
    	DialogBox.gameSettings = AppContext.audio;
    	// With both the delay and the timer at 3, the first character also waits three frames.
    	typingDelay = 3;
    	typingTimer = 3;
        // The box starts closed, so updateState() and render() return at once until start()
        // replaces boxState.
        boxState = 0x1000000;
    	boxText = null;
	}
	
    /**
     * width is in pixels, rounded up to whole 18-pixel tiles: 100 gives 6 tiles, 108
     * pixels. The height is always 4 tiles, 72 pixels.
     */
    public final void start(String text, int width, int state) {
        int i;
        
        // Both portraits start off-screen, at -120 and at screenWidth + 120; portraitShown 0 marks
        // them as out.
        if((state & 0x4000) != 0) {
            for (i = 0; i < CHOICE_COUNT; i++) {
                portraitActors[i] = new ActorState();
                portraitActors[i].frame = 80;
                portraitShown[i] = 0;
            }
            
            // Each portrait starts 120 pixels beyond its screen edge. %G takes nine 20-pixel steps
            // to bring it to 52 pixels inside that edge.
            portraitX[0] = -120;
            portraitX[1] = Canvas.width + 120;
        }
        
        boxText = text;
        boxState = state;
        outlineStyle = 1;
        // Read from the font on every start(), so a font change shows in the next box.
        lineSpacing = messageFont.lineHeight + 1;
        
        shownColumns = width / 18;
        if(width % 18 != 0) {
                shownColumns++;
        }
        
        frameRows = 4;
        frameWidth = (short)(shownColumns * 18);
        frameHeight = (short)(frameRows * 18);
        frameColumns = shownColumns;
        // When any of 0x20, 0x40 or 0x80 is set, the frame starts 0 tiles wide and render() widens
        // it by 2 columns per frame. A 6-column box therefore reaches full width on the third
        // frame.
        shownColumns = !((boxState & 0xE0) != 0) ? shownColumns : 0;
        
        confirmTimeout = 0L;
        confirmTimer = 0L; 
        boxX = 0;
        boxY = 0;

        // finish() does not reset the colours, so a colour set by %C carries into the next box
        // unless the caller clears both fields.
        if(textColor == 0 && outlineColor == 0) {
                textColor = textPalette[0];
                outlineColor = outlinePalette[0];
        }

        // finish() zeroes both margins, so each box gets 15 unless margins are set between start
        // calls.
        if(marginX == 0 && marginY == 0) {
                marginX = 15;
                marginY = 15;
        }

        redrawStart = 0;
        typedEnd = 0;
    }

    /**
     * Reads input only; all drawing and page turning happen in render(), which acts on the bits
     * set here.
     */
    public final void updateState() {
        boolean acknowledge = false, showAll = false;
            
        if((boxState & 0x1000000) != 0) {
                return;
        }

        // With 0x400 set, keys are ignored and only confirmTimeout can advance the box.
        if((boxState & 0x400) == 0) {
                showAll = key.isPressed(19);
                if(key.isPressed(20)) {
                        showAll = true;
                }
                if(key.isPressed(21)) {
                        showAll = true;
                }
                if(key.isPressed(22)) {
                        showAll = true;
                }

                // These three codes, and any other pressed code found by the scan below, both
                // acknowledge and show the rest of the page.
                if(key.isPressed(12) ||
                   key.isPressed(1) ||
                   key.isPressed(23)) {
                        acknowledge = true;
                        showAll = true;
                } else {
                        boolean anyKey = false;
                        // Every code 0..127 is scanned, so 19 to 22 land here too and also set
                        // acknowledge.
                        for(int keyCode = 127; keyCode >= 0; keyCode--) {
                                if(key.isPressed(keyCode)) {
                                        anyKey = true;
                                        break;
                                }
                        }

                        if(anyKey) {
                                acknowledge = true;
                                showAll = true;
                        }
                }
        }

        // confirmTimeout counts updateState() calls; 0 turns the automatic confirm off.
        if(confirmTimeout > 0) {
                // Example: with a timeout of 60, confirmTimer climbs by one per call. Once it
                // reaches 60, every later call acknowledges until render() resets the timer at the
                // next page.
                if(confirmTimer >= confirmTimeout) {
                        showAll = true;
                        acknowledge = true;
                } else {
                        confirmTimer++;
                }
        }

        // Makes render() reveal the rest of the current page within one frame.
        if(showAll)
                boxState |= 0x20000;

        // An acknowledgement only counts while waiting at a page break or after all text is shown.
        // A press during typing completes the page, and a later press turns it.
        if((boxState & 0x4000000) != 0 && acknowledge) {
                 boxState |= 0x8000000;
        }

        if((boxState & 0x10000000) != 0 && acknowledge) {
                 boxState |= 0x8000000;
        }
    }

    /**
     * Closes the dialog box.
     */
    public final void finish() {
        // Zeroing both margins lets the next start() apply its default of 15.
        marginY = 0;
        marginX = 0;
        // The closed bit makes render() and updateState() return at once until the next start().
        boxState |= 0x1000000;
        boxText = null;
        confirmTimer = confirmTimeout;

        if((boxState & 0x4000) != 0) {
                for(int i = 0; i < CHOICE_COUNT; i++) {
                        portraitActors[i] = null;
                }
        }

        // The mask clears 0x10000000, 0x8000000, 0x2000000, 0x20000 and 0x8 and keeps the closed
        // bit 0x1000000.
        boxState &= 0xE5FDFFF7;

        for(int i = 60; i <= 66; i++) {
                SpriteCache.freeChr(i);
        }

        System.gc();
    }

    /**
     * Called once per frame. Redraws the page from redrawStart up to typedEnd without
     * delay, then adds one character each time typingTimer runs out.
     */
    public final void render() {
        int cursor, param, x, y, penX, penY;
        char ch;
        final char[] chars;
        
        // A closed box draws nothing, not even its frame.
        if((boxState & 0x1000000) != 0) {
                return;
        }

        final String text = boxText;
        int fg = textColor, bg = outlineColor;
        cursor = redrawStart;
        x = boxX;
        y = boxY;
        // Example: a screen 240 wide and a 108-pixel frame add (240 - 108) >> 1 = 66 to x.
        if((boxState & 2) != 0) {
                x += (Canvas.width - frameWidth) >> 1;
        }

        // Replaces y: a screen height of 320 and a box height of 72 with boxY 0 give 124.
        if((boxState & 4) != 0) {
                y = (Canvas.height - (y + frameHeight)) >> 1;
        }

        // The pen starts at the top-left text position. Page turns and line breaks return it to
        // marginX + x.
        penX = x + marginX;
        penY = y + marginY;
        // Subtracts both margins, so text stops marginX short of the right margin.
        int textRight = x + frameWidth - (marginX << 1);
        // A page breaks when penY reaches textBottom - lineSpacing. With y 124, height 72, marginY
        // 15 and spacing 13, lines sit at 139, 152 and 165, and the next line break, to 178,
        // starts a wait.
        int textBottom = y + frameHeight - marginY;

        // start drawing portraits (choices)
        if((boxState & 0x4000) != 0 && (portraitActors[0] != null) && (portraitActors[1] != null)) {
               // Each portrait's script advances one step per frame before drawing, and the
               // portrait is placed at portraitX with its bottom at the screen's bottom edge.
               for(int i = 0; i < CHOICE_COUNT; i++) {
                   ScriptPlayer.execute(portraitActors[i], null);
                   final ActorState portrait = portraitActors[i];
                   final int drawX = portraitX[i], drawY = Canvas.height;
        	       if(portrait != null) {
        		   // An imageId above 1000 is drawn from a character sheet numbered imageId -
        		   // 1000; a smaller id is drawn as a tile of that sprite.
        		   if(portrait.imageId > 1000) {
                       SpriteCache.drawChrTinted((portrait.imageId - 1000), portrait.layer, drawX + portrait.offsetX, drawY + portrait.offsetY, portrait.mode);
                   } else {
                       final Image image = SpriteCache.loadSprite(portrait.imageId, true);
                       SpriteCache.painter.drawTile(image, portrait.layer, portrait.width, portrait.height, portrait.offsetX + drawX, drawY + portrait.offsetY, portrait.mode);
                   }
               }
               }
        }
        // ended drawing portraits (choices)
        
        if((boxState & 0x20000) != 0)
                shownColumns = frameColumns;

        // 0x40 also recentres x on each step. For a screen 240 wide, 2 shown columns give x = (240
        // - 36) >> 1 = 102.
        if((boxState & 0x40) != 0) {
                if((shownColumns += 2) >= frameColumns)
                        shownColumns = frameColumns;

                x = (Canvas.width - (shownColumns * 18)) >> 1;
        }
        
        // 0x20 and 0x80 widen the frame the same way but keep the x chosen above.
        if((boxState & 0xA0) != 0) {
                if((shownColumns += 2) >= frameColumns)
                        shownColumns = frameColumns;
        }

        // Maps state bits to drawFrameTiles flags: 0x200 hides the frame, and 0x8000 draws sprite 2258
        // in its place.
        int frameFlags = 0;

        if((boxState & 0x200) != 0)
                frameFlags = 8;
        if((boxState & 0x1000) != 0)
                frameFlags |= 0x10;
        if((boxState & 0x2000) != 0)
                frameFlags |= 2;
        if((boxState & 0x8000) != 0)
                frameFlags |= 0x20;

        // start draw message frame
        if((boxState & 0x4000) != 0)
                drawMessageFrame(x, y, shownColumns, frameRows, frameFlags);
        else
                drawMessageFrame(x, y, shownColumns, frameRows, frameFlags);
        // end draw message frame

        if(shownColumns < frameColumns) {
        	// Nothing but the frame is drawn until the opening animation reaches full width, so
        	// typing has not started yet either.
        	return;
        }
        int shownWidth = shownColumns * 18;
        
        // start draw prompt arrow, bobbing with the frame counter
        if((boxState & 0x8000100) == 0) {
            // Placed in the last tile column, 4 pixels further left, on the bottom row of the
            // frame.
            final Image arrow = SpriteCache.loadSprite(6, true);
            canvas.drawImage(arrow, 
                shownColumns * 18 + x - 18 - 4
                , frameRows * 18 + y - 18 + ((Clock.ticks & 3) >> 1));
        }
        // end draw prompt arrow
        
        if((boxState & 0x4000) != 0 && (portraitActors[0] != null) && (portraitActors[1] != null)) {
                // The tens digit of an expression picks the icon: expression 23 gives index 2,
                // frame 42.
                final int expressionFrames[] = {
                    6, 41, 42, 43, 44, 45
                };
        		
                for(int i = 0; i < CHOICE_COUNT; i++) {
                        // The icon is centred on portraitX and then shifted: right of screen
                        // centre by 10 or 31, left of it by -20 or -28, depending on
                        // Settings.language.
                        int iconWidth = SpriteCache.getChrWidth(2, expressionFrames[portraitActors[i].expression / 10]);
                        int iconOffsetX;
                        if(Settings.language == 0) {
                                iconOffsetX = ((portraitX[i] > (Canvas.width / 2)) ? 10          : -20);
                        } else {
                                iconOffsetX = ((portraitX[i] > (Canvas.width / 2)) ? 31          : -28);
                        }

                        SpriteCache.drawChrTinted(2, expressionFrames[portraitActors[i].expression / 10], (portraitX[i] - (iconWidth / 2)
                            ) + iconOffsetX, Canvas.height - 1, 0);
                }
        }

        // toCharArray() returns a new array on every call, so the in-place rewrites below last
        // only for this call. The slide commands avoid repeating themselves through portraitShown
        // instead.
        chars = text.toCharArray();
        // Characters are read from chars, but the end test uses the string's length; both are the
        // same size.
        final int length = text.length();
        while(true) {
            // Only characters past typedEnd wait for the timer; with 0x20000 set the timer
            // is zeroed, so the page fills in one frame.
            if(cursor > typedEnd) {
                if((boxState & 0x20000) != 0) {
                        typingTimer = 0;
                }

                if(--typingTimer > 0) {
                        return;
                }

                typingTimer = typingDelay;
                typedEnd = cursor;
            }

            // On acknowledgement the next page starts at typedEnd with the pen back at the
            // top left, and both wait bits are cleared.
            if((boxState & 0x4000000) != 0) {
                // Cleared on every frame while waiting, so a fast-forward on one page does not
                // skip the typing of the next page.
                boxState &= ~0x20000;

                if((boxState & 0x8000000) != 0) {
                        cursor = typedEnd;
                        redrawStart = cursor;
                        penX = marginX + x;
                        penY = marginY + y;
                        confirmTimer = 0;
                        boxState &= 0xF3FFFFFF;
                }
            }

            // Set by the end-of-text case in this pass; it leads to the tail, which marks all text
            // as shown.
            if((boxState & 0x2000000) != 0) {
                    break;
            }

            // Once all text is shown, the whole page keeps redrawing at once. An acknowledgement
            // then closes the box unless 0x200000 or 0x800 hold it open.
            if((boxState & 0x10000000) != 0) {
                    boxState |= 0x20000;
                    
                    if((boxState & 0x8000000) != 0 &&
                        (boxState & 0x200000) == 0 && (boxState & 0x800) == 0) {
                        finish();
                        return;
                    }
            }

            // A NUL inside the text ends the pass the same way as running past the end.
            if(cursor < length)
                    ch = chars[cursor];
            else {
                    ch = '\0';
            }

            switch(ch) {
            	case '\0':         boxState |= 0x2000000; 
            					   break;
                case '\t':                      // (ignored)
                case '\uFEFF':                  // (ignored, byte order mark)
                case '\b':                      // (ignored)
                    cursor++;
                    break;
                case '%': {
                    // reset timer
                    typingTimer = 0;
                    // Zeroing the timer means the next character past typedEnd gets -1 from the
                    // decrement and is revealed in the same frame, without waiting.
                    final int commandPos = cursor + 1;

                    // A '%' as the last character ends the pass here, before the end-of-text step
                    // runs.
                    if(commandPos >= length)
                        return;
                    ch = chars[commandPos];

                    switch(ch) {
                        // %N and %Q start a new line at the left margin. When that fills the page,
                        // typedEnd points past the command, so the next page starts right after
                        // it.
                        case 'N':
                        case 'Q': {
                            penX = marginX + x;
                            penY += lineSpacing;
                            cursor += 2;

                            // stop typing once the box is full
                            if(penY >= textBottom - lineSpacing) {
                                typedEnd = cursor;
                                boxState |= 0x4000000;
                                return;
                            }
                            break;
                        } case 'S': default: {
                            // "%S" and an unknown command are skipped, two characters.
                            cursor += 2;
                            break;
                        } case 'C': {
                            // change text colour
                            if(cursor + 2 >= length)
                                    return;

                            // One digit picks a palette pair: "%C3" gives text 0xF0F0F0 and
                            // outline 0x0C8500.
                            param = chars[cursor + 2] - '0';
                            fg = textPalette[param];
                            bg = outlinePalette[param];
                            // Written to the fields so later frames and the next start() begin
                            // with the new pair.
                            textColor = fg;
                            outlineColor = bg;

                            cursor += 3;
                            break;
                        } case 'P': {
                            // wait for confirmation
                            if((boxState & 0x4000000) == 0) {
                                typedEnd = cursor + 2;
                                boxState |= 0x4000000;
                            }
                            return;
                        } case 'I': {
                            chars[commandPos] = 'i';
                            cursor += 2;
                            penX = marginX + x;
                            boxState |= 8;
                            cursor++;
                            break;
                        } case 'i': {
                            cursor += 3;
                            break;
                        } case 'L': {
                            // Two decimal digits give the expression: "%L23" gives 23. start()
                            // must have created the portraits with 0x4000, or portraitActors[0] is
                            // null here.
                            portraitActors[0].expression = ((chars[cursor + 2] - '0') * 10) + (chars[cursor + 3] - '0');
                            cursor += 4;
                            redrawStart = cursor;
                            break;
                        } case 'R': {
                            portraitActors[1].expression = ((chars[cursor + 2] - '0') * 10) + (chars[cursor + 3] - '0');
                            cursor += 4;
                            redrawStart = cursor;
                            break;
                        } case 'A': {
                            // Example: "%A1" sets choiceStates[0] to 1 and choiceStates[1] to 0.
                            // Digits of 2 or more change neither entry.
                            param = chars[cursor + 2] - '0';
                            if(param < 2) {
                            	choiceStates[(param + 1) & 1] = 1;
                                choiceStates[param] = 0;
                            }

                            cursor += 3;
                            break;
                        } case 'G': {
                            // slide a choice portrait in
                            param = chars[cursor + 2] - '0';

                            // A portrait already in place costs nothing: the three characters are
                            // skipped and typing goes on.
                            if(portraitShown[param] == 1) {
                                cursor += 3;
                                break;
                            }
                            
                            boolean arrived;
                            // Each frame moves the portrait 20 pixels and returns, so text after
                            // %G waits until the portrait stops. The right one stops once it
                            // passes Canvas.width - 52 and is pinned there; the left one stops
                            // once it passes 52.
                            if(param == 1) {
                                if((portraitX[param] -= 20) < Canvas.width - 52) {
                                    portraitX[param] = Canvas.width - 52;
                                    portraitShown[param] = 1;
                                    arrived = true;
                                } else {
                                    arrived = false;
                                }
                            } else {
                                if((portraitX[param] += 20) > 52) {
                                    portraitX[param] = 52;
                                    portraitShown[param] = 1;
                                    arrived = true;
                                } else {
                                    arrived = false;
                                }
                            }

                            if(arrived) {
                                chars[commandPos] = 'g';
                            } else {
                                return;
                            }

                            cursor += 3;
                            redrawStart = cursor;
                            break;
                        } case 'O': {
                            // slide a choice portrait out
                            param = chars[cursor + 2] - '0';
                            // A portrait already out is skipped. If only tab, backspace or byte
                            // order mark characters follow, the box closes straight away.
                            if(portraitShown[param] == 0) {
                                cursor += 3;
                                if(countVisibleChars(chars, cursor) == 0) {
                                    finish();
                                    return;
                                }
                                break;
                            }

                            boolean arrived;
                            // Slides 20 pixels per frame, to beyond Canvas.width + 120 for the
                            // right portrait and below -120 for the left one. Both take nine
                            // frames from their resting spot.
                            if(param == 1) {
                                if((portraitX[param] += 20) > (Canvas.width + 120)) {
                                    portraitX[param] = (Canvas.width + 120);
                                    portraitShown[param] = 0;
                                    arrived = true;
                                } else {
                                    arrived = false;
                                }
                            } else {
                                if((portraitX[param] -= 20) < (-120)) {
                                    portraitX[param] = (-120);
                                    portraitShown[param] = 0;
                                    arrived = true;
                                } else {
                                    arrived = false;
                                }
                            }

                            if(arrived) {
                                chars[commandPos] = 'o';
                            } else {
                                return;
                            }

                            // Text ending in "%O0" closes the box as soon as the slide finishes,
                            // without waiting for an acknowledgement.
                            cursor += 3;
                            if(countVisibleChars(chars, cursor) == 0) {
                                finish();
                                return;
                            }
                            redrawStart = cursor;
                            break;
                        } case 'T': case 't': {
                            // "%T", then a colour digit (optionally after a byte order mark), then
                            // a label ending in '.'. The 't' form just skips to the '.'. Either
                            // way the text must contain a '.' after the command, and the cursor
                            // ends just past it.
                            if(ch == 'T') {
                                chars[commandPos] = 't';
                                cursor += 2;

                                // skip a byte order mark
                                if(chars[cursor] == '\uFEFF') {
                                    cursor++;
                                }

                                // get colour information
                                param = chars[cursor] - '0';
                                // Palette pair picked by the digit, the same way as for %C.
                                final int labelFg = textPalette[param];
                                final int labelBg = outlinePalette[param];
                                cursor++;
                                // ended get colour information
                                
                                // read the label up to '.'
                                labelBuffer.delete(0, 32);
                                while(!(chars[cursor] == '.')) {
                                    labelBuffer.append(chars[cursor++]);
                                }
                                
                                // The label's pixel width plus 24, split into whole 18-pixel tiles
                                // and a remainder.
                                final int labelWidth = messageFont.stringWidth(labelBuffer.toString()) + 24;
                                final int labelColumns = labelWidth / 18;
                                final int labelRemainder = labelWidth % 18;
                            } else {
                                while(!(chars[cursor] == '.')) {
                                    cursor++;
                                }
                            }

                            cursor++;
                            break;
                        }
                    }
                    
                    break;
                }
                default: {
                    // limitX is the x the pen may not pass before the line wraps.
                    int limitX;
                    // With 0x10 set the limit is the box pixel width minus 20; otherwise it is 24
                    // past textRight for language 0, and 10 short of it for others.
                    if((boxState & 0x10) != 0)
                            limitX = shownWidth - 20;
                    else {
                            limitX = Settings.language == 0 ?
                                            (textRight + 24) :
                                            (textRight - 10);
                    }

                    if(Settings.language == 0) {
                        // wrap before a word that would run past the limit
                        int wordX = penX;
                        // Scans at most 20 ASCII letters of the word at the cursor. Example: penX
                        // 200, limit 210 and letters 6 pixels wide give 206 and then 212, so the
                        // line wraps before the word's first letter.
                        for(int i = cursor; i < cursor + 20 && i < chars.length; i++) {
                            final char letter = chars[i];
                            if(!((letter >= 'A' && letter <= 'Z') ||
                                    (letter >= 'a' && letter <= 'z'))) {
                                break;
                            }

                            wordX = messageFont.charWidth(letter) + wordX;
                            if(wordX <= limitX) {
                                continue;
                            }

                            // The new line after a word wrap starts one space width in from the
                            // left margin.
                            penX = messageFont.charWidth(' ') + (marginX + x);
                            penY += lineSpacing;

                            // stop typing once the box is full
                            if(penY >= textBottom - lineSpacing) {
                                penY = marginY + y;
                                typedEnd = cursor;
                                boxState |= 0x4000000;
                                return;
                            }
                            break;
                        }
                    }

                    // measure() leaves the glyph width in metrics[0], and each drawChar call below
                    // is passed that width.
                    messageFont.measure("" + ch);
                    int glyphWidth = messageFont.metrics[0];
                    final float glyphX = penX;
                    final float glyphY = penY;
                    int style = outlineStyle;
                    // With canvas effects off, every glyph is drawn in the text colour alone.
                    if(!Canvas.effectsEnabled) {
                            style = 1;
                    }

                    // Every copy in bg is drawn before the fg copy, so the outline stays behind
                    // the letter.
                    if(style == 3) {
                            // shadow below and to the right
                            final float belowY = glyphY + 1.0F;
                            messageFont.drawChar(ch, glyphX, belowY, bg, glyphWidth);
                            messageFont.drawChar(ch, glyphX + 1.0F, belowY, bg, glyphWidth);
                            messageFont.drawChar(ch, glyphX, glyphY, fg, glyphWidth);
                    }

                    // Style 6 puts bg copies above, to the left, and below-left, below and
                    // below-right of the glyph.
                    if(style == 6) {
                            messageFont.drawChar(ch, glyphX, glyphY - 1.0F, bg, glyphWidth);
                            final float leftX = glyphX - 1.0F;
                            messageFont.drawChar(ch, leftX, glyphY, bg, glyphWidth);
                            final float belowY = glyphY + 1.0F;
                            messageFont.drawChar(ch, leftX, belowY, bg, glyphWidth);
                            messageFont.drawChar(ch, glyphX, belowY, bg, glyphWidth);
                            messageFont.drawChar(ch, glyphX + 1.0F, belowY, bg, glyphWidth);
                            messageFont.drawChar(ch, glyphX, glyphY, fg, glyphWidth);
                    }

                    // Style 8 surrounds the glyph on all sides, with one extra copy 2 pixels to
                    // the right.
                    if(style == 8) {
                            final float rightX = glyphX + 1.0F;
                            messageFont.drawChar(ch, rightX, glyphY, bg, glyphWidth);
                            final float leftX = glyphX - 1.0F;
                            messageFont.drawChar(ch, leftX, glyphY, bg, glyphWidth);
                            final float belowY = glyphY + 1.0F;
                            messageFont.drawChar(ch, leftX, belowY, bg, glyphWidth);
                            messageFont.drawChar(ch, glyphX, glyphY - 1.0F, bg, glyphWidth);
                            messageFont.drawChar(ch, glyphX + 2.0F, glyphY, bg, glyphWidth);
                            messageFont.drawChar(ch, glyphX, belowY, bg, glyphWidth);
                            messageFont.drawChar(ch, rightX, belowY, bg, glyphWidth);
                            messageFont.drawChar(ch, glyphX, glyphY, fg, glyphWidth);
                    } else {
                        // Styles other than 8 reach this call, so styles 3 and 6 draw the fg glyph
                        // a second time.
                        messageFont.drawChar(ch, glyphX, glyphY, fg, glyphWidth);
                    }

                    cursor++;
                    // The advance comes from charWidth, not from the measured glyph width.
                    int advance = messageFont.charWidth(ch);

                    // The test uses penX before the advance, so a glyph that starts past the limit
                    // is still drawn on this line and the wrap comes after it.
                    if(penX > limitX) {
                        penX = marginX + x;
                        penY += lineSpacing;
                        // stop typing once the box is full
                        if(penY >= textBottom - lineSpacing) {
                            typedEnd = cursor;
                            boxState |= 0x4000000;
                            return;
                        }
                    } else {
                        // advance display point
                        penX += advance;
                    }
                    break;
                }
            }
        }

        // Unless 0x800 is set, typedEnd goes back to redrawStart. With 0x20000 set below, the
        // following passes still show the whole page at once.
        if((boxState & 0x800) == 0)
                typedEnd = redrawStart;

        // Clears the end-of-pass bit and sets all-shown plus show-at-once, so the next
        // updateState() acknowledgement leads to finish().
        boxState &= 0xFDFFFFFF;
        boxState |= 0x10020000;
    }
    
}
