/*
 * Holds a customer of one creditor profile, with a name and an external id. Changes produce a new
 * object through revised, which keeps identity and creation time.
 */
package com.brirelio.pro.collections.model;

public final class Customer {

    private String id;
    private String creditorProfileId;
    private String name;
    private String externalId;
    private long createdAt;
    private long updatedAt;

    public Customer() {
    }

    /**
     * A new customer starts with createdAt and updatedAt both set to now.
     */
    public Customer(String id, String creditorProfileId, String name, String externalId, long now) {
        this.id = id;
        this.creditorProfileId = creditorProfileId;
        this.name = name;
        this.externalId = externalId;
        this.createdAt = now;
        this.updatedAt = now;
    }

    public Customer revised(String name, String externalId, long now) {
        // Keeps id and creditorProfileId and sets updatedAt to now. Without restoring createdAt,
        // the revision would look newly created.
        Customer customer = new Customer(id, creditorProfileId, name, externalId, now);
        customer.createdAt = createdAt;
        return customer;
    }

    public String getId() {
        return id;
    }

    public String getCreditorProfileId() {
        return creditorProfileId;
    }

    public String getName() {
        return name;
    }

    public String getExternalId() {
        return externalId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }
}
