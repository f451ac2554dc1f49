/*
 * Immutable pair of batch counts for one beneficiary, read through getters or summed up by isUsed.
 */
package com.brirelio.pro.payments;

/** How many draft and exported batches use a beneficiary. */
public final class BeneficiaryUsage {
  private final int draftBatches;
  private final int exportedBatches;

  public BeneficiaryUsage(int draftBatches, int exportedBatches) {
    this.draftBatches = draftBatches;
    this.exportedBatches = exportedBatches;
  }

  public int getDraftBatches() {
    return draftBatches;
  }

  public int getExportedBatches() {
    return exportedBatches;
  }

  /**
   * True as soon as either count is positive, so zero or negative counts both mean unused.
   */
  public boolean isUsed() {
    return draftBatches > 0 || exportedBatches > 0;
  }
}
