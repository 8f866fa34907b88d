/*
 * Keeps the signed-in user's token and username in private preferences, stores that user's armored
 * secret and public keys as files in app storage, and holds the unlocked identity in a static
 * field. The key file names are built from the stored username, so saveLogin must run before
 * saveKeys, unlock or wipeKeys. Changing or clearing the username changes which files those
 * methods touch. The identity is set by unlock or setIdentity and dropped by lock, signOut and
 * wipeKeys.
 */
package org.velvevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.openpgp.PGPException;

/** The logged-in session. The token and username persist in preferences and the
 *  armored keys in files; the unlocked {@link Pgp.Identity} lives only in memory
 *  until the app locks, signs out or wipes the keys. */
public final class Session {
    private static final String PREFS = "sigil_session";

    /**
     * Volatile, so a value set or cleared on one thread is seen by the others without locking;
     * null means locked.
     */
    private static volatile Pgp.Identity identity;

    private Session() {}

    public static boolean hasKeys(Context context) {
        // With no username the file names belong to no user, so no keys are reported; after
        // signOut this returns false even though the files stay on disk.
        if (username(context).isEmpty()) {
            return false;
        }
        return new File(context.getFilesDir(), secretName(context)).exists()
                && new File(context.getFilesDir(), publicName(context)).exists();
    }

    public static Pgp.Identity identity() {
        return identity;
    }

    public static void lock() {
        identity = null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String publicName(Context context) {
        return "public_" + username(context) + ".asc";
    }

    /**
     * Reads the whole file in 4 KB chunks and decodes it as UTF-8; a missing file throws
     * FileNotFoundException, which is an IOException.
     */
    private static String read(Context context, String name) throws IOException {
        try (InputStream in = new FileInputStream(new File(context.getFilesDir(), name));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** Persists the armored secret and public keys for the current user. */
    public static void saveKeys(Context context, String secretArmored, String publicArmored)
            throws IOException {
        // If the second write throws, the secret file has already been written.
        write(context, secretName(context), secretArmored);
        write(context, publicName(context), publicArmored);
    }

    public static void saveLogin(Context context, String token, String username) {
        prefs(context).edit()
                .putString("token", token)
                .putString("username", username)
                .apply();
    }

    private static String secretName(Context context) {
        return "secret_" + username(context) + ".asc";
    }

    public static void setIdentity(Pgp.Identity ready) {
        identity = ready;
    }

    /** Forgets the login but keeps the key files on disk. */
    public static void signOut(Context context) {
        identity = null;
        prefs(context).edit().remove("token").remove("username").apply();
    }

    public static String token(Context context) {
        return prefs(context).getString("token", null);
    }

    /** Loads the stored keys with the passphrase and keeps the identity in memory. */
    public static Pgp.Identity unlock(Context context, char[] passphrase)
            throws IOException, PGPException {
        // The field is assigned only if Pgp.load returns, so a wrong passphrase or an unreadable
        // file leaves the previous identity in place.
        identity = Pgp.load(
                read(context, secretName(context)),
                read(context, publicName(context)),
                passphrase);
        return identity;
    }

    public static String username(Context context) {
        return prefs(context).getString("username", "");
    }

    /** Deletes the on-disk keys. */
    public static void wipeKeys(Context context) {
        identity = null;
        // Clears the identity before deleting; a file that is already gone is skipped without
        // error.
        new File(context.getFilesDir(), secretName(context)).delete();
        new File(context.getFilesDir(), publicName(context)).delete();
    }

    private static void write(Context context, String name, String armored) throws IOException {
        // FileOutputStream truncates an existing file, so the file holds exactly the new text.
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            out.write(armored.getBytes(StandardCharsets.UTF_8));
        }
    }
}
