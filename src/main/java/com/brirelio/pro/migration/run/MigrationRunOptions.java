/*
 * Holds a single overwrite flag for a migration run: defaults() sets it false, overwriteExisting()
 * sets it true, and of() takes it from the caller, all through the private constructor.
 */
package com.brirelio.pro.migration.run;

/**
 * Options for a migration run.
 */
public final class MigrationRunOptions {

    private final boolean overwrite;

    private MigrationRunOptions(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public static MigrationRunOptions defaults() {
        return new MigrationRunOptions(false);
    }

    public static MigrationRunOptions overwriteExisting() {
        return new MigrationRunOptions(true);
    }

    public static MigrationRunOptions of(boolean overwrite) {
        return new MigrationRunOptions(overwrite);
    }

    public boolean isOverwrite() {
        return overwrite;
    }
}
