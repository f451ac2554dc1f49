package com.brirelio.pro.collections;

import java.math.BigDecimal;

/**
 * Canonical monetary amount handling: turns an amount entered by the user
 * into the canonical value used everywhere else.
 */
public final class Amounts {

    /** Largest accepted amount. */
    private static final BigDecimal MAX = new BigDecimal("999999999.99");

    private Amounts() {
    }

    /**
     * Normalizes a user-entered amount: accepts a dot or a comma as the
     * decimal separator and surrounding blanks, and returns the amount
     * with exactly 2 digits after the point.
     *
     * @throws IllegalArgumentException with a user-ready message is thrown
     *         when the amount is missing, malformed, zero or out of range
     */
    public static String canonical(String input) {
        // A null input is treated like an empty one, so it yields the "mandatory" message rather
        // than a NullPointerException.
        String normalized = input == null ? "" : input.trim().replace(',', '.');
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("The amount is mandatory.");
        }
        // Digits only, so a sign, an exponent or a thousands separator is rejected here; "45,5"
        // has already become "45.5" and passes.
        if (!normalized.matches("[0-9]+([.][0-9]{1,2})?")) {
            throw new IllegalArgumentException("Amount \"" + input.trim()
                    + "\" must be a positive number with at most 2 decimals, e.g. 45 or 45.50.");
        }
        // setScale(2) never rounds at this point because the pattern allows at most 2 decimals;
        // "45.5" becomes 45.50.
        BigDecimal value = new BigDecimal(normalized).setScale(2);
        // The pattern accepts "0" and "0.00", so zero is only caught by this check.
        if (value.signum() <= 0) {
            throw new IllegalArgumentException("The amount must be greater than 0.");
        }
        if (value.compareTo(MAX) > 0) {
            throw new IllegalArgumentException("The amount must not exceed 999,999,999.99 EUR.");
        }
        // toPlainString keeps the two decimals and never uses exponent notation, e.g. "1000.00".
        return value.toPlainString();
    }
}
