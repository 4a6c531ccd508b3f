package app.render;

/** Thread that does nothing. */
public final class IdleThread extends Thread {
    /**
     * Starting it only creates a thread that ends at once, touching no state.
     */
    @Override
    public final void run() {
    }
}
