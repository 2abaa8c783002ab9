/*
 * A page of a tag-paged listing; it adds no members to IterAPIResponse.
 */
package com.soltevo.common.zapi.annotation;

public interface GetIterAPIResponse extends IterAPIResponse {
}
