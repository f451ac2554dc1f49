/*
 * Holds one identifier as five strings set once through a public constructor, with no builder and
 * no checks, so any of them may be null.
 */
package com.brirelio.pro.migration.model;

/**
 * Single identifier entry: a scheme/value pair with its issuer and the
 * scheme's code or proprietary name.
 */
public final class MigrationIdEntry {

    private final String scheme;
    private final String value;
    private final String issuer;
    private final String schemeCode;
    private final String schemeProprietary;

    /**
     * All five parameters are Strings in a fixed order, so swapping two arguments compiles and
     * silently mixes up fields.
     */
    public MigrationIdEntry(String scheme, String value,
                            String issuer, String schemeCode,
                            String schemeProprietary) {
        this.scheme = scheme;
        this.value = value;
        this.issuer = issuer;
        this.schemeCode = schemeCode;
        this.schemeProprietary = schemeProprietary;
    }

    public String getScheme() { return scheme; }
    public String getValue() { return value; }
    public String getIssuer() { return issuer; }
    public String getSchemeCode() { return schemeCode; }
    public String getSchemeProprietary() { return schemeProprietary; }
}
