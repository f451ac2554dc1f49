/*
 * Produces the full list of findings for one direct-debit run in a fixed order: the
 * collection-date check, then the creditor configuration, then one pass over every parsed CSV row.
 * analyze gathers everything into ValidationReportData together with the parsed row count and a
 * two-decimal total. CSV parse failures are captured rather than thrown, so every readable row is
 * still checked. Each row goes through Bean Validation, an XML character scan, the mandate-date
 * rule, amount parsing, duplicate detection and character-set warnings. The running total, the
 * amountsUsable flag and the duplicate map live only for one call, while the validator is shared
 * by every call on the instance.
 */
package com.brirelio.pro.diagnostics;

import com.opencsv.bean.CsvToBean;
import com.opencsv.bean.CsvToBeanBuilder;
import com.opencsv.exceptions.CsvException;
import com.brirelio.model.SepaFieldNormalizer;
import com.brirelio.model.dd.DirectDebitTransactionInformation;
import com.brirelio.model.dd.MandateCollectionDateRule;
import com.brirelio.pro.mapping.HeaderMappingReader;
import com.brirelio.pro.mapping.ImportMapping;
import com.brirelio.service.CsvSourceReader;
import com.brirelio.service.XmlCharacterValidation;
import com.brirelio.service.dd.CreditorInformations;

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

/**
 * Builds the human-readable validation report for a direct-debit input file.
 *
 * <p>Maps the technical property names of Bean Validation findings to business
 * field labels and attaches a remediation hint to each finding.
 *
 * <p>The collection date is validated as an input parameter: it is mandatory and
 * must be today or later with respect to the system date.
 *
 * <p>The per-transaction passes stay row-aware (no fail-fast on the first
 * offender) so all problems of a file are reported at once. The
 * mandate-collection-date rule is delegated to {@code MandateCollectionDateRule}.
 */
public class DirectDebitFileValidationDiagnostics {

    /**
     * The constructor lowers this logger to SEVERE, so only severe records logged under the
     * org.hibernate name get through; the setting is process-wide and is applied again on each
     * construction.
     */
    private static final Logger HIBERNATE_LOGGER = Logger.getLogger("org.hibernate");

    /**
     * Built once in the constructor and reused for the creditor check and for every row.
     */
    private final Validator validator;

    /** Business label of a direct debit transaction field, keyed by Java property name. */
    private static final Map<String, String> TX_FIELD_LABELS = new HashMap<>();

    /** Remediation hint for a direct debit transaction field, keyed by Java property name. */
    private static final Map<String, String> TX_FIELD_SUGGESTIONS = new HashMap<>();

    /** Business label of a creditor configuration field, keyed by Java property name. */
    private static final Map<String, String> CREDITOR_FIELD_LABELS = new HashMap<>();

    static {
        // Keys must equal the leaf property names produced by leafOf; an unlisted property gives a
        // row diagnostic with a null field, because the lookup uses get.
        TX_FIELD_LABELS.put("debtorName", "name");
        TX_FIELD_LABELS.put("debtorIban", "IBAN");
        TX_FIELD_LABELS.put("debtorBic", "BIC");
        TX_FIELD_LABELS.put("amount", "amount");
        TX_FIELD_LABELS.put("endToEndId", "end_to_end_id");
        TX_FIELD_LABELS.put("remittanceInformation", "information");
        TX_FIELD_LABELS.put("mandateId", "mandate_id");
        TX_FIELD_LABELS.put("mandateSignatureDate", "mandate_signature_date");
        TX_FIELD_LABELS.put("sequenceType", "sequence_type");

        // Looked up with get as well, so an unlisted property yields a null suggestion.
        TX_FIELD_SUGGESTIONS.put("debtorName", "Provide the debtor (payer) name.");
        TX_FIELD_SUGGESTIONS.put("debtorIban", "Verify the debtor IBAN, including its length and check digits.");
        TX_FIELD_SUGGESTIONS.put("debtorBic", "Use a valid 8 or 11 character BIC (e.g. BNPAFRPP), or leave it empty.");
        TX_FIELD_SUGGESTIONS.put("amount",
                "Use a positive amount with at most 2 decimal places and a maximum value of 999999999.99 (e.g. 1250.50).");
        TX_FIELD_SUGGESTIONS.put("endToEndId", "Provide an end-to-end reference (max 35 characters).");
        TX_FIELD_SUGGESTIONS.put("remittanceInformation", "Provide remittance information (max 140 characters).");
        TX_FIELD_SUGGESTIONS.put("mandateId", "Provide the mandate reference / RUM (max 35 characters).");
        TX_FIELD_SUGGESTIONS.put("mandateSignatureDate",
                "Use the YYYY-MM-DD format; the date must not be in the future.");
        TX_FIELD_SUGGESTIONS.put("sequenceType", "Use FRST, RCUR, OOFF or FNAL.");

        // Unlike the transaction maps, these labels are read with getOrDefault, so unknown
        // creditor properties fall back to "Creditor configuration".
        CREDITOR_FIELD_LABELS.put("name", "Creditor name");
        CREDITOR_FIELD_LABELS.put("iban", "Creditor IBAN");
        CREDITOR_FIELD_LABELS.put("bic", "Creditor BIC");
        CREDITOR_FIELD_LABELS.put("creditorId", "Creditor identifier (ICS)");
        CREDITOR_FIELD_LABELS.put("initiatingPartyIdentifier", "Initiating party identifier");
    }

    public DirectDebitFileValidationDiagnostics() {
        HIBERNATE_LOGGER.setLevel(Level.SEVERE);
        this.validator = Validation.buildDefaultValidatorFactory().getValidator();
    }

    /**
     * Analyses the input file against the requested collection date using the
     * default CSV reader.
     */
    public ValidationReportData analyze(String csvFile, LocalDate collectionDate) {
        return analyze(csvFile, collectionDate, null);
    }

    /**
     * Analyses the input file against the requested collection date, optionally
     * importing headers through an {@link ImportMapping}. A null mapping uses the
     * default CSV reader.
     */
    public ValidationReportData analyze(String csvFile, LocalDate collectionDate, ImportMapping mapping) {
        // Date and creditor findings are added first, so they always precede row-scoped findings
        // in the report.
        List<Diagnostic> diagnostics = new ArrayList<>();

        validateCollectionDate(collectionDate, diagnostics);
        validateCreditorConfiguration(diagnostics);

        // Never null: validateCollections returns its holder even when reading fails, although its
        // fields may then be null.
        AmountTotals totals = validateCollections(csvFile, collectionDate, mapping, diagnostics);
        return new ValidationReportData(diagnostics, totals.transactionCount, totals.formattedTotal);
    }

    /** The requested collection date is an input parameter: it is mandatory and must not be in the past. */
    private static void validateCollectionDate(LocalDate collectionDate, List<Diagnostic> diagnostics) {
        // Returns early so that a missing date produces only one error and is never compared with
        // today.
        if (collectionDate == null) {
            diagnostics.add(Diagnostic.error(null, "Collection date",
                    "The requested collection date is mandatory.",
                    "Choose a collection date that is today or in the future."));
            return;
        }
        // isBefore is strict, so a date equal to today's system date passes and only earlier days
        // are rejected.
        if (collectionDate.isBefore(LocalDate.now())) {
            diagnostics.add(Diagnostic.error(null, "Collection date",
                    "The requested collection date \"" + collectionDate + "\" must not be in the past.",
                    "Choose a collection date that is today or in the future."));
        }
    }

    private void validateCreditorConfiguration(List<Diagnostic> diagnostics) {
        try {
            // A FileNotFoundException or IllegalStateException raised while building or checking
            // the creditor is reported as "not configured yet"; any other exception becomes a
            // generic "could not be read" error.
            CreditorInformations creditor = new CreditorInformations();
            for (ConstraintViolation<CreditorInformations> v : validator.validate(creditor)) {
                String leaf = leafOf(v.getPropertyPath().toString());
                String field = CREDITOR_FIELD_LABELS.getOrDefault(leaf, "Creditor configuration");
                diagnostics.add(Diagnostic.error(null, field, v.getMessage(), null));
            }
            // Character findings carry their own field key and are reported as errors without a
            // row.
            for (XmlCharacterValidation.Finding f : XmlCharacterValidation.scan(creditor)) {
                diagnostics.add(Diagnostic.error(null, f.getFieldKey(), f.message(),
                        "Remove the character or replace it with a permitted one, then generate again."));
            }
        } catch (FileNotFoundException | IllegalStateException e) {
            diagnostics.add(Diagnostic.error(null, "Creditor configuration",
                    "The direct debit creditor information has not been configured yet.",
                    "Open Settings › Direct debit and fill in the creditor name, IBAN and SEPA Creditor Identifier (ICS)."));
        } catch (Exception e) {
            diagnostics.add(Diagnostic.error(null, "Creditor configuration",
                    "The direct debit creditor configuration could not be read.",
                    "Check the direct debit settings and try again."));
        }
    }

    private AmountTotals validateCollections(String csvFile, LocalDate collectionDate, ImportMapping mapping,
            List<Diagnostic> diagnostics) {
        AmountTotals totals = new AmountTotals();
        // try-with-resources closes the reader on every path, including the early return for an
        // empty file.
        try (Reader reader = openReader(csvFile, mapping)) {
            // withThrowExceptions(false) makes OpenCSV keep bad lines in getCapturedExceptions and
            // continue, instead of stopping at the first one.
            CsvToBean<DirectDebitTransactionInformation> csvToBean =
                    new CsvToBeanBuilder<DirectDebitTransactionInformation>(reader)
                            .withType(DirectDebitTransactionInformation.class)
                            .withIgnoreLeadingWhiteSpace(true)
                            .withThrowExceptions(false)
                            .build();

            List<DirectDebitTransactionInformation> rows = csvToBean.parse();

            Set<Integer> failedLines = new HashSet<>();
            for (CsvException parseError : csvToBean.getCapturedExceptions()) {
                // Line numbers of zero or below turn into a file-wide error and are not added to
                // failedLines, so they are not skipped in the row numbering.
                Integer line = parseError.getLineNumber() > 0 ? (int) parseError.getLineNumber() : null;
                if (line != null) {
                    failedLines.add(line);
                }
                diagnostics.add(Diagnostic.error(line, null,
                        "This line could not be read. Please check that it has the expected columns and format.",
                        "Compare the line against the direct debit input template."));
            }
            // Counts only the rows that parsed, not the lines that failed.
            totals.transactionCount = rows.size();

            // The "no collections" warning appears only when nothing failed either; if every line
            // failed, the parse errors already explain the empty result and formattedTotal stays
            // null.
            if (rows.isEmpty() && csvToBean.getCapturedExceptions().isEmpty()) {
                diagnostics.add(Diagnostic.warning(null, "Input file",
                        "No direct debit collections were found in the input file.",
                        "Add at least one collection row below the header."));
                return totals;
            }

            // Numbering assumes each record occupies exactly one physical line after a one-line
            // header.
            int rowNumber = 2; // line 1 is the header
            boolean amountsUsable = true;
            // The mandate-order rule is only checked against a collection date that passed validation.
            boolean collectionDateUsable = collectionDate != null && !collectionDate.isBefore(LocalDate.now());
            BigDecimal runningTotal = BigDecimal.ZERO;
            Map<String, Integer> firstRowByFingerprint = new HashMap<>();

            for (DirectDebitTransactionInformation collection : rows) {
                while (failedLines.contains(rowNumber)) {
                    rowNumber++;
                }
                Set<ConstraintViolation<DirectDebitTransactionInformation>> violations =
                        validator.validate(collection);
                for (ConstraintViolation<DirectDebitTransactionInformation> v : violations) {
                    String leaf = leafOf(v.getPropertyPath().toString());
                    // Unknown leaves produce null for both the label and the suggestion.
                    String field = TX_FIELD_LABELS.get(leaf);
                    String suggestion = TX_FIELD_SUGGESTIONS.get(leaf);
                    diagnostics.add(Diagnostic.error(rowNumber, field, v.getMessage(), suggestion));
                }

                for (XmlCharacterValidation.Finding finding : XmlCharacterValidation.scan(collection)) {
                    diagnostics.add(Diagnostic.error(rowNumber, finding.getFieldKey(), finding.message(),
                            "Remove the character or replace it with a permitted one, then generate again."));
                }

                // Chronological order of mandate signature and collection date, delegated to MandateCollectionDateRule.
                if (collectionDateUsable) {
                    // Returns a message when the signature date and collection date are out of
                    // order, otherwise null.
                    String mandateOrder = MandateCollectionDateRule.violation(
                            collectionDate, collection.getMandateSignatureDate());
                    if (mandateOrder != null) {
                        diagnostics.add(Diagnostic.error(rowNumber, TX_FIELD_LABELS.get("mandateSignatureDate"),
                                mandateOrder, "Check the mandate signature date, or choose a collection date on or after it."));
                    }
                }

                // One unusable amount switches off the total for the whole file, but the row loop
                // and its other checks still continue.
                BigDecimal parsed = parseAmount(collection);
                if (parsed == null) {
                    amountsUsable = false;
                } else {
                    runningTotal = runningTotal.add(parsed);
                }

                // Receives the parsed amount, so rows whose amount is unusable are never treated
                // as duplicates.
                addDuplicateWarning(collection, parsed, rowNumber, firstRowByFingerprint, diagnostics);
                addCharacterSetWarnings(collection, rowNumber, diagnostics);
                rowNumber++;
            }

            if (amountsUsable && !rows.isEmpty()) {
                // Locale.US forces a dot separator; BigDecimal formatting with %.2f rounds
                // half-up, for example 10.5 plus "2,25" gives "12.75".
                totals.formattedTotal = String.format(Locale.US, "%.2f", runningTotal);
            }
            return totals;
        } catch (FileNotFoundException e) {
            diagnostics.add(Diagnostic.error(null, "Input file",
                    "The input file could not be found: " + fileName(csvFile),
                    "Select the input file again."));
        } catch (IllegalArgumentException e) {
            diagnostics.add(Diagnostic.error(null, "Column mapping", e.getMessage(),
                    "Update the column mapping or select the file it was created for."));
        } catch (Exception e) {
            diagnostics.add(Diagnostic.error(null, "Input file",
                    "The input file could not be read.",
                    "Make sure the file is a valid CSV export and try again."));
        }
        // Reached only after an exception; transactionCount stays null if parsing never finished,
        // and formattedTotal stays null.
        return totals;
    }

    /** Opens the CSV reader: a header-mapped reader when a mapping is supplied, else the default reader. */
    private static Reader openReader(String csvFile, ImportMapping mapping) throws IOException {
        // A null mapping means the default CSV reader on a File; otherwise the header-mapped
        // reader opens a Path.
        if (mapping == null) {
            return CsvSourceReader.open(new File(csvFile));
        }
        return HeaderMappingReader.open(Paths.get(csvFile), mapping);
    }

    private static BigDecimal parseAmount(DirectDebitTransactionInformation collection) {
        try {
            String raw = collection.getAmount();
            if (raw == null) {
                return null;
            }
            // Only the ends are trimmed and a comma becomes the decimal point, so "12,5" gives
            // 12.5, while "1 250,50" throws and yields null.
            BigDecimal value = new BigDecimal(raw.trim().replace(',', '.'));
            // Zero and negative amounts are treated like unparsable ones.
            return value.signum() > 0 ? value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void addDuplicateWarning(DirectDebitTransactionInformation collection, BigDecimal amount,
            int rowNumber, Map<String, Integer> firstRowByFingerprint, List<Diagnostic> diagnostics) {
        String fingerprint = duplicateFingerprint(collection, amount);
        if (fingerprint == null) {
            return;
        }

        // The map keeps only the first row seen for each fingerprint, so a third identical row is
        // also reported against the first row, not the second.
        Integer firstRow = firstRowByFingerprint.get(fingerprint);
        if (firstRow == null) {
            firstRowByFingerprint.put(fingerprint, rowNumber);
            return;
        }

        diagnostics.add(Diagnostic.warning(rowNumber, "mandate_id",
                "Probable duplicate of row " + firstRow + ": same debtor IBAN, amount, mandate reference and sequence type.",
                "If this collection is intended more than once, check the mandate and end-to-end references."));
    }

    private static String duplicateFingerprint(DirectDebitTransactionInformation collection, BigDecimal amount) {
        // Rows without a positive amount, debtor IBAN or mandate reference never take part in
        // duplicate detection.
        if (amount == null) {
            return null;
        }

        String iban = collection.getDebtorIban();
        String mandate = collection.getMandateId();
        if (iban == null || iban.trim().isEmpty() || mandate == null || mandate.trim().isEmpty()) {
            return null;
        }

        String endToEnd = collection.getEndToEndId();
        // A reference judged not meaningful contributes an empty part, so rows differing only in
        // such references still collide.
        String endToEndPart = InteroperabilityWarnings.isMeaningfulReference(endToEnd) ? endToEnd.trim() : "";
        String sequence = collection.getSequenceType() == null ? "" : collection.getSequenceType().trim();
        // stripTrailingZeros plus toPlainString makes "100", "100.0" and "100.00" the same key,
        // all rendered as "100".
        return SepaFieldNormalizer.iban(iban) + "|" + amount.stripTrailingZeros().toPlainString() + "|" + mandate.trim()
                + "|" + sequence + "|" + endToEndPart;
    }

    private static void addCharacterSetWarnings(DirectDebitTransactionInformation collection, int rowNumber,
            List<Diagnostic> diagnostics) {
        // Identifier checks apply to the two references and text checks to the name and remittance
        // fields; each call may add warnings for this row.
        InteroperabilityWarnings.identifier(diagnostics, rowNumber, "end_to_end_id", "end-to-end reference",
                collection.getEndToEndId());
        InteroperabilityWarnings.identifier(diagnostics, rowNumber, "mandate_id", "mandate reference",
                collection.getMandateId());
        InteroperabilityWarnings.text(diagnostics, rowNumber, "name", "debtor name",
                collection.getDebtorName());
        InteroperabilityWarnings.text(diagnostics, rowNumber, "information", "remittance information",
                collection.getRemittanceInformation());
    }

    /** Extracts the final property name from a path such as {@code currentPayment.debtorName}. */
    private static String leafOf(String propertyPath) {
        // The empty string never matches a map key, so it leads to the fallback or a null label.
        if (propertyPath == null || propertyPath.isEmpty()) {
            return "";
        }
        int dot = propertyPath.lastIndexOf('.');
        // A path without a dot, such as "amount", is returned unchanged.
        return dot < 0 ? propertyPath : propertyPath.substring(dot + 1);
    }

    private static String fileName(String path) {
        try {
            // Falls back to the string as given if the path cannot be parsed or has no file name
            // part.
            return Paths.get(path).getFileName().toString();
        } catch (Exception ignored) {
            return path;
        }
    }

    /**
     * A mutable holder filled in by validateCollections; formattedTotal stays null when any amount
     * was unusable, when there were no rows, or when reading failed.
     */
    private static final class AmountTotals {
        Integer transactionCount;
        String formattedTotal;
    }
}
