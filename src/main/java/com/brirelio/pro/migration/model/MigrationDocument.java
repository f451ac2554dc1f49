package com.brirelio.pro.migration.model;

import com.brirelio.pro.migration.MigrationPath;
import com.brirelio.pro.schema.SepaSchema;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Top-level immutable carrier of the migration data model.
 *
 * <p>Holds the source schema, the migration path, the document-level
 * header, the payment groups and the transaction count and control sum
 * computed from the groups' transactions. The source schema and the group
 * header are required.
 */
public final class MigrationDocument {

    private final SepaSchema sourceSchema;
    private final MigrationPath migrationPath;
    private final MigrationGroupHeader groupHeader;
    private final List<MigrationPaymentGroup> paymentGroups;
    private final int computedTransactionCount;
    private final BigDecimal computedControlSum;

    private MigrationDocument(Builder b) {
        // Both checks run before any field is set, so a failed build leaves no partial document; a
        // null migrationPath is accepted.
        if (b.sourceSchema == null) {
            throw new IllegalArgumentException("sourceSchema is required");
        }
        if (b.groupHeader == null) {
            throw new IllegalArgumentException("groupHeader is required");
        }
        this.sourceSchema = b.sourceSchema;
        this.migrationPath = b.migrationPath;
        this.groupHeader = b.groupHeader;
        // Copied then wrapped, so the document does not follow later changes to the caller's list,
        // and a null list yields an empty one with count 0 and sum 0.
        this.paymentGroups = b.paymentGroups == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(b.paymentGroups));

        // Computed aggregates, derived from the transactions of all payment
        // groups; amounts without a value are counted but not summed.
        int txCount = 0;
        BigDecimal sum = BigDecimal.ZERO;
        for (MigrationPaymentGroup pg : this.paymentGroups) {
            // Each group's getTransactions result is iterated directly, so a group returning null
            // would throw here.
            for (MigrationTransaction tx : pg.getTransactions()) {
                txCount++;
                MigrationMonetaryAmount amt = tx.getInstructedAmount();
                // Example: amounts 10.50, null and 2.25 give a count of 3 and a sum of 12.75; the
                // sum keeps BigDecimal scale, so no rounding happens.
                if (amt != null && amt.getValue() != null) {
                    sum = sum.add(amt.getValue());
                }
            }
        }
        this.computedTransactionCount = txCount;
        this.computedControlSum = sum;
    }

    public SepaSchema getSourceSchema() {
        return sourceSchema;
    }

    public MigrationPath getMigrationPath() {
        return migrationPath;
    }

    public MigrationGroupHeader getGroupHeader() {
        return groupHeader;
    }

    public List<MigrationPaymentGroup> getPaymentGroups() {
        return paymentGroups;
    }

    public int getComputedTransactionCount() {
        return computedTransactionCount;
    }

    /**
     * Never null; ZERO when there are no transactions or no valued amounts.
     */
    public BigDecimal getComputedControlSum() {
        return computedControlSum;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Fluent builder for {@link MigrationDocument}. */
    public static final class Builder {
        private SepaSchema sourceSchema;
        private MigrationPath migrationPath;
        private MigrationGroupHeader groupHeader;
        private List<MigrationPaymentGroup> paymentGroups;

        private Builder() {
        }

        public Builder sourceSchema(SepaSchema value) { this.sourceSchema = value; return this; }
        public Builder migrationPath(MigrationPath value) { this.migrationPath = value; return this; }
        public Builder groupHeader(MigrationGroupHeader value) { this.groupHeader = value; return this; }
        public Builder paymentGroups(List<MigrationPaymentGroup> value) { this.paymentGroups = value; return this; }

        public MigrationDocument build() {
            return new MigrationDocument(this);
        }
    }
}
