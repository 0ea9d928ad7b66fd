/*
 * Immutable payload for creating an auth policy, bound through its annotated all-args constructor.
 * Bean validation requires a name of 4 to 100 characters and cascades into both nested method
 * groups.
 */
package io.taltenor.ziti.domain.auth.policy;

import io.taltenor.ziti.domain.Create;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.beans.ConstructorProperties;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"name", "primary", "secondary", "tags"})))
public class CreateZitiAuthPolicy implements Create<ZitiAuthPolicy> {

  public enum Fields {
    name, primary, secondary, tags,
  }

  @NotNull
  @Size(min = 4, max = 100)
  String name;

  @NotNull
  @Valid
  AuthPolicyPrimary primary;

  @NotNull
  @Valid
  AuthPolicySecondary secondary;

  // Not validated and may be null.
  Map<String, String> tags;
}
