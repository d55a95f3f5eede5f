package com.evvovo.beachseacoastlivewallpaper;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wallpaper as the picker runs it: onCreateEngine, then the engine's surface, visibility,
 * offset and touch calls, read back from the pixels it draws. The 108x320 surface is narrower
 * than the 9:16 pictures, so a picture is 180 wide and scrolls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperServiceTest {
    static final int GROUND_1 = Color.rgb(30, 144, 255);
    static final int GROUND_2 = Color.rgb(0, 128, 128);
    static final int GROUND_3 = Color.rgb(238, 214, 175);
    static final String BIRD = "sprite_bird_tr_2fr_4pr_3wd_200ms.png";
    static final String BUTTERFLY = "sprite_butterfly_tr_sin_2fr_5pr_1wd.png";

    private Host.BitmapSurface surface;
    private WallpaperService.Engine engine;
    private Resources resources;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // The birds and butterflies fly anywhere; they stay off unless a test looks at them.
        Host.prefs().edit().putBoolean(BIRD + "Enabled", false).putBoolean(BUTTERFLY + "Enabled", false)
                .putString("listBackground", Ncdr.encryptName("ground_2_set2_vert.png")).commit();
    }

    private void start() {
        engine = Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
        surface = new Host.BitmapSurface(108, 320);
        engine.onCreate(surface);
        engine.onSurfaceCreated(surface);
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 108, 320);
        engine.onVisibilityChanged(true);
        resources = Resources.getAnInstance(Host.app(), 108, 320);
    }

    private void runFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int pixel(int x, int y) {
        return surface.bitmap.getPixel(x, y);
    }

    private void touch(int x, int y) {
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        runFor(40);
    }

    private int count(int color) {
        int n = 0;
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 108; x++) {
                n += pixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 12 && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12;
    }

    /** A colour of the given alpha over another. */
    static int over(int color, int alpha, int under) {
        return Color.rgb((Color.red(color) * alpha + Color.red(under) * (255 - alpha)) / 255,
                (Color.green(color) * alpha + Color.green(under) * (255 - alpha)) / 255,
                (Color.blue(color) * alpha + Color.blue(under) * (255 - alpha)) / 255);
    }

    @Test
    public void drawsTheChosenPictureScrolledByTheHomeScreenOffsets() {
        start();
        int heart = Color.rgb(229, 57, 53);
        // The heart stands at the background's centre, 90 of 180; the picture starts centred.
        assertEquals(GROUND_2, pixel(2, 2));
        assertEquals(heart, pixel(54, 278));

        engine.onOffsetsChanged(0f, 0f, 0.5f, 0f, 0, 0);
        runFor(40);
        assertEquals(heart, pixel(90, 278));

        engine.onOffsetsChanged(1f, 0f, 0.5f, 0f, 0, 0);
        runFor(40);
        assertEquals(heart, pixel(18, 278));
        assertEquals(GROUND_2, pixel(90, 278));

        runFor(6000);
        assertEquals(GROUND_2, pixel(2, 2));
    }

    @Test
    public void galleryShowsTheNextPictureEveryPeriod() {
        Host.prefs().edit().putString("listBackground", "gallery").commit();
        start();
        assertEquals(GROUND_1, pixel(2, 2));
        runFor(4900);
        assertEquals(GROUND_1, pixel(2, 2));
        runFor(100);
        assertEquals(GROUND_2, pixel(2, 2));
        runFor(5000);
        assertEquals(GROUND_3, pixel(2, 2));
    }

    @Test
    @Config(shadows = Host.RenamedAssets.class)
    public void spritesStandWhereTheirNamesSayAndPlayTheirFrames() {
        Host.prefs().edit().putBoolean(BIRD + "Enabled", true).putInt(BIRD, 20).commit();
        // On this portrait surface, a sprite made for portrait shows and one made for landscape not.
        Host.RenamedAssets.rename("sprite_object1_n20pos30_10pr.png", "sprite_object1_n20pos30_10pr_vert.png");
        Host.RenamedAssets.rename("sprite_heart_scale_0pos40_8pr.png", "sprite_heart_scale_0pos40_8pr_hor.png");
        start();
        assertEquals(0, count(Color.rgb(229, 57, 53)));
        // object1 is n20pos30: 30 % of the free width and 80 % of the free height, so its centre
        // is at 60,246 of the background, 24,246 on the display.
        assertEquals(Color.rgb(255, 111, 0), pixel(24, 246));
        int birdFrame1 = Color.rgb(62, 39, 35);
        int birdFrame2 = Color.rgb(141, 110, 99);
        assertTrue(count(birdFrame1) > 0);
        assertEquals(0, count(birdFrame2));
        runFor(200);
        assertEquals(0, count(birdFrame1));
        assertTrue(count(birdFrame2) > 0);
    }

    @Test
    public void clockHandsPointAtTheCurrentTime() {
        start();
        int hour = Color.rgb(33, 33, 33);
        int minute = Color.rgb(21, 101, 192);
        int second = Color.rgb(211, 47, 47);
        Calendar now;
        do {
            now = Calendar.getInstance();
            runFor(40);
        } while (now.get(Calendar.SECOND) != Calendar.getInstance().get(Calendar.SECOND));
        // The hands turn about the clock's centre, 54,160. Each shows along its direction past the
        // reach of the shorter ones (32, 48 and 56 pixels), unless a longer hand drawn later lies
        // along it, and never on the opposite side. Reading stops 53 pixels out, inside the surface.
        float[] angles = {(now.get(Calendar.HOUR) + now.get(Calendar.MINUTE) / 60f) * 30,
                (now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60f) * 6, now.get(Calendar.SECOND) * 6};
        int[] from = {4, 34, 50};
        int[] to = {30, 46, 53};
        int[] colors = {hour, minute, second};
        for (int hand = 0; hand < 3; hand++) {
            boolean covered = false;
            for (int later = hand + 1; later < 3; later++) {
                covered |= Math.abs((angles[later] - angles[hand] + 540) % 360 - 180) < 10;
            }
            double angle = Math.toRadians(angles[hand]);
            boolean shown = false;
            for (int r = from[hand]; r <= to[hand]; r++) {
                int x = 54 + (int) Math.round(r * Math.sin(angle));
                int y = 160 - (int) Math.round(r * Math.cos(angle));
                shown |= near(colors[hand], pixel(x, y));
                assertFalse("hand " + hand, near(colors[hand], pixel(108 - x, 320 - y)));
            }
            assertTrue("hand " + hand, shown || covered);
        }
    }

    @Test
    @Config(shadows = Host.RenamedAssets.class)
    public void effectsLieOverEverythingFogDriftsAndRainFalls() {
        Host.prefs().edit().putString("effect", "misted_glass").commit();
        // A glass named without a set token shows all the same.
        Host.RenamedAssets.rename("misted_glass_set1_vert.png", "misted_glass_vert.png");
        start();
        // The glass lies over the middle third of the screen, partly transparent.
        int misted = over(Color.rgb(245, 245, 245), 160, GROUND_2);
        assertTrue(near(misted, pixel(2, 120)));
        assertEquals(GROUND_2, pixel(2, 60));

        // The fog lies at the bottom, its left half grey, and drifts left a pixel each frame.
        Host.prefs().edit().putString("effect", "fog_enabled").commit();
        runFor(40);
        int fog = over(Color.rgb(176, 190, 197), 160, GROUND_2);
        assertTrue(near(fog, pixel(85, 240)));
        assertEquals(GROUND_2, pixel(2, 120));
        runFor(400);
        assertEquals(GROUND_2, pixel(85, 240));
        assertTrue(near(fog, pixel(60, 240)));

        Host.prefs().edit().putString("effect", "rain_enabled").commit();
        runFor(40);
        int rain = Color.rgb(63, 81, 181);
        assertTrue(count(rain) > 0);
        assertFalse(near(fog, pixel(60, 240)));
    }

    @Test
    public void touchPlaysASoundAndPutsSparksThatGoAndStampsThatStay() {
        Host.prefs().edit().putString("effect", "sparks_enabled").commit();
        start();
        touch(54, 40);
        assertEquals(Color.rgb(255, 235, 59), pixel(54, 40));
        assertFalse("a sound is already playing", resources.playSound(Host.app()));
        runFor(4000);
        assertEquals(GROUND_2, pixel(54, 40));

        Host.prefs().edit().putString("effect", "stamps_enabled").commit();
        runFor(40);
        touch(54, 40);
        runFor(10000);
        assertEquals(Color.rgb(244, 67, 54), pixel(54, 40));

        // With sound off a touch plays nothing.
        resources.stopSound();
        Host.prefs().edit().putBoolean("volumeLevelEnabled", false).commit();
        touch(20, 20);
        Host.prefs().edit().putBoolean("volumeLevelEnabled", true).commit();
        assertTrue(resources.playSound(Host.app()));
    }

    @Test
    public void settingsReachTheRunningWallpaperAndLeavingStopsIt() {
        start();
        Host.prefs().edit().putString("effect", "web_enabled").commit();
        assertTrue(resources.sharedPreferenceChanged.contains("effect"));
        runFor(40);
        assertTrue(resources.sharedPreferenceChanged.isEmpty());
        assertTrue(near(over(Color.rgb(205, 220, 57), 160, GROUND_2), pixel(2, 120)));

        touch(20, 20);
        engine.onVisibilityChanged(false);
        int frames = surface.frames;
        runFor(1000);
        assertEquals(frames, surface.frames);
        assertTrue("the sound was stopped", resources.playSound(Host.app()));
    }
}
