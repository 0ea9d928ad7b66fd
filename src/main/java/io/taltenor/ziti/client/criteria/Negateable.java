package io.taltenor.ziti.client.criteria;

/**
 * The implementations set a flag and return themselves rather than a new object.
 */
public interface Negateable {
    /**
     * Flip the boolean sign
     * @return boolean-negated self
     */
    Expression not();
}
