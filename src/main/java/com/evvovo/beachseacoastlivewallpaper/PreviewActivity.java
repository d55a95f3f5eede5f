/*
 * Shows one decrypted wallpaper image full-screen and lets the user share the app, open settings,
 * or apply the image. The asset name comes from the "fileName" intent extra and is decrypted once
 * through Ncdr.decodeFile. The resulting bytes are kept in a field, so every wallpaper action
 * decodes the same data again. A floating menu offers preview, slideshow and set-as. Each of these
 * first writes the "listBackground" preference, then either launches the system live-wallpaper
 * picker for LiveWallpaperService or opens a dialog that sets a static home or lock-screen
 * wallpaper. The home-screen wallpaper is set through a background task that shows a progress
 * dialog.
 */
package com.evvovo.beachseacoastlivewallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;

import java.io.IOException;

public class PreviewActivity extends Activity {
    private ImageView imageView = null;

    private LinearLayout backButton = null;
    private LinearLayout settingsButton = null;
    private TextView headerTitle = null;
    private LinearLayout closeButton = null;
    private LinearLayout shareButton = null;

    /**
     * Decrypted image bytes, kept after onCreate so the set-as handlers can rebuild the bitmap.
     */
    private byte[] data = null;
    private BitmapFactory.Options options = null;

    /**
     * Held in a field so the dialog's own buttons and BackgroundTask.onPostExecute can close it
     * after acting.
     */
    private AlertDialog setAsDialog;

    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_activity_layout);

        AdView adViewBanner = findViewById(R.id.adViewBanner);
        // When online and interstitials are enabled (the resource is not "0"), ads alternate
        // through the shared MainActivity.showAd flag. If the flag is set and an interstitial is
        // loaded, it is shown and the flag is cleared. If the flag is clear, it is set again and
        // the banner loads instead. If the interstitial is not loaded yet, the flag stays set for
        // the next opening.
        if (Resources.isInternetConnection(this)) {
            if (!this.getResources().getString(R.string.interstitialAd).equals("0")) {
                if (MainActivity.showAd) {
                    if (MainActivity.interstitialAd.isLoaded()) {
                        MainActivity.interstitialAd.show();
                        MainActivity.showAd = false;
                    }
                } else {
                    MainActivity.showAd = true;
                    if (!this.getResources().getString(R.string.bannerAd).equals("0"))
                        adViewBanner.loadAd(new AdRequest.Builder().build());
                }
            }
        } else {
            adViewBanner.setVisibility(View.GONE);
        }

        backButton = findViewById(R.id.back_button);
        closeButton = findViewById(R.id.close_button);
        settingsButton = findViewById(R.id.settings_button);
        headerTitle = findViewById(R.id.header_title);
        shareButton = findViewById(R.id.share_button);

        headerTitle.setText(this.getResources().getString(R.string.appName));
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(PreviewActivity.this, SettingsActivity.class);
                intent.putExtra("parent", "PreviewActivity");
                startActivity(intent);
            }
        });
        // The share text is the app's store listing URL built from the package name. When offline,
        // only a toast is shown.
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Resources.isInternetConnection(PreviewActivity.this)) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, PreviewActivity.this.getResources().getString(R.string.appName));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                    startActivity(Intent.createChooser(sharingIntent, PreviewActivity.this.getResources().getString(R.string.share)));
                } else {
                    Toast toast = Toast.makeText(PreviewActivity.this, PreviewActivity.this.getResources().getString(R.string.noInternetConnection), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        closeButton.setVisibility(View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        imageView = findViewById(R.id.previewImageView);
        // The intent extra is the asset name as stored, which is the encrypted name that Ncdr
        // wrote.
        String fileName = getIntent().getStringExtra("fileName");
        options = new BitmapFactory.Options();
        try {
            data = Ncdr.decodeFile(getAssets().open(fileName));
        } catch (IOException e) {
            e.printStackTrace();
        }
        imageView.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(data, 0, data.length, options)));

        ImageView icon = new ImageView(PreviewActivity.this);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.baseline_menu_white_48));
        FloatingActionButton actionButton = new FloatingActionButton.Builder(PreviewActivity.this).setContentView(icon).build();

        // One builder is reused for all three sub-buttons. Each build() takes whatever content
        // view and text were set just before it, so a fresh icon is set for every button.
        SubActionButton.Builder itemBuilder = new SubActionButton.Builder(PreviewActivity.this);
        icon = new ImageView(PreviewActivity.this);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.preview));
        SubActionButton previewButton = itemBuilder.setContentView(icon).setText(getResources().getText(R.string.preview).toString()).build();
        previewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Replaces "listBackground" with this file's name and commits it before the picker
                // opens, so the stored choice is already saved when the live wallpaper is
                // selected.
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("listBackground");
                editor.commit();
                editor.putString("listBackground", fileName);
                editor.commit();
                Intent intent = new Intent();
                // From Jelly Bean on, the picker can be opened directly on this app's
                // LiveWallpaperService component. Older versions get only the generic
                // live-wallpaper chooser.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    ComponentName cn = new ComponentName(getPackageName(), LiveWallpaperService.class.getCanonicalName());
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, cn);
                } else {
                    intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                }
                startActivity(intent);
            }
        });

        icon = new ImageView(PreviewActivity.this);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.preview));
        SubActionButton setasButton = itemBuilder.setContentView(icon).setText(getResources().getText(R.string.set_as).toString()).build();
        setasButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("listBackground");
                editor.commit();
                editor.putString("listBackground", fileName);
                editor.commit();

                AlertDialog.Builder builder = new AlertDialog.Builder(PreviewActivity.this);
                LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The dialog is rebuilt on each tap, so the listeners below are attached to the
                // newly inflated buttons every time.
                View layout = li.inflate(R.layout.setas_layout, (ViewGroup) findViewById(R.id.rootLinearLayout));
                builder.setView(layout);
                builder.setTitle(PreviewActivity.this.getResources().getString(R.string.setAs));
                setAsDialog = builder.create();
                setAsDialog.show();
                Button imageSetAsWallpaper = layout.findViewById(R.id.imageSetAsWallpaper);
                Button imageSetAsLockscreen = layout.findViewById(R.id.imageSetAsLockScreen);
                Button imageSetAsLiveWallpaper = layout.findViewById(R.id.imageSetAsLiveWallpaper);
                Button cancel = layout.findViewById(R.id.cancel);

                imageSetAsWallpaper.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        BackgroundTask task = new BackgroundTask(PreviewActivity.this);
                        task.execute();
                    }
                });
                // The three-argument setBitmap call with FLAG_LOCK exists only from Android N, so
                // on older versions the lock-screen button is hidden. A null crop hint applies the
                // whole image, and true allows the wallpaper to be backed up.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    imageSetAsLockscreen.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                WallpaperManager.getInstance(getApplicationContext()).setBitmap(BitmapFactory.decodeByteArray(data, 0, data.length, options), null, true, WallpaperManager.FLAG_LOCK);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.setAs) + " " + getResources().getString(R.string.lockScreen), Toast.LENGTH_LONG);
                            toast.show();
                            setAsDialog.cancel();
                        }
                    });
                } else {
                    imageSetAsLockscreen.setVisibility(View.GONE);
                }
                imageSetAsLiveWallpaper.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                            ComponentName cn = new ComponentName(getPackageName(), LiveWallpaperService.class.getCanonicalName());
                            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, cn);
                        } else {
                            intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                        }
                        startActivity(intent);
                        setAsDialog.cancel();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        setAsDialog.cancel();
                    }
                });
            }
        });

        icon = new ImageView(PreviewActivity.this);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.preview));
        // Stores the fixed value "gallery" instead of a file name, then opens the same picker flow
        // as the preview button.
        SubActionButton slideshowButton = itemBuilder.setContentView(icon).setText(getResources().getText(R.string.slideshowText).toString()).build();
        slideshowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("listBackground");
                editor.commit();
                editor.putString("listBackground", "gallery");
                editor.commit();
                Intent intent = new Intent();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    ComponentName cn = new ComponentName(getPackageName(), LiveWallpaperService.class.getCanonicalName());
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, cn);
                } else {
                    intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                }
                startActivity(intent);
            }
        });

        // The menu lists preview, slideshow and then set-as, which is not the order the buttons
        // were built in.
        new FloatingActionMenu.Builder(PreviewActivity.this)
                .addSubActionView(previewButton)
                .addSubActionView(slideshowButton)
                .addSubActionView(setasButton)
                .attachTo(actionButton)
                .build();
    }

    /**
     * Sets the home-screen wallpaper off the UI thread. The progress dialog is shown in
     * onPreExecute on the main thread before doInBackground decodes the bitmap and hands it to
     * WallpaperManager.
     */
    private class BackgroundTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;

        public BackgroundTask(PreviewActivity activity) {
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(PreviewActivity.this.getResources().getString(R.string.loading));
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // The toast and dialog cancel run only while the progress dialog is still showing. A
            // setBitmap IOException is only printed in doInBackground, so the toast appears even
            // then.
            if (dialog.isShowing()) {
                dialog.dismiss();
                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.setAs) + " " + getResources().getString(R.string.wallpaper), Toast.LENGTH_LONG);
                toast.show();
                setAsDialog.cancel();
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
            try {
                wallpaperManager.setBitmap(BitmapFactory.decodeByteArray(data, 0, data.length, options));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
