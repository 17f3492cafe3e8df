/*
 * Loads the instructions layout and sets the action bar title, with no state and no listeners.
 */
package com.pelrovik.repeatclick;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the usage instructions.
 */
public class InstructionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_instructions);
        
        getActionBar().setTitle("Instructions");
    }
}
