package com.soltevo.autozapi.client;

import javax.xml.stream.XMLStreamReader;

public class RawXmlZapiResponse extends ZapiResponse {

    RawXmlZapiResponse(XMLStreamReader results, Runnable closer) {
        super(results, closer);
    }

    // The reply, standing on its results element.
    public XMLStreamReader getResults() {
        return results;
    }
}
