package com.brirelio.pro.collections.imports;

import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.pro.collections.export.CollectionIssue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A customer import column mapping, with a fallback scheme for when no scheme column is mapped.
 */
public final class CustomerImportMapping {

  /** Reserved pseudo-field for a fixed scheme applied to every row. */
  public static final String DEFAULT_SCHEME_FIELD = "defaultScheme";

  private final Map<CustomerImportField, String> columns;
  private final DirectDebitScheme defaultScheme;

  public CustomerImportMapping(Map<CustomerImportField, String> columns, DirectDebitScheme defaultScheme) {
    // The map is normalized before being wrapped read-only, so later changes to the caller's map
    // do not reach this mapping.
    this.columns = Collections.unmodifiableMap(ImportColumns.normalize(CustomerImportField.class, columns));
    // May be null; problems() then reports a missing scheme unless a SCHEME column is mapped.
    this.defaultScheme = defaultScheme;
  }

  /** The default proposal: match columns by name, and default the scheme to CORE. */
  public static CustomerImportMapping suggest(List<String> headers) {
    return new CustomerImportMapping(ImportColumns.suggest(CustomerImportField.class, headers),
        DirectDebitScheme.CORE);
  }

  public String column(CustomerImportField field) { return columns.get(field); }

  public boolean isMapped(CustomerImportField field) { return columns.containsKey(field); }

  public Map<CustomerImportField, String> getColumns() { return columns; }

  public DirectDebitScheme getDefaultScheme() { return defaultScheme; }

  public List<CollectionIssue> problems(List<String> headers) {
    var issues = ImportColumns.problems(CustomerImportField.class, columns, headers);
    // A mapped SCHEME column makes the default irrelevant, so only the pair of no column and no
    // default is an issue.
    if (!isMapped(CustomerImportField.SCHEME) && defaultScheme == null) {
      // No row applies, so the row is null and the issue is keyed to the pseudo-field.
      issues.add(new CollectionIssue(null, DEFAULT_SCHEME_FIELD,
          "Choose the scheme (CORE or B2B) for the imported mandates."));
    }
    return issues;
  }
}
