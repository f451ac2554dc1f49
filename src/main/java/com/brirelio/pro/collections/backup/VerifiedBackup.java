/*
 * Holds what a verified backup contains: item counts, raw workspace, profile and mapping bytes,
 * archived files by name, an optional business-configuration object, optional payments content and
 * warnings. Code in this package reads the fields directly, while the public getters report counts
 * and turn nulls into presence flags. For example, isPaymentsIncluded is false and every payment
 * count is 0 when payments is null.
 */
package com.brirelio.pro.collections.backup;

/** A backup whose contents have been verified before it is offered for restore. */
public final class VerifiedBackup {
    final java.nio.file.Path file;
    final java.time.Instant createdAt;
    final String applicationVersion;
    final int customers, mandates, batches, exports;
    final byte[] workspaceJson;
    /**
     * Keyed by name; getArchivedXmlFiles reports the number of entries rather than a stored count.
     */
    final java.util.Map<String, byte[]> archives;
    /**
     * The included flags are kept apart from the byte arrays, and the getters report the flags
     * without looking at the bytes.
     */
    final boolean profilesIncluded;
    final byte[] profiles;
    final int debtorProfiles;
    final int creditorProfiles;
    final boolean mappingsIncluded;
    final byte[] mappings;
    final int mappingCount;
    /**
     * Null when the backup carries no business configuration; isBusinessConfigIncluded and
     * getBusinessConfigSections both depend on that null.
     */
    final com.google.gson.JsonObject businessConfig;
    final java.util.List<String> warnings;
    final int backupFormatVersion;
    /**
     * Null when the backup has no payment data, which the payment getters turn into false and zero
     * counts.
     */
    final PaymentsContent payments;
    final java.util.Set<String> debtorProfileIds;

    /** The payment data contained in the backup. */
    static final class PaymentsContent {
        final byte[] workspaceJson;
        final java.util.Map<String, byte[]> archives;
        final int beneficiaries, batches, exports;

        PaymentsContent(byte[] workspaceJson, java.util.Map<String, byte[]> archives, int beneficiaries,
                int batches, int exports) {
            this.workspaceJson = workspaceJson;
            // The map is copied into an insertion-ordered map before wrapping, so later changes to
            // the caller's map do not alter the entries or their count.
            this.archives = java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(archives));
            this.beneficiaries = beneficiaries;
            this.batches = batches;
            this.exports = exports;
        }
    }

    /**
     * Package-private, so only code in this package can construct one; a null archives map,
     * warnings list or debtorProfileIds set throws NullPointerException from the collection
     * copies.
     */
    VerifiedBackup(java.nio.file.Path file, java.time.Instant createdAt, String applicationVersion,
            int customers, int mandates, int batches, int exports, byte[] workspaceJson,
            java.util.Map<String, byte[]> archives, boolean profilesIncluded, byte[] profiles,
            int debtorProfiles, int creditorProfiles, boolean mappingsIncluded, byte[] mappings,
            int mappingCount, com.google.gson.JsonObject businessConfig, java.util.List<String> warnings,
            int backupFormatVersion, PaymentsContent payments, java.util.Set<String> debtorProfileIds) {
        this.backupFormatVersion = backupFormatVersion;
        this.payments = payments;
        // Copied in the caller's iteration order, so getDebtorProfileIds returns the identifiers
        // in that order and cannot be modified.
        this.debtorProfileIds = java.util.Collections.unmodifiableSet(
                new java.util.LinkedHashSet<>(debtorProfileIds));
        this.file = file; this.createdAt = createdAt; this.applicationVersion = applicationVersion;
        this.customers = customers; this.mandates = mandates; this.batches = batches; this.exports = exports;
        this.workspaceJson = workspaceJson;
        this.archives = java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(archives));
        this.profilesIncluded = profilesIncluded; this.profiles = profiles;
        this.debtorProfiles = debtorProfiles; this.creditorProfiles = creditorProfiles;
        this.mappingsIncluded = mappingsIncluded; this.mappings = mappings;
        this.mappingCount = mappingCount; this.businessConfig = businessConfig;
        // Copied and wrapped like the other collections, so getWarnings returns a list callers
        // cannot change.
        this.warnings = java.util.Collections.unmodifiableList(new java.util.ArrayList<>(warnings));
    }
    public java.nio.file.Path getFile() { return file; }
    public java.time.Instant getCreatedAt() { return createdAt; }
    public String getApplicationVersion() { return applicationVersion; }
    public int getCustomers() { return customers; }
    public int getMandates() { return mandates; }
    public int getBatches() { return batches; }
    public int getExports() { return exports; }
    public int getArchivedXmlFiles() { return archives.size(); }
    public boolean isProfilesIncluded() { return profilesIncluded; }
    public int getDebtorProfiles() { return debtorProfiles; }

    public int getCreditorProfiles() { return creditorProfiles; }

    public boolean isMappingsIncluded() { return mappingsIncluded; }

    public int getMappings() { return mappingCount; }

    public boolean isBusinessConfigIncluded() { return businessConfig != null; }

    public int getBackupFormatVersion() { return backupFormatVersion; }

    public boolean isPaymentsIncluded() { return payments != null; }

    /**
     * The payment getters share one rule: with payments absent each reports 0 rather than
     * throwing.
     */
    public int getBeneficiaries() { return payments == null ? 0 : payments.beneficiaries; }

    public int getPaymentBatches() { return payments == null ? 0 : payments.batches; }

    public int getPaymentExports() { return payments == null ? 0 : payments.exports; }

    public int getPaymentArchivedXmlFiles() { return payments == null ? 0 : payments.archives.size(); }

    /** The unmodifiable set of debtor-profile identifiers in this backup. */
    public java.util.Set<String> getDebtorProfileIds() { return debtorProfileIds; }

    public java.util.List<String> getBusinessConfigSections() {
        // Builds a new list of the top-level keys on each call, in the JsonObject's key order, so
        // changing the returned list does not touch the backup.
        return businessConfig == null ? java.util.Collections.emptyList() : new java.util.ArrayList<>(businessConfig.keySet());
    }

    public java.util.List<String> getWarnings() { return warnings; }
}
