/*
 * Models an enrollment entity with its identity, router and CA references, validity timestamps,
 * method, token data and string tags. Instances come either from the annotated all-fields
 * constructor or empty and then filled through Lombok setters.
 */
package io.taltenor.ziti.domain.enrollment;

import io.taltenor.ziti.domain.ZitiEntity;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import lombok.Data;

@Data
public class ZitiEnrollment implements ZitiEntity{

	/**
	 * The constants match the field names one for one, including the capitalised Username.
	 */
	public enum Fields{
        id,
        createdAt,
        updatedAt,
        edgeRouterId,
        identityId,
        expiresAt,
        method,
        token,
        jwt,
        transitRouterId,
        Username,
        caId,
        tags
	}

@Override
public String toString() {
	return "ZitiEnrollment(id=" + id + ", createdAt=" + createdAt + ", updatedAt=" + updatedAt + ", edgeRouterId="
			+ edgeRouterId + ", identityId=" + identityId + ", expiresAt=" + expiresAt + ", method=" + method
			+ ", token=" + token + ", jwt=" + jwt + ", transitRouterId=" + transitRouterId + ", Username=" + Username
			+ ", caId=" + caId + ", tags=" + tags + ")";
}

	private String id;
	private Instant createdAt;
	private Instant updatedAt;
	private String edgeRouterId;
	private String identityId;
	private Instant expiresAt;
	private String method;
	private String token;
	private String jwt;
	private String transitRouterId;
	private String Username;
	private UUID caId;
	private Map<String, String> tags;

    /**
     * Property names are listed in parameter order, so java.beans-aware binders can map each
     * argument to its property.
     */
    @ConstructorProperties({"id", "createdAt", "updatedAt", "edgeRouterId", "identityId", "expiresAt", "method",
            "token", "jwt", "transitRouterId", "Username", "caId", "tags"})
    public ZitiEnrollment(String id, Instant createdAt, Instant updatedAt, String edgeRouterId, String identityId,
			Instant expiresAt, String method, String token, String jwt, String transitRouterId, String username,
			UUID caId, Map<String, String> tags) {
		super();
		this.id = id;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.edgeRouterId = edgeRouterId;
		this.identityId = identityId;
		this.expiresAt = expiresAt;
		this.method = method;
		this.token = token;
		this.jwt = jwt;
		this.transitRouterId = transitRouterId;
		// The field is capitalised and the parameter is not, so no this qualifier is needed.
		Username = username;
		this.caId = caId;
		this.tags = tags;
	}

	public ZitiEnrollment() {
    	
    }
}
