/*
 * Checks that converting a spreadsheet to CSV yields the same payments as an equivalent
 * hand-written CSV. Both inputs are written into the temporary directory, the workbook is
 * converted, and each CSV is read through CsvToBeans with the same debtor. The test compares the
 * table result and a pipe-joined summary of each transaction.
 */
package com.brirelio.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirelio.model.CreditTransferTransactionInformation;
import com.brirelio.model.Document;
import com.brirelio.service.CsvToBeans;
import com.brirelio.service.DebtorInformations;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelToCsvConverterTest {

    /**
     * Column order shared by the CSV text and the workbook's header row, so both files are read
     * alike.
     */
    private static final String[] HEADER = {"end_to_end_id", "amount", "name", "IBAN", "BIC", "information", "note"};

    @TempDir
    Path dir;

    @Test
    void anExcelFileGivesTheSamePaymentsAsTheCsv() throws Exception {
        Path csv = dir.resolve("input.csv");
        // The second payee leaves BIC, information and note empty, matching the workbook row where
        // cells 4 to 6 are never created.
        Files.writeString(csv, String.join(",", HEADER) + "\n"
                + "INV-1,1250.5,Müller GmbH,DE89370400440532013000,COBADEFFXXX,Invoice 1,\n"
                + "42,10,Jan de Vries,NL91ABNA0417164300,,,\n");

        Path xlsx = dir.resolve("input.xlsx");
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(xlsx)) {
            Sheet sheet = workbook.createSheet("Payments");
            Row header = sheet.createRow(0);
            for (int c = 0; c < HEADER.length; c++) {
                header.createCell(c).setCellValue(HEADER[c]);
            }
            Row first = sheet.createRow(1);
            first.createCell(0).setCellValue("INV-1");
            // A formula rather than a number, so the converter must write its evaluated value
            // 1250.5 to match the CSV amount.
            first.createCell(1).setCellFormula("1000+250.5");
            first.createCell(2).setCellValue("Müller GmbH");
            first.createCell(3).setCellValue("DE89370400440532013000");
            first.createCell(4).setCellValue("COBADEFFXXX");
            first.createCell(5).setCellValue("Invoice 1");
            CellStyle date = workbook.createCellStyle();
            date.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("dd/mm/yyyy"));
            // The CSV leaves this note empty. The payment comparison still holds because
            // payments() never reads the note, while the assertion checks the date text.
            first.createCell(6).setCellValue(LocalDate.of(2024, 3, 5));
            first.getCell(6).setCellStyle(date);
            // A row holding only a space, which the converter should drop; the line count below
            // checks this.
            sheet.createRow(2).createCell(2).setCellValue(" ");
            Row second = sheet.createRow(3);
            // Numeric cells must come out as "42" and "10", with no decimal part, to match the
            // CSV.
            second.createCell(0).setCellValue(42);
            second.createCell(1).setCellValue(10);
            second.createCell(2).setCellValue("Jan de Vries");
            second.createCell(3).setCellValue("NL91ABNA0417164300");
            workbook.write(out);
        }

        Path converted = ExcelToCsvConverter.convert(xlsx.toString(), "excel-test-");
        try {
            String text = Files.readString(converted);
            // Numbers plainly, dates as yyyy-MM-dd, the blank row left out.
            assertTrue(text.contains("\"1250.5\"") && text.contains("\"42\"") && text.contains("\"2024-03-05\""), text);
            // One header line plus two payment lines; split drops a trailing empty string after
            // the final newline.
            assertEquals(3, text.split("\n").length, text);
            assertEquals(payments(csv), payments(converted));
        } finally {
            // Deleted in finally so the converted file is removed even when an assertion fails.
            Files.delete(converted);
        }
    }

    /**
     * Collects the reader's table result, then one line per transaction. A missing creditor agent
     * or remittance information appears as "null".
     */
    private static List<String> payments(Path csv) throws Exception {
        DebtorInformations debtor = DebtorInformations.of("Acme SARL", "FR7630006000011234567890189", "BNPAFRPP",
                "Acme SARL", null, null, LocalDate.now());
        CsvToBeans csvToBeans = new CsvToBeans(debtor);
        // The second payee has no BIC, so the reader must accept a transaction without a creditor
        // agent.
        csvToBeans.allowMissingCreditorAgent();
        Document document = csvToBeans.read(csv.toString());
        List<String> payments = new ArrayList<>(csvToBeans.getTableResult());
        for (CreditTransferTransactionInformation tx
                : document.getPain().getPaymentInformation().getCreditTransferTransactionInformation()) {
            payments.add(tx.getPaymentIdentification().getEndToEndIdentification() + "|"
                    + tx.getAmount().getInstructedAmount().getInstructedAmount() + "|" + tx.getCreditor().getName() + "|"
                    + tx.getCreditorAccount().getAccountIdentification().getIban() + "|"
                    + (tx.getCreditorAgent() == null ? null : tx.getCreditorAgent().getFinancialInstitutionIdentification().getBic())
                    + "|" + (tx.getRemittanceInformation() == null ? null : tx.getRemittanceInformation().getUnstructured()));
        }
        return payments;
    }
}
