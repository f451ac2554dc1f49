package com.brirelio.pro.validationreport;

/**
 * The distinct printable report types: the input-file compatibility report
 * and the standalone external-XML validation report.
 */
public enum ValidationReportType {

    /** The compatibility / mapping relevance report. */
    INPUT_VALIDATION,

    /** The authentic-XSD validation report for an externally selected XML file. */
    EXTERNAL_XML_VALIDATION
}
