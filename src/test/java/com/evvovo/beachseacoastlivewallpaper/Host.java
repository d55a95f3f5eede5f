/*
 * Gives the Robolectric tests a fresh app process and ways to drive and read it. reset() clears
 * the static state the app keeps between tests and makes AsyncTasks run on the calling thread;
 * RenamedAssets then shows assets under other names or hides them, using a map that reset()
 * empties. The helpers reach the app through RuntimeEnvironment and Robolectric shadows: network,
 * looper, started activities and the floating menu's views. BitmapSurface is a SurfaceHolder whose
 * canvases all draw into one bitmap and which counts posted frames, so a test can read pixels and
 * see whether drawing stopped.
 */
package com.evvovo.beachseacoastlivewallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests and the start share: the host's side of the app (fresh process state, the
 * network, the started activities, the floating menu) and a wallpaper surface that draws into a
 * bitmap.
 */
final class Host {

    /**
     * A new process: no Resources yet, the ad flags as at start, and AsyncTasks run at once.
     */
    static void reset() throws Exception {
        // Clears the static Resources field by reflection, so no test sees the instance an earlier
        // one built.
        Field resources = Resources.class.getDeclaredField("resources");
        resources.setAccessible(true);
        resources.set(null, null);
        MainActivity.interstitialAd = null;
        MainActivity.showAd = true;
        // AsyncTasks then run at once on the calling thread, so their results are there without
        // idling a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Renames made by an earlier test are dropped.
        RenamedAssets.shown.clear();
    }

    /**
     * The app's assets as if some had other names: an asset renamed to null is not there.
     */
    @Implements(AssetManager.class)
    public static class RenamedAssets extends ShadowArscAssetManager14 {
        /**
         * Keys and values are names as Ncdr.encryptName gives them, the form the asset list holds;
         * a null value hides the asset. The map is static, so it lasts until reset().
         */
        static final Map<String, String> shown = new HashMap<>();

        static void rename(String name, String newName) {
            // Both names are stored as encryptName gives them, because the app lists and opens
            // assets under those names.
            shown.put(Ncdr.encryptName(name), newName == null ? null : Ncdr.encryptName(newName));
        }

        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            // Each listed name is passed through the map, unmapped names kept as they are, and
            // those mapped to null are dropped.
            return Arrays.stream(ShadowArscAssetManager10.nativeList(ptr, path)).map(name -> shown.getOrDefault(name, name))
                    .filter(Objects::nonNull).toArray(String[]::new);
        }

        @Implementation
        protected static long nativeOpenAsset(long ptr, String name, int mode) throws FileNotFoundException {
            // Maps a shown name back to the real one so opening it finds the file; a name matching
            // no value is opened as it is, and a hidden asset's null value never matches.
            for (Map.Entry<String, String> asset : shown.entrySet()) {
                name = name.equals(asset.getValue()) ? asset.getKey() : name;
            }
            return ShadowArscAssetManager10.nativeOpenAsset(ptr, name, mode);
        }
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void offline() {
        // No active network, so the app's connectivity checks see it offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static void idle() {
        // Runs the main looper's tasks that are due now, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStarted() {
        // The next activity intent started by the app, taken off the queue; null if there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Opens the screen's floating menu and returns its item with the given label.
     */
    static SubActionButton menuItem(Activity activity, String label) {
        View root = activity.getWindow().getDecorView();
        // Opens the menu only when no item is in the tree yet, so a second call does not close it
        // again.
        if (all(root, SubActionButton.class).isEmpty()) {
            // The first floating action button in the tree is taken as the menu's.
            all(root, FloatingActionButton.class).get(0).performClick();
            // Lets the menu's posted work run so its items are attached before they are searched.
            idle();
        }
        for (SubActionButton item : all(root, SubActionButton.class)) {
            for (TextView text : all(item, TextView.class)) {
                // The label must match a TextView's text in the item exactly.
                if (text.getText().toString().equals(label)) {
                    return item;
                }
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    /**
     * The views of the given class under root, root included.
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        // Depth first, each view before its children, in child order.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * The intent opens the live wallpaper chooser on this app's wallpaper.
     */
    static void assertWallpaperChooser(Intent intent) {
        // Checks both the action and the component extra that names this app's wallpaper service.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        assertEquals(new ComponentName(app(), LiveWallpaperService.class),
                intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    /**
     * A wallpaper surface: every frame the engine posts lands in one bitmap.
     */
    static class BitmapSurface implements SurfaceHolder {
        final Bitmap bitmap;
        /**
         * Grows by one each time a frame is posted, so a test can see whether the draw loop
         * stopped.
         */
        int frames;

        BitmapSurface(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override
        public Canvas lockCanvas() {
            // Every lock gives a new Canvas over the same bitmap, so pixels persist from one frame
            // to the next.
            return new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Only counts; the drawing is already in the bitmap.
            frames++;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        @Override
        public Surface getSurface() {
            // No Surface exists behind this holder, so callers of this method get null.
            return null;
        }

        @Override
        public boolean isCreating() {
            // Never reports being created, so the engine treats the surface as settled.
            return false;
        }

        /**
         * Callbacks, sizing and format calls are ignored; the bitmap keeps the size it was built
         * with.
         */
        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }
}
