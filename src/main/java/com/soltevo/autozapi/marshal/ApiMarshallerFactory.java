/*
 * Holds one concurrent map from bean class to JAXBContext and hands it out live, so every encoding
 * context built on it shares and fills the same cache.
 */
package com.soltevo.autozapi.marshal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.xml.bind.JAXBContext;

/**
 Keeps the JAXB contexts of API beans.
 */
public class ApiMarshallerFactory {

    private final Map<Class<?>, JAXBContext> marshallerMetaData = new ConcurrentHashMap<>();

    public Map<Class<?>, JAXBContext> getMarshallerMetaData() {
        return marshallerMetaData;
    }
}
