package com.brirelio.pro.payments.imports;

import com.brirelio.pro.payments.PaymentLineInput;
import com.brirelio.pro.payments.model.Beneficiary;
import com.brirelio.pro.payments.model.PaymentBatch;
import com.brirelio.pro.payments.model.PaymentLine;
import com.brirelio.pro.payments.model.PaymentsWorkspace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * A planned CSV import into a draft payment batch: one {@link PaymentImportRow}
 * per file row with the intended outcome, shown before anything is saved.
 *
 * <p>The plan snapshots the draft batch's lines at planning time. {@link #applyTo}
 * refuses when rows would be left out and the operator did not acknowledge it.</p>
 *
 * <p>The importer only proposes a new beneficiary (an {@link ImportKind#ADD added line}
 * carrying it), which becomes a record only when {@link #applyTo} is called with
 * creation enabled. Existing lines are never deleted.</p>
 */
public final class PaymentImportPlan {

    private final String batchId;
    private final List<PaymentImportRow> rows;
    private final List<PaymentLine> currentLines;

    /**
     * Lines are copied at planning time, so applyTo rebuilds from this snapshot even if the batch
     * changes later; the row list is copied and made read-only.
     */
    PaymentImportPlan(PaymentBatch batch, List<PaymentImportRow> rows) {
        this.batchId = batch.getId();
        this.currentLines = new ArrayList<>(batch.getLines());
        this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
    }

    public String getBatchId() {
        return batchId;
    }

    /** The planned rows, in file order. */
    public List<PaymentImportRow> getRows() {
        return rows;
    }

    /** How many rows carry the given outcome. */
    public int count(ImportKind kind) {
        int count = 0;
        for (PaymentImportRow row : rows) {
            if (row.getKind() == kind) {
                count++;
            }
        }
        return count;
    }

    /** How many rows carry each outcome that occurs. */
    public Map<ImportKind, Integer> counts() {
        // EnumMap keeps the outcomes in declaration order, and outcomes that no row has are absent
        // rather than zero.
        Map<ImportKind, Integer> counts = new EnumMap<>(ImportKind.class);
        for (PaymentImportRow row : rows) {
            Integer c = counts.get(row.getKind());
            counts.put(row.getKind(), c == null ? 1 : c + 1);
        }
        return counts;
    }

    /** How many rows are blocked. */
    public int blockedCount() {
        int count = 0;
        for (PaymentImportRow row : rows) {
            if (row.isBlocked()) {
                count++;
            }
        }
        return count;
    }

    /** How many rows would become new payments for new beneficiaries. */
    public int newBeneficiaryRowCount() {
        int count = 0;
        for (PaymentImportRow row : rows) {
            if (row.isNewBeneficiary()) {
                count++;
            }
        }
        return count;
    }

    /** How many distinct new beneficiaries the import would create. */
    public int newBeneficiaryCount() {
        // Several rows can stage the same new beneficiary key; the set counts each key once. For
        // example, three rows sharing one key give a row count of 3 but a beneficiary count of 1.
        Set<String> keys = new LinkedHashSet<>();
        for (PaymentImportRow row : rows) {
            if (row.isNewBeneficiary()) {
                keys.add(row.newBeneficiaryKey);
            }
        }
        return keys.size();
    }

    /**
     * The rows that would be left out of the import: the blocked ones, plus the
     * new-beneficiary rows when new beneficiaries are not to be created. Rows that
     * are already in the draft (unchanged or updated) are not left out.
     *
     * @param createNewBeneficiaries whether new beneficiaries will be created
     * @return the number left out
     */
    public int leftOutCount(boolean createNewBeneficiaries) {
        // New-beneficiary rows are never blocked (isNewBeneficiary excludes blocked rows), so the
        // two counts never overlap and are never counted twice.
        return blockedCount() + (createNewBeneficiaries ? 0 : newBeneficiaryRowCount());
    }

    /**
     * Whether another plan for the same batch reproduces this plan's outcome
     * signatures row by row.
     *
     * @param other the freshly computed plan
     * @return {@code true} when the outcomes are identical
     */
    public boolean sameOutcomeAs(PaymentImportPlan other) {
        // The comparison is positional, so the same rows in a different order count as a different
        // outcome.
        if (other == null || !batchId.equals(other.batchId) || rows.size() != other.rows.size()) {
            return false;
        }
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).outcomeSignature().equals(other.rows.get(i).outcomeSignature())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the plan into the import result: the lines the draft is rebuilt from
     * (existing lines kept and amount-updated, additions appended) plus the creation
     * counts. New beneficiary records are instantiated here — with fresh ids, one per
     * distinct new-beneficiary key, and added to the workspace — but only when
     * {@code createNewBeneficiaries} is set.
     *
     * @param workspace               the workspace being edited
     * @param createNewBeneficiaries  whether each new-beneficiary key becomes a
     *                                beneficiary record
     * @param leftOutAcknowledged     whether the operator accepted that some rows
     *                                are left out
     * @param now                     instant of creation, epoch milliseconds
     * @param newId                   supplier of fresh record ids
     * @return the result carrying the batch lines and the counts
     * @throws IllegalArgumentException when something left out is not acknowledged
     */
    public PaymentImportResult applyTo(PaymentsWorkspace workspace, boolean createNewBeneficiaries,
            boolean leftOutAcknowledged, long now, Supplier<String> newId) {
        // The left-out check runs before anything else, so a refusal leaves the workspace
        // untouched.
        int leftOut = leftOutCount(createNewBeneficiaries);
        if (leftOut > 0 && !leftOutAcknowledged) {
            throw new IllegalArgumentException(leftOut + " row" + (leftOut == 1 ? "" : "s")
                    + " of the file would not be imported. Confirm that you want to import the other rows without "
                    + (leftOut == 1 ? "it" : "them") + ".");
        }
        // Rows with the UPDATE, ADD and blocked outcomes feed different outputs; UNCHANGED and
        // blocked rows contribute nothing here.
        Map<String, String> amountsByLine = new HashMap<>();
        List<PaymentLineInput> added = new ArrayList<>();
        Map<String, Beneficiary> created = new HashMap<>();
        int updated = 0;
        for (PaymentImportRow row : rows) {
            if (row.getKind() == ImportKind.UPDATE) {
                amountsByLine.put(row.lineId, row.amount);
                updated++;
            } else if (row.getKind() == ImportKind.ADD) {
                String beneficiaryId = row.beneficiaryId;
                if (row.newBeneficiary != null) {
                    if (!createNewBeneficiaries) {
                        // New-beneficiary rows are skipped when creation is off; they are already
                        // included in leftOut.
                        continue;
                    }
                    // One record is created per distinct key, so later rows with the same key
                    // reuse the first record's id.
                    Beneficiary beneficiary = created.get(row.newBeneficiaryKey);
                    if (beneficiary == null) {
                        Beneficiary values = row.newBeneficiary;
                        beneficiary = new Beneficiary(newId.get(), values.getName(), values.getIban(),
                                values.getBic(), values.getReference(), values.getAddress(),
                                null, null, now);
                        created.put(row.newBeneficiaryKey, beneficiary);
                        // The workspace is modified here, during the loop, so beneficiaries are
                        // created before the lines that reference them.
                        workspace.beneficiaries().add(beneficiary);
                    }
                    beneficiaryId = beneficiary.getId();
                }
                added.add(new PaymentLineInput(beneficiaryId, row.amount, row.remittance));
            }
        }
        List<PaymentLineInput> lines = new ArrayList<>();
        // Every existing line is kept in its original order; an updated line only gets its amount
        // replaced.
        for (PaymentLine line : currentLines) {
            String amount = amountsByLine.containsKey(line.getId())
                    ? amountsByLine.get(line.getId()) : line.getAmount();
            lines.add(new PaymentLineInput(line.getId(), line.getBeneficiaryId(), amount,
                    line.getRemittance()));
        }
        // Additions come after all existing lines, in file order.
        lines.addAll(added);
        // leftOut reflects the creation choice; for example, 2 blocked rows plus 3 new-beneficiary
        // rows with creation off gives 5.
        return new PaymentImportResult(created.size(), added.size(), updated, leftOut, lines);
    }
}
