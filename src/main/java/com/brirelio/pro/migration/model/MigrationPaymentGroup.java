/*
 * Immutable payment information block assembled through the nested Builder: the caller sets
 * whichever fields it has, then build copies them into a new group. Header values such as the
 * declared transaction count, control sum and dates are stored as given, without parsing or
 * cross-checking against the transaction list. The transaction list is copied at build time and
 * exposed read-only. sourceIndex records the block's position so callers can relate the group back
 * to its place in the source.
 */
package com.brirelio.pro.migration.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A payment information block ({@code PmtInf}): shared debtor / payment data plus the
 * transactions it contains.
 */
public final class MigrationPaymentGroup {

    private final String paymentInformationId;
    private final String paymentMethod;
    /**
     * Boxed, so null (not set) stays distinct from an explicit false.
     */
    private final Boolean batchBooking;
    /**
     * Held as text, not a number; nothing here compares it with transactions.size(), so a mismatch
     * passes into the model unchanged.
     */
    private final String declaredTransactionCount;
    /**
     * Declared total as given; it is not recomputed from the transaction amounts here.
     */
    private final BigDecimal declaredControlSum;
    private final MigrationPaymentTypeInfo paymentTypeInfo;
    /**
     * Dates are kept as unparsed strings; no date format is checked in this class.
     */
    private final String requestedExecutionDate;
    private final String poolingAdjustmentDate;

    private final MigrationParty debtor;
    private final MigrationAccount debtorAccount;
    private final MigrationAgent debtorAgent;
    private final MigrationParty ultimateDebtor;

    private final String chargeBearer;
    /**
     * Never null after construction, because the constructor replaces null with an empty list.
     */
    private final List<MigrationTransaction> transactions;

    /** Index of this block in the source. */
    private final int sourceIndex;

    /**
     * Reads the builder once, so setter calls on the same builder afterwards do not affect a group
     * already built.
     */
    private MigrationPaymentGroup(Builder b) {
        this.paymentInformationId = b.paymentInformationId;
        this.paymentMethod = b.paymentMethod;
        this.batchBooking = b.batchBooking;
        this.declaredTransactionCount = b.declaredTransactionCount;
        this.declaredControlSum = b.declaredControlSum;
        this.paymentTypeInfo = b.paymentTypeInfo;
        this.requestedExecutionDate = b.requestedExecutionDate;
        this.poolingAdjustmentDate = b.poolingAdjustmentDate;
        this.debtor = b.debtor;
        this.debtorAccount = b.debtorAccount;
        this.debtorAgent = b.debtorAgent;
        this.ultimateDebtor = b.ultimateDebtor;
        this.chargeBearer = b.chargeBearer;
        // Null becomes an empty list; otherwise the builder's list is copied and wrapped
        // read-only, so neither the builder's caller nor users of getTransactions can change this
        // group's transactions.
        this.transactions = b.transactions == null ? Collections.<MigrationTransaction>emptyList()
                : Collections.unmodifiableList(new ArrayList<MigrationTransaction>(b.transactions));
        // Zero if sourceIndex was never set on the builder, since int fields default to 0, so an
        // unset index cannot be told apart from the first block.
        this.sourceIndex = b.sourceIndex;
    }

    public String getPaymentInformationId() { return paymentInformationId; }
    public String getPaymentMethod() { return paymentMethod; }
    public Boolean getBatchBooking() { return batchBooking; }
    public String getDeclaredTransactionCount() { return declaredTransactionCount; }
    public BigDecimal getDeclaredControlSum() { return declaredControlSum; }
    public MigrationPaymentTypeInfo getPaymentTypeInfo() { return paymentTypeInfo; }
    public String getRequestedExecutionDate() { return requestedExecutionDate; }
    public String getPoolingAdjustmentDate() { return poolingAdjustmentDate; }

    public MigrationParty getDebtor() { return debtor; }
    public MigrationAccount getDebtorAccount() { return debtorAccount; }
    public MigrationAgent getDebtorAgent() { return debtorAgent; }
    public MigrationParty getUltimateDebtor() { return ultimateDebtor; }

    public String getChargeBearer() { return chargeBearer; }
    public List<MigrationTransaction> getTransactions() { return transactions; }

    public int getSourceIndex() { return sourceIndex; }

    public static Builder builder() { return new Builder(); }

    /**
     * Mutable and without validation: build succeeds even when no field is set, leaving every
     * reference null and the transactions empty.
     */
    public static final class Builder {
        private String paymentInformationId;
        private String paymentMethod;
        private Boolean batchBooking;
        private String declaredTransactionCount;
        private BigDecimal declaredControlSum;
        private MigrationPaymentTypeInfo paymentTypeInfo;
        private String requestedExecutionDate;
        private String poolingAdjustmentDate;
        private MigrationParty debtor;
        private MigrationAccount debtorAccount;
        private MigrationAgent debtorAgent;
        private MigrationParty ultimateDebtor;
        private String chargeBearer;
        private List<MigrationTransaction> transactions;
        private int sourceIndex;

        private Builder() { }

        public Builder paymentInformationId(String v) { this.paymentInformationId = v; return this; }
        public Builder paymentMethod(String v) { this.paymentMethod = v; return this; }
        public Builder batchBooking(Boolean v) { this.batchBooking = v; return this; }
        public Builder declaredTransactionCount(String v) { this.declaredTransactionCount = v; return this; }
        public Builder declaredControlSum(BigDecimal v) { this.declaredControlSum = v; return this; }
        public Builder paymentTypeInfo(MigrationPaymentTypeInfo v) { this.paymentTypeInfo = v; return this; }
        public Builder requestedExecutionDate(String v) { this.requestedExecutionDate = v; return this; }
        public Builder poolingAdjustmentDate(String v) { this.poolingAdjustmentDate = v; return this; }
        public Builder debtor(MigrationParty v) { this.debtor = v; return this; }
        public Builder debtorAccount(MigrationAccount v) { this.debtorAccount = v; return this; }
        public Builder debtorAgent(MigrationAgent v) { this.debtorAgent = v; return this; }
        public Builder ultimateDebtor(MigrationParty v) { this.ultimateDebtor = v; return this; }
        public Builder chargeBearer(String v) { this.chargeBearer = v; return this; }
        /**
         * Stores the caller's list reference; the copy is made only in build, so changes to that
         * list before build are included.
         */
        public Builder transactions(List<MigrationTransaction> v) { this.transactions = v; return this; }
        public Builder sourceIndex(int v) { this.sourceIndex = v; return this; }

        /**
         * Each call makes a new group, so one builder can produce several groups from its current
         * values.
         */
        public MigrationPaymentGroup build() { return new MigrationPaymentGroup(this); }
    }
}
