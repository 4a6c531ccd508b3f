/*
 * Opens the record "end_61". If it cannot be opened, this starts a StateSaver and stops. Otherwise
 * it reads 64 bytes into AppContext.scratch. Any exception ends the thread silently.
 */
package app.render;

import core.InputState;

/** Background thread that loads saved game state via InputState, or starts a save when there is none. */
public final class StateLoader extends Thread {
    public final AppContext owner;

    public StateLoader(AppContext appContext) {
        this.owner = appContext;
    }

    @Override
    public final void run() {
        try {
            byte[] buffer = new byte[64];
            if (!InputState.openRecord("end_61")) {
                owner.getClass();
                new StateSaver().start();
                return;
            }
            InputState.readRecord(64, buffer);
            int from = 0;
            int to = 0;
            // The copy stops at the shorter of the two arrays: if scratch is shorter the extra
            // bytes are dropped, and if it is longer its entries past 64 keep their old values.
            while (to < AppContext.scratch.length && from < buffer.length) {
                AppContext.scratch[to] = buffer[from];
                from++;
                to++;
            }
            int filled = 1;
            while (filled < 6 && AppContext.scratch[filled] > 0) {
                filled++;
            }
        } catch (Exception e) {
        }
    }
}
