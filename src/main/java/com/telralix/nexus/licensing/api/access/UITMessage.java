/*
 * An immutable value for one tracked access, built only through the factory, which refuses to
 * build one without an address or a time. Equality and the hash cover all four fields, so
 * identical accesses at the same instant compare equal and can be held together in a set.
 */
package com.telralix.nexus.licensing.api.access;

import com.google.common.base.Objects;

import java.util.Date;

/**
 * One tracked access: the client address, the user, the user agent and when it happened.
 */
public class UITMessage {

    private final String ip;

    private final String userId;

    private final String userAgent;

    private final Date timestamp;

    private UITMessage(final String ip, final String userId, final String userAgent, final Date timestamp) {
        this.ip = ip;
        this.userId = userId;
        this.userAgent = userAgent;
        this.timestamp = timestamp;
    }

    /**
     * @return the message, or null when there is no address or time to track.
     */
    public static UITMessage create(final String ip, final String userId, final String userAgent, final Date timestamp) {
        // Address and time are required because equals dereferences both without a guard, while
        // user and agent may be null. For example, create(null, ...) returns null rather than
        // throwing.
        if (ip == null || timestamp == null) {
            return null;
        }
        return new UITMessage(ip, userId, userAgent, timestamp);
    }

    public String getIp() {
        return ip;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof UITMessage)) {
            return false;
        }
        final UITMessage other = (UITMessage) o;
        // ip and timestamp are compared directly because the private constructor is reached only
        // through create, which keeps them non-null. The optional fields go through the
        // null-tolerant Objects.equal.
        return ip.equals(other.ip) && Objects.equal(userId, other.userId) && Objects.equal(userAgent, other.userAgent)
            && timestamp.equals(other.timestamp);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal messages always get equal hash codes.
        return Objects.hashCode(ip, userId, userAgent, timestamp);
    }

    @Override
    public String toString() {
        return "UITMessage{ip=" + ip + ", userId=" + userId + ", userAgent=" + userAgent + ", timestamp=" + timestamp + "}";
    }
}
