/*
 * Marker for request beans; T is the response bean type that the reply is decoded into.
 */
package com.soltevo.common.zapi.annotation;

public interface APIRequest<T> {
}
