/*
 * Immutable value for one regulatory detail: six optional strings and a list of information lines,
 * all set in the constructor. The amount is held as text alongside its currency, so no numeric
 * parsing or rounding happens here.
 */
package com.brirelio.pro.migration.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One regulatory detail line ({@code <Dtls>}).
 */
public final class MigrationRegulatoryDetail {

    private final String type;
    private final String date;
    private final String country;
    private final String code;
    private final String amount;
    private final String amountCurrency;
    private final List<String> information;

    public MigrationRegulatoryDetail(String type, String date, String country, String code,
                                     String amount, String amountCurrency, List<String> information) {
        this.type = type;
        this.date = date;
        this.country = country;
        this.code = code;
        this.amount = amount;
        this.amountCurrency = amountCurrency;
        // Null becomes an empty list; otherwise the lines are copied and wrapped read-only, so
        // getInformation never returns null and later edits to the caller's list are not seen.
        this.information = information == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(information));
    }

    public String getType() { return type; }
    public String getDate() { return date; }
    public String getCountry() { return country; }
    public String getCode() { return code; }
    public String getAmount() { return amount; }
    public String getAmountCurrency() { return amountCurrency; }
    public List<String> getInformation() { return information; }
}
