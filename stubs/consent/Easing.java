// Stand-in for the consent SDK's parser of the stored privacy-options requirement status.
package consent;

import java.util.Arrays;

public final class Easing {

    /** UNKNOWN gives 1, NOT_REQUIRED 2, REQUIRED 3 (anything else 0). */
    public static int parseStatus(String status) {
        return Arrays.asList("UNKNOWN", "NOT_REQUIRED", "REQUIRED").indexOf(status) + 1;
    }
}
