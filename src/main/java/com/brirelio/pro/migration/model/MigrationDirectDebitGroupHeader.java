/*
 * Immutable GrpHdr data of a pain.008 document, built with the nested Builder and required by
 * MigrationDirectDebitDocument, which rejects a null header. The constructor copies each builder
 * value and snapshots the authorisation list. Nothing else is checked, so the other getters may
 * return null. The declared totals stay as given, while the document derives its own totals from
 * the groups.
 */
package com.brirelio.pro.migration.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * En-tête de groupe du modèle de migration — {@code GrpHdr} pain.008.
 *
 * <p>{@code declaredTransactionCount} et {@code declaredControlSum}
 * sont transportés tels que déclarés dans la source.
 */
public final class MigrationDirectDebitGroupHeader
{
    /** {@code GrpHdr/MsgId}. */
    private final String messageId;

    /**
     * Raw text from the source, not parsed or checked against any date-time format.
     */
    private final String                                  creationDateTime;

    /** Autorisations. */
    private final List<MigrationAuthorisation>            authorisations;

    /** Valeur déclarée dans la source. */
    private final Integer                                 declaredTransactionCount;

    /** Valeur déclarée dans la source. */
    private final BigDecimal                              declaredControlSum;

    /** Partie initiatrice. */
    private final MigrationParty initiatingParty;

    /**
     * Optional, and null when no forwarding agent was set.
     */
    private final MigrationAgent                           forwardingAgent;

    /**
     * Reachable only through Builder.build(), which passes the builder so that all seven values
     * are read together.
     */
    private MigrationDirectDebitGroupHeader(Builder builder)
    {
        this.messageId               = builder.messageId;
        this.creationDateTime        = builder.creationDateTime;
        // A null list becomes an empty list, so getAuthorisations() never returns null. Otherwise
        // a copy is wrapped as unmodifiable, which isolates the header from later edits to the
        // caller's list and makes the returned list read-only.
        this.authorisations          = builder.authorisations == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(builder.authorisations));
        // Neither declared value is checked against the document's computed count or sum, so any
        // mismatch is kept.
        this.declaredTransactionCount = builder.declaredTransactionCount;
        this.declaredControlSum      = builder.declaredControlSum;
        this.initiatingParty         = builder.initiatingParty;
        this.forwardingAgent         = builder.forwardingAgent;
    }

    public String getMessageId() { return messageId; }
    public String getCreationDateTime() { return creationDateTime; }
    public List<MigrationAuthorisation> getAuthorisations() { return authorisations; }
    public Integer getDeclaredTransactionCount() { return declaredTransactionCount; }
    public BigDecimal getDeclaredControlSum() { return declaredControlSum; }
    public MigrationParty getInitiatingParty() { return initiatingParty; }
    public MigrationAgent getForwardingAgent() { return forwardingAgent; }

    public static Builder builder() { return new Builder(); }

    /**
     * Setters are chained and unchecked, the last call per field wins, and null clears a field.
     * build() may be called again to make a new header.
     */
    public static final class Builder
    {
        private String  messageId;
        private String                                  creationDateTime;
        private List<MigrationAuthorisation>            authorisations;
        private Integer                                 declaredTransactionCount;
        private BigDecimal                              declaredControlSum;
        private MigrationParty initiatingParty;
        private MigrationAgent                           forwardingAgent;

        private Builder() {}

        public Builder messageId(String messageId) { this.messageId = messageId; return this; }
        public Builder creationDateTime(String creationDateTime) { this.creationDateTime = creationDateTime; return this; }
        /**
         * Stores only the reference. The copy is made at build(), so edits made before build() are
         * kept.
         */
        public Builder authorisations(List<MigrationAuthorisation> authorisations) { this.authorisations = authorisations; return this; }
        public Builder declaredTransactionCount(Integer declaredTransactionCount) { this.declaredTransactionCount = declaredTransactionCount; return this; }
        public Builder declaredControlSum(BigDecimal declaredControlSum) { this.declaredControlSum = declaredControlSum; return this; }
        public Builder initiatingParty(MigrationParty initiatingParty) { this.initiatingParty = initiatingParty; return this; }
        public Builder forwardingAgent(MigrationAgent forwardingAgent) { this.forwardingAgent = forwardingAgent; return this; }

        public MigrationDirectDebitGroupHeader build() { return new MigrationDirectDebitGroupHeader(this); }
    }

}
