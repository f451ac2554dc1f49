/*
 * Holds the whole collections data set as four lists, customers, mandates, batches and exports,
 * plus a format version. empty() starts a workspace at FORMAT_VERSION with empty lists. A
 * workspace made any other way may have null lists until normalizeLists runs, and the find methods
 * iterate the lists directly, so normalizeLists must come first. The accessors return the live
 * lists, so callers add and remove entries through them.
 */
package com.brirelio.pro.collections.model;

import java.util.ArrayList;
import java.util.List;

public final class CollectionsWorkspace {

    public static final int FORMAT_VERSION = 1;

    /**
     * An Integer rather than an int, so it can be null; normalizeLists does not set it.
     */
    private Integer formatVersion;
    private List<Customer> customers;
    private List<Mandate> mandates;
    private List<CollectionBatch> batches;
    private List<ExportRecord> exports;

    public static CollectionsWorkspace empty() {
        CollectionsWorkspace workspace = new CollectionsWorkspace();
        workspace.formatVersion = FORMAT_VERSION;
        workspace.customers = new ArrayList<Customer>();
        workspace.mandates = new ArrayList<Mandate>();
        workspace.batches = new ArrayList<CollectionBatch>();
        workspace.exports = new ArrayList<ExportRecord>();
        return workspace;
    }

    public Integer getFormatVersion() {
        return formatVersion;
    }

    public List<Customer> customers() {
        return customers;
    }

    public List<Mandate> mandates() {
        return mandates;
    }

    public List<CollectionBatch> batches() {
        return batches;
    }

    public List<ExportRecord> exports() {
        return exports;
    }

    public void normalizeLists() {
        if (customers == null) {
            customers = new ArrayList<Customer>();
        }
        if (mandates == null) {
            mandates = new ArrayList<Mandate>();
        }
        if (batches == null) {
            batches = new ArrayList<CollectionBatch>();
        }
        if (exports == null) {
            exports = new ArrayList<ExportRecord>();
        }
    }

    public Customer findCustomer(String id) {
        // Each find method does a linear scan and returns the first entry with an equal id, or
        // null if none matches. An entry with a null id makes the scan throw.
        for (Customer customer : customers) {
            if (customer.getId().equals(id)) {
                return customer;
            }
        }
        return null;
    }

    public Mandate findMandate(String id) {
        for (Mandate mandate : mandates) {
            if (mandate.getId().equals(id)) {
                return mandate;
            }
        }
        return null;
    }

    public CollectionBatch findBatch(String id) {
        for (CollectionBatch batch : batches) {
            if (batch.getId().equals(id)) {
                return batch;
            }
        }
        return null;
    }

    public ExportRecord findExport(String id) {
        for (ExportRecord export : exports) {
            if (export.getId().equals(id)) {
                return export;
            }
        }
        return null;
    }
}
