package com.brirelio.pro.collections.ui;

import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.pro.collections.imports.CustomerImportField;
import com.brirelio.pro.collections.imports.CustomerImportMapping;

import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

/**
 * Remembers an operator's previous customer-file mapping between sessions.
 *
 * <p>The values are raw file column names because users choose columns by their own headers.</p>
 */
final class CustomerImportMappingPreferences {

	/**
	 * Each field is stored under this prefix; the stored value is the header text the user picked.
	 */
	private static final String KEY_PREFIX = "collections.import.column.";
	private static final String KEY_SCHEME = "collections.import.defaultScheme";

	private final Preferences prefs;

	CustomerImportMappingPreferences(Preferences prefs) {
		this.prefs = prefs;
	}

	/**
	 * The remembered column choices combined with suggestions for these headers; then the
	 * remembered scheme, defaulting to CORE.
	 */
	CustomerImportMapping initialMapping(List<String> headers) {
		// How remembered choices and header-based suggestions are combined is left to
		// ImportColumnPreferences.
		Map<CustomerImportField, String> columns = ImportColumnPreferences.initialColumns(prefs, KEY_PREFIX,
				CustomerImportField.class, headers, CustomerImportMapping.suggest(headers).getColumns());
		DirectDebitScheme scheme = DirectDebitScheme.CORE;
		String remembered = prefs.get(KEY_SCHEME, null);
		// An unknown or missing stored name matches no constant, so CORE stays the default.
		for (DirectDebitScheme candidate : DirectDebitScheme.values()) {
			if (candidate.name().equals(remembered)) {
				scheme = candidate;
			}
		}
		return new CustomerImportMapping(columns, scheme);
	}

	void remember(CustomerImportMapping mapping) {
		ImportColumnPreferences.remember(prefs, KEY_PREFIX, CustomerImportField.class, mapping.getColumns());
		// A null scheme leaves the previously stored scheme in place.
		if (mapping.getDefaultScheme() != null) {
			prefs.put(KEY_SCHEME, mapping.getDefaultScheme().name());
		}
	}
}
