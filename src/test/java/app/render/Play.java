package app.render;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.wagame.SpExSangoSPLite.SpExSangoSP;
import gl.PaintingGL;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The runner: does the GL thread's and the device's part for the game and no more. Run with
 * {@code mvn -q test -Dtest=Play -Dframes=N [-Dtouch=f:x:y,...] [-Ddrag=f:x:y:x2:y2,...]
 * [-Dshots=f,...]}: builds the Activity, calls the surface callbacks and onDrawFrame on the GL
 * stand-in for N frames, taps (down at frame f, up two frames later) and drags (down at f, moved
 * over five frames, up) at positions on the saved screen, pauses and resumes the Activity at the
 * frames of {@code -Dpause=F:G}, idles the main looper each frame, prints
 * the renderer's state and phase when they change, and saves the screen at the given frames to
 * target/play/frame-F.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    /** The device plays every music track as a one-second piece. */
    public static void describeMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** One scheduled touch: frame, action (0 down, 1 up, 2 move) and position on the screen. */
    static final class Touch {
        final int frame, action, x, y;

        Touch(int frame, int action, int x, int y) {
            this.frame = frame;
            this.action = action;
            this.x = x;
            this.y = y;
        }
    }

    static List<Touch> schedule(String taps, String drags) {
        List<Touch> list = new ArrayList<>();
        for (String t : taps.split(",")) {
            if (t.isEmpty()) continue;
            String[] p = t.split(":");
            int f = Integer.parseInt(p[0]), x = Integer.parseInt(p[1]), y = Integer.parseInt(p[2]);
            list.add(new Touch(f, 0, x, y));
            list.add(new Touch(f + 2, 1, x, y));
        }
        for (String d : drags.split(",")) {
            if (d.isEmpty()) continue;
            String[] p = d.split(":");
            int f = Integer.parseInt(p[0]), x = Integer.parseInt(p[1]), y = Integer.parseInt(p[2]);
            int x2 = Integer.parseInt(p[3]), y2 = Integer.parseInt(p[4]);
            list.add(new Touch(f, 0, x, y));
            for (int i = 1; i <= 5; i++) {
                list.add(new Touch(f + i, 2, x + (x2 - x) * i / 5, y + (y2 - y) * i / 5));
            }
            list.add(new Touch(f + 6, 1, x2, y2));
        }
        return list;
    }

    /** Sends a touch to the Activity's game view as the device would. */
    public static void send(SpExSangoSP activity, int action, int x, int y) {
        int kind = action == 0 ? MotionEvent.ACTION_DOWN : action == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
        float px = x * activity.view.getWidth() / 480f, py = y * activity.view.getHeight() / 320f;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, kind, px, py, 0);
        activity.view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Starts the game on the GL stand-in: the Activity, then the surface callbacks. */
    public static PaintingGL start(SpExSangoSP activity) {
        PaintingGL gl = new PaintingGL(480, 320);
        activity.view.layout(0, 0, 480, 320);
        activity.renderer.onSurfaceCreated(gl, null);
        activity.renderer.onSurfaceChanged(gl, 480, 320);
        return gl;
    }

    /** One frame of the GL thread, then the UI thread's queued work. */
    public static void frame(SpExSangoSP activity, PaintingGL gl) {
        activity.renderer.onDrawFrame(gl);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, giving the game's threads up to four seconds to post. */
    public static boolean until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    public static void save(Bitmap screen, File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void play() throws Exception {
        describeMedia();
        int frames = Integer.getInteger("frames", 100);
        List<Touch> touches = schedule(System.getProperty("touch", ""), System.getProperty("drag", ""));
        String shots = "," + System.getProperty("shots", "") + ",";
        String[] pauseAt = System.getProperty("pause", "-1:-1").split(":");
        int pause = Integer.parseInt(pauseAt[0]), resume = Integer.parseInt(pauseAt[1]);
        int offline = Integer.getInteger("offline", -1), alert = Integer.getInteger("alert", -1);
        // The device keeps the game's files (save, settings) from one run to the next: they are
        // in place before the Activity starts.
        File kept = new File("target/play/files");
        copyFiles(kept, RuntimeEnvironment.getApplication().getFilesDir());
        ActivityController<SpExSangoSP> controller = Robolectric.buildActivity(SpExSangoSP.class).setup();
        SpExSangoSP activity = controller.get();
        PaintingGL gl = start(activity);
        AlertDialog shown = null;
        int lastState = -1, lastPhase = -1;
        for (int f = 0; f < frames; f++) {
            for (Touch t : touches) {
                if (t.frame == f) send(activity, t.action, t.x, t.y);
            }
            if (f == pause || f == resume) {
                if (f == pause) controller.pause(); else controller.resume();
                android.media.MediaPlayer music = AppContext.soundPlayer.players[0];
                System.out.println("frame " + f + ": " + (f == pause ? "paused" : "resumed") + ", music "
                        + (music == null || !music.isPlaying() ? "stopped" : "track " + AppContext.soundPlayer.currentTrack));
            }
            if (f == offline) {
                shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
                System.out.println("frame " + f + ": network gone");
            }
            if (f == alert && shown != null && shown.isShowing()) {
                shown.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("frame " + f + ": alert answered, activity " + (activity.isFinishing() ? "finishing" : "not finishing"));
                if (activity.isFinishing()) break;
            }
            frame(activity, gl);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                System.out.println("frame " + f + ": alert " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
                shown = dialog;
            }
            int state = AppContext.sceneState, phase = activity.renderer.phase;
            if (state != lastState || phase != lastPhase) {
                System.out.println("frame " + f + ": state " + state + ", phase " + phase);
                lastState = state;
                lastPhase = phase;
            }
            if (shots.contains("," + f + ",")) {
                File file = new File("target/play/frame-" + f + ".png");
                save(gl.screen, file);
                System.out.println("frame " + f + ": saved " + file);
            }
        }
        copyFiles(activity.getFilesDir(), kept);
    }

    static void copyFiles(File from, File to) throws Exception {
        File[] files = from.listFiles();
        to.mkdirs();
        for (int i = 0; files != null && i < files.length; i++) {
            Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
