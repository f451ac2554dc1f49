/*
 * Exercises the two-step beneficiary import. previewBeneficiaryImport classifies each table row
 * against the stored beneficiaries. applyBeneficiaryImport takes that preview back and refuses it
 * when the beneficiaries changed in between. The file also checks that
 * BeneficiaryImportMapping.suggest leaves a field unmapped when its header appears twice in
 * different case.
 */
package com.brirelio.pro.payments;

import com.brirelio.pro.collections.imports.CustomerImportTable;
import com.brirelio.pro.payments.imports.BeneficiaryImportField;
import com.brirelio.pro.payments.imports.BeneficiaryImportMapping;
import com.brirelio.pro.payments.imports.BeneficiaryImportPlan;
import com.brirelio.pro.payments.imports.BeneficiaryImportResult;
import com.brirelio.pro.payments.imports.ImportKind;
import com.brirelio.pro.payments.model.Beneficiary;
import com.brirelio.pro.payments.store.PaymentsStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PaymentsWorkspaceServiceTest {

    @TempDir
    Path dir;

    @Test
    void staleBeneficiaryImportPreviewIsRefusedAndAFreshOneApplies() throws Exception {
        // The service is closed by try-with-resources when the test ends.
        try (PaymentsWorkspaceService service = PaymentsWorkspaceService.open(
                new PaymentsStore(dir.resolve("payments")), id -> null, dir.resolve("collections"))) {
            BeneficiaryInput input = new BeneficiaryInput("Acme", "DE89370400440532013000", "COBADEFFXXX");
            input.reference = "ACME";
            input.defaultAmount = "10.00";
            Beneficiary acme = service.addBeneficiary(input);

            CustomerImportTable table = CustomerImportTable.read(new StringReader(
                    "Beneficiary name,Beneficiary reference,IBAN,Default amount\n"
                            + "Acme,ACME,DE89370400440532013000,12.50\n"));
            BeneficiaryImportMapping mapping = BeneficiaryImportMapping.suggest(table.getHeaders());
            BeneficiaryImportPlan preview = service.previewBeneficiaryImport(table, mapping);
            assertEquals(1, preview.count(ImportKind.UPDATE));

            input.defaultAmount = "11.00";
            // Changing the beneficiary after the preview makes that preview stale.
            service.updateBeneficiary(acme.getId(), input);
            PaymentValidationException stale = assertThrows(PaymentValidationException.class,
                    () -> service.applyBeneficiaryImport(table, mapping, preview, Set.of(2), false));
            assertTrue(stale.getMessage().contains("changed since the preview"), stale.getMessage());

            // A preview taken after the change is accepted, and the table's 12.50 replaces the
            // 11.00 set in between.
            BeneficiaryImportResult result = service.applyBeneficiaryImport(table, mapping,
                    service.previewBeneficiaryImport(table, mapping), Set.of(2), false);
            assertEquals(1, result.getUpdated());
            assertEquals("12.50", service.snapshot().beneficiaries().get(0).getDefaultAmount());
        }
    }

    @Test
    void aHeaderRepeatedInAnotherCaseIsNotSuggested() {
        // "IBAN" and "iban" are one column name twice, so neither may be pre-selected.
        BeneficiaryImportMapping mapping = BeneficiaryImportMapping.suggest(
                List.of("Beneficiary name", "IBAN", "iban"));
        assertEquals("Beneficiary name", mapping.column(BeneficiaryImportField.NAME));
        // If IBAN is wrongly mapped, the failure message shows which column was chosen.
        assertFalse(mapping.isMapped(BeneficiaryImportField.IBAN), mapping.column(BeneficiaryImportField.IBAN));
    }
}
