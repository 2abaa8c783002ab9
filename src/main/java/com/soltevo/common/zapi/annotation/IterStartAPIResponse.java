/*
 * The start reply; its tag identifies the listing in the later next and end calls.
 */
package com.soltevo.common.zapi.annotation;

public interface IterStartAPIResponse {

    String getTag();
}
