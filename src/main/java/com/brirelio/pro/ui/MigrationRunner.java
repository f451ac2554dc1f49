/*
 * Migration backend contract: inspectSource classifies a source path, and migrateSepaXml converts
 * it, returning a MigrationOutcome.
 */
package com.brirelio.pro.ui;

public interface MigrationRunner {
    /**
     * Classifies the source before any conversion.
     */
    MigrationInspection inspectSource(String sourcePath);

    MigrationOutcome migrateSepaXml(
            String sourcePath,
            String outputDirectory,
            boolean acceptAosTransfer,
            String selectedScheme);
}
