/*
 * Holds a non-agent party as final fields set through a Builder. The transaction and mandate
 * models reuse it for debtors, ultimate parties and creditor scheme identifiers. Every field is
 * optional.
 */
package com.brirelio.pro.migration.model;

/**
 * A non-agent party: name, postal address, identification, country of
 * residence and contact details.
 */
public final class MigrationParty {

    private final String name;
    private final MigrationPostalAddress postalAddress;
    private final MigrationPartyIdentification identification;
    /**
     * A plain string with no check on length or country code.
     */
    private final String countryOfResidence;
    private final MigrationContactDetails contactDetails;

    /**
     * Copies references only, so the address, identification and contact objects are shared with
     * every party built from the same values.
     */
    private MigrationParty(Builder b) {
        this.name = b.name;
        this.postalAddress = b.postalAddress;
        this.identification = b.identification;
        this.countryOfResidence = b.countryOfResidence;
        this.contactDetails = b.contactDetails;
    }

    public String getName() { return name; }
    public MigrationPostalAddress getPostalAddress() { return postalAddress; }
    public MigrationPartyIdentification getIdentification() { return identification; }
    public String getCountryOfResidence() { return countryOfResidence; }
    public MigrationContactDetails getContactDetails() { return contactDetails; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String name;
        private MigrationPostalAddress postalAddress;
        private MigrationPartyIdentification identification;
        private String countryOfResidence;
        private MigrationContactDetails contactDetails;

        private Builder() {
        }

        public Builder name(String value) { this.name = value; return this; }
        public Builder postalAddress(MigrationPostalAddress value) { this.postalAddress = value; return this; }
        public Builder identification(MigrationPartyIdentification value) { this.identification = value; return this; }
        public Builder countryOfResidence(String value) { this.countryOfResidence = value; return this; }
        public Builder contactDetails(MigrationContactDetails value) { this.contactDetails = value; return this; }

        /**
         * Does no validation, and each call creates a new party, so one builder may produce
         * several.
         */
        public MigrationParty build() {
            return new MigrationParty(this);
        }
    }
}
