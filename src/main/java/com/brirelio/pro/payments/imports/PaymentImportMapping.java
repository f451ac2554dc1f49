package com.brirelio.pro.payments.imports;

import com.brirelio.pro.collections.imports.ImportColumns;
import com.brirelio.pro.payments.PaymentIssue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The file-column → payment-order-field mapping chosen in the mapping step.
 * Suggestions come from the shared header recognition.
 */
public final class PaymentImportMapping {

    /** Field name used for the beneficiary mapping problem. */
    public static final String BENEFICIARY_FIELD = "beneficiary";

    private final Map<PaymentImportField, String> columns;

    /**
     * Creates a mapping from an explicit field → column-header assignment.
     *
     * @param columns the assignment (fields not listed are unused)
     */
    public PaymentImportMapping(Map<PaymentImportField, String> columns) {
        // The assignment is normalized by the shared helper and then wrapped read-only, so a
        // mapping never changes after it is built.
        this.columns = Collections.unmodifiableMap(
                ImportColumns.normalize(PaymentImportField.class, columns));
    }

    /**
     * Suggests a mapping for the supplied file headers.
     *
     * @param headers file headers
     * @return a suggested mapping the operator can adjust
     */
    public static PaymentImportMapping suggest(List<String> headers) {
        // The suggestion goes through the same constructor, so it is normalized exactly like an
        // operator's explicit choice.
        return new PaymentImportMapping(
                ImportColumns.suggest(PaymentImportField.class, headers));
    }

    /**
     * Returns the file column chosen for a field, or {@code null} when unused.
     *
     * @param field the field
     * @return the column header, or {@code null}
     */
    public String column(PaymentImportField field) {
        return columns.get(field);
    }

    /**
     * Whether the field is mapped to a column.
     *
     * @param field the field
     * @return {@code true} when mapped
     */
    public boolean isMapped(PaymentImportField field) {
        // Mapped means a key is present in the normalized map; column() returns null exactly for
        // the unmapped fields.
        return columns.containsKey(field);
    }

    /**
     * The whole assignment.
     *
     * @return unmodifiable field → column-header map
     */
    public Map<PaymentImportField, String> getColumns() {
        return columns;
    }

    /**
     * Problems blocking the preview: the shared column problems, and the requirement
     * that rows can be matched to a beneficiary at all (a reference or an IBAN column
     * must be mapped — names alone never match a record).
     *
     * @param headers file headers
     * @return blocking problems (empty when mappable)
     */
    public List<PaymentIssue> problems(List<String> headers) {
        // The shared problems are converted first and the list is appended to afterwards, so the
        // beneficiary problem always comes after the column problems.
        List<PaymentIssue> problems = BeneficiaryImportMapping.issuesOf(
                ImportColumns.problems(PaymentImportField.class, columns, headers));
        // A name column alone is not enough: a reference or an IBAN must be mapped, because the
        // planner never matches a beneficiary by name.
        if (!isMapped(PaymentImportField.BENEFICIARY_REFERENCE) && !isMapped(PaymentImportField.IBAN)) {
            problems.add(new PaymentIssue(null, BENEFICIARY_FIELD,
                    "Choose the column for the beneficiary reference or the IBAN. Beneficiaries are never matched by name alone."));
        }
        return problems;
    }
}
