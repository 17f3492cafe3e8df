/*
 * Gives the Robolectric tests a few helpers for reading results back. The app talks to its click
 * service by broadcasting intents whose action is SERVICE, so the helpers pull the commands out of
 * the broadcasts the shadow application has recorded. Other helpers read the default shared
 * preferences, the latest alert dialog and the rows of a list view. Tests call clearBroadcasts
 * before the step under test, so that commands() holds only what that step sent. They call idle
 * after anything that posts work to the main looper.
 */
package com.pelrovik.repeatclick;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** What the tests read back: stored preferences, commands sent to the click service, dialogs. */
final class AppTestSupport {
    static final String SERVICE = "com.pelrovik.repeatclick.ACC_LISTENER_SERVICE";

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static List<Intent> serviceIntents() {
        List<Intent> sent = new ArrayList<>();
        // Robolectric keeps every broadcast sent during the test, in order. Only the ones whose
        // action is SERVICE count as commands to the service; replies and system events are left
        // out.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (SERVICE.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    static List<String> commands() {
        List<String> commands = new ArrayList<>();
        for (Intent intent : serviceIntents()) {
            // An intent without a "command" extra adds null here, and the list keeps the
            // broadcasts' order.
            commands.add(intent.getStringExtra("command"));
        }
        return commands;
    }

    static void clearBroadcasts() {
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
    }

    /**
     * Returns null when no alert dialog has been shown. MainActivityTest relies on that with
     * assertNull to check that no popup appeared.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogMessage() {
        // String.valueOf turns a missing message into the text "null", so a comparison fails
        // instead of throwing.
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        // Clicking a dialog button can post work to the main looper, and idling runs that work
        // before the test checks any results.
        idle();
    }

    /** Lays the list out so that its rows exist. */
    static ListView laidOut(ListView list) {
        // A measure spec of 0 means UNSPECIFIED with size 0. Only the layout call at a fixed 1080
        // by 4000 gives the list room to create its child rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** Each row's label, with "*" after it where the row's check mark is set. */
    static List<String> rows(ListView list, int checkId) {
        List<String> rows = new ArrayList<>();
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must contain a TextView with id label and a CompoundButton with the given
            // checkId; otherwise the cast or lookup fails. Only rows that fit into the 4000-pixel
            // layout are returned.
            String label = ((TextView) list.getChildAt(i).findViewById(R.id.label)).getText().toString();
            boolean checked = ((CompoundButton) list.getChildAt(i).findViewById(checkId)).isChecked();
            rows.add(checked ? label + "*" : label);
        }
        return rows;
    }

    static void idle() {
        // Runs every task that is queued on the main looper, such as handlers, posted runnables
        // and broadcast deliveries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AppTestSupport() {}
}
