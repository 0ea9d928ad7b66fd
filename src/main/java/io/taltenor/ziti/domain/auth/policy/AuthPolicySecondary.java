/*
 * Secondary authentication requirements: a signer reference that may be null, and a TOTP flag that
 * defaults to false when omitted.
 */
package io.taltenor.ziti.domain.auth.policy;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Value;

import org.springframework.lang.Nullable;

@Value
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"requireExtJwtSigner", "requireTotp"})))
public class AuthPolicySecondary {

  public enum Fields {
    requireExtJwtSigner,
    requireTotp,
  }

  @Nullable
  String requireExtJwtSigner;
  boolean requireTotp;

}
