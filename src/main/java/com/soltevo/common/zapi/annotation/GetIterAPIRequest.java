/*
 * A tag-paged request whose response is a GetIterAPIResponse; it adds no members.
 */
package com.soltevo.common.zapi.annotation;

public interface GetIterAPIRequest<T extends GetIterAPIResponse, R> extends IterAPIRequest<T, R> {
}
