/*
 * Immutable postal address with nine optional structured string fields and an ordered list of
 * free-text lines, assembled through the nested Builder. Address lines are appended one at a time
 * by addressLine and copied into a read-only list when build runs. isEmpty reports whether
 * anything at all was supplied, and a line counts even if its text is null.
 */
package com.brirelio.pro.migration.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Postal address.
 */
public final class MigrationPostalAddress {

    /**
     * No field is validated; each is stored exactly as passed to the builder.
     */
    private final String addressType;
    private final String department;
    private final String subDepartment;
    private final String streetName;
    private final String buildingNumber;
    private final String postCode;
    private final String townName;
    private final String countrySubDivision;
    private final String country;
    /** Free-text address lines, in the order they were added, never null. */
    private final List<String> addressLines;

    /**
     * Reads the builder once, so lines added to the same builder afterwards do not reach this
     * address.
     */
    private MigrationPostalAddress(Builder b) {
        this.addressType = b.addressType;
        this.department = b.department;
        this.subDepartment = b.subDepartment;
        this.streetName = b.streetName;
        this.buildingNumber = b.buildingNumber;
        this.postCode = b.postCode;
        this.townName = b.townName;
        this.countrySubDivision = b.countrySubDivision;
        this.country = b.country;
        // Null (no addressLine call) becomes an empty list; otherwise the lines are copied in
        // insertion order and wrapped read-only.
        this.addressLines = b.addressLines == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(b.addressLines));
    }

    public String getAddressType() { return addressType; }
    public String getDepartment() { return department; }
    public String getSubDepartment() { return subDepartment; }
    public String getStreetName() { return streetName; }
    public String getBuildingNumber() { return buildingNumber; }
    public String getPostCode() { return postCode; }
    public String getTownName() { return townName; }
    public String getCountrySubDivision() { return countrySubDivision; }
    public String getCountry() { return country; }
    public List<String> getAddressLines() { return addressLines; }

    /** true when no structured field and no address line is present */
    public boolean isEmpty() {
        // Relies on addressLines being non-null, which the constructor ensures. A builder given
        // only addressLine("x") produces an address whose isEmpty is false.
        return addressType == null && department == null && subDepartment == null
                && streetName == null && buildingNumber == null && postCode == null
                && townName == null && countrySubDivision == null && country == null
                && addressLines.isEmpty();
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String addressType;
        private String department;
        private String subDepartment;
        private String streetName;
        private String buildingNumber;
        private String postCode;
        private String townName;
        private String countrySubDivision;
        private String country;
        /**
         * Stays null until the first addressLine call.
         */
        private List<String> addressLines;

        private Builder() { }

        public Builder addressType(String v) { this.addressType = v; return this; }
        public Builder department(String v) { this.department = v; return this; }
        public Builder subDepartment(String v) { this.subDepartment = v; return this; }
        public Builder streetName(String v) { this.streetName = v; return this; }
        public Builder buildingNumber(String v) { this.buildingNumber = v; return this; }
        public Builder postCode(String v) { this.postCode = v; return this; }
        public Builder townName(String v) { this.townName = v; return this; }
        public Builder countrySubDivision(String v) { this.countrySubDivision = v; return this; }
        public Builder country(String v) { this.country = v; return this; }
        /**
         * Appends rather than replaces: calling it with "A" then "B" yields lines [A, B]. Null
         * text is added as an element too.
         */
        public Builder addressLine(String v) {
            if (this.addressLines == null) this.addressLines = new ArrayList<String>();
            this.addressLines.add(v);
            return this;
        }

        /**
         * Builds from the current builder state; the builder keeps its own line list, which keeps
         * growing on later addressLine calls.
         */
        public MigrationPostalAddress build() { return new MigrationPostalAddress(this); }
    }
}
