/*
 * Stores one paid line as plain values at export time: line and beneficiary ids, name, bank
 * coordinates, address, amount, remittance and end-to-end id. Only the constructor sets the
 * fields, and they are read through getters.
 */
package com.brirelio.pro.payments.model;

import com.brirelio.model.PostalAddress;

/**
 * Exact snapshot of a paid receiver at the time of export. Editing the beneficiary afterwards
 * must not change the audit of a generated batch.
 */
public final class ExportedPayment {

    private String lineId;
    private String beneficiaryId;
    private String beneficiaryName;
    private String iban;
    private String bic;
    private PostalAddress address;
    private String amount;
    private String remittance;
    private String endToEndId;

    public ExportedPayment() {
    }

    public ExportedPayment(String lineId, String beneficiaryId, String beneficiaryName, String iban,
            String bic, PostalAddress address, String amount, String remittance, String endToEndId) {
        this.lineId = lineId;
        this.beneficiaryId = beneficiaryId;
        this.beneficiaryName = beneficiaryName;
        this.iban = iban;
        this.bic = bic;
        // Reuses Beneficiary.copyOf so this record keeps its own address object, apart from the
        // beneficiary it came from; null stays null.
        this.address = Beneficiary.copyOf(address);
        this.amount = amount;
        this.remittance = remittance;
        this.endToEndId = endToEndId;
    }

    public String getLineId() {
        return lineId;
    }

    public String getBeneficiaryId() {
        return beneficiaryId;
    }

    public String getBeneficiaryName() {
        return beneficiaryName;
    }

    public String getIban() {
        return iban;
    }

    public String getBic() {
        return bic;
    }

    public String getAmount() {
        return amount;
    }

    public String getRemittance() {
        return remittance;
    }

    public String getEndToEndId() {
        return endToEndId;
    }

    public PostalAddress getAddress() {
        // Returns a fresh copy, so a caller that edits the address cannot alter the exported
        // record.
        return Beneficiary.copyOf(address);
    }
}
