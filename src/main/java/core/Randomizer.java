package core;

import java.util.Random;

public final class Randomizer extends Random {

    /** True with the given chance in percent. */
    public boolean chance(int percent) {
        return nextInt(100) < percent;
    }
}
