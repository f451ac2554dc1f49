package com.brirelio.pro.collections.repeat;

import com.brirelio.model.dd.SequenceType;
import com.brirelio.pro.collections.model.CollectionBatch;
import com.brirelio.pro.collections.model.ExportRecord;
import com.brirelio.pro.collections.model.ExportedLine;
import com.brirelio.pro.collections.model.Mandate;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Preview of repeating a previous export. Every line lists an instruction whose mandate has
 * to be checked again: its status, any details that changed since the export, and the
 * sequence type that will be used.
 */
public final class RepeatPlan {

    /**
     * Only READY lines are collected. Each other value names the reason a line is left out of the
     * repeat.
     */
    public enum Status {
        READY,
        MANDATE_MISSING,
        NOT_ACTIVE,
        SCHEME_CHANGED
    }

    /**
     * One line of the exported file, with a null mandate when the mandate is missing.
     */
    public static final class Line {
        private final ExportedLine previous;
        private final Mandate mandate;
        private final String customerName;
        private final Status status;
        /**
         * This is RCUR only when the exported line was RCUR; for any other type it is null and the
         * operator must choose.
         */
        private final SequenceType sequenceType;
        private final List<String> notes;

        Line(ExportedLine previous, Mandate mandate, String customerName, Status status,
             SequenceType sequenceType, List<String> notes) {
            this.previous = previous;
            this.mandate = mandate;
            this.customerName = customerName;
            this.status = status;
            this.sequenceType = sequenceType;
            // The notes are copied, so later changes to the caller's list do not reach this line.
            this.notes = Collections.unmodifiableList(new ArrayList<String>(notes));
        }

        public ExportedLine getPrevious() {
            return previous;
        }

        /**
         * The mandate as it is now, or null if it no longer exists.
         */
        public Mandate getMandate() {
            return mandate;
        }

        public String getCustomerName() {
            return customerName;
        }

        public Status getStatus() {
            return status;
        }

        /**
         * Only READY lines are included.
         */
        public boolean isIncluded() {
            // A line with a changed scheme or an inactive mandate is listed but never included.
            return status == Status.READY;
        }

        public String getAmount() {
            return previous.getAmount();
        }

        public String getRemittance() {
            return previous.getRemittance();
        }

        /**
         * The previous sequence type when it is safe to reuse it (RCUR), otherwise null so
         * the operator must choose it deliberately.
         */
        public SequenceType getSequenceType() {
            return sequenceType;
        }

        public List<String> getNotes() {
            return notes;
        }
    }

    private final CollectionBatch source;
    private final ExportRecord record;
    private final LocalDate suggestedDate;
    private final List<Line> lines;

    RepeatPlan(CollectionBatch source, ExportRecord record, LocalDate suggestedDate, List<Line> lines) {
        this.source = source;
        this.record = record;
        this.suggestedDate = suggestedDate;
        // The lines are copied and wrapped, so the plan keeps the order it was built with and
        // cannot be changed afterwards.
        this.lines = Collections.unmodifiableList(new ArrayList<Line>(lines));
    }

    public CollectionBatch getSource() {
        return source;
    }

    public ExportRecord getRecord() {
        return record;
    }

    /**
     * One month after the previous collection date, never earlier than tomorrow.
     */
    public LocalDate getSuggestedDate() {
        return suggestedDate;
    }

    public List<Line> getLines() {
        return lines;
    }

    /**
     * This builds a new list on every call, keeping the order of the plan. It is empty when every
     * mandate was found.
     */
    public List<Line> missingLines() {
        List<Line> missing = new ArrayList<Line>();
        for (Line line : lines) {
            if (line.getStatus() == Status.MANDATE_MISSING) {
                missing.add(line);
            }
        }
        return missing;
    }
}
