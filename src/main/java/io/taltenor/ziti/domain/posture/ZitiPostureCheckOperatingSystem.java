/*
 * Models an operating-system posture check: the no-argument constructor sets the type id to OS,
 * and the check holds the set of allowed systems, each an OsType with its version strings. Bean
 * Validation requires that set to be non-null and non-empty and checks each entry.
 */
package io.taltenor.ziti.domain.posture;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.beans.ConstructorProperties;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.Value;

@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
@ToString(callSuper = true)
public class ZitiPostureCheckOperatingSystem extends ZitiPostureCheck {

	@Value
	public static class OperatingSystem {

		@NotNull
		OsType type;
		@NotNull
		Set<String> versions;

		@ConstructorProperties({"type", "versions"})
		public OperatingSystem(OsType type, Set<String> versions) {
			if (type == null) {
				throw new IllegalArgumentException("OperatingSystem.type can not be null");
			}
			this.type = type;
			// A null versions set becomes an empty immutable set, so getVersions never returns
			// null; a non-null set is stored as passed.
			this.versions = (versions == null) ? Set.of() : versions;
		}

	}

	@NotNull @NotEmpty
	Set<@Valid OperatingSystem> operatingSystems;

	public ZitiPostureCheckOperatingSystem() {
		setTypeId(PostureCheckType.OS);
	}

	public enum OsType {

		Windows,
    	Android,
    	iOS,
    	Linux,
    	macOS,
    	WindowsServer,
    	;
	}
}
