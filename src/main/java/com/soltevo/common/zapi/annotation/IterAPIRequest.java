/*
 * A request paged by a tag, which the iterator sets to each page's next tag before running the
 * request again.
 */
package com.soltevo.common.zapi.annotation;

public interface IterAPIRequest<T extends IterAPIResponse, R> extends APIRequest<T> {

    void setTag(String tag);
}
