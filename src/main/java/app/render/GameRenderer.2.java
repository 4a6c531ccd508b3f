package app.render;

import android.opengl.GLSurfaceView;
import core.Canvas;
import core.Image;
import layout.Layout;

public final class GameRenderer implements GLSurfaceView.Renderer {

    public static Canvas canvas = new Canvas();   // global framebuffer canvas
    public static SpriteCache imageBank;

    // scale animation state
    public float scale, fadeAlpha;
    /**
     * 0 highlights the first button, 1 the second; any other value dims both.
     */
    public int pendingAction;  // index of the highlighted button


    public final void renderHotbar(int id) {
        int barHeight = 72 + 90;  // 162
        Image hotbarImg = imageBank.loadSprite(id, true);
        // Slot count is the sprite width in whole 18-px tiles plus 9 more, e.g. width 90 gives
        // 5+9=14 slots, 252 px wide.
        int numSlots = hotbarImg.getWidth() / 18 + 7 + 2;
        int hotbarWidth = numSlots * 18;
        int hotbarX = (canvas.width - hotbarWidth) / 2;
        int hotbarY = (canvas.height - barHeight) / 2;
        PanelFrame.drawFrameTiles(hotbarX, hotbarY, numSlots, 9, 0, 16);
        canvas.drawImage(hotbarImg, hotbarX + (hotbarWidth - hotbarImg.getWidth()) / 2, hotbarY + 18 + 4);

        int movementBtnSize = 50;
        int btnY = hotbarY + barHeight - movementBtnSize;

        Image direX = imageBank.loadSprite(364, true);
        int direXX = hotbarX + 18 + 5;
        if (pendingAction == 0) {
            canvas.setScaleAt(fadeAlpha, fadeAlpha, direXX + 15, btnY + 15);
            canvas.drawImage(direX, direXX, btnY);
            // Reset after every draw so the next draw starts from mode 0.
            canvas.flags = 0;
        } else {
            // unselected buttons are drawn dimmed
            canvas.setColor(255, 150, 150, 150);
            canvas.drawImage(direX, direXX, btnY);
            canvas.flags = 0;
        }

        Image direY = imageBank.loadSprite(366, true);
        int direYX = Layout.position(hotbarX, hotbarWidth, -23, -35);
        if (pendingAction == 1) {
            // Pivot carries the same +2 offset as the image, keeping the scale centred on it.
            canvas.setScaleAt(fadeAlpha, fadeAlpha, direYX + 15, btnY + 2 + 15);
            canvas.drawImage(direY, direYX, btnY + 2);
            canvas.flags = 0;
        } else {
            canvas.setColor(255, 150, 150, 150);
            canvas.drawImage(direY, direYX, btnY + 2);
            canvas.flags = 0;
        }
    }
}
