/*
 * Gathers one batch's export review into a single value: payer details, chosen PAIN version, the
 * lines to export, the comparison with the previous export, bank detail changes and findings. The
 * query methods derive the export gates from these lists: hasErrors looks for any ERROR finding,
 * requiresDuplicateAcknowledgement for a POSSIBLE_DUPLICATE at WARNING, and
 * requiresBankDetailConfirmation for any bank detail change, whose keys bankDetailConfirmationKeys
 * gathers. All three lists are copied at construction, and each query rescans on every call.
 */
package com.brirelio.pro.payments.review;

import com.brirelio.model.PainVersion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Everything the reviewer needs, gathered in one immutable value: the payer and
 * chosen format, the payments about to be exported, the comparison with the
 * previous export, the changed bank details and the findings.
 */
public final class PaymentReview {

    private final String batchId;
    private final String batchName;
    private final long batchUpdatedAt;
    private final String companyProfileName;
    private final String debtorName;
    private final String debtorIban;
    private final String executionDate;
    private final PainVersion version;
    /**
     * The total is passed in, not summed from the lines here.
     */
    private final BigDecimal total;
    private final List<Line> lines;
    private final PaymentComparison comparison;
    private final List<BankDetailChange> bankDetailChanges;
    /**
     * Findings keep the order they were given in, which findings(severity) preserves.
     */
    private final List<PaymentFinding> findings;

    PaymentReview(String batchId,
                  String batchName,
                  long batchUpdatedAt,
                  String companyProfileName,
                  String debtorName,
                  String debtorIban,
                  String executionDate,
                  PainVersion version,
                  BigDecimal total,
                  List<Line> lines,
                  PaymentComparison comparison,
                  List<BankDetailChange> bankDetailChanges,
                  List<PaymentFinding> findings) {
        this.batchId = batchId;
        this.batchName = batchName;
        this.batchUpdatedAt = batchUpdatedAt;
        this.companyProfileName = companyProfileName;
        this.debtorName = debtorName;
        this.debtorIban = debtorIban;
        this.executionDate = executionDate;
        this.version = version;
        this.total = total;
        // The copies are wrapped unmodifiable, so getters can hand out the lists directly and
        // callers cannot alter them; a null list argument throws NullPointerException.
        this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
        this.comparison = comparison;
        this.bankDetailChanges = Collections.unmodifiableList(new ArrayList<>(bankDetailChanges));
        this.findings = Collections.unmodifiableList(new ArrayList<>(findings));
    }

    public String getBatchId() {
        return batchId;
    }

    public String getBatchName() {
        return batchName;
    }

    public long getBatchUpdatedAt() {
        return batchUpdatedAt;
    }

    public String getCompanyProfileName() {
        return companyProfileName;
    }

    public String getDebtorName() {
        return debtorName;
    }

    public String getDebtorIban() {
        return debtorIban;
    }

    public String getExecutionDate() {
        return executionDate;
    }

    public PainVersion getVersion() {
        return version;
    }

    /**
     * Counts the lines held here; it is not tied to the comparison's currentCount.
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

    public PaymentComparison getComparison() {
        return comparison;
    }

    public List<BankDetailChange> getBankDetailChanges() {
        return bankDetailChanges;
    }

    public List<PaymentFinding> getFindings() {
        return findings;
    }

    public List<PaymentFinding> findings(PaymentFinding.Severity severity) {
        // Returns a new list in the original finding order; a severity with no findings gives an
        // empty list.
        List<PaymentFinding> selected = new ArrayList<>();
        for (PaymentFinding finding : findings) {
            if (finding.getSeverity() == severity) {
                selected.add(finding);
            }
        }
        return selected;
    }

    public boolean hasErrors() {
        // Any single ERROR finding, of any kind, makes this true.
        return !findings(PaymentFinding.Severity.ERROR).isEmpty();
    }

    /** True when a possible duplicate is reported as a warning rather than an error. */
    public boolean requiresDuplicateAcknowledgement() {
        // A duplicate reported as ERROR is not counted here but makes hasErrors true instead, and
        // one at INFO asks for nothing; the scan stops at the first match.
        for (PaymentFinding finding : findings) {
            if (finding.getKind() == PaymentFinding.Kind.POSSIBLE_DUPLICATE
                    && finding.getSeverity() == PaymentFinding.Severity.WARNING) {
                return true;
            }
        }
        return false;
    }

    public boolean requiresBankDetailConfirmation() {
        // Any entry counts, whether isIbanChanged, isBicChanged or neither reports a change.
        return !bankDetailChanges.isEmpty();
    }

    public Set<String> bankDetailConfirmationKeys() {
        // A HashSet collapses changes that share a key, so the set can be smaller than the change
        // list and has no order; each call builds a new set.
        Set<String> keys = new HashSet<>();
        for (BankDetailChange change : bankDetailChanges) {
            keys.add(change.getConfirmationKey());
        }
        return keys;
    }

    /** One payment line about to be exported. */
    public static final class Line {

        private final String lineId;
        private final String beneficiaryId;
        private final String beneficiaryName;
        private final String iban;
        private final String bic;
        /**
         * The amount stays the string given at construction, with no parsing here.
         */
        private final String amount;
        private final String remittance;

        Line(String lineId,
             String beneficiaryId,
             String beneficiaryName,
             String iban,
             String bic,
             String amount,
             String remittance) {
            this.lineId = lineId;
            this.beneficiaryId = beneficiaryId;
            this.beneficiaryName = beneficiaryName;
            this.iban = iban;
            this.bic = bic;
            this.amount = amount;
            this.remittance = remittance;
        }

        public String getLineId() {
            return lineId;
        }

        public String getBeneficiaryId() {
            return beneficiaryId;
        }

        public String getBeneficiaryName() {
            return beneficiaryName;
        }

        public String getIban() {
            return iban;
        }

        public String getBic() {
            return bic;
        }

        public String getAmount() {
            return amount;
        }

        public String getRemittance() {
            return remittance;
        }
    }
}
