/*
 * Holds one payment line: its id, the id of the beneficiary to pay, an amount kept as text, and a
 * remittance string.
 */
package com.brirelio.pro.payments.model;

public final class PaymentLine {

    private String id;
    private String beneficiaryId;
    /**
     * PaymentBatch.total parses this with BigDecimal, so there it must be a plain decimal number.
     */
    private String amount;
    private String remittance;

    public PaymentLine() {
    }

    public PaymentLine(String id, String beneficiaryId, String amount, String remittance) {
        this.id = id;
        this.beneficiaryId = beneficiaryId;
        this.amount = amount;
        this.remittance = remittance;
    }

    public String getId() {
        return id;
    }

    public String getBeneficiaryId() {
        return beneficiaryId;
    }

    public String getAmount() {
        return amount;
    }

    public String getRemittance() {
        return remittance;
    }
}
