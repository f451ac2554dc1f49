package com.brirelio.pro.payments.repeat;

import com.brirelio.pro.payments.model.Beneficiary;
import com.brirelio.pro.payments.model.ExportedPayment;
import com.brirelio.pro.payments.model.PaymentBatch;
import com.brirelio.pro.payments.model.PaymentExportRecord;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result of repeating a previously exported batch: the saved payment
 * instructions copied from the source record, with each beneficiary resolved
 * against the address book as it stands today.
 *
 * <p>Beneficiaries that have disappeared from the address book are reported as
 * manual work rather than silently dropped or quietly replaced.
 */
public final class PaymentRepeatPlan {

    /** Why a line did or did not make it into the starting draft. */
    public enum Status {
        /** The beneficiary is still in the address book: the line is included. */
        READY,
        /** The beneficiary is no longer in the address book: reported, not repeated. */
        BENEFICIARY_MISSING
    }

    private final PaymentBatch source;
    private final PaymentExportRecord record;
    private final LocalDate suggestedDate;
    private final List<Line> lines;

    /**
     * Package-private so plans are built only through PaymentRepeatPlanner.
     */
    PaymentRepeatPlan(PaymentBatch source, PaymentExportRecord record,
                      LocalDate suggestedDate, List<Line> lines) {
        this.source = source;
        this.record = record;
        this.suggestedDate = suggestedDate;
        // The list is copied before wrapping, so later changes to the caller's list never reach
        // the plan.
        this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
    }

    public PaymentBatch getSource() {
        return source;
    }

    public PaymentExportRecord getRecord() {
        return record;
    }

    /** The execution date proposed for the new batch. */
    public LocalDate getSuggestedDate() {
        return suggestedDate;
    }

    public List<Line> getLines() {
        return lines;
    }

    /**
     * Returns a fresh list on each call, in source order; it is empty when every beneficiary was
     * found.
     */
    public List<Line> missingLines() {
        List<Line> missing = new ArrayList<>();
        for (Line line : lines) {
            if (line.getStatus() == Status.BENEFICIARY_MISSING) {
                missing.add(line);
            }
        }
        return missing;
    }

    /**
     * One payment of the source batch. Amount and remittance are the saved
     * values of the original instruction.
     */
    public static final class Line {

        private final ExportedPayment previous;
        private final Beneficiary beneficiary;
        private final Status status;
        private final List<String> notes;

        Line(ExportedPayment previous, Beneficiary beneficiary, Status status, List<String> notes) {
            this.previous = previous;
            this.beneficiary = beneficiary;
            this.status = status;
            // Notes are copied and wrapped, so the line keeps its notes as they were when it was
            // planned.
            this.notes = Collections.unmodifiableList(new ArrayList<>(notes));
        }

        /** The saved payment instruction this line is copied from. */
        public ExportedPayment getPrevious() {
            return previous;
        }

        /** The beneficiary as it stands today, or {@code null} when it was removed. */
        public Beneficiary getBeneficiary() {
            return beneficiary;
        }

        public Status getStatus() {
            return status;
        }

        /**
         * Only READY lines are included; a BENEFICIARY_MISSING line stays in the plan so it can be
         * reported.
         */
        public boolean isIncluded() {
            return status == Status.READY;
        }

        /** Beneficiary name, falling back to the export record for missing ones. */
        public String getBeneficiaryName() {
            // A missing beneficiary is stored as null, so the name comes from the saved
            // instruction instead.
            return beneficiary == null
                    ? previous.getBeneficiaryName()
                    : beneficiary.getName();
        }

        /**
         * Amount and remittance always come from the saved instruction, never from the current
         * beneficiary.
         */
        public String getAmount() {
            return previous.getAmount();
        }

        public String getRemittance() {
            return previous.getRemittance();
        }

        /** Notes about the line, such as a missing beneficiary or changed IBAN, BIC or name. */
        public List<String> getNotes() {
            return notes;
        }
    }
}
