/*
 * Lists the named recording slots stored for one app number in default SharedPreferences and lets
 * the user pick, add, rename, delete or clear them. Each slot lives under keys built from a base
 * name, an optional slot suffix and the app number; loadRecordings reads them into a list sorted
 * by name, and RecordingAdapter draws that list. Every action writes its keys and then the per-app
 * current slot and has_recorded flag, sends a "refresh_app_setting" broadcast carrying the app
 * number, and reloads the list. The fields appKey, slotKey, keyBuilder, prefs and currentSlot are
 * shared by all handlers and rebuilt before each use. Picking a row or leaving the screen finishes
 * the activity.
 */
package com.pelrovik.repeatclick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List of Recordings
 */
public class ManageRecordingsActivity extends Activity {

    /**
     * Decimal text of appNum, used as the trailing "_<app>" part of every key; each handler
     * rebuilds it from appNum before building keys.
     */
    private String appKey;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Decimal text of the slot being addressed; left over from the last key that was built, so it
     * is only valid right after keyBuilder filled it.
     */
    private String slotKey;
    private RecordingAdapter adapter;
    private ArrayList<Recording> recordings;
    /**
     * Position in the sorted list of the row whose slot equals currentSlot; set by loadRecordings
     * and used to scroll the list and, on delete, to find a neighbouring row.
     */
    private int selectedIndex;
    private int appNum;
    /**
     * Slot index the app is using, taken from the "cur_slot" extra and then changed by the
     * handlers, which also store it under "cur_slot_<app>".
     */
    private int currentSlot;
    private static boolean debugLogging=false;
    /**
     * Number of slots scanned per app, so slot indexes run from 0 to 24; also the limit on how
     * many recordings Add allows.
     */
    final private int maxSlots=25;
    /**
     * Values written to a slot's playback_len, playback_rate and playback_duration keys whenever
     * the slot is created by Add or reset by Clear.
     */
    final private int defaultPlaybackLen=1;
    final private int defaultPlaybackRate=1;
    final private int defaultPlaybackDuration=0;
    /**
     * Read from the "paid" preference in onCreate; when false, Add only shows an upgrade dialog.
     */
    private boolean isPaid=false;
    /**
     * Scratch buffer reused for every int-to-text key part; it is emptied before each append, so
     * the handlers must not interleave their use of it.
     */
    private StringBuilder keyBuilder=new StringBuilder(3);




    /**
     * Builds the list of named slots for pappNum, sorted case-insensitively by display name, and
     * as a side effect sets appKey, slotKey, prefs and selectedIndex. For each of the 25 slots it
     * reads the name and click count; slots with a blank name are treated as unused and left out.
     */
    private ArrayList<Recording> loadRecordings(int pappNum) {
        String slotName, realName, fullName = "";
        int clicksRecorded;
        ArrayList<Recording> pRecordings = new ArrayList<Recording>();
        // Emptying first is needed because the buffer still holds whatever the previous key part
        // was.
        keyBuilder.delete(0,keyBuilder.length());
        keyBuilder.append(pappNum);
        appKey=keyBuilder.toString();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        for (int i = 0; i < maxSlots; i++) {
            keyBuilder.delete(0,keyBuilder.length());
            keyBuilder.append(i);
            slotKey=keyBuilder.toString();
            // Slot 0 has no suffix and other slots use "-<n>": with app 3, slot 0 reads
            // "rec_name_3" and slot 5 reads "rec_name-5_3".
            if (i == 0) {
                fullName="";
            } else {
                fullName = "-" + slotKey;
            }
            fullName = "rec_name" + fullName + "_" + appKey;

            realName =  prefs.getString(fullName, "");

            if (i == 0) {
                fullName="";
            } else {
                fullName = "-" + slotKey;
            }
            fullName = "clicks_recorded" + fullName + "_" + appKey;

            clicksRecorded = prefs.getInt(fullName,0);


            // A blank name marks a free slot; Delete blanks the name, which is how a deleted slot
            // disappears here and becomes available to Add.
            if (realName.length() != 0) {
                Recording recording = new Recording();

                // A slot with a zero click count is shown with " [empty]" appended, and that
                // suffixed text is also what the sort compares.
                if (clicksRecorded == 0) {
                    slotName=realName + " [empty]";
                    recording.hasRecorded=false;
                } else {
                    slotName=realName;
                    recording.hasRecorded=true;
                }
                recording.name=slotName;
                recording.slotIndex=i;

                if (recording.slotIndex==currentSlot) {
                    recording.isCurrent = true;
                }

                // Insertion sort: the new row goes before the first row whose name compares
                // greater ignoring case, so rows with equal names keep slot order. For example
                // "beta", "Alpha", "alpha" in slots 0, 1, 2 end up ordered Alpha (1), alpha (2),
                // beta (0).
                boolean inserted = false;
                for (int j = 0; j < pRecordings.size(); j++) {
                    if (pRecordings.get(j).name.compareToIgnoreCase(recording.name) > 0) {
                        pRecordings.add(j, recording);
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    pRecordings.add(recording);
                }
            }
        }

        // If no row is current, for example when currentSlot has a blank name, selectedIndex keeps
        // its previous value.
        for (int i=0; i<pRecordings.size(); i++) {
            if (pRecordings.get(i).isCurrent) {
                selectedIndex=i;
                break;
            }
        }
        return pRecordings;
    }

    /**
     * Reads the app number and current slot from the launching intent, wires the four buttons and
     * the list, gives slot 0 a default name when needed, and performs the first load; both extras
     * default to 0 when absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_recordings);

        getActionBar().hide();

        Intent intent = getIntent();
        if (intent != null) {
            appNum = intent.getIntExtra("app_num",0);
            currentSlot = intent.getIntExtra("cur_slot",0);

            if (debugLogging) Log.d("MotionScroll", "cur_slot = " + currentSlot);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The paid flag is read once here, so a change to it while this screen is open is not seen
        // by the Add button.
        isPaid = prefs.getBoolean("paid", false);

        if (debugLogging) Log.d("MotionScroll", "paid = " + isPaid);

        Button addButton = findViewById(R.id.buttonAdd);
        addButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Adding is only offered to paid users; otherwise the upgrade dialog below is
                // shown.
                if (isPaid) {

                    // The count of named slots must be below 25 before the name dialog is shown;
                    // otherwise the slots-full dialog appears.
                    if (recordings.size() < maxSlots) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(ManageRecordingsActivity.this);
                        alert.setTitle(R.string.add_popup_title);
                        final EditText input = new EditText(ManageRecordingsActivity.this);
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        alert.setView(input);
                        alert.setCancelable(true);
                        alert.setMessage(R.string.new_name_popup_text);

                        alert.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String fullName = "";
                                String realName = "";
                                int clicksRecorded = 0;

                                prefs = PreferenceManager.getDefaultSharedPreferences(ManageRecordingsActivity.this);
                                // An empty name is refused with an error dialog, because a blank
                                // name would make the slot read as unused.
                                if (input.getText().toString().length() != 0) {

                                    keyBuilder.delete(0,keyBuilder.length());
                                    keyBuilder.append(appNum);
                                    appKey=keyBuilder.toString();

                                    int i = 0;

                                    // Scans slots from 0 upward and stops at the first one with a
                                    // blank name, leaving i and slotKey pointing at it; if every
                                    // slot is named the loop runs to 25 and i is then set to -1.
                                    for (i = 0; i < maxSlots; i++) {
                                        keyBuilder.delete(0,keyBuilder.length());
                                        keyBuilder.append(i);
                                        slotKey=keyBuilder.toString();

                                        if (i == 0) {
                                            fullName="";
                                        } else {
                                            fullName = "-" + slotKey;
                                        }

                                        fullName = "rec_name" + fullName + "_" + appKey;

                                        realName =  prefs.getString(fullName, "");

                                        if (realName.length() == 0) {
                                            break;
                                        }
                                    }
                                    // no free slot found
                                    if (i == maxSlots) {
                                        i = -1;
                                    }

                                    if (debugLogging) Log.d("MotionScroll", "free slot = " + i);


                                    // The keys below reuse slotKey from the scan, which holds the
                                    // text of i whenever the loop stopped at a free slot.
                                    prefsEditor = prefs.edit();

                                    if (i == 0) {
                                        fullName="";
                                    } else {
                                        fullName = "-" + slotKey;
                                    }

                                    fullName = "rec_name" + fullName + "_" + appKey;

                                    prefsEditor.putString(fullName, input.getText().toString());

                                    if (i == 0) {
                                        fullName="";
                                    } else {
                                        fullName = "-" + slotKey;
                                    }

                                    fullName = "clicks_recorded" + fullName + "_" + appKey;

                                    // A new slot starts with no recorded clicks and default
                                    // playback values, overwriting anything a deleted slot left
                                    // under the same keys.
                                    clicksRecorded = 0;

                                    prefsEditor.putInt(fullName, clicksRecorded);

                                    if (i == 0) {
                                        fullName="";
                                    } else {
                                        fullName = "-" + slotKey;
                                    }

                                    fullName = "playback_len" + fullName + "_" + appKey;

                                    prefsEditor.putInt(fullName, defaultPlaybackLen);

                                    if (i == 0) {
                                        fullName="";
                                    } else {
                                        fullName = "-" + slotKey;
                                    }

                                    fullName = "playback_rate" + fullName + "_" + appKey;

                                    prefsEditor.putInt(fullName, defaultPlaybackRate);

                                    if (i == 0) {
                                        fullName="";
                                    } else {
                                        fullName = "-" + slotKey;
                                    }

                                    fullName = "playback_duration" + fullName + "_" + appKey;

                                    prefsEditor.putInt(fullName, defaultPlaybackDuration);




                                    // The newly added slot becomes the current one, so the reload
                                    // marks and selects it.
                                    currentSlot = i;

                                    // The current slot and a has_recorded of false are stored for
                                    // the app and committed synchronously before the broadcast, so
                                    // a receiver that reads preferences on the broadcast sees the
                                    // new values.
                                    prefsEditor.putInt("cur_slot_" + appKey, currentSlot);
                                    prefsEditor.putBoolean("has_recorded_" + appKey, false);
                                    prefsEditor.commit();

                                    // Broadcast with action ACC_LISTENER_SERVICE asking the
                                    // receiver to reload this app's settings; the same message
                                    // follows every change on this screen.
                                    Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
                                    intent.putExtra("command", "refresh_app_setting");
                                    intent.putExtra("app_num", appNum);
                                    sendBroadcast(intent);

                                    if (debugLogging) Log.d("MotionScroll", "refresh_app_setting command sent");

                                    // The adapter is emptied and refilled from a fresh load so the
                                    // list shows the new sorted order and current marker.
                                    adapter.clear();
                                    recordings = loadRecordings(appNum);
                                    adapter.addAll(recordings);
                                    adapter.notifyDataSetChanged();

                                    ((ListView) findViewById(R.id.list)).setSelection(selectedIndex);

                                } else {
                                    AlertDialog.Builder errorAlert = new AlertDialog.Builder(ManageRecordingsActivity.this);
                                    errorAlert.setTitle(R.string.add_popup_title);
                                    errorAlert.setCancelable(true);
                                    errorAlert.setMessage(R.string.name_empty_popup_text);
                                    errorAlert.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                                    errorAlert.create().show();
                                }


                            }
                        });

                        alert.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        alert.create().show();
                    } else {
                        // Shown when 25 named slots already exist.
                        AlertDialog.Builder errorAlert = new AlertDialog.Builder(ManageRecordingsActivity.this);
                        errorAlert.setTitle(R.string.add_popup_title);
                        errorAlert.setCancelable(true);
                        errorAlert.setMessage(R.string.slots_full_popup_text);

                        errorAlert.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        errorAlert.create().show();
                    }

                } else {
                    // Shown instead of the name dialog when the paid flag is false.
                    AlertDialog.Builder upgradeAlert = new AlertDialog.Builder(ManageRecordingsActivity.this);
                    upgradeAlert.setTitle(R.string.upgrade_popup_title);
                    upgradeAlert.setCancelable(true);
                    upgradeAlert.setMessage(R.string.upgrade_popup_text3);
                    upgradeAlert.setPositiveButton(R.string.upgrade_popup_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                        }
                    });
                    upgradeAlert.create().show();
                }

            }
        });

        Button renameButton = findViewById(R.id.buttonRename);
        // Renames the current slot, not the row last touched; only the rec_name key changes, so
        // recorded clicks and playback settings stay with the slot.
        renameButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(ManageRecordingsActivity.this);
                alert.setTitle(R.string.rename_popup_title);
                final EditText input = new EditText(ManageRecordingsActivity.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                alert.setView(input);
                alert.setCancelable(true);
                alert.setMessage(R.string.rename_popup_text);

                alert.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String fullName = "";

                        prefs = PreferenceManager.getDefaultSharedPreferences(ManageRecordingsActivity.this);
                        if (input.getText().toString().length() != 0) {

                            prefs = PreferenceManager.getDefaultSharedPreferences(ManageRecordingsActivity.this);

                            keyBuilder.delete(0,keyBuilder.length());
                            keyBuilder.append(appNum);
                            appKey=keyBuilder.toString();


                            keyBuilder.delete(0,keyBuilder.length());
                            keyBuilder.append(currentSlot);
                            slotKey=keyBuilder.toString();

                            // Same key rule as loadRecordings: slot 0 writes "rec_name_<app>",
                            // slot n writes "rec_name-<n>_<app>".
                            if (currentSlot == 0) {
                                fullName="";
                            } else {
                                fullName = "-" + slotKey;
                            }

                            fullName = "rec_name" + fullName + "_" + appKey;

                            prefsEditor = prefs.edit();

                            prefsEditor.putString(fullName, input.getText().toString());
                            prefsEditor.commit();

                            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
                            intent.putExtra("command", "refresh_app_setting");
                            intent.putExtra("app_num", appNum);
                            sendBroadcast(intent);

                            if (debugLogging) Log.d("MotionScroll", "refresh_app_setting command sent");

                            adapter.clear();
                            recordings = loadRecordings(appNum);
                            adapter.addAll(recordings);
                            adapter.notifyDataSetChanged();

                            ((ListView) findViewById(R.id.list)).setSelection(selectedIndex);

                        } else {
                            AlertDialog.Builder errorAlert = new AlertDialog.Builder(ManageRecordingsActivity.this);
                            errorAlert.setTitle(R.string.rename_popup_title);
                            errorAlert.setCancelable(true);
                            errorAlert.setMessage(R.string.name_empty_popup_text);
                            errorAlert.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            errorAlert.create().show();
                        }


                    }
                });

                alert.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alert.create().show();
            }
        });

        // Deletes the current slot after confirmation and moves the current slot to a neighbouring
        // row.
        Button deleteButton = findViewById(R.id.buttonDelete);
        deleteButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least two rows must exist so that a neighbour is left to become current; with
                // one row the last-slot dialog is shown.
                if (recordings.size()>1) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(ManageRecordingsActivity.this);
                    alert.setTitle(R.string.remove_popup_title);
                    alert.setCancelable(true);
                    alert.setMessage(R.string.remove_popup_text);
                    alert.setPositiveButton(R.string.popup_positive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            String slotSuffix = "";
                            Recording recording;

                            prefs = PreferenceManager.getDefaultSharedPreferences(ManageRecordingsActivity.this);

                            keyBuilder.delete(0,keyBuilder.length());
                            keyBuilder.append(appNum);
                            appKey=keyBuilder.toString();


                            keyBuilder.delete(0,keyBuilder.length());
                            keyBuilder.append(currentSlot);
                            slotKey=keyBuilder.toString();


                            if (currentSlot == 0) {
                                slotSuffix="";
                            } else {
                                slotSuffix = "-" + slotKey;
                            }

                            prefsEditor = prefs.edit();

                            // Blanking the name is what removes the slot: loadRecordings skips it
                            // and Add's scan can reuse it. Its playback keys stay until Add
                            // overwrites them.
                            prefsEditor.putString("rec_name" + slotSuffix + "_" + appKey, "");

                            // zero out the clicks_recorded
                            prefsEditor.putInt("clicks_recorded" + slotSuffix + "_" + appKey, 0);

                            // The row after the deleted one becomes current, or the row before it
                            // when the deleted row is last; with rows A, B, C and selectedIndex 2,
                            // B is chosen. This relies on selectedIndex still matching currentSlot
                            // from the last load.
                            if (selectedIndex<recordings.size()-1) {
                                recording = recordings.get(selectedIndex + 1);
                            } else {
                                recording = recordings.get(selectedIndex - 1);
                            }

                            currentSlot = recording.slotIndex;

                            // The chosen row's hasRecorded is stored as the app's has_recorded
                            // flag so it matches the new current slot.
                            prefsEditor.putInt("cur_slot_" + appKey, currentSlot);
                            prefsEditor.putBoolean("has_recorded_" + appKey, recording.hasRecorded);
                            prefsEditor.commit();

                            Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
                            intent.putExtra("command", "refresh_app_setting");
                            intent.putExtra("app_num", appNum);
                            sendBroadcast(intent);

                            if (debugLogging) Log.d("MotionScroll", "refresh_app_setting command sent");

                            // refresh display
                            adapter.clear();
                            recordings = loadRecordings(appNum);
                            adapter.addAll(recordings);
                            adapter.notifyDataSetChanged();


                        }
                    });
                    alert.setNegativeButton(R.string.popup_negative, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    alert.create().show();
                } else {
                    AlertDialog.Builder errorAlert = new AlertDialog.Builder(ManageRecordingsActivity.this);
                    errorAlert.setTitle(R.string.remove_popup_title);
                    errorAlert.setCancelable(true);
                    errorAlert.setMessage(R.string.last_slot_popup_text);
                    errorAlert.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    errorAlert.create().show();
                }
            }
        });

        // Clears the current slot's recording after confirmation: clicks go to 0 and playback
        // values go back to defaults, but the name is kept, so the row reappears with " [empty]".
        Button clearButton = findViewById(R.id.buttonClear);
        clearButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(ManageRecordingsActivity.this);
                alert.setTitle(R.string.clear_popup_title);
                alert.setCancelable(true);
                alert.setMessage(R.string.clear_popup_text);
                alert.setPositiveButton(R.string.popup_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String slotSuffix = "";


                        prefs = PreferenceManager.getDefaultSharedPreferences(ManageRecordingsActivity.this);

                        keyBuilder.delete(0,keyBuilder.length());
                        keyBuilder.append(appNum);
                        appKey=keyBuilder.toString();


                        keyBuilder.delete(0,keyBuilder.length());
                        keyBuilder.append(currentSlot);
                        slotKey=keyBuilder.toString();

                        if (currentSlot == 0) {
                            slotSuffix="";
                        } else {
                            slotSuffix = "-" + slotKey;
                        }

                        prefsEditor = prefs.edit();


                        // zero out the clicks_recorded
                        prefsEditor.putInt("clicks_recorded" + slotSuffix + "_" + appKey, 0);
                        // The has_recorded flag is per app, not per slot, and it is set to false
                        // because the cleared slot is the current one.
                        prefsEditor.putBoolean("has_recorded_" + appKey, false);



                        // Same slot suffix as the clicks key, so slot 0 writes
                        // "playback_len_<app>" and slot 2 writes "playback_len-2_<app>".
                        prefsEditor.putInt("playback_len" + slotSuffix + "_" + appKey, defaultPlaybackLen);
                        prefsEditor.putInt("playback_rate" + slotSuffix + "_" + appKey, defaultPlaybackRate);
                        prefsEditor.putInt("playback_duration" + slotSuffix + "_" + appKey, defaultPlaybackDuration);

                        prefsEditor.commit();

                        Intent intent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
                        intent.putExtra("command","refresh_app_setting");
                        intent.putExtra("app_num",appNum);
                        sendBroadcast(intent);

                        if (debugLogging) Log.d("MotionScroll", "refresh_app_setting command sent");

                        // refresh display
                        adapter.clear();
                        recordings=loadRecordings(appNum);
                        adapter.addAll(recordings);
                        adapter.notifyDataSetChanged();



                    }
                });
                alert.setNegativeButton(R.string.popup_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
            }
        });

        // When the current slot is 0 and slot 0 has no name, it is named "Track1" so the first
        // load shows at least one row.
        if (currentSlot==0) {
            // give slot 0 a default name if it has none
            keyBuilder.delete(0,keyBuilder.length());
            keyBuilder.append(appNum);
            appKey=keyBuilder.toString();

            prefs = PreferenceManager.getDefaultSharedPreferences(this);

            String name = prefs.getString("rec_name_" + appKey, "");
            // Per-app flag; the click count is only reset when it reports that nothing is
            // recorded.
            boolean hasRecorded = prefs.getBoolean("has_recorded_" + appKey, false);
            if (name.equals("")) {
                prefsEditor = prefs.edit();

                prefsEditor.putString("rec_name_" + appKey, "Track1");
                if (!hasRecorded) {
                    prefsEditor.putInt("clicks_recorded_" + appKey, 0);
                }
                // apply updates the in-memory preferences at once and writes to disk later, so the
                // loadRecordings call below already sees "Track1".
                prefsEditor.apply(); // use background commit
                if (debugLogging) Log.d("MotionScroll", "slot 0 initialized ");

            }
        }


        // Empty list handed to the adapter; rows arrive through addAll after each load.
        recordings = new ArrayList<Recording>();

        // The adapter is created before the listeners, which call clear and addAll on it.
        adapter = new RecordingAdapter(this, recordings);

        ListView listView = findViewById(R.id.list);
        listView.setAdapter(adapter);



        // Tapping a row makes its slot current, stores the slot and its hasRecorded flag for the
        // app, broadcasts the refresh, reloads the list, and closes the screen.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                if (debugLogging) Log.d("MotionScroll", "list item clicked: " + i);
                Recording recording=recordings.get(i);
                currentSlot=recording.slotIndex;
                if (debugLogging) Log.d("MotionScroll","cur_slot = "+currentSlot);

                prefs = PreferenceManager.getDefaultSharedPreferences(ManageRecordingsActivity.this);

                keyBuilder.delete(0,keyBuilder.length());
                keyBuilder.append(appNum);
                appKey=keyBuilder.toString();

                prefsEditor = prefs.edit();

                prefsEditor.putInt("cur_slot_" + appKey, currentSlot);
                prefsEditor.putBoolean("has_recorded_" + appKey, recording.hasRecorded);
                prefsEditor.commit();

                Intent intent=new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
                intent.putExtra("command","refresh_app_setting");
                intent.putExtra("app_num",appNum);
                sendBroadcast(intent);

                if (debugLogging) Log.d("MotionScroll", "refresh_app_setting command sent");

                // refresh display
                adapter.clear();
                recordings=loadRecordings(appNum);
                adapter.addAll(recordings);
                adapter.notifyDataSetChanged();

                // Ends the activity right after the choice is saved and broadcast.
                finish();

            }
        });

        // Long press does the same selection as a tap but keeps the screen open, so the highlight
        // moves to the pressed row.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long l) {
                if (debugLogging) Log.d("MotionScroll", "list item clicked: " + i);
                Recording recording=recordings.get(i);
                currentSlot=recording.slotIndex;
                if (debugLogging) Log.d("MotionScroll","cur_slot = "+currentSlot);

                prefs = PreferenceManager.getDefaultSharedPreferences(ManageRecordingsActivity.this);

                keyBuilder.delete(0,keyBuilder.length());
                keyBuilder.append(appNum);
                appKey=keyBuilder.toString();

                prefsEditor = prefs.edit();

                prefsEditor.putInt("cur_slot_" + appKey, currentSlot);
                prefsEditor.putBoolean("has_recorded_" + appKey, recording.hasRecorded);
                prefsEditor.commit();

                Intent intent=new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
                intent.putExtra("command","refresh_app_setting");
                intent.putExtra("app_num",appNum);
                sendBroadcast(intent);

                if (debugLogging) Log.d("MotionScroll", "refresh_app_setting command sent");

                // refresh display
                adapter.clear();
                recordings=loadRecordings(appNum);
                adapter.addAll(recordings);
                adapter.notifyDataSetChanged();


                // Returning true consumes the long press, so the tap handler is not also run and
                // the activity stays open.
                return true;
            }
        });

        // initial load
        recordings = loadRecordings(appNum);
        // First fill of the adapter; loadRecordings has set selectedIndex to the current slot's
        // row so the list can scroll to it.
        adapter.addAll(recordings);
        adapter.notifyDataSetChanged();

        // Scrolls so the current slot's row is at the top of the visible list.
        listView.setSelection(selectedIndex);




    }

    /**
     * One row of the list: display name (with " [empty]" when no clicks are recorded), slot index,
     * whether clicks are recorded, and whether it is the current slot.
     */
    class Recording {
        private String name = "";
        private boolean isCurrent = false;
        private boolean hasRecorded;
        private int slotIndex;

        private Recording() {}
    }

    /**
     * Draws each Recording as a row with a label and a radio button, reusing row views through a
     * ViewHolder stored in the view's tag.
     */
    private static final class RecordingAdapter extends ArrayAdapter<Recording> {

        private final Context context;

        /**
         * The list passed to the constructor; getView reads rows from it by position.
         */
        private ArrayList<Recording> items;

        public RecordingAdapter(Context ctx, ArrayList<Recording> rows) {
            super(ctx, R.layout.recording_rowlayout, rows);
            this.context=ctx;
            this.items=rows;

        }

        /**
         * Every row accepts taps and long presses.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Fills a row view for position: the current row gets a bold label, a fixed tint
         * background and a checked radio button; other rows get plain text, a transparent
         * background and an unchecked button.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new view is inflated and its holder attached only when no recycled view is
            // offered, so the tag lookup below always finds a holder.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.recording_rowlayout, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.label = convertView.findViewById(R.id.label);
                viewHolder.radioButton = convertView.findViewById(R.id.radiobutton);
                convertView.setTag(viewHolder);
            }

            // Both branches below set the background, which matters because a recycled view may
            // still carry the tint from a previous current row.
            final ViewHolder holder = (ViewHolder) convertView.getTag();

            if (items.get(position).isCurrent) {
                holder.label.setText(Html.fromHtml("<b>" + items.get(position).name + "</b>", Html.FROM_HTML_MODE_LEGACY));
                convertView.setBackgroundColor(Color.parseColor("#332c97cc"));
            } else {
                holder.label.setText(items.get(position).name);
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            holder.radioButton.setChecked(items.get(position).isCurrent);

            return convertView;
        }

        /**
         * Caches the label and radio button of a row so getView does not search the view tree on
         * every bind.
         */
        public static class ViewHolder {
            public TextView label;
            public RadioButton radioButton;
        }


    }


    /**
     * The activity finishes whenever it loses the foreground, so returning to it always starts a
     * fresh instance that reloads from preferences.
     */
    @Override
    protected void onPause() {
        finish();
        super.onPause();
    }

}
