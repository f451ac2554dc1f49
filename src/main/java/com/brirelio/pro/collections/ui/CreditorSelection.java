package com.brirelio.pro.collections.ui;

import com.brirelio.pro.profile.CreditorProfile;

import java.util.List;

/**
 * Decides which creditor a draft initialises against.
 *
 * <p>The draft's own creditor is preferred, then the remembered previous selection; with neither,
 * the first profile is used. If the wanted creditor is not among the profiles, no creditor is
 * selected and the result is flagged missing.</p>
 */
final class CreditorSelection {

    private final CreditorProfile selected;
    private final boolean missing;

    private CreditorSelection(CreditorProfile selected, boolean missing) {
        this.selected = selected;
        this.missing = missing;
    }

    /**
     * @param profiles        every known profile; the first one is the fallback when no identity
     *                        is given
     * @param currentId       the draft's own creditor identity, or null
     * @param rememberedId    the previous selection. Only used when {@code currentId} is null
     */
    static CreditorSelection resolve(List<CreditorProfile> profiles, String currentId, String rememberedId) {
        // The draft's id wins even when it is unknown; in that case the remembered id is never
        // tried and the result is reported missing.
        String wanted = currentId != null ? currentId : rememberedId;
        if (wanted == null) {
            // With no id at all, an empty profile list gives null without being flagged missing.
            return new CreditorSelection(profiles.isEmpty() ? null : profiles.get(0), false);
        }
        for (CreditorProfile profile : profiles) {
            // wanted is known to be non-null here, so profiles with a null id never match.
            if (wanted.equals(profile.getId())) {
                return new CreditorSelection(profile, false);
            }
        }
        // A wanted id that is not in the list gives no selection and sets missing, rather than
        // quietly falling back to the first profile.
        return new CreditorSelection(null, true);
    }

    CreditorProfile selected() {
        return selected;
    }

    boolean missing() {
        return missing;
    }
}
