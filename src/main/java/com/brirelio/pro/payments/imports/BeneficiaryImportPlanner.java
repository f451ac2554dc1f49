/*
 * Turns each table row into a planned row, in table order. For each row the planner reads trimmed
 * cells through Context and matches them against saved beneficiaries with BeneficiaryMatcher. It
 * fills blank fields from the match, lets PaymentRules build and validate a candidate, then
 * classifies the row as NEW, UPDATE, UNCHANGED or a blocked kind. One Context per plan call
 * records, for each new-beneficiary key, matched id and lowercased reference, the first row that
 * claimed it. A later row that repeats one of them is blocked, so row order decides which of two
 * duplicates goes through.
 */
package com.brirelio.pro.payments.imports;

import com.brirelio.model.PostalAddress;
import com.brirelio.model.SepaFieldNormalizer;
import com.brirelio.pro.collections.imports.CustomerImportTable;
import com.brirelio.pro.collections.imports.FieldChange;
import com.brirelio.pro.payments.BeneficiaryInput;
import com.brirelio.pro.payments.PaymentIssue;
import com.brirelio.pro.payments.PaymentRules;
import com.brirelio.pro.payments.model.Beneficiary;
import com.brirelio.pro.payments.model.PaymentsWorkspace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Plans a beneficiary file against the workspace. A file row identifies a beneficiary by its
 * reference, by its IBAN, or, with both, by the reference when the IBAN agrees with it.
 *
 * <p>Every field the file does not map or leaves empty falls back to the saved value of the
 * matched beneficiary, so the comparison shown to the accountant involves complete details on
 * both sides. Candidates are built and validated by {@link PaymentRules}.
 */
public final class BeneficiaryImportPlanner {
    private final PaymentRules rules;

    public BeneficiaryImportPlanner(PaymentRules rules) {
        this.rules = rules;
    }

    public BeneficiaryImportPlan plan(PaymentsWorkspace workspace, CustomerImportTable table,
                                      BeneficiaryImportMapping mapping) {
        // A fresh Context on every call keeps duplicate tracking from carrying over between plans.
        Context context = new Context(workspace, table, mapping);
        List<BeneficiaryImportRow> rows = new ArrayList<>();
        for (CustomerImportTable.Row source : table.getRows()) {
            rows.add(planRow(context, source));
        }
        return new BeneficiaryImportPlan(rows);
    }

    private BeneficiaryImportRow planRow(Context context, CustomerImportTable.Row source) {
        BeneficiaryImportRow row = new BeneficiaryImportRow(source.getNumber());
        String name = context.cell(source, BeneficiaryImportField.NAME);
        String reference = context.cell(source, BeneficiaryImportField.REFERENCE);
        String iban = context.cell(source, BeneficiaryImportField.IBAN);
        String bic = context.cell(source, BeneficiaryImportField.BIC);
        String defaultAmount = context.cell(source, BeneficiaryImportField.DEFAULT_AMOUNT);
        String defaultRemittance = context.cell(source, BeneficiaryImportField.DEFAULT_REMITTANCE);
        PostalAddress address = context.address(source);
        // The raw file values are stored on the row for display even when the row ends up blocked.
        row.name = name;
        row.reference = reference;
        row.iban = iban;

        // The IBAN is made canonical first because the matcher compares canonical forms; the
        // reference arrives already trimmed from cell.
        BeneficiaryMatcher.Match match = BeneficiaryMatcher.match(
                context.workspace, reference, SepaFieldNormalizer.iban(iban));
        // Ambiguous and conflicting rows stop here with no candidate and no matched id, and the
        // matcher's message becomes their only issue.
        if (match.outcome == BeneficiaryMatcher.Outcome.AMBIGUOUS
                || match.outcome == BeneficiaryMatcher.Outcome.CONFLICT) {
            return block(row, match.outcome == BeneficiaryMatcher.Outcome.AMBIGUOUS
                    ? ImportKind.AMBIGUOUS : ImportKind.CONFLICT, match.message);
        }
        Beneficiary saved = match.beneficiary;

        BeneficiaryInput input = new BeneficiaryInput();
        // A value from the file wins when it is present. Otherwise the saved value is used, or
        // null for a new beneficiary, so an empty cell never clears a saved field.
        input.name = keep(name, saved == null ? null : saved.getName());
        input.iban = keep(iban, saved == null ? null : saved.getIban());
        input.bic = keep(bic, saved == null ? null : saved.getBic());
        input.reference = keep(reference, saved == null ? null : saved.getReference());
        // For example, saved "SUP-01" and file "sup-01" keep "SUP-01", so no Reference change is
        // reported.
        if (saved != null && reference != null && reference.equalsIgnoreCase(saved.getReference())) {
            // Same reference, different case: keep the saved spelling, not a decorative change.
            input.reference = saved.getReference();
        }
        // The address is taken whole: if any address cell is filled, the address built from the
        // file's cells alone replaces the saved one instead of being merged with it.
        input.address = address != null ? address : (saved == null ? null : saved.getAddress());
        input.defaultAmount = keep(defaultAmount, saved == null ? null : saved.getDefaultAmount());
        input.defaultRemittance = keep(defaultRemittance,
                saved == null ? null : saved.getDefaultRemittance());

        List<PaymentIssue> issues = new ArrayList<>();
        // The matched id is passed for a row that matches a saved beneficiary and null for a new
        // one; any issue reported makes the row INVALID with no candidate.
        Beneficiary candidate = rules.candidate(input, context.workspace,
                saved == null ? null : saved.getId(), issues);
        if (!issues.isEmpty()) {
            row.setKind(ImportKind.INVALID);
            row.issues.addAll(issues);
            return row;
        }
        row.candidate = candidate;

        if (saved == null) {
            // The key is the lowercased reference when there is one and the candidate's IBAN
            // otherwise. For example, rows with references "A1" and "a1" both give "ref:a1", and
            // the second row becomes DUPLICATE naming the first.
            String key = BeneficiaryMatcher.newKey(candidate.getReference(), candidate.getIban());
            Integer earlier = context.newKeys.get(key);
            if (earlier != null) {
                return block(row, ImportKind.DUPLICATE, "Same new beneficiary as row " + earlier + ".");
            }
            // This also blocks a new row whose reference was already claimed by an earlier row,
            // including a matched row that set a reference for the first time.
            if (claimReference(context, row, candidate.getReference())) {
                return row;
            }
            // The key is recorded only after both checks pass, so a blocked row claims nothing.
            context.newKeys.put(key, row.getRowNumber());
            row.setKind(ImportKind.NEW);
            return row;
        }

        // The first row that matches a saved beneficiary keeps it, and each later row matching the
        // same one is blocked.
        Integer earlier = context.matched.get(saved.getId());
        if (earlier != null) {
            return block(row, ImportKind.DUPLICATE, "Row " + earlier + " already refers to saved beneficiary "
                    + saved.getName() + ".");
        }
        // Only a matched beneficiary without a saved reference claims the file's reference,
        // because this row gives it a reference it did not have; beneficiaries that already have
        // one never enter the references map.
        if (saved.getReference() == null && claimReference(context, row, candidate.getReference())) {
            return row;
        }
        context.matched.put(saved.getId(), row.getRowNumber());
        row.matchedId = saved.getId();
        // compare fills the changes and the bank flag; an empty change list means the file agrees
        // with the saved details.
        compare(row, saved, candidate);
        if (row.changes.isEmpty()) {
            row.setKind(ImportKind.UNCHANGED);
            return row;
        }
        row.setKind(ImportKind.UPDATE);
        if (row.bankDetailsChanged) {
            row.notes.add("Bank details change: confirm them before importing.");
            // A null bic means the BIC cell was empty or unmapped, so keep kept the saved BIC
            // while the IBAN changed.
            if (bic == null && saved.getBic() != null && !same(saved.getIban(), candidate.getIban())) {
                // The file names no BIC for a new IBAN, so the saved BIC is kept; flag the risk so
                // the accountant confirms that BIC belongs to the new account's bank.
                row.notes.add("The file has no BIC, so the saved BIC " + saved.getBic()
                        + " is kept. Check that it belongs to the new IBAN's bank.");
            }
        }
        return row;
    }

    /**
     * Blocks the row as a duplicate when an earlier row already claimed the same reference,
     * ignoring case. Returns true when the row is blocked.
     */
    private static boolean claimReference(Context context, BeneficiaryImportRow row, String reference) {
        if (reference == null) {
            return false;
        }
        // Lowercasing with Locale.ROOT keeps the keys independent of the default locale, so "A1"
        // and "a1" claim the same slot.
        String key = reference.toLowerCase(Locale.ROOT);
        Integer earlier = context.references.get(key);
        if (earlier != null) {
            block(row, ImportKind.DUPLICATE, "Reference " + reference + " is also used by row " + earlier + ".");
            return true;
        }
        context.references.put(key, row.getRowNumber());
        return false;
    }

    /**
     * The labels given here are the ones each FieldChange shows. Only IBAN and BIC changes set the
     * bank flag, and addresses are compared as formatted text.
     */
    private static void compare(BeneficiaryImportRow row, Beneficiary saved, Beneficiary candidate) {
        change(row, "Name", saved.getName(), candidate.getName());
        change(row, "Reference", saved.getReference(), candidate.getReference());
        if (change(row, "IBAN", saved.getIban(), candidate.getIban())) {
            row.bankDetailsChanged = true;
        }
        if (change(row, "BIC", saved.getBic(), candidate.getBic())) {
            row.bankDetailsChanged = true;
        }
        change(row, "Address", addressText(saved.getAddress()), addressText(candidate.getAddress()));
        change(row, "Default amount", saved.getDefaultAmount(), candidate.getDefaultAmount());
        change(row, "Default remittance", saved.getDefaultRemittance(), candidate.getDefaultRemittance());
    }

    private static boolean change(BeneficiaryImportRow row, String label, String before, String after) {
        // The comparison is exact and case-sensitive, so a name that differs only in case is
        // reported as a change.
        if (same(before, after)) {
            return false;
        }
        row.changes.add(new FieldChange(label, before, after));
        return true;
    }

    private static BeneficiaryImportRow block(BeneficiaryImportRow row, ImportKind kind, String message) {
        row.setKind(kind);
        // The issue carries only a message and no field.
        row.issues.add(new PaymentIssue(null, message));
        return row;
    }

    private static String keep(String value, String saved) {
        return value != null ? value : saved;
    }

    private static boolean same(String first, String second) {
        return BeneficiaryMatcher.same(first, second);
    }

    /**
     * Builds "street number, postcode town, country" and skips missing parts. For example, street
     * "Main St" with no number, postcode "1000", town "Town" and country "BE" give "Main St, 1000
     * Town, BE".
     */
    static String addressText(PostalAddress address) {
        // A null address and an empty address both give null, so the two compare as the same.
        if (address == null || address.isEmpty()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        append(text, join(address.getStreet(), address.getBuildingNumber()));
        append(text, join(address.getPostcode(), address.getTown()));
        append(text, address.getCountry());
        return text.toString();
    }

    /**
     * Either part may be null; if both are null the result is null, which append then skips.
     */
    private static String join(String first, String second) {
        if (first == null) {
            return second;
        }
        return second == null ? first : first + " " + second;
    }

    private static void append(StringBuilder text, String part) {
        if (part == null || part.isEmpty()) {
            return;
        }
        // The separator goes in only between parts, so the text never starts with a comma.
        if (text.length() > 0) {
            text.append(", ");
        }
        text.append(part);
    }

    /** Workspace, table, mapping and lookup tables shared by the rows of one plan. */
    private static final class Context {
        final PaymentsWorkspace workspace;
        final CustomerImportTable table;
        final BeneficiaryImportMapping mapping;
        /**
         * Maps each key from BeneficiaryMatcher.newKey to the first row that creates that new
         * beneficiary.
         */
        final Map<String, Integer> newKeys = new HashMap<>();
        final Map<String, Integer> matched = new HashMap<>(); // beneficiary id -> first row number
        final Map<String, Integer> references = new HashMap<>(); // lowercase reference -> first row number

        Context(PaymentsWorkspace workspace, CustomerImportTable table, BeneficiaryImportMapping mapping) {
            this.workspace = workspace;
            this.table = table;
            this.mapping = mapping;
        }

        String cell(CustomerImportTable.Row row, BeneficiaryImportField field) {
            // The column is null for an unmapped field. cell returns null for that, for a cell out
            // of range or for a blank cell, and otherwise returns the trimmed text.
            return BeneficiaryMatcher.cell(table, row, mapping.column(field));
        }

        PostalAddress address(CustomerImportTable.Row row) {
            PostalAddress address = new PostalAddress(
                    cell(row, BeneficiaryImportField.STREET),
                    cell(row, BeneficiaryImportField.BUILDING_NUMBER),
                    cell(row, BeneficiaryImportField.POSTCODE),
                    cell(row, BeneficiaryImportField.TOWN),
                    cell(row, BeneficiaryImportField.COUNTRY));
            // An all-blank address becomes null so that a matched row keeps its saved address.
            return address.isEmpty() ? null : address;
        }
    }
}
