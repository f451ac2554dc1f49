/*
 * Holds one immutable finding from extraction: a code, a disposition, an impact, an optional
 * source element and message, and a location. The named factories fix how disposition pairs with
 * impact: NORMALIZED is informational, UNMODELED and INTEGRITY are warnings, and UNSUPPORTED and
 * EXTRACTION_FAILURE are blocking. of() accepts any combination. The result classes call
 * isBlocking() on each finding to choose EXTRACTED_WITH_BLOCKING_FINDINGS and to filter blocking
 * findings, and the extraction services build their failure results with failure().
 */
package com.brirelio.pro.migration.extract;

/**
 * One finding recorded while extracting a migration source, including
 * failures that prevented a model from being produced (see
 * {@link MigrationDataDisposition#EXTRACTION_FAILURE}).
 */
public final class MigrationExtractionFinding {

    /**
     * All fields are final and set once by the private constructor; code, disposition and impact
     * are never null.
     */
    private final MigrationFindingCode code;
    private final MigrationDataDisposition disposition;
    private final MigrationImpact impact;
    private final String sourceElement;
    private final String message;
    private final MigrationSourceLocation location;

    /**
     * Every factory goes through this constructor, so the three required values are checked in one
     * place; sourceElement and message may be null.
     */
    private MigrationExtractionFinding(MigrationFindingCode code,
                                       MigrationDataDisposition disposition,
                                       MigrationImpact impact,
                                       String sourceElement,
                                       String message,
                                       MigrationSourceLocation location) {
        if (code == null) {
            throw new IllegalArgumentException("code is required");
        }
        if (disposition == null) {
            throw new IllegalArgumentException("disposition is required");
        }
        if (impact == null) {
            throw new IllegalArgumentException("impact is required");
        }
        this.code = code;
        this.disposition = disposition;
        this.impact = impact;
        this.sourceElement = sourceElement;
        this.message = message;
        // A null location is replaced by the whole-document location, so getLocation() never
        // returns null.
        this.location = location == null ? MigrationSourceLocation.document() : location;
    }

    /** Builds a finding with an explicit disposition and impact. */
    public static MigrationExtractionFinding of(MigrationFindingCode code,
                                                MigrationDataDisposition disposition,
                                                MigrationImpact impact,
                                                String sourceElement,
                                                String message,
                                                MigrationSourceLocation location) {
        // No pairing is enforced here, so a caller can, for example, create an UNMODELED finding
        // with BLOCKING impact.
        return new MigrationExtractionFinding(code, disposition, impact, sourceElement, message, location);
    }

    /** Informational {@link MigrationDataDisposition#NORMALIZED} finding. */
    public static MigrationExtractionFinding normalized(MigrationFindingCode code,
                                                        String sourceElement,
                                                        String message,
                                                        MigrationSourceLocation location) {
        return new MigrationExtractionFinding(code, MigrationDataDisposition.NORMALIZED,
                MigrationImpact.INFORMATIONAL, sourceElement, message, location);
    }

    /** Warning-level {@link MigrationDataDisposition#UNMODELED} finding. */
    public static MigrationExtractionFinding unmodeled(MigrationFindingCode code,
                                                       String sourceElement,
                                                       String message,
                                                       MigrationSourceLocation location) {
        return new MigrationExtractionFinding(code, MigrationDataDisposition.UNMODELED,
                MigrationImpact.WARNING, sourceElement, message, location);
    }

    /** Blocking {@link MigrationDataDisposition#UNSUPPORTED} finding. */
    public static MigrationExtractionFinding unsupported(MigrationFindingCode code,
                                                         String sourceElement,
                                                         String message,
                                                         MigrationSourceLocation location) {
        return new MigrationExtractionFinding(code, MigrationDataDisposition.UNSUPPORTED,
                MigrationImpact.BLOCKING, sourceElement, message, location);
    }

    /** Warning-level {@link MigrationDataDisposition#INTEGRITY} finding. */
    public static MigrationExtractionFinding integrity(MigrationFindingCode code,
                                                       String sourceElement,
                                                       String message,
                                                       MigrationSourceLocation location) {
        return new MigrationExtractionFinding(code, MigrationDataDisposition.INTEGRITY,
                MigrationImpact.WARNING, sourceElement, message, location);
    }

    /** Blocking {@link MigrationDataDisposition#EXTRACTION_FAILURE} finding. */
    public static MigrationExtractionFinding failure(MigrationFindingCode code,
                                                     String message,
                                                     MigrationSourceLocation location) {
        // A failure concerns the whole extraction rather than one element, so sourceElement is
        // null for every finding built here.
        return new MigrationExtractionFinding(code, MigrationDataDisposition.EXTRACTION_FAILURE,
                MigrationImpact.BLOCKING, null, message, location);
    }

    public MigrationFindingCode getCode() {
        return code;
    }

    public MigrationDataDisposition getDisposition() {
        return disposition;
    }

    public MigrationImpact getImpact() {
        return impact;
    }

    /** Whether the impact of this finding blocks migration. */
    public boolean isBlocking() {
        // MigrationImpact decides which impacts block; impact cannot be null here because the
        // constructor rejects null.
        return impact.isBlocking();
    }

    /**
     * Element that the finding is about. {@code null} for
     * {@link MigrationDataDisposition#EXTRACTION_FAILURE} findings.
     */
    public String getSourceElement() {
        return sourceElement;
    }

    public String getMessage() {
        return message;
    }

    public MigrationSourceLocation getLocation() {
        return location;
    }
}
