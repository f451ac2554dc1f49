/*
 * Turns a PaymentReview into the dialog's text, theme colour keys and generation gate, all through
 * static methods with no state. canGenerate and blockedReason test the same conditions: a review
 * is present, it has no errors, and the bank-detail and duplicate confirmations are given where
 * needed. blockedReason is therefore null exactly when canGenerate is true, and otherwise names
 * the first unmet condition, checking errors, then bank details, then duplicates. isCurrent tells
 * whether a review made earlier still matches the batch, the debtor profile and the workspace's
 * beneficiaries.
 */
package com.brirelio.pro.payments.ui;

import com.brirelio.pro.payments.model.Beneficiary;
import com.brirelio.pro.payments.model.PaymentBatch;
import com.brirelio.pro.payments.model.PaymentsWorkspace;
import com.brirelio.pro.payments.review.BankDetailChange;
import com.brirelio.pro.payments.review.PaymentComparison;
import com.brirelio.pro.payments.review.PaymentFinding;
import com.brirelio.pro.payments.review.PaymentReview;
import com.brirelio.pro.profile.DebtorProfile;

import java.util.Objects;

/**
 * Pure decisions behind the review dialog: each one maps a structured review result onto a
 * user-facing decision or text.
 */
final class PaymentReviewPresentation {

    /** The exact line a user must tick before a batch with duplicate risk may be generated. */
    static final String DUPLICATE_ACKNOWLEDGEMENT = "I checked that these payments have not "
            + "already been made, and I still want to generate this file.";

    /** The exact line a user must tick before changed bank details are accepted. */
    static final String BANK_DETAIL_CONFIRMATION = "I verified the new bank details with the "
            + "beneficiary through a trusted channel, and I want to pay them to the new account.";

    /**
     * Holds only static helpers and is never instantiated.
     */
    private PaymentReviewPresentation() {
    }

    /** {@code true} only when the review has no error and every required confirmation is given. */
    static boolean canGenerate(PaymentReview review, boolean duplicateAcknowledged,
                               boolean bankDetailsConfirmed) {
        // A confirmation matters only when the review requires it; with neither required, an
        // error-free review passes even with both flags false.
        return review != null && !review.hasErrors()
                && (duplicateAcknowledged || !review.requiresDuplicateAcknowledgement())
                && (bankDetailsConfirmed || !review.requiresBankDetailConfirmation());
    }

    /** Why the primary action is unavailable, or {@code null} when generation is allowed. */
    static String blockedReason(PaymentReview review, boolean duplicateAcknowledged,
                                boolean bankDetailsConfirmed) {
        // Checks run in a fixed order: no review, then errors, then bank details, then duplicates.
        // Only the first unmet one is reported.
        if (review == null) {
            return "Review the draft first.";
        }
        if (review.hasErrors()) {
            return "Correct the errors first.";
        }
        if (review.requiresBankDetailConfirmation() && !bankDetailsConfirmed) {
            return "Confirm the changed bank details first.";
        }
        if (review.requiresDuplicateAcknowledgement() && !duplicateAcknowledged) {
            return "Confirm the possible duplicate first.";
        }
        return null;
    }

    /** The one-line verdict shown above the report. */
    static String status(PaymentReview review) {
        // Info findings do not change the verdict. Two errors give "2 problems must be corrected
        // before generating XML". No errors and one warning give "Ready to generate — 1 warning to
        // check".
        int errors = review.findings(PaymentFinding.Severity.ERROR).size();
        int warnings = review.findings(PaymentFinding.Severity.WARNING).size();
        if (errors > 0) {
            return plural(errors, "problem") + " must be corrected before generating XML";
        }
        if (warnings > 0) {
            return "Ready to generate — " + plural(warnings, "warning") + " to check";
        }
        return "Ready to generate";
    }

    /** Theme colour key for the verdict: error on errors, warning on warnings, success otherwise. */
    static String statusColorKey(PaymentReview review) {
        // Errors take precedence over warnings; with neither, the success colour is used.
        if (review.hasErrors()) {
            return "App.errorColor";
        }
        return review.findings(PaymentFinding.Severity.WARNING).isEmpty()
                ? "App.successColor" : "App.warningColor";
    }

    /** Debtor line, with a masked IBAN. */
    static String companyLine(PaymentReview review) {
        // The profile name is prefixed only when it is set and differs from the debtor name.
        // Profile "Main" with debtor "Holding" gives "Main · Holding · " followed by the masked
        // IBAN.
        if (review.getDebtorName() == null) {
            return "Debtor not found";
        }
        String profile = review.getCompanyProfileName();
        return (profile == null || profile.equals(review.getDebtorName())
                ? "" : profile + " · ") + review.getDebtorName() + " · "
                + PaymentsFormat.maskIban(review.getDebtorIban());
    }

    static String batchLine(PaymentReview review) {
        return "Execution date " + PaymentsFormat.date(review.getExecutionDate())
                + " · " + PaymentsFormat.format(review.getVersion());
    }

    static String totalsLine(PaymentReview review) {
        return plural(review.getPaymentCount(), "payment") + " · "
                + PaymentsFormat.euros(review.getTotal());
    }

    static String comparisonLine(PaymentComparison comparison) {
        return "Compared with “" + comparison.getSourceName() + "” ("
                + PaymentsFormat.date(comparison.getSourceExecutionDate()) + "): "
                + plural(comparison.getPreviousCount(), "payment") + ", "
                + PaymentsFormat.euros(comparison.getPreviousTotal())
                + " → now " + plural(comparison.getCurrentCount(), "payment") + ", "
                + PaymentsFormat.euros(comparison.getCurrentTotal())
                + " (" + PaymentsFormat.signed(comparison.getTotalDifference()) + "). "
                + comparison.count(PaymentComparison.Change.ADDED) + " added, "
                + comparison.count(PaymentComparison.Change.NOT_INCLUDED) + " not included, "
                + comparison.count(PaymentComparison.Change.CHANGED) + " changed.";
    }

    /**
     * Only a count of exactly 1 uses the singular; 0 gives "0 beneficiaries".
     */
    static String bankDetailHeading(PaymentReview review) {
        int count = review.getBankDetailChanges().size();
        return count == 1
                ? "Bank details changed for 1 beneficiary since their last payment"
                : "Bank details changed for " + count + " beneficiaries since their last payment";
    }

    /** Full, unmasked before/after block of one change; the first line is the beneficiary name. */
    static String bankDetailText(BankDetailChange change) {
        // The name is always followed by a newline, which the dialog relies on to split off the
        // bold heading. An IBAN line is always written, while a BIC line appears only when the BIC
        // changed.
        StringBuilder text = new StringBuilder(change.getBeneficiaryName()).append('\n');
        if (change.isIbanChanged()) {
            text.append("IBAN: ").append(PaymentsFormat.groupedIban(change.getPreviousIban()))
                    .append(" → ").append(PaymentsFormat.groupedIban(change.getCurrentIban()))
                    .append('\n');
        } else {
            text.append("IBAN unchanged: ")
                    .append(PaymentsFormat.groupedIban(change.getCurrentIban())).append('\n');
        }
        if (change.isBicChanged()) {
            text.append("BIC: ").append(PaymentsFormat.bic(change.getPreviousBic()))
                    .append(" → ").append(PaymentsFormat.bic(change.getCurrentBic())).append('\n');
        }
        text.append("Last paid in “").append(change.getExportBatchName()).append("”, generated ")
                .append(PaymentsFormat.timestamp(change.getExportedAt()));
        return text.toString();
    }

    /**
     * The beneficiary a finding points at, for the “Payment” column; "Payment batch" for
     * batch-level findings, empty when the line is not found.
     */
    static String paymentLabel(PaymentReview review, PaymentFinding finding) {
        // A finding with no line id belongs to the whole batch. An id that matches no reviewed
        // line gives an empty label.
        PaymentReview.Line line = line(review, finding.getLineId());
        if (line == null) {
            return finding.getLineId() == null ? "Payment batch" : "";
        }
        return line.getBeneficiaryName();
    }

    /**
     * Appends "s" for any count except 1, so 1 gives "1 payment" and 0 gives "0 payments".
     */
    static String plural(int count, String noun) {
        return count + " " + noun + (count == 1 ? "" : "s");
    }

    /**
     * Whether a held review still matches the batch, its debtor profile and the name, IBAN and BIC
     * of every reviewed beneficiary.
     */
    static boolean isCurrent(PaymentReview review, PaymentBatch batch,
                             PaymentsWorkspace workspace, DebtorProfile company) {
        // The batch id must match and the update stamp must be unchanged; any other outcome marks
        // the review stale.
        if (review == null || batch == null || !review.getBatchId().equals(batch.getId())
                || review.getBatchUpdatedAt() != batch.getUpdatedAt()) {
            return false;
        }
        // With no profile, the review counts as current only if it found no debtor either.
        // Otherwise both the debtor name and the IBAN must match.
        boolean sameCompany = company == null ? review.getDebtorName() == null
                : Objects.equals(company.getDebtorName(), review.getDebtorName())
                && Objects.equals(company.getIban(), review.getDebtorIban());
        if (!sameCompany) {
            return false;
        }
        // Each reviewed beneficiary must still exist with the same name, IBAN and BIC.
        // Objects.equals treats two nulls as equal, and a review with no lines passes this loop.
        for (PaymentReview.Line reviewed : review.getLines()) {
            Beneficiary current = workspace.findBeneficiary(reviewed.getBeneficiaryId());
            if (current == null
                    || !Objects.equals(current.getName(), reviewed.getBeneficiaryName())
                    || !Objects.equals(current.getIban(), reviewed.getIban())
                    || !Objects.equals(current.getBic(), reviewed.getBic())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans the lines in order and returns the first with a matching id, or null when the id is
     * null or not found.
     */
    private static PaymentReview.Line line(PaymentReview review, String lineId) {
        if (lineId == null) {
            return null;
        }
        for (PaymentReview.Line line : review.getLines()) {
            if (lineId.equals(line.getLineId())) {
                return line;
            }
        }
        return null;
    }
}
