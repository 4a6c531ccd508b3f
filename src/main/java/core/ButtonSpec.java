package core;

/**
 * A touch button as InputState keeps it. flags: bit 31 set means the button is live; 0x00100000
 * puts x and y at the centre instead of the top-left corner; 0x01000000 (applied by addButton)
 * makes it a rectangle of 2 * width by 2 * height around x and y. state holds one bit per pointer
 * inside the button.
 */
public final class ButtonSpec {

    public int id;
    public int flags;
    public int x;
    public int y;
    public int width;
    public int height;
    public int state;

    public void reset() {
        id = flags = x = y = width = height = state = 0;
    }
}
