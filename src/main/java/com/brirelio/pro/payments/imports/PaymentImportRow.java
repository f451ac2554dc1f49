package com.brirelio.pro.payments.imports;

import com.brirelio.pro.collections.imports.FieldChange;
import com.brirelio.pro.payments.PaymentIssue;
import com.brirelio.pro.payments.model.Beneficiary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One planned row of a payment-order CSV import.
 */
public final class PaymentImportRow {

    private final int rowNumber;
    /**
     * kind stays null until the planner sets it; isBlocked() would throw a NullPointerException on
     * a row that was never resolved.
     */
    private ImportKind kind;

    final List<PaymentIssue> issues = new ArrayList<>();
    final List<String> notes = new ArrayList<>();
    final List<FieldChange> changes = new ArrayList<>();
    String beneficiaryName;
    String reference;
    String iban;
    String amount;
    String remittance;
    String beneficiaryId;
    String lineId;
    Beneficiary newBeneficiary;
    String newBeneficiaryKey;

    PaymentImportRow(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    /** The row number in the file. */
    public int getRowNumber() {
        return rowNumber;
    }

    /** The row's final outcome. */
    public ImportKind getKind() {
        return kind;
    }

    void setKind(ImportKind kind) {
        this.kind = kind;
    }

    /** Whether the row's outcome is a blocked one. */
    public boolean isBlocked() {
        return kind.isBlocked();
    }

    /** The beneficiary name (the saved or candidate name once resolved), or {@code null}. */
    public String getBeneficiaryName() {
        return beneficiaryName;
    }

    /** The beneficiary reference cell, or {@code null}. */
    public String getReference() {
        return reference;
    }

    /** The IBAN cell, or {@code null}. */
    public String getIban() {
        return iban;
    }

    /** The amount in canonical form, or the raw text when invalid. */
    public String getAmount() {
        return amount;
    }

    /** The remittance text, or {@code null}. */
    public String getRemittance() {
        return remittance;
    }

    /** Whether the row carries a new beneficiary candidate and is not blocked. */
    public boolean isNewBeneficiary() {
        // The candidate stays set on a row that is later blocked as a duplicate, so the blocked
        // check keeps such rows out of the creation counts.
        return newBeneficiary != null && !isBlocked();
    }

    /** The row's blocking issues. */
    public List<PaymentIssue> getIssues() {
        return Collections.unmodifiableList(issues);
    }

    /** Non-blocking notes (name differences, other payments to the same beneficiary…). */
    public List<String> getNotes() {
        return Collections.unmodifiableList(notes);
    }

    /** Field changes for an {@link ImportKind#UPDATE} row. */
    public List<FieldChange> getChanges() {
        return Collections.unmodifiableList(changes);
    }

    /**
     * Identity of the row's outcome: re-planning the plan's own file against the
     * unchanged workspace must reproduce these exact signatures.
     *
     * @return the signature
     */
    String outcomeSignature() {
        // The signature includes the row number, the outcome, the target ids, the new key, the
        // amount, the changes and the messages, so any change in wording or resolution makes
        // sameOutcomeAs fail.
        StringBuilder text = new StringBuilder().append(rowNumber).append('|').append(kind)
                .append('|').append(beneficiaryId).append('|').append(lineId)
                .append('|').append(newBeneficiaryKey).append('|').append(amount);
        for (FieldChange change : changes) {
            text.append('|').append(change);
        }
        for (PaymentIssue issue : issues) {
            text.append('|').append(issue.getMessage());
        }
        return text.toString();
    }
}
