/*
 * Lists the columns a customer import can map, each with a display label, a header for the
 * template, a required flag, the name of the input field it fills and the lowercase header
 * synonyms used to recognise it. Header matching is delegated to ImportColumns.recognizes over
 * those synonyms.
 */
package com.brirelio.pro.collections.imports;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The columns a customer import understands.
 */
public enum CustomerImportField implements ImportColumn {

    /**
     * Four fields are required: customer name, mandate reference, debtor IBAN and signature date;
     * the rest may stay unmapped.
     */
    CUSTOMER_NAME("Customer name", "Customer name", true, "customerName",
            "customer name", "customer", "name", "debtor name",
            "client", "nom", "nom client"),

    /**
     * Same synonyms as the amount import's CUSTOMER_REFERENCE, so one header is recognised by both
     * imports.
     */
    EXTERNAL_ID("Customer reference", "Customer reference", false, "externalId",
            "customer reference", "customer id", "customer ref", "customer number",
            "external id", "client id", "reference client", "code client"),

    MANDATE_REFERENCE("Mandate reference (RUM)", "Mandate reference", true, "mandateReference",
            "mandate reference", "mandate id", "mandate ref", "mandate", "rum", "reference mandat"),

    DEBTOR_IBAN("Debtor IBAN", "Debtor IBAN", true, "debtorIban",
            "debtor iban", "iban"),

    DEBTOR_BIC("Debtor BIC", "Debtor BIC", false, "debtorBic",
            "debtor bic", "bic", "swift", "bic swift"),

    SIGNATURE_DATE("Signature date", "Signature date", true, "signatureDate",
            "signature date", "mandate signature date", "date of signature", "signed on", "date signature"),

    SCHEME("Scheme (CORE/B2B)", "Scheme", false, "scheme",
            "scheme", "mandate scheme", "direct debit scheme"),

    STATUS("Mandate status", "Mandate status", false, "status",
            "status", "mandate status"),

    /**
     * Shares the synonyms amount, monthly amount and montant with the amount import's AMOUNT
     * field, so the same header is recognised in both imports.
     */
    DEFAULT_AMOUNT("Default amount", "Default amount", false, "defaultAmount",
            "default amount", "amount", "monthly amount", "montant"),

    DEFAULT_REMITTANCE("Default remittance", "Default remittance", false, "defaultRemittance",
            "default remittance", "remittance", "remittance information",
            "information", "description", "libelle");

    private final String label;
    private final String templateHeader;
    private final boolean required;
    private final String inputField;
    private final List<String> synonyms;

    /**
     * Synonyms are wrapped unmodifiable over the varargs array, so callers cannot change the list
     * that recognizes reads.
     */
    CustomerImportField(String label, String templateHeader, boolean required,
            String inputField, String... synonyms) {
        this.label = label;
        this.templateHeader = templateHeader;
        this.required = required;
        this.inputField = inputField;
        this.synonyms = Collections.unmodifiableList(Arrays.asList(synonyms));
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getTemplateHeader() {
        return templateHeader;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    /** The name of the input field this column fills. */
    public String getInputField() {
        return inputField;
    }

    @Override
    public boolean recognizes(String header) {
        return ImportColumns.recognizes(synonyms, header);
    }
}
