package com.brirelio.model.dd;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

/**
 * Cross-field rule: a collection's requested collection date must not be before the
 * signature date of the mandate that authorises it.
 */
public final class MandateCollectionDateRule {

    public static final String FIELD = "mandate_signature_date";

    public static final String SUGGESTION = "Check the mandate signature date, or choose a collection date on or after it.";

    private MandateCollectionDateRule() {
    }

    /**
     * The violated-rule message for a requested collection date earlier than the mandate's
     * signature date, or {@code null} when the rule holds — including whenever either date is
     * missing, blank or unparseable.
     *
     * @param requestedCollectionDate the collection's requested date, or {@code null} when the
     *     payment carries none
     * @param mandateSignatureDate the mandate's signature date as written (ISO-8601), or
     *     {@code null} when absent
     */
    public static String violation(LocalDate requestedCollectionDate, String mandateSignatureDate) {
        // A missing date is not this rule's concern; the required-field checks report it.
        if (requestedCollectionDate == null || mandateSignatureDate == null) {
            return null;
        }
        String value = mandateSignatureDate.trim();
        if (value.isEmpty()) {
            return null;
        }
        LocalDate signedOn;
        try {
            // Expects ISO yyyy-MM-dd, for example "2024-03-01"; any other format falls through as
            // "rule holds".
            signedOn = LocalDate.parse(value);
        } catch (DateTimeParseException e) {
            return null;
        }
        // The same day is allowed: signed 2024-03-01 with collection 2024-03-01 passes, while
        // 2024-02-29 fails.
        if (requestedCollectionDate.isBefore(signedOn)) {
            return "The requested collection date \"" + requestedCollectionDate
                    + "\" is before the mandate signature date \"" + signedOn
                    + "\". A collection cannot be requested before the mandate authorising it was signed.";
        }
        return null;
    }

}
