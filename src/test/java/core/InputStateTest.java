/*
 * Tests InputState's static byte helpers and run-length decoder, its touch-driven button and pad
 * tracking, and the Clock timer. A touch changes what is held at once, but pressed and released
 * only change when endFrame closes the frame.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import clock.Clock;
import org.junit.Test;

public class InputStateTest {

    @Test
    public void bytesAreLittleEndian() {
        byte[] data = {0x34, 0x12, (byte) 0xFE, (byte) 0xFF, 0x78, 0x56, 0x34, (byte) 0x82};
        // The low byte comes first: 0x34, 0x12 reads as 0x1234, and 0xFE, 0xFF reads as the signed
        // short -2, which unsigned widens to 0xFFFE.
        assertEquals(0x1234, InputState.readShort(0, data));
        assertEquals(-2, InputState.readShort(2, data));
        assertEquals(0xFFFE, InputState.unsigned(InputState.readShort(2, data)));
        assertEquals(0x82345678, InputState.readInt(4, data));
        assertEquals(254, InputState.unsignedByte((byte) 0xFE));
        assertEquals(0xFFFFFFDE, InputState.mask(33));
        byte[] out = new byte[8];
        // Writing the same values back must rebuild the input bytes; writeShort takes the value
        // first, while writeInt takes the array first.
        InputState.writeShort((short) 0x1234, out, 0);
        InputState.writeShort((short) -2, out, 2);
        InputState.writeInt(out, 0x82345678, 4);
        assertArrayEquals(data, out);
    }

    @Test
    public void decompressExpandsCountValuePairs() {
        byte[] dst = new byte[6];
        // The input is count then value: 3 x 7, 1 x -1 and 2 x 0 fill the six output bytes, so the
        // trailing 9, 9 pair is never read.
        InputState.decompress(new byte[] {3, 7, 1, -1, 2, 0, 9, 9}, 6, dst);
        assertArrayEquals(new byte[] {7, 7, 7, -1, 0, 0}, dst);
    }

    @Test
    public void buttonsAreHitPressedHeldAndReleased() {
        InputState input = new InputState();
        ButtonSpec spec = new ButtonSpec();
        spec.flags = 0x80100000; // centred: x 80..119, y 90..109
        spec.id = 12;
        spec.x = 100;
        spec.y = 100;
        spec.width = 40;
        spec.height = 20;
        input.addButton(spec);
        input.touch(0, 0, 79, 95);
        assertFalse(input.held(12));
        input.touch(0, 2, 80, 90);
        assertTrue(input.held(12));
        assertFalse(input.isPressed(12));
        // Pressed turns true only after endFrame and is false again after the next endFrame, so it
        // lasts one frame.
        input.endFrame();
        assertTrue(input.isPressed(12));
        input.endFrame();
        assertFalse(input.isPressed(12));
        input.touch(0, 1, 80, 90);
        assertFalse(input.held(12));
        input.endFrame();
        assertTrue(input.released(12));
        assertFalse(input.isPressed(12));
        // With the top flag bit cleared, the button ignores a touch at its own centre.
        input.buttons[0].flags &= 0x7fffffff;
        input.touch(0, 0, 100, 100);
        assertFalse(input.held(12));
    }

    @Test
    public void doubledPadGivesDirections() {
        InputState input = new InputState();
        ButtonSpec spec = new ButtonSpec();
        spec.flags = 0x81100000; // doubled about (68, 200): x -62..197, y 130..269
        spec.x = 68;
        spec.y = 200;
        spec.width = 130;
        spec.height = 70;
        input.addButton(spec);
        // (190, 200) is level with the pad centre and to its right, so only dpad index 3 is set;
        // (20, 150) is above and to the left and sets indices 0 and 2; lifting the touch clears
        // all of them.
        input.touch(1, 0, 190, 200);
        assertEquals(3, input.touches[InputState.activeTouch].padDirection);
        assertArrayEquals(new int[] {0, 0, 0, 1}, input.dpad);
        input.touch(1, 2, 20, 150);
        assertEquals(8, input.touches[1].padDirection);
        assertArrayEquals(new int[] {1, 0, 1, 0}, input.dpad);
        input.touch(1, 1, 20, 150);
        assertArrayEquals(new int[] {0, 0, 0, 0}, input.dpad);
    }

    @Test
    public void clockTimerRunsForItsTime() {
        Clock.now = 1000;
        // A 5000 ms timer started at 1000 is still running at 5999 and has ended at 6000, so the
        // end time is exclusive.
        Clock.start(5000);
        Clock.now = 5999;
        assertTrue(Clock.isRunning());
        Clock.now = 6000;
        assertFalse(Clock.isRunning());
    }
}
