/*
 * Turns system screen-off, user-present and configuration-changed broadcasts into broadcasts on
 * the ACC_LISTENER_SERVICE action, each with a "command" extra of deactivate, activate or
 * configuration_changed; other actions send nothing.
 */
package com.pelrovik.repeatclick;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenStateReceiver extends BroadcastReceiver {
	private boolean screenOff;
	  @Override
	   public void onReceive(Context context, Intent intent) {
		  
		  if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) { 
		      screenOff = true;
		      
		      // signal the listener service to deactivate
		      Intent cmdIntent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
	          cmdIntent.putExtra("command","deactivate");
	          context.sendBroadcast(cmdIntent);
	      } else 
		  if (intent.getAction().equals("android.intent.action.USER_PRESENT")) {
		      // Activation waits for USER_PRESENT, which comes once the keyguard is dismissed,
		      // rather than for screen-on, so it stays off while the lock screen shows.
		      screenOff = false;
		      
		      // signal the listener service to activate
		      Intent cmdIntent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
	          cmdIntent.putExtra("command","activate");
	          context.sendBroadcast(cmdIntent);
		      
		 } else 
		  if (intent.getAction().equals("android.intent.action.CONFIGURATION_CHANGED")) {
		      // signal the listener service that the configuration has changed
		      Intent cmdIntent = new Intent("com.pelrovik.repeatclick.ACC_LISTENER_SERVICE");
	          // Receivers of this action can tell the three commands apart only by this extra's
	          // string.
	          cmdIntent.putExtra("command","configuration_changed");
	          context.sendBroadcast(cmdIntent);
		    }
	   }
}
