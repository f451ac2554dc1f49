/*
 * Checks a parsed Payments workspace for corrupt or incomplete records and returns one
 * plain-language message per failing record, or an empty list when every check passes. The checks
 * run in a fixed order: beneficiaries, export history records, then batches with their payment
 * lines. A single set of seen ids is shared by all of these, so an id must be unique across every
 * record kind and not just within one list. The store treats any message as a reason to reject the
 * document.
 */
package com.brirelio.pro.payments.store;

import com.brirelio.pro.payments.model.Beneficiary;
import com.brirelio.pro.payments.model.ExportedPayment;
import com.brirelio.pro.payments.model.PaymentBatch;
import com.brirelio.pro.payments.model.PaymentBatchStatus;
import com.brirelio.pro.payments.model.PaymentExportRecord;
import com.brirelio.pro.payments.model.PaymentLine;
import com.brirelio.pro.payments.model.PaymentsWorkspace;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Deterministic corruption checks for a Payments workspace document. */
final class PaymentsIntegrity {
    private PaymentsIntegrity() {
    }

    /**
     * Order matters for duplicates: the first record to use an id passes, and every later record
     * with the same id is reported. For example, a beneficiary with id "A1" followed by a payment
     * line "A1" flags the line.
     */
    static List<String> problems(PaymentsWorkspace workspace) {
        List<String> problems = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (Beneficiary beneficiary : workspace.beneficiaries()) {
            // The id is registered before the other fields are checked, so a beneficiary that
            // fails only on name or IBAN still reserves its id. A null default amount passes, but
            // a blank or non-numeric one does not.
            if (beneficiary == null || !uniqueId(beneficiary.getId(), ids)
                    || blank(beneficiary.getName()) || blank(beneficiary.getIban())
                    || !optionalAmount(beneficiary.getDefaultAmount())) {
                problems.add("A beneficiary record is incomplete.");
            }
        }
        for (PaymentExportRecord record : workspace.exports()) {
            // Beyond its own fields, the record also needs every exported payment snapshot to be
            // complete. The archive file name must be a bare name with no path parts.
            if (record == null || !uniqueId(record.getId(), ids) || blank(record.getBatchId())
                    || record.getDebtor() == null || record.getVersion() == null
                    || !isDate(record.getExecutionDate()) || blank(record.getSha256())
                    || !plainFileName(record.getArchiveFileName())
                    || blank(record.getMessageId()) || record.getDestinationState() == null
                    || !isAmount(record.getTotalAmount()) || !completeSnapshots(record)) {
                problems.add("A payment export history record is incomplete.");
            }
        }
        for (PaymentBatch batch : workspace.batches()) {
            // When the batch header fails, the continue skips the status and line checks. Its
            // lines' ids are then never added to the shared set.
            if (batch == null || !uniqueId(batch.getId(), ids) || blank(batch.getDebtorProfileId())
                    || blank(batch.getName()) || !isDate(batch.getExecutionDate())
                    || batch.getVersion() == null || batch.getStatus() == null) {
                problems.add("A payment batch record is incomplete.");
                continue;
            }
            // An exported batch must point at an export record that exists in the same workspace;
            // a batch in any other status may leave the export id empty.
            if (batch.getStatus() == PaymentBatchStatus.EXPORTED
                    && (batch.getExportId() == null
                            || workspace.findExport(batch.getExportId()) == null)) {
                problems.add("Exported payment batch \"" + batch.getName()
                        + "\" has no export history record.");
            }
            for (PaymentLine line : batch.getLines()) {
                // Because && binds tighter than ||, the beneficiary lookup is made only for DRAFT
                // batches. Lines of other batches may name a beneficiary that is no longer in the
                // workspace.
                if (line == null || !uniqueId(line.getId(), ids)
                        || blank(line.getBeneficiaryId()) || !isAmount(line.getAmount())
                        || batch.getStatus() == PaymentBatchStatus.DRAFT
                                && workspace.findBeneficiary(line.getBeneficiaryId()) == null) {
                    problems.add("A payment of batch \"" + batch.getName()
                            + "\" is incomplete or refers to an unknown beneficiary.");
                }
            }
        }
        return problems;
    }

    /**
     * One bad snapshot fails the whole export record. An empty snapshot list passes.
     */
    private static boolean completeSnapshots(PaymentExportRecord record) {
        for (ExportedPayment payment : record.getLines()) {
            if (payment == null || blank(payment.getLineId()) || blank(payment.getBeneficiaryName())
                    || blank(payment.getIban()) || !isAmount(payment.getAmount())) {
                return false;
            }
        }
        return true;
    }

    private static boolean uniqueId(String id, Set<String> seen) {
        // Blank ids fail before the set is touched. Set.add returns false when the id is already
        // present, which marks a duplicate.
        return !blank(id) && seen.add(id);
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static boolean plainFileName(String value) {
        // Rejects both separator styles, the drive-letter colon, and the names "." and "..". This
        // leaves only a name that resolves inside its directory.
        return !blank(value) && value.indexOf('/') < 0 && value.indexOf('\\') < 0
                && value.indexOf(':') < 0 && !value.equals(".") && !value.equals("..");
    }

    private static boolean isDate(String value) {
        if (blank(value)) {
            return false;
        }
        try {
            // LocalDate.parse with no formatter accepts only the ISO yyyy-MM-dd form and rejects
            // impossible days such as a thirtieth of February.
            LocalDate.parse(value);
            return true;
        } catch (DateTimeParseException ignored) {
            return false;
        }
    }

    private static boolean optionalAmount(String value) {
        // Only null counts as absent; an empty or whitespace-only string is rejected by isAmount.
        return value == null || isAmount(value);
    }

    private static boolean isAmount(String value) {
        if (blank(value)) {
            return false;
        }
        try {
            // The BigDecimal constructor accepts signs and exponents, so "12.50", "-3" and "1E3"
            // all pass. Surrounding spaces make it throw and fail the check.
            new BigDecimal(value);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }
}
