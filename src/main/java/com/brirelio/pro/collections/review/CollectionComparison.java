/*
 * Holds the result of comparing a draft with the export it was copied from: counts and totals on
 * both sides and one line per instruction tagged with a Change. The lines are copied into an
 * unmodifiable list when the object is built. getDifferences and count filter that list, and the
 * amount strings are parsed into BigDecimal only when a difference is asked for.
 */
package com.brirelio.pro.collections.review;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Compares a draft with the export it was copied from. The operator reviews the difference,
 * not the whole file.
 */
public final class CollectionComparison {

    /**
     * Each tag carries the label shown to the operator.
     */
    public enum Change {
        ADDED("Added"),
        NOT_INCLUDED("Not included"),
        CHANGED("Changed"),
        UNCHANGED("Unchanged");

        private final String label;

        Change(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * One instruction of the difference list.
     */
    public static final class Line {
        private final Change change;
        private final String lineId;
        private final String mandateId;
        private final String customerName;
        private final String mandateReference;
        /**
         * Amounts stay as decimal strings, and either side may be null. getAmountDifference is the
         * only place they are parsed.
         */
        private final String previousAmount;
        private final String currentAmount;
        private final String description;

        Line(Change change, String lineId, String mandateId, String customerName, String mandateReference,
             String previousAmount, String currentAmount, String description) {
            this.change = change;
            this.lineId = lineId;
            this.mandateId = mandateId;
            this.customerName = customerName;
            this.mandateReference = mandateReference;
            this.previousAmount = previousAmount;
            this.currentAmount = currentAmount;
            this.description = description;
        }

        public Change getChange() {
            return change;
        }

        public String getLineId() {
            return lineId;
        }

        public String getMandateId() {
            return mandateId;
        }

        public String getCustomerName() {
            return customerName;
        }

        public String getMandateReference() {
            return mandateReference;
        }

        public String getPreviousAmount() {
            return previousAmount;
        }

        public String getCurrentAmount() {
            return currentAmount;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Current minus previous; null when either side is missing.
         */
        public BigDecimal getAmountDifference() {
            // A missing side gives null rather than a zero difference.
            if (previousAmount == null || currentAmount == null) {
                return null;
            }
            // Example: a previous amount of 10.00 and a current amount of 12.50 give 2.50. A lower
            // current amount gives a negative result.
            return new BigDecimal(currentAmount).subtract(new BigDecimal(previousAmount));
        }
    }

    private final String sourceName;
    private final String sourceCollectionDate;
    /**
     * Counts and totals are passed in alongside the lines and are not recomputed from them here.
     */
    private final int previousCount;
    private final BigDecimal previousTotal;
    private final int currentCount;
    private final BigDecimal currentTotal;
    private final List<Line> lines;

    CollectionComparison(String sourceName, String sourceCollectionDate,
                         int previousCount, BigDecimal previousTotal,
                         int currentCount, BigDecimal currentTotal, List<Line> lines) {
        this.sourceName = sourceName;
        this.sourceCollectionDate = sourceCollectionDate;
        this.previousCount = previousCount;
        this.previousTotal = previousTotal;
        this.currentCount = currentCount;
        this.currentTotal = currentTotal;
        // The list is copied, so later changes to the caller's list do not show up in the
        // comparison.
        this.lines = Collections.unmodifiableList(new ArrayList<Line>(lines));
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getSourceCollectionDate() {
        return sourceCollectionDate;
    }

    public int getPreviousCount() {
        return previousCount;
    }

    public BigDecimal getPreviousTotal() {
        return previousTotal;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public BigDecimal getCurrentTotal() {
        return currentTotal;
    }

    public List<Line> getLines() {
        return lines;
    }

    /**
     * Current total minus previous total.
     */
    public BigDecimal getTotalDifference() {
        // Both totals must be non-null. Example: 120.00 now against 100.00 before gives 20.00.
        return currentTotal.subtract(previousTotal);
    }

    /**
     * The lines that are not unchanged, in list order.
     */
    public List<Line> getDifferences() {
        // Builds a new mutable list on each call and keeps the Added, Not included and Changed
        // lines.
        List<Line> differences = new ArrayList<Line>();
        for (Line line : lines) {
            if (line.getChange() != Change.UNCHANGED) {
                differences.add(line);
            }
        }
        return differences;
    }

    public int count(Change change) {
        int count = 0;
        for (Line line : lines) {
            // Scans every line on each call. For example, three Added lines and one Changed line
            // give 3 for count(Change.ADDED).
            if (line.getChange() == change) {
                count++;
            }
        }
        return count;
    }
}
