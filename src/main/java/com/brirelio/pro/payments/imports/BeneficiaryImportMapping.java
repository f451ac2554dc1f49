package com.brirelio.pro.payments.imports;

import com.brirelio.pro.collections.export.CollectionIssue;
import com.brirelio.pro.collections.imports.ImportColumns;
import com.brirelio.pro.payments.PaymentIssue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Maps spreadsheet columns to beneficiary fields; the table-mechanics behaviour lives in
 * {@link ImportColumns}.
 */
public final class BeneficiaryImportMapping {
    private final Map<BeneficiaryImportField, String> columns;

    /**
     * The given map is normalized per field before being frozen, so the column lookups below see
     * only what normalize kept.
     */
    public BeneficiaryImportMapping(Map<BeneficiaryImportField, String> columns) {
        this.columns = Collections.unmodifiableMap(ImportColumns.normalize(BeneficiaryImportField.class, columns));
    }

    /** Best guess for each field based on the file's headers. */
    public static BeneficiaryImportMapping suggest(List<String> headers) {
        return new BeneficiaryImportMapping(ImportColumns.suggest(BeneficiaryImportField.class, headers));
    }

    /** Column header this file uses for the field, or null when the mapping does not use it. */
    public String column(BeneficiaryImportField field) {
        return columns.get(field);
    }

    public boolean isMapped(BeneficiaryImportField field) {
        return columns.containsKey(field);
    }

    public Map<BeneficiaryImportField, String> getColumns() { return columns; }

    /** The mapping's problems against the file's headers, as {@link PaymentIssue}s. */
    public List<PaymentIssue> problems(List<String> headers) {
        return issuesOf(ImportColumns.problems(BeneficiaryImportField.class, columns, headers));
    }

    /**
     * The issues carry no row reference (null first argument) because mapping problems concern the
     * whole file, not one row.
     */
    static List<PaymentIssue> issuesOf(List<CollectionIssue> problems) {
        List<PaymentIssue> issues = new ArrayList<>();
        for (CollectionIssue problem : problems) {
            issues.add(new PaymentIssue(null, problem.getField(), problem.getMessage()));
        }
        return issues;
    }
}
