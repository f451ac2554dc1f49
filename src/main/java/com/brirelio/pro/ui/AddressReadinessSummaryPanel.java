package com.brirelio.pro.ui;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Renders one completed {@link AddressReadinessOutcome} as the grouped content of the
 * {@link ProResultDialog}: a file header plus up to three result tiles — Address-format
 * readiness, Official XSD validation, and (only when recommended) Migration review.
 *
 * <p>The wording comes from {@link AddressReadinessSummary}; this class only renders.
 */
final class AddressReadinessSummaryPanel {

    private AddressReadinessSummaryPanel() {
    }

    /**
     * Returns the modal message for one analysis: the composed panel for a {@code COMPLETED}
     * outcome, or the plain {@link AddressReadinessSummary#getBody() body} for any failure mode.
     */
    static Object messageFor(AddressReadinessOutcome outcome, AddressReadinessSummary summary) {
        // Failure results have zero counts and null labels, so they get the plain message rather
        // than tiles.
        if (outcome == null || outcome.getResult() != AddressReadinessOutcome.Result.COMPLETED) {
            return summary.getBody();
        }
        return build(outcome, summary);
    }

    private static JPanel build(AddressReadinessOutcome o, AddressReadinessSummary summary) {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap 1, gapy 4", "[grow,fill]"));
        panel.setOpaque(false);
        // The plain-text body mirrors the tiles so assistive technologies read the same content.
        panel.getAccessibleContext().setAccessibleDescription(summary.getBody());
        panel.add(header(o), "gapbottom 6");

        panel.add(readinessTile(o));
        panel.add(xsdTile(o));
        if (o.isMigrationReviewRecommended()) {
            panel.add(migrationTile(o));
        }
        return panel;
    }

    private static JPanel header(AddressReadinessOutcome o) {
        return ResultTiles.header(o.getSourceFileName(), metaLine(o));
    }

    private static String metaLine(AddressReadinessOutcome o) {
        // Zero occurrences would read "0 postal addresses analyzed", which the readiness tile
        // already covers.
        if (o.getAddressOccurrences() == 0) {
            // No occurrences: the meta line shows only the format; the readiness tile states it.
            return o.getFormatLabel();
        }
        int n = o.getAddressOccurrences();
        // For example, "pain.001  ·  1 postal address analyzed" for n = 1, and plural wording for
        // any other count.
        return o.getFormatLabel() + "  \u00b7  " + n
                + (n == 1 ? " postal address analyzed" : " postal addresses analyzed");
    }

    private static JPanel readinessTile(AddressReadinessOutcome o) {
        // Same order as readinessStatus in the summary: zero addresses, then zero issues, then
        // action recommended.
        if (o.getAddressOccurrences() == 0) {
            return tile("Address-format readiness", "info.svg", "App.infoColor",
                    "No postal addresses found", AddressReadinessSummary.ZERO_OCCURRENCES);
        }
        if (o.getIssueOccurrences() == 0) {
            return tile("Address-format readiness", "circle-check.svg", "App.successColor",
                    "No issues found", AddressReadinessSummary.NO_ISSUES);
        }
        return tile("Address-format readiness", "triangle-alert.svg", "App.warningColor",
                AddressReadinessSummary.ACTION_RECOMMENDED,
                AddressReadinessSummary.reviewDetail(o.getIssueOccurrences(), o.getAddressOccurrences()));
    }

    private static JPanel xsdTile(AddressReadinessOutcome o) {
        if (o.isXsdValid()) {
            return tile("Official XSD validation", "circle-check.svg", "App.successColor", "Passed", null);
        }
        // Fixed detail only; schema findings are not shown here.
        return tile("Official XSD validation", "circle-x.svg", "App.errorColor", "Failed",
                AddressReadinessSummary.XSD_FAILED_DETAIL);
    }

    private static JPanel migrationTile(AddressReadinessOutcome o) {
        return tile("Migration review", "triangle-alert.svg", "App.warningColor", "Recommended",
                AddressReadinessSummary.migrationDetail(o.getFormatLabel()));
    }

    /** One result tile; {@code detail} may be {@code null}. */
    private static JPanel tile(String dimension, String iconName, String colorKey, String status, String detail) {
        return ResultTiles.tile(dimension, iconName, colorKey, status, detail);
    }
}
