/*
 * Immutable settings for a policy's primary authentication methods: cert, extJwt and UPDB. Each
 * nested group is required, and @Valid cascades bean validation into it so the inner constraints
 * are checked too. The Fields enums mirror the property names. The constructor-properties
 * annotations let Jackson build each object through its all-args constructor.
 */
package io.taltenor.ziti.domain.auth.policy;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"cert", "extJwt", "updb"})))
public class AuthPolicyPrimary {

  public enum Fields {
    cert, extJwt, updb,
  }

  @NotNull
  @Valid
  Cert cert;

  @NotNull
  @Valid
  ExtJwt extJwt;

  @NotNull
  @Valid
  UPDB updb;

  @Value
  @AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"allowExpiredCerts", "allowed"})))
  public static class Cert {

    public enum Fields {
      allowExpiredCerts, allowed,
    }

    // If the JSON omits a primitive flag, Jackson passes the default false to the constructor.
    boolean allowExpiredCerts;
    boolean allowed;
  }

  @Value
  @AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"allowed", "allowedSigners"})))
  public static class ExtJwt {

    public enum Fields {
      allowed, allowedSigners,
    }

    boolean allowed;

    // Must be non-null but may be empty, because no size constraint is set.
    @NotNull
    List<String> allowedSigners;
  }

  @Value
  @AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"allowed", "lockoutDurationMinutes", "maxAttempts",
      "minPasswordLength", "requireMixedCase", "requireNumberChar", "requireSpecialChar"})))
  public static class UPDB {

    public enum Fields {
      allowed, lockoutDurationMinutes, maxAttempts, minPasswordLength, requireMixedCase, requireNumberChar, requireSpecialChar,
    }

    boolean allowed;
    // These counts carry no range constraints, so zero or negative values pass validation, and an
    // omitted value arrives as 0.
    int lockoutDurationMinutes;
    int maxAttempts;
    int minPasswordLength;
    boolean requireMixedCase;
    boolean requireNumberChar;
    boolean requireSpecialChar;
  }
}
