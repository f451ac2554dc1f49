/*
 * Enumerates the kinds of migration finding as bare constants with no fields or methods, so each
 * is identified only by its name and declaration order; inserting or reordering constants changes
 * their ordinal values, and with them anything that relies on ordinal().
 */
package com.brirelio.pro.migration.extract;

/** Codes identifying the kinds of migration findings. */
public enum MigrationFindingCode {
    GROUPING_CODE,
    AUTHORISATION,
    POOLING_ADJUSTMENT_DATE,
    CATEGORY_PURPOSE_NORMALIZED,
    COMBINED_AGENT_ID,
    NAME_AND_ADDRESS_AGENT,
    CHEQUE_INSTRUCTION,
    EXCHANGE_RATE_INFORMATION,
    TAX_INFORMATION,
    INTERMEDIARY_AGENT,
    RELATED_REMITTANCE_LOCATION,
    CHARGES_ACCOUNT,
    AGENT_ACCOUNT,
    AGENT_BRANCH,
    STRUCTURED_REMITTANCE_DETAIL,
    EQUIVALENT_AMOUNT,
    NON_IBAN_ACCOUNT,
    PAYMENT_METHOD_NOT_TRANSFER,
    LOCAL_INSTRUMENT_COR1,
    LOCAL_INSTRUMENT_UNRECOGNIZED,
    PAYMENT_METHOD_NOT_DIRECT_DEBIT,
    SEQUENCE_TYPE_UNSUPPORTED,
    MANDATE_DATA_INCOMPLETE,
    MANDATE_AMENDMENT_WITHOUT_DETAILS,
    MANDATE_AMENDMENT_INCONSISTENT,
    TRANSACTION_COUNT_MISMATCH,
    CONTROL_SUM_MISMATCH,
    SOURCE_CHANGED,
    SOURCE_REVALIDATION_FAILED,
    UNREADABLE_DURING_EXTRACTION,
    UNEXPECTED_STRUCTURE
}
