package com.brirelio.pro.ui;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Renders an externally imported PAIN XML validation as one file card plus one status tile,
 * either {@code Passed} or {@code Failed}.
 */
final class ExternalXmlValidationResultPanel {

    static final String VALID_DETAIL_SUFFIX = " schema. Additional bank-specific or business rules may still apply.";
    static final String INVALID_DETAIL_SUFFIX = " See the detailed report for line-level diagnostics. Correct the schema errors before submitting this file.";

    private ExternalXmlValidationResultPanel() {
    }

    /**
     * The modal message: a composed panel when the outcome carries VALID/INVALID card data,
     * otherwise the plain-string message.
     */
    static Object messageFor(ExternalXmlValidationOutcome outcome) {
        if (outcome == null || !hasStructuredResult(outcome)) {
            // A null outcome gives a null message; VALID or INVALID outcomes without a file name
            // or format label also fall back to the plain message.
            return outcome == null ? null : outcome.getMessage();
        }
        return build(outcome);
    }

    private static boolean hasStructuredResult(ExternalXmlValidationOutcome o) {
        // Both the file name and the format label must be set; the header tile and the detail text
        // use them.
        return (o.getResult() == ExternalXmlValidationOutcome.Result.VALID
                || o.getResult() == ExternalXmlValidationOutcome.Result.INVALID)
                && o.getFileName() != null && o.getFormatLabel() != null;
    }

    private static JPanel build(ExternalXmlValidationOutcome o) {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap 1, gapy 4", "[grow,fill]"));
        panel.setOpaque(false);
        // The message string becomes the panel's accessible description.
        panel.getAccessibleContext().setAccessibleDescription(o.getMessage());
        panel.add(ResultTiles.header(o.getFileName(), o.getFormatLabel()), "gapbottom 6");

        panel.add(xsdTile(o));
        return panel;
    }

    /**
     * The single status tile. Failure carries only the finding count plus a fixed action.
     */
    private static JPanel xsdTile(ExternalXmlValidationOutcome o) {
        if (o.getResult() == ExternalXmlValidationOutcome.Result.VALID) {
            return ResultTiles.tile("Official XSD validation", "circle-check.svg", "App.successColor", "Passed",
                    "Valid against the bundled official " + o.getFormatLabel() + VALID_DETAIL_SUFFIX);
        }
        // Every structured result other than VALID is INVALID here, as hasStructuredResult admits
        // only those two.
        return ResultTiles.tile("Official XSD validation", "circle-x.svg", "App.errorColor", "Failed",
                findingsPhrase(o.getErrorCount()) + INVALID_DETAIL_SUFFIX);
    }

    private static String findingsPhrase(int errorCount) {
        // 1 gives "1 schema finding."; 0 or 3 give "0 schema findings." and "3 schema findings."
        return errorCount == 1 ? "1 schema finding." : errorCount + " schema findings.";
    }
}
