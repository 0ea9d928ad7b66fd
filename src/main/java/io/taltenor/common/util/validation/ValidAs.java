package io.taltenor.common.util.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The value is valid when it passes every constraint declared on field {@code field} of class
 * {@code on}, so a payload can share the rules of the entity it creates.
 */
@Documented
@Constraint(validatedBy = ValidAsValidator.class)
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidAs {

    String message() default "must be valid as {field} of {on}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    String field();

    Class<?> on();
}
