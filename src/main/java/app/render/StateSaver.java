/*
 * Copies AppContext.scratch into a 64-byte buffer and writes it to the record "end_61". Any
 * exception is swallowed.
 */
package app.render;

import core.InputState;

/** Background thread that saves the game state via InputState. */
public final class StateSaver extends Thread {
    @Override
    public final void run() {
        try {
            byte[] saveData = new byte[64];
            int pos = 0;
            InputState.openRecord("end_61");
            int i = 0;
            // A scratch longer than 64 bytes overruns saveData and throws, which the catch
            // swallows.
            while (i < AppContext.scratch.length) {
                saveData[pos] = AppContext.scratch[i];
                i++;
                pos++;
            }
            int filled = 1;
            while (filled < 6 && AppContext.scratch[filled] > 0) {
                filled++;
            }
            // The record is written only when scratch holds fewer than 64 bytes.
            if (pos < 64) {
                InputState.writeRecord(pos, saveData);
            }
        } catch (Exception e) {
        }
    }
}
