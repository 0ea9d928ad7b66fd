/*
 * Immutable request to create a ZitiConfig, carrying its type id, name, JSON data and string tags;
 * each field is validated by the rule of ZitiConfig's same-named field.
 */
package io.taltenor.ziti.domain.config;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.common.util.validation.ValidAs;
import io.taltenor.ziti.domain.Create;

import java.util.Map;

import lombok.Value;

@Value
public final class CreateZitiConfig implements Create<ZitiConfig> {
	@ValidAs(field = "configTypeId", on = ZitiConfig.class)
	String configTypeId;
	@ValidAs(field = "name", on = ZitiConfig.class)
	String name;
	@ValidAs(field = "data", on = ZitiConfig.class)
	JsonNode data;
	@ValidAs(field = "tags", on = ZitiConfig.class)
	Map<String, String> tags;
}
