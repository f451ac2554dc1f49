/*
 * Declares four severity levels, ordered from SUCCESS to CRITICAL.
 */
package com.brirelio.pro.migration.run;

public enum MigrationSeverity {
    SUCCESS,
    NEUTRAL,
    ATTENTION,
    CRITICAL
}
