/*
 * Models the payment lines for one debtor profile, with a name, execution date, PainVersion and
 * DRAFT or EXPORTED status. Lines are copied on construction and handed out read-only. total sums
 * their amounts. exported returns a new batch marked EXPORTED that carries the export id and
 * leaves this one unchanged.
 */
package com.brirelio.pro.payments.model;

import com.brirelio.model.PainVersion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PaymentBatch {

    private String id;
    private String debtorProfileId;
    private String name;
    private String executionDate;
    private PainVersion version;
    private PaymentBatchStatus status;
    private List<PaymentLine> lines;
    private String exportId;
    private String sourceBatchId;
    private long createdAt;
    private long updatedAt;

    public PaymentBatch() {
    }

    public PaymentBatch(String id, String debtorProfileId, String name, String executionDate,
            PainVersion version, PaymentBatchStatus status, List<PaymentLine> lines,
            String exportId, String sourceBatchId, long createdAt, long updatedAt) {
        this.id = id;
        this.debtorProfileId = debtorProfileId;
        this.name = name;
        this.executionDate = executionDate;
        this.version = version;
        this.status = status;
        // Copying separates the batch from the caller's list. A null list makes the ArrayList
        // constructor throw NullPointerException.
        this.lines = new ArrayList<>(lines);
        this.exportId = exportId;
        this.sourceBatchId = sourceBatchId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public String getId() {
        return id;
    }

    public String getDebtorProfileId() {
        return debtorProfileId;
    }

    public String getName() {
        return name;
    }

    public String getExecutionDate() {
        return executionDate;
    }

    public PainVersion getVersion() {
        return version;
    }

    public PaymentBatchStatus getStatus() {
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

    public List<PaymentLine> getLines() {
        // The no-argument constructor leaves lines null, so in that case this yields an empty
        // list.
        return lines == null ? Collections.emptyList() : Collections.unmodifiableList(lines);
    }

    public PaymentLine findLine(String lineId) {
        for (PaymentLine line : getLines()) {
            // The first line with a matching id wins; null is returned when none matches.
            if (line.getId().equals(lineId)) {
                return line;
            }
        }
        return null;
    }

    public BigDecimal total() {
        // Starting at scale 2 keeps at least two decimals: lines "10.5" and "2" give 12.50, and an
        // amount such as "1.005" raises the scale to 3. A non-numeric amount makes the BigDecimal
        // constructor throw NumberFormatException.
        BigDecimal total = BigDecimal.ZERO.setScale(2);
        for (PaymentLine line : getLines()) {
            total = total.add(new BigDecimal(line.getAmount()));
        }
        return total;
    }

    public PaymentBatch exported(String destinationExportId, long now) {
        // Keeps createdAt and sourceBatchId, sets updatedAt to now, and copies the lines again
        // into the new batch.
        return new PaymentBatch(id, debtorProfileId, name, executionDate, version,
                PaymentBatchStatus.EXPORTED, getLines(), destinationExportId, sourceBatchId,
                createdAt, now);
    }
}
