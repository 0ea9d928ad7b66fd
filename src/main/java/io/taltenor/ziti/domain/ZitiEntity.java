package io.taltenor.ziti.domain;

import java.time.Instant;
import java.util.Map;

/**
 * Common read view that Create, Patch and Update are bound to.
 */
public interface ZitiEntity {
  String getId();

  Instant getCreatedAt();

  Instant getUpdatedAt();

  Map<String, String> getTags();
}
