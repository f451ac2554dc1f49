package com.brirelio.pro.license;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals the local activation and trial records with AES/GCM, so that a record edited, written by
 * hand or sealed under another key fails to open instead of being read.
 *
 * <p>The key is derived from a fixed label built into the program, the same on every run and for
 * every store. It keeps the records from being read or edited in passing; it is not a secret from
 * someone who takes the program apart.
 *
 * <p>A sealed record is one line of ASCII: the format prefix followed by the Base64 of the nonce
 * and the ciphertext with its tag. The prefix is authenticated as well.
 */
final class LicenseCrypto {

    /** Format marker of a sealed record; a new format gets a new prefix. */
    private static final String PREFIX = "LR1:";

    /** The label the key is derived from; changing it makes every stored record unreadable. */
    private static final String KEY_LABEL = "com.brirelio.pro.license/local-records/v1";

    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;

    LicenseCrypto() {
        try {
            // SHA-256 gives the 32 bytes of an AES-256 key.
            byte[] material = MessageDigest.getInstance("SHA-256")
                    .digest(KEY_LABEL.getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(material, "AES");
        } catch (GeneralSecurityException e) {
            // SHA-256 is required of every Java platform.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /** Seals {@code json} under a fresh random nonce; the result is one line of ASCII. */
    String seal(String json) throws GeneralSecurityException {
        byte[] nonce = new byte[NONCE_BYTES];
        RANDOM.nextBytes(nonce);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, nonce);
        byte[] ciphertext = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        byte[] body = ByteBuffer.allocate(NONCE_BYTES + ciphertext.length)
                .put(nonce).put(ciphertext).array();
        return PREFIX + Base64.getEncoder().encodeToString(body);
    }

    /**
     * Opens a record sealed by {@link #seal}. Anything else — another format, broken Base64, a
     * truncated, edited or foreign record — fails with a {@link GeneralSecurityException}.
     */
    String open(String sealed) throws GeneralSecurityException {
        if (sealed == null || !sealed.startsWith(PREFIX)) {
            throw new GeneralSecurityException("Not a sealed license record");
        }
        byte[] body;
        try {
            body = Base64.getDecoder().decode(sealed.substring(PREFIX.length()));
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Sealed license record is not valid Base64", e);
        }
        // At least the nonce and a full tag, or there is nothing to authenticate.
        if (body.length < NONCE_BYTES + TAG_BITS / 8) {
            throw new GeneralSecurityException("Sealed license record is truncated");
        }
        byte[] nonce = new byte[NONCE_BYTES];
        System.arraycopy(body, 0, nonce, 0, NONCE_BYTES);
        // A wrong key or any changed byte fails the tag check here (AEADBadTagException).
        byte[] plaintext = cipher(Cipher.DECRYPT_MODE, nonce)
                .doFinal(body, NONCE_BYTES, body.length - NONCE_BYTES);
        return new String(plaintext, StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode, byte[] nonce) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, nonce));
        cipher.updateAAD(PREFIX.getBytes(StandardCharsets.US_ASCII));
        return cipher;
    }
}
