package com.brirelio.pro.migration.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contact details ({@code CtctDtls}) of a party: its child elements as name/value pairs, in
 * document order. {@code Othr} is not carried.
 */
public final class MigrationContactDetails {

    /** The contact elements a target writer can emit; the mappers block any other. */
    public static final Set<String> WRITABLE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "NmPrfx", "Nm", "PhneNb", "MobNb", "FaxNb", "EmailAdr")));

    private final List<MigrationNamedValue> entries;

    /**
     * A null list becomes an empty list; any other list is copied, so later changes to the
     * caller's list do not show here.
     */
    public MigrationContactDetails(List<MigrationNamedValue> entries) {
        this.entries = entries == null ? Collections.<MigrationNamedValue>emptyList()
                : Collections.unmodifiableList(new ArrayList<MigrationNamedValue>(entries));
    }

    /** Unmodifiable, in document order, never null. */
    public List<MigrationNamedValue> getEntries() { return entries; }

    /**
     * True when no writable entry has a non-blank value, so a writer would emit an empty
     * {@code CtctDtls}. Entries with other names do not count.
     */
    public boolean isEmpty() {
        for (MigrationNamedValue entry : entries) {
            if (WRITABLE.contains(entry.getName())
                    && entry.getValue() != null && !entry.getValue().trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
