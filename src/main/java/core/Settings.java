package core;

/** The player's settings and where the data files sit in the assets. */
public final class Settings {

    /** Text language picked on the settings screen (0, 1, 2 or 4); stored as byte 1 of cfg. */
    public static int language;
    /** Folder of the image archives and message files in the assets; "" is the assets root. */
    public static String assetRoot = "";

    public void setLanguage(int language) {
        Settings.language = language;
    }
}
