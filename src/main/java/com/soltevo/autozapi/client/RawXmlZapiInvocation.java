/*
 * An invocation that sends caller-supplied XML as the API element and returns the reply as a raw
 * stream reader instead of a bean.
 */
package com.soltevo.autozapi.client;

import javax.xml.stream.XMLEventReader;
import javax.xml.transform.Source;
import javax.xml.transform.stax.StAXSource;

class RawXmlZapiInvocation extends ZapiInvocation<RawXmlZapiResponse> {

    RawXmlZapiInvocation(ZapiTarget target, ZapiInvocationSettings settings, Source source) {
        super(target, settings, () -> source, RawXmlZapiResponse::new);
    }

    RawXmlZapiInvocation(ZapiTarget target, ZapiInvocationSettings settings, XMLEventReader xmlEventReader) {
        // The StAXSource is made only when the envelope is written, and it reads the caller's
        // event reader from where that reader stands.
        super(target, settings, () -> new StAXSource(xmlEventReader), RawXmlZapiResponse::new);
    }
}
