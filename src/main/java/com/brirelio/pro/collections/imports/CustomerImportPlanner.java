/*
 * Turns a parsed CSV table into a per-row plan of mandate and customer changes, checked against
 * the workspace for one creditor profile. plan rejects the whole file if the mapping has header
 * problems, then reads and validates every row, then runs passes in a fixed order: duplicate
 * references, customer resolution with its consistency and external-id checks, and finally
 * classification. Each pass acts only on rows whose kind is still null, so the first pass that
 * blocks a row decides its kind and later passes leave it alone. The private Context holds the
 * resolved column indexes and the workspace lookups scoped to the creditor profile.
 */
package com.brirelio.pro.collections.imports;

import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.pro.collections.MandateRules;
import com.brirelio.pro.collections.NewCustomerMandate;
import com.brirelio.pro.collections.export.CollectionIssue;
import com.brirelio.pro.collections.model.CollectionsWorkspace;
import com.brirelio.pro.collections.model.Customer;
import com.brirelio.pro.collections.model.Mandate;
import com.brirelio.pro.collections.model.MandateStatus;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds an import plan and validates each row of the table.
 */
public final class CustomerImportPlanner {
    /**
     * STRICT resolution with the uuuu year makes impossible dates such as 31/02/2025 fail instead
     * of being moved to the last valid day of the month.
     */
    private static final DateTimeFormatter DAY_MONTH_YEAR = DateTimeFormatter.ofPattern("dd/MM/uuuu")
            .withResolverStyle(ResolverStyle.STRICT);

    /**
     * Used only for field validation in readAndValidate; the identity and usage checks are called
     * statically on MandateRules.
     */
    private final MandateRules rules;

    public CustomerImportPlanner(final MandateRules rules) {
        this.rules = rules;
    }

    public CustomerImportPlan plan(
            final CollectionsWorkspace workspace,
            final String creditorProfileId,
            final CustomerImportTable table,
            final CustomerImportMapping mapping) {
        // Header problems stop the whole import: every message goes into one exception, joined by
        // newlines, and no row is read.
        final List<CollectionIssue> problems = mapping.problems(table.getHeaders());
        if (!problems.isEmpty()) {
            throw new IllegalArgumentException(join(problems));
        }
        final Context context = new Context(workspace, creditorProfileId, table, mapping);
        final List<CustomerImportRow> rows = new ArrayList<>();
        for (final CustomerImportTable.Row source : table.getRows()) {
            rows.add(readAndValidate(context, source));
        }
        // Duplicates are marked before customer resolution, so duplicate rows never join a
        // customer group or affect its checks.
        markDuplicateReferences(rows);
        resolveCustomers(context, rows);
        // Rows already blocked keep their kind; only rows that passed every check become NEW,
        // UPDATE or UNCHANGED.
        for (final CustomerImportRow row : rows) {
            if (row.getKind() == null) {
                classify(context, row);
            }
        }
        return new CustomerImportPlan(creditorProfileId, rows);
    }

    /**
     * A row whose reference matches an existing mandate inherits that mandate's values for blank
     * or unmapped cells; any parse or validation issue marks the row INVALID before the later
     * passes run.
     */
    private CustomerImportRow readAndValidate(
            final Context context,
            final CustomerImportTable.Row source) {
        final CustomerImportRow row = new CustomerImportRow(source.getNumber());
        final String reference = context.cell(source, CustomerImportField.MANDATE_REFERENCE);
        final Mandate matched = context.mandateByReference(reference);
        final Customer customer = matched == null ? null : context.workspace.findCustomer(matched.getCustomerId());

        final List<CollectionIssue> parseIssues = new ArrayList<>();
        final NewCustomerMandate input = new NewCustomerMandate();
        input.creditorProfileId = context.creditorProfileId;
        input.customerName = context.cell(source, CustomerImportField.CUSTOMER_NAME);
        input.mandateReference = reference;
        input.debtorIban = context.cell(source, CustomerImportField.DEBTOR_IBAN);
        final String externalId = context.cell(source, CustomerImportField.EXTERNAL_ID);
        // A blank external id keeps the matched customer's id, so leaving the column empty never
        // clears it; without a match it becomes null.
        input.externalId = externalId.isEmpty() ? (customer == null ? null : customer.getExternalId()) : externalId;
        // Only an unmapped column falls back to the mandate's value; a mapped column with a blank
        // cell gives an empty string.
        input.debtorBic = context.optional(source, CustomerImportField.DEBTOR_BIC, matched == null ? null : matched.getDebtorBic());
        input.defaultAmount = context.optional(source, CustomerImportField.DEFAULT_AMOUNT,
                matched == null ? null : matched.getDefaultAmount());
        input.defaultRemittance = context.optional(source, CustomerImportField.DEFAULT_REMITTANCE,
                matched == null ? null : matched.getDefaultRemittance());
        // The signature date never falls back to the existing mandate: a blank cell gives null.
        input.signatureDate = parseDate(context.cell(source, CustomerImportField.SIGNATURE_DATE), parseIssues);
        // A blank scheme keeps the matched mandate's scheme, or the mapping's default for a new
        // mandate; an unknown scheme gives null plus a parse issue.
        input.scheme = parseScheme(
                context.cell(source, CustomerImportField.SCHEME),
                matched == null ? context.mapping.getDefaultScheme() : matched.getScheme(),
                parseIssues);
        // A blank status keeps the existing status, or ACTIVE for a new mandate; an unknown status
        // still keeps that fallback but adds a parse issue.
        row.status = parseStatus(
                context.cell(source, CustomerImportField.STATUS),
                matched == null ? MandateStatus.ACTIVE : matched.getStatus(),
                parseIssues);

        // Validation issues are collected apart from parse issues so the loop below can drop the
        // ones that overlap.
        final List<CollectionIssue> issues = new ArrayList<>();
        row.values = rules.validate(
                input,
                context.workspace,
                context.creditorProfileId,
                matched == null ? null : matched.getId(),
                issues);

        // An existing mandate is checked against the identity it already has in use.
        if (matched != null) {
            MandateRules.checkExportedIdentity(matched,
                    row.values.getReference(),
                    input.scheme,
                    MandateRules.usageOf(context.workspace, matched.getId()),
                    issues);
        }
        // A parse issue replaces the validation issues for the same field.
        for (final CollectionIssue parseIssue : parseIssues) {
            // For example, a signature date of 31/02/2025 leaves the date null with a parse issue
            // on signatureDate; any validation issue on that same field is removed, so the row
            // shows one message for it.
            final Iterator<CollectionIssue> iterator = issues.iterator();
            while (iterator.hasNext()) {
                if (parseIssue.getField().equals(iterator.next().getField())) {
                    iterator.remove();
                }
            }
        }
        // Parse issues are listed before the remaining validation issues.
        row.issues.addAll(parseIssues);
        row.issues.addAll(issues);

        // The shown name, reference and IBAN come from the validated values, not from the raw
        // cells.
        row.customerName = row.values.getName();
        row.reference = row.values.getReference();
        row.iban = row.values.getIban();
        row.scheme = input.scheme;
        row.matchedMandateId = matched == null ? null : matched.getId();
        row.customerId = customer == null ? null : customer.getId();
        // Setting a kind here makes every later pass skip this row.
        if (!row.issues.isEmpty()) {
            row.setKind(CustomerImportRow.Kind.INVALID);
        }
        return row;
    }

    /**
     * ISO input such as 2025-03-15 is tried first, then 15/03/2025; a blank cell gives null
     * without an issue.
     */
    private static LocalDate parseDate(final String value, final List<CollectionIssue> issues) {
        if (value.isEmpty()) {
            return null;
        }
        try {
            return LocalDate.parse(value);
        } catch (final DateTimeParseException iso) {
            try {
                return LocalDate.parse(value, DAY_MONTH_YEAR);
            } catch (final DateTimeParseException dayMonthYear) {
                issues.add(new CollectionIssue(null, "signatureDate",
                        "Signature date \"" + value + "\" is not a valid date. Use YYYY-MM-DD or DD/MM/YYYY, e.g. 2025-03-15 or 15/03/2025."));
                return null;
            }
        }
    }

    /**
     * Matches the enum constant name ignoring case, so core and Core both give CORE.
     */
    private static DirectDebitScheme parseScheme(
            final String value,
            final DirectDebitScheme fallback,
            final List<CollectionIssue> issues) {
        if (value.isEmpty()) {
            return fallback;
        }
        for (final DirectDebitScheme scheme : DirectDebitScheme.values()) {
            if (scheme.name().equalsIgnoreCase(value)) {
                return scheme;
            }
        }
        issues.add(new CollectionIssue(null, "scheme", "Scheme \"" + value + "\" is not valid. Use CORE or B2B."));
        return null;
    }

    /**
     * Accepts either the constant name or its label, ignoring case.
     */
    private static MandateStatus parseStatus(
            final String value,
            final MandateStatus fallback,
            final List<CollectionIssue> issues) {
        if (value.isEmpty()) {
            return fallback;
        }
        for (final MandateStatus status : MandateStatus.values()) {
            if (status.name().equalsIgnoreCase(value) || status.getLabel().equalsIgnoreCase(value)) {
                return status;
            }
        }
        issues.add(new CollectionIssue(null, CustomerImportField.STATUS.getInputField(),
                "Status \"" + value + "\" is not valid. Use Active, Paused or Inactive."));
        return fallback;
    }

    /**
     * References are compared trimmed and upper-cased, so abc-1 and ABC-1 count as the same.
     * INVALID rows with a reference still count toward a group and appear in the message, but they
     * keep their INVALID kind.
     */
    private static void markDuplicateReferences(final List<CustomerImportRow> rows) {
        final Map<String, List<CustomerImportRow>> byReference = new LinkedHashMap<>();
        for (final CustomerImportRow row : rows) {
            // The reference is null when validation returned none, and such rows are never treated
            // as duplicates.
            if (row.reference != null) {
                group(byReference, upper(row.reference), row);
            }
        }
        for (final List<CustomerImportRow> group : byReference.values()) {
            if (group.size() < 2) {
                continue;
            }
            for (final CustomerImportRow row : group) {
                if (row.getKind() == null) {
                    block(row, CustomerImportRow.Kind.DUPLICATE,
                            "Mandate reference \"" + row.reference + "\" appears on rows "
                                    + rowNumbers(group) + ". Keep it on one row only.");
                }
            }
        }
    }

    /**
     * Gives every unblocked row a customer key: existing:<id> for a matched mandate's customer or
     * an existing owner of the external id, reference:<upper-cased id> for a new customer shared
     * by rows, or row:<number> for a new customer of its own. Rows under one key form one customer
     * for the checks that follow.
     */
    private static void resolveCustomers(final Context context, final List<CustomerImportRow> rows) {
        final Map<String, List<CustomerImportRow>> byCustomer = new LinkedHashMap<>();
        for (final CustomerImportRow row : rows) {
            if (row.getKind() != null) {
                continue;
            }
            final String externalId = row.values.getExternalId();
            if (row.matchedMandateId != null) {
                final Customer current = context.workspace.findCustomer(row.customerId);
                final String currentId = current == null ? null : current.getExternalId();
                // A conflict needs both ids present and different ignoring case; a blank file id
                // has already fallen back to the current one.
                if (currentId != null && externalId != null && !currentId.equalsIgnoreCase(externalId)) {
                    block(row, CustomerImportRow.Kind.AMBIGUOUS,
                            "Mandate \"" + row.reference + "\" belongs to customer \"" + current.getName()
                                    + "\" (reference \"" + currentId + "\"), but the file gives customer reference \""
                                    + externalId + "\".");
                    continue;
                }
                group(byCustomer, "existing:" + row.customerId, row);
                continue;
            }
            if (externalId != null) {
                // Nothing is excluded here, so two existing customers with the same id make every
                // row that uses it ambiguous.
                final List<Customer> owners = context.customersWithExternalId(externalId, null);
                if (owners.size() > 1) {
                    block(row, CustomerImportRow.Kind.AMBIGUOUS,
                            "Customer reference \"" + externalId + "\" is used by several existing customers. Correct them before importing.");
                    continue;
                }
                if (owners.size() == 1) {
                    final Customer owner = owners.get(0);
                    // The file's name must equal the owner's name ignoring case before the row is
                    // attached to that customer.
                    if (!owner.getName().equalsIgnoreCase(row.values.getName())) {
                        block(row, CustomerImportRow.Kind.AMBIGUOUS,
                                "Customer reference \"" + externalId + "\" belongs to existing customer \""
                                        + owner.getName() + "\", but the file gives the name \""
                                        + row.values.getName() + "\".");
                        continue;
                    }
                    row.customerId = owner.getId();
                    row.notes.add("Adds a mandate to existing customer \"" + owner.getName() + "\".");
                    group(byCustomer, "existing:" + owner.getId(), row);
                    continue;
                }
                // Rows with the same new reference, ignoring case, share one new customer.
                row.newCustomerKey = "reference:" + upper(externalId);
                group(byCustomer, row.newCustomerKey, row);
                continue;
            }
            // Without a customer reference each row creates its own customer,
            // even when the name is already in use.
            row.newCustomerKey = "row:" + row.getRowNumber();
            group(byCustomer, row.newCustomerKey, row);
            if (context.hasCustomerNamed(row.values.getName())) {
                row.notes.add("A customer named \"" + row.values.getName()
                        + "\" already exists. A separate customer is created; add a customer reference to link mandates to one customer.");
            }
        }
        // Both checks run only after every row is grouped, so each group is complete when it is
        // compared.
        for (final List<CustomerImportRow> group : byCustomer.values()) {
            checkConsistentCustomer(context, group);
        }
        checkUniqueExternalIds(context, byCustomer);
    }

    /**
     * Compares each row with the first; the name is compared exactly, and the external id trimmed
     * and upper-cased. On the first mismatch every unblocked member, including the first row,
     * becomes AMBIGUOUS; for example, rows 3 and 8 with the same reference but names Ann Lee and
     * Ann lee are both blocked.
     */
    private static void checkConsistentCustomer(
            final Context context,
            final List<CustomerImportRow> group) {
        final CustomerImportRow first = group.get(0);
        for (final CustomerImportRow row : group) {
            if (same(customerName(context, first), customerName(context, row))
                    && same(upper(first.values.getExternalId()), upper(row.values.getExternalId()))) {
                continue;
            }
            for (final CustomerImportRow member : group) {
                if (member.getKind() == null) {
                    block(member, CustomerImportRow.Kind.AMBIGUOUS,
                            "Rows " + rowNumbers(group) + " give different names or customer references for the same customer.");
                }
            }
            return;
        }
    }

    /**
     * A row attached to an existing customer by external id uses that customer's stored name, so
     * case differences that passed the match there do not count as a conflict here.
     */
    private static String customerName(final Context context, final CustomerImportRow row) {
        if (row.matchedMandateId == null && row.customerId != null) {
            // Only the owner lookup in resolveCustomers sets customerId on a row without a matched
            // mandate, so the customer exists here.
            return context.workspace.findCustomer(row.customerId).getName();
        }
        return row.values.getName();
    }

    /**
     * Checks the external id each customer group would end up with: it must not belong to another
     * customer in the profile, and no two groups in the file may claim it. For example, an
     * existing customer changing its reference to C-2 and a new customer keyed reference:C-2 are
     * both blocked.
     */
    private static void checkUniqueExternalIds(
            final Context context,
            final Map<String, List<CustomerImportRow>> byCustomer) {
        final Map<String, List<List<CustomerImportRow>>> groupsByReference = new LinkedHashMap<>();
        for (final List<CustomerImportRow> group : byCustomer.values()) {
            final CustomerImportRow first = group.get(0);
            final String externalId = first.values.getExternalId();
            // checkConsistentCustomer blocks whole groups, so a blocked first row means the group
            // is already blocked.
            if (first.getKind() != null || externalId == null) {
                continue;
            }
            final Customer current = first.customerId == null ? null : context.workspace.findCustomer(first.customerId);
            // A group keeping the customer's current id is not a new claim and is skipped.
            if (current != null && externalId.equalsIgnoreCase(current.getExternalId())) {
                continue;
            }
            List<List<CustomerImportRow>> sharing = groupsByReference.get(upper(externalId));
            if (sharing == null) {
                sharing = new ArrayList<>();
                groupsByReference.put(upper(externalId), sharing);
            }
            sharing.add(group);
            // The group's own customer is excluded; for a new customer the excluded id is null, so
            // every owner counts.
            final List<Customer> others = context.customersWithExternalId(externalId, first.customerId);
            if (!others.isEmpty()) {
                blockAll(group, "Customer reference \"" + externalId
                        + "\" already belongs to customer \"" + others.get(0).getName() + "\".");
            }
        }
        for (final List<List<CustomerImportRow>> sharing : groupsByReference.values()) {
            if (sharing.size() > 1) {
                for (final List<CustomerImportRow> group : sharing) {
                    blockAll(group, "Customer reference \"" + group.get(0).values.getExternalId()
                            + "\" is given to more than one customer in the file.");
                }
            }
        }
    }

    private static void blockAll(final List<CustomerImportRow> group, final String message) {
        for (final CustomerImportRow row : group) {
            if (row.getKind() == null) {
                block(row, CustomerImportRow.Kind.AMBIGUOUS, message);
            }
        }
    }

    /**
     * A row with no matched mandate is always NEW. Otherwise it is UNCHANGED when no compared
     * field differs, and UPDATE when any does.
     */
    private static void classify(final Context context, final CustomerImportRow row) {
        if (row.matchedMandateId == null) {
            row.setKind(CustomerImportRow.Kind.NEW);
            return;
        }
        final Mandate current = context.workspace.findMandate(row.matchedMandateId);
        final Customer customer = context.workspace.findCustomer(row.customerId);
        final MandateRules.Values values = row.values;
        // Customer fields are compared only when the matched mandate's customer exists in the
        // workspace.
        if (customer != null) {
            change(row, "Customer name", customer.getName(), values.getName());
            change(row, "Customer reference", customer.getExternalId(), values.getExternalId());
        }
        change(row, "Mandate reference", current.getReference(), values.getReference());
        change(row, "Debtor IBAN", current.getDebtorIban(), values.getIban());
        change(row, "Debtor BIC", current.getDebtorBic(), values.getBic());
        change(row, "Signature date", current.getSignatureDate(), values.getSignature());
        change(row, "Scheme", name(current.getScheme()), name(row.scheme));
        change(row, "Status", current.getStatus() == null ? null : current.getStatus().getLabel(), row.status.getLabel());
        change(row, "Default amount", current.getDefaultAmount(), values.getDefaultAmount());
        change(row, "Default remittance", current.getDefaultRemittance(), values.getRemittance());
        row.setKind(row.changes.isEmpty() ? CustomerImportRow.Kind.UNCHANGED : CustomerImportRow.Kind.UPDATE);
        // Changed customer details also apply to the customer's other mandates.
        if (customer != null && row.getKind() == CustomerImportRow.Kind.UPDATE
                && (!same(customer.getName(), values.getName()) || !same(customer.getExternalId(), values.getExternalId()))) {
            // Counts the customer's mandates across the whole workspace, not only this creditor
            // profile; for example, 1 gives other mandate and 3 gives other mandates.
            final int others = context.otherMandatesOf(customer.getId(), current.getId());
            if (others > 0) {
                row.notes.add("The customer details are shared with " + others + " other mandate"
                        + (others == 1 ? "" : "s") + ".");
            }
        }
    }

    /**
     * The comparison is exact and case-sensitive, and null differs from an empty string, so a null
     * BIC becoming "" counts as a change.
     */
    private static void change(
            final CustomerImportRow row,
            final String label,
            final String before,
            final String after) {
        if (!same(before, after)) {
            row.changes.add(new FieldChange(label, before, after));
        }
    }

    /**
     * Overwrites any earlier kind, so callers check for null first when a row may already be
     * blocked. The issue has no field.
     */
    private static void block(
            final CustomerImportRow row,
            final CustomerImportRow.Kind kind,
            final String message) {
        row.setKind(kind);
        row.issues.add(new CollectionIssue(null, message));
    }

    /**
     * The LinkedHashMap keeps groups in file order, so later passes and messages follow the file.
     */
    private static void group(
            final Map<String, List<CustomerImportRow>> groups,
            final String key,
            final CustomerImportRow row) {
        List<CustomerImportRow> group = groups.get(key);
        if (group == null) {
            group = new ArrayList<>();
            groups.put(key, group);
        }
        group.add(row);
    }

    /**
     * For example, rows 2, 5 and 7 give "2, 5 and 7", two rows give "2 and 5", and one row gives
     * its number alone.
     */
    private static String rowNumbers(final List<CustomerImportRow> rows) {
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) {
                text.append(i == rows.size() - 1 ? " and " : ", ");
            }
            text.append(rows.get(i).getRowNumber());
        }
        return text.toString();
    }

    private static String name(final DirectDebitScheme scheme) {
        return scheme == null ? null : scheme.name();
    }

    /**
     * ROOT keeps upper-casing free of the default locale's rules, such as the Turkish dotted i.
     */
    private static String upper(final String value) {
        return value == null ? null : value.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Case-sensitive, and two nulls are equal.
     */
    private static boolean same(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String join(final List<CollectionIssue> issues) {
        final StringBuilder text = new StringBuilder();
        for (final CollectionIssue issue : issues) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(issue.getMessage());
        }
        return text.toString();
    }

    /** The workspace and mapping resolved against one file. */
    private static final class Context {
        final CollectionsWorkspace workspace;
        final String creditorProfileId;
        final CustomerImportMapping mapping;
        /**
         * Only mapped fields have an entry; the index is -1 when the mapped header is missing from
         * the table, and cell then reads it as empty.
         */
        final Map<CustomerImportField, Integer> columns = new LinkedHashMap<>();

        Context(
                final CollectionsWorkspace workspace,
                final String creditorProfileId,
                final CustomerImportTable table,
                final CustomerImportMapping mapping) {
            this.workspace = workspace;
            this.creditorProfileId = creditorProfileId;
            this.mapping = mapping;
            for (final CustomerImportField field : CustomerImportField.values()) {
                if (mapping.isMapped(field)) {
                    columns.put(field, table.columnOf(mapping.column(field)));
                }
            }
        }

        /**
         * An unmapped field reads as an empty string, which the parsers treat as blank.
         */
        String cell(final CustomerImportTable.Row row, final CustomerImportField field) {
            final Integer column = columns.get(field);
            return column == null ? "" : CustomerImportTable.cell(row, column);
        }

        /** A column left unmapped leaves the existing value unchanged. */
        String optional(
                final CustomerImportTable.Row row,
                final CustomerImportField field,
                final String current) {
            // A mapped column whose cell is blank gives an empty string, not the current value.
            return columns.containsKey(field) ? cell(row, field) : current;
        }

        /**
         * Matches ignoring case within this creditor profile and returns the first match in
         * workspace order; an empty reference never matches.
         */
        Mandate mandateByReference(final String reference) {
            if (reference.isEmpty()) {
                return null;
            }
            for (final Mandate mandate : workspace.mandates()) {
                if (mandate.getCreditorProfileId().equals(creditorProfileId)
                        && mandate.getReference().equalsIgnoreCase(reference)) {
                    return mandate;
                }
            }
            return null;
        }

        /**
         * A null excludedId excludes no one.
         */
        List<Customer> customersWithExternalId(
                final String externalId,
                final String excludedId) {
            final List<Customer> owners = new ArrayList<>();
            for (final Customer customer : workspace.customers()) {
                if (customer.getCreditorProfileId().equals(creditorProfileId)
                        && !customer.getId().equals(excludedId)
                        && externalId.equalsIgnoreCase(customer.getExternalId())) {
                    owners.add(customer);
                }
            }
            return owners;
        }

        boolean hasCustomerNamed(final String name) {
            for (final Customer customer : workspace.customers()) {
                if (customer.getCreditorProfileId().equals(creditorProfileId)
                        && customer.getName().equalsIgnoreCase(name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Not limited to the creditor profile: every mandate of the customer except mandateId
         * counts.
         */
        int otherMandatesOf(final String customerId, final String mandateId) {
            int count = 0;
            for (final Mandate mandate : workspace.mandates()) {
                if (mandate.getCustomerId().equals(customerId) && !mandate.getId().equals(mandateId)) {
                    count++;
                }
            }
            return count;
        }
    }
}
