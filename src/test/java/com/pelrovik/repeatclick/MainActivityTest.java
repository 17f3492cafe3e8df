/*
 * Drives the main settings screen through its real launch intent and checks three things: the
 * stored preferences, the commands broadcast to the service, and the dialogs shown. Service
 * replies are simulated by broadcasting the ACT_LISTENER_SERVICE action with a "message" extra.
 * Permission and return paths are exercised by pausing and resuming the activity. Every test must
 * call launch, because the @After close uses the controller that launch sets.
 */
package com.pelrovik.repeatclick;

import static com.pelrovik.repeatclick.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Reads the launch intent from the package manager, so the test fails if the manifest's
     * launcher entry stops pointing at MainActivity. Extras are copied onto that intent before the
     * activity starts.
     */
    private void launch(Intent extras) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pelrovik.repeatclick");
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        intent.putExtras(extras);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private void launch() {
        launch(new Intent());
    }

    @After
    public void close() {
        // Takes the activity through pause, stop and destroy. If a test never called launch, the
        // controller is null and this throws.
        controller.pause().stop().destroy();
    }

    private void tap(String key) {
        // Clicks the preference as the user would, through the screen, so its change listener
        // runs; idle then runs the work that gets posted.
        activity.findPreference(key).performClick(activity.getPreferenceScreen());
        idle();
    }

    private SwitchPreference switchPref(String key) {
        return (SwitchPreference) activity.findPreference(key);
    }

    private void reply(String message) {
        // Sends what the service would send back. The "message" extra carries a reply such as
        // "ready" or "launch_purchase".
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.pelrovik.repeatclick.ACT_LISTENER_SERVICE").putExtra("message", message));
        idle();
    }

    private void resume() {
        // A pause followed by a resume triggers the screen's onResume checks, which is where the
        // service report request and the overlay permission are handled.
        controller.pause().resume();
        idle();
    }

    @Test
    public void startShowsSettingsUnpaidAndAsksServiceToReport() {
        // Stored values of 100 and false are replaced on start, by 250 and true.
        prefs().edit().putInt("pref_click_len", 100).putBoolean("pref_free_multiclick", false).commit();
        launch();

        assertEquals(13, activity.getPreferenceScreen().getPreferenceCount());
        assertEquals("Medium", activity.findPreference("pref_size").getSummary());
        assertEquals("Square", activity.findPreference("pref_ratio").getSummary());
        assertEquals("Full", activity.findPreference("pref_opac").getSummary());
        assertEquals(250, prefs().getInt("pref_click_len", 0));
        assertTrue(prefs().getBoolean("pref_free_multiclick", false));
        assertFalse(prefs().getBoolean("paid", true));
        assertTrue(activity.findPreference("pref_upgrade").isEnabled());
        assertNull(dialog());
        // The only command sent on start asks the service to report its state.
        assertEquals(Arrays.asList("report"), commands());
    }

    @Test
    public void popupExtraShowsUpgradePanel() {
        launch(new Intent().putExtra("popup", true));
        assertEquals(text(R.string.upgrade_panel_popup_text), dialogMessage());
    }

    @Test
    public void runningSwitchIsRevertedUntilServiceIsReady() {
        launch();
        clearBroadcasts();
        // Until the service replies "ready", turning the switch on is reverted. It stays off both
        // on screen and in the preferences, a "disable" is sent, and the symbols setting stays
        // unavailable.
        tap("pref_running");

        assertFalse(switchPref("pref_running").isChecked());
        assertFalse(prefs().getBoolean("pref_running", true));
        assertEquals(text(R.string.accservice_popup_text), dialogMessage());
        assertEquals(Arrays.asList("disable"), commands());
        assertFalse(activity.findPreference("pref_symbols").isEnabled());
        // The dialog's positive button opens the system accessibility settings.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void readyReplyTurnsRunningOnUntilSwitchedOff() {
        launch();
        tap("pref_running");
        // The "ready" reply is what turns running on and makes the symbols setting available.
        reply("ready");
        assertTrue(switchPref("pref_running").isChecked());
        assertTrue(activity.findPreference("pref_symbols").isEnabled());

        clearBroadcasts();
        resume();
        // While running is on, a resume sends nothing.
        assertEquals("running service is not asked to report", 0, commands().size());

        tap("pref_running");
        assertFalse(switchPref("pref_running").isChecked());
        assertEquals(Arrays.asList("disable"), commands());
        assertFalse(activity.findPreference("pref_symbols").isEnabled());
        resume();
        // The commands accumulate: once running is off, the next resume asks for a report again,
        // after the earlier "disable".
        assertEquals(Arrays.asList("disable", "report"), commands());
    }

    @Test
    public void symbolsWaitForOverlayPermission() {
        // The shadow's overlay permission starts denied.
        ShadowSettings.setCanDrawOverlays(false);
        launch();
        clearBroadcasts();
        // Without that permission, the symbols switch stays off and the dialog's positive button
        // opens the overlay permission settings.
        tap("pref_symbols");

        assertFalse(switchPref("pref_symbols").isChecked());
        assertEquals(text(R.string.symbols_popup_text), dialogMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivity().getAction());

        // Coming back without the permission keeps the switch off and sends no show_overlay.
        resume();
        assertFalse("still without permission", switchPref("pref_symbols").isChecked());
        assertFalse(commands().contains("show_overlay"));

        ShadowSettings.setCanDrawOverlays(true);
        // Once the permission is granted, the next resume turns the switch on, shows the list
        // popup and sends show_overlay as the latest command.
        resume();
        assertTrue(switchPref("pref_symbols").isChecked());
        assertEquals(text(R.string.list_popup_text), dialogMessage());
        assertEquals("show_overlay", commands().get(commands().size() - 1));

        clearBroadcasts();
        // A further resume sends no new show_overlay, so returning from the permission screen is
        // acted on only once.
        resume();
        assertFalse("permission return is handled once", commands().contains("show_overlay"));
    }

    @Test
    public void symbolsOnWithPermissionOrOffRefreshValues() {
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        clearBroadcasts();
        // When the permission is already there, both turning on and turning off send
        // refresh_values and show no dialog.
        tap("pref_symbols");
        assertTrue(switchPref("pref_symbols").isChecked());
        tap("pref_symbols");
        assertFalse(switchPref("pref_symbols").isChecked());
        assertEquals(Arrays.asList("refresh_values", "refresh_values"), commands());
        assertNull(dialog());
    }

    @Test
    public void choosingSizeShowsEntryAndRefreshesGraphics() {
        launch();
        clearBroadcasts();
        tap("pref_size");
        // The third item, at index 2, stores the value "3", and the summary then shows that
        // entry's label, "Large".
        shadowOf(dialog()).clickOnItem(2);
        idle();

        assertEquals("3", prefs().getString("pref_size", ""));
        assertEquals("Large", activity.findPreference("pref_size").getSummary());
        assertEquals(Arrays.asList("refresh_graphics"), commands());
    }

    @Test
    public void ratioIsZeroBasedAndOpacityOneBased() {
        launch();
        // Setting the values directly still fires each preference's listener. The ratio value "0"
        // shows "Narrow" and the opacity value "1" shows "Low", and each change sends one
        // refresh_graphics.
        clearBroadcasts();
        ((ListPreference) activity.findPreference("pref_ratio")).setValue("0");
        ((ListPreference) activity.findPreference("pref_opac")).setValue("1");

        assertEquals("Narrow", activity.findPreference("pref_ratio").getSummary());
        assertEquals("Low", activity.findPreference("pref_opac").getSummary());
        assertEquals(Arrays.asList("refresh_graphics", "refresh_graphics"), commands());
    }

    @Test
    public void displaySwitchesRefreshValues() {
        launch();
        // Each of these switches starts off, so a single tap stores true and sends exactly one
        // refresh_values.
        for (String key : new String[] {"pref_mini", "pref_bright", "pref_record", "pref_orientation", "pref_boundaries"}) {
            clearBroadcasts();
            tap(key);
            assertTrue(key, prefs().getBoolean(key, false));
            assertEquals(key, Arrays.asList("refresh_values"), commands());
        }
    }

    @Test
    public void unpaidUpgradeFails() {
        launch();
        // An unpaid upgrade attempt here shows the failure popup, leaves "paid" false and keeps
        // the upgrade entry enabled.
        tap("pref_upgrade");
        assertEquals(text(R.string.upgrade_failed_popup_text), dialogMessage());
        assertFalse(prefs().getBoolean("paid", true));
        assertTrue(activity.findPreference("pref_upgrade").isEnabled());
    }

    @Test
    public void launchPurchaseReplyStartsUpgrade() {
        launch();
        // The service's "launch_purchase" reply leads into the same upgrade attempt, ending in the
        // same failure popup.
        reply("launch_purchase");
        assertEquals(text(R.string.upgrade_failed_popup_text), dialogMessage());
    }

    @Test
    public void grantedPurchaseIsStoredAndDisablesUpgrade() {
        launch();
        // The "premium" purchase is granted through the activity's iabHelper first, so the tap
        // that follows succeeds.
        activity.iabHelper.grantPurchase("premium");
        tap("pref_upgrade");

        // A successful upgrade stores "paid", disables the upgrade entry so it cannot be used
        // again, and shows the success popup.
        assertTrue(prefs().getBoolean("paid", false));
        assertFalse(activity.findPreference("pref_upgrade").isEnabled());
        assertEquals(text(R.string.upgrade_success_popup_text), dialogMessage());
    }

    @Test
    public void instructionsOpenFromSettings() {
        launch();
        tap("pref_instructions");
        // The instructions entry starts InstructionsActivity. The test then starts that activity
        // from the captured intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstructionsActivity.class.getName(), next.getComponent().getClassName());

        InstructionsActivity instructions = Robolectric.buildActivity(InstructionsActivity.class, next).setup().get();
        assertEquals("Instructions", instructions.getActionBar().getTitle());
        android.view.ViewGroup content = instructions.findViewById(android.R.id.content);
        // The text is taken as the first child of the content view's first child. That depends on
        // the layout nesting a TextView directly inside the root.
        TextView body = (TextView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(text(R.string.instructions_text), body.getText().toString());
    }
}
