/*
 * Immutable holder for one account's identification data, built through the nested Builder.
 * Callers get an empty Builder from builder(), set any of the ten string values with chained
 * setters, then call build(), which copies each value into a final field. No value is checked or
 * required, so any getter returns null when its setter was never called. The IBAN and the
 * other-identifier values are independent, and nothing here limits an account to one of them.
 */
package com.brirelio.pro.migration.model;

/** Compte débiteur / créditeur. */
public final class MigrationAccount {

    private final String iban;
    private final String otherId;
    private final String otherScheme;
    /**
     * Stored beside otherSchemeProprietary, with no check that only one of the two is set.
     */
    private final String otherSchemeCode;
    private final String otherSchemeProprietary;
    private final String otherIssuer;
    private final String currency;
    private final String name;
    /**
     * Independent of typeProprietary, so both may be set or both may be null.
     */
    private final String typeCode;
    private final String typeProprietary;

    /**
     * Private, so instances come only from Builder.build(). It reads the builder's values at that
     * moment, so setter calls made later on the same builder do not change this instance.
     */
    private MigrationAccount(Builder builder)
    {
        this.iban                 = builder.iban;
        this.otherId              = builder.otherId;
        this.otherScheme          = builder.otherScheme;
        this.otherSchemeCode      = builder.otherSchemeCode;
        this.otherSchemeProprietary = builder.otherSchemeProprietary;
        this.otherIssuer          = builder.otherIssuer;
        this.currency             = builder.currency;
        this.name                 = builder.name;
        this.typeCode             = builder.typeCode;
        this.typeProprietary      = builder.typeProprietary;
    }

    public String getIban() {
        return iban;
    }

    public String getOtherId() {
        return otherId;
    }

    public String getOtherScheme() {
        return otherScheme;
    }

    public String getOtherSchemeCode() {
        return otherSchemeCode;
    }

    public String getOtherSchemeProprietary() {
        return otherSchemeProprietary;
    }

    public String getOtherIssuer() {
        return otherIssuer;
    }

    public String getCurrency() {
        return currency;
    }

    public String getName() {
        return name;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getTypeProprietary() {
        return typeProprietary;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Each setter overwrites its field and returns the same builder, so calls chain in any order.
     * A repeated call keeps only the last value, and passing null clears a value.
     */
    public static final class Builder
    {

        private String iban;
        private String otherId ;
        private String otherScheme ;
        private String otherSchemeCode ;
        private String otherSchemeProprietary;
        private String otherIssuer;
        private String currency ;
        private String name ;
        private String typeCode ;
        private String typeProprietary ;


        /**
         * Private, so the only entry point is MigrationAccount.builder().
         */
        private Builder()
        {
        }

        /** IBAN du compte. */
        public Builder iban(String iban) {
            this.iban = iban;
            return this;
        }

        /** Identifiant autre que IBAN. */
        public Builder otherId(String otherId) {
            this.otherId = otherId;
            return this;
        }

        /** Schéma de l'autre identifiant. */
        public Builder otherScheme(String otherScheme) {
            this.otherScheme = otherScheme;
            return this;
        }

        /** Code du schéma d'identification. */
        public Builder otherSchemeCode(String otherSchemeCode) {
            this.otherSchemeCode = otherSchemeCode;
            return this;
        }

        /** Code propriétaire du schéma d'identification. */
        public Builder otherSchemeProprietary(String otherSchemeProprietary) {
            this.otherSchemeProprietary = otherSchemeProprietary;
            return this;
        }

        /** Émetteur de l'autre identifiant. */
        public Builder otherIssuer(String otherIssuer) {
            this.otherIssuer = otherIssuer;
            return this;
        }

        /** Devise du compte. */
        public Builder currency(String currency) {
            this.currency = currency;
            return this;
        }

        /** Dénomination du compte. */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** Code du type de compte. */
        public Builder typeCode(String typeCode) {
            this.typeCode = typeCode;
            return this;
        }

        /** Code propriétaire du type de compte. */
        public Builder typeProprietary(String typeProprietary) {
            this.typeProprietary = typeProprietary;
            return this;
        }

        /**
         * May be called more than once, and each call returns a new instance holding the values
         * set so far.
         */
        public MigrationAccount build()
        {
            return new MigrationAccount(this);
        }

    }

}
