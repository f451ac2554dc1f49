package com.brirelio.pro.schema;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the namespace of an output document's root element with a StAX stream
 * reader: DTDs disabled, parsing stops at the root element.
 *
 * <p>This only detects the root namespace URI.
 */
public final class RootNamespaceDetector {

    /**
     * Returns the namespace URI of the first element of the document.
     *
     * @throws XMLStreamException when the document is not parseable XML or
     *                            contains no root element
     * @throws IOException        when the file cannot be read
     */
    public String detect(Path xmlFile) throws XMLStreamException, IOException {
        if (xmlFile == null) {
            throw new IllegalArgumentException("xmlFile is required");
        }
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // DTDs and external entities are turned off before any reader is created, so parsing never
        // fetches external resources or expands entity declarations.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        try (InputStream in = Files.newInputStream(xmlFile)) {
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            try {
                // Returns at the first START_ELEMENT, which is the root, so the rest of the
                // document is never read or checked.
                while (reader.hasNext()) {
                    if (reader.next() == XMLStreamReader.START_ELEMENT) {
                        // Null when the root element has no namespace.
                        return reader.getNamespaceURI();
                    }
                }
            } finally {
                closeQuietly(reader);
            }
        }
        // Reached only when the stream ends before any element, for example for an empty file or
        // one holding only a prolog or comments.
        throw new XMLStreamException("The file contains no XML root element");
    }

    /** First line/column location of a parse failure, when the parser reports one. */
    public static String locationDetail(XMLStreamException e) {
        // Parsers use -1 (or 0) to mean an unknown line, and in that case no location text is
        // produced. An unknown column is left out in the same way.
        if (e.getLocation() == null || e.getLocation().getLineNumber() <= 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder("Problem found at line ")
                .append(e.getLocation().getLineNumber());
        if (e.getLocation().getColumnNumber() > 0) {
            sb.append(", column ").append(e.getLocation().getColumnNumber());
        }
        return sb.append('.').toString();
    }

    private static void closeQuietly(XMLStreamReader reader) {
        try {
            reader.close();
        } catch (XMLStreamException ignored) {
            // best-effort cleanup
        }
    }
}
