/*
 * Kinds of posture check. Each check class here sets one of these in its constructor.
 */
package io.taltenor.ziti.domain.posture;

public enum PostureCheckType {
    OS,
    PROCESS,
    DOMAIN,
    MAC,
    MFA,
    PROCESS_MULTI
}
