package app.render;

import java.io.InputStream;

import clock.Clock;
import core.Canvas;
import core.Font;
import core.Image;
import core.InputState;
import core.Settings;

/**
 * Message box drawn tile by tile and typed out one character at a time by render(). m_state is a
 * bit field: 0x1000000 closed, 0x20000 show the rest of the page at once, 0x4000000 waiting at a
 * page break, 0x8000000 the wait was acknowledged, 0x10000000 all text shown, 0x4000 two choice
 * portraits.
 */
public final class DialogBox {
	private final static int CHOICE_COUNT = 2;
	public static Canvas canvas;
	public static SpriteCache sprites;
	public static InputState key;
	public static Settings gameSettings;
	public static Font m_font;
	public static ScriptPlayer script;
	public int m_state;
	public long m_timeout, m_timer_count;
	public short m_width, m_height;
	public int m_grid_width, m_grid_height, m_revealed_height, m_pos_x, m_pos_y;
	public String m_lines;
	public short m_hspace, m_vspace;
	public int m_rgb_fg, m_rgb_bg;
	// glyph effect used by render(): 3, 6 and 8 draw extra copies in the background colour
	public int m_line_advance;
	public int m_line_height;
	public int m_text_timer, m_text_timer_reset;
	public int m_text_cursor, m_text_advance;
	public int[] choiceStates = new int[CHOICE_COUNT], m_choice_dest = new int[CHOICE_COUNT];
	public int[] m_choice_pos = new int[CHOICE_COUNT];
	public ActorState[] m_choice_portraits = new ActorState[CHOICE_COUNT];

    public static StringBuffer labelBuffer = new StringBuffer();
    
	/**
	 * Counts the characters from offset to the end, skipping tab, backspace and the byte order
	 * mark. Returns 0 when offset is at or past the end.
	 */
	public static int countVisibleChars(final char[] chars, int offset) {
        final int length = chars.length;
        int i = 0;
        int count = 0;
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
	 * No masking is done, so each part must be 0..255; (255, 216, 0) gives 0xFFD800.
	 */
	public static int createRgbInt(int r, int g, int b) {
        return r << 16 | g << 8 | b;
    }
	
    /**
     * Indexed by the digit after %C or %T and paired by index with m_bg_palette, so both arrays
     * must stay the same length and order.
     */
    public static int[] rgb_color = {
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

	public static int[] m_bg_palette = { 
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
     * Bits above 7 pick the file, numbered from 1, and the low 7 bits pick the entry; id 130 reads
     * entry 2 of msg2.bin. Returns null if anything throws.
     */
    public final static String loadMessage(int messageId) {
        byte[] buffer = new byte[4];
        String fileName = gameSettings.assetRoot + "/msg" + ((messageId >> 7) + 1) + ".bin";
        byte[] offsetBytes;
        try {
            InputStream in = key.openStream(fileName);
            InputState.readFully(in, buffer);
            // The first short of the 4-byte header is the entry count, and each entry is a 4-byte
            // record whose first short is the offset.
            short count = InputState.readShort(0, buffer);
            short[] offsets = new short[count];
            offsetBytes = new byte[offsets.length * 4];
            InputState.readFully(in, offsetBytes);
            for(int i = 0; i < offsets.length; i++) {
                    offsets[i] = InputState.readShort(i * 4, offsetBytes);
            }

            // The stream is reopened so the skip counts from the start of the file.
            in.close();
            in = key.openStream(fileName); 
            
            /* skip() may return early, so repeat it until the entry is reached. */
            long remaining = (short)(offsetBytes.length + 4) + offsets[messageId & 0x7F];
            try {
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

            // Length is the next offset minus this one, so the table needs one more record than
            // the last entry read.
            buffer = new byte[offsets[(messageId & 0x7F) + 1] - offsets[messageId & 0x7F]];
            InputState.readFully(in, buffer);
            in.close();
            return InputState.decodeString(buffer);
        } catch(Exception ex) {
        	return null;
        }
    }

    /**
     * Always draws with frame sprite 16.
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
                final Image image = sprites.loadSprite(2258, true);
                canvas.drawImage(image, x, y);
                return;
        }

        if((flags & 8) != 0) {
                return;
        }

        final Image image = sprites.loadSprite(spriteId, true);
        if(image == null) {
                return;
        }

        // The sheet is a 3x3 grid of 18x18 tiles numbered 0..8 row by row. With 4 columns the
        // right edge is at x + 54. With 1 column or row the opposite corners land on the same
        // spot.
        final int lastCol = cols - 1;
        final int lastRow = rows - 1;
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
     * These fields are static, so the last setup() call sets them for every box. A timer reset of
     * 3 shows one new character every third render() call. The box starts closed.
     */
    public final void setup(Font font, SpriteCache spriteCache, ScriptPlayer scriptPlayer) {
    	this.canvas = AppContext.canvas;
        this.m_font = font;
    	this.sprites = spriteCache;
    	this.key = AppContext.keyState;
    	this.script = scriptPlayer;
    	this.gameSettings = AppContext.audio;
    	m_text_timer_reset = 3;
    	m_text_timer = 3;
        m_state = 0x1000000;
    	m_lines = null;
	}
	
    /**
     * width is in pixels, rounded up to whole 18-pixel tiles: 100 gives 6 tiles, 108
     * pixels. The height is always 4 tiles, 72 pixels.
     */
    public final void start(String text, int width, int state) {
        int i;
        
        // Both portraits start off-screen, at -120 and at screenWidth + 120; m_choice_dest 0 marks
        // them as out.
        if((state & 0x4000) != 0) {
            for (i = 0; i < CHOICE_COUNT; i++) {
                m_choice_portraits[i] = new ActorState();
                m_choice_portraits[i].frame = 80;
                m_choice_dest[i] = 0;
            }
            
            m_choice_pos[0] = -120;
            m_choice_pos[1] = Canvas.width + 120;
        }
        
        m_lines = text;
        m_state = state;
        m_line_advance = 1;
        m_line_height = m_font.lineHeight + 1;
        
        m_revealed_height = width / 18;
        if(width % 18 != 0) {
                m_revealed_height++;
        }
        
        m_grid_width = 4;
        m_width = (short)(m_revealed_height * 18);
        m_height = (short)(m_grid_width * 18);
        m_grid_height = m_revealed_height;
        // With any of 0x20, 0x40 or 0x80 set, the frame opens from zero columns and render()
        // widens it.
        m_revealed_height = !((m_state & 0xE0) != 0) ? m_revealed_height : 0;
        
        m_timeout = 0L;
        m_timer_count = 0L; 
        m_pos_x = 0;
        m_pos_y = 0;

        // Colours carry over from the previous box, since finish() leaves them and %C stores into
        // them; they fall back to palette entry 0 only when both are 0.
        if(m_rgb_fg == 0 && m_rgb_bg == 0) {
                m_rgb_fg = rgb_color[0];
                m_rgb_bg = m_bg_palette[0];
        }

        // finish() zeroes the margins, so each new box gets 15 again.
        if(m_hspace == 0 && m_vspace == 0) {
                m_hspace = 15;
                m_vspace = 15;
        }

        m_text_cursor = 0;
        m_text_advance = 0;
    }

    /**
     * Called once per frame. Does nothing while the box is closed, and ignores keys while 0x400 is
     * set.
     */
    public final void updateState() {
        boolean acknowledge = false, showAll = false;
            
        if((m_state & 0x1000000) != 0) {
                return;
        }

        if((m_state & 0x400) == 0) {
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

        // m_timeout counts updateState() calls; 0 turns the automatic confirm off.
        if(m_timeout > 0) {
                if(m_timer_count >= m_timeout) {
                        showAll = true;
                        acknowledge = true;
                } else {
                        m_timer_count++;
                }
        }

        if(showAll)
                m_state |= 0x20000;

        // A key press or timeout counts as an acknowledgement only while waiting at a page break
        // or after all text is shown.
        if((m_state & 0x4000000) != 0 && acknowledge) {
                 m_state |= 0x8000000;
        }

        if((m_state & 0x10000000) != 0 && acknowledge) {
                 m_state |= 0x8000000;
        }
    }

    /**
     * Closes the dialog box.
     */
    public final void finish() {
        // Zeroed margins make the next start() restore the 15-pixel defaults.
        m_vspace = 0;
        m_hspace = 0;
        m_state |= 0x1000000;
        m_lines = null;
        m_timer_count = m_timeout;

        if((m_state & 0x4000) != 0) {
                for(int i = 0; i < CHOICE_COUNT; i++) {
                        m_choice_portraits[i] = null;
                }
        }

        // Clears 0x10000000, 0x8000000, 0x2000000, 0x20000 and 8 but keeps 0x1000000, so the box
        // stays closed.
        m_state &= 0xE5FDFFF7;

        // Releases character sheets 60..66.
        for(int i = 60; i <= 66; i++) {
                sprites.freeChr(i);
        }

        System.gc();
    }

    /**
     * Called once per frame. Redraws the page from m_text_cursor up to m_text_advance without
     * delay, then adds one character each time m_text_timer runs out.
     */
    public final void render() {
        int cursor, param, x, y, penX, penY;
        char ch;
        final char[] chars;
        
        if((m_state & 0x1000000) != 0) {
                return;
        }

        final String text = m_lines;
        int fg = m_rgb_fg, bg = m_rgb_bg;
        cursor = m_text_cursor;
        x = m_pos_x;
        y = m_pos_y;
        if((m_state & 2) != 0) {
                x += (Canvas.width - m_width) >> 1;
        }

        // Replaces y: a screen height of 320 and a box height of 72 with m_pos_y 0 give 124.
        if((m_state & 4) != 0) {
                y = (Canvas.height - (y + m_height)) >> 1;
        }

        penX = x + m_hspace;
        penY = y + m_vspace;
        // Subtracts both margins, so text stops m_hspace short of the right margin.
        int textRight = x + m_width - (m_hspace << 1);
        int textBottom = y + m_height - m_vspace;

        // start drawing portraits (choices)
        if((m_state & 0x4000) != 0 && (m_choice_portraits[0] != null) && (m_choice_portraits[1] != null)) {
               for(int i = 0; i < CHOICE_COUNT; i++) {
                   script.execute(m_choice_portraits[i], null);
                   final ActorState portrait = m_choice_portraits[i];
                   final int drawX = m_choice_pos[i], drawY = Canvas.height;
        	       if(portrait != null) {
        		   if(portrait.imageId > 1000) {
                       sprites.drawChrTinted((portrait.imageId - 1000), portrait.layer, drawX + portrait.offsetX, drawY + portrait.offsetY, portrait.mode);
                   } else {
                       final Image image = sprites.loadSprite(portrait.imageId, true);
                       SpriteCache.painter.drawTile(image, portrait.layer, portrait.width, portrait.height, portrait.offsetX + drawX, drawY + portrait.offsetY, portrait.mode);
                   }
               }
               }
        }
        // ended drawing portraits (choices)
        
        if((m_state & 0x20000) != 0)
                m_revealed_height = m_grid_height;

        // Widens by 2 columns per frame and recentres each time, so the box opens from the middle.
        if((m_state & 0x40) != 0) {
                if((m_revealed_height += 2) >= m_grid_height)
                        m_revealed_height = m_grid_height;

                x = (Canvas.width - (m_revealed_height * 18)) >> 1;
        }
        
        if((m_state & 0xA0) != 0) {
                if((m_revealed_height += 2) >= m_grid_height)
                        m_revealed_height = m_grid_height;
        }

        // Maps state bits to drawFrameTiles flags: 0x200 hides the frame, and 0x8000 draws sprite 2258
        // in its place.
        int frameFlags = 0;

        if((m_state & 0x200) != 0)
                frameFlags = 8;
        if((m_state & 0x1000) != 0)
                frameFlags |= 0x10;
        if((m_state & 0x2000) != 0)
                frameFlags |= 2;
        if((m_state & 0x8000) != 0)
                frameFlags |= 0x20;

        // start draw message frame
        if((m_state & 0x4000) != 0)
                drawMessageFrame(x, y, m_revealed_height, m_grid_width, frameFlags);
        else
                drawMessageFrame(x, y, m_revealed_height, m_grid_width, frameFlags);
        // end draw message frame

        if(m_revealed_height < m_grid_height) {
        	return;
        }
        // The box width in pixels, used as the wrap limit when 0x10 is set.
        int shownWidth = m_revealed_height * 18;
        
        // start draw prompt arrow, bobbing with the frame counter
        if((m_state & 0x8000100) == 0) {
            final Image arrow = sprites.loadSprite(6, true);
            canvas.drawImage(arrow, 
                m_revealed_height * 18 + x - 18 - 4
                , m_grid_width * 18 + y - 18 + ((Clock.ticks & 3) >> 1));
        }
        // end draw prompt arrow
        
        if((m_state & 0x4000) != 0 && (m_choice_portraits[0] != null) && (m_choice_portraits[1] != null)) {
                // expression / 10 indexes this table, so only expressions 0..59 can be drawn.
                final int expressionFrames[] = {
                    6, 41, 42, 43, 44, 45
                };
        		
                for(int i = 0; i < CHOICE_COUNT; i++) {
                        int iconWidth = sprites.getChrWidth(2, expressionFrames[m_choice_portraits[i].expression / 10]);
                        int iconOffsetX;
                        if(gameSettings.language == 0) {
                                iconOffsetX = ((m_choice_pos[i] > (Canvas.width / 2)) ? 10          : -20);
                        } else {
                                iconOffsetX = ((m_choice_pos[i] > (Canvas.width / 2)) ? 31          : -28);
                        }

                        sprites.drawChrTinted(2, expressionFrames[m_choice_portraits[i].expression / 10], (m_choice_pos[i] - (iconWidth / 2)
                            ) + iconOffsetX, Canvas.height - 1, 0);
                }
        }

        // toCharArray() returns a new array on every call, so the in-place rewrites below last
        // only for this call. The slide commands avoid repeating themselves through m_choice_dest
        // instead.
        chars = text.toCharArray();
        final int length = text.length();
        while(true) {
            // Only characters past m_text_advance wait for the timer; with 0x20000 set the timer
            // is zeroed, so the page fills in one frame.
            if(cursor > m_text_advance) {
                if((m_state & 0x20000) != 0) {
                        m_text_timer = 0;
                }

                if(--m_text_timer > 0) {
                        return;
                }

                m_text_timer = m_text_timer_reset;
                m_text_advance = cursor;
            }

            // On acknowledgement the next page starts at m_text_advance with the pen back at the
            // top left, and both wait bits are cleared.
            if((m_state & 0x4000000) != 0) {
                m_state &= ~0x20000;

                if((m_state & 0x8000000) != 0) {
                        cursor = m_text_advance;
                        m_text_cursor = cursor;
                        penX = m_hspace + x;
                        penY = m_vspace + y;
                        m_timer_count = 0;
                        m_state &= 0xF3FFFFFF;
                }
            }

            // Set by the end marker. After the loop the bit is cleared again and the text marked
            // as shown.
            if((m_state & 0x2000000) != 0) {
                    break;
            }

            // The box closes only after an acknowledgement, and never while 0x200000 or 0x800 is
            // set.
            if((m_state & 0x10000000) != 0) {
                    m_state |= 0x20000;
                    
                    if((m_state & 0x8000000) != 0 &&
                        (m_state & 0x200000) == 0 && (m_state & 0x800) == 0) {
                        finish();
                        return;
                    }
            }

            // Reading past the end gives '\0', the end marker.
            if(cursor < length)
                    ch = chars[cursor];
            else {
                    ch = '\0';
            }

            switch(ch) {
            	case '\0':         m_state |= 0x2000000; 
            					   break;
                case '\t':                      // (ignored)
                case '\uFEFF':                  // (ignored, byte order mark)
                case '\b':                      // (ignored)
                    cursor++;
                    break;
                // Zeroing the timer lets the character after a command appear without a typing
                // delay. A '%' as the last character returns without moving the cursor.
                case '%': {
                    // reset timer
                    m_text_timer = 0;
                    final int commandPos = cursor + 1;

                    if(commandPos >= length)
                        return;
                    ch = chars[commandPos];

                    switch(ch) {
                        case 'N':
                        case 'Q': {
                            penX = m_hspace + x;
                            penY += m_line_height;
                            cursor += 2;

                            // stop typing once the box is full
                            if(penY >= textBottom - m_line_height) {
                                m_text_advance = cursor;
                                m_state |= 0x4000000;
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

                            // A single digit: %C3 selects 0xF0F0F0 text on 0x0C8500. The choice is
                            // stored in the fields, so later boxes keep it.
                            param = chars[cursor + 2] - '0';
                            fg = rgb_color[param];
                            bg = m_bg_palette[param];
                            m_rgb_fg = fg;
                            m_rgb_bg = bg;

                            cursor += 3;
                            break;
                        } case 'P': {
                            // wait for confirmation
                            if((m_state & 0x4000000) == 0) {
                                m_text_advance = cursor + 2;
                                m_state |= 0x4000000;
                            }
                            return;
                        } case 'I': {
                            // Takes one argument character besides "%I", 3 in all, and sets bit 8,
                            // which finish() clears.
                            chars[commandPos] = 'i';
                            cursor += 2;
                            penX = m_hspace + x;
                            m_state |= 8;
                            cursor++;
                            break;
                        } case 'i': {
                            cursor += 3;
                            break;
                        } case 'L': {
                            // Two digits 00..99, but only 0..59 draw. This needs the portraits
                            // created by start() with 0x4000.
                            m_choice_portraits[0].expression = ((chars[cursor + 2] - '0') * 10) + (chars[cursor + 3] - '0');
                            cursor += 4;
                            m_text_cursor = cursor;
                            break;
                        } case 'R': {
                            m_choice_portraits[1].expression = ((chars[cursor + 2] - '0') * 10) + (chars[cursor + 3] - '0');
                            cursor += 4;
                            m_text_cursor = cursor;
                            break;
                        } case 'A': {
                            // A digit of 0 or 1 sets that choice's state to 0 and the other's to
                            // 1; higher digits change nothing.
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

                            // Once a portrait has arrived, this command only skips its 3
                            // characters.
                            if(m_choice_dest[param] == 1) {
                                cursor += 3;
                                break;
                            }
                            
                            boolean arrived;
                            if(param == 1) {
                                // Moves 20 pixels a frame and returns until it arrives, so the
                                // text after it waits. From -120 the left portrait reaches 52 on
                                // the 9th frame.
                                if((m_choice_pos[param] -= 20) < Canvas.width - 52) {
                                    m_choice_pos[param] = Canvas.width - 52;
                                    m_choice_dest[param] = 1;
                                    arrived = true;
                                } else {
                                    arrived = false;
                                }
                            } else {
                                if((m_choice_pos[param] += 20) > 52) {
                                    m_choice_pos[param] = 52;
                                    m_choice_dest[param] = 1;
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
                            m_text_cursor = cursor;
                            break;
                        } case 'O': {
                            // slide a choice portrait out
                            param = chars[cursor + 2] - '0';
                            if(m_choice_dest[param] == 0) {
                                cursor += 3;
                                // If only tabs, backspaces or byte order marks follow, the box
                                // closes here.
                                if(countVisibleChars(chars, cursor) == 0) {
                                    finish();
                                    return;
                                }
                                break;
                            }

                            boolean arrived;
                            if(param == 1) {
                                // Moves 20 pixels a frame back to its start position; from
                                // screenWidth - 52 the right portrait passes screenWidth + 120 on
                                // the 9th frame.
                                if((m_choice_pos[param] += 20) > (Canvas.width + 120)) {
                                    m_choice_pos[param] = (Canvas.width + 120);
                                    m_choice_dest[param] = 0;
                                    arrived = true;
                                } else {
                                    arrived = false;
                                }
                            } else {
                                if((m_choice_pos[param] -= 20) < (-120)) {
                                    m_choice_pos[param] = (-120);
                                    m_choice_dest[param] = 0;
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

                            cursor += 3;
                            if(countVisibleChars(chars, cursor) == 0) {
                                finish();
                                return;
                            }
                            m_text_cursor = cursor;
                            break;
                        } case 'T': case 't': {
                            // Format: "%T", an optional byte order mark, one colour digit, then a
                            // label ended by '.'. Both forms skip through the '.', and a label
                            // with no '.' runs off the end of the array.
                            if(ch == 'T') {
                                chars[commandPos] = 't';
                                cursor += 2;

                                // skip a byte order mark
                                if(chars[cursor] == '\uFEFF') {
                                    cursor++;
                                }

                                // get colour information
                                param = chars[cursor] - '0';
                                final int labelFg = rgb_color[param];
                                final int labelBg = m_bg_palette[param];
                                cursor++;
                                // ended get colour information
                                
                                // read the label up to '.'
                                labelBuffer.delete(0, 32);
                                while(!(chars[cursor] == '.')) {
                                    labelBuffer.append(chars[cursor++]);
                                }
                                
                                final int labelWidth = m_font.stringWidth(labelBuffer.toString()) + 24;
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
                    int limitX;
                    // With 0x10 set the limit is the box pixel width minus 20; otherwise it is 24
                    // past textRight for language 0, and 10 short of it for others.
                    if((m_state & 0x10) != 0)
                            limitX = shownWidth - 20;
                    else {
                            limitX = gameSettings.language == 0 ?
                                            (textRight + 24) :
                                            (textRight - 10);
                    }

                    if(gameSettings.language == 0) {
                        // wrap before a word that would run past the limit
                        int wordX = penX;
                        // Looks ahead at most 20 letters; only A-Z and a-z count as part of a
                        // word. A wrapped line is indented by one space width.
                        for(int i = cursor; i < cursor + 20 && i < chars.length; i++) {
                            final char letter = chars[i];
                            if(!((letter >= 'A' && letter <= 'Z') ||
                                    (letter >= 'a' && letter <= 'z'))) {
                                break;
                            }

                            wordX = m_font.charWidth(letter) + wordX;
                            if(wordX <= limitX) {
                                continue;
                            }

                            penX = m_font.charWidth(' ') + (m_hspace + x);
                            penY += m_line_height;

                            // stop typing once the box is full
                            if(penY >= textBottom - m_line_height) {
                                penY = m_vspace + y;
                                m_text_advance = cursor;
                                m_state |= 0x4000000;
                                return;
                            }
                            break;
                        }
                    }

                    // The measured width from metrics[0] is passed to every drawChar call below.
                    m_font.measure("" + ch);
                    int glyphWidth = m_font.metrics[0];
                    final float glyphX = penX;
                    final float glyphY = penY;
                    int style = m_line_advance;
                    // With effects off, every glyph is drawn plain.
                    if(!Canvas.effectsEnabled) {
                            style = 1;
                    }

                    // Styles 3 and 6 also reach the else branch below and draw the foreground
                    // glyph again.
                    if(style == 3) {
                            // shadow below and to the right
                            final float belowY = glyphY + 1.0F;
                            m_font.drawChar(ch, glyphX, belowY, bg, glyphWidth);
                            m_font.drawChar(ch, glyphX + 1.0F, belowY, bg, glyphWidth);
                            m_font.drawChar(ch, glyphX, glyphY, fg, glyphWidth);
                    }

                    if(style == 6) {
                            m_font.drawChar(ch, glyphX, glyphY - 1.0F, bg, glyphWidth);
                            final float leftX = glyphX - 1.0F;
                            m_font.drawChar(ch, leftX, glyphY, bg, glyphWidth);
                            final float belowY = glyphY + 1.0F;
                            m_font.drawChar(ch, leftX, belowY, bg, glyphWidth);
                            m_font.drawChar(ch, glyphX, belowY, bg, glyphWidth);
                            m_font.drawChar(ch, glyphX + 1.0F, belowY, bg, glyphWidth);
                            m_font.drawChar(ch, glyphX, glyphY, fg, glyphWidth);
                    }

                    if(style == 8) {
                            final float rightX = glyphX + 1.0F;
                            m_font.drawChar(ch, rightX, glyphY, bg, glyphWidth);
                            final float leftX = glyphX - 1.0F;
                            m_font.drawChar(ch, leftX, glyphY, bg, glyphWidth);
                            final float belowY = glyphY + 1.0F;
                            m_font.drawChar(ch, leftX, belowY, bg, glyphWidth);
                            m_font.drawChar(ch, glyphX, glyphY - 1.0F, bg, glyphWidth);
                            m_font.drawChar(ch, glyphX + 2.0F, glyphY, bg, glyphWidth);
                            m_font.drawChar(ch, glyphX, belowY, bg, glyphWidth);
                            m_font.drawChar(ch, rightX, belowY, bg, glyphWidth);
                            m_font.drawChar(ch, glyphX, glyphY, fg, glyphWidth);
                    } else {
                        m_font.drawChar(ch, glyphX, glyphY, fg, glyphWidth);
                    }

                    cursor++;
                    int advance = m_font.charWidth(ch);

                    // A character past the limit is still drawn on the current line; the pen then
                    // moves down without adding its width.
                    if(penX > limitX) {
                        penX = m_hspace + x;
                        penY += m_line_height;
                        // stop typing once the box is full
                        if(penY >= textBottom - m_line_height) {
                            m_text_advance = cursor;
                            m_state |= 0x4000000;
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

        // Unless 0x800 is set, a later redraw treats the whole page as already typed.
        if((m_state & 0x800) == 0)
                m_text_advance = m_text_cursor;

        // Clears the end bit so the next frame redraws, and marks all text shown with the page at
        // full speed.
        m_state &= 0xFDFFFFFF;
        m_state |= 0x10020000;
    }
    
}
