/*
 * Mutable, unvalidated form data for one customer and mandate, read by MandateRules.validate. The
 * FIELD_ constants are the field keys that CollectionIssue entries carry, so that each message can
 * be tied to the form field it concerns.
 */
package com.brirelio.pro.collections;

import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.pro.collections.model.MandateStatus;

import java.time.LocalDate;

/**
 * Form input for a customer and its mandate.
 */
public final class NewCustomerMandate {

    public static final String FIELD_CUSTOMER_NAME = "customerName";
    public static final String FIELD_EXTERNAL_ID = "externalId";
    public static final String FIELD_MANDATE_REFERENCE = "mandateReference";
    public static final String FIELD_DEBTOR_IBAN = "debtorIban";
    public static final String FIELD_DEBTOR_BIC = "debtorBic";
    public static final String FIELD_SIGNATURE_DATE = "signatureDate";
    public static final String FIELD_SCHEME = "scheme";
    public static final String FIELD_DEFAULT_AMOUNT = "defaultAmount";
    public static final String FIELD_DEFAULT_REMITTANCE = "defaultRemittance";

    /**
     * MandateRules.validate reads neither creditorProfileId nor status; it takes the creditor id
     * as a separate argument.
     */
    public String creditorProfileId;
    public String customerName;
    public String externalId;
    public String mandateReference;
    public String debtorIban;
    public String debtorBic;
    /**
     * Kept as a LocalDate; validation turns it into ISO text and reports it as missing when null.
     */
    public LocalDate signatureDate;
    public DirectDebitScheme scheme;
    public String defaultAmount;
    public String defaultRemittance;
    public MandateStatus status;
}
