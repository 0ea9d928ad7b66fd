/*
 * Abstract base for posture checks read from the controller. Jackson reads typeId, builds the
 * subclass registered under that name, and because visible is true it still sets typeId on the
 * result. The base holds the fields every kind shares, and the Lombok equals, hashCode and
 * toString generated here cover only these fields.
 */
package io.taltenor.ziti.domain.posture;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.taltenor.ziti.domain.ZitiEntity;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A posture check as read back; Jackson builds the subclass that typeId names, and keeps typeId.
 */
@EqualsAndHashCode
@ToString
@Getter
@Setter
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property="typeId", visible=true)
@JsonSubTypes({
    // Each name is the typeId text that selects a subclass, so "MAC" builds
    // ZitiPostureCheckMacAddress, and a typeId with no entry here has no subclass to build.
    @JsonSubTypes.Type(value = ZitiPostureCheckDomain.class, name = "DOMAIN"),
    @JsonSubTypes.Type(value = ZitiPostureCheckMacAddress.class, name = "MAC"),
    @JsonSubTypes.Type(value = ZitiPostureCheckMfa.class, name = "MFA"),
    @JsonSubTypes.Type(value = ZitiPostureCheckOperatingSystem.class, name = "OS"),
    @JsonSubTypes.Type(value = ZitiPostureCheckProcess.class, name = "PROCESS"),
    @JsonSubTypes.Type(value = ZitiPostureCheckProcessMulti.class, name = "PROCESS_MULTI")
})
public abstract class ZitiPostureCheck implements ZitiEntity {
    String id;
    // These @NotNull rules apply only when a validator is run on the object, not during
    // deserialization.
    @NotNull
    PostureCheckType typeId;
    @NotNull
    String name;
    List<String> roleAttributes;
    Map<String, String> tags;
    Instant createdAt;
    Instant updatedAt;
}
