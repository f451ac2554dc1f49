package com.brirelio.pro.payments.ui;

import com.brirelio.model.PainVersion;
import com.brirelio.pro.format.HumanReadableMoneyFormatter;
import com.brirelio.pro.profile.DebtorProfile;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;

/** Presentation-only formatting of model values. */
final class PaymentsFormat {

    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM);

    private PaymentsFormat() {
    }

    /** Only the first and last four characters of an IBAN; short values are shown whole. */
    static String maskIban(String iban) {
        if (iban == null) {
            return "";
        }
        String compact = iban.replace(" ", "");
        // Values of 8 characters or fewer would show nothing hidden once the first and last four
        // are kept, so they are returned whole. Example: "FR7630006000011234567890189" becomes
        // "FR76 •••• 0189".
        if (compact.length() <= 8) {
            return compact;
        }
        return compact.substring(0, 4) + " •••• " + compact.substring(compact.length() - 4);
    }

    /** Groups a complete IBAN in blocks of four characters. */
    static String groupedIban(String iban) {
        if (iban == null) {
            return "";
        }
        String compact = iban.replace(" ", "");
        StringBuilder grouped = new StringBuilder();
        // The last block may be shorter; example: 27 characters give six blocks of four and one of
        // three.
        for (int i = 0; i < compact.length(); i += 4) {
            if (i > 0) {
                grouped.append(' ');
            }
            grouped.append(compact, i, Math.min(compact.length(), i + 4));
        }
        return grouped.toString();
    }

    /** A canonical amount shown in euros; an unparsable one is shown as is. */
    static String euros(String canonicalAmount) {
        if (canonicalAmount == null || canonicalAmount.trim().isEmpty()) {
            return "";
        }
        try {
            // A NumberFormatException from the formatter shows the raw text instead of failing the
            // whole dialog.
            return HumanReadableMoneyFormatter.format(canonicalAmount, "EUR");
        } catch (NumberFormatException invalid) {
            return canonicalAmount;
        }
    }

    /** A computed amount, such as a total or a difference, shown in euros. */
    static String euros(BigDecimal amount) {
        return amount == null ? "" : HumanReadableMoneyFormatter.format(amount, "EUR");
    }

    static String date(String isoDate) {
        if (isoDate == null) {
            return "";
        }
        try {
            return DATE.format(LocalDate.parse(isoDate));
        } catch (DateTimeParseException ignored) {
            // An unparsable date is shown as is.
            return isoDate;
        }
    }

    static String format(PainVersion version) {
        return version == null ? "" : version.getSchemaId();
    }

    static String timestamp(long epochMillis) {
        // Uses the machine's time zone, so the same export time can show differently on other
        // computers.
        return TIMESTAMP.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }

    /** Shows an explicit increase while negative differences keep their minus sign. */
    static String signed(BigDecimal amount) {
        if (amount == null) {
            return "";
        }
        // Zero and negative amounts get no prefix; the formatter supplies the minus sign.
        return (amount.signum() > 0 ? "+" : "") + euros(amount);
    }

    static String bic(String bic) {
        return bic == null || bic.trim().isEmpty() ? "(none)" : bic.trim();
    }

    /** Selector text for one stored debtor profile. */
    static String companyLabel(DebtorProfile profile) {
        return profile == null ? "" : profile.getName() + "  ·  " + maskIban(profile.getIban());
    }
}
