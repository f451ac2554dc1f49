package com.brirelio.pro.collections.ui;

import com.brirelio.pro.collections.imports.AmountImportField;
import com.brirelio.pro.collections.imports.AmountImportMapping;

import java.util.List;
import java.util.prefs.Preferences;

/** Remembers the last amount-import column mapping, so a familiar file
 * arrives pre-mapped. */
final class AmountImportMappingPreferences {

    private static final String KEY_PREFIX = "collections.amountImport.column.";

    private final Preferences prefs;

    AmountImportMappingPreferences(final Preferences prefs) {
        this.prefs = prefs;
    }

    /** The mapping to open with for these headers: the remembered columns,
     * with the suggestion as fallback. */
    AmountImportMapping initialMapping(final List<String> headers) {
        final AmountImportMapping suggestion = AmountImportMapping.suggest(headers);
        return new AmountImportMapping(ImportColumnPreferences.initialColumns(prefs, KEY_PREFIX,
                AmountImportField.class, headers, suggestion.getColumns()));
    }

    /**
     * Saves under the same key prefix initialMapping reads, so a change to KEY_PREFIX forgets
     * every saved mapping.
     */
    void remember(final AmountImportMapping mapping) {
        ImportColumnPreferences.remember(prefs, KEY_PREFIX, AmountImportField.class,
                mapping.getColumns());
    }
}
