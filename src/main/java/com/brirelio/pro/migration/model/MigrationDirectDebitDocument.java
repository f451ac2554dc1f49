/*
 * Immutable pain.008 direct-debit document in the migration model, built through the nested
 * Builder. build() runs the private constructor, which rejects a missing source schema or group
 * header, snapshots the group list, then walks every transaction of every group to derive the
 * transaction count and control sum. These derived totals are fixed at construction and are kept
 * separate from the declared totals held by the header and the groups.
 */
package com.brirelio.pro.migration.model;

import com.brirelio.pro.migration.MigrationPath;
import com.brirelio.pro.schema.SepaSchema;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Document de prélèvement SEPA (pain.008) du modèle de migration.
 *
 * <p>Le nombre de transactions et la somme de contrôle sont recalculés
 * à partir des transactions des groupes.
 *
 * @see MigrationDirectDebitGroup
 * @see MigrationPath
 */
public final class MigrationDirectDebitDocument
{
    /** Schéma source du document (obligatoire). */
    private final SepaSchema sourceSchema;

    /**
     * Optional, because the constructor makes no check, so the getter may return null.
     */
    private final MigrationPath migrationPath;

    private final MigrationDirectDebitGroupHeader groupHeader;

    private final List<MigrationDirectDebitGroup> groups;

    private final int        computedTransactionCount;

    private final BigDecimal computedControlSum;

    /**
     * The checks run in this order, so when both values are missing the exception names
     * sourceSchema.
     */
    private MigrationDirectDebitDocument(Builder builder)
    {
        if (builder.sourceSchema == null)
        {
            throw new IllegalArgumentException("sourceSchema is required");
        }
        if (builder.groupHeader == null)
        {
            throw new IllegalArgumentException("groupHeader is required");
        }
        this.sourceSchema  = builder.sourceSchema;
        this.migrationPath = builder.migrationPath;
        this.groupHeader   = builder.groupHeader;
        // A null list becomes an empty list. Otherwise the list is copied, so edits to the
        // caller's list after build() change neither the groups nor the totals, and the returned
        // list cannot be modified.
        this.groups        = builder.groups == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(builder.groups));

        // Contrôles recalculés à partir des transactions ; les montants absents sont ignorés.
        int count = 0;
        BigDecimal sum = BigDecimal.ZERO;
        // Neither a group nor a transaction may be a null element, or this loop throws
        // NullPointerException. getTransactions() itself is never null, because a group replaces a
        // null list with an empty one.
        for (MigrationDirectDebitGroup group : this.groups)
        {
            for (MigrationDirectDebitTransaction tx : group.getTransactions())
            {
                count++;
                MigrationMonetaryAmount amount = tx.getInstructedAmount();
                // Every transaction is counted, but only non-null amounts are added. Amounts
                // 10.00, none and 5.5 give count 3 and sum 15.50, since BigDecimal.add keeps the
                // larger scale. With no groups the count is 0 and the sum is ZERO.
                if (amount != null && amount.getValue() != null)
                {
                    sum = sum.add(amount.getValue());
                }
            }
        }
        this.computedTransactionCount = count;
        this.computedControlSum       = sum;
    }

    public SepaSchema getSourceSchema()
    {
        return sourceSchema;
    }

    public MigrationPath getMigrationPath()
    {
        return migrationPath;
    }

    public MigrationDirectDebitGroupHeader getGroupHeader()
    {
        return groupHeader;
    }

    public List<MigrationDirectDebitGroup> getGroups()
    {
        return groups;
    }

    /** Nombre de transactions calculé à partir des groupes. */
    public int getComputedTransactionCount()
    {
        return computedTransactionCount;
    }

    /** Somme des montants d'instruction calculée à partir des groupes. */
    public BigDecimal getComputedControlSum()
    {
        return computedControlSum;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private SepaSchema                              sourceSchema;
        private MigrationPath                           migrationPath;
        private MigrationDirectDebitGroupHeader          groupHeader;
        private List<MigrationDirectDebitGroup>          groups;

        private Builder()
        {
        }

        public Builder sourceSchema(SepaSchema sourceSchema)
        {
            this.sourceSchema = sourceSchema;
            return this;
        }

        public Builder migrationPath(MigrationPath migrationPath)
        {
            this.migrationPath = migrationPath;
            return this;
        }

        public Builder groupHeader(MigrationDirectDebitGroupHeader groupHeader)
        {
            this.groupHeader = groupHeader;
            return this;
        }

        public Builder groups(List<MigrationDirectDebitGroup> groups)
        {
            this.groups = groups;
            return this;
        }

        public MigrationDirectDebitDocument build()
        {
            return new MigrationDirectDebitDocument(this);
        }
    }

}
