/*
 * Lets the user edit one app's click settings, either the normal repeat values (len, interval,
 * duration) or the record-mode playback values (playback length, rate, pause), in three shared
 * edit boxes. The starting values come from intent extras, and the labels switch as recordMode
 * flips. Save parses the boxes into whichever set recordMode selects. It then checks the
 * free-version limits unless the "paid" preference is set, clamps the timing values and commits
 * them to default SharedPreferences under keys suffixed with the app number. Finally it broadcasts
 * "refresh_app_setting" and finishes. When the "popup" extra is true, a dialog first offers to
 * clear the app's recorded flag.
 */
package com.pelrovik.repeatclick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class ContextMenuActivity extends Activity {
    /**
     * App number from the intent, appended to every preference key written here and sent back in
     * the refresh broadcast.
     */
    private int appNum;
    
    /**
     * Slot number, used only to build the suffix of the playback preference keys; 0 gives no
     * suffix.
     */
    private int currentSlot;
    
    /**
     * interval, len and duration are the normal-mode values, shown and parsed only while
     * recordMode is false.
     */
    private int interval;
    
    private int len;
    
    private int duration;
    
    private boolean bright;
    
    /**
     * Selects which value set the three boxes show and save parses into; the record-mode checkbox
     * and its label both flip it.
     */
    private boolean recordMode;
    
    /**
     * playbackLen, playbackRate and playbackDuration are the record-mode values, shown and parsed
     * only while recordMode is true.
     */
    private int playbackLen;
    
    private int playbackRate;
    
    private int playbackDuration;
    
    /**
     * Scratch string holding the last number formatted through numberBuffer.
     */
    private String numberText;

    private final boolean defaultFlag = false;
    private EditText intervalInput;
    
    private EditText lenInput;
    
    private EditText durationInput;
    
    private TextView lenLabel;
    
    private TextView lenHint;
    
    private TextView intervalHint;
    
    private TextView intervalLabel;
    
    private TextView durationLabel;
    
    private TextView durationHint;

    private final int minDuration = 5;
    
    private final int minStep = 5;
    
    private final int maxLen = 250;
    
    private final int maxPlaybackLen = 10;
    
    private final int minPlaybackDuration = 100;

    /**
     * Loaded from the "paid" preference in onCreate; while false, save enforces the length limits
     * and may reset the inactive length.
     */
    private boolean paid = false;

    /**
     * Set from the "popup" intent extra; when true, onCreate shows the clear-recording dialog over
     * the form.
     */
    private boolean popup = false;

    /**
     * Reused buffer for turning ints into strings; every use clears it first so earlier digits
     * never leak into the next value.
     */
    private StringBuilder numberBuffer = new StringBuilder(15);
    
    /**
     * Copies the value set picked by recordMode into the three edit boxes, then swaps the label
     * texts and shows each hint only in its own mode. Calling it again after recordMode flips
     * discards any unsaved typing in the boxes.
     */
    private void updateLabels() {
        numberBuffer.delete(0, numberBuffer.length());
        
        if (!recordMode) {
            numberBuffer.append(len);
        } else {
            numberBuffer.append(playbackLen);
        }
        numberText = numberBuffer.toString();
        
        // The length box is set through runOnUiThread while the other two are set directly;
        // numberText is only read when the Runnable runs.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                lenInput.setText(numberText);
            }
        });

        numberBuffer.delete(0, numberBuffer.length());
        
        if (!recordMode) {
            numberBuffer.append(interval);
        } else {
            numberBuffer.append(playbackRate);
        }
        
        numberText = numberBuffer.toString();
        intervalInput.setText(numberText);

        numberBuffer.delete(0, numberBuffer.length());
        
        if (!recordMode) {
            numberBuffer.append(duration);
        } else {
            numberBuffer.append(playbackDuration);
        }
        
        numberText = numberBuffer.toString();
        durationInput.setText(numberText);
        
        if (!recordMode) {
            lenLabel.setText(R.string.context_len);
        } else {
            lenLabel.setText(R.string.context_playback_len);
        }

        // The length and interval hints appear only in normal mode, and the duration hint appears
        // only in record mode.
        if (!recordMode) {
            lenHint.setVisibility(View.VISIBLE);
            lenHint.setText(R.string.context_len2);
        } else {
            lenHint.setVisibility(View.GONE);
        }

        if (!recordMode) {
            intervalLabel.setText(R.string.context_interval);
        } else {
            intervalLabel.setText(R.string.context_playback_rate);
        }

        if (!recordMode) {
            intervalHint.setText(R.string.context_interval2);
            intervalHint.setVisibility(View.VISIBLE);
        } else {
            intervalHint.setVisibility(View.GONE);
        }

        if (!recordMode) {
            durationLabel.setText(R.string.context_duration);
        } else {
            durationLabel.setText(R.string.context_playback_pause);
        }
        
        if (!recordMode) {
            durationHint.setVisibility(View.GONE);
        } else {
            durationHint.setText(R.string.context_playback_pause2);
            durationHint.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Converts density-independent pixels to pixels with the display density, truncating toward
     * zero; for example 12 dp at density 2.0 gives 24.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_context_menu);

        getActionBar().hide();
        
        Intent i = getIntent();
        
        // Any missing extra falls back to 0 or false, so a bare launch edits app 0, slot 0 with
        // all values zero.
        if (i != null) {
            appNum = i.getIntExtra("app_num", 0);
            currentSlot = i.getIntExtra("cur_slot", 0);
            interval = i.getIntExtra("interval", 0);
            len = i.getIntExtra("len", 0);
            duration = i.getIntExtra("duration", 0);
            bright = i.getBooleanExtra("bright", false);
            recordMode = i.getBooleanExtra("record_mode", false);
            playbackLen = i.getIntExtra("playback_len", 0);
            playbackRate = i.getIntExtra("playback_rate", 0);
            playbackDuration = i.getIntExtra("playback_duration", 0);
            
            popup = i.getBooleanExtra("popup", false);
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);  
        paid = pref.getBoolean("paid", false);
        
        lenInput = findViewById(R.id.editText);
        lenInput.setSelectAllOnFocus(true);
        
        intervalInput = findViewById(R.id.editText2);
        intervalInput.setSelectAllOnFocus(true);
        
        durationInput = findViewById(R.id.editText3);
        durationInput.setSelectAllOnFocus(true);
        
        lenLabel = findViewById(R.id.textView);
        lenHint = findViewById(R.id.textView1a);
        intervalHint = findViewById(R.id.textView2a);
        intervalLabel = findViewById(R.id.textView2);
        durationLabel = findViewById(R.id.textView3);
        durationHint = findViewById(R.id.textView3a);
        
        // Must run after every box and label above is looked up, because it writes into all of
        // them.
        updateLabels();
        
        CheckBox cb = findViewById(R.id.checkBox1);
        cb.setChecked(bright);
        
        cb = findViewById(R.id.checkBox2);
        // A click has already toggled the checkbox, so flipping recordMode here keeps the field
        // and the box in step before relabelling.
        cb.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                recordMode = !recordMode;
                updateLabels();
            }
        });
        // setChecked does not fire the click listener, so this sets the initial state without
        // flipping recordMode again.
        cb.setChecked(recordMode);
        
        Button b = findViewById(R.id.buttonSave);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EditText inputBox = findViewById(R.id.editText);
                EditText inputBox2 = findViewById(R.id.editText2);
                EditText inputBox3 = findViewById(R.id.editText3);

                // Each box is parsed into the set chosen by recordMode; an empty box or text
                // Integer.valueOf rejects, including numbers beyond int range, leaves the previous
                // value.
                String value = inputBox.getText().toString();
                
                if (value.length() != 0) {
                    try {
                        if (!recordMode) {
                            len = Integer.valueOf(value);
                        } else {
                            playbackLen = Integer.valueOf(value);
                        }
                    } catch (NumberFormatException e) {
                        // Ignore...
                    }
                }
                
                value = inputBox2.getText().toString();
                
                if (value.length() != 0) {
                    try {
                        if (!recordMode) {
                            interval = Integer.valueOf(value);
                        } else {
                            playbackRate = Integer.valueOf(value);
                        }
                    } catch (NumberFormatException e) {
                        // Ignore...
                    }
                }

                value = inputBox3.getText().toString();
                
                if (value.length() != 0) {
                    try {
                        if (!recordMode) {
                            duration = Integer.valueOf(value);
                        } else {
                            playbackDuration = Integer.valueOf(value);
                        }
                    } catch (NumberFormatException e) {
                        // Ignore...
                    }
                }
                
                CheckBox cb = findViewById(R.id.checkBox1);
                
                bright = cb.isChecked();
                
                cb = findViewById(R.id.checkBox2);
                
                // Re-reads both checkboxes so the saved flags match what is on screen.
                recordMode = cb.isChecked();
                
                // Without paid, a normal-mode length outside 1..250 or a record-mode playback
                // length outside 1..10 shows the upgrade dialog. In that case nothing is saved and
                // the activity stays open for correction.
                if (!paid && !recordMode && (len < 1 || len > 250)) {
                    AlertDialog.Builder b = new AlertDialog.Builder(ContextMenuActivity.this);
                    b.setTitle(R.string.upgrade_popup_title);
                    b.setCancelable(true);
                    b.setMessage(R.string.upgrade_popup_text);
                    b.setPositiveButton(R.string.upgrade_popup_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                    AlertDialog alert = b.create();
                    alert.show();
                } else if (!paid && recordMode && (playbackLen < 1 || playbackLen > 10)) {
                    AlertDialog.Builder b = new AlertDialog.Builder(ContextMenuActivity.this);
                    b.setTitle(R.string.upgrade_popup_title);
                    b.setCancelable(true);
                    b.setMessage(R.string.upgrade_popup_text2);
                    b.setPositiveButton(R.string.upgrade_popup_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                    AlertDialog alert = b.create();
                    alert.show();
                } else {
                    // Without paid, the inactive length is reset if it lies outside its free
                    // range. For example, saving in record mode with len 0 stores len 250, and
                    // saving in normal mode with playbackLen 15 stores 1.
                    if (!paid) {
                        if (recordMode && (len < 1 || len > 250)) {
                            len = 250;
                        }

                        if (!recordMode && (playbackLen < 1 || playbackLen > 10)) {
                            playbackLen = 1;
                        }
                    }

                    // Order matters: duration is capped at 60000, then at interval minus 5, then
                    // raised to at least 5. After that, interval is raised to at least 10. For
                    // example, interval 8 and duration 20 become duration 3, then 5, and interval
                    // 10.
                    if (duration > 60000) {
                        duration = 60000;
                    }
                    
                    if (duration > interval - minStep) {
                        duration = interval - minStep;
                    }
                    
                    if (duration < minDuration) {
                        duration = minDuration;
                    }
                    
                    if (interval < minDuration + minStep) {
                        interval = minDuration + minStep;
                    }

                    // The playback rate is raised to at least 50. A playback pause of 0 is kept,
                    // while any positive pause below 100 is raised to 100, so 30 becomes 100.
                    if (playbackRate < 50) {
                        playbackRate = 50;
                    }
                    
                    if (playbackDuration > 0 && playbackDuration < minPlaybackDuration) {
                        playbackDuration = minPlaybackDuration;
                    }
                    
                    numberBuffer.delete(0, numberBuffer.length());
                    numberBuffer.append(appNum);
                    String appStr = numberBuffer.toString();
                    numberBuffer.delete(0, numberBuffer.length());
                    numberBuffer.append(currentSlot);
                    String currentSlotStr = numberBuffer.toString();
                    // Playback keys carry the slot, as in "playback_len-2_3" for app 3 slot 2, or
                    // "playback_len_3" for slot 0. The other keys depend on the app number alone.
                    String slotSuffix = currentSlot == 0 ? "" : "-" + currentSlotStr;
                    
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ContextMenuActivity.this);  
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("interval_" + appStr, interval);
                    editor.putInt("len_" + appStr, len);
                    editor.putInt("duration_" + appStr, duration);
                    editor.putBoolean("bright_" + appStr, bright);
                    editor.putBoolean("record_mode_" + appStr, recordMode);
                    editor.putInt("playback_len" + slotSuffix + "_" + appStr, playbackLen);
                    editor.putInt("playback_rate" + slotSuffix + "_" + appStr, playbackRate);
                    editor.putInt("playback_duration" + slotSuffix + "_" + appStr, playbackDuration);
                    // commit writes synchronously, so the values are stored before the broadcast
                    // below asks the listener to reload them.
                    editor.commit();
                    
                    // Asks the receiver of this action to reload the settings for appNum.
                    Intent i = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
                    i.putExtra("command", "refresh_app_setting");
                    i.putExtra("app_num", appNum);
                    ContextMenuActivity.this.sendBroadcast(i);
                    
                    finish();
                }
            }
        });

        Button cancelButton = findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        // Tapping the text beside the first checkbox toggles that checkbox; its state is only read
        // on save.
        TextView tv = findViewById(R.id.textView4);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = findViewById(R.id.checkBox1);
                cb.setChecked(!cb.isChecked());
            }
        });
        
        final TextView tv2 = findViewById(R.id.textView5);
        
        // Tapping the record-mode label toggles the checkbox and recordMode together, because
        // setChecked alone would not run the checkbox's click listener.
        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = findViewById(R.id.checkBox2);
                cb.setChecked(!cb.isChecked());
                recordMode = !recordMode;
                updateLabels();
            }
        });

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        
        DisplayMetrics dm = new DisplayMetrics();

        wm.getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;
      
        // Wider than tall: both buttons get a height of width/14 (137 px for a width of 1920). The
        // record-mode row is re-anchored below the Cancel button.
        if (height < width) {
            ViewGroup.LayoutParams lp = b.getLayoutParams();
            lp.height = width / 14;
            b.setLayoutParams(lp);

            lp = findViewById(R.id.buttonCancel).getLayoutParams();
            lp.height = width / 14;
            findViewById(R.id.buttonCancel).setLayoutParams(lp);

            ConstraintLayout cl = findViewById(R.id.layout);
            
            ConstraintSet c = new ConstraintSet();
            c.clone(cl);
            c.connect(R.id.textView5, ConstraintSet.TOP, R.id.buttonCancel, ConstraintSet.BOTTOM, 0);
            c.connect(R.id.checkBox2, ConstraintSet.TOP, R.id.buttonCancel, ConstraintSet.BOTTOM, 0);
            c.applyTo(cl);

            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tv2.getLayoutParams();
            p.setMargins(0, dpToPx(12), 0, 0);
            tv2.requestLayout();
            
            // Here cb still refers to checkBox2 from the reassignment above, so this sets the
            // record-mode checkbox's top margin.
            p = (ViewGroup.MarginLayoutParams) cb.getLayoutParams();
            p.setMargins(0, dpToPx(6), 0, 0);
            tv2.requestLayout();
        } else {
            // Taller than wide: both buttons get a height of width/6, for example 180 px for a
            // width of 1080.
            ViewGroup.LayoutParams lp = b.getLayoutParams();
            lp.height = width / 6;
            b.setLayoutParams(lp);
            
            lp = findViewById(R.id.buttonCancel).getLayoutParams();
            lp.height = width / 6;
            findViewById(R.id.buttonCancel).setLayoutParams(lp);
        }
        
        if (popup) {
            AlertDialog.Builder b2 = new AlertDialog.Builder(ContextMenuActivity.this);
            b2.setTitle(R.string.delete_popup_title);
            // Not cancelable, so the user must pick one of the two buttons; each of them closes
            // the activity.
            b2.setCancelable(false);
            b2.setMessage(R.string.delete_popup_text);
            b2.setPositiveButton(R.string.delete_popup_positive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Marks the app as having no recording, commits the change, tells the
                        // listener to refresh and closes without showing the edit form.
                        numberBuffer.delete(0, numberBuffer.length());
                        numberBuffer.append(appNum);
                        String appStr = numberBuffer.toString();

                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ContextMenuActivity.this);  
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("has_recorded_" + appStr, false);
                        editor.commit();

                        Intent i = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
                        i.putExtra("command", "refresh_app_setting");
                        i.putExtra("app_num", appNum);
                        ContextMenuActivity.this.sendBroadcast(i);

                        finish();
                    }
                });
            b2.setNegativeButton(R.string.delete_popup_negative,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
            AlertDialog alert = b2.create();
            alert.show();
        }
    }
    
    /**
     * The activity finishes whenever it loses the foreground, so anything not yet saved is
     * dropped.
     */
    @Override
    protected void onPause() {
        finish();
        super.onPause();
    }
}
