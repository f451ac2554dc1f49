/*
 * Turns a file's CSV headings into a field-to-column mapping and checks that mapping. suggest
 * pre-fills the unambiguous choices, normalize cleans the choices the user made, and problems
 * reports what still blocks the import, so normalize should run before problems. Heading matching
 * goes through key, which a field's recognizes can reach through the synonym helper. Column
 * lookups compare trimmed names and ignore case. Fields are walked in enum declaration order, so
 * earlier fields win shared suggestions and issues come out in that order. The template helpers
 * turn the fields into a heading list and a header-only CSV.
 */
package com.brirelio.pro.collections.imports;

import com.brirelio.pro.collections.export.CollectionIssue;
import com.brirelio.pro.mapping.SourceHeaders;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Matching and validation shared by imports.  Generated templates are UTF-8 with a byte-order mark
 * and CRLF rows.
 */
public final class ImportColumns {

    private ImportColumns() {
    }

    /** Compares headers by ASCII letters and digits only: case is ignored and every other character is dropped. */
    public static String key(String header) {
        // For example "Debtor IBAN", "debtor_iban" and "DEBTOR-IBAN" all give "debtoriban";
        // accented letters are dropped as well, since only a-z and 0-9 survive.
        return header == null ? "" : header.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Returns true as soon as one synonym has the same key as the heading, and an empty synonym
     * list never matches.
     */
    public static boolean recognizes(List<String> synonyms, String csvHeader) {
        String analysed = key(csvHeader);
        for (String synonym : synonyms) {
            if (key(synonym).equals(analysed)) {
                return true;
            }
        }
        return false;
    }

    /** Copies the meaningful field choices, trimming column names and ignoring empty choices. */
    public static <F extends Enum<F> & ImportColumn> Map<F, String> normalize(
            Class<F> fields, Map<F, String> mapping) {
        // Builds a new map and leaves the caller's mapping as it was. A value of "  IBAN " is
        // stored as "IBAN", and a blank or null value leaves the field unmapped.
        EnumMap<F, String> normalized = new EnumMap<>(fields);
        for (Map.Entry<F, String> entry : mapping.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().trim().isEmpty()) {
                normalized.put(entry.getKey(), entry.getValue().trim());
            }
        }
        return normalized;
    }

    /** Pre-selects only the fields whose heading is recognised unambiguously.  Duplicate headers are never guessed. */
    public static <F extends Enum<F> & ImportColumn> Map<F, String> suggest(Class<F> fields, List<String> headers) {
        Map<F, String> suggestions = new EnumMap<>(fields);
        List<String> duplicates = SourceHeaders.duplicateHeaders(headers);
        for (F field : fields.getEnumConstants()) {
            String match = null;
            int count = 0;
            for (String header : headers) {
                // Duplicates are looked up trimmed and ignoring case, as duplicateHeaders finds them,
                // so every spelling of a repeated heading is excluded.
                if (field.recognizes(header) && !containsIgnoreCase(duplicates, header)) {
                    match = header;
                    count++;
                }
            }
            // A field that recognises two distinct headings gets no suggestion. Because fields run
            // in enum order, a heading already suggested for an earlier field is not offered to a
            // later one.
            if (count == 1 && !suggestions.containsValue(match)) {
                suggestions.put(field, match);
            }
        }
        return suggestions;
    }

    /** Checks required fields, duplicate choices and columns absent from the selected file. */
    public static <F extends Enum<F> & ImportColumn> List<CollectionIssue> problems(
            Class<F> fields, Map<F, String> mapping, List<String> headers) {
        List<CollectionIssue> issues = new ArrayList<>();
        Map<String, String> usedBy = new HashMap<>();
        List<String> duplicates = SourceHeaders.duplicateHeaders(headers);
        for (F field : fields.getEnumConstants()) {
            String header = mapping.get(field);
            // A null choice means unmapped. Pass the mapping through normalize first, otherwise a
            // blank choice is not null and is checked as a column name.
            if (header == null) {
                if (field.isRequired()) {
                    issues.add(problem(field, "Choose the column for \u201c" + field.getLabel() + "\u201d."));
                }
                continue;
            }
            String lower = header.toLowerCase(Locale.ROOT);
            if (!containsIgnoreCase(headers, header)) {
                issues.add(problem(field, "Column \u201c" + header + "\u201d (" + field.getLabel()
                        + ") is not in this file."));
            } else if (containsIgnoreCase(duplicates, header)) {
                issues.add(problem(field, "The file has several columns named \u201c" + header
                        + "\u201d. Rename them so each column has a unique name."));
            }
            // Keyed by the lower-cased name, so choosing "IBAN" for one field and "iban" for
            // another is reported on the later field, naming the earlier one's label. This check
            // runs even when the column was missing from the file.
            String previous = usedBy.put(lower, field.getLabel());
            if (previous != null) {
                issues.add(problem(field, "Column \u201c" + header + "\u201d is chosen for both \u201c"
                        + previous + "\u201d and \u201c" + field.getLabel() + "\u201d."));
            }
        }
        return issues;
    }

    static CollectionIssue problem(ImportColumn field, String message) {
        // Tags the issue with the field's constant name and leaves the first argument null.
        return new CollectionIssue(null, field.name(), message);
    }

    static List<String> templateHeaders(ImportColumn... fields) {
        List<String> headers = new ArrayList<>();
        for (ImportColumn field : fields) {
            headers.add(field.getTemplateHeader());
        }
        return headers;
    }

    static byte[] headerOnlyCsv(List<String> headers) {
        // The byte-order mark is one char, so a length above 1 means a heading was already written
        // and a comma is due. Headings A and B give the mark, "A,B" and CRLF, with the mark taking
        // three UTF-8 bytes; an empty list gives only the mark and CRLF.
        StringBuilder text = new StringBuilder("\uFEFF");
        for (String header : headers) {
            if (text.length() > 1) {
                text.append(',');
            }
            text.append(header);
        }
        return text.append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static boolean containsIgnoreCase(List<String> values, String value) {
        for (String existing : values) {
            // Both sides are trimmed and null entries are skipped, but the value being looked up
            // must not be null.
            if (existing != null && existing.trim().equalsIgnoreCase(value.trim())) {
                return true;
            }
        }
        return false;
    }
}
