/*
 * Holds one set of per-call options for a ZAPI invocation and merges it over a fallback set. A
 * null scalar field means unset. withDefaults builds a new instance that takes each non-null field
 * from this one and every other field from the defaults. The two request property maps are
 * combined, with this instance's entries winning. The property map is frozen at construction, so
 * the getter never returns null.
 */
package com.soltevo.autozapi.client;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Semaphore;

import net.jcip.annotations.Immutable;

/**
 Settings for a ZAPI invocation, some of which can be overridden at multiple levels.
 <p>
 Any setting left null falls back to the corresponding setting of the defaults passed to
 {@link #withDefaults(ZapiInvocationSettings)}; request properties are merged, with this
 instance's entries taking precedence. It is immutable.
 */
@Immutable
class ZapiInvocationSettings {

    /**
     * Set from the constructor parameter vFilerOrVServer. Null means withDefaults takes the value
     * from the defaults.
     */
    private final String vTunnel;
    private final Integer connectTimeout;
    private final Integer readTimeout;
    private final String appName;
    private final String apiIntent;
    private final String originatorId;
    /**
     * Passed by reference, so every settings object merged from one that holds it refers to the
     * same Semaphore.
     */
    private final Semaphore semaphore;
    private final Map<String, String> requestProperties;

    ZapiInvocationSettings(String vFilerOrVServer,
                           Integer connectTimeout,
                           Integer readTimeout,
                           String appName,
                           String apiIntent,
                           String originatorId,
                           Semaphore semaphore,
                           Map<String, String> requestProperties) {
        this.vTunnel = vFilerOrVServer;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.appName = appName;
        this.apiIntent = apiIntent;
        this.originatorId = originatorId;
        this.semaphore = semaphore;
        // Copying keeps later changes to the caller's map out of this object. ImmutableMap.copyOf
        // rejects null keys or values with a NullPointerException.
        this.requestProperties = requestProperties != null ? ImmutableMap.copyOf(requestProperties)
                                                           : Collections.<String, String>emptyMap();
    }

    ZapiInvocationSettings() {
        // With every field unset, merging this over defaults yields the defaults' values.
        this(null, null, null, null, null, null, null, null);
    }

    /**
     * defaults must be non-null, because its fields are read directly. Example: this
     * {readTimeout=30, props {b=3}} over defaults {connectTimeout=10, readTimeout=60, props {a=1,
     * b=2}} gives connectTimeout=10, readTimeout=30, props {a=1, b=3}.
     */
    ZapiInvocationSettings withDefaults(ZapiInvocationSettings defaults) {
        Map<String, String> combinedRequestProperties = Maps.newHashMap();
        if (defaults.getRequestProperties() != null) {
            combinedRequestProperties.putAll(defaults.getRequestProperties());
        }
        // Applied after the defaults, so on a duplicate key this instance's value overwrites the
        // default one.
        combinedRequestProperties.putAll(requestProperties);
        return new ZapiInvocationSettings(
                this.vTunnel != null ? this.vTunnel : defaults.vTunnel,
                this.connectTimeout != null ? this.connectTimeout : defaults.connectTimeout,
                this.readTimeout != null ? this.readTimeout : defaults.readTimeout,
                this.appName != null ? this.appName : defaults.appName,
                this.apiIntent != null ? this.apiIntent : defaults.apiIntent,
                this.originatorId != null ? this.originatorId : defaults.originatorId,
                this.semaphore != null ? this.semaphore : defaults.semaphore,
                ImmutableMap.copyOf(combinedRequestProperties));
    }

    String getVTunnel() {
        return vTunnel;
    }

    Integer getConnectTimeout() {
        return connectTimeout;
    }

    Integer getReadTimeout() {
        return readTimeout;
    }

    String getAppName() {
        return appName;
    }

    String getApiIntent() {
        return apiIntent;
    }

    Semaphore getSemaphore() {
        return semaphore;
    }

    Map<String, String> getRequestProperties() {
        return requestProperties;
    }

    String getOriginatorId() {
        return originatorId;
    }
}
