/*
 * Adds warning-level diagnostics for values that pass the schema but use characters some banks may
 * reject or alter; callers pass the shared diagnostics list as the sink. Classification is
 * delegated to SepaCharacterSet, and each warning names only the first offending character it
 * returns.
 */
package com.brirelio.pro.diagnostics;

import com.brirelio.model.SepaCharacterSet;

import java.util.List;

/**
 * Non-blocking character-set advisories, reported as warnings.
 */
final class InteroperabilityWarnings {

    private InteroperabilityWarnings() {
    }

    /** True when a reference carries real content (not blank, not a NOTPROVIDED placeholder). */
    static boolean isMeaningfulReference(String reference) {
        if (reference == null) {
            return false;
        }
        String trimmed = reference.trim();
        // The placeholder is matched case-insensitively after trimming, so " notprovided " also
        // counts as no reference.
        return !trimmed.isEmpty() && !trimmed.equalsIgnoreCase("NOTPROVIDED");
    }

    /** Warns when an identifier carries a character outside the SEPA character set. */
    static void identifier(List<Diagnostic> sink, int rowNumber, String field,
                           String label, String value) {
        String offending = SepaCharacterSet.firstUnsupportedIdentifierChar(value);
        if (offending == null) {
            return;
        }
        sink.add(Diagnostic.warning(rowNumber, field,
                "The " + label + " contains a character that is not in the SEPA character set: \""
                        + offending + "\". This character does not by itself violate the XML schema,"
                        + " but some banks may reject or alter this value.",
                "Use only letters, digits, spaces and / - ? : ( ) . , ' +"));
    }

    /** Warns for free-text characters outside Latin-1 or for a control character. */
    static void text(List<Diagnostic> sink, int rowNumber, String field,
                     String label, String value) {
        // The Latin-1 and control-character checks are independent, so one value can produce two
        // warnings.
        String outsideLatin1 = SepaCharacterSet.firstUnsupportedTextChar(value);
        if (outsideLatin1 != null) {
            sink.add(Diagnostic.warning(rowNumber, field,
                    "The " + label + " contains a character outside the Latin-1 range: \""
                            + outsideLatin1 + "\". This character does not by itself violate the"
                            + " XML schema, but some banks may not accept or preserve it.",
                    "Consider replacing unusual characters with plain Latin equivalents."));
        }
        String control = SepaCharacterSet.firstProblematicControlChar(value);
        if (control != null) {
            sink.add(Diagnostic.warning(rowNumber, field,
                    "The " + label + " contains a control character that some banks may reject or"
                            + " alter: " + control + ".",
                    "Remove the control character from the value."));
        }
    }
}
