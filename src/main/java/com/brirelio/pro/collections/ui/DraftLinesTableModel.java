/*
 * Builds and edits the payment grid for a direct-debit draft, keeping one Row per mandate and
 * turning included rows into DraftLineInput values. The public constructor seeds rows from an
 * existing draft and adds notes comparing each line with its mandate's previously exported line;
 * forRepeat seeds rows from a RepeatPlan instead. Both then append the creditor profile's other
 * active mandates, unticked and sorted by customer name. Eligibility means an active mandate whose
 * scheme matches the draft scheme when one is set. It decides whether the checkbox, include and a
 * typed amount can tick a row. The counting methods, includedTotal, notes and stateSignature all
 * read only the included rows.
 */
package com.brirelio.pro.collections.ui;

import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.model.dd.SequenceType;
import com.brirelio.pro.collections.Amounts;
import com.brirelio.pro.collections.DraftLineInput;
import com.brirelio.pro.collections.imports.AmountImportLine;
import com.brirelio.pro.collections.model.BatchLine;
import com.brirelio.pro.collections.model.CollectionBatch;
import com.brirelio.pro.collections.model.CollectionsWorkspace;
import com.brirelio.pro.collections.model.Customer;
import com.brirelio.pro.collections.model.ExportedLine;
import com.brirelio.pro.collections.model.Mandate;
import com.brirelio.pro.collections.model.MandateStatus;
import com.brirelio.pro.collections.repeat.RepeatPlan;
import com.brirelio.pro.collections.repeat.RepeatPlanner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/** The editable payment grid shared by draft creation, editing and repeat-from-export. */
final class DraftLinesTableModel extends AbstractTableModel {

    /**
     * Column indices, in the order of COLUMNS; getValueAt, setValueAt and isCellEditable switch on
     * them.
     */
    static final int COL_INCLUDE = 0;
    static final int COL_CUSTOMER = 1;
    static final int COL_MANDATE = 2;
    static final int COL_ACCOUNT = 3;
    static final int COL_STATUS = 4;
    static final int COL_AMOUNT = 5;
    static final int COL_SEQUENCE = 6;
    static final int COL_REMITTANCE = 7;
    /** Read-only review column explaining exceptions and automatic changes. */
    static final int COL_NOTES = 8;

    private static final String[] COLUMNS = { "Include", "Customer", "Mandate", "Account",
            "Mandate status", "Amount (EUR)", "Sequence", "Remittance information", "Notes" };

    /**
     * Grid state for one mandate. The final fields are copied from the mandate when the row is
     * built, while included, amount, sequenceType and remittance follow operator edits.
     */
    static final class Row {
        final String mandateId;
        final String customerName;
        final String reference;
        final String maskedIban;
        final MandateStatus status;
        /** The scheme printed on the mandate itself — may differ from the draft's. */
        final DirectDebitScheme mandateScheme;
        /**
         * Starts false, so rows added by addOtherActiveMandates are listed but stay out of the
         * draft until ticked.
         */
        boolean included;
        /**
         * Kept as typed text and parsed only through Amounts.canonical when a total or a problem
         * is asked for, so an invalid entry can sit in the grid.
         */
        String amount;
        /**
         * Null means no sequence has been chosen yet; toInputs then emits a placeholder input, and
         * sequencesToChooseCount counts the row.
         */
        SequenceType sequenceType;
        String remittance;
        /**
         * Stored commentary, printed after any status or scheme warning that notes() builds.
         */
        final List<String> notes = new ArrayList<>();

        Row(Mandate mandate, String customerName) {
            this.mandateId = mandate.getId();
            this.customerName = customerName;
            this.reference = mandate.getReference();
            this.maskedIban = CollectionsFormat.maskIban(mandate.getDebtorIban());
            this.status = mandate.getStatus();
            this.mandateScheme = mandate.getScheme();
            // The defaults are the mandate's default amount and remittance, or empty strings, with
            // RCUR as the sequence. The seeding constructors overwrite them for rows taken from a
            // draft or a plan.
            this.amount = mandate.getDefaultAmount() == null ? "" : mandate.getDefaultAmount();
            this.remittance = mandate.getDefaultRemittance() == null
                    ? "" : mandate.getDefaultRemittance();
            this.sequenceType = SequenceType.RCUR;
        }
    }

    private final List<Row> rows = new ArrayList<>();
    /** The scheme the draft will be exported under; null while none is chosen. */
    private DirectDebitScheme scheme;
    /** Draft lines referencing mandates no longer present in the workspace. */
    private int missingInDraft;

    /** For draft creation and editing. */
    DraftLinesTableModel(CollectionsWorkspace workspace, String creditorProfileId,
            CollectionBatch draft) {
        // Ids of mandates that already have a row, so that addOtherActiveMandates does not add
        // them a second time.
        Set<String> present = new HashSet<>();
        if (draft != null) {
            this.scheme = draft.getScheme();
            Map<String, ExportedLine> previous =
                    RepeatPlanner.previousLinesByMandate(workspace, draft);
            for (BatchLine line : draft.getLines()) {
                Mandate mandate = workspace.findMandate(line.getMandateId());
                // A line whose mandate is gone gets no row and is only counted. For example, a
                // five-line draft with two deleted mandates shows three rows, and missingInDraft()
                // returns 2.
                if (mandate == null) {
                    missingInDraft++;
                    continue;
                }
                Row row = new Row(mandate, customerName(workspace, mandate));
                // Draft lines start included whatever their mandate's current status or scheme.
                // Ineligible ones are then flagged by notes() and counted by
                // ineligibleIncludedCount.
                row.included = true;
                row.amount = line.getAmount();
                row.remittance = line.getRemittance() == null ? "" : line.getRemittance();
                row.sequenceType = line.getSequenceType();
                // Commentary against the previously exported line of the mandate.
                ExportedLine before = previous.get(mandate.getId());
                if (before != null) {
                    // addNote skips a null note, so only the notes actually produced are kept.
                    addNote(row, RepeatPlanner.changedDetailsNote(RepeatPlanner.changedDetails(
                            before, mandate, workspace.findCustomer(mandate.getCustomerId()))));
                    // The hint about the previous sequence is added only when the draft line has
                    // no sequence chosen.
                    if (row.sequenceType == null) {
                        addNote(row, RepeatPlanner.sequenceNote(
                                RepeatPlanner.previousSequence(before)));
                    }
                }
                rows.add(row);
                present.add(mandate.getId());
            }
        }
        addOtherActiveMandates(workspace, creditorProfileId, present);
    }

    /** For the repeat wizard: the seeded lines and their notes, reused as-is. */
    static DraftLinesTableModel forRepeat(CollectionsWorkspace workspace, RepeatPlan plan) {
        return new DraftLinesTableModel(workspace, plan);
    }

    private DraftLinesTableModel(CollectionsWorkspace workspace, RepeatPlan plan) {
        this.scheme = plan.getSource().getScheme();
        Set<String> present = new HashSet<>();
        for (RepeatPlan.Line line : plan.getLines()) {
            Mandate mandate = line.getMandate();
            // Plan lines without a mandate are skipped, and a repeated mandate keeps only its
            // first line, so each mandate has at most one row for indexOfMandate to find.
            if (mandate == null || present.contains(mandate.getId())) {
                continue;
            }
            Row row = new Row(mandate, line.getCustomerName());
            row.included = line.isIncluded();
            row.amount = line.getAmount() == null ? "" : line.getAmount();
            row.remittance = line.getRemittance() == null ? "" : line.getRemittance();
            row.sequenceType = line.getSequenceType();
            row.notes.addAll(line.getNotes());
            rows.add(row);
            present.add(mandate.getId());
        }
        // The source batch's creditor profile decides which optional mandates are offered.
        addOtherActiveMandates(workspace, plan.getSource().getCreditorProfileId(), present);
    }

    private void addOtherActiveMandates(CollectionsWorkspace workspace, String creditorProfileId,
            Set<String> present) {
        // Optional rows, sorted by customer name.
        List<Row> others = new ArrayList<>();
        for (Mandate mandate : workspace.mandates()) {
            // equals is called on creditorProfileId, so the profile id must not be null.
            if (!creditorProfileId.equals(mandate.getCreditorProfileId())) {
                continue;
            }
            // Mandates that are not active are never offered as new rows; they appear only when a
            // draft or plan seeds them.
            if (mandate.getStatus() == MandateStatus.ACTIVE && !present.contains(mandate.getId())) {
                others.add(new Row(mandate, customerName(workspace, mandate)));
            }
        }
        // Sorted ignoring case; a mandate whose customer is not found has an empty name and sorts
        // first. Seeded rows stay ahead of all these.
        Collections.sort(others, (a, b) -> a.customerName.compareToIgnoreCase(b.customerName));
        rows.addAll(others);
    }

    private static void addNote(Row row, String note) {
        if (note != null) {
            row.notes.add(note);
        }
    }

    private static String customerName(CollectionsWorkspace workspace, Mandate mandate) {
        Customer customer = workspace.findCustomer(mandate.getCustomerId());
        return customer == null ? "" : customer.getName();
    }

    /**
     * Changes the draft scheme. Rows whose mandate uses another scheme stop
     * being selectable; included ones stay included and are flagged in their
     * notes.
     */
    void setScheme(DirectDebitScheme scheme) {
        // Choosing the same scheme again fires nothing. Otherwise every row is refreshed, because
        // eligibility, status labels and warnings may all change, while included rows stay ticked.
        if (this.scheme == scheme) {
            return;
        }
        this.scheme = scheme;
        fireTableDataChanged();
    }

    Row row(int index) {
        return rows.get(index);
    }

    int indexOfMandate(String mandateId) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).mandateId.equals(mandateId)) {
                return i;
            }
        }
        // Returns -1 when no row carries that mandate id.
        return -1;
    }

    int missingInDraft() {
        return missingInDraft;
    }

    boolean isEligible(int index) {
        Row row = rows.get(index);
        // With no draft scheme chosen, any active mandate qualifies. Once setScheme picks a
        // scheme, an active mandate of another scheme stops qualifying.
        return row.status == MandateStatus.ACTIVE
                && (scheme == null || row.mandateScheme == scheme);
    }

    /** Includes the eligible rows among the given ones without touching other rows. */
    void include(int[] modelRows) {
        for (int index : modelRows) {
            if (isEligible(index)) {
                // Ineligible entries among the given model indices are skipped without notice.
                rows.get(index).included = true;
            }
        }
        fireTableDataChanged();
    }

    /** Removes the given rows from the selection. */
    void exclude(int[] modelRows) {
        for (int index : modelRows) {
            // Excluding has no eligibility check, so any row can be dropped.
            rows.get(index).included = false;
        }
        fireTableDataChanged();
    }

    /** Builds the typed line inputs; rows without a chosen sequence keep the placeholder. */
    List<DraftLineInput> toInputs() {
        List<DraftLineInput> inputs = new ArrayList<>();
        for (Row row : rows) {
            if (!row.included) {
                continue;
            }
            // Only included rows become inputs, in grid order.
            inputs.add(row.sequenceType == null
                    ? DraftLineInput.withSequenceToChoose(row.mandateId, row.amount, row.remittance)
                    : new DraftLineInput(row.mandateId, row.amount, row.remittance,
                            row.sequenceType));
        }
        return inputs;
    }

    int includedCount() {
        int count = 0;
        for (Row row : rows) {
            if (row.included) {
                count++;
            }
        }
        return count;
    }

    /** Sum of the included amounts, or null while one of them is still invalid. */
    BigDecimal includedTotal() {
        // Starting at scale 2 makes an empty selection total 0.00, since BigDecimal addition keeps
        // the larger scale.
        BigDecimal total = BigDecimal.ZERO.setScale(2);
        for (Row row : rows) {
            if (!row.included) {
                continue;
            }
            try {
                // One unparseable included amount turns the whole total into null. A
                // NumberFormatException from new BigDecimal is also an IllegalArgumentException,
                // so it is caught here too.
                total = total.add(new BigDecimal(Amounts.canonical(row.amount)));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return total;
    }

    String amountProblem(int index) {
        Row row = rows.get(index);
        // Excluded rows never report a problem, so bad amounts on unticked rows are not counted.
        if (!row.included) {
            return null;
        }
        try {
            Amounts.canonical(row.amount);
            return null;
        } catch (IllegalArgumentException e) {
            // The exception message is returned as the problem text.
            return e.getMessage();
        }
    }

    int invalidAmountCount() {
        int count = 0;
        for (int i = 0; i < rows.size(); i++) {
            // Through amountProblem, only included rows with an invalid amount are counted.
            if (amountProblem(i) != null) {
                count++;
            }
        }
        return count;
    }

    int sequencesToChooseCount() {
        int count = 0;
        for (Row row : rows) {
            if (row.included && row.sequenceType == null) {
                count++;
            }
        }
        return count;
    }

    /** Included rows that are not eligible for the draft. */
    int ineligibleIncludedCount() {
        int count = 0;
        for (int i = 0; i < rows.size(); i++) {
            // Counts included rows whose mandate is not active, or whose scheme differs from the
            // chosen draft scheme.
            if (rows.get(i).included && !isEligible(i)) {
                count++;
            }
        }
        return count;
    }

    String notes(int index) {
        Row row = rows.get(index);
        StringBuilder text = new StringBuilder();
        // Warnings apply only to included rows, and the status warning wins over the scheme
        // warning. The stored notes then follow, separated by spaces.
        if (row.included && row.status != MandateStatus.ACTIVE) {
            text.append("Mandate is ").append(row.status.getLabel().toLowerCase())
                    .append("; reactivate it or remove this payment before export.");
        } else if (row.included && scheme != null && row.mandateScheme != scheme) {
            text.append("Mandate is ").append(row.mandateScheme.name())
                    .append(", not ").append(scheme.name())
                    .append("; remove this payment before export.");
        }
        for (String note : row.notes) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(note);
        }
        return text.toString();
    }

    /** Snapshot of the current rows for the spreadsheet round-trip. */
    List<AmountImportLine> importLines() {
        List<AmountImportLine> lines = new ArrayList<>();
        for (Row row : rows) {
            // Every row is written, whether included or not, together with its included flag.
            lines.add(new AmountImportLine(
                    row.mandateId, row.amount, row.remittance, row.included));
        }
        return lines;
    }

    /**
     * Applies amounts and remittance read from the spreadsheet to the included
     * rows. Other rows, and rows absent from the file, keep their current values.
     */
    void applyImported(Map<String, AmountImportLine> imported) {
        for (Row row : rows) {
            AmountImportLine line = imported.get(row.mandateId);
            // Only included rows take imported values, and they take them as given. An unticked
            // row keeps its own amount even when the file lists one.
            if (line != null && row.included) {
                row.amount = line.getAmount();
                row.remittance = line.getRemittance();
            }
        }
        fireTableDataChanged();
    }

    /** Captures the current selection and amounts, for dirty-state detection. */
    String stateSignature() {
        // Starts with the scheme ("null" when none) and then appends one
        // "|mandateId;amount;sequence;remittance" entry per included row, for example
        // "null|m1;10.00;RCUR;Rent". Changes to unticked rows therefore leave the signature
        // unchanged.
        StringBuilder text = new StringBuilder(String.valueOf(scheme));
        for (Row row : rows) {
            if (row.included) {
                text.append('|').append(row.mandateId)
                        .append(';').append(row.amount)
                        .append(';').append(row.sequenceType)
                        .append(';').append(row.remittance);
            }
        }
        return text.toString();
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
        if (column == COL_INCLUDE) {
            return Boolean.class;
        }
        if (column == COL_SEQUENCE) {
            return SequenceType.class;
        }
        return String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int column) {
        if (column == COL_INCLUDE) {
            // An included row can always be unticked, even after it has become ineligible, but an
            // excluded ineligible row cannot be ticked.
            return rows.get(rowIndex).included || isEligible(rowIndex);
        }
        // Customer, mandate, account, status and notes are read-only.
        return column == COL_AMOUNT || column == COL_SEQUENCE || column == COL_REMITTANCE;
    }

    @Override
    public Object getValueAt(int rowIndex, int column) {
        Row row = rows.get(rowIndex);
        switch (column) {
            case COL_INCLUDE:
                return row.included;
            case COL_CUSTOMER:
                return row.customerName;
            case COL_MANDATE:
                return row.reference;
            case COL_ACCOUNT:
                return row.maskedIban;
            case COL_STATUS:
                return statusLabel(row);
            case COL_AMOUNT:
                return row.amount;
            case COL_SEQUENCE:
                return row.sequenceType;
            case COL_REMITTANCE:
                return row.remittance;
            case COL_NOTES:
                return notes(rowIndex);
            default:
                return null;
        }
    }

    /**
     * The mandate's status label, followed by the mandate's scheme when it
     * differs from the draft scheme.
     */
    private String statusLabel(Row row) {
        // A null status shows as empty text. The scheme suffix appears only when both schemes are
        // known and they differ.
        String label = row.status == null ? "" : row.status.getLabel();
        if (scheme != null && row.mandateScheme != null && row.mandateScheme != scheme) {
            label = label + " \u00b7 " + row.mandateScheme.name();
        }
        return label;
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int column) {
        Row row = rows.get(rowIndex);
        switch (column) {
            case COL_INCLUDE:
                boolean include = Boolean.TRUE.equals(value);
                // A tick on an excluded, ineligible row is refused without an event; unticking
                // always goes through.
                if (include && !row.included && !isEligible(rowIndex)) {
                    return;
                }
                row.included = include;
                break;
            case COL_AMOUNT:
                // The amount is trimmed, and null becomes an empty string.
                row.amount = value == null ? "" : value.toString().trim();
                // A non-empty amount ticks an eligible row. Clearing the amount leaves the
                // included flag as it was.
                if (!row.amount.isEmpty() && isEligible(rowIndex)) {
                    // Typing an amount includes the line.
                    row.included = true;
                }
                break;
            case COL_SEQUENCE:
                // A value that is not a SequenceType, including null, leaves the sequence
                // unchanged, so this cell cannot reset it to none.
                if (value instanceof SequenceType) {
                    row.sequenceType = (SequenceType) value;
                }
                break;
            case COL_REMITTANCE:
                // Unlike the amount, the remittance is stored untrimmed.
                row.remittance = value == null ? "" : value.toString();
                break;
            default:
                // Other columns return before any event is fired.
                return;
        }
        // The whole row is refreshed because one edit can change its include flag and therefore
        // its status warnings.
        fireTableRowsUpdated(rowIndex, rowIndex);
    }
}
