package com.brirelio.pro.collections.backup;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The raw Payments data captured inside a Collections backup: the workspace
 * document (its JSON bytes and stored version), the archive bytes (entry name →
 * bytes), and advisory counts.
 */
public final class PaymentsBackupSnapshot {

    private final byte[] workspaceJson;
    private final int workspaceFormatVersion;
    private final Map<String, byte[]> archives;
    private final int beneficiaries;
    private final int batches;
    private final int exports;

    /**
     * @param workspaceJson         raw workspace document bytes
     * @param workspaceFormatVersion the document's stored version
     * @param archives              archive entry name → raw bytes
     * @param beneficiaries         advisory beneficiary count
     * @param batches               advisory batch count
     * @param exports               advisory export count
     */
    public PaymentsBackupSnapshot(byte[] workspaceJson, int workspaceFormatVersion,
            Map<String, byte[]> archives, int beneficiaries, int batches, int exports) {
        // Defensive copies in both directions, so the snapshot cannot be changed through the
        // arrays passed in or handed out.
        this.workspaceJson = workspaceJson.clone();
        this.workspaceFormatVersion = workspaceFormatVersion;
        // The map is copied in entry order, but its byte arrays are shared and the getter returns
        // them as they are.
        this.archives = Collections.unmodifiableMap(new LinkedHashMap<>(archives));
        this.beneficiaries = beneficiaries;
        this.batches = batches;
        this.exports = exports;
    }

    public byte[] getWorkspaceJson() {
        return workspaceJson.clone();
    }

    public int getWorkspaceFormatVersion() {
        return workspaceFormatVersion;
    }

    /** Archive entry name → raw archive bytes. */
    public Map<String, byte[]> getArchives() {
        return archives;
    }

    public int getBeneficiaries() {
        return beneficiaries;
    }

    public int getBatches() {
        return batches;
    }

    public int getExports() {
        return exports;
    }
}
