package org.velvevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.velvevex.relay.RelayServer;

/** Shared by the tests: the relay replacement on the free loopback port the pom reserves, users with keys, waiting. */
final class Env {
    static final RelayServer RELAY;
    private static final AtomicInteger NEXT = new AtomicInteger();
    private static final List<Pgp.Identity> KEYS = new ArrayList<>();

    static {
        try {
            RELAY = RelayServer.start(URI.create(System.getProperty("sigil.api", "http://127.0.0.1:0")).getPort());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("sigil.api", RELAY.url());
    }

    private Env() {}

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh name; the relay keeps its accounts for the whole run. */
    static String name(String prefix) {
        return prefix + NEXT.incrementAndGet();
    }

    /** The i-th generated identity (passphrase "passphrase1"), made once a run. */
    static synchronized Pgp.Identity key(int i) throws Exception {
        while (KEYS.size() <= i) KEYS.add(Pgp.generate("key" + KEYS.size(), "passphrase1".toCharArray()));
        return KEYS.get(i);
    }

    /** A user on the relay with key i uploaded; returns its token. */
    static String user(String name, int key) throws Exception {
        String token = Api.register(name, "password1").getString("token");
        Pgp.Identity id = key(key);
        Api.uploadKey(token, id.publicArmor(), id.fingerprint());
        return token;
    }

    /** Signs this phone in as a new user with key i stored and unlocked. */
    static String signIn(String name, int key) throws Exception {
        String token = user(name, key);
        Pgp.Identity id = key(key);
        Session.saveLogin(ctx(), token, name);
        Session.saveKeys(ctx(), id.secretArmor(), id.publicArmor());
        Session.setIdentity(id);
        return token;
    }

    /** Runs the main looper until the condition holds, for at most about a minute of real time. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 6000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Moves the clock on and runs what falls due. */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
