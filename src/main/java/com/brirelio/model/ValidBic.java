package com.brirelio.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The field is an 8 or 11 character BIC. Null or blank is valid: pair it with {@code @NotBlank}
 * when the BIC is mandatory.
 */
@Documented
@Constraint(validatedBy = BicValidator.class)
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidBic {

    String message() default "BIC format is invalid (e.g. BNPAFRPP or BNPAFRPPXXX)";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
