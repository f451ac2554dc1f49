/*
 * Builds a payment batch into a pain.001.001.09 document, writes it with PainWriter and validates
 * the file against the bundled XSD. The test covers the builder's amount parsing, text trimming
 * and BIC handling together with the written XML. The debtor profile, two beneficiaries and a
 * two-line draft batch are assembled in memory, and the batch's lines refer to beneficiaries by
 * id.
 */
package com.brirelio.pro.payments.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirelio.model.InitiatingPartyIdentifier;
import com.brirelio.model.PainVersion;
import com.brirelio.model.PostalAddress;
import com.brirelio.pro.payments.model.Beneficiary;
import com.brirelio.pro.payments.model.PaymentBatch;
import com.brirelio.pro.payments.model.PaymentBatchStatus;
import com.brirelio.pro.payments.model.PaymentLine;
import com.brirelio.pro.payments.model.PaymentsWorkspace;
import com.brirelio.pro.profile.DebtorProfile;
import com.brirelio.pro.schema.SchemaValidationResult;
import com.brirelio.pro.schema.SepaSchema;
import com.brirelio.pro.schema.XsdValidator;
import com.brirelio.service.PainWriter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Payments export builds its pain.001 document through CsvToBeans. */
class PaymentDocumentBuilderTest {

    @TempDir
    Path dir;

    @Test
    void aPaymentBatchBecomesAPain00109FileThatPassesTheBundledSchema() throws Exception {
        // The IBAN contains spaces and the BIC is lower case, as a user might type them.
        DebtorProfile debtor = DebtorProfile.create("Acme", "Acme SARL", "FR76 3000 6000 0112 3456 7890 189",
                "bnpafrpp", "Acme SARL", InitiatingPartyIdentifier.of("12345678901234", "SRET", null, null),
                new PostalAddress("Rue de la Paix", "1", "75002", "Paris", "FR"));
        PaymentsWorkspace workspace = PaymentsWorkspace.empty();
        // b1 has no BIC and a lower-case country code; b2 carries a BIC.
        workspace.beneficiaries().add(new Beneficiary("b1", "Müller GmbH", "DE89370400440532013000", null, null,
                new PostalAddress(null, null, null, "Berlin", "de"), null, null, 0L));
        workspace.beneficiaries().add(new Beneficiary("b2", "Jan de Vries", "NL91ABNA0417164300", "ABNANL2A",
                null, null, null, null, 0L));
        // The execution date is today, taken from LocalDate.now().
        PaymentBatch batch = new PaymentBatch("p1", debtor.getId(), "March", LocalDate.now().toString(), null,
                PaymentBatchStatus.DRAFT, List.of(new PaymentLine("l1", "b1", "1250,5", " Invoice 1 "),
                        new PaymentLine("l2", "b2", "10", null)), null, null, 0L, 0L);

        PaymentDocumentBuilder.BuiltPayments built = new PaymentDocumentBuilder().build(workspace, batch, debtor,
                PaymentDocumentBuilder.endToEndPrefix(batch));
        assertEquals(PainVersion.PAIN_001_001_09, built.getVersion());
        assertEquals(2, built.getTransactionCount());
        // "1250,5" is read with a comma as the decimal separator: 1250.50 + 10 = 1260.50, written
        // with two decimals.
        assertEquals("1260.50", built.getTotalAmount());
        // A beneficiary without a BIC yields a line without one.
        assertEquals(null, built.getLines().get(0).getBic());

        Path out = dir.resolve("payments.xml");
        PainWriter.forVersion(built.getVersion()).write(built.getDocument(), out.toString());
        SchemaValidationResult result = new XsdValidator().validate(out, SepaSchema.PAIN_001_001_09);
        // The first finding's message is shown only when the file fails validation.
        assertTrue(result.isValid(), result.isValid() ? "" : result.getFindings().get(0).getMessage());
        String xml = Files.readString(out);
        // The remittance text " Invoice 1 " is written trimmed.
        assertTrue(xml.contains("<MsgId>" + built.getMessageId() + "</MsgId>") && xml.contains("<Ustrd>Invoice 1</Ustrd>"));
        assertTrue(xml.contains("<TwnNm>Berlin</TwnNm>") && xml.contains("<BICFI>ABNANL2A</BICFI>"), xml);
    }
}
