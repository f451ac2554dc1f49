/*
 * Immutable regulatory reporting value: an indicator, an authority name and country, and a list of
 * detail entries, all set once in the constructor without validation. The details list is copied
 * on construction, so callers hold a fixed snapshot.
 */
package com.brirelio.pro.migration.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Regulatory reporting ({@code RgltryRptg}).
 */
public final class MigrationRegulatoryReporting {

    private final String debitCreditReportingIndicator;
    private final String authorityName;
    private final String authorityCountry;
    private final List<MigrationRegulatoryDetail> details;

    public MigrationRegulatoryReporting(String debitCreditReportingIndicator, String authorityName,
                                        String authorityCountry, List<MigrationRegulatoryDetail> details) {
        this.debitCreditReportingIndicator = debitCreditReportingIndicator;
        this.authorityName = authorityName;
        this.authorityCountry = authorityCountry;
        // A null details argument yields an empty read-only list, so getDetails can be iterated
        // without a null check.
        this.details = details == null ? Collections.<MigrationRegulatoryDetail>emptyList()
                : Collections.unmodifiableList(new ArrayList<MigrationRegulatoryDetail>(details));
    }

    public String getDebitCreditReportingIndicator() { return debitCreditReportingIndicator; }
    public String getAuthorityName() { return authorityName; }
    public String getAuthorityCountry() { return authorityCountry; }
    public List<MigrationRegulatoryDetail> getDetails() { return details; }
}
