/*
 * Checks an external XML file in fixed stages and turns every expected failure into an
 * ExternalXmlValidation status instead of an exception. The stages are: the file is readable on
 * disk, the root namespace can be detected (a parse error there means malformed XML), the
 * namespace maps to a supported schema, and the file passes that schema's XSD. Each stage returns
 * early, so later stages only see files that earlier ones accepted. One validator and one detector
 * belong to each service instance and are reused by every call.
 */
package com.brirelio.pro.external;

import com.brirelio.pro.schema.RootNamespaceDetector;
import com.brirelio.pro.schema.SchemaValidationResult;
import com.brirelio.pro.schema.SepaSchema;
import com.brirelio.pro.schema.XsdValidator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.stream.XMLStreamException;

public class ExternalXmlValidationService {

    private final XsdValidator validator = new XsdValidator();
    private final RootNamespaceDetector namespaceDetector = new RootNamespaceDetector();

    /**
     * Validates an arbitrary XML file against the official SEPA schemas.
     *
     * @return the outcome; failures are reported as a status, never as an exception
     * @throws IllegalArgumentException when {@code xmlFile} is null
     */
    public ExternalXmlValidation validate(Path xmlFile) {
        if (xmlFile == null) {
            throw new IllegalArgumentException("xmlFile is required");
        }
        String fileName = displayName(xmlFile);
        // Both checks run before any parsing, so directories, missing files and files without read
        // permission stop here as UNREADABLE.
        if (!Files.isRegularFile(xmlFile) || !Files.isReadable(xmlFile)) {
            return ExternalXmlValidation.unreadable(fileName);
        }

        String namespace;
        try {
            namespace = namespaceDetector.detect(xmlFile);
        } catch (XMLStreamException error) {
            // A stream error while reading the root means the XML is not well-formed; the detector
            // turns the error into location text for the message.
            return ExternalXmlValidation.malformed(fileName, RootNamespaceDetector.locationDetail(error));
        } catch (IOException error) {
            // An I/O failure here, for example the file vanishing after the check above, is
            // reported as unreadable rather than malformed.
            return ExternalXmlValidation.unreadable(fileName);
        }

        // A null schema covers both an unknown namespace and an absent one; unsupported() words
        // the two cases differently.
        SepaSchema schema = SepaSchema.forNamespace(namespace);
        if (schema == null) {
            return ExternalXmlValidation.unsupported(fileName, namespace);
        }

        SchemaValidationResult result;
        try {
            result = validator.validate(xmlFile, schema);
        } catch (IOException error) {
            // An I/O failure during XSD validation is also reported as unreadable.
            return ExternalXmlValidation.unreadable(fileName);
        }
        return result.isValid()
                ? ExternalXmlValidation.valid(fileName, namespace, result)
                : ExternalXmlValidation.invalid(fileName, namespace, result);
    }

    /**
     * getFileName() is null for a root path, so the whole path string is shown in that case.
     */
    private static String displayName(Path xmlFile) {
        return xmlFile.getFileName() == null ? xmlFile.toString() : xmlFile.getFileName().toString();
    }
}
