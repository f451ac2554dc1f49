/*
 * Holds one payee: identity, bank coordinates, postal address, default amount and remittance, and
 * creation and update times on the caller's long clock. There are no setters, so a change goes
 * through revised, which returns a new object that keeps id and createdAt and stamps updatedAt.
 * The address passes through copyOf both on the way in and on the way out, so no caller holds the
 * stored PostalAddress.
 */
package com.brirelio.pro.payments.model;

import com.brirelio.model.PostalAddress;

public final class Beneficiary {

    private String id;
    private String name;
    private String iban;
    private String bic;
    private String reference;
    private PostalAddress address;
    private String defaultAmount;
    private String defaultRemittance;
    private long createdAt;
    private long updatedAt;

    public Beneficiary() {
    }

    public Beneficiary(String id, String name, String iban, String bic, String reference,
            PostalAddress address, String defaultAmount, String defaultRemittance, long now) {
        this.id = id;
        this.name = name;
        this.iban = iban;
        this.bic = bic;
        this.reference = reference;
        // Copied so that later edits to the caller's address object do not reach this beneficiary;
        // null stays null.
        this.address = copyOf(address);
        this.defaultAmount = defaultAmount;
        this.defaultRemittance = defaultRemittance;
        this.createdAt = now;
        this.updatedAt = now;
    }

    public Beneficiary revised(String newName, String newIban, String newBic, String newReference,
            PostalAddress newAddress, String newDefaultAmount, String newDefaultRemittance, long now) {
        Beneficiary next = new Beneficiary(id, newName, newIban, newBic, newReference, newAddress,
                newDefaultAmount, newDefaultRemittance, now);
        // The constructor stamped both times with now, and this line restores the original
        // creation time. For example, created at 100 and revised at 250 gives createdAt 100 and
        // updatedAt 250.
        next.createdAt = createdAt;
        return next;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIban() {
        return iban;
    }

    public String getBic() {
        return bic;
    }

    public String getReference() {
        return reference;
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

    public PostalAddress getAddress() {
        return copyOf(address);
    }

    /** Cheap structural copy of an address, so callers can't mutate stored state. */
    static PostalAddress copyOf(PostalAddress address) {
        if (address == null) {
            return null;
        }
        return new PostalAddress(address.getStreet(), address.getBuildingNumber(),
                address.getPostcode(), address.getTown(), address.getCountry());
    }
}
