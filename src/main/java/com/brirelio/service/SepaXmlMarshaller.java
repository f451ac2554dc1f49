package com.brirelio.service;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Writes a JAXB model root (pain.001.001.02, pain.008.001.08 or pain.008.001.02 document) to a
 * file as formatted UTF-8 XML.
 */
public final class SepaXmlMarshaller {

    /** Building a JAXBContext is expensive, so one is kept per root class. */
    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

    private SepaXmlMarshaller() {
    }

    public static void marshal(Object root, String outputFile) throws Exception {
        Marshaller marshaller = context(root.getClass()).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        marshaller.marshal(root, new File(outputFile));
    }

    private static JAXBContext context(Class<?> type) throws JAXBException {
        JAXBContext context = CONTEXTS.get(type);
        if (context == null) {
            context = JAXBContext.newInstance(type);
            CONTEXTS.put(type, context);
        }
        return context;
    }
}
