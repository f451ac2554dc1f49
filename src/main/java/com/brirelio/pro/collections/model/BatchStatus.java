package com.brirelio.pro.collections.model;

/**
 * The state of a collection. The label is display text, separate from the constant name, which
 * is what the workspace file stores.
 */
public enum BatchStatus {
    DRAFT("Draft"),
    EXPORTED("Exported");

    private final String label;

    BatchStatus(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
