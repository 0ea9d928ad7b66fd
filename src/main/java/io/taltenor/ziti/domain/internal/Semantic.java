package io.taltenor.ziti.domain.internal;

/**
 * How a policy's roles combine: an entity must match all of them, or any one. Constant names are
 * the JSON values.
 */
public enum Semantic {
    AllOf,
    AnyOf
}
