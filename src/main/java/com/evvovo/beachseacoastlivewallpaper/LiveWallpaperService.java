/*
 * Runs the wallpaper's engine, whose redraw loop lives on a main-looper Handler: each draw() drops
 * any queued redraw, paints one frame if there is a holder and loaded Resources, and posts itself
 * again after FRAME_DELAY while visible. onSurfaceChanged sets the holder and the Resources
 * together, and draw() reads resources only after finding a holder, so that call must come before
 * any frame. Offset, touch and visibility callbacks write the same Resources fields the frame
 * reads: xPixelOffset scrolls the background and scene sprites, touches grow the sparks and stamps
 * lists, and drawFrame removes sparks whose run has ended.
 */
package com.evvovo.beachseacoastlivewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * The live wallpaper. Its engine draws what Resources holds: the background layers or the current
 * gallery picture, the sprites, touch effects, fog and the overlay, about 25 times a second while
 * visible.
 */
public class LiveWallpaperService extends WallpaperService {
    /**
     * The delay counts from the end of each draw, so frames come a little less often than every 40
     * ms.
     */
    private static final int FRAME_DELAY = 40;

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    private class WallpaperEngine extends Engine {
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * A single Runnable instance, so removeCallbacks(drawRunner) always finds the one pending
         * redraw.
         */
        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Random random = new Random();
        private Resources resources;
        private SurfaceHolder holder;
        private int width;
        private int height;
        /**
         * Read at the end of every draw(); once false, the loop stops posting itself.
         */
        private boolean visible;
        /**
         * Horizontal fog scroll in pixels, kept across frames and always below the fog bitmap's
         * width.
         */
        private int fogOffset;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // A wallpaper gets no touches unless it asks for them.
            setTouchEventsEnabled(true);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            this.holder = holder;
            this.width = width;
            this.height = height;
            // Fetched again on every size change and told the new size before the first frame is
            // drawn for it.
            resources = Resources.getAnInstance(LiveWallpaperService.this, width, height);
            resources.surfaceChanged(width, height);
            // Draws at once instead of waiting for the next tick, and restarts the loop if the
            // wallpaper is visible.
            draw();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                draw();
            } else {
                // Cancels the redraw already queued; the visible flag alone would only stop the
                // loop after that one ran.
                handler.removeCallbacks(drawRunner);
                // Visibility can change before the first onSurfaceChanged, while resources is
                // still null.
                if (resources != null) {
                    resources.stopSound();
                }
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Stops the loop and the sound as hiding does, then drops the holder so any later
            // draw() skips locking a canvas.
            onVisibilityChanged(false);
            this.holder = null;
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // Offsets can arrive before the first surface change. Example: a 180-wide background
            // on a 108-wide display leaves 72 pixels; xOffset 0.5 gives 36 and 1 gives 72.
            if (resources != null) {
                // The home screen's offset runs 0 to 1 across its pages; the background follows
                // it over the part that overflows the display.
                resources.xPixelOffset = (int) (xOffset * (resources.backWidth - width));
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Only the first finger down counts, so moves and lifts neither play sound nor add
            // effects.
            if (resources == null || event.getAction() != MotionEvent.ACTION_DOWN) {
                return;
            }
            resources.playSound(LiveWallpaperService.this);
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Scene sprites get the scroll offset so their hit test matches where they are drawn.
            for (Sprite sprite : resources.sprites) {
                sprite.touch(x, y, resources.xPixelOffset);
            }
            // Sparks and fireworks play their frames once and go; stamps stay.
            if (resources.sparksEnabled) {
                // At most one effect per touch, tested in this order, so sparks win if several
                // flags are set.
                addAt(resources.sparks, resources.sparksBtm, resources.sparksParameters, x, y).play();
            } else if (resources.fireworksEnabled) {
                // Fireworks share the sparks list, so drawFrame draws and removes them the same
                // way.
                addAt(resources.sparks, resources.fireworks, resources.fireworksParameters, x, y).play();
            } else if (resources.stampsEnabled) {
                addAt(resources.stamps, resources.stampsBtm, resources.stampsParameters, x, y);
            }
        }

        /**
         * Picks a bitmap at random with the parameters at the same index, so both lists must be
         * the same length and non-empty, as nextInt(0) throws. Back sizes of 0 make the display
         * the sprite's area, so it gets no scroll offset and stays where it was touched.
         */
        private Sprite addAt(ArrayList<Sprite> sprites, ArrayList<Bitmap> bitmaps, ArrayList<SpriteParameters> parameters, int x, int y) {
            int i = random.nextInt(bitmaps.size());
            Sprite sprite = new Sprite(LiveWallpaperService.this, sprites.size(), bitmaps.get(i), parameters.get(i), width, height, 0, 0);
            sprite.moveTo(x, y);
            sprites.add(sprite);
            return sprite;
        }

        private void draw() {
            // Removing first means calls from callbacks and from the loop never leave two redraws
            // queued.
            handler.removeCallbacks(drawRunner);
            // With no holder, or Resources still loading, no frame is drawn, but the loop keeps
            // going while visible so drawing starts once loading ends.
            if (holder != null && resources.loaded) {
                // Keys changed since the last frame are applied before painting, then cleared so
                // each change is applied only once.
                if (!resources.sharedPreferenceChanged.isEmpty()) {
                    resources.preferencesChange(resources.sharedPreferenceChanged);
                    resources.sharedPreferenceChanged.clear();
                }
                long now = SystemClock.uptimeMillis();
                // The first frame starts the gallery clock, so the first picture stays a full
                // period.
                if (resources.firstStarted) {
                    resources.firstStarted = false;
                    resources.transTime = now;
                }
                // Example: with transitionTime 5000 and transTime 1000, the picture changes on the
                // first frame at or after 6000, and the clock restarts at that frame's time.
                if (resources.isGallery && now - resources.transTime >= resources.transitionTime) {
                    resources.transTime = now;
                    resources.loadNext();
                }
                // lockCanvas can give null, for instance on a surface not ready; the frame is
                // skipped but the loop goes on.
                Canvas canvas = holder.lockCanvas();
                if (canvas != null) {
                    try {
                        drawFrame(canvas);
                    } finally {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
            if (visible) {
                handler.postDelayed(drawRunner, FRAME_DELAY);
            }
        }

        private void drawFrame(Canvas canvas) {
            // Black first, so any area no bitmap covers does not keep the previous frame.
            canvas.drawColor(Color.BLACK);
            if (resources.groundsNamesBitmaps.size() > 0) {
                // Layers go in the map's iteration order; a key containing "_bottom" sits on the
                // display's bottom edge, the rest on its top. Example: a layer 100 high on a
                // 320-high display is drawn at y 220.
                for (Map.Entry<String, Bitmap> layer : resources.groundsNamesBitmaps.entrySet()) {
                    canvas.drawBitmap(layer.getValue(), -resources.xPixelOffset, layer.getKey().contains("_bottom") ? height - layer.getValue().getHeight() : 0, paint);
                }
            } else if (resources.imgCurrent != null) {
                canvas.drawBitmap(resources.imgCurrent, -resources.xPixelOffset, 0, paint);
            }
            for (Sprite sprite : resources.sprites) {
                sprite.draw(canvas, resources.xPixelOffset);
            }
            for (Sprite stamp : resources.stamps) {
                stamp.draw(canvas, resources.xPixelOffset);
            }
            // An explicit iterator, because removing from the list inside a for-each loop would
            // throw.
            for (Iterator<Sprite> sparks = resources.sparks.iterator(); sparks.hasNext(); ) {
                Sprite spark = sparks.next();
                spark.draw(canvas, resources.xPixelOffset);
                if (!spark.isPlaying()) {
                    sparks.remove();
                }
            }
            if (resources.fogEnabled && resources.fog != null) {
                // Two copies side by side drift left and wrap, so the fog never ends.
                int fogWidth = resources.fog.getWidth();
                // Example: a fog 200 wide at offset 199 wraps to 0, putting the copies back at 0
                // and 200.
                fogOffset = (fogOffset + 1) % fogWidth;
                int top = height - resources.fog.getHeight();
                canvas.drawBitmap(resources.fog, -fogOffset, top, paint);
                canvas.drawBitmap(resources.fog, fogWidth - fogOffset, top, paint);
            }
            // Glass and web share one overlay bitmap, drawn at the display's origin without
            // scrolling.
            if ((resources.glassEnabled || resources.webEnabled) && resources.overlayBitmap != null) {
                canvas.drawBitmap(resources.overlayBitmap, 0, 0, paint);
            }
        }
    }
}
