package com.brirelio.pro.profile;

/**
 * A reusable, named bundle of payment information.
 *
 * <p>Only the identity ({@link #getId()}), a display {@link #getName() name}
 * and the timestamps are shared; everything else is exposed by the concrete
 * types {@link CreditorProfile} and {@link DebtorProfile}.
 */
public interface PaymentProfile {

    /**
     * Both implementations reject a null or blank id at construction, so this never returns
     * either.
     */
    String getId();

    /** User chosen display name. */
    String getName();

    /** Epoch milliseconds when the profile was created. */
    long getCreatedAt();

    /** Epoch milliseconds of the last modification. */
    long getUpdatedAt();
}
