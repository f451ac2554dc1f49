/*
 * Immutable value object for a birth date and place, set once through the public constructor and
 * read back through four getters.
 */
package com.brirelio.pro.migration.model;

/**
 * Date et lieu de naissance.
 */
public final class MigrationDateAndPlaceOfBirth
{
    private final String birthDate;
    private final String provinceOfBirth;
    private final String cityOfBirth;
    private final String countryOfBirth;

    /**
     * No argument is checked, so any of them may be null, and birthDate stays as raw text that is
     * never parsed.
     */
    public MigrationDateAndPlaceOfBirth(String birthDate, String provinceOfBirth,
                                        String cityOfBirth, String countryOfBirth)
    {
        this.birthDate       = birthDate;
        this.provinceOfBirth = provinceOfBirth;
        this.cityOfBirth     = cityOfBirth;
        this.countryOfBirth  = countryOfBirth;
    }

    public String getBirthDate()       { return birthDate; }
    public String getProvinceOfBirth() { return provinceOfBirth; }
    public String getCityOfBirth()     { return cityOfBirth; }
    public String getCountryOfBirth()  { return countryOfBirth; }

}
