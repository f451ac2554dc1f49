package com.brirelio.pro.mapping;

/**
 * The SEPA payment family a mapping targets.
 */
public enum PaymentKind {

    /**
     * The constant names are persisted in the store file, so renaming one makes stored mappings of
     * that kind unreadable entries.
     */
    CREDIT_TRANSFER("Credit transfer"),
    DIRECT_DEBIT("Direct debit");

    private final String displayLabel;

    PaymentKind(String displayLabel) {
        this.displayLabel = displayLabel;
    }

    /** Label shown to the user. */
    public String getDisplayLabel() {
        return displayLabel;
    }
}
