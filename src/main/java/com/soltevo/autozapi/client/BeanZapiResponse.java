/*
 * A response whose bean is decoded only when asked for: each getApiResponse call runs the given
 * callable again and wraps any failure in IllegalStateException.
 */
package com.soltevo.autozapi.client;

import java.util.concurrent.Callable;

import javax.xml.stream.XMLStreamReader;

class BeanZapiResponse<S, T> extends ZapiResponse {

    private final Callable<T> apiResponse;

    BeanZapiResponse(XMLStreamReader results, Runnable closer, Callable<T> apiResponse) {
        super(results, closer);
        this.apiResponse = apiResponse;
    }

    T getApiResponse() {
        try {
            return apiResponse.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
