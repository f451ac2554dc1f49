package com.brirelio.pro.collections.imports;

import com.brirelio.pro.collections.export.CollectionIssue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One row of an amount file, with the payment it was matched to and what it
 * proposes.
 */
public final class AmountImportRow {

    private final int rowNumber;
    private Kind kind;

    /**
     * What the file says about one payment of the collection.
     */
    public enum Kind {
        /** The amount or remittance changes. */
        UPDATE("Update"),

        /** The file and the collection already agree; nothing to do. */
        UNCHANGED("Unchanged"),

        /** The payment is not included in this collection, so it is not imported. */
        NOT_IN_COLLECTION("Not in collection"),

        /** Nothing of this creditor matches the reference. */
        UNKNOWN("Unknown"),

        /** The reference does not lead to a single payment: refused rather than guessed. */
        AMBIGUOUS("Ambiguous"),

        /** Two rows for the same payment: neither is trusted. */
        DUPLICATE("Duplicate"),

        /** The row cannot be used as written. */
        INVALID("Invalid");

        private final String label;

        Kind(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Filled by the planner in this package; callers outside it get read-only views.
     */
    final List<CollectionIssue> issues = new ArrayList<CollectionIssue>();
    final List<String> notes = new ArrayList<String>();
    final List<FieldChange> changes = new ArrayList<FieldChange>();
    String identifier;
    String customerName;
    String mandateId;
    /**
     * Canonical amount, or null when the cell was empty or could not be read.
     */
    String amount;
    /**
     * Null when the file gave no remittance; the current remittance is then kept.
     */
    String remittance;

    AmountImportRow(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    /** The number of the source row in the file. */
    public int getRowNumber() {
        return rowNumber;
    }

    public Kind getKind() {
        return kind;
    }

    void setKind(Kind kind) {
        this.kind = kind;
    }

    /**
     * Only UPDATE rows can be accepted; accepting any other kind is refused by the plan.
     */
    public boolean isUpdate() {
        return kind == Kind.UPDATE;
    }

    /** The mandate or customer reference the row names, as written in the file. */
    public String getIdentifier() {
        return identifier;
    }

    /** The matched customer's name, or null when no customer was found. */
    public String getCustomerName() {
        return customerName;
    }

    /** The matched mandate, or null for a row that could not be matched. */
    public String getMandateId() {
        return mandateId;
    }

    public String getAmount() {
        return amount;
    }

    public List<CollectionIssue> getIssues() {
        return Collections.unmodifiableList(issues);
    }

    public List<String> getNotes() {
        return Collections.unmodifiableList(notes);
    }

    /** What accepting this row changes about the payment. */
    public List<FieldChange> getChanges() {
        return Collections.unmodifiableList(changes);
    }
}
