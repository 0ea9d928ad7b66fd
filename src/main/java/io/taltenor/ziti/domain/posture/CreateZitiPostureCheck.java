/*
 * Base request body for creating a posture check. Jackson reads the typeId property to choose one
 * of six subclasses, and because visible is true it also binds that value into the typeId field.
 * Bean Validation then checks the constraints declared here together with the subclass's own.
 */
package io.taltenor.ziti.domain.posture;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.taltenor.ziti.domain.Create;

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
    @JsonSubTypes.Type(value = CreateZitiPostureCheckDomain.class, name = "DOMAIN"),
    @JsonSubTypes.Type(value = CreateZitiPostureCheckMacAddress.class, name = "MAC"),
    @JsonSubTypes.Type(value = CreateZitiPostureCheckMfa.class, name = "MFA"),
    @JsonSubTypes.Type(value = CreateZitiPostureCheckOperatingSystem.class, name = "OS"),
    @JsonSubTypes.Type(value = CreateZitiPostureCheckProcess.class, name = "PROCESS"),
    @JsonSubTypes.Type(value = CreateZitiPostureCheckProcessMulti.class, name = "PROCESS_MULTI")
})
public class CreateZitiPostureCheck implements Create<ZitiPostureCheck> {
    // This is required both as the Jackson discriminator and for validation. Each subtype name
    // above matches the PostureCheckType constant that its subclass constructor assigns.
    @NotNull
    PostureCheckType typeId;
    @NotNull
    String name;
    // Optional, with no default, so it stays null when the request omits it.
    List<String> roleAttributes;
    Map<String,String> tags;

    public CreateZitiPostureCheck() {}
}
