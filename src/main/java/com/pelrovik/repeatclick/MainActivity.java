/*
 * Hosts the settings screen that controls a separate accessibility service through broadcasts, and
 * gates a premium upgrade behind in-app billing. Preference edits arrive in
 * onSharedPreferenceChanged, which updates list summaries and sends the service a "command" extra
 * such as refresh_values, refresh_graphics or disable. The service answers through
 * MessageReceiver, whose "ready" message marks it running and enables the symbols switch. Billing
 * starts in onCreate: the helper is set up and the inventory queried, and both the inventory and
 * purchase callbacks store the outcome in the shared "paid" flag and disable the upgrade entry
 * once it is owned. The change listener is attached only between onResume and onPause.
 */
package com.pelrovik.repeatclick;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.Log;

import com.pelrovik.repeatclick.errors.ErrorInfo;
import com.pelrovik.repeatclick.errors.IabHelper;
import com.pelrovik.repeatclick.errors.Inventory;
import com.pelrovik.repeatclick.errors.Purchase;

public class MainActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private final boolean debugMode         = false;
    private final boolean verboseLogging    = false;
    /**
     * Written to "pref_click_len" on every onCreate, so any value stored under that key is
     * replaced with 250 at each start.
     */
    private final int clickLength           = 250;
    /**
     * Seeded from "pref_running" in onCreate, set true only by the service's "ready" message and
     * false when the user turns the running switch off; it decides whether turning the switch on
     * is accepted.
     */
    private boolean serviceRunning          = false;
    private boolean paid                    = false;
    /**
     * Set when the user is sent to the overlay permission screen; onResume checks it on return and
     * clears it only once the permission is granted.
     */
    private boolean overlayPending          = false;
    /**
     * Only read to choose the app list name; nothing shown changes it, so with 2 the apps screen
     * always opens "whitelist_vertical".
     */
    private int mode                        = 2;
    /**
     * ORed into the "paid" extra for the apps screen, so while it is true that screen receives
     * true even before any purchase is found.
     */
    private boolean freeMultiClick          = true;
    private SharedPreferences preferences;
    private MessageReceiver messageReceiver;
    /**
     * Reassigned from preferences.edit() before each batch of writes rather than reused across
     * them.
     */
    SharedPreferences.Editor prefsEditor;
    IabHelper iabHelper;
    String publicKey;
    /**
     * Joined in onCreate in the order A, B, C, D, E, which is not the order the parts are declared
     * in.
     */
    String keyPartC = "PLACEHOLDER_LICENSE_KEY_PART_C";
    String keyPartE = "PLACEHOLDER_LICENSE_KEY_PART_E";
    String keyPartB = "PLACEHOLDER_LICENSE_KEY_PART_B";
    String keyPartA = "PLACEHOLDER_LICENSE_KEY_PART_A";
    String keyPartD = "PLACEHOLDER_LICENSE_KEY_PART_D";

    /**
     * Starts the purchase flow for the "premium" SKU with request code 1 and purchaseListener as
     * the callback; reached from the upgrade entry and from the service's "launch_purchase"
     * message. Both the async-in-progress exception and a NullPointerException are swallowed, so a
     * tap while the helper is busy or after onDestroy does nothing visible.
     */
    private void launchUpgrade() {

        try {
            if (iabHelper != null) {
                iabHelper.flagEndAsync();
            }
            iabHelper.launchPurchaseFlow(this, "premium", 1, purchaseListener, "");
        } catch (IabHelper.IabAsyncInProgressException e) {

        } catch (NullPointerException e) {

        }
    }

    /**
     * Results the billing helper claims are consumed there; any other result, or every result once
     * onDestroy has cleared the helper, goes to the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("MotionScroll", "onActivityResult("
                + requestCode + "," + resultCode + "," + data);

        if (iabHelper != null) {
            if (iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.d("MotionScroll", "onActivityResult handled by IABUtil.");
            } else {
                // not handled by the billing helper, so pass it on
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs after setup succeeds. On failure or after disposal, paid keeps its current value (false
     * on a fresh start); otherwise paid mirrors whether the inventory holds a "premium" purchase,
     * so an absent purchase writes false over a stored true.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(ErrorInfo result, Inventory inventory) {
            if (iabHelper == null || result.isFailure()) {
            } else {
                Purchase premiumPurchase = inventory.getPurchase("premium");
                paid = (premiumPurchase != null);
                prefsEditor = preferences.edit();
                prefsEditor.putBoolean("paid", paid);
                prefsEditor.apply();
                // Owning the upgrade disables its entry, so launchUpgrade cannot be reached from
                // the list after a purchase is found.
                findPreference("pref_upgrade").setEnabled(!paid);
            }
        }
    };

    /**
     * A failure shows the failure dialog; a success for "premium" records the purchase and shows
     * the success dialog; a success for any other SKU changes nothing and shows no dialog.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(ErrorInfo result, Purchase purchase) {
            if (iabHelper == null) {

            } else {
                if (result.isFailure()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.upgrade_popup_title);
                    builder.setCancelable(true);
                    builder.setMessage(R.string.upgrade_failed_popup_text);
                    builder.setPositiveButton(R.string.upgrade_popup_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );
                    AlertDialog alert = builder.create();
                    alert.show();
                } else if (purchase.getSku().equals("premium")) {
                    // Same persistence as the inventory path, so the "paid" preference and the
                    // upgrade entry agree whichever callback ran last.
                    paid = true;
                    prefsEditor = preferences.edit();
                    prefsEditor.putBoolean("paid", paid);
                    prefsEditor.apply();
                    findPreference("pref_upgrade").setEnabled(!paid);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.upgrade_popup_title);
                    builder.setCancelable(true);
                    builder.setMessage(R.string.upgrade_success_popup_text);
                    builder.setPositiveButton(R.string.upgrade_popup_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findPreference call below, since those preferences come from this
        // resource.
        addPreferencesFromResource(R.xml.preferences);
        Intent intent = getIntent();
        boolean showUpgradePopup = (intent != null && intent.getBooleanExtra("popup", false));

        // Must run before the summary lookups, which parse the stored strings as integers; an
        // unset key would give "" and Integer.parseInt would throw NumberFormatException.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        serviceRunning = preferences.getBoolean("pref_running", false);
        prefsEditor = preferences.edit();


        // These writes happen before the change listener is registered in onResume, so they send
        // no commands to the service.
        prefsEditor.putInt("pref_click_len", clickLength);
        prefsEditor.putBoolean("pref_free_multiclick", freeMultiClick);
        prefsEditor.apply();

        Preference sizePref = findPreference("pref_size");
        String sizeString = preferences.getString("pref_size", "");
        // Size and opacity values are 1-based and ratio is 0-based: a stored size of "3" shows
        // entry index 2, the third, while a stored ratio of "0" shows the first entry.
        sizePref.setSummary(getResources().getStringArray(R.array.pref_size_entries)[Integer.parseInt(sizeString)-1]);
        Preference ratioPref = findPreference("pref_ratio");
        ratioPref.setSummary(getResources().getStringArray(R.array.pref_ratio_entries)[Integer.parseInt(preferences.getString("pref_ratio", ""))]);
        Preference opacPref = findPreference("pref_opac");
        opacPref.setSummary(getResources().getStringArray(R.array.pref_opac_entries)[Integer.parseInt(preferences.getString("pref_opac", ""))-1]);
        Preference launchAppsList = findPreference("pref_select_apps");
        launchAppsList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(MainActivity.this, SelectAppsActivity.class);
                intent.putExtra("list_name", mode==1?"blacklist_vertical":"whitelist_vertical");
                intent.putExtra("paid",paid||freeMultiClick);
                startActivity(intent);
                // Returning false leaves the preference's default click handling in place after
                // the activity is started.
                return false;
            }
        });

        Preference instructionButton = findPreference("pref_instructions");
        instructionButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(MainActivity.this, InstructionsActivity.class);
                startActivity(intent);
                return false;
            }
        });

        Preference upgradeButton = findPreference("pref_upgrade");
        upgradeButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                launchUpgrade();
                return false;
            }
        });

        getActionBar().setElevation(0);

        messageReceiver = new MessageReceiver();

        // Replies are received on the ACT_LISTENER_SERVICE action, while commands go out on
        // ACC_LISTENER_SERVICE, so the two directions use different actions.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelrovik.repeatclick.ACT_LISTENER_SERVICE");

        // From API 33 an explicit export flag is passed; RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, filter);
        }

        // The billing public key is stored split into parts
        publicKey = keyPartA+keyPartB+keyPartC+keyPartD+keyPartE;

        // The inventory is queried only after setup succeeds and only while the helper has not
        // been cleared by onDestroy.
        iabHelper = new IabHelper(this, publicKey);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(ErrorInfo result) {
                if (!result.isSuccess()) {
                } else {
                    if (iabHelper == null) {
                    } else {
                        try {
                            // An async-in-progress exception is swallowed, leaving paid at its
                            // prior value for this run.
                            iabHelper.queryInventoryAsync(inventoryListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {

                        }
                    }
                }
            }
        });

        // Set when this screen is opened with the "popup" extra; the dialog only informs, and its
        // button just closes it.
        if (showUpgradePopup){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.upgrade_popup_title);
            builder.setCancelable(true);
            builder.setMessage(R.string.upgrade_panel_popup_text);
            builder.setPositiveButton(R.string.upgrade_popup_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
            );
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the single registration in onCreate.
        unregisterReceiver(messageReceiver);

        if (iabHelper != null) {
            iabHelper.dispose();
        }
        // Clearing the field makes billing callbacks that arrive later take their null branches
        // instead of touching the finished activity.
        iabHelper = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, preference changes (for example MessageReceiver ticking the running
        // switch) send no commands to the service.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Asks the service to report; its "ready" reply through MessageReceiver sets
        // serviceRunning and ticks the switch.
        if (!serviceRunning) {
            Intent toService = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            toService.putExtra("command", "report");
            sendBroadcast(toService);
        }

        // If the permission is still missing on return, the flag stays set and the check repeats
        // on the next resume.
        if (overlayPending) {
            if (Settings.canDrawOverlays(this)) {
                SwitchPreference symbols = (SwitchPreference) findPreference("pref_symbols");
                // The listener was registered above, so this change runs
                // onSharedPreferenceChanged, which now sees overlay permission and sends
                // refresh_values before show_overlay is sent below.
                symbols.setChecked(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.list_popup_title);
                builder.setCancelable(true);
                builder.setMessage(R.string.list_popup_text);
                builder.setPositiveButton(R.string.list_popup_positive,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
                AlertDialog alert = builder.create();
                alert.show();
                overlayPending = false;
                Intent toService = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
                toService.putExtra("command","show_overlay");
                sendBroadcast(toService);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("pref_running")) {
            SwitchPreference running = (SwitchPreference) findPreference("pref_running");

            // Turning the switch on is accepted only once the service has reported ready;
            // otherwise it is reverted and the user is pointed to accessibility settings.
            if (running.isChecked()) {
                if (!serviceRunning) {
                    // present popup warning
                    running.setChecked(false);
                    // The setChecked(false) above re-enters this method through the else branch,
                    // so the service is also sent "disable" and the symbols switch is disabled.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.accservice_popup_title);
                    builder.setCancelable(true);
                    builder.setMessage(R.string.accservice_popup_text);
                    builder.setPositiveButton(R.string.accservice_popup_positive,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The switch stays off here; it turns on only when the service
                                    // later sends "ready".
                                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                    startActivity(intent);
                                }
                            }
                    );
                    builder.setNegativeButton(R.string.accservice_popup_negative,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                Intent toService = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
                toService.putExtra("command", "disable");
                sendBroadcast(toService);
                serviceRunning = false;
                findPreference("pref_symbols").setEnabled(false);
            }
        } else if (key.equals("pref_symbols")) {
            SwitchPreference symbols = (SwitchPreference) findPreference("pref_symbols");
            // Turning symbols on needs overlay permission; without it the switch is reverted,
            // which re-enters this method and sends refresh_values through the else branch.
            if (symbols.isChecked() && !Settings.canDrawOverlays(this)) {
                symbols.setChecked(false);
                // present popup warning
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.symbols_popup_title);
                builder.setCancelable(true);
                builder.setMessage(R.string.symbols_popup_text);
                builder.setPositiveButton(R.string.symbols_popup_positive,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                startActivity(intent);
                                // Lets onResume finish the change after the user returns from the
                                // permission screen.
                                overlayPending = true;
                            }
                        }
                );
                builder.setNegativeButton(R.string.symbols_popup_negative,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // Reached when symbols is turned off, or turned on with permission already
                // granted.
                Intent toService = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
                toService.putExtra("command","refresh_values");
                sendBroadcast(toService);
            }
        } else if (key.equals("pref_size")) {
            Preference sizePref = findPreference(key);
            String sizeString = sharedPreferences.getString(key, "");
            // Uses the same index rules as onCreate; size, ratio and opacity change how the
            // overlay is drawn, so they send refresh_graphics rather than refresh_values.
            sizePref.setSummary(getResources().getStringArray(R.array.pref_size_entries)[Integer.parseInt(sizeString)-1]);
            Intent toService = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            toService.putExtra("command", "refresh_graphics");
            sendBroadcast(toService);
        } else if (key.equals("pref_ratio")) {
            Preference ratioPref = findPreference(key);
            String ratioString = sharedPreferences.getString(key, "");
            ratioPref.setSummary(getResources().getStringArray(R.array.pref_ratio_entries)[Integer.parseInt(ratioString)]);

            Intent toService = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            toService.putExtra("command", "refresh_graphics");
            sendBroadcast(toService);


        } else if (key.equals("pref_opac")) {
            Preference opacPref = findPreference(key);
            String opacString = sharedPreferences.getString(key, "");
            opacPref.setSummary(getResources().getStringArray(R.array.pref_opac_entries)[Integer.parseInt(opacString)-1]);
            Intent toService = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            toService.putExtra("command", "refresh_graphics");
            sendBroadcast(toService);
        } else if (key.equals("pref_mini")) {
            // This key and the four that follow only send refresh_values; any key not matched
            // here, such as "paid" or "pref_click_len", sends nothing.
            Intent toService = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            toService.putExtra("command", "refresh_values");
            sendBroadcast(toService);
        } else if (key.equals("pref_bright")) {
            Intent toService = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            toService.putExtra("command", "refresh_values");
            sendBroadcast(toService);
        } else if (key.equals("pref_record")) {
            Intent toService = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            toService.putExtra("command", "refresh_values");
            sendBroadcast(toService);
        } else if (key.equals("pref_orientation")) {
            Intent toService = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            toService.putExtra("command", "refresh_values");
            sendBroadcast(toService);
        } else if (key.equals("pref_boundaries")) {
            Intent toService = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
            toService.putExtra("command", "refresh_values");
            sendBroadcast(toService);
        }
    }


    /**
     * Handles replies from the service; registered without a handler, so onReceive runs on the
     * main thread and may touch preferences directly.
     */
    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ready".equals(intent.getStringExtra("message"))) {
                // Set before the switch is ticked: ticking it runs onSharedPreferenceChanged when
                // resumed, which would otherwise revert it and show the accessibility warning.
                serviceRunning = true;
                SwitchPreference running = (SwitchPreference) findPreference("pref_running");
                running.setChecked(true);
                findPreference("pref_symbols").setEnabled(true);
            } else if ("launch_purchase".equals(intent.getStringExtra("message"))) {
                // Lets the service start the same purchase flow as the upgrade entry.
                launchUpgrade();
            }
        }
    }
}
