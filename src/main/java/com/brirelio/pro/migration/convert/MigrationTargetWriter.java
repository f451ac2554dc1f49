package com.brirelio.pro.migration.convert;

import com.brirelio.pro.migration.model.MigrationDocument;

import java.nio.file.Path;

/**
 * Strategy for serialising a mapped message to the output file.
 */
interface MigrationTargetWriter {

    /**
     * @param source the parsed, neutral source document
     * @param plan   the target mapper's resolved plan (recomputed group
     *               header, resolved PmtInf ids, effective BtchBookg)
     * @param output the file to write
     *
     * @throws Exception on I/O or XML serialisation failure
     */
    void write(MigrationDocument source, Pain09TargetMapper.Plan plan, Path output)
            throws Exception;
}
