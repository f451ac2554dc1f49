/*
 * Accepts FRST, RCUR, OOFF or FNAL, leaving blank values to @NotBlank. A rejected value gets a
 * custom message that quotes it.
 */
package com.brirelio.model.dd;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validates a {@link ValidSequenceType} field — FRST, RCUR, OOFF or FNAL only.
 */
public class SequenceTypeValidator implements ConstraintValidator<ValidSequenceType, String> {

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (value == null || value.trim().isEmpty()) {
            return true;
        }
        if (SequenceType.fromCode(value) != null) {
            return true;
        }
        // The null check lets isValid be called directly without a validation context; the result
        // is still false.
        if (context != null) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate(
                    "Sequence type \"" + escapeMessageParameter(value) + "\" is not valid. Use FRST (first collection), RCUR (recurring), "
                            + "OOFF (one-off) or FNAL (final collection)")
                    .addConstraintViolation();
        }
        return false;
    }

    /**
     * The value is placed into a message template, where backslash, braces and $ are interpolation
     * syntax, so "{x}" becomes "\{x\}".
     */
    private static String escapeMessageParameter(String value) {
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
