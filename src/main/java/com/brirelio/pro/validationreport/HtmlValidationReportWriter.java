/*
 * Builds a validation report as a single HTML string in a StringBuilder and can write it to a
 * file. render emits the head with the title and the inline stylesheet, then the header, then one
 * of two bodies chosen from the report type: the external-XML body shows only the schema result,
 * while the input-file body shows a status banner, facts, the diagnostics table and, when
 * embedded, the schema result. Both end with the same footer. Report values go through esc or
 * orPlaceholder before they are appended, while fixed markup and sentences are appended as they
 * are.
 */
package com.brirelio.pro.validationreport;

import com.brirelio.pro.diagnostics.Diagnostic;
import com.brirelio.pro.diagnostics.ReportStatus;
import com.brirelio.pro.diagnostics.Severity;
import com.brirelio.pro.diagnostics.ValidationReportData;
import com.brirelio.pro.schema.SchemaFinding;
import com.brirelio.pro.schema.SchemaValidationResult;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Renders a {@link ValidationReport} as one self-contained HTML page with inline CSS: either the
 * input-file validation report or the external-XML validation report, by
 * {@link ValidationReport#getType()}.
 */
public class HtmlValidationReportWriter {

    /**
     * Shown for null or blank values. It is an HTML entity, so it is appended without escaping;
     * passing it through esc would print the entity text literally.
     */
    private static final String PLACEHOLDER = "&mdash;";

    public String render(ValidationReport report) {
        // Only EXTERNAL_XML_VALIDATION selects the external layout; any other type, null included,
        // gives the input-file layout.
        boolean external = report.getType() == ValidationReportType.EXTERNAL_XML_VALIDATION;
        StringBuilder html = new StringBuilder(4096);

        html.append("<!DOCTYPE html>\n");
        html.append("<html lang=\"en\">\n<head>\n");
        html.append("<meta charset=\"utf-8\">\n");
        html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n");
        html.append("<title>").append(esc(report.getTitle())).append("</title>\n");
        // The shared stylesheet comes first and validationCss after it, so the added rules can use
        // the custom properties defined in :root and override earlier rules.
        html.append("<style>\n").append(HtmlReportStyle.css()).append(validationCss()).append("</style>\n");
        html.append("</head>\n<body>\n");
        html.append("<div class=\"page\">\n");

        appendHeader(html, report, external);
        // The external layout reads only the schema result, not the diagnostics data, and needs
        // getSchemaValidation() to be non-null.
        if (external) {
            appendExternalValidation(html, report);
        } else {
            appendStatusBanner(html, report);
            appendFacts(html, report);
            appendDiagnostics(html, report.getData());
            appendSchemaValidation(html, report);
        }
        appendFooter(html, report, external);

        html.append("</div>\n</body>\n</html>\n");
        return html.toString();
    }

    /**
     * Creates any missing parent directories, then overwrites the file with UTF-8, matching the
     * meta charset.
     */
    public void writeToFile(ValidationReport report, String outputFile) throws IOException {
        // A bare file name has no parent, so no directory is created and the file lands in the
        // working directory.
        Path path = Paths.get(outputFile);
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        // With no open options the stream creates the file or truncates an existing one; closing
        // the writer flushes the encoded text.
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(path), StandardCharsets.UTF_8)) {
            writer.write(render(report));
        }
    }

    private void appendHeader(StringBuilder html, ValidationReport report, boolean external) {
        html.append("<header class=\"head\">\n");
        html.append("  <div class=\"product\">").append(esc(report.getProductName())).append("</div>\n");
        html.append("  <h1>").append(esc(report.getTitle())).append("</h1>\n");
        // Fixed sentences are appended unescaped; only report values go through esc.
        html.append("  <div class=\"subtitle\">")
            .append(external
                ? "Official XSD schema validation of an existing SEPA XML file."
                : "Compatibility check of a payment input file before SEPA XML generation.")
            .append("</div>\n");
        html.append("  <div class=\"meta\">Generated on ").append(esc(report.getGeneratedAt())).append("</div>\n");
        html.append("</header>\n");
    }

    /* ===================== input-file report ===================== */

    /**
     * An invalid embedded schema result forces FAILED whatever the diagnostics say, the same rule
     * the controller applies to the GUI status.
     */
    private void appendStatusBanner(StringBuilder html, ValidationReport report) {
        ValidationReportData data = report.getData();
        SchemaValidationResult schema = report.getSchemaValidation();
        // Example: diagnostics PASSED with zero errors but an invalid schema result gives FAILED,
        // so the default case below is taken.
        ReportStatus status = schema != null && !schema.isValid() ? ReportStatus.FAILED : data.getStatus();
        String cls;
        String sub;
        switch (status) {
            case PASSED:
                cls = "banner-ok";
                sub = "No issues were found. The file is ready for generation.";
                break;
            case PASSED_WITH_WARNINGS:
                cls = "banner-warning";
                sub = plural(data.getWarningCount(), "warning") + " to review before generation.";
                break;
            default:
                cls = "banner-error";
                // With errors, e.g. 2, the note reads "2 errors must be corrected before
                // generation."; with zero errors the note points to the failed XSD validation of
                // the generated file instead.
                sub = data.getErrorCount() > 0
                    ? plural(data.getErrorCount(), "error") + " must be corrected before generation."
                    : "The generated XML file failed official XSD schema validation and must not be "
                        + "submitted to a bank.";
                break;
        }
        // The status label is lowercased after "Validation"; the banner class chosen above picks
        // the colours from the shared stylesheet.
        html.append("<div class=\"banner ").append(cls).append("\"><strong>Validation ")
            .append(esc(status.getLabel().toLowerCase())).append("</strong>")
            .append("<div class=\"banner-sub\">").append(esc(sub)).append("</div></div>\n");
    }

    private void appendFacts(StringBuilder html, ValidationReport report) {
        ValidationReportData data = report.getData();
        html.append("<section class=\"facts\">\n");
        fact(html, "Input file", report.getInputFileName());
        fact(html, "SEPA format", report.getSepaFormat());
        // A null date label falls back to "Execution date", so callers set it only to rename that
        // row.
        fact(html, report.getDateLabel() == null ? "Execution date" : report.getDateLabel(),
            report.getExecutionDate());
        // Mapping and profile rows appear only when set; every other fact is always shown, with
        // the placeholder when its value is missing.
        if (report.getMappingName() != null) {
            fact(html, "Field mapping", report.getMappingName());
        }
        if (report.getProfileLabel() != null) {
            fact(html, report.getProfileLabel(), report.getProfileName());
        }
        // A null transaction count shows the placeholder rather than "0".
        fact(html, "Transactions", data.getTransactionCount() == null
            ? null : data.getTransactionCount().toString());
        // The " EUR" suffix is fixed text added to whatever total the data holds.
        fact(html, "Total amount", data.getTotalAmount() == null ? null : data.getTotalAmount() + " EUR");
        // Counts are ints, so they always show a number; "0" is not blank and never becomes the
        // placeholder.
        fact(html, "Errors", Integer.toString(data.getErrorCount()));
        fact(html, "Warnings", Integer.toString(data.getWarningCount()));
        html.append("</section>\n");
    }

    private void appendDiagnostics(StringBuilder html, ValidationReportData data) {
        html.append("<section>\n  <h2>Findings</h2>\n");
        // With no diagnostics the section is closed here before the early return, so the tags stay
        // balanced.
        if (data.getDiagnostics().isEmpty()) {
            html.append("  <p class=\"empty\">No errors or warnings were found in the input file.</p>\n");
            html.append("</section>\n");
            return;
        }
        html.append("  <table>\n");
        html.append("    <thead><tr>")
            .append("<th>Severity</th><th>Row</th><th>Field</th><th>Message</th><th>Suggestion</th>")
            .append("</tr></thead>\n");
        html.append("    <tbody>\n");
        for (Diagnostic d : data.getDiagnostics()) {
            html.append("      <tr>");
            html.append("<td>").append(severityBadge(d.getSeverity())).append("</td>");
            // A null row is a finding about the whole file or its settings.
            html.append("<td>").append(d.getRow() == null ? PLACEHOLDER : d.getRow().toString()).append("</td>");
            // Field, message and suggestion go through orPlaceholder, which escapes the text and
            // turns null or whitespace-only values into the dash.
            html.append("<td>").append(orPlaceholder(d.getField())).append("</td>");
            html.append("<td>").append(orPlaceholder(d.getMessage())).append("</td>");
            html.append("<td>").append(orPlaceholder(d.getSuggestion())).append("</td>");
            html.append("</tr>\n");
        }
        html.append("    </tbody>\n  </table>\n");
        html.append("</section>\n");
    }

    /** Rendered only when a generation's XSD result was embedded in the report. */
    private void appendSchemaValidation(StringBuilder html, ValidationReport report) {
        // A report without an embedded generation result gets no schema section at all.
        SchemaValidationResult result = report.getSchemaValidation();
        if (result == null) {
            return;
        }
        html.append("<section>\n  <h2>Official XSD schema validation of the generated file</h2>\n");
        html.append("<section class=\"facts\">\n");
        // Here the schema name comes from the result, whereas the external layout takes it from
        // report.getSepaFormat().
        fact(html, "Schema", result.getSchema().getLabel());
        fact(html, "Generated file", report.getGeneratedFileName());
        fact(html, "Schema status", result.isValid() ? "Passed" : "Failed");
        html.append("</section>\n");
        appendSchemaFindings(html, result);
        html.append("</section>\n");
    }

    /* ===================== external XML report ===================== */

    private void appendExternalValidation(StringBuilder html, ValidationReport report) {
        SchemaValidationResult result = report.getSchemaValidation();
        // The failure banner counts errors from the schema result, e.g. "1 error found." or "3
        // errors found."
        if (result.isValid()) {
            html.append("<div class=\"banner banner-ok\"><strong>")
                .append("The file passed official XSD schema validation</strong></div>\n");
        } else {
            html.append("<div class=\"banner banner-error\"><strong>")
                .append("The file failed official XSD schema validation</strong>")
                .append("<div class=\"banner-sub\">")
                .append(plural(result.getErrorCount(), "error"))
                .append(" found. The file does not conform to the official schema and should not be ")
                .append("submitted to a bank as it is.</div></div>\n");
        }
        html.append("<section class=\"facts\">\n");
        // In the external layout the checked file is reported under getGeneratedFileName().
        fact(html, "File", report.getGeneratedFileName());
        fact(html, "Schema", report.getSepaFormat());
        fact(html, "Schema status", result.isValid() ? "Passed" : "Failed");
        fact(html, "Errors", Integer.toString(result.getErrorCount()));
        html.append("</section>\n");
        html.append("<section>\n  <h2>Schema findings</h2>\n");
        appendSchemaFindings(html, result);
        html.append("</section>\n");
    }

    private void appendSchemaFindings(StringBuilder html, SchemaValidationResult result) {
        // With no findings only the conformity note is written and no table.
        if (result.getFindings().isEmpty()) {
            html.append("  <p class=\"empty\">The file conforms to the official XSD schema. Schema ")
                .append("conformity confirms the structure only; it does not guarantee acceptance by ")
                .append("your bank.</p>\n");
            return;
        }
        html.append("  <table>\n");
        html.append("    <thead><tr>")
            .append("<th>Severity</th><th>Line</th><th>Column</th><th>Message</th>")
            .append("</tr></thead>\n");
        html.append("    <tbody>\n");
        for (SchemaFinding f : result.getFindings()) {
            html.append("      <tr>");
            html.append("<td>").append(severityBadge(f.getSeverity())).append("</td>");
            // Line and column are Integers; null, meaning an unknown location, becomes the
            // placeholder, otherwise the number as text.
            html.append("<td>").append(orPlaceholder(f.getLine() == null ? null : f.getLine().toString())).append("</td>");
            html.append("<td>").append(orPlaceholder(f.getColumn() == null ? null : f.getColumn().toString())).append("</td>");
            html.append("<td>").append(orPlaceholder(f.getMessage())).append("</td>");
            html.append("</tr>\n");
        }
        html.append("    </tbody>\n  </table>\n");
    }

    /* ===================== footer / helpers ===================== */

    private void appendFooter(StringBuilder html, ValidationReport report, boolean external) {
        html.append("<footer class=\"foot\">\n");
        // Only the first sentence of the disclaimer depends on the layout; the rest is shared.
        html.append("  <p class=\"disclaimer\">")
            .append(external
                ? "XSD validity confirms the file's structure only. "
                : "This report checks the input data against the SEPA rules the generator applies. ")
            .append("It does not guarantee acceptance by a bank or PSP; additional EPC, scheme-specific ")
            .append("or bank-specific requirements may apply.")
            .append("</p>\n");
        html.append("  <p>Local validation report. Your payment data never leaves this machine.</p>\n");
        // The publisher block comes from HtmlReportFooter, given the product name.
        HtmlReportFooter.appendPublisher(html, report.getProductName());
        html.append("</footer>\n");
    }

    private String severityBadge(Severity severity) {
        // Only ERROR gets the error badge; any other severity is styled as a warning.
        String cls = severity == Severity.ERROR ? "badge-error" : "badge-warning";
        return "<span class=\"badge " + cls + "\">" + esc(severity.getLabel()) + "</span>";
    }

    private void fact(StringBuilder html, String label, String value) {
        // Labels are escaped as they are and values go through orPlaceholder, so a fact never
        // shows an empty value cell.
        html.append("  <div class=\"fact\"><span class=\"k\">").append(esc(label)).append("</span>")
            .append("<span class=\"v\">").append(orPlaceholder(value)).append("</span></div>\n");
    }

    private static String plural(int count, String noun) {
        // Adds "s" unless the count is exactly 1: 0 gives "0 errors", 1 gives "1 error", 2 gives
        // "2 errors".
        return count + " " + noun + (count == 1 ? "" : "s");
    }

    private static String orPlaceholder(String value) {
        // Blankness is judged after trimming, but a non-blank value is escaped untrimmed; e.g. "
        // " gives the dash.
        return value == null || value.trim().isEmpty() ? PLACEHOLDER : esc(value);
    }

    private static String esc(String value) {
        // HtmlEscaper turns null into an empty string, so esc never appends "null".
        return HtmlEscaper.escape(value);
    }

    private static String validationCss() {
        // Defines .banner-sub, which both banner kinds use and which the shared stylesheet lacks;
        // it reads --ink, so it must follow that stylesheet.
        return ".banner-sub{margin-top:6px;font-weight:400;color:var(--ink);font-size:13px;}"
            + "section{margin-bottom:24px;}";
    }
}
