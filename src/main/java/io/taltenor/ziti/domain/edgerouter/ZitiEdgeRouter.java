/*
 * Models one edge router record as a mutable bean whose hand-written accessors Lombok's @Data
 * leaves in place while adding equals, hashCode and toString, along with no-arg and all-args
 * constructors. Jackson maps the record through those accessors, with the two primitive flags
 * pinned to their JSON names. The nested VersionInfo keeps build details as raw strings and turns
 * the version and build date into typed values on demand, each returned as an Optional so that
 * absent or blank input yields empty.
 */
package io.taltenor.ziti.domain.edgerouter;

import com.fasterxml.jackson.annotation.JsonProperty;

import com.vdurmont.semver4j.Semver;

import io.taltenor.ziti.domain.ZitiEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * The all-args constructor takes all eighteen fields in declaration order, so reordering or adding
 * a field changes its signature for every caller.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ZitiEdgeRouter implements ZitiEntity {

    /**
     * Holds one constant per field, in the same order and with identical spelling, including the
     * "is" prefixes, so a constant's name() matches its field name.
     */
    public enum Fields {
        id,
        name,
        isVerified,
        isOnline,
        fingerprint,
        enrollmentToken,
        enrollmentJwt,
        enrollmentCreatedAt,
        enrollmentExpiresAt,
        hostname,
        roleAttributes,
        tags,
        isTunnelerEnabled,
        noTraversal,
        disabled,
        versionInfo,
        createdAt,
        updatedAt
    }
    private String id;

    private String name;

    /**
     * Primitive, so an unset value reads as false; the three Boolean flags further down can
     * instead be null when the value is absent.
     */
    private boolean isVerified;

    private boolean isOnline;

    private String fingerprint;

    private String enrollmentToken;

    private String enrollmentJwt;

    /**
     * The enrollment times use java.util.Date, while createdAt and updatedAt use Instant.
     */
    private Date enrollmentCreatedAt;

    private Date enrollmentExpiresAt;

    private String hostname;

    private List<String> roleAttributes;

    private Map<String, String> tags;

    /**
     * Boxed, so null is distinct from false here, unlike isVerified and isOnline.
     */
    private Boolean isTunnelerEnabled;

    private Boolean noTraversal;

    private Boolean disabled;

    private VersionInfo versionInfo;

    private Instant createdAt;

    private Instant updatedAt;

    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    // The fields keep their "is" names (see Fields), so the controller's JSON names are pinned on
    // the getters, which the setters then follow.
    @JsonProperty("isVerified")
    public boolean isVerified() {
        return isVerified;
    }

    @JsonProperty("isOnline")
    public boolean isOnline() {
        return isOnline;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getEnrollmentToken() {
        return enrollmentToken;
    }

    public String getEnrollmentJwt() {
        return enrollmentJwt;
    }

    public Date getEnrollmentCreatedAt() {
        return enrollmentCreatedAt;
    }

    public Date getEnrollmentExpiresAt() {
        return enrollmentExpiresAt;
    }

    public String getHostname() {
        return hostname;
    }

    public List<String> getRoleAttributes() {
        return roleAttributes;
    }

    @Override
    public Map<String, String> getTags() {
        return tags;
    }

    public Boolean getIsTunnelerEnabled() {
        return isTunnelerEnabled;
    }

    public Boolean getNoTraversal() {
        return noTraversal;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    @Override
    public Instant getCreatedAt() {
        return createdAt;
    }

    @Override
    public Instant getUpdatedAt() {
        return updatedAt;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setVerified(final boolean verified) {
        isVerified = verified;
    }

    public void setOnline(final boolean online) {
        isOnline = online;
    }

    public void setFingerprint(final String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void setEnrollmentToken(final String enrollmentToken) {
        this.enrollmentToken = enrollmentToken;
    }

    public void setEnrollmentJwt(final String enrollmentJwt) {
        this.enrollmentJwt = enrollmentJwt;
    }

    public void setEnrollmentCreatedAt(final Date enrollmentCreatedAt) {
        this.enrollmentCreatedAt = enrollmentCreatedAt;
    }

    public void setEnrollmentExpiresAt(final Date enrollmentExpiresAt) {
        this.enrollmentExpiresAt = enrollmentExpiresAt;
    }

    public void setHostname(final String hostname) {
        this.hostname = hostname;
    }

    public void setRoleAttributes(final List<String> roleAttributes) {
        this.roleAttributes = roleAttributes;
    }

    public void setTags(final Map<String, String> tags) {
        this.tags = tags;
    }

    public void setIsTunnelerEnabled(final Boolean tunnelerEnabled) {
        isTunnelerEnabled = tunnelerEnabled;
    }

    public void setNoTraversal(final Boolean noTraversal) {
        this.noTraversal = noTraversal;
    }

    public void setDisabled(final Boolean disabled) {
        this.disabled = disabled;
    }

    public void setVersionInfo(final VersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }

    public void setCreatedAt(final Instant createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(final Instant updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class VersionInfo {

        /**
         * All five values are kept as the raw strings received; the two methods below derive typed
         * views without changing them.
         */
        private String arch;

        private String buildDate;

        private String os;

        private String revision;

        private String version;

        // Strips a leading "v" before parsing the version string
        public Optional<Semver> getSemanticVersion() {
            // Null or blank gives empty; "v1.2.3" becomes "1.2.3" before parsing. A string that
            // the Semver constructor rejects is not caught here, so its exception propagates to
            // the caller rather than yielding empty.
            return Optional.ofNullable(version)
                .filter(StringUtils::isNotBlank)
                .map(s -> s.startsWith("v") ? s.substring(1) : s)
                .map(Semver::new);
        }

        public Optional<Date> getBuildDateAsDate() {
            return Optional.ofNullable(buildDate)
                .filter(StringUtils::isNotBlank)
                .map(s -> {
                    try {
                        // A new formatter is built on each call because SimpleDateFormat is not
                        // thread-safe. It reads the text in the JVM's default time zone, and parse
                        // accepts a matching prefix, so any text after the seconds field is
                        // ignored.
                        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
                    } catch (ParseException e) {
                        return null;
                    }
                });
        }

    }

}
