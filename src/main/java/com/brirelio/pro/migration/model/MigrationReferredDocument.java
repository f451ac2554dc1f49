/*
 * Immutable value of five optional strings describing one referenced document: a type given as
 * code, proprietary value and issuer, plus a number and a related date, all stored without checks.
 */
package com.brirelio.pro.migration.model;

/**
 * A document referenced in a remittance (e.g. a commercial invoice).
 */
public final class MigrationReferredDocument {

    private final String typeCode;
    private final String typeProprietary;
    private final String typeIssuer;
    private final String number;
    private final String relatedDate;

    public MigrationReferredDocument(String typeCode, String typeProprietary, String typeIssuer,
                                     String number, String relatedDate) {
        this.typeCode = typeCode;
        this.typeProprietary = typeProprietary;
        this.typeIssuer = typeIssuer;
        this.number = number;
        this.relatedDate = relatedDate;
    }

    public String getTypeCode() { return typeCode; }
    public String getTypeProprietary() { return typeProprietary; }
    public String getTypeIssuer() { return typeIssuer; }
    public String getNumber() { return number; }
    public String getRelatedDate() { return relatedDate; }

    /**
     * True only when all five fields are null; a document with just a number, or with an
     * empty-string field, counts as non-empty.
     */
    public boolean isEmpty() {
        return typeCode == null && typeProprietary == null && typeIssuer == null
                && number == null && relatedDate == null;
    }
}
