package com.brirelio.pro.payments.imports;

import com.brirelio.pro.payments.PaymentLineInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of applying a {@link PaymentImportPlan} to the workspace: the batch
 * lines the draft is rebuilt from and the import counts.
 */
public final class PaymentImportResult {

    private final int createdBeneficiaries;
    private final int added;
    private final int updated;
    private final int leftOut;
    private final List<PaymentLineInput> lines;

    /**
     * The line list is copied and wrapped read-only, so the result does not follow later changes
     * to the caller's list.
     */
    PaymentImportResult(int createdBeneficiaries, int added, int updated, int leftOut,
            List<PaymentLineInput> lines) {
        this.createdBeneficiaries = createdBeneficiaries;
        this.added = added;
        this.updated = updated;
        this.leftOut = leftOut;
        this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
    }

    /** How many beneficiary records were created and added to the workspace. */
    public int getCreatedBeneficiaries() {
        return createdBeneficiaries;
    }

    public int getAdded() {
        return added;
    }

    public int getUpdated() {
        return updated;
    }

    /** How many file rows were left out of the import. */
    public int getLeftOut() {
        return leftOut;
    }

    /** The draft batch contents after the import (existing lines kept + additions). */
    public List<PaymentLineInput> getLines() {
        return lines;
    }

    /** Whether the import changed nothing. */
    public boolean isEmpty() {
        // The left-out count is ignored here: an import that leaves every row out and changes
        // nothing counts as empty.
        return createdBeneficiaries == 0 && added == 0 && updated == 0;
    }
}
