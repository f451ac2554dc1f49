/*
 * Describes the payment-order fields a file column can be mapped to. Each constant carries a
 * display label, a template header, a required flag and a list of header synonyms. The
 * column-suggestion and problem-check code in PaymentImportMapping receives the whole enum through
 * its class object. recognizes hands this constant's synonyms to the shared header matcher.
 */
package com.brirelio.pro.payments.imports;

import com.brirelio.pro.collections.imports.ImportColumn;
import com.brirelio.pro.collections.imports.ImportColumns;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Payment-order CSV fields the operator may map to file columns. Only the amount
 * is required; {@link PaymentImportMapping#problems(java.util.List)} additionally
 * enforces that the beneficiary can be identified.
 */
public enum PaymentImportField implements ImportColumn {

    /**
     * The reference and IBAN are optional here, but PaymentImportMapping.problems still reports a
     * problem unless at least one of them is mapped.
     */
    BENEFICIARY_REFERENCE("Beneficiary reference", "Beneficiary reference", false,
            "beneficiary reference", "supplier reference", "supplier id",
            "supplier number", "supplier code",
            "vendor id", "vendor number", "payee reference",
            "employee id", "employee number"),
    BENEFICIARY_NAME("Beneficiary name", "Beneficiary name", false,
            "beneficiary name", "beneficiary", "name", "supplier name",
            "supplier", "payee", "payee name", "creditor name",
            "nom", "beneficiaire"),
    IBAN("IBAN", "IBAN", false,
            "iban", "beneficiary iban", "supplier iban", "creditor iban", "payee iban"),
    BIC("BIC", "BIC", false,
            "bic", "beneficiary bic", "supplier bic", "creditor bic", "payee bic",
            "swift", "bic swift"),
    /**
     * AMOUNT is the only constant whose required flag is true.
     */
    AMOUNT("Amount", "Amount", true,
            "amount", "payment amount", "montant"),
    /**
     * Its label and template header differ, unlike every other constant.
     */
    REMITTANCE("Remittance information", "Remittance", false,
            "remittance", "remittance text", "remittance information", "information",
            "description", "libelle", "communication");

    private final String label;
    private final String templateHeader;
    private final boolean required;
    private final List<String> synonyms;

    PaymentImportField(String label, String templateHeader, boolean required,
            String... synonyms) {
        this.label = label;
        this.templateHeader = templateHeader;
        this.required = required;
        // The varargs array is wrapped and made read-only, so no caller can change a constant's
        // synonyms.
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

    @Override
    public boolean recognizes(String header) {
        return ImportColumns.recognizes(synonyms, header);
    }
}
