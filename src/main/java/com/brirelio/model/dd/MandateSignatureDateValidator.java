/*
 * Parses the trimmed text as an ISO local date and compares it with today's date from the system
 * clock, turning a parse failure or a future date into a message for the shared reporter.
 */
package com.brirelio.model.dd;

import com.brirelio.model.IbanValidator;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validates a {@link ValidMandateSignatureDate} field: an ISO date (YYYY-MM-DD), surrounding
 * blanks ignored, that is today or earlier.
 */
public class MandateSignatureDateValidator implements ConstraintValidator<ValidMandateSignatureDate, String> {

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // Null, empty or all-blank input passes here, so requiring a value is left to a separate
        // constraint; for example "   " returns true.
        if (value == null || value.trim().isEmpty()) {
            return true;
        }
        String trimmed = value.trim();
        String problem = null;
        try {
            // LocalDate.now() uses the default time zone, so the boundary is today's date on this
            // machine: today's date passes and tomorrow's fails.
            if (LocalDate.parse(trimmed).isAfter(LocalDate.now())) {
                problem = "Mandate signature date \"" + trimmed + "\" is in the future. A mandate must be signed"
                        + " before it is used";
            }
        } catch (DateTimeParseException e) {
            problem = "Mandate signature date \"" + trimmed + "\" is not a valid date. Use the YYYY-MM-DD format"
                    + " (e.g. 2024-03-01)";
        }
        // The problem stays null only when the text parsed and is not after today.
        return IbanValidator.report(problem, context);
    }
}
