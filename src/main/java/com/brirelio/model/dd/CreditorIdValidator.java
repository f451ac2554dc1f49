package com.brirelio.model.dd;

import com.brirelio.model.IbanValidator;

import java.util.Locale;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validates a {@link ValidCreditorId} field. After removing whitespace and upper-casing (so a raw
 * "fr72 zzz 123456" passes): 2 country letters, 2 check digits, a 3-character business code and 1
 * to 28 national characters, with MOD 97 of {@code national id + country + check digits} equal to 1
 * (the business code takes no part in the check).
 */
public class CreditorIdValidator implements ConstraintValidator<ValidCreditorId, String> {

    private static final String CREDITOR_ID_PATTERN = "^[A-Z]{2}[0-9]{2}[A-Z0-9]{3}[A-Z0-9]{1,28}$";

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (value == null || value.trim().isEmpty()) {
            return true;
        }
        String id = value.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
        String problem = null;
        if (!id.matches(CREDITOR_ID_PATTERN)) {
            problem = "Creditor Identifier format is invalid (e.g. FR72ZZZ123456)";
        } else if (IbanValidator.mod97(id.substring(7) + id.substring(0, 4)) != 1) {
            problem = "Creditor Identifier check digits are invalid (MOD 97 failed)";
        }
        return IbanValidator.report(problem, context);
    }
}
