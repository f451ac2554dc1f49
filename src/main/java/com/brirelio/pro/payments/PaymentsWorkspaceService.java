package com.brirelio.pro.payments;

import com.brirelio.model.PainVersion;
import com.brirelio.pro.collections.Amounts;
import com.brirelio.pro.collections.backup.PaymentsBackupSnapshot;
import com.brirelio.pro.collections.backup.RestoreRecovery;
import com.brirelio.pro.collections.export.ExportArchive;
import com.brirelio.pro.collections.imports.CustomerImportTable;
import com.brirelio.pro.collections.store.CollectionsStore;
import com.brirelio.pro.collections.store.WorkspaceLock;
import com.brirelio.pro.payments.export.PaymentDocumentBuilder;
import com.brirelio.pro.payments.export.PaymentExportOutcome;
import com.brirelio.pro.payments.imports.BeneficiaryImportMapping;
import com.brirelio.pro.payments.imports.BeneficiaryImportPlan;
import com.brirelio.pro.payments.imports.BeneficiaryImportPlanner;
import com.brirelio.pro.payments.imports.BeneficiaryImportResult;
import com.brirelio.pro.payments.imports.PaymentImportMapping;
import com.brirelio.pro.payments.imports.PaymentImportPlan;
import com.brirelio.pro.payments.imports.PaymentImportPlanner;
import com.brirelio.pro.payments.imports.PaymentImportResult;
import com.brirelio.pro.payments.model.Beneficiary;
import com.brirelio.pro.payments.model.DebtorSnapshot;
import com.brirelio.pro.payments.model.PaymentBatch;
import com.brirelio.pro.payments.model.PaymentBatchStatus;
import com.brirelio.pro.payments.model.PaymentDestinationState;
import com.brirelio.pro.payments.model.PaymentExportRecord;
import com.brirelio.pro.payments.model.PaymentLine;
import com.brirelio.pro.payments.model.PaymentsWorkspace;
import com.brirelio.pro.payments.repeat.PaymentRepeatPlan;
import com.brirelio.pro.payments.repeat.PaymentRepeatPlanner;
import com.brirelio.pro.payments.review.BankDetailChange;
import com.brirelio.pro.payments.review.PaymentReview;
import com.brirelio.pro.payments.review.PaymentReviewer;
import com.brirelio.pro.payments.store.PaymentsStore;
import com.brirelio.pro.payments.store.PaymentsWorkspaceLoad;
import com.brirelio.pro.profile.DebtorProfile;
import com.brirelio.pro.schema.SchemaFinding;
import com.brirelio.pro.schema.SchemaValidationResult;
import com.brirelio.pro.schema.SepaSchema;
import com.brirelio.pro.schema.XsdValidator;
import com.brirelio.service.PainWriter;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Owns the credit-transfer workspace.
 *
 *  <p>One open workspace holds one workspace lock: every change is validated
 *  and saved on a copy before {@code workspace} is swapped, and archived files
 *  no record references are swept when a writable workspace is opened.</p>
 */
public final class PaymentsWorkspaceService implements Closeable {

    /** The workspace name passed to the workspace lock. */
    static final String WORKSPACE_NAME = "Payments";

    private static final Logger LOGGER =
            Logger.getLogger(PaymentsWorkspaceService.class.getName());
    private static final String PREVIEW_STALE =
            "The Payments workspace changed since the preview. Preview the import again.";
    private static final Supplier<String> ID_SUPPLIER = PaymentsWorkspaceService::newId;

    private final PaymentsStore store;
    private final WorkspaceLock lock;
    private final DebtorLookup debtors;
    private final PaymentsWorkspaceLoad load;
    private final PaymentRules rules = new PaymentRules();
    private final PaymentDocumentBuilder builder = new PaymentDocumentBuilder();

    private PaymentsWorkspace workspace;
    private volatile ChangeListener changeListener;
    private boolean closed;

    private PaymentsWorkspaceService(PaymentsStore store, WorkspaceLock lock,
            DebtorLookup debtors, PaymentsWorkspaceLoad load) {
        this.store = store;
        this.lock = lock;
        this.debtors = debtors;
        this.load = load;
        this.workspace = load.getWorkspace();
    }

    /** Opens the workspace in {@link CollectionsStore#defaultDirectory()}.
     *
     *  @param debtors reads the debtor profiles
     *  @throws IOException if the workspace is held by another session or
     *          cannot be read */
    public static PaymentsWorkspaceService open(PaymentsStore store, DebtorLookup debtors)
            throws IOException {
        return open(store, debtors, CollectionsStore.defaultDirectory());
    }

    /** Opens the workspace. Archived originals are tidied only when the loaded
     *  workspace is writable.
     *
     *  <p>Refused outright while a backup restore is still pending.</p>
     *
     *  @throws IOException if {@code collectionsDirectory} holds an unfinished
     *          restore, or the workspace is held by another session */
    public static PaymentsWorkspaceService open(PaymentsStore store, DebtorLookup debtors,
            Path collectionsDirectory) throws IOException {
        // The lock is taken before the restore check and the load, so no other session can change
        // the files while they are read; every failure below releases it again, since no service
        // exists yet to close it.
        WorkspaceLock lock = WorkspaceLock.acquire(store.directory(), WORKSPACE_NAME);
        try {
            // A pending restore means the files on disk may be half replaced, so the workspace is
            // refused rather than loaded in a mixed state.
            if (RestoreRecovery.restorePending(collectionsDirectory)) {
                throw new IOException("A backup restore was interrupted and has not "
                        + "been finished yet, so the Payments data was not opened. "
                        + "Restart SEPA Generator Pro to complete it.");
            }
            PaymentsWorkspaceLoad load = store.load();
            PaymentsWorkspaceService service =
                    new PaymentsWorkspaceService(store, lock, debtors, load);
            // Tidying deletes files, so it runs only when this session may also write; a read-only
            // load leaves the archive untouched even if records look incomplete.
            if (load.isWritable()) {
                service.tidyArchive();
            }
            return service;
        } catch (IOException | RuntimeException e) {
            lock.close();
            throw e;
        }
    }

    /** The backup writer's copy of the workspace, taken under the service lock so
     *  it is always one committed state, together with the verified archived
     *  originals.
     *
     *  <p>Only a writable, open workspace can be backed up.</p>
     *
     *  @throws IOException if the workspace is closed, read-only, or an
     *          archived original is damaged or missing */
    public synchronized PaymentsBackupSnapshot captureBackupSnapshot() throws IOException {
        if (closed) {
            throw new IOException("The Payments workspace is closed, so it was not backed up.");
        }
        if (!isWritable()) {
            throw new IOException("The Payments workspace could not be opened normally,"
                    + " so it was not backed up. Resolve the workspace problem first.");
        }
        // A TreeMap keeps the originals ordered by archive file name, so two snapshots of the same
        // state list them in the same order.
        Map<String, byte[]> originals = new TreeMap<>();
        for (PaymentExportRecord record : workspace.exports()) {
            // Every original is checked against its recorded digest, so one missing or altered
            // file fails the whole backup instead of producing a partial one.
            originals.put(record.getArchiveFileName(), Files.readAllBytes(verifiedArchive(record)));
        }
        // The serialized workspace and the originals are read under the same monitor, so the
        // counts always match the records in this snapshot.
        return new PaymentsBackupSnapshot(store.serialize(workspace), 1, originals,
                workspace.beneficiaries().size(), workspace.batches().size(),
                workspace.exports().size());
    }

    /** Releases the lock; later changes are refused. */
    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        lock.close();
    }

    /** True until {@link #close()} runs. */
    public synchronized boolean isOpen() {
        return !closed;
    }

    /** The load outcome. */
    public PaymentsWorkspaceLoad getLoad() {
        return load;
    }

    /** True only while mutations persist; otherwise the workspace is read-only. */
    public boolean isWritable() {
        return load.isWritable();
    }

    /** The workspace directory. */
    public Path directory() {
        return store.directory();
    }

    /** An independent, current copy of the workspace: read it freely, then call a
     *  mutator to change it. */
    public synchronized PaymentsWorkspace snapshot() {
        // Callers get a copy, so editing it never changes the committed workspace; only the
        // mutators below swap it.
        return store.copy(workspace);
    }

    /** Registers the single change listener, called on the mutating thread after
     *  each committed operation. Pass {@code null} to clear it. */
    public void setChangeListener(ChangeListener listener) {
        // The field is volatile and this setter is not synchronized, so a listener can be set from
        // any thread and the next commit sees it.
        this.changeListener = listener;
    }

    // ------------------------------------------------------------------ beneficiaries

    /** Adds and saves a beneficiary.
     *
     *  @throws PaymentValidationException if any field fails validation */
    public synchronized Beneficiary addBeneficiary(BeneficiaryInput input)
            throws PaymentValidationException, IOException {
        requireWritable();
        // The rules check the input against the current workspace; a null own id means no existing
        // beneficiary is excluded from the comparison.
        PaymentRules.Values values = validated(input, null);
        Beneficiary beneficiary = new Beneficiary(newId(), values.name, values.iban,
                values.bic, values.reference, values.address, values.defaultAmount,
                values.defaultRemittance, System.currentTimeMillis());
        // Every mutator edits a copy and hands it to commit; if the save fails, workspace still
        // holds the last committed state.
        PaymentsWorkspace next = store.copy(workspace);
        next.beneficiaries().add(beneficiary);
        commit(next);
        return beneficiary;
    }

    /** Replaces a beneficiary's fields, keeping its identity and every batch line
     *  that points at it. */
    public synchronized Beneficiary updateBeneficiary(String beneficiaryId, BeneficiaryInput input)
            throws PaymentValidationException, IOException {
        requireWritable();
        Beneficiary current = requireBeneficiary(beneficiaryId);
        // The beneficiary's own id is passed so that its current values are not treated as a clash
        // with itself.
        PaymentRules.Values values = validated(input, beneficiaryId);
        Beneficiary revised = current.revised(values.name, values.iban, values.bic,
                values.reference, values.address, values.defaultAmount,
                values.defaultRemittance, System.currentTimeMillis());
        PaymentsWorkspace next = store.copy(workspace);
        next.beneficiaries().set(indexOfBeneficiary(next, beneficiaryId), revised);
        commit(next);
        return revised;
    }

    /** Removes a beneficiary.
     *
     *  <p>Refused while a draft still uses it; exported batches that use it do
     *  not block the removal.</p>
     *
     *  @throws PaymentValidationException if a draft still uses the beneficiary */
    public synchronized void removeBeneficiary(String beneficiaryId)
            throws PaymentValidationException, IOException {
        requireWritable();
        Beneficiary beneficiary = requireBeneficiary(beneficiaryId);
        // Only draft batches block removal; exported batches keep their lines even after the
        // beneficiary is gone.
        BeneficiaryUsage usage = usageOf(workspace, beneficiaryId);
        if (usage.getDraftBatches() > 0) {
            int drafts = usage.getDraftBatches();
            throw PaymentValidationException.of(beneficiary.getName()
                    + " cannot be removed because it is used in " + drafts
                    + " draft payment batch" + (drafts == 1 ? "" : "es")
                    + ". Remove it from the draft" + (drafts == 1 ? "" : "s")
                    + " first.");
        }
        PaymentsWorkspace next = store.copy(workspace);
        next.beneficiaries().remove(indexOfBeneficiary(next, beneficiaryId));
        commit(next);
    }

    /** Where a beneficiary is used, for the removal decision, on one consistent
     *  snapshot. */
    public synchronized BeneficiaryUsage usageOf(String beneficiaryId) {
        return usageOf(workspace, beneficiaryId);
    }

    // ------------------------------------------------------------------ drafts

    /** Creates a draft for an existing debtor profile; every payment line is
     *  validated.
     *
     *  @throws PaymentValidationException on an unknown profile or an invalid line */
    public synchronized PaymentBatch createDraft(String debtorProfileId, String name,
            LocalDate executionDate, PainVersion version, List<PaymentLineInput> lines)
            throws PaymentValidationException, IOException {
        requireWritable();
        // A blank id is refused before the lookup, so findDebtor is never called with an empty or
        // whitespace-only id.
        if (PaymentRules.trim(debtorProfileId) == null
                || debtors.findDebtor(debtorProfileId) == null) {
            throw PaymentValidationException.of("Select an existing company profile first.");
        }
        requireExecutionDate(executionDate);
        long now = System.currentTimeMillis();
        PaymentBatch batch = new PaymentBatch(newId(), debtorProfileId,
                draftName(name, executionDate), executionDate.toString(),
                versionOrDefault(version), PaymentBatchStatus.DRAFT,
                toLines(workspace, lines, null), null, null, now, now);
        PaymentsWorkspace next = store.copy(workspace);
        next.batches().add(batch);
        commit(next);
        return batch;
    }

    /** Replaces a draft's header and payments wholesale.
     *
     *  @throws PaymentValidationException on a missing draft or an invalid line */
    public synchronized PaymentBatch updateDraft(String batchId, String name,
            LocalDate executionDate, PainVersion version, List<PaymentLineInput> lines)
            throws PaymentValidationException, IOException {
        requireWritable();
        PaymentBatch current = requireDraft(batchId);
        requireExecutionDate(executionDate);
        return replaceDraft(current, draftName(name, executionDate),
                executionDate.toString(), versionOrDefault(version),
                toLines(workspace, lines, current));
    }

    /** Deletes a draft. An exported batch is refused. */
    public synchronized void deleteDraft(String batchId) throws PaymentValidationException, IOException {
        requireWritable();
        requireDraft(batchId);
        PaymentsWorkspace next = store.copy(workspace);
        next.batches().remove(indexOfBatch(next, batchId));
        commit(next);
    }

    // ------------------------------------------------------------------ lines

    /** Appends a payment to a draft and returns the saved line. */
    public synchronized PaymentLine addLine(String batchId, PaymentLineInput input)
            throws PaymentValidationException, IOException {
        requireWritable();
        PaymentBatch current = requireDraft(batchId);
        List<PaymentLineInput> inputs = inputsOf(current);
        // The new row carries no line id, so toLines always gives it a fresh one and it is the
        // last line returned.
        inputs.add(new PaymentLineInput(null, input.beneficiaryId, input.amount, input.remittance));
        List<PaymentLine> lines = toLines(workspace, inputs, current);
        replaceDraft(current, current.getName(), current.getExecutionDate(),
                current.getVersion(), lines);
        return lines.get(lines.size() - 1);
    }

    /** Edits one payment of a draft in place and returns the saved line.
     *
     *  @throws PaymentValidationException on a missing draft, line or field */
    public synchronized PaymentLine updateLine(String batchId, String lineId, PaymentLineInput input)
            throws PaymentValidationException, IOException {
        requireWritable();
        PaymentBatch current = requireDraft(batchId);
        int index = indexOfLine(current, lineId);
        List<PaymentLineInput> inputs = inputsOf(current);
        // The row keeps its line id, so toLines keeps its identity and it stays at the same index
        // in the result.
        inputs.set(index, new PaymentLineInput(lineId, input.beneficiaryId, input.amount, input.remittance));
        List<PaymentLine> lines = toLines(workspace, inputs, current);
        replaceDraft(current, current.getName(), current.getExecutionDate(),
                current.getVersion(), lines);
        // The whole draft is validated again, so a change that makes another line invalid also
        // refuses this edit.
        return lines.get(index);
    }

    /** Removes one payment from a draft.
     *
     *  @throws PaymentValidationException on a missing draft or line */
    public synchronized void removeLine(String batchId, String lineId)
            throws PaymentValidationException, IOException {
        requireWritable();
        PaymentBatch current = requireDraft(batchId);
        // Removal skips toLines, so the other lines are saved as they stand and not validated
        // again.
        List<PaymentLine> lines = new ArrayList<>(current.getLines());
        lines.remove(indexOfLine(current, lineId));
        replaceDraft(current, current.getName(), current.getExecutionDate(),
                current.getVersion(), lines);
    }

    // ------------------------------------------------------------------ repeat

    /** What repeating an exported batch would do, for the editable preview.
     *
     *  @throws PaymentValidationException if the batch can no longer be repeated */
    public synchronized PaymentRepeatPlan planRepeat(String batchId) throws PaymentValidationException {
        PaymentBatch source = requireRepeatable(batchId);
        // The plan uses today's date, so the same batch can give a different plan on another day.
        return PaymentRepeatPlanner.plan(workspace, source,
                workspace.findExport(source.getExportId()), LocalDate.now());
    }

    /** Creates a new editable draft prepared from an exported batch.
     *
     *  <p>It is never exported on creation, it shares no payment identity with
     *  its source, and it links to the source by reference only: the exported
     *  batch keeps its {@code EXPORTED} status.</p>
     *
     *  <p>{@code lines} are validated again in full.</p>
     *
     *  @param lines the edited preview lines; at least one is required
     *  @param missingAcknowledged confirmation that payments may be left out
     *  @throws PaymentValidationException if the batch can no longer be repeated */
    public synchronized PaymentBatch createRepeatDraft(String sourceBatchId, String name,
            LocalDate executionDate, PainVersion version, List<PaymentLineInput> lines,
            boolean missingAcknowledged) throws PaymentValidationException, IOException {
        requireWritable();
        PaymentBatch source = requireRepeatable(sourceBatchId);
        requireExecutionDate(executionDate);
        // Only a repeat draft refuses a past date; createDraft and updateDraft accept any non-null
        // date.
        if (executionDate.isBefore(LocalDate.now())) {
            throw PaymentValidationException.of("The requested execution date "
                    + executionDate + " is in the past. Choose today or a later date.");
        }
        // The plan is built again here rather than trusted from the caller, so the count of
        // missing lines reflects the current beneficiaries.
        PaymentRepeatPlan plan = PaymentRepeatPlanner.plan(workspace, source,
                workspace.findExport(source.getExportId()), LocalDate.now());
        int missing = plan.missingLines().size();
        if (missing > 0 && !missingAcknowledged) {
            throw PaymentValidationException.of(missing + " payment"
                    + (missing == 1 ? "" : "s")
                    + " cannot be repeated because the beneficiary no longer exists."
                    + " Confirm that you want to repeat the batch without "
                    + (missing == 1 ? "it" : "them") + ".");
        }
        // The empty check comes after the acknowledgement, so a batch whose beneficiaries are all
        // gone first asks for confirmation and then is refused as empty.
        if (lines == null || lines.isEmpty()) {
            throw PaymentValidationException.of("A repeated batch needs at least one payment.");
        }
        long now = System.currentTimeMillis();
        PaymentBatch batch = new PaymentBatch(newId(), source.getDebtorProfileId(),
                draftName(name, executionDate), executionDate.toString(),
                version == null ? source.getVersion() : version,
                PaymentBatchStatus.DRAFT, toLines(workspace, lines, null), null,
                source.getId(), now, now);
        PaymentsWorkspace next = store.copy(workspace);
        next.batches().add(batch);
        commit(next);
        return batch;
    }

    /** The guard of {@link #planRepeat(String)} and {@link #createRepeatDraft}:
     *  only an exported batch whose export record and company profile still
     *  exist can be repeated. */
    private PaymentBatch requireRepeatable(String batchId) throws PaymentValidationException {
        PaymentBatch source = batchId == null ? null : workspace.findBatch(batchId);
        if (source == null) {
            throw PaymentValidationException.of("This payment batch no longer exists.");
        }
        // A batch marked exported whose export record is gone is refused as if it were a draft.
        if (source.getStatus() != PaymentBatchStatus.EXPORTED || source.getExportId() == null
                || workspace.findExport(source.getExportId()) == null) {
            throw PaymentValidationException.of("Only an exported batch can be repeated. Copy"
                    + " the payments of \"" + source.getName()
                    + "\" by editing the draft instead.");
        }
        if (debtors.findDebtor(source.getDebtorProfileId()) == null) {
            throw PaymentValidationException.of("The company profile used by \""
                    + source.getName() + "\" no longer exists, so this batch cannot be"
                    + " repeated automatically. Restore or recreate the company profile,"
                    + " or create a new batch for another company; another company is"
                    + " never substituted.");
        }
        return source;
    }

    // ------------------------------------------------------------------ import

    /** Reads a spreadsheet of beneficiaries and reports the change it would make,
     *  without touching anything. */
    public synchronized BeneficiaryImportPlan previewBeneficiaryImport(
            CustomerImportTable table, BeneficiaryImportMapping mapping)
            throws PaymentValidationException {
        // Mapping problems are checked against the headers first, so the planner never runs on a
        // table whose columns do not fit the mapping.
        List<PaymentIssue> problems = mapping.problems(table.getHeaders());
        if (!problems.isEmpty()) {
            throw new PaymentValidationException(problems);
        }
        return new BeneficiaryImportPlanner(rules).plan(workspace, table, mapping);
    }

    /** Applies a previewed beneficiary import in one save.
     *
     *  <p>The preview is handed back and re-derived on the current snapshot: any
     *  change since then makes it stale, and applying a stale one raises
     *  {@link PaymentValidationException}.</p>
     *
     *  @param acceptedUpdateRows rows whose proposed updates to apply
     *  @param bankChangesConfirmed confirmation of IBAN or BIC replacements
     *  @throws PaymentValidationException on a stale preview or a refused check */
    public synchronized BeneficiaryImportResult applyBeneficiaryImport(
            CustomerImportTable table, BeneficiaryImportMapping mapping,
            BeneficiaryImportPlan previewed, Collection<Integer> acceptedUpdateRows,
            boolean bankChangesConfirmed) throws PaymentValidationException, IOException {
        requireWritable();
        // The plan is derived again under the lock; the caller's plan is used only to check that
        // nothing changed since the preview.
        BeneficiaryImportPlan fresh = previewBeneficiaryImport(table, mapping);
        if (!fresh.sameOutcomeAs(previewed)) {
            throw PaymentValidationException.of(PREVIEW_STALE);
        }
        PaymentsWorkspace next = store.copy(workspace);
        BeneficiaryImportResult result;
        try {
            // The fresh plan is applied, not the one the caller handed in, so what is saved always
            // matches the current workspace.
            result = fresh.applyTo(next,
                    acceptedUpdateRows == null ? Collections.emptySet() : acceptedUpdateRows,
                    bankChangesConfirmed, System.currentTimeMillis(), ID_SUPPLIER);
        } catch (IllegalArgumentException e) {
            // Refusals from applying the plan arrive as IllegalArgumentException and reach the
            // caller as a validation failure with the same message.
            throw PaymentValidationException.of(e.getMessage());
        }
        // An import that changes nothing is not saved, so the listener is not told of a change.
        if (!result.isEmpty()) {
            commit(next);
        }
        return result;
    }

    /** Reads a spreadsheet of payments for an existing draft and reports the
     *  change it would make, without touching anything. */
    public synchronized PaymentImportPlan previewPaymentImport(String batchId,
            CustomerImportTable table, PaymentImportMapping mapping)
            throws PaymentValidationException {
        // The draft is checked before the mapping, so a missing or exported batch is reported
        // first.
        PaymentBatch draft = requireDraft(batchId);
        List<PaymentIssue> problems = mapping.problems(table.getHeaders());
        if (!problems.isEmpty()) {
            throw new PaymentValidationException(problems);
        }
        return new PaymentImportPlanner(rules).plan(workspace, draft, table, mapping);
    }

    /** Applies a previewed payment import onto the draft, one save.
     *
     *  @throws PaymentValidationException on a stale preview or a refused check */
    public synchronized PaymentImportResult applyPaymentImport(String batchId,
            CustomerImportTable table, PaymentImportMapping mapping, PaymentImportPlan previewed,
            boolean createNewBeneficiaries, boolean leftOutAcknowledged)
            throws PaymentValidationException, IOException {
        requireWritable();
        PaymentBatch current = requireDraft(batchId);
        // The fresh preview also checks that the draft still exists and is still a draft.
        PaymentImportPlan fresh = previewPaymentImport(batchId, table, mapping);
        if (!fresh.sameOutcomeAs(previewed)) {
            throw PaymentValidationException.of(PREVIEW_STALE);
        }
        PaymentsWorkspace next = store.copy(workspace);
        PaymentImportResult result;
        try {
            result = fresh.applyTo(next, createNewBeneficiaries, leftOutAcknowledged,
                    System.currentTimeMillis(), ID_SUPPLIER);
        } catch (IllegalArgumentException e) {
            throw PaymentValidationException.of(e.getMessage());
        }
        // An empty result returns before anything is saved, so new beneficiaries the plan might
        // have added to the copy are dropped too.
        if (result.isEmpty()) {
            return result;
        }
        // Lines are checked against the copy, not the committed workspace, so rows may point at
        // beneficiaries this import just created.
        List<PaymentLine> lines = toLines(next, result.getLines(), current);
        PaymentBatch updated = new PaymentBatch(current.getId(), current.getDebtorProfileId(),
                current.getName(), current.getExecutionDate(), current.getVersion(),
                PaymentBatchStatus.DRAFT, lines, null, current.getSourceBatchId(),
                current.getCreatedAt(), System.currentTimeMillis());
        next.batches().set(indexOfBatch(next, current.getId()), updated);
        commit(next);
        return result;
    }

    // ------------------------------------------------------------------ review & export

    /** Every reason a draft cannot become a file; empty means it can.
     *
     *  @throws PaymentValidationException if the batch is missing or exported */
    public synchronized List<PaymentIssue> checkDraft(String batchId) throws PaymentValidationException {
        PaymentBatch batch = requireDraft(batchId);
        return builder.check(workspace, batch, debtors.findDebtor(batch.getDebtorProfileId()));
    }

    /** Everything a review needs, on one consistent snapshot: the rule checks
     *  and, when they pass, a trial generation validated against the XSD.
     *  Nothing is archived or saved; a generation failure is reported as an
     *  issue. */
    public synchronized PaymentReview reviewDraft(String batchId) throws PaymentValidationException {
        PaymentBatch batch = requireDraft(batchId);
        DebtorProfile debtor = debtors.findDebtor(batch.getDebtorProfileId());
        List<PaymentIssue> issues = new ArrayList<>(builder.check(workspace, batch, debtor));
        if (issues.isEmpty()) {
            // The trial generation runs only when the rules pass, so a draft with rule problems is
            // never built.
            issues.addAll(dryRun(batch, debtor));
        }
        return PaymentReviewer.review(workspace, batch, debtor, issues);
    }

    /** Generates and XSD-validates the file in a temporary file that is deleted
     *  afterwards, so the review can report a problem the rules cannot see,
     *  without archiving or saving anything. */
    private List<PaymentIssue> dryRun(PaymentBatch batch, DebtorProfile debtor) {
        Path tmp = null;
        try {
            PaymentDocumentBuilder.BuiltPayments built =
                    builder.build(workspace, batch, debtor, PREVIEW_MESSAGE_ID);
            tmp = Files.createTempFile("sepa-payment-review-", ".xml");
            SchemaValidationResult schema = writeAndValidate(built, tmp);
            // The result is always a modifiable list, so callers can add to it.
            return schema.isValid() ? new ArrayList<>() : schemaIssues(schema);
        } catch (PaymentValidationException e) {
            return e.getIssues();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Payment review could not prepare the XML", e);
            List<PaymentIssue> issues = new ArrayList<>();
            issues.add(new PaymentIssue(null, "The XML file could not be prepared: "
                    + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage())));
            return issues;
        } finally {
            // The temp file is removed on every path; a failed delete is only logged so the review
            // result still returns.
            if (tmp != null) {
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Could not delete the review file " + tmp, e);
                }
            }
        }
    }

    private static final String PREVIEW_MESSAGE_ID = "PAY-00000000-000000";

    /** Writes {@code built} to {@code file} and validates it against its XSD.
     *  Shared by the review and the archived file. */
    private static SchemaValidationResult writeAndValidate(PaymentDocumentBuilder.BuiltPayments built,
            Path file) throws Exception {
        PainWriter.forVersion(built.getVersion()).write(built.getDocument(), file.toString());
        return new XsdValidator().validate(file, SepaSchema.forPainVersion(built.getVersion()));
    }

    /** Generates the payment file, verifies it against its XSD, archives it, and
     *  flips the batch to {@code EXPORTED}:
     *
     *  <ul>
     *    <li>generation or its XSD is refused before anything is archived;</li>
     *    <li>the file is written to a same-directory temp, synced and only then
     *        moved into place;</li>
     *    <li>the export record is saved in the batch flip's single commit;</li>
     *    <li>a failed commit removes the fresh archived file; a failed copy to
     *        {@code destination} is reported in the outcome.</li>
     *  </ul>
     *
     *  @param confirmedBankDetailChanges confirmation keys from the review
     *  @throws PaymentValidationException with every reason
     *          generation, validation or confirmation refused */
    public synchronized PaymentExportOutcome exportDraft(String batchId, Path destination,
            Set<String> confirmedBankDetailChanges) throws Exception {
        requireWritable();
        PaymentBatch batch = requireDraft(batchId);
        // Bank-detail changes are checked before the file is built, so nothing is generated or
        // archived until each one is confirmed.
        requireConfirmed(PaymentReviewer.bankDetailChanges(workspace, batch),
                confirmedBankDetailChanges);
        DebtorProfile debtor = debtors.findDebtor(batch.getDebtorProfileId());
        PaymentDocumentBuilder.BuiltPayments built =
                builder.build(workspace, batch, debtor,
                        PaymentDocumentBuilder.endToEndPrefix(batch));

        String exportId = newId();
        String archiveName = exportId + ".xml";
        Path archiveDir = store.archiveDirectory();
        // The archive directory is created on demand, since this may be the first export.
        Files.createDirectories(archiveDir);
        Path archived = archiveDir.resolve(archiveName);
        // The temp file sits in the archive directory itself, so moving it into place stays on one
        // file system.
        Path tmp = archiveDir.resolve(archiveName + ".tmp");
        String sha256;
        try {
            // The generated file is XSD-validated before it is archived.
            SchemaValidationResult schema = writeAndValidate(built, tmp);
            if (!schema.isValid()) {
                throw new PaymentValidationException(schemaIssues(schema));
            }
            // The bytes are synced to disk before the move, so a crash cannot leave a named
            // archive file with missing content.
            ExportArchive.sync(tmp);
            ExportArchive.moveIntoPlace(tmp, archived);
            // The digest is taken from the file in place, and every later copy or read is checked
            // against it.
            sha256 = ExportArchive.sha256(archived);
        } finally {
            // After a move the temp no longer exists and this does nothing; after a failed write
            // or validation it removes the partial file.
            Files.deleteIfExists(tmp);
        }

        PaymentExportRecord record = new PaymentExportRecord(exportId, batch.getId(),
                batch.getName(), DebtorSnapshot.of(debtor), built.getVersion(),
                batch.getExecutionDate(), built.getMessageId(), built.getTransactionCount(),
                built.getTotalAmount(), sha256, archiveName, System.currentTimeMillis(),
                destination.toAbsolutePath().toString(),
                PaymentDestinationState.ARCHIVED_PENDING_DESTINATION,
                built.getLines());
        PaymentsWorkspace next = store.copy(workspace);
        // The batch flip and the new record go into one copy and one save, so no batch can be
        // exported without its record or the reverse.
        next.batches().set(indexOfBatch(next, batchId),
                batch.exported(exportId, record.getCreatedAt()));
        next.exports().add(record);
        try {
            // The flag tells the listener that this commit archived an original.
            commit(next, true);
        } catch (IOException | RuntimeException e) {
            // The commit failed, so the batch is still a draft: remove the
            // archived file that no record references.
            Files.deleteIfExists(archived);
            throw new IOException("The payment batch was not exported because its history"
                    + " could not be saved. It is still a draft and no file was produced. "
                    + e.getMessage(), e);
        }
        // A failed copy to the destination does not undo the export: the batch is already exported
        // and the archived file stays.
        return copyToDestination(record, archived, destination);
    }

    /** Refuses while any bank-detail change lacks an explicit confirmation. */
    private static void requireConfirmed(List<BankDetailChange> changes,
            Set<String> confirmed) throws PaymentValidationException {
        List<PaymentIssue> issues = new ArrayList<>();
        for (BankDetailChange change : changes) {
            // A null set confirms nothing, so every change is reported.
            if (confirmed != null && confirmed.contains(change.getConfirmationKey())) {
                continue;
            }
            issues.add(new PaymentIssue(null, "The bank details of "
                    + change.getBeneficiaryName()
                    + " changed since they were last paid. Review the batch and"
                    + " confirm the new details before generating the file."));
        }
        if (!issues.isEmpty()) {
            throw new PaymentValidationException(issues);
        }
    }

    /** Copies the verified archived original of {@code exportId} to
     *  {@code destination}, with the same destination outcome as a fresh
     *  generation. Never generates, validates or modifies the file. */
    public synchronized PaymentExportOutcome saveCopyOfOriginal(String exportId, Path destination)
            throws IOException {
        PaymentExportRecord record = requireExport(exportId);
        Path archived = verifiedArchive(record);
        // Paths are compared absolute and normalized, so a destination that names the archived
        // file itself is refused before the copy could overwrite it.
        if (archived.toAbsolutePath().normalize()
                .equals(destination.toAbsolutePath().normalize())) {
            throw new IOException("Choose a location outside the Payments archive.");
        }
        return copyToDestination(record, archived, destination);
    }

    /** The verified archived original, for selection and preview: no second file,
     *  no destination state change. */
    public synchronized byte[] readOriginal(String exportId) throws IOException {
        return Files.readAllBytes(verifiedArchive(requireExport(exportId)));
    }

    /** The path of an export's archived file. */
    public Path archiveFile(PaymentExportRecord record) {
        return store.archiveDirectory().resolve(record.getArchiveFileName());
    }

    /** Records or clears the operator's report of the bank upload: a
     *  user-maintained marker, never a bank acknowledgement. */
    public synchronized PaymentExportRecord setUploadReported(String exportId, boolean uploaded) throws IOException {
        requireWritable();
        PaymentExportRecord record = requireExport(exportId);
        PaymentExportRecord revised = record.withUploadReported(
                uploaded ? Long.valueOf(System.currentTimeMillis()) : null);
        PaymentsWorkspace next = store.copy(workspace);
        replaceExport(next, revised);
        commit(next);
        return revised;
    }

    /** Copies a digest-verified archive to the destination and records it as
     *  saved. A failed copy is reported in the outcome rather than thrown: the
     *  file still exists in the archive. */
    private PaymentExportOutcome copyToDestination(PaymentExportRecord record, Path archived,
            Path destination) {
        try {
            // The copy is checked against the recorded digest, so an archive that changed since
            // the export is not written out.
            ExportArchive.copyVerified(archived, record.getSha256(), destination);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not save payment file copy", e);
            return new PaymentExportOutcome(record, archived, e.getMessage() == null
                    ? "The file could not be written to the chosen folder." : e.getMessage());
        }
        // The state is recorded only on a writable, open workspace and only once; later copies of
        // a saved export leave the record as it is.
        if (isWritable() && !closed
                && record.getDestinationState() != PaymentDestinationState.SAVED) {
            PaymentExportRecord saved = record.withDestination(
                    destination.toAbsolutePath().toString(), PaymentDestinationState.SAVED);
            PaymentsWorkspace next = store.copy(workspace);
            replaceExport(next, saved);
            try {
                commit(next);
                return new PaymentExportOutcome(saved, archived, null);
            } catch (IOException e) {
                // The copy was written; only recording its destination failed.
                LOGGER.log(Level.WARNING, "Could not record saved destination", e);
                // The outcome reports no error here, because the file itself reached the
                // destination.
                return new PaymentExportOutcome(record, archived, null);
            }
        }
        return new PaymentExportOutcome(record, archived, null);
    }

    /** The archived original, verified against its recorded fingerprint, ready to
     *  be copied or opened. */
    private Path verifiedArchive(PaymentExportRecord record) throws IOException {
        Path archived = archiveFile(record);
        if (!Files.isRegularFile(archived)) {
            throw new IOException("The archived original of \"" + record.getBatchName()
                    + "\" is missing from " + store.archiveDirectory() + ".");
        }
        // The digest is compared on every read, so a file changed outside the application is
        // refused rather than handed out.
        if (!record.getSha256().equals(ExportArchive.sha256(archived))) {
            throw new IOException("The archived original of \"" + record.getBatchName()
                    + "\" has been altered and no longer matches its recorded fingerprint.");
        }
        return archived;
    }

    private PaymentExportRecord requireExport(String exportId) throws IOException {
        PaymentExportRecord record = exportId == null ? null : workspace.findExport(exportId);
        if (record == null) {
            throw new IOException("This export no longer exists in the history.");
        }
        return record;
    }

    private static void replaceExport(PaymentsWorkspace next, PaymentExportRecord revised) {
        List<PaymentExportRecord> exports = next.exports();
        for (int i = 0; i < exports.size(); i++) {
            // No break: every record with this id is replaced.
            if (exports.get(i).getId().equals(revised.getId())) {
                exports.set(i, revised);
            }
        }
    }

    private static List<PaymentIssue> schemaIssues(SchemaValidationResult schema) {
        List<PaymentIssue> issues = new ArrayList<>();
        for (SchemaFinding finding : schema.getFindings()) {
            issues.add(new PaymentIssue(null, "XSD validation: " + finding.getMessage()));
        }
        if (issues.isEmpty()) {
            issues.add(new PaymentIssue(null, "The generated file failed XSD validation."));
        }
        return issues;
    }

    // ------------------------------------------------------------------ commit & validation

    private PaymentBatch replaceDraft(PaymentBatch current, String name, String executionDate,
            PainVersion version, List<PaymentLine> lines) throws IOException {
        PaymentBatch updated = new PaymentBatch(current.getId(), current.getDebtorProfileId(),
                name, executionDate, version, PaymentBatchStatus.DRAFT, lines,
                null, current.getSourceBatchId(), current.getCreatedAt(), System.currentTimeMillis());
        PaymentsWorkspace next = store.copy(workspace);
        next.batches().set(indexOfBatch(next, current.getId()), updated);
        commit(next);
        return updated;
    }

    private void commit(PaymentsWorkspace next) throws IOException {
        commit(next, false);
    }

    private void commit(PaymentsWorkspace next, boolean exported) throws IOException {
        // The save happens first; only once it has not thrown does the new state replace
        // workspace, so a failed save leaves the service unchanged.
        store.save(next);
        this.workspace = next;
        ChangeListener listener = changeListener;
        if (listener != null) {
            try {
                // The listener runs under the service monitor after the save; its failures are
                // only logged, because the change is already saved.
                listener.committed(exported);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Payments change listener failed", e);
            }
        }
    }

    /** Deletes archived files no current export record references, such as the
     *  residue of an interrupted export. Failures are only logged. */
    private void tidyArchive() {
        Set<String> referenced = new HashSet<>();
        for (PaymentExportRecord record : workspace.exports()) {
            referenced.add(record.getArchiveFileName());
        }
        try {
            // Only names in this set survive, so this must run on the loaded workspace before any
            // export adds a file.
            ExportArchive.tidy(store.archiveDirectory(), referenced);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not tidy the Payments archive", e);
        }
    }

    /**
     * This throws an unchecked exception, unlike the validation checks, so a closed or read-only
     * workspace is not reported as a field problem.
     */
    private void requireWritable() {
        if (closed) {
            throw new IllegalStateException("The Payments workspace is closed.");
        }
        if (!isWritable()) {
            throw new IllegalStateException("The Payments workspace is read-only.");
        }
    }

    private PaymentRules.Values validated(BeneficiaryInput input, String ownId)
            throws PaymentValidationException {
        List<PaymentIssue> issues = new ArrayList<>();
        PaymentRules.Values values = rules.validate(input, workspace, ownId, issues);
        if (!issues.isEmpty()) {
            throw new PaymentValidationException(issues);
        }
        return values;
    }

    private Beneficiary requireBeneficiary(String beneficiaryId) throws PaymentValidationException {
        Beneficiary beneficiary = beneficiaryId == null ? null : workspace.findBeneficiary(beneficiaryId);
        if (beneficiary == null) {
            throw PaymentValidationException.of("This beneficiary no longer exists.");
        }
        return beneficiary;
    }

    private PaymentBatch requireDraft(String batchId) throws PaymentValidationException {
        PaymentBatch batch = batchId == null ? null : workspace.findBatch(batchId);
        if (batch == null) {
            throw PaymentValidationException.of("This payment batch no longer exists.");
        }
        if (batch.getStatus() != PaymentBatchStatus.DRAFT) {
            throw PaymentValidationException.of("Payment batch \"" + batch.getName()
                    + "\" has already been exported and can no longer be changed.");
        }
        return batch;
    }

    private static void requireExecutionDate(LocalDate executionDate) throws PaymentValidationException {
        if (executionDate == null) {
            throw PaymentValidationException.of("Choose the requested execution date.");
        }
    }

    /** Turns editor or import rows into the persisted lines of {@code existing}.
     *  Each row keeps its identity only when {@code existing} already holds it. */
    private List<PaymentLine> toLines(PaymentsWorkspace in, List<PaymentLineInput> inputs,
            PaymentBatch existing) throws PaymentValidationException {
        List<PaymentIssue> issues = new ArrayList<>();
        List<PaymentLine> lines = new ArrayList<>();
        Set<String> usedIds = new HashSet<>();
        int position = 0;
        // A null list is read as empty, so a draft may have no lines; only a repeated batch
        // requires at least one.
        for (PaymentLineInput input : inputs == null ? Collections.<PaymentLineInput>emptyList() : inputs) {
            position++;
            // An input id is kept only if the draft already holds it and it has not been used
            // earlier in this list; a duplicate or unknown id gets a fresh one.
            String lineId = existing != null && input.lineId != null
                    && existing.findLine(input.lineId) != null && usedIds.add(input.lineId)
                    ? input.lineId : newId();
            // A missing beneficiary skips the other checks for that row, so each bad row gives
            // exactly one issue of this kind.
            Beneficiary beneficiary = input.beneficiaryId == null ? null
                    : in.findBeneficiary(input.beneficiaryId);
            if (beneficiary == null) {
                issues.add(new PaymentIssue(lineId,
                        "Payment " + position + " refers to a beneficiary that no longer exists."));
                continue;
            }
            String label = "Payment " + position + " (" + beneficiary.getName() + ")";
            String amount = null;
            try {
                // A bad amount is recorded and checking goes on, so one call reports every problem
                // of every row.
                amount = Amounts.canonical(input.amount);
            } catch (IllegalArgumentException e) {
                issues.add(new PaymentIssue(lineId, label + ": " + e.getMessage()));
            }
            String remittance = PaymentRules.trim(input.remittance);
            for (String problem : rules.remittanceProblems(remittance)) {
                issues.add(new PaymentIssue(lineId, label + ": " + problem));
            }
            // Lines are added even with a null amount; the issues check below refuses the whole
            // list before any such line can be saved.
            lines.add(new PaymentLine(lineId, beneficiary.getId(), amount, remittance));
        }
        if (!issues.isEmpty()) {
            throw new PaymentValidationException(issues);
        }
        return lines;
    }

    private static List<PaymentLineInput> inputsOf(PaymentBatch batch) {
        List<PaymentLineInput> inputs = new ArrayList<>();
        for (PaymentLine line : batch.getLines()) {
            inputs.add(new PaymentLineInput(line.getId(), line.getBeneficiaryId(),
                    line.getAmount(), line.getRemittance()));
        }
        return inputs;
    }

    private static int indexOfLine(PaymentBatch batch, String lineId) throws PaymentValidationException {
        List<PaymentLine> lines = batch.getLines();
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).getId().equals(lineId)) {
                return i;
            }
        }
        throw PaymentValidationException.of("This payment no longer exists in \""
                + batch.getName() + "\".");
    }

    private static BeneficiaryUsage usageOf(PaymentsWorkspace workspace, String beneficiaryId) {
        int drafts = 0;
        int exported = 0;
        for (PaymentBatch batch : workspace.batches()) {
            if (!includes(batch, beneficiaryId)) {
                continue;
            }
            if (batch.getStatus() == PaymentBatchStatus.DRAFT) {
                drafts++;
            } else {
                exported++;
            }
        }
        return new BeneficiaryUsage(drafts, exported);
    }

    private static boolean includes(PaymentBatch batch, String beneficiaryId) {
        for (PaymentLine line : batch.getLines()) {
            // Uses the stored id's equals, so a null beneficiaryId argument never matches and
            // counts no usage.
            if (line.getBeneficiaryId().equals(beneficiaryId)) {
                return true;
            }
        }
        return false;
    }

    private static int indexOfBeneficiary(PaymentsWorkspace workspace, String beneficiaryId) {
        List<Beneficiary> beneficiaries = workspace.beneficiaries();
        for (int i = 0; i < beneficiaries.size(); i++) {
            if (beneficiaries.get(i).getId().equals(beneficiaryId)) {
                return i;
            }
        }
        // Only reached when a caller's own existence check did not match the copy, which the shown
        // callers rule out.
        throw new IllegalStateException("Unknown beneficiary " + beneficiaryId);
    }

    private static int indexOfBatch(PaymentsWorkspace workspace, String batchId) {
        List<PaymentBatch> batches = workspace.batches();
        for (int i = 0; i < batches.size(); i++) {
            if (batches.get(i).getId().equals(batchId)) {
                return i;
            }
        }
        throw new IllegalStateException("Unknown payment batch " + batchId);
    }

    private static PainVersion versionOrDefault(PainVersion version) {
        // A new draft with no version chosen uses pain.001.001.09.
        return version == null ? PainVersion.PAIN_001_001_09 : version;
    }

    private static String draftName(String name, LocalDate executionDate) {
        String trimmed = PaymentRules.trim(name);
        // A blank name becomes "Payments " followed by the date, for example "Payments 2030-01-15"
        // for a date of 2030-01-15.
        return trimmed != null ? trimmed : "Payments " + executionDate;
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    /** Notified on the mutating thread after each committed change. */
    public interface ChangeListener {
        /** @param exported whether the committed change archived an original */
        void committed(boolean exported);
    }
}
