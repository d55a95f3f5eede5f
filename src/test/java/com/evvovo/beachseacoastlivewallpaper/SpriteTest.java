/*
 * Checks the sprite rules the wallpaper rests on by drawing a sprite onto a 100x100 bitmap and
 * reading single pixels back. Helpers build solid-colour frame strips and sprite parameters, and
 * each draw clears the bitmap to black first. Time moves only when the test advances the main
 * looper's clock, so frame changes, touch playback and transforms are checked at exact moments.
 * The tests cover percent-based placement, frame timing, touch-triggered playback, a wrapping fall
 * and the rotate, scale and pendulum behaviours.
 */
package com.evvovo.beachseacoastlivewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sprite rules the wallpaper rests on, read from the pixels a sprite draws on a 100x100
 * display.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteTest {
    /**
     * Shared bitmap for every draw in a test.
     */
    private final Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);

    /** A strip of frames, each solid in its colour. */
    private static Bitmap strip(int width, int height, int... colors) {
        // Frames sit side by side, so the strip is one frame wide per colour.
        Bitmap bitmap = Bitmap.createBitmap(width * colors.length, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < height; y++) {
                // x / width picks the frame: with width 10 and RED, GREEN, columns 0–9 are red and
                // 10–19 green.
                bitmap.setPixel(x, y, colors[x / width]);
            }
        }
        return bitmap;
    }

    private static SpriteParameters parameters(int frames, Point position, int delay, int gravity, int wind, SpriteBehavior... behaviors) {
        // A null position turns the boolean after it on, which the random-trajectory test uses.
        // Every other test passes a fixed point.
        SpriteParameters parameters = new SpriteParameters("sprite", frames, 1, position, position == null, false, SpriteType.STATIC, delay, gravity, wind);
        for (SpriteBehavior behavior : behaviors) {
            parameters.addBehavior(behavior);
        }
        return parameters;
    }

    private int draw(Sprite sprite, int xPixelOffset, int x, int y) {
        // Clearing first means any pixel the sprite does not cover reads BLACK.
        screen.eraseColor(Color.BLACK);
        sprite.draw(new Canvas(screen), xPixelOffset);
        return screen.getPixel(x, y);
    }

    private static void runFor(int millis) {
        // Advances the main looper's clock and runs whatever is due by then, which is what moves
        // frames and transforms on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void positionsArePercentOffsetsFromTheCentreOfTheBackgroundOrTheDisplay() {
        Sprite sprite = new Sprite(null, 0, strip(10, 10, Color.RED), parameters(1, new Point(20, -50), 1000, 0, 0), 100, 100, 200, 100);
        // 70 % of the free width 190 is 133 on the background, 83 on the display at offset 50;
        // -50 puts it at the top edge.
        assertEquals(Color.RED, draw(sprite, 50, 88, 5));
        // Row 15 lies below the 10-pixel-high sprite.
        assertEquals(Color.BLACK, draw(sprite, 50, 88, 15));
        // Column 80 lies left of the sprite, which spans 83–92.
        assertEquals(Color.BLACK, draw(sprite, 50, 80, 5));

        // A background side of 0 goes by the display, which does not scroll.
        sprite.reposition(100, 100, 0, 0);
        // The free width is now 90, and 70 % of it is 63, so columns 63–72 are covered whatever
        // the offset.
        assertEquals(Color.RED, draw(sprite, 50, 68, 5));

        Sprite centred = new Sprite(null, 0, strip(10, 10, Color.RED), parameters(1, new Point(50, 50), 1000, 0, 0), 100, 100, 0, 0);
        // 100 % of the free width 90 puts the sprite at 90–99 on both axes.
        assertEquals(Color.RED, draw(centred, 0, 95, 95));
        centred.getSpriteParameters().setPosition(new Point(0, 0));
        // The new point is drawn only after this reposition. At 0 the sprite spans 45–54, so 50 is
        // covered and 40 is not.
        centred.reposition(100, 100, 0, 0);
        assertEquals(Color.RED, draw(centred, 0, 50, 50));
        assertEquals(Color.BLACK, draw(centred, 0, 40, 50));
    }

    @Test
    public void framesPlayOneEachDelayAndPressPlaysThemOnceWhenTouched() {
        Sprite looping = new Sprite(null, 0, strip(10, 10, Color.RED, Color.GREEN), parameters(2, new Point(0, 0), 100, 0, 0), 100, 100, 0, 0);
        assertEquals(Color.RED, draw(looping, 0, 50, 50));
        // One delay of 100 ms moves on one frame.
        runFor(100);
        assertEquals(Color.GREEN, draw(looping, 0, 50, 50));
        runFor(100);
        // After the last frame it wraps back to the first.
        assertEquals(Color.RED, draw(looping, 0, 50, 50));

        Sprite pressed = new Sprite(null, 0, strip(10, 10, Color.RED, Color.GREEN), parameters(2, new Point(0, 0), 100, 0, 0, SpriteBehavior.PRESS), 100, 100, 0, 0);
        runFor(100);
        // Without a touch a PRESS sprite stays on its first frame, however much time passes.
        assertEquals(Color.RED, draw(pressed, 0, 50, 50));
        pressed.touch(20, 20, 0);
        runFor(100);
        assertEquals("a touch beside it plays nothing", Color.RED, draw(pressed, 0, 50, 50));
        // 50,50 is inside the sprite's 45–54 square.
        pressed.touch(50, 50, 0);
        assertTrue(pressed.isPlaying());
        runFor(100);
        assertEquals(Color.GREEN, draw(pressed, 0, 50, 50));
        runFor(100);
        // After playing through both frames once it stops and shows the first frame again.
        assertFalse(pressed.isPlaying());
        assertEquals(Color.RED, draw(pressed, 0, 50, 50));
    }

    @Test
    public void aRandomTrajectoryDriftsAndComesBackInOnTheOtherSide() {
        // A 1 pixel high sprite falling 7 pixels a frame shows at its own row, or nowhere just
        // after it leaves the bottom, and comes back in at the top.
        Sprite sprite = new Sprite(null, 0, strip(100, 1, Color.RED), parameters(1, null, 1000, 7, 0), 100, 100, 0, 0);
        int row = -1;
        int wraps = 0;
        for (int frame = 0; frame < 40; frame++) {
            // Only the side effect matters here: each draw is one frame of the fall. The row is
            // then found by scanning column 99.
            draw(sprite, 0, 0, 0);
            int now = -1;
            for (int y = 0; y < 100; y++) {
                if (screen.getPixel(99, y) == Color.RED) {
                    now = y;
                }
            }
            // Still on screen before, so it should be exactly 7 rows lower.
            if (row >= 0 && row + 7 < 100) {
                assertEquals(row + 7, now);
            } else if (row >= 0) {
                assertEquals(-1, now);
                wraps++;
            } else if (frame > 0) {
                // The frame after vanishing it shows at row 6. Frame 0 has no earlier row, so it
                // goes unchecked.
                assertEquals(6, now);
            }
            row = now;
        }
        // A cycle is rows 6, 13, …, 97 and then one empty frame, which is 15 frames. So 40 frames
        // hold at least two wraps.
        assertTrue(wraps >= 2);
    }

    @Test
    public void rotateSpinsScalePulsesAndPendulumSwings() {
        // A 2x20 bar centred on the display covers columns 49–50 and rows 40–59.
        Bitmap bar = strip(2, 20, Color.RED);
        Sprite rotating = new Sprite(null, 0, bar, parameters(1, new Point(0, 0), 1000, 0, 0, SpriteBehavior.ROTATE), 100, 100, 0, 0);
        Sprite scaling = new Sprite(null, 0, bar, parameters(1, new Point(0, 0), 1000, 0, 0, SpriteBehavior.SCALE), 100, 100, 0, 0);
        Sprite swinging = new Sprite(null, 0, bar, parameters(1, new Point(0, 0), 1000, 0, 0, SpriteBehavior.PENDULUM), 100, 100, 0, 0);
        assertEquals(Color.RED, draw(rotating, 0, 50, 42));
        // Row 38 lies just above the unscaled bar.
        assertEquals(Color.BLACK, draw(scaling, 0, 50, 38));
        assertEquals(Color.RED, draw(swinging, 0, 50, 58));

        // A quarter turn (1 s) lays the bar flat; at 0.5 s the pulse is at its largest (1.25) and
        // the swing at its widest (30 degrees about the top).
        runFor(500);
        // At 1.25 the bar is 25 high and spans about 37.5–62.5, which takes in row 38.
        assertEquals(Color.RED, draw(scaling, 0, 50, 38));
        assertEquals(Color.BLACK, draw(swinging, 0, 50, 58));
        assertEquals(Color.RED, draw(swinging, 0, 41, 53));
        runFor(500);
        assertEquals(Color.BLACK, draw(rotating, 0, 50, 42));
        // Lying flat, the bar covers columns 40–59 on rows 49–50.
        assertEquals(Color.RED, draw(rotating, 0, 42, 50));
    }
}
