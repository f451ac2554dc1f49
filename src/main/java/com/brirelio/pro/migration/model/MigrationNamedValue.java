package com.brirelio.pro.migration.model;

/**
 * A source element kept as its local name and text value.
 */
public final class MigrationNamedValue {

    private final String name;
    private final String value;

    /**
     * No argument is checked; either may be null.
     */
    public MigrationNamedValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
}
