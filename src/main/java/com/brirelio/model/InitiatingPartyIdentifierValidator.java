/*
 * Turns an initiating party identifier's own problem list into bean validation violations, one per
 * problem, each escaped by IbanValidator.escapeMessageParameter so braces or $ in a message are
 * not read as template expressions.
 */
package com.brirelio.model;

import java.util.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validates a {@link ValidInitiatingPartyIdentifier} field; {@code null} (no identifier) is valid.
 */
public class InitiatingPartyIdentifierValidator
        implements ConstraintValidator<ValidInitiatingPartyIdentifier, InitiatingPartyIdentifier> {

    @Override
    public boolean isValid(InitiatingPartyIdentifier identifier, ConstraintValidatorContext context) {
        if (identifier == null) {
            return true;
        }
        List<String> problems = identifier.problems();
        if (problems.isEmpty()) {
            return true;
        }
        // A null context, as when the validator is called directly, skips the reporting but the
        // result is still false.
        if (context != null) {
            context.disableDefaultConstraintViolation();
            for (String problem : problems) {
                context.buildConstraintViolationWithTemplate(IbanValidator.escapeMessageParameter(problem))
                        .addConstraintViolation();
            }
        }
        return false;
    }
}
