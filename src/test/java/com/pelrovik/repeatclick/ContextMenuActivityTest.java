/*
 * Tests the screen that edits one app's click settings. Each test opens it with extras for app
 * number 3 and then checks the saved preferences, the service command and whether the screen
 * closed. Saved keys end in "_3". The playback keys also carry "-slot" when a slot is given. The
 * three text fields show either the normal values (length, interval, duration) or the playback
 * values, depending on checkBox2. The length limits for unpaid users are checked on save against
 * the "paid" preference.
 */
package com.pelrovik.repeatclick;

import static com.pelrovik.repeatclick.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContextMenuActivityTest {
    private ContextMenuActivity activity;

    /**
     * The normal values come from the arguments. The playback values are always 2, 60 and 200, so
     * a test can tell which set the fields are showing.
     */
    private static Intent settings(int interval, int len, int duration) {
        return new Intent().putExtra("app_num", 3).putExtra("interval", interval).putExtra("len", len)
                .putExtra("duration", duration).putExtra("playback_len", 2).putExtra("playback_rate", 60)
                .putExtra("playback_duration", 200);
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(ContextMenuActivity.class, intent).setup().get();
    }

    private String field(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Returns -1 when a key was never written. Tests use that to prove a save was refused or never
     * happened.
     */
    private int stored(String key) {
        return prefs().getInt(key, -1);
    }

    @Test
    public void editsAndSavesOneAppsSettings() {
        open(settings(100, 20, 50));
        // The fields list length, interval and duration in that order, so settings(100, 20, 50)
        // shows "20", "100" and "50".
        assertEquals(Arrays.asList("20", "100", "50"),
                Arrays.asList(field(R.id.editText), field(R.id.editText2), field(R.id.editText3)));
        assertEquals(text(R.string.context_len), field(R.id.textView));
        assertEquals(View.GONE, activity.findViewById(R.id.textView3a).getVisibility());

        // Checking checkBox2 swaps the fields and the first label over to the playback values 2,
        // 60 and 200.
        tap(R.id.checkBox2);
        assertEquals(Arrays.asList("2", "60", "200"),
                Arrays.asList(field(R.id.editText), field(R.id.editText2), field(R.id.editText3)));
        assertEquals(text(R.string.context_playback_len), field(R.id.textView));
        assertEquals(View.GONE, activity.findViewById(R.id.textView1a).getVisibility());
        // Tapping the textView5 label toggles checkBox2 off again, and the textView4 label toggles
        // checkBox1 on. Only the saved values show which preference each one feeds.
        tap(R.id.textView5);
        assertFalse(((CheckBox) activity.findViewById(R.id.checkBox2)).isChecked());
        assertEquals(text(R.string.context_interval), field(R.id.textView2));
        tap(R.id.textView4);
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox1)).isChecked());

        type(R.id.editText, "30");
        // Clearing broadcasts first makes serviceIntents().get(0) the intent sent by the save, not
        // anything sent while the screen opened.
        clearBroadcasts();
        tap(R.id.buttonSave);

        // Only the normal length changed, to 30. The other values are stored as they were given,
        // and the checked checkBox1 comes back as bright_3 true.
        assertEquals(Arrays.asList(100, 30, 50, 2, 60, 200), Arrays.asList(stored("interval_3"), stored("len_3"),
                stored("duration_3"), stored("playback_len_3"), stored("playback_rate_3"), stored("playback_duration_3")));
        assertTrue(prefs().getBoolean("bright_3", false));
        assertFalse(prefs().getBoolean("record_mode_3", true));
        Intent sent = serviceIntents().get(0);
        assertEquals("refresh_app_setting", sent.getStringExtra("command"));
        assertEquals(3, sent.getIntExtra("app_num", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveClampsDurationIntervalAndPlayback() {
        // Inputs of interval 8, duration 20, playback rate 10 and playback duration 50 must be
        // stored as interval 10, duration 5, rate 50 and playback duration 100.
        open(settings(8, 20, 20).putExtra("playback_rate", 10).putExtra("playback_duration", 50));
        tap(R.id.buttonSave);
        assertEquals(Arrays.asList(5, 10, 50, 100), Arrays.asList(stored("duration_3"), stored("interval_3"),
                stored("playback_rate_3"), stored("playback_duration_3")));

        // At the top end, a duration of 70000 is stored as 60000, while an interval of 100000 and
        // a playback duration of 0 are stored unchanged.
        open(settings(100000, 20, 70000).putExtra("playback_duration", 0));
        tap(R.id.buttonSave);
        assertEquals(Arrays.asList(60000, 100000, 0),
                Arrays.asList(stored("duration_3"), stored("interval_3"), stored("playback_duration_3")));
    }

    @Test
    public void unpaidLengthLimitsOnlyShowDialog() {
        open(settings(100, 20, 50));
        // An unpaid length of 300 shows the upgrade popup. Nothing is saved and the screen stays
        // open.
        type(R.id.editText, "300");
        tap(R.id.buttonSave);
        assertEquals(text(R.string.upgrade_popup_text), dialogMessage());
        assertEquals(-1, stored("len_3"));
        assertFalse(activity.isFinishing());

        // In record mode the field holds the playback length, and an unpaid 11 gets the second
        // upgrade popup instead.
        open(settings(100, 20, 50).putExtra("record_mode", true));
        type(R.id.editText, "11");
        tap(R.id.buttonSave);
        assertEquals(text(R.string.upgrade_popup_text2), dialogMessage());
        assertEquals(-1, stored("playback_len_3"));

        // Preferences carry over between opens within one test, so setting "paid" lets the same
        // 300 be saved.
        prefs().edit().putBoolean("paid", true).commit();
        open(settings(100, 20, 50));
        type(R.id.editText, "300");
        tap(R.id.buttonSave);
        assertEquals(300, stored("len_3"));
    }

    @Test
    public void unpaidSaveResetsTheOtherModesOutOfRangeLength() {
        // Opening with record_mode true starts with checkBox2 checked. The hidden normal length of
        // 0 is still replaced, by 250, when an unpaid user saves.
        open(settings(100, 0, 50).putExtra("record_mode", true));
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox2)).isChecked());
        tap(R.id.buttonSave);
        assertEquals(250, stored("len_3"));
        assertTrue(prefs().getBoolean("record_mode_3", false));

        // The reverse case: a playback length of 0 in normal mode is stored as 1.
        open(settings(100, 20, 50).putExtra("playback_len", 0));
        tap(R.id.buttonSave);
        assertEquals(1, stored("playback_len_3"));
    }

    @Test
    public void playbackKeysCarryTheSlot() {
        // With cur_slot 2, the playback values go under "playback_len-2_3" and not the plain key.
        // The normal length keeps its plain key "len_3".
        open(settings(100, 20, 50).putExtra("cur_slot", 2));
        tap(R.id.buttonSave);
        assertEquals(2, stored("playback_len-2_3"));
        assertEquals(-1, stored("playback_len_3"));
        assertEquals(20, stored("len_3"));
    }

    @Test
    public void emptyOrNonNumericFieldKeepsItsValue() {
        open(settings(100, 20, 50));
        // Text that does not parse and an empty field both leave that value as it came from the
        // intent.
        type(R.id.editText, "many");
        type(R.id.editText2, "");
        tap(R.id.buttonSave);
        assertEquals(20, stored("len_3"));
        assertEquals(100, stored("interval_3"));
    }

    @Test
    public void cancelClosesWithoutSaving() {
        open(settings(100, 20, 50));
        // Cancelling writes no preference and sends no command to the service.
        tap(R.id.buttonCancel);
        assertTrue(activity.isFinishing());
        assertEquals(-1, stored("len_3"));
        assertEquals(0, commands().size());
    }

    /**
     * The "land" qualifier loads the landscape resources. In them the textView5 label is
     * constrained below buttonCancel.
     */
    @Test
    @Config(qualifiers = "land")
    public void landscapePutsRecordModeBelowButtons() {
        open(settings(100, 20, 50));
        View label = activity.findViewById(R.id.textView5);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) label.getLayoutParams();
        assertEquals(R.id.buttonCancel, params.topToBottom);
        // The margin is 12 dp turned into pixels and rounded, for example 24 at density 2.0.
        assertEquals(Math.round(12 * activity.getResources().getDisplayMetrics().density), params.topMargin);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The Save button's height is set from the screen width with integer division, so a width
        // of 1400 pixels gives 100.
        assertEquals(width / 14, activity.findViewById(R.id.buttonSave).getLayoutParams().height);
    }

    @Test
    public void popupDeletesRecordingOrCloses() {
        // has_recorded_3 starts out true, so the test can see whether the delete answer clears it.
        prefs().edit().putBoolean("has_recorded_3", true).commit();
        open(settings(100, 20, 50).putExtra("popup", true));
        // The negative button only closes the screen, and has_recorded_3 stays true.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertTrue(prefs().getBoolean("has_recorded_3", false));

        open(settings(100, 20, 50).putExtra("popup", true));
        assertEquals(text(R.string.delete_popup_text), dialogMessage());
        // The positive button clears has_recorded_3 and sends exactly one refresh_app_setting for
        // app 3. Opening the screen sent nothing, because commands() holds only that one entry.
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("has_recorded_3", true));
        assertEquals(3, serviceIntents().get(0).getIntExtra("app_num", 0));
        assertEquals(Arrays.asList("refresh_app_setting"), commands());
        assertTrue(activity.isFinishing());
    }
}
