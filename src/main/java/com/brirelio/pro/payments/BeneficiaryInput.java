/*
 * Plain mutable holder for the beneficiary fields an operator typed, with no validation of its
 * own. PaymentRules.validate reads it, and the FIELD_ keys tie each reported problem back to one
 * of these fields.
 */
package com.brirelio.pro.payments;

import com.brirelio.model.PostalAddress;

/** Raw beneficiary fields as typed by the operator. */
public final class BeneficiaryInput {
  /**
   * These keys go into PaymentIssue's field, and PaymentRules uses all seven of them.
   */
  public static final String FIELD_NAME = "name";
  public static final String FIELD_IBAN = "iban";
  public static final String FIELD_BIC = "bic";
  public static final String FIELD_REFERENCE = "reference";
  public static final String FIELD_ADDRESS = "address";
  public static final String FIELD_DEFAULT_AMOUNT = "defaultAmount";
  public static final String FIELD_DEFAULT_REMITTANCE = "defaultRemittance";

  public String name;
  public String iban;
  public String bic;
  public String reference;
  public PostalAddress address;
  public String defaultAmount;
  public String defaultRemittance;

  public BeneficiaryInput() {}

  /**
   * The remaining fields stay null, and PaymentRules treats null the same as blank.
   */
  public BeneficiaryInput(String name, String iban, String bic) {
    this.name = name;
    this.iban = iban;
    this.bic = bic;
  }
}
