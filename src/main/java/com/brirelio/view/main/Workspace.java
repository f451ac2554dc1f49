/*
 * Lists the top-level workspaces with their tab label and tooltip. Constant order sets the tab
 * order, and constant names are stored as the last-used workspace, so renaming a constant makes
 * saved choices fall back to HOME.
 */
package com.brirelio.view.main;

/** The top-level areas switched between by the tab strip. */
public enum Workspace {
    HOME("Home", "Start page"),
    PAYMENTS("Payments", "Outgoing SEPA Credit Transfers"),
    COLLECTIONS("Collections", "Incoming SEPA Direct Debits"),
    FILE_GENERATOR("File Generator", "Generate SEPA XML from a CSV or Excel file"),
    XML_TOOLS("XML Tools", "Validate, migrate and inspect SEPA XML files");

    private final String label;
    private final String tooltip;

    Workspace(String label, String tooltip) {
        this.label = label;
        this.tooltip = tooltip;
    }

    public String label() {
        return label;
    }

    public String tooltip() {
        return tooltip;
    }
}
