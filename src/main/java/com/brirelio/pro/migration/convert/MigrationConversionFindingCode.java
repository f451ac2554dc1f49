package com.brirelio.pro.migration.convert;

/**
 * Stable conversion/readiness/output finding codes.
 *
 * <h2>Conversion transformations (actions)</h2>
 * These findings do <strong>not</strong> indicate an error: they record
 * values the converter derived or transformed so the pain.008 output
 * could be structurally complete:
 * <ul>
 *   <li>{@link #PAYMENT_INFORMATION_ID_DERIVED} — a {@code PmtInfId}
 *       was derived for the target.</li>
 *   <li>{@link #HEADER_BATCH_BOOKING_DISTRIBUTED} — the group-header
 *       {@code BtchBookg} is copied to the output {@code PmtInf}
 *       blocks.</li>
 *   <li>{@link #AUTHORISATION_AS_PROPRIETARY} — an authorisation code
 *       is carried as {@code Authstn/Prtry}.</li>
 *   <li>{@link #IDENTIFIER_SCHEME_MAPPED} — an identifier scheme code was
 *       mapped to a target code.</li>
 * </ul>
 */
public enum MigrationConversionFindingCode {

    // ------------------------------------------------------------------
    // Conversion transformations (documented actions, not errors)
    // ------------------------------------------------------------------
    /** {@code PmtInfId} derived for the target. */
    PAYMENT_INFORMATION_ID_DERIVED,
    /** Group {@code BtchBookg} distributed to the output PmtInf blocks. */
    HEADER_BATCH_BOOKING_DISTRIBUTED,
    /** Authorisation code carried as {@code Prtry}. */
    AUTHORISATION_AS_PROPRIETARY,
    /** Identifier scheme code mapped to a target code. */
    IDENTIFIER_SCHEME_MAPPED,

    // ------------------------------------------------------------------
    // Refusals and review blockers
    // ------------------------------------------------------------------
    /** The source is not eligible for conversion. */
    INELIGIBLE_SOURCE,
    /** An extraction finding blocks the conversion. */
    BLOCKING_EXTRACTION_FINDING,
    /** Source data cannot be expressed in the target. */
    UNCONVERTED_SOURCE_DATA,
    /** The clearing channel is not supported by the target. */
    CLEARING_CHANNEL_UNSUPPORTED,
    /** An identifier scheme is not supported by the target. */
    IDENTIFIER_SCHEME_UNSUPPORTED,
    /** A contact detail is not supported by the target. */
    CONTACT_DETAIL_UNSUPPORTED,
    /** A value required by the target is missing from the source. */
    MISSING_REQUIRED_TARGET_DATA,
    /** The pain.008 target XML could not be generated. */
    TARGET_GENERATION_FAILED,
    /** The generated pain.008 target is XSD-invalid. */
    TARGET_VALIDATION_FAILED,
    /** The destination file already exists. */
    DESTINATION_ALREADY_EXISTS,
    /** The final write failed. Distinct from target validation failure. */
    OUTPUT_WRITE_FAILED,

    // ------------------------------------------------------------------
    // Legacy normalization
    // ------------------------------------------------------------------
    /** Legacy {@code COR1} normalised to target {@code CORE}. */
    COR1_NORMALIZED_TO_CORE,
    /** An AOS element is preserved as-is. */
    AOS_ELEMENT_PRESERVED,

    // ------------------------------------------------------------------
    // Bank profile
    // ------------------------------------------------------------------
    /** The bank profile of the source requires review. */
    BANK_PROFILE_REVIEW_REQUIRED,

    // ------------------------------------------------------------------
    // Modern target coherence
    // ------------------------------------------------------------------
    /** Mandate amendment details are present without an amendment indicator. */
    MANDATE_AMENDMENT_WITHOUT_INDICATOR,

    /** The local instrument is not supported by the target. */
    LOCAL_INSTRUMENT_UNSUPPORTED,

    /** A source group mixes schemes that cannot be emitted together. */
    SCHEME_MIXING_UNSUPPORTED,

    /** The source carries no service level. */
    SERVICE_LEVEL_MISSING,

    /** The source service level is not {@code SEPA}. */
    SERVICE_LEVEL_NOT_SEPA,

    /** The charge bearer is not supported by the target. */
    CHARGE_BEARER_UNSUPPORTED,

    /** The source carries no sequence type; it is never defaulted. */
    SEQUENCE_TYPE_MISSING,

    /** The source sequence type is not supported by the target. */
    SEQUENCE_TYPE_UNSUPPORTED,

    /** The mandate identifier is missing. */
    MANDATE_ID_MISSING,

    /** The mandate signature date is missing. */
    MANDATE_SIGNATURE_DATE_MISSING,

    /** The mandate signature date lies in the future. */
    MANDATE_SIGNATURE_DATE_FUTURE,

    /** {@code AmdmntInd=true} without amendment details. */
    MANDATE_AMENDMENT_DETAILS_MISSING,

    /** The creditor scheme identifier is missing. */
    CREDITOR_SCHEME_ID_MISSING,

    /** The creditor scheme identifier is invalid. */
    CREDITOR_SCHEME_ID_INVALID,

    /** The creditor scheme identifier is not a SEPA identifier. */
    CREDITOR_SCHEME_ID_NOT_SEPA,

    /** The currency is not EUR. */
    CURRENCY_NOT_EUR,

    /** The amount is invalid. */
    AMOUNT_INVALID
}
