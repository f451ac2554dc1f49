/*
 * Builds the advisory review of a payment batch from its lines, the saved beneficiaries and the
 * export history. review() turns validation issues into errors, then collects warnings for changed
 * bank details, repeated payments inside the batch, payments already in an export for the same
 * debtor and execution date, and differences from the export the batch was repeated from. After
 * those come informational notes that depend on the pain version and on missing BICs. The findings
 * go into three lists, joined in a fixed order so that errors come first, then warnings, then
 * information. IBANs and BICs are compared after normalized() removes whitespace and uppercases
 * them, and amounts are parsed as BigDecimal, with anything that is not a number skipped or passed
 * through as text.
 */
package com.brirelio.pro.payments.review;

import com.brirelio.model.PainVersion;
import com.brirelio.pro.payments.PaymentIssue;
import com.brirelio.pro.payments.export.PaymentDocumentBuilder;
import com.brirelio.pro.payments.model.Beneficiary;
import com.brirelio.pro.payments.model.ExportedPayment;
import com.brirelio.pro.payments.model.PaymentBatch;
import com.brirelio.pro.payments.model.PaymentExportRecord;
import com.brirelio.pro.payments.model.PaymentLine;
import com.brirelio.pro.payments.model.PaymentsWorkspace;
import com.brirelio.pro.profile.DebtorProfile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Turns what is known about a payment batch — its lines, the saved beneficiaries
 * and the export history — into the advisory {@link PaymentReview} shown before
 * the file is generated.
 *
 * <p>Comparisons are between the files this tool itself generated; no claim is
 * made about what the bank received or executed.
 */
public final class PaymentReviewer {

    /** A one-line change of at least this ratio of the original (and 100 EUR) is flagged. */
    static final BigDecimal LINE_CHANGE_RATIO = new BigDecimal("0.50");
    /**
     * Both limits must be met. For example, 150 to 260 changes by 110, which is at least 100 and
     * at least 75 (half of 150), so it is flagged; 1000 to 1110 also changes by 110 but stays
     * under 500, so it is not.
     */
    static final BigDecimal LINE_CHANGE_MIN = new BigDecimal("100.00");
    /** A differing batch total of at least 20 % (and 500 EUR) is flagged. */
    static final BigDecimal BATCH_TOTAL_RATIO = new BigDecimal("0.20");
    /**
     * Both limits must be met. A total going from 2000 to 2450 changes by 22.5 % but only by 450,
     * so it is not flagged.
     */
    static final BigDecimal BATCH_TOTAL_MIN = new BigDecimal("500.00");
    /** A differing payment count of at least 20 % (and 3 payments) is flagged. */
    static final BigDecimal BATCH_COUNT_RATIO = new BigDecimal("0.20");
    /**
     * Both limits must be met. From 10 to 13 payments is a difference of 3, which is at least 3
     * and at least 2, so it is flagged; from 20 to 23 is not, because 3 is below 4.
     */
    static final int BATCH_COUNT_MIN = 3;

    /**
     * Every member is static, so the class is never instantiated.
     */
    private PaymentReviewer() {
        // utility class
    }

    /**
     * Reviews {@code batch}.
     *
     * @param workspace        the workspace the batch lives in
     * @param batch            the batch being reviewed
     * @param debtor           the debtor the batch pays from, if known
     * @param validationIssues the validation issues of this batch; they are
     *        carried as error findings
     */
    public static PaymentReview review(PaymentsWorkspace workspace, PaymentBatch batch, DebtorProfile debtor,
                                       List<PaymentIssue> validationIssues) {
        // Validation errors are kept in their own list so that they lead the combined list built
        // at the end.
        List<PaymentFinding> blocking = new ArrayList<>();
        for (PaymentIssue issue : validationIssues) {
            blocking.add(new PaymentFinding(PaymentFinding.Severity.ERROR, PaymentFinding.Kind.VALIDATION,
                    issue.getLineId(), issue.getMessage()));
        }

        // findings collects the warnings and paymentFindings collects the informational notes;
        // they are joined after the blocking errors in that order.
        List<PaymentFinding> findings = new ArrayList<>();
        List<PaymentFinding> paymentFindings = new ArrayList<>();

        // Computed once, because the same list produces the warnings and is also handed to the
        // PaymentReview.
        List<BankDetailChange> bankDetailChanges = bankDetailChanges(workspace, batch);
        for (BankDetailChange change : bankDetailChanges) {
            // The beneficiary id comes from the batch's own lines, so firstLineOf finds a line to
            // attach the warning to.
            findings.add(new PaymentFinding(PaymentFinding.Severity.WARNING,
                    PaymentFinding.Kind.CHANGED_BANK_DETAILS,
                    firstLineOf(batch, change.getBeneficiaryId()), describe(change)));
        }

        // Warnings for identical payments go to findings, while the "paid several times" notes go
        // to the informational list.
        draftDuplicates(workspace, batch, findings, paymentFindings);
        // The returned flag only decides whether the note about what Export History records is
        // added further down.
        boolean historyDuplicates = historyDuplicates(workspace, batch, findings);

        // Without a resolvable source export there is no comparison, and the review carries a null
        // comparison.
        PaymentExportRecord previousExport = sourceExport(workspace, batch);
        PaymentComparison comparison = null;
        if (previousExport != null) {
            // compare adds per-line amount warnings itself; batchWarnings then uses the counts and
            // totals of the comparison it returns.
            comparison = compare(workspace, batch, previousExport, findings);
            batchWarnings(comparison, previousExport, findings);
        } else if (batch.getSourceBatchId() != null) {
            paymentFindings.add(guidance("The batch this draft was repeated from is no longer in the history,"
                    + " so there is nothing to compare it with."));
        } else {
            paymentFindings.add(guidance("This is a new payment batch, not a repeat of an earlier one,"
                    + " so it is not compared with previous batches."));
        }

        // The chosen version decides which of the notes below apply and which schema is named in
        // the guidance.
        PainVersion painVersion = PaymentDocumentBuilder.versionOf(batch);
        int withoutBic = paymentsWithoutBic(workspace, batch);
        // The BIC note is skipped for pain.001.001.02.
        if (painVersion != PainVersion.PAIN_001_001_02 && withoutBic > 0) {
            paymentFindings.add(guidance(payments(withoutBic) + (withoutBic == 1 ? " has" : " have")
                    + " no beneficiary BIC. The file then identifies the beneficiary's bank by IBAN only,"
                    + " which SEPA allows; check that your bank accepts it."));
        }
        // Each step is null-checked, so an unknown debtor or a missing identifier adds nothing.
        if (painVersion == PainVersion.PAIN_001_001_02 && debtor != null
                && debtor.getInitiatingPartyIdentifier() != null
                && debtor.getInitiatingPartyIdentifier().hasScheme()) {
            // This note has GUIDANCE kind but WARNING severity, so it goes into the warnings list
            // and is not listed with the informational notes.
            findings.add(new PaymentFinding(PaymentFinding.Severity.WARNING, PaymentFinding.Kind.GUIDANCE, null,
                    "pain.001.001.02 cannot carry the initiating party identifier scheme name,"
                            + " so it is left out of this file (the identifier itself is kept)."
                            + " Choose pain.001.001.03 or .09 if your bank needs the scheme."));
        }
        if (painVersion == PainVersion.PAIN_001_001_02) {
            paymentFindings.add(guidance("pain.001.001.02 does not include postal addresses; any saved company or"
                    + " beneficiary address is left out of this file."));
        }

        paymentFindings.add(guidance("Generating the XML does not send it. Upload the file to your bank yourself;"
                + " cut-off times and accepted file versions depend on your bank."));
        paymentFindings.add(guidance("The file is checked against the official " + painVersion.getSchemaId()
                + " schema (XSD). This does not guarantee that your bank will accept it."));
        if (historyDuplicates) {
            paymentFindings.add(guidance("Export History only records the files generated here. It does not show"
                    + " whether your bank received or executed them. If in doubt, check with your bank"
                    + " before uploading another file."));
        }

        // The order is errors, then warnings (with any history-duplicate summaries inserted at the
        // front), then informational notes.
        List<PaymentFinding> all = new ArrayList<>(blocking);
        all.addAll(findings);
        all.addAll(paymentFindings);
        // The debtor fields are null when no debtor is given, the total skips amounts that are not
        // numbers, and comparison is null when there was no source export.
        return new PaymentReview(batch.getId(), batch.getName(), batch.getUpdatedAt(),
                debtor == null ? null : debtor.getName(),
                debtor == null ? null : debtor.getDebtorName(),
                debtor == null ? null : debtor.getIban(),
                batch.getExecutionDate(), painVersion, total(batch), reviewLines(workspace, batch),
                comparison, bankDetailChanges, all);
    }

    // ------------------------------------------------------- bank detail changes

    /**
     * Beneficiaries of {@code batch} whose current IBAN or BIC differs from what
     * they were last paid with, judged on the export history.
     *
     * <p>Whitespace and case are irrelevant, but any other difference is
     * reported as-is.
     */
    public static List<BankDetailChange> bankDetailChanges(PaymentsWorkspace workspace, PaymentBatch batch) {
        // LinkedHashMap keeps beneficiaries in the order they first appear in the batch, so
        // changes are reported in that order, and several lines to one beneficiary collapse into
        // one entry.
        Map<String, Beneficiary> current = new LinkedHashMap<>();
        for (PaymentLine line : batch.getLines()) {
            Beneficiary beneficiary = line.getBeneficiaryId() == null
                    ? null : workspace.findBeneficiary(line.getBeneficiaryId());
            if (beneficiary != null) {
                current.put(beneficiary.getId(), beneficiary);
            }
        }

        // The most recent export that paid the beneficiary is the reference.
        Map<String, ExportedPayment> lastPaid = new HashMap<>();
        Map<String, PaymentExportRecord> lastExport = new HashMap<>();
        for (PaymentExportRecord export : workspace.exports()) {
            for (ExportedPayment payment : export.getLines()) {
                String id = payment.getBeneficiaryId();
                // Only beneficiaries paid by this batch are tracked; other export lines are
                // ignored.
                if (id == null || !current.containsKey(id)) {
                    continue;
                }
                PaymentExportRecord known = lastExport.get(id);
                // The strict comparison means an export with an equal timestamp replaces the one
                // already kept, and a beneficiary paid twice in one export takes the later line of
                // that export.
                if (known != null && export.getCreatedAt() < known.getCreatedAt()) {
                    continue;
                }
                // Both maps are always written together, so a beneficiary with an entry in
                // lastPaid also has one in lastExport.
                lastExport.put(id, export);
                lastPaid.put(id, payment);
            }
        }

        List<BankDetailChange> changes = new ArrayList<>();
        for (Beneficiary beneficiary : current.values()) {
            ExportedPayment paid = lastPaid.get(beneficiary.getId());
            if (paid == null) {
                continue;
            }
            // Because values are normalized, a null BIC and a blank BIC count as the same, and so
            // do an IBAN written in groups and the same IBAN without spaces.
            boolean ibanChanged = !sameAccount(paid.getIban(), beneficiary.getIban());
            boolean bicChanged = !sameAccount(paid.getBic(), beneficiary.getBic());
            if (!ibanChanged && !bicChanged) {
                continue;
            }
            // This is never null, because lastPaid and lastExport share their keys.
            PaymentExportRecord export = lastExport.get(beneficiary.getId());
            changes.add(new BankDetailChange(beneficiary.getId(), beneficiary.getName(),
                    paid.getIban(), paid.getBic(), beneficiary.getIban(), beneficiary.getBic(),
                    export.getId(), export.getBatchName(), export.getCreatedAt()));
        }
        return changes;
    }

    /**
     * Produces one sentence for a bank detail change, listing only the IBAN and/or BIC parts that
     * changed, joined by a comma. IBANs are shown in groups of four and a missing BIC is shown as
     * "(none)".
     */
    private static String describe(BankDetailChange change) {
        List<String> parts = new ArrayList<>();
        if (change.isIbanChanged()) {
            parts.add("IBAN " + groupedIban(change.getPreviousIban()) + " \u2192 "
                    + groupedIban(change.getCurrentIban()));
        }
        if (change.isBicChanged()) {
            parts.add("BIC " + bic(change.getPreviousBic()) + " \u2192 " + bic(change.getCurrentBic()));
        }
        return "Bank details of " + change.getBeneficiaryName() + " changed since they were last paid in "
                + quoted(change.getExportBatchName()) + " (generated "
                + date(change.getExportedAt()) + "): " + join(parts) + ". Verify the new details with the"
                + " beneficiary through a trusted channel before paying; changed bank details are a"
                + " common fraud pattern.";
    }

    // ------------------------------------------------------------ duplicates

    /**
     * Duplicates inside the batch. A duplicate is a payment to the same
     * beneficiary with the same amount and remittance information; it is a
     * warning. Several different payments to the same beneficiary are only
     * informational.
     */
    private static void draftDuplicates(PaymentsWorkspace workspace, PaymentBatch batch,
                                        List<PaymentFinding> findings, List<PaymentFinding> info) {
        // identical maps a beneficiary, amount and remittance key to the 1-based position of the
        // first line that produced it.
        Map<String, Integer> identical = new HashMap<>();
        Map<String, Integer> perBeneficiary = new LinkedHashMap<>();
        Map<String, String> firstLineOfBeneficiary = new HashMap<>();
        // The position counts every line, including lines skipped below, so the numbers in the
        // messages match the line order of the batch.
        int position = 0;
        for (PaymentLine line : batch.getLines()) {
            position++;
            Beneficiary beneficiary = line.getBeneficiaryId() == null
                    ? null : workspace.findBeneficiary(line.getBeneficiaryId());
            // Lines without a saved beneficiary take no part in duplicate detection.
            if (beneficiary == null) {
                continue;
            }
            Integer count = perBeneficiary.get(beneficiary.getId());
            perBeneficiary.put(beneficiary.getId(), count == null ? 1 : count + 1);
            if (!firstLineOfBeneficiary.containsKey(beneficiary.getId())) {
                firstLineOfBeneficiary.put(beneficiary.getId(), line.getId());
            }

            // Amounts are compared numerically and remittance text is trimmed and lowercased, so
            // beneficiary b1 with "100.00" and " Invoice 7 " gives the key "b1|100|invoice 7", the
            // same key as "100" with "INVOICE 7".
            String key = beneficiary.getId() + "|" + amountKey(line.getAmount()) + "|"
                    + trimmed(line.getRemittance()).toLowerCase(Locale.ROOT);
            Integer earlier = identical.get(key);
            if (earlier == null) {
                identical.put(key, position);
                continue;
            }
            findings.add(new PaymentFinding(PaymentFinding.Severity.WARNING, PaymentFinding.Kind.POSSIBLE_DUPLICATE,
                    line.getId(),
                    "Payment " + position + " (" + beneficiary.getName() + ") repeats payment " + earlier
                            + ": same beneficiary, amount and remittance information. Remove it unless both"
                            + " payments are intended."));
        }
        // An identical pair is also counted here, so it produces both the warning above and this
        // informational note.
        for (Map.Entry<String, Integer> entry : perBeneficiary.entrySet()) {
            if (entry.getValue() > 1) {
                // This beneficiary was found during the loop above, which is why its name can be
                // read without a null check.
                Beneficiary beneficiary = workspace.findBeneficiary(entry.getKey());
                info.add(new PaymentFinding(PaymentFinding.Severity.INFO, PaymentFinding.Kind.POSSIBLE_DUPLICATE,
                        firstLineOfBeneficiary.get(entry.getKey()),
                        beneficiary.getName() + " is paid " + entry.getValue() + " times in this batch."
                                + " Check that each payment is intended."));
            }
        }
    }

    /**
     * Payments this draft re-pays that an export for the same debtor and execution
     * date already contains. This is advice only: both files may be intended.
     */
    private static boolean historyDuplicates(PaymentsWorkspace workspace, PaymentBatch batch,
                                             List<PaymentFinding> findings) {
        // Only the first line for each beneficiary is kept, and it is the line the history
        // warnings are attached to.
        Map<String, PaymentLine> linesByBeneficiary = new LinkedHashMap<>();
        for (PaymentLine line : batch.getLines()) {
            if (line.getBeneficiaryId() != null) {
                linesByBeneficiary.putIfAbsent(line.getBeneficiaryId(), line);
            }
        }
        boolean any = false;
        for (PaymentExportRecord export : workspace.exports()) {
            // Exports without a debtor, for another debtor profile or for another execution date
            // are skipped, and a batch without an execution date matches nothing. The batch's
            // debtor profile id is dereferenced here, so it is expected to be set.
            if (export.getDebtor() == null || !batch.getDebtorProfileId().equals(export.getDebtor().getProfileId())
                    || batch.getExecutionDate() == null
                    || !batch.getExecutionDate().equals(export.getExecutionDate())) {
                continue;
            }
            // The summary counts this batch's payments, so a beneficiary the export paid several
            // times counts once.
            Set<String> repeatedBeneficiaries = new HashSet<>();
            // One warning is added for each exported payment to a beneficiary of this batch, so a
            // beneficiary paid twice in the export gets two warnings but is counted once in the
            // summary.
            for (ExportedPayment payment : export.getLines()) {
                PaymentLine line = linesByBeneficiary.get(payment.getBeneficiaryId());
                if (line == null) {
                    continue;
                }
                repeatedBeneficiaries.add(payment.getBeneficiaryId());
                Beneficiary beneficiary = workspace.findBeneficiary(payment.getBeneficiaryId());
                // If the beneficiary is no longer saved, the name recorded in the export is used
                // instead.
                String name = beneficiary != null ? beneficiary.getName() : payment.getBeneficiaryName();
                findings.add(new PaymentFinding(PaymentFinding.Severity.WARNING,
                        PaymentFinding.Kind.POSSIBLE_DUPLICATE, line.getId(),
                        name + " was already paid " + euros(payment.getAmount()) + " in "
                                + describe(export) + " for the same execution date."
                                + " Generating another file could pay this beneficiary twice."));
            }
            int repeated = repeatedBeneficiaries.size();
            if (repeated > 0) {
                // The summary is inserted at index 0 so that it precedes all warnings collected so
                // far. With several matching exports, each later summary goes in front of the
                // earlier ones.
                findings.add(0, new PaymentFinding(PaymentFinding.Severity.WARNING,
                        PaymentFinding.Kind.POSSIBLE_DUPLICATE, null,
                        payments(repeated) + (repeated == 1 ? " of this batch was" : " of this batch were")
                                + " already in " + describe(export) + " for the same execution date "
                                + batch.getExecutionDate() + ". Check with your bank whether that file was"
                                + " uploaded before generating another one."));
            }
            // The flag reports whether any export repeated at least one beneficiary of this batch.
            any = any || repeated > 0;
        }
        return any;
    }

    // ------------------------------------------------------------ comparison

    /**
     * The export this batch was repeated from, or {@code null} when the source
     * batch is gone, was never exported or pays from another debtor.
     */
    static PaymentExportRecord sourceExport(PaymentsWorkspace workspace, PaymentBatch batch) {
        // A batch that was not repeated from another batch has nothing to compare with.
        if (batch.getSourceBatchId() == null) {
            return null;
        }
        PaymentBatch source = workspace.findBatch(batch.getSourceBatchId());
        // A source batch that is missing, was never exported or belongs to another debtor profile
        // gives no comparison.
        if (source == null || source.getExportId() == null
                || !batch.getDebtorProfileId().equals(source.getDebtorProfileId())) {
            return null;
        }
        return workspace.findExport(source.getExportId());
    }

    /**
     * Pairs each line of the batch with a payment of the previous export to the same beneficiary
     * and classifies it as added, unchanged or changed. Previous payments left unpaired are listed
     * as not included. Amount warnings are appended to the given list as a side effect.
     */
    private static PaymentComparison compare(PaymentsWorkspace workspace, PaymentBatch batch,
                                             PaymentExportRecord previous, List<PaymentFinding> warnings) {
        // A beneficiary can be paid twice in one file, so the previous payments
        // are consumed in order of occurrence.
        Map<String, Deque<ExportedPayment>> previousByBeneficiary = new LinkedHashMap<>();
        // Payments without a beneficiary id are grouped under a null key, which LinkedHashMap
        // allows.
        for (ExportedPayment payment : previous.getLines()) {
            previousByBeneficiary.computeIfAbsent(payment.getBeneficiaryId(), id -> new ArrayDeque<>())
                    .add(payment);
        }

        String previousName = quoted(previous.getBatchName());
        List<PaymentComparison.Line> lines = new ArrayList<>();
        for (PaymentLine line : batch.getLines()) {
            Beneficiary beneficiary = workspace.findBeneficiary(line.getBeneficiaryId());
            Deque<ExportedPayment> remaining = previousByBeneficiary.get(line.getBeneficiaryId());
            // poll takes the earliest remaining payment. If the previous file paid B 100 and then
            // 200 and the batch pays B 200 once, the line is matched with the 100, shown as
            // changed by +100.00 EUR, and the 200 is later listed as not included.
            ExportedPayment prior = remaining == null ? null : remaining.poll();
            String name = beneficiary != null ? beneficiary.getName()
                    : prior != null ? prior.getBeneficiaryName() : "Unknown beneficiary";

            if (prior == null) {
                lines.add(new PaymentComparison.Line(PaymentComparison.Change.ADDED, line.getId(),
                        line.getBeneficiaryId(), name, null, line.getAmount(),
                        "Added; not in " + previousName + "."));
                continue;
            }

            List<String> reasons = new ArrayList<>();
            // If either amount is not a number the difference is null, so no amount change is
            // reported.
            BigDecimal delta = difference(prior.getAmount(), line.getAmount());
            if (delta != null && delta.signum() != 0) {
                reasons.add("amount " + euros(prior.getAmount()) + " \u2192 " + euros(line.getAmount())
                        + " (" + signedEuros(delta) + ")");
                amountWarning(line, name, prior.getAmount(), delta, previousName, warnings);
            }
            // Remittance is compared trimmed but case-sensitive, unlike the duplicate key, which
            // ignores case.
            if (!trimmed(prior.getRemittance()).equals(trimmed(line.getRemittance()))) {
                reasons.add("remittance information changed");
            }
            if (reasons.isEmpty()) {
                lines.add(new PaymentComparison.Line(PaymentComparison.Change.UNCHANGED, line.getId(),
                        line.getBeneficiaryId(), name, prior.getAmount(), line.getAmount(),
                        "Same as in " + previousName + "."));
            } else {
                // Reasons are joined with commas and capitalized, as in "Amount 100.00 EUR →
                // 150.00 EUR (+50.00 EUR), remittance information changed."
                lines.add(new PaymentComparison.Line(PaymentComparison.Change.CHANGED, line.getId(),
                        line.getBeneficiaryId(), name, prior.getAmount(), line.getAmount(),
                        capitalize(join(reasons)) + "."));
            }
        }

        // Beneficiaries paid last time who are left out this time.
        for (Deque<ExportedPayment> remaining : previousByBeneficiary.values()) {
            // Whatever the loop above left in the queues was paid last time but has no matching
            // line now.
            for (ExportedPayment prior : remaining) {
                Beneficiary beneficiary = prior.getBeneficiaryId() == null
                        ? null : workspace.findBeneficiary(prior.getBeneficiaryId());
                lines.add(new PaymentComparison.Line(PaymentComparison.Change.NOT_INCLUDED, null,
                        prior.getBeneficiaryId(), beneficiary != null ? beneficiary.getName() : prior.getBeneficiaryName(),
                        prior.getAmount(), null,
                        beneficiary == null ? "Not in this batch. The beneficiary is no longer saved."
                                : "Not in this batch. The beneficiary is kept."));
            }
        }

        // The previous count is the number of export lines, and the previous total prefers the
        // total the export recorded.
        return new PaymentComparison(previous.getBatchName(), previous.getExecutionDate(),
                previous.getLines().size(), sum(previous), batch.getLines().size(), total(batch), lines);
    }

    private static void amountWarning(PaymentLine line, String name, String previousAmount, BigDecimal delta,
                                      String previousName, List<PaymentFinding> warnings) {
        // This is only reached when difference() parsed both amounts, so the previous amount is
        // numeric.
        BigDecimal previous = new BigDecimal(previousAmount);
        BigDecimal change = delta.abs();
        // The change is measured against the previous amount. For example, 150 to 260 gives
        // +110.00 EUR and 73 %, which meets both limits.
        if (change.compareTo(LINE_CHANGE_MIN) >= 0
                && change.compareTo(previous.multiply(LINE_CHANGE_RATIO)) >= 0) {
            warnings.add(new PaymentFinding(PaymentFinding.Severity.WARNING, PaymentFinding.Kind.AMOUNT_CHANGE,
                    line.getId(),
                    name + ": the amount changes from " + euros(previousAmount) + " to " + euros(line.getAmount())
                            + " (" + signedEuros(delta) + ", " + percent(delta, previous) + ") compared with "
                            + previousName + ". Check that this amount is intended."));
        }
    }

    private static void batchWarnings(PaymentComparison comparison, PaymentExportRecord previous,
                                      List<PaymentFinding> warnings) {
        String previousName = quoted(previous.getBatchName());
        // A batch compared with an empty export never gets a count warning, because previousCount
        // must be above zero.
        int previousCount = comparison.getPreviousCount();
        int countDifference = Math.abs(comparison.getCurrentCount() - previousCount);
        // The count is tested against its minimum and against the ratio, and both must hold.
        if (previousCount > 0 && countDifference >= BATCH_COUNT_MIN
                && BigDecimal.valueOf(countDifference).compareTo(
                BigDecimal.valueOf(previousCount).multiply(BATCH_COUNT_RATIO)) >= 0) {
            warnings.add(new PaymentFinding(PaymentFinding.Severity.WARNING, PaymentFinding.Kind.BATCH_CHANGE, null,
                    "This batch has " + payments(comparison.getCurrentCount()) + "; " + previousName
                            + " had " + payments(previousCount) + ". Check that no beneficiary was added or"
                            + " left out by mistake."));
        }
        BigDecimal previousTotal = comparison.getPreviousTotal();
        BigDecimal difference = comparison.getTotalDifference();
        // The positive-total check also keeps percent() from dividing by zero. For example, 1000
        // to 1600 differs by 600, which is at least 500 and at least 200, so the message shows
        // +600.00 EUR and +60%.
        if (previousTotal.signum() > 0 && difference.abs().compareTo(BATCH_TOTAL_MIN) >= 0
                && difference.abs().compareTo(previousTotal.multiply(BATCH_TOTAL_RATIO)) >= 0) {
            warnings.add(new PaymentFinding(PaymentFinding.Severity.WARNING, PaymentFinding.Kind.BATCH_CHANGE, null,
                    "The total changes from " + euros(previousTotal) + " to " + euros(comparison.getCurrentTotal())
                            + " (" + signedEuros(difference) + ", " + percent(difference, previousTotal)
                            + ") compared with " + previousName + ". Check the amounts before generating."));
        }
    }

    // -------------------------------------------------------------- helpers

    private static List<PaymentReview.Line> reviewLines(PaymentsWorkspace workspace, PaymentBatch batch) {
        // Lines without a saved beneficiary still appear, with the name "Unknown beneficiary", an
        // empty IBAN and no BIC.
        List<PaymentReview.Line> lines = new ArrayList<>();
        for (PaymentLine line : batch.getLines()) {
            Beneficiary beneficiary = line.getBeneficiaryId() == null
                    ? null : workspace.findBeneficiary(line.getBeneficiaryId());
            lines.add(new PaymentReview.Line(line.getId(), line.getBeneficiaryId(),
                    beneficiary == null ? "Unknown beneficiary" : beneficiary.getName(),
                    beneficiary == null ? "" : beneficiary.getIban(),
                    beneficiary == null ? null : beneficiary.getBic(),
                    line.getAmount(), line.getRemittance()));
        }
        return lines;
    }

    /** The number of payments whose saved beneficiary has no BIC. */
    private static int paymentsWithoutBic(PaymentsWorkspace workspace, PaymentBatch batch) {
        // Lines without a saved beneficiary are not counted, and a BIC made only of whitespace
        // counts as missing.
        int count = 0;
        for (PaymentLine line : batch.getLines()) {
            Beneficiary beneficiary = line.getBeneficiaryId() == null
                    ? null : workspace.findBeneficiary(line.getBeneficiaryId());
            if (beneficiary != null && normalized(beneficiary.getBic()).isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /** The line a bank-detail warning is attached to: the first line paying that beneficiary. */
    private static String firstLineOf(PaymentBatch batch, String beneficiaryId) {
        // The beneficiary id must be non-null. Null is returned when no line pays that
        // beneficiary.
        for (PaymentLine line : batch.getLines()) {
            if (beneficiaryId.equals(line.getBeneficiaryId())) {
                return line.getId();
            }
        }
        return null;
    }

    /**
     * Null, empty and whitespace-only values are all equal here, because each normalizes to "".
     */
    static boolean sameAccount(String a, String b) {
        return normalized(a).equals(normalized(b));
    }

    /** Uppercased with all whitespace removed; empty when there is nothing to compare. */
    static String normalized(String value) {
        // The regex removes every run of whitespace, including inner spaces, so "de12 3456"
        // becomes "DE123456".
        return value == null ? "" : value.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }

    private static String groupedIban(String iban) {
        String value = normalized(iban);
        StringBuilder grouped = new StringBuilder();
        // Splits the value into groups of four separated by single spaces, with a shorter last
        // group: "ABCDEFGHIJ" becomes "ABCD EFGH IJ".
        for (int i = 0; i < value.length(); i += 4) {
            grouped.append(grouped.length() == 0 ? "" : " ").append(value, i, Math.min(value.length(), i + 4));
        }
        return grouped.toString();
    }

    private static String bic(String bic) {
        String value = normalized(bic);
        return value.isEmpty() ? "(none)" : value;
    }

    private static String date(long epochMillis) {
        // The date uses the system default time zone, so an export made near midnight can show a
        // different day on another machine.
        return Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    private static PaymentFinding guidance(String message) {
        return new PaymentFinding(PaymentFinding.Severity.INFO, PaymentFinding.Kind.GUIDANCE, null, message);
    }

    /** The batch total; amounts that are not numbers are skipped. */
    private static BigDecimal total(PaymentBatch batch) {
        // The total starts at scale 2. Adding an amount with more decimals raises the scale, which
        // euros() then keeps.
        BigDecimal total = BigDecimal.ZERO.setScale(2);
        for (PaymentLine line : batch.getLines()) {
            BigDecimal amount = amount(line.getAmount());
            if (amount != null) {
                total = total.add(amount);
            }
        }
        return total;
    }

    /** The export total, preferring the total the export itself recorded. */
    private static BigDecimal sum(PaymentExportRecord export) {
        // A numeric recorded total is used as is, even if it differs from the sum of the export
        // lines; the lines are summed only when no usable total was recorded.
        BigDecimal recorded = amount(export.getTotalAmount());
        if (recorded != null) {
            return recorded;
        }
        BigDecimal total = BigDecimal.ZERO.setScale(2);
        for (ExportedPayment payment : export.getLines()) {
            BigDecimal amount = amount(payment.getAmount());
            if (amount != null) {
                total = total.add(amount);
            }
        }
        return total;
    }

    private static String amountKey(String canonical) {
        // Amounts are compared numerically, so "100.00" and "100" give the same key.
        BigDecimal amount = amount(canonical);
        // Any numeric spelling gives the same key, so "100.00", "100" and "1E+2" all become "100".
        // Text that is not a number is used as it stands, and null becomes "null".
        return amount == null ? String.valueOf(canonical) : amount.stripTrailingZeros().toPlainString();
    }

    /** {@code current - previous}, or {@code null} when either side is not a number. */
    private static BigDecimal difference(String previous, String current) {
        BigDecimal before = amount(previous);
        BigDecimal after = amount(current);
        return before == null || after == null ? null : after.subtract(before);
    }

    private static BigDecimal amount(String value) {
        if (value == null) {
            return null;
        }
        try {
            // The value is trimmed first, so " 12.50 " parses, while anything BigDecimal rejects
            // yields null.
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A canonical amount formatted for a human: {@code 1234.56} becomes {@code 1234.56 EUR}. */
    static String euros(String canonicalAmount) {
        BigDecimal amount = amount(canonicalAmount);
        // Text that is not a number is shown unchanged, without the currency suffix.
        return amount == null ? String.valueOf(canonicalAmount) : euros(amount);
    }

    static String euros(BigDecimal amount) {
        // Scales up to 2 are padded, so "5" shows as 5.00 EUR and 5.5 as 5.50 EUR, while 5.125
        // stays 5.125 EUR.
        return (amount.scale() <= 2 ? amount.setScale(2) : amount).toPlainString() + " EUR";
    }

    static String signedEuros(BigDecimal delta) {
        // Only positive values get "+"; negative values already carry "-", and zero gets no sign.
        return (delta.signum() > 0 ? "+" : "") + euros(delta);
    }

    private static String percent(BigDecimal change, BigDecimal base) {
        // The result is rounded to a whole percent, half up, and base must be non-zero. A change
        // of 110 on 150 gives 11000 / 150 = 73.33, shown as "+73%".
        BigDecimal percent = change.multiply(new BigDecimal(100)).divide(base, 0, RoundingMode.HALF_UP);
        return (percent.signum() > 0 ? "+" : "") + percent.toPlainString() + "%";
    }

    private static String payments(int count) {
        // Adds the singular or plural noun, as in "1 payment" and "3 payments".
        return count + (count == 1 ? " payment" : " payments");
    }

    private static String describe(PaymentExportRecord export) {
        // Combines the quoted batch name with the local creation date, which is how the duplicate
        // warnings name an export.
        return quoted(export.getBatchName()) + " (generated " + date(export.getCreatedAt()) + ")";
    }

    private static String quoted(String name) {
        // Wraps the name in typographic double quotes.
        return "\u201c" + name + "\u201d";
    }

    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    private static String capitalize(String text) {
        // Only the first character is uppercased, which is enough for the lowercase reason texts
        // joined in compare.
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    private static String join(List<String> parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            // A comma and space go between parts only, so one part is returned unchanged and an
            // empty list gives "".
            text.append(text.length() == 0 ? "" : ", ").append(part);
        }
        return text.toString();
    }
}
