package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import core.Font;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

    /** One line of 10 px in a 72 px box with 15 px margins: the page holds the 4th break. */
    @Test
    public void markupSetsColourBreaksLinesAndStopsAFullPage() throws Exception {
        DialogBox.messageFont = new Font(null, 8);
        DialogBox.messageFont.lineHeight = 9;
        DialogBox box = new DialogBox();
        // 0x20000 shows the page at once, 0x100 hides the prompt arrow.
        box.start("%C3%N%Q%N%N%Nx", 100, 0x20100);
        box.render();
        assertEquals(DialogBox.textPalette[3], box.textColor);
        assertEquals(DialogBox.outlinePalette[3], box.outlineColor);
        assertEquals(11, box.typedEnd);
        assertEquals(0x4000000, box.boxState & 0x4000000);
        // An unknown command is skipped: the text after it is read to its end.
        box.start("%X%N", 100, 0x20100);
        Thread reader = new Thread(box::render);
        reader.setDaemon(true);
        reader.start();
        reader.join(5000);
        assertEquals(0x10000000, box.boxState & 0x10000000);

        String parts = "ab%Qcd%Qef";
        assertEquals(2, GameConfig.countSegments(parts));
        assertEquals("cd", GameConfig.getSegment(1, parts));
        assertNull(GameConfig.getSegment(2, parts));
        assertEquals("text", AppContext.stripMarkerPrefix("ab%C12text"));
        assertArrayEquals(new int[] {DialogBox.textPalette[3], DialogBox.outlinePalette[3]},
                AppContext.parseColorIndex("x%C03y"));
        assertEquals(DialogBox.textPalette[6], AppContext.parseColorIndex("plain")[0]);
    }

    /** Table at 20 (short at 18), count byte at 22, then 18-byte records: key at 25, values at 27. */
    @Test
    public void readRecordPicksTheIndexthMatch() {
        byte[] data = new byte[80];
        data[18] = 20;
        data[22] = 3;
        int[] keys = {5, 9, 5};
        for (int i = 0; i < 3; i++) {
            data[25 + 18 * i] = (byte) keys[i];
            for (int v = 0; v < 7; v++) {
                data[27 + 18 * i + 2 * v] = (byte) (10 * i + v);
            }
        }
        GameConfig.miscData = data;
        assertArrayEquals(new short[] {20, 21, 22, 23, 24, 25, 26}, GameConfig.readRecord(5, 1));
        assertArrayEquals(new short[7], GameConfig.readRecord(7, 0));
        assertNull(GameConfig.readRecord(5, 3));
    }
}
