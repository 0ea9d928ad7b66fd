/*
 * Mutable holder for an issued token, its JWT, lifetime and issue time.
 */
package io.taltenor.ziti.domain.enrollment;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data @NoArgsConstructor
public class TokenEnrollment {
	private String token;
	private String jwt;
	private int expiresIn;
	private String issuedAt;
}
