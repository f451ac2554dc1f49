package com.brirelio.pro.readiness;

import com.brirelio.pro.external.ExternalXmlValidation;
import com.brirelio.pro.external.ExternalXmlValidationService;
import com.brirelio.pro.schema.SchemaValidationResult;
import com.brirelio.pro.schema.SepaSchema;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Orchestrates Address Readiness analysis: XSD-first, then role-aware address
 * harvesting and per-occurrence classification, assembled into an
 * {@link AddressReadinessAnalysis}. It composes the
 * {@link ExternalXmlValidationService}, the {@link PainAddressExtractor} and
 * the {@link AddressReadinessClassifier}.
 *
 * <p>It is <strong>fail-fast, not fail-partial</strong>: a file that is
 * unreadable, malformed, or carries an unsupported namespace surfaces as an
 * {@link AddressExtractionException} with its {@code Reason}, and no partial
 * findings are produced.</p>
 *
 * <p><strong>Migration significance:</strong> {@code pain.001.001.02} gets
 * {@link MigrationSignificance#REVIEW_RECOMMENDED}; other schemas get
 * {@link MigrationSignificance#NONE}.</p>
 *
 * <p>The public constructor wires the collaborators; the package-private
 * constructor injects them for testing.</p>
 */
public final class AddressReadinessService {

    private final ExternalXmlValidationService xmlValidationService;
    private final PainAddressExtractor extractor;
    private final AddressReadinessClassifier classifier;

    /** Production constructor: wires the real collaborators internally. */
    public AddressReadinessService() {
        this(new ExternalXmlValidationService(), new PainAddressExtractor(),
                new AddressReadinessClassifier());
    }

    AddressReadinessService(final ExternalXmlValidationService xmlValidationService,
                            final PainAddressExtractor extractor,
                            final AddressReadinessClassifier classifier) {
        this.xmlValidationService = xmlValidationService;
        this.extractor = extractor;
        this.classifier = classifier;
    }

    /**
     * Analyses {@code xmlFile} for address readiness, gating on XSD validation
     * first and throwing (not returning partial findings) when the file cannot
     * be read, parsed, or recognised.
     *
     * @throws AddressExtractionException when the file cannot be read, is not
     *         well-formed, or carries an unsupported namespace
     */
    public AddressReadinessAnalysis analyze(final Path xmlFile) throws AddressExtractionException {
        if (xmlFile == null) {
            throw new IllegalArgumentException("xmlFile is required");
        }

        // The core service resolves the XSD target and runs validation.
        final ExternalXmlValidation xsd = xmlValidationService.validate(xmlFile);
        // Must come before extraction; for unreadable, malformed or unsupported files it throws,
        // so the extractor only sees files the validator could resolve.
        failFastOn(xsd);
        final SchemaValidationResult schemaValidation = xsd.getSchemaValidation();
        final SepaSchema schema = schemaValidation.getSchema();

        // Findings follow the extractor's order, one finding per occurrence.
        final List<AddressOccurrence> occurrences = extractor.extract(xmlFile);
        final List<AddressReadinessFinding> findings = new ArrayList<>(occurrences.size());
        for (final AddressOccurrence occurrence : occurrences) {
            findings.add(new AddressReadinessFinding(occurrence, classifier.classify(occurrence)));
        }

        // The file name reported is the one from the validation result, not derived from the path.
        return new AddressReadinessAnalysis(xsd.getFileName(), schema, findings,
                schemaValidation, migrationSignificance(schema));
    }

    /** Throws for the file-level faults that prevent extraction. */
    private static void failFastOn(final ExternalXmlValidation xsd)
            throws AddressExtractionException {
        // Any other status, including an XSD-invalid file, falls to default and analysis
        // continues; validity is reported through the result instead.
        switch (xsd.getStatus()) {
            case UNREADABLE:
                throw new AddressExtractionException(AddressExtractionException.Reason.UNREADABLE,
                        "The file could not be read.", null, null);
            case MALFORMED:
                throw new AddressExtractionException(AddressExtractionException.Reason.MALFORMED,
                        "The file is not well-formed XML.", null, null);
            case UNSUPPORTED_NAMESPACE:
                throw new AddressExtractionException(
                        AddressExtractionException.Reason.UNSUPPORTED_NAMESPACE,
                        "The XML namespace does not match a supported SEPA message version.",
                        xsd.getDetectedNamespace(), null);
            default:
                return;
        }
    }

    /** {@code pain.001.001.02} migration-review note; {@code NONE} for other schemas. */
    private static MigrationSignificance migrationSignificance(final SepaSchema schema) {
        // A direct identity test: only this exact schema gets a review; a null schema gets NONE.
        return schema == SepaSchema.PAIN_001_001_02
                ? MigrationSignificance.REVIEW_RECOMMENDED
                : MigrationSignificance.NONE;
    }
}
