package com.brirelio.pro.collections.ui;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

/**
 * Initial column mappings for the import mapping dialogs, remembered by header:
 * a remembered title only counts when the file actually shows it.
 */
final class ImportColumnPreferences {

    private ImportColumnPreferences() {
    }

    /**
     * The starting mapping of one dialog: the remembered column for every role
     * whose title is present in the file and not yet taken, otherwise the
     * suggestion when it is not yet taken.
     *
     * @param prefs    the node the mapping is remembered under
     * @param keyPrefix the dialog's prefix, the role name being appended
     * @param type     the dialog's role enumeration
     * @param headers  the columns actually present in the file
     * @param suggestions
     *            columns proposed when nothing usable has been remembered
     */
    static <F extends Enum<F>> Map<F, String> initialColumns(Preferences prefs, String keyPrefix,
            Class<F> type, List<String> headers, Map<F, String> suggestions) {
        Map<F, String> columns = new EnumMap<>(type);
        // Roles are filled in declaration order, so an earlier role wins when two want the same
        // column.
        for (F field : type.getEnumConstants()) {
            // A missing key reads as "", which counts as nothing remembered.
            String remembered = prefs.get(keyPrefix + field.name(), "");
            String header = remembered.isEmpty() ? null : header(headers, remembered);
            // When the remembered title is absent from the file or already taken, the suggestion
            // is tried. If the suggestion is also taken, the role stays unmapped.
            if (header != null && !columns.containsValue(header)) {
                // Stores the header as the file spells it, not as it was remembered.
                columns.put(field, header);
            } else if (suggestions.containsKey(field)
                    && !columns.containsValue(suggestions.get(field))) {
                columns.put(field, suggestions.get(field));
            }
        }
        return columns;
    }

    /** Remembers the choices made in the dialog for the next file. */
    static <F extends Enum<F>> void remember(Preferences prefs, String keyPrefix, Class<F> type,
            Map<F, String> columns) {
        for (F field : type.getEnumConstants()) {
            String column = columns.get(field);
            // Unmapped roles are stored as "", so a cleared choice is forgotten next time.
            prefs.put(keyPrefix + field.name(), column == null ? "" : column);
        }
    }

    /** The first non-blank column whose title matches, ignoring case and surrounding blanks. */
    private static String header(List<String> headers, String wanted) {
        for (String header : headers) {
            // Blank headers never match, even against a blank remembered title. A remembered
            // "IBAN" matches a header " iban ".
            if (header.trim().equalsIgnoreCase(wanted.trim()) && !header.trim().isEmpty()) {
                return header;
            }
        }
        return null;
    }
}
