package com.brirelio.pro.payments.imports;

import com.brirelio.model.SepaFieldNormalizer;
import com.brirelio.pro.collections.Amounts;
import com.brirelio.pro.collections.imports.CustomerImportTable;
import com.brirelio.pro.collections.imports.FieldChange;
import com.brirelio.pro.payments.BeneficiaryInput;
import com.brirelio.pro.payments.PaymentIssue;
import com.brirelio.pro.payments.PaymentRules;
import com.brirelio.pro.payments.model.Beneficiary;
import com.brirelio.pro.payments.model.PaymentBatch;
import com.brirelio.pro.payments.model.PaymentLine;
import com.brirelio.pro.payments.model.PaymentsWorkspace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plans a payment import into a draft batch: resolves each row to one of the
 * {@link ImportKind outcomes} without touching the workspace.
 *
 * <p>Resolution, per row, using {@link BeneficiaryMatcher}:</p>
 * <ol>
 *   <li>invalid amounts, remittance problems and rows without a reference or IBAN
 *       are refused; a name alone never matches a beneficiary;</li>
 *   <li>a matched beneficiary's saved details are used as is, and a row bringing
 *       <em>different</em> bank details (IBAN or BIC) is refused;</li>
 *   <li>no saved beneficiary: a new one is proposed (IBAN required) and validated
 *       against the workspace rules; rows describing the same new beneficiary with
 *       different details are refused;</li>
 *   <li>two rows with the same beneficiary and remittance are refused as duplicates;</li>
 *   <li>within one beneficiary, remittance identifies the draft's payment line: it
 *       gets the new amount, otherwise the payment is added. Existing lines are
 *       never deleted.</li>
 * </ol>
 */
public final class PaymentImportPlanner {

    private final PaymentRules rules;

    /**
     * Creates a planner applying the given validation rules.
     *
     * @param rules the product validation rules
     */
    public PaymentImportPlanner(PaymentRules rules) {
        this.rules = rules;
    }

    /**
     * Plans the import of the file table into the draft batch.
     *
     * @param workspace the workspace (beneficiary records read, not modified)
     * @param draft     the draft payment batch
     * @param table     the parsed file
     * @param mapping   the confirmed column mapping
     * @return the plan
     */
    public PaymentImportPlan plan(PaymentsWorkspace workspace, PaymentBatch draft,
            CustomerImportTable table, PaymentImportMapping mapping) {
        Context context = new Context(workspace, draft, table, mapping);
        List<PaymentImportRow> rows = new ArrayList<>();
        for (CustomerImportTable.Row source : table.getRows()) {
            rows.add(planRow(context, source));
        }
        return new PaymentImportPlan(draft, rows);
    }

    private PaymentImportRow planRow(Context context, CustomerImportTable.Row source) {
        // The raw cells are stored on the row first, so even an invalid row shows what the file
        // contained.
        PaymentImportRow row = new PaymentImportRow(source.getNumber());
        String reference = context.cell(source, PaymentImportField.BENEFICIARY_REFERENCE);
        String name = context.cell(source, PaymentImportField.BENEFICIARY_NAME);
        String iban = context.cell(source, PaymentImportField.IBAN);
        String bic = context.cell(source, PaymentImportField.BIC);
        String amountText = context.cell(source, PaymentImportField.AMOUNT);
        String remittance = context.cell(source, PaymentImportField.REMITTANCE);
        row.beneficiaryName = name;
        row.reference = reference;
        row.iban = iban;
        row.amount = amountText;
        row.remittance = remittance;
        try {
            // When parsing fails, the amount stays as the raw text, which getAmount() documents.
            row.amount = Amounts.canonical(amountText);
        } catch (IllegalArgumentException e) {
            row.issues.add(new PaymentIssue(null, "Amount: " + e.getMessage()));
        }
        // Remittance problems are reported as row issues.
        for (String problem : rules.remittanceProblems(remittance)) {
            row.issues.add(new PaymentIssue(null, problem));
        }
        if (reference == null && iban == null) {
            row.issues.add(new PaymentIssue(null,
                    "The row has no beneficiary reference or IBAN. Beneficiaries are never matched by name alone."));
        }
        // All basic checks run before the row returns, so one row reports every amount, remittance
        // and identity problem together.
        if (!row.issues.isEmpty()) {
            row.setKind(ImportKind.INVALID);
            return row;
        }
        // The IBAN is normalized before matching so that differences in formatting do not prevent
        // a match; the raw cell is kept for display and for the candidate.
        String normalizedIban = SepaFieldNormalizer.iban(iban);
        BeneficiaryMatcher.Match match = BeneficiaryMatcher.match(context.workspace, reference, normalizedIban);
        Beneficiary saved = match.beneficiary;
        String beneficiaryKey;
        switch (match.outcome) {
            case AMBIGUOUS:
                return block(row, ImportKind.AMBIGUOUS, match.message);
            case CONFLICT:
                return block(row, ImportKind.CONFLICT, match.message);
            case MATCHED:
                row.beneficiaryName = saved.getName();
                row.beneficiaryId = saved.getId();
                // A bank-detail conflict stops the row before the duplicate key is recorded, so a
                // conflicting row never causes a later row to be reported as a duplicate.
                if (checkBankDetails(row, saved, normalizedIban, SepaFieldNormalizer.bic(bic))) {
                    return row;
                }
                // A name difference is only a note; the saved name wins, since names never
                // identify a beneficiary.
                if (name != null && !name.equalsIgnoreCase(saved.getName())) {
                    row.notes.add("The file names this beneficiary \u201c" + name + "\u201d; the saved name "
                            + saved.getName() + " is used.");
                }
                // The "id:" and "new:" prefixes keep saved and new beneficiary keys from colliding
                // in the duplicate map.
                beneficiaryKey = "id:" + saved.getId();
                break;
            default:
                if (!proposeNewBeneficiary(context, row, name, reference, iban, bic)) {
                    return row;
                }
                beneficiaryKey = "new:" + row.newBeneficiaryKey;
                break;
        }
        // A null remittance and an empty remittance build the same key, so two rows without
        // remittance to one beneficiary are duplicates.
        String duplicateKey = beneficiaryKey + "|" + (remittance == null ? "" : remittance);
        Integer earlier = context.rowsByPayment.get(duplicateKey);
        if (earlier != null) {
            return block(row, ImportKind.DUPLICATE,
                    "Same beneficiary and remittance as row " + earlier
                            + ". Combine the rows, or give each payment its own remittance information.");
        }
        // Only rows that pass every earlier check are recorded, so a DUPLICATE always names a row
        // that was itself valid up to this point.
        context.rowsByPayment.put(duplicateKey, row.getRowNumber());
        // A null saved beneficiary here means a candidate was staged; it is always added, because
        // the draft cannot yet have lines for it.
        if (saved == null) {
            row.setKind(ImportKind.ADD);
            row.notes.add("Creates the new beneficiary " + row.newBeneficiary.getName()
                    + " (" + row.newBeneficiary.getIban() + ") when you accept new beneficiaries.");
            return row;
        }
        return matchLine(context, row, saved);
    }

    /**
     * A row must never replace saved bank details: a different IBAN is refused, and
     * a BIC differing from the saved one (or given when none is saved) is refused
     * too. Bank-detail changes are made on the beneficiary itself.
     *
     * @return {@code true} when the row was blocked on a bank-detail difference
     */
    private static boolean checkBankDetails(PaymentImportRow row, Beneficiary saved,
            String iban, String bic) {
        String savedIban = SepaFieldNormalizer.iban(saved.getIban());
        // A null file IBAN means the column was empty, which is accepted; only a differing value
        // is a conflict.
        if (iban != null && !iban.equals(savedIban)) {
            block(row, ImportKind.CONFLICT,
                    "The file's IBAN " + iban + " differs from the IBAN " + savedIban
                            + " saved for " + saved.getName()
                            + ". A payment import never changes bank details: update the beneficiary first"
                            + " (Edit, or Import beneficiaries), then import again.");
            return true;
        }
        String savedBic = SepaFieldNormalizer.bic(saved.getBic());
        // A BIC given when none is saved is also a conflict, because savedBic is null and the
        // values differ.
        if (bic != null && !bic.equals(savedBic)) {
            block(row, ImportKind.CONFLICT,
                    "The file's BIC " + bic + " differs from the "
                            + (savedBic == null ? "saved beneficiary, which has no BIC"
                            : "BIC " + savedBic + " saved")
                            + " for " + saved.getName()
                            + ". A payment import never changes bank details: update the beneficiary first"
                            + " (Edit, or Import beneficiaries), then import again.");
            return true;
        }
        return false;
    }

    /**
     * Builds and validates a new beneficiary candidate for a row with no saved
     * beneficiary, or blocks the row with the validation messages.
     *
     * @return {@code true} when the row is still valid (the candidate is staged)
     */
    private boolean proposeNewBeneficiary(Context context, PaymentImportRow row,
            String name, String reference, String iban, String bic) {
        // Reaching this point without an IBAN means the row had a reference that matched no saved
        // beneficiary.
        if (iban == null) {
            block(row, ImportKind.INVALID,
                    "No saved beneficiary has reference " + reference
                            + ". Correct the reference, or add the beneficiary's name and IBAN to create it.");
            return false;
        }
        BeneficiaryInput input = new BeneficiaryInput(name, iban, bic);
        input.reference = reference;
        List<PaymentIssue> issues = new ArrayList<>();
        // Rule problems are collected into issues rather than thrown; a candidate is used only
        // when the issue list stays empty.
        Beneficiary candidate = rules.candidate(input, context.workspace, null, issues);
        if (!issues.isEmpty()) {
            row.setKind(ImportKind.INVALID);
            for (PaymentIssue issue : issues) {
                row.issues.add(new PaymentIssue(null, issue.getField(),
                        "New beneficiary: " + issue.getMessage()));
            }
            return false;
        }
        // The key is built from the candidate's values after validation, so rows that differ only
        // in formatting share one key.
        String key = BeneficiaryMatcher.newKey(candidate.getReference(), candidate.getIban());
        Beneficiary earlier = context.newBeneficiaries.get(key);
        // The first row to stage a key fixes its name, IBAN and BIC; a later row may repeat them
        // exactly but not change them.
        if (earlier != null && (!earlier.getName().equals(candidate.getName())
                || !BeneficiaryMatcher.same(earlier.getIban(), candidate.getIban())
                || !BeneficiaryMatcher.same(earlier.getBic(), candidate.getBic()))) {
            block(row, ImportKind.CONFLICT,
                    "Row " + context.newBeneficiaryRows.get(key)
                            + " describes the same new beneficiary with a different name, IBAN or BIC."
                            + " Make the rows consistent.");
            return false;
        }
        // Only the first row's candidate and row number are kept, so conflict messages always
        // point back to that row.
        if (earlier == null) {
            context.newBeneficiaries.put(key, candidate);
            context.newBeneficiaryRows.put(key, row.getRowNumber());
        }
        row.newBeneficiary = candidate;
        row.newBeneficiaryKey = key;
        row.beneficiaryName = candidate.getName();
        return true;
    }

    /**
     * Resolves a matched beneficiary against the draft: the payment line its
     * remittance identifies, or an addition.
     */
    private static PaymentImportRow matchLine(Context context, PaymentImportRow row, Beneficiary saved) {
        int others = 0;
        List<PaymentLine> sameRemittance = new ArrayList<>();
        // Lines are read from the live draft, the same batch the plan snapshots.
        for (PaymentLine line : context.draft.getLines()) {
            if (!line.getBeneficiaryId().equals(saved.getId())) {
                continue;
            }
            if (BeneficiaryMatcher.same(line.getRemittance(), row.remittance)) {
                sameRemittance.add(line);
            } else {
                others++;
            }
        }
        // More than one line with the same remittance cannot be resolved to one line, so the row
        // is blocked instead of guessing.
        if (sameRemittance.size() > 1) {
            return block(row, ImportKind.AMBIGUOUS,
                    "The draft already has " + sameRemittance.size() + " payments to " + saved.getName()
                            + " with this remittance, so the row cannot tell which one to update. Edit the draft directly.");
        }
        if (sameRemittance.size() == 1) {
            PaymentLine line = sameRemittance.get(0);
            row.lineId = line.getId();
            // Amounts are compared after the row's amount has been made canonical, so equal values
            // read as UNCHANGED.
            if (BeneficiaryMatcher.same(line.getAmount(), row.amount)) {
                row.setKind(ImportKind.UNCHANGED);
                row.notes.add("Already in the draft with this amount.");
            } else {
                row.setKind(ImportKind.UPDATE);
                row.changes.add(new FieldChange("Amount", line.getAmount(), row.amount));
            }
            return row;
        }
        row.setKind(ImportKind.ADD);
        if (others > 0) {
            row.notes.add("Added alongside " + others + " other payment" + (others == 1 ? "" : "s")
                    + " to " + saved.getName() + " in this draft.");
        }
        return row;
    }

    private static PaymentImportRow block(PaymentImportRow row, ImportKind kind, String message) {
        row.setKind(kind);
        row.issues.add(new PaymentIssue(null, message));
        return row;
    }

    /** Per-import matching state: duplicate payments and planned new beneficiaries. */
    private static final class Context {

        final PaymentsWorkspace workspace;
        final PaymentBatch draft;
        final CustomerImportTable table;
        final PaymentImportMapping mapping;
        /**
         * Maps a beneficiary-key|remittance pair to the first row number that used it.
         */
        final Map<String, Integer> rowsByPayment = new HashMap<>();
        final Map<String, Beneficiary> newBeneficiaries = new HashMap<>();
        final Map<String, Integer> newBeneficiaryRows = new HashMap<>();

        Context(PaymentsWorkspace workspace, PaymentBatch draft, CustomerImportTable table,
                PaymentImportMapping mapping) {
            this.workspace = workspace;
            this.draft = draft;
            this.table = table;
            this.mapping = mapping;
        }

        String cell(CustomerImportTable.Row row, PaymentImportField field) {
            return BeneficiaryMatcher.cell(table, row, mapping.column(field));
        }
    }
}
