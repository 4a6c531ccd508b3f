/*
 * Keeps a fixed pool of 200 particles whose positions use fixed point with 10 fractional bits.
 * emit appends a batch and records its index range. scatter, setAngleRange, setSpeed,
 * randomizeSpeed, setDelay and setLifetime change only that batch, so they belong after emit and
 * before the next emit. setAngleRange must come before setSpeed or randomizeSpeed, since velocity
 * is taken from the angle. update then moves live particles each frame and removes those whose
 * lifetime runs out.
 */
package app.render;

import java.util.Random;

/**
 * Pool of up to 200 particles with spawning, setup of the last spawned batch and update.
 */
public final class ParticleSystem {

    public Particle[] particles = new Particle[200];
    public int count;
    public static Random random = new Random();
    /**
     * Half-open range [firstIndex, endIndex) of the most recent batch, read by every setup method.
     */
    public int firstIndex, endIndex;

    public ParticleSystem() {
        count = 0;
        firstIndex = endIndex = 0;
    }

    public final void emit(int x, int y, int count) {
        if (this.count >= 200) {
            return;
        }
        // A batch can be cut short when the pool fills: with count 195, emit(x, y, 10) adds 5 and
        // sets endIndex to 200.
        firstIndex = this.count;
        for (int i = 0; i < count; i++) {
            if (this.count >= 200) {
                break;
            }
            Particle p = new Particle();
            particles[this.count] = p;
            p.x = x;
            p.y = y;
            p.originX = x;
            p.originY = y;
            p.gravity = 0;
            // Fixed-point copy of the position, e.g. x = 3 gives 3072; update moves this value and
            // derives x from it.
            p.fixedX = x << 10;
            p.fixedY = y << 10;
            p.angle = 0;
            p.delay = 0;
            p.maxLifetime = 10;
            p.lifetime = 10;
            p.flags = 0;
            this.count++;
        }
        endIndex = this.count;
    }

    /** Offsets the last spawned particles by a random amount. */
    public final void scatter(int minX, int maxX, int minY, int maxY) {
        // Like the other setup methods, this does nothing while the pool is full, including for
        // the batch that just filled it.
        if (count >= 200)
            return;
        for (int i = firstIndex; i < endIndex; i++) {
            // Offsets fall in [minX, maxX), e.g. minX -4 and maxX 4 give -4 to 3.
            int offsetX = randomInt(maxX - minX) + minX;
            int offsetY = randomInt(maxY - minY) + minY;
            particles[i].x = particles[i].x + offsetX;
            particles[i].y = particles[i].y + offsetY;
            // Origin and fixed position follow the new point, so both circling and straight motion
            // start from it.
            particles[i].originX = particles[i].x;
            particles[i].originY = particles[i].y;
            particles[i].fixedX = particles[i].x << 10;
            particles[i].fixedY = particles[i].y << 10;
        }
    }

    /** Sets the velocity of the last spawned particles along their angle, 1 or 2 times per axis. */
    public final void randomizeSpeed() {
        if (count >= 200)
            return;
        int[] vel = new int[2];
        for (int i = firstIndex; i < endIndex; i++) {
            // Each axis gets its own multiplier of 1 or 2, so the path can bend away from the
            // angle.
            int spdX = randomInt(2) + 1;
            int spdY = randomInt(2) + 1;
            fillDirection(vel, particles[i].angle);
            vel[0] = (vel[0] << 10) >> 10;
            vel[1] = (vel[1] << 10) >> 10;
            particles[i].velocityX = vel[0] * spdX;
            particles[i].velocityY = vel[1] * spdY;
        }
    }

    /** Sets the velocity of the last spawned particles along their angle with a random speed. */
    public final void setSpeed(int minSpeed, int maxSpeed) {
        if (count >= 200)
            return;
        int[] vel = new int[2];
        for (int i = firstIndex; i < endIndex; i++) {
            // One speed in [minSpeed, maxSpeed) scales both axes, keeping the direction of the
            // angle.
            int spd = randomInt(maxSpeed - minSpeed) + minSpeed;
            fillDirection(vel, particles[i].angle);
            vel[0] = (vel[0] << 10) >> 10;
            vel[1] = (vel[1] << 10) >> 10;
            particles[i].velocityX = vel[0] * spd;
            particles[i].velocityY = vel[1] * spd;
        }
    }

    /** Set angle range. */
    public final void setAngleRange(int minAngle, int maxAngle, boolean randomSign) {
        if (count >= 200)
            return;
        for (int i = firstIndex; i < endIndex; i++) {
            // The angle lies in [minAngle, maxAngle) and is negated half the time when randomSign
            // is set. Java's % keeps the sign, so the result lies in -359 to 359.
            int angle = randomInt(maxAngle - minAngle) + minAngle;
            if (randomSign && randomInt(2) == 0)
                angle = -angle;
            particles[i].angle = angle % 360;
        }
    }

    /** Set delay range. */
    public final void setDelay(int maxDelay) {
        if (count >= 200)
            return;
        // The delay is drawn from [0, maxDelay); while it is above zero, update neither moves nor
        // ages the particle.
        for (int i = firstIndex; i < endIndex; i++)
            particles[i].delay = randomInt(maxDelay);
    }

    /** Set lifetime range. */
    public final void setLifetime(int minLife, int maxLife) {
        if (count >= 200)
            return;
        for (int i = firstIndex; i < endIndex; i++) {
            // maxLifetime keeps the starting value, while lifetime counts down.
            int life = randomInt(maxLife - minLife) + minLife;
            particles[i].lifetime = life;
            particles[i].maxLifetime = life;
        }
    }

    /** Main update loop. */
    public final void update() {
        if (count <= 0)
            return;
        int[] pos = new int[2];
        int prevX = 0, prevY = 0;
        for (int i = 0; i < count; i++) {
            if (particles[i].delay > 0) {
                particles[i].delay--;
                continue;
            }
            // flag 8: circle around the origin
            if ((particles[i].flags & 8) != 0) {
                // Flag 8 path: spinSpeed grows by velocityX each frame and serves as the radius.
                // The position is origin plus radius times the cosine and sine of spin, with spin
                // in degrees times pi/180.
                particles[i].spin = (particles[i].spin + 0.0f) % 360.0f;
                particles[i].spinSpeed += particles[i].velocityX;
                pos[0] = particles[i].originX;
                pos[1] = particles[i].originY;
                double angleRad = particles[i].spin * 0.017453292519943295;
                pos[0] = (int)(pos[0] + Math.cos(angleRad) * particles[i].spinSpeed);
                pos[1] = (int)(pos[1] + Math.sin(angleRad) * particles[i].spinSpeed);
                particles[i].x = pos[0];
                particles[i].y = pos[1];
            } else {
                // Velocity is added before gravity changes it, so gravity takes effect from the
                // next frame.
                particles[i].fixedX += particles[i].velocityX;
                particles[i].fixedY += particles[i].velocityY;
                particles[i].velocityY += particles[i].gravity;
                prevX = particles[i].x;
                prevY = particles[i].y;
                particles[i].x = particles[i].fixedX >> 10;
                particles[i].y = particles[i].fixedY >> 10;
            }
            // flag 1: turn the angle toward the direction of motion
            if ((particles[i].flags & 1) != 0) {
                int dy = particles[i].y - prevY;
                int dx = particles[i].x - prevX;
                double degrees = Math.atan2(dy, dx) / Math.PI * 180.0D;
                // Adding 90 maps motion toward negative y onto angle 0, matching fillDirection.
                // The extra 360 keeps the value positive before %. For example, moving right gives
                // atan2 0, so 450 % 360 = 90.
                int angle = (int)degrees + 360 + 90;
                particles[i].angle = angle % 360;
            }
            particles[i].lifetime--;
            if (particles[i].lifetime <= 0) {
                // Swap-removal: the last particle takes slot i and order is not kept. Because i
                // still advances, the moved particle is not updated until the next frame.
                particles[i] = null;
                if (i < count - 1)
                    particles[i] = particles[count - 1];
                count--;
            }
        }
    }

    // ── Util ──────────────────────────────────────────────────────────────────────
    public static int randomInt(int bound) {
        // The sign bit is masked off before the modulo, so a positive bound gives 0 to bound-1; a
        // bound of 0 returns 0.
        return bound != 0 ? (random.nextInt() & Integer.MAX_VALUE) % bound : 0;
    }

    public static void fillDirection(int[] output, int angleDeg) {
        // Rotating by 270 makes angle 0 give (0, -1024) and angle 90 give (1024, 0), i.e. one unit
        // per frame in fixed point.
        double angleRad = (angleDeg + 270) % 360 * 0.017453292519943295;
        output[0] = (int)(Math.cos(angleRad) * 1024.0D);
        output[1] = (int)(Math.sin(angleRad) * 1024.0D);
    }


    // ── Nested types ──────────────────────────────────────────────────────────────

    public static final class Particle {
        /**
         * x and y are whole units, and fixedX and fixedY are the same positions times 1024.
         */
        public int x, y, originX, originY, fixedX, fixedY;
        public int velocityX, velocityY, gravity;
        public int lifetime, maxLifetime;
        public int angle;
        /**
         * spin is the angle in degrees and spinSpeed the radius, used only when flag 8 is set.
         */
        public float spin;
        public int spinSpeed;
        public int delay;
        /**
         * update reads bit 1 (face the direction of motion) and bit 8 (circle the origin).
         */
        public int flags;
        public int spriteId;
    }

}
