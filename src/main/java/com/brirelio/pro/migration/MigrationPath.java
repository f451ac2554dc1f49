package com.brirelio.pro.migration;

import com.brirelio.pro.schema.SepaSchema;

/**
 * The supported SEPA message-migration paths.
 *
 * <p>Each path maps one supported source schema version to a single target version of the same
 * family (e.g. pain.001.001.02 and pain.001.001.03 both migrate to pain.001.001.09).
 */
public enum MigrationPath {

    /**
     * Two sources may share one target, but each source must appear in only one constant, since
     * forSource returns the first match in declaration order.
     */
    PAIN_001_001_02_TO_001_001_09(SepaSchema.PAIN_001_001_02, SepaSchema.PAIN_001_001_09),
    PAIN_001_001_03_TO_001_001_09(SepaSchema.PAIN_001_001_03, SepaSchema.PAIN_001_001_09),
    PAIN_008_001_02_TO_008_001_08(SepaSchema.PAIN_008_001_02, SepaSchema.PAIN_008_001_08);

    private final SepaSchema source;
    private final SepaSchema target;

    /**
     * Both values are fixed per constant; a target listed here marks its schema as one that needs
     * no further migration only when it never appears as a source.
     */
    MigrationPath(SepaSchema source, SepaSchema target) {
        this.source = source;
        this.target = target;
    }

    /** The supported source schema version this path migrates from. */
    public SepaSchema getSource() {
        return source;
    }

    /** The single supported target schema version this path migrates to. */
    public SepaSchema getTarget() {
        return target;
    }

    /**
     * Returns the migration path for a source schema version, or {@code null} when the schema is
     * {@code null} or that version has no migration target.
     */
    public static MigrationPath forSource(SepaSchema sourceSchema) {
        if (sourceSchema == null) {
            return null;
        }
        // Compares by identity, which is exact for enum constants; a linear scan is enough for
        // three entries.
        for (MigrationPath path : values()) {
            if (path.source == sourceSchema) {
                return path;
            }
        }
        return null;
    }
}
