package com.brirelio.pro.collections.backup;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Everything included in a backup package: the workspace JSON document and raw
 * copies of the durable archives of a single workspace state. The snapshot is
 * captured in memory, so writing can continue off the UI thread while the
 * in-memory state keeps changing.
 *
 * <p>Optionally carries the payments data too, see {@link #withPayments}.</p>
 */
public final class BackupSnapshot {

    private final byte[] workspaceJson;
    private final int workspaceFormatVersion;
    /** Entry name inside the zip to content. */
    private final Map<String, byte[]> archives;
    private final int customers;
    private final int mandates;
    private final int batches;
    private final int exports;
    private final PaymentsBackupSnapshot payments;

    public BackupSnapshot(byte[] workspaceJson, int workspaceFormatVersion,
                          Map<String, byte[]> archives,
                          int customers, int mandates, int batches, int exports) {
        this(workspaceJson, workspaceFormatVersion, archives,
                customers, mandates, batches, exports, null);
    }

    private BackupSnapshot(byte[] workspaceJson, int workspaceFormatVersion,
                           Map<String, byte[]> archives,
                           int customers, int mandates, int batches, int exports,
                           PaymentsBackupSnapshot payments) {
        // Copied so later changes to the caller's array cannot alter the captured state.
        this.workspaceJson = workspaceJson.clone();
        this.workspaceFormatVersion = workspaceFormatVersion;
        // The map is copied and read-only but its byte arrays are shared, not cloned, and are
        // returned as they are.
        this.archives = Collections.unmodifiableMap(new LinkedHashMap<>(archives));
        this.customers = customers;
        this.mandates = mandates;
        this.batches = batches;
        this.exports = exports;
        this.payments = payments;
    }

    /** A copy of this snapshot that also carries the payments data. */
    public BackupSnapshot withPayments(PaymentsBackupSnapshot payments) {
        // Arrays are reused without another copy since this instance never modifies them.
        return new BackupSnapshot(workspaceJson, workspaceFormatVersion, archives,
                customers, mandates, batches, exports, payments);
    }

    public PaymentsBackupSnapshot getPayments() {
        // Null unless the snapshot was built by withPayments.
        return payments;
    }

    public byte[] getWorkspaceJson() {
        return workspaceJson.clone();
    }

    public int getWorkspaceFormatVersion() {
        return workspaceFormatVersion;
    }

    public Map<String, byte[]> getArchives() {
        return archives;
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
}
