/*
 * Turns an earlier export into a RepeatPlan. plan walks the export record's lines in file order,
 * and planLine looks each line's mandate up again in the workspace, sorts it into missing, not
 * active, scheme changed or ready, and collects notes for the operator. All helpers are static and
 * stateless: planLine relies on previousSequence, changedDetails, changedDetailsNote and
 * sequenceNote, plan relies on suggestedDate, and previousLinesByMandate serves callers that
 * compare a draft with its source export.
 */
package com.brirelio.pro.collections.repeat;

import com.brirelio.model.SepaFieldNormalizer;
import com.brirelio.model.dd.SequenceType;
import com.brirelio.pro.collections.model.CollectionBatch;
import com.brirelio.pro.collections.model.CollectionsWorkspace;
import com.brirelio.pro.collections.model.Customer;
import com.brirelio.pro.collections.model.ExportRecord;
import com.brirelio.pro.collections.model.ExportedLine;
import com.brirelio.pro.collections.model.Mandate;
import com.brirelio.pro.collections.model.MandateStatus;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plans a repeat from an export record. Every instruction's mandate is looked up again and
 * its details compared with the ones in the file.
 */
public final class RepeatPlanner {

    private RepeatPlanner() {
    }

    public static RepeatPlan plan(CollectionsWorkspace ws, CollectionBatch source, ExportRecord record,
                                  LocalDate today) {
        // One plan line per exported line, in record order, so a mandate that appears twice in the
        // file also appears twice in the plan.
        List<RepeatPlan.Line> lines = new ArrayList<RepeatPlan.Line>();
        for (ExportedLine previous : record.getLines()) {
            lines.add(planLine(ws, source, previous));
        }
        return new RepeatPlan(source, record, suggestedDate(source, today), lines);
    }

    /**
     * One month after the previous collection, never earlier than tomorrow.
     */
    public static LocalDate suggestedDate(CollectionBatch source, LocalDate today) {
        LocalDate tomorrow = today.plusDays(1);
        LocalDate fromSource;
        try {
            // Parses an ISO date and adds one calendar month, and a month-end date such as the
            // 31st lands on the last day of a shorter month. A null or unparsable date throws, and
            // the catch turns that into tomorrow.
            fromSource = LocalDate.parse(source.getCollectionDate()).plusMonths(1);
        } catch (RuntimeException e) {
            return tomorrow;
        }
        // Example: a source collected 40 days ago gives a date about 10 days in the past, so
        // tomorrow is returned. A result equal to tomorrow is kept unchanged.
        return fromSource.isBefore(tomorrow) ? tomorrow : fromSource;
    }

    /**
     * The exported line per mandate of the source record, the details to compare draft
     * instructions against. Empty when the source was never exported.
     */
    public static Map<String, ExportedLine> previousLinesByMandate(CollectionsWorkspace ws, CollectionBatch draft) {
        // A draft with no source batch id was not copied from anything, so there is nothing to
        // compare against.
        if (draft == null || draft.getSourceBatchId() == null) {
            return Collections.emptyMap();
        }
        CollectionBatch source = ws.findBatch(draft.getSourceBatchId());
        // A missing source batch, a source that was never exported, and an export id with no
        // record all lead to the empty map below.
        ExportRecord record = source == null || source.getExportId() == null
                ? null : ws.findExport(source.getExportId());
        if (record == null) {
            return Collections.emptyMap();
        }
        Map<String, ExportedLine> byMandate = new LinkedHashMap<String, ExportedLine>();
        for (ExportedLine line : record.getLines()) {
            // The first exported line for each mandate wins, and lines without a mandate id are
            // skipped. For example, two lines for one mandate leave only the earlier one, in file
            // order.
            if (line.getMandateId() != null && !byMandate.containsKey(line.getMandateId())) {
                byMandate.put(line.getMandateId(), line);
            }
        }
        return byMandate;
    }

    /**
     * The details of one export line that no longer match the current mandate.
     */
    public static List<String> changedDetails(ExportedLine previous, Mandate mandate, Customer customer) {
        // Labels are added in a fixed order: name, IBAN, BIC, mandate reference, signature date.
        // The name is compared only when a customer is known, but the mandate must be non-null.
        List<String> changed = new ArrayList<String>();
        if (customer != null && !same(previous.getDebtorName(), customer.getName())) {
            changed.add("name");
        }
        // IBAN and BIC go through SepaFieldNormalizer on both sides first, so only differences
        // that remain after normalisation count.
        if (!same(SepaFieldNormalizer.iban(previous.getDebtorIban()),
                SepaFieldNormalizer.iban(mandate.getDebtorIban()))) {
            changed.add("IBAN");
        }
        if (!same(SepaFieldNormalizer.bic(previous.getDebtorBic()),
                SepaFieldNormalizer.bic(mandate.getDebtorBic()))) {
            changed.add("BIC");
        }
        if (!same(previous.getMandateReference(), mandate.getReference())) {
            changed.add("mandate reference");
        }
        if (!same(previous.getMandateSignatureDate(), mandate.getSignatureDate())) {
            changed.add("signature date");
        }
        return changed;
    }

    /**
     * A note listing the changed details, or null when nothing changed.
     */
    public static String changedDetailsNote(List<String> changed) {
        if (changed.isEmpty()) {
            return null;
        }
        // Example: a changed IBAN and BIC give "Details changed since the previous collection:
        // IBAN, BIC. The current details will be used."
        return "Details changed since the previous collection: " + join(changed)
                + ". The current details will be used.";
    }

    public static String sequenceNote(SequenceType previous) {
        if (previous == null) {
            return null;
        }
        // Only FRST, OOFF and FNAL get a note, and RCUR and any other type fall through to null.
        switch (previous) {
            case FRST:
                return "Was FRST last time. Choose RCUR if that collection went through, or FRST again if it did not.";
            case OOFF:
                return "Was a one-off collection (OOFF). Remove it, or choose a sequence type only if the mandate allows another collection.";
            case FNAL:
                return "Was the final collection (FNAL). Remove it, or choose a sequence type only if the mandate continues.";
            default:
                return null;
        }
    }

    /**
     * The sequence type of the exported line, or null when it is absent or unknown.
     */
    public static SequenceType previousSequence(ExportedLine previous) {
        try {
            // Any exception from fromCode is swallowed, so an unknown code reads as null, the same
            // as an absent one.
            return previous.getSequenceType() == null ? null : SequenceType.fromCode(previous.getSequenceType());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static RepeatPlan.Line planLine(CollectionsWorkspace ws, CollectionBatch source, ExportedLine previous) {
        List<String> notes = new ArrayList<String>();
        // Only RCUR is carried forward. FRST, OOFF, FNAL, unknown or absent types leave the
        // sequence null, so it has to be chosen.
        SequenceType sequence = previousSequence(previous) == SequenceType.RCUR ? SequenceType.RCUR : null;
        Mandate mandate = previous.getMandateId() == null ? null : ws.findMandate(previous.getMandateId());

        // A mandate that now belongs to another creditor profile than the source batch is treated
        // like a deleted one. The early return skips the status, detail and sequence checks and
        // keeps the exported debtor name.
        if (mandate == null || !source.getCreditorProfileId().equals(mandate.getCreditorProfileId())) {
            notes.add("The mandate " + previous.getMandateReference()
                    + " no longer exists; this payment cannot be repeated.");
            return new RepeatPlan.Line(previous, null, previous.getDebtorName(),
                    RepeatPlan.Status.MANDATE_MISSING, sequence, notes);
        }

        Customer customer = ws.findCustomer(mandate.getCustomerId());
        // The current customer name is preferred, and the exported name is used when the customer
        // cannot be found.
        String name = customer == null ? previous.getDebtorName() : customer.getName();

        RepeatPlan.Status status = RepeatPlan.Status.READY;
        // Inactivity is checked before the scheme, so an inactive mandate whose scheme also
        // changed is reported only as NOT_ACTIVE.
        if (mandate.getStatus() != MandateStatus.ACTIVE) {
            status = RepeatPlan.Status.NOT_ACTIVE;
            notes.add("Mandate is " + mandate.getStatus().getLabel().toLowerCase()
                    + "; not included. Reactivate it in Customers & Mandates to collect it.");
        } else if (mandate.getScheme() != source.getScheme()) {
            status = RepeatPlan.Status.SCHEME_CHANGED;
            notes.add("Mandate is now " + mandate.getScheme().name() + ", not "
                    + source.getScheme().name() + "; not included.");
        }

        // Changed details are noted for every line that gets this far, including NOT_ACTIVE and
        // SCHEME_CHANGED ones.
        String changedNote = changedDetailsNote(changedDetails(previous, mandate, customer));
        if (changedNote != null) {
            notes.add(changedNote);
        }

        String sequenceNote = sequenceNote(previousSequence(previous));
        // A sequence-specific note replaces the generic prompt. RCUR lines get neither, and every
        // other line with a null sequence gets the generic prompt.
        if (sequenceNote != null) {
            notes.add(sequenceNote);
        } else if (sequence == null) {
            notes.add("Choose the sequence type for this payment.");
        }
        return new RepeatPlan.Line(previous, mandate, name, status, sequence, notes);
    }

    private static boolean same(String a, String b) {
        // Null and whitespace-only values both become empty after trimming, so null against blank
        // is not a change and surrounding spaces are ignored.
        String left = a == null ? "" : a.trim();
        String right = b == null ? "" : b.trim();
        return left.equals(right);
    }

    private static String join(List<String> parts) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(parts.get(i));
        }
        return text.toString();
    }
}
