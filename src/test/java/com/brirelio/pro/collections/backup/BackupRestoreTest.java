/*
 * Tests encrypted backups and restores of the collections and payments workspaces. BackupService
 * gets snapshot suppliers from both open services and, once configured, writes encrypted files to
 * a backups folder and prunes them by RetentionPolicy. RestoreService checks a file with the
 * password through inspect, then restore swaps the backed-up data in. Its hook field lets a test
 * stop a restore at a named RestoreTransaction step, to check that RestoreRecovery at startup, or
 * the failed restore itself, brings back the data from before. Most tests back up one customer and
 * one beneficiary, then add one more of each so a restore can be seen.
 */
package com.brirelio.pro.collections.backup;

import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.pro.collections.CollectionsWorkspaceService;
import com.brirelio.pro.collections.NewCustomerMandate;
import com.brirelio.pro.collections.model.Customer;
import com.brirelio.pro.collections.store.CollectionsStore;
import com.brirelio.pro.payments.BeneficiaryInput;
import com.brirelio.pro.payments.PaymentsWorkspaceService;
import com.brirelio.pro.payments.model.Beneficiary;
import com.brirelio.pro.payments.store.PaymentsStore;
import com.brirelio.pro.profile.CreditorProfile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BackupRestoreTest {

    private static final CreditorProfile CREDITOR = new CreditorProfile("cred-1", "Club",
            "Tennis Club", "DE89370400440532013000", "COBADEFFXXX", "DE98ZZZ09999999999", 1L, 1L);
    /**
     * Used to configure and open backups. The wrong-password test changes only the first word.
     */
    private static final String PASSWORD = "correct horse battery";
    private static final String ADA_IBAN = "FR7630006000011234567890189";
    private static final String ACME_IBAN = "GB29NWBK60161331926819";

    @TempDir
    Path dir;

    /** Work done with the backup service while the workspaces are still open. */
    private interface BackupWork {
        void run(BackupService backup) throws Exception;
    }

    /** Thrown from the restore hook to stop a restore the way a crash would. */
    private static final class Crash extends Error {
        private static final long serialVersionUID = 1L;
    }

    private Path collections() {
        return dir.resolve("collections");
    }

    private Path payments() {
        return dir.resolve("payments");
    }

    private CollectionsWorkspaceService openCollections() throws Exception {
        return CollectionsWorkspaceService.open(new CollectionsStore(collections()),
                id -> CREDITOR.getId().equals(id) ? CREDITOR : null);
    }

    private PaymentsWorkspaceService openPayments() throws Exception {
        // The payments lookup returns null for every id. The collections folder is passed as well.
        return PaymentsWorkspaceService.open(new PaymentsStore(payments()), id -> null, collections());
    }

    private RestoreService restoreService() {
        // The portable configuration files sit in the temporary folder and do not exist when a
        // test starts.
        return new RestoreService(collections(), payments(), new PortableConfiguration.Sources(
                dir.resolve("profiles.json"), dir.resolve("mappings.json"), dir.resolve("config.json")));
    }

    private static void addCustomer(CollectionsWorkspaceService service, String name, String reference,
                                    String iban) throws Exception {
        NewCustomerMandate input = new NewCustomerMandate();
        input.creditorProfileId = CREDITOR.getId();
        input.customerName = name;
        input.mandateReference = reference;
        input.debtorIban = iban;
        input.signatureDate = LocalDate.now().minusDays(10);
        input.scheme = DirectDebitScheme.CORE;
        service.addCustomerWithMandate(input);
    }

    /**
     * Adds a customer with a mandate and a beneficiary, then sets up backups the way the
     * Collections and Payments screens attach to the shared service, and waits for the first one.
     */
    private void backUpOriginalData(BackupWork more) throws Exception {
        // The backups folder must exist before configure points the service at it.
        Files.createDirectories(dir.resolve("backups"));
        try (CollectionsWorkspaceService collections = openCollections();
             PaymentsWorkspaceService payments = openPayments();
             BackupService backup = new BackupService(collections(), payments())) {
            addCustomer(collections, "Ada Lovelace", "MANDATE-1", ADA_IBAN);
            payments.addBeneficiary(new BeneficiaryInput("Acme Supplies", ACME_IBAN, "NWBKGB2LXXX"));
            // Both suppliers are attached before configure, so the first backup covers both
            // workspaces.
            backup.attach(collections::captureBackupSnapshot);
            backup.attachPayments(payments::captureBackupSnapshot);
            backup.configure(dir.resolve("backups"), PASSWORD.toCharArray());
            // Waits up to 60 seconds. false means the backup did not finish, and the last error
            // becomes the message.
            assertTrue(backup.flushPending(60_000L), backup.status().getLastError());
            more.run(backup);
        }
    }

    /** Backs up the original data, then changes it; returns the backup file. */
    private Path backUpThenChangeData() throws Exception {
        // No extra work, so the single backup file holds only the original data.
        backUpOriginalData(backup -> { });
        Path file = backupFiles().get(0);
        try (CollectionsWorkspaceService collections = openCollections();
             PaymentsWorkspaceService payments = openPayments()) {
            // Added after the backup, so a restore that works makes this customer and the second
            // beneficiary disappear.
            addCustomer(collections, "Grace Hopper", "MANDATE-2", "DE89370400440532013000");
            payments.addBeneficiary(new BeneficiaryInput("Globex", "DE02120300000000202051", "BYLADEM1001"));
        }
        return file;
    }

    private List<Path> backupFiles() throws Exception {
        try (Stream<Path> files = Files.list(dir.resolve("backups"))) {
            // Only files with the backup extension count, sorted by path.
            return files.filter(f -> f.toString().endsWith(BackupWriter.EXTENSION)).sorted().toList();
        }
    }

    private List<String> customerNames() throws Exception {
        try (CollectionsWorkspaceService collections = openCollections()) {
            return collections.snapshot().customers().stream().map(Customer::getName).sorted().toList();
        }
    }

    private List<String> beneficiaryNames() throws Exception {
        try (PaymentsWorkspaceService payments = openPayments()) {
            return payments.snapshot().beneficiaries().stream().map(Beneficiary::getName).sorted().toList();
        }
    }

    @Test
    void backupIsEncryptedAndOnlyTheNewestRestorePointsAreKept() throws Exception {
        backUpOriginalData(backup -> {
            List<Path> first = backupFiles();
            assertEquals(1, first.size());
            // ISO-8859-1 maps each byte to one character, so any plain text in the file would show
            // up as a substring.
            String bytes = new String(Files.readAllBytes(first.get(0)), StandardCharsets.ISO_8859_1);
            // A plain package would show its entry names even where the JSON itself is compressed.
            for (String plain : List.of("Ada Lovelace", ADA_IBAN, "Acme Supplies", ACME_IBAN, "workspace.json")) {
                assertFalse(bytes.contains(plain), plain);
            }

            // One more backup than the policy keeps unconditionally, all in the same month.
            for (int i = 0; i < RetentionPolicy.KEEP_RECENT; i++) {
                backup.backUpNow();
                assertTrue(backup.flushPending(60_000L), backup.status().getLastError());
            }
            List<Path> kept = backupFiles();
            // With one more made than are kept, exactly one is removed, and it must be the first.
            assertEquals(RetentionPolicy.KEEP_RECENT, kept.size(), kept.toString());
            assertFalse(kept.contains(first.get(0)), "the oldest backup is pruned");
        });
    }

    @Test
    void restoreRefusesAWrongPasswordAndBringsTheBackedUpDataBack() throws Exception {
        Path file = backUpThenChangeData();
        RestoreService restore = restoreService();

        // A wrong password fails in inspect with BackupAuthenticationException. Both customers are
        // still present, so nothing was changed.
        assertThrows(BackupAuthenticationException.class,
                () -> restore.inspect(file, "wrong horse battery".toCharArray()));
        assertEquals(List.of("Ada Lovelace", "Grace Hopper"), customerNames());

        VerifiedBackup verified = restore.inspect(file, PASSWORD.toCharArray());
        restore.restore(verified, PASSWORD.toCharArray(), false);

        // Only the backed-up customer and beneficiary remain after the restore.
        assertEquals(List.of("Ada Lovelace"), customerNames());
        assertEquals(List.of("Acme Supplies"), beneficiaryNames());
    }

    @Test
    void startupRecoveryRollsBackARestoreInterruptedMidSwap() throws Exception {
        Path file = backUpThenChangeData();
        RestoreService restore = restoreService();
        VerifiedBackup verified = restore.inspect(file, PASSWORD.toCharArray());
        // The first restored file is in place and the current one set aside when the "crash" hits.
        restore.hook = step -> {
            if (step == RestoreTransaction.Step.NEW_MOVED_IN) {
                throw new Crash();
            }
        };
        // The Crash escapes restore, and the collections folder still records a restore in
        // progress.
        assertThrows(Crash.class, () -> restore.restore(verified, PASSWORD.toCharArray(), false));
        assertTrue(RestoreRecovery.restorePending(collections()));

        // Recovery runs over both folders and rolls back to the data from before the restore, so
        // the second customer and beneficiary are present again.
        RestoreRecovery.recoverAtStartup(collections(), payments());

        // Checked before any workspace is opened, since opening would recover on its own.
        assertFalse(RestoreRecovery.restorePending(collections()));
        assertEquals(List.of("Ada Lovelace", "Grace Hopper"), customerNames());
        assertEquals(List.of("Acme Supplies", "Globex"), beneficiaryNames());
    }

    @Test
    void aRestoreWhoseCommitCannotBeRecordedIsUndoneWithTheFilesItAdded() throws Exception {
        Path file = backUpThenChangeData();
        // profiles.json does not exist before the restore, so any copy the restore brings in has
        // to be removed when it is undone.
        Path profiles = dir.resolve("profiles.json");
        assertFalse(Files.exists(profiles));
        RestoreService restore = restoreService();
        VerifiedBackup verified = restore.inspect(file, PASSWORD.toCharArray());
        // A folder where the journal's temporary file goes fails the committed journal's write,
        // as a full disk would, after every file has been swapped in.
        restore.hook = step -> {
            if (step == RestoreTransaction.Step.SWAPPED) {
                // A directory at the journal's temporary file path makes the write of the
                // committed journal fail with an IOException.
                Files.createDirectory(collections().resolve(RestoreTransaction.JOURNAL_FILE + ".tmp"));
            }
        };
        // The restore fails once every file has been swapped in, and it undoes itself before the
        // exception reaches the test.
        assertThrows(IOException.class, () -> restore.restore(verified, PASSWORD.toCharArray(), false));

        assertFalse(Files.exists(profiles), "a restored file with no earlier version is removed again");
        // The customers are back to the data from before the restore.
        assertEquals(List.of("Ada Lovelace", "Grace Hopper"), customerNames());
    }
}
