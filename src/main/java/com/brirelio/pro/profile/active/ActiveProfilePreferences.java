package com.brirelio.pro.profile.active;

import com.brirelio.pro.mapping.PaymentKind;

import java.util.prefs.Preferences;

/**
 * Per-payment-kind persistence of which debtor / creditor profile is active, kept in user
 * {@code Preferences} apart from the debtor / creditor identity stored in the config.
 */
public final class ActiveProfilePreferences {

    /**
     * Keys are this prefix plus the enum constant name, so renaming a PaymentKind constant orphans
     * its stored value.
     */
    private static final String KEY_PREFIX = "activeProfile.";
    private final Preferences prefs;

    public ActiveProfilePreferences() {
        this(Preferences.userNodeForPackage(ActiveProfilePreferences.class));
    }

    public ActiveProfilePreferences(final Preferences prefs) {
        this.prefs = prefs;
    }

    /** Stores or clears the active profile id for a payment kind. */
    public void saveActive(final PaymentKind kind,
            final String profileId) {
        if (kind == null) {
            return;
        }
        // Blank or whitespace-only ids remove the entry instead of storing it, so readActive never
        // returns a blank id.
        if (profileId == null || profileId.trim().isEmpty()) {
            prefs.remove(key(kind));
            return;
        }
        prefs.put(key(kind), profileId.trim());
    }

    /** Reads the active profile id for a payment kind, or {@code null} when unset. */
    public String readActive(final PaymentKind kind) {
        if (kind == null) {
            return null;
        }
        // The empty-string default maps "absent" to null below; a stored empty value is impossible
        // because saveActive removes instead.
        final String value = prefs.get(key(kind), "");
        return value.isEmpty() ? null : value;
    }

    /** Clears the active profile id for a payment kind. */
    public void clear(final PaymentKind kind) {
        if (kind != null) {
            prefs.remove(key(kind));
        }
    }

    /**
     * Callers guard against a null kind before calling this.
     */
    private static String key(final PaymentKind kind) {
        return KEY_PREFIX + kind.name();
    }
}
