/*
 * Holds a line-by-line comparison of a previous export with the batch about to be exported, plus
 * counts and totals for each side. The counts and totals are passed in by the creator rather than
 * computed from the lines, while getDifferences and count scan the lines on each call. Each Line
 * records its Change and both amounts as decimal strings, which getAmountDifference parses only
 * when asked.
 */
package com.brirelio.pro.payments.review;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Line-level difference between the previous export and the batch about to be
 * exported.
 */
public final class PaymentComparison {

    /** How a payment differs from the previous one it is compared with. */
    public enum Change {
        /**
         * Each constant carries the text shown for it through getLabel.
         */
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

    private final String sourceName;
    private final String sourceExecutionDate;
    private final int previousCount;
    /**
     * Totals are BigDecimal so that sums and differences stay exact in decimal.
     */
    private final BigDecimal previousTotal;
    private final int currentCount;
    private final BigDecimal currentTotal;
    private final List<Line> lines;

    PaymentComparison(String sourceName,
                      String sourceExecutionDate,
                      int previousCount,
                      BigDecimal previousTotal,
                      int currentCount,
                      BigDecimal currentTotal,
                      List<Line> lines) {
        this.sourceName = sourceName;
        this.sourceExecutionDate = sourceExecutionDate;
        this.previousCount = previousCount;
        this.previousTotal = previousTotal;
        this.currentCount = currentCount;
        this.currentTotal = currentTotal;
        // Copying before wrapping keeps later changes to the caller's list out of the comparison;
        // a null list throws NullPointerException.
        this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getSourceExecutionDate() {
        return sourceExecutionDate;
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

    public BigDecimal getTotalDifference() {
        // Both totals must be non-null; BigDecimal subtraction keeps the larger scale, so 1250.00
        // minus 1000.5 gives 249.50, and a drop in total comes out negative.
        return currentTotal.subtract(previousTotal);
    }

    /** Every line that differs from the previous export. */
    public List<Line> getDifferences() {
        // Returns a fresh modifiable list in line order; a comparison with only unchanged lines
        // gives an empty list.
        List<Line> changed = new ArrayList<>();
        for (Line line : lines) {
            if (line.getChange() != Change.UNCHANGED) {
                changed.add(line);
            }
        }
        return changed;
    }

    /**
     * Linear count over the lines; a Change that no line has gives zero.
     */
    public int count(Change change) {
        int count = 0;
        for (Line line : lines) {
            if (line.getChange() == change) {
                count++;
            }
        }
        return count;
    }

    /** One payment of the comparison. */
    public static final class Line {

        private final Change change;
        private final String lineId;
        private final String beneficiaryId;
        private final String beneficiaryName;
        private final String previousAmount;
        private final String currentAmount;
        private final String description;

        Line(Change change,
             String lineId,
             String beneficiaryId,
             String beneficiaryName,
             String previousAmount,
             String currentAmount,
             String description) {
            this.change = change;
            this.lineId = lineId;
            this.beneficiaryId = beneficiaryId;
            this.beneficiaryName = beneficiaryName;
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

        public String getBeneficiaryId() {
            return beneficiaryId;
        }

        public String getBeneficiaryName() {
            return beneficiaryName;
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

        /** The difference between the two amounts, or {@code null} when either is missing. */
        public BigDecimal getAmountDifference() {
            // A null amount on either side yields null rather than a number, so callers must
            // handle both null and a value.
            if (previousAmount == null || currentAmount == null) {
                return null;
            }
            // Amounts are parsed with the BigDecimal string constructor, so a non-numeric string
            // throws NumberFormatException; for example previous 10.5 and current 12.00 give 1.50.
            return new BigDecimal(currentAmount).subtract(new BigDecimal(previousAmount));
        }
    }
}
