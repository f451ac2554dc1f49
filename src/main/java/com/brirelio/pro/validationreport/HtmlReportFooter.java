package com.brirelio.pro.validationreport;

/**
 * Shared report footer identifying the product and its publisher.
 */
final class HtmlReportFooter {

    /** The publisher credit shown in every report footer. */
    static final String PUBLISHER = "Sample Publisher";

    /**
     * Holds only static members, so it is never instantiated.
     */
    private HtmlReportFooter() {
    }

    /**
     * Appends {@code <p class="publisher">&lt;product&gt; · by <publisher></p>}.
     */
    static void appendPublisher(StringBuilder html, String productName) {
        // The product name is escaped; PUBLISHER is a constant and is appended exactly as written.
        html.append("  <p class=\"publisher\">")
            .append(HtmlEscaper.escape(productName)).append(" \u00b7 by ").append(PUBLISHER)
            .append("</p>\n");
    }
}
