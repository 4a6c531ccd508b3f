// Stand-in for the consent SDK's update result. The game hands it on as a ConsentFormError
// (ListenerWrapper to ConsentListener), so it is one; null means the update had no error.
package consent;

public final class ConsentStatus extends ConsentFormError {
}
