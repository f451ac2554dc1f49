package com.brirelio.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * An optional {@link PostalAddress}: an absent or empty address is valid, any other needs a town
 * and a 2-letter ISO country code.
 */
@Documented
@Constraint(validatedBy = PostalAddressValidator.class)
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidPostalAddress {

    /** Whose address it is, as used in the messages, e.g. "creditor". */
    String label();

    String message() default "Town/City and a 2-letter country code are required when a {label} address is provided";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
