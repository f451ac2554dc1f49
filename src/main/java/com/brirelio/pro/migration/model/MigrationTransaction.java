/*
 * Holds the data of one credit transfer transaction, filled in through a fluent builder and fixed
 * once built, since every field is final and has no setter. Callers get a Builder from builder(),
 * call any subset of its setters in any order, and finish with build(), which passes the builder
 * to the private constructor. Reference values are carried over as given, while the two list
 * fields are copied into read-only lists, so later edits to the caller's lists do not reach the
 * transaction. The two int indexes fall back to 0 when never set.
 */
package com.brirelio.pro.migration.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A single transaction of a Credit Transfer payment group: the transaction
 * evidence reachable under {@code CdtTrfTxInf}.
 *
 * <p>Immutable. Values are kept as provided to the builder, or {@code null}
 * when not provided; list values are copied and default to an empty list.
 */
public final class MigrationTransaction {

    private final String instructionId;
    private final String endToEndId;
    private final MigrationPaymentTypeInfo paymentTypeInfo;
    private final MigrationMonetaryAmount instructedAmount;
    private final String chargeBearer;
    private final MigrationParty ultimateDebtor;
    private final MigrationAgent creditorAgent;
    private final MigrationParty creditor;
    private final MigrationAccount creditorAccount;
    private final MigrationParty ultimateCreditor;
    /**
     * Never null after construction: an absent builder list becomes an empty list, so callers can
     * iterate without a null check.
     */
    private final List<MigrationInstructionForAgent> instructionsForCreditorAgent;
    private final String instructionForDebtorAgent;
    private final String purposeCode;
    private final String purposeProprietary;
    private final List<MigrationRegulatoryReporting> regulatoryReporting;
    private final MigrationRemittanceInfo remittance;
    /**
     * Plain ints with no unset marker, so a value of 0 cannot be told apart from a setter that was
     * never called.
     */
    private final int sourceIndex;
    private final int globalIndex;

    /**
     * The only constructor, so every instance comes out of Builder.build(); it reads the builder's
     * current values in a single pass.
     */
    private MigrationTransaction(Builder builder) {
        this.instructionId = builder.instructionId;
        this.endToEndId = builder.endToEndId;
        this.paymentTypeInfo = builder.paymentTypeInfo;
        this.instructedAmount = builder.instructedAmount;
        this.chargeBearer = builder.chargeBearer;
        this.ultimateDebtor = builder.ultimateDebtor;
        this.creditorAgent = builder.creditorAgent;
        this.creditor = builder.creditor;
        this.creditorAccount = builder.creditorAccount;
        this.ultimateCreditor = builder.ultimateCreditor;
        // The list is copied before it is wrapped, so it is a snapshot. For example, if the
        // builder got a list of 2 entries and the caller adds a third to that same list after
        // build(), this transaction still reports 2.
        this.instructionsForCreditorAgent = builder.instructionsForCreditorAgent == null
                ? Collections.<MigrationInstructionForAgent>emptyList()
                : Collections.unmodifiableList(new ArrayList<MigrationInstructionForAgent>(
                        builder.instructionsForCreditorAgent));
        this.instructionForDebtorAgent = builder.instructionForDebtorAgent;
        this.purposeCode = builder.purposeCode;
        this.purposeProprietary = builder.purposeProprietary;
        // Same null-to-empty and copy-then-wrap handling as the creditor-agent instructions, so
        // neither list getter ever returns null.
        this.regulatoryReporting = builder.regulatoryReporting == null
                ? Collections.<MigrationRegulatoryReporting>emptyList()
                : Collections.unmodifiableList(new ArrayList<MigrationRegulatoryReporting>(
                        builder.regulatoryReporting));
        this.remittance = builder.remittance;
        this.sourceIndex = builder.sourceIndex;
        this.globalIndex = builder.globalIndex;
    }

    /**
     * Scalar and object getters return exactly what the builder held, including null when that
     * setter was not called.
     */
    public String getInstructionId() { return instructionId; }

    public String getEndToEndId() { return endToEndId; }

    public MigrationPaymentTypeInfo getPaymentTypeInfo() { return paymentTypeInfo; }

    public MigrationMonetaryAmount getInstructedAmount() { return instructedAmount; }

    public String getChargeBearer() { return chargeBearer; }

    public MigrationParty getUltimateDebtor() { return ultimateDebtor; }

    public MigrationAgent getCreditorAgent() { return creditorAgent; }

    public MigrationParty getCreditor() { return creditor; }

    public MigrationAccount getCreditorAccount() { return creditorAccount; }

    public MigrationParty getUltimateCreditor() { return ultimateCreditor; }

    /**
     * Returns the read-only list, so add or remove calls on it throw UnsupportedOperationException
     * instead of changing the transaction.
     */
    public List<MigrationInstructionForAgent> getInstructionsForCreditorAgent() {
        return instructionsForCreditorAgent;
    }

    public String getInstructionForDebtorAgent() { return instructionForDebtorAgent; }

    public String getPurposeCode() { return purposeCode; }

    public String getPurposeProprietary() { return purposeProprietary; }

    public List<MigrationRegulatoryReporting> getRegulatoryReporting() {
        return regulatoryReporting;
    }

    public MigrationRemittanceInfo getRemittance() { return remittance; }

    /**
     * Returns 0 when sourceIndex was not set on the builder.
     */
    public int getSourceIndex() { return sourceIndex; }

    public int getGlobalIndex() { return globalIndex; }

    /**
     * The public entry point for construction, because both the transaction and Builder
     * constructors are private; each call starts with every field null or 0.
     */
    public static Builder builder() { return new Builder(); }

    /**
     * Builder for {@link MigrationTransaction}.
     */
    public static final class Builder {

        private String instructionId;
        private String endToEndId;
        private MigrationPaymentTypeInfo paymentTypeInfo;
        private MigrationMonetaryAmount instructedAmount;
        private String chargeBearer;
        private MigrationParty ultimateDebtor;
        private MigrationAgent creditorAgent;
        private MigrationParty creditor;
        private MigrationAccount creditorAccount;
        private MigrationParty ultimateCreditor;
        private List<MigrationInstructionForAgent> instructionsForCreditorAgent;
        private String instructionForDebtorAgent;
        private String purposeCode;
        private String purposeProprietary;
        private List<MigrationRegulatoryReporting> regulatoryReporting;
        private MigrationRemittanceInfo remittance;
        /**
         * Both ints start at 0 and stay there unless their setters are called.
         */
        private int sourceIndex;
        private int globalIndex;

        /**
         * Private so that a Builder can only be obtained through MigrationTransaction.builder().
         */
        private Builder() { }

        /**
         * {@code CdtTrfTxInf/PmtId/InstrId}, {@code null} if absent in the source.
         */
        public Builder instructionId(String value) {
            // Each setter accepts null, overwrites any earlier value so the last call wins, and
            // returns this for chaining.
            this.instructionId = value;
            return this;
        }

        /**
         * {@code CdtTrfTxInf/PmtId/EndToEndId}, {@code null} if absent in the source.
         */
        public Builder endToEndId(String value) {
            this.endToEndId = value;
            return this;
        }

        public Builder paymentTypeInfo(MigrationPaymentTypeInfo value) {
            this.paymentTypeInfo = value;
            return this;
        }

        public Builder instructedAmount(MigrationMonetaryAmount value) {
            this.instructedAmount = value;
            return this;
        }

        public Builder chargeBearer(String value) {
            this.chargeBearer = value;
            return this;
        }

        public Builder ultimateDebtor(MigrationParty value) {
            this.ultimateDebtor = value;
            return this;
        }

        public Builder creditorAgent(MigrationAgent value) {
            this.creditorAgent = value;
            return this;
        }

        public Builder creditor(MigrationParty value) {
            this.creditor = value;
            return this;
        }

        public Builder creditorAccount(MigrationAccount value) {
            this.creditorAccount = value;
            return this;
        }

        public Builder ultimateCreditor(MigrationParty value) {
            this.ultimateCreditor = value;
            return this;
        }

        public Builder instructionsForCreditorAgent(List<MigrationInstructionForAgent> value) {
            // Kept by reference until build(), so changes the caller makes to this list before
            // build() are captured, and later changes are not.
            this.instructionsForCreditorAgent = value;
            return this;
        }

        public Builder instructionForDebtorAgent(String value) {
            this.instructionForDebtorAgent = value;
            return this;
        }

        /**
         * {@code CdtTrfTxInf/Purp/Cd}, {@code null} if absent.
         */
        public Builder purposeCode(String value) {
            this.purposeCode = value;
            return this;
        }

        /**
         * {@code CdtTrfTxInf/Purp/Prtry}, {@code null} if absent in the source.
         */
        public Builder purposeProprietary(String value) {
            this.purposeProprietary = value;
            return this;
        }

        /**
         * {@code CdtTrfTxInf/RgltryRptg}, one entry per repeating element, in
         * document order. A {@code null} value becomes an empty list.
         */
        public Builder regulatoryReporting(List<MigrationRegulatoryReporting> value) {
            // Stored as is; the null-to-empty conversion and the copy happen only in the
            // transaction constructor.
            this.regulatoryReporting = value;
            return this;
        }

        public Builder remittance(MigrationRemittanceInfo value) {
            this.remittance = value;
            return this;
        }

        public Builder sourceIndex(int value) {
            // Copied unchanged; no range check is made, so negative values pass through.
            this.sourceIndex = value;
            return this;
        }

        public Builder globalIndex(int value) {
            this.globalIndex = value;
            return this;
        }

        /**
         * The builder remains usable afterwards, so calling build() again yields a separate
         * instance with the same values and its own list copies.
         */
        public MigrationTransaction build() {
            return new MigrationTransaction(this);
        }
    }
}
