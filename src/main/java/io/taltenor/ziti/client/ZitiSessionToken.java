/*
 * Holds a session token, its expiry and whether it is a SESSION or OIDC token, exposed through
 * getters only.
 */
package io.taltenor.ziti.client;

import java.beans.ConstructorProperties;
import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Getter
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"sessionToken", "expiresAt", "tokenType"})))
public class ZitiSessionToken {

    String sessionToken;
    Date expiresAt;
    ZitiTokenType tokenType;

    public enum ZitiTokenType { SESSION, OIDC }
}
