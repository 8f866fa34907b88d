/*
 * Checks the app's OpenPGP and session rules with identities from Env and the relay that Env
 * starts. It encrypts to recipients' encryption subkeys and decrypts with each key, including a
 * refused third key. It builds a compressed message directly with Bouncy Castle and corrupts
 * another. It also checks which files Session needs and keeps, and the error text Api throws.
 * Session is reached through static calls, so each test starts by locking it.
 */
package org.velvevex.app;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoRulesTest {
    /**
     * Reading Env here runs its static initialiser, which starts the relay before any test talks
     * to it.
     */
    private final Context ctx = Env.ctx();

    @Before public void reset() {
        Session.lock();
    }

    @Test public void pgpEncryptsToEachRecipientWithTheSubkey() throws Exception {
        Pgp.Identity a = Env.key(0), b = Env.key(1), c = Env.key(2);
        // Env.key(0) is made once a run with passphrase "passphrase1"; its primary key must be
        // 3072 bits and its fingerprint 40 upper-case hex digits.
        assertEquals(3072, a.pub.getPublicKey().getBitStrength());
        assertTrue(a.fingerprint().matches("[0-9A-F]{40}"));
        // Taken from b's public armor alone; the asserts require a subkey, not the primary, and
        // the same one b itself encrypts to.
        PGPPublicKey toB = Pgp.encryptionKeyFrom(b.publicArmor());
        assertTrue(b.pub.getPublicKey().isEncryptionKey());
        assertFalse(toB.isMasterKey());
        assertEquals(toB.getKeyID(), b.selfEncryptionKey().getKeyID());
        // Encrypting to a's own key as well lets the sender read what was sent; the non-ASCII text
        // checks the UTF-8 round trip.
        String wire = Pgp.encrypt("grüße", List.of(toB, a.selfEncryptionKey()));
        // An identity loaded afresh from both armors must match a and read the message, as must b;
        // c is no recipient and gets the exact refusal text, and a wrong passphrase on load throws
        // PGPException.
        Pgp.Identity loaded = Pgp.load(a.secretArmor(), a.publicArmor(), "passphrase1".toCharArray());
        assertEquals(a.fingerprint(), loaded.fingerprint());
        assertEquals("grüße", Pgp.decrypt(wire, loaded));
        assertEquals("grüße", Pgp.decrypt(wire, b));
        assertEquals("This message is not addressed to your key",
                assertThrows(Exception.class, () -> Pgp.decrypt(wire, c)).getMessage());
        assertThrows(PGPException.class, () -> Pgp.load(a.secretArmor(), a.publicArmor(), "passphrase2".toCharArray()));
    }

    @Test public void pgpOpensCompressedMessagesAndRefusesAlteredOnes() throws Exception {
        Pgp.Identity a = Env.key(0);
        // as clients that compress first send it: the literal data inside compressed data
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        PGPCompressedDataGenerator zip = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
        byte[] text = "zipped".getBytes(StandardCharsets.UTF_8);
        // The literal packet is written into the compressed stream, and closing it before the
        // compressor puts the whole packet inside the compressed data.
        OutputStream lit = new PGPLiteralDataGenerator().open(zip.open(zipped), PGPLiteralData.BINARY, "", text.length, new Date());
        lit.write(text);
        lit.close();
        zip.close();
        // AES-256 with an integrity packet, encrypted to a's subkey; opening with zipped.size()
        // writes a packet of that fixed length.
        PGPEncryptedDataGenerator gen = new PGPEncryptedDataGenerator(
                new JcePGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true).setProvider("BC"));
        gen.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(a.selfEncryptionKey()).setProvider("BC"));
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        OutputStream enc = gen.open(bin, zipped.size());
        enc.write(zipped.toByteArray());
        enc.close();
        // Pgp.decrypt takes armored text, so the binary result goes through armor first.
        assertEquals("zipped", Pgp.decrypt(armor(bin.toByteArray()), a));

        // one bit of the text flipped in transit
        byte[] wire = PGPUtil.getDecoderStream(new java.io.ByteArrayInputStream(
                Pgp.encrypt("x".repeat(64), List.of(a.selfEncryptionKey())).getBytes(StandardCharsets.UTF_8))).readAllBytes();
        // After de-armoring, the lowest bit of the byte 40 from the end is flipped inside the
        // encrypted data; decrypting must throw rather than return altered text.
        wire[wire.length - 40] ^= 1;
        assertThrows(Exception.class, () -> Pgp.decrypt(armor(wire), a));
    }

    /**
     * Closing the ArmoredOutputStream in try-with-resources writes the armor trailer before the
     * buffer is read as UTF-8.
     */
    private static String armor(byte[] bin) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ArmoredOutputStream aos = new ArmoredOutputStream(out)) { aos.write(bin); }
        return out.toString("UTF-8");
    }

    /**
     * Key files carry the signed-in user's name, as public_sam.asc shows. Keys saved before any
     * login do not count, and losing either file makes hasKeys false. A failed unlock keeps the
     * identity already unlocked. wipeKeys after signOut leaves secret_sam.asc, but with the login
     * saved again it removes the file and clears the identity.
     */
    @Test public void sessionNeedsBothFilesAndKeepsIdentityOnWrongPassphrase() throws Exception {
        Pgp.Identity k = Env.key(0);
        Session.saveKeys(ctx, k.secretArmor(), k.publicArmor());
        assertFalse(Session.hasKeys(ctx));
        Session.saveLogin(ctx, "t", "sam");
        assertFalse(Session.hasKeys(ctx));
        Session.saveKeys(ctx, k.secretArmor(), k.publicArmor());
        assertTrue(Session.hasKeys(ctx));
        assertTrue(new File(ctx.getFilesDir(), "public_sam.asc").delete());
        assertFalse(Session.hasKeys(ctx));
        Session.saveKeys(ctx, k.secretArmor(), k.publicArmor());
        Pgp.Identity mine = Session.unlock(ctx, "passphrase1".toCharArray());
        assertThrows(PGPException.class, () -> Session.unlock(ctx, "passphrase2".toCharArray()));
        assertSame(mine, Session.identity());
        Session.signOut(ctx);
        assertNull(Session.identity());
        Session.wipeKeys(ctx);
        assertTrue(new File(ctx.getFilesDir(), "secret_sam.asc").exists());
        Session.saveLogin(ctx, "t", "sam");
        Session.setIdentity(mine);
        Session.wipeKeys(ctx);
        assertNull(Session.identity());
        assertFalse(new File(ctx.getFilesDir(), "secret_sam.asc").exists());
    }

    /**
     * Env.user has already registered name, so a second register gets the relay's message; a name
     * with path characters gets no relay message, so Api reports the bare status.
     */
    @Test public void apiThrowsTheRelayErrorOrTheStatus() throws Exception {
        String name = Env.name("api");
        String token = Env.user(name, 0);
        assertEquals("That username is taken", assertThrows(Exception.class, () -> Api.register(name, "password1")).getMessage());
        assertEquals("Not signed in", assertThrows(Exception.class, () -> Api.inbox("nobody")).getMessage());
        assertEquals("Server error 101", assertThrows(Exception.class, () -> Api.publicKey(token, "../../ws?")).getMessage());
    }
}
