/*
 * Turns a MigrationOutcome into the body of the result dialog. messageFor returns a String for a
 * null outcome or a non-tile state, and a JPanel otherwise, with hasTiles deciding by State. build
 * stacks a file header, then the source-schema and migration tiles, then optional tiles driven by
 * the review count, target-schema flag, AOS flag, address readiness and the output and report
 * flags. plainBody serves twice, as the plain message and as the panel's accessible description,
 * so both routes carry the same headline, file, format and message text.
 */
package com.brirelio.pro.ui;

import com.brirelio.pro.migration.run.MigrationOutcomeText;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Renders the migration result as a set of small tiles (compliance status, migration outcome, review
 * recommendations) that slot into the result dialog under its summary header. Malformed/unsupported source files keep a plain
 * body message (no tiles).
 */
final class MigrationSummaryPanel {

    /**
     * Static-only holder; no instances are created.
     */
    private MigrationSummaryPanel() {}

    /**
     * Returns the body Object for the migration dialog: the tiles panel for a successful or blocked run, or a
     * plain-text message for malformed/unsupported source files.
     */
    static Object messageFor(MigrationOutcome outcome) {
        // A null outcome yields a generic retry message instead of an exception.
        if (outcome == null) {
            return "The file could not be migrated. Please try again.";
        }
        // For example, UNREADABLE or NOT_SEPA return a plain string, while TARGET_SCHEMA_INVALID
        // still gets tiles, although it is an error state, so the failed target schema can be
        // shown.
        if (!hasTiles(outcome)) {
            return plainBody(outcome);
        }
        return build(outcome);
    }

    /** Completed and blocked conversions have meaningful validation details worth a tile view. */
    private static boolean hasTiles(MigrationOutcome outcome) {
        // Unlike dialogKind, this switch has a default, so any State not listed here, including
        // new ones, falls back to the plain body without a compile error.
        return switch (outcome.getState()) {
            case COMPLETED,
                    COMPLETED_WITH_NOTES,
                    COMPLETED_WITH_REVIEW_ITEMS,
                    BLOCKED,
                    TARGET_SCHEMA_INVALID ->
                true;
            default -> false;
        };
    }

    /** Plain-text body for non-tile states; also the accessible description of the tile panel. */
    private static String plainBody(MigrationOutcome outcome) {
        StringBuilder sb = new StringBuilder();
        sb.append(outcome.getHeadline());
        // Each optional line is added only when its value is non-null, so the text shrinks to the
        // headline alone when nothing else is known.
        if (outcome.getSourceFileName() != null) sb.append("\n\nSource file: ").append(outcome.getSourceFileName());
        if (outcome.getDetectedFormatLabel() != null)
            sb.append("\nFormat: ").append(outcome.getDetectedFormatLabel());
        // Whitespace-only messages are dropped so that no blank paragraph trails the body.
        if (outcome.getMessage() != null && !outcome.getMessage().trim().isEmpty()) {
            sb.append("\n\n").append(outcome.getMessage());
        }
        return sb.toString();
    }

    private static JPanel build(MigrationOutcome outcome) {
        // One column that grows to fill the width and wraps after every component, so each add
        // below becomes a new row in call order, with 4 pixels between rows and no outer inset.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap 1, gapy 4", "[grow,fill]"));
        panel.setOpaque(false);
        // Screen readers get the same text that the plain-body states show.
        panel.getAccessibleContext().setAccessibleDescription(plainBody(outcome));

        // Lead with the source file and format so the outcome is tied to a document.
        JPanel header = ResultTiles.header(outcome.getSourceFileName(), metaLine(outcome));
        // The accessible name is set only when a file name exists, so a missing name never
        // produces "Source file: null".
        if (outcome.getSourceFileName() != null) {
            header.getAccessibleContext().setAccessibleName("Source file: " + outcome.getSourceFileName());
        }
        panel.add(header, "gapbottom 6");

        // Every tile view has these two tiles; the later tiles are conditional and keep this fixed
        // order.
        panel.add(sourceSchemaTile(outcome));
        panel.add(migrationTile(outcome));

        // Data review is an optional advisory tile (only for value-level findings).
        if (outcome.getFindingReviewCount() > 0) {
            panel.add(dataReviewTile(outcome));
        }

        // Target schema: shown whenever it was run (success or rejection), so failure is explained too.
        if (outcome.getTargetXsdValid() != null) {
            panel.add(targetSchemaTile(outcome));
        }
        if (outcome.isAosReviewRequired()) {
            panel.add(aosTile());
        }
        // Address readiness only appears when it actually ran.
        if (outcome.isAddressReadinessAttempted()) {
            panel.add(addressTile(outcome));
        }
        // Partial success: the converted file exists but its migration report could not be saved.
        if (outcome.wroteOutput() && !outcome.isReportAvailable()) {
            panel.add(reportUnavailableTile());
        }
        return panel;
    }

    /**
     * Static text only; build adds it solely when output was written but no report is available.
     */
    private static JPanel reportUnavailableTile() {
        return ResultTiles.tile(
                "Migration report",
                "triangle-alert.svg",
                "App.warningColor",
                "Not saved",
                "The migrated XML was created successfully, but the migration report could not be saved. The XML is unaffected.");
    }

    /** Header line: format lineage, direct-debit scheme and transaction count; null when none is known. */
    private static String metaLine(MigrationOutcome o) {
        StringBuilder sb = new StringBuilder();
        // Example: detected A, target B, scheme X and 3 transactions give "A  →  B  ·  X  ·  3
        // transactions". A target label without a detected label is dropped, because the arrow
        // form needs both.
        if (o.getDetectedFormatLabel() != null && o.getTargetFormatLabel() != null) {
            sb.append(o.getDetectedFormatLabel())
                    .append("  →  ")
                    .append(o.getTargetFormatLabel());
        } else if (o.getDetectedFormatLabel() != null) {
            sb.append(o.getDetectedFormatLabel());
        }
        if (o.getDirectDebitScheme() != null) {
            // The separator is added only after earlier text, so a line holding just the scheme
            // does not start with a dot.
            if (sb.length() > 0) sb.append("  ·  ");
            sb.append(o.getDirectDebitScheme());
        }
        if (o.getTransactionCount() != null) {
            if (sb.length() > 0) sb.append("  ·  ");
            int n = o.getTransactionCount();
            // Singular only for exactly 1; a count of 0 reads "0 transactions".
            sb.append(n).append(n == 1 ? " transaction" : " transactions");
        }
        // Returns null rather than an empty string when no part was known.
        return sb.length() == 0 ? null : sb.toString();
    }

    private static JPanel sourceSchemaTile(MigrationOutcome o) {
        Boolean valid = o.getSourceXsdValid();
        // Null is a third outcome, shown with the info icon as not validated rather than treated
        // as invalid.
        if (valid == null) {
            return ResultTiles.tile("Source schema", "info.svg", "App.infoColor", "Not validated", null);
        }
        return valid
                ? ResultTiles.tile("Source schema", "circle-check.svg", "App.successColor", "Valid", null)
                : ResultTiles.tile(
                        "Source schema",
                        "circle-x.svg",
                        "App.errorColor",
                        "Invalid",
                        "The source does not conform to its own official schema.");
    }

    private static JPanel migrationTile(MigrationOutcome o) {
        // Only the five tile states reach this method through build, and each has its own branch.
        // COMPLETED and COMPLETED_WITH_REVIEW_ITEMS produce identical tiles; only
        // COMPLETED_WITH_NOTES varies, adding the note count through notesDetail.
        return switch (o.getState()) {
            case COMPLETED ->
                ResultTiles.tile(
                        "Migration",
                        "circle-check.svg",
                        "App.successColor",
                        "Completed",
                        "All payment groups and transactions were preserved.");
            case COMPLETED_WITH_NOTES ->
                ResultTiles.tile("Migration", "circle-check.svg", "App.successColor", "Completed", notesDetail(o));
            case COMPLETED_WITH_REVIEW_ITEMS ->
                ResultTiles.tile(
                        "Migration",
                        "circle-check.svg",
                        "App.successColor",
                        "Completed",
                        "All payment groups and transactions were preserved.");
            case BLOCKED ->
                ResultTiles.tile(
                        "Migration",
                        "circle-x.svg",
                        "App.errorColor",
                        "Blocked",
                        "A SEPA rule or source data issue prevents a faithful migration. See the report for details.");
            case TARGET_SCHEMA_INVALID ->
                ResultTiles.tile("Migration", "circle-x.svg", "App.errorColor", "Generated file rejected", null);
            default -> ResultTiles.tile("Migration", "info.svg", "App.infoColor", o.getHeadline(), null);
        };
    }

    /**
     * Detail line for the COMPLETED_WITH_NOTES tile, adding the note count when there are notes.
     */
    private static String notesDetail(MigrationOutcome o) {
        String preserved = "All payment groups and transactions were preserved.";
        int notes = o.getInformationalNoteCount();
        // Zero or negative counts return the plain sentence. For example, 3 notes give the
        // sentence, a <br> separator, then MigrationOutcomeText's line for 3.
        if (notes <= 0) return preserved;
        return preserved + "<br>" + MigrationOutcomeText.notesLine(notes);
    }

    private static JPanel dataReviewTile(MigrationOutcome o) {
        int n = o.getFindingReviewCount();
        // With n = 1 the detail reads "One source value needs review before use. See the report
        // for details."; with n = 4 it starts "4 source values need review".
        String detail = (n == 1 ? "One source value needs review before use." : n + " source values need review before use.")
                + " See the report for details.";
        return ResultTiles.tile("Data review", "triangle-alert.svg", "App.warningColor", "Review recommended", detail);
    }

    private static JPanel targetSchemaTile(MigrationOutcome o) {
        // build calls this only when the flag is non-null, so the fallthrough branch means target
        // validation reported false.
        if (Boolean.TRUE.equals(o.getTargetXsdValid())) {
            return ResultTiles.tile(
                    "Target schema",
                    "circle-check.svg",
                    "App.successColor",
                    "Valid",
                    "Schema validity confirms structure only; it does not guarantee bank acceptance.");
        }
        return ResultTiles.tile(
                "Target schema",
                "circle-x.svg",
                "App.errorColor",
                "Failed",
                "The generated file failed target-schema validation and was discarded.");
    }

    /**
     * Fixed text that takes no outcome data, because build adds it only when isAosReviewRequired
     * is true.
     */
    private static JPanel aosTile() {
        return ResultTiles.tile(
                "Bank-profile review",
                "triangle-alert.svg",
                "App.warningColor",
                "Recommended",
                "Additional optional service (AOS) elements were preserved and may require a bank-specific agreement.");
    }

    private static JPanel addressTile(MigrationOutcome o) {
        // Only the issue count chooses the variant; the occurrence count and addressXsdValid are
        // not read here, so 0 issues shows "No review required" even with many occurrences.
        boolean hasIssues = o.getAddressIssues() > 0;
        if (hasIssues) {
            return ResultTiles.tile(
                    "Address readiness",
                    "triangle-alert.svg",
                    "App.warningColor",
                    "Review recommended",
                    "Some postal addresses may not meet the 2026 EPC address-format requirements. "
                            + "This is assessed separately from the migration result.");
        }
        return ResultTiles.tile(
                "Address readiness",
                "circle-check.svg",
                "App.successColor",
                "No review required",
                "No address-readiness issues were detected.");
    }
}
