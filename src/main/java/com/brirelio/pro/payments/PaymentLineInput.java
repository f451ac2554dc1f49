package com.brirelio.pro.payments;

/** One payment line as typed by the operator, before validation. */
public final class PaymentLineInput {
  /** The existing line being edited, or {@code null} for a newly added line. */
  public final String lineId;
  /**
   * May be null; the export then reports the line as referring to a missing beneficiary.
   */
  public final String beneficiaryId;
  public final String amount;
  public final String remittance;

  /**
   * New line not yet stored, so lineId is null.
   */
  public PaymentLineInput(String beneficiaryId, String amount, String remittance) {
    this(null, beneficiaryId, amount, remittance);
  }

  public PaymentLineInput(
      String lineId, String beneficiaryId, String amount, String remittance) {
    this.lineId = lineId;
    this.beneficiaryId = beneficiaryId;
    this.amount = amount;
    this.remittance = remittance;
  }
}
