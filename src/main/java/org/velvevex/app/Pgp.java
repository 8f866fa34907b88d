/*
 * Wraps Bouncy Castle OpenPGP for the app's message encryption: generating an RSA identity,
 * loading it from armored text, exporting it, encrypting text to recipients' public keys and
 * decrypting with the user's secret key. Identity bundles the secret ring, the public ring and the
 * passphrase, and decrypt unlocks the matching secret key with that passphrase on each call.
 * Encrypt writes one literal data packet inside AES-256 with an integrity packet; decrypt also
 * opens an optional compression layer around the literal data. Encryption keys are chosen by
 * encryptionKeyOf, which prefers a subkey over the primary key.
 */
package org.velvevex.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.PBESecretKeyEncryptor;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

/**
 * OpenPGP helpers backed by Bouncy Castle. Keys here are RSA: a signing
 * (primary) key certifies an encryption subkey.
 *
 * All methods assume Bouncy Castle is already registered as the "BC" provider.
 */
public final class Pgp {

    private Pgp() {}

    /** Uppercase hex for fingerprint display. */
    private static String hex(byte[] b) {
        // Capacity of two hex characters per byte.
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Masking with 0xff turns negative bytes into 0 to 255, so the byte 0xAB prints as "AB".
        for (byte x : b) sb.append(String.format("%02X", x & 0xff));
        return sb.toString();
    }

    // ---------- Decrypt ----------

    /** Decrypt armored PGP data with our secret key. */
    public static String decrypt(String armored, Identity me) throws Exception {
        // getDecoderStream strips ASCII armor when it finds it and also accepts binary input.
        InputStream in = PGPUtil.getDecoderStream(in(armored));
        PGPObjectFactory f = new PGPObjectFactory(in, new JcaKeyFingerprintCalculator());
        Object o = f.nextObject();
        // The first object may be something other than the encrypted data list, such as a marker
        // packet, so exactly one more object is tried before failing.
        if (!(o instanceof PGPEncryptedDataList)) o = f.nextObject();
        if (!(o instanceof PGPEncryptedDataList)) throw new Exception("Not an encrypted message");

        @SuppressWarnings("unchecked")
        Iterator<PGPEncryptedData> it =
                ((PGPEncryptedDataList) o).getEncryptedDataObjects();
        while (it.hasNext()) {
            PGPPublicKeyEncryptedData pbe = (PGPPublicKeyEncryptedData) it.next();
            // Looks up the recipient key id of this entry in our secret ring; entries addressed to
            // other people's keys give null and are skipped.
            PGPSecretKey sk = me.secret.getSecretKey(pbe.getKeyID());
            if (sk == null) continue;
            // The passphrase unlocks the private key on every decryption; a wrong one makes
            // extraction throw.
            PGPPrivateKey priv = sk.extractPrivateKey(decryptor(me.passphrase()));
            InputStream clear = pbe.getDataStream(
                    new JcePublicKeyDataDecryptorFactoryBuilder().setProvider("BC").build(priv));
            // Reads the first packet inside the decrypted stream.
            Object inner = new PGPObjectFactory(clear, new JcaKeyFingerprintCalculator()).nextObject();
            // Compressed data is opened to the literal data inside it.
            if (inner instanceof PGPCompressedData) inner = new PGPObjectFactory(
                    ((PGPCompressedData) inner).getDataStream(), new JcaKeyFingerprintCalculator()).nextObject();
            if (inner instanceof PGPLiteralData) {
                InputStream data = ((PGPLiteralData) inner).getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = data.read(buf)) != -1) out.write(buf, 0, n);
                // The integrity packet is checked once all the text is read; altered ciphertext fails.
                if (pbe.isIntegrityProtected() && !pbe.verify()) throw new PGPException("This message was altered");
                // Decoded as UTF-8, the same charset encrypt uses.
                return out.toString("UTF-8");
            }
        }
        // Reached when no entry matched one of our keys, or when a matching entry held no literal
        // data.
        throw new Exception("This message is not addressed to your key");
    }

    // ---------- Encrypt ----------

    /** Public-key encrypt to one or more recipient encryption keys. */
    public static String encrypt(String text, List<PGPPublicKey> recipients)
            throws IOException, PGPException {
        ByteArrayOutputStream armored = new ByteArrayOutputStream();
        // All output goes into the in-memory buffer as ASCII armor.
        ArmoredOutputStream aos = new ArmoredOutputStream(armored);

        PGPEncryptedDataGenerator gen = new PGPEncryptedDataGenerator(
                new JcePGPDataEncryptorBuilder(org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags.AES_256)
                        .setWithIntegrityPacket(true).setProvider("BC"));
        // Each recipient gets its own encrypted copy of the same session key, so any one of them
        // can decrypt the message.
        for (PGPPublicKey r : recipients) {
            gen.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(r).setProvider("BC"));
        }
        // Passing a buffer makes the generator write partial-length packets, so the total size
        // need not be known before writing.
        OutputStream encOut = gen.open(aos, new byte[65536]);

        PGPLiteralDataGenerator lit = new PGPLiteralDataGenerator();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Uses an empty file name and the current time; the length is the UTF-8 byte count, so "é"
        // counts as 2.
        OutputStream litOut = lit.open(encOut, PGPLiteralData.BINARY, "", bytes.length, new Date());
        litOut.write(bytes);
        // Closed from the inside out: literal data, then the encrypted stream, which writes the
        // integrity packet, then the armor footer; any other order would leave the message
        // incomplete.
        litOut.close();
        encOut.close();
        aos.close();
        return armored.toString("UTF-8");
    }

    /** Pull a usable encryption key out of an armored public key ring. */
    public static PGPPublicKey encryptionKeyFrom(String armoredPublicKey) throws Exception {
        InputStream in = PGPUtil.getDecoderStream(in(armoredPublicKey));
        PGPPublicKeyRingCollection coll =
                new PGPPublicKeyRingCollection(in, new JcaKeyFingerprintCalculator());
        @SuppressWarnings("unchecked")
        Iterator<PGPPublicKeyRing> rings = coll.getKeyRings();
        while (rings.hasNext()) {
            PGPPublicKeyRing ring = rings.next();
            // The first ring that has any encryption-capable key wins.
            PGPPublicKey k = encryptionKeyOf(ring);
            if (k != null) return k;
        }
        // Also thrown for an input that contains no rings.
        throw new Exception("This user's key cannot encrypt");
    }

    public static PGPPublicKey encryptionKeyOf(PGPPublicKeyRing ring) {
        PGPPublicKey primary = null;
        @SuppressWarnings("unchecked")
        Iterator<PGPPublicKey> keys = ring.getPublicKeys();
        while (keys.hasNext()) {
            PGPPublicKey k = keys.next();
            // Keys that can only sign are skipped.
            if (!k.isEncryptionKey()) continue;
            // The first encryption-capable subkey is returned at once.
            if (!k.isMasterKey()) return k;   // prefer the dedicated encryption subkey
            // The primary key is kept only as a fallback when no subkey qualifies; null means the
            // ring cannot encrypt at all.
            if (primary == null) primary = k;
        }
        return primary;
    }

    // ---------- Key generation ----------

    /** Generate an RSA-3072 identity: signing primary key plus an encryption subkey. */
    public static Identity generate(String email, char[] passphrase)
            throws NoSuchAlgorithmException, NoSuchProviderException, PGPException {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "BC");
        // 3072-bit modulus; the same generator produces both key pairs.
        rsa.initialize(3072);
        Date now = new Date();
        // RSA_GENERAL lets the primary key sign, while RSA_ENCRYPT marks the subkey as
        // encryption-only.
        PGPKeyPair sign = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair(), now);
        PGPKeyPair enc  = new JcaPGPKeyPair(PGPPublicKey.RSA_ENCRYPT, rsa.generateKeyPair(), now);

        // Used as the ring generator's checksum calculator and as the digest when the passphrase
        // is turned into the key that protects the secret keys.
        PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder()
                .build().get(HashAlgorithmTags.SHA1);

        // Signing primary key: certify and sign.
        PGPSignatureSubpacketGenerator certBits = new PGPSignatureSubpacketGenerator();
        // The first argument marks the key flags subpacket as non-critical.
        certBits.setKeyFlags(false, KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA);
        // Encryption subkey: used for both storage and transport.
        PGPSignatureSubpacketGenerator encBits = new PGPSignatureSubpacketGenerator();
        encBits.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);

        // The secret keys are stored encrypted with AES-256 under a key derived from the
        // passphrase.
        PBESecretKeyEncryptor secretEncryptor =
                new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1)
                        .setProvider("BC").build(passphrase);

        // The primary key self-certifies the email user id, with signatures hashed by SHA-256.
        PGPKeyRingGenerator ringGen = new PGPKeyRingGenerator(
                PGPSignature.POSITIVE_CERTIFICATION, sign, email, sha1,
                certBits.generate(), null,
                new JcaPGPContentSignerBuilder(sign.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256),
                secretEncryptor);
        // Adds the subkey with a binding signature from the primary key that carries the
        // encryption flags.
        ringGen.addSubKey(enc, encBits.generate(), null);

        // The identity holds a copy of the passphrase, apart from the caller's array.
        return new Identity(ringGen.generateSecretKeyRing(), ringGen.generatePublicKeyRing(),
                passphrase.clone());
    }

    private static PBESecretKeyDecryptor decryptor(char[] passphrase) throws PGPException {
        // The digest used to turn the passphrase into a key is read from each secret key, so one
        // decryptor fits keys made by generate.
        return new JcePBESecretKeyDecryptorBuilder(
                new JcaPGPDigestCalculatorProviderBuilder().build()).setProvider("BC").build(passphrase);
    }

    private static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Load an identity from armored secret and public rings. */
    public static Identity load(String armoredSecret, String armoredPublic, char[] passphrase)
            throws IOException, PGPException {
        // Only the first ring of each collection is used; an input with no rings makes next()
        // throw.
        PGPSecretKeyRing sec = (PGPSecretKeyRing) new PGPSecretKeyRingCollection(
                PGPUtil.getDecoderStream(in(armoredSecret)),
                new JcaKeyFingerprintCalculator()).getKeyRings().next();
        PGPPublicKeyRing pub = (PGPPublicKeyRing) new PGPPublicKeyRingCollection(
                PGPUtil.getDecoderStream(in(armoredPublic)),
                new JcaKeyFingerprintCalculator()).getKeyRings().next();
        // verify the passphrase works up front
        sec.getSecretKey().extractPrivateKey(decryptor(passphrase));
        return new Identity(sec, pub, passphrase.clone());
    }

    /** Our PGP identity (secret + public rings) plus the passphrase. */
    public static final class Identity {
        /**
         * Package-private so decrypt reads the secret ring directly.
         */
        final PGPSecretKeyRing secret;
        final PGPPublicKeyRing pub;
        final char[] pass;

        public Identity(PGPSecretKeyRing s, PGPPublicKeyRing p, char[] pass) {
            this.secret = s;
            this.pub = p;
            this.pass = pass;
        }

        /** Uppercase hex fingerprint of the primary (signing) key. */
        public String fingerprint() {
            // getPublicKey() with no argument returns the ring's primary key.
            return hex(pub.getPublicKey().getFingerprint());
        }

        public char[] passphrase() {
            return pass;
        }

        /** Armored public key ring. */
        public String publicArmor() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // try-with-resources closes the armor stream, writing its footer before the buffer is
            // read.
            try (ArmoredOutputStream aos = new ArmoredOutputStream(out)) {
                pub.encode(aos);
            }
            return out.toString("UTF-8");
        }

        public String secretArmor() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ArmoredOutputStream aos = new ArmoredOutputStream(out)) {
                secret.encode(aos);
            }
            return out.toString("UTF-8");
        }

        /** The key suitable for encrypting to ourselves. */
        public PGPPublicKey selfEncryptionKey() {
            // Chooses the subkey over the primary key, the same rule encryptionKeyFrom applies to
            // other users' rings.
            return encryptionKeyOf(pub);
        }
    }
}
