package com.brirelio.pro.payments.imports;

/** Counts of the beneficiaries a completed import created and updated. */
public final class BeneficiaryImportResult {
    private final int created;
    private final int updated;

    BeneficiaryImportResult(int created, int updated) {
        this.created = created;
        this.updated = updated;
    }

    public int getCreated() {
        return created;
    }

    public int getUpdated() {
        return updated;
    }

    /** Whether the import changed nothing. */
    public boolean isEmpty() {
        return created == 0 && updated == 0;
    }
}
