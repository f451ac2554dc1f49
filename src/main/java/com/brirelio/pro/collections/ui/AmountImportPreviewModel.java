/*
 * Presents an amount-import plan as a six-column table and holds the user's ticks. Ticks are
 * stored as row numbers taken from each row rather than as table indices, so sorting the view does
 * not move them. Only update rows can be edited or bulk-ticked. Every tick change fires a table
 * event, which the dialog listens to in order to refresh its Apply button and totals.
 */
package com.brirelio.pro.collections.ui;

import com.brirelio.pro.collections.export.CollectionIssue;
import com.brirelio.pro.collections.imports.AmountImportPlan;
import com.brirelio.pro.collections.imports.AmountImportRow;
import com.brirelio.pro.collections.imports.FieldChange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/** The amount import's preview table: what each row means and which updates
 * the user ticks. Only update rows can be ticked. */
final class AmountImportPreviewModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    /**
     * Column indexes the dialog uses to attach renderers; the other columns are addressed by
     * literals 1, 3 and 4.
     */
    static final int APPLY = 0;
    static final int RESULT = 2;
    static final int DETAILS = 5;

    /**
     * Header order must match those indexes, the switch in getValueAt and the dialog's width
     * array.
     */
    private static final String[] COLUMNS =
            {"Apply", "Row", "Result", "Customer", "Identifier", "Details"};

    private final List<AmountImportRow> rows;
    /**
     * Row numbers of ticked updates; LinkedHashSet keeps tick order and ignores duplicates.
     */
    private final Set<Integer> accepted = new LinkedHashSet<Integer>();

    AmountImportPreviewModel(final AmountImportPlan plan) {
        this.rows = new ArrayList<AmountImportRow>(plan.getRows());
    }

    /** Numbers of the updates the user ticked (blocked rows are not here). */
    Set<Integer> acceptedUpdates() {
        // A copy, so later ticks do not change a set the caller already holds.
        return Collections.unmodifiableSet(new LinkedHashSet<Integer>(accepted));
    }

    /**
     * Rows that are not updates are never added; one full data-change event then redraws every
     * checkbox.
     */
    void acceptAllUpdates(final boolean value) {
        for (final AmountImportRow row : rows) {
            if (row.isUpdate()) {
                if (value) {
                    accepted.add(row.getRowNumber());
                } else {
                    accepted.remove(row.getRowNumber());
                }
            }
        }
        fireTableDataChanged();
    }

    AmountImportRow rowAt(final int modelRow) {
        return rows.get(modelRow);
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
    public String getColumnName(final int column) {
        return COLUMNS[column];
    }

    @Override
    public Class<?> getColumnClass(final int column) {
        // Boolean makes the Apply column render as a checkbox, and Integer lets the sorter order
        // row numbers numerically.
        return column == APPLY ? Boolean.class : (column == 1 ? Integer.class : String.class);
    }

    @Override
    public boolean isCellEditable(final int row, final int column) {
        return column == APPLY && rows.get(row).isUpdate();
    }

    @Override
    public Object getValueAt(final int row, final int column) {
        final AmountImportRow importRow = rows.get(row);
        switch (column) {
            case APPLY:
                // Rows that cannot be ticked return null rather than false.
                return importRow.isUpdate() ? accepted.contains(importRow.getRowNumber()) : null;
            case 1:
                return importRow.getRowNumber();
            case RESULT:
                return importRow.getKind().getLabel();
            case 3:
                return importRow.getCustomerName() == null ? "" : importRow.getCustomerName();
            case 4:
                return importRow.getIdentifier() == null ? "" : importRow.getIdentifier();
            default:
                return details(importRow);
        }
    }

    @Override
    public void setValueAt(final Object value, final int row, final int column) {
        // Rejects edits to non-update rows and to non-Apply columns.
        if (!isCellEditable(row, column)) {
            return;
        }
        final int number = rows.get(row).getRowNumber();
        // Any value other than Boolean.TRUE, including null, unticks the row.
        if (Boolean.TRUE.equals(value)) {
            accepted.add(number);
        } else {
            accepted.remove(number);
        }
        fireTableCellUpdated(row, column);
    }

    /** Why the row ended there, and what changes: messages, field diffs and notes. */
    static String details(final AmountImportRow row) {
        final List<String> parts = new ArrayList<String>();
        for (final CollectionIssue issue : row.getIssues()) {
            parts.add(issue.getMessage());
        }
        for (final FieldChange change : row.getChanges()) {
            parts.add(change.toString());
        }
        parts.addAll(row.getNotes());
        final StringBuilder text = new StringBuilder();
        for (final String part : parts) {
            if (text.length() > 0) {
                text.append(" · ");
            }
            text.append(part);
        }
        return text.toString();
    }
}
