package com.brirelio.pro.collections.backup;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes encrypted backup files into the chosen folder: wraps the package in a
 * {@code .sepabackup} envelope, hardens every write (partial file in the same
 * folder → fsync → verify by read-back and round trip → atomic same-directory
 * publish), and applies {@link RetentionPolicy} so the folder keeps a bounded
 * set of restore points for this installation.
 */
public class BackupWriter {

    public static final String EXTENSION = ".sepabackup";
    /** File name: {@code SEPA-Generator-Pro-Backup-<UTC timestamp>Z-<installation id>.sepabackup}. */
    static final String PREFIX = "SEPA-Generator-Pro-Backup-";
    /** An older file name prefix, still recognised as this installation's history. */
    static final String LEGACY_PREFIX = "SEPA-Collections-Backup-";
    static final String PARTIAL_SUFFIX = ".partial";
    /** A partial file untouched for this long is an interrupted run, not one in flight. */
    static final long STALE_PARTIAL_MILLIS = 60 * 60 * 1000;

    /**
     * The UTC timestamp in file names, e.g. 2024-03-05T14:07:09Z becomes 20240305-140709.
     */
    private static final DateTimeFormatter NAME_TIME =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Group 1 is the timestamp and group 2 the eight-hex-digit installation id; legacy names match
     * too, so they are listed and pruned with current ones.
     */
    private static final Pattern NAME = Pattern.compile(
            "(?:" + Pattern.quote(PREFIX) + "|" + Pattern.quote(LEGACY_PREFIX) + ")(\\d{8}-\\d{6})Z-([0-9a-f]{8})"
                    + Pattern.quote(EXTENSION));
    /**
     * Any prefixed partial name matches here; the directory glob that feeds it already limits
     * candidates to one installation id.
     */
    private static final Pattern PARTIAL_NAME = Pattern.compile(
            "(?:" + Pattern.quote(PREFIX) + "|" + Pattern.quote(LEGACY_PREFIX) + ").*"
                    + Pattern.quote(EXTENSION) + Pattern.quote(PARTIAL_SUFFIX));
    private static final Logger LOGGER = Logger.getLogger(BackupWriter.class.getName());

    /** The step boundaries a {@link Hook} is called at. */
    enum Step { PARTIAL_WRITTEN, VERIFIED, PUBLISHED }

    /** Hook invoked at each {@link Step}; a no-op by default. */
    interface Hook {
        void at(Step step) throws IOException;
    }

    private final Hook hook;

    public BackupWriter() {
        // The default hook does nothing, so production runs only pay for the verification steps.
        this(step -> {
        });
    }

    BackupWriter(Hook hook) {
        this.hook = hook;
    }

    /**
     * Encrypts {@code plaintext} into a new backup file in {@code directory},
     * verifies it, publishes it atomically, and then prunes this installation's
     * older restore points to the {@link RetentionPolicy} retention.
     *
     * @throws IOException leaving the folder untouched except this file's own
     *         interrupted partials, which the next run removes
     */
    public BackupResult write(Path directory, String installationId, byte[] plaintext, char[] password,
            int iterations, Instant now) throws IOException {
        if (directory == null || !Files.isDirectory(directory)) {
            throw new IOException("The backup folder " + directory
                    + " is not available. Connect the drive or network location, or"
                    + " choose another folder.");
        }
        // Runs before the new partial exists, so only earlier interrupted runs can be removed,
        // never this one.
        removeStalePartials(directory, installationId, now);

        byte[] envelope = BackupCrypto.encrypt(plaintext, password, iterations);
        Instant stamp = now;
        Path target = directory.resolve(fileName(stamp, installationId));
        // Up to 60 one-second bumps are tried, so a second run in the same second is named a
        // second later; past that the run gives up.
        int bumps = 0;
        // A leftover partial also blocks the slot, so a run never overwrites another run's
        // unfinished file.
        while (Files.exists(target) || Files.exists(partialOf(target))) {
            // Two runs in the same second: the name is ours but the slot is taken.
            if (bumps++ == 60) {
                throw new IOException(
                        "Could not choose a new backup file name in " + directory + ".");
            }
            stamp = stamp.plusSeconds(1);
            target = directory.resolve(fileName(stamp, installationId));
        }
        Path partial = partialOf(target);
        // Tells the failure path whether the target is now this run's own published file and may
        // be deleted.
        boolean published = false;
        try {
            try (FileOutputStream out = new FileOutputStream(partial.toFile())) {
                out.write(envelope);
                // Forces the bytes to the device before verifying, so the read-back reflects
                // stored data rather than only the cache.
                out.getChannel().force(true);
            }
            hook.at(Step.PARTIAL_WRITTEN);

            // Prove the written bytes decrypt back to the plaintext and parse as
            // a backup package before anything is published.
            verify(partial, envelope, plaintext, password);
            hook.at(Step.VERIFIED);

            publish(partial, target);
            published = true;
            hook.at(Step.PUBLISHED);

            // Read the final file back to make sure the published folder copy is
            // really the verified package.
            if (!Arrays.equals(Files.readAllBytes(target), envelope)) {
                throw new IOException("The backup file could not be read back correctly from "
                        + directory + ".");
            }
        } catch (IOException | RuntimeException e) {
            Files.deleteIfExists(partial);
            if (published) {
                Files.deleteIfExists(target);
            }
            // Cleanup runs before rethrowing, so the only files a failure can leave are partials
            // that deleteIfExists could not remove.
            throw e;
        }

        String sha256 = BackupPackage.sha256(envelope);
        // Pruning happens only after a published, verified file exists, so retention never deletes
        // the last good backup first.
        List<String> pruned = prune(directory, installationId, target.getFileName().toString(), now);
        return new BackupResult(target, stamp, envelope.length, sha256, pruned);
    }

    /**
     * Lists this installation's backup files in {@code directory} with their
     * creation times decoded from the file names.
     */
    public static Map<String, Instant> snapshots(Path directory, String installationId) throws IOException {
        Map<String, Instant> found = new HashMap<>();
        // The glob is a coarse prefilter; the NAME regex and the id comparison decide what belongs
        // to this installation.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(
                directory, "SEPA-*" + EXTENSION)) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                Matcher matcher = NAME.matcher(name);
                if (!Files.isRegularFile(file) || !matcher.matches()
                        || !matcher.group(2).equals(installationId)) {
                    continue;
                }
                try {
                    // The regex allows impossible times such as month 13; those fail to parse here
                    // and are skipped.
                    found.put(name, LocalDateTime.parse(matcher.group(1), NAME_TIME)
                            .toInstant(ZoneOffset.UTC));
                } catch (DateTimeParseException ignored) {
                    // A lookalike file; not ours.
                }
            }
        }
        return found;
    }

    static String fileName(Instant time, String installationId) {
        return PREFIX + NAME_TIME.format(time.atOffset(ZoneOffset.UTC)) + "Z-" + installationId + EXTENSION;
    }

    private static Path partialOf(Path target) {
        return target.resolveSibling(target.getFileName() + PARTIAL_SUFFIX);
    }

    /** Re-reads the partial file and proves it yields the original plaintext. */
    private static void verify(Path partial, byte[] envelope, byte[] plaintext, char[] password)
            throws IOException {
        byte[] written = Files.readAllBytes(partial);
        if (!Arrays.equals(written, envelope)) {
            throw new IOException("The backup file could not be written completely.");
        }
        byte[] decrypted = BackupCrypto.decrypt(written, password);
        if (!Arrays.equals(decrypted, plaintext)) {
            throw new IOException("The backup file did not decrypt to the expected content.");
        }
        BackupPackage.unpack(decrypted); // the round trip must also parse
    }

    /**
     * Same-directory moves are usually atomic; where they are not supported, a plain move is the
     * fallback.
     */
    private static void publish(Path partial, Path target) throws IOException {
        try {
            Files.move(partial, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(partial, target);
        }
    }

    /** Removes this installation's expired backups; best-effort per file. */
    private static List<String> prune(Path directory, String installationId, String newest, Instant now) {
        List<String> pruned = new ArrayList<>();
        try {
            Map<String, Instant> before = snapshots(directory, installationId);
            Set<String> delete = RetentionPolicy.toDelete(before, now);
            // Also protects a bumped stamp that may look newer than now to the retention policy.
            delete.remove(newest); // never prune the file this run just wrote
            for (String name : delete) {
                try {
                    if (Files.deleteIfExists(directory.resolve(name))) {
                        pruned.add(name);
                    }
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Could not remove old backup " + name, e);
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not list old backups in " + directory, e);
        }
        return Collections.unmodifiableList(pruned);
    }

    /** Tidies this installation's own long-past interrupted partials; best-effort. */
    private static void removeStalePartials(Path directory, String installationId, Instant now) {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(
                directory, "SEPA-*-" + installationId + EXTENSION + PARTIAL_SUFFIX)) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                if (!PARTIAL_NAME.matcher(name).matches()) {
                    continue;
                }
                // A partial younger than one hour may belong to a concurrent run and is left
                // alone.
                if (now.toEpochMilli() - Files.getLastModifiedTime(file).toMillis()
                        > STALE_PARTIAL_MILLIS) {
                    Files.deleteIfExists(file);
                }
            }
        } catch (IOException e) {
            // Logged at FINE because leftover partials do not block this backup.
            LOGGER.log(Level.FINE, "Could not tidy interrupted backups in " + directory, e);
        }
    }

    /** What a completed backup run actually left behind in the folder. */
    public static final class BackupResult {
        private final Path file;
        private final Instant createdAt;
        private final long size;
        private final String sha256;
        private final List<String> pruned;

        BackupResult(Path file, Instant createdAt, long size, String sha256, List<String> pruned) {
            this.file = file;
            this.createdAt = createdAt;
            this.size = size;
            this.sha256 = sha256;
            this.pruned = pruned;
        }

        public Path getFile() {
            return file;
        }

        public Instant getCreatedAt() {
            return createdAt;
        }

        public long getSize() {
            return size;
        }

        /** SHA-256 of the encrypted file. */
        public String getSha256() {
            return sha256;
        }

        /** Older backups removed by the retention policy. */
        public List<String> getPruned() {
            return pruned;
        }
    }
}
