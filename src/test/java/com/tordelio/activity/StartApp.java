/*
 * Finds the launcher activity through the package manager, binds both services as the other tests
 * do, builds that activity and prints its visible view tree; it asserts nothing.
 */
package com.tordelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Starts the app as Android would, its manifest's launcher activity, and prints what the screen shows. */
public class StartApp extends AppHarness {

    @Test
    public void start() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        registerServices();
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        print(Robolectric.buildActivity(type, launcher).setup().get().getWindow().getDecorView());
    }

    static void print(View view) {
        // Only leaf views are printed: TextViews with their text, others by class name.
        if (!(view instanceof ViewGroup)) {
            System.out.println(view.getClass().getSimpleName() + (view instanceof TextView ? ": " + ((TextView) view).getText() : ""));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            // Hidden and gone children are skipped together with their whole subtree.
            if (child.getVisibility() == View.VISIBLE) {
                print(child);
            }
        }
    }
}
