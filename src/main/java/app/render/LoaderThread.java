package app.render;

/**
 * 后台线程：运行后切回宿主 Activity 的 UI 线程，依次调用宿主的两个方法，异常忽略。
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
                    AdManager.applyRewardBannerVisible(host);
                    AdManager.applyBannerHidden(host);
                } catch (Exception e) {
                }
            }
        });
    }
}
