/*
 * Holds the counts of customers created, mandates created and mandates updated by an import.
 */
package com.brirelio.pro.collections.imports;

/** Counts of the changes made by a completed import. */
public final class CustomerImportResult {
    private final int createdCustomers;
    private final int createdMandates;
    private final int updatedMandates;

    CustomerImportResult(
            final int createdCustomers,
            final int createdMandates,
            final int updatedMandates) {
        this.createdCustomers = createdCustomers;
        this.createdMandates = createdMandates;
        this.updatedMandates = updatedMandates;
    }

    public int getCreatedCustomers() {
        return createdCustomers;
    }

    public int getCreatedMandates() {
        return createdMandates;
    }

    public int getUpdatedMandates() {
        return updatedMandates;
    }

    /**
     * Created customers are not counted here, so a result that only created customers still reads
     * as empty.
     */
    public boolean isEmpty() {
        return createdMandates == 0 && updatedMandates == 0;
    }
}
