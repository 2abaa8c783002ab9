/*
 * One page: its records, which may be null when empty, and the next page's tag, which is null on
 * the last page.
 */
package com.soltevo.common.zapi.annotation;

import java.util.List;

public interface IterAPIResponse {

    String getNextTag();

    List<?> getRecords();
}
