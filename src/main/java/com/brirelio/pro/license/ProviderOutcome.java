package com.brirelio.pro.license;

/**
 * The outcome of a provider request, not of the licensing operation as a whole.
 *
 * <p>This type only represents what the provider answered; {@link LicenseService} decides
 * what that means.</p>
 */
public final class ProviderOutcome {

    /**
     * Every outcome has a kind; the reason is set only for NEGATIVE, and the instance id, expiry
     * and identifiers only for POSITIVE.
     */
    public enum Kind {
        /** The provider accepted the key. */
        POSITIVE,
        /** The provider definitively rejected the key for one of the reasons below. */
        NEGATIVE,
        /** The response carried nothing that can be acted on. */
        INDETERMINATE
    }

    /** The definitive denial reasons a provider can report. */
    public enum NegativeReason {
        INVALID_KEY, EXPIRED, DISABLED, LIMIT_REACHED,
        /** Definitive answer about the key, but for a different store or product. */
        PRODUCT_MISMATCH
    }

    private final Kind kind;
    private final NegativeReason reason;
    private final String detail;
    private final String instanceId;
    private final Long expiresAtEpochMillis;
    private final Long storeId;
    private final Long productId;
    private final Long variantId;

    /**
     * All instances go through the factories, which keep the fields consistent with the kind.
     */
    private ProviderOutcome(Kind kind, NegativeReason reason, String detail, String instanceId,
                            Long expiresAtEpochMillis,
                            Long storeId, Long productId, Long variantId) {
        this.kind = kind;
        this.reason = reason;
        this.detail = detail;
        this.instanceId = instanceId;
        this.expiresAtEpochMillis = expiresAtEpochMillis;
        this.storeId = storeId;
        this.productId = productId;
        this.variantId = variantId;
    }

    /** A positive outcome without product identifiers. */
    public static ProviderOutcome positive(String instanceId, Long expiresAtEpochMillis) {
        // Store, product and variant stay null here, so callers cannot check the product binding
        // on this form.
        return new ProviderOutcome(Kind.POSITIVE, null, null, instanceId,
                expiresAtEpochMillis, null, null, null);
    }

    /** A positive outcome with its transmitted store, product and variant. */
    public static ProviderOutcome positive(String instanceId, Long expiresAtEpochMillis,
                                           Long storeId, Long productId, Long variantId) {
        return new ProviderOutcome(Kind.POSITIVE, null, null, instanceId,
                expiresAtEpochMillis, storeId, productId, variantId);
    }

    /**
     * A negative outcome must name its reason so callers can always tell which denial applies.
     */
    public static ProviderOutcome negative(NegativeReason reason, String detail) {
        if (reason == null) {
            throw new IllegalArgumentException("A negative outcome requires a reason");
        }
        return new ProviderOutcome(Kind.NEGATIVE, reason, detail, null, null, null, null, null);
    }

    /**
     * Used when the response carries nothing that can be acted on; it holds no reason, instance id
     * or identifiers.
     */
    public static ProviderOutcome indeterminate(String detail) {
        return new ProviderOutcome(Kind.INDETERMINATE, null, detail, null, null, null, null, null);
    }

    public Kind kind() {
        return kind;
    }

    public boolean isPositive() {
        return kind == Kind.POSITIVE;
    }

    /** Non-null only for {@link Kind#NEGATIVE}. */
    public NegativeReason reason() {
        return reason;
    }

    /** Human-readable detail for diagnostics. */
    public String detail() {
        return detail;
    }

    /** The confirmed instance id, set only for positive outcomes. */
    public String instanceId() {
        return instanceId;
    }

    /** Expiry as epoch milliseconds, or {@code null} when none was given. */
    public Long expiresAtEpochMillis() {
        return expiresAtEpochMillis;
    }

    /** Transmitted store, or {@code null} when not given. */
    public Long storeId() {
        return storeId;
    }

    /** Transmitted product, or {@code null} when not given. */
    public Long productId() {
        return productId;
    }

    /** Transmitted variant, or {@code null} when not given. */
    public Long variantId() {
        return variantId;
    }
}
