/*
 * Direct-debit write contract, with a factory that chooses the target format by version.
 */
package com.brirelio.service.dd;

import com.brirelio.model.dd.DirectDebitVersion;
import com.brirelio.model.pain008.Document008;

/** Write dispatcher for the supported direct-debit versions. */
public interface DirectDebitWriter {

    void write(Document008 document, String outputFile) throws Exception;

    /**
     * Only PAIN_008_001_02 selects Pain00802Writer; any other value, null included, gets
     * Pain008Writer, which marshals Document008 unchanged.
     */
    static DirectDebitWriter forVersion(DirectDebitVersion version) {
        if (version == DirectDebitVersion.PAIN_008_001_02) {
            return new Pain00802Writer();
        }
        return new Pain008Writer();
    }
}
