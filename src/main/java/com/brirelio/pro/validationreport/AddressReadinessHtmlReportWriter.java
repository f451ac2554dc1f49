/*
 * Renders an address-readiness analysis as one self-contained HTML page and can write that page to
 * disk as UTF-8. render builds the page in a single StringBuilder by calling the append* section
 * methods in a fixed order, and each one reads from the same AddressReadinessAnalysis held by the
 * report. The migration note, common-issues list and findings table add no markup when there is
 * nothing to show. Dynamic text goes through esc or orPlaceholder before insertion, while fixed
 * labels and the two constants are inserted as literal markup. writeToFile only opens the target
 * file and streams whatever render returns.
 */
package com.brirelio.pro.validationreport;

import com.brirelio.pro.diagnostics.Severity;
import com.brirelio.pro.readiness.AddressReadinessAnalysis;
import com.brirelio.pro.readiness.AddressReadinessCategory;
import com.brirelio.pro.readiness.AddressReadinessFinding;
import com.brirelio.pro.readiness.AddressReadinessReason;
import com.brirelio.pro.readiness.MigrationSignificance;
import com.brirelio.pro.schema.SchemaFinding;
import com.brirelio.pro.schema.SchemaValidationResult;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AddressReadinessHtmlReportWriter {

    /**
     * This constant and the next are inserted into the migration note and footer without escaping,
     * so both must stay free of HTML-special characters.
     */
    private static final String EPC_REFERENCE = "EPC153-22 v2.1";
    private static final String ENFORCEMENT_DATE = "15 November 2026";

    public String render(AddressReadinessReport report) {
        AddressReadinessAnalysis analysis = report.getAnalysis();
        StringBuilder html = new StringBuilder(4096);

        html.append("<!DOCTYPE html>\n");
        html.append("<html lang=\"en\">\n");
        html.append("<head>\n");
        html.append("<meta charset=\"utf-8\">\n");
        html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n");
        html.append("<title>").append(esc(report.getTitle())).append("</title>\n");
        // The readiness rules come after the shared stylesheet, so under CSS cascade order they
        // win over shared rules of equal specificity.
        html.append("<style>\n").append(HtmlReportStyle.css()).append(readinessCss()).append("</style>\n");
        html.append("</head>\n<body>\n");
        html.append("<div class=\"page\">\n");

        // Section order matters to the reader: the schema-validation text refers to the address
        // assessment "above", so appendFindings must run before appendSchemaValidation.
        appendHeader(html, report);
        appendStatusBanner(html, analysis);
        appendMigrationNote(html, analysis);
        appendSummary(html, analysis);
        appendCommonIssues(html, analysis);
        appendFindings(html, analysis);
        appendSchemaValidation(html, analysis);
        appendFooter(html, report);

        html.append("</div>\n</body>\n</html>\n");
        return html.toString();
    }

    /**
     * Any existing file at outputFile is replaced, because Files.newOutputStream with no options
     * creates the file or truncates it.
     */
    public void writeToFile(AddressReadinessReport report, String outputFile) throws IOException {
        Path path = Paths.get(outputFile);
        // A bare file name such as "report.html" has no parent, so directory creation is skipped;
        // otherwise any missing parent directories are created first.
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        // try-with-resources closes the writer, which also flushes the OutputStreamWriter's
        // buffer; without the close, trailing characters of the page could be lost.
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(path), StandardCharsets.UTF_8)) {
            writer.write(render(report));
        }
    }

    private void appendHeader(StringBuilder html, AddressReadinessReport report) {
        html.append("<header class=\"head\">\n");
        html.append("  <div class=\"product\">").append(esc(report.getProductName())).append("</div>\n");
        html.append("  <h1>").append(esc(report.getTitle())).append("</h1>\n");
        html.append("  <div class=\"subtitle\">")
            .append("SEPA 2026 postal-address readiness assessment of an existing SEPA XML file.")
            .append("</div>\n");
        html.append("  <div class=\"meta\">Generated on ").append(esc(report.getGeneratedAt())).append("</div>\n");
        html.append("</header>\n");
    }

    private void appendStatusBanner(StringBuilder html, AddressReadinessAnalysis analysis) {
        int total = analysis.getTotalAddressOccurrences();
        int issues = issueCount(analysis);

        // The empty case is checked before the issue count, so a file with no address occurrences
        // gets the green banner rather than a "0 of 0" warning.
        if (total == 0) {
            html.append("<div class=\"banner banner-ok\"><strong>")
                .append("No postal-address occurrences were found in the supported party structures analyzed.")
                .append("</strong></div>\n");
            return;
        }

        if (issues == 0) {
            html.append("<div class=\"banner banner-ok\"><strong>")
                .append("No 2026 address-format issues were found in the postal-address occurrences analyzed.")
                .append("</strong></div>\n");
            return;
        }

        // Example: 3 issues out of 10 occurrences renders "3 of 10 postal-address occurrences may
        // not meet…"; with exactly 1 issue the noun becomes singular.
        html.append("<div class=\"banner banner-warning\"><strong>Action recommended</strong>")
            .append("<div class=\"banner-sub\">")
            .append(issues).append(" of ").append(total).append(" postal-address ")
            .append(issues == 1 ? "occurrence" : "occurrences")
            .append(" may not meet the 2026 EPC address-format requirements.")
            .append("</div></div>\n");
    }

    private void appendMigrationNote(StringBuilder html, AddressReadinessAnalysis analysis) {
        // The note is rendered only for REVIEW_RECOMMENDED; every other significance value adds
        // nothing here.
        if (analysis.getMigrationSignificance() != MigrationSignificance.REVIEW_RECOMMENDED) {
            return;
        }
        html.append("<div class=\"banner banner-warning\"><strong>Migration review recommended</strong>")
            .append("<div class=\"banner-sub\">")
            .append("This file uses ").append(esc(analysis.getSchema().getLabel())).append(". ")
            .append("Address remediation for the 2026 EPC address-format requirements (")
            .append(EPC_REFERENCE).append(") may require migration to a ")
            .append("newer PAIN version. This does not mean the file is invalid today, and no ")
            .append("automatic conversion is performed.")
            .append("</div></div>\n");
    }

    private void appendSummary(StringBuilder html, AddressReadinessAnalysis analysis) {
        html.append("<section class=\"facts\">\n");
        // Each row goes through fact, which shows an em dash when the value is null or blank, for
        // example a missing source name.
        fact(html, "Source file", analysis.getSourceName());
        fact(html, "SEPA format", analysis.getSchema().getLabel());
        fact(html, "Postal addresses analyzed", Integer.toString(analysis.getTotalAddressOccurrences()));
        // Category counts are read straight from the analysis; the writer does not recompute them
        // from the findings list.
        fact(html, "Structured address", count(analysis, AddressReadinessCategory.STRUCTURED));
        fact(html, "Hybrid address", count(analysis, AddressReadinessCategory.HYBRID));
        fact(html, "Incomplete structured address", count(analysis, AddressReadinessCategory.INCOMPLETE_STRUCTURED));
        fact(html, "Unstructured-only address", count(analysis, AddressReadinessCategory.UNSTRUCTURED_ONLY));
        fact(html, "Too many address lines", count(analysis, AddressReadinessCategory.EXCESS_ADDRESS_LINES));
        fact(html, "Empty postal address", count(analysis, AddressReadinessCategory.NO_ADDRESS));
        fact(html, "Official XSD validation", analysis.isXsdValid() ? "Passed" : "Failed");
        // This row uses the same REVIEW_RECOMMENDED condition as appendMigrationNote, so the
        // summary and the banner always agree.
        if (analysis.getMigrationSignificance() == MigrationSignificance.REVIEW_RECOMMENDED) {
            fact(html, "Migration review", "Recommended");
        }
        html.append("</section>\n");
    }

    private void appendCommonIssues(StringBuilder html, AddressReadinessAnalysis analysis) {
        List<Map.Entry<AddressReadinessReason, Integer>> ranked = rankedReasons(analysis);
        // When no reason has a positive count, the whole section is omitted, heading included.
        if (ranked.isEmpty()) {
            return;
        }
        html.append("<section>\n");
        html.append("  <h2>Most common issues</h2>\n");
        html.append("  <ul class=\"issues\">\n");
        for (Map.Entry<AddressReadinessReason, Integer> entry : ranked) {
            html.append("    <li>")
                .append(esc(reasonLabel(entry.getKey())))
                .append(": ").append(entry.getValue())
                .append("</li>\n");
        }
        html.append("  </ul>\n");
        html.append("</section>\n");
    }

    private void appendFindings(StringBuilder html, AddressReadinessAnalysis analysis) {
        // A finding is kept when its category reports isRequiringAction, in the order the analysis
        // returns it; if no finding qualifies, the section is omitted.
        List<AddressReadinessFinding> issues = new ArrayList<AddressReadinessFinding>();
        for (AddressReadinessFinding finding : analysis.getFindings()) {
            if (isIssue(finding.getCategory())) {
                issues.add(finding);
            }
        }
        if (issues.isEmpty()) {
            return;
        }
        html.append("<section>\n");
        html.append("  <h2>Address occurrences to review</h2>\n");
        html.append("  <table>\n");
        html.append("    <thead><tr>")
            .append("<th>Transaction</th><th>End-to-End ID</th><th>Party</th>")
            .append("<th>Address status</th><th>Issues</th>")
            .append("</tr></thead>\n");
        html.append("    <tbody>\n");
        for (AddressReadinessFinding finding : issues) {
            html.append("      <tr>");
            // A null transaction index renders as an em dash instead of the text "null".
            html.append("<td>").append(orPlaceholder(finding.getTransactionIndex() == null
                ? null : finding.getTransactionIndex().toString())).append("</td>");
            html.append("<td>").append(orPlaceholder(finding.getEndToEndId())).append("</td>");
            html.append("<td>").append(partyCell(finding)).append("</td>");
            html.append("<td>").append(categoryBadge(finding.getCategory())).append("</td>");
            html.append("<td>").append(issuesCell(finding)).append("</td>");
            html.append("</tr>\n");
        }
        html.append("    </tbody>\n  </table>\n");
        html.append("</section>\n");
    }

    private void appendSchemaValidation(StringBuilder html, AddressReadinessAnalysis analysis) {
        SchemaValidationResult result = analysis.getSchemaValidation();
        html.append("<section>\n");
        html.append("  <h2>Official XSD schema validation</h2>\n");

        // This nested facts block inside the validation section reuses the summary's key/value
        // layout.
        html.append("<section class=\"facts\">\n");
        fact(html, "Schema", result.getSchema().getLabel());
        fact(html, "Validated file", analysis.getSourceName());
        fact(html, "Schema status", result.isValid() ? "Passed" : "Failed");
        html.append("</section>\n");

        // The failure banner depends only on isValid, whatever the findings list holds.
        if (!result.isValid()) {
            html.append("  <div class=\"banner banner-error\"><strong>")
                .append("This file failed official XSD schema validation")
                .append("</strong><div class=\"banner-note\">")
                .append("It does not conform to the official schema. This is a separate question from")
                .append(" the 2026 address-format assessment above.")
                .append("</div></div>\n");
        }

        // With no findings the explanatory paragraph is written, then the method closes the
        // section and returns early, so no empty table is emitted.
        if (result.getFindings().isEmpty()) {
            html.append("  <p class=\"empty\">")
                .append("The file conforms to the official XSD schema. Schema conformity confirms the")
                .append(" structure only; it does not guarantee acceptance by your bank and does not by")
                .append(" itself mean the addresses meet the 2026 EPC address-format requirements.")
                .append("</p>\n");
            html.append("</section>\n");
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
            // Line and column are nullable Integers: null shows as an em dash, otherwise the
            // number's decimal text.
            html.append("<td>").append(orPlaceholder(f.getLine() == null ? null : f.getLine().toString())).append("</td>");
            html.append("<td>").append(orPlaceholder(f.getColumn() == null ? null : f.getColumn().toString())).append("</td>");
            html.append("<td>").append(orPlaceholder(f.getMessage())).append("</td>");
            html.append("</tr>\n");
        }
        html.append("    </tbody>\n  </table>\n");
        html.append("</section>\n");
    }

    private void appendFooter(StringBuilder html, AddressReadinessReport report) {
        html.append("<footer class=\"foot\">\n");
        html.append("  <p class=\"disclaimer\">")
            .append("This report assesses postal-address structure against the 2026 EPC structured/hybrid ")
            .append("address-format requirements (").append(EPC_REFERENCE)
            .append(", effective ").append(ENFORCEMENT_DATE).append("). ")
            .append("It does not guarantee acceptance by a bank or PSP; additional EPC, scheme-specific, ")
            .append("or bank-specific requirements may apply.")
            .append("</p>\n");
        html.append("  <p>Local readiness report. Your payment data never leaves this machine.</p>\n");
        // The product name is HTML-escaped inside HtmlReportFooter.appendPublisher before it is
        // inserted.
        HtmlReportFooter.appendPublisher(html, report.getProductName());
        html.append("</footer>\n");
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static boolean isIssue(AddressReadinessCategory category) {
        return category.isRequiringAction();
    }

    private static int issueCount(AddressReadinessAnalysis analysis) {
        return analysis.getIssuesRequiringActionCount();
    }

    private static String count(AddressReadinessAnalysis analysis, AddressReadinessCategory category) {
        return Integer.toString(analysis.getCategoryCount(category));
    }

    private String partyCell(AddressReadinessFinding finding) {
        String role = esc(finding.getRole().getDisplayLabel());
        // Example: a finding with no transaction index and a blank end-to-end ID renders "<role>
        // (<party name>)". If either locator is present, only the role is shown, because the row's
        // other cells already identify the transaction.
        boolean noTxLocator = finding.getTransactionIndex() == null && isBlank(finding.getEndToEndId());
        if (noTxLocator && !isBlank(finding.getPartyName())) {
            return role + " (" + esc(finding.getPartyName()) + ")";
        }
        return role;
    }

    private String issuesCell(AddressReadinessFinding finding) {
        // Reasons are joined in list order with "; ", each label escaped; two reasons give, for
        // example, "Missing town/city; Missing country".
        List<AddressReadinessReason> reasons = finding.getReasons();
        if (!reasons.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (AddressReadinessReason reason : reasons) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(esc(reasonLabel(reason)));
            }
            return sb.toString();
        }
        // A NO_ADDRESS finding with no reasons gets a fixed explanation, and any other reasonless
        // finding shows an em dash; both strings are already valid HTML and are returned
        // unescaped.
        if (finding.getCategory() == AddressReadinessCategory.NO_ADDRESS) {
            return "Postal address is present but empty";
        }
        return "&mdash;";
    }

    private List<Map.Entry<AddressReadinessReason, Integer>> rankedReasons(AddressReadinessAnalysis analysis) {
        List<Map.Entry<AddressReadinessReason, Integer>> ranked =
            new ArrayList<Map.Entry<AddressReadinessReason, Integer>>();
        for (Map.Entry<AddressReadinessReason, Integer> entry : analysis.getReasonCounts().entrySet()) {
            // Null and zero counts are dropped here, which also ensures the comparator below never
            // unboxes a null value.
            if (entry.getValue() != null && entry.getValue().intValue() > 0) {
                ranked.add(entry);
            }
        }
        // Most frequent first; ties keep enum order.
        Collections.sort(ranked, new Comparator<Map.Entry<AddressReadinessReason, Integer>>() {
            @Override
            public int compare(Map.Entry<AddressReadinessReason, Integer> a,
                               Map.Entry<AddressReadinessReason, Integer> b) {
                // The arguments are reversed (b before a) to sort counts in descending order; for
                // example, counts 5, 2, 2 sort as 5 first, then the two 2s.
                int byCount = b.getValue().compareTo(a.getValue());
                // The ordinal difference cannot overflow because ordinals are small non-negative
                // ints; among equal counts, the lower ordinal sorts first.
                return byCount != 0 ? byCount : a.getKey().ordinal() - b.getKey().ordinal();
            }
        });
        return ranked;
    }

    /**
     * User-facing label for a category.
     */
    private static String categoryLabel(AddressReadinessCategory category) {
        // NO_ADDRESS shares the default branch, so any category without its own case is labelled
        // as an empty postal address.
        switch (category) {
            case STRUCTURED: return "Structured address";
            case HYBRID: return "Hybrid address";
            case INCOMPLETE_STRUCTURED: return "Incomplete structured address";
            case UNSTRUCTURED_ONLY: return "Unstructured-only address";
            case EXCESS_ADDRESS_LINES: return "Too many address lines";
            case NO_ADDRESS:
            default: return "Empty postal address";
        }
    }

    /**
     * User-facing label for a reason.
     */
    private static String reasonLabel(AddressReadinessReason reason) {
        // Any reason not named in a case falls to the default label, not only the excess-lines
        // reason.
        switch (reason) {
            case MISSING_TOWN: return "Missing town/city";
            case MISSING_COUNTRY: return "Missing country";
            case INVALID_COUNTRY: return "Invalid country code";
            case UNSTRUCTURED_ONLY: return "Only unstructured address lines are present";
            default: return "More than two address lines are present";
        }
    }

    private String categoryBadge(AddressReadinessCategory category) {
        return "<span class=\"badge " + categoryBadgeClass(category) + "\">"
            + esc(categoryLabel(category)) + "</span>";
    }

    private static String categoryBadgeClass(AddressReadinessCategory category) {
        // Green for structured and hybrid, red for unstructured-only and excess lines, amber for
        // incomplete, empty and any category without its own case.
        switch (category) {
            case STRUCTURED:
            case HYBRID:
                return "badge-ok";
            case UNSTRUCTURED_ONLY:
            case EXCESS_ADDRESS_LINES:
                return "badge-error";
            case INCOMPLETE_STRUCTURED:
            case NO_ADDRESS:
            default:
                return "badge-warning";
        }
    }

    private String severityBadge(Severity severity) {
        // Only ERROR gets the error badge; every other severity value gets warning styling.
        String cls = severity == Severity.ERROR ? "badge-error" : "badge-warning";
        return "<span class=\"badge " + cls + "\">" + esc(severity.getLabel()) + "</span>";
    }

    private void fact(StringBuilder html, String label, String value) {
        // Labels are always escaped; values go through orPlaceholder, so blank values become an em
        // dash.
        html.append("  <div class=\"fact\"><span class=\"k\">").append(esc(label)).append("</span>")
            .append("<span class=\"v\">").append(orPlaceholder(value)).append("</span></div>\n");
    }

    private static boolean isBlank(String value) {
        // Blank means null or whitespace-only after trim, so "  " counts as blank; orPlaceholder
        // below applies the same test.
        return value == null || value.trim().isEmpty();
    }

    private static String orPlaceholder(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "&mdash;";
        }
        // Non-blank values are escaped as given, without trimming.
        return esc(value);
    }

    private static String esc(String value) {
        // Every escape in this class goes through this one method, which delegates to HtmlEscaper.
        return HtmlEscaper.escape(value);
    }

    /**
     * Additional styling for report elements, appended after the shared report stylesheet.
     */
    private static String readinessCss() {
        // Rules for the badge-ok, banner-sub and issues classes emitted by this writer, plus
        // bottom spacing for every section element.
        return ".badge-ok{background:#d7f0ec;color:var(--accent);}"
            + ".banner-sub{margin-top:6px;font-weight:400;color:var(--ink);font-size:13px;}"
            + ".issues{margin:0 0 24px;padding-left:18px;color:var(--ink);}"
            + ".issues li{margin:2px 0;}"
            + "section{margin-bottom:24px;}";
    }
}
