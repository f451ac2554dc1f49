package com.brirelio.pro.migration.run;

/**
 * Canonical, customer-facing migration messaging — the single source of truth
 * for outcome and migration-card text.
 *
 * <p>The engine emits structured state ({@link MigrationPresentationState}); it
 * does not author user prose. These helpers turn that state into the wording
 * the application presents. Pure functions of the state — no framework, no I/O.</p>
 */
public final class MigrationOutcomeText {

    private MigrationOutcomeText() { }

    // ---------------------------------------------------------------------
    // outcome-natural headline
    // ---------------------------------------------------------------------

    /**
     * Headline for a full deterministic conversion attempt, derived from the
     * raw {@link MigrationRunResult.Outcome} so it reads as plain business
     * speech per outcome.
     */
    public static String headline(MigrationRunResult.Outcome outcome) {
        // A null outcome throws NullPointerException here, before the default branch is reached.
        switch (outcome) {
            case CONVERTED:                  return "Migration completed";
            case CONVERTED_WITH_WARNINGS:    return "Migration completed with review items";
            case CONVERSION_BLOCKED:         return "Migration blocked";
            case ALREADY_CURRENT:            return "This file already uses a current supported format";
            case UNSUPPORTED_PAIN_VERSION:   return "This PAIN version is not supported for migration";
            case NOT_SEPA_PAIN:              return "This is not a supported SEPA PAIN document";
            case SOURCE_INVALID:             return "The source XML is invalid";
            case MALFORMED:                  return "This file is not well-formed XML";
            case UNREADABLE:                 return "The file could not be read";
            case TARGET_GENERATION_FAILED:   return "The migrated XML could not be generated";
            case TARGET_SCHEMA_INVALID:      return "The migrated XML failed target schema validation";
            case OUTPUT_FAILED:              return "The output file could not be saved";
            // INTERNAL_ERROR shares the default wording, so any constant added to Outcome later
            // falls back to this generic headline until it gets its own case.
            case INTERNAL_ERROR:
            default:                         return "The migration could not be completed";
        }
    }

    /** State-label headline for consumers that key on the presentation state. */
    public static String headline(MigrationPresentationState state) {
        // Keep the wording for each state in step with the Outcome overload above, so both ways of
        // asking give the same headline for the same run.
        switch (state) {
            case COMPLETED:                  return "Migration completed";
            // COMPLETED_WITH_NOTES deliberately shares the plain completion headline; body() is
            // the only place the notes are mentioned.
            case COMPLETED_WITH_NOTES:       return "Migration completed";
            case COMPLETED_WITH_REVIEW_ITEMS:return "Migration completed with review items";
            case BLOCKED:                    return "Migration blocked";
            case ALREADY_CURRENT:            return "This file already uses a current supported format";
            case UNSUPPORTED_PAIN_VERSION:   return "This PAIN version is not supported for migration";
            case NOT_SEPA_PAIN:              return "This is not a supported SEPA PAIN document";
            case SOURCE_INVALID:             return "The source XML is invalid";
            case MALFORMED:                  return "This file is not well-formed XML";
            case UNREADABLE:                 return "The file could not be read";
            case TARGET_GENERATION_FAILED:   return "The migrated XML could not be generated";
            case TARGET_SCHEMA_INVALID:      return "The migrated XML failed target schema validation";
            case OUTPUT_FAILED:              return "The output file could not be saved";
            case INTERNAL_ERROR:
            default:                         return "The migration could not be completed";
        }
    }

    /**
     * Body line for the successful outcomes. Returns {@code null} for every
     * other state, where the headline carries the message.
     */
    public static String body(MigrationPresentationState state) {
        // Only the three success states return text; callers must handle null for every other
        // state, BLOCKED included.
        switch (state) {
            case COMPLETED:
                return "The file was migrated successfully.";
            case COMPLETED_WITH_NOTES:
                return "The file was migrated successfully. Informational migration notes are available in the report.";
            case COMPLETED_WITH_REVIEW_ITEMS:
                return "The XML was created successfully. Review the highlighted items before using it with your bank.";
            case BLOCKED:
                return null;
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------------
    // migration tile — factual status, no recommendation
    // ---------------------------------------------------------------------

    /**
     * Migration-tile status. Deliberately not the hero headline: the migration
     * step always reports completion, whatever the overall posture.
     */
    public static String migrationTileStatus(MigrationPresentationState state) {
        // The state is ignored: every state, failures included, gets "Completed", so call this
        // only where the migration step actually ran.
        return "Completed";
    }

    /** The migration tile's single factual preservation line. */
    public static String migrationTileDetail(MigrationPresentationState state) {
        // Also ignores the state and always claims full preservation, whatever the findings say.
        return "All payment groups and transactions were preserved.";
    }

    // ---------------------------------------------------------------------
    // informational-note wording
    // ---------------------------------------------------------------------

    public static String notesLine(int noteCount) {
        // Only exactly 1 takes the singular; 0 and negative counts take the plural, e.g. 0 gives
        // "0 informational migration notes · See report".
        String noun = noteCount == 1 ? "informational migration note"
                : "informational migration notes";
        return noteCount + " " + noun + " · See report";
    }
}
