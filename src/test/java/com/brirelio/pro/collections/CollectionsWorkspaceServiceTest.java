/*
 * Tests CollectionsWorkspaceService against a CollectionsStore in a temporary folder. It checks
 * that data survives closing and reopening, that a second open is refused while the first is held,
 * and that exporting a draft archives the file with its SHA-256 and copies it to the destination.
 * The service is closed with try-with-resources or close, which releases the workspace for the
 * next open.
 */
package com.brirelio.pro.collections;

import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.model.dd.DirectDebitVersion;
import com.brirelio.model.dd.SequenceType;
import com.brirelio.pro.collections.export.ExportOutcome;
import com.brirelio.pro.collections.model.BatchStatus;
import com.brirelio.pro.collections.model.CollectionBatch;
import com.brirelio.pro.collections.model.ExportRecord;
import com.brirelio.pro.collections.model.Mandate;
import com.brirelio.pro.collections.store.CollectionsStore;
import com.brirelio.pro.collections.store.WorkspaceLockedException;
import com.brirelio.pro.profile.CreditorProfile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CollectionsWorkspaceServiceTest {

    /**
     * The only profile the lookup in open returns; any other id gives null.
     */
    private static final CreditorProfile CREDITOR = new CreditorProfile("cred-1", "Club",
            "Tennis Club", "DE89370400440532013000", "COBADEFFXXX", "DE98ZZZ09999999999", 1L, 1L);

    @TempDir
    Path dir;

    /**
     * Each call opens a new service on the same folder, which is how the lock test gets a second
     * holder.
     */
    private CollectionsWorkspaceService open() throws Exception {
        return CollectionsWorkspaceService.open(new CollectionsStore(dir.resolve("collections")),
                id -> CREDITOR.getId().equals(id) ? CREDITOR : null);
    }

    private static Mandate addCustomer(CollectionsWorkspaceService service) throws Exception {
        NewCustomerMandate input = new NewCustomerMandate();
        input.creditorProfileId = CREDITOR.getId();
        input.customerName = "Ada Lovelace";
        input.mandateReference = "MANDATE-1";
        // A spaced IBAN; after reopening, the mandate holds it without spaces.
        input.debtorIban = "FR76 3000 6000 0112 3456 7890 189";
        input.debtorBic = "BNPAFRPPXXX";
        // Ten days back keeps the signature date in the past.
        input.signatureDate = LocalDate.now().minusDays(10);
        input.scheme = DirectDebitScheme.CORE;
        return service.addCustomerWithMandate(input);
    }

    @Test
    void savedCustomerIsThereAfterReopening() throws Exception {
        try (CollectionsWorkspaceService service = open()) {
            // Closing at the end of this block releases the workspace before the second open.
            addCustomer(service);
        }
        try (CollectionsWorkspaceService service = open()) {
            assertEquals("Ada Lovelace", service.snapshot().customers().get(0).getName());
            assertEquals("FR7630006000011234567890189", service.snapshot().mandates().get(0).getDebtorIban());
        }
    }

    @Test
    void secondOpenIsRefusedWhileTheFirstHoldsTheWorkspace() throws Exception {
        CollectionsWorkspaceService first = open();
        // A second open while the first holder still has the workspace throws
        // WorkspaceLockedException.
        assertThrows(WorkspaceLockedException.class, this::open);
        // A refused attempt leaves the first holder's lock in place.
        assertThrows(WorkspaceLockedException.class, this::open);
        first.close();
        // Once the first holder closes, opening works again.
        open().close();
    }

    @Test
    void exportArchivesTheFileWithItsHashAndSavesAVerifiedCopy() throws Exception {
        try (CollectionsWorkspaceService service = open()) {
            Mandate mandate = addCustomer(service);
            // One draft line of 12.50 as a first collection, due a week ahead.
            CollectionBatch draft = service.createDraft(CREDITOR.getId(), "June",
                    LocalDate.now().plusDays(7), DirectDebitScheme.CORE, DirectDebitVersion.PAIN_008_001_08,
                    List.of(new DraftLineInput(mandate.getId(), "12.50", "Fees", SequenceType.FRST)));
            Path destination = dir.resolve("june.xml");

            ExportOutcome outcome = service.exportDraft(draft.getId(), destination);

            ExportRecord record = outcome.getRecord();
            // The record gives the archived file's name inside the store's archive folder.
            Path archived = dir.resolve("collections/archive").resolve(record.getArchiveFileName());
            byte[] bytes = Files.readAllBytes(archived);
            // The stored hash is the lower-case hex SHA-256 of the archived bytes, as HexFormat.of
            // formats them.
            assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)),
                    record.getSha256());
            assertTrue(outcome.isSavedToDestination(), outcome.getDestinationProblem());
            // The destination copy is byte for byte the archived file.
            assertArrayEquals(bytes, Files.readAllBytes(destination));
            assertEquals(BatchStatus.EXPORTED, service.snapshot().findBatch(draft.getId()).getStatus());

            // An altered archive is never copied out.
            Files.writeString(archived, "altered");
            // After the archive is overwritten its hash no longer matches. Saving a copy throws
            // IOException and writes no file.
            assertThrows(java.io.IOException.class,
                    () -> service.saveCopyOfOriginal(record.getId(), dir.resolve("copy.xml")));
            assertTrue(Files.notExists(dir.resolve("copy.xml")));
        }
    }
}
