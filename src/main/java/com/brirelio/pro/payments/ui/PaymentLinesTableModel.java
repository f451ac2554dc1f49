package com.brirelio.pro.payments.ui;

import com.brirelio.pro.collections.Amounts;
import com.brirelio.pro.payments.PaymentLineInput;
import com.brirelio.pro.payments.model.Beneficiary;
import com.brirelio.pro.payments.model.PaymentBatch;
import com.brirelio.pro.payments.model.PaymentLine;
import com.brirelio.pro.payments.model.PaymentsWorkspace;
import com.brirelio.pro.payments.repeat.PaymentRepeatPlan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The editable table of draft payment lines, resolved against the saved
 * beneficiaries: the amount and the remittance are edited inline, everything
 * else is reference data that cannot change here.
 *
 * <p>Amounts are checked with {@link Amounts#canonical}, per row.</p>
 */
final class PaymentLinesTableModel extends AbstractTableModel {

    /**
     * These indices must match the order of COLUMNS.
     */
    static final int COL_BENEFICIARY = 0;
    static final int COL_IBAN = 1;
    static final int COL_BIC = 2;
    static final int COL_AMOUNT = 3;
    static final int COL_REMITTANCE = 4;

    /** What a line referencing a deleted beneficiary shows. */
    static final String MISSING_BENEFICIARY = "Beneficiary no longer available";

    private static final String[] COLUMNS = {"Beneficiary", "IBAN", "BIC", "Amount (EUR)", "Remittance"};

    /** One editable row; a {@code lineId} of null is a line not yet saved. */
    static final class Row {
        final String lineId;
        final String beneficiaryId;
        final String name;
        final String iban;
        final String bic;
        String amount;
        String remittance;

        Row(String lineId, String beneficiaryId, String name, String iban, String bic,
            String amount, String remittance) {
            this.lineId = lineId;
            this.beneficiaryId = beneficiaryId;
            this.name = name;
            this.iban = iban;
            this.bic = bic;
            // Null amount and remittance become "", so the editable fields are never null.
            this.amount = amount == null ? "" : amount;
            this.remittance = remittance == null ? "" : remittance;
        }
    }

    private final List<Row> rows = new ArrayList<Row>();

    /** The lines of {@code draft}, resolved against the workspace's beneficiaries. */
    PaymentLinesTableModel(PaymentsWorkspace workspace, PaymentBatch draft) {
        // A null draft gives an empty table.
        if (draft != null) {
            for (PaymentLine line : draft.getLines()) {
                Beneficiary beneficiary = workspace.findBeneficiary(line.getBeneficiaryId());
                // A missing beneficiary keeps the line's own beneficiary id, so saving still
                // refers to it. The name is replaced by the placeholder and the bank details are
                // empty.
                rows.add(beneficiary == null
                        ? new Row(line.getId(), line.getBeneficiaryId(), MISSING_BENEFICIARY, "", "",
                        line.getAmount(), line.getRemittance())
                        : new Row(line.getId(), beneficiary.getId(), beneficiary.getName(),
                        beneficiary.getIban(), beneficiary.getBic(), line.getAmount(), line.getRemittance()));
            }
        }
    }

    private PaymentLinesTableModel() {
    }

    /**
     * The rows of a repeat plan: its included lines whose beneficiary is known.
     */
    static PaymentLinesTableModel forRepeat(PaymentRepeatPlan plan) {
        PaymentLinesTableModel model = new PaymentLinesTableModel();
        for (PaymentRepeatPlan.Line line : plan.getLines()) {
            Beneficiary beneficiary = line.getBeneficiary();
            // Excluded lines and lines without a known beneficiary are skipped. The kept ones have
            // no line id, so they are saved as new lines.
            if (line.isIncluded() && beneficiary != null) {
                model.rows.add(new Row(null, beneficiary.getId(), beneficiary.getName(),
                        beneficiary.getIban(), beneficiary.getBic(), line.getAmount(), line.getRemittance()));
            }
        }
        return model;
    }

    /** Adds one line per beneficiary, its defaults copied into the row to edit. */
    void add(List<Beneficiary> beneficiaries) {
        // Returns early because an empty list would fire an inverted insert range (first, first -
        // 1).
        if (beneficiaries.isEmpty()) {
            return;
        }
        int first = rows.size();
        for (Beneficiary beneficiary : beneficiaries) {
            rows.add(new Row(null, beneficiary.getId(), beneficiary.getName(), beneficiary.getIban(),
                    beneficiary.getBic(), beneficiary.getDefaultAmount(), beneficiary.getDefaultRemittance()));
        }
        fireTableRowsInserted(first, rows.size() - 1);
    }

    /** Removes the rows at the model indices; the rest keep their order. */
    void remove(int[] modelRows) {
        // The caller's array is cloned rather than reordered. Removing from the highest index down
        // stops earlier removals from shifting the later ones: for [1, 3], row 3 goes first, then
        // row 1.
        int[] sorted = modelRows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        // A full change event is fired because the removed rows need not be contiguous.
        fireTableDataChanged();
    }

    Row row(int index) {
        return rows.get(index);
    }

    /** The model index of the line {@code lineId}, or {@code -1} when it is not in the table. */
    int indexOfLine(String lineId) {
        // A null id returns -1 and never matches unsaved rows, which also have null ids.
        for (int i = 0; lineId != null && i < rows.size(); i++) {
            if (lineId.equals(rows.get(i).lineId)) {
                return i;
            }
        }
        return -1;
    }

    /** The rows as line inputs, in table order. */
    List<PaymentLineInput> toInputs() {
        List<PaymentLineInput> inputs = new ArrayList<PaymentLineInput>();
        for (Row row : rows) {
            inputs.add(new PaymentLineInput(row.lineId, row.beneficiaryId, row.amount, row.remittance));
        }
        return inputs;
    }

    /** Why the row's amount cannot be kept as typed; {@code null} when it is acceptable. */
    String amountProblem(int index) {
        try {
            // canonical signals a bad amount by throwing IllegalArgumentException; its message
            // becomes the problem text.
            Amounts.canonical(rows.get(index).amount);
            return null;
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    /** How many rows hold an amount that cannot be kept as typed. */
    int invalidAmountCount() {
        int count = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (amountProblem(i) != null) {
                count++;
            }
        }
        return count;
    }

    /** The sum of the amounts; {@code null} while any row cannot be kept as typed. */
    BigDecimal total() {
        BigDecimal total = BigDecimal.ZERO;
        for (Row row : rows) {
            try {
                // The canonical form is summed. One unacceptable row makes the whole total null
                // rather than a partial sum.
                total = total.add(new BigDecimal(Amounts.canonical(row.amount)));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return total;
    }

    /** A text form of the rows' editable state, to compare for edits. */
    String stateSignature() {
        StringBuilder state = new StringBuilder();
        for (Row row : rows) {
            // Only ids and the editable fields are included, since the bank details cannot change
            // here. Unsaved rows add "null" for their id, and order matters, so additions,
            // removals and edits all change the text.
            state.append(row.lineId).append('/').append(row.beneficiaryId)
                    .append('/').append(row.amount).append('/').append(row.remittance).append(';');
        }
        return state.toString();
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
    public boolean isCellEditable(int rowIndex, int column) {
        return column == COL_AMOUNT || column == COL_REMITTANCE;
    }

    @Override
    public Object getValueAt(int rowIndex, int column) {
        Row row = rows.get(rowIndex);
        switch (column) {
            case COL_BENEFICIARY:
                return row.name;
            case COL_IBAN:
                return PaymentsFormat.groupedIban(row.iban);
            case COL_BIC:
                return row.bic == null ? "" : row.bic;
            case COL_AMOUNT:
                return row.amount;
            // Reached only for COL_REMITTANCE, the last column.
            default:
                return row.remittance;
        }
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int column) {
        String text = value == null ? "" : value.toString();
        Row row = rows.get(rowIndex);
        if (column == COL_AMOUNT) {
            // The amount is trimmed; the remittance is kept exactly as typed.
            row.amount = text.trim();
        } else if (column == COL_REMITTANCE) {
            row.remittance = text;
        } else {
            // Read-only columns ignore the value and fire no event.
            return;
        }
        fireTableCellUpdated(rowIndex, column);
    }
}
