/*
 * Runtime type annotation linking a config data class to one ZitiDefinedConfigType, readable by
 * reflection; HostV1ConfigData uses it for HostV1.
 */
package io.taltenor.ziti.domain.config.data;

import io.taltenor.ziti.domain.config.type.ZitiDefinedConfigType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigDataType {
	ZitiDefinedConfigType value();
}
