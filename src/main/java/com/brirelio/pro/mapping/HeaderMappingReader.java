package com.brirelio.pro.mapping;

import com.brirelio.service.CsvSourceReader;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Translates the <b>header</b> row of a mapped CSV to the canonical field headers.
 *
 * <p>Only the header row is touched; every data row streams through untouched.</p>
 */
public final class HeaderMappingReader {

    /**
     * Prefix of the placeholder substituted for a header column the mapping does not place on any
     * field, followed by the 1-based column position.
     */
    public static final String UNMAPPED_PREFIX = "_unmapped_";

    private HeaderMappingReader() {
        // Static utility
    }

    /**
     * Opens a reader over the file (via {@link CsvSourceReader}) with column names rewritten from
     * the mapping. Caller closes the returned reader.
     *
     * @throws IOException if the file cannot be read
     * @throws IllegalArgumentException if the mapping is invalid or the header doesn't match it
     */
    public static Reader open(Path csvFile, ImportMapping mapping) throws IOException {
        // On failure the base reader is closed here; on success the returned reader owns it and
        // closes it.
        Reader base = CsvSourceReader.open(csvFile);
        try {
            return wrap(base, mapping);
        } catch (IOException | RuntimeException e) {
            closeQuietly(base);
            throw e;
        }
    }

    /**
     * Wraps {@code base} (positioned at the start of a header-bearing CSV, with or without a BOM)
     * so its first record uses canonical header names.
     */
    public static Reader wrap(Reader base, ImportMapping mapping) throws IOException {
        // Definition problems are reported before any input is consumed.
        List<String> definitionProblems = MappingCompatibility.definitionProblems(mapping);
        if (!definitionProblems.isEmpty()) {
            throw new IllegalArgumentException("The column mapping \"" + mapping.getName()
                    + "\" is not valid:\n" + join(definitionProblems, "\n"));
        }

        // A pushback of one character is enough: only the BOM probe or the character after a lone
        // CR is ever unread.
        PushbackReader reader = new PushbackReader(base, 1);
        stripBom(reader);
        HeaderRecord header = readHeaderRecord(reader);
        // The raw header line is split into fields by SourceHeaders, so quoted headers are handled
        // there.
        List<String> headers = SourceHeaders.parseRecordString(header.rawRecord);

        MappingCompatibility.Result check = MappingCompatibility.check(mapping, headers);
        if (!check.isUsable()) {
            throw new IllegalArgumentException(check.describeProblems(mapping.getName()));
        }

        // The translated names are written unquoted and joined by plain commas.
        String translated = translate(headers, mapping);
        // Re-append the original terminator verbatim so an unterminated final header stays unterminated
        // and no blank record is introduced.
        return new ConcatReader(translated + header.terminator, reader);
    }

    /** Canonical header where mapped, else a placeholder (see {@link #UNMAPPED_PREFIX}). */
    private static String translate(List<String> headers, ImportMapping mapping) {
        // Keys are normalized the same way as the lookup below. Known ids and unique sources are
        // guaranteed by definitionProblems having passed.
        Map<String, String> canonicalBySource = new HashMap<>();
        for (Map.Entry<String, String> entry : mapping.getColumns().entrySet()) {
            TargetField target = MappingTargets.byId(mapping.getKind(), entry.getKey());
            canonicalBySource.put(SourceHeaders.normalize(entry.getValue()), target.getCanonicalHeader());
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < headers.size(); i++) {
            if (i > 0) {
                line.append(',');
            }
            String canonical = canonicalBySource.get(SourceHeaders.normalize(headers.get(i)));
            // Example: headers IBAN,Notes with only IBAN mapped become "<canonical IBAN
            // header>,_unmapped_2".
            line.append(canonical != null ? canonical : UNMAPPED_PREFIX + (i + 1));
        }
        return line.toString();
    }

    private static void stripBom(PushbackReader reader) throws IOException {
        int first = reader.read();
        // At end of stream (-1) nothing is unread, so an empty file falls through to the
        // empty-input error.
        if (first != -1 && first != '\uFEFF') {
            reader.unread(first);
        }
    }

    /** Reads the raw header record (quote-aware) plus its terminator; the rest of the stream is untouched. */
    private static HeaderRecord readHeaderRecord(PushbackReader reader) throws IOException {
        StringBuilder record = new StringBuilder();
        boolean inQuotes = false;
        int c;
        while ((c = reader.read()) != -1) {
            // A doubled quote toggles twice and stays inside the field, so line breaks inside
            // quoted headers remain part of the record.
            if (c == '"') {
                inQuotes = !inQuotes;
                record.append((char) c);
                continue;
            }
            if (!inQuotes && (c == '\n' || c == '\r')) {
                String terminator = String.valueOf((char) c);
                // CR LF is kept as one two-character terminator; a lone CR is kept on its own and
                // the next character is pushed back.
                if (c == '\r') {
                    int next = reader.read();
                    if (next == '\n') {
                        terminator = "\r\n";
                    } else if (next != -1) {
                        reader.unread(next);
                    }
                }
                return new HeaderRecord(record.toString(), terminator);
            }
            record.append((char) c);
        }
        // Only a stream with no characters at all is rejected; a lone terminator yields an empty
        // header record.
        if (record.length() == 0) {
            throw new IOException("The input file is empty. No header row was found.");
        }
        // Header-only file with no line ending: the terminator stays empty.
        return new HeaderRecord(record.toString(), "");
    }

    private static void closeQuietly(Reader reader) {
        try {
            reader.close();
        } catch (IOException ignored) {
            // best-effort cleanup on an error path
        }
    }

    private static String join(List<String> values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /** The raw header text and its terminator. */
    private static final class HeaderRecord {
        final String rawRecord;
        final String terminator;

        HeaderRecord(String rawRecord, String terminator) {
            this.rawRecord = rawRecord;
            this.terminator = terminator;
        }
    }

    /** Streams a pre-baked string, then delegates to the (pushback-wrapped) remainder of the file. */
    private static final class ConcatReader extends Reader {
        private final String prefix;
        private final Reader rest;
        private int position;

        ConcatReader(String prefix, Reader rest) {
            this.prefix = prefix;
            this.rest = rest;
        }

        @Override
        public int read(char[] buffer, int offset, int length) throws IOException {
            // The Reader contract requires 0, not -1, for a zero-length request.
            if (length == 0) {
                return 0;
            }
            // One call never mixes the prefix and the rest; a short read is allowed, and the next
            // call moves on to the file.
            if (position < prefix.length()) {
                int count = Math.min(length, prefix.length() - position);
                prefix.getChars(position, position + count, buffer, offset);
                position += count;
                return count;
            }
            return rest.read(buffer, offset, length);
        }

        @Override
        public void close() throws IOException {
            rest.close();
        }
    }
}
