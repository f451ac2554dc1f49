package com.brirelio.pro.migration.convert;

import com.brirelio.pro.migration.model.MigrationDirectDebitDocument;

import java.nio.file.Path;

/**
 * Serializer for a planned pain.008 target, kept behind a package-private
 * seam.
 */
interface MigrationDirectDebitTargetWriter {

    /**
     * The plan must hold one payment information id per document group, in group order, or the
     * write cannot complete.
     */
    void write(MigrationDirectDebitDocument document, Pain08TargetMapper.Plan plan, Path target) throws Exception;
}
