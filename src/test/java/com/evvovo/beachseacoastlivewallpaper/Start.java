/*
 * Runs the app once on Robolectric as a phone's host would, printing what appears and saving
 * screenshots. It starts the carousel server as the JVM's HTTP proxy, launches MainActivity with a
 * launcher intent and lets it settle. It then prints the header, the thumbnails, the carousel page
 * and the banner's visibility, and saves the decor view. Next it drives the live wallpaper engine
 * through create, surface and visibility callbacks on a 1080x1920 surface. After one simulated
 * second it prints the frame count, the picture, the sprite counts and the effect, and saves the
 * surface bitmap.
 */
package com.evvovo.beachseacoastlivewallpaper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import promotion.CarouselServer;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part once, as a phone would. It launches MainActivity as the
 * launcher does, prints what the screen shows and saves it as target/launcher.png; then creates
 * the wallpaper's engine as the wallpaper picker does, on a 1080x1920 surface, prints what it
 * draws and saves a frame as target/wallpaper.png. Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host.reset();
        // Must be running before the activity starts, since the app's fetch reaches it through the
        // proxy properties it sets.
        CarouselServer carousel = new CarouselServer();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Host.idle();
        // The carousel has been fetched during setup and idling, so the server is no longer
        // needed.
        carousel.stop();

        System.out.println("Launcher screen: " + ((TextView) main.findViewById(R.id.header_title)).getText());
        LinearLayout content = main.findViewById(R.id.contentLayout);
        // Each child of contentLayout is taken as a row of ImageViews. Any other child type fails
        // the cast.
        for (int row = 0; row < content.getChildCount(); row++) {
            LinearLayout pictures = (LinearLayout) content.getChildAt(row);
            for (int i = 0; i < pictures.getChildCount(); i++) {
                ImageView picture = (ImageView) pictures.getChildAt(i);
                System.out.println("  picture, row " + (row + 1) + ": " + picture.getDrawable().getIntrinsicWidth() + "x" + picture.getDrawable().getIntrinsicHeight() + " thumbnail");
            }
        }
        // Reads the page the WebView last received through loadDataWithBaseURL, as the Robolectric
        // shadow recorded it.
        System.out.println("  carousel: " + shadowOf((WebView) main.findViewById(R.id.carouselWebView)).getLastLoadDataWithBaseURL().data);
        System.out.println("  banner ad: " + (main.findViewById(R.id.adViewBanner).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        View screen = main.getWindow().getDecorView();
        // Sized to the decor view as laid out by setup(), so it renders the whole launcher screen.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        save(shot, "target/launcher.png");

        WallpaperService.Engine engine = Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
        Host.BitmapSurface surface = new Host.BitmapSurface(1080, 1920);
        // Same order as a wallpaper host: create, surface created, size known, then shown.
        engine.onCreate(surface);
        engine.onSurfaceCreated(surface);
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 1080, 1920);
        engine.onVisibilityChanged(true);
        // One second on the looper clock lets the engine draw; surface.frames counts how many
        // frames it drew.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Resources resources = Resources.getAnInstance(Host.app(), 1080, 1920);
        System.out.println("Live wallpaper, 1080x1920, " + surface.frames + " frames in a second:");
        // A gallery setting prints "slideshow"; otherwise the stored listBackground value is
        // passed through Ncdr.decryptName.
        System.out.println("  picture: " + (resources.isGallery ? "slideshow" : Ncdr.decryptName(Host.prefs().getString("listBackground", ""))) + ", " + resources.imgCurrent.getWidth() + "x" + resources.imgCurrent.getHeight());
        // TreeMap sorts names, and merge counts repeats: three sprites named "a" print as "a x3".
        Map<String, Integer> sprites = new TreeMap<>();
        for (Sprite sprite : resources.sprites) {
            sprites.merge(sprite.getSpriteParameters().getName(), 1, Integer::sum);
        }
        for (Map.Entry<String, Integer> sprite : sprites.entrySet()) {
            System.out.println("  sprite " + sprite.getKey() + " x" + sprite.getValue());
        }
        System.out.println("  effect: " + Host.prefs().getString("effect", "none"));
        // Holds the last frame the engine drew.
        save(surface.bitmap, "target/wallpaper.png");
    }

    private static void save(Bitmap bitmap, String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The path is relative to the working directory, so the target directory must already
            // exist or the stream fails to open.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + path);
    }
}
