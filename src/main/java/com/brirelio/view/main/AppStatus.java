package com.brirelio.view.main;

/**
 * The states shown in the main window's status line: the File Generator form's own states, and
 * the one-off states of a validation report run.
 */
public enum AppStatus {
    READY("Ready"),
    GENERATING("Generating the XML file\u2026"),
    GENERATED("XML file generated"),
    GENERATION_FAILED("XML file not generated"),
    REPORTING("Creating the validation report\u2026"),
    REPORT_FAILED("The validation report could not be created"),
    REPORT_EXPORTED("Validation report ready");

    private final String text;

    AppStatus(String text) {
        this.text = text;
    }

    /** The text of the status line. */
    public String text() {
        return text;
    }
}
