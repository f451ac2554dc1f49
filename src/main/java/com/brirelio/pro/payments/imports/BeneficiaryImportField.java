/*
 * Lists the columns a beneficiary import file may carry. Each constant has a display label, a
 * template header, a required flag and a list of lowercase header spellings. Header matching is
 * handed to ImportColumns.recognizes with that list, so the matching rules live there and not
 * here. Only NAME and IBAN are marked required.
 */
package com.brirelio.pro.payments.imports;

import com.brirelio.pro.collections.imports.ImportColumn;
import com.brirelio.pro.collections.imports.ImportColumns;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Columns a beneficiary file can contain. */
public enum BeneficiaryImportField implements ImportColumn {
    /**
     * For every constant the label and the template header are the same text, and the synonyms
     * include French spellings as well as English ones.
     */
    NAME("Beneficiary name", "Beneficiary name", true,
            "beneficiary name", "beneficiary", "name", "supplier name", "supplier", "payee",
            "payee name", "creditor name", "nom", "beneficiaire"),
    /**
     * The employee id and number spellings let a staff list feed the same reference column as a
     * supplier list.
     */
    REFERENCE("Beneficiary reference", "Beneficiary reference", false,
            "beneficiary reference", "reference", "supplier reference", "supplier id",
            "supplier number", "supplier code", "vendor id", "vendor number",
            "payee reference", "employee id", "employee number"),
    IBAN("IBAN", "IBAN", true,
            "iban", "beneficiary iban", "supplier iban", "creditor iban", "payee iban"),
    /**
     * "swift" and "bic swift" let files that head the column with the SWIFT term map to this
     * field.
     */
    BIC("BIC", "BIC", false,
            "bic", "beneficiary bic", "supplier bic", "creditor bic", "payee bic",
            "swift", "bic swift"),
    DEFAULT_AMOUNT("Default amount", "Default amount", false,
            "default amount", "usual amount", "standard amount"),
    DEFAULT_REMITTANCE("Default remittance", "Default remittance", false,
            "default remittance", "usual remittance", "standard remittance"),
    /**
     * The address constants are read together by the planner into one postal address, not field by
     * field.
     */
    STREET("Street", "Street", false,
            "street", "street name", "rue"),
    BUILDING_NUMBER("Building number", "Building number", false,
            "building number", "house number", "street number"),
    POSTCODE("Postcode", "Postcode", false,
            "postcode", "post code", "postal code", "zip", "zip code", "code postal"),
    TOWN("Town", "Town", false,
            "town", "city", "town name", "ville"),
    COUNTRY("Country", "Country", false,
            "country", "country code", "pays");

    private final String label;
    private final String templateHeader;
    private final boolean required;
    /**
     * Each constant holds one read-only wrapper over its synonym array, so code reading the list
     * through ImportColumns cannot change it.
     */
    private final List<String> synonyms;

    BeneficiaryImportField(String label, String templateHeader, boolean required, String... synonyms) {
        this.label = label;
        this.templateHeader = templateHeader;
        this.required = required;
        this.synonyms = Collections.unmodifiableList(Arrays.asList(synonyms));
    }

    @Override public String getLabel() { return label; }

    @Override public String getTemplateHeader() { return templateHeader; }

    @Override public boolean isRequired() { return required; }

    /**
     * Whether case or surrounding spaces matter when matching a header is decided by
     * ImportColumns.recognizes, not by this enum.
     */
    @Override public boolean recognizes(String header) {
        return ImportColumns.recognizes(synonyms, header);
    }
}
