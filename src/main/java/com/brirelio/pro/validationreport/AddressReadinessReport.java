/*
 * Immutable holder that pairs an address-readiness analysis with the header text the HTML writer
 * prints around it: product name, title and generation timestamp.
 */
package com.brirelio.pro.validationreport;

import com.brirelio.pro.readiness.AddressReadinessAnalysis;

public final class AddressReadinessReport {

    private final String productName;
    private final String title;
    private final String generatedAt;
    private final AddressReadinessAnalysis analysis;

    /**
     * @param generatedAt an already-formatted timestamp string; the writer uses it as is.
     */
    public AddressReadinessReport(String productName, String title, String generatedAt,
                                  AddressReadinessAnalysis analysis) {
        // Only the analysis is checked, because render dereferences it at once; the three strings
        // are stored unchecked and may be null.
        if (analysis == null) {
            throw new IllegalArgumentException("analysis is required");
        }
        this.productName = productName;
        this.title = title;
        this.generatedAt = generatedAt;
        this.analysis = analysis;
    }

    public String getProductName() {
        return productName;
    }

    public String getTitle() {
        return title;
    }

    public String getGeneratedAt() {
        return generatedAt;
    }

    public AddressReadinessAnalysis getAnalysis() {
        return analysis;
    }
}
