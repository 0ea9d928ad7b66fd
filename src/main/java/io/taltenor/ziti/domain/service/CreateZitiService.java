/*
 * Mutable request for creating a ZitiService; Lombok @Data generates getters, setters, equals,
 * hashCode and toString.
 */
package io.taltenor.ziti.domain.service;

import io.taltenor.ziti.domain.Create;

import jakarta.validation.constraints.NotNull;

import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class CreateZitiService implements Create<ZitiService> {

  @NotNull String name;

  /**
   * Primitive, so it reads false when never set.
   */
  boolean encryptionRequired;

  String terminatorStrategy;

  Set<String> roleAttributes;

  Set<String> configs;

  Map<String, String> tags;

}
