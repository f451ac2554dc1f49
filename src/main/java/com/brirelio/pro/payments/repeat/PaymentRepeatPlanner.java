/*
 * Builds a repeat plan from a saved export without user interface, storage or clock. plan walks
 * the record's saved payments and hands each to planLine, which looks its beneficiary up in the
 * workspace. A missing id or a failed lookup gives a BENEFICIARY_MISSING line; otherwise the line
 * is READY, with notes for any IBAN, BIC or name that differs from the saved instruction.
 * suggestedDate picks the new execution date from the source batch and the given today.
 */
package com.brirelio.pro.payments.repeat;

import com.brirelio.model.SepaFieldNormalizer;
import com.brirelio.pro.payments.model.Beneficiary;
import com.brirelio.pro.payments.model.ExportedPayment;
import com.brirelio.pro.payments.model.PaymentBatch;
import com.brirelio.pro.payments.model.PaymentExportRecord;
import com.brirelio.pro.payments.model.PaymentsWorkspace;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Pure planning for repeating a previous export: no user interface, no
 * persistence and no clock - today's date is passed in.
 */
public final class PaymentRepeatPlanner {

    private PaymentRepeatPlanner() {
    }

    /**
     * Plans the repetition of {@code record} (the export of {@code source}) of
     * {@code workspace}, whose current state decides what has changed.
     */
    public static PaymentRepeatPlan plan(PaymentsWorkspace workspace,
                                         PaymentBatch source,
                                         PaymentExportRecord record,
                                         LocalDate today) {
        List<PaymentRepeatPlan.Line> lines = new ArrayList<>();
        // One line per saved payment, in record order; an empty record yields a plan with no
        // lines.
        for (ExportedPayment previous : record.getLines()) {
            lines.add(planLine(workspace, previous));
        }
        return new PaymentRepeatPlan(source, record, suggestedDate(source, today), lines);
    }

    /**
     * The source date advanced by one month, or today's date when that would
     * be in the past or the source date cannot be parsed.
     */
    public static LocalDate suggestedDate(PaymentBatch source, LocalDate today) {
        try {
            // LocalDate.parse expects ISO yyyy-MM-dd text, and plusMonths clamps to the end of a
            // shorter month, so a batch on the 31st may move to the 30th or to February's last
            // day; any result before today becomes today.
            LocalDate next = LocalDate.parse(source.getExecutionDate()).plusMonths(1);
            return next.isBefore(today) ? today : next;
        } catch (RuntimeException e) {
            return today;
        }
    }

    private static PaymentRepeatPlan.Line planLine(PaymentsWorkspace workspace, ExportedPayment previous) {
        List<String> notes = new ArrayList<>();
        // A null id skips the lookup and is treated exactly like an id the workspace no longer
        // returns.
        Beneficiary beneficiary = previous.getBeneficiaryId() == null
                ? null
                : workspace.findBeneficiary(previous.getBeneficiaryId());
        if (beneficiary == null) {
            notes.add("Beneficiary " + previous.getBeneficiaryName()
                    + " no longer exists, so this payment cannot be repeated automatically.");
            return new PaymentRepeatPlan.Line(previous, null,
                    PaymentRepeatPlan.Status.BENEFICIARY_MISSING, notes);
        }

        // Both sides pass through the same normalizer, so only differences that survive
        // normalization are noted; a changed IBAN or BIC still leaves the line READY.
        String oldIban = SepaFieldNormalizer.iban(previous.getIban());
        String newIban = SepaFieldNormalizer.iban(beneficiary.getIban());
        if (!same(oldIban, newIban)) {
            notes.add("IBAN changed since this export: " + display(oldIban) + " → " + display(newIban)
                    + ". The current IBAN will be used; review asks you to confirm it.");
        }
        String oldBic = SepaFieldNormalizer.bic(previous.getBic());
        String newBic = SepaFieldNormalizer.bic(beneficiary.getBic());
        if (!same(oldBic, newBic)) {
            notes.add("BIC changed since this export: " + display(oldBic) + " → " + display(newBic)
                    + ". The current BIC will be used; review asks you to confirm it.");
        }
        // Names get no normalization, only the trim inside same.
        if (!same(previous.getBeneficiaryName(), beneficiary.getName())) {
            notes.add("Name is now " + beneficiary.getName() + " (was " + previous.getBeneficiaryName() + ").");
        }
        return new PaymentRepeatPlan.Line(previous, beneficiary, PaymentRepeatPlan.Status.READY, notes);
    }

    /**
     * Null, empty and blank strings all compare equal, so a field that was absent then and is
     * blank now adds no note.
     */
    private static boolean same(String a, String b) {
        String left = a == null ? "" : a.trim();
        String right = b == null ? "" : b.trim();
        return left.equals(right);
    }

    private static String display(String value) {
        return value == null || value.isEmpty() ? "(none)" : value;
    }
}
