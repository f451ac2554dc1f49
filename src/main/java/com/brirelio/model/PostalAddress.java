package com.brirelio.model;

import com.opencsv.bean.CsvBindByName;

import javax.validation.constraints.Size;

/**
 * An optional structured postal address: street, building number, postcode, town and country.
 * The values are stored as given; callers trim them where they need to.
 *
 * <p>pain.001.001.02 cannot carry it; the .03 and .09 writers write it as StrtNm, BldgNb, PstCd,
 * TwnNm and Ctry.
 */
public class PostalAddress {

    @CsvBindByName(column = "street")
    @Size(max = 70, message = "The street must not exceed 70 characters")
    private String street;

    @CsvBindByName(column = "building_number")
    @Size(max = 16, message = "The building number must not exceed 16 characters")
    private String buildingNumber;

    @CsvBindByName(column = "postcode")
    @Size(max = 16, message = "The postcode must not exceed 16 characters")
    private String postcode;

    @CsvBindByName(column = "town")
    @Size(max = 35, message = "The town must not exceed 35 characters")
    private String town;

    @CsvBindByName(column = "country")
    private String country;

    public PostalAddress() {
    }

    public PostalAddress(String street, String buildingNumber, String postcode, String town, String country) {
        this.street = street;
        this.buildingNumber = buildingNumber;
        this.postcode = postcode;
        this.town = town;
        this.country = country;
    }

    public String getStreet() {
        return street;
    }

    public String getBuildingNumber() {
        return buildingNumber;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getTown() {
        return town;
    }

    public String getCountry() {
        return country;
    }

    /** {@code true} when all five parts are null or blank. */
    public boolean isEmpty() {
        return isBlank(street) && isBlank(buildingNumber) && isBlank(postcode) && isBlank(town) && isBlank(country);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
