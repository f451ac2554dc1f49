package com.brirelio.pro.schema;

import com.brirelio.pro.diagnostics.Severity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Validates a generated XML file against a bundled ISO 20022 SEPA XSD: only
 * classpath resources are read, resolvers are null, and the SchemaFactory runs
 * with the JAXP security properties enabled (no external DTD/schema access).
 *
 * <p>Validation findings are collected instead of failing fast, so Pro can
 * show the user every problem at once. The compiled {@link Schema} objects are
 * cached per bundled schema.
 *
 * <p>For files that are not XML at all (or XML without a root element) the
 * validator records a readable ERROR finding describing the XML-level
 * problem instead of propagating a raw SAX/JAXP exception.
 */
public final class XsdValidator {

    /**
     * Schemas are compiled once per entry and shared. EnumMap is not thread-safe, so every access
     * goes through the lock in compiledSchema.
     */
    private static final Map<SepaSchema, Schema> SCHEMA_CACHE =
            new EnumMap<SepaSchema, Schema>(SepaSchema.class);

    /**
     * @throws IOException              when the file cannot be read
     * @throws IllegalStateException    when a bundled schema resource is missing
     *                                   or broken (developer/packaging error)
     */
    public SchemaValidationResult validate(Path xmlFile, SepaSchema schema) throws IOException {
        if (xmlFile == null) {
            throw new IllegalArgumentException("xmlFile is required");
        }
        if (schema == null) {
            throw new IllegalArgumentException("schema is required");
        }

        CollectingErrorHandler handler = new CollectingErrorHandler();
        // Each call gets its own Validator, because Validator instances are not thread-safe while
        // the compiled Schema can be shared.
        Validator validator = compiledSchema(schema).newValidator();
        secureValidator(validator);
        validator.setErrorHandler(handler);
        try {
            // Only SAXException is caught here. An IOException is passed on to the caller, and
            // non-XML content still becomes a finding.
            validator.validate(new StreamSource(xmlFile.toFile()));
        } catch (SAXException e) {
            // Fatal failures land here (non-XML files, broken XML). Never
            // rethrow: every problem must surface as a finding, not an exception.
            handler.recordIfUnreported(e);
        }

        // getFileName() returns null for a root path, so the source name can be null.
        return new SchemaValidationResult(schema,
                xmlFile.getFileName() == null ? null : xmlFile.getFileName().toString(),
                handler.findings);
    }

    private static Schema compiledSchema(SepaSchema schema) {
        // Compilation runs while the lock is held, so a slow first compile blocks validation for
        // every other schema too.
        synchronized (SCHEMA_CACHE) {
            Schema compiled = SCHEMA_CACHE.get(schema);
            if (compiled == null) {
                // On failure this throws and nothing is cached, so the next call tries compiling
                // again.
                compiled = compile(schema);
                SCHEMA_CACHE.put(schema, compiled);
            }
            return compiled;
        }
    }

    private static Schema compile(SepaSchema schema) {
        try (InputStream xsd = XsdValidator.class.getResourceAsStream(schema.getResourcePath())) {
            if (xsd == null) {
                throw new IllegalStateException(
                        "Bundled schema resource not found: " + schema.getResourcePath());
            }
            SchemaFactory factory = SchemaFactory.newInstance(
                    XMLConstants.W3C_XML_SCHEMA_NS_URI);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // No external schema access at all: no external DTD or schema resolution.
            factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            factory.setResourceResolver(null);
            return factory.newSchema(
                    new StreamSource(xsd));
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the bundled "
                    + schema.getLabel() + " schema", e);
        }
    }

    private static void secureValidator(Validator validator) {
        try {
            // The compiled schema's restrictions do not carry over to the Validator, so each new
            // validator has to be locked down again.
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            validator.setResourceResolver(null);
        } catch (SAXException e) {
            throw new IllegalStateException("XML validator does not support secure configuration", e);
        }
    }

    /** Collects every reported finding; fatal errors are recorded and rethrown. */
    private static final class CollectingErrorHandler implements ErrorHandler {

        private final List<SchemaFinding> findings = new ArrayList<SchemaFinding>();

        @Override
        public void warning(SAXParseException e) {
            add(Severity.WARNING, e);
        }

        @Override
        public void error(SAXParseException e) {
            add(Severity.ERROR, e);
        }

        @Override
        public void fatalError(SAXParseException e) throws SAXException {
            // Recorded and rethrown: the parser cannot continue past a fatal
            // error, and the enclosing validate() call records the exception
            // only when no finding from it was emitted.
            add(Severity.ERROR, e);
            // Rethrowing ends validation at the first fatal error. It is already recorded, so the
            // catch in validate() must not add it a second time.
            throw e;
        }

        private void add(Severity severity, SAXParseException e) {
            // Locations of 0 or below mean unknown and are stored as null.
            findings.add(new SchemaFinding(severity,
                    e.getMessage() == null ? "Schema validation error" : e.getMessage(),
                    e.getLineNumber() > 0 ? e.getLineNumber() : null,
                    e.getColumnNumber() > 0 ? e.getColumnNumber() : null));
        }

        private void recordIfUnreported(SAXException e) {
            if (e instanceof SAXParseException) {
                SAXParseException pe = (SAXParseException) e;
                // Duplicates are found by comparing message text. A fatal error rethrown by the
                // handler carries the same message, so it is recorded only once.
                if (!alreadyReported(pe)) {
                    add(Severity.ERROR, pe);
                }
            } else if (findings.isEmpty()) {
                // A failure without location details still yields one readable finding.
                findings.add(new SchemaFinding(Severity.ERROR,
                        e.getMessage() == null ? "The file could not be parsed as XML" : e.getMessage(),
                        null, null));
            }
        }

        private boolean alreadyReported(SAXParseException e) {
            for (SchemaFinding f : findings) {
                // Compares stored messages to the raw exception message. When the exception
                // message is null the stored placeholder text never matches, so that finding is
                // recorded again.
                if (f.getMessage().equals(e.getMessage())) {
                    return true;
                }
            }
            return false;
        }
    }
}
