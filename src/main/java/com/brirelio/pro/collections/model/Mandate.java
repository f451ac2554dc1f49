/*
 * Holds a direct debit mandate linking a creditor profile and a customer id to the debtor's IBAN,
 * BIC, a reference, a signature date, a scheme and a status. It also stores a default amount and
 * remittance text, both kept as strings with no parsing here. Changes go through revised, which
 * returns a new mandate and leaves the old one as it was.
 */
package com.brirelio.pro.collections.model;

import com.brirelio.model.dd.DirectDebitScheme;

public final class Mandate {

    private String id;
    private String creditorProfileId;
    private String customerId;
    private String reference;
    private String debtorIban;
    private String debtorBic;
    private String signatureDate;
    private DirectDebitScheme scheme;
    private MandateStatus status;
    private String defaultAmount;
    private String defaultRemittance;
    private long createdAt;
    private long updatedAt;

    public Mandate() {
    }

    /**
     * A new mandate starts with createdAt and updatedAt both set to now.
     */
    public Mandate(String id, String creditorProfileId, String customerId, String reference,
                   String debtorIban, String debtorBic, String signatureDate, DirectDebitScheme scheme,
                   MandateStatus status, String defaultAmount, String defaultRemittance, long now) {
        this.id = id;
        this.creditorProfileId = creditorProfileId;
        this.customerId = customerId;
        this.reference = reference;
        this.debtorIban = debtorIban;
        this.debtorBic = debtorBic;
        this.signatureDate = signatureDate;
        this.scheme = scheme;
        this.status = status;
        this.defaultAmount = defaultAmount;
        this.defaultRemittance = defaultRemittance;
        this.createdAt = now;
        this.updatedAt = now;
    }

    public Mandate revised(String reference, String debtorIban, String debtorBic, String signatureDate,
                           DirectDebitScheme scheme, MandateStatus status, String defaultAmount,
                           String defaultRemittance, long now) {
        // Only id, creditorProfileId and customerId carry over, so a revision can never move a
        // mandate to another creditor or customer. Every other field is replaced, and updatedAt
        // becomes now.
        Mandate mandate = new Mandate(id, creditorProfileId, customerId, reference, debtorIban, debtorBic,
                signatureDate, scheme, status, defaultAmount, defaultRemittance, now);
        // Restored after construction, because the constructor would otherwise set createdAt to
        // now as well.
        mandate.createdAt = createdAt;
        return mandate;
    }

    public String getId() {
        return id;
    }

    public String getCreditorProfileId() {
        return creditorProfileId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getReference() {
        return reference;
    }

    public String getDebtorIban() {
        return debtorIban;
    }

    public String getDebtorBic() {
        return debtorBic;
    }

    public String getSignatureDate() {
        return signatureDate;
    }

    public DirectDebitScheme getScheme() {
        return scheme;
    }

    public MandateStatus getStatus() {
        return status;
    }

    public String getDefaultAmount() {
        return defaultAmount;
    }

    public String getDefaultRemittance() {
        return defaultRemittance;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }
}
