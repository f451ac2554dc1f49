package com.brirelio.model.dd;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The field is a mandate signature date, YYYY-MM-DD and not after today. Null or blank is valid:
 * pair it with {@code @NotBlank}.
 */
@Documented
@Constraint(validatedBy = MandateSignatureDateValidator.class)
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidMandateSignatureDate {

    String message() default "The mandate signature date is not valid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
