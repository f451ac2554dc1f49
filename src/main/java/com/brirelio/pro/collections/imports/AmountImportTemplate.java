package com.brirelio.pro.collections.imports;

import java.util.Collections;
import java.util.List;

/**
 * Builds the starter CSV offered next to the upload. Only the header row is
 * written, in the columns the importer understands.
 */
public final class AmountImportTemplate {

    public static final String FILE_NAME = "collections-amounts-template.csv";

    private AmountImportTemplate() {
    }

    /** The starter columns, in a stable order. */
    public static List<String> headers() {
        // Follows the enum's declaration order, so reordering the constants changes the template.
        return Collections.unmodifiableList(ImportColumns.templateHeaders(AmountImportField.values()));
    }

    /** The template as downloadable bytes, header line only. */
    public static byte[] csv() {
        return ImportColumns.headerOnlyCsv(headers());
    }
}
