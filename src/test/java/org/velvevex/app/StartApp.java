/*
 * Resolves the package's launcher intent through Robolectric's package manager, builds and sets up
 * that activity class, then drains the main looper. It prints the activity name and the API base,
 * then walks the window's decor view depth-first, printing each EditText as [hint: text] and each
 * non-empty TextView as its text.
 */
package org.velvevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start command: opens the manifest's launcher activity and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs work already posted to the main thread, so views filled after setup appear in the
        // printout.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(screen.getClass().getSimpleName() + " against " + BuildConfig.API_BASE);
        print(screen.getWindow().getDecorView());
    }

    private static void print(View v) {
        // A view that is not VISIBLE skips its whole subtree, because its children are never
        // visited.
        if (v.getVisibility() != View.VISIBLE) return;
        // EditText is tested first because it is also a TextView; a TextView with empty text
        // prints nothing.
        if (v instanceof EditText) System.out.println("[" + ((EditText) v).getHint() + ": " + ((EditText) v).getText() + "]");
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
