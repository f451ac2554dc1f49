package com.brirelio.pro.mapping;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirelio.pro.storage.LegacyDataMigration;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Persists {@link ImportMapping}s as a single human-readable JSON document, by
 * default at {@code ~/.sepa-generator-pro-import-mappings.json}. The location can be
 * overridden via the {@value #OVERRIDE_PROPERTY} system property.
 *
 * <h3>Failure behaviour</h3>
 * <ul>
 *   <li>Reading a missing file is never an error: it simply contains no mappings.</li>
 *   <li>A root element without a {@code formatVersion}, an unsupported version or an
 *       unparseable body is reported as <em>unreadable</em>.</li>
 *   <li>A single unusable entry among valid ones is skipped and recorded as a
 *       <em>problem</em>; it never fails the whole store or erases the other mappings.</li>
 *   <li>Before rewriting an <em>unreadable</em> file, a timestamped backup copy is
 *       created first and the backup path is logged.</li>
 *   <li>Saves go through a temporary sibling file and an atomic move when supported.</li>
 * </ul>
 */
public final class MappingStore {

    private static final Logger LOGGER = Logger.getLogger(MappingStore.class.getName());

    /** System property pointing at an alternative mapping file. */
    public static final String OVERRIDE_PROPERTY = "sepa.mappings.file";

    private static final String DEFAULT_FILE_NAME = ".sepa-generator-pro-import-mappings.json";

    /** Older mapping file name, migrated/read on first use. */
    private static final String LEGACY_FILE_NAME = ".sepa-generator-import-mappings.json";

    /** Mapping storage format version supported by this version of the application. */
    static final int FORMAT_VERSION = 1;

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /** Null when resolved dynamically from the system property. */
    private final File fixedFile;

    public MappingStore() {
        this(null);
    }

    public MappingStore(File fixedFile) {
        this.fixedFile = fixedFile;
    }

    /** Resolves the store file, evaluating the override property at call time. */
    public File file() {
        if (fixedFile != null) {
            return fixedFile;
        }
        // Read on every call rather than cached, so changing the system property redirects later
        // loads and saves of this instance.
        String override = System.getProperty(OVERRIDE_PROPERTY);
        if (override != null && !override.isEmpty()) {
            return new File(override);
        }
        return resolveDefaultFile(new File(System.getProperty("user.home")));
    }

    /**
     * The file mappings are / would be stored in, computed WITHOUT performing the
     * one-time legacy-data migration, so that read-only callers cause no filesystem
     * side effects beyond reading.
     */
    public static File locateWithoutMigration() {
        String override = System.getProperty(OVERRIDE_PROPERTY);
        if (override != null && !override.isEmpty()) {
            return new File(override);
        }
        File home = new File(System.getProperty("user.home"));
        File current = new File(home, DEFAULT_FILE_NAME);
        File legacy = new File(home, LEGACY_FILE_NAME);
        // Falls back to the legacy file only while the current one is absent, mirroring what the
        // migration would choose without moving anything.
        return (!current.exists() && legacy.isFile()) ? legacy : current;
    }

    /** Migrates {@value #LEGACY_FILE_NAME} into {@value #DEFAULT_FILE_NAME}, once. */
    static File resolveDefaultFile(File home) {
        File current = new File(home, DEFAULT_FILE_NAME);
        File legacy = new File(home, LEGACY_FILE_NAME);
        return LegacyDataMigration.migrateOnce(current, legacy);
    }

    /** Returns all valid stored mappings (unusable entries are skipped, not errors). */
    public synchronized List<ImportMapping> list() {
        // Each call reparses the file; the returned list is a fresh copy owned by the caller, not
        // a live view of the store.
        return load().mappings;
    }

    /** Returns the stored mapping with the given identifier, if any. */
    public synchronized ImportMapping findById(String id) {
        if (id == null) {
            return null;
        }
        for (ImportMapping mapping : load().mappings) {
            if (id.equals(mapping.getId())) {
                return mapping;
            }
        }
        return null;
    }

    /** False if the store file exists but could not be read as a supported document. */
    public synchronized boolean isReadable() {
        return !load().unreadable;
    }

    /** Messages describing unusable entries or an unreadable file. Never null. */
    public synchronized List<String> loadProblems() {
        return load().problems;
    }

    /**
     * Inserts or replaces the mapping identified by {@link ImportMapping#getId()}.
     * The mapping is validated with {@link MappingCompatibility#definitionProblems}
     * before anything is written, so an invalid mapping is never saved.
     * Names must be unique (compared trimmed and case-insensitively) per payment kind,
     * so a duplicate is rejected on save.
     *
     * @return The stored instance (with trimmed name; a replaced mapping keeps its
     *         creation timestamp and gets a refreshed update timestamp).
     * @throws IOException              if the store cannot be written.
     * @throws IllegalArgumentException if the mapping or its name is invalid.
     */
    public synchronized ImportMapping save(ImportMapping mapping) throws IOException {
        List<String> definitionProblems = MappingCompatibility.definitionProblems(mapping);
        if (!definitionProblems.isEmpty()) {
            throw new IllegalArgumentException(
                    "The mapping cannot be saved:\n" + join(definitionProblems, "\n"));
        }

        // Loading again inside the synchronized save means a concurrent writer in another process
        // is seen only up to this point; the rewrite below replaces whatever the file held then.
        LoadResult state = load();
        List<ImportMapping> mappings = state.mappings;

        // Uniqueness is per kind, so "Payroll" may exist once as a credit transfer and once as a
        // direct debit; " payroll " and "PAYROLL" collide within one kind.
        String normalizedName = mapping.getName().trim().toLowerCase(Locale.ROOT);
        for (ImportMapping existing : mappings) {
            if (existing.getId().equals(mapping.getId())) {
                // Skipping the same id lets a rename or re-save pass the duplicate check against
                // its own previous version.
                continue; // re-saving the same mapping under its own name is fine
            }
            if (existing.getKind() == mapping.getKind()
                    && existing.getName().trim().toLowerCase(Locale.ROOT).equals(normalizedName)) {
                throw new IllegalArgumentException("A mapping named \"" + existing.getName()
                        + "\" already exists for " + mapping.getKind().getDisplayLabel().toLowerCase()
                        + ". Choose a different name.");
            }
        }

        ImportMapping stored = null;
        for (int i = 0; i < mappings.size(); i++) {
            if (mappings.get(i).getId().equals(mapping.getId())) {
                // A replacement keeps the stored createdAt and stamps updatedAt with the current
                // time, ignoring the timestamps carried by the incoming mapping.
                stored = new ImportMapping(mapping.getId(), mapping.getName().trim(),
                        mapping.getKind(), mapping.getColumns(),
                        mappings.get(i).getCreatedAt(), System.currentTimeMillis());
                mappings.set(i, stored);
                break;
            }
        }
        if (stored == null) {
            // A new entry keeps the caller's timestamps as given.
            stored = new ImportMapping(mapping.getId(), mapping.getName().trim(),
                    mapping.getKind(), mapping.getColumns(),
                    mapping.getCreatedAt(), mapping.getUpdatedAt());
            mappings.add(stored);
        }

        // If the file was unreadable, state.mappings is empty, so this write replaces the old
        // content with only the new mapping; the backup taken in write() keeps the old bytes.
        write(mappings, state);
        return stored;
    }

    /**
     * Deletes the mapping with the given identifier.
     *
     * @return True if a mapping was removed.
     * @throws IOException if the store cannot be written.
     */
    public synchronized boolean delete(String id) throws IOException {
        LoadResult state = load();
        List<ImportMapping> mappings = state.mappings;
        for (int i = 0; i < mappings.size(); i++) {
            if (mappings.get(i).getId().equals(id)) {
                mappings.remove(i);
                // Removes only the first match; load() already drops duplicate ids, so at most one
                // can exist.
                write(mappings, state);
                return true;
            }
        }
        return false;
    }

    private LoadResult load() {
        File file = file();
        // A missing file is an empty, readable store, not an error.
        if (!file.exists()) {
            return LoadResult.empty();
        }

        StoreDocument document;
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            document = gson.fromJson(reader, StoreDocument.class);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unreadable mapping store: " + file.getAbsolutePath(), e);
            return LoadResult.unreadable("The saved mappings file could not be read. It will be "
                    + "preserved as a backup when a new mapping is saved.");
        }

        // Gson returns null for an empty document.
        if (document == null) {
            return LoadResult.unreadable("The saved mappings file is empty or not valid JSON.");
        }
        if (document.formatVersion == null) {
            // A current file always carries formatVersion; its absence means this is a
            // legacy or corrupt store.
            return LoadResult.unreadable("The saved mappings file does not declare a format "
                    + "version and cannot be loaded safely.");
        }
        // Any version other than 1, older or newer, is refused rather than guessed at.
        if (document.formatVersion != FORMAT_VERSION) {
            return LoadResult.unreadable("The saved mappings file uses format version "
                    + document.formatVersion + ", which this version of the application does "
                    + "not support.");
        }

        LoadResult result = LoadResult.empty();
        if (document.mappings == null) {
            // A versioned document without a mappings array is valid and empty.
            return result;
        }
        for (int i = 0; i < document.mappings.size(); i++) {
            ImportMapping mapping = toDomain(document.mappings.get(i), i + 1, result.problems);
            if (mapping != null) {
                // The first entry with a given id wins; later ones are reported by their 1-based
                // position, for example "Mapping entry 3".
                if (containsId(result.mappings, mapping.getId())) {
                    result.problems.add("Mapping entry " + (i + 1) + " (\"" + mapping.getName()
                            + "\") was skipped: its id duplicates an earlier entry.");
                } else {
                    result.mappings.add(mapping);
                }
            }
        }
        return result;
    }

    /**
     * Converts one stored entry into a domain mapping, or returns {@code null} and
     * records why when the entry is unusable. One bad entry never spoils the rest.
     */
    private static ImportMapping toDomain(MappingEntry entry, int position, List<String> problems) {
        if (entry == null) {
            problems.add("Mapping entry " + position + " was skipped: it is empty.");
            return null;
        }
        // Problem messages name the entry by its quoted name when it has one, otherwise by its
        // 1-based position.
        String label = entry.name != null ? "\"" + entry.name + "\"" : "entry " + position;

        if (entry.id == null || entry.id.trim().isEmpty()) {
            problems.add("Mapping " + label + " was skipped: it has no id.");
            return null;
        }
        PaymentKind kind = paymentKindOf(entry.paymentKind);
        if (kind == null) {
            problems.add("Mapping " + label + " was skipped: unknown payment kind \""
                    + entry.paymentKind + "\".");
            return null;
        }
        if (entry.columns == null) {
            problems.add("Mapping " + label + " was skipped: it has no column mapping.");
            return null;
        }

        ImportMapping mapping;
        try {
            // Missing timestamps default to 0; trimming the id here means " a " and "a" count as
            // the same id in the duplicate check.
            mapping = new ImportMapping(entry.id.trim(),
                    entry.name == null ? null : entry.name.trim(), kind, entry.columns,
                    entry.createdAt == null ? 0L : entry.createdAt,
                    entry.updatedAt == null ? 0L : entry.updatedAt);
        } catch (RuntimeException e) {
            problems.add("Mapping " + label + " was skipped: " + e.getMessage());
            return null;
        }

        // Same structural rules save() enforces.
        List<String> definitionProblems = MappingCompatibility.definitionProblems(mapping);
        if (!definitionProblems.isEmpty()) {
            problems.add("Mapping " + label + " was skipped: "
                    + join(definitionProblems, " "));
            return null;
        }
        return mapping;
    }

    private static PaymentKind paymentKindOf(String value) {
        if (value == null) {
            return null;
        }
        for (PaymentKind kind : PaymentKind.values()) {
            // Exact, case-sensitive match against the enum constant name, as written by
            // MappingEntry.of.
            if (kind.name().equals(value)) {
                return kind;
            }
        }
        return null;
    }

    private static boolean containsId(List<ImportMapping> mappings, String id) {
        for (ImportMapping mapping : mappings) {
            if (mapping.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private void write(List<ImportMapping> mappings, LoadResult state) throws IOException {
        File file = file();
        // Must run before the temporary file replaces the original, or the unreadable bytes would
        // be lost.
        backupUnreadableOriginal(file, state);

        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            Files.createDirectories(dir.toPath());
        }

        StoreDocument document = new StoreDocument();
        document.formatVersion = FORMAT_VERSION;
        document.mappings = new ArrayList<>(mappings.size());
        for (ImportMapping mapping : mappings) {
            document.mappings.add(MappingEntry.of(mapping));
        }

        // The temporary file sits in the destination directory so the move stays on one filesystem
        // and can be atomic.
        Path tmp = Files.createTempFile(dir != null ? dir.toPath() : file.toPath().getParent(),
                DEFAULT_FILE_NAME + ".", ".tmp");
        try {
            try (Writer writer = new OutputStreamWriter(Files.newOutputStream(tmp), StandardCharsets.UTF_8)) {
                gson.toJson(document, writer);
            }
            // Readers see either the old file or the complete new one, never a half-written
            // document, when the atomic move is supported.
            moveIntoPlace(tmp, file.toPath());
        } finally {
            // After a successful move the temporary file no longer exists; this only removes
            // leftovers when writing or moving failed.
            Files.deleteIfExists(tmp);
        }
    }

    private static void moveIntoPlace(Path tmp, Path destination) throws IOException {
        try {
            Files.move(tmp, destination, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Fallback without atomicity: replacement is still a single move, but a crash mid-move
            // may leave the destination incomplete.
            Files.move(tmp, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Preserves an unreadable original as a timestamped sibling before it is
     * overwritten. Does nothing when the store was readable with no skipped entries
     * or the file is missing.
     */
    private static void backupUnreadableOriginal(File file, LoadResult state) throws IOException {
        if ((!state.unreadable && state.problems.isEmpty()) || !file.exists()) {
            return;
        }
        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        Path backup = file.toPath().resolveSibling(file.getName() + ".corrupt-" + timestamp);
        int attempt = 2;
        // Second-resolution timestamps can repeat, so a suffix starting at 2 is added:
        // name.corrupt-20240101-120000-2, then -3, and so on.
        while (Files.exists(backup)) {
            backup = file.toPath().resolveSibling(file.getName() + ".corrupt-" + timestamp + "-" + attempt);
            attempt++;
        }
        Files.copy(file.toPath(), backup);
        LOGGER.warning("Unreadable mapping store preserved as " + backup);
    }

    private static String join(List<String> values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(value);
        }
        return sb.toString();
    }

    // -----------------------------------------------------------------------
    // Document model (file format).
    // -----------------------------------------------------------------------

    private static final class StoreDocument {
        Integer formatVersion;
        List<MappingEntry> mappings;
    }

    /** One stored mapping. */
    private static final class MappingEntry {
        String id;
        String name;
        String paymentKind;
        Map<String, String> columns;
        Long createdAt;
        Long updatedAt;

        static MappingEntry of(ImportMapping mapping) {
            MappingEntry entry = new MappingEntry();
            entry.id = mapping.getId();
            entry.name = mapping.getName();
            entry.paymentKind = mapping.getKind().name();
            entry.columns = new LinkedHashMap<>(mapping.getColumns());
            entry.createdAt = mapping.getCreatedAt();
            entry.updatedAt = mapping.getUpdatedAt();
            return entry;
        }
    }

    /** Loaded contents plus everything the user should be told about them. */
    private static final class LoadResult {
        /**
         * Both lists are mutable on purpose: load() fills them and save()/delete() edit mappings
         * before writing it back.
         */
        final List<ImportMapping> mappings = new ArrayList<ImportMapping>();
        final List<String> problems = new ArrayList<String>();
        boolean unreadable;

        static LoadResult empty() {
            return new LoadResult();
        }

        static LoadResult unreadable(String problem) {
            LoadResult result = new LoadResult();
            result.unreadable = true;
            result.problems.add(problem);
            return result;
        }
    }
}
