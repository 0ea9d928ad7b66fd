/*
 * Holds one config's data, checked by Bean Validation: forward flags, allowed sets, and fixed
 * protocol, address and port values. Two @AssertTrue methods check the fields together. Protocol,
 * address and port must each be either forwarded or fixed. Each forward flag must come with its
 * allowed set. Nested types hold port ranges, listen options and address translations.
 */
package io.taltenor.ziti.domain.config.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.taltenor.ziti.domain.config.type.ZitiDefinedConfigType;

import jakarta.validation.Valid;
import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;

import java.util.Set;

import lombok.Data;
import lombok.Setter;
import lombok.Value;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@ConfigDataType(ZitiDefinedConfigType.HostV1)
public final class HostV1ConfigData {
	
	@AssertTrue
	private final Boolean forwardProtocol;
	private final Set<Protocol> allowedProtocols;
	@AssertTrue
	private final Boolean forwardAddress;
	private final Set<@NotEmpty String> allowedAddresses;
	@AssertTrue
	private final Boolean forwardPort;
	private final Set<@Valid PortRange> allowedPortRanges;
	
	private final Protocol protocol;
	private final String address;
	@Min(0)
	@Max(65535)
	private final Integer port;
	private final Set<@NotEmpty String> allowedSourceAddresses;
	
	/**
	 * Not final, so the Lombok constructor leaves it out; it is filled through its setter.
	 */
	@Valid
	@Setter
	private ListenOptions listenOptions;
	
	private final Set<@Valid AddressTranslation> forwardAddressTranslations;
	
	@JsonIgnore
	@AssertTrue(message = "Configure either forwarding information or a specific destination, but not both.")
	private boolean isForwardXorSpecific() {
		// Each pair needs exactly one side set: forwardPort=true with port=443 fails, and so does
		// setting neither.
		return (forwardProtocol != null ^ protocol != null) && (forwardAddress != null ^ address != null) && (forwardPort != null ^ port != null);
	}
	
	@JsonIgnore
	@AssertTrue(message = "Allowed and forwarding information must be set together.")
	private boolean isForwardAndAllowed() {
		// Each forward flag and its allowed set are either both null or both set.
		return !(forwardProtocol != null ^ allowedProtocols != null) && !(forwardAddress != null ^ allowedAddresses != null) && !(forwardPort != null ^ allowedPortRanges != null);
	}
	
	public static enum Protocol {
		tcp, udp
	}
	
	@Value
	public static class PortRange {
		@Min(0)
		@Max(65535)
		int low;
		@Min(0)
		@Max(65535)
		int high;
	}
	
	@Data
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class ListenOptions {
		Boolean bindUsingEdgeIdentity;
		@Min(0)
		@Max(Integer.MAX_VALUE)
		Integer connectTimeoutSeconds;
		@Min(1)
		Integer maxConnections;
		String identity;
	}
	
	@Value
	public static class AddressTranslation {
		@NotEmpty
		String from;
		@NotEmpty
		String to;
		@Min(0)
		@Max(128)
		int prefixLength;
	}
}
