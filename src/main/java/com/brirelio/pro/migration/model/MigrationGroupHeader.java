/*
 * Holds the group header of a SEPA message as final fields filled through a Builder whose setters
 * only store values. The declared transaction count and control sum are kept as supplied.
 * MigrationDocument computes its own count and sum from the transactions, and nothing here
 * compares the declared figures with the computed ones. The constructor takes an unmodifiable copy
 * of the authorisations list; every other field is copied by reference.
 */
package com.brirelio.pro.migration.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Group header block of a SEPA message.
 *
 * <p>{@code declaredTransactionCount} is kept as the declared string value;
 * {@code declaredControlSum} is held as a {@link BigDecimal}. The
 * {@code authorisations} list is copied and unmodifiable, and empty when
 * none were given.
 */
public final class MigrationGroupHeader {

    private final String messageId;
    private final String creationDateTime;
    /**
     * Stored exactly as given, so leading zeros, spaces or non-numeric text survive; converting it
     * to a number is left to callers.
     */
    private final String declaredTransactionCount;
    /**
     * BigDecimal keeps its scale, so a declared 10.0 and a computed 10.00 are unequal under
     * equals() but equal under compareTo(); compare amounts with compareTo().
     */
    private final BigDecimal declaredControlSum;
    private final String grouping;
    /**
     * Three states: null means not given, separate from false; unboxing a null into a boolean
     * throws NullPointerException.
     */
    private final Boolean batchBooking;
    private final List<String> authorisations;
    private final MigrationParty initiatingParty;
    private final MigrationAgent forwardingAgent;

    private MigrationGroupHeader(Builder b) {
        this.messageId = b.messageId;
        this.creationDateTime = b.creationDateTime;
        this.declaredTransactionCount = b.declaredTransactionCount;
        this.declaredControlSum = b.declaredControlSum;
        this.grouping = b.grouping;
        this.batchBooking = b.batchBooking;
        // Duplicates and null entries in the given list are kept in their order.
        this.authorisations = b.authorisations == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(b.authorisations));
        this.initiatingParty = b.initiatingParty;
        this.forwardingAgent = b.forwardingAgent;
    }

    public String getMessageId() { return messageId; }
    public String getCreationDateTime() { return creationDateTime; }
    public String getDeclaredTransactionCount() { return declaredTransactionCount; }
    public BigDecimal getDeclaredControlSum() { return declaredControlSum; }
    public String getGrouping() { return grouping; }
    public Boolean getBatchBooking() { return batchBooking; }
    public List<String> getAuthorisations() { return authorisations; }
    public MigrationParty getInitiatingParty() { return initiatingParty; }
    public MigrationAgent getForwardingAgent() { return forwardingAgent; }

    public static Builder builder() { return new Builder(); }

    /** Fluent builder for {@link MigrationGroupHeader}. */
    public static final class Builder {
        private String messageId;
        private String creationDateTime;
        private String declaredTransactionCount;
        private BigDecimal declaredControlSum;
        private String grouping;
        private Boolean batchBooking;
        private List<String> authorisations;
        private MigrationParty initiatingParty;
        private MigrationAgent forwardingAgent;

        private Builder() {
        }

        public Builder messageId(String value) { this.messageId = value; return this; }
        public Builder creationDateTime(String value) { this.creationDateTime = value; return this; }
        public Builder declaredTransactionCount(String value) { this.declaredTransactionCount = value; return this; }
        public Builder declaredControlSum(BigDecimal value) { this.declaredControlSum = value; return this; }
        public Builder grouping(String value) { this.grouping = value; return this; }
        public Builder batchBooking(Boolean value) { this.batchBooking = value; return this; }
        public Builder authorisations(List<String> value) { this.authorisations = value; return this; }
        public Builder initiatingParty(MigrationParty value) { this.initiatingParty = value; return this; }
        public Builder forwardingAgent(MigrationAgent value) { this.forwardingAgent = value; return this; }

        /**
         * Performs no checks, so every field of the built header may be null.
         */
        public MigrationGroupHeader build() {
            return new MigrationGroupHeader(this);
        }
    }
}
