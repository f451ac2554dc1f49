/*
 * Describes a backup's format versions, application, item counts and entries with their size and
 * SHA-256. Fields are package-private with no setters, so only code in the backup package can fill
 * them. The payment fields are boxed so that a manifest without them can be told apart, and their
 * getters turn an absent value into false or 0.
 */
package com.brirelio.pro.collections.backup;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of a backup: format versions, application, contents and counts.
 */
public final class BackupManifest {

    /** Application name recorded in every backup. */
    public static final String APPLICATION = "SEPA Generator Pro";

    int backupFormatVersion;
    String createdAt;
    String application;
    String applicationVersion;
    int workspaceFormatVersion;

    /**
     * Null when the manifest has no payment information; isPaymentsIncluded then returns false.
     */
    Boolean paymentsIncluded;
    Integer paymentsWorkspaceFormatVersion;

    Counts counts;
    /**
     * The list getters return these live lists, not copies, so changes through them alter the
     * manifest.
     */
    List<Entry> entries = new ArrayList<Entry>();
    List<String> notes = new ArrayList<String>();

    public int getBackupFormatVersion() {
        return backupFormatVersion;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getApplication() {
        return application;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public int getWorkspaceFormatVersion() {
        return workspaceFormatVersion;
    }

    public boolean isPaymentsIncluded() {
        return Boolean.TRUE.equals(paymentsIncluded);
    }

    /**
     * An absent payments format version reads as 0.
     */
    public int getPaymentsWorkspaceFormatVersion() {
        return paymentsWorkspaceFormatVersion == null
                ? 0 : paymentsWorkspaceFormatVersion.intValue();
    }

    public Counts getCounts() {
        return counts;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public List<String> getNotes() {
        return notes;
    }

    /** Item counts recorded in the backup; missing payment counts read as 0. */
    public static final class Counts {

        int customers;
        int mandates;
        int batches;
        int exports;

        /**
         * Boxed like the manifest's payment fields; a null count reads as 0 through its getter.
         */
        Integer beneficiaries;
        Integer paymentBatches;
        Integer paymentExports;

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

        public int getBeneficiaries() {
            return beneficiaries == null ? 0 : beneficiaries.intValue();
        }

        public int getPaymentBatches() {
            return paymentBatches == null ? 0 : paymentBatches.intValue();
        }

        public int getPaymentExports() {
            return paymentExports == null ? 0 : paymentExports.intValue();
        }
    }

    /**
     * Path, size and SHA-256 of one entry of the backup.
     */
    public static final class Entry {

        String path;
        long size;
        String sha256;

        /**
         * Leaves every field at its default: null path and hash, and size 0.
         */
        Entry() {
        }

        Entry(String path, long size, String sha256) {
            this.path = path;
            this.size = size;
            this.sha256 = sha256;
        }

        public String getPath() {
            return path;
        }

        public long getSize() {
            return size;
        }

        public String getSha256() {
            return sha256;
        }
    }
}
