/*
 * Holds the validated import rows, in order, with the creditor profile they were checked against,
 * and turns them into workspace changes. Per-kind counts feed summaries, and sameOutcomeAs
 * compares two plans row by row through each row's outcome signature. applyTo first checks that
 * every accepted update number names an UPDATE row. It then walks the rows in order, creating
 * customers and mandates for NEW rows and revising the matched mandate and customer for accepted
 * UPDATE rows. It returns the tallies of what it did.
 */
package com.brirelio.pro.collections.imports;

import com.brirelio.pro.collections.model.CollectionsWorkspace;
import com.brirelio.pro.collections.model.Customer;
import com.brirelio.pro.collections.model.Mandate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A validated customer/mandate plan. It carries both the rows and the creditor profile they were
 * validated against.
 */
public final class CustomerImportPlan {

  /**
   * Stamped on every customer and mandate that applyTo creates.
   */
  private final String creditorProfileId;
  private final List<CustomerImportRow> rows;

  CustomerImportPlan(String creditorProfileId, List<CustomerImportRow> rows) {
    this.creditorProfileId = creditorProfileId;
    // Copied, so later changes to the caller's list do not alter the plan.
    this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
  }

  public String getCreditorProfileId() { return creditorProfileId; }

  public List<CustomerImportRow> getRows() { return rows; }

  public int count(CustomerImportRow.Kind kind) {
    int n = 0;
    for (CustomerImportRow row : rows) {
      if (row.getKind() == kind) {
        n++;
      }
    }
    return n;
  }

  /** Counts of every kind, keyed by {@link CustomerImportRow.Kind} in declaration order. */
  public Map<CustomerImportRow.Kind, Integer> counts() {
    // Every kind gets an entry, with 0 for kinds that have no rows.
    Map<CustomerImportRow.Kind, Integer> counts = new EnumMap<>(CustomerImportRow.Kind.class);
    for (CustomerImportRow.Kind kind : CustomerImportRow.Kind.values()) {
      counts.put(kind, count(kind));
    }
    return counts;
  }

  /**
   * Whether {@code other} describes the same apply-time outcome: same creditor profile and the
   * same outcome signature for every row, in order.
   */
  public boolean sameOutcomeAs(CustomerImportPlan other) {
    // The size check comes first, so the indexed loop below never reads past the other plan's
    // rows.
    if (other == null || !creditorProfileId.equals(other.creditorProfileId)
        || rows.size() != other.rows.size()) {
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
   * Apply the plan to the workspace. Creates are always applied; an update is applied only when
   * {@code acceptedUpdateRows} names it. A new customer is added before its mandate, and two rows
   * of one new customer create it exactly once.
   */
  public CustomerImportResult applyTo(CollectionsWorkspace workspace, Collection<Integer> acceptedUpdateRows,
      long now, Supplier<String> newId) {
    // Validation runs before any mutation: a null entry, an unknown row number or a non-UPDATE row
    // throws while the workspace is still untouched.
    for (Integer row : acceptedUpdateRows) {
      CustomerImportRow target = row(row);
      if (target == null || target.getKind() != CustomerImportRow.Kind.UPDATE) {
        throw new IllegalArgumentException("Row " + row + " is not a proposed update.");
      }
    }

    // Keyed by newCustomerKey. For example, rows 2 and 3 have no customerId and share a key: they
    // yield one customer and two mandates, so customersCreated is 1 and mandatesCreated is 2.
    Map<String, Customer> newCustomers = new HashMap<>();
    int customersCreated = 0;
    int mandatesCreated = 0;
    int mandatesUpdated = 0;

    for (CustomerImportRow row : rows) {
      if (row.getKind() == CustomerImportRow.Kind.NEW) {
        String customerId = row.customerId;
        // A null customerId means the customer is not yet in the workspace; otherwise the mandate
        // attaches to the existing customer.
        if (customerId == null) {
          Customer customer = newCustomers.get(row.newCustomerKey);
          if (customer == null) {
            // newId is drawn once per new customer and once per mandate.
            customer = new Customer(newId.get(), creditorProfileId, row.values.getName(),
                row.values.getExternalId(), now);
            newCustomers.put(row.newCustomerKey, customer);
            workspace.customers().add(customer);
            customersCreated++;
          }
          customerId = customer.getId();
        }
        workspace.mandates().add(new Mandate(newId.get(), creditorProfileId, customerId,
            row.values.getReference(), row.values.getIban(), row.values.getBic(),
            row.values.getSignature(), row.scheme, row.status,
            row.values.getDefaultAmount(), row.values.getRemittance(), now));
        mandatesCreated++;
      } else if (row.getKind() == CustomerImportRow.Kind.UPDATE
          && acceptedUpdateRows.contains(row.getRowNumber())) {
        // UPDATE rows that are not in acceptedUpdateRows, and rows of other kinds, are skipped
        // without error.
        update(workspace, row, now);
        mandatesUpdated++;
      }
    }

    return new CustomerImportResult(customersCreated, mandatesCreated, mandatesUpdated);
  }

  private void update(CollectionsWorkspace workspace, CustomerImportRow row, long now) {
    List<Mandate> mandates = workspace.mandates();
    for (int i = 0; i < mandates.size(); i++) {
      Mandate current = mandates.get(i);
      // A matching mandate is replaced in place by its revised copy, so its list position is kept.
      if (current.getId().equals(row.matchedMandateId)) {
        mandates.set(i, current.revised(row.values.getReference(), row.values.getIban(),
            row.values.getBic(), row.values.getSignature(), row.scheme, row.status,
            row.values.getDefaultAmount(), row.values.getRemittance(), now));
      }
    }
    List<Customer> customers = workspace.customers();
    for (int i = 0; i < customers.size(); i++) {
      Customer current = customers.get(i);
      // The customer is revised only when its name or external id actually changes.
      if (current.getId().equals(row.customerId)
          && (!same(current.getName(), row.values.getName())
              || !same(current.getExternalId(), row.values.getExternalId()))) {
        customers.set(i, current.revised(row.values.getName(), row.values.getExternalId(), now));
      }
    }
  }

  /**
   * Linear search that returns the first row with that number; a null number returns null and is
   * never unboxed.
   */
  private CustomerImportRow row(Integer rowNumber) {
    for (CustomerImportRow row : rows) {
      if (rowNumber != null && row.getRowNumber() == rowNumber) {
        return row;
      }
    }
    return null;
  }

  /**
   * Null-aware equality, where two nulls count as the same.
   */
  private static boolean same(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }
}
