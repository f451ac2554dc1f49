package com.brirelio.pro.readiness;

/**
 * The mutually exclusive address readiness category assigned to one
 * address-bearing party occurrence; each occurrence lands in exactly one
 * bucket.
 *
 * <p>{@link #STRUCTURED} and {@link #HYBRID} are considered ready; the other
 * categories (see {@link #isRequiringAction()}) need attention.</p>
 */
public enum AddressReadinessCategory {

    /**
     * Declaration order sets the key order of the category count map.
     */
    STRUCTURED("Structured"),
    HYBRID("Hybrid"),
    INCOMPLETE_STRUCTURED("Incomplete structured address"),
    UNSTRUCTURED_ONLY("Unstructured address only"),
    EXCESS_ADDRESS_LINES("Too many address lines"),
    NO_ADDRESS("No address");

    private final String displayLabel;

    AddressReadinessCategory(final String displayLabel) {
        this.displayLabel = displayLabel;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    /** {@code true} for every category other than {@link #STRUCTURED} and {@link #HYBRID}. */
    public boolean isRequiringAction() {
        // Written as an exclusion, so any category added later requires action by default.
        return this != STRUCTURED && this != HYBRID;
    }
}
