/*
 * Turns stored values into display strings for the Collections dialogs: masked IBANs, euro
 * amounts, localized dates and timestamps, and a one-line creditor label. Each helper that takes
 * an object returns an empty string for null. The ones that parse text fall back to the raw input
 * when parsing fails, so a malformed stored value still displays.
 */
package com.brirelio.pro.collections.ui;

import com.brirelio.pro.format.HumanReadableMoneyFormatter;
import com.brirelio.pro.profile.CreditorProfile;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;

/**
 * Shared display formatting for the Collections UI.
 *
 * <p>Amounts go through {@link HumanReadableMoneyFormatter}. Dates and timestamps use the
 * default locale's medium style.</p>
 */
final class CollectionsFormat {

    /**
     * Both formatters capture the default locale when the class loads, so changing the default
     * locale later does not affect them.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM);

    private CollectionsFormat() {
    }

    /** Keeps four characters at each end, e.g. {@code FR76 •••• 2100}. */
    static String maskIban(String iban) {
        if (iban == null) {
            return "";
        }
        // Only spaces are removed. For example, "DE00 1234 5678 9012 3456 78" compacts to 22
        // characters and becomes "DE00 •••• 5678". Eight characters or fewer are returned
        // unmasked.
        String compact = iban.replace(" ", "");
        if (compact.length() <= 8) {
            return compact;
        }
        return compact.substring(0, 4) + " •••• " + compact.substring(compact.length() - 4);
    }

    static String euros(String canonicalAmount) {
        // Blank or whitespace-only text gives an empty string. Text the formatter rejects with
        // NumberFormatException is shown as it was stored.
        if (canonicalAmount == null || canonicalAmount.trim().isEmpty()) {
            return "";
        }
        try {
            return HumanReadableMoneyFormatter.format(canonicalAmount, "EUR");
        } catch (NumberFormatException e) {
            return canonicalAmount;
        }
    }

    static String euros(BigDecimal amount) {
        return amount == null ? "" : HumanReadableMoneyFormatter.format(amount, "EUR");
    }

    /**
     * Expects ISO-8601 local date text; anything LocalDate.parse rejects is returned unchanged.
     */
    static String date(String isoDate) {
        if (isoDate == null) {
            return "";
        }
        try {
            return DATE.format(LocalDate.parse(isoDate));
        } catch (DateTimeParseException e) {
            return isoDate;
        }
    }

    static String timestamp(long epochMillis) {
        // Converted in the system default time zone, so the same instant can show a different
        // local time on another machine.
        return TIMESTAMP.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }

    /** Name, creditor identifier and masked IBAN, separated by dots. */
    static String creditorLabel(CreditorProfile profile) {
        // Missing creditor identifiers show as empty text between the separators, and the IBAN is
        // masked the same way as everywhere else.
        if (profile == null) {
            return "";
        }
        return profile.getName() + "  ·  " + nullToEmpty(profile.getCreditorId())
                + "  ·  " + maskIban(profile.getIban());
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
