/*
 * Holds the three top-level lists of the payments data and a format version. empty builds a fresh
 * instance at FORMAT_VERSION; an instance filled any other way may have null lists until
 * normalizeLists replaces them. The find methods iterate the lists directly, so one of these two
 * steps must come first. The list accessors return the live lists, and callers add, remove or
 * replace items in place.
 */
package com.brirelio.pro.payments.model;

import java.util.ArrayList;
import java.util.List;

/** Root document of the payments workspace: beneficiaries, batches and export records. */
public final class PaymentsWorkspace {

    public static final int FORMAT_VERSION = 1;

    /**
     * Boxed, so an absent value can stay null; normalizeLists does not set it.
     */
    private Integer formatVersion;
    private List<Beneficiary> beneficiaries;
    private List<PaymentBatch> batches;
    private List<PaymentExportRecord> exports;

    public static PaymentsWorkspace empty() {
        PaymentsWorkspace workspace = new PaymentsWorkspace();
        workspace.formatVersion = FORMAT_VERSION;
        workspace.beneficiaries = new ArrayList<>();
        workspace.batches = new ArrayList<>();
        workspace.exports = new ArrayList<>();
        return workspace;
    }

    public Integer getFormatVersion() {
        return formatVersion;
    }

    public List<Beneficiary> beneficiaries() {
        return beneficiaries;
    }

    public List<PaymentBatch> batches() {
        return batches;
    }

    public List<PaymentExportRecord> exports() {
        return exports;
    }

    /** Replaces missing lists with empty ones. */
    public void normalizeLists() {
        if (beneficiaries == null) {
            beneficiaries = new ArrayList<>();
        }
        if (batches == null) {
            batches = new ArrayList<>();
        }
        if (exports == null) {
            exports = new ArrayList<>();
        }
    }

    public Beneficiary findBeneficiary(String beneficiaryId) {
        // A linear scan that returns the first match, so with duplicate ids the later entries are
        // never found; null comes back when nothing matches. findBatch and findExport work the
        // same way.
        for (Beneficiary beneficiary : beneficiaries) {
            if (beneficiary.getId().equals(beneficiaryId)) {
                return beneficiary;
            }
        }
        return null;
    }

    public PaymentBatch findBatch(String batchId) {
        for (PaymentBatch batch : batches) {
            if (batch.getId().equals(batchId)) {
                return batch;
            }
        }
        return null;
    }

    public PaymentExportRecord findExport(String exportId) {
        for (PaymentExportRecord export : exports) {
            if (export.getId().equals(exportId)) {
                return export;
            }
        }
        return null;
    }
}
