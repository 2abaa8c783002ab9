/*
 * Marker for response beans; S is the request type they answer.
 */
package com.soltevo.common.zapi.annotation;

public interface APIResponse<S> {
}
