package com.brirelio.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The field is an IBAN with a valid format and MOD 97 checksum. Null or blank is valid: pair it
 * with {@code @NotBlank} when the IBAN is mandatory.
 */
@Documented
@Constraint(validatedBy = IbanValidator.class)
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidIban {

    String message() default "The IBAN is not valid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
