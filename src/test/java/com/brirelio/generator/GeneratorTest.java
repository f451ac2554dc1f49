/*
 * Exercises Generator through two entry points: runCommandLine, which takes arguments and two
 * print streams and returns an exit code, and the instance methods a window calls, which report
 * back through a GenerationView. Before each test, the trial state is cleared and the
 * sepa.config.file system property is pointed at a settings file in the temporary folder. After
 * each test, both are put back. Tests that expect output start a trial first, then check each
 * written XML file against its XSD through XsdValidator. The exit codes seen here are 0 for
 * success, 1 for refused input or licence, and 2 for wrong arguments.
 */
package com.brirelio.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirelio.model.PainVersion;
import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.model.dd.DirectDebitVersion;
import com.brirelio.pro.collections.imports.CustomerImportTable;
import com.brirelio.pro.license.ProLicensing;
import com.brirelio.pro.license.TrialService;
import com.brirelio.pro.mapping.ImportMapping;
import com.brirelio.pro.mapping.PaymentKind;
import com.brirelio.pro.schema.SepaSchema;
import com.brirelio.pro.schema.XsdValidator;
import com.brirelio.pro.ui.ValidationReportOutcome;
import com.brirelio.view.AppEdition;
import com.brirelio.view.GenerationView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line and the calls the window makes, run through Generator. */
class GeneratorTest {

    /**
     * Written as settings.json before each test, these settings supply the debtor, the initiating
     * party and the direct debit creditor that generation reads. Deleting the file leaves the
     * generator with no company profile.
     */
    static final String SETTINGS = """
            {"debtor": {"name": "Acme SARL", "iban": "FR7630006000011234567890189", "bic": "BNPAFRPP",
              "address": {"town": "Paris", "country": "FR"}},
             "initiatingParty": {"name": "Acme SARL", "siret": "12345678901234", "schemeCode": "SRET"},
             "directDebitCreditor": {"name": "Club e.V.", "iban": "DE89370400440532013000",
              "creditorId": "FR72ZZZ123456"}}
            """;
    /**
     * Two credit transfer rows. The first amount is quoted because it uses a decimal comma, so
     * 1250,5 plus 10 gives the 1260.50 total that the summary checks look for.
     */
    static final String CT = "end_to_end_id,amount,name,IBAN,BIC,information\n"
            + "INV-1,\"1250,5\",Müller GmbH,DE89370400440532013000,COBADEFFXXX,Invoice 1\n"
            + "INV-2,10,Jan de Vries,NL91ABNA0417164300,ABNANL2A,\n";
    /**
     * One direct debit row with mandate id, signature date and sequence type, and an empty BIC.
     * Without --type=dd this header is refused.
     */
    static final String DD = "name,IBAN,BIC,amount,end_to_end_id,information,mandate_id,mandate_signature_date,sequence_type\n"
            + "Bob Miller,DE02120300000000202051,,40.5,E2E-1,Membership,M-1,2024-01-15,RCUR\n";

    /**
     * JUnit gives each test a fresh folder, so settings and generated files from one test are not
     * seen by the next.
     */
    @TempDir
    Path dir;
    /**
     * Holds the property value found before the test, so restore can set it back, or clear it when
     * there was none.
     */
    private String previousConfig;
    /**
     * out and err collect everything runCommandLine prints during one test and are never reset, so
     * later checks in a test also see text from earlier runs.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeEach
    void freshHomeWithSettings() throws Exception {
        // Makes sure the marker file's folder exists before the trial state is cleared and later
        // started.
        Files.createDirectories(TrialService.defaultMarkerFile().getParent());
        clearTrial();
        // Saved before being overwritten, because the property is shared by the whole JVM and
        // other tests may rely on its value.
        previousConfig = System.getProperty("sepa.config.file");
        Files.writeString(dir.resolve("settings.json"), SETTINGS);
        // Points configuration loading at the temporary settings file for the rest of this test.
        System.setProperty("sepa.config.file", dir.resolve("settings.json").toString());
    }

    @AfterEach
    void restore() throws Exception {
        // Clears the trial again so that a trial started by this test does not unlock the command
        // line for the next one.
        clearTrial();
        if (previousConfig == null) {
            System.clearProperty("sepa.config.file");
        } else {
            System.setProperty("sepa.config.file", previousConfig);
        }
    }

    /** The test home outlives a build, so each test starts as on a computer that never ran a trial. */
    private static void clearTrial() throws Exception {
        // Trial state is kept in two places here, the trial preferences and the marker file, so
        // both are removed.
        AppEdition.preferences("trial").clear();
        Files.deleteIfExists(TrialService.defaultMarkerFile());
    }

    /** Starts the trial as the licence gate does when the user clicks "Start 14-day free trial". */
    private static void startTrial() {
        assertTrue(ProLicensing.trial().start().isActive());
    }

    /**
     * Wraps out and err in UTF-8 print streams with autoflush on, so the buffers hold the full
     * text as soon as the call returns. Returns the exit code.
     */
    private int cli(String... args) {
        return Generator.runCommandLine(args, new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(err, true, StandardCharsets.UTF_8));
    }

    /**
     * Writes content to the named file in the temporary folder and returns its path.
     */
    private Path file(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content);
    }

    private void assertSchemaValid(Path xml, SepaSchema schema) throws Exception {
        // The generated XML is used as the failure message, so a schema failure shows exactly what
        // was written.
        assertTrue(new XsdValidator().validate(xml, schema).isValid(), Files.readString(xml));
    }

    @Test
    void commandLineIsRefusedWithoutLicenceOrTrial() throws Exception {
        Path out = dir.resolve("out.xml");
        // With no trial or licence, the run exits with 1 and no output file is created.
        assertEquals(1, cli(file("input.csv", CT).toString(), out.toString()));
        assertFalse(Files.exists(out));
    }

    @Test
    void commandLineWritesEachPain001VersionThatPassesItsSchema() throws Exception {
        startTrial();
        Path input = file("input.csv", CT);
        // One run per PainVersion constant. Each writes a file named after its version code and is
        // checked against that version's own schema.
        for (PainVersion version : PainVersion.values()) {
            Path xml = dir.resolve(version.getCode() + ".xml");
            assertEquals(0, cli("--version=" + version.getCode(), input.toString(), xml.toString()), err.toString());
            assertSchemaValid(xml, SepaSchema.forPainVersion(version));
        }
        // out accumulates over every iteration, so this proves at least one run printed the
        // summary: 2 rows, 1250.50 + 10 = 1260.50 EUR.
        assertTrue(out.toString().contains("Transactions: 2, total: 1260.50 EUR"), out.toString());
    }

    @Test
    void commandLineWritesDirectDebitsForBothPain008Versions() throws Exception {
        startTrial();
        Path input = file("dd.csv", DD);
        for (DirectDebitVersion version : DirectDebitVersion.values()) {
            Path xml = dir.resolve(version.getCode() + ".xml");
            // --type=dd switches to direct debits. Each DirectDebitVersion is checked against its
            // own pain.008 schema.
            assertEquals(0, cli("--type=dd", "--version=" + version.getCode(), input.toString(), xml.toString()),
                    err.toString());
            assertSchemaValid(xml, SepaSchema.forDirectDebitVersion(version));
        }
    }

    @Test
    void excelInputGivesTheSamePaymentsAndImportTableAsItsCsv() throws Exception {
        startTrial();
        Path xlsx = dir.resolve("input.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream stream = Files.newOutputStream(xlsx)) {
            Sheet sheet = workbook.createSheet();
            String[] lines = CT.split("\n");
            for (int r = 0; r < lines.length; r++) {
                Row row = sheet.createRow(r);
                // The quoted decimal-comma amount is rewritten as 1250.5 so that splitting on
                // commas keeps six cells. The limit of -1 keeps the empty trailing information
                // cell of the second row.
                String[] cells = lines[r].replace("\"1250,5\"", "1250.5").split(",", -1);
                for (int c = 0; c < cells.length; c++) {
                    // Data rows store the amount in column 1 as a numeric cell, so the Excel
                    // reader has to turn a double into the same amount the CSV gives as text.
                    if (r > 0 && c == 1) {
                        row.createCell(c).setCellValue(Double.parseDouble(cells[c]));
                    } else {
                        row.createCell(c).setCellValue(cells[c]);
                    }
                }
            }
            workbook.write(stream);
        }
        Path fromCsv = dir.resolve("csv.xml");
        Path fromExcel = dir.resolve("excel.xml");
        assertEquals(0, cli(file("input.csv", CT).toString(), fromCsv.toString()), err.toString());
        assertEquals(0, cli(xlsx.toString(), fromExcel.toString()), err.toString());
        // The two files must match line for line once the per-run identifiers are dropped.
        assertEquals(withoutIds(fromCsv), withoutIds(fromExcel));

        // A Generator with a null view is enough for reading the import table, which reports
        // nothing to a window.
        CustomerImportTable table = new Generator(null).readCustomerImportTable(xlsx.toString());
        assertEquals(List.of("end_to_end_id", "amount", "name", "IBAN", "BIC", "information"), table.getHeaders());
        // The numeric cell comes back as the text 1250.5.
        assertEquals("1250.5", table.getRows().get(0).getCells().get(1));
    }

    private static List<String> withoutIds(Path xml) throws Exception {
        List<String> lines = new ArrayList<>(Files.readAllLines(xml));
        // Message id, creation time and payment information id change on every run, so every line
        // containing one of them is removed before comparing.
        lines.removeIf(line -> line.contains("MsgId") || line.contains("CreDtTm") || line.contains("PmtInfId"));
        return lines;
    }

    @Test
    void badInputIsRefusedWithTheReason() throws Exception {
        startTrial();
        Path xml = dir.resolve("out.xml");
        // Changing the last IBAN digit breaks the checksum of the second data row. It is reported
        // as Row 3 because the header counts as row 1.
        assertEquals(1, cli(file("bad.csv", CT.replace("NL91ABNA0417164300", "NL91ABNA0417164301")).toString(),
                xml.toString()));
        assertTrue(err.toString().contains("Row 3: IBAN checksum is invalid"), err.toString());

        // Direct debit input without --type=dd is refused with exit 1. out.xml is still absent
        // after both refused runs.
        assertEquals(1, cli(file("dd.csv", DD).toString(), xml.toString()));
        assertTrue(err.toString().contains("Use --type=dd"), err.toString());
        assertFalse(Files.exists(xml));

        // An unknown version code and a missing output argument both exit with 2, and the usage
        // text appears in err.
        assertEquals(2, cli("--version=08", "input.csv", "out.xml"));
        assertEquals(2, cli("input.csv"));
        assertTrue(err.toString().contains("Usage: "), err.toString());
    }

    @Test
    void windowGeneratesWithAMappingAndItsReportCarriesTheSchemaResult() throws Exception {
        // The fake view records what the generator reports, in order: the summary table joined
        // with |, the output path on success, and errors prefixed with "error: " so they can be
        // told apart.
        List<String> shown = new ArrayList<>();
        GenerationView view = new GenerationView() {
            @Override
            public void showSuccessMessage(String message, String filePath) {
                shown.add(filePath);
            }

            @Override
            public void showTableResult(List<String> message) {
                shown.add(String.join("|", message));
            }

            @Override
            public void showErrorMessage(String errorMessage) {
                shown.add("error: " + errorMessage);
            }
        };
        Generator generator = new Generator(view);
        // The header is replaced with the bank export's own column names, so the standard columns
        // can only be found through the mapping.
        String input = file("bank-export.csv", CT.replace("end_to_end_id,amount,name,IBAN,BIC,information",
                "Ref,Betrag,Empfaenger,Konto,Bank,Zweck")).toString();
        // Maps each internal column name to the source header it is read from.
        ImportMapping mapping = ImportMapping.create("Bank export", PaymentKind.CREDIT_TRANSFER, Map.of(
                "end_to_end_id", "Ref", "amount", "Betrag", "name", "Empfaenger", "IBAN", "Konto", "BIC", "Bank",
                "information", "Zweck"));
        assertEquals(List.of("Ref", "Betrag", "Empfaenger", "Konto", "Bank", "Zweck"),
                generator.readSourceHeaders(input));

        // A date three days ahead is accepted. The later run uses yesterday so that generation
        // fails.
        LocalDate date = LocalDate.now().plusDays(3);
        Path xml = dir.resolve("mapped.xml");
        generator.generateWithMapping(input, xml.toString(), date, PainVersion.PAIN_001_001_09, mapping);
        // The table result comes first (count 2, total 1260.50, date), then the success path of
        // the written file.
        assertEquals(List.of("2|1260.50|" + date, xml.toString()), shown);
        assertSchemaValid(xml, SepaSchema.PAIN_001_001_09);

        Path html = dir.resolve("report.html");
        // The report is built from the same input and mapping. It names the generated file and
        // includes the schema section from the preceding successful run.
        ValidationReportOutcome outcome = generator.exportValidationReport(input, html.toString(), date,
                PainVersion.PAIN_001_001_09, mapping, "Acme");
        assertTrue(outcome.isSuccess(), outcome.getMessage());
        assertEquals(0, outcome.getErrorCount());
        String report = Files.readString(html);
        assertTrue(report.contains("XSD schema validation of the generated file") && report.contains("mapped.xml"));

        // A failed run forgets the earlier schema result, so the next report no longer shows it.
        generator.generateWithMapping(input, xml.toString(), LocalDate.now().minusDays(1),
                PainVersion.PAIN_001_001_09, mapping);
        // Index 2 is the first entry after the two recorded by the successful run.
        assertTrue(shown.get(2).startsWith("error: "), shown.toString());
        // Rebuilding the report after the failed run must leave out the schema section.
        generator.exportValidationReport(input, html.toString(), date, PainVersion.PAIN_001_001_09, mapping, "Acme");
        assertFalse(Files.readString(html).contains("XSD schema validation of the generated file"));
    }

    @Test
    void windowAsksANewUserForACompanyProfileBeforeGenerating() throws Exception {
        List<String> errors = new ArrayList<>();
        Generator generator = new Generator(new GenerationView() {
            @Override
            public void showSuccessMessage(String message, String filePath) {
            }

            @Override
            public void showTableResult(List<String> message) {
            }

            @Override
            public void showErrorMessage(String errorMessage) {
                errors.add(errorMessage);
            }
        });
        // Removing settings.json leaves no company profile, so the first two generate calls report
        // an error instead of writing.
        Files.delete(dir.resolve("settings.json"));
        LocalDate date = LocalDate.now().plusDays(3);
        String missing = dir.resolve("missing.csv").toString();
        generator.generate(file("ct.csv", CT).toString(), dir.resolve("ct.xml").toString(), date,
                PainVersion.PAIN_001_001_09);
        generator.generateDirectDebit(file("dd.csv", DD).toString(), dir.resolve("dd.xml").toString(), date,
                DirectDebitScheme.CORE, DirectDebitVersion.PAIN_008_001_08);
        // A missing input file is reported with its path. The three errors are checked in the
        // order of the calls.
        generator.generate(missing, dir.resolve("x.xml").toString(), date, PainVersion.PAIN_001_001_09);
        assertEquals(3, errors.size(), errors.toString());
        assertTrue(errors.get(0).startsWith("The debtor information has not been configured yet. Create a debtor"));
        assertTrue(errors.get(1).startsWith("The direct debit creditor information has not been configured yet."));
        assertTrue(errors.get(2).contains(missing), errors.get(2));
    }
}
