/*
 * Loads and holds, as one shared instance, every asset-driven piece of a live wallpaper scene. It
 * lists the root assets, maps each file through Ncdr.decryptName, and reads tags in those mapped
 * names to sort images into portrait and landscape galleries, collect sound bytes, scale
 * background and sprite bitmaps to the display, and build the Sprite list. The list and names
 * arrays stay index-aligned after sorting, so every loader opens list[i] while testing names[i].
 * The first loaded background fixes backWidth and backHeight, and sprite bitmaps are sized from
 * backHeight, so backgrounds must load before sprites. After getAnInstance builds it,
 * surfaceChanged rebuilds backgrounds for new dimensions, preference changes are queued for a
 * later preferencesChange call, loadNext rotates gallery images through a background task, and
 * playSound and stopSound drive one MediaPlayer.
 */
package com.evvovo.beachseacoastlivewallpaper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Random;

public class Resources implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static String privacyPolicy = "https://policy.example/privacy-policy";

    /**
     * Effect identifiers. The glass entries are the exact values the loaders compare the "effect"
     * preference against, while the others appear there in other forms, such as rain_enabled,
     * fog_enabled or sparks_enabled.
     */
    public static String Decorations[] = {
            "drops_on_glass",
            "misted_glass",
            "frozen_glass",
            "crash_glass",
            "bullet_holes",
            "overlay",
            "rain",
            "snowfall",
            "spark",
            "firework",
            "stamp",
            "fog",
            "web",
            "random",
    };

    /**
     * Lazily created by getAnInstance and never reset in the code shown, so the context and
     * dimensions passed on the first call are the ones the constructor loads with.
     */
    private static Resources resources = null;

    /**
     * Kept for asset and preference access, including from the LoadNextGround worker and the
     * sound-playing runnable.
     */
    private Context context;

    /**
     * Display size the backgrounds and sprites are scaled to; surfaceChanged overwrites it
     * together with displayHeight.
     */
    private int displayWidth;

    private int displayHeight;
    /**
     * Cleared at the start of surfaceChanged and preferencesChange and set again when they finish,
     * so a reader can tell when the scene is mid-rebuild; the constructor sets it only at its very
     * end.
     */
    public boolean loaded = false;
    public boolean firstStarted = true;
    /**
     * Index into imageList of the next gallery image to prefetch. It starts at 2 because the
     * constructor shows entry 0 and prefetches entry 1; loadNext fetches at this index and then
     * advances it, wrapping to 0.
     */
    public int nextID = 2;
    private Random randomGen = new Random();
    /**
     * Keys reported by onSharedPreferenceChanged, each stored once, waiting to be passed to
     * preferencesChange.
     */
    public ArrayList<String> sharedPreferenceChanged = null;
    public long transTime;
    /**
     * Raw root asset names as the asset manager returns them, reordered so that list[i] is always
     * the file whose mapped name is names[i].
     */
    public String[] list = null;
    /**
     * Names produced by Ncdr.decryptName from list; the tag tests in the loaders run on these
     * mapped names, while files are opened through list.
     */
    public String[] names = null;
    /**
     * One single-entry map per loaded sprite image, pairing its mapped name with its scaled
     * bitmap, in asset order; preferencesChange swaps entries when clock or arrow images change.
     */
    public ArrayList<LinkedHashMap<String, Bitmap>> spritesNamesBitmaps;
    /**
     * Scaled strips for effect images whose names start with spark_; fireworks and stampsBtm hold
     * those containing firework_ and stamp_, in the same order as the matching parameter lists.
     */
    public ArrayList<Bitmap> sparksBtm;
    public ArrayList<Bitmap> fireworks;
    public ArrayList<Bitmap> stampsBtm;
    /**
     * Background images keyed by mapped name in insertion order; the first one inserted decides
     * backWidth and backHeight, and an empty map means the scene uses the gallery image in
     * imgCurrent instead.
     */
    public LinkedHashMap<String, Bitmap> groundsNamesBitmaps;
    /**
     * Shared options with inJustDecodeBounds set, so decoding with them only fills outWidth and
     * outHeight; the full decodes go through decodeByteArray without options.
     */
    private BitmapFactory.Options bitmapOptions;
    /**
     * Sound bytes in sorted name order, so an index stored in the "sounds" preference picks the
     * same file on every launch.
     */
    private ArrayList<byte[]> audioTracks;
    /**
     * Set when a fixed-background ground name carries _clock; it changes the default used to
     * decide whether the gallery is on.
     */
    public boolean isClock;

    private MediaPlayer mediaPlayer;

    public ArrayList<SpriteParameters> sparksParameters;
    public ArrayList<SpriteParameters> fireworksParameters;
    public ArrayList<SpriteParameters> stampsParameters;

    /**
     * The setN token taken from the chosen background name, default set1; clock and arrow sprites
     * are picked only from the matching set.
     */
    private String set = "set1";
    /**
     * True from the moment playSound starts a track until it completes or stopSound runs; while
     * true, playSound refuses to start another.
     */
    private boolean playSound;
    /**
     * Points at imagePortraitList or imageLandscapeList itself, not a copy, chosen by display
     * orientation.
     */
    public ArrayList<String> imageList;
    private SharedPreferences prefs;
    /**
     * Set while preferencesChange runs so that a call arriving meanwhile returns without doing any
     * work.
     */
    private boolean preferencesChangeLoading = false;
    /**
     * One stream field reused by every loader in turn; each assigns a new ByteArrayInputStream
     * over its decoded bytes and closes it after the bounds decode.
     */
    private InputStream is;
    public ArrayList<String> imageLandscapeList;
    public ArrayList<String> imagePortraitList;
    /**
     * The current "effect" preference value; sprites tied to _random, _rain, _snowfall or _drops
     * are only created when it names the matching effect.
     */
    private String decorPath;
    public ArrayList<Sprite> sprites;
    public ArrayList<Sprite> stamps;
    /**
     * Current gallery image; imgNext is filled by LoadNextGround on a worker thread and promoted
     * by loadNext.
     */
    public Bitmap imgCurrent;
    public Bitmap imgNext;
    /**
     * Size of the first background after scaling, or the display size when none loaded; sprite
     * heights are a percentage of backHeight.
     */
    public int backWidth;
    public int backHeight;

    public ArrayList<Point> points;

    public ArrayList<Integer> alphas;

    public ArrayList<Sprite> sparks;

    public ArrayList<ArrayList<Point>> pointsArr;
    /**
     * True when the "listBackground" preference is the literal "gallery", meaning backgrounds
     * cycle through imageList instead of showing one chosen image.
     */
    public boolean isGallery;
    /**
     * Effect flags, set from decorPath by the constructor and preferencesChange; each of these
     * sets at most one, and webEnabled serves both web_enabled and overlay_enabled.
     */
    public boolean glassEnabled;
    public boolean sparksEnabled;
    public boolean fireworksEnabled;
    public boolean stampsEnabled;
    public boolean fogEnabled;
    public boolean webEnabled;
    public boolean randomEnabled;
    /**
     * Milliseconds from the "period" preference, which is stored as a string of seconds: "5" gives
     * 5000.
     */
    public int transitionTime;
    /**
     * Horizontal offset that centers the background on the display, computed by surfaceChanged.
     */
    public int xPixelOffset;
    /**
     * fog holds the scaled fog_ image; overlayBitmap holds the web, overlay or glass image for the
     * current effect.
     */
    public Bitmap fog;
    public Bitmap overlayBitmap;

    /**
     * Does all loading synchronously in a fixed order: gallery lists, sounds, backgrounds, sprite
     * bitmaps, default effect, current image and overlay, then Sprite objects. Backgrounds come
     * before sprites because sprite sizes derive from backHeight, and the default effect is
     * written before decorPath is read so the new value takes effect at once.
     */
    private Resources(Context context, int displayWidth, int displayHeight) {
        this.context = context;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;

        spritesNamesBitmaps = new ArrayList<>();
        sparksBtm = new ArrayList<>();
        fireworks = new ArrayList<>();
        stampsBtm = new ArrayList<>();
        groundsNamesBitmaps = new LinkedHashMap<>();
        bitmapOptions = new BitmapFactory.Options();
        isClock = false;
        mediaPlayer = new MediaPlayer();
        audioTracks = new ArrayList<>();
        sparksParameters = new ArrayList<>();
        fireworksParameters = new ArrayList<>();
        stampsParameters = new ArrayList<>();
        imageList = new ArrayList<>();
        imageLandscapeList = new ArrayList<>();
        imagePortraitList = new ArrayList<>();
        points = new ArrayList<>();
        alphas = new ArrayList<>();
        sparks = new ArrayList<>();
        pointsArr = new ArrayList<>();

        // INIT AT FIRST:

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Later commits to these preferences, including the default-effect writes further down,
        // reach this instance only as queued keys in sharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);
        sharedPreferenceChanged = new ArrayList<>();
        // Read once here; a later change of "period" only arrives as a queued key, and
        // preferencesChange has no branch for it. A value Integer.valueOf cannot parse throws
        // NumberFormatException out of the constructor.
        transitionTime = Integer.valueOf(prefs.getString("period", "5")) * 1000;

        try {
            list = context.getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // names is filled slot by slot from list so that both arrays start aligned before sorting.
        names = new String[list.length];
        for (int j = 0; j < list.length; j++) {
            names[j] = Ncdr.decryptName(list[j]);
        }

        // Sort decrypted names, keeping the asset list in the same order
        for (int g = 0; g < names.length; g++) {
            // Exchange sort over the trimmed names: whenever a later name sorts before the one at
            // g, both arrays swap the same pair of slots. For names {"c", "a", "b"}, g=0 swaps to
            // {"a", "c", "b"}, then g=1 swaps to {"a", "b", "c"}, with list moved the same way.
            for (int m = g + 1; m < names.length; m++) {
                if (names[m].trim().compareTo(names[g].trim()) < 0) {
                    String str = names[g];
                    names[g] = names[m];
                    names[m] = str;

                    str = list[g];
                    list[g] = list[m];
                    list[m] = str;
                }
            }
        }

        // Gallery from portrait and landscape
        int n = 0;
        // Walks names with a separate counter n so each name can pick its raw file from list at
        // the same index.
        for (String data : names) {
            // Only ground names enter the gallery. Those that also contain blankstub or background
            // are fixed backgrounds, handled later, and only flag isClock; the rest go to the
            // portrait list when tagged _vert or _portrait, to the landscape list when tagged _hor
            // or _landscape, and nowhere when untagged.
            if (data.startsWith("ground_") || data.contains("_ground_")) {
                if (data.contains("blankstub") || data.contains("background")) {
                    if (data.contains("_clock")) {
                        isClock = true;
                    }
                } else if (data.contains("_vert") || data.contains("_portrait")) {
                    imagePortraitList.add(list[n]);
                } else if (data.contains("_hor") || data.contains("_landscape")) {
                    imageLandscapeList.add(list[n]);
                }
            }
            // n advances for every name, matched or not, or list[n] would stop pointing at the
            // file of the current name.
            n++;
        }
        // When no ground name carried an orientation tag, every ground name, including the
        // blankstub and background ones, is placed in the landscape list, mapping list again
        // through Ncdr.decryptName; any exception from the test is ignored.
        if (imagePortraitList.size() == 0 && imageLandscapeList.size() == 0) {
            for (String str : list) {
                String name = Ncdr.decryptName(str);
                try {
                    if (name.startsWith("ground_") || name.contains("_ground_")) {
                        imageLandscapeList.add(str);
                    }
                } catch (Exception ignore) {
                }
            }
        }
        // With only one non-empty list that list is used whatever the orientation; with both,
        // width below height picks portrait, so 1080x1920 gives the portrait list and 1920x1080
        // the landscape one. If both are empty, imageList is the empty landscape list.
        if (imagePortraitList.size() == 0) {
            imageList = imageLandscapeList;
        } else if (imageLandscapeList.size() == 0) {
            imageList = imagePortraitList;
        } else {
            if (displayWidth < displayHeight) {
                imageList = imagePortraitList;
            } else {
                imageList = imageLandscapeList;
            }
        }

        // With a clock background the default is the first gallery file, so the gallery is on only
        // when "gallery" was stored explicitly; without one the default itself is "gallery", so an
        // unset preference turns the gallery on.
        if (isClock) {
            isGallery = prefs.getString("listBackground", imageList.get(0)).equals("gallery");
        } else {
            isGallery = prefs.getString("listBackground", "gallery").equals("gallery");
        }

        // LOAD BITMAPS:

        bitmapOptions.inJustDecodeBounds = true;

        // Defaults kept when no background bitmap loads; the first loaded background replaces
        // them.
        backWidth = displayWidth;
        backHeight = displayHeight;

        // LOAD AUDIO TRACKS:

        for (int m = 0; m < list.length; m++) {
            // Any name with a sound tag contributes one entry; a read that throws still adds null,
            // so the positions of later tracks do not shift.
            String str = names[m];
            if (str.contains("_sound_") || str.contains("sound_") || str.contains("_sound")) {
                byte[] mp3SoundByteArray = null;
                try {
                    mp3SoundByteArray = Ncdr.decodeFile(context.getAssets().open(list[m]));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                audioTracks.add(mp3SoundByteArray);
            }
        }

        // LOAD BACKGROUNDS:

        float screenRatio = ((float) displayWidth) / ((float) displayHeight);
        try {
            float imageRatio;
            for (int m = 0; m < list.length; m++) {
                String str = names[m];
                // Only names containing background are loaded here. A portrait display skips those
                // tagged _hor or _landscape and a landscape display those tagged _vert or
                // _portrait; when width equals height neither branch runs and no background loads.
                if (str.contains("background")) {
                    if (displayWidth < displayHeight) {
                        if (!str.contains("_hor") && !str.contains("_landscape")) {
                            byte[] imageBytes = Ncdr.decodeFile(context.getAssets().open(list[m]));
                            is = new ByteArrayInputStream(imageBytes);
                            // blankstub images keep their native size: decodeStream with null
                            // options decodes the full bitmap without scaling.
                            if (str.contains("blankstub")) {
                                //noinspection ConstantConditions
                                groundsNamesBitmaps.put(str, BitmapFactory.decodeStream(is, null, null));
                            } else {
                                // A bounds-only decode through the shared options gives the image
                                // size without allocating pixels, and imageRatio comes from it.
                                BitmapFactory.decodeStream(is, null, bitmapOptions);
                                imageRatio = (float) bitmapOptions.outWidth / (float) bitmapOptions.outHeight;
                                try {
                                    // A display wider in ratio than the image gets the image
                                    // fitted to its width with height overflowing: display
                                    // 1080x1920 (0.5625) and image 1000x2000 (0.5) give 1080x2160.
                                    // Otherwise the image is fitted to display height, so
                                    // 2000x1000 becomes 3840x1920, except names with _top or
                                    // _bottom, which are fitted to width in both branches.
                                    if (screenRatio > imageRatio) {
                                        //noinspection ConstantConditions
                                        groundsNamesBitmaps.put(str, Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), displayWidth, (int) ((float) displayWidth / imageRatio), true));
                                        // Only the first entry in the map sets the background
                                        // size. A blankstub inserted earlier also counts as an
                                        // entry, so the size then stays at the display defaults.
                                        if (groundsNamesBitmaps.size() == 1) {
                                            backWidth = displayWidth;
                                            backHeight = (int) ((float) displayWidth / imageRatio);
                                        }
                                    } else {
                                        if (str.contains("_top") || str.contains("_bottom")) {
                                            //noinspection ConstantConditions
                                            groundsNamesBitmaps.put(str, Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), displayWidth, (int) ((float) displayWidth / imageRatio), true));
                                        } else {
                                            //noinspection ConstantConditions
                                            groundsNamesBitmaps.put(str, Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (int) ((float) displayHeight * imageRatio), displayHeight, true));
                                        }
                                        if (groundsNamesBitmaps.size() == 1) {
                                            backWidth = (int) ((float) displayHeight * imageRatio);
                                            backHeight = displayHeight;
                                        }
                                    }
                                } catch (OutOfMemoryError e) {
                                    try {
                                        if (screenRatio > imageRatio) {
                                            //noinspection ConstantConditions
                                            groundsNamesBitmaps.put(str, Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), displayWidth, (int) ((float) displayWidth / imageRatio), false));
                                            if (groundsNamesBitmaps.size() == 1) {
                                                backWidth = displayWidth;
                                                backHeight = (int) ((float) displayWidth / imageRatio);
                                            }
                                        } else {
                                            if (str.contains("_top") || str.contains("_bottom")) {
                                                //noinspection ConstantConditions
                                                groundsNamesBitmaps.put(str, Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), displayWidth, (int) ((float) displayWidth / imageRatio), false));
                                            } else {
                                                //noinspection ConstantConditions
                                                groundsNamesBitmaps.put(str, Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (int) ((float) displayHeight * imageRatio), displayHeight, false));
                                            }
                                            if (groundsNamesBitmaps.size() == 1) {
                                                backWidth = (int) ((float) displayHeight * imageRatio);
                                                backHeight = displayHeight;
                                            }
                                        }
                                    } catch (IllegalArgumentException e1) {
                                        e1.printStackTrace();
                                    }
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Only the bounds decode read this stream; the full decodes above read
                            // the byte array directly.
                            is.close();
                        }
                    } else if (displayWidth > displayHeight) {
                        // Landscape displays mirror the portrait branch above, skipping images
                        // tagged for portrait.
                        if (!str.contains("_vert") && !str.contains("_portrait")) {
                            byte[] imageBytes = Ncdr.decodeFile(context.getAssets().open(list[m]));
                            is = new ByteArrayInputStream(imageBytes);
                            if (str.contains("blankstub")) {
                                //noinspection ConstantConditions
                                groundsNamesBitmaps.put(str, BitmapFactory.decodeStream(is, null, null));
                            } else {
                                BitmapFactory.decodeStream(is, null, bitmapOptions);
                                imageRatio = (float) bitmapOptions.outWidth / (float) bitmapOptions.outHeight;
                                try {
                                    if (screenRatio > imageRatio) {
                                        //noinspection ConstantConditions
                                        groundsNamesBitmaps.put(str, Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), displayWidth, (int) ((float) displayWidth / imageRatio), true));
                                        if (groundsNamesBitmaps.size() == 1) {
                                            backWidth = displayWidth;
                                            backHeight = (int) ((float) displayWidth / imageRatio);
                                        }
                                    } else {
                                        if (str.contains("_top") || str.contains("_bottom")) {
                                            //noinspection ConstantConditions
                                            groundsNamesBitmaps.put(str, Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), displayWidth, (int) ((float) displayWidth / imageRatio), true));
                                        } else {
                                            //noinspection ConstantConditions
                                            groundsNamesBitmaps.put(str, Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (int) ((float) displayHeight * imageRatio), displayHeight, true));
                                        }
                                        if (groundsNamesBitmaps.size() == 1) {
                                            backWidth = (int) ((float) displayHeight * imageRatio);
                                            backHeight = displayHeight;
                                        }
                                    }
                                } catch (OutOfMemoryError e) {
                                    try {
                                        if (screenRatio > imageRatio) {
                                            //noinspection ConstantConditions
                                            groundsNamesBitmaps.put(str, Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), displayWidth, (int) ((float) displayWidth / imageRatio), false));
                                            if (groundsNamesBitmaps.size() == 1) {
                                                backWidth = displayWidth;
                                                backHeight = (int) ((float) displayWidth / imageRatio);
                                            }
                                        } else {
                                            if (str.contains("_top") || str.contains("_bottom")) {
                                                //noinspection ConstantConditions
                                                groundsNamesBitmaps.put(str, Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), displayWidth, (int) ((float) displayWidth / imageRatio), false));
                                            } else {
                                                //noinspection ConstantConditions
                                                groundsNamesBitmaps.put(str, Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (int) ((float) displayHeight * imageRatio), displayHeight, false));
                                            }
                                            if (groundsNamesBitmaps.size() == 1) {
                                                backWidth = (int) ((float) displayHeight * imageRatio);
                                                backHeight = displayHeight;
                                            }
                                        }
                                    } catch (IllegalArgumentException e1) {
                                        e1.printStackTrace();
                                    }
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                            }
                            is.close();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // LOAD SPRITES:

        set = "set1";
        String str = Ncdr.decryptName(prefs.getString("listBackground", imageList.get(0)));
        for (String data : str.split("_")) {
            if (data.startsWith("set")) {
                if (data.contains(".")) {
                    set = data.substring(0, data.indexOf("."));
                } else {
                    set = data;
                }
            }
        }
        try {
            // Chosen variants for the four replaceable sprite groups; the filter below matches
            // them as substrings, so clock1 also matches a name containing clock10.
            str = prefs.getString("clock", "clock1");
            String arrow = prefs.getString("arrow", "arrow1");
            String object = prefs.getString("object", "object1");
            String layer = prefs.getString("layer", "layer1");

            for (int m = 0; m < list.length; m++) {
                String s = names[m];

                // A portrait display skips names tagged _hor or _landscape, a landscape display
                // those tagged _vert or _portrait. On a square display no name passes either branch.
                boolean isSprite = s.startsWith("sprite_") && (displayWidth < displayHeight && (!s.contains("_hor") && !s.contains("_landscape")) || displayWidth > displayHeight && (!s.contains("_vert") && !s.contains("_portrait")));
                // Effect strips: names starting with spark_ or containing firework_ or stamp_,
                // unless they already qualify as orientation-matching sprites. Each gets its
                // parsed parameters in its own list and one scaled bitmap in the matching bitmap
                // list; fireworks and sparks are forced to the STAR type after parsing.
                if (!isSprite && (s.startsWith("spark_") || s.contains("firework_") || s.contains("stamp_"))) {
                    byte[] imageBytes = Ncdr.decodeFile(context.getAssets().open(list[m]));
                    is = new ByteArrayInputStream(imageBytes);
                    SpriteParameters parameters = parseSpriteParameters(s, displayWidth, displayHeight);
                    int size = 0;
                    int frames = 1;
                    if (s.contains("firework_")) {
                        parameters.setType(SpriteType.STAR);
                        parameters.setName(s);
                        fireworksParameters.add(parameters);
                    } else if (s.contains("stamp_")) {
                        parameters.setName(s);
                        stampsParameters.add(parameters);
                    } else {
                        parameters.setType(SpriteType.STAR);
                        parameters.setName(s);
                        sparksParameters.add(parameters);
                    }
                    BitmapFactory.decodeStream(is, null, bitmapOptions);
                    size = parameters.getSize();
                    frames = parameters.getFrames();
                    // Finds a strip width whose frames are whole pixels. Target height is
                    // backHeight*size/100, width keeps the image ratio in integer arithmetic, then
                    // k pixels are shaved until the width divides by frames. With backHeight 1920,
                    // size 10, an 800x100 strip and 5 frames: height 192, width 192*800/100 =
                    // 1536, 1536/5 is 307.2, so k=1 gives 1535x192 at 307 per frame. At most 101
                    // widths are tried.
                    for (int k = 0; k < 100 + 1; k++) {
                        if (isInt(((backHeight * size / 100) * bitmapOptions.outWidth / bitmapOptions.outHeight - k) / ((double) frames))) {
                            try {
                                if (s.contains("firework_")) {
                                    fireworks.add(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (backHeight * size / 100) * bitmapOptions.outWidth / bitmapOptions.outHeight - k, (backHeight * size / 100), true));
                                } else if (s.contains("stamp_")) {
                                    stampsBtm.add(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (backHeight * size / 100) * bitmapOptions.outWidth / bitmapOptions.outHeight - k, (backHeight * size / 100), true));
                                } else {
                                    sparksBtm.add(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (backHeight * size / 100) * bitmapOptions.outWidth / bitmapOptions.outHeight - k, (backHeight * size / 100), true));
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                            // The search stops at the first width that divides evenly, even when
                            // the scale call threw and nothing was added.
                            break;
                        }
                    }
                    is.close();
                } else if (isSprite && ((!s.contains("_clock") || (s.contains(str) && s.contains("_" + set))) && (!s.contains("_arrow") || (s.contains(arrow) && s.contains("_" + set)))) && ((!s.contains("_object") || s.contains(object)) && (!s.contains("_layer") || s.contains(layer)))) {
                    byte[] imageBytes = Ncdr.decodeFile(context.getAssets().open(list[m]));
                    is = new ByteArrayInputStream(imageBytes);
                    // Non-blankstub sprites are scaled by placement: _top or _bottom names span
                    // backWidth at their own ratio, _left or _right names fill the display height,
                    // and the rest get the frame-aligned width search used for effect strips.
                    // blankstub sprites are decoded at native size.
                    if (!s.contains("blankstub")) {
                        SpriteParameters parameters = parseSpriteParameters(s, displayWidth, displayHeight);
                        parameters.setName(s);
                        BitmapFactory.decodeStream(is, null, bitmapOptions);
                        int size = parameters.getSize();
                        int frames = parameters.getFrames();
                        float imageRatio = (float) bitmapOptions.outWidth / (float) bitmapOptions.outHeight;
                        if (parameters.getName().contains("_top") || parameters.getName().contains("_bottom")) {
                            LinkedHashMap<String, Bitmap> map = new LinkedHashMap<>();
                            // backWidth 1080 and a 2000x500 image, ratio 4, give a 1080x270
                            // bitmap.
                            map.put(s, Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), backWidth, (int) ((float) backWidth / imageRatio), true));
                            spritesNamesBitmaps.add(map);
                        } else if (parameters.getName().contains("_left") || parameters.getName().contains("_right")) {
                            LinkedHashMap<String, Bitmap> map = new LinkedHashMap<>();
                            //noinspection ConstantConditions
                            map.put(s, Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (int) ((float) displayHeight * imageRatio), displayHeight, true));
                            spritesNamesBitmaps.add(map);
                        } else {
                            for (int k = 0; k < 100 + 1; k++) {
                                if (isInt(((backHeight * size / 100) * bitmapOptions.outWidth / bitmapOptions.outHeight - k) / ((double) frames))) {
                                    try {
                                        LinkedHashMap<String, Bitmap> map = new LinkedHashMap<>();
                                        //noinspection ConstantConditions
                                        map.put(s, Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (backHeight * size / 100) * bitmapOptions.outWidth / bitmapOptions.outHeight - k, (backHeight * size / 100), true));
                                        spritesNamesBitmaps.add(map);
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        try {
                            LinkedHashMap<String, Bitmap> map = new LinkedHashMap<>();
                            //noinspection ConstantConditions
                            map.put(s, BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
                            spritesNamesBitmaps.add(map);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    is.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // APPLY DEFAULT EFFECT:

        SharedPreferences.Editor editor = prefs.edit();
        for (String s : names) {
            if (s.contains("drops_on_glass") && s.contains("_default")) {
                // The removal and the new value are each committed synchronously before the loop
                // stops, so decorPath read below sees the new effect.
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "drops_on_glass");
                editor.commit();
                break;
            } else if (s.contains("misted_glass") && s.contains("_default")) {
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "misted_glass");
                editor.commit();
                break;
            } else if (s.contains("frozen_glass") && s.contains("_default")) {
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "frozen_glass");
                editor.commit();
                break;
            } else if (s.contains("crash_glass") && s.contains("_default")) {
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "crash_glass");
                editor.commit();
                break;
            } else if (s.contains("bullet_holes") && s.contains("_default")) {
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "bullet_holes");
                editor.commit();
                break;
            } else if (s.contains("overlay_") && s.contains("_default")) {
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "overlay_enabled");
                editor.commit();
                break;
            } else if (s.contains("_rain") && s.contains("_default")) {
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "rain_enabled");
                editor.commit();
                break;
            } else if (s.contains("_snowfall") && s.contains("_default")) {
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "snowfall_enabled");
                editor.commit();
                break;
            } else if (s.contains("fog_") && s.contains("_default")) {
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "fog_enabled");
                editor.commit();
                break;
            } else if (s.contains("web_") && s.contains("_default")) {
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "web_enabled");
                editor.commit();
                break;
            } else if (s.contains("_random") && s.contains("_default")) {
                editor.remove("effect");
                editor.commit();
                editor.putString("effect", "random_enabled");
                editor.commit();
                break;
            }
        }

        // LOAD BACKGROUND:

        stamps = new ArrayList<>();
        // With no background bitmaps, the scene shows a gallery image instead: the chosen file
        // when the gallery is off, otherwise the first gallery entry, with the second prefetched
        // into imgNext on an AsyncTask.
        if (groundsNamesBitmaps.size() == 0) {
            if (!isGallery) {
                imgCurrent = getBitmap(context, prefs.getString("listBackground", imageList.get(0)), displayWidth, displayHeight);
            } else {
                imgCurrent = getBitmap(context, imageList.get(0), displayWidth, displayHeight);
                (new LoadNextGround()).execute(imageList.get(1));
            }
        }
        // Only the current effect's assets are loaded: fog gets a bitmap sized to the background
        // width, web, overlay and the glass effects an overlay sized to the display, while sparks,
        // fireworks and stamps only set their flags because their strips were loaded above.
        decorPath = prefs.getString("effect", "none");
        if (decorPath.equals("fog_enabled")) {
            fogEnabled = true;
            fog = getMist(context, backWidth, backHeight);
        } else if (decorPath.equals("web_enabled")) {
            webEnabled = true;
            overlayBitmap = getOverlay(context, "web_", null, displayWidth, displayHeight);
        } else if (decorPath.equals("overlay_enabled")) {
            webEnabled = true;
            overlayBitmap = getOverlay(context, "overlay_", null, displayWidth, displayHeight);
        } else if (decorPath.equals("sparks_enabled")) {
            sparksEnabled = true;
        } else if (decorPath.equals("fireworks_enabled")) {
            fireworksEnabled = true;
        } else if (decorPath.equals("stamps_enabled")) {
            stampsEnabled = true;
        } else if (decorPath.equals("misted_glass") || decorPath.equals("drops_on_glass") || decorPath.equals("frozen_glass") || decorPath.equals("crash_glass") || decorPath.equals("bullet_holes")) {
            glassEnabled = true;
            overlayBitmap = getOverlay(context, decorPath, null, displayWidth, displayHeight);
        }

        // LOAD ELEMENTS:

        sprites = new ArrayList<>();
        for (LinkedHashMap<String, Bitmap> map : spritesNamesBitmaps) {
            for (String s : map.keySet()) {
                if ((!s.contains("_random") || decorPath.equals("random_enabled")) && (!s.contains("_rain") || decorPath.equals("rain_enabled")) && (!s.contains("_snowfall") || decorPath.equals("snowfall_enabled")) && (!s.contains("_drops") || decorPath.equals("drops_on_glass"))) {
                    SpriteParameters parameters = parseSpriteParameters(s, displayWidth, displayHeight);
                    // Randomly moving sprites are created in batches sharing one bitmap. Each can
                    // be switched off by the boolean preference named after the sprite plus
                    // "Enabled", and the integer preference named after the sprite sets the count,
                    // defaulting to 100 for RAIN and SNOWFALL types, 80 for _random names and 7
                    // otherwise.
                    if (parameters.isTrajectoryRandom()) {
                        if (prefs.getBoolean(s + "Enabled", true)) {
                            int defSpritesCount = 7;
                            if (parameters.getType().equals(SpriteType.RAIN) || parameters.getType().equals(SpriteType.SNOWFALL)) {
                                defSpritesCount = 100;
                            } else if (s.contains("_random")) {
                                defSpritesCount = 80;
                            }
                            int spritesCount = prefs.getInt(s, defSpritesCount);
                            // Snowfall sprites receive the display size as their last two Sprite
                            // arguments; the others receive the background or gallery-image width
                            // and 0.
                            if (parameters.getType().equals(SpriteType.SNOWFALL)) {
                                for (int k = 0; k < spritesCount; k++) {
                                    sprites.add(new Sprite(context, 0, map.get(s), parameters, displayWidth, displayHeight, displayWidth, displayHeight));
                                }
                            } else {
                                // Without background bitmaps the width comes from the gallery
                                // image rather than backWidth.
                                if (groundsNamesBitmaps.size() == 0) {
                                    for (int k = 0; k < spritesCount; k++) {
                                        sprites.add(new Sprite(context, 0, map.get(s), parameters, displayWidth, displayHeight, imgCurrent.getWidth(), 0));
                                    }
                                } else {
                                    for (int k = 0; k < spritesCount; k++) {
                                        sprites.add(new Sprite(context, 0, map.get(s), parameters, displayWidth, displayHeight, backWidth, 0));
                                    }
                                }
                            }
                        }
                    } else {
                        // Fixed sprites anchored at an edge receive 0 and 0 as their last two
                        // arguments; the others receive the gallery image size or the background
                        // size.
                        if (groundsNamesBitmaps.size() == 0) {
                            if (s.contains("_left") || s.contains("_right") || s.contains("_top") || s.contains("_bottom")) {
                                sprites.add(new Sprite(context, 0, map.get(s), parameters, displayWidth, displayHeight, 0, 0));
                            } else {
                                sprites.add(new Sprite(context, 0, map.get(s), parameters, displayWidth, displayHeight, imgCurrent.getWidth(), imgCurrent.getHeight()));
                            }
                        } else {
                            if (s.contains("_left") || s.contains("_right") || s.contains("_top") || s.contains("_bottom")) {
                                sprites.add(new Sprite(context, 0, map.get(s), parameters, displayWidth, displayHeight, 0, 0));
                            } else {
                                sprites.add(new Sprite(context, 0, map.get(s), parameters, displayWidth, displayHeight, backWidth, backHeight));
                            }
                        }
                    }
                }
            }
        }

        loaded = true;
    }

    /**
     * Unregisters the preference listener when the runtime finalizes the instance; the static
     * resources field keeps the instance reachable in the code shown.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Returns the one instance, building it on the first call only; later calls ignore their
     * arguments, so dimension changes go through surfaceChanged.
     */
    public static Resources getAnInstance(Context context, int displayWidth, int displayHeight) {
        if (resources == null) {
            resources = new Resources(context, displayWidth, displayHeight);
        }
        return resources;
    }


    // FOR GALLERY:

    private Bitmap getBitmap(Context context, String fileName, int displayWidth, int displayHeight) {
        // Takes a raw asset name, maps it through Ncdr.decryptName and decodes the first asset
        // whose mapped name contains it, scaled to cover the display. A mapped name shorter than 2
        // characters, or no match, returns null.
        fileName = Ncdr.decryptName(fileName);
        if (fileName.length() < 2) {
            return null;
        }
        bitmapOptions.inJustDecodeBounds = true;
        byte[] imageBytes;
        String[] list = null;
        try {
            // The asset list is read again here, so matching follows the asset manager's order
            // rather than the sorted field.
            list = context.getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (String str : list) {
            if (Ncdr.decryptName(str).contains(fileName)) {
                imageBytes = null;
                try {
                    imageBytes = Ncdr.decodeFile(context.getAssets().open(str));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                is = new ByteArrayInputStream(imageBytes);
                BitmapFactory.decodeStream(is, null, bitmapOptions);
                float screenRatio = ((float) displayWidth) / ((float) displayHeight);
                float imageRatio = (float) bitmapOptions.outWidth / (float) bitmapOptions.outHeight;
                try {
                    // A display wider in ratio than the image gets the image scaled to its width
                    // and cropped to a vertically centered window: display 1080x1920 and image
                    // 1000x2000 give 1080x2160, cropped from y = (2160-1920)/2 = 120. Otherwise
                    // the image is scaled to display height and kept whole, so 2000x1000 becomes
                    // 3840x1920 and surfaceChanged centers it through xPixelOffset.
                    if (screenRatio > imageRatio) {
                        return Bitmap.createBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), displayWidth, (int) ((float) displayWidth / imageRatio), true), 0, (((int) ((float) displayWidth / imageRatio - (float) displayHeight)) / 2), displayWidth, displayHeight);
                    } else {
                        return Bitmap.createBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (int) ((float) displayHeight * imageRatio), displayHeight, true), 0, 0, (int) ((float) displayHeight * imageRatio), displayHeight);
                    }
                } catch (OutOfMemoryError e) {
                    try {
                        if (screenRatio > imageRatio) {
                            return Bitmap.createBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), displayWidth, (int) ((float) displayWidth / imageRatio), false), 0, (((int) ((float) displayWidth / imageRatio - (float) displayHeight)) / 2), displayWidth, displayHeight);
                        } else {
                            return Bitmap.createBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (int) ((float) displayHeight * imageRatio), displayHeight, false), 0, 0, (int) ((float) displayHeight * imageRatio), displayHeight);
                        }
                    } catch (IllegalArgumentException e1) {
                        e1.printStackTrace();
                    }
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // Reached when no asset matches or every matching scale was rejected.
        return null;
    }

    /**
     * Returns the first overlay asset whose mapped name contains fileName, fits the display
     * orientation and, when background is given, carries that background's set token. A landscape
     * or square display skips _vert names and a portrait one skips _hor names. The calls shown
     * pass null for background, so the set test is skipped for them.
     */
    private Bitmap getOverlay(Context context, String fileName, String background, int displayWidth, int displayHeight) {
        if (fileName.length() < 2) {
            return null;
        }
        // Same set rule as the constructor: the last token starting with "set", cut at its first
        // dot.
        String backgroundSet = "set1";
        if (background != null) {
            for (String data : Ncdr.decryptName(background).split("_")) {
                if (data.startsWith("set")) {
                    if (data.contains(".")) {
                        backgroundSet = data.substring(0, data.indexOf("."));
                    } else {
                        backgroundSet = data;
                    }
                }
            }
        }
        bitmapOptions.inJustDecodeBounds = true;
        byte[] imageBytes;
        for (String str : list) {
            String name = Ncdr.decryptName(str);
            if (name.contains(fileName) && (background == null || name.contains("_" + backgroundSet)) && (displayWidth >= displayHeight && !name.contains("_vert") || displayWidth < displayHeight && !name.contains("_hor"))) {
                imageBytes = null;
                try {
                    imageBytes = Ncdr.decodeFile(context.getAssets().open(str));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                is = new ByteArrayInputStream(imageBytes);
                BitmapFactory.decodeStream(is, null, bitmapOptions);
                float screenRatio = ((float) displayWidth) / ((float) displayHeight);
                float imageRatio = (float) bitmapOptions.outWidth / (float) bitmapOptions.outHeight;
                try {
                    // _top and _bottom overlays span the display width at their own ratio and are
                    // not cropped: width 1080 and a 1000x250 image give 1080x270.
                    if (name.contains("_bottom") || name.contains("_top")) {
                        //noinspection ConstantConditions
                        return Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), displayWidth, (int) ((float) displayWidth / imageRatio), true);
                    }
                    try {
                        // Other overlays cover the display and are cropped at the center of
                        // whichever axis overflows: display 1080x1920 and a 2000x1000 image scale
                        // to 3840x1920 and are cut from x = (3840-1080)/2 = 1380, whereas
                        // getBitmap keeps the full width.
                        if (screenRatio > imageRatio) {
                            return Bitmap.createBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), displayWidth, (int) ((float) displayWidth / imageRatio), true), 0, (((int) ((float) displayWidth / imageRatio - (float) displayHeight)) / 2), displayWidth, displayHeight);
                        } else {
                            return Bitmap.createBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (int) ((float) displayHeight * imageRatio), displayHeight, true), (((int) ((float) displayHeight * imageRatio - (float) displayWidth)) / 2), 0, displayWidth, displayHeight);
                        }
                    } catch (OutOfMemoryError e) {
                        if (screenRatio > imageRatio) {
                            return Bitmap.createBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), displayWidth, (int) ((float) displayWidth / imageRatio), false), 0, (((int) ((float) displayWidth / imageRatio - (float) displayHeight)) / 2), displayWidth, displayHeight);
                        } else {
                            return Bitmap.createBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (int) ((float) displayHeight * imageRatio), displayHeight, false), (((int) ((float) displayHeight * imageRatio - (float) displayWidth)) / 2), 0, displayWidth, displayHeight);
                        }
                    }
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Decodes the first asset whose mapped name contains fog_ and scales it to backWidth at its
     * own ratio, without forcing its height to backHeight: backWidth 3840 and a 1000x500 image
     * give 3840x1920. Returns null when no such asset exists or scaling is rejected.
     */
    private Bitmap getMist(Context context, int backWidth, int backHeight) {
        bitmapOptions.inJustDecodeBounds = true;
        byte[] imageBytes;
        for (String str : list) {
            String name = Ncdr.decryptName(str);
            if (name.contains("fog_")) {
                imageBytes = null;
                try {
                    imageBytes = Ncdr.decodeFile(context.getAssets().open(str));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                is = new ByteArrayInputStream(imageBytes);
                BitmapFactory.decodeStream(is, null, bitmapOptions);
                float imageRatio = (float) bitmapOptions.outWidth / (float) bitmapOptions.outHeight;
                try {
                    return Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), backWidth, (int) ((float) backWidth / imageRatio), true);
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return null;
    }


    // FOR SOUND:


    public boolean playSound(Context context) {
        // Returns false without sound when the "volumeLevelEnabled" switch is off, a track is
        // still playing, or no sound was loaded; otherwise stops the previous player and starts a
        // track, returning true. A "sounds" value of "-1" picks a random track; any other value is
        // parsed as an index into audioTracks, so "2" plays the third sound in sorted name order.
        if (!prefs.getBoolean("volumeLevelEnabled", true)) {
            return false;
        }
        if (playSound) {
            return false;
        }
        if (audioTracks == null || audioTracks.size() == 0) {
            return false;
        }
        // The old player is released here, before playByteArray creates its replacement.
        stopSound();
        if (!prefs.getString("sounds", "-1").equals("-1")) {
            int idSound = Integer.parseInt(prefs.getString("sounds", "-1"));
            playByteArray(context, audioTracks.get(idSound));
        } else {
            int idSound = randomGen.nextInt(audioTracks.size());
            playByteArray(context, audioTracks.get(idSound));
        }
        // Set immediately, before the worker has prepared the player, so a second call in that
        // window is refused.
        playSound = true;
        return true;
    }

    /**
     * Plays the bytes on an AsyncTask worker. MediaPlayer is given a file path, so the bytes are
     * first written to a temp file in the cache directory, deleted once the prepared player holds
     * it open.
     */
    private void playByteArray(Context context, byte[] mp3SoundByteArray) {
        // Refreshes the prefs field before the volume is read.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The volume preference runs from 0 to 100 and is mapped to MediaPlayer's 0 to 1 scale for
        // both channels: 50 becomes 0.5.
        final float volume = prefs.getInt("volumeLevel", 50) / 100f;
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // deleteOnExit is a fallback in case the explicit delete after prepare is
                    // never reached.
                    File temp = File.createTempFile("TCL", "mp3", context.getCacheDir());
                    temp.deleteOnExit();

                    try (FileOutputStream fos = new FileOutputStream(temp)) {
                        fos.write(mp3SoundByteArray);
                    }

                    // The new player is stored in the shared field from the worker thread, where
                    // stopSound and later calls find it.
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(temp.getPath());
                    mediaPlayer.setVolume(volume, volume);
                    // prepare blocks this worker thread, not the caller of playSound.
                    mediaPlayer.prepare();
                    temp.delete();
                    mediaPlayer.start();
                    // Completion clears playSound so the next playSound call can start a track.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            playSound = false;
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns false only when no player object exists; otherwise stops any playback, releases the
     * player and clears playSound. On an already released player isPlaying throws
     * IllegalStateException, which is caught, so the flag is still cleared.
     */
    public boolean stopSound() {
        if (mediaPlayer == null) {
            return false;
        }
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        playSound = false;
        return true;
    }


    // FOR SPRITES PARAMETERS:

    private SpriteParameters parseSpriteParameters(String spriteName, int displayWidth, int displayHeight) {

        // Reads sprite settings from tags in a mapped name. Tokens are split at underscores and
        // cut at their first dot, then matched in a fixed order: digits plus fr give frames, plus
        // pr the size in percent of background height, plus ms a delay; "tr" and "sin" set
        // trajectories; edge words set an offset; gr and wd tokens set gravity and wind; type
        // words replace the STATIC default and behavior words accumulate.
        // "sprite_leaf_8fr_10pr_tr.png" gives a LEAF of 8 frames at 10 percent with a random
        // trajectory.
        SpriteParameters resultParameters = new SpriteParameters();
        resultParameters.setName(spriteName);
        resultParameters.setType(SpriteType.STATIC);
        String[] tokens = spriteName.split("_");
        for (String data : tokens) {
            if (data.contains(".")) {
                // split takes a regular expression, hence the escaped dot; "10pr.png" becomes
                // "10pr".
                data = data.split("\\.")[0];
            }
            if (data.endsWith("fr")) {
                // Splitting at lowercase letters leaves the leading digits first, so "8fr" gives
                // "8". Tokens are tested for fr before pr, pos and ms, so a token fitting several
                // takes the first.
                resultParameters.setFrames(Integer.valueOf(data.split("[a-z]")[0]));
            } else if (data.endsWith("pr")) {
                resultParameters.setSize(Integer.valueOf(data.split("[a-z]")[0]));
            } else if (data.contains("pos")) {
                // The number before "pos" is x and the one after it y, with a leading n meaning
                // minus, so "n20pos35" gives (-20, 35).
                String xStr = data.split("pos")[0];
                String yStr = data.split("pos")[1];
                int x;
                int y;
                if (xStr.startsWith("n")) {
                    x = Integer.valueOf(xStr.replaceFirst("n", "-"));
                } else {
                    x = Integer.valueOf(xStr);
                }
                if (yStr.startsWith("n")) {
                    y = Integer.valueOf(yStr.replaceFirst("n", "-"));
                } else {
                    y = Integer.valueOf(yStr);
                }
                resultParameters.setPosition(new Point(x, y));
            } else if (data.equals("tr")) {
                resultParameters.setTrajectoryRandom(true);
            } else if (data.equals("sin")) {
                resultParameters.setTrajectorySin(true);
            } else if (data.endsWith("ms")) {
                resultParameters.setDelay(Integer.valueOf(data.split("[a-z]")[0]));
            } else if (data.endsWith("left")) {
                resultParameters.setPosition(new Point(-50, 0));
            } else if (data.endsWith("right")) {
                resultParameters.setPosition(new Point(50, 0));
            } else if (data.endsWith("top")) {
                resultParameters.setPosition(new Point(0, -50));
            } else if (data.endsWith("bottom")) {

                resultParameters.setPosition(new Point(0, 50));
            } else if (data.endsWith("gr")) {
                if (data.contains("n")) {
                    int gravity = Integer.valueOf(data.split("[a-z]")[0]);
                    if (gravity == 0) {
                        resultParameters.setGravity(0);
                    } else {
                        float gravityScaled = (float) (displayWidth > displayHeight ? displayWidth : displayHeight) * gravity / 1000f;
                        if (gravityScaled < 1) {
                            resultParameters.setGravity(-1);
                        } else {
                            resultParameters.setGravity(-(int) gravityScaled);
                        }
                    }
                } else {
                    int gravity = Integer.valueOf(data.split("[a-z]")[0]);
                    if (gravity == 0) {
                        resultParameters.setGravity(0);
                    } else {
                        float gravityScaled = (float) (displayWidth > displayHeight ? displayWidth : displayHeight) * gravity / 1000f;
                        if (gravityScaled < 1) {
                            resultParameters.setGravity(1);
                        } else {
                            resultParameters.setGravity((int) gravityScaled);
                        }
                    }
                }
            } else if (data.endsWith("wd")) {
                if (data.contains("n")) {
                    int wind = Integer.valueOf(data.split("[a-z]")[0]);
                    if (wind == 0) {
                        resultParameters.setWind(0);
                    } else {
                        float windScaled = (float) (displayWidth > displayHeight ? displayWidth : displayHeight) * wind / 1000f;
                        if (windScaled < 1) {
                            resultParameters.setWind(-1);
                        } else {
                            resultParameters.setWind(-(int) windScaled);
                        }
                    }
                } else {
                    int wind = Integer.valueOf(data.split("[a-z]")[0]);
                    if (wind == 0) {
                        resultParameters.setWind(0);
                    } else {
                        float windScaled = (float) (displayWidth > displayHeight ? displayWidth : displayHeight) * wind / 1000f;
                        if (windScaled < 1) {
                            resultParameters.setWind(1);
                        } else {
                            resultParameters.setWind((int) windScaled);
                        }
                    }
                }
            } else if (data.equals("firefly")) {
                resultParameters.setType(SpriteType.FIREFLY);
            } else if (data.equals("star")) {
                resultParameters.setType(SpriteType.STAR);
            } else if (data.equals("butterfly")) {
                resultParameters.setType(SpriteType.BUTTERFLY);
            } else if (data.equals("bubble")) {
                resultParameters.setType(SpriteType.BUBBLE);
            } else if (data.equals("leaf")) {
                resultParameters.setType(SpriteType.LEAF);
            } else if (data.equals("cloud")) {
                resultParameters.setType(SpriteType.CLOUD);
            } else if (data.equals("fish")) {
                resultParameters.setType(SpriteType.FISH);
            } else if (data.equals("bird")) {
                resultParameters.setType(SpriteType.BIRD);
            } else if (data.equals("diamond")) {
                resultParameters.setType(SpriteType.DIAMOND);
            } else if (data.equals("flower")) {
                resultParameters.setType(SpriteType.FLOWER);
            } else if (data.equals("heart")) {
                resultParameters.setType(SpriteType.HEART);
            } else if (data.equals("snow")) {
                resultParameters.setType(SpriteType.SNOW);
            } else if (data.equals("coffee")) {
                resultParameters.setType(SpriteType.COFFEE);
            } else if (data.equals("nut")) {
                resultParameters.setType(SpriteType.NUT);
            } else if (data.equals("rain")) {
                resultParameters.setType(SpriteType.RAIN);
            } else if (data.equals("snowfall")) {
                resultParameters.setType(SpriteType.SNOWFALL);
            } else if (data.equals("pumpkin")) {
                resultParameters.setType(SpriteType.PUMPKIN);
            } else if (data.equals("spider")) {
                resultParameters.setType(SpriteType.SPIDER);
            } else if (data.equals("bat")) {
                resultParameters.setType(SpriteType.BAT);
            } else if (data.equals("meteor")) {
                resultParameters.setType(SpriteType.METEOR);
            } else if (data.equals("static")) {
                resultParameters.setType(SpriteType.STATIC);
            } else if (data.equals("rotate")) {
                resultParameters.addBehavior(SpriteBehavior.ROTATE);
            } else if (data.equals("pendulum")) {
                resultParameters.addBehavior(SpriteBehavior.PENDULUM);
            } else if (data.equals("scale")) {
                resultParameters.addBehavior(SpriteBehavior.SCALE);
            } else if (data.equals("press")) {
                resultParameters.addBehavior(SpriteBehavior.PRESS);
            } else if (data.equals("firework")) {
                resultParameters.addBehavior(SpriteBehavior.FIREWORK);
            } else if (data.equals("stamp")) {
                resultParameters.addBehavior(SpriteBehavior.STAMP);
            }
        }
        return resultParameters;
    }

    /**
     * True when the value has no fractional part after truncation toward zero: 307.0 passes and
     * 307.2 does not; the frame-width searches rely on it.
     */
    private boolean isInt(double value) {
        return value - (int) value == 0;
    }


    // FOR LIFECYCLE:
    private void releaseResources() {
        // Recycles the effect strips, background images and overlay bitmaps, empties the
        // collections and nulls bitmapOptions, prefs and randomGen. Afterwards getBitmap,
        // getOverlay, getMist and playSound read fields that are now null, so a fresh load must
        // come before they are used again.
        spritesNamesBitmaps.clear();

        if (sparksBtm != null) {
            for (Bitmap bitmap : sparksBtm) {
                bitmap.recycle();
            }
        }

        if (fireworks != null) {
            for (Bitmap bitmap : fireworks) {
                bitmap.recycle();
            }
        }

        if (stampsBtm != null) {
            for (Bitmap bitmap : stampsBtm) {
                bitmap.recycle();
            }
        }

        groundsNamesBitmaps.clear();

        if (sparksParameters != null) {
            sparksParameters.clear();
        }

        if (fireworksParameters != null) {
            fireworksParameters.clear();
        }

        if (stampsParameters != null) {
            stampsParameters.clear();
        }

        bitmapOptions = null;

        if (audioTracks != null) {
            for (byte[] sound : audioTracks) {
                sound = null;
            }
        }

        if (audioTracks != null) {
            audioTracks.clear();
        }
        prefs = null;
        backWidth = 0;
        backHeight = 0;
        randomGen = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        // System.gc and runFinalization only ask the runtime to collect; they give no guarantee of
        // when memory is freed.
        System.gc();

        prefs = null;
        if (imagePortraitList != null) {
            imagePortraitList.clear();
        }
        if (imageList != null) {
            imageList.clear();
        }
        nextID = 0;
        decorPath = null;
        if (points != null) {
            points.clear();
        }
        if (alphas != null) {
            alphas.clear();
        }
        if (sparks != null) {
            sparks.clear();
        }
        if (pointsArr != null) {
            pointsArr.clear();
        }
        if (imageLandscapeList != null) {
            imageLandscapeList.clear();
        }
        if (sprites != null) {
            sprites.clear();
        }
        if (stamps != null) {
            stamps.clear();
        }
        randomGen = null;
        if (imgCurrent != null) {
            imgCurrent.recycle();
        }
        if (imgNext != null) {
            imgNext.recycle();
        }
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
        }
        if (fog != null) {
            fog.recycle();
        }
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Promotes the prefetched imgNext to imgCurrent, starts prefetching the image at nextID and
     * advances nextID, wrapping to 0. With three gallery images and nextID 2, index 2 is fetched
     * and nextID becomes 0. imgCurrent takes whatever imgNext holds at call time, so the previous
     * LoadNextGround has to have finished for the new image to appear.
     */
    public void loadNext() {
        imgCurrent = imgNext;
        (new LoadNextGround()).execute(imageList.get(nextID));
        if (nextID + 1 >= imageList.size()) {
            nextID = 0;
        } else {
            nextID++;
        }
    }

    /**
     * Decodes params[0], a raw asset name, through getBitmap with the current display size and
     * stores it in imgNext from the worker thread; it returns nothing.
     */
    private class LoadNextGround extends AsyncTask<String, String, Void> {

        @Override
        protected Void doInBackground(String... params) {
            imgNext = getBitmap(context, params[0], displayWidth, displayHeight);
            return null;
        }
    }

    /**
     * Rebuilds what depends on display size: picks imageList for the new orientation, recomputes
     * isGallery, reloads and rescales every background, recomputes backWidth, backHeight and
     * xPixelOffset, and repositions existing sprites. Sprite bitmaps are not rescaled here.
     */
    public void surfaceChanged(int displayWidth, int displayHeight) {
        loaded = false;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        // Same orientation choice as the constructor, now with the new dimensions.
        if (imagePortraitList.size() == 0) {
            imageList = imageLandscapeList;
        } else if (imageLandscapeList.size() == 0) {
            imageList = imagePortraitList;
        } else {
            if (this.displayWidth < this.displayHeight) {
                imageList = imagePortraitList;
            } else {
                imageList = imageLandscapeList;
            }
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Same isGallery rule as the constructor, reread from the refreshed preferences.
        if (isClock) {
            isGallery = prefs.getString("listBackground", imageList.get(0)).equals("gallery");
        } else {
            isGallery = prefs.getString("listBackground", "gallery").equals("gallery");
        }
        // Cleared so the first background loaded for the new size sets backWidth and backHeight
        // again.
        if (groundsNamesBitmaps != null) {
            groundsNamesBitmaps.clear();
        }
        byte[] imageBytes = null;
        float screenRatio = (float) this.displayWidth / (float) this.displayHeight;
        try {
            float imageRatio;
            // Same background pass as the constructor, testing names[m] directly and using the new
            // dimensions.
            for (int m = 0; m < list.length; m++) {
                if (names[m].contains("background")) {
                    if (this.displayWidth < this.displayHeight) {
                        if (!names[m].contains("_hor") && !names[m].contains("_landscape")) {
                            imageBytes = Ncdr.decodeFile(context.getAssets().open(list[m]));
                            is = new ByteArrayInputStream(imageBytes);
                            if (names[m].contains("blankstub")) {
                                //noinspection ConstantConditions
                                groundsNamesBitmaps.put(names[m], BitmapFactory.decodeStream(is, null, null));
                            } else {
                                BitmapFactory.decodeStream(is, null, bitmapOptions);
                                imageRatio = (float) bitmapOptions.outWidth / (float) bitmapOptions.outHeight;
                                try {
                                    if (screenRatio > imageRatio) {
                                        //noinspection ConstantConditions
                                        groundsNamesBitmaps.put(names[m], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), this.displayWidth, (int) ((float) this.displayWidth / imageRatio), true));
                                        if (groundsNamesBitmaps.size() == 1) {
                                            backWidth = this.displayWidth;
                                            backHeight = (int) ((float) this.displayWidth / imageRatio);
                                        }
                                    } else {
                                        if (names[m].contains("_top") || names[m].contains("_bottom")) {
                                            //noinspection ConstantConditions
                                            groundsNamesBitmaps.put(names[m], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), this.displayWidth, (int) ((float) this.displayWidth / imageRatio), true));
                                        } else {
                                            //noinspection ConstantConditions
                                            groundsNamesBitmaps.put(names[m], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (int) ((float) this.displayHeight * imageRatio), this.displayHeight, true));
                                        }
                                        if (groundsNamesBitmaps.size() == 1) {
                                            backWidth = (int) ((float) this.displayHeight * imageRatio);
                                            backHeight = this.displayHeight;
                                        }
                                    }
                                } catch (OutOfMemoryError e) {
                                    try {
                                        if (screenRatio > imageRatio) {
                                            //noinspection ConstantConditions
                                            groundsNamesBitmaps.put(names[m], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), this.displayWidth, (int) ((float) this.displayWidth / imageRatio), false));
                                            if (groundsNamesBitmaps.size() == 1) {
                                                backWidth = this.displayWidth;
                                                backHeight = (int) ((float) this.displayWidth / imageRatio);
                                            }
                                        } else {
                                            if (names[m].contains("_top") || names[m].contains("_bottom")) {
                                                //noinspection ConstantConditions
                                                groundsNamesBitmaps.put(names[m], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), this.displayWidth, (int) ((float) this.displayWidth / imageRatio), false));
                                            } else {
                                                //noinspection ConstantConditions
                                                groundsNamesBitmaps.put(names[m], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (int) ((float) this.displayHeight * imageRatio), this.displayHeight, false));
                                            }
                                            if (groundsNamesBitmaps.size() == 1) {
                                                backWidth = (int) ((float) this.displayHeight * imageRatio);
                                                backHeight = this.displayHeight;
                                            }
                                        }
                                    } catch (IllegalArgumentException e1) {
                                        e1.printStackTrace();
                                    }
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                            }
                            is.close();
                        }
                    } else if (this.displayWidth > this.displayHeight) {
                        if (!names[m].contains("_vert") && !names[m].contains("_portrait")) {
                            imageBytes = Ncdr.decodeFile(context.getAssets().open(list[m]));
                            is = new ByteArrayInputStream(imageBytes);
                            if (names[m].contains("blankstub")) {
                                //noinspection ConstantConditions
                                groundsNamesBitmaps.put(names[m], BitmapFactory.decodeStream(is, null, null));
                            } else {
                                BitmapFactory.decodeStream(is, null, bitmapOptions);
                                imageRatio = (float) bitmapOptions.outWidth / (float) bitmapOptions.outHeight;
                                try {
                                    if (screenRatio > imageRatio) {
                                        //noinspection ConstantConditions
                                        groundsNamesBitmaps.put(names[m], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), this.displayWidth, (int) ((float) this.displayWidth / imageRatio), true));
                                        if (groundsNamesBitmaps.size() == 1) {
                                            backWidth = this.displayWidth;
                                            backHeight = (int) ((float) this.displayWidth / imageRatio);
                                        }
                                    } else {
                                        if (names[m].contains("_top") || names[m].contains("_bottom")) {
                                            //noinspection ConstantConditions
                                            groundsNamesBitmaps.put(names[m], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), this.displayWidth, (int) ((float) this.displayWidth / imageRatio), true));
                                        } else {
                                            //noinspection ConstantConditions
                                            groundsNamesBitmaps.put(names[m], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (int) ((float) this.displayHeight * imageRatio), this.displayHeight, true));
                                        }
                                        if (groundsNamesBitmaps.size() == 1) {
                                            backWidth = (int) ((float) this.displayHeight * imageRatio);
                                            backHeight = this.displayHeight;
                                        }
                                    }
                                } catch (OutOfMemoryError e) {
                                    try {
                                        if (screenRatio > imageRatio) {
                                            //noinspection ConstantConditions
                                            groundsNamesBitmaps.put(names[m], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), this.displayWidth, (int) ((float) this.displayWidth / imageRatio), false));
                                            if (groundsNamesBitmaps.size() == 1) {
                                                backWidth = this.displayWidth;
                                                backHeight = (int) ((float) this.displayWidth / imageRatio);
                                            }
                                        } else {
                                            if (names[m].contains("_top") || names[m].contains("_bottom")) {
                                                //noinspection ConstantConditions
                                                groundsNamesBitmaps.put(names[m], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), this.displayWidth, (int) ((float) this.displayWidth / imageRatio), false));
                                            } else {
                                                //noinspection ConstantConditions
                                                groundsNamesBitmaps.put(names[m], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (int) ((float) this.displayHeight * imageRatio), this.displayHeight, false));
                                            }
                                            if (groundsNamesBitmaps.size() == 1) {
                                                backWidth = (int) ((float) this.displayHeight * imageRatio);
                                                backHeight = this.displayHeight;
                                            }
                                        }
                                    } catch (IllegalArgumentException e1) {
                                        e1.printStackTrace();
                                    }
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                            }
                            is.close();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Without background bitmaps, backWidth takes the gallery image width and backHeight the
        // display height, and the offset centers the image: a 3840-wide image on a 1080-wide
        // display gives (3840-1080)/2 = 1380, and an image fitted to the display width gives 0.
        if (groundsNamesBitmaps.size() == 0) {
            if (!isGallery) {
                imgCurrent = getBitmap(context, prefs.getString("listBackground", imageList.get(0)), this.displayWidth, this.displayHeight);
            } else {
                imgCurrent = getBitmap(context, imageList.get(0), this.displayWidth, this.displayHeight);
                (new LoadNextGround()).execute(imageList.get(1));
            }
            backWidth = imgCurrent.getWidth();
            backHeight = this.displayHeight;
            xPixelOffset = (imgCurrent.getWidth() - this.displayWidth) / 2;
        } else {
            // With backgrounds the same centering uses backWidth, so 3840 against a 1920-wide
            // display gives 960.
            xPixelOffset = (backWidth - this.displayWidth) / 2;
        }

        // Sprites keep their bitmaps and only receive the new display and background sizes.
        for (Sprite sprite : sprites) {
            sprite.reposition(this.displayWidth, this.displayHeight, backWidth, backHeight);
        }

        loaded = true;
    }


    // FOR THREAD CHANGE PREFERENCES:
    public void preferencesChange(ArrayList<String> sharedPreferenceChanged) {
        // Applies queued preference keys one by one. A call arriving while another runs returns at
        // once; the method neither copies nor clears the list, so clearing the queue is up to the
        // caller.
        if (preferencesChangeLoading) {
            return;
        }
        loaded = false;

        preferencesChangeLoading = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Keys are handled in list order; a key no branch knows, such as period, changes nothing.
        for (String data : sharedPreferenceChanged) {
            // A new background may bring a new set, so besides reloading the gallery image this
            // reparses the set and swaps the clock sprite and the arrow sprites for those of that
            // set.
            if (data.equals("listBackground")) {
                if (groundsNamesBitmaps.size() == 0) {
                    if (!isGallery) {
                        imgCurrent = getBitmap(context, prefs.getString("listBackground", imageList.get(0)), displayWidth, displayHeight);
                    } else {
                        imgCurrent = getBitmap(context, imageList.get(0), displayWidth, displayHeight);
                        (new LoadNextGround()).execute(imageList.get(1));
                    }
                }
                set = "set1";
                for (String variant : Ncdr.decryptName(prefs.getString("listBackground", imageList.get(0))).split("_")) {
                    if (variant.startsWith("set")) {
                        if (variant.contains(".")) {
                            set = variant.substring(0, variant.indexOf("."));
                        } else {
                            set = variant;
                        }
                    }
                }

                String str = prefs.getString("clock", "clock1");
                int idx = 0;
                // idx ends at the last sprite whose name contains _clock; with none, it stays 0
                // and the first sprite is the one replaced.
                for (int j = 0; j < sprites.size(); j++) {
                    if (sprites.get(j).getSpriteParameters().getName().contains("_clock")) {
                        idx = j;
                    }
                }
                byte[] imageBytes = null;
                for (int m = 0; m < names.length; m++) {
                    // The first sprite name holding "_" plus the clock variant and "_" plus the
                    // set is used; the loop breaks after it.
                    if (names[m].startsWith("sprite_") && names[m].contains("_" + str) && names[m].contains("_" + set)) {
                        try {
                            imageBytes = Ncdr.decodeFile(context.getAssets().open(list[m]));
                            is = new ByteArrayInputStream(imageBytes);
                            SpriteParameters parameters = parseSpriteParameters(names[m], displayWidth, displayHeight);
                            BitmapFactory.decodeStream(is, null, bitmapOptions);
                            int size = parameters.getSize();
                            for (int k = 0; k < 100 + 1; k++) {
                                // Same frame-aligned width search as the constructor.
                                if (isInt(((backHeight * size / 100) * bitmapOptions.outWidth / bitmapOptions.outHeight - k) / ((double) parameters.getFrames()))) {
                                    Bitmap bitmap = null;
                                    try {
                                        bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (backHeight * size / 100) * bitmapOptions.outWidth / bitmapOptions.outHeight - k, (backHeight * size / 100), true);
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                    // The map entry for the old clock name is replaced with the
                                    // new name and bitmap so later lookups by name find it; only
                                    // the first matching map changes.
                                    for (LinkedHashMap<String, Bitmap> map : spritesNamesBitmaps) {
                                        if (map.containsKey(sprites.get(idx).getSpriteParameters().getName())) {
                                            map.remove(sprites.get(idx).getSpriteParameters().getName());
                                            map.put(names[m], bitmap);
                                            break;
                                        }
                                    }
                                    // Setting at idx keeps the clock at its old position in the
                                    // list; the new sprite receives the display size, not the
                                    // background size, as its last two arguments.
                                    sprites.set(idx, new Sprite(context, idx, bitmap, parameters, displayWidth, displayHeight, displayWidth, displayHeight));
                                    break;
                                }
                            }
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                // Every matching arrow asset is processed, with no break, and each replaces all
                // sprites of the same hand kind, _hour, _minute or _second; the frame count comes
                // from the sprite being replaced, and the arrow variant is matched without a
                // leading underscore.
                str = prefs.getString("arrow", "arrow1");
                for (int m = 0; m < list.length; m++) {
                    if (names[m].startsWith("sprite_") && names[m].contains(str) && names[m].contains("_" + set)) {
                        try {
                            imageBytes = Ncdr.decodeFile(context.getAssets().open(list[m]));
                            is = new ByteArrayInputStream(imageBytes);
                            BitmapFactory.decodeStream(is, null, bitmapOptions);
                            for (int j = 0; j < sprites.size(); j++) {
                                if (names[m].contains("_hour") && sprites.get(j).getSpriteParameters().getName().contains("_hour") || names[m].contains("_minute") && sprites.get(j).getSpriteParameters().getName().contains("_minute") || names[m].contains("_second") && sprites.get(j).getSpriteParameters().getName().contains("_second")) {
                                    SpriteParameters parameters = parseSpriteParameters(names[m], displayWidth, displayHeight);
                                    int size = parameters.getSize();
                                    parameters.setName(names[m]);
                                    for (int k = 0; k < 101; k++) {
                                        if (isInt(((backHeight * size / 100) * bitmapOptions.outWidth / bitmapOptions.outHeight - k) / ((double) sprites.get(j).getSpriteParameters().getFrames()))) {
                                            Bitmap bitmap = null;
                                            try {
                                                bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (backHeight * size / 100) * bitmapOptions.outWidth / bitmapOptions.outHeight - k, (backHeight * size / 100), true);
                                            } catch (IllegalArgumentException e) {
                                                e.printStackTrace();
                                            }
                                            for (LinkedHashMap<String, Bitmap> map : spritesNamesBitmaps) {
                                                if (map.containsKey(sprites.get(j).getSpriteParameters().getName())) {
                                                    map.remove(sprites.get(j).getSpriteParameters().getName());
                                                    map.put(names[m], bitmap);
                                                }
                                            }
                                            Sprite sprite = new Sprite(context, j, bitmap, parameters, displayWidth, displayHeight, displayWidth, displayHeight);
                                            // Remove then add at j replaces the sprite in place,
                                            // so list order is unchanged.
                                            sprites.remove(j);
                                            sprites.add(j, sprite);
                                            break;
                                        }
                                    }
                                }
                            }
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (data.equals("clock")) {
                // Same replacement as the clock step of listBackground, but with the set already
                // held in the field and names mapped from list on the spot; every map holding the
                // old name is updated.
                String str = prefs.getString(data, "clock1");
                int idx = 0;
                for (int j = 0; j < sprites.size(); j++) {
                    if (sprites.get(j).getSpriteParameters().getName().contains("_clock")) {
                        idx = j;
                    }
                }
                byte[] imageBytes = null;
                for (int m = 0; m < list.length; m++) {
                    String name = Ncdr.decryptName(list[m]);
                    if (name.startsWith("sprite_") && name.contains("_" + str) && name.contains("_" + set)) {
                        try {
                            imageBytes = Ncdr.decodeFile(context.getAssets().open(list[m]));
                            is = new ByteArrayInputStream(imageBytes);
                            SpriteParameters parameters = parseSpriteParameters(name, displayWidth, displayHeight);
                            parameters.setName(name);
                            BitmapFactory.decodeStream(is, null, bitmapOptions);
                            int size = parameters.getSize();
                            for (int k = 0; k < 100 + 1; k++) {
                                if (isInt(((backHeight * size / 100) * bitmapOptions.outWidth / bitmapOptions.outHeight - k) / ((double) parameters.getFrames()))) {
                                    Bitmap bitmap = null;
                                    try {
                                        bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (backHeight * size / 100) * bitmapOptions.outWidth / bitmapOptions.outHeight - k, (backHeight * size / 100), true);
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                    for (LinkedHashMap<String, Bitmap> map : spritesNamesBitmaps) {
                                        if (map.containsKey(sprites.get(idx).getSpriteParameters().getName())) {
                                            map.remove(sprites.get(idx).getSpriteParameters().getName());
                                            map.put(name, bitmap);
                                        }
                                    }
                                    sprites.set(idx, new Sprite(context, idx, bitmap, parameters, displayWidth, displayHeight, displayWidth, displayHeight));
                                    break;
                                }
                            }
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            } else if (data.equals("arrow")) {
                // Same as the arrow step of listBackground, except spritesNamesBitmaps is left
                // unchanged.
                String str = prefs.getString(data, "arrow1");
                for (int m = 0; m < list.length; m++) {
                    String name = Ncdr.decryptName(list[m]);
                    if (name.startsWith("sprite_") && name.contains(str) && name.contains("_" + set)) {
                        try {
                            byte[] imageBytes = Ncdr.decodeFile(context.getAssets().open(list[m]));
                            is = new ByteArrayInputStream(imageBytes);
                            BitmapFactory.decodeStream(is, null, bitmapOptions);
                            for (int j = 0; j < sprites.size(); j++) {
                                if (name.contains("_hour") && sprites.get(j).getSpriteParameters().getName().contains("_hour") || name.contains("_minute") && sprites.get(j).getSpriteParameters().getName().contains("_minute") || name.contains("_second") && sprites.get(j).getSpriteParameters().getName().contains("_second")) {
                                    SpriteParameters parameters = parseSpriteParameters(name, displayWidth, displayHeight);
                                    int size = parameters.getSize();
                                    parameters.setName(name);
                                    for (int k = 0; k < 101; k++) {
                                        if (isInt(((backHeight * size / 100) * bitmapOptions.outWidth / bitmapOptions.outHeight - k) / ((double) sprites.get(j).getSpriteParameters().getFrames()))) {
                                            Bitmap bitmap = null;
                                            try {
                                                bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (backHeight * size / 100) * bitmapOptions.outWidth / bitmapOptions.outHeight - k, (backHeight * size / 100), true);
                                            } catch (IllegalArgumentException e) {
                                                e.printStackTrace();
                                            }
                                            Sprite sprite = new Sprite(context, j, bitmap, parameters, displayWidth, displayHeight, displayWidth, displayHeight);
                                            sprites.remove(j);
                                            sprites.add(j, sprite);
                                            break;
                                        }
                                    }
                                }
                            }
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (data.equals("object")) {
                String str = prefs.getString(data, "object1");
                // All _object sprites go first, walking backwards so removals do not shift indices
                // still to be visited; a choice of "none" stops there.
                for (int j = sprites.size() - 1; j >= 0; j--) {
                    if (sprites.get(j).getSpriteParameters().getName().contains("_object")) {
                        sprites.remove(j);
                    }
                }
                byte[] imageBytes = null;
                if (!str.equals("none")) {
                    for (int m = 0; m < list.length; m++) {
                        String name = Ncdr.decryptName(list[m]);
                        // The orientation test is the same as the constructor's sprite test; the
                        // first name holding the chosen variant that passes it is loaded and the
                        // loop breaks.
                        if (name.startsWith("sprite_") && name.contains(str) && (displayWidth < displayHeight && (!name.contains("_hor") && !name.contains("_landscape")) || displayWidth > displayHeight && (!name.contains("_vert") && !name.contains("_portrait")))) {
                            try {
                                imageBytes = Ncdr.decodeFile(context.getAssets().open(list[m]));
                                is = new ByteArrayInputStream(imageBytes);
                                SpriteParameters parameters = parseSpriteParameters(name, displayWidth, displayHeight);
                                parameters.setName(name);
                                BitmapFactory.decodeStream(is, null, bitmapOptions);
                                int size = parameters.getSize();
                                for (int k = 0; k < 101; k++) {
                                    if (isInt(((backHeight * size / 100) * bitmapOptions.outWidth / bitmapOptions.outHeight - k) / ((double) parameters.getFrames()))) {
                                        Bitmap bitmap = null;
                                        try {
                                            bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (backHeight * size / 100) * bitmapOptions.outWidth / bitmapOptions.outHeight - k, (backHeight * size / 100), true);
                                        } catch (IllegalArgumentException e) {
                                            e.printStackTrace();
                                        }
                                        // The random index lies from 0 to size-1, so the new
                                        // object is inserted before some existing sprite rather
                                        // than at the end.
                                        int random = randomGen.nextInt(sprites.size());
                                        Sprite sprite = new Sprite(context, random, bitmap, parameters, displayWidth, displayHeight, displayWidth, displayHeight);
                                        sprites.add(random, sprite);
                                        break;
                                    }
                                }
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            } else if (data.equals("layer")) {
                String str = prefs.getString(data, "layer1");
                // Layer sprites are replaced the same way as objects, but the new one is appended
                // at the end of the list.
                for (int j = sprites.size() - 1; j >= 0; j--) {
                    if (sprites.get(j).getSpriteParameters().getName().contains("_layer")) {
                        sprites.remove(j);
                    }
                }
                byte[] imageBytes = null;
                if (!str.equals("none")) {
                    for (int m = 0; m < list.length; m++) {
                        String name = Ncdr.decryptName(list[m]);
                        if (name.startsWith("sprite_") && name.contains(str) && (displayWidth < displayHeight && (!name.contains("_hor") && !name.contains("_landscape")) || displayWidth > displayHeight && (!name.contains("_vert") && !name.contains("_portrait")))) {
                            try {
                                imageBytes = Ncdr.decodeFile(context.getAssets().open(list[m]));
                                is = new ByteArrayInputStream(imageBytes);
                                SpriteParameters parameters = parseSpriteParameters(name, displayWidth, displayHeight);
                                parameters.setName(name);
                                BitmapFactory.decodeStream(is, null, bitmapOptions);
                                int size = parameters.getSize();
                                for (int k = 0; k < 101; k++) {
                                    if (isInt(((backHeight * size / 100) * bitmapOptions.outWidth / bitmapOptions.outHeight - k) / ((double) parameters.getFrames()))) {
                                        Bitmap bitmap = null;
                                        try {
                                            bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), (backHeight * size / 100) * bitmapOptions.outWidth / bitmapOptions.outHeight - k, (backHeight * size / 100), true);
                                        } catch (IllegalArgumentException e) {
                                            e.printStackTrace();
                                        }
                                        Sprite sprite = new Sprite(context, sprites.size(), bitmap, parameters, displayWidth, displayHeight, displayWidth, displayHeight);
                                        sprites.add(sprites.size(), sprite);
                                        break;
                                    }
                                }
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            } else if (data.equals("effect")) {
                // Switching effect first recycles the fog and overlay bitmaps, clears every effect
                // flag and removes all sprites tied to _random, _drops, _rain or _snowfall, then
                // loads only the new effect's assets.
                decorPath = prefs.getString(data, "none");
                if (fog != null) {
                    fog.recycle();
                }
                fogEnabled = false;
                if (overlayBitmap != null) {
                    overlayBitmap.recycle();
                }
                webEnabled = false;
                sparksEnabled = false;
                fireworksEnabled = false;
                stampsEnabled = false;
                glassEnabled = false;
                randomEnabled = false;
                for (int j = sprites.size() - 1; j >= 0; j--) {
                    if (sprites.get(j).getSpriteParameters().getName().contains("_random") || sprites.get(j).getSpriteParameters().getName().contains("_drops") || sprites.get(j).getSpriteParameters().getName().contains("_rain") || sprites.get(j).getSpriteParameters().getName().contains("_snowfall")) {
                        sprites.remove(j);
                    }
                }
                if (decorPath.equals("fog_enabled")) {
                    fogEnabled = true;
                    fog = getMist(context, backWidth, backHeight);
                } else if (decorPath.equals("web_enabled")) {
                    webEnabled = true;
                    overlayBitmap = getOverlay(context, "web_", null, displayWidth, displayHeight);
                } else if (decorPath.equals("overlay_enabled")) {
                    webEnabled = true;
                    overlayBitmap = getOverlay(context, "overlay_", null, displayWidth, displayHeight);
                } else if (decorPath.equals("sparks_enabled")) {
                    sparksEnabled = true;
                } else if (decorPath.equals("fireworks_enabled")) {
                    fireworksEnabled = true;
                } else if (decorPath.equals("stamps_enabled")) {
                    stampsEnabled = true;
                } else if (decorPath.equals("misted_glass") || decorPath.equals("drops_on_glass") || decorPath.equals("frozen_glass") || decorPath.equals("crash_glass") || decorPath.equals("bullet_holes")) {
                    glassEnabled = true;
                    overlayBitmap = getOverlay(context, decorPath, null, displayWidth, displayHeight);
                    // Effect sprites are rebuilt from bitmaps already in spritesNamesBitmaps with
                    // fixed counts, 10 for drops, 80 for random and 100 each for rain and
                    // snowfall, not the per-sprite count preferences the constructor reads; the
                    // map's index in spritesNamesBitmaps serves as the sprite id.
                    if (decorPath.equals("drops_on_glass")) {
                        for (LinkedHashMap<String, Bitmap> map : spritesNamesBitmaps) {
                            for (String s : map.keySet()) {
                                if (s.startsWith("sprite_")) {
                                    if (s.contains("_drops")) {
                                        SpriteParameters parameters = parseSpriteParameters(s, displayWidth, displayHeight);
                                        for (int k = 0; k < 10; k++) {
                                            sprites.add(new Sprite(context, spritesNamesBitmaps.indexOf(map), map.get(s), parameters, displayWidth, displayHeight, displayWidth, displayHeight));
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (decorPath.equals("random_enabled")) {
                    for (LinkedHashMap<String, Bitmap> map : spritesNamesBitmaps) {
                        for (String s : map.keySet()) {
                            if (s.startsWith("sprite_")) {
                                if (s.contains("_random")) {
                                    SpriteParameters parameters = parseSpriteParameters(s, displayWidth, displayHeight);
                                    for (int k = 0; k < 80; k++) {
                                        sprites.add(new Sprite(context, spritesNamesBitmaps.indexOf(map), map.get(s), parameters, displayWidth, displayHeight, displayWidth, displayHeight));
                                    }
                                }
                            }
                        }
                    }
                } else if (decorPath.equals("rain_enabled")) {
                    for (LinkedHashMap<String, Bitmap> map : spritesNamesBitmaps) {
                        for (String s : map.keySet()) {
                            if (s.startsWith("sprite_")) {
                                if (s.contains("_rain")) {
                                    SpriteParameters parameters = parseSpriteParameters(s, displayWidth, displayHeight);
                                    for (int k = 0; k < 100; k++) {
                                        sprites.add(new Sprite(context, spritesNamesBitmaps.indexOf(map), map.get(s), parameters, displayWidth, displayHeight, displayWidth, displayHeight));
                                    }
                                }
                            }
                        }
                    }
                } else if (decorPath.equals("snowfall_enabled")) {
                    for (LinkedHashMap<String, Bitmap> map : spritesNamesBitmaps) {
                        for (String s : map.keySet()) {
                            if (s.startsWith("sprite_")) {
                                if (s.contains("_snowfall")) {
                                    SpriteParameters parameters = parseSpriteParameters(s, displayWidth, displayHeight);
                                    for (int k = 0; k < 100; k++) {
                                        sprites.add(new Sprite(context, spritesNamesBitmaps.indexOf(map), map.get(s), parameters, displayWidth, displayHeight, displayWidth, displayHeight));
                                    }
                                }
                            }
                        }
                    }
                }

            } else {
                // Remaining keys containing sprite_ are per-sprite settings: the sprite name plus
                // "Enabled" switches it on or off, the bare name holds its count. The name is the
                // part before "Enabled", so "sprite_leaf_tr.pngEnabled" gives
                // "sprite_leaf_tr.png".
                if (data.contains("sprite_")) {
                    String str = data.split("Enabled")[0];

                    SpriteParameters parameters = parseSpriteParameters(str, displayWidth, displayHeight);
                    Bitmap bitmap = null;
                    // n counts sprite_ names in sorted order up to and including the matching one
                    // and becomes the sprite id, so the third sprite_ name gives 3. When nothing
                    // matches, n is the total count and bitmap stays null.
                    int n = 0;
                    for (String name : names) {
                        if (name.startsWith("sprite_")) {
                            n++;
                            if (name.equals(str)) {
                                // The bitmap is taken from the loaded map entry with the same
                                // name; the search stops at the first map that yields one.
                                for (LinkedHashMap<String, Bitmap> map : spritesNamesBitmaps) {
                                    for (String s : map.keySet()) {
                                        if (s.equals(str)) {
                                            bitmap = map.get(s);
                                        }
                                    }
                                    if (bitmap != null) {
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    if (data.contains("Enabled")) {
                        // Switching on adds count sprites, default 7, without removing ones
                        // already present; switching off removes every sprite with this name.
                        if (prefs.getBoolean(data, true)) {
                            int defSpritesCount = 7;
                            int spritesCount = prefs.getInt(str, defSpritesCount);
                            if (groundsNamesBitmaps.size() == 0) {
                                for (int k = 0; k < spritesCount; k++) {
                                    sprites.add(new Sprite(context, n, bitmap, parameters, displayWidth, displayHeight, imgCurrent.getWidth(), 0));
                                }
                            } else {
                                for (int k = 0; k < spritesCount; k++) {
                                    sprites.add(new Sprite(context, n, bitmap, parameters, displayWidth, displayHeight, backWidth, 0));
                                }
                            }
                        } else {
                            for (int j = sprites.size() - 1; j >= 0; j--) {
                                if (sprites.get(j).getSpriteParameters().getName().equals(str)) {
                                    sprites.remove(sprites.get(j));
                                }
                            }
                        }
                    } else {
                        // A changed count removes all sprites with this name and adds the new
                        // count, default 7 for every type; their last two arguments are the
                        // gallery image width or backWidth, and 0, as for random sprites in the
                        // constructor.
                        for (int j = sprites.size() - 1; j >= 0; j--) {
                            if (sprites.get(j).getSpriteParameters().getName().equals(str)) {
                                sprites.remove(sprites.get(j));
                            }
                        }
                        int defSpritesCount = 7;
                        int spritesCount = prefs.getInt(str, defSpritesCount);
                        if (groundsNamesBitmaps.size() == 0) {
                            for (int k = 0; k < spritesCount; k++) {
                                sprites.add(new Sprite(context, n, bitmap, parameters, displayWidth, displayHeight, imgCurrent.getWidth(), 0));
                            }
                        } else {
                            for (int k = 0; k < spritesCount; k++) {
                                sprites.add(new Sprite(context, n, bitmap, parameters, displayWidth, displayHeight, backWidth, 0));
                            }
                        }
                    }
                }
            }
        }
        // Both flags are restored only after every queued key has been handled.
        preferencesChangeLoading = false;
        loaded = true;
    }

    /**
     * Reports a connection when an active network exists and, from API 23 on, the system returns a
     * capabilities object for it, or before API 23, its state is CONNECTED. The lint suppression
     * covers getActiveNetwork, which the version check keeps off older releases.
     */
    @SuppressLint("NewApi")
    public static boolean isInternetConnection(Context context) {
        ConnectivityManager cmgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cmgr != null && cmgr.getActiveNetworkInfo() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cmgr.getActiveNetwork();
                NetworkCapabilities networkCapabilities = cmgr
                        .getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    return true;
                }
            } else {
                NetworkInfo ni = cmgr.getActiveNetworkInfo();
                if (ni.getState() == NetworkInfo.State.CONNECTED)
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The contains check keeps each key once, however often it changes before
        // preferencesChange runs.
        if (!sharedPreferenceChanged.contains(key)) {
            sharedPreferenceChanged.add(key);
        }
    }
}
