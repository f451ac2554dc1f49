package com.brirelio.pro.readiness;

import com.brirelio.pro.schema.SepaSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One address-bearing party occurrence extracted from a SEPA file: which
 * schema the file used, the role that party plays, where in the file it sits,
 * and the address components as they were carried. The value carries no
 * judgement about how complete or structured the address is — that is applied
 * by the Address Readiness classifier.
 */
public final class AddressOccurrence {

    /**
     * May be null: the builder does not require a schema.
     */
    private final SepaSchema sourceSchema;
    private final AddressPartyRole role;
    /** Transaction index within the payment, or {@code null} for a group-level role. */
    private final Integer transactionIndex;
    /** End-to-end id this occurrence belongs to, or {@code null} for a group-level role. */
    private final String endToEndId;
    private final String partyName;

    /**
     * Components are stored as given, blank or padded; whether a blank counts as missing is
     * decided by the classifier, which trims before testing.
     */
    private final String street;
    private final String buildingNumber;
    private final String postcode;
    private final String town;
    private final String country;
    private final List<String> addressLines;

    /**
     * Role is checked here rather than in the builder, so a builder created with a null role fails
     * only at build().
     */
    private AddressOccurrence(final Builder builder) {
        if (builder.role == null) {
            throw new IllegalArgumentException("role is required");
        }
        this.sourceSchema = builder.sourceSchema;
        this.role = builder.role;
        this.transactionIndex = builder.transactionIndex;
        this.endToEndId = builder.endToEndId;
        this.partyName = builder.partyName;
        this.street = builder.street;
        this.buildingNumber = builder.buildingNumber;
        this.postcode = builder.postcode;
        this.town = builder.town;
        this.country = builder.country;
        // A null list becomes the shared empty list, and a non-null one is copied, so later
        // changes to the caller's list do not reach this occurrence.
        this.addressLines = builder.addressLines == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(builder.addressLines));
    }

    public SepaSchema getSourceSchema() {
        return sourceSchema;
    }

    public AddressPartyRole getRole() {
        return role;
    }

    /** Transaction index within the payment, or {@code null} for a group-level role. */
    public Integer getTransactionIndex() {
        return transactionIndex;
    }

    /** End-to-end id this occurrence belongs to, or {@code null} for a group-level role. */
    public String getEndToEndId() {
        return endToEndId;
    }

    /** The party name paired with the address, or {@code null} when absent. */
    public String getPartyName() {
        return partyName;
    }

    /** Street Name ({@code PstlAdr/StrtNm}), or {@code null}. */
    public String getStreet() {
        return street;
    }

    /** Building Number ({@code PstlAdr/BldgNb}), or {@code null}. */
    public String getBuildingNumber() {
        return buildingNumber;
    }

    /** Postal code ({@code PstlAdr/PstCd}), or {@code null}. */
    public String getPostcode() {
        return postcode;
    }

    /** Town Name ({@code PstlAdr/TwnNm}), or {@code null}. */
    public String getTown() {
        return town;
    }

    /** Country ({@code PstlAdr/Ctry}), or {@code null}. */
    public String getCountry() {
        return country;
    }

    /**
     * The free {@code AdrLine} values. Never {@code null}; empty when none are
     * carried. Unmodifiable.
     */
    public List<String> getAddressLines() {
        return addressLines;
    }

    public static Builder builder(final AddressPartyRole role) {
        return new Builder(role);
    }

    /** Builder for {@link AddressOccurrence}. {@code role} is the only mandatory field. */
    public static final class Builder {

        /**
         * The only field fixed at construction; every other setter may be skipped and leaves null.
         */
        private final AddressPartyRole role;
        private SepaSchema sourceSchema;
        private Integer transactionIndex;
        private String endToEndId;
        private String partyName;
        private String street;
        private String buildingNumber;
        private String postcode;
        private String town;
        private String country;
        private List<String> addressLines;

        private Builder(final AddressPartyRole role) {
            this.role = role;
        }

        public Builder sourceSchema(final SepaSchema value) {
            this.sourceSchema = value;
            return this;
        }

        public Builder transactionIndex(final Integer value) {
            this.transactionIndex = value;
            return this;
        }

        public Builder endToEndId(final String value) {
            this.endToEndId = value;
            return this;
        }

        public Builder partyName(final String value) {
            this.partyName = value;
            return this;
        }

        public Builder street(final String value) {
            this.street = value;
            return this;
        }

        public Builder buildingNumber(final String value) {
            this.buildingNumber = value;
            return this;
        }

        public Builder postcode(final String value) {
            this.postcode = value;
            return this;
        }

        public Builder town(final String value) {
            this.town = value;
            return this;
        }

        public Builder country(final String value) {
            this.country = value;
            return this;
        }

        /**
         * Stored by reference until build(), which copies it; edits to the list before build()
         * still take effect.
         */
        public Builder addressLines(final List<String> values) {
            this.addressLines = values;
            return this;
        }

        public AddressOccurrence build() {
            return new AddressOccurrence(this);
        }
    }
}
