/*
 * Verifies an encrypted backup and replaces the live Collections, Payments, payment-profile,
 * import-mapping and configuration data with it. inspect reads, decrypts and unpacks the file,
 * cross-checks manifest counts and archive fingerprints against the parsed workspaces, and loads
 * profiles and mappings through their real stores in a temporary directory; it returns a
 * VerifiedBackup with warnings, and the only thing it writes is that temporary directory. restore
 * opens both workspace services, refuses while an earlier restore transaction is pending, and
 * snapshots the current data. It then writes a verified encrypted safety copy into a timestamped
 * pre-restore folder and hands every target file to RestoreTransaction.apply. describeCurrent
 * reports what a restore would replace, and the package-private iterations, hook and safetyWriter
 * fields are read when restore runs.
 */
package com.brirelio.pro.collections.backup;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirelio.pro.collections.CollectionsWorkspaceService;
import com.brirelio.pro.collections.export.ExportArchive;
import com.brirelio.pro.collections.model.CollectionsWorkspace;
import com.brirelio.pro.collections.model.ExportRecord;
import com.brirelio.pro.collections.store.CollectionsStore;
import com.brirelio.pro.mapping.MappingStore;
import com.brirelio.pro.payments.PaymentsWorkspaceService;
import com.brirelio.pro.payments.model.PaymentExportRecord;
import com.brirelio.pro.payments.model.PaymentsWorkspace;
import com.brirelio.pro.payments.store.PaymentsStore;
import com.brirelio.pro.profile.ProfileStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Verifies a backup and replaces the application's data with it.
 *
 * <p>Inspecting a backup never touches the live files, so a backup that fails
 * verification never disturbs what the user already has. {@link #restore}
 * replaces payment profiles, import mappings, application configuration, the
 * Collections and Payments workspaces and their archived XML as one
 * transaction, and removes the previous-workspace files from the live areas.</p>
 *
 * <p>Before anything is changed, an encrypted {@code .sepabackup} safety copy
 * of the current data is written under {@code pre-restore/} whenever there is
 * data worth protecting.</p>
 */
public final class RestoreService {

  /** Largest backup file that will be read into memory. */
  static final long MAX_BACKUP_FILE_BYTES = 1140850688L;

  /** File name prefix of automatically created safety backups. */
  static final String SAFETY_PREFIX = "SEPA-Generator-Pro-PreRestore-";

  /**
   * Subfolder of the Collections directory that gets one timestamped folder per restore, used both
   * for the safety copy and as the retain directory passed to RestoreTransaction.apply.
   */
  static final String PRE_RESTORE_DIRECTORY = "pre-restore";

  /** Empty document used for a backup that does not contain the file. */
  static final String EMPTY_PROFILES =
      "{\n  \"formatVersion\": 1,\n  \"debtorProfiles\": [],\n  \"creditorProfiles\": []\n}";
  /**
   * Substituted together with EMPTY_PROFILES when the backup lacks the file; restore still writes
   * these documents, so the live profiles or mappings become empty lists rather than being kept.
   */
  static final String EMPTY_MAPPINGS = "{\n  \"formatVersion\": 1,\n  \"mappings\": []\n}";

  /**
   * The same file and folder names are resolved against both the Collections and the Payments
   * directory.
   */
  private static final String WORKSPACE_FILE = "workspace.json";
  private static final String PREVIOUS_FILE = "workspace.prev.json";
  private static final String ARCHIVE_DIRECTORY = "archive";

  /**
   * Formats to second precision in UTC; callers append "Z", and retainDirectory adds a numeric
   * suffix when two restores fall in the same second.
   */
  private static final DateTimeFormatter STAMP =
      DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

  private final Path collectionsDirectory;
  private final Path paymentsDirectory;
  private final PortableConfiguration.Sources sources;
  /** Key-derivation iterations used for the safety copy. */
  int iterations = 600000;
  /** Called between restore steps; does nothing by default. */
  RestoreTransaction.Hook hook = step -> { };
  /**
   * Writes the safety backup. Must verify that {@code file} decrypts with
   * {@code password} and unpacks to exactly the plaintext, and throw
   * otherwise; the default implementation also completes the write by moving
   * a verified partial file into place.
   */
  SafetyWriter safetyWriter = RestoreService::writeSafetyCopy;

  public RestoreService(Path collectionsDirectory, Path paymentsDirectory,
      PortableConfiguration.Sources sources) {
    // Both directories are made absolute so every target resolved from them is absolute and has a
    // non-null parent.
    this.collectionsDirectory = collectionsDirectory.toAbsolutePath();
    this.paymentsDirectory = paymentsDirectory.toAbsolutePath();
    this.sources = sources;
  }

  /**
   * Uses the stores' default directories and the current portable configuration sources.
   */
  public static RestoreService current() {
    return new RestoreService(CollectionsStore.defaultDirectory(),
        PaymentsStore.defaultDirectory(), PortableConfiguration.Sources.current());
  }

  /**
   * Decrypts, verifies and describes a backup without modifying anything. Safe
   * to call before the user has confirmed replacement.
   */
  public VerifiedBackup inspect(Path file, char[] password) throws IOException {
    // A null path, a directory or a missing file is rejected before any size check or read.
    if (file == null || !Files.isRegularFile(file)) {
      throw new IOException("The backup file could not be found.");
    }
    // Checked before readAllBytes so an oversized file is never loaded into memory.
    if (Files.size(file) > MAX_BACKUP_FILE_BYTES) {
      throw new BackupFormatException("This file is too large to be a SEPA Generator Pro backup.");
    }

    byte[] envelope = Files.readAllBytes(file);
    byte[] plaintext = BackupCrypto.decrypt(envelope, password);
    BackupPackage.BackupContents contents = BackupPackage.unpack(plaintext);
    BackupManifest manifest = contents.getManifest();

    // The application name must match exactly; a null name also fails here.
    if (!"SEPA Generator Pro".equals(manifest.getApplication())) {
      throw new BackupFormatException("This file is not a SEPA Generator Pro backup.");
    }
    // Only workspace format 1 or lower is accepted, so a backup reporting format 2 is refused with
    // an update hint.
    if (manifest.getWorkspaceFormatVersion() > 1) {
      throw new BackupFormatException("This backup was created by a newer version of SEPA"
          + " Generator Pro (workspace format " + manifest.getWorkspaceFormatVersion()
          + "). Update the application to restore it.");
    }

    // Parsed with the same parser the live store uses; its IOException is rewrapped as
    // BackupFormatException so the caller sees one error type, with the parser's message kept.
    byte[] workspaceJson = contents.get("collections/workspace.json");
    CollectionsWorkspace workspace;
    try {
      workspace = CollectionsStore.parseDocument(workspaceJson);
    } catch (IOException e) {
      throw new BackupFormatException("The Collections data in this backup cannot be used. "
          + e.getMessage());
    }
    // Each count must equal the parsed list size exactly, and a manifest without counts is treated
    // as damage; for example a manifest saying 3 customers against 2 parsed customers is rejected.
    BackupManifest.Counts counts = manifest.getCounts();
    if (counts == null || counts.getCustomers() != workspace.customers().size()
        || counts.getMandates() != workspace.mandates().size()
        || counts.getBatches() != workspace.batches().size()
        || counts.getExports() != workspace.exports().size()) {
      throw damaged("its record counts do not match its content");
    }

    // checkArchives throws unless every export's XML is present, matches its fingerprint, and no
    // unreferenced archive exists.
    Map<String, byte[]> archives = contents.archives();
    checkArchives(workspace, archives);

    PaymentsWorkspace paymentsWorkspace = null;
    VerifiedBackup.PaymentsContent paymentsContent = null;
    // Payments content is optional; when absent paymentsContent stays null and restore leaves the
    // current Payments files alone.
    if (contents.hasPayments()) {
      paymentsWorkspace = inspectPayments(manifest, contents);
      paymentsContent = new VerifiedBackup.PaymentsContent(
          contents.get("payments/workspace.json"), contents.paymentsArchives(),
          paymentsWorkspace.beneficiaries().size(), paymentsWorkspace.batches().size(),
          paymentsWorkspace.exports().size());
    }

    // hasProfiles and hasMappings record whether the backup really had the files, before the empty
    // documents are substituted below.
    List<String> warnings = new ArrayList<>();
    byte[] profiles = contents.get("profiles/payment-profiles.json");
    byte[] mappings = contents.get("mappings/import-mappings.json");
    boolean hasProfiles = profiles != null;
    boolean hasMappings = mappings != null;
    if (profiles == null) {
      profiles = EMPTY_PROFILES.getBytes(StandardCharsets.UTF_8);
    }
    if (mappings == null) {
      mappings = EMPTY_MAPPINGS.getBytes(StandardCharsets.UTF_8);
    }

    // Validate the portable files through the real stores, in a throwaway area.
    int debtorProfiles;
    int creditorProfiles;
    int mappingCount;
    // Creditor IDs only feed a membership check; debtor IDs use a LinkedHashSet to keep the
    // store's order because they are handed on to VerifiedBackup.
    Set<String> creditorIds = new HashSet<>();
    Set<String> debtorIds = new LinkedHashSet<>();
    // The portable files are written into this temporary directory because the stores only read
    // from files; the finally block removes it even when a damaged() error is thrown.
    Path check = Files.createTempDirectory("sepa-restore-check");
    try {
      Path profilesFile = check.resolve("profiles.json");
      Files.write(profilesFile, profiles);
      ProfileStore profileStore = new ProfileStore(profilesFile.toFile());
      // An unreadable file fails verification outright, while the per-item problems collected
      // below only become warnings.
      if (!profileStore.isReadable()) {
        throw damaged("its payment profiles cannot be read");
      }
      for (var profile : profileStore.listCreditorProfiles()) {
        creditorIds.add(profile.getId());
      }
      for (var profile : profileStore.listDebtorProfiles()) {
        debtorIds.add(profile.getId());
      }
      // Counts are taken from the ID sets, so profiles sharing an ID are counted once.
      debtorProfiles = debtorIds.size();
      creditorProfiles = creditorIds.size();
      for (String problem : profileStore.loadProblems()) {
        warnings.add("Payment profiles: " + problem);
      }

      Path mappingsFile = check.resolve("mappings.json");
      Files.write(mappingsFile, mappings);
      MappingStore mappingStore = new MappingStore(mappingsFile.toFile());
      if (!mappingStore.isReadable()) {
        throw damaged("its saved import mappings cannot be read");
      }
      mappingCount = mappingStore.list().size();
      for (String problem : mappingStore.loadProblems()) {
        warnings.add("Import mappings: " + problem);
      }
    } finally {
      RestoreTransaction.deleteRecursively(check);
    }

    // Returns null when the backup has no configuration file, in which case restore leaves the
    // live configuration untouched.
    JsonObject businessConfig = businessConfig(contents.get("config/business-config.json"));

    // Creditor references are checked against the IDs loaded above, so a workspace that names a
    // profile the backup lacks produces a warning instead of a failure.
    String missingCreditor = missingCreditorWarning(workspace, creditorIds);
    if (missingCreditor != null) {
      warnings.add(missingCreditor);
    }
    // Debtor references are only checked when the backup carries a Payments workspace.
    if (paymentsWorkspace != null) {
      String missingDebtor = missingDebtorWarning(paymentsWorkspace, debtorIds);
      if (missingDebtor != null) {
        warnings.add(missingDebtor);
      }
    }
    // Manifest notes are appended after the generated warnings.
    warnings.addAll(manifest.getNotes());

    // parseInstant turns an absent or malformed creation time into null instead of failing
    // verification.
    return new VerifiedBackup(file, parseInstant(manifest.getCreatedAt()),
        manifest.getApplicationVersion(), workspace.customers().size(),
        workspace.mandates().size(), workspace.batches().size(), workspace.exports().size(),
        workspaceJson, archives, hasProfiles, profiles, debtorProfiles, creditorProfiles,
        hasMappings, mappings, mappingCount, businessConfig, warnings,
        manifest.getBackupFormatVersion(), paymentsContent, debtorIds);
  }

  /**
   * Applies the same checks as for Collections to the Payments part: format version, parse, record
   * counts, then archive fingerprints.
   */
  private static PaymentsWorkspace inspectPayments(BackupManifest manifest,
      BackupPackage.BackupContents contents) throws BackupFormatException {
    if (manifest.getPaymentsWorkspaceFormatVersion() > 1) {
      throw new BackupFormatException("This backup was created by a newer version of SEPA"
          + " Generator Pro (Payments workspace format "
          + manifest.getPaymentsWorkspaceFormatVersion() + "). Update the application to"
          + " restore it.");
    }
    PaymentsWorkspace workspace;
    try {
      workspace = PaymentsStore.parseDocument(contents.get("payments/workspace.json"));
    } catch (IOException e) {
      throw new BackupFormatException("The Payments data in this backup cannot be used. "
          + e.getMessage());
    }
    BackupManifest.Counts counts = manifest.getCounts();
    // All three Payments counts must match the parsed lists exactly.
    if (counts.getBeneficiaries() != workspace.beneficiaries().size()
        || counts.getPaymentBatches() != workspace.batches().size()
        || counts.getPaymentExports() != workspace.exports().size()) {
      throw damaged("its Payments record counts do not match its content");
    }
    // Every export must find its archived XML with a matching SHA-256, and the set comparison then
    // rejects extra files; for exports referencing a.xml and b.xml against archives {a.xml, b.xml,
    // c.xml}, c.xml makes the backup damaged.
    Map<String, byte[]> archives = contents.paymentsArchives();
    Set<String> referenced = new HashSet<>();
    for (PaymentExportRecord record : workspace.exports()) {
      byte[] xml = archives.get(record.getArchiveFileName());
      if (xml == null) {
        throw damaged("the archived XML of payment batch \"" + record.getBatchName()
            + "\" is missing");
      }
      if (!record.getSha256().equals(BackupPackage.sha256(xml))) {
        throw damaged("the archived XML of payment batch \"" + record.getBatchName()
            + "\" does not match its recorded fingerprint");
      }
      referenced.add(record.getArchiveFileName());
    }
    if (!referenced.equals(archives.keySet())) {
      throw damaged("it contains archived Payments XML that no export refers to");
    }
    return workspace;
  }

  /** Describes the current data that a restore would replace. */
  public CurrentBusinessData describeCurrent() {
    int customers = 0;
    int mandates = 0;
    int batches = 0;
    int exports = 0;
    boolean workspaceUnreadable = false;
    // Only the first problem found is kept, in this order: Collections workspace, configuration,
    // unreadable Payments workspace, Payments archives.
    String archiveWarning = null;

    Path live = collectionsDirectory.resolve(WORKSPACE_FILE);
    // A previous-workspace file alone still counts as present, and the else branch then reports
    // the live file as missing and unreadable.
    boolean workspacePresent = Files.exists(live)
        || Files.exists(collectionsDirectory.resolve(PREVIOUS_FILE));
    if (Files.exists(live)) {
      try {
        CollectionsWorkspace workspace = CollectionsStore.parseDocument(Files.readAllBytes(live));
        customers = workspace.customers().size();
        mandates = workspace.mandates().size();
        batches = workspace.batches().size();
        exports = workspace.exports().size();
        // Reports the first export whose archived XML is missing, altered or unreadable on disk.
        archiveWarning = archiveProblem(workspace);
      } catch (IOException e) {
        archiveWarning = "The current Collections workspace cannot be read normally.";
        workspaceUnreadable = true;
      }
    } else if (workspacePresent) {
      archiveWarning = "The current Collections workspace file is missing.";
      workspaceUnreadable = true;
    }

    // Profiles and mappings are counted only when their source path is set and the file exists;
    // otherwise they count as absent with zero entries.
    boolean hasProfiles = sources.profiles() != null && Files.exists(sources.profiles());
    int creditorProfiles = 0;
    int debtorProfiles = 0;
    if (hasProfiles) {
      ProfileStore store = new ProfileStore(sources.profiles().toFile());
      creditorProfiles = store.listCreditorProfiles().size();
      debtorProfiles = store.listDebtorProfiles().size();
    }
    boolean hasMappings = sources.mappings() != null && Files.exists(sources.mappings());
    int mappingCount = hasMappings ? new MappingStore(sources.mappings().toFile()).list().size() : 0;

    List<String> sections = new ArrayList<>();
    // Lists only the business sections that are present with a non-null value; a parse failure is
    // reported only when no earlier warning exists.
    if (sources.config() != null && Files.exists(sources.config())) {
      try {
        JsonObject config = parseObject(Files.readAllBytes(sources.config()));
        for (String section : PortableConfiguration.BUSINESS_CONFIG_SECTIONS) {
          JsonElement value = config.get(section);
          if (value != null && !value.isJsonNull()) {
            sections.add(section);
          }
        }
      } catch (IOException | RuntimeException e) {
        if (archiveWarning == null) {
          archiveWarning = "The current application configuration cannot be read.";
        }
      }
    }

    CurrentBusinessData.Payments payments = describePayments();
    if (archiveWarning == null && payments.unreadable) {
      archiveWarning = "The current Payments workspace cannot be read normally.";
    }
    if (archiveWarning == null) {
      archiveWarning = paymentsArchiveProblem();
    }

    return new CurrentBusinessData(customers, mandates, batches, exports, workspacePresent,
        hasProfiles, creditorProfiles, debtorProfiles, hasMappings, mappingCount, sections,
        archiveWarning, workspaceUnreadable, payments);
  }

  /**
   * Without a live file all counts are zero, and the workspace is flagged unreadable only if a
   * previous-workspace file exists; any parse or I/O failure also yields zeros with the unreadable
   * flag.
   */
  private CurrentBusinessData.Payments describePayments() {
    Path live = paymentsDirectory.resolve(WORKSPACE_FILE);
    Set<String> debtorIds = new LinkedHashSet<>();
    if (!Files.exists(live)) {
      boolean unreadable = Files.exists(paymentsDirectory.resolve(PREVIOUS_FILE));
      return new CurrentBusinessData.Payments(0, 0, 0, unreadable, debtorIds);
    }
    try {
      PaymentsWorkspace workspace = PaymentsStore.parseDocument(Files.readAllBytes(live));
      // Collects the distinct debtor profile IDs the current batches use, in batch order, ignoring
      // batches without one.
      for (var batch : workspace.batches()) {
        if (batch.getDebtorProfileId() != null) {
          debtorIds.add(batch.getDebtorProfileId());
        }
      }
      return new CurrentBusinessData.Payments(workspace.beneficiaries().size(),
          workspace.batches().size(), workspace.exports().size(), false, debtorIds);
    } catch (IOException | RuntimeException e) {
      return new CurrentBusinessData.Payments(0, 0, 0, true, debtorIds);
    }
  }

  /**
   * Re-reads the live Payments workspace and returns a message for the first export whose archive
   * file is missing or whose SHA-256 differs, or null when all match or no workspace exists.
   */
  private String paymentsArchiveProblem() {
    Path live = paymentsDirectory.resolve(WORKSPACE_FILE);
    if (!Files.exists(live)) {
      return null;
    }
    try {
      PaymentsWorkspace workspace = PaymentsStore.parseDocument(Files.readAllBytes(live));
      Path archive = paymentsDirectory.resolve(ARCHIVE_DIRECTORY);
      for (PaymentExportRecord record : workspace.exports()) {
        Path file = archive.resolve(record.getArchiveFileName());
        if (!Files.isRegularFile(file)
            || !record.getSha256().equals(ExportArchive.sha256(file))) {
          return "The archived XML of payment batch \"" + record.getBatchName()
              + "\" is missing or altered.";
        }
      }
      return null;
    } catch (IOException | RuntimeException e) {
      return "The current Payments workspace cannot be read normally.";
    }
  }

  /**
   * Replaces the application's data with {@code backup}. A verified safety
   * copy is created first whenever there is data worth protecting; when that
   * is not possible and the user has not accepted it, nothing is changed.
   */
  public RestoreResult restore(VerifiedBackup backup, char[] password,
      boolean acceptUnprotectedData) throws IOException {
    // Taken once so the retain folder name and the safety file name share the same stamp.
    Instant now = Instant.now();
    // The pending-transaction check happens only after the Collections service is open, and both
    // services are closed by try-with-resources even when restoreLocked throws.
    try (CollectionsWorkspaceService currentService = CollectionsWorkspaceService.open(
            new CollectionsStore(collectionsDirectory), id -> null)) {
      if (RestoreTransaction.pending(collectionsDirectory)) {
        throw new IOException("A previous restore has not finished. Restart SEPA Generator Pro"
            + " and try again.");
      }
      try (PaymentsWorkspaceService currentPayments = PaymentsWorkspaceService.open(
              new PaymentsStore(paymentsDirectory), batch -> null, collectionsDirectory)) {
        return restoreLocked(backup, password, acceptUnprotectedData, now, currentService,
            currentPayments);
      }
    }
  }

  private RestoreResult restoreLocked(VerifiedBackup backup, char[] password,
      boolean acceptUnprotectedData, Instant now, CollectionsWorkspaceService currentService,
      PaymentsWorkspaceService currentPayments) throws IOException {
    // Only chooses a free folder name; writeSafetySnapshot creates the folder when it writes
    // there.
    Path retainDirectory = retainDirectory(now);

    // ---- snapshot the current data (nothing is written to the live files) ----
    BackupSnapshot currentData = null;
    PortableConfiguration currentPortable = null;
    String housekeepingWarning = null;
    // When the Collections snapshot cannot be taken, currentData stays null and a warning is set;
    // the Payments snapshot below is then discarded, since no safety copy will be written anyway.
    if (!currentService.isWritable()) {
      housekeepingWarning = "The current Collections workspace cannot be read normally.";
    } else {
      try {
        currentData = currentService.captureBackupSnapshot();
      } catch (IOException e) {
        housekeepingWarning = e.getMessage();
      }
    }
    if (!currentPayments.isWritable()) {
      if (housekeepingWarning == null) {
        housekeepingWarning = "The current Payments workspace cannot be read normally.";
      }
    } else {
      try {
        PaymentsBackupSnapshot currentPaymentsData = currentPayments.captureBackupSnapshot();
        currentData = currentData == null ? null : currentData.withPayments(currentPaymentsData);
      } catch (IOException e) {
        if (housekeepingWarning == null) {
          housekeepingWarning = e.getMessage();
        }
      }
    }
    try {
      currentPortable = PortableConfiguration.read(sources);
      // The first note from reading the portable files blocks the safety copy just like a read
      // failure.
      if (housekeepingWarning == null && !currentPortable.getNotes().isEmpty()) {
        housekeepingWarning = currentPortable.getNotes().get(0);
      }
    } catch (IOException e) {
      // Unlike the other branches, this one replaces any earlier warning.
      housekeepingWarning = "The current company profiles, mappings or configuration could not"
          + " be read.";
    }

    JsonObject currentConfig = null;
    boolean configUnreadable = false;
    // The current configuration is only needed when the backup brings business sections to merge
    // into it.
    if (backup.businessConfig != null && Files.exists(sources.config())) {
      try {
        currentConfig = parseObject(Files.readAllBytes(sources.config()));
      } catch (IOException | RuntimeException e) {
        configUnreadable = true;
        if (housekeepingWarning == null) {
          housekeepingWarning = "The current application configuration cannot be read, so its"
              + " local settings cannot be kept.";
        }
      }
    }

    // ---- write a safety backup when there is data to protect ----
    Path safetySnapshot = null;
    // Any warning means no complete safety copy can be made: without the user's acceptance nothing
    // is written, and with it the restore goes ahead with safetySnapshot left null. With no
    // warning, currentData and currentPortable are both non-null, which hasData relies on.
    if (housekeepingWarning != null) {
      if (!acceptUnprotectedData) {
        throw new UnprotectedDataException(housekeepingWarning);
      }
    } else if (hasData(currentData, currentPortable)) {
      safetySnapshot = writeSafetySnapshot(retainDirectory, currentData, currentPortable,
          password, now);
    }

    // ---- build the transaction: every live file the restore touches ----
    List<RestoreTransaction.Item> items = new ArrayList<>();
    // Each item names a live target and what it becomes: new file contents, removal, or a whole
    // directory replaced by the given entries.
    Path collectionsWorkspace = collectionsDirectory.resolve(WORKSPACE_FILE);
    items.add(RestoreTransaction.Item.file(collectionsWorkspace, backup.workspaceJson));
    // Removes the previous-workspace file so none of the old data's files remains beside the
    // restored workspace.
    items.add(RestoreTransaction.Item.remove(collectionsDirectory.resolve(PREVIOUS_FILE)));
    items.add(RestoreTransaction.Item.directory(collectionsDirectory.resolve(ARCHIVE_DIRECTORY),
        backup.archives));
    // Payments items are added only when the backup has Payments content; otherwise the current
    // Payments files are not touched.
    if (backup.payments != null) {
      items.add(RestoreTransaction.Item.file(paymentsDirectory.resolve(WORKSPACE_FILE),
          backup.payments.workspaceJson));
      items.add(RestoreTransaction.Item.remove(paymentsDirectory.resolve(PREVIOUS_FILE)));
      items.add(RestoreTransaction.Item.directory(paymentsDirectory.resolve(ARCHIVE_DIRECTORY),
          backup.payments.archives));
    }
    // Profiles and mappings are always replaced, with the empty documents when the backup lacked
    // them.
    items.add(RestoreTransaction.Item.file(sources.profiles(), backup.profiles));
    items.add(RestoreTransaction.Item.file(sources.mappings(), backup.mappings));
    // The configuration is written only when the backup has business sections, merged into the
    // current file so other local settings survive; if the current file was unreadable, only the
    // backup's sections are written.
    if (backup.businessConfig != null) {
      JsonObject merged = mergeConfig(configUnreadable ? null : currentConfig,
          backup.businessConfig);
      // disableHtmlEscaping keeps characters such as < and & literal instead of writing them as
      // Unicode escapes.
      String text = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
          .toJson(merged);
      items.add(RestoreTransaction.Item.file(sources.config(),
          text.getBytes(StandardCharsets.UTF_8)));
    }

    // Parent folders are created before the transaction so targets in folders that do not exist
    // yet can be written.
    for (RestoreTransaction.Item item : items) {
      Path parent = item.target.getParent();
      if (parent != null) {
        Files.createDirectories(parent);
      }
    }
    // RestoreTransaction.apply uses retainDirectory as the place where it retains the previous
    // data and calls hook between steps.
    RestoreTransaction.apply(collectionsDirectory, retainDirectory, items, hook);
    return new RestoreResult(retainDirectory, safetySnapshot);
  }

  /** Thrown when no verified safety copy can be made and the user has not accepted that. */
  public static final class UnprotectedDataException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * The message states the reason and that nothing was changed; it is thrown before any live
     * file is written.
     */
    UnprotectedDataException(String reason) {
      super("A verified safety copy of your current data cannot be made: " + reason
          + " Nothing has been changed.");
    }
  }

  /** Where a restore left the previous data: {@code safetySnapshot} is null when there was none. */
  public static final class RestoreResult {
    /**
     * The folder reported to the user, which may not exist if neither the safety copy nor the
     * transaction wrote into it.
     */
    private final Path retainedDirectory;
    private final Path safetySnapshot;

    RestoreResult(Path retainedDirectory, Path safetySnapshot) {
      this.retainedDirectory = retainedDirectory;
      this.safetySnapshot = safetySnapshot;
    }

    public Path getRetainedDirectory() {
      return retainedDirectory;
    }

    public Path getSafetySnapshot() {
      return safetySnapshot;
    }
  }

  // ------------------------------------------------------------ verification

  private static void checkArchives(CollectionsWorkspace workspace,
      Map<String, byte[]> archives) throws BackupFormatException {
    // Each export must have its archive with a matching SHA-256, and no archive may be left
    // unreferenced; a missing entry, a wrong fingerprint and an extra file each raise a damaged()
    // error.
    Set<String> referenced = new HashSet<>();
    for (ExportRecord record : workspace.exports()) {
      byte[] xml = archives.get(record.getArchiveFileName());
      if (xml == null) {
        throw damaged("the archived XML of \"" + record.getBatchName() + "\" is missing");
      }
      if (!record.getSha256().equals(BackupPackage.sha256(xml))) {
        throw damaged("the archived XML of \"" + record.getBatchName()
            + "\" does not match its recorded fingerprint");
      }
      referenced.add(record.getArchiveFileName());
    }
    if (!referenced.equals(archives.keySet())) {
      throw damaged("it contains archived XML that no export refers to");
    }
  }

  /** The first archive problem on disk, or {@code null} when they all match. */
  private String archiveProblem(CollectionsWorkspace workspace) {
    // Checks the live archive folder; a missing or altered file and an I/O error give different
    // messages, and checking stops at the first problem.
    Path archive = collectionsDirectory.resolve(ARCHIVE_DIRECTORY);
    for (ExportRecord record : workspace.exports()) {
      Path file = archive.resolve(record.getArchiveFileName());
      try {
        if (!Files.isRegularFile(file)
            || !record.getSha256().equals(ExportArchive.sha256(file))) {
          return "The archived XML of \"" + record.getBatchName() + "\" is missing or altered.";
        }
      } catch (IOException e) {
        return "The archived XML of \"" + record.getBatchName() + "\" cannot be read.";
      }
    }
    return null;
  }

  /** Warning about debtor profiles that payment batches use but the backup lacks, or null. */
  private static String missingDebtorWarning(PaymentsWorkspace workspace, Set<String> debtorIds) {
    // A TreeSet removes duplicates, so batches using D1, D1 and D2 with only D1 known leave {D2}
    // and the single-profile wording is used.
    Set<String> missing = new TreeSet<>();
    for (var batch : workspace.batches()) {
      addIfMissing(missing, batch.getDebtorProfileId(), debtorIds);
    }
    if (missing.isEmpty()) {
      return null;
    }
    if (missing.size() == 1) {
      return "Some payment batches use a debtor profile that is not in this backup. They will"
          + " show as “debtor profile missing” until a matching profile exists; no"
          + " other profile is substituted. Export history keeps its recorded debtor details.";
    }
    return missing.size() + " debtor profiles used by payment batches are not in this backup."
        + " Those batches will show as “debtor profile missing”; no other profile is"
        + " substituted. Export history keeps its recorded debtor details.";
  }

  /** Warning about creditor profiles that the workspace uses but the backup lacks, or null. */
  private static String missingCreditorWarning(CollectionsWorkspace workspace,
      Set<String> creditorIds) {
    // Customers, mandates and batches are all checked; one unknown ID used by several records
    // still counts as a single missing profile.
    Set<String> missing = new TreeSet<>();
    for (var customer : workspace.customers()) {
      addIfMissing(missing, customer.getCreditorProfileId(), creditorIds);
    }
    for (var mandate : workspace.mandates()) {
      addIfMissing(missing, mandate.getCreditorProfileId(), creditorIds);
    }
    for (var batch : workspace.batches()) {
      addIfMissing(missing, batch.getCreditorProfileId(), creditorIds);
    }
    if (missing.isEmpty()) {
      return null;
    }
    if (missing.size() == 1) {
      return "Some customers or collections use a creditor profile that is not in this backup."
          + " They will show as “creditor profile missing” until a matching profile exists;"
          + " no other profile is substituted. Export history keeps its recorded creditor"
          + " details.";
    }
    return missing.size() + " creditor profiles used by customers or collections are not in"
        + " this backup. Those records will show as “creditor profile missing”; no other"
        + " profile is substituted. Export history keeps its recorded creditor details.";
  }

  /**
   * A null ID means the record names no profile, so it is never reported as missing.
   */
  private static void addIfMissing(Set<String> missing, String id, Set<String> known) {
    if (id != null && !known.contains(id)) {
      missing.add(id);
    }
  }

  /** The file's business-configuration sections; anything else is rejected. */
  private static JsonObject businessConfig(byte[] bytes) throws BackupFormatException {
    // No configuration file in the backup is not an error; null tells inspect and restore to leave
    // the configuration alone.
    if (bytes == null) {
      return null;
    }
    JsonObject config;
    try {
      // Gson syntax errors and the non-object error from parseObject are both runtime exceptions,
      // so both become a damaged() error.
      config = parseObject(bytes);
    } catch (RuntimeException e) {
      throw damaged("its business configuration cannot be read");
    }
    // Every top-level key must be a known business section holding a JSON object; an unknown key
    // or a known section holding a string or array fails verification.
    for (Map.Entry<String, JsonElement> entry : config.entrySet()) {
      if (!PortableConfiguration.BUSINESS_CONFIG_SECTIONS.contains(entry.getKey())
          || !entry.getValue().isJsonObject()) {
        throw damaged("its business configuration contains unexpected data");
      }
    }
    return config;
  }

  /**
   * Replaces the business sections of the current configuration with the
   * backup's, keeping any other local settings. An unreadable current
   * configuration loses that guarantee.
   */
  static JsonObject mergeConfig(JsonObject current, JsonObject backupSections) {
    // Works on a deep copy so the caller's object stays unchanged. All business sections are
    // removed first, so a section present locally but absent from the backup is dropped: local
    // {S1, L} and backup {S2} give {L, S2}.
    JsonObject merged = current == null ? new JsonObject() : current.deepCopy();
    for (String section : PortableConfiguration.BUSINESS_CONFIG_SECTIONS) {
      merged.remove(section);
    }
    for (Map.Entry<String, JsonElement> section : backupSections.entrySet()) {
      merged.add(section.getKey(), section.getValue().deepCopy());
    }
    return merged;
  }

  private static JsonObject parseObject(byte[] bytes) {
    // A root that is not an object, such as an array, is rejected with IllegalArgumentException,
    // which callers catch as a RuntimeException.
    JsonElement root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
    if (root == null || !root.isJsonObject()) {
      throw new IllegalArgumentException("not a JSON object");
    }
    return root.getAsJsonObject();
  }

  /** Whether anything exists that the restore would replace. */
  private static boolean hasData(BackupSnapshot data, PortableConfiguration portable) {
    // Any non-zero record count in either workspace, or the mere presence of a profiles, mappings
    // or configuration file, counts as data to protect.
    var payments = data.getPayments();
    return data.getCustomers() + data.getMandates() + data.getBatches() + data.getExports() > 0
        || payments.getBeneficiaries() + payments.getBatches() + payments.getExports() > 0
        || portable.getProfiles() != null || portable.getMappings() != null
        || portable.getBusinessConfig() != null;
  }

  // ----------------------------------------------------- safety and retained

  private Path retainDirectory(Instant now) {
    // The folder is named after the UTC stamp plus "Z"; if a folder with that name exists, "-2",
    // then "-3" and so on are appended until a free name is found.
    Path base = collectionsDirectory.resolve(PRE_RESTORE_DIRECTORY);
    String stamp = STAMP.format(now.atOffset(ZoneOffset.UTC)) + "Z";
    Path candidate = base.resolve(stamp);
    int suffix = 2;
    while (Files.exists(candidate)) {
      candidate = base.resolve(stamp + "-" + suffix);
      suffix++;
    }
    return candidate;
  }

  /** Writes the encrypted safety backup into {@code retain} and returns its path. */
  private Path writeSafetySnapshot(Path retain, BackupSnapshot data,
      PortableConfiguration portable, char[] password, Instant now) throws IOException {
    // The file name reuses the stamp but not any suffix the folder got.
    Path file = retain.resolve(SAFETY_PREFIX + STAMP.format(now.atOffset(ZoneOffset.UTC)) + "Z"
        + ".sepabackup");
    // Any failure, including a runtime one from packing or encryption, is rewrapped with the
    // folder path and a statement that nothing changed; this runs before any live file is touched.
    try {
      Files.createDirectories(retain);
      byte[] plaintext = BackupPackage.pack(data, portable, BackupService.applicationVersion(), now);
      byte[] envelope = BackupCrypto.encrypt(plaintext, password, iterations);
      safetyWriter.write(file, envelope, plaintext, password);
      return file;
    } catch (IOException | RuntimeException e) {
      throw new IOException("A safety copy of your current data could not be created in "
          + retain + " (" + e.getMessage() + "). Nothing has been changed.", e);
    }
  }

  static void writeSafetyCopy(Path file, byte[] envelope, byte[] expectedPlaintext,
      char[] password) throws IOException {
    // Writes to a ".partial" sibling, forces it to disk, reads it back and compares the bytes and
    // the decrypted plaintext, and checks that the plaintext unpacks before moving it into place.
    // The finally block removes the partial file after a failure and does nothing after a
    // successful move. Files.move without options fails if the final file already exists.
    Path temp = file.resolveSibling(file.getFileName() + ".partial");
    try {
      try (FileOutputStream out = new FileOutputStream(temp.toFile())) {
        out.write(envelope);
        out.getChannel().force(true);
      }
      byte[] written = Files.readAllBytes(temp);
      if (!Arrays.equals(written, envelope)
          || !Arrays.equals(BackupCrypto.decrypt(written, password), expectedPlaintext)) {
        throw new IOException("the copy could not be read back correctly");
      }
      BackupPackage.unpack(expectedPlaintext);
      Files.move(temp, file);
    } finally {
      Files.deleteIfExists(temp);
    }
  }

  /**
   * Returns null for a missing or non-ISO-8601 value instead of throwing.
   */
  private static Instant parseInstant(String value) {
    if (value == null) {
      return null;
    }
    try {
      return Instant.parse(value);
    } catch (DateTimeParseException e) {
      return null;
    }
  }

  /**
   * Builds the common "cannot be restored because …" message; callers throw the result.
   */
  private static BackupFormatException damaged(String detail) {
    return new BackupFormatException("This backup cannot be restored because " + detail + ".");
  }

  /** Writes a safety copy; see {@link RestoreService#writeSafetyCopy}. */
  interface SafetyWriter {
    /**
     * Contract: write envelope to file, verify it decrypts with password to exactly
     * expectedPlaintext, and throw IOException otherwise.
     */
    void write(Path file, byte[] envelope, byte[] expectedPlaintext, char[] password)
        throws IOException;
  }
}
