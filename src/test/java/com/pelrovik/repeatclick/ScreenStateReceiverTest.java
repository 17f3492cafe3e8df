/*
 * Sends four system screen broadcasts in a row and checks which commands reach the click service:
 * screen off gives "deactivate", user present gives "activate", and a configuration change gives
 * "configuration_changed". Screen on sends no command.
 */
package com.pelrovik.repeatclick;

import static com.pelrovik.repeatclick.AppTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenStateReceiverTest {
    @Test
    public void screenEventsBecomeServiceCommands() {
        for (String action : new String[] {Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT,
                Intent.ACTION_CONFIGURATION_CHANGED, Intent.ACTION_SCREEN_ON}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
            // Idling after each broadcast delivers it before the next one, which keeps the
            // commands in the order they were sent.
            idle();
        }
        assertEquals(Arrays.asList("deactivate", "activate", "configuration_changed"), commands());
    }
}
