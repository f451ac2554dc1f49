/*
 * Immutable finding recorded during conversion. Its disposition and impact come as fixed pairs
 * from the three factories, and the private constructor rejects a missing code, disposition or
 * impact and replaces a missing location with the document-level one.
 */
package com.brirelio.pro.migration.convert;

import com.brirelio.pro.migration.extract.MigrationDataDisposition;
import com.brirelio.pro.migration.extract.MigrationImpact;
import com.brirelio.pro.migration.extract.MigrationSourceLocation;

/**
 * One conversion finding: a normalization applied to reach the target format,
 * or the blocking reason that refuses the migration.
 */
public final class MigrationConversionFinding {

    private final MigrationConversionFindingCode code;
    private final MigrationDataDisposition disposition;
    private final MigrationImpact impact;
    /**
     * Not checked, so it may be null.
     */
    private final String message;
    private final MigrationSourceLocation location;

    private MigrationConversionFinding(MigrationConversionFindingCode code,
            MigrationDataDisposition disposition, MigrationImpact impact,
            String message, MigrationSourceLocation location) {
        // The factories always supply disposition and impact, so the code is the argument a caller
        // can leave out; a null code throws IllegalArgumentException.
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
        this.message = message;
        // getLocation therefore returns the document-level location whenever the caller passed
        // null.
        this.location = location == null ? MigrationSourceLocation.document() : location;
    }

    /** Normalized: conversion continues. */
    public static MigrationConversionFinding normalized(MigrationConversionFindingCode code,
            String message, MigrationSourceLocation location) {
        return new MigrationConversionFinding(code, MigrationDataDisposition.NORMALIZED,
                MigrationImpact.INFORMATIONAL, message, location);
    }

    /** Blocking: the migration is refused. */
    public static MigrationConversionFinding blocking(MigrationConversionFindingCode code,
            String message, MigrationSourceLocation location) {
        // Pairs UNSUPPORTED with BLOCKING; this is the factory the conversion service uses for
        // every finding it adds itself.
        return new MigrationConversionFinding(code, MigrationDataDisposition.UNSUPPORTED,
                MigrationImpact.BLOCKING, message, location);
    }

    /** Advisory normalization. */
    public static MigrationConversionFinding warning(MigrationConversionFindingCode code,
            String message, MigrationSourceLocation location) {
        // Same NORMALIZED disposition as normalized(), but with WARNING impact instead of
        // INFORMATIONAL.
        return new MigrationConversionFinding(code, MigrationDataDisposition.NORMALIZED,
                MigrationImpact.WARNING, message, location);
    }

    public MigrationConversionFindingCode getCode() {
        return code;
    }

    public MigrationDataDisposition getDisposition() {
        return disposition;
    }

    public MigrationImpact getImpact() {
        return impact;
    }

    /**
     * Decided by the impact alone, not by the disposition.
     */
    public boolean isBlocking() {
        return impact.isBlocking();
    }

    public String getMessage() {
        return message;
    }

    public MigrationSourceLocation getLocation() {
        return location;
    }
}
