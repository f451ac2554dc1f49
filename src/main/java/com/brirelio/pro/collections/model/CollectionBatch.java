/*
 * Holds a named collection batch for one creditor profile: scheme, version, collection date,
 * status, its lines and timestamps. The constructors copy the given line list, and getLines hands
 * out a read-only view. total adds up the line amounts. exported returns a new batch marked
 * EXPORTED and leaves the old one untouched.
 */
package com.brirelio.pro.collections.model;

import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.model.dd.DirectDebitVersion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CollectionBatch {

    private String id;
    private String creditorProfileId;
    private String name;
    private String collectionDate;
    private DirectDebitScheme scheme;
    private DirectDebitVersion version;
    private BatchStatus status;
    private List<BatchLine> lines;
    private String exportId;
    private String sourceBatchId;
    private long createdAt;
    private long updatedAt;

    public CollectionBatch() {
    }

    public CollectionBatch(String id, String creditorProfileId, String name, String collectionDate,
                           DirectDebitScheme scheme, DirectDebitVersion version, BatchStatus status,
                           List<BatchLine> lines, String exportId, long createdAt, long updatedAt) {
        // Delegates with a null source batch id.
        this(id, creditorProfileId, name, collectionDate, scheme, version, status, lines, exportId, null,
                createdAt, updatedAt);
    }

    public CollectionBatch(String id, String creditorProfileId, String name, String collectionDate,
                           DirectDebitScheme scheme, DirectDebitVersion version, BatchStatus status,
                           List<BatchLine> lines, String exportId, String sourceBatchId,
                           long createdAt, long updatedAt) {
        this.id = id;
        this.sourceBatchId = sourceBatchId;
        this.creditorProfileId = creditorProfileId;
        this.name = name;
        this.collectionDate = collectionDate;
        this.scheme = scheme;
        this.version = version;
        this.status = status;
        // Copies the list, so later changes to the caller's list do not reach the batch. A null
        // list makes the ArrayList constructor throw.
        this.lines = new ArrayList<BatchLine>(lines);
        this.exportId = exportId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public String getId() {
        return id;
    }

    public String getCreditorProfileId() {
        return creditorProfileId;
    }

    public String getName() {
        return name;
    }

    public String getCollectionDate() {
        return collectionDate;
    }

    public DirectDebitScheme getScheme() {
        return scheme;
    }

    public DirectDebitVersion getVersion() {
        return version;
    }

    public BatchStatus getStatus() {
        return status;
    }

    public String getExportId() {
        return exportId;
    }

    public String getSourceBatchId() {
        return sourceBatchId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public List<BatchLine> getLines() {
        // Lines stay null only on a batch built with the no-argument constructor, which is why an
        // empty list is returned in that case.
        return lines == null ? Collections.<BatchLine>emptyList() : Collections.unmodifiableList(lines);
    }

    public BigDecimal total() {
        // Starts at scale 2, and BigDecimal.add keeps the larger scale. Amounts "10.5" and "3"
        // give 10.50 and then 13.50. A null or non-numeric amount makes the BigDecimal constructor
        // throw.
        BigDecimal sum = BigDecimal.ZERO.setScale(2);
        for (BatchLine line : getLines()) {
            sum = sum.add(new BigDecimal(line.getAmount()));
        }
        return sum;
    }

    /**
     * Keeps id, source batch id and createdAt, sets updatedAt to now and records the export id.
     * The read-only line view is copied again by the constructor.
     */
    public CollectionBatch exported(String exportRecordId, long now) {
        return new CollectionBatch(id, creditorProfileId, name, collectionDate, scheme, version,
                BatchStatus.EXPORTED, getLines(), exportRecordId, sourceBatchId, createdAt, now);
    }
}
