package app.render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import core.Canvas;
import core.Font;
import core.Image;
import core.Settings;
import net.TextureBank;
import clock.Clock;

public final class AppContext implements GLSurfaceView.Renderer {
   public static int frameCounter;
   public static Canvas canvas = new Canvas();
   public static SpriteCache imageBank;
   public static TileMap camera;
   public static ParticleSystem particleSystem;
   public static int[] scores;
   public static GameStateData gameState;
   public int anchorOffset;
   public int aiTicks;
   public TextureBank wallet;
   public Font font;
   public Font secondaryFont;
   public int state = 1;
   public boolean dirty = false;
   public boolean paused = false;
   public final int maxSprites;
   public ColorFilter colorFilters[];
   public Listener listener;
   public String title;
   public byte mode;
   public int offsetX;
   public boolean activated;
   public int pageCount;
   public int pageIndex;
   public float matrix[];
   public final int velocityY[];
   public final int animIndices[];
   public int cursorX;
   public int cursorY;
   public int scrollY;
   public boolean canScroll;
   public boolean fired;
   public boolean animState2;
   public int animTimer;
   public Slot sprites[];
   public final int colorIndices[];
   public final int palette[];
   public final int idleTicks[];
   public int cursorX2;
   public int cursorY2;
   public EffectState activeEffect;
   public int blinkTimer;
   public int startY;
   public int player;
   public int orderBuffer[];
   public int pathLimit;
   public int pageIndex2;
   public int frameTable[];
   public int aValues[];
   public int bValues[];
   public boolean dirty3;
   public int cursorX3;
   public ParticleSystem camera3;

   public final void drawFrame() {
    // The red overlay pulses while bit 64 of animTimer is set and no special is running. Its alpha
    // cycles with the low three bits of Clock.ticks: (ticks & 7) * 5 + 20 gives 20, 25 … 55.
    if((animTimer & 64) != 0 && !gameState.specialActive) {
        int color = Canvas.rgb(200, 0, 0);
        canvas.setAlpha(((Clock.ticks & 7) * 5) + 20);
        canvas.fillRect(0, 0, Canvas.width, Canvas.height, color);
        // This assignment clears every canvas flag, not only one bit. The same reset closes each
        // branch below, so the HUD and later draws start with no flags set.
        canvas.flags = 0;
    }

    if (gameState.specialActive) {
        // frameTable maps the active special to an effect type, 1 to 9. Any other value draws
        // nothing here but still falls through to the HUD.
        int type = frameTable[gameState.specialIndex];

        if (type == 1) {
            // Each effect is a two-step phase machine. Phase 0 only arms the timer and moves to
            // 10, so nothing is emitted or drawn on that first frame.
            switch(gameState.phase) {
                case 0:
                    gameState.phase = 10;
                    gameState.timer = 40;
                    break;
                case 10:
                    // Emits on even timer values above 20 only, that is 22, 24 … 40, eight
                    // particles each time.
                    if ((gameState.timer & 1) == 0 && gameState.timer > 20) {
                        particleSystem.emit(0, -30, 8);
                        particleSystem.setDelay(2);
                        particleSystem.scatter(0, Canvas.width + 180, -10, 10);
                        particleSystem.setAngleRange(224, 226, false);
                        particleSystem.setLifetime(10, 20);
                        particleSystem.setSpeed(50, 55);
                    }
                    particleSystem.update();

                    for(int i = 0; i < particleSystem.count; ++i) {
                        ParticleSystem.Particle p = particleSystem.particles[i];
                        if (p.delay <= 0) {
                            Image img;
                            // In its last 7 lifetime ticks a particle is pinned in place (velocity
                            // and gravity zeroed) and switches from sprite 2131 to 2132.
                            if (p.lifetime < 8) {
                                p.velocityX = 0;
                                p.gravity = 0;
                                p.velocityY = 0;
                                img = imageBank.loadSprite(2132, true);
                            } else {
                                img = imageBank.loadSprite(2131, true);
                            }
                            canvas.drawImage(img, p.x, p.y);
                        }
                    }
                    canvas.flags = 0;
                    break;
            }
        } else if (type == 2) {
            switch(gameState.phase) {
                case 0:
                    gameState.phase = 10;
                    gameState.timer = 40;
                    break;
                case 10:
                    // Emits once, on the frame the timer reads 39, which is one below the 40 set
                    // in phase 0.
                    if(gameState.timer == 39) {
                        int s = 5;
                        for(int p = 0; p < s; ++p) {
                            particleSystem.emit(0, 0 + (p * 30) - 30, 1);
                            particleSystem.setDelay(10);
                            particleSystem.scatter(0, 1, -10, 10);
                            particleSystem.setLifetime(11, 11);
                        }
                    }
                    particleSystem.update();
                    Image img;
                    // draw particles ordered by their y position
                    int sortKeys[] = new int[particleSystem.count];
                    for(int i = 0; i < particleSystem.count; ++i) {
                        // bValues is reused as the index array for the sort. It must hold at least
                        // particleSystem.count entries.
                        bValues[i] = i;
                        sortKeys[i] = particleSystem.particles[i].y;
                    }
                    sortParallel(bValues, sortKeys, particleSystem.count);
                    int id = 0;
                    // The scale is taken around the origin, so particle coordinates below are in
                    // the scaled space.
                    canvas.flags |= 32;
                    canvas.scaleAround(2.0F, 2.0F, 0.0F, 0.0F);
                    for(int p = 0; p < particleSystem.count; ++p) {
                        ParticleSystem.Particle particle = particleSystem.particles[bValues[p]];
                        if (particle.delay <= 0) {
                            // The sprite advances two ids per tick of age. With lifetime 11, a
                            // particle at lifetime 7 has age 4 and uses 2166 + 8 = 2174.
                            id = (2166 + ((particle.maxLifetime - particle.lifetime) * 2));
                            img = imageBank.loadSprite(id, true);
                            canvas.drawImage(img, 0 + particle.x, 0 + particle.y);
                        }
                    }

                    canvas.flags = 0;
                    break;
            }
        } else if (type == 3) {
            switch(gameState.phase) {
                case 0:
                    gameState.phase = 10;
                    gameState.timer = 50;
                    break;
                case 10:
                    // Same even-tick emitter as type 1, but over timer 32..50 and with a wider,
                    // offset scatter.
                    if ((gameState.timer & 1) == 0 && gameState.timer > 30) {
                        particleSystem.emit(0, -30, 8);
                        particleSystem.setDelay(2);
                        particleSystem.scatter(-60, Canvas.width + 280, -10, 10);
                        particleSystem.setAngleRange(224, 226, false);
                        particleSystem.setLifetime(15, 25);
                        particleSystem.setSpeed(60, 65);
                    }
                    particleSystem.update();

                    for(int i = 0; i < particleSystem.count; ++i) {
                        ParticleSystem.Particle p = particleSystem.particles[i];
                        if (p.delay <= 0) {
                            Image img = null;
                            // From lifetime 12 down, the particle is frozen and cycles sprites
                            // 2140..2145 on timer % 6. At exactly 13 it shows 2139 once. The drawn
                            // position shifts by -6 and +43 relative to the falling sprites
                            // 2133..2138.
                            if (p.lifetime < 13) {
                                p.velocityX = 0;
                                p.gravity = 0;
                                p.velocityY = 0;
                                img = imageBank.loadSprite(2140 + (gameState.timer % 6), true);
                                canvas.drawImage(img,  -6 + 167 + p.x, 43 + p.y - 174);
                            } else if (p.lifetime == 13) {
                                p.velocityX = 0;
                                p.gravity = 0;
                                p.velocityY = 0;
                                img = imageBank.loadSprite(2139, true);
                                canvas.drawImage(img, -6 + 167 + p.x, 43 + p.y - 174);
                            } else {
                                img = imageBank.loadSprite(2133 + (gameState.timer % 6), true);
                                canvas.drawImage(img, 167 + p.x, p.y - 174);
                            }
                        }
                    }
                    canvas.flags = 0;
                    break;
            }
        } else if (type == 4) {
            switch (gameState.phase) {
                case 0:
                    // Existing effects of this actor are cleared first, so repeated triggers do
                    // not stack the twelve effects spawned below.
                    clearEffects(gameState.actor, 51);

                    for (int i = 0; i < 6; ++i) {
                        Effect effect = new Effect();
                        effect.owner = gameState.actor;

                        Sprite sprite = new Sprite();
                        effect.sprite = sprite;

                        sprite.imageId = 20;
                        sprite.layer = 9;

                        int minX = -Canvas.width / 2;
                        int spacingX = 48;
                        // x lies on a 48-pixel grid starting half a canvas width to the left. The
                        // second loop starts a full width to the left.
                        effect.x = minX + spacingX * randomInt(6);

                        int offsetY = 208;
                        // The y spread grows with i, because the random range is i + 1. Later
                        // effects can land further below 208.
                        effect.y = offsetY + (randomInt(i + 1) * spacingX);

                        effect.frames = 288;
                        effect.frame = 0;
                        effect.scale = 4096;
                        effect.life = 40;
                        addEffect(effect);
                    }

                    for (int i = 0; i < 6; ++i) {
                        Effect effect = new Effect();
                        effect.owner = gameState.actor;

                        Sprite sprite = new Sprite();
                        effect.sprite = sprite;

                        sprite.imageId = 20;
                        sprite.layer = 9;

                        int minX = -Canvas.width;
                        int spacingX = 48;
                        effect.x = minX + spacingX * randomInt(6);

                        int offsetY = 208;
                        effect.y = offsetY + (randomInt(i + 1) * spacingX);

                        effect.frames = 288;
                        effect.frame = 0;
                        effect.scale = 4096;
                        effect.life = 40;
                        addEffect(effect);
                    }

                    // counter drives the spawn sweep in phase 10. animState2 stays true until
                    // counter runs out.
                    gameState.timer = 65;
                    gameState.counter = 45;
                    animState2 = true;
                    gameState.phase = 10;
                    break;

                case 10:
                    // Spawning stops once counter is 3 or less, leaving the last particles a few
                    // frames to finish.
                    if (gameState.counter > 3) {
                        if ((frameCounter & 1) == 0) {
                            int viewWidth = Canvas.width;
                            int step = viewWidth / 20;
                            int durationFactor = 45 - gameState.counter;
                            // The spawn point sweeps right by width / 20 for each frame counted
                            // down. With width 480, step is 24, so when counter is 4 the offset is
                            // 41 * 24 = 984.
                            int offset = step * durationFactor;
                            int spawnX = camera.scrollX + offset;
                            int spawnY = Canvas.height - 40;
                            camera3.emit(spawnX, spawnY, 5);
                            camera3.setDelay(2);
                            camera3.scatter(0, 20, -80, 80);
                            camera3.setAngleRange(0, 40, true);
                            camera3.setLifetime(12, 15);
                            camera3.randomizeSpeed();
                        }
                    }
                    camera3.update();
                    drawParticles();
                    // The phase stays 10 after counter runs out. Later frames decrement to -1 and
                    // reset to 0 again while camera3 keeps updating and drawing.
                    if(--gameState.counter <= 0) {
                        animState2 = false;
                        gameState.timer =  0;
                        gameState.counter = 0;
                    }
                    break;

            }
        } else if (type == 5) {
            switch(gameState.phase) {
                case 0:
                    gameState.phase = 10;
                    gameState.timer = 30;
                    break;
                case 10:
                    if(gameState.timer == 29) {
                        particleSystem.emit(0, 0,  20);
                        particleSystem.setDelay(10);
                        particleSystem.scatter(10, Canvas.width + 40, 80, Canvas.height + 100);
                        particleSystem.setLifetime(12, 12);
                    }
                    particleSystem.update();

                    int sortKeys[] = new int[particleSystem.count];
                    for(int i = 0; i < particleSystem.count; ++i) {
                        bValues[i] = i;
                        sortKeys[i] = particleSystem.particles[i].y;
                    }
                    // Particles are drawn in ascending y order as returned by sortParallel.
                    // bValues must be at least count long, as in type 2.
                    sortParallel(bValues, sortKeys, particleSystem.count);

                    for(int i = 0; i < particleSystem.count; ++i) {
                        ParticleSystem.Particle p = particleSystem.particles[bValues[i]];
                        if (p.delay <= 0) {
                            // With lifetime 12 the sprite id runs 2189 to 2201 as the particle
                            // ages.
                            int id = (2189 + (p.maxLifetime - p.lifetime));
                            Image img = imageBank.loadSprite(id, true);
                            canvas.flags |= 32;
                            // Scaling is set, used and cleared per particle, around that
                            // particle's own position.
                            canvas.scaleAround(2.0F, 2.0F, p.x, p.y);
                            canvas.drawImage(img, -39 + p.x, -239 + p.y);
                            canvas.flags = 0;
                        }
                    }
                    break;
            }
        } else if (type == 6) {
            switch(gameState.phase) {
                case 0:
                    gameState.phase = 10;
                    gameState.timer = 50;
                    break;
                case 10:
                    if(gameState.timer == 49) {
                        for(int t = 0; t < 5; ++t) {
                            particleSystem.emit(0, (0 + (t * 20)) - 20, 1);
                            particleSystem.scatter(0, 1, -10, 10);
                            particleSystem.setLifetime(29, 29);

                        }
                    }
                    particleSystem.update();

                    Image img;
                    int spriteId = 0;
                    canvas.scaleAround(2.0F, 2.0F, 0.0F, 0.0F);

                    for(int id = 0; id < particleSystem.count; ++id) {
                        ParticleSystem.Particle particle = particleSystem.particles[id];
                        if (particle.delay <= 0) {
                            // Lifetime 29 gives ids 2213 to 2242.
                            spriteId = (2213 + (particle.maxLifetime - particle.lifetime));
                            img = imageBank.loadSprite(spriteId, true);
                            canvas.drawImage(img, 0 + particle.x, 0 + particle.y);
                        }
                    }

                    canvas.flags = 0;
                    // spriteId still holds the id of the last particle drawn, or 0 if none was
                    // drawn. Only that one sprite is released.
                    imageBank.freeSprite(spriteId);
                    break;
            }
        } else if (type == 7) {
            switch(gameState.phase) {
                case 0:
                    // frameTable[specialIndex] is 7 here, so the table index is (7 - 1) * 3 + 2 =
                    // 20.
                    spawnBurst(gameState.actor, 10 + randomInt(3), GameData.skillData[(frameTable[gameState.specialIndex] - 1) * 3 + 2]);
                    gameState.phase = 10;
                    break;
                case 10:
                    animState2 = false;
                    // animState2 is set only while the timer is 2..9 and cleared on every other
                    // frame of this phase.
                    if (gameState.timer < 10 && gameState.timer >= 2) {
                        animState2 = true;
                    }
                    break;
            }
        } else if (type == 8) {
            switch(gameState.phase) {
                case 0:
                    gameState.phase = 10;
                    gameState.timer = 30;
                    break;
                case 10:
                    if(gameState.timer == 29) {
                        particleSystem.emit(0, 0, 20);
                        particleSystem.setDelay(10);
                        particleSystem.scatter(-10, Canvas.width + 20, 80, Canvas.height + 100);
                        particleSystem.setLifetime(10, 10);
                    }
                    particleSystem.update();

                    int sortKeys[] = new int[particleSystem.count];
                    for(int id = 0; id < particleSystem.count; ++id) {
                        bValues[id] = id;
                        sortKeys[id] = particleSystem.particles[id].y;
                    }

                    sortParallel(bValues, sortKeys, particleSystem.count);

                    for(int i = 0; i < particleSystem.count; ++i) {
                        ParticleSystem.Particle p = particleSystem.particles[bValues[i]];
                        if (p.delay <= 0) {
                            // With lifetime 10 the sprite id runs 2146 to 2156.
                            int id = (2146 + (p.maxLifetime - p.lifetime));
                            Image img = imageBank.loadSprite(id, true);
                            // Unlike types 2 and 5, this scales without an explicit centre, once
                            // per particle.
                            canvas.scale(2.0F, 2.0F);
                            canvas.flags |= 32;
                            canvas.drawImage(img, -65 + p.x, -239 + p.y);
                            canvas.flags = 0;
                        }
                    }

                    break;
            }
        } else if (type == 9) {
            switch(gameState.phase) {
                case 0:
                    clearEffects(gameState.actor, 51);

                    for (int i = 0; i < 6; ++i) {
                        Effect effect = new Effect();
                        effect.owner = gameState.actor;

                        Sprite sprite = new Sprite();
                        effect.sprite = sprite;

                        sprite.imageId = 21 + randomInt(2);
                        sprite.layer = 9;

                        int minX = -Canvas.width / 2;
                        int spacingX = 48;
                        effect.x = minX + spacingX * randomInt(9);

                        int offsetY = 96 + 100;
                        effect.y = offsetY + (randomInt(i + 1) * spacingX);

                        // Image 21 uses 168 frames. Any other id from this roll uses 160.
                        if (sprite.imageId == 21)
                            effect.frames = 168;
                        else
                            effect.frames = 160;

                        effect.frame = 0;
                        effect.scale = 4096;
                        effect.life = 60;
                        addEffect(effect);
                    }

                    for (int i = 0; i < 6; ++i) {
                        Effect effect = new Effect();
                        effect.owner = gameState.actor;

                        Sprite sprite = new Sprite();
                        effect.sprite = sprite;

                        sprite.imageId = 21 + randomInt(2);
                        sprite.layer = 9;

                        int minX = -Canvas.width;
                        // This loop uses a 32-pixel x grid but still steps y by 48.
                        int spacingX = 32;
                        effect.x = minX + spacingX * randomInt(6);

                        int offsetY = 96 + 100;
                        effect.y = offsetY + (randomInt(i + 1) * 48);

                        if (sprite.imageId == 21)
                            effect.frames = 168;
                        else
                            effect.frames = 160;

                        effect.frame = 0;
                        effect.scale = 4096;
                        effect.life = 60;
                        addEffect(effect);
                    }

                    gameState.timer = 45;
                    gameState.counter = 40;
                    animState2 = true;
                    gameState.phase = 10;
                    break;

                case 10:
                    if (gameState.counter > 3) {
                        if ((frameCounter & 1) == 0) {
                            int viewWidth = Canvas.width;
                            // This is a slower, denser sweep than type 4: width / 30 per counted
                            // frame from counter 40, with ten particles per emit.
                            int step = viewWidth / 30;
                            int durationFactor = 40 - gameState.counter;
                            int offset = step * durationFactor;
                            int spawnX = camera.scrollX + offset;
                            int spawnY = Canvas.height - 40;
                            camera3.emit(spawnX, spawnY, 10);
                            camera3.setDelay(2);
                            camera3.scatter(0, 30, -80, 80);
                            camera3.setAngleRange(0, 40, true);
                            camera3.setLifetime(12, 15);
                            camera3.randomizeSpeed();
                        }
                    }
                    camera3.update();
                    drawParticles();
                    if(--gameState.counter <= 0) {
                        animState2 = false;
                        gameState.timer =  0;
                        gameState.counter = 0;
                    }
                    break;
            }
        }
    }

    // Persistent effects are hidden while a special runs. The special's own drawing replaces them.
    if (!gameState.specialActive)
        drawEffects();

    animateStatusBar();
    drawHud2();

    // blinking side hint, shown while its countdown runs
    if (gameState.hintTicks > 0 && gameState.hintSide != -1) {
        // hintTicks counts down only while the hint is shown. A hintSide of -1 suppresses the hint
        // without consuming ticks.
        gameState.hintTicks--;
        int handX = Canvas.width;
        // Vertical anchor for the hint. With height 480, (443 >> 1) - 8 = 213.
        int baseY = ((Canvas.height - 37) >> 1) - 8;
        int spriteIndex;
        int arrowX;
        // Side 1 places the arrow and hand at the right edge; layout 4 pulls the hand a further 38
        // pixels in. Any other side uses fixed left-edge positions.
        if (gameState.hintSide == 1) {
            spriteIndex = 27;
            arrowX = handX - 51;
            handX -= 33;
            if (Settings.language == 4) {
                handX -= 38;
            }
        } else {
            int layout = Settings.language;
            handX = (layout == 0 || layout == 4) ? 4 : 15;
            spriteIndex = 29;
            arrowX = 6;
        }

        Image bg = imageBank.loadSprite(spriteIndex, true);
        // (frameCounter & 2) >> 1 alternates 0 and 1 every two frames, giving the blink.
        canvas.drawTile(bg, (frameCounter & 2) >> 1, 51, 22, arrowX, baseY + 14 - 8);

        Image hand = imageBank.loadSprite(32, true);
        // Layouts 0 and 4 each pass their own size arguments for the hand sprite. All other
        // layouts share one set.
        if (Settings.language == 0) {
            canvas.drawTile(hand, (frameCounter & 2) >> 1, 43, 33, handX - 4, baseY - 12 - 8 - 6);
        } else if (Settings.language == 4) {
            canvas.drawTile(hand, (frameCounter & 2) >> 1, 65, 36, handX - 4, baseY - 12 - 8 - 6);
        } else {
            canvas.drawTile(hand, (frameCounter & 2) >> 1, 31, 39, handX - 4, baseY - 12 - 8 - 6);
        }
    }
}

}
