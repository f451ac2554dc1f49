/*
 * Turns a payment batch into a pain.001 Document by mapping each line and its beneficiary to a
 * transaction row and handing the rows to CsvToBeans. check collects every debtor, execution-date,
 * character and per-line problem without stopping at the first. build reruns check and throws
 * PaymentValidationException if anything was found. It then regenerates the rows with the real
 * end-to-end prefix and maps the generated rows back to ExportedPayment records by index. toRows
 * keeps one entry per batch line, with null for a missing beneficiary, so row i always matches
 * line i.
 */
package com.brirelio.pro.payments.export;

import com.brirelio.model.AccountIdentification;
import com.brirelio.model.Amount;
import com.brirelio.model.CreditTransferTransactionInformation;
import com.brirelio.model.Creditor;
import com.brirelio.model.CreditorAccount;
import com.brirelio.model.CreditorAgent;
import com.brirelio.model.Document;
import com.brirelio.model.FinancialInstitutionIdentification;
import com.brirelio.model.InstructedAmount;
import com.brirelio.model.PainVersion;
import com.brirelio.model.PaymentIdentification;
import com.brirelio.model.RemittanceInformation;
import com.brirelio.pro.collections.Amounts;
import com.brirelio.pro.payments.PaymentIssue;
import com.brirelio.pro.payments.PaymentRules;
import com.brirelio.pro.payments.PaymentValidationException;
import com.brirelio.pro.payments.model.Beneficiary;
import com.brirelio.pro.payments.model.ExportedPayment;
import com.brirelio.pro.payments.model.PaymentBatch;
import com.brirelio.pro.payments.model.PaymentLine;
import com.brirelio.pro.payments.model.PaymentsWorkspace;
import com.brirelio.pro.profile.DebtorProfile;
import com.brirelio.pro.profile.ProfileValidation;
import com.brirelio.service.CsvToBeans;
import com.brirelio.service.DebtorInformations;
import com.brirelio.service.XmlCharacterValidation;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

/**
 * Builds a pain.001 document from a batch of payment lines, reusing the transaction mapping of
 * {@link com.brirelio.service.CsvToBeans} rather than duplicating it.
 */
public final class PaymentDocumentBuilder {

  /** End-to-end prefix used when checking a batch without building it. */
  public static final String PREVIEW_PREFIX = "PAY-00000000-000000";

  /**
   * One shared generator supplies the random part of every end-to-end prefix.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private static final Logger HIBERNATE_LOGGER = Logger.getLogger("org.hibernate");

  private final Validator validator;
  private final PaymentRules rules = new PaymentRules();

  public PaymentDocumentBuilder() {
    // Raising this JVM-wide logger to SEVERE silences lower-level org.hibernate output for the
    // whole process, not only for this builder.
    HIBERNATE_LOGGER.setLevel(Level.SEVERE);
    this.validator = Validation.buildDefaultValidatorFactory().getValidator();
  }

  /** A fresh prefix shared by every {@code EndToEndId} of the batch. */
  public static String endToEndPrefix(PaymentBatch batch) {
    // The result has the form "PAY-" plus the execution date as yyyyMMdd plus six upper-case hex
    // digits, the same shape as PREVIEW_PREFIX. An execution date that is null or not ISO makes
    // this throw.
    String date =
        LocalDate.parse(batch.getExecutionDate()).format(DateTimeFormatter.BASIC_ISO_DATE);
    return "PAY-" + date + "-" + String.format("%06X", Integer.valueOf(RANDOM.nextInt(0x1000000)));
  }

  /** The version a batch is exported in, honoring its explicit choice. */
  public static PainVersion versionOf(PaymentBatch batch) {
    // A batch without an explicit version is exported as pain.001.001.09.
    return batch.getVersion() == null ? PainVersion.PAIN_001_001_09 : batch.getVersion();
  }

  /** Reports why the batch cannot be exported, without building anything. */
  public List<PaymentIssue> check(
      PaymentsWorkspace workspace, PaymentBatch batch, DebtorProfile debtor) {
    List<PaymentIssue> issues = new ArrayList<PaymentIssue>();
    // Both checks run even when the first fails, so the operator sees every problem at once.
    boolean debtorValid = checkDebtor(batch, debtor, issues);
    LocalDate executionDate = checkExecutionDate(batch, issues);

    // The character scan needs a valid profile and a usable date to build the debtor information,
    // so it is skipped otherwise.
    if (debtorValid && executionDate != null) {
      // Characters in the debtor information that cannot be written to the XML.
      for (XmlCharacterValidation.Finding finding :
          XmlCharacterValidation.scan(debtor.toDebtorInformations(executionDate))) {
        issues.add(
            new PaymentIssue(null, "Company profile \"" + debtor.getName() + "\": " + finding.message()));
      }
    }
    if (batch.getLines().isEmpty()) {
      issues.add(new PaymentIssue(null, "Add at least one payment to the batch."));
    }
    // The rows are discarded and only the issues matter. End-to-end ids use the preview prefix,
    // which has the same shape as a real one.
    toRows(workspace, batch, PREVIEW_PREFIX, issues);
    return issues;
  }

  /**
   * Builds the document.
   *
   * @throws PaymentValidationException when the batch is not exportable
   * @throws Exception when the underlying pain.001 generation fails
   */
  public BuiltPayments build(
      PaymentsWorkspace workspace, PaymentBatch batch, DebtorProfile debtor, String endToEndPrefix)
      throws Exception {
    // Any issue at all stops the export, so build never produces a partial document.
    List<PaymentIssue> issues = check(workspace, batch, debtor);
    if (!issues.isEmpty()) {
      throw new PaymentValidationException(issues);
    }

    // check has just found no issues for this batch, so the issues collected here are thrown away,
    // and no row is null.
    List<CreditTransferTransactionInformation> rows =
        toRows(workspace, batch, endToEndPrefix, new ArrayList<PaymentIssue>());
    PainVersion version = versionOf(batch);

    // Parsing cannot fail here because check already accepted the execution date.
    DebtorInformations debtorInformations =
        debtor.toDebtorInformations(LocalDate.parse(batch.getExecutionDate()));
    CsvToBeans pipeline = new CsvToBeans(debtorInformations);
    // Only pain.001.001.02 keeps the creditor agent mandatory inside CsvToBeans.
    if (version != PainVersion.PAIN_001_001_02) {
      // The BIC, and so the creditor agent, is optional outside pain.001.001.02.
      pipeline.allowMissingCreditorAgent();
    }

    Document document = pipeline.build(rows);
    List<ExportedPayment> lines = new ArrayList<ExportedPayment>(rows.size());
    // Rows come from the batch lines in order, so index i pairs each generated row with its source
    // line.
    for (int i = 0; i < rows.size(); i++) {
      PaymentLine source = batch.getLines().get(i);
      CreditTransferTransactionInformation row = rows.get(i);
      // The BIC is null when no creditor agent was set, and in pain.001.001.02 the record keeps no
      // postal address.
      lines.add(
          new ExportedPayment(
              source.getId(),
              source.getBeneficiaryId(),
              row.getCreditor().getName(),
              row.getCreditorAccount().getAccountIdentification().getIban(),
              row.getCreditorAgent() == null
                  ? null
                  : row.getCreditorAgent().getFinancialInstitutionIdentification().getBic(),
              version == PainVersion.PAIN_001_001_02 ? null : row.getCreditor().getPostalAddress(),
              row.getAmount().getInstructedAmount().getInstructedAmount(),
              row.getRemittanceInformation() == null
                  ? null
                  : row.getRemittanceInformation().getUnstructured(),
              row.getPaymentIdentification().getEndToEndIdentification()));
    }

    // Index 0 of the pipeline's summary is parsed as the transaction count, and index 1 is kept as
    // the total amount text.
    List<String> summary = pipeline.getTableResult();
    return new BuiltPayments(
        document,
        version,
        document.getPain().getGroupHeader().getMessageIdentification(),
        Integer.parseInt(summary.get(0)),
        summary.get(1),
        lines);
  }

  /**
   * Returns true only when the profile exists, belongs to this batch and has no profile problems.
   * Each problem is reported with the company name prefixed.
   */
  private static boolean checkDebtor(PaymentBatch batch, DebtorProfile debtor, List<PaymentIssue> issues) {
    if (debtor == null) {
      issues.add(
          new PaymentIssue(
              null,
              "The company profile of this payment batch no longer exists. "
                  + "Restore or recreate it with “Manage debtors…”; Payments never substitutes another company."));
      return false;
    }
    if (!debtor.getId().equals(batch.getDebtorProfileId())) {
      issues.add(
          new PaymentIssue(null, "The payment batch belongs to a different company profile."));
      return false;
    }
    List<String> problems = ProfileValidation.debtorProblems(debtor);
    for (String problem : problems) {
      issues.add(
          new PaymentIssue(null, "Company profile \"" + debtor.getName() + "\": " + problem));
    }
    return problems.isEmpty();
  }

  /**
   * A null date string is reported through the caught NullPointerException. Today is accepted and
   * any earlier day is rejected, by the system clock and default zone. null is returned whenever
   * the date is unusable.
   */
  private static LocalDate checkExecutionDate(PaymentBatch batch, List<PaymentIssue> issues) {
    LocalDate executionDate;
    try {
      executionDate = LocalDate.parse(batch.getExecutionDate());
    } catch (DateTimeParseException | NullPointerException ignore) {
      issues.add(new PaymentIssue(null, "The requested execution date is missing or invalid."));
      return null;
    }
    if (executionDate.isBefore(LocalDate.now())) {
      issues.add(
          new PaymentIssue(
              null,
              "The requested execution date "
                  + executionDate
                  + " is in the past. Choose today or a later date."));
      return null;
    }
    return executionDate;
  }

  private List<CreditTransferTransactionInformation> toRows(
      PaymentsWorkspace workspace,
      PaymentBatch batch,
      String endToEndPrefix,
      List<PaymentIssue> issues) {
    // Only pain.001.001.02 makes the beneficiary's BIC mandatory.
    boolean bicRequired = versionOf(batch) == PainVersion.PAIN_001_001_02;
    List<CreditTransferTransactionInformation> rows =
        new ArrayList<CreditTransferTransactionInformation>();
    // The position counts from 1 and appears both in messages and in the end-to-end id, so the
    // third line gets prefix + "-3".
    int position = 0;
    for (PaymentLine line : batch.getLines()) {
      position++;
      Beneficiary beneficiary =
          line.getBeneficiaryId() == null
              ? null
              : workspace.findBeneficiary(line.getBeneficiaryId());
      // A null placeholder keeps the rows aligned with the batch lines.
      if (beneficiary == null) {
        issues.add(
            new PaymentIssue(
                line.getId(),
                "Payment " + position + " refers to a beneficiary that no longer exists."));
        rows.add(null);
        continue;
      }
      String label = "Payment " + position + " (" + beneficiary.getName() + "): ";

      // If parsing fails the raw text is kept, so the row is still built and checked for its other
      // fields. A null amount becomes "" in the row.
      String amount = line.getAmount();
      try {
        amount = Amounts.canonical(line.getAmount());
      } catch (IllegalArgumentException e) {
        // Amount violations from Bean Validation are skipped below; this is where they are reported.
        issues.add(new PaymentIssue(line.getId(), label + e.getMessage()));
      }

      if (bicRequired && isBlank(beneficiary.getBic())) {
        issues.add(
            new PaymentIssue(
                line.getId(),
                label
                    + "pain.001.001.02 requires the beneficiary's BIC. Add it to the beneficiary, "
                    + "or choose pain.001.001.09 or .03, where the BIC is optional."));
      }

      CreditTransferTransactionInformation row =
          new CreditTransferTransactionInformation(
              new PaymentIdentification(endToEndPrefix + "-" + position),
              new Amount(new InstructedAmount(amount == null ? "" : amount)));
      Creditor creditor = new Creditor(beneficiary.getName());
      creditor.setPostalAddress(beneficiary.getAddress());
      row.setCreditor(creditor);
      row.setCreditorAccount(
          new CreditorAccount(new AccountIdentification(beneficiary.getIban())));
      // A creditor agent is set only for a non-blank BIC. The missing-agent violation this can
      // cause is filtered out below.
      if (!isBlank(beneficiary.getBic())) {
        row.setCreditorAgent(
            new CreditorAgent(new FinancialInstitutionIdentification(beneficiary.getBic())));
      }
      // The remittance is trimmed both when stored and when checked, so both see the same text.
      if (!isBlank(line.getRemittance())) {
        row.setRemittanceInformation(new RemittanceInformation(line.getRemittance().trim()));
        for (String problem : rules.remittanceProblems(line.getRemittance().trim())) {
          issues.add(new PaymentIssue(line.getId(), label + problem));
        }
      }

      // Missing-agent violations are skipped because outside .02 the agent is optional and in .02
      // the BIC check above already reports it. Amount violations are skipped because
      // Amounts.canonical reports them.
      for (ConstraintViolation<CreditTransferTransactionInformation> violation : validator.validate(row)) {
        if (CsvToBeans.isMissingCreditorAgent(violation) || isAmountViolation(violation)) {
          continue;
        }
        issues.add(new PaymentIssue(line.getId(), label + violation.getMessage()));
      }
      // Characters in the row that cannot be written to the XML are reported per line.
      for (XmlCharacterValidation.Finding finding : XmlCharacterValidation.scan(row)) {
        issues.add(new PaymentIssue(line.getId(), label + finding.message()));
      }
      rows.add(row);
    }
    return rows;
  }

  private static boolean isAmountViolation(ConstraintViolation<?> violation) {
    // Matching on the path prefix covers "amount" itself and nested paths under it.
    return violation.getPropertyPath().toString().startsWith("amount");
  }

  /**
   * A null, empty or whitespace-only value counts as blank.
   */
  private static boolean isBlank(String value) {
    return value == null || value.trim().isEmpty();
  }

  /** A built document and the facts worth keeping for later display or regeneration. */
  public static final class BuiltPayments {
    private final Document document;
    private final PainVersion version;
    private final String messageId;
    private final int transactionCount;
    private final String totalAmount;
    private final List<ExportedPayment> lines;

    BuiltPayments(
        Document document,
        PainVersion version,
        String messageId,
        int transactionCount,
        String totalAmount,
        List<ExportedPayment> lines) {
      this.document = document;
      this.version = version;
      this.messageId = messageId;
      this.transactionCount = transactionCount;
      this.totalAmount = totalAmount;
      // The list is wrapped read-only, and the builder keeps no other reference to it.
      this.lines = Collections.unmodifiableList(lines);
    }

    public Document getDocument() {
      return document;
    }

    public PainVersion getVersion() {
      return version;
    }

    public String getMessageId() {
      return messageId;
    }

    public int getTransactionCount() {
      return transactionCount;
    }

    public String getTotalAmount() {
      return totalAmount;
    }

    public List<ExportedPayment> getLines() {
      return lines;
    }
  }
}
