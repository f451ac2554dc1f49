package com.brirelio.pro.collections.imports;

/**
 * A field that a column of an import file can be mapped to.
 *
 * <p>{@link #getLabel()} names the field in mapping messages, {@link #getTemplateHeader()} is the heading
 * written to the CSV template, and {@link #isRequired()} decides which fields must be mapped.
 */
public interface ImportColumn {

    /**
     * Used as the field identifier in CollectionIssue, so enum implementations supply their
     * constant name here.
     */
    String name();

    String getLabel();

    String getTemplateHeader();

    /**
     * A required field left unmapped produces a "Choose the column" issue in
     * ImportColumns.problems.
     */
    boolean isRequired();

    /** Whether an imported CSV heading should be suggested for this field's mapping step. */
    boolean recognizes(String csvHeader);
}
