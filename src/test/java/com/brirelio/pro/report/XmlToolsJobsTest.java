/*
 * Drives each XML Tools controller end to end against files written into a temporary directory:
 * external XSD validation, postal-address readiness, migration of older pain.001 and pain.008
 * files to newer versions, and the HTML validation report of a CSV input file. Sample documents
 * sit in the text-block constants; write puts them on disk and read loads generated HTML or XML
 * back for substring checks. Each migrated file is checked a second time through valid, which
 * reruns the external validator without a report, so the migration tests also depend on that
 * validator accepting the target format. The CSV report test points the sepa.config.file system
 * property at a temporary JSON file and restores the previous value afterwards.
 */
package com.brirelio.pro.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirelio.model.PainVersion;
import com.brirelio.pro.diagnostics.DirectDebitFileValidationDiagnostics;
import com.brirelio.pro.diagnostics.Diagnostic;
import com.brirelio.pro.diagnostics.FileValidationDiagnostics;
import com.brirelio.pro.diagnostics.ValidationReportData;
import com.brirelio.pro.schema.SepaSchema;
import com.brirelio.pro.ui.AddressReadinessOutcome;
import com.brirelio.pro.ui.ExternalXmlValidationOutcome;
import com.brirelio.pro.ui.MigrationInspection;
import com.brirelio.pro.ui.MigrationOutcome;
import com.brirelio.pro.ui.ValidationReportOutcome;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The XML Tools jobs, each run through its controller as the XML Tools actions call it. */
class XmlToolsJobsTest {

    /**
     * A two-transaction pain.001.001.03 transfer whose GrpHdr opens on the third line of the text
     * block, which the MsgId removal in the validation test relies on. NbOfTxs 2 and CtrlSum 30.75
     * agree with the amounts 10.50 + 20.25, and the migration test expects that sum to reach the
     * pain.001.001.09 output.
     */
    private static final String PAIN_001_03 = """
            <?xml version="1.0" encoding="UTF-8"?>
            <Document xmlns="urn:iso:std:iso:20022:tech:xsd:pain.001.001.03"><CstmrCdtTrfInitn>
            <GrpHdr><MsgId>MSG-03</MsgId><CreDtTm>2025-01-10T10:00:00</CreDtTm><NbOfTxs>2</NbOfTxs>
            <CtrlSum>30.75</CtrlSum><InitgPty><Nm>Acme GmbH</Nm></InitgPty></GrpHdr>
            <PmtInf><PmtInfId>PMT-1</PmtInfId><PmtMtd>TRF</PmtMtd><BtchBookg>true</BtchBookg>
            <PmtTpInf><SvcLvl><Cd>SEPA</Cd></SvcLvl></PmtTpInf><ReqdExctnDt>2025-01-15</ReqdExctnDt>
            <Dbtr><Nm>Acme GmbH</Nm></Dbtr><DbtrAcct><Id><IBAN>DE89370400440532013000</IBAN></Id></DbtrAcct>
            <DbtrAgt><FinInstnId><BIC>COBADEFFXXX</BIC></FinInstnId></DbtrAgt><ChrgBr>SLEV</ChrgBr>
            <CdtTrfTxInf><PmtId><EndToEndId>E2E-1</EndToEndId></PmtId><Amt><InstdAmt Ccy="EUR">10.50</InstdAmt></Amt>
            <Cdtr><Nm>Bob Miller</Nm><PstlAdr><Ctry>DE</Ctry><AdrLine>Main Street 1</AdrLine></PstlAdr></Cdtr>
            <CdtrAcct><Id><IBAN>DE02120300000000202051</IBAN></Id></CdtrAcct><RmtInf><Ustrd>Invoice 1</Ustrd></RmtInf></CdtTrfTxInf>
            <CdtTrfTxInf><PmtId><EndToEndId>E2E-2</EndToEndId></PmtId><Amt><InstdAmt Ccy="EUR">20.25</InstdAmt></Amt>
            <Cdtr><Nm>Eve Smith</Nm></Cdtr><CdtrAcct><Id><IBAN>DE02100500000054540402</IBAN></Id></CdtrAcct></CdtTrfTxInf>
            </PmtInf></CstmrCdtTrfInitn></Document>
            """;

    /** German SEPA subset of pain.001.001.02: header Grpg, no PmtInfId, a creditor id with its issuer beside it. */
    private static final String PAIN_001_02 = """
            <?xml version="1.0" encoding="UTF-8"?>
            <Document xmlns="urn:iso:std:iso:20022:tech:xsd:pain.001.001.02"><pain.001.001.02>
            <GrpHdr><MsgId>MSG-02</MsgId><CreDtTm>2025-01-10T10:00:00</CreDtTm><NbOfTxs>1</NbOfTxs>
            <CtrlSum>12.50</CtrlSum><Grpg>GRPD</Grpg><InitgPty><Nm>Acme GmbH</Nm></InitgPty></GrpHdr>
            <PmtInf><PmtMtd>TRF</PmtMtd><PmtTpInf><SvcLvl><Cd>SEPA</Cd></SvcLvl></PmtTpInf>
            <ReqdExctnDt>2025-01-15</ReqdExctnDt><Dbtr><Nm>Acme GmbH</Nm></Dbtr>
            <DbtrAcct><Id><IBAN>DE89370400440532013000</IBAN></Id></DbtrAcct>
            <DbtrAgt><FinInstnId><BIC>COBADEFFXXX</BIC></FinInstnId></DbtrAgt><ChrgBr>SLEV</ChrgBr>
            <CdtTrfTxInf><PmtId><EndToEndId>E2E-1</EndToEndId></PmtId><Amt><InstdAmt Ccy="EUR">12.50</InstdAmt></Amt>
            <CdtrAgt><FinInstnId><BIC>DEUTDEFFXXX</BIC></FinInstnId></CdtrAgt><Cdtr><Nm>Bob Miller</Nm>
            <Id><PrvtId><CstmrNb>C-7</CstmrNb><Issr>Acme</Issr></PrvtId></Id></Cdtr>
            <CdtrAcct><Id><IBAN>DE02120300000000202051</IBAN></Id></CdtrAcct></CdtTrfTxInf>
            </PmtInf></pain.001.001.02></Document>
            """;

    /**
     * A single-transaction pain.008.001.02 collection with local instrument CORE and sequence
     * RCUR; the migration test expects CORE as the scheme and 1 as the transaction count read from
     * it.
     */
    private static final String PAIN_008_02 = """
            <?xml version="1.0" encoding="UTF-8"?>
            <Document xmlns="urn:iso:std:iso:20022:tech:xsd:pain.008.001.02"><CstmrDrctDbtInitn>
            <GrpHdr><MsgId>DD-02</MsgId><CreDtTm>2025-01-10T10:00:00</CreDtTm><NbOfTxs>1</NbOfTxs>
            <CtrlSum>40.00</CtrlSum><InitgPty><Nm>Club e.V.</Nm></InitgPty></GrpHdr>
            <PmtInf><PmtInfId>DD-PMT-1</PmtInfId><PmtMtd>DD</PmtMtd><PmtTpInf><SvcLvl><Cd>SEPA</Cd></SvcLvl>
            <LclInstrm><Cd>CORE</Cd></LclInstrm><SeqTp>RCUR</SeqTp></PmtTpInf><ReqdColltnDt>2025-02-01</ReqdColltnDt>
            <Cdtr><Nm>Club e.V.</Nm></Cdtr><CdtrAcct><Id><IBAN>DE89370400440532013000</IBAN></Id></CdtrAcct>
            <CdtrAgt><FinInstnId><BIC>COBADEFFXXX</BIC></FinInstnId></CdtrAgt><ChrgBr>SLEV</ChrgBr>
            <CdtrSchmeId><Id><PrvtId><Othr><Id>DE98ZZZ09999999999</Id><SchmeNm><Prtry>SEPA</Prtry></SchmeNm></Othr></PrvtId></Id></CdtrSchmeId>
            <DrctDbtTxInf><PmtId><EndToEndId>DD-E2E-1</EndToEndId></PmtId><InstdAmt Ccy="EUR">40.00</InstdAmt>
            <DrctDbtTx><MndtRltdInf><MndtId>M-1</MndtId><DtOfSgntr>2024-03-01</DtOfSgntr></MndtRltdInf></DrctDbtTx>
            <DbtrAgt><FinInstnId><BIC>DEUTDEFFXXX</BIC></FinInstnId></DbtrAgt><Dbtr><Nm>Ann Member</Nm></Dbtr>
            <DbtrAcct><Id><IBAN>DE02120300000000202051</IBAN></Id></DbtrAcct></DrctDbtTxInf>
            </PmtInf></CstmrDrctDbtInitn></Document>
            """;

    /**
     * JUnit gives each test method a fresh directory, so file names such as report.html can repeat
     * across tests without clashing.
     */
    @TempDir
    Path dir;

    @Test
    void validatesAnExternalFileAgainstItsBundledSchema() throws IOException {
        // One controller serves both runs, and both write to the same report path, so the HTML
        // read later is the broken file's report.
        ExternalXmlValidationController controller = new ExternalXmlValidationController();
        Path report = dir.resolve("validation.html");

        ExternalXmlValidationOutcome valid = controller.validateExternalXml(
                write("ok.xml", PAIN_001_03).toString(), report.toString());
        // The outcome message is passed as the failure text, so a refused file shows why it was
        // refused.
        assertEquals(ExternalXmlValidationOutcome.Result.VALID, valid.getResult(), valid.getMessage());
        // The label matches the suffix of the document namespace.
        assertEquals("pain.001.001.03", valid.getFormatLabel());

        // Line 3 loses its MsgId, so the schema complains on that line.
        String broken = PAIN_001_03.replace("<MsgId>MSG-03</MsgId>", "");
        ExternalXmlValidationOutcome invalid = controller.validateExternalXml(
                write("broken.xml", broken).toString(), report.toString());
        assertEquals(ExternalXmlValidationOutcome.Result.INVALID, invalid.getResult());
        assertTrue(invalid.getErrorCount() > 0);
        // An invalid result reports the path of the report it wrote, which is the path that was
        // requested.
        assertEquals(report.toString(), invalid.getHtmlReportPath());
        String html = read(report);
        assertTrue(html.contains("broken.xml"), html);
        // The cell 3 is the line of the finding: the third line of the text block holds GrpHdr,
        // where MsgId was removed.
        assertTrue(html.contains("<td>3</td>"), html);
        // CreDtTm is now the first child of GrpHdr where the schema expects MsgId, so the report
        // is expected to name it.
        assertTrue(html.contains("CreDtTm"), html);
    }

    @Test
    void analysesAddressReadinessWithItsHtmlReport() throws IOException {
        // A pain.001.001.09 file: a structured debtor address, an unstructured creditor address
        // and an empty one; the initiating party has no postal address at all.
        String xml = """
                <?xml version="1.0" encoding="UTF-8"?>
                <Document xmlns="urn:iso:std:iso:20022:tech:xsd:pain.001.001.09"><CstmrCdtTrfInitn>
                <GrpHdr><MsgId>M9</MsgId><CreDtTm>2025-01-10T10:00:00</CreDtTm><NbOfTxs>2</NbOfTxs>
                <InitgPty><Nm>Acme</Nm></InitgPty></GrpHdr>
                <PmtInf><PmtInfId>P1</PmtInfId><PmtMtd>TRF</PmtMtd><ReqdExctnDt><Dt>2025-01-15</Dt></ReqdExctnDt>
                <Dbtr><Nm>Acme</Nm><PstlAdr><StrtNm>Main St</StrtNm><BldgNb>1</BldgNb><PstCd>10115</PstCd>
                <TwnNm>Berlin</TwnNm><Ctry>DE</Ctry></PstlAdr></Dbtr>
                <DbtrAcct><Id><IBAN>DE89370400440532013000</IBAN></Id></DbtrAcct>
                <DbtrAgt><FinInstnId><BICFI>COBADEFFXXX</BICFI></FinInstnId></DbtrAgt>
                <CdtTrfTxInf><PmtId><EndToEndId>E1</EndToEndId></PmtId><Amt><InstdAmt Ccy="EUR">1.00</InstdAmt></Amt>
                <Cdtr><Nm>Bob</Nm><PstlAdr><AdrLine>Road 2</AdrLine><AdrLine>12345 Town</AdrLine></PstlAdr></Cdtr>
                <CdtrAcct><Id><IBAN>DE02120300000000202051</IBAN></Id></CdtrAcct></CdtTrfTxInf>
                <CdtTrfTxInf><PmtId><EndToEndId>E2</EndToEndId></PmtId><Amt><InstdAmt Ccy="EUR">2.00</InstdAmt></Amt>
                <Cdtr><Nm>Eve</Nm><PstlAdr/></Cdtr>
                <CdtrAcct><Id><IBAN>DE02100500000054540402</IBAN></Id></CdtrAcct></CdtTrfTxInf>
                </PmtInf></CstmrCdtTrfInitn></Document>
                """;
        Path report = dir.resolve("readiness.html");
        // The controller takes the source path and the report path as strings and returns an
        // outcome instead of throwing.
        AddressReadinessOutcome outcome = new AddressReadinessController().analyzeAddressReadiness(
                write("addresses.xml", xml).toString(), report.toString());

        assertEquals(AddressReadinessOutcome.Result.COMPLETED, outcome.getResult(), outcome.getMessage());
        // The readiness run also reports whether the file passed its schema; this sample is valid
        // pain.001.001.09.
        assertTrue(outcome.isXsdValid());
        // Three addresses are counted: the structured debtor address and the two creditor PstlAdr
        // elements; the initiating party has no PstlAdr and adds nothing.
        assertEquals(3, outcome.getAddressOccurrences());
        // Two issues: the creditor with only AdrLine entries and the creditor with an empty
        // PstlAdr; the structured debtor address raises none.
        assertEquals(2, outcome.getIssueOccurrences());
        assertEquals(report.toString(), outcome.getHtmlReportPath());
        String html = read(report);
        assertTrue(html.contains("Unstructured-only address"), html);
        assertTrue(html.contains("Empty postal address"), html);
        assertTrue(html.contains("--accent"), "the shared stylesheet is inlined");

        // An unknown namespace is refused with the list of every supported format.
        AddressReadinessOutcome unsupported = new AddressReadinessController().analyzeAddressReadiness(
                write("other.xml", xml.replace("pain.001.001.09", "pain.001.001.99")).toString(), null);
        // The namespace pain.001.001.99 matches no bundled schema; the report path here is null
        // and the call still returns an outcome.
        assertEquals(AddressReadinessOutcome.Result.UNSUPPORTED_NAMESPACE, unsupported.getResult());
        // The loop ties the message to SepaSchema: any constant added there must also appear, by
        // its label, in the refusal text.
        for (SepaSchema schema : SepaSchema.values()) {
            assertTrue(unsupported.getMessage().contains(schema.getLabel()), unsupported.getMessage());
        }
    }

    @Test
    void migratesPain00102AndPain00103ToAValidPain00109() throws IOException {
        // Both sources take the same steps with a fresh controller each time; source[0] is the
        // file name and source[1] its content.
        for (String[] source : new String[][] {{"v02.xml", PAIN_001_02}, {"v03.xml", PAIN_001_03}}) {
            MigrationController controller = new MigrationController();
            String src = write(source[0], source[1]).toString();
            // Inspection reads the source before anything is written and supplies the target label
            // and a suggested output name.
            MigrationInspection inspection = controller.inspectSource(src);
            assertTrue(inspection.isMigrationAvailable(), inspection.getMessage());
            assertEquals("pain.001.001.09", inspection.getTargetFormatLabel());

            // The assertions after the loop read v02-pain.001.001.09.xml and
            // v03-pain.001.001.09.xml, so the suggested name is expected to be the source stem, a
            // hyphen and the target label.
            Path dest = dir.resolve(inspection.getSuggestedFileName());
            Path report = dir.resolve(source[0] + ".html");
            MigrationOutcome outcome = controller.migrateSepaXml(src, dest.toString(), false,
                    report.toString());

            assertTrue(outcome.wroteOutput(), source[0] + ": " + outcome.getMessage());
            // The getter returns a Boolean, and comparing with Boolean.TRUE makes a null fail the
            // test as well as false.
            assertEquals(Boolean.TRUE, outcome.getTargetXsdValid());
            // The written target goes through the external validator as well, independently of the
            // check the migration itself reports.
            assertEquals(valid(dest), ExternalXmlValidationOutcome.Result.VALID);
            assertTrue(outcome.isReportAvailable());
            assertTrue(read(report).contains("pain.001.001.09"));
        }
        // The v02 file had no PmtInfId: the target carries one derived from the message id.
        String v02 = read(dir.resolve("v02-pain.001.001.09.xml"));
        // MSG-02 is the message id of the v02 source, and -1 is appended to it.
        assertTrue(v02.contains("<PmtInfId>MSG-02-1</PmtInfId>"), v02);
        // Its creditor's customer number keeps the issuer written beside it.
        assertTrue(v02.matches("(?s).*<Id>C-7</Id>.*<Cd>CUST</Cd>.*<Issr>Acme</Issr>.*"), v02);
        String v03 = read(dir.resolve("v03-pain.001.001.09.xml"));
        // The v03 source already carried PMT-1, which is kept, and its CtrlSum 30.75 is carried
        // over unchanged.
        assertTrue(v03.contains("<PmtInfId>PMT-1</PmtInfId>") && v03.contains("<CtrlSum>30.75</CtrlSum>"), v03);
    }

    @Test
    void migratesPain00802ToAValidPain00808() throws IOException {
        MigrationController controller = new MigrationController();
        String src = write("dd.xml", PAIN_008_02).toString();
        MigrationInspection inspection = controller.inspectSource(src);
        // The pain.008.001.02 source is offered pain.008.001.08 as target.
        assertEquals("pain.008.001.08", inspection.getTargetFormatLabel());

        Path dest = dir.resolve(inspection.getSuggestedFileName());
        Path report = dir.resolve("dd.html");
        MigrationOutcome outcome = controller.migrateSepaXml(src, dest.toString(), false, report.toString());

        assertTrue(outcome.wroteOutput(), outcome.getMessage());
        // CORE is the LclInstrm code of the source payment block.
        assertEquals("CORE", outcome.getDirectDebitScheme());
        // The count is compared as an Integer because the getter returns one, not an int.
        assertEquals(Integer.valueOf(1), outcome.getTransactionCount());
        assertEquals(valid(dest), ExternalXmlValidationOutcome.Result.VALID);
        assertTrue(read(report).contains("pain.008.001.08"));
    }

    @Test
    void writesTheHtmlValidationReportOfACsvInputFile() throws IOException {
        // The settings hold a debtor and an initiating party, which the report job reads through
        // the sepa.config.file property.
        Path config = write("config.json", """
                {"debtor": {"name": "Acme GmbH", "iban": "DE89370400440532013000", "bic": "COBADEFFXXX"},
                 "initiatingParty": {"name": "Acme GmbH"}}
                """);
        // Row 3 carries a broken IBAN.
        Path csv = write("payments.csv", """
                name,IBAN,BIC,amount,end_to_end_id,information
                Bob Miller,DE02120300000000202051,BYLADEM1001,10.50,E2E-1,Invoice 1
                Eve Smith,DE00123,BYLADEM1001,20.25,E2E-2,Invoice 2
                """);
        Path report = dir.resolve("report.html");
        // The previous value is saved so the finally block can put it back, or clear the property
        // if it was unset, and later tests see the JVM as it was.
        String previous = System.getProperty("sepa.config.file");
        System.setProperty("sepa.config.file", config.toString());
        ValidationReportOutcome outcome;
        try {
            outcome = new ValidationReportController().exportValidationReport(csv.toString(),
                    report.toString(), LocalDate.now().plusDays(1), PainVersion.PAIN_001_001_09);
        } finally {
            if (previous == null) {
                System.clearProperty("sepa.config.file");
            } else {
                System.setProperty("sepa.config.file", previous);
            }
        }

        // Success means the report was produced; the data itself failed, hence the Failed label
        // and one error.
        assertTrue(outcome.isSuccess(), outcome.getMessage());
        assertEquals("Failed", outcome.getStatusLabel());
        assertEquals(1, outcome.getErrorCount(), outcome.getMessage());
        String html = read(report);
        // 30.75 EUR is 10.50 + 20.25, so the total includes the row with the broken IBAN.
        assertTrue(html.contains("payments.csv") && html.contains("30.75 EUR"), html);
        assertTrue(html.contains("<td>3</td><td>IBAN</td>"), html);
        assertTrue(html.contains("banner-error"), html);
    }

    @Test
    void rowsAfterAnUnreadableLineKeepTheirOwnLineNumbers() throws IOException {
        // Line 3 has too few columns; the broken IBAN is on line 4 of each file.
        Path transfers = write("transfers.csv", """
                name,IBAN,BIC,amount,end_to_end_id,information
                Bob Miller,DE02120300000000202051,BYLADEM1001,10.50,E2E-1,Invoice 1
                only,three,columns
                Eve Smith,DE00123,BYLADEM1001,20.25,E2E-2,Invoice 2
                """);
        Path collections = write("collections.csv", """
                name,IBAN,BIC,amount,end_to_end_id,information,mandate_id,mandate_signature_date,sequence_type
                Bob Miller,DE02120300000000202051,,40.00,E2E-1,Fee,M-1,2024-01-15,RCUR
                only,three,columns
                Eve Smith,DE00123,,20.00,E2E-2,Fee,M-2,2024-02-01,RCUR
                """);
        // The date is a week ahead, the same for both analyses.
        LocalDate date = LocalDate.now().plusDays(7);
        // The credit-transfer and direct-debit diagnostics both return ValidationReportData, so
        // one loop checks both files the same way.
        for (ValidationReportData data : List.of(new FileValidationDiagnostics().analyze(transfers.toString(), date),
                new DirectDebitFileValidationDiagnostics().analyze(collections.toString(), date))) {
            // Diagnostics without a row are dropped and duplicates collapse, so several findings
            // on one line count once.
            List<Integer> rows = data.getDiagnostics().stream().map(Diagnostic::getRow)
                    .filter(Objects::nonNull).distinct().toList();
            assertEquals(List.of(3, 4), rows);
        }
    }

    /**
     * Validates without a report and returns only the result; the assertNotNull fails the test
     * first if the path is missing.
     */
    private ExternalXmlValidationOutcome.Result valid(Path xml) {
        assertNotNull(xml);
        return new ExternalXmlValidationController().validateExternalXml(xml.toString(), null).getResult();
    }

    /**
     * Files.writeString returns the path it wrote, so callers can pass it straight to a
     * controller.
     */
    private Path write(String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content, StandardCharsets.UTF_8);
    }

    /**
     * Files.readString with UTF-8, matching how write stores the samples.
     */
    private static String read(Path file) throws IOException {
        return Files.readString(file, StandardCharsets.UTF_8);
    }
}
