/*
 * Tests the settings screen, opened from the launcher's settings button, and checks that each
 * control writes its preference and that a separately built Resources follows the change. setUp
 * builds that Resources after Host.reset. applyChanges passes Resources' collected
 * sharedPreferenceChanged keys to preferencesChange and then clears them, so a test must call it
 * after changing controls and before reading sprites or flags. Controls are found by a tag equal
 * to their preference key, grid cells are tapped through performItemClick, and marks are checked
 * with MainActivityTest.marked.
 */
package com.evvovo.beachseacoastlivewallpaper;

import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The settings screen, opened as the launcher screen's settings button opens it, beside a running
 * wallpaper's Resources, which each change reaches as the wallpaper's engine hands it on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Preference key of the moving bird sprite, shared with LiveWallpaperServiceTest; its switch
     * key adds "Enabled".
     */
    static final String BIRD = LiveWallpaperServiceTest.BIRD;

    /**
     * Built fresh for each test; it sees preference changes only through applyChanges.
     */
    private Resources resources;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Built after Host.reset so that it starts from the reset preferences.
        resources = Resources.getAnInstance(Host.app(), 108, 320);
    }

    private static SettingsActivity open() {
        // Opens settings through the real button click, so the intent carries what the launcher
        // screen sends.
        MainActivityTest.launch().findViewById(R.id.settings_button).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, Host.nextStarted()).setup().get();
        Host.idle();
        return settings;
    }

    private static <T extends android.view.View> T view(SettingsActivity settings, String key) {
        // Controls are tagged with their preference keys; findViewWithTag searches the whole decor
        // view and returns null when no view has the tag.
        return settings.getWindow().getDecorView().findViewWithTag(key);
    }

    private void applyChanges() {
        // Passes on the collected changed keys the way the wallpaper's engine does, then clears
        // them so the next call sees only newer changes.
        resources.preferencesChange(resources.sharedPreferenceChanged);
        resources.sharedPreferenceChanged.clear();
    }

    private int countSprites(String name) {
        int n = 0;
        for (Sprite sprite : resources.sprites) {
            // Counts every sprite whose name contains the text, so a partial key also matches
            // longer names that include it.
            n += sprite.getSpriteParameters().getName().contains(name) ? 1 : 0;
        }
        return n;
    }

    private static void tap(GridView grid, int position) {
        // Fires the grid's item-click listener with the cell, its position and id 0, as a user tap
        // would.
        grid.performItemClick(grid.getChildAt(position), position, 0);
    }

    @Test
    public void anEffectCellWritesTheEffectThatResourcesSwitchesOn() {
        GridView effects = view(open(), "effect");
        int fog = 0;
        // Linear search for the fog cell's position; without a "fog_enabled" item the loop would
        // run past the adapter's items.
        while (!effects.getAdapter().getItem(fog).equals("fog_enabled")) {
            fog++;
        }
        tap(effects, fog);
        assertEquals("fog_enabled", Host.prefs().getString("effect", null));
        assertTrue(MainActivityTest.marked(effects.getChildAt(fog)));
        assertFalse(MainActivityTest.marked(effects.getChildAt(0)));
        // resources.fogEnabled and resources.fog change only once the change is applied.
        applyChanges();
        assertTrue(resources.fogEnabled);
        assertNotNull(resources.fog);
    }

    @Test
    public void eachIconGridWritesItsGroupsChoiceThatResourcesLoads() {
        SettingsActivity settings = open();
        String[] groups = {"clock", "arrow", "object", "layer"};
        for (String group : groups) {
            // Before the taps, no sprite name contains "_<group>2".
            assertEquals(0, countSprites("_" + group + "2"));
            tap(view(settings, group), 1);
            assertEquals(group + "2", Host.prefs().getString(group, null));
        }
        applyChanges();
        for (String group : groups) {
            // After applying, each group's second choice is loaded and no sprite from its first
            // choice remains.
            assertTrue(group, countSprites("_" + group + "2") > 0);
            assertEquals(group, 0, countSprites("_" + group + "1"));
        }
    }

    @Test
    public void aRecycledCellShowsAndMarksItsNewPosition() {
        SettingsActivity settings = open();
        GridView effects = view(settings, "effect");
        // Hands cell 0 to getView as the view to reuse for position 1; its text must now match
        // cell 1's, so the adapter rewrites reused cells.
        View cell = effects.getAdapter().getView(1, effects.getChildAt(0), effects);
        assertEquals(Host.all(effects.getChildAt(1), TextView.class).get(0).getText(), Host.all(cell, TextView.class).get(0).getText());
        GridView clocks = view(settings, "clock");
        // A reused clock cell must not keep a mark for position 1, which is not the stored choice.
        assertFalse(MainActivityTest.marked(clocks.getAdapter().getView(1, clocks.getChildAt(0), clocks)));
    }

    @Test
    public void soundOnOffVolumeAndTrackReachPlaySound() {
        SettingsActivity settings = open();
        Switch sound = settings.findViewById(R.id.soundSwitch);
        // Switching sound off writes volumeLevelEnabled false, and playSound then returns false.
        sound.setChecked(false);
        assertFalse(Host.prefs().getBoolean("volumeLevelEnabled", true));
        assertFalse(resources.playSound(settings));

        sound.setChecked(true);
        ((SeekBar) settings.findViewById(R.id.volumeSeekBar)).setProgress(80);
        assertEquals(80, Host.prefs().getInt("volumeLevel", 50));
        ((Spinner) settings.findViewById(R.id.soundsSpinner)).setSelection(2);
        // The spinner reports its selection through a posted callback, so the preference is
        // written only after idling.
        Host.idle();
        assertEquals("1", Host.prefs().getString("sounds", null));
        assertTrue(resources.playSound(settings));
    }

    @Test
    public void thePeriodIsWrittenInWholeSecondsForTheNextSlideshow() throws Exception {
        SettingsActivity settings = open();
        ((SeekBar) view(settings, "period")).setProgress(12);
        assertEquals("12", Host.prefs().getString("period", null));
        assertTrue(((TextView) settings.findViewById(R.id.periodText)).getText().toString().endsWith(": 12"));
        // A new Resources built after Host.reset reads the stored 12 seconds as a transitionTime
        // of 12000 milliseconds.
        Host.reset();
        assertEquals(12000, Resources.getAnInstance(Host.app(), 108, 320).transitionTime);
    }

    @Test
    public void eachMovingSpriteHasASwitchAndACountThatResourcesFollows() {
        SettingsActivity settings = open();
        // Only moving sprites get an "Enabled" switch, so a fixed sprite's key finds no view.
        assertNull("a fixed sprite has no switch", view(settings, "sprite_heart_scale_0pos40_8pr.pngEnabled"));
        assertEquals(100, ((SeekBar) view(settings, "sprite_rain_tr_2pr_30gr.png")).getProgress());
        assertEquals(80, ((SeekBar) view(settings, "sprite_star_random_tr_3pr.png")).getProgress());
        // Seven birds are loaded by default.
        assertEquals(7, countSprites(BIRD));

        ((Switch) view(settings, BIRD + "Enabled")).setChecked(false);
        // With the bird switch off, the applied change removes every bird sprite.
        applyChanges();
        assertEquals(0, countSprites(BIRD));
        ((SeekBar) view(settings, BIRD)).setProgress(3);
        applyChanges();
        // A progress of 3 gives exactly three bird sprites once applied.
        assertEquals(3, countSprites(BIRD));
    }

    @Test
    public void showsTheStoredValues() {
        // Every value is stored before the screen opens, so each control must start from it.
        Host.prefs().edit().putString("effect", "rain_enabled").putString("clock", "clock2").putBoolean("volumeLevelEnabled", false)
                .putInt("volumeLevel", 30).putString("sounds", "1").putString("period", "9").putBoolean(BIRD + "Enabled", false)
                .putInt(BIRD, 4).commit();
        SettingsActivity settings = open();
        GridView effects = view(settings, "effect");
        for (int i = 0; i < effects.getChildCount(); i++) {
            // Only the cell whose item equals "rain_enabled" is marked; every other effect cell is
            // not.
            assertEquals(effects.getAdapter().getItem(i).equals("rain_enabled"), MainActivityTest.marked(effects.getChildAt(i)));
        }
        assertTrue(MainActivityTest.marked(((GridView) view(settings, "clock")).getChildAt(1)));
        assertFalse(((Switch) settings.findViewById(R.id.soundSwitch)).isChecked());
        assertEquals(30, ((SeekBar) settings.findViewById(R.id.volumeSeekBar)).getProgress());
        // The stored "1" maps to spinner position 2.
        assertEquals(2, ((Spinner) settings.findViewById(R.id.soundsSpinner)).getSelectedItemPosition());
        assertEquals(9, ((SeekBar) view(settings, "period")).getProgress());
        assertFalse(((Switch) view(settings, BIRD + "Enabled")).isChecked());
        assertEquals(4, ((SeekBar) view(settings, BIRD)).getProgress());
    }

    @Test
    public void backEndsTheScreen() {
        SettingsActivity settings = open();
        settings.findViewById(R.id.back_button).performClick();
        // The back button finishes the settings screen.
        assertTrue(settings.isFinishing());
    }
}
