/*
 * Presents the rows of a customer import plan in a Swing table and records which update rows the
 * operator has approved. The constructor copies the plan's rows into a list. getValueAt renders
 * each column from a row, masking the IBAN and joining issues, field changes and notes into the
 * Details text. Only UPDATE rows have an editable Apply cell. setValueAt and acceptAllUpdates
 * store approvals as source row numbers in an insertion-ordered set, and acceptedUpdates hands
 * that set out as a read-only copy.
 */
package com.brirelio.pro.collections.ui;

import com.brirelio.pro.collections.export.CollectionIssue;
import com.brirelio.pro.collections.imports.CustomerImportPlan;
import com.brirelio.pro.collections.imports.CustomerImportRow;
import com.brirelio.pro.collections.imports.FieldChange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of the customer import preview. The "Apply" checkbox is editable
 * only on updates and records which of them the operator approved.
 */
final class CustomerImportPreviewModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    /**
     * Index of the checkbox column. The other columns are addressed by the bare indices 1 to 6,
     * which follow the order of COLUMNS.
     */
    static final int APPLY = 0;

    private static final String[] COLUMNS = { "Apply", "Row", "Result", "Customer",
            "Mandate reference", "Debtor IBAN", "Details" };

    private final List<CustomerImportRow> rows;
    /**
     * Approvals are keyed by each row's source row number rather than its position in rows.
     */
    private final Set<Integer> accepted = new LinkedHashSet<>();

    CustomerImportPreviewModel(CustomerImportPlan plan) {
        this.rows = new ArrayList<>(plan.getRows());
    }

    /** The rows whose update the operator approved, as source row numbers. */
    Set<Integer> acceptedUpdates() {
        // Copying before wrapping means ticks made after this call do not show through the
        // returned set.
        return Collections.unmodifiableSet(new LinkedHashSet<>(accepted));
    }

    /** Ticks or clears every update at once. */
    void acceptAllUpdates(boolean accept) {
        for (CustomerImportRow row : rows) {
            if (row.getKind() == CustomerImportRow.Kind.UPDATE) {
                if (accept) {
                    accepted.add(row.getRowNumber());
                } else {
                    accepted.remove(row.getRowNumber());
                }
            }
        }
        // A full refresh is fired because any number of Apply cells may have changed.
        fireTableDataChanged();
    }

    CustomerImportRow rowAt(int index) {
        return rows.get(index);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Apply reports Boolean so a JTable draws it as a checkbox; column 1 reports Integer so
        // the row number is handled as a number.
        return column == APPLY ? Boolean.class : column == 1 ? Integer.class : String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == APPLY && rows.get(row).getKind() == CustomerImportRow.Kind.UPDATE;
    }

    @Override
    public Object getValueAt(int index, int column) {
        CustomerImportRow row = rows.get(index);
        switch (column) {
            case APPLY:
                // Non-update rows return null, so their Apply cell holds no value at all; update
                // rows return whether their number is in accepted.
                return row.getKind() == CustomerImportRow.Kind.UPDATE
                        ? accepted.contains(row.getRowNumber()) : null;
            case 1:
                return row.getRowNumber();
            case 2:
                return row.getKind().getLabel();
            case 3:
                return nullToEmpty(row.getCustomerName());
            case 4:
                return nullToEmpty(row.getReference());
            case 5:
                // A missing IBAN is shown as an empty string and is never passed to maskIban.
                return row.getIban() == null ? "" : CollectionsFormat.maskIban(row.getIban());
            default:
                // The default branch serves column 6, Details.
                return details(row);
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        // Writes to cells that cannot be edited are dropped without an event, for example a tick
        // on a non-update row.
        if (!isCellEditable(row, column)) {
            return;
        }
        int number = rows.get(row).getRowNumber();
        // Any value other than Boolean.TRUE, null included, clears the approval.
        if (Boolean.TRUE.equals(value)) {
            accepted.add(number);
        } else {
            accepted.remove(number);
        }
        fireTableCellUpdated(row, column);
    }

    /**
     * The commentary of a row: issues first, then the field changes and notes
     * it carries.
     */
    static String details(CustomerImportRow row) {
        List<String> parts = new ArrayList<>();
        for (CollectionIssue issue : row.getIssues()) {
            parts.add(issue.getMessage());
        }
        for (FieldChange change : row.getChanges()) {
            parts.add(change.toString());
        }
        parts.addAll(row.getNotes());
        // Parts are joined with a middle dot placed only between them. For example, an issue "X"
        // and a note "Y" give "X · Y", and a row with no parts gives "".
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (text.length() > 0) {
                text.append(" \u00b7 ");
            }
            text.append(part);
        }
        return text.toString();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
