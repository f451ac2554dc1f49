package com.brirelio.pro.readiness;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The readiness decision for one {@link AddressOccurrence}: exactly one
 * {@link AddressReadinessCategory} plus the {@link AddressReadinessReason}s
 * behind it. The reason list is empty when no explanation applies
 * ({@code STRUCTURED}, {@code HYBRID}, {@code NO_ADDRESS}) and single-valued
 * when one explanation fits; {@code INCOMPLETE_STRUCTURED} can carry more than
 * one (e.g. {@code MISSING_TOWN} and {@code MISSING_COUNTRY}).
 *
 * <p>Immutable; the reason list is stored and returned as an unmodifiable
 * copy, so callers cannot mutate the result.</p>
 */
public final class AddressReadinessClassification {

    private final AddressReadinessCategory category;
    private final List<AddressReadinessReason> reasons;

    public AddressReadinessClassification(final AddressReadinessCategory category,
                                          final List<AddressReadinessReason> reasons) {
        if (category == null) {
            throw new IllegalArgumentException("category is required");
        }
        this.category = category;
        // Copying detaches the reasons from the caller's list; null means no reasons.
        this.reasons = reasons == null
                ? Collections.<AddressReadinessReason>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(reasons));
    }

    public AddressReadinessCategory getCategory() {
        return category;
    }

    /** The reasons that explain this category. Never {@code null}, possibly empty. */
    public List<AddressReadinessReason> getReasons() {
        return reasons;
    }

    @Override
    public String toString() {
        return "AddressReadinessClassification{category=" + category + ", reasons=" + reasons + "}";
    }
}
