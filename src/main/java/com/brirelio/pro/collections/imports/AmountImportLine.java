package com.brirelio.pro.collections.imports;

/**
 * What one collection already holds for one payment. This is the comparison
 * baseline of an amount import: it shows what will be replaced, and it lets
 * the import recognise a row that does not change anything. Selection status
 * takes part in the baseline too.
 */
public final class AmountImportLine {

    private final String mandateId;
    private final String amount;
    private final String remittance;
    private final boolean included;

    public AmountImportLine(String mandateId, String amount, String remittance, boolean included) {
        this.mandateId = mandateId;
        this.amount = amount;
        this.remittance = remittance;
        this.included = included;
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

    public boolean isIncluded() {
        return included;
    }

    String signature() {
        return mandateId + '\u0000' + amount + '\u0000' + remittance + '\u0000' + included;
    }
}
