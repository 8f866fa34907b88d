/*
 * Lets an activity draw behind the system bars and pads its content view by the bar and keyboard
 * insets so its views stay reachable.
 */
package org.velvevex.app;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public final class EdgeToEdge {
    private EdgeToEdge() {}

    // The bottom padding follows whichever is taller, the system bars or the keyboard.
    private static WindowInsetsCompat applyWindowInsets(View content, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        content.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
        return insets;
    }

    public static void apply(Activity activity) {
        // Turning off decor fitting lets content draw under the bars; the inset listener then
        // restores the padding needed.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        View content = activity.findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(content, EdgeToEdge::applyWindowInsets);
    }
}
