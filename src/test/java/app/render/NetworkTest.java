/*
 * Tests that swap the shadow ConnectivityManager's active network and watch the renderer's
 * connection flag, the ad banner's visibility and the offline alert. The first test builds its own
 * Activity. The second uses Driver's newGame and tap, and its checks read the activity and game
 * fields those helpers set.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.wagame.SpExSangoSPLite.SpExSangoSP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The network check drives the banner; offline, the town's gold-shop key shows the alert, whose buttons leave or go back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkTest extends Driver {
    @Test
    public void theBannerShowsOnlineAndHidesOffline() throws Exception {
        // The inherited activity field is assigned here because the lambdas passed to until read
        // it.
        activity = Robolectric.buildActivity(SpExSangoSP.class).setup().get();
        AppContext renderer = activity.renderer;
        Play.start(activity);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network info becomes the active network, which the next refresh reads
        // as online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        renderer.refreshConnection(1);
        assertTrue(renderer.networkConnected);
        // The banner's visibility changes on the UI thread, so until keeps idling the main looper,
        // for up to 800 rounds of 5 ms, until it shows.
        assertTrue(Play.until(() -> activity.ads.bannerView.getVisibility() == View.VISIBLE));
        // A null active network is how the shadow reports that there is no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        renderer.refreshConnection(1);
        assertFalse(renderer.networkConnected);
        assertTrue(Play.until(() -> activity.ads.bannerView.getVisibility() == View.GONE));
    }

    /** The town menu's gold-shop key (54). */
    AlertDialog offlineAlert() {
        // The point (40, 25) is on the 480 x 320 game screen, which send scales to the view's
        // size.
        tap(40, 25);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theOfflineAlertShowsItsTextCancelGoesBackAndOkLeaves() {
        // No network: the new game's confirm finds none on its way into the town.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // The network is cleared before newGame because the check that brings up the alert runs on
        // the way into the town.
        newGame();
        AlertDialog alert = offlineAlert();
        assertEquals("Information", shadowOf(alert).getTitle().toString());
        assertEquals("No Internet Connection.", shadowOf(alert).getMessage().toString());
        // The screen is set to 0 before cancelling; after the cancel the game must be in state 2,
        // with the activity still running.
        game.setScreen(0);
        alert.cancel();
        // Idling runs the dialog's posted listener before state and finishing are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(2, game.state);
        assertFalse(activity.isFinishing());
        // A second tap brings up a fresh alert. Its neutral button is the one that leaves: the
        // game goes to state 3 and the activity finishes.
        offlineAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, game.state);
        assertTrue(activity.isFinishing());
    }
}
