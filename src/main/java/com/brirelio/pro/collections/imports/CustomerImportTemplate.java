/*
 * Builds the customer-and-mandate import template: one heading per CustomerImportField in
 * declaration order, returned as a read-only list or as a header-only UTF-8 CSV.
 */
package com.brirelio.pro.collections.imports;

import java.util.Collections;
import java.util.List;

public final class CustomerImportTemplate {

    public static final String FILE_NAME = "collections-customers-mandates-template.csv";

    private CustomerImportTemplate() {
    }

    public static List<String> headers() {
        return Collections.unmodifiableList(ImportColumns.templateHeaders(CustomerImportField.values()));
    }

    public static byte[] csv() {
        return ImportColumns.headerOnlyCsv(headers());
    }
}
