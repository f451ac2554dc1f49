package com.brirelio.pro.payments.imports;

import com.brirelio.model.SepaFieldNormalizer;
import com.brirelio.pro.collections.imports.CustomerImportTable;
import com.brirelio.pro.payments.model.Beneficiary;
import com.brirelio.pro.payments.model.PaymentsWorkspace;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Matches a file row to at most one saved beneficiary. A reference identifies a beneficiary
 * uniquely and an IBAN identifies an account, so both present must point at the same beneficiary;
 * two beneficiaries sharing an identifier can never be disambiguated by the spreadsheet and the
 * import is blocked rather than guessing.
 */
final class BeneficiaryMatcher {
    /**
     * Only MATCHED carries a beneficiary; AMBIGUOUS and CONFLICT carry a message and block the
     * row.
     */
    enum Outcome {
        /** A single saved beneficiary matches. */
        MATCHED,
        /** The row identifies nothing: a new beneficiary. */
        NONE,
        /** Two or more saved beneficiaries match the same identifier. */
        AMBIGUOUS,
        /** The reference and the IBAN point to two different beneficiaries. */
        CONFLICT
    }

    static final class Match {
        final Outcome outcome;
        final Beneficiary beneficiary;
        final String message;

        private Match(Outcome outcome, Beneficiary beneficiary, String message) {
            this.outcome = outcome;
            this.beneficiary = beneficiary;
            this.message = message;
        }
    }

    private BeneficiaryMatcher() {
    }

    /**
     * The reference and the IBAN must already be trimmed, and the IBAN canonical (see
     * {@link SepaFieldNormalizer#iban}) so that equality is not about spelling.
     */
    static Match match(PaymentsWorkspace workspace, String reference, String iban) {
        List<Beneficiary> byReference = new ArrayList<>();
        List<Beneficiary> byIban = new ArrayList<>();
        for (Beneficiary beneficiary : workspace.beneficiaries()) {
            if (reference != null && beneficiary.getReference() != null
                    && beneficiary.getReference().equalsIgnoreCase(reference)) {
                byReference.add(beneficiary);
            }
            if (iban != null && iban.equals(SepaFieldNormalizer.iban(beneficiary.getIban()))) {
                byIban.add(beneficiary);
            }
        }
        // A duplicated saved reference blocks even if the IBAN would single one out, since the
        // reference is meant to be unique.
        if (byReference.size() > 1) {
            return new Match(Outcome.AMBIGUOUS, null, "Several saved beneficiaries use reference "
                    + reference + " (" + names(byReference) + "). Give each beneficiary its own reference.");
        }
        if (byReference.size() == 1) {
            Beneficiary match = byReference.get(0);
            // With one reference match, any IBAN match list not containing it conflicts; an IBAN
            // known to no one is accepted as a new account for that beneficiary.
            if (!byIban.isEmpty() && !byIban.contains(match)) {
                return new Match(Outcome.CONFLICT, null, "Reference " + reference + " belongs to "
                        + match.getName() + ", but IBAN " + iban + " belongs to "
                        + names(byIban) + ". Correct the file or the saved beneficiaries so both "
                        + "point to the same beneficiary.");
            }
            return new Match(Outcome.MATCHED, match, null);
        }
        if (byIban.isEmpty()) {
            return new Match(Outcome.NONE, null, null);
        }
        // Several beneficiaries may share an IBAN; only a reference can tell them apart.
        if (byIban.size() > 1) {
            return new Match(Outcome.AMBIGUOUS, null, byIban.size() + " saved beneficiaries use IBAN "
                    + iban + " (" + names(byIban) + "). Add the beneficiary reference to the file "
                    + "to choose one.");
        }
        Beneficiary match = byIban.get(0);
        // A file reference that matched no one conflicts with an IBAN owner having another
        // reference; if the owner has none, it matches and the file may give it one.
        if (reference != null && match.getReference() != null) {
            return new Match(Outcome.CONFLICT, null, "IBAN " + iban + " belongs to " + match.getName()
                    + " (reference " + match.getReference() + "), not to reference " + reference
                    + ". Correct the reference in the file, or add the beneficiary manually if both "
                    + "are genuine.");
        }
        return new Match(Outcome.MATCHED, match, null);
    }

    /** Identifies a new beneficiary so that two rows creating the same one are not imported twice. */
    static String newKey(String reference, String iban) {
        // Prefixes keep a reference from colliding with an IBAN of the same text; the IBAN is used
        // as is, the planner passing a validated one.
        return reference != null ? "ref:" + reference.toLowerCase(Locale.ROOT) : "iban:" + iban;
    }

    /** A mapped column's cell; an absent mapping or an empty cell is no value at all. */
    static String cell(CustomerImportTable table, CustomerImportTable.Row row, String column) {
        int index = column == null ? -1 : table.columnOf(column);
        List<String> cells = row.getCells();
        // Short rows and out-of-range columns read as empty rather than failing.
        if (index < 0 || index >= cells.size() || cells.get(index) == null) {
            return null;
        }
        String value = cells.get(index).trim();
        return value.isEmpty() ? null : value;
    }

    /** Null-safe equality. */
    static boolean same(String first, String second) {
        // Exact and case-sensitive; two nulls are equal.
        return first == null ? second == null : first.equals(second);
    }

    private static String names(List<Beneficiary> beneficiaries) {
        StringBuilder text = new StringBuilder();
        for (Beneficiary beneficiary : beneficiaries) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(beneficiary.getName());
        }
        return text.toString();
    }
}
