/*
 * Replaces a list of files and directories under a JSON journal, so that an interrupted restore
 * can be undone or completed. apply first records every target in the journal with phase STAGING.
 * It then writes and verifies each new item as a "<name>.restore-new" sibling and marks the
 * journal PREPARED. Next it moves each live item to "<name>.restore-old" and the staged item into
 * place, re-verifies the result and marks the journal COMMITTED. rollForward then moves the old
 * items into the retain directory and deletes the journal, while rollBack reverses the swap
 * instead. A leftover journal must be cleared by recover before apply will run again.
 */
package com.brirelio.pro.collections.backup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Crash-safe replacement of a set of files and directories.
 *
 * <p>Each new item is first written and synced beside its real target and
 * checked byte for byte before the first real item is touched. Then targets
 * are moved aside one by one and the new items moved in. A small journal lets
 * startup either discard an incomplete replacement or finish a completed one,
 * so a crash cannot silently mix old and restored data. After the replacement
 * is committed, the old data is moved (or copied and then deleted) into a
 * retain directory.
 */
final class RestoreTransaction {

    /**
     * The journal sits in the collections directory, and its mere presence marks a restore in
     * progress for apply, recover and pending.
     */
    static final String JOURNAL_FILE = "restore-journal.json";
    /**
     * Appears only in the recovery instructions built by damagedJournal; no method here reads or
     * writes a file of that name.
     */
    static final String DAMAGED_JOURNAL_FILE = "restore-journal.damaged.json";
    /**
     * sibling appends these suffixes to the full file name: a target data.json is staged as
     * data.json.restore-new and moved aside as data.json.restore-old.
     */
    static final String NEW_SUFFIX = ".restore-new";
    static final String OLD_SUFFIX = ".restore-old";
    /**
     * A subfolder of the journal's retain directory that receives the moved-aside old items during
     * roll-forward.
     */
    static final String REPLACED_DIRECTORY = "replaced";
    /**
     * writeJournal and readJournal share this instance, so the journal is written and parsed with
     * the same settings.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Logger LOGGER = Logger.getLogger(RestoreTransaction.class.getName());

    /**
     * recover rolls forward only on COMMITTED and rolls back on either other phase; rollBack also
     * reads STAGING to know that nothing has been moved in yet.
     */
    enum Phase { STAGING, PREPARED, COMMITTED }

    /** Points at which the hook is called during apply and roll-forward. */
    enum Step { STAGED, PREPARED, LIVE_MOVED_ASIDE, NEW_MOVED_IN, SWAPPED, COMMITTED, RETAINED }

    /**
     * An exception thrown at any step before COMMITTED makes apply roll back. One thrown at
     * COMMITTED escapes apply with the journal still committed, and one thrown at RETAINED is only
     * logged by apply; recover passes a hook that does nothing.
     */
    interface Hook { void at(Step step) throws IOException; }

    /** One item to replace. Never supply both a file and a directory. */
    static final class Item {
        /**
         * Stored as an absolute path so the journal entry passes readJournal's isAbsolute check on
         * recovery.
         */
        final Path target;
        /**
         * For a replacement exactly one of file and directory is set; when both are null the
         * target is removed and nothing is staged.
         */
        final byte[] file;
        /**
         * Maps each child name to its bytes; child rejects names with separators, and checkContent
         * requires the directory to hold exactly these names and no others.
         */
        final Map<String, byte[]> directory;

        private Item(Path target, byte[] file, Map<String, byte[]> directory) {
            this.target = target.toAbsolutePath();
            this.file = file;
            this.directory = directory;
        }

        static Item file(Path target, byte[] content) {
            // The array is cloned, so later changes by the caller cannot alter what is written and
            // then verified.
            return new Item(target, content.clone(), null);
        }

        static Item directory(Path target, Map<String, byte[]> files) {
            return new Item(target, null, new LinkedHashMap<>(files));
        }

        /**
         * A removal moves the live target aside if it exists and moves nothing in; the post-swap
         * check fails if anything is found at the target afterwards.
         */
        static Item remove(Path target) {
            return new Item(target, null, null);
        }

        boolean hasNew() {
            return file != null || directory != null;
        }
    }

    /**
     * Gson serializes these fields as they are; readJournal rejects any other formatVersion, a
     * missing phase, target list or retain directory, and any target without an absolute path.
     */
    static final class Journal {
        int formatVersion = 1;
        Phase phase;
        String createdAt;
        String retainDirectory;
        List<Target> targets = new ArrayList<>();

        static final class Target {
            String path;
            /**
             * existedBefore and hasNew let rollBack remove a new item that was moved in where
             * there is no old copy to put back.
             */
            boolean existedBefore;
            boolean hasNew;
        }
    }

    private RestoreTransaction() {}

    /**
     * Anything that fails before the committed journal is durable is rolled back and rethrown; a
     * failure during the later cleanup is logged instead.
     */
    static void apply(Path collectionsDirectory, Path retainDirectory,
            List<Item> items, Hook hook) throws IOException {
        Path journalFile = collectionsDirectory.resolve(JOURNAL_FILE);
        // A leftover journal means recover has not finished, and starting here would overwrite the
        // record needed to undo or complete the earlier restore.
        if (Files.exists(journalFile, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("A previous restore has not finished. Restart SEPA Generator Pro and try again.");
        // Stale temporary items are not trusted recovery data, but are not live data
        // either. A conservative failure is better than deleting something unknown.
        for (Item item : items) {
            // Only .restore-old leftovers block the restore; a leftover .restore-new is deleted
            // before staging below.
            if (exists(sibling(item.target, OLD_SUFFIX)))
                throw new IOException("A file left by an earlier restore is in the way: "
                        + sibling(item.target, OLD_SUFFIX) + ". Move it elsewhere and try again.");
        }

        Journal journal = new Journal();
        journal.phase = Phase.STAGING;
        journal.createdAt = Instant.now().toString();
        journal.retainDirectory = retainDirectory.toAbsolutePath().toString();
        for (Item item : items) {
            Journal.Target t = new Journal.Target();
            t.path = item.target.toString();
            // Captured before anything moves, so rollBack can tell a new item that was moved in
            // apart from data that was there before.
            t.existedBefore = exists(item.target);
            t.hasNew = item.hasNew();
            journal.targets.add(t);
        }
        // The STAGING journal is durable before the first staged item appears, so a crash during
        // staging is rolled back and the partial .restore-new items are removed.
        writeJournal(journalFile, journal);

        boolean committed = false;
        try {
            for (Item item : items) {
                if (!item.hasNew()) continue;
                Path staged = sibling(item.target, NEW_SUFFIX);
                // Without this, leftover children of an earlier staged directory would remain
                // after createDirectories and make the exact-name check in checkContent fail.
                deleteRecursively(staged);
                write(staged, item);
                checkContent(staged, item);
            }
            hook.at(Step.STAGED);

            journal.phase = Phase.PREPARED;
            // PREPARED must be durable before the first move, because from here rollBack may find
            // new items already moved in.
            writeJournal(journalFile, journal);
            hook.at(Step.PREPARED);

            // Each target is moved aside and then replaced before the next one; a crash between
            // the two steps leaves only a .restore-old sibling, which rollBack moves back.
            for (Item item : items) {
                if (exists(item.target)) {
                    move(item.target, sibling(item.target, OLD_SUFFIX));
                    hook.at(Step.LIVE_MOVED_ASIDE);
                }
                if (item.hasNew()) {
                    move(sibling(item.target, NEW_SUFFIX), item.target);
                    hook.at(Step.NEW_MOVED_IN);
                }
            }
            hook.at(Step.SWAPPED);

            // Re-check the live targets after the swap, so unexpected file-system
            // behaviour cannot leave unverified data behind a committed journal.
            for (Item item : items) {
                if (item.hasNew()) {
                    checkContent(item.target, item);
                } else if (exists(item.target)) {
                    throw new IOException("Restored data could not be verified: " + item.target);
                }
            }

            // Written only after every target has been re-verified; from this point recovery
            // completes the restore instead of undoing it.
            journal.phase = Phase.COMMITTED;
            writeJournal(journalFile, journal);
            committed = true;
            hook.at(Step.COMMITTED);
        } catch (IOException | RuntimeException e) {
            // Once committed, the swap must not be undone, so the exception propagates and a later
            // recover finishes the retention.
            if (committed) throw e;
            try {
                rollBack(journalFile, journal);
            } catch (IOException | RuntimeException recoveryFailure) {
                // The journal stays in place, so a later restart can retry the rollback.
                e.addSuppressed(recoveryFailure);
            }
            throw e;
        }

        // The restore is complete once an unambiguous committed journal is durable.
        // Retiring old data is cleanup; if it fails, the next start finishes it from
        // the journal instead of reporting a completed restore as failed.
        try {
            rollForward(journalFile, journal, hook);
        } catch (IOException | RuntimeException cleanupFailure) {
            LOGGER.log(Level.WARNING, "Restore completed; replaced data will be tidied on next start", cleanupFailure);
        }
    }

    /**
     * At startup, a COMMITTED journal is completed with a no-op hook and any other phase is
     * undone; a journal that fails validation throws damagedJournal's message before anything is
     * touched.
     */
    static void recover(Path collectionsDirectory) throws IOException {
        Path journalFile = collectionsDirectory.resolve(JOURNAL_FILE);
        if (!Files.exists(journalFile, LinkOption.NOFOLLOW_LINKS)) return;
        Journal journal = readJournal(journalFile);
        if (journal.phase == Phase.COMMITTED) rollForward(journalFile, journal, step -> {});
        else rollBack(journalFile, journal);
    }

    /**
     * True until rollBack or rollForward has deleted the journal file.
     */
    static boolean pending(Path collectionsDirectory) {
        return Files.exists(collectionsDirectory.resolve(JOURNAL_FILE), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Walks the targets in the reverse of apply's order. Restoring an existing old copy and
     * deleting the staged item can both be repeated, so a rollback interrupted by a crash runs
     * again from the same journal on the next start.
     */
    private static void rollBack(Path journalFile, Journal journal) throws IOException {
        List<Journal.Target> targets = new ArrayList<>(journal.targets);
        Collections.reverse(targets);
        for (Journal.Target t : targets) {
            Path live = Paths.get(t.path);
            Path old = sibling(live, OLD_SUFFIX);
            Path staged = sibling(live, NEW_SUFFIX);
            // In STAGING nothing has been moved yet, so any file at a target that did not exist
            // before was not put there by this restore; that path is left alone and only the
            // staged copy is deleted.
            if (exists(old)) {
                // Put the old data back in place of anything already moved in.
                deleteRecursively(live);
                move(old, live);
            } else if (!t.existedBefore && t.hasNew
                    && journal.phase != Phase.STAGING && !exists(staged)) {
                // The new item was already moved in where nothing existed before.
                deleteRecursively(live);
            }
            deleteRecursively(staged);
        }
        // The journal is deleted last, so a crash in the middle of the rollback repeats it on the
        // next start.
        Files.deleteIfExists(journalFile);
    }

    private static void rollForward(Path journalFile, Journal journal,
            Hook hook) throws IOException {
        Path retain = Paths.get(journal.retainDirectory).resolve(REPLACED_DIRECTORY);
        for (Journal.Target t : journal.targets) {
            Path live = Paths.get(t.path);
            // After commit every new item is already in place, so any staged copy still present is
            // surplus and deleting it can be repeated safely.
            deleteRecursively(sibling(live, NEW_SUFFIX));
            Path old = sibling(live, OLD_SUFFIX);
            if (exists(old)) {
                Files.createDirectories(retain);
                // uniqueName keeps earlier retained data: if replaced/data.json already exists,
                // the next copy becomes data.json-2, then data.json-3.
                Path preserved = uniqueName(retain, live.getFileName().toString());
                retainItem(old, preserved);
                hook.at(Step.RETAINED);
            }
        }
        // The journal is removed only after all replaced data has been retained.
        Files.deleteIfExists(journalFile);
    }

    /**
     * A file item is written as one synced file; a directory item becomes a directory of synced
     * files, each named through child.
     */
    private static void write(Path staged, Item item) throws IOException {
        if (item.file != null) {
            writeSynced(staged, item.file);
            return;
        }
        Files.createDirectories(staged);
        for (Map.Entry<String, byte[]> e : item.directory.entrySet())
            writeSynced(child(staged, e.getKey()), e.getValue());
    }

    /**
     * Reads everything back from disk. A file must be a regular file, not a link, with identical
     * bytes; a directory must list exactly the expected names, each a regular file with identical
     * bytes. apply calls this after staging and again after the swap.
     */
    private static void checkContent(Path path, Item item) throws IOException {
        if (item.file != null) {
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                    || !Arrays.equals(Files.readAllBytes(path), item.file))
                throw new IOException("Restored data could not be written correctly: " + path);
            return;
        }
        Set<String> found = new HashSet<>();
        try (DirectoryStream<Path> children = Files.newDirectoryStream(path)) {
            for (Path child : children) found.add(child.getFileName().toString());
        }
        if (!found.equals(item.directory.keySet()))
            throw new IOException("Restored data could not be written correctly: " + path);
        for (Map.Entry<String, byte[]> e : item.directory.entrySet()) {
            Path child = child(path, e.getKey());
            if (!Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS)
                    || !Arrays.equals(Files.readAllBytes(child), e.getValue()))
                throw new IOException("Restored data could not be written correctly: " + child);
        }
    }

    /** Resolves a name directly inside the directory, rejecting any path separators. */
    private static Path child(Path directory, String name) throws IOException {
        // normalize turns "." or ".." into a path whose parent is not the directory (dir/..
        // becomes dir's parent), so the parent comparison rejects them; both separator characters
        // are also checked literally on every platform.
        Path child = directory.resolve(name).normalize();
        if (!directory.equals(child.getParent()) || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0)
            throw new IOException("Unexpected file name " + name);
        return child;
    }

    static void writeSynced(Path file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            out.write(bytes);
            // force(true) flushes both content and metadata to the storage device before close, so
            // later steps can rely on the bytes being written.
            out.getChannel().force(true);
        }
    }

    private static void writeJournal(Path journalFile, Journal journal) throws IOException {
        // The journal is written to a .tmp sibling and then renamed over the real one, so where
        // atomic replace is supported a crash leaves either the previous journal or the new one,
        // never a partial file.
        Path tmp = journalFile.resolveSibling(JOURNAL_FILE + ".tmp");
        writeSynced(tmp, GSON.toJson(journal).getBytes(StandardCharsets.UTF_8));
        try {
            Files.move(tmp, journalFile, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, journalFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Journal readJournal(Path journalFile) throws IOException {
        Journal journal = null;
        try {
            journal = GSON.fromJson(new String(Files.readAllBytes(journalFile),
                    StandardCharsets.UTF_8), Journal.class);
        } catch (JsonParseException ignored) {
            // Reported in the same safe, non-destructive way as every invalid marker.
        }
        // Gson builds Journal through its no-argument constructor, so a record missing
        // formatVersion keeps the value 1; empty or unparsable content leaves journal null and is
        // reported as damaged.
        if (journal == null || journal.formatVersion != 1 || journal.phase == null
                || journal.targets == null || journal.retainDirectory == null)
            throw damagedJournal(journalFile);
        for (Journal.Target t : journal.targets) {
            if (t == null || t.path == null || !Paths.get(t.path).isAbsolute())
                throw damagedJournal(journalFile);
        }
        return journal;
    }

    /**
     * Only builds the message; the caller throws it. Renaming the journal and every suffixed
     * leftover, as it instructs, clears the checks at the start of apply so a fresh restore can
     * run.
     */
    static IOException damagedJournal(Path journalFile) {
        Path folder = journalFile.getParent();
        return new IOException("A restore was interrupted and its recovery record is damaged, so SEPA Generator Pro cannot "
                + "tell whether to undo or complete it. Nothing has been changed or deleted.\n\n"
                + "To recover safely:\n"
                + "1. Close SEPA Generator Pro. Copy the folder " + folder
                + " and your payment profile, import mapping and settings files to a safe place.\n"
                + "2. Rename " + JOURNAL_FILE + " in that folder to " + DAMAGED_JOURNAL_FILE
                + ". In the same places, add “.damaged” to the name of every item ending in “"
                + NEW_SUFFIX + "” or “" + OLD_SUFFIX + "”.\n"
                + "3. Start SEPA Generator Pro and use Backup & Restore > Restore… in Collections "
                + "to restore the backup you were restoring, or the safety copy in the “pre-restore” folder "
                + "to return to your previous data. A complete restore replaces any partly restored data.");
    }

    /**
     * Falls back to a plain move when atomic rename is unsupported; without REPLACE_EXISTING the
     * plain move fails if the destination exists.
     */
    private static void move(Path source, Path destination) throws IOException {
        try {
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, destination);
        }
    }

    /**
     * Any IOException from the move leads to copy-then-delete, and the source is deleted only
     * after the whole copy has succeeded.
     */
    private static void retainItem(Path source, Path destination) throws IOException {
        try {
            move(source, destination);
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "Copying replaced item instead of moving it: " + source, e);
            copyRecursively(source, destination);
            deleteRecursively(source);
        }
    }

    private static Path uniqueName(Path directory, String name) {
        Path candidate = directory.resolve(name);
        // Numbering starts at 2, so the first duplicate of "a" is "a-2".
        for (int i = 2; Files.exists(candidate, LinkOption.NOFOLLOW_LINKS); i++)
            candidate = directory.resolve(name + "-" + i);
        return candidate;
    }

    static boolean exists(Path path) {
        // NOFOLLOW_LINKS makes a symbolic link count as present even when its target is missing.
        return Files.exists(path, LinkOption.NOFOLLOW_LINKS);
    }

    static Path sibling(Path target, String suffix) {
        return target.resolveSibling(target.getFileName() + suffix);
    }

    /**
     * A missing path is a no-op; because walkFileTree does not follow links by default, a link is
     * deleted itself rather than the contents it points to.
     */
    static void deleteRecursively(Path path) throws IOException {
        if (!exists(path)) return;
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // Rethrows a failure to list the directory instead of attempting to delete a
                // directory that may not be empty.
                if (exc != null) throw exc;
                try { Files.delete(dir); } catch (NoSuchFileException ignored) {}
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void copyRecursively(Path source, Path destination) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Relative parts are converted to a String before resolving, so the source and
                // destination may belong to different file-system providers.
                Files.createDirectories(destination.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // COPY_ATTRIBUTES keeps timestamps; without REPLACE_EXISTING, copying onto an
                // existing file fails, and retainItem then leaves the source in place.
                Files.copy(file, destination.resolve(source.relativize(file).toString()),
                        StandardCopyOption.COPY_ATTRIBUTES);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
