package com.brirelio.pro.collections.imports;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The columns an amount import understands. Only {@link #AMOUNT} is required;
 * each amount must be matched to its payment by mandate reference or, failing
 * that, by customer reference, so one of those two has to be mapped.
 */
public enum AmountImportField implements ImportColumn {

    /**
     * Matched rows take the mandate reference first; the customer reference is only used when this
     * cell is empty.
     */
    MANDATE_REFERENCE("Mandate reference (RUM)", "Mandate reference",
            "mandate reference", "mandate id", "mandate ref", "mandate",
            "rum", "reference mandat"),

    /**
     * Uses the same synonyms as the customer import's external id, so one file can serve both
     * imports.
     */
    CUSTOMER_REFERENCE("Customer reference", "Customer reference",
            "customer reference", "customer id", "customer ref", "customer number",
            "external id", "client id", "reference client", "code client"),

    AMOUNT("Amount", "Amount",
            "amount", "monthly amount", "collection amount", "montant"),

    REMITTANCE("Remittance information", "Remittance",
            "remittance", "remittance information", "information", "description", "libelle");

    private final String label;
    private final String templateHeader;
    private final List<String> synonyms;

    AmountImportField(String label, String templateHeader, String... synonyms) {
        this.label = label;
        this.templateHeader = templateHeader;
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
        // The identifier columns are optional one by one; the mapping reports when neither is
        // mapped.
        return this == AMOUNT;
    }

    @Override
    public boolean recognizes(String header) {
        return ImportColumns.recognizes(synonyms, header);
    }
}
