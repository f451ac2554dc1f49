package com.brirelio.pro.payments.imports;

import com.brirelio.pro.collections.imports.FieldChange;
import com.brirelio.pro.payments.PaymentIssue;
import com.brirelio.pro.payments.model.Beneficiary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One planned row of a beneficiary import: the action, the comparison and, when applicable, the
 * new or revised beneficiary. Produced by {@link BeneficiaryImportPlanner}, applied unchanged by
 * {@link BeneficiaryImportPlan#applyTo}.
 */
public final class BeneficiaryImportRow {
    private final int rowNumber;
    private ImportKind kind;
    final List<PaymentIssue> issues = new ArrayList<>();
    final List<String> notes = new ArrayList<>();
    final List<FieldChange> changes = new ArrayList<>();
    String name;
    String reference;
    String iban;
    Beneficiary candidate;
    String matchedId;
    boolean bankDetailsChanged;

    /**
     * The number is the source table row's number, the one the accountant accepts in applyTo.
     */
    BeneficiaryImportRow(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    public int getRowNumber() { return rowNumber; }

    public ImportKind getKind() { return kind; }

    void setKind(ImportKind kind) { this.kind = kind; }

    /**
     * Throws if the kind was never set; the planner sets one on every path.
     */
    public boolean isBlocked() { return kind.isBlocked(); }

    public String getName() { return name; }

    public String getReference() { return reference; }

    public String getIban() { return iban; }

    /** True when an update replaces the saved beneficiary's bank details. */
    public boolean isBankDetailsChanged() { return bankDetailsChanged; }

    public List<PaymentIssue> getIssues() { return Collections.unmodifiableList(issues); }

    /** Non-blocking remarks, such as a reminder to confirm changed bank details. */
    public List<String> getNotes() { return Collections.unmodifiableList(notes); }

    /** Field-by-field comparison between the saved beneficiary and the candidate. */
    public List<FieldChange> getChanges() { return Collections.unmodifiableList(changes); }

    /** Summary of the row's outcome, compared by {@link BeneficiaryImportPlan#sameOutcomeAs}. */
    String outcomeSignature() {
        StringBuilder text = new StringBuilder()
                .append(rowNumber).append('|').append(kind).append('|').append(matchedId)
                .append('|').append(bankDetailsChanged);
        for (FieldChange change : changes) {
            text.append('|').append(change);
        }
        for (PaymentIssue issue : issues) {
            text.append('|').append(issue.getMessage());
        }
        return text.toString();
    }
}
