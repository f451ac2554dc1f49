package com.brirelio.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The field is a euro amount above 0 and at most 999999999.99, with a dot or a comma and at most
 * 2 decimals. Null or blank is valid: pair it with {@code @NotBlank}.
 */
@Documented
@Constraint(validatedBy = AmountValidator.class)
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidAmount {

    String message() default "The amount is not valid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
