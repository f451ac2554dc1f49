package com.brirelio.pro.migration.convert;

/**
 * Options controlling a conversion. By default a conversion refuses to overwrite an existing
 * destination unless the caller explicitly enables {@link #overwriteExisting()}.
 */
public final class ConversionOptions {

    /**
     * False unless the overwriteExisting factory was used; a null options argument is also treated
     * as the defaults.
     */
    private final boolean overwriteExisting;

    private ConversionOptions(boolean overwriteExisting) {
        this.overwriteExisting = overwriteExisting;
    }

    /** Safe defaults: refuse to overwrite an existing destination. */
    public static ConversionOptions defaults() {
        return new ConversionOptions(false);
    }

    /** Allow replacing an existing destination file. */
    public static ConversionOptions overwriteExisting() {
        return new ConversionOptions(true);
    }

    public boolean isOverwriteExisting() {
        return overwriteExisting;
    }
}
