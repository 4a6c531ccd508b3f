package app.render;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The renderer's messages to the UI thread: 8 shows the progress dialog, 11 dismisses it and 14
 * shows the alert with the renderer's pending title and message.
 */
public final class Listener extends Handler {
    public final AppContext renderer;

    public Listener(AppContext renderer) {
        super(Looper.getMainLooper());
        this.renderer = renderer;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 8:
                if (renderer.progressDialog == null) {
                    renderer.progressDialog = new ProgressDialog(renderer.app);
                    renderer.progressDialog.setCancelable(false);
                }
                renderer.progressDialog.show();
                break;
            case 11:
                if (renderer.progressDialog != null) {
                    renderer.progressDialog.dismiss();
                }
                break;
            case 14:
                renderer.showAlert(renderer.title, renderer.dialogMessage);
                break;
        }
    }
}
