/*
 * Builds one HTML page as a string from a migration report's run result, and can write that page
 * to a file as UTF-8. render writes a fixed head and an inline stylesheet, then calls the section
 * appenders in a fixed order, all appending to one shared StringBuilder. Each appender reads one
 * part of the result and returns early when that part is null or flagged absent, so the page shows
 * only the sections that have data. Extraction and conversion findings are sorted by impact into
 * three groups before they are rendered. Text taken from the report goes through esc or
 * orPlaceholder before it is appended.
 */
package com.brirelio.pro.validationreport;

import com.brirelio.pro.format.HumanReadableMoneyFormatter;
import com.brirelio.pro.migration.convert.MigrationConversionFinding;
import com.brirelio.pro.migration.extract.MigrationExtractionFinding;
import com.brirelio.pro.migration.extract.MigrationImpact;
import com.brirelio.pro.migration.run.MigrationBlockReason;
import com.brirelio.pro.migration.run.MigrationOutcomeText;
import com.brirelio.pro.migration.run.MigrationPresentationState;
import com.brirelio.pro.migration.run.MigrationRunResult;
import com.brirelio.pro.readiness.AddressReadinessAnalysis;
import com.brirelio.pro.schema.SchemaValidationResult;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders a {@link MigrationReport} as a self-contained, printable HTML report.
 *
 * <p>This writer is purely <em>presentational</em>: it simply displays the
 * structured outcome carried by {@link MigrationRunResult}. It never decides
 * whether a migration succeeded, whether the output is valid, or what
 * warranted a review item or blocking error. It renders only structured
 * result objects, never payment XML.
 */
public class MigrationHtmlReportWriter {

    /**
     * This is an already-escaped HTML entity, so orPlaceholder returns it as is instead of passing
     * it through esc, which would display the entity text literally.
     */
    private static final String PLACEHOLDER = "&mdash;";

    /**
     * The whole page is built in memory, and 4096 is only the starting capacity of the buffer. The
     * call order below is the order on the page, so the status banner follows the header, and the
     * findings tables come before the EPC verdict text that points to the findings "above".
     */
    public String render(MigrationReport report) {
        final MigrationRunResult result = report.getResult();

        final StringBuilder html = new StringBuilder(4096);
        html.append("<!DOCTYPE html>\n");
        html.append("<html lang=\"en\">\n<head>\n");
        html.append("<meta charset=\"utf-8\">\n");
        html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n");
        html.append("<title>").append(esc(report.getTitle())).append("</title>\n");
        // The migration-specific rules are appended after the shared stylesheet, so at equal
        // selector specificity they win over the shared rules.
        html.append("<style>\n").append(HtmlReportStyle.css()).append(migrationCss()).append("</style>\n");
        html.append("</head>\n<body>\n");
        html.append("<div class=\"page\">\n");

        appendHeader(html, report);
        appendStatusBanner(html, result);
        appendOverview(html, result);
        appendSourceSchema(html, result);
        appendFindings(html, result);
        appendEpcEligibility(html, result);
        appendTargetSchema(html, result);
        appendAos(html, result);
        appendAddressReadiness(html, result);
        appendGeneratedOutput(html, result);
        appendFooter(html, report);

        html.append("</div>\n</body>\n</html>\n");
        return html.toString();
    }

    /**
     * A bare file name has no parent, so no directory is created and the file is resolved against
     * the working directory. Files.newOutputStream with no options creates the file or truncates
     * an existing one. The writer is fixed to UTF-8 so the bytes match the charset declared in the
     * page head.
     */
    public void writeToFile(MigrationReport report, String outputFile) throws IOException {
        final Path path = Paths.get(outputFile);
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(path), StandardCharsets.UTF_8)) {
            writer.write(render(report));
        }
    }

    /* ===================== header / status ===================== */

    private void appendHeader(StringBuilder html, MigrationReport report) {
        html.append("<header class=\"head\">\n");
        html.append("  <div class=\"product\">").append(esc(report.getProductName())).append("</div>\n");
        html.append("  <h1>").append(esc(report.getTitle())).append("</h1>\n");
        html.append("  <div class=\"subtitle\">")
            .append("Local migration of an existing SEPA XML file to a current ISO 20022 version.")
            .append("</div>\n");
        html.append("  <div class=\"meta\">Generated on ").append(esc(report.getGeneratedAt())).append("</div>\n");
        html.append("</header>\n");
    }

    private void appendStatusBanner(StringBuilder html, MigrationRunResult result) {
        // The banner's CSS class comes from the state's severity, and its headline comes from
        // MigrationOutcomeText. A null or whitespace-only sub-line is dropped, so no empty
        // sub-line div is written.
        final MigrationPresentationState state = result.getPresentationState();
        final String cls = bannerClass(state);
        html.append("<div class=\"banner ").append(cls).append("\"><strong>")
            .append(esc(MigrationOutcomeText.headline(state))).append("</strong>");
        final String sub = bannerSub(result, state);
        if (sub != null && !sub.trim().isEmpty()) {
            html.append("<div class=\"banner-sub\">").append(esc(sub)).append("</div>");
        }
        html.append("</div>\n");
    }

    /**
     * Banner sub-line per presentation state. States other than the completed
     * ones use the runner's {@link MigrationRunResult#getUserMessage() user
     * message}.
     */
    private static String bannerSub(MigrationRunResult result, MigrationPresentationState state) {
        // COMPLETED returns null, so the banner shows only its headline. The other two completed
        // states return fixed text. Every remaining state shows the runner's user message; if that
        // message is null or blank, appendStatusBanner skips it.
        switch (state) {
            case COMPLETED:
                return null;
            case COMPLETED_WITH_NOTES:
                return "The file was migrated successfully. Informational migration notes "
                        + "are listed below.";
            case COMPLETED_WITH_REVIEW_ITEMS:
                return "The XML was created successfully. Review the items below before using it "
                        + "with your bank.";
            default:
                return result.getUserMessage();
        }
    }

    private static String bannerClass(MigrationPresentationState state) {
        // SUCCESS and NEUTRAL share the ok class, and ATTENTION maps to warning. Any other
        // severity falls through to the error class, so an unlisted value is styled as an error.
        switch (state.severity()) {
            case SUCCESS:
            case NEUTRAL:
                return "banner-ok";
            case ATTENTION:
                return "banner-warning";
            default:
                return "banner-error";
        }
    }

    /* ===================== overview / source schema ===================== */

    private void appendOverview(StringBuilder html, MigrationRunResult result) {
        html.append("<section class=\"facts\">\n");
        // fact renders a null value as the placeholder, so the source-file and migration-path rows
        // always appear. The scheme, transaction-count and control-sum rows are added only when
        // their values are present.
        fact(html, "Source file", result.getSourceFileName());
        fact(html, "Migration path", migrationPathLabel(result));
        if (result.getTargetScheme() != null) {
            fact(html, "Direct debit scheme", result.getTargetScheme().name());
        }
        final Integer count = result.getRecomputedTransactionCount();
        if (count != null) {
            fact(html, "Transactions", count.toString());
        }
        // The control-sum row is shown only when the formatter returns a non-null string.
        final String controlSum = formatControlSum(result.getRecomputedControlSum());
        if (controlSum != null) {
            fact(html, "Control sum", controlSum);
        }
        html.append("</section>\n");
        // This test uses the raw sum rather than the formatted string, so the note appears
        // whenever either total exists, even if the control-sum row was left out.
        if (count != null || result.getRecomputedControlSum() != null) {
            html.append("  <p class=\"note\">Target totals are recomputed from the converted "
                    + "transactions; declared source totals are never copied.</p>\n");
        }
    }

    /**
     * Formats the recomputed control sum for display using the shared
     * human-readable money formatter.
     */
    private static String formatControlSum(BigDecimal sum) {
        // The currency code is fixed to "EUR" for every report.
        return HumanReadableMoneyFormatter.format(sum, "EUR");
    }

    private void appendSourceSchema(StringBuilder html, MigrationRunResult result) {
        // A null source validation result means the whole section is omitted. Unlike the target
        // section, this one also shows the error count.
        final SchemaValidationResult v = result.getSourceValidation();
        if (v == null) {
            return;
        }
        html.append("<section>\n  <h2>Source schema validity</h2>\n");
        html.append("<section class=\"facts\">\n");
        fact(html, "Schema", v.getSchema().getLabel());
        fact(html, "Result", v.isValid() ? "Valid" : "Invalid");
        fact(html, "Errors", Integer.toString(v.getErrorCount()));
        html.append("</section>\n");
        // An invalid source gets its own error banner inside this section, separate from the
        // status banner at the top of the page.
        if (!v.isValid()) {
            html.append("  <div class=\"banner banner-error\"><strong>")
                .append("The source file does not conform to its own official schema")
                .append("</strong><div class=\"banner-note\">")
                .append("It must be corrected before it can be migrated. This is a separate "
                        + "question from the target validation below.")
                .append("</div></div>\n");
        }
        html.append("</section>\n");
    }

    /* ===================== findings ===================== */

    private void appendFindings(StringBuilder html, MigrationRunResult result) {
        // Within each bucket, extraction findings come before conversion findings, each kept in
        // the order the result lists them.
        final List<Row> blocking = new ArrayList<Row>();
        final List<Row> review = new ArrayList<Row>();

        final List<Row> notes = new ArrayList<Row>();

        // Each row records its stage as "Source" or "Conversion", so the merged table shows where
        // a finding came from.
        for (MigrationExtractionFinding f : result.getExtractionFindings()) {
            bucketFor(f.getImpact(), blocking, review, notes).add(new Row("Source", f.getMessage()));
        }
        for (MigrationConversionFinding f : result.getConversionFindings()) {
            bucketFor(f.getImpact(), blocking, review, notes).add(new Row("Conversion", f.getMessage()));
        }

        // When there are no findings at all, nothing is written. Otherwise each group below still
        // skips itself when it is empty.
        if (blocking.isEmpty() && review.isEmpty() && notes.isEmpty()) {
            return;
        }
        appendFindingsGroup(html, "Blocking issues", blocking);
        appendFindingsGroup(html, "Review items", review);
        appendFindingsGroup(html, "Migration notes", notes);
    }

    /**
     * Switching on a null impact throws NullPointerException, so every finding must carry an
     * impact.
     */
    private static List<Row> bucketFor(MigrationImpact impact, List<Row> blocking, List<Row> review,
                                       List<Row> notes) {
        // BLOCKING goes to "Blocking issues" and WARNING to "Review items". Every other impact
        // value lands in "Migration notes".
        switch (impact) {
            case BLOCKING:
                return blocking;
            case WARNING:
                return review;
            default:
                return notes;
        }
    }

    private void appendFindingsGroup(StringBuilder html, String heading, List<Row> rows) {
        if (rows.isEmpty()) {
            return;
        }
        html.append("<section>\n  <h2>").append(esc(heading)).append("</h2>\n");
        html.append("  <table>\n");
        html.append("    <thead><tr><th>Stage</th><th>Detail</th></tr></thead>\n");
        html.append("    <tbody>\n");
        for (Row r : rows) {
            html.append("      <tr>");
            html.append("<td>").append(esc(r.stage)).append("</td>");
            // The stage is always one of the two literals passed in appendFindings. The detail
            // goes through orPlaceholder, so a null or blank message shows the dash.
            html.append("<td>").append(orPlaceholder(r.detail)).append("</td>");
            html.append("</tr>\n");
        }
        html.append("    </tbody>\n  </table>\n</section>\n");
    }

    /* ===================== EPC eligibility ===================== */

    /**
     * EPC business-scheme eligibility is an independent assessment from XSD
     * structural validity. The verdict is derived from the run outcome and
     * block reason alone.
     */
    private void appendEpcEligibility(StringBuilder html, MigrationRunResult result) {
        // The verdict depends only on the run outcome and the block reason; schema validity plays
        // no part in it.
        if (result.getPaymentFamily() == null) {
            // No business-rule evaluation applies.
            return;
        }
        html.append("<section>\n  <h2>EPC business-rule eligibility</h2>\n");
        final String verdict;
        final String cls;
        // For example, CONVERTED_WITH_WARNINGS gives "Eligible" with the ok style.
        // CONVERSION_BLOCKED with PRESERVATION gives "Not assessed", and CONVERSION_BLOCKED with
        // any other or null reason gives "Not eligible". Every other outcome gives "Not assessed".
        // A null outcome makes this switch throw NullPointerException.
        switch (result.getOutcome()) {
            case CONVERTED:
            case CONVERTED_WITH_WARNINGS:
                verdict = "Eligible — the source satisfies the current EPC scheme rules for the target message.";
                cls = "banner-ok";
                break;
            case CONVERSION_BLOCKED:
                if (result.getBlockReason() == MigrationBlockReason.PRESERVATION) {
                    verdict = "Not assessed — the migration was blocked because the source "
                            + "contains information that cannot be safely represented in the "
                            + "target format, so EPC eligibility was not evaluated. See the "
                            + "blocking issues above.";
                } else {
                    verdict = "Not eligible — an EPC scheme or business rule prevents a faithful "
                            + "migration. See the findings above.";
                }
                // Both blocked verdicts use the warning class rather than the error class.
                cls = "banner-warning";
                break;
            default:
                verdict = "Not assessed — the migration did not reach the business-eligibility stage.";
                cls = "banner-warning";
                break;
        }
        html.append("  <div class=\"banner ").append(cls).append("\">").append(esc(verdict)).append("</div>\n");
        html.append("  <p class=\"note\">EPC business eligibility is independent of XSD structural "
                + "validity.</p>\n</section>\n");
    }

    /* ===================== target schema ===================== */

    private void appendTargetSchema(StringBuilder html, MigrationRunResult result) {
        // A null target validation result omits the section. Only the schema label and the
        // valid/invalid result are shown here, with no error count.
        final SchemaValidationResult v = result.getTargetValidation();
        if (v == null) {
            return;
        }
        html.append("<section>\n  <h2>Target schema validation</h2>\n");
        html.append("<section class=\"facts\">\n");
        fact(html, "Schema", v.getSchema().getLabel());
        fact(html, "Result", v.isValid() ? "Valid" : "Invalid");
        html.append("</section>\n");
        // The invalid branch only renders the fixed message. This writer does not check or remove
        // any output file itself.
        if (!v.isValid()) {
            html.append("  <div class=\"banner banner-error\"><strong>")
                .append("The generated file failed authentic target-schema validation and was discarded")
                .append("</strong></div>\n");
        } else {
            html.append("  <p class=\"empty\">The generated file conforms to the authentic target "
                    + "schema. Schema validity confirms structure only; it does not guarantee bank "
                    + "acceptance.</p>\n");
        }
        html.append("</section>\n");
    }

    /* ===================== AOS ===================== */

    private void appendAos(StringBuilder html, MigrationRunResult result) {
        // The section depends only on the AOS flag, and its text is fixed; no AOS element details
        // are rendered.
        if (!result.isAosPresent()) {
            return;
        }
        html.append("<section>\n  <h2>Additional Optional Service (AOS) review</h2>\n");
        html.append("  <div class=\"banner banner-warning\"><strong>Bank-profile review recommended")
            .append("</strong><div class=\"banner-sub\">")
            .append("The target preserves additional optional service (AOS) agent-account ")
            .append("elements. These are written in their authentic positions but their acceptance ")
            .append("may require a bank-specific agreement; they are not universally accepted.")
            .append("</div></div>\n");
        html.append("</section>\n");
    }

    /* ===================== Address Readiness ===================== */

    /**
     * Address Readiness is a distinct, <em>post-conversion</em> assessment of
     * the postal addresses in the generated file. It is rendered whenever an
     * analysis is present and never alters the migration outcome above.
     */
    private void appendAddressReadiness(StringBuilder html, MigrationRunResult result) {
        final AddressReadinessAnalysis a = result.getAddressReadiness();
        if (a == null) {
            return;
        }
        // Both counts are shown exactly as the analysis reports them.
        final int total = a.getTotalAddressOccurrences();
        final int issues = a.getIssuesRequiringActionCount();

        html.append("<section>\n  <h2>Address Readiness (post-conversion)</h2>\n");
        html.append("<section class=\"facts\">\n");
        fact(html, "Postal addresses analyzed", Integer.toString(total));
        fact(html, "Addresses to review", Integer.toString(issues));
        // This validity flag comes from the address analysis itself, not from the target-schema
        // section above, so the two can be shown independently.
        fact(html, "Target XSD (address check)", a.isXsdValid() ? "Valid" : "Invalid");
        html.append("</section>\n");

        // For example, with issues 1 and total 4 the sub-line reads "1 of 4 postal-address
        // occurrence", and with issues 3 it reads "occurrences". A count of zero or below takes
        // the no-issues branch.
        if (issues > 0) {
            html.append("  <div class=\"banner banner-warning\"><strong>Address review recommended")
                .append("</strong><div class=\"banner-sub\">")
                .append(issues).append(" of ").append(total).append(" postal-address ")
                .append(issues == 1 ? "occurrence" : "occurrences")
                .append(" may not meet the 2026 EPC address-format requirements. This is a "
                        + "separate assessment and does not affect the migration result above.")
                .append("</div></div>\n");
        } else {
            html.append("  <p class=\"empty\">No 2026 address-format issues were found in the "
                    + "migrated file. Address Readiness is assessed independently of the "
                    + "migration result.</p>\n");
        }
        html.append("</section>\n");
    }

    /* ===================== generated output ===================== */

    private void appendGeneratedOutput(StringBuilder html, MigrationRunResult result) {
        // A null output path omits the section. Only the file name is shown, never the full path.
        final Path output = result.getOutputPath();
        if (output == null) {
            return;
        }
        html.append("<section>\n  <h2>Generated file</h2>\n");
        html.append("<section class=\"facts\">\n");
        fact(html, "Output file", fileNameOf(output));
        html.append("</section>\n</section>\n");
    }

    /* ===================== footer ===================== */

    private void appendFooter(StringBuilder html, MigrationReport report) {
        // The product name is passed to HtmlReportFooter, which appends the publisher part of the
        // footer.
        html.append("<footer class=\"foot\">\n");
        html.append("  <p class=\"disclaimer\">")
            .append("Authentic XSD validity confirms the file's structure only; it does not ")
            .append("guarantee acceptance by any specific bank or PSP. AOS elements may require ")
            .append("a bank-specific agreement. EPC business eligibility, AOS/bank-profile review ")
            .append("and Address Readiness are distinct assessments.")
            .append("</p>\n");
        html.append("  <p>Local migration report. Your payment data never leaves this machine.</p>\n");
        HtmlReportFooter.appendPublisher(html, report.getProductName());
        html.append("</footer>\n");
    }

    /* ===================== helpers ===================== */

    private static String migrationCss() {
        // These rules use CSS custom properties through var(). Where a property is undefined,
        // standard CSS treats that declaration as invalid at computed-value time and uses the
        // inherited or initial value.
        return ".badge-ok{background:#d7f0ec;color:var(--accent);}"
             + ".banner-sub{margin-top:6px;font-weight:400;color:var(--ink);font-size:13px;}"
             + ".note{color:var(--muted);font-size:13px;margin:10px 0 0;}"
             + "section{margin-bottom:24px;}";
    }

    /**
     * For example, labels "A" and "B" give "A → B". Only a target label gives "B", only a source
     * label gives "A", and neither gives null, which fact shows as the placeholder.
     */
    private static String migrationPathLabel(MigrationRunResult result) {
        final String source = result.getSourceSchema() == null ? null : result.getSourceSchema().getLabel();
        final String target = result.getTargetSchema() == null ? null : result.getTargetSchema().getLabel();
        if (source == null && target == null) {
            return null;
        }
        if (target == null) {
            return source;
        }
        if (source == null) {
            return target;
        }
        // The arrow character is written directly, which matches the UTF-8 charset declared in the
        // page and used by writeToFile.
        return source + " \u2192 " + target;
    }

    /**
     * getFileName returns null for a path with no name element, such as a root, so the whole path
     * string is shown instead.
     */
    private static String fileNameOf(java.nio.file.Path path) {
        final java.nio.file.Path name = path.getFileName();
        return name == null ? path.toString() : name.toString();
    }

    /**
     * The label is escaped but never replaced with the placeholder. The value is escaped, or
     * replaced with the placeholder when it is blank.
     */
    private void fact(StringBuilder html, String label, String value) {
        html.append("  <div class=\"fact\"><span class=\"k\">").append(esc(label)).append("</span>")
            .append("<span class=\"v\">").append(orPlaceholder(value)).append("</span></div>\n");
    }

    private static String orPlaceholder(String value) {
        // Whitespace-only text counts as empty. Non-blank text is escaped with its original
        // whitespace kept.
        return value == null || value.trim().isEmpty() ? PLACEHOLDER : esc(value);
    }

    /**
     * This is the single escaping point for text from the report and the result.
     */
    private static String esc(String value) {
        return HtmlEscaper.escape(value);
    }

    /**
     * Row pairs a stage with its raw detail text. Escaping happens only when the row is rendered,
     * so the text is stored unescaped.
     */
    private static final class Row {
        private final String stage;
        private final String detail;

        private Row(String stage, String detail) {
            this.stage = stage;
            this.detail = detail;
        }
    }
}
