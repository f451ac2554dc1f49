package com.brirelio.pro.profile;

import com.brirelio.model.InitiatingPartyIdentifier;
import com.brirelio.model.PostalAddress;
import com.brirelio.service.DebtorInformations;

import java.time.LocalDate;
import java.util.UUID;

/**
 * A named bundle of debtor-side payment information.
 *
 * <p>Besides the debtor's own account, this groups the initiating party and its
 * identifier, and an optional postal address.
 */
public final class DebtorProfile implements PaymentProfile {

    private final String id;
    private final String name;
    private final String debtorName;
    private final String iban;
    private final String bic;
    private final String initiatingPartyName;
    private final InitiatingPartyIdentifier initiatingPartyIdentifier;
    /** The debtor's address; null when absent or empty. */
    private final PostalAddress address;
    private final long createdAt;
    private final long updatedAt;

    public DebtorProfile(String id, String name, String debtorName, String iban,
                         String bic, String initiatingPartyName,
                         InitiatingPartyIdentifier initiatingPartyIdentifier,
                         PostalAddress address,
                         long createdAt, long updatedAt) {
        // The id is the only field checked; names, account data and identifier may be null or
        // blank.
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("A debtor profile must have a non-blank id.");
        }
        this.id = id;
        this.name = name;
        this.debtorName = debtorName;
        this.iban = iban;
        this.bic = bic;
        this.initiatingPartyName = initiatingPartyName;
        this.initiatingPartyIdentifier = initiatingPartyIdentifier;
        // The address is copied on the way in, so later changes to the caller's object do not
        // reach the profile, and an empty address is stored as null.
        this.address = copyOrNull(address);
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    /** Constructor taking the initiating party identifier as a plain ID string. */
    public DebtorProfile(String id, String name, String debtorName, String iban,
                         String bic, String initiatingPartyName,
                         String initiatingPartyId, PostalAddress address, long createdAt,
                         long updatedAt) {
        // The plain string is wrapped through InitiatingPartyIdentifier.ofId before the main
        // constructor is called.
        this(id, name, debtorName, iban, bic, initiatingPartyName,
                InitiatingPartyIdentifier.ofId(initiatingPartyId),
                address, createdAt, updatedAt);
    }

    /** Convenience factory stamping both timestamps at creation time. */
    public static DebtorProfile create(String name, String debtorName, String iban,
                                       String bic, String initiatingPartyName,
                                       InitiatingPartyIdentifier initiatingPartyIdentifier,
                                       PostalAddress address) {
        // One timestamp is read once and used for both fields, so a new profile always has
        // createdAt equal to updatedAt.
        long now = System.currentTimeMillis();
        return new DebtorProfile(UUID.randomUUID().toString(), name, debtorName, iban,
                bic, initiatingPartyName, initiatingPartyIdentifier, address, now, now);
    }

    /** Factory taking the initiating party identifier as a plain ID string. */
    public static DebtorProfile create(String name, String debtorName, String iban,
                                       String bic, String initiatingPartyName,
                                       String initiatingPartyId, PostalAddress address) {
        return create(name, debtorName, iban, bic, initiatingPartyName,
                InitiatingPartyIdentifier.ofId(initiatingPartyId), address);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDebtorName() {
        return debtorName;
    }

    public String getIban() {
        return iban;
    }

    public String getBic() {
        return bic;
    }

    public String getInitiatingPartyName() {
        return initiatingPartyName;
    }

    /** The initiating party identifier, or {@code null}. */
    public InitiatingPartyIdentifier getInitiatingPartyIdentifier() {
        return initiatingPartyIdentifier;
    }

    /**
     * The stored address, or {@code null} when there is none. Returned as a
     * copy so a caller cannot alter the stored components.
     */
    public PostalAddress getAddress() {
        return copyOrNull(address);
    }

    /** The debtor block built from this profile. */
    public DebtorInformations toDebtorInformations(LocalDate requestedExecutionDate) {
        // getAddress() is used instead of the field so the debtor block receives its own copy of
        // the address, or null.
        return DebtorInformations.of(
                debtorName, iban, bic, initiatingPartyName,
                initiatingPartyIdentifier, getAddress(), requestedExecutionDate);
    }

    @Override
    public long getCreatedAt() {
        return createdAt;
    }

    @Override
    public long getUpdatedAt() {
        return updatedAt;
    }

    /** Copies an address, collapsing an absent or empty one to null. */
    private static PostalAddress copyOrNull(PostalAddress source) {
        // A null or empty address both become null, so the stored address is either null or
        // non-empty.
        if (source == null || source.isEmpty()) {
            return null;
        }
        // Only these five components are copied into the new address.
        return new PostalAddress(source.getStreet(), source.getBuildingNumber(),
                source.getPostcode(), source.getTown(), source.getCountry());
    }

    @Override
    public String toString() {
        // Only id and name are printed, so account details such as IBAN and BIC never appear in
        // this string.
        return "DebtorProfile{id=" + id + ", name=" + name + "}";
    }
}
