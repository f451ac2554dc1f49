package com.brirelio.pro.readiness;

import com.brirelio.pro.schema.SepaSchema;

import java.util.List;

/**
 * One occurrence paired with its {@link AddressReadinessClassification}. It
 * delegates to both parts so consumers can reach either without going
 * through the pair.
 *
 * <p>Immutable; both parts are required and are stored verbatim.</p>
 */
public final class AddressReadinessFinding {

    private final AddressOccurrence occurrence;
    private final AddressReadinessClassification classification;

    /**
     * Both parts are required so the shortcut getters below never meet a null.
     */
    public AddressReadinessFinding(final AddressOccurrence occurrence,
                                   final AddressReadinessClassification classification) {
        if (occurrence == null) {
            throw new IllegalArgumentException("occurrence is required");
        }
        if (classification == null) {
            throw new IllegalArgumentException("classification is required");
        }
        this.occurrence = occurrence;
        this.classification = classification;
    }

    public AddressOccurrence getOccurrence() {
        return occurrence;
    }

    public AddressReadinessClassification getClassification() {
        return classification;
    }

    /** Shortcut to {@code getClassification().getCategory()}. */
    public AddressReadinessCategory getCategory() {
        return classification.getCategory();
    }

    /** Shortcut to {@code getClassification().getReasons()}; never {@code null}. */
    public List<AddressReadinessReason> getReasons() {
        return classification.getReasons();
    }

    // --- Delegation to the occurrence, for convenience --------------

    public AddressPartyRole getRole() {
        return occurrence.getRole();
    }

    public SepaSchema getSourceSchema() {
        return occurrence.getSourceSchema();
    }

    public Integer getTransactionIndex() {
        return occurrence.getTransactionIndex();
    }

    public String getEndToEndId() {
        return occurrence.getEndToEndId();
    }

    public String getPartyName() {
        return occurrence.getPartyName();
    }
}
