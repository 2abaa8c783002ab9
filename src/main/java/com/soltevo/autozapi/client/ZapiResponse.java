/*
 * Base of all replies. At construction it reads the status, errno and reason attributes of the
 * results element the reader stands on, and close runs the closer that frees the call's permit and
 * stream. Status is PASSED only for the exact value passed; any other value, or no status
 * attribute, gives FAILED.
 */
package com.soltevo.autozapi.client;

import java.io.Closeable;

import javax.xml.stream.XMLStreamReader;

public abstract class ZapiResponse implements Closeable {

    public enum Status {
        PASSED, FAILED
    }

    /**
     * Visible to subclasses in the package so they can read the rest of the reply from where the
     * constructor left the reader, which the constructor never moves.
     */
    final XMLStreamReader results;
    private final Runnable closer;
    private final Status status;
    private final String errorCode;
    private final String errorReason;
    private boolean closed;

    ZapiResponse(XMLStreamReader results, Runnable closer) {
        this.results = results;
        this.closer = closer;
        this.status = "passed".equals(results.getAttributeValue(null, "status")) ? Status.PASSED : Status.FAILED;
        // errno and reason are null when the attribute is absent, as on a passed reply.
        this.errorCode = results.getAttributeValue(null, "errno");
        this.errorReason = results.getAttributeValue(null, "reason");
    }

    public Status getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorReason() {
        return errorReason;
    }

    @Override
    public void close() {
        // Later calls do nothing, so one response releases its permit at most once.
        if (!closed) {
            closed = true;
            closer.run();
        }
    }

    public static void closeQuietly(ZapiResponse response) {
        if (response != null) {
            response.close();
        }
    }
}
