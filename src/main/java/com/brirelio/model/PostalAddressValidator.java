package com.brirelio.model;

import java.util.Locale;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validates a {@link ValidPostalAddress} field, as the debtor form does: an address with any part
 * filled needs a town and a country that is 2 letters once trimmed and upper-cased (so writers
 * upper-case the country).
 */
public class PostalAddressValidator implements ConstraintValidator<ValidPostalAddress, PostalAddress> {

    private static final String COUNTRY_PATTERN = "^[A-Z]{2}$";

    private String label = "postal";

    @Override
    public void initialize(ValidPostalAddress annotation) {
        label = annotation.label();
    }

    @Override
    public boolean isValid(PostalAddress address, ConstraintValidatorContext context) {
        if (address == null || address.isEmpty()) {
            return true;
        }
        String problem = null;
        if (isBlank(address.getTown()) || isBlank(address.getCountry())) {
            problem = "Town/City and country are required when a " + label + " address is provided";
        } else if (!address.getCountry().trim().toUpperCase(Locale.ROOT).matches(COUNTRY_PATTERN)) {
            problem = "The " + label + " address country must be a 2-letter ISO code (e.g. FR, DE, NL)";
        }
        return IbanValidator.report(problem, context);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
