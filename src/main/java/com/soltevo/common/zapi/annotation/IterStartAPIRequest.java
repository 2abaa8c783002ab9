/*
 * A request that starts a batched listing and builds the next and end requests that carry the tag
 * returned by the start call.
 */
package com.soltevo.common.zapi.annotation;

public interface IterStartAPIRequest<T extends IterStartAPIResponse, R> extends APIRequest<T> {

    APIRequest<? extends IterAPIResponse> nextRequest(String tag, int maximum);

    APIRequest<?> endRequest(String tag);
}
