package com.brirelio.pro.format;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats monetary amounts for display with thousands separators and an explicit currency code.
 */
public final class HumanReadableMoneyFormatter {
    public static final String EUR = "EUR";

    private static final String PATTERN = "#,##0.00";

    private HumanReadableMoneyFormatter() {
    }

    /**
     * Formats a SEPA decimal amount string for display.
     *
     * @param sepaAmount a SEPA decimal amount such as {@code "1234.5"} or {@code "0.1"}
     * @param currency the ISO currency code, for example {@code "EUR"}
     * @return e.g. {@code "1,234.50 EUR"}, or {@code null} when {@code sepaAmount} is blank
     */
    public static String format(String sepaAmount, String currency) {
        // Null or blank input returns null; surrounding spaces are trimmed, and text that is not a
        // number makes BigDecimal throw NumberFormatException.
        if (sepaAmount == null || sepaAmount.trim().isEmpty()) {
            return null;
        }
        return format(new BigDecimal(sepaAmount.trim()), currency);
    }

    /**
     * Formats a monetary value for display.
     *
     * <p>An integer is shown with {@code .00}, three decimals stay three decimals, and trailing
     * zeros beyond two decimals are removed.
     *
     * @param amount a monetary amount
     * @param currency the ISO currency code, for example {@code "EUR"}
     * @return e.g. {@code "1,000.65 EUR"}, or {@code null} when {@code amount} is {@code null}
     */
    public static String format(BigDecimal amount, String currency) {
        if (amount == null) {
            return null;
        }
        // US symbols fix the separators to "," and "." whatever the default locale is.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat formatter = new DecimalFormat(PATTERN, symbols);
        // UNNECESSARY makes any rounding throw; the maximum set below always fits every digit, so
        // nothing is rounded.
        formatter.setRoundingMode(RoundingMode.UNNECESSARY);
        // Allow as many decimals as the amount needs; PATTERN guarantees the two-decimal minimum.
        formatter.setMaximumFractionDigits(Math.max(2, amount.stripTrailingZeros().scale()));
        // Example: 1000.650 strips to scale 2, giving "1,000.65 EUR"; 0.125 keeps scale 3, giving
        // "0.125 EUR".
        return formatter.format(amount) + " " + currency;
    }
}
