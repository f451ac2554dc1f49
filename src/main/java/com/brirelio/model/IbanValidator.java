package com.brirelio.model;

import java.math.BigInteger;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validates a {@link ValidIban} field: after removing whitespace and upper-casing, 2 country
 * letters, 2 check digits and 11 to 30 letters or digits, with a MOD 97 (ISO 13616) checksum of 1.
 */
public class IbanValidator implements ConstraintValidator<ValidIban, String> {

    private static final String IBAN_FORMAT_PATTERN = "^[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}$";

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // Blank is accepted so that @NotBlank alone reports a missing value.
        if (value == null || value.trim().isEmpty()) {
            return true;
        }
        String iban = SepaFieldNormalizer.iban(value);
        String problem = null;
        if (!iban.matches(IBAN_FORMAT_PATTERN)) {
            problem = "IBAN format is invalid (e.g. FR7630006000011234567890189)";
        } else if (mod97(iban.substring(4) + iban.substring(0, 4)) != 1) {
            problem = "IBAN checksum is invalid (MOD 97 failed)";
        }
        return report(problem, context);
    }

    /**
     * Reports {@code problem} as the violation message when there is one; the context may be null
     * when a validator is called directly.
     */
    public static boolean report(String problem, ConstraintValidatorContext context) {
        if (problem == null) {
            return true;
        }
        if (context != null) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate(escapeMessageParameter(problem)).addConstraintViolation();
        }
        return false;
    }

    /**
     * Converts the letters of an already-rearranged upper-case alphanumeric string to digits
     * (A=10 … Z=35) and reduces it modulo 97; shared with the creditor identifier check.
     */
    public static int mod97(String rearranged) {
        StringBuilder numeric = new StringBuilder();
        for (char c : rearranged.toCharArray()) {
            if (Character.isLetter(c)) {
                numeric.append(c - 'A' + 10);
            } else {
                numeric.append(c);
            }
        }
        // A 34-character IBAN gives far more digits than a long can hold.
        return new BigInteger(numeric.toString()).mod(BigInteger.valueOf(97)).intValue();
    }

    /**
     * A value put into a message template has its braces, $ and backslash escaped, so "{x}" is not
     * read as a template expression.
     */
    public static String escapeMessageParameter(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '{' || c == '}' || c == '$') {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }
}
