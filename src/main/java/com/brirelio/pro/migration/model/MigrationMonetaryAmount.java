package com.brirelio.pro.migration.model;

import java.math.BigDecimal;

/**
 * An amount with its currency, as read from the source.
 */
public final class MigrationMonetaryAmount {

    /**
     * Null when the source text could not be parsed as a decimal.
     */
    private final BigDecimal value;
    /**
     * The {@code Ccy} attribute as given; null when it was missing. Nothing here checks it.
     */
    private final String currency;

    public MigrationMonetaryAmount(BigDecimal value, String currency) {
        this.value = value;
        this.currency = currency;
    }

    public BigDecimal getValue() { return value; }
    public String getCurrency() { return currency; }
}
