/*
 * Immutable payment block of a direct-debit document, assembled by the nested Builder and read by
 * MigrationDirectDebitDocument, which iterates its transactions to compute the document totals.
 * The constructor copies every builder value as given and snapshots the transaction list. Nothing
 * is validated, so any reference getter may return null. The declared count and control sum are
 * carried as supplied and are not compared with the transactions here.
 */
package com.brirelio.pro.migration.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bloc de paiement d'un document de prélèvement SEPA.
 *
 * @see MigrationDirectDebitTransaction
 */
public final class MigrationDirectDebitGroup
{
    // 1. Payment information identity
    private final String  paymentInformationId;

    // 2. Payment instructions
    private final String                                  paymentMethod;
    /**
     * A Boolean rather than a boolean, so an absent value stays null instead of defaulting to
     * false.
     */
    private final Boolean                                 batchBooking;
    /**
     * Stored as supplied, and it may differ from transactions.size() because nothing reconciles
     * the two.
     */
    private final Integer                                 declaredTransactionCount;
    /**
     * Declared in the source. The computed sum lives on the document, which adds only non-null
     * instructed amounts.
     */
    private final BigDecimal                              declaredControlSum;
    private final MigrationPaymentTypeInfo                 paymentTypeInfo;
    /**
     * Held beside sequenceTypeCode with no consistency check, so either, both or neither may be
     * set.
     */
    private final MigrationSequenceType                    sequenceType;
    private final String                                  sequenceTypeCode;
    /**
     * Kept as raw text, with no date parsing or format check.
     */
    private final String                                  requestedCollectionDate;

    // 3. Parties
    private final MigrationParty creditor;
    private final MigrationAccount                         creditorAccount;
    private final MigrationAgent                           creditorAgent;
    /**
     * Uses MigrationAccount, so it takes the same IBAN or other-identifier values as the creditor
     * account.
     */
    private final MigrationAccount                         creditorAgentAccount;
    private final MigrationParty ultimateCreditor;
    /**
     * A plain string, and any value is accepted.
     */
    private final String                                  chargeBearer;
    private final MigrationParty creditorSchemeId;

    /**
     * Never null after construction, because a null list from the builder becomes an empty list.
     * MigrationDirectDebitDocument relies on this when it iterates.
     */
    private final List<MigrationDirectDebitTransaction>    transactions;

    /** Position du bloc dans la source. */
    private final int                                     sourceIndex;

    /**
     * Private, so instances come only from Builder.build(), which passes the builder itself so
     * that every value is read at once.
     */
    private MigrationDirectDebitGroup(Builder builder)
    {
        this.paymentInformationId   = builder.paymentInformationId;
        this.paymentMethod          = builder.paymentMethod;
        this.batchBooking           = builder.batchBooking;
        this.declaredTransactionCount = builder.declaredTransactionCount;
        this.declaredControlSum     = builder.declaredControlSum;
        this.paymentTypeInfo        = builder.paymentTypeInfo;
        this.sequenceType           = builder.sequenceType;
        this.sequenceTypeCode       = builder.sequenceTypeCode;
        this.requestedCollectionDate = builder.requestedCollectionDate;
        this.creditor               = builder.creditor;
        this.creditorAccount        = builder.creditorAccount;
        this.creditorAgent          = builder.creditorAgent;
        this.creditorAgentAccount   = builder.creditorAgentAccount;
        this.ultimateCreditor       = builder.ultimateCreditor;
        this.chargeBearer           = builder.chargeBearer;
        this.creditorSchemeId       = builder.creditorSchemeId;
        // Copied, so later changes to the caller's list do not reach this group. The copy is
        // unmodifiable, so add or remove on getTransactions() throws
        // UnsupportedOperationException. Null elements are kept as given.
        this.transactions           = builder.transactions == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(builder.transactions));
        // Defaults to 0 when sourceIndex() is never called, so a 0 cannot tell the first block
        // from an unset index.
        this.sourceIndex            = builder.sourceIndex;
    }

    public String getPaymentInformationId() { return paymentInformationId; }
    public String getPaymentMethod() { return paymentMethod; }
    public Boolean getBatchBooking() { return batchBooking; }
    /**
     * Returns the declared value, possibly null, not a count of getTransactions().
     */
    public Integer getDeclaredTransactionCount() { return declaredTransactionCount; }
    public BigDecimal getDeclaredControlSum() { return declaredControlSum; }
    public MigrationPaymentTypeInfo getPaymentTypeInfo() { return paymentTypeInfo; }
    public MigrationSequenceType getSequenceType() { return sequenceType; }
    public String getSequenceTypeCode() { return sequenceTypeCode; }
    public String getRequestedCollectionDate() { return requestedCollectionDate; }
    public MigrationParty getCreditor() { return creditor; }
    public MigrationAccount getCreditorAccount() { return creditorAccount; }
    public MigrationAgent getCreditorAgent() { return creditorAgent; }
    public MigrationAccount getCreditorAgentAccount() { return creditorAgentAccount; }
    public MigrationParty getUltimateCreditor() { return ultimateCreditor; }
    public String getChargeBearer() { return chargeBearer; }
    public MigrationParty getCreditorSchemeId() { return creditorSchemeId; }
    /**
     * Returns the unmodifiable snapshot, which is empty rather than null when no list was given.
     */
    public List<MigrationDirectDebitTransaction> getTransactions() { return transactions; }
    public int getSourceIndex() { return sourceIndex; }

    public static Builder builder() { return new Builder(); }

    /**
     * Setters are one-line, chained and unchecked, and the last call for a field wins. Null resets
     * a field, except sourceIndex, which is a primitive.
     */
    public static final class Builder
    {
        private String  paymentInformationId;
        private String                                  paymentMethod;
        private Boolean                                 batchBooking;
        private Integer                                 declaredTransactionCount;
        private BigDecimal                              declaredControlSum;
        private MigrationPaymentTypeInfo                 paymentTypeInfo;
        private MigrationSequenceType                    sequenceType;
        private String                                  sequenceTypeCode;
        private String                                  requestedCollectionDate;
        private MigrationParty creditor;
        private MigrationAccount                         creditorAccount;
        private MigrationAgent                           creditorAgent;
        private MigrationAccount                         creditorAgentAccount;
        private MigrationParty ultimateCreditor;
        private String                                  chargeBearer;
        private MigrationParty creditorSchemeId;
        private List<MigrationDirectDebitTransaction>    transactions;
        private int                                     sourceIndex;

        private Builder() {}

        public Builder paymentInformationId(String paymentInformationId) { this.paymentInformationId = paymentInformationId; return this; }
        public Builder paymentMethod(String paymentMethod) { this.paymentMethod = paymentMethod; return this; }
        public Builder batchBooking(Boolean batchBooking) { this.batchBooking = batchBooking; return this; }
        public Builder declaredTransactionCount(Integer declaredTransactionCount) { this.declaredTransactionCount = declaredTransactionCount; return this; }
        public Builder declaredControlSum(BigDecimal declaredControlSum) { this.declaredControlSum = declaredControlSum; return this; }
        public Builder paymentTypeInfo(MigrationPaymentTypeInfo paymentTypeInfo) { this.paymentTypeInfo = paymentTypeInfo; return this; }
        public Builder sequenceType(MigrationSequenceType sequenceType) { this.sequenceType = sequenceType; return this; }
        public Builder sequenceTypeCode(String sequenceTypeCode) { this.sequenceTypeCode = sequenceTypeCode; return this; }
        public Builder requestedCollectionDate(String requestedCollectionDate) { this.requestedCollectionDate = requestedCollectionDate; return this; }
        public Builder creditor(MigrationParty creditor) { this.creditor = creditor; return this; }
        public Builder creditorAccount(MigrationAccount creditorAccount) { this.creditorAccount = creditorAccount; return this; }
        public Builder creditorAgent(MigrationAgent creditorAgent) { this.creditorAgent = creditorAgent; return this; }
        public Builder creditorAgentAccount(MigrationAccount creditorAgentAccount) { this.creditorAgentAccount = creditorAgentAccount; return this; }
        public Builder ultimateCreditor(MigrationParty ultimateCreditor) { this.ultimateCreditor = ultimateCreditor; return this; }
        public Builder chargeBearer(String chargeBearer) { this.chargeBearer = chargeBearer; return this; }
        public Builder creditorSchemeId(MigrationParty creditorSchemeId) { this.creditorSchemeId = creditorSchemeId; return this; }
        /**
         * Only the reference is stored here. The copy happens at build(), so changes made to the
         * list before build() are included.
         */
        public Builder transactions(List<MigrationDirectDebitTransaction> transactions) { this.transactions = transactions; return this; }
        public Builder sourceIndex(int sourceIndex) { this.sourceIndex = sourceIndex; return this; }

        /**
         * May be called repeatedly, and each call makes a new group from the values set so far.
         */
        public MigrationDirectDebitGroup build() { return new MigrationDirectDebitGroup(this); }
    }

}
