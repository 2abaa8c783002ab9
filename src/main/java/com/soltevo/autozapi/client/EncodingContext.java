/*
 * Converts request beans to XML sources and reply XML back to beans with JAXB. It keeps one
 * JAXBContext per bean class in a map that lives as long as this object. The map can be passed in,
 * so several encoding contexts can fill one cache; otherwise a new ConcurrentHashMap is used.
 */
package com.soltevo.autozapi.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;
import javax.xml.transform.Source;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.util.JAXBSource;

public class EncodingContext {

    private final Map<Class<?>, JAXBContext> contexts;

    public EncodingContext(Map<Class<?>, JAXBContext> marshallerMetaData) {
        this.contexts = marshallerMetaData;
    }

    public EncodingContext() {
        this(new ConcurrentHashMap<>());
    }

    Source marshal(Object request) throws JAXBException {
        // The context is chosen by the request's runtime class, so a subclass bean gets its own
        // context.
        return new JAXBSource(context(request.getClass()), request);
    }

    <T> T unmarshal(XMLStreamReader results, Class<T> type) throws JAXBException {
        // Replies come in a default namespace.
        XMLStreamReader unqualified = new StreamReaderDelegate(results) {
            @Override
            public String getNamespaceURI() {
                // Every element then reports the empty namespace, so beans mapped without a
                // namespace match the reply's elements.
                return "";
            }
        };
        // Unmarshalling with a declared type binds the element under the reader to that type
        // whatever its name, so the reader must stand on the element to decode.
        return context(type).createUnmarshaller().unmarshal(unqualified, type).getValue();
    }

    private JAXBContext context(Class<?> type) {
        // A context is built once per bean class and then reused; if building fails it is rethrown
        // unchecked, nothing is stored, and the next call tries again.
        return contexts.computeIfAbsent(type, beanClass -> {
            try {
                return JAXBContext.newInstance(beanClass);
            } catch (JAXBException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }
}
