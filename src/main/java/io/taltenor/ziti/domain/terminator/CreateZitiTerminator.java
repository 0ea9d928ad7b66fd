/*
 * Mutable request for creating a ZitiTerminator; @Data supplies accessors, and Bean Validation
 * requires service, router, binding and address to be non-null.
 */
package io.taltenor.ziti.domain.terminator;

import io.taltenor.ziti.domain.Create;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

import lombok.Data;

@Data
public class CreateZitiTerminator implements Create<ZitiTerminator> {

  @NotNull private String service;

  @NotNull private String router;

  @NotNull private ZitiTerminator.Binding binding;

  @NotNull private String address;

  private String identity;

  /**
   * Boxed, so an unset cost stays null rather than zero.
   */
  private Integer cost;

  private ZitiTerminator.Precedence precedence;

  private Map<String, String> tags;

}
