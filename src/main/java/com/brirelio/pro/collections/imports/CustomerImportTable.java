/*
 * Reads a CSV source with opencsv into trimmed headers and non-blank data rows, keeping each row's
 * record number for messages. Callers find a column with columnOf and read a trimmed cell with
 * cell, which returns an empty string for any missing value.
 */
package com.brirelio.pro.collections.imports;

import com.opencsv.CSVReader;
import com.brirelio.service.CsvSourceReader;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * In-memory CSV data. The first record is the header row; blank records after
 * it are skipped.
 */
public final class CustomerImportTable {
    private final List<String> headers;
    private final List<Row> rows;

    public static final class Row {
        private final int number;
        private final List<String> cells;

        Row(final int number, final List<String> cells) {
            this.number = number;
            // The cells are copied, so later changes to the caller's list or array do not reach
            // the row.
            this.cells = Collections.unmodifiableList(new ArrayList<>(cells));
        }

        /** 1-based record number, counting the header and blank records. */
        public int getNumber() {
            return number;
        }

        public List<String> getCells() {
            return cells;
        }
    }

    public CustomerImportTable(final List<String> headers, final List<Row> rows) {
        this.headers = Collections.unmodifiableList(new ArrayList<>(headers));
        this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
    }

    public static CustomerImportTable read(final Path csvFile) throws IOException {
        try (Reader reader = CsvSourceReader.open(csvFile)) {
            return read(reader);
        }
    }

    /**
     * The first record, which may itself be blank, becomes the header. number counts every record,
     * including the header and skipped blank ones, so row numbers match record positions in the
     * file; a quoted cell spanning several lines still counts as one record.
     */
    public static CustomerImportTable read(final Reader reader) throws IOException {
        final CSVReader csv = new CSVReader(reader);
        List<String> headers = null;
        final List<Row> rows = new ArrayList<>();
        int number = 0;
        try {
            String[] cells;
            while ((cells = csv.readNext()) != null) {
                number++;
                if (headers == null) {
                    headers = new ArrayList<>();
                    for (final String cell : cells) {
                        // Header cells are trimmed here, so columnOf only needs to trim the wanted
                        // name.
                        headers.add(cell == null ? "" : cell.trim());
                    }
                    continue;
                }
                if (!isBlank(cells)) {
                    rows.add(new Row(number, Arrays.asList(cells)));
                }
            }
        } catch (final IOException e) {
            // An IOException passes through unchanged; any other failure is wrapped with number +
            // 1, the record that was being read.
            throw e;
        } catch (final Exception e) {
            throw new IOException("Row " + (number + 1)
                    + " of the file could not be read: " + e.getMessage(), e);
        }
        if (headers == null) {
            throw new IOException("The file is empty. No header row was found.");
        }
        return new CustomerImportTable(headers, rows);
    }

    public List<String> getHeaders() {
        return headers;
    }

    public List<Row> getRows() {
        return rows;
    }

    /** Case-insensitive index of a header, or -1. */
    public int columnOf(final String header) {
        if (header == null) {
            return -1;
        }
        final String wanted = header.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).toLowerCase(Locale.ROOT).equals(wanted)) {
                return i;
            }
        }
        return -1;
    }

    /** The trimmed cell, or an empty string when the column is absent. */
    static String cell(final Row row, final int column) {
        // A negative index, a column past the end of a short row or a null cell all give an empty
        // string.
        if (column < 0 || column >= row.cells.size() || row.cells.get(column) == null) {
            return "";
        }
        return row.cells.get(column).trim();
    }

    /**
     * A record counts as blank when every cell is null or only whitespace.
     */
    private static boolean isBlank(final String[] cells) {
        for (final String cell : cells) {
            if (cell != null && !cell.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
