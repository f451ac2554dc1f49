/*
 * Immutable pairing of unstructured remittance lines and structured remittance blocks, each copied
 * into a read-only list at construction.
 */
package com.brirelio.pro.migration.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Remittance information: free unstructured lines plus structured blocks. Either list may
 * be empty.
 */
public final class MigrationRemittanceInfo {

    private final List<String> unstructured;
    private final List<MigrationStructuredRemittance> structured;

    public MigrationRemittanceInfo(List<String> unstructured,
                                   List<MigrationStructuredRemittance> structured) {
        // Both lists are handled the same way: null becomes empty and anything else is copied, so
        // isEmpty needs no null checks.
        this.unstructured = unstructured == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(unstructured));
        this.structured = structured == null ? Collections.<MigrationStructuredRemittance>emptyList()
                : Collections.unmodifiableList(new ArrayList<MigrationStructuredRemittance>(structured));
    }

    public List<String> getUnstructured() { return unstructured; }
    public List<MigrationStructuredRemittance> getStructured() { return structured; }
    /**
     * True when both lists are empty; a list holding only null or blank strings still counts as
     * non-empty.
     */
    public boolean isEmpty() { return unstructured.isEmpty() && structured.isEmpty(); }
}
