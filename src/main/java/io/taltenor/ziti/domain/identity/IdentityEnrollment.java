package io.taltenor.ziti.domain.identity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An identity enrollment contains enrollment details for a specific user identity.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IdentityEnrollment {
    /**
     * The one-time token needed to enroll the identity.
     */
    private OneTimeToken ott;

    /**
     * The one-time token certificate authority details for the enrollment
     */
    private OneTimeTokenCertificateAuthority ottca;

    /**
     * The user name and password database details for the enrollment
     */
    private UsernamePasswordDatabase updb;

    /**
     * The one-time token needed to enroll the identity.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OneTimeToken {
        /**
         * The ID of the enrollment object.
         */
        private String id;
        /**
         * The content of the token used for enrollment.
         */
        private String token;
        /**
         * The content of a JWT file which can be enrolled with Ziti.
         */
        private String jwt;
        /**
         * The time the enrollment will expire at.
         */
        private Instant expiresAt;
    }

    /**
     * The one-time token certificate authority enrollment details to enroll the identity.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OneTimeTokenCertificateAuthority {
        /**
         * The ID of the enrollment object.
         */
        private String id;
        /**
         * The ID of the bootstrapping Certificate Authority.
         */
        private String caId;
        /**
         * The content of the token used for enrollment.
         */
        private String token;
        /**
         * The content of a JWT file which can be enrolled with Ziti.
         */
        private String jwt;
        /**
         * The time the enrollment will expire at.
         */
        private Instant expiresAt;
    }

    /**
     * The user name and password enrollment details to enroll the identity.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class UsernamePasswordDatabase {
        /**
         * The ID of the enrollment object.
         */
        private String id;
        /**
         * The content of the token used for enrollment.
         */
        private String token;
        /**
         * The content of a JWT file which can be enrolled with Ziti.
         */
        private String jwt;
        /**
         * The time the enrollment will expire at.
         */
        private Instant expiresAt;
    }
}
