/*
 * Checked exception that carries a list of PaymentIssue objects. Its message joins their messages
 * with newlines, while getIssues keeps them apart for display per line or field.
 */
package com.brirelio.pro.payments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Raised when a payment batch cannot be exported, with every problem carried individually. */
public final class PaymentValidationException extends Exception {
  private static final long serialVersionUID = 1L;

  private final List<PaymentIssue> issues;

  public PaymentValidationException(List<PaymentIssue> issues) {
    super(join(issues));
    // The list is copied and wrapped read-only, so later changes to the caller's list do not reach
    // the exception.
    this.issues = Collections.unmodifiableList(new ArrayList<PaymentIssue>(issues));
  }

  /**
   * Wraps one message as a batch-level issue with null line and field.
   */
  public static PaymentValidationException of(String message) {
    return new PaymentValidationException(
        Collections.singletonList(new PaymentIssue(null, message)));
  }

  public List<PaymentIssue> getIssues() {
    return issues;
  }

  /**
   * For issues "A" and "B" the message is "A\nB", and an empty list gives "".
   */
  private static String join(List<PaymentIssue> issues) {
    StringBuilder text = new StringBuilder();
    for (PaymentIssue issue : issues) {
      if (text.length() > 0) {
        text.append('\n');
      }
      text.append(issue.getMessage());
    }
    return text.toString();
  }
}
