/*
 * Turns a collection batch into a pain.008 document through the DirectDebitCsvToBeans pipeline.
 * check runs every pre-flight test, and build refuses to continue unless check returns no issue.
 * toRows is the shared step: it maps each batch line to a transaction row, or to null when the
 * line's mandate, customer, creditor, status, scheme or sequence type rules it out. Because of
 * those nulls, the rows stay index-aligned with the batch lines. check then validates each row
 * with Bean Validation, the XML character scan and the mandate date rule. build repeats the
 * mapping with the real end-to-end prefix, lets the pipeline build the document and pairs each row
 * with its line into the exported snapshot.
 */
package com.brirelio.pro.collections.export;

import com.brirelio.model.dd.DirectDebitTransactionInformation;
import com.brirelio.model.dd.MandateCollectionDateRule;
import com.brirelio.model.pain008.Document008;
import com.brirelio.pro.collections.model.BatchLine;
import com.brirelio.pro.collections.model.CollectionBatch;
import com.brirelio.pro.collections.model.CollectionsWorkspace;
import com.brirelio.pro.collections.model.Customer;
import com.brirelio.pro.collections.model.ExportedLine;
import com.brirelio.pro.collections.model.Mandate;
import com.brirelio.pro.collections.model.MandateStatus;
import com.brirelio.pro.profile.CreditorProfile;
import com.brirelio.pro.profile.ProfileValidation;
import com.brirelio.service.XmlCharacterValidation;
import com.brirelio.service.dd.CreditorInformations;
import com.brirelio.service.dd.DirectDebitCsvToBeans;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

/**
 * Builds the pain.008 document of one collection through the {@link DirectDebitCsvToBeans}
 * pipeline: the builder turns the batch lines into transaction rows and lets the pipeline produce the
 * document and the table result. Problems found beforehand are reported as pre-flight issues.
 *
 * @see DirectDebitCsvToBeans
 */
public final class CollectionDocumentBuilder {

    /** End-to-end reference prefix of a preview built before the collection number exists. */
    public static final String PREVIEW_PREFIX = "COL-00000000-000000";

    /**
     * Held in a static field because java.util.logging keeps loggers only weakly, so without a
     * strong reference the level set in the constructor could be lost once the logger is
     * garbage-collected.
     */
    private static final Logger HIBERNATE_LOGGER = Logger.getLogger("org.hibernate");

    /**
     * Built once per builder and reused for every row that check validates.
     */
    private final Validator validator;

    public CollectionDocumentBuilder() {
        // Only severe Hibernate messages are logged; validation problems are reported as issues instead.
        HIBERNATE_LOGGER.setLevel(Level.SEVERE);
        // buildDefaultValidatorFactory needs a Bean Validation provider on the classpath; without
        // one the constructor fails with a ValidationException.
        this.validator = Validation.buildDefaultValidatorFactory().getValidator();
    }

    /**
     * Pre-flight checks: every issue a build would reject, listed at once instead of one at the time.
     * The creditor profile and the collection date are checked even before document generation.
     */
    public List<CollectionIssue> check(CollectionsWorkspace ws, CollectionBatch batch,
            CreditorProfile profile) {
        // Issues are gathered in a fixed order: creditor, date, empty batch, repeated mandates,
        // per-line mapping problems, then per-row validation findings.
        List<CollectionIssue> issues = new ArrayList<>();
        checkCreditor(batch, profile, issues);
        // May be null when the date is missing or unparseable; that null is still passed to the
        // mandate date rule for every built row below.
        LocalDate collectionDate = checkCollectionDate(batch, issues);
        if (batch.getLines().isEmpty()) {
            issues.add(new CollectionIssue(null, "Add at least one payment to the collection."));
        }
        checkRepeatedMandates(ws, batch, issues);
        // The preview prefix is used because no collection number exists yet, so references read
        // like PREVIEW_PREFIX + "-1". Line problems found while mapping go straight into issues.
        List<DirectDebitTransactionInformation> rows = toRows(ws, batch, PREVIEW_PREFIX, issues);
        List<BatchLine> lines = batch.getLines();
        // rows has exactly one entry per batch line, so index i names the same payment in both
        // lists. Null rows already had their issues recorded by toRows and are skipped.
        for (int i = 0; i < rows.size(); i++) {
            DirectDebitTransactionInformation row = rows.get(i);
            if (row != null) {
                BatchLine line = lines.get(i);
                // Each row message is prefixed with the debtor name and mandate reference, so the
                // user can see which payment it concerns.
                String prefix = row.getDebtorName() + " (" + row.getMandateId() + "): ";
                for (ConstraintViolation<DirectDebitTransactionInformation> violation
                        : validator.validate(row)) {
                    issues.add(new CollectionIssue(line.getId(), prefix + violation.getMessage()));
                }
                for (XmlCharacterValidation.Finding finding : XmlCharacterValidation.scan(row)) {
                    issues.add(new CollectionIssue(line.getId(), prefix + finding.message()));
                }
                // The rule compares the collection date with the mandate signature date and
                // returns null when there is nothing to report.
                String violation = MandateCollectionDateRule.violation(
                        collectionDate, row.getMandateSignatureDate());
                if (violation != null) {
                    issues.add(new CollectionIssue(line.getId(), prefix + violation));
                }
            }
        }
        return issues;
    }

    /**
     * Builds the document; throws {@link CollectionValidationException} carrying every issue when any check
     * fails. {@code endToEndPrefix} makes the references unique per export:
     * {@code endToEndPrefix + "-" + ordinal}.
     */
    public BuiltCollection build(CollectionsWorkspace ws, CollectionBatch batch,
            CreditorProfile profile, String endToEndPrefix) throws Exception {
        // Any issue aborts the build before the pipeline runs, so build never returns a document
        // for a collection that fails a check.
        List<CollectionIssue> issues = check(ws, batch, profile);
        if (!issues.isEmpty()) {
            throw new CollectionValidationException(issues);
        }
        // This list exists only because toRows requires one; check has just reported no issue for
        // these same lines.
        List<CollectionIssue> unused = new ArrayList<>();
        // The lines are mapped again with the real prefix, so references become endToEndPrefix-1,
        // endToEndPrefix-2, and so on in line order. The positions match those that check
        // validated.
        List<DirectDebitTransactionInformation> rows = toRows(ws, batch, endToEndPrefix, unused);
        // The date is parsed again without a guard because check has already proved that it
        // parses. The creditor data comes from the profile whose id check matched to the batch.
        DirectDebitCsvToBeans pipeline = new DirectDebitCsvToBeans(
                LocalDate.parse(batch.getCollectionDate()),
                batch.getScheme(),
                CreditorInformations.of(
                        profile.getCreditorName(), profile.getIban(), profile.getBic(),
                        profile.getCreditorId(), profile.getInitiatingPartyIdentifier()));
        Document008 document = pipeline.build(rows);
        // One exported line per row, in batch order. Each combines ids from the batch line and
        // mandate with the values actually written into the row.
        List<ExportedLine> exported = new ArrayList<>(rows.size());
        List<BatchLine> lines = batch.getLines();
        for (int i = 0; i < rows.size(); i++) {
            BatchLine line = lines.get(i);
            Mandate mandate = ws.findMandate(line.getMandateId());
            DirectDebitTransactionInformation row = rows.get(i);
            exported.add(new ExportedLine(
                    line.getId(), mandate.getCustomerId(), mandate.getId(),
                    row.getDebtorName(), row.getDebtorIban(), row.getDebtorBic(),
                    row.getMandateId(), row.getMandateSignatureDate(), line.getAmount(),
                    row.getRemittanceInformation(), row.getSequenceType(), row.getEndToEndId()));
        }
        // The table result is read only after pipeline.build. Entry 0 is parsed as the transaction
        // count (a non-numeric value throws NumberFormatException) and entry 1 is kept as the
        // total amount text.
        List<String> table = pipeline.getTableResult();
        return new BuiltCollection(
                document,
                document.getCustomerDirectDebitInitiation().getGroupHeader().getMessageIdentification(),
                Integer.parseInt(table.get(0)),
                table.get(1),
                exported);
    }

    /**
     * A mandate must appear at most once in a collection; every repeated line is flagged.
     */
    private static void checkRepeatedMandates(CollectionsWorkspace ws, CollectionBatch batch,
            List<CollectionIssue> out) {
        // Set.add returns false for an id already seen, so the first use of a mandate passes and
        // each later one is flagged. For example, mandates A, B, A, A flag the third and fourth
        // lines.
        Set<String> seen = new HashSet<>();
        for (BatchLine line : batch.getLines()) {
            if (line.getMandateId() == null) {
                continue;
            }
            if (!seen.add(line.getMandateId())) {
                Mandate mandate = ws.findMandate(line.getMandateId());
                Customer customer = mandate == null ? null : ws.findCustomer(mandate.getCustomerId());
                // Falls back to "A mandate" when the mandate cannot be found, and to "Customer"
                // when its customer cannot be found.
                String who = mandate == null ? "A mandate"
                        : (customer == null ? "Customer" : customer.getName())
                        + " (" + mandate.getReference() + ")";
                out.add(new CollectionIssue(line.getId(), who + " is included more than once"
                        + " in this collection. Keep a single payment per mandate."));
            }
        }
    }

    /**
     * A missing or mismatched profile returns early, so field problems of a profile that does not
     * belong to this collection are never listed.
     */
    private static void checkCreditor(CollectionBatch batch, CreditorProfile profile, List<CollectionIssue> out) {
        if (profile == null) {
            out.add(new CollectionIssue(null,
                    "The creditor profile of this collection no longer exists. Restore or recreate it in Payment profiles; "
                    + "Collections never substitutes another creditor."));
            return;
        }
        // A null creditor profile id on the batch counts as a mismatch, because equals returns
        // false for null.
        if (!profile.getId().equals(batch.getCreditorProfileId())) {
            out.add(new CollectionIssue(null,
                    "The collection belongs to a different creditor profile."));
            return;
        }
        for (String problem : ProfileValidation.creditorProblems(profile)) {
            out.add(new CollectionIssue(null,
                    "Creditor profile \"" + profile.getName() + "\": " + problem));
        }
    }

    /** A collection cannot be dated in the past; returns the parsed date, or null when unusable. */
    private static LocalDate checkCollectionDate(CollectionBatch batch, List<CollectionIssue> out) {
        // LocalDate.parse expects ISO form such as 2030-01-15. A null string throws
        // NullPointerException, so it is caught together with parse errors.
        LocalDate date;
        try {
            date = LocalDate.parse(batch.getCollectionDate());
        } catch (DateTimeParseException | NullPointerException e) {
            out.add(new CollectionIssue(null, "The requested collection date is missing or invalid."));
            return null;
        }
        // LocalDate.now uses the system default time zone. Today's date passes; yesterday's is
        // reported.
        if (date.isBefore(LocalDate.now())) {
            out.add(new CollectionIssue(null, "The requested collection date " + date
                    + " is in the past. Choose today or a later date."));
        }
        return date;
    }

    /** Maps lines to pipeline rows (null where the line cannot be built). */
    private static List<DirectDebitTransactionInformation> toRows(CollectionsWorkspace ws,
            CollectionBatch batch, String endToEndPrefix, List<CollectionIssue> out) {
        List<DirectDebitTransactionInformation> rows = new ArrayList<>();
        int ordinal = 0;
        for (BatchLine line : batch.getLines()) {
            ordinal++;
            Mandate mandate = ws.findMandate(line.getMandateId());
            Customer customer = mandate == null ? null : ws.findCustomer(mandate.getCustomerId());
            if (mandate == null || customer == null) {
                out.add(new CollectionIssue(line.getId(),
                        "Payment " + ordinal + " refers to a mandate that no longer exists."));
                // A null placeholder keeps rows index-aligned with batch lines.
                rows.add(null);
                continue;
            }
            String who = customer.getName() + " (" + mandate.getReference() + "): ";
            // A mandate of another creditor skips the remaining checks for that line.
            if (!batch.getCreditorProfileId().equals(mandate.getCreditorProfileId())) {
                out.add(new CollectionIssue(line.getId(), who + "the mandate belongs to another creditor."));
                rows.add(null);
                continue;
            }
            // Status, scheme and sequence type are all checked before giving up, so one line can
            // report all three problems at once.
            boolean ok = true;
            if (mandate.getStatus() != MandateStatus.ACTIVE) {
                out.add(new CollectionIssue(line.getId(), who + "the mandate is "
                        + mandate.getStatus().getLabel().toLowerCase() + ". Only active mandates can be collected."));
                ok = false;
            }
            if (mandate.getScheme() != batch.getScheme()) {
                out.add(new CollectionIssue(line.getId(), who + "the mandate is a " + mandate.getScheme()
                        + " mandate but the collection uses the " + batch.getScheme() + " scheme."));
                ok = false;
            }
            if (line.getSequenceType() == null) {
                // The sequence type must be chosen on each payment; it is never taken over from earlier ones.
                out.add(new CollectionIssue(line.getId(), who
                        + "choose the sequence type (RCUR, FRST, OOFF or FNAL) for this payment; it is"
                        + " not repeated automatically."));
                ok = false;
            }
            if (!ok) {
                rows.add(null);
                continue;
            }
            DirectDebitTransactionInformation row = new DirectDebitTransactionInformation();
            row.setDebtorName(customer.getName());
            row.setDebtorIban(mandate.getDebtorIban());
            row.setDebtorBic(mandate.getDebtorBic());
            row.setAmount(line.getAmount());
            // With the preview prefix, the third line gets PREVIEW_PREFIX + "-3".
            row.setEndToEndId(endToEndPrefix + "-" + ordinal);
            row.setRemittanceInformation(line.getRemittance());
            row.setMandateId(mandate.getReference());
            row.setMandateSignatureDate(mandate.getSignatureDate());
            row.setSequenceType(line.getSequenceType() == null ? null : line.getSequenceType().name());
            rows.add(row);
        }
        return rows;
    }

    /** The produced document plus the export snapshot of each line. */
    public static final class BuiltCollection {

        private final Document008 document;
        private final String messageId;
        /**
         * Taken from the pipeline's table result rather than counted from the lines.
         */
        private final int transactionCount;
        private final String totalAmount;
        private final List<ExportedLine> lines;

        BuiltCollection(Document008 document, String messageId, int transactionCount, String totalAmount,
                List<ExportedLine> lines) {
            this.document = document;
            this.messageId = messageId;
            this.transactionCount = transactionCount;
            this.totalAmount = totalAmount;
            // An unmodifiable view over the list build creates, so callers cannot change the
            // snapshot through getLines.
            this.lines = Collections.unmodifiableList(lines);
        }

        public Document008 getDocument() {
            return document;
        }

        public String getMessageId() {
            return messageId;
        }

        public int getTransactionCount() {
            return transactionCount;
        }

        public String getTotalAmount() {
            return totalAmount;
        }

        public List<ExportedLine> getLines() {
            return lines;
        }
    }
}
