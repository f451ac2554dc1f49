package com.brirelio.pro.mapping;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Detects an input file whose headers identify a SEPA Direct Debit while a
 * Credit-Transfer run was requested, so the run can be refused instead of
 * exporting debits as credit transfers.
 *
 * The check is header-only: no cell value is read.
 */
public final class PaymentTypeHeaderGuard {

    /**
     * Headers that only exist on direct-debit files (mandate identification and
     * signature traceability). BIC, by contrast, is shared by both payment kinds
     * (required for credit transfers, optional for direct debits).
     */
    private static final String[] DIRECT_DEBIT_ONLY_HEADERS = {
            "mandate_id",
            "mandate_signature_date",
            "sequence_type"
    };

    /** Credit-transfer run, direct-debit file — GUI wording. */
    public static final String CREDIT_TRANSFER_MODE_MESSAGE =
            "This input appears to contain Direct Debit transactions. Select \u201cDirect debit\u201d as the payment type.";

    /** Credit-transfer run, direct-debit file — CLI wording. */
    public static final String CREDIT_TRANSFER_MODE_MESSAGE_CLI =
            "This input appears to contain Direct Debit transactions. Use --type=dd to generate a Direct Debit file.";

    private PaymentTypeHeaderGuard() {
        /* utility */
    }

    /**
     * True if the headers identify a direct-debit input: every field restricted to
     * direct debits is present (mandate reference, mandate date, sequence type).
     *
     * @param headers The headers of the input file's first record.
     */
    public static boolean looksLikeDirectDebit(List<String> headers) {
        if (headers == null) {
            return false;
        }
        Set<String> normalized = new HashSet<String>();
        for (String header : headers) {
            // Headers are normalised (trimmed, lower-cased), so "Mandate_ID " still counts.
            normalized.add(SourceHeaders.normalize(header));
        }
        // All three markers must be present; a file with only mandate_id is not treated as a
        // direct debit.
        for (String required : DIRECT_DEBIT_ONLY_HEADERS) {
            if (!normalized.contains(required)) {
                return false;
            }
        }
        return true;
    }

    /** Convenience overload reading the headers from the file itself. */
    public static boolean looksLikeDirectDebit(Path csvFile) throws IOException {
        return looksLikeDirectDebit(SourceHeaders.read(csvFile));
    }

    /** Convenience overload reading the headers from an already opened reader. */
    public static boolean looksLikeDirectDebit(Reader reader) throws IOException {
        return looksLikeDirectDebit(SourceHeaders.read(reader));
    }
}
