/*
 * Builds an AmountImportPlan by reading each row of a parsed CSV table, matching it to one mandate
 * of the given creditor profile, and comparing its amount and remittance with that mandate's
 * current collection line. plan runs the work in order: resolve mapped columns to indices, read
 * and resolve every row, mark rows that share a mandate as duplicates, classify the rows still
 * without a kind against the lines, then count included lines no row reached. Each pass skips rows
 * that already have a kind, except the duplicate pass, which overrides what readRow decided, so
 * the order of the passes matters.
 */
package com.brirelio.pro.collections.imports;

import com.brirelio.pro.collections.Amounts;
import com.brirelio.pro.collections.MandateRules;
import com.brirelio.pro.collections.export.CollectionIssue;
import com.brirelio.pro.collections.model.CollectionsWorkspace;
import com.brirelio.pro.collections.model.Customer;
import com.brirelio.pro.collections.model.Mandate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Previews an amount import against a workspace and the lines of a collection.
 */
public final class AmountImportPlanner {

    /**
     * Supplies the remittance checks; it is the planner's only state, so one planner can serve
     * many plans.
     */
    private final MandateRules rules;

    public AmountImportPlanner(MandateRules rules) {
        this.rules = rules;
    }

    /**
     * The returned plan keeps every table row in file order, refused ones included, plus the lines
     * it was compared against, which later lets applyTo detect a moved collection.
     */
    public AmountImportPlan plan(CollectionsWorkspace workspace, String creditorProfileId,
            List<AmountImportLine> lines, CustomerImportTable table, AmountImportMapping mapping) {
        // Each mapped field is resolved to its column index once.
        Map<AmountImportField, Integer> columns = new HashMap<AmountImportField, Integer>();
        for (AmountImportField field : AmountImportField.values()) {
            if (mapping.isMapped(field)) {
                // Only mapped fields get an entry; cell() treats a field without one as an empty
                // cell on every row.
                columns.put(field, Integer.valueOf(table.columnOf(mapping.column(field))));
            }
        }

        // If two lines share a mandate id, the later one wins here.
        Map<String, AmountImportLine> linesByMandate = new HashMap<String, AmountImportLine>();
        for (AmountImportLine line : lines) {
            linesByMandate.put(line.getMandateId(), line);
        }

        List<AmountImportRow> rows = new ArrayList<AmountImportRow>();
        Map<String, List<AmountImportRow>> byMandate = new LinkedHashMap<String, List<AmountImportRow>>();
        for (CustomerImportTable.Row source : table.getRows()) {
            AmountImportRow row = readRow(workspace, creditorProfileId, columns, source);
            rows.add(row);
            // Only rows matched to a mandate are grouped, so rows refused before matching can
            // never be duplicates; rows that matched but turned INVALID are grouped too.
            if (row.mandateId != null) {
                List<AmountImportRow> group = byMandate.get(row.mandateId);
                if (group == null) {
                    group = new ArrayList<AmountImportRow>();
                    byMandate.put(row.mandateId, group);
                }
                group.add(row);
            }
        }

        // Two rows for one payment leave the answer to the file's order, so
        // neither is trusted.
        for (List<AmountImportRow> group : byMandate.values()) {
            if (group.size() <= 1) {
                continue;
            }
            for (AmountImportRow row : group) {
                // This overrides any kind readRow set, so a matched row that was INVALID for a bad
                // amount becomes DUPLICATE, and every row of the group gets the same note listing
                // all of them, such as rows 4 and 9.
                row.setKind(AmountImportRow.Kind.DUPLICATE);
                row.notes.add("Rows " + rowNumbers(group) + " are for the same payment. "
                        + "Keep a single row for it.");
            }
        }

        for (AmountImportRow row : rows) {
            // A kind here means readRow or the duplicate pass already decided the row; every other
            // row matched one mandate with no issues, so its mandate id and parsed amount are set.
            if (row.getKind() != null) {
                continue;
            }
            classify(row, linesByMandate.get(row.mandateId));
        }

        // A mandate counts as mentioned once any row matched it, even a row later marked INVALID,
        // DUPLICATE or NOT_IN_COLLECTION, so only included lines that no row reached are counted
        // as missing.
        Set<String> mentioned = new HashSet<String>(byMandate.keySet());
        int missing = 0;
        for (AmountImportLine line : lines) {
            if (line.isIncluded() && !mentioned.contains(line.getMandateId())) {
                missing++;
            }
        }
        return new AmountImportPlan(rows, lines, missing);
    }

    private AmountImportRow readRow(CollectionsWorkspace workspace, String creditorProfileId,
            Map<AmountImportField, Integer> columns, CustomerImportTable.Row source) {
        AmountImportRow row = new AmountImportRow(source.getNumber());

        String mandateReference = cell(columns, source, AmountImportField.MANDATE_REFERENCE);
        String customerReference = cell(columns, source, AmountImportField.CUSTOMER_REFERENCE);
        // The mandate reference wins when both are present; the identifier is kept as written for
        // display.
        row.identifier = !mandateReference.isEmpty() ? mandateReference : customerReference;

        String amount = cell(columns, source, AmountImportField.AMOUNT);
        // A missing or unreadable amount is recorded as an issue instead of stopping the row, so
        // matching still runs and the user sees all of the row's problems at once.
        if (amount.isEmpty()) {
            row.issues.add(new CollectionIssue(null, AmountImportField.AMOUNT.name(), "The amount is missing."));
        } else {
            try {
                row.amount = Amounts.canonical(amount);
            } catch (IllegalArgumentException e) {
                row.issues.add(new CollectionIssue(null, AmountImportField.AMOUNT.name(), e.getMessage()));
            }
        }

        String remittance = cell(columns, source, AmountImportField.REMITTANCE);
        // An empty cell leaves row.remittance null, which classify and applyTo take as keeping the
        // current remittance.
        if (!remittance.isEmpty()) {
            row.remittance = remittance;
            row.issues.addAll(rules.remittanceIssues(remittance, AmountImportField.REMITTANCE.name()));
        }

        // Checked after the cells are read so a row with no identifier still reports its amount
        // and remittance issues; it is INVALID and never matched.
        if (mandateReference.isEmpty() && customerReference.isEmpty()) {
            row.setKind(AmountImportRow.Kind.INVALID);
            row.issues.add(new CollectionIssue(null, AmountImportMapping.IDENTIFIER_FIELD,
                    "Add the mandate reference (RUM) or the customer reference."));
            return row;
        }

        if (!mandateReference.isEmpty()) {
            resolveByMandate(workspace, creditorProfileId, row, mandateReference, customerReference);
        } else {
            resolveByCustomer(workspace, creditorProfileId, row, customerReference);
        }
        // A row that matched but collected issues is INVALID; a row already UNKNOWN or AMBIGUOUS
        // keeps that kind along with its issues.
        if (row.getKind() == null && !row.issues.isEmpty()) {
            row.setKind(AmountImportRow.Kind.INVALID);
        }
        return row;
    }

    /**
     * Mandate references compare case-insensitively within the creditor profile; the customer
     * reference is only a cross-check here, never used to search.
     */
    private static void resolveByMandate(CollectionsWorkspace workspace, String creditorProfileId,
            AmountImportRow row, String reference, String customerReference) {
        List<Mandate> matches = new ArrayList<Mandate>();
        for (Mandate mandate : workspace.mandates()) {
            if (mandate.getCreditorProfileId().equals(creditorProfileId)
                    && mandate.getReference().equalsIgnoreCase(reference)) {
                matches.add(mandate);
            }
        }
        if (matches.isEmpty()) {
            block(row, AmountImportRow.Kind.UNKNOWN,
                    "No mandate with reference \u201c" + reference + "\u201d exists for this creditor.");
            return;
        }
        if (matches.size() > 1) {
            block(row, AmountImportRow.Kind.AMBIGUOUS,
                    "Several mandates have the reference \u201c" + reference
                            + "\u201d. Correct the mandate references in Customers & Mandates.");
            return;
        }
        Mandate mandate = matches.get(0);
        // A null customer is allowed for; it fails the cross-check below when a customer reference
        // is given, and otherwise match leaves the customer name null.
        Customer customer = workspace.findCustomer(mandate.getCustomerId());

        // A customer reference written beside the mandate reference must agree
        // with the mandate's customer; otherwise the row is refused.
        if (!customerReference.isEmpty()
                && (customer == null || !customerReference.equalsIgnoreCase(customer.getExternalId()))) {
            // Names the mandate's actual customer reference in the message, or says it has none
            // when the customer or its external id is missing.
            String actual = customer != null && customer.getExternalId() != null
                    ? "customer reference \u201c" + customer.getExternalId() + "\u201d"
                    : "no customer reference";
            block(row, AmountImportRow.Kind.AMBIGUOUS,
                    "Mandate \u201c" + mandate.getReference() + "\u201d belongs to a customer with " + actual
                            + ", not \u201c" + customerReference + "\u201d. Check which payment this row is for.");
            return;
        }
        match(row, mandate, customer);
    }

    /**
     * Customers match on external id, case-insensitively, within the creditor profile; a customer
     * without an external id never matches since equalsIgnoreCase returns false for null. The one
     * customer found must then have exactly one mandate in that profile.
     */
    private static void resolveByCustomer(CollectionsWorkspace workspace, String creditorProfileId,
            AmountImportRow row, String reference) {
        List<Customer> customers = new ArrayList<Customer>();
        for (Customer candidate : workspace.customers()) {
            if (candidate.getCreditorProfileId().equals(creditorProfileId)
                    && reference.equalsIgnoreCase(candidate.getExternalId())) {
                customers.add(candidate);
            }
        }
        if (customers.isEmpty()) {
            block(row, AmountImportRow.Kind.UNKNOWN,
                    "No customer with reference \u201c" + reference + "\u201d exists for this creditor.");
            return;
        }
        if (customers.size() > 1) {
            block(row, AmountImportRow.Kind.AMBIGUOUS,
                    "Several customers have the reference \u201c" + reference
                            + "\u201d. Add the mandate reference (RUM) to this row.");
            return;
        }
        Customer customer = customers.get(0);

        List<Mandate> mandates = new ArrayList<Mandate>();
        // Every mandate of this customer in the profile counts, not only those with a collection
        // line, so two mandates make the row AMBIGUOUS even if only one is in the collection.
        for (Mandate mandate : workspace.mandates()) {
            if (mandate.getCustomerId().equals(customer.getId())
                    && mandate.getCreditorProfileId().equals(creditorProfileId)) {
                mandates.add(mandate);
            }
        }
        if (mandates.isEmpty()) {
            block(row, AmountImportRow.Kind.UNKNOWN,
                    "Customer \u201c" + customer.getName() + "\u201d has no mandate.");
            return;
        }
        if (mandates.size() > 1) {
            // Set before blocking so the user sees whose mandates are ambiguous; other refused
            // rows keep a null customer name.
            row.customerName = customer.getName();
            block(row, AmountImportRow.Kind.AMBIGUOUS,
                    "Customer \u201c" + customer.getName() + "\u201d has " + mandates.size()
                            + " mandates. Add the mandate reference (RUM) to this row.");
            return;
        }
        match(row, mandates.get(0), customer);
    }

    /**
     * Records the match only; the kind stays null so readRow and classify can still decide it.
     */
    private static void match(AmountImportRow row, Mandate mandate, Customer customer) {
        row.mandateId = mandate.getId();
        row.customerName = customer == null ? null : customer.getName();
        row.notes.add("Mandate " + mandate.getReference());
    }

    /**
     * Decides a matched, issue-free row: NOT_IN_COLLECTION unless its mandate has an included
     * line, otherwise UPDATE when the amount or a supplied remittance differs, else UNCHANGED.
     */
    private static void classify(AmountImportRow row, AmountImportLine line) {
        if (line == null || !line.isIncluded()) {
            // Only payments already included in the collection are updated.
            row.setKind(AmountImportRow.Kind.NOT_IN_COLLECTION);
            row.notes.add(line == null
                    ? "This mandate is not in this collection. Add it to the collection first to import its amount."
                    : "This payment is excluded from this collection. Include it first to import its amount.");
            return;
        }
        // Both sides go through Amounts.canonical, so two spellings of one amount that
        // canonicalise alike do not count as a change.
        change(row, "Amount", display(line.getAmount()), row.amount);
        if (row.remittance != null) {
            // The stored remittance is trimmed and a blank one becomes null, so it then shows as
            // an empty before-value and differs from the non-empty file value.
            change(row, "Remittance", trim(line.getRemittance()), row.remittance);
        }
        row.setKind(row.changes.isEmpty() ? AmountImportRow.Kind.UNCHANGED : AmountImportRow.Kind.UPDATE);
    }

    private static void change(AmountImportRow row, String label, String before, String after) {
        if (!same(before, after)) {
            row.changes.add(new FieldChange(label, before, after));
        }
    }

    /**
     * An unreadable stored amount is shown trimmed as written, so the row can still be compared
     * and displayed instead of failing.
     */
    private static String display(String amount) {
        try {
            return Amounts.canonical(amount);
        } catch (IllegalArgumentException e) {
            return trim(amount);
        }
    }

    /**
     * The refusal reason is kept as a note; issues stay reserved for problems in the row's cell
     * values.
     */
    private static void block(AmountImportRow row, AmountImportRow.Kind kind, String message) {
        row.setKind(kind);
        row.notes.add(message);
    }

    private static String cell(Map<AmountImportField, Integer> columns, CustomerImportTable.Row row,
            AmountImportField field) {
        // An unmapped field reads as an empty string, so callers only need isEmpty().
        Integer column = columns.get(field);
        return column == null ? "" : CustomerImportTable.cell(row, column.intValue());
    }

    private static String rowNumbers(List<AmountImportRow> rows) {
        StringBuilder text = new StringBuilder();
        // Joins numbers as 3, 7 and 12: commas between them and " and " before the last; two rows
        // give 3 and 7.
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) {
                text.append(i == rows.size() - 1 ? " and " : ", ");
            }
            text.append(rows.get(i).getRowNumber());
        }
        return text.toString();
    }

    private static String trim(String value) {
        // Null and blank both become null, so same() treats a missing and a blank stored value
        // alike.
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static boolean same(String a, String b) {
        // Null-safe equality in which two nulls are the same.
        return a == null ? b == null : a.equals(b);
    }
}
