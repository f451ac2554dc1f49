package com.brirelio.pro.migration.model;

/** Autorisation (exactement l'un des deux : code ou propriétaire). */
public final class MigrationAuthorisation {

    /**
     * At most one of the two is set when an instance comes from the factories, and null marks the
     * other; a null argument gives an instance where both are null.
     */
    private final String code;
    private final String proprietary;

    private MigrationAuthorisation(String code, String proprietary)
    {
        this.code = code;
        this.proprietary = proprietary;
    }

    /** Autorisation portée par un code. */
    public static MigrationAuthorisation code(String code)
    {
        return new MigrationAuthorisation(code, null);
    }

    /** Autorisation portée par un code propriétaire. */
    public static MigrationAuthorisation proprietary(String proprietary)
    {
        return new MigrationAuthorisation(null, proprietary);
    }

    public String getCode() {
        return code;
    }

    public String getProprietary() {
        return proprietary;
    }

    /**
     * This returns false for a proprietary instance and also for code(null), so false does not
     * mean getProprietary() is non-null.
     */
    public boolean isCode()
    {
        return code != null;
    }

}
