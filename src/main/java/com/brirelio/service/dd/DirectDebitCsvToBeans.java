/*
 * Turns direct-debit rows, read from CSV through opencsv or passed in directly, into a Document008
 * model for a DirectDebitWriter. Rows are first normalized (debtor IBAN and BIC), then checked by
 * bean validation, an XML character scan and the mandate-date rule, with every problem collected
 * into one exception. The creditor comes from the constructor or, when none was given, from the
 * configuration file loaded by CreditorInformations at build time, and is validated the same way.
 * Rows are then grouped by sequence type into one payment information block each, and a count,
 * total and date summary is kept for getTableResult.
 */
package com.brirelio.service.dd;

import com.opencsv.bean.CsvToBeanBuilder;
import com.brirelio.model.InitiatingPartyIdentifier;
import com.brirelio.model.SepaFieldNormalizer;
import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.model.dd.DirectDebitTransactionInformation;
import com.brirelio.model.dd.MandateCollectionDateRule;
import com.brirelio.model.dd.SequenceType;
import com.brirelio.model.pain008.Document008;
import com.brirelio.service.CsvSourceReader;
import com.brirelio.service.MessageIdGenerator;
import com.brirelio.service.XmlCharacterValidation;
import com.brirelio.service.XmlCharacterValidation.Finding;

import java.io.File;
import java.io.Reader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

public class DirectDebitCsvToBeans {

    private static final Logger HIBERNATE_LOGGER = Logger.getLogger("org.hibernate");

    private final Validator validator;

    private final LocalDate requestedCollectionDate;
    private final DirectDebitScheme scheme;
    private final CreditorInformations explicitCreditor;
    /**
     * Summary of the last document built: row count, control sum and collection date, in that
     * order; null until createDocument reaches it and replaced on each build.
     */
    private List<String> tableResult;

    public DirectDebitCsvToBeans(LocalDate requestedCollectionDate) {
        this(requestedCollectionDate, DirectDebitScheme.CORE);
    }

    public DirectDebitCsvToBeans(LocalDate requestedCollectionDate, DirectDebitScheme scheme) {
        this(requestedCollectionDate, scheme, null, false);
    }

    public DirectDebitCsvToBeans(LocalDate requestedCollectionDate, DirectDebitScheme scheme, CreditorInformations creditor) {
        this(requestedCollectionDate, scheme, creditor, true);
    }

    /**
     * All public constructors end here. creditorRequired is true only for the overload taking a
     * creditor, so a null creditor is rejected there, while the other overloads leave
     * explicitCreditor null and the creditor is loaded from the configuration file later. The
     * past-date check compares with LocalDate.now(), so today is accepted.
     */
    private DirectDebitCsvToBeans(LocalDate requestedCollectionDate, DirectDebitScheme scheme, CreditorInformations creditor, boolean creditorRequired) {
        if (creditorRequired && creditor == null) {
            throw new IllegalArgumentException("The direct debit creditor is mandatory");
        }
        if (requestedCollectionDate == null) {
            throw new IllegalArgumentException("The requested collection date is mandatory");
        }
        if (requestedCollectionDate.isBefore(LocalDate.now())) {
            throw new IllegalArgumentException("The requested collection date \""
                    + requestedCollectionDate + "\" must not be in the past");
        }
        if (scheme == null) {
            throw new IllegalArgumentException("The direct debit scheme is mandatory (CORE or B2B)");
        }
        this.requestedCollectionDate = requestedCollectionDate;
        this.scheme = scheme;
        this.explicitCreditor = creditor;
        // Changes the JVM-wide org.hibernate logger, silencing its messages below SEVERE for all
        // code, before the default validator factory is built.
        HIBERNATE_LOGGER.setLevel(Level.SEVERE);
        validator = Validation.buildDefaultValidatorFactory().getValidator();
    }

    /**
     * The reader from CsvSourceReader is closed by try-with-resources after parsing; the Reader
     * overload leaves closing to its caller.
     */
    public Document008 read(String inputFile) throws Exception {
        try (Reader reader = CsvSourceReader.open(new File(inputFile))) {
            return read(reader);
        }
    }

    /**
     * Binds CSV columns to DirectDebitTransactionInformation through opencsv;
     * withThrowExceptions(true) makes a malformed line abort parsing with an exception instead of
     * being skipped and collected.
     */
    public Document008 read(Reader reader) throws Exception {
        CsvToBeanBuilder<DirectDebitTransactionInformation> builder = new CsvToBeanBuilder<>(reader);
        builder.withType(DirectDebitTransactionInformation.class);
        builder.withIgnoreLeadingWhiteSpace(true);
        builder.withThrowExceptions(true);
        return build(builder.build().parse());
    }

    /**
     * Rows are mutated in place: debtor IBAN and BIC are normalized before validation, so the
     * checks and the XML see the same values. An empty list is rejected before any creditor
     * lookup, so no configuration file is read for it.
     */
    public Document008 build(List<DirectDebitTransactionInformation> rows) throws Exception {
        if (rows.isEmpty()) {
            throw new Exception("The input file contains no transactions");
        }

        for (DirectDebitTransactionInformation row : rows) {
            row.setDebtorIban(SepaFieldNormalizer.iban(row.getDebtorIban()));
            row.setDebtorBic(SepaFieldNormalizer.bic(row.getDebtorBic()));
        }
        validateRows(rows);
        return createDocument(rows);
    }

    /**
     * Collects every bean-validation violation, XML character finding and mandate-date message of
     * every row before throwing, so one exception reports all problems. Row numbers are i + 2,
     * mapping the first element (i = 0) to Row 2, the line after a header line in the file.
     */
    private void validateRows(List<DirectDebitTransactionInformation> rows) throws Exception {
        StringBuilder errors = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            Set<ConstraintViolation<DirectDebitTransactionInformation>> violations =
                    validator.validate(rows.get(i));
            for (ConstraintViolation<DirectDebitTransactionInformation> violation : violations) {
                errors.append("Row ").append(i + 2).append(": ")
                        .append(violation.getMessage()).append("\n");
            }
            for (Finding finding : XmlCharacterValidation.scan(rows.get(i))) {
                errors.append("Row ").append(i + 2).append(": ")
                        .append(finding.message()).append("\n");
            }
            // A null result means the signature date fits the shared requested collection date;
            // any other value is the message to report.
            String mandateOrder = MandateCollectionDateRule.violation(requestedCollectionDate,
                    rows.get(i).getMandateSignatureDate());
            if (mandateOrder != null) {
                errors.append("Row ").append(i + 2).append(": ")
                        .append(mandateOrder).append("\n");
            }
        }
        if (errors.length() > 0) {
            throw new Exception("Invalid input file\n" + errors.toString());
        }
    }

    /**
     * Resolves and validates the creditor, then builds the group header and one payment
     * information per sequence type. With no explicit creditor the configuration file is read
     * here, so its IO and parse errors surface from build, not from the constructor.
     */
    private Document008 createDocument(List<DirectDebitTransactionInformation> rows) throws Exception {
        CreditorInformations creditor = explicitCreditor != null ? explicitCreditor : new CreditorInformations();
        validateCreditor(creditor);
        // Creditor fields also end up in the XML, so they get the same character scan as rows; the
        // message names the profile or the configuration file depending on where the creditor came
        // from.
        List<Finding> configFindings = XmlCharacterValidation.scan(creditor);
        if (!configFindings.isEmpty()) {
            StringBuilder msg = new StringBuilder(explicitCreditor != null
                    ? "The creditor profile contains a character that cannot be written to XML."
                    : "The direct debit creditor configuration contains a character that cannot be written to XML.");
            for (Finding f : configFindings) {
                msg.append("\n- ").append(f.message());
            }
            throw new Exception(msg.toString());
        }

        String messageId = generateMessageId();
        String creationDateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        String collectionDate = requestedCollectionDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));

        // EnumMap iterates in SequenceType declaration order, so payment information blocks follow
        // that order, not the order in which rows first appear.
        Map<SequenceType, List<DirectDebitTransactionInformation>> bySequenceType =
                new EnumMap<SequenceType, List<DirectDebitTransactionInformation>>(SequenceType.class);
        // Amounts are summed exactly as BigDecimal after normalizedAmount, so "10,5" and "2.25"
        // total 12.75, which the Locale.US format below renders as "12.75" with a dot whatever the
        // default locale.
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DirectDebitTransactionInformation row : rows) {
            totalAmount = totalAmount.add(new BigDecimal(normalizedAmount(row.getAmount())));
            List<DirectDebitTransactionInformation> group = bySequenceType.get(row.sequenceType());
            if (group == null) {
                group = new ArrayList<DirectDebitTransactionInformation>();
                bySequenceType.put(row.sequenceType(), group);
            }
            group.add(row);
        }

        // The header counts and sums all rows across every sequence-type group.
        Document008.GroupHeader groupHeader = new Document008.GroupHeader(
                messageId,
                creationDateTime,
                Integer.toString(rows.size()),
                String.format(Locale.US, "%.2f", totalAmount),
                new Document008.Party(creditor.name, initiatingPartyIdentification(creditor)));

        // The summary is stored before the payment information blocks are built, so it is already
        // replaced if building a block fails.
        tableResult = new ArrayList<String>();
        tableResult.add(Integer.toString(rows.size()));
        tableResult.add(String.format(Locale.US, "%.2f", totalAmount));
        tableResult.add(collectionDate);

        List<Document008.PaymentInformation> paymentInformations = new ArrayList<Document008.PaymentInformation>();
        // Ids append a 1-based counter to the message id: with two groups and message id M, the
        // blocks get M-1 and M-2.
        int paymentInfoIndex = 1;
        for (Map.Entry<SequenceType, List<DirectDebitTransactionInformation>> entry : bySequenceType.entrySet()) {
            paymentInformations.add(createPaymentInformation(messageId + "-" + paymentInfoIndex++,
                    entry.getKey(),
                    entry.getValue(),
                    creditor,
                    collectionDate));
        }

        return new Document008(new Document008.CustomerDirectDebitInitiation(groupHeader, paymentInformations));
    }

    /**
     * Each block shares the constructor's scheme name as local instrument code, the collection
     * date and the creditor, and differs only in sequence type and rows. The creditor id is
     * compacted by cleanCreditorId here, after validation ran on the raw value.
     */
    private Document008.PaymentInformation createPaymentInformation(String paymentInformationId,
                                                                    SequenceType sequenceType,
                                                                    List<DirectDebitTransactionInformation> rows,
                                                                    CreditorInformations creditor,
                                                                    String collectionDate) {
        List<Document008.DirectDebitTransaction> transactions = new ArrayList<Document008.DirectDebitTransaction>();
        for (DirectDebitTransactionInformation row : rows) {
            transactions.add(createTransaction(row));
        }

        return new Document008.PaymentInformation(
                paymentInformationId,
                new Document008.PaymentTypeInformation(scheme.name(), sequenceType.name()),
                collectionDate,
                new Document008.Party(creditor.name),
                new Document008.Account(creditor.iban),
                Document008.Agent.ofBicOrNotProvided(creditor.bic),
                new Document008.CreditorSchemeIdentification(cleanCreditorId(creditor.creditorId)),
                transactions);
    }

    /**
     * Each amount is reparsed and formatted to two decimals in Locale.US, so "7,1" becomes "7.10",
     * and currency is always EUR. Blank or missing remittance text passes null, otherwise it is
     * trimmed. Debtor IBAN and BIC were normalized in build; end-to-end id, mandate fields and
     * debtor name are trimmed here.
     */
    private Document008.DirectDebitTransaction createTransaction(DirectDebitTransactionInformation row) {
        String amount = String.format(Locale.US, "%.2f", new BigDecimal(normalizedAmount(row.getAmount())));
        String information = row.getRemittanceInformation();
        Document008.RemittanceInformation remittance = information == null || information.trim().isEmpty()
                ? null
                : new Document008.RemittanceInformation(information.trim());
        return new Document008.DirectDebitTransaction(
                new Document008.PaymentIdentification(row.getEndToEndId().trim()),
                new Document008.InstructedAmount(amount, "EUR"),
                new Document008.DirectDebitTransactionDetails(new Document008.MandateRelatedInformation(
                        row.getMandateId().trim(),
                        row.getMandateSignatureDate().trim())),
                Document008.Agent.ofBicOrNotProvided(row.getDebtorBic()),
                new Document008.Party(row.getDebtorName().trim()),
                new Document008.Account(row.getDebtorIban()),
                remittance);
    }

    /**
     * Returns null as the identification when the creditor has no initiating party identifier;
     * otherwise copies its id, scheme code, proprietary scheme and issuer.
     */
    private static Document008.OrganisationPartyIdentification initiatingPartyIdentification(
            CreditorInformations creditor) {
        InitiatingPartyIdentifier identifier = creditor.initiatingPartyIdentifier;
        if (identifier == null) {
            return null;
        }
        return Document008.OrganisationPartyIdentification.of(
                identifier.getId(),
                identifier.getSchemeCode(),
                identifier.getSchemeProprietary(),
                identifier.getIssuer());
    }

    /**
     * Messages are joined one per line; the wrapping text tells whether the selected profile or
     * the configuration file must be corrected.
     */
    private void validateCreditor(CreditorInformations creditor) throws Exception {
        Set<ConstraintViolation<CreditorInformations>> violations = validator.validate(creditor);
        if (!violations.isEmpty()) {
            StringBuilder errors = new StringBuilder();
            for (ConstraintViolation<CreditorInformations> violation : violations) {
                errors.append(violation.getMessage()).append("\n");
            }
            if (explicitCreditor != null) {
                throw new Exception("The selected creditor profile is not valid. Please correct the creditor profile\n"
                        + errors.toString());
            }
            throw new Exception("The direct debit creditor configuration is not valid. Please check the configuration file\n"
                    + errors.toString());
        }
    }

    public List<String> getTableResult() {
        return tableResult;
    }

    private static String generateMessageId() {
        // The "DD" prefix is passed to MessageIdGenerator, which builds the id.
        return MessageIdGenerator.generate("DD");
    }

    /**
     * Trims and turns decimal commas into dots, e.g. " 12,5 " becomes "12.5", so new BigDecimal
     * can parse it.
     */
    private static String normalizedAmount(String amount) {
        return amount.trim().replace(',', '.');
    }

    /**
     * Removes all whitespace and uppercases, e.g. "ab 12 cd" becomes "AB12CD".
     */
    private static String cleanCreditorId(String creditorId) {
        return creditorId.replaceAll("\\s", "").toUpperCase();
    }
}
