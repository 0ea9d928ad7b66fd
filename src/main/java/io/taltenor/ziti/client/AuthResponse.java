/*
 * Authentication reply whose payload holds the session token, its timestamps, an expiry instant
 * and the owning identity.
 */
package io.taltenor.ziti.client;

import java.time.Instant;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = false)
public class AuthResponse extends ApiResponse {


    @Override
    public boolean hasData() {
        // True only once a data payload is present, which is what distinguishes a usable reply
        // from an error-only one.
        return data != null;
    }

    @Getter
    public static class ZitiData {


        @Getter
        static class ZitiIdentity {
            String id;
            String entity;
            String name;
        }

        ZitiIdentity zitiIdentity;
        String id;
        String token;
        String createdAt;
        String updatedAt;
        Instant expiresAt;
    }

    private ZitiData data;
}
