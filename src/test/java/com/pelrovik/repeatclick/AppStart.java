/*
 * Launches the app's home activity the way the system would, by asking the package manager for the
 * package's launch intent and starting the class that intent names. It then lays the window out at
 * a fixed size and prints every non-empty text that is visible on the screen. The texts come out
 * depth first, in the same order as the view tree.
 */
package com.pelrovik.repeatclick;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: launches the app as Android does, from the manifest's MAIN/LAUNCHER entry,
 * and prints the texts that its screen shows. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent names its class only as a string, so it is loaded by name and narrowed
        // to Activity. If the manifest's launcher entry points at a class that is not an Activity,
        // asSubclass throws here.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Without a measure and a layout pass, views have no size. Fixed 1080 by 4000 pixels with
        // EXACTLY means everything gets laid out at the same size on every run.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 4000);
        print(screen);
    }

    private static void print(View view) {
        // A hidden view is skipped together with all of its children, so text inside a GONE or
        // INVISIBLE container is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
