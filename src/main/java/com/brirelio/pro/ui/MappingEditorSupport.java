package com.brirelio.pro.ui;

import com.brirelio.pro.mapping.MappingTargets;
import com.brirelio.pro.mapping.PaymentKind;
import com.brirelio.pro.mapping.TargetField;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Pure helpers behind the mapping editor: turning mapping ComboBox selections into a
 * mapping, and proposing a default selection from source headers. No Swing state.
 */
public final class MappingEditorSupport {

    /** Label selected in a ComboBox when a target field has no source column. */
    public static final String NOT_MAPPED = "\u2014 Not mapped \u2014";

    private MappingEditorSupport() {
    }

    /**
     * Builds the {@code target field id -> source header} mapping from the selected
     * values, one entry per mapped target, in canonical target order.
     *
     * @param kind the payment kind (drives which target fields are mapped)
     * @param selectionByTargetId selected source header (or {@link #NOT_MAPPED}) per
     *        target field id
     */
    public static Map<String, String> collectColumns(PaymentKind kind,
            Map<String, String> selectionByTargetId) {
        // LinkedHashMap keeps entries in the order MappingTargets.forKind yields targets, which is
        // the canonical order callers rely on.
        Map<String, String> columns = new LinkedHashMap<>();
        for (TargetField target : MappingTargets.forKind(kind)) {
            String source = selectionByTargetId.get(target.getId());
            // A target absent from the selection map is treated as not mapped rather than an
            // error.
            if (source == null) {
                continue;
            }
            String trimmed = source.trim();
            // The NOT_MAPPED check uses the untrimmed value, so only the exact label is excluded;
            // blank selections are dropped too, and stored values are always trimmed.
            if (!trimmed.isEmpty() && !NOT_MAPPED.equals(source)) {
                columns.put(target.getId(), trimmed);
            }
        }
        return columns;
    }

    /**
     * Proposes the default source for one target field: the first source whose header
     * equals the canonical header, case-insensitively and ignoring surrounding
     * whitespace. Returns {@code null} when none matches.
     *
     * @param target the target field to suggest a source for
     * @param sourceHeaders the available source headers, in file order
     * @return the matching source header, or {@code null}
     */
    public static String suggestSourceFor(TargetField target, List<String> sourceHeaders) {
        // Both sides are normalized, so "  Amount " matches a canonical "amount"; the original
        // header, not the normalized form, is returned.
        String canonical = normalize(target.getCanonicalHeader());
        for (String header : sourceHeaders) {
            if (normalize(header).equals(canonical)) {
                return header;
            }
        }
        return null;
    }

    private static String normalize(String header) {
        // A null header normalizes to an empty string, so it only matches a canonical header that
        // is itself blank or null.
        return header == null ? "" : header.trim().toLowerCase(Locale.ROOT);
    }
}
