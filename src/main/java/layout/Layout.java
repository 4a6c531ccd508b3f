package layout;

/** Screen placement sums, kept as the four terms the layout code names. */
public final class Layout {
    /** Returns base + a + b + c. */
    public static int position(int base, int a, int b, int c) {
        return base + a + b + c;
    }
}
