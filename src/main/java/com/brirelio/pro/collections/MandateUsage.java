/*
 * Holds the numbers of draft and non-draft collections that include one mandate, as counted by
 * MandateRules.usageOf. isExported turns true as soon as one non-draft collection exists, and
 * isUsed as soon as either count is above 0.
 */
package com.brirelio.pro.collections;

/**
 * Number of collections already referencing one mandate.
 */
public final class MandateUsage {

    private final int draftCollections;
    private final int exportedCollections;

    public MandateUsage(int draftCollections, int exportedCollections) {
        this.draftCollections = draftCollections;
        this.exportedCollections = exportedCollections;
    }

    public int getDraftCollections() {
        return draftCollections;
    }

    public int getExportedCollections() {
        return exportedCollections;
    }

    public boolean isExported() {
        return exportedCollections > 0;
    }

    public boolean isUsed() {
        return draftCollections + exportedCollections > 0;
    }
}
