/*
 * Immutable description of a financial agent, assembled through the nested Builder. builder()
 * gives an empty builder, chained setters fill any of the eight values, and build() freezes them
 * into final fields. Nothing is validated, so every getter may return null. The postal address
 * field holds the same MigrationPostalAddress object that was passed to the builder.
 */
package com.brirelio.pro.migration.model;

/** Agent financier (banque). */
public final class MigrationAgent {

    private final String bic;
    /**
     * The clearing-system code and proprietary values are stored side by side, with no check that
     * only one of them is present.
     */
    private final String clearingSystemIdCode;
    private final String clearingSystemIdProprietary;
    private final String clearingSystemMemberId;
    private final String name;
    private final MigrationPostalAddress postalAddress;
    private final String otherId;
    private final String otherIssuer;

    /**
     * Reached only from Builder.build(). It reads the builder's fields at that moment, so setters
     * called afterwards affect only later builds.
     */
    private MigrationAgent(Builder builder)
    {
        this.bic                          = builder.bic;
        this.clearingSystemIdCode         = builder.clearingSystemIdCode;
        this.clearingSystemIdProprietary  = builder.clearingSystemIdProprietary;
        this.clearingSystemMemberId       = builder.clearingSystemMemberId;
        this.name                         = builder.name;
        this.postalAddress                = builder.postalAddress;
        this.otherId                      = builder.otherId;
        this.otherIssuer                  = builder.otherIssuer;
    }

    public String getBic() {
        return bic;
    }

    public String getClearingSystemIdCode() {
        return clearingSystemIdCode;
    }

    public String getClearingSystemIdProprietary() {
        return clearingSystemIdProprietary;
    }

    public String getClearingSystemMemberId() {
        return clearingSystemMemberId;
    }

    public String getName() {
        return name;
    }

    public MigrationPostalAddress getPostalAddress() {
        return postalAddress;
    }

    public String getOtherId() {
        return otherId;
    }

    public String getOtherIssuer() {
        return otherIssuer;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Setters overwrite their field and return this builder. The last call for a field wins, and
     * null clears it.
     */
    public static final class Builder
    {

        private String bic;
        private String clearingSystemIdCode;
        private String clearingSystemIdProprietary;
        private String clearingSystemMemberId;
        private String name;
        private MigrationPostalAddress postalAddress;
        private String otherId;
        private String otherIssuer;


        private Builder()
        {
        }

        /** BIC de l'agent. */
        public Builder bic(String bic) {
            this.bic = bic;
            return this;
        }

        /** Code de l'identifiant du système de compensation. */
        public Builder clearingSystemIdCode(String clearingSystemIdCode) {
            this.clearingSystemIdCode = clearingSystemIdCode;
            return this;
        }

        /** Propriétaire de l'identifiant du système de compensation. */
        public Builder clearingSystemIdProprietary(String clearingSystemIdProprietary) {
            this.clearingSystemIdProprietary = clearingSystemIdProprietary;
            return this;
        }

        /** Identifiant du membre au sein du système de compensation. */
        public Builder clearingSystemMemberId(String clearingSystemMemberId) {
            this.clearingSystemMemberId = clearingSystemMemberId;
            return this;
        }

        /** Dénomination de l'agent. */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** Adresse postale de l'agent. */
        public Builder postalAddress(MigrationPostalAddress postalAddress) {
            this.postalAddress = postalAddress;
            return this;
        }

        /** Autre identifiant de l'agent (valeur). */
        public Builder otherId(String otherId) {
            this.otherId = otherId;
            return this;
        }

        /** Émetteur de l'autre identifiant de l'agent. */
        public Builder otherIssuer(String otherIssuer) {
            this.otherIssuer = otherIssuer;
            return this;
        }

        /**
         * Each call yields a new instance, so one builder can be reused to build variants.
         */
        public MigrationAgent build()
        {
            return new MigrationAgent(this);
        }

    }

}
