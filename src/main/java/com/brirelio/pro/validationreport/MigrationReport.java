package com.brirelio.pro.validationreport;

import com.brirelio.pro.migration.run.MigrationRunResult;

/**
 * The read model for a printable migration report.
 *
 * <p>It wraps a {@link MigrationRunResult} rather than carrying any business
 * verdict of its own: the report merely presents the structured outcome the
 * migration already produced. It accepts only that structured result, never
 * XML. This keeps the report a presentational artifact, not a second business
 * layer.
 */
public final class MigrationReport {

    private final String productName;
    private final String title;
    private final String generatedAt;
    private final MigrationRunResult result;

    /**
     * Only the result is mandatory. Product name, title and timestamp may be null and are passed
     * straight to the escaper when rendered.
     */
    public MigrationReport(String productName, String title, String generatedAt,
                           MigrationRunResult result) {
        if (result == null) {
            throw new IllegalArgumentException("result is required");
        }
        this.productName = productName;
        this.title = title;
        this.generatedAt = generatedAt;
        this.result = result;
    }

    public String getProductName() {
        return productName;
    }

    public String getTitle() {
        return title;
    }

    public String getGeneratedAt() {
        return generatedAt;
    }

    public MigrationRunResult getResult() {
        return result;
    }
}
