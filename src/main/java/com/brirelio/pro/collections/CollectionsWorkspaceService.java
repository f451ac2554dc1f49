/*
 * Keeps the customers, mandates, draft and exported collections and export history of one
 * Collections workspace, and lets callers change them only through its synchronized methods. Each
 * change builds a copy of the in-memory workspace through the store and checks it. Commit saves
 * the copy, makes it the new in-memory workspace, then calls the optional listener. Exports also
 * build the pain.008 document, write it to a temporary file, check it against the XSD and move it
 * into the archive under the export id. Its SHA-256 is recorded, and a verified copy is made at
 * the chosen destination. Instances come only from open, which takes the workspace lock; close
 * releases it.
 */
package com.brirelio.pro.collections;

import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.model.dd.DirectDebitVersion;
import com.brirelio.model.dd.SequenceType;
import com.brirelio.pro.collections.backup.BackupSnapshot;
import com.brirelio.pro.collections.backup.RestoreRecovery;
import com.brirelio.pro.collections.export.CollectionDocumentBuilder;
import com.brirelio.pro.collections.export.CollectionIssue;
import com.brirelio.pro.collections.export.CollectionValidationException;
import com.brirelio.pro.collections.export.ExportArchive;
import com.brirelio.pro.collections.export.ExportOutcome;
import com.brirelio.pro.collections.imports.AmountImportLine;
import com.brirelio.pro.collections.imports.AmountImportMapping;
import com.brirelio.pro.collections.imports.AmountImportPlan;
import com.brirelio.pro.collections.imports.AmountImportPlanner;
import com.brirelio.pro.collections.imports.CustomerImportMapping;
import com.brirelio.pro.collections.imports.CustomerImportPlan;
import com.brirelio.pro.collections.imports.CustomerImportPlanner;
import com.brirelio.pro.collections.imports.CustomerImportResult;
import com.brirelio.pro.collections.imports.CustomerImportTable;
import com.brirelio.pro.collections.model.BatchLine;
import com.brirelio.pro.collections.model.BatchStatus;
import com.brirelio.pro.collections.model.CollectionBatch;
import com.brirelio.pro.collections.model.CollectionsWorkspace;
import com.brirelio.pro.collections.model.CreditorSnapshot;
import com.brirelio.pro.collections.model.Customer;
import com.brirelio.pro.collections.model.DestinationState;
import com.brirelio.pro.collections.model.ExportRecord;
import com.brirelio.pro.collections.model.Mandate;
import com.brirelio.pro.collections.model.MandateStatus;
import com.brirelio.pro.collections.repeat.RepeatPlan;
import com.brirelio.pro.collections.repeat.RepeatPlanner;
import com.brirelio.pro.collections.review.CollectionReview;
import com.brirelio.pro.collections.review.CollectionReviewer;
import com.brirelio.pro.collections.store.CollectionsStore;
import com.brirelio.pro.collections.store.WorkspaceLoad;
import com.brirelio.pro.collections.store.WorkspaceLock;
import com.brirelio.pro.profile.CreditorProfile;
import com.brirelio.pro.schema.SchemaFinding;
import com.brirelio.pro.schema.SchemaValidationResult;
import com.brirelio.pro.schema.SepaSchema;
import com.brirelio.pro.schema.XsdValidator;
import com.brirelio.service.dd.DirectDebitWriter;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The writer of the Collections workspace. Holds the workspace lock for its
 * whole lifetime. Each mutating action:
 * <ol>
 *   <li>copies the in-memory workspace; mutates the copy;</li>
 *   <li>validates and, for an export, generates and XSD-checks the file;</li>
 *   <li>persists the copy and only then adopts it as the in-memory workspace.</li>
 * </ol>
 * A failure before persistence therefore leaves the in-memory workspace and the
 * file untouched.
 */
public final class CollectionsWorkspaceService implements Closeable {

    /**
     * Shared logger for problems that are logged and then absorbed: review cleanup, tidying,
     * listener failures and destination bookkeeping.
     */
    private static final Logger LOGGER = Logger.getLogger(CollectionsWorkspaceService.class.getName());
    /**
     * Used only by endToEndPrefix to make the random hexadecimal suffix of each export's
     * end-to-end prefix.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Reads, saves, copies and serializes the workspace, and resolves its directory and archive
     * directory.
     */
    private final CollectionsStore store;
    /**
     * Held from open until close; close only releases it.
     */
    private final WorkspaceLock lock;
    /**
     * Resolves creditor profiles by id; a null result means the profile no longer exists, and most
     * entry points refuse to go on then.
     */
    private final CreditorLookup creditors;
    /**
     * The load result at open; it fixes isWritable for the whole life of the service.
     */
    private final WorkspaceLoad load;
    private final CollectionDocumentBuilder builder = new CollectionDocumentBuilder();
    /**
     * Shared by the mandate validation here and by the import planners, so imports and manual
     * edits follow the same rules.
     */
    private final MandateRules rules = new MandateRules();
    /**
     * Volatile because setChangeListener is not synchronized; commit reads it once so one
     * notification uses one listener.
     */
    private volatile ChangeListener changeListener;
    /**
     * The committed state; it is replaced only by commit, after a successful save, and is read
     * only inside synchronized methods.
     */
    private CollectionsWorkspace workspace;

    private CollectionsWorkspaceService(CollectionsStore store, WorkspaceLock lock,
                                        CreditorLookup creditors, WorkspaceLoad load) {
        this.store = store;
        this.lock = lock;
        this.creditors = creditors;
        this.load = load;
        // The starting state is whatever the store loaded, even when the load is not writable;
        // read-only loads still serve snapshots and previews.
        this.workspace = load.getWorkspace();
    }

    /**
     * Acquires the Collections lock, finishes any interrupted restore, and loads
     * the workspace. The lock is released again when opening fails.
     */
    public static CollectionsWorkspaceService open(CollectionsStore store,
                                                   CreditorLookup creditors) throws IOException {
        // The lock is taken first, so restore recovery and loading never run while another holder
        // uses the directory.
        WorkspaceLock lock = WorkspaceLock.acquire(store.directory());
        try {
            // Recovery runs before load so the loaded workspace reflects a completed restore
            // rather than a half-finished one.
            RestoreRecovery.recover(store.directory());
            WorkspaceLoad load = store.load();
            CollectionsWorkspaceService service =
                    new CollectionsWorkspaceService(store, lock, creditors, load);
            if (load.isWritable()) {
                // Tidying the archive changes files, so it is skipped when the workspace may not
                // be changed.
                service.tidyArchive();
            }
            return service;
        } catch (IOException | RuntimeException e) {
            // Any failure after the lock is taken releases it before rethrowing, so a failed open
            // leaves the directory unlocked.
            lock.close();
            throw e;
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // Synchronized so the lock cannot be released while another thread is in the middle of a
        // commit.
        lock.close();
    }

    /** The result of loading the workspace. */
    public WorkspaceLoad getLoad() {
        // Not synchronized: the field is final and set in the constructor.
        return load;
    }

    /** Whether the workspace was loaded in a state that may be changed. */
    public boolean isWritable() {
        return load.isWritable();
    }

    public Path directory() {
        // Reads the store's directory on every call; no copy is kept here.
        return store.directory();
    }

    /** A defensive copy of the workspace for presentation; mutate it freely. */
    public synchronized CollectionsWorkspace snapshot() {
        // A fresh copy each call, so changes made by the caller never reach the committed
        // workspace.
        return store.copy(workspace);
    }

    /**
     * Registers the listener notified after every successful commit. The
     * {@code exported} argument of the callback tells export commits from other
     * collection changes.
     */
    public void setChangeListener(ChangeListener listener) {
        // Replaces any earlier listener; passing null stops notifications.
        changeListener = listener;
    }

    /**
     * Copies the entire collection state, including the verified archived
     * originals, while this service owns the workspace lock.
     */
    public synchronized BackupSnapshot captureBackupSnapshot() throws IOException {
        // Fails with an IOException rather than the IllegalStateException of requireWritable, so
        // backup callers get a checked error with advice.
        if (!isWritable()) {
            throw new IOException("The Collections workspace could not be opened normally, "
                    + "so it was not backed up. Resolve the workspace problem first.");
        }
        // Sorted by archive file name, so the archive map always has the same order for the same
        // workspace.
        Map<String, byte[]> archives = new TreeMap<String, byte[]>();
        for (ExportRecord record : workspace.exports()) {
            // Each original goes through verifiedArchive; one missing or altered archive fails the
            // whole backup before any snapshot is built.
            archives.put(record.getArchiveFileName(),
                    Files.readAllBytes(verifiedArchive(record)));
        }
        // The workspace text and the four counts all come from the same committed state the
        // archives were read from.
        return new BackupSnapshot(store.serialize(workspace), 1, archives,
                workspace.customers().size(), workspace.mandates().size(),
                workspace.batches().size(),
                workspace.exports().size());
    }

    // ----------------------------------------------------------------- customers

    /**
     * Creates a customer and the active mandate to collect it in one step. The
     * whole operation is one commit: a rejected IBAN or missing field writes
     * nothing at all.
     */
    public synchronized Mandate addCustomerWithMandate(NewCustomerMandate input)
            throws CollectionValidationException, IOException {
        // Read-only workspaces fail here with an unchecked IllegalStateException, before any input
        // is checked.
        requireWritable();
        // The creditor must exist before validation, because the new customer and mandate are
        // stored under this profile id.
        if (blank(input.creditorProfileId) || creditors.findCreditor(input.creditorProfileId) == null) {
            throw CollectionValidationException.of("Select an existing creditor profile first.");
        }
        List<CollectionIssue> issues = new ArrayList<>();
        // Collects every problem in issues instead of stopping at the first; null is passed where
        // an update passes the current mandate's id.
        MandateRules.Values values = rules.validate(input, workspace,
                input.creditorProfileId, null, issues);
        if (!issues.isEmpty()) {
            // Any issue rejects the whole request, so neither the customer nor the mandate is
            // created.
            throw new CollectionValidationException(issues);
        }
        // One timestamp serves both records, so the customer and its mandate carry the same
        // creation time.
        long now = System.currentTimeMillis();
        Customer customer = new Customer(newId(), input.creditorProfileId,
                values.getName(), values.getExternalId(), now);
        // A new mandate always starts ACTIVE, whatever status the input holds; only an update
        // honours input.status.
        Mandate mandate = new Mandate(newId(), input.creditorProfileId, customer.getId(),
                values.getReference(), values.getIban(), values.getBic(),
                values.getSignature(), input.scheme, MandateStatus.ACTIVE,
                values.getDefaultAmount(), values.getRemittance(), now);
        // Both records are added to a copy; if the save fails, the in-memory workspace still lacks
        // them.
        CollectionsWorkspace next = store.copy(workspace);
        next.customers().add(customer);
        next.mandates().add(mandate);
        commit(next);
        return mandate;
    }

    /** Revises a mandate and its customer, subject to the rules for already exported mandates. */
    public synchronized Mandate updateCustomerWithMandate(String mandateId, NewCustomerMandate input)
            throws CollectionValidationException, IOException {
        requireWritable();
        // Fails with a validation error when the id is null or unknown.
        Mandate current = requireMandate(mandateId);
        // May be null; then only the mandate is revised.
        Customer customer = workspace.findCustomer(current.getCustomerId());
        List<CollectionIssue> issues = new ArrayList<>();
        MandateRules.Values values = rules.validate(input, workspace,
                current.getCreditorProfileId(), current.getId(), issues);
        // Adds issues when the proposed reference or scheme clashes with the mandate's use in
        // existing collections; both checks feed the same list.
        MandateRules.checkExportedIdentity(current, values.getReference(),
                input.scheme, usageOf(current.getId()), issues);
        if (!issues.isEmpty()) {
            throw new CollectionValidationException(issues);
        }
        long now = System.currentTimeMillis();
        // A null status keeps the current one, so callers editing other fields need not resend it.
        MandateStatus status = input.status == null ? current.getStatus() : input.status;
        Mandate revised = current.revised(values.getReference(), values.getIban(), values.getBic(),
                values.getSignature(), input.scheme, status, values.getDefaultAmount(),
                values.getRemittance(), now);
        CollectionsWorkspace next = store.copy(workspace);
        // Throws IllegalStateException if the id is not in the copy; the save is never reached
        // then.
        replaceMandate(next, revised);
        if (customer != null) {
            replaceCustomer(next, customer.revised(values.getName(), values.getExternalId(), now));
        }
        commit(next);
        return revised;
    }

    /**
     * Removes a customer's mandate. When any collection uses it, the removal is
     * refused with a message naming the collections that use it. The customer is
     * removed too once no remaining mandate belongs to it.
     */
    public synchronized void removeCustomerWithMandate(String mandateId)
            throws CollectionValidationException, IOException {
        requireWritable();
        Mandate mandate = requireMandate(mandateId);
        // Usage is read from the committed workspace, which the copy below starts equal to.
        MandateUsage usage = usageOf(mandateId);
        if (usage.isUsed()) {
            // The message names how many draft and exported collections use the mandate and tells
            // how to proceed.
            throw CollectionValidationException.of(removalBlockedMessage(mandate, usage));
        }
        CollectionsWorkspace next = store.copy(workspace);
        // Every mandate with this id is removed from the copy, not only the first.
        removeById(next.mandates(), mandateId);
        boolean customerStillUsed = false;
        // Scans the mandates left after the removal; any match keeps the customer.
        for (Mandate other : next.mandates()) {
            if (other.getCustomerId().equals(mandate.getCustomerId())) {
                customerStillUsed = true;
            }
        }
        if (!customerStillUsed) {
            // Iterates backwards so removing an entry does not shift the entries still to be
            // checked.
            for (int i = next.customers().size() - 1; i >= 0; i--) {
                if (next.customers().get(i).getId().equals(mandate.getCustomerId())) {
                    next.customers().remove(i);
                }
            }
        }
        commit(next);
    }

    /** How much collection history {@code mandateId} already figures in. */
    public synchronized MandateUsage usageOf(String mandateId) {
        // Called from other synchronized methods on the same thread; the monitor is re-entrant, so
        // this does not block.
        return MandateRules.usageOf(workspace, mandateId);
    }

    // ------------------------------------------------------------------- imports

    /**
     * Plans a customer import without modifying the workspace. All mapping
     * problems land in one exception.
     */
    public synchronized CustomerImportPlan previewCustomerImport(String creditorProfileId,
                                                                 CustomerImportTable table,
                                                                 CustomerImportMapping mapping)
            throws CollectionValidationException {
        // No writability check, so a read-only workspace can still be previewed.
        return planImport(creditorProfileId, table, mapping);
    }

    /**
     * Commits an import. The import is replanned against the workspace and
     * matched against {@code previewed}: anything that changed in between makes
     * the commit refuse, and nothing is written.
     */
    public synchronized CustomerImportResult applyCustomerImport(String creditorProfileId,
                                                                 CustomerImportTable table,
                                                                 CustomerImportMapping mapping,
                                                                 CustomerImportPlan previewed,
                                                                 Set<Integer> acceptedUpdateRows)
            throws CollectionValidationException, IOException {
        requireWritable();
        // Replanned under the same monitor as the commit, so nothing can change between this check
        // and the save.
        CustomerImportPlan fresh = planImport(creditorProfileId, table, mapping);
        // A differing plan aborts before the copy is made.
        if (!fresh.sameOutcomeAs(previewed)) {
            throw CollectionValidationException.of("The Collections workspace changed "
                    + "since the preview. Preview the import again.");
        }
        CollectionsWorkspace next = store.copy(workspace);
        CustomerImportResult result;
        try {
            // The id supplier gives each created record a new random UUID; acceptedUpdateRows
            // selects which proposed updates are applied.
            result = fresh.applyTo(next, acceptedUpdateRows, System.currentTimeMillis(),
                    CollectionsWorkspaceService::newId);
        } catch (IllegalArgumentException e) {
            // The plan's argument errors become one validation message; the partly changed copy is
            // dropped, so nothing is saved.
            throw CollectionValidationException.of(e.getMessage());
        }
        // An import that changed nothing writes nothing.
        if (!result.isEmpty()) {
            // Saves and notifies the listener only when the result reports changes.
            commit(next);
        }
        return result;
    }

    private CustomerImportPlan planImport(String creditorProfileId, CustomerImportTable table,
                                          CustomerImportMapping mapping)
            throws CollectionValidationException {
        // Shared by preview and apply, so both refuse an unknown creditor in the same way.
        if (blank(creditorProfileId) || creditors.findCreditor(creditorProfileId) == null) {
            throw CollectionValidationException.of("Select an existing creditor profile first.");
        }
        // Mapping problems are judged against the table's header row alone, before any data row is
        // planned.
        List<CollectionIssue> problems = mapping.problems(table.getHeaders());
        if (!problems.isEmpty()) {
            throw new CollectionValidationException(problems);
        }
        // A new planner each call; it reads the committed workspace and takes no copy.
        return new CustomerImportPlanner(rules).plan(workspace, creditorProfileId,
                table, mapping);
    }

    /**
     * Matches imported amount lines against the workspace. The result is a
     * preview and writes nothing by itself.
     */
    public synchronized AmountImportPlan previewAmountImport(String creditorProfileId,
                                                             List<AmountImportLine> lines,
                                                             CustomerImportTable table,
                                                             AmountImportMapping mapping)
            throws CollectionValidationException {
        // Same creditor and header checks as the customer import, done inline because the amount
        // planner takes different inputs.
        if (blank(creditorProfileId) || creditors.findCreditor(creditorProfileId) == null) {
            throw CollectionValidationException.of("Select an existing creditor profile first.");
        }
        List<CollectionIssue> problems = mapping.problems(table.getHeaders());
        if (!problems.isEmpty()) {
            throw new CollectionValidationException(problems);
        }
        // Only a plan comes back; no method here commits an amount import.
        return new AmountImportPlanner(rules).plan(workspace, creditorProfileId, lines,
                table, mapping);
    }

    // ------------------------------------------------------------------ batches

    /** Creates a draft collection. Nothing is written when the lines do not resolve. */
    public synchronized CollectionBatch createDraft(String creditorProfileId, String name,
                                                    LocalDate collectionDate, DirectDebitScheme scheme,
                                                    DirectDebitVersion version,
                                                    List<DraftLineInput> lines)
            throws CollectionValidationException, IOException {
        // Drafts change the workspace, so read-only loads are refused here, unlike previews.
        requireWritable();
        if (blank(creditorProfileId) || creditors.findCreditor(creditorProfileId) == null) {
            throw CollectionValidationException.of("Select an existing creditor profile first.");
        }
        // A null source batch id marks a draft that does not repeat another collection.
        return newDraft(creditorProfileId, name, collectionDate, scheme, version, lines, null);
    }

    /**
     * Plans repeating {@code batchId}. Refused for a draft, for a collection whose
     * export is no longer in the history, and when its creditor no longer exists.
     */
    public synchronized RepeatPlan planRepeat(String batchId) throws CollectionValidationException {
        // Needs no writability, since planning only reads.
        CollectionBatch source = workspace.findBatch(batchId);
        if (source == null) {
            throw CollectionValidationException.of("This collection no longer exists.");
        }
        // Drafts are refused with advice to edit them instead.
        if (source.getStatus() != BatchStatus.EXPORTED) {
            throw CollectionValidationException.of("Only an exported collection can be repeated. "
                    + "Open the draft to edit it instead.");
        }
        // A null export id and an unknown export id lead to the same refusal.
        ExportRecord record = source.getExportId() == null
                ? null : workspace.findExport(source.getExportId());
        if (record == null) {
            throw CollectionValidationException.of("The export of \"" + source.getName()
                    + "\" is no longer in the history, so it cannot be repeated.");
        }
        // A creditor deleted since the export stops the repeat instead of being replaced.
        requireRepeatCreditor(source);
        // Planned against today in the system default time zone.
        return RepeatPlanner.plan(workspace, source, record, LocalDate.now());
    }

    /**
     * Creates the repeat draft of an exported collection, keeping its creditor and
     * scheme. The ordinary draft validation applies.
     */
    public synchronized CollectionBatch createRepeatDraft(String sourceBatchId, String name,
                                                          LocalDate collectionDate,
                                                          DirectDebitVersion version,
                                                          List<DraftLineInput> lines)
            throws CollectionValidationException, IOException {
        requireWritable();
        CollectionBatch source = workspace.findBatch(sourceBatchId);
        // Checks the source again at creation, so a source deleted or changed since planning is
        // refused.
        if (source == null || source.getStatus() != BatchStatus.EXPORTED) {
            throw CollectionValidationException.of("The collection being repeated is no longer available.");
        }
        requireRepeatCreditor(source);
        // Creditor and scheme come from the source and not from the caller; the source id links
        // the draft to the collection it repeats.
        return newDraft(source.getCreditorProfileId(), name, collectionDate,
                source.getScheme(), version, lines, source.getId());
    }

    private void requireRepeatCreditor(CollectionBatch source) throws CollectionValidationException {
        // Reused by planRepeat and createRepeatDraft so both refuse on the same condition.
        if (creditors.findCreditor(source.getCreditorProfileId()) == null) {
            throw CollectionValidationException.of("The creditor profile of \"" + source.getName()
                    + "\" no longer exists. SEPA Generator never substitutes another creditor.");
        }
    }

    private CollectionBatch newDraft(String creditorProfileId, String name,
                                     LocalDate collectionDate, DirectDebitScheme scheme,
                                     DirectDebitVersion version, List<DraftLineInput> lines,
                                     String sourceBatchId)
            throws CollectionValidationException, IOException {
        long now = System.currentTimeMillis();
        // toLines runs while the batch is built, so unresolved lines throw before anything is
        // added; created and updated times start equal.
        CollectionBatch batch = new CollectionBatch(newId(), creditorProfileId,
                draftName(name, collectionDate), dateOrNull(collectionDate), scheme, version,
                BatchStatus.DRAFT, toLines(lines, null, creditorProfileId),
                null, sourceBatchId, now, now);
        // Checked after the lines, so line problems are reported before a missing date, scheme or
        // version.
        requireDraftFields(batch);
        CollectionsWorkspace next = store.copy(workspace);
        next.batches().add(batch);
        commit(next);
        return batch;
    }

    /** Revises a draft. An exported collection can no longer be changed. */
    public synchronized CollectionBatch updateDraft(String batchId, String name,
                                                    LocalDate collectionDate, DirectDebitScheme scheme,
                                                    DirectDebitVersion version,
                                                    List<DraftLineInput> lines)
            throws CollectionValidationException, IOException {
        requireWritable();
        // Refuses unknown and already exported collections before any change is built.
        CollectionBatch current = requireDraft(batchId);
        // Id, creditor, source batch and creation time carry over; passing current lets unchanged
        // lines keep their ids.
        CollectionBatch updated = new CollectionBatch(current.getId(), current.getCreditorProfileId(),
                draftName(name, collectionDate), dateOrNull(collectionDate), scheme, version,
                BatchStatus.DRAFT, toLines(lines, current, current.getCreditorProfileId()),
                null, current.getSourceBatchId(), current.getCreatedAt(), System.currentTimeMillis());
        requireDraftFields(updated);
        CollectionsWorkspace next = store.copy(workspace);
        // The index is looked up in the copy, which at this point lists the same batches as the
        // committed workspace.
        next.batches().set(indexOfBatch(next, batchId), updated);
        commit(next);
        return updated;
    }

    /** Deletes a draft. An exported collection cannot be deleted here. */
    public synchronized void deleteDraft(String batchId) throws CollectionValidationException,
            IOException {
        requireWritable();
        // Returns the batch only as a guard; exported collections are refused here.
        requireDraft(batchId);
        CollectionsWorkspace next = store.copy(workspace);
        next.batches().remove(indexOfBatch(next, batchId));
        commit(next);
    }

    // --------------------------------------------------------------------- check

    /** The creditor-and-mandate check of a draft. */
    public synchronized List<CollectionIssue> checkDraft(String batchId)
            throws CollectionValidationException {
        CollectionBatch batch = requireDraft(batchId);
        // The creditor may be null when its profile was removed; the builder receives it as it is.
        return builder.check(workspace, batch, creditors.findCreditor(batch.getCreditorProfileId()));
    }

    // -------------------------------------------------------------------- review

    /**
     * The read-only pre-release review. Reuses the check and prepare steps of
     * {@link #exportDraft}, but never saves the draft, adds an export record or
     * writes to the archive.
     *
     * @throws CollectionValidationException when the collection no longer exists
     *         or is no longer a draft
     */
    public synchronized CollectionReview reviewDraft(String batchId)
            throws CollectionValidationException {
        CollectionBatch batch = requireDraft(batchId);
        CreditorProfile creditor = creditors.findCreditor(batch.getCreditorProfileId());
        // The check result is copied into a new list so the dry-run issues can be added to it.
        List<CollectionIssue> issues = new ArrayList<>(
                builder.check(workspace, batch, creditor));
        // The document is prepared only when the creditor and mandate check is clean, so one
        // review never mixes both kinds of problem.
        if (issues.isEmpty()) {
            issues.addAll(dryRun(batch, creditor));
        }
        // The reviewer gets the committed workspace and all issues found; the workspace itself is
        // not changed.
        return CollectionReviewer.review(workspace, batch, creditor, issues);
    }

    /**
     * Prepares and XSD-validates the document as the export would, but never
     * archives the bytes. Returns the document issues; an empty list means the
     * generated file passed the schema validation.
     */
    private List<CollectionIssue> dryRun(CollectionBatch batch, CreditorProfile creditor) {
        // Stays null until the temporary file exists, so cleanup runs only for a file that was
        // created.
        Path tmp = null;
        try {
            // The prefix is only a placeholder; a real one is generated when the
            // collection is actually exported.
            CollectionDocumentBuilder.BuiltCollection built = builder.build(
                    workspace, batch, creditor, "COL-00000000-000000");
            // Created in the default temporary directory, away from the archive, so review files
            // never sit beside archived originals.
            tmp = Files.createTempFile("sepa-collection-review-", ".xml");
            SchemaValidationResult schema = writeAndValidate(built, batch.getVersion(), tmp);
            // A failed schema check gives its findings; a passed one gives an empty list.
            return schema.isValid() ? new ArrayList<CollectionIssue>() : schemaIssues(schema);
        } catch (CollectionValidationException e) {
            // Build and validation errors come back as issues instead of escaping the review.
            return e.getIssues();
        } catch (Exception e) {
            // Any other failure becomes one general issue; when the exception has no message, the
            // class's simple name is shown instead.
            LOGGER.log(Level.WARNING, "Collection review could not prepare the XML", e);
            List<CollectionIssue> issues = new ArrayList<>();
            issues.add(new CollectionIssue(null, "The XML file could not be prepared: "
                    + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage())));
            return issues;
        } finally {
            if (tmp != null) {
                try {
                    // A delete failure is only logged, so cleanup never replaces the review
                    // result.
                    Files.deleteIfExists(tmp);
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Could not delete the review file " + tmp, e);
                }
            }
        }
    }

    // ------------------------------------------------------------ external upload

    /** Records whether the export was reported as uploaded. */
    public synchronized ExportRecord setUploadReported(String exportId, boolean uploaded)
            throws IOException {
        // Read-only loads fail here with IllegalStateException; an unknown export id fails with
        // IOException.
        requireWritable();
        ExportRecord record = requireExport(exportId);
        // True records the current time as the upload time; false stores null, which clears the
        // mark.
        ExportRecord revised = record.withUploadReported(
                uploaded ? Long.valueOf(System.currentTimeMillis()) : null);
        CollectionsWorkspace next = store.copy(workspace);
        List<ExportRecord> exports = next.exports();
        // Every record with this id is replaced, not only the first.
        for (int i = 0; i < exports.size(); i++) {
            if (exports.get(i).getId().equals(exportId)) {
                exports.set(i, revised);
            }
        }
        commit(next);
        return revised;
    }

    // -------------------------------------------------------------------- export

    /**
     * Validates the draft, generates the document, XSD-validates it, archives the
     * exact original bytes and copies them to {@code destination}. The draft
     * becomes exported in the same commit. When the history cannot be saved, the
     * archived file is removed and the draft stays untouched.
     */
    public synchronized ExportOutcome exportDraft(String batchId, Path destination) throws Exception {
        // All checks run on the committed state; nothing is written until the document has been
        // built.
        requireWritable();
        CollectionBatch batch = requireDraft(batchId);
        CreditorProfile creditor = creditors.findCreditor(batch.getCreditorProfileId());
        // Built with the final random prefix, so the review's placeholder never reaches an
        // exported file.
        CollectionDocumentBuilder.BuiltCollection built =
                builder.build(workspace, batch, creditor, endToEndPrefix(batch));

        // The same id names the record and its archive file, which ties the two together.
        String exportId = newId();
        String archiveName = exportId + ".xml";
        Path archiveDir = store.archiveDirectory();
        // The archive directory is created on demand, so the first export also works.
        Files.createDirectories(archiveDir);
        Path archived = archiveDir.resolve(archiveName);
        // The temporary file sits in the archive directory, so the move into place stays within
        // one directory.
        Path tmp = archiveDir.resolve(archiveName + ".tmp");
        String sha256;
        try {
            // The document is written and schema-checked at the temporary path; an invalid
            // document throws and the finally block deletes the file.
            SchemaValidationResult schema = writeAndValidate(built, batch.getVersion(), tmp);
            if (!schema.isValid()) {
                throw new CollectionValidationException(schemaIssues(schema));
            }
            // Order matters: sync the bytes, then move them to the final name, then fingerprint
            // the file at its final path.
            ExportArchive.sync(tmp);
            ExportArchive.moveIntoPlace(tmp, archived);
            sha256 = ExportArchive.sha256(archived);
        } finally {
            // Runs on success too; deleteIfExists also covers the case where the temporary file is
            // gone after the move.
            Files.deleteIfExists(tmp);
        }

        // The creditor is stored as a snapshot, so later profile changes do not alter the history;
        // the destination starts as pending.
        ExportRecord record = new ExportRecord(exportId, batch.getId(), batch.getName(),
                CreditorSnapshot.of(creditor), batch.getScheme(), batch.getVersion(),
                batch.getCollectionDate(), built.getMessageId(),
                built.getTransactionCount(), built.getTotalAmount(),
                sha256, archiveName,
                System.currentTimeMillis(), destination.toAbsolutePath().toString(),
                DestinationState.ARCHIVED_PENDING_DESTINATION, built.getLines());

        CollectionsWorkspace next = store.copy(workspace);
        // The batch becomes exported in the same copy that gains the record, so one save makes
        // both changes or neither.
        next.batches().set(indexOfBatch(next, batchId), batch.exported(exportId, record.getCreatedAt()));
        next.exports().add(record);
        try {
            // The listener is told that this commit belongs to an export.
            commit(next, true);
        } catch (IOException | RuntimeException e) {
            // The archived original is deleted when the history cannot be saved, so no file is
            // left without a record.
            Files.deleteIfExists(archived);
            throw new IOException("The collection was not exported because its history could not "
                    + "be saved. It is still a draft and no file was produced. " + e.getMessage(), e);
        }
        // Runs after the commit; a failed copy is reported in the outcome and leaves the export
        // committed.
        return copyToDestination(record, archived, destination);
    }

    /**
     * Saves another copy of an exported collection under {@code destination}. The
     * archived original is verified against its fingerprint first; a mismatch
     * means the archive was altered and nothing is copied.
     */
    public synchronized ExportOutcome saveCopyOfOriginal(String exportId, Path destination)
            throws IOException {
        // Needs no writability; on a read-only load the copy is still made but its destination is
        // not recorded.
        ExportRecord record = requireExport(exportId);
        Path archived = verifiedArchive(record);
        // Both paths are made absolute and normalized first, so a destination spelled differently
        // but naming the same file is still refused.
        if (archived.toAbsolutePath().normalize()
                .equals(destination.toAbsolutePath().normalize())) {
            throw new IOException("Choose a location outside the Collections archive.");
        }
        return copyToDestination(record, archived, destination);
    }

    /** The verified original bytes of an export. */
    public synchronized byte[] readOriginal(String exportId) throws IOException {
        // Read only after the fingerprint matches, so an altered archive gives an IOException
        // instead of bytes.
        return Files.readAllBytes(verifiedArchive(requireExport(exportId)));
    }

    private ExportOutcome copyToDestination(ExportRecord record, Path archived, Path destination) {
        try {
            // The copy is checked against the recorded SHA-256 as it is written to the
            // destination.
            ExportArchive.copyVerified(archived, record.getSha256(), destination);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not save collection file copy", e);
            // The copy failure comes back as a message in the outcome instead of an exception; the
            // record stays unchanged.
            return new ExportOutcome(record, archived, e.getMessage() == null
                    ? "The file could not be written to the chosen folder." : e.getMessage());
        }
        // Only the first successful copy is recorded: after an export is saved to folder A, a
        // later copy to B keeps A as the recorded destination.
        if (isWritable() && record.getDestinationState() != DestinationState.SAVED) {
            ExportRecord saved = record.withDestination(
                    destination.toAbsolutePath().toString(), DestinationState.SAVED);
            CollectionsWorkspace next = store.copy(workspace);
            List<ExportRecord> exports = next.exports();
            for (int i = 0; i < exports.size(); i++) {
                if (exports.get(i).getId().equals(record.getId())) {
                    exports.set(i, saved);
                }
            }
            try {
                commit(next);
                return new ExportOutcome(saved, archived, null);
            } catch (IOException e) {
                // The file is saved; only the recorded destination could not be
                // persisted. The caller still learns that the copy exists.
                LOGGER.log(Level.WARNING, "Could not record saved destination", e);
                // The outcome still reports success and carries the record without the new
                // destination.
                return new ExportOutcome(record, archived, null);
            }
        }
        return new ExportOutcome(record, archived, null);
    }

    private Path verifiedArchive(ExportRecord record) throws IOException {
        // The name is resolved inside the archive directory taken from the record.
        Path archived = store.archiveDirectory().resolve(record.getArchiveFileName());
        if (!Files.isRegularFile(archived)) {
            throw new IOException("The archived original of \"" + record.getBatchName()
                    + "\" is missing from " + store.archiveDirectory() + ".");
        }
        // The file is hashed again on every call; a hash differing from the record refuses the
        // archive.
        if (!record.getSha256().equals(ExportArchive.sha256(archived))) {
            throw new IOException("The archived original of \"" + record.getBatchName() + "\" has been "
                    + "altered and no longer matches its recorded fingerprint.");
        }
        return archived;
    }

    private static SchemaValidationResult writeAndValidate(CollectionDocumentBuilder.BuiltCollection built,
                                                           DirectDebitVersion version, Path file) throws Exception {
        // Writer and schema are chosen from the same version, so a file is always validated
        // against the schema it was written for.
        DirectDebitWriter.forVersion(version).write(built.getDocument(), file.toString());
        return new XsdValidator().validate(file, SepaSchema.forDirectDebitVersion(version));
    }

    private static List<CollectionIssue> schemaIssues(SchemaValidationResult schema) {
        // Each finding becomes a separate issue with no payment line attached.
        List<CollectionIssue> issues = new ArrayList<>();
        for (SchemaFinding finding : schema.getFindings()) {
            issues.add(new CollectionIssue(null, "XSD validation: " + finding.getMessage()));
        }
        if (issues.isEmpty()) {
            // Guarantees at least one issue, so an invalid result never reads as an empty, passing
            // list.
            issues.add(new CollectionIssue(null, "The generated file failed XSD validation."));
        }
        return issues;
    }

    // ----------------------------------------------------------------- internals

    private void commit(CollectionsWorkspace next) throws IOException {
        // Ordinary changes tell the listener false; only exportDraft passes true.
        commit(next, false);
    }

    /**
     * Persists {@code next} and only then adopts it as the in-memory workspace,
     * then notifies the change listener with {@code exported}.
     */
    private void commit(CollectionsWorkspace next, boolean exported) throws IOException {
        // If the save throws, the assignment below never runs and the old workspace stays current.
        store.save(next);
        workspace = next;
        // Read once into a local, so a listener swapped in concurrently does not split this
        // notification.
        ChangeListener listener = changeListener;
        if (listener != null) {
            try {
                listener.committed(exported);
            } catch (RuntimeException e) {
                // The workspace is already saved; a broken listener must not turn a
                // committed change into a failed action.
                LOGGER.log(Level.WARNING, "Collections change listener failed", e);
            }
        }
    }

    private void tidyArchive() {
        // Collects the archive file name of every export record; the names are handed to the tidy
        // step.
        Set<String> referenced = new HashSet<>();
        for (ExportRecord record : workspace.exports()) {
            referenced.add(record.getArchiveFileName());
        }
        try {
            // A tidy failure is only logged, so open still returns a working service.
            ExportArchive.tidy(store.archiveDirectory(), referenced);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not tidy the Collections archive", e);
        }
    }

    private void requireWritable() {
        if (!isWritable()) {
            // Unchecked, so it passes through methods that only declare validation and IO
            // exceptions.
            throw new IllegalStateException("The Collections workspace is read-only.");
        }
    }

    private CollectionBatch requireDraft(String batchId) throws CollectionValidationException {
        // Looked up in the committed workspace, not in a copy.
        CollectionBatch batch = workspace.findBatch(batchId);
        if (batch == null) {
            throw CollectionValidationException.of("This collection no longer exists.");
        }
        if (batch.getStatus() != BatchStatus.DRAFT) {
            throw CollectionValidationException.of("Collection \"" + batch.getName()
                    + "\" has already been exported and can no longer be changed.");
        }
        return batch;
    }

    /**
     * An IOException rather than a validation error, matching the file-oriented callers.
     */
    private ExportRecord requireExport(String exportId) throws IOException {
        ExportRecord record = workspace.findExport(exportId);
        if (record == null) {
            throw new IOException("This export no longer exists in the history.");
        }
        return record;
    }

    private static void requireDraftFields(CollectionBatch batch) throws CollectionValidationException {
        // All three missing fields are reported together.
        List<CollectionIssue> issues = new ArrayList<>();
        if (batch.getCollectionDate() == null) {
            issues.add(new CollectionIssue(null, "Choose the requested collection date."));
        }
        if (batch.getScheme() == null) {
            issues.add(new CollectionIssue(null, "Choose the direct debit scheme (CORE or B2B)."));
        }
        if (batch.getVersion() == null) {
            issues.add(new CollectionIssue(null, "Choose the pain.008 version."));
        }
        if (!issues.isEmpty()) {
            throw new CollectionValidationException(issues);
        }
    }

    private List<BatchLine> toLines(List<DraftLineInput> inputs, CollectionBatch existing,
                                    String creditorProfileId) throws CollectionValidationException {
        List<CollectionIssue> issues = new ArrayList<>();
        List<BatchLine> lines = new ArrayList<>();
        // One-based and counted for every input, so messages match the caller's row numbers even
        // when rows are skipped.
        int position = 0;
        for (DraftLineInput input : inputs) {
            position++;
            Mandate mandate = input.mandateId == null ? null : workspace.findMandate(input.mandateId);
            // A null or unknown mandate id gives an issue and the row is skipped.
            if (mandate == null) {
                issues.add(new CollectionIssue(null,
                        "Payment " + position + " refers to a customer and mandate that no longer exist."));
                continue;
            }
            String label = labelOf(mandate);
            // Mandates of another creditor are refused, so a batch only contains mandates of its
            // own creditor.
            if (!mandate.getCreditorProfileId().equals(creditorProfileId)) {
                issues.add(new CollectionIssue(null, label
                        + ": this mandate belongs to another creditor and cannot be collected here."));
                continue;
            }
            String amount = null;
            try {
                // An amount error is recorded and the line is still built; any issue makes the
                // whole call throw below.
                amount = Amounts.canonical(input.amount);
            } catch (IllegalArgumentException e) {
                issues.add(new CollectionIssue(null, label + ": " + e.getMessage()));
            }
            // Looked up against the lines built so far, so two rows for the same mandate never get
            // the same id.
            String lineId = existingLineId(existing, input.mandateId, lines);
            // A row marked for choosing later stores a null sequence; otherwise a missing sequence
            // defaults to RCUR.
            SequenceType sequence = input.sequenceToChoose ? null
                    : (input.sequenceType == null ? SequenceType.RCUR : input.sequenceType);
            lines.add(new BatchLine(lineId, input.mandateId, amount, trim(input.remittance), sequence));
        }
        if (!issues.isEmpty()) {
            // Issues from all rows are thrown together, so the caller sees every problem at once.
            throw new CollectionValidationException(issues);
        }
        return lines;
    }

    private static String existingLineId(CollectionBatch existing, String mandateId, List<BatchLine> alreadyUsed) {
        if (existing != null) {
            for (BatchLine line : existing.getLines()) {
                // Reuses the first existing line of this mandate whose id is not yet taken: with
                // old lines L1 and L2 for mandate M, three rows for M get L1, L2, then a new id.
                if (line.getMandateId().equals(mandateId) && !usesId(alreadyUsed, line.getId())) {
                    return line.getId();
                }
            }
        }
        // New drafts, and rows beyond the old ones, get a new random UUID.
        return newId();
    }

    private static boolean usesId(List<BatchLine> lines, String id) {
        // A linear scan, called once per existing line for each row.
        for (BatchLine line : lines) {
            if (line.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private String labelOf(Mandate mandate) {
        Customer customer = workspace.findCustomer(mandate.getCustomerId());
        // Falls back to a generic word when the customer record is missing, so messages still name
        // the mandate reference.
        return (customer == null ? "Customer" : customer.getName()) + " (" + mandate.getReference() + ")";
    }

    private Mandate requireMandate(String mandateId) throws CollectionValidationException {
        // A null id is treated like an unknown one instead of being looked up.
        Mandate mandate = mandateId == null ? null : workspace.findMandate(mandateId);
        if (mandate == null) {
            throw CollectionValidationException.of("This customer and mandate no longer exist.");
        }
        return mandate;
    }

    private String removalBlockedMessage(Mandate mandate, MandateUsage usage) {
        StringBuilder text = new StringBuilder(labelOf(mandate))
                .append(" cannot be removed because it is used in ");
        // Each kind of collection is named only when its count is above zero.
        if (usage.getDraftCollections() > 0) {
            text.append(collections(usage.getDraftCollections(), "draft"));
        }
        if (usage.getExportedCollections() > 0) {
            if (usage.getDraftCollections() > 0) {
                // For 2 drafts and 1 export this reads "used in 2 draft collections and 1 exported
                // collection."
                text.append(" and ");
            }
            text.append(collections(usage.getExportedCollections(), "exported"));
        }
        text.append(". ");
        // Advice depends on whether exported history exists: exported use points only to Inactive,
        // draft use also to removal from the drafts.
        if (usage.isExported()) {
            text.append("Exported collections must keep their mandate. "
                    + "Set the mandate status to Inactive to stop collecting it.");
        } else {
            text.append("Remove it from the draft collections first, "
                    + "or set the mandate status to Inactive.");
        }
        return text.toString();
    }

    private static String collections(int count, String kind) {
        // The singular only for exactly one: 1 gives "1 draft collection", 0 or 3 give the plural.
        return count + " " + kind + " collection" + (count == 1 ? "" : "s");
    }

    private static void replaceMandate(CollectionsWorkspace workspace, Mandate revised) {
        List<Mandate> mandates = workspace.mandates();
        for (int i = 0; i < mandates.size(); i++) {
            // Stops at the first match; a missing id throws, and since this works on a copy,
            // nothing is saved.
            if (mandates.get(i).getId().equals(revised.getId())) {
                mandates.set(i, revised);
                return;
            }
        }
        throw new IllegalStateException("Unknown mandate " + revised.getId());
    }

    private static void replaceCustomer(CollectionsWorkspace workspace, Customer revised) {
        List<Customer> customers = workspace.customers();
        for (int i = 0; i < customers.size(); i++) {
            // Same pattern as replaceMandate, applied to customers.
            if (customers.get(i).getId().equals(revised.getId())) {
                customers.set(i, revised);
                return;
            }
        }
        throw new IllegalStateException("Unknown customer " + revised.getId());
    }

    private static void removeById(List<Mandate> mandates, String mandateId) {
        // Iterates backwards so every match can be removed without skipping entries.
        for (int i = mandates.size() - 1; i >= 0; i--) {
            if (mandates.get(i).getId().equals(mandateId)) {
                mandates.remove(i);
            }
        }
    }

    private static int indexOfBatch(CollectionsWorkspace workspace, String batchId) {
        List<CollectionBatch> batches = workspace.batches();
        for (int i = 0; i < batches.size(); i++) {
            // The first batch with the id wins; a missing id throws IllegalStateException.
            if (batches.get(i).getId().equals(batchId)) {
                return i;
            }
        }
        throw new IllegalStateException("Unknown collection " + batchId);
    }

    /**
     * The end-to-end prefix of an export: the collection date and a random
     * six-digit hexadecimal suffix, generated when the file is actually produced.
     */
    private static String endToEndPrefix(CollectionBatch batch) {
        // The stored ISO date in yyyy-MM-dd form becomes yyyyMMdd; a draft that reached export has
        // passed requireDraftFields, so the date is set.
        String date = LocalDate.parse(batch.getCollectionDate()).format(DateTimeFormatter.BASIC_ISO_DATE);
        // nextInt(1 << 24) gives 0 to 16777215, always exactly six hex digits (255 becomes
        // 0000FF), so the prefix is always 19 characters, as long as the review placeholder.
        return "COL-" + date + "-" + String.format("%06X", RANDOM.nextInt(1 << 24));
    }

    private static String draftName(String name, LocalDate collectionDate) {
        // A blank or null name falls back to a name made from the date.
        String trimmed = trim(name);
        if (trimmed != null) {
            return trimmed;
        }
        // Uses the date's ISO text; when the date is null, requireDraftFields rejects the draft
        // anyway.
        return "Collection " + (collectionDate == null ? "" : collectionDate.toString()).trim();
    }

    private static String dateOrNull(LocalDate date) {
        // Dates are stored as ISO text, which endToEndPrefix parses back.
        return date == null ? null : date.toString();
    }

    private static String trim(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // Whitespace-only input becomes null, so callers treat empty and missing alike.
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static boolean blank(String value) {
        // Whitespace-only counts as blank, so an id of spaces is refused like a missing one.
        return value == null || value.trim().isEmpty();
    }

    private static String newId() {
        // Random UUIDs for all new ids, so creating records needs no counter shared between calls.
        return UUID.randomUUID().toString();
    }

    /** Notified on the committing thread after each committed change. */
    public interface ChangeListener {

        /**
         * @param exportCommit {@code true} for a commit that belongs to an export.
         */
        void committed(boolean exportCommit);
    }
}
