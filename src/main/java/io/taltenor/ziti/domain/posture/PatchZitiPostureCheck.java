/*
 * Base request body for patching a posture check. Jackson resolves it from the typeId property
 * into one of six subtypes, in the same way as on the create side. Because the class is abstract,
 * it cannot be bound on its own, so a payload must carry one of the mapped typeId names to
 * deserialize.
 */
package io.taltenor.ziti.domain.posture;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.taltenor.ziti.domain.Patch;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Getter
@Setter
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property="typeId", visible=true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = PatchZitiPostureCheckDomain.class, name = "DOMAIN"),
        @JsonSubTypes.Type(value = PatchZitiPostureCheckMacAddress.class, name = "MAC"),
        @JsonSubTypes.Type(value = PatchZitiPostureCheckMfa.class, name = "MFA"),
        @JsonSubTypes.Type(value = PatchZitiPostureCheckOperatingSystem.class, name = "OS"),
        @JsonSubTypes.Type(value = PatchZitiPostureCheckProcess.class, name = "PROCESS"),
        @JsonSubTypes.Type(value = PatchZitiPostureCheckProcessMulti.class, name = "PROCESS_MULTI")
})
public abstract class PatchZitiPostureCheck implements Patch<ZitiPostureCheck> {
    // As with create, typeId and name are both required, so a patch has to restate the name even
    // when only other fields change.
    @NotNull
    PostureCheckType typeId;
    @NotNull
    String name;
    List<String> roleAttributes;
    Map<String,String> tags;

    public PatchZitiPostureCheck() {}
}
