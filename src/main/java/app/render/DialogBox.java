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
	public int[] m_choice_states = new int[CHOICE_COUNT], m_choice_dest = new int[CHOICE_COUNT];
	public int[] m_choice_pos = new int[CHOICE_COUNT];
	public ActorState[] m_choice_portraits = new ActorState[CHOICE_COUNT];

    public static StringBuffer m_work_text = new StringBuffer();
    
	/**
	 * Counts the characters from fi_offset to the end, skipping tab, backspace and the byte order
	 * mark. Returns 0 when fi_offset is at or past the end.
	 */
	public static int countVisibleChars(final char[] fc_data, int fi_offset) {
        final int fi_data_len = fc_data.length;
        int fi_i = 0;
        int fi_count = 0;
        while(fi_offset + fi_i < fi_data_len) {
            switch(fc_data[fi_offset + fi_i]) {
                case '\t':
                case '\b':
                case '\uFEFF':
                    break;
                default: fi_count++;
            }

            fi_i++;
        }
        
        return fi_count;
    }
	
	/**
	 * No masking is done, so each part must be 0..255; (255, 216, 0) gives 0xFFD800.
	 */
	public static int createRgbInt(int fi_r, int fi_g, int fi_b) {
        return fi_r << 16 | fi_g << 8 | fi_b;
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
    public final static String loadMessage(int fi_msgid) {
        byte[] fb_buf = new byte[4];
        String fs_name = gameSettings.assetRoot + "/msg" + ((fi_msgid >> 7) + 1) + ".bin";
        byte[] fb_offsets;
        try {
            InputStream fs_in = key.openStream(fs_name);
            InputState.readFully(fs_in, fb_buf);
            // The first short of the 4-byte header is the entry count, and each entry is a 4-byte
            // record whose first short is the offset.
            short fi_count = InputState.readShort(0, fb_buf);
            short[] fa_offset = new short[fi_count];
            fb_offsets = new byte[fa_offset.length * 4];
            InputState.readFully(fs_in, fb_offsets);
            for(int fi_i = 0; fi_i < fa_offset.length; fi_i++) {
                    fa_offset[fi_i] = InputState.readShort(fi_i * 4, fb_offsets);
            }

            // The stream is reopened so the skip counts from the start of the file.
            fs_in.close();
            fs_in = key.openStream(fs_name); 
            
            /* skip() may return early, so repeat it until the entry is reached. */
            long fi_offset_remaining = (short)(fb_offsets.length + 4) + fa_offset[fi_msgid & 0x7F];
            try {
                while(true) {
                    long fi_skipped_bytes = fs_in.skip(fi_offset_remaining);
                    if(fi_skipped_bytes >= fi_offset_remaining) {
                        break;
                    } else {
                        fi_offset_remaining -= fi_skipped_bytes;
                    }

                    if(fi_offset_remaining > 0) {
                        continue;
                    } else {
                        break;
                    }
                }
            } catch(Exception ex) {
            }

            // Length is the next offset minus this one, so the table needs one more record than
            // the last entry read.
            fb_buf = new byte[fa_offset[(fi_msgid & 0x7F) + 1] - fa_offset[fi_msgid & 0x7F]];
            InputState.readFully(fs_in, fb_buf);
            fs_in.close();
            return InputState.decodeString(fb_buf);
        } catch(Exception ex) {
        	return null;
        }
    }

    /**
     * Always draws with frame sprite 16.
     */
    public static void drawMessageFrame(int fi_x, int fi_y, int fi_cols, int fi_rows, int fi_flags) {
        if((fi_flags & 2) != 0) {
                drawFrameTiles(fi_x, fi_y, fi_cols, fi_rows, fi_flags, 16);
        } else {
                drawFrameTiles(fi_x, fi_y, fi_cols, fi_rows, fi_flags, 16);
        }
    }

    /**
     * fi_cols and fi_rows are counts of 18-pixel tiles. Flag 0x20 draws sprite 2258 whole in place
     * of the tiles, and flag 8 draws nothing.
     */
    public static void drawFrameTiles(int fi_x, int fi_y, int fi_cols, int fi_rows, int fi_flags, int fi_sprite) {
        if((fi_flags & 0x20) != 0) {
                final Image fi_image = sprites.loadSprite(2258, true);
                canvas.drawImage(fi_image, fi_x, fi_y);
                return;
        }

        if((fi_flags & 8) != 0) {
                return;
        }

        final Image fi_image = sprites.loadSprite(fi_sprite, true);
        if(fi_image == null) {
                return;
        }

        // The sheet is a 3x3 grid of 18x18 tiles numbered 0..8 row by row. With 4 columns the
        // right edge is at fi_x + 54. With 1 column or row the opposite corners land on the same
        // spot.
        final int fi_last_col = fi_cols - 1;
        final int fi_last_row = fi_rows - 1;
        final int fi_right = fi_x + fi_last_col * 18;
        final int fi_bottom = fi_y + fi_last_row * 18;

        // corners
        canvas.drawTile(fi_image, 0, 18, 18, fi_x, fi_y, 0);
        canvas.drawTile(fi_image, 2, 18, 18, fi_right, fi_y, 0);
        canvas.drawTile(fi_image, 6, 18, 18, fi_x, fi_bottom, 0);
        canvas.drawTile(fi_image, 8, 18, 18, fi_right, fi_bottom, 0);

        // top and bottom edges
        for(int fi_col = 1, fi_tx = fi_x + 18; fi_col < fi_last_col; fi_col++, fi_tx += 18) {
                canvas.drawTile(fi_image, 1, 18, 18, fi_tx, fi_y, 0);
                canvas.drawTile(fi_image, 7, 18, 18, fi_tx, fi_bottom, 0);
        }

        // left and right edges
        for(int fi_row = 1, fi_ty = fi_y + 18; fi_row < fi_last_row; fi_row++, fi_ty += 18) {
                canvas.drawTile(fi_image, 3, 18, 18, fi_x, fi_ty, 0);
                canvas.drawTile(fi_image, 5, 18, 18, fi_right, fi_ty, 0);
        }

        // centre
        for(int fi_row = 1, fi_ty = fi_y + 18; fi_row < fi_last_row; fi_row++, fi_ty += 18) {
                for(int fi_col = 1, fi_tx = fi_x + 18; fi_col < fi_last_col; fi_col++, fi_tx += 18) {
                        canvas.drawTile(fi_image, 4, 18, 18, fi_tx, fi_ty, 0);
                }
        }
    }
    
    /**
     * These fields are static, so the last setup() call sets them for every box. A timer reset of
     * 3 shows one new character every third render() call. The box starts closed.
     */
    public final void setup(Font af, SpriteCache hg, ScriptPlayer ac) {
    	final Canvas g = AppContext.canvas;
    	Settings app = AppContext.audio;
        final InputState d = AppContext.keyState;
        gameSettings = AppContext.audio;
    	this.canvas = g;
        this.m_font = af;
    	this.sprites = hg;
    	this.key = d;
    	this.script = ac;
    	this.gameSettings = app;
    	m_text_timer_reset = 3;
    	m_text_timer = 3;
        m_state = 0x1000000;
    	m_lines = null;
	}
	
    /**
     * fi_params is the width in pixels, rounded up to whole 18-pixel tiles: 100 gives 6 tiles, 108
     * pixels. The height is always 4 tiles, 72 pixels.
     */
    public final void start(String fs_in, int fi_params, int fi_state) {
        int i;
        
        // Both portraits start off-screen, at -120 and at screenWidth + 120; m_choice_dest 0 marks
        // them as out.
        if((fi_state & 0x4000) != 0) {
            for (i = 0; i < CHOICE_COUNT; i++) {
                m_choice_portraits[i] = new ActorState();
                m_choice_portraits[i].frame = 80;
                m_choice_dest[i] = 0;
            }
            
            m_choice_pos[0] = -120;
            m_choice_pos[1] = Canvas.width + 120;
        }
        
        m_lines = fs_in;
        m_state = fi_state;
        m_line_advance = 1;
        m_line_height = m_font.lineHeight + 1;
        
        m_revealed_height = fi_params / 18;
        if(fi_params % 18 != 0) {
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
        boolean fb_sound_timeout = false, fb_confirm = false;
            
        if((m_state & 0x1000000) != 0) {
                return;
        }

        if((m_state & 0x400) == 0) {
                fb_confirm = key.isPressed(19);
                if(key.isPressed(20)) {
                        fb_confirm = true;
                }
                if(key.isPressed(21)) {
                        fb_confirm = true;
                }
                if(key.isPressed(22)) {
                        fb_confirm = true;
                }

                if(key.isPressed(12) ||
                   key.isPressed(1) ||
                   key.isPressed(23)) {
                        fb_sound_timeout = true;
                        fb_confirm = true;
                } else {
                        final InputState sys_key = key;
                        boolean any_key = false;
                        // Every code 0..127 is scanned, so 19 to 22 land here too and also set
                        // fb_sound_timeout.
                        for(int key_code = 127; key_code >= 0; key_code--) {
                                if(sys_key.isPressed(key_code)) {
                                        any_key = true;
                                        break;
                                }
                        }

                        if(any_key) {
                                fb_sound_timeout = true;
                                fb_confirm = true;
                        }
                }
        }

        // m_timeout counts updateState() calls; 0 turns the automatic confirm off.
        if(m_timeout > 0) {
                if(m_timer_count >= m_timeout) {
                        fb_confirm = true;
                        fb_sound_timeout = true;
                } else {
                        m_timer_count++;
                }
        }

        if(fb_confirm)
                m_state |= 0x20000;

        // A key press or timeout counts as an acknowledgement only while waiting at a page break
        // or after all text is shown.
        if((m_state & 0x4000000) != 0 && fb_sound_timeout) {
                 m_state |= 0x8000000;
        }

        if((m_state & 0x10000000) != 0 && fb_sound_timeout) {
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
                for(int fi_i = 0; fi_i < CHOICE_COUNT; fi_i++) {
                        m_choice_portraits[fi_i] = null;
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
        int fi_cursor, fi_param, fi_x, fi_y, fi_pen_x, fi_pen_y;
        char fc_op;
        final char[] fc_data;
        
        if((m_state & 0x1000000) != 0) {
                return;
        }

        final String fs_lines = m_lines;
        int fi_fg = m_rgb_fg, fi_bg = m_rgb_bg;
        fi_cursor = m_text_cursor;
        fi_x = m_pos_x;
        fi_y = m_pos_y;
        if((m_state & 2) != 0) {
                fi_x += (Canvas.width - m_width) >> 1;
        }

        // Replaces fi_y: a screen height of 320 and a box height of 72 with m_pos_y 0 give 124.
        if((m_state & 4) != 0) {
                fi_y = (Canvas.height - (fi_y + m_height)) >> 1;
        }

        fi_pen_x = fi_x + m_hspace;
        fi_pen_y = fi_y + m_vspace;
        // Subtracts both margins, so text stops m_hspace short of the right margin.
        int fi_right = fi_x + m_width - (m_hspace << 1);
        int fi_bot = fi_y + m_height - m_vspace;

        // start drawing portraits (choices)
        if((m_state & 0x4000) != 0 && (m_choice_portraits[0] != null) && (m_choice_portraits[1] != null)) {
               for(int i = 0; i < CHOICE_COUNT; i++) {
                   script.execute(m_choice_portraits[i], null);
                   final ActorState sprite = m_choice_portraits[i];
                   final int doorX = m_choice_pos[i], doorY = Canvas.height;
        	       if(sprite != null) {
        		   if(sprite.imageId > 1000) {
                       sprites.drawChrTinted((sprite.imageId - 1000), sprite.layer, doorX + sprite.offsetX, doorY + sprite.offsetY, sprite.mode);
                   } else {
                       final Image fi_image = sprites.loadSprite(sprite.imageId, true);
                       SpriteCache.painter.drawTile(fi_image, sprite.layer, sprite.width, sprite.height, sprite.offsetX + doorX, doorY + sprite.offsetY, sprite.mode);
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

                fi_x = (Canvas.width - (m_revealed_height * 18)) >> 1;
        }
        
        if((m_state & 0xA0) != 0) {
                if((m_revealed_height += 2) >= m_grid_height)
                        m_revealed_height = m_grid_height;
        }

        // Maps state bits to drawFrameTiles flags: 0x200 hides the frame, and 0x8000 draws sprite 2258
        // in its place.
        int fi_transparent = 0;

        if((m_state & 0x200) != 0)
                fi_transparent = 8;
        if((m_state & 0x1000) != 0)
                fi_transparent |= 0x10;
        if((m_state & 0x2000) != 0)
                fi_transparent |= 2;
        if((m_state & 0x8000) != 0)
                fi_transparent |= 0x20;

        // start draw message frame
        if((m_state & 0x4000) != 0)
                drawMessageFrame(fi_x, fi_y, m_revealed_height, m_grid_width, fi_transparent);
        else
                drawMessageFrame(fi_x, fi_y, m_revealed_height, m_grid_width, fi_transparent);
        // end draw message frame

        if(m_revealed_height < m_grid_height) {
        	return;
        }
        // The box width in pixels, used as the wrap limit when 0x10 is set.
        int height = m_revealed_height * 18;
        
        // start draw prompt arrow, bobbing with the frame counter
        if((m_state & 0x8000100) == 0) {
            final Image blink_arrow = sprites.loadSprite(6, true);
            canvas.drawImage(blink_arrow, 
                m_revealed_height * 18 + fi_x - 18 - 4
                , m_grid_width * 18 + fi_y - 18 + ((Clock.ticks & 3) >> 1));
        }
        // end draw prompt arrow
        
        if((m_state & 0x4000) != 0 && (m_choice_portraits[0] != null) && (m_choice_portraits[1] != null)) {
                // expression / 10 indexes this table, so only expressions 0..59 can be drawn.
                final int choice_gfx[] = {
                    6, 41, 42, 43, 44, 45
                };
        		
                for(int i = 0; i < CHOICE_COUNT; i++) {
                        int choice_text_width = sprites.getChrWidth(2, choice_gfx[m_choice_portraits[i].expression / 10]);
                        int choice_text_offset_x;
                        if(gameSettings.language == 0) {
                                choice_text_offset_x = ((m_choice_pos[i] > (Canvas.width / 2)) ? 10          : -20);
                        } else {
                                choice_text_offset_x = ((m_choice_pos[i] > (Canvas.width / 2)) ? 31          : -28);
                        }

                        sprites.drawChrTinted(2, choice_gfx[m_choice_portraits[i].expression / 10], (m_choice_pos[i] - (choice_text_width / 2)
                            ) + choice_text_offset_x, Canvas.height - 1, 0);
                }
        }

        // toCharArray() returns a new array on every call, so the in-place rewrites below last
        // only for this call. The slide commands avoid repeating themselves through m_choice_dest
        // instead.
        fc_data = fs_lines.toCharArray();
        final int fi_data_size = fs_lines.length();
        while(true) {
            // Only characters past m_text_advance wait for the timer; with 0x20000 set the timer
            // is zeroed, so the page fills in one frame.
            if(fi_cursor > m_text_advance) {
                if((m_state & 0x20000) != 0) {
                        m_text_timer = 0;
                }

                if(--m_text_timer > 0) {
                        return;
                }

                m_text_timer = m_text_timer_reset;
                m_text_advance = fi_cursor;
            }

            // On acknowledgement the next page starts at m_text_advance with the pen back at the
            // top left, and both wait bits are cleared.
            if((m_state & 0x4000000) != 0) {
                m_state &= ~0x20000;

                if((m_state & 0x8000000) != 0) {
                        fi_cursor = m_text_advance;
                        m_text_cursor = fi_cursor;
                        fi_pen_x = m_hspace + fi_x;
                        fi_pen_y = m_vspace + fi_y;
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
            if(fi_cursor < fi_data_size)
                    fc_op = fc_data[fi_cursor];
            else {
                    fc_op = '\0';
            }

            switch(fc_op) {
            	case '\0':         m_state |= 0x2000000; 
            					   break;
                case '\t':                      // (ignored)
                case '\uFEFF':                  // (ignored, byte order mark)
                case '\b':                      // (ignored)
                    fi_cursor++;
                    break;
                // Zeroing the timer lets the character after a command appear without a typing
                // delay. A '%' as the last character returns without moving the cursor.
                case '%': {
                    // reset timer
                    m_text_timer = 0;
                    final int fi_op_pos = fi_cursor + 1;

                    if(fi_op_pos >= fi_data_size)
                        return;
                    fc_op = fc_data[fi_op_pos];

                    switch(fc_op) {
                        case 'N':
                        case 'Q': {
                            fi_pen_x = m_hspace + fi_x;
                            fi_pen_y += m_line_height;
                            fi_cursor += 2;

                            // stop typing once the box is full
                            if(fi_pen_y >= fi_bot - m_line_height) {
                                m_text_advance = fi_cursor;
                                m_state |= 0x4000000;
                                return;
                            }
                            break;
                        } case 'S': default: {
                            // "%S" and an unknown command are skipped, two characters.
                            fi_cursor += 2;
                            break;
                        } case 'C': {
                            // change text colour
                            if(fi_cursor + 2 >= fi_data_size)
                                    return;

                            // A single digit: %C3 selects 0xF0F0F0 text on 0x0C8500. The choice is
                            // stored in the fields, so later boxes keep it.
                            fi_param = fc_data[fi_cursor + 2] - '0';
                            fi_fg = rgb_color[fi_param];
                            fi_bg = m_bg_palette[fi_param];
                            m_rgb_fg = fi_fg;
                            m_rgb_bg = fi_bg;

                            fi_cursor += 3;
                            break;
                        } case 'P': {
                            // wait for confirmation
                            if((m_state & 0x4000000) == 0) {
                                m_text_advance = fi_cursor + 2;
                                m_state |= 0x4000000;
                            }
                            return;
                        } case 'I': {
                            // Takes one argument character besides "%I", 3 in all, and sets bit 8,
                            // which finish() clears.
                            fc_data[fi_op_pos] = 'i';
                            fi_cursor += 2;
                            fi_pen_x = m_hspace + fi_x;
                            m_state |= 8;
                            fi_cursor++;
                            break;
                        } case 'i': {
                            fi_cursor += 3;
                            break;
                        } case 'L': {
                            // Two digits 00..99, but only 0..59 draw. This needs the portraits
                            // created by start() with 0x4000.
                            m_choice_portraits[0].expression = ((fc_data[fi_cursor + 2] - '0') * 10) + (fc_data[fi_cursor + 3] - '0');
                            fi_cursor += 4;
                            m_text_cursor = fi_cursor;
                            break;
                        } case 'R': {
                            m_choice_portraits[1].expression = ((fc_data[fi_cursor + 2] - '0') * 10) + (fc_data[fi_cursor + 3] - '0');
                            fi_cursor += 4;
                            m_text_cursor = fi_cursor;
                            break;
                        } case 'A': {
                            // A digit of 0 or 1 sets that choice's state to 0 and the other's to
                            // 1; higher digits change nothing.
                            fi_param = (int)(fc_data[fi_cursor + 2] - '0');
                            if(fi_param < 2) {
                            	m_choice_states[(fi_param + 1) & 1] = 1;
                                m_choice_states[fi_param] = 0;
                            }

                            fi_cursor += 3;
                            break;
                        } case 'G': {
                            // slide a choice portrait in
                            fi_param = (int)(fc_data[fi_cursor + 2] - '0');

                            // Once a portrait has arrived, this command only skips its 3
                            // characters.
                            if(m_choice_dest[fi_param] == 1) {
                                fi_cursor += 3;
                                break;
                            }
                            
                            boolean was_finished;
                            if(fi_param == 1) {
                                // Moves 20 pixels a frame and returns until it arrives, so the
                                // text after it waits. From -120 the left portrait reaches 52 on
                                // the 9th frame.
                                if((m_choice_pos[fi_param] -= 20) < Canvas.width - 52) {
                                    m_choice_pos[fi_param] = Canvas.width - 52;
                                    m_choice_dest[fi_param] = 1;
                                    was_finished = true;
                                } else {
                                    was_finished = false;
                                }
                            } else {
                                if((m_choice_pos[fi_param] += 20) > 52) {
                                    m_choice_pos[fi_param] = 52;
                                    m_choice_dest[fi_param] = 1;
                                    was_finished = true;
                                } else {
                                    was_finished = false;
                                }
                            }

                            if(was_finished == true) {
                                fc_data[fi_op_pos] = 'g';
                            } else {
                                return;
                            }

                            fi_cursor += 3;
                            m_text_cursor = fi_cursor;
                            break;
                        } case 'O': {
                            // slide a choice portrait out
                            fi_param = (int)(fc_data[fi_cursor + 2] - '0');
                            if(m_choice_dest[fi_param] == 0) {
                                fi_cursor += 3;
                                // If only tabs, backspaces or byte order marks follow, the box
                                // closes here.
                                if(countVisibleChars(fc_data, fi_cursor) == 0) {
                                    finish();
                                    return;
                                }
                                break;
                            }

                            boolean was_finished;
                            if(fi_param == 1) {
                                // Moves 20 pixels a frame back to its start position; from
                                // screenWidth - 52 the right portrait passes screenWidth + 120 on
                                // the 9th frame.
                                if((m_choice_pos[fi_param] += 20) > (Canvas.width + 120)) {
                                    m_choice_pos[fi_param] = (Canvas.width + 120);
                                    m_choice_dest[fi_param] = 0;
                                    was_finished = true;
                                } else {
                                    was_finished = false;
                                }
                            } else {
                                if((m_choice_pos[fi_param] -= 20) < (-120)) {
                                    m_choice_pos[fi_param] = (-120);
                                    m_choice_dest[fi_param] = 0;
                                    was_finished = true;
                                } else {
                                    was_finished = false;
                                }
                            }

                            if(was_finished == true) {
                                fc_data[fi_op_pos] = 'o';
                            } else {
                                return;
                            }

                            fi_cursor += 3;
                            if(countVisibleChars(fc_data, fi_cursor) == 0) {
                                finish();
                                return;
                            }
                            m_text_cursor = fi_cursor;
                            break;
                        } case 'T': case 't': {
                            // Format: "%T", an optional byte order mark, one colour digit, then a
                            // label ended by '.'. Both forms skip through the '.', and a label
                            // with no '.' runs off the end of the array.
                            if(fc_op == 'T') {
                                data_mark: {
                                    fc_data[fi_op_pos] = 't';
                                }
                                fi_cursor += 2;

                                // skip a byte order mark
                                if(fc_data[fi_cursor] == '\uFEFF') {
                                    fi_cursor++;
                                }

                                // get colour information
                                fi_param = fc_data[fi_cursor] - '0';
                                final int fi_choice_fg = rgb_color[fi_param];
                                final int fi_choice_bg = m_bg_palette[fi_param];
                                fi_cursor++;
                                // ended get colour information
                                
                                // read the label up to '.'
                                m_work_text.delete(0, 32);
                                while(!(fc_data[fi_cursor] == '.')) {
                                    m_work_text.append(fc_data[fi_cursor++]);
                                }
                                
                                final int choice_text_width = m_font.stringWidth(m_work_text.toString()) + 24;
                                final int choice_grid_width = choice_text_width / 18;
                                final int choice_grid_remainder = choice_text_width % 18;
                            } else {
                                while(!(fc_data[fi_cursor] == '.')) {
                                    fi_cursor++;
                                }
                            }

                            fi_cursor++;
                            break;
                        }
                    }
                    
                    break;
                }
                default: {
                    int fi_limit_x;
                    // With 0x10 set the limit is the box pixel width minus 20; otherwise it is 24
                    // past fi_right for language 0, and 10 short of it for others.
                    if((m_state & 0x10) != 0)
                            fi_limit_x = height - 20;
                    else {
                            fi_limit_x = gameSettings.language == 0 ?
                                            (fi_right + 24) :
                                            (fi_right - 10);
                    }

                    if(gameSettings.language == 0) {
                        // wrap before a word that would run past the limit
                        int fi_word_x = fi_pen_x;
                        // Looks ahead at most 20 letters; only A-Z and a-z count as part of a
                        // word. A wrapped line is indented by one space width.
                        for(int fi_i = fi_cursor; fi_i < fi_cursor + 20 && fi_i < fc_data.length; fi_i++) {
                            final char fc_ch = fc_data[fi_i];
                            if(!((fc_ch >= 'A' && fc_ch <= 'Z') ||
                                    (fc_ch >= 'a' && fc_ch <= 'z'))) {
                                break;
                            }

                            fi_word_x = m_font.charWidth(fc_ch) + fi_word_x;
                            if(fi_word_x <= fi_limit_x) {
                                continue;
                            }

                            fi_pen_x = m_font.charWidth(' ') + (m_hspace + fi_x);
                            fi_pen_y += m_line_height;

                            // stop typing once the box is full
                            if(fi_pen_y >= fi_bot - m_line_height) {
                                fi_pen_y = m_vspace + fi_y;
                                m_text_advance = fi_cursor;
                                m_state |= 0x4000000;
                                return;
                            }
                            break;
                        }
                    }

                    // The measured width from metrics[0] is passed to every drawChar call below.
                    m_font.measure("" + fc_op);
                    int ch_width = m_font.metrics[0];
                    final float ff_x = fi_pen_x;
                    final float ff_y = fi_pen_y;
                    int fi_style = m_line_advance;
                    // With effects off, every glyph is drawn plain.
                    if(!Canvas.effectsEnabled) {
                            fi_style = 1;
                    }

                    // Styles 3 and 6 also reach the else branch below and draw the foreground
                    // glyph again.
                    if(fi_style == 3) {
                            // shadow below and to the right
                            final float ff_below = ff_y + 1.0F;
                            m_font.drawChar(fc_op, ff_x, ff_below, fi_bg, ch_width);
                            m_font.drawChar(fc_op, ff_x + 1.0F, ff_below, fi_bg, ch_width);
                            m_font.drawChar(fc_op, ff_x, ff_y, fi_fg, ch_width);
                    }

                    if(fi_style == 6) {
                            m_font.drawChar(fc_op, ff_x, ff_y - 1.0F, fi_bg, ch_width);
                            final float ff_left = ff_x - 1.0F;
                            m_font.drawChar(fc_op, ff_left, ff_y, fi_bg, ch_width);
                            final float ff_below = ff_y + 1.0F;
                            m_font.drawChar(fc_op, ff_left, ff_below, fi_bg, ch_width);
                            m_font.drawChar(fc_op, ff_x, ff_below, fi_bg, ch_width);
                            m_font.drawChar(fc_op, ff_x + 1.0F, ff_below, fi_bg, ch_width);
                            m_font.drawChar(fc_op, ff_x, ff_y, fi_fg, ch_width);
                    }

                    if(fi_style == 8) {
                            final float ff_right = ff_x + 1.0F;
                            m_font.drawChar(fc_op, ff_right, ff_y, fi_bg, ch_width);
                            final float ff_left = ff_x - 1.0F;
                            m_font.drawChar(fc_op, ff_left, ff_y, fi_bg, ch_width);
                            final float ff_below = ff_y + 1.0F;
                            m_font.drawChar(fc_op, ff_left, ff_below, fi_bg, ch_width);
                            m_font.drawChar(fc_op, ff_x, ff_y - 1.0F, fi_bg, ch_width);
                            m_font.drawChar(fc_op, ff_x + 2.0F, ff_y, fi_bg, ch_width);
                            m_font.drawChar(fc_op, ff_x, ff_below, fi_bg, ch_width);
                            m_font.drawChar(fc_op, ff_right, ff_below, fi_bg, ch_width);
                            m_font.drawChar(fc_op, ff_x, ff_y, fi_fg, ch_width);
                    } else {
                        m_font.drawChar(fc_op, ff_x, ff_y, fi_fg, ch_width);
                    }

                    fi_cursor++;
                    int fi_advance = m_font.charWidth(fc_op);

                    // A character past the limit is still drawn on the current line; the pen then
                    // moves down without adding its width.
                    if(fi_pen_x > fi_limit_x) {
                        fi_pen_x = m_hspace + fi_x;
                        fi_pen_y += m_line_height;
                        // stop typing once the box is full
                        if(fi_pen_y >= fi_bot - m_line_height) {
                            m_text_advance = fi_cursor;
                            m_state |= 0x4000000;
                            return;
                        }
                    } else {
                        // advance display point
                        fi_pen_x += fi_advance;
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
