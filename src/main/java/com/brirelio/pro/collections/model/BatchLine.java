/*
 * Holds one line of a collection batch: the mandate it debits, an amount kept as text, a
 * remittance text and a sequence type, all set once through the constructor.
 */
package com.brirelio.pro.collections.model;

import com.brirelio.model.dd.SequenceType;

public final class BatchLine {

    private String id;
    private String mandateId;
    /**
     * Kept as text; CollectionBatch.total parses it with new BigDecimal, so it must be a non-null
     * decimal number string.
     */
    private String amount;
    private String remittance;
    private SequenceType sequenceType;

    public BatchLine() {
    }

    public BatchLine(String id, String mandateId, String amount, String remittance,
                     SequenceType sequenceType) {
        this.id = id;
        this.mandateId = mandateId;
        this.amount = amount;
        this.remittance = remittance;
        this.sequenceType = sequenceType;
    }

    public String getId() {
        return id;
    }

    public String getMandateId() {
        return mandateId;
    }

    public String getAmount() {
        return amount;
    }

    public String getRemittance() {
        return remittance;
    }

    public SequenceType getSequenceType() {
        return sequenceType;
    }
}
