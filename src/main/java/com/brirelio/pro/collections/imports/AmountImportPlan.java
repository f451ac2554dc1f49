package com.brirelio.pro.collections.imports;

import com.brirelio.pro.collections.Amounts;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The outcome of previewing an amount file. It is not yet applied; only the
 * rows that are accepted get applied. A plan is bound to the collection it was
 * read against: when that collection moves on, the change is refused rather
 * than applied silently.
 */
public final class AmountImportPlan {

    /** The message of the refusal thrown when a plan is applied to a moved collection. */
    public static final String STALE_MESSAGE =
            "The collection changed since the preview. Preview the import again.";

    private final List<AmountImportRow> rows;
    /**
     * Holds the signatures of the lines at preview time; applyTo compares them with the current
     * lines to tell whether the collection moved.
     */
    private final List<String> basis;
    private final List<AmountImportLine> lines;
    private final int missingFromFile;

    AmountImportPlan(List<AmountImportRow> rows, List<AmountImportLine> lines,
            int missingFromFile) {
        this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
        this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
        // Order matters: the same lines in another order count as a moved collection.
        this.basis = signatures(lines);
        this.missingFromFile = missingFromFile;
    }

    public List<AmountImportRow> getRows() {
        return rows;
    }

    public int count(AmountImportRow.Kind kind) {
        int count = 0;
        for (AmountImportRow row : rows) {
            if (row.getKind() == kind) {
                count++;
            }
        }
        return count;
    }

    /** Counts in a fixed order, for display. */
    public Map<AmountImportRow.Kind, Integer> counts() {
        // EnumMap keeps the declaration order of Kind, and the loop puts every kind in, including
        // those at zero.
        Map<AmountImportRow.Kind, Integer> counts =
                new EnumMap<AmountImportRow.Kind, Integer>(AmountImportRow.Kind.class);
        for (AmountImportRow.Kind kind : AmountImportRow.Kind.values()) {
            counts.put(kind, Integer.valueOf(count(kind)));
        }
        return counts;
    }

    /**
     * Included collection lines the file does not mention. They keep their
     * current amount.
     */
    public int getMissingFromFile() {
        return missingFromFile;
    }

    /** Payments included in this collection, the rows the total is summed over. */
    public int getIncludedCount() {
        int count = 0;
        for (AmountImportLine line : lines) {
            if (line.isIncluded()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The collection total before anything is applied. Null when an included
     * line holds an amount the app cannot read, so the total cannot be stated.
     */
    public BigDecimal getTotalBefore() {
        // An empty set means no row is accepted, so every line counts with its current amount.
        return totalAfter(Collections.<Integer>emptySet());
    }

    /**
     * The collection total if exactly the given rows are applied. Lines without
     * an accepted row count with their current amounts.
     */
    public BigDecimal totalAfter(Set<Integer> acceptedRows) {
        Map<String, AmountImportRow> updates = acceptedUpdates(acceptedRows);
        BigDecimal total = BigDecimal.ZERO;
        for (AmountImportLine line : lines) {
            // Excluded lines never count towards the total, even when an accepted row names them.
            if (!line.isIncluded()) {
                continue;
            }
            AmountImportRow update = updates.get(line.getMandateId());
            String amount = update != null ? update.amount : line.getAmount();
            try {
                // One unreadable amount makes the whole total null rather than a partial sum.
                total = total.add(new BigDecimal(Amounts.canonical(amount)));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return total;
    }

    /**
     * The lines after the accepted rows are applied, over the lines the caller
     * holds now. Only lines with an accepted row are returned; the others are
     * left exactly as they are.
     *
     * @throws IllegalStateException when the collection moved since the preview
     * @throws IllegalArgumentException for an accepted row this plan does not propose
     */
    public Map<String, AmountImportLine> applyTo(List<AmountImportLine> currentLines,
            Set<Integer> acceptedRows) {
        // Checked before any row is looked at, so a moved collection is refused even when no row
        // is accepted.
        if (!basis.equals(signatures(currentLines))) {
            throw new IllegalStateException(STALE_MESSAGE);
        }
        Map<String, AmountImportRow> updates = acceptedUpdates(acceptedRows);
        Map<String, AmountImportLine> changed = new LinkedHashMap<String, AmountImportLine>();
        for (AmountImportLine line : currentLines) {
            AmountImportRow update = updates.get(line.getMandateId());
            if (update == null) {
                continue;
            }
            // A row without a remittance column changes the amount and leaves
            // the remittance as it is.
            String remittance = update.remittance != null ? update.remittance : line.getRemittance();
            // Selection status is kept from the current line; an import changes only the amount
            // and the remittance.
            changed.put(line.getMandateId(), new AmountImportLine(
                    line.getMandateId(), update.amount, remittance, line.isIncluded()));
        }
        return changed;
    }

    private Map<String, AmountImportRow> acceptedUpdates(Set<Integer> acceptedRows) {
        Map<String, AmountImportRow> updates = new LinkedHashMap<String, AmountImportRow>();
        Set<Integer> found = new HashSet<Integer>();
        for (AmountImportRow row : rows) {
            // Rows are identified by their file row number, not their position in the list.
            if (!acceptedRows.contains(Integer.valueOf(row.getRowNumber()))) {
                continue;
            }
            if (!row.isUpdate()) {
                throw new IllegalArgumentException("Row " + row.getRowNumber()
                        + " does not propose a change and cannot be applied.");
            }
            // Keyed by mandate id; duplicates are already marked DUPLICATE and refused above, so
            // no accepted update is overwritten.
            updates.put(row.mandateId, row);
            found.add(Integer.valueOf(row.getRowNumber()));
        }
        // A number that matches no row here, for example one from an older preview, refuses the
        // whole call.
        if (!found.containsAll(acceptedRows)) {
            throw new IllegalArgumentException("Some accepted rows are not part of this preview.");
        }
        return updates;
    }

    private static List<String> signatures(List<AmountImportLine> lines) {
        List<String> signatures = new ArrayList<String>();
        for (AmountImportLine line : lines) {
            signatures.add(line.signature());
        }
        return signatures;
    }
}
