/*
 * Holds the planner's outcome for each spreadsheet row, in file order, and writes the outcomes
 * into a workspace. count and counts tally the rows by kind. sameOutcomeAs compares two plans
 * position by position using each row's outcome signature. applyTo first checks every accepted row
 * number and then makes a single pass that writes through the list from workspace.beneficiaries():
 * it appends NEW rows and revises the matched beneficiary of each accepted UPDATE row.
 */
package com.brirelio.pro.payments.imports;

import com.brirelio.pro.payments.model.Beneficiary;
import com.brirelio.pro.payments.model.PaymentsWorkspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The result of {@link BeneficiaryImportPlanner}: one row per spreadsheet row, planned against
 * the workspace and within the file. Applying accepted rows never re-matches — every row carries
 * the id of the beneficiary it will change.
 */
public final class BeneficiaryImportPlan {
    private final List<BeneficiaryImportRow> rows;

    BeneficiaryImportPlan(List<BeneficiaryImportRow> rows) {
        // The list is copied before it is wrapped, so later edits to the caller's list do not
        // reach the plan; the row objects themselves are shared.
        this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
    }

    public List<BeneficiaryImportRow> getRows() { return rows; }

    /**
     * A kind with no rows gives 0.
     */
    public int count(ImportKind kind) {
        int count = 0;
        for (BeneficiaryImportRow row : rows) {
            if (row.getKind() == kind) {
                count++;
            }
        }
        return count;
    }

    /**
     * Unlike count, a kind with no rows is left out of the map instead of mapping to 0; the
     * EnumMap iterates in declaration order.
     */
    public Map<ImportKind, Integer> counts() {
        Map<ImportKind, Integer> counts = new EnumMap<>(ImportKind.class);
        for (BeneficiaryImportRow row : rows) {
            Integer count = counts.get(row.getKind());
            counts.put(row.getKind(), count == null ? 1 : count + 1);
        }
        return counts;
    }

    /** True when another plan reaches the same outcome row for row. */
    public boolean sameOutcomeAs(BeneficiaryImportPlan other) {
        // A null plan or a different row count is a different outcome; the loop below also treats
        // rows in a different order as different.
        if (other == null || rows.size() != other.rows.size()) {
            return false;
        }
        for (int i = 0; i < rows.size(); i++) {
            // The signature holds the row number, kind, matched id, bank flag, changes and issue
            // messages, so a change to any one of them breaks the equality.
            if (!rows.get(i).outcomeSignature().equals(other.rows.get(i).outcomeSignature())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds every new beneficiary and applies the accepted updates to the workspace. An accepted
     * update that changes the bank details requires {@code bankChangesConfirmed}.
     */
    public BeneficiaryImportResult applyTo(PaymentsWorkspace workspace, Collection<Integer> acceptedUpdateRows,
                                           boolean bankChangesConfirmed, long now, Supplier<String> newId) {
        // Every accepted number is checked before anything is written, so a bad entry throws and
        // leaves the workspace untouched. For example, accepting row 7 when it is UNCHANGED throws
        // "Row 7 is not a proposed update."
        for (Integer number : acceptedUpdateRows) {
            BeneficiaryImportRow row = row(number);
            if (row == null || row.getKind() != ImportKind.UPDATE) {
                throw new IllegalArgumentException("Row " + number + " is not a proposed update.");
            }
            // One flag confirms the bank changes of all accepted rows together.
            if (row.isBankDetailsChanged() && !bankChangesConfirmed) {
                throw new IllegalArgumentException("Row " + number + " changes the bank details of "
                        + row.candidate.getName() + ". Confirm the changed bank details before importing.");
            }
        }
        int created = 0;
        int updated = 0;
        List<Beneficiary> beneficiaries = workspace.beneficiaries();
        for (BeneficiaryImportRow row : rows) {
            Beneficiary values = row.candidate;
            // NEW rows are created whether or not they appear in acceptedUpdateRows, and newId is
            // called once for each. Blocked, unchanged and unaccepted UPDATE rows are skipped.
            if (row.getKind() == ImportKind.NEW) {
                beneficiaries.add(new Beneficiary(newId.get(), values.getName(), values.getIban(),
                        values.getBic(), values.getReference(), values.getAddress(),
                        values.getDefaultAmount(), values.getDefaultRemittance(), now));
                created++;
            } else if (row.getKind() == ImportKind.UPDATE && acceptedUpdateRows.contains(row.getRowNumber())) {
                // The scan does not stop at the first hit, so each list entry carrying the matched
                // id is revised and counted.
                for (int i = 0; i < beneficiaries.size(); i++) {
                    Beneficiary current = beneficiaries.get(i);
                    if (current.getId().equals(row.matchedId)) {
                        beneficiaries.set(i, current.revised(values.getName(), values.getIban(),
                                values.getBic(), values.getReference(), values.getAddress(),
                                values.getDefaultAmount(), values.getDefaultRemittance(), now));
                        updated++;
                    }
                }
            }
        }
        return new BeneficiaryImportResult(created, updated);
    }

    /**
     * Returns the first row with this number. A null or unknown number returns null, and applyTo
     * reports that as not a proposed update.
     */
    private BeneficiaryImportRow row(Integer number) {
        for (BeneficiaryImportRow row : rows) {
            // The null check comes first because comparing with an int unboxes number.
            if (number != null && row.getRowNumber() == number) {
                return row;
            }
        }
        return null;
    }
}
