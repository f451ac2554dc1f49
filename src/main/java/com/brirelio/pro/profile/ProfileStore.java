package com.brirelio.pro.profile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brirelio.model.InitiatingPartyIdentifier;
import com.brirelio.model.PostalAddress;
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
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Local Pro store of <b>debtor</b> and <b>creditor</b> payment profiles.
 *
 * <p>The backing file is resolved from an override property or the user's home, with a one-time migration
 * of the older {@code .sepa-generator-payment-profiles.json} file (see {@code LegacyDataMigration}), and is
 * written atomically.</p>
 *
 * <p>Profiles form two independent collections of reusable entities: debtors and creditors are not linked to
 * one another.</p>
 */
public final class ProfileStore {

    private static final Logger LOGGER = Logger.getLogger(ProfileStore.class.getName());

    /** System property overriding the payment profiles file location. */
    public static final String OVERRIDE_PROPERTY = "sepa.profiles.file";

    /** Default store file name in the user's home. */
    private static final String DEFAULT_FILE_NAME = ".sepa-generator-pro-payment-profiles.json";

    /** Older store file name, handed to the one-time migration. */
    private static final String LEGACY_FILE_NAME = ".sepa-generator-payment-profiles.json";

    /**
     * Only this version is loaded; a file declaring any other version, or none, is reported
     * unreadable rather than parsed.
     */
    static final int FORMAT_VERSION = 1;

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final File fixedFile;

    /** Default store: resolved from {@link #OVERRIDE_PROPERTY} or the user's home. */
    public ProfileStore() {
        // A null fixed file makes file() resolve the location on every call, so a later change to
        // the override property takes effect without a new store.
        this(null);
    }

    /**
     * Store backed by an explicit file, ignoring {@link #OVERRIDE_PROPERTY} and the migration.
     */
    public ProfileStore(File fixedFile) {
        this.fixedFile = fixedFile;
    }

    /**
     * Resolves the backing file on every access. Without a fixed file or override, the default file in the
     * user's home is resolved through the one-time legacy migration.
     */
    public File file() {
        if (fixedFile != null) {
            return fixedFile;
        }
        String override = System.getProperty(OVERRIDE_PROPERTY);
        if (override != null && !override.isEmpty()) {
            return new File(override);
        }
        // Resolving the default location runs the migration, so any load or write on the default
        // store may first migrate the legacy file.
        return resolveDefaultFile(new File(System.getProperty("user.home")));
    }

    /**
     * Locates the store file without running the migration: falls back to the legacy file when only it
     * exists.
     */
    public static File locateWithoutMigration() {
        String override = System.getProperty(OVERRIDE_PROPERTY);
        if (override != null && !override.isEmpty()) {
            return new File(override);
        }
        File home = new File(System.getProperty("user.home"));
        File current = new File(home, DEFAULT_FILE_NAME);
        File legacy = new File(home, LEGACY_FILE_NAME);
        // The legacy file is chosen only when the current file is absent and the legacy path is a
        // regular file; otherwise the current path is returned even if it does not exist yet.
        return !current.exists() && legacy.isFile() ? legacy : current;
    }

    /** Resolves the default file in the given home, migrating the legacy file once. */
    static File resolveDefaultFile(File home) {
        File current = new File(home, DEFAULT_FILE_NAME);
        File legacy = new File(home, LEGACY_FILE_NAME);
        return LegacyDataMigration.migrateOnce(current, legacy);
    }

    public synchronized List<DebtorProfile> listDebtorProfiles() {
        // Each call re-reads the file and returns a fresh list; changes to it are not persisted.
        return load().debtorProfiles;
    }

    public synchronized List<CreditorProfile> listCreditorProfiles() {
        return load().creditorProfiles;
    }

    /** Returns the debtor profile with the given id, or {@code null} when deleted or absent. */
    public synchronized DebtorProfile findDebtorById(String id) {
        if (id == null) {
            return null;
        }
        // A lookup reads the whole file; when the file is unreadable the list is empty and the
        // result is null.
        for (DebtorProfile profile : load().debtorProfiles) {
            if (id.equals(profile.getId())) {
                return profile;
            }
        }
        return null;
    }

    /** Returns the creditor profile with the given id, or {@code null} when deleted or absent. */
    public synchronized CreditorProfile findCreditorById(String id) {
        if (id == null) {
            return null;
        }
        for (CreditorProfile profile : load().creditorProfiles) {
            if (id.equals(profile.getId())) {
                return profile;
            }
        }
        return null;
    }

    /**
     * {@code true} when the store file could be parsed; {@code false} when it is corrupted or of an unknown
     * format version.
     */
    public synchronized boolean isReadable() {
        // A missing file counts as readable: load() returns an empty, readable result for it.
        return !load().unreadable;
    }

    /**
     * Human-readable problems found while loading: individually invalid profile definitions skipped, or the
     * reason the whole file is unreadable.
     */
    public synchronized List<String> loadProblems() {
        return load().problems;
    }

    /**
     * Saves a debtor profile as a reusable entity. Names are unique among debtor profiles only, compared
     * case-insensitively.
     *
     * @throws IllegalArgumentException when the profile is invalid or its name duplicates another debtor profile
     * @throws IOException when the store file cannot be written
     */
    public synchronized DebtorProfile saveDebtor(DebtorProfile profile)
            throws IOException {
        // Validation runs before the file is read, so an invalid profile never triggers a load or
        // write.
        List<String> problems = ProfileValidation.debtorProblems(profile);
        if (!problems.isEmpty()) {
            throw new IllegalArgumentException("The profile cannot be saved:\n" + join(problems, "\n"));
        }
        // When the file is unreadable this state is empty, so the write replaces the file with
        // only this profile; the old file is copied to a backup first.
        LoadResult state = load();
        List<DebtorProfile> profiles = state.debtorProfiles;
        // The uniqueness check skips the entry with the same id, so renaming a profile to its own
        // name in different case is allowed.
        requireUniqueName(profiles, profile.getId(), profile.getName(), "debtor");
        DebtorProfile stored = null;
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).getId().equals(profile.getId())) {
                // An update keeps the stored creation time and stamps the update time now,
                // ignoring the timestamps on the incoming profile.
                stored = rebuildDebtor(profile, profiles.get(i).getCreatedAt(), System.currentTimeMillis());
                profiles.set(i, stored);
                break;
            }
        }
        if (stored == null) {
            // A new id keeps the caller's own timestamps unchanged, including zero when none were
            // set.
            stored = rebuildDebtor(profile, profile.getCreatedAt(), profile.getUpdatedAt());
            profiles.add(stored);
        }
        write(state);
        return stored;
    }

    /**
     * Saves a creditor profile as a reusable entity. Names are unique among creditor profiles only, compared
     * case-insensitively.
     *
     * @throws IllegalArgumentException when the profile is invalid or its name duplicates another creditor profile
     * @throws IOException when the store file cannot be written
     */
    public synchronized CreditorProfile saveCreditor(CreditorProfile profile)
            throws IOException {
        List<String> problems = ProfileValidation.creditorProblems(profile);
        if (!problems.isEmpty()) {
            throw new IllegalArgumentException("The profile cannot be saved:\n" + join(problems, "\n"));
        }
        LoadResult state = load();
        List<CreditorProfile> profiles = state.creditorProfiles;
        // Creditor names are checked only against creditor profiles, so a debtor and a creditor
        // may share a name.
        requireUniqueName(profiles, profile.getId(), profile.getName(), "creditor");
        CreditorProfile stored = null;
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).getId().equals(profile.getId())) {
                // As for debtors, an update keeps the stored creation time and uses the current
                // time as the update time.
                stored = rebuildCreditor(profile, profiles.get(i).getCreatedAt(), System.currentTimeMillis());
                profiles.set(i, stored);
                break;
            }
        }
        if (stored == null) {
            stored = rebuildCreditor(profile, profile.getCreatedAt(), profile.getUpdatedAt());
            profiles.add(stored);
        }
        write(state);
        return stored;
    }

    /**
     * Deletes the debtor profile with the given id. A debtor profile carries no creditor link, so no creditor
     * is affected.
     *
     * @return {@code true} when a debtor profile was removed, {@code false} when there was none
     * @throws IOException when the store file cannot be written
     */
    public synchronized boolean deleteDebtor(String id) throws IOException {
        LoadResult state = load();
        List<DebtorProfile> profiles = state.debtorProfiles;
        for (int i = 0; i < profiles.size(); i++) {
            // A null id matches nothing, so the method returns false without writing.
            if (profiles.get(i).getId().equals(id)) {
                profiles.remove(i);
                // Only a successful removal writes; if the file was unreadable the list is empty,
                // so nothing is removed and no backup is made.
                write(state);
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the creditor profile with the given id. A creditor profile carries no debtor link, so no debtor
     * is affected.
     *
     * @return {@code true} when a creditor profile was removed, {@code false} when there was none
     * @throws IOException when the store file cannot be written
     */
    public synchronized boolean deleteCreditor(String id) throws IOException {
        LoadResult state = load();
        List<CreditorProfile> profiles = state.creditorProfiles;
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).getId().equals(id)) {
                profiles.remove(i);
                write(state);
                return true;
            }
        }
        return false;
    }

    /**
     * Enforces the uniqueness of names within a single profile kind, case-insensitively.
     */
    private static void requireUniqueName(List<? extends PaymentProfile> existing, String selfId, String name,
            String kindLabel) {
        // The name is assumed non-null here; callers validate it first. Locale.ROOT keeps the
        // lower-casing independent of the default locale.
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        for (PaymentProfile other : existing) {
            // Stored profiles with a null name are ignored by the comparison.
            if (!other.getId().equals(selfId)
                    && other.getName() != null
                    && other.getName().trim().toLowerCase(Locale.ROOT).equals(normalized)) {
                throw new IllegalArgumentException("A " + kindLabel + " profile named \"" + other.getName()
                        + "\" already exists. Choose a different name.");
            }
        }
    }

    private static DebtorProfile rebuildDebtor(DebtorProfile profile, long createdAt, long updatedAt) {
        // Only the name is trimmed here; other fields are passed through as given.
        return new DebtorProfile(profile.getId(), profile.getName().trim(), profile.getDebtorName(),
                profile.getIban(), profile.getBic(), profile.getInitiatingPartyName(),
                profile.getInitiatingPartyIdentifier(), profile.getAddress(), createdAt, updatedAt);
    }

    private static CreditorProfile rebuildCreditor(CreditorProfile profile, long createdAt, long updatedAt) {
        return new CreditorProfile(profile.getId(), profile.getName().trim(), profile.getCreditorName(),
                profile.getIban(), profile.getBic(), profile.getCreditorId(), profile.getInitiatingPartyIdentifier(),
                createdAt, updatedAt);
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
            // Never fail the caller and never silently treat unreadable storage as empty: a later write
            // preserves the corrupted file as a timestamped backup instead of overwriting it.
            LOGGER.log(Level.WARNING, "Unreadable profile store: " + file.getAbsolutePath(), e);
            return LoadResult.unreadable("The payment profiles file could not be read. "
                    + "It will be preserved as a backup when a profile is next saved.");
        }
        // Gson returns null for an empty document, which is reported as unreadable rather than as
        // an empty store.
        if (document == null) {
            return LoadResult.unreadable("The payment profiles file is empty or not valid JSON.");
        }
        // A document without a version is refused so that an unknown layout is not misread as
        // version 1.
        if (document.formatVersion == null) {
            return LoadResult.unreadable("The payment profiles file does not declare a format version "
                    + "and cannot be loaded safely.");
        }
        if (document.formatVersion != FORMAT_VERSION) {
            return LoadResult.unreadable("The payment profiles file uses format version "
                    + document.formatVersion + ", which this version of the application does not support.");
        }
        LoadResult result = LoadResult.empty();
        // Debtors and creditors load independently; a bad entry in one list never affects the
        // other.
        loadDebtors(document, result);
        loadCreditors(document, result);
        return result;
    }

    private static void loadDebtors(StoreDocument document, LoadResult result) {
        if (document.debtorProfiles == null) {
            return;
        }
        for (int i = 0; i < document.debtorProfiles.size(); i++) {
            DebtorProfile profile = toDebtor(document.debtorProfiles.get(i), i + 1, result.problems);
            if (profile == null) {
                continue;
            }
            // The first entry with a given id wins; later duplicates are skipped and reported by
            // their 1-based position.
            if (containsId(result.debtorProfiles, profile.getId())) {
                result.problems.add("Debtor profile entry " + (i + 1) + " (\"" + profile.getName()
                        + "\") was skipped: its id duplicates an earlier entry.");
                continue;
            }
            result.debtorProfiles.add(profile);
        }
    }

    private static void loadCreditors(StoreDocument document, LoadResult result) {
        if (document.creditorProfiles == null) {
            return;
        }
        for (int i = 0; i < document.creditorProfiles.size(); i++) {
            CreditorProfile profile = toCreditor(document.creditorProfiles.get(i), i + 1, result.problems);
            if (profile == null) {
                continue;
            }
            if (containsId(result.creditorProfiles, profile.getId())) {
                result.problems.add("Creditor profile entry " + (i + 1) + " (\"" + profile.getName()
                        + "\") was skipped: its id duplicates an earlier entry.");
                continue;
            }
            result.creditorProfiles.add(profile);
        }
    }

    /**
     * Converts one raw entry to a validated profile, or records the reason it cannot be used. Invalid
     * individual entries are skipped so one corrupted record never hides the valid ones.
     */
    private static DebtorProfile toDebtor(DebtorEntry entry, int position, List<String> problems) {
        if (entry == null) {
            problems.add("Debtor profile entry " + position + " was skipped: it is empty.");
            return null;
        }
        // Problems name the entry by its raw name when present, otherwise by its 1-based position,
        // for example "entry 3".
        String label = entry.name != null ? "\"" + entry.name + "\"" : "entry " + position;
        if (entry.id == null || entry.id.trim().isEmpty()) {
            problems.add("Debtor profile " + label + " was skipped: it has no id.");
            return null;
        }
        DebtorProfile profile;
        try {
            // Every string is trimmed before validation, so a whitespace-only field becomes empty
            // and is rejected as blank.
            profile = new DebtorProfile(entry.id.trim(), trimOrNull(entry.name), trimOrNull(entry.debtorName),
                    trimOrNull(entry.iban), trimOrNull(entry.bic),
                    trimOrNull(entry.initiatingPartyName),
                    InitiatingPartyIdentifier.of(entry.initiatingPartySiret, entry.initiatingPartySchemeCode,
                            entry.initiatingPartySchemeProprietary, entry.initiatingPartyIssuer),
                    entry.address == null ? null : entry.address.toModel(),
                    entry.createdAt == null ? 0L : entry.createdAt,
                    entry.updatedAt == null ? 0L : entry.updatedAt);
        } catch (RuntimeException e) {
            problems.add("Debtor profile " + label + " was skipped: " + e.getMessage());
            return null;
        }
        // Stored entries pass the same checks as a save, so the file cannot bring in a profile
        // that save would refuse.
        List<String> definitionProblems = ProfileValidation.debtorProblems(profile);
        if (!definitionProblems.isEmpty()) {
            problems.add("Debtor profile " + label + " was skipped: " + join(definitionProblems, " "));
            return null;
        }
        return profile;
    }

    /** Converts one raw creditor entry to a validated profile, or records the skip reason. */
    private static CreditorProfile toCreditor(CreditorEntry entry, int position, List<String> problems) {
        if (entry == null) {
            problems.add("Creditor profile entry " + position + " was skipped: it is empty.");
            return null;
        }
        String label = entry.name != null ? "\"" + entry.name + "\"" : "entry " + position;
        if (entry.id == null || entry.id.trim().isEmpty()) {
            problems.add("Creditor profile " + label + " was skipped: it has no id.");
            return null;
        }
        CreditorProfile profile;
        try {
            // Unlike debtors, a creditor entry has no address; the raw identifier field is named
            // initiatingPartyId here but initiatingPartySiret for debtors.
            profile = new CreditorProfile(entry.id.trim(), trimOrNull(entry.name), trimOrNull(entry.creditorName),
                    trimOrNull(entry.iban), trimOrNull(entry.bic), trimOrNull(entry.creditorId),
                    InitiatingPartyIdentifier.of(entry.initiatingPartyId, entry.initiatingPartySchemeCode,
                            entry.initiatingPartySchemeProprietary, entry.initiatingPartyIssuer),
                    entry.createdAt == null ? 0L : entry.createdAt,
                    entry.updatedAt == null ? 0L : entry.updatedAt);
        } catch (RuntimeException e) {
            problems.add("Creditor profile " + label + " was skipped: " + e.getMessage());
            return null;
        }
        List<String> definitionProblems = ProfileValidation.creditorProblems(profile);
        if (!definitionProblems.isEmpty()) {
            problems.add("Creditor profile " + label + " was skipped: " + join(definitionProblems, " "));
            return null;
        }
        return profile;
    }

    private static String trimOrNull(String value) {
        return value == null ? null : value.trim();
    }

    private static boolean containsId(List<? extends PaymentProfile> profiles, String id) {
        for (PaymentProfile profile : profiles) {
            if (profile.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes atomically (temporary file in the target folder, then a same-filesystem move), so the store
     * is never left half-written. When the previous state could not be read, the corrupted file is first
     * copied to a timestamped {@code .corrupt-*} sibling, so unknown data is never silently discarded.
     */
    private void write(LoadResult state) throws IOException {
        File file = file();
        // The backup must be made before the move below replaces the unreadable file.
        backupUnreadableOriginal(file, state);
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            Files.createDirectories(dir.toPath());
        }
        StoreDocument document = new StoreDocument();
        document.formatVersion = FORMAT_VERSION;
        document.debtorProfiles = new ArrayList<>(state.debtorProfiles.size());
        for (DebtorProfile profile : state.debtorProfiles) {
            document.debtorProfiles.add(DebtorEntry.of(profile));
        }
        document.creditorProfiles = new ArrayList<>(state.creditorProfiles.size());
        for (CreditorProfile profile : state.creditorProfiles) {
            document.creditorProfiles.add(CreditorEntry.of(profile));
        }
        // The temporary file is created in the target folder so the move stays on one filesystem
        // and can be atomic.
        Path tmp = Files.createTempFile(dir != null ? dir.toPath() : file.toPath().getParent(),
                DEFAULT_FILE_NAME + ".", ".tmp");
        try {
            try (Writer writer = new OutputStreamWriter(Files.newOutputStream(tmp), StandardCharsets.UTF_8)) {
                gson.toJson(document, writer);
            }
            // After a successful move the temporary path no longer exists and the cleanup below
            // finds nothing; on failure it removes the partial file.
            moveIntoPlace(tmp, file.toPath());
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /** Atomic move in the same folder; falls back to a plain move where atomic moves are unsupported. */
    private static void moveIntoPlace(Path tmp, Path destination) throws IOException {
        try {
            // REPLACE_EXISTING is needed so an existing store is overwritten in place.
            Files.move(tmp, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // The fallback is not atomic, so a crash during this move may leave the store
            // incomplete.
            Files.move(tmp, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void backupUnreadableOriginal(File file, LoadResult state) throws IOException {
        // Backups are made only for a file that exists and failed to load; a missing file needs
        // none.
        if (!state.unreadable || !file.exists()) {
            return;
        }
        // The timestamp has second precision, for example store.json.corrupt-20240101-093000.
        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        Path backup = file.toPath().resolveSibling(file.getName() + ".corrupt-" + timestamp);
        int i = 2;
        // If a backup with that second's timestamp exists, a counter starting at 2 is appended
        // until a free name is found.
        while (Files.exists(backup)) {
            backup = file.toPath().resolveSibling(file.getName() + ".corrupt-" + timestamp + "-" + i);
            i++;
        }
        // The file is copied, not moved, so the original stays in place until the atomic write
        // replaces it.
        Files.copy(file.toPath(), backup);
        LOGGER.warning("Unreadable profile store preserved as " + backup);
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

    /** Raw JSON document: format version plus the debtor and creditor profile lists. */
    private static final class StoreDocument {
        /**
         * Integer rather than int so that a missing version is seen as null and not 0.
         */
        Integer formatVersion;
        List<DebtorEntry> debtorProfiles;
        List<CreditorEntry> creditorProfiles;
    }

    /** Raw debtor profile entry, including a nested raw postal address. */
    private static final class DebtorEntry {
        String id;
        String name;
        String debtorName;
        String iban;
        String bic;
        String initiatingPartyName;
        String initiatingPartySiret;
        String initiatingPartySchemeCode;
        String initiatingPartySchemeProprietary;
        String initiatingPartyIssuer;
        AddressEntry address;
        /**
         * Long rather than long so that missing timestamps arrive as null and default to 0 on
         * load.
         */
        Long createdAt;
        Long updatedAt;

        static DebtorEntry of(DebtorProfile profile) {
            DebtorEntry entry = new DebtorEntry();
            entry.id = profile.getId();
            entry.name = profile.getName();
            entry.debtorName = profile.getDebtorName();
            entry.iban = profile.getIban();
            entry.bic = profile.getBic();
            entry.initiatingPartyName = profile.getInitiatingPartyName();
            InitiatingPartyIdentifier identifier = profile.getInitiatingPartyIdentifier();
            if (identifier != null) {
                // The identifier's id is written to the initiatingPartySiret key, the same key
                // that toDebtor reads back.
                entry.initiatingPartySiret = identifier.getId();
                entry.initiatingPartySchemeCode = identifier.getSchemeCode();
                entry.initiatingPartySchemeProprietary = identifier.getSchemeProprietary();
                entry.initiatingPartyIssuer = identifier.getIssuer();
            }
            // A null address is written as null and read back as null.
            entry.address = AddressEntry.of(profile.getAddress());
            entry.createdAt = profile.getCreatedAt();
            entry.updatedAt = profile.getUpdatedAt();
            return entry;
        }
    }

    /** Raw creditor profile entry. */
    private static final class CreditorEntry {
        String id;
        String name;
        String creditorName;
        String iban;
        String bic;
        String creditorId;
        String initiatingPartyId;
        String initiatingPartySchemeCode;
        String initiatingPartySchemeProprietary;
        String initiatingPartyIssuer;
        Long createdAt;
        Long updatedAt;

        static CreditorEntry of(CreditorProfile profile) {
            CreditorEntry entry = new CreditorEntry();
            entry.id = profile.getId();
            entry.name = profile.getName();
            entry.creditorName = profile.getCreditorName();
            entry.iban = profile.getIban();
            entry.bic = profile.getBic();
            entry.creditorId = profile.getCreditorId();
            InitiatingPartyIdentifier identifier = profile.getInitiatingPartyIdentifier();
            if (identifier != null) {
                entry.initiatingPartyId = identifier.getId();
                entry.initiatingPartySchemeCode = identifier.getSchemeCode();
                entry.initiatingPartySchemeProprietary = identifier.getSchemeProprietary();
                entry.initiatingPartyIssuer = identifier.getIssuer();
            }
            entry.createdAt = profile.getCreatedAt();
            entry.updatedAt = profile.getUpdatedAt();
            return entry;
        }
    }

    private static final class AddressEntry {
        String street;
        String buildingNumber;
        String postcode;
        String town;
        String country;

        static AddressEntry of(PostalAddress address) {
            if (address == null) {
                return null;
            }
            AddressEntry entry = new AddressEntry();
            entry.street = address.getStreet();
            entry.buildingNumber = address.getBuildingNumber();
            entry.postcode = address.getPostcode();
            entry.town = address.getTown();
            entry.country = address.getCountry();
            return entry;
        }

        PostalAddress toModel() {
            return new PostalAddress(street, buildingNumber, postcode, town, country);
        }
    }

    /**
     * The lists are always non-null; an unreadable result has empty lists and exactly one problem.
     */
    private static final class LoadResult {
        final List<DebtorProfile> debtorProfiles = new ArrayList<>();
        final List<CreditorProfile> creditorProfiles = new ArrayList<>();
        final List<String> problems = new ArrayList<>();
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
