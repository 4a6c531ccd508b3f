// Stand-in for the consent SDK's listener told when a consent-info update ends.
package consent;

public interface UpdateListener {
    void onUpdated(ConsentStatus status);
}
