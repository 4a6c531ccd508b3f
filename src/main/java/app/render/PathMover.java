package app.render;

/**
 * Moves a point toward a target using 10-bit fixed point positions.
 */
public final class PathMover {
    public int x, y, targetX, targetY, dx, dy, fx, fy;

    /** Initialize PathMover to move toward (targetX, targetY). */
    public final void setup(int x, int y, int targetX, int targetY, int dt, int mode) {
        this.x = x;
        this.y = y;
        this.targetX = targetX;
        this.targetY = targetY;
        // Positions are 10-bit fixed point: x=5 becomes 5120, and dx, dy use the same units per
        // step.
        fx = x << 10;
        fy = y << 10;
        // Mode bit 4 covers the distance in exactly dt steps, e.g. 0 to 10 with dt=5 gives
        // dx=(10<<10)/5=2048, two pixels a step; dt must not be 0.
        if ((mode & 4) != 0) {
            dx = ((targetX - x) << 10) / dt;
            dy = ((targetY - y) << 10) / dt;
        } else {
            int dxRaw = Math.abs(targetX - x),
                dyRaw = Math.abs(targetY - y);
            // Otherwise the longer axis moves 1024 per unit and the shorter is scaled by the
            // ratio, e.g. dxRaw=10, dyRaw=5: slopeX 2048 clamps to 1024, slopeY=512.
            int slopeX = dyRaw == 0 ? 1024 : 0;
            int slopeY = dyRaw == 0 ? 0 : dxRaw == 0 ? 1024 : 0;
            if (dxRaw > 0 && dyRaw > 0)
                if (dxRaw > dyRaw) {
                    slopeX = (dxRaw << 10) / dyRaw;
                    if (slopeX > 1024) {
                        slopeX = 1024;
                        slopeY = (dyRaw << 10) / dxRaw;
                    }
                    else
                        slopeY = 1024;
                }
                else {
                    slopeY = (dyRaw << 10) / dxRaw;
                    if (slopeY > 1024) {
                        slopeY = 1024;
                        slopeX = (dxRaw << 10) / dyRaw;
                    }
                    else
                        slopeX = 1024;
                }
            dx = targetX < x ? -slopeX : slopeX;
            dy = targetY < y ? -slopeY : slopeY;
            // Mode bit 2 replaces dt by a third of the distance, counted by subtracting odd
            // numbers from the squared distance minus one; distance 6 gives distIdx 6 and dt 2,
            // distance 0 gives dt 0.
            if ((mode & 2) != 0) {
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
            // Without mode bit 4 dt scales the per-step speed rather than counting steps.
            dx *= dt;
            dy *= dt;
        }
    }

    /** Advance one frame. Returns true when at target. */
    public final boolean step() {
        // An axis snaps to its target once the next step would reach or pass it; an axis with zero
        // delta counts as reached at once.
        int tX = targetX << 10, tY = targetY << 10, doneCount = 0;
        int nextFx = fx + dx, nextFy = fy + dy;
        boolean reached;
        if (dx > 0)
            reached = nextFx >= tX;
        else if (dx < 0)
            reached = tX >= nextFx;
        else
            reached = true;
        if (reached) {
            ++doneCount;
            fx = tX;
        }
        else
            fx = nextFx;
        boolean reachedY;
        if (dy > 0)
            reachedY = nextFy >= tY;
        else if (dy < 0)
            reachedY = tY >= nextFy;
        else
            reachedY = true;
        if (reachedY) {
            ++doneCount;
            fy = tY;
        }
        else
            fy = nextFy;
        // The arithmetic shift rounds toward minus infinity, e.g. -1 >> 10 is -1.
        x = fx >> 10;
        y = fy >> 10;
        return doneCount >= 2;
    }
}
