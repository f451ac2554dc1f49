/*
 * Holds one pain.008 collection row as read from CSV. opencsv fills each field from the column
 * whose header matches its @CsvBindByName, and Bean Validation then checks the annotated
 * constraints. Every value, including the amount and the dates, is stored as the raw string, so
 * malformed text still loads and is left for the validators to judge instead of failing during
 * conversion. sequenceType() turns the stored code into the SequenceType enum when it is asked
 * for.
 */
package com.brirelio.model.dd;

import com.opencsv.bean.CsvBindByName;
import com.brirelio.model.ValidAmount;
import com.brirelio.model.ValidBic;
import com.brirelio.model.ValidIban;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

/**
 * One pain.008 direct-debit transaction: who pays, how much, which mandate authorises the
 * collection, and what sequence of collections it belongs to.
 */
public class DirectDebitTransactionInformation {

    @CsvBindByName(column = "name")
    @NotBlank(message = "The debtor's name is mandatory. Please provide the payer's name in the name column")
    @Size(max = 70, message = "The debtor's name must not exceed 70 characters")
    private String debtorName;

    @CsvBindByName(column = "IBAN")
    @NotBlank(message = "The debtor IBAN is mandatory. Please provide the payer's IBAN in the IBAN column")
    @ValidIban
    private String debtorIban;

    @CsvBindByName(column = "BIC")
    @ValidBic
    private String debtorBic;

    @CsvBindByName(column = "amount")
    @NotBlank(message = "The transaction amount is mandatory. Please provide an amount in the amount column (e.g. 1250.50)")
    @ValidAmount
    private String amount;

    /**
     * The column is mandatory and capped at 35 characters, the same limit the mandate reference
     * has.
     */
    @CsvBindByName(column = "end_to_end_id")
    @NotBlank(message = "The end-to-end identifier is mandatory. Please provide a reference in the end_to_end_id column")
    @Size(max = 35, message = "The end-to-end identifier must not exceed 35 characters")
    private String endToEndId;

    @CsvBindByName(column = "information")
    @Size(max = 140, message = "The remittance information must not exceed 140 characters")
    private String remittanceInformation;

    @CsvBindByName(column = "mandate_id")
    @NotBlank(message = "The mandate reference (RUM) is mandatory. Please provide it in the mandate_id column")
    @Size(max = 35, message = "The mandate reference must not exceed 35 characters")
    private String mandateId;

    /**
     * The date is kept as written. MandateCollectionDateRule.violation takes this raw string and
     * reports nothing when it is blank or unparseable, so the format check here is what catches
     * bad text.
     */
    @CsvBindByName(column = "mandate_signature_date")
    @NotBlank(message = "The mandate signature date is mandatory. Please provide it in the mandate_signature_date column (YYYY-MM-DD)")
    @ValidMandateSignatureDate
    private String mandateSignatureDate;

    @CsvBindByName(column = "sequence_type")
    @NotBlank(message = "The sequence type is mandatory. Please provide FRST, RCUR, OOFF or FNAL in the sequence_type column")
    @ValidSequenceType
    private String sequenceType;

    public String getDebtorName() {
        return debtorName;
    }

    public void setDebtorName(String debtorName) {
        this.debtorName = debtorName;
    }

    public String getDebtorIban() {
        return debtorIban;
    }

    public void setDebtorIban(String debtorIban) {
        this.debtorIban = debtorIban;
    }

    public String getDebtorBic() {
        return debtorBic;
    }

    public void setDebtorBic(String debtorBic) {
        this.debtorBic = debtorBic;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getEndToEndId() {
        return endToEndId;
    }

    public void setEndToEndId(String endToEndId) {
        this.endToEndId = endToEndId;
    }

    public String getRemittanceInformation() {
        return remittanceInformation;
    }

    public void setRemittanceInformation(String remittanceInformation) {
        this.remittanceInformation = remittanceInformation;
    }

    public String getMandateId() {
        return mandateId;
    }

    public void setMandateId(String mandateId) {
        this.mandateId = mandateId;
    }

    public String getMandateSignatureDate() {
        return mandateSignatureDate;
    }

    public void setMandateSignatureDate(String mandateSignatureDate) {
        this.mandateSignatureDate = mandateSignatureDate;
    }

    public String getSequenceType() {
        return sequenceType;
    }

    public void setSequenceType(String sequenceType) {
        this.sequenceType = sequenceType;
    }

    /** The resolved sequence type, or {@code null} when the raw value is not one of the codes. */
    public SequenceType sequenceType() {
        // The code is resolved on every call, so the result follows any later setSequenceType
        // call. An unrecognised code gives null rather than an exception.
        return SequenceType.fromCode(sequenceType);
    }

}
