package io.taltenor.ziti.domain.internal;

/**
 * Constant names are the JSON values.
 */
public enum DialBind {
    Dial,
    Bind
}
