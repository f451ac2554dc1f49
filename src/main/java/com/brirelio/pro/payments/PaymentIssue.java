package com.brirelio.pro.payments;

/** One reason the selected payment content cannot be exported, localized to a beneficiary. */
public final class PaymentIssue {
  private final String lineId;
  private final String field;
  private final String message;

  /**
   * Issue with no field, used for problems that concern the whole line or batch.
   */
  public PaymentIssue(String lineId, String message) {
    this(lineId, null, message);
  }

  public PaymentIssue(String lineId, String field, String message) {
    this.lineId = lineId;
    this.field = field;
    this.message = message;
  }

  /** The affected payment line, or {@code null} for batch-level issues. */
  public String getLineId() {
    return lineId;
  }

  /** The affected {@link BeneficiaryInput} field, or {@code null}. */
  public String getField() {
    return field;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return message;
  }
}
