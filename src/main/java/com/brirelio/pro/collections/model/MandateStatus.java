/*
 * Three mandate states, each with a capitalised display label returned by getLabel.
 */
package com.brirelio.pro.collections.model;

public enum MandateStatus {
    ACTIVE("Active"),
    PAUSED("Paused"),
    INACTIVE("Inactive");

    private final String label;

    MandateStatus(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
