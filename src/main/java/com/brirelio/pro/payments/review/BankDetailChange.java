/*
 * Holds one beneficiary's bank details as used in an earlier export next to the current ones, with
 * that export's id, batch name and export time. The change flags and the confirmation key delegate
 * comparison and normalization to PaymentReviewer, so they agree with whatever rules it applies.
 * Instances are created only inside the review package, since the constructor is package-private.
 */
package com.brirelio.pro.payments.review;

/** A beneficiary whose IBAN or BIC differs from the one used in an earlier export. */
public final class BankDetailChange {

    private final String beneficiaryId;
    private final String beneficiaryName;
    private final String previousIban;
    private final String previousBic;
    private final String currentIban;
    private final String currentBic;
    private final String exportId;
    private final String exportBatchName;
    private final long exportedAt;

    BankDetailChange(String beneficiaryId,
                     String beneficiaryName,
                     String previousIban,
                     String previousBic,
                     String currentIban,
                     String currentBic,
                     String exportId,
                     String exportBatchName,
                     long exportedAt) {
        this.beneficiaryId = beneficiaryId;
        this.beneficiaryName = beneficiaryName;
        this.previousIban = previousIban;
        this.previousBic = previousBic;
        this.currentIban = currentIban;
        this.currentBic = currentBic;
        this.exportId = exportId;
        this.exportBatchName = exportBatchName;
        this.exportedAt = exportedAt;
    }

    public String getBeneficiaryId() {
        return beneficiaryId;
    }

    public String getBeneficiaryName() {
        return beneficiaryName;
    }

    public String getPreviousIban() {
        return previousIban;
    }

    public String getPreviousBic() {
        return previousBic;
    }

    public String getCurrentIban() {
        return currentIban;
    }

    public String getCurrentBic() {
        return currentBic;
    }

    public String getExportId() {
        return exportId;
    }

    public String getExportBatchName() {
        return exportBatchName;
    }

    public long getExportedAt() {
        return exportedAt;
    }

    public boolean isIbanChanged() {
        // Compares through PaymentReviewer.sameAccount rather than equals, so the result follows
        // its notion of sameness; the BIC check below uses the same helper.
        return !PaymentReviewer.sameAccount(previousIban, currentIban);
    }

    public boolean isBicChanged() {
        return !PaymentReviewer.sameAccount(previousBic, currentBic);
    }

    /** Confirmation is bound to the exact current value, so a later change asks again. */
    public String getConfirmationKey() {
        // The key holds the beneficiary id and the normalized current IBAN and BIC but not the
        // previous values, so two changes leading to the same current details share one key, while
        // any new current value yields a new key.
        return beneficiaryId + "|" + PaymentReviewer.normalized(currentIban) + "|"
                + PaymentReviewer.normalized(currentBic);
    }
}
