package app.render;

/**
 * Background thread that switches to the host Activity's UI thread and there calls two AdManager
 * methods in turn, ignoring exceptions.
 */
public final class LoaderThread extends Thread {

    public final AdManager host;

    public LoaderThread(AdManager host) {
        this.host = host;
    }

    @Override
    public final void run() {
        super.run();
        // The banner calls are made on the UI thread, the one Android allows to change views.
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // The reward banner is applied first, then the banner is hidden.
                    AdManager.applySecondBannerVisible(host);
                    AdManager.applyBannerHidden(host);
                } catch (Exception e) {
                }
            }
        });
    }
}
