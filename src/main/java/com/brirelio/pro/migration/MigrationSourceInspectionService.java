package com.brirelio.pro.migration;

import com.brirelio.pro.schema.RootNamespaceDetector;
import com.brirelio.pro.schema.SchemaValidationResult;
import com.brirelio.pro.schema.SepaSchema;
import com.brirelio.pro.schema.XsdValidator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.stream.XMLStreamException;

/**
 * Inspects a selected XML file as a candidate migration source, before any conversion.
 *
 * <p>It detects the document root's default namespace, maps it to a supported {@link SepaSchema},
 * rejects anything else with a non-technical reason, and — for a supported version — validates the
 * file against its own official XSD. The result is a {@link MigrationSourceInspection} that carries
 * a {@link MigrationPath} only when a migration can actually proceed.
 */
public final class MigrationSourceInspectionService {

    /** The ISO 20022 namespace family that identifies a SEPA PAIN message. */
    private static final String PAIN_NAMESPACE_PREFIX = "urn:iso:std:iso:20022:tech:xsd:pain.";

    private final RootNamespaceDetector namespaceDetector;
    private final XsdValidator validator;

    public MigrationSourceInspectionService() {
        this(new RootNamespaceDetector(), new XsdValidator());
    }

    /** Constructor with injectable collaborators. */
    MigrationSourceInspectionService(RootNamespaceDetector namespaceDetector, XsdValidator validator) {
        this.namespaceDetector = namespaceDetector;
        this.validator = validator;
    }

    /**
     * Inspects {@code xmlFile} as a migration source. Never throws for an invalid, malformed,
     * missing or unreadable file — those outcomes are returned as distinct statuses. A {@code null}
     * path is the only argument that throws.
     */
    public MigrationSourceInspection inspect(Path xmlFile) {
        if (xmlFile == null) {
            throw new IllegalArgumentException("xmlFile is required");
        }
        // Computed before the existence check so that even a missing file gets a readable name in
        // its message.
        String fileName = displayName(xmlFile);

        // Directories and unreadable paths are turned away here, before the parser can raise a
        // less specific error.
        if (!Files.isRegularFile(xmlFile) || !Files.isReadable(xmlFile)) {
            return MigrationSourceInspection.unreadable(fileName);
        }

        final String namespace;
        try {
            namespace = namespaceDetector.detect(xmlFile);
        } catch (XMLStreamException e) {
            return MigrationSourceInspection.malformed(fileName, RootNamespaceDetector.locationDetail(e));
        } catch (IOException e) {
            return MigrationSourceInspection.unreadable(fileName);
        }

        // A namespace with no supported schema is then split between an unknown pain version and
        // not pain at all.
        SepaSchema schema = SepaSchema.forNamespace(namespace);
        if (schema == null) {
            if (isPainNamespace(namespace)) {
                return MigrationSourceInspection.unsupportedPainVersion(fileName, namespace);
            }
            return MigrationSourceInspection.notSepaPain(fileName, namespace);
        }

        final SchemaValidationResult validation;
        try {
            validation = validator.validate(xmlFile, schema);
        } catch (IOException e) {
            return MigrationSourceInspection.unreadable(fileName);
        }
        // Invalid files stop here, so a migration path is only offered for a source that passed
        // its own XSD.
        if (!validation.isValid()) {
            return MigrationSourceInspection.sourceInvalid(fileName, namespace, schema, validation);
        }

        // A valid supported schema with no path is treated as already current.
        MigrationPath path = MigrationPath.forSource(schema);
        if (path != null) {
            return MigrationSourceInspection.migrationAvailable(fileName, namespace, schema, path, validation);
        }
        return MigrationSourceInspection.alreadyCurrent(fileName, namespace, schema, validation);
    }

    /** True when {@code namespace} belongs to the SEPA PAIN ISO 20022 family. */
    private static boolean isPainNamespace(String namespace) {
        // Trimmed so stray surrounding whitespace still matches the prefix.
        return namespace != null && namespace.trim().startsWith(PAIN_NAMESPACE_PREFIX);
    }

    private static String displayName(Path xmlFile) {
        // getFileName is null for a root path, so the whole path is shown instead.
        return xmlFile.getFileName() == null ? xmlFile.toString() : xmlFile.getFileName().toString();
    }
}
