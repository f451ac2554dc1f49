package com.brirelio.pro.collections.backup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password protected encryption for application backups.
 *
 * The format is a fixed binary header followed by an AES/GCM
 * ciphertext. The header carries every parameter needed to decrypt
 * (the KDF, its iteration count and the salt, and the cipher and its nonce).
 *
 * The key is derived from the password with PBKDF2-SHA256.
 */
public final class BackupCrypto {

    /** Version of the encrypted backup format. */
    public static final int FORMAT_VERSION = 1;

    /**
     * PBKDF2-SHA256 iteration count for new backups. Each backup stores its
     * own count in the header.
     */
    public static final int DEFAULT_ITERATIONS = 600_000;

    /** First eight bytes of every backup file. */
    static final byte[] MAGIC =
            "SEPABAK1".getBytes(StandardCharsets.US_ASCII);

    /**
     * This bound is also enforced when reading, so a header cannot make key derivation run for an
     * unbounded time.
     */
    static final int MAX_ITERATIONS = 10_000_000;

    static final int KDF_PBKDF2_HMAC_SHA256 = 1;
    static final int CIPHER_AES_256_GCM = 1;

    static final int SALT_BYTES = 16;
    static final int NONCE_BYTES = 12;
    private static final int KEY_BITS = 256;
    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    private BackupCrypto() {
    }

    /**
     * Encrypts data with a fresh random salt and nonce.
     *
     * @param plaintext the data to encrypt
     * @param password the recovery password
     * @param iterations the PBKDF2 iteration count to store in the header
     * @return the complete encrypted backup file
     */
    public static byte[] encrypt(byte[] plaintext, char[] password, int iterations)
            throws IOException {
        // An empty password is rejected as well as null, on both encrypt and decrypt.
        requirePassword(password);
        if (iterations < 1 || iterations > MAX_ITERATIONS) {
            throw new IllegalArgumentException("Unsupported iteration count "
                    + iterations);
        }
        // A new salt and nonce for each call means the same password never reuses a GCM nonce with
        // the same key.
        byte[] salt = random(SALT_BYTES);
        byte[] nonce = random(NONCE_BYTES);
        byte[] header = header(iterations, salt, nonce);
        byte[] key = deriveKey(password, salt, iterations);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(TAG_BITS, nonce));
            // The full header is authenticated, so editing any field,
            // iteration count included, breaks authentication.
            cipher.updateAAD(header);
            byte[] ciphertext = cipher.doFinal(plaintext);
            // Output is header followed by ciphertext with the 16-byte tag at its end, e.g.
            // 8+2+1+4+1+16+1+1+12 = 46 header bytes.
            byte[] file = Arrays.copyOf(header,
                    header.length + ciphertext.length);
            System.arraycopy(ciphertext, 0, file, header.length,
                    ciphertext.length);
            return file;
        } catch (GeneralSecurityException e) {
            throw new IOException("The backup could not be encrypted.",
                    e);
        } finally {
            // The derived key is wiped even when encryption fails.
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * @throws BackupFormatException when the bytes are not a known backup
     * @throws BackupAuthenticationException when the password is wrong or
     *         the ciphertext was modified
     */
    public static byte[] decrypt(byte[] file, char[] password)
            throws IOException {
        requirePassword(password);
        // The header is parsed before any key derivation, so a bad file fails fast as a format
        // error.
        Header header = readHeader(file);
        byte[] key = deriveKey(password, header.salt, header.iterations);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(TAG_BITS, header.nonce));
            // The header bytes used as AAD are the ones read from the file, so any changed header
            // byte fails the tag check.
            cipher.updateAAD(file, 0, header.length);
            return cipher.doFinal(file, header.length,
                    file.length - header.length);
        } catch (AEADBadTagException e) {
            throw new BackupAuthenticationException();
        } catch (GeneralSecurityException e) {
            // Every other cipher failure is also reported as an authentication failure.
            throw new BackupAuthenticationException();
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Validates and parses the backup header.
     *
     * @throws BackupFormatException for an unknown, newer or damaged backup
     */
    public static Header readHeader(byte[] file)
            throws BackupFormatException {
        // The magic is checked first, so that a file which is not a backup at all gets its own
        // message.
        if (file.length < MAGIC.length
                || !Arrays.equals(Arrays.copyOf(file, MAGIC.length), MAGIC)) {
            throw new BackupFormatException(
                    "This file is not a SEPA Generator Collections backup.");
        }
        try {
            DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(file));
            in.skipBytes(MAGIC.length);
            int version = in.readUnsignedShort();
            // A newer version gets a message telling the user to update; an older or zero version
            // is just unsupported.
            if (version > FORMAT_VERSION) {
                throw new BackupFormatException("This backup was created by a"
                        + " newer version of SEPA Generator Pro (backup format "
                        + version + "). Update the application to use it.");
            }
            if (version != FORMAT_VERSION) {
                throw new BackupFormatException("Unsupported backup format "
                        + version + ".");
            }
            int kdf = in.readUnsignedByte();
            int iterations = in.readInt();
            // The salt and nonce lengths are read from the file and only checked after reading; a
            // short file ends in EOFException, reported as incomplete.
            byte[] salt = new byte[in.readUnsignedByte()];
            in.readFully(salt);
            int cipher = in.readUnsignedByte();
            byte[] nonce = new byte[in.readUnsignedByte()];
            in.readFully(nonce);
            if (kdf != KDF_PBKDF2_HMAC_SHA256 || cipher != CIPHER_AES_256_GCM
                    || iterations < 1 || iterations > MAX_ITERATIONS
                    || salt.length != SALT_BYTES
                    || nonce.length != NONCE_BYTES) {
                throw new BackupFormatException("The backup header is damaged"
                        + " or uses unsupported encryption settings.");
            }
            // The header length is whatever has been consumed so far; it is 46 bytes for the
            // current sizes.
            int length = file.length - in.available();
            // At least a full GCM tag must follow the header.
            if (file.length - length < TAG_BITS / 8) {
                throw new BackupFormatException("The backup file is"
                        + " incomplete.");
            }
            return new Header(version, iterations, salt, nonce, length);
        } catch (BackupFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new BackupFormatException("The backup file is incomplete.");
        }
    }

    /**
     * Returns a 32-byte key. The caller owns the key and must wipe it; the password copy held by
     * the spec is cleared here.
     */
    static byte[] deriveKey(char[] password, byte[] salt, int iterations)
            throws IOException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, KEY_BITS);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IOException("The backup key could not be"
                    + " derived.", e);
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * Checks in constant time whether the password derives the given key.
     */
    static boolean matches(char[] password, byte[] salt, int iterations,
            byte[] key) throws IOException {
        byte[] derived = deriveKey(password, salt, iterations);
        try {
            // MessageDigest.isEqual compares in time independent of where the bytes differ.
            return MessageDigest.isEqual(derived, key);
        } finally {
            Arrays.fill(derived, (byte) 0);
        }
    }

    static byte[] random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return value;
    }

    /**
     * The field order here must mirror readHeader exactly, and salt and nonce lengths must each
     * fit in one byte.
     */
    private static byte[] header(int iterations, byte[] salt, byte[] nonce)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(MAGIC);
        data.writeShort(FORMAT_VERSION);
        data.writeByte(KDF_PBKDF2_HMAC_SHA256);
        data.writeInt(iterations);
        data.writeByte(salt.length);
        data.write(salt);
        data.writeByte(CIPHER_AES_256_GCM);
        data.writeByte(nonce.length);
        data.write(nonce);
        data.flush();
        return out.toByteArray();
    }

    private static void requirePassword(char[] password) {
        if (password == null || password.length == 0) {
            throw new IllegalArgumentException("A recovery password is"
                    + " required.");
        }
    }

    /** Parsed backup header. The array getters return copies. */
    public static final class Header {

        private final int version;
        private final int iterations;
        private final byte[] salt;
        private final byte[] nonce;
        private final int length;

        Header(int version, int iterations, byte[] salt, byte[] nonce,
                int length) {
            this.version = version;
            this.iterations = iterations;
            this.salt = salt;
            this.nonce = nonce;
            this.length = length;
        }

        public int getVersion() {
            return version;
        }

        public int getIterations() {
            return iterations;
        }

        /**
         * Copies are returned so that callers cannot alter the parsed salt and nonce.
         */
        public byte[] getSalt() {
            return salt.clone();
        }

        public byte[] getNonce() {
            return nonce.clone();
        }

        public int getLength() {
            return length;
        }
    }
}
