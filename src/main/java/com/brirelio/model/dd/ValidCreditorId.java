package com.brirelio.model.dd;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The field is a SEPA Creditor Identifier (ICS) with valid check digits, whitespace and case
 * ignored. Null or blank is valid: pair it with {@code @NotBlank}.
 */
@Documented
@Constraint(validatedBy = CreditorIdValidator.class)
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidCreditorId {

    String message() default "The SEPA Creditor Identifier (ICS) is not valid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
