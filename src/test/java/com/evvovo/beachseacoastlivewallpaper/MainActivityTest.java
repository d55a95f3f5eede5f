/*
 * Drives the launcher screen under Robolectric with native graphics, starting it with a
 * MAIN/LAUNCHER intent and checking the picture grid, the header buttons, the menu, the ads, the
 * carousel and the back-press rating dialog. PreviewActivityTest and SettingsActivityTest also
 * call launch, firstRow and marked, so a change to any of them affects those tests too. Each test
 * begins with Host.reset. It then reads results from Host's preferences, from the next started
 * intent, or from Robolectric shadows for toasts, dialogs and the WebView. Native graphics mode is
 * needed because marked inspects real drawn pixels.
 */
package com.evvovo.beachseacoastlivewallpaper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;

import java.util.stream.IntStream;

import promotion.CarouselServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher screen, started as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Share text expected from the share button, both here and in PreviewActivityTest; its id part
     * matches the package of these tests.
     */
    static final String STORE = "https://play.google.com/store/apps/details?id=com.evvovo.beachseacoastlivewallpaper";

    /** The app's resources with both ad ids set to "0". */
    @Implements(android.content.res.Resources.class)
    public static class AdsOff extends ShadowResources {
        /**
         * The Resources object being shadowed, injected by Robolectric so that ids other than the
         * ad ids can still be read from it.
         */
        @RealObject
        private android.content.res.Resources real;

        @Implementation
        protected String getString(int id) {
            // Other ids are read through getText rather than getString, because this shadow
            // replaces getString.
            return id == R.string.interstitialAd || id == R.string.bannerAd ? "0" : real.getText(id).toString();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from the state Host.reset sets up rather
        // than from what the previous test left.
        Host.reset();
    }

    /**
     * Builds the activity from an intent shaped like the launcher's and takes it through setup
     * (create, start, resume, visible), so the tests see a fully started screen.
     */
    static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Lets the work the activity posted during start-up run before any assertion reads its
        // results.
        Host.idle();
        return main;
    }

    static LinearLayout firstRow(MainActivity main) {
        // contentLayout holds one LinearLayout per row of thumbnails; this returns row 0 and
        // throws ClassCastException if that child is not a LinearLayout.
        return (LinearLayout) ((LinearLayout) main.findViewById(R.id.contentLayout)).getChildAt(0);
    }

    /** Whether the view, as drawn, shows any of the yellow mark. */
    static boolean marked(View view) {
        // Draws the view into a bitmap of its own size; a view with zero width or height makes
        // createBitmap throw, so the view must already be laid out.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        int[] pixels = new int[view.getWidth() * view.getHeight()];
        shot.getPixels(pixels, 0, view.getWidth(), 0, 0, view.getWidth(), view.getHeight());
        // Compares exactly with opaque yellow (0xFFFFFF00), so a translucent or blended yellow
        // pixel does not count as the mark.
        return IntStream.of(pixels).anyMatch(pixel -> pixel == Color.YELLOW);
    }

    @Test
    public void browsesThePicturesThreeToARowInNameOrderWithTheStoredOneMarked() {
        // Stores the second picture's name in its encrypted form before launch, so the screen has
        // a stored choice to mark at start-up.
        Host.prefs().edit().putString("listBackground", Ncdr.encryptName("ground_2_set2_vert.png")).commit();
        MainActivity main = launch();
        // Three pictures fill exactly one row, so contentLayout has a single child.
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.contentLayout)).getChildCount());
        LinearLayout row = firstRow(main);
        int[] pictures = {LiveWallpaperServiceTest.GROUND_1, LiveWallpaperServiceTest.GROUND_2, LiveWallpaperServiceTest.GROUND_3};
        assertEquals(3, row.getChildCount());
        for (int i = 0; i < 3; i++) {
            ImageView thumbnail = (ImageView) row.getChildAt(i);
            // Each thumbnail's top-left pixel identifies its asset, which checks the name order
            // ground_1, ground_2, ground_3.
            assertEquals(pictures[i], ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(0, 0));
            // Only index 1, the stored ground_2 picture, may carry the mark.
            assertEquals(i == 1, marked(thumbnail));
        }
    }

    @Test
    @Config(shadows = Host.RenamedAssets.class)
    public void aLastRowOfFewerThanThreePicturesShowsToo() {
        // With the third asset renamed to null, two pictures remain; the assertion shows that a
        // partial last row is still added.
        Host.RenamedAssets.rename("ground_3_set1_vert.png", null);
        assertEquals(2, firstRow(launch()).getChildCount());
    }

    @Test
    public void pickingAPictureStoresItMovesTheMarkAndOpensItsPreview() {
        Host.prefs().edit().putString("listBackground", Ncdr.encryptName("ground_2_set2_vert.png")).commit();
        LinearLayout row = firstRow(launch());
        // Clicks the third thumbnail; the preference, the mark moving from index 1 to 2, and the
        // preview intent's "fileName" must all carry the same encrypted name.
        row.getChildAt(2).performClick();
        String picture = Ncdr.encryptName("ground_3_set1_vert.png");
        assertEquals(picture, Host.prefs().getString("listBackground", null));
        assertTrue(marked(row.getChildAt(2)));
        assertFalse(marked(row.getChildAt(1)));
        Intent preview = Host.nextStarted();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(picture, preview.getStringExtra("fileName"));
    }

    @Test
    public void headerOpensSettingsSharesTheStorePageAndCloses() {
        MainActivity main = launch();
        // This screen hides the back button; PreviewActivityTest checks the reverse, with close
        // hidden.
        assertEquals(View.GONE, main.findViewById(R.id.back_button).getVisibility());
        main.findViewById(R.id.settings_button).performClick();
        Intent settings = Host.nextStarted();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The extra names the opening activity; PreviewActivityTest expects "PreviewActivity"
        // here.
        assertEquals("MainActivity", settings.getStringExtra("parent"));

        main.findViewById(R.id.share_button).performClick();
        Intent chooser = Host.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share goes through a chooser, so the store text sits on the wrapped intent under
        // EXTRA_INTENT.
        assertEquals(STORE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.close_button).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void menuOpensTheWallpaperChooserSettingsAndThePrivacyPolicy() {
        MainActivity main = launch();
        SubActionButton preview = Host.menuItem(main, "Preview");
        float textSize = Host.all(preview, TextView.class).get(0).getTextSize();
        assertEquals(main.getResources().getDimensionPixelSize(R.dimen.action_button_text_size), textSize, 0);
        preview.performClick();
        Host.assertWallpaperChooser(Host.nextStarted());
        Host.menuItem(main, "Settings").performClick();
        assertEquals(SettingsActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        Host.menuItem(main, "Privacy policy").performClick();
        Intent policy = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        // Resources here is the app's own class in this package, not
        // android.content.res.Resources.
        assertEquals(Resources.privacyPolicy, policy.getDataString());
    }

    @Test
    public void adsLoadThroughTheStandInWhenOnline() {
        MainActivity main = launch();
        // interstitialAd is static on MainActivity, so it is checked on the class after launch.
        assertTrue(MainActivity.interstitialAd.isLoaded());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adViewBanner).getVisibility());
    }

    @Test
    @Config(shadows = AdsOff.class)
    public void adIdsOfZeroLoadNoAdHereNorInThePreview() {
        MainActivity main = launch();
        // With both ad ids at "0", no interstitial object is created and the banner is GONE.
        assertNull(MainActivity.interstitialAd);
        assertEquals(View.GONE, main.findViewById(R.id.adViewBanner).getVisibility());
        firstRow(main).getChildAt(0).performClick();
        // Opens the preview with the intent the thumbnail click started; with ads off, showAd is
        // left true.
        Robolectric.buildActivity(PreviewActivity.class, Host.nextStarted()).setup();
        assertTrue(MainActivity.showAd);
    }

    @Test
    public void offlineNoAdNorCarouselLoadsShareSaysSoAndBackAsksNothing() {
        // Set before launch, so the connectivity checks made during start-up already see no
        // network.
        Host.offline();
        MainActivity main = launch();
        assertNull(MainActivity.interstitialAd);
        WebView carousel = main.findViewById(R.id.carouselWebView);
        // No loadDataWithBaseURL call is recorded, which shows the carousel fetch never ran.
        assertNull(shadowOf(carousel).getLastLoadDataWithBaseURL());

        main.findViewById(R.id.share_button).performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // Offline, share only shows a toast and starts nothing.
        assertNull(Host.nextStarted());

        main.onBackPressed();
        // Offline, back finishes at once without the rating dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(main.isFinishing());
    }

    @Test
    public void carouselShowsThePromotionPageAndOpensItsLinksInTheBrowser() throws Exception {
        // The server is started before launch so that the start-up fetch reaches it; the finally
        // block stops it even when an assertion fails.
        CarouselServer server = new CarouselServer();
        try {
            MainActivity main = launch();
            WebView carousel = main.findViewById(R.id.carouselWebView);
            String link = "market://details?id=" + main.getPackageName();
            // The served page must contain an anchor to the app's market link, built from the
            // package name.
            assertTrue(shadowOf(carousel).getLastLoadDataWithBaseURL().data.contains("<a href=\"" + link + "\">"));

            // Returning true means the WebView does not follow the link itself; instead a
            // browsable VIEW intent for the same URL is started.
            assertTrue(shadowOf(carousel).getWebViewClient().shouldOverrideUrlLoading(carousel, link));
            Intent browser = Host.nextStarted();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertEquals(link, browser.getDataString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedCarouselLoadLeavesTheBlankPage() {
        // Nothing answers at the proxy the build sets, so the fetch fails and shows nothing.
        MainActivity main = launch();
        WebView carousel = main.findViewById(R.id.carouselWebView);
        // When the fetch fails, the first load is an empty string passed through
        // loadDataWithBaseURL.
        assertEquals("", shadowOf(carousel).getLastLoadDataWithBaseURL().data);
        WebViewClient client = shadowOf(carousel).getWebViewClient();
        // A host-lookup error makes the client replace the content with a minimal empty HTML
        // document, passed through loadData.
        client.onReceivedError(carousel, WebViewClient.ERROR_HOST_LOOKUP, "failed", "http://carousel");
        assertEquals("<!DOCTYPE html><html><head></head><body></body></html>", shadowOf(carousel).getLastLoadData().data);
    }

    @Test
    public void backAsksForARatingOnceAndRateOpensTheStorePage() {
        MainActivity main = launch();
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first back press shows the dialog and keeps the screen open until the dialog is
        // answered.
        assertTrue(dialog.isShowing());
        assertFalse(main.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the work posted by the positive button, finishing and starting the store
        // intent, has run.
        Host.idle();
        assertTrue(main.isFinishing());
        Intent store = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.evvovo.beachseacoastlivewallpaper", store.getDataString());

        // No Host.reset runs between the two launches, so whatever recorded the first answer
        // carries over to the second.
        main = launch();
        main.onBackPressed();
        // The latest dialog is still the first instance, which shows no second prompt was built.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(main.isFinishing());
    }
}
