/*
 * Walks customers, mandates, export records, then batches with their lines, all sharing one id
 * set, so an id must be unique across every record kind rather than only within one. Each failing
 * record adds one message and checking continues past it, so a workspace can yield several
 * messages, of which CollectionsStore uses only the first. References are resolved through the
 * workspace's find methods, not against the ids collected here.
 */
package com.brirelio.pro.collections.store;

import com.brirelio.pro.collections.model.BatchLine;
import com.brirelio.pro.collections.model.BatchStatus;
import com.brirelio.pro.collections.model.CollectionBatch;
import com.brirelio.pro.collections.model.CollectionsWorkspace;
import com.brirelio.pro.collections.model.Customer;
import com.brirelio.pro.collections.model.ExportRecord;
import com.brirelio.pro.collections.model.Mandate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Cross-record integrity checks run before a parsed workspace is accepted. Every record id must
 * be present and unique, every reference must resolve, an exported batch must keep its export
 * record, and only draft payment lines may omit a sequence type. An empty problem list means
 * the workspace is sound.
 */
final class WorkspaceIntegrity {

   private WorkspaceIntegrity() {
   }

   static List<String> problems(CollectionsWorkspace workspace) {
      List<String> problems = new ArrayList<>();
      Set<String> ids = new HashSet<>();
      for (Customer customer : workspace.customers()) {
         // uniqueId runs before the blank checks and the condition short-circuits, so a duplicate
         // id is reported as an incomplete record.
         if (customer == null || !uniqueId(customer.getId(), ids)
               || blank(customer.getCreditorProfileId()) || blank(customer.getName())) {
            problems.add("A customer record is incomplete.");
         }
      }
      // A mandate's customer is resolved with workspace.findCustomer, not against the customers
      // that passed above.
      for (Mandate mandate : workspace.mandates()) {
         if (mandate == null || !uniqueId(mandate.getId(), ids)
               || blank(mandate.getCreditorProfileId()) || blank(mandate.getReference())
               || blank(mandate.getDebtorIban()) || blank(mandate.getSignatureDate())
               || mandate.getScheme() == null || mandate.getStatus() == null
               || workspace.findCustomer(mandate.getCustomerId()) == null) {
            problems.add("A mandate record is incomplete or refers to an unknown customer.");
         }
      }
      // batchId must be non-blank, but it is not resolved against any batch.
      for (ExportRecord record : workspace.exports()) {
         if (record == null || !uniqueId(record.getId(), ids) || blank(record.getBatchId())
               || record.getCreditor() == null || record.getScheme() == null
               || record.getVersion() == null || blank(record.getSha256())
               || blank(record.getArchiveFileName()) || blank(record.getMessageId())
               || record.getDestinationState() == null || !isAmount(record.getTotalAmount())) {
            problems.add("An export history record is incomplete.");
         }
      }
      for (CollectionBatch batch : workspace.batches()) {
         if (batch == null || !uniqueId(batch.getId(), ids) || blank(batch.getCreditorProfileId())
               || blank(batch.getName()) || blank(batch.getCollectionDate())
               || batch.getScheme() == null || batch.getVersion() == null
               || batch.getStatus() == null) {
            problems.add("A collection record is incomplete.");
            // A batch missing core fields is reported once and its lines are skipped, so their ids
            // never enter the set.
            continue;
         }
         // Only EXPORTED batches must resolve their exportId; other statuses may carry any value
         // there.
         if (batch.getStatus() == BatchStatus.EXPORTED
               && workspace.findExport(batch.getExportId()) == null) {
            problems.add("Exported collection \"" + batch.getName() + "\" has no export history record.");
         }
         for (BatchLine line : batch.getLines()) {
            // Line ids share the same set, so a line id equal to a customer or batch id fails; a
            // null sequence type passes only while the batch is DRAFT.
            if (line == null || !uniqueId(line.getId(), ids)
                  || (line.getSequenceType() == null && batch.getStatus() != BatchStatus.DRAFT)
                  || !isAmount(line.getAmount())
                  || workspace.findMandate(line.getMandateId()) == null) {
               problems.add("A payment line of collection \"" + batch.getName()
                     + "\" is incomplete or refers to an unknown mandate.");
            }
         }
      }
      return problems;
   }

   private static boolean uniqueId(String id, Set<String> seen) {
      // seen.add returns false on a repeat, so the first record with an id passes and later ones
      // fail; blank ids are never added.
      return !blank(id) && seen.add(id);
   }

   private static boolean blank(String value) {
      // Whitespace-only text counts as blank, so "  " fails.
      return value == null || value.trim().isEmpty();
   }

   private static boolean isAmount(String value) {
      if (blank(value))
         return false;
      try {
         // Any BigDecimal literal passes, including zero, negatives and exponent forms like 1E3; a
         // comma separator as in 12,50 or surrounding spaces throw and fail.
         new BigDecimal(value);
         return true;
      } catch (NumberFormatException e) {
         return false;
      }
   }
}
