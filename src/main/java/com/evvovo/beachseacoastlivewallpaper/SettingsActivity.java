/*
 * Builds the settings screen in code and writes every change straight to the default
 * SharedPreferences with commit(). Effect and icon grids come through addGrid, each adapter
 * handling its own taps; the switches and seek bars share this activity as their listener. The
 * track list and the per-sprite controls are built from the asset names Ncdr.decryptName returns,
 * sorted, so a track's spinner position minus one is its index among the sound names. onCreate
 * sets every bar's progress before attaching the listener, so filling the screen writes nothing.
 */
package com.evvovo.beachseacoastlivewallpaper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The wallpaper's settings. Each control shows and writes the default SharedPreferences under the
 * key and type that Resources reads, and the running wallpaper picks a change up through its
 * listener. A switch or seek bar carries its key as its tag.
 */
public class SettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Passed to the adapters as well as to each grid, so the height an adapter reports fits the
     * rows the grid lays out.
     */
    private static final int COLUMNS = 3;
    /**
     * Top of each sprite-count bar.
     */
    private static final int MAX_SPRITES = 200;

    private SharedPreferences prefs;
    /**
     * Kept so onProgressChanged can relabel the period as the bar moves.
     */
    private TextView periodText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        ((TextView) findViewById(R.id.header_title)).setText(getResources().getString(R.string.settings));
        // The header's other buttons are hidden; only its title and back button serve here.
        findViewById(R.id.settings_button).setVisibility(View.GONE);
        findViewById(R.id.share_button).setVisibility(View.GONE);
        findViewById(R.id.close_button).setVisibility(View.GONE);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The effect grid is always added; the icon groups below only when their adapter has
        // items, so no title stands over an empty grid.
        CellsAdapter cellsAdapter = new CellsAdapter(this, COLUMNS);
        addGrid(R.string.effect, "effect", cellsAdapter, cellsAdapter.getHeight());
        String[] groups = {"clock", "arrow", "object", "layer"};
        int[] titles = {R.string.clock, R.string.arrow, R.string.object, R.string.layer};
        for (int i = 0; i < groups.length; i++) {
            ClockIconsAdapter adapter = new ClockIconsAdapter(this, groups[i], COLUMNS);
            if (adapter.getCount() > 0) {
                addGrid(titles[i], groups[i], adapter, adapter.getHeight());
            }
        }

        // Decrypted asset names in sorted order, the order in which Resources indexes its tracks.
        List<String> names = new ArrayList<>();
        // If the asset list cannot be read, names stays empty: the spinner offers only the random
        // entry and no sprite controls are added.
        try {
            for (String asset : getAssets().list("")) {
                names.add(Ncdr.decryptName(asset));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Collections.sort(names);

        Switch soundSwitch = findViewById(R.id.soundSwitch);
        soundSwitch.setChecked(prefs.getBoolean("volumeLevelEnabled", true));
        soundSwitch.setOnCheckedChangeListener(this);
        SeekBar volumeSeekBar = findViewById(R.id.volumeSeekBar);
        volumeSeekBar.setProgress(prefs.getInt("volumeLevel", 50));
        volumeSeekBar.setOnSeekBarChangeListener(this);

        // "sounds" holds "-1" for a random track, else the track's index.
        List<String> tracks = new ArrayList<>();
        tracks.add(getResources().getString(R.string.randomSound));
        for (String name : names) {
            // A name counts as a track when "sound" joins a neighbouring word through an
            // underscore on either side.
            if (name.contains("_sound_") || name.contains("sound_") || name.contains("_sound")) {
                // Shows the name up to its first dot, so "a_sound_1.ogg" appears as "a_sound_1".
                tracks.add(name.split("\\.")[0]);
            }
        }
        Spinner soundsSpinner = findViewById(R.id.soundsSpinner);
        soundsSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, tracks));
        // A stored "-1" selects position 0, the random entry; a stored 2 selects position 3.
        soundsSpinner.setSelection(Integer.parseInt(prefs.getString("sounds", "-1")) + 1);
        soundsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0, the random entry, is written back as "-1".
                prefs.edit().putString("sounds", String.valueOf(position - 1)).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The period is stored as a string, so it is parsed here and written as a string in
        // onProgressChanged.
        String period = prefs.getString("period", "5");
        periodText = findViewById(R.id.periodText);
        periodText.setText(getResources().getString(R.string.period) + ": " + period);
        SeekBar periodSeekBar = findViewById(R.id.periodSeekBar);
        periodSeekBar.setProgress(Integer.parseInt(period));
        periodSeekBar.setOnSeekBarChangeListener(this);

        // Each free-moving sprite: a switch "<name>Enabled" and a count "<name>", whose default
        // is the one Resources gives it.
        LinearLayout spritesLayout = findViewById(R.id.spritesLayout);
        for (String name : names) {
            // Example: "sprite_bird_tr_2fr_4pr_3wd_200ms.png" gives the label
            // "sprite_bird_tr_2fr_4pr_3wd_200ms" and tokens sprite, bird, tr, 2fr and so on.
            String plainName = name.split("\\.")[0];
            List<String> tokens = Arrays.asList(plainName.split("_"));
            // Only a whole "tr" token counts, so a word like "trail" does not.
            if (tokens.contains("tr")) {
                Switch enabled = new Switch(this);
                enabled.setText(plainName);
                // Keys use the full asset name, extension included, while the label drops it.
                enabled.setTag(name + "Enabled");
                enabled.setChecked(prefs.getBoolean(name + "Enabled", true));
                enabled.setOnCheckedChangeListener(this);
                spritesLayout.addView(enabled);

                // Whole tokens "rain" or "snowfall" give 100; otherwise a name containing
                // "_random" anywhere gives 80; every other sprite gives 7.
                int defSpritesCount = tokens.contains("rain") || tokens.contains("snowfall") ? 100 : name.contains("_random") ? 80 : 7;
                SeekBar count = new SeekBar(this);
                count.setMax(MAX_SPRITES);
                count.setTag(name);
                count.setProgress(prefs.getInt(name, defSpritesCount));
                count.setOnSeekBarChangeListener(this);
                spritesLayout.addView(count);
            }
        }
    }

    /**
     * Adds a titled grid whose adapter writes its own preference when a cell is tapped. The grid
     * lies in a scroll view, so it takes the adapter's full height.
     */
    private <T extends BaseAdapter & AdapterView.OnItemClickListener> void addGrid(int title, String key, T adapter, int height) {
        LinearLayout gridsLayout = findViewById(R.id.gridsLayout);
        TextView titleView = new TextView(this);
        titleView.setText(getResources().getString(title));
        gridsLayout.addView(titleView);
        GridView grid = new GridView(this);
        // The grid carries its preference key as its tag.
        grid.setTag(key);
        grid.setNumColumns(COLUMNS);
        grid.setAdapter(adapter);
        // The generic bound makes the adapter its own click listener, so each grid writes the key
        // it was built for.
        grid.setOnItemClickListener(adapter);
        // A fixed height, since a grid inside a scroll view would otherwise not show all its rows.
        gridsLayout.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // commit() writes before returning, so the stored value is current as soon as the switch
        // flips.
        prefs.edit().putBoolean((String) buttonView.getTag(), isChecked).commit();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String key = (String) seekBar.getTag();
        // Only the period is stored as a string; every other bar stores an int.
        if (key.equals("period")) {
            // Written on every step of a drag, not only on release; fromUser is not checked.
            prefs.edit().putString(key, String.valueOf(progress)).commit();
            periodText.setText(getResources().getString(R.string.period) + ": " + progress);
        } else {
            prefs.edit().putInt(key, progress).commit();
        }
    }

    /**
     * Nothing to do here or on release, since every step is already written.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
