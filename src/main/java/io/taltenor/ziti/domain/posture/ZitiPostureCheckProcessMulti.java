/*
 * Models a posture check over several processes: the constructor sets the type id to
 * PROCESS_MULTI. The check holds a non-empty set of Process entries, each with an OS, a path,
 * optional hex hashes and a set of signer fingerprints. A required Semantic decides how the
 * entries combine.
 */
package io.taltenor.ziti.domain.posture;

import io.taltenor.ziti.domain.internal.Semantic;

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
public class ZitiPostureCheckProcessMulti extends ZitiPostureCheck {

	@NotEmpty
	Set<@Valid Process> processes;
	@NotNull
	Semantic semantic;

	public ZitiPostureCheckProcessMulti() {
        setTypeId(PostureCheckType.PROCESS_MULTI);
    }
    
    /**
     * This OsType is a separate enum from the ones in the other posture check classes.
     */
    public enum OsType {
    	Windows,
    	WindowsServer,
    	Android,
    	iOS,
    	Linux,
    	macOS
    }

	@Value
    public static class Process {

		@NotNull
    	OsType osType;
    	@NotEmpty
		String path;
    	Set<@Pattern(regexp = "^[0-9A-Fa-f]*$") String>
    	        hashes;
    	/**
    	 * Unlike the single-process check, this field holds a set of fingerprints and has no
    	 * constraint, so it may be null.
    	 */
    	Set<String> signerFingerprints;

    	@ConstructorProperties({"osType", "path", "hashes", "signerFingerprints"})
		public Process(OsType osType, String path, Set<@Pattern(regexp = "^[0-9A-Fa-f]*$") String>  hashes, Set<String> signerFingerprints) {
			// Fields are assigned without checks, so the annotations apply only when a validator
			// runs.
			super();
			this.osType = osType;
			this.path = path;
			this.hashes = hashes;
			this.signerFingerprints = signerFingerprints;
		}

    }

}
