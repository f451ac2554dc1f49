package com.brirelio.pro.license;

/**
 * The commercial identity a license was verified against: environment, store, product and
 * variant. Identity comparisons happen through this type.
 */
public final class LicenseBinding {

    private final String environment;
    private final long storeId;
    private final long productId;
    private final long variantId;

    public LicenseBinding(String environment, long storeId, long productId, long variantId) {
        this.environment = environment;
        this.storeId = storeId;
        this.productId = productId;
        this.variantId = variantId;
    }

    public String environment() {
        return environment;
    }

    public long storeId() {
        return storeId;
    }

    public long productId() {
        return productId;
    }

    public long variantId() {
        return variantId;
    }

    /**
     * Whether this binding is compatible with the expected environment, product identity and an
     * accepted variant.
     *
     * @param acceptedVariantIds the accepted variant identifiers; {@code null} or empty accepts any
     */
    public boolean matches(String expectedEnvironment, long expectedStoreId, long expectedProductId,
            long[] acceptedVariantIds) {
        // Environments are compared case-insensitively with the stored value trimmed; a missing or
        // blank stored environment never matches.
        if (environment == null || environment.trim().isEmpty() || expectedEnvironment == null
                || !expectedEnvironment.equalsIgnoreCase(environment.trim())
                || storeId != expectedStoreId || productId != expectedProductId) {
            return false;
        }
        return isVariantAccepted(acceptedVariantIds);
    }

    private boolean isVariantAccepted(long[] acceptedVariantIds) {
        // No list or an empty list accepts any variant; otherwise an exact match is needed.
        if (acceptedVariantIds == null || acceptedVariantIds.length == 0) {
            return true;
        }
        for (long accepted : acceptedVariantIds) {
            if (accepted == variantId) {
                return true;
            }
        }
        return false;
    }
}
