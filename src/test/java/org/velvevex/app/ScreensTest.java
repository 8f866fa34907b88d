/*
 * Inflates every layout in the app's theme and checks that each listed view id has the expected
 * type. Text must contrast at least 3:1 with the nearest background, and drawables must be opaque
 * and unlike the window. Paired control states and icons must differ enough to tell apart. Colours
 * come from color(), which reads one representative colour per drawable.
 */
package org.velvevex.app;

import static org.junit.Assert.*;
import static org.velvevex.app.R.drawable.*;
import static org.velvevex.app.R.id.*;
import static org.velvevex.app.R.layout.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.*;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.SurfaceViewRenderer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    static {
    }

    /**
     * Each row is a layout id followed by groups: a class, then the ids that must be instances of
     * it until the next class. So about's version, server and policy must be TextViews.
     */
    private static final Object[][] SCREENS = {
        {activity_about, TextView.class, version, server, policy, View.class, back, github, instagram, email},
        {activity_call, TextView.class, title, status, SurfaceViewRenderer.class, local, remote, MaterialButton.class, acceptBtn,
            ImageButton.class, muteBtn, cameraBtn, speakerBtn, flipBtn, View.class, incomingRow, controls, endBtn, declineBtn},
        {activity_chat, TextView.class, headerTitle, RecyclerView.class, messages, EditText.class, input, Button.class, send,
            MaterialButton.class, chatTimer, nextTimer, View.class, back, keysBtn, callBtn},
        {activity_home, EditText.class, search, TextView.class, empty, headerSubtitle, RecyclerView.class, list,
            View.class, settingsBtn, aboutBtn, keysBtn, lockBtn, signOutBtn},
        {activity_keys, TextView.class, title, fpr, armored, View.class, exportBtn, wipeBtn, back, copyBtn},
        {activity_login, EditText.class, username, password, Button.class, actionButton, TextView.class, toggleMode},
        {activity_settings, TextView.class, username, avatar, ringtoneLabel, blockedEmpty, MaterialSwitch.class, autoLock,
            relaySwitch, vibrateSwitch, LinearLayout.class, blockedList, View.class, ringtoneBtn, testRingtoneBtn,
            testVibrateBtn, batteryBtn, apkpureBtn, keysBtn, aboutBtn, back},
        {activity_setup_keys, EditText.class, keyName, passphrase, confirm, Button.class, createKey, importKey},
        {item_message, TextView.class, body, meta},
        {item_user, TextView.class, name, meta, status},
    };
    /**
     * AboutActivity supplies the themed context used to inflate layouts and load drawables.
     */
    private Activity host;

    @Test public void screens() throws Exception {
        host = Robolectric.buildActivity(AboutActivity.class).setup().get();
        int bg = color(host.getWindow().getDecorView().getBackground(), 0);
        for (Object[] s : SCREENS) {
            // A FrameLayout parent supplies layout params without attaching the view.
            View root = host.getLayoutInflater().inflate((Integer) s[0], new FrameLayout(host), false);
            Class<?> type = null;
            for (Object o : s) {
                // type is still null at s[0], so the layout id itself is never looked up as a
                // view.
                if (o instanceof Class) type = (Class<?>) o;
                else if (type != null) assertTrue(s[0] + "/" + o, type.isInstance(root.findViewById((Integer) o)));
            }
            readable(root, bg);
            // Message bodies are checked again over each bubble background.
            if (s[0].equals(item_message)) {
                for (int b : new int[] {bg_bubble_mine, bg_bubble_theirs}) {
                    root.findViewById(body).setBackgroundResource(b);
                    readable(root, bg);
                }
            }
        }
        for (Field f : R.drawable.class.getFields()) {
            Drawable d = host.getDrawable(f.getInt(null));
            int c = color(d, 0);
            String n = f.getName();
            // Except for launcher icons, each drawable must read as opaque and differ from bg; a
            // type that color() cannot read gives 0, whose alpha fails this.
            assertTrue(n, n.contains("launcher") || Color.alpha(c) == 255 && c != bg && (n.startsWith("bg") || d.getIntrinsicWidth() > 0));
        }
        Drawable ctrl = host.getDrawable(bg_ctrl);
        int off = color(ctrl, 0);
        // The selected state gives the control's on colour.
        ctrl.setState(new int[] {android.R.attr.state_selected});
        int on = color(ctrl, 0);
        int[][] apart = {{off, on}, {c(ic_mic), c(ic_mic_off)}, {c(ic_videocam), c(ic_videocam_off)},
            {c(bg_bubble_mine), c(bg_bubble_theirs)}, {c(bg_end), c(bg_pill_primary)}};
        for (int[] p : apart) {
            // Summed absolute channel differences must reach 96: 0x202020 against 0x505050 gives
            // 48 times 3, which is 144 and passes.
            assertTrue(Math.abs(Color.red(p[0]) - Color.red(p[1])) + Math.abs(Color.green(p[0]) - Color.green(p[1]))
                    + Math.abs(Color.blue(p[0]) - Color.blue(p[1])) >= 96);
        }
        int[][] onCtrl = {{c(ic_mic), off}, {c(ic_mic_off), on}, {c(ic_videocam), off}, {c(ic_videocam_off), on},
            {c(ic_volume_up), off}, {c(ic_volume_up), on}, {c(ic_flip_camera), off}};
        // Each icon must reach 3:1 contrast on the control colour it sits on.
        for (int[] p : onCtrl) assertTrue(ColorUtils.calculateContrast(p[0], p[1]) >= 3);
    }

    private int c(int id) {
        return color(host.getDrawable(id), 0);
    }

    /**
     * State lists resolve to their current drawable, and colour and gradient drawables give their
     * fill for the current state. Bitmaps give their centre pixel, null gives under, and other
     * types give 0.
     */
    private static int color(Drawable d, int under) {
        if (d == null) return under;
        if (d instanceof StateListDrawable) return color(d.getCurrent(), under);
        if (d instanceof ColorDrawable) return ((ColorDrawable) d).getColor();
        if (d instanceof GradientDrawable) return ((GradientDrawable) d).getColor().getColorForState(d.getState(), 0);
        if (!(d instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static void readable(View v, int under) {
        // A view without its own background inherits under; a colour of 0 skips the text check and
        // is passed down to the children.
        int c = color(v.getBackground(), under);
        if (c != 0 && v instanceof TextView) {
            assertTrue(v.toString(), ColorUtils.calculateContrast(((TextView) v).getCurrentTextColor(), c) >= 3);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) readable(((ViewGroup) v).getChildAt(i), c);
    }
}
