/*
 * Common write contract for Document output, with a factory that picks the writer class from the
 * requested PainVersion.
 */
package com.brirelio.service;

import com.brirelio.model.Document;
import com.brirelio.model.PainVersion;

public interface PainWriter {

    void write(Document document, String outputFile) throws Exception;

    static PainWriter forVersion(PainVersion version) {
        if (version == PainVersion.PAIN_001_001_09) {
            return new Pain09Writer();
        }
        if (version == PainVersion.PAIN_001_001_03) {
            return new Pain03Writer();
        }
        // Any other version, null included, falls through to Pain02Writer.
        return new Pain02Writer();
    }
}
