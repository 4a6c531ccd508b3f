package download;

import data.DownloadEntry;

/** The download step's list and outcome: 0 while fetching, then 1 or -1 for step 10 to report. */
public final class DownloadState {
    public static DownloadEntry[] entries;
    public static int result;
}
