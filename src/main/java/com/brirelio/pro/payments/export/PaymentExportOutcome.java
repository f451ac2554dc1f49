package com.brirelio.pro.payments.export;

import com.brirelio.pro.payments.model.PaymentExportRecord;

import java.nio.file.Path;

/** The record kept, and where the file was stored. */
public final class PaymentExportOutcome {
  private final PaymentExportRecord record;
  private final Path archivedFile;
  /**
   * Null means the destination write succeeded; the archive copy exists in either case.
   */
  private final String destinationProblem;

  public PaymentExportOutcome(
      PaymentExportRecord record, Path archivedFile, String destinationProblem) {
    this.record = record;
    this.archivedFile = archivedFile;
    this.destinationProblem = destinationProblem;
  }

  public PaymentExportRecord getRecord() {
    return record;
  }

  /** The archived copy of the exported file. */
  public Path getArchivedFile() {
    return archivedFile;
  }

  /** Whether the file was also written to the chosen destination. */
  public boolean isSavedToDestination() {
    return destinationProblem == null;
  }

  /** Why the destination write failed, or {@code null} on success. */
  public String getDestinationProblem() {
    return destinationProblem;
  }
}
