/*
 * Builds suggested export file names from a timestamp and the payment type. Two overloads turn the
 * current time or epoch millis into system-default local time and delegate to the third.
 */
package com.brirelio.view;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class ExportFileNames {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    private ExportFileNames() {
    }

    public static String suggested(boolean directDebit) {
        return suggested(directDebit, LocalDateTime.now());
    }

    public static String suggested(boolean directDebit, long epochMillis) {
        return suggested(directDebit,
                LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault()));
    }

    public static String suggested(boolean directDebit, LocalDateTime time) {
        // Direct debit names end in _PAIN008.xml and credit transfers in _PAIN001.xml, after a
        // second-precision stamp.
        return time.format(STAMP) + (directDebit ? "_PAIN008.xml" : "_PAIN001.xml");
    }
}
