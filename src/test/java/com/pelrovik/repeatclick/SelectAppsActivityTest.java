/*
 * Tests the screen that picks apps for a named list stored in preferences, against a fake set of
 * installed packages. The app list loads in an AsyncTask, so its executor is replaced: it runs
 * tasks inline, or drops them to test closing before the load. Only launchable apps and the home
 * screen are listed, with the home screen first. The picked package names are stored under the
 * "list_name" extra when the screen closes, and a refresh_lists command follows.
 */
package com.pelrovik.repeatclick;

import static com.pelrovik.repeatclick.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectAppsActivityTest {
    private ActivityController<SelectAppsActivity> controller;
    private SelectAppsActivity activity;

    /** The device's part: a home screen and launchable apps, installed as Android would have them. */
    private static void install(String packageName, String label, String category) {
        // Every package gets installed. Only when a category is given does it also get a main
        // activity with a MAIN plus DEFAULT filter in that category, so launcher and home queries
        // can find it.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        if (category == null) {
            return;
        }
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(main, filter);
    }

    @Before
    public void installApps() {
        // Tasks now run at once on the calling thread, so the app list is loaded by the time setup
        // and idle return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Six packages: one home app, three launchable apps with their own labels, one launchable
        // app whose label is its package name, and one with no activity.
        install("com.example.launcher", "Launcher", Intent.CATEGORY_HOME);
        install("com.example.zoo", "Zoo", Intent.CATEGORY_LAUNCHER);
        install("com.example.atlas", "Atlas", Intent.CATEGORY_LAUNCHER);
        install("com.example.mail", "Mail", Intent.CATEGORY_LAUNCHER);
        install("com.example.nameless", "com.example.nameless", Intent.CATEGORY_LAUNCHER);
        install("com.example.service", "Service only", null);
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(SelectAppsActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    /** Opens the list the way the settings screen does. */
    private Intent fromSettings() {
        // Gets the real launch intent by clicking the settings entry, so the test also checks the
        // extras MainActivity puts on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findPreference("pref_select_apps").performClick(main.getPreferenceScreen());
        return shadowOf(main).getNextStartedActivity();
    }

    private ListView list() {
        return laidOut(activity.getListView());
    }

    private List<String> rows() {
        return AppTestSupport.rows(activity.getListView(), R.id.checkbox);
    }

    private void tapRow(int position) {
        shadowOf(list()).performItemClick(position);
        idle();
    }

    private void closeScreen() {
        // The choice is written while the screen closes, so finishing and running the rest of the
        // lifecycle is what stores it.
        activity.finish();
        controller.pause().stop().destroy();
    }

    @Test
    public void choiceIsStoredUnderListNameAndRestored() {
        Intent intent = fromSettings();
        assertEquals(SelectAppsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("whitelist_vertical", intent.getStringExtra("list_name"));
        open(intent);
        // The home app is shown as "Home Screen". The package labeled with its own name and the
        // one without an activity do not appear.
        assertEquals(Arrays.asList("Home Screen", "Atlas", "Mail", "Zoo"), rows());

        tapRow(0);
        tapRow(3);
        tapRow(2);
        // Tapping row 2 twice leaves it unchecked, so only Home Screen and Zoo stay checked.
        tapRow(2);
        assertEquals(Arrays.asList("Home Screen*", "Atlas", "Mail", "Zoo*"), rows());
        clearBroadcasts();
        closeScreen();
        // The stored set holds package names, not labels, and only one refresh_lists goes out.
        assertEquals(new HashSet<>(Arrays.asList("com.example.launcher", "com.example.zoo")),
                prefs().getStringSet("whitelist_vertical", null));
        assertEquals(Arrays.asList("refresh_lists"), commands());

        open(intent);
        assertEquals(Arrays.asList("Home Screen*", "Atlas", "Mail", "Zoo*"), rows());
    }

    @Test
    public void closingBeforeTheListLoadsKeepsTheStoredChoice() {
        // This executor drops every task, so the list never loads before the screen closes.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        HashSet<String> stored = new HashSet<>(Arrays.asList("com.example.zoo"));
        prefs().edit().putStringSet("whitelist_vertical", stored).commit();
        open(new Intent().putExtra("list_name", "whitelist_vertical"));
        closeScreen();
        // Closing an unloaded list leaves the stored set as it was instead of saving an empty
        // choice.
        assertEquals(stored, prefs().getStringSet("whitelist_vertical", null));
    }

    @Test
    public void homeStaysFirstBeforeLabelsThatSortEarlier() {
        install("com.example.calc", "Calculator", Intent.CATEGORY_LAUNCHER);
        install("com.example.apple", "apple", Intent.CATEGORY_LAUNCHER);
        open(new Intent().putExtra("list_name", "blacklist_vertical"));
        // Home Screen stays first even though "Atlas" would sort ahead of it. The other labels
        // follow in case-sensitive order, so lowercase "apple" comes after "Zoo".
        assertEquals(Arrays.asList("Home Screen", "Atlas", "Calculator", "Mail", "Zoo", "apple"), rows());
    }

    @Test
    public void thisAppIsLeftOut() {
        // Even when it has a launcher entry, this app's own package never shows in the list.
        install("com.pelrovik.repeatclick", "Repeat Click", Intent.CATEGORY_LAUNCHER);
        open(new Intent().putExtra("list_name", "whitelist_vertical"));
        assertFalse(rows().contains("Repeat Click"));
    }

    @Test
    public void unpaidLimitOffersUpgrade() {
        List<String> selected = new ArrayList<>();
        // 5000 apps are installed and all of them are already selected, which puts the unpaid user
        // over the limit.
        for (int i = 0; i < 5000; i++) {
            install("com.example.app" + i, "App " + i, Intent.CATEGORY_LAUNCHER);
            selected.add("com.example.app" + i);
        }
        prefs().edit().putStringSet("whitelist_vertical", new HashSet<>(selected)).commit();
        open(new Intent().putExtra("list_name", "whitelist_vertical").putExtra("paid", false));

        // Tapping a row now shows the upgrade popup instead of checking it, so "Home Screen" gets
        // no "*".
        tapRow(0);
        assertEquals(text(R.string.upgrade_list_popup_text), dialogMessage());
        assertEquals("Home Screen", rows().get(0));
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button sends the app's first broadcast in this test, with the message
        // "launch_purchase", and closes the screen. That message is the reply that
        // MainActivityTest's launchPurchaseReplyStartsUpgrade handles.
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("launch_purchase", last.getStringExtra("message"));
        assertTrue(activity.isFinishing());
    }
}
