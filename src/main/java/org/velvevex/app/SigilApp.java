package org.velvevex.app;

import android.app.Application;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SigilApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Register the full Bouncy Castle provider in place of the built-in one.
        Security.removeProvider("BC");
        // insertProviderAt does nothing while a provider named "BC" is installed, so the platform
        // one is removed first. Position 1 gives it top priority.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);

        // Auto-lock on leaving the app, if the user turned that on.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(LifecycleOwner owner) {
            }

            @Override
            public void onStop(LifecycleOwner owner) {
                // This onStop is process-wide: it fires once the whole app is in the background.
                if (!Settings.autoLock(SigilApp.this)) return;
                // Don't lock while a call is active
                if (CallActivity.active) return;
                Session.lock();
            }
        });
    }
}
