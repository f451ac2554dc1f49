package com.brirelio.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirelio.model.Document;
import com.brirelio.model.PainVersion;
import com.brirelio.pro.schema.SchemaValidationResult;
import com.brirelio.pro.schema.SepaSchema;
import com.brirelio.pro.schema.XsdValidator;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Credit-transfer generation from a CSV with the standard columns and the debtor settings. */
class CsvToBeansTest {

    /** The debtor as the settings file holds it, with raw IBAN/BIC and a lower-case country. */
    static final String SETTINGS = """
            {"debtor": {"name": "Acme SARL", "iban": "fr76 3000 6000 0112 3456 7890 189", "bic": "bnpafrpp",
              "address": {"street": "Rue de la Paix", "buildingNumber": "1", "postcode": "75002",
                          "town": "Paris", "country": "fr"}},
             "initiatingParty": {"name": "Acme SARL", "siret": "12345678901234", "schemeCode": "SRET"}}
            """;

    static final String HEADER = "end_to_end_id,amount,name,IBAN,BIC,information,street,building_number,postcode,town,country\n";

    /** Two payments, the second with every optional cell empty. */
    static final String ROWS = HEADER
            + "INV-1,\"1250,5\",Müller GmbH,de89 3704 0044 0532 0130 00,cobadeffxxx,Invoice 1,Hauptstr.,5,10115,Berlin,de\n"
            + "INV-2,10,Jan de Vries,NL91ABNA0417164300,,,,,,,\n";

    @TempDir
    Path dir;

    private String previousConfig;

    @BeforeEach
    void pointAtSettings() throws Exception {
        previousConfig = System.getProperty("sepa.config.file");
        Path settings = dir.resolve("settings.json");
        Files.writeString(settings, SETTINGS);
        System.setProperty("sepa.config.file", settings.toString());
    }

    @AfterEach
    void restoreSettings() {
        if (previousConfig == null) {
            System.clearProperty("sepa.config.file");
        } else {
            System.setProperty("sepa.config.file", previousConfig);
        }
    }

    private Path csv(String content) throws Exception {
        Path file = dir.resolve("input.csv");
        // With a BOM, as the program's own templates are written.
        Files.write(file, ("\uFEFF" + content).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String generate(PainVersion version, String rows, List<String> expectedTable) throws Exception {
        LocalDate date = LocalDate.now().plusDays(3);
        CsvToBeans csvToBeans = new CsvToBeans(date);
        if (version != PainVersion.PAIN_001_001_02) {
            csvToBeans.allowMissingCreditorAgent();
        }
        Document document = csvToBeans.read(csv(rows).toString());
        Path out = dir.resolve(version.getSchemaId() + ".xml");
        PainWriter.forVersion(version).write(document, out.toString());
        SchemaValidationResult result = new XsdValidator().validate(out, SepaSchema.forPainVersion(version));
        assertTrue(result.isValid(), version + ": " + (result.isValid() ? "" : result.getFindings().get(0).getMessage()));
        assertEquals(expectedTable.get(0), csvToBeans.getTableResult().get(0));
        assertEquals(expectedTable.get(1), csvToBeans.getTableResult().get(1));
        assertEquals(date.toString(), csvToBeans.getTableResult().get(2));
        return Files.readString(out);
    }

    @Test
    void csvBecomesEachPain001VersionThatPassesTheBundledSchema() throws Exception {
        // .02 needs every creditor BIC, so it gets the first row only.
        String v02 = generate(PainVersion.PAIN_001_001_02, HEADER + ROWS.split("\n")[1] + "\n", List.of("1", "1250.50"));
        assertTrue(v02.contains("<BIC>COBADEFFXXX</BIC>") && v02.contains("<IBAN>FR7630006000011234567890189</IBAN>"));
        assertTrue(v02.contains("<Id>12345678901234</Id>") && !v02.contains("SRET"));

        String v03 = generate(PainVersion.PAIN_001_001_03, ROWS, List.of("2", "1260.50"));
        assertTrue(v03.contains("<Cd>SRET</Cd>") && v03.contains("<AdrLine>Hauptstr. 5</AdrLine>"));

        String v09 = generate(PainVersion.PAIN_001_001_09, ROWS, List.of("2", "1260.50"));
        assertTrue(v09.contains("<BICFI>COBADEFFXXX</BICFI>") && v09.contains("<TwnNm>Paris</TwnNm>"));
        assertTrue(v09.contains("<Ctry>DE</Ctry>") && v09.contains("<InstdAmt Ccy=\"EUR\">1250.50</InstdAmt>"));
    }

    @Test
    void anEmptyOptionalCellGivesNoElement() throws Exception {
        String v09 = generate(PainVersion.PAIN_001_001_09, HEADER + ROWS.split("\n")[2] + "\n", List.of("1", "10.00"));
        // The debtor keeps its agent and address; the creditor has neither, nor a remittance.
        assertEquals(1, v09.split("<BICFI>", -1).length - 1);
        assertEquals(1, v09.split("<PstlAdr>", -1).length - 1);
        assertFalse(v09.contains("CdtrAgt") || v09.contains("RmtInf") || v09.contains("/>"));

        // Without allowMissingCreditorAgent (pain.001.001.02) the missing BIC is an error.
        Exception e = assertThrows(Exception.class,
                () -> new CsvToBeans(LocalDate.now()).read(csv(HEADER + ROWS.split("\n")[2] + "\n").toString()));
        assertTrue(e.getMessage().contains("Row 2: The creditor BIC is mandatory"), e.getMessage());
    }

    @Test
    void everyBadRowIsReportedWithItsLine() throws Exception {
        String rows = HEADER
                + "INV-1,10,Bob,DE89370400440532013000,,,,,,,\n"
                + "INV-2,10,Eve,DE89370400440532013001,,,,,,,\n"
                + "INV-3,0,Al\u0001ice,DE89370400440532013000,,,,,Lyon,,\n";
        CsvToBeans csvToBeans = new CsvToBeans(LocalDate.now());
        csvToBeans.allowMissingCreditorAgent();
        Exception e = assertThrows(Exception.class, () -> csvToBeans.read(csv(rows).toString()));
        assertFalse(e.getMessage().contains("Row 2"), e.getMessage());
        assertTrue(e.getMessage().contains("Row 3: IBAN checksum is invalid"), e.getMessage());
        assertTrue(e.getMessage().contains("Row 4: The amount must be greater than 0."), e.getMessage());
        assertTrue(e.getMessage().contains("Row 4: Town/City and country are required"), e.getMessage());
        assertTrue(e.getMessage().contains("Row 4: The field \"name\" contains the character U+0001 at position 3"),
                e.getMessage());

        assertThrows(IllegalArgumentException.class, () -> new CsvToBeans(LocalDate.now().minusDays(1)));
        assertThrows(Exception.class, () -> new CsvToBeans(LocalDate.now()).read(csv(HEADER).toString()));
    }
}
