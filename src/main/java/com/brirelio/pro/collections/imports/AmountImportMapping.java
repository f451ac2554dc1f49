package com.brirelio.pro.collections.imports;

import com.brirelio.pro.collections.export.CollectionIssue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The chosen mapping from amount import fields to CSV columns.
 */
public final class AmountImportMapping {

    /**
     * The issue field used when no identifier column is mapped or a row has no
     * identifier.
     */
    public static final String IDENTIFIER_FIELD = "identifier";

    private final Map<AmountImportField, String> columns;

    public AmountImportMapping(Map<AmountImportField, String> columns) {
        // Keeps a copy that callers cannot alter, so the problems found stay true for this
        // mapping.
        this.columns = Collections.unmodifiableMap(
                ImportColumns.normalize(AmountImportField.class, columns));
    }

    /** Suggests a mapping from the CSV header alone. */
    public static AmountImportMapping suggest(List<String> headers) {
        return new AmountImportMapping(ImportColumns.suggest(AmountImportField.class, headers));
    }

    /** The CSV column mapped to a field, or null when that field is not imported. */
    public String column(AmountImportField field) {
        return columns.get(field);
    }

    /** Whether the field is imported at all. */
    public boolean isMapped(AmountImportField field) {
        return columns.containsKey(field);
    }

    public Map<AmountImportField, String> getColumns() {
        return columns;
    }

    /**
     * The problems of this mapping against the given headers, including a
     * missing identifier column.
     */
    public List<CollectionIssue> problems(List<String> headers) {
        List<CollectionIssue> problems =
                ImportColumns.problems(AmountImportField.class, columns, headers);
        // This rule applies to the two columns together, so the per-field check cannot see it and
        // it is added here.
        if (!isMapped(AmountImportField.MANDATE_REFERENCE)
                && !isMapped(AmountImportField.CUSTOMER_REFERENCE)) {
            // Has no row, because this problem belongs to the mapping and not to a line of the
            // file.
            problems.add(new CollectionIssue(null, IDENTIFIER_FIELD,
                    "Choose the column with the mandate reference (RUM) or the customer "
                    + "reference, so each amount can be matched to its payment."));
        }
        return problems;
    }
}
