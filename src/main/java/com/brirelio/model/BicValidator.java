package com.brirelio.model;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validates a {@link ValidBic} field after trimming and upper-casing: 4 bank letters, 2 country
 * letters, a 2-character location whose first character is not 0 or 1 and whose second is not
 * the letter O, then an optional 3-character branch.
 */
public class BicValidator implements ConstraintValidator<ValidBic, String> {

    private static final String BIC_PATTERN = "^[A-Z]{4}[A-Z]{2}[A-Z2-9][A-NP-Z0-9]([A-Z0-9]{3})?$";

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (value == null || value.trim().isEmpty()) {
            return true;
        }
        return SepaFieldNormalizer.bic(value).matches(BIC_PATTERN);
    }
}
