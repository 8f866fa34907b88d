/*
 * Drives SettingsActivity and AboutActivity through clicks and checks what they store, show and
 * start. Moving the app to the background must lock the session only when no call is active and
 * auto-lock is on. External links are clicked twice: once with an activity to resolve them and
 * once without, when a toast must appear instead. Session and CallActivity.active are static, so
 * each test resets them.
 */
package org.velvevex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.CompoundButton;
import android.widget.TextView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.InitializationProvider;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The relay URL, which Env also stores as the sigil.api property, so About shows it as the
     * server.
     */
    private static final String API = Env.RELAY.url();

    @After public void reset() {
        Session.lock();
        CallActivity.active = false;
    }

    @Test public void settings() throws Exception {
        String me = Env.name("set");
        // Signed in without keys; the avatar shows the upper-cased first letter of the name, so
        // "set7" gives "S".
        Session.saveLogin(Env.ctx(), Api.register(me, "password1").getString("token"), me);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("@" + me, text(a, R.id.username));
        assertEquals("S", text(a, R.id.avatar));
        assertEquals("Default", text(a, R.id.ringtoneLabel));
        // Auto-lock and relay-only start on, and one click turns each off in Settings.
        for (int id : new int[] {R.id.autoLock, R.id.relaySwitch}) {
            assertTrue(((CompoundButton) a.findViewById(id)).isChecked());
            a.findViewById(id).performClick();
        }
        assertFalse(Settings.autoLock(a) || Settings.relayOnly(a));

        Uri tone = Uri.parse("file:///sdcard/Ringtones/Chime.ogg");
        // ShadowMediaPlayer can only prepare sources it has media info for, here 5000 ms long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, tone), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowActivity sa = shadowOf(a);
        a.findViewById(R.id.ringtoneBtn).performClick();
        Intent pick = sa.getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        // The picked tone is stored. The second pick is cancelled and leaves it unchanged, and the
        // label shows the URI's last segment.
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        a.findViewById(R.id.ringtoneBtn).performClick();
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(tone.toString(), Settings.ringtone(a));
        assertEquals("Chime.ogg", text(a, R.id.ringtoneLabel));

        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // The single calls_ channel follows the tone and vibrate settings, and switching vibrate
        // off updates both.
        assertTrue(calls(nm).shouldVibrate());
        assertEquals(tone, calls(nm).getSound());
        assertTrue(((CompoundButton) a.findViewById(R.id.vibrateSwitch)).isChecked());
        a.findViewById(R.id.vibrateSwitch).performClick();
        assertFalse(Settings.vibrate(a) || calls(nm).shouldVibrate());

        ShadowMediaPlayer[] p = new ShadowMediaPlayer[1];
        // Captures the shadow of the player the test button creates.
        ShadowMediaPlayer.setCreateListener((m, s) -> p[0] = s);
        a.findViewById(R.id.testRingtoneBtn).performClick();
        assertEquals(DataSource.toDataSource(a, tone), p[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, p[0].getState());
        // The preview stops at 3000 ms of main-looper time: still started at 2990, released at
        // 3000.
        Env.later(2990);
        assertEquals(ShadowMediaPlayer.State.STARTED, p[0].getState());
        Env.later(10);
        assertEquals(ShadowMediaPlayer.State.END, p[0].getState());

        a.findViewById(R.id.testVibrateBtn).performClick();
        // A single 1500 ms vibration, where repeat -1 means no repeat.
        assertEquals(-1, shadowOf(a.getSystemService(Vibrator.class)).getRepeat());
        assertEquals(1500, shadowOf(a.getSystemService(Vibrator.class)).getMilliseconds());

        // With no app to take these intents, the user gets the toast text instead.
        opens(a, R.id.batteryBtn, android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                "package:org.velvevex.app", "Open Settings > Battery and set Sigil to unrestricted");
        opens(a, R.id.apkpureBtn, Intent.ACTION_VIEW, SettingsActivity.APKPURE_URL, SettingsActivity.APKPURE_URL);
        a.findViewById(R.id.keysBtn).performClick();
        assertEquals(KeysActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.aboutBtn).performClick();
        assertEquals(AboutActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test public void autoLock() throws Exception {
        // Earlier tests' SigilApps left observers on the process-wide owner; a process has one app.
        LifecycleRegistry reg = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        Field f = LifecycleRegistry.class.getDeclaredField("mObserverMap");
        f.setAccessible(true);
        List<LifecycleObserver> old = new ArrayList<>();
        for (Map.Entry<LifecycleObserver, ?> e : (Iterable<Map.Entry<LifecycleObserver, ?>>) f.get(reg)) old.add(e.getKey());
        // The private observer map iterates in insertion order, so every observer but the last,
        // newest one is removed.
        old.subList(0, old.size() - 1).forEach(reg::removeObserver);
        // Runs the androidx startup initialisers so the process lifecycle follows this activity's
        // events.
        Robolectric.setupContentProvider(InitializationProvider.class);
        ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class).setup();
        Pgp.Identity id = Env.key(0);
        Session.setIdentity(id);
        // An active call blocks locking, and so does auto-lock turned off; only with both clear
        // does backgrounding clear the identity.
        CallActivity.active = true;
        background(c);
        assertSame(id, Session.identity());
        CallActivity.active = false;
        Settings.setAutoLock(Env.ctx(), false);
        background(c);
        assertSame(id, Session.identity());
        Settings.setAutoLock(Env.ctx(), true);
        background(c);
        assertNull(Session.identity());
    }

    @Test public void about() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 2.0.1 (build 14)", text(a, R.id.version));
        assertEquals("Server: " + API, text(a, R.id.server));
        assertEquals(AboutActivity.PRIVACY, text(a, R.id.policy));
        opens(a, R.id.github, Intent.ACTION_VIEW, AboutActivity.GITHUB, AboutActivity.GITHUB);
        opens(a, R.id.instagram, Intent.ACTION_VIEW, AboutActivity.INSTAGRAM, AboutActivity.INSTAGRAM);
        opens(a, R.id.email, Intent.ACTION_SENDTO, "mailto:" + AboutActivity.EMAIL, AboutActivity.EMAIL);
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());
    }

    /**
     * ProcessLifecycleOwner reports the stop only after a delay, so 1000 ms of looper time passes
     * before the state is checked; restarting leaves the app in front for the next call.
     */
    private static void background(ActivityController<?> c) {
        c.pause().stop();
        Env.later(1000);
        assertEquals(Lifecycle.State.CREATED, ProcessLifecycleOwner.get().getLifecycle().getCurrentState());
        c.restart().resume();
    }

    /**
     * Fails unless exactly one channel id starts with calls_.
     */
    private static NotificationChannel calls(NotificationManager nm) {
        NotificationChannel[] ch = nm.getNotificationChannels().stream()
                .filter(x -> x.getId().startsWith("calls_")).toArray(NotificationChannel[]::new);
        assertEquals(1, ch.length);
        return ch[0];
    }

    /**
     * The first click must start an intent with this action and data. With checkActivities on,
     * Robolectric throws when no activity resolves an intent, so the second click must fall back
     * to the toast. The flag is turned off again for later calls.
     */
    private static void opens(Activity a, int id, String action, String data, String toast) {
        a.findViewById(id).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(action, i.getAction());
        assertEquals(data, i.getDataString());
        shadowOf(a.getApplication()).checkActivities(true);
        a.findViewById(id).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        shadowOf(a.getApplication()).checkActivities(false);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
