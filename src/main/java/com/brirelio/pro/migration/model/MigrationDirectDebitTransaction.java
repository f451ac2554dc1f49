/*
 * Holds one direct debit transaction of the migration model as final fields filled from a mutable
 * Builder, with a private constructor so build() is the only way to get an instance. Setters only
 * record values. build() hands the builder to the constructor, which copies every field by
 * reference and takes its own unmodifiable copy of the regulatory reporting list. No field is
 * checked, so any reference may be null and both indexes may be 0. Nested parties, agents,
 * accounts, the mandate and the remittance block are shared with whatever the builder was given,
 * not copied.
 */
package com.brirelio.pro.migration.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable direct debit transaction of the migration model, created through
 * its {@link Builder}.
 */
public final class MigrationDirectDebitTransaction {

    private final String instructionId;
    private final String endToEndId;
    private final MigrationPaymentTypeInfo paymentTypeInfo;
    private final MigrationSequenceType sequenceType;
    /**
     * Stored next to the sequenceType enum with no link enforced between them, so both, either or
     * neither may be set and they may disagree; readers must not infer one from the other.
     */
    private final String sequenceTypeCode;
    private final MigrationMonetaryAmount instructedAmount;
    private final String chargeBearer;
    private final MigrationMandate mandate;
    private final MigrationParty creditorSchemeId;
    private final String preNotificationId;
    /**
     * Kept as the string supplied, never parsed, so any date format or malformed text passes
     * through unchanged.
     */
    private final String preNotificationDate;
    private final MigrationParty ultimateCreditor;
    private final MigrationAgent debtorAgent;
    private final MigrationAccount debtorAgentAccount;
    private final MigrationParty debtor;
    private final MigrationAccount debtorAccount;
    private final MigrationParty ultimateDebtor;
    private final String instructionForCreditorAgent;
    private final String purposeCode;
    private final String purposeProprietary;
    /**
     * Never null after construction: a null from the builder becomes an empty list.
     */
    private final List<MigrationRegulatoryReporting> regulatoryReporting;
    private final MigrationRemittanceInfo remittance;
    /**
     * Both indexes are plain ints that default to 0 when their setter is never called, which
     * cannot be told apart from an explicit 0.
     */
    private final int sourceIndex;
    private final int globalIndex;

    /**
     * Copies each builder field by reference; only the regulatory reporting list gets a new
     * backing store, so later builder changes do not reach this instance, but changes inside
     * shared nested objects would.
     */
    private MigrationDirectDebitTransaction(Builder b) {
        this.instructionId = b.instructionId;
        this.endToEndId = b.endToEndId;
        this.paymentTypeInfo = b.paymentTypeInfo;
        this.sequenceType = b.sequenceType;
        this.sequenceTypeCode = b.sequenceTypeCode;
        this.instructedAmount = b.instructedAmount;
        this.chargeBearer = b.chargeBearer;
        this.mandate = b.mandate;
        this.creditorSchemeId = b.creditorSchemeId;
        this.preNotificationId = b.preNotificationId;
        this.preNotificationDate = b.preNotificationDate;
        this.ultimateCreditor = b.ultimateCreditor;
        this.debtorAgent = b.debtorAgent;
        this.debtorAgentAccount = b.debtorAgentAccount;
        this.debtor = b.debtor;
        this.debtorAccount = b.debtorAccount;
        this.ultimateDebtor = b.ultimateDebtor;
        this.instructionForCreditorAgent = b.instructionForCreditorAgent;
        this.purposeCode = b.purposeCode;
        this.purposeProprietary = b.purposeProprietary;
        // The copy fixes the contents at build time: give the builder a list of 2 entries, call
        // build(), then add a third to that list, and this instance still holds 2. Adding through
        // the getter throws UnsupportedOperationException.
        this.regulatoryReporting = b.regulatoryReporting == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(b.regulatoryReporting));
        this.remittance = b.remittance;
        this.sourceIndex = b.sourceIndex;
        this.globalIndex = b.globalIndex;
    }

    public String getInstructionId() { return instructionId; }
    public String getEndToEndId() { return endToEndId; }
    public MigrationPaymentTypeInfo getPaymentTypeInfo() { return paymentTypeInfo; }
    public MigrationSequenceType getSequenceType() { return sequenceType; }
    public String getSequenceTypeCode() { return sequenceTypeCode; }
    public MigrationMonetaryAmount getInstructedAmount() { return instructedAmount; }
    public String getChargeBearer() { return chargeBearer; }

    /** Mandate block; may be {@code null}. */
    public MigrationMandate getMandate() { return mandate; }

    /** Creditor's scheme identifier; may be {@code null}. */
    public MigrationParty getCreditorSchemeId() { return creditorSchemeId; }

    public String getPreNotificationId() { return preNotificationId; }
    public String getPreNotificationDate() { return preNotificationDate; }
    public MigrationParty getUltimateCreditor() { return ultimateCreditor; }
    public MigrationAgent getDebtorAgent() { return debtorAgent; }
    public MigrationAccount getDebtorAgentAccount() { return debtorAgentAccount; }
    public MigrationParty getDebtor() { return debtor; }
    public MigrationAccount getDebtorAccount() { return debtorAccount; }
    public MigrationParty getUltimateDebtor() { return ultimateDebtor; }
    public String getInstructionForCreditorAgent() { return instructionForCreditorAgent; }
    public String getPurposeCode() { return purposeCode; }
    public String getPurposeProprietary() { return purposeProprietary; }
    public List<MigrationRegulatoryReporting> getRegulatoryReporting() { return regulatoryReporting; }
    public MigrationRemittanceInfo getRemittance() { return remittance; }
    public int getSourceIndex() { return sourceIndex; }
    public int getGlobalIndex() { return globalIndex; }

    /**
     * Each call returns a fresh Builder with all references null and both indexes 0.
     */
    public static Builder builder() { return new Builder(); }

    /**
     * Mutable and reusable: build() may be called more than once, each call giving a separate
     * transaction, and setters called after a build do not change transactions already built.
     */
    public static final class Builder {
        private String instructionId;
        private String endToEndId;
        private MigrationPaymentTypeInfo paymentTypeInfo;
        private MigrationSequenceType sequenceType;
        private String sequenceTypeCode;
        private MigrationMonetaryAmount instructedAmount;
        private String chargeBearer;
        private MigrationMandate mandate;
        private MigrationParty creditorSchemeId;
        private String preNotificationId;
        private String preNotificationDate;
        private MigrationParty ultimateCreditor;
        private MigrationAgent debtorAgent;
        private MigrationAccount debtorAgentAccount;
        private MigrationParty debtor;
        private MigrationAccount debtorAccount;
        private MigrationParty ultimateDebtor;
        private String instructionForCreditorAgent;
        private String purposeCode;
        private String purposeProprietary;
        /**
         * Holds the caller's list by reference until build(), so entries the caller adds before
         * build() are included.
         */
        private List<MigrationRegulatoryReporting> regulatoryReporting;
        private MigrationRemittanceInfo remittance;
        private int sourceIndex;
        private int globalIndex;

        private Builder() {
        }

        public Builder instructionId(String value) { this.instructionId = value; return this; }
        public Builder endToEndId(String value) { this.endToEndId = value; return this; }
        public Builder paymentTypeInfo(MigrationPaymentTypeInfo value) { this.paymentTypeInfo = value; return this; }
        public Builder sequenceType(MigrationSequenceType value) { this.sequenceType = value; return this; }
        public Builder sequenceTypeCode(String value) { this.sequenceTypeCode = value; return this; }
        public Builder instructedAmount(MigrationMonetaryAmount value) { this.instructedAmount = value; return this; }
        public Builder chargeBearer(String value) { this.chargeBearer = value; return this; }
        public Builder mandate(MigrationMandate value) { this.mandate = value; return this; }
        public Builder creditorSchemeId(MigrationParty value) { this.creditorSchemeId = value; return this; }
        public Builder preNotificationId(String value) { this.preNotificationId = value; return this; }
        public Builder preNotificationDate(String value) { this.preNotificationDate = value; return this; }
        public Builder ultimateCreditor(MigrationParty value) { this.ultimateCreditor = value; return this; }
        public Builder debtorAgent(MigrationAgent value) { this.debtorAgent = value; return this; }
        public Builder debtorAgentAccount(MigrationAccount value) { this.debtorAgentAccount = value; return this; }
        public Builder debtor(MigrationParty value) { this.debtor = value; return this; }
        public Builder debtorAccount(MigrationAccount value) { this.debtorAccount = value; return this; }
        public Builder ultimateDebtor(MigrationParty value) { this.ultimateDebtor = value; return this; }
        public Builder instructionForCreditorAgent(String value) { this.instructionForCreditorAgent = value; return this; }
        public Builder purposeCode(String value) { this.purposeCode = value; return this; }
        public Builder purposeProprietary(String value) { this.purposeProprietary = value; return this; }
        /**
         * Passing null, or never calling this, yields an empty list in the built transaction
         * rather than null.
         */
        public Builder regulatoryReporting(List<MigrationRegulatoryReporting> value) { this.regulatoryReporting = value; return this; }
        public Builder remittance(MigrationRemittanceInfo value) { this.remittance = value; return this; }
        public Builder sourceIndex(int value) { this.sourceIndex = value; return this; }
        public Builder globalIndex(int value) { this.globalIndex = value; return this; }

        /**
         * Never fails on validation, because the constructor has no checks: a builder with nothing
         * set gives a transaction with null references, an empty list and 0 for both indexes.
         */
        public MigrationDirectDebitTransaction build() {
            return new MigrationDirectDebitTransaction(this);
        }
    }
}
