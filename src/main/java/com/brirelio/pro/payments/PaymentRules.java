/*
 * Normalizes a BeneficiaryInput and validates it against a workspace, adding every problem to a
 * caller-supplied list instead of throwing. Values are trimmed and normalized first, so the
 * mandatory checks, the Bean Validation checks, amount parsing and the reference uniqueness scan
 * all see the cleaned form. Constraints are checked one property at a time against the private
 * Fields holder through validateValue. candidate wraps the result into a Beneficiary.
 * remittanceProblems exposes the same remittance constraint so payment lines can be checked
 * outside a beneficiary.
 */
package com.brirelio.pro.payments;

import com.brirelio.model.PostalAddress;
import com.brirelio.model.SepaFieldNormalizer;
import com.brirelio.model.ValidBic;
import com.brirelio.model.ValidIban;
import com.brirelio.model.ValidPostalAddress;
import com.brirelio.pro.collections.Amounts;
import com.brirelio.pro.payments.model.Beneficiary;
import com.brirelio.pro.payments.model.PaymentsWorkspace;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.constraints.Size;

/** Payments-specific rules around beneficiaries and payment lines. */
public final class PaymentRules {

  static final int MAX_NAME = 70;
  static final int MAX_REFERENCE = 70;
  static final int MAX_REMITTANCE = 140;

  /** Normalized form of a beneficiary input, ready to be stored. */
  static final class Values {
    /**
     * Each field is null when the input was blank or failed to parse.
     */
    String name;
    String iban;
    String bic;
    String reference;
    PostalAddress address;
    String defaultAmount;
    String defaultRemittance;
  }

  /** Property-level constraints, reusing the shared model constraints where they apply. */
  private static final class Fields {
    /**
     * Fields is never instantiated; validateValue looks these annotations up by property name, so
     * each name must match the string passed to check or remittanceProblems.
     */
    @Size(max = MAX_NAME, message = "The beneficiary name must be at most 70 characters.")
    private String name;

    @ValidIban private String iban;

    @ValidBic private String bic;

    @Size(
        max = MAX_REFERENCE,
        message = "The beneficiary reference must be at most 70 characters.")
    private String reference;

    @ValidPostalAddress(label = "beneficiary")
    private PostalAddress address;

    /**
     * One property serves both a beneficiary's default remittance and a payment line's remittance,
     * so both share the 140-character limit.
     */
    @Size(max = MAX_REMITTANCE, message = "The remittance information must be at most 140 characters.")
    private String remittance;
  }

  private final Validator validator;

  public PaymentRules() {
    // Built once per PaymentRules and reused for every check.
    this.validator = Validation.buildDefaultValidatorFactory().getValidator();
  }

  /**
   * Validates a beneficiary against the workspace's existing beneficiaries, collecting every problem.
   *
   * @param workspace the workspace the beneficiary belongs to or will belong to
   * @param ownId the id being edited, ignored when checking reference uniqueness, or {@code null}
   * @param issues collects the problems
   */
  Values validate(
      BeneficiaryInput candidate, PaymentsWorkspace workspace, String ownId, List<PaymentIssue> issues) {
    // Normalizing first means a whitespace-only name becomes null and is reported as missing
    // rather than passing as a value.
    Values v = new Values();
    v.name = trim(candidate.name);
    v.iban = SepaFieldNormalizer.iban(trim(candidate.iban));
    v.bic = SepaFieldNormalizer.bic(trim(candidate.bic));
    v.reference = trim(candidate.reference);
    v.address = normalized(candidate.address);
    v.defaultRemittance = trim(candidate.defaultRemittance);

    // Beneficiary issues carry a null line id because they are not tied to a payment line.
    if (v.name == null) {
      issues.add(
          new PaymentIssue(
              null, BeneficiaryInput.FIELD_NAME, "The beneficiary name is mandatory."));
    }
    if (v.iban == null) {
      issues.add(
          new PaymentIssue(
              null, BeneficiaryInput.FIELD_IBAN, "The beneficiary IBAN is mandatory."));
    }
    // check ignores null values, so a missing name or IBAN yields only the mandatory issue above,
    // and absent optional fields yield none.
    check("name", BeneficiaryInput.FIELD_NAME, v.name, issues);
    check("iban", BeneficiaryInput.FIELD_IBAN, v.iban, issues);
    check("bic", BeneficiaryInput.FIELD_BIC, v.bic, issues);
    check("reference", BeneficiaryInput.FIELD_REFERENCE, v.reference, issues);
    check("address", BeneficiaryInput.FIELD_ADDRESS, v.address, issues);
    check("remittance", BeneficiaryInput.FIELD_DEFAULT_REMITTANCE, v.defaultRemittance, issues);

    // Only non-blank amounts are parsed; on IllegalArgumentException its message becomes the
    // issue, and defaultAmount stays null.
    if (trim(candidate.defaultAmount) != null) {
      try {
        v.defaultAmount = Amounts.canonical(candidate.defaultAmount);
      } catch (IllegalArgumentException e) {
        issues.add(
            new PaymentIssue(
                null,
                BeneficiaryInput.FIELD_DEFAULT_AMOUNT,
                "Default amount: " + e.getMessage()));
      }
    }

    // The comparison ignores case and skips the beneficiary being edited, so "ab-1" clashes with
    // "AB-1". Each clashing beneficiary adds its own issue. A null ownId matches no id, so every
    // beneficiary is compared.
    if (v.reference != null) {
      for (Beneficiary other : workspace.beneficiaries()) {
        if (!other.getId().equals(ownId)
            && other.getReference() != null
            && other.getReference().equalsIgnoreCase(v.reference)) {
          issues.add(
              new PaymentIssue(
                  null,
                  BeneficiaryInput.FIELD_REFERENCE,
                  "Beneficiary reference \""
                      + v.reference
                      + "\" is already used by "
                      + other.getName()
                      + "."));
        }
      }
    }
    // Values are returned even when issues were added, and callers must read the list to tell.
    return v;
  }

  /** Builds the beneficiary that would be stored for the given candidate. */
  public Beneficiary candidate(
      BeneficiaryInput input, PaymentsWorkspace workspace, String ownId, List<PaymentIssue> issues) {
    // The Beneficiary is built whether or not validation added issues, and it carries ownId, which
    // is null for a new one.
    Values v = validate(input, workspace, ownId, issues);
    return new Beneficiary(
        ownId,
        v.name,
        v.iban,
        v.bic,
        v.reference,
        v.address,
        v.defaultAmount,
        v.defaultRemittance,
        0L);
  }

  /** The constraint messages for a candidate remittance line; empty when it is valid. */
  public List<String> remittanceProblems(String remittance) {
    // A null remittance gives an empty list. Other values are checked as given, without trimming.
    List<String> problems = new ArrayList<String>();
    if (remittance == null) {
      return problems;
    }
    for (ConstraintViolation<Fields> violation : validator.validateValue(Fields.class, "remittance", remittance)) {
      problems.add(violation.getMessage());
    }
    return problems;
  }

  /**
   * property picks the constraint in Fields, while field is the BeneficiaryInput key recorded in
   * each issue.
   */
  private void check(String property, String field, Object value, List<PaymentIssue> issues) {
    if (value == null) {
      return;
    }
    for (ConstraintViolation<Fields> violation : validator.validateValue(Fields.class, property, value)) {
      issues.add(new PaymentIssue(null, field, violation.getMessage()));
    }
  }

  /**
   * An absent or empty address becomes null. Otherwise every part is trimmed and the country is
   * upper-cased with Locale.ROOT, so " fr " becomes "FR" whatever the default locale.
   */
  private static PostalAddress normalized(PostalAddress address) {
    if (address == null || address.isEmpty()) {
      return null;
    }
    String country = trim(address.getCountry());
    return new PostalAddress(
        trim(address.getStreet()),
        trim(address.getBuildingNumber()),
        trim(address.getPostcode()),
        trim(address.getTown()),
        country == null ? null : country.toUpperCase(Locale.ROOT));
  }

  /**
   * Blank means absent: "  Acme " gives "Acme", and "   " or null gives null.
   */
  static String trim(String value) {
    if (value == null) {
      return null;
    }
    String trimmed = value.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }
}
