package com.brirelio.pro.migration.run;

/**
 * An outcome classification, richer than {@link MigrationRunResult.Outcome}:
 * it splits the engine's "converted" outcomes by business severity so a UI can
 * render an accurate headline, step state, tone and report lead-in without
 * re-deriving severity.
 *
 * <p>This enum carries state and severity — never customer-facing prose.
 * All messaging lives in {@link MigrationOutcomeText}.</p>
 */
public enum MigrationPresentationState {

    // ---------------------------------------------------------------------
    // success
    // ---------------------------------------------------------------------

    /** Converted to the target schema, and nothing to review. */
    COMPLETED,

    /**
     * Converted to the target schema, with only informational migration
     * notes.
     */
    COMPLETED_WITH_NOTES,

    /**
     * Converted to the target schema, but a human must review one or more
     * items.
     */
    COMPLETED_WITH_REVIEW_ITEMS,

    // ---------------------------------------------------------------------
    // conversion blocked
    // ---------------------------------------------------------------------

    /** The conversion was blocked. */
    BLOCKED,

    // ---------------------------------------------------------------------
    // no-conversion outcomes
    // ---------------------------------------------------------------------

    /** File already uses a current supported format — nothing to do. */
    ALREADY_CURRENT,

    /** A PAIN version that is not supported for migration. */
    UNSUPPORTED_PAIN_VERSION,

    /** Not a SEPA PAIN document. */
    NOT_SEPA_PAIN,

    /** The source XML is invalid. */
    SOURCE_INVALID,

    // ---------------------------------------------------------------------
    // input failures
    // ---------------------------------------------------------------------

    /** Not well-formed XML. */
    MALFORMED,

    /** The input could not be read. */
    UNREADABLE,

    // ---------------------------------------------------------------------
    // conversion failures
    // ---------------------------------------------------------------------

    /** Target-XML generation failed. */
    TARGET_GENERATION_FAILED,

    /** Generated target XML failed validation against the target schema. */
    TARGET_SCHEMA_INVALID,

    /** The output file could not be saved. */
    OUTPUT_FAILED,

    /** Unexpected error escaped the engine. */
    INTERNAL_ERROR;

    /** Whether the conversion concluded successfully. */
    public boolean isSuccess() {
        // Exactly the three COMPLETED states; BLOCKED and ALREADY_CURRENT are not successes.
        return this == COMPLETED
                || this == COMPLETED_WITH_NOTES
                || this == COMPLETED_WITH_REVIEW_ITEMS;
    }

    /**
     * Whether a human must review the result. Only this state claims a
     * review is required; notes and failures do not.
     */
    public boolean isAttention() {
        return this == COMPLETED_WITH_REVIEW_ITEMS;
    }

    /** Business severity driving tone (colour), icon and headline. */
    public MigrationSeverity severity() {
        // The severity ranks differ from the success and attention split:
        // UNSUPPORTED_PAIN_VERSION, NOT_SEPA_PAIN and SOURCE_INVALID are ATTENTION but not
        // isAttention(), and BLOCKED is CRITICAL.
        switch (this) {
            case COMPLETED:
            case COMPLETED_WITH_NOTES:
                return MigrationSeverity.SUCCESS;
            case COMPLETED_WITH_REVIEW_ITEMS:
            case UNSUPPORTED_PAIN_VERSION:
            case NOT_SEPA_PAIN:
            case SOURCE_INVALID:
                return MigrationSeverity.ATTENTION;
            case ALREADY_CURRENT:
                return MigrationSeverity.NEUTRAL;
            case BLOCKED:
            case MALFORMED:
            case UNREADABLE:
            case TARGET_GENERATION_FAILED:
            case TARGET_SCHEMA_INVALID:
            case OUTPUT_FAILED:
            case INTERNAL_ERROR:
            // Constants added later without a case default to CRITICAL.
            default:
                return MigrationSeverity.CRITICAL;
        }
    }
}
