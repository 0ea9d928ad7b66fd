/*
 * Immutable partial update for a ZitiService; Lombok @Value makes each field private and final,
 * with an all-args constructor and getters.
 */
package io.taltenor.ziti.domain.service;

import io.taltenor.ziti.domain.Patch;

import java.util.Map;
import java.util.Set;

import lombok.Value;

@Value
public class PatchZitiService implements Patch<ZitiService> {

  String name;

  String terminatorStrategy;

  Set<String> roleAttributes;

  Set<String> configs;

  Map<String, String> tags;

}
