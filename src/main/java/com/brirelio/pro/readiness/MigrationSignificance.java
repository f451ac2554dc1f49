package com.brirelio.pro.readiness;

/**
 * Whether the analysed file's schema version calls for migration attention.
 * {@link #REVIEW_RECOMMENDED} when the file declares {@code pain.001.001.02},
 * and {@link #NONE} for other schemas.
 */
public enum MigrationSignificance {

    /**
     * Labels here are shown to users; NONE reads as "Not applicable", not as an absence.
     */
    NONE("Not applicable"),
    REVIEW_RECOMMENDED("Migration review recommended");

    private final String displayLabel;

    MigrationSignificance(final String displayLabel) {
        this.displayLabel = displayLabel;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }
}
