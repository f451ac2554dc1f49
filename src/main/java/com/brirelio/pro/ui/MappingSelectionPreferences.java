package com.brirelio.pro.ui;

import com.brirelio.pro.mapping.PaymentKind;

import java.util.prefs.Preferences;

/**
 * Persists the last mapping selected for each {@link PaymentKind} so later mapped
 * conversions can start from the same selection.
 */
public final class MappingSelectionPreferences {

    private static final String KEY_PREFIX = "selectedMapping.";

    private final Preferences prefs;

    public MappingSelectionPreferences() {
        this(Preferences.userNodeForPackage(MappingSelectionPreferences.class));
    }

    /** Entry point backed by an arbitrary Preferences node. */
    MappingSelectionPreferences(Preferences prefs) {
        this.prefs = prefs;
    }

    /** Persists the selected mapping id for this kind; pass {@code null} to clear. */
    public void saveSelected(PaymentKind kind, String mappingId) {
        // A null kind is silently ignored, and readSelected likewise returns null for it.
        if (kind == null) {
            return;
        }
        // Null is stored as an empty string, which readSelected reports as no selection; ids are
        // trimmed before saving.
        prefs.put(key(kind), mappingId == null ? "" : mappingId.trim());
    }

    /**
     * Returns the last remembered mapping id for this kind, or {@code null} when none
     * exists.
     */
    public String readSelected(PaymentKind kind) {
        if (kind == null) {
            return null;
        }
        String value = prefs.get(key(kind), "");
        // An empty stored value and a missing key are indistinguishable; both yield null.
        return value.isEmpty() ? null : value;
    }

    private static String key(PaymentKind kind) {
        // One key per enum constant name, so renaming a PaymentKind constant orphans its stored
        // selection.
        return KEY_PREFIX + kind.name();
    }
}
