package com.brirelio.pro.license;

import com.google.gson.Gson;
import com.brirelio.view.AppEdition;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Persists the trial record in two independent copies: one in an
 * application-owned preference node and one in a marker file in the user's
 * home directory. Both copies hold the record sealed by {@link LicenseCrypto}.
 *
 * <p>It also reports whether the license preferences carry evidence of a paid
 * activation.</p>
 */
class TrialStore {

    private static final Logger LOGGER = Logger.getLogger(TrialStore.class.getName());

    /** Preference node holding the trial copy. */
    static final String PREFERENCES_NODE = "trial";

    /** Preference-backend root holding license caches, searched for evidence. */
    static final String LICENSE_NODE = "license";

    /** Marker file name in the user's home directory. */
    static final String MARKER_FILE_NAME = ".sepa-generator-pro-trial";

    /** Preferences key holding the trial copy. */
    static final String KEY_STATE = "state";

    /** License-node preference key whose presence shows paid activation occurred. */
    static final String KEY_ACTIVATION = "activation";

    /** Upper bound on a marker file's size; anything larger is not a record. */
    private static final int MAX_MARKER_BYTES = 16 * 1024;

    private final Preferences trialNode;
    private final Path markerFile;
    private final Preferences licenseRoot;
    private final LicenseCrypto crypto;
    private final Gson gson = new Gson();

    /**
     * Outcome of reading one trial copy: absent, present but unreadable,
     * storage unavailable, or a valid record.
     */
    static final class Copy {

        enum Kind { ABSENT, UNREADABLE, UNAVAILABLE, VALID }

        /** No copy exists. */
        static final Copy ABSENT = new Copy(Kind.ABSENT, null);
        /** A copy exists but cannot be read as a valid record. */
        static final Copy UNREADABLE = new Copy(Kind.UNREADABLE, null);
        /** Storage could not be read; state cannot be decided. */
        static final Copy UNAVAILABLE = new Copy(Kind.UNAVAILABLE, null);

        final Kind kind;
        final TrialRecord record;

        private Copy(Kind kind, TrialRecord record) {
            this.kind = kind;
            this.record = record;
        }

        static Copy valid(TrialRecord record) {
            return new Copy(Kind.VALID, record);
        }
    }

    /** The store rooted at the per-user preference node and the home folder. */
    static TrialStore forCurrentUser() {
        return new TrialStore(AppEdition.preferences(PREFERENCES_NODE),
                defaultMarkerFile(),
                AppEdition.preferences(LICENSE_NODE),
                new LicenseCrypto());
    }

    TrialStore(Preferences trialNode, Path markerFile, Preferences licenseRoot, LicenseCrypto crypto) {
        this.trialNode = trialNode;
        this.markerFile = markerFile;
        this.licenseRoot = licenseRoot;
        this.crypto = crypto;
    }

    /** The default marker location in the user's home directory. */
    static Path defaultMarkerFile() {
        return Paths.get(System.getProperty("user.home"), MARKER_FILE_NAME);
    }

    /** The location of the marker copy, for diagnostics. */
    Path markerFile() {
        return markerFile;
    }

    /** Reads the preferences copy; see {@link Copy} for the meaning of each kind. */
    Copy readPreferences() {
        String sealed;
        try {
            sealed = trialNode.get(KEY_STATE, null);
        } catch (IllegalStateException removedNode) {
            // The node was removed; treated as no copy.
            return Copy.ABSENT;
        }
        return sealed == null ? Copy.ABSENT : open(sealed, "preferences");
    }

    /** Reads the marker copy; see {@link Copy} for the meaning of each kind. */
    Copy readMarker() {
        // Checked without following links, so a symbolic link at the marker path is never read
        // through; the regular-file test below also rejects directories and other special files.
        if (!Files.exists(markerFile, LinkOption.NOFOLLOW_LINKS)) {
            return Copy.ABSENT;
        }
        if (!Files.isRegularFile(markerFile, LinkOption.NOFOLLOW_LINKS)) {
            LOGGER.log(Level.WARNING, "Trial marker is not a regular file");
            return Copy.UNREADABLE;
        }
        byte[] bytes;
        try (InputStream in = Files.newInputStream(markerFile)) {
            bytes = readBounded(in);
        } catch (NoSuchFileException vanished) {
            return Copy.ABSENT;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Trial marker could not be read ({0})", e.getClass().getSimpleName());
            return Copy.UNAVAILABLE;
        }
        if (bytes == null) {
            LOGGER.log(Level.WARNING, "Trial marker is unexpectedly large");
            return Copy.UNREADABLE;
        }
        // Surrounding whitespace, such as a trailing newline, is trimmed before opening, so a copy
        // holding only whitespace becomes empty and is reported as unreadable.
        return open(new String(bytes, StandardCharsets.UTF_8).trim(), "marker");
    }

    private Copy open(String sealed, String where) {
        if (sealed.isEmpty()) {
            LOGGER.log(Level.WARNING, "Trial {0} copy is empty", where);
            return Copy.UNREADABLE;
        }
        try {
            // A wrong key, tampered text, malformed JSON or a record failing its own
            // well-formedness check all end in UNREADABLE; none of them propagate.
            TrialRecord record = gson.fromJson(crypto.open(sealed), TrialRecord.class);
            if (record != null && record.isWellFormed()) {
                return Copy.valid(record);
            }
            LOGGER.log(Level.WARNING, "Trial {0} copy is not a valid trial record", where);
        } catch (GeneralSecurityException | RuntimeException unreadable) {
            LOGGER.log(Level.WARNING, "Trial {0} copy is unreadable ({1})",
                    new Object[] {where, unreadable.getClass().getSimpleName()});
        }
        return Copy.UNREADABLE;
    }

    /** Reads at most {@link #MAX_MARKER_BYTES}; returns {@code null} beyond it. */
    private static byte[] readBounded(InputStream in) throws IOException {
        // One byte more than the limit is allocated so that a file of exactly the limit can be
        // told apart from a larger one: with a 16384-byte limit, reading fills at most 16385
        // bytes, and a total of 16385 means too large.
        byte[] buffer = new byte[MAX_MARKER_BYTES + 1];
        int total = 0;
        int read;
        // The loop stops at end of stream or once the buffer is full, so a larger file is never
        // read beyond the limit plus one byte.
        while (total < buffer.length
                && (read = in.read(buffer, total, buffer.length - total)) > 0) {
            total += read;
        }
        if (total > MAX_MARKER_BYTES) {
            return null;
        }
        // The result is trimmed to the bytes actually read; an empty file gives an empty array,
        // not null.
        byte[] copy = new byte[total];
        System.arraycopy(buffer, 0, copy, 0, total);
        return copy;
    }

    /** Writes the preferences copy durably; {@code false} on any failure. */
    boolean writePreferences(TrialRecord record) {
        try {
            trialNode.put(KEY_STATE, crypto.seal(gson.toJson(record)));
            // Without the flush the value could stay only in memory and be lost on exit; a failed
            // flush reports false even though the in-memory put succeeded.
            trialNode.flush();
            return true;
        } catch (GeneralSecurityException | BackingStoreException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Trial state could not be saved to preferences ({0})",
                    e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Writes the marker copy via a temporary file in the same folder and an
     * atomic replace where supported, so a crash does not leave a truncated
     * record.
     */
    boolean writeMarker(TrialRecord record) {
        Path dir = markerFile.toAbsolutePath().getParent();
        Path tmp = null;
        try {
            byte[] bytes = crypto.seal(gson.toJson(record)).getBytes(StandardCharsets.UTF_8);
            // The temporary file sits in the marker's own folder so that the move is a rename on
            // the same file system, which atomic moves require.
            tmp = Files.createTempFile(dir, MARKER_FILE_NAME + '.', ".tmp");
            Files.write(tmp, bytes);
            try {
                Files.move(tmp, markerFile, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Where atomic moves are unsupported, a plain replace is used; a crash during it
                // is not covered by the atomicity guarantee.
                Files.move(tmp, markerFile, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Trial marker could not be written ({0})", e.getClass().getSimpleName());
            return false;
        } finally {
            // After a successful move the temporary path no longer exists and this delete does
            // nothing; it only cleans up after a failed write or move.
            if (tmp != null) {
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException ignored) {
                    // Best-effort cleanup of the temporary file.
                }
            }
        }
    }

    /**
     * Whether the license preferences carry an activation value, either in the
     * license root or in one of its child nodes. {@code false} when the
     * preferences cannot be inspected.
     */
    boolean hasPaidActivationHistory() {
        try {
            if (hasActivationValue(licenseRoot)) {
                return true;
            }
            // The root and its direct children are searched; deeper descendants are not.
            for (String child : licenseRoot.childrenNames()) {
                // A child listed a moment ago may have been removed in between, so its existence
                // is checked before node() would create it again.
                if (licenseRoot.nodeExists(child) && hasActivationValue(licenseRoot.node(child))) {
                    return true;
                }
            }
            return false;
        } catch (BackingStoreException | IllegalStateException e) {
            LOGGER.log(Level.WARNING, "License preferences could not be inspected ({0})", e.getClass().getSimpleName());
            return false;
        }
    }

    private static boolean hasActivationValue(Preferences node) {
        String value = node.get(KEY_ACTIVATION, null);
        // An empty value counts the same as an absent key.
        return value != null && !value.isEmpty();
    }
}
