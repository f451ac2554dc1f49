package com.brirelio.model.dd;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The field is a {@link SequenceType} code: FRST, RCUR, OOFF or FNAL, ignoring case and blanks.
 * Null or blank is valid: pair it with {@code @NotBlank}.
 */
@Documented
@Constraint(validatedBy = SequenceTypeValidator.class)
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidSequenceType {

    String message() default "The sequence type must be FRST, RCUR, OOFF or FNAL";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
