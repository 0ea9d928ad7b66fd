/*
 * Mutable partial update for a ZitiTerminator with Lombok-generated accessors; no field is marked
 * @NotNull, so any may stay null.
 */
package io.taltenor.ziti.domain.terminator;

import io.taltenor.ziti.domain.Patch;

import java.util.Map;

import lombok.Data;

@Data
public class PatchZitiTerminator implements Patch<ZitiTerminator> {

  String router;

  String service;

  String address;

  ZitiTerminator.Binding binding;

  Integer cost;

  ZitiTerminator.Precedence precedence;

  Map<String, String> tags;

}
