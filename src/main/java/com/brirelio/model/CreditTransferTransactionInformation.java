package com.brirelio.model;

import com.opencsv.bean.CsvRecurse;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One credit transfer ({@code CdtTrfTxInf}), bound from one CSV row. The fields are declared in
 * the element order of the schema: PmtId, Amt, CdtrAgt, Cdtr, CdtrAcct, RmtInf.
 *
 * <p>opencsv creates every nested part of a row, even when its cells are empty; the nested parts
 * that are optional (the creditor agent, the remittance information and the creditor's address)
 * must be set to {@code null} when blank before the row is marshalled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CreditTransferTransactionInformation {

    @CsvRecurse
    @Valid
    @XmlElement(name = "PmtId")
    private PaymentIdentification paymentIdentification;

    /** The field name is the start of the amount's property path ("amount..."). */
    @CsvRecurse
    @Valid
    @XmlElement(name = "Amt")
    private Amount amount;

    /** Required by pain.001.001.02 only; callers building .03 or .09 skip this violation. */
    @CsvRecurse
    @Valid
    @NotNull(message = "The creditor BIC is mandatory for pain.001.001.02. Please provide it in the BIC column")
    @XmlElement(name = "CdtrAgt")
    private CreditorAgent creditorAgent;

    @CsvRecurse
    @Valid
    @XmlElement(name = "Cdtr")
    private Creditor creditor;

    @CsvRecurse
    @Valid
    @XmlElement(name = "CdtrAcct")
    private CreditorAccount creditorAccount;

    @CsvRecurse
    @Valid
    @XmlElement(name = "RmtInf")
    private RemittanceInformation remittanceInformation;

    public CreditTransferTransactionInformation() {
    }

    public CreditTransferTransactionInformation(PaymentIdentification paymentIdentification, Amount amount) {
        this.paymentIdentification = paymentIdentification;
        this.amount = amount;
    }

    public PaymentIdentification getPaymentIdentification() {
        return paymentIdentification;
    }

    public Amount getAmount() {
        return amount;
    }

    public CreditorAgent getCreditorAgent() {
        return creditorAgent;
    }

    public void setCreditorAgent(CreditorAgent creditorAgent) {
        this.creditorAgent = creditorAgent;
    }

    public Creditor getCreditor() {
        return creditor;
    }

    public void setCreditor(Creditor creditor) {
        this.creditor = creditor;
    }

    public CreditorAccount getCreditorAccount() {
        return creditorAccount;
    }

    public void setCreditorAccount(CreditorAccount creditorAccount) {
        this.creditorAccount = creditorAccount;
    }

    public RemittanceInformation getRemittanceInformation() {
        return remittanceInformation;
    }

    public void setRemittanceInformation(RemittanceInformation remittanceInformation) {
        this.remittanceInformation = remittanceInformation;
    }
}
