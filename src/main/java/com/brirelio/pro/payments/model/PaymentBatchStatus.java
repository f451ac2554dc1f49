/*
 * Two batch states, each with a display label returned by getLabel.
 */
package com.brirelio.pro.payments.model;

public enum PaymentBatchStatus {
    DRAFT("Draft"),
    EXPORTED("Exported");

    private final String label;

    PaymentBatchStatus(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
