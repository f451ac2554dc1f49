/*
 * Checks a payment CSV before a transfer file is generated, collecting findings as Diagnostic
 * entries in one shared list instead of throwing. analyze first validates the debtor configuration
 * for the execution date, then reads the rows through the plain or column-mapped reader. Each row
 * gets bean validation, XML character scans, an amount parse toward the total, a duplicate check
 * and character-set warnings. Exceptions caught in both steps become diagnostics, so a report is
 * returned even when settings or the file cannot be read. The transaction count and formatted
 * total travel back through an AmountTotals holder into ValidationReportData.
 */
package com.brirelio.pro.diagnostics;

import com.opencsv.bean.CsvToBean;
import com.opencsv.bean.CsvToBeanBuilder;
import com.opencsv.exceptions.CsvException;
import com.brirelio.model.CreditTransferTransactionInformation;
import com.brirelio.model.PainVersion;
import com.brirelio.model.SepaFieldNormalizer;
import com.brirelio.pro.mapping.HeaderMappingReader;
import com.brirelio.pro.mapping.ImportMapping;
import com.brirelio.pro.mapping.PaymentTypeHeaderGuard;
import com.brirelio.service.CsvSourceReader;
import com.brirelio.service.DebtorInformations;
import com.brirelio.service.XmlCharacterValidation;
import com.brirelio.service.XmlCharacterValidation.Finding;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

public class FileValidationDiagnostics {

    /**
     * Logger for the "org.hibernate" category; the constructor raises its level to SEVERE on this
     * shared named logger, so the change applies process-wide, not only to this instance.
     */
    private static final Logger HIBERNATE_LOGGER = Logger.getLogger("org.hibernate");

    /**
     * Built once in the constructor and reused for the debtor object and for every row.
     */
    private final Validator validator;

    /**
     * Keyed by the leaf of a violation's property path (see leafOf); a row violation whose leaf
     * has no entry gets a null label.
     */
    private static final Map<String, String> TX_FIELD_LABELS = new HashMap<>();
    /**
     * Fix-up hints keyed like TX_FIELD_LABELS; fewer keys are covered, so for example "town" has a
     * label but a null suggestion.
     */
    private static final Map<String, String> TX_FIELD_SUGGESTIONS = new HashMap<>();
    /**
     * Debtor violations whose leaf is missing here fall back to the generic "Debtor configuration"
     * label.
     */
    private static final Map<String, String> DEBTOR_FIELD_LABELS = new HashMap<>();

    static {
        TX_FIELD_LABELS.put("instructedAmount", "amount");
        TX_FIELD_LABELS.put("iban", "IBAN");
        TX_FIELD_LABELS.put("bic", "BIC");
        TX_FIELD_LABELS.put("name", "name");
        TX_FIELD_LABELS.put("endToEndIdentification", "end_to_end_id");
        TX_FIELD_LABELS.put("unstructured", "information");
        TX_FIELD_LABELS.put("postalAddress", "creditor address");
        TX_FIELD_LABELS.put("town", "town");
        TX_FIELD_LABELS.put("country", "country");
        TX_FIELD_LABELS.put("street", "street");
        TX_FIELD_LABELS.put("buildingNumber", "building_number");
        TX_FIELD_LABELS.put("postcode", "postcode");

        TX_FIELD_SUGGESTIONS.put("instructedAmount",
                "Use a positive amount with at most 2 decimal places and a maximum value of 999999999.99 (e.g. 1250.50).");
        TX_FIELD_SUGGESTIONS.put("iban", "Verify the IBAN, including its length and check digits.");
        TX_FIELD_SUGGESTIONS.put("bic", "Use a valid 8 or 11 character BIC (e.g. BNPAFRPP).");
        TX_FIELD_SUGGESTIONS.put("name", "Provide the creditor name.");
        TX_FIELD_SUGGESTIONS.put("endToEndIdentification",
                "Provide an end-to-end reference (max 35 characters).");
        TX_FIELD_SUGGESTIONS.put("unstructured",
                "Provide remittance information (max 140 characters).");
        TX_FIELD_SUGGESTIONS.put("postalAddress",
                "Provide at least a town/city and a 2-letter country code.");

        DEBTOR_FIELD_LABELS.put("name", "Debtor name");
        DEBTOR_FIELD_LABELS.put("iban", "Debtor IBAN");
        DEBTOR_FIELD_LABELS.put("bic", "Debtor BIC");
        DEBTOR_FIELD_LABELS.put("initiatingPartyName", "Initiating party name");
        DEBTOR_FIELD_LABELS.put("initiatingPartyIdentifier", "Initiating party identifier");
        DEBTOR_FIELD_LABELS.put("requestedExecutionDate", "Execution date");
        DEBTOR_FIELD_LABELS.put("address", "Debtor address");
    }

    public FileValidationDiagnostics() {
        HIBERNATE_LOGGER.setLevel(Level.SEVERE);
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        this.validator = factory.getValidator();
    }

    /**
     * A null mapping selects the unmapped format, and a null version skips version-specific
     * warnings.
     */
    public ValidationReportData analyze(String csvFile, LocalDate executionDate) {
        return analyze(csvFile, executionDate, null);
    }

    /**
     * @param mapping non-null to validate a user-mapped CSV source; null for the unmapped format
     */
    public ValidationReportData analyze(String csvFile, LocalDate executionDate, ImportMapping mapping) {
        return analyze(csvFile, executionDate, mapping, null);
    }

    /**
     * @param version the PAIN target the file will be built for, or null when not yet chosen. When the
     *                choice is known, version-specific limitations are reported as well
     */
    public ValidationReportData analyze(String csvFile, LocalDate executionDate, ImportMapping mapping,
                                        PainVersion version) {
        // Both steps append to the same list, so debtor findings always precede row findings in
        // the report.
        List<Diagnostic> diagnostics = new ArrayList<>();
        validateDebtorConfiguration(executionDate, version, diagnostics);
        AmountTotals totals = validateTransactions(csvFile, mapping, diagnostics);
        // transactionCount stays null when parsing never completed, and the total stays null
        // unless every row had a usable amount.
        return new ValidationReportData(diagnostics, totals.transactionCount, totals.formattedTotal);
    }

    private void validateDebtorConfiguration(LocalDate executionDate, PainVersion version,
                                             List<Diagnostic> diagnostics) {
        try {
            // Constructing DebtorInformations can throw; the catch blocks below turn those
            // exceptions into configuration or execution-date errors.
            DebtorInformations debtor = new DebtorInformations(executionDate);
            for (ConstraintViolation<DebtorInformations> violation : validator.validate(debtor)) {
                // Only the last path segment is looked up, so a nested path such as
                // "address.country" yields "country", which has no entry and is labelled "Debtor
                // configuration".
                String key = leafOf(violation.getPropertyPath().toString());
                String label = DEBTOR_FIELD_LABELS.getOrDefault(key, "Debtor configuration");
                diagnostics.add(Diagnostic.error(null, label, violation.getMessage(), null));
            }
            // pain.001.001.02 cannot carry the initiating party identifier's scheme name; only the
            // scheme is lost, the identifier itself is kept. Reported as a warning, not an error.
            if (version == PainVersion.PAIN_001_001_02 && debtor.initiatingPartyIdentifier != null
                    && debtor.initiatingPartyIdentifier.hasScheme()) {
                diagnostics.add(Diagnostic.warning(null, "Initiating party identifier",
                        "pain.001.001.02 cannot carry the initiating party identifier scheme name, so it is"
                                + " left out of this file (the identifier itself is kept). Choose"
                                + " pain.001.001.03 or .09 if your bank needs the scheme.", null));
            }
            // Findings carry their own field key, which is used directly as the label.
            for (Finding finding : XmlCharacterValidation.scan(debtor)) {
                diagnostics.add(Diagnostic.error(null, finding.getFieldKey(), finding.message(),
                        "Remove the character or replace it with a permitted one, then generate again."));
            }
        } catch (FileNotFoundException | IllegalStateException e) {
            diagnostics.add(Diagnostic.error(null, "Debtor configuration",
                    "The debtor information has not been configured yet.",
                    "Open Settings and fill in the debtor and initiating party details."));
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException is reported as an execution-date problem; its own
            // message is shown when present, otherwise a generic one.
            diagnostics.add(Diagnostic.error(null, "Execution date",
                    e.getMessage() == null ? "The execution date is not valid." : e.getMessage(),
                    "Choose an execution date that is today or in the future."));
        } catch (Exception e) {
            // Any other failure while building or checking the debtor becomes a generic
            // configuration error rather than aborting the analysis.
            diagnostics.add(Diagnostic.error(null, "Debtor configuration",
                    "The debtor configuration could not be read.",
                    "Check the debtor settings and try again."));
        }
    }

    private AmountTotals validateTransactions(String csvFile, ImportMapping mapping,
                                              List<Diagnostic> diagnostics) {
        AmountTotals totals = new AmountTotals();
        // The Direct Debit header check applies only to unmapped input.
        if (mapping == null && looksLikeDirectDebitInput(csvFile)) {
            // Returning here skips row parsing entirely, so the count and total remain null.
            diagnostics.add(Diagnostic.error(null, "Payment type",
                    "This input appears to contain Direct Debit transactions."
                            + " Select \u201cDirect debit\u201d as the payment type.",
                    "Switch the payment type to Direct debit and generate a pain.008 file."));
            return totals;
        }
        // try-with-resources closes the reader on every path, including the early return for an
        // empty file.
        try (Reader reader = openReader(csvFile, mapping)) {
            // withThrowExceptions(false) makes bad lines collect into getCapturedExceptions
            // instead of aborting, so valid rows are still checked.
            CsvToBean<CreditTransferTransactionInformation> csvToBean = new CsvToBeanBuilder<CreditTransferTransactionInformation>(reader)
                    .withType(CreditTransferTransactionInformation.class)
                    .withIgnoreLeadingWhiteSpace(true)
                    .withThrowExceptions(false)
                    .build();

            List<CreditTransferTransactionInformation> rows = csvToBean.parse();

            Set<Integer> failedLines = new HashSet<>();
            for (CsvException parseError : csvToBean.getCapturedExceptions()) {
                // A line number of zero or less is treated as unknown: the error is reported
                // without a row and nothing is added to failedLines.
                Integer line = parseError.getLineNumber() > 0 ? (int) parseError.getLineNumber() : null;
                if (line != null) {
                    failedLines.add(line);
                }
                diagnostics.add(Diagnostic.error(line, null,
                        "This line could not be read. Please check that it has the expected columns and format.",
                        "Compare the line against the input template."));
            }

            totals.transactionCount = rows.size();
            // An empty result with parse errors already has line errors explaining it, so the "no
            // transactions" warning is only for a file with no rows at all.
            if (rows.isEmpty() && csvToBean.getCapturedExceptions().isEmpty()) {
                diagnostics.add(Diagnostic.warning(null, "Input file",
                        "No payment transactions were found in the input file.",
                        "Add at least one transaction row below the header."));
                return totals;
            }

            int rowNumber = 2; // 1-based display with the header row as line 1
            boolean amountsUsable = true;
            BigDecimal runningTotal = BigDecimal.ZERO;
            Map<String, Integer> firstRowByFingerprint = new HashMap<>();
            for (CreditTransferTransactionInformation tx : rows) {
                // A loop, not an if, so a run of consecutive failed lines is skipped as a whole.
                while (failedLines.contains(rowNumber)) {
                    rowNumber++;
                }
                Set<ConstraintViolation<CreditTransferTransactionInformation>> violations = validator.validate(tx);
                for (ConstraintViolation<CreditTransferTransactionInformation> violation : violations) {
                    String key = leafOf(violation.getPropertyPath().toString());
                    String label = TX_FIELD_LABELS.get(key);
                    String suggestion = TX_FIELD_SUGGESTIONS.get(key);
                    diagnostics.add(Diagnostic.error(rowNumber, label, violation.getMessage(), suggestion));
                }
                for (Finding finding : XmlCharacterValidation.scan(tx)) {
                    diagnostics.add(Diagnostic.error(rowNumber, finding.getFieldKey(), finding.message(),
                            "Remove the character or replace it with a permitted one, then generate again."));
                }

                // One missing, unparsable or non-positive amount sets amountsUsable false, so the
                // total is omitted rather than shown as a partial sum.
                BigDecimal amount = parseAmount(tx);
                if (amount == null) {
                    amountsUsable = false;
                } else {
                    runningTotal = runningTotal.add(amount);
                }

                // Runs even when amount is null; duplicateFingerprint then returns null and the
                // row is neither recorded nor compared.
                addDuplicateWarning(tx, amount, rowNumber, firstRowByFingerprint, diagnostics);
                addCharacterSetWarnings(tx, rowNumber, diagnostics);
                rowNumber++;
            }

            // Rows can be empty here when every line failed to parse; then no total is produced.
            if (amountsUsable && !rows.isEmpty()) {
                // Locale.US keeps '.' as the separator, and %.2f rounds a BigDecimal half-up, e.g.
                // 10.5 + 2.255 = 12.755 formats as "12.76".
                totals.formattedTotal = String.format(Locale.US, "%.2f", runningTotal);
            }
        } catch (FileNotFoundException e) {
            // Only the file name is shown, not the full path.
            diagnostics.add(Diagnostic.error(null, "Input file",
                    "The input file could not be found: " + fileName(csvFile),
                    "Select the input file again."));
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException reaching this point is reported under "Column mapping"
            // with its own message.
            diagnostics.add(Diagnostic.error(null, "Column mapping", e.getMessage(),
                    "Update the column mapping or select the file it was created for."));
        } catch (Exception e) {
            // Catches every other failure, so analyze still returns a report.
            diagnostics.add(Diagnostic.error(null, "Input file",
                    "The input file could not be read.",
                    "Make sure the file is a valid CSV export and try again."));
        }
        return totals;
    }

    /** Opens the row source: the plain CSV reader when unmapped, the mapped reader otherwise. */
    private static Reader openReader(String csvFile, ImportMapping mapping) throws IOException {
        if (mapping == null) {
            return CsvSourceReader.open(new File(csvFile));
        }
        return HeaderMappingReader.open(Paths.get(csvFile), mapping);
    }

    private static boolean looksLikeDirectDebitInput(String csvFile) {
        try {
            return PaymentTypeHeaderGuard.looksLikeDirectDebit(Paths.get(csvFile));
        } catch (Exception e) {
            // A file we cannot read here is reported by the row reader.
            return false;
        }
    }

    /** @return the amount, or null when it is missing, unparsable or not positive. */
    private static BigDecimal parseAmount(CreditTransferTransactionInformation tx) {
        try {
            // Any null link in this getter chain throws and ends in the catch below, giving null.
            String raw = tx.getAmount().getInstructedAmount().getInstructedAmount();
            if (raw == null) {
                return null;
            }
            // A comma is accepted as the decimal separator, so "1250,50" parses as 1250.50;
            // "1.250,50" becomes "1.250.50", fails, and yields null.
            BigDecimal value = new BigDecimal(raw.trim().replace(',', '.'));
            // Zero and negative amounts are rejected the same way as unparsable ones.
            return value.signum() > 0 ? value : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void addDuplicateWarning(CreditTransferTransactionInformation tx, BigDecimal amount,
                                            int rowNumber, Map<String, Integer> firstRowByFingerprint,
                                            List<Diagnostic> diagnostics) {
        String fingerprint = duplicateFingerprint(tx, amount);
        if (fingerprint == null) {
            return;
        }
        // The map keeps only the first row of each fingerprint, so a third copy is also reported
        // against that first row.
        Integer firstRow = firstRowByFingerprint.get(fingerprint);
        if (firstRow == null) {
            firstRowByFingerprint.put(fingerprint, rowNumber);
            return;
        }
        // A warning, not an error, attached to the end-to-end field because a unique reference
        // resolves it.
        diagnostics.add(Diagnostic.warning(rowNumber, "end_to_end_id",
                "Probable duplicate of row " + firstRow + ": same creditor IBAN, amount and"
                        + " end-to-end reference.",
                "If both payments are intended, give each row a unique end-to-end reference."));
    }

    /** Same creditor IBAN, same amount and same meaningful end-to-end reference = suspected duplicate. */
    private static String duplicateFingerprint(CreditTransferTransactionInformation tx, BigDecimal amount) {
        // Without a positive amount no fingerprint is built, so such rows never count as
        // duplicates.
        if (amount == null) {
            return null;
        }
        String iban = creditorIban(tx);
        String endToEnd = endToEndReference(tx);
        // Blank or NOTPROVIDED references are excluded so rows sharing a placeholder are not
        // flagged as duplicates.
        if (iban == null || iban.trim().isEmpty() || !InteroperabilityWarnings.isMeaningfulReference(endToEnd)) {
            return null;
        }
        // Amounts are stripped of trailing zeros, so "100.00" and "100" both give "100" and match;
        // the reference is trimmed but compared case-sensitively.
        return SepaFieldNormalizer.iban(iban) + "|"
                + amount.stripTrailingZeros().toPlainString() + "|" + endToEnd.trim();
    }

    private static void addCharacterSetWarnings(CreditTransferTransactionInformation tx, int rowNumber,
                                                List<Diagnostic> diagnostics) {
        // The end-to-end reference is checked against the stricter identifier set, while name and
        // remittance text get the free-text checks.
        InteroperabilityWarnings.identifier(diagnostics, rowNumber, "end_to_end_id",
                "end-to-end reference", endToEndReference(tx));
        InteroperabilityWarnings.text(diagnostics, rowNumber, "name", "creditor name", creditorName(tx));
        InteroperabilityWarnings.text(diagnostics, rowNumber, "information", "remittance information",
                remittanceInformation(tx));
    }

    /**
     * This getter and the three below return null on any exception in their chain, so callers need
     * only a null check.
     */
    private static String creditorIban(CreditTransferTransactionInformation tx) {
        try {
            return tx.getCreditorAccount().getAccountIdentification().getIban();
        } catch (Exception e) {
            return null;
        }
    }

    private static String endToEndReference(CreditTransferTransactionInformation tx) {
        try {
            return tx.getPaymentIdentification().getEndToEndIdentification();
        } catch (Exception e) {
            return null;
        }
    }

    private static String creditorName(CreditTransferTransactionInformation tx) {
        try {
            return tx.getCreditor().getName();
        } catch (Exception e) {
            return null;
        }
    }

    private static String remittanceInformation(CreditTransferTransactionInformation tx) {
        try {
            return tx.getRemittanceInformation().getUnstructured();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the segment after the last dot, e.g. "creditorAccount.iban" gives "iban"; null or
     * empty gives "", which matches no label.
     */
    private static String leafOf(String propertyPath) {
        if (propertyPath == null || propertyPath.isEmpty()) {
            return "";
        }
        int dot = propertyPath.lastIndexOf('.');
        return dot < 0 ? propertyPath : propertyPath.substring(dot + 1);
    }

    private static String fileName(String path) {
        try {
            // getFileName returns null for a root path, and the resulting exception, like an
            // invalid path, falls back to the raw string.
            return Paths.get(path).getFileName().toString();
        } catch (Exception e) {
            return path;
        }
    }

    /**
     * Mutable holder filled by validateTransactions; both fields stay null until set, and a null
     * count means rows were never parsed.
     */
    private static final class AmountTotals {
        Integer transactionCount;
        String formattedTotal;
    }

}
