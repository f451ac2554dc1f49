package com.brirelio.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * An optional {@link InitiatingPartyIdentifier}: each of its {@link InitiatingPartyIdentifier#problems()}
 * becomes one violation of the field.
 */
@Documented
@Constraint(validatedBy = InitiatingPartyIdentifierValidator.class)
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidInitiatingPartyIdentifier {

    String message() default "The initiating party identifier is not valid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
