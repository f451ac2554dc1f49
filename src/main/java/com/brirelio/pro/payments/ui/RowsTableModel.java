package com.brirelio.pro.payments.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.table.AbstractTableModel;

/**
 * A read-only view of a list of beans, with each column described by a name and a function
 * that reads its value from a bean.
 */
final class RowsTableModel<T> extends AbstractTableModel {

    private final List<String> names = new ArrayList<>();
    private final List<Function<T, Object>> values = new ArrayList<>();
    /**
     * Replaced by a copy in setRows, so later changes to the caller's list do not reach the table
     * until setRows is called again.
     */
    private List<T> rows = new ArrayList<>();

    void column(final String name, final Function<T, Object> value) {
        names.add(name);
        values.add(value);
    }

    void setRows(final List<T> newRows) {
        rows = new ArrayList<>(newRows);
        fireTableDataChanged();
    }

    T rowAt(final int index) {
        return rows.get(index);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return names.size();
    }

    @Override
    public String getColumnName(final int column) {
        return names.get(column);
    }

    @Override
    public Class<?> getColumnClass(final int column) {
        // The column's type is guessed from the first row only; with no rows, every column is
        // String.
        final Object sample = rows.isEmpty() ? null : getValueAt(0, column);
        // Numeric columns are reported as numbers so they sort and align as numbers.
        return sample instanceof Number ? Integer.class : String.class;
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        final Object value = values.get(columnIndex).apply(rows.get(rowIndex));
        // Null values become empty strings, so sorting and rendering never see null.
        return value == null ? "" : value;
    }
}
