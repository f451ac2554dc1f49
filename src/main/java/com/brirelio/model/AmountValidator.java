package com.brirelio.model;

import com.brirelio.pro.collections.Amounts;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validates a {@link ValidAmount} field with the rule of {@link Amounts#canonical(String)},
 * reporting its message.
 */
public class AmountValidator implements ConstraintValidator<ValidAmount, String> {

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (value == null || value.trim().isEmpty()) {
            return true;
        }
        try {
            Amounts.canonical(value);
            return true;
        } catch (IllegalArgumentException e) {
            return IbanValidator.report(e.getMessage(), context);
        }
    }
}
