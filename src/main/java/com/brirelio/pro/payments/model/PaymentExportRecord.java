/*
 * Captures what one export produced: the batch id and name, a DebtorSnapshot, PainVersion,
 * execution date, message id, transaction count, total amount as text, a sha256 value, archive
 * file name, creation time and the exported lines. It also holds a destination path and state and
 * an optional upload report time. The content is fixed once built. withDestination and
 * withUploadReported each return a new record that changes only their own part, so callers must
 * put the returned record in place of the old one for the change to be seen.
 */
package com.brirelio.pro.payments.model;

import com.brirelio.model.PainVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Record of an exported payment batch. Its lines are a snapshot, so later edits of the draft
 * don't affect lines already exported.
 */
public final class PaymentExportRecord {

    private String id;
    private String batchId;
    private String batchName;
    private DebtorSnapshot debtor;
    private PainVersion version;
    private String executionDate;
    private String messageId;
    private int transactionCount;
    private String totalAmount;
    private String sha256;
    private String archiveFileName;
    private long createdAt;
    private String destinationPath;
    private PaymentDestinationState destinationState;
    private List<ExportedPayment> lines;
    /** When the upload was reported; null while it hasn't been. */
    private Long uploadReportedAt;

    public PaymentExportRecord() {
    }

    public PaymentExportRecord(String id, String batchId, String batchName, DebtorSnapshot debtor,
            PainVersion version, String executionDate, String messageId, int transactionCount,
            String totalAmount, String sha256, String archiveFileName, long createdAt,
            String destinationPath, PaymentDestinationState destinationState,
            List<ExportedPayment> lines) {
        this.id = id;
        this.batchId = batchId;
        this.batchName = batchName;
        this.debtor = debtor;
        this.version = version;
        this.executionDate = executionDate;
        this.messageId = messageId;
        this.transactionCount = transactionCount;
        this.totalAmount = totalAmount;
        this.sha256 = sha256;
        this.archiveFileName = archiveFileName;
        this.createdAt = createdAt;
        this.destinationPath = destinationPath;
        this.destinationState = destinationState;
        // Copied so the record owns its lines; a null list makes this throw NullPointerException.
        // A record from the no-argument constructor has null lines, and getLines turns those into
        // an empty list.
        this.lines = new ArrayList<>(lines);
    }

    public String getId() {
        return id;
    }

    public String getBatchId() {
        return batchId;
    }

    public String getBatchName() {
        return batchName;
    }

    public DebtorSnapshot getDebtor() {
        return debtor;
    }

    public PainVersion getVersion() {
        return version;
    }

    public String getExecutionDate() {
        return executionDate;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getTransactionCount() {
        return transactionCount;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public String getSha256() {
        return sha256;
    }

    public String getArchiveFileName() {
        return archiveFileName;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getDestinationPath() {
        return destinationPath;
    }

    public PaymentDestinationState getDestinationState() {
        return destinationState;
    }

    /** Null until an upload has been reported. */
    public Long getUploadReportedAt() {
        return uploadReportedAt;
    }

    public boolean isUploadReported() {
        return uploadReportedAt != null;
    }

    public List<ExportedPayment> getLines() {
        return lines == null ? Collections.emptyList() : Collections.unmodifiableList(lines);
    }

    public PaymentExportRecord withDestination(String nextPath,
            PaymentDestinationState nextState) {
        // getLines returns a read-only view, and the constructor copies it into a new list, so the
        // two records never share a line list. The DebtorSnapshot reference, however, is shared
        // between them.
        PaymentExportRecord updated = new PaymentExportRecord(id, batchId, batchName, debtor,
                version, executionDate, messageId, transactionCount, totalAmount, sha256,
                archiveFileName, createdAt, nextPath, nextState, getLines());
        // The constructor has no parameter for the upload time, so it is carried over here.
        // Without this line, moving an archive would make an upload that was already reported look
        // unreported.
        updated.uploadReportedAt = this.uploadReportedAt;
        return updated;
    }

    /** Records the upload report timestamp without changing the archived content. */
    public PaymentExportRecord withUploadReported(Long reportedAt) {
        // Calls withDestination with the current path and state only to copy every field, then
        // overwrites the upload time. Passing null clears an earlier report.
        PaymentExportRecord updated = withDestination(destinationPath, destinationState);
        updated.uploadReportedAt = reportedAt;
        return updated;
    }
}
