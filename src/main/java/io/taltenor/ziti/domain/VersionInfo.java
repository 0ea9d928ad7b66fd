/*
 * Build and version details, with a helper that parses the version string as a semantic version.
 */
package io.taltenor.ziti.domain;

import com.vdurmont.semver4j.Semver;

import java.beans.ConstructorProperties;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"buildDate", "runtimeVersion", "revision", "version"})))
@NoArgsConstructor
public class VersionInfo {

  private String buildDate;
  private String runtimeVersion;
  private String revision;
  private String version;

  public Optional<Semver> getSemanticVersion() {

    // A null or blank version gives empty. A lowercase leading "v" is dropped, so "v1.2.3" parses
    // as 1.2.3. A string that is not valid semver can make the Semver constructor throw rather
    // than return empty.
    return Optional.ofNullable(version)
      .filter(StringUtils::isNotBlank)
      .map(s -> {
        if (s.startsWith("v")) {
          return s.substring(1);
        } else {
          return s;
        }
      })
      .map(Semver::new);
  }
}
