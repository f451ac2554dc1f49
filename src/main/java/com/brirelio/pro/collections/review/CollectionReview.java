/*
 * Holds a fixed snapshot of one collection run for the operator to review: the batch identity and
 * its updatedAt stamp, creditor details, collection date, scheme and version, the total, the
 * payment lines, the comparison and the findings. The constructor copies the line and finding
 * lists into unmodifiable lists, and the query methods only read that state. The payment count
 * comes from the lines, and findings can be filtered by severity or scanned for possible
 * duplicates.
 */
package com.brirelio.pro.collections.review;

import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.model.dd.DirectDebitVersion;
import com.brirelio.model.dd.SequenceType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable review model for one collection run.
 */
public final class CollectionReview {

    /**
     * One payment instruction of the review.
     */
    public static final class Line {
        private final String lineId;
        private final String mandateId;
        private final String customerName;
        private final String mandateReference;
        private final String debtorIban;
        /**
         * The amount is held as a string exactly as supplied, and nothing here parses or checks
         * it.
         */
        private final String amount;
        private final SequenceType sequenceType;
        private final String remittance;

        Line(String lineId, String mandateId, String customerName, String mandateReference,
             String debtorIban, String amount, SequenceType sequenceType, String remittance) {
            this.lineId = lineId;
            this.mandateId = mandateId;
            this.customerName = customerName;
            this.mandateReference = mandateReference;
            this.debtorIban = debtorIban;
            this.amount = amount;
            this.sequenceType = sequenceType;
            this.remittance = remittance;
        }

        public String getLineId() {
            return lineId;
        }

        public String getMandateId() {
            return mandateId;
        }

        public String getCustomerName() {
            return customerName;
        }

        public String getMandateReference() {
            return mandateReference;
        }

        public String getDebtorIban() {
            return debtorIban;
        }

        public String getAmount() {
            return amount;
        }

        public SequenceType getSequenceType() {
            return sequenceType;
        }

        public String getRemittance() {
            return remittance;
        }
    }

    private final String batchId;
    private final String batchName;
    /**
     * A copy of the batch's updatedAt value at build time. The review never refreshes it, so it
     * describes the batch only as it was then.
     */
    private final long batchUpdatedAt;
    private final String creditorProfileName;
    private final String creditorName;
    private final String creditorId;
    private final String creditorIban;
    private final String collectionDate;
    private final DirectDebitScheme scheme;
    private final DirectDebitVersion version;
    /**
     * The total is supplied by the builder and is not summed from the lines here. It agrees with
     * the line amounts only if the builder makes it so.
     */
    private final BigDecimal total;
    private final List<Line> lines;
    /**
     * Stored as given, because this class neither builds nor checks the comparison.
     */
    private final CollectionComparison comparison;
    private final List<ReviewFinding> findings;

    CollectionReview(String batchId, String batchName, long batchUpdatedAt,
                     String creditorProfileName, String creditorName, String creditorId, String creditorIban,
                     String collectionDate, DirectDebitScheme scheme, DirectDebitVersion version,
                     BigDecimal total, List<Line> lines, CollectionComparison comparison,
                     List<ReviewFinding> findings) {
        this.batchId = batchId;
        this.batchName = batchName;
        this.batchUpdatedAt = batchUpdatedAt;
        this.creditorProfileName = creditorProfileName;
        this.creditorName = creditorName;
        this.creditorId = creditorId;
        this.creditorIban = creditorIban;
        this.collectionDate = collectionDate;
        this.scheme = scheme;
        this.version = version;
        this.total = total;
        // Both lists are copied before wrapping, so the caller's lists can change later without
        // affecting the review.
        this.lines = Collections.unmodifiableList(new ArrayList<Line>(lines));
        this.comparison = comparison;
        this.findings = Collections.unmodifiableList(new ArrayList<ReviewFinding>(findings));
    }

    public String getBatchId() {
        return batchId;
    }

    public String getBatchName() {
        return batchName;
    }

    /**
     * The updatedAt stamp of the batch this review was built from.
     */
    public long getBatchUpdatedAt() {
        return batchUpdatedAt;
    }

    public String getCreditorProfileName() {
        return creditorProfileName;
    }

    public String getCreditorName() {
        return creditorName;
    }

    public String getCreditorId() {
        return creditorId;
    }

    public String getCreditorIban() {
        return creditorIban;
    }

    public String getCollectionDate() {
        return collectionDate;
    }

    public DirectDebitScheme getScheme() {
        return scheme;
    }

    public DirectDebitVersion getVersion() {
        return version;
    }

    /**
     * Derived from the lines rather than stored, so it always matches the size of getLines().
     */
    public int getPaymentCount() {
        return lines.size();
    }

    public BigDecimal getTotal() {
        return total;
    }

    public List<Line> getLines() {
        return lines;
    }

    public CollectionComparison getComparison() {
        return comparison;
    }

    public List<ReviewFinding> getFindings() {
        return findings;
    }

    public List<ReviewFinding> findings(ReviewFinding.Severity severity) {
        // Returns a new mutable list in the original finding order, and a severity with no
        // findings gives an empty list.
        List<ReviewFinding> selected = new ArrayList<ReviewFinding>();
        for (ReviewFinding finding : findings) {
            if (finding.getSeverity() == severity) {
                selected.add(finding);
            }
        }
        return selected;
    }

    public boolean hasErrors() {
        // True as soon as there is at least one ERROR finding, and findings of any other severity
        // do not count.
        return !findings(ReviewFinding.Severity.ERROR).isEmpty();
    }

    public boolean requiresDuplicateAcknowledgement() {
        // Looks at the kind, not the severity, so a possible-duplicate finding requires
        // acknowledgement whatever its severity and apart from hasErrors. The scan stops at the
        // first match.
        for (ReviewFinding finding : findings) {
            if (finding.getKind() == ReviewFinding.Kind.POSSIBLE_DUPLICATE) {
                return true;
            }
        }
        return false;
    }
}
