/*
 * Immutable holder for one party identification: a required kind, a list of identifier entries and
 * a date and place of birth that may be null. The constructor rejects a missing kind and copies
 * the entry list, so later changes to the caller's list never show through the getters.
 */
package com.brirelio.pro.migration.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Identification of a party that is a natural person or an organisation. Either an
 * {@linkplain Kind organisation or a private identification} applies.
 */
public final class MigrationPartyIdentification {

    public enum Kind { ORGANISATION, PRIVATE }

    private final Kind kind;
    private final List<MigrationIdEntry> entries;
    private final MigrationDateAndPlaceOfBirth dateAndPlaceOfBirth;

    public MigrationPartyIdentification(Kind kind, List<MigrationIdEntry> entries,
                                        MigrationDateAndPlaceOfBirth dateAndPlaceOfBirth) {
        if (kind == null) throw new IllegalArgumentException("kind is required");
        this.kind = kind;
        // Null becomes an empty list, so getEntries never returns null; the copy is wrapped
        // read-only, so callers cannot add or remove entries.
        this.entries = entries == null ? Collections.<MigrationIdEntry>emptyList()
                : Collections.unmodifiableList(new ArrayList<MigrationIdEntry>(entries));
        this.dateAndPlaceOfBirth = dateAndPlaceOfBirth;
    }

    public Kind getKind() { return kind; }
    public List<MigrationIdEntry> getEntries() { return entries; }
    public MigrationDateAndPlaceOfBirth getDateAndPlaceOfBirth() { return dateAndPlaceOfBirth; }
}
