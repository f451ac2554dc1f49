package com.brirelio.generator;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;

/**
 * Turns the first sheet of an .xls or .xlsx workbook into a temporary UTF-8 CSV file, so Excel
 * input goes through the same CSV pipeline as CSV input.
 */
public final class ExcelToCsvConverter {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private ExcelToCsvConverter() {
    }

    /**
     * Formulas are evaluated, numbers are written plainly (no grouping, no exponent), date cells as
     * yyyy-MM-dd, and blank rows are skipped. Every row is padded to the widest row so the CSV
     * reader sees as many fields as headers.
     *
     * @return the temporary CSV file; the caller deletes it
     */
    public static Path convert(String excelFile, String tempPrefix) throws Exception {
        List<String[]> rows = new ArrayList<>();
        int width = 0;
        try (Workbook workbook = WorkbookFactory.create(new File(excelFile), null, true)) {
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            Sheet sheet = workbook.getSheetAt(0);
            for (Row row : sheet) {
                List<String> values = new ArrayList<>();
                int used = 0;
                for (int c = 0; c < Math.max(row.getLastCellNum(), 0); c++) {
                    String value = text(row.getCell(c), evaluator);
                    values.add(value);
                    if (!value.trim().isEmpty()) {
                        used = c + 1;
                    }
                }
                if (used == 0) {
                    continue;
                }
                rows.add(values.subList(0, used).toArray(new String[0]));
                width = Math.max(width, used);
            }
        }
        Path csv = Files.createTempFile(tempPrefix, ".csv");
        try (Writer out = Files.newBufferedWriter(csv, StandardCharsets.UTF_8);
             CSVWriter writer = new CSVWriter(out)) {
            for (String[] row : rows) {
                String[] padded = new String[width];
                for (int c = 0; c < width; c++) {
                    padded[c] = c < row.length ? row[c] : "";
                }
                writer.writeNext(padded);
            }
        } catch (Exception e) {
            Files.deleteIfExists(csv);
            throw e;
        }
        return csv;
    }

    private static String text(Cell cell, FormulaEvaluator evaluator) {
        if (cell == null) {
            return "";
        }
        CellType type = cell.getCellType() == CellType.FORMULA
                ? evaluator.evaluateFormulaCell(cell) : cell.getCellType();
        switch (type) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getLocalDateTimeCellValue().toLocalDate().format(DATE);
                }
                // Rounded to Excel's 15 significant digits first, so 0.1 + 0.2 gives "0.3".
                return new BigDecimal(NumberToTextConverter.toText(cell.getNumericCellValue()))
                        .toPlainString();
            case BOOLEAN:
                return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
            default:
                return "";
        }
    }
}
