package com.brirelio.pro.collections.backup;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The real business data in this installation: counts of what a restore would
 * replace, and whether anything is present at all.
 */
public final class CurrentBusinessData {

    /**
     * Package-private fields are read directly by the package; the getters serve callers outside
     * it.
     */
    final int customers;
    final int mandates;
    final int batches;
    final int exports;
    final boolean workspacePresent;
    final boolean profilesPresent;
    final int creditorProfiles;
    final int debtorProfiles;
    final boolean mappingsPresent;
    final int mappings;
    final List<String> businessConfigSections;
    final String protectionProblem;
    /** True when the collections workspace exists but cannot be read. */
    final boolean workspaceUnreadable;
    final Payments payments;

    /** The current Payments data counted alongside Collections. */
    static final class Payments {
        final int beneficiaries;
        final int batches;
        final int exports;
        final boolean unreadable;
        /** Debtor-profile ids the Payments data references. */
        final Set<String> debtorProfileIds;

        Payments(int beneficiaries, int batches, int exports, boolean unreadable,
                Set<String> debtorProfileIds) {
            this.beneficiaries = beneficiaries;
            this.batches = batches;
            this.exports = exports;
            this.unreadable = unreadable;
            // Copied into an unmodifiable set that keeps insertion order, so later changes to the
            // caller's set do not show here.
            this.debtorProfileIds = Collections.unmodifiableSet(
                    new LinkedHashSet<>(debtorProfileIds));
        }
    }

    CurrentBusinessData(int customers, int mandates, int batches, int exports, boolean workspacePresent,
            boolean profilesPresent, int creditorProfiles, int debtorProfiles, boolean mappingsPresent,
            int mappings, List<String> businessConfigSections, String protectionProblem,
            boolean workspaceUnreadable, Payments payments) {
        this.payments = payments;
        this.workspaceUnreadable = workspaceUnreadable;
        this.customers = customers;
        this.mandates = mandates;
        this.batches = batches;
        this.exports = exports;
        this.workspacePresent = workspacePresent;
        this.profilesPresent = profilesPresent;
        this.creditorProfiles = creditorProfiles;
        this.debtorProfiles = debtorProfiles;
        this.mappingsPresent = mappingsPresent;
        this.mappings = mappings;
        // The list is wrapped, not copied, so the caller must not change it afterwards.
        this.businessConfigSections = Collections.unmodifiableList(businessConfigSections);
        this.protectionProblem = protectionProblem;
    }

    public int getCustomers() {
        return customers;
    }

    public int getMandates() {
        return mandates;
    }

    public int getBatches() {
        return batches;
    }

    public int getExports() {
        return exports;
    }

    public int getCreditorProfiles() {
        return creditorProfiles;
    }

    public int getDebtorProfiles() {
        return debtorProfiles;
    }

    public int getMappings() {
        return mappings;
    }

    /** The business sections present in the application configuration. */
    public List<String> getBusinessConfigSections() {
        return businessConfigSections;
    }

    /** Why known protected entries could not be read here, or {@code null}. */
    public String getProtectionProblem() {
        return protectionProblem;
    }

    /** True when the collections workspace exists but cannot be read. */
    public boolean isWorkspaceUnreadable() {
        return workspaceUnreadable;
    }

    // --- Payments data ---

    public int getBeneficiaries() {
        return payments.beneficiaries;
    }

    public int getPaymentBatches() {
        return payments.batches;
    }

    public int getPaymentExports() {
        return payments.exports;
    }

    /** True when the payments data could not be read. */
    public boolean isPaymentsUnreadable() {
        return payments.unreadable;
    }

    /** Debtor-profile ids the Payments data references. */
    public Set<String> getPaymentDebtorProfileIds() {
        return payments.debtorProfileIds;
    }

    /** True when this installation holds any payments data at all. */
    public boolean hasPaymentsData() {
        // Unreadable Payments data counts as present: a restore would still replace it.
        return payments.beneficiaries + payments.batches + payments.exports > 0
                || payments.unreadable;
    }

    /** True when this installation holds anything a restore would replace. */
    public boolean hasData() {
        // workspacePresent, profilesPresent, mappingsPresent and workspaceUnreadable do not count
        // here; a protection problem does, since it implies protected entries exist.
        return customers + mandates + batches + exports + creditorProfiles + debtorProfiles + mappings > 0
                || !businessConfigSections.isEmpty() || protectionProblem != null
                || hasPaymentsData();
    }
}
