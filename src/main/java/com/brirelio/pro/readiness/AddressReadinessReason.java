package com.brirelio.pro.readiness;

/**
 * The explanations that accompany an {@link AddressReadinessCategory}. A
 * category may carry several reasons (e.g. a structured party missing both
 * town and country is {@code INCOMPLETE_STRUCTURED} with {@code MISSING_TOWN}
 * and {@code MISSING_COUNTRY}); the mutually exclusive category is the holistic
 * position, and these are the "why".
 *
 * <p>Only reasons the classifier actually produces exist here.</p>
 */
public enum AddressReadinessReason {

    /**
     * Declaration order sets the key order of the reason count map.
     */
    MISSING_TOWN("Town/city is missing"),
    MISSING_COUNTRY("Country is missing"),
    /** Country is present but not a valid ISO 3166-1 alpha-2 country code. */
    INVALID_COUNTRY("Country is not a valid 2-letter ISO country code"),
    UNSTRUCTURED_ONLY("Only free-text address lines are present"),
    /**
     * Its label's "two" matches the classifier's HYBRID limit; change both together.
     */
    TOO_MANY_ADDRESS_LINES("More than two address lines are present");

    private final String displayLabel;

    AddressReadinessReason(final String displayLabel) {
        this.displayLabel = displayLabel;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }
}
