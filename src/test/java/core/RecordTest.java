/*
 * Saves a record through InputState to the Robolectric app's storage and reads it back; before the
 * write, openRecord reports that no record exists.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    @Test
    public void recordIsWrittenAndReadBack() throws Exception {
        InputState.context = RuntimeEnvironment.getApplication();
        assertFalse(InputState.openRecord("save_75sp_0"));
        InputState.writeRecord(3, new byte[] {1, 2, 3, 4});
        assertTrue(InputState.openRecord("save_75sp_0"));
        byte[] data = new byte[5];
        // Only three bytes were written, so reading five leaves the last two at zero.
        InputState.readRecord(5, data);
        assertArrayEquals(new byte[] {1, 2, 3, 0, 0}, data);
    }
}
