package com.brirelio.pro.schema;

import com.brirelio.model.PainVersion;
import com.brirelio.model.dd.DirectDebitVersion;

/**
 * The ISO 20022 SEPA XSD schemas bundled with Pro for local validation of
 * generated output documents.
 *
 * <p>Each entry carries a display label, the root namespace used for routing
 * ({@link #forNamespace}), and the bundled resource path.
 */
public enum SepaSchema {

    /**
     * The namespace must match the document's root namespace exactly, because forNamespace
     * compares strings after trimming only the input.
     */
    PAIN_001_001_02("pain.001.001.02", "urn:iso:std:iso:20022:tech:xsd:pain.001.001.02",
            "/pro/schemas/pain.001.001.02.xsd"),

    PAIN_001_001_03("pain.001.001.03", "urn:iso:std:iso:20022:tech:xsd:pain.001.001.03",
            "/pro/schemas/pain.001.001.03.xsd"),

    PAIN_001_001_09("pain.001.001.09", "urn:iso:std:iso:20022:tech:xsd:pain.001.001.09",
            "/pro/schemas/pain.001.001.09.xsd"),

    PAIN_008_001_08("pain.008.001.08", "urn:iso:std:iso:20022:tech:xsd:pain.008.001.08",
            "/pro/schemas/pain.008.001.08.xsd"),

    PAIN_008_001_02("pain.008.001.02", "urn:iso:std:iso:20022:tech:xsd:pain.008.001.02",
            "/pro/schemas/pain.008.001.02.xsd"),
    ;

    private final String label;
    private final String namespaceUri;
    private final String resourcePath;

    SepaSchema(String label, String namespaceUri, String resourcePath) {
        this.label = label;
        this.namespaceUri = namespaceUri;
        this.resourcePath = resourcePath;
    }

    public String getLabel() {
        return label;
    }

    public String getNamespaceUri() {
        return namespaceUri;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    /** The schema expecting the given root namespace, or null when unknown. */
    public static SepaSchema forNamespace(String namespaceUri) {
        if (namespaceUri == null) {
            return null;
        }
        for (SepaSchema schema : values()) {
            // Only the argument is trimmed; the comparison is otherwise exact and case-sensitive.
            if (schema.namespaceUri.equals(namespaceUri.trim())) {
                return schema;
            }
        }
        return null;
    }

    /**
     * The bundled schema a credit-transfer generation targets, or null when the
     * target version has no bundled schema.
     */
    public static SepaSchema forPainVersion(PainVersion version) {
        if (version == null) {
            return null;
        }
        // Any version added to the enum later maps to null until it has a case here.
        switch (version) {
            case PAIN_001_001_02:  return PAIN_001_001_02;
            case PAIN_001_001_03:  return PAIN_001_001_03;
            case PAIN_001_001_09:  return PAIN_001_001_09;
            default:               return null;
        }
    }

    /** The bundled schema a direct-debit generation targets, or null. */
    public static SepaSchema forDirectDebitVersion(DirectDebitVersion version) {
        if (version == null) {
            return null;
        }
        // Versions without a bundled schema give null, so callers must handle the missing-schema
        // case.
        switch (version) {
            case PAIN_008_001_02: return PAIN_008_001_02;
            case PAIN_008_001_08: return PAIN_008_001_08;
            default:              return null;
        }
    }
}
