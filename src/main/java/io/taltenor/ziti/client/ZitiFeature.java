/*
 * Lists controller features with the version range in which each exists, for checking against a
 * controller's Semver. Constants without arguments default to introduced at 0.0.0 with no
 * deprecation or removal. supportedIn requires a version at or above introducedAt and, when
 * removedAt is set, at or below it; deprecatedAt is not consulted. getDisplayName turns a constant
 * name into a hyphenated, dotted form.
 */
package io.taltenor.ziti.client;

import com.google.common.base.CaseFormat;
import com.google.common.base.Converter;
import com.vdurmont.semver4j.Semver;

import jakarta.validation.constraints.NotNull;

import lombok.Getter;

import org.springframework.lang.Nullable;

public enum ZitiFeature {
    identity, // 0.0.0
    identity_mfa(new Semver("0.18.5")),
    identity_externalId(new Semver("0.25.4")),
    identity_disabled(new Semver("0.25.4")),
    identityType, // 0.0.0
    authPolicy(new Semver("0.25.4")),
    edgeRouter, // 0.0.0
    edgeRouter_noTraversal(new Semver("0.24.13")),
    edgeRouter_isTunnelerEnabled(new Semver("0.20.0")),
    edgeRouter_wssListener(new Semver("0.26.5")),
    service, // 0.0.0
    edgeRouterPolicy,
    servicePolicy,
    serviceEdgeRouterPolicy,
    browzer(new Semver("0.26.5")),
    postureCheck(new Semver("0.16.5")),
    postureCheck_mfa(new Semver("0.18.5")),
    postureCheck_mfa_timeoutSeconds(new Semver("0.20.14")),
    /**
     * The second version fills deprecatedAt, not removedAt, so supportedIn still answers true for
     * every version from 0.16.5 up.
     */
    postureCheck_process(new Semver("0.16.5"), new Semver("0.20.0")),
    postureCheck_multiProcess(new Semver("0.20.2")),
    config, // 0.0.0
    configType, // 0.0.0
    configType_hostV1(new Semver("0.19.11")),
    configType_interceptV1(new Semver("0.19.11")),
    terminator,
    authenticator,
    cas,
    session,
    policyAdvice,
    transitRouter,
    enrollment_create_delete(new Semver("0.25.9")),
    identity_list_enrollments(new Semver("0.25.11")),
    authenticators_list_authenticators(new Semver("0.22.10")),
    authenticators_re_enroll(new Semver("0.25.10")),
    edge_routers_re_enroll(new Semver("0.25.10")),
    enrollment_refresh(new Semver("0.25.9")),
    edge_router_enabled(new Semver("0.27.6"));

    /**
     * Guava splits words at capital letters and joins them lower-cased with hyphens; underscores
     * are left inside the words.
     */
    public static final Converter<String, String> nameConverter =
            CaseFormat.UPPER_CAMEL.converterTo(CaseFormat.LOWER_HYPHEN);

    @NotNull
    @Getter
    private final Semver introducedAt;

    @Getter
    @Nullable
    private final Semver deprecatedAt;

    @Getter
    @Nullable
    private final Semver removedAt;

    ZitiFeature() {
        this(new Semver("0.0.0"), null, null);
    }

    ZitiFeature(Semver introducedAt) {
        this(introducedAt, null, null);
    }

    ZitiFeature(Semver introducedAt, Semver deprecatedAt) {
        this(introducedAt, deprecatedAt, null);
    }

    ZitiFeature(Semver introducedAt, Semver deprecatedAt, Semver removedAt) {

        this.introducedAt = introducedAt;
        this.deprecatedAt = deprecatedAt;
        this.removedAt = removedAt;
    }

    /**
     * Traced: edgeRouter_isTunnelerEnabled becomes edge-router_is-tunneler-enabled, then the
     * underscore turns into a dot, giving edge-router.is-tunneler-enabled.
     */
    public String getDisplayName() {
        return nameConverter.convert(this.name()).replace('_', '.');
    }

    public boolean supportedIn(Semver zitiVersion) {
        // Both bounds are inclusive: for postureCheck_mfa_timeoutSeconds, version 0.20.13 gives
        // false and 0.20.14 gives true; with a removedAt of 0.30.0, version 0.30.0 would still
        // count as supported.
        return zitiVersion.isGreaterThanOrEqualTo(getIntroducedAt())
                && (getRemovedAt() == null
                        || zitiVersion.isLowerThanOrEqualTo(getRemovedAt()));
    }
}
