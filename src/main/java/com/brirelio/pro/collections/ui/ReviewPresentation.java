/*
 * Turns a CollectionReview and its findings into the status text, colour key, summary lines and
 * per-finding labels shown before XML generation, and decides whether generation may go ahead. All
 * methods are static and keep no state. status and statusColorKey count findings by severity, so
 * errors always take precedence over warnings. paymentLabel and mandateOf locate the review line a
 * finding refers to through a linear search by line id.
 */
package com.brirelio.pro.collections.ui;

import com.brirelio.pro.collections.review.CollectionComparison;
import com.brirelio.pro.collections.review.CollectionReview;
import com.brirelio.pro.collections.review.ReviewFinding;

import java.math.BigDecimal;

/** Mapping from the review model to user-facing texts. */
final class ReviewPresentation {

    static final String DUPLICATE_ACKNOWLEDGEMENT =
            "I checked that these payments have not already been collected for this date,"
                    + " and I still want to generate this file.";

    private ReviewPresentation() {
    }

    /**
     * Whether generation may proceed, with or without the duplicate acknowledgement.
     */
    static boolean canGenerate(CollectionReview review,
            boolean duplicateAcknowledged) {
        // A null review or any error blocks generation. A duplicate check blocks only until it is
        // acknowledged. For example, no errors and an unacknowledged duplicate gives false, and
        // the same review with the acknowledgement gives true.
        return review != null && !review.hasErrors()
                && (duplicateAcknowledged || !review.requiresDuplicateAcknowledgement());
    }

    /** The one-line review status. */
    static String status(CollectionReview review) {
        int errors = review.findings(ReviewFinding.Severity.ERROR).size();
        int warnings = review.findings(ReviewFinding.Severity.WARNING).size();
        // Errors win over warnings. For example, 2 errors and 3 warnings give "2 problems must be
        // corrected before generating XML".
        if (errors > 0) {
            return plural(errors, "problem") + " must be corrected before generating XML";
        }
        if (warnings > 0) {
            return "Ready to generate — " + plural(warnings, "warning") + " to check";
        }
        return "Ready to generate";
    }

    /** Theme colour key for the status text. */
    static String statusColorKey(CollectionReview review) {
        // Uses hasErrors rather than counting ERROR findings as status does; the two agree only
        // while hasErrors reflects those findings.
        if (review.hasErrors()) {
            return "App.errorColor";
        }
        return review.findings(ReviewFinding.Severity.WARNING).isEmpty()
                ? "App.successColor" : "App.warningColor";
    }

    static String creditorLine(CollectionReview review) {
        // A null creditor name stands for a missing profile, and the ID and IBAN are then not
        // shown.
        if (review.getCreditorName() == null) {
            return "Creditor profile not found";
        }
        return review.getCreditorName()
                + " · Creditor ID " + review.getCreditorId()
                + " · " + CollectionsFormat.maskIban(review.getCreditorIban());
    }

    static String collectionLine(CollectionReview review) {
        return "Collection date " + CollectionsFormat.date(review.getCollectionDate())
                + " · " + review.getScheme()
                + " · " + (review.getVersion() == null ? "" : review.getVersion().getSchemaId());
    }

    static String totalsLine(CollectionReview review) {
        return plural(review.getPaymentCount(), "payment")
                + " · " + CollectionsFormat.euros(review.getTotal());
    }

    static String comparisonLine(CollectionComparison comparison) {
        return "Compared with “" + comparison.getSourceName() + "” ("
                + CollectionsFormat.date(comparison.getSourceCollectionDate()) + "): "
                + plural(comparison.getPreviousCount(), "payment") + ", "
                + CollectionsFormat.euros(comparison.getPreviousTotal())
                + " → now " + plural(comparison.getCurrentCount(), "payment") + ", "
                + CollectionsFormat.euros(comparison.getCurrentTotal())
                + " (" + signed(comparison.getTotalDifference()) + "). "
                + comparison.count(CollectionComparison.Change.ADDED) + " added, "
                + comparison.count(CollectionComparison.Change.NOT_INCLUDED) + " not included, "
                + comparison.count(CollectionComparison.Change.CHANGED) + " changed.";
    }

    /** “Customer · Reference” for a finding, or the customer name alone. */
    static String paymentLabel(CollectionReview review, ReviewFinding finding) {
        CollectionReview.Line line = line(review, finding.getLineId());
        if (line == null) {
            // A finding with no line id concerns the whole collection and is labelled
            // "Collection". An id that matches no line gets an empty label.
            return finding.getLineId() == null ? "Collection" : "";
        }
        // A null or empty mandate reference falls back to the customer name alone.
        return line.getMandateReference() == null || line.getMandateReference().isEmpty()
                ? line.getCustomerName()
                : line.getCustomerName() + " · " + line.getMandateReference();
    }

    static String mandateOf(CollectionReview review, ReviewFinding finding) {
        // Accepts a null finding and then returns null, like an unmatched line id.
        CollectionReview.Line line = line(review, finding == null ? null : finding.getLineId());
        return line == null ? null : line.getMandateId();
    }

    static String signed(BigDecimal amount) {
        if (amount == null) {
            return "";
        }
        return (amount.signum() > 0 ? "+" : "") + CollectionsFormat.euros(amount);
    }

    static String plural(int count, String noun) {
        // Same regular-plural rule as the restore texts: only a count of exactly 1 drops the "s".
        return count + " " + noun + (count == 1 ? "" : "s");
    }

    private static CollectionReview.Line line(CollectionReview review, String lineId) {
        if (lineId == null) {
            return null;
        }
        // Scans every line in order, so the first line with a matching id wins if ids repeat.
        for (CollectionReview.Line line : review.getLines()) {
            if (lineId.equals(line.getLineId())) {
                return line;
            }
        }
        return null;
    }
}
