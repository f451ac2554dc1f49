package com.brirelio.pro.ui;

import com.brirelio.model.PainVersion;
import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.pro.mapping.ImportMapping;

import java.time.LocalDate;

/**
 * Capability used by the non-destructive validation diagnostics
 * report. The "Validation report" button uses it when the current
 * generator implements it and reports the feature as unavailable
 * otherwise.
 */
public interface ValidationReportRunner {

    /** Export a validation diagnostics report without generating XML. */
    ValidationReportOutcome exportValidationReport(String inputFile,
                                                   String htmlOutputFile,
                                                   LocalDate requestedExecutionDate,
                                                   PainVersion painVersion);

    /**
     * Export a PAIN validation diagnostics report, optionally using an
     * import mapping and its name.
     */
    ValidationReportOutcome exportValidationReport(String inputFile,
                                                   String htmlOutputFile,
                                                   LocalDate requestedExecutionDate,
                                                   PainVersion painVersion,
                                                   ImportMapping mapping,
                                                   String mappingName);

    /**
     * Export a Direct Debit validation diagnostics report without
     * generating XML.
     */
    ValidationReportOutcome exportDirectDebitValidationReport(String inputFile,
                                                              String htmlOutputFile,
                                                              LocalDate requestedExecutionDate,
                                                              DirectDebitScheme directDebitScheme);

    /**
     * Export a Direct Debit validation diagnostics report, optionally
     * using an import mapping and its name.
     */
    ValidationReportOutcome exportDirectDebitValidationReport(String inputFile,
                                                              String htmlOutputFile,
                                                              LocalDate requestedExecutionDate,
                                                              DirectDebitScheme directDebitScheme,
                                                              ImportMapping mapping,
                                                              String mappingName);
}
