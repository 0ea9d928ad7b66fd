/*
 * Models a process posture check: the constructor sets the type id to PROCESS, and the check holds
 * one required Process giving an OS, an executable path, optional hash strings and one signer
 * fingerprint. @Valid makes Bean Validation check the Process fields too.
 */
package io.taltenor.ziti.domain.posture;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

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
public class ZitiPostureCheckProcess extends ZitiPostureCheck {

	@NotNull @Valid
	Process process;

	public ZitiPostureCheckProcess() {
		setTypeId(PostureCheckType.PROCESS);
	}

	/**
	 * This OsType is separate from the one in ZitiPostureCheckOperatingSystem, so their values
	 * can't be used in place of each other.
	 */
	public enum OsType {

		Windows,
    	WindowsServer,
    	Android,
    	iOS,
    	Linux,
    	macOS,
	}

	@Value
    public static class Process {

		@NotNull
    	OsType osType;
    	@NotEmpty
		String path;
    	/**
    	 * Each hash may hold only hexadecimal digits, in either case.
    	 */
    	Set<@Pattern(regexp = "^[0-9A-Fa-f]*$") String>
    	        hashes;
		String signerFingerprint;

    	@ConstructorProperties({"osType", "path", "hashes", "signerFingerprint"})
		public Process(OsType osType, String path, Set<@Pattern(regexp = "^[0-9A-Fa-f]*$") String>  hashes, String signerFingerprint) {
			// Arguments are stored without checks, so @NotNull and @NotEmpty take effect only when
			// a validator runs.
			super();
			this.osType = osType;
			this.path = path;
			this.hashes = hashes;
			this.signerFingerprint = signerFingerprint;
		}

    }

}
