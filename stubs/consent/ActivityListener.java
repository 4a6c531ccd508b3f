// Stand-in for a consent SDK listener type the game implements (no call is made on it).
package consent;

public interface ActivityListener {
}
