/*
 * Declares what a generator offers for producing output through an ImportMapping: reading the
 * header names of a source file, generating for a given PainVersion, and generating direct debits
 * for a given scheme and DirectDebitVersion.
 */
package com.brirelio.pro.ui;

import com.brirelio.model.PainVersion;
import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.model.dd.DirectDebitVersion;
import com.brirelio.pro.mapping.ImportMapping;

import java.time.LocalDate;
import java.util.List;

public interface MappedGenerationRunner {

    List<String> readSourceHeaders(String inputFile) throws Exception;

    void generateWithMapping(String inputFile, String outputFile, LocalDate date,
                             PainVersion version, ImportMapping mapping);

    void generateDirectDebitWithMapping(String inputFile, String outputFile, LocalDate collectionDate,
                                        DirectDebitScheme scheme, DirectDebitVersion version,
                                        ImportMapping mapping);

    /**
     * Overload for callers with no direct-debit version; implementers only provide the
     * version-taking method, which this delegates to with DirectDebitVersion.DEFAULT.
     */
    default void generateDirectDebitWithMapping(String inputFile, String outputFile,
                                                LocalDate collectionDate, DirectDebitScheme scheme,
                                                ImportMapping mapping) {
        generateDirectDebitWithMapping(inputFile, outputFile, collectionDate, scheme,
                DirectDebitVersion.DEFAULT, mapping);
    }
}
