/*
 * Builds a RelativeLayout holding a GLSurfaceView run by the AppContext renderer, plus two AdViews
 * at the top and bottom, then requests ad consent. Touches are scaled into the 480 x 320 logical
 * screen for AppContext.keyState, and pointer 0 also feeds the renderer's drag fields; keys go to
 * the same input. Pause and resume set the renderer's screen before the GL view pauses or resumes.
 */
package com.wagame.SpExSangoSPLite;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.render.AdEventHandler;
import app.render.AdManager;
import app.render.AppContext;
import app.render.ConsentListener;
import app.render.ListenerWrapper;
import com.google.android.gms.ads.AdView;
import core.InputState;

/**
 * The game's Activity: a GLSurfaceView with the renderer, the two banners above it, touches and
 * keys into the renderer's input, and pause/resume into its state.
 */
public class SpExSangoSP extends Activity {
    public static AudioManager audioManager;

    public int screenWidth;
    public int screenHeight;
    public AppContext renderer;
    public GLSurfaceView view;
    public AdManager ads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // InputState's asset and record methods all read through this context, so it is set before
        // the renderer and the ads are built.
        InputState.context = this;
        renderer = new AppContext(this);
        renderer.app = this;

        ads = new AdManager();
        ads.activity = this;
        ads.consentHandler = new AdEventHandler(this);
        renderer.session = ads;

        RelativeLayout layout = new RelativeLayout(this);
        view = new GLSurfaceView(this);
        view.setRenderer(renderer);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touch(v, event);
            }
        });
        layout.addView(view);
        ads.adContainer = layout;
        ads.bannerView = new AdView(this);
        ads.secondBannerView = new AdView(this);
        // -2 is LayoutParams.WRAP_CONTENT, so each banner keeps its own size, centred
        // horizontally.
        RelativeLayout.LayoutParams top = new RelativeLayout.LayoutParams(-2, -2);
        top.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        top.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(ads.bannerView, top);
        RelativeLayout.LayoutParams bottom = new RelativeLayout.LayoutParams(-2, -2);
        bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottom.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(ads.secondBannerView, bottom);
        ads.bannerView.setVisibility(View.GONE);
        ads.secondBannerView.setVisibility(View.GONE);
        setContentView(layout);
        ads.ready = true;

        // Consent is requested last, after every AdManager field set here is filled in;
        // ConsentListener receives the AdManager.
        ads.consentHandler.consentManager.requestUpdate(new ListenerWrapper(new ConsentListener(ads)));
    }

    /**
     * Hands a touch to the renderer's input in the 480 x 320 logical screen, which the canvas
     * draws below the banner's strip, and the first finger's x to the renderer's page drag.
     */
    public boolean touch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        // ACTION_UP, ACTION_POINTER_UP, ACTION_CANCEL and any other action all count as 1,
        // release.
        int kind = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN ? 0
                : action == MotionEvent.ACTION_MOVE ? 2 : 1;
        // the canvas's surface pixels: its banner strip at the top, the screen below
        int surface = Math.max(1, AppContext.canvas.surfaceHeight), banner = AppContext.canvas.banner;
        // Clamped to 1 so the divisions below never divide by zero before the view has a size.
        int w = Math.max(1, v.getWidth());
        int h = Math.max(1, v.getHeight());
        for (int i = 0; i < event.getPointerCount(); i++) {
            // A move reports every pointer; down and up report only the pointer at the action
            // index.
            if (kind != 2 && i != index) {
                continue;
            }
            // Example: a 960 px wide view and a touch at 480 px give x = 480 * 480 / 960 = 240.
            int x = (int) (event.getX(i) * 480 / w);
            // Y goes from view to surface pixels, drops the banner strip, then scales to 320: with
            // surface 800, banner 80 and h 800, a touch at 440 gives (440 - 80) * 320 / 720 = 160.
            AppContext.keyState.touch(event.getPointerId(i), kind, x, (int) ((event.getY(i) * surface / h - banner) * 320 / (surface - banner)));
            // Only pointer id 0 moves the renderer's drag fields; other fingers reach keyState
            // alone.
            if (event.getPointerId(i) == 0) {
                // down: where it went down and the x applied; up: the snap, and a fling's
                // direction once it has moved over 10 px (> 0 back toward the previous page)
                if (kind == 0) {
                    // Positions are clamped to at least 1, so a touch at x 0 is stored as 1.
                    renderer.touchDownX = renderer.previousTouchX = Math.max(1, x);
                    renderer.flingDeltaX = renderer.touchReleased = 0;
                }
                renderer.currentTouchX = Math.max(1, x);
                if (kind == 1) {
                    renderer.touchReleased = 1;
                    // Example: down at 100 and up at 130 give flingDeltaX 30; up at 108 moves only
                    // 8, so 0.
                    renderer.flingDeltaX = Math.abs(x - renderer.touchDownX) > 10 ? x - renderer.touchDownX : 0;
                }
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppContext.keyState.key(keyCode, true);
        // Every key is consumed except back, which goes on to the Activity's default handling.
        return keyCode != KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        AppContext.keyState.key(keyCode, false);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        renderer.setScreen(0);
        view.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        renderer.setScreen(2);
        view.onResume();
    }
}
