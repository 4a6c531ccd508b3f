package data;

/** One line of the download list: its type digit and its address. */
public final class DownloadEntry {
    public int type;
    public String url;
}
