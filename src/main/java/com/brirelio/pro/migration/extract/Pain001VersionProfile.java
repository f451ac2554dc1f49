package com.brirelio.pro.migration.extract;

import com.brirelio.pro.schema.SepaSchema;

/**
 * The per-version differences of pain.001. Everything version-agnostic lives
 * in the neutral models and the shared parser core; only what differs between
 * versions is isolated here.
 */
public enum Pain001VersionProfile {

    /**
     * In V02 the payload element is named after the schema version itself, while V03 uses the
     * business name.
     */
    V02(SepaSchema.PAIN_001_001_02, "pain.001.001.02"),
    V03(SepaSchema.PAIN_001_001_03, "CstmrCdtTrfInitn");

    /** The supported schema. */
    private final SepaSchema schema;

    /** The version-dependent name of the payload element. */
    private final String payloadElement;

    Pain001VersionProfile(SepaSchema schema, String payloadElement) {
        this.schema = schema;
        this.payloadElement = payloadElement;
    }

    public SepaSchema getSchema() {
        return schema;
    }

    public String getPayloadElement() {
        return payloadElement;
    }

    /**
     * Whether batch booking and totals are header-level fields in this
     * version.
     */
    public boolean isHeaderLevelBatchAndTotals() {
        // Only V02 carries batch booking and totals at header level; every other profile returns
        // false.
        return this == V02;
    }

    /** The profile of a version-family schema, or {@code null}. */
    public static Pain001VersionProfile forSchema(SepaSchema schema) {
        // Returns null for a null schema or a schema outside this family, so callers must handle a
        // missing profile.
        if (schema == null) {
            return null;
        }
        for (Pain001VersionProfile profile : values()) {
            if (profile.schema == schema) {
                return profile;
            }
        }
        return null;
    }
}
