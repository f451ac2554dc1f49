/*
 * Builds the control report shown before a collection batch is exported. review turns each
 * validation issue into an error finding. When the batch was repeated from an earlier batch of the
 * same creditor profile whose export is still recorded, it compares the batch with that export
 * line by line and adds line-level and batch-level warnings. It then checks every export of the
 * same creditor profile for same-date or same-month overlaps and for closed or restarted
 * sequences, and adds fixed guidance notes. Helpers append to shared error, warning and
 * information lists, which are joined in that order. Amounts arrive as strings and are parsed to
 * BigDecimal; text that does not parse counts as absent.
 */
package com.brirelio.pro.collections.review;

import com.brirelio.model.dd.SequenceType;
import com.brirelio.pro.collections.export.CollectionIssue;
import com.brirelio.pro.collections.model.BatchLine;
import com.brirelio.pro.collections.model.CollectionBatch;
import com.brirelio.pro.collections.model.CollectionsWorkspace;
import com.brirelio.pro.collections.model.Customer;
import com.brirelio.pro.collections.model.ExportRecord;
import com.brirelio.pro.collections.model.ExportedLine;
import com.brirelio.pro.collections.model.Mandate;
import com.brirelio.pro.collections.model.MandateStatus;
import com.brirelio.pro.collections.repeat.RepeatPlanner;
import com.brirelio.pro.profile.CreditorProfile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns a batch about to be exported into a <strong>control report</strong> for
 * the user: validation issues, a line-by-line comparison with the batch it
 * was repeated from, and warnings for the situations a creditor cannot afford to
 * miss (double collection, amount variations, end of sequence, changed bank
 * details). It keeps the safety wording around "generated" separate from "sent":
 * generating the XML does not upload anything.
 */
public final class CollectionReviewer {

    /** Minimum relative change that makes a line warning relevant (50%)... */
    static final BigDecimal LINE_CHANGE_RATIO = new BigDecimal("0.50");
    /** ...and the absolute floor under which no warning is shown (100.00). */
    static final BigDecimal LINE_CHANGE_MIN = new BigDecimal("100.00");

    /** Minimum relative batch-level change that warrants a warning (20%)... */
    static final BigDecimal BATCH_TOTAL_RATIO = new BigDecimal("0.20");
    /** ...and the absolute floor for the total (500.00)... */
    static final BigDecimal BATCH_TOTAL_MIN = new BigDecimal("500.00");
    /** ...or for the number of payments, with this relative floor (20%). */
    static final BigDecimal BATCH_COUNT_RATIO = new BigDecimal("0.20");
    /** ... and at least this many payments (3). */
    static final int BATCH_COUNT_MIN = 3;

    /**
     * Matched by exact string equality against the labels RepeatPlanner.changedDetails returns. A
     * label that differs in wording or case does not match, so that finding stays information
     * instead of becoming a warning.
     */
    private static final List<String> SIGNIFICANT_DETAILS = Arrays.asList(
            "IBAN", "mandate reference", "signature date");

    /**
     * Holds only static methods and is never instantiated.
     */
    private CollectionReviewer() {
    }

    /**
     * validationIssues and batch are dereferenced and must be non-null. creditor may be null, and
     * then the four creditor fields of the report are null. The comparison part is null whenever
     * no source export is found.
     */
    public static CollectionReview review(CollectionsWorkspace workspace,
                                          CollectionBatch batch,
                                          CreditorProfile creditor,
                                          List<CollectionIssue> validationIssues) {
        // Each validation issue becomes an ERROR finding tied to the issue's line id, with its
        // message unchanged.
        List<ReviewFinding> findings = new ArrayList<ReviewFinding>();
        for (CollectionIssue issue : validationIssues) {
            findings.add(new ReviewFinding(ReviewFinding.Severity.ERROR,
                    ReviewFinding.Kind.VALIDATION,
                    issue.getLineId(), issue.getMessage()));
        }

        List<ReviewFinding> warnings = new ArrayList<ReviewFinding>();
        List<ReviewFinding> information = new ArrayList<ReviewFinding>();
        // sourceExport returns null for several reasons. The branches below tell them apart only
        // by checking the source batch id again, so a missing source batch, a source without an
        // export and a source from another creditor profile all get the "no longer in the history"
        // note.
        ExportRecord source = sourceExport(workspace, batch);
        CollectionComparison comparison = null;
        if (source != null) {
            comparison = compare(workspace, batch, source, warnings, information);
            // Runs after compare, so the batch-level warnings follow the per-line amount and
            // detail warnings in the list.
            batchWarnings(comparison, source, warnings);
        } else if (batch.getSourceBatchId() != null) {
            information.add(guidance("The collection this draft was repeated from is no longer in the "
                    + "history, so there is nothing to compare it with."));
        } else {
            information.add(guidance("This is a new collection, not a repeat of an earlier one, so it "
                    + "is not compared with previous collections."));
        }
        // Runs whether or not there is a source. It may insert summaries at index 0 of warnings,
        // ahead of the comparison warnings, and its result decides whether the history disclaimer
        // below is added.
        boolean overlapFound = historyWarnings(workspace, batch, warnings);
        // Sequence warnings come after the history warnings because both append to the same list.
        sequenceWarnings(workspace, batch, warnings);

        // Added on every call, whatever the batch contains.
        information.add(guidance("Generating the XML does not send it. Upload the file to your bank "
                + "yourself; cut-off times and accepted file versions depend on your bank."));
        information.add(guidance("Pre-notify each customer of the amount and collection date as agreed in "
                + "your mandate terms."));
        if (overlapFound) {
            information.add(guidance("Export History only records the files generated here. It does not show "
                    + "whether your bank received, accepted or collected them. If in doubt, check with "
                    + "your bank before uploading another file."));
        }

        // Errors first, then warnings, then the guidance notes.
        List<ReviewFinding> ordered = new ArrayList<ReviewFinding>(findings);
        ordered.addAll(warnings);
        ordered.addAll(information);

        // The total and the review lines are recomputed from the batch lines on each call rather
        // than read from stored values.
        return new CollectionReview(batch.getId(), batch.getName(), batch.getUpdatedAt(),
                creditor == null ? null : creditor.getName(),
                creditor == null ? null : creditor.getCreditorName(),
                creditor == null ? null : creditor.getCreditorId(),
                creditor == null ? null : creditor.getIban(),
                batch.getCollectionDate(), batch.getScheme(), batch.getVersion(),
                total(batch), reviewLines(workspace, batch), comparison, ordered);
    }

    /** The export of the batch this one was repeated from, when that is known. */
    static ExportRecord sourceExport(CollectionsWorkspace workspace, CollectionBatch batch) {
        // A batch that was not repeated from another one has no source to compare with.
        if (batch.getSourceBatchId() == null) {
            return null;
        }
        // getCreditorProfileId of the batch is called with equals, so it must be non-null. A
        // source belonging to another creditor profile is treated as if it had no export.
        CollectionBatch source = workspace.findBatch(batch.getSourceBatchId());
        if (source == null || source.getExportId() == null
                || !batch.getCreditorProfileId().equals(source.getCreditorProfileId())) {
            return null;
        }
        // Whatever findExport returns is passed on unchanged.
        return workspace.findExport(source.getExportId());
    }

    /**
     * Indexes the source export by mandate, then walks the current lines in order, marking each
     * ADDED, CHANGED or UNCHANGED and raising amount and detail findings. Last, it appends
     * NOT_INCLUDED rows for source mandates absent from the batch. Rows come from this
     * de-duplicated view, while the source count comes from the raw line list.
     */
    private static CollectionComparison compare(CollectionsWorkspace workspace,
                                                CollectionBatch batch,
                                                ExportRecord source,
                                                List<ReviewFinding> warnings,
                                                List<ReviewFinding> information) {
        // First occurrence of each mandate, in the order the source generated them.
        Map<String, ExportedLine> previous = new LinkedHashMap<String, ExportedLine>();
        for (ExportedLine line : source.getLines()) {
            // Source lines without a mandate id are skipped here, so they can never appear as
            // NOT_INCLUDED rows.
            if (line.getMandateId() != null && !previous.containsKey(line.getMandateId())) {
                previous.put(line.getMandateId(), line);
            }
        }

        String sourceLabel = quoted(source.getBatchName());
        List<CollectionComparison.Line> lines = new ArrayList<CollectionComparison.Line>();
        // Collects every current mandate id, null included. It is used only to keep those mandates
        // out of the NOT_INCLUDED rows.
        Set<String> currentMandates = new HashSet<String>();

        // Two current lines with the same mandate are both compared with the same first source
        // line.
        for (BatchLine line : batch.getLines()) {
            currentMandates.add(line.getMandateId());
            Mandate mandate = workspace.findMandate(line.getMandateId());
            Customer customer = mandate == null ? null
                    : workspace.findCustomer(mandate.getCustomerId());
            ExportedLine before = previous.get(line.getMandateId());
            // The name falls back from the current customer record to the debtor name stored in
            // the export, then to "Unknown customer". The reference falls back to the exported
            // reference, then to an empty string, which makes label drop the parentheses.
            String customerName = customer != null ? customer.getName()
                    : before != null ? before.getDebtorName() : "Unknown customer";
            String reference = mandate != null ? mandate.getReference()
                    : before != null ? before.getMandateReference() : "";

            // A mandate with no source line has no previous amount and gets no amount or detail
            // checks.
            if (before == null) {
                lines.add(new CollectionComparison.Line(CollectionComparison.Change.ADDED,
                        line.getId(), line.getMandateId(), customerName, reference,
                        null, line.getAmount(), "Added; not in " + sourceLabel + "."));
                continue;
            }

            List<String> changes = new ArrayList<String>();
            // Current minus previous, or null when either side does not parse; then no amount
            // change is reported. Example: before "80.00", now "200.00" gives delta 120.00 and the
            // text "amount 80.00 EUR → 200.00 EUR (+120.00 EUR)".
            BigDecimal delta = difference(before.getAmount(), line.getAmount());
            // The test uses signum, not equals, so "100" and "100.00" count as the same amount.
            if (delta != null && delta.signum() != 0) {
                changes.add("amount " + euros(before.getAmount()) + " → " + euros(line.getAmount())
                        + " (" + signedEuros(delta) + ")");
                amountWarning(line, customerName, reference, before.getAmount(), delta,
                        sourceLabel, warnings);
            }
            // Remittance is compared after trimming, with null equal to empty, so whitespace-only
            // edits are not reported.
            if (!same(before.getRemittance(), line.getRemittance())) {
                changes.add("remittance information changed");
            }
            // Details are compared only when the current mandate still exists. The customer passed
            // along may still be null.
            if (mandate != null) {
                List<String> details = RepeatPlanner.changedDetails(before, mandate, customer);
                if (!details.isEmpty()) {
                    changes.add("details changed: " + join(details));
                    detailsFinding(line, customerName, reference, details, sourceLabel,
                            warnings, information);
                }
            }
            // The note capitalizes only the first letter of the joined changes, for example
            // "Amount 80.00 EUR → 200.00 EUR (+120.00 EUR), remittance information changed."
            lines.add(new CollectionComparison.Line(
                    changes.isEmpty() ? CollectionComparison.Change.UNCHANGED
                            : CollectionComparison.Change.CHANGED,
                    line.getId(), line.getMandateId(), customerName, reference,
                    before.getAmount(), line.getAmount(),
                    changes.isEmpty() ? "Same as in " + sourceLabel + "."
                            : capitalize(join(changes)) + "."));
        }

        // Iterates in source order, so NOT_INCLUDED rows follow all current rows in the order the
        // source listed the mandates.
        for (ExportedLine before : previous.values()) {
            if (currentMandates.contains(before.getMandateId())) {
                continue;
            }
            Mandate mandate = workspace.findMandate(before.getMandateId());
            Customer customer = mandate == null ? null
                    : workspace.findCustomer(mandate.getCustomerId());
            lines.add(new CollectionComparison.Line(CollectionComparison.Change.NOT_INCLUDED,
                    null, before.getMandateId(),
                    customer != null ? customer.getName() : before.getDebtorName(),
                    before.getMandateReference(), before.getAmount(), null,
                    notIncludedReason(mandate)));
        }

        // The previous count is the raw size of the source line list, including lines without a
        // mandate and repeated mandates. The previous total comes from sum, which prefers the
        // recorded total.
        return new CollectionComparison(source.getBatchName(), source.getCollectionDate(),
                source.getLines().size(), sum(source),
                batch.getLines().size(), total(batch), lines);
    }

    /** Why a mandate from the source is not in this collection. */
    private static String notIncludedReason(Mandate mandate) {
        // Three outcomes, in order: the mandate is gone, the mandate is no longer ACTIVE (its
        // status label is lowercased with the default locale), or the mandate is still active.
        if (mandate == null) {
            return "Not in this collection. The mandate is no longer in Customers & Mandates.";
        }
        if (mandate.getStatus() != MandateStatus.ACTIVE) {
            return "Not in this collection; the mandate is now "
                    + mandate.getStatus().getLabel().toLowerCase()
                    + ". The customer and mandate are kept.";
        }
        return "Not in this collection. The customer and mandate are kept.";
    }

    /**
     * Warns only when the change reaches both floors: at least 100.00 in absolute terms and at
     * least half the previous amount. Example: 150.00 → 260.00 gives a delta of 110.00, which is
     * at least 100.00 and at least 75.00, so it warns. 400.00 → 600.00 hits exactly 50%, and
     * compareTo returns 0 there, so it also warns.
     */
    private static void amountWarning(BatchLine line, String customerName, String reference,
                                      String before, BigDecimal delta, String sourceLabel,
                                      List<ReviewFinding> warnings) {
        // Cannot be null here, because compare only calls this method after difference parsed both
        // amounts.
        BigDecimal previous = amount(before);
        BigDecimal magnitude = delta.abs();
        if (magnitude.compareTo(LINE_CHANGE_MIN) < 0
                || magnitude.compareTo(previous.multiply(LINE_CHANGE_RATIO)) < 0) {
            return;
        }
        warnings.add(new ReviewFinding(ReviewFinding.Severity.WARNING,
                ReviewFinding.Kind.AMOUNT_CHANGE, line.getId(),
                label(customerName, reference) + ": the amount changes from "
                        + euros(before) + " to " + euros(line.getAmount())
                        + " (" + signedEuros(delta) + ", " + percent(delta, previous)
                        + ") compared with " + sourceLabel
                        + ". Check that this amount is intended."));
    }

    /** Changed IBAN, mandate reference or signature date is a warning; the rest is information. */
    private static void detailsFinding(BatchLine line, String customerName, String reference,
                                       List<String> details, String sourceLabel,
                                       List<ReviewFinding> warnings, List<ReviewFinding> information) {
        // A single significant label among the changed details is enough to make the finding a
        // warning.
        boolean significant = false;
        for (String detail : details) {
            significant |= SIGNIFICANT_DETAILS.contains(detail);
        }
        // Both severities get the same text; only the severity and the target list differ.
        String message = label(customerName, reference) + ": " + join(details)
                + " changed since " + sourceLabel + ". The current details will be used.";
        if (significant) {
            warnings.add(new ReviewFinding(ReviewFinding.Severity.WARNING,
                    ReviewFinding.Kind.CHANGED_DETAILS, line.getId(), message));
        } else {
            information.add(new ReviewFinding(ReviewFinding.Severity.INFO,
                    ReviewFinding.Kind.CHANGED_DETAILS, line.getId(), message));
        }
    }

    /** A drastic change in the number of payments or in the total gets a warning. */
    private static void batchWarnings(CollectionComparison comparison, ExportRecord source,
                                      List<ReviewFinding> warnings) {
        String sourceLabel = quoted(source.getBatchName());

        // The count warning needs a non-empty source and a change of at least 3 payments that is
        // also at least 20% of the previous count. Examples: 20 → 16 gives a delta of 4, which is
        // at least 3 and at least 4.00, so it warns. 10 → 12 gives a delta of 2, so it does not.
        // 100 → 110 gives a delta of 10, under 20, so it does not.
        int previousCount = comparison.getPreviousCount();
        int delta = Math.abs(comparison.getCurrentCount() - previousCount);
        if (previousCount > 0 && delta >= BATCH_COUNT_MIN
                && BigDecimal.valueOf(delta).compareTo(
                        BigDecimal.valueOf(previousCount).multiply(BATCH_COUNT_RATIO)) >= 0) {
            warnings.add(new ReviewFinding(ReviewFinding.Severity.WARNING, ReviewFinding.Kind.BATCH_CHANGE, null,
                    "This collection has " + payments(comparison.getCurrentCount()) + "; " + sourceLabel
                            + " had " + payments(previousCount) + ". Check that no customer was added or "
                            + "left out by mistake."));
        }

        // The total warning needs a positive previous total and a change of at least 500.00 that
        // is also at least 20% of that total. Example: 2000.00 → 2600.00 gives 600.00, which is at
        // least 500.00 and at least 400.00, so it warns, and percent shows "+30%". The positive
        // total also keeps percent from dividing by zero.
        BigDecimal previousTotal = comparison.getPreviousTotal();
        BigDecimal totalDelta = comparison.getTotalDifference();
        if (previousTotal.signum() > 0
                && totalDelta.abs().compareTo(BATCH_TOTAL_MIN) >= 0
                && totalDelta.abs().compareTo(previousTotal.multiply(BATCH_TOTAL_RATIO)) >= 0) {
            warnings.add(new ReviewFinding(ReviewFinding.Severity.WARNING, ReviewFinding.Kind.BATCH_CHANGE, null,
                    "The total changes from " + euros(previousTotal) + " to "
                            + euros(comparison.getCurrentTotal()) + " (" + signedEuros(totalDelta)
                            + ", " + percent(totalDelta, previousTotal) + ") compared with " + sourceLabel
                            + ". Check the amounts before generating."));
        }
    }

    /**
     * Compares this batch with every group already generated for the same
     * creditor. Same collection date means a likely duplicate collection; the
     * same month means the customer is being collected more than once in a
     * period that is usually a single collection. Each shared payment gets a
     * finding, and a group with the same date also gets one summary finding at
     * the top. Returns whether any overlap was found (to decide the disclaimer).
     */
    private static boolean historyWarnings(CollectionsWorkspace workspace,
                                           CollectionBatch batch,
                                           List<ReviewFinding> warnings) {
        // A collection date that is missing or not ISO skips the whole history check and returns
        // false, so the disclaimer is not added.
        LocalDate date = parse(batch.getCollectionDate());
        if (date == null) {
            return false;
        }
        // Keeps the first current line per mandate and leaves out null ids. Exported lines without
        // a mandate therefore never match.
        Map<String, BatchLine> currentByMandate = new LinkedHashMap<String, BatchLine>();
        for (BatchLine line : batch.getLines()) {
            if (line.getMandateId() != null && !currentByMandate.containsKey(line.getMandateId())) {
                currentByMandate.put(line.getMandateId(), line);
            }
        }

        boolean found = false;
        // Covers every recorded export of the same creditor profile, whatever batch it came from.
        for (ExportRecord record : exportsOf(workspace, batch)) {
            LocalDate exportedDate = parse(record.getCollectionDate());
            if (exportedDate == null) {
                continue;
            }
            // sameMonth is computed only when the dates differ, so each export is either a
            // duplicate or an overlap, never both. For example, the 5th and the 20th of the same
            // month count as an overlap.
            boolean sameDate = exportedDate.equals(date);
            boolean sameMonth = !sameDate
                    && YearMonth.from(exportedDate).equals(YearMonth.from(date));
            if (!sameDate && !sameMonth) {
                continue;
            }
            int overlapping = 0;
            for (ExportedLine exported : record.getLines()) {
                // Every exported line whose mandate is in the batch counts, so a mandate listed
                // twice in one export is counted and reported twice.
                BatchLine current = currentByMandate.get(exported.getMandateId());
                if (current == null) {
                    continue;
                }
                overlapping++;
                // The label starts from the exported name and reference and is replaced by the
                // current customer and mandate when the mandate still exists.
                String customerName = label(exported.getDebtorName(),
                        exported.getMandateReference());
                Mandate mandate = workspace.findMandate(current.getMandateId());
                if (mandate != null) {
                    Customer customer = workspace.findCustomer(mandate.getCustomerId());
                    customerName = label(customer == null ? exported.getDebtorName()
                            : customer.getName(), mandate.getReference());
                }
                if (sameDate) {
                    warnings.add(new ReviewFinding(ReviewFinding.Severity.WARNING,
                            ReviewFinding.Kind.POSSIBLE_DUPLICATE, current.getId(),
                            customerName + " was already in " + describe(record)
                                    + " for the same collection date, "
                                    + euros(exported.getAmount())
                                    + ". Generating it again could collect this customer twice."));
                } else {
                    warnings.add(new ReviewFinding(ReviewFinding.Severity.WARNING,
                            ReviewFinding.Kind.POSSIBLE_OVERLAP, current.getId(),
                            customerName + " was already in " + describe(record)
                                    + " for " + exportedDate
                                    + ", in the same month. Check that this is not a second "
                                    + "collection for the same period."));
                }
            }
            // Each same-date summary goes to index 0, ahead of its per-line findings and every
            // earlier warning. With several same-date exports, the one processed last ends up
            // first.
            if (sameDate && overlapping > 0) {
                warnings.add(0, new ReviewFinding(ReviewFinding.Severity.WARNING,
                        ReviewFinding.Kind.POSSIBLE_DUPLICATE, null,
                        payments(overlapping) + (overlapping == 1 ? " of this collection was"
                                : " of this collection were") + " already in " + describe(record)
                                + " for the same collection date " + date + ". Check with your "
                                + "bank whether that file was uploaded before generating another one."));
            }
            // Overlaps from any export, whether same date or same month, switch on the disclaimer.
            found |= overlapping > 0;
        }
        return found;
    }

    /**
     * A mandate that already closed its sequence (FNAL/OOFF) in an earlier
     * group warrants a warning, as does a FRST for a mandate that already
     * appears in an earlier group.
     */
    private static void sequenceWarnings(CollectionsWorkspace workspace, CollectionBatch batch,
                                         List<ReviewFinding> warnings) {
        // For each current line, scans every export of the creditor profile in workspace order.
        // firstSeen keeps the first export containing the mandate, and closing keeps the last FNAL
        // or OOFF occurrence found.
        List<ExportRecord> exports = exportsOf(workspace, batch);
        for (BatchLine line : batch.getLines()) {
            if (line.getMandateId() == null) {
                continue;
            }
            ExportedLine closing = null;
            ExportRecord closingIn = null;
            ExportRecord firstSeen = null;
            for (ExportRecord record : exports) {
                for (ExportedLine exported : record.getLines()) {
                    if (!line.getMandateId().equals(exported.getMandateId())) {
                        continue;
                    }
                    if (firstSeen == null) {
                        firstSeen = record;
                    }
                    // Whether a line closed the sequence is decided from
                    // RepeatPlanner.previousSequence. The wording further down is chosen from the
                    // stored sequence-type string instead.
                    SequenceType sequence = RepeatPlanner.previousSequence(exported);
                    if (sequence == SequenceType.FNAL || sequence == SequenceType.OOFF) {
                        closing = exported;
                        closingIn = record;
                    }
                }
            }
            Mandate mandate = workspace.findMandate(line.getMandateId());
            Customer customer = mandate == null ? null
                    : workspace.findCustomer(mandate.getCustomerId());
            String person = label(customer == null ? "Payment" : customer.getName(),
                    mandate == null ? "" : mandate.getReference());
            // A closed sequence takes precedence, so each line gets at most one sequence warning.
            if (closing != null) {
                // Only a stored string equal to FNAL's name is worded as final; any other closing
                // value is worded as one-off.
                String kind = SequenceType.FNAL.name().equals(closing.getSequenceType())
                        ? "the final collection (FNAL)" : "a one-off collection (OOFF)";
                warnings.add(new ReviewFinding(ReviewFinding.Severity.WARNING, ReviewFinding.Kind.SEQUENCE,
                        line.getId(),
                        person + " was " + kind + " in " + describe(closingIn)
                                + ". Collect it again only if the mandate allows further collections."));
            } else if (line.getSequenceType() == SequenceType.FRST && firstSeen != null) {
                // Applies only when the line is set to FRST and its mandate appears in some
                // earlier export of this creditor profile.
                warnings.add(new ReviewFinding(ReviewFinding.Severity.WARNING, ReviewFinding.Kind.SEQUENCE,
                        line.getId(),
                        person + " is set to FRST although it was already in "
                                + describe(firstSeen) + ". Choose RCUR if that collection went through."));
            }
        }
    }

    /**
     * Keeps exports whose creditor profile id equals the batch's, in the order workspace.exports()
     * gives them. Exports without creditor data are skipped.
     */
    private static List<ExportRecord> exportsOf(CollectionsWorkspace workspace, CollectionBatch batch) {
        List<ExportRecord> exports = new ArrayList<ExportRecord>();
        for (ExportRecord record : workspace.exports()) {
            if (record.getCreditor() != null
                    && batch.getCreditorProfileId().equals(record.getCreditor().getProfileId())) {
                exports.add(record);
            }
        }
        return exports;
    }

    /**
     * Builds one row per batch line, in batch order, from the current mandate and customer only.
     * Unlike compare, it has no fallback to names stored in an export.
     */
    private static List<CollectionReview.Line> reviewLines(CollectionsWorkspace workspace,
                                                           CollectionBatch batch) {
        List<CollectionReview.Line> lines = new ArrayList<CollectionReview.Line>();
        for (BatchLine line : batch.getLines()) {
            Mandate mandate = workspace.findMandate(line.getMandateId());
            Customer customer = mandate == null ? null
                    : workspace.findCustomer(mandate.getCustomerId());
            lines.add(new CollectionReview.Line(
                    line.getId(), line.getMandateId(),
                    customer == null ? "Unknown customer" : customer.getName(),
                    mandate == null ? "" : mandate.getReference(),
                    mandate == null ? "" : mandate.getDebtorIban(),
                    line.getAmount(), line.getSequenceType(), line.getRemittance()));
        }
        return lines;
    }

    /**
     * createdAt is read as epoch milliseconds and converted with the JVM's default zone, so the
     * date shown depends on where the code runs.
     */
    private static String describe(ExportRecord record) {
        String generated = Instant.ofEpochMilli(record.getCreatedAt())
                .atZone(ZoneId.systemDefault()).toLocalDate().toString();
        return quoted(record.getBatchName()) + " (generated " + generated + ")";
    }

    /**
     * Guidance is informational and never tied to a payment line.
     */
    private static ReviewFinding guidance(String message) {
        return new ReviewFinding(ReviewFinding.Severity.INFO, ReviewFinding.Kind.GUIDANCE, null, message);
    }

    /**
     * Starts at scale 2 and skips null or unparsable amounts. Example: "10.5" and "abc" give
     * 10.50.
     */
    private static BigDecimal total(CollectionBatch batch) {
        BigDecimal total = BigDecimal.ZERO.setScale(2);
        for (BatchLine line : batch.getLines()) {
            BigDecimal amount = amount(line.getAmount());
            if (amount != null) {
                total = total.add(amount);
            }
        }
        return total;
    }

    /**
     * A parsable recorded total wins. Otherwise the exported line amounts are added the same way
     * total does.
     */
    private static BigDecimal sum(ExportRecord record) {
        BigDecimal total = amount(record.getTotalAmount());
        if (total != null) {
            return total;
        }
        total = BigDecimal.ZERO.setScale(2);
        for (ExportedLine line : record.getLines()) {
            BigDecimal amount = amount(line.getAmount());
            if (amount != null) {
                total = total.add(amount);
            }
        }
        return total;
    }

    /**
     * Current minus previous, so a positive result means the amount went up.
     */
    private static BigDecimal difference(String before, String after) {
        BigDecimal left = amount(before);
        BigDecimal right = amount(after);
        return left == null || right == null ? null : right.subtract(left);
    }

    /**
     * Input is trimmed before parsing. BigDecimal also accepts exponent forms such as "1E2".
     */
    private static BigDecimal amount(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Expects ISO yyyy-MM-dd text; anything else, or null, yields null.
     */
    private static LocalDate parse(String isoDate) {
        try {
            return isoDate == null ? null : LocalDate.parse(isoDate);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** "106.24" → "106.24 EUR"; text that is not a number is shown as it is. */
    static String euros(String amount) {
        BigDecimal value = amount(amount);
        // String.valueOf prints a null amount as "null".
        return value == null ? String.valueOf(amount) : euros(value);
    }

    static String euros(BigDecimal amount) {
        // Scales of 2 or less are padded to two decimals, so "5" → "5.00" and "1E2" → "100.00".
        // More decimals are kept, so "1.005" stays as it is.
        BigDecimal shown = amount.scale() <= 2 ? amount.setScale(2) : amount;
        return shown.toPlainString() + " EUR";
    }

    static String signedEuros(BigDecimal delta) {
        // Only positive values get a "+". Negative values keep their own minus from toPlainString,
        // and zero gets no sign.
        return (delta.signum() > 0 ? "+" : "") + euros(delta);
    }

    /**
     * Rounds to a whole percent, half up. Example: 110 over 150 gives 73.33, shown as "+73%".
     * divide throws ArithmeticException when base is zero.
     */
    private static String percent(BigDecimal delta, BigDecimal base) {
        BigDecimal value = delta.multiply(new BigDecimal(100))
                .divide(base, 0, RoundingMode.HALF_UP);
        return (value.signum() > 0 ? "+" : "") + value.toPlainString() + "%";
    }

    /**
     * Singular only for exactly 1; 0 gives "0 payments".
     */
    private static String payments(int count) {
        return count + (count == 1 ? " payment" : " payments");
    }

    /**
     * The reference is added in parentheses only when it is non-null and non-empty.
     */
    private static String label(String customerName, String reference) {
        return reference == null || reference.isEmpty()
                ? customerName : customerName + " (" + reference + ")";
    }

    /**
     * Wraps the name in typographic quotes; a null name shows as "null".
     */
    private static String quoted(String name) {
        return "“" + name + "”";
    }

    /**
     * Trims both sides and treats null as empty, so "  ABC " equals "ABC" and null equals "".
     */
    private static boolean same(String a, String b) {
        return (a == null ? "" : a.trim()).equals(b == null ? "" : b.trim());
    }

    /**
     * Upper-cases only the first character; an empty string is returned unchanged.
     */
    private static String capitalize(String text) {
        return text.isEmpty() ? text
                : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Separates parts with ", " and no final "and"; an empty list gives an empty string.
     */
    private static String join(List<String> parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            text.append(text.length() == 0 ? "" : ", ").append(part);
        }
        return text.toString();
    }
}
