/*
 * Builds the launcher screen for the live wallpaper. onCreate lists the bundled assets and decodes
 * their names with Ncdr, then sorts them. It lays out the portrait background thumbnails in rows
 * of three, each filled by a LoadNextGround task, and wires the header buttons and the floating
 * action menu. It also sets up the banner and interstitial ads and fetches remote HTML for the
 * carousel WebView through GetCarousel. Tapping a thumbnail stores the chosen asset name under the
 * "listBackground" preference and opens PreviewActivity with that same name. onResume reloads the
 * interstitial, and onBackPressed may show a one-time rating dialog.
 */
package com.evvovo.beachseacoastlivewallpaper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity {

    /**
     * Ad unit id read from resources in onCreate; the value "0" turns interstitial loading off in
     * both onCreate and onResume.
     */
    public static String wallAdCode;
    public static InterstitialAd interstitialAd;
    /**
     * Static flag that gates interstitial loading; this class only reads it.
     */
    public static boolean showAd = true;

    /**
     * Empty HTML page that the WebView error handler shows in place of a failed carousel page.
     */
    private String blankData = "<!DOCTYPE html><html><head></head><body></body></html>";

    private WebView carouselWebView = null;

    private LinearLayout backButton = null;
    private LinearLayout settingsButton = null;
    private LinearLayout shareButton = null;
    private TextView headerTitle = null;
    private LinearLayout closeButton = null;

    /**
     * Decoded carousel HTML written by GetCarousel on its worker thread and shown by loadWebView;
     * if the fetch or parse fails it keeps its earlier value, initially the empty string.
     */
    private String carouselData = "";

    private SharedPreferences prefs;
    /**
     * Thumbnails in creation order, so the position in this list equals the imageIndex handed to
     * LoadNextGround and lets that task find its view.
     */
    private ArrayList<ImageView> imageViews;
    /**
     * Built from a Base64-decoded prefix plus this app's package name; it is both the fetch
     * address in GetCarousel and the one URL the WebView client lets load in place.
     */
    private String carouselUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final float scale = getResources().getDisplayMetrics().density;

        // Margin and padding size from the screen density; for example, density 2.0 gives (int)(5
        // * 2.5) = 12 pixels, and the next line gives (int)(90 * 2.5) = 225 pixels of thumbnail
        // height.
        final int px = (int) (5 * (scale + 0.5f));
        final int height = (int) (90 * (scale + 0.5f));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        imageViews = new ArrayList<ImageView>();
        carouselUrl = new String(Base64.getDecoder().decode("aHR0cDovL2FwaS5taXN0ZXJkcm9pZC5uZXQvP3NvdXJjZT1tYWluJmNhcm91c2VsJmFwcHNfbGlzdCZwYWNrYWdlPQ=="))
                + getPackageName();

        setContentView(R.layout.main_layout);

        wallAdCode = getResources().getString(R.string.interstitialAd);
        // The interstitial is created only if ads are enabled, a connection exists and the unit id
        // is not "0"; otherwise it stays null until onResume creates it.
        if (showAd && Resources.isInternetConnection(this) && !wallAdCode.equals("0")) {
            interstitialAd = new InterstitialAd(getApplicationContext());
            interstitialAd.setAdUnitId(wallAdCode);
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        backButton = findViewById(R.id.back_button);
        closeButton = findViewById(R.id.close_button);
        settingsButton = findViewById(R.id.settings_button);
        shareButton = findViewById(R.id.share_button);
        headerTitle = findViewById(R.id.header_title);

        backButton.setVisibility(View.GONE);
        headerTitle.setText(getResources().getString(R.string.appName));

        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, SettingsActivity.class);
                i.putExtra("parent", "MainActivity");
                startActivity(i);
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing needs a connection; offline, a long toast is shown and no chooser opens.
                if (Resources.isInternetConnection(MainActivity.this)) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.appName));
                    share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                    startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.noInternetConnection), Toast.LENGTH_LONG).show();
                }
            }
        });

        // The asset names on disk are encoded, and filesNamesArray holds their Ncdr-decoded forms
        // at the same indices.
        String[] filesArray = null;
        try {
            filesArray = getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }

        String[] filesNamesArray = new String[filesArray.length];
        for (int i = 0; i < filesArray.length; i++) {
            filesNamesArray[i] = Ncdr.decryptName(filesArray[i]);
        }

        String temp;
        String temp2;
        int j;

        // Sort by decrypted name, keeping the asset names in the same order
        for (int i1 = 0; i1 < filesNamesArray.length; i1++) {
            j = i1 + 1;
            while (j < filesNamesArray.length) {
                // Each exchange moves both arrays together, so filesArray[k] is always the stored
                // asset for filesNamesArray[k]; for decoded names ["b", "a"] the swap gives ["a",
                // "b"], and the two asset names trade places the same way.
                if (filesNamesArray[j].trim().compareTo(filesNamesArray[i1].trim()) < 0) {
                    temp = filesNamesArray[i1];
                    temp2 = filesArray[i1];

                    filesNamesArray[i1] = filesNamesArray[j];
                    filesArray[i1] = filesArray[j];

                    filesNamesArray[j] = temp;
                    filesArray[j] = temp2;
                }
                j++;
            }
        }

        LinearLayout mainContentLayout = findViewById(R.id.contentLayout);

        LinearLayout subLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLayout.setLayoutParams(layoutParams);
        subLayout.setOrientation(LinearLayout.HORIZONTAL);
        subLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // Zero width with weight 1 splits each row evenly, so three thumbnails each take a third
        // of the row.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(0, height);
        imageParams.weight = 1;
        imageParams.setMargins(px, px, px, px);

        // index walks every sorted asset, while imageIndex counts only the assets turned into
        // thumbnails; the two differ once a non-matching asset is skipped.
        int index = 0;
        int imageIndex = 0;

        for (String asset : filesNamesArray) {
            // Takes only decoded names that start with "ground_" or contain "_ground_", that
            // contain "_vert" or "_portrait", and that contain none of "_top", "_bottom" or
            // "blankstub".
            if ((asset.startsWith("ground_") || asset.contains("_ground_")) && (asset.contains("_vert") || asset.contains("_portrait")) && !asset.contains("_top") && !asset.contains("_bottom") && !asset.contains("blankstub")) {
                ImageView newImageView = new ImageView(MainActivity.this);
                imageViews.add(newImageView);

                // The encoded asset name, not the decoded one, is what gets stored in preferences
                // and passed to PreviewActivity.
                final String backgroundName = filesArray[index];

                newImageView.setLayoutParams(imageParams);
                newImageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the key and commits, then writes the new name and commits again,
                        // so "listBackground" ends up holding only this asset.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("listBackground");
                        editor.commit();
                        editor.putString("listBackground", backgroundName);
                        editor.commit();

                        // Only one thumbnail is highlighted at a time: all are cleared, then the
                        // tapped one turns yellow.
                        for (ImageView imageView : imageViews) {
                            imageView.setBackgroundColor(Color.TRANSPARENT);
                        }
                        v.setBackgroundColor(Color.YELLOW);

                        Intent i = new Intent(MainActivity.this, PreviewActivity.class);
                        i.putExtra("fileName", backgroundName);
                        startActivity(i);
                    }
                });
                newImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                newImageView.setPadding(px, px, px, px);
                // Marks the thumbnail saved by an earlier tap when the screen is built; the
                // default "0" matches no asset name.
                if (prefs.getString("listBackground", "0").equals(backgroundName)) {
                    newImageView.setBackgroundColor(Color.YELLOW);
                }
                subLayout.addView(newImageView);


                // A full row of three is attached and a fresh row started; for example, seven
                // thumbnails make rows of 3, 3 and 1.
                if (subLayout.getChildCount() == 3) {
                    mainContentLayout.addView(subLayout);
                    subLayout = new LinearLayout(MainActivity.this);

                    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    subLayout.setLayoutParams(layoutParams);
                    subLayout.setOrientation(LinearLayout.HORIZONTAL);
                    subLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                }

                // Each thumbnail gets its own background task; the asset name is the fallback
                // source and the string imageIndex picks the view to fill.
                LoadNextGround loadNextGround = new LoadNextGround();
                loadNextGround.execute(filesArray[index], "" + imageIndex);
                imageIndex++;
            }
            index++;
        }
        // Attaches the last partial row; a row is only added here if it holds at least one
        // thumbnail.
        if (subLayout.getChildCount() > 0) {
            mainContentLayout.addView(subLayout);
        }


        ImageView imageView = new ImageView(this);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.baseline_menu_white_48));

        FloatingActionButton actionButton = new FloatingActionButton.Builder(this)
                .setContentView(imageView)
                .build();

        // One builder makes all three sub-buttons, and each build uses the content view and text
        // set just before it.
        SubActionButton.Builder builder = new SubActionButton.Builder(this);
        ImageView subMenuIconPreview = new ImageView(this);
        subMenuIconPreview.setImageDrawable(getResources().getDrawable(R.drawable.preview));
        SubActionButton subActionButtonPreview = builder
                .setContentView(subMenuIconPreview)
                .setText(getResources().getText(R.string.preview).toString())
                .build();

        subActionButtonPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // From Jelly Bean on, the picker opens straight on this app's
                // LiveWallpaperService; older versions get the general live wallpaper chooser.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(getPackageName(), LiveWallpaperService.class.getCanonicalName()));
                } else
                    intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                startActivity(intent);
            }
        });

        ImageView subMenuIconSettings = new ImageView(this);
        subMenuIconSettings.setImageDrawable(getResources().getDrawable(R.drawable.settings));
        SubActionButton subActionButtonSettings = builder
                .setContentView(subMenuIconSettings)
                .setText(getResources().getText(R.string.settings).toString())
                .build();

        subActionButtonSettings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, SettingsActivity.class);
                i.putExtra("parent", "MainActivity");
                startActivity(i);
            }
        });

        ImageView subMenuIconPrivacy = new ImageView(this);
        subMenuIconPrivacy.setImageDrawable(getResources().getDrawable(R.drawable.privacy_policy));
        SubActionButton subActionButtonPrivacy = builder
                .setContentView(subMenuIconPrivacy)
                .setText(getResources().getText(R.string.privacyPolicy).toString())
                .build();

        subActionButtonPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(Resources.privacyPolicy));
                startActivity(i);
            }
        });

        // The menu lists privacy, settings and preview in the order they are added, and it expands
        // from the round button built above.
        FloatingActionMenu actionMenu = new FloatingActionMenu
                .Builder(this)
                .addSubActionView(subActionButtonPrivacy)
                .addSubActionView(subActionButtonSettings)
                .addSubActionView(subActionButtonPreview)
                .attachTo(actionButton)
                .build();


        AdView mAdView = findViewById(R.id.adViewBanner);
        // A banner id of "0" hides the banner; otherwise it loads only when a connection exists
        // and stays visible but empty when offline.
        if (!getResources().getString(R.string.bannerAd).equals("0")) {
            if (Resources.isInternetConnection(this)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        } else {
            mAdView.setVisibility(View.GONE);
        }

        carouselWebView = findViewById(R.id.carouselWebView);
        carouselWebView.getSettings().setJavaScriptEnabled(true);
        carouselWebView.getSettings().setLoadWithOverviewMode(true);
        carouselWebView.getSettings().setUseWideViewPort(true);
        carouselWebView.setBackgroundColor(Color.BLACK);
        carouselWebView.setInitialScale(1);
        // Link clicks are split in two: the carousel URL itself stays in the WebView, and any
        // other URL is handed to an outside app through a browsable VIEW intent.
        carouselWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);

                // Returning false lets the WebView load the carousel URL itself; returning true
                // below means the WebView does not load the link.
                if (url.equals(carouselUrl))
                    return false;

                Intent intentLink = new Intent();
                intentLink.setAction(Intent.ACTION_VIEW);
                intentLink.addCategory(Intent.CATEGORY_BROWSABLE);
                intentLink.setData(Uri.parse(url));
                startActivity(intentLink);

                return true;
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                super.shouldOverrideUrlLoading(view, request);

                // Same rule as the String overload, for the request-based callback used on Android
                // N and later.
                if (request.getUrl().toString().equals(carouselUrl))
                    return false;

                Intent intentLink = new Intent();
                intentLink.setAction(Intent.ACTION_VIEW);
                intentLink.addCategory(Intent.CATEGORY_BROWSABLE);
                intentLink.setData(request.getUrl());
                startActivity(intentLink);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Asks for a new layout pass once the page has loaded, so the view can resize to
                // the loaded content.
                carouselWebView.requestLayout();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any page error replaces the carousel with the empty page.
                carouselWebView.loadData(blankData, "text/html", "utf-8");
            }

            @Override
            @TargetApi(android.os.Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Only main-frame failures are sent to the older handler, so a failed sub-resource
                // such as an image does not blank the whole carousel.
                if (req.isForMainFrame()) {
                    onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                }
            }
        });

        // The carousel is fetched only when online; otherwise the WebView is never given content
        // by this class.
        if (Resources.isInternetConnection(this)) {
            new GetCarousel().execute();
        }

    }

    /**
     * A null base URL means the HTML is not tied to any origin for resolving relative links.
     */
    private void loadWebView() {
        carouselWebView.loadDataWithBaseURL(null, carouselData, "text/html", "utf-8", null);
    }

    /**
     * Runs the carousel HTTP request off the UI thread. doInBackground fills carouselData, and
     * onPostExecute then shows it on the UI thread, so the field is read only after the worker has
     * finished.
     */
    private class GetCarousel extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            InputStream inputStream = null;
            String result = null;

            try {
                URL url = new URL(carouselUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                result = sb.toString();
                if (result != null) {
                    JSONObject jo = new JSONObject(result);
                    // The response must be a JSON object whose "carousel" object holds a Base64
                    // "data" string; a missing key throws JSONException and leaves carouselData
                    // unchanged.
                    carouselData = new String(Base64.getDecoder().decode(jo.getJSONObject("carousel").getString("data")));
                } else {
                    carouselData = blankData;
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // Runs even after a failed fetch, in which case it loads whatever carouselData already
            // held.
            loadWebView();

            super.onPostExecute(result);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Creates the interstitial here if onCreate skipped it, for example when there was no
        // connection at launch, then requests a fresh ad on every resume.
        if (showAd && Resources.isInternetConnection(this) && !wallAdCode.equals("0")) {
            if (interstitialAd == null) {
                interstitialAd = new InterstitialAd(getApplicationContext());
                interstitialAd.setAdUnitId(wallAdCode);
            }
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public void onBackPressed() {
        if (Resources.isInternetConnection(MainActivity.this)) {
            // The rating dialog is offered only online and only while "no_thanks" is unset.
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("no_thanks", false)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(getResources().getString(R.string.rate) + " " + getTitle());
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.rate), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://details?id=" + getPackageName()));
                        startActivity(i);
                        finish();
                    }
                });
                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                alertDialogBuilder.setNeutralButton(getResources().getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                // The flag is saved as soon as the dialog is shown, whatever button is pressed, so
                // the dialog appears at most once.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putBoolean("no_thanks", true);
                editor.commit();
                // Returning here skips the default back handling, so the activity stays open until
                // a dialog button calls finish.
                return;
            }
        }
        // Offline, or once the dialog has been shown, back behaves normally.
        super.onBackPressed();
    }

    /**
     * Loads one thumbnail bitmap in the background and sets it on the matching ImageView.
     * params[0] is the fallback asset name and params[1] is the thumbnail's position in
     * imageViews.
     */
    private class LoadNextGround extends AsyncTask<String, String, Void> {
        BitmapDrawable bd = null;
        /**
         * Overwritten from params[1] before any use.
         */
        int index = 1;

        @Override
        protected Void doInBackground(String... params) {
            index = Integer.valueOf(params[1]);

            BitmapFactory.Options o = new BitmapFactory.Options();
            InputStream inputStream = null;
            byte[] b = null;

            try {
                // Tries a dedicated preview asset first, whose name is the Ncdr-encoded "back"
                // plus the 1-based position; for position 0 that is the encoding of "back1.jpg".
                inputStream = getAssets().open(Ncdr.encryptName("back" + (index + 1) + ".jpg"));
                b = Ncdr.decodeFile(inputStream);
            } catch (IOException e) {
                try {
                    inputStream = getAssets().open(params[0]);
                    b = Ncdr.decodeFile(inputStream);
                    // The fallback is the full background, so it is decoded at a quarter of its
                    // width and height, which is one sixteenth of the pixels.
                    o.inSampleSize = 4;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            // BitmapFactory applies inSampleSize only on the fallback path; the dedicated preview
            // is decoded at full size.
            bd = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(b, 0, b.length, o));

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs on the UI thread and fills the view at the same position in imageViews as the
            // thumbnail created for this asset.
            imageViews.get(index).setImageDrawable(bd);
        }
    }

}
