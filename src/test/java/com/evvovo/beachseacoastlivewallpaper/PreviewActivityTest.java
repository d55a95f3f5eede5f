/*
 * Tests the preview screen opened with the intent the launcher screen starts when its second
 * thumbnail is clicked. It covers the shown image, the Preview, Slideshow and Set as menu items,
 * the header buttons, ad alternation and offline behaviour. setUp resets Host, launches
 * MainActivity through MainActivityTest.launch, clicks thumbnail index 1 and keeps the intent that
 * click started. open then builds a fresh PreviewActivity from that intent each time it is called.
 * Wallpaper results are read from the WallpaperManager shadow, and toasts and dialogs from
 * Robolectric shadows.
 */
package com.evvovo.beachseacoastlivewallpaper;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The preview screen, opened as the launcher screen opens it: a tap on the second picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewActivityTest {
    /**
     * Encrypted name of the second picture; both setUp's click and the Preview menu item are
     * expected to carry it.
     */
    static final String PICTURE = Ncdr.encryptName("ground_2_set2_vert.png");

    /**
     * Captured once in setUp and reused by every open call, so repeated opens within a test all
     * show the same picture.
     */
    private Intent opening;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Index 1 is ground_2 because the launcher lists pictures in name order.
        MainActivityTest.firstRow(MainActivityTest.launch()).getChildAt(1).performClick();
        opening = Host.nextStarted();
    }

    private PreviewActivity open() {
        return Robolectric.buildActivity(PreviewActivity.class, opening).setup().get();
    }

    private static int pixelOf(ImageView view) {
        // The top-left pixel serves as the picture's identity, compared with the colours
        // LiveWallpaperServiceTest defines.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void showsThePictureNamedByTheExtra() {
        assertEquals(LiveWallpaperServiceTest.GROUND_2, pixelOf(open().findViewById(R.id.previewImageView)));
    }

    @Test
    public void menuPreviewStoresThePictureAndOpensTheWallpaperChooser() {
        PreviewActivity preview = open();
        // Writes "gallery" first, so the assertion shows that Preview overwrites it with this
        // picture's name.
        Host.prefs().edit().putString("listBackground", "gallery").commit();
        Host.menuItem(preview, "Preview").performClick();
        assertEquals(PICTURE, Host.prefs().getString("listBackground", null));
        Host.assertWallpaperChooser(Host.nextStarted());
    }

    @Test
    public void menuSlideshowStoresGalleryAndOpensTheWallpaperChooser() {
        Host.menuItem(open(), "Slideshow").performClick();
        assertEquals("gallery", Host.prefs().getString("listBackground", null));
        Host.assertWallpaperChooser(Host.nextStarted());
    }

    @Test
    public void setAsSetsTheWallpaperOrTheLockScreenOrOpensTheChooser() {
        PreviewActivity preview = open();
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(preview);

        AlertDialog dialog = setAs(preview, R.id.imageSetAsWallpaper);
        // Set as wallpaper writes the system wallpaper (FLAG_SYSTEM); the lock-screen choice below
        // writes FLAG_LOCK. Each choice closes the dialog.
        assertEquals(LiveWallpaperServiceTest.GROUND_2, shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(0, 0));
        assertEquals("Set as wallpaper", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        setAs(preview, R.id.imageSetAsLockScreen);
        assertEquals(LiveWallpaperServiceTest.GROUND_2, shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_LOCK).getPixel(0, 0));
        assertEquals("Set as lock screen", ShadowToast.getTextOfLatestToast());

        setAs(preview, R.id.imageSetAsLiveWallpaper);
        Host.assertWallpaperChooser(Host.nextStarted());

        // Cancel closes the dialog without a toast or a started intent being asserted.
        assertFalse(setAs(preview, R.id.cancel).isShowing());
    }

    /**
     * Reopens "Set as" on every call because each choice closes the dialog. It clicks the button
     * by id inside the dialog's own view, then idles so the work that choice posted has run before
     * the caller asserts.
     */
    private static AlertDialog setAs(PreviewActivity preview, int button) {
        Host.menuItem(preview, "Set as").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        Host.idle();
        return dialog;
    }

    @Test
    public void headerGoesBackOpensSettingsAndShares() {
        PreviewActivity preview = open();
        // Unlike the launcher screen, this screen hides close and shows back.
        assertEquals(View.GONE, preview.findViewById(R.id.close_button).getVisibility());
        preview.findViewById(R.id.settings_button).performClick();
        Intent settings = Host.nextStarted();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("PreviewActivity", settings.getStringExtra("parent"));

        preview.findViewById(R.id.share_button).performClick();
        // The share intent arrives wrapped in a chooser under EXTRA_INTENT.
        Intent share = Host.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MainActivityTest.STORE, share.getStringExtra(Intent.EXTRA_TEXT));

        preview.findViewById(R.id.back_button).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void entriesAlternateBetweenTheInterstitialAndTheBanner() {
        // Each open flips MainActivity.showAd: false after the first open, once the interstitial
        // loaded by setUp's launch has been shown; true after the second, when the banner is
        // loaded; then false again.
        open();
        assertFalse("the loaded interstitial was shown", MainActivity.showAd);
        open();
        assertTrue("the banner was loaded instead", MainActivity.showAd);
        open();
        assertFalse(MainActivity.showAd);
    }

    @Test
    public void offlineTheBannerIsHiddenAndShareSaysSo() {
        // Set before open, so the preview's start-up connectivity checks see no network.
        Host.offline();
        PreviewActivity preview = open();
        assertEquals(View.GONE, preview.findViewById(R.id.adViewBanner).getVisibility());
        preview.findViewById(R.id.share_button).performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }
}
