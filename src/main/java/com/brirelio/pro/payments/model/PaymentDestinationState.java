package com.brirelio.pro.payments.model;

/**
 * Where an export archive stands: archived and still waiting for a destination, or saved to
 * the chosen destination.
 */
public enum PaymentDestinationState {
    /**
     * An archive is first held here until a destination is chosen.
     */
    ARCHIVED_PENDING_DESTINATION,
    SAVED
}
