/*
 * Tests the screen that lists one app's recording slots, where the user can select, add, rename,
 * delete or clear them. Slot 0 uses keys like "rec_name_3", and slot n adds "-n", as in
 * "rec_name-2_3". The current slot is kept in "cur_slot_3", and has_recorded_3 follows whether the
 * current slot has any recorded clicks. Each row's label carries "[empty]" when no clicks are
 * recorded, and a "*" from the radio button marks the current slot.
 */
package com.pelrovik.repeatclick;

import static com.pelrovik.repeatclick.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManageRecordingsActivityTest {
    private ManageRecordingsActivity activity;

    /** Names slot 0, 1 and 2 of app 3; slot 1 has no clicks recorded. */
    private static void threeSlots() {
        prefs().edit().putString("rec_name_3", "Track1").putInt("clicks_recorded_3", 5)
                .putString("rec_name-1_3", "beta").putInt("clicks_recorded-1_3", 0)
                .putString("rec_name-2_3", "Alpha").putInt("clicks_recorded-2_3", 3).commit();
    }

    /**
     * The cur_slot extra tells the screen which slot is current when it opens.
     */
    private void open(int slot) {
        activity = Robolectric.buildActivity(ManageRecordingsActivity.class,
                new Intent().putExtra("app_num", 3).putExtra("cur_slot", slot)).setup().get();
    }

    private ListView list() {
        return laidOut((ListView) activity.findViewById(R.id.list));
    }

    private List<String> rows() {
        return AppTestSupport.rows(list(), R.id.radiobutton);
    }

    private void press(int button) {
        activity.findViewById(button).performClick();
        idle();
    }

    /**
     * The naming dialog's view is its EditText. The name is typed there and confirmed with the
     * positive button.
     */
    private void answer(String name) {
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    private void add(String name) {
        press(R.id.buttonAdd);
        answer(name);
    }

    @Test
    public void listsSlotsAndSelectsByTapOrLongPress() {
        threeSlots();
        open(1);
        // Rows are sorted without regard to case: "Alpha", then "beta", then "Track1". Plain
        // character order would put "Track1" before "beta".
        assertEquals(Arrays.asList("Alpha", "beta [empty]*", "Track1"), rows());
        CharSequence current = ((TextView) list().getChildAt(1).findViewById(R.id.label)).getText();
        // The current row's label is also styled, and carries exactly one StyleSpan.
        assertEquals(1, ((Spanned) current).getSpans(0, current.length(), StyleSpan.class).length);

        // A long press on Alpha, which is slot 2 with 3 clicks, makes it current and sets
        // has_recorded_3, but the screen stays open.
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(0), 0, 0);
        idle();
        assertEquals(2, prefs().getInt("cur_slot_3", -1));
        assertTrue(prefs().getBoolean("has_recorded_3", false));
        assertEquals(Arrays.asList("Alpha*", "beta [empty]", "Track1"), rows());
        assertFalse(activity.isFinishing());

        clearBroadcasts();
        // A normal tap on the empty slot 1 selects it and sends refresh_app_setting for app 3. It
        // also closes the screen.
        shadowOf(list()).performItemClick(1);
        idle();
        assertEquals(1, prefs().getInt("cur_slot_3", -1));
        assertFalse(prefs().getBoolean("has_recorded_3", true));
        assertEquals(Arrays.asList("refresh_app_setting"), commands());
        assertEquals(3, serviceIntents().get(0).getIntExtra("app_num", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void slotZeroGetsDefaultNameKeepingRecordedClicks() {
        // With nothing stored, slot 0 is given the name "Track1", and that name is written back to
        // preferences.
        open(0);
        assertEquals(Arrays.asList("Track1 [empty]*"), rows());
        assertEquals("Track1", prefs().getString("rec_name_3", ""));

        // An empty stored name is shown as "Track1" too, while the recorded click count of 7 is
        // kept. So the row shows no "[empty]".
        prefs().edit().putString("rec_name_3", "").putInt("clicks_recorded_3", 7)
                .putBoolean("has_recorded_3", true).commit();
        open(0);
        assertEquals(Arrays.asList("Track1*"), rows());
        assertEquals(7, prefs().getInt("clicks_recorded_3", 0));
    }

    @Test
    public void paidAddUsesLowestFreeSlotAndMakesItCurrent() {
        prefs().edit().putBoolean("paid", true).putString("rec_name_3", "Track1").putInt("clicks_recorded_3", 5)
                .putString("rec_name-2_3", "Alpha").putInt("clicks_recorded-2_3", 3).commit();
        open(0);
        clearBroadcasts();
        // Slots 0 and 2 are in use, so the new name takes slot 1. Its clicks start at 0, playback
        // length and rate at 1, and playback duration at 0.
        add("Gamma");

        assertEquals("Gamma", prefs().getString("rec_name-1_3", ""));
        assertEquals(Arrays.asList(0, 1, 1, 0), Arrays.asList(prefs().getInt("clicks_recorded-1_3", -1),
                prefs().getInt("playback_len-1_3", -1), prefs().getInt("playback_rate-1_3", -1),
                prefs().getInt("playback_duration-1_3", -1)));
        assertEquals(1, prefs().getInt("cur_slot_3", -1));
        assertFalse(prefs().getBoolean("has_recorded_3", true));
        assertEquals(Arrays.asList("Alpha", "Gamma [empty]*", "Track1"), rows());
        assertEquals(Arrays.asList("refresh_app_setting"), commands());
    }

    @Test
    public void addRefusesUnpaidEmptyNameAndFullSlots() {
        open(0);
        // Without "paid", Add shows the third upgrade popup at once and opens no naming dialog.
        press(R.id.buttonAdd);
        assertEquals(text(R.string.upgrade_popup_text3), dialogMessage());

        prefs().edit().putBoolean("paid", true).commit();
        open(0);
        // An empty name is refused with a popup, and no slot gets written.
        add("");
        assertEquals(text(R.string.name_empty_popup_text), dialogMessage());
        assertEquals("", prefs().getString("rec_name-1_3", ""));

        // Slot 0, with its default name, plus names for slots 1 to 24 give 25 used slots. After
        // that, Add reports that the slots are full.
        for (int slot = 1; slot < 25; slot++) {
            prefs().edit().putString("rec_name-" + slot + "_3", "Take " + slot).commit();
        }
        open(0);
        press(R.id.buttonAdd);
        assertEquals(text(R.string.slots_full_popup_text), dialogMessage());
    }

    @Test
    public void renameChangesOnlyTheCurrentName() {
        threeSlots();
        open(2);
        press(R.id.buttonRename);
        answer("zeta");
        assertEquals("zeta", prefs().getString("rec_name-2_3", ""));
        assertEquals(3, prefs().getInt("clicks_recorded-2_3", 0));
        // Renaming changes only the name, so the click count of 3 stays. The list is re-sorted,
        // which moves "zeta" to the end.
        assertEquals(Arrays.asList("beta [empty]", "Track1", "zeta*"), rows());

        press(R.id.buttonRename);
        // An empty name is refused here too, and the previous name is kept.
        answer("");
        assertEquals(text(R.string.name_empty_popup_text), dialogMessage());
        assertEquals("zeta", prefs().getString("rec_name-2_3", ""));
    }

    @Test
    public void deleteMakesNeighbourCurrentButKeepsTheLastSlot() {
        threeSlots();
        open(1);
        // Deleting slot 1, which sat in the middle row, empties its name. The row that followed
        // it, Track1 in slot 0, becomes current, and it has recorded clicks.
        press(R.id.buttonDelete);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", prefs().getString("rec_name-1_3", "x"));
        assertEquals("next row becomes current", 0, prefs().getInt("cur_slot_3", -1));
        assertTrue(prefs().getBoolean("has_recorded_3", false));
        assertEquals(Arrays.asList("Alpha", "Track1*"), rows());

        // When the deleted row was the last one, the row above it becomes current, here Alpha in
        // slot 2.
        press(R.id.buttonDelete);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("last row gives way to the previous one", 2, prefs().getInt("cur_slot_3", -1));
        assertEquals(Arrays.asList("Alpha*"), rows());

        // Only one slot remains now, so Delete shows the last-slot popup straight away and nothing
        // is removed.
        press(R.id.buttonDelete);
        assertEquals(text(R.string.last_slot_popup_text), dialogMessage());
        assertEquals("Alpha", prefs().getString("rec_name-2_3", ""));
    }

    @Test
    public void clearResetsCurrentSlotButKeepsName() {
        threeSlots();
        // Slot 2 starts with a playback length of 4 and has_recorded_3 set, so the test can see
        // the reset.
        prefs().edit().putInt("playback_len-2_3", 4).putBoolean("has_recorded_3", true).commit();
        open(2);
        clearBroadcasts();
        press(R.id.buttonClear);
        click(DialogInterface.BUTTON_POSITIVE);

        // Clearing sets the clicks to 0 and the playback length back to 1, clears has_recorded_3
        // and sends one refresh_app_setting. The name stays.
        assertEquals(Arrays.asList(0, 1), Arrays.asList(prefs().getInt("clicks_recorded-2_3", -1),
                prefs().getInt("playback_len-2_3", -1)));
        assertFalse(prefs().getBoolean("has_recorded_3", true));
        assertEquals(Arrays.asList("Alpha [empty]*", "beta [empty]", "Track1"), rows());
        assertEquals(Arrays.asList("refresh_app_setting"), commands());
    }
}
