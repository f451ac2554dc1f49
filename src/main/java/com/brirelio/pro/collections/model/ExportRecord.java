/*
 * Records one export of a batch: batch id and name, a creditor snapshot, scheme, version,
 * collection date, message id, line count, total as text, a SHA-256 value, an archive file name
 * and a per-line copy of the data exported. It also holds a destination path with its state and
 * the time an upload was reported. Changes never alter a record in place; withDestination and
 * withUploadReported return copies.
 */
package com.brirelio.pro.collections.model;

import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.model.dd.DirectDebitVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ExportRecord {

    private String id;
    private String batchId;
    private String batchName;
    private CreditorSnapshot creditor;
    private DirectDebitScheme scheme;
    private DirectDebitVersion version;
    private String collectionDate;
    private String messageId;
    private int transactionCount;
    private String totalAmount;
    private String sha256;
    private String archiveFileName;
    private long createdAt;
    private String destinationPath;
    private DestinationState destinationState;
    private List<ExportedLine> lines;
    /**
     * Not a constructor argument; it is set only by the two copy methods, and null means no upload
     * has been reported.
     */
    private Long uploadReportedAt;

    public ExportRecord() {
    }

    public ExportRecord(String id, String batchId, String batchName, CreditorSnapshot creditor,
                        DirectDebitScheme scheme, DirectDebitVersion version, String collectionDate,
                        String messageId, int transactionCount, String totalAmount, String sha256,
                        String archiveFileName, long createdAt, String destinationPath,
                        DestinationState destinationState, List<ExportedLine> lines) {
        this.id = id;
        this.batchId = batchId;
        this.batchName = batchName;
        this.creditor = creditor;
        this.scheme = scheme;
        this.version = version;
        this.collectionDate = collectionDate;
        this.messageId = messageId;
        this.transactionCount = transactionCount;
        this.totalAmount = totalAmount;
        this.sha256 = sha256;
        this.archiveFileName = archiveFileName;
        this.createdAt = createdAt;
        this.destinationPath = destinationPath;
        this.destinationState = destinationState;
        // Copies the lines, so the caller's list can change without affecting the record. A null
        // list makes the ArrayList constructor throw.
        this.lines = new ArrayList<ExportedLine>(lines);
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

    public CreditorSnapshot getCreditor() {
        return creditor;
    }

    public DirectDebitScheme getScheme() {
        return scheme;
    }

    public DirectDebitVersion getVersion() {
        return version;
    }

    public String getCollectionDate() {
        return collectionDate;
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

    public DestinationState getDestinationState() {
        return destinationState;
    }

    public Long getUploadReportedAt() {
        return uploadReportedAt;
    }

    public boolean isUploadReported() {
        return uploadReportedAt != null;
    }

    public List<ExportedLine> getLines() {
        // Lines stay null only on a record built with the no-argument constructor, which is why an
        // empty list is returned in that case.
        return lines == null ? Collections.<ExportedLine>emptyList() : Collections.unmodifiableList(lines);
    }

    public ExportRecord withDestination(String path, DestinationState state) {
        ExportRecord record = new ExportRecord(id, batchId, batchName, creditor, scheme, version,
                collectionDate, messageId, transactionCount, totalAmount, sha256, archiveFileName,
                createdAt, path, state, getLines());
        // The constructor does not take this value, so it must be carried over here, otherwise
        // changing the destination would silently clear the upload report.
        record.uploadReportedAt = this.uploadReportedAt;
        return record;
    }

    public ExportRecord withUploadReported(Long reportedAt) {
        // Reuses withDestination with the current path and state to copy every other field. It
        // then replaces the report time, and passing null clears it.
        ExportRecord record = withDestination(destinationPath, destinationState);
        record.uploadReportedAt = reportedAt;
        return record;
    }
}
