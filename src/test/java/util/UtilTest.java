package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilTest {

    /** Script words are little-endian and unsigned. */
    @Test
    public void resolveOffsetReadsUnsignedLittleEndian() {
        byte[] data = {9, 0x34, (byte) 0x92};
        assertEquals(0x9234, ScriptUtil.resolveOffset(1, data));
    }

    /** Moves must match the inline v * 150 / 100 of the collision check: -4.5 gives -4. */
    @Test
    public void scaleAddTruncatesLikeInlineDivision() {
        assertEquals(6, Easing.scaleAdd(-3, 150, 100, 10));
    }

    @Test
    public void messageTimerRunsForItsTime() throws InterruptedException {
        MessageTimer.start(5000);
        assertTrue(MessageTimer.isActive());
        MessageTimer.start(30);
        Thread.sleep(60);
        assertFalse(MessageTimer.isActive());
    }
}
