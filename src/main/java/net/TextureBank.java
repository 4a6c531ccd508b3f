package net;

import java.util.HashMap;

/**
 * The wallet: counts of bought items by item id (201.., 301, 302) and the bought gold, which
 * the game adds to the score as spendable money (getScore) and spends before the score.
 */
public final class TextureBank {
    /** The wallet's gold. */
    public int goldBalance;
    private final HashMap<Integer, Integer> counts = new HashMap<>();

    /** Returns how many of item id the wallet holds, 0 when none. */
    public int getCount(int id) {
        Integer n = counts.get(id);
        return n == null ? 0 : n;
    }

    /** Adds n (negative to take) of item id. */
    public void addItem(int id, int n) {
        counts.put(id, getCount(id) + n);
    }

    /** Adds n (negative to spend) gold. */
    public void addGold(int n) {
        goldBalance += n;
    }
}
