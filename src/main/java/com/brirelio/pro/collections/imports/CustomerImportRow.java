/*
 * Holds one planned row's outcome: its kind, the issues that block it, informational notes and the
 * per-field changes for an update. CustomerImportPlanner fills the package-private fields
 * directly, and callers read them through the getters, which return read-only views.
 */
package com.brirelio.pro.collections.imports;

import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.pro.collections.MandateRules;
import com.brirelio.pro.collections.export.CollectionIssue;
import com.brirelio.pro.collections.model.MandateStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One validated data row and the change it would cause.
 */
public final class CustomerImportRow {
    /**
     * NEW, UPDATE and UNCHANGED are outcomes of a row that passed every check; the other three
     * block the row, as isBlocked shows.
     */
    public enum Kind {
        NEW("New"),
        UPDATE("Update"),
        UNCHANGED("Unchanged"),
        INVALID("Invalid"),
        DUPLICATE("Duplicate"),
        AMBIGUOUS("Ambiguous");

        private final String label;

        Kind(final String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    private final int rowNumber;
    /**
     * Null until a planner pass decides it; the planner uses null as the mark of a row still open
     * for checking.
     */
    private Kind kind;
    final List<CollectionIssue> issues = new ArrayList<>();
    final List<String> notes = new ArrayList<>();
    final List<FieldChange> changes = new ArrayList<>();

    String customerName;
    String reference;
    String iban;
    /**
     * The validated values from MandateRules; the planner reads the name, external id and mandate
     * fields from here.
     */
    MandateRules.Values values;
    DirectDebitScheme scheme;
    MandateStatus status;
    String matchedMandateId;
    String customerId;
    /**
     * The customer key for a row that creates a customer: reference:<upper-cased id> or
     * row:<number>; otherwise null.
     */
    String newCustomerKey;

    CustomerImportRow(final int rowNumber) {
        this.rowNumber = rowNumber;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public Kind getKind() {
        return kind;
    }

    void setKind(final Kind kind) {
        this.kind = kind;
    }

    public boolean isBlocked() {
        return kind == Kind.INVALID || kind == Kind.DUPLICATE || kind == Kind.AMBIGUOUS;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getReference() {
        return reference;
    }

    public String getIban() {
        return iban;
    }

    /**
     * The view reflects issues added later to the same row.
     */
    public List<CollectionIssue> getIssues() {
        return Collections.unmodifiableList(issues);
    }

    public List<String> getNotes() {
        return Collections.unmodifiableList(notes);
    }

    public List<FieldChange> getChanges() {
        return Collections.unmodifiableList(changes);
    }

    /** A text summary of the row's outcome, its changes and its issues. */
    String outcomeSignature() {
        // Parts are separated by '|', null ids print as null, and each change prints through its
        // toString.
        final StringBuilder text = new StringBuilder()
                .append(rowNumber).append('|').append(kind).append('|')
                .append(matchedMandateId).append('|').append(customerId)
                .append('|').append(newCustomerKey);
        for (final FieldChange change : changes) {
            text.append('|').append(change);
        }
        for (final CollectionIssue issue : issues) {
            text.append('|').append(issue.getMessage());
        }
        return text.toString();
    }
}
