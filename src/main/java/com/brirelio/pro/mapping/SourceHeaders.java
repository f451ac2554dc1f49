package com.brirelio.pro.mapping;

import com.opencsv.CSVReader;
import com.brirelio.service.CsvSourceReader;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reads and normalises the headers of an input file for the mapping feature.
 * Normalisation trims and compares case-insensitively, but a header is NEVER renamed.
 *
 * <p>The header row is read with {@link CSVReader} (not a naive split) so that a
 * header carrying quoted fields parses exactly like the data rows. No cell value
 * beyond the header row is read.
 */
public final class SourceHeaders {

    private SourceHeaders() {
        /* utility */
    }

    /**
     * Reads the headers (first record) of a CSV file: trimmed but with original
     * casing. A UTF-8 byte-order mark is stripped.
     *
     * @param csvFile The input file, opened through {@link CsvSourceReader}.
     * @return The headers, in file order.
     * @throws IOException if the file cannot be read or has no header line.
     */
    public static List<String> read(Path csvFile) throws IOException {
        // The stream is closed in finally even if parsing fails.
        Reader reader = CsvSourceReader.open(csvFile);
        try {
            return read(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * Reads the headers (first record) from an already decoded stream. The first header
     * only has its byte-order mark stripped; no further interpretation is applied.
     */
    public static List<String> read(Reader reader) throws IOException {
        return parseRecord(reader);
    }

    /**
     * Parses a CSV record with the same rules {@link CSVReader} applies to data rows:
     * delimiters inside quotes stay literal and doubled quotes are unescaped.
     */
    static List<String> parseRecordString(String rawRecord) throws IOException {
        return parseRecord(new StringReader(rawRecord));
    }

    static List<String> parseRecord(Reader reader) throws IOException {
        // The CSVReader is not closed here; the caller owns the reader and closes it.
        CSVReader csvReader = new CSVReader(reader);
        String[] cells;
        try {
            cells = csvReader.readNext();
        } catch (Exception e) {
            throw new IOException("The header row of the input file could not be read: "
                    + e.getMessage(), e);
        }
        if (cells == null) {
            throw new IOException("The input file is empty. No header row was found.");
        }
        List<String> headers = new ArrayList<String>(cells.length);
        for (int i = 0; i < cells.length; i++) {
            // A null cell becomes an empty header, so the list has one entry per column.
            String cell = cells[i] == null ? "" : cells[i];
            if (i == 0) {
                // Only the first cell can carry a byte-order mark, since it starts the stream.
                cell = stripBom(cell);
            }
            headers.add(cell.trim());
        }
        return headers;
    }

    static String stripBom(String cell) {
        return (cell.startsWith("\uFEFF")) ? cell.substring(1) : cell;
    }

    /**
     * Returns the headers that appear more than once, compared case-insensitively and
     * trimmed (the same normalisation used for lookups, via {@link #normalize(String)}).
     * Each repeated occurrence is reported as written (trimmed).
     *
     * <p>Blank headers are not considered.
     *
     * @param headers The headers exactly as the reader returned them.
     * @return The duplicated labels, in order of first duplicate occurrence; empty when
     *     every header is unique.
     */
    public static List<String> duplicateHeaders(List<String> headers) {
        Set<String> seen = new HashSet<String>();
        Set<String> duplicates = new LinkedHashSet<String>();
        for (String header : headers) {
            String normalized = normalize(header);
            // Blank headers are ignored, so several empty columns are not reported as duplicates.
            if (normalized.isEmpty()) {
                continue;
            }
            if (!seen.add(normalized)) {
                // Reports the later occurrence as written; "IBAN, iban, Iban" gives just "iban"
                // once, because the set keeps only the first duplicate per spelling.
                duplicates.add(header.trim());
            }
        }
        return new ArrayList<String>(duplicates);
    }

    /** Normalises a header for comparison: trimmed, case-insensitive. Never used to alter data. */
    static String normalize(String header) {
        // A null header normalises to "" rather than failing, and so counts as blank.
        return (header == null) ? "" : header.trim().toLowerCase(Locale.ROOT);
    }
}
