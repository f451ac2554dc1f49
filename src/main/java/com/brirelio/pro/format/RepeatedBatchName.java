package com.brirelio.pro.format;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Creates a natural initial batch name for repeated batches. */
public final class RepeatedBatchName {

    private RepeatedBatchName() {
    }

    /** Rebases only recognizable month and ISO-month tokens; never forces a sequence into a name. */
    public static String suggest(String sourceName, LocalDate sourceDate, LocalDate newDate) {
        // Any null argument returns the name unchanged, and so does a new date in the same month.
        if (sourceName == null || sourceDate == null || newDate == null) {
            return sourceName;
        }
        YearMonth sourceMonth = YearMonth.from(sourceDate);
        YearMonth newMonth = YearMonth.from(newDate);
        if (sourceMonth.equals(newMonth)) {
            return sourceName;
        }

        String fullSourceMonth = sourceMonth.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        String shortSourceMonth = sourceMonth.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
        String fullNewMonth = newMonth.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        String shortNewMonth = newMonth.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);

        // Full month name plus year, case-insensitive, keeping the original spacing: "March 2024"
        // becomes "April 2024" when moving from March to April.
        String result = replace(sourceName,
                "(?i)\\b" + fullSourceMonth + "(\\s+)" + sourceMonth.getYear() + "\\b",
                fullNewMonth + "$1" + newMonth.getYear());
        // Runs after the full-name pass, so names already rewritten are not matched again. The
        // optional dot is matched and then dropped, e.g. "Mar. 2024" becomes "Apr 2024".
        result = replace(result,
                "(?i)\\b" + shortSourceMonth + "\\.?(\\s+)" + sourceMonth.getYear() + "\\b",
                shortNewMonth + "$1" + newMonth.getYear());
        // Only a standalone YYYY-MM token is a date stamp. YYYY-MM-DD and richer numeric
        // identifiers must never be advanced by accident.
        result = replace(result, "(?<![\\d-])" + sourceMonth + "(?![\\d-])", newMonth.toString());
        return result;
    }

    private static String replace(String value, String patternText, String replacement) {
        Pattern pattern = Pattern.compile(patternText);
        Matcher matcher = pattern.matcher(value);
        // Patterns are built from month names and digits only, so they need no quoting; a name
        // with no match comes back as the same instance.
        return matcher.find() ? matcher.replaceAll(replacement) : value;
    }
}
