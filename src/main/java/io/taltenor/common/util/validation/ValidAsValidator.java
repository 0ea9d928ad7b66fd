/*
 * Backs @ValidAs. initialize keeps the target field name and class from the annotation, and
 * isValid checks each value against that field's constraints through one shared Validator.
 */
package io.taltenor.common.util.validation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.Set;

/**
 * Checks a value against the constraints of another class's field, and reports each of that
 * field's violations in place of the generic message.
 */
public class ValidAsValidator implements ConstraintValidator<ValidAs, Object> {

    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    private String field;

    private Class<?> on;

    @Override
    public void initialize(ValidAs constraint) {
        this.field = constraint.field();
        this.on = constraint.on();
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        // validateValue needs no instance of the target class, because it applies the constraints
        // declared on that property to this value alone.
        Set<ConstraintViolation<Object>> violations = VALIDATOR.validateValue((Class<Object>) on, field, value);
        if (violations.isEmpty()) {
            return true;
        }
        // Without this call the generic message would be reported as well. For example, a null
        // value checked as name of ZitiConfig reports the field's own message followed by (as name
        // of ZitiConfig).
        context.disableDefaultConstraintViolation();
        violations.forEach(v -> context
                .buildConstraintViolationWithTemplate("%s (as %s of %s)".formatted(v.getMessage(), field, on.getSimpleName()))
                .addConstraintViolation());
        return false;
    }
}
