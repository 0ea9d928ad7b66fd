package io.taltenor.ziti.domain.extjwtsigner;

/**
 * Specifies the type of external JWT to target.
 */
public enum TargetToken {
    /**
     * Renaming a constant changes the text that name() and valueOf() use.
     */
    ACCESS, // An access token
    ID, // the ID token
}
