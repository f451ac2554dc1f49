/*
 * Holds the original-* values of an amended mandate as final fields filled through a Builder whose
 * setters only store references. The private constructor copies each field, and isEmpty() reports
 * whether any of them was set. Nested parties, agents and accounts are shared with the caller, not
 * copied.
 */
package com.brirelio.pro.migration.model;

/**
 * Mandate amendment details: the original-* values of an amended mandate.
 *
 * <p>{@link #isEmpty()} is {@code true} when every field is {@code null}.
 */
public final class MigrationMandateAmendment {

    private final String originalMandateId;
    private final MigrationParty originalCreditorSchemeId;
    private final MigrationAgent originalCreditorAgent;
    private final MigrationAccount originalCreditorAgentAccount;
    private final MigrationParty originalDebtor;
    private final MigrationAccount originalDebtorAccount;
    private final MigrationAgent originalDebtorAgent;
    private final MigrationAccount originalDebtorAgentAccount;
    /**
     * Kept as the string supplied, with no date parsing.
     */
    private final String originalFinalCollectionDate;
    private final String originalFrequencyCode;

    /**
     * Every field is copied by reference; nothing is validated, so any combination of nulls is
     * accepted.
     */
    private MigrationMandateAmendment(Builder b) {
        this.originalMandateId = b.originalMandateId;
        this.originalCreditorSchemeId = b.originalCreditorSchemeId;
        this.originalCreditorAgent = b.originalCreditorAgent;
        this.originalCreditorAgentAccount = b.originalCreditorAgentAccount;
        this.originalDebtor = b.originalDebtor;
        this.originalDebtorAccount = b.originalDebtorAccount;
        this.originalDebtorAgent = b.originalDebtorAgent;
        this.originalDebtorAgentAccount = b.originalDebtorAgentAccount;
        this.originalFinalCollectionDate = b.originalFinalCollectionDate;
        this.originalFrequencyCode = b.originalFrequencyCode;
    }

    public String getOriginalMandateId() { return originalMandateId; }

    /** Scheme identifier of the original creditor. */
    public MigrationParty getOriginalCreditorSchemeId() { return originalCreditorSchemeId; }

    /** Original creditor's agent. */
    public MigrationAgent getOriginalCreditorAgent() { return originalCreditorAgent; }

    /** Original creditor's agent account. */
    public MigrationAccount getOriginalCreditorAgentAccount() { return originalCreditorAgentAccount; }

    public MigrationParty getOriginalDebtor() { return originalDebtor; }
    public MigrationAccount getOriginalDebtorAccount() { return originalDebtorAccount; }
    public MigrationAgent getOriginalDebtorAgent() { return originalDebtorAgent; }

    /** Original debtor's agent account. */
    public MigrationAccount getOriginalDebtorAgentAccount() { return originalDebtorAgentAccount; }
    public String getOriginalFinalCollectionDate() { return originalFinalCollectionDate; }
    public String getOriginalFrequencyCode() { return originalFrequencyCode; }

    /** {@code true} when every original-* field is {@code null}. */
    public boolean isEmpty() {
        // The check looks only at null references, so it is shallow: an empty string, or a
        // MigrationParty built with nothing set, counts as present. For example,
        // originalMandateId("") alone makes this return false. Any new field must be added to this
        // chain, or an amendment holding only that field would be reported as empty.
        return originalMandateId == null
                && originalCreditorSchemeId == null
                && originalCreditorAgent == null
                && originalCreditorAgentAccount == null
                && originalDebtor == null
                && originalDebtorAccount == null
                && originalDebtorAgent == null
                && originalDebtorAgentAccount == null
                && originalFinalCollectionDate == null
                && originalFrequencyCode == null;
    }

    /**
     * A fresh builder has every field null, so calling build() straight away gives an amendment
     * whose isEmpty() returns true.
     */
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String originalMandateId;
        private MigrationParty originalCreditorSchemeId;
        private MigrationAgent originalCreditorAgent;
        private MigrationAccount originalCreditorAgentAccount;
        private MigrationParty originalDebtor;
        private MigrationAccount originalDebtorAccount;
        private MigrationAgent originalDebtorAgent;
        private MigrationAccount originalDebtorAgentAccount;
        private String originalFinalCollectionDate;
        private String originalFrequencyCode;

        private Builder() {
        }

        public Builder originalMandateId(String value) { this.originalMandateId = value; return this; }
        public Builder originalCreditorSchemeId(MigrationParty value) { this.originalCreditorSchemeId = value; return this; }
        public Builder originalCreditorAgent(MigrationAgent value) { this.originalCreditorAgent = value; return this; }
        public Builder originalCreditorAgentAccount(MigrationAccount value) { this.originalCreditorAgentAccount = value; return this; }
        public Builder originalDebtor(MigrationParty value) { this.originalDebtor = value; return this; }
        public Builder originalDebtorAccount(MigrationAccount value) { this.originalDebtorAccount = value; return this; }
        public Builder originalDebtorAgent(MigrationAgent value) { this.originalDebtorAgent = value; return this; }
        public Builder originalDebtorAgentAccount(MigrationAccount value) { this.originalDebtorAgentAccount = value; return this; }
        public Builder originalFinalCollectionDate(String value) { this.originalFinalCollectionDate = value; return this; }
        public Builder originalFrequencyCode(String value) { this.originalFrequencyCode = value; return this; }

        /**
         * No checks are made, so an all-null amendment is a valid result; callers tell it apart
         * from real data with isEmpty().
         */
        public MigrationMandateAmendment build() {
            return new MigrationMandateAmendment(this);
        }
    }
}
