package com.brirelio.pro.migration.extract;

/**
 * What the extraction step did with (or determined about) a legacy source
 * element. Separates the handling outcomes ({@link #NORMALIZED},
 * {@link #UNMODELED}, {@link #UNSUPPORTED}) from a finding about the extracted
 * data itself ({@link #INTEGRITY}) and from an extraction failure
 * ({@link #EXTRACTION_FAILURE}).
 */
public enum MigrationDataDisposition {

    /** The source value was normalized into the neutral model. */
    NORMALIZED,

    /** The source value could not be placed anywhere in the neutral model. */
    UNMODELED,

    /** A source element this extractor recognizes but does not support. */
    UNSUPPORTED,

    /** The source value was preserved but flagged as potentially abnormal. */
    INTEGRITY,

    /** Extraction could not continue, so no model is produced. */
    EXTRACTION_FAILURE
}
