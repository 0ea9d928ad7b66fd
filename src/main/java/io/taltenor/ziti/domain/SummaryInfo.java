/*
 * Holds counts per entity type read from a JSON object whose keys need not be known ahead of time.
 * Jackson's any-setter puts every property it cannot map elsewhere into one map, and each getter
 * looks up one fixed key in it. A key missing from the input yields an empty Optional rather than
 * zero, so callers can tell a missing count from a count of zero.
 */
package io.taltenor.ziti.domain;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class SummaryInfo {

  /**
   * Receives each JSON property as a name-to-count entry. If a key appears twice in the input, the
   * later value wins because the map put overwrites. Keys with no matching getter are still stored
   * here but are never exposed.
   */
  @JsonAnySetter
  private Map<String, Integer> countByType = new HashMap<>();

  public Optional<Integer> getApiSessionCertificates() {
    // The key must match the JSON property name exactly, including case. A misspelled key silently
    // returns empty instead of failing.
    return Optional.ofNullable(countByType.get("apiSessionCertificates"));
  }

  public Optional<Integer> getApiSessions() {
    return Optional.ofNullable(countByType.get("apiSessions"));
  }

  public Optional<Integer> getAuthenticators() {
    return Optional.ofNullable(countByType.get("authenticators"));
  }

  public Optional<Integer> getCas() {
    return Optional.ofNullable(countByType.get("cas"));
  }

  public Optional<Integer> getConfigTypes() {
    return Optional.ofNullable(countByType.get("configTypes"));
  }

  public Optional<Integer> getConfigs() {
    return Optional.ofNullable(countByType.get("configs"));
  }

  public Optional<Integer> getEdgeRouterPolicies() {
    return Optional.ofNullable(countByType.get("edgeRouterPolicies"));
  }

  public Optional<Integer> getEnrollments() {
    return Optional.ofNullable(countByType.get("enrollments"));
  }

  public Optional<Integer> getEventLogs() {
    return Optional.ofNullable(countByType.get("eventLogs"));
  }

  public Optional<Integer> getEventualEvents() {
    return Optional.ofNullable(countByType.get("eventualEvents"));
  }

  public Optional<Integer> getGeoRegions() {
    return Optional.ofNullable(countByType.get("geoRegions"));
  }

  public Optional<Integer> getIdentities() {
    return Optional.ofNullable(countByType.get("identities"));
  }

  public Optional<Integer> getIdentityTypes() {
    return Optional.ofNullable(countByType.get("identityTypes"));
  }

  public Optional<Integer> getMfas() {
    return Optional.ofNullable(countByType.get("mfas"));
  }

  public Optional<Integer> getPostureCheckTypes() {
    return Optional.ofNullable(countByType.get("postureCheckTypes"));
  }

  public Optional<Integer> getPostureChecks() {
    return Optional.ofNullable(countByType.get("postureChecks"));
  }

  public Optional<Integer> getRouters() {
    return Optional.ofNullable(countByType.get("routers"));
  }

  public Optional<Integer> getServiceEdgeRouterPolicies() {
    return Optional.ofNullable(countByType.get("serviceEdgeRouterPolicies"));
  }

  public Optional<Integer> getServicePolicies() {
    return Optional.ofNullable(countByType.get("servicePolicies"));
  }

  public Optional<Integer> getServices() {
    return Optional.ofNullable(countByType.get("services"));
  }

  public Optional<Integer> getSessions() {
    return Optional.ofNullable(countByType.get("sessions"));
  }
}
