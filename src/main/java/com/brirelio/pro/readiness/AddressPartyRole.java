package com.brirelio.pro.readiness;

/**
 * The party role an address belongs to within a SEPA file, with a
 * business-facing label available via {@link #getDisplayLabel()}.
 */
public enum AddressPartyRole {

    /**
     * Declaration order is the order any enum-keyed map or values() loop over roles will follow.
     */
    INITIATING_PARTY("Initiating party"),
    DEBTOR("Debtor"),
    ULTIMATE_DEBTOR("Ultimate debtor"),
    CREDITOR("Creditor"),
    ULTIMATE_CREDITOR("Ultimate creditor");

    private final String displayLabel;

    AddressPartyRole(final String displayLabel) {
        this.displayLabel = displayLabel;
    }

    /** The business-facing role label. */
    public String getDisplayLabel() {
        return displayLabel;
    }
}
