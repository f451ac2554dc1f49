package com.brirelio.pro.migration.run;

/**
 * Why a conversion ended {@link MigrationRunResult.Outcome#CONVERSION_BLOCKED}.
 * <p>This enum exists only so a controller can present an accurate reason.
 */
public enum MigrationBlockReason {

    /** Not a block. */
    NONE,

    /**
     * The source is not eligible for conversion under the EPC rules. Also the
     * default when the reason cannot be attributed from the findings.
     */
    EPC_INELIGIBLE,

    /**
     * One or more <em>preservation</em> rules blocked the conversion — data the
     * current migration model cannot preserve, not an eligibility failure.
     * Covers blocking extraction findings, unconverted source data, unsupported
     * clearing channels, unsupported identifier schemes and unsupported contact
     * details.
     */
    PRESERVATION
}
