/*
 * Moves a point toward a target in 10-bit fixed point. setup must run first, to compute the
 * per-step deltas dx and dy. step then adds them, snaps each axis to the target once it is reached
 * or passed, and returns true when both axes are done.
 */
package app.render;

/**
 * Moves a point toward a target using 10-bit fixed point positions.
 */
public final class PathMover {
    public int x, y, targetX, targetY, dx, dy, fixedX, fixedY;

    /** Initialize PathMover to move toward (targetX, targetY). */
    public final void setup(int x, int y, int targetX, int targetY, int dt, int mode) {
        this.x = x;
        this.y = y;
        this.targetX = targetX;
        this.targetY = targetY;
        fixedX = x << 10;
        fixedY = y << 10;
        if ((mode & 4) != 0) {
            // Mode bit 4 arrives in exactly dt steps: a distance of 10 with dt 5 gives dx 2048,
            // i.e. 2 units per step. A dt of 0 throws ArithmeticException.
            dx = ((targetX - x) << 10) / dt;
            dy = ((targetY - y) << 10) / dt;
        } else {
            int distX = Math.abs(targetX - x),
                distY = Math.abs(targetY - y);
            // Otherwise the longer axis moves 1024 per unit and the shorter is scaled by the
            // ratio, e.g. distX=10, distY=5: slopeX 2048 clamps to 1024, slopeY=512.
            int slopeX = distY == 0 ? 1024 : 0;
            // With one axis at zero distance, only the other axis moves, at 1024 per unit.
            int slopeY = distY == 0 ? 0 : distX == 0 ? 1024 : 0;
            if (distX > 0 && distY > 0)
                if (distX > distY) {
                    slopeX = (distX << 10) / distY;
                    if (slopeX > 1024) {
                        slopeX = 1024;
                        slopeY = (distY << 10) / distX;
                    }
                    else
                        slopeY = 1024;
                }
                else {
                    slopeY = (distY << 10) / distX;
                    if (slopeY > 1024) {
                        slopeY = 1024;
                        slopeX = (distX << 10) / distY;
                    }
                    else
                        slopeX = 1024;
                }
            dx = targetX < x ? -slopeX : slopeX;
            dy = targetY < y ? -slopeY : slopeY;
            if ((mode & 2) != 0) {
                // Mode bit 2 replaces dt: subtracting successive odd numbers from the squared
                // distance counts to the floor of the distance. dt is then a third of that, e.g.
                // distance 30 gives dt 10.
                int distSq = (x - targetX) * (x - targetX) + (y - targetY) * (y - targetY) - 1,
                    distIdx = 0,
                    distOdd = 3;
                while (distSq >= 0) {
                    distSq -= distOdd;
                    distOdd += 2;
                    distIdx++;
                }
                dt = distIdx / 3;
            }
            // Here dt is a speed factor, so the longer axis moves dt units per step; from (0,0) to
            // (30,0) with mode 2 that is 10 units, arriving on the third step.
            dx *= dt;
            dy *= dt;
        }
    }

    /** Advance one frame. Returns true when at target. */
    public final boolean step() {
        int fixedTargetX = targetX << 10, fixedTargetY = targetY << 10, doneCount = 0;
        int nextFixedX = fixedX + dx, nextFixedY = fixedY + dy;
        boolean reachedX;
        // An axis with zero delta counts as already reached and snaps to its target.
        if (dx > 0)
            reachedX = nextFixedX >= fixedTargetX;
        else if (dx < 0)
            reachedX = fixedTargetX >= nextFixedX;
        else
            reachedX = true;
        if (reachedX) {
            ++doneCount;
            // Snapping to the exact target stops an overshoot from carrying past it.
            fixedX = fixedTargetX;
        }
        else
            fixedX = nextFixedX;
        boolean reachedY;
        if (dy > 0)
            reachedY = nextFixedY >= fixedTargetY;
        else if (dy < 0)
            reachedY = fixedTargetY >= nextFixedY;
        else
            reachedY = true;
        if (reachedY) {
            ++doneCount;
            fixedY = fixedTargetY;
        }
        else
            fixedY = nextFixedY;
        // >> floors toward negative infinity, so negative fixed positions round down.
        x = fixedX >> 10;
        y = fixedY >> 10;
        return doneCount >= 2;
    }
}
