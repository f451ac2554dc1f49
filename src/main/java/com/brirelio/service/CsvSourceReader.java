package com.brirelio.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.io.input.BOMInputStream;

/**
 * Opens a CSV input file as UTF-8 text with a leading byte-order mark removed, so opencsv matches
 * the first column name of files written with a BOM (such as the program's own templates).
 */
public final class CsvSourceReader {

    private CsvSourceReader() {
    }

    /**
     * @throws java.io.FileNotFoundException when the file does not exist or cannot be opened
     */
    public static Reader open(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            return new InputStreamReader(BOMInputStream.builder().setInputStream(in).get(),
                    StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            in.close();
            throw e;
        }
    }

    public static Reader open(Path file) throws IOException {
        return open(file.toFile());
    }
}
