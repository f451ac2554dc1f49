package com.brirelio.pro.migration.extract;

/**
 * Impact assessment for migration findings.
 */
public enum MigrationImpact {
    /**
     * Declared in rising severity, so ordinal order sorts informational before warning before
     * blocking.
     */
    INFORMATIONAL,
    WARNING,
    BLOCKING;

    /** Returns true only for {@code BLOCKING}. */
    public boolean isBlocking() {
        return this == BLOCKING;
    }
}
