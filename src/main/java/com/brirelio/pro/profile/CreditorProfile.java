/*
 * Holds an immutable creditor profile that carries the creditor block of a payment together with
 * the identity and timestamps shared through PaymentProfile. Both public constructors end in the
 * nine-argument one, which rejects a null or blank id and stores every other value as given, nulls
 * included. The create factories add a random UUID id and stamp both timestamps with one reading
 * of the current time. The class has no setters, so a changed profile has to be built as a new
 * instance.
 */
package com.brirelio.pro.profile;

import com.brirelio.model.InitiatingPartyIdentifier;

import java.util.UUID;

/**
 * A named bundle of creditor-side payment information: the creditor's name,
 * account, creditor identifier and optional initiating party identifier.
 */
public final class CreditorProfile implements PaymentProfile {

    /**
     * Never blank once constructed; the create factories fill it with a random UUID string.
     */
    private final String id;
    private final String name;
    private final String creditorName;
    private final String iban;
    private final String bic;
    private final String creditorId;
    private final InitiatingPartyIdentifier initiatingPartyIdentifier;
    /**
     * Epoch milliseconds supplied by the caller; the constructors accept any pair without checking
     * that updatedAt is not before createdAt.
     */
    private final long createdAt;
    private final long updatedAt;

    public CreditorProfile(String id, String name, String creditorName,
                           String iban, String bic, String creditorId,
                           long createdAt, long updatedAt) {
        // Delegates with a null identifier, so profiles built this way report null from
        // getInitiatingPartyIdentifier.
        this(id, name, creditorName, iban, bic, creditorId,
                (InitiatingPartyIdentifier) null, createdAt, updatedAt);
    }

    public CreditorProfile(String id, String name, String creditorName,
                           String iban, String bic, String creditorId,
                           InitiatingPartyIdentifier initiatingPartyIdentifier,
                           long createdAt, long updatedAt) {
        // Blank means empty after trim, so an id of three spaces is rejected just like null or an
        // empty string; no other argument is checked.
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("A creditor profile must have a non-blank id.");
        }
        this.id = id;
        this.name = name;
        this.creditorName = creditorName;
        this.iban = iban;
        this.bic = bic;
        this.creditorId = creditorId;
        this.initiatingPartyIdentifier = initiatingPartyIdentifier;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    /** Convenience factory stamping both timestamps at creation time. */
    public static CreditorProfile create(String name, String creditorName,
                                         String iban, String bic, String creditorId) {
        return create(name, creditorName, iban, bic, creditorId, (InitiatingPartyIdentifier) null);
    }

    /**
     * The typed form: the creditor's own initiating party identifier is
     * captured alongside the rest of the creditor block.
     */
    public static CreditorProfile create(String name, String creditorName,
                                         String iban, String bic, String creditorId,
                                         InitiatingPartyIdentifier initiatingPartyIdentifier) {
        // Reads the clock once so createdAt equals updatedAt exactly instead of possibly differing
        // by a millisecond across two calls.
        long now = System.currentTimeMillis();
        return new CreditorProfile(UUID.randomUUID().toString(), name, creditorName,
                iban, bic, creditorId, initiatingPartyIdentifier, now, now);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getCreditorName() {
        return creditorName;
    }

    public String getIban() {
        return iban;
    }

    public String getBic() {
        return bic;
    }

    public String getCreditorId() {
        return creditorId;
    }

    /** The creditor's own initiating party identifier, or {@code null}. */
    public InitiatingPartyIdentifier getInitiatingPartyIdentifier() {
        return initiatingPartyIdentifier;
    }

    @Override
    public long getCreatedAt() {
        return createdAt;
    }

    @Override
    public long getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public String toString() {
        // Only id and name are printed; the creditor name, IBAN, BIC and creditor identifier stay
        // out of the string.
        return "CreditorProfile{id=" + id + ", name=" + name + "}";
    }
}
