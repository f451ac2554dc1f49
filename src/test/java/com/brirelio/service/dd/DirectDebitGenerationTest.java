/*
 * Generates a direct-debit file for every DirectDebitVersion from one two-row CSV and checks each
 * output against its bundled XSD. A settings JSON supplies the creditor, and the sepa.config.file
 * property points at it only inside the try, with the previous value restored in the finally
 * block. Each loop pass builds a new DirectDebitCsvToBeans, reads the CSV into a Document008,
 * writes it with that version's writer and validates it.
 */
package com.brirelio.service.dd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.model.dd.DirectDebitVersion;
import com.brirelio.model.pain008.Document008;
import com.brirelio.pro.schema.SchemaValidationResult;
import com.brirelio.pro.schema.SepaSchema;
import com.brirelio.pro.schema.XsdValidator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A direct-debit CSV becomes pain.008.001.08 and .02 through DirectDebitCsvToBeans and the writers. */
class DirectDebitGenerationTest {

    @TempDir
    Path dir;

    @Test
    void directDebitCsvBecomesEachPain008VersionThatPassesTheBundledSchema() throws Exception {
        String previousConfig = System.getProperty("sepa.config.file");
        Path settings = dir.resolve("settings.json");
        Files.writeString(settings, """
                {"directDebitCreditor": {"name": "Club e.V.", "iban": "de89 3704 0044 0532 0130 00",
                  "creditorId": "FR72 ZZZ 123456", "initiatingPartyId": "12345678901234",
                  "initiatingPartySchemeCode": "SRET"}}
                """);
        Path csv = dir.resolve("collections.csv");
        // Row one quotes the amount 40,5 so its decimal comma is not read as a separator, leaves
        // BIC empty and writes rcur in lower case; row two has an empty information cell and FRST.
        // Total 40.50 + 20 = 60.50.
        Files.writeString(csv, "name,IBAN,BIC,amount,end_to_end_id,information,mandate_id,mandate_signature_date,sequence_type\n"
                + "Bob Miller,DE02120300000000202051,,\"40,5\",E2E-1,Membership,M-1,2024-01-15,rcur\n"
                + "Eve Smith,NL91ABNA0417164300,ABNANL2A,20,E2E-2,,M-2,2024-02-01,FRST\n");
        System.setProperty("sepa.config.file", settings.toString());
        try {
            for (DirectDebitVersion version : DirectDebitVersion.values()) {
                DirectDebitCsvToBeans csvToBeans = new DirectDebitCsvToBeans(LocalDate.now().plusDays(5),
                        DirectDebitScheme.CORE);
                Document008 document = csvToBeans.read(csv.toString());
                Path out = dir.resolve(version.getSchemaId() + ".xml");
                DirectDebitWriter.forVersion(version).write(document, out.toString());
                SchemaValidationResult result = new XsdValidator().validate(out,
                        SepaSchema.forDirectDebitVersion(version));
                assertTrue(result.isValid(), version + ": "
                        + (result.isValid() ? "" : result.getFindings().get(0).getMessage()));
                // The first two table entries are the transaction count and the total, 2 and 60.50
                // for both versions.
                assertEquals(List.of("2", "60.50"), csvToBeans.getTableResult().subList(0, 2));
                String xml = Files.readString(out);
                // One payment block per sequence type, FRST before RCUR.
                assertTrue(xml.indexOf("<SeqTp>FRST</SeqTp>") < xml.indexOf("<SeqTp>RCUR</SeqTp>"), xml);
                // The creditor id from the settings appears without its spaces, and the empty
                // information cell produces no empty Ustrd.
                assertTrue(xml.contains("FR72ZZZ123456") && !xml.contains("<Ustrd></Ustrd>"), xml);
            }
        } finally {
            if (previousConfig == null) {
                System.clearProperty("sepa.config.file");
            } else {
                System.setProperty("sepa.config.file", previousConfig);
            }
        }
    }
}
