package com.brirelio.service;

import com.opencsv.bean.CsvToBeanBuilder;
import com.brirelio.model.AccountIdentification;
import com.brirelio.model.CreditTransferTransactionInformation;
import com.brirelio.model.CreditorAccount;
import com.brirelio.model.CreditorAgent;
import com.brirelio.model.Document;
import com.brirelio.model.FinancialInstitutionIdentification;
import com.brirelio.model.InstructedAmount;
import com.brirelio.model.RemittanceInformation;
import com.brirelio.model.SepaFieldNormalizer;
import com.brirelio.pro.collections.Amounts;
import com.brirelio.service.XmlCharacterValidation.Finding;

import java.io.File;
import java.io.Reader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.constraints.NotNull;

/**
 * Turns CSV rows with the standard columns into a pain.001 model, validating every row and the
 * debtor before any XML is built. The pain.001 twin of
 * {@link com.brirelio.service.dd.DirectDebitCsvToBeans}.
 */
public class CsvToBeans {

    private static final Logger HIBERNATE_LOGGER = Logger.getLogger("org.hibernate");

    private final Validator validator;

    private final LocalDate requestedExecutionDate;
    private final DebtorInformations explicitDebtor;
    private boolean allowMissingCreditorAgent;
    private List<String> tableResult;

    /**
     * The debtor is read from the configuration file when the document is created.
     *
     * @throws IllegalArgumentException when the date is missing or in the past
     */
    public CsvToBeans(LocalDate requestedExecutionDate) {
        this(requestedExecutionDate, null);
        DebtorInformations.checkExecutionDate(requestedExecutionDate);
    }

    /** An explicit debtor (a company profile), which carries its own execution date. */
    public CsvToBeans(DebtorInformations debtor) {
        this(debtor == null ? null : debtor.requestedExecutionDate, debtor);
        if (debtor == null) {
            throw new IllegalArgumentException("The debtor is mandatory");
        }
    }

    private CsvToBeans(LocalDate requestedExecutionDate, DebtorInformations debtor) {
        this.requestedExecutionDate = requestedExecutionDate;
        this.explicitDebtor = debtor;
        // Quiets the validation provider's startup logging so only severe messages reach the
        // console.
        HIBERNATE_LOGGER.setLevel(Level.SEVERE);
        validator = Validation.buildDefaultValidatorFactory().getValidator();
    }

    /**
     * Accepts rows without a creditor BIC: pain.001.001.03 and .09 leave the creditor agent out,
     * only pain.001.001.02 requires it.
     */
    public void allowMissingCreditorAgent() {
        allowMissingCreditorAgent = true;
    }

    /** True for the violation of a missing creditor agent (no BIC) on a row. */
    public static boolean isMissingCreditorAgent(ConstraintViolation<?> violation) {
        return "creditorAgent".equals(violation.getPropertyPath().toString())
                && violation.getConstraintDescriptor().getAnnotation() instanceof NotNull;
    }

    public Document read(String inputFile) throws Exception {
        try (Reader reader = CsvSourceReader.open(new File(inputFile))) {
            return read(reader);
        }
    }

    /**
     * Parse errors raise exceptions instead of being collected, so a malformed CSV stops the run
     * before validation.
     */
    public Document read(Reader reader) throws Exception {
        CsvToBeanBuilder<CreditTransferTransactionInformation> builder = new CsvToBeanBuilder<>(reader);
        builder.withType(CreditTransferTransactionInformation.class);
        builder.withIgnoreLeadingWhiteSpace(true);
        builder.withThrowExceptions(true);
        return build(builder.build().parse());
    }

    public Document build(List<CreditTransferTransactionInformation> rows) throws Exception {
        // An empty list is rejected because the group header would declare zero transactions.
        if (rows.isEmpty()) {
            throw new Exception("The input file contains no transactions");
        }
        for (CreditTransferTransactionInformation row : rows) {
            tidy(row);
        }
        validateRows(rows);
        return createDocument(rows);
    }

    /**
     * opencsv creates every nested part of a row, and binds an empty cell as "". Blank optional
     * parts are dropped here so no empty element is written, and IBAN and BIC are normalized so
     * the constraints check the cleaned values.
     */
    private static void tidy(CreditTransferTransactionInformation row) {
        CreditorAgent agent = row.getCreditorAgent();
        FinancialInstitutionIdentification institution =
                agent == null ? null : agent.getFinancialInstitutionIdentification();
        String bic = institution == null ? null : SepaFieldNormalizer.bic(institution.getBic());
        if (bic == null) {
            row.setCreditorAgent(null);
        } else {
            institution.setBic(bic);
        }
        CreditorAccount account = row.getCreditorAccount();
        AccountIdentification identification = account == null ? null : account.getAccountIdentification();
        if (identification != null) {
            identification.setIban(SepaFieldNormalizer.iban(identification.getIban()));
        }
        RemittanceInformation remittance = row.getRemittanceInformation();
        if (remittance != null) {
            String text = remittance.getUnstructured();
            row.setRemittanceInformation(text == null || text.trim().isEmpty()
                    ? null : new RemittanceInformation(text.trim()));
        }
        if (row.getCreditor() != null && row.getCreditor().getPostalAddress() != null
                && row.getCreditor().getPostalAddress().isEmpty()) {
            row.getCreditor().setPostalAddress(null);
        }
    }

    /**
     * Collects every problem from every row before throwing, so one run reports all errors. Row
     * numbers add 2: one for the header line and one for 1-based counting, so list index 0 is
     * reported as "Row 2".
     */
    private void validateRows(List<CreditTransferTransactionInformation> rows) throws Exception {
        StringBuilder errors = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            Set<ConstraintViolation<CreditTransferTransactionInformation>> violations =
                    validator.validate(rows.get(i));
            for (ConstraintViolation<CreditTransferTransactionInformation> violation : violations) {
                if (allowMissingCreditorAgent && isMissingCreditorAgent(violation)) {
                    continue;
                }
                errors.append("Row ").append(i + 2).append(": ")
                        .append(violation.getMessage()).append("\n");
            }
            for (Finding finding : XmlCharacterValidation.scan(rows.get(i))) {
                errors.append("Row ").append(i + 2).append(": ")
                        .append(finding.message()).append("\n");
            }
        }
        if (errors.length() > 0) {
            throw new Exception("Invalid input file\n" + errors.toString());
        }
    }

    private Document createDocument(List<CreditTransferTransactionInformation> rows) throws Exception {
        // The configuration file is read only at this point, after the rows have passed
        // validation.
        DebtorInformations debtor = explicitDebtor != null ? explicitDebtor
                : new DebtorInformations(requestedExecutionDate);
        validateDebtor(debtor);

        String messageId = MessageIdGenerator.generate("CT");
        // Local time without zone or fractional seconds, for example "2024-05-01T09:30:00".
        String creationDateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        String executionDate = debtor.requestedExecutionDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));

        // Amounts are written in their canonical two-decimal form and summed in BigDecimal to
        // avoid binary rounding; "12,5" becomes 12.50.
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (CreditTransferTransactionInformation row : rows) {
            InstructedAmount amount = row.getAmount().getInstructedAmount();
            amount.setInstructedAmount(Amounts.canonical(amount.getInstructedAmount()));
            totalAmount = totalAmount.add(new BigDecimal(amount.getInstructedAmount()));
        }
        String total = String.format(Locale.US, "%.2f", totalAmount);

        Document.GroupHeader groupHeader = new Document.GroupHeader(messageId, creationDateTime,
                Integer.toString(rows.size()), total,
                new Document.Party(debtor.initiatingPartyName, debtor.initiatingPartyIdentifier));
        Document.Party debtorParty = new Document.Party(debtor.name);
        debtorParty.setPostalAddress(debtor.address);
        Document.PaymentInformation paymentInformation = new Document.PaymentInformation(
                messageId + "-1",
                executionDate,
                debtorParty,
                new CreditorAccount(new AccountIdentification(debtor.iban)),
                new CreditorAgent(new FinancialInstitutionIdentification(debtor.bic)),
                rows);

        // Row count, control sum and execution date in this order; stays null until a document
        // has been built.
        tableResult = new ArrayList<String>();
        tableResult.add(Integer.toString(rows.size()));
        tableResult.add(total);
        tableResult.add(executionDate);

        return new Document(new Document.Pain(groupHeader, paymentInformation));
    }

    /**
     * Checks the debtor's fields and characters. The error text differs by source so the user
     * knows whether to fix the company profile or the configuration file.
     */
    private void validateDebtor(DebtorInformations debtor) throws Exception {
        StringBuilder errors = new StringBuilder();
        for (ConstraintViolation<DebtorInformations> violation : validator.validate(debtor)) {
            errors.append(violation.getMessage()).append("\n");
        }
        for (Finding finding : XmlCharacterValidation.scan(debtor)) {
            errors.append(finding.message()).append("\n");
        }
        if (errors.length() > 0) {
            if (explicitDebtor != null) {
                throw new Exception("The selected company profile is not valid. Please correct the company profile\n"
                        + errors.toString());
            }
            throw new Exception("The debtor configuration is not valid. Please check the configuration file\n"
                    + errors.toString());
        }
    }

    /**
     * Null until build has produced a document.
     */
    public List<String> getTableResult() {
        return tableResult;
    }
}
