// Stand-in for the consent SDK's form error, as the game reads it (never raised here).
package consent;

public class ConsentFormError {
    public int errorCode;
    public String message;
}
